/*
 * Parses an acknowledgement frame into a device id, read from four bytes near its end, and a
 * status byte.
 */
package com.dornera.sdk.netdevice;

public class TimmingAck implements IData {

    private int deviceId;
    private int status;

    protected TimmingAck(byte[] datas) {
        byte[] address = new byte[4];
        // Copies bytes length-6 through length-3, so a 20-byte frame gives bytes 14 to 17; the
        // final two bytes are not read.
        System.arraycopy(datas, datas.length - 6, address, 0, address.length);
        deviceId = Utils.getIntAddress(address);
        // status byte arrives offset by 0x33
        status = datas[12] - 0x33;

    }

    @Override
    public int getDeviceId() {
        return deviceId;
    }

    public int getStatus() {
        return status;
    }
}
