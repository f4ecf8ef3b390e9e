/*
 * Downloads one attachment with an EAS GetAttachment command and stores it at the attachment's
 * content URI. makeupEASCommand builds the command from the attachment's location. handleResponse
 * first streams the response body into a temporary cache file through the IAttachmentResponse
 * callbacks begin and work. It then copies that file to the provider's output stream, reading it
 * through Base64TempFileInputStream for message/rfc822 content and BinaryTempFileInputStream
 * otherwise, and finally reports the URI through end. File-not-found, security and I/O failures
 * are rethrown as EASClientException.
 */
package com.rentebex.eas.engine.job;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64DataException;
import android.util.Log;

import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Policy;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.rentebex.eas.Exceptions;
import com.rentebex.eas.LogWriter;
import com.rentebex.eas.engine.EasSyncService;
import com.rentebex.eas.engine.PartRequest;
import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.EASRequest;
import com.rentebex.eas.engine.protocol.client.response.EASResponse;
import com.rentebex.eas.engine.protocol.client.response.ResponseGetAttachment;
import com.rentebex.eas.engine.protocol.command.CommandGetAttachment;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.utility.Base64TempFileInputStream;
import com.rentebex.eas.engine.utility.BinaryTempFileInputStream;

import java.io.File;
import java.io.FileNotFoundException;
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

public class JobFetchAttachment extends Job {
	private final Policy mPolicy;
	/**
	 * Set once in the constructor; not read anywhere in this class.
	 */
	private double mProtocolVersion;
	/**
	 * The app cache directory; the intermediate temporary file is created here.
	 */
	private final File mCacheDir;
	private final PartRequest mReq;
	private final EmailContent.Attachment mAttachment;
	private final IAttachmentResponse mWriteResponse;
	/**
	 * Holds the service account's email address, or "unknown" when the service or its account is
	 * null; used only in the debug log.
	 */
	private final String mRequriedAccountName;

	public JobFetchAttachment(Context context, EasSyncService svc,
			double protocolVersion, Policy policy, IAttachmentResponse writeResponse) {
        super(context, svc);

		mPolicy = policy;

		mProtocolVersion= protocolVersion;

		 mCacheDir= context.getCacheDir();

		// The request and attachment are read from writeResponse at construction, so writeResponse
		// must not be null.
		mReq = writeResponse.getRequest();
		mAttachment = writeResponse.getAttachment();
		mWriteResponse = writeResponse;

		if(svc != null && svc.mAccount != null){
			mRequriedAccountName = svc.mAccount.mEmailAddress;
		} else {
			mRequriedAccountName = "unknown";
		}

	}

	@Override
	protected EASCommandBase<EASRequest, EASResponse> makeupEASCommand(
			Properties properties) throws IllegalArgumentException,
			EASClientException, EASVersionException, PolicyException,
			MalformedURLException, ProtocolException,
			ClientProtocolException, HttpResponseException, SSLException,
			UnknownHostException, SocketException, SocketTimeoutException,
			InterruptedIOException, IOException,
			Exceptions.StorageNotReadyException,
			Exceptions.UnSupportedJobException {
		CommandGetAttachment cmd = new CommandGetAttachment(mContext, properties,
				mAttachment.mLocation);

		// The cast goes through the raw type so the concrete command can be returned as the
		// generic base type; it is unchecked.
		return (EASCommandBase<EASRequest, EASResponse>) (EASCommandBase) cmd;
	}

    @Override
    protected int handleResponse(EASRequest request, EASResponse response)
            throws EASResponseException, Exceptions.StorageNotReadyException,
            Exceptions.StorageLowException, EASClientException {
        // A null response fails with an AssertionFailedError before any file work starts.
        Assert.assertNotNull(response);

        // for debug
        LogWriter.p("JobFetchAttachment", " === GetAttachment response body ===\n" +
                "Account:"+mRequriedAccountName+"\n" +
                "Version:0.7.4\n"+
                ((ResponseGetAttachment)response).getResponseBody());

        Uri attachmentUri = null;
        InputStream src = null;
        InputStream uu64Stream = null;

        try {
            long len = -1;
            String contentType = null;

            // The destination URI is derived from the callback's account id and the attachment id.
            attachmentUri = AttachmentUtilities.getAttachmentUri(
                    mWriteResponse.getAccountId(), mAttachment.mId);
            contentType = ((ResponseGetAttachment) response).getContentType();

            src = ((ResponseGetAttachment) response).getResponseBodyStream();

            // len is passed unchanged to begin and work.
            len = ((ResponseGetAttachment) response).getContentLength();

            String temDirPath = mCacheDir.getAbsolutePath();

            File temDir = new File(temDirPath);
            // A cache directory that is missing and cannot be created raises an IOException, which
            // the outer catch wraps in an EASClientException.
            if (!temDir.exists()) {
                if (temDir.mkdirs() == false) {
                    Log.e("JobFetchAttachment", "Attachment Folder is created Fail!!");
                    throw new IOException("Attachment Folder is created Fail!!");
                }
            }

            // A null suffix gives the temporary file the default ".tmp" suffix.
            File targetFile = File.createTempFile("attachment_file",null,temDir);
            FileOutputStream fileFullStream = new FileOutputStream (targetFile);

            try {
                // If begin returns false, work is skipped and the temporary file stays empty, but
                // it is still copied to the attachment URI below.
                if (mWriteResponse.begin(len)) {
                    mWriteResponse.work(len, src, fileFullStream);
                }
                fileFullStream.flush();
                fileFullStream.close();
            } catch (IOException einner) {
                // write file failure
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                throw einner;
            } finally {
                // always release the temp file and the response stream
                fileFullStream.flush();
                fileFullStream.close();
                src.close();
                // Clearing src stops the outer finally from closing the response stream a second
                // time.
                src=null;
                ((ResponseGetAttachment) response)
                        .consume();
            }

            InputStream is = null;
            // Only a non-empty content type matching message/rfc822 is read through the base64
            // stream; every other type is copied as raw bytes.
            if(!TextUtils.isEmpty(contentType) && MimeUtility.mimeTypeMatches(contentType, "message/rfc822")) {
                uu64Stream = new Base64TempFileInputStream(targetFile);
                is = uu64Stream;
            } else {
                uu64Stream = new BinaryTempFileInputStream(targetFile);
                is = uu64Stream;
            }

            // If the resolver returns null, nothing is copied and end is never called.
            OutputStream os = mContext.getContentResolver().openOutputStream(attachmentUri);
            if (os != null) {
                try {
                    copyLarge(is, os);
                } catch(Base64DataException localEx) {
                    // content is not valid base64, copy it as binary instead
                    if(is instanceof Base64TempFileInputStream) {
                        localEx.printStackTrace();
                        ((Base64TempFileInputStream)is).expire();
                        is = new BinaryTempFileInputStream(targetFile);
                        try {
                            copyLarge(is, os);
                        } finally {
                            is.close();
                        }
                    }
                } finally {
                    // end runs even when the copy throws, so the callback always gets the URI once
                    // os has been opened.
                    os.flush();
                    os.close();
                    mWriteResponse.end(attachmentUri.toString());
                }
            }

            if (uu64Stream == null) {
                throw new EASResponseException("Empty GetAttachment response.");
            }
        } catch (FileNotFoundException e) {
            throw new EASClientException(e);
        } catch (SecurityException e) {
            throw new EASClientException(e);
        } catch (IOException e) {
            throw new EASClientException(e);
        } finally {
            // Closing the remaining streams is best-effort: close errors are printed, not
            // rethrown, so they never hide the original exception.
            if(src != null)
                try {
                    src.close();
                } catch (IOException localIOException) {
                    localIOException.printStackTrace();
                }
            if(uu64Stream != null)
                try {
                    uu64Stream.close();
                } catch (IOException localIOException) {
                    localIOException.printStackTrace();
                }
        }
        // 1 is returned only when every step above completed without throwing.
        return 1;
    }

    /**
     * Copies in 4096-byte chunks and flushes after each write. It returns the total byte count;
     * for example, reads of 4096, 4096 and 1808 bytes give 10000.
     */
    public static long copyLarge(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[1024 * 4];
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
		 * Callback contract used by handleResponse. begin(len) decides whether work copies the
		 * body into the temporary file, and end receives the final content URI string. getRequest
		 * and getAttachment are read once in the constructor, and getAccountId is read when the
		 * response arrives.
		 */
		public static interface IAttachmentResponse {
			public abstract PartRequest getRequest();

			public abstract EmailContent.Attachment getAttachment();

			public abstract long getAccountId();

			public abstract boolean begin(long len);

			public abstract void work(long len, InputStream in, OutputStream out)
					throws IOException;

			public abstract void end(String contentUri);

			public abstract boolean isInline();
		}
}
