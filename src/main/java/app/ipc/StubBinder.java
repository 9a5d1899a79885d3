/*
 * Server side of a Binder interface. The constructor registers this object under its descriptor.
 * onTransact checks the descriptor token on user-range codes, then passes every call it does not
 * consume to dispatchTransaction, which subclasses override.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class StubBinder extends Binder implements IInterface {

    protected StubBinder(String interfaceDescriptor) {
        attachInterface(this, interfaceDescriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    // Subclasses handle the actual transaction.
    protected boolean dispatchTransaction(int i, Parcel data, Parcel reply, int j){
        throw null;
    }
    @Override
    public final boolean onTransact(int i, Parcel data, Parcel parcel, int j) throws RemoteException {
        // Codes above the user range are handled by Binder itself.
        if (i > 0xFFFFFF) {
            // If Binder does not handle such a code, it falls through to dispatchTransaction
            // without the interface check.
            if (super.onTransact(i, data, parcel, j)) {
                return true;
            }
        } else {
            // enforceInterface throws SecurityException when the token written by the caller does
            // not match this descriptor.
            data.enforceInterface(getInterfaceDescriptor());
        }
        return dispatchTransaction(i, data, parcel, j);
    }
}
