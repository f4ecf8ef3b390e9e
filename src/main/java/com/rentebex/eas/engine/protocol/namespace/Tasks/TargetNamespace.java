/*
 * Package-private constant that binds code in this package to the Tasks namespace as its target.
 */
package com.rentebex.eas.engine.protocol.namespace.Tasks;

import com.rentebex.eas.engine.protocol.namespace.Namespace;

interface TargetNamespace {
	public static final Namespace TARGET_NAMESPACE = Namespace.TASKS;
}
