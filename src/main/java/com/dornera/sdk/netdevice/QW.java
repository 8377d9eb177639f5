/*
 * Holds a device ID read from a received frame. The constructor sets only deviceId, from the four
 * bytes starting six from the frame end, so flag, city, lng and lat keep their defaults.
 */
package com.dornera.sdk.netdevice;

public class QW implements IData {

    private int deviceId;
    private byte flag;
    private String city;
    private double lng;
    private double lat;

    @Override
    public int getDeviceId() {
        return deviceId;
    }

    public byte getFlag() {
        return flag;
    }

    public String getCity() {
        return city;
    }

    public double getLng() {
        return lng;
    }

    public double getLat() {
        return lat;
    }

    public QW(byte[] data) {
        byte[] address = new byte[4];
        System.arraycopy(data, data.length - 6, address, 0, address.length);
        deviceId = Utils.getIntAddress(address);
    }
}
