/*
 * Defines a Binder IPC interface with a single call, getServiceName, which returns a string. Stub
 * runs on the service side: onTransact reads incoming parcels and dispatches them to the
 * implementation. Proxy runs on the client side and packs each call into parcels for the remote
 * binder. Both sides must agree on the descriptor string and on transaction code 1. asInterface
 * chooses between the two for a given binder.
 */
package io.zendavel.joylite;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAidlInterface extends IInterface {
    abstract class Stub extends Binder implements IAidlInterface {

        public Stub() {
            this.attachInterface(this, "io.zendavel.joylite.IAidlInterface");
        }

        public static IAidlInterface asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // When the binder lives in this process, queryLocalInterface hands back the Stub
            // itself, so calls skip parceling; otherwise a Proxy wraps the remote binder.
            IInterface iin = obj.queryLocalInterface("io.zendavel.joylite.IAidlInterface");
            if (((iin != null) && (iin instanceof IAidlInterface))) {
                return ((IAidlInterface) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with the same string that the
                // constructor attached.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("io.zendavel.joylite.IAidlInterface");
                    return true;
                }
                // transaction code of getServiceName
                case 1: {
                    // Checks the token that Proxy writes before transacting, so a parcel meant for
                    // another interface is rejected.
                    data.enforceInterface("io.zendavel.joylite.IAidlInterface");
                    String _result = this.getServiceName();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }
            // Any code other than these two falls to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAidlInterface {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getServiceName() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken("io.zendavel.joylite.IAidlInterface");
                    remote.transact(1, _data, _reply, 0);
                    // Reads must mirror the writes in onTransact: first the exception header from
                    // writeNoException, then the string; a failure reported by the service is
                    // rethrown here.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    String getServiceName() throws RemoteException;
}
