package com.motorola.emailcommon.provider;

import com.android.emailcommon.provider.EmailContent;

/**
 * Column interfaces for the Motorola extensions of the email provider tables.
 */
public final class MotorolaEmailContent {
    /**
     * Cannot be instantiated.
     */
    private MotorolaEmailContent() {
    }

    /**
     * Columns common to the Account table.
     */
    public interface MotorolaAccountColumns extends EmailContent.AccountColumns {
    }

    /**
     * Columns common to the {@link Policy} table.
     */
    public interface MotorolaPolicyColumns extends EmailContent.PolicyColumns {
    }

    /**
     * Columns common to the {@link Message} table.
     */
    public interface MotorolaMessageColumns extends EmailContent.MessageColumns {
    }

    /**
     * Columns common to the {@link Mailbox} table.
     */
    public interface MotorolaMailboxColumns extends EmailContent.MailboxColumns {
    }

    /**
     * Columns common to the HostAuth table.
     */
    public interface MotorolaHostAuthColumns extends EmailContent.HostAuthColumns {
    }

    /**
     * These four interfaces declare no columns and extend no other interface, so implementing one
     * adds no constants or methods.
     */
    public interface AddressHistoryColumns{
    }

    public interface ConversationColumns{
    }

    public interface AccountSelectionColumns{
    }

    public interface SmartForwardingColumns{
    }
}
