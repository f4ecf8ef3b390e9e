/*
 * Wraps a Ping reply: the WBXML root read by the base class becomes a PingElement, and instance
 * getters expose its status, folders, maximum folder count and heartbeat interval. Each getter
 * reads the same mPing field and returns null when it is null, so a reply that failed to convert
 * looks the same to callers as one that lacks every child element.
 */
package com.rentebex.eas.engine.protocol.client.response;

import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.Ping.FoldersElement;
import com.rentebex.eas.engine.protocol.namespace.Ping.HeartbeatIntervalElement;
import com.rentebex.eas.engine.protocol.namespace.Ping.MaxFoldersElement;
import com.rentebex.eas.engine.protocol.namespace.Ping.PingElement;
import com.rentebex.eas.engine.protocol.namespace.Ping.StatusElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public final class ResponsePing extends EASResponseWithWbxmlBody {
	public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.PING;
	private static final Log log = AndLogFactory.getLog(ResponsePing.class);
	
	private PingElement mPing;
	
	public ResponsePing(HttpResponse response) throws HttpResponseException, WbxmlException {
		super(response);
		
		try {
			// Conversion errors are caught here, which is what leaves mPing null for the getters
			// below.
			mPing = PingElement.createInstance(getRootElement());
		}
		catch (EASResponseException e) {
		}
	}
	
	@Override
	public EASCommandBase.EASCommand getCommand() {
		return COMMAND;
	}
	
	public PingElement getTopElement() {
		return mPing;
	}
	
	/**
	 * A null result does not tell a missing status apart from an unconverted reply; check
	 * getTopElement to distinguish them.
	 */
	public StatusElement getStatus() {
		StatusElement res = null;
		
		if (mPing != null) {
			res = mPing.mStatus;
		}
		
		return res;
	}
	
	public FoldersElement getFolders() {
		FoldersElement res = null;
		
		if (mPing != null) {
			res = mPing.mFolders;
		}
		
		return res;
	}
	
	public MaxFoldersElement getMaxFolders() {
		MaxFoldersElement res = null;
		
		if (mPing != null) {
			res = mPing.mMaxFolders;
		}
		
		return res;
	}
	
	public HeartbeatIntervalElement getHeartbeatInterval() {
		HeartbeatIntervalElement res = null;
		
		if (mPing != null) {
			res = mPing.mHeartbeatInterval;
		}
		
		return res;
	}
}
