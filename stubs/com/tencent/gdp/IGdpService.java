/*
 * Stand-in for the AIDL interface that the GDP tool app (an outside developer tool, not in any
 * registry) exports with the service action "com.tencent.gdptool.server.GdpService". Same shape as
 * AIDL-generated code: Stub is the service side, asInterface gives the local object or a proxy that
 * carries report(key, value) through the binder.
 */
package com.tencent.gdp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IGdpService extends IInterface {

    void report(String key, String value) throws RemoteException;

    abstract class Stub extends Binder implements IGdpService {
        private static final String DESCRIPTOR = "com.tencent.gdp.IGdpService";
        private static final int TRANSACTION_report = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IGdpService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IGdpService) {
                return (IGdpService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_report) {
                data.enforceInterface(DESCRIPTOR);
                report(data.readString(), data.readString());
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IGdpService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void report(String key, String value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeString(value);
                    remote.transact(TRANSACTION_report, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
