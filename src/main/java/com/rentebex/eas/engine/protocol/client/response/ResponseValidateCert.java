/*
 * Wraps the reply to a ValidateCert command. The constructor passes the HTTP response to the WBXML
 * base class and builds a ValidateCertElement from its root element. getStatus and getCertificate
 * then read the overall status and the per-certificate status array from that tree. An
 * EASResponseException during building is swallowed and leaves mValidateCert null. Every getter
 * checks for that and returns null, so callers must handle null even after the constructor
 * succeeds.
 */
package com.rentebex.eas.engine.protocol.client.response;

import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.ValidateCert.CertificateStatusElement;
import com.rentebex.eas.engine.protocol.namespace.ValidateCert.StatusElement;
import com.rentebex.eas.engine.protocol.namespace.ValidateCert.ValidateCertElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public final class ResponseValidateCert 
    extends EASResponseWithWbxmlBody 
{
    ////////////////////////////////////////////////////////////////////////////
    // CONSTS
    ////////////////////////////////////////////////////////////////////////////

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.VALIDATE_CERT;

    ////////////////////////////////////////////////////////////////////////////
    // STATIC
    ////////////////////////////////////////////////////////////////////////////

    private static final Log log = AndLogFactory.getLog(ResponseValidateCert.class);

    ////////////////////////////////////////////////////////////////////////////
    // MEMBERS
    ////////////////////////////////////////////////////////////////////////////

    private ValidateCertElement mValidateCert;

    ////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTOR/DESTROY
    ////////////////////////////////////////////////////////////////////////////
    
    public ResponseValidateCert(HttpResponse response) 
        throws HttpResponseException, WbxmlException
    {
        // Java requires the base constructor to run first. Its HttpResponseException or
        // WbxmlException is not caught here and reaches the caller.
        super(response);
        
        try {
            // Only EASResponseException is caught, so an unparseable body still yields an object,
            // just one with a null top element.
            mValidateCert = ValidateCertElement.createInstance(this.getRootElement());
        }
        catch (EASResponseException e) {
            // mValidateCert stays null when the body cannot be parsed
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // OVERRIDED
    ////////////////////////////////////////////////////////////////////////////
    
    @Override
    public EASCommandBase.EASCommand getCommand() {
        // Reports VALIDATE_CERT, the same value held in COMMAND.
        return COMMAND;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // METHODS: Getter/Setter
    ////////////////////////////////////////////////////////////////////////////

    public ValidateCertElement getTopElement() {
        return mValidateCert;
    }

    public StatusElement getStatus() {
        // A null result means either the parse failed or the reply had no Status element.
        return (mValidateCert != null) ? mValidateCert.mStatus : null;
    }
    
    // 返回的cert, 可以是错的
    public CertificateStatusElement[] getCertificate() {
        // Null covers both a failed parse and a reply without certificate entries, so callers
        // check for null before iterating.
        return (mValidateCert != null) ? mValidateCert.mCertificate : null;
    }
    
    ////////////////////////////////////////////////////////////////////////////
}
