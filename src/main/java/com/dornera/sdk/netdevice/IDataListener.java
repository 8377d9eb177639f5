package com.dornera.sdk.netdevice;

/**
 * 网络设备数据返回事件
 *
 */
public interface IDataListener {
	/**
	 * 登录设备返回
	 * @param loginData
	 */
	void receiveLoginData(LoginData loginData);

	/**
	 * 自动存储返回
	 * @param storeData
	 */
	void receiveStoreData(StoreData storeData);

	/**
	 * 实时数据返回
	 * @param realTimeData
	 */
	void receiveRealtimeData(RealTimeData realTimeData);

	/**
	 * 远控返回
	 * @param telecontrolAck
	 */
	void receiveTelecontrolAck(TelecontrolAck telecontrolAck);

	/**
	 * 校时返回
	 * @param timmingAck
	 */
	void receiveTimmingAck(TimmingAck timmingAck);

	/**
	 * 参数id返回
	 * @param paramIdsData
	 */
	void receiveParamIds(ParamIdsData paramIdsData);

	/**
	 * 召唤参数返回
	 * @param paramData
	 */
	void receiveParam(ParamData paramData);

	/**
	 * 写参数返回
	 * @param writeParamAck
	 */
	void receiveWriteParamAck(WriteParamAck writeParamAck);

	/**
	 * 透传返回
	 * @param transDataAck
	 */
	void receiveTransDataAck(TransDataAck transDataAck);
}
