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

/**
 * Sent after the server changes a player's progression (techniques, skills, trees, forms): the
 * player's saved stats tag, with the same id, UUID and revision header as the other player syncs,
 * applied on the client like a full stats sync.
 */
public class ProgressionSyncS2C {
    private final int playerId;
    private final UUID playerUuid;
    private final long revision;
    private final CompoundTag nbt;

    public ProgressionSyncS2C(ServerPlayer player) {
        this.playerId = player.m_19879_();
        this.playerUuid = player.m_20148_();
        this.revision = Math.max(1L, PlayerSyncRevision.next(player));
        // Without the capability, an empty tag is sent and changes nothing on the client.
        this.nbt = StatsProvider.get(StatsCapability.INSTANCE, player).map(data -> data.save())
                .orElseGet(CompoundTag::new);
    }

    private ProgressionSyncS2C(int playerId, UUID playerUuid, long revision, CompoundTag nbt) {
        this.playerId = playerId;
        this.playerUuid = playerUuid == null ? new UUID(0L, 0L) : playerUuid;
        this.revision = Math.max(0L, revision);
        this.nbt = nbt;
    }

    /**
     * The write order must match the read order in decode.
     */
    public static void encode(ProgressionSyncS2C msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.playerId);
        buf.m_130077_(msg.playerUuid);
        buf.m_130103_(msg.revision);
        buf.m_130079_(msg.nbt);
    }

    public static ProgressionSyncS2C decode(FriendlyByteBuf buf) {
        return new ProgressionSyncS2C(buf.readInt(), buf.m_130259_(), buf.m_130258_(), buf.m_130260_());
    }

    public static void handle(ProgressionSyncS2C msg, Supplier<NetworkEvent.Context> ctx) {
        // Main thread, client dist only.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        ClientPacketHandler.handleStatsSyncPacket(msg.playerId, msg.playerUuid, msg.revision, msg.nbt)
                )
        );
        ctx.get().setPacketHandled(true);
    }
}
