/*
 * Autodiscover response read as plain XML: after the parent parses the body, the constructor
 * builds an AutoDiscoverElement from the root and keeps it for getResponseElement.
 */
package com.rentebex.eas.engine.protocol.client.response;

import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.XmlException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.AutoDiscover.AutoDiscoverElement;
import com.rentebex.eas.engine.protocol.namespace.AutoDiscover.ResponseElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

/**
 * ResponseAutodiscover.
 */
public class ResponseAutodiscover extends EASResponseWithXmlBody {
	public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.AUTODISCOVER;

	private static final Log log = AndLogFactory.getLog(ResponseAutodiscover.class);

	private AutoDiscoverElement mAutoDiscover;

	public ResponseAutodiscover(HttpResponse response) throws EASClientException, HttpResponseException, XmlException {
		super(response);
		try {
			// A missing body or root is swallowed here, leaving mAutoDiscover null, so
			// getResponseElement returns null instead of the constructor failing.
			mAutoDiscover = AutoDiscoverElement.createInstance(getRootElement());
		} catch (EASResponseException e) {
		}
	}

	@Override
	public EASCommandBase.EASCommand getCommand() {
		return COMMAND;
	}

	public ResponseElement[] getResponseElement() {
		// Returns the element's mResponse array itself, or null when nothing was parsed.
		return (mAutoDiscover != null) ? mAutoDiscover.mResponse : null;
	}
}
