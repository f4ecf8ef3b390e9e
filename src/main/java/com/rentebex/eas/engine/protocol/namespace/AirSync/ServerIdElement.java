/*
 * Wraps the ServerId string of an AirSync item and builds it from a Java string or a kXML element.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class ServerIdElement extends StringElement implements TargetNamespace {
	private ServerIdElement(String value) {
		super(value);
	}

	/**
	 * A null value yields null, which FetchElement treats as a missing required server id.
	 */
	public static ServerIdElement createInstance(final String value) {
		return value != null ? new ServerIdElement(value) : null;
	}
	
	/**
	 * The first child is taken as text. An element with no children produces an instance holding
	 * an empty string, not null, because the empty string passes the null check.
	 */
	public static ServerIdElement createInstance(Element xmlServerId) {
		return ServerIdElement.createInstance(xmlServerId.getChildCount() > 0 ? (String)xmlServerId.getChild(0) :"");
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "ServerId";
	}

}
