/*
 * Plain mutable holder for one server request; callers set its method, headers, URL and body
 * fields directly.
 */
package com.motorola.hux.sncclient.protocol;

/**
 * Class for SNC Server requests.
 */
public class SncRequest {

    public enum HTTP_METHOD {
        HTTP_GET, HTTP_POST, HTTP_PUT, HTTP_DELETE
    }

    public HTTP_METHOD mHttpMethod;

    public String mHeaders;

    public String mUrl;

    public String mBody;
}
