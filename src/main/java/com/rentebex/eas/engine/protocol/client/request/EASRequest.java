/*
 * Builds the HTTP POST that each ActiveSync request in this package sends. The constructor copies
 * the EASClient's connection state into headers through setHeaders. Subclasses later call setURI,
 * which turns the command and their optional identifiers into the query string. Subclasses
 * override getCommand and the nullable getters, and a null result leaves that query parameter out.
 * mBody holds a readable copy of the body, which toString prints after the request line and
 * headers.
 */
package com.rentebex.eas.engine.protocol.client.request;

import android.text.TextUtils;

import com.rentebex.eas.engine.protocol.EAS;
import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import junit.framework.Assert;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.Header;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * @brief Base class of the ActiveSync requests.
 */
abstract public class EASRequest extends HttpPost {

    @SuppressWarnings("unused")
    protected static final Log log = AndLogFactory.getLog(EASRequest.class);

    /**
     * Supplies the values for both the headers and the query string; it must be non-null because
     * setHeaders reads its fields during construction.
     */
    protected EASClient mClient;

    /**
     * Readable text of the body, returned by the base getRequestBody; null means toString shows no
     * body.
     */
    protected String mBody;

    /*
     * @param client Instance of EASClient
     */
    public EASRequest(EASClient client) {
        // Must be assigned before setHeaders, which reads the version, locale, user agent, policy
        // key, host and credentials from it.
        mClient = client;

        // setHeaders also calls getCommand, so an override runs before the subclass constructor
        // body and must not depend on instance fields that constructor sets; the shown overrides
        // return static constants.
        setHeaders();

        // Subclasses that carry a body set this member themselves.
        mBody = null;

        // ActiveSync requires HTTP/1.1
        Assert.assertEquals("ActiveSync Protocol works on HTTP/1.1 only...", getProtocolVersion(), HttpVersion.HTTP_1_1);
    }

    // Convert the command and user info to a query string and
    // set URI for our client
    protected void setURI() throws SetURIException {
        // mandatory info
        final String userId = mClient.mUserId;
        final String deviceId = mClient.mDeviceId;
        final String deviceType = mClient.mDeviceType;
        @SuppressWarnings("unused")
        final EASVersion mProtocolVersion = mClient.mProtocolVersion;
        // Feeds the Cmd parameter; description() is called on it, so a subclass must return a
        // non-null command.
        final EASCommandBase.EASCommand command = getCommand();

        // optional info
        final String attachmentName = getAttachmentName();
        final String collectionId = getCollectionId();
        final String collectionName = getCollectionName();
        final String itemId = getItemId();
        final String longId = getLongId();
        final String occurrence = getOccurrence();
        final String parentId = getParentId();
        final Boolean saveInSent = getSaveInSent();

        try {
            final List<NameValuePair> params = new ArrayList<NameValuePair>();

            // mandatory parameters
            params.add(new BasicNameValuePair("Cmd", URLEncoder.encode(command.description())));
            params.add(new BasicNameValuePair("User", URLEncoder.encode(userId)));
            params.add(new BasicNameValuePair("DeviceId", URLEncoder.encode(deviceId)));
            params.add(new BasicNameValuePair("DeviceType", URLEncoder.encode(deviceType)));

            // parameters by case
            if (attachmentName != null) {
                params.add(new BasicNameValuePair("AttachmentName", attachmentName));
            }
            // LongId takes the place of CollectionId and ItemId: when a subclass returns a long
            // id, those two are dropped even if set.
            if (collectionId != null && longId == null) {
                params.add(new BasicNameValuePair("CollectionId", collectionId));
            }
            if (collectionName != null) {
                params.add(new BasicNameValuePair("CollectionName", collectionName));
            }
            if (itemId != null && longId == null) {
                params.add(new BasicNameValuePair("ItemId", itemId));
            }
            if (longId != null) {
                params.add(new BasicNameValuePair("LongId", longId));
            }
            if (occurrence != null) {
                params.add(new BasicNameValuePair("Occurrence", occurrence));
            }
            if (parentId != null) {
                params.add(new BasicNameValuePair("ParentId", parentId));
            }
            // Only Boolean.TRUE adds SaveInSent=T; false, which the base getter returns, and null
            // both leave it out.
            if (saveInSent != null && saveInSent) {
                params.add(new BasicNameValuePair("SaveInSent", "T"));
            }

            // UrlEncodedFormEntity joins the pairs as name=value separated by '&' and encodes
            // them; its content is read back as a single line of text.
            String queryString = new BufferedReader(
                    new InputStreamReader(new UrlEncodedFormEntity(params, "UTF-8").getContent()))
                    .readLine();
            // readLine returns null on empty content, which is treated here as an empty query.
            if (queryString == null) {
                queryString = "";
            }

            // undo the encoding of ':' and the double encoding of '%'
            final String code = ":";
            final String codedCode = "%3A";
            final String codedPercent = "%25";
            final String percent = "%";
            // ':' is restored from %3A and %25 back to '%', so ItemId 5:12 is sent as ItemId=5:12
            // and the mandatory values keep only their first encoding.
            setURI(URI.create(EAS.ACTIVESYNC_PATH + "?" + queryString.replace(codedCode, code)
                    .replace(codedPercent, percent)));

        } catch (IOException e) {
            // Reading the entity content is the IOException source here; callers receive it as
            // SetURIException.
            throw new SetURIException(e);
        }
    }

    /**
     * Runs once, from the constructor, so client values that change later are not reflected in
     * this request's headers.
     */
    private void setHeaders() {
        final EASVersion version = mClient.mProtocolVersion;
        final Locale locale = mClient.mLocale;

        // Accept-Language is not sent to AS 12.1 servers.
        if (version.compareTo(EASVersion.EAS_12_1) != 0) {
            // Locale.toString uses '_' where the header uses '-', e.g. en_US becomes en-US; the
            // header is skipped for EAS 12.1 or a null locale.
            if (locale != null) {
                addHeader("Accept-Language", locale.toString().replace('_', '-'));
            }
        }
        setHeader("User-Agent", mClient.mUserAgent);
        final String acceptMultiPart_custom = mClient.mAcceptMultiPart;
        if (acceptMultiPart_custom != null) {
            addHeader("MS-ASAcceptMultiPart", acceptMultiPart_custom);
        }

        // MS-ASProtocolVersion is added only when the command has a non-empty description.
        final String cmdName = getCommand().description();
        if (cmdName != null && cmdName.length() > 0) {
            addHeader("MS-ASProtocolVersion", version.toString());
        }
        // TextUtils.isEmpty covers both null and an empty key, so an empty X-MS-PolicyKey is never
        // sent.
        final String policyKey = mClient.mPolicyKey; // last used policy key
        if (!TextUtils.isEmpty(policyKey)) {
            addHeader("X-MS-PolicyKey", policyKey);
        }
        // updates host header
        setHeader("Host", mClient.mHostUrl);
        // The stored credentials follow "Basic " exactly as held by the client; no encoding is
        // done here.
        if (mClient.mUserCredentials != null) {
            setHeader("Authorization", "Basic " + mClient.mUserCredentials);
        }
        // EASRequestWithRfc822Body replaces this with Close after the base constructor returns.
        setHeader("Connection", "Keep-Alive");
        setHeader("x-att-deviceid", EASClient.ATT_CUSTOM_DEVICE_ID);
    }

    /**
     * Returns null here; the concrete requests override it, because setHeaders and setURI call
     * description() on the result.
     */
    public EASCommandBase.EASCommand getCommand() {
        return null;
    }

    /**
     * The optional getters return null here, which leaves their query parameters out; subclasses
     * override only those their command uses.
     */
    protected String getAttachmentName() {
        return null;
    }

    protected String getCollectionId() {
        return null;
    }

    protected String getCollectionName() {
        return null;
    }

    protected String getItemId() {
        return null;
    }

    protected String getLongId() {
        return null;
    }

    protected String getOccurrence() {
        return null;
    }

    protected String getParentId() {
        return null;
    }

    /**
     * Returns false rather than null; setURI treats both as absent.
     */
    protected Boolean getSaveInSent() {
        return false;
    }

    /*
     * String methods for debugging - to know what we are sending without
     * running tcpdump
     */
    public String getRequestBody() {
        // Body subclasses override this to build or read their own text.
        return mBody;
    }

    @Override
    public String toString() {
        // Follows the wire layout for logging: request line and each header, each ending in CRLF,
        // then a blank line and the body when there is one.
        final StringBuffer sb = new StringBuffer();
        sb.append(getRequestLine());
        sb.append("\r\n");
        for (final Header element : getAllHeaders()) {
            sb.append(element);
            sb.append("\r\n");
        }
        final String body = getRequestBody();
        if (body != null) {
            sb.append("\r\n");
            sb.append(body);
        }
        return sb.toString();
    }

    /**
     * Filled once when the class loads; Locale equality includes the country, so language-only and
     * language-country keys are separate entries.
     */
    static private HashMap<Locale, Short> sLocaleIDs = new HashMap<Locale, Short>();

    static {
        sLocaleIDs.put(Locale.CHINESE, (short) 2052); // zh
        sLocaleIDs.put(Locale.ENGLISH, (short) 1033); // en
        sLocaleIDs.put(Locale.FRENCH, (short) 1036); // fr
        sLocaleIDs.put(Locale.GERMAN, (short) 1031); // de
        sLocaleIDs.put(Locale.ITALIAN, (short) 1040); // it
        sLocaleIDs.put(Locale.JAPANESE, (short) 1041); // ja
        sLocaleIDs.put(Locale.KOREAN, (short) 1042); // ko
        sLocaleIDs.put(new Locale("nl"), (short) 1043); // nl
        sLocaleIDs.put(new Locale("pl"), (short) 1045); // pl
        sLocaleIDs.put(new Locale("cs"), (short) 1029); // cs
        sLocaleIDs.put(new Locale("es"), (short) 3082); // es (Spain)
        sLocaleIDs.put(new Locale("ru"), (short) 1049); // ru
        sLocaleIDs.put(new Locale("cs", "CZ"), (short) 1029); // cs (Czech
                                                              // Republic)
        sLocaleIDs.put(new Locale("de", "AT"), (short) 3079); // de (Austria -
                                                              // German)
        sLocaleIDs.put(new Locale("de", "CH"), (short) 2055); // de (Switzerland
                                                              // - German)
        sLocaleIDs.put(new Locale("de", "DE"), (short) 1031); // de (Germany)
        sLocaleIDs.put(new Locale("de", "LI"), (short) 5127); // de
                                                              // (Liechtenstein -
                                                              // German)
        sLocaleIDs.put(new Locale("en", "AU"), (short) 3081); // en (Australia)
        sLocaleIDs.put(new Locale("en", "CA"), (short) 4105); // en (Canada)
        sLocaleIDs.put(new Locale("en", "GB"), (short) 2057); // en (United
                                                              // Kingdom)
        sLocaleIDs.put(new Locale("en", "NZ"), (short) 5129); // en (New
                                                              // Zealand)
        sLocaleIDs.put(new Locale("en", "SG"), (short) 18441); // en (Singapore)
        sLocaleIDs.put(new Locale("en", "US"), (short) 1033); // en (US)
        sLocaleIDs.put(new Locale("es", "ES"), (short) 3082); // es (Spain -
                                                              // Modern)
        sLocaleIDs.put(new Locale("fr", "BE"), (short) 2060); // fr (Belgium)
        sLocaleIDs.put(new Locale("fr", "CA"), (short) 3084); // fr (Canada)
        sLocaleIDs.put(new Locale("fr", "CH"), (short) 4108); // fr(Switzerland
                                                              // )
        sLocaleIDs.put(new Locale("fr", "FR"), (short) 1036); // fr (France)
        sLocaleIDs.put(new Locale("it", "CH"), (short) 2064); // it(Switzerland)
        sLocaleIDs.put(new Locale("it", "IT"), (short) 1040); // it (Italy)
        sLocaleIDs.put(new Locale("ja", "JP"), (short) 1041); // ja (Japan)
        sLocaleIDs.put(new Locale("ko", "KR"), (short) 1042); // ko (Korea)
        sLocaleIDs.put(new Locale("nl", "BE"), (short) 2067); // nl (Belgium)
        sLocaleIDs.put(new Locale("nl", "NL"), (short) 1043); // nl
                                                              // (Netherlands)
        sLocaleIDs.put(new Locale("pl", "PL"), (short) 1045); // pl (Poland)
        sLocaleIDs.put(new Locale("ru", "RU"), (short) 1049); // ru (Russia)
        sLocaleIDs.put(new Locale("zh", "CN"), (short) 2052); // zh (Simplified
                                                              // Chinese)
        sLocaleIDs.put(new Locale("zh", "TW"), (short) 1028); // zh (Traditional
                                                              // Chinese)

    }

}
