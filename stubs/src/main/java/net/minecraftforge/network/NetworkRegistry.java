// Stand-in for Forge's network: creates the mod's message channels.
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {

	/** The version a side reports for a channel it does not have. */
	private static final String ABSENT = "ABSENT";

	private NetworkRegistry() {
	}

	public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
			Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
		return new SimpleChannel(name, networkProtocolVersion.get());
	}

	public static Predicate<String> acceptMissingOr(String protocolVersion) {
		return v -> protocolVersion.equals(v) || ABSENT.equals(v);
	}

	public static class ChannelBuilder {

		private ResourceLocation channelName;
		private Supplier<String> networkProtocolVersion = () -> "1";
		private Predicate<String> clientAcceptedVersions = v -> true;
		private Predicate<String> serverAcceptedVersions = v -> true;

		public static ChannelBuilder named(ResourceLocation channelName) {
			ChannelBuilder builder = new ChannelBuilder();
			builder.channelName = channelName;
			return builder;
		}

		public ChannelBuilder networkProtocolVersion(Supplier<String> networkProtocolVersion) {
			this.networkProtocolVersion = networkProtocolVersion;
			return this;
		}

		public ChannelBuilder clientAcceptedVersions(Predicate<String> clientAcceptedVersions) {
			this.clientAcceptedVersions = clientAcceptedVersions;
			return this;
		}

		public ChannelBuilder serverAcceptedVersions(Predicate<String> serverAcceptedVersions) {
			this.serverAcceptedVersions = serverAcceptedVersions;
			return this;
		}

		public SimpleChannel simpleChannel() {
			return newSimpleChannel(channelName, networkProtocolVersion, clientAcceptedVersions, serverAcceptedVersions);
		}
	}
}
