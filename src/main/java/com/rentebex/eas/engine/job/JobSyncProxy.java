/*
 * Runs an Exchange ActiveSync Sync job for one folder collection and turns status codes in the
 * result into retries, a sync-key reset or a stop of the sync adapter. makeupEASCommand builds
 * either a first Sync request carrying only class and collection id, or, through the subclass hook
 * makeupSyncCommand, an incremental request. handleResponse and parseElement read the Sync status
 * for this collection and pass the response to the adapter, which stores the more-available flag
 * and is cleaned up afterwards. run calls Job.run and, for ordinary (non-fetch) jobs, maps the
 * returned code to a follow-up action. The nested Configure class derives window size, filter and
 * body truncation settings from the account policy and the sync service.
 */
package com.rentebex.eas.engine.job;

import android.content.Context;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Policy;
import com.rentebex.eas.Exceptions;
import com.rentebex.eas.LogWriter;
import com.rentebex.eas.engine.EasSyncService;
import com.rentebex.eas.engine.ExchangeService;
import com.rentebex.eas.engine.job.adapter.AbstractJobSyncAdapter;
import com.rentebex.eas.engine.job.adapter.EasCommonException;
import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.EASRequest;
import com.rentebex.eas.engine.protocol.client.request.RequestSync;
import com.rentebex.eas.engine.protocol.client.response.EASResponse;
import com.rentebex.eas.engine.protocol.client.response.ResponseSync;
import com.rentebex.eas.engine.protocol.command.CommandSync;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.AirSync.ClassElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.CollectionElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.StatusElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SupportedElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SyncElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SyncKeyElement;
import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.TypeElement;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import java.io.IOException;
import java.io.InterruptedIOException;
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

/*** 同步Job代理类,该类为抽象类
 * 用于调用同步指定邮箱 ***/
public abstract class JobSyncProxy extends Job {

	private static final String TAG = JobSyncProxy.class.getSimpleName();//此类名称，用于log信息打印
	protected final String  mRequriedAccountName;//邮箱账号
	private final ClassElement    mAsKlass;//同步集合的类型
	/**
	 * Identifies the single collection this job syncs; it is used both to build requests and to
	 * pick this collection's status out of a multi-collection response.
	 */
	private final CollectionIdElement mAsCollectionId;
	private final AbstractJobSyncAdapter mTarget;//针对于某一邮箱的同步适配
	private boolean moreAvailable  = false; //是否还有更多数据需要同步

	/**
	 * The adapter must be non-null (asserted) and collectionId must be non-null or an IOException
	 * is thrown before any field is set.
	 */
	public JobSyncProxy(Context context,
			EASCommandBase.CommandNotifier commandNotifier,
			AbstractJobSyncAdapter adapter, String collectionId) 
					throws IOException {

		super(context, commandNotifier);

		Assert.assertNotNull("adapter should not be NULL",adapter);

		if (collectionId == null) {
			throw new IOException();
		}

		mAsKlass        = ClassElement.createInstance(adapter.getCollectionName());
		mAsCollectionId = CollectionIdElement.createInstance(collectionId);
		mTarget         = adapter;
		// Falls back to "unknown" so log lines still carry an account label when the adapter has
		// no account.
		mRequriedAccountName = (adapter.mAccount!=null)?adapter.mAccount.mEmailAddress:"unknown";

	}

	public boolean isMoreAvailable() {
		return moreAvailable;
	}

	/**
	 * Every exception except a socket timeout is treated as worth a retry of the sync.
	 */
	@Override
	public boolean isTrySyncAtException(Exception e){
		return !(e instanceof SocketTimeoutException);
	}

	/**
	 * The topElement is cast to SyncElement, so callers must only pass a Sync response.
	 */
	@Override
	protected int parseElement(TopLevelElement topElement) 
			throws EASResponseException {

		SyncElement resp = (SyncElement) topElement;

		StatusElement responseSyncStatus = ResponseSync.getStatus(resp,mAsCollectionId);

		if (responseSyncStatus == null) {
			throw new EASResponseException("Null Sync status.");
		}

		final int resultCode = responseSyncStatus.enumValue();

		// A non-1 status is only logged; the adapter still parses the response and the status is
		// returned so that run can react to it.
		if (resultCode != 1) {

			LogWriter.e(TAG, "Sync failed... " + responseSyncStatus);
		}

		// The adapter's return value updates moreAvailable, which callers read through
		// isMoreAvailable to decide whether another round is needed.
		try {
			moreAvailable = mTarget.parse(mAsCollectionId.value(),resp);
		} catch (IOException e) {
			e.printStackTrace();
			throw new EASResponseException("IOException : " + e.getMessage());
		} 

		// cleanup runs only after a successful parse; if parse throws, the method leaves through
		// the exception without it.
		mTarget.cleanup();

		return resultCode;

	}

	/**
	 * Both arguments are cast to the Sync request and response types, so this handler only fits
	 * jobs built by makeupEASCommand.
	 */
	@Override
	protected int handleResponse(EASRequest req, EASResponse resp)
			throws EASResponseException,
			Exceptions.StorageNotReadyException,
			Exceptions.StorageLowException,
			EASClientException {

		RequestSync reqSync = (RequestSync)req;
		ResponseSync respSync = (ResponseSync)resp;

		Assert.assertNotNull(reqSync);
		Assert.assertNotNull(respSync);

		// Logging of the whole body is wrapped so that an OutOfMemoryError while formatting it
		// does not abort response handling.
		try {
			LogWriter.p(TAG," === Sync response body === \nAccount:" + mRequriedAccountName + "\n" 
					+ "Version:0.4.16\n", respSync.getTopElement());
		} catch (OutOfMemoryError e) {

		}

		SyncElement topElement = respSync.getTopElement();

		// Stays -107 only when parseElement throws OutOfBinderTransation, which is caught here.
		int rev = -107; //fallback value     

		// An empty Sync response body is taken as success: the adapter is cleaned up and told to
		// stop syncing, and 1 is returned.
		if (topElement == null) {
			mTarget.cleanup();
			mTarget.stopSync("If topElement is null then success!!");
			rev = 1;
		} else {
			try {
				rev = parseElement(topElement);
			} catch (Exceptions.OutOfBinderTransation e) {
			}
		}

		return rev;
	}

	/**
	 * Chooses between the initial sync-key request and the subclass's incremental request, based
	 * on the adapter's current sync key.
	 */
	@Override
	protected EASCommandBase makeupEASCommand(Properties authProp)
			throws IllegalArgumentException,
			EASClientException,
			EASVersionException,
			PolicyException, 
			MalformedURLException,
			ProtocolException,
			ClientProtocolException,
			HttpResponseException,
			SSLException,
			UnknownHostException,
			SocketException,
			SocketTimeoutException,
			InterruptedIOException,
			IOException,
			Exceptions.StorageNotReadyException,
			Exceptions.UnSupportedJobException {

		/*** 对于同步调用需要实现CommandSync类 ***/
		EASCommandBase cmd = null;
		SupportedElement supported = null;
		SyncKeyElement syncKey = SyncKeyElement.createInstance(mTarget.getSyncKey());

		// A fetch job cannot run without an established sync key, so it fails with
		// UnSupportedJobException instead of sending a first Sync.
		if (isInitialSyncRequired(syncKey)) {
			if (isFetchSync())
				throw new Exceptions.UnSupportedJobException();
			// The first request holds one collection with a null Supported element, so the server
			// only returns a new sync key for this class and collection id.
			CollectionElement[] collections = new CollectionElement[]{CollectionElement.createInstance(mAsKlass,mAsCollectionId,supported)};
			SyncElement top = SyncElement.createInstance(collections);
			try {
				LogWriter.p(TAG," === Sync Request body === \nAccount:" + mRequriedAccountName + "\n" 
						+ "Version:0.4.16\n", top);
			} catch (OutOfMemoryError e) {
			}
			cmd = new CommandSync(mContext, authProp, top, mAsKlass);
		} else {    
			cmd = makeupSyncCommand(authProp, mTarget, syncKey, mAsKlass, mAsCollectionId);
		} 

		return cmd;

	}

	/**
	 * Subclasses that fetch items return true here, which blocks the initial sync path and skips
	 * status recovery in run.
	 */
	protected boolean isFetchSync(){return false;}

	/**
	 * Hook for fetch jobs to record the run's result code; the base version does nothing.
	 */
	protected void commitStatus(int status){
	}

	/**
	 * Synchronizes given EAS account
	 * 
	 * @param account
	 *            to synchronize
	 * @param authProp
	 *            properties containing account authority information
	 * @return Returns execution result code.
	 */
	@Override
	public int run(Account account, Properties authProp) throws EasCommonException {

		// The first attempt always runs; later steps only adjust or retry based on its code, and
		// codes not listed in the switch are returned unchanged.
		int resultCode = super.run(account, authProp);

		if (isFetchSync()) {
			this.commitStatus(resultCode);
		}else{
			// Codes 3, 134 and 136 go straight to recovery, which resets the sync key and syncs
			// again.
			switch (resultCode) {
			case 3:
			case 134:
			case 136:
				resultCode = recovery(account, authProp);
				break;

			// If recovery still yields 4, the adapter is stopped so the same error is not retried
			// in a loop.
			case 4: 
				resultCode = recovery(account, authProp);
				if (resultCode == 4) {
					mTarget.stopSync("protocol error");
				}
				break;

			// Code 5 gets one plain retry; if that fails, recovery; if recovery still returns 5,
			// the adapter is stopped.
			case 5:
				resultCode = super.run(account, authProp);
				if (resultCode != 1) {
					resultCode = recovery(account, authProp);
				}
				if (resultCode == 5) {
					mTarget.stopSync("server error");
				}
				break;

			// Codes 8 and 12 reload the account's folder list, stop this sync and report success
			// so the caller does not treat them as failures.
			case 8:
			case 12:
				ExchangeService.reloadFolderList(mContext, account.mId, true, false);
				mTarget.stopSync("folder hierarchy change");
				resultCode = 1;
				break;
			// Code 11 is reported to the caller as -7 without a retry.
			case 11:
				resultCode = -7;
				break;
			// Codes -11, 13, 14 and 16 each get exactly one plain retry, and that retry's code is
			// returned.
			case -11:
			case 13:
				resultCode = super.run(account, authProp);
				break;

			case 14:
				resultCode = super.run(account, authProp);
				break;
			case 16:
				resultCode = super.run(account, authProp);
				break;
			}
		}

		return resultCode;
	}

	/**
	 * Resets the sync key and syncs again; an IOException during the reset or sync gives -999.
	 */
	public  int recovery(Account account, Properties authProp) throws EasCommonException {
		int resultCode = 0;
		try {
			// Wiping the key makes the next super.run take the initial-sync branch of
			// makeupEASCommand.
			mTarget.wipeAndInitSyncKey();
			resultCode = super.run(account, authProp);
			if (resultCode == 1) {
				// A successful initial sync only fetches a new key, so a second run is made to get
				// data once the adapter holds a usable key.
				if (!isInitialSyncRequired(mTarget.getSyncKey())) {
					resultCode = super.run(account, authProp);
				}
			}
		} catch (IOException e) {
			resultCode = -999;
		}
		return resultCode;
	}

	/**
	 * Delegates to the adapter, which tracks whether syncing keeps repeating.
	 */
	public boolean isLooping(){
		return mTarget.isLooping();
	}

	/** 由子类构造增量同步请求命令 **/
	protected abstract  EASCommandBase<EASRequest, EASResponse> makeupSyncCommand(Properties authProp,
			AbstractJobSyncAdapter adapter, 
			SyncKeyElement syncKey,
			ClassElement klass, 
			CollectionIdElement collectionId) 
					throws IllegalArgumentException, 
					EASClientException, 
					EASVersionException, 
					PolicyException, 
					MalformedURLException, 
					ProtocolException, 
					ClientProtocolException,
					HttpResponseException,
					SSLException,
					UnknownHostException,
					SocketException,
					SocketTimeoutException,
					InterruptedIOException,
					IOException,
					Exceptions.StorageNotReadyException,
					Exceptions.UnSupportedJobException;


	/**
	 * Builds AirSyncBase BodyPreference entries; a truncation of -1 leaves the truncation value
	 * null and fetchMethod is passed to every entry.
	 */
	protected static BodyPreferenceElement[] createBodyPreferenceElement(boolean htmlEmailAllowed,
			int bodyType, int truncationSize, int htmlTruncationSize, int fetchMethod) {

		BodyPreferenceElement[] bpe = null;

		// With HTML allowed, bodyType selects the entries: 9 gives plain text plus HTML, 1 plain
		// text only, 2 HTML only; any other bodyType leaves bpe null and null is returned.
		if (htmlEmailAllowed) {

			if (bodyType == 9) {
				bpe = new BodyPreferenceElement[2];

				bpe[0] = BodyPreferenceElement.createInstance(
						Integer.valueOf(TypeElement.PLAIN_TEXT.enumValue()),
						(truncationSize == -1) ? null : Integer.valueOf(truncationSize),
								Integer.valueOf(fetchMethod));

				bpe[1] = BodyPreferenceElement.createInstance(
						Integer.valueOf(TypeElement.HTML.enumValue()),
						(htmlTruncationSize == -1) ? null : Integer.valueOf(htmlTruncationSize),
								Integer.valueOf(fetchMethod));

			} else if (bodyType == 1) {
				bpe = new BodyPreferenceElement[1];
				bpe[0] = BodyPreferenceElement.createInstance(
						Integer.valueOf(TypeElement.PLAIN_TEXT.enumValue()),
						(truncationSize != -1) ? Integer.valueOf(truncationSize) : null,
								Integer.valueOf(fetchMethod));
			} else if (bodyType == 2) {
				bpe = new BodyPreferenceElement[1];
				bpe[0] = BodyPreferenceElement.createInstance(
						Integer.valueOf(TypeElement.HTML.enumValue()),
						(htmlTruncationSize != -1) ? Integer.valueOf(htmlTruncationSize) : null,
								Integer.valueOf(fetchMethod));
			}
		} else {
			// When HTML is not allowed, bodyType is ignored and only a plain text preference using
			// truncationSize is sent.
			bpe = new BodyPreferenceElement[1];
			bpe[0] = BodyPreferenceElement.createInstance(
					Integer.valueOf(TypeElement.PLAIN_TEXT.enumValue()),
					(truncationSize != -1) ? Integer.valueOf(truncationSize) : null,
							Integer.valueOf(fetchMethod));
		}
		return bpe;
	}

	//SMS Only support plain text.
	protected static BodyPreferenceElement[] createSMSBodyPreferenceElement(int mimeTruncation){
		// A single plain text entry is built, with a null fetch method, unlike
		// createBodyPreferenceElement.
		BodyPreferenceElement[] headerBpe = new BodyPreferenceElement[1];
		headerBpe[0] = BodyPreferenceElement.createInstance(
				Integer.valueOf(TypeElement.PLAIN_TEXT.enumValue()),
				(mimeTruncation == -1) ? null : Integer.valueOf(mimeTruncation),
						null);
		return headerBpe;
	}

	/**
	 * Holds per-sync settings: truncation is a type code from the table in
	 * translateTruncateSizeOver2007, while truncationSize and htmlTruncationSize are byte counts;
	 * policy maxima are in KB, with -1 meaning no limit.
	 */
	public static class Configure {

		public int fetchMethod = 0;

		public int conflictResolvingMethod = 1;

		public int filter = 0;

		public int mimeTruncation = 0;
		public int mimeSupport    = 0;
		public int windowSize     = 20;

		public int truncation;
		public int truncationSize;
		private Policy policy;
		private boolean forceHtml;

		/**
		 * Turns a truncation type code into a byte count; codes outside 1 to 9 give 0, and 9 gives
		 * -1, which createBodyPreferenceElement sends as no truncation.
		 */
		public static int translateTruncateSizeOver2007(int type){

			/*** 
			 * 	Value     Size
			 *	0         0 <END>
			 *	1         512
			 *	2         1024
			 *	3         2048
			 *	4         5120
			 *	5         10240
			 *	6         20480
			 *	7         51200
			 *	8         102400
			 *	9         All
			 */

			int size = 0;
			switch(type){
			case 1 : size = 512; break;
			case 2 : size = 1024; break;
			case 3 : size = 2048; break;
			case 4 : size = 5120; break;
			case 5 : size = 10240; break;
			case 6 : size = 20480; break;
			case 7 : size = 51200; break;
			case 8 : size = 102400; break;
			case 9 : size = -1;
			}
			return size; //Byte
		}

		// Maps a size in KB to a truncation type.
		public static int translateTruncateSize(int sizeInKB){
			// Picks the largest type whose byte size does not exceed sizeInKB, but never below
			// type 2; for example 30 KB gives 6 (20480 bytes) and 1 KB gives 2 (1024 bytes); 100
			// KB or more gives 8.
			int type = 2;
			if(sizeInKB == 0) {
				type = 0;
			} else if(sizeInKB < 2){
				type = 2;
			} else if(sizeInKB < 5){
				type = 3;
			} else if(sizeInKB < 10){
				type = 4;
			} else if(sizeInKB < 20){
				type = 5;
			} else if(sizeInKB < 50){
				type = 6;
			} else if(sizeInKB < 100){
				type = 7;
			} else {
				type = 8;
			}

			return type;
		}

		public Configure(EasSyncService service, Policy policy, boolean forceHtml){
			this(service, policy, false, forceHtml);
		}

		public Configure(EasSyncService service, Policy policy, boolean limited, boolean forceHtml){
			this.forceHtml   = forceHtml;
			this.service     = service;
			this.policy      = policy;
			this.limitedConfigure = limited;
			this.limitedFetch = false;
		}

		private boolean limitedFetch;
		private EasSyncService service;
		private final boolean limitedConfigure;

		/**
		 * Caps a type's byte size by the policy maximum in KB; for example type 5 with max 8 gives
		 * min(10240, 8192) = 8192, and with max -1 the table value is returned unchanged.
		 */
		public static int validateSizeOver2007(int orignalTruncateType, int max){
			int truncation_size = translateTruncateSizeOver2007(orignalTruncateType);
			if(max != -1){
				// Type 9 has no size of its own, so when a policy maximum exists that maximum in
				// bytes is used instead of -1.
				if(orignalTruncateType == 9){ //Translate '9/All' to 'Max value'
					if(max != -1) 
						truncation_size = max * 1024;
				}else{//Take lower, yours' or policy's.
					// Comparison is in whole KB: with type 5 (10 KB) and max 10, the table value
					// 10240 is kept.
					if(max < (truncation_size/1024)){
						truncation_size = max * 1024;
					}
				}
			}
			return truncation_size;
		}

		/**
		 * Same capping as validateSizeOver2007 but in type codes; for example type 5 with max 3 KB
		 * gives type 3.
		 */
		private static int validateSize(int orignalTruncateType, int max){
			int truncation = orignalTruncateType;

			if(max != -1){
				if(orignalTruncateType == 9){ //Translate '9/All' to 'Max value'
					if(max != -1) 
						truncation = translateTruncateSize(max);
				}else{//Take lower, yours' or policy's.
					int translatedMax = translateTruncateSize(max);
					if(translatedMax < truncation)
						truncation = translatedMax;
				}
			}

			return truncation;
		}

		/**
		 * policy and service must be set before this is called; defaults are applied first and
		 * then overridden per collection class.
		 */
		public void config(String klass){//From policy
			this.bodyType    = 1;
			this.windowSize  = 20;

			truncation         = validateSize(5, policy.mMaxTextTruncationSize);
			htmlTruncationSize = validateSizeOver2007(5, policy.mMaxHtmlTruncationSize);
			// truncationSize is derived from the already capped truncation type; with a text
			// maximum of 3 KB, truncation becomes 3 and truncationSize 2048.
			truncationSize     = validateSizeOver2007(truncation, policy.mMaxTextTruncationSize);

			htmlEmailAllowed = this.service.getAllowHtmlEmail(policy.mDontAllowHtml, forceHtml);

			// Only Email gets the service's own body truncate size and bodyType 9, so text and
			// HTML preferences are both requested.
			if(klass.equals("Email")) {
				filter  = service.getEmailFilter(policy.mMaxEmailLookback);
				bodyType = 9; 

				truncation         = validateSize(service.getBodyTruncateSize(), policy.mMaxTextTruncationSize);
				htmlTruncationSize = validateSizeOver2007(service.getBodyTruncateSize(), policy.mMaxHtmlTruncationSize);
				truncationSize     = validateSizeOver2007(truncation, policy.mMaxTextTruncationSize);

			}else if (klass.equals("Calendar")){
				filter = service.getCalendarFilter(policy.mMaxCalendarLookback);

			}else if (klass.equals("Contacts")){
				// Contacts sync uses a window of 4 items instead of the default 20.
				windowSize = Integer.parseInt("4");
			} 

			// A limited configuration replaces the truncation values chosen above with the type-5
			// defaults capped by policy, regardless of class.
			if(isLimited()) {
				limitedConfig(klass);
			}

		}

		public boolean isLimited(){return this.limitedConfigure;};
		private void limitedConfig(String klass){
			truncation          = validateSize(5, policy.mMaxTextTruncationSize);
			htmlTruncationSize  = validateSizeOver2007(5, policy.mMaxHtmlTruncationSize);
			truncationSize      = validateSizeOver2007(truncation, policy.mMaxTextTruncationSize);

		}

		public void setLimitedFetchConfig(){
			limitedFetch = true;
		}

		/**
		 * Sets truncation to the largest allowed size, or 102400 bytes (type 8) after
		 * setLimitedFetchConfig, so a fetch downloads whole bodies within policy.
		 */
		public void fetchConfig() throws Exceptions.UnSupportedJobException{			

			int truncateType = 9;
			if(limitedFetch)
				truncateType = 8;

			//Maximize the truncation to download the whole email from server.
			this.htmlTruncationSize = validateSizeOver2007(truncateType, policy.mMaxHtmlTruncationSize);
			this.truncation         = validateSize(truncateType, policy.mMaxTextTruncationSize);
			this.truncationSize     = validateSizeOver2007(truncation, policy.mMaxTextTruncationSize);

			this.htmlEmailAllowed   = this.service.getAllowHtmlEmail(policy.mDontAllowHtml, forceHtml);
			this.bodyType           = 9;

			// MIME options are reset to 0 so a fetch uses body preferences only.
			this.mimeTruncation     = 0;
			this.mimeSupport        = 0;
		}

		/**
		 * 9 asks for both plain text and HTML in createBodyPreferenceElement; config sets it to 1
		 * for classes other than Email.
		 */
		public int bodyType = 9;
		public boolean htmlEmailAllowed = false;

		@Override 
		public String toString(){
			StringBuffer sb = new StringBuffer();
			sb.append("limitedConfigure="+ limitedConfigure+",");
			sb.append("windowSize="+windowSize+",");
			sb.append("filter="+filter+",");
			sb.append("fetchMethod="+fetchMethod+",");
			sb.append("truncation="+truncation+",");

			sb.append("conflictResolvingMethod="+conflictResolvingMethod+",");
			sb.append("mimeTruncation="+this.mimeTruncation+",");
			sb.append("mimeSupport="+this.mimeSupport+",");
			sb.append("truncationSize="+this.truncationSize+",");
			sb.append("htmlTruncationSize="+this.htmlTruncationSize+",");
			sb.append("htmlEmailAllowed="+this.htmlEmailAllowed+",");
			sb.append("maxEmailHtmlBodyTruncateSize="+ policy.mMaxHtmlTruncationSize+",");
			sb.append("maxEmailBodyTruncateSize="+ policy.mMaxTextTruncationSize+",");
			return sb.toString();
		}

		public void prepareHtmlInMimeFormat(){
			this.windowSize = 1;
		}

		/**
		 * True only for Email with HTML allowed and a service protocol version of 2.5 or lower.
		 */
		public boolean isSupportHtmlInMimeFormat(String klass){
			return this.htmlEmailAllowed && "Email".equals(klass) && service.mProtocolVersionDouble <= 2.5;
		}
		
		/**
		 * Type 0 maps to 0 bytes in both helpers and no policy maximum can raise it, so all three
		 * truncation values become 0.
		 */
		public void configParserError(){
			this.htmlTruncationSize = validateSizeOver2007(0, policy.mMaxHtmlTruncationSize);
			this.truncation         = validateSize(0, policy.mMaxTextTruncationSize);
			this.truncationSize     = validateSizeOver2007(truncation, policy.mMaxTextTruncationSize);
		}


		/**
		 * Byte count for the HTML body preference, filled in by config, limitedConfig, fetchConfig
		 * or configParserError.
		 */
		public int htmlTruncationSize;
	}
}
