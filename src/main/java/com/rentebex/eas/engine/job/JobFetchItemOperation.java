/*
 * Builds one ItemOperations Fetch for a single message and stores the returned body in the local
 * provider. makeupEASCommand refreshes the sync configuration and chooses between a MIME body and
 * the configured plain-text and HTML body preferences. handleResponse then checks the top-level
 * and per-fetch statuses, turns a MIME body into HTML through the EML parser, writes the body
 * columns and refreshes the message snippet. The message's server id, row id and account key are
 * copied at construction, so later edits to the passed message object don't reach the job.
 */
package com.rentebex.eas.engine.job;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.TextUtilities;
import com.rentebex.eas.Exceptions;
import com.rentebex.eas.Utils;
import com.rentebex.eas.engine.eml.EmlParser;
import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.EASRequest;
import com.rentebex.eas.engine.protocol.client.response.EASResponse;
import com.rentebex.eas.engine.protocol.client.response.ResponseItemOperations;
import com.rentebex.eas.engine.protocol.command.CommandItemOperations;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.ServerIdElement;
import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.BodyElement;
import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.TypeElement;
import com.rentebex.eas.engine.protocol.namespace.ItemOperations.FetchElement;
import com.rentebex.eas.engine.protocol.namespace.ItemOperations.ItemOperationsElement;
import com.rentebex.eas.engine.protocol.namespace.ItemOperations.OptionsElement;
import com.rentebex.eas.engine.protocol.namespace.ItemOperations.StatusElement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Fetches the whole body of one message through ItemOperations (protocol 12.0 and later): as
 * MIME, parsed into an HTML body, when HTML is allowed, else as plain text and HTML.
 */
public class JobFetchItemOperation extends Job {
    private final JobSyncProxy.Configure mConfigure;
    private final String mCollectionId;
    private final String mServerId;
    private final long mMessageId;
    private final long mAccountId;
    private boolean mMime;

    public JobFetchItemOperation(Context context, EASCommandBase.CommandNotifier notifier,
            JobSyncProxy.Configure configure, String collectionId, EmailContent.Message msg) {
        super(context, notifier);
        mConfigure = configure;
        mCollectionId = collectionId;
        mServerId = msg.mServerId;
        mMessageId = msg.mId;
        mAccountId = msg.mAccountKey;
    }

    @Override
    protected EASCommandBase makeupEASCommand(Properties prop) throws IllegalArgumentException,
            EASClientException, EASVersionException, PolicyException, IOException,
            Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {
        // The configuration is refreshed before htmlEmailAllowed and the truncation sizes are
        // read, so each fetch uses the current settings.
        mConfigure.fetchConfig();
        mMime = mConfigure.htmlEmailAllowed;
        // With HTML allowed, only a MIME body is requested, with no truncation arguments;
        // otherwise the shared JobSyncProxy helper builds the body preferences from the configured
        // text and HTML truncation sizes and fetch method.
        BodyPreferenceElement[] prefs = mMime
                ? new BodyPreferenceElement[] {BodyPreferenceElement.createInstance(
                        TypeElement.MIME.enumValue(), null, null)}
                : JobSyncProxy.createBodyPreferenceElement(true, 9, mConfigure.truncationSize,
                        mConfigure.htmlTruncationSize, mConfigure.fetchMethod);
        FetchElement fetch = new FetchElement(CollectionIdElement.createInstance(mCollectionId),
                ServerIdElement.createInstance(mServerId),
                new OptionsElement(null, null, null, prefs));
        // Exactly one Fetch is sent, which is why handleResponse reads only the first Fetch of the
        // reply.
        return new CommandItemOperations(mContext, prop,
                new ItemOperationsElement(new FetchElement[] {fetch}), null);
    }

    /** The ItemOperations status, else the Fetch status; the body is written on success. */
    @Override
    protected int handleResponse(EASRequest request, EASResponse response)
            throws EASResponseException, EASClientException {
        ItemOperationsElement top = ((ResponseItemOperations) response).getTopElement();
        if (top == null) {
            throw new EASResponseException("Empty ItemOperations response.");
        }
        StatusElement status = ResponseItemOperations.getStatus(top);
        // A missing top-level status is reported as -6, and any value other than 1 is passed back
        // unchanged, before any Fetch is looked at.
        if (status == null || status.enumValue() != 1) {
            return status == null ? -6 : status.enumValue();
        }
        FetchElement[] fetches = ResponseItemOperations.getFetch(top);
        if (fetches == null || fetches.length == 0) {
            throw new EASResponseException("No Fetch in ItemOperations response.");
        }
        FetchElement fetch = fetches[0];
        if (fetch.mStatus != null && fetch.mStatus.enumValue() != 1) {
            return fetch.mStatus.enumValue();
        }
        BodyElement body = fetch.mProperties == null ? null : fetch.mProperties.mBody;
        // A successful fetch without body data still counts as success, but nothing is written to
        // the body or the snippet.
        if (body == null || body.mData == null) {
            return 1;
        }
        String data = body.mData.value();
        ContentValues values = new ContentValues();
        String html = null;
        if (body.mType != null && body.mType.enumValue() == TypeElement.MIME.enumValue()) {
            try {
                EmlParser parser = EmlParser.createEml(mContext, mAccountId, mMessageId, false);
                parser.useAttachment(false);
                // ISO-8859-1 turns each char from 0 to 255 into one byte of the same value, so the
                // MIME text becomes the byte stream the parser reads; attachments are skipped and
                // only the parsed body is kept.
                parser.parse(new ByteArrayInputStream(data.getBytes(StandardCharsets.ISO_8859_1)));
                html = parser.getResult().getBody();
            } catch (Exception e) {
                return -999;
            } catch (OutOfMemoryError e) {
                return -106;
            }
            values.put("htmlContent", html);
            // textContent is nulled so that the body row holds only the HTML taken from the parsed
            // MIME.
            values.putNull("textContent");
        } else if (body.mType != null && body.mType.enumValue() == TypeElement.HTML.enumValue()) {
            html = data;
            values.put("htmlContent", data);
        } else {
            values.put("textContent", data);
        }
        // When no body row is updated by message id, the one filled column is written through
        // Utils.updateBodyByDistributed instead, with htmlContent taking precedence.
        if (!EmailContent.Body.updateBodyWithMessageId(mContext, mMessageId, values)) {
            String column = values.containsKey("htmlContent") ? "htmlContent" : "textContent";
            Utils.updateBodyByDistributed(mContext, mMessageId, values.getAsString(column), column);
        }
        // If the parser returned no HTML, html stays null and the snippet is made from the raw
        // data as plain text.
        String snippet = html != null ? TextUtilities.makeSnippetFromHtmlText(html)
                : TextUtilities.makeSnippetFromPlainText(data);
        // An empty snippet leaves the message's existing snippet in place.
        if (!TextUtils.isEmpty(snippet)) {
            ContentValues cv = new ContentValues();
            cv.put("snippet", snippet);
            mContext.getContentResolver().update(
                    ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, mMessageId), cv,
                    null, null);
        }
        return 1;
    }
}
