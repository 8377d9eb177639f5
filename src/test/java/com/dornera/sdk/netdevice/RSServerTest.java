/*
 * Runs one real RSServer on a free loopback port for the whole class, with a listener that puts
 * every callback object into a shared queue; each test acts as a device over its own socket. Tests
 * send frames built by Frames, read the server's acks and commands with frame checks, and take
 * listener results from the queue with a five-second wait. Each test uses its own device id, from
 * 101 to 112. The queue is cleared after every test, and the stop test is ordered last because it
 * shuts the shared server down.
 */
package com.dornera.sdk.netdevice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** A real RSServer on a loopback port; each test plays a device over a socket. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RSServerTest {

    /**
     * Filled from server threads and shared by all tests; a blocking queue lets next wait for a
     * callback that arrives after the test has sent its frame.
     */
    private static final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
    private static RSServer server;
    private static Thread serverThread;
    private static int port;
    /**
     * The current test's device, whose socket is closed after each test.
     */
    private Device device;

    @BeforeAll
    static void startServer() throws Exception {
        // Opening on port 0 lets the OS pick a free port; the socket is closed at once so the
        // server can bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = RSServer.Initiate(port);
        server.addDataListener(new IDataListener() {
            public void receiveLoginData(LoginData d) { received.add(d); }
            public void receiveStoreData(StoreData d) { received.add(d); }
            public void receiveRealtimeData(RealTimeData d) { received.add(d); }
            public void receiveTelecontrolAck(TelecontrolAck d) { received.add(d); }
            public void receiveTimmingAck(TimmingAck d) { received.add(d); }
            public void receiveParamIds(ParamIdsData d) { received.add(d); }
            public void receiveParam(ParamData d) { received.add(d); }
            public void receiveWriteParamAck(WriteParamAck d) { received.add(d); }
            public void receiveTransDataAck(TransDataAck d) { received.add(d); }
        });
        // start blocks, so it runs on its own thread; an interrupt restores the flag and lets the
        // thread end.
        serverThread = new Thread(() -> {
            try {
                server.start();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        serverThread.start();
        // Probes up to 100 times, 50 ms apart, until the server accepts; the probe connects, sends
        // nothing and closes. If no probe succeeds the method still returns, and the tests then
        // fail when they connect.
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
    }

    @AfterEach
    void closeDevice() throws IOException {
        if (device != null) {
            device.socket.close();
        }
        // Drops any callback a test left unread, so the next test's next() sees only its own data.
        received.clear();
    }

    static <T> T next(Class<T> type) throws InterruptedException {
        // Waits up to 5 seconds; a timeout gives null, which fails with the expected type's name,
        // and an object of the wrong type fails in the cast with ClassCastException.
        Object data = received.poll(5, TimeUnit.SECONDS);
        assertNotNull(data, type.getSimpleName() + " not received");
        return type.cast(data);
    }

    /** The device's side of the connection. */
    static class Device {
        final int id;
        final Socket socket;
        final DataInputStream in;

        Device(int id) throws IOException {
            this.id = id;
            socket = new Socket("localhost", port);
            // The 5-second read timeout makes a missing server frame fail the test instead of
            // hanging it.
            socket.setSoTimeout(5000);
            in = new DataInputStream(socket.getInputStream());
        }

        /** Sends a frame and returns the server's ack. */
        byte[] send(int markCode, int... payload) throws IOException {
            answer(markCode, payload);
            return read();
        }

        void answer(int markCode, int... payload) throws IOException {
            socket.getOutputStream().write(Frames.device(id, markCode, payload));
        }

        /** One frame from the server, checked against the frame rules. */
        byte[] read() throws IOException {
            byte[] head = new byte[10];
            in.readFully(head);
            // head[9] counts the frame minus 12 bytes, so the whole frame is that value plus 12;
            // an empty-payload frame carries 6 and is 18 bytes long.
            byte[] frame = Arrays.copyOf(head, (head[9] & 0xff) + 12);
            in.readFully(frame, 10, frame.length - 10);
            Frames.assertFrame(frame, id);
            return frame;
        }

        /** The payload of the next command, checked for its mark code. */
        int[] command(int markCode) throws IOException {
            byte[] frame = read();
            assertMark(markCode, frame);
            // 12 header bytes and 6 trailing bytes surround the payload.
            int[] payload = new int[frame.length - 18];
            for (int i = 0; i < payload.length; i++) {
                // Minus binds before &, so this is (b - 0x33) & 0xff: byte 0x34 gives 1, and 0x32
                // gives 255.
                payload[i] = frame[12 + i] - 0x33 & 0xff;
            }
            return payload;
        }
    }

    static void assertMark(int markCode, byte[] frame) {
        // The mark code is stored low byte first in frame[10] and frame[11], each with the 0x33
        // offset; comparing hex strings makes a failure show both codes readably.
        assertEquals(Integer.toHexString(markCode),
                Integer.toHexString((frame[11] - 0x33 & 0xff) << 8 | (frame[10] - 0x33 & 0xff)));
    }

    private void login(int id) throws Exception {
        device = new Device(id);
        // The login ack must carry the same mark code before the LoginData callback is checked.
        assertMark(0xEA00, device.send(0xEA00));
        assertEquals(id, next(LoginData.class).getDeviceId());
    }

    @Test
    void loginIsAckedAndBindsTheDeviceToItsChannel() throws Exception {
        // Before login the server knows no channel for device 101, so the command returns false;
        // after login it returns true, and the device really receives a 0xEA0A command.
        assertFalse(server.callStoreData(101));
        login(101);
        assertTrue(server.callStoreData(101));
        device.command(0xEA0A);
    }

    @Test
    void heartbeatIsAcked() throws Exception {
        device = new Device(102);
        byte[] ack = device.send(0xEA02);
        assertMark(0xEA02, ack);
        // An ack with no payload is the 18-byte minimum frame.
        assertEquals(18, ack.length);

        // two frames in one write, then one frame over two writes
        byte[] frame = Frames.device(102, 0xEA02);
        byte[] twice = Arrays.copyOf(frame, 2 * frame.length);
        System.arraycopy(frame, 0, twice, frame.length, frame.length);
        OutputStream out = device.socket.getOutputStream();
        out.write(twice);
        out.write(frame, 0, 5);
        // The pause makes the two halves arrive in separate reads, so the server has to keep the
        // first 5 bytes until the rest comes.
        Thread.sleep(200);
        out.write(frame, 5, frame.length - 5);
        // Three acks are expected: two for the doubled write and one for the split frame.
        for (int i = 0; i < 3; i++) {
            assertMark(0xEA02, device.read());
        }
    }

    @Test
    void realtimeDataReachesTheListener() throws Exception {
        device = new Device(103);
        byte[] lng = Utils.getBytes(116.5f);
        byte[] lat = Utils.getBytes(39.25f);
        // two nodes, two spare bytes, relays low and high, longitude, latitude, type 0 (floats), three spare
        assertMark(0xEA03, device.send(0xEA03, 1, 0xE9, 0x00, 0x58, 0x02, 2, 0x32, 0x80, 0x00, 0x00, 0, 0, 0x01, 0x01,
                lng[0], lng[1], lng[2], lng[3], lat[0], lat[1], lat[2], lat[3], 0, 0, 0, 0));
        RealTimeData data = next(RealTimeData.class);
        assertEquals(103, data.getDeviceId());
        assertEquals(2, data.getNodeList().size());
        // Node 1 bytes E9 00 give 233 tenths, so 23.3, and 58 02 give 600, so 60.0; node 2 bytes
        // 32 80 have the high bit set, which marks a negative, so 0x32 = 50 tenths becomes -5.0.
        assertEquals(23.3f, data.getNodeList().get(0).getTem());
        assertEquals(60.0f, data.getNodeList().get(0).getHum());
        assertEquals(-5.0f, data.getNodeList().get(1).getTem());
        assertEquals("0010000010000000", data.getRelayStatus());
        assertEquals(116.5f, data.getLng());
        assertEquals(39.25f, data.getLat());
    }

    @Test
    void storedDataIsAckedAndReachesTheListener() throws Exception {
        device = new Device(104);
        // The device clock counts in UTC+8, so 8 hours are added here and the SDK takes them off
        // again, giving 1_700_000_000 s as the record time checked below.
        int time = 1_700_000_000 + 8 * 3600;
        assertMark(0xEA09, device.send(0xEA09, 1, 5, 0xE9, 0x00, 0x58, 0x02, time, time >> 8, time >> 16, time >>> 24));
        NodeData node = next(StoreData.class).getNodeList().get(0);
        assertEquals(5, node.getNodeId());
        assertEquals(23.3f, node.getTem());
        assertEquals(1_700_000_000_000L, node.getRecordTime().getTime());
        // The four reading bytes E9 00 58 02, read as one little-endian int, give 0x025800E9; the
        // signed and unsigned views agree because the top bit is clear.
        assertEquals(0x025800E9, node.getSignedInt32Value());
        assertEquals(0x025800E9L, node.getUnSignedInt32Value());

        // records with coordinates get the same ack
        assertMark(0xEA09, device.send(0xEC09, 1, 6, 0, 0, 0, 0, 0, 0, 0, 0, 1, 100, 0, 0, 0, 200, 0, 0, 0));
        StoreData data = next(StoreData.class);
        assertEquals(104, data.getDeviceId());
        // The 0xEC09 record carries a type byte of 1 and two 4-byte integers, 100 and 200, after
        // the time; with type 1 they come back as the plain numbers 100.0 and 200.0.
        assertEquals(1, data.getNodeList().get(0).getCoordinateType());
        assertEquals(100.0, data.getNodeList().get(0).getLng());
        assertEquals(200.0, data.getNodeList().get(0).getLat());
    }

    @Test
    void positionGetsTheLongAck() throws Exception {
        device = new Device(105);
        byte[] ack = device.send(0xEA0C, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        assertMark(0xEA0C, ack);
        // The 0xEA0C position frame gets a 63-byte ack, that is 45 payload bytes, unlike the
        // 18-byte acks above.
        assertEquals(63, ack.length);
    }

    @Test
    void telecontrolReachesTheDeviceAndItsAnswerTheListener() throws Exception {
        login(106);
        // Relay ids 16 and -1 are refused with false and nothing is sent, so the next command the
        // device reads is the valid one.
        assertFalse(server.telecontrol(106, 16, 1, 0));
        assertFalse(server.telecontrol(106, -1, 1, 0));
        assertTrue(server.telecontrol(106, 3, 1, 10));
        // The command payload is relay, operation and time, in that order.
        assertArrayEquals(new int[] { 3, 1, 10 }, device.command(0xEB01));
        // The answer payload is status then relay id, which the listener receives as a
        // TelecontrolAck.
        device.answer(0xEB01, 1, 3);
        TelecontrolAck ack = next(TelecontrolAck.class);
        assertEquals(1, ack.getStatus());
        assertEquals(3, ack.getRelayId());
    }

    @Test
    void timmingSendsTodaysDate() throws Exception {
        login(107);
        LocalDate today = LocalDate.now();
        assertTrue(server.timming(107));
        int[] time = device.command(0xEA0B);
        // Only the first three bytes are checked: year minus 2000, month and day.
        assertEquals(today.getYear() - 2000, time[0]);
        assertEquals(today.getMonthValue(), time[1]);
        assertEquals(today.getDayOfMonth(), time[2]);
        device.answer(0xEA0B, 1);
        assertEquals(1, next(TimmingAck.class).getStatus());
    }

    @Test
    void callStoreDataIsAnsweredWithStoredRecords() throws Exception {
        login(108);
        assertTrue(server.callStoreData(108));
        device.command(0xEA0A);
        // Answer payload: count 2, then two 9-byte records, each a node id followed by four
        // reading bytes and four time bytes, all zero.
        device.answer(0xEA0A, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0);
        assertEquals(2, next(StoreData.class).getNodeList().size());
    }

    @Test
    void callParamListIsAnsweredWithTheIds() throws Exception {
        login(109);
        assertTrue(server.callParamList(109));
        device.command(0x8000);
        // Answer payload: total 7 as two bytes low first, then 3 for the ids in this answer, then
        // ids 1, 2 and 7, two bytes each.
        device.answer(0x8000, 7, 0, 3, 1, 0, 2, 0, 7, 0);
        ParamIdsData data = next(ParamIdsData.class);
        assertEquals(7, data.getTotalCount());
        assertEquals(Arrays.asList(1, 2, 7), data.getPararmIdList());
    }

    @Test
    void callParamAsksForOneOrManyIdsAndGetsTheirValues() throws Exception {
        login(110);
        assertTrue(server.callParam(110, 2));
        // One id goes out as count 1 followed by the id low byte first; the list form below sends
        // count 2 and both ids.
        assertArrayEquals(new int[] { 1, 2, 0 }, device.command(0x8001));
        assertTrue(server.callParam(110, Arrays.asList(2, 7)));
        assertArrayEquals(new int[] { 2, 2, 0, 7, 0 }, device.command(0x8001));
        // unsigned values above the signed range: INT16U 40000, INT8U 200
        device.answer(0x8001, 3, 2, 0, 2, 0x40, 0x9C, 1, 0, 1, 200, 7, 0, 4, 127, 0, 0, 1);
        List<ParamItem> items = next(ParamData.class).getParameterList();
        // Bytes 0x40 0x9C make 0x9C40 = 40000; read as a signed short they would give -25536.
        assertEquals("40000", items.get(0).getValue());
        assertEquals("200", items.get(1).getValue());
        // Id 7 comes with length 4 and bytes 127 0 0 1, shown dotted.
        assertEquals("127.0.0.1", items.get(2).getValue());
    }

    @Test
    void writeParamSendsTheItemsAndTheAnswerReachesTheListener() throws Exception {
        login(111);
        assertTrue(server.writeParam(111, Collections.singletonList(ParamItem.New(2, "120"))));
        // Write payload: count 1, id 2, length 2, then 120 low byte first.
        assertArrayEquals(new int[] { 1, 2, 0, 2, 120, 0 }, device.command(0x8002));
        // Answer payload: success 1, count 1, then id 2.
        device.answer(0x8002, 1, 1, 2, 0);
        WriteParamAck ack = next(WriteParamAck.class);
        assertTrue(ack.isSuccess());
        assertEquals(2, ack.getPararms().get(0).getParamId());
    }

    @Test
    void transPassesHexDataThroughBothWays() throws Exception {
        login(112);
        assertTrue(server.trans(112, "01 03 02"));
        // "01 03 02" goes out as length 3 followed by the three bytes; the answer uses the same
        // layout, and the ack gives its data back in the same spaced hex form.
        assertArrayEquals(new int[] { 3, 1, 3, 2 }, device.command(0x8003));
        device.answer(0x8003, 3, 1, 3, 2);
        TransDataAck ack = next(TransDataAck.class);
        assertEquals(3, ack.getTransDataLen());
        assertEquals("01 03 02", ack.getData());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void stopEndsStartAndFreesThePort() throws Exception {
        // stop must end the blocking start, so its thread has to finish within five seconds.
        server.stop();
        serverThread.join(5000);
        assertFalse(serverThread.isAlive());
        // NIO closes the listening socket once its selector lets it go, a moment after stop
        ServerSocket taken = null;
        // Retries binding the same port every 50 ms, about five seconds in all, and rethrows the
        // BindException once i reaches 100.
        for (int i = 0; taken == null; i++) {
            try {
                taken = new ServerSocket(port);
            } catch (BindException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
        // try-with-resources releases the port even if the assertion below fails.
        try (ServerSocket closed = taken) {
            // the port is free again, and start on a taken port fails instead of returning
            assertThrows(IllegalStateException.class, server::start);
        }
    }
}
