package com.rentebex.eas.engine;

/**
 * Subclass of EasException with no fields or messages of its own.
 */
public class StaleFolderListException extends EasException {

	private static final long serialVersionUID = 1L;

}
