// Stand-in for the game (Minecraft): a player's connection, a handler on an in-memory netty channel. Nothing goes over
// a network: packets sent are written to the channel it is bound to (if any), where they stay to be read back.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
	private static final java.util.concurrent.atomic.AtomicInteger CONNECTIONS = new java.util.concurrent.atomic.AtomicInteger();
	private final java.net.SocketAddress address;
	private Channel channel;

	/**
	 * Each connection comes from an address of its own, as clients on other machines do: one of the range set aside
	 * for network tests (198.18.0.0/15), by the order connections are made.
	 */
	public Connection(PacketFlow receiving) {
		int n = CONNECTIONS.incrementAndGet();
		try {
			this.address = new java.net.InetSocketAddress(java.net.InetAddress.getByAddress(new byte[]{(byte) 198, (byte) (18 + (n >> 16 & 1)), (byte) (n >> 8), (byte) n}), 50000 + (n & 0x3FFF));
		} catch (java.net.UnknownHostException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The address of the other end. */
	public java.net.SocketAddress m_129523_() {
		return address;
	}

	/** Bound to the channel it was added to. */
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		super.channelActive(ctx);
		this.channel = ctx.channel();
	}

	/** Packets coming in are not handled here. */
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Packet<?> packet) {
	}

	/** The channel it is bound to; one in memory of its own if it was added to none. */
	public Channel channel() {
		if (channel == null) new EmbeddedChannel(this);
		return channel;
	}

	/** Stand-in use: writes the packet to the channel, if it is bound to an open one. */
	public void send(Packet<?> packet) {
		if (channel != null && channel.isOpen()) channel.writeAndFlush(packet);
	}

	public boolean m_129536_() {
		return channel().isOpen();
	}

}
