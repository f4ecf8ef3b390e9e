/*
 * Declares an empty class with no fields, constants or methods.
 */
package com.motorola.hux.sncclient.protocol;

public class ProtocolConst {
}
