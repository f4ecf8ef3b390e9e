/*
 * Delivers status reports about mailbox syncs, attachment and message loads, sends, searches and
 * shared-resource loads from one process to another as one-way binder calls. A sender gets an
 * implementation through Stub.asInterface, which yields the local object in the same process or a
 * Proxy in another. The Proxy flattens each call's arguments into a Parcel after the interface
 * token. On the receiving side, Stub.onTransact checks the token, reads the arguments back in the
 * same order and dispatches to the abstract methods a subclass implements. Proxy and Stub share
 * only DESCRIPTOR and the transaction codes, which must match on both sides.
 */
package com.android.emailcommon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.android.emailcommon.eas.ExchangeEmailSearchContent;

public interface IEmailServiceCallback extends IInterface {
    public static abstract class Stub extends Binder implements IEmailServiceCallback {
        /**
         * Interface token written first into every outgoing Parcel and checked by enforceInterface
         * on receipt; it is also the answer to descriptor queries, so both ends must agree on it
         * exactly.
         */
        private static final String DESCRIPTOR = "com.android.emailcommon.service.IEmailServiceCallback";
        /**
         * Transaction codes choose the method in onTransact. They are declared out of numeric
         * order, but each value is unique, and changing one on only one side would route calls to
         * the wrong method.
         */
        static final int TRANSACTION_loadAttachmentStatus = 3;
        static final int TRANSACTION_mxLoadMessageStatus = 5;
        static final int TRANSACTION_mxLoadSMIMEStatus = 6;
        static final int TRANSACTION_mxLoadSharedResourcesStatus = 8;
        static final int TRANSACTION_mxSearchMessagesStatus = 7;
        static final int TRANSACTION_sendMessageStatus = 4;
        static final int TRANSACTION_syncMailboxListStatus = 1;
        static final int TRANSACTION_syncMailboxStatus = 2;

        /**
         * Stands in for a callback that lives in another process: each method serializes its
         * arguments and sends them through mRemote without waiting for a reply.
         */
        private static class Proxy implements IEmailServiceCallback {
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

            public void syncMailboxListStatus(long accountId, int statusCode, int progress) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(accountId);
                    _data.writeInt(statusCode);
                    _data.writeInt(progress);
                    // FLAG_ONEWAY with a null reply makes transact return without waiting for the
                    // receiver, so no result and no exception thrown by the receiver's method
                    // comes back here.
                    this.mRemote.transact(Stub.TRANSACTION_syncMailboxListStatus, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the Parcel to the pool even when transact
                    // throws.
                    _data.recycle();
                }
            }

            public void syncMailboxStatus(long mailboxId, int statusCode, int progress) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(mailboxId);
                    _data.writeInt(statusCode);
                    _data.writeInt(progress);
                    this.mRemote.transact(Stub.TRANSACTION_syncMailboxStatus, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void loadAttachmentStatus(long messageId, long attachmentId, int statusCode, int progress) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(messageId);
                    _data.writeLong(attachmentId);
                    _data.writeInt(statusCode);
                    _data.writeInt(progress);
                    this.mRemote.transact(Stub.TRANSACTION_loadAttachmentStatus, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void sendMessageStatus(long messageId, String subject, int statusCode, int progress) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(messageId);
                    // A null subject is written as null, and the matching readString in onTransact
                    // yields null again.
                    _data.writeString(subject);
                    _data.writeInt(statusCode);
                    _data.writeInt(progress);
                    this.mRemote.transact(Stub.TRANSACTION_sendMessageStatus, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void mxLoadMessageStatus(long messageId, int statusCode, int progress) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(messageId);
                    _data.writeInt(statusCode);
                    _data.writeInt(progress);
                    this.mRemote.transact(Stub.TRANSACTION_mxLoadMessageStatus, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void mxLoadSMIMEStatus(long messageId, int statusCode, int progress) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(messageId);
                    _data.writeInt(statusCode);
                    _data.writeInt(progress);
                    this.mRemote.transact(Stub.TRANSACTION_mxLoadSMIMEStatus, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void mxSearchMessagesStatus(long accountId, long mailboxId, int statusCode, ExchangeEmailSearchContent results) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(accountId);
                    _data.writeLong(mailboxId);
                    _data.writeInt(statusCode);
                    // A leading 1 or 0 says whether a results object follows, which lets null
                    // cross the boundary; for null results only the 0 is written and the receiver
                    // passes null on.
                    if (results != null) {
                        _data.writeInt(1);
                        results.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(Stub.TRANSACTION_mxSearchMessagesStatus, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void mxLoadSharedResourcesStatus(long accountId, long messageId, int statusCode, int resourceCode, String resourcePath) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(accountId);
                    _data.writeLong(messageId);
                    _data.writeInt(statusCode);
                    _data.writeInt(resourceCode);
                    // The path is written last, so onTransact must read it last, after the two
                    // longs and the two ints.
                    _data.writeString(resourcePath);
                    this.mRemote.transact(Stub.TRANSACTION_mxLoadSharedResourcesStatus, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface returns it, which
            // lets asInterface skip the Proxy inside the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, or the local object when obj is in this process and
         * implements the interface, or else a new Proxy wrapping obj. Calls on a local object run
         * directly, with no Parcel and no oneway behaviour.
         */
        public static IEmailServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IEmailServiceCallback)) {
                return new Proxy(obj);
            }
            return (IEmailServiceCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches an incoming transaction by its code. Each case checks the token, then reads
         * fields in exactly the order the matching Proxy method wrote them. Java evaluates call
         * arguments left to right, so inline reads such as readLong, readInt, readInt line up with
         * the writes. Returning true marks the code as handled, and the reply Parcel is left
         * untouched because these calls are oneway.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            ExchangeEmailSearchContent _arg3;
            switch (code) {
                case TRANSACTION_syncMailboxListStatus /*1*/:
                    // enforceInterface throws SecurityException when the token is not DESCRIPTOR,
                    // so a call with the wrong token never reaches syncMailboxListStatus.
                    data.enforceInterface(DESCRIPTOR);
                    syncMailboxListStatus(data.readLong(), data.readInt(), data.readInt());
                    return true;
                case TRANSACTION_syncMailboxStatus /*2*/:
                    data.enforceInterface(DESCRIPTOR);
                    syncMailboxStatus(data.readLong(), data.readInt(), data.readInt());
                    return true;
                case TRANSACTION_loadAttachmentStatus /*3*/:
                    data.enforceInterface(DESCRIPTOR);
                    // Two longs come before the two ints, mirroring the Proxy: message id,
                    // attachment id, status code, progress.
                    loadAttachmentStatus(data.readLong(), data.readLong(), data.readInt(), data.readInt());
                    return true;
                case TRANSACTION_sendMessageStatus /*4*/:
                    data.enforceInterface(DESCRIPTOR);
                    sendMessageStatus(data.readLong(), data.readString(), data.readInt(), data.readInt());
                    return true;
                case TRANSACTION_mxLoadMessageStatus /*5*/:
                    data.enforceInterface(DESCRIPTOR);
                    mxLoadMessageStatus(data.readLong(), data.readInt(), data.readInt());
                    return true;
                case TRANSACTION_mxLoadSMIMEStatus /*6*/:
                    data.enforceInterface(DESCRIPTOR);
                    mxLoadSMIMEStatus(data.readLong(), data.readInt(), data.readInt());
                    return true;
                case TRANSACTION_mxSearchMessagesStatus /*7*/:
                    data.enforceInterface(DESCRIPTOR);
                    // The fixed fields are read into locals first because the optional results
                    // object needs a branch before the call.
                    long _arg0 = data.readLong();
                    long _arg1 = data.readLong();
                    int _arg2 = data.readInt();
                    // A nonzero flag means the sender wrote a results object, which CREATOR
                    // rebuilds from the remaining data; zero hands null to the callback.
                    if (data.readInt() != 0) {
                        _arg3 = ExchangeEmailSearchContent.CREATOR.createFromParcel(data);
                    } else {
                        _arg3 = null;
                    }
                    mxSearchMessagesStatus(_arg0, _arg1, _arg2, _arg3);
                    return true;
                case TRANSACTION_mxLoadSharedResourcesStatus /*8*/:
                    data.enforceInterface(DESCRIPTOR);
                    mxLoadSharedResourcesStatus(data.readLong(), data.readLong(), data.readInt(), data.readInt(), data.readString());
                    return true;
                // A descriptor query writes DESCRIPTOR into reply and, unlike the other cases,
                // reads no token from data.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Any other code goes to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * Reports progress for one attachment, identified by both its message id and its attachment
     * id; through a Proxy the call returns before the receiver handles it.
     */
    void loadAttachmentStatus(long messageId, long attachmentId, int statusCode, int progress) throws RemoteException;

    void mxLoadMessageStatus(long messageId, int statusCode, int progress) throws RemoteException;

    void mxLoadSMIMEStatus(long messageId, int statusCode, int progress) throws RemoteException;

    /**
     * resourcePath may be null, since it travels through writeString and readString.
     */
    void mxLoadSharedResourcesStatus(long accountId, long messageId, int statusCode, int resourceCode, String resourcePath) throws RemoteException;

    /**
     * results may be null; the Proxy encodes this with a flag so the receiver also sees null.
     */
    void mxSearchMessagesStatus(long accountId, long mailboxId, int statusCode, ExchangeEmailSearchContent results) throws RemoteException;

    /**
     * The subject travels with the message id, so a receiver can report on a send without looking
     * the message up.
     */
    void sendMessageStatus(long messageId, String subject, int statusCode, int progress) throws RemoteException;

    void syncMailboxListStatus(long accountId, int statusCode, int progress) throws RemoteException;

    void syncMailboxStatus(long mailboxId, int statusCode, int progress) throws RemoteException;
}
