package com.dragonminez.common.network.S2C;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Whether a player flies, for the clients that animate that player (the flight pose instead of
 * the walking one).
 */
public class PlayerAnimationsSync {
    private final UUID playerUuid;
    private final boolean flying;

    public PlayerAnimationsSync(UUID playerUuid, boolean flying) {
        this.playerUuid = playerUuid == null ? new UUID(0L, 0L) : playerUuid;
        this.flying = flying;
    }

    /**
     * The write order must match the read order in decode.
     */
    public static void encode(PlayerAnimationsSync msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.playerUuid);
        buf.writeBoolean(msg.flying);
    }

    public static PlayerAnimationsSync decode(FriendlyByteBuf buf) {
        return new PlayerAnimationsSync(buf.m_130259_(), buf.readBoolean());
    }

    public static void handle(PlayerAnimationsSync msg, Supplier<NetworkEvent.Context> ctx) {
        // A client player's IPlayerAnimatable reads its flight from the player's synced stats
        // (FlySkillEvent.isFlying), so the flag is received and dropped.
        ctx.get().setPacketHandled(true);
    }
}
