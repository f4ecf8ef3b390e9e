package com.rentebex.eas.engine.protocol.client.request;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;

/**
 * Base for WBXML requests carrying an RFC 822 file; it sets no entity or body.
 */
abstract class EASRequestWithWbXmlRFC822FileBody extends EASRequest {

    protected static final Log log = AndLogFactory.getLog(EASRequestWithWbXmlRFC822FileBody.class);

    protected EASRequestWithWbXmlRFC822FileBody () {
        super(null);

    }
}
