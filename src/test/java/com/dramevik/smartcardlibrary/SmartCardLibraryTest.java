/*
 * Tests SmartCardLibrary under Robolectric against two kinds of bound service: StandInReader,
 * which emulates a reader that answers each frame, and ScriptedReader, which returns whatever
 * reply the test sets and records the last frame it was sent. connect() registers the binder for
 * bindService, builds the library, calls connect and idles the main looper, so the service
 * connection is delivered before any library call. Frames carry an id, a 4-byte little-endian data
 * length, slot, sequence, three parameters, data and an XOR checksum, and frame() builds the
 * checksum. The tests cover binding, the open and close rules, failures before open, card
 * commands, the hex helpers and replies that break the frame rules.
 */
package com.dramevik.smartcardlibrary;

import static com.dramevik.smartcardlibrary.SmartCardLibrary.READER_TYPE_SAM;
import static com.dramevik.smartcardlibrary.SmartCardLibrary.READER_TYPE_SMARTCARD;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.dramevik.smartcardservice.SmartCardInterface;
import com.dramevik.standin.StandInReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartCardLibraryTest {

    /**
     * The ATR that StandInReader returns on power-on, so powerOnCard results are compared with it.
     */
    private static final byte[] ATR = SmartCardLibrary.convertHexToBytes("3B8180018080");
    /**
     * StandInReader's card answers this SELECT with 90 00.
     */
    private static final byte[] SELECT_MF = SmartCardLibrary.convertHexToBytes("00A40000023F00");
    private final Application app = RuntimeEnvironment.getApplication();

    /** A reader service that answers every frame with the bytes the test sets, and keeps the last frame. */
    private static class ScriptedReader extends SmartCardInterface.Stub {
        /**
         * Stays null until a test sets it, so until then every rawTransmit returns null.
         */
        byte[] reply;
        /**
         * Still null if no frame was ever sent; readerCommandsFailBeforeOpen relies on that.
         */
        byte[] received;
        @Override public boolean open() { return true; }
        @Override public boolean close() { return true; }
        @Override public byte[] getAtr() { return null; }
        @Override public byte[] power(int voltage) { return null; }
        @Override public byte[] transmit(byte[] buffer, int length) { return null; }
        @Override public byte[] rawTransmit(byte[] command) { received = command; return reply; }
    }

    /** The hex bytes with their XOR checksum appended. */
    private static byte[] frame(String hex) {
        byte[] bytes = SmartCardLibrary.convertHexToBytes(hex);
        byte checksum = 0;
        // XOR of all bytes; appending it makes the XOR over the whole frame zero, the check
        // StandInReader makes. For "82" the checksum is 0x82, giving 82 82.
        for (byte b : bytes) checksum ^= b;
        return SmartCardLibrary.concat(bytes, new byte[]{checksum});
    }

    private SmartCardLibrary connect(int readerType, IBinder service) {
        // The component name is arbitrary; the intent the library sent is checked separately
        // through getNextStartedService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("reader", "ReaderService"), service);
        SmartCardLibrary library = new SmartCardLibrary(app, readerType);
        library.connect();
        // Delivers onServiceConnected, which Robolectric posts to the main looper; without this
        // the library has no service yet.
        shadowOf(Looper.getMainLooper()).idle();
        return library;
    }

    private SmartCardLibrary openCardReader(boolean cardIn) {
        // Protocol 1 here is what getProtocol is expected to report.
        SmartCardLibrary library = connect(READER_TYPE_SMARTCARD, new StandInReader(cardIn, ATR, 1).smartCardService());
        assertTrue(library.open());
        return library;
    }

    @Test
    public void connectBindsTheServiceOfEachReaderTypeAndDisconnectUnbinds() {
        SmartCardLibrary sam = connect(READER_TYPE_SAM, new StandInReader(true, ATR, 1).samService());
        // Takes the intent recorded for the library's bindService, showing the action and package
        // chosen for a SAM reader.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("dramevik.intent.action.CONN_SAMCARD_SERVICE_AIDL", intent.getAction());
        assertEquals("com.dramevik.samcardservice", intent.getPackage());
        assertTrue(sam.open());

        SmartCardLibrary smartCard = connect(READER_TYPE_SMARTCARD, new StandInReader(true, ATR, 1).smartCardService());
        intent = shadowOf(app).getNextStartedService();
        assertEquals("dramevik.intent.action.CONN_SMARTCARD_SERVICE_AIDL", intent.getAction());
        assertEquals("com.dramevik.smartcardservice", intent.getPackage());
        assertTrue(smartCard.open());

        smartCard.disconnect();
        // Only smartCard was disconnected, so exactly one connection is unbound; sam stays bound.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // Once unbound, open fails as it does on a library that never connected.
        assertFalse(smartCard.open());
    }

    @Test
    public void openAndCloseFollowTheReaderState() {
        SmartCardLibrary unbound = new SmartCardLibrary(app, READER_TYPE_SMARTCARD);
        // Without connect there is no service, so both calls fail.
        assertFalse(unbound.open());
        assertFalse(unbound.close());

        SmartCardLibrary library = openCardReader(true);
        // A second open on an open reader returns false; after close, open succeeds again.
        assertFalse(library.open());
        assertTrue(library.close());
        assertTrue(library.open());
    }

    @Test
    public void readerCommandsFailBeforeOpen() {
        ScriptedReader reader = new ScriptedReader();
        SmartCardLibrary library = connect(READER_TYPE_SMARTCARD, reader);
        assertNull(library.powerOnCard());
        assertFalse(library.powerOffCard());
        assertEquals(-1, library.getProtocol());
        // Nothing reached the reader, so each failure came from the library's own state check.
        assertNull(reader.received);
    }

    @Test
    public void isSlotEmptyReportsTheSlot() {
        // 0 with a card in; openCardReader never powers it, so the emulator's
        // present-but-unpowered status also counts as 0.
        assertEquals(0, openCardReader(true).isSlotEmpty());
        // A SAM reader answers without a command, so even before open.
        assertEquals(2, connect(READER_TYPE_SAM, new StandInReader(true, ATR, 1).samService()).isSlotEmpty());
    }

    @Test
    public void emptySlot() {
        // With no card the emulator answers slot status and power-on with status 0x42, which gives
        // 1 here, a null ATR and a failed unitTest.
        SmartCardLibrary library = openCardReader(false);
        assertEquals(1, library.isSlotEmpty());
        assertNull(library.powerOnCard());
        assertFalse(library.unitTest());
    }

    @Test
    public void powerOnCardGivesTheAtrForValidVoltages() {
        SmartCardLibrary library = openCardReader(true);
        assertArrayEquals(ATR, library.powerOnCard());
        assertArrayEquals(ATR, library.powerOnCard(SmartCardLibrary.READER_VOLTAGE_1V8));
        // Voltages outside the accepted values, such as 4 and -1, give null instead of an ATR.
        assertNull(library.powerOnCard(4));
        assertNull(library.powerOnCard(-1));
    }

    @Test
    public void powerOffCard() {
        SmartCardLibrary library = openCardReader(true);
        // Powers the card first so that powerOffCard acts on a powered card; the ATR is not
        // checked.
        library.powerOnCard();
        assertTrue(library.powerOffCard());
    }

    @Test
    public void setEMVmodeSendsTheConfigurationFrame() {
        ScriptedReader reader = new ScriptedReader();
        SmartCardLibrary library = connect(READER_TYPE_SMARTCARD, reader);
        assertTrue(library.open());
        // The reply must be set before the call, since ScriptedReader returns whatever reply
        // holds; id 0x83 with zero fields is accepted as success.
        reader.reply = frame("83000000000000000000");
        assertTrue(library.setEMVmode(true));
        // Expected frame: 6B, length 08 00 00 00 for the 8 data bytes, slot 0, sequence 0, three
        // zero parameters, then the 8 bytes and the checksum.
        assertArrayEquals(frame("6B080000000000000000" + "40A1058F20010000"), reader.received);
    }

    @Test
    public void getProtocol() {
        assertEquals(1, openCardReader(true).getProtocol());
    }

    @Test
    public void sendApduGivesTheCardsAnswer() {
        SmartCardLibrary library = openCardReader(true);
        library.powerOnCard();
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, library.sendApdu(SELECT_MF));
        // The card is powered, so the null comes from the command's size alone.
        assertNull(library.sendApdu(new byte[65545]));
    }

    @Test
    public void unitTestPassesOnAWorkingReaderWithACard() {
        assertTrue(openCardReader(true).unitTest());
    }

    @Test
    public void hexAndConcatHelpers() {
        // Lower-case hex is accepted, and output is upper case.
        assertArrayEquals(new byte[]{0x3F, 0x00, (byte) 0xA4}, SmartCardLibrary.convertHexToBytes("3F00a4"));
        assertEquals("3F00A4", SmartCardLibrary.convertBytesToHex(new byte[]{0x3F, 0x00, (byte) 0xA4}));
        assertEquals("", SmartCardLibrary.convertBytesToHex(null));
        assertArrayEquals(new byte[]{1, 2, 3}, SmartCardLibrary.concat(new byte[]{1}, new byte[]{2, 3}));
        // A null first part gives null, not the second array.
        assertNull(SmartCardLibrary.concat(null, new byte[]{1}));
    }

    @Test
    public void repliesThatBreakTheFrameRulesAreRefused() {
        ScriptedReader reader = new ScriptedReader();
        SmartCardLibrary library = connect(READER_TYPE_SMARTCARD, reader);
        assertTrue(library.open());
        // A valid parameters reply: id 82, length 0, slot 0, sequence 0, parameters 00 00 01, and
        // the third parameter is read as protocol 1.
        reader.reply = frame("82000000000000000001");
        assertEquals(1, library.getProtocol());

        byte[] badChecksum = frame("82000000000000000001");
        // Index 10 is the checksum of this 11-byte frame; flipping one bit makes the frame's XOR
        // non-zero.
        badChecksum[10] ^= 1;
        byte[][] refused = {
                badChecksum,
                frame("82000000000100000001"), // slot 1
                frame("82000000000001000001"), // sequence 1
                frame("82010000000000000001"), // declares 1 byte of data, carries none
                frame("82"),                   // under 10 bytes
                frame("81000000000000000001"), // the slot status id, not the parameters id
        };
        for (byte[] reply : refused) {
            reader.reply = reply;
            // Each reply breaks exactly one rule, so -1 for each shows that every rule is checked
            // on its own.
            assertEquals(-1, library.getProtocol());
        }
    }
}
