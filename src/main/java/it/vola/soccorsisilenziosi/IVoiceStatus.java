/*
 * Binder interface written by hand, with one one-way call that carries a listening interval in
 * seconds and a message. Stub.asInterface returns the local object when the binder is in the same
 * process, and otherwise a Proxy that writes the arguments into a Parcel. Stub.onTransact reads
 * them back in the same order and calls update. Default is an implementation that does nothing.
 */
package it.vola.soccorsisilenziosi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVoiceStatus extends IInterface {
    String DESCRIPTOR = "it.vola.soccorsisilenziosi.IVoiceStatus";

    void update(int listeningIntervalSeconds, String message) throws RemoteException;

    abstract class Stub extends Binder implements IVoiceStatus {
        static final int TRANSACTION_update = 1;
        public Stub() { attachInterface(this, DESCRIPTOR); }

        public static IVoiceStatus asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IVoiceStatus ? (IVoiceStatus) local : new Proxy(binder);
        }

        @Override public IBinder asBinder() { return this; }

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Every code from 1 up to 0xffffff must carry the matching interface token.
            // INTERFACE_TRANSACTION lies outside that range, so it is answered without the check.
            if (code >= TRANSACTION_update && code <= 0xffffff) data.enforceInterface(DESCRIPTOR);
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_update) {
                // The read order (int, then string) must match the order that Proxy.update writes.
                int interval = data.readInt();
                String message = data.readString();
                update(interval, message);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IVoiceStatus {
            private IBinder remote;
            Proxy(IBinder remote) { this.remote = remote; }
            @Override public IBinder asBinder() { return remote; }
            public String getInterfaceDescriptor() { return DESCRIPTOR; }
            @Override public void update(int interval, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(interval);
                    data.writeString(message);
                    // FLAG_ONEWAY with a null reply parcel means the caller does not wait for
                    // update to run and gets nothing back.
                    remote.transact(TRANSACTION_update, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    class Default implements IVoiceStatus {
        @Override public void update(int listeningIntervalSeconds, String message)
                throws RemoteException { }
        /**
         * No binder backs this implementation, so asBinder returns null.
         */
        @Override public IBinder asBinder() { return null; }
    }
}
