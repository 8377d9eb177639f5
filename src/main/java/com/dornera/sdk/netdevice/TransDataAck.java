/*
 * Extracts the device id and the pass-through reply bytes from a frame. The bytes are kept as an
 * uppercase hex string with a space between each byte.
 */
package com.dornera.sdk.netdevice;

/**
 * 透传应答数据实体
 */
public class TransDataAck implements IData {
    private int deviceId;
    @Override
    public int getDeviceId() {
        return deviceId;
    }

    /**
     * 透传数据长度
     */
    private int transDataLen;
    public int getTransDataLen() { return this.transDataLen; }


    /**
     * 透传数据值
     */
    private String data;
    public String getData() { return this.data; }

    protected TransDataAck(byte[] data) {
        byte[] address = new byte[4];
        System.arraycopy(data, data.length - 6, address, 0, address.length);
        deviceId = Utils.getIntAddress(address);
        // Byte 12 minus 0x33 is the payload length. Raw 0x38 gives 5 bytes copied from indexes 13
        // to 17, and each byte is then reduced by 0x33.
        transDataLen = (data[12] - 0x33) & 0xff;
        byte[] transData = new byte[transDataLen];
        System.arraycopy(data, 13, transData, 0, transData.length);
        for (int i = 0; i < transData.length; i++) {
            transData[i] = (byte) (transData[i] - 0x33);
        }
        this.data = Utils.getHexString(transData, " ").toUpperCase();
    }
}
