package com.dragonminez.server.events.players.combat;

import com.dragonminez.champions.microdash.MicroDashServico;
import com.dragonminez.champions.voo.VooDash;
import com.dragonminez.champions.voo.VooDashServico;
import com.dragonminez.champions.voo.VooServico;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Cooldowns;

import java.math.BigDecimal;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

/**
 * The dash: a short burst in the direction the player is steering. On foot it costs stamina, in
 * flight ki. After a dash comes a short window in which a second press dashes again (the double
 * dash); the dash and the double dash each have their own cooldown, shown as status effects.
 * Each dash is announced as a {@link DMZEvent.PlayerDashEvent} before it is paid: cancelling it
 * stops the dash, and the ki cost its listeners leave is what a dash in flight pays.
 */
public final class DashHandler {
	/** Ki a dash costs in flight. */
	static final int FLY_DASH_KI_COST = 20;
	/** Share of the stamina maximum a dash costs on foot. */
	static final BigDecimal STAMINA_SHARE = new BigDecimal("0.10");
	/** Ticks after a dash in which the double dash may follow. */
	static final int ACTIVE_WINDOW_TICKS = 15;
	static final double DASH_SPEED = 1.2D;
	static final double DOUBLE_DASH_SPEED = 1.6D;

	private DashHandler() {}

	/** Ki a dash in flight costs (teleports and other flight moves are priced from it). */
	public static int getFlyDashKiCost() {
		return FLY_DASH_KI_COST;
	}

	/**
	 * A dash request: x and z are the steering input (strafe right positive, forward positive),
	 * doubleDash asks for the second dash of a pair, and type is the client's dash kind, handed to
	 * the Micro-Dash branch first, which may take the request over; a type with the flight bit
	 * ({@link VooDash#codificar}) goes to the flight dash.
	 */
	public static void handleDash(ServerPlayer player, float x, float z, boolean doubleDash, int type) {
		if (player == null || !player.m_6084_() || player.m_5833_()) return;
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		if (data == null || !data.getStatus().isHasCreatedCharacter()) return;
		if (data.getStatus().isKnockedDown() || data.getStatus().isStunEffect() || player.m_21023_(MainEffects.STUN.get())) return;
		if (MicroDashServico.ramo(player, data, x, z, type)) return;
		// A type with the flight bit is the flight dash (its x right positive, as the flight client sends it):
		// combat flight or the search flight decide it.
		if (VooDash.rotaDoVoo(false, type)) {
			VooDash.Rota rota = new VooDash.Rota(type);
			if (data.getStatus().getFlightMode() == 1) VooDashServico.combate(player, data, x, z, type, rota);
			else VooServico.dash(player, data, x, z, type, rota);
			VooDashServico.fechar(player, rota);
			return;
		}
		Cooldowns cooldowns = data.getCooldowns();
		boolean allowed = doubleDash
			? cooldowns.hasCooldown("DashActive") && !cooldowns.hasCooldown("DoubleDashCooldown")
			: !cooldowns.hasCooldown("DashCooldown");
		if (!allowed) return;
		boolean flying = data.getSkills().isSkillActive("fly");
		double speed = doubleDash ? DOUBLE_DASH_SPEED : DASH_SPEED;
		DMZEvent.PlayerDashEvent dash = new DMZEvent.PlayerDashEvent(player, doubleDash ? DMZEvent.PlayerDashEvent.DashType.DOUBLE
			: DMZEvent.PlayerDashEvent.DashType.NORMAL, speed, flying ? getFlyDashKiCost() : 0);
		if (MinecraftForge.EVENT_BUS.post(dash)) return;
		if (flying) {
			BigDecimal cost = BigDecimal.valueOf(Math.max(0, dash.getKiCost()));
			if (data.getResources().getCurrentEnergyExact().compareTo(cost) < 0) return;
			data.getResources().removeEnergyExact(cost);
		} else {
			BigDecimal cost = data.getMaxStaminaExact().multiply(STAMINA_SHARE);
			if (data.getResources().getCurrentStaminaExact().compareTo(cost) < 0) return;
			data.getResources().removeStaminaExact(cost);
		}
		Vec3 direction = direction(player.m_146908_(), x, z);
		KnockbackHelper.apply(player, new Vec3(direction.f_82479_ * speed, flying ? 0.0D : 0.1D, direction.f_82481_ * speed));
		applyDashCooldowns(player, data, doubleDash);
		NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
	}

	/**
	 * The horizontal unit direction of the input for a player facing yaw (degrees): forward is
	 * (-sin yaw, cos yaw), right is (-cos yaw, -sin yaw). No input dashes forward.
	 */
	static Vec3 direction(float yaw, float x, float z) {
		double radians = Math.toRadians(yaw);
		double sin = Math.sin(radians);
		double cos = Math.cos(radians);
		double dx = -sin * z - cos * x;
		double dz = cos * z - sin * x;
		double length = Math.sqrt(dx * dx + dz * dz);
		if (length < 1.0E-6D) return new Vec3(-sin, 0.0D, cos);
		return new Vec3(dx / length, 0.0D, dz / length);
	}

	/**
	 * Starts a dash's cooldowns. A single dash starts the dash cooldown and opens the double-dash
	 * window; a double dash starts both cooldowns and closes the window.
	 */
	public static void applyDashCooldowns(ServerPlayer player, StatsData data, boolean doubleDash) {
		CombatConfig config = ConfigManager.getCombatConfig();
		int dashTicks = Math.max(0, config.getDashCooldownSeconds()) * 20;
		int doubleTicks = Math.max(0, config.getDoubleDashCooldownSeconds()) * 20;
		Cooldowns cooldowns = data.getCooldowns();
		cooldowns.setCooldown("DashCooldown", dashTicks);
		player.m_7292_(new MobEffectInstance(MainEffects.DASH_CD.get(), dashTicks, 0, false, false, true));
		if (doubleDash) {
			cooldowns.setCooldown("DoubleDashCooldown", doubleTicks);
			cooldowns.removeCooldown("DashActive");
			player.m_7292_(new MobEffectInstance(MainEffects.DOUBLEDASH_CD.get(), doubleTicks, 0, false, false, true));
		} else {
			cooldowns.setCooldown("DashActive", ACTIVE_WINDOW_TICKS);
		}
	}
}
