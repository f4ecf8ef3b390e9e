/*
 * Base for requests with a URL-encoded body; its constructor passes a null client to EASRequest.
 */
package com.rentebex.eas.engine.protocol.client.request;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;

abstract class EASRequestWithUrlEncodedBody extends EASRequest {
    
    protected static final Log log = AndLogFactory.getLog(EASRequestWithUrlEncodedBody.class);

    protected EASRequestWithUrlEncodedBody() {
        super(null);

    }
}
