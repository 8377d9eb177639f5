package com.dornera.sdk.netdevice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class FrameTest {

    private static final int DEVICE = 0x12345678;

    @Test
    void commandsFollowTheFrameRules() throws Exception {
        byte[] ack = Command.getAck(new LoginData(new byte[] { 0x78, 0x56, 0x34, 0x12 }));
        Frames.assertFrame(ack, DEVICE);
        assertEquals(0x33, ack[10]);
        assertEquals(0x1D, ack[11]);

        byte[] relay = Command.getTelecontrolData(DEVICE, 3, 1, 5);
        Frames.assertFrame(relay, DEVICE);
        assertEquals(3 + 0x33, relay[12]);

        byte[] call = Command.CallParam(DEVICE, Arrays.asList((short) 1, (short) 0x0102, (short) 7));
        Frames.assertFrame(call, DEVICE);
        assertEquals(25, call.length);
        assertEquals(3 + 0x33, call[12]);
        // ids low byte first: 0x0102 goes out as 02 01
        assertEquals(0x02 + 0x33, call[15]);
        assertEquals(0x01 + 0x33, call[16]);
    }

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
            assertEquals(c[1], data.getClass(), Integer.toHexString((Integer) c[0]));
            assertEquals(DEVICE, data.getDeviceId());
        }
        assertNull(Resolver.Convert(Frames.device(DEVICE, 0xEA01, new int[16])));
    }

    @Test
    void telecontrolRefusesRelaysOutsideZeroToFifteen() {
        assertThrows(Exception.class, () -> Command.getTelecontrolData(DEVICE, 16, 1, 0));
        assertThrows(Exception.class, () -> Command.getTelecontrolData(DEVICE, -1, 1, 0));
    }
}
