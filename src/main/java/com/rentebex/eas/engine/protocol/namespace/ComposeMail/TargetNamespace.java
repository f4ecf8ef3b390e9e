/*
 * Shares the COMPOSE_MAIL namespace constant that each implementing ComposeMail element returns
 * from targetNamespace.
 */
package com.rentebex.eas.engine.protocol.namespace.ComposeMail;

import com.rentebex.eas.engine.protocol.namespace.Namespace;

/**
 * Interface that defines TARGET_NAMESPACE.
 *
 */
interface TargetNamespace {
    public static final Namespace TARGET_NAMESPACE = Namespace.COMPOSE_MAIL;
}
