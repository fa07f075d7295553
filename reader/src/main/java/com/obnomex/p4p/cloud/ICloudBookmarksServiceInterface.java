/*
 * Carries bookmark and last-read-page calls for issues between processes over Binder. A caller's
 * Proxy writes the interface token and the arguments into a Parcel, sends them with a transaction
 * code and blocks until the reply arrives. On the service side, Stub.onTransact reads the
 * arguments back in the same order, calls the implementing method and writes a no-exception header
 * followed by any result. Both sides share the descriptor and the transaction codes, and each
 * argument list must be written and read in one order, or calls land on the wrong method or read
 * shifted values.
 */
package com.obnomex.p4p.cloud;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The Binder interface of the cloud bookmarks service (CloudBookmarksService), in the form the aidl
 * tool generates: the service side extends {@link Stub}, other processes call it through
 * {@link Stub#asInterface}.
 */
public interface ICloudBookmarksServiceInterface extends IInterface {
    /**
     * The JSON text and the returned string cross the parcel as strings; Parcel carries null
     * strings as null.
     */
    String addCustomBookmark(String customBookmarkJson) throws RemoteException;

    int getLastReadRawPageIdx(int issueId) throws RemoteException;

    boolean hasAvBookmark(int groupId, int issueId, String articleId) throws RemoteException;

    boolean hasBookmark(int issueId, int rawPageIdx) throws RemoteException;

    void setAvBookmark(int groupId, int issueId, String articleId) throws RemoteException;

    /**
     * The argument order here is issueId then groupId, while the Av methods take groupId first;
     * Proxy and onTransact each follow the order declared for their method.
     */
    void setBookmark(int issueId, int groupId, long releaseDateMillis, int rawPageIdx) throws RemoteException;

    void setLastReadPage(int issueId, int rawPageIdx) throws RemoteException;

    void synchronize() throws RemoteException;

    void unsetAvBookmark(int groupId, int issueId, String articleId) throws RemoteException;

    void unsetBookmark(int issueId, int rawPageIdx) throws RemoteException;

    /**
     * The service-side base: onTransact unpacks each call's parcel into the method of the same name.
     */
    abstract class Stub extends Binder implements ICloudBookmarksServiceInterface {
        /**
         * The Proxy writes this string as the token of every call, enforceInterface checks it, and
         * queryLocalInterface looks the local object up by it, so both processes must use the same
         * string.
         */
        private static final String DESCRIPTOR = "com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface";

        /**
         * Each code is FIRST_CALL_TRANSACTION (1) plus the method's position, so setBookmark
         * travels as 6. Stub and Proxy both use these constants, and renumbering one changes which
         * method a caller in the other process reaches.
         */
        static final int TRANSACTION_addCustomBookmark = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getLastReadRawPageIdx = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_hasAvBookmark = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_hasBookmark = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setAvBookmark = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_setBookmark = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setLastReadPage = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_synchronize = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_unsetAvBookmark = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_unsetBookmark = IBinder.FIRST_CALL_TRANSACTION + 9;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in the same
            // process return it, so asInterface can skip the proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the binder lives in this process, else a proxy; null for null.
         */
        public static ICloudBookmarksServiceInterface asInterface(IBinder obj) {
            if (obj == null)
                return null;
            // In the service's own process this finds the Stub and calls go straight to it without
            // parceling. For a binder from another process it yields null, and a Proxy is built
            // around it.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ICloudBookmarksServiceInterface)
                return (ICloudBookmarksServiceInterface) iin;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers a query for the interface name before any token check, because this
                // framework transaction carries no token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_addCustomBookmark: {
                    // Reads the token the Proxy wrote first and throws SecurityException when it
                    // is not DESCRIPTOR, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _result = this.addCustomBookmark(_arg0);
                    // The header has to come before the result, because the proxy's readException
                    // consumes it first and only then reads the value.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getLastReadRawPageIdx: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _result = this.getLastReadRawPageIdx(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_hasAvBookmark: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    boolean _result = this.hasAvBookmark(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    // The boolean travels as an int, 1 for true and 0 for false; the proxy treats
                    // any nonzero value as true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_hasBookmark: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    boolean _result = this.hasBookmark(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_setAvBookmark: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    this.setAvBookmark(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setBookmark: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read in the order the Proxy writes them: issueId, groupId, the release date
                    // as a long, then rawPageIdx. Reading the long as an int would shift
                    // rawPageIdx.
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    long _arg2 = data.readLong();
                    int _arg3 = data.readInt();
                    this.setBookmark(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setLastReadPage: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    this.setLastReadPage(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_synchronize: {
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments follow the token, and the reply holds only the no-exception
                    // header.
                    this.synchronize();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unsetAvBookmark: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    this.unsetAvBookmark(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unsetBookmark: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    this.unsetBookmark(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed above, framework codes included, go to Binder.onTransact, which
            // returns false for codes it does not handle.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * The caller side, used when the service runs in another process. Each method packs the
         * token and its arguments in declared order and blocks in transact until the service
         * answers.
         */
        private static class Proxy implements ICloudBookmarksServiceInterface {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, so the proxy can be passed on or compared by its
                // binder.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String addCustomBookmark(String customBookmarkJson) throws RemoteException {
                // Both parcels come from Parcel's pool and go back to it in the finally block,
                // even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(customBookmarkJson);
                    // Flags 0 make the call two-way, so this thread waits until the service has
                    // run the method and replied.
                    mRemote.transact(Stub.TRANSACTION_addCustomBookmark, _data, _reply, 0);
                    // Rethrows an exception the service wrote in place of the no-exception header,
                    // before any result is read.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getLastReadRawPageIdx(int issueId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(issueId);
                    mRemote.transact(Stub.TRANSACTION_getLastReadRawPageIdx, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean hasAvBookmark(int groupId, int issueId, String articleId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(groupId);
                    _data.writeInt(issueId);
                    _data.writeString(articleId);
                    mRemote.transact(Stub.TRANSACTION_hasAvBookmark, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int counts as true, matching the 1 or 0 the Stub writes.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean hasBookmark(int issueId, int rawPageIdx) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(issueId);
                    _data.writeInt(rawPageIdx);
                    mRemote.transact(Stub.TRANSACTION_hasBookmark, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setAvBookmark(int groupId, int issueId, String articleId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(groupId);
                    _data.writeInt(issueId);
                    _data.writeString(articleId);
                    mRemote.transact(Stub.TRANSACTION_setAvBookmark, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setBookmark(int issueId, int groupId, long releaseDateMillis, int rawPageIdx) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The write order must match the reads in onTransact: two ints, a long, then
                    // an int.
                    _data.writeInt(issueId);
                    _data.writeInt(groupId);
                    _data.writeLong(releaseDateMillis);
                    _data.writeInt(rawPageIdx);
                    mRemote.transact(Stub.TRANSACTION_setBookmark, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setLastReadPage(int issueId, int rawPageIdx) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(issueId);
                    _data.writeInt(rawPageIdx);
                    mRemote.transact(Stub.TRANSACTION_setLastReadPage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void synchronize() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the interface token is sent, and the reply is checked for an exception
                    // alone.
                    mRemote.transact(Stub.TRANSACTION_synchronize, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unsetAvBookmark(int groupId, int issueId, String articleId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(groupId);
                    _data.writeInt(issueId);
                    _data.writeString(articleId);
                    mRemote.transact(Stub.TRANSACTION_unsetAvBookmark, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unsetBookmark(int issueId, int rawPageIdx) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(issueId);
                    _data.writeInt(rawPageIdx);
                    mRemote.transact(Stub.TRANSACTION_unsetBookmark, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
