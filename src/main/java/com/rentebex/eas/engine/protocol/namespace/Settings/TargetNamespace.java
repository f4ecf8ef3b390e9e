/*
 * Constant interface that gives the Settings element classes their shared namespace.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.namespace.Namespace;

interface TargetNamespace {
	public static final Namespace TARGET_NAMESPACE = Namespace.SETTINGS;
}
