/*
 * Client-side driver for strike animations. It registers the animation file at client setup and
 * keeps each entity's combo State in ESTADOS. On a melee swing it takes a pending forced clip or
 * asks StrikeRules.next for a variant, then plays it on layer CAMADA through FightAnimator and
 * schedules a stop. Other code can force the next clip with forcar, overwrite the state with
 * sincronizar, or cancel with interrupted. Client ticks drop expired forced clips and, every 200
 * ticks, states of entities missing from the level; both maps clear on logout or when there is no
 * level.
 */
package com.dragonminez.champions.fight.strikes.client;

import com.dragonminez.champions.client.SuperDashClientState;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.strikes.StrikeRules;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class StrikeClient {

	public static final ResourceLocation ANIMACOES =
		ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/races/golpes.animation.json");

	public static final int CAMADA = 6;

	private StrikeClient() {
	}

	@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class Setup {

		private Setup() {
		}

		@SubscribeEvent
		public static void onClientSetup(FMLClientSetupEvent event) {
			event.enqueueWork(() -> FightAnimator.registerAnimations(ANIMACOES));
		}
	}

	/**
	 * Keyed by entity id; absent entries read as State.START.
	 */
	private static final Map<Integer, StrikeRules.State> ESTADOS = new HashMap<>();

	/**
	 * ate is the last tick, inclusive, at which the forced clip may still be used.
	 */
	private record Forcado(String clip, int slot, int round, int ate) {
	}

	private static final Map<Integer, Forcado> FORCADOS = new HashMap<>();

	private record Dono(int id) {
	}

	public static void interrupted(int entityId) {
		// Dono is a record, so owners built from the same id are equal to the one used in melee.
		Dono dono = new Dono(entityId);
		float agora = (float) FightClock.tick();
		FightAnimator.cut(entityId, dono, agora);
		FightAnimator.stop(entityId, dono, agora);
		ESTADOS.remove(entityId);
		FORCADOS.remove(entityId);
	}

	public static void forcar(int entityId, String clip, int slot, int round) {
		if (clip == null) {
			return;
		}
		// The forced clip stays usable for the current tick and the next 3.
		FORCADOS.put(entityId, new Forcado(clip, slot, round, (int) FightClock.tick() + 3));
	}

	public static StrikeRules.State estado(int entityId) {
		return ESTADOS.getOrDefault(entityId, StrikeRules.State.START);
	}

	public static void sincronizar(int entityId, int slot, int round) {
		// Stamping the current tick makes the chain window count from now.
		ESTADOS.put(entityId, new StrikeRules.State(slot, round, (int) FightClock.tick()));
	}

	public static void melee(AbstractClientPlayer player, String name, boolean offHand, float attackSpeed) {
		if (player == null) {
			return;
		}
		int id = player.m_19879_();

		// A failure in the dash check is ignored and the swing goes on.
		try {
			if (SuperDashClientState.isActive(id)) {
				return;
			}
		} catch (RuntimeException ignored) {}

		ItemStack stack = offHand ? player.m_21206_() : player.m_21205_();
		boolean vazio = stack.m_41619_();
		// True only when all three player checks are false; it selects the airborne row of
		// variants.
		boolean ar = !player.m_20096_() && !player.m_20069_() && !player.m_20159_();
		int tick = (int) FightClock.tick();

		StrikeRules.Pick pick;
		// Removing here consumes a forced clip on the next swing whether or not it gets used.
		Forcado forcado = FORCADOS.remove(id);
		if (forcado != null && vazio && tick <= forcado.ate()) {
			pick = new StrikeRules.Pick(forcado.clip(), forcado.slot(),
				new StrikeRules.State(forcado.slot(), forcado.round(), tick));
		} else {
			StrikeRules.State state = ESTADOS.getOrDefault(id, StrikeRules.State.START);
			// A non-empty hand passes "", which maps to slot -1, so no variant plays and the chain
			// resets.
			pick = StrikeRules.next(state, vazio ? name : "", tick, ar, attackSpeed);
		}
		// The state is stored before any early return, so the chain advances even when no
		// animation plays.
		ESTADOS.put(id, pick.next());
		if (pick.variant() == null) {
			return;
		}

		// The local player in first person gets no strike animation.
		Minecraft mc = Minecraft.m_91087_();
		if (player == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) {
			return;
		}

		float agora = (float) tick;
		Dono dono = new Dono(id);
		// Cutting first clears the previous strike on this entity before the new one is played.
		// The stop uses attackSpeed floored at 0.15, not speedFor, so attackSpeed 1 stops 14 ticks
		// later.
		FightAnimator.cut(id, dono, agora);
		FightAnimator.play(id, dono, CAMADA, agora,
			FightAnimator.hold(pick.variant(), 0).faster(Math.max(0.15f, attackSpeed)).withAdditive());
		FightAnimator.stop(id, dono, agora + StrikeRules.end(Math.max(0.15f, attackSpeed)));
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Work runs only in the END phase and only while something is tracked.
		if (event.phase != TickEvent.Phase.END || (ESTADOS.isEmpty() && FORCADOS.isEmpty())) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		ClientLevel level = mc.f_91073_;
		if (level == null) {
			ESTADOS.clear();
			FORCADOS.clear();
			return;
		}
		// Runs when the clock tick is a multiple of 200.
		if (FightClock.tick() % 200L == 0) {
			ESTADOS.keySet().removeIf(id -> level.m_6815_(id) == null);
		}
		if (!FORCADOS.isEmpty()) {
			// Forced clips past their deadline are dropped even if no swing came.
			FORCADOS.values().removeIf(f -> FightClock.tick() > f.ate());
		}
	}

	@SubscribeEvent
	public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		ESTADOS.clear();
		FORCADOS.clear();
	}
}
