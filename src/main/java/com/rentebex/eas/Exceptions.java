/*
 * Exception types that carry fixed messages: unsupported jobs, failed syncs and storage that is
 * not ready or too low, which are checked, plus one unchecked type about binder transactions. A
 * redirect type keeps the HTTP status and message of a wrapped response exception, together with a
 * redirect string that callers read back through its getter.
 */
package com.rentebex.eas;

import org.apache.http.client.HttpResponseException;

public class Exceptions {

    public static class UnSupportedJobException extends Exception {

        private static final long serialVersionUID = -7069861354689501230L;

        /**
         * Every constructor in this file except the redirect one sets a fixed message and no
         * cause, so the thrown type alone tells failures apart.
         */
        public UnSupportedJobException() {
            super("This Job is unsupported");
        }
    }

    public static class RequestSyncFailException extends Exception {

        private static final long serialVersionUID = -7503128888863994997L;

        public RequestSyncFailException() {
            super("Sync failed");
        }
    }

    public static class RedirectException extends HttpResponseException {
        private static final long serialVersionUID = -7069861354689501294L;

        private String mRedirectHost;

        /**
         * e1 must be non-null, because its status is read at once; only its status code and
         * message are copied, not its cause or stack trace.
         */
        public RedirectException(HttpResponseException e1, String redirectString) {
            super(e1.getStatusCode(), e1.getMessage());
            mRedirectHost = redirectString;
        }

        public String getRedirectString() {
            return mRedirectHost;
        }
    }


    /**
     * It extends RuntimeException, so methods can throw it without declaring it and callers are
     * not forced to catch it.
     */
    public static class OutOfBinderTransation extends RuntimeException {
        private static final long serialVersionUID = -7503128888863894999L;
        public OutOfBinderTransation() {
            super("Out Of Binder Transaction");
        }
    }

    public static class StorageNotReadyException extends Exception {

        private static final long serialVersionUID = 6439003102860546986L;

        public StorageNotReadyException() {
            super("External storage is not ready.");
        }
    }

    public static class StorageLowException extends Exception {

        private static final long serialVersionUID = -7069861354689496494L;

        public StorageLowException() {
            super("External storage is not enough.");
        }
    }
}
