/*
 * Sends the pending messages of one Outbox mailbox to the EAS server and records how each send
 * ended. run queries the mailbox for messages whose syncServerId is null or not 1 and calls
 * sendMessage for each one. It turns the numeric result into mExitStatus, stopping the loop on
 * some results and moving on after others. sendMessage writes the message to a temporary MIME
 * file, either plainly through Rfc822Output or through the S/MIME helpers after resolving
 * recipient certificates, and submits it with a SendMail, SmartReply or SmartForward job chosen
 * from the message flags. On failure it sets the message's syncServerId to 1, which keeps later
 * queries from picking it up again, and it reports status through ExchangeService callbacks;
 * static helpers put a message into an account's Outbox, creating that mailbox when none exists.
 */
package com.rentebex.eas.engine;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.EntityIterator;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.EventsEntity;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;
import android.util.Log;

import com.android.emailcommon.TrafficFlags;
import com.android.emailcommon.internet.Rfc822Output;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EngineResources;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.Utility;
import com.rentebex.eas.EasConstants;
import com.rentebex.eas.Email;
import com.rentebex.eas.LogWriter;
import com.rentebex.eas.Utils;
import com.rentebex.eas.engine.job.JobResolveRecipient;
import com.rentebex.eas.engine.job.JobSendMail;
import com.rentebex.eas.engine.job.JobSmartForward;
import com.rentebex.eas.engine.job.JobSmartReply;
import com.rentebex.eas.engine.job.adapter.EasCommonException;
import com.rentebex.eas.engine.protocol.namespace.ResolveRecipients.StatusElement;
import com.rentebex.eas.engine.smime.NativeSMIME;
import com.rentebex.eas.engine.smime.Rfc822SMIMEOutput;
import com.rentebex.eas.engine.utility.CalendarUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Performs the serialized writing of the Outbox to the server via EAS
 */
public class EasOutboxService extends EasSyncService {

    /**
     * Projection used to read the Body row's link to the message being replied to or forwarded.
     */
    public static final String[] BODY_SOURCE_PROJECTION = new String[] { "sourceMessageKey" };

    /**
     * Shared by every instance; getUniqueClientId appends it and keeps it below 999.
     */
    private static long sequenceNum = 0;

    /**
     * Set to true after a per-message callback has gone out, and cleared again in run after quota,
     * submission and network results; it is not read anywhere in this class.
     */
    private boolean sendCallbackFailed = false;

    /**
     * Assigned in run from the service's host address; when true together with a smart command,
     * the written message leaves out Bcc.
     */
    private Boolean mGoogleHost = false;

    public EasOutboxService (Context _context, Mailbox _mailbox)
    {
        super(_context, _mailbox);
    }

    /**
     * Sends a per-message status through the ExchangeService callback, with 0 as the last
     * argument; a RemoteException is dropped, so a failed callback never stops a send.
     */
    private void sendCallback(long messageId, String subject, int status) {
        try {
            // The values passed include 36865 at the start of each send and, after a success, -1
            // as the message id together with the subject.
            ExchangeService.callback().sendMessageStatus(messageId, subject, status, 0);
        } catch (RemoteException e) {
            // It's all good
        }
    }

    /**
     * Reference to the server-side item that a smart reply or forward points at; the jobs read the
     * instance, collection and item ids from it.
     */
    protected static class OriginalMessageInfo {
        final String mItemId;
        final String mCollectionId;
        final String mInstanceId;
        final String mUid;

        /**
         * Used for mail replies and forwards, which have no uid; only the calendar path supplies
         * the fourth value.
         */
        OriginalMessageInfo(String itemId, String collectionId, String instanceId) {
            this(itemId, collectionId, instanceId, null);
        }

        OriginalMessageInfo(String itemId, String collectionId, String instanceId,
                String uid) {
            mItemId = itemId;
            mCollectionId = collectionId;
            mInstanceId = instanceId;
            mUid = uid;
        }
    }

    /**
     * Get the original message's source id and mailbox id; return null if either is not found
     */
    private static OriginalMessageInfo getOriginalMessageInfo(final Context context,
            long popId) {
        // Get the body associated with the message to be sent, and then get the message
        final String itemId;
        final String collectionId;
        // Follows three single-row lookups, Body by messageKey, then the source Message, then its
        // Mailbox, and returns null as soon as any row is missing. For example, a Body without a
        // row leaves both ids null.
        String[] cols = Utility.getRowColumns(context, EmailContent.Body.CONTENT_URI,
                BODY_SOURCE_PROJECTION, "messageKey=?",
                new String[] {Long.toString(popId)});
        if (cols != null) {
            long sourceKey = Long.parseLong(cols[0]);
            // Get the serverId from the message
            cols = Utility.getRowColumns(context, EmailContent.Message.CONTENT_URI, sourceKey,
                    "syncServerId", "mailboxKey");
            if (cols != null) {
                itemId = cols[0];
                // mailboxKey of the source message selects the Mailbox whose serverId becomes the
                // collection id.
                long mailboxId = Long.parseLong(cols[1]);
                cols = Utility.getRowColumns(context, Mailbox.CONTENT_URI,
                        mailboxId, "serverId");
                if (cols != null) {
                    collectionId = cols[0];
                } else {
                    collectionId = null;
                }
            } else {
                itemId = null;
                collectionId = null;
            }
        } else {
            itemId = null;
            collectionId = null;
        }

        // Need both the item id and the collection id
        if ((itemId == null) || (collectionId == null)) {
            return null;
        }
        // Mail originals carry no instance id; only the calendar path fills one in.
        return new OriginalMessageInfo(itemId, collectionId, null);
    }

    /**
     * Marking syncServerId as 1 keeps the message out of the query in run, so a failed message is
     * not sent again on the next pass.
     */
    private void sendFailed(long messageId, int status)
    {
        ContentValues cv = new ContentValues();
        cv.put("syncServerId", Integer.valueOf(1));
        EmailContent.Message.update(mContext, EmailContent.Message.CONTENT_URI, messageId, cv);

        sendCallback(messageId, null, status);
        sendCallbackFailed = true;
    }

    /**
     * Resolves the event with row id messageId to its server item, the collection id of its
     * calendar and, for an exception to a recurring event, the occurrence time and the parent's
     * SYNC_DATA2 value as uid. Returns null if the event row, its item id or a collection id
     * cannot be found.
     */
    private OriginalMessageInfo getOriginalCalendarInfo(final Context context,
            long messageId) {
        String calluid = null;
        long calId = -1;
        String itemId = null;
        String instanceId = null;
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(Events.CONTENT_URI, new String[] {
                Events.CALENDAR_ID, Events._SYNC_ID, Events.ORIGINAL_SYNC_ID, Events.ORIGINAL_INSTANCE_TIME, Events.ORIGINAL_ALL_DAY },
                Events._ID + "=?", new String[] {String.valueOf(messageId)}, null);
        if (c != null) {
            try {
                // If no row matches, calId stays -1 and the method returns null below.
                if (c.moveToFirst()) {
                    calId = c.getLong(0);
                    itemId = c.getString(1);
                    String origEventId = c.getString(2);
                    // A non-empty ORIGINAL_SYNC_ID means this row is an exception of a recurring
                    // event, so the server item is the parent and the occurrence must be named by
                    // time.
                    if (!TextUtils.isEmpty(origEventId)) {
                        TimeZone localTimeZone = TimeZone.getDefault();
                        Long origTimeLong = c.getLong(3);
                        int origAllDay = c.getInt(4);
                        if (origTimeLong != null) {
                            long origTime = origTimeLong;
                            // For all day events, we need the wall time in the local time zone
                            if (origAllDay == 1) {
                                origTime = CalendarUtilities.getLocalAllDayCalendarTime(origTime, localTimeZone);
                            }
                            // The occurrence time is formatted differently for protocol versions
                            // up to 12.1 and for later ones.
                            if (mProtocolVersionDouble <= 12.1) {
                                instanceId = CalendarUtilities.millisToDateTimeOccurrenceHeader(origTime);
                            } else {
                                instanceId = CalendarUtilities.millisToDateTime3339(origTime);
                            }
                        }
                        // The parent is looked up by its sync id within the same calendar; when it
                        // is found, its sync id replaces itemId and its SYNC_DATA2 becomes the
                        // uid.
                        Cursor origEvent =
                            cr.query(Events.CONTENT_URI, new String[] {Events._SYNC_ID, Events.SYNC_DATA2},
                                    Events._SYNC_ID + "=? and " + Events.CALENDAR_ID + "=?",
                                    new String[] {origEventId, String.valueOf(calId)}, null);
                        if (origEvent != null) {
                            try {
                                if (origEvent.moveToFirst()) {
                                    itemId = origEvent.getString(0);
                                    calluid = origEvent.getString(1);
                                }
                            } finally {
                                origEvent.close();
                            }
                        }
                    }
                    // Returning here still closes the cursor through the finally block.
                    if (itemId == null) {
                        return null;
                    }
                }
            } finally {
                c.close();
            }
        }
        if (calId == -1) {
            return null;
        } else {
            String collectionId = null;
            // This should generally exist; however, if a calendar has been deleted out from
            // underneath us (perhaps by a constraint), then it won't exist
            c = cr.query(Calendars.CONTENT_URI, new String[] {Calendars._SYNC_ID}, Calendars._ID + "=?",
                    new String[] {String.valueOf(calId)}, null);
            // A missing calendar row leaves collectionId null, which makes the method return null.
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        collectionId = c.getString(0);
                        if (collectionId == null) {
                            // Fall back to the account's calendar mailbox
                            Mailbox mailbox = Mailbox.restoreMailboxOfType(context, mAccount.mId,
                                    Mailbox.TYPE_CALENDAR);
                            if (mailbox != null) {
                                collectionId = mailbox.mServerId;
                            }
                        }
                    }
                } finally {
                    c.close();
                }
            }
            if (itemId == null || collectionId == null) {
                return null;
            }
            return new OriginalMessageInfo(itemId, collectionId, instanceId, calluid);
        }
    }

    /** Creates Attachments to represent an ICS file.
     * @return if the event is valid, return a list of attachments. Otherwise, return null.*/
    private EmailContent.Attachment[] createMeetingForwardMail(EmailContent.Message msg, String UID, long fwId) {
        // Builds the invitation attachments for a forwarded meeting from the event with row id
        // fwId. The copied event takes the message subject as title, keeps its reminders and only
        // its organizer attendees, and gets the To recipients as required and the Cc recipients as
        // optional attendees. Returns null when no event row exists, when the event has no
        // _SYNC_ID, or when the generated message has no attachments.
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues cv;
        EntityIterator entityIterator = EventsEntity.newEntityIterator(resolver.query(
                ContentUris.withAppendedId(Events.CONTENT_URI, fwId), null, null, null, null),
                resolver);
        EmailContent.Attachment[] imageAttachments = null;
        try {
            if (entityIterator.hasNext()) {
                Entity base = entityIterator.next();
                ArrayList<Entity.NamedContentValues> subValues = base.getSubValues();
                cv = base.getEntityValues();
                // Set the title
                cv.put(Events.TITLE, msg.mSubject);
                Entity entity = new Entity(cv);
                String serverId = cv.getAsString(Events._SYNC_ID);
                if (serverId == null) {
                    return null;
                }
                // Attendees other than the organizer are dropped, so the attendee list comes from
                // the message recipients rather than from the stored event.
                for (Entity.NamedContentValues subValue: subValues) {
                    Uri subUri = subValue.uri;
                    ContentValues subCv = subValue.values;
                    if (subUri.equals(Reminders.CONTENT_URI)) {
                        entity.addSubValue(Reminders.CONTENT_URI, subCv);
                    } else if (subUri.equals(Attendees.CONTENT_URI)) {
                        Integer rel = subCv.getAsInteger(Attendees.ATTENDEE_RELATIONSHIP);
                        if (rel != null && subCv.containsKey(Attendees.ATTENDEE_EMAIL)) {
                            if ( rel == Attendees.RELATIONSHIP_ORGANIZER ) {
                                entity.addSubValue(Attendees.CONTENT_URI, subCv);
                            }
                        }
                    }
                }

                // Put To and Cc recipients to attendants list
                Address[] toList =  Address.unpack(msg.mTo);
                Address[] ccList = Address.unpack(msg.mCc);
                // For example, To "a@x, b@x" and Cc "c@x" add three attendee rows: two required
                // and one optional.
                for (Address to : toList) {
                    ContentValues attendee = new ContentValues();
                    attendee.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ATTENDEE);
                    attendee.put(Attendees.ATTENDEE_EMAIL, to.getAddress());
                    attendee.put(Attendees.ATTENDEE_TYPE, Attendees.TYPE_REQUIRED);
                    entity.addSubValue(Attendees.CONTENT_URI, attendee);
                }
                for (Address cc : ccList) {
                    ContentValues attendee = new ContentValues();
                    attendee.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ATTENDEE);
                    attendee.put(Attendees.ATTENDEE_EMAIL, cc.getAddress());
                    attendee.put(Attendees.ATTENDEE_TYPE, Attendees.TYPE_OPTIONAL);
                    entity.addSubValue(Attendees.CONTENT_URI, attendee);
                }

                String modid = null;
                // A uid found through the parent event takes precedence over this event's own
                // SYNC_DATA2.
                if (UID == null) {
                    modid = cv.getAsString(Events.SYNC_DATA2);
                } else {
                    modid = UID;
                }
                // 16: outgoing meeting invite
                EmailContent.Message outgoingMsg = CalendarUtilities.createMessageForEntity(mContext, entity,
                        16, modid, mAccount);
                if (outgoingMsg != null && outgoingMsg.mAttachments != null) {
                    // The attachments returned here are not yet saved; sendMessage sets their
                    // message key and saves them.
                    imageAttachments = outgoingMsg.mAttachments.toArray(new EmailContent.Attachment[0]);
                }
            }
        } finally {
            entityIterator.close();
        }
        return imageAttachments;
    }

    /**
     * Send a single message via EAS
     *
     * @param cacheDir our context's cache directory
     * @param messageId the unique id of the message as stored in the Message table
     * @throws IOException on any IOException within the HTTP client code
     * @throws MessagingException
     */
    int sendMessage (File cacheDir, long messageId) throws IOException, MessagingException {
        // Returns a status code and starts from 36864; run treats any other value as a result to
        // act on. A null protocol version returns 36886 before any temporary file is made, and run
        // then stops with exit status 2.
        sendCallback(messageId, null, 36865);
        int copyResult = 36864;

        if (mAccount.mProtocolVersion == null) {
            copyResult = 36886;
            sendCallback(messageId, null, copyResult);

            sendCallbackFailed = true;
        } else {
            // Temporary files for the MIME message and the WBXML request
            File tmpFile = File.createTempFile("eas_", "tmp", cacheDir);
            // Both files are deleted in the finally block below on every path, including the early
            // returns.
            File wbxmlFile = File.createTempFile("rentebex_wbxml_", "tmp", cacheDir);

            try {
                EmailContent.Message msg = EmailContent.Message.restoreMessageWithId(mContext, messageId);
                if (msg == null) {
                    // 36880 falls into none of run's branches, so the outbox loop just goes on to
                    // the next message.
                    return 36880;
                }

                int msgFlags = msg.mFlags;

                // Check message flags; if this is marked as a reply or forward, handle accordingly
                boolean reqReply = (msgFlags & 0x1) != 0;
                // Bits of msgFlags decide the path: 0x1 reply, 0x2 forward, 0x40000000 meeting,
                // 0x200000 sign and 0x400000 encrypt.
                boolean reqForward = (msgFlags & 0x2) != 0;
                boolean reqMeeting = (msgFlags & 0x40000000) != 0;
                boolean sign = (msgFlags & 0x200000) != 0;
                boolean encrypt = (msgFlags & 0x400000) != 0;

                OriginalMessageInfo originalMessageInfo;
                // The original message is looked up only when bit 0x20000 is clear and the reply
                // or forward bit is set; with no lookup, or a failed one, smartForward starts out
                // false.
                boolean original = (msgFlags & 0x20000) == 0;
                if (original && (reqReply || reqForward)) {
                    originalMessageInfo = getOriginalMessageInfo(mContext, messageId);
                } else {
                    originalMessageInfo = null;
                }
                boolean smartForward = originalMessageInfo != null;

                if (reqMeeting) {
                    // Meeting mails are sent as an unsigned, unencrypted smart forward
                    sign = false;
                    encrypt = false;
                    reqForward = true;
                    smartForward = true;
                    try {
                        // FWID in the packed meeting info names the event row; if it is missing,
                        // atts stays null and the message fails with 36880.
                        String newId = (new PackedString(msg.mNewMeetingInfo)).get("FWID");
                        EmailContent.Attachment[] atts = null;
                        if (newId != null) {
                            originalMessageInfo = getOriginalCalendarInfo(mContext, Long.valueOf(newId));
                            atts = EmailContent.Attachment.restoreAttachmentsWithMessageId(mContext, msg.mId);
                            // Create the ICS attachment from the event if the message has none
                            if (originalMessageInfo != null && !hasICSFile(atts)) {
                                atts = createMeetingForwardMail(msg, originalMessageInfo.mUid, Long.valueOf(newId));
                                if (atts != null) {
                                    for (EmailContent.Attachment a: atts) {
                                        a.mMessageKey = msg.mId;
                                        a.save(mContext);
                                    }
                                }
                            }
                        }
                        if (atts == null || originalMessageInfo == null) {
                            copyResult = 36880;
                            sendFailed(messageId, copyResult);
                            return copyResult;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        copyResult = 36880;
                        sendFailed(messageId, copyResult);
                        return copyResult;
                    }
                }

                // Forwards use the smart command only if the account supports smart forward
                if (reqForward && (mAccount.mFlags & 0x80) == 0) {
                    smartForward = false;
                }

                // Bcc is left out only for a smart command sent to a host for which mGoogleHost is
                // set.
                boolean includeBcc = !(mGoogleHost.booleanValue() && smartForward);

                boolean isMime = sign || encrypt;

                // When S/MIME is not enabled, a message with the sign or encrypt bit still goes
                // through the plain Rfc822Output branch below.
                if (com.android.emailcommon.eas.Utility.isSmimeEnabled() && isMime) {
                    NativeSMIME smimeInstance = new NativeSMIME(mContext, mAccount, msg, false);

                    if (sign) {
                        Bundle bundle = new Bundle();
                        try {
                            // If this call throws, the empty Bundle remains and getInt returns 0
                            // for the missing key, which takes the != 1 path and fails with 36913.
                            bundle = ExchangeService.verifyInstalledCertificate(mContext, mAccount.mId, mAccount.mCertAlias);
                        } catch (RemoteException e1) {
                            e1.printStackTrace();
                            Email.errorLog(mContext, TAG, "Exception in verifyInstalledCertificate", e1);
                        }

                        int vicStatus = bundle.getInt("vic_status");

                        Log.d(TAG, "S/MIME Sign - VIC_STATUS - status:" + vicStatus);

                        // Each thrown MessagingException is caught by the outer handler, which
                        // marks syncServerId 1 again and rethrows; run then counts the message as
                        // a network error and moves on.
                        if (vicStatus == 19) {
                            // Personal certificate not found
                            ContentValues cv = new ContentValues();
                            cv.put("syncServerId", Integer.valueOf(1));
                            cv.put("smime_error", Integer.valueOf(36917));
                            EmailContent.Message.update(mContext, EmailContent.Message.CONTENT_URI, messageId, cv);
                            sendCallback(messageId, null, 36917);
                            throw new MessagingException("sendMessage - Sign mail error - SMIME_PERSONAL_CERTIFICATE_NOT_FOUND ");
                        }
                        if (vicStatus != 1) {
                            ContentValues cv = new ContentValues();
                            cv.put("syncServerId", Integer.valueOf(1));
                            // 7: personal certificate expired
                            int errorCode = (vicStatus == 7) ? 36918 : 36913;
                            cv.put("smime_error", Integer.valueOf(errorCode));

                            EmailContent.Message.update(mContext, EmailContent.Message.CONTENT_URI, messageId, cv);
                            sendCallback(messageId, null, errorCode);
                            throw new MessagingException("sendMessage - Sign mail error - personal certificate not valid : " + vicStatus);
                        }
                    }

                    // To tell whether recipient's certificate is successfully fetched
                    int getRecipientsStatus = 1;
                    int recipientCertCount = 0;
                    ArrayList<Address> errorAddressList = new ArrayList<Address>();

                    if (encrypt) {
                        try {
                            // Recipient certificate files left over from an earlier send are
                            // removed and the count reset before new ones are written.
                            recipientCertCount = NativeSMIME.getRecipientCertsCount();

                            if(recipientCertCount > 0) {
                                NativeSMIME.deletePEMRecipientFiles(mContext, recipientCertCount);
                                recipientCertCount = 0;
                                NativeSMIME.setRecipientCertsCount(recipientCertCount);
                            }

                            ArrayList<String> checkResolveRecipents = new ArrayList<String>();

                            // Addresses in the To:, Cc:, & Bcc: fields
                            EmailContent.Message recipientsMsg = EmailContent.Message.restoreMessageWithId(mContext, messageId);

                            Address[] toAddress = Address.unpack(recipientsMsg.mTo);
                            for (Address address : toAddress) {
                                checkResolveRecipents.add(address.getAddress());
                            }

                            Address[] ccAddress = Address.unpack(recipientsMsg.mCc);
                            for (Address address : ccAddress) {
                                checkResolveRecipents.add(address.getAddress());
                            }

                            Address[] bccAddress = Address.unpack(recipientsMsg.mBcc);
                            for (Address address : bccAddress) {
                                checkResolveRecipents.add(address.getAddress());
                            }

                            // Add own email address to check own status
                            if (!checkResolveRecipents.contains(mAccount.mEmailAddress)) {
                                checkResolveRecipents.add(mAccount.mEmailAddress);
                            }

                            JobResolveRecipient j = new JobResolveRecipient(mContext, this, checkResolveRecipents);
                            // If the job result is not SUCCESS, the certificate loop is skipped
                            // and getRecipientsStatus keeps the job's value, which leads to the
                            // failure branch below.
                            getRecipientsStatus = j.run(mAccount, getAuth(true));

                            if (getRecipientsStatus == StatusElement.SUCCESS.enumValue()) {
                                for (JobResolveRecipient.ResolveRecipientsData data : j.getAddressCheckResult()) {
                                    for (JobResolveRecipient.RecipientData recipientData : data.recipients) {
                                        for (JobResolveRecipient.CertificateData certData : recipientData.certificates) {
                                            // Each certificate entry with status 1 becomes one PEM
                                            // file; any other status records that status and the
                                            // recipient's address as failed.
                                            if (certData.status == 1) {
                                                StringBuffer resultPemData = new StringBuffer();

                                                for (String cert : certData.certificate) {
                                                    resultPemData.append(NativeSMIME.makePemByCertificate(cert));
                                                }

                                                // Other recipients can have multiple certificates.
                                                String certPath = cacheDir.getAbsolutePath() + "/" + "recipientCert" + recipientCertCount;
                                                // Files are numbered from 0 in the cache dir; for
                                                // example, two valid entries produce recipientCert0
                                                // and recipientCert1 and leave the count at 2.
                                                NativeSMIME.createFileByByteBuf(certPath, resultPemData.toString().getBytes());
                                                recipientCertCount++;
                                            } else {
                                                getRecipientsStatus = certData.status;
                                                errorAddressList.add(new Address(recipientData.emailAddress));
                                            }
                                        }
                                    }

                                    // A failure on a whole recipient entry also counts, and its To
                                    // address is added to the failed list.
                                    if (data.status != 1) {
                                        getRecipientsStatus = data.status;
                                        errorAddressList.add(new Address(data.to));
                                    }
                                }

                                // Set Certs count for recipient
                                if(getRecipientsStatus != 1) {
                                    // The count is stored for the S/MIME writer only when every
                                    // entry succeeded; otherwise the files written so far are
                                    // deleted.
                                    NativeSMIME.deletePEMRecipientFiles(mContext, recipientCertCount);
                                } else {
                                    NativeSMIME.setRecipientCertsCount(recipientCertCount);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Email.errorLog(mContext, TAG, "Exception in ResolveRecipient", e);
                            getRecipientsStatus = -1;
                        }
                    }

                    // Without the encrypt bit this stays 1, so signing alone never enters this
                    // branch.
                    if(getRecipientsStatus != 1) {
                        if (tmpFile.exists()) {
                            tmpFile.delete();
                        }

                        if (wbxmlFile.exists()) {
                            wbxmlFile.delete();
                        }

                        NativeSMIME.deletePEMRecipientFiles(mContext, recipientCertCount);

                        Address[] failed_addresses = errorAddressList.toArray(new Address[0]);
                        Email.e(mContext, TAG, "sendMessage - failed_recipients : " + Address.pack(failed_addresses));

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("syncServerId", Integer.valueOf(1));
                        // Failed addresses are kept packed on the message along with the error
                        // code, and the message stays in the Outbox.
                        contentValues.put("failedRecipients", Address.pack(failed_addresses));
                        contentValues.put("smime_error", Integer.valueOf(36912));

                        EmailContent.Message.update(mContext, EmailContent.Message.CONTENT_URI, messageId, contentValues);

                        sendCallback(messageId, null, 36912);
                        sendCallbackFailed = true;
                        throw new MessagingException("recipient certs error : " + getRecipientsStatus);
                    }

                    // S/MIME output is always a complete message, so it is always sent through
                    // SendMail and never retried as a smart command.
                    smartForward = false;
                    int opensslErr = Rfc822SMIMEOutput.writeToSMIME(mContext, mAccount,
                            messageId, smimeInstance, tmpFile, false,
                            true, sign, encrypt, recipientCertCount);
                    Log.d(TAG, "S/MIME send message - opensslErr:"+opensslErr);

                    if (opensslErr != 0){
                        if (tmpFile.exists()) {
                            tmpFile.delete();
                        }

                        if (wbxmlFile.exists()) {
                            wbxmlFile.delete();
                        }

                        NativeSMIME.deletePEMRecipientFiles(mContext, recipientCertCount);

                        Email.e(mContext, TAG, "sendMessage fail - opensslErr : " + opensslErr);

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("syncServerId", Integer.valueOf(1));

                        // Result 1 maps to 36915, 2 to 36914, 4 to 36917 and 6 to 36919; any other
                        // non-zero result reports 36948 and stores no smime_error.
                        if (opensslErr == 1) {
                            contentValues.put("smime_error", Integer.valueOf(36915));
                            EmailContent.Message.update(mContext, EmailContent.Message.CONTENT_URI, messageId, contentValues);

                            sendCallback(messageId, null, 36915);
                        } else if (opensslErr == 2) {
                            contentValues.put("smime_error", Integer.valueOf(36914));
                            EmailContent.Message.update(mContext, EmailContent.Message.CONTENT_URI, messageId, contentValues);

                            sendCallback(messageId, null, 36914);
                        }else if (opensslErr == 4) {
                            contentValues.put("smime_error", Integer.valueOf(36917));
                            EmailContent.Message.update(mContext, EmailContent.Message.CONTENT_URI, messageId, contentValues);

                            sendCallback(messageId, null, 36917);
                        }else if (opensslErr == 6) {
                            contentValues.put("smime_error", Integer.valueOf(36919));
                            EmailContent.Message.update(mContext, EmailContent.Message.CONTENT_URI, messageId, contentValues);

                            sendCallback(messageId, null, 36919);
                        }else {
                            if (opensslErr == 5) {
                                Log.d(TAG, "===========================================================");
                                Email.e(mContext, TAG, "sendMessage fail - SMIME_NOT_LOAD_SYSTEM_CRYPTO");
                                Log.d(TAG, "===========================================================");
                            }

                            EmailContent.Message.update(mContext, EmailContent.Message.CONTENT_URI, messageId, contentValues);

                            sendCallback(messageId, null, 36948);
                        }

                        sendCallbackFailed = true;
                        throw new MessagingException("sendMessage - SMIME opensslErr : " + opensslErr);
                    }
                } else {
                    FileOutputStream out = null;
                    try {
                        // The third argument decides whether the message is written for a smart
                        // command, whose body the server completes from the original item.
                        out = new FileOutputStream(tmpFile);
                        // Write the mail to the temporary file (in RFC822 format)
                        Rfc822Output.writeTo(mContext, messageId, out, smartForward, true,
                                includeBcc);
                    } finally {
                        if (null != out) {
                            out.close();
                        }
                    }
                }

                int retStatus = 1;
                // The loop runs at most twice: a retry clears smartForward, so a second failure is
                // rethrown.
                while (true) {
                    try {
                        if (!smartForward) {
                            retStatus = new JobSendMail(mContext, this,
                                    tmpFile,
                                    wbxmlFile,
                                    null,
                                    null,
                                    getUniqueClientId(),
                                    mProtocolVersionDouble,
                                    true).run(mAccount, getAuth(true));
                        } else if (reqReply) {
                            retStatus = new JobSmartReply(mContext, this, tmpFile, wbxmlFile, null, null, false,
                                    originalMessageInfo.mInstanceId, originalMessageInfo.mCollectionId,
                                    originalMessageInfo.mItemId, getUniqueClientId(), mProtocolVersionDouble,
                                    true).run(mAccount, getAuth(true));
                        } else if (reqForward) {
                            retStatus = new JobSmartForward(mContext, this, tmpFile, wbxmlFile, null, null, false,
                                    originalMessageInfo.mInstanceId, originalMessageInfo.mCollectionId,
                                    originalMessageInfo.mItemId, getUniqueClientId(), mProtocolVersionDouble,
                                    true).run(mAccount, getAuth(true));
                        } else {
                            // Not reachable, because smartForward is only ever true together with
                            // the reply or forward bit.
                            Email.d(mContext, TAG, "NEVER HERE");
                        }
                    } catch (EasCommonException e) {
                        try {
                            String logString = "=== SendMessage failed ===\nVersion:0.7.4\n" + e.getMessage();
                            LogWriter.p(TAG, logString);
                        } catch (OutOfMemoryError e1) {}
                        // Only a non-MIME smart command on protocol 12.1 or lower that fails with
                        // status 500 is retried; every other EasCommonException reaches the outer
                        // handler.
                        if (isMime || !smartForward || !(mProtocolVersionDouble <= 12.1)
                                || e.getStatusCode() != 500) {
                            throw e;
                        }
                        // Retry once as a plain send
                        if (tmpFile.exists()) {
                            // The smart-command file is replaced by a complete message that
                            // includes Bcc, and the next pass sends it through SendMail.
                            tmpFile.delete();
                        }
                        if (wbxmlFile.exists()) {
                            wbxmlFile.delete();
                        }
                        FileOutputStream out = new FileOutputStream(tmpFile);
                        try {
                            Rfc822Output.writeTo(mContext, messageId, out, false, true, true);
                        } finally {
                            out.close();
                        }
                        smartForward = false;
                        continue;
                    }

                    // A sent message is deleted from the Outbox, and its success callback carries
                    // the subject with message id -1.
                    if (retStatus == 1) { // success
                        userLog("Deleting message...");
                        mContentResolver.delete(ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI,
                                messageId), null, null);
                        sendCallback(-1L, msg.mSubject, 36864);
                        sendCallbackFailed = true;
                        break;
                    }

                    // Statuses the server returns without throwing map to 36944 for quota and
                    // 36945 for submission errors, and to 36948 otherwise.
                    if (EasConstants.GlobalError.isMailBoxQuotaError(retStatus)) {
                        copyResult = 36944;
                    } else if (EasConstants.GlobalError.isMailSubmissionError(retStatus)) {
                        copyResult = 36945;
                    } else {
                        copyResult = 36948;
                    }
                    sendFailed(messageId, copyResult);
                    break;
                }
            } catch (IOException e) {
                sendCallback(messageId, null, 36948);
                try {
                    String logString = "=== SendMessage failed(1) ===\nVersion:0.7.4\n" + e.getMessage();
                    LogWriter.p(TAG, logString);
                } catch (OutOfMemoryError e1) {}
                // The IOException reaches run, which counts it as a network error and moves on to
                // the next message.
                throw e;
            } catch (EasCommonException e) {
                try {
                    String logString = "=== SendMessage failed(2) ===\nVersion:0.7.4\n" + e.getMessage();
                    LogWriter.p(TAG, logString);
                } catch (OutOfMemoryError e1) {}

                // Mapping used by run: 401 gives 36886 (stop, status 2), a timeout 36947 and other
                // network errors 36896 (continue), quota 36944 (stop, status 12), submission 36946
                // for 413 and 36945 otherwise (stop, status 1), and anything else 36948
                // (continue).
                int reason = e.getStatusCode();

                if (reason == 401) {
                    copyResult = 36886;
                    Email.e(mContext, TAG, "EasCommonException in send (login failure)");
                } else if (e.isNetworkError()) {
                    Email.e(mContext, TAG, "EasCommonException in send (network error), code: " + reason);
                    if (e.isNetworkTimeoutError()) {
                        copyResult = 36947;
                    } else {
                        copyResult = 36896;
                    }
                } else if (EasConstants.GlobalError.isMailBoxQuotaError(reason)) {
                    copyResult = 36944;
                    Email.e(mContext, TAG, "EasCommonException in send (mailbox quota), code: " + reason);
                } else if (EasConstants.GlobalError.isMailSubmissionError(reason)) {
                    if (reason == 413) {
                        copyResult = 36946;
                    } else {
                        copyResult = 36945;
                    }
                    Email.e(mContext, TAG, "EasCommonException in send (too large entity), code: " + reason);
                } else {
                    Email.e(mContext, TAG, "EasCommonException in send (unhandled reason) , code: " + reason);
                    copyResult = 36948;
                }

                sendFailed(messageId, copyResult);
            } catch (MessagingException e) {
                try {
                    String logString = "=== SendMessage failed(3) ===\nVersion:0.7.4\n" + e.getMessage();
                    LogWriter.p(TAG, logString);
                } catch (OutOfMemoryError e1) {}
                // The message stays in the Outbox marked with a send error
                ContentValues cv = new ContentValues();
                cv.put("syncServerId", Integer.valueOf(1));
                EmailContent.Message.update(mContext, EmailContent.Message.CONTENT_URI, messageId, cv);
                throw e;
            } finally {
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                if (wbxmlFile.exists()) {
                    wbxmlFile.delete();
                }
            }
        }

        // 36864 is returned after a success; it is also returned after an early protocol failure
        // or a server failure, because copyResult holds the code that was set.
        return copyResult;
    }


    /**
     * True when at least one attachment has mFlags exactly 1 and content bytes that are not null;
     * null or empty input gives false.
     */
    private boolean hasICSFile(EmailContent.Attachment[] attSet) {
        if ((attSet == null) || (attSet.length == 0)) return false;
        for (EmailContent.Attachment att: attSet) {
            if (att.mFlags == 1 && att.mContentBytes != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * If setupService fails or throws, run returns before the try below, so no done, kick or
     * mailbox status callback happens.
     */
    @Override
    public void run() {
        try {
            // If we're not set up or configured, just exit
            if (!setupService()) {
                userLog("setupService() failed in EasOutboxService");
                return;
            }
        } catch (Exception e) {
            LogWriter.e(TAG, "setupService failed :" + e);
            return;
        }

        mGoogleHost = Utils.isGoogleHost(mHostAddress);

        // Network traffic from this thread is tagged using the account's flags from TrafficFlags.
        TrafficStats.setThreadStatsTag(TrafficFlags.getSmtpFlags(mContext, mAccount));

        File tmpDir = mContext.getCacheDir();
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = null;

        // Holds the result of the last message sent; the finally block reports it as the mailbox
        // status.
        int copyResult = 36864;
        try {
            mDeviceId = ExchangeService.getDeviceId(mContext);
            // Messages already marked with syncServerId 1 by a failed send are left out, so each
            // pass sends only messages that have not yet failed.
            c = cr.query(EmailContent.Message.CONTENT_URI, EmailContent.Message.ID_COLUMN_PROJECTION,
                    "mailboxKey=? and (syncServerId is null or syncServerId!=1)", new String[] {
                            Long.toString(mMailbox.mId) }, null);

            if (null == c) {
                mExitStatus = 1;
                return;
            }

            boolean networkError = false;
            while (c.moveToNext()) {
                long messageId = c.getLong(0);

                // Skip messages whose attachments haven't been loaded yet
                if (messageId == 0 || Utility.hasUnloadedAttachments(mContext, messageId)) {
                    continue;
                }

                // Otherwise, send the message to the server.
                try {
                    copyResult = sendMessage(tmpDir, messageId);
                    // Results matched here end the run or set networkError; 36880, 36948 and other
                    // values fall through, and the loop goes on to the next message.
                    if (copyResult != 36864) {
                        if (copyResult == 36886) {
                            mExitStatus = 2;
                            return;
                        } else if(copyResult == 36887) {
                            mExitStatus = 4;
                            return;
                        } else if(copyResult == 36885) {
                            mExitStatus = 3;
                            return;
                        } else if(copyResult == 36944) {
                            mExitStatus = 12;
                            sendCallbackFailed = false;
                            return;
                        } else if(copyResult == 36945
                             || copyResult == 36946) {
                            mExitStatus = 1;
                            sendCallbackFailed = false;
                            return;
                        } else if (copyResult == 36896
                             || copyResult == 36947) {
                            userLog("Network Error occured in EasOutboxService");
                            networkError = true;
                            sendCallbackFailed = false;
                            continue;
                        }
                    }
                } catch (IOException ex) {
                    userLog("IOException caught in EasOutboxService", ex);
                    networkError = true;
                } catch (MessagingException ex) {
                    userLog("MessagingException caught in EasOutboxService", ex);
                    networkError = true;
                }
            }

            // Failures that are not network failures, such as 36948, still end with exit status 0.
            if (networkError) {
                mExitStatus = 1;
            } else {
                mExitStatus = 0;
            }
        } catch (IOException ioe) {
            mExitStatus = 1;
        } catch (Exception e) {
            userLog("Exception caught in EasOutboxService", e);
            mExitStatus = 3;
        } finally {
            if (c != null) {
                c.close();
            }

            userLog(mMailbox.mDisplayName, ": sync finished");
            userLog("Outbox exited with status ", mExitStatus);
            // A full database while reporting completion is ignored, so the kick and the status
            // callback still run.
            try {
                ExchangeService.done(this);
            } catch (SQLiteFullException e) {
            }
            // Exit status 1 does not trigger a new sync kick.
            if (mExitStatus != 1) {
                ExchangeService.kick("sync completed");
            }
            try {
                // Results below 36864, such as 0, are reported as 36864.
                ExchangeService.callback().syncMailboxStatus(mMailboxId,
                        (copyResult >= 36864) ? copyResult : 36864, 0);
            } catch (RemoteException e) {
                // It's all good.
            }
        }
    }

    /**
     * Put the message into the account's outbox.
     *
     * @param context caller's Context (required)
     * @param accountId the account id
     * @param msg the message to send
     */
    public static void sendMessage(Context context, long accountId, EmailContent.Message msg) {
        // The message is saved only when an Outbox was found or created; a negative accountId
        // yields NO_MAILBOX, and nothing is saved.
        long mailboxId = findOrCreateMailboxOfType(context, accountId,
                Mailbox.TYPE_OUTBOX);
        if (mailboxId != Mailbox.NO_MAILBOX) {
            msg.mMailboxKey = mailboxId;
            msg.mAccountKey = accountId;
            msg.save(context);
        }
    }

    /**
     * Find or create a mailbox by type
     *
     * @param context the context.
     * @param accountId the id of the mailbox's account.
     * @param type the type of the mailbox.
     * @return the id of the mailbox that's found or created or Mailbox.NO_MAILBOX if
     * the account id is invalid.
     */
    public static long findOrCreateMailboxOfType(Context context, long accountId, int type) {
        // Negative ids or types return NO_MAILBOX before any lookup, which keeps createMailbox
        // from throwing on them.
        if (accountId < 0 || type < 0) {
            return Mailbox.NO_MAILBOX;
        }
        long mailboxId = Mailbox.findMailboxOfType(context, accountId, type);
        if (mailboxId == Mailbox.NO_MAILBOX) {
            mailboxId = createMailbox(context, accountId, type);
        }
        return mailboxId;
    }

    /*
     * Create a mailbox with the given account and type.
     * Server name is determined from the type.
     */
    static long createMailbox(Context context, long accountId, int type) {
        // The mailbox is created with sync interval CHECK_INTERVAL_NEVER and is visible; its id is
        // the one assigned by save.
        if (accountId < 0 || type < 0) {
            String message = "Invalid arguments " + accountId + ' ' + type;
            Log.e("Email", message);
            throw new RuntimeException(message);
        }
        Mailbox mailbox = new Mailbox();
        mailbox.mAccountKey = accountId;
        mailbox.mType = type;
        mailbox.mSyncInterval = Mailbox.CHECK_INTERVAL_NEVER;
        mailbox.mFlagVisible = true;
        mailbox.mScheduledMethod = 0;
        mailbox.mDisplayName = getMailboxServerName(context, type);
        mailbox.save(context);
        return mailbox.mId;
    }

    /**
     * Return display name for any mailbox type fixed/named mailbox.
     */
    static String getMailboxServerName(Context context, int type) {
        // Types outside the six listed cases give an empty display name.
        int resId = -1;
        EngineResources resource = new EngineResources(context);
        switch (type) {
            case Mailbox.TYPE_INBOX:
                resId = resource.string.mailbox_name_server_inbox;
                break;
            case Mailbox.TYPE_OUTBOX:
                resId = resource.string.mailbox_name_server_outbox;
                break;
            case Mailbox.TYPE_DRAFTS:
                resId = resource.string.mailbox_name_server_drafts;
                break;
            case Mailbox.TYPE_TRASH:
                resId = resource.string.mailbox_name_server_trash;
                break;
            case Mailbox.TYPE_SENT:
                resId = resource.string.mailbox_name_server_sent;
                break;
            case Mailbox.TYPE_JUNK:
                resId = resource.string.mailbox_name_server_junk;
                break;
        }
        return (resId != -1) ? context.getString(resId) : "";
    }

    /**
     * Builds a random UUID string followed by a dash and the shared sequence number. For example,
     * with sequenceNum at 998, the id ends in "-998", the counter becomes 999 and is reset to 0,
     * so suffixes run from 0 to 998.
     */
    public String getUniqueClientId() {
        StringBuffer buf = new StringBuffer();
        buf.append(UUID.randomUUID().toString()).append("-").append(sequenceNum++);

        if (sequenceNum == 999)
            sequenceNum = 0;

        return buf.toString();
    }
}
