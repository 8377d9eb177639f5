/*
 * Rebuilds 32-bit values from two byte pairs, the tem pair and the hum pair, as a signed int, an
 * unsigned long or a float. Each public method first decodes the tem pair with toTem and
 * re-encodes it as a two's-complement short for the low 16 bits. humH and humL then fill the high
 * 16 bits.
 */
package com.dornera.sdk.netdevice;

/**
 * 数据转换类
 *
 */
class DataConverter {

	/**
	 * 字节转二进制
	 */
	private static String toBinaryString(byte b) {
		// Adding 0x100 forces nine binary digits, and dropping the first keeps exactly eight, so 5
		// becomes 00000101.
		return Integer.toBinaryString((b & 0xFF) + 0x100).substring(1);
	}

	private static byte[] shortToByteArray(short s) {
		byte[] targets = new byte[2];
		for (int i = 0; i < targets.length; i++) {
			int offset = (targets.length - 1 - i) * 8;
			targets[i] = (byte) ((s >>> offset) & 0xff);
		}
		return targets;
	}

	// 最高位为符号位，其余为数值
	private static int toTem(byte temL,byte temH){
		// The high bit of temH is the sign; the other 15 bits plus temL form the magnitude, so
		// 0x81, 0x02 gives -258. A one-digit temL is padded with 0, and the magnitude always fits
		// in a short.
		byte sign=(byte) (temH & 0x80);
		int result=0;
		if(sign==0)
		{
			String temp=Integer.toHexString(temH & 0x7f)
							+(Integer.toHexString(temL).length()<=1?"0":"")
							+Integer.toHexString(temL&0xff);
			result=Integer.parseInt(temp,16);
		}
		else if(sign==(byte)0x80)
		{
			String temp=Integer.toHexString(temH & 0x7f)
							+(Integer.toHexString(temL).length()<=1?"0":"")
							+Integer.toHexString(temL&0xff);
			result=-Integer.parseInt(temp,16);
		}
		return result;
	}

	private static int toHum(byte humL,byte humH){
		int res = (humH & 0xff) << 8 | humL &0xff;
		return res;
	}

	protected static int to32S(byte temL, byte temH, byte humL, byte humH) {
		int tem = toTem(temL, temH);
		byte[] sb = shortToByteArray((short) tem);
		int res = 0;
		res += (humH & 0xFF) << 24;
		res += (humL & 0xFF) << 16;
		res += (sb[0] & 0xFF) << 8;
		res += (sb[1] & 0xFF);
		return res;
	}

	/**
	 * Parses the same 32 bits in base 2 into a long, so the result is never negative.
	 */
	protected static long to32U(byte temL, byte temH, byte humL, byte humH) {
		int tem = toTem(temL, temH);
		byte[] sb = shortToByteArray((short) tem);
		String strTem = toBinaryString(sb[0]) + toBinaryString(sb[1]);
		String str = toBinaryString(humH) + toBinaryString(humL) + strTem;
		return Long.parseLong(str, 2);
	}

	protected static float toFloat(byte temL, byte temH, byte humL, byte humH) {
		int tem = toTem(temL, temH);
		byte[] sb = shortToByteArray((short) tem);
		int res = 0;
		res += (humH & 0xFF) << 24;
		res += (humL & 0xFF) << 16;
		res += (sb[0] & 0xFF) << 8;
		res += (sb[1] & 0xFF);
		return Float.intBitsToFloat(res);
	}
}
