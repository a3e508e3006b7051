/*
 * Server-side authority over melee attack requests from clients. Each request passes state checks
 * and sequence de-duplication, is matched to a step of the player's combo, and gets its targets
 * from an oriented strike box with latency rewind. It is then executed at once, held until its
 * cadence slot, or parked for up to 100 ms to see whether the targeted player sends a matching
 * bare-handed strike, which turns both into a melee clash. Per-player state lives in static
 * UUID-keyed maps. The server tick fires due pending strikes and ends expired clashes, the player
 * tick replays stale requests, vanilla entity attacks are throttled by the same cadence schedule,
 * and death, logout, dimension change and server stop clear the state.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.api.region.ChampionsRegionApi;
import com.dragonminez.champions.armas.integracao.ArmasArma;
import com.dragonminez.champions.armas.integracao.ArmasCompat;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.fight.chase.ChaseRewind;
import com.dragonminez.champions.fight.engage.EngageService;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.combat.player.AttackHand;
import com.dragonminez.common.combat.weapon.WeaponAttributes;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.network.C2S.CombatAttackRequestC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.numeric.ChampionsAirborneStun;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsMeleeAuthority {
    /**
     * Per-player combo progress, created lazily on the first request or commit and kept until
     * clear() removes it.
     */
    private static final Map<UUID, Combo> COMBOS = new HashMap<>();
    /**
     * At most one pending strike per player. process() refuses new requests while an entry exists,
     * and tick() fires the entry once its executeAt time passes.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * Each active clash is stored twice, under both participants' UUIDs, pointing at the same
     * object. distinct() collapses the duplicates when iterating.
     */
    private static final Map<UUID, MeleeClash> CLASHES = new HashMap<>();
    /**
     * Requests that arrived while the cadence schedule was stale for the current hand, capped at
     * four per player and replayed by playerTick().
     */
    private static final Map<UUID, ArrayDeque<CombatAttackRequestC2S>> STALE = new HashMap<>();
    /**
     * Serves as both the largest gap between two players' arrival times for their strikes to count
     * as reciprocal and the delay before a parked bare-handed strike fires on its own.
     */
    private static final long CLASH_INPUT_WINDOW_MS = 100L;
    /**
     * On unless the system property is "false" in any letter case; any other value, or no
     * property, leaves it on. Volatile so a change made through the setter is seen by other
     * threads.
     */
    private static volatile boolean vanillaCadence = !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.vanillaAttackCadence"));

    private ChampionsMeleeAuthority() {}

    /** Descarta o ataque ainda agendado e reinicia o combo. */
    public static void interruptStagger(ServerPlayer player) {
        // Dropping the pending entry and zeroing next makes the next accepted request start from
        // the first combo step. The combo entry itself is kept, so sequence numbers stay in force.
        PENDING.remove(player.m_20148_());
        var combo = COMBOS.get(player.m_20148_());
        if (combo != null) combo.next = 0;
    }

    public static int nextFusionSequence(ServerPlayer player) {
        // Returns one past the last accepted sequence, or 1 when no combo exists yet or the last
        // sequence is Integer.MAX_VALUE, where adding one would overflow.
        var combo = COMBOS.get(player.m_20148_());
        return combo != null && combo.lastSequence != Integer.MAX_VALUE ? combo.lastSequence + 1 : 1;
    }

    /** Limpa todo o estado de combate corpo a corpo do jogador. */
    public static void resetFusionInput(ServerPlayer player) {
        // Delegates to clear(), which also finishes any clash the player is in and forgets the
        // cadence schedule.
        clear(player.m_20148_(), player.f_8924_);
    }

    /**
     * Entry point for a client attack request. Checks run from player state, region, grab, slot
     * and sequence, then counter-session routing and the busy lock, before process() does the
     * timing and target work.
     */
    public static void submit(ServerPlayer player, CombatAttackRequestC2S request) {
        if (ChampionsStagger.blocksOffense(player)) return;
        if (player == null || request == null || !player.m_6084_() || player.m_5833_()) return;
        // Região sem combate não deixa o ataque seguir.
        if (!ChampionsRegionApi.isCombatAllowed(player)) return;
        // Vítima de agarrão em curso não ataca nem confirma combo.
        if (ChampionsCombatService.isGrabVictim(player)) return;
        // Requisição feita com outro slot selecionado, ou sem sequência válida, é descartada.
        if (request.getSelectedSlot() != player.m_150109_().f_35977_ || request.getInputSequence() <= 0) return;
        // The sequence is consumed here even if a later check drops the request, so a resend with
        // the same number is rejected as a duplicate.
        var combo = COMBOS.computeIfAbsent(player.m_20148_(), ignored -> new Combo());
        if (!acceptSequence(combo, request.getInputSequence())) return;
        // Requests tagged with a counter session leave this path here; executeCounterStep() is the
        // public way such a step re-enters process().
        if (request.getCounterSessionId() != null) {
            ChampionsCombatService.beginCounterStep(player, request);
            return;
        }
        // While a counter window is open, bare-handed punches with the second hand free are
        // swallowed instead of starting a normal attack.
        if (ChampionsCombatService.hasCounterWindow(player)
            && player.m_21205_().m_41619_()
            && PlayerAttackHelper.segundaMaoLivre(player)) return;
        // A player held by a combat session in the coordinator cannot start a strike.
        if (ChampionsCombatCoordinator.isBusy(player.m_20148_())) return;
        process(player, request);
    }

    /** Executa o passo de contra-ataque pela mesma fila do soco normal. */
    public static void executeCounterStep(ServerPlayer player, CombatAttackRequestC2S request) {
        // Repeats submit()'s state checks but not sequence acceptance or the counter-window
        // filter. The region check is left to process().
        if (player == null || request == null || !player.m_6084_() || player.m_5833_()
            || ChampionsCombatService.isGrabVictim(player)
            || request.getSelectedSlot() != player.m_150109_().f_35977_
            || ChampionsCombatCoordinator.isBusy(player.m_20148_())) return;
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
            "strike dispatch session=%s player=%s sequence=%d combo=%d levelTime=%d",
            request.getCounterSessionId(), player.m_20148_(), request.getInputSequence(),
            request.getComboCount(), player.m_9236_().m_46467_());
        process(player, request);
    }

    /**
     * Decides how a request's strike is timed: queued as stale, dropped for attack rate, held
     * until a cadence slot, parked for a possible clash, or executed right away. The combo step is
     * read from combo.next, but this method never advances it; commit() does.
     */
    private static void process(ServerPlayer player, CombatAttackRequestC2S request) {
        // Mesma checagem de região de submit().
        if (!ChampionsRegionApi.isCombatAllowed(player)) return;
        // Only one strike can wait per player. A request arriving meanwhile is dropped, not
        // queued.
        if (PENDING.containsKey(player.m_20148_())) return;
        // While the schedule is stale for the current hand key, up to four requests wait for
        // playerTick() to replay them after refreshing the schedule. A fifth is dropped.
        if (MeleeCadence.schedule(player.m_20148_()).stale(CombatAttackRequestC2S.handKey(player))) {
            var waiting = STALE.computeIfAbsent(player.m_20148_(), ignored -> new ArrayDeque<>());
            if (waiting.size() < 4) waiting.add(request);
            return;
        }
        // Fora da janela de cadência o golpe é retido até a hora marcada, ou descartado se não houver vaga.
        long held = Long.MIN_VALUE;
        // holdSlotMs returning Long.MIN_VALUE means no slot is free. Any other value is the
        // millisecond time the strike will fire, and it is also written onto the request.
        if (!CombatAttackRequestC2S.cadenceReady(player, request)) {
            held = CombatAttackRequestC2S.holdSlotMs(player, request);
            if (held == Long.MIN_VALUE) {
                if (ChampionsCombatDebug.enabled()) {
                    ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
                        "melee dropped reason=attack_rate stage=authority player=%s", player.m_7755_().getString());
                }
                return;
            }
            request.holdUntil(held);
        }
        // now is in clock ticks and is used only for combo expiry, while arrived and executeAt are
        // milliseconds.
        long now = ChampionsCombatClock.ticks();
        long arrived = CombatAttackRequestC2S.arrivalMs(request);
        var combo = COMBOS.computeIfAbsent(player.m_20148_(), ignored -> new Combo());
        // May zero combo.next, so serverCombo below is already the corrected step.
        resetIfNeeded(player, combo, now);
        int serverCombo = combo.next;
        AttackHand hand = PlayerAttackHelper.getCurrentAttack(player, serverCombo);
        if (hand == null) {
            // Sem definição de ataque para este passo, recomeça do 1º golpe.
            combo.next = 0;
            return;
        }
        // Alvos resolvidos já na chegada da requisição, com o rewind da latência.
        List<LivingEntity> targets = resolveTargets(player, hand, request.getEntityIds(), arrived);
        // executeAt is the held slot time, or arrival plus 100 ms for a strike that is not held.
        // emptyHand gates clashes and is false for held strikes, a filled main hand, a busy second
        // hand, or a ki weapon.
        Pending pending = new Pending(player.m_20148_(), request, serverCombo, arrived,
            held != Long.MIN_VALUE ? held : arrived + CLASH_INPUT_WINDOW_MS,
            held == Long.MIN_VALUE && hand.itemStack().m_41619_() && PlayerAttackHelper.segundaMaoLivre(player) && !ArmasArma.armaDeKi(player),
            targets.stream().map(Entity::m_20148_).collect(Collectors.toCollection(HashSet::new)));
        // Golpe retido pela cadência fica pendente e sai no tick agendado com o combo já escolhido.
        if (held != Long.MIN_VALUE) {
            PENDING.put(player.m_20148_(), pending);
            if (ChampionsCombatDebug.enabled()) {
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
                    "melee held reason=weapon_lock player=%s wait=%dms", player.m_7755_().getString(), held - arrived);
            }
            return;
        }
        // A clash candidate must be bare-handed, have the feature enabled, be at least 90% charged
        // at half-tick, target at least one online player, and not be aimed only at retreating
        // players.
        if (pending.emptyHand && ConfigManager.getCombatConfig().getChampionsCombat().meleeClashEnabled()
            && player.m_36403_(0.5F) >= 0.9F
            && targetsPlayer(player, pending) && !retreatingTargets(player, pending)) {
            // Looks for a parked strike from one of the targeted players, aimed back at this one
            // and arriving within 100 ms of this arrival.
            Pending reciprocal = reciprocal(player, pending);
            if (reciprocal != null) {
                // The two-argument remove deletes the entry only if it still maps to this exact
                // Pending.
                PENDING.remove(reciprocal.player, reciprocal);
                var reciprocalPlayer = player.m_20194_().m_6846_().m_11259_(reciprocal.player);
                // The earlier-parked player becomes first and the current one second. On success
                // neither strike executes; the clash replaces both.
                if (reciprocalPlayer != null && beginClash(player.m_284548_(), reciprocalPlayer, player, reciprocal, pending)) return;
                // If the clash could not start, the opponent's strike fires immediately instead of
                // waiting out its window. This player's strike is still parked below.
                if (reciprocalPlayer != null) execute(reciprocalPlayer, reciprocal);
            }
            // Parked for up to 100 ms, so an opponent's request arriving in that window can find
            // it through reciprocal(). Otherwise tick() fires it normally.
            PENDING.put(player.m_20148_(), pending);
            if (request.getCounterSessionId() != null) {
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                    "strike queued for clash session=%s player=%s executeAt=%d receivedAt=%d targets=%s",
                    request.getCounterSessionId(), player.m_20148_(), pending.executeAt, pending.receivedAt, pending.targets);
            }
            return;
        }
        execute(player, pending);
    }

    /**
     * True only when at least one target is an online player and every online player target moves
     * away at 0.25 or more; other targets are skipped. Example: speeds 0.3 and 0.1 give false,
     * because the slower one returns early. A single target at 0.3 gives true.
     */
    private static boolean retreatingTargets(ServerPlayer player, Pending pending) {
        if (player.m_20194_() == null) return false;
        boolean any = false;
        for (UUID id : pending.targets) {
            var target = player.m_20194_().m_6846_().m_11259_(id);
            if (target == null) continue;
            // Só conta como recuo se todo alvo jogador se afasta rápido o bastante.
            double away = ChaseRewind.awaySpeed(player, target);
            if (away >= 0.25) {
                any = true;
                continue;
            }
            return false;
        }
        return any;
    }

    /**
     * Target UUIDs that do not resolve to an online player, such as mobs, do not count.
     */
    private static boolean targetsPlayer(ServerPlayer player, Pending pending) {
        if (player.m_20194_() == null) return false;
        for (var target : pending.targets) {
            if (player.m_20194_().m_6846_().m_11259_(target) != null) return true;
        }
        return false;
    }

    public static void commit(ServerPlayer player, int acceptedCombo, int comboLength) {
        if (player == null) return;
        var state = COMBOS.computeIfAbsent(player.m_20148_(), ignored -> new Combo());
        // next is the accepted step plus one, wrapping to 0 once the accepted step reaches 4095.
        // The slot and copies of both held stacks are saved for resetIfNeeded() to compare.
        state.next = acceptedCombo >= 4095 ? 0 : acceptedCombo + 1;
        state.lastAcceptedAt = ChampionsCombatClock.ticks();
        state.slot = player.m_150109_().f_35977_;
        state.mainHand = player.m_21205_().m_41777_();
        state.offHand = player.m_21206_().m_41777_();
        // Example with comboLength 4: accepting step 3 makes next 4, and 4 % 4 is 0, so
        // completedAt is stamped. Accepting step 4 makes next 5 and leaves it unchanged. A length
        // of zero or less never stamps it.
        if (comboLength > 0 && state.next % comboLength == 0) {
            state.completedAt = state.lastAcceptedAt;
        }
    }

    /** Finishers direcionais do soco: lança o alvo para cima ou o crava para baixo. */
    public static void applyDirectionalFinisher(ServerPlayer attacker,
            LivingEntity target, CombatAttackRequestC2S.FinisherIntent intent, boolean emptyHand) {
        var config = ConfigManager.getCombatConfig().getChampionsCombat();
        if (!config.directionalFinishersEnabled() || attacker == null || target == null
                || !emptyHand || intent == null || intent == CombatAttackRequestC2S.FinisherIntent.NONE
                || !ChampionsCombatEligibility.canTarget(attacker, target)) return;
        // The push direction is the horizontal part of attacker-to-target. If the two are stacked
        // vertically it falls back to the attacker's horizontal look, and if that is also
        // vertical, to +Z, so the normalize never sees a zero vector.
        Vec3 horizontal = CosmosEntityGeometry
            .delta(attacker, target).m_82542_(1.0D, 0.0D, 1.0D);
        if (horizontal.m_82556_() < 1.0e-6D) horizontal = attacker.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        horizontal = horizontal.m_82556_() < 1.0e-6D ? new Vec3(0.0D, 0.0D, 1.0D) : horizontal.m_82541_();
        if (intent == CombatAttackRequestC2S.FinisherIntent.LAUNCH_UP) {
            ChampionsAirborneStun.cancel(target);
            // Launch uses a small horizontal push of 0.28 with an upward 1.05, after any airborne
            // stun on the target is cancelled.
            target.m_20256_(horizontal.m_82490_(0.28D).m_82520_(0.0D, 1.05D, 0.0D));
        } else if (intent == CombatAttackRequestC2S.FinisherIntent.SMASH_DOWN) {
            // Alvo no chão não é cravado.
            if (target.m_20096_()) return;
            // Smash uses 0.18 horizontally with a downward 1.15 and only reaches airborne targets.
            ChampionsAirborneStun.cancel(target);
            target.m_20256_(horizontal.m_82490_(0.18D).m_82520_(0.0D, -1.15D, 0.0D));
        } else return;
        // Flags the target after its velocity changed so the new motion is sent to clients, then
        // opens a pursuit window tagged with the melee clash kind.
        target.f_19812_ = true;
        ChampionsCombatService.openPursuitWindow(attacker, target, ChampionsCombatStateS2C.Kind.MELEE_CLASH, null);
    }

    /** Sem rewind: resolve contra as posições atuais dos alvos. */
    public static List<LivingEntity> resolveTargets(ServerPlayer player, AttackHand hand, int[] hints) {
        // Passes an arrival time of 0 as the rewind reference.
        return resolveTargets(player, hand, hints, 0L);
    }

    /**
     * Alvos dentro da caixa orientada do golpe e com linha livre até a origem. Alvos sugeridos pelo
     * cliente que ficaram fora da caixa ainda podem ser confirmados pelo rewind da latência.
     * Retorna no máximo 16 alvos.
     */
    public static List<LivingEntity> resolveTargets(ServerPlayer player, AttackHand hand, int[] hints, long arrivalMs) {
        // Builds an oriented box in front of the player and gathers candidates from a broad box
        // plus far hinted players. Each candidate is rejected by instance, relation, box or wall,
        // and hinted box misses are rescued by rewind. Engaged targets are then added, eligibility
        // is filtered, and results are sorted hinted first, then nearest.
        if (player == null || hand == null || hand.attack() == null) return List.of();
        double reach = PlayerAttackHelper.getEffectiveAttackRange(player, hand.attributes().attackRange());
        // Attacks sweeping more than 180 degrees count as spins: the box is centred on the origin
        // instead of projected forward, and its depth is 2.25 reach instead of 1.25.
        boolean spin = hand.attack().angle() > 180.0;
        Vec3 size = hitboxSize(hand.attack().hitbox(), reach, spin);
        Vec3 fwd = player.m_20252_(1.0F).m_82541_();
        // Base ortonormal da caixa a partir do olhar; a origem fica na borda frontal do corpo, à altura do peito.
        Vec3 worldUp = Math.abs(fwd.f_82480_) > 0.999D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 right = worldUp.m_82537_(fwd).m_82541_();
        Vec3 up = fwd.m_82537_(right).m_82541_();
        Vec3 horizontal = new Vec3(fwd.f_82479_, 0.0D, fwd.f_82481_);
        if (horizontal.m_82556_() < 1.0e-6D) horizontal = fwd;
        Vec3 origin = player.m_20182_()
            .m_82520_(0.0D, player.m_20206_() * 0.8D, 0.0D)
            .m_82549_(horizontal.m_82541_().m_82490_(player.m_20205_() * 0.5D));
        // A forward strike's box is pushed out by half its depth, less 30% of body width. Example:
        // default shape, reach 3, width 0.6 gives depth 4 and a shift of 2 - 0.18 = 1.82 blocks
        // along the look.
        Vec3 center = spin ? origin : origin.m_82549_(fwd.m_82490_(size.f_82481_ * 0.5D - (player.m_20205_() * 0.30D)));
        Vec3 extent = size.m_82490_(0.5D);
        // Broad phase: only entities within reach plus 2 blocks of the player's bounding box are
        // tested against the exact box.
        var aabb = player.m_20191_().m_82400_(reach + 2.0);
        Set<Integer> hinted = new HashSet<>();
        if (hints != null) for (int id : hints) hinted.add(id);
        List<LivingEntity> result = new ArrayList<>();
        StringBuilder diag = ChampionsCombatDebug.enabled() ? new StringBuilder() : null;
        // Jogadores sugeridos pelo cliente fora da área ampla também entram como candidatos, até 48 blocos.
        List<LivingEntity> candidates = new ArrayList<>(player.m_284548_().m_6443_(
            LivingEntity.class, aabb, candidate -> candidate != player && candidate.m_6084_() && !candidate.m_5833_()));
        // Hinted ids are looked up in the player's level. Only other live, non-spectator players
        // within 48 blocks (squared distance at most 2304) are added, and each only once.
        for (int id : hinted) if (player.m_284548_().m_6815_(id) instanceof ServerPlayer far
            && far != player && far.m_6084_() && !far.m_5833_()
            && !candidates.contains(far) && far.m_20280_(player) <= 48.0D * 48.0D) candidates.add(far);
        for (LivingEntity target : candidates) {
            // The first failed check names the miss reason: instance, then relation (with half a
            // block of extra reach), then box. Null means the box test passed.
            String why = !ChampionsInstanceService.canInteract(player, target) ? "instance"
                : !TargetHelper.canAttack(player, target, reach + 0.5D) ? "relation" : !intersects(center, right, up, fwd, extent,
                CosmosEntityGeometry.nearestBox(player, target)) ? "box" : null;
            String rewound = null;
            if (why == null) {
                // Bloco entre a origem do golpe e o centro do alvo impede o acerto.
                Vec3 point = CosmosEntityGeometry.nearestBox(player, target).m_82399_();
                var hit = player.m_284548_().m_45547_(new ClipContext(origin, point,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player));
                // A ray from the origin to the centre of the target's nearest box checks block
                // colliders with fluids ignored. Any result other than a miss turns the hit into a
                // wall miss.
                if (hit.m_6662_() != HitResult.Type.MISS) why = "wall"; else result.add(target);
            } else if ("box".equals(why) && hinted.contains(target.m_19879_())) {
                // Alvo sugerido fora da caixa: testa as posições recentes que este jogador viu.
                AABB now = CosmosEntityGeometry.nearestBox(player, target);
                // The scan tries past offsets of the target against its current box. The first
                // offset whose shifted box meets the strike box with a clear line counts, and its
                // backMs is logged. Only box misses of hinted targets are rescued this way, never
                // wall misses.
                var seen = ChaseRewind.scan(player, target, arrivalMs,
                    off -> {
                        AABB then = now.m_82383_(off);
                        return intersects(center, right, up, fwd, extent, then)
                            && player.m_284548_().m_45547_(new ClipContext(origin,
                                then.m_82399_(), ClipContext.Block.COLLIDER,
                                ClipContext.Fluid.NONE, player)).m_6662_()
                                    == HitResult.Type.MISS;
                    });
                if (seen != null) {
                    why = null;
                    result.add(target);
                    rewound = seen.backMs() + "ms";
                }
            }
            if (diag != null) diag.append(' ').append(target.m_19879_()).append('=')
                .append(why == null ? "hit" : why).append(rewound == null ? "" : "(rewind " + rewound + ")")
                .append(String.format(Locale.ROOT, "@%.2f", Math.sqrt(player.m_20280_(target))));
        }
        // Alvos já engajados são acrescentados depois do teste exato da caixa.
        EngageService.addEngaged(player, reach, origin, hinted, result);
        result.removeIf(target -> !ChampionsCombatEligibility.canTarget(player, target));
        // Client-hinted targets sort before unhinted ones, each group by squared distance, so the
        // cap keeps hinted targets first.
        result.sort(Comparator.comparingInt((LivingEntity target) -> hinted.contains(target.m_19879_()) ? 0 : 1)
            .thenComparingDouble(player::m_20280_));
        if (diag != null) ChampionsCombatDebug.server(ChampionsCombatDebug.Category.DAMAGE,
            "melee targets player=%s attack=%s hitbox=%s range=%.2f hints=%s at=%.2f,%.2f,%.2f ->%s result=%s",
            player.m_7755_().getString(), hand.attack().animation(), hand.attack().hitbox(), reach, hinted,
            player.m_20185_(), player.m_20186_(), player.m_20189_(), diag, result.stream().map(Entity::m_19879_).toList());
        // No máximo 16 alvos por golpe.
        return result.size() > 16 ? List.copyOf(result.subList(0, 16)) : List.copyOf(result);
    }

    /** Alcance contra as posições recentes do alvo vistas por este jogador. */
    public static boolean rewoundInReach(ServerPlayer player, LivingEntity target, long arrivalMs, double reach) {
        // Measures from the attacker's current feet to each rewound target position. The result is
        // true when any offset the scan tries falls within reach.
        if (player == null || target == null) return false;
        Vec3 feet = player.m_20182_();
        Vec3 them = target.m_20182_();
        double r2 = reach * reach;
        return ChaseRewind.scan(player, target, arrivalMs,
            off -> feet.m_82557_(them.m_82549_(off)) <= r2) != null;
    }

    /**
     * Only the three axes of the strike box are checked, comparing the two box centres along each.
     */
    private static boolean intersects(
        Vec3 center, Vec3 right, Vec3 up, Vec3 forward, Vec3 extent, AABB targetBox
    ) {
        Vec3 delta = targetBox.m_82399_().m_82546_(center);
        double halfX = targetBox.m_82362_() * 0.5D;
        double halfY = targetBox.m_82376_() * 0.5D;
        double halfZ = targetBox.m_82385_() * 0.5D;
        return axisOverlap(delta, right, extent.f_82479_, halfX, halfY, halfZ)
            && axisOverlap(delta, up, extent.f_82480_, halfX, halfY, halfZ)
            && axisOverlap(delta, forward, extent.f_82481_, halfX, halfY, halfZ);
    }

    /** Teste SAT de interseção entre o OBB do golpe e a AABB do alvo num eixo. */
    private static boolean axisOverlap(
        Vec3 delta, Vec3 axis, double obbHalf, double x, double y, double z
    ) {
        // This is the target box's projection radius on the axis: each half size times the
        // absolute axis component. Example: axis (0.6, 0, 0.8) and a 0.6 by 1.8 by 0.6 box give
        // 0.3*0.6 + 0.9*0 + 0.3*0.8 = 0.42. The small epsilon lets touching boxes count as
        // overlapping.
        double targetHalf = x * Math.abs(axis.f_82479_) + y * Math.abs(axis.f_82480_) + z * Math.abs(axis.f_82481_);
        return Math.abs(delta.m_82526_(axis))
            <= obbHalf + targetHalf + 1.0E-5D;
    }

    /** Dimensões da caixa do golpe como múltiplos do alcance; golpes giratórios alongam a profundidade. */
    private static Vec3 hitboxSize(WeaponAttributes.HitBoxShape shape, double reach, boolean spin) {
        // Sizes are width (right), height (up), depth (forward). Example with reach 3 and no spin:
        // a vertical plane is 1 by 6 by 3.75, a horizontal plane 6 by 1 by 3.75.
        if (shape == WeaponAttributes.HitBoxShape.VERTICAL_PLANE)
            return new Vec3(reach / 3.0D, reach * 2.0D, reach * (spin ? 2.25D : 1.25D));
        if (shape == WeaponAttributes.HitBoxShape.HORIZONTAL_PLANE)
            return new Vec3(reach * 2.0D, reach / 3.0D, reach * (spin ? 2.25D : 1.25D));
        // Any other shape is half reach wide and high and one block plus reach deep, with no spin
        // stretch; reach 3 gives 1.5 by 1.5 by 4.
        return new Vec3(reach * 0.5D, reach * 0.5D, 1.0D + reach);
    }

    private static Pending reciprocal(ServerPlayer player, Pending current) {
        // Returns a parked bare-handed strike that arrived within 100 ms of this one and targets
        // this player while this one targets it back. A match is skipped if the other player is
        // offline or busy, either lacks stats, either is blocking or stunned, or either still has
        // the clash cooldown.
        for (Pending candidate : PENDING.values()) {
            if (candidate.emptyHand && Math.abs(candidate.receivedAt - current.receivedAt) <= CLASH_INPUT_WINDOW_MS
                && candidate.targets.contains(player.m_20148_()) && current.targets.contains(candidate.player)) {
                ServerPlayer other = player.m_20194_().m_6846_().m_11259_(candidate.player);
                if (other == null || ChampionsCombatCoordinator.isBusy(other.m_20148_())) continue;
                StatsData otherStats = StatsProvider.get(StatsCapability.INSTANCE, other).orElse(null);
                StatsData playerStats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
                if (otherStats == null || playerStats == null || otherStats.getStatus().isBlocking()
                        || playerStats.getStatus().isBlocking()
                        || otherStats.getStatus().isStunned() || playerStats.getStatus().isStunned()
                        || otherStats.getCooldowns().hasCooldown("ChampionsMeleeClash")
                        || playerStats.getCooldowns().hasCooldown("ChampionsMeleeClash")) continue;
                return candidate;
            }
        }
        return null;
    }

    /**
     * Returns false if the pair cannot target each other, the coordinator lock fails, or the
     * engine refuses the session. In the last case the lock just taken is released.
     */
    private static boolean beginClash(ServerLevel level, ServerPlayer first,
            ServerPlayer second, Pending firstAttack, Pending secondAttack) {
        if (!ChampionsCombatEligibility.canTarget(first, second)) return false;
        UUID session = UUID.randomUUID();
        // Both players are locked under one random session id, which lets finishClash tell whether
        // the lock is still this clash's.
        if (!ChampionsCombatCoordinator.tryAcquire(List.of(first.m_20148_(), second.m_20148_()),
                ChampionsCombatCoordinator.State.MELEE_CLASH, session)) return false;
        int duration = ConfigManager.getCombatConfig().getChampionsCombat().meleeClashFreezeTicks();
        long now = level.m_46467_();
        long expiresAt = now + duration;
        // Engine times are game ticks: the clash expires after the configured freeze, and the
        // engine is given 20 extra ticks. The end callback finishes the clash only if the map
        // still holds this session for the first player, so a stale callback cannot end a newer
        // clash.
        if (!ChampionsCombatEngine.begin(level.m_7654_(), session, "dragonminez:melee_clash", "IMPACT",
                Map.of(first.m_20148_(), "FIRST", second.m_20148_(), "SECOND"), null,
                now, expiresAt + 20L, expiresAt, reason -> {
                    MeleeClash active = CLASHES.get(first.m_20148_());
                    if (active != null && active.session.equals(session)) finishClash(level.m_7654_(), active);
                })) {
            ChampionsCombatCoordinator.releaseSession(session);
            return false;
        }
        // Airborne stun and hit reactions are cleared on both players before they are frozen.
        ChampionsAirborneStun.cancel(first);
        ChampionsAirborneStun.cancel(second);
        HitReactions.release(first);
        HitReactions.release(second);
        // The previous no-gravity flags are saved so finishClash can restore them. This expiry
        // uses the combat clock rather than level time, and tick() checks it.
        MeleeClash clash = new MeleeClash(session, first.m_20148_(), second.m_20148_(),
            ChampionsCombatClock.ticks() + duration, first.m_20068_(), second.m_20068_());
        CLASHES.put(first.m_20148_(), clash);
        CLASHES.put(second.m_20148_(), clash);
        // Zero velocity plus no gravity holds both players in place until finishClash.
        first.m_20256_(Vec3.f_82478_);
        second.m_20256_(Vec3.f_82478_);
        first.m_20242_(true);
        second.m_20242_(true);
        // Both players get the pair cooldown, which reciprocal() checks, so the same players
        // cannot clash again while it runs.
        int cooldown = ConfigManager.getCombatConfig().getChampionsCombat().meleeClashPairCooldownTicks();
        StatsProvider.get(StatsCapability.INSTANCE, first).ifPresent(stats ->
            stats.getCooldowns().setCooldown("ChampionsMeleeClash", cooldown));
        StatsProvider.get(StatsCapability.INSTANCE, second).ifPresent(stats ->
            stats.getCooldowns().setCooldown("ChampionsMeleeClash", cooldown));
        ChampionsCombatService.syncCooldowns(first);
        ChampionsCombatService.syncCooldowns(second);
        var visual = new ChampionsCombatStateS2C(
            first.m_19879_(), second.m_19879_(), ChampionsCombatStateS2C.Kind.MELEE_CLASH,
            ChampionsCombatStateS2C.Phase.IMPACT, duration, session);
        // The first player's packet reaches its trackers and itself; the second player is sent it
        // directly.
        NetworkHandler.sendToTrackingEntityAndSelf(visual, first);
        NetworkHandler.sendToPlayer(visual, second);
        // Effects play at the midpoint between the pair, one block up, inside the first player's
        // instance scope.
        Vec3 middle = first.m_20182_().m_82549_(second.m_20182_()).m_82490_(0.5D).m_82520_(0.0D, 1.0D, 0.0D);
        ChampionsInstanceService.runScoped(first, () -> {
            level.m_8767_(ParticleTypes.f_123797_, middle.f_82479_, middle.f_82480_, middle.f_82481_, 24, 0.35D, 0.35D, 0.35D, 0.2D);
            level.m_5594_(null, first.m_20183_(), SoundEvents.f_12314_, SoundSource.PLAYERS, 1.4F, 0.8F);
        });
        return true;
    }

    /**
     * Runs at the end of each server tick over a snapshot, because execute() and
     * interruptStagger() remove entries from PENDING during the loop.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        for (Pending pending : List.copyOf(PENDING.values())) {
            ServerPlayer player = event.getServer().m_6846_().m_11259_(pending.player);
            // An offline player's strike is discarded.
            if (player == null) { PENDING.remove(pending.player, pending); continue; }
            // Jogador abatido não guarda o golpe na fila: o pendente é descartado.
            if (ChampionsCombatEligibility.blocksDownedOffense(player)) {
                interruptStagger(player);
                continue;
            }
            // The conditional remove succeeds only if the entry is still this Pending, so a strike
            // removed meanwhile is not executed.
            if (ChampionsCombatClock.nowMs() >= pending.executeAt && PENDING.remove(pending.player, pending)) execute(player, pending);
        }
        long now = ChampionsCombatClock.ticks();
        // distinct() visits each clash once, though two keys map to it. A clash ends when its time
        // runs out or the pair can no longer target each other.
        for (MeleeClash clash : distinct(CLASHES.values())) {
            ServerPlayer first = event.getServer().m_6846_().m_11259_(clash.first);
            ServerPlayer second = event.getServer().m_6846_().m_11259_(clash.second);
            if (now >= clash.expiresAt || !ChampionsCombatEligibility
                    .canTarget(first, second)) {
                finishClash(event.getServer(), clash);
            }
        }
    }

    /**
     * Fires a strike. It re-checks stagger, life and the busy lock, reads the attack for the step
     * chosen on arrival, re-resolves targets with rewind from the arrival time, and hands
     * everything to executeAuthorized.
     */
    private static void execute(ServerPlayer player, Pending pending) {
        // Removed first, so every exit path, including the early returns, leaves no pending entry
        // behind.
        PENDING.remove(player.m_20148_(), pending);
        // Atordoado durante o atraso perde o golpe.
        if (ChampionsStagger.blocksOffense(player)) return;
        if (!player.m_6084_() || ChampionsCombatCoordinator.isBusy(player.m_20148_())) return;
        AttackHand hand = PlayerAttackHelper.getCurrentAttack(player, pending.combo);
        if (hand == null) {
            if (pending.request.getCounterSessionId() != null) {
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                    "strike dropped session=%s player=%s reason=no_attack_definition combo=%d",
                    pending.request.getCounterSessionId(), player.m_20148_(), pending.combo);
            }
            return;
        }
        List<LivingEntity> targets = resolveTargets(player, hand, pending.request.getEntityIds(), pending.receivedAt);
        if (pending.request.getCounterSessionId() != null) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                "strike execute session=%s player=%s combo=%d targets=%s levelTime=%d",
                pending.request.getCounterSessionId(), player.m_20148_(), pending.combo,
                targets.stream().map(Entity::m_20148_).toList(), player.m_9236_().m_46467_());
        }
        CombatAttackRequestC2S.executeAuthorized(player, pending.request, pending.combo, targets);
    }

    private static void finishClash(MinecraftServer server, MeleeClash clash) {
        // The closed flag and the removal from CLASHES make repeat calls from tick(), clear(),
        // stopping() or the engine callback do nothing.
        if (clash == null || clash.closed) return;
        clash.closed = true;
        CLASHES.remove(clash.first, clash);
        CLASHES.remove(clash.second, clash);
        boolean ownsFirst = ChampionsCombatCoordinator.owns(clash.first, clash.session);
        boolean ownsSecond = ChampionsCombatCoordinator.owns(clash.second, clash.session);
        // Gravity and motion are restored only for a player this session still locks, or one
        // locked by no session, so another session's setup is not overwritten.
        boolean restoreFirst = ownsFirst || !ChampionsCombatCoordinator.isBusy(clash.first);
        boolean restoreSecond = ownsSecond || !ChampionsCombatCoordinator.isBusy(clash.second);
        ServerPlayer first = server == null ? null : server.m_6846_().m_11259_(clash.first);
        ServerPlayer second = server == null ? null : server.m_6846_().m_11259_(clash.second);
        if (first != null && restoreFirst) first.m_20242_(clash.firstNoGravity);
        if (second != null && restoreSecond) second.m_20242_(clash.secondNoGravity);
        // Runs only when both players are online and restorable. The delta points from first to
        // second, so first is pushed along its negative and second along it, 0.55 each with a 0.12
        // lift. If they can no longer target each other, both are simply stopped.
        if (first != null && second != null && restoreFirst && restoreSecond) {
            // Repele os dois na horizontal, ou apenas os para se já não podem se atacar.
            Vec3 away = CosmosEntityGeometry
                .delta(first, second).m_82542_(1.0D, 0.0D, 1.0D);
            if (away.m_82556_() < 1.0e-6D) away = first.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
            away = away.m_82541_();
            boolean combatAllowed = ChampionsCombatEligibility.canTarget(first, second);
            first.m_20256_(combatAllowed ? away.m_82490_(-0.55).m_82520_(0.0D, 0.12D, 0.0D) : Vec3.f_82478_);
            second.m_20256_(combatAllowed ? away.m_82490_(0.55).m_82520_(0.0D, 0.12D, 0.0D) : Vec3.f_82478_);
            first.f_19812_ = true;
            second.f_19812_ = true;
            var visual = new ChampionsCombatStateS2C(
                first.m_19879_(), second.m_19879_(),
                ChampionsCombatStateS2C.Kind.MELEE_CLASH,
                ChampionsCombatStateS2C.Phase.END, 0, clash.session);
            NetworkHandler.sendToTrackingEntityAndSelf(visual, first);
            NetworkHandler.sendToPlayer(visual, second);
        }
        // The lock and the engine session are released even when neither player is online.
        ChampionsCombatCoordinator.releaseSession(clash.session);
        ChampionsCombatEngine.complete(server, clash.session, "repelled");
    }

    private static void resetIfNeeded(ServerPlayer player, Combo combo, long now) {
        // Resets the combo to step 0 when the slot or either held stack differs from the last
        // commit, compared by item and tag data, or when more ticks have passed than the capped
        // cooldown rounded up plus 30. Example: a 12.5-tick cooldown gives a 43-tick window.
        int window = (int) Math.ceil(PlayerAttackHelper.getAttackCooldownTicksCapped(player)) + 30;
        boolean changed = combo.slot != player.m_150109_().f_35977_
            || !ItemStack.m_150942_(combo.mainHand, player.m_21205_())
            || !ItemStack.m_150942_(combo.offHand, player.m_21206_());
        if (changed || now - combo.lastAcceptedAt > window) combo.next = 0;
    }

    private static boolean acceptSequence(Combo combo, int sequence) {
        // Rejects a sequence not above the last one, except near overflow: once lastSequence
        // exceeds Integer.MAX_VALUE - 100, any sequence below 100 is accepted as a wrap. Example:
        // with last 500, 500 is rejected and 501 accepted; with last MAX-50, 3 is accepted and
        // becomes the new last.
        if (sequence <= combo.lastSequence
                && (combo.lastSequence <= Integer.MAX_VALUE - 100 || sequence >= 100)) return false;
        combo.lastSequence = sequence;
        return true;
    }

    /**
     * Replays stale requests only once the cadence schedule exists and has been refreshed for the
     * current hand key. The queue is taken out of the map first, so requests still stale in
     * process() start a new queue.
     */
    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        MeleeCadence.Schedule schedule = MeleeCadence.existing(player.m_20148_());
        if (schedule == null) return;
        schedule.fresh(CombatAttackRequestC2S.handKey(player));
        var waiting = STALE.remove(player.m_20148_());
        if (waiting == null) return;
        // Reprocessa as requisições retidas enquanto o jogador ainda puder atacar.
        for (CombatAttackRequestC2S request : waiting) {
            // Stops at the first request once the player has died, been removed or is staggered;
            // the rest of the queue is dropped.
            if (!player.m_6084_() || player.m_213877_() || ChampionsStagger.blocksOffense(player)) break;
            process(player, request);
        }
    }

    /** Liga ou desliga a cadência aplicada ao ataque vanilla. */
    public static void vanillaCadence(boolean on) { vanillaCadence = on; }
    public static boolean vanillaCadence() { return vanillaCadence; }

    /**
     * High priority runs this rate check ahead of normal-priority listeners. Creative players,
     * non-living targets and armor stands are not throttled, nor are hits that FusionControls
     * marks as authorized.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void vanillaAttack(AttackEntityEvent event) {
        if (!vanillaCadence || !(event.getEntity() instanceof ServerPlayer player) || player.m_7500_()) return;
        if (!(event.getTarget() instanceof LivingEntity)
                || event.getTarget() instanceof ArmorStand) return;
        if (FusionControls.isAuthorizedMelee(player)) return;
        // When ArmasCompat says the attack yields, the vanilla hit is cancelled outright.
        if (ArmasCompat.ataqueBcCede(player)) {
            event.setCanceled(true);
            return;
        }
        long now = ChampionsCombatClock.nowMs();
        // The interval comes from the capped attack cooldown in ticks, converted to milliseconds.
        // The schedule is the same per-player one that process() checks for staleness.
        long intervalMs = MeleeCadence.intervalMs(MeleeCadence.ticks(
            PlayerAttackHelper.getAttackCooldownTicksCapped(player)));
        int key = CombatAttackRequestC2S.handKey(player);
        MeleeCadence.Schedule schedule = MeleeCadence.schedule(player.m_20148_());
        // A hit too early for this hand key is cancelled without advancing the schedule; otherwise
        // accept() records it.
        if (!schedule.ready(now, intervalMs, key)) {
            event.setCanceled(true);
            if (ChampionsCombatDebug.enabled()) {
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
                    "vanilla attack dropped reason=attack_rate player=%s", player.m_7755_().getString());
            }
            return;
        }
        schedule.accept(now, intervalMs, key);
    }

    /**
     * Drops every per-player structure and finishes any clash, which releases the pair's lock and
     * restores their gravity where finishClash allows.
     */
    private static void clear(UUID uuid, MinecraftServer server) {
        COMBOS.remove(uuid);
        PENDING.remove(uuid);
        STALE.remove(uuid);
        MeleeCadence.forget(uuid);
        MeleeClash clash = CLASHES.get(uuid);
        if (clash != null) finishClash(server, clash);
    }

    /**
     * Death fires for every living entity. For non-players the map removals find nothing.
     */
    @SubscribeEvent public static void death(LivingDeathEvent event) { clear(event.getEntity().m_20148_(), event.getEntity().m_20194_()); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { clear(event.getEntity().m_20148_(), event.getEntity().m_20194_()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { clear(event.getEntity().m_20148_(), event.getEntity().m_20194_()); }

    /**
     * Clashes are finished before the maps are cleared, so each pair's lock and engine session are
     * released.
     */
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        for (MeleeClash clash : distinct(CLASHES.values())) finishClash(event.getServer(), clash);
        COMBOS.clear();
        PENDING.clear();
        STALE.clear();
        CLASHES.clear();
        MeleeCadence.clearAll();
    }

    /**
     * Used here only with MeleeClash, which does not override equals, so the set compares by
     * identity and the two map entries of one clash collapse to one.
     */
    private static <T> List<T> distinct(Collection<T> values) {
        return new ArrayList<>(new HashSet<>(values));
    }

    /**
     * next is the step to use, lastSequence the highest accepted input number, and slot and stacks
     * the loadout at the last commit. slot starts at -1 so the first request counts as changed.
     * lastAcceptedAt starts at Long.MIN_VALUE / 2 so now - lastAcceptedAt does not overflow.
     */
    private static final class Combo { int next; int lastSequence; int slot = -1; long lastAcceptedAt = Long.MIN_VALUE / 2; long completedAt; ItemStack mainHand = ItemStack.f_41583_; ItemStack offHand = ItemStack.f_41583_; }
    /**
     * One clash shared by both players; the closed flag makes finishClash act only once.
     */
    private static final class MeleeClash {
        final UUID session;
        final UUID first;
        final UUID second;
        final long expiresAt;
        final boolean firstNoGravity;
        final boolean secondNoGravity;
        boolean closed;
        MeleeClash(UUID session, UUID first, UUID second, long expiresAt,
                   boolean firstNoGravity, boolean secondNoGravity) {
            this.session = session; this.first = first; this.second = second; this.expiresAt = expiresAt;
            this.firstNoGravity = firstNoGravity; this.secondNoGravity = secondNoGravity;
        }
    }
    /**
     * A strike waiting to fire: combo is the step chosen on arrival, receivedAt and executeAt are
     * milliseconds, and targets are the UUIDs resolved on arrival, used only for clash matching.
     */
    private record Pending(UUID player, CombatAttackRequestC2S request, int combo, long receivedAt, long executeAt,
                           boolean emptyHand, Set<UUID> targets) {}
}
