/*
 * Package-private constant interface that gives implementing classes here the MOVE namespace.
 */
package com.rentebex.eas.engine.protocol.namespace.MoveItems;

import com.rentebex.eas.engine.protocol.namespace.Namespace;

/*package*/ interface TargetNamespace {
	Namespace TARGET_NAMESPACE = Namespace.MOVE;
}
