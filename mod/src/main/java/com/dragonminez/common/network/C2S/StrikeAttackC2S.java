/*
 * Lands the strike technique from the selected slot on the entity the client names. On the server
 * thread, handle reads the slot last stored by SelectTechniqueSlotC2S and finds the technique
 * equipped there. A chain of checks follows: attack allowed, strike type, cooldown, a live and
 * eligible target, reach, then a cancellable event. Only after all of them does it deal damage and
 * start the cooldown. Any failed check returns without spending anything.
 */
package com.dragonminez.common.network.C2S;

import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.MainDamageTypes;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.StrikeAttackData;
import com.dragonminez.common.stats.techniques.TechniqueData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkEvent;

/**
 * Casts the strike technique of the selected slot (see {@link SelectTechniqueSlotC2S}) at the
 * entity the client aims at: it lands with the player's strike damage when the target is in
 * reach, and the technique then cools down.
 */
public class StrikeAttackC2S {
    /** Reach a strike has beyond the player's melee reach. */
    private static final double EXTRA_REACH = 1.0D;

    /**
     * Network id of the target entity; a negative value means no target and fails the
     * living-entity check.
     */
    private final int targetId;

    public StrikeAttackC2S(int targetId) {
        this.targetId = targetId;
    }

    public static void encode(StrikeAttackC2S msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.targetId);
    }

    public static StrikeAttackC2S decode(FriendlyByteBuf buf) {
        return new StrikeAttackC2S(buf.readInt());
    }

    public static void handle(StrikeAttackC2S msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null || !PlayerAttackHelper.canAttack(player)) return;
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (data == null) return;
            // Gives -1 when no slot was ever selected, and the bounds check below turns that into
            // a silent return.
            int slot = SelectTechniqueSlotC2S.selected(player);
            String[] slots = data.getTechniques().getEquippedSlots();
            if (slot < 0 || slot >= slots.length) return;
            // Gives null when the equipped id is not among the unlocked techniques, and the
            // instanceof check below then fails.
            TechniqueData technique = data.getTechniques().getUnlockedTechniques().get(slots[slot]);
            if (!(technique instanceof StrikeAttackData strike)) return;
            // The cooldown key is built from the technique id, so each strike technique cools down
            // on its own.
            String cooldown = "TechniqueCooldown_" + strike.getId();
            if (data.getCooldowns().hasCooldown(cooldown)) return;
            Entity entity = msg.targetId < 0 ? null : player.m_9236_().m_6815_(msg.targetId);
            if (!(entity instanceof LivingEntity target) || !target.m_6084_()
                    || !ChampionsCombatEligibility.canTarget(player, target)) return;
            double reach = PlayerAttackHelper.getEffectiveAttackRange(player, PlayerAttackHelper.DEFAULT_RANGE) + EXTRA_REACH;
            // The value is compared with reach squared; for example an effective range of 3.0 plus
            // EXTRA_REACH gives 4.0, so the limit is 16.0 and a value of 17 is refused.
            if (player.m_20280_(target) > reach * reach) return;
            // A listener may refuse the cast; nothing is spent then.
            if (MinecraftForge.EVENT_BUS.post(new DMZEvent.StrikeAttackCastEvent(player, strike))) return;
            target.m_6469_(MainDamageTypes.strikeAttack(player.m_284548_(), player, strike.getId()), data.getStrikeDamageExact().floatValue());
            // With a configured cooldown of 0 this still sets 1, so the next cast always meets a
            // cooldown check.
            data.getCooldowns().setCooldown(cooldown, Math.max(1, strike.getCooldown()));
            // The cooldown change is sent only to the caster, not to players tracking them.
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        });
        ctx.get().setPacketHandled(true);
    }
}
