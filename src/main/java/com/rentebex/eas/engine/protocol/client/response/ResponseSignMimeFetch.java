/*
 * Reads a signed MIME body returned for a Sync request and hands it to SignMimeParser, which
 * writes it to saveFilePath. The object then exposes the saved path and the sync and fetch status
 * codes the parser reports. The constructor does all the work. A zero-length body is drained and
 * left unparsed; otherwise the entity stream is wrapped in a GZIP decoder when Content-Encoding is
 * gzip. Parse failure, IOException and OutOfMemoryError are all rethrown as WbxmlException. When
 * no parser was created, the getters return null or 0.
 */
package com.rentebex.eas.engine.protocol.client.response;

import android.content.Context;

import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.other.SignMimeParser;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public class ResponseSignMimeFetch extends EASResponseWithBinaryBody {
    ////////////////////////////////////////////////////////////////////////////
    // CONSTS
    ////////////////////////////////////////////////////////////////////////////

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SYNC;

    ////////////////////////////////////////////////////////////////////////////
    // MEMBERS
    ////////////////////////////////////////////////////////////////////////////

    private SignMimeParser mimeParser;

    ////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTOR/DESTROY
    ////////////////////////////////////////////////////////////////////////////
    public ResponseSignMimeFetch(Context context, HttpResponse response, String saveFilePath)
            throws WbxmlException, HttpResponseException {
        super(response);
        // With a zero Content-Length there is nothing to parse. The entity is still consumed, and
        // mimeParser stays null, so getSignMimeDataPath returns null and both status getters
        // return 0.
        if (this.getContentLength() == 0) {
            // 删除收到的 mime 信息
            if (this.mEntity != null) {
                try {
                    this.mEntity.consumeContent();
                }
                catch (Exception e) {
                }
            }
            return;
        }

        try {
            // This is an exact, case-sensitive match. A header of "GZIP" or "gzip, deflate" takes
            // the uncompressed branch, and a missing header gives null, which also takes that
            // branch.
            boolean gzipCompressed = "gzip".equals(this.getContentEncoding());

            // 通过判断压缩类型判断如何解压
            if (gzipCompressed) {
                // 选择gzip的Mime解析器
                mimeParser = new SignMimeParser(context, saveFilePath,
                        new GZIPInputStream(this.mEntity.getContent()));
            }
            else {
                mimeParser = new SignMimeParser(context, saveFilePath, this.mEntity.getContent());
            }
            // 解析Mime
            boolean isSuccess = mimeParser.parse();

            if (!isSuccess) {
                // A false result from parse becomes the same exception type as stream errors, so
                // callers handle a single failure type. Because the constructor throws, the partly
                // built object never reaches the caller.
                throw new WbxmlException("parse fail");
            }

        }
        catch (IOException e) {
            throw new WbxmlException(e);
        }
        catch (OutOfMemoryError e) {
            // An OutOfMemoryError raised while parsing is turned into a checked WbxmlException.
            // The caller can then treat it like any other failed fetch instead of losing the
            // thread.
            throw new WbxmlException(e);
        } finally {
            // 释放资源
            if (this.mEntity != null) {
                try {
                    // This runs after success and after each rethrow above. Any exception from
                    // consumeContent is dropped so it cannot replace the WbxmlException already in
                    // flight.
                    this.mEntity.consumeContent();
                }
                catch (Exception e) {
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // OVERRIDED
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    ////////////////////////////////////////////////////////////////////////////
    // METHODS
    ////////////////////////////////////////////////////////////////////////////

    public String getSignMimeDataPath() {

        return mimeParser != null ? mimeParser.getFilePath() : null;
    }

    public int getSyncStatus() {

        // 0 here means no parser exists, which happens after an empty body. It is not a status
        // read from the server.
        return mimeParser != null ? mimeParser.getSyncStatus() : 0;
    }

    public int getFetchStatus() {

        return mimeParser != null ? mimeParser.getFetchStatus() : 0;
    }
}
