package com.motorola.email.activity;

/**
 * Class APIs related to each MessageArrangement like label, icon, state, selection.
 */
public class MessageArrangementEntry {

    public enum EntryType {
        ARRANGEMENT_ENTRY,        // An entry like flag icon, label
        ARRANGEMENT_HEADER        // A header like ARRANGED BY
    }
    public final String mLabel;
    public final EntryType mType;
    public final int mIcon;
    /**
     * Only ever set to a MessageArrangement by the constructor.
     */
    public final Object mArrangement;
    public final boolean mIsChecked;

    public MessageArrangementEntry(MessageArrangement arrangement, String label, EntryType type,
            int icon, boolean isChecked) {
        mArrangement = arrangement;
        mLabel = label;
        mType = type;
        mIcon = icon;
        mIsChecked = isChecked;
    }

    @Override
    public String toString() {
        // ArrayAdapter renders items through toString(), so this label is the text shown for each
        // entry row.
        return mLabel;
    }
}
