/*
 * Runs S/MIME work for mail messages by handing files and PEM strings to a native library. On the
 * read side, incoming MIME is written to a temp file and its S/MIME type is detected. It is then
 * decrypted and/or verified and the resulting MIME is parsed into the stored message body. On the
 * send side, signed, encrypted or signed-then-encrypted output files are built from an attachment
 * file, header text and recipient certificate files in the cache dir. Native calls sit between
 * importOpenSSLInit and importOpenSSLEnd. The certificate comes from Android KeyChain through an
 * AbstractCert. Sign and encrypt bits pile up in instance flags that getFlags merges.
 */
package com.rentebex.eas.engine.smime;

import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.os.RemoteException;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;

import com.android.emailcommon.internet.MimeMessage;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.Body;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Policy;
import com.android.emailcommon.utility.TextUtilities;
import com.alvonor.emailcommon.smime.SmimeUtils;
import com.rentebex.eas.Email;
import com.rentebex.eas.LogWriter;
import com.rentebex.eas.Utils;
import com.rentebex.eas.engine.ExchangeService;
import com.rentebex.eas.engine.eml.EmlEmail;
import com.rentebex.eas.engine.eml.EmlParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.openssl.PEMWriter;
import org.w3c.www.mime.MimeParserException;
import org.w3c.www.mime.MimeTypeFormatException;

public class NativeSMIME {
	public static final String TAG = "NativeSMIME";

	private final Context mContext;
	private final Account mAccount;
	private final EmailContent.Message mMessage;

	/**
	 * mSmimeNDR decides whether parseNativeSMIME copies the input as-is or wraps it in
	 * enveloped-data headers. mSignFlag and mEncryptFlag are bitmasks that gain and lose bits as
	 * parsing goes on, and getFlags reads them afterwards.
	 */
	private boolean mSmimeNDR;
	private int mSignFlag;
	private int mEncryptFlag;
	private boolean mIsSignedMailModifyedMessage;

	/**
	 * Return codes of the native calls; zero is success and failures are negative.
	 * convertSMIMEErrorCode folds most of them into a few app-level codes.
	 */
	public static final int SUCCESS = 0; 					// OpenSSL Succeed
	public static final int SUCESS_GET_CERT = 1;
	public static final int ERR_LOAD_CERTIFICATE = -1; 		// Failed load Certificate
	public static final int ERR_LOAD_PRIVATE_KEY = -2; 		// Failed load Private key
	public static final int ERR_IO_EXCEPTION = -3; 			// IO error exist
	public static final int ERR_LOAD_SMIME_DATA = -4; 		// Failed load S/MIME data
	public static final int ERR_DECRYPTING_CMS_USING_PRIVATE_KEY = -5; // Some error occurred from decrypting CMS data using the private key
	public static final int ERR_DECRYPTING_CMS_STRUCTURE = -6; // Some error occurred from decrypting CMS structure
	public static final int ERR_BIO_EXCEPTION = -7; 		// Some error occurred related to BIO
	public static final int ERR_READ_PEM = -8; 				// Can't read. Something wrong in the PEM format.
	public static final int ERR_SMIME_READ_CMS = -9;
	public static final int ERR_CMS_DECRYPT = -10;
	public static final int ERR_X509_STROE_ADD = -11;
	public static final int ERR_CMS_VERIFY = -12;
	public static final int ERR_CMS_GET_CERTS = -13;
	public static final int ERR_READING_PKCS12 = -14;
	public static final int ERR_PARSING_PKCS12 = -15;
	public static final int ERR_CMS_SIGN = -16;
	public static final int ERR_SMIME_WRITE_CMS = -17;
	public static final int ERR_CMS_ENCRYPT = -18;
	public static final int ERR_CERT_BIO_EXCEPTION = -19;
	public static final int ERR_PEM_READ_X509 = -20;
	public static final int ERR_SK_X509_PUSH = -21;
	public static final int ERR_UNKNOWN = -22;
	public static final int ERR_NO_MIMEFILE = -23;
	public static final int ERR_UNKNOWN_ENCRYPTION_PROTOCOL = -24;
	public static final int ERR_NOT_SUPPORTED_COMPRESSED_MESSAGE = -25;
	public static final int ERR_LOAD_LIB_SYSTEM_LIB_CRYPTO = -26;
	public static final int ERR_NO_MATCHING_RECIPIENT = -29;
	public static final int ERR_ASN1_GET_ERROR_TOO_LONG = -30;

	/**
	 * Values returned by getSMIMEType. parseNativeSMIME picks its decrypt or verify path from
	 * them, and any value other than these takes its final decrypt-first branch.
	 */
	static public final int SMIME_TYPE_ENVELOPED_DATA = 100;
	static public final int SMIME_TYPE_COMPRESSED_DATA = 101;
	static public final int SMIME_TYPE_UNKNOWN_DATA = 102;
	static public final int SMIME_TYPE_SIGNED_DATA = 103;

	/**
	 * Used both as the requested operation (smimeType) and as the failure result of the make*
	 * methods. For example, makeSignFile returns SMIME_SIGN when native signing fails.
	 */
	public static final int SMIME_SIGN = 1;
	public static final int SMIME_ENCRYPT = 2;
	public static final int SMIME_SIGN_AND_ENCRYPT = 3;
	public static final int SMIME_NOT_USE_PERSONAL_KEY = 4;
	public static final int SMIME_NOT_LOAD_SYSTEM_CRYPTO = 5;
	public static final int SMIME_SOFT_CERTS_NOT_ALLOWED = 6;

	// key_type
	public static final int PEM_FILE = 0;
	public static final int KEY_FILE = 1;
	public static final int CERT_FILE = 2;
	public static final int CA_CERT_FILE = 3;

	// hash_alg
	public static final int DIGEST_SHA1 = 0;
	/**
	 * Digest ids handed to the native signers. makeSignFile and makeSignAndEncryptFile keep the
	 * numerically smaller of account and policy, so DIGEST_SHA2 (-1) wins over DIGEST_SHA1 (0).
	 */
	public static final int DIGEST_MD5 = 1;
	public static final int DIGEST_SHA2 = -1;

	// dec_alg
	public static final int CIPHER_TRIPLE_DES = 0;
	/**
	 * Cipher ids passed as enc_alg to encryptSMIMEbyCMSaddHead. Negotiation in makeEncryptFile
	 * compares them numerically, so the AES values (negative) count as lower than the DES and RC2
	 * ones.
	 */
	public static final int CIPHER_DES = 1;
	public static final int CIPHER_RC2_128BIT = 2;
	public static final int CIPHER_RC2_64BIT = 3;
	public static final int CIPHER_RC2_40BIT = 4;
	public static final int CIPHER_AES_128 = -1;
	public static final int CIPHER_AES_192 = -2;
	public static final int CIPHER_AES_256 = -3;

	/**
	 * Prefix for the per-recipient certificate files in the cache dir. deletePEMRecipientFiles
	 * expands it to recipientCert0, recipientCert1 and so on.
	 */
	public static final String RECIPIENT_CERT_FILE_NAME = "recipientCert";

	/**
	 * Native entry points. userCert is PEM text rather than a path. The others are absolute file
	 * paths, and each int result is one of the codes above or a type code.
	 */
	public native int signingMailbyCMS(String userCert, String inFile, String outSignedFile, int digest_alg);
	public native int decryptMail(String userCert, String smimeFile, String outMimeFile);

	public native int getSMIMEType(String smimeFilePath);
	public native int getSMIMEVersion();

	public native int signingMailbyCMSaddHead(String userCert, String inFile, String outSignedFile, String select_headerStr, int digest_alg);
	public native int encryptSMIMEbyCMSaddHead(String inFile, String outEncryptedFile, String select_headerStr, String recipientCertPath,
				int recipientCertNumber, int enc_alg);
	public native int verifySignedDataAndGetSigningCert(String smimeFilePath, String certPath, String outMimeFilePath,
			boolean isExsitSignCert);
	public native boolean isFIPSMode();
	public native int importOpenSSLInit();
	public native int importOpenSSLEnd();

	public native int decryptMailByCACReader(String userCert, String smimeFile, String outMimeFile);
	public native int signingMailNotHeaderbyCACReader(String userCert, String inFile, String outSignedFile, int digest_alg);
	public native int signingMailbyCACReader(String userCert, String inFile, String outSignedFile, String select_headerStr,
			int digest_alg);

	/**
	 * Static, so every instance shares these buffers. execSign and execDecrypt overwrite them on
	 * each call, which leaves only the latest result readable.
	 */
	static public int mSignedDigestSize = 0;
	static public int mDecryptCEKSize = 0;
	
	static public byte[] mSignedDigest;
	static public byte[] mDecryptCEK;
	static public int sRecipientCertsCount = 0;

    static {
        // If the library fails to load, the error is only logged. Each later native call then
        // throws UnsatisfiedLinkError at call time instead.
        try {
	        Log.i(TAG, "Trying to load libopenssl-smime.so");
            System.loadLibrary("openssl-smime");
        }
        catch (UnsatisfiedLinkError e) {
        	e.printStackTrace();
        	Log.e(TAG , "Could not load libopenssl-smime.so");
        }
    	// The 512-byte buffers are allocated even when loading fails. execSign and execDecrypt
    	// fill them from index 0 and never grow them.
    	mSignedDigest = new byte[512];
    	mDecryptCEK = new byte[512];
    }

	/**
	 * Leaves mAccount and mMessage null, so this instance only suits calls that never touch them.
	 * install, parseSMIMEmimeIs and the exec callbacks all dereference them.
	 */
	public NativeSMIME(Context context) {
		mContext = context;
		mAccount = null;
		mMessage = null;
	}

	/**
	 * isNDR selects the raw-copy input path in parseNativeSMIME. Both flag masks and the
	 * modified-message marker start cleared.
	 */
	public NativeSMIME(Context context, Account account, EmailContent.Message message,
						boolean isNDR) {

		mContext = context;
		mSmimeNDR = isNDR;
		mSignFlag = 0;
		mEncryptFlag = 0;
		mIsSignedMailModifyedMessage = false;

		mMessage = message;
		mAccount = account;
	}

	/**
	 * Hard-wired to true, so getMyInstalledCert always builds a JellyBeanCert. All decrypt and
	 * sign calls here then take the CACReader natives.
	 */
	public boolean isUseMotorolaKeyMgr() {
		return true;
	}

	/**
	 * Copies the input unchanged into smimeFile and closes both streams. This is used when the
	 * caller already has a complete S/MIME entity with its own headers.
	 */
	private void prepareSMIME_NDR(File smimeFile, InputStream mimeIs) throws IOException {
		final FileOutputStream fileOut = new FileOutputStream(smimeFile);
		IOUtils.copy(mimeIs, fileOut);
		fileOut.flush();
		fileOut.close();
		mimeIs.close();
	}

	/**
	 * Turns raw enveloped content into a full MIME entity: fixed application/pkcs7-mime
	 * enveloped-data headers, a blank line, then the input in base64. The native type probe and
	 * decryptors need that shape.
	 */
	private void prepareMIME(File smimeFile, InputStream mimeIs) throws IOException {
		// create smime content
        FileOutputStream encendFile = new FileOutputStream(smimeFile);
        try {

        StringBuffer headerStr = new StringBuffer();
        headerStr.append("MIME-Version: 1.0\r\n");
        headerStr.append("Content-Disposition: attachment; filename=\"smime.p7m\"\r\n");
        headerStr.append("Content-Type: application/pkcs7-mime; smime-type=enveloped-data; name=\"smime.p7m\"\r\n");
        headerStr.append("Content-Transfer-Encoding: base64\r\n");
        headerStr.append("\r\n");

        // Headers are written before base64Out wraps the same file stream. The encoded body
        // therefore follows the blank line directly.
        byte headers[] = headerStr.toString().getBytes("UTF-8");
        encendFile.write(headers);

        // Flag 0 uses Android's default Base64 output with line wrapping. Closing base64Out writes
        // the final padding and, since NO_CLOSE is not set, also closes encendFile.
        Base64OutputStream base64Out = new Base64OutputStream(encendFile, 0);
        IOUtils.copy(mimeIs, base64Out);
        base64Out.close();

        encendFile.flush();
        } finally {
        encendFile.close();
        mimeIs.close();
        }
	}

	/**
	 * Opens a buffered stream on the given path. parseNativeSMIME hands this stream out as the
	 * result after the file itself has been deleted; on Android's Linux file system an open
	 * descriptor still reads the deleted data.
	 */
	public static BufferedInputStream fullStream(String fname) throws IOException {
		return new BufferedInputStream(new FileInputStream(fname));
	}

	/**
	 * Carries one parse attempt: the native status, an app-level general error (0 means none) and
	 * the stream of decoded MIME. parse checks the general error first, then the stream, then the
	 * status.
	 */
	public class NativeSMIMEResult {
		private int mStatus;
		private int mGeneralErr;
		private InputStream mResultIo;

		public NativeSMIMEResult() {
			// Starts as ERR_UNKNOWN with no stream. A caller that gets an untouched result
			// therefore sees a failure, not success.
			mStatus = ERR_UNKNOWN;
			mGeneralErr = 0;
			mResultIo = null;
		}

		/**
		 * Sets status and stream together. parseNativeSMIME calls this in its finally block, so it
		 * runs on early returns as well, with whatever stream exists at that point.
		 */
		public void setReulst(int status, InputStream mimeIo) {
			mStatus = status;
			mResultIo = mimeIo;
		}

		public void setGeneralErr(int generalErr) {
			mGeneralErr = generalErr;
		}

		public int getStatus() {
			return  mStatus;
		}

		public InputStream getResultMimeIo() {
			return mResultIo;
		}

		public int getGeneralErr() {
			return mGeneralErr;
		}

		/**
		 * Closes the result stream and swallows any error. It is safe to call when no stream was
		 * set.
		 */
		public void clear() {
			if(mResultIo!=null)
				try {
					mResultIo.close();
				} catch (Exception e) {
				}
		}
	}

	/**
	 * Holds the user's certificate as PEM text, which install fills. mIsGetMyCertificate records
	 * whether install got it, and callers check that before passing getCertficate to the natives.
	 */
	abstract public class AbstractCert {
		protected File mPemFile = null;
		protected String mPemMemFile;
		protected final Context mContext;
		protected boolean mIsGetMyCertificate;

		public abstract boolean install();
		public abstract void uninstall();
		public abstract void setCertType(int certType);

		public AbstractCert(Context context){
			mContext = context;
			mIsGetMyCertificate = false;
		}

		/**
		 * True only after a successful install, or after getCertByData sets it directly.
		 */
		public boolean isGetUserCert() {
			return mIsGetMyCertificate;
		}

		public String getCertficate() {
			return mPemMemFile;
		}

		public void setPemData(String data) {
			mPemMemFile = data;
		}

		/**
		 * Reports whether the message already has a stored signature string. parseNativeSMIME
		 * passes this to the native verifier and skips saveSignatureCert when it is true.
		 */
		public boolean isExistSignatureCert(EmailContent.Message message) {
			String signature = message.getSMIMESignature(mContext);
			if (!TextUtils.isEmpty(signature)) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Expects a companion file named after the given file with ".pem" appended. It stores that
		 * file's text as the message's S/MIME signature and returns false only when the companion
		 * file is absent.
		 */
		public boolean saveSignatureCert(EmailContent.Message message, File file) {
			String signedDataPemPath = file.getAbsolutePath() + ".pem";
			File signedDataFile = new File(signedDataPemPath);

			boolean ret = true;
			if(!signedDataFile.exists()) {
				Email.w(mContext, "NativeSMIME", "Not exist signedDataFile");
				return false;
			}

			try {
				String signedData = fileMimeDataToString(signedDataFile);
				message.setSMIMESignature(mContext, signedData);
			} finally {
				// The companion file is deleted in finally, so it is gone even if storing the
				// signature throws.
				signedDataFile.delete();
			}

			return ret;
		}

		/**
		 * Reads the whole file into a buffer sized by file.length(). Any exception is logged and
		 * turns into a null result.
		 */
		private byte[] readFile(File file) {
			byte[] data = null;
			try {
				data = new byte[(int) file.length()];
				java.io.FileInputStream fis = new java.io.FileInputStream(file);
				fis.read(data);
				fis.close();
			} catch (Exception e) {
				Email.log(TAG, "cert file read error: " + e);
				data = null;
			}
			return data;
		}

		/**
		 * Decodes the bytes with the platform default charset. It returns null when readFile
		 * failed.
		 */
		private String fileMimeDataToString(File cert) {
			String mimeData = null;
			byte[] data = readFile(cert);
			if (data != null) {
				mimeData = new String(data);
			}
			return mimeData;
		}
	}

	/**
	 * Helper that exports a KeyChain entry into a .pem file in the cache dir.
	 */
	class CertUtils {
		/**
		 * Writes the private key and every certificate of the chain for userCertName into
		 * cacheDir/pemFileName.pem. Failures are only logged, and with no return value the caller
		 * cannot tell whether the file is complete.
		 */
		public void makeInstalledCertToPemFile(String pemFileName, String userCertName) {
			File mCertFile = null;
			X509Certificate[] certificateChain = null;
			PrivateKey privateKey = null;
			FileOutputStream fos = null;
			PEMWriter privateKeyWriter = null;
			PEMWriter certificateWriter = null;
			ByteArrayOutputStream privateKeyOS = null;
			ByteArrayOutputStream certificateOS = null;
			String outputPath = null;

			try {
				outputPath = mContext.getCacheDir().getPath();
				mCertFile = new File(outputPath + "/" + pemFileName + ".pem");
				fos = new FileOutputStream(mCertFile);
				// Both KeyChain calls block, so they must run off the main thread. That is also
				// why InterruptedException is caught.
				privateKey = KeyChain.getPrivateKey(mContext, userCertName);
				certificateChain = KeyChain.getCertificateChain(mContext, userCertName);
				privateKeyWriter = new PEMWriter(new OutputStreamWriter(fos));
				privateKeyWriter.writeObject(privateKey);
				certificateWriter = new PEMWriter(new OutputStreamWriter(fos));
				// The two PEMWriters wrap separate OutputStreamWriters over the same fos. Each
				// writer must be flushed before fos is closed, or its buffered text is lost.
				for (int i = 0; i < certificateChain.length; i++) {
					certificateWriter.writeObject(certificateChain[i]);
				}
				certificateWriter.flush();
				privateKeyWriter.flush();
				fos.flush();
				fos.close();
				return;
			} catch (KeyChainException e) {
				Log.e(TAG, "KeyChainException e:" + e.getMessage());
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (privateKeyWriter != null)
						privateKeyWriter.close();
					if (certificateWriter != null)
						certificateWriter.close();
					if (certificateOS != null)
						throw new NullPointerException();
					if (privateKeyOS != null)
						throw new NullPointerException();
					if (fos != null)
						fos.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * Certificate source used for every call in this class. It exports only the certificate chain
	 * of the account's alias as PEM and reads no private key.
	 */
	public class JellyBeanCert extends AbstractCert {

		public JellyBeanCert(Context context) {
			super(context);
		}

		/**
		 * Returns false at once when the account has no alias. Otherwise it writes each chain
		 * entry into strWrt. mPemMemFile receives the PEM text in finally whenever a chain was
		 * obtained, and the result is true only if the whole try block finished.
		 */
		@Override
		public boolean install() {
			StringWriter strWrt = new StringWriter();
			PEMWriter pemWrt = null;
			ByteArrayOutputStream certificateOS = null;
			X509Certificate[] certificateChain = null;
			boolean installed = false;

			// mAccount must be non-null here. An instance built with the one-argument constructor
			// fails at this line.
			if (TextUtils.isEmpty(mAccount.mCertAlias)){
				mIsGetMyCertificate = false;
				return mIsGetMyCertificate;
			}

			try {
				Log.d(TAG, "KeyChain.getCertificateChain alias :" + mAccount.mCertAlias);
				// Blocks on KeyChain and may return null when the alias is unknown. The length
				// loop would then throw NullPointerException, which the catch below turns into a
				// false result.
				certificateChain = android.security.KeyChain.getCertificateChain(mContext, mAccount.mCertAlias);
				Log.d(TAG, "KeyChain.getCertificateChain ok");
				pemWrt = new PEMWriter(strWrt);
				for ( int i = 0; i < certificateChain.length; i++ ) {
					pemWrt.writeObject(certificateChain[i]);
				}
				pemWrt.flush();
				mIsGetMyCertificate = true;
				installed = true;
			} catch (KeyChainException e) {
				Log.e(TAG, "KeyChainException e:" + e.getMessage());
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				Log.e(TAG, "NullPointerException e:" + e.getMessage());
				e.printStackTrace();
			} catch (IllegalStateException e) {
				Log.e(TAG, "IllegalStateException e:" + e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				Log.e(TAG, "IOException e:" + e.getMessage());
				e.printStackTrace();
			}
			finally {
				try {
					if (pemWrt != null)
						pemWrt.close();
					if (certificateOS != null) {
						throw new NullPointerException();
					}
					// The PEM string is copied only when a chain exists. A failed install leaves
					// mPemMemFile as it was, which is null on a new instance.
					if (certificateChain == null) {
						mIsGetMyCertificate = false;
					}
					if (certificateChain != null) {
						mPemMemFile = strWrt.toString();
					}
				} catch (IOException ignored) {
				}
			}
			if (!installed) {
				mIsGetMyCertificate = false;
			}
			return installed;
		}

		public void setCertType(int certType) {
		}

		@Override
		public void uninstall() {
		}
	}

	/**
	 * Carries PEM text supplied from outside through getCertByData. Its install always returns
	 * false, so it does nothing but hold that data.
	 */
	public class TestCert extends AbstractCert {
		public TestCert(Context context) {
			super(context);
		}

		@Override
		public boolean install() {
			return false;
		}

		@Override
		public void setCertType(int certType) {
		}

		@Override
		public void uninstall() {
		}
	}

	/**
	 * Alternative source that exports both the private key and the chain into one PEM string.
	 * getMyInstalledCert only picks it when the key-manager switch returns false.
	 */
	public class Cert extends AbstractCert {

		public Cert(Context context) {
			super(context);
		}

		/**
		 * Same flow as JellyBeanCert.install, but the private key is written first into the shared
		 * strWrt, so the text begins with the key and is followed by the chain. Both key and chain
		 * must be non-null for mPemMemFile to be set.
		 */
		@Override
		public boolean install() {
			StringWriter strWrt = new StringWriter();
			PEMWriter privateKeyWriter = null;
			PEMWriter certificateWriter = null;
			ByteArrayOutputStream privateKeyOS = null;
			ByteArrayOutputStream certificateOS = null;
			X509Certificate[] certificateChain = null;
			PrivateKey privateKey = null;
			boolean installed = false;

			if (TextUtils.isEmpty(mAccount.mCertAlias)){
				mIsGetMyCertificate = false;
				return mIsGetMyCertificate;
			}

			try {
				// getPrivateKey and getCertificateChain both block on KeyChain, and either may
				// yield null for an unknown alias.
				privateKey = KeyChain.getPrivateKey(mContext, mAccount.mCertAlias);
				certificateChain = KeyChain.getCertificateChain(mContext, mAccount.mCertAlias);

				privateKeyWriter = new PEMWriter(strWrt);
				privateKeyWriter.writeObject(privateKey);
				certificateWriter = new PEMWriter(strWrt);

				for (int i = 0; i < certificateChain.length; i++) {
					certificateWriter.writeObject(certificateChain[i]);
				}
				certificateWriter.flush();
				privateKeyWriter.flush();
				mIsGetMyCertificate = true;
				installed = true;
			} catch (KeyChainException e) {
				Log.e(TAG, "KeyChainException e:" + e.getMessage());
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				Log.e(TAG, "NullPointerException e:" + e.getMessage());
				e.printStackTrace();
			} catch (IllegalStateException e) {
				Log.e(TAG, "IllegalStateException e:" + e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				Log.e(TAG, "IOException e:" + e.getMessage());
				e.printStackTrace();
			}
			finally {
				try {
					if (privateKeyWriter != null)
						privateKeyWriter.close();
					if (certificateWriter != null)
						certificateWriter.close();
					if (certificateOS != null)
						throw new NullPointerException();
					if (privateKeyOS != null)
						throw new NullPointerException();

					// The flag is cleared and the PEM kept separately. A key with no chain, or a
					// chain with no key, leaves mPemMemFile untouched and the certificate marked
					// as missing.
					if(privateKey == null || certificateChain == null) {
						mIsGetMyCertificate = false;
					}

					if (privateKey != null && certificateChain != null) {
						mPemMemFile = strWrt.toString();
					}
				} catch (IOException ignored) {
				}
			}

			if (!installed) {
				mIsGetMyCertificate = false;
			}

			return installed;
		}

		@Override
		public void setCertType(int certType) {
		}

		@Override
		public void uninstall() {
		}
	}

	/**
	 * Builds the certificate source chosen by the key-manager switch and installs it straight
	 * away. Callers then check isGetUserCert; the isSave argument does not change what is built.
	 */
	public AbstractCert getMyInstalledCert(boolean isSave) {
		AbstractCert cert = null;
		if(isUseMotorolaKeyMgr()) {
			cert = new JellyBeanCert(mContext);
		}
		else {
			cert = new Cert(mContext);
		}

		// The install result is dropped here. Success shows up later through isGetUserCert and a
		// non-null getCertficate.
		cert.install();

		return cert;
	}

	/**
	 * Wraps caller-supplied PEM text as a certificate already marked present. This bypasses
	 * KeyChain and can go straight into the three-argument parse or into makeSMIMEfile.
	 */
	public AbstractCert getCertByData(String pemData) {
		AbstractCert cert = new TestCert(mContext);
		cert.setPemData(pemData);
		cert.mIsGetMyCertificate = true;

		return cert;
	}

	/**
	 * Full decode entry: load the user certificate, start the native library, decode, stop the
	 * library, release the certificate. For example, an init result of 0 returns
	 * convertSMIMEErrorCode(-26), which is 1009.
	 */
	public int parse(InputStream mimeIs, boolean allowHtmlEmail) {
		Log.d(TAG, "S/MIME parse - 11");

		int status = NativeSMIME.ERR_UNKNOWN;
		AbstractCert myCertificate = getMyInstalledCert(false);

		// A zero from importOpenSSLInit means the system crypto library did not load. This early
		// return skips importOpenSSLEnd and uninstall.
		if(importOpenSSLInit() == 0) {
			status = convertSMIMEErrorCode(NativeSMIME.ERR_LOAD_LIB_SYSTEM_LIB_CRYPTO);

			return status;
		}

		if(isFIPSMode()) {
			Log.i(TAG, "S/MIME Native Version:[" + getSMIMEVersion() +"], FEATURE [FIPS]");
		} else {
			Log.i(TAG, "S/MIME Native Version:[" + getSMIMEVersion() +"]");
		}

		// Every native call in the decode happens inside this call, so it must stay between
		// importOpenSSLInit and importOpenSSLEnd.
		status = parse(mimeIs, allowHtmlEmail, myCertificate);

		importOpenSSLEnd();

		myCertificate.uninstall();

		return status;
	}

	/**
	 * Turns a native result into one status. A non-zero general error is returned as-is. A missing
	 * stream returns the mapped native status. A stream is parsed into the message, and its status
	 * is then passed through convertSMIMESuccessCode.
	 */
	public int parse(InputStream mimeIs, boolean allowHtmlEmail, AbstractCert myCertificate) {
		NativeSMIMEResult result = parseNativeSMIME(myCertificate, mimeIs);

		// General errors such as 1006 (no usable certificate) or -16 (I/O failure) bypass both
		// converters.
		int errStatus = result.getGeneralErr();
		if (errStatus != 0) {
			return errStatus;
		}

		// No stream means no path produced readable MIME. For example, a compressed message keeps
		// status 101, which the converter's default case passes straight through.
		if(result.getResultMimeIo() == null) {
			int status = result.getStatus();
			return convertSMIMEErrorCode(status);
		}

		// The result stream is closed only on this path. The other returns carry no stream.
		int status = parseSMIMEmimeIs(result, allowHtmlEmail);
		result.clear();

		return convertSMIMESuccessCode(status);
	}

	/**
	 * Writes the input to a temp file and asks getSMIMEType what it holds. It then decrypts and/or
	 * verifies through the natives, leaving the stream of the innermost readable MIME in the
	 * result. All three temp files are deleted on every exit.
	 */
	public NativeSMIMEResult parseNativeSMIME(AbstractCert myCertificate, InputStream mimeIs) {
		File smimeFile = null;
		File outFile = null;
		File outVerifyFile = null;
		InputStream workIs = null;
		int status = ERR_UNKNOWN;
		NativeSMIMEResult result = new NativeSMIMEResult();

		try {
			File cacheDir = mContext.getCacheDir();
			// Three temp files in the cache dir: the input, the decrypted output and the verified
			// output. Each native step reads one and writes another, so the names have to stay
			// distinct.
			smimeFile = File.createTempFile("smime", null, cacheDir);
			outFile = File.createTempFile("smime_out", null, cacheDir);
			outVerifyFile = File.createTempFile("smime_verify_out", null, cacheDir);

			// The input form must match the flag. NDR input must already be a full S/MIME entity,
			// while other input is raw content that prepareMIME wraps as enveloped-data.
			if (mSmimeNDR) {
				prepareSMIME_NDR(smimeFile, mimeIs);
			} else {
				prepareMIME(smimeFile, mimeIs);
			}

			// Always true, so each decrypt below goes through decryptMailByCACReader.
			boolean isMotoNDR = isUseMotorolaKeyMgr();
			boolean isExistSigniture = myCertificate.isExistSignatureCert(mMessage);
 			// Type detection reads the file prepared above. For non-NDR input the wrapper headers
 			// declare enveloped-data; what this call returns depends on the native code.
 			status = getSMIMEType(smimeFile.getAbsolutePath());

 			// Enveloped path: decrypt first, then try to verify the plaintext as signed data. If
 			// that fails, the plaintext itself is used.
 			if(status == SMIME_TYPE_ENVELOPED_DATA) {
 				Log.i(TAG, "SMIMEType - SMIME_TYPE_ENVELOPED_DATA");

 				// Without a certificate nothing can be decrypted, so general error 1006 is
 				// returned. The finally block still records a null stream and deletes the temp
 				// files.
 				boolean isGetCert = myCertificate.isGetUserCert();
 				if(!isGetCert) {
 					result.setGeneralErr(1006);
 					return result;
 				}

 				String pemData = myCertificate.getCertficate();
 				if (pemData == null) {
 					Log.d(TAG, " pemData == null");
 					result.setGeneralErr(1006);
 					return result;
 				}

 				// decrypt onlly.
 				setEncryptFlag(SMIME_ENCRYPT, true);

 				// pemData is the PEM text from install and is passed as data, not as a path. The
 				// plaintext goes to outFile.
 				if(isMotoNDR) {
 					status = decryptMailByCACReader(pemData, smimeFile.getAbsolutePath(), outFile.getAbsolutePath());
 				} else {
 					status = decryptMail(pemData, smimeFile.getAbsolutePath(), outFile.getAbsolutePath());
 				}

 				Log.d(TAG, "Decrypt  - ret status:" + status);
 				// Zero means decryption worked. The plaintext may itself be a signed entity, so it
 				// is handed to the verifier next.
 				if(status == 0) {
 					setEncryptFlag(8, true);
 					status = verifySignedDataAndGetSigningCert(outFile.getAbsolutePath(), "",
 							outVerifyFile.getAbsolutePath(), isExistSigniture);
 					Log.d(TAG, "verifySignedDataAndGetSigningCert  - ret status:" + status);

					// On this code the plaintext is rewritten by generateEMLFile as a base64
					// signed-data entity, and verification is tried once more on the rewritten
					// file.
					if (status == ERR_ASN1_GET_ERROR_TOO_LONG) {
						if (generateEMLFile(outFile)) {
							Email.d(mContext, TAG, "generateEMLFile");
							status = verifySignedDataAndGetSigningCert(outFile.getAbsolutePath(), "",
 								outVerifyFile.getAbsolutePath(), isExistSigniture);
						}
					}

 					// The verifier's success codes are 0 and 1. Either one means outVerifyFile now
 					// holds the signed content, and it may also have written the signer's
 					// certificate to a companion .pem file.
 					if((status == SUCCESS) || (status == 1)) {
 						Email.d(mContext, TAG, "1. Sucess verifySingature - encrypt + sign mail");
 						setSignFlag(5, true);
 						if(isExistSigniture){
 						} else {
 							if(!myCertificate.saveSignatureCert(mMessage, outVerifyFile)) {
 								setSignFlag(4, false);
 								setSignFlag(16, true);
 							}
 						}

 						// The stream is opened before finally deletes the file. Its data stays
 						// readable until the stream is closed.
 						workIs = fullStream(outVerifyFile.getAbsolutePath());
 					} else {
 						// A failed verify after a good decrypt is not an error: the message was
 						// only encrypted. Status is reset to SUCCESS and the decrypted plaintext
 						// becomes the result.
 						status = SUCCESS;
 						Email.log(TAG, "1. Sucess decrypt - encrypt mail");
 						Email.d(mContext, TAG, "1. Sucess decrypt - encrypt mail");

 						workIs = fullStream(outFile.getAbsolutePath());
 					}
 				} else {
 					// On a decrypt failure workIs stays null. parse then maps this native status
 					// through convertSMIMEErrorCode; for example, -29 becomes 1004.
 					if(status == ERR_NO_MATCHING_RECIPIENT) {
 						Log.e(TAG, "Decrypt - No matching reccipient.");
 					}

 					if(status == ERR_DECRYPTING_CMS_USING_PRIVATE_KEY) {
 						Log.e(TAG, "Decrypt - Required private key not available.");
 					}
 					setEncryptFlag(32, true);
					SMIME_ERR_Print(mContext, status);
 				}
 			} else if(status == SMIME_TYPE_COMPRESSED_DATA) {
 				// Compressed data is not decoded. Status stays SMIME_TYPE_COMPRESSED_DATA with no
 				// stream, and parse passes 101 through.
 				setEncryptFlag(64, true);
 				SMIME_ERR_Print(mContext, status);
 			} else if(status == SMIME_TYPE_SIGNED_DATA) {
 				// Signed path: verify the outer signature, then check whether the signed content
 				// is itself enveloped. Output from some senders nests encryption inside a
 				// signature.
 				boolean isSignedMessage = false;
 				if(status == SMIME_TYPE_SIGNED_DATA) {
 					isSignedMessage = true;
 					setSignFlag(SMIME_SIGN, true);
 				}

 				// An empty certPath is passed. isExistSigniture tells the native side whether the
 				// message already has a stored signature.
 				status = verifySignedDataAndGetSigningCert(smimeFile.getAbsolutePath(), "",
 							outVerifyFile.getAbsolutePath(), isExistSigniture);
 				Log.d(TAG, "verify Sign status : " + status);

 				// The signed content in outVerifyFile becomes the result for now. If the inner
 				// probe finds enveloped data, it is replaced by the decrypted output.
 				if((status == SUCCESS) || (status == 1)) {
					Email.log(TAG,  "Sucess verifySingature - sign mail");
 					setSignFlag(5, true);

 					if(isExistSigniture) {
 					} else {
 						if(!myCertificate.saveSignatureCert(mMessage, outVerifyFile)) {
 							setSignFlag(4, false);
 							setSignFlag(16, true);
 						}
 					}
 					workIs = fullStream(outVerifyFile.getAbsolutePath());

 					// if inner mail is encrypted.
 					int innerContentType = getSMIMEType(outVerifyFile.getAbsolutePath());

 					// The inner probe runs on the verified content, not on the original input.
 					Log.e(TAG, "Sucess - sign mail, check smime type:" + innerContentType);
 	 				// With no certificate or no PEM, the sign bit is withdrawn and 1006 is
 	 				// returned. The verified stream opened above is still recorded by the finally
 	 				// block and stays open in the result.
 	 				if(innerContentType == SMIME_TYPE_ENVELOPED_DATA) {
 						boolean isGetCert = myCertificate.isGetUserCert();
 						if(!isGetCert) {
 							setSignFlag(SMIME_SIGN, false);
 	 						setSignFlag(4, false);
 							setSignFlag(16, true);
 							result.setGeneralErr(1006);
 							return result;
 						}

 	 					String pemData = myCertificate.getCertficate();
 	 					if (pemData == null) {
 	 						Log.d(TAG, " pemData == null");
 	 						setSignFlag(4, false);
 							setSignFlag(16, true);
 							result.setGeneralErr(1006);
 	 						return result;
 	 					}

 	 					Log.d(TAG, "OWA Decrypt");
 	 					int decryptStatus;
 	 					if(isMotoNDR) {
 	 						decryptStatus = decryptMailByCACReader(pemData, outVerifyFile.getAbsolutePath(), outFile.getAbsolutePath());
 	 					} else {
 	 						decryptStatus = decryptMail(pemData, outVerifyFile.getAbsolutePath(), outFile.getAbsolutePath());
 	 					}
 	 					Log.d(TAG, "OWA Decrypt - decryptStatus:" + decryptStatus);
 	 					// The verified stream is closed before being replaced by the decrypted
 	 					// one, so only one stream is ever handed out.
 	 					if(decryptStatus == SUCCESS) {
 	 						workIs.close();
 	 						Email.d(mContext, TAG, "Sucess - encrypt  mail");
 	 						setEncryptFlag(10, true);
 	 						workIs = fullStream(outFile.getAbsolutePath());
 	 					} else {
							 // On an inner decrypt failure only the encrypt bit is cleared. The
							 // verified, still-encrypted content stays as the result.
							 setEncryptFlag(SMIME_ENCRYPT, false);
 	 					}
 	 				}
 	 			} else {
 	 				// A failed outer verify leaves no stream. parse then maps the verifier's
 	 				// status, for example ERR_CMS_VERIFY (-12) to 1004.
 	 				if(isSignedMessage) {
 	 					setSignFlag(16, true);
 	 				}
	 				SMIME_ERR_Print(mContext, status);
 	 			}
 	 		} else {
 	 			// Unknown type: decryption is tried first and needs the certificate. Without it
 	 			// the result is 1006, even if the input turns out to be signed only.
 	 			boolean isGetCert = myCertificate.isGetUserCert();
 				if(!isGetCert) {
 					result.setGeneralErr(1006);
 					return result;
 				}

 				String pemData = myCertificate.getCertficate();
 				if (pemData == null) {
 					Log.d(TAG, " pemData == null");
 					result.setGeneralErr(1006);
 					return result;
 				}

 				// Same decrypt call as the enveloped path. Its zero result is again followed by an
 				// attempt to verify the plaintext as signed data.
 				if(isMotoNDR) {
 					status = decryptMailByCACReader(pemData, smimeFile.getAbsolutePath(), outFile.getAbsolutePath());
 				} else {
 					status = decryptMail(pemData, smimeFile.getAbsolutePath(), outFile.getAbsolutePath());
 				}

 	 			Log.d(TAG, "Decrypt 2 - ret status : " + status);
 	 			// This branch records encrypt bits 10 at once, unlike the enveloped path, which
 	 			// uses 2 and then 8.
 	 			if(status == 0) {
 					setEncryptFlag(10, true);
 	 				status = verifySignedDataAndGetSigningCert(outFile.getAbsolutePath(), "",
 										outVerifyFile.getAbsolutePath(), isExistSigniture);
 	 				Log.d(TAG, "Decrypt 2 - verifySignedDataAndGetSigningCert ret status : " + status);

 	 				if((status == SUCCESS) || (status == 1)) {
 						Email.log(TAG, "Sucess verifySingature - encrypt + sign mail");
 	 					Email.d(mContext, TAG, "Sucess - encrypt + sign mail");
 	 					setSignFlag(5, true);
 	 					if(isExistSigniture){
 	 					} else {
 	 						if(!myCertificate.saveSignatureCert(mMessage, outVerifyFile)) {
 	 							setSignFlag(4, false);
 	 							setSignFlag(16, true);
 	 						}
 	 					}

 	 					workIs = fullStream(outVerifyFile.getAbsolutePath());
 	 				} else {
 	 					// As in the enveloped path, a failed verify after a good decrypt counts as
 	 					// a plain encrypted message, and the plaintext is used.
 	 					status = SUCCESS;
 						Log.d(TAG, "Sucess decrypt - encrypt mail");
 	 					Email.d(mContext, TAG, "Sucess decrypt - encrypt mail");

 	 					workIs = fullStream(outFile.getAbsolutePath());
 	 				}
 	 			} else {
 	 				// ERR_CMS_DECRYPT on an unknown type leads to a signed-data attempt on the
 	 				// original file. Any other decrypt failure is only logged.
 	 				if(status == ERR_CMS_DECRYPT) {
 	 					status = verifySignedDataAndGetSigningCert(smimeFile.getAbsolutePath(), "",
								outVerifyFile.getAbsolutePath(), isExistSigniture);

						Log.d(TAG, "verifySignedDataAndGetSigningCert 3 ret status : " + status);
						if((status == SUCCESS) || (status == 1)) {
							Email.log(TAG, "Sucess verifySingature - sign mail");
							Log.i(TAG, "Sucess - sign mail");
							setSignFlag(5, true);
							if(isExistSigniture) {
							} else {
								if(!myCertificate.saveSignatureCert(mMessage, outVerifyFile)) {
									setSignFlag(4, false);
									setSignFlag(16, true);
								}
							}
							workIs = fullStream(outVerifyFile.getAbsolutePath());

							// After a good verify, the signed content is also tried as enveloped
							// data. Unlike the signed path, this happens without a type probe
							// first.
							int decryptStatus;
							if(isMotoNDR) {
								decryptStatus = decryptMailByCACReader(pemData, outVerifyFile.getAbsolutePath(), outFile.getAbsolutePath());
							} else {
								Log.d(TAG, "Decrypt 3");
								decryptStatus = decryptMail(pemData, outVerifyFile.getAbsolutePath(), outFile.getAbsolutePath());
							}

							Log.d(TAG, "Decrypt 3 - ret status:" + decryptStatus);
							// A zero result swaps the verified stream for the decrypted one.
							// Otherwise the encrypt bit is cleared and the verified content is
							// kept.
							if(decryptStatus == 0) {
								Log.d(TAG, "Sucess decrypt 3- encrypt mail");
								workIs.close();
								Email.d(mContext, TAG, "Sucess - encrypt  mail");
								setEncryptFlag(10, true);
								workIs = fullStream(outFile.getAbsolutePath());
  	 						} else {
 	 							setEncryptFlag(SMIME_ENCRYPT, false);
 	 						}
 	 					} else {
 	 						SMIME_ERR_Print(mContext, status);
 	 					}
 	 				} else {
 	 					SMIME_ERR_Print(mContext, status);
 	 				}
 	 			}
 	 		}
 		} catch (FileNotFoundException e) {
 			// Both I/O failures become general error ERR_CMS_SIGN (-16). parse returns that value
 			// without mapping it.
 			result.setGeneralErr(NativeSMIME.ERR_CMS_SIGN);
 		}  catch (IOException e) {
 			result.setGeneralErr(NativeSMIME.ERR_CMS_SIGN);
 		} finally {
 			// Runs on every return, early ones included, so the result always carries the final
 			// native status and whatever stream is open.
 			result.setReulst(status, workIs);
 			// The files go even though workIs may still read one of them. The stream keeps the
 			// data alive until it is closed.
 			if (smimeFile != null) {
 				smimeFile.delete();
 			}

 			if (outFile != null) {
 				outFile.delete();
 			}

 			if (outVerifyFile != null) {
 				outVerifyFile.delete();
 			}
 		}
		return result;
	}

	/**
	 * Parses the decoded MIME into an EmlEmail and writes its body to the message's body row. For
	 * flagged messages it also updates the snippet, attachment flag and body type. It returns the
	 * native status unless parsing fails.
	 */
	public int parseSMIMEmimeIs(NativeSMIMEResult result, boolean allowHtmlEmail) {
		InputStream workIs = result.getResultMimeIo();
		int status = result.getStatus();

		long messageId = mMessage.mId;
		// Needs both mAccount and mMessage, so an instance from the one-argument constructor
		// cannot reach this point.
		EmlParser parser = EmlParser.createSMIME(mContext, mAccount.mId, mMessage);
		parser.useAttachment(true);

		try {
			parser.parse(workIs);

			EmlEmail email =  parser.getResult();

			// A message id of -1 skips every database write. The status then only reflects whether
			// parsing succeeded.
			if (messageId != -1) {
				ContentValues bodyCV = new ContentValues();
				// allowHtmlEmail picks the HTML body or a text rendering. Either one is stored
				// under the HTML content column.
				final String body = allowHtmlEmail ? email.getBody() : email.getTextBody(mContext);
				bodyCV.put(EmailContent.BodyColumns.HTML_CONTENT, body);

				boolean success = true;
				// When the direct body update reports failure, the body is stored through
				// Utils.updateBodyByDistributed. That fallback always uses the HTML body, whatever
				// allowHtmlEmail says.
				if (!EmailContent.Body.updateBodyWithMessageId(mContext, messageId, bodyCV)
						&& bodyCV.containsKey(EmailContent.BodyColumns.HTML_CONTENT)) {
					Utils.updateBodyByDistributed(mContext, messageId, email.getBody(), EmailContent.BodyColumns.HTML_CONTENT);
					Log.i(TAG, "distributed body.");
				}

				// Only messages with a bit set in the 0x600000 mask get their message row
				// refreshed. The snippet is derived from the stored body, and FLAG_ATTACHMENT
				// becomes 1 or 0 from what the parser found.
				if ((mMessage.mFlags & 0x600000) != 0) {
					bodyCV.clear();
					bodyCV.put(EmailContent.MessageColumns.SNIPPET, TextUtilities.makeSnippetFromHtmlText(body));
					if (email.hasAttachment()) {
						bodyCV.put(EmailContent.MessageColumns.FLAG_ATTACHMENT, 1);
					} else {
						bodyCV.put(EmailContent.MessageColumns.FLAG_ATTACHMENT, 0);
					}
					if (!success) {
						bodyCV.put("flagsFetchError", 1);
					}
					bodyCV.put("bodyType", 1);
					mMessage.update(mContext, bodyCV);
				}
				if (!success) {
					status = -107;
				}
			}
		} catch (MimeTypeFormatException e) {
			// Any parse or database exception turns into -999, and running out of memory into
			// -106. convertSMIMESuccessCode then passes both through unchanged.
			status = -999;
			e.printStackTrace();
		} catch (MimeParserException e) {
			status = -999;
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			status = -106;
		} catch (Exception e) {
			status = -999;
			e.printStackTrace();
		}

		return status;
	}

	private void SMIME_ERR_Print(Context mContext, int errStatus) {
		Email.e(mContext, "NativeSMIME", "SMIME_ERR_Print errValue:" + getErrStatus(errStatus));
	}

	/**
	 * Maps a native error code to its constant name for logging. Codes without a case are logged
	 * as their number, for example "SMIME Err errStatus:-29".
	 */
	private String  getErrStatus(int errStatus) {
		String strStatus;

		switch(errStatus) {
		case ERR_DECRYPTING_CMS_USING_PRIVATE_KEY:
			strStatus = "ERR_DECRYPTING_CMS_USING_PRIVATE_KEY";
			break;
		case ERR_BIO_EXCEPTION:
			strStatus = "ERR_BIO_EXCEPTION";
			break;
		case ERR_READ_PEM:
			strStatus = "ERR_READ_PEM";
			break;
		case ERR_SMIME_READ_CMS:
			strStatus = "ERR_SMIME_READ_CMS";
			break;
		case ERR_CMS_DECRYPT:
			strStatus = "ERR_CMS_DECRYPT";
			break;
		case ERR_X509_STROE_ADD:
			strStatus = "ERR_X509_STROE_ADD";
			break;
		case ERR_CMS_VERIFY:
			strStatus = "ERR_CMS_VERIFY";
			break;
		case ERR_CMS_GET_CERTS:
			strStatus = "ERR_CMS_GET_CERTS";
			break;
		case ERR_READING_PKCS12:
			strStatus = "ERR_READING_PKCS12";
			break;
		case ERR_PARSING_PKCS12:
			strStatus = "ERR_PARSING_PKCS12";
			break;
		case ERR_CMS_SIGN:
			strStatus = "ERR_CMS_SIGN";
			break;
		case ERR_SMIME_WRITE_CMS:
			strStatus = "ERR_SMIME_WRITE_CMS";
			break;
		case ERR_CMS_ENCRYPT:
			strStatus = "ERR_CMS_ENCRYPT";
			break;
		case ERR_PEM_READ_X509:
			strStatus = "ERR_PEM_READ_X509";
			break;
		case ERR_NOT_SUPPORTED_COMPRESSED_MESSAGE:
			strStatus = "ERR_NOT_SUPPORTED_COMPRESSED_MESSAGE";
			break;
		case ERR_UNKNOWN_ENCRYPTION_PROTOCOL:
			strStatus = "ERR_UNKNOWN_ENCRYPTION_PROTOCOL";
			break;
		default:
			strStatus = "SMIME Err errStatus:" + errStatus;
			break;
		}
		return strStatus;
	}

	/**
	 * Sets or clears the given bits in mEncryptFlag. For example, with mEncryptFlag 10, clearing 2
	 * leaves 8.
	 */
	private void setEncryptFlag(int isEncrypt, boolean set) {
		if (set)
			mEncryptFlag |= isEncrypt;
		else
			mEncryptFlag &= ~isEncrypt;
	}


	/**
	 * Same bit handling for mSignFlag. For example, with mSignFlag 5, clearing 4 leaves 1, and
	 * setting 16 then gives 17.
	 */
	private void setSignFlag(int isSign, boolean set) {
		if (set)
			mSignFlag |= isSign;
		else
			mSignFlag &= ~isSign;
	}

	/**
	 * Rewrites the file in place: its MIME body, base64-encoded, under fixed signed-data headers.
	 * This is used to retry verification after an ASN.1 length error. It returns false if there is
	 * no body or any step throws.
	 */
	private boolean generateEMLFile(File file) {
		OutputStreamWriter  writer = null;
		InputStream bodyStream = null;
		InputStream fileIs = null;

		try {
			fileIs = new FileInputStream(file);
			// The file is parsed as a MIME message first. A message without a body leaves the file
			// untouched.
			MimeMessage mimeMessage = new MimeMessage(fileIs);
			Body body = mimeMessage.getBody();
			if (body == null) {
				return false;
			}

			// Opening the output stream truncates the same file that fileIs was opened on.
			FileOutputStream fos = new FileOutputStream(file);
			BufferedOutputStream out = new BufferedOutputStream(fos, 1024);
			writer = new OutputStreamWriter(out);

			StringBuffer headerStr = new StringBuffer();
			headerStr.append("MIME-Version: 1.0\r\n");
			headerStr.append("Content-Disposition: attachment; filename=\"smime.p7m\"\r\n");
			headerStr.append("Content-Type: application/x-pkcs7-mime; smime-type=signed-data; name=\"smime.p7m\"\r\n");
			headerStr.append("Content-Transfer-Encoding: base64\r\n");
			headerStr.append("\r\n");

			// The headers go through writer, which is flushed before base64Out writes to the
			// shared out. Without that flush the header text would land after the body.
			writer.append(headerStr.toString());
			writer.flush();

			bodyStream = body.getInputStream();
			// CRLF gives encoded lines CRLF endings. NO_CLOSE keeps out open when base64Out
			// closes, so the trailing CRLF below can still be written through writer.
			final Base64OutputStream base64Out = new Base64OutputStream(out, Base64.CRLF | Base64.NO_CLOSE);
			IOUtils.copy(bodyStream, base64Out);
			base64Out.close();

			// Ends the base64 body with a line break before writer is closed in finally.
			writer.write('\r');
			writer.write('\n');
			writer.flush();
			return true;
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(writer != null) writer.close();
			} catch(IOException e) {
			}

			try {
				if(fileIs != null) fileIs.close();
				if(bodyStream != null) bodyStream.close();
			} catch(IOException e) {
			}
		}

		return false;
	}

	/**
	 * Copies the stream in 4096-byte chunks, flushing after each, and returns the byte total. For
	 * example, 10000 bytes read in full chunks arrive as 4096 + 4096 + 1808, and it returns 10000.
	 */
	public static long copyLarge(InputStream inputStream, OutputStream out)
			throws IOException {
		long count = 0;
		byte[] buffer = new byte[4096];
		int n = 0;
		while (-1 != (n = inputStream.read(buffer))) {
			out.write(buffer, 0, n);
			out.flush();
			count += n;
		}
		out.flush();
		return count;
	}

	/**
	 * Base64 of the string's platform-default bytes with no line breaks. Null or empty input gives
	 * "".
	 */
	public static String getBase64(String str) {
		if (TextUtils.isEmpty(str))
			return "";
		byte[] temp = str.getBytes();
		return Base64.encodeToString(temp, Base64.NO_WRAP);
	}

	/**
	 * Builds a file name from the address and message id. '/' is replaced because base64 can
	 * produce it and it would split the path. For example, "a@b" with id 7 gives "YUBi_smime_7".
	 */
	public static String getSMIMEFileName(String address, long messageId) {
		String base64Address = getBase64(address).replace('/', '_');
		return base64Address + "_smime_" + messageId;
	}

	/**
	 * Places fname in a "mailbox" folder on external storage when the SD card is mounted, and in
	 * the app cache dir otherwise. It returns null if that folder cannot be created or the cache
	 * dir is null.
	 */
	public static File getFile(Context c, String fname) {
		File f = null;

		// If external storage is mounted but its directory is null, the cache dir is used instead.
		if (Utils.isSdCardMounted()) {
			File sdcardPath = Environment.getExternalStorageDirectory();
			if (sdcardPath == null) {
				f = c.getCacheDir();
				if (f != null) {
					f = new File(f, fname);
				}
			} else {
				String certFolderPath = sdcardPath.getAbsolutePath()
						+ "/mailbox";
				File certFolder = new File(certFolderPath);
				if (!certFolder.exists()) {
					// mkdirs failing leaves f null, so callers must handle a null File.
					if (!certFolder.mkdirs()) {
						Log.e("TAG", "MIME is created Fail!!");
						return f;
					}
				}
				f = new File(certFolder, fname);
			}
		} else {
			f = c.getCacheDir();
			if (f != null) {
				f = new File(f, fname);
			}
		}

		return f;
	}

	public static File getSMIMEFile(Context c, String address, long messageId) {
		return getFile(c, getSMIMEFileName(address, messageId));
	}

	/**
	 * ORs the sign and encrypt masks into one int, so a bit set in either mask appears once. For
	 * example, sign 5 and encrypt 10 give 15, and 0x80 is added when the modified-message marker
	 * is set.
	 */
	public int getFlags()
	{
		int flag = 0;
		flag |= mSignFlag;
		flag |= mEncryptFlag;
		if (mIsSignedMailModifyedMessage)
			flag |= 0x80;

		return flag;
	}

	/**
	 * Maps a parse status for the caller. Both 0 and 1 become SUCESS_GET_CERT (1), and every other
	 * value, such as -999 or 101, passes through unchanged.
	 */
	public int convertSMIMESuccessCode(int status) {
		int errCode;

		switch (status) {
		case SUCCESS:
			errCode = SUCESS_GET_CERT;
			break;
		case SUCESS_GET_CERT:
			errCode = SUCESS_GET_CERT;
			break;
		default:
			errCode = status;
			break;
		}

		return errCode;
	}

	/**
	 * Folds native codes into app codes and logs every call, successful ones included. Success
	 * codes become 1. Codes without a case, such as 101 or app codes like 1006, pass through
	 * unchanged.
	 */
	public static int convertSMIMEErrorCode(int status) {
		int errCode;

		LogWriter.e(TAG, "S/MIME - OpenSSL Error - status:" + status);
		switch (status) {
		case SUCCESS:
		case SUCESS_GET_CERT:
			errCode = SUCESS_GET_CERT;
			break;
		// For example, -26 becomes 1009, -25 becomes 1005 and -5 becomes 1002. Encrypt and write
		// failures both become -18.
		case ERR_LOAD_LIB_SYSTEM_LIB_CRYPTO:
			errCode = 1009;
			break;
		case ERR_NOT_SUPPORTED_COMPRESSED_MESSAGE:
			errCode = 1005;
			break;
		case ERR_DECRYPTING_CMS_USING_PRIVATE_KEY:
			errCode = 1002;
			break;
		case ERR_CMS_DECRYPT:
			errCode = 1004;
			break;
		case ERR_CMS_ENCRYPT:
		case ERR_SMIME_WRITE_CMS:
			errCode = ERR_CMS_ENCRYPT;
			break;
		// Everything else in this list, from certificate loading to missing MIME files, becomes
		// the same 1004 as ERR_CMS_DECRYPT.
		case ERR_LOAD_CERTIFICATE:
		case ERR_LOAD_PRIVATE_KEY:
		case ERR_IO_EXCEPTION:
		case ERR_LOAD_SMIME_DATA:
		case ERR_DECRYPTING_CMS_STRUCTURE:
		case ERR_BIO_EXCEPTION:
		case ERR_READ_PEM:
		case ERR_SMIME_READ_CMS:
		case ERR_X509_STROE_ADD:
		case ERR_CMS_VERIFY:
		case ERR_CMS_GET_CERTS:
		case ERR_READING_PKCS12:
		case ERR_PARSING_PKCS12:
		case ERR_CMS_SIGN:
		case ERR_UNKNOWN:
		case ERR_NO_MATCHING_RECIPIENT:
		case ERR_CERT_BIO_EXCEPTION:
		case ERR_PEM_READ_X509:
		case ERR_SK_X509_PUSH:
		case ERR_NO_MIMEFILE:
			errCode = 1004;
			break;
		default:
			errCode = status;
			break;
		}

		return errCode;
	}

	/**
	 * Outgoing entry: load the user certificate, start the native library, build the file, stop
	 * the library. With no certificate it returns SMIME_NOT_USE_PERSONAL_KEY (4), even for
	 * encrypt-only requests.
	 */
	public int makeSMIMEFileBySystemLib(Context context, int smimeType, File attachmentFile,
			File headerFile, File outEncrypedFile, int recipientCertCount) {

		Log.d(TAG, "S/MIME make - 11 - smimeType:" + smimeType);

		int status = NativeSMIME.SMIME_ENCRYPT;

		AbstractCert myCertificate = getMyInstalledCert(true);

		// The recipient certificate files are removed on this early return as well, because the
		// caller has already written them.
		if (!myCertificate.isGetUserCert()) {
			deletePEMRecipientFiles(mContext, recipientCertCount);
			return status = NativeSMIME.SMIME_NOT_USE_PERSONAL_KEY;
		}

		// A zero from importOpenSSLInit returns SMIME_NOT_LOAD_SYSTEM_CRYPTO (5). On this path the
		// recipient files are not removed.
		if(importOpenSSLInit() == 0) {

			status = NativeSMIME.SMIME_NOT_LOAD_SYSTEM_CRYPTO;

			return status;
		}

		if(isFIPSMode())
			Log.i(TAG, "S/MIME Version:[" + getSMIMEVersion() + "], FEATURE [FIPS] ");
		else
			Log.i(TAG, "S/MIME Version:[" + getSMIMEVersion() + "], FEATURE ");

		status = makeSMIMEfile(context, smimeType, attachmentFile, headerFile, outEncrypedFile, recipientCertCount,
				myCertificate);

		importOpenSSLEnd();

		return status;
	}

	/**
	 * Reads the header text, checks whether signing is allowed, then builds the requested kind of
	 * output into outEncrypedFile. The recipient files are removed on every exit.
	 */
	public int makeSMIMEfile(Context context, int smimeType, File attachmentFile,
			File headerFile, File outEncrypedFile, int recipientCertCount,
			AbstractCert myCertificate) {

		String outEncrypedFilePath = outEncrypedFile.getAbsolutePath();
		String headerData = getMimeDataByFile(headerFile);
		// The header file is read whole and trimmed, then passed as the header string for the
		// native calls.
		String headerStr = headerData.trim();
		int recipientCount = recipientCertCount;
		String userCertData = null;

		int status = SUCCESS;

		// Signing needs the PEM text and a policy allowing soft certificates. A missing policy
		// counts as allowed, and a denial returns SMIME_SOFT_CERTS_NOT_ALLOWED (6).
		if(smimeType == NativeSMIME.SMIME_SIGN ||
			smimeType == NativeSMIME.SMIME_SIGN_AND_ENCRYPT) {
			userCertData = myCertificate.getCertficate();
			if (userCertData == null) {
				status = NativeSMIME.SMIME_NOT_USE_PERSONAL_KEY;
				deletePEMRecipientFiles(mContext, recipientCount);
				return status;
			}

			// mAccount must be non-null here, unlike makeSignFile, which checks it.
			Policy policy = Policy.restorePolicyWithId(mContext, mAccount.mPolicyKey);
			if (policy != null) {
				if (!policy.mAllowSMIMESoftCerts) {
					status = NativeSMIME.SMIME_SOFT_CERTS_NOT_ALLOWED;
					deletePEMRecipientFiles(mContext, recipientCount);
					return status;
				}
			}
		}

		if (smimeType == NativeSMIME.SMIME_SIGN) {
			status = makeSignFile(userCertData, attachmentFile, headerStr, outEncrypedFilePath);
		} else if (smimeType == NativeSMIME.SMIME_ENCRYPT) {
			status = makeEncryptFile(attachmentFile, headerStr, recipientCount, outEncrypedFilePath);
		} else if (smimeType == NativeSMIME.SMIME_SIGN_AND_ENCRYPT) {
			status = makeSignAndEncryptFile(userCertData, attachmentFile, headerStr, recipientCount, outEncrypedFilePath);
		}

		// The cleanup runs after the native calls because those calls read the recipientCert files
		// under the same prefix.
		deletePEMRecipientFiles(mContext, recipientCount);
		return status;
	}

	/**
	 * Signs the attachment file with the header string into the output path. It returns 0 on
	 * success and SMIME_SIGN (1) on any native failure, with the native code only logged.
	 */
	public int makeSignFile(String userCertData, File attachmentFile, String headerStr,
			String outEncrypedFilePath) {

		int status = NativeSMIME.ERR_UNKNOWN;
		// The default is SHA-1 when there is no account. With an account, its value is lowered to
		// the policy's required value when that is smaller.
		int digest_alg = DIGEST_SHA1;
		if(mAccount != null) {
			digest_alg = mAccount.mSignedAlgorithm;
			Policy policy = Policy.restorePolicyWithId(mContext, mAccount.mPolicyKey);
			if (policy != null){
				// For example, account 0 (SHA-1) with policy -1 (SHA-2) gives -1. Account 1 with
				// policy 0 gives 0.
				if (policy.mRequireSignedSMIMEAlgorithm < digest_alg)
					digest_alg = policy.mRequireSignedSMIMEAlgorithm;
			}
		}
		// The key-manager switch is always true, so signing goes through the CACReader native.
		if(isUseMotorolaKeyMgr())
			status = signingMailbyCACReader(userCertData, attachmentFile.getAbsolutePath(), outEncrypedFilePath, headerStr, digest_alg);
		else
			status = signingMailbyCMSaddHead(userCertData, attachmentFile.getAbsolutePath(), outEncrypedFilePath, headerStr, digest_alg);
		if (status == NativeSMIME.SUCCESS){
			Log.i(TAG, "Sucess create sign mail");
		}
		else {
			LogWriter.e(TAG, "Fail S/MIME sign Error - ret:" + status);
			// The native code is replaced by SMIME_SIGN, so callers see 1 for every signing
			// failure.
			status = NativeSMIME.SMIME_SIGN;
		}
		return status;
	}

	/**
	 * Encrypts the attachment with the header string for recipientCount certificate files. It
	 * returns 0 on success and SMIME_ENCRYPT (2) on failure.
	 */
	public int makeEncryptFile(File attachmentFile, String headerStr,
			int recipientCount, String outEncrypedFilePath) {
		int status = NativeSMIME.ERR_UNKNOWN;

		// Only the prefix is passed. Together with recipientCount it names the files
		// recipientCert0 to recipientCert(n-1), which deletePEMRecipientFiles removes afterwards.
		String recipientCertFilePath = mContext.getCacheDir().getAbsolutePath() + "/" + RECIPIENT_CERT_FILE_NAME;
		int digest_alg = 0;
		if(mAccount != null) {
			digest_alg = mAccount.mEncryptedAlgorithm;
			Policy policy = Policy.restorePolicyWithId(mContext, mAccount.mPolicyKey);
			if (policy != null) {
				// Negotiation mode 0 forces the policy cipher. Mode 1 takes the smaller of policy
				// and account values. Mode 2, or any other value, keeps the account's cipher. For
				// example, mode 1 with account 2 and policy 0 gives 0.
				if (policy.mAllowSMIMEEncryptionAlgorithmNegotiation == 0)
					digest_alg = policy.mRequireEncryptionSMIMEAlgorithm;
				else if (policy.mAllowSMIMEEncryptionAlgorithmNegotiation == 1) {
					if(policy.mRequireEncryptionSMIMEAlgorithm >= mAccount.mEncryptedAlgorithm)
						digest_alg = mAccount.mEncryptedAlgorithm;
					else
						digest_alg = policy.mRequireEncryptionSMIMEAlgorithm;
				} else if (policy.mAllowSMIMEEncryptionAlgorithmNegotiation == 2)
					digest_alg = mAccount.mEncryptedAlgorithm;
			}
		}

		// The variable named digest_alg actually carries the cipher id here, as enc_alg.
		status = encryptSMIMEbyCMSaddHead(attachmentFile.getAbsolutePath(), outEncrypedFilePath,
				headerStr, recipientCertFilePath, recipientCount, digest_alg);
		if (status == NativeSMIME.SUCCESS) {
			Log.i(TAG, "Sucess create encrypt mail");
		} else {
			LogWriter.e(TAG, "Fail S/MIME encrypt Error - ret:" + status);
			status = NativeSMIME.SMIME_ENCRYPT;
		}
		return status;
	}

	/**
	 * Signs the attachment without headers into a temp file, then encrypts that signed file with
	 * the header string. It returns 0, SMIME_SIGN (1) or SMIME_ENCRYPT (2) depending on which step
	 * failed.
	 */
	public int makeSignAndEncryptFile(String userCertData, File attachmentFile, String headerStr,
			int recipientCount, String outEncrypedFilePath) {
		int status = NativeSMIME.ERR_UNKNOWN;

		String recipientCertFilePath = mContext.getCacheDir().getAbsolutePath() + "/" + RECIPIENT_CERT_FILE_NAME;
		File signedDataFile = null;

		try {
			// If the temp file cannot be created, the error is logged and the null check below
			// returns SMIME_SIGN.
			signedDataFile = File.createTempFile("rfc822SignedText", null, mContext.getCacheDir());
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (signedDataFile == null) {
			LogWriter.e(TAG, "signedFile == null");
			status = NativeSMIME.SMIME_SIGN;
			deletePEMRecipientFiles(mContext, recipientCount);
			return status;
		}

		// The signing digest and the cipher are negotiated as in makeSignFile and makeEncryptFile
		// respectively.
		int sign_alg = DIGEST_SHA1;
		int enc_alg = 0;
		if(mAccount != null) {
			sign_alg = mAccount.mSignedAlgorithm;
			enc_alg = mAccount.mEncryptedAlgorithm;
			Policy policy = Policy.restorePolicyWithId(mContext, mAccount.mPolicyKey);
			if (policy != null){
				if (policy.mRequireSignedSMIMEAlgorithm < sign_alg)
					sign_alg = policy.mRequireSignedSMIMEAlgorithm;

				if (policy.mAllowSMIMEEncryptionAlgorithmNegotiation == 0)
					enc_alg = policy.mRequireEncryptionSMIMEAlgorithm;
				else if (policy.mAllowSMIMEEncryptionAlgorithmNegotiation == 1) {
					if(policy.mRequireEncryptionSMIMEAlgorithm >= mAccount.mEncryptedAlgorithm)
						enc_alg = mAccount.mEncryptedAlgorithm;
					else
						enc_alg = policy.mRequireEncryptionSMIMEAlgorithm;
				} else if (policy.mAllowSMIMEEncryptionAlgorithmNegotiation == 2)
					enc_alg = mAccount.mEncryptedAlgorithm;
			}
		}

		// The headerless signer is used because the headers belong on the outer encrypted entity,
		// which encryptSMIMEbyCMSaddHead adds.
		if (isUseMotorolaKeyMgr()) {
			status = signingMailNotHeaderbyCACReader(userCertData,
					attachmentFile.getAbsolutePath(),
					signedDataFile.getAbsolutePath(), sign_alg);
		} else {
			status = signingMailbyCMS(userCertData, attachmentFile.getAbsolutePath(),
					signedDataFile.getAbsolutePath(), sign_alg);
		}

		if (status == NativeSMIME.SUCCESS) {
			Email.i(mContext, TAG, "Sucess sign mail");
		} else {
			LogWriter.e(TAG, "Fail S/MIME sign2 Error - ret:" + status);
			status = NativeSMIME.SMIME_SIGN;
			signedDataFile.delete();
			return status;
		}

		// The signed temp file becomes the plaintext for encryption.
		status = encryptSMIMEbyCMSaddHead(signedDataFile.getAbsolutePath(), outEncrypedFilePath,
											headerStr, recipientCertFilePath, recipientCount, enc_alg);
		// The signed intermediate is deleted whether or not encryption succeeds. The recipient
		// files are removed later by makeSMIMEfile.
		signedDataFile.delete();

		if (status == NativeSMIME.SUCCESS) {
			Email.i(mContext, TAG, "Sucess encrypt mail");
		} else {
			LogWriter.e(TAG, "Fail S/MIME encrypt2 Error - ret:" + status);
			status = NativeSMIME.SMIME_ENCRYPT;
		}

		return status;
	}

	/**
	 * Reads the header file whole with the platform charset. It returns null if reading throws.
	 */
	private String getMimeDataByFile(File headerFile) {
		String headerData = null;

		try {
			byte[] b = new byte[(int) headerFile.length()];
			java.io.FileInputStream fis = new java.io.FileInputStream(headerFile);
			fis.read(b);
			fis.close();
			headerData = new String(b);
		} catch (Exception e) {
			Email.log(TAG, "cert file read error: " + e);
		}

		return headerData;
	}

	/**
	 * Wraps base64 certificate text in PEM markers with 64-character lines. For example, 130
	 * characters become lines of 64, 64 and 2.
	 */
	public static String makePemByCertificate(String certificateStr) {
		StringBuffer sb = new StringBuffer();
		sb.append("-----BEGIN CERTIFICATE-----" + "\n");
		int j = 0;
		// The last chunk is cut at the string length. For 130 characters, i=128 gives j=192, which
		// is clamped to 130.
		for (int i = 0; i < certificateStr.length(); i = i + 64) {
			j = i + 64;
			if (j > (certificateStr.length() - 1)) {
				j = certificateStr.length();
			}
			String input = (String) certificateStr.subSequence(i, j);
			sb.append(input + "\n");
		}
		sb.append("-----END CERTIFICATE-----" + "\n");
		return sb.toString();
	}

	/**
	 * Writes buf to certPath in 1024-byte chunks, replacing any existing file. Errors are only
	 * printed, so a partial file may remain.
	 */
	public static void createFileByByteBuf(String certPath, byte[] buf) {
		File mCertFile = new File(certPath);
		BufferedInputStream byteStream = new BufferedInputStream(new ByteArrayInputStream(buf));
		BufferedOutputStream os;
		try {
			os = new BufferedOutputStream(new FileOutputStream(mCertFile));
			byte[] byteArray = new byte[1024];
			int len;
			while ((len = byteStream.read(byteArray, 0, 1024)) != -1)
				os.write(byteArray, 0, len);

			os.flush();
			os.close();
			byteStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes recipientCert0 to recipientCert(count-1) in the cache dir and resets the shared
	 * count. For example, a count of 2 removes recipientCert0 and recipientCert1, and files that
	 * cannot be deleted are only logged.
	 */
	public static void deletePEMRecipientFiles(Context context, int recipientCertsCount) {

		for (int i = 0; i < recipientCertsCount; i++) {
			File deleteFile = new File(context.getCacheDir().getAbsolutePath() + "/"
					+ RECIPIENT_CERT_FILE_NAME + Integer.toString(i));
			if ((deleteFile != null) && (!deleteFile.delete())) {
				Email.w(context, TAG, "cannot delete cert: " + deleteFile);
			}
		}

		// The count is reset even if some deletions failed.
		sRecipientCertsCount = 0;
	}


	public static void setRecipientCertsCount(int count) {
		sRecipientCertsCount = count;
	}

	public static int getRecipientCertsCount() {
		return sRecipientCertsCount;
	}

	/**
	 * Removes the per-message file that getSMIMEFile names. It does nothing when the location is
	 * unavailable or the file is absent.
	 */
	public static void deleteSMIMEFile(Context context, String senderAddr, long messageId) {
		final File smimeFile = NativeSMIME.getSMIMEFile(context, senderAddr, messageId);
		if (smimeFile != null && smimeFile.exists()) {
			smimeFile.delete();
		}
	}

	/**
	 * Parses the stored signature's certificates and checks them against the first sender address
	 * through ExchangeService. A RemoteException yields 0.
	 */
	public static int checkSignatureInfo(Context context, long accountId, String fromAddress, String signature) {
		ArrayList<X509Certificate> certs = NativeSMIME.convertCertificates(signature);
		int ret = 0;

		// fromAddress is in packed form. Only the first unpacked address is checked.
		final String emailAddress = Address.unpack(fromAddress)[0].getAddress();

		try {
			ret = ExchangeService.verifySignature(context, accountId, emailAddress, certs);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Parses every X.509 certificate in the text, which may be PEM or DER bytes. It returns null
	 * on a CertificateException.
	 */
	public static ArrayList<X509Certificate> convertCertificates(String certButes) {

		ArrayList<X509Certificate> x509Generates = null;
		CertificateFactory certF = null;
		ByteArrayInputStream bsrdInSteam = null;

		try {
			certF = CertificateFactory.getInstance("X.509");
			bsrdInSteam = new ByteArrayInputStream(certButes.getBytes());
			x509Generates = (ArrayList<X509Certificate>) certF.generateCertificates(bsrdInSteam);
		} catch (CertificateException e) {
			e.printStackTrace();
			x509Generates = null;
		} finally {
			try {
				if(bsrdInSteam != null) bsrdInSteam.close();
			} catch (IOException e) {
			}
		}

		return x509Generates;
	}

	/**
	 * Converts bytes to lowercase hex, two digits per byte. Adding 0x100 keeps a leading zero; for
	 * example, 0x0A becomes 266, which is "10a", and substring(1) leaves "0a".
	 */
	public static String getHexString(byte[] b) throws Exception {
		String result = "";
		for (int i = 0; i < b.length; i++) {
			result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
		}

		return result;
	}

	/**
	 * Decrypts byteEncrypt with the account alias's key manager and copies the result into the
	 * shared mDecryptCEK, setting mDecryptCEKSize. It returns 0 on success and -1 otherwise, and
	 * priKeySize is not used.
	 */
	public int execDecrypt(byte[] byteEncrypt, int priKeySize) {
		int ret = -1;

		Log.d(TAG,"execDecrypt -------------");
		Log.d(TAG,"Call by JNI - execDecrypt - cek.lenth:"+ byteEncrypt.length);
		mDecryptCEKSize = 0;
		// The buffer is reset to 0xFF and the size to 0 before each attempt, so a failure never
		// leaves the previous key visible.
		Arrays.fill(mDecryptCEK, 0, 512, (byte) 0xFF);

		try {
			byte[] result = SmimeUtils.createMotPrivateKeyManager(mContext, mAccount.mCertAlias).decrypt(byteEncrypt);
			if (result == null) {
				Log.e(TAG, "decrypt ret : null");
			} else {
				Log.d(TAG, "decrypted.length : " + result.length);
				// A result longer than the 512-byte buffer makes arraycopy throw. The generic
				// catch then returns -1 with the size still 0.
				System.arraycopy(result, 0, mDecryptCEK, 0, result.length);
				mDecryptCEKSize = result.length;
				ret = 0;
			}

		} catch (MessagingException e) {
			Log.e(TAG, "execDecrypt - MessagingException : " + e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			Log.e(TAG, "execSign - Exception :" + e.getMessage());
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Signs the digest with the account alias's key manager and copies the signature into the
	 * shared mSignedDigest, setting mSignedDigestSize. It returns 0 on success and -1 otherwise,
	 * and digest_len is only logged.
	 */
	public int execSign(byte[] digest, int digest_len) {
		int ret = -1;

		Log.d(TAG,"execSign -------------");
		Log.d(TAG,"Call by JNI - execSign - digest_len:"+ digest_len);
		mSignedDigestSize = 0;
		Arrays.fill(mSignedDigest, 0, 512, (byte) 0xFF);

		try {
			// Needs mAccount with a certificate alias. An instance without one throws here, and
			// the generic catch turns that into -1.
			byte[] result = SmimeUtils.createMotPrivateKeyManager(mContext, mAccount.mCertAlias).sign(digest);
			if (result == null) {
				Log.e(TAG, "sign ret : null");
			} else {
				Log.d(TAG, "signData.length : " + result.length);
				System.arraycopy(result, 0, mSignedDigest, 0, result.length);
				mSignedDigestSize = result.length;
				ret = 0;
			}

		} catch (MessagingException e) {
			Log.e(TAG, "execSign - MessagingException :" + e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			Log.e(TAG, "execSign - Exception :" + e.getMessage());
			e.printStackTrace();
		}

		return ret;
	}
}
