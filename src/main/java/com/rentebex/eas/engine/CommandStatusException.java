/*
 * Carries one EAS command status number out of a command as an exception. CommandStatus sorts such
 * numbers into the groups callers act on (provisioning, bad sync key, denied access, transient,
 * fatal network), and it renders them for logs through a name table indexed from 101.
 */
package com.rentebex.eas.engine;

/**
 * A command failed with one of the common EAS status codes (101 and up).
 */
public class CommandStatusException extends Exception {
    private static final long serialVersionUID = 1L;
    public final int mStatus;

    public CommandStatusException(int status) {
        mStatus = status;
    }

    public static class CommandStatus {
        /**
         * Indexed by status minus 101, so the 56 names cover statuses 101 through 156, with
         * NAMES[0] belonging to 101.
         */
        private static final String[] NAMES = {"InvalidContent", "InvalidWBXML", "InvalidXML",
            "InvalidDateTime", "InvalidCombinationOfIds", "InvalidIds", "InvalidMIME",
            "DeviceIdMissingOrInvalid", "DeviceTypeMissingOrInvalid", "ServerError",
            "ServerErrorRetryLater", "ADAccessDenied", "MailboxQuotaExceeded", "MailboxServerOffline",
            "SendQuotaExceeded", "MessageRecipientUnresolved", "MessageReplyNotAllowed",
            "MessagePreviouslySent", "MessageHasNoRecipient", "MailSubmissionFailed",
            "MessageReplyFailed", "AttachmentIsTooLarge", "UserHasNoMailbox", "UserCannotBeAnonymous",
            "UserPrincipalCouldNotBeFound", "UserDisabledForSync", "UserOnNewMailboxCannotSync",
            "UserOnLegacyMailboxCannotSync", "DeviceIsBlockedForThisUser", "AccessDenied",
            "AccountDisabled", "SyncStateNotFound", "SyncStateLocked", "SyncStateCorrupt",
            "SyncStateAlreadyExists", "SyncStateVersionInvalid", "CommandNotSupported",
            "VersionNotSupported", "DeviceNotFullyProvisionable", "RemoteWipeRequested",
            "LegacyDeviceOnStrictPolicy", "DeviceNotProvisioned", "PolicyRefresh", "InvalidPolicyKey",
            "ExternallyManagedDevicesNotAllowed", "NoRecurrenceInCalendar", "UnexpectedItemClass",
            "RemoteServerHasNoSSL", "InvalidStoredRequest", "ItemNotFound", "TooManyFolders",
            "NoFoldersFound", "ItemsLostAfterMove", "FailureInMoveOperation",
            "MoveCommandDisallowedForNonPersistentMoveAction", "MoveCommandInvalidDestinationFolder"};

        public static boolean isNeedsProvisioning(int status) {
            // In the table, 142, 143 and 144 are DeviceNotProvisioned, PolicyRefresh and
            // InvalidPolicyKey.
            return status >= 142 && status <= 144;
        }

        public static boolean isBadSyncKey(int status) {
            // These are SyncStateNotFound (132), SyncStateCorrupt (134) and
            // SyncStateVersionInvalid (136). SyncStateLocked (133) counts as transient instead.
            return status == 132 || status == 134 || status == 136;
        }

        public static boolean isDeniedAccess(int status) {
            // Covers UserDisabledForSync through AccountDisabled (126 to 131), ADAccessDenied
            // (112), DeviceNotFullyProvisionable (139) and LegacyDeviceOnStrictPolicy (141).
            return status >= 126 && status <= 131 || status == 112 || status == 139 || status == 141;
        }

        public static boolean isTransientError(int status) {
            // These are ServerErrorRetryLater (111), MailboxServerOffline (114) and
            // SyncStateLocked (133).
            return status == 111 || status == 114 || status == 133;
        }

        public static boolean isFatalNetworkError(int status) {
            // These are ServerError (110) and RemoteServerHasNoSSL (148).
            return status == 110 || status == 148;
        }

        public static String toString(int status) {
            // 143 gives "143 (PolicyRefresh)". Outside the table only the digits come back, as
            // with 100 or 157, and a negative index is rejected before the array is read.
            int i = status - 101;
            return status + (i >= 0 && i < NAMES.length ? " (" + NAMES[i] + ")" : "");
        }
    }
}
