/*
 * Outgoing AutoDiscover Request built by the caller from an e-mail address and an acceptable
 * response schema. It has no parsing factory, so it is only constructed, never read from a DOM.
 */
package com.rentebex.eas.engine.protocol.namespace.AutoDiscover;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

public final class RequestElement extends ContainerElement implements
		TargetNamespace {

	public final EmailAddressElement mEmailAddress;

	public final AcceptableResponseSchemaElement mAcceptableResponseSchema;

	/**
	 * addChild runs address first, then schema, which fixes their order among the children.
	 */
	public RequestElement(EmailAddressElement emailAddress,
			AcceptableResponseSchemaElement acceptableResponseSchema) {
		mEmailAddress = emailAddress;
		addChild(mEmailAddress);
		mAcceptableResponseSchema = acceptableResponseSchema;
		addChild(mAcceptableResponseSchema);
	}

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public String tagName() {
		return "Request";
	}
}
