package it.vola.soccorsisilenziosi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * Binder interface of the local call voice (LocalVoiceService), written by hand like
 * IVoiceStatus. destroy() uses the transaction code that Shizuku sends when it unbinds a user
 * service.
 */
public interface IVoiceProbe extends IInterface {
    String DESCRIPTOR = "it.vola.soccorsisilenziosi.IVoiceProbe";

    String diagnostics() throws RemoteException;

    /** The service owns input and closes it itself. */
    void play(ParcelFileDescriptor input, IVoiceStatus callback) throws RemoteException;

    void stop() throws RemoteException;

    void destroy() throws RemoteException;

    abstract class Stub extends Binder implements IVoiceProbe {
        static final int TRANSACTION_diagnostics = 1;
        static final int TRANSACTION_play = 2;
        static final int TRANSACTION_stop = 3;
        static final int TRANSACTION_destroy = 16777115;

        public Stub() { attachInterface(this, DESCRIPTOR); }

        public static IVoiceProbe asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IVoiceProbe ? (IVoiceProbe) local : new Proxy(binder);
        }

        @Override public IBinder asBinder() { return this; }

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code >= TRANSACTION_diagnostics && code <= 0xffffff) data.enforceInterface(DESCRIPTOR);
            try {
                switch (code) {
                    case TRANSACTION_diagnostics: {
                        String result = diagnostics();
                        reply.writeNoException();
                        reply.writeString(result);
                        return true;
                    }
                    case TRANSACTION_play: {
                        // The descriptor is handed on, not closed here: play() owns it.
                        ParcelFileDescriptor input = data.readInt() != 0
                                ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null;
                        IVoiceStatus callback = IVoiceStatus.Stub.asInterface(data.readStrongBinder());
                        play(input, callback);
                        reply.writeNoException();
                        return true;
                    }
                    case TRANSACTION_stop:
                        stop();
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_destroy:
                        destroy();
                        if (reply != null) reply.writeNoException();
                        return true;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            } catch (SecurityException denied) {
                if (reply == null) throw denied;
                reply.writeException(denied);
                return true;
            }
        }

        private static class Proxy implements IVoiceProbe {
            private final IBinder remote;
            Proxy(IBinder remote) { this.remote = remote; }
            @Override public IBinder asBinder() { return remote; }

            @Override public String diagnostics() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_diagnostics, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void play(ParcelFileDescriptor input, IVoiceStatus callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (input != null) {
                        data.writeInt(1);
                        input.writeToParcel(data, 0);
                    } else data.writeInt(0);
                    data.writeStrongBinder(callback == null ? null : callback.asBinder());
                    remote.transact(TRANSACTION_play, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void stop() throws RemoteException { call(TRANSACTION_stop, 0); }

            @Override public void destroy() throws RemoteException {
                call(TRANSACTION_destroy, FLAG_ONEWAY);
            }

            private void call(int code, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = flags == FLAG_ONEWAY ? null : Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(code, data, reply, flags);
                    if (reply != null) reply.readException();
                } finally {
                    if (reply != null) reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
