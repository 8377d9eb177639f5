/*
 * Holds a login packet's device id, computed once from the given address bytes by
 * Utils.getIntAddress when constructed.
 */
package com.dornera.sdk.netdevice;

/**
 * 登陆数据
 *
 */
public class LoginData implements IData {
    private int deviceId;

    /**
     * 获取设备Id
     * @return
     */
    public int getDeviceId() {
        return deviceId;
    }

    /**
     * 登陆数据
     * @param bytesData 地址字节数组
     */
    protected LoginData(byte[] bytesData) {
        deviceId = Utils.getIntAddress(bytesData);
    }
}
