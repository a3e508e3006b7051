/*
 * Carries one player's entity id, UUID, sync revision and stats NBT from server to client. Built
 * from a ServerPlayer, it takes the next revision and snapshots the stats. encode writes the
 * fields and decode reads them back in that order, then handle passes them to the client handler.
 * The NBT may instead be supplied as pre-serialized bytes, which encode copies as they are.
 */
package com.dragonminez.common.network.S2C;

import com.dragonminez.champions.api.numeric.TutorialAttributePractice;
import com.dragonminez.common.network.ClientPacketHandler;
import com.dragonminez.common.network.PlayerSyncRevision;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import io.netty.buffer.Unpooled;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class StatsSyncS2C {
	private final int playerId;
	private final UUID playerUuid;
	private final long revision;
	private final CompoundTag nbt;
	private final byte[] encodedNbt;

	public StatsSyncS2C(ServerPlayer player) {
		this(player, PlayerSyncRevision.next(player));
	}

	public StatsSyncS2C(ServerPlayer player, long revision) {
		this.playerId = player.m_19879_();
		this.playerUuid = player.m_20148_();
		// Server-built packets clamp the revision to at least 1, while the general constructor
		// only clamps it to 0.
		this.revision = Math.max(1L, revision);
		this.nbt = StatsSyncS2C.snapshot(player);
		this.encodedNbt = null;
	}

	/** Builds the NBT snapshot of the player's stats, including the tutorial attribute practice state. */
	public static CompoundTag snapshot(ServerPlayer player) {
		// Without a stats capability the snapshot is an empty tag, not null.
		return StatsProvider.get(StatsCapability.INSTANCE, player).map((StatsData stats) -> {
			CompoundTag data = stats.save();
			data.m_128365_("TutorialAttributePractice", TutorialAttributePractice.snapshot(player, stats));
			return data;
		}).orElseGet(CompoundTag::new);
	}

	public StatsSyncS2C(int playerId, CompoundTag nbt) {
		this(playerId, new UUID(0L, 0L), 0L, nbt);
	}

	public StatsSyncS2C(int playerId, UUID playerUuid, long revision, CompoundTag nbt) {
		this(playerId, playerUuid, revision, nbt, null);
	}

	public StatsSyncS2C(int playerId, UUID playerUuid, long revision, CompoundTag nbt, byte[] encodedNbt) {
		this.playerId = playerId;
		// A null UUID becomes an all-zero one, so encode never writes null.
		this.playerUuid = playerUuid == null ? new UUID(0L, 0L) : playerUuid;
		this.revision = Math.max(0L, revision);
		this.nbt = nbt;
		this.encodedNbt = encodedNbt;
	}

	/**
	 * Serializes NBT to raw bytes, which encode writes as-is in place of the tag.
	 */
	public static byte[] encodeNbt(CompoundTag nbt) {
		FriendlyByteBuf nbtBuf = new FriendlyByteBuf(Unpooled.buffer());
		try {
			nbtBuf.m_130079_(nbt);
			// readableBytes equals the serialized tag's length, since nothing else was written to
			// this buffer.
			byte[] encoded = new byte[nbtBuf.readableBytes()];
			nbtBuf.readBytes(encoded);
			return encoded;
		} finally {
			// Released in finally, so the buffer is freed even if writing the tag throws.
			nbtBuf.release();
		}
	}

	public static void encode(StatsSyncS2C msg, FriendlyByteBuf buf) {
		buf.writeInt(msg.playerId);
		buf.m_130077_(msg.playerUuid);
		buf.m_130103_(msg.revision);
		// Bytes from encodeNbt match what the tag write below produces, so decode reads both forms
		// the same way.
		if (msg.encodedNbt != null) {
			buf.writeBytes(msg.encodedNbt);
		} else {
			buf.m_130079_(msg.nbt);
		}
	}

	public static StatsSyncS2C decode(FriendlyByteBuf buf) {
		return new StatsSyncS2C(buf.readInt(), buf.m_130259_(), buf.m_130258_(), buf.m_130260_());
	}

	public static void handle(StatsSyncS2C msg, Supplier<NetworkEvent.Context> ctx) {
		// enqueueWork runs this on the main thread, and DistExecutor calls the client handler only
		// on the client.
		ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> ClientPacketHandler.handleStatsSyncPacket(msg.playerId, msg.playerUuid, msg.revision, msg.nbt)));
		ctx.get().setPacketHandled(true);
	}
}
