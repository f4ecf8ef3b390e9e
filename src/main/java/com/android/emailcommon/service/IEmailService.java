/*
 * Defines the engine's binder contract together with its Stub and client Proxy. A client call goes
 * through Proxy, which writes the interface token and arguments into a Parcel in a fixed order,
 * sends it under one transaction code and reads the reply. On the serving side Stub.onTransact
 * checks the token, reads the arguments in the same order, calls the implementation and writes a
 * no-exception header followed by the result. Both sides share the code table, the argument order
 * and the encodings: booleans as int 1 or 0, Parcelables behind a presence flag, and strings and
 * string arrays in Parcel's own format. asInterface chooses between the local object and a Proxy.
 */
package com.android.emailcommon.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.android.emailcommon.eas.ExchangeContent;
import com.android.emailcommon.eas.ExchangeEmailSearchContent;
import com.android.emailcommon.eas.ExchangeMeetingMessage;
import com.android.emailcommon.provider.HostAuth;

/**
 * Binder contract of the mail engine: sync, folder and message commands, validation and the
 * Exchange extras (out of office, certificates, search). Results of long commands come back
 * through the IEmailServiceCallback set with setCallback.
 */
public interface IEmailService extends IInterface {
    /**
     * Base for the service side: a subclass implements the IEmailService methods, and Stub decodes
     * each incoming transaction into a call to one of them.
     */
    public static abstract class Stub extends Binder implements IEmailService {
        /**
         * Written as the interface token at the head of every Proxy request and checked by
         * enforceInterface; it is also the key under which the Stub constructor registers itself
         * for queryLocalInterface.
         */
        private static final String DESCRIPTOR = "com.android.emailcommon.service.IEmailService";

        /**
         * Codes run from 1 to 38 without gaps, one per method; both processes must use the same
         * table, since the service picks the method by the number alone.
         */
        static final int TRANSACTION_setCallback = 1;
        static final int TRANSACTION_getApiLevel = 2;
        static final int TRANSACTION_mxGetExtendedApiLevel = 3;
        static final int TRANSACTION_mxLoadSMIME = 4;
        static final int TRANSACTION_mxSearchMessages = 5;
        static final int TRANSACTION_mxScheduleChanged = 6;
        static final int TRANSACTION_mxLoadHTML = 7;
        static final int TRANSACTION_mxSendMeetingResponse = 8;
        static final int TRANSACTION_mxIsSyncing = 9;
        static final int TRANSACTION_mxLoadMore = 10;
        static final int TRANSACTION_mxGetLoadStatus = 11;
        static final int TRANSACTION_mxGetOOF = 12;
        static final int TRANSACTION_mxUpdateFolderList = 13;
        static final int TRANSACTION_mxLoadSharedResources = 14;
        static final int TRANSACTION_mxCreateFolder = 15;
        static final int TRANSACTION_mxDeleteFolder = 16;
        static final int TRANSACTION_mxRenameFolder = 17;
        static final int TRANSACTION_mxSetOOF = 18;
        static final int TRANSACTION_mxGetRecipientsInfo = 19;
        static final int TRANSACTION_mxValidateCerts = 20;
        static final int TRANSACTION_mxRecoveryPassword = 21;
        static final int TRANSACTION_hostChanged = 22;
        static final int TRANSACTION_mxVerifyInstalledCertificate = 23;
        static final int TRANSACTION_startSync = 24;
        static final int TRANSACTION_stopSync = 25;
        static final int TRANSACTION_loadAttachment = 26;
        static final int TRANSACTION_updateFolderList = 27;
        static final int TRANSACTION_loadMore = 28;
        static final int TRANSACTION_createFolder = 29;
        static final int TRANSACTION_deleteFolder = 30;
        static final int TRANSACTION_renameFolder = 31;
        /**
         * The only argument of validate is a Parcelable, so its request body is just the presence
         * flag and the HostAuth contents.
         */
        static final int TRANSACTION_validate = 32;
        static final int TRANSACTION_sendMeetingResponse = 33;
        static final int TRANSACTION_setLogging = 34;
        static final int TRANSACTION_sendMail = 35;
        static final int TRANSACTION_searchMessages = 36;
        static final int TRANSACTION_deleteAccountPIMData = 37;
        /**
         * This is the highest code, and the range check in onTransact ends here, so a new method
         * needs code 39 and a raised check.
         */
        static final int TRANSACTION_autoDiscover = 38;

        /** A Parcelable written behind a presence flag, as the generated stubs do. */
        static void writeTyped(Parcel p, Parcelable value) {
            // Example: a non-null value gives the int 1 and then its own fields, while null gives
            // the int 0 alone, so the reader can stop after one int.
            if (value != null) {
                p.writeInt(1);
                value.writeToParcel(p, 0);
            } else {
                p.writeInt(0);
            }
        }

        /**
         * Must meet data written by writeTyped: it reads the flag and lets the creator read the
         * fields only when the flag is non-zero, returning null for flag 0.
         */
        static <T> T readTyped(Parcel p, Parcelable.Creator<T> creator) {
            return p.readInt() != 0 ? creator.createFromParcel(p) : null;
        }

        /**
         * Client side for a binder from another process; each method writes a request, sends it
         * and decodes the reply with the layout onTransact uses.
         */
        private static class Proxy implements IEmailService {
            /**
             * The remote binder that every transaction is sent to, also returned as this object's
             * binder.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            /**
             * Every request starts with the interface token, which enforceInterface checks on the
             * service side before any argument is read.
             */
            private Parcel obtain() {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(Stub.DESCRIPTOR);
                return _data;
            }

            /** Sends the call and waits; the reply is returned after its exception check. */
            private Parcel call(int code, Parcel _data) throws RemoteException {
                // The reply is owned here until returned: it is recycled on failure, and otherwise
                // the caller must recycle it after reading.
                Parcel _reply = Parcel.obtain();
                try {
                    // Flags 0 makes a two-way call, so the thread blocks until the service has
                    // written the reply.
                    this.mRemote.transact(code, _data, _reply, 0);
                    // Rethrows an exception that the service side reported; otherwise it moves
                    // past the no-exception header, so results can be read next.
                    _reply.readException();
                    return _reply;
                } catch (RemoteException | RuntimeException e) {
                    _reply.recycle();
                    throw e;
                } finally {
                    // The request is recycled whether or not the call succeeded, so callers must
                    // not use _data afterwards.
                    _data.recycle();
                }
            }

            public void setCallback(IEmailServiceCallback cb) throws RemoteException {
                Parcel _data = obtain();
                // A null callback is sent as a null binder, which the service turns back into null
                // through IEmailServiceCallback.Stub.asInterface.
                _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                // Void methods have nothing to read, so the reply is recycled straight after the
                // exception check.
                call(Stub.TRANSACTION_setCallback, _data).recycle();
            }

            public int getApiLevel() throws RemoteException {
                Parcel _data = obtain();
                // The reply holds the no-exception header, then one int.
                Parcel _reply = call(Stub.TRANSACTION_getApiLevel, _data);
                try {
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                }
            }

            public int mxGetExtendedApiLevel() throws RemoteException {
                Parcel _data = obtain();
                // Same layout as getApiLevel, under its own code.
                Parcel _reply = call(Stub.TRANSACTION_mxGetExtendedApiLevel, _data);
                try {
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                }
            }

            public void mxLoadSMIME(long messageId) throws RemoteException {
                Parcel _data = obtain();
                // The request is the token, then the message id as a long.
                _data.writeLong(messageId);
                call(Stub.TRANSACTION_mxLoadSMIME, _data).recycle();
            }

            public void mxSearchMessages(long accountId, long mailboxId, ExchangeEmailSearchContent info) throws RemoteException {
                Parcel _data = obtain();
                _data.writeLong(accountId);
                _data.writeLong(mailboxId);
                // The search content follows the two ids behind its presence flag, so null is
                // allowed.
                writeTyped(_data, info);
                call(Stub.TRANSACTION_mxSearchMessages, _data).recycle();
            }

            public void mxScheduleChanged(long accountId) throws RemoteException {
                Parcel _data = obtain();
                _data.writeLong(accountId);
                call(Stub.TRANSACTION_mxScheduleChanged, _data).recycle();
            }

            public void mxLoadHTML(long messageId) throws RemoteException {
                Parcel _data = obtain();
                _data.writeLong(messageId);
                call(Stub.TRANSACTION_mxLoadHTML, _data).recycle();
            }

            public void mxSendMeetingResponse(int cmd, long meetingMessageId, long messageId, int response, ExchangeMeetingMessage msg) throws RemoteException {
                Parcel _data = obtain();
                // The order is int, long, long, int, then the meeting message behind its flag; the
                // service reads in exactly this order.
                _data.writeInt(cmd);
                _data.writeLong(meetingMessageId);
                _data.writeLong(messageId);
                _data.writeInt(response);
                writeTyped(_data, msg);
                call(Stub.TRANSACTION_mxSendMeetingResponse, _data).recycle();
            }

            public boolean mxIsSyncing(long mailboxId) throws RemoteException {
                Parcel _data = obtain();
                _data.writeLong(mailboxId);
                Parcel _reply = call(Stub.TRANSACTION_mxIsSyncing, _data);
                try {
                    // The boolean result travels as an int, and any non-zero value reads as true.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                }
            }

            public void mxLoadMore(long messageId) throws RemoteException {
                Parcel _data = obtain();
                _data.writeLong(messageId);
                call(Stub.TRANSACTION_mxLoadMore, _data).recycle();
            }

            public int mxGetLoadStatus(long messageId) throws RemoteException {
                Parcel _data = obtain();
                _data.writeLong(messageId);
                Parcel _reply = call(Stub.TRANSACTION_mxGetLoadStatus, _data);
                try {
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                }
            }

            public Bundle mxGetOOF(long accountId, int bodyType) throws RemoteException {
                Parcel _data = obtain();
                _data.writeLong(accountId);
                _data.writeInt(bodyType);
                Parcel _reply = call(Stub.TRANSACTION_mxGetOOF, _data);
                try {
                    // A null Bundle from the service arrives as flag 0 and is returned as null.
                    return readTyped(_reply, Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                }
            }

            public void mxUpdateFolderList(long accountId, boolean upSync) throws RemoteException {
                Parcel _data = obtain();
                _data.writeLong(accountId);
                // Booleans are sent as 1 or 0.
                _data.writeInt(upSync ? 1 : 0);
                call(Stub.TRANSACTION_mxUpdateFolderList, _data).recycle();
            }

            public void mxLoadSharedResources(long accountId, long messageId, long itemId, String serverPath, String savePath) throws RemoteException {
                Parcel _data = obtain();
                _data.writeLong(accountId);
                _data.writeLong(messageId);
                _data.writeLong(itemId);
                // Both paths go as Strings after the three ids, and either may be null.
                _data.writeString(serverPath);
                _data.writeString(savePath);
                call(Stub.TRANSACTION_mxLoadSharedResources, _data).recycle();
            }

            public int mxCreateFolder(long accountId, long parentMailboxId, String name, int mailboxType) throws RemoteException {
                Parcel _data = obtain();
                _data.writeLong(accountId);
                _data.writeLong(parentMailboxId);
                // The name sits between the parent id and the mailbox type, matching the reads in
                // onTransact.
                _data.writeString(name);
                _data.writeInt(mailboxType);
                Parcel _reply = call(Stub.TRANSACTION_mxCreateFolder, _data);
                try {
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                }
            }

            public int mxDeleteFolder(long accountId, long mailboxId, boolean moveToTrash) throws RemoteException {
                Parcel _data = obtain();
                _data.writeLong(accountId);
                _data.writeLong(mailboxId);
                _data.writeInt(moveToTrash ? 1 : 0);
                // The request ends with moveToTrash as 1 or 0, and the reply carries one int after
                // the header.
                Parcel _reply = call(Stub.TRANSACTION_mxDeleteFolder, _data);
                try {
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                }
            }

            public int mxRenameFolder(long accountId, long mailboxId, String newName) throws RemoteException {
                Parcel _data = obtain();
                _data.writeLong(accountId);
                _data.writeLong(mailboxId);
                _data.writeString(newName);
                Parcel _reply = call(Stub.TRANSACTION_mxRenameFolder, _data);
                try {
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                }
            }

            public int mxSetOOF(long accountId, ExchangeContent.OofSettings oof) throws RemoteException {
                Parcel _data = obtain();
                _data.writeLong(accountId);
                // The out-of-office settings go behind a presence flag, so a null settings object
                // is sent as flag 0.
                writeTyped(_data, oof);
                Parcel _reply = call(Stub.TRANSACTION_mxSetOOF, _data);
                try {
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                }
            }

            public Bundle mxGetRecipientsInfo(long accountId, String[] mailAddresses) throws RemoteException {
                Parcel _data = obtain();
                _data.writeLong(accountId);
                // A null array is written in Parcel's own form and read back by createStringArray.
                _data.writeStringArray(mailAddresses);
                Parcel _reply = call(Stub.TRANSACTION_mxGetRecipientsInfo, _data);
                try {
                    return readTyped(_reply, Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                }
            }

            public Bundle mxValidateCerts(long accountId, String[] certificateChain, String[] certificate, boolean checkCRL) throws RemoteException {
                Parcel _data = obtain();
                _data.writeLong(accountId);
                // Two string arrays in this order, then the CRL flag; if they were swapped, the
                // service would read the chain as the certificate.
                _data.writeStringArray(certificateChain);
                _data.writeStringArray(certificate);
                _data.writeInt(checkCRL ? 1 : 0);
                Parcel _reply = call(Stub.TRANSACTION_mxValidateCerts, _data);
                try {
                    return readTyped(_reply, Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                }
            }

            public int mxRecoveryPassword(long accountId, String password) throws RemoteException {
                Parcel _data = obtain();
                _data.writeLong(accountId);
                _data.writeString(password);
                Parcel _reply = call(Stub.TRANSACTION_mxRecoveryPassword, _data);
                try {
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                }
            }

            public void hostChanged(long accountId) throws RemoteException {
                Parcel _data = obtain();
                _data.writeLong(accountId);
                call(Stub.TRANSACTION_hostChanged, _data).recycle();
            }

            public Bundle mxVerifyInstalledCertificate(long accountId, String certAlias) throws RemoteException {
                Parcel _data = obtain();
                _data.writeLong(accountId);
                _data.writeString(certAlias);
                Parcel _reply = call(Stub.TRANSACTION_mxVerifyInstalledCertificate, _data);
                try {
                    return readTyped(_reply, Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                }
            }

            public void startSync(long mailboxId, boolean userRequest) throws RemoteException {
                Parcel _data = obtain();
                _data.writeLong(mailboxId);
                _data.writeInt(userRequest ? 1 : 0);
                call(Stub.TRANSACTION_startSync, _data).recycle();
            }

            public void stopSync(long mailboxId) throws RemoteException {
                Parcel _data = obtain();
                _data.writeLong(mailboxId);
                // Request is the token and the mailbox id; the reply has only the header.
                call(Stub.TRANSACTION_stopSync, _data).recycle();
            }

            public void loadAttachment(long attachmentId, boolean background) throws RemoteException {
                Parcel _data = obtain();
                _data.writeLong(attachmentId);
                _data.writeInt(background ? 1 : 0);
                call(Stub.TRANSACTION_loadAttachment, _data).recycle();
            }

            public void updateFolderList(long accountId) throws RemoteException {
                Parcel _data = obtain();
                _data.writeLong(accountId);
                call(Stub.TRANSACTION_updateFolderList, _data).recycle();
            }

            public void loadMore(long messageId) throws RemoteException {
                Parcel _data = obtain();
                _data.writeLong(messageId);
                call(Stub.TRANSACTION_loadMore, _data).recycle();
            }

            public boolean createFolder(long accountId, String name) throws RemoteException {
                Parcel _data = obtain();
                _data.writeLong(accountId);
                _data.writeString(name);
                Parcel _reply = call(Stub.TRANSACTION_createFolder, _data);
                try {
                    // true when the service wrote a non-zero int.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                }
            }

            public boolean deleteFolder(long accountId, String name) throws RemoteException {
                Parcel _data = obtain();
                _data.writeLong(accountId);
                _data.writeString(name);
                Parcel _reply = call(Stub.TRANSACTION_deleteFolder, _data);
                try {
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                }
            }

            public boolean renameFolder(long accountId, String oldName, String newName) throws RemoteException {
                Parcel _data = obtain();
                _data.writeLong(accountId);
                _data.writeString(oldName);
                _data.writeString(newName);
                Parcel _reply = call(Stub.TRANSACTION_renameFolder, _data);
                try {
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                }
            }

            public Bundle validate(HostAuth hostAuth) throws RemoteException {
                Parcel _data = obtain();
                // The HostAuth, behind its presence flag, is the whole request body.
                writeTyped(_data, hostAuth);
                Parcel _reply = call(Stub.TRANSACTION_validate, _data);
                try {
                    return readTyped(_reply, Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                }
            }

            public void sendMeetingResponse(long messageId, int response) throws RemoteException {
                Parcel _data = obtain();
                _data.writeLong(messageId);
                _data.writeInt(response);
                call(Stub.TRANSACTION_sendMeetingResponse, _data).recycle();
            }

            public void setLogging(int flags) throws RemoteException {
                Parcel _data = obtain();
                _data.writeInt(flags);
                call(Stub.TRANSACTION_setLogging, _data).recycle();
            }

            public void sendMail(long accountId) throws RemoteException {
                Parcel _data = obtain();
                _data.writeLong(accountId);
                // Request is the token and the account id; the reply has only the header.
                call(Stub.TRANSACTION_sendMail, _data).recycle();
            }

            public int searchMessages(long accountId, SearchParams searchParams, long destMailboxId) throws RemoteException {
                Parcel _data = obtain();
                _data.writeLong(accountId);
                // The search parameters sit between two longs, so onTransact must read their flag
                // and fields in the middle.
                writeTyped(_data, searchParams);
                _data.writeLong(destMailboxId);
                Parcel _reply = call(Stub.TRANSACTION_searchMessages, _data);
                try {
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                }
            }

            public void deleteAccountPIMData(long accountId) throws RemoteException {
                Parcel _data = obtain();
                _data.writeLong(accountId);
                call(Stub.TRANSACTION_deleteAccountPIMData, _data).recycle();
            }

            public Bundle autoDiscover(String userName, String password) throws RemoteException {
                Parcel _data = obtain();
                // User name first, then password, which is the order onTransact reads them in.
                _data.writeString(userName);
                _data.writeString(password);
                Parcel _reply = call(Stub.TRANSACTION_autoDiscover, _data);
                try {
                    return readTyped(_reply, Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                }
            }

        }

        /**
         * Registers this object under DESCRIPTOR, so asInterface in the same process returns it
         * directly instead of a Proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object for a binder of this process, and a
         * Proxy for any other binder.
         */
        public static IEmailService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Only a binder whose owner called attachInterface with this descriptor in this
            // process yields a local object here.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local object of another type is also wrapped, so the cast below always holds.
            if (iin == null || !(iin instanceof IEmailService)) {
                return new Proxy(obj);
            }
            return (IEmailService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the interface query with the descriptor, before any range or token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 38 go to Binder.onTransact.
            if (code < TRANSACTION_setCallback || code > TRANSACTION_autoDiscover) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws if the request does not start with this descriptor, before any argument is
            // read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_setCallback: {
                    // The binder is wrapped back into a callback, or gives null when the client
                    // sent null.
                    setCallback(IEmailServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    // Every case writes the no-exception header before any result, and Proxy.call
                    // consumes it with readException.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getApiLevel: {
                    int _result = getApiLevel();
                    // For int results the header comes first, then the value.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_mxGetExtendedApiLevel: {
                    int _result = mxGetExtendedApiLevel();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_mxLoadSMIME: {
                    mxLoadSMIME(data.readLong());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_mxSearchMessages: {
                    // Java evaluates arguments left to right, so these reads take the two longs
                    // and the flagged content in the order Proxy wrote them.
                    mxSearchMessages(data.readLong(), data.readLong(), readTyped(data, ExchangeEmailSearchContent.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_mxScheduleChanged: {
                    mxScheduleChanged(data.readLong());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_mxLoadHTML: {
                    mxLoadHTML(data.readLong());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_mxSendMeetingResponse: {
                    // Reads int, long, long, int and the flagged meeting message, mirroring
                    // mxSendMeetingResponse in Proxy.
                    mxSendMeetingResponse(data.readInt(), data.readLong(), data.readLong(), data.readInt(), readTyped(data, ExchangeMeetingMessage.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_mxIsSyncing: {
                    boolean _result = mxIsSyncing(data.readLong());
                    reply.writeNoException();
                    // Encoded as 1 or 0 for the Proxy's non-zero test.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_mxLoadMore: {
                    mxLoadMore(data.readLong());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_mxGetLoadStatus: {
                    int _result = mxGetLoadStatus(data.readLong());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_mxGetOOF: {
                    Bundle _result = mxGetOOF(data.readLong(), data.readInt());
                    reply.writeNoException();
                    // A null Bundle is sent as flag 0 alone.
                    writeTyped(reply, _result);
                    return true;
                }
                case TRANSACTION_mxUpdateFolderList: {
                    mxUpdateFolderList(data.readLong(), data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_mxLoadSharedResources: {
                    // Three longs, then two strings, in the order Proxy writes them.
                    mxLoadSharedResources(data.readLong(), data.readLong(), data.readLong(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_mxCreateFolder: {
                    // Reads account id, parent id, name and type; the int result follows the
                    // header.
                    int _result = mxCreateFolder(data.readLong(), data.readLong(), data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_mxDeleteFolder: {
                    int _result = mxDeleteFolder(data.readLong(), data.readLong(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_mxRenameFolder: {
                    int _result = mxRenameFolder(data.readLong(), data.readLong(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_mxSetOOF: {
                    // The settings are rebuilt through the OofSettings creator, or are null when
                    // flag 0 arrived.
                    int _result = mxSetOOF(data.readLong(), readTyped(data, ExchangeContent.OofSettings.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_mxGetRecipientsInfo: {
                    // createStringArray gives back the array written by writeStringArray, null
                    // included.
                    Bundle _result = mxGetRecipientsInfo(data.readLong(), data.createStringArray());
                    reply.writeNoException();
                    writeTyped(reply, _result);
                    return true;
                }
                case TRANSACTION_mxValidateCerts: {
                    // The two arrays are read in the order written, then the CRL flag.
                    Bundle _result = mxValidateCerts(data.readLong(), data.createStringArray(), data.createStringArray(), data.readInt() != 0);
                    reply.writeNoException();
                    writeTyped(reply, _result);
                    return true;
                }
                case TRANSACTION_mxRecoveryPassword: {
                    int _result = mxRecoveryPassword(data.readLong(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_hostChanged: {
                    hostChanged(data.readLong());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_mxVerifyInstalledCertificate: {
                    Bundle _result = mxVerifyInstalledCertificate(data.readLong(), data.readString());
                    reply.writeNoException();
                    writeTyped(reply, _result);
                    return true;
                }
                case TRANSACTION_startSync: {
                    startSync(data.readLong(), data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopSync: {
                    stopSync(data.readLong());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_loadAttachment: {
                    // background arrives as an int and becomes a boolean again through the
                    // non-zero test.
                    loadAttachment(data.readLong(), data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updateFolderList: {
                    updateFolderList(data.readLong());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_loadMore: {
                    loadMore(data.readLong());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_createFolder: {
                    boolean _result = createFolder(data.readLong(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_deleteFolder: {
                    boolean _result = deleteFolder(data.readLong(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_renameFolder: {
                    // Old name before new name, matching the Proxy.
                    boolean _result = renameFolder(data.readLong(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_validate: {
                    // The HostAuth is rebuilt through its creator before validate runs.
                    Bundle _result = validate(readTyped(data, HostAuth.CREATOR));
                    reply.writeNoException();
                    writeTyped(reply, _result);
                    return true;
                }
                case TRANSACTION_sendMeetingResponse: {
                    sendMeetingResponse(data.readLong(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setLogging: {
                    setLogging(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendMail: {
                    sendMail(data.readLong());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_searchMessages: {
                    // The middle argument is read between the two longs, so evaluation order again
                    // matches the request layout.
                    int _result = searchMessages(data.readLong(), readTyped(data, SearchParams.CREATOR), data.readLong());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_deleteAccountPIMData: {
                    deleteAccountPIMData(data.readLong());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_autoDiscover: {
                    Bundle _result = autoDiscover(data.readString(), data.readString());
                    reply.writeNoException();
                    writeTyped(reply, _result);
                    return true;
                }
            }
            return true;
        }
    }

    /**
     * Carried as transaction 1; a null callback crosses as null.
     */
    void setCallback(IEmailServiceCallback cb) throws RemoteException;

    int getApiLevel() throws RemoteException;

    int mxGetExtendedApiLevel() throws RemoteException;

    void mxLoadSMIME(long messageId) throws RemoteException;

    void mxSearchMessages(long accountId, long mailboxId, ExchangeEmailSearchContent info) throws RemoteException;

    void mxScheduleChanged(long accountId) throws RemoteException;

    void mxLoadHTML(long messageId) throws RemoteException;

    void mxSendMeetingResponse(int cmd, long meetingMessageId, long messageId, int response, ExchangeMeetingMessage msg) throws RemoteException;

    boolean mxIsSyncing(long mailboxId) throws RemoteException;

    void mxLoadMore(long messageId) throws RemoteException;

    int mxGetLoadStatus(long messageId) throws RemoteException;

    Bundle mxGetOOF(long accountId, int bodyType) throws RemoteException;

    void mxUpdateFolderList(long accountId, boolean upSync) throws RemoteException;

    void mxLoadSharedResources(long accountId, long messageId, long itemId, String serverPath, String savePath) throws RemoteException;

    int mxCreateFolder(long accountId, long parentMailboxId, String name, int mailboxType) throws RemoteException;

    int mxDeleteFolder(long accountId, long mailboxId, boolean moveToTrash) throws RemoteException;

    int mxRenameFolder(long accountId, long mailboxId, String newName) throws RemoteException;

    int mxSetOOF(long accountId, ExchangeContent.OofSettings oof) throws RemoteException;

    Bundle mxGetRecipientsInfo(long accountId, String[] mailAddresses) throws RemoteException;

    Bundle mxValidateCerts(long accountId, String[] certificateChain, String[] certificate, boolean checkCRL) throws RemoteException;

    int mxRecoveryPassword(long accountId, String password) throws RemoteException;

    void hostChanged(long accountId) throws RemoteException;

    Bundle mxVerifyInstalledCertificate(long accountId, String certAlias) throws RemoteException;

    void startSync(long mailboxId, boolean userRequest) throws RemoteException;

    void stopSync(long mailboxId) throws RemoteException;

    void loadAttachment(long attachmentId, boolean background) throws RemoteException;

    void updateFolderList(long accountId) throws RemoteException;

    void loadMore(long messageId) throws RemoteException;

    boolean createFolder(long accountId, String name) throws RemoteException;

    boolean deleteFolder(long accountId, String name) throws RemoteException;

    boolean renameFolder(long accountId, String oldName, String newName) throws RemoteException;

    Bundle validate(HostAuth hostAuth) throws RemoteException;

    void sendMeetingResponse(long messageId, int response) throws RemoteException;

    void setLogging(int flags) throws RemoteException;

    void sendMail(long accountId) throws RemoteException;

    /**
     * Carried as transaction 36, with the Parcelable argument in the middle of the request.
     */
    int searchMessages(long accountId, SearchParams searchParams, long destMailboxId) throws RemoteException;

    void deleteAccountPIMData(long accountId) throws RemoteException;

    /**
     * Carried as transaction 38, the last code; its Bundle result travels behind a presence flag.
     */
    Bundle autoDiscover(String userName, String password) throws RemoteException;
}
