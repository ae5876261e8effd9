/*
 * Defines a Binder remote interface to a card reader service: open and close, reading the ATR,
 * powering at a voltage, and sending a buffer either framed or raw. On the service side, Stub
 * receives transaction codes in onTransact, checks the interface token, unpacks the arguments in a
 * fixed order, calls the implementing method, and writes a no-exception marker followed by the
 * result. On the client side, asInterface returns the local object when the binder lives in the
 * same process, and otherwise a Proxy that packs the same arguments in the same order and reads
 * the reply back. A process-wide fallback implementation can be registered once; the Proxy uses it
 * when a transaction goes unhandled.
 */
package com.dramevik.samcardservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method may throw RemoteException when the call crosses processes, for instance when the
 * service process has died.
 */
public interface SAMCardInterface extends IInterface {
    /* ---------- */
	/* - Common - */
    /* ---------- */
    boolean open() throws RemoteException;
    boolean close() throws RemoteException;

    /* ------------ */
    /* - ISOFRAME - */
    /* ------------ */
    byte[] getAtr() throws RemoteException;
    /*
     * power
     */
    byte[] power(int voltage) throws RemoteException;
    /*
     * transmit
     */
    byte[] transmit(byte[] buffer, int length) throws RemoteException;

    /* ------------- */
    /* - RAWFRAME - */
    /* ------------- */
    /*
     * rawTransmit
     */
    byte[] rawTransmit(byte[] command) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements SAMCardInterface
    {
        /**
         * Interface token written at the head of every request and checked by the receiving side.
         * Both ends must use the same string, and asInterface uses it to find a local
         * implementation.
         */
        private static final String DESCRIPTOR = "com.dramevik.samcardservice.SAMCardInterface";

        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            // Registering this object under the descriptor lets queryLocalInterface return it, so
            // callers in the same process skip marshalling entirely.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an SAMCardInterface interface,
         * generating a proxy if needed.
         */
        public static SAMCardInterface asInterface(IBinder obj)
        {
            // A null binder gives a null interface rather than a Proxy.
            if ((obj == null)) {
                return null;
            }
            // In the same-process case the binder is the Stub itself, so its methods are called
            // directly.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof SAMCardInterface))) {
                return ((SAMCardInterface) iin);
            }
            // In the remote case, each method call on the returned Proxy becomes one transact on
            // this binder.
            return new SAMCardInterface.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            switch (code) {
                // Answers the framework's descriptor query without checking a token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }case TRANSACTION_open: {
                    // Rejects a request whose token does not match the descriptor by throwing
                    // SecurityException before any implementation method runs.
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.open();
                    reply.writeNoException();
                    // The boolean is sent as 1 or 0; the Proxy reads any non-zero value as true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_close: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.close();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_getAtr: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _result = this.getAtr();
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    return true;
                }
                case TRANSACTION_power: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    byte[] _result = this.power(_arg0);
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    return true;
                }
                case TRANSACTION_transmit: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _arg0;
                    // The array is read before the length, matching the Proxy's writeByteArray
                    // followed by writeInt; swapping the order on either side would misread both
                    // values.
                    _arg0 = data.createByteArray();
                    int _arg1;
                    _arg1 = data.readInt();
                    byte[] _result = this.transmit(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    return true;
                }
                case TRANSACTION_rawTransmit: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _arg0;
                    _arg0 = data.createByteArray();
                    byte[] _result = this.rawTransmit(_arg0);
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    return true;
                }
                default: {
                    // Unknown codes go to Binder, which handles the framework's own transactions
                    // and returns false for the rest, so the caller's transact reports the call as
                    // unhandled.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Codes are positional offsets from FIRST_CALL_TRANSACTION, and the Stub and every Proxy
         * must agree on them. Reordering or inserting methods changes the numbering for both ends.
         */
        static final int TRANSACTION_open = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_close = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getAtr = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_power = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_transmit = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_rawTransmit = (IBinder.FIRST_CALL_TRANSACTION + 5);

        /**
         * Client-side marshaller: each call obtains a request Parcel and a reply Parcel, writes
         * the token and arguments, performs a blocking transact with flags 0, then unpacks the
         * reply.
         */
        private static class Proxy implements SAMCardInterface {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            /**
             * Shared by all Proxy instances in the process; it is set through Stub.setDefaultImpl
             * and consulted only when transact returns false.
             */
            public static SAMCardInterface sDefaultImpl;

            @Override
            public boolean open() throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_open, _data, _reply, 0);
                    // transact returns false when the remote side did not handle the code; the
                    // fallback implementation then answers instead of an empty reply being read.
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().open();
                    }
                    // Rethrows any exception the service wrote in place of writeNoException,
                    // before the result is read.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                }
                finally {
                    // Both Parcels return to the pool on every path, including the early return to
                    // the fallback and any thrown exception.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean close() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_close, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().close();
                    }
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public byte[] getAtr() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getAtr, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getAtr();
                    }
                    _reply.readException();
                    _result = _reply.createByteArray();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public byte[] power(int voltage) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(voltage);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_power, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().power(voltage);
                    }
                    _reply.readException();
                    _result = _reply.createByteArray();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public byte[] transmit(byte[] command, int length) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(command);
                    _data.writeInt(length);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_transmit, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().transmit(command, length);
                    }
                    _reply.readException();
                    _result = _reply.createByteArray();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public byte[] rawTransmit(byte[] command) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(command);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_rawTransmit, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().rawTransmit(command);
                    }
                    _reply.readException();
                    _result = _reply.createByteArray();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }        }

        /**
         * Sets the default implementation of an interface, unless one is already set.
         */
        public static boolean setDefaultImpl(SAMCardInterface impl) {
            // Only the first non-null implementation is kept; later calls and null arguments
            // return false and leave the current one in place.
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }
        public static SAMCardInterface getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Fallback that answers without a service: false for open and close, and null for every array
     * and for asBinder. It can be passed to setDefaultImpl.
     */
    class Default implements SAMCardInterface {

        @Override
        public boolean open() throws RemoteException {
            return false;
        }

        @Override
        public boolean close() throws RemoteException {
            return false;
        }

        @Override
        public byte[] getAtr() throws RemoteException {
            return null;
        }

        @Override
        public byte[] power(int voltage) throws RemoteException {
            return null;
        }

        @Override
        public byte[] transmit(byte[] command, int length) throws RemoteException {
            return null;
        }

        @Override
        public byte[] rawTransmit(byte[] command) throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
