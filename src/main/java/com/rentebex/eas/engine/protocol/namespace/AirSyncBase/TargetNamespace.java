package com.rentebex.eas.engine.protocol.namespace.AirSyncBase;

import com.rentebex.eas.engine.protocol.namespace.Namespace;

/** all sub-classes should implement this interface */
interface TargetNamespace
{
  /**
   * Represents the target namespace for all elements. Sub-class doesn't need to override it unless a small set of sub-elements
   * live with the different namespace.
   */
  public static final Namespace TARGET_NAMESPACE=Namespace.AIR_SYNC_BASE;
}
