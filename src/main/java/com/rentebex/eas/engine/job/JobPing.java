/*
 * Sends an Exchange ActiveSync Ping for a list of folders and a heartbeat interval, then records
 * what the server returns. run() builds the request with makeElement and sends it through
 * CommandPing, with a timeout longer than the heartbeat. It stores the status and appends the
 * folder ids reported back. Any exception is turned into a status code by EasCommonException and
 * kept for getException. The getters read the stored response after run, and limitedPingFolder
 * trims a folder list to a maximum size.
 */
package com.rentebex.eas.engine.job;

import android.content.Context;
import android.util.Log;

import com.rentebex.eas.LogWriter;
import com.rentebex.eas.engine.EasSyncService;
import com.rentebex.eas.engine.job.adapter.EasCommonException;
import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.client.response.ResponsePing;
import com.rentebex.eas.engine.protocol.command.CommandPing;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.Ping.ClassElement;
import com.rentebex.eas.engine.protocol.namespace.Ping.FolderElement;
import com.rentebex.eas.engine.protocol.namespace.Ping.FoldersElement;
import com.rentebex.eas.engine.protocol.namespace.Ping.HeartbeatIntervalElement;
import com.rentebex.eas.engine.protocol.namespace.Ping.IdElement;
import com.rentebex.eas.engine.protocol.namespace.Ping.PingElement;
import com.rentebex.eas.engine.protocol.namespace.Ping.StatusElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

public class JobPing {
	private final Context mContext;
	private Properties mProperties;
	private final int mHeartbeatInterval;
	/**
	 * This is the caller's list, stored as given.
	 */
	private final ArrayList<PingFolder> mFolder;
	private final EASCommandBase.CommandNotifier mNotifier;
	private ResponsePing mResponse;
	private static final String TAG;
	/**
	 * Each run appends to this list without clearing it.
	 */
	private ArrayList<String> mFolderList;
	/**
	 * Stays 0, or keeps an earlier value, when a run fails before reading the status.
	 */
	private int mSyncStatus;
	private Exception mOccursException;
	private final String mRequriedAccountName;

	public static class PingFolder {
		public String mId;
		public String mClass;

		public PingFolder(String id, String clazz) {
			mId = id;
			mClass = clazz;
		}
	}

	static {
		TAG = JobPing.class.getSimpleName();
	}

	/**
	 * Null properties throw IOException. The service doubles as the command notifier.
	 */
	public JobPing(Context context, EasSyncService service, Properties properties, int heartbeatInterval,
			ArrayList<PingFolder> folders) throws IOException {
		mFolderList = new ArrayList<String>();
		mSyncStatus = 0;
		mOccursException = null;
		if (properties == null) {
			throw new IOException();
		}
		mContext = context;
		mProperties = properties;
		mHeartbeatInterval = heartbeatInterval;
		mFolder = folders;
		mNotifier = service;
		if (null != service && null != service.mAccount) {
			mRequriedAccountName = service.mAccount.mEmailAddress;
		} else {
			mRequriedAccountName = "unknown";
		}
	}

	/**
	 * Builds one FolderElement per PingFolder, in list order, and wraps them with the heartbeat
	 * interval. The request body is logged before it is returned.
	 */
	private PingElement makeElement() {
		int count = 0;
		FolderElement[] folder = new FolderElement[mFolder.size()];
		for (PingFolder folderNameTemp : mFolder) {
			folder[count++] = new FolderElement(new IdElement(folderNameTemp.mId), ClassElement
					.getInstance(folderNameTemp.mClass));
		}
		PingElement pingElement = new PingElement(new HeartbeatIntervalElement(mHeartbeatInterval), new FoldersElement(
				folder));
		LogWriter.p(TAG, " === Ping request body ===  \nAccount:" + mRequriedAccountName + "\nVersion:"
				+ "0.7.4" + "\n", pingElement);
		return pingElement;
	}

	public int run() {
		int status;
		try {
			// This writes into the caller's Properties object, so the flag stays set after the
			// run.
			mProperties.put("PingCommand", "T");
			// Allow the server the full heartbeat plus a margin before timing out
			int timeoutMillis = (mHeartbeatInterval + 180) * 1000;
			CommandPing command = new CommandPing(mContext, mProperties, makeElement(), timeoutMillis);
			mResponse = command.sendCommand(mNotifier);
			// A missing response or top element is thrown here and then converted to a status by
			// the catch block below.
			if ((mResponse == null) || (mResponse.getTopElement() == null)) {
				throw new EASResponseException("Empty Ping response.");
			} else {
				LogWriter.p(TAG, " === Ping response body ===  \nAccount:" + mRequriedAccountName + "\nVersion:"
						+ "0.7.4" + "\n", mResponse.getTopElement());
			}
			StatusElement sts = mResponse.getStatus();
			if (sts == null) {
				throw new EASResponseException("Empty Ping Status response.");
			}
			status = sts.enumValue();
			mSyncStatus = status;
			FoldersElement flds = mResponse.getFolders();
			if (flds != null && flds.size() > 0) {
				while (flds.hasMoreElements()) {
					mFolderList.add((flds.nextElement()).value());
				}
			}
		} catch (Exception e) {
			if (e != null) {
				Log.w(TAG, "occurs an exception (" + e.getMessage() + ")");
			}
			mOccursException = e;
			// The returned status comes from the exception handler, and mSyncStatus is left
			// unchanged.
			status = EasCommonException.handleException(mContext, TAG, e);
		}
		return status;
	}

	public ArrayList<String> getFolderList() {
		return mFolderList;
	}

	public int getStatus() {
		return mSyncStatus;
	}

	/**
	 * Returns 0 when there is no response or no max-folders element. A non-numeric value throws
	 * NumberFormatException.
	 */
	public int getMaxFolders() {
		int ret = 0;
		if (mResponse != null && mResponse.getMaxFolders() != null) {
			ret = Integer.parseInt(mResponse.getMaxFolders().value());
		}
		return ret;
	}

	/**
	 * Falls back to 1200 when the response has no heartbeat element.
	 */
	public int getHeartbeatInterval() {
		int ret = 1200;
		if (mResponse != null && mResponse.getHeartbeatInterval() != null) {
			ret = Integer.parseInt(mResponse.getHeartbeatInterval().value());
		}
		return ret;
	}

	public Exception getException() {
		return mOccursException;
	}

	/**
	 * A limit of zero or less returns the original list unchanged. Otherwise it returns a new list
	 * holding the first min(limit, size) folders. With 5 folders and a limit of 3, indices 0 to 2
	 * are added and the loop breaks at i == 2. With a limit of 10, all 5 are added.
	 */
	public static ArrayList<PingFolder> limitedPingFolder(ArrayList<PingFolder> pingFolder, int maxPingFolder) {
		int i = 0;
		if (maxPingFolder > i) {
			ArrayList<PingFolder> newPingFolder = new ArrayList<PingFolder>();
			int len = pingFolder.size();
			while (i < len) {
				newPingFolder.add(pingFolder.get(i));
				if (i == maxPingFolder - 1)
					break;
				i++;
			}
			pingFolder = newPingFolder;
		}
		return pingFolder;
	}
}
