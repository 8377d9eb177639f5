/*
 * Decodes a remote-control reply, taking the device id from four bytes starting six from the end
 * and the status and relay number from bytes 12 and 13.
 */
package com.dornera.sdk.netdevice;

/**
 * 远程控制响应
 *
 */
public class TelecontrolAck implements IData {
    private int deviceId;
    private int relayId;//继电器编号
    private int status;

    /**
     * 远程控制响应
     * @param bytesData 字节数组
     */
    public TelecontrolAck(byte[] bytesData) {
        byte[] bytes= new byte[4];
        System.arraycopy(bytesData, bytesData.length - 6, bytes, 0, bytes.length);
        deviceId = Utils.getIntAddress(bytes);

        // Each byte is signed before 0x33 is subtracted, so 0x34 gives 1 and bytes above 0x7F give
        // negative values.
        status = bytesData[12] - 0x33;
        relayId = bytesData[13] - 0x33;//继电器编号
    }

    @Override
    public int getDeviceId() {
        return deviceId;
    }
    /**
     * 获取执行结果
     * @return
     */
    public int getStatus() {
        return status;
    }
    /**
     * 继电器编号
     * @return
     */
    public int getRelayId() {
        return relayId;
    }
}
