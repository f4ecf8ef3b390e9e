/*
 * Reads a fetch reply whose body is MIME rather than WBXML, handing the entity stream, unzipped
 * when the content encoding is gzip, to MimeParser. The parser's MIME data and its sync and fetch
 * statuses are then served through the getters. Both branches of the constructor consume the
 * entity once they are done with it.
 */
package com.rentebex.eas.engine.protocol.client.response;

import android.content.Context;

import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.other.MimeParser;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public class ResponseMimeFetch extends EASResponseWithBinaryBody {
	public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SYNC;
	
	private MimeParser mimeParser;
	
	public ResponseMimeFetch(Context context, HttpResponse response) throws WbxmlException, HttpResponseException {
		super(response);
		
		// With zero content length nothing is parsed and mimeParser stays null. The getters below
		// then give status 0 and no data.
		if (getContentLength() != 0) {
			try {
				// Any other content encoding, including none, is read as plain bytes.
				boolean gzipCompressed = "gzip".equals(getContentEncoding());
				
				if (gzipCompressed) {
					mimeParser = new MimeParser(context, new GZIPInputStream(mEntity.getContent()));
				}
				else {
					mimeParser = new MimeParser(context, mEntity.getContent());
				}
			
				// A false result from parse is reported as WbxmlException, the same type used for
				// stream and memory errors, so callers handle a single failure type.
				if (!mimeParser.parse()) {
					throw new WbxmlException("parse fail");
				}
			}
			catch (IOException ioe) {
				throw new WbxmlException(ioe);
			}
			catch (OutOfMemoryError oome) {
				throw new WbxmlException(oome);
			}
			finally {
				// Runs on success and failure alike so the body is drained; errors while consuming
				// are ignored so they do not replace the exception already in flight.
				if (mEntity != null) {
					try {
						mEntity.consumeContent();
					}
					catch (Exception e) {
					}
				}
			}
		}
		else {
			if (mEntity != null) {
				try {
					mEntity.consumeContent();
				}
				catch (Exception e) {
				}
			}
		}
	}
	
	@Override
	public EASCommandBase.EASCommand getCommand() {
		return COMMAND;
	}
	
	public String getMimeData() {
		return mimeParser != null ? mimeParser.getMimeData() : null;
	}
	
	public int getSyncStatus() {
		return mimeParser != null ? mimeParser.getSyncStatus() : 0;
	}
	
	public int getFetchStatus() {
		return mimeParser != null ? mimeParser.getFetchStatus() : 0;
	}
}
