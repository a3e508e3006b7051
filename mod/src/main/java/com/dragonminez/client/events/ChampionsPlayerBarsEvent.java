/*
 * Client-side Forge event handlers that draw combat panels: a card floating over each eligible
 * living entity in the world, and a fixed panel in the HUD for the locked-on target. The render
 * tick start advances a shared frame counter, updates the scene fade, and runs the fixed target's
 * life cycle (enter, fade out after the lock is lost, clear). The level pass gathers and sorts
 * living entities and draws a card for each one, lifting unlocked cards in screen space so they do
 * not overlap. The GUI pass draws the fixed panel. Per-entity BarState snapshots are cached by
 * identity, captured at most once per frame, and evicted after ten seconds without an update.
 */
package com.dragonminez.client.events;

import com.dragonminez.champions.client.ChampionsCardStage;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsCustomNpcPresentationBridge;
import com.dragonminez.champions.client.ChampionsGhostBridge;
import com.dragonminez.champions.client.ChampionsNpcClientState;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.DashClashAnimationClient;
import com.dragonminez.champions.client.FlowAnimationClient;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaClient;
import com.dragonminez.champions.dragon.ShenlongCinematic;
import com.dragonminez.champions.duel.client.DuelCinematicClient;
import com.dragonminez.champions.entrada.client.EntradaClient;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.fusion.client.FusionCinematicClient;
import com.dragonminez.champions.galactic.cinematic.client.GalacticCinematicClient;
import com.dragonminez.champions.npc.ChampionsBarVisibility;
import com.dragonminez.champions.prestige.client.PrestigeCinematicClient;
import com.dragonminez.client.gui.hud.ChampionsHudBounds;
import com.dragonminez.client.systems.kisense.KiSenseScan;
import com.dragonminez.client.systems.taiyoken.TaiyokenBlindState;
import com.dragonminez.client.util.ChampionsExactDisplay;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.vertex.PoseStack;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChampionsPlayerBarsEvent {

	/**
	 * Converts layout units to world blocks, at 60 layout units per block.
	 */
	private static final float WORLD_UNIT = 1.0F / 60.0F;
	/**
	 * A state not updated for this long is removed by cleanup, which runs at most once a second.
	 */
	private static final long STATE_EXPIRY_MS = 10_000L;
	/**
	 * Keyed by panel identity. frameState discards an entry whose captured entity id no longer
	 * matches the target.
	 */
	private static final Map<ChampionsPanelData.Identity, BarState> STATES = new HashMap<>();
	/**
	 * A change of level reference clears STATES.
	 */
	private static Object lastLevel;
	private static long lastCleanupMs;
	/**
	 * Incremented at each render tick start. BarState.update compares against it so that a
	 * snapshot is captured only once per frame.
	 */
	private static long frameId;
	private static long frameNanos;
	/**
	 * Written by renderCards each level pass and read by renderCard to compute depth and scale.
	 */
	private static double projectionY = 1.0D;
	private static Vec3 cameraForward = new Vec3(0.0D, 0.0D, -1.0D);
	private static Vec3 cameraPosition = Vec3.f_82478_;
	private static LivingEntity fixedTarget;
	private static BarState fixedState;
	/**
	 * -1 while the fixed panel is entering or shown. Otherwise it holds the nanoTime when the
	 * fade-out began.
	 */
	private static long fadeStarted = -1L;
	/**
	 * The entry alpha at the moment the fade began, so the exit curve scales down from it instead
	 * of jumping to full.
	 */
	private static float fadeFrom = 1.0F;
	private static long fixedEntered;
	/**
	 * sceneShow is a 0..1 multiplier on card alpha. sceneFrom is when a scene took the screen, or
	 * -1 if no scene has it. sceneNanos is the previous frame's time.
	 */
	private static float sceneShow = 1.0F; private static long sceneNanos, sceneFrom = -1L;
	private static final TargetPanelPacking PACKING = new TargetPanelPacking();
	private static final ArrayList<LivingEntity> WORLD_TARGETS = new ArrayList<>();
	private static final Matrix4f WORLD_PROJECTION = new Matrix4f();

	private ChampionsPlayerBarsEvent() {
	}

	@SubscribeEvent
	public static void onRenderStart(TickEvent.RenderTickEvent event) {
		// Only the START phase does frame bookkeeping, so frameId rises once per rendered frame.
		if (event.phase != TickEvent.Phase.START) {
			return;
		}
		frameId++;
		frameNanos = System.nanoTime();
		ChampionsHudBounds.beginFrame();
		if (sceneOwnsScreen()) {
			// Records only the first frame of a scene, so the hold time is measured from when it
			// began.
			if (sceneFrom < 0L) {
				sceneFrom = frameNanos;
			}
		} else {
			// A scene that held the screen for long enough hides the bars, which then fade back in
			if (sceneFrom >= 0L) {
				// Example: a scene held for 0.1 s leaves sceneShow as it was, while one held for
				// 0.2 s drops it to 0.
				sceneShow = frameNanos - sceneFrom > 150_000_000L ? 0.0F : sceneShow;
			}
			sceneFrom = -1L;
			// Restores visibility at a rate of 1 per 200 ms. A 16 ms frame adds 0.08, so a full
			// fade-in takes about 200 ms. While a scene owns the screen, this line is not reached
			// and sceneShow stays frozen.
			sceneShow = Math.min(1.0F, sceneShow + (frameNanos - sceneNanos) / 200_000_000F);
		}
		sceneNanos = frameNanos;
		Minecraft minecraft = Minecraft.m_91087_();
		// A changed level, a missing player or the flag being set drops every cached state and the
		// fixed panel. The method then returns before lock handling and cleanup.
		if (minecraft.f_91073_ != lastLevel || minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_) {
			STATES.clear();
			clearFixed();
			lastLevel = minecraft.f_91073_;
			return;
		}

		StatsData observer = StatsProvider.get(StatsCapability.INSTANCE, minecraft.f_91074_).orElse(null);
		LivingEntity locked = LockOnEvent.validLockedTarget();
		// Turning the panel off in the config, or the fixed target losing its information
		// permission, clears the panel even while it is fading.
		if (!ConfigManager.getUserConfig().getTargetPanelEnabled()
				|| (fixedTarget != null && !informationAllowed(fixedTarget, observer))) {
			clearFixed();
		}
		if (locked != null) {
			// A valid lock that is not allowed to show information clears the panel and ends the
			// frame's work, including cleanup.
			if (!ConfigManager.getUserConfig().getTargetPanelEnabled() || !informationAllowed(locked, observer)) {
				clearFixed();
				return;
			}
			// Switching to a new target restarts the entry animation. It also leaves fixedState
			// null so the GUI pass captures fresh data.
			if (fixedTarget != locked) {
				fixedTarget = locked;
				fixedState = null;
				fadeStarted = -1L;
				fixedEntered = frameNanos;
			}
		} else if (fixedTarget != null) {
			LivingEntity raw = LockOnEvent.getLockedTarget();
			// With no valid lock, the panel is cleared immediately if nothing was captured, if a
			// raw lock on another live entity exists, if the target left the level, or if it fails
			// the entity checks. Otherwise the first such frame starts the fade, and the panel is
			// cleared once the exit curve reaches zero.
			if (fixedState == null || (raw != null && raw.m_6084_())
					|| fixedTarget.m_9236_() != minecraft.f_91073_
					|| (fixedTarget.m_213877_() && fixedTarget.m_6084_())) {
				clearFixed();
			} else if (fadeStarted < 0L) {
				fadeStarted = frameNanos;
				fadeFrom = ChampionsPanelAnimation.enter(frameNanos - fixedEntered);
			} else if (ChampionsPanelAnimation.exit(frameNanos - fadeStarted) <= 0.0F) {
				clearFixed();
			}
		}
		// Cleanup works in milliseconds, the same unit as BarState.lastSeenMs.
		cleanup(frameNanos / 1_000_000L);
	}

	private static void clearFixed() {
		fixedTarget = null;
		fixedState = null;
		fadeStarted = -1L;
	}

	/**
	 * Returns true while the local HUD is hidden, a fight takeover or clash is running, or any
	 * listed cinematic presents. A RuntimeException or LinkageError from those classes counts as
	 * no scene, so the bars keep rendering.
	 */
	public static boolean sceneOwnsScreen() {
		if (ChampionsCinematicClientState.isLocalHudHidden()) return true;
		try {
			if (FightScreen.takingOver()) return true;
			FlowAnimationClient.Fight f = FlowAnimationClient.localFight();
			if (f != null && f.arrived() && !f.ended()) return true;
			DashClashAnimationClient.Fight c = DashClashAnimationClient.localFight();
			if (c != null && !c.ended()) return true;
			return TravessiaClient.ativa() || DuelCinematicClient.presenting()
					|| PrestigeCinematicClient.presenting() || FusionCinematicClient.presenting()
					|| ShenlongCinematic.presenting() || GalacticCinematicClient.presenting()
					|| EntradaClient.donaDaTela();
		} catch (RuntimeException | LinkageError e) {
			return false;
		}
	}

	static float sceneShow() { return sceneShow; }

	/**
	 * Rejects a missing player or observer, the player itself, targets in another level, the two
	 * entity checks, ki-sense scan refusal and an active Taiyoken blind. NPCs that have a client
	 * view must also be ki-sense visible and not set to HIDE. Entities without a view pass.
	 */
	private static boolean informationAllowed(LivingEntity target, StatsData observer) {
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91074_ == null || observer == null || target == minecraft.f_91074_
				|| target.m_9236_() != minecraft.f_91073_ || target.m_20177_(minecraft.f_91074_)
				|| target instanceof Player player && player.m_5833_()
				|| !KiSenseScan.canTarget(target, observer)
				|| TaiyokenBlindState.isActive()) {
			return false;
		}
		ChampionsNpcClientState.View npc = ChampionsNpcClientState.get(target.m_19879_());
		return npc == null || npc.kiSenseVisible() && npc.barVisibility() != ChampionsBarVisibility.HIDE;
	}

	/**
	 * Entities without an NPC client view default to AUTO.
	 */
	private static ChampionsBarVisibility barVisibility(LivingEntity target) {
		ChampionsNpcClientState.View npc = ChampionsNpcClientState.get(target.m_19879_());
		return npc == null ? ChampionsBarVisibility.AUTO : npc.barVisibility();
	}

	/**
	 * Returns the shared per-identity state, refreshed on its first request in a frame, so the
	 * world card and the GUI panel read the same snapshot. If capture yields null, it returns null
	 * but leaves the new empty state in the map, where cleanup later removes it because its
	 * lastSeenMs is 0.
	 */
	private static BarState frameState(LivingEntity target) {
		ChampionsPanelData.Identity key = ChampionsPanelData.identity(target);
		BarState state = STATES.get(key);
		// The identity now points at a different entity id, so the old animation state is dropped
		// rather than carried over.
		if (state != null && state.data != null && state.data.entityId() != target.m_19879_()) {
			STATES.remove(key);
			state = null;
		}
		if (state == null) {
			state = new BarState();
			STATES.put(key, state);
		}
		if (state.frame != frameId) {
			ChampionsPanelData data = ChampionsPanelData.capture(target);
			if (data == null) {
				return null;
			}
			state.update(data);
		}
		return state;
	}

	/**
	 * Denies the vanilla name tag while the local HUD is hidden. It also denies it for living
	 * entities within 24 blocks of the camera while the fight screen is busy, and for managed
	 * custom NPC models. All other tags keep their default result.
	 */
	@SubscribeEvent
	public static void onRenderNameTag(RenderNameTagEvent event) {
		if (ChampionsCinematicClientState.isLocalHudHidden()) {
			event.setResult(Event.Result.DENY);
			return;
		}

		if (event.getEntity() instanceof LivingEntity near && FightScreen.busy()
				&& near.m_20238_(Minecraft.m_91087_().f_91063_.m_109153_().m_90583_()) < 24.0 * 24.0) {
			event.setResult(Event.Result.DENY);
			return;
		}

		if (!(event.getEntity() instanceof LivingEntity target)) {
			return;
		}

		if (ChampionsCustomNpcPresentationBridge.isManagedModel(target)) {
			event.setResult(Event.Result.DENY);
			return;
		}

	}

	@SubscribeEvent
	public static void onRenderLevel(RenderLevelStageEvent event) {
		// Cards are not drawn while a scene owns the screen. ChampionsCardStage runs renderCards
		// at the AFTER_ENTITIES stage.
		if (sceneOwnsScreen()) return;
		ChampionsCardStage.run(event, RenderLevelStageEvent.Stage.AFTER_ENTITIES, () -> renderCards(event));
	}

	private static void renderCards(RenderLevelStageEvent event) {
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_) {
			return;
		}
		Vec3 camera = event.getCamera().m_90583_();
		// Camera position, look vector and projection are stored for renderCard, which needs them
		// for depth and screen-space packing.
		cameraPosition = camera;
		Vector3f look = event.getCamera().m_253058_();
		cameraForward = new Vec3(look.x(), look.y(), look.z());
		projectionY = event.getProjectionMatrix().m11();
		WORLD_PROJECTION.set(event.getProjectionMatrix());
		// Packing restarts each pass, so cards are placed against this frame's boxes only.
		PACKING.clear();
		WORLD_TARGETS.clear();
		float partialTick = event.getPartialTick();
		for (Entity entity : minecraft.f_91073_.m_104735_()) {
			if (entity instanceof LivingEntity target
					&& !ChampionsCustomNpcPresentationBridge.isManagedModel(target)
					&& !DuelCinematicClient.hidden(target)) WORLD_TARGETS.add(target);
		}
		// Order matters because PACKING places cards in sequence, and earlier cards keep their
		// spots. SHOW entities come first, then 4-block distance buckets (3 blocks gives bucket 0,
		// 7 gives bucket 1), with the m_20148_ value as a steady tie-break.
		WORLD_TARGETS.sort(Comparator
				.<LivingEntity>comparingInt(entity -> barVisibility(entity) == ChampionsBarVisibility.SHOW ? 0 : 1)
				.thenComparingInt(entity -> (int) (entity.m_20270_(minecraft.f_91074_) / 4.0F))
				.thenComparing(Entity::m_20148_));
		for (LivingEntity target : WORLD_TARGETS) {
			// Interpolates between the previous and current position by the partial tick, so cards
			// follow entities smoothly between ticks.
			double x = Mth.m_14139_(partialTick, target.f_19854_, target.m_20185_());
			double y = Mth.m_14139_(partialTick, target.f_19855_, target.m_20186_());
			double z = Mth.m_14139_(partialTick, target.f_19856_, target.m_20189_());
			PoseStack pose = event.getPoseStack();
			// Each target gets its own push/pop, so its translation never leaks to the next one.
			// The finally block keeps the stack balanced if drawing throws.
			pose.m_85836_();
			try {
				pose.m_85837_(x - camera.f_82479_, y - camera.f_82480_, z - camera.f_82481_);
				ChampionsNpcClientState.View view = ChampionsNpcClientState.get(target.m_19879_());
				// NPC views can shift the anchor. The vertical offset adds the ki-sense offset to
				// the name offset, and entities without a view use zero.
				renderFor(target, pose, view == null ? 0.0D : view.nameOffsetX(),
						view == null ? 0.0D : view.nameOffsetY() + view.kiSenseOffsetY(),
						view == null ? 0.0D : view.nameOffsetZ());
			} finally {
				pose.m_85849_();
			}
		}
	}

	private static void renderFor(LivingEntity entity, PoseStack poseStack, double offsetX, double offsetY, double offsetZ) {
		Minecraft minecraft = Minecraft.m_91087_();
		// Skips the player itself, invalid or excluded entities, and ghosts before any state is
		// created.
		if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || entity == minecraft.f_91074_
				|| !entity.m_6084_() || entity.m_20177_(minecraft.f_91074_)
				|| ChampionsGhostBridge.isGhost(entity.m_20148_())) {
			return;
		}

		// Catches a level change first seen during rendering, so stale identities are not reused.
		if (minecraft.f_91073_ != lastLevel) {
			STATES.clear();
			lastLevel = minecraft.f_91073_;
		}

		StatsData observer = StatsProvider.get(StatsCapability.INSTANCE, minecraft.f_91074_).orElse(null);
		LivingEntity locked = LockOnEvent.validLockedTarget();
		LivingEntity rawLock = LockOnEvent.getLockedTarget();
		// The normal combat bar applies only when no lock exists at all and the ki-sense scan
		// allows it for this entity.
		boolean normal = rawLock == null && KiSenseScan.canDisplayCombatBar(entity, minecraft.f_91074_, observer);
		if (!ChampionsPanelPolicy.decide(minecraft.f_91066_.f_92062_, rawLock != null, locked == entity,
				informationAllowed(entity, observer), normal, false).world()) {
			return;
		}
		BarState state = frameState(entity);
		if (state == null) {
			return;
		}

		// Even when the policy allows a world card, the entity's visibility setting gets the final
		// say, based on the lock state and maximum health.
		if (!barVisibility(entity).show(locked == entity, state.data.health().maximum())) {
			return;
		}

		double distance = minecraft.f_91074_.m_20270_(entity);
		// With any lock active, range is unlimited and alpha is 1. Otherwise opacity fades with
		// distance relative to the observer's ki-sense combat range.
		double range = locked != null ? Double.POSITIVE_INFINITY :
				KiSenseScan.combatRange(observer, observer.getSkills().getSkillLevel("kisense"));
		float alpha = locked != null ? 1.0F : ChampionsPanelPolicy.rangeOpacity(distance, range);

		// Final alpha multiplies range opacity, the entrance animation and the scene fade, so any
		// of them can hide the card.
		renderCard(poseStack, entity, state, state.data.ki().present(), state.data.posture().present(),
				state.data.postureBroken(), alpha * state.animation.entrance(frameNanos) * sceneShow,
				frameNanos / 1_000_000L, offsetX, offsetY, offsetZ);
	}

	/**
	 * Leaving the server drops all cached states and the fixed panel, so nothing carries into the
	 * next session.
	 */
	@SubscribeEvent
	public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		STATES.clear();
		lastLevel = null;
		clearFixed();
	}

	@SubscribeEvent
	public static void onRenderGui(RenderGuiEvent.Post event) {
		if (!ChampionsOverlayFrame.visible()) {
			return;
		}
		if (ChampionsCinematicClientState.isLocalHudHidden()) {
			return;
		}
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_
				|| fixedTarget == null || !ConfigManager.getUserConfig().getTargetPanelEnabled()) {
			return;
		}

		StatsData observer = StatsProvider.get(StatsCapability.INSTANCE, minecraft.f_91074_).orElse(null);
		if (!informationAllowed(fixedTarget, observer)) {
			clearFixed();
			return;
		}

		// While still locked (no fade), the snapshot is refreshed each frame. During the fade,
		// fixedState is reused, so the panel fades out with its last captured data.
		if (fadeStarted < 0L) {
			if (LockOnEvent.validLockedTarget() != fixedTarget) {
				return;
			}
			fixedState = frameState(fixedTarget);
		}

		if (fixedState == null) {
			return;
		}
		BarState state = fixedState;
		float alpha = fadeStarted < 0L ? ChampionsPanelAnimation.enter(frameNanos - fixedEntered) :
				fadeFrom * ChampionsPanelAnimation.exit(frameNanos - fadeStarted);
		// A nearly invisible panel is skipped, which also avoids reserving an overlay slot.
		if (alpha <= 0.01F) return;
		GeneralUserConfig user = ConfigManager.getUserConfig();
		boolean bp = state.data.bpVisible() && ChampionsNpcClientState.isBPVisible(fixedTarget.m_19879_());
		ChampionsTargetLayout layout = new ChampionsTargetLayout(false, state.data.ki().present(),
				state.data.posture().present(), bp, state.data.postureBroken());
		float panelHeight = layout.height();
		int screenWidth = minecraft.m_91268_().m_85445_();
		int screenHeight = minecraft.m_91268_().m_85446_();
		float scale = user.getTargetPanelScale();
		// Caps the scale so the panel fits the screen with a 2-pixel margin on each side. Example:
		// a layout 200 wide on a 300-pixel screen caps the scale at 296 / 200 = 1.48.
		scale = Math.min(scale, Math.min((screenWidth - 4.0F) / layout.width(), (screenHeight - 4.0F) / panelHeight));
		// The policy picks a position that avoids the registered HUD bounds. ChampionsOverlayFrame
		// then places the panel as a late box, and a null slot means there is no room, so nothing
		// is drawn.
		ChampionsPanelPolicy.Rect bounds = ChampionsPanelPolicy.position(
				screenWidth, screenHeight, layout.width() * scale, panelHeight * scale,
				user.getTargetPanelAutoPosition(), user.getTargetPanelOffsetX().intValue(),
				user.getTargetPanelOffsetY().intValue(),
				ChampionsHudBounds.all()); OverlayPacking.Box slot = ChampionsOverlayFrame.placeLate(
				"locked_target", (int) Math.ceil(layout.width() * scale), (int) Math.ceil(panelHeight * scale),
				(int) bounds.left(), (int) bounds.top()); if (slot == null) { return; }
		GuiGraphics graphics = event.getGuiGraphics();
		graphics.m_280262_();
		graphics.m_280168_().m_85836_();
		try {
			// Translates to the assigned slot before scaling, so the slot stays in screen pixels
			// and the layout in panel units.
			graphics.m_280168_().m_252880_(slot.x(), slot.y(), 0.0F);
			graphics.m_280168_().m_85841_(scale, scale, 1.0F);
			ChampionsTargetPainter.draw(graphics.m_280168_(), state.data, state.animation, layout,
					alpha, frameNanos, true);
		} finally {
			graphics.m_280168_().m_85849_();
		}
	}

	private static void renderCard(PoseStack pose, LivingEntity entity, BarState state, boolean hasKi,
								   boolean hasPosture, boolean postureBroken, float alpha, long nowMs,
								   double offsetX, double offsetY, double offsetZ) {
		Minecraft minecraft = Minecraft.m_91087_();
		ChampionsCustomNpcPresentationBridge.Presentation presentation = entity instanceof Player ? null
				: ChampionsCustomNpcPresentationBridge.presentation(entity);
		// Custom NPC presentations may override the card's height above the feet and its scale.
		// Otherwise the defaults are the entity height plus 1.45 blocks and a scale of 1.6.
		float panelHeight = presentation != null && presentation.panelHeight() > 0.0F
				? presentation.panelHeight() : entity.m_20206_() + 1.45F;
		float panelScale = presentation != null && presentation.panelScale() > 0.0F
				? presentation.panelScale() : 1.6F;
		ChampionsTargetLayout layout = new ChampionsTargetLayout(true, hasKi, hasPosture,
				state.data.bpVisible() && ChampionsNpcClientState.isBPVisible(entity.m_19879_()), postureBroken);
		pose.m_85836_();
		try {
			pose.m_85837_(offsetX, panelHeight + offsetY, offsetZ);
			pose.m_252781_(minecraft.m_91290_().m_253208_());
			// Depth is the anchor's distance along the camera's forward axis, the dot product of
			// (anchor - camera) with cameraForward, which the readable-scale policy needs.
			double depth = entity.m_20182_().m_82520_(offsetX, panelHeight + offsetY, offsetZ)
					.m_82546_(cameraPosition).m_82526_(cameraForward);
			// With the default scale this is 1/60 * 1.6 * 0.72 = 0.0192 blocks per layout unit.
			float nativeScale = WORLD_UNIT * panelScale * 0.72F;
			float worldScale = ChampionsPanelPolicy.readableWorldScale(
					nativeScale, layout.width(), depth, projectionY,
					minecraft.m_91268_().m_85446_(), 180.0D);
			// Negative X and Y flip the card so layout coordinates, which grow right and down,
			// read correctly after the camera-facing rotation.
			pose.m_85841_(-worldScale, -worldScale, worldScale);
			pose.m_252880_(-layout.width() / 2.0F,
					layout.worldTop(nativeScale, worldScale) + (1.0F - alpha) * 3.0F, 0.0F);
			if (LockOnEvent.validLockedTarget() != entity) {
				// Project the card to screen space and lift it so it does not overlap already placed cards
				Vector4f top = new Vector4f(0, -14, 0, 1).mul(pose.m_85850_().m_252922_()).mul(WORLD_PROJECTION);
				Vector4f bottom = new Vector4f(layout.width(), layout.height(), 0, 1)
						.mul(pose.m_85850_().m_252922_()).mul(WORLD_PROJECTION);
				if (top.w <= 0 || bottom.w <= 0) return; double sw = minecraft.m_91268_().m_85445_(), sh = minecraft.m_91268_().m_85446_();
				double left = (top.x / top.w * .5 + .5) * sw, right = (bottom.x / bottom.w * .5 + .5) * sw;
				double y = (.5 - top.y / top.w * .5) * sh, end = (.5 - bottom.y / bottom.w * .5) * sh;
				// A card entirely left or right of the screen is not placed or drawn.
				if (Math.max(left, right) < 0 || Math.min(left, right) > sw) return;
				TargetPanelPacking.Box box = new TargetPanelPacking.Box(
				Math.min(left, right), Math.min(y, end), Math.abs(right - left), Math.abs(end - y));
				// SHOW entities are passed as priority to the packer. A non-finite lift means no
				// spot was found, and the card is skipped.
				double lift = PACKING.place(box, barVisibility(entity) == ChampionsBarVisibility.SHOW, sh);
				if (!Double.isFinite(lift)) return;
				// Converts the pixel lift back to layout units. Example: a 60-pixel box for a
				// layout of height 46 (+14 = 60) gives 1 pixel per unit, so a 20-pixel lift moves
				// the card 20 units up.
				double pixelsPerUnit = box.height() / (layout.height() + 14); pose.m_85837_(0, -lift / pixelsPerUnit, 0);
			}
			ChampionsTargetPainter.draw(pose, state.data, state.animation, layout, alpha, frameNanos,
					LockOnEvent.validLockedTarget() == entity);
		} finally {
			pose.m_85849_();
		}
	}

	/**
	 * Non-finite, zero and negative values all show as "0". Other values go through BigDecimal to
	 * the compact exact formatter.
	 */
	static String formatNumber(double value) {
		if (!Double.isFinite(value) || value <= 0.0D) {
			return "0";
		}
		return ChampionsExactDisplay.compact(BigDecimal.valueOf(value));
	}

	/**
	 * Throttled to once per second. It removes states whose last update is more than ten seconds
	 * old.
	 */
	private static void cleanup(long nowMs) {
		if (nowMs - lastCleanupMs < 1000L) {
			return;
		}
		lastCleanupMs = nowMs;
		Iterator<BarState> iterator = STATES.values().iterator();
		while (iterator.hasNext()) {
			if (nowMs - iterator.next().lastSeenMs > STATE_EXPIRY_MS) {
				iterator.remove();
			}
		}
	}

	/**
	 * Holds one entity's latest snapshot and its animation. The animation object lives as long as
	 * the state, so bar transitions continue from frame to frame.
	 */
	static final class BarState {
		final ChampionsPanelAnimation animation = new ChampionsPanelAnimation();

		ChampionsPanelData data;
		long frame = Long.MIN_VALUE;
		long lastSeenMs;

		void update(ChampionsPanelData snapshot) {
			// A second update in the same frame is ignored, keeping the animation stepped exactly
			// once per frame.
			if (frame == frameId) {
				return;
			}
			frame = frameId;
			data = snapshot;
			// The posture-break animation runs only when posture is present and has both current
			// and maximum values.
			animation.postureBreak.update(frameNanos, data.posture().present()
					&& data.posture().current() != null && data.posture().maximum() != null,
					data.postureBroken());
			animation.update(frameId, frameNanos, data.health().fraction(),
					data.ki().fraction(), data.posture().fraction(), data.postureBroken());
			// Stored in milliseconds from the frame's nanoTime, the same clock that cleanup
			// compares against.
			lastSeenMs = frameNanos / 1_000_000L;
		}
	}
}
