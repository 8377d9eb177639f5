/*
 * Unpacks a stored-data reply into the device id and a list of fixed-size node records. Each byte
 * is unmasked by subtracting 0x33 before NodeData parses it.
 */
package com.dornera.sdk.netdevice;

import java.util.ArrayList;
import java.util.List;

/**
 * 存储数据的返回
 *
 */
public class StoreData implements IData {
    private int deviceId;

    @Override
    public int getDeviceId() {
        return deviceId;
    }

    private List<NodeData> nodeList = new ArrayList<NodeData>();

    public List<NodeData> getNodeList() {
        return nodeList;
    }

    protected StoreData(byte[] data, String ctrlCode) {
        byte[] address = new byte[4];
        System.arraycopy(data, data.length - 6, address, 0, address.length);
        deviceId = Utils.getIntAddress(address);
        int packageLen = 9;
        // EC09 frames carry 18-byte records; EA09 and EA0A frames carry 9-byte ones.
        if (ctrlCode.equalsIgnoreCase("EC09")) {
            packageLen = 18;
        }
        nodeList = SplitDataPacket(data, packageLen);
    }

    private List<NodeData> SplitDataPacket(byte[] data, int packageLen) {
        List<NodeData> _list = new ArrayList<NodeData>();
        // Byte 12 minus 0x33 is the record count, and records follow from byte 13. Raw 0x35 gives
        // 2 records, at 13–21 and 22–30 when records are 9 bytes. A raw value below 0x33 gives a
        // negative count and an empty list.
        int dataCount = (data[12] & 0xff) - 0x33;
        for (int i = 0; i < dataCount; i++) {
            byte[] nodeData = new byte[packageLen];
            System.arraycopy(data, 13 + i * nodeData.length, nodeData, 0, nodeData.length);
            for (int idx = 0; idx < nodeData.length; idx++) {
                nodeData[idx] -= 0x33;
            }
            _list.add(new NodeData(nodeData, true));
        }
        return _list;
    }
}
