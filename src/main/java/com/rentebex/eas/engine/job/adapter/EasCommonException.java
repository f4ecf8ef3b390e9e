/*
 * Turns any exception raised while talking to the server into one integer status code, which each
 * instance keeps for later sorting. The constructor passes the exception to handleException, which
 * checks its type in a fixed order, logs it under the caller's tag and picks either a negative
 * code for a local condition or a status taken from the exception itself. A timeout check runs
 * last and can replace that code with -2. The is...Error methods and isCriticalIOException then
 * sort a code into groups, so callers never need the original exception type.
 */
package com.rentebex.eas.engine.job.adapter;

import android.content.Context;

import com.rentebex.eas.Exceptions;
import com.rentebex.eas.LogWriter;
import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.ProvisionException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.CanceledRequestException;
import com.rentebex.eas.engine.protocol.client.EASClientException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

/**
 * Checked exception whose only state is the status code computed once at construction; super() is
 * called with no arguments, so it carries no message or cause of its own.
 */
public class EasCommonException extends Exception {
	private static final long serialVersionUID = -6966733154180762897L;

	private int mStatusCode = 0;

	public EasCommonException(Context context, String tag, Exception e) {
		super();
		// The code is fixed here and never changes afterwards; for example an
		// HttpResponseException with status 503 yields 503, so isNetworkError returns true.
		mStatusCode = handleException(context, tag, e);
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public boolean isNetworkError() {
		// Mixes negative codes from the socket, DNS, SSL, interrupted-IO and other IOException
		// branches with HTTP statuses 403, 404, 502, 503 and 504 taken from the server response.
		return ((mStatusCode == -1) || (mStatusCode == -2) || (mStatusCode == -4) || (mStatusCode == -3) || (mStatusCode == -12) || (mStatusCode == -13) || (mStatusCode == -14) || (mStatusCode == -15) || (mStatusCode == -16) || // IOException
				(mStatusCode == 403) || (mStatusCode == 404) || (mStatusCode == 502) || (mStatusCode == 503) || (mStatusCode == 504));
	}

	public boolean isNetworkTimeoutError() {
		// Only -2, which handleException assigns for SocketTimeoutException and for any SSL or IO
		// exception whose message, or whose cause's message, contains "timed out".
		return (mStatusCode == -2);
	}

	public boolean isServerError() {
		return ((mStatusCode == -6) || (mStatusCode == 500) || (mStatusCode == 501) || (mStatusCode == 507) || (mStatusCode == -111));
	}

	public boolean isClientError() {
		// Code 0 comes from IllegalStateException, and -999 comes from the fallback branches, such
		// as unrecognized exceptions, NullPointerException and most WbxmlException cases.
		return ((mStatusCode == 0) || (mStatusCode == -5) || (mStatusCode == -7) || (mStatusCode == -8) || (mStatusCode == -9) || (mStatusCode == -10) || (mStatusCode == -11) || (mStatusCode == -999) || (mStatusCode == -6) ||
				(mStatusCode == 400) || (mStatusCode == 401) || (mStatusCode == 413) || (mStatusCode == 449) || (mStatusCode == 451));
	}

	/**
	 * The order of the instanceof checks matters because several types subclass others.
	 * SocketTimeoutException must be tested before InterruptedIOException. UnknownHostException,
	 * SSLException, MalformedURLException, ProtocolException and ClientProtocolException must come
	 * before the generic IOException branch, or they would collapse into -12 or -16.
	 */
	public static int handleException(Context context, String tag, Exception exception) {
		int statusCode;
		if (exception instanceof HttpResponseException) {
			statusCode = ((HttpResponseException) exception).getStatusCode();
			LogWriter.e(tag, exception.toString());
		} else if (exception instanceof IllegalStateException) {
			statusCode = 0;
			LogWriter.e(tag, exception.toString());
		} else if (exception instanceof SocketException) {
			statusCode = -1;
			LogWriter.e(tag, exception.toString());
		} else if (exception instanceof SocketTimeoutException) {
			statusCode = -2;
			LogWriter.e(tag, exception.toString());
		} else if (exception instanceof InterruptedIOException) {
			statusCode = -12;
			LogWriter.e(tag, exception.toString());
		} else if (exception instanceof UnknownHostException) {
			statusCode = -3;
			LogWriter.e(tag, exception.toString());
		} else if (exception instanceof SSLException) {
			statusCode = -4;
			LogWriter.e(tag, exception.toString());
		} else if (exception instanceof EASVersionException) {
			statusCode = -5;
			LogWriter.e(tag, exception.toString());
		} else if (exception instanceof EASResponseException) {
			// A zero response status becomes -6, which keeps it apart from the 0 used for
			// IllegalStateException; any non-zero status passes through unchanged.
			int errCode = ((EASResponseException) exception).getStatusCode();
			if (errCode == 0) {
				statusCode = -6;
			} else {
				statusCode = errCode;
			}
			LogWriter.e(tag, exception.toString());
		} else if (exception instanceof ProvisionException) {
			statusCode = -7;
			LogWriter.e(tag, exception.toString());
		} else if (exception instanceof PolicyException) {
			statusCode = -8;
			LogWriter.e(tag, exception.toString());
		} else if (exception instanceof MalformedURLException) {
			statusCode = -13;
			LogWriter.e(tag, exception.toString());
		} else if (exception instanceof ProtocolException) {
			statusCode = -14;
			LogWriter.e(tag, exception.toString());
		} else if (exception instanceof ClientProtocolException) {
			statusCode = -15;
			LogWriter.e(tag, exception.toString());
		} else if (exception instanceof IOException) {
			statusCode = -16;
			LogWriter.e(tag, exception.toString());
		} else if (exception instanceof Exceptions.StorageNotReadyException) {
			statusCode = -100;
			LogWriter.e(tag, exception.toString());
		} else if (exception instanceof Exceptions.StorageLowException) {
			statusCode = -101;
			LogWriter.e(tag, exception.toString());
		} else if (exception instanceof CanceledRequestException) {
			statusCode = -99;
			LogWriter.e(tag, exception.toString());
		} else if (exception instanceof EASClientException) {
			// Error type 256 becomes -108 and type 2 becomes -110; any other type falls back to
			// -999.
			int errType = ((EASClientException) exception).getErrorType();
			if (errType == 256) {
				statusCode = -108;
			} else if (errType == 2) {
				statusCode = -110;
			} else {
				statusCode = -999;
			}
			LogWriter.e(tag, exception.toString());
		} else if (exception instanceof WbxmlException) {
			// Nothing is logged in this branch; the code stays -999 unless the exception's direct
			// cause is an OutOfMemoryError, which gives -106.
			statusCode = -999;
			WbxmlException wbxmlException = (WbxmlException) exception;
			if (isOccuredOutOfMemory(wbxmlException)) {
				statusCode = -106;
			}
		} else {
			// For a NullPointerException the full stack trace is logged instead of only
			// toString().
			if (exception instanceof NullPointerException) {
				statusCode = -999;
				writeStackTrace(context, tag, exception);
			} else {
				statusCode = -999;
				LogWriter.e(tag, exception.toString());
			}
		}

		// This runs after the type dispatch, so a detected timeout overrides whatever code was
		// chosen above; for example an IOException with message "Read timed out" first gets -16,
		// then -2.
		if (isNetworkTimeout(exception)) {
			statusCode = -2;
			LogWriter.e(tag, "socket timed out");
		}

		return statusCode;
	}

	public static boolean isNetworkTimeout(Exception e) {
		if (e instanceof SocketTimeoutException) {
			return true;
		}
		if ((e instanceof SSLException) || (e instanceof IOException)) {
			try {
				// A null message or a null cause throws NullPointerException here, which the catch
				// turns into false; the cause's message is checked only when the exception's own
				// message lacks the phrase.
				if (e.getMessage().contains("timed out")) {
					return true;
				}
				if (e.getCause().getMessage().contains("timed out")) {
					return true;
				}
			} catch (Exception ex) {
				return false;
			}
		}
		return false;
	}

	public static void writeStackTrace(Context context, String tag, Exception e) {
		ByteArrayOutputStream baos = null;
		PrintStream printStream = null;
		try {
			// The trace goes into an in-memory buffer and is then logged as one entry; new String
			// decodes the bytes with the platform default charset.
			baos = new ByteArrayOutputStream();
			printStream = new PrintStream(baos);
			e.printStackTrace(printStream);
			printStream.flush();
			printStream.close();
			baos.close();
			LogWriter.e(tag, new String(baos.toByteArray()));
		} catch (IOException err) {
		} finally {
			try {
				if (printStream != null) {
					printStream.close();
				}
				if (baos != null) {
					baos.close();
				}
			} catch (IOException err) {
			}
		}

	}

	public static boolean isOccuredOutOfMemory(WbxmlException e) {
		// Only the direct cause is examined, so an OutOfMemoryError nested one level deeper is not
		// detected.
		Throwable outOfMomoryError = e.getCause();
		if ((outOfMomoryError != null) && (outOfMomoryError instanceof OutOfMemoryError)) {
			return true;
		}
		return false;
	}

	public static void throwIfOccuredOutOfMemory(Exception e) throws WbxmlException {
		// This looks one level down: if e wraps a WbxmlException whose own cause is an
		// OutOfMemoryError, that inner exception is rethrown, and handleException would map it to
		// -106. Otherwise the method returns without effect.
		Throwable throwable = e.getCause();
		if ((throwable != null) && (throwable instanceof WbxmlException)) {
			WbxmlException wbException = (WbxmlException) throwable;
			if (isOccuredOutOfMemory(wbException)) {
				throw wbException;
			}
		}
	}

	/**
	 * Returns true for DNS failure (-3), socket failure (-1), ClientProtocolException (-15) and
	 * HTTP 404 and 502; every other code, including timeout -2, gives false.
	 */
	public static boolean isCriticalIOException(int statusCode) {
		switch (statusCode) {
		case -3:
		case -1:
		case -15:
		case 404:
		case 502:
			return true;
		default:
			return false;
		}
	}

}
