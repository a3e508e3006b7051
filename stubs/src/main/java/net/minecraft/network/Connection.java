// Stand-in for the game (Minecraft): a player's connection; its channel is an in-memory netty channel, nothing is sent
// over a network.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;
import net.minecraft.network.protocol.PacketFlow;

public class Connection {
	private final PacketFlow receiving;
	private final EmbeddedChannel channel = new EmbeddedChannel();

	public Connection(PacketFlow receiving) {
		this.receiving = receiving;
	}

	public Channel channel() {
		return channel;
	}

	public PacketFlow m_178313_() {
		return receiving;
	}

	public boolean m_129536_() {
		return channel.isOpen();
	}

	public boolean isConnected() {
		return m_129536_();
	}

	public boolean m_129531_() {
		return true;
	}

	public boolean isMemoryConnection() {
		return m_129531_();
	}
}
