/*
 * Defines the Binder contract between a client and a PDF service: open a file, render a page,
 * render thumbnails to cache, query status, release a file, fetch a pages map and set
 * kill-on-unbind. On the client, PdfServiceProxy writes the interface token and each argument into
 * a Parcel and calls transact with a numeric code. In the service process, Stub.onTransact checks
 * the token, reads the arguments back in the same order, calls the service's own implementation
 * and writes a no-exception marker followed by the result. A static defaultImpl, set once through
 * setDefaultImpl, answers proxy calls whose transact returns false.
 */
package com.obnomex.pdf.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPdfServiceInterface extends IInterface {
    /**
     * On the wire the proxy sends these in declaration order: file, page, hires as a 1/0 int, then
     * width, height, the four paddings top, right, bottom, left, and finally the rotation.
     */
    int requestRender(String file, int page, boolean hires, int renderW, int renderH,
                      int r_pad_t, int r_pad_r, int r_pad_b, int r_pad_l, int rotateDeg)
            throws RemoteException;

    /**
     * The force flag crosses the process boundary as an int, and the returned String may be null
     * when the service writes none.
     */
    String setup(String file, int version, String pwd, boolean force) throws RemoteException;

    int requestRenderAllThumbsToCache(String file, int p_ui_w, int p_ui_h, int renderW)
            throws RemoteException;

    int status() throws RemoteException;

    boolean release(String file) throws RemoteException;

    String getPagesMap(String file) throws RemoteException;

    void killOnUnbind(boolean b) throws RemoteException;

    /**
     * The service side subclasses this Binder and implements the interface methods; clients never
     * construct it and obtain a proxy through asInterface instead.
     */
    abstract class Stub extends Binder implements IPdfServiceInterface {
        // Interface descriptor
        private static final String DESCRIPTOR = "com.obnomex.pdf.service.IPdfServiceInterface";

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface hand back the object itself inside its own process, skipping Parcel
            // marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        // Converts an IBinder to an IPdfServiceInterface.
        public static IPdfServiceInterface asInterface(IBinder obj) {
            // A null binder yields null, so callers must check the result before use.
            if (obj == null)
                return null;

            // If the service and client are not in the same process, return Proxy
            IInterface iIntf = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test also covers null and guards against a different local interface
            // registered under the same descriptor.
            if (iIntf != null && iIntf instanceof IPdfServiceInterface)
                return ((IPdfServiceInterface) iIntf);
            // A new proxy is created on every call; each wraps the same remote binder and keeps no
            // other state.
            return new PdfServiceProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the Binder that is handed to clients.
            return this;
        }

        @Override
        public boolean onTransact(int p_method, Parcel p_in, Parcel p_out, int flags)
                throws RemoteException {
            // Dispatches on the transaction code; the constants at the end of Stub must match on
            // both sides or calls land on the wrong method.
            switch (p_method) {
                // Answers a descriptor query from the Binder framework without checking the token,
                // because that query carries none.
                case INTERFACE_TRANSACTION:
                    p_out.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_setup: {
                    // Reads the token written by writeInterfaceToken and rejects a Parcel meant
                    // for another interface; it must be the first read in every case.
                    p_in.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = p_in.readString();
                    int _arg1;
                    _arg1 = p_in.readInt();
                    String _arg2;
                    _arg2 = p_in.readString();
                    boolean _arg3;
                    // Booleans travel as ints, and any nonzero value counts as true, which matches
                    // the proxy writing 1 or 0.
                    _arg3 = 0 != p_in.readInt();
                    String _result = this.setup(_arg0, _arg1, _arg2, _arg3);
                    // The marker must precede the result because the proxy calls readException
                    // before reading the value.
                    p_out.writeNoException();
                    p_out.writeString(_result);
                    return true;
                }
                case TRANSACTION_status: {
                    p_in.enforceInterface(DESCRIPTOR);
                    int _result = this.status();
                    p_out.writeNoException();
                    p_out.writeInt(_result);
                    return true;
                }
                case TRANSACTION_killOnUnbind: {
                    p_in.enforceInterface(DESCRIPTOR);
                    boolean _arg0;
                    _arg0 = 0 != p_in.readInt();
                    // There is no return value, but the marker is still written so the proxy's
                    // readException completes normally.
                    this.killOnUnbind(_arg0);
                    p_out.writeNoException();
                    return true;
                }
                case TRANSACTION_release: {
                    p_in.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = p_in.readString();
                    boolean _result = this.release(_arg0);
                    p_out.writeNoException();
                    // Encoded as 1 or 0; the proxy decodes it with 0 != readInt.
                    p_out.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_requestRender: {
                    p_in.enforceInterface(DESCRIPTOR);
                    // Arguments are read inline, and Java evaluates them left to right, so this
                    // order must equal the proxy's write order; moving any one read shifts every
                    // value after it, for example width would be read as hires.
                    int _result = this.requestRender(p_in.readString(), p_in.readInt(),
                            0 != p_in.readInt(), p_in.readInt(), p_in.readInt(), p_in.readInt(),
                            p_in.readInt(), p_in.readInt(), p_in.readInt(), p_in.readInt());
                    p_out.writeNoException();
                    p_out.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getPagesMap: {
                    p_in.enforceInterface(DESCRIPTOR);
                    String _result = this.getPagesMap(p_in.readString());
                    p_out.writeNoException();
                    p_out.writeString(_result);
                    return true;
                }
                case TRANSACTION_requestRenderAllThumbsToCache: {
                    p_in.enforceInterface(DESCRIPTOR);
                    // Read positionally as file, UI width, UI height and render width, the same
                    // order the proxy writes them.
                    int _result = this.requestRenderAllThumbsToCache(p_in.readString(),
                            p_in.readInt(), p_in.readInt(), p_in.readInt());
                    p_out.writeNoException();
                    p_out.writeInt(_result);
                    return true;
                }
                default:
                    // Unknown codes are left to Binder's base handling.
                    return super.onTransact(p_method, p_in, p_out, flags);
            }
        }

        // Proxy
        private static final class PdfServiceProxy implements IPdfServiceInterface {

            /**
             * Binder of the remote service; every call goes through its transact.
             */
            private IBinder remote;

            PdfServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                // Returns the remote binder, not the proxy, so it can be passed on to asInterface
                // elsewhere.
                return this.remote;
            }

            @Override
            public final String getPagesMap(String file) throws RemoteException {
                // Both Parcels come from the pool and are recycled in the finally block even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(file);
                    // Flags 0 make a blocking call that waits for the reply Parcel to be filled.
                    boolean _status =
                            this.remote.transact(Stub.TRANSACTION_getPagesMap, _data, _reply, 0);
                    // When transact reports false and a default implementation is set, the call is
                    // answered locally instead; with no default the reply is read as usual.
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getPagesMap(file);
                    }
                    // Rethrows an exception the service wrote in place of the no-exception marker;
                    // it has to run before the result is read.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final void killOnUnbind(boolean b) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sent as 1 or 0, matching the 0 != readInt check in onTransact.
                    _data.writeInt(((b) ? (1) : (0)));
                    boolean _status =
                            this.remote.transact(Stub.TRANSACTION_killOnUnbind, _data, _reply, 0);
                    // Same fallback as the other methods, written with the Stub prefix; the
                    // unqualified getDefaultImpl calls elsewhere resolve to this same method.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().killOnUnbind(b);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Release internal pdf for given id .
             */
            @Override
            public final boolean release(String file) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(file);
                    boolean _status =
                            this.remote.transact(Stub.TRANSACTION_release, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().release(file);
                    }
                    _reply.readException();
                    // Any nonzero int is read as true.
                    _result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Renders pdf page with provided parameters.
             *
             * @return fixed render result id or error code for failed request
             */
            @Override
            public final int requestRender(String file, final int p_pdfIdx, final boolean hires,
                                           final int p_renderW, final int p_renderH,
                                           final int r_pad_t, final int r_pad_r, final int r_pad_b,
                                           final int r_pad_l, final int rotateDeg)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The write order here defines the wire layout that onTransact reads back; the
                    // ten values must stay in this sequence.
                    _data.writeString(file);
                    _data.writeInt(p_pdfIdx);
                    _data.writeInt(((hires) ? (1) : (0)));
                    _data.writeInt(p_renderW);
                    _data.writeInt(p_renderH);
                    _data.writeInt(r_pad_t);
                    _data.writeInt(r_pad_r);
                    _data.writeInt(r_pad_b);
                    _data.writeInt(r_pad_l);
                    _data.writeInt(rotateDeg);
                    boolean _status =
                            this.remote.transact(Stub.TRANSACTION_requestRender, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().requestRender(file, p_pdfIdx, hires, p_renderW,
                                p_renderH, r_pad_t, r_pad_r, r_pad_b, r_pad_l, rotateDeg);
                    }
                    _reply.readException();
                    // The int result is whatever the service's requestRender returned, passed
                    // through unchanged.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final int requestRenderAllThumbsToCache(String file, int p_ui_w, int p_ui_h,
                                                           int renderW) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // File first, then the three ints in parameter order.
                    _data.writeString(file);
                    _data.writeInt(p_ui_w);
                    _data.writeInt(p_ui_h);
                    _data.writeInt(renderW);
                    boolean _status = this.remote.transact(Stub.TRANSACTION_requestRenderAllThumbsToCache,
                            _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().requestRenderAllThumbsToCache(file, p_ui_w,
                                p_ui_h, renderW);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Opens and sets up pdf file for given path or uri.
             */
            @Override
            public final String setup(String file, int p_pdfIdx, String pwd, boolean fullInfo)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The order file, int, password, flag matches the four reads in the setup case
                    // of onTransact.
                    _data.writeString(file);
                    _data.writeInt(p_pdfIdx);
                    _data.writeString(pwd);
                    _data.writeInt(((fullInfo) ? (1) : (0)));
                    boolean _status =
                            this.remote.transact(Stub.TRANSACTION_setup, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setup(file, p_pdfIdx, pwd, fullInfo);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Returns current service status.
             */
            @Override
            public final int status() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    // Only the interface token is sent; the call carries no arguments.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status =
                            this.remote.transact(Stub.TRANSACTION_status, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().status();
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Static and shared by every proxy instance; set only through Stub.setDefaultImpl and
             * read through Stub.getDefaultImpl.
             */
            public static IPdfServiceInterface defaultImpl;
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and do not follow declaration order:
         * status 0, killOnUnbind 1, setup 2, release 3, requestRender 4,
         * requestRenderAllThumbsToCache 5, getPagesMap 6.
         */
        static final int TRANSACTION_setup = (FIRST_CALL_TRANSACTION + 2);

        static final int TRANSACTION_status = (FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_killOnUnbind = (FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_release = (FIRST_CALL_TRANSACTION + 3);

        static final int TRANSACTION_requestRender = (FIRST_CALL_TRANSACTION + 4);

        static final int TRANSACTION_getPagesMap = (FIRST_CALL_TRANSACTION + 6);

        static final int TRANSACTION_requestRenderAllThumbsToCache = (FIRST_CALL_TRANSACTION + 5);

        /**
         * Can succeed only once: a second call after a non-null value throws, while passing null
         * returns false and leaves the slot empty, so a later call can still set it.
         */
        public static boolean setDefaultImpl(IPdfServiceInterface impl) {
            if (Stub.PdfServiceProxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.PdfServiceProxy.defaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Returns null until setDefaultImpl has stored a value.
         */
        public static IPdfServiceInterface getDefaultImpl() {
            return Stub.PdfServiceProxy.defaultImpl;
        }
    }

    /**
     * No-op implementation that returns zero, null or false and does nothing else; it can be
     * passed to setDefaultImpl as the fallback for failed transactions.
     */
    class Default implements IPdfServiceInterface {
        /**
         * Renders pdf page with provided parameters.
         *
         * @return fixed render result id or error code for failed request
         */
        @Override
        public int requestRender(String file, int p_pdfIdx, boolean hires, int p_renderW,
                                 int p_renderH, int r_pad_t, int r_pad_r, int r_pad_b, int r_pad_l,
                                 int rotateDeg) {
            // Returns 0 for every request, whatever the arguments.
            return 0;
        }

        /**
         * Opens and sets up pdf file for given path or uri.
         */
        @Override
        public String setup(String file, int p_pdfIdx, String pwd, boolean fullInfo) {
            return null;
        }

        /**
         * Tries to render whole pdf as thumbnails.
         *
         * @return number of rendered thumbnails
         */
        @Override
        public int requestRenderAllThumbsToCache(String file, int p_ui_w, int p_ui_h, int renderW) {
            return 0;
        }

        /**
         * Returns current service status.
         */
        @Override
        public int status() {
            return 0;
        }

        /**
         * Release internal pdf for given id .
         */
        @Override
        public boolean release(String file) {
            return false;
        }

        @Override
        public String getPagesMap(String file) {
            return null;
        }

        @Override
        public void killOnUnbind(boolean b) {

        }

        @Override
        public IBinder asBinder() {
            // Returns null because this implementation is not backed by any Binder.
            return null;
        }
    }
}
