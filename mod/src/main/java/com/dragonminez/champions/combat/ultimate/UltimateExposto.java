/*
 * Tracks players who missed an ultimate and keeps them exposed for a configured time. expor
 * announces the miss through a scene, stores a deadline in EXPOSTOS, and locks dashes and flight.
 * While that deadline is ahead, exposto makes block events cancel and the damage handlers scale
 * incoming damage. The server tick keeps stopping boosted flight and closes the scene when time
 * runs out. Death, logout and server stop remove the entry early.
 */
package com.dragonminez.champions.combat.ultimate;

import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.champions.fight.FightNet;
import com.dragonminez.champions.fight.ameaca.AmeacaRelogio;
import com.dragonminez.champions.voo.VooServico;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Cooldowns;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Estado “exposto” aplicado a quem erra a ultimate. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class UltimateExposto {

    /**
     * Keyed by entity UUID, so a new expor for the same player replaces the earlier deadline and
     * session.
     */
    private static final Map<UUID, Estado> EXPOSTOS = new HashMap<>();

    private UltimateExposto() {}

    private static long agora(LivingEntity e) {
        return AmeacaRelogio.agora();
    }

    public static void expor(ServerPlayer p, String motivoRaw) {
        if (p == null || !p.m_6084_()) return;
        int ticks = UltimatePvpServico.config().missExposedTicks();
        UltimateMotivo motivo = UltimateMotivo.de(motivoRaw);
        FightNet.Session sessao = UltimateCena.sessao(p, null);
        UltimateCena.enviar(sessao, true, p, null, UltimateCena.E_ERRO,
                motivo.codigo, ticks, p.m_20182_(), p.m_146908_());
        // The miss scene is sent even when the configured time is zero or negative, but in that
        // case nothing is recorded or locked.
        if (ticks <= 0) return;
        EXPOSTOS.put(p.m_20148_(), new Estado(agora(p) + ticks, p, sessao));
        // The deadline stays in AmeacaRelogio units, while the lock durations are converted to
        // server ticks for cooldowns and effects.
        travar(p, AmeacaRelogio.paraTicksDoServidor(ticks));
    }

    public static boolean exposto(LivingEntity e) {
        if (e == null) return false;
        Estado s = EXPOSTOS.get(e.m_20148_());
        // A player counts as exposed only while the clock is strictly before the deadline. An
        // expired entry still in the map already reads as not exposed.
        return s != null && agora(e) < s.ate;
    }

    public static int restante(LivingEntity e) {
        if (e == null) return 0;
        Estado s = EXPOSTOS.get(e.m_20148_());
        // Remaining time in clock units, clamped at 0 so a passed deadline never gives a negative
        // value.
        return s == null ? 0 : (int) Math.max(0L, s.ate - agora(e));
    }

    private static void travar(ServerPlayer p, int ticks) {
        // A failure to stop flight, including a linkage error, is ignored so that the cooldown
        // lock below still runs.
        try { VooServico.parar(p); }
        catch (RuntimeException | LinkageError ignored) {}
        StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(data -> {
            Cooldowns c = data.getCooldowns();
            for (String k : new String[]{"DashCooldown", "DoubleDashCooldown", "ChampionsSuperDash"}) {
                // Math.max keeps any longer cooldown that is already running; an existing 100 with
                // ticks 40 stays 100.
                c.setCooldown(k, Math.max(c.getCooldown(k), ticks));
            }
            boolean trocou = false;
            if (data.getSkills().isSkillActive("fly")) {
                // When fly is active, flight mode 0 is switched to 1 and CombatFlyLock is raised.
                // The stats sync below is sent only if the mode actually changed.
                if (data.getStatus().getFlightMode() == 0) {
                    data.getStatus().setFlightMode(1);
                    trocou = true;
                }
                c.setCooldown("CombatFlyLock", Math.max(c.getCooldown("CombatFlyLock"), ticks));
            }
            // Both effects last as long as the cooldowns and are created with ambient and
            // particles off and the icon shown.
            p.m_7292_(new MobEffectInstance(MainEffects.DASH_CD.get(), ticks, 0, false, false, true));
            p.m_7292_(new MobEffectInstance(MainEffects.DOUBLEDASH_CD.get(), ticks, 0, false, false, true));
            if (trocou) NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(p), p);
        });
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void semGuarda(DMZEvent.PlayerBlockEvent event) {
        // An exposed victim cannot block, because the block event is cancelled.
        if (exposto(event.getVictim())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void danoExato(ChampionsExactDamageEvent event) {
        LivingEntity alvo = event.target();
        // Skipped when the target is not exposed, has no amount, or is reported by
        // SuperDashService.exposto. Otherwise, e.g. 200 with multiplier 1.5 becomes 300 before
        // normalization.
        if (alvo == null || !exposto(alvo) || event.amount() == null || superdashJaCobra(alvo)) return;
        event.setAmount(ExactNumericPolicy.normalizeComputedDecimal(event.amount()
                .multiply(BigDecimal.valueOf(UltimatePvpServico.config().exposedDamageTakenMultiplier()))));
    }

    /** Dano em float, para alvos cuja vida não é exata. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void danoComum(LivingHurtEvent event) {
        LivingEntity alvo = event.getEntity();
        if (alvo.m_9236_().m_5776_() || !exposto(alvo) || superdashJaCobra(alvo)) return;
        try {
            // Targets with exact health are left to danoExato. If isExact throws, the float path
            // below still applies.
            if (ChampionsExactHealthService.isExact(alvo)) return;
        } catch (RuntimeException ignored) {}
        // E.g. 8.0 with multiplier 1.25 becomes 10.0.
        event.setAmount((float) (event.getAmount() * UltimatePvpServico.config().exposedDamageTakenMultiplier()));
    }

    private static boolean superdashJaCobra(LivingEntity alvo) {
        // Any failure of the super-dash check, including a linkage error, is read as not exposed
        // there.
        try { return SuperDashService.exposto(alvo); }
        catch (RuntimeException | LinkageError ignored) { return false; }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase and returns at once when nobody is exposed.
        if (event.phase != TickEvent.Phase.END || EXPOSTOS.isEmpty()) return;
        // Iterates over a copy of the entries so that removals inside the loop are allowed.
        for (Map.Entry<UUID, Estado> x : new ArrayList<>(EXPOSTOS.entrySet())) {
            Estado s = x.getValue();
            // Entries whose body is not a ServerPlayer, or for which m_213877_ is true, are
            // dropped without a closing scene.
            if (!(s.corpo instanceof ServerPlayer p) || p.m_213877_()) {
                EXPOSTOS.remove(x.getKey());
                continue;
            }
            // On expiry the entry is removed and E_EXPOSTO_FIM goes out on the session that expor
            // opened.
            if (agora(p) >= s.ate) {
                EXPOSTOS.remove(x.getKey());
                UltimateCena.enviar(s.sessao, false, p, null, UltimateCena.E_EXPOSTO_FIM,
                        0, 0, p.m_20182_(), p.m_146908_());
                continue;
            }
            try {
                // While the player is still exposed, boosting or hyper flight is stopped again on
                // every tick.
                if (VooServico.boosting(p) || VooServico.hiper(p)) VooServico.parar(p);
            } catch (RuntimeException | LinkageError ignored) {}
        }
    }

    @SubscribeEvent
    public static void morte(LivingDeathEvent event) {
        EXPOSTOS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
        EXPOSTOS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void parou(ServerStoppingEvent event) {
        EXPOSTOS.clear();
    }

    /**
     * ate is the deadline on AmeacaRelogio's clock. sessao is the scene opened in expor, reused to
     * close it.
     */
    private record Estado(long ate, Entity corpo, FightNet.Session sessao) {}
}
