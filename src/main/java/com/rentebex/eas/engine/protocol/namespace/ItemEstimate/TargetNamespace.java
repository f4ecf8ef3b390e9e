package com.rentebex.eas.engine.protocol.namespace.ItemEstimate;

import com.rentebex.eas.engine.protocol.namespace.Namespace;

/**
 * Supplies the ItemEstimate namespace as TARGET_NAMESPACE to the implementing element classes,
 * which return it from targetNamespace().
 */
interface TargetNamespace
{
	public static final Namespace TARGET_NAMESPACE = Namespace.ITEM_ESTIMATE;
}
