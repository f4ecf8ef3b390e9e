/*
 * Declares an empty interface with no methods or constants.
 */
package com.motorola.emnuseragent.wbxml;

public interface Wbxml {
}
