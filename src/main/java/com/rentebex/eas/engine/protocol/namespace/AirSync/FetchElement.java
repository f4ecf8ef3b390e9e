/*
 * Models one Fetch entry with a server id, an optional Status and optional application data. It is
 * built either for a request from a server id alone, or parsed from a kXML Fetch element. Both
 * factories end in the private constructor, which registers the children in the order ServerId,
 * Status, ApplicationData.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class FetchElement extends ContainerElement implements
		TargetNamespace {
	public final ServerIdElement mServerId;
	public final ApplicationDataElement mApplicationData;
	public final StatusElement mStatus;

	private FetchElement(ServerIdElement serverId,
			StatusElement status,
			ApplicationDataElement applicationData) {
		super();
		mServerId = serverId;
		addChild(mServerId);

		mStatus = status;
		addChild(mStatus);

		mApplicationData = applicationData;
		addChild(mApplicationData);
	}
	
	/**
	 * If no Status child was parsed, or the instance came from the server-id factory, this reports
	 * StatusElement.SUCCESS instead of null.
	 */
	public StatusElement getStatus() {
		return mStatus != null? mStatus:StatusElement.SUCCESS;
	}
	
	public static FetchElement createInstance(final String serverId
			) {
		final ServerIdElement serverIdElement = ServerIdElement.createInstance(serverId);
		// ServerIdElement.createInstance(String) returns null only for a null string, so a null
		// serverId is logged to stderr and no element is built.
		if (serverIdElement == null) {
			System.err.println(String.format("Required: ServerId[%s]", serverId));
			return null;
		}
		
		return new FetchElement(serverIdElement, null, null);
	}
	
	public static FetchElement createInstance(Element xmlFetch
			, final ClassElement klass
			) {
		ServerIdElement serverId = null;
		ApplicationDataElement applicationData = null;
		StatusElement status = null;
		
		// Direct children are matched by tag name and unknown tags are skipped. A repeated tag
		// keeps the last one seen. A tag that never appears leaves its field null.
		for (int i = 0, cnt = xmlFetch.getChildCount(); i < cnt; i++) {
			final Element subItem = (Element)xmlFetch.getChild(i);
			final String itemName = subItem.getName();
			if (itemName.equals("ServerId")) {
				serverId = ServerIdElement.createInstance(subItem);
			} else if (itemName.equals("ApplicationData")) {
				// The class element is passed through so the application data is parsed according
				// to the collection's item class.
				applicationData = ApplicationDataElement.createInstance(subItem, klass);
			} else if (itemName.equals("Status")) {
				status = StatusElement.createInstance(subItem);
			}
		}		
		
		return new  FetchElement(serverId, status, applicationData);
	}
	
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "Fetch";
	}
}
