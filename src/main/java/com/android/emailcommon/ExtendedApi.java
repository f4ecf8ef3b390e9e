/*
 * Declares an empty public class with no fields or methods.
 */
package com.android.emailcommon;

public class ExtendedApi {
}
