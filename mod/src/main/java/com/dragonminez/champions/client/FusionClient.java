/*
 * Drives the client side of a fusion. When the local player rides along as passenger, tick reads
 * local keys at each tick end and forwards block, ki charge, ki blast, melee, beam clash and
 * technique-slot inputs as packets on behalf of the partner body, and keeps the camera on that
 * body. Static flags remember last tick's key states, so most packets go out only when a key
 * changes, and reset clears them whenever the world or body changes or the player stops being a
 * passenger. roleLabel separately draws a chip naming the local role, while hudPlayer and
 * gameplayCamera let HUD and camera code treat the body as the player.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.combat.ChampionsUltimateAttacks;
import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.client.clash.ClientBeamClashState;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.client.util.TechniquePages;
import com.dragonminez.common.network.C2S.BeamClashInputC2S;
import com.dragonminez.common.network.C2S.CombatAttackRequestC2S;
import com.dragonminez.common.network.C2S.ExecuteActionC2S;
import com.dragonminez.common.network.C2S.KiBlastC2S;
import com.dragonminez.common.network.C2S.SelectTechniqueSlotC2S;
import com.dragonminez.common.network.C2S.StrikeAttackC2S;
import com.dragonminez.common.network.C2S.TaiyokenCastC2S;
import com.dragonminez.common.network.C2S.TechniqueChargeC2S;
import com.dragonminez.common.network.C2S.UpdateStatC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.StrikeAttackData;
import com.dragonminez.common.stats.techniques.TechniqueData;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FusionClient {
	/**
	 * Last tick's held state for each of the eight technique slots, compared with the current
	 * state to detect fresh presses.
	 */
	private static final boolean[] slots = new boolean[8];
	private static boolean block;
	private static boolean charge;
	private static boolean attack;
	private static boolean use;
	/**
	 * Slot whose ki technique is being held and charged, or -1; while set, no other slot can start
	 * a technique.
	 */
	private static int activeSlot = -1;
	/**
	 * Ticks left before the ki blast stop packet is sent; each new blast restarts it at 10.
	 */
	private static int blastTicks;
	/**
	 * Time of the previous ki-charge press in milliseconds, 0 when none, used for the double-tap
	 * release.
	 */
	private static long lastChargeTap;
	private static UUID lastBody;
	/**
	 * World the input flags belong to; a different world triggers reset.
	 */
	private static ClientLevel inputWorld;
	public static final int ROLE_HEIGHT = 16;
	/**
	 * 0 when not fused, 1 for body, 2 for passenger; a change restarts the chip fade through
	 * roleShownAt.
	 */
	private static int roleState;
	private static long roleShownAt;

	private FusionClient() {
	}

	/**
	 * Returns null when the local player is not fused, which roleLabel uses to hide the chip;
	 * passengers get the combat role key, others the body key.
	 */
	public static Component roleText() {
		Minecraft mc = Minecraft.m_91087_();
		if (!FusionControls.fused(mc.f_91074_)) return null;
		return ChampionsMenuTheme.clean(Component.m_237115_(FusionControls.passenger(mc.f_91074_) ? "champions.fusion.role.combat" : "champions.fusion.role.body"));
	}

	/** Width the role chip occupies. */
	public static int roleWidth(Component text) {
		Minecraft mc = Minecraft.m_91087_();
		// Text width plus 18 pixels of padding, capped at the screen width less 16 and never below
		// 1.
		return Math.max(1, Math.min(mc.m_91268_().m_85445_() - 16, mc.f_91062_.m_92852_(text) + 18));
	}

	/**
	 * Small fusion role chip drawn centred at the top of the screen; it fades in when
	 * the role changes and dims after a few seconds.
	 */
	@SubscribeEvent
	public static void roleLabel(final RenderGuiEvent.Post event) {
		if (TabListGate.hidesHud()) return;
		Minecraft mc = Minecraft.m_91087_();
		Component text = roleText();
		if (text == null) {
			// Clearing the state here makes the chip fade in again on the next fusion.
			roleState = 0;
			return;
		}
		if (mc.f_91080_ != null || mc.f_91066_.f_92062_ || ChampionsCinematicClientState.isLocalHudHidden()) return;
		long now = System.nanoTime();
		int state = FusionControls.passenger(mc.f_91074_) ? 2 : 1;
		if (state != roleState) {
			roleState = state;
			roleShownAt = now;
		}

		int width = roleWidth(text);
		int screen = event.getWindow().m_85445_();
		// Reuse the chip's overlay slot if it has one, otherwise request a centred one.
		OverlayPacking.Box slot = ChampionsOverlayFrame.slot("fusion_role");
		if (slot == null) slot = ChampionsOverlayFrame.placeLate("fusion_role", width, ROLE_HEIGHT, (screen - width) / 2, 8);
		// No room for the chip this frame, so nothing is drawn.
		if (slot == null) return;
		float age = (now - roleShownAt) / 1.0E9F;
		float enter = Math.min(1.0F, age / 0.25F);
		// Ease-out fade-in over 0.25 s, then after 6 s a drop of 0.4 per second down to a floor of
		// 0.72; at age 0.125 s enter is 0.5 and opacity 0.75, and at 6.5 s opacity is 0.8.
		float opacity = (1.0F - (1.0F - enter) * (1.0F - enter)) * (age < 6.0F ? 1.0F : Math.max(0.72F, 1.0F - (age - 6.0F) * 0.4F));
		// Skips the near-invisible first frames right after a role change, where age is about
		// zero.
		if (opacity < 0.04F) return;
		GuiGraphics g = event.getGuiGraphics();
		ChampionsMenuTheme.panel(g, slot.x(), slot.y(), slot.width(), slot.height(), 0xFF94CFE2, opacity);
		Component shown = ChampionsMenuTheme.fit(mc.f_91062_, text, slot.width() - 18);
		g.m_280614_(mc.f_91062_, shown, slot.x() + (slot.width() - mc.f_91062_.m_92852_(shown)) / 2, slot.y() + 4, ChampionsMenuTheme.alpha(0xFFE4EDF3, opacity), false);
	}

	public static Player hudPlayer() {
		Minecraft mc = Minecraft.m_91087_();
		// Non-passengers, or anyone without a world, get their own player; a passenger gets the
		// partner body, or themself if no partner is found.
		if (!FusionControls.passenger(mc.f_91074_) || mc.f_91073_ == null) return mc.f_91074_;
		Player body = FusionControls.partner(mc.f_91074_);
		return body == null ? mc.f_91074_ : body;
	}

	public static boolean gameplayCamera(Entity entity) {
		Minecraft mc = Minecraft.m_91087_();
		// True for the local player and, for a passenger, also for the partner body.
		return mc.f_91074_ != null && (entity == mc.f_91074_ || FusionControls.passenger(mc.f_91074_) && entity != null && entity == FusionControls.partner(mc.f_91074_));
	}

	@SubscribeEvent
	public static void tick(final TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.m_91087_();
		// A world change invalidates every remembered key state.
		if (inputWorld != mc.f_91073_) {
			reset();
			inputWorld = mc.f_91073_;
		}
		if (!FusionControls.passenger(mc.f_91074_) || mc.f_91073_ == null) {
			reset();
			return;
		}
		Player body = hudPlayer();
		// hudPlayer falls back to the local player when no partner is found, so there is no body
		// to drive.
		if (body == mc.f_91074_) {
			reset();
			return;
		}
		recoverCamera(body);
		// Switching to a different body clears held states, so keys already down count as new
		// presses for it.
		if (!body.m_20148_().equals(lastBody)) {
			reset();
			lastBody = body.m_20148_();
		}
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, body).orElse(null);
		// focused needs no open screen, m_91302_ true, m_91104_ false and loaded stats; enabled
		// builds on it, so the later data accesses run only when data is present.
		boolean focused = mc.f_91080_ == null && mc.m_91302_() && !mc.m_91104_() && data != null;
		boolean clashing = ClientBeamClashState.isActive();
		boolean enabled = focused && !data.getStatus().isStunned() && !ChampionsCinematicClientState.isLocalControlLocked();
		// During a beam clash only focus is required, so clash input still works while stunned or
		// control-locked.
		boolean right = (clashing ? focused : enabled) && KeyBinds.isPhysicallyDown(mc.f_91066_.f_92095_);
		// A clash releases any held block or charge once, then each new press of right sends one
		// clash input and the rest of the tick is skipped.
		if (clashing) {
			if (block) {
				NetworkHandler.sendToServer(new UpdateStatC2S(UpdateStatC2S.StatAction.BLOCK, false));
				block = false;
			}
			if (charge) {
				NetworkHandler.sendToServer(new UpdateStatC2S(UpdateStatC2S.StatAction.CHARGE_KI, false));
				charge = false;
			}
			if (right && !use) NetworkHandler.sendToServer(new BeamClashInputC2S());
			use = right;
			return;
		}
		boolean alt = enabled && KeyBinds.isPhysicallyDown(KeyBinds.SECOND_FUNCTION_KEY);
		// Blocking needs right or the block key without the second-function key, both of the
		// body's hand stacks passing m_41619_, and no technique charge in progress.
		boolean blocking = enabled && !alt
				&& (right || KeyBinds.isPhysicallyDown(KeyBinds.BLOCK_KEY))
				&& body.m_21205_().m_41619_()
				&& body.m_21206_().m_41619_()
				&& !data.getTechniques().isTechniqueCharging()
				&& !data.getTechniques().isTechniqueChargeActive();
		if (blocking != block) {
			NetworkHandler.sendToServer(new UpdateStatC2S(UpdateStatC2S.StatAction.BLOCK, blocking));
			block = blocking;
		}
		boolean charging = enabled && KeyBinds.isPhysicallyDown(KeyBinds.KI_CHARGE);
		if (charging && !charge) {
			long now = System.nanoTime() / 1_000_000L;
			// Two presses within 500 ms trigger an instant release; presses at 1000 and 1400 ms
			// give 400 and release, and clearing the stamp makes a third press start a new pair.
			if (lastChargeTap > 0L && now - lastChargeTap <= 500L) {
				NetworkHandler.sendToServer(new ExecuteActionC2S(ExecuteActionC2S.ActionType.INSTANT_RELEASE));
				lastChargeTap = 0L;
			} else lastChargeTap = now;
		}
		if (charging != charge) {
			NetworkHandler.sendToServer(new UpdateStatC2S(UpdateStatC2S.StatAction.CHARGE_KI, charging));
			charge = charging;
		}
		// Right plus the second-function key fires a ki blast tinted with the body's aura colour,
		// falling back to 0x60CCFF when the hex string fails to parse; the second colour clears
		// each channel's top bit, so 0xFF8040 becomes 0x7F0040.
		if (right && !use && alt) {
			int color = 0x60CCFF;
			try {
				color = Integer.parseInt(data.getCharacter().getAuraColor().replace("#", ""), 16);
			} catch (RuntimeException ignored) {
			}
			NetworkHandler.sendToServer(new KiBlastC2S(true, color, color & 0x7F7F7F));
			blastTicks = 10;
		}
		use = right;
		// The stop packet goes out ten ticks after the most recent blast press.
		if (blastTicks > 0 && --blastTicks == 0) NetworkHandler.sendToServer(new KiBlastC2S(false, 0, 0));

		boolean down = enabled && KeyBinds.isPhysicallyDown(mc.f_91066_.f_92096_);
		// Each new press of down sends one attack request with the state of f_92090_, the body's
		// selected inventory slot and the looked-at target, or an empty array when there is none.
		if (down && !attack) {
			int target = target(body);
			NetworkHandler.sendToServer(new CombatAttackRequestC2S(0, mc.f_91066_.f_92090_.m_90857_(), body.m_150109_().f_35977_,
					target < 0 ? new int[0] : new int[]{target}));
		}
		attack = down;

		for (int i = 0; i < slots.length; i++) {
			boolean held = enabled && TechniquePages.held(i);
			// A slot starts its technique only on a fresh press and only when no ki technique is
			// being held.
			if (held && !slots[i] && activeSlot < 0) {
				String id = data.getTechniques().getEquippedSlots()[i];
				TechniqueData tech = data.getTechniques().getUnlockedTechniques().get(id);
				if (tech instanceof StrikeAttackData) {
					NetworkHandler.sendToServer(new SelectTechniqueSlotC2S(i));
					NetworkHandler.sendToServer(new StrikeAttackC2S(target(body)));
				} else if ("taiyoken".equals(id)) {
					NetworkHandler.sendToServer(new SelectTechniqueSlotC2S(i));
					NetworkHandler.sendToServer(new TaiyokenCastC2S());
				} else if (tech instanceof KiAttackData ki) {
					NetworkHandler.sendToServer(TechniqueChargeC2S.start(i, target(body)));
					// Only ki attacks that are neither instant-cast nor ultimate are tracked, so
					// releasing their slot later ends the charge.
					if (!ki.isInstantCast() && !ChampionsUltimateAttacks.isUltimate(id)) activeSlot = i;
				}
			}
			// Releasing the tracked slot tells the server to stop holding the charge and frees
			// slots for other techniques.
			if (!held && activeSlot == i) {
				NetworkHandler.sendToServer(TechniqueChargeC2S.setHolding(false));
				activeSlot = -1;
			}
			slots[i] = held;
		}
	}

	private static void recoverCamera(Player body) {
		Minecraft mc = Minecraft.m_91087_();
		Entity camera = mc.m_91288_();
		// The camera moves to the body only when the body passes m_6084_, is not m_213877_ and is
		// in the client world, and the current camera is missing, the local player, removed or in
		// another world.
		boolean recover = body != mc.f_91074_
				&& !body.m_213877_() && body.m_6084_() && body.m_9236_() == mc.f_91073_
				&& (camera == null || camera == mc.f_91074_ || camera.m_213877_() || camera.m_9236_() != mc.f_91073_);
		if (!recover) return;
		mc.m_91118_(body);
	}

	private static int target(Player body) {
		// Nearest visible living entity hit by the body's look ray within 64 blocks, or -1.
		Vec3 origin = body.m_146892_();
		Vec3 end = origin.m_82549_(body.m_20154_().m_82490_(64.0D));
		// Candidates come from the body's box swept 64 blocks along the look vector and grown by
		// 2, excluding the body and the local player and keeping those passing m_6084_ and
		// m_142582_ but not m_5833_.
		List<LivingEntity> candidates = body.m_9236_().m_6443_(LivingEntity.class,
				body.m_20191_().m_82369_(body.m_20154_().m_82490_(64.0D)).m_82400_(2.0D), x ->
						x != body && x != Minecraft.m_91087_().f_91074_ && x.m_6084_() && !x.m_5833_() && body.m_142582_(x));
		return candidates.stream()
				.filter(x -> x.m_20191_().m_82400_(0.25D).m_82371_(origin, end).isPresent())
				.min(Comparator.comparingDouble(body::m_20280_))
				.map(LivingEntity::m_19879_).orElse(-1);
	}

	/**
	 * Clears only local flags and sends no release packets; roleState and inputWorld are kept.
	 */
	private static void reset() {
		Arrays.fill(slots, false);
		use = false;
		attack = false;
		charge = false;
		block = false;
		activeSlot = -1;
		blastTicks = 0;
		lastBody = null;
		lastChargeTap = 0L;
	}
}
