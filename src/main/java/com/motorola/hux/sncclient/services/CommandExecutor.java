/*
 * Turns an SncCommands value into one server call: it picks a request from CommandBuilder and a
 * matching XML parser, sends the request through HttpConnectionMgr, parses the reply body and
 * normalises the error status. Commands that carry data read it from the Intent stored by
 * setExtrasInfoFromIntent, so that method must run before executeCommand for those commands. The
 * stored Intent stays in place for later calls until it is replaced. When a needed extra is absent
 * or of the wrong type, nothing is sent and null is returned. Response is the small holder
 * HttpConnectionMgr fills with status code and body.
 */
package com.motorola.hux.sncclient.services;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import com.motorola.hux.sncclient.protocol.AddEndPointParser;
import com.motorola.hux.sncclient.protocol.CommandBuilder;
import com.motorola.hux.sncclient.protocol.DeleteEndPointParser;
import com.motorola.hux.sncclient.protocol.DeleteExchangeProfileParser;
import com.motorola.hux.sncclient.protocol.ExchangeInfo;
import com.motorola.hux.sncclient.protocol.GetPinParser;
import com.motorola.hux.sncclient.protocol.GetProfileParser;
import com.motorola.hux.sncclient.protocol.GetTagsParser;
import com.motorola.hux.sncclient.protocol.GetTokenParser;
import com.motorola.hux.sncclient.protocol.MasterEndPointsParser;
import com.motorola.hux.sncclient.protocol.ModifyEndPointParser;
import com.motorola.hux.sncclient.protocol.ProfileData;
import com.motorola.hux.sncclient.protocol.SncRequest;
import com.motorola.hux.sncclient.protocol.SncResponse;
import com.motorola.hux.sncclient.protocol.SyncAllParser;
import com.motorola.hux.sncclient.protocol.UpdateProfileParser;
import com.motorola.hux.sncclient.protocol.UserEndPointsParser;
import com.motorola.hux.sncclient.protocol.UserEndpoint;
import com.motorola.hux.sncclient.protocol.VerifyDeviceParser;
import com.motorola.hux.sncclient.protocol.XmlResponseParser;
import com.motorola.hux.sncclient.utils.SncCommands;

import java.util.ArrayList;

import org.apache.http.HttpException;
import org.apache.http.client.HttpResponseException;

/**
 * Each instance owns one HttpConnectionMgr, whose HTTP client is made on first use and reused by
 * every later command run through this executor.
 */
public class CommandExecutor {

    /**
     * Status code and raw body of one server reply; the package-private fields are written by
     * HttpConnectionMgr.responseToString, which never returns an empty body.
     */
    public static class Response {
        int mStatusCode;
        String mResponseBody;

        @Override
        public String toString() {
            return "Response [mStatusCode=" + mStatusCode + ", mResponseBody="
                    + mResponseBody + "]";
        }
    }

    private static final String TAG = "HuxSncCommandExecutor";

    private CommandBuilder mCmdBuilder;

    private Context mCtx;
    private HttpConnectionMgr mConnectionMgr = new HttpConnectionMgr();
    /**
     * Set only through setExtrasInfoFromIntent; while null, the data-carrying commands send
     * nothing and return null, and SYNC_ALL uses its no-argument request.
     */
    private Intent mIntent;

    public CommandExecutor(Context ctx) {
        mCmdBuilder = new CommandBuilder(ctx);
        mCtx = ctx;
    }

    /**
     * Returns the parser's list, or null when cmd is null or no request and parser were chosen.
     * Transport failures arrive as HttpException and an empty reply as HttpResponseException, both
     * thrown from sendRequest.
     */
    public ArrayList<? extends SncResponse> executeCommand(SncCommands cmd) throws
            HttpResponseException, IllegalArgumentException, HttpException {

        ArrayList<? extends SncResponse> result = null;
        SncRequest req = null;
        XmlResponseParser parser = null;

        Log.d(TAG, "execute CMD " + cmd);

        if (cmd == null) {
            return null;
        }

        switch (cmd) {
            case GET_PIN: {
                req = mCmdBuilder.buildGetPinRequest();
                parser = new GetPinParser();
            }
            break;
            case VERIFY_DEVICE: {
                req = mCmdBuilder.buildVerifyDeviceRequest();
                parser = new VerifyDeviceParser();
            }
            break;
            case GET_TOKEN: {
                // The "snc_request" extra must be a UserEndpoint; a missing extra or any other
                // Parcelable leaves req and parser null, so nothing is sent. ADD, DELETE and
                // MODIFY below use the same check.
                if (mIntent != null) {
                    Parcelable parcel = mIntent.getParcelableExtra("snc_request");
                    if ((parcel != null) && (parcel instanceof UserEndpoint)) {
                        UserEndpoint userEndPoint = (UserEndpoint) parcel;
                        req = mCmdBuilder.buildGetTokenRequest(userEndPoint);
                        parser = new GetTokenParser();
                    }
                }
            }
            break;
            case GET_AVAILABLE_END_POINTS: {
                req = mCmdBuilder.buildAvailableEndPointsRequest();
                parser = new MasterEndPointsParser();

            }
            break;
            case GET_USER_END_POINTS: {
                req = mCmdBuilder.buildUserEndPointsRequest();
                parser = new UserEndPointsParser();

            }
            break;
            case ADD_END_POINT: {
                if (mIntent != null) {
                    Parcelable parcel = mIntent.getParcelableExtra("snc_request");
                    if ((parcel != null) && (parcel instanceof UserEndpoint)) {
                        UserEndpoint userEndPoint = (UserEndpoint)parcel;
                        req = mCmdBuilder.buildAddEndPointRequest(userEndPoint);
                        parser = new AddEndPointParser();
                    }
                }
            }
            break;
            case DELETE_END_POINT: {
                if (mIntent != null) {
                    Parcelable parcel = mIntent.getParcelableExtra("snc_request");
                    if ((parcel != null) && (parcel instanceof UserEndpoint)) {
                        UserEndpoint userEndPoint = (UserEndpoint) parcel;
                        req = mCmdBuilder.buildDeleteEndPointRequest(userEndPoint);
                        parser = new DeleteEndPointParser();
                    }
                }
            }
            break;
            case MODIFY_END_POINT: {
                if (mIntent != null) {
                    Parcelable parcel = mIntent.getParcelableExtra("snc_request");
                    if ((parcel != null) && (parcel instanceof UserEndpoint)) {
                        UserEndpoint userEndPoint = (UserEndpoint) parcel;
                        // "snc_change_password" defaults to false when absent and is passed as the
                        // second argument of buildModifyEndPointRequest.
                        boolean update = mIntent.getBooleanExtra("snc_change_password", false);
                        req = mCmdBuilder.buildModifyEndPointRequest(userEndPoint, update);
                        parser = new ModifyEndPointParser();
                    }
                }
            }
            break;
            case REFRESH_TOKEN: {
                // REFRESH_TOKEN reuses GetTokenParser, so its reply is parsed the same way as
                // GET_TOKEN's.
                req = mCmdBuilder.buildRefreshToken();
                parser = new GetTokenParser();
            }
            break;
            case SYNC_ALL: {
                // With no Intent the no-argument buildSyncAllRequest is used. With an Intent, the
                // request is built from its UserEndpoint, and a missing or non-UserEndpoint extra
                // leaves req null even though the parser is set, so nothing is sent.
                if (mIntent != null) {
                    Parcelable parcel = mIntent.getParcelableExtra("snc_request");
                    if ((parcel != null) && (parcel instanceof UserEndpoint)) {
                        UserEndpoint userEndPoint = (UserEndpoint) parcel;
                        req = mCmdBuilder.buildSyncAllRequest(userEndPoint);
                    }
                } else {
                    req = mCmdBuilder.buildSyncAllRequest();
                }
                parser = new SyncAllParser();
            }
            break;
            case GET_TAGS: {
                req = mCmdBuilder.buildGetTagsRequest();
                parser = new GetTagsParser();
            }
            break;
            case GET_PROFILE: {
                req = mCmdBuilder.buildGetProfile();
                parser = new GetProfileParser();
            }
            break;
            case UPDATE_PROFILE: {
                if (mIntent != null) {
                    Parcelable parcel = mIntent.getParcelableExtra("snc_request");
                    // UPDATE_PROFILE needs a ProfileData extra rather than a UserEndpoint.
                    if ((parcel != null) && (parcel instanceof ProfileData)) {
                        ProfileData profileData = (ProfileData) parcel;
                        req = mCmdBuilder.buildUpdateProfile(profileData);
                        parser = new UpdateProfileParser();
                    }
                }
            }
            break;
            case DELETE_EXCHANGE_PROFILE_V2: {
                // The entry is named by its order alone, from the "DeleteProfileV2" extra.
                if (mIntent != null && mIntent.getStringExtra("DeleteProfileV2") != null) {
                    ExchangeInfo exchange = new ExchangeInfo();
                    exchange.order = mIntent.getStringExtra("DeleteProfileV2");
                    req = mCmdBuilder.buildDeleteExchangeProfile(exchange);
                    parser = new DeleteExchangeProfileParser();
                }
            }
            break;
            case DELETE_EXCHANGE_PROFILE: {
                if (mIntent != null) {
                    Parcelable parcel = mIntent.getParcelableExtra("snc_request");
                    // This case takes a whole ExchangeInfo from "snc_request", while the V2 case
                    // above builds one from a string extra.
                    if ((parcel != null) && (parcel instanceof ExchangeInfo)) {
                        ExchangeInfo exchange = (ExchangeInfo) parcel;
                        req = mCmdBuilder.buildDeleteExchangeProfile(exchange);
                        parser = new DeleteExchangeProfileParser();
                    }
                }
            }
            default: {
            }
            break;
        }

        // Both must be set; a command whose request or parser was not chosen skips the network and
        // returns the initial null.
        if ((req != null) && (parser != null)) {
            // send command to the server
            Response res = mConnectionMgr.sendRequest(mCtx, req);
            // sendRequest already throws HttpResponseException for an empty payload, so a returned
            // body is non-empty. The parser's output is then cast to a list of SncResponse.
            if (res != null && !res.mResponseBody.isEmpty()) {
                // parse response xml

                result = (ArrayList<? extends SncResponse>) parser.parseXmlResponse(res.mResponseBody);

                //Check for errors
                int statusCode = res.mStatusCode;
                // Any status other than 200 or 201 marks the first parsed entry as an error, and
                // if the parser found no error code the HTTP status is used. Example: a 404 whose
                // XML parsed with mErrorCode 0 returns mIsError true and mErrorCode 404. A null
                // parse result is returned unchanged.
                if (statusCode != 200 && statusCode != 201) {
                    // there must be parsed error
                    if (result != null) {
                        if (!result.get(0).mIsError) {
                            Log.d(TAG, "Malformed XML, parser fails to detect error");
                            result.get(0).mIsError = true;
                        }

                        if (result.get(0).mErrorCode == 0) {
                            Log.d(TAG, "Malformed XML, parser fails to detect error Code");
                            result.get(0).mErrorCode = statusCode;
                        }
                        Log.d(TAG, "parser output= " + result);
                    }
                }
            }
        }
        return result;

    }

    /**
     * Keeps the Intent by reference for every later executeCommand call; passing null clears it.
     */
    public void setExtrasInfoFromIntent(Intent src) {
        mIntent = src;
    }
}
