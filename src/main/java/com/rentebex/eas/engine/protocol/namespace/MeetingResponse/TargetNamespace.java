/*
 * Holds the MeetingResponse namespace constant shared by this package's elements that implement
 * it.
 */
package com.rentebex.eas.engine.protocol.namespace.MeetingResponse;

import com.rentebex.eas.engine.protocol.namespace.Namespace;

interface TargetNamespace {
	public static final Namespace TARGET_NAMESPACE = Namespace.MEETING_RESPONSE;
}
