/*
 * Declares an empty public class with no fields, methods or declared supertype.
 */
package com.motorola.emailcommon.mail;

public class MotorolaMessagingException {
}
