/*
 * Decodes one real-time packet in the constructor, and the getters just return the fields. The
 * length byte at index 9 locates the coordinates, coordinate type and relay bytes, which are
 * counted back from its end. Node records start at index 12, and each payload byte has 0x33
 * subtracted.
 */
package com.dornera.sdk.netdevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * 实时数据
 *
 */
public class RealTimeData implements IData {
    private int deviceId;

    private List<NodeData> nodeList = new ArrayList<>();

    private float lng;

    private float lat;

    // 坐标类型
    private short coordinateType;

    // 继电起状态
    private String relayStatus;

    /**
     * 获取设备ID
     * @return
     */
    public int getDeviceId() {
        return deviceId;
    }

    /**
     * 获取节点数据
     * @return
     */
    public List<NodeData> getNodeList() {
        return nodeList;
    }

    /**
     * 获取经度坐标
     * @return
     */
    public float getLng() {
        return lng;
    }
    /**
     * 获取纬度坐标
     * @return
     */
    public float getLat() {
        return lat;
    }

    /**
     * 获取坐标类型，1 和 2 时坐标按整数解析，其余按浮点数解析
     * @return
     */
    public short getCoordinateType() {
        return coordinateType;
    }

    /**
     * 获取继电器状态
     * @return 状态字符串
     */
    public String getRelayStatus() {
        return relayStatus;
    }

    /**
     * 实时数据
     * @param bytesData 字节数组
     */
    protected RealTimeData(byte[] bytesData) {
        byte[] bytes= new byte[4];
        // The address bytes start six bytes before the end.
        System.arraycopy(bytesData, bytesData.length - 6, bytes, 0, bytes.length);
        deviceId = Utils.getIntAddress(bytes);
        // For example, a length byte of 32 gives indexBegin 36, so relay low is byte 24, relay
        // high 25, longitude 26–29, latitude 30–33 and the type byte 34.
        int indexBegin = (bytesData[9] & 0xff) + 4;
        ByteBuffer bLng = ByteBuffer.allocateDirect(4);
        bLng = bLng.order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer bLat = ByteBuffer.allocateDirect(4);
        bLat = bLat.order(ByteOrder.LITTLE_ENDIAN);
        for (int j = 0; j < 4; j++) {
            bLng.put((byte) (bytesData[j + indexBegin - 10] - 0x33));
        }
        for (int j = 0; j < 4; j++) {
            bLat.put((byte) (bytesData[j + indexBegin - 6] - 0x33));
        }
        // Narrowing to a signed byte makes results above 127 negative.
        coordinateType = (byte) (bytesData[indexBegin - 2] - 0x33);
        bLat.rewind();
        bLng.rewind();
        // Types 1 and 2 read a little-endian int and store it as a float, while other types read
        // the bytes as float bits.
        if (coordinateType == 1 || coordinateType == 2) {
            lat = bLat.getInt();
            lng = bLng.getInt();
        } else {
            lat = bLat.getFloat();
            lng = bLng.getFloat();
        }
        byte relayH = (byte) (bytesData[indexBegin - 11] - 0x33);
        byte relayL = (byte) (bytesData[indexBegin - 12] - 0x33);
        relayStatus = getRelayStatus(relayL, relayH);
        nodeList = SplitDataPacket(bytesData);
    }

    /**
     * 获取继电器状态
     * @param btL
     * @param btH
     * @return
     */
    private String getRelayStatus(byte btL, byte btH) {
        // Adding 0x100 and then dropping the first digit yields exactly eight digits, so 0x05
        // gives 00000101.
        String sL = Integer.toBinaryString((btL & 0xFF) + 0x100).substring(1);
        String sH = Integer.toBinaryString((btH & 0xFF) + 0x100).substring(1);
        char[] cl = sL.toCharArray();
        char[] ch = sH.toCharArray();
        char[] c = new char[cl.length];
        // The order is bit 6, bit 7, then bits 0 to 5, so 00000101 becomes 00101000.
        c[0] = cl[1];
        c[1] = cl[0];
        c[2] = cl[7];
        c[3] = cl[6];
        c[4] = cl[5];
        c[5] = cl[4];
        c[6] = cl[3];
        c[7] = cl[2];

        // The result is 16 characters: the reordered low byte, then the high byte after
        // Utils.reverseChars.
        Utils.reverseChars(ch);
        return new String(c) + new String(ch);
    }

    /**
     * 获取节点数据
     * @param bytesData 字节数据
     * @return 返回节点数据
     */
    private List<NodeData> SplitDataPacket(byte[] bytesData) {
        List<NodeData> _list = new ArrayList<>();
        int indexBegin = 12;
        int iCount = 0;
        // The count is (length − 22) / 5, truncated, so 32 gives records at 12–16 and 17–21, and
        // 22 or less gives none.
        if ((bytesData[9] & 0xff) > 22)
            iCount = ((bytesData[9] & 0xff) - 22) / 5;
        for (int i = 0; i < iCount; i++) {
            byte[] bytes = new byte[5];
            System.arraycopy(bytesData, indexBegin + i * bytes.length, bytes, 0, bytes.length);
            for (int j = 0; j < bytes.length; j++) {
                // Decoding the copy leaves bytesData unchanged.
                bytes[j] -= 0x33;
            }
            NodeData node = new NodeData(bytes, false);
            _list.add(node);
        }
        return _list;

    }
}
