/*
 * Reads a write-parameter reply: a success flag, a count, and that many parameter ids, which are
 * mapped to known parameter definitions through ParamManager.
 */
package com.dornera.sdk.netdevice;

import java.util.ArrayList;
import java.util.List;

/**
 * 写参数的应答实体
 */
public class WriteParamAck implements IData {
    private int deviceId;
    @Override
    public int getDeviceId() {
        return deviceId;
    }

    /**
     * 返回结果，0失败 1成功
     */
    private boolean success;
    public boolean isSuccess() { return this.success; }

    /**
     * 参数个数
     */
    private int count;
    public int getCount() { return this.count; }


    /**
     * 参数结果List
     */
    private List<ParamItem> pararms = new ArrayList<ParamItem>();
    public List<ParamItem> getPararms() { return this.pararms; }

    protected WriteParamAck(byte[] data) {
        byte[] address = new byte[4];
        System.arraycopy(data, data.length - 6, address, 0, address.length);
        deviceId = Utils.getIntAddress(address);

        // After subtracting 0x33, byte 12 equal to 1 means success, and byte 13 is the id count.
        success = ((data[12] - 0x33) & 0xff) == 0x01;
        this.count = (data[13] - 0x33) & 0xff;
        int idx = 0;
        // Ids are 2 bytes each from index 14, so a count of 2 reads bytes 14–15 and 16–17. Ids
        // that ParamManager does not know are skipped, so the list can be shorter than getCount.
        for (int i = 0; i < count; i++) {
            byte[] idBuff = new byte[2];
            idBuff[0] = (byte) (data[14 + idx] - 0x33);
            idBuff[1] = (byte) (data[15 + idx] - 0x33);
            short id = Utils.getShort(idBuff, 0);
            ParamItem item = ParamManager.getInstance().getPararmItem(id);
            if (item != null) {
                this.pararms.add(item);
            }
            idx += 2;
        }
    }
}
