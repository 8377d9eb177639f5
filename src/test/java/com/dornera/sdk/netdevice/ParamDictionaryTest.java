/*
 * Checks parameter handling against the param.dat dictionary that the no-argument ParamManager
 * loads from beside the classes. It covers decoding a 0x8001 answer frame into string values by
 * type, the refusals and messages of ParamItem.New, the byte layout of a 0x8002 write command and
 * the naming in its answer, and the value descriptions of a dictionary entry. Payloads are written
 * plain, and Frames adds the 0x33 offset.
 */
package com.dornera.sdk.netdevice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The shipped param.dat, read beside the classes by the no-argument ParamManager. */
class ParamDictionaryTest {

    private static final int DEVICE = 501;

    /**
     * Writes one entry as the answer carries it: the id low byte first, a one-byte length, then
     * the value bytes; write(int) keeps only the low 8 bits of each int.
     */
    private static void entry(ByteArrayOutputStream payload, int id, byte... value) {
        payload.write(id);
        payload.write(id >> 8);
        payload.write(value.length);
        payload.write(value, 0, value.length);
    }

    private static Map<Integer, String> values(List<ParamItem> items) {
        Map<Integer, String> values = new HashMap<Integer, String>();
        for (ParamItem item : items) {
            values.put(item.getParamId(), item.getValue());
        }
        return values;
    }

    @Test
    void paramAnswerDecodesEachTypeAndSkipsUnknownIds() throws Exception {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // The count byte says 8, matching the eight entries written below, but only 7 are expected
        // back because id 99 is not in the dictionary and is skipped.
        payload.write(8);
        entry(payload, 1, (byte) 1);
        entry(payload, 2, (byte) 0x2C, (byte) 0x01);
        entry(payload, 99, (byte) 9, (byte) 9);
        // -5 as four little-endian bytes, so id 3 must be read as a signed 32-bit value.
        entry(payload, 3, (byte) 0xFB, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF);
        entry(payload, 4, Utils.getBytes(1.5f));
        entry(payload, 5, "机房1".getBytes("GB2312"));
        // The trailing zero byte ends the text, so only "A" is expected.
        entry(payload, 6, (byte) 'A', (byte) 0);
        // Four bytes that come back as a dotted IP address.
        entry(payload, 7, (byte) 127, (byte) 0, (byte) 0, (byte) 1);
        ParamData data = (ParamData) Resolver.Convert(Frames.device(DEVICE, 0x8001, payload.toByteArray()));

        assertEquals(DEVICE, data.getDeviceId());
        assertEquals(7, data.getParameterList().size());
        Map<Integer, String> values = values(data.getParameterList());
        assertEquals("1", values.get(1));
        assertEquals("300", values.get(2));
        assertEquals("-5", values.get(3));
        assertEquals("1.5", values.get(4));
        assertEquals("机房1", values.get(5));
        assertEquals("A", values.get(6));
        assertEquals("127.0.0.1", values.get(7));
    }

    @Test
    void newItemRefusesValuesTheDictionaryDoesNotAllow() throws Exception {
        String[][] refused = {
                { "99", "1", "参数编号不存在" },
                { "2", "5", "上传间隔取值范围在10和3600之间" },
                { "2", "abc", "数据输入格式错误" },
                { "7", "127.0.0.300", "IP地址格式错误" },
                { "1", "2", "工作模式取值范围在 0:停止、1:运行之间" } };
        for (String[] r : refused) {
            // Each row gives the id, the value and the exact message ParamItem.New throws;
            // messages are compared verbatim, so changing a dictionary text breaks this test.
            Exception e = assertThrows(Exception.class, () -> ParamItem.New(Integer.parseInt(r[0]), r[1]));
            assertEquals(r[2], e.getMessage());
        }
        ParamItem item = ParamItem.New(2, "60");
        assertEquals(2, item.getParamId());
        assertEquals("60", item.getValue());
    }

    @Test
    void writeParamEncodesKnownItemsAndTheAnswerNamesThem() throws Exception {
        // A bare new ParamItem() sits among three known items, and the count byte checked below is
        // 3, so only items the dictionary knows are encoded.
        List<ParamItem> items = Arrays.asList(ParamItem.New(1, "1"), ParamItem.New(2, "60"), new ParamItem(),
                ParamItem.New(7, "127.0.0.1"));
        byte[] frame = Command.WriteParam(DEVICE, items);
        Frames.assertFrame(frame, DEVICE);
        // frame[12] is the first payload byte, the item count, carried with the 0x33 offset.
        assertEquals(3 + 0x33, frame[12]);
        // id 1: 2 bytes of value; id 2: 60; id 7 (IP): the id alone
        byte[] expected = { 1, 0, 2, 1, 0, 2, 0, 2, 60, 0, 7, 0 };
        for (int i = 0; i < expected.length; i++) {
            assertEquals((byte) (expected[i] + 0x33), frame[13 + i], "byte " + (13 + i));
        }
        // 12 header bytes, the count byte, the items, then 6 trailing bytes: the 4 address bytes,
        // the checksum and the end byte.
        assertEquals(13 + expected.length + 6, frame.length);

        // The answer payload is success flag 1, count 3, then ids 1, 2 and 7 low byte first; the
        // ack looks each id up in the dictionary for its description and type.
        WriteParamAck ack = (WriteParamAck) Resolver.Convert(Frames.device(DEVICE, 0x8002, 1, 3, 1, 0, 2, 0, 7, 0));
        assertTrue(ack.isSuccess());
        assertEquals(3, ack.getCount());
        assertEquals("工作模式", ack.getPararms().get(0).getDescription());
        assertEquals("IP", ack.getPararms().get(2).getParamType());
    }

    @Test
    void valueDescriptionGivesTheDictionary() {
        Map<String, String> dictionary = ParamManager.getInstance().getPararmItem(1).getValueDescription();
        // Id 1 has a two-entry value dictionary, while id 2 has none, so getValueDescription
        // returns null for it rather than an empty map.
        assertEquals(2, dictionary.size());
        assertEquals("运行", dictionary.get("1"));
        assertNull(ParamManager.getInstance().getPararmItem(2).getValueDescription());
    }
}
