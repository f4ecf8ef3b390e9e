/*
 * Base for requests sent without a body; it keeps mBody null, so getRequestBody and toString show
 * nothing after the headers.
 */
package com.rentebex.eas.engine.protocol.client.request;

import com.rentebex.eas.engine.protocol.client.EASClient;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;

abstract class EASRequestWithNoBody extends EASRequest {
    
    protected static final Log log  = AndLogFactory.getLog(EASRequestWithNoBody.class);

    /**
     * @param client Instance of EASClient
     */
    public EASRequestWithNoBody(EASClient client) {
        super(client);
        super.mBody = null;
    }
}
