/*
 * Represents one Response entry of a parsed MoveItems reply, with its status and the source and
 * destination message ids. Instances come only from createInstance, which MoveItemsElement calls
 * for each Response child.
 */
package com.rentebex.eas.engine.protocol.namespace.MoveItems;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ResponseElement extends ContainerElement implements
		TargetNamespace {
	public final StatusElement mStatus;
	public final SrcMsgIdElement mSrcMsgId;
	public final DstMsgIdElement mDstMsgId;

	private ResponseElement(StatusElement status, SrcMsgIdElement srcMsgId,
			DstMsgIdElement dstMsgId) {
		mStatus = status;
		addChild(mStatus);
		mSrcMsgId = srcMsgId;
		addChild(mSrcMsgId);
		mDstMsgId = dstMsgId;
		addChild(mDstMsgId);

	}

	/**
	 * Matches children by tag name. Absent tags leave null fields and later duplicates overwrite
	 * earlier ones. A Status tag whose text is not a number makes StatusElement throw
	 * NumberFormatException out of this method.
	 */
	static ResponseElement createInstance(Element root) {
		SrcMsgIdElement srcMsgId = null;
		StatusElement status = null;
		DstMsgIdElement dstMsgId = null;

		int j = root.getChildCount();
		for (int i = 0; i < j; ++i) {
			Element child = (Element) root.getChild(i);
			String child_tag = child.getName();

			if (child_tag.equals("SrcMsgId")) {
				srcMsgId = SrcMsgIdElement.createInstance(child);
			} else if (child_tag.equals("Status")) {
				status = StatusElement.createInstance(child);
			} else if (child_tag.equals("DstMsgId")) {
				dstMsgId = DstMsgIdElement.createInstance(child);
			}
		}

		return new ResponseElement(status, srcMsgId, dstMsgId);
	}
	
	/**
	 * Null when the reply carried no Status tag.
	 */
	public StatusElement getStatus() {
		return (mStatus != null) ? mStatus : null;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "Response";
	}
}
