/*
 * Sends mail as a WBXML body that embeds the RFC 822 file. The constructor hands the element and
 * both files to the base class, and makeWbxml serializes the element's client id, an optional save
 * flag and the raw message file into the WBXML file. It reports false whenever it writes nothing.
 */
package com.rentebex.eas.engine.protocol.client.request;

import android.text.TextUtils;

import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.ComposeMail.SendMailElement;
import com.rentebex.eas.engine.protocol.other.Serializer;

import java.io.File;
import java.io.IOException;

public class RequestSendMail2010 extends EASRequestWithWbXmlRFC822FileBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SEND_MAIL;

    public RequestSendMail2010(EASClient client, SendMailElement sendMail, File rfc822File, File wbxmlFile)
            throws SetURIException, WbxmlException {
        super(client, sendMail, rfc822File, wbxmlFile);
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
    
    @Override
    protected boolean makeWbxml(File wbxmlFile, File rfc822File) throws IOException {
        boolean result = false;
        // Returns false without writing if either file is null or missing, so the WBXML file must
        // already exist before this runs.
        if (wbxmlFile == null || !wbxmlFile.exists() || rfc822File == null || !rfc822File.exists()) {
            return result;
        }
        
        SendMailElement mail = (SendMailElement) getTopElement();
        // With no client id, nothing is serialized and the result stays false.
        if (mail.mClientId != null) {
            /**
             * <SendMail>
             *     <ClientId>a32ac7ffce</ClientId>
             *     <SaveInSentItems />
             *     <Mime>FILE CONTENT</Mime>
             * </SendMail>
             */
            Serializer serializer = new Serializer(wbxmlFile);
            serializer.start(1349)
                .data(1361, mail.mClientId.value());
            
            // TextUtils.equals accepts nulls, so the empty tag is written only when the value is
            // exactly "true"; a null or "TRUE" value leaves it out.
            if (TextUtils.equals(this.getValue(mail.mSaveInSentItems), "true")) {
                serializer.tag(1352);
            }
            
            // The message file is streamed in as tag data instead of being read into a string
            // first.
            serializer.dataFile(1360, rfc822File);
            serializer.end().done();
            // Reached only after the serializer finishes, so true means the WBXML file has been
            // fully written.
            result = true;
        }
        return result;
    }
}
