/*
 * Picks the data class for a decoded frame from a two-byte mark code. It returns null when the
 * code is unknown, which makes RSServer close the connection.
 */
package com.dornera.sdk.netdevice;

class Resolver {

    protected static IData Convert(byte[] data) {
        byte[] bytesMarkCode = new byte[2];
        // Bytes 11 and 10, each minus 0x33, form the code with byte 11 first. For example, raw
        // bytes 0x1D and 0x33 give EA and 00, so "EA00" builds LoginData.
        bytesMarkCode[0] = (byte) (data[11] - 0x33);
        bytesMarkCode[1] = (byte) (data[10] - 0x33);
        byte[] bytesAddress = new byte[4];
        // The device address is the 4 bytes starting 6 from the end, so the last 2 bytes are not
        // part of it.
        System.arraycopy(data, data.length - 6, bytesAddress, 0, bytesAddress.length);
        String strMarkCode = Utils.getHexString(bytesMarkCode);
        switch (strMarkCode.toUpperCase()) {
            case "8001":
                return new ParamData(data);
            case "8000":
                return new ParamIdsData(data);
            case "EA00":
                return new LoginData(bytesAddress);
            case "EA02":
                return new HeartbeatData(bytesAddress);
            case "EA0B":
                return new TimmingAck(data);
            case "EB01":
                return new TelecontrolAck(data);
            case "EC09":
            case "EA09":
            case "EA0A":
                return new StoreData(data, strMarkCode.toUpperCase());
            case "8002":
                return new WriteParamAck(data);
            case "EA03":
                return new RealTimeData(data);
            case "EA0C":
                return new QW(data);
            case "8003":
                return new TransDataAck(data);
        }
        return null;
    }
}
