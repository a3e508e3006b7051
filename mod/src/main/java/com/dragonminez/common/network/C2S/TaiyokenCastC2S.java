/*
 * Blinds living entities near a caster who face them, when a player casts the Taiyoken from the
 * slot the server has recorded as selected. The message carries no data. handle() first checks
 * that the sender can act and is not stunned. It then checks that the selected slot holds
 * "taiyoken" and that the technique is unlocked and off cooldown. Only then does it blind each
 * facing victim, send a flash message to the players among them, start the cooldown and sync the
 * caster's stats.
 */
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.network.S2C.TaiyokenBlindS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.TechniqueData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * Casts the Taiyoken of the selected slot (see {@link SelectTechniqueSlotC2S}): every living
 * entity near the caster that faces it is blinded for a while, players also by a flash on their
 * screen. The technique then cools down.
 */
public class TaiyokenCastC2S {
    private static final String TAIYOKEN = "taiyoken";
    private static final double RADIUS = 12.0D;
    /**
     * 60 ticks is three seconds at 20 ticks per second; the client flash gets the same length.
     */
    private static final int BLIND_TICKS = 60;
    /** How directly a victim must look at the caster: the cosine of the widest angle. */
    private static final double FACING = 0.5D;

    public TaiyokenCastC2S() {
    }

    /**
     * Writes nothing, because everything the cast needs is read from server state.
     */
    public static void encode(TaiyokenCastC2S msg, FriendlyByteBuf buf) {
    }

    public static TaiyokenCastC2S decode(FriendlyByteBuf buf) {
        return new TaiyokenCastC2S();
    }

    public static void handle(TaiyokenCastC2S msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null || !player.m_6084_() || player.m_5833_()) return;
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (data == null || data.getStatus().isStunned()) return;
            int slot = SelectTechniqueSlotC2S.selected(player);
            String[] slots = data.getTechniques().getEquippedSlots();
            if (slot < 0 || slot >= slots.length || !TAIYOKEN.equals(slots[slot])) return;
            TechniqueData technique = data.getTechniques().getUnlockedTechniques().get(TAIYOKEN);
            if (technique == null) return;
            String cooldown = "TechniqueCooldown_" + TAIYOKEN;
            if (data.getCooldowns().hasCooldown(cooldown)) return;
            Vec3 eyes = player.m_146892_();
            // Candidates come from a search sized by RADIUS; its filter leaves out the caster and
            // any entity that fails the same checks the caster passed.
            for (LivingEntity victim : player.m_284548_().m_6443_(LivingEntity.class,
                    player.m_20191_().m_82400_(RADIUS), e -> e != player && e.m_6084_() && !e.m_5833_())) {
                Vec3 toCaster = eyes.m_82546_(victim.m_146892_());
                // The search area is not a sphere, so each candidate's eye-to-eye distance is
                // checked again: a squared distance above RADIUS squared, 144, is skipped.
                if (toCaster.m_82556_() > RADIUS * RADIUS) continue;
                // With FACING 0.5, a victim looking more than 60 degrees away from the caster's
                // eyes is skipped. When the two eye positions almost coincide, the direction
                // cannot be normalized, so the check is skipped and the victim is blinded.
                if (toCaster.m_82556_() > 1.0E-6D && victim.m_20154_().m_82526_(toCaster.m_82541_()) < FACING) continue;
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19610_, BLIND_TICKS, 0));
                if (victim instanceof ServerPlayer blinded) {
                    NetworkHandler.sendToPlayer(new TaiyokenBlindS2C(BLIND_TICKS), blinded);
                }
            }
            // The cooldown is set even when nobody was blinded, and a technique cooldown of 0 or
            // below still gives 1.
            data.getCooldowns().setCooldown(cooldown, Math.max(1, technique.getCooldown()));
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        });
        ctx.get().setPacketHandled(true);
    }
}
