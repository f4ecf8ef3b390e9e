/*
 * Supplies a single package-private constant naming the document library protocol namespace.
 */
package com.rentebex.eas.engine.protocol.namespace.DocumentLibrary;

import com.rentebex.eas.engine.protocol.namespace.Namespace;

interface TargetNamespace
{
    Namespace TARGET_NAMESPACE      = Namespace.DOCUMENT_LIBRARY;
}
