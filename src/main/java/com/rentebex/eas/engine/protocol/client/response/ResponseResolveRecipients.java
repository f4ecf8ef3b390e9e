/*
 * Wraps the server's reply to the ResolveRecipients command. The superclass parses the body, and
 * the constructor builds a ResolveRecipientsElement from its root element. The getters then read
 * the overall status and the per-recipient Response elements from it. If building the element
 * fails, the field stays null and both getters return null.
 */
package com.rentebex.eas.engine.protocol.client.response;

import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.ResolveRecipients.ResolveRecipientsElement;
import com.rentebex.eas.engine.protocol.namespace.ResolveRecipients.ResponseElement;
import com.rentebex.eas.engine.protocol.namespace.ResolveRecipients.StatusElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public final class ResponseResolveRecipients extends EASResponseWithWbxmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.RESOLVE_RECIPIENTS;
    private static final Log log =
        AndLogFactory.getLog(ResponseResolveRecipients.class);
    
    private ResolveRecipientsElement mResolveRecipients;
    
    public ResponseResolveRecipients(HttpResponse response)
        throws HttpResponseException, WbxmlException {
        super(response);
        // An EASResponseException from createInstance is swallowed, leaving mResolveRecipients
        // null instead of failing construction.
        try {
            mResolveRecipients =
                ResolveRecipientsElement.createInstance(getRootElement());
        } catch (EASResponseException e) {
            // mResolveRecipients stays null
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public ResolveRecipientsElement getTopElement() {
        return mResolveRecipients;
    }
    
    public StatusElement getStatus() {
        return mResolveRecipients != null ? mResolveRecipients.mStatus : null;
    }
    
    /**
     * Returns the array held by the parsed element itself; null when parsing failed or the element
     * had no Response children.
     */
    public ResponseElement[] getResponse() {
        return mResolveRecipients != null ?
            mResolveRecipients.mResponse : null;
    }
}
