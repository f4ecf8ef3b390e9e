/*
 * Declares an empty public helper class with no members or behavior.
 */
package com.android.email.activity;

public class EASResourceHelper {
}
