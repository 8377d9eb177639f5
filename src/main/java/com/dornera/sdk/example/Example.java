/*
 * Starts an RSServer on the port given as the first argument, with a parameter dictionary path as
 * an optional second argument, and registers one listener that prints every kind of callback data.
 * It then blocks in start. When a device logs in, the listener sends it one of each command
 * through the same server object, addressed by the id taken from the login data. The device's
 * answers arrive later, each through the callback for its kind.
 */
package com.dornera.sdk.example;

import java.util.Arrays;
import java.util.Collections;

import com.dornera.sdk.netdevice.IDataListener;
import com.dornera.sdk.netdevice.LoginData;
import com.dornera.sdk.netdevice.NodeData;
import com.dornera.sdk.netdevice.ParamData;
import com.dornera.sdk.netdevice.ParamIdsData;
import com.dornera.sdk.netdevice.ParamItem;
import com.dornera.sdk.netdevice.RSServer;
import com.dornera.sdk.netdevice.RealTimeData;
import com.dornera.sdk.netdevice.StoreData;
import com.dornera.sdk.netdevice.TelecontrolAck;
import com.dornera.sdk.netdevice.TimmingAck;
import com.dornera.sdk.netdevice.TransDataAck;
import com.dornera.sdk.netdevice.WriteParamAck;

/**
 * 示例：参数 PORT [PARAM_FILE]。启动服务，打印每个回调收到的数据，设备登录后向其发送每种指令各一次。
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // args[0] is required: without it this throws ArrayIndexOutOfBoundsException, and a
        // non-number throws NumberFormatException, both before any server exists.
        int port = Integer.parseInt(args[0]);
        // The two-argument Initiate reads the dictionary from args[1]; ParamFileTest shows that
        // this dictionary then decides which parameter ids ParamItem.New accepts.
        final RSServer server = args.length > 1 ? RSServer.Initiate(port, args[1]) : RSServer.Initiate(port);
        // The listener has to be registered before start, because start is the call that blocks
        // this thread.
        server.addDataListener(new IDataListener() {
            public void receiveLoginData(LoginData data) {
                int id = data.getDeviceId();
                System.out.println("login: device " + id);
                try {
                    // Arguments are relay 0, operation 1 and time 0, which go out as the command
                    // payload in that order; RSServerTest shows that relay ids outside 0..15 make
                    // this return false without sending.
                    server.telecontrol(id, 0, 1, 0);
                    server.timming(id);
                    server.callStoreData(id);
                    server.callParamList(id);
                    // Asks for parameter 2 alone; the list form below sends a count followed by
                    // each id.
                    server.callParam(id, 2);
                    server.callParam(id, Arrays.asList(1, 2, 3, 4, 5, 6, 7));
                    // ParamItem.New checks "120" against the dictionary entry for id 2, whose
                    // refusal message in ParamDictionaryTest gives the range 10 to 3600; a refused
                    // value throws here and skips the trans call below.
                    server.writeParam(id, Collections.singletonList(ParamItem.New(2, "120")));
                    // The hex text is space-separated; RSServerTest shows that it goes out as a
                    // length byte followed by the bytes.
                    server.trans(id, "01 03 02");
                } catch (Exception e) {
                    // A failing command ends the rest of this sequence for this login only; the
                    // listener and the server keep running.
                    e.printStackTrace();
                }
            }

            public void receiveStoreData(StoreData data) {
                System.out.println("stored data: device " + data.getDeviceId());
                for (NodeData node : data.getNodeList()) {
                    System.out.println("  node " + node.getNodeId() + ": " + node.getTem() + " °C, " + node.getHum()
                            + " %, " + node.getRecordTime());
                }
            }

            public void receiveRealtimeData(RealTimeData data) {
                System.out.println("real-time data: device " + data.getDeviceId() + ", relays " + data.getRelayStatus()
                        + ", at " + data.getLng() + ", " + data.getLat());
                for (NodeData node : data.getNodeList()) {
                    System.out.println("  node " + node.getNodeId() + ": " + node.getTem() + " °C, " + node.getHum() + " %");
                }
            }

            public void receiveTelecontrolAck(TelecontrolAck ack) {
                System.out.println("telecontrol: device " + ack.getDeviceId() + ", relay " + ack.getRelayId()
                        + ", status " + ack.getStatus());
            }

            public void receiveTimmingAck(TimmingAck ack) {
                System.out.println("timming: device " + ack.getDeviceId() + ", status " + ack.getStatus());
            }

            public void receiveParamIds(ParamIdsData data) {
                System.out.println("parameter ids: device " + data.getDeviceId() + ", " + data.getTotalCount()
                        + " in all: " + data.getPararmIdList());
            }

            public void receiveParam(ParamData data) {
                System.out.println("parameters: device " + data.getDeviceId());
                for (ParamItem item : data.getParameterList()) {
                    System.out.println("  " + item.getParamId() + " " + item.getDescription() + ": " + item.getValue());
                }
            }

            public void receiveWriteParamAck(WriteParamAck ack) {
                System.out.println("write parameters: device " + ack.getDeviceId() + ", success " + ack.isSuccess()
                        + ", " + ack.getCount() + " written");
            }

            public void receiveTransDataAck(TransDataAck ack) {
                System.out.println("pass-through: device " + ack.getDeviceId() + ", " + ack.getData());
            }
        });
        // Blocks this main thread, serving connections, until stop is called.
        server.start();
    }
}
