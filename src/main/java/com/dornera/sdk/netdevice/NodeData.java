/*
 * Decodes one node record from a byte array whose fields are optional and read only when the array
 * is long enough: node ID, temperature, humidity, time stamp and a coordinate block. Temperature
 * and humidity are kept both as scaled floats and as four raw bytes. The value getters hand those
 * raw bytes to DataConverter to read them as one 32-bit float, signed or unsigned integer.
 */
package com.dornera.sdk.netdevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

/**
 * 节点数据类
 *
 */
public class NodeData {

	private int nodeId;
	private float tem;
	private float hum;
	private Date recordTime;
	private short coordinateType;
	private double lng;
	private double lat;

	/**
	 * Raw bytes kept unscaled for the 32-bit getters; they stay zero when the array is too short.
	 */
	private byte temH;
	private byte temL;
	private byte humH;

	private byte humL;

	public int getNodeId() {
		return nodeId;
	}

	public float getTem() {
		return tem;
	}

	public float getHum() {
		return hum;
	}

	public Date getRecordTime() {
		return recordTime;
	}

	public short getCoordinateType() {
		return coordinateType;
	}

	public double getLng() {
		return lng;
	}

	public double getLat() {
		return lat;
	}

	/**
	 * 获取32位浮点类型值
	 */
	public float getFloatValue() {
		try {
			return DataConverter.toFloat(temL, temH, humL, humH);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 获取有符号的32位整形值
	 */
	public int getSignedInt32Value() {
		try {
			return DataConverter.to32S(temL, temH, humL, humH);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 获取无符号的32位整形值
	 */
	public long getUnSignedInt32Value(){
		try {
			return DataConverter.to32U(temL, temH, humL, humH);
		} catch (Exception e) {
			return 0;
		}
	}

	protected NodeData(byte[] data,Boolean isStoreData) {
		// 判断长度是否有节点ID
		if (data.length > 1) {
			nodeId = data[0] & 0xff;
		}
		// 判断长度是否有温度值
		if (data.length >= 3) {
			temH = data[2];
			temL = data[1];
			// Sign-magnitude with one decimal: data[1] 0xF4 and data[2] 0x80 give magnitude 244,
			// so tem is -24.4.
			byte sign = (byte) (temH & 0x80);
			float result = 0;
			if (sign == 0) {
				String temp = Integer.toHexString(temH & 0x7f)
						+ (Integer.toHexString(temL).length() <= 1 ? "0"
								: "") + Integer.toHexString(temL & 0xff);
				result = Integer.parseInt(temp, 16);
			} else if (sign == (byte) 0x80) {
				String temp = Integer.toHexString(temH & 0x7f)
						+ (Integer.toHexString(temL).length() <= 1 ? "0"
								: "") + Integer.toHexString(temL & 0xff);
				result = -Integer.parseInt(temp, 16);
			}
			tem = result / 10;
		}
		// 判断长度是否有湿度值
		if (data.length >= 5) {
			humH = data[4];
			humL = data[3];
			// Unsigned with one decimal: data[3] 0x58 and data[4] 0x02 give 0x0258 = 600, so hum
			// is 60.0.
			String temp = Integer.toHexString(data[4] & 0xff)
					+ (Integer.toHexString(data[3]).length() <= 1 ? "0" : "")
					+ Integer.toHexString(data[3] & 0xff);
			hum = Integer.parseInt(temp, 16) / 10.0F;
		}

		// 判断时间
		if (data.length > 8) {
			byte[] time = new byte[4];
			System.arraycopy(data, 5, time, 0, 4);
			int ticks = Utils.getInt(time);
			// Subtracts 8 hours (28800 s) from the seconds returned by Utils.getInt, and widens to
			// long before multiplying by 1000 so the milliseconds cannot overflow an int.
			long lticks = ticks - 60 * 60 * 8;
			recordTime = new Date(lticks * 1000);
		}

		// 判断坐标
		if (data.length >= 18) {
			byte[] lnglat = new byte[9];
			System.arraycopy(data, 9, lnglat, 0, 9);
			resolveLngLat(lnglat);
		}

	}

	private void resolveLngLat(byte[] data) {
		coordinateType = data[0];
		ByteBuffer lng = ByteBuffer.allocateDirect(4);
		lng = lng.order(ByteOrder.LITTLE_ENDIAN);
		ByteBuffer lat = ByteBuffer.allocateDirect(4);
		lat = lat.order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 4; i++) {
			lng.put(data[i + 1]);
		}
		for (int i = 0; i < 4; i++) {
			lat.put(data[i + 5]);
		}

		// Both buffers sit at position 4 after the puts, and reading from there would throw
		// BufferUnderflowException.
		lat.rewind();
		lng.rewind();

		// Types 1 and 2 are read as little-endian integers; every other type is read as
		// little-endian floats.
		if (coordinateType == 1 || coordinateType == 2) {
			this.lat = lat.getInt();
			this.lng = lng.getInt();
		} else {
			this.lat = lat.getFloat();
			this.lng = lng.getFloat();
		}
	}
}
