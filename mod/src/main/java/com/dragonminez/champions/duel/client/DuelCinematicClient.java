/*
 * Runs the client side of duel cutscenes. accept turns server packets into Session records keyed
 * by packet id. Forge event handlers read those sessions every tick and frame to choose each
 * entity's animation, hide or turn actors, lock movement and play timed sounds. For a
 * participating local player they also hand the view to DuelCinematicCamera and the scene HUD.
 * Scene time comes from System.nanoTime, converted to ticks by Session.t(), not from the game tick
 * counter. A living boss's appearance is captured into BOSS_PICTURES so a type 3 scene can rebuild
 * it as a separate entity drawn in place of the live boss.
 */
package com.dragonminez.champions.duel.client;

import com.dragonminez.champions.client.ChampionsCustomNpcPresentationBridge;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.network.DuelCinematicS2C;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.core.animation.RawAnimation;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class DuelCinematicClient {

	/** Animação, instante de início (em ticks), yaw e ocultação de um ator. */
	record Actor(int entityId, RawAnimation anim, int start, float yaw, int hideAt, boolean snap) {
	}

	/**
	 * State of one running scene. actors is keyed by entity id, and nextEvent is the index of the
	 * first packet event clientTick has not yet reached.
	 */
	static final class Session {
		DuelCinematicS2C p;
		long startNanos;
		boolean member;
		final Map<Integer, Actor> actors = new HashMap<>();
		int nextEvent;
		/** Entidade do modelo -> id do dono (boss). */
		final Map<Entity, Integer> models = new IdentityHashMap<>();
		final Map<DuelCinematicS2C.Clan, DuelCinematicS2C.Frame> cameraFrames = new IdentityHashMap<>();
		/**
		 * Set only for type 3 scenes, by mapModels, from the packet frame and the boss host.
		 */
		DuelCinematicS2C.Frame bossCameraFrame;
		/**
		 * Boss entity rebuilt from a stored picture; while it exists, hidden() hides the live boss
		 * and renderBossPicture draws this one instead.
		 */
		Entity bossPicture;

		/**
		 * Elapsed nanoseconds over 50 ms per tick: 2.5 s elapsed gives 2.5e9 / 5e7 = 50. The value
		 * keeps growing whatever the game tick rate is.
		 */
		float t() {
			return (System.nanoTime() - startNanos) / 5.0e7f;

		}

		boolean opening() {
			return p.type() == 0;
		}
	}

	/**
	 * Several scenes may overlap; lookups by entity use sessionOf, which prefers the highest
	 * packet id.
	 */
	private static final Map<Long, Session> SESSIONS = new HashMap<>();
	/**
	 * Insertion-ordered so that, at 32 entries, mapModels evicts the key inserted first;
	 * re-putting an existing key keeps its place.
	 */
	private static final Map<Integer, DuelBossPicture> BOSS_PICTURES = new LinkedHashMap<>();
	static Session active;
	/**
	 * Can be false while active is still set, after the sneak-key skip in clientTick.
	 */
	private static boolean presenting;
	/** Convite visível para quem não participa. */
	static Session alert;
	static long alertNanos;

	private DuelCinematicClient() {
	}

	/**
	 * Phase 0 opens a session, phases 1 and 2 close it (2 also cancels music and the alert), and
	 * phase 3 ends the battle. Packets that arrive while there is no local player are dropped.
	 */
	public static void accept(DuelCinematicS2C packet) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null) return;
		switch (packet.phase()) {
			case 0 -> {
				Session s = new Session();
				s.p = packet;
				s.startNanos = System.nanoTime();
				// Clip de entrada de cada membro; fora do tipo 2, segue a pose em loop, se houver.
				for (DuelCinematicS2C.Clan c : packet.clans())
					for (DuelCinematicS2C.Member m : c.members()) {
						// Type 2, or a member without a pose, plays the clip and holds its last
						// frame; otherwise the clip plays once and the pose loops.
						RawAnimation anim = packet.type() == 2
								|| m.pose().isEmpty()
										? RawAnimation.begin().thenPlayAndHold(m.clip())
										: RawAnimation.begin().thenPlay(m.clip()).thenLoop(m.pose());
						s.actors.put(m.entityId(), new Actor(m.entityId(), anim,
								m.start(), m.yaw(), -1, true));
						// Being in any clan makes the local player a member, which later locks
						// input and enables music and camera.
						if (m.entityId() == mc.f_91074_.m_19879_()) s.member = true;
					}
				// Turns the frame's forward vector into a yaw: fx 0, fz 1 gives 0 degrees, and fx
				// 1, fz 0 gives atan2(-1, 0) = -90 degrees.
				float bossYaw = (float)Math.toDegrees(Math.atan2(
						-packet.boss().frame().fx(), packet.boss().frame().fz()));
				// A negative boss id means the scene has no boss actor. For type 3 the death clip
				// starts at tick 0 without snap and hides the boss at tick 85.
				if (packet.boss().entityId() >= 0)
					s.actors.put(packet.boss().entityId(), packet.type() == 3
							? new Actor(packet.boss().entityId(), RawAnimation.begin()
									.thenPlayAndHold("duelo.boss_morte"), 0, bossYaw, 85, false)
							: new Actor(packet.boss().entityId(), RawAnimation.begin()
							.thenPlay("duelo.boss_entrada")
							.thenLoop("duelo.boss_pose"), packet.boss().start(),
							bossYaw, -1, true));
				// GONE keeps the boss hidden after tick 85 even once this session stops matching
				// in sessionOf.
				if (packet.type() == 3
						&& packet.boss().entityId() >= 0)
					GONE.put(packet.boss().entityId(), s);
				SESSIONS.put(packet.id(), s);
				if (packet.type() == 3 && mc.f_91073_ != null) {
					// Removing the picture means only this session rebuilds the boss; a failure to
					// rebuild is logged and the live boss is used.
					DuelBossPicture picture = BOSS_PICTURES.remove(packet.boss().entityId());
					if (picture != null) {
						try {
							s.bossPicture = picture.create(mc.f_91073_, packet.boss().entityId());
						} catch (RuntimeException | LinkageError failure) {
							LogUtils.getLogger().warn("Cannot restore duel boss appearance", failure);
						}
					}
				}
				// Mapping right away lets the first rendered frame already find the boss model in
				// this session.
				if (mc.f_91073_ != null) mapModels(s, mc.f_91073_);
				// Music starts for any living member outside type 2, but the camera only takes
				// over when the user's camera toggle is on.
				if (s.member && packet.type() != 2
						&& mc.f_91074_.m_6084_()) {
					DuelCinematicMusic.begin(s);
					if (cameraEnabled()) {
						active = s;
						presenting = true;
						DuelCinematicCamera.begin();
					}
				} else if (packet.type() == 1
						&& !s.member) {
					// Only type 1 scenes alert players who are not members.
					alert = s;
					alertNanos = System.nanoTime();
					alertSound();
				}
			}
			// Phase 1 releases the camera smoothly, phase 2 abruptly, and only phase 2 clears a
			// pending alert.
			case 1, 2 -> {
				SESSIONS.remove(packet.id());
				if (packet.phase() == 2)
					DuelCinematicMusic.sceneCancelled(packet.id());
				if (active != null && active.p.id() == packet.id())
					stop(packet.phase() == 1);
				if (alert != null && alert.p.id() == packet.id()
						&& packet.phase() == 2)
					alert = null;
			}
			case 3 -> {
				// A batalha acabou.
				DuelCinematicMusic.endBattle();
				// Stored appearances are dropped once the battle ends.
				BOSS_PICTURES.clear();
			}
			default -> {
			}
		}
	}

	private static void alertSound() {
		// Plays nothing when the "invasao" entry is missing or its id does not parse.
		DuelCinematicTimelines.Sound snd = DuelCinematicTimelines.SOUNDS.get("invasao");
		ResourceLocation id = snd == null ? null
				: ResourceLocation.m_135820_(snd.id());
		if (id != null) Minecraft.m_91087_().m_91106_().m_120367_(
				SimpleSoundInstance.m_119755_(SoundEvent.m_262824_(id),
						snd.pitch(), snd.volume()));
	}

	/**
	 * Clears both flags before releasing the camera, so presenting() is already false during the
	 * release.
	 */
	static void stop(boolean suave) {
		active = null;
		presenting = false;
		DuelCinematicCamera.release(suave);
	}

	/** Câmera da cena a controlar a vista do jogador. */
	public static boolean presenting() {
		return presenting && active != null;
	}

	/** Toggle client-local da câmera cinemática ({@link ConfigManager}). */
	static boolean cameraEnabled() {
		return ConfigManager.getUserConfig().getTransformationCameraEnabled();
	}

	private static Actor actorOf(Entity e) {
		Session s = sessionOf(e);
		return s == null ? null : s.actors.get(idOf(s, e));
	}

	/**
	 * Skips scenes past their duration even though clientTick keeps them for 200 more ticks; among
	 * matches the highest packet id wins, so a newer scene overrides an older one.
	 */
	private static Session sessionOf(Entity e) {
		Session latest = null;
		for (Session s : SESSIONS.values())
			if (s.t() < s.p.duration() && (s.actors.containsKey(e.m_19879_())
					|| s.models.containsKey(e))
					&& (latest == null || s.p.id() > latest.p.id())) latest = s;
		return latest;
	}

	/** id do pacote ao qual a entidade ou o seu modelo pertence. */
	private static int idOf(Session s, Entity e) {
		Integer id = s.models.get(e);
		return id != null ? id : e.m_19879_();
	}

	/** Entidade exibida pela cena (corpo ou modelo do boss) e não escondida. */
	public static boolean sceneActor(Entity e) {
		return e != null && sessionOf(e) != null && !hidden(e);
	}

	public static boolean isBossPicture(Entity e) {
		Session s = e == null ? null : sessionOf(e);
		return s != null && s.bossPicture == e;
	}

	/** Guarda a aparência do boss e liga o seu modelo ao id do pacote. */
	private static void mapModels(Session s, ClientLevel level) {
		int id = s.p.boss().entityId();
		if (id < 0) return;
		Entity host = s.bossPicture == null ? level.m_6815_(id) : s.bossPicture;
		if (s.p.type() != 3 && host != null
				&& (!BOSS_PICTURES.containsKey(id) || !BOSS_PICTURES.get(id).matches(host)
						|| host.f_19797_ % 20 == 0)) {
			try {
				DuelBossPicture picture = DuelBossPicture.capture(host);
				if (picture != null) {
					// Evicts the first-inserted key before adding, so the map never grows past 32.
					if (BOSS_PICTURES.size() >= 32)
						BOSS_PICTURES.remove(BOSS_PICTURES.keySet().iterator().next());
					BOSS_PICTURES.put(id, picture);
				}
			} catch (RuntimeException | LinkageError failure) {
				LogUtils.getLogger().warn("Cannot capture duel boss appearance", failure);
			}
		}
		Entity model = host == null ? null : modelOf(host);
		// For type 3 the boss camera frame is recomputed on each call from the current host.
		if (host != null && s.p.type() == 3)
			s.bossCameraFrame = DuelBossFraming.frame(s.p.boss().frame(), host);
		// Clearing first keeps at most one model per session, so a replaced model stops resolving
		// to the boss id.
		if (model != null && !s.models.containsKey(model)) {
			s.models.clear();
			s.models.put(model, id);
		}
	}

	/** Cache do field modelData por classe. Vazio = esta classe não o tem. */
	private static final Map<Class<?>, Optional<Field>> MODEL_FIELD = new HashMap<>();

	/**
	 * Finds a model entity by reflection: a field named modelData on the class or a superclass,
	 * then the first public one-argument getEntity method on its value, called with the host. Any
	 * reflective failure returns null.
	 */
	static Entity modelOf(Entity host) {
		try {
			// Caches an empty Optional for classes without the field, so the superclass walk runs
			// once per class.
			var modelField = MODEL_FIELD.computeIfAbsent(host.getClass(), c -> {
				for (Field found = null; found == null
						&& c != null; c = c.getSuperclass()) {
					try {
						found = c.getDeclaredField("modelData");
						found.setAccessible(true);
						return Optional.of(found);
					} catch (NoSuchFieldException e1) {
						/* sobe para as superclasses */
					}
				}
				return Optional.<Field>empty();
			});
			if (modelField.isEmpty()) return null;
			Object modelData = modelField.get().get(host);
			if (modelData == null) return null;
			for (Method m : modelData.getClass().getMethods())
				if (m.getName().equals("getEntity") && m.getParameterCount() == 1) {
					Object result = m.invoke(modelData, host);
					return result instanceof Entity en ? en : null;
				}
		} catch (ReflectiveOperationException | RuntimeException
				| LinkageError e) {
			// Falha na leitura reflexiva equivale a ausência de modelo.
		}
		return null;
	}

	/** id -> sessão do tipo 3, para esconder o boss já punido. */
	private static final Map<Integer, Session> GONE = new HashMap<>();

	/** Clip que a cena aplica à entidade, ou null. */
	public static RawAnimation clipFor(Entity e) {
		// Returns null before the actor's start tick, so an actor with start 20 gets no scene clip
		// until t reaches 20.
		Session s = sessionOf(e);
		if (s == null) return null;
		Actor a = s.actors.get(idOf(s, e));
		return a == null || s.t() < a.start() ? null : a.anim();
	}

	public static boolean snap(Entity e) {
		Actor a = actorOf(e);
		return a != null && a.snap();
	}

	/** Tempo do clip de morte do boss, ou NaN fora dele. */
	public static double deathAnimationTime(Entity e) {
		// Clamped at 0, so the boss or its model gets a non-negative tick count only in a type 3
		// scene.
		Session s = sessionOf(e);
		return s != null && s.p.type() == 3
				&& idOf(s, e) == s.p.boss().entityId()
				? Math.max(0.0F, s.t()) : Double.NaN;
	}

	/**
	 * Acts only on the boss entity itself. It keeps its death counters held, refreshes a rebuilt
	 * picture, and then syncs the model's tick count and yaws so the model animates like its host.
	 */
	public static void prepareRender(Entity host) {
		Session s = sessionOf(host);
		if (s == null || host.m_19879_() != s.p.boss().entityId()) return;
		holdDeath(s, host);
		if (s.bossPicture == host) {
			ChampionsCustomNpcPresentationBridge.refresh(host);
		}
		Entity model = modelOf(host);
		if (model == null) return;
		s.models.put(model, host.m_19879_());
		// Copying tickCount makes tick-based animation on the model follow the host.
		model.f_19797_ = host.f_19797_;
		holdDeath(s, model);
		Actor actor = s.actors.get(host.m_19879_());
		if (actor != null && model instanceof LivingEntity body) {
			body.f_20883_ = body.f_20884_ = actor.yaw();
			body.f_20885_ = body.f_20886_ = actor.yaw();
		}
	}

	/**
	 * Checks GONE first, so a type 3 boss stays hidden after tick 85 until GONE is pruned at
	 * duration plus 600.
	 */
	public static boolean hidden(Entity e) {
		Session gone = GONE.get(e.m_19879_());
		if (gone != null && gone.t() >= 85) return true;

		Session s = sessionOf(e);
		if (s == null) return false;
		// Com a foto do boss ativa, a entidade viva não renderiza atrás dela.
		if (s.bossPicture != null && e.m_19879_() == s.p.boss().entityId()
				&& e != s.bossPicture && !s.models.containsKey(e)) return true;
		Actor a = s.actors.get(idOf(s, e));
		if (a == null) return false;
		float t = s.t();
		// With start 10 and hideAt 85, the actor shows only for 10 <= t < 85; with hideAt -1 it
		// shows from tick 10 until the scene ends.
		return t < a.start() || a.hideAt() >= 0 && t >= a.hideAt();
	}

	/** Trava o input do jogador que participa da cena. */
	public static boolean locked() {
		// True while any member scene is within its duration, even after the player skipped the
		// camera.
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null) return false;
		for (Session s : SESSIONS.values())
			if (s.member && s.t() < s.p.duration()) return true;
		return false;
	}

	@SubscribeEvent
	public static void clientTick(TickEvent.ClientTickEvent e) {
		if (e.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ != null)
			for (int id : List.copyOf(BOSS_PICTURES.keySet())) {
				Entity host = mc.f_91073_.m_6815_(id);
				if (host != null && host.f_19797_ % 20 == 0
						&& BOSS_PICTURES.get(id).matches(host)) {
					try {
						DuelBossPicture picture = DuelBossPicture.capture(host);
						if (picture != null) BOSS_PICTURES.put(id, picture);
					} catch (RuntimeException | LinkageError failure) {
						LogUtils.getLogger().debug("Cannot refresh duel boss appearance", failure);
					}
				}
			}
		// A scene of duration 400 stays in SESSIONS until t passes 600 and in GONE until t passes
		// 1000.
		SESSIONS.values().removeIf(s -> s.t() > s.p.duration() + 200);
		GONE.values().removeIf(s -> s.t() > s.p.duration() + 600);
		if (mc.f_91073_ != null)
			for (Session s : SESSIONS.values()) {
				mapModels(s, mc.f_91073_);
				holdDeath(s, mc.f_91073_.m_6815_(
						s.p.boss().entityId()));
			}
		// The invasion alert lasts 80 ticks, which is 4 seconds of real time.
		if (alert != null && (System.nanoTime() - alertNanos) / 5.0e7f > 80)
			alert = null;

		DuelCinematicMusic.clientTick();

		if (mc.f_91073_ == null || mc.f_91074_ == null) return;

		for (Session s : SESSIONS.values()) {
			float t = s.t();
			List<DuelCinematicS2C.Event> ev = s.p.events();
			// Plays every event whose time has passed. Events reached more than 3 ticks late, such
			// as after a stall, advance nextEvent silently.
			while (s.nextEvent < ev.size() && ev.get(s.nextEvent).t() <= t) {
				DuelCinematicS2C.Event x = ev.get(s.nextEvent++);
				if (t - x.t() > 3.0F || x.sound().isEmpty()) continue;
				DuelCinematicTimelines.Sound snd = DuelCinematicTimelines.SOUNDS.get(x.sound());
				if (snd == null) continue;
				ResourceLocation id = ResourceLocation.m_135820_(snd.id());
				if (id == null) continue;
				// Positional sound one block above the event point, played in the players' sound
				// category.
				mc.m_91106_().m_120367_(new SimpleSoundInstance(
						SoundEvent.m_262824_(id), SoundSource.PLAYERS,
						snd.volume(), snd.pitch(), RandomSource.m_216327_(),
						x.x(), x.y() + 1.0d, x.z()));
			}
		}
		if (active == null) return;

		// Morreu no meio: a cena termina.
		if (!mc.f_91074_.m_6084_() || mc.f_91074_.m_21224_()) {
			DuelCinematicMusic.stopAll(true);
			stop(false);
			return;
		}
		// The session may have been pruned or removed by a packet without stop() being called.
		if (!SESSIONS.containsKey(active.p.id())) {
			stop(true);
			return;
		}
		// Interrupção voluntária pela tecla de agachar: salta a cena e a música.
		if (presenting && KeyBinds.isPhysicallyDown(mc.f_91066_.f_92090_)) {
			presenting = false;
			DuelCinematicCamera.release(true);
			DuelCinematicMusic.skip();
		}
	}

	/** Vira os atores para o yaw da cena; a cabeça do jogador só durante a apresentação. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void faceScene(TickEvent.RenderTickEvent e) {
		// Runs at the lowest priority so these yaws overwrite values set by other handlers for
		// this frame.
		if (e.phase != TickEvent.Phase.START || SESSIONS.isEmpty()) return;
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || mc.f_91074_ == null) return;
		for (Session s : SESSIONS.values()) {
			if (s.t() > s.p.duration()) continue;
			for (Actor actor : s.actors.values()) {
				if (!(mc.f_91073_.m_6815_(actor.entityId()) instanceof LivingEntity body)) continue;
				body.f_20884_ = body.f_20883_ = actor.yaw();
				// The local player's head follows the scene only while presenting, so a skipped
				// scene leaves the player's look free.
				if (body != mc.f_91074_ || presenting())
					body.f_20886_ = body.f_20885_ = actor.yaw();
			}
		}
	}

	/** Renders the fixed boss picture; the live entity stays hidden. */
	@SubscribeEvent
	public static void renderBossPicture(RenderLevelStageEvent e) {
		// Draws after entities, on the scene timeline up to tick 85, which matches the hideAt of
		// the death actor.
		if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null) return;
		MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
		Vec3 camera = e.getCamera().m_90583_();
		for (Session s : SESSIONS.values()) {
			if (s.bossPicture == null || s.t() >= 85) continue;
			Entity actor = s.bossPicture;
			DuelCinematicS2C.Frame frame = s.p.boss().frame();
			float yaw = s.actors.get(actor.m_19879_()).yaw();
			// Setting the old positions and yaw equal to the current ones stops any interpolation
			// between frames.
			actor.m_6034_(frame.x(), frame.y(), frame.z());
			actor.f_19854_ = actor.f_19790_ = frame.x();
			actor.f_19855_ = actor.f_19791_ = frame.y();
			actor.f_19856_ = actor.f_19792_ = frame.z();
			actor.m_146922_(yaw);
			actor.f_19859_ = yaw;
			// Ties the picture's tick count to scene time, so its animations follow the cutscene.
			actor.f_19797_ = (int)s.t();
			if (actor instanceof LivingEntity body) {
				body.f_20885_ = body.f_20886_ = yaw;
				body.f_20883_ = body.f_20884_ = yaw;
			}
			prepareRender(actor);
			mc.m_91290_().m_114384_(actor,
					frame.x() - camera.f_82479_, frame.y() - camera.f_82480_, frame.z() - camera.f_82481_,
					yaw, e.getPartialTick(), e.getPoseStack(), buffers,
					mc.m_91290_().m_114394_(actor, e.getPartialTick()));
		}
		// Flushes the buffers only when at least one picture was drawn this frame.
		if (SESSIONS.values().stream().anyMatch(s -> s.bossPicture != null && s.t() < 85))
			buffers.m_109911_();
	}

	/** Desenha o HUD da cena no lugar do HUD do jogo. */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void hud(RenderGuiEvent.Pre e) {
		// Cancels the normal HUD and draws the scene HUD, faded by the camera weight.
		if (presenting()) {
			e.setCanceled(true);
			DuelCinematicHud.draw(e.getGuiGraphics(), active, active.t(),
					DuelCinematicCamera.weight());
		}
	}

	@SubscribeEvent
	public static void alertHud(RenderGuiEvent.Post e) {
		if (alert != null && !presenting())
			DuelCinematicHud.invasionAlert(e.getGuiGraphics(), alert,
					(System.nanoTime() - alertNanos) / 5.0e7f);
	}

	/** Tremor só dentro da cena, escalado pela escala da câmera de luta. */
	@SubscribeEvent
	public static void shake(ViewportEvent.ComputeCameraAngles e) {
		if (!presenting()) return;
		// A fight camera scale of 0 or less turns shaking off.
		float scale = FightCamera.cameraScale();
		if (scale <= 0) return;
		float strength = DuelCinematicHud.shake(active, active.t())
				* DuelCinematicCamera.weight() * 1.6F * scale;
		// Three sine waves at different rates give an uneven tremor; pitch and roll use 0.7 and
		// 0.35 of the yaw strength.
		double time = System.nanoTime() / 1e9;
		e.setYaw(e.getYaw() + (float)(Math.sin(time * 31.1) * strength));
		e.setPitch(e.getPitch() + (float)(Math.sin(time * 37.7 + 0.7) * strength * 0.7));
		e.setRoll(e.getRoll() + (float)(Math.sin(time * 23.3) * strength * 0.35));
	}

	/** FOV da cena, misturado pelo peso da câmera. */
	@SubscribeEvent
	public static void fov(ViewportEvent.ComputeFov e) {
		float weight = DuelCinematicCamera.weight();
		if (active == null || weight <= 0) return;
		float track = DuelCinematicHud.track(active, active.t(), DuelCinematicTimelines.Segment::fov);
		// Blends toward the track value: track 0.8 at weight 0.5 gives a factor of 1 + (0.8 - 1) *
		// 0.5 = 0.9.
		e.setFOV(e.getFOV() * (1.0f + (track - 1.0f) * weight));
	}

	/** Zera todo o movimento do jogador enquanto a cena o trava. */
	@SubscribeEvent
	public static void lockInput(MovementInputUpdateEvent e) {
		// Zeroes both movement impulses and all six key flags every input update while locked.
		if (!locked()) return;
		Input in = e.getInput();
		in.f_108567_ = 0.0f;
		in.f_108566_ = 0.0f;
		in.f_108568_ = false;
		in.f_108569_ = false;
		in.f_108570_ = false;
		in.f_108571_ = false;
		in.f_108572_ = false;
		in.f_108573_ = false;
	}

	/** Esconde a entidade real fora da sua janela na cena e segura a morte do boss. */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void hideLiving(RenderLivingEvent.Pre<?, ?> e) {
		// Players are never hidden here, whatever their actor window says.
		if (e.getEntity() instanceof Player) return;
		if (hidden(e.getEntity())) {
			e.setCanceled(true);
		} else for (Session s : SESSIONS.values())
			if (s.p.boss().entityId() == e.getEntity().m_19879_())
				holdDeath(s, e.getEntity());
	}

	/**
	 * Only for type 3 up to tick 85. It zeroes two LivingEntity fields on every call, which keeps
	 * them at 0 while the scene's death clip plays.
	 */
	private static void holdDeath(Session s, Entity boss) {
		if (s.p.type() != 3
				|| !(boss instanceof LivingEntity living) || s.t() > 85)
			return;
		living.f_20919_ = 0;
		living.f_20916_ = 0;
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
		// Clears all static state, because entity and packet ids from this connection mean nothing
		// after logout.
		DuelCinematicMusic.stopAll(false);
		SESSIONS.clear();
		BOSS_PICTURES.clear();
		GONE.clear();
		alert = null;
		active = null;
		presenting = false;
		DuelCinematicCamera.release(false);
	}

	@SubscribeEvent
	public static void respawn(ClientPlayerNetworkEvent.Clone e) {
		// Respawning while a scene holds the camera ends it abruptly and stops its music.
		if (active != null) {
			DuelCinematicMusic.stopAll(true);
			stop(false);
		}
	}
}
