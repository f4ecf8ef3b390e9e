/*
 * Checked exception for engine errors that adds only a serialVersionUID.
 */
package com.rentebex.eas.engine;

public class EasException extends Exception {
	private static final long serialVersionUID = 5894556952470989968L;
	
}
