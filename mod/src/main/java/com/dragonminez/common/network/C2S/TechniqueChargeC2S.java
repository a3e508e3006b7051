/*
 * Starts and releases the charge of a ki technique for the sending player. start() and
 * setHolding() build the two kinds of message, and encode and decode carry the same four fields
 * for both kinds. handle() dispatches on the kind. START runs the private start() checks and
 * begins the charge. HOLDING with holding false ends a charge that is marked as held. Both
 * outcomes are announced through TechniqueChargeSyncS2C to the player and to everyone tracking
 * them.
 */
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.TechniqueChargeSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.dragonminez.common.stats.techniques.TechniqueData;
import com.dragonminez.common.stats.techniques.Techniques;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkEvent;

/**
 * The charge of a ki technique: {@link #start} begins charging the technique of a slot at an
 * aimed entity (-1 for none); {@link #setHolding} tells whether the key is still held, and its
 * release lets the charge go.
 */
public class TechniqueChargeC2S {

    private enum Kind {
        START,
        HOLDING
    }

    private final Kind kind;
    private final int slot;
    private final int targetId;
    private final boolean holding;

    private TechniqueChargeC2S(Kind kind, int slot, int targetId, boolean holding) {
        this.kind = kind;
        this.slot = slot;
        this.targetId = targetId;
        this.holding = holding;
    }

    public static TechniqueChargeC2S start(int slot, int targetId) {
        return new TechniqueChargeC2S(Kind.START, slot, targetId, true);
    }

    /**
     * Slot and target are filled with -1 because the HOLDING path reads only the holding flag.
     */
    public static TechniqueChargeC2S setHolding(boolean holding) {
        return new TechniqueChargeC2S(Kind.HOLDING, -1, -1, holding);
    }

    /**
     * The write order must match the read order in decode.
     */
    public static void encode(TechniqueChargeC2S msg, FriendlyByteBuf buf) {
        // Kind, slot, target id and holding flag are written for both kinds, so decode never needs
        // to branch.
        buf.m_130068_(msg.kind);
        buf.m_130130_(msg.slot);
        buf.writeInt(msg.targetId);
        buf.writeBoolean(msg.holding);
    }

    public static TechniqueChargeC2S decode(FriendlyByteBuf buf) {
        return new TechniqueChargeC2S(buf.m_130066_(Kind.class), buf.m_130242_(), buf.readInt(), buf.readBoolean());
    }

    public static void handle(TechniqueChargeC2S msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (data == null || !data.getStatus().isHasCreatedCharacter()) return;
            Techniques techniques = data.getTechniques();
            if (msg.kind == Kind.START) {
                start(player, data, techniques, msg.slot);
            } else if (!msg.holding && techniques.isChargeHolding()) {
                // The key is let go: the charge ends there.
                techniques.clearTechniqueCharge();
                // Sends percent 0 with charging false; on the client, handleTechniqueChargeSync
                // then clears both charge flags and the percent.
                NetworkHandler.sendToTrackingEntityAndSelf(new TechniqueChargeSyncS2C(player.m_19879_(), 0.0F, false), player);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    private static void start(ServerPlayer player, StatsData data, Techniques techniques, int slot) {
        if (!player.m_6084_() || player.m_5833_() || data.getStatus().isStunned()) return;
        // A second start while a charge is running or active is ignored, not restarted.
        if (techniques.isTechniqueCharging() || techniques.isTechniqueChargeActive()) return;
        String[] slots = techniques.getEquippedSlots();
        if (slot < 0 || slot >= slots.length || slots[slot] == null || slots[slot].isEmpty()) return;
        String id = slots[slot];
        TechniqueData technique = techniques.getUnlockedTechniques().get(id);
        // An equipped id missing from the unlocked map still resolves through the predefined
        // registry, so a predefined ki attack needs no unlock entry to start here.
        if (technique == null) technique = PredefinedTechniques.REGISTRY.get(id);
        // Only ki attacks charge; any other technique in the slot, or an id found in neither map,
        // ends here.
        if (!(technique instanceof KiAttackData attack)) return;
        // Uses the same key shape as TaiyokenCastC2S: "TechniqueCooldown_" followed by the
        // technique id.
        if (data.getCooldowns().hasCooldown("TechniqueCooldown_" + id)) return;
        // A listener may refuse the cast; no charge begins then.
        if (MinecraftForge.EVENT_BUS.post(new DMZEvent.KiAttackCastEvent(player, attack))) return;
        techniques.startTechniqueCharge(id);
        // An instant-cast attack starts with holding false, so a later release message finds
        // nothing held and leaves its charge alone; any other attack waits for the release.
        techniques.setChargeHolding(!attack.isInstantCast());
        NetworkHandler.sendToTrackingEntityAndSelf(new TechniqueChargeSyncS2C(player.m_19879_(), 0.0F, true), player);
    }
}
