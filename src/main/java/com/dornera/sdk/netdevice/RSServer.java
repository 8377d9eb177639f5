/*
 * Runs a Netty TCP server that accepts device connections, cuts the byte stream into frames by a
 * length byte, turns each frame into a data object, acknowledges it and hands it to the registered
 * listeners. Each incoming frame also records which connection belongs to which device id in a
 * shared static map. The send methods look up that map to write command frames built by Command
 * back to a device. The single instance comes from Initiate, and start blocks the calling thread
 * until stop closes the server channel; the event loops are then shut down and the map is cleared.
 */
package com.dornera.sdk.netdevice;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.util.ReferenceCountUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 设备数据通信Server
 *
 */
public class RSServer {
    //监听器
    private Collection<IDataListener> dataListeners;

    /**
     * The listener set is created on the first add. As a CopyOnWriteArraySet it ignores duplicate
     * registrations, and notifyListeners iterates over a snapshot while other threads add or
     * remove listeners.
     */
    public void addDataListener(IDataListener dataListener) {
        if (dataListeners == null) {
            dataListeners = new CopyOnWriteArraySet<IDataListener>();
        }
        dataListeners.add(dataListener);
    }

    /**
     * Before any listener has been added there is no set, so removal does nothing.
     */
    public void removeDataListener(IDataListener dataListener) {
        if (dataListeners == null) {
            return;
        }
        dataListeners.remove(dataListener);
    }

    //服务类实例
    private static RSServer instance;

    //服务的端口号
    private int port;
    //设备ID对应Channel列表
    private static Map<Integer, ChannelHandlerContext> deviceChannel = new ConcurrentHashMap<Integer, ChannelHandlerContext>();

    private RSServer(int port) {
        this.port = port;
    }

    /**
     * 初始化服务类实例
     * @param port  服务的端口号
     * @return
     */
    public static RSServer Initiate(int port) {
        // Only the first call creates the instance; later calls return it unchanged, and their
        // port argument has no effect.
        if (instance == null) {
            instance = new RSServer(port);
        }
        return instance;
    }

    /**
     * 初始化服务类实例
     * @param port      服务的端口号
     * @param paramFilePath     Csv参数文件路径，如："C:\\ParaList.csv"
     * @return
     */
    public static RSServer Initiate(int port, String paramFilePath) {
        // As with the one-argument form, only the first call creates the instance. Only then is
        // ParamManager loaded from the CSV path; WriteParamAck later looks up parameter ids
        // through ParamManager.getInstance() without a path.
        if (instance == null) {
            instance = new RSServer(port);
            ParamManager.getInstance(paramFilePath);
        }
        return instance;
    }

    /**
     * Holds the bind result so stop can close the server channel; it stays null until the bind in
     * start completes.
     */
    ChannelFuture channelFuture = null;
    /**
     * Stops a second start from running while one is active, and tells stop whether there is
     * anything to close.
     */
    private boolean isRunning = false;

    /**
     * 启动服务
     * @throws InterruptedException
     */
    public void start() throws InterruptedException {
        // start blocks until the server closes, so it normally runs on its own thread, and a
        // repeated call while it runs returns at once.
        if(isRunning) {
            return;
        }
        isRunning = true;
        // A count of zero lets Netty pick its default thread count for accepting. The single
        // worker thread means every connection's handler, and so channelRead, runs on one thread,
        // one frame at a time.
        EventLoopGroup bossGroup = new NioEventLoopGroup(0);
        EventLoopGroup workerGroup = new NioEventLoopGroup(1);
        try {
            ServerBootstrap serverBootstrap = new ServerBootstrap();
            serverBootstrap.group(bossGroup, workerGroup);
            serverBootstrap.channel(NioServerSocketChannel.class);
            serverBootstrap.option(ChannelOption.SO_BACKLOG, 1024);
            serverBootstrap.childOption(ChannelOption.SO_KEEPALIVE, true);
            serverBootstrap.childHandler(new ChannelInitializer<SocketChannel>() {
                @Override
                public void initChannel(SocketChannel ch) throws Exception {
                    // The one-byte length field sits at offset 9, and the frame ends 2 bytes after
                    // the counted bytes, so a length byte of 5 gives 9 + 1 + 5 + 2 = 17 bytes.
                    // Nothing is stripped, so Resolver sees the whole frame, which is at least 12
                    // bytes long.
                    ChannelPipeline p = ch.pipeline();
                    // 按长度字节分帧：帧长 = 第10字节的值 + 12
                    p.addLast(new LengthFieldBasedFrameDecoder(255 + 12, 9, 1, 2, 0));
                    p.addLast(new InboundHandler());
                }
            });
            // Bind failures surface here and are rethrown as IllegalStateException. The second
            // sync holds the thread until stop or an error closes the server channel.
            channelFuture = serverBootstrap.bind(port).sync();
            channelFuture.channel().closeFuture().sync();
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            // Runs whether start ends normally or by exception. The loops are released, all device
            // mappings are dropped, and isRunning is reset so start can be called again.
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
            deviceChannel.clear();

            isRunning = false;
        }
    }

    /**
     * 停止服务
     */
    public void stop() {
        // Closing the server channel releases the closeFuture wait in start, whose finally block
        // then does the shutdown; stop itself does not wait for that.
        if (isRunning && channelFuture != null) {
            channelFuture.channel().close();
        }
    }

    /**
     * 遥控
     * @param deviceId      设备号
     * @param relayId       路数
     * @param opt           操作
     * @param optTime       操作时间
     * @return
     */
    public boolean telecontrol(int deviceId, int relayId, int opt, int optTime) {
        // Every send method follows this pattern. An unknown device id gives false; otherwise the
        // frame from Command is written and flushed on the device's latest connection. True only
        // means the write was queued, and the device's reply arrives later through channelRead and
        // the listeners. Any exception, such as one thrown by Command, becomes false.
        try {
            if (!deviceChannel.containsKey(deviceId))
                return false;
            ChannelHandlerContext ctx = deviceChannel.get(deviceId);
            byte[] data = Command.getTelecontrolData(deviceId, relayId, opt, optTime);
            ByteBuf bufAck = ctx.alloc().buffer();
            bufAck.writeBytes(data);
            ctx.write(bufAck);
            ctx.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 校时
     * @param deviceId      设备号
     * @return
     */
    public boolean timming(int deviceId) {
        try {
            if (!deviceChannel.containsKey(deviceId))
                return false;
            ChannelHandlerContext ctx = deviceChannel.get(deviceId);
            byte[] data = Command.getTimmingData(deviceId);
            ByteBuf bufAck = ctx.alloc().buffer();
            bufAck.writeBytes(data);
            ctx.write(bufAck);
            ctx.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 召测存储数据
     * @param deviceId      设备号
     * @return
     */
    public boolean callStoreData(int deviceId) {
        try {
            if (!deviceChannel.containsKey(deviceId))
                return false;
            ChannelHandlerContext ctx = deviceChannel.get(deviceId);
            byte[] data = Command.getCallStoreData(deviceId);
            ByteBuf bufAck = ctx.alloc().buffer();
            bufAck.writeBytes(data);
            ctx.write(bufAck);
            ctx.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 召测参数列表
     * @param deviceId      设备号
     * @return
     */
    public boolean callParamList(int deviceId) {
        try {
            if (!deviceChannel.containsKey(deviceId))
                return false;
            ChannelHandlerContext ctx = deviceChannel.get(deviceId);
            byte[] data = Command.CallParamList(deviceId);
            ByteBuf bufAck = ctx.alloc().buffer();
            bufAck.writeBytes(data);
            ctx.write(bufAck);
            ctx.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 召测单个参数
     * @param deviceId      设备号
     * @param paramId       参数ID值
     * @return
     */
    public boolean callParam(int deviceId, int paramId) {
        try {
            if (!deviceChannel.containsKey(deviceId))
                return false;
            ChannelHandlerContext ctx = deviceChannel.get(deviceId);
            List<Short> ids = new ArrayList<Short>();
            // The id is narrowed to 16 bits, so 40000 is sent as -25536; the list form narrows
            // each id the same way.
            ids.add((short) paramId);
            byte[] data = Command.CallParam(deviceId, ids);
            ByteBuf bufAck = ctx.alloc().buffer();
            bufAck.writeBytes(data);
            ctx.write(bufAck);
            ctx.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     *  召测多个参数
     * @param deviceId   设备号
     * @param paramIds  多个参数Id的List集合
     */
    public boolean callParam(int deviceId, List<Integer> paramIds) {
        try {
            if (!deviceChannel.containsKey(deviceId))
                return false;
            List<Short> ids = new ArrayList<Short>();
            // A null list throws inside the try, so the method returns false.
            for (Integer id : paramIds) {
                ids.add(id.shortValue());
            }
            ChannelHandlerContext ctx = deviceChannel.get(deviceId);
            byte[] data = Command.CallParam(deviceId, ids);
            ByteBuf bufAck = ctx.alloc().buffer();
            bufAck.writeBytes(data);
            ctx.write(bufAck);
            ctx.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     *  写入参数
     * @param deviceId      设备号
     * @param parameters    待写入的参数
     * @return
     */
    public boolean writeParam(int deviceId, List<ParamItem> parameters) {
        try {
            if (!deviceChannel.containsKey(deviceId))
                return false;
            ChannelHandlerContext ctx = deviceChannel.get(deviceId);
            byte[] data = Command.WriteParam(deviceId, parameters);
            ByteBuf bufAck = ctx.alloc().buffer();
            bufAck.writeBytes(data);
            ctx.write(bufAck);
            ctx.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     *  透传
     * @param deviceId      设备号
     * @param hexData      待透传的数据HEX值
     * @return
     */
    public boolean trans(int deviceId, String hexData) {
        try {
            if (!deviceChannel.containsKey(deviceId))
                return false;
            ChannelHandlerContext ctx = deviceChannel.get(deviceId);
            byte[] data = Command.Trans(deviceId, hexData);
            ByteBuf bufAck = ctx.alloc().buffer();
            bufAck.writeBytes(data);
            ctx.write(bufAck);
            ctx.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 数据通知监听器的实现
     * @param data      消息实体
     * @param ctx       通道上下文
     */
    private void notifyListeners(IData data, ChannelHandlerContext ctx) {
        // With no listener ever added, frames are still acknowledged, but nothing is delivered.
        if (dataListeners == null) {
            return;
        }
        Iterator<IDataListener> iter = dataListeners.iterator();
        while (iter.hasNext()) {
            IDataListener listener = iter.next();
            // Dispatch matches the exact runtime class name, so a subclass of one of these types
            // would match no case. Types with no case here, such as HeartbeatData, reach no
            // listener, although channelRead has already refreshed their mapping and sent their
            // ack.
            switch (data.getClass().getName()) {
                case "com.dornera.sdk.netdevice.TimmingAck":
                    listener.receiveTimmingAck((TimmingAck) data);
                    break;
                case "com.dornera.sdk.netdevice.TelecontrolAck":
                    listener.receiveTelecontrolAck((TelecontrolAck) data);
                    break;
                case "com.dornera.sdk.netdevice.StoreData":
                    listener.receiveStoreData((StoreData) data);
                    break;
                case "com.dornera.sdk.netdevice.RealTimeData":
                    listener.receiveRealtimeData((RealTimeData) data);
                    break;
                case "com.dornera.sdk.netdevice.LoginData":
                    listener.receiveLoginData((LoginData) data);
                    break;
                case "com.dornera.sdk.netdevice.ParamData":
                    listener.receiveParam((ParamData) data);
                    break;
                case "com.dornera.sdk.netdevice.ParamIdsData":
                    listener.receiveParamIds((ParamIdsData) data);
                    break;
                case "com.dornera.sdk.netdevice.WriteParamAck":
                    listener.receiveWriteParamAck((WriteParamAck) data);
                    break;
                case "com.dornera.sdk.netdevice.TransDataAck":
                    listener.receiveTransDataAck((TransDataAck) data);
                    break;
            }
        }
    }

    /**
     * 收据处理器
     */
    class InboundHandler extends ChannelInboundHandlerAdapter {
        /**
         * Called once per decoded frame. The frame is copied out, parsed, used to refresh the
         * device-to-connection mapping, acknowledged when Command has an ack for it, and then
         * passed to the listeners.
         */
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            try {
                // The frame decoder ahead of this handler delivers msg as a ByteBuf holding one
                // complete frame.
                ByteBuf buf = (ByteBuf) msg;
                byte[] req = new byte[buf.readableBytes()];
                buf.readBytes(req);
                IData data = Resolver.Convert(req);
                // An unrecognised mark code yields null, and the connection is dropped instead of
                // being registered.
                if (data == null) {
                    ctx.close();
                    return;
                }
                // Each device id keeps only its latest connection, so a different earlier one is
                // closed and replaced. Removal in channelInactive is by value, so once the entry
                // points at the new context, closing the old connection cannot remove it.
                if (deviceChannel.containsKey(data.getDeviceId())) {
                    ChannelHandlerContext old = deviceChannel.get(data.getDeviceId());
                    if (old != ctx) {
                        old.close();
                        deviceChannel.put(data.getDeviceId(), ctx);
                    }
                } else {
                    deviceChannel.put(data.getDeviceId(), ctx);
                }

                // Command decides which frames get an ack. A null result sends nothing, but the
                // listeners are still notified.
                byte[] ack = Command.getAck(data);
                if (ack != null) {
                    ByteBuf bufAck = ctx.alloc().buffer();
                    bufAck.writeBytes(ack);
                    ctx.write(bufAck);
                    ctx.flush();
                }
                notifyListeners(data, ctx);
            } finally {
                // The decoded frame is reference-counted, so it is released here even when parsing
                // or a listener throws; such an exception then reaches exceptionCaught.
                ReferenceCountUtil.release(msg);
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            // Removes the entry whose value is this context, so a device's mapping disappears when
            // its connection drops. A connection that never sent a valid frame has no entry, and
            // nothing changes.
            deviceChannel.values().remove(ctx);
            super.channelInactive(ctx);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            // Any pipeline error, including an out-of-range read in a parser, closes the
            // connection, and channelInactive then clears its mapping.
            ctx.close();
        }
    }
}
