package com.dragonminez.champions.combat;

import com.dragonminez.champions.armas.fluxo.ArmasFluxo;
import com.dragonminez.champions.bosses.luta.BossImunidade;
import com.dragonminez.champions.bosses.luta.BossImunidadeRegras;
import com.dragonminez.champions.combat.furia.FuriaService;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.cutscene.CutsceneClock;
import com.dragonminez.champions.fight.pursuit.VanishFollowThrough;
import com.dragonminez.champions.fight.tempo.PerseguicaoElos;
import com.dragonminez.champions.fight.tempo.TempoCombate;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.network.ChampionsCombatApproachStateS2C;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.champions.network.GrabPresentationS2C;
import com.dragonminez.common.combat.util.CombatGeometry;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.LutaConfig;
import com.dragonminez.common.config.LutaTimingConfig;
import com.dragonminez.common.init.MainSounds;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

/**
 * All state below lives in static maps keyed by entity UUID and is shared by every level on the
 * server.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatService {

  /**
   * Compared against the holder-to-victim distance after it is cast to float, so a distance just
   * past 3.85 can still round down and connect.
   */
  private static final double GRAB_CONNECT_RANGE = 3.85D;

  /**
   * Grab handlers look sessions up by the holder's UUID and by the victim's UUID, so one session
   * is reachable from both players.
   */
  private static final Map<UUID, GrabSession> GRAB_BY_ENTITY = new HashMap<>();
  private static final Map<UUID, Long> CONTROL_RECOVERY = new HashMap<>();

  /**
   * One LaunchWindow is stored under both the attacker's and the victim's UUID; each reader checks
   * which role the caller plays.
   */
  private static final Map<UUID, LaunchWindow> LAUNCH_WINDOWS = new HashMap<>();

  private static final Map<UUID, PendingDashIntent> PENDING_DASH_INTENTS = new HashMap<>();

  private record GrabAnchorResult(Vec3 point, String reason) {

    /**
     * A missing reason reports "no_safe_anchor" so rejection logs always carry a cause.
     */
    public String reason() {
      return this.reason == null ? "no_safe_anchor" : this.reason;
    }
  }

  private static final class PendingDashIntent {

    final UUID player;

    final UUID sourceSession;

    final boolean backwards;

    final ResourceKey<Level> dimension;

    /**
     * When real is set, capturedAt and expiresAt are in TempoCombate milliseconds; otherwise they
     * are in level game ticks.
     */
    final long capturedAt;

    final long expiresAt;

    final boolean real;

    PendingDashIntent(UUID player, UUID sourceSession, boolean backwards,
        ResourceKey<Level> dimension, long capturedAt, long expiresAt, boolean real) {
      this.player = player;
      this.sourceSession = sourceSession;
      this.backwards = backwards;
      this.dimension = dimension;
      this.capturedAt = capturedAt;
      this.expiresAt = expiresAt;
      this.real = real;
    }

    /**
     * Expired from expiresAt itself onward: an intent expiring at 200 is stale at 200.
     */
    boolean vencido(long now) {
      long atual = !this.real ? now : TempoCombate.inicioDoTickMs();
      return this.expiresAt <= atual;
    }

    /**
     * Removable only strictly after expiresAt: at 200 it is expired but not yet removable, at 201
     * it is both.
     */
    boolean removivel(long now) {
      long limite = this.real ? TempoCombate.inicioDoTickMs() : now;
      return limite > this.expiresAt;
    }
  }

  private static boolean connectGrab(ServerLevel level, GrabSession session,
      LivingEntity holder, LivingEntity victim) {
    if (level == null || session == null || holder == null || victim == null || !holder.m_6084_()
        || !victim.m_6084_() || holder.m_9236_() != victim.m_9236_()) {
      ChampionsCombatDebug.server(ChampionsCombatDebug.Category.GRAB,
          "connect rejected session=%s reason=range_or_los distance=%.3f",
          session == null ? null : session.id,
          holder == null || victim == null ? -1.0D
              : (double) (float) Math.sqrt(holder.m_20280_(victim)));
      return false;
    }
    if ((float) Math.sqrt(holder.m_20280_(victim)) > GRAB_CONNECT_RANGE
        || !CombatGeometry.hasLineOfSight(holder, victim)) {
      ChampionsCombatDebug.server(ChampionsCombatDebug.Category.GRAB,
          "connect rejected session=%s reason=range_or_los distance=%.3f",
          session.id, (double) (float) Math.sqrt(holder.m_20280_(victim)));
      return false;
    }
    if (ChampionsCombatEligibility.blocksDownedOffense(holder)
        || !ChampionsCombatEligibility.canTarget(holder, victim)) {
      return false;
    }
    // The session's last safe anchor is passed in so the anchor search can reuse a position that
    // already worked.
    GrabAnchorResult anchor = safeGrabAnchorResult(level, holder, victim, session.lastSafeAnchor);
    Vec3 contact = anchor.point();
    if (contact == null) {
      ChampionsCombatDebug.server(ChampionsCombatDebug.Category.GRAB,
          "connect rejected session=%s reason=%s last=%s", session.id, anchor.reason(),
          session.lastSafeAnchor);
      return false;
    }
    session.connected = true;
    session.lastSafeAnchor = contact;
    LinhagemServico.agarrado(victim, holder);
    // Stops the approach animation at contact, sending the same release velocity to the client
    // that the holder now has.
    if (session.visualStarted) {
      Vec3 contactVelocity =
          GrabAttachmentPolicy.contactReleaseVelocity(holder.m_20184_());
      holder.m_20256_(contactVelocity);
      holder.f_19812_ = true;
      sendApproachState(holder, session.id,
          ChampionsCombatApproachStateS2C.Presentation.GRAB,
          ChampionsCombatApproachStateS2C.Phase.STOP, contactVelocity);
      session.visualStarted = false;
    }
    // The holder's pre-grab snapshot is restored before the victim is attached, so the attach
    // starts from the holder's normal state.
    restore(holder, session.holderSnapshot, false);
    attachGrabVictim(session, holder, victim, contact);
    suppressGrabVictim(victim);
    if (victim instanceof ServerPlayer target) {
      syncStats(target);
    }
    sendState(holder, victim, ChampionsCombatStateS2C.Kind.GRAB,
        ChampionsCombatStateS2C.Phase.HOLD, grabMaxTicks(), session.id);
    sendGrabPresentation(holder, victim, session.id, GrabPresentationS2C.Event.CATCH, 0,
        holder.m_146908_());
    // The cooldown is keyed by session id and ends grabCooldownTicks after the level time at
    // connect.
    ChampionsCombatEngine.commitCooldown(level.m_7654_(), session.id,
        level.m_46467_()
            + ConfigManager.getCombatConfig().getChampionsCombat().grabCooldownTicks());
    sendGrabProgress(level, session);
    return true;
  }

  /**
   * The key-less packet form is only logged and never changes a session.
   */
  private static void breakoutGrab(ServerPlayer player, int sequence) {

    ChampionsGrabDebug.server(
        "legacy GRAB_BREAKOUT ignored player=%s sequence=%d",
        player.m_20148_(), sequence);
  }

  private static void breakoutGrab(ServerPlayer player, int key, int sequence) {
    GrabSession session = GRAB_BY_ENTITY.get(player.m_20148_());
    if (session == null) {
      ChampionsGrabDebug.server(
          "GRAB_ESCAPE ignored player=%s key=%d sequence=%d reason=no_session",
          player.m_20148_(), key, sequence);
      return;
    }
    if (session.closed || !session.connected
        || !player.m_20148_().equals(session.victim)
        || !ChampionsCombatCoordinator.owns(player.m_20148_(), session.id)) {
      ChampionsGrabDebug.server(
          "GRAB_ESCAPE ignored player=%s key=%d sequence=%d session=%s reason=not_victim_or_lease",
          player.m_20148_(), key, sequence, session.id);
      return;
    }
    // A non-negative chargeStartedAt means the holder is charging a throw; escape input is refused
    // for as long as it is.
    if (session.chargeStartedAt >= 0L) {
      ChampionsGrabDebug.server(
          "GRAB_ESCAPE ignored player=%s session=%s reason=throw_charging",
          player.m_20148_(), session.id);
      return;
    }
    if (session.throwing()) {
      return;
    }
    // Rate and sequence acceptance is checked before the key is validated.
    if (!acceptBreakout(session, sequence, player.m_9236_().m_46467_())) {
      ChampionsGrabDebug.server(
          "GRAB_ESCAPE ignored player=%s session=%s key=%d sequence=%d reason=rate_or_sequence progress=%d",
          player.m_20148_(), session.id, key, sequence, session.breakout);
      return;
    }
    // Only keys 0 to 3 can advance the escape sequence.
    if (key < 0 || key > 3) {
      ChampionsGrabDebug.server(
          "GRAB_ESCAPE ignored player=%s session=%s reason=invalid_key key=%d",
          player.m_20148_(), session.id, key);
      return;
    }
    session.breakout =
        ChampionsCombatRules.advanceEscapeSequence(session.escapeKeys, session.breakout, key);
    ChampionsGrabDebug.server(
        "GRAB_ESCAPE accepted player=%s session=%s key=%d sequence=%d progress=%d/%d",
        player.m_20148_(), session.id, key, sequence, session.breakout,
        session.escapeKeys.length);
    sendGrabProgress(player.m_284548_(), session);
    LivingEntity holder = living(player.m_284548_(), session.holder);
    // The BREAKOUT presentation and sound go out before finishGrab so they are sent while the
    // session is still open.
    if (session.breakout >= 8) {

      sendGrabPresentation(holder, player, session.id,
          GrabPresentationS2C.Event.BREAKOUT, 0, 0.0F);
      playGrabSound(player, MainSounds.CRITICO1.get(), 1.0F, 0.9F);
    } else {
      sendGrabPresentation(holder, player, session.id,
          GrabPresentationS2C.Event.STRUGGLE, session.breakout, 0.0F);
    }
    if (session.breakout >= 8) {
      finishGrab(player.m_20194_(), session, false, null, true);
    }
  }

  private static void startThrowCharge(ServerPlayer player) {
    GrabSession session = GRAB_BY_ENTITY.get(player.m_20148_());
    if (session == null) {
      ChampionsGrabDebug.server(
          "THROW_START ignored player=%s reason=no_session", player.m_20148_());
      return;
    }
    // Only the holder who owns the session lease and whose hands allow a throw may start a charge.
    if (session.closed || !session.connected
        || !player.m_20148_().equals(session.holder)
        || !ChampionsCombatCoordinator.owns(player.m_20148_(), session.id)
        || !ArmasFluxo.maosDoArremesso(player)) {
      ChampionsGrabDebug.server(
          "THROW_START ignored player=%s session=%s reason=not_holder_lease_or_hands holder=%s owns=%s",
          player.m_20148_(), session.id, session.holder,
          ChampionsCombatCoordinator.owns(player.m_20148_(), session.id));
      return;
    }
    if (session.chargeStartedAt >= 0L) {
      ChampionsGrabDebug.server(
          "THROW_START ignored player=%s session=%s reason=already_charging startedAt=%d",
          player.m_20148_(), session.id, session.chargeStartedAt);
      return;
    }
    // Charge start is recorded in level game ticks; releaseThrow measures the charge against the
    // same clock.
    session.chargeStartedAt = player.m_9236_().m_46467_();
    sendGrabPresentation(player,
        living(player.m_284548_(), session.victim), session.id,
        GrabPresentationS2C.Event.CHARGE, 0, player.m_146908_());
    ChampionsGrabDebug.server(
        "THROW_START accepted player=%s session=%s startedAt=%d",
        player.m_20148_(), session.id, session.chargeStartedAt);
  }

  private static void releaseThrow(ServerPlayer player) {
    GrabSession session = GRAB_BY_ENTITY.get(player.m_20148_());
    if (session == null) {
      ChampionsGrabDebug.server(
          "THROW_RELEASE ignored player=%s reason=no_session", player.m_20148_());
      return;
    }
    if (session.closed || !session.connected
        || !player.m_20148_().equals(session.holder)
        || session.chargeStartedAt < 0L
        || !ChampionsCombatCoordinator.owns(player.m_20148_(), session.id)) {
      ChampionsGrabDebug.server(
          "THROW_RELEASE ignored player=%s session=%s reason=not_holder_or_not_charging holder=%s chargeStartedAt=%d owns=%s",
          player.m_20148_(), session.id, session.holder, session.chargeStartedAt,
          ChampionsCombatCoordinator.owns(player.m_20148_(), session.id));
      return;
    }
    LivingEntity victim = living(player.m_284548_(), session.victim);
    // A missing victim ends the grab with no throw.
    if (victim == null) {
      finishGrab(player.m_20194_(), session, false, null);
      return;
    }
    if (session.throwing()) {
      return;
    }
    long chargeReal = player.m_9236_().m_46467_();
    // Charge is capped at 30 ticks: started at 100 and released at 145 gives min(30, 45) = 30.
    long chargeTicks = Math.min(30L, chargeReal - session.chargeStartedAt);
    float chargeYaw = player.m_146908_();
    String spinBlock = GrabThrowSpin.pathFailure(
        player.m_284548_(), player, victim, chargeYaw);
    if (spinBlock == null) {

      // The grab cutscene family picks the spin clock: combat-clock ticks when it runs in real
      // time, otherwise the release game tick.
      session.spinReal = CutsceneClock.Family.GRAB.realTime();
      session.spinStartedAt = session.spinReal
          ? ChampionsCombatClock.ticks() : chargeReal;
      // Reset so the spin starts with no previous frame.
      session.spinLastT = -1L;
      session.spinYaw = chargeYaw;
      session.spinCharge = (int) chargeTicks;
      sendGrabPresentation(player, victim, session.id,
          GrabPresentationS2C.Event.SPIN, session.spinCharge, chargeYaw);
      playGrabSound(player, MainSounds.CHAMPIONS_FALL_WHOOSH.get(), 0.8F, 1.2F);
    } else {

      // When the spin path is blocked, the charge is turned into a plain toss velocity instead.
      ChampionsGrabDebug.server(
          "THROW spin blocked session=%s reason=%s -> toss", session.id, spinBlock);
      startGrabToss(player, victim, session,
          grabThrowVelocity(player, chargeTicks), chargeReal);
    }
    ChampionsGrabDebug.server(
        "THROW_RELEASE accepted player=%s session=%s victim=%s chargeTicks=%d spin=%s",
        player.m_20148_(), session.id, session.victim, chargeTicks, spinBlock == null);
  }

  public static void openPursuitWindow(LivingEntity attacker, LivingEntity victim,
      ChampionsCombatStateS2C.Kind kind) {
    openPursuitWindow(attacker, victim, kind, null);
  }

  public static void openPursuitWindow(LivingEntity attacker, LivingEntity victim,
      ChampionsCombatStateS2C.Kind kind, UUID sourceSession) {
    // Target eligibility and boss immunity both run before the null and alive checks.
    if (!ChampionsCombatEligibility.canTarget(attacker, victim)) {
      return;
    }
    if (BossImunidade.bloqueia(victim, BossImunidadeRegras.Tipo.PERSEGUICAO, null)) {
      return;
    }
    if (attacker == null
        || victim == null || !attacker.m_6084_() || !victim.m_6084_()
        || attacker.m_9236_() != victim.m_9236_() || kind == null) {
      return;
    }
    CombatConfig.ChampionsCombatConfig combat =
        ConfigManager.getCombatConfig().getChampionsCombat();
    if (!combat.followupEnabled() || elosMaximos(attacker, combat) <= 0) {
      return;
    }
    long now = attacker.m_9236_().m_46467_();
    boolean lutaViva = com.dragonminez.champions.fight.tempo.TempoCombate.janelas();
    // The window kind is always FOLLOW_UP; the kind argument only has to be non-null. The start
    // time is TempoCombate milliseconds when combat windows are live, otherwise level game ticks.
    LaunchWindow window = new LaunchWindow(
        UUID.randomUUID(), sourceSession, attacker.m_20148_(), victim.m_20148_(),
        attacker.m_9236_().m_46472_(), ChampionsCombatStateS2C.Kind.FOLLOW_UP,
        lutaViva ? TempoCombate.agoraMs() : now, combat.followupWindowTicks(),
        combat.followupPacketGraceTicks(), lutaViva);
    // Windows held by either participant are removed first, so each entity belongs to at most one
    // window.
    removeLaunchWindow(LAUNCH_WINDOWS.get(attacker.m_20148_()));
    removeLaunchWindow(LAUNCH_WINDOWS.get(victim.m_20148_()));
    LAUNCH_WINDOWS.put(attacker.m_20148_(), window);
    LAUNCH_WINDOWS.put(victim.m_20148_(), window);
    sendState(attacker, victim, window.kind,
        ChampionsCombatStateS2C.Phase.PURSUIT_WINDOW,
        combat.followupWindowTicks(), window.id);
    // Runs after the window is registered and announced, so a buffered dash can act on it right
    // away.
    consumePendingDashIntent(window, attacker, victim, now);
  }

  public static void openFollowUpWindow(LivingEntity attacker, LivingEntity victim,
      ChampionsCombatStateS2C.Kind kind) {
    openPursuitWindow(attacker, victim, kind);
  }

  private static void consumePendingDashIntent(LaunchWindow window, LivingEntity attacker,
      LivingEntity victim, long tick) {
    // Only windows opened from a source session can pick up a buffered dash.
    if (window == null || window.sourceSessionId == null) {
      return;
    }
    consumePendingDashIntentFor(window, attacker, tick);
    consumePendingDashIntentFor(window, victim, tick);
  }

  private static void consumePendingDashIntentFor(LaunchWindow window,
      LivingEntity entity, long tick) {
    if (!(entity instanceof ServerPlayer player)) {
      return;
    }
    PendingDashIntent intent = PENDING_DASH_INTENTS.get(player.m_20148_());
    if (intent == null) {
      return;
    }
    long now = player.m_9236_().m_46467_();
    // A stale intent, or one captured for another session, is dropped and never run.
    if (intent.vencido(now) || !window.sourceSessionId.equals(intent.sourceSession)) {
      // Removing by key and value leaves alone any newer intent stored for the player since this
      // one was read.
      PENDING_DASH_INTENTS.remove(player.m_20148_(), intent);
      ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
          "pending intent discarded player=%s pendingSession=%s windowSource=%s now=%d expires=%d",
          player.m_20148_(), intent.sourceSession, window.sourceSessionId, tick,
          intent.expiresAt);
      return;
    }
    PENDING_DASH_INTENTS.remove(player.m_20148_(), intent);
    boolean accepted;
    String route;
    // The attacker rushes, or vanishes when the intent was backwards; the victim may only use a
    // backwards intent, as a defensive vanish.
    if (window.attacker.equals(player.m_20148_())) {
      route = intent.backwards ? "VANISH" : "RUSH";
      accepted = pursue(player,
          entityId(player.m_284548_(), window.victim), intent.backwards);
    } else if (window.victim.equals(player.m_20148_()) && intent.backwards) {
      route = "DEFENSIVE_VANISH";
      accepted = defensiveVanish(player);
    } else {
      route = "IGNORED";
      accepted = false;
    }
    ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
        "pending intent consumed player=%s route=%s sourceSession=%s window=%s tick=%d result=%s",
        player.m_20148_(), route, intent.sourceSession, window.id, tick,
        accepted ? "accepted" : "rejected");
  }

  public static int followUpLink(ServerPlayer attacker) {
    if (attacker == null) {
      return 0;
    }
    LaunchWindow window = LAUNCH_WINDOWS.get(attacker.m_20148_());
    // Only the attacker sees a link count; the victim and players without a window get 0.
    return window != null && window.attacker.equals(attacker.m_20148_())
        ? window.linksUsed : 0;
  }

  private static int elosMaximos(LivingEntity atacante,
      CombatConfig.ChampionsCombatConfig combat) {
    com.dragonminez.common.config.LutaTimingConfig luta =
        com.dragonminez.common.config.LutaConfig.timing();
    // With no timing config, or pursuit links disabled, the plain configured maximum is used and
    // fury has no effect.
    if (luta == null || !luta.pursuitLinksEnabled()) {
      return combat.followupMaxLinks();
    }
    boolean furia = atacante != null && FuriaService.ativa(atacante);
    return PerseguicaoElos.maximo(combat.followupMaxLinks(), true,
        luta.pursuitLinks(), luta.pursuitLinksFury(), furia);
  }

  // Keeps the resolved destination from dropping below the lower of the holder's height
  // and the nearest point on the target.
  private static ChampionsCombatApproach.Destination semAfundar(
      ChampionsCombatApproach.Destination base, boolean vanish) {
    if (!vanish) {
      return base;
    }
    // Only vanish destinations are clamped; a null destination, holder or target passes through
    // unchanged.
    return (level, holder, target) -> {
      Vec3 destination = base.resolve(level, holder, target);
      if (destination == null || holder == null || target == null) {
        return destination;
      }
      double floorY = Math.min(holder.m_20186_(),
          CosmosEntityGeometry.nearestPosition(holder, target).f_82480_);
      return destination.f_82480_ < floorY
          ? new Vec3(destination.f_82479_, floorY, destination.f_82481_)
          : destination;
    };
  }

  private static boolean recuoSemAfundarNaPerseguicao() {
    com.dragonminez.common.config.LutaTimingConfig luta =
        com.dragonminez.common.config.LutaConfig.timing();
    return luta != null && luta.pursuitLinksEnabled();
  }

  private static float custoDoElo(int linksUsados,
      CombatConfig.ChampionsCombatConfig combat) {
    com.dragonminez.common.config.LutaTimingConfig luta =
        com.dragonminez.common.config.LutaConfig.timing();
    boolean tabela = luta != null && luta.pursuitLinksEnabled();
    // With the link table disabled, the link 3 and 4 costs are passed as 0 and the base multiplier
    // is used.
    return PerseguicaoElos.custo(linksUsados, combat.followupSecondCostMultiplier(),
        tabela,
        tabela ? luta.pursuitLinkCost3() : 0.0D,
        tabela ? luta.pursuitLinkCost4() : 0.0D);
  }

  private static float danoDoElo(int linksUsados,
      CombatConfig.ChampionsCombatConfig combat) {
    com.dragonminez.common.config.LutaTimingConfig luta =
        com.dragonminez.common.config.LutaConfig.timing();
    boolean tabela = luta != null && luta.pursuitLinksEnabled();
    // With the table disabled, the link 3 and 4 damage values are passed as the neutral 1.0.
    return PerseguicaoElos.dano(linksUsados,
        combat.followupFirstDamageMultiplier(),
        combat.followupSecondDamageMultiplier(), tabela,
        tabela ? luta.pursuitLinkDamage3() : 1.0D,
        tabela ? luta.pursuitLinkDamage4() : 1.0D);
  }

  public static int followUpWindowRemaining(ServerPlayer player) {
    if (player == null) {
      return 0;
    }
    LaunchWindow window = LAUNCH_WINDOWS.get(player.m_20148_());
    if (window == null || !window.attacker.equals(player.m_20148_())) {
      return 0;
    }
    long now = player.m_9236_().m_46467_();
    return launchWindowRemaining(window, window.leitura(now));
  }

  public static float followUpDamageMultiplier(ServerPlayer player, long strikeStart) {
    if (player == null) {
      return 1.0F;
    }
    LaunchWindow window = LAUNCH_WINDOWS.get(player.m_20148_());
    // 1.0 is the neutral multiplier: no bonus without a ready window the caller attacks from.
    if (window == null || !window.attacker.equals(player.m_20148_()) || !window.strikeReady) {
      return 1.0F;
    }
    long now = player.m_9236_().m_46467_();
    // A strike dated after strikeReadyUntil gets no bonus; strikeStart 0 leaves the timing to the
    // window's golpe.
    if (window.strikeReadyUntil < window.golpe(now, strikeStart)) {
      return 1.0F;
    }
    CombatConfig.ChampionsCombatConfig combat =
        ConfigManager.getCombatConfig().getChampionsCombat();
    return danoDoElo(window.linksUsed, combat);
  }

  public static float followUpDamageMultiplier(ServerPlayer player) {
    return followUpDamageMultiplier(player, 0L);
  }

  public static boolean completeFollowUpStrike(ServerPlayer player, LivingEntity victim,
      long strikeStart) {
    if (player == null || victim == null) {
      return false;
    }
    LaunchWindow window = LAUNCH_WINDOWS.get(player.m_20148_());
    long now = player.m_9236_().m_46467_();
    CombatConfig.ChampionsCombatConfig combat =
        ConfigManager.getCombatConfig().getChampionsCombat();
    if (window == null || !window.attacker.equals(player.m_20148_()) || !window.strikeReady
        || !window.victim.equals(victim.m_20148_()) || victim.m_9236_() != player.m_9236_()
        || window.golpe(now, strikeStart) > window.strikeReadyUntil || !victim.m_6084_()) {
      return false;
    }
    // The vanish follow-through is stopped and strikeReady cleared first, so one window cannot
    // accept the same strike twice.
    VanishFollowThrough.stop(player.m_20148_(), window.id);
    window.strikeReady = false;
    window.pursuitActive = false;
    // While links remain, the input window reopens from now; otherwise the chain ends.
    if (window.linksUsed < elosMaximos(player, combat)) {
      window.reopenInput(window.abrir(now), combat.followupWindowTicks(),
          combat.followupPacketGraceTicks());
      sendState(player, victim, window.kind,
          ChampionsCombatStateS2C.Phase.PURSUIT_WINDOW, combat.followupWindowTicks(),
          window.id);
    } else {
      removeLaunchWindow(window);
      // The recovery lock takes the longer of the two durations, e.g. window 10 and recovery 20
      // lock control for 20 ticks.
      ChampionsCombatCooldowns.start(player, "ChampionsFollowup",
          Math.max(combat.followupWindowTicks(), combat.followupRecoveryTicks()),
          CONTROL_RECOVERY, now);
      sendState(player, victim, window.kind,
          ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, window.id);
      syncCombatStatus(player);
    }
    return true;
  }

  public static boolean completeFollowUpStrike(ServerPlayer player, LivingEntity victim) {
    return completeFollowUpStrike(player, victim, 0L);
  }

  public static boolean hasRecoveryWindow(LivingEntity victim) {
    if (victim == null) {
      return false;
    }
    LaunchWindow window = LAUNCH_WINDOWS.get(victim.m_20148_());
    long now = victim.m_9236_().m_46467_();
    // Only the victim's side of the window offers recovery, and only once per window.
    return window != null
        && window.victim.equals(victim.m_20148_())
        && !window.recoveryUsed
        && window.acceptsRecovery(window.leitura(now));
  }

}
