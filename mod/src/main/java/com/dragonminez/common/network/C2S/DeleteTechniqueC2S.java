package com.dragonminez.common.network.C2S;

import com.dragonminez.champions.combat.ChampionsUltimateAttacks;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.dragonminez.common.stats.techniques.Techniques;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The delete button of the technique menu. A technique made in the editor is forgotten; an
 * ultimate or a predefined technique only leaves its slots, as it was earned and is kept.
 */
public class DeleteTechniqueC2S {
    private static final int ID_CAP = 128;

    private final String techniqueId;

    public DeleteTechniqueC2S(String techniqueId) {
        this.techniqueId = techniqueId == null ? "" : techniqueId;
    }

    public static void encode(DeleteTechniqueC2S msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.techniqueId, ID_CAP);
    }

    public static DeleteTechniqueC2S decode(FriendlyByteBuf buf) {
        return new DeleteTechniqueC2S(buf.m_130136_(ID_CAP));
    }

    public static void handle(DeleteTechniqueC2S msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null || msg.techniqueId.isEmpty()) return;
            apply(player, msg.techniqueId);
            NetworkHandler.sendToPlayer(new ProgressionSyncS2C(player), player);
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * What the button does to the player's techniques: takes the technique out of every slot and,
     * for an editor technique, forgets it. True only when a technique was deleted.
     */
    public static boolean apply(ServerPlayer player, String techniqueId) {
        if (player == null || techniqueId == null || techniqueId.isEmpty()) return false;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return false;
        Techniques techniques = data.getTechniques();
        String[] slots = techniques.getEquippedSlots();
        for (int i = 0; i < slots.length; i++) {
            if (techniqueId.equals(slots[i])) techniques.equipTechnique(i, "");
        }
        if (ChampionsUltimateAttacks.isUltimate(techniqueId) || PredefinedTechniques.REGISTRY.containsKey(techniqueId)) {
            return false;
        }
        if (!techniques.hasPersonalTechnique(techniqueId)) return false;
        techniques.removeTechnique(techniqueId);
        return true;
    }
}
