/*
 * Wraps a ValidateCert element as a request with a WBXML body for the VALIDATE_CERT command. The
 * URI is set once the base class holds the element.
 */
package com.rentebex.eas.engine.protocol.client.request;

import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.ValidateCert.ValidateCertElement;

public final class RequestValidateCert extends EASRequestWithWbXmlBody {
	public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.VALIDATE_CERT;

	/**
	 * The parameter named provision is the ValidateCert element, and it goes to the base class
	 * unchanged.
	 */
	public RequestValidateCert(EASClient client, ValidateCertElement provision)
			throws SetURIException, WbxmlException {
		super(client, provision);

		setURI();
	}

	@Override
	public EASCommandBase.EASCommand getCommand() {
		return COMMAND;
	}

}
