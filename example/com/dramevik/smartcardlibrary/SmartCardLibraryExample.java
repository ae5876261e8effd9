/*
 * The library's example. It does the app's part, binding SmartCardLibrary and calling it, and the
 * host's part: Robolectric hands the stand-in reader from stubs/ to bindService.
 * Run: mvn -q test -Dtest=SmartCardLibraryExample -Dreader=SAM|SMARTCARD -Dapdu=HEX
 */
package com.dramevik.smartcardlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.dramevik.standin.StandInReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SmartCardLibraryExample {

    @Test
    public void run() {
        // Sends Robolectric's log output to standard output, so that log lines appear alongside
        // the printed results.
        ShadowLog.stream = System.out;
        // Any value other than exactly "SMARTCARD", including a missing property, selects the SAM
        // reader.
        boolean smartCard = System.getProperty("reader", "SAM").equals("SMARTCARD");
        byte[] apdu = SmartCardLibrary.convertHexToBytes(System.getProperty("apdu", "00A40000023F00"));

        // The host: the reader service that bindService finds.
        StandInReader reader = new StandInReader(true, SmartCardLibrary.convertHexToBytes("3B8180018080"), 1);
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric hands this binder to any bindService call for the named component, so the
        // package name follows the reader type chosen above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(smartCard ? "com.dramevik.smartcardservice" : "com.dramevik.samcardservice", "ReaderService"),
                smartCard ? reader.smartCardService() : reader.samService());

        // The app.
        SmartCardLibrary library = new SmartCardLibrary(app,
                smartCard ? SmartCardLibrary.READER_TYPE_SMARTCARD : SmartCardLibrary.READER_TYPE_SAM);
        library.connect();
        // Idling the main looper delivers the queued service connection, so the calls below run
        // against a bound service.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("reader: " + (smartCard ? "SMARTCARD" : "SAM"));
        // Calls run in session order, because the reader rejects every frame until it is opened
        // and rejects APDUs until the card is powered.
        System.out.println("open: " + library.open());
        System.out.println("isSlotEmpty: " + library.isSlotEmpty());
        // The reader is built with ATR 3B8180018080 and protocol 1.
        System.out.println("ATR: " + SmartCardLibrary.convertBytesToHex(library.powerOnCard()));
        System.out.println("protocol: " + library.getProtocol());
        System.out.println("setEMVmode(true): " + library.setEMVmode(true));
        // The default APDU has INS A4, length 2 and file 3F00, so the card answers 9000; another
        // file gives 6A82 and another INS gives 6D00.
        System.out.println("APDU " + SmartCardLibrary.convertBytesToHex(apdu) + " answer: "
                + SmartCardLibrary.convertBytesToHex(library.sendApdu(apdu)));
        System.out.println("powerOffCard: " + library.powerOffCard());
        System.out.println("close: " + library.close());
        System.out.println("unitTest: " + library.unitTest());
        library.disconnect();
        System.out.println("disconnected");
    }
}
