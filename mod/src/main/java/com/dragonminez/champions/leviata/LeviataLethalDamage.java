/*
 * Delivers the single killing hit of a Leviata session under a thread-local permit and controls
 * how damage events treat that hit. execute sets the permit, damages the player with a new
 * leviata_void DamageSource, and removes the permit in finally. While the permit is set,
 * prepareHurt, finalAmount and legacyFinal recognise an event only when it carries that exact
 * source object, targets the permit's player and has TYPE. Each recognised event is checked again
 * through LeviataForge.validPermit, then either canceled or given full damage.
 */
package com.dragonminez.champions.leviata;

import com.dragonminez.champions.fauna.espaco.lugares.FaunaLuto;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ChampionsPostureService;
import com.dragonminez.common.numeric.ExactIncomingDamage;
import com.dragonminez.common.numeric.ExactNumericPolicy;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
//* Creates one session-specific permit and blocks every unscoped lethal event.
public final class LeviataLethalDamage {

    /**
     * ours() requires the source to have this damage type, dragonminez:leviata_void.
     */
    public static final ResourceKey<DamageType> TYPE =
            ResourceKey.m_135785_(Registries.f_268580_,
                    ResourceLocation.fromNamespaceAndPath("dragonminez",
                            "leviata_void"));

    /**
     * Records the hit at execute time: target, session, the exact DamageSource instance, dimension
     * and scope. Event handlers use it to recognise the hit and check it again.
     */
    private record Permit(UUID target, UUID session, DamageSource source,
                          String dimension, String scope) {
    }

    /**
     * Event handlers on the same thread during execute see the permit; a set permit also blocks a
     * nested execute.
     */
    private static final ThreadLocal<Permit> PERMIT = new ThreadLocal<>();

    private LeviataLethalDamage() {
    }

    static LeviataEngine.LethalResult execute(ServerPlayer player, UUID session) {
        // Returns STALE with no server, when m_18695_() is false, or when a permit is already set,
        // so permits never stack.
        if (player.m_20194_() == null || !player.m_20194_().m_18695_()
                || PERMIT.get() != null) {
            return LeviataEngine.LethalResult.STALE;
        }

        DamageSource source = new DamageSource(player.m_9236_().m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(TYPE));
        Permit permit = new Permit(player.m_20148_(), session, source,
                player.m_9236_().m_46472_().m_135782_().toString(), "global");
        PERMIT.set(permit);
        try {
            if (ChampionsExactHealthService.isExact(player)) {
                BigDecimal hp = LeviataDamageNumbers.entry(
                        ChampionsExactHealthService.current(player));
                // The amount comes from LeviataDamageNumbers.entry of the current exact HP. The id
                // is a name-based UUID of session + ":terminal", so one session always gives the
                // same id.
                ChampionsExactHealthService.damage(null, player, hp,
                        source, true, UUID.nameUUIDFromBytes((session + ":terminal")
                                .getBytes(StandardCharsets.UTF_8)),
                        "dragonminez:leviata_void", BigDecimal.ONE);
            } else player.m_6469_(source, Float.MAX_VALUE);
            // The result depends on the player's state after the damage call, not on what the call
            // returns: DEAD, which also notifies FaunaLuto, or otherwise CANCELED.
            boolean morto = !player.m_6084_() || player.m_21224_();

            if (morto) FaunaLuto.terminalAceito(player.m_20194_());
            return morto ? LeviataEngine.LethalResult.DEAD :
                    LeviataEngine.LethalResult.CANCELED;
        } finally {
            // Runs even when damage throws, so a failed hit never leaves a permit that would make
            // later execute calls return STALE.
            PERMIT.remove();
        }
    }

    private static boolean ours(Permit permit, LivingEntity target, DamageSource source) {
        // The source is compared by identity, so a different source of the same type is never
        // matched.
        return permit != null && target != null && source == permit.source
                && target.m_20148_().equals(permit.target)
                && source.m_276093_(TYPE);
    }

    private static boolean valid(Permit permit, LivingEntity target) {
        return target instanceof ServerPlayer p && LeviataForge.validPermit(p,
                permit.session, permit.dimension, permit.scope);
    }

    public static boolean prepareHurt(LivingHurtEvent event) {
        Permit permit = PERMIT.get();
        LivingEntity target = event.getEntity();
        if (!ours(permit, target, event.getSource())) return false;

        // A matching event whose permit fails the recheck, or that is already canceled, stays
        // canceled; true tells the caller the event was handled.
        if (!valid(permit, target) || event.isCanceled()) {
            event.setCanceled(true);
            return true;
        }

        // Removes three damage-modifier keys and the posture hurt context so they cannot scale
        // this hit. Exact-health targets also get the mitigated HP stored, and the float amount is
        // at least Float.MIN_NORMAL, so it stays positive.
        CompoundTag data = target.getPersistentData();
        for (String key : new String[]{"dmz_raw_damage", "dmz_defense_pen",
                "dmz_block_multiplier"}) data.m_128473_(key);
        ChampionsPostureService.clearHurtContext(target);
        if (ChampionsExactHealthService.isExact(target)) {
            BigDecimal hp = LeviataDamageNumbers.entry(
                    ChampionsExactHealthService.current(target));
            ExactIncomingDamage.storeMitigated(data, hp,
                    target.m_9236_().m_46467_());
            event.setAmount(Math.max(Float.MIN_NORMAL,
                    ExactNumericPolicy.toFloatSaturated(hp)));
        } else event.setAmount(Float.MAX_VALUE);
        return true;
    }

    public static BigDecimal finalAmount(LivingEntity target, DamageSource source,
                                         BigDecimal before, BigDecimal proposed) {
        Permit permit = PERMIT.get();
        // With no prior value, the proposed amount passes through unchanged; otherwise
        // LeviataDamageNumbers.terminal decides, given whether the hit matches and is still valid.
        if (before == null) return proposed;
        boolean owns = ours(permit, target, source);
        return LeviataDamageNumbers.terminal(before, proposed, owns,
                owns && valid(permit, target));
    }

    /**
     * LOWEST priority with receiveCanceled runs after the other handlers and only for non-exact
     * targets. It leaves canceled events alone and otherwise cancels the hit or sets it to
     * Float.MAX_VALUE.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void legacyFinal(LivingDamageEvent event) {
        Permit permit = PERMIT.get();
        if (!ours(permit, event.getEntity(), event.getSource()) || event.isCanceled()
                || ChampionsExactHealthService.isExact(event.getEntity()))
            return;
        if (!valid(permit, event.getEntity())) event.setCanceled(true);
        else event.setAmount(Float.MAX_VALUE);
    }
}
