/*
 * Integer option for a MaxAmbiguousRecipients tag. It has no parser, so it is only built directly
 * by client code.
 */
package com.rentebex.eas.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

public final class MaxAmbiguousRecipientsElement
extends IntegerElement
implements TargetNamespace {

	public MaxAmbiguousRecipientsElement(int value) { super(value); }

	public Namespace targetNamespace() { return(TARGET_NAMESPACE); }

	public String tagName() { return("MaxAmbiguousRecipients"); }
}
