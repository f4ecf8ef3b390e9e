/*
 * Base for one server command: the constructor creates the client, and a subclass then sets
 * mRequest and implements makeupResponse to execute it and fill mResponse. sendCommand runs the
 * command on the caller's thread, wrapped in optional helper pre/post hooks. postCommand runs it
 * on a new thread and reports the outcome through handler callbacks, and getResponse and join wait
 * for that thread. The volatile flags mAborted and mCompleted are shared between the worker and
 * callers; abort sets mAborted and asks the client to abort mRequest, so a later IOException is
 * reported as a cancellation.
 */
package com.rentebex.eas.engine.protocol.command;

import android.content.Context;

import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.client.CanceledRequestException;
import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.EASRequest;
import com.rentebex.eas.engine.protocol.client.response.EASResponse;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.net.ssl.SSLException;

import junit.framework.Assert;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public abstract class EASCommandBase<TRequest extends EASRequest, TResponse extends EASResponse> {
	protected static final Log log = AndLogFactory.getLog(EASCommandBase.class);
	
	/**
	 * Each entry pairs a numeric code, the command name, and a timeout value, e.g. SYNC is code 0
	 * with 120000 and PING is code 18 with 1800000.
	 */
	public enum EASCommand {
		OPTIONS				( -4,	"Options",			60000),
		ACTIVATE			( -3,	"Activate",			30000),
		AUTODISCOVER		( -2,	"Autodiscover",		60000),
		NOTIFY				( -1,	"Notify",			60000),
		SYNC				(  0,	"Sync",				120000),
		SEND_MAIL			(  1,	"SendMail",			180000),
		SMART_FORWARD		(  2,	"SmartForward",		180000),
		SMART_REPLY			(  3,	"SmartReply",		180000),
		GET_ATTACHMENT		(  4,	"GetAttachment",	60000),
		GET_HIERARCHY		(  5,	"GetHierarchy",		60000),
		CREATE_COLLECTION	(  6,	"CreateCollection",	60000),
		DELETE_COLLECTION	(  7,	"DeleteCollection",	60000),
		MOVE_COLLECTION		(  8,	"MoveCollection",	60000),
		FOLDER_SYNC			(  9,	"FolderSync",		120000),
		FOLDER_CREATE		( 10,	"FolderCreate",		60000),
		FOLDER_DELETE		( 11,	"FolderDelete",		60000),
		FOLDER_UPDATE		( 12,	"FolderUpdate",		60000),
		MOVE_ITEMS			( 13,	"MoveItems",		60000),
		GET_ITEM_ESTIMATE	( 14,	"GetItemEstimate",	60000),
		MEETING_RESPONSE	( 15,	"MeetingResponse",	60000),
		SEARCH				( 16,	"Search",			60000),
		SETTINGS			( 17,	"Settings",			60000),
		PING				( 18,	"Ping",				1800000),
		ITEM_OPERATIONS		( 19,	"ItemOperations",	120000),
		PROVISION			( 20,	"Provision",		60000),
		RESOLVE_RECIPIENTS	( 21,	"ResolveRecipients",60000),
		VALIDATE_CERT		( 22,	"ValidateCert",		60000)
		;
		private final byte mCode;
		private final String mName;
		private final int mTimeout;
	
		EASCommand(int code, String name, int timeout) {
			// Narrowed to byte; every code here, from -4 to 22, fits in the byte range.
			mCode = (byte) code;
			mName = name;
			mTimeout = timeout;
		}

		public byte code() {
			return mCode;
		}

		public String description() {
			return mName;
		}
		
		public int timeout() {
			return mTimeout;
		}
	}

	/**
	 * In the subclasses shown, the calls come in order: onRequestPrepared, then onRequestExecuted
	 * (even on failure, with a null response), then onResponsePrepared only after a parsed,
	 * non-provision reply.
	 */
	public static interface CommandNotifier {
		// Notice: Don't modify property of "request"

		public static final int NO_TIMEOUT = -1;
		
		public void onRequestPrepared(HttpRequestBase request, int timeout);
		public void onRequestExecuted(HttpRequestBase request, HttpResponse response, int timeout);
		public void onResponsePrepared(HttpRequestBase request, EASResponse response);
	}
	
	public static interface CommandHelper {
		public void preProcess();
		public void postProcess();
	}
	
	/**
	 * postCommand ignores the returned int.
	 */
	public static interface ResponseHandler<TRequest, TResponse> {
		public int process(TRequest request, TResponse response);
	}

	/**
	 * 
	 * @param request : usually, ignorable.
	 * @param e
	 * @return error-code or just zero
	 */
	public static interface ExceptionHandler<TRequest> {
		/**
		 * postCommand ignores the returned int.
		 */
		public int process(TRequest request, Exception e);
	}

	/**
	 * No-op notifier used by the overloads and postCommand when no notifier is supplied.
	 */
	private static CommandNotifier sBasicCommandNotifier = new CommandNotifier() {
		@Override
		public void onRequestPrepared(HttpRequestBase request, int timeout) {
			// nothing to do
		}

		@Override
		public void onRequestExecuted(HttpRequestBase request, HttpResponse response, int timeout) {
			// TODO: dump http response
			// 1. Header: timeout, day, hour ...etc.
			// 2. Cookie
			// 3. Status or error code
			// 4. Body
		}

		@Override
		public void onResponsePrepared(HttpRequestBase request, EASResponse response) {
			// nothing to do
		}
	};

	protected final EASClient mClient;
	/**
	 * Set only by postCommand; while null, getResponse and join return without waiting.
	 */
	protected Thread mThread;

	protected TRequest mRequest;
	protected TResponse mResponse;

	/**
	 * Volatile so the worker thread and calling threads see each other's writes to this flag and
	 * mAborted.
	 */
	private volatile boolean mCompleted;
	private volatile boolean mAborted;

	public TRequest getRequest() {
		return mRequest;
	}

	/**
	 * Joins the background thread first, so after postCommand it returns the finished result;
	 * without postCommand it returns mResponse as it stands, null if nothing was sent.
	 */
	public TResponse getResponse() throws InterruptedException {
		if (mThread != null) {
			mThread.join();
		}
		
		return mResponse;
	}

	public boolean isCompleted() {
		return mCompleted;
	}

	public boolean isAborted() {
		return mAborted;
	}

	public EASCommandBase(
			Context context,
			Properties info
	) throws EASClientException, EASVersionException, PolicyException, MalformedURLException, ProtocolException, ClientProtocolException, HttpResponseException, SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException, IOException {
		// Created before any subclass body runs, so subclass constructors can build their request
		// against it.
		mClient = new EASClient(context, info);
		mThread = null;

		mCompleted = false;
		mAborted = false;
	}

	protected abstract void makeupResponse(
			CommandNotifier notifier
	) throws HttpResponseException, SocketException, SocketTimeoutException, UnknownHostException, SSLException, PolicyException, EASClientException, InterruptedIOException, IOException;

	public TResponse sendCommand(
			CommandHelper helper,
			CommandNotifier notifier
	) throws	EASClientException,
				HttpResponseException,
				SocketException,
				SocketTimeoutException,
				SSLException,
				UnknownHostException,
				PolicyException,
				InterruptedIOException,
				IOException {
		// Every overload passes sBasicCommandNotifier when it has no notifier, so only a direct
		// call with null fails here.
		Assert.assertNotNull(notifier);

		// An abort before sending stops the command without touching the network.
		if (mAborted) {
			throw new CanceledRequestException("Request aborted");
		}

		try {
			if (helper != null) {
				// Helper failures are swallowed so the hooks cannot stop or mask the command's own
				// outcome.
				try {
					helper.preProcess();
				} catch (Exception e) { }
			}

			makeupResponse(notifier);
		} catch (HttpResponseException e) {
			throw e;
		} catch (SocketException e) {
			throw e;
		} catch (SocketTimeoutException e) {
			throw e;
		} catch (SSLException e) {
			throw e;
		} catch (UnknownHostException e) {
			throw e;
		} catch (PolicyException e) {
			throw e;
		} catch (InterruptedIOException e) {
			throw e;
		} catch (IOException e) {
			// When abort() has cut the connection, the resulting IOException is reported as a
			// cancellation instead.
			if (mAborted) {
				throw new CanceledRequestException("Request aborted");
			}
			
			throw e;
		} finally {
			if (helper != null) {
				try {
					helper.postProcess();
				} catch (Exception e) {}
			}

			// Set on both success and failure, after postProcess.
			mCompleted = true;
		}

		// Holds whatever makeupResponse stored.
		return mResponse;
	}

	public TResponse sendCommand(
			CommandHelper helper
	) throws	EASClientException,
				HttpResponseException,
				SocketException,
				SocketTimeoutException,
				SSLException,
				UnknownHostException,
				PolicyException,
				InterruptedIOException,
				IOException {
		return sendCommand(helper, sBasicCommandNotifier);
	}

	public TResponse sendCommand(
			CommandNotifier notifier
	) throws	EASClientException,
				HttpResponseException,
				SocketException,
				SocketTimeoutException,
				SSLException,
				UnknownHostException,
				PolicyException,
				InterruptedIOException,
				IOException {
		return sendCommand(null, notifier);
	}

	public TResponse sendCommand(
	) throws	EASClientException,
				HttpResponseException,
				SocketException,
				SocketTimeoutException,
				SSLException,
				UnknownHostException,
				PolicyException,
				InterruptedIOException,
				IOException {
		return sendCommand(null, sBasicCommandNotifier);
	}

	public void postCommand(
			final ResponseHandler<TRequest, TResponse> responseProcessor,
			final ExceptionHandler<TRequest> exceptionHandler
	) {
		// The worker uses the basic notifier and no helper hooks.
		mThread = new Thread() {
			public void run() {
				try {
					if (mAborted) {
						throw new CanceledRequestException("Request aborted");
					}
					
					makeupResponse(sBasicCommandNotifier);

					// Failures inside responseProcessor are only printed; the inner catch keeps
					// them from reaching exceptionHandler.
					try {
						if (responseProcessor != null) {
							responseProcessor.process(mRequest, mResponse);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					if (exceptionHandler != null) {
						exceptionHandler.process(mRequest, e);
					}
				} finally {
					mCompleted = true;
				}
			}
		};
		
		// mThread is assigned before start, so getResponse and join can wait on it right away.
		mThread.start();
	}

	public void postCommand(
			final ResponseHandler<TRequest, TResponse> responseProcessor
	) {
		postCommand(responseProcessor, null);
	}

	public void postCommand(
			final ExceptionHandler<TRequest> exceptionHandler
	) {
		postCommand(null, exceptionHandler);
	}

	public void postCommand(
	) {
		postCommand(null, null);
	}

	public void abort() {
		// The flag is set before aborting the client, so the IOException this causes is seen as a
		// cancel in sendCommand.
		mAborted = true;

		mClient.abort(mRequest);
	}
	
	/**
	 * An interrupt while waiting is swallowed, so this may return before the worker finishes.
	 */
	public void join() {
		try {
			if (mThread != null) {
				mThread.join();
			}
		} catch (InterruptedException e) { }
	}

	/**
	 * Turns null into the no-op notifier, e.g. prepareNotifier(null) returns
	 * sBasicCommandNotifier.
	 */
	public static CommandNotifier prepareNotifier(CommandNotifier notifier) {
		return notifier == null ? sBasicCommandNotifier : notifier;
	}
}
