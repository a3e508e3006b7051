/*
 * Resets a player to a start-of-round state: restaurar reads the player's stats data and current
 * combat rules, then runs the enabled steps in a fixed order (cancel actions, forms, flight,
 * cooldowns, states, resources) and publishes the result last. RegrasServico.aplicar also calls
 * formas and voo with base and parar set to false, so only what the rules forbid is removed. Every
 * step runs through passo, so one failing step does not stop the others.
 */
package com.dragonminez.champions.regras.servidor;

import com.dragonminez.champions.api.combat.ChampionsBattleGaugeApi;
import com.dragonminez.champions.api.combat.ChampionsCombatApi;
import com.dragonminez.champions.api.combat.ChampionsPostureApi;
import com.dragonminez.champions.api.flight.ChampionsFlightApi;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.furia.FuriaService;
import com.dragonminez.champions.combat.it.CombatITService;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.regras.RegrasDeCombate;
import com.dragonminez.champions.regras.RegrasRodada;
import com.dragonminez.champions.regras.RestauroOpcoes;
import com.dragonminez.champions.transformation.TransformationPresentationService;
import com.dragonminez.champions.voo.VooServico;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Cooldowns;
import com.dragonminez.common.stats.character.Resources;
import com.dragonminez.common.stats.character.Status;
import com.dragonminez.common.util.TransformationItemCostHelper;
import com.dragonminez.common.util.TransformationsHelper;
import com.dragonminez.server.events.players.StatsEvents;
import com.dragonminez.server.events.players.TickHandler;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;

import org.slf4j.Logger;

// Repõe um jogador no estado de início de round: formas, voo, recargas, estados e recursos.
public final class RodadaReset {

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Shared by every step and never reset, so after the first logged failure all later failures
     * in this class are silent.
     */
    private static boolean avisou;

    private RodadaReset() {}

    public static void restaurar(ServerPlayer p, RestauroOpcoes o) {
        // Removed players and null options are skipped, and without StatsData nothing is reset; r
        // is null when the player is not bound, which voo treats as free flight.
        if (p == null || o == null || p.m_213877_()) return;
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (d == null) return;
        RegrasDeCombate r = RegrasServico.regras(p.m_20148_());

        // Actions are cancelled first, including the flight boost, so that nothing still in
        // progress can reapply a form or flight after they are reverted below.
        if (o.limparEstados()) passo("cenas", () -> cancelarAcoes(p, true));
        passo("formas", () -> formas(p, d, r, o.formaBase()));
        passo("voo", () -> voo(p, d, r, o.pararVoo()));
        if (o.recargas()) passo("recargas", () -> recargas(p, d));
        if (o.limparEstados()) passo("estados", () -> estados(p, d));
        passo("recursos", () -> recursos(p, d, o.vidaPercent(), o.kiPercent()));
        // publica por último, já com o estado limpo
        passo("publicar", () -> {
            StatsEvents.publishCurrentState(p, d);
            NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(p), p);
        });
    }

    /** Cancela as ações em curso do jogador; com pararBoost para também o boost de voo. */
    public static void cancelarAcoes(ServerPlayer p, boolean pararBoost) {
        if (p == null) return;
        passo("carga", () -> TickHandler.cancelTechniqueCharge(p));
        passo("ultimate", () -> ChampionsCinematicService.cancelForFusionEnd(p));
        // The combat engine's stale state is looked up by the profile name, not by UUID.
        passo("motor", () -> ChampionsCombatApi.clearStaleStateByName(p.m_36316_().getName()));
        passo("reacoes", () -> HitReactions.release(p));
        passo("transmissao", () -> CombatITService.encerrar(p));
        passo("transformacao", () -> TransformationPresentationService.cancel(p));
        if (pararBoost) passo("boost", () -> VooServico.parar(p));
    }

    /** Retira a pilha e a forma racial: todas com base, senão só as que a regra não permite.
     *  Devolve true se alguma forma foi retirada. */
    static boolean formas(ServerPlayer p, StatsData d, RegrasDeCombate r, boolean base) {
        com.dragonminez.common.stats.character.Character c = d.getCharacter();
        // With base, any active stack form is dropped; otherwise it is dropped only when
        // RegrasFormas judges it outside the rule. For the racial form with base, an upgraded
        // Android in androidbase counts as already at base and is kept.
        boolean pilha = c.hasActiveStackForm() && (base || RegrasFormas.pilhaForaDaRegra(d, r));
        boolean racial = c.hasActiveForm()
                && (base ? !baseDoAndroide(d) : RegrasFormas.racialForaDaRegra(d, r));
        // Nothing to remove: a base reset still turns kaioken off, and false tells aplicar not to
        // republish.
        if (!pilha && !racial) {
            if (base) d.getSkills().setSkillActive("kaioken", false);
            return false;
        }
        // Once either form has to go, the stack form and its remaining duration are cleared too,
        // even when only the racial form was out of the rule.
        TransformationPresentationService.cancel(p);
        c.clearActiveStackForm(p);
        TransformationItemCostHelper.clearStackFormDurationSecondsRemaining(p);
        p.m_21195_(MainEffects.STACK_TRANSFORMED.get());
        if (racial) {
            TransformationsHelper.revertToBaseForm(p, d);
            TransformationItemCostHelper.clearFormDurationSecondsRemaining(p);
            // a base do Android mantém o efeito
            if (!baseDoAndroide(d)) {
                p.m_21195_(MainEffects.TRANSFORMED.get());
            }
        }
        if (base) d.getSkills().setSkillActive("kaioken", false);
        p.m_6210_();
        return true;
    }

    /** Android melhorado na forma {@code androidbase}. */
    private static boolean baseDoAndroide(StatsData d) {
        return d.getStatus().isAndroidUpgraded()
                && "androidbase".equalsIgnoreCase(d.getCharacter().getActiveForm());
    }

    /** Ajusta o voo à regra; sem regra o voo é livre. */
    static void voo(ServerPlayer p, StatsData d, RegrasDeCombate r, boolean parar) {
        boolean voando = d.getSkills().isSkillActive("fly");
        RegrasDeCombate.Voo regra = r == null ? RegrasDeCombate.Voo.LIVRE : r.voo();
        // Example: flying under PROIBIDO, or with parar, forces a stop and returns before the
        // combat adjustments; not flying under COMBATE still stops the boost but leaves the flight
        // mode unchanged.
        if (voando && (parar || regra == RegrasDeCombate.Voo.PROIBIDO)) {
            ChampionsFlightApi.forceStopFlight(p.m_20148_().toString());
            return;
        }
        // em voo de combate, o boost para e o modo de voo 0 passa a 1
        if (regra == RegrasDeCombate.Voo.COMBATE) {
            VooServico.parar(p);
            // Mode 0 is raised to 1 only while flying, and the stats sync sends the new mode to
            // the player and to trackers.
            if (voando && d.getStatus().getFlightMode() == 0) {
                d.getStatus().setFlightMode(1);
                NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(p), p);
            }
        }
    }

    /** Limpa as recargas que RegrasRodada manda limpar e zera a barra de batalha. */
    static void recargas(ServerPlayer p, StatsData d) {
        Cooldowns c = d.getCooldowns();
        // Only keys accepted by RegrasRodada.limpa are removed; other cooldowns survive the round
        // reset.
        for (String k : c.getAllCooldowns().keySet()) {
            if (RegrasRodada.limpa(k)) c.removeCooldown(k);
        }
        p.m_21195_(MainEffects.KI_BLAST_CD.get());
        p.m_21195_(MainEffects.DASH_CD.get());
        p.m_21195_(MainEffects.DOUBLEDASH_CD.get());
        // The battle gauge is keyed by the UUID string, as with the flight API above.
        ChampionsBattleGaugeApi.setBars(p.m_20148_().toString(), 0);
    }

    /**
     * Clears the knockdown, strike-lock and stun flags with their timers and effect, then resets
     * rage and accumulated posture in their own steps, so a failing rage reset does not keep
     * posture from being zeroed.
     */
    static void estados(ServerPlayer p, StatsData d) {
        Status st = d.getStatus();
        st.setKnockedDown(false);
        st.setStrikeLocked(false);
        st.setStunEffect(false);
        d.getCooldowns().removeCooldown("KnockdownDuration");
        d.getCooldowns().removeCooldown("CombatTimer");
        p.m_21195_(MainEffects.STUN.get());
        passo("furia", () -> FuriaService.zerarParaRegras(p));
        passo("postura", () -> ChampionsPostureApi.setAccumulated(p.m_20148_().toString(), BigDecimal.ZERO));
    }

    /** Repõe vida e ki/stamina pelas percentagens dadas e a postura no máximo. */
    static void recursos(ServerPlayer p, StatsData d, int vidaPct, int kiPct) {
        Resources res = d.getResources();
        // For exact-health players the maximum is first brought in line with the stats data, so
        // the percentage is taken against the current maximum rather than a stale one.
        if (ChampionsExactHealthService.isExact(p)) {
            ChampionsExactHealthService.ensure(p);
            ChampionsExactHealthService.syncPlayerDerivedMaximumSilently(p, d.getMaxHealthExact());
            BigDecimal vida = ChampionsExactHealthService.current(p);
            BigDecimal vidaMax = ChampionsExactHealthService.maximum(p);
            ChampionsExactHealthService.setCurrentSilently(p, RegrasRodada.parcial(vida, vidaMax, vidaPct));
            // Energy and stamina share kiPct, while poise is always refilled to its maximum
            // whatever percentages are given.
            res.setCurrentEnergyExact(RegrasRodada.parcial(res.getCurrentEnergyExact(), d.getMaxEnergyExact(), kiPct));
            res.setCurrentStaminaExact(RegrasRodada.parcial(res.getCurrentStaminaExact(), d.getMaxStaminaExact(), kiPct));
            res.setCurrentPoiseExact(d.getMaxPoiseExact());
        } else {
            // Without exact health the same partial rule is applied to the entity's own health and
            // the plain resource values.
            p.m_21153_(RegrasRodada.parcial(p.m_21223_(), p.m_21233_(), vidaPct));
            res.setCurrentEnergy(RegrasRodada.parcial(res.getCurrentEnergy(), d.getMaxEnergy(), kiPct));
            res.setCurrentStamina(RegrasRodada.parcial(res.getCurrentStamina(), d.getMaxStamina(), kiPct));
            res.setCurrentPoise(d.getMaxPoise());
        }
    }

    // Corre um passo isolado; só a primeira falha é registada.
    private static void passo(String nome, Runnable r) {
        try {
            r.run();
        } catch (RuntimeException | LinkageError e) {
            if (!avisou) {
                avisou = true;
                LOG.warn("[Regras] reset do round: o passo '{}' falhou: {}", nome, e.toString());
            }
        }
    }
}
