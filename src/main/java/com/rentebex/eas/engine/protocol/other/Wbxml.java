/*
 * Declares Wbxml in this package as an interface with no members.
 */
package com.rentebex.eas.engine.protocol.other;

public interface Wbxml {
}
