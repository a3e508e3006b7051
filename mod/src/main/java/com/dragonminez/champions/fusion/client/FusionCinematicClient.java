package com.dragonminez.champions.fusion.client;

import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.champions.client.ChampionsGhostBridge;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.network.FusionCinematicS2C;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.util.FadeAlpha;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Consumes {@link FusionCinematicS2C} and drives the client side of the fusion cinematic: the
 * GeckoLib animation clips of the members, the camera via {@link FusionCinematicCamera} and the
 * HUD layer (letterbox, flashes, title card, impact frame) drawn over {@code RenderGuiEvent.Pre}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FusionCinematicClient {

	private static final FusionCinematicTimelines.Timeline MET = FusionCinematicTimelines.METAMORU;
	private static final FusionCinematicTimelines.Timeline POT0 = FusionCinematicTimelines.POTARA_INICIO;
	private static final FusionCinematicTimelines.Timeline POT = FusionCinematicTimelines.POTARA;

	/** One entity's clip; {@code since} is the local arrival time. */
	record Clip(RawAnimation anim, long since, boolean snap) {
	}

	/** Keyed by entity id. */
	private static final Map<Integer, Clip> CLIPS = new HashMap<>();

	/**
	 * One mirrored fusion, built from {@code FusionCinematicS2C} packets. Keyed by fusion id so
	 * several fusions can run at once.
	 */
	static final class Session {
		long id;
		int type;
		int leftId, rightId, leaderId;
		Vec3 center;
		float yaw;
		String name = "";
		int color = 0xFF7FD0FF, earLeader, earPartner;
		/** Local start instant; {@link #t()} counts 50 ms ticks from it. */
		long startNanos;
		/** Potara: the local instant of the contact packet; -1 before it. */
		long contactNanos = -1;
		boolean fused;
		/** Rapid Metamoru variant: no camera, a puff on reveal. */
		boolean compact;
		/** Potara intro variant: runs its own timeline. */
		boolean intro;
		/** Set by the failure phase. */
		boolean fail;
		/** Failure variant from the packet: {@code 0} widens the leader, otherwise it narrows. */
		int variant;
		/** The local instant of the failure. */
		long failNanos = -1;

		float t() {
			// 50 ms per tick, so 2.5 s after startNanos reads 50.0. The value is fractional and
			// advances between game ticks.
			return (System.nanoTime() - startNanos) / 50_000_000f;
		}

		/** Ticks since the contact packet; -1 before it. */
		float tContact() {
			return contactNanos < 0 ? -1f : (System.nanoTime() - contactNanos) / 50_000_000f;
		}

		/** Ticks since the failure; -1 before it. */
		float tFail() {
			return failNanos < 0 ? -1f : (System.nanoTime() - failNanos) / 50_000_000f;
		}

		boolean potara() {
			return type == 1;
		}

		/** The potara approach from tick 48 until contact. */
		boolean pulling() {
			// Before contact, tt() holds at POT0's duration, so the timeline freezes while the
			// bodies close in; pullSpeed drives the speed lines and fov() drives the zoom instead.
			return potara() && !intro && contactNanos < 0 && t() >= 48f;
		}

		FusionCinematicTimelines.Timeline tl() {
			return intro ? FusionMechanicTimelines.POTARA_INTRO : !potara() ? MET
					: contactNanos < 0 ? POT0 : POT;
		}

		/** Timeline time: the intro capped at 80, the potara approach capped at {@code POT0}'s duration, then the contact clock. */
		float tt() {
			return intro ? Math.min(t(), 80f) : !potara() ? t()
					: contactNanos < 0 ? Math.min(t(), POT0.duration()) : tContact();
		}

		boolean member(int entityId) {
			return entityId == leftId || entityId == rightId || entityId == leaderId;
		}

		int partnerId() {
			return leaderId == leftId ? rightId : leftId;
		}
	}

	/**
	 * Cached palm anchors of one entity. Entity ids are reused, so the timestamp lets a stale
	 * entry fall back to the body-derived hand spot.
	 */
	private record Hands(Vec3 left, Vec3 right, long nanos) {
	}

	private static final Map<Integer, Hands> HANDS = new HashMap<>();

	private static final Map<Long, Session> SESSIONS = new HashMap<>();

	/** The fusion the local player is currently watching. */
	static Session active;

	static Collection<Session> sessions() {
		return SESSIONS.values();
	}

	/** The local player's own camera is attached (their watch of {@link #active} is running). */
	private static boolean presenting;

	private static long lastId = -1;
	private static long lastPhase = -1;

	private FusionCinematicClient() {
	}

	public static void accept(FusionCinematicS2C p) {
		// Identical (id, phase) pairs are dropped.
		if (p.id() == lastId && p.phase() == lastPhase) return;
		lastId = p.id();
		lastPhase = p.phase();

		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null) return;

		// Only the left and right members count as the local player's fusion; the leader id is not
		// checked.
		boolean meu = mc.f_91074_.m_19879_() == p.leftId() || mc.f_91074_.m_19879_() == p.rightId();
		long now = System.nanoTime();
		String tipo = p.type() == 0 ? "metamoru" : "potara";

		switch (p.phase()) {
			case 0 -> {
				// The session is stored regardless of the camera gate below.
				Session s = new Session();
				s.id = p.id();
				s.type = p.type();
				s.leftId = p.leftId();
				s.rightId = p.rightId();
				s.leaderId = p.leaderId();
				s.center = new Vec3(p.cx(), p.cy(), p.cz());
				s.yaw = p.yaw();
				s.name = p.fusionName();
				s.color = p.color();
				s.earLeader = p.earringLeader();
				s.earPartner = p.earringPartner();
				s.startNanos = now;
				SESSIONS.put(s.id, s);
				if (p.type() == 0) {
					// Held clips keep their final pose past the animation's end.
					CLIPS.put(p.leftId(), new Clip(RawAnimation.begin()
							.thenPlayAndHold("fusao.metamoru_esquerda"), now, true));
					CLIPS.put(p.rightId(), new Clip(RawAnimation.begin()
							.thenPlayAndHold("fusao.metamoru_direita"), now, true));
				} else {
					CLIPS.put(p.leftId(), new Clip(RawAnimation.begin()
							.thenPlay("fusao.potara_brinco_esquerda")
							.thenPlayAndHold("fusao.potara_puxao_esquerda"), now, false));
					CLIPS.put(p.rightId(), new Clip(RawAnimation.begin()
							.thenPlay("fusao.potara_brinco_direita")
							.thenPlayAndHold("fusao.potara_puxao_direita"), now, false));
				}
				// The camera is taken only when the user setting allows it and the local player is
				// alive and not a spirit. The session above is stored either way.
				if (meu && cameraEnabled() && mc.f_91074_.m_6084_() && !spirit()) {
					active = s;
					presenting = true;
					// Reset so the first approach tick of this fusion is not compared with a
					// distance left over from an earlier one.
					lastPullDist = -1;
					FusionCinematicCamera.begin();
				}
			}
			case 1 -> {
				Session s = SESSIONS.get(p.id());
				if (s != null) {
					s.contactNanos = now;
					s.center = new Vec3(p.cx(), p.cy(), p.cz());
				}
			}
			case 2 -> {
				CLIPS.remove(p.leftId());
				CLIPS.remove(p.rightId());
				CLIPS.put(p.leaderId(), new Clip(RawAnimation.begin()
						.thenPlayAndHold("fusao.revelacao_" + tipo), now, true));
				Session s = SESSIONS.get(p.id());
				if (s != null) {
					s.fused = true;
					// An empty name in the reveal packet keeps the name from the start packet.
					if (!p.fusionName().isEmpty()) s.name = p.fusionName();
					// Compact fusions pop on reveal.
					if (s.compact) FusionMechanicsClient.puff(s, s.center, true);
				}
			}
			case 3, 4 -> {
				// A failed fusion ends in a puff at its center.
				Session fim = SESSIONS.get(p.id());
				// The puff is spawned before the session is removed below, because it needs the
				// session's center.
				if (fim != null && fim.fail) FusionMechanicsClient.puff(fim, fim.center, false);
				CLIPS.remove(p.leftId());
				CLIPS.remove(p.rightId());
				CLIPS.remove(p.leaderId());
				SESSIONS.remove(p.id());
				if (active != null && active.id == p.id()) {
					// Phase 3 releases the camera smoothly and phase 4 releases it abruptly.
					// Sessions of other watchers are removed without touching the camera.
					stop(p.phase() == 3);
				}
			}
			case 5, 6, 7 -> {
				// Variants that may arrive without a prior start packet: the session is created
				// on demand.
				Session s = SESSIONS.get(p.id());
				boolean nova = s == null;
				if (nova) {
					s = new Session();
					s.id = p.id();
					s.type = p.type();
					s.leftId = p.leftId();
					s.rightId = p.rightId();
					s.leaderId = p.leaderId();
					SESSIONS.put(s.id, s);
				}
				s.center = new Vec3(p.cx(), p.cy(), p.cz());
				s.yaw = p.yaw();
				s.name = p.fusionName();
				s.color = p.color();
				s.earLeader = p.earringLeader();
				s.earPartner = p.earringPartner();
				if (p.phase() == 5) {
					s.intro = true;
					s.startNanos = now;
					CLIPS.put(p.leftId(), new Clip(RawAnimation.begin()
							.thenPlayAndHold("fusao.potara_intro_lider"), now, false));
					CLIPS.put(p.rightId(), new Clip(RawAnimation.begin()
							.thenPlayAndHold("fusao.potara_intro_parceiro"), now, false));
				} else if (p.phase() == 6) {
					// Potara resumed after the intro: the clock is rebased 37 ticks in; a newly
					// created session snaps its clips.
					s.intro = false;
					// 1_850_000_000 ns / 50_000_000 ns per tick = 37 ticks. That is the start of
					// the shared earring ring window in earringRing, so that beat plays right
					// after the rebase.
					s.startNanos = now - 1_850_000_000L;
					CLIPS.put(p.leftId(), new Clip(RawAnimation.begin()
							.thenPlay("fusao.potara_susto_esquerda")
							.thenPlayAndHold("fusao.potara_puxao_esquerda"), now, nova));
					CLIPS.put(p.rightId(), new Clip(RawAnimation.begin()
							.thenPlay("fusao.potara_susto_direita")
							.thenPlayAndHold("fusao.potara_puxao_direita"), now, nova));
				} else {
					// Rapid Metamoru: compact, watched without the camera.
					s.compact = true;
					s.startNanos = now;
					CLIPS.put(p.leftId(), new Clip(RawAnimation.begin()
							.thenPlayAndHold("fusao.metamoru_rapida_esquerda"), now, true));
					CLIPS.put(p.rightId(), new Clip(RawAnimation.begin()
							.thenPlayAndHold("fusao.metamoru_rapida_direita"), now, true));
				}
				// A compact fusion never takes the camera, and neither does one that would
				// replace an already active presentation.
				if (meu && !s.compact && active == null && cameraEnabled() && mc.f_91074_.m_6084_()
						&& !spirit()) {
					active = s;
					presenting = true;
					lastPullDist = -1;
					FusionCinematicCamera.begin();
				}
			}
			case 8 -> {
				// Failure: the partner's clip is dropped and the leader loops the failure clip.
				Session s = SESSIONS.get(p.id());
				if (s != null) {
					s.fail = true;
					s.failNanos = now;
					// For the failure packet the variant travels in the earring-leader field.
					s.variant = p.earringLeader();
					s.center = new Vec3(p.cx(), p.cy(), p.cz());
					CLIPS.remove(s.partnerId());
					CLIPS.put(s.leaderId, new Clip(RawAnimation.begin()
							.thenLoop("fusao.metamoru_falha"), now, true));
					FusionMechanicsClient.puff(s, s.center, false);
					FusionMechanicsClient.onFail(s);
				}
			}
			default -> {
			}
		}
	}

	static void stop(boolean suave) {
		active = null;
		presenting = false;
		FusionCinematicCamera.release(suave);
	}

	// ---- queries -------------------------------------------------------------

	/** The clip for an entity, or null. */
	public static RawAnimation clipFor(Player player) {
		Clip c = CLIPS.get(player.m_19879_());
		return c == null ? null : c.anim();
	}

	/** Whether the entity's clip should snap instead of crossfading. */
	public static boolean snap(Player player) {
		Clip c = CLIPS.get(player.m_19879_());
		return c != null && c.snap();
	}

	/** The local player is locked inside the presentation (camera active). */
	public static boolean presenting() {
		// presenting alone is not enough; a cleared active session also ends the presentation.
		return presenting && active != null;
	}

	/** Follows the transformation camera setting. */
	static boolean cameraEnabled() {
		return ConfigManager.getUserConfig().getTransformationCameraEnabled();
	}

	static boolean spirit() {
		Minecraft mc = Minecraft.m_91087_();
		return mc.f_91074_ != null && ChampionsGhostBridge.isGhost(mc.f_91074_.m_20148_());
	}

	/** Interpolated timeline track of the active session; 0 without one. */
	static float track(Function<FusionCinematicTimelines.Timeline, FusionCinematicTimelines.Key[]> pick) {
		if (active == null) return 0f;
		// Every track reads the active session's current timeline at its timeline time, so the
		// track switches when contact changes tl().
		return FusionCinematicTimelines.scalar(pick.apply(active.tl()), active.tt());
	}

	// ---- potara earrings -----------------------------------------------------

	private static Session potaraOf(Entity e) {
		for (Session s : SESSIONS.values()) {
			// The first matching session wins. HashMap order is unspecified, so an entity in two
			// potara sessions gets either one.
			if (s.potara() && s.member(e.m_19879_())) return s;
		}
		return null;
	}

	/** Earring glow of the entity's potara fusion; 0 when there is none or it is already fused. */
	public static float earringGlow(Entity e) {
		Session s = potaraOf(e);
		if (s == null || s.fused) return 0f;
		boolean lider = e.m_19879_() == s.leaderId;
		FusionCinematicTimelines.Timeline tl = s.tl();
		return FusionCinematicTimelines.scalar(lider ? tl.earringA() : tl.earringB(), s.tt());
	}

	/**
	 * Which ear carries the earring: a player's own side from {@link FusionEarringGlow} first,
	 * otherwise 1 for the leader (or without a fusion) and -1 for the partner.
	 */
	public static int earringSide(Entity e) {
		if (e instanceof Player p) {
			int lado = FusionEarringGlow.side(p);
			if (lado != 0) return lado;
		}
		Session s = potaraOf(e);
		return (s == null || e.m_19879_() == s.leaderId) ? 1 : -1;
	}

	/** A potara fusion is in progress for this entity and not fused yet. */
	public static boolean inPotara(Entity e) {
		Session s = potaraOf(e);
		return s != null && !s.fused;
	}

	/** Earring color for the entity's potara role; 0 without a fusion. */
	public static int earringColor(Entity e) {
		Session s = potaraOf(e);
		if (s == null) return 0;
		return e.m_19879_() == s.leaderId ? s.earLeader : s.earPartner;
	}

	/**
	 * 0..1 progress of the ring pulse during this entity's earring beats, -1 outside them or
	 * once contact has happened.
	 */
	public static float earringRing(Entity e) {
		Session s = potaraOf(e);
		// Once contact has happened the ring never shows, even in intro sessions.
		if (s == null || s.contactNanos >= 0) return -1f;
		if (s.intro) return FusionMechanicTimelines.introRing(e.m_19879_() == s.leaderId, s.t());
		float t = s.t();
		int own = e.m_19879_() == s.leaderId ? 11 : 27;
		// The leader's own beat is ticks 11..16 and the partner's is 27..32; both share 37..42.
		// For example, the leader at t = 13.5 gets (13.5 - 11) / 5 = 0.5.
		for (int a : new int[]{own, 37}) {
			if (t >= a && t < a + 5) return (t - a) / 5f;
		}
		return -1f;
	}

	/** Entity id of the active session's leader or partner; -1 without an active session. */
	static int earringOwner(boolean lider) {
		if (active == null) return -1;
		// Same choice as Session.partnerId().
		return lider ? active.leaderId
				: active.leaderId == active.leftId ? active.rightId : active.leftId;
	}

	// ---- frame hooks ---------------------------------------------------------

	@SubscribeEvent
	public static void clientTick(TickEvent.ClientTickEvent e) {
		if (e.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.m_91087_();
		lockBodies();
		// Sessions expire 40 ticks after their timeline once contact happened, or after 900
		// ticks regardless, in case the end packet was lost.
		SESSIONS.values().removeIf(s -> s.tt() > s.tl().duration() + 40
				&& s.contactNanos >= 0 || s.t() > 900f);
		if (active == null) return;
		if (mc.f_91074_ == null || mc.f_91073_ == null || !mc.f_91074_.m_6084_() || mc.f_91074_.m_21224_()
				|| spirit()) {
			// Dead or spirit players leave the presentation.
			stop(false);
			return;
		}
		if (!SESSIONS.containsKey(active.id)) {
			// The session expired without an end packet.
			stop(true);
			return;
		}
		// Holding the skip key releases the camera.
		if (presenting && KeyBinds.isPhysicallyDown(mc.f_91066_.f_92090_)) {
			presenting = false;
			FusionCinematicCamera.release(true);
			if (active.intro) FusionMechanicsClient.skipIntro(active);
		}
		if (active.pulling()) {
			// Pull speed: how much closer the two bodies came this tick.
			Entity l = mc.f_91073_.m_6815_(active.leftId);
			Entity r = mc.f_91073_.m_6815_(active.rightId);
			if (l != null && r != null) {
				float d = l.m_20270_(r);
				// The first approach tick gives 0 because lastPullDist is -1. Moving apart also
				// gives 0. For example, a distance of 6.0 then 4.5 gives 1.5, which draw() maps to
				// speed lines at 1.5 / 2 = 0.75, clamped to 0.2..1.
				pullSpeed = lastPullDist < 0 ? 0f : Math.max(0f, lastPullDist - d);
				lastPullDist = d;
			}
		} else {
			pullSpeed = 0f;
		}
	}

	private static float pullSpeed;
	private static float lastPullDist = -1;

	/** Replaces the whole HUD with the cinematic layer while presenting. */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void hideHud(RenderGuiEvent.Pre e) {
		if (!presenting()) return;
		e.setCanceled(true);
		draw(e.getGuiGraphics());
	}

	private static void draw(GuiGraphics g) {
		Minecraft mc = Minecraft.m_91087_();
		// This returns after the vanilla HUD was already cancelled, so F1 leaves the screen bare.
		if (mc.f_91066_.f_92062_) return; // F1 hides this layer too

		int w = mc.m_91268_().m_85445_();
		int h = mc.m_91268_().m_85446_();
		boolean effects = ConfigManager.getUserConfig().getCinematicScreenEffects();
		// The letterbox follows the camera's blend weight.
		float weight = FusionCinematicCamera.weight();
		// Negative track values are clamped so the bars never invert.
		float bars = Math.max(track(FusionCinematicTimelines.Timeline::bars) * weight, 0f);
		float black = track(FusionCinematicTimelines.Timeline::black);
		float flash = track(FusionCinematicTimelines.Timeline::flash);
		float impact = track(FusionCinematicTimelines.Timeline::impact);
		float title = track(FusionCinematicTimelines.Timeline::title);
		float speed = active.pulling()
				? Mth.m_14036_(pullSpeed / 2f, 0.2f, 1f) : track(FusionCinematicTimelines.Timeline::speed);
		if (active.fail) {
			// A failed fusion drops the fade, title, speed lines, impact and flash.
			black = 0f;
			title = 0f;
			speed = 0f;
			impact = 0f;
			flash = 0f;
		}

		boolean silhueta = FusionFxSoft.enabled();

		if (silhueta) {
			FusionFxSoft.screen(g, w, h, active, flash, impact, speed, effects);
		} else {
			if (speed > 0.01f && FightCamera.speedLinesOn()) speedLines(g, w, h, speed);
			if (effects && flash > 0.002f) {
				// Flash strength is scaled by the flash setting.
				g.m_280509_(0, 0, w, h, ChampionsMenuTheme.alpha(0xFFFFFAEC, flash * ChampionsFlash.k()));
			}
			if (effects && impact > 0.01f && ChampionsFlash.claimFrame()) {
				impactFrame(g, w, h, Math.min(1f, impact));
			}
		}
		if (black > 0.002f) g.m_280509_(0, 0, w, h, ChampionsMenuTheme.alpha(0xFF020306, black));
		// With h = 480 and bars = 1 this gives 40 px at the top and 40 px at the bottom.
		int bh = (int) (h * 0.085f * bars);
		if (bh > 0) {
			g.m_280509_(0, 0, w, bh, 0xFF020306);
			g.m_280509_(0, h - bh, w, h, 0xFF020306);
		}
		if (silhueta) {
			if (title > 0.01f) {
				FusionTitleCard.draw(g, w, h, bh, active,
						(active.tt() - FusionCinematicCamera.titleStart(active.tl())) / 20f, title);
			}
		} else if (title > 0.01f) {
			drawTitle(g, w, bh + (int) (h * 0.11f), title);
		}
		FusionMechanicsClient.drawHud(g, w, h);
		if (bh > 0) {
			// The skip hint shows only while the letterbox is visible, and it fades with it.
			MutableComponent hint = text(Component.m_237110_("gui.dragonminez.fusion.skip",
					mc.f_91066_.f_92090_.m_90863_()));
			g.m_280614_(mc.f_91062_, hint, w - 12 - mc.f_91062_.m_92852_(hint), h - Math.max(12, bh / 2 + 4),
					FadeAlpha.text(0xFFB2BFCD, bars * 0.8f), false);
		}
	}

	private static MutableComponent text(Component c) {
		return c.m_6881_().m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
	}

	private static void drawTitle(GuiGraphics g, int w, int y, float a) {
		Minecraft mc = Minecraft.m_91087_();
		MutableComponent rotulo = text(Component.m_237115_("gui.dragonminez.fusion.title"));
		MutableComponent nome = text(Component.m_237113_(active.name));
		MutableComponent sub = text(Component.m_237115_(active.type == 0
				? "gui.dragonminez.fusion.metamoru" : "gui.dragonminez.fusion.potara"));

		float s1 = 1.6f;
		float s2 = 2.6f;
		int w1 = ChampionsTitleText.width(mc.f_91062_, rotulo, s1);
		int wEsp = (int) (4 * s2); // spaces are invisible: they need an explicit visual width
		int w2 = ChampionsTitleText.width(mc.f_91062_, nome, s2);
		// Centres label, spacer and name as one line.
		int x0 = (w - (w1 + wEsp + w2)) / 2;
		float sobe = 6f * (1f - Mth.m_14036_(a * 1.4f, 0f, 1f)); // slides into place while fading in
		ChampionsTitleText.title(g, rotulo, x0, y - 9 * s1 + sobe, 0xFFFFD57A, a, s1, 0);
		ChampionsTitleText.title(g, nome, x0 + w1 + wEsp, y - 9 * s2 + sobe,
				0xFFFFFFFF, a, s2, active.color);

		int ws = mc.f_91062_.m_92852_(sub);
		g.m_280614_(mc.f_91062_, sub, (w - ws) / 2, (int) (y + 6 + sobe),
				FadeAlpha.text(0xFFDCEBFF, a * 0.9f), false);

		// The line under the title draws itself in as the title settles.
		int traco = (int) ((w1 + wEsp + w2) * Mth.m_14036_(a * 1.15f, 0f, 1f));
		g.m_280509_((w - traco) / 2, (int) (y + 18 + sobe), (w + traco) / 2, (int) (y + 19 + sobe),
				ChampionsMenuTheme.alpha(active.color, a));
	}

	private static void speedLines(GuiGraphics g, int w, int h, float k) {
		// Hash-based pseudo-random lines, reseeded every 50 ms.
		long seed = System.nanoTime() / 50_000_000L;
		// At most 26 lines; k = 0.5 gives 13.
		int n = (int) (26 * k);
		for (int i = 0; i < n; i++) {
			// frac(sin(x) * large) spreads the result over [0, 1).
			float r = frac((float) Math.sin(i * 12.9898 + seed * 78.233) * 43758.5f);
			float r2 = frac((float) Math.sin(i * 39.346 + seed * 11.135) * 24634.6f);
			int y = (int) (h * (0.08f + 0.84f * r));
			int len = (int) (w * (0.12f + 0.30f * r2));
			// x ranges from -len to w, so lines can start partly off the left edge.
			int x = (int) ((w + len) * frac(r2 * 7.31f + seed * 0.37f)) - len;
			g.m_280509_(x, y, x + len, y + (i % 3 == 0 ? 2 : 1),
					ChampionsMenuTheme.alpha(0xFFFFFFFF, (0.25f + 0.45f * r2) * k));
		}
	}

	/**
	 * Impact frame: a white fill with a fan of 22 black wedges around a focal point slightly
	 * above the center, all written into one GUI buffer.
	 */
	private static void impactFrame(GuiGraphics g, int w, int h, float a) {
		g.m_280509_(0, 0, w, h, ChampionsMenuTheme.alpha(0xFFFFFFFF, a));
		Matrix4f m = g.m_280168_().m_85850_().m_252922_();
		VertexConsumer vc = g.m_280091_().m_6299_(RenderType.m_285907_());
		float cx = w / 2f;
		float cy = h * 0.45f;
		float R = (float) Math.hypot(w, h); // long enough to reach past any window corner
		float r0 = h * 0.06f;               // inner radius around the focal point
		int c = ChampionsMenuTheme.alpha(0xFF000000, a);
		for (int i = 0; i < 22; i++) {     // one wedge per iteration
			// Wedges are about 16.4 degrees apart (2 pi / 22).
			double a0 = i / 22.0 * Math.PI * 2 + (i % 2) * 0.05; // odd wedges slightly offset
			// The half-width stays between 0.05 and 0.11 rad.
			double da = 0.05 + 0.06 * Math.abs(Math.sin(i * 3.7)); // angular half-width of the wedge
			float[][] p = {
					{cx + (float) Math.cos(a0) * r0, cy + (float) Math.sin(a0) * r0},
					{cx + (float) Math.cos(a0 - da) * R, cy + (float) Math.sin(a0 - da) * R},
					{cx + (float) Math.cos(a0 + da) * R, cy + (float) Math.sin(a0 + da) * R}};
			for (int k : new int[]{0, 2, 1, 1}) { // a quad with a repeated vertex draws the triangle
				vc.m_252986_(m, p[k][0], p[k][1], 0).m_6122_(
						c >> 16 & 255, c >> 8 & 255, c & 255, c >>> 24).m_5752_();
			}
		}
		g.m_280262_();
	}

	private static float frac(float x) {
		return x - (float) Math.floor(x);
	}

	/** Camera shake from the timeline, scaled by the camera weight and the shake setting. */
	@SubscribeEvent
	public static void shake(ViewportEvent.ComputeCameraAngles e) {
		if (!presenting()) return;
		float scale = FightCamera.cameraScale();
		if (scale <= 0f || active.fail) return; // no shake on failure
		float s = track(FusionCinematicTimelines.Timeline::shake) * FusionCinematicCamera.weight()
				* 1.8f * scale;
		// Wall-clock seconds with a different frequency per axis, so yaw, pitch and roll do not
		// move in step.
		double t = System.nanoTime() / 1_000_000_000.0;
		e.setYaw(e.getYaw() + (float) (Math.sin(t * 31.1) * s));
		e.setPitch(e.getPitch() + (float) (Math.sin(t * 37.7 + 0.7) * s * 0.7));
		e.setRoll(e.getRoll() + (float) (Math.sin(t * 23.3) * s * 0.35));
	}

	// ---- field of view -------------------------------------------------------

	/** The FOV factor of the last frame with an active session. */
	private static float lastFov = 1f;

	@SubscribeEvent
	public static void fov(ViewportEvent.ComputeFov e) {
		// The FOV still blends out after active is cleared, while the camera weight is above 0.
		if (active == null && FusionCinematicCamera.weight() <= 0f) return;
		float wgt = FusionCinematicCamera.weight();
		float f = active == null ? lastFov : active.fail ? 1f
				: active.pulling() ? 1.18f : track(FusionCinematicTimelines.Timeline::fov);
		lastFov = f;
		// The FOV factor is blended in by the camera weight.
		e.setFOV(e.getFOV() * (1f + (f - 1f) * wgt));
	}

	/** Blocks the local player's movement input while their fusion is not fused yet. */
	@SubscribeEvent
	public static void lockInput(MovementInputUpdateEvent e) {
		Session s = mine();
		if (s == null || s.fused) return;
		Input in = e.getInput();
		// Clears both axes and every key flag. The lock follows membership, not the camera, so it
		// also applies to compact fusions and after a skip.
		in.f_108567_ = 0;
		in.f_108566_ = 0;
		in.f_108571_ = false;
		in.f_108570_ = false;
		in.f_108569_ = false;
		in.f_108568_ = false;
		in.f_108572_ = false;
		in.f_108573_ = false;
	}

	/** Re-applies the body lock at the start of every frame. */
	@SubscribeEvent
	public static void lockFrame(TickEvent.RenderTickEvent e) {
		// Runs on every frame as well as every tick, so rendering between ticks never shows a
		// rotation the entity picked up since the last lock.
		if (e.phase == TickEvent.Phase.START) lockBodies();
	}

	/** Pins every fusion body (both members, or the leader once fused) to the session's yaw with zero pitch. */
	static void lockBodies() {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || SESSIONS.isEmpty()) return;
		for (Session s : SESSIONS.values()) {
			// Once fused, only the leader remains to pin.
			for (int id : s.fused ? new int[]{s.leaderId} : new int[]{s.leftId, s.rightId}) {
				Entity e = mc.f_91073_.m_6815_(id);
				if (e == null) continue;
				e.m_146922_(s.yaw);
				// The previous-tick values are set too, so partial-tick interpolation has nothing
				// to blend.
				e.f_19859_ = s.yaw;
				e.m_146926_(0);
				e.f_19860_ = 0;
				if (e instanceof LivingEntity l) {
					l.f_20883_ = l.f_20884_ = s.yaw;
					l.f_20885_ = l.f_20886_ = s.yaw;
				}
			}
		}
	}

	/** The local player's membership in a fusion, null if uninvolved. */
	static Session mine() {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null) return null;
		int me = mc.f_91074_.m_19879_();
		for (Session s : SESSIONS.values()) {
			if (s.member(me)) return s;
		}
		return null;
	}

	/** The partner of a failed fusion is hidden. */
	public static boolean hiddenBody(Entity e) {
		if (SESSIONS.isEmpty()) return false;
		for (Session s : SESSIONS.values()) {
			if (s.fail && e.m_19879_() == s.partnerId()) return true;
		}
		return false;
	}

	/** Width scale of a failed fusion's leader: eases toward 1.35 for variant 0, otherwise toward 0.7. */
	public static float bodyWidth(Entity e) {
		if (SESSIONS.isEmpty()) return 1f;
		for (Session s : SESSIONS.values()) {
			if (s.fail && e.m_19879_() == s.leaderId) {
				// The width eases in between 1.5 and 4 ticks after the failure.
				float k = FusionFxSoft.smooth(1.5f, 4f, s.tFail());
				float alvo = s.variant == 0 ? 1.35f : 0.7f;
				// Variant 0 at k = 0.5 gives 1 + 0.35 * 0.5 = 1.175.
				return 1f + (alvo - 1f) * k;
			}
		}
		return 1f;
	}

	/** Fusion members render without their held item. */
	public static boolean hidesHeldItem(Entity e) {
		if (SESSIONS.isEmpty() || e == null) return false;
		for (Session s : SESSIONS.values()) {
			if (s.member(e.m_19879_())) return true;
		}
		return false;
	}

	// ---- hand anchors --------------------------------------------------------

	/** Whether palm anchors are wanted for this entity: any member of an intro session. */
	public static boolean wantsHands(Entity e) {
		if (SESSIONS.isEmpty()) return false;
		for (Session s : SESSIONS.values()) {
			if (s.intro && s.member(e.m_19879_())) return true;
		}
		return false;
	}

	/** Caches an entity's palm anchors. */
	public static void hands(Entity e, Vec3 left, Vec3 right) {
		if (left != null && right != null) {
			HANDS.put(e.m_19879_(), new Hands(left, right, System.nanoTime()));
		}
	}

	/**
	 * An entity's palm anchor: the cached one if it is under 200 ms old, otherwise estimated
	 * from the body's position and yaw.
	 */
	static Vec3 hand(Entity e, boolean right, float partial) {
		Hands h = HANDS.get(e.m_19879_());
		// 200 ms is 4 ticks. A missing or older entry falls through to the estimate.
		if (h != null && System.nanoTime() - h.nanos < 200_000_000L) {
			return right ? h.right : h.left;
		}
		double r = Math.toRadians(e.m_146908_());
		// Unit side and forward vectors from the yaw. The estimate puts the palm at half height,
		// 0.38 out to the side and 0.12 forward.
		Vec3 side = new Vec3(-Math.cos(r), 0, -Math.sin(r));
		Vec3 fwd = new Vec3(-Math.sin(r), 0, Math.cos(r));
		return e.m_20318_(partial).m_82520_(0, e.m_20206_() * 0.50, 0)
				.m_82549_(side.m_82490_(right ? 0.38 : -0.38)).m_82549_(fwd.m_82490_(0.12));
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
		// Entity and fusion ids belong to the connection, so every cache is dropped.
		HANDS.clear();
		CLIPS.clear();
		SESSIONS.clear();
		FusionEarringGlow.clear();
		active = null;
		presenting = false;
		FusionCinematicCamera.release(false);
	}

	@SubscribeEvent
	public static void respawn(ClientPlayerNetworkEvent.Clone e) {
		// Respawning leaves the presentation abruptly but keeps the sessions.
		if (active != null) stop(false);
	}
}
