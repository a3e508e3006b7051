/*
 * Runs the combat burst, which is a player-triggered escape from a flow-state grab, a recovery
 * window or hitstun. `request` checks eligibility, cost and cooldown, then charges the player and
 * takes the coordinator slot. It then opens an engine session, knocks nearby targets back and
 * records the burst in `ACTIVE`. The burst ends through `finish`, called when its recovery expires
 * on the server tick, when the engine session ends, on death, logout or dimension change, or on
 * shutdown. `finish` releases the coordinator slot, completes the engine session and sends an END
 * phase packet.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.api.region.ChampionsRegionApi;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class CombatBurstService {
	/**
	 * One pending burst per player UUID, kept from a successful `request` until `finish` removes
	 * it.
	 */
	private static final Map<UUID, Burst> ACTIVE = new HashMap<>();

	private CombatBurstService() {
	}

	public static void request(ServerPlayer player) {
		// These early exits return silently, while the later failures send a REJECTED packet
		// through `reject`.
		if (player == null || !player.m_6084_() || !ChampionsRegionApi.isCombatAllowed(player)) return;
		if (ChampionsCombatEligibility.blocksGroundedActions(player)) return;
		CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		if (!config.combatBurstEnabled() || data == null || data.getSkills().getSkillLevel("combatburst") < 1 || data.getStatus().isKnockedDown()) {
			reject(player, "unavailable");
			return;
		}
		long now = player.m_9236_().m_46467_();
		int remaining = data.getCooldowns().getCooldown("ChampionsCombatBurst");
		if (remaining > 0) {
			// Cooldowns are counted in ticks and shown in seconds, so 30 remaining ticks display
			// as "1.5".
			player.m_5661_(Component.m_237110_(
				"message.dragonminez.combat.cooldown",
				Component.m_237115_("skill.dragonminez.combatburst"),
				String.format(Locale.ROOT, "%.1f", remaining / 20.0F)), true);
			return;
		}
		ChampionsCombatEngine.Session activeSession = ChampionsCombatEngine.byParticipant(player.m_20148_());
		boolean flowVictim = activeSession != null
			&& "dragonminez:flow_state".equals(activeSession.ability())
			&& "TARGET".equals(activeSession.participants().get(player.m_20148_()));
		boolean recoveryWindow = ChampionsCombatService.hasRecoveryWindow(player);
		// `&&` binds tighter than `||`, so this reads as stun, or strike lock, or (offense blocked
		// and not `soCarga`).
		boolean staggerInterrupt = data.getStatus().isStunEffect()
			|| data.getStatus().isStrikeLocked()
			|| ChampionsStagger.blocksOffense(player) && !ChampionsStagger.soCarga(player);
		// Only a flow-state victim, an open recovery window or a stagger/hitstun can burst out.
		if (!flowVictim && !recoveryWindow && !staggerInterrupt) {
			reject(player, "unavailable");
			return;
		}
		// Any other engine session blocks the burst, unless it is the flow session this player is
		// escaping.
		if (activeSession != null && !flowVictim) {
			reject(player, "busy");
			return;
		}

		// Costs are fractions of the player's maximums, so 200 max stamina at a percent of 0.25
		// costs 50.
		float stamina = (float) (data.getMaxStamina() * config.combatBurstStaminaPercent());
		float energy = (float) (data.getMaxEnergy() * config.combatBurstEnergyPercent());
		if (!player.m_150110_().f_35937_ && (data.getResources().getCurrentStamina() < stamina || data.getResources().getCurrentEnergy() < energy)) {
			reject(player, "not_enough_resources");
			return;
		}
		if (flowVictim) {
			// The flow session is cancelled before the coordinator slot is requested, so the burst
			// does not collide with it.
			ChampionsCombatEngine.cancel(player.m_20194_(), activeSession.id(), "combat_burst");
		}
		ChampionsCombatService.clearLaunchWindow(player);
		UUID session = UUID.randomUUID();
		// The slot is taken before anything is spent, so a "busy" result leaves resources and
		// cooldown untouched.
		if (!ChampionsCombatCoordinator.tryAcquire(player.m_20148_(), ChampionsCombatCoordinator.State.COMBAT_BURST, session)) {
			reject(player, "busy");
			return;
		}
		if (!player.m_150110_().f_35937_) {
			data.getResources().removeStamina(stamina);
			data.getResources().removeEnergy(energy);
		}
		data.getCooldowns().setCooldown("ChampionsCombatBurst", config.combatBurstCooldownTicks());
		LinhagemServico.comboBreaker(player);
		ChampionsCombatService.syncCooldowns(player);
		NetworkHandler.sendToTrackingEntityAndSelf(new ResourceSyncS2C(player), player);
		// The burst expires after the recovery ticks, and the engine gets a limit 20 ticks later,
		// so the tick handler normally ends it first.
		Burst burst = new Burst(session, player.m_20148_(), now + config.combatBurstRecoveryTicks());
		// If the engine refuses the session, roll back the cooldown and the spent resources.
		if (!ChampionsCombatEngine.begin(player.m_20194_(), session, "dragonminez:combat_burst", "IMPACT",
			Map.of(player.m_20148_(), "OWNER"), null, now, burst.expiresAt + 20L, now + config.combatBurstCooldownTicks(),
			result -> finish(player, burst, result))) {
			ChampionsCombatCoordinator.releaseSession(session);
			data.getCooldowns().removeCooldown("ChampionsCombatBurst");
			ChampionsCombatService.syncCooldowns(player);
			if (!player.m_150110_().f_35937_) {
				data.getResources().addStamina(stamina);
				data.getResources().addEnergy(energy);
				NetworkHandler.sendToTrackingEntityAndSelf(new ResourceSyncS2C(player), player);
			}
			return;
		}
		// The burst is registered only after the engine accepted the session, so the rollback path
		// never leaves an entry behind.
		ACTIVE.put(player.m_20148_(), burst);
		ChampionsStagger.escaped(player);
		HitReactions.release(player);
		apply(player, config.combatBurstRadius());
		send(player, burst, ChampionsCombatStateS2C.Phase.IMPACT, config.combatBurstRecoveryTicks());
		// The impact phase is reported to clients first, then the engine session moves to RECOVERY
		// until the burst expires.
		ChampionsCombatEngine.phase(player.m_20194_(), session, "RECOVERY", burst.expiresAt);
	}

	private static void apply(ServerPlayer owner, double radius) {
		ChampionsInstanceService.runScoped(owner, () -> {
			// Targets are taken from the owner's bounding box grown by the radius. Each target
			// must also pass the instance, region and attack checks.
			for (LivingEntity target : owner.m_284548_().m_6443_(LivingEntity.class, owner.m_20191_().m_82400_(radius),
				candidate -> candidate != owner && candidate.m_6084_() && ChampionsInstanceService.canInteract(owner, candidate)
					&& ChampionsRegionApi.isCombatAllowed(owner, candidate)
					&& TargetHelper.canAttack(owner, candidate, radius))) {
				Vec3 delta = CosmosEntityGeometry.delta(owner, target);
				// When owner and target overlap, the push direction falls back to the owner's
				// direction vector scaled by -1.
				if (delta.m_82556_() < 1.0E-6) delta = owner.m_20154_().m_82490_(-1.0);
				// Closer targets are pushed harder.
				double distance01 = 1.0 - Math.min(radius, (float) Math.sqrt(owner.m_20280_(target))) / radius;
				// With a radius of 4 and a distance of 1, distance01 is 0.75 and the horizontal
				// scale is 0.65 + 0.55 × 0.75 ≈ 1.06. A constant 0.22 upward lift is added on top.
				target.m_20256_(delta.m_82541_().m_82490_(0.65 + 0.55 * distance01).m_82520_(0.0, 0.22, 0.0));
				target.f_19812_ = true;
			}
			owner.m_284548_().m_8767_(ParticleTypes.f_235902_, owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.5, owner.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
			owner.m_9236_().m_5594_(null, owner.m_20183_(), MainSounds.CHAMPIONS_EXPLOSION_POP.get(), SoundSource.PLAYERS, 0.85F, 1.1F);
		});
	}

	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		// The values are copied because `finish` removes entries from `ACTIVE` during the loop.
		for (Burst burst : List.copyOf(ACTIVE.values())) {
			ServerPlayer player = event.getServer().m_6846_().m_11259_(burst.player);
			// For an offline player, the expiry check uses a level time taken from the server.
			long now = player != null ? player.m_9236_().m_46467_() : event.getServer().m_129783_().m_46467_();
			if (now >= burst.expiresAt) finish(player, burst, "complete");
		}
	}

	@SubscribeEvent
	public static void death(LivingDeathEvent event) {
		// Death, logout and dimension change all cancel the player's burst through `clear`.
		clear(event.getEntity().m_20148_(), event.getEntity() instanceof ServerPlayer player ? player : null);
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		clear(event.getEntity().m_20148_(), event.getEntity() instanceof ServerPlayer player ? player : null);
	}

	@SubscribeEvent
	public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		clear(event.getEntity().m_20148_(), event.getEntity() instanceof ServerPlayer player ? player : null);
	}

	@SubscribeEvent
	public static void stopping(ServerStoppingEvent event) {
		for (Burst burst : List.copyOf(ACTIVE.values())) {
			finish(event.getServer().m_6846_().m_11259_(burst.player), burst, "server_stopping");
		}
		// The map is emptied after each burst has been finished, so nothing carries over past
		// shutdown.
		ACTIVE.clear();
	}

	private static void clear(UUID player, ServerPlayer online) {
		Burst burst = ACTIVE.get(player);
		if (burst != null) finish(online, burst, "cancelled");
	}

	private static void finish(ServerPlayer player, Burst burst, String reason) {
		// `remove(key, value)` succeeds only once, and only for this exact burst. Repeated calls
		// from the tick, the engine callback or the events do nothing after the first.
		if (burst == null || !ACTIVE.remove(burst.player, burst)) return;
		ChampionsCombatCoordinator.release(burst.player, burst.session);
		// With no online player, the engine is given a null server and no END packet is sent.
		ChampionsCombatEngine.complete(player == null ? null : player.m_20194_(), burst.session, reason);
		if (player != null) send(player, burst, ChampionsCombatStateS2C.Phase.END, 0);
	}

	private static void send(ServerPlayer player, Burst burst, ChampionsCombatStateS2C.Phase phase, int recovery) {
		NetworkHandler.sendToTrackingEntityAndSelf(new ChampionsCombatStateS2C(
			player.m_19879_(), -1, ChampionsCombatStateS2C.Kind.COMBAT_BURST, phase, recovery, burst.session), player);
	}

	private static void reject(ServerPlayer player, String reason) {
		player.m_5661_(Component.m_237115_("message.dragonminez.combat." + reason), true);
		// The rejection goes only to the requesting player and carries no session.
		NetworkHandler.sendToPlayer(new ChampionsCombatStateS2C(player.m_19879_(), -1,
			ChampionsCombatStateS2C.Kind.COMBAT_BURST, ChampionsCombatStateS2C.Phase.REJECTED, 0), player);
	}

	private record Burst(UUID session, UUID player, long expiresAt) {
	}
}
