/*
 * Translates Forge and Champions events into FuriaService calls so the Furia meters follow damage,
 * attacks, deaths and player session changes. Damage is split by health tier: legacy targets are
 * counted at LivingDamageEvent with the final amount, while exact-tier targets have environmental
 * damage counted at LivingHurtEvent and committed damage counted through
 * ChampionsDamageCommittedEvent. tipo classifies each damage source into a Furia damage kind for
 * these handlers. The remaining handlers forward login, logout, dimension changes, tracking and
 * server shutdown to FuriaService.
 */
package com.dragonminez.champions.combat.furia;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.common.init.MainDamageTypes;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ChampionsPostureService;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class FuriaEventos {
    private FuriaEventos() {
    }

    /** Maps a Forge damage source to a Furia damage kind. */
    static FuriaRegras.TipoDano tipo(DamageSource source) {
        // Checks run in a fixed order and the first match wins: a null source is a plain hit, a
        // drain or kaioken id is self damage even in combat, a non-combat source is environmental,
        // a Kiblast combat source is KI, and anything else is a plain hit.
        if (source == null) {
            return FuriaRegras.TipoDano.GOLPE;
        }
        try {
            // Self-inflicted costs (drain, Kaioken) are recognized first.
            String id = source.m_19385_() == null ? "" : source.m_19385_().toLowerCase(Locale.ROOT);
            // This is a substring test on the lowercased id, so an id such as Kaioken_Strain also
            // counts as self damage; a null id becomes empty and matches nothing.
            if (id.contains("drain") || id.contains("kaioken")) {
                return FuriaRegras.TipoDano.PROPRIO;
            }
            // Non-combat sources are environmental; Kiblast combat damage is KI.
            if (!ChampionsPostureService.isCombatDamageSource(source)) {
                return FuriaRegras.TipoDano.AMBIENTE;
            }
            if (MainDamageTypes.isKiblastDamage(source)) {
                return FuriaRegras.TipoDano.KI;
            }
        } catch (RuntimeException | LinkageError ignored) {
            // query probe; fall back to a plain hit
        }
        // Reached both when no rule matched and when a probe threw, so a failing classifier falls
        // back to a plain hit.
        return FuriaRegras.TipoDano.GOLPE;
    }

    // Legacy tier: the final damage amount is known at LivingDamageEvent.
    // Exact-tier targets are handled by danoExato and danoAmbienteExato.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void danoLegacy(LivingDamageEvent event) {
        LivingEntity alvo = event.getEntity();
        // Client-side events, canceled damage, NaN or infinite amounts and amounts of zero or less
        // are ignored; running at LOWEST lets earlier handlers cancel or change the amount first.
        if (event.isCanceled() || alvo.m_9236_().m_5776_() || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F) {
            return;
        }
        try {
            if (ChampionsExactHealthService.isExact(alvo)) {
                // Exact tier is handled elsewhere.
                return;
            }
        } catch (RuntimeException | LinkageError ignored) {
            // query probe; treat as legacy tier
        }
        FuriaService.dano(alvo, tipo(event.getSource()), event.getAmount());
    }

    // Exact-tier environmental damage: only sources classified as AMBIENTE are
    // counted here; combat damage on exact tier goes through danoExato.
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void danoAmbienteExato(LivingHurtEvent event) {
        LivingEntity alvo = event.getEntity();
        if (event.isCanceled() || alvo.m_9236_().m_5776_() || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F) {
            return;
        }
        try {
            if (!ChampionsExactHealthService.isExact(alvo)) {
                return; // legacy tier is handled in danoLegacy
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Unlike danoLegacy, a throwing tier query drops the event, so that target has no
            // environmental damage counted by this handler.
            return;
        }
        // Only AMBIENTE passes; a drain or kaioken source, even a non-combat one, is classified
        // PROPRIO first and so is skipped.
        if (tipo(event.getSource()) != FuriaRegras.TipoDano.AMBIENTE) {
            return;
        }
        FuriaService.dano(alvo, FuriaRegras.TipoDano.AMBIENTE, event.getAmount());
    }

    // Exact-tier damage committed to the target.
    @SubscribeEvent
    public static void danoExato(ChampionsDamageCommittedEvent event) {
        LivingEntity alvo = event.getTarget();
        // Only server-side damage with a target is counted.
        if (alvo == null || alvo.m_9236_().m_5776_()) {
            return;
        }
        // A missing, zero or negative BigDecimal amount is skipped; the rest is converted to
        // double for FuriaService.
        if (event.getAmount() == null || event.getAmount().signum() <= 0) {
            return;
        }
        FuriaService.dano(alvo, tipo(event.getSource()), event.getAmount().doubleValue());
    }

    @SubscribeEvent
    public static void golpe(AttackEntityEvent event) {
        // Canceled attacks do not feed the meter; the entity passed on here is the attacking
        // player.
        if (!event.isCanceled()) {
            FuriaService.golpe(event.getEntity());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void morte(LivingDeathEvent event) {
        // LOWEST priority lets other handlers cancel the death first, and a canceled death leaves
        // Furia state untouched.
        if (event.isCanceled() || event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        FuriaService.morte(event.getEntity());
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
        // The instanceof checks in the login, logout and dimension handlers pass only server
        // players, so client-side player instances are skipped.
        if (event.getEntity() instanceof ServerPlayer p) FuriaService.saiu(p);
    }

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) FuriaService.entrou(p);
    }

    @SubscribeEvent
    public static void dimensao(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) FuriaService.dimensao(p);
    }

    @SubscribeEvent
    public static void rastreio(PlayerEvent.StartTracking event) {
        // Only a server player who starts tracking is forwarded, together with the entity being
        // tracked.
        if (event.getEntity() instanceof ServerPlayer quem) {
            FuriaService.rastreio(event.getTarget(), quem);
        }
    }

    @SubscribeEvent
    public static void parou(ServerStoppingEvent event) {
        // This handler alone takes no entity; it forwards server shutdown to FuriaService.limpar.
        FuriaService.limpar();
    }
}
