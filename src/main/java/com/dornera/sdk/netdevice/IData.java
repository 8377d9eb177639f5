package com.dornera.sdk.netdevice;

/**
 * 数据超类
 *
 */
interface  IData {
    /**
     * 获取设备id
     * @return 返回设备id
     */
    int getDeviceId();
}
