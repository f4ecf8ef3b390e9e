/*
 * Declares an empty public class with no fields or methods.
 */
package com.rentebex.eas;

public class BuildOptions {
}
