/*
 * Builds the byte frames sent to a network device: acknowledgements for received packets, relay
 * remote control, clock setting, requests for stored data and parameters, parameter writes and
 * pass-through data. Every frame opens with the same eight-byte header (0x68, six 0x88, 0x68).
 * That header is followed by a fixed byte, a length byte at index 9, command bytes, a payload, the
 * four-byte address from Utils.getBytesAddress, a checksum and a closing 0x16. Each builder copies
 * the address in before calling Utils.CheckSum, so the checksum is taken after every other byte is
 * final. In most builders each payload value is stored with 0x33 added.
 */
package com.dornera.sdk.netdevice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 指令生成类
 *
 */
class Command {
	/**
	 * Picks the frame by the exact runtime class name of data, so a subclass or any other IData
	 * type falls through to null. The four fixed 18-byte frames differ only in the byte at index
	 * 10. Each gets the address at indices 12 to 15 and the checksum at 16, and index 9 holds
	 * 0x06, which is 18 - 12, the same length rule the variable-length builders compute.
	 */
	protected static byte[] getAck(IData data) {
		int deviceId = data.getDeviceId();

		switch (data.getClass().getName()) {
		case "com.dornera.sdk.netdevice.QW":
			return qw_ack(deviceId);
		case "com.dornera.sdk.netdevice.RealTimeData":
			// real_ack
			byte[] realAck = new byte[] { 0x68, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, 0x68, 0x20, 0x06, 0x36, 0x1D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x16 };
			System.arraycopy(Utils.getBytesAddress(deviceId), 0, realAck, 12, 4);
			realAck[realAck.length - 2] = Utils.CheckSum(realAck, realAck.length - 2);
			return realAck;
		case "com.dornera.sdk.netdevice.LoginData":
			// login_ack
			byte[] loginAck = new byte[] { 0x68, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, 0x68, 0x20, 0x06, 0x33, 0x1D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x16 };
			System.arraycopy(Utils.getBytesAddress(deviceId), 0, loginAck, 12, 4);
			loginAck[loginAck.length - 2] = Utils.CheckSum(loginAck, loginAck.length - 2);
			return loginAck;
		case "com.dornera.sdk.netdevice.HeartbeatData":
			byte[] heartbeatAck = new byte[] { 0x68, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, 0x68, 0x20, 0x06, 0x35, 0x1D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x16 };
			System.arraycopy(Utils.getBytesAddress(deviceId), 0, heartbeatAck, 12, 4);
			heartbeatAck[heartbeatAck.length - 2] = Utils.CheckSum(heartbeatAck, heartbeatAck.length - 2);
			return heartbeatAck;
		case "com.dornera.sdk.netdevice.StoreData":
			// ACK_AutoStoreActualMessge
			byte[] storeAck = new byte[] { 0x68, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, 0x68, 0x20, 0x06, 0x3C, 0x1D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x16 };
			System.arraycopy(Utils.getBytesAddress(deviceId), 0, storeAck, 12, 4);
			storeAck[storeAck.length - 2] = Utils.CheckSum(storeAck, storeAck.length - 2);
			return storeAck;
		}
		return null;
	}

	/**
	 * Builds a 63-byte frame: 13 header bytes, 44 more 0x33 bytes, then five zero placeholders and
	 * 0x16. The address lands at 63 - 6 = 57 to 60, the checksum at 61, and index 9 becomes 63 -
	 * 12 = 51.
	 */
	protected static byte[] qw_ack(int deviceId) {
		List<Byte> byteList = new ArrayList<Byte>();
		byteList.add((byte) 0x68);
		byteList.add((byte) 0x88);
		byteList.add((byte) 0x88);
		byteList.add((byte) 0x88);
		byteList.add((byte) 0x88);
		byteList.add((byte) 0x88);
		byteList.add((byte) 0x88);
		byteList.add((byte) 0x68);
		byteList.add((byte) 0x20);
		byteList.add((byte) 0);
		byteList.add((byte) 0x3F);
		byteList.add((byte) 0x1D);
		byteList.add((byte) 0x33);
		for (int i = 0; i < 44; i++) {
			byteList.add((byte) 0x33);
		}
		byteList.add((byte) 0);
		byteList.add((byte) 0);
		byteList.add((byte) 0);
		byteList.add((byte) 0);
		byteList.add((byte) 0);
		byteList.add((byte) 0x16);
		// The boxed list is copied into an array so the address, length and checksum can then be
		// written by index.
		byte[] data = new byte[byteList.size()];
		for (int i = 0; i < byteList.size(); i++) {
			data[i] = byteList.get(i);
		}
		byte[] btsaddress = Utils.getBytesAddress(deviceId);
		System.arraycopy(btsaddress, 0, data, data.length - 6, 4);
		// The length byte counts every byte from index 10 through the end of the address, that is,
		// everything between it and the checksum.
		data[9] = (byte) (data.length - 12);
		data[data.length - 2] = Utils.CheckSum(data, data.length - 2);
		return data;
	}

	/**
	 * 生成远控指令数据
	 *
	 * @param deviceId
	 *            设备模块ID
	 * @param relayId
	 *            继电器ID
	 * @param opt
	 *            操作
	 * @param optTime
	 *            延时时间
	 */
	protected static byte[] getTelecontrolData(int deviceId, int relayId, int opt, int optTime) throws Exception {
		// Only relays 0 to 15 are accepted. opt and optTime are not checked, and a sum with 0x33
		// above 255 wraps when cast to byte: optTime 250 gives 301, stored as 45.
		if (relayId > 15 || relayId < 0) {
			throw new Exception("继电器编号错误");
		}
		// 21 bytes, with index 9 set to 0x09 = 21 - 12. Relay, operation and delay go at 12 to 14,
		// the address at 15 to 18 and the checksum at 19.
		byte[] data = new byte[] { 0x68, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x68, (byte) 0x20, (byte) 0x09, (byte) 0x34, 0x1E, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x16 };
		byte[] btsaddress = Utils.getBytesAddress(deviceId);
		System.arraycopy(btsaddress, 0, data, 15, 4);
		// Relay 3 is sent as 0x36.
		data[12] = (byte) (relayId + 0x33);
		data[13] = (byte) (opt + 0x33);
		data[14] = (byte) (optTime + 0x33);// 自动复位时间（延时时间）
		data[data.length - 2] = Utils.CheckSum(data, data.length - 2);
		return data;
	}

	/**
	 * 生成校时数据
	 *
	 * @param deviceId
	 *            设备模块ID
	 */
	protected static byte[] getTimmingData(int deviceId) {
		// 24 bytes: six time fields at 12 to 17, the address at 18 to 21 and the checksum at 22,
		// with index 9 set to 0x0C = 24 - 12.
		byte[] data = new byte[] { 0x68, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x68, (byte) 0x20, (byte) 0x0C, (byte) 0x3E, 0x1D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x16 };
		// The current time is read in the JVM's default time zone.
		Calendar now = Calendar.getInstance();
		// The year is stored as years past 2000 plus 51, which equals 0x33. Every field gets the
		// same offset, so minute 30 is sent as 81.
		data[12] = (byte) (now.get(Calendar.YEAR) - 2000 + 51);
		// Calendar.MONTH counts from 0, DAY_OF_MONTH from 1.
		data[13] = (byte) (now.get(Calendar.MONTH) + 1 + 51);
		data[14] = (byte) (now.get(Calendar.DAY_OF_MONTH) + 51);
		data[15] = (byte) (now.get(Calendar.HOUR_OF_DAY) + 51);
		data[16] = (byte) (now.get(Calendar.MINUTE) + 51);
		data[17] = (byte) (now.get(Calendar.SECOND) + 51);
		byte[] btsaddress = Utils.getBytesAddress(deviceId);
		System.arraycopy(btsaddress, 0, data, 18, 4);
		data[data.length - 2] = Utils.CheckSum(data, data.length - 2);
		return data;
	}

	/**
	 * 召唤存储数据
	 *
	 * @param deviceId
	 *            设备模块ID
	 */
	protected static byte[] getCallStoreData(int deviceId) {
		// Same 18-byte layout as the acknowledgements: address at 12 to 15, checksum at 16.
		byte[] data = new byte[] { 0x68, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x68, 0x20, (byte) 0x06, (byte) 0x3D, 0x1D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x16 };
		byte[] btsaddress = Utils.getBytesAddress(deviceId);
		System.arraycopy(btsaddress, 0, data, 12, 4);
		data[data.length - 2] = Utils.CheckSum(data, data.length - 2);
		return data;
	}

	/**
	 * 召唤完整参数列表
	 *
	 * @param deviceId
	 *            设备模块ID
	 */
	protected static byte[] CallParamList(int deviceId) {
		// Same 18-byte layout with the address at 12 to 15; only the bytes at 10 and 11 differ
		// from getCallStoreData.
		byte[] data = new byte[] { 0x68, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x68, 0x20, (byte) 0x06, (byte) 0x33, (byte) 0xB3, 0x00, 0x00, 0x00, 0x00, 0x00, 0x16 };
		byte[] btsaddress = Utils.getBytesAddress(deviceId);
		System.arraycopy(btsaddress, 0, data, 12, 4);
		data[data.length - 2] = Utils.CheckSum(data, data.length - 2);
		return data;
	}

	/**
	 * 召唤定制参数列表
	 *
	 * @param deviceId
	 *            设备模块ID
	 * @param paramList
	 *            参数ID列表
	 */
	protected static byte[] CallParam(int deviceId, List<Short> paramList) {
		// The count byte is the list size plus 0x33, so sizes above 204 wrap when cast to byte. An
		// empty list gives count 0x33 and a 19-byte frame.
		byte paramCount = (byte) (paramList.size() + 0x33);
		List<Byte> byteList = new ArrayList<Byte>();
		byteList.add((byte) 0x68);
		byteList.add((byte) 0x88);
		byteList.add((byte) 0x88);
		byteList.add((byte) 0x88);
		byteList.add((byte) 0x88);
		byteList.add((byte) 0x88);
		byteList.add((byte) 0x88);
		byteList.add((byte) 0x68);
		byteList.add((byte) 0x20);
		byteList.add((byte) 0x06);
		byteList.add((byte) 0x34);
		byteList.add((byte) 0xB3);
		// Placeholder for the count, overwritten at index 12 once the array is built.
		byteList.add((byte) 0);
		for (short item : paramList) {
			// Each ID adds two bytes, each offset by 0x33, in the order Utils.getBytes returns
			// them. With three IDs the frame is 13 + 6 + 6 = 25 bytes: index 9 becomes 13, the
			// count byte is 0x36 and the address sits at 19 to 22.
			byte[] byteDictId = Utils.getBytes(item);
			byteList.add((byte) (byteDictId[0] + 0x33));
			byteList.add((byte) (byteDictId[1] + 0x33));
		}
		byteList.add((byte) 0);
		byteList.add((byte) 0);
		byteList.add((byte) 0);
		byteList.add((byte) 0);
		byteList.add((byte) 0);
		byteList.add((byte) 0x16);
		byte[] data = new byte[byteList.size()];
		for (int i = 0; i < byteList.size(); i++) {
			data[i] = byteList.get(i);
		}
		byte[] btsaddress = Utils.getBytesAddress(deviceId);
		System.arraycopy(btsaddress, 0, data, data.length - 6, 4);
		data[9] = (byte) (data.length - 12);
		data[12] = paramCount;
		data[data.length - 2] = Utils.CheckSum(data, data.length - 2);
		return data;
	}

	protected static byte[] WriteParam(int deviceId, List<ParamItem> paramList) {
		// The count starts at 0x33 and rises by one only for each item ParamManager could encode.
		byte paramCount = 0x33;
		List<Byte> byteList = new ArrayList<Byte>();
		byteList.add((byte) 0x68);
		byteList.add((byte) 0x88);
		byteList.add((byte) 0x88);
		byteList.add((byte) 0x88);
		byteList.add((byte) 0x88);
		byteList.add((byte) 0x88);
		byteList.add((byte) 0x88);
		byteList.add((byte) 0x68);
		byteList.add((byte) 0x20);
		byteList.add((byte) 0x06);
		byteList.add((byte) 0x35);
		byteList.add((byte) 0xB3);
		// Placeholder, overwritten with paramCount at index 12.
		byteList.add((byte) 0x33);
		for (ParamItem item : paramList) {
			// Items for which GetBytes returns null are skipped entirely, adding no bytes and no
			// count. Encoded bytes are appended exactly as returned, with no 0x33 added here.
			byte[] btsDict = ParamManager.getInstance().GetBytes(item);
			if (btsDict != null) {
				for (int i = 0; i < btsDict.length; i++) {
					byteList.add(btsDict[i]);
				}
				paramCount = (byte) (paramCount + 1);
			}
		}
		byteList.add((byte) 0);
		byteList.add((byte) 0);
		byteList.add((byte) 0);
		byteList.add((byte) 0);
		byteList.add((byte) 0);
		byteList.add((byte) 0x16);
		byte[] data = new byte[byteList.size()];
		for (int i = 0; i < byteList.size(); i++) {
			data[i] = byteList.get(i);
		}
		byte[] btsaddress = Utils.getBytesAddress(deviceId);
		System.arraycopy(btsaddress, 0, data, data.length - 6, 4);
		data[9] = (byte) (data.length - 12);
		data[12] = paramCount;
		data[data.length - 2] = Utils.CheckSum(data, data.length - 2);

		return data;
	}

	protected static byte[] Trans(int deviceId, String hexStr) {
		List<Byte> byteList = new ArrayList<Byte>();
		byteList.add((byte) 0x68);
		byteList.add((byte) 0x88);
		byteList.add((byte) 0x88);
		byteList.add((byte) 0x88);
		byteList.add((byte) 0x88);
		byteList.add((byte) 0x88);
		byteList.add((byte) 0x88);
		byteList.add((byte) 0x68);
		byteList.add((byte) 0x20);
		byteList.add((byte) 0x00);
		byteList.add((byte) 0x36);
		byteList.add((byte) 0xB3);
		byteList.add((byte) 0);
		// Spaces are stripped before Utils.getBytes converts the string, and each resulting byte
		// is stored with 0x33 added.
		byte[] transData = Utils.getBytes(hexStr.replace(" ", ""));
		for (int i = 0; i < transData.length; i++) {
			byteList.add((byte) (transData[i] + 0x33));
		}
		byteList.add((byte) 0);
		byteList.add((byte) 0);
		byteList.add((byte) 0);
		byteList.add((byte) 0);
		byteList.add((byte) 0);
		byteList.add((byte) 0x16);
		byte[] data = new byte[byteList.size()];
		for (int i = 0; i < byteList.size(); i++) {
			data[i] = byteList.get(i);
		}
		byte[] btsaddress = Utils.getBytesAddress(deviceId);
		System.arraycopy(btsaddress, 0, data, data.length - 6, 4);
		data[9] = (byte) (data.length - 12);
		// The count byte is the payload length plus 0x33, and lengths above 204 wrap. A two-byte
		// payload gives a 21-byte frame with index 9 set to 9 and count 0x35.
		data[12] = (byte) (transData.length + 0x33);
		data[data.length - 2] = Utils.CheckSum(data, data.length - 2);

		return data;
	}
}
