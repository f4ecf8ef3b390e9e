/*
 * Moves a batch of messages into one destination mailbox on the Exchange ActiveSync server, then
 * applies the server's answer to the local message rows. makeupEASCommand reads each message's
 * source mailbox from its updated-content row and builds one MoveItems request. handleResponse
 * checks the reply and passes it to parseElement. parseElement matches each result to a message in
 * the same array by server id, then rewrites, deletes or restores that message's row. Because
 * parseElement relies on that array and on the updated-content rows, both must still describe the
 * messages that were sent.
 */
package com.rentebex.eas.engine.job;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.rentebex.eas.Exceptions;
import com.rentebex.eas.LogWriter;
import com.rentebex.eas.engine.EasSyncService;
import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.EASRequest;
import com.rentebex.eas.engine.protocol.client.request.RequestMoveItems;
import com.rentebex.eas.engine.protocol.client.response.EASResponse;
import com.rentebex.eas.engine.protocol.client.response.ResponseMoveItems;
import com.rentebex.eas.engine.protocol.command.CommandMoveItems;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.MoveItems.DstFldIdElement;
import com.rentebex.eas.engine.protocol.namespace.MoveItems.MoveElement;
import com.rentebex.eas.engine.protocol.namespace.MoveItems.MoveItemsElement;
import com.rentebex.eas.engine.protocol.namespace.MoveItems.ResponseElement;
import com.rentebex.eas.engine.protocol.namespace.MoveItems.SrcFldIdElement;
import com.rentebex.eas.engine.protocol.namespace.MoveItems.SrcMsgIdElement;
import com.rentebex.eas.engine.protocol.namespace.MoveItems.StatusElement;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.net.ssl.SSLException;

import junit.framework.Assert;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class JobMoveSync extends Job {
	private final Mailbox mDstMailbox;
	private final EmailContent.Message[] mMoveMessages;
	private final ContentResolver mResolver;
	/**
	 * Not read anywhere in the code shown.
	 */
	private final HashMap<String, Boolean> mResult;
	/**
	 * Holds the service account's email address, or "unknown" when the service or its account is
	 * null. It is used only in the response log header.
	 */
	private final String mRequriedAccountName;

	public JobMoveSync(Context context, EasSyncService service, EmailContent.Message[] msgs, Mailbox dstBox) {
		super(context, service);
		mDstMailbox = dstBox;
		mMoveMessages = msgs;
		mResolver = mContext.getContentResolver();
		mResult = new HashMap<String, Boolean>();
		if (null != service && null != service.mAccount) {
			mRequriedAccountName = service.mAccount.mEmailAddress;
		} else {
			mRequriedAccountName = "unknown";
		}
	}

	/**
	 * Returns 1 whether the response list is null or fully processed. A response entry without a
	 * status throws, so entries after it are not applied.
	 */
	public int parseElement(TopLevelElement toplevel) throws EASResponseException {
		MoveItemsElement moveItems = (MoveItemsElement) toplevel;
		ResponseElement[] responses = ResponseMoveItems.getResponse(moveItems);
		if (responses == null) {
			Log.w("JobMoveSync", "Null MoveItems responses.");
			return 1;
		}
		ContentValues cv = new ContentValues();
		for (ResponseElement resp : responses) {
			StatusElement status = resp.getStatus();
			if (status == null) {
				throw new EASResponseException("Null MoveItems status.");
			}
			int statusCode = status.enumValue();
			String srcMsgId = null;
			if (resp.mSrcMsgId != null) {
				srcMsgId = resp.mSrcMsgId.value();
			}
			boolean result = true;
			// Codes 1, 2 and 5 mark the move as failed. Any other code counts as a success only
			// when it is the success status.
			switch (statusCode) {
			case 1:
			case 2:
			case 5:
				result = false;
				break;
			default:
				result = isSuccess(statusCode);
				break;
			}
			// The same ContentValues is reused for every entry, so it is cleared to keep an
			// earlier entry's columns out of this update.
			cv.clear();
			// Entries without a source id are skipped. An id that matches none of the sent
			// messages is only logged.
			if (!TextUtils.isEmpty(srcMsgId)) {
				EmailContent.Message msg = findMessage(srcMsgId);
				if (msg == null) {
					Log.e("JobMoveSync", new StringBuilder().append("MoveItems status...").append(status).toString());
				} else {
					Mailbox srcBox;
					if (result) {
						String dstMsgId = null;
						if (resp.mDstMsgId != null) {
							dstMsgId = resp.mDstMsgId.value();
						}
						// When the server reports a new id, the row takes that id and gains flag
						// bit 0x200, so flags 0x1 become 0x201. Without a new id, the local row is
						// deleted.
						if (!TextUtils.isEmpty(dstMsgId)) {
							cv.put("syncServerId", dstMsgId);
							cv.put("flags", msg.mFlags | 0x200);
							mResolver.update(ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, msg.mId), cv,
									null, null);
						} else {
							mResolver.delete(ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, msg.mId),
									null, null);
						}
					} else {
						// Failed move: put the message back into its source mailbox
						srcBox = getSrcMailbox(msg.mId);
						// If the updated-content row is already gone, no source mailbox is found
						// and the message stays where it is locally.
						if (srcBox != null) {
							cv.put("mailboxKey", srcBox.mId);
							mResolver.update(ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, msg.mId), cv,
									null, null);
						}
					}
					// Runs after both success and failure. It has to come after getSrcMailbox,
					// because that method reads the mailboxKey from this same row.
					mResolver.delete(ContentUris.withAppendedId(EmailContent.Message.UPDATED_CONTENT_URI, msg.mId),
							null, null);
				}
			}
		}
		return 1;
	}

	/**
	 * Does a linear search of the sent messages and returns the first one whose server id equals
	 * srcMsgId, or null. The caller guarantees srcMsgId is not empty.
	 */
	private EmailContent.Message findMessage(String srcMsgId) {
		EmailContent.Message[] messages = mMoveMessages;
		int length = messages.length;
		for (int i = 0; i < length; i++) {
			EmailContent.Message message = messages[i];
			if (srcMsgId.equals(message.mServerId)) {
				return message;
			}
		}
		return null;
	}

	/**
	 * Queries the message's row under the updated-content URI and takes its mailboxKey as the
	 * source mailbox. It reads only the first row and returns null when there is no row or no such
	 * mailbox.
	 */
	private Mailbox getSrcMailbox(long msgId) {
		Mailbox srcMailbox = null;
		Cursor c = mResolver.query(ContentUris.withAppendedId(EmailContent.Message.UPDATED_CONTENT_URI, msgId),
				new String[] { "mailboxKey" }, null, null, null);
		try {
			if (c.moveToNext()) {
				srcMailbox = Mailbox.restoreMailboxWithId(mContext, c.getLong(0));
			}
		} finally {
			c.close();
		}
		return srcMailbox;
	}

	@Override
	protected EASCommandBase makeupEASCommand(Properties prop) throws IllegalArgumentException,
			EASClientException, EASVersionException, PolicyException, MalformedURLException, ProtocolException,
			ClientProtocolException, HttpResponseException, SSLException, UnknownHostException, SocketException,
			SocketTimeoutException, InterruptedIOException, IOException, Exceptions.StorageNotReadyException,
			Exceptions.UnSupportedJobException {
		// Mailbox types 3 and 4 count as local, so a local destination is refused before any move
		// is built.
		if (isLocalMailFolder(mDstMailbox.mType)) {
			Log.e("JobMoveSync",
					"should not be used between the non-local folder and the local folder such as Draft/Outbox/Tab.");
			throw new Exceptions.UnSupportedJobException();
		}
		ArrayList<MoveElement> moves = new ArrayList<MoveElement>();
		for (EmailContent.Message message : mMoveMessages) {
			Mailbox srcBox = getSrcMailbox(message.mId);
			// A message is included only if its source mailbox exists, has a type below 64, is not
			// local, and differs from the destination by server id. Other messages are silently
			// left out.
			if (srcBox != null && srcBox.mType < 64 && !TextUtils.equals(mDstMailbox.mServerId, srcBox.mServerId)
					&& !isLocalMailFolder(srcBox.mType)) {
				MoveElement mvi = new MoveElement(new SrcMsgIdElement(message.mServerId), new SrcFldIdElement(
						srcBox.mServerId), new DstFldIdElement(mDstMailbox.mServerId));
				moves.add(mvi);
			}
		}
		// With nothing left to move, no command is built and the job reports itself as
		// unsupported.
		if (moves.isEmpty()) {
			throw new Exceptions.UnSupportedJobException();
		}
		MoveItemsElement sendObj = new MoveItemsElement(moves.toArray(new MoveElement[0]));
		return new CommandMoveItems(mContext, prop, sendObj);
	}

	private boolean isLocalMailFolder(int type) {
		return type == 3 || type == 4;
	}

	@Override
	protected int handleResponse(EASRequest request, EASResponse response) throws EASResponseException,
			Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EASClientException {
		RequestMoveItems requestMoveItems = (RequestMoveItems) request;
		ResponseMoveItems responseMoveItems = (ResponseMoveItems) response;
		// These are junit assertions, so a null request or response throws an
		// AssertionFailedError.
		Assert.assertNotNull(requestMoveItems);
		Assert.assertNotNull(responseMoveItems);
		try {
			// Running out of memory while dumping the response is swallowed, so logging alone
			// never stops the move from being applied.
			LogWriter.p(
					"JobMoveSync",
					" === MoveItems response body === \n" + "Account:" + mRequriedAccountName + "\nVersion:"
							+ "0.7.4" + "\n", responseMoveItems.getTopElement());
		} catch (OutOfMemoryError e) {
		}
		MoveItemsElement moveItems = responseMoveItems.getTopElement();
		if (moveItems == null) {
			throw new EASResponseException("Empty MoveItems response.");
		}
		return parseElement(moveItems);
	}

	/**
	 * Only the SUCCESS status counts. parseElement uses this method for every code other than 1, 2
	 * and 5.
	 */
	public static boolean isSuccess(int status) {
		return status == StatusElement.SUCCESS.enumValue();
	}
}
