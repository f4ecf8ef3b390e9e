/*
 * Wraps a MeetingResponse reply, converting the WBXML root read by the base class into a
 * MeetingResponseElement and exposing it along with its array of results.
 */
package com.rentebex.eas.engine.protocol.client.response;

import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.MeetingResponse.MeetingResponseElement;
import com.rentebex.eas.engine.protocol.namespace.MeetingResponse.ResultElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public final class ResponseMeetingResponse extends EASResponseWithWbxmlBody {
	public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.MEETING_RESPONSE;
	private static final Log log = AndLogFactory.getLog(ResponseMeetingResponse.class);
	
	private MeetingResponseElement mMeetingResponse;
	
	public ResponseMeetingResponse(HttpResponse response) throws HttpResponseException, WbxmlException {
		super(response);
		
		try {
			// When conversion throws EASResponseException, mMeetingResponse stays null and both
			// getters return null.
			mMeetingResponse = MeetingResponseElement.createInstance(getRootElement());
		}
		catch (EASResponseException e) {
		}
	}
	
	@Override
	public EASCommandBase.EASCommand getCommand() {
		return COMMAND;
	}
	
	public MeetingResponseElement getTopElement() {
		return mMeetingResponse;
	}
	
	/**
	 * An instance method reading the parsed field directly; it returns null both when the reply
	 * failed to convert and when the element carries no results.
	 */
	public ResultElement[] getResult() {
		ResultElement[] res = null;
		
		if (mMeetingResponse != null) {
			res = mMeetingResponse.mResult;
		}
		
		return res;
	}
}
