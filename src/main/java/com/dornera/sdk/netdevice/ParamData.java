/*
 * Holds a parameter read reply: the device address taken from the four bytes starting six from the
 * frame's end, and the parameter list ParamManager parses from the whole frame.
 */
package com.dornera.sdk.netdevice;

import java.util.List;

/**
 * 召唤参数返回数据类
 * 
 */
public class ParamData implements IData{
	@Override
	public int getDeviceId() {
		return deviceId;
	}

	private int deviceId;
	private List<ParamItem> parameterList;

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public List<ParamItem> getParameterList() {
		return parameterList;
	}

	public void setParameterList(List<ParamItem> parameterList) {
		this.parameterList = parameterList;
	}

	protected ParamData(byte[] data) {
		byte[] address = new byte[4];
		System.arraycopy(data, data.length - 6, address, 0, address.length);
		deviceId = Utils.getIntAddress(address);

		parameterList = ParamManager.getInstance().GetParameters(data);
	}
}
