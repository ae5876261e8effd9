/*
 * Client-side wrapper that binds to one of two reader services, chosen by the reader type, and
 * drives a smart card or SAM reader through framed commands. A small state machine gates the
 * calls. connect starts an asynchronous bind, the service callback moves the state to bound, open
 * moves it to open, close returns it to bound, and disconnect or a lost service returns it to not
 * bound. Each card operation builds a frame (a ten-byte header, an optional payload and an XOR
 * checksum), sends its bytes through rawTransmit, and parses the reply into another frame whose id
 * the operation checks. Hex helpers convert between strings and byte arrays.
 */
package com.dramevik.smartcardlibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dramevik.samcardservice.SAMCardInterface;
import com.dramevik.smartcardservice.SmartCardInterface;

/*
 * Smartcard Library class  
 */
public class SmartCardLibrary {

    /**
     * One of the READER_TYPE constants. It picks both the service to bind and which of the two
     * interface fields is used, and it is set only in the constructor.
     */
    private int mReaderType;
    private Context mCtx;
    private final String TAG = this.getClass().getName();
    /**
     * Holds a READER_STATE value: NOTBOUND until the service callback runs, BOUND once an
     * interface is held, and OPEN after a successful open.
     */
    private int mReaderState;
    private static final int READER_STATE_NOTBOUND = 0;
    private static final int READER_STATE_BOUND = 1;
    private static final int READER_STATE_OPEN = 2;
    /** Set by connect and cleared by disconnect: the binding held, whatever the reader state. */
    private boolean mBound = false;
    /**
     * Only the field matching mReaderType is assigned; the other stays null.
     */
    private SAMCardInterface mSamInterface = null;
    private SmartCardInterface mSmartCardInterface = null;
    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    private static final boolean DEBUG = false;

    public static final int READER_TYPE_SAM = 0;
    public static final int READER_TYPE_SMARTCARD = 1;

    /**
     * Voltage codes are sent unchanged as param1 of the power-on frame; powerOnCard accepts only 0
     * to 3.
     */
    public static final int READER_VOLTAGE_AUTOMATIC = 0;
    public static final int READER_VOLTAGE_5V = 1;
    public static final int READER_VOLTAGE_3V = 2;
    public static final int READER_VOLTAGE_1V8 = 3;

    /**
     * One reader message, built either from fields for sending or from raw reply bytes on receipt;
     * valid tells whether the bytes passed every check.
     */
    private class frame {
        public byte id;
        public byte[] cmd;
        public byte[] data;
        public int len = 0;
        public boolean valid = false;
        public byte param1;
        public byte param2;
        public byte param3;

        public frame(int id) {
            frame_common(id, 0, 0, 0, null);
        }

        public frame(int id, int param1) {
            frame_common(id, param1, 0, 0, null);
        }

        public frame(int id, int param1, int param2) {
            frame_common(id, param1, param2, 0, null);
        }

        public frame(int id, int param1, int param2, int param3) {
            frame_common(id, param1, param2, param3, null);

        }

        public frame(int id, int param1, int param2, int param3, byte[] data) {
            frame_common(id, param1, param2, param3, data);
        }

        /**
         * Parses a reply laid out as id, four-byte little-endian length, slot, sequence, three
         * params, payload and checksum. Any failed check returns early with valid still false,
         * which commandHelper turns into null.
         */
        public frame(byte[] data) {
            this.cmd = data;

            if(this.cmd == null) {
                Log.e(TAG, "Invalid answer");
                return;
            }
            // Ten bytes is the header alone. Because the length check below also requires the
            // checksum byte, the shortest valid reply is 11 bytes.
            if(this.cmd.length < 10) {
                Log.e(TAG, "Reader answer too small.");
                return;
            }

            // The XOR of every byte, including the trailing checksum, is zero for an intact frame,
            // as frame_common builds it.
            byte checksum = 0;
            for(byte b : this.cmd) {
                checksum ^= b;
            }
            if(checksum != 0) {
                Log.e(TAG, "Reader checksum error.");
                return;
            }

            if(this.cmd[5] != 0) {
                Log.e(TAG, "Reader bad slot");
                return;
            }

            if(this.cmd[6] != 0) {
                Log.e(TAG, "Reader bad sequence");
                return;
            }

            id = this.cmd[0];

            len = 0;
            // The length is little-endian: bytes 05 00 00 00 give 5, so the reply must then be 16
            // bytes long (10 header, 5 payload, 1 checksum).
            len += Byte.toUnsignedInt(this.cmd[1]);
            len += Byte.toUnsignedInt(this.cmd[2]) << 8;
            len += Byte.toUnsignedInt(this.cmd[3]) << 16;
            len += Byte.toUnsignedInt(this.cmd[4]) << 24;

            if(len != this.cmd.length - 11) {
                return;
            }

            param1 = this.cmd[7];
            param2 = this.cmd[8];
            param3 = this.cmd[9];

            // With an empty payload, data stays null, and callers that return data pass that null
            // on.
            if(len != 0) {
                this.data = new byte[len];
                System.arraycopy(this.cmd, 10, this.data, 0, len);
            }

            valid = true;
        }

        public byte[] getCmd() {
            return cmd;
        }

        /**
         * Builds the outgoing bytes; the id and params are cut to their low byte by the casts.
         */
        private void frame_common(int id, int param1, int param2, int param3, byte[] data) {
            this.id = (byte) id;
            this.param1 = (byte) param1;
            this.param2 = (byte) param2;
            this.param3 = (byte) param3;
            this.data = data;

            if(this.data != null)
                this.len = this.data.length;

            // The slot and sequence bytes are written as zero, the same values the reply parser
            // requires.
            this.cmd = new byte[]{this.id,
                    (byte) (this.len >> 0 & 0xFF), (byte) (this.len >> 8 & 0xFF),
                    (byte) (this.len >> 16 & 0xFF), (byte) (this.len >> 24 & 0xFF),
                    (byte) 0, (byte) 0x00, this.param1, this.param2, this.param3};

            if(this.data != null)
                this.cmd = concat(this.cmd,this.data);

            // Example: new frame(0x63) gives 63 followed by nine zero bytes; their XOR is 0x63,
            // which is appended as the eleventh byte, so the whole frame XORs to zero.
            byte checksum = 0;
            for(byte b : this.cmd) {
                checksum ^= b;
            }

            this.cmd = concat(cmd, new byte[]{checksum});
            this.valid = true;
        }
    }

    /**
     * Stores settings only; nothing is bound until connect.
     */
    public SmartCardLibrary(Context ctx, int readerType) {
        mReaderState = READER_STATE_NOTBOUND;
        mCtx = ctx;
        mReaderType = readerType;
    }

    /**
     * Any type other than READER_TYPE_SMARTCARD selects the SAM service.
     */
    private Intent getAidlIntentReader() {
        Intent intent = new Intent();

        if (mReaderType == READER_TYPE_SMARTCARD){
            intent.setAction("dramevik.intent.action.CONN_SMARTCARD_SERVICE_AIDL");
            intent.setPackage("com.dramevik.smartcardservice");
        }
        else {
            intent.setAction("dramevik.intent.action.CONN_SAMCARD_SERVICE_AIDL");
            intent.setPackage("com.dramevik.samcardservice");
        }
        return intent;
    }

    private ServiceConnection serviceReader = new ServiceConnection() {

        // Runs on the main thread some time after connect returns, so an open called straight
        // after connect still sees NOTBOUND.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "Aidl connection success");

            if(mReaderType == READER_TYPE_SMARTCARD)
                mSmartCardInterface = SmartCardInterface.Stub.asInterface(service);
            else
                mSamInterface = SAMCardInterface.Stub.asInterface(service);

            mReaderState = READER_STATE_BOUND;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Drops the state to NOTBOUND, so open and close refuse until the service reconnects
            // and the callback above runs again.
            mReaderState = READER_STATE_NOTBOUND;

            Log.d(TAG, "Aidl connection failed.");
            if(mReaderType == READER_TYPE_SMARTCARD)
                mSmartCardInterface = null;
            else
                mSamInterface = null;
        }
    };

    public void connect()
    {
        // BIND_AUTO_CREATE starts the service if it is not running. The result only reports
        // whether the service was found, not that it is connected.
        boolean ret = mCtx.bindService(getAidlIntentReader(), serviceReader, Context.BIND_AUTO_CREATE);
        mBound = true;
        if (!ret) Log.e(TAG, "System couldn't find Smartcard service");
        Log.d(TAG, "Connecting to Smartcard service ...");
    }

    public void disconnect()
    {
        // Unbinding happens whenever connect has bound, even before the service connects or after
        // it is lost.
        if(mBound) {
            mCtx.unbindService(serviceReader);
            mBound = false;
            mReaderState = READER_STATE_NOTBOUND;
        }
    }

    /*
     * Open
     */
    public boolean open()
    {
        boolean ret = false;

        if(mReaderState == READER_STATE_NOTBOUND) {
            Log.e(TAG, "Open failed : Please use connect API first.");
            return false;
        }
        else if (mReaderState == READER_STATE_OPEN) {
            Log.e(TAG, "Open failed, since it's already open.");
            return false;
        }
        else {
            try {
                if(mReaderType == READER_TYPE_SMARTCARD)
                    ret = mSmartCardInterface.open();
                else
                    ret = mSamInterface.open();

                // Pauses 100 ms after the remote open while holding this object's monitor. An
                // interrupt here is caught, and ret keeps what open returned.
                synchronized (this) { wait(100);}
            } catch (RemoteException | InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Only a true result advances the state, so a failed open leaves it BOUND and open can be
        // retried.
        if(ret == true) mReaderState = READER_STATE_OPEN;
        return ret;
    }

    private byte[] transfer(byte[] cmd)
    {
        byte[] resp = null;

        // Commands need the OPEN state. A null returned here, or after a RemoteException, makes
        // commandHelper report failure.
        if(mReaderState != READER_STATE_OPEN) {
            Log.e(TAG, "Command failed : Please use open API first.");
            return null;
        }

        try {
            if (mReaderType == READER_TYPE_SMARTCARD)
                resp = mSmartCardInterface.rawTransmit(cmd);
            else
                resp = mSamInterface.rawTransmit(cmd);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return resp;
    }

    private String transfer(String cmd)
    {
        // Takes hex and returns hex; a failed transfer yields an empty string.
        return convertBytesToHex(transfer(convertHexToBytes(cmd)));
    }

    /*
     * Close
     */
    public boolean close()
    {
        boolean ret = false;

        // Close is accepted from BOUND as well as OPEN, and whatever the service returns, the
        // state becomes BOUND afterwards.
        if(mReaderState == READER_STATE_NOTBOUND) {
            Log.e(TAG, "Close failed : Please use open API first.");
            return false;
        }
        try {

            if(mReaderType == READER_TYPE_SMARTCARD)
                ret = mSmartCardInterface.close();
            else
                ret = mSamInterface.close();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        mReaderState = READER_STATE_BOUND;
        return ret;
    }

    /*
     * Convert Hex string to bytes
     */
    public static byte[] convertHexToBytes(String s)
    {
        // Each pair of characters becomes one byte, high digit first: "3F00" gives {0x3F, 0x00}.
        int len = s.length();
        byte[] b = new byte[len / 2];

        for (int i = 0; i < len; i+=2) {
            b[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    +Character.digit(s.charAt(i+1), 16));
        }
        return b;
    }

    /*
     * Convert bytes to Hex string
     */
    public static String convertBytesToHex(byte[] bytes) {

        // Null maps to an empty string, which unitTest uses as its failure signal.
        if(bytes == null) return "";

        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking drops sign extension: byte -1 becomes 255 and prints as "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /*
     * Concatenate two byte simple byte arrays
     */
    public static byte[] concat(byte X[], byte Y[]) {
        // Returns null if either side is null, rather than treating a null as empty.
        if (X == null || Y == null)
            return null;
        byte[] ret = new byte[X.length + Y.length];
        System.arraycopy(X, 0, ret, 0, X.length);
        System.arraycopy(Y, 0, ret, X.length, Y.length);
        return ret;
    }


    /**
     * Sends the frame's bytes and parses the answer. Null means no reply or a reply that failed
     * the frame checks; callers also check the reply id themselves.
     */
    private frame commandHelper(frame f)
    {
        frame r = new frame(transfer(f.getCmd()));
        if(!r.valid)
            return null;
        return r;
    }

    /**
     * isSlotEmpty
     *
     * @return 1 if the slot is empty, 0 if not, 2 for a SAM reader, -1 on failure
     */
    public int isSlotEmpty()
    {
        // Returns before any reader traffic, so it answers even when the reader is not open.
        if(mReaderType == READER_TYPE_SAM) {
            Log.w(TAG, "SAM reader has no mechanical detection switch, do not call isSlotEmpty for SAM reader.");
            return 2;
        }

        frame r = commandHelper(new frame(0x65));
        if(r == null || r.id != (byte) 0x81) {
            Log.e(TAG, "isSlotEmpty got bad response from reader.");
            return -1;
        }

        // param1 equal to 0x42 maps to 1; any other value in a reply with id 0x81 maps to 0.
        if(r.param1 == (byte)0x42)
            return 1;

        return 0;
    }


    /**
     * Power on card with automatic voltage detection
     *
     * @return byte[] on success, null on failure
     */
    public byte[] powerOnCard() {
        return powerOnCard(READER_VOLTAGE_AUTOMATIC);
    }

    /**
     * Power on card with manual voltage detection
     *
     * @return byte[] on success, null on failure
     */
    public byte[] powerOnCard(int voltage) {

        // Only READER_VOLTAGE_AUTOMATIC through READER_VOLTAGE_1V8 (0 to 3) pass.
        if(voltage < READER_VOLTAGE_AUTOMATIC || voltage > READER_VOLTAGE_1V8) {
            Log.e(TAG, "powerOnCard bad voltage parameter");
            return null;
        }

        frame r = commandHelper(new frame(0x62, voltage));
        if(r == null || r.id != (byte) 0x80) {
            Log.e(TAG, "powerOnCard got bad response from reader.");
            return null;
        }

        // Returns the reply payload, or null if the reader sent none.
        return r.data;
    }

    /**
     * Power off card
     *
     * @return true on success, false on failure
     */
    public boolean powerOffCard()
    {
        frame r = commandHelper(new frame(0x63));
        if(r == null || r.id != (byte) 0x81) {
            Log.e(TAG, "powerOffCard got bad response from reader.");
            return false;
        }
        return true;
    }


    /**
     * setEMVmode
     *
     * @param enabled activate EMV mode
     * @return true on success, false on failure
     */
    public boolean setEMVmode(boolean enabled) {

        // Payload for configureReader; only index 5 varies, set to 0x01 when enabled and left at
        // 0x00 otherwise.
        byte[] tab = new byte[]{(byte) 0x40, (byte) 0xA1, (byte) 0x05,
                (byte) 0x8F, (byte) 0x20, (byte) 0x00,
                (byte) 0x00, (byte) 0x00};
        if(enabled)
            tab[5] = (byte)0x01;
        return configureReader(tab);
    }

    private boolean configureReader(byte[] cmd) {

        // Sends the payload with all three params at zero; success requires reply id 0x83.
        frame r = commandHelper(new frame(0x6B, 0, 0, 0, cmd));
        if(r == null || r.id != (byte) 0x83) {
            Log.e(TAG, "configureReader got bad response from reader.");
            return false;
        }
        return true;
    }

    private frame getParameters() {

        // A request with no payload; the reply, with id 0x82, carries its results in the params.
        frame r = commandHelper(new frame(0x6C));
        if(r == null || r.id != (byte) 0x82) {
            Log.e(TAG, "configureReader got bad response from reader.");
            return null;
        }

        return r;
    }

    /**
     * getProtocol
     *
     * @return -1 on failure, protocol on success
     */
    public int getProtocol() {
        frame r = getParameters();
        if(r == null)
            return -1;
        // param3 is a byte, widened to int with its sign.
        return r.param3;
    }

    /**
     * sendApdu
     * @param cmd byte array of the apdu command
     * @return response of the smart card to the apdu
     */
    public byte[] sendApdu(byte[] cmd) {
        // The limit applies to the payload before framing; the frame adds 11 bytes of header and
        // checksum.
        if(cmd.length >  65544) {
            Log.e(TAG, "APDU length cannot exceed 65544 bytes");
            return null;
        }

        // The APDU travels as the frame payload, and the card's answer comes back as the payload
        // of a reply with id 0x80.
        frame r = commandHelper(new frame(0x6F, 0, 0, 0, cmd));
        if(r == null || r.id != (byte) 0x80) {
            Log.e(TAG, "sendApdu got bad response from reader.");
            return null;
        }

        return r.data;
    }

    /**
     * Perform a unit test the smartcard core features
     *
     * @return true if test passed, false otherwise
     */
    public boolean unitTest() {
        boolean ret = true;

        int slot_status;

        Log.d(TAG, "==== Starting unit test ... ====");

        // Misuse comes first (double open, double close and double power-off) with results
        // ignored; only the absence of a crash matters here.
        Log.d(TAG, "Starting stupid things, let's not crash.");
        open();
        open();
        close();
        close();
        powerOffCard();
        powerOffCard();

        Log.d(TAG, "Starting test ...");

        // After the calls above, the state is BOUND if the service is connected, so this close is
        // expected to succeed.
        if(!close()) {
            Log.e(TAG, "close failed");
            ret = false;
        }

        if(!open()) {
            Log.e(TAG, "open failed");
            ret = false;
        }

        slot_status = isSlotEmpty();
        if(slot_status == -1) {
            Log.e(TAG, "isSlotEmpty failed");
            ret = false;
        }
        if(slot_status == 1) {
            Log.w(TAG, "Warning : smartcard slot is empty !");
        }

        // Ten power-ons in a row at automatic voltage; each must return a non-empty ATR string.
        for (int i = 0; i < 10; i++) {
            String msg = convertBytesToHex(powerOnCard());
            if (msg.isEmpty()){
                Log.e(TAG, "Card power on failed");
                ret = false;
            }
            else
                Log.d(TAG, "ATR : " + msg);
        }

        for (int i = 0; i < 10; i++) {
            // Ten sends of a fixed APDU; an empty hex string marks a failed exchange.
            String answer = convertBytesToHex(sendApdu(convertHexToBytes("00A40000023F00")));
            if (answer.isEmpty()){
                Log.e(TAG, "Sending APDU failed");
                ret = false;
            }
            else
                Log.d(TAG, "APDU answer : " + answer);
        }

        if (!powerOffCard()){
            Log.e(TAG, "Card power off failed");
            ret = false;
        }

        // Failures are gathered into ret rather than stopping early, so every step runs and logs
        // its result.
        if(!close()) {
            Log.e(TAG, "close failed");
            ret = false;
        }

        Log.d(TAG, "Unit test result : " + ret);
        return ret;
    }

    /**
     * Perform stress test on smartcard core features
     *
     */
    public void stressTest() {
        while (true) unitTest();
    }

} /* class SmartCardLibrary */
