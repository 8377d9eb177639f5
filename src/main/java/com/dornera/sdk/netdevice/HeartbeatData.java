/*
 * Keeps a heartbeat's device id, taken from the given address bytes through Utils.getIntAddress at
 * construction.
 */
package com.dornera.sdk.netdevice;

/**
 * 心跳数据
 *
 */
class HeartbeatData implements IData {
    private int deviceId;

    @Override
    public int getDeviceId() {
        return deviceId;
    }

    /**
     * 心跳数据
     * @param bytes 地址字节数组
     */
    protected HeartbeatData(byte[] bytes) {
        deviceId = Utils.getIntAddress(bytes);
    }
}
