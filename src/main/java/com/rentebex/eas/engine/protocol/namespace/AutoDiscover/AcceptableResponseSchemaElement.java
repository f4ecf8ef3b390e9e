/*
 * Text element naming the response schema an AutoDiscover request asks for. Its one constant
 * carries the mobile sync response schema URI. The constructor is package-private, so code outside
 * this package can only use that constant.
 */
package com.rentebex.eas.engine.protocol.namespace.AutoDiscover;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

public final class AcceptableResponseSchemaElement extends StringElement
		implements TargetNamespace {

	AcceptableResponseSchemaElement(String string) {
		super(string);
	}

	public static final AcceptableResponseSchemaElement AUTODISCOVER_MOBILE_SYNC_RESPONSE_SCHEMA_2006 = new AcceptableResponseSchemaElement(
			"http://schemas.microsoft.com/exchange/autodiscover/mobilesync/responseschema/2006");

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public String tagName() {
		return "AcceptableResponseSchema";
	}
}
