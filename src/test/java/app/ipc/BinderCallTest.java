/*
 * Sends calls from a CounterProxy through a CounterService's binder and checks that each call's
 * code and int argument arrive. Both sides take the same descriptor string.
 */
package app.ipc;

import static org.junit.Assert.assertEquals;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BinderCallTest {

    private static final String DESCRIPTOR = "app.ipc.Counter";

    /** A service that adds what each call sends, under the call's code. */
    private static class CounterService extends StubBinder {
        int code;
        int total;

        CounterService() {
            super(DESCRIPTOR);
        }

        @Override
        protected boolean dispatchTransaction(int i, Parcel data, Parcel reply, int j) {
            // Keeps only the latest call's code, so the test checks it after each call.
            code = i;
            total += data.readInt();
            // A reply is written only when the call supplies one.
            if (reply != null) reply.writeNoException();
            return true;
        }
    }

    private static class CounterProxy extends ProxyBase {
        CounterProxy(IBinder remote) {
            super(remote, DESCRIPTOR);
        }

        void add(int code, int amount, boolean oneway) throws RemoteException {
            Parcel data = createRequestParcel();
            data.writeInt(amount);
            if (oneway) transactOneway(code, data);
            else transactAndReadException(code, data);
        }
    }

    @Test
    public void aCallCarriesItsCodeAndDataThroughTheBinder() throws Exception {
        CounterService service = new CounterService();
        CounterProxy proxy = new CounterProxy(service.asBinder());
        proxy.add(2, 5, false);
        assertEquals(2, service.code);
        proxy.add(3, 7, true);
        // Asserted at once, so the oneway call must already be dispatched when add returns.
        assertEquals(3, service.code);
        // 5 from the first call plus 7 from the second.
        assertEquals(12, service.total);
    }
}
