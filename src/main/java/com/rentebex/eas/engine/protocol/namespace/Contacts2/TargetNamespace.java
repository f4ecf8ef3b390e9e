/*
 * Package-private interface sharing one namespace constant across this package.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts2;

import com.rentebex.eas.engine.protocol.namespace.Namespace;

interface TargetNamespace {
	/**
	 * Any implementing class can refer to this constant without qualification.
	 */
	final static Namespace TARGET_NAMESPACE = Namespace.CONTACTS2;
}
