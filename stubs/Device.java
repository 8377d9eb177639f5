/*
 * Stand-in for a network device, a host this machine lacks. It is not part of the SDK: run it by hand
 * against a running RSServer (for example the example program) as a single source file:
 *
 *     java stubs/Device.java HOST PORT DEVICE_ID NODE...      (a NODE as id:temperature:humidity)
 *
 * It logs in, then sends a heartbeat, a real-time frame and a stored-data frame built from the NODE
 * readings, and a position frame, each after the server's ack. Then it answers the server's commands
 * with frames computed from them, working on its own relays, clock, stored records and parameter
 * values (the ids of the shipped param.dat). It prints each frame it gets and sends.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Device {
    /** Parameter ids of type IP: their write carries the id alone. */
    static final List<Integer> IP_IDS = Arrays.asList(7);
    static final float LNG = 116.40f, LAT = 39.90f;

    final int id;
    final DataInputStream in;
    final OutputStream out;
    final List<byte[]> stored = new ArrayList<>();
    byte[] readings = new byte[0];
    final Map<Integer, byte[]> params = new TreeMap<>();
    int relays;
    long clockOffset;

    Device(Socket socket, int id) throws IOException {
        this.id = id;
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        params.put(1, new byte[] { 1 });
        params.put(2, new byte[] { 60, 0 });
        params.put(3, new byte[4]);
        params.put(4, le(Float.floatToIntBits(1.0f), 4));
        params.put(5, "DEVICE".getBytes("GB2312"));
        params.put(6, new byte[] { ',', 0 });
        params.put(7, new byte[] { 127, 0, 0, 1 });
    }

    public static void main(String[] args) throws Exception {
        try (Socket socket = new Socket(args[0], Integer.parseInt(args[1]))) {
            new Device(socket, Integer.parseInt(args[2])).run(Arrays.copyOfRange(args, 3, args.length));
        }
    }

    void run(String[] nodes) throws Exception {
        // record time: seconds of the device clock in UTC+8, from which the SDK takes the 8 hours off
        int seconds = (int) ((System.currentTimeMillis() + clockOffset) / 1000) + 8 * 3600;
        for (String node : nodes) {
            String[] f = node.split(":");
            int t = Math.round(Float.parseFloat(f[1]) * 10);
            byte[] reading = concat(new byte[] { (byte) Integer.parseInt(f[0]) },
                    le(t < 0 ? 0x8000 | -t : t, 2), le(Math.round(Float.parseFloat(f[2]) * 10), 2));
            readings = concat(readings, reading);
            stored.add(concat(reading, le(seconds, 4)));
        }
        int[] uploads = { 0xEA00, 0xEA02, 0xEA03, 0xEA09, 0xEA0C };
        int next = 0;
        send(frame(uploads[next], upload(uploads[next++])));
        byte[] frame;
        while ((frame = read()) != null) {
            System.out.println("<- " + hex(frame));
            int mark = (frame[11] - 0x33 & 0xff) << 8 | (frame[10] - 0x33 & 0xff);
            byte[] p = new byte[frame.length - 18];
            for (int i = 0; i < p.length; i++) {
                p[i] = (byte) (frame[12 + i] - 0x33);
            }
            byte[] answer = answer(mark, p);
            if (answer != null) {
                send(frame(mark, answer));
            } else if (next < uploads.length && mark == uploads[next - 1]) {
                send(frame(uploads[next], upload(uploads[next++])));
            }
        }
    }

    /** The payload of a frame the device starts. */
    byte[] upload(int mark) {
        byte[] coordinates = concat(le(Float.floatToIntBits(LNG), 4), le(Float.floatToIntBits(LAT), 4));
        switch (mark) {
            case 0xEA03: // readings, 2 spare bytes, relays, coordinates, their type (0: floats), 3 spare bytes
                return concat(readings, new byte[2], le(relays, 2), coordinates, new byte[4]);
            case 0xEA09:
                return records();
            case 0xEA0C:
                return concat(new byte[1], coordinates);
        }
        return new byte[0];
    }

    /** The answer's payload to a command, or null for an ack. */
    byte[] answer(int mark, byte[] p) {
        switch (mark) {
            case 0xEB01: // telecontrol: relay, operation, time
                relays = p[1] != 0 ? relays | 1 << p[0] : relays & ~(1 << p[0]);
                return new byte[] { 1, p[0] };
            case 0xEA0B: // timming: year - 2000, month, day, hour, minute, second
                try {
                    LocalDateTime time = LocalDateTime.of(2000 + p[0], p[1], p[2], p[3], p[4], p[5]);
                    clockOffset = time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                            - System.currentTimeMillis();
                    System.out.println("clock set to " + time);
                    return new byte[] { 1 };
                } catch (RuntimeException e) {
                    return new byte[] { 0 };
                }
            case 0xEA0A: // call stored data
                return records();
            case 0x8000: // call the parameter list
                byte[] ids = new byte[] { (byte) params.size(), 0, (byte) params.size() };
                for (int paramId : params.keySet()) {
                    ids = concat(ids, le(paramId, 2));
                }
                return ids;
            case 0x8001: // call parameters: count, ids
                byte[] values = new byte[1];
                for (int i = 0; i < p[0]; i++) {
                    int paramId = p[1 + 2 * i] & 0xff | (p[2 + 2 * i] & 0xff) << 8;
                    byte[] value = params.get(paramId);
                    if (value != null) {
                        values = concat(values, le(paramId, 2), new byte[] { (byte) value.length }, value);
                        values[0]++;
                    }
                }
                return values;
            case 0x8002: // write parameters: count, then id, length and value (an IP id alone)
                byte[] written = new byte[] { 1, p[0] };
                for (int i = 0, at = 1; i < p[0]; i++) {
                    int paramId = p[at] & 0xff | (p[at + 1] & 0xff) << 8;
                    written = concat(written, le(paramId, 2));
                    at += 2;
                    if (!IP_IDS.contains(paramId)) {
                        params.put(paramId, Arrays.copyOfRange(p, at + 1, at + 1 + p[at]));
                        at += 1 + p[at];
                    }
                }
                return written;
            case 0x8003: // pass-through: length, bytes
                return p;
        }
        return null;
    }

    byte[] records() {
        byte[] data = new byte[] { (byte) stored.size() };
        for (byte[] record : stored) {
            data = concat(data, record);
        }
        return data;
    }

    /** A frame with the mark code and payload sent plus 0x33, the address and the checksum. */
    byte[] frame(int mark, byte[] payload) {
        byte[] data = new byte[payload.length + 18];
        data[0] = data[7] = 0x68;
        Arrays.fill(data, 1, 7, (byte) 0x88);
        data[8] = (byte) 0xA0;
        data[9] = (byte) (data.length - 12);
        data[10] = (byte) (mark + 0x33);
        data[11] = (byte) ((mark >> 8) + 0x33);
        for (int i = 0; i < payload.length; i++) {
            data[12 + i] = (byte) (payload[i] + 0x33);
        }
        System.arraycopy(le(id, 4), 0, data, data.length - 6, 4);
        for (int i = 0; i < data.length - 2; i++) {
            data[data.length - 2] += data[i];
        }
        data[data.length - 1] = 0x16;
        return data;
    }

    byte[] read() throws IOException {
        byte[] head = new byte[10];
        try {
            in.readFully(head);
        } catch (IOException e) {
            return null;
        }
        byte[] frame = Arrays.copyOf(head, (head[9] & 0xff) + 12);
        in.readFully(frame, 10, frame.length - 10);
        return frame;
    }

    /** One frame a write, with a short pause. */
    void send(byte[] frame) throws Exception {
        Thread.sleep(200);
        System.out.println("-> " + hex(frame));
        out.write(frame);
        out.flush();
    }

    static byte[] le(int value, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    static byte[] concat(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] part : parts) {
            all = Arrays.copyOf(all, all.length + part.length);
            System.arraycopy(part, 0, all, all.length - part.length, part.length);
        }
        return all;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b & 0xff));
        }
        return sb.toString().trim();
    }
}
