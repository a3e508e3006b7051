/*
 * Carries one server player's stats to clients, tagged with the player's entity id, UUID and a
 * revision number. The player constructors take the revision from PlayerSyncRevision.next and
 * build the NBT with snapshot, which adds a tutorial-practice entry to the saved stats. decode
 * rebuilds the packet through the four-value constructor, so encode and decode must keep the same
 * field order. handle hands the fields to ClientPacketHandler on the client's main thread.
 */
package com.dragonminez.common.network.S2C;

import com.dragonminez.champions.api.numeric.TutorialAttributePractice;
import com.dragonminez.common.network.ClientPacketHandler;
import com.dragonminez.common.network.PlayerSyncRevision;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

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

    public StatsSyncS2C(ServerPlayer player) {
        this(player, PlayerSyncRevision.next(player));
    }

    public StatsSyncS2C(ServerPlayer player, long revision) {
        this.playerId = player.m_19879_();
        this.playerUuid = player.m_20148_();
        // Clamped to at least 1, so a packet built from a live player never carries the revision 0
        // that the id-only constructor uses.
        this.revision = Math.max(1L, revision);
        this.nbt = snapshot(player);
    }

	/**
	 * If the player has no stats capability, an empty CompoundTag is sent instead of failing.
	 */
	public static CompoundTag snapshot(ServerPlayer player) {
		return StatsProvider.get(StatsCapability.INSTANCE, player)
				.map(data -> {
					CompoundTag snapshot = data.save();
					snapshot.m_128365_("TutorialAttributePractice",
							TutorialAttributePractice.snapshot(player, data));
					return snapshot;
				}).orElseGet(CompoundTag::new);
	}

    public StatsSyncS2C(int playerId, CompoundTag nbt) {
        // For callers that only have an entity id: revision is 0 and the UUID is all zeros.
        this(playerId, new UUID(0L, 0L), 0L, nbt);
    }

    public StatsSyncS2C(int playerId, UUID playerUuid, long revision, CompoundTag nbt) {
        this.playerId = playerId;
        // A null UUID is replaced so encode never writes null.
        this.playerUuid = playerUuid == null ? new UUID(0L, 0L) : playerUuid;
        // Negative revisions from the wire are clamped to 0.
        this.revision = Math.max(0L, revision);
        this.nbt = nbt;
    }

    /**
     * Write order is id, UUID, revision, NBT, and decode reads them back in exactly this order.
     */
    public static void encode(StatsSyncS2C msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.playerId);
        buf.m_130077_(msg.playerUuid);
        buf.m_130103_(msg.revision);
        buf.m_130079_(msg.nbt);
    }

    public static StatsSyncS2C decode(FriendlyByteBuf buf) {
        return new StatsSyncS2C(buf.readInt(), buf.m_130259_(), buf.m_130258_(), buf.m_130260_());
    }

    public static void handle(StatsSyncS2C msg, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() ->
				DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
						ClientPacketHandler.handleStatsSyncPacket(msg.playerId, msg.playerUuid, msg.revision, msg.nbt)
				)
		);
		// Marked handled at once, even though the queued work runs later on the main thread.
		ctx.get().setPacketHandled(true);
	}
}
