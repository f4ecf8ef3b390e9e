/*
 * Represents one Move entry of an ItemOperations command. The public constructor builds a request
 * from a conversation id, a destination folder id and optional Options, and createInstance
 * rebuilds a response that carries only the conversation id and a Status. The whole entry is
 * skipped below EAS_14_0, and its ConversationId and DstFldId children apply the same version
 * check on their own.
 */
package com.rentebex.eas.engine.protocol.namespace.ItemOperations;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Move is used to move a conversation to a destination folder.
 * ConversationId element identifies the conversation.
 * DstFldId element contains the id of the collection to which the conversation will be moved.
 * It is written only for protocol version 14.0 and later.
 */

public final class MoveElement extends ContainerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Move";
	
	public final ConversationIdElement mConversationId;	// (Request/Response)
	public final DstFldIdElement mDstFldId;				// (Request)
	public final OptionsElement mOptions;				// (Request) optional
	public final StatusElement mStatus;					// (Response)
	
	/**
	 * Assigns each field and hands it to addChild in the order conversation, destination, options,
	 * status.
	 */
	private MoveElement(
		final ConversationIdElement conversation_id,
		final DstFldIdElement dst_fld_id,
		final OptionsElement options,
		final StatusElement status)
	{
		mConversationId = conversation_id; addChild(mConversationId);
		mDstFldId = dst_fld_id; addChild(mDstFldId);
		mOptions = options; addChild(mOptions);
		mStatus = status; addChild(mStatus);
	}
	
	/**
	 * Status is always null on a request; the id arguments may be null, since the
	 * ConversationIdElement and DstFldIdElement factories return null for a null id.
	 */
	public MoveElement(
		final ConversationIdElement conversation_id,
		final DstFldIdElement dst_fld_id,
		final OptionsElement options)
	{
		this(conversation_id, dst_fld_id, options, null);
	}
	
	/**
	 * Matches the conversation tag through ConversationIdElement.ELEMENT_TAG and Status by
	 * literal; other tags are ignored, the last duplicate wins, and a non-Element child makes the
	 * cast throw.
	 */
	static MoveElement createInstance(Element element) {
		ConversationIdElement conversation_id = null;
		StatusElement status = null;
		for (int i = 0, n = element.getChildCount(); i < n; ++i) {
			Element child = (Element) element.getChild(i);
			String child_tag = child.getName();
			if (child_tag.equals(ConversationIdElement.ELEMENT_TAG))
				conversation_id = ConversationIdElement.createInstance(child);
			else
			if (child_tag.equals("Status"))
				status = StatusElement.createInstance(child);
		}
		// DstFldId and Options are not read from the response, so they stay null on a parsed
		// instance.
		return new MoveElement(conversation_id, null, null, status);
	}
	
	@Override
	public StringBuffer makeupRequestXML(StringBuffer buf, Namespace default_ns, Namespace[] ns_declaration, EASVersion eas_version, BaseElement parent) {
		// Example: with a version ordered below EAS_14_0 the buffer is returned as passed, so
		// neither the Move wrapper nor any of its children appear.
		return (eas_version.compareTo(EASVersion.EAS_14_0) >= 0) ?
			super.makeupRequestXML(buf, default_ns, ns_declaration, eas_version, parent) :
			buf;
	}
	
	@Override
	public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	
	@Override
	public String tagName() { return ELEMENT_TAG; }
}
