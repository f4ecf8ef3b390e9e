package com.rentebex.eas.engine.protocol.namespace.Search;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Email.DateReceivedElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Date;

/**
 * The GreaterThan element specifies a search operation where a entry value must be strictly greater than a specified value.
 * <p>
 * GreaterThanElement ::= DateReceivedElement, ValueElement.
 */
public final class GreaterThanElement extends ContainerElement implements TargetNamespace {
	// Children element
	public final DateReceivedElement mDateReceived;
	public final ValueElement mValue;

	/**
	 * Private, so instances come only from createInstance, always with DateReceived before Value.
	 */
	private GreaterThanElement(DateReceivedElement dr, ValueElement v) {
		super();
		mDateReceived = dr; addChild(mDateReceived);
		mValue = v; addChild(mValue);
	}

	/**
	 * A null date yields null instead of an element, so an optional lower bound can be passed
	 * straight through. The empty DateReceivedElement names the property being compared.
	 */
	public static GreaterThanElement createInstance(Date mailDate) {
		return (mailDate != null) ? new GreaterThanElement(new DateReceivedElement(), ValueElement.createInstance(mailDate)) : null;
	}
	
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "GreaterThan";
	}
}
