package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.Techniques;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Puts a learned technique in a technique slot (an empty id clears the slot). A technique already
 * in another slot swaps places with what the slot held. The player gets the resulting slots back
 * either way.
 */
public class EquipTechniqueC2S {
    private static final int ID_CAP = 128;

    private final int slot;
    private final String techniqueId;

    public EquipTechniqueC2S(int slot, String techniqueId) {
        this.slot = slot;
        this.techniqueId = techniqueId == null ? "" : techniqueId;
    }

    /**
     * The write order must match the read order in decode.
     */
    public static void encode(EquipTechniqueC2S msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.slot);
        buf.m_130072_(msg.techniqueId, ID_CAP);
    }

    public static EquipTechniqueC2S decode(FriendlyByteBuf buf) {
        return new EquipTechniqueC2S(buf.m_130242_(), buf.m_130136_(ID_CAP));
    }

    public static void handle(EquipTechniqueC2S msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (data == null || !data.getStatus().isHasCreatedCharacter()) return;
            Techniques techniques = data.getTechniques();
            // The slots do not change under a technique being charged or cast.
            if (!techniques.isTechniqueCharging() && !techniques.isTechniqueChargeActive()) {
                techniques.equipOrSwapTechnique(msg.slot, msg.techniqueId);
            }
            NetworkHandler.sendToPlayer(new ProgressionSyncS2C(player), player);
        });
        ctx.get().setPacketHandled(true);
    }
}
