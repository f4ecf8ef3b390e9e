/*
 * Represents the AirSync Delete container, which names an item by ServerId and may carry a Status
 * and a Class. Requests are built from a server ID string alone, while responses are parsed by
 * scanning child elements by tag name. Each part is kept in a public final field and is also
 * registered with ContainerElement through addChild, in the order Class, ServerId, Status.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class DeleteElement
	extends ContainerElement
	implements TargetNamespace
{

	public static final String ELEMENT_TAG = "Delete";
	
	public final ServerIdElement mServerId;
	
	public final ClassElement mClass;	
	
	public final StatusElement mStatus;	
	

	private DeleteElement (
			ServerIdElement			serverId_,
			StatusElement			status_,
			ClassElement			class_
			)
	{
		mClass = class_;
		addChild(class_);
		
		mServerId = serverId_;
		addChild(serverId_);
		
		mStatus = status_;
		addChild(status_);
	}
	
	/**
	 * @param serverId_ Mail message item ID that is to be deleted.
	 */
	public static DeleteElement createInstance(String serverId_) {
		final ServerIdElement serverId = ServerIdElement.createInstance(serverId_);
		if(serverId != null) {
			// The request form sets only ServerId; Status and Class stay null.
			return new DeleteElement(serverId, null, null);
		} else {
			System.err.println(
					String.format("Required: ServerId[%s]", serverId_));
			return null;
		}
	}	

	/**
	 * $protocol: used for parsing response xml
	 * @param element_ The containing element.
	 */
	public static DeleteElement createInstance(Element element_) {
		ServerIdElement serverId = null;
		StatusElement status = null;
		ClassElement kclass = null;
		// Tags other than ServerId, Status and Class are skipped, and a repeated tag keeps its
		// last occurrence. No ServerId check is made here, so a response without one still
		// produces an element whose mServerId is null.
		for(int j = element_.getChildCount(), i = 0; i < j; i++) {
			Element child = (Element)element_.getChild(i);
			String child_tag = child.getName();
			if(child_tag.equals("ServerId")) {
				serverId = ServerIdElement.createInstance(child);
			}  else if(child_tag.equals("Status")) {
				status = StatusElement.createInstance(child);
			}  else if(child_tag.equals("Class")) {
				kclass = ClassElement.createInstance(child);
			}
		}
		return 
			new DeleteElement(
					serverId,
					status,
					kclass
					);
	}
	
	/**
	 * A response that carried no Status child is reported as StatusElement.SUCCESS, so callers
	 * never get null here.
	 */
	public StatusElement getStatus() {
		return 
			(mStatus != null)
					? 
			mStatus
					:
			StatusElement.SUCCESS;	
	}
	
	/* (non-Javadoc)
	 * @see com.rentebex.eas.engine.protocol.namespace.BaseElement#tagName()
	 */
	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}
	
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
	
}
