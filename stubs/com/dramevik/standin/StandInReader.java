/*
 * Stand-in, not part of the library: it replaces the SAM card service, the smart card service
 * (separate apps) and the reader device behind them, none of which can be had here. Both
 * services' binders hand on to one emulated reader, which computes each answer from the frame it
 * receives. Whether a card is in, its ATR and its protocol are set when the stand-in is made.
 */
package com.dramevik.standin;

import com.dramevik.samcardservice.SAMCardInterface;
import com.dramevik.smartcardservice.SmartCardInterface;

import java.util.Arrays;

public class StandInReader {

    private final boolean cardIn;
    private final byte[] atr;
    private final int protocol;
    private boolean opened = false;
    private boolean powered = false;

    public StandInReader(boolean cardIn, byte[] atr, int protocol) {
        this.cardIn = cardIn;
        this.atr = atr;
        this.protocol = protocol;
    }

    /** The SAM card service's binder. */
    public SAMCardInterface.Stub samService() {
        return new SAMCardInterface.Stub() {
            @Override public boolean open() { return StandInReader.this.open(); }
            @Override public boolean close() { return StandInReader.this.close(); }
            @Override public byte[] getAtr() { return null; }
            @Override public byte[] power(int voltage) { return null; }
            @Override public byte[] transmit(byte[] buffer, int length) { return null; }
            @Override public byte[] rawTransmit(byte[] command) { return StandInReader.this.rawTransmit(command); }
        };
    }

    /** The smart card service's binder. */
    public SmartCardInterface.Stub smartCardService() {
        return new SmartCardInterface.Stub() {
            @Override public boolean open() { return StandInReader.this.open(); }
            @Override public boolean close() { return StandInReader.this.close(); }
            @Override public byte[] getAtr() { return null; }
            @Override public byte[] power(int voltage) { return null; }
            @Override public byte[] transmit(byte[] buffer, int length) { return null; }
            @Override public byte[] rawTransmit(byte[] command) { return StandInReader.this.rawTransmit(command); }
        };
    }

    private boolean open() {
        opened = true;
        return true;
    }

    private boolean close() {
        opened = false;
        return true;
    }

    private byte[] rawTransmit(byte[] frame) {
        if (!opened || frame == null || frame.length < 11 || xor(frame, frame.length) != 0
                || (frame[1] & 0xFF | (frame[2] & 0xFF) << 8 | (frame[3] & 0xFF) << 16 | (frame[4] & 0xFF) << 24)
                        != frame.length - 11)
            return null;

        switch (frame[0]) {
            case 0x65: // slot status
                return reply(0x81, !cardIn ? 0x42 : powered ? 0x00 : 0x01, 0, null);
            case 0x62: // power on
                if (!cardIn)
                    return reply(0x80, 0x42, 0, null);
                powered = true;
                return reply(0x80, 0, 0, atr);
            case 0x63: // power off
                powered = false;
                return reply(0x81, 0, 0, null);
            case 0x6B: // configure
                return reply(0x83, 0, 0, null);
            case 0x6C: // parameters
                return reply(0x82, 0, protocol, null);
            case 0x6F: // APDU
                if (!powered)
                    return reply(0x80, 0x42, 0, null);
                return reply(0x80, 0, 0, cardAnswer(Arrays.copyOfRange(frame, 10, frame.length - 1)));
            default:
                return null;
        }
    }

    /** The card knows SELECT (INS A4), and of the files only 3F00. */
    private static byte[] cardAnswer(byte[] apdu) {
        if (apdu.length < 2 || apdu[1] != (byte) 0xA4)
            return new byte[]{0x6D, 0x00};
        if (apdu.length >= 7 && apdu[4] == 2 && apdu[5] == 0x3F && apdu[6] == 0x00)
            return new byte[]{(byte) 0x90, 0x00};
        return new byte[]{0x6A, (byte) 0x82};
    }

    /** id, 4-byte little-endian length, slot 0, sequence 0, three params, data, XOR checksum. */
    private static byte[] reply(int id, int param1, int param3, byte[] data) {
        int len = data == null ? 0 : data.length;
        byte[] r = new byte[11 + len];
        r[0] = (byte) id;
        for (int i = 0; i < 4; i++)
            r[1 + i] = (byte) (len >> (8 * i));
        r[7] = (byte) param1;
        r[9] = (byte) param3;
        if (data != null)
            System.arraycopy(data, 0, r, 10, len);
        r[r.length - 1] = xor(r, r.length - 1);
        return r;
    }

    private static byte xor(byte[] bytes, int count) {
        byte x = 0;
        for (int i = 0; i < count; i++)
            x ^= bytes[i];
        return x;
    }
}
