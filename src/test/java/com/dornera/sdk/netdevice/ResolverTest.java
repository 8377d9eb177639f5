/*
 * Feeds Resolver.Convert one device frame per mark code, each with 16 zero payload bytes, and
 * checks which data class comes back and that the device id is decoded from the frame's address. A
 * mark code without a mapping, 0xEA01, yields null instead of an object.
 */
package com.dornera.sdk.netdevice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ResolverTest {

    /**
     * Four distinct bytes, so a wrong byte order in the address would change the decoded id.
     */
    private static final int DEVICE = 0x12345678;

    @Test
    void resolverTurnsEachMarkCodeIntoItsDataClass() {
        Object[][] cases = {
                { 0xEA00, LoginData.class }, { 0xEA02, HeartbeatData.class }, { 0xEA03, RealTimeData.class },
                { 0xEA09, StoreData.class }, { 0xEC09, StoreData.class }, { 0xEA0A, StoreData.class },
                { 0xEA0B, TimmingAck.class }, { 0xEA0C, QW.class }, { 0xEB01, TelecontrolAck.class },
                { 0x8000, ParamIdsData.class }, { 0x8001, ParamData.class }, { 0x8002, WriteParamAck.class },
                { 0x8003, TransDataAck.class } };
        for (Object[] c : cases) {
            IData data = Resolver.Convert(Frames.device(DEVICE, (Integer) c[0], new int[16]));
            // The hex mark code is the failure message, naming the case that failed.
            assertEquals(c[1], data.getClass(), Integer.toHexString((Integer) c[0]));
            assertEquals(DEVICE, data.getDeviceId());
        }
        assertNull(Resolver.Convert(Frames.device(DEVICE, 0xEA01, new int[16])));
    }
}
