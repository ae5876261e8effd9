package com.dramevik.smartcardservice;

/**
 * Binder contract for the smart card service, the twin of SAMCardInterface. Transaction codes
 * are positional, so the six calls keep this order.
 */
interface SmartCardInterface {
    /* - Common - */
    boolean open();
    boolean close();

    /* - ISOFRAME - */
    byte[] getAtr();
    byte[] power(int voltage);
    byte[] transmit(in byte[] buffer, int length);

    /* - RAWFRAME - */
    byte[] rawTransmit(in byte[] command);
}
