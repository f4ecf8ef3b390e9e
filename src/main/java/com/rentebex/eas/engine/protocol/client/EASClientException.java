package com.rentebex.eas.engine.protocol.client;

/**
 * This class is responsible to handle an exception of EAS Client 
 *
 */
@SuppressWarnings("serial")
public class EASClientException extends Exception
{
	/**
	 * All bits set, so the value is -1L.
	 */
	public static final long serialVersionUID = 0xFFFFFFFFFFFFFFFFl;
	/**
	 * Constructors that take no type leave it at 1. The client uses 256 when a server asks for a
	 * client certificate that was not supplied.
	 */
	private int mErrorType = 1;
	
	/**
	 * Constructor to Exception with particular message that want to show
	 *  
	 * @param string Message to show
	 */
	public EASClientException(String string){
		super(string);
	}
	
	/**
	 * Constructor to create Exception with particular exception class
	 * 
	 * @param str Message to present
	 * @param type Type of exception
	 */
	public EASClientException(String str, int type) {
		super(str);
		// Stored as given and never validated.
		mErrorType = type;
	}
	
	/**
	 * Constructor to build an exception with a customized message display and a call-stack dump 
	 * 
	 * @param string customize message need to show
	 * @param e root cause of this exception
	 */
	public EASClientException(String string, Throwable e){
		super(string, e);
	}

	/**
	 * Constructor to build an exception with a root cause for this exception
	 * 
	 * @param e root cause
	 */
	public EASClientException(Throwable e){
		super(e);
	}

	/**
	 * Constructor to build an exception with a root cause and a type for this exception
	 * 
	 * @param e root cause
	 * @param type type of this exception 
	 */
	public EASClientException(Throwable e, int type) {
		super(e);
		mErrorType = type;
	}
	
	/**
	 * A client comnmand is broken by error with a spsecified reason as a type
	 * 
	 * @return type of error
	 */
	public int getErrorType(){
		return mErrorType;
	}

}
