/*
 * Checks that the Stub classes of both reader interfaces, SAMCardInterface and SmartCardInterface,
 * carry each method's arguments and results intact when called through a proxy rather than
 * directly. remote() wraps a stub in a Binder that hides the local object, so asInterface has to
 * build a proxy that writes a Parcel and reaches the stub only through transact. The echo stubs
 * build every answer from their inputs, so a wrong argument order, length or type in the parcel
 * shows up as a mismatched array. The default-impl tests pass a bare Binder that handles no call,
 * so the proxy has to fall back to the implementation set with setDefaultImpl.
 */
package com.dramevik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.dramevik.samcardservice.SAMCardInterface;
import com.dramevik.smartcardservice.SmartCardInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BinderContractTest {

    /** The stub as another process sees it: no local object, every call parceled through transact. */
    private static IBinder remote(Binder stub) {
        return new Binder() {
            // Returning null makes asInterface wrap this binder in a proxy instead of handing back
            // the stub itself, which is what forces every call through a Parcel.
            @Override public IInterface queryLocalInterface(String descriptor) { return null; }
            @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // The stub's own transact result is passed back, so a code the stub does not
                // handle still reports false to the proxy.
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    /** Each answer is built from the call's arguments, so a misread parcel shows. */
    private static class EchoSam extends SAMCardInterface.Stub {
        @Override public boolean open() { return true; }
        @Override public boolean close() { return true; }
        @Override public byte[] getAtr() { return null; }
        /**
         * The cast keeps only the low byte, so power(3) must come back as {3} and proves the int
         * argument arrived unchanged.
         */
        @Override public byte[] power(int voltage) { return new byte[]{(byte) voltage}; }
        /**
         * copyOf truncates to the length argument: a 3-byte buffer with length 2 gives {1, 2}, so
         * both the array and the int must be unparceled in order.
         */
        @Override public byte[] transmit(byte[] buffer, int length) { return Arrays.copyOf(buffer, length); }
        @Override public byte[] rawTransmit(byte[] command) { return command.clone(); }
    }

    private static class EchoSmartCard extends SmartCardInterface.Stub {
        @Override public boolean open() { return true; }
        @Override public boolean close() { return true; }
        @Override public byte[] getAtr() { return null; }
        @Override public byte[] power(int voltage) { return new byte[]{(byte) voltage}; }
        @Override public byte[] transmit(byte[] buffer, int length) { return Arrays.copyOf(buffer, length); }
        @Override public byte[] rawTransmit(byte[] command) { return command.clone(); }
    }

    @Test
    public void samCardInterfaceParcelsCallsAcrossProcesses() throws RemoteException {
        EchoSam stub = new EchoSam();
        // With the real stub, queryLocalInterface finds the local object and asInterface returns
        // the same instance, with no proxy.
        assertSame(stub, SAMCardInterface.Stub.asInterface(stub));
        // A null binder yields null rather than a proxy.
        assertNull(SAMCardInterface.Stub.asInterface(null));

        SAMCardInterface proxy = SAMCardInterface.Stub.asInterface(remote(stub));
        // A proxy that is not a Stub means the calls below really went through transact and
        // onTransact.
        assertFalse(proxy instanceof SAMCardInterface.Stub);
        assertTrue(proxy.open());
        assertArrayEquals(new byte[]{3}, proxy.power(3));
        assertArrayEquals(new byte[]{1, 2}, proxy.transmit(new byte[]{1, 2, 3}, 2));
        assertArrayEquals(new byte[]{5, 6}, proxy.rawTransmit(new byte[]{5, 6}));
    }

    @Test
    public void samCardInterfaceHandsUnhandledCallsToTheDefaultImpl() throws RemoteException {
        SAMCardInterface.Stub.setDefaultImpl(new EchoSam());
        // A plain Binder handles none of the interface's codes, so transact reports false and the
        // proxy hands open() to the default implementation set above, which answers true.
        assertTrue(SAMCardInterface.Stub.asInterface(new Binder()).open());
    }

    @Test
    public void smartCardInterfaceParcelsCallsAcrossProcesses() throws RemoteException {
        EchoSmartCard stub = new EchoSmartCard();
        assertSame(stub, SmartCardInterface.Stub.asInterface(stub));
        assertNull(SmartCardInterface.Stub.asInterface(null));

        SmartCardInterface proxy = SmartCardInterface.Stub.asInterface(remote(stub));
        assertFalse(proxy instanceof SmartCardInterface.Stub);
        assertTrue(proxy.open());
        assertArrayEquals(new byte[]{3}, proxy.power(3));
        assertArrayEquals(new byte[]{1, 2}, proxy.transmit(new byte[]{1, 2, 3}, 2));
        assertArrayEquals(new byte[]{5, 6}, proxy.rawTransmit(new byte[]{5, 6}));
    }

    @Test
    public void smartCardInterfaceHandsUnhandledCallsToTheDefaultImpl() throws RemoteException {
        SmartCardInterface.Stub.setDefaultImpl(new EchoSmartCard());
        assertTrue(SmartCardInterface.Stub.asInterface(new Binder()).open());
    }
}
