/*
 * Wraps a bodiless OPTIONS reply and reads the server's ActiveSync headers: server version, the
 * protocol version to use, and its command list.
 */
package com.rentebex.eas.engine.protocol.client.response;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public class ResponseOptions extends EASResponseWithNoBody {
	
	public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.OPTIONS;
	private static final Log log = AndLogFactory.getLog(ResponseOptions.class);

	public ResponseOptions(HttpResponse res) throws HttpResponseException {
		super(res);
	}
	
	@Override
	public EASCommandBase.EASCommand getCommand() {
		return COMMAND;
	}
	
	public String getSAVersion() {
		// getLastHeader takes the final occurrence if the header repeats; null means the server
		// sent none.
		Header header = this.getLastHeader("MS-Server-ActiveSync");
		return header != null ? header.getValue() : null;
	}
	
	// Returns the first client-supported version that the server advertises.
	public String getVersion() {
		Header header = this.getLastHeader("MS-ASProtocolVersions");
		if (header != null) {
			String versionsFromServer = header.getValue();
			for (EASVersion v : EASClient.VERSIONS_SUPPORTED_BY_CLIENT) {
				// The header is searched as plain text, so the order of the client's supported
				// list, not the server's, decides which match is returned.
				if (versionsFromServer.lastIndexOf(v.toString()) != -1) {
					return v.toString();
				}
			}
		}
		// Reached when the header is missing or contains no client version.
		return null;
	}
	
	public String getProtocolCommands() {
		Header header = this.getLastHeader("MS-ASProtocolCommands");
		return header != null ? header.getValue() : null;
	}

}
