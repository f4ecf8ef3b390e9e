/*
 * Holds a mutable list of email attachment records and lets it be passed between Android
 * components as a Parcel. Each Attachment writes its five fields in a fixed order, and its Parcel
 * constructor reads them back in that same order, so the two must change together. The outer list
 * hands its elements to typed-list Parcel calls that use Attachment.CREATOR for each element.
 * showAttachment walks the list in insertion order between one begin and one end callback.
 */
package com.rentebex.eas.engine.eml;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AttachmentList implements Parcelable {
    
    public static class Attachment implements Parcelable {
        public String filename;
        public String filePath;
        public String contentType;
        public long fileSize;
        public boolean downloadStatus;

        public Attachment(String filename, String filePath, String contentType, long fileSize, boolean downloadStatus) {
            this.filename = filename;
            this.filePath = filePath;
            this.contentType = contentType;
            this.fileSize = fileSize;
            this.downloadStatus = downloadStatus;
        }
        
        public Attachment(Parcel in) {
            filename = in.readString();
            filePath = in.readString();
            contentType = in.readString();
            fileSize = in.readLong();
            // The boolean travels as a single byte from writeToParcel, and any nonzero byte reads
            // back as true.
            downloadStatus = in.readByte() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(filename);
            dest.writeString(filePath);
            dest.writeString(contentType);
            dest.writeLong(fileSize);
            dest.writeByte((byte) (downloadStatus ? 1 : 0));
        }
        
        /**
         * Parcelable needs this static CREATOR field, and readTypedList in the outer CREATOR uses
         * it to rebuild each element.
         */
        public static final Creator<Attachment> CREATOR
        = new Creator<Attachment>() {
            public Attachment createFromParcel(Parcel in) {
                return new Attachment(in);
            }

            public Attachment[] newArray(int size) {
                return new Attachment[size];
            }
        };
    };

    public interface CallbackAttachment {
        public void begin();
        public void action(Attachment a);
        public void end();
    }

    private ArrayList<Attachment> mAttachments;
    
    /**
     * The given list is stored as-is, so later add calls also change the caller's list.
     */
    public AttachmentList(ArrayList<Attachment> attachments) {
        mAttachments = attachments;
    }

    public AttachmentList() {
        mAttachments = new ArrayList<Attachment>();
    }

    public void add(String filename, String filePath, String contentType, long fileSize, boolean downloadStatus) {
        mAttachments.add(new Attachment(filename, filePath, contentType, fileSize, downloadStatus));
    }

    public boolean hasAttachment() {
        return !mAttachments.isEmpty();
    }

    public void showAttachment(CallbackAttachment callbackAttachment) {
        callbackAttachment.begin();
        // The size is read once before the loop, so items a callback adds during the walk are not
        // visited; with no attachments only begin and end run.
        int len = mAttachments.size();
        for (int i = 0; i < len; ++i) {
            callbackAttachment.action(mAttachments.get(i));
        }
        callbackAttachment.end();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the element count, then each element through Attachment.writeToParcel, which is
        // why the CREATOR below reads it back with readTypedList.
        dest.writeTypedList(mAttachments);
    }
    
    public static final Creator<AttachmentList> CREATOR
    = new Creator<AttachmentList>() {
        public AttachmentList createFromParcel(Parcel in) {
            ArrayList<Attachment> attachments = new ArrayList<Attachment>();
            in.readTypedList(attachments, Attachment.CREATOR);
            return new AttachmentList(attachments);
        }

        public AttachmentList[] newArray(int size) {
            return new AttachmentList[size];
        }
    };
}
