/*
 * Builds SncRequest objects for the provisioning gateway. The requests cover the PIN request,
 * device verification, token fetch and refresh, endpoint list, add, modify and delete, sync-all,
 * tags, and profile read, update and exchange deletion. Every builder first reads the phone MDN
 * and returns null when it is null or empty, so callers must check for null. Each builder then
 * joins the stored gateway base with a fixed path, picks the HTTP method, and fills mHeaders with
 * a scheme word plus Base64 of the MDN alone, of MDN:PIN, or of MDN:token. Bodies, where present,
 * are XML assembled by hand with StringBuilder. Because PIN and token are read from
 * SncAccountPrefs at build time, a request carries whatever credential was stored when it was
 * built.
 */
package com.motorola.hux.sncclient.protocol;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.motorola.hux.sncclient.protocol.SncRequest.HTTP_METHOD;
import com.motorola.hux.sncclient.utils.SncAccountPrefs;
import com.motorola.hux.sncclient.utils.SncUtils;

import java.util.Iterator;

/**
 * Holds no state besides the Context. Each call re-reads MDN, PIN, token and gateway, so a
 * credential newly stored in SncAccountPrefs is picked up by the next build without creating a new
 * builder.
 */
public class CommandBuilder {

    /**
     * Scheme words that start the header value. The number matches the path segment: 1 goes with
     * an MDN-only credential on the authOne path, 2 with MDN:PIN on authTwo paths, and 3 with
     * MDN:token on authThree paths. The trailing space separates the word from the Base64 text
     * appended after it.
     */
    private static final String SNC_BASIC1 = "sncBasic1 ";
    private static final String SNC_BASIC2 = "sncBasic2 ";
    private static final String SNC_BASIC3 = "sncBasic3 ";
    /**
     * Namespace declaration written as a raw attribute into the opening tag of the getToken and
     * endpoint bodies. It binds the ns2 prefix used by the ns2:sncEndpoint root.
     */
    private static final String SNC_XML_STRING = "xmlns:ns2=\"http://vzws/snc/endpoints/request\"";
    /**
     * Prolog placed at the very start of every XML body, with nothing between it and the root
     * element.
     */
    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    /**
     * Element and attribute names that are spliced by hand between '<', spaces and '="'. Each must
     * therefore stay a plain XML name with no characters that need quoting.
     */
    private static final String SNC_END_POINT_TAG = "sncEndpoint";
    private static final String SNC_GET_TOKEN_TAG = "sncGetToken";
    private static final String SNC_SERVICES = "sncServices";
    private static final String SNC_SERVICE = "sncService";
    private static final String SNC_USER_END_POINT_ID = "userEndpointId";
    private static final String SNC_END_POINT_ID = "endpointId";
    private static final String SNC_EMAIL_ADDRESS = "email";
    private static final String SNC_EMAIL_PASSWORD = "password";
    private static final String SNC_ACCOUNT_NAME = "accountName";
    private static final String SNC_DISPLAY_NAME = "displayName";
    private static final String SNC_SERVICE_ID = "serviceId";
    private static final String SNC_UPDATE_PROFILE_TAG = "sncUpdateProfile";

    /**
     * Paths appended directly to the gateway base string. The authOne, authTwo or authThree
     * segment decides which header scheme the builder pairs with it.
     */
    private static final String SYNC_ALL_CMD = "/snc/user/authThree/syncAll";
    private static final String GET_USER_END_POINTS_CMD = "/snc/user/authThree/endpoints";
    private static final String GET_AVAILABLE_END_POINTS_CMD = "/snc/user/authThree/masterEndpoints";
    private static final String VERIFY_DEVICE_CMD = "/snc/user/authTwo/verifyDevice";
    private static final String GET_TOKEN_CMD = "/snc/user/authTwo/getToken";
    private static final String REFRESH_TOKEN_CMD = "/snc/user/authThree/refreshToken";
    private static final String GET_PIN_CMD = "/snc/user/authOne/getPIN/v2";
    private static final String GET_TAGS_CMD = "/snc/user/authThree/tags";

    /**
     * Read and update share the same path strings and are told apart only by the HTTP method. The
     * builders below use the /v2 forms for both.
     */
    private static final String GET_PROFILE_CMD = "/snc/user/authThree/provisioning/profile";
    private static final String GET_PROFILE_CMD_V2 = "/snc/user/authThree/provisioning/profile/v2";

    /**
     * Identical strings to the read paths above. buildUpdateProfile sends POST to the v2 form.
     */
    private static final String UPDATE_PROFILE_CMD = "/snc/user/authThree/provisioning/profile";
    private static final String UPDATE_PROFILE_CMD_V2 = "/snc/user/authThree/provisioning/profile/v2";

    /**
     * Target of buildDeleteExchangeProfile. That builder sends DELETE with an XML body naming the
     * exchange entry.
     */
    private static final String DELETE_PROFILE_CMD = "/snc/user/authThree/provisioning/exchange";

    /**
     * Used only to look up the MDN and the SncAccountPrefs values each time a build method runs.
     */
    private Context mContext;

    /**
     * Only stores the context. No lookups happen until a build method is called.
     */
    public CommandBuilder(Context ctx) {
        mContext = ctx;
    }

    // Escapes user-supplied text for use inside an XML attribute value
    private static String escapeXml(Object value) {
        // htmlEncode turns <, >, &, ' and " into entities, so the result can sit inside either
        // quote style. For example, a"b&c becomes a&quot;b&amp;c. String.valueOf turns a null
        // field into the four letters "null", which are then sent as the value.
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Authenticates with the MDN alone, as a bodyless GET on the authOne PIN path. Returns null
     * when no usable MDN is available.
     */
    public SncRequest buildGetPinRequest() {
        SncRequest req = null;
        String mdn = SncUtils.getPhoneMdn(mContext);
        if (mdn != null && !mdn.isEmpty()) {
            req = new SncRequest();
            req.mUrl = SncAccountPrefs.getProvisioningGateway(mContext) + GET_PIN_CMD;
            // Example: MDN "12" encodes to "MTI=", giving the header "sncBasic1 MTI=". NO_WRAP
            // keeps the Base64 on one line, because a line break would split the header value.
            // getBytes uses the platform default charset.
            String mdn_base64 = Base64.encodeToString(mdn.getBytes(), Base64.NO_WRAP);
            req.mHeaders = SNC_BASIC1 + mdn_base64;
            req.mBody = null;
            req.mHttpMethod = HTTP_METHOD.HTTP_GET;
        }
        return req;
    }

    /**
     * Bodyless GET on the authTwo verify path. The credential is MDN:PIN under sncBasic2.
     */
    public SncRequest buildVerifyDeviceRequest() {
        SncRequest req = null;
        String mdn = SncUtils.getPhoneMdn(mContext);
        if (mdn != null && !mdn.isEmpty()) {
            req = new SncRequest();
            req.mUrl = SncAccountPrefs.getProvisioningGateway(mContext) + VERIFY_DEVICE_CMD;
            // The PIN is read fresh from prefs each call. If it is null, string concatenation
            // places the four letters "null" after the colon.
            String pin = SncAccountPrefs.getPin(mContext);
            String mdn_pin = mdn + ":" + pin;
            // Example: MDN "12" and PIN "34" join to "12:34", which encodes to "MTI6MzQ=", so the
            // header is "sncBasic2 MTI6MzQ=".
            String mdn_base64 = Base64.encodeToString(mdn_pin.getBytes(), Base64.NO_WRAP);
            req.mHeaders = SNC_BASIC2 + mdn_base64;
            req.mBody = null;
            req.mHttpMethod = HTTP_METHOD.HTTP_GET;
        }
        return req;
    }

    /**
     * POSTs an sncGetToken document describing one endpoint, using the same MDN:PIN credential as
     * buildVerifyDeviceRequest. userEndpoint, its mUserEndpointId and its mServiceInfo must be
     * non-null, since each is dereferenced.
     */
    public SncRequest buildGetTokenRequest(UserEndpoint userEndpoint) {
        SncRequest req = null;
        String mdn = SncUtils.getPhoneMdn(mContext);
        if (mdn != null && !mdn.isEmpty()) {
            // Body shape: <sncGetToken xmlns:ns2=... [userEndpointId] endpointId email password
            // accountName displayName><sncServices><sncService
            // serviceId="..."/>...</sncServices></sncGetToken>.
            StringBuilder xmlString = new StringBuilder();
            xmlString.append(XML_HEADER); // <?xml version=""
            xmlString.append('<');
            xmlString.append(SNC_GET_TOKEN_TAG); // <sncGetToken

            // Spaces on both sides of the namespace attribute keep it apart from the tag name and
            // from the first real attribute.
            xmlString.append(" ");
            xmlString.append(SNC_XML_STRING);
            xmlString.append(" ");
            // When the id is empty, the attribute is left out entirely instead of being sent as
            // userEndpointId="". In that case the body goes straight to endpointId.
            if (userEndpoint.mUserEndpointId.length() > 0) {
                xmlString.append(SNC_USER_END_POINT_ID);
                xmlString.append("=\"");
                xmlString.append(userEndpoint.mUserEndpointId + "\" ");
            }
            xmlString.append(SNC_END_POINT_ID);
            xmlString.append('=');
            xmlString.append('"');
            // Each attribute ends with a closing quote and a space so that the next name can
            // follow. The last attribute, displayName, drops the space before '>'.
            xmlString.append(userEndpoint.mProviderId + "\" ");

            xmlString.append(SNC_EMAIL_ADDRESS);
            xmlString.append('=');
            xmlString.append('"');
            // Free-text fields pass through escapeXml, so a quote or ampersand in them cannot end
            // the attribute early. The id fields are appended as they are.
            xmlString.append(escapeXml(userEndpoint.mEmailAddress) + "\" ");

            xmlString.append(SNC_EMAIL_PASSWORD);
            xmlString.append('=');
            xmlString.append('"');
            xmlString.append(escapeXml(userEndpoint.mPassword) + "\" ");

            xmlString.append(SNC_ACCOUNT_NAME);
            xmlString.append('=');
            xmlString.append('"');
            xmlString.append(escapeXml(userEndpoint.mAccountName) + "\" ");

            xmlString.append(SNC_DISPLAY_NAME);
            xmlString.append('=');
            xmlString.append('"');
            xmlString.append(escapeXml(userEndpoint.mDisplayName) + "\"");

            xmlString.append('>');

            xmlString.append('<');
            xmlString.append(SNC_SERVICES);
            xmlString.append('>');

            // Writes one self-closing sncService per list entry, in list order. Ids 7 and 9 give
            // <sncService serviceId="7"/><sncService serviceId="9"/>. An empty list still yields
            // an empty sncServices pair.
            for (int index = 0; index < userEndpoint.mServiceInfo.size(); index++) {
                xmlString.append('<');
                xmlString.append(SNC_SERVICE + " ");
                xmlString.append(SNC_SERVICE_ID + "=\"");
                xmlString.append(userEndpoint.mServiceInfo.get(index).mServiceId + "\"/>");
            }

            // Closing tags are literal strings, so they must be edited together with the tag
            // constants used in the opening tags.
            xmlString.append("</sncServices>");
            xmlString.append("</sncGetToken>");

            req = new SncRequest();
            req.mUrl = SncAccountPrefs.getProvisioningGateway(mContext) + GET_TOKEN_CMD;
            req.mHttpMethod = HTTP_METHOD.HTTP_POST;
            // The credential is MDN:PIN rather than a token, matching the authTwo path of this
            // call.
            String pin = SncAccountPrefs.getPin(mContext);
            String mdn_pin = mdn + ":" + pin;
            String mdn_base64 = Base64.encodeToString(mdn_pin.getBytes(), Base64.NO_WRAP);
            req.mHeaders = SNC_BASIC2 + mdn_base64;
            req.mBody = xmlString.toString();
        }
        return req;
    }

    /**
     * Bodyless GET on the masterEndpoints path, authenticated with MDN:token under sncBasic3.
     */
    public SncRequest buildAvailableEndPointsRequest() {
        SncRequest req = null;
        String mdn = SncUtils.getPhoneMdn(mContext);
        if (mdn != null && !mdn.isEmpty()) {
            req = new SncRequest();
            req.mUrl = SncAccountPrefs.getProvisioningGateway(mContext)
                    + GET_AVAILABLE_END_POINTS_CMD;
            // The token is read at build time and sent exactly as stored. No check of its value
            // happens here.
            String token = SncAccountPrefs.getToken(mContext);
            String mdn_token = mdn + ":" + token;
            String mdn_base64 = Base64.encodeToString(mdn_token.getBytes(), Base64.NO_WRAP);
            req.mHeaders = SNC_BASIC3 + mdn_base64;
            req.mBody = null;
            req.mHttpMethod = HTTP_METHOD.HTTP_GET;
        }
        return req;
    }

    /**
     * Bodyless GET that sends the current stored token under sncBasic3 to the refreshToken path.
     * The credential has the same format as every other authThree call.
     */
    public SncRequest buildRefreshToken() {
        SncRequest req = null;
        String mdn = SncUtils.getPhoneMdn(mContext);
        if (mdn != null && !mdn.isEmpty()) {
            req = new SncRequest();
            req.mUrl = SncAccountPrefs.getProvisioningGateway(mContext) + REFRESH_TOKEN_CMD;
            String tokenString = SncAccountPrefs.getToken(mContext);
            // Example: MDN "12" and token "ab" join to "12:ab", which encodes to "MTI6YWI=", so
            // the header is "sncBasic3 MTI6YWI=".
            String mdn_token = mdn + ":" + tokenString;
            String mdn_base64 = Base64.encodeToString(mdn_token.getBytes(), Base64.NO_WRAP);
            req.mHeaders = SNC_BASIC3 + mdn_base64;
            req.mBody = null;
            req.mHttpMethod = HTTP_METHOD.HTTP_GET;
        }
        return req;
    }

    /**
     * Bodyless GET on the endpoints path. The add, modify and delete builders reuse this path with
     * POST, PUT and DELETE respectively.
     */
    public SncRequest buildUserEndPointsRequest() {
        SncRequest req = null;
        String mdn = SncUtils.getPhoneMdn(mContext);
        if (mdn != null && !mdn.isEmpty()) {
            req = new SncRequest();
            req.mUrl = SncAccountPrefs.getProvisioningGateway(mContext)
                    + GET_USER_END_POINTS_CMD;
            String tokenString = SncAccountPrefs.getToken(mContext);
            String mdn_token = mdn + ":" + tokenString;
            String mdn_base64 = Base64.encodeToString(mdn_token.getBytes(), Base64.NO_WRAP);
            req.mHeaders = SNC_BASIC3 + mdn_base64;
            req.mBody = null;
            req.mHttpMethod = HTTP_METHOD.HTTP_GET;
        }
        return req;
    }

    /**
     * POSTs an ns2:sncEndpoint document to the endpoints path. Unlike the getToken body, it never
     * includes a userEndpointId attribute.
     */
    public SncRequest buildAddEndPointRequest(UserEndpoint userEndpoint) {
        SncRequest req = null;
        String mdn = SncUtils.getPhoneMdn(mContext);
        if (mdn != null && !mdn.isEmpty()) {
            StringBuilder xmlString = new StringBuilder();
            xmlString.append(XML_HEADER); // <?xml version=""
            xmlString.append('<');
            // The root carries the ns2 prefix bound by the namespace attribute written next. The
            // closing tag below repeats the prefix.
            xmlString.append("ns2:" + SNC_END_POINT_TAG); // <ns2:sncEndpoint

            xmlString.append(" ");
            xmlString.append(SNC_XML_STRING);
            xmlString.append(" ");

            xmlString.append(SNC_END_POINT_ID);
            xmlString.append('=');
            xmlString.append('"');
            // The endpointId attribute carries mProviderId, appended without escaping.
            xmlString.append(userEndpoint.mProviderId + "\" ");

            xmlString.append(SNC_EMAIL_ADDRESS);
            xmlString.append('=');
            xmlString.append('"');
            xmlString.append(escapeXml(userEndpoint.mEmailAddress) + "\" ");

            xmlString.append(SNC_EMAIL_PASSWORD);
            xmlString.append('=');
            xmlString.append('"');
            xmlString.append(escapeXml(userEndpoint.mPassword) + "\" ");

            xmlString.append(SNC_ACCOUNT_NAME);
            xmlString.append('=');
            xmlString.append('"');
            xmlString.append(escapeXml(userEndpoint.mAccountName) + "\" ");

            xmlString.append(SNC_DISPLAY_NAME);
            xmlString.append('=');
            xmlString.append('"');
            xmlString.append(escapeXml(userEndpoint.mDisplayName) + "\"");

            xmlString.append('>');

            xmlString.append('<');
            xmlString.append(SNC_SERVICES);
            xmlString.append('>');

            // Same service list as in buildGetTokenRequest. An empty mServiceInfo yields an empty
            // sncServices pair.
            for (int index = 0; index < userEndpoint.mServiceInfo.size(); index++) {
                xmlString.append('<');
                xmlString.append(SNC_SERVICE + " ");
                xmlString.append(SNC_SERVICE_ID + "=\"");
                xmlString.append(userEndpoint.mServiceInfo.get(index).mServiceId + "\"/>");
            }

            xmlString.append("</sncServices>");

            // Must mirror the prefixed opening tag. A plain </sncEndpoint> would not match
            // ns2:sncEndpoint.
            xmlString.append("</ns2:" + SNC_END_POINT_TAG + ">");

            req = new SncRequest();
            // Same path as buildUserEndPointsRequest. Only the POST method and the body differ
            // from that listing call.
            req.mUrl = SncAccountPrefs.getProvisioningGateway(mContext)
                    + GET_USER_END_POINTS_CMD;
            req.mHttpMethod = HTTP_METHOD.HTTP_POST;
            String tokenString = SncAccountPrefs.getToken(mContext);
            String mdn_token = mdn + ":" + tokenString;
            String mdn_base64 = Base64.encodeToString(mdn_token.getBytes(), Base64.NO_WRAP);
            req.mHeaders = SNC_BASIC3 + mdn_base64;
            req.mBody = xmlString.toString();
        }
        return req;
    }

    /**
     * PUTs an ns2:sncEndpoint document. Unlike the add body, it always includes userEndpointId,
     * and needModifyPasswd adds a modifyPassword="true" attribute.
     */
    public SncRequest buildModifyEndPointRequest(UserEndpoint userEndpoint, boolean needModifyPasswd) {
        SncRequest req = null;
        String mdn = SncUtils.getPhoneMdn(mContext);
        if (mdn != null && !mdn.isEmpty()) {
            StringBuilder xmlString = new StringBuilder();
            xmlString.append(XML_HEADER); // <?xml version=""
            xmlString.append('<');
            xmlString.append("ns2:" + SNC_END_POINT_TAG); // <ns2:sncEndpoint

            xmlString.append(" ");
            xmlString.append(SNC_XML_STRING);
            xmlString.append(" ");

            xmlString.append(SNC_EMAIL_ADDRESS);
            xmlString.append('=');
            xmlString.append('"');
            // In this body, email and password come first and are separated by a leading space
            // instead of the trailing space used elsewhere. The attributes still end up separated
            // by whitespace.
            xmlString.append(escapeXml(userEndpoint.mEmailAddress) + "\"");

            xmlString.append(" ");

            xmlString.append(SNC_EMAIL_PASSWORD);
            xmlString.append('=');
            xmlString.append('"');
            xmlString.append(escapeXml(userEndpoint.mPassword) + "\"");

            xmlString.append(" ");
            xmlString.append(SNC_USER_END_POINT_ID + "=\"");
            // userEndpointId is written even when empty, unlike in buildGetTokenRequest where an
            // empty id is omitted.
            xmlString.append(userEndpoint.mUserEndpointId + "\" ");

            xmlString.append(SNC_END_POINT_ID);
            xmlString.append('=');
            xmlString.append('"');
            xmlString.append(userEndpoint.mProviderId + "\" ");

            // When false, the attribute is left out rather than sent as false. When true, the
            // leading space adds a second space before modifyPassword, which XML treats like one.
            if (needModifyPasswd == true) {
                xmlString.append(" ");
                xmlString.append("modifyPassword=\"true" + "\" ");
            }

            xmlString.append(SNC_ACCOUNT_NAME);
            xmlString.append('=');
            xmlString.append('"');
            xmlString.append(escapeXml(userEndpoint.mAccountName) + "\" ");

            xmlString.append(SNC_DISPLAY_NAME);
            xmlString.append('=');
            xmlString.append('"');
            xmlString.append(escapeXml(userEndpoint.mDisplayName) + "\"");

            xmlString.append('>');

            xmlString.append('<');
            xmlString.append(SNC_SERVICES);
            xmlString.append('>');

            // Same service loop as in the other endpoint bodies, in list order.
            for (int index = 0; index < userEndpoint.mServiceInfo.size(); index++) {
                xmlString.append('<');
                xmlString.append(SNC_SERVICE + " ");
                xmlString.append(SNC_SERVICE_ID + "=\"");
                xmlString.append(userEndpoint.mServiceInfo.get(index).mServiceId + "\"/>");
            }

            xmlString.append("</sncServices>");

            xmlString.append("</ns2:" + SNC_END_POINT_TAG + ">");

            req = new SncRequest();
            req.mUrl = SncAccountPrefs.getProvisioningGateway(mContext)
                    + GET_USER_END_POINTS_CMD;
            // PUT on the endpoints path. The endpoint being changed is identified inside the body,
            // not in the URL.
            req.mHttpMethod = HTTP_METHOD.HTTP_PUT;
            String tokenString = SncAccountPrefs.getToken(mContext);
            String mdn_token = mdn + ":" + tokenString;
            String mdn_base64 = Base64.encodeToString(mdn_token.getBytes(), Base64.NO_WRAP);
            req.mHeaders = SNC_BASIC3 + mdn_base64;
            req.mBody = xmlString.toString();
        }
        return req;
    }

    /**
     * DELETE on the endpoints path with the endpoint id as the last path segment and no body. For
     * example, id 42 gives .../authThree/endpoints/42.
     */
    public SncRequest buildDeleteEndPointRequest(UserEndpoint userEndpoint) {
        SncRequest req = null;
        String mdn = SncUtils.getPhoneMdn(mContext);
        if (mdn != null && !mdn.isEmpty()) {
            req = new SncRequest();
            req.mUrl = SncAccountPrefs.getProvisioningGateway(mContext) + GET_USER_END_POINTS_CMD
                    + "/" + userEndpoint.mUserEndpointId;
            req.mHttpMethod = HTTP_METHOD.HTTP_DELETE;
            String tokenString = SncAccountPrefs.getToken(mContext);
            String mdn_token = mdn + ":" + tokenString;
            String mdn_base64 = Base64.encodeToString(mdn_token.getBytes(), Base64.NO_WRAP);
            req.mHeaders = SNC_BASIC3 + mdn_base64;
            req.mBody = null;
        }
        return req;
    }

    /**
     * Bodyless GET form of syncAll. The overload that takes a UserEndpoint sends POST with a body
     * instead.
     */
    public SncRequest buildSyncAllRequest() {
        SncRequest req = null;
        String mdn = SncUtils.getPhoneMdn(mContext);
        if (mdn != null && !mdn.isEmpty()) {
            req = new SncRequest();
            req.mUrl = SncAccountPrefs.getProvisioningGateway(mContext)
                    + SYNC_ALL_CMD;
            String tokenString = SncAccountPrefs.getToken(mContext);
            String mdn_token = mdn + ":" + tokenString;
            String mdn_base64 = Base64.encodeToString(mdn_token.getBytes(), Base64.NO_WRAP);
            req.mHeaders = SNC_BASIC3 + mdn_base64;
            req.mBody = null;
            req.mHttpMethod = HTTP_METHOD.HTTP_GET;
        }
        return req;
    }

    /**
     * POST form of syncAll. The body names one endpoint by userEndpointId, endpointId and email,
     * plus its services, and carries no password, account name or display name.
     */
    public SncRequest buildSyncAllRequest(UserEndpoint userEndpoint) {
        SncRequest req = null;
        String mdn = SncUtils.getPhoneMdn(mContext);
        if (mdn != null && !mdn.isEmpty()) {
            req = new SncRequest();
            req.mUrl = SncAccountPrefs.getProvisioningGateway(mContext)
                    + SYNC_ALL_CMD;
            String tokenString = SncAccountPrefs.getToken(mContext);
            String mdn_token = mdn + ":" + tokenString;
            String mdn_base64 = Base64.encodeToString(mdn_token.getBytes(), Base64.NO_WRAP);
            req.mHeaders = SNC_BASIC3 + mdn_base64;

            // The header is set before the body is built, and mBody and the method are filled
            // last. The request is therefore complete only when it is returned.
            StringBuilder xmlString = new StringBuilder();
            xmlString.append(XML_HEADER); // <?xml version=""
            xmlString.append('<');
            xmlString.append("ns2:");
            // The trailing spaces here and after the namespace attribute separate the attributes.
            // The last attribute, email, closes straight into '>'.
            xmlString.append(SNC_END_POINT_TAG + " "); // <ns2:sncEndpoint

            xmlString.append(SNC_XML_STRING + " ");

            xmlString.append(SNC_USER_END_POINT_ID);
            xmlString.append("=\"");
            xmlString.append(userEndpoint.mUserEndpointId + "\"" + " ");

            xmlString.append(SNC_END_POINT_ID);
            xmlString.append("=\"");
            xmlString.append(userEndpoint.mProviderId + "\"" + " ");

            xmlString.append(SNC_EMAIL_ADDRESS);
            xmlString.append("=\"");
            // Only the email passes through escapeXml in this body. The two ids are appended as
            // they are.
            xmlString.append(escapeXml(userEndpoint.mEmailAddress) + "\"");

            xmlString.append('>');
            xmlString.append('<');
            xmlString.append(SNC_SERVICES);
            xmlString.append('>');

            // One self-closing sncService per entry, exactly as in the other endpoint bodies.
            for (int index = 0; index < userEndpoint.mServiceInfo.size(); index++) {
                xmlString.append('<');
                xmlString.append(SNC_SERVICE + " ");
                xmlString.append(SNC_SERVICE_ID + "=\"");
                xmlString.append(userEndpoint.mServiceInfo.get(index).mServiceId + "\"/>");
            }

            xmlString.append("</sncServices>");
            // The prefixed closing tag is split over two appends, but it must still read
            // </ns2:sncEndpoint> to match the opening tag.
            xmlString.append("</ns2:");
            xmlString.append(SNC_END_POINT_TAG + ">");

            req.mBody = xmlString.toString();
            req.mHttpMethod = HTTP_METHOD.HTTP_POST;
        }
        return req;
    }

    /**
     * Bodyless GET on the tags path, authenticated with the MDN:token credential.
     */
    public SncRequest buildGetTagsRequest() {
        SncRequest req = null;
        String mdn = SncUtils.getPhoneMdn(mContext);
        if (mdn != null && !mdn.isEmpty()) {
            req = new SncRequest();
            req.mUrl = SncAccountPrefs.getProvisioningGateway(mContext) + GET_TAGS_CMD;

            String tokenString = SncAccountPrefs.getToken(mContext);
            String mdn_token = mdn + ":" + tokenString;
            String mdn_base64 = Base64.encodeToString(mdn_token.getBytes(), Base64.NO_WRAP);
            req.mHeaders = SNC_BASIC3 + mdn_base64;
            req.mBody = null;
            req.mHttpMethod = HTTP_METHOD.HTTP_GET;
        }
        return req;
    }

    /**
     * Bodyless GET of the profile from the v2 path. Only the method differs from
     * buildUpdateProfile's target path.
     */
    public SncRequest buildGetProfile() {
        SncRequest req = null;
        String mdn = SncUtils.getPhoneMdn(mContext);
        if (mdn != null && !mdn.isEmpty()) {
            req = new SncRequest();
            req.mHttpMethod = HTTP_METHOD.HTTP_GET;
            req.mUrl = SncAccountPrefs.getProvisioningGateway(mContext) + GET_PROFILE_CMD_V2;

            String tokenString = SncAccountPrefs.getToken(mContext);
            String mdn_token = mdn + ":" + tokenString;
            String mdn_base64 = Base64.encodeToString(mdn_token.getBytes(), Base64.NO_WRAP);
            req.mHeaders = SNC_BASIC3 + mdn_base64;
            req.mBody = null;
        }
        return req;
    }

    /**
     * POSTs an sncUpdateProfile/sncProfile document to the v2 profile path. Each field is
     * optional: a null field drops its element, so the body carries only the values set on
     * updateProfile.
     */
    public SncRequest buildUpdateProfile(ProfileData updateProfile) {
        SncRequest req = null;
        String mdn = SncUtils.getPhoneMdn(mContext);
        if (mdn != null && !mdn.isEmpty()) {
            // Checked after the MDN test, so the builder returns null for either a missing MDN or
            // a null profile.
            if (updateProfile == null)
                return null;
            req = new SncRequest();
            req.mHttpMethod = HTTP_METHOD.HTTP_POST;
            req.mUrl = SncAccountPrefs.getProvisioningGateway(mContext) + UPDATE_PROFILE_CMD_V2;

            String tokenString = SncAccountPrefs.getToken(mContext);
            String mdn_token = mdn + ":" + tokenString;
            String mdn_base64 = Base64.encodeToString(mdn_token.getBytes(), Base64.NO_WRAP);
            req.mHeaders = SNC_BASIC3 + mdn_base64;
            // The body stays null until the finished XML is assigned at the end of this block.
            req.mBody = null;
            StringBuilder xmlString = new StringBuilder();
            xmlString.append(XML_HEADER); // <?xml version=""
            xmlString.append('<');
            xmlString.append(SNC_UPDATE_PROFILE_TAG); // <sncUpdateProfile>
            xmlString.append(">");
            xmlString.append("<sncProfile>");
            // Name fields go through escapeXml. The flag, count and time fields further down are
            // appended with their string form and no escaping.
            if (updateProfile.mFirstName != null) {
                xmlString.append("<firstName>" + escapeXml(updateProfile.mFirstName) + "</firstName>");
            }
            if (updateProfile.mLastName != null) {
                xmlString.append("<lastName>" + escapeXml(updateProfile.mLastName) + "</lastName>");
            }
            if (updateProfile.emailNotifyFlag != null) {
                xmlString.append("<emailNotifyFlag>" + updateProfile.emailNotifyFlag
                        + "</emailNotifyFlag>");
            }
            // The push window is written only when both ends are set; a single end is dropped
            // silently. Both values become attributes of one self-closing element.
            if (updateProfile.mSncPushNotfnStartDate != null
                    && updateProfile.mSncPushNotfnEndDate != null) {
                xmlString.append("<sncPushNotification ");
                xmlString.append("startDate=\"" + escapeXml(updateProfile.mSncPushNotfnStartDate) + "\"");
                xmlString.append(" endDate=\"" + escapeXml(updateProfile.mSncPushNotfnEndDate) + "\"/>");
            }
            // Same both-or-nothing rule as the push window. The space before startTime adds a
            // second space after the tag name, which XML accepts.
            if (updateProfile.mSncSyncNotfnStartTime != null
                    && updateProfile.mSncSyncNotfnEndTime != null) {
                xmlString.append("<sncSyncNotification ");
                xmlString.append(" startTime=\"" + escapeXml(updateProfile.mSncSyncNotfnStartTime) + "\"");
                xmlString.append(" endTime=\"" + escapeXml(updateProfile.mSncSyncNotfnEndTime) + "\"/>");
            }

            // Only the list inside mExchangeInfoSet is checked for null; the set itself is
            // dereferenced. Each entry becomes one sncExchangeInfo element, in iterator order.
            if (updateProfile.mExchangeInfoSet.mExchangeInfos != null) {
                Iterator<ExchangeInfo> itr = updateProfile.mExchangeInfoSet.mExchangeInfos
                        .iterator();
                while (itr.hasNext()) {
                    ExchangeInfo exchangeInfo = itr.next();
                    xmlString.append("<sncExchangeInfo ");
                    // This attribute uses single quotes. escapeXml also encodes apostrophes, so a
                    // value such as o'k stays inside them. With order null, the tag becomes
                    // <sncExchangeInfo > with a stray space, which is still valid.
                    if (exchangeInfo.order != null) {
                        xmlString.append("order='" + escapeXml(exchangeInfo.order) + "'");
                    }
                    xmlString.append('>');
                    if (exchangeInfo.exchangeDomain != null) {
                        xmlString.append("<exchangeDomain>" + escapeXml(exchangeInfo.exchangeDomain)
                                + "</exchangeDomain>");
                    }
                    if (exchangeInfo.exchangeUser != null) {
                        xmlString.append("<exchangeUser>" + escapeXml(exchangeInfo.exchangeUser)
                                + "</exchangeUser>");
                    }
                    if (exchangeInfo.exchangeEmail != null) {
                        xmlString.append("<exchangeEmail>" + escapeXml(exchangeInfo.exchangeEmail)
                                + "</exchangeEmail>");
                    }
                    if (exchangeInfo.exchangeServer != null) {
                        xmlString.append("<exchangeServer>" + escapeXml(exchangeInfo.exchangeServer)
                                + "</exchangeServer>");
                    }
                    if (exchangeInfo.exchangeNickName != null) {
                        xmlString.append("<exchangeNickName>" + escapeXml(exchangeInfo.exchangeNickName)
                                + "</exchangeNickName>");
                    }
                    // From here to the end of the entry, the flag and number fields are written by
                    // plain concatenation without escapeXml.
                    if (exchangeInfo.exchangeMailSyncFlag != null) {
                        xmlString.append("<exchangeMailSyncFlag>"
                                + exchangeInfo.exchangeMailSyncFlag + "</exchangeMailSyncFlag>");
                    }
                    if (exchangeInfo.exchangeABSyncFlag != null) {
                        xmlString.append("<exchangeABSyncFlag>" + exchangeInfo.exchangeABSyncFlag
                                + "</exchangeABSyncFlag>");
                    }
                    if (exchangeInfo.exchangeCalSyncFlag != null) {
                        xmlString.append("<exchangeCalSyncFlag>" + exchangeInfo.exchangeCalSyncFlag
                                + "</exchangeCalSyncFlag>");
                    }
                    if (exchangeInfo.exchangeSecureFlag != null) {
                        xmlString.append("<exchangeSecureFlag>" + exchangeInfo.exchangeSecureFlag
                                + "</exchangeSecureFlag>");
                    }
                    if (exchangeInfo.exchangeVerifyCertFlag != null) {
                        xmlString.append("<exchangeVerifyCertFlag>"
                                + exchangeInfo.exchangeVerifyCertFlag
                                + "</exchangeVerifyCertFlag>");
                    }
                    if (exchangeInfo.exchangeDaysToSync != null) {
                        xmlString.append("<exchangeDaysToSync>"
                                + exchangeInfo.exchangeDaysToSync + "</exchangeDaysToSync>");
                    }
                    if (exchangeInfo.exchangeFetchFreq != null) {
                        xmlString.append("<exchangeFetchFreq>" + exchangeInfo.exchangeFetchFreq
                                + "</exchangeFetchFreq>");
                    }
                    if (exchangeInfo.exchangeMailSize != null) {
                        xmlString.append("<exchangeMailSize>" + exchangeInfo.exchangeMailSize
                                + "</exchangeMailSize>");
                    }
                    if (exchangeInfo.exchangeMessageFormat != null) {
                        xmlString.append("<exchangeMessageFormat>"
                                + exchangeInfo.exchangeMessageFormat + "</exchangeMessageFormat>");
                    }
                    if (exchangeInfo.exchangeUpdateSchedule != null) {
                        xmlString.append("<exchangeUpdateSchedule>"
                                + exchangeInfo.exchangeUpdateSchedule
                                + "</exchangeUpdateSchedule>");
                    }
                    if (exchangeInfo.exchangeDownloadPastEmail != null) {
                        xmlString.append("<exchangeDownloadPastEmail>"
                                + exchangeInfo.exchangeDownloadPastEmail
                                + "</exchangeDownloadPastEmail>");
                    }
                    if (exchangeInfo.exchangeIncludeFileAttachment != null) {
                        xmlString.append("<exchangeIncludeFileAttachment>"
                                + exchangeInfo.exchangeIncludeFileAttachment
                                + "</exchangeIncludeFileAttachment>");
                    }
                    // Each entry is closed inside the loop, so consecutive entries become sibling
                    // elements under sncProfile.
                    xmlString.append("</sncExchangeInfo>");
                }
            }

            /* Unified Email Settings */
            if (updateProfile.unifiedEmailSettings != null)
            {
                // The wrapper opens only when unifiedEmailSettings is non-null and closes under
                // the same test further down. The elements in between are governed by their own
                // null checks, not by this one.
                xmlString.append("<unifiedEmailSettings>");
            }

            // Like the fields after it, mailSizeLimit is emitted by its own null test, independent
            // of the wrapper condition above.
            if (updateProfile.mailSizeLimit != null) {
                xmlString.append("<mailSizeLimit>" + updateProfile.mailSizeLimit + "</mailSizeLimit>");
            }

            if (updateProfile.pushMailDays != null) {
                xmlString.append("<pushMailDays>" + updateProfile.pushMailDays + "</pushMailDays>");
            }

            if (updateProfile.pushMailPeakTimeStart != null) {
                xmlString.append("<pushMailPeakTimeStart>" + updateProfile.pushMailPeakTimeStart + "</pushMailPeakTimeStart>");
            }

            if (updateProfile.pushMailPeakTimeEnd != null) {
                xmlString.append("<pushMailPeakTimeEnd>" + updateProfile.pushMailPeakTimeEnd + "</pushMailPeakTimeEnd>");
            }

            if (updateProfile.pushMailFreqPeakTime != null) {
                xmlString.append("<pushMailFreqPeakTime>" + updateProfile.pushMailFreqPeakTime + "</pushMailFreqPeakTime>");
            }

            if (updateProfile.pushMailFreqOffPeakTime != null) {
                xmlString.append("<pushMailFreqOffPeakTime>" + updateProfile.pushMailFreqOffPeakTime + "</pushMailFreqOffPeakTime>");
            }

            // Each remaining setting follows the same rule: a null field writes nothing, and a
            // non-null field writes its string form between matching tags.
            if (updateProfile.autoDownloadMessage != null) {
                xmlString.append("<autoDownloadMessage>" + updateProfile.autoDownloadMessage + "</autoDownloadMessage>");
            }

            if (updateProfile.downloadPastMail != null) {
                xmlString.append("<downloadPastMail>" + updateProfile.downloadPastMail + "</downloadPastMail>");
            }

            if (updateProfile.syncHistory != null) {
                xmlString.append("<syncHistory>" + updateProfile.syncHistory + "</syncHistory>");
            }

            if (updateProfile.downloadNextPageWhenScrolling != null) {
                xmlString.append("<downloadNextPageWhenScrolling>" + updateProfile.downloadNextPageWhenScrolling + "</downloadNextPageWhenScrolling>");
            }

            if (updateProfile.includeFileAttachmentOnDownload != null) {
                xmlString.append("<includeFileAttachmentOnDownload>" + updateProfile.includeFileAttachmentOnDownload + "</includeFileAttachmentOnDownload>");
            }

            if (updateProfile.fontSize != null) {
                xmlString.append("<fontSize>" + updateProfile.fontSize + "</fontSize>");
            }

            if (updateProfile.attachmentCache != null) {
                xmlString.append("<attachmentCache>" + updateProfile.attachmentCache + "</attachmentCache>");
            }

            if (updateProfile.refreshOnOpen != null) {
                xmlString.append("<refreshOnOpen>" + updateProfile.refreshOnOpen + "</refreshOnOpen>");
            }

            if (updateProfile.askBeforeDeleting != null) {
                xmlString.append("<askBeforeDeleting>" + updateProfile.askBeforeDeleting + "</askBeforeDeleting>");
            }

            if (updateProfile.setAsDefaultAccount != null) {
                xmlString.append("<setAsDefaultAccount>" + updateProfile.setAsDefaultAccount + "</setAsDefaultAccount>");
            }

            // Uses the same condition as the opening tag, so the wrapper is closed exactly when it
            // was opened.
            if (updateProfile.unifiedEmailSettings != null)
            {
                xmlString.append("</unifiedEmailSettings>");
            }
            /* End of Unified Email Settings */

            xmlString.append("</sncProfile>");
            // sncProfile must close before the root for proper nesting, so this order cannot be
            // swapped.
            xmlString.append("</sncUpdateProfile>");

            // Replaces the null body set earlier with the finished XML.
            req.mBody = xmlString.toString();
        }
        return req;
    }

    /**
     * Sends DELETE to the exchange path with a body that wraps one exchange entry in the same
     * sncUpdateProfile/sncProfile structure as buildUpdateProfile. The same per-field null rules
     * apply. Returns null without an MDN or when exchangeInfo is null.
     */
    public SncRequest buildDeleteExchangeProfile(ExchangeInfo exchangeInfo) {
        SncRequest req = null;
        String mdn = SncUtils.getPhoneMdn(mContext);
        if (mdn != null && !mdn.isEmpty()) {
            // Checked after the MDN test, so either condition ends the call with null before any
            // request object exists.
            if (exchangeInfo == null)
                return null;
            req = new SncRequest();
            req.mHttpMethod = HTTP_METHOD.HTTP_DELETE;
            req.mUrl = SncAccountPrefs.getProvisioningGateway(mContext) + DELETE_PROFILE_CMD;

            String tokenString = SncAccountPrefs.getToken(mContext);
            String mdn_token = mdn + ":" + tokenString;
            String mdn_base64 = Base64.encodeToString(mdn_token.getBytes(), Base64.NO_WRAP);
            req.mHeaders = SNC_BASIC3 + mdn_base64;
            req.mBody = null;
            StringBuilder xmlString = new StringBuilder();
            xmlString.append(XML_HEADER); // <?xml version=""
            xmlString.append('<');
            xmlString.append(SNC_UPDATE_PROFILE_TAG); // <sncUpdateProfile>
            xmlString.append(">");
            xmlString.append("<sncProfile>");
            // Always true after the null return above. The block writes the same elements, in the
            // same order, as one loop pass in buildUpdateProfile.
            if (exchangeInfo != null) {
                xmlString.append("<sncExchangeInfo ");
                if (exchangeInfo.order != null) {
                    // Single-quoted like in buildUpdateProfile. escapeXml encodes apostrophes, so
                    // the value cannot close the attribute early.
                    xmlString.append("order='" + escapeXml(exchangeInfo.order) + "'");
                }
                xmlString.append('>');
                if (exchangeInfo.exchangeDomain != null) {
                    xmlString.append("<exchangeDomain>" + escapeXml(exchangeInfo.exchangeDomain)
                            + "</exchangeDomain>");
                }
                if (exchangeInfo.exchangeUser != null) {
                    xmlString.append("<exchangeUser>" + escapeXml(exchangeInfo.exchangeUser)
                            + "</exchangeUser>");
                }
                if (exchangeInfo.exchangeEmail != null) {
                    xmlString.append("<exchangeEmail>" + escapeXml(exchangeInfo.exchangeEmail)
                            + "</exchangeEmail>");
                }
                if (exchangeInfo.exchangeServer != null) {
                    xmlString.append("<exchangeServer>" + escapeXml(exchangeInfo.exchangeServer)
                            + "</exchangeServer>");
                }
                if (exchangeInfo.exchangeNickName != null) {
                    xmlString.append("<exchangeNickName>" + escapeXml(exchangeInfo.exchangeNickName)
                            + "</exchangeNickName>");
                }
                // From here on, flags and numbers are appended with their string form and no
                // escaping, matching buildUpdateProfile.
                if (exchangeInfo.exchangeMailSyncFlag != null) {
                    xmlString.append("<exchangeMailSyncFlag>" + exchangeInfo.exchangeMailSyncFlag
                            + "</exchangeMailSyncFlag>");
                }
                if (exchangeInfo.exchangeABSyncFlag != null) {
                    xmlString.append("<exchangeABSyncFlag>" + exchangeInfo.exchangeABSyncFlag
                            + "</exchangeABSyncFlag>");
                }
                if (exchangeInfo.exchangeCalSyncFlag != null) {
                    xmlString.append("<exchangeCalSyncFlag>" + exchangeInfo.exchangeCalSyncFlag
                            + "</exchangeCalSyncFlag>");
                }
                if (exchangeInfo.exchangeSecureFlag != null) {
                    xmlString.append("<exchangeSecureFlag>" + exchangeInfo.exchangeSecureFlag
                            + "</exchangeSecureFlag>");
                }
                if (exchangeInfo.exchangeVerifyCertFlag != null) {
                    xmlString.append("<exchangeVerifyCertFlag>"
                            + exchangeInfo.exchangeVerifyCertFlag + "</exchangeVerifyCertFlag>");
                }
                if (exchangeInfo.exchangeDaysToSync != null) {
                    xmlString.append("<exchangeDaysToSync>" + exchangeInfo.exchangeDaysToSync
                            + "</exchangeDaysToSync>");
                }
                if (exchangeInfo.exchangeFetchFreq != null) {
                    xmlString.append("<exchangeFetchFreq>" + exchangeInfo.exchangeFetchFreq
                            + "</exchangeFetchFreq>");
                }
                if (exchangeInfo.exchangeMailSize != null) {
                    xmlString.append("<exchangeMailSize>" + exchangeInfo.exchangeMailSize
                            + "</exchangeMailSize>");
                }
                if (exchangeInfo.exchangeMessageFormat != null) {
                    xmlString.append("<exchangeMessageFormat>"
                            + exchangeInfo.exchangeMessageFormat + "</exchangeMessageFormat>");
                }
                if (exchangeInfo.exchangeUpdateSchedule != null) {
                    xmlString.append("<exchangeUpdateSchedule>"
                            + exchangeInfo.exchangeUpdateSchedule + "</exchangeUpdateSchedule>");
                }
                if (exchangeInfo.exchangeDownloadPastEmail != null) {
                    xmlString.append("<exchangeDownloadPastEmail>"
                            + exchangeInfo.exchangeDownloadPastEmail
                            + "</exchangeDownloadPastEmail>");
                }
                if (exchangeInfo.exchangeIncludeFileAttachment != null) {
                    xmlString.append("<exchangeIncludeFileAttachment>"
                            + exchangeInfo.exchangeIncludeFileAttachment
                            + "</exchangeIncludeFileAttachment>");
                }
                // Closes the single entry. Unlike buildUpdateProfile, this body never holds more
                // than one sncExchangeInfo.
                xmlString.append("</sncExchangeInfo>");
            }
            xmlString.append("</sncProfile>");
            xmlString.append("</sncUpdateProfile>");

            // Replaces the null body set earlier. The DELETE request therefore carries this XML as
            // its body.
            req.mBody = xmlString.toString();
        }
        return req;
    }
}
