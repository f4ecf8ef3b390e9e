/*
 * Declares a tree of empty holder classes under Exchange.Constants, with one group each for error
 * types, load status, general errors, HTTP status, S/MIME errors, meeting-response and search
 * statuses. None of them holds any values.
 */
package com.android.emailcommon.eas;

public class Exchange {
    public static class Constants {

        public static final class ErrorType {
        }

        public static final class LoadStatus {
        }

        public static final class GeneralErrors {
        }

        public static final class HttpResponseStatus {
        }

        public static final class SMIMEErrors {
        }

        public static final class MeetingResponseCommandStatus {
        }

        public static final class SearchCommandStatus {
        }

        public static final class SearchSharedResourcesStatus {
        }

        public static final class SearchSharedResourcesError {
        }
    }
}
