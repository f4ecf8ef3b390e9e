/*
 * Holds one destination of a contact, or a hand-typed address whose name and destination are both
 * the address and whose contact and data ids are INVALID_CONTACT.
 */
package com.android.ex.chips;

/**
 * Stand-in for the chips library's recipient entry (the served chips library lacks the hooks the
 * app overrides): one destination of a contact, or an address typed by hand.
 */
public class RecipientEntry {
    public static final long INVALID_CONTACT = -1;
    public static final long GENERATED_CONTACT = -2;

    private final String mDisplayName;
    private final String mDestination;
    private final int mDestinationType;
    private final String mDestinationLabel;
    private final long mContactId;
    private final long mDataId;
    private final String mThumbnailUri;

    private RecipientEntry(String displayName, String destination, int destinationType,
            String destinationLabel, long contactId, long dataId, String thumbnailUri) {
        mDisplayName = displayName;
        mDestination = destination;
        mDestinationType = destinationType;
        mDestinationLabel = destinationLabel;
        mContactId = contactId;
        mDataId = dataId;
        mThumbnailUri = thumbnailUri;
    }

    public static RecipientEntry constructTopLevelEntry(String displayName, String destination,
            int destinationType, String destinationLabel, long contactId, long dataId,
            String thumbnailUriAsString) {
        return new RecipientEntry(displayName, destination, destinationType, destinationLabel,
                contactId, dataId, thumbnailUriAsString);
    }

    public static RecipientEntry constructFakeEntry(String address) {
        return new RecipientEntry(address, address, 0, null, INVALID_CONTACT, INVALID_CONTACT, null);
    }

    public String getDisplayName() { return mDisplayName; }
    public String getDestination() { return mDestination; }
    public int getDestinationType() { return mDestinationType; }
    public String getDestinationLabel() { return mDestinationLabel; }
    public long getContactId() { return mContactId; }
    public long getDataId() { return mDataId; }
    public String getThumbnailUri() { return mThumbnailUri; }

    @Override
    public String toString() {
        return mDisplayName + " <" + mDestination + ">";
    }
}
