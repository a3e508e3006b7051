package com.dragonminez.champions.fusion;

import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.cutscene.CutsceneClock;
import com.dragonminez.champions.fusion.client.FusionCinematicTimelines;
import com.dragonminez.champions.fusion.client.FusionMechanicTimelines;
import com.dragonminez.champions.network.FusionCinematicS2C;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.CuriosUtil;
import com.dragonminez.server.util.FusionLogic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server side of the fusion cinematics (Metamoru dance and Potara earrings). Each player is in at
 * most one session; sessions are stepped every server tick and mirrored to both players and
 * their trackers through {@link FusionCinematicS2C}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class FusionCinematicService {

	/** Metamoru timeline. */
	private static final FusionCinematicTimelines.Timeline MET = FusionCinematicTimelines.METAMORU;

	/** Potara timelines: before contact and from contact on. */
	private static final FusionCinematicTimelines.Timeline POT0 = FusionCinematicTimelines.POTARA_INICIO;
	private static final FusionCinematicTimelines.Timeline POT = FusionCinematicTimelines.POTARA;
	/** Ticks after a potara session starts before the pull may begin. */
	public static final int POTARA_PULL_DELAY = 48;

	private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();
	/**
	 * Ids come from incrementAndGet, so the first is 1 and no session id ever equals the -1 that
	 * sessionOf returns for "no session".
	 */
	private static final AtomicLong IDS = new AtomicLong();
	/**
	 * Holds two entries per session, one for the leader and one for the partner; open and close
	 * always add and remove both together.
	 */
	private static final Map<UUID, Session> BY_PLAYER = new HashMap<>();
	private static final List<Session> ACTIVE = new ArrayList<>();

	public static final double POTARA_MARK = 6.0;

	private static final class Session {
		final long id;
		final int type; // 0 = Metamoru, 1 = Potara
		final ServerPlayer leader, partner; // initiator / target
		ServerPlayer left, right; // positions along the axis between the two players
		Vec3 center;
		float yaw;
		long start; // anchor tick
		long contact = -1; // potara only: tick of contact
		boolean fused;
		String name;
		int color;
		int earLeader, earPartner; // potara earring colours; metamoru fail variant in earLeader
		FusionFxEntity fx;
		/** clock mode of the fusion cutscene family. */
		final boolean real = CutsceneClock.Family.FUSION.realTime();
		/** last session tick whose sound cues were played (Metamoru timeline / Potara after contact). */
		long somAntes = Long.MIN_VALUE;
		/** same for the potara phase before contact and the potara intro. */
		long somAntes0 = Long.MIN_VALUE;
		/** potara intro (earring hand-over) still running. */
		boolean intro;
		/** green earrings requested for the intro. */
		boolean green;
		boolean equippedL, equippedP; // leader / partner earring equipped
		boolean compact;
		boolean fail; // metamoru rhythm failed — held exploded, awaiting Retry or timeout
		ItemStack inFlight = ItemStack.EMPTY; // the earring between the two equip stages
		Vec3 posL, posP; // potara standing marks
		long failStart;
		/** verdicts of this session's beat taps (metamoru only). */
		final FusionRhythm.Score score = new FusionRhythm.Score();

		Session(long id, int type, ServerPlayer leader, ServerPlayer partner) {
			this.id = id;
			this.type = type;
			this.leader = leader;
			this.partner = partner;
		}

		long now() {
			return CutsceneClock.ticks(leader.server, real);
		}

		/** session-local tick (potara counts from contact, -1 before it; metamoru from start). */
		long t() {
			// Potara returns -1 until contact, so checks like auraOn's "t >= 17" stay false before
			// it.
			return type == 0 ? now() - start : contact < 0 ? -1 : now() - contact;
		}
	}

	private FusionCinematicService() {
	}

	public static boolean busy(Player p) {
		return BY_PLAYER.containsKey(p.getUUID());
	}

	/** id of the session the player is in, -1 when not in a session. */
	public static long sessionOf(Player p) {
		Session s = BY_PLAYER.get(p.getUUID());
		return s == null ? -1L : s.id;
	}

	/** whether the player's aura is shown at this point of the cinematic. */
	public static boolean auraOn(Player p) {
		Session s = BY_PLAYER.get(p.getUUID());
		if (s == null) return false;
		long t = s.t();
		// Unfused metamoru shows both auras on ticks 114..137. Once fused, only the leader's aura
		// shows, on ticks 156..238 (potara: 17..77 after contact).
		if (s.type == 0) return s.fused ? p == s.leader && t >= 156 && t <= 238 : t >= 114 && t < 138;
		return s.fused && p == s.leader && t >= 17 && t <= 77;
	}

	/** true while the player is in a session that has not fused yet. */
	public static boolean locked(Player p) {
		Session s = BY_PLAYER.get(p.getUUID());
		return s != null && !s.fused;
	}

	/** earring colour read from the head_tech curio; 0 when no potara earring is worn. */
	public static int earringColor(ServerPlayer p) {
		ItemStack head = CuriosUtil.getFirstStack(p, "head_tech");
		String id = head.isEmpty() ? "" : head.getItem().getDescriptionId();
		// Checked before the plain "pothala" test because a "green_pothala" id also contains
		// "pothala".
		if (id.contains("green_pothala")) return -16730022;
		return id.contains("pothala") ? -10449 : 0;
	}

	// region Metamoru

	/** starts a metamoru dance between the two players; false when either is busy or the
	 *  fusion is not allowed. */
	public static boolean startMetamoru(ServerPlayer a, ServerPlayer b,
										StatsData ga, StatsData gb) {
		if (busy(a) || busy(b)) return false;
		if (TravessiaService.busy(a) || TravessiaService.busy(b)) return false;
		if (FusionGhostCompat.blocks(a, b)) return false;
		if (!FusionLogic.canMetamoru(a, b, ga, gb)) return false;
		Session s = new Session(IDS.incrementAndGet(), 0, a, b);
		Vec3 pa = a.position();
		Vec3 pb = b.position();
		Vec3 mid = pa.add(pb).scale(0.5);
		Vec3 line = new Vec3(pb.x - pa.x, 0, pb.z - pa.z);
		// When both players stand on the same spot, the axis falls back to the perpendicular of
		// a's look, which makes fwd equal a's horizontal look direction.
		if (line.lengthSqr() < 1.0E-4) {
			Vec3 look = a.getLookAngle();
			line = new Vec3(look.z, 0, -look.x);
		}
		Vec3 fwd = new Vec3(-line.z, 0, line.x).normalize();
		// Flip fwd so the pair faces the side a is looking toward.
		if (fwd.dot(a.getLookAngle()) < 0) fwd = fwd.scale(-1);
		// Minecraft yaw convention: facing direction is (-sin yaw, 0, cos yaw).
		s.yaw = (float) Math.toDegrees(Math.atan2(-fwd.x, fwd.z));
		// This equals the right vector mark() rebuilds from yaw, (-cos yaw, 0, -sin yaw), so left
		// and right here match the marks.
		Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
		// the center sits at the higher of the two players' heights
		double peakY = Math.max(pa.y, pb.y);
		s.center = new Vec3(mid.x, peakY, mid.z);
		// The player on the negative side of right becomes left.
		boolean aLeft = pa.subtract(mid).dot(right) < 0;
		s.left = aLeft ? a : b;
		s.right = aLeft ? b : a;
		s.start = s.now();
		s.name = FusionLogic.previewFusionName(a, b, "METAMORU");
		s.color = FusionLogic.previewAuraColor(ga, gb);
		// compact mode when either player asked for it
		s.compact = FusionInviteService.compact(a) || FusionInviteService.compact(b);
		FusionInviteService.started(a, b);
		for (ServerPlayer p : List.of(a, b)) {
			StatsData d = p == a ? ga : gb;
			// Clear any pending action charge so it cannot carry into the cinematic.
			d.getResources().setActionCharge(0);
			d.getStatus().setActionCharging(false);
		}
		place(s, true);
		open(s);
		broadcast(s, s.compact ? 7 : 0);
		if (!s.compact) s.fx = FusionFxEntity.spawn((ServerLevel) a.level(), s.center, s.yaw, 0);
		return true;
	}

	/** pins both metamoru players to their marks until they fuse. */
	private static void place(Session s, boolean snap) {
		if (s.type == 0 && !s.fused) {
			for (ServerPlayer p : List.of(s.left, s.right)) hold(p, mark(s, p), s.yaw, snap);
		}
	}

	private static Vec3 mark(Session s, ServerPlayer p) {
		Vec3 right = new Vec3(-Math.cos(Math.toRadians(s.yaw)), 0, -Math.sin(Math.toRadians(s.yaw)));
		// The two marks lie 2 × 1.1738 = 2.3476 blocks apart, centred on s.center.
		double off = 1.1738;
		return s.center.add(right.scale(p == s.left ? -off : off));
	}

	/** teleports the player to {@code slot} when forced or more than 0.2 blocks away, then zeroes
	 *  motion and fall distance and faces {@code yaw}. */
	private static void hold(ServerPlayer p, Vec3 slot, float yaw, boolean force) {
		// 0.04 is 0.2 squared. Small drift is tolerated so the player is not re-teleported every
		// tick.
		if (force || p.position().distanceToSqr(slot) > 0.04)
			p.connection.teleport(slot.x, slot.y, slot.z, yaw, 0);
		p.setDeltaMovement(Vec3.ZERO);
		p.setYRot(yaw);
		p.setYHeadRot(yaw);
		p.setYBodyRot(yaw);
		p.fallDistance = 0;
	}

	/** records one player's tap on a metamoru beat (0..2) for the session's score. */
	public static void rhythm(ServerPlayer p, long sessionId, int beat, int offsetMs) {
		Session s = BY_PLAYER.get(p.getUUID());
		// Taps from a stale session id, from potara, or after the decision has been made are
		// ignored.
		if (s == null || s.id != sessionId || s.type != 0 || s.fused || s.fail) return;
		if (beat < 0 || beat > 2) return;
		// drop taps claimed for a beat the session clock cannot have reached yet
		boolean compact = s.compact;
		int latest = FusionRhythm.beats(compact)[beat];
		if (!FusionRhythm.plausible(latest, s.t())) return;
		// IGNORE leaves the score untouched; HIT or MISS is recorded per player and beat
		FusionRhythm.Judge judge = FusionRhythm.judge(offsetMs);
		if (judge != FusionRhythm.Judge.IGNORE)
			s.score.record(p == s.leader ? 0 : 1, beat, judge == FusionRhythm.Judge.HIT);
	}

	/** a missed beat refuses the fusion: the pair is held exploded until Retry or timeout. */
	private static void startFail(Session s) {
		s.fail = true;
		s.failStart = s.now();
		// earLeader carries the fail variant (0 or 1) to the clients
		s.earLeader = s.leader.getRandom().nextInt(2);
		if (s.fx != null) {
			s.fx.discard();
			s.fx = null;
		}
		// While failed, the leader is held at the center and the partner stays on its mark (see
		// stepFail).
		s.leader.connection.teleport(s.center.x, s.center.y, s.center.z, s.yaw, 0);
		play(s, "champions_explosion_pop");
		broadcast(s, 8);
	}

	private static void stepFail(Session s) {
		hold(s.leader, s.center, s.yaw, false);
		hold(s.partner, mark(s, s.partner), s.yaw, false);
		// The failed pose times out after 200 ticks of the session clock.
		if (s.now() - s.failStart >= 200) endFail(s);
	}

	private static void endFail(Session s) {
		// The leader goes back to its mark only if still online.
		if (!s.leader.hasDisconnected() && !s.leader.isRemoved()) hold(s.leader, mark(s, s.leader), s.yaw, true);
		broadcast(s, 3);
		close(s);
	}

	/** restarts a failed metamoru with the same pair in a new session. */
	public static void retry(ServerPlayer p, long sessionId) {
		Session s = BY_PLAYER.get(p.getUUID());
		if (s == null || s.id != sessionId || !s.fail) return;
		// Stats and players are read before endFail, since endFail removes the session from
		// BY_PLAYER.
		StatsData d1 = data(s.leader);
		StatsData d2 = data(s.partner);
		ServerPlayer a = s.leader;
		ServerPlayer b = s.partner;
		// close first, otherwise startMetamoru sees both players as busy
		endFail(s);
		// startMetamoru may still refuse. The pair then simply has no session.
		if (d1 != null && d2 != null) startMetamoru(a, b, d1, d2);
	}

	// endregion

	// region Potara

	/** potara without intro: both players keep their place until contact. */
	public static void startPotara(ServerPlayer leader, ServerPlayer partner) {
		if (busy(leader) || busy(partner)) return;
		if (FusionGhostCompat.blocks(leader, partner)) return;
		Session s = potaraSession(leader, partner);
		s.earLeader = earringColor(leader);
		s.earPartner = earringColor(partner);
		// Positions stay as they are; the forced hold only snaps the facing and clears motion.
		hold(leader, leader.position(), s.yaw, true);
		hold(partner, partner.position(), s.yaw, true);
		open(s);
		broadcast(s, 0);
	}

	/** builds a potara session with the leader on the left, both facing the same way. */
	private static Session potaraSession(ServerPlayer leader, ServerPlayer partner) {
		Session s = new Session(IDS.incrementAndGet(), 1, leader, partner);
		Vec3 a = leader.position();
		Vec3 b = partner.position();
		s.center = a.add(b).scale(0.5);
		Vec3 line = new Vec3(b.x - a.x, 0, b.z - a.z);
		if (line.lengthSqr() < 1.0E-4) {
			Vec3 look = leader.getLookAngle();
			line = new Vec3(look.z, 0, -look.x);
		}
		Vec3 fwd = new Vec3(-line.z, 0, line.x).normalize();
		Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
		// Flip the frame so the leader always lies on the negative-right, i.e. left, side.
		if (a.subtract(s.center).dot(right) > 0) {
			fwd = fwd.scale(-1);
			right = right.scale(-1);
		}
		s.yaw = (float) Math.toDegrees(Math.atan2(-fwd.x, fwd.z));
		s.left = leader;
		s.right = partner;
		s.start = s.now();
		StatsData l = data(leader);
		StatsData p = data(partner);
		s.name = FusionLogic.previewFusionName(leader, partner, "POTHALA");
		// Used when either player has no stats capability.
		s.color = l != null && p != null ? FusionLogic.previewAuraColor(l, p) : -8080;
		return s;
	}

	/** potara with the earring hand-over; compact skips the intro and equips at once. */
	public static boolean startPotaraIntro(ServerPlayer leader, ServerPlayer partner, boolean green, boolean compact) {
		if (busy(leader) || busy(partner) || FusionGhostCompat.blocks(leader, partner)) return false;
		Session s = potaraSession(leader, partner);
		s.green = green;
		// Both earrings get the same colour.
		s.earLeader = s.earPartner = green ? -16730022 : -10449;
		potaraMarks(s);
		FusionInviteService.started(leader, partner);
		open(s);
		if (!compact) {
			s.intro = true;
			broadcast(s, 5);
			return true;
		}
		// Compact mode equips both at once. On failure, cancel returns an earring still in flight
		// to the leader.
		if (equipLeader(s) && equipPartner(s)) {
			beginScare(s);
			return true;
		}
		cancel(s);
		return false;
	}

	/** potara for a pair already wearing their earrings. */
	public static boolean startPotaraWorn(ServerPlayer leader, ServerPlayer partner) {
		if (busy(leader) || busy(partner) || FusionGhostCompat.blocks(leader, partner)) return false;
		Session s = potaraSession(leader, partner);
		s.earLeader = earringColor(leader);
		s.earPartner = earringColor(partner);
		s.equippedP = true;
		s.equippedL = true;
		potaraMarks(s);
		FusionInviteService.started(leader, partner);
		open(s);
		beginScare(s);
		return true;
	}

	/** places the pair three blocks to each side of the center, at the higher of their heights. */
	private static void potaraMarks(Session s) {
		s.center = new Vec3(s.center.x, Math.max(s.leader.getY(), s.partner.getY()), s.center.z);
		Vec3 right = new Vec3(-Math.cos(Math.toRadians(s.yaw)), 0, -Math.sin(Math.toRadians(s.yaw)));
		s.posL = s.center.add(right.scale(-3.0));
		s.posP = s.center.add(right.scale(3.0));
		hold(s.leader, s.posL, s.yaw, true);
		hold(s.partner, s.posP, s.yaw, true);
	}

	/** ends the intro and starts the potara pose on both players. */
	private static void beginScare(Session s) {
		StatsData l = data(s.leader);
		StatsData p = data(s.partner);
		if (l == null || p == null) {
			cancel(s);
			return;
		}
		s.intro = false;
		// Starting 37 ticks back puts t0 at 37 right away. The pull then becomes ready 11 ticks
		// later (48 − 37), and the give-up at t0 > 268 comes 231 ticks after the pose starts.
		s.start = s.now() - 37;
		s.somAntes0 = Long.MIN_VALUE;
		l.getStatus().setPotaraPoseTimer(38);
		l.getStatus().setPotaraPartnerUUID(s.partner.getUUID());
		l.getStatus().setPotaraLeader(true);
		p.getStatus().setPotaraPoseTimer(38);
		p.getStatus().setPotaraPartnerUUID(s.leader.getUUID());
		p.getStatus().setPotaraLeader(false);
		hold(s.leader, s.posL != null ? s.posL : s.leader.position(), s.yaw, true);
		hold(s.partner, s.posP != null ? s.posP : s.partner.position(), s.yaw, true);
		broadcast(s, 6);
	}

	/** whether the pull may begin: true outside a session or once the delay has passed. */
	public static boolean potaraPullReady(Player p) {
		Session s = BY_PLAYER.get(p.getUUID());
		// Players outside any session are never held back by this check.
		return s == null || s.now() - s.start >= POTARA_PULL_DELAY;
	}

	/** marks contact between the potara pair and starts the fusion timeline. False when the
	 *  player is not in a potara session; true when contact had already happened. */
	public static boolean potaraContact(ServerPlayer p, ServerPlayer other) {
		Session s = BY_PLAYER.get(p.getUUID());
		if (s == null || s.type != 1) return false;
		// Repeated contact calls keep the first contact tick.
		if (s.contact >= 0) return true;
		s.contact = s.now();
		// The center moves to where contact actually happened; sounds and fx after contact use it.
		s.center = p.position().add(other.position()).scale(0.5);
		broadcast(s, 1);
		s.fx = FusionFxEntity.spawn((ServerLevel) p.level(), s.center, s.yaw,
				s.earLeader == -16730022 ? 2 : 1); // green earrings pick the green flash
		return true;
	}

	// endregion

	// region Tick

	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;
		// Iterate over a copy, because step can close sessions and remove them from ACTIVE
		// mid-loop.
		for (Session s : List.copyOf(ACTIVE)) {
			// a failure in one session must not stop the others; a fused session is finished,
			// an unfused one cancelled
			try {
				step(s);
			} catch (RuntimeException x) {
				LOGGER.error("Fusion cinematic {} failed; ending it", s.id, x);
				try {
					if (s.fused) finish(s);
					else cancel(s);
				} catch (RuntimeException y) {
					// If finish or cancel throws too, at least drop the session so it is not
					// stepped again.
					close(s);
				}
			}
		}
	}

	private static void step(Session s) {
		// Validity is checked only before fusion; a fused session plays to the end of its
		// timeline. Death, logout and dimension change still end it through the event handlers.
		if (!s.fused && !valid(s)) {
			cancel(s);
			return;
		}
		if (s.type == 0) {
			// A failed session only holds its pose; place and the normal timeline are skipped.
			if (s.fail) { stepFail(s); return; }
			long t = s.t();
			place(s, false);
			s.somAntes = sounds(s, s.compact ? FusionMechanicTimelines.METAMORU_COMPACT_CUES : MET.sounds(), s.somAntes, t);
			int decide = s.compact ? FusionRhythm.resolveTick(true) : MET.fuseTick();
			if (!s.fused && t >= decide) {
				// any missed beat refuses the fusion
				if (!s.score.perfect()) { startFail(s); return; }
				fuse(s);
				// fuse can cancel instead of fusing, so s.fused is checked again.
				if (s.compact && s.fused) {
					play(s, "fusion");
					play(s, "transform_on");
				}
			}
			// Compact mode ends 60 ticks after the decision tick; full mode ends at the timeline
			// duration.
			if (t >= (s.compact ? decide + 60 : MET.duration())) finish(s);
		} else {
			if (s.intro) { stepIntro(s); return; }
			long t0 = s.now() - s.start;
			// before contact
			if (s.contact < 0) {
				s.somAntes0 = sounds(s, POT0.sounds(), s.somAntes0, t0);
				// Facing is forced only for t0 < 48. After beginScare that is 11 ticks, and after
				// startPotara 48.
				if (t0 < 48) {
					for (ServerPlayer p : List.of(s.leader, s.partner)) {
						p.setYRot(s.yaw);
						p.setYHeadRot(s.yaw);
						p.setYBodyRot(s.yaw);
					}
				}
				// no contact in time: give up
				if (t0 > 268) cancel(s);
				return;
			}
			long t = s.now() - s.contact;
			s.somAntes = sounds(s, POT.sounds(), s.somAntes, t);
			if (!s.fused && t >= POT.fuseTick()) fuse(s);
			if (t >= POT.duration()) finish(s);
		}
	}

	/** potara intro: the leader equips at t 18, the partner at t 70, the pose starts at t 80;
	 *  a failed equip cancels the session. */
	private static void stepIntro(Session s) {
		long t = s.now() - s.start;
		s.somAntes0 = sounds(s,
				com.dragonminez.champions.fusion.client.FusionMechanicTimelines.POTARA_INTRO
						.sounds(), s.somAntes0, t);
		// Holds are not forced here, so only drift over 0.2 blocks causes a teleport.
		hold(s.leader, s.posL, s.yaw, false);
		hold(s.partner, s.posP, s.yaw, false);
		if (!s.equippedL && t >= 18) {
			if (!equipLeader(s)) { cancel(s); return; }
		}
		if (!s.equippedP && t >= 70) {
			if (!equipPartner(s)) { cancel(s); return; }
		}
		if (t >= 80)
			beginScare(s);
	}

	/** takes an earring pair from the leader, equips one and keeps the other in flight. */
	private static boolean equipLeader(Session s) {
		if (s.equippedL) return true;
		ItemStack[] pair = FusionInviteService.takePair(s.leader, s.green);
		if (pair == null) return false;
		// If the leader cannot wear one earring, both go back to the leader and nothing stays in
		// flight.
		if (!FusionInviteService.equip(s.leader, pair[1])) {
			FusionInviteService.giveOrDrop(s.leader, pair[1]);
			FusionInviteService.giveOrDrop(s.leader, pair[0]);
			return false;
		}
		s.inFlight = pair[0];
		s.equippedL = true;
		return true;
	}

	private static boolean equipPartner(Session s) {
		if (s.equippedP) return true;
		// The partner can only equip the earring the leader took. Without it, the equip fails.
		if (s.inFlight.isEmpty() || !FusionInviteService.equip(s.partner, s.inFlight)) return false;
		s.inFlight = ItemStack.EMPTY;
		s.equippedP = true;
		return true;
	}

	/** skips the potara intro: both equips happen at once, or the session is cancelled. */
	public static void skip(ServerPlayer p, long sessionId) {
		Session s = BY_PLAYER.get(p.getUUID());
		if (s == null || s.id != sessionId || !s.intro) return;
		if (!equipLeader(s) || !equipPartner(s)) { cancel(s); return; }
		beginScare(s);
	}

	private static boolean valid(Session s) {
		for (ServerPlayer p : List.of(s.leader, s.partner)) {
			if (p.isRemoved() || !p.isAlive()
					|| p.hasDisconnected() || p.level() != s.leader.level() || FusionGhostCompat.isGhost(p)) return false;
		}
		// Before fusion the pair must stay within 24 blocks during the intro and 32 otherwise.
		return s.leader.distanceTo(s.partner) < (s.intro ? 24 : 32); // intro tightens its leash
	}

	private static void fuse(Session s) {
		StatsData d1 = data(s.leader);
		StatsData d2 = data(s.partner);
		if (d1 == null || d2 == null) {
			cancel(s);
			return;
		}
		// The leader is moved to the center before the fusion is applied, so the fused player
		// stands there.
		s.leader.connection.teleport(s.center.x, s.center.y, s.center.z, s.yaw, 0);
		s.leader.setDeltaMovement(Vec3.ZERO);
		boolean ok = s.type == 0 ? FusionLogic.applyMetamoru(s.leader, s.partner, d1, d2)
				: FusionLogic.applyPothala(s.leader, s.partner, d1, d2);
		if (!ok) {
			cancel(s);
			return;
		}
		s.fused = true;
		// read back the applied name, it may differ from the preview
		s.name = d1.getStatus().getFusionName();
		broadcast(s, 2);
	}

	/** normal end (timeline complete). */
	private static void finish(Session s) {
		broadcast(s, 3);
		close(s);
	}

	/** abort: returns an earring still in flight and ends the session. */
	private static void cancel(Session s) {
		if (!s.inFlight.isEmpty()) {
			FusionInviteService.giveOrDrop(s.leader, s.inFlight);
			s.inFlight = ItemStack.EMPTY;
		}
		// Routing through endFail sends phase 3 instead of 4 and returns the leader to its mark;
		// startFail already removed the fx.
		if (s.fail) { // a failed metamoru ends through endFail
			endFail(s);
			return;
		}
		broadcast(s, 4);
		if (s.fx != null) s.fx.discard();
		close(s);
	}

	/** Plays the cues whose tick lies in (antes, t]; on the first call cues at t itself are
	 *  included. Returns the new last played tick. */
	private static long sounds(Session s, FusionCinematicTimelines.Cue[] cues, long antes, long t) {
		// On the first call de = t − 1, so a cue exactly at t plays. Example: first call with t =
		// 5 plays cue 5; a next call with t = 7 plays 6 and 7. Math.max keeps cues from replaying
		// if t goes backwards.
		long de = antes == Long.MIN_VALUE ? t - 1 : antes;
		for (FusionCinematicTimelines.Cue w : cues) {
			if ((int) w.t() > de && (int) w.t() <= t) play(s, w.sound());
		}
		return Math.max(de, t);
	}

	/** plays a registered sound by id: at each player before potara contact, otherwise at the
	 *  session center. */
	private static void play(Session s, String id) {
		net.minecraft.sounds.SoundEvent ev = net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT
				.get(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
						"dragonminez", id));
		if (ev == null) return; // unknown sound id: play nothing
		// Before potara contact, each player hears the sound at their own position, one block up;
		// afterwards it plays once at the center.
		if (s.type == 1 && s.contact < 0) {
			for (ServerPlayer p : List.of(s.leader, s.partner))
				p.level().playSound(null, p.getX(), p.getY() + 1.0, p.getZ(), ev, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
		} else {
			s.leader.level().playSound(null, s.center.x, s.center.y + 1.0, s.center.z, ev, net.minecraft.sounds.SoundSource.PLAYERS, 1.2f, 1.0f);
		}
	}

	/**
	 * Phases used here: 0 start, 1 potara contact, 2 fused, 3 finished, 4 cancelled, 5 potara
	 * intro, 6 potara pose, 7 compact metamoru start, 8 metamoru fail.
	 */
	private static void broadcast(Session s, int phase) {
		FusionCinematicS2C pkt = new FusionCinematicS2C(s.id, s.type, phase,
				s.left.getId(), s.right.getId(), s.leader.getId(),
				s.center.x, s.center.y, s.center.z, s.yaw,
				s.name == null ? "" : s.name, s.color, s.earLeader, s.earPartner);
		// Sent around both players, so each of them and everyone tracking either of them receives
		// it.
		NetworkHandler.sendToTrackingEntityAndSelf(pkt, s.leader);
		NetworkHandler.sendToTrackingEntityAndSelf(pkt, s.partner);
	}

	private static void open(Session s) {
		ACTIVE.add(s);
		BY_PLAYER.put(s.leader.getUUID(), s);
		BY_PLAYER.put(s.partner.getUUID(), s);
	}

	private static void close(Session s) {
		ACTIVE.remove(s);
		BY_PLAYER.remove(s.leader.getUUID());
		BY_PLAYER.remove(s.partner.getUUID());
	}

	private static StatsData data(ServerPlayer p) {
		return StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
	}

	/** players in an unfused session take no damage. */
	@SubscribeEvent
	public static void noDamage(net.minecraftforge.event.entity.living.LivingAttackEvent event) {
		// Protection lasts only until fusion, and only for players in a session.
		if (event.getEntity() instanceof Player p && locked(p)) event.setCanceled(true);
	}

	/** a participant's death finishes a fused session and cancels an unfused one; LOWEST so
	 *  cancellations by other listeners are seen first. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void death(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
		// Deaths cancelled by earlier listeners leave the session running.
		if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer)) return;
		Session s = BY_PLAYER.get(event.getEntity().getUUID());
		if (s == null) return;
		if (s.fused) finish(s); else cancel(s);
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		Session s = BY_PLAYER.get(event.getEntity().getUUID());
		if (s != null) {
			if (s.fused) finish(s); else cancel(s);
		}
	}

	@SubscribeEvent
	public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		Session s = BY_PLAYER.get(event.getEntity().getUUID());
		if (s != null) {
			if (s.fused) finish(s); else cancel(s);
		}
	}

	@SubscribeEvent
	public static void stopped(net.minecraftforge.event.server.ServerStoppedEvent event) {
		// the session maps are static, so they must be wiped when the server stops
		ACTIVE.clear();
		BY_PLAYER.clear();
	}

	// endregion
}
