/*
 * Runs RemoteProxy against a local Binder, so each transaction happens in-process under
 * Robolectric. The first test expects the request to carry the interface token and the reply
 * string to come back. The second expects an exception written by the remote side to be thrown
 * again at the caller, keeping its message.
 */
package app.binder.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteProxyTest {

    private static final String DESCRIPTOR = "app.test.IEcho";

    /** Remote side: checks the token, then echoes the string or writes an exception. */
    private static class EchoBinder extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // enforceInterface throws SecurityException when the token is missing or different, so
            // the request parcel must start with DESCRIPTOR.
            data.enforceInterface(DESCRIPTOR);
            String text = data.readString();
            // Code 2 answers with an exception instead of data.
            if (code == 2) {
                reply.writeException(new IllegalStateException("refused " + text));
            } else {
                reply.writeNoException();
                reply.writeString(text + "!");
            }
            return true;
        }
    }

    private static class EchoProxy extends RemoteProxy {
        EchoProxy() {
            super(new EchoBinder(), DESCRIPTOR);
        }

        String call(int code, String text) throws RemoteException {
            Parcel data = newRequestParcel();
            data.writeString(text);
            Parcel reply = transact(code, data);
            try {
                return reply.readString();
            } finally {
                // The caller owns the reply parcel and recycles it once the string is read, even
                // if the read throws.
                reply.recycle();
            }
        }
    }

    @Test
    public void requestCarriesTokenAndReplyComesBack() throws Exception {
        assertEquals("hi!", new EchoProxy().call(1, "hi"));
    }

    @Test
    public void remoteExceptionIsRethrown() throws Exception {
        try {
            new EchoProxy().call(2, "x");
            // Reached only if the call returns normally instead of throwing.
            fail();
        } catch (IllegalStateException e) {
            assertEquals("refused x", e.getMessage());
        }
    }
}
