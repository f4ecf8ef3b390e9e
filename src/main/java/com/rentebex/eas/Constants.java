/*
 * Holds one log tag string, equal to this class's simple name.
 */
package com.rentebex.eas;

public class Constants {

	public static final String TAG = Constants.class.getSimpleName();

}
