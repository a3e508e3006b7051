package com.dragonminez.champions.combat;
import com.dragonminez.champions.armas.integracao.ArmasCompat;
import com.dragonminez.champions.bosses.luta.BossImunidade;
import com.dragonminez.champions.bosses.luta.BossImunidadeRegras;
import com.dragonminez.champions.fight.defesa.ContraRegras;
import com.dragonminez.champions.fight.defesa.GuardaJuiz;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.network.ChampionsCombatActionC2S;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.champions.regras.Acao;
import com.dragonminez.champions.regras.api.ChampionsRegrasApi;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.combat.util.CombatGeometry;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.LutaDefenseConfig;
import com.dragonminez.common.network.C2S.CombatAttackRequestC2S;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatService {

    /**
     * Static per-entity state keyed by id. The grab map holds one session object under both
     * participants, and flow lookups are made by either side's id.
     */
    private static final Map<UUID, FlowSession> FLOW_BY_ENTITY = new HashMap<>();
    private static final Map<UUID, GrabSession> GRAB_BY_ENTITY = new HashMap<>();
    private static final Map<UUID, ThrowState> THROWS = new HashMap<>();
    private static final Map<UUID, Long> COUNTER_COOLDOWN = new HashMap<>();
    private static final Map<UUID, Long> CONTROL_RECOVERY = new HashMap<>();
    private static final Map<UUID, ParryFollowup> PARRY_FOLLOWUPS = new HashMap<>();
    private static final Map<UUID, LaunchWindow> LAUNCH_WINDOWS = new HashMap<>();
    private static final Map<UUID, CounterStepState> COUNTER_STEPS = new HashMap<>();

    public static void handle(ServerPlayer player, ChampionsCombatActionC2S message) {
        if (player == null || message == null || message.action() == null) {
            ChampionsGrabDebug.server("packet ignored: null player/message/action");
            return;
        }
        // The sequence check runs before every other gate, so a stale or replayed packet is
        // dropped even when the action itself would be allowed.
        if (!acceptSequence(player, message.sequence())) {
            ChampionsGrabDebug.server("packet ignored: sequence rejected player=%s action=%s sequence=%d target=%d previousOrInvalid=true", player.m_20148_(), message.action(), message.sequence(), message.targetEntityId());
            return;
        }
        if (ChampionsCinematicService.isActive(player)) {
            return;
        }
        if (message.action() != null
                && message.action().blockedByDownedState(ChampionsCombatEligibility.blocksDownedOffense(player), ChampionsCombatEligibility.blocksGroundedActions(player))) {
            return;
        }

        // Region guards for any running flow or grab run before the stagger, rule and flow-lock
        // gates, so they still happen when this packet is then dropped.
        FlowSession flowReference = FLOW_BY_ENTITY.get(player.m_20148_());
        if (flowReference != null) {
            guardFlowRegion(player.m_20194_(), flowReference);
        }
        GrabSession grabReference = GRAB_BY_ENTITY.get(player.m_20148_());
        if (grabReference != null) {
            guardGrabRegion(player.m_20194_(), grabReference);
        }
        // Stagger blocks only the listed offensive actions. Control, recovery, vanish, clash and
        // block release still pass.
        if (ChampionsStagger.blocksOffense(player)) {
            switch (message.action()) {
                case FLOW_START, GRAB_ATTEMPT, GRAB_STRIKE, THROW_START, THROW_RELEASE, PURSUIT, PURSUIT_RUSH, PURSUIT_VANISH -> {
                    return;
                }
                default -> { /* Controle e ações defensivas não são bloqueadas. */ }
            }
        }
        // BLOCK_RELEASE skips the rule refusal so a held block can always be let go, even while
        // rules refuse every other action.
        if (message.action() != ChampionsCombatActionC2S.Action.BLOCK_RELEASE
                && ChampionsRegrasApi.recusa(player, Acao.QUALQUER, message.action().name()) != null) {
            return;
        }
        ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.INPUT,
                "packet received player=%s action=%s sequence=%d target=%d grab=%s block=%s using=%s",
                player.m_20148_(), message.action(), message.sequence(), message.targetEntityId(),
                describeGrab(GRAB_BY_ENTITY.get(player.m_20148_())),
                player.m_21254_(), player.m_6117_());

        // While a flow is running, only flow inputs and block release get through. Grabs, throws
        // and pursuits are dropped until the flow ends.
        if (isFlowActive(player)
                && message.action() != ChampionsCombatActionC2S.Action.FLOW_PULSE
                && message.action() != ChampionsCombatActionC2S.Action.FLOW_RHYTHM
                && message.action() != ChampionsCombatActionC2S.Action.FLOW_FINISHER
                && message.action() != ChampionsCombatActionC2S.Action.BLOCK_RELEASE) {
            return;
        }

        switch (message.action()) {
            case FLOW_START -> startFlow(player, message.targetEntityId());
            case FLOW_PULSE -> pulseFlow(player);
            case FLOW_RHYTHM -> flowRhythm(player, message.targetEntityId());
            case FLOW_FINISHER -> flowFinisherChoice(player, message.targetEntityId());
            case GRAB_ATTEMPT -> startGrab(player, message.targetEntityId());
            case GRAB_STRIKE -> strikeGrab(player);
            case GRAB_BREAKOUT -> breakoutGrab(player, message.sequence());
            case THROW_START -> startThrowCharge(player);
            case THROW_RELEASE -> releaseThrow(player);
            case CLASH_PULSE -> SuperDashService.handleClashPulse(player, message.sequence());
            case AIR_RECOVERY -> recoverAir(player);
            case DEFENSIVE_VANISH -> defensiveVanish(player);
            // PURSUIT and PURSUIT_RUSH take the same path. Only PURSUIT_VANISH passes true.
            case PURSUIT -> pursue(player, message.targetEntityId(), false);
            case PURSUIT_RUSH -> pursue(player, message.targetEntityId(), false);
            case PURSUIT_VANISH -> pursue(player, message.targetEntityId(), true);
            case BLOCK_RELEASE -> acknowledgeBlockRelease(player);
            // GRAB_ESCAPE_KEY reuses the breakout handler but also passes the target id from the
            // packet.
            case COMBAT_BURST -> CombatBurstService.request(player);            case GRAB_ESCAPE_KEY -> breakoutGrab(player, message.targetEntityId(), message.sequence());
        }
    }

    public static boolean isFlowActive(Entity entity) {
        return entity != null && FLOW_BY_ENTITY.containsKey(entity.m_20148_());
    }

    /**
     * Returns true when damage may land. With no session, a closed one, or no contact yet, the
     * victim is not protected.
     */
    public static boolean claimFlowDamage(LivingEntity victim, LivingEntity attacker) {
        if (victim == null) {
            return true;
        }
        FlowSession session = FLOW_BY_ENTITY.get(victim.m_20148_());
        if (session == null || session.closed || !session.contact) {
            return true;
        }

        FlowRules.Role role = FlowRules.roleOf(victim.m_20148_(), session.first, session.second, true);
        boolean partner = attacker != null && (role == FlowRules.Role.INITIATOR ? session.second : session.first).equals(attacker.m_20148_());
        // The gateway lets the partner hit the initiator once per authorized beat. Only the first
        // claim passes while gatewayClaimed stays set.
        boolean initiatorGateway = role == FlowRules.Role.INITIATOR && partner
                && session.damageAuthorizationBeat > 0 && !session.gatewayClaimed;
        if (!FlowRules.allowsDamage(true, role, partner, initiatorGateway, false)) {
            return false;
        }
        if (initiatorGateway) {
            session.gatewayClaimed = true;
        }
        return true;
    }

    /**
     * The source is kept only after the gateway was claimed. blocksFlowDamage compares against it
     * by reference, so only that exact source object counts as authorized.
     */
    public static void flowDamageSource(LivingEntity victim, DamageSource source) {
        FlowSession session = victim == null ? null : FLOW_BY_ENTITY.get(victim.m_20148_());
        if (session != null && session.gatewayClaimed) {
            session.damageSource = source;
        }
    }

    /**
     * The session is looked up through the source's m_7639_ entity, not the victim. A source with
     * no such entity is never blocked.
     */
    public static boolean blocksFlowDamage(DamageSource source, LivingEntity victim) {
        Entity direct = source == null ? null : source.m_7639_();
        FlowSession session = direct == null ? null : FLOW_BY_ENTITY.get(direct.m_20148_());
        if (session == null || session.closed || !session.contact) {
            return false;
        }
        FlowRules.Role role = FlowRules.roleOf(direct.m_20148_(), session.first, session.second, true);
        boolean partner = victim != null && (role == FlowRules.Role.INITIATOR ? session.second : session.first)
                .equals(victim.m_20148_());
        return !FlowRules.allowsDamage(true, role, partner,
                role == FlowRules.Role.INITIATOR && partner && source == session.damageSource,
                source.m_7640_() == null || source.m_7640_() == direct);
    }

    /**
     * HIGHEST priority cancels flow-protected hits before lower-priority listeners see them.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void flowAttackGate(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        if (blocksFlowDamage(event.getSource(), event.getEntity())) {
            event.setCanceled(true);
        }
    }

    public static boolean isFlowVictim(Entity entity) {
        if (entity == null) {
            return false;
        }
        FlowSession session = FLOW_BY_ENTITY.get(entity.m_20148_());
        // Only the second participant counts as victim, and only after contact. The initiator
        // check below does not require contact.
        return session != null && entity.m_20148_().equals(session.second) && session.contact && !session.closed;
    }

    public static boolean isFlowInitiator(Entity entity) {
        if (entity == null) {
            return false;
        }
        FlowSession session = FLOW_BY_ENTITY.get(entity.m_20148_());
        return session != null && entity.m_20148_().equals(session.first) && !session.closed;
    }

    public static boolean isGrabActive(Entity entity) {
        return entity != null && GRAB_BY_ENTITY.containsKey(entity.m_20148_());
    }

    public static boolean isConnectedGrabPair(Entity first, Entity second) {
        if (first == null || second == null || first.m_9236_() != second.m_9236_()) {
            return false;
        }
        GrabSession session = GRAB_BY_ENTITY.get(first.m_20148_());
        // Both ids must resolve to the same session object, and the pair must sit in the dimension
        // the session recorded.
        return session != null && GRAB_BY_ENTITY.get(second.m_20148_()) == session
                && first.m_9236_().m_46472_().equals(session.dimension)
                && GrabPushPolicy.attachedPair(first.m_20148_(), second.m_20148_(),
                session.holder, session.victim, session.connected, session.closed);
    }

    public static boolean isGrabVictim(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        GrabSession session = GRAB_BY_ENTITY.get(entity.m_20148_());
        return session != null && session.connected && session.victim.equals(entity.m_20148_()) && !session.closed;
    }

    public static boolean ownsGrabStrikeLock(LivingEntity entity) {
        // An entity being thrown also owns the strike lock, not just a connected grab victim.
        return isGrabVictim(entity) || entity != null && THROWS.containsKey(entity.m_20148_());
    }

    public static boolean isFollowUpVictim(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        LaunchWindow window = LAUNCH_WINDOWS.get(entity.m_20148_());
        // A window counts only for FOLLOW_UP kind, for this entity as victim, in the recorded
        // dimension, and only until it expires.
        if (window == null || window.kind != ChampionsCombatStateS2C.Kind.FOLLOW_UP
                || !window.victim.equals(entity.m_20148_())
                || !entity.m_9236_().m_46472_().equals(window.dimension)) {
            return false;
        }
        return !window.expired(window.leitura(entity.m_9236_().m_46467_()));
    }

    public static boolean hasCounterWindow(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        ParryFollowup followup = PARRY_FOLLOWUPS.get(player.m_20148_());
        return followup != null && !followup.aceitaVencida(player.m_9236_().m_46467_());
    }

    public static void applyControlRecovery(LivingEntity entity, int ticks) {
        // Zero or negative durations are ignored. Bosses immune to stun get no recovery window.
        if (entity == null || ticks <= 0) {
            return;
        }
        if (BossImunidade.imune(entity, BossImunidadeRegras.Tipo.ATORDOAR)) {
            return;
        }
        long now = entity.m_9236_().m_46467_();
        ChampionsCombatCooldowns.start(entity, "ChampionsControlRecovery", ticks, CONTROL_RECOVERY, now);
        if (entity instanceof ServerPlayer player) {
            syncCombatStatus(player);
        }
    }

    public static int controlRecoveryRemaining(LivingEntity entity) {
        if (entity == null) {
            return 0;
        }
        return ChampionsCombatCooldowns.remaining(entity, "ChampionsControlRecovery",
                CONTROL_RECOVERY, entity.m_9236_().m_46467_());
    }

    public static void openParryFollowup(LivingEntity attacker, LivingEntity defender) {
        openParryFollowup(attacker, defender, false);
    }

    public static void openParryFollowup(LivingEntity attacker, LivingEntity defender, boolean perfect) {
        // Only server players can open a counter window, and only against a living defender in the
        // same level.
        if (!(attacker instanceof ServerPlayer player)
                || defender == null || !defender.m_6084_() || attacker.m_9236_() != defender.m_9236_()) {
            return;
        }
        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        if (!config.parryFollowupEnabled() || ChampionsCombatCoordinator.isBusy(player.m_20148_())) {
            return;
        }
        if (ArmasCompat.contraPassoCede(player)) {
            return;
        }
        long now = player.m_9236_().m_46467_();
        ParryFollowup old = PARRY_FOLLOWUPS.get(player.m_20148_());
        // A newer parry replaces any open window. The old one is closed first so it does not
        // linger beside the new id.
        if (old != null) {
            closeParryFollowup(player, old);
        }
        UUID id = UUID.randomUUID();
        int bonus = LinhagemServico.janelaContraExtra(player, defender);

        LutaDefenseConfig defense = GuardaJuiz.ligada();
        // With no defense config the window runs in game ticks. For example, 10 configured ticks
        // plus a lineage bonus of 4 gives a 14-tick window.
        if (defense == null) {
            int windowTicks = config.parryFollowupWindowTicks() + bonus;
            PARRY_FOLLOWUPS.put(player.m_20148_(), new ParryFollowup(
                    id, defender.m_20148_(), now, now + windowTicks));
            sendState(player, defender, ChampionsCombatStateS2C.Kind.FOLLOW_UP,
                    ChampionsCombatStateS2C.Phase.COUNTER_WINDOW, windowTicks, id);
            return;
        }

        // With a defense config the window runs in milliseconds with a real-time deadline and
        // grace. The tick count only sizes the on-screen indicator.
        long windowMs = ContraRegras.janelaMs(perfect, defense.counterParryMs(),
                defense.counterPerfectMs(), bonus);
        int screenTicks = ContraRegras.ticksDeTela(windowMs);
        PARRY_FOLLOWUPS.put(player.m_20148_(), new ParryFollowup(
                id, defender.m_20148_(), now, now + screenTicks,
                true, perfect, ChampionsCombatClock.nowMs() + windowMs, defense.counterGraceMs()));
        sendState(player, defender, ChampionsCombatStateS2C.Kind.FOLLOW_UP,
                ChampionsCombatStateS2C.Phase.COUNTER_WINDOW, screenTicks, id);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                "window opened session=%s perfect=%s windowMs=%d screenTicks=%d",
                id, perfect, windowMs, screenTicks);
    }

    /**
     * Validation order matters. A session mismatch or a busy lease leaves the window open for a
     * retry, while expiry, target, cooldown and resource failures close it.
     */
    public static boolean beginCounterStep(ServerPlayer player, CombatAttackRequestC2S request) {
        if (player == null || request == null || ChampionsCombatEligibility.blocksDownedOffense(player)) {
            return false;
        }
        ParryFollowup followup = PARRY_FOLLOWUPS.get(player.m_20148_());
        long now = player.m_9236_().m_46467_();
        UUID requestedId = request.getCounterSessionId();
        if (followup == null) {
            if (requestedId != null) {
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                        "request ignored reason=no_window session=%s", requestedId);
            }
            return false;
        }
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                "request player=%s session=%s requestedSession=%s %s arrival=%d combo=%d sequence=%d",
                player.m_20148_(), followup.id, requestedId, followup.prazo(now),
                CombatAttackRequestC2S.arrivalMs(request), request.getComboCount(), request.getInputSequence());
        // The request must carry this window's id, and m_21205_() must be m_41619_ with the second
        // hand free. Otherwise the normal attack path handles it.
        if (requestedId == null || !followup.id.equals(requestedId)
                || !player.m_21205_().m_41619_() || !PlayerAttackHelper.segundaMaoLivre(player)) {
            if (requestedId == null || !followup.id.equals(requestedId)) {
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                        "request fallback reason=session_mismatch expected=%s received=%s", followup.id, requestedId);
            }
            return false;
        }
        // Real-time windows judge the request's client arrival time. Tick windows judge current
        // game time.
        boolean expired = followup.tempoReal
                ? !followup.aceitaChegada(CombatAttackRequestC2S.arrivalMs(request))
                : followup.aceitaVencida(now);
        if (expired || ChampionsCombatCoordinator.isBusy(player.m_20148_())) {
            if (expired) {
                closeParryFollowup(player, followup);
            }
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                    "request fallback reason=%s", expired ? "window_expired" : "lease_busy");
            return false;
        }
        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        ServerLevel level = player.m_284548_();
        LivingEntity target = living(level, followup.attacker);
        // The target is the one who attacked into the parry. Reach uses the square root of
        // m_20280_ against the approach's maxDistance.
        if (!config.parryFollowupEnabled() || target == null || !target.m_6084_()
                || !ChampionsCombatEligibility.canTarget(player, target)
                || target.m_9236_() != player.m_9236_() || (float) Math.sqrt(player.m_20280_(target))
                > counterStepApproach(followup.perfeito).maxDistance()
                || !CombatGeometry.hasLineOfSight(player, target)) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                    "request fallback reason=target_validation target=%s alive=%s distance=%.3f los=%s",
                    target == null ? null : target.m_20148_(), target != null && target.m_6084_(),
                    target == null ? -1.0D : (float) Math.sqrt(player.m_20280_(target)),
                    target != null && CombatGeometry.hasLineOfSight(player, target));
            closeParryFollowup(player, followup);
            return false;
        }
        if (ChampionsCombatCooldowns.remaining(player, "ChampionsCounterStep", COUNTER_COOLDOWN, now) > 0) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                    "request fallback reason=cooldown remaining=%d",
                    ChampionsCombatCooldowns.remaining(player, "ChampionsCounterStep", COUNTER_COOLDOWN, now));
            closeParryFollowup(player, followup);
            return false;
        }
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Missing stats make the cost Float.MAX_VALUE so the payment check fails. Otherwise, for
        // example, max stamina 200 at 0.1 gives 20, raised to a minimum of 30 if that is larger.
        float staminaCost = data == null ? Float.MAX_VALUE
                : Math.max(config.parryFollowupStaminaMinimum(), data.getMaxStamina() * config.parryFollowupStaminaPercent());
        // Exact-health players reserve exact resources instead. A failed check clears any partial
        // reservation before the window closes.
        if (ChampionsExactHealthService.isExact(player)
                ? !reserveExactResources(player, data, exactCounterStaminaCost(data, config), BigDecimal.ZERO)
                : !canPayResources(player, data, staminaCost, 0.0F)) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                    "request fallback reason=resources staminaRequired=%.3f", staminaCost);
            clearExactReservation(player.m_20148_());
            closeParryFollowup(player, followup);
            return false;
        }
        UUID session = followup.id;
        // The lease covers both player and target under the window id. Losing the race returns
        // without closing the window.
        if (!ChampionsCombatCoordinator.tryAcquire(List.of(player.m_20148_(), target.m_20148_()),
                ChampionsCombatCoordinator.State.COUNTER_STEP, session)) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                    "request fallback reason=lease_race target=%s", target.m_20148_());
            return false;
        }
        // The two-argument remove only drops this exact followup, and only after the lease is
        // held.
        PARRY_FOLLOWUPS.remove(player.m_20148_(), followup);
        ChampionsCombatApproach.Parameters approach = counterStepApproach(followup.perfeito);
        CounterStepState state = new CounterStepState(
                session, player.m_20148_(), target.m_20148_(), level.m_46472_(), now, snapshot(player),
                request, staminaCost, approachTravelBudget((float) Math.sqrt(player.m_20280_(target)), approach),
                followup.perfeito, approach);
        // If the engine rejects the session, the lease and reservation are released and
        // FOLLOWUP_END tells the client the travel never started.
        if (!ChampionsCombatEngine.begin(player.m_20194_(), session, "dragonminez:counter_step",
                "TRAVEL", Map.of(player.m_20148_(), "ATTACKER", target.m_20148_(), "TARGET"),
                target.m_20148_(), now, now + state.travelBudget, now,
                outcome -> finishCounterStep(player.m_20194_(), state, false))) {
            ChampionsCombatCoordinator.releaseSession(session);
            clearExactReservation(player.m_20148_());
            sendState(player, target, ChampionsCombatStateS2C.Kind.FOLLOW_UP,
                    ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, session);
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                    "request fallback reason=engine_registration session=%s", session);
            return false;
        }
        // State and movement changes come only after registration succeeds, so a failed start
        // leaves the player untouched.
        COUNTER_STEPS.put(player.m_20148_(), state);
        player.m_20242_(true);
        player.m_20256_(Vec3.f_82478_);
        player.f_19812_ = true;
        sendState(player, target, ChampionsCombatStateS2C.Kind.FOLLOW_UP,
                ChampionsCombatStateS2C.Phase.FOLLOWUP_TRAVEL, state.travelBudget, session);
        syncCombatStatus(player);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                "started session=%s target=%s distance=%.3f travelBudget=%d",
                session, target.m_20148_(), (float) Math.sqrt(player.m_20280_(target)), state.travelBudget);
        return true;
    }

    /**
     * Always returns false. Counter follow-ups now start through beginCounterStep.
     */
    @Deprecated
    public static boolean consumeParryFollowup(ServerPlayer player) {

        return false;
    }

}
