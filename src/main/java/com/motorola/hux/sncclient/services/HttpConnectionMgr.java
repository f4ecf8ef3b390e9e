/*
 * Sends SNC requests over Apache HttpClient and downloads provider icon bytes. sendRequest builds
 * a GET, POST, PUT or DELETE carrying the device-info, Accept and Authorization headers, then
 * executes it on a client that is created on first use and reused. responseToString then returns
 * the status and body, or throws when the body is empty or the response is missing. Low-level
 * failures are logged and rethrown as a bare HttpException, while HttpResponseException passes
 * through so callers keep its status code. downloadProviderIcon uses the same client but sends no
 * headers, and returns null for any status except 200.
 */
package com.motorola.hux.sncclient.services;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.motorola.hux.sncclient.protocol.SncRequest;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Holds one lazily built DefaultHttpClient per instance, shared by sendRequest and
 * downloadProviderIcon.
 */
public class HttpConnectionMgr {
    private static final String TAG = "HuxSncHttpConnectionMgr";

    /** Payload content type. */
    private static final String XML = "application/xml";

    /** Default connection time out. */
    private static final int CONNECTION_TIMEOUT = 2 * 60 * 1000;

    /** Default socket time out. */
    private static final int SOCKET_TIMEOUT = 2 * 60 * 1000;

    /**
     * Joined with the OS release as OS_NAME;release;OEM;SNC_BUILD_VERSION to form the device info
     * header value, rebuilt on every sendRequest call.
     */
    private static final String OEM = "MOT";
    private static final String OS_NAME = "Android";
    private static final String SNC_BUILD_VERSION = "2.1";

    /** The device info header. */
    private static final String HEADER_DEVICE_INFO = "X-VZW-DEVICE-INFO";

    /** The accept header. */
    private static final String HEADER_ACCEPT = "Accept";

    /** The auth header. */
    private static final String AUTH_HEADER = "Authorization";

    /**
     * Created on the first getHttpClient call and then reused, so its connection and socket
     * timeouts are each fixed at 120000 ms (2 * 60 * 1000) for the life of this object.
     */
    private DefaultHttpClient mHttpClient;

    /**
     * Send request to the SNC server.
     *
     * @param ctx - Android context
     * @param r - SncRequest
     * @return Response
     * @throws HttpResponseException
     *             if the response has no payload
     * @throws IllegalArgumentException
     * @throws HttpException
     *             for all other transport errors
     */

    public CommandExecutor.Response sendRequest(Context ctx, SncRequest r) throws HttpResponseException,
            IllegalArgumentException, HttpException {
        // Stays null only when an exception is thrown, since responseToString either returns a
        // filled Response or throws.
        CommandExecutor.Response res = null;
        try {
            HttpRequestBase req = null;
            StringEntity httpEntity = null;
            String deviceInfoString = OS_NAME + ";" + Build.VERSION.RELEASE + ";" + OEM + ";" +
                    SNC_BUILD_VERSION;
            Log.d(TAG, " Device Info String " + deviceInfoString);
            Log.d(TAG, "method  =  " + r.mHttpMethod + "  url =  " + r.mUrl);

            // Every method sends the device info, an XML Accept header and r.mHeaders as
            // Authorization. POST and PUT also carry r.mBody as UTF-8, DELETE when it has one. An
            // unlisted method leaves req null.
            switch (r.mHttpMethod) {
                case HTTP_GET:
                    req = new HttpGet(r.mUrl);
                    req.addHeader(HEADER_DEVICE_INFO, deviceInfoString);
                    req.addHeader(HEADER_ACCEPT, XML);
                    req.addHeader(AUTH_HEADER, r.mHeaders);
                    break;

                case HTTP_POST:
                    req = new HttpPost(r.mUrl);
                    req.addHeader(HEADER_DEVICE_INFO, deviceInfoString);
                    req.addHeader(HEADER_ACCEPT, XML);
                    req.addHeader(AUTH_HEADER, r.mHeaders);
                    // StringEntity encodes the body as UTF-8; PUT below does the same.
                    httpEntity = new StringEntity(r.mBody, HTTP.UTF_8);
                    ((HttpPost) req).setEntity(httpEntity);
                    break;

                case HTTP_PUT:
                    req = new HttpPut(r.mUrl);
                    req.addHeader(HEADER_DEVICE_INFO, deviceInfoString);
                    req.addHeader(HEADER_ACCEPT, XML);
                    req.addHeader(AUTH_HEADER, r.mHeaders);
                    httpEntity = new StringEntity(r.mBody, HTTP.UTF_8);
                    ((HttpPut) req).setEntity(httpEntity);
                    break;
                case HTTP_DELETE:
                    // HttpDelete takes no body; the Exchange profile delete names its entry in one.
                    HttpEntityEnclosingRequestBase delete = new HttpEntityEnclosingRequestBase() {
                        @Override
                        public String getMethod() {
                            return HttpDelete.METHOD_NAME;
                        }
                    };
                    // The anonymous subclass has no URL constructor, so the URI is set here.
                    // URI.create throws IllegalArgumentException for a malformed URL, and none of
                    // the catches below handle it, so it reaches the caller as declared.
                    delete.setURI(URI.create(r.mUrl));
                    req = delete;
                    req.addHeader(HEADER_DEVICE_INFO, deviceInfoString);
                    req.addHeader(HEADER_ACCEPT, XML);
                    req.addHeader(AUTH_HEADER, r.mHeaders);
                    if (r.mBody != null) {
                        delete.setEntity(new StringEntity(r.mBody, HTTP.UTF_8));
                    }
                    break;
                default:
                    break;
            }

            DefaultHttpClient httpClient = getHttpClient(ctx);
            // The request is fully built before it is handed to the shared client. The reply is
            // turned into a Response or an exception by responseToString.
            HttpResponse httpRes = httpClient.execute(req);
            res = responseToString(httpRes);
        } catch (HttpResponseException e) {
            // HttpResponseException extends ClientProtocolException, which extends IOException, so
            // it must be caught first to be rethrown with its status code rather than being
            // replaced by a plain HttpException.
            Log.w(TAG, "HttpResponseException:  " + e);
            throw e;
        } catch (ClientProtocolException e) {
            Log.w(TAG, "ClientProtocolException:  " + e);
            // This and the branches below throw a new HttpException with no message or cause; the
            // original exception appears only in the log.
            throw new HttpException();
        } catch (IOException e) {
            Log.w(TAG, "IOException:  " + e);
            throw new HttpException();
        } catch (ParseException e) {
            Log.w(TAG, "ParseException:  " + e);
            throw new HttpException();
        } catch (NullPointerException e) {
            Log.w(TAG, "NullPointerException:  " + e);
            throw new HttpException();
        }
        return res;
    }

    private CommandExecutor.Response responseToString(HttpResponse httpRes) throws IOException,
            HttpResponseException,
            ParseException {
        int statusCode;
        String payload = "";
        CommandExecutor.Response res = new CommandExecutor.Response();

        if (httpRes != null) {
            StatusLine statusLine = httpRes.getStatusLine();
            if (statusLine != null) {
                statusCode = statusLine.getStatusCode();
                HttpEntity commandEntity = httpRes.getEntity();
                // Some commands don't send any payload back
                if (commandEntity != null) {
                    payload = EntityUtils.toString(commandEntity);
                }


                // An empty body is treated as an error whatever the status, even 200 or 201.
                // Example: a 204 with no entity throws HttpResponseException(204, "204"), which
                // sendRequest rethrows unchanged.
                if (payload.isEmpty()) {
                    throw new HttpResponseException(statusCode, String.valueOf(statusCode));
                }

                res.mStatusCode = statusCode;
                res.mResponseBody = payload;
                Log.i(TAG, "SNC response status = " + res.mStatusCode);
            } else {
                // no status line: treated as a connectivity issue
                throw new IOException();
            }
        } else {
            // no response: treated as a connectivity issue
            throw new IOException();
        }
        return res;
    }

    /**
     * Download provider's Icon.
     *
     * @param ctx Android context
     * @param url URL of provider's Icon
     * @return Icon data, or null if it could not be downloaded.
     * @throws IOException
     */
    public byte[] downloadProviderIcon(Context ctx, String url) throws IOException {
        // Unlike sendRequest, an IOException from execute reaches the caller unconverted, and no
        // device-info or Authorization header is sent.
        byte[] iconData = null;
        DefaultHttpClient httpClient = getHttpClient(ctx);

        HttpGet req = new HttpGet(url);
        HttpResponse httpRes = httpClient.execute(req);

        // Only status 200 yields data; any other status, or a 200 without an entity, leaves
        // iconData null.
        if (httpRes != null && httpRes.getStatusLine() != null
                && httpRes.getStatusLine().getStatusCode() == 200) {
            Log.i(TAG, "Provider Icon downloaded");
            HttpEntity commandEntity = httpRes.getEntity();
            if (commandEntity != null) {
                iconData = EntityUtils.toByteArray(commandEntity);
            }
        } else {
            Log.w(TAG, "Provider Icon Could not be downloaded");
        }

        return iconData;

    }

    private DefaultHttpClient getHttpClient(Context context) {
        BasicHttpParams httpParameters;

        // Built only on the first call; later calls return the same client.
        if (mHttpClient == null) {
            httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    HttpConnectionMgr.CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParameters, HttpConnectionMgr.SOCKET_TIMEOUT);
            mHttpClient = new DefaultHttpClient(httpParameters);
        }
        return mHttpClient;
    }
}
