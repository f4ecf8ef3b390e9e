/*
 * Handles the reply to an ItemOperations request that carries a signed MIME message.
 * SignMimeParserByItemOperations parses it and stores the data under filePath. The getters then
 * expose that path and the sync and fetch status codes the parser reports. The constructor follows
 * one fixed sequence. An empty body is only drained. Otherwise the entity stream is decoded as
 * GZIP when Content-Encoding is exactly "gzip", then parsed, and any failure is rethrown as
 * WbxmlException. Whenever mEntity is non-null it is consumed before the constructor returns or
 * throws.
 */
package com.rentebex.eas.engine.protocol.client.response;

import android.content.Context;

import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.other.SignMimeParserByItemOperations;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public class ResponseSignedMimeItemOperations extends EASResponseWithBinaryBody {
    ////////////////////////////////////////////////////////////////////////////
    // CONSTS
    ////////////////////////////////////////////////////////////////////////////

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.ITEM_OPERATIONS;

    ////////////////////////////////////////////////////////////////////////////
    // STATIC
    ////////////////////////////////////////////////////////////////////////////
    private static final Log log = AndLogFactory.getLog(ResponseSignedMimeItemOperations.class);

    ////////////////////////////////////////////////////////////////////////////
    // MEMBERS
    ////////////////////////////////////////////////////////////////////////////

    private SignMimeParserByItemOperations mimeParser;

    ////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTOR/DESTROY
    ////////////////////////////////////////////////////////////////////////////
    public ResponseSignedMimeItemOperations(Context context, HttpResponse response,
            String filePath) throws HttpResponseException, WbxmlException {
        super(response);
        // A zero Content-Length leaves mimeParser null. After that, getSignMimeDataPath returns
        // null and getSyncStatus and getFetchStatus return 0 rather than throwing.
        if (this.getContentLength() == 0) {
            // 删除mime信息
            if (this.mEntity != null) {
                try {
                    // Errors while discarding an empty body are ignored. The response simply ends
                    // up with no parsed data.
                    this.mEntity.consumeContent();
                }
                catch (Exception e) {
                }
            }
            return;
        }

        try {
            // getContentEncoding may return null. "gzip".equals handles that without a null check
            // and treats it as uncompressed. Only the exact lowercase value selects the GZIP
            // decoder.
            boolean gzipCompressed = "gzip".equals(this.getContentEncoding());

            if (gzipCompressed) {
                // 使用gzip方式的解析器
                mimeParser = new SignMimeParserByItemOperations(context, filePath,
                        new GZIPInputStream(this.mEntity.getContent()));
            }
            else {
                // Unlike the gzip branch, the raw entity stream goes straight to the parser.
                // Whether the parser closes it is left to that class; the finally block consumes
                // the entity regardless.
                mimeParser = new SignMimeParserByItemOperations(context, filePath, this.mEntity
                        .getContent());
            }
            // 解析Mime
            boolean isSuccess = mimeParser.parse();

            if (!isSuccess) {
                // A false return from parse is turned into an exception, so a constructed object
                // always holds a parser that reported success.
                throw new WbxmlException("parse fail");
            }
        }
        catch (IOException e) {
            // An IOException can come from getContent, from the GZIP header read in the
            // GZIPInputStream constructor, or from parsing. All three surface to the caller as
            // WbxmlException.
            throw new WbxmlException(e);
        }
        catch (OutOfMemoryError e) {
            // An OutOfMemoryError during parsing is wrapped as WbxmlException so the caller can
            // fail this one operation instead of propagating an Error.
            throw new WbxmlException(e);
        } finally {
            // 释放资源
            if (this.mEntity != null) {
                try {
                    // This runs on success and on every rethrow above. Swallowing consumeContent
                    // errors keeps the original WbxmlException from being masked.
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
        // Returns 0 when no parser exists, for example after an empty body.
        return mimeParser != null ? mimeParser.getSyncStatus() : 0;
    }

    public int getFetchStatus() {
        return mimeParser != null ? mimeParser.getFetchStatus() : 0;
    }
}
