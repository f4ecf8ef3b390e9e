/*
 * Integer tags for the two body kinds: text 0, html 1.
 */
package com.rentebex.eas.engine.eml;

public class EmlModel {
	public static int TEXT = 0;
	public static int HTML = 1;
}
