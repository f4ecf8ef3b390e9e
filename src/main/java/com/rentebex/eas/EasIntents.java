/*
 * Declares a public class that is empty.
 */
package com.rentebex.eas;

public class EasIntents {
}
