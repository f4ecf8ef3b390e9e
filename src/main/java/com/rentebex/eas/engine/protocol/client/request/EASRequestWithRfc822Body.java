/*
 * Sends a MIME message file as the message/rfc822 body through a FileEntity, and sets headers for
 * that body, including Connection: Close in place of the base Keep-Alive. getRequestBody builds
 * readable text from the file on first call and keeps it in mBody for later calls.
 */
package com.rentebex.eas.engine.protocol.client.request;

import com.rentebex.eas.engine.protocol.client.EASClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.entity.FileEntity;

abstract class EASRequestWithRfc822Body extends EASRequest {

    protected static final Log log = AndLogFactory.getLog(EASRequestWithRfc822Body.class);

    /**
     * 500 * 1024 = 512000 bytes; files at or above this size are shown only as a size note.
     */
    private static final Long DEBUG_OUT_BODY_SIZE_LIMIT = 500 * 1024L;
    
    private final File mFile;

    public EASRequestWithRfc822Body (EASClient client, File rfc822File) {
        super(client);
        
        mFile = rfc822File;

        // With a null file no entity is set and getRequestBody stays null.
        if ( rfc822File != null ) {
            // FileEntity sends the file without reading it into memory first.
            final FileEntity entity = new FileEntity(rfc822File, "message/rfc822");
            setEntity(entity);
        }

        setHeader("Content-Type", "message/rfc822");
        setHeader("Cache-Control", "no-cache");
        setHeader("Connection", "Close");
    }
    
    @Override
    public String getRequestBody() {

        // After a successful first call mBody is set and returned as is; a missing or unreadable
        // file leaves it null, so the next call tries again.
        if ( super.mBody == null && mFile != null ) {

            FileInputStream in = null;
            long fileSize = 0;
            
            // generate input string for debug
            try {
                fileSize = mFile.length();
                if( fileSize >= DEBUG_OUT_BODY_SIZE_LIMIT ) {
                    // Too big to write debugging string.
                    super.mBody =
                        "Do not supported. [size: "
                        + fileSize + " Byets]";
                } else {
                    in = new FileInputStream( mFile );
                    // Reads the whole file as text in the platform default charset.
                    super.mBody = IOUtils.toString(in);
                }
            }
            catch ( OutOfMemoryError e ) {
                // too much data for a debugging string
                super.mBody =
                    "Do not supported. [size: "
                    + fileSize + " Byets]";
            }
            catch (FileNotFoundException e) {
                // no debugging string without the file
            }
            catch ( IOException e ) {
                // no debugging string if the file can't be read
            } finally {
                // Closes the stream on every path and ignores close errors, since only the debug
                // text depends on it.
                try {
                    if ( in != null )
                        in.close();
                } catch ( IOException e ) {
                }
            }
        }

        return super.mBody;
    }
}
