/*
 * Sends only the character-appearance part of a player's stats to clients, with the same entity
 * id, UUID and revision header as the other player sync packets. The player constructors draw a
 * revision from PlayerSyncRevision.next and save the character data under "Character". decode
 * rebuilds through the four-value constructor in encode's field order. handle forwards the fields
 * to ClientPacketHandler.handleAppearanceSyncPacket on the client's main thread.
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

public class AppearanceSyncS2C {
    private final int playerId;
    private final UUID playerUuid;
    private final long revision;
    private final CompoundTag nbt;

    public AppearanceSyncS2C(ServerPlayer player) {
        this(player, PlayerSyncRevision.next(player));
    }

    public AppearanceSyncS2C(ServerPlayer player, long revision) {
        this.playerId = player.m_19879_();
        this.playerUuid = player.m_20148_();
        // Kept at 1 or more, so a revision of 0 only comes from the id-only constructor or from
        // the wire.
        this.revision = Math.max(1L, revision);
        // Created before the capability lookup, so a player without stats data still sends an
        // empty compound rather than null.
        this.nbt = new CompoundTag();
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
            // Only the character section is saved here, not the whole stats data that StatsSyncS2C
            // sends.
            nbt.m_128365_("Character", data.getCharacter().save());
        });
    }

    public AppearanceSyncS2C(int playerId, CompoundTag nbt) {
        this(playerId, new UUID(0L, 0L), 0L, nbt);
    }

    public AppearanceSyncS2C(int playerId, UUID playerUuid, long revision, CompoundTag nbt) {
        this.playerId = playerId;
        // A null UUID is replaced so encode never writes null.
        this.playerUuid = playerUuid == null ? new UUID(0L, 0L) : playerUuid;
        this.revision = Math.max(0L, revision);
        this.nbt = nbt;
    }

    /**
     * Field order must match decode: id, UUID, revision, then NBT.
     */
    public static void encode(AppearanceSyncS2C msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.playerId);
        buf.m_130077_(msg.playerUuid);
        buf.m_130103_(msg.revision);
        buf.m_130079_(msg.nbt);
    }

    public static AppearanceSyncS2C decode(FriendlyByteBuf buf) {
        return new AppearanceSyncS2C(buf.readInt(), buf.m_130259_(), buf.m_130258_(), buf.m_130260_());
    }

    public static void handle(AppearanceSyncS2C msg, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() ->
				DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
						ClientPacketHandler.handleAppearanceSyncPacket(msg.playerId, msg.playerUuid, msg.revision, msg.nbt)
				)
		);
		ctx.get().setPacketHandled(true);
	}
}
