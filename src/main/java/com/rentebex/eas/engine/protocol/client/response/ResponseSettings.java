/*
 * Wraps the reply to a Settings command. The constructor passes the HTTP response to the WBXML
 * base class, then builds a SettingsElement tree from its root element, and the getters read parts
 * of that tree. If building the tree throws EASResponseException, the error is swallowed and
 * mSettings stays null. Each getter therefore checks for null and returns null instead of
 * throwing, so a null status, Oof or device password can also mean the body was never parsed.
 */
package com.rentebex.eas.engine.protocol.client.response;

import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.Settings.DevicePasswordElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.OofElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.SettingsElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public class ResponseSettings 
    extends EASResponseWithWbxmlBody 
{
    ////////////////////////////////////////////////////////////////////////////
    // CONSTS
    ////////////////////////////////////////////////////////////////////////////

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SETTINGS;

    ////////////////////////////////////////////////////////////////////////////
    // STATIC
    ////////////////////////////////////////////////////////////////////////////

    private static final Log log = AndLogFactory.getLog(ResponseSettings.class);

    ////////////////////////////////////////////////////////////////////////////
    // MEMBERS
    ////////////////////////////////////////////////////////////////////////////

    public SettingsElement mSettings;

    ////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTOR/DESTROY
    ////////////////////////////////////////////////////////////////////////////
    
    public ResponseSettings(HttpResponse response) 
        throws HttpResponseException, WbxmlException 
    {
        // Java requires the base constructor to run first. Any HttpResponseException or
        // WbxmlException it throws leaves this constructor, unlike the parse failure handled
        // below.
        super(response);
        
        try {
            // Only EASResponseException is caught, so the object is still built after a bad body.
            // Callers learn that parsing failed only by finding getTopElement returning null.
            mSettings = SettingsElement.createInstance(this.getRootElement());
        }
        catch (EASResponseException e) {
            // mSettings stays null when the body cannot be parsed
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // OVERRIDED
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public EASCommandBase.EASCommand getCommand() {
        // Reports SETTINGS, the same value held in COMMAND, so the response can be matched to the
        // command that produced it.
        return COMMAND;
    }

    ////////////////////////////////////////////////////////////////////////////
    // METHODS: Getter/Setter
    ////////////////////////////////////////////////////////////////////////////
    
    public SettingsElement getTopElement() {
        return mSettings;
    }
    
    public SettingsElement.StatusElement getStatus() {
        // A null result covers two cases: parsing failed, or the parsed tree has no Status
        // element. The caller cannot tell them apart from this value alone.
        return (mSettings != null) ? mSettings.mStatus : null;
    }

    /**
     * Uses the same null handling as getStatus. getDevicePassword below works the same way for the
     * DevicePassword element.
     */
    public OofElement getOof() {
        return (mSettings != null) ? mSettings.mOof : null;
    }

    public DevicePasswordElement getDevicePassword() {
        return (mSettings != null) ? mSettings.mDevicePassword : null;
    }
  
}
