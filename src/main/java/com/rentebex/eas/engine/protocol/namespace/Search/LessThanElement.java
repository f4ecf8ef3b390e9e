package com.rentebex.eas.engine.protocol.namespace.Search;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Email.DateReceivedElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Date;

/**
 * The LessThan element specifies a search operation where a property must be strictly less than a specified value. 
 * <p>
 * LessThanElement ::= DateReceivedElement, ValueElement.
 */
public final class LessThanElement extends ContainerElement implements TargetNamespace {
	// Children element
	public final DateReceivedElement mDateReceived;
	public final ValueElement mValue;
	
	/**
	 * Private, so instances come only from createInstance, always with DateReceived before Value.
	 */
	private LessThanElement(DateReceivedElement dr, ValueElement v) {
		super();
		mDateReceived = dr; addChild(mDateReceived);
		mValue = v; addChild(mValue);
	}

	/**
	 * A null date yields null instead of an element, so an optional upper bound can be passed
	 * straight through. The empty DateReceivedElement names the property being compared.
	 */
	public static LessThanElement createInstance(Date mailDate) {
		return (mailDate != null) ? new LessThanElement(new DateReceivedElement(), ValueElement.createInstance(mailDate)) : null;
	}
	
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "LessThan";
	}
}
