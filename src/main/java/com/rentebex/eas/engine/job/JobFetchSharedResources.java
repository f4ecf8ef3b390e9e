/*
 * Fetches one document-library link with an ItemOperations Fetch, sending a user name and password
 * only when both are given. The command downloads the base64 reply into the app cache directory.
 * handleResponse then decodes that temp file into a destination file named after the link's last
 * path segment and records its path. makeupEASCommand builds the request that handleResponse later
 * reads, and both use mValue. copyLarge and getDefaultDownloadFile are static helpers that
 * handleResponse uses to write the output and to pick a free file name.
 */
package com.rentebex.eas.engine.job;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.rentebex.eas.Exceptions;
import com.rentebex.eas.Utils;
import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.EASRequest;
import com.rentebex.eas.engine.protocol.client.response.EASResponse;
import com.rentebex.eas.engine.protocol.client.response.ResponseFileItemOperations;
import com.rentebex.eas.engine.protocol.command.CommandFileItemOperations;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.DocumentLibrary.LinkIdElement;
import com.rentebex.eas.engine.protocol.namespace.ItemOperations.FetchElement;
import com.rentebex.eas.engine.protocol.namespace.ItemOperations.ItemOperationsElement;
import com.rentebex.eas.engine.protocol.namespace.ItemOperations.OptionsElement;
import com.rentebex.eas.engine.protocol.namespace.ItemOperations.PasswordElement;
import com.rentebex.eas.engine.protocol.namespace.ItemOperations.RangeElement;
import com.rentebex.eas.engine.protocol.namespace.ItemOperations.StatusElement;
import com.rentebex.eas.engine.protocol.namespace.ItemOperations.UserNameElement;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;
import com.rentebex.eas.engine.utility.Base64TempFileInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.net.ssl.SSLException;

import junit.framework.Assert;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class JobFetchSharedResources extends Job {
    private static final String TAG = JobSearchSharedResources.class.getSimpleName();
    /**
     * The link sent as LinkId; its last path segment also names the saved file.
     */
    private String mValue;
    /**
     * Destination folder for the decoded file; when empty, getDefaultDownloadFile falls back to
     * "/mailbox" on external storage if the card is mounted.
     */
    private String mPath;
    /**
     * Stays null unless the decoded file was written with a non-zero length.
     */
    private String mSavedPath = null;
    /**
     * Captured at construction and passed to the command as the folder for the raw, still-encoded
     * download.
     */
    private final File mCacheDir;
    private String mUserId;
    private String mPassword;

    public JobFetchSharedResources(Context context,
            EASCommandBase.CommandNotifier notifier,
            String link,
            String path,
            String userId,
            String password) {
        super(context, notifier);
        mValue = link;
        mPath = path;
        mUserId = userId;
        mPassword = password;
        mCacheDir = context.getCacheDir();

    }

    /**
     * Does nothing and returns 0; handleResponse reads the ResponseFileItemOperations itself and
     * never calls this.
     */
    @Override
    int parseElement(TopLevelElement topLevelElement) throws EASResponseException {
        return 0;
    }

    @Override
    protected EASCommandBase<EASRequest, EASResponse> makeupEASCommand(Properties prop) throws IllegalArgumentException, EASClientException, EASVersionException,
            PolicyException, MalformedURLException, ProtocolException, ClientProtocolException,
            HttpResponseException, SSLException, UnknownHostException, SocketException,
            SocketTimeoutException, InterruptedIOException, IOException,
            Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {

        // Checked first, so an unmounted card fails the job before any request is built, even when
        // mPath is set.
        if (!Utils.isSdCardMounted()) {
            throw new Exceptions.StorageNotReadyException();
        }
   
        if (mValue == null) {
            throw new IllegalArgumentException("Value should not be NULL.");
        }

        // Each request carries exactly one fetch.
        FetchElement[] fetch = new FetchElement[1];
        OptionsElement opt = null;
        // The options are sent only when both the user name and the password are non-empty.
        // Otherwise the fetch carries the link alone.
        if (!TextUtils.isEmpty(mUserId) && !TextUtils.isEmpty(mPassword)) {
            opt = new OptionsElement(null,
                    null,
                    UserNameElement.createInstance(mUserId),
                    PasswordElement.createInstance(mPassword),
                    null,
                    null,
                    null,
                    null);
        }
        // opt is null unless both credentials were non-empty.
        fetch[0] = new FetchElement(new LinkIdElement(mValue), opt);
        ItemOperationsElement itemOperations = new ItemOperationsElement(fetch);

        // download into the cache directory first
        String attachmentFolder = mCacheDir.getAbsolutePath();
        CommandFileItemOperations command = new CommandFileItemOperations(mContext,
                prop,
                itemOperations,
                attachmentFolder,
                null);
        return (EASCommandBase) command;
    }

    @Override
    protected int handleResponse(EASRequest request, EASResponse response)
            throws EASResponseException,
            Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EASClientException {
        Assert.assertNotNull(response);

        // File.getName keeps only the final name, so a link ending in "docs/report.pdf" gives
        // "report.pdf". A null name later makes getDefaultDownloadFile throw IOException.
        String displayName = Uri.parse(mValue).getLastPathSegment();
        if (displayName != null) {
            displayName = new File(displayName).getName();
        }
        InputStream in = null;
        try {
            // Gets file item operations response
            ResponseFileItemOperations fileItemOperation = (ResponseFileItemOperations) response;

            /* Gets Status */
            int status = fileItemOperation.getFetchStatus();
            String tempFilePath = fileItemOperation.getDownloadFilePath();

            /* Gets FileType */
            if (fileItemOperation.getFileType() == null) {
            }

            // A non-success status or a missing temp path both end the job as a failure.
            if (status != StatusElement.SUCCESS.enumValue() || tempFilePath == null) {
                throw new EASResponseException("Failed to get shared resources file.");
            }

            // The path may be reported and still be absent on disk, so existence is checked too.
            File file = new File(tempFilePath);
            if (!file.exists()) {
                throw new EASResponseException("Failed to get shared resources file.");
            }

            // ItemOperations Data is base64 text
            in = new Base64TempFileInputStream(file);
            // An existing file is never overwritten; a numbered variant of the name is chosen
            // instead.
            File destFile = getDefaultDownloadFile(mPath, displayName);
            FileOutputStream out = new FileOutputStream(destFile);

            if (null != out) {
                try {
                    copyLarge(in, out);
                    // A zero-length result leaves mSavedPath null, yet the method still returns 1.
                    if (destFile.length() > 0) {
                        mSavedPath = destFile.getAbsolutePath();
                    }
                } catch (IOException e) {
                    // The outer catch takes every Exception, so this StorageLowException, like the
                    // EASResponseExceptions above, reaches the caller wrapped in an
                    // EASClientException.
                    throw new Exceptions.StorageLowException();
                } finally {
                    // Both streams are closed here, and in is nulled so the outer finally does not
                    // close it twice.
                    out.flush();
                    out.close();
                    in.close();
                    in = null;
                }
            }
        } catch (Exception e) {
            throw new EASClientException(e);
        } finally {
            // Only closes in when the job failed after opening it but before the inner finally
            // ran.
            try {
                if (null != in) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // 1 is returned on every path that does not throw.
        return 1;
    }

    public String getSavedPath() {
        return mSavedPath;
    }


    /**
     * Copies in 16384-byte chunks, flushing after each write, and returns the total byte count.
     * For example, 40000 bytes can arrive as 16384 + 16384 + 7232, giving 40000. Empty input
     * returns 0.
     */
    public static long copyLarge(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[16384];
        long count = 0;
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            output.flush();
            count += n;
        }
        output.flush();
        return count;
    }

    /**
     * Returns a File that does not exist yet inside path, or inside the default folder, and throws
     * IOException when the name is empty or no free name is found.
     */
    public static File getDefaultDownloadFile(String path, String fileName) throws IOException {
        if (TextUtils.isEmpty(fileName)) {
            throw new IOException("Failed a build display name.");
        }

        String localPath = path;
        // When the card is not mounted, an empty path is left as it is and the File is built from
        // it unchanged.
        if (TextUtils.isEmpty(localPath) && Utils.isSdCardMounted()) {
            File folder = Environment.getExternalStorageDirectory();
            if (folder != null) {
                localPath = folder.getAbsolutePath() + "/mailbox";
                folder = new File(localPath);
                if (!folder.exists() && !folder.mkdirs()) {
                    throw new IOException("Failed a build localPath.");
                }
            }
        }
        
        // Append "(n)" before the extension until an unused name is found
        int i = 1;
        String displayName = fileName;
        // "report.pdf" becomes "report(1).pdf", then "report(2).pdf", and so on. A name with no
        // dot, or only a leading one such as ".profile", gets the suffix at the end:
        // ".profile(1)". The loop tries the original name plus (1) through (997) before giving up.
        do {
            File ret = new File(localPath, displayName);
            if (!ret.exists()) {
                return ret;
            }
            int extSeparatorIndex = fileName.lastIndexOf('.');
            if (extSeparatorIndex > 0) {
                displayName = fileName.substring(0, extSeparatorIndex) + "(" + i + ")"
                        + fileName.substring(extSeparatorIndex);
            } else {
                displayName = fileName + "(" + i + ")";
            }
            i++;
        } while (i < 999);
        throw new IOException("Failed a build localPath.");
    }
}
