// Stand-in for Minecraft's ClientConnection (class_2535): one end of an in-memory connection. Packets
// are written as bytes with the sending phase's codec and read back at the other end with its own.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class class_2535 extends SimpleChannelInboundHandler<class_2596<?>> {
    private final class_2598 field_11643;
    private final boolean local;
    private class_2535 peer;
    private volatile class_9127<?> outbound;
    private volatile class_9127<?> inbound;
    private volatile class_2547 listener;
    private volatile boolean open = true;
    /** The netty channel, when the connection is a handler in one rather than one end of a pair. */
    private volatile io.netty.channel.Channel channel;
    /** The socket's output, when the other end is a game in another process. */
    private volatile java.io.DataOutputStream socket;
    /** The payload channels the other end has said it takes. */
    public final Set<class_2960> channels = ConcurrentHashMap.newKeySet();

    public class_2535(class_2598 side) {
        this(side, true);
    }

    private class_2535(class_2598 side, boolean local) {
        this.field_11643 = side;
        this.local = local;
    }

    /** A joined pair: the server's end first, then the client's. */
    public static class_2535[] pair(boolean local) {
        class_2535 server = new class_2535(class_2598.field_11941, local);
        class_2535 client = new class_2535(class_2598.field_11942, local);
        server.peer = client;
        client.peer = server;
        return new class_2535[]{server, client};
    }

    /**
     * One end of a connection over a socket: each packet goes as its length and its bytes, written
     * and read with the same codecs as the in-memory pair. A thread reads what arrives.
     */
    public static class_2535 socket(class_2598 side, java.net.Socket s) throws java.io.IOException {
        class_2535 c = new class_2535(side, false);
        c.socket = new java.io.DataOutputStream(new java.io.BufferedOutputStream(s.getOutputStream()));
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.BufferedInputStream(s.getInputStream()));
        Thread reader = new Thread(() -> {
            try (s) {
                while (c.open) {
                    byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    c.receive(Unpooled.wrappedBuffer(bytes));
                }
            } catch (java.io.IOException e) {
                // The other end went away.
            } catch (RuntimeException e) {
                // A packet that doesn't read ends the connection, as in the game.
                e.printStackTrace();
            }
            c.method_10747(class_2561.method_43470("Disconnected"));
        }, "Connection reader");
        reader.setDaemon(true);
        reader.start();
        return c;
    }

    public class_2598 side() { return field_11643; }
    public boolean method_10756() { return local; }
    public boolean method_10758() { return open && (channel == null || channel.isOpen()); }

    @Override
    public void channelActive(ChannelHandlerContext ctx) { channel = ctx.channel(); }
    public class_2547 method_10744() { return listener; }
    /**
     * Gives a fixed loopback address whose port, 0 or 25565, depends only on the local flag, where
     * the game reports the channel's real remote address.
     */
    public SocketAddress method_10755() { return new InetSocketAddress("127.0.0.1", local ? 0 : 25565); }

    public void method_56329(class_9127<?> state) { outbound = state; }

    public void method_56330(class_9127<?> state, class_2547 listener) {
        listenAs(state, listener);
    }

    /**
     * Sets the inbound phase and listener without the game's own hooks: the end of a player's
     * connection whose game runs elsewhere (the launcher's printing clients) uses it.
     */
    public void listenAs(class_9127<?> state, class_2547 listener) {
        inbound = state;
        this.listener = listener;
    }

    public void method_10743(class_2596<?> packet) { method_52906(packet, null, true); }

    /** Sends a packet: encoded here with the outbound phase, decoded at the other end. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void method_52906(class_2596<?> packet, class_7648 callbacks, boolean flush) {
        // The callbacks and flush arguments are ignored here. On a pair, the packet is encoded,
        // decoded and handled by the other end's listener on the sending thread before this
        // returns, where the game queues packets on its netty channel.
        if (!open) return;
        if (peer == null && socket == null) {
            if (channel != null) channel.writeAndFlush(packet);
            return;
        }
        ByteBuf buf = Unpooled.buffer();
        try {
            outbound.comp_2236().encode(buf, packet);
            if (peer != null) peer.receive(buf);
            else write(buf);
        } finally {
            buf.release();
        }
    }

    private void write(ByteBuf buf) {
        synchronized (socket) {
            try {
                socket.writeInt(buf.readableBytes());
                buf.readBytes(socket, buf.readableBytes());
                socket.flush();
            } catch (java.io.IOException e) {
                method_10747(class_2561.method_43470("Disconnected"));
            }
        }
    }

    private void receive(ByteBuf buf) {
        class_2596<?> packet = inbound.comp_2236().decode(buf);
        if (buf.isReadable()) throw new IllegalStateException("Packet " + packet.method_65080().comp_2231() + " left " + buf.readableBytes() + " bytes unread");
        method_10770(null, packet);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, class_2596<?> packet) { method_10770(ctx, packet); }

    /** A packet arrived: its listener handles it. */
    protected void method_10770(ChannelHandlerContext ctx, class_2596<?> packet) {
        class_2547 l = listener;
        if (l != null && open) l.handle(packet);
    }

    /**
     * The reason is not kept for the listener here and only passes on to the peer, where the game
     * stores it for the listener's disconnect handling.
     */
    public void method_10747(class_2561 reason) {
        if (!open) return;
        open = false;
        if (channel != null) channel.close();
        if (socket != null) {
            try {
                socket.close();
            } catch (java.io.IOException e) {
                // closed already
            }
        }
        channelInactive(null);
        if (peer != null) peer.method_10747(reason);
    }

    /** The connection has closed. */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        if (listener instanceof Closing c) c.closed();
    }

    /** A listener that hears of the connection closing. */
    public interface Closing {
        void closed();
    }
}
