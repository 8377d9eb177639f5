/*
 * Decodes a reply frame that lists parameter dictionary IDs for one device. The constructor does
 * all the work, and the getters only expose the result. Every byte it reads, apart from the device
 * address, carries an added 0x33, so each is reduced by 0x33 before use.
 */
package com.dornera.sdk.netdevice;

import java.util.ArrayList;
import java.util.List;

/**
 * 包含参数Id的集合信息
 */
public class ParamIdsData implements IData {
    private int deviceId;
    /**
     * 将要查询的参数字典总数量
     */
    private int totalCount;
    /**
     * 字典内容数量
     */
    private int count;
    /**
     * 字典Id集合
     */
    private List<Integer> pararmIdList = new ArrayList<Integer>();

    /**
     * 获取设备唯一标志
     */
    @Override
    public int getDeviceId() {
        return deviceId;
    }

    /**
     * 获取将要查询的参数字典总数量
     */
    public int getTotalCount() {
        return totalCount;
    }

    /**
     * 网关回复命令中的字典总数量
     */
    public int getCount() {
        return count;
    }

    /**
     * 获取参数Id集合
     */
    public List<Integer> getPararmIdList() {
        return pararmIdList;
    }

    /**
     * 解析参数Id集合数据帧
     */
    protected ParamIdsData(byte[] data) {
        //获取设备Id
        byte[] address = new byte[4];
        System.arraycopy(data, data.length - 6, address, 0, address.length);
        deviceId = Utils.getIntAddress(address);

        //获取将要查询的参数字典总数量
        byte[] totalCountBuff = new byte[2];
        totalCountBuff[0] = (byte) (data[12] - 0x33);
        totalCountBuff[1] = (byte) (data[13] - 0x33);
        this.totalCount = Utils.getShort(totalCountBuff, 0);

        //获取网关回复命令中的字典总数量
        byte[] dataCountBt = new byte[2];
        dataCountBt[0] = (byte) (data[14] - 0x33);
        // Only byte 14 carries the content count, so the second byte of the helper buffer is
        // zeroed.
        dataCountBt[1] = 0x00;
        this.count = Utils.getShort(dataCountBt, 0);

        //12-13：将要查询的参数字典总数量
        //14：字典内容数量
        //15-...：字典Id集合
        int idx = 0;
        for (int i = 0; i < count; i++) {
            // A short frame stops the loop early, so the list may hold fewer than count IDs. With
            // count 3 and a 20-byte frame, idx 0 and 2 pass (16 and 18 are below 20) and idx 4
            // breaks, giving two IDs.
            if (16 + idx >= data.length) {
                break;
            }
            byte[] idBuff = new byte[2];
            idBuff[0] = (byte) (data[15 + idx] - 0x33);
            idBuff[1] = (byte) (data[16 + idx] - 0x33);
            short id = Utils.getShort(idBuff, 0);//获取一个字典Id
            pararmIdList.add((int) id);
            idx += 2;
        }
    }
}
