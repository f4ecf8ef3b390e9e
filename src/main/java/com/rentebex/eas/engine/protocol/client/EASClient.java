/*
 * Builds an ActiveSync HTTP client from a Properties map: it reads connection flags, host, port
 * and credentials, derives device identity strings and a Base64 credential, and creates one Apache
 * DefaultHttpClient aimed at a single HttpHost. When the map holds no "MS-ASProtocolVersion", the
 * constructor sends a RequestOptions request through discoverCommandOptions and writes the
 * reported version, server version and command flags back into the same map, so later
 * constructions with that map skip the round trip. Callers then send EASRequest objects through
 * execute, which picks a socket read timeout by request type and closes unused connections after
 * every call. Two static device strings are computed once by the first construction and shared by
 * all instances, while EAS.ACTIVESYNC_PATH is rewritten by every construction.
 */
package com.rentebex.eas.engine.protocol.client;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.android.emailcommon.utility.EmailClientConnectionManager;
import com.rentebex.eas.Exceptions;
import com.rentebex.eas.Utils;
import com.rentebex.eas.engine.ExchangeService;
import com.rentebex.eas.engine.protocol.EAS;
import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.client.request.EASRequest;
import com.rentebex.eas.engine.protocol.client.request.RequestActivate;
import com.rentebex.eas.engine.protocol.client.request.RequestFolderSync;
import com.rentebex.eas.engine.protocol.client.request.RequestOptions;
import com.rentebex.eas.engine.protocol.client.request.RequestPing;
import com.rentebex.eas.engine.protocol.client.request.RequestSync;
import com.rentebex.eas.engine.protocol.client.response.ResponseOptions;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Properties;

import javax.net.ssl.SSLException;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 
 * This class is responsible to provide a fundamental client for Active Sync, which manage
 * controlling and communication with server
 * 
 *
 */
public class EASClient {
    /** Class name for logging */
    private static final String TAG = EASClient.class.getSimpleName();
    /** org.apache.commons.logging.Log instance */
    private static final Log log = AndLogFactory.getLog(EASClient.class);

    /** List of Active Sync versions supported by this client */
    public static final EASVersion[] VERSIONS_SUPPORTED_BY_CLIENT = {EASVersion.EAS_14_0, EASVersion.EAS_12_1, EASVersion.EAS_12_0, EASVersion.EAS_2_5};

    /** ActiveSync use this as device info */
    public static String ATT_CUSTOM_DEVICE_ID = null;

    /** legacy device type name */
    private static String LEGACY_DEVICE_TYPE_NAME = null;

    /** prefix device */
    private static final String PREFIX_DEVICE_AGENT;

    /** Flag if use encryption protocol without server certificate  */
    public final boolean mUseTrustSSL;
    /** User id */
    public final String mUserId;
    /** required locale acceptable */
    public final Locale mLocale;
    /** support mime format or not */
    public final String mAcceptMultiPart;
    /** Policy key */
    public String mPolicyKey;
    /** Round trip id */
    public final String mRoundTripId;
    /** device type */
    public final String mDeviceType;
    /** device identifier */
    public final String mDeviceId;
    /** device user agent */
    public final String mUserAgent;
    /** user's credentials */
    public final String mUserCredentials;
    /** flag claim support provision or not */
    public String mProvisionUse;
    /** flag claim support settings or not */
    public String mSettingsUse;
    /** flag claim support ping or not */
    public String mPingUse;
    /** flag claim support folder operations or not */
    public String mFolderOpsUse;
    /** Active Sync host URL */
    public final String mHostUrl;
    /** Active Sync version */
    public EASVersion mProtocolVersion;
    /** MS server using Active Sync */
    public final String mSASVersion;

    /**
     * Used as both the connect timeout and the initial socket read timeout; execute later replaces
     * the read timeout on the same client parameters.
     */
    private final int CONNECTION_TIMEOUT = 60000; //in ms

    /** client listener */
    private EASCommandBase.CommandNotifier mNotifier;
    /** context application */
    private final Context mContext;
    /** flag using SSL or not */
    private final boolean mUseSSL;
    /** flag with proxy or not */
    private final boolean mUseProxy;
    /** MS server port */
    private final int mPort;
    /** MS domain */
    private final String mDomain;
    /** MS user's password */
    private final String mPassword;

    /** manager connection */
    private EmailClientConnectionManager mConnManager;
    /** Target host */
    private final HttpHost mTarget;
    /** Http client for synchronization */
    private final DefaultHttpClient mHttpClient;

    static {
        // Joins manufacturer and model with a hyphen and keeps only ASCII letters, digits and
        // hyphens, e.g. "maker" and "X 1" give "maker-X1".
        final String szAgentOS = (Build.MANUFACTURER + "-" + Build.MODEL).replaceAll("[^A-Za-z0-9\\-]", "");
        // Capped at 150 characters; this becomes the whole user agent prefix in makeupUserAgent.
        PREFIX_DEVICE_AGENT = szAgentOS.length() > 150 ? szAgentOS.substring(0, 150) : szAgentOS;
    }

    /**
     * Constructor to setup all binging info such as credential, host, port, ... Request
     * protocol supported from client
     * 
     * @param context Application context
     * @param accountInfo types dictionary with binding information
     * @param noti commmand listener
     * @throws EASClientException
     * @throws EASVersionException 
     * @throws MalformedURLException
     * @throws ProtocolException
     * @throws ClientProtocolException
     * @throws HttpResponseException 
     * @throws SSLException
     * @throws UnknownHostException
     * @throws SocketException
     * @throws SocketTimeoutException
     * @throws InterruptedIOException
     * @throws IOException
     */
    public EASClient(Context context, Properties accountInfo, EASCommandBase.CommandNotifier noti)throws EASClientException, EASVersionException, MalformedURLException, ProtocolException, ClientProtocolException, HttpResponseException, SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException, IOException {

        // Checked before any field is assigned, so a null map fails fast with no partial setup.
        if (null == accountInfo) {
            throw new EASClientException("Null account information submitted.");
        }

        // Set client notifier
        mNotifier = noti;

        // Add EAS authentication to the client
        mContext = context;
        // A flag is true only when its property is exactly "T"; a missing value or variants such
        // as "t" or "true" give false.
        mUseSSL = accountInfo.getProperty("UseSSL", "F").equals("T");
        mUseTrustSSL = accountInfo.getProperty("UseTrustSSL", "F").equals("T");
        mUseProxy = accountInfo.getProperty("UseProxy", "F").equals("T");
        mDomain = accountInfo.getProperty("Domain");
        mUserId = accountInfo.getProperty("User");
        mPassword = accountInfo.getProperty("Password");
        accountInfo.getProperty("PingCommand", "F").equals("T");
        // An empty alias is turned into null further down, so from there on only null means no
        // client certificate alias.
        String szClientCert = accountInfo.getProperty("ClientCertAlias", "");
        // Splits on the first "/" only, e.g. "host:8443/a/b" gives "host:8443" and "a/b"; a value
        // without "/" yields a single element.
        String[] szHost = accountInfo.getProperty("Host", "").split("/", 2);
        String szPort;

        // to make device info
        if (null == ATT_CUSTOM_DEVICE_ID) {
            // Static and filled only while still null, so the first constructed client sets it for
            // the whole process; Build.ID is passed as the default for the baseband property.
            String basebandVersion = SystemPropertiesProxy.get(mContext, "ro.product.baseband_ver", Build.ID);
            ATT_CUSTOM_DEVICE_ID = Build.PRODUCT + "/" + basebandVersion;
        }
        // Also computed once per process; makeupDeviceType returns it for every instance, so this
        // block must run before that call.
        if (null == LEGACY_DEVICE_TYPE_NAME) {
            String szBuildId = SystemPropertiesProxy.get(mContext, "ro.build.id", "0.0");
            String szModel = SystemPropertiesProxy.get(mContext, "ro.product.model", "Android");
            log.info("BuildId = " + szBuildId);
            log.info("Model = " + szModel);
            szBuildId = stripVersionSuffix(szBuildId);
            szModel = "Moto-" + szModel;
            // The model gets a fixed prefix and then stripPunctuation drops spaces, hyphens and
            // other symbols, and turns a "/" that follows a digit into "v", e.g. a model "X 7/2"
            // ends as the prefix plus "X7v2".
            LEGACY_DEVICE_TYPE_NAME = stripPunctuation(szModel);
        }

        // The path after the first "/" becomes the server path, e.g. "a/b" gives "/a/b"; this
        // static field is written on every construction, so the last client built sets the value
        // for all.
        if (szHost.length > 1) {
            EAS.ACTIVESYNC_PATH = "/" + szHost[1];
        } else {
            EAS.ACTIVESYNC_PATH = "/Microsoft-Server-ActiveSync";
        }
        // Keeps the text before the first ":", so "host:8443" gives "host"; the port is taken from
        // the "Port" property instead.
        szPort = szHost[0].split(":", 2)[0];

        // mHostUrl receives the host name with any ":port" part removed.
        mHostUrl = (null == szPort ? szHost[0] : szPort);
        mLocale = Locale.getDefault();
        mAcceptMultiPart = accountInfo.getProperty("MS-ASAcceptMultiPart");
        mPolicyKey = accountInfo.getProperty("X-MS-PolicyKey");

        mRoundTripId = accountInfo.getProperty("RoundTripId");
        mDeviceType = makeupDeviceType(accountInfo.getProperty("DeviceType"));
        mDeviceId = makeupDeviceId(accountInfo.getProperty("DeviceId"));
        // The user agent depends only on PREFIX_DEVICE_AGENT and the version, e.g. "maker-X1" with
        // "1.0" gives "maker-X1/1.0".
        mUserAgent = makeupUserAgent(mDeviceType, "1.0");
        // May be null when there is no domain and either the user or password is missing.
        mUserCredentials = makeupUserCredentials(mDomain, mUserId, mPassword);

        log.info("Host = " + mHostUrl);
        log.info("Username = " + mUserId);
        log.info("DeviceId = "+ mDeviceId);
        log.info("DeviceType = " + mDeviceType);

        // Create a request style
        final HttpParams httpParams = new BasicHttpParams();
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
        // Disabling Expect: 100-continue sends request bodies at once instead of waiting for an
        // interim server reply.
        HttpProtocolParams.setUseExpectContinue(httpParams, false);

        // Set connection and socket timeout
        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
        // Both connect and read timeouts start at 60 s here; discovery resets the read timeout to
        // this value before it sends.
        HttpConnectionParams.setSoTimeout(httpParams, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

        if (TextUtils.isEmpty(szClientCert)) {
            szClientCert = null;
        }

        // Setup the port
        mPort = Integer.parseInt(accountInfo.getProperty("Port", mUseSSL || mUseTrustSSL ? "443" : "80"));

        // Set the scheme registry
        mConnManager = ExchangeService.getClientConnectionManager(mContext, false, mPort, mUseSSL, mUseTrustSSL, szClientCert);
        if (mUseSSL || mUseTrustSSL) {
            // The scheme name comes from the same two flags and certificate alias that were passed
            // to getClientConnectionManager just above.
            final String szScheme = EmailClientConnectionManager.makeScheme(mUseSSL, mUseTrustSSL, szClientCert);
            mTarget = new HttpHost(mHostUrl, mPort, szScheme);
            // With SSL enabled and a null context no client is created; discovery then returns
            // null and execute throws "HttpClient is null".
            mHttpClient = (null == mContext ? null : new DefaultHttpClient(mConnManager, httpParams));
        }
        else {
            mTarget = new HttpHost(mHostUrl, mPort, "http");
            mHttpClient = new DefaultHttpClient(mConnManager, httpParams);
        }

        // Discover command option of the server and its policy
        String szDiscoverVersion = accountInfo.getProperty("MS-ASProtocolVersion");
        // These values come from an earlier discovery that was stored in the map, and are replaced
        // only if discovery runs now.
        String szDiscoverSAVersion = accountInfo.getProperty("MS-Server-ActiveSync");
        String szProVision = accountInfo.getProperty("Provision");
        String szSettings = accountInfo.getProperty("Settings");
        String szPing = accountInfo.getProperty("Ping");
        String szFolderOps = accountInfo.getProperty("FolderOperations");
        // Discovery runs only when no protocol version is stored; if a version is present, the
        // other stored values are used as they are, even when missing.
        if(null == szDiscoverVersion){
            CommandOptionValue value = discoverCommandOptions();
            // A null result, which happens when no HTTP client exists, leaves the stored values
            // from the map in place.
            if(null != value){
                szDiscoverVersion = value.mProtocol;
                szDiscoverSAVersion = value.mServerAS;
                szProVision = value.mProvisioinUse;
                szSettings = value.mSettingUse;
                szPing = value.mPingUse;
                szFolderOps = value.mFolderOpsUse;

            }
            // Only non-null results are written back; a command not reported now leaves any
            // earlier stored flag in the map, and that flag is what the field reads below pick up.
            if(null != szDiscoverVersion) {
                accountInfo.setProperty("MS-ASProtocolVersion", szDiscoverVersion);
            }
            if(null != szDiscoverSAVersion) {
                accountInfo.setProperty("MS-Server-ActiveSync", szDiscoverSAVersion);
            }
            if(null != szProVision) {
                accountInfo.setProperty("Provision", szProVision);
            }
            if(null != szSettings) {
                accountInfo.setProperty("Settings", szSettings);
            }			
            if(null != szPing) {
                accountInfo.setProperty("Ping", szPing);
            }			
            if(null != szFolderOps) {
                accountInfo.setProperty("FolderOperations", szFolderOps);
            }
        }

        // The version string comes from the map or from discovery; EASVersion.getInstance is
        // declared to throw EASVersionException.
        mProtocolVersion = EASVersion.getInstance(szDiscoverVersion);
        // These are read back from the map, not from the local variables, so an earlier stored
        // value survives when discovery reported nothing.
        mSASVersion = accountInfo.getProperty("MS-Server-ActiveSync");
        mProvisionUse = accountInfo.getProperty("Provision");
        mSettingsUse = accountInfo.getProperty("Settings");
        mPingUse = accountInfo.getProperty("Ping");
        mFolderOpsUse = accountInfo.getProperty("FolderOperations");
    } 

    /**
     * Constructor to setup all binding info such as credential, host, port, ..., Request
     * protocol supported from client
     * 
     * @param context Application context
     * @param accountInfo Types dictionary with binding information
     * @throws EASClientException
     * @throws EASVersionException 
     * @throws MalformedURLException
     * @throws ProtocolException
     * @throws ClientProtocolException
     * @throws HttpResponseException 
     * @throws SSLException
     * @throws UnknownHostException
     * @throws SocketException
     * @throws SocketTimeoutException
     * @throws InterruptedIOException
     * @throws IOException
     */
    public EASClient(Context context, Properties accountInfo) throws EASClientException, EASVersionException, MalformedURLException, ProtocolException, ClientProtocolException, HttpResponseException, SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException, IOException {
        // Passes a null notifier, so the onRequestPrepared and onRequestExecuted hooks do nothing
        // for this client.
        this(context, accountInfo, null);
    }

    /**
     * Sends one options request and maps the response into a CommandOptionValue; it returns null
     * when no HTTP client exists, and it throws when the response arrives only through the
     * exception paths.
     */
    private CommandOptionValue discoverCommandOptions() throws EASClientException, MalformedURLException, ProtocolException, ClientProtocolException, HttpResponseException, SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException, IOException {
        CommandOptionValue value = null;
        RequestOptions requestOption = new RequestOptions(mHostUrl, mUserAgent, mUserCredentials);
        log.debug(requestOption);
        HttpResponse response = null;
        ResponseOptions responseOptions = null;

        // The network check is skipped when there is no context.
        if (null != mContext && !Utils.isNetworkConnected(mContext)) {
            throw new SocketException("Network is disconnected...");
        }
        if(null != mHttpClient){
            final HttpParams p = mHttpClient.getParams();
            // Sets the discovery read timeout to 60 s on the client's shared parameters before
            // sending.
            HttpConnectionParams.setSoTimeout(p, CONNECTION_TIMEOUT);
            mHttpClient.setParams(p);
            // This value goes only to the notifier hooks; it does not change the socket timeouts.
            int nTimeoutFlush = 60000; //in ms
            try{
                // Taken before sending so the connection manager can tell whether a client
                // certificate was requested during this exchange.
                final long reqTime = System.currentTimeMillis();

                try {
                    onRequestPrepared(requestOption, nTimeoutFlush);
                    response = mHttpClient.execute(mTarget, requestOption);
                    // Both conditions must hold: status 401 or 403 and an unmet certificate
                    // request seen since reqTime; a plain 401 falls through to ResponseOptions.
                    if (EASClient.isAuthError(response.getStatusLine().getStatusCode()) && mConnManager.hasDetectedUnsatisfiedCertReq(reqTime)) {
                        throw  new EASClientException("ClientCert Requested", 256);
                    }
                    responseOptions = new ResponseOptions(response);
                    log.debug(responseOptions);
                }
                finally {
                    // Runs even when execute threw, in which case the notifier receives a null
                    // response.
                    onRequestExecuted(requestOption, response, nTimeoutFlush);
                }
            }
            catch (SocketException e) {
                throw e;
            }
            catch (SocketTimeoutException e) {
                throw e;
            }
            catch (InterruptedIOException e) {
                throw e;
            }
            catch (UnknownHostException e) {
                throw e;
            }
            catch (SSLException e) {
                throw e;
            }
            catch (HttpResponseException e) {
                // 451 is the redirect error code
                if (null != response && 451 == e.getStatusCode()) {
                    // A 451 with a response is turned into a RedirectException carrying the host
                    // taken from that response by Utils.checkRedirectHost.
                    throw new Exceptions.RedirectException(e, Utils.checkRedirectHost(response));
                }
                throw e;
            }
            catch (ClientProtocolException e) {
                throw e;
            }
            catch (IOException e) {
                // Catches the remaining I/O errors after their more specific subclasses above; the
                // EASClientException thrown at the certificate check is not caught here and
                // propagates unchanged.
                throw e;
            }
            catch (RuntimeException e) {
                // Unchecked failures, for example from parsing the response, are wrapped into the
                // checked EASClientException.
                throw new EASClientException(e);
            }
            finally{
                // Runs after every discovery attempt, whether it succeeded or failed.
                ExchangeService.closeUnusedConnections(mConnManager);
            }

            String szProVision = null;
            String szSettings = null;
            String szPing = null;
            String szFolderOps= null;

            // Matching is a case-insensitive substring test on the command list, so a command name
            // that appears inside another listed name also counts.
            final String szCommanList = responseOptions.getProtocolCommands();
            if (null != szCommanList) {
                if (szCommanList.toUpperCase().contains(EASCommandBase.EASCommand.PROVISION.description().toUpperCase())) {
                    // Each flag is either "T" or left null; this method never produces "F".
                    szProVision = "T";
                }
                if (szCommanList.toUpperCase().contains(EASCommandBase.EASCommand.SETTINGS.description().toUpperCase())) {
                    szSettings = "T";
                }
                if (szCommanList.toUpperCase().contains(EASCommandBase.EASCommand.PING.description().toUpperCase())) {
                    szPing = "T";
                }
                // Folder operations count as supported if any one of create, delete or update is
                // listed.
                if (szCommanList.toUpperCase().contains(EASCommandBase.EASCommand.FOLDER_CREATE.description().toUpperCase()) 
                        || szCommanList.toUpperCase().contains(EASCommandBase.EASCommand.FOLDER_DELETE.description().toUpperCase()) 
                        || szCommanList.toUpperCase().contains(EASCommandBase.EASCommand.FOLDER_UPDATE.description().toUpperCase())) {
                    szFolderOps = "T";
                }
            }

            // Version and server ActiveSync version come straight from the response getters and
            // may be null.
            value = new CommandOptionValue(responseOptions.getVersion(), responseOptions.getSAVersion(),
                    szProVision, szSettings, szPing, szFolderOps);
        }
        return value;
    }

    /**
     * Holds one discovery result for the constructor; a null field means the server did not report
     * that value or command.
     */
    private static class CommandOptionValue
    {

        public String mProtocol;
        public String mServerAS;
        public String mProvisioinUse;
        public String mSettingUse;
        public String mPingUse;
        public String mFolderOpsUse;

        public CommandOptionValue(String szProtocol, String szServerAS, String sziProvision, String szSetting, String szPing, String szFolderOps)
        {
            mProtocol = szProtocol;
            mServerAS = szServerAS;
            mProvisioinUse = sziProvision;
            mSettingUse = szSetting;
            mPingUse = szPing;
            mFolderOpsUse = szFolderOps;
        }
    }

    /**
     * Only 401 and 403 count; every other status code returns false.
     */
    public static boolean isAuthError(int nStatusCode) {
        return ( 401 == nStatusCode || 403 == nStatusCode);
    }

    /**
     * Executes the specified request
     * @param req the request to execute
     * @return the server response represented an instance of HttpResponse
     * @throws EASClientException 
     * @throws IOException 
     * @throws InterruptedIOException 
     * @throws SocketTimeoutException 
     * @throws SocketException 
     * @throws SSLException 
     * @throws UnknownHostException 
     */
    public HttpResponse execute(EASRequest req) throws EASClientException, UnknownHostException, SSLException, SocketException, SocketTimeoutException, InterruptedIOException, IOException {
        // -1 tells the two-argument execute to choose the read timeout from the request type.
        return execute(req, -1);
    }

    /**
     * Forwards to the notifier when one is set; within this class it is called only by
     * discoverCommandOptions.
     */
    private void onRequestPrepared(final HttpRequestBase req, final int nTimeoutFlush){
        if(null != mNotifier){
            mNotifier.onRequestPrepared(req, nTimeoutFlush);
        }
    }

    private void onRequestExecuted(final HttpRequestBase req, final HttpResponse resp, final int nTimeoutFlush){
        if(null != mNotifier){
            mNotifier.onRequestExecuted(req, resp, nTimeoutFlush);
        }
    }

    /**
     * Executes the specified request with the specified timeout
     * @param req the request to execute
     * @param timeout specified timeout
     * @return the server response represented by HttpResponse
     * @throws EASClientException 
     * @throws IOException 
     * @throws InterruptedIOException 
     * @throws SocketTimeoutException 
     * @throws SocketException 
     * @throws SSLException 
     * @throws UnknownHostException 
     */
    public HttpResponse execute(EASRequest req, int timeout) throws EASClientException, UnknownHostException, SSLException, SocketException, SocketTimeoutException, InterruptedIOException, IOException {
        // Fails before touching the client when a context is present and reports no connection.
        if (null != mContext && !Utils.isNetworkConnected(mContext)) {
            throw new SocketException("Network is disconnected...");
        }

        HttpResponse response = null;
        if(null == mHttpClient){
            throw new EASClientException("HttpClient is null");
        }
        // -1 maps RequestPing to 30 min, RequestSync to 3 min, RequestActivate to 30 s and
        // RequestFolderSync to 2 min; any other type keeps the read timeout already on the shared
        // parameters, which is the last one set by an earlier call or discovery.
        if(timeout == -1){
            HttpParams p = mHttpClient.getParams();
            int nTimeout = -1;
            if(req instanceof RequestPing){
                nTimeout = 1800000;
            }
            else if(req instanceof RequestSync){
                nTimeout = 180000;
            }
            else if(req instanceof RequestActivate){
                nTimeout = 30000;
            }
            else if(req instanceof RequestFolderSync){
                nTimeout = 120000;
            }

            if(nTimeout != -1){
                HttpConnectionParams.setSoTimeout(p, nTimeout);
                mHttpClient.setParams(p);
            }
        }
        else{
            // Any value other than -1 is applied as given; in HttpClient a read timeout of 0 means
            // wait without limit.
            HttpParams p = mHttpClient.getParams();
            HttpConnectionParams.setSoTimeout(p, timeout);
            mHttpClient.setParams(p);
        }

        try {
            // Recorded before sending so the certificate check below only considers requests seen
            // during this call.
            final long reqTime = System.currentTimeMillis();
            response = mHttpClient.execute(mTarget, req);
            if (EASClient.isAuthError(response.getStatusLine().getStatusCode()) && mConnManager.hasDetectedUnsatisfiedCertReq(reqTime)) {
                throw  new EASClientException("ClientCert Requested", 256);
            }
        } catch (EASClientException e) {
            throw e;
        } catch (SocketException e) {
                throw e;
        } catch (UnknownHostException e) {
            throw e;
        } catch (SSLException e) {
            throw e;
        } catch (SocketTimeoutException e) {
            throw e;
        } catch (InterruptedIOException e) {
            throw e;
        } catch (ClientProtocolException e) {
            // Unlike discovery, which rethrows it unchanged, this path wraps
            // ClientProtocolException into EASClientException.
            throw new EASClientException(e);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Every remaining checked or unchecked exception, and any Error below, reaches the
            // caller as an EASClientException.
            throw new EASClientException(e);
        } catch (Error e) {
            throw new EASClientException(e);
        } finally {
            // Runs on success and failure alike, just as in discoverCommandOptions.
            ExchangeService.closeUnusedConnections(mConnManager);
        }
        return response;
    }

    /** Aborts the request in progress and closes the connections it leaves idle. */
    public void abort(EASRequest req) {
        // A null request skips the abort, but unused connections are still closed.
        if (req != null) {
            req.abort();
        }
        ExchangeService.closeUnusedConnections(mConnManager);
    }

    /**
     * The argument is replaced by the static LEGACY_DEVICE_TYPE_NAME, so the result is the same
     * for every instance in the process.
     */
    private String makeupDeviceType(String deviceType) {
        // For backward compatible with the already registered users.
        deviceType = LEGACY_DEVICE_TYPE_NAME;
        return deviceType;
    }

    /**
     * Uses the given id if any; otherwise it asks the TelephonyManager, but only when a context
     * exists.
     */
    private String makeupDeviceId(String deviceId) {
        if (null == deviceId && mContext != null) {
            TelephonyManager manager = (TelephonyManager)mContext.
                    getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = manager.getDeviceId();
        }
        // A null or empty id from both sources falls back to a fixed digit string.
        if (null == deviceId || deviceId.length() == 0)
        {
            deviceId = "000000000000000";
        }
        // Drops everything except ASCII letters and digits, e.g. "12-34 56" becomes "123456".
        deviceId = deviceId.replaceAll("[^A-Za-z0-9]", "");
        // Caps the id at 17 characters; shorter ids are returned whole.
        return deviceId.length() > 17 ? deviceId.substring(0, 17) : deviceId;
    }

    private String makeupUserAgent(String deviceModel, String  applicationVersion) {
        return PREFIX_DEVICE_AGENT + "/" + applicationVersion;
    }

    private String makeupUserCredentials(String domain, String username, String password) {
        return  (null != domain ? new String(Base64.encode((domain + "\\" + username + ":" + password).getBytes(), Base64.NO_WRAP)) : (null != username && null != password ? new String(Base64.encode((username + ":" + password).getBytes(), Base64.NO_WRAP)) : null));
    }

    /**
     * Keeps the leading run of digits and dots, e.g. "4.1.2ab" gives "4.1.2"; a value that starts
     * with a letter gives an empty string.
     */
    private static String stripVersionSuffix(final String szVer) {
        String szRet = szVer;
        final int n = szRet.length();
        for (int nInd = 0; nInd < n; ++nInd) {
            final char ch = szRet.charAt(nInd);
            if (!Character.isDigit(ch) && ch != '.') {
                szRet = szRet.substring(0, nInd);
                break;
            }
        }
        return szRet;
    }

    /**
     * Keeps letters and digits only (Character.isLetter also accepts non-ASCII letters) and turns
     * a "/" right after a digit into "v", e.g. "7/2" gives "7v2" while "a/2" gives "a2".
     */
    private static String stripPunctuation(final String szInput) {
        final int n = szInput.length();
        final StringBuilder sb = new StringBuilder(n);
        boolean bPrevIsDigit = false;

        for (int nInd = 0; nInd < n; ++nInd) {
            char ch = szInput.charAt(nInd);
            if (ch == '/' && bPrevIsDigit) {
                ch = 'v';
            }
            // Tested on the possibly replaced character, so the "v" from a converted "/" counts as
            // a non-digit for the next step.
            bPrevIsDigit = Character.isDigit(ch);
            if (bPrevIsDigit || Character.isLetter(ch)) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
