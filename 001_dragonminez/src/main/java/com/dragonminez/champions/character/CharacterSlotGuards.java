/*
 * Decides whether a character switch may proceed by walking an ordered chain of checks and
 * returning the language-key suffix of the first one that matches, or null when none do. Probes
 * into other systems go through check(), which turns a runtime exception or linkage error into
 * false, so a failing probe never blocks. The order decides which reason the player sees when
 * several apply: a dead player who is also locked by the tournament gets "dead", not "torneio".
 */
package com.dragonminez.champions.character;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.fenda.SalaServico;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.champions.cosmos.CosmosNavigationService;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.duel.DuelCinematicService;
import com.dragonminez.champions.entrada.EntradaService;
import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.champions.fight.heavy.HeavyCine;
import com.dragonminez.champions.fight.pursuit.PursuitIntercept;
import com.dragonminez.champions.fight.zanzoken.ZanzokenDefense;
import com.dragonminez.champions.fusion.FusionCinematicService;
import com.dragonminez.champions.fusion.FusionGhostCompat;
import com.dragonminez.champions.galactic.cinematic.GalacticCinematicService;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.prestige.PrestigeCinematicService;
import com.dragonminez.champions.salas.SalasApi;
import com.dragonminez.champions.torneio.servidor.TorneioTravas;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.numeric.ChampionsPostureService;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Status;
import com.dragonminez.common.stats.techniques.Techniques;
import com.dragonminez.common.training.TrainingService;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

/**
 * Decide se a troca de personagem pode prosseguir: fusão, cena, combate, montaria,
 * instância, treino, stun ou carga em andamento bloqueiam a troca.
 */
public final class CharacterSlotGuards {

    /**
     * Tick window used by recentlyFought for the previous attacker.
     */
    static final int RECENT_HIT_TICKS = 100;

    private CharacterSlotGuards() {}

    /** Sufixo da chave de idioma do motivo bloqueante, {@code null} quando a troca pode prosseguir. */
    public static String blockKey(ServerPlayer player, StatsData data) {
        // Returned before anything else, so every later line can dereference player and data.
        if (player == null || data == null) return "unavailable";
        // A pending storage load is reported before the status is read.
        if (CharacterSlotStorageGate.isPending(player)) return "loading";
        if (!data.getStatus().isAlive()) return "dead";
        if (check(() -> TorneioTravas.personagemTravado(player))) return "torneio";

        Status status = data.getStatus();
        // Fused, or a potara pose timer above zero, counts as fusion; a timer of 1 already blocks.
        boolean transformed = status.isFused() || status.getPotaraPoseTimer() > 0;
        if (transformed || check(() -> FusionCinematicService.busy(player))
                || check(() -> FusionGhostCompat.isGhost(player))) return "fusion";
        // The probes short-circuit left to right, so once one returns true the rest are not
        // called.
        if (check(() -> ChampionsCinematicService.isActive(player))
                || check(() -> FinisherService.active(player))
                || check(() -> HeavyCine.active(player))
                || check(() -> PursuitIntercept.active(player))
                || check(() -> ZanzokenDefense.active(player))
                || check(() -> SuperDashService.isActive(player))
                || check(() -> DuelCinematicService.locked(player.m_20148_()))
                || check(() -> PrestigeCinematicService.busy(player))
                || check(() -> GalacticCinematicService.busy(player))
                || check(() -> TravessiaService.busy(player))
                || check(() -> EntradaService.bloqueiaTroca(player))) return "scene";
        // The "CombatTimer" cooldown, a busy coordinator for this UUID, the player field f_20916_
        // above zero, or recentlyFought all map to "combat".
        if (data.getCooldowns().hasCooldown("CombatTimer")
                || check(() -> ChampionsCombatCoordinator.isBusy(player.m_20148_()))
                || player.f_20916_ > 0 || recentlyFought(player)) return "combat";
        if (check(() -> CosmosNavigationService.active(player))) return "navigation";
        // These two player checks are called directly, not through check(), so an exception here
        // reaches the caller.
        if (player.m_20159_() || player.m_20160_()) return "riding";
        // Three separate sources all report "instance"; the boss-room lock only counts while
        // BossesChave.ligada() is true.
        if (check(() -> ChampionsInstanceService.isInstanced(player))) return "instance";
        if (check(() -> BossesChave.ligada() && SalaServico.travaPersonagem(player))) return "instance";
        if (check(() -> SalasApi.travaTroca(player))) return "instance";
        if (check(() -> TrainingService.active(player))) return "training";

        // A stun is a status flag, the STUN effect, or a broken posture.
        if (status.isStunned() || player.m_21023_((MobEffect) MainEffects.STUN.get())
                || check(() -> ChampionsPostureService.isBroken(player))) return "stunned";
        Techniques techniques = data.getTechniques();
        // Charging, ki charging, blocking or a held technique charge make the last check, "busy".
        if (status.isActionCharging() || status.isChargingKi() || status.isBlocking()
                || techniques.isTechniqueCharging() || techniques.isChargeHolding()) return "busy";
        return null;
    }

    /** Combate recente: a primeira entidade ainda viva, ou a segunda viva e tocada há menos de RECENT_HIT_TICKS. */
    static boolean recentlyFought(ServerPlayer player) {
        // With a tick count of 1250 and a last-hurt time of 1200, the gap is 50 < 100 and the
        // player counts as fighting. At 1300 the gap is 100, which is not below the limit.
        LivingEntity marked = player.m_21188_();
        if (marked != null && marked.m_6084_()) return true;
        LivingEntity previousAttacker = player.m_21214_();
        return previousAttacker != null && previousAttacker.m_6084_()
                && player.f_19797_ - player.m_21215_() < RECENT_HIT_TICKS;
    }

    /**
     * Only RuntimeException and LinkageError are caught; other Errors still propagate.
     */
    private static boolean check(BooleanSupplier probe) {
        try {
            return probe.getAsBoolean();
        } catch (RuntimeException | LinkageError ignored) {
            // Sistema ausente ou com falha não bloqueia a troca.
            return false;
        }
    }
}
