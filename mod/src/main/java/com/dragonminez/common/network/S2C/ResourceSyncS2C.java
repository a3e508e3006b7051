/*
 * Sends a player's resources and status sections to clients, with the same entity id, UUID and
 * revision header as the stats and appearance sync packets. The player constructors draw a
 * revision from PlayerSyncRevision.next and store the two sections under "Resources" and "Status".
 * decode rebuilds through the four-value constructor, reading fields in encode's order. handle
 * passes them to ClientPacketHandler.handleResourceSyncPacket on the client's main thread.
 */
package com.dragonminez.common.network.S2C;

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

public class ResourceSyncS2C {
    private final int playerId;
    private final UUID playerUuid;
    private final long revision;
    private final CompoundTag nbt;

    public ResourceSyncS2C(ServerPlayer player) {
        this(player, PlayerSyncRevision.next(player));
    }

    public ResourceSyncS2C(ServerPlayer player, long revision) {
        this.playerId = player.m_19879_();
        this.playerUuid = player.m_20148_();
        // At least 1, so revision 0 is left to the id-only constructor and to clamped wire values.
        this.revision = Math.max(1L, revision);
        // Empty unless the capability is present; a player without stats data sends an empty
        // compound.
        this.nbt = new CompoundTag();
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
            nbt.m_128365_("Resources", data.getResources().save());
			// Status travels with resources in the same packet, so both reach the client under one
			// revision.
			nbt.m_128365_("Status", data.getStatus().save());
        });
    }

    public ResourceSyncS2C(int playerId, CompoundTag nbt) {
        this(playerId, new UUID(0L, 0L), 0L, nbt);
    }

    public ResourceSyncS2C(int playerId, UUID playerUuid, long revision, CompoundTag nbt) {
        this.playerId = playerId;
        // A null UUID is replaced so encode never writes null.
        this.playerUuid = playerUuid == null ? new UUID(0L, 0L) : playerUuid;
        this.revision = Math.max(0L, revision);
        this.nbt = nbt;
    }

    /**
     * Id, UUID, revision, NBT: decode depends on this exact order.
     */
    public static void encode(ResourceSyncS2C msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.playerId);
        buf.m_130077_(msg.playerUuid);
        buf.m_130103_(msg.revision);
        buf.m_130079_(msg.nbt);
    }

    public static ResourceSyncS2C decode(FriendlyByteBuf buf) {
        return new ResourceSyncS2C(buf.readInt(), buf.m_130259_(), buf.m_130258_(), buf.m_130260_());
    }

    public static void handle(ResourceSyncS2C msg, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() ->
				DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
						ClientPacketHandler.handleResourceSyncPacket(msg.playerId, msg.playerUuid, msg.revision, msg.nbt)
				)
		);
		ctx.get().setPacketHandled(true);
	}
}
