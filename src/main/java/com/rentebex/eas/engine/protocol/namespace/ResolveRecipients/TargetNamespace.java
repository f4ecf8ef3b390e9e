/*
 * Gives each implementing element the ResolveRecipients namespace as a shared constant.
 */
package com.rentebex.eas.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.eas.engine.protocol.namespace.Namespace;

interface TargetNamespace
{
	public static Namespace TARGET_NAMESPACE	= Namespace.RESOLVE_RECIPIENTS;
}
