package com.dragonminez.champions.bosses.multidao;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.config.BossesConfig;
import com.dragonminez.champions.bosses.servidor.BossesGancho;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.common.numeric.ChampionsExactHealthService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Quadros sem hitstun: no corpo, cada atacante tem os seus. O resto e vanilla, no mesmo campo. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class BossQuadros {

	/** Quadros padrao deixados por um golpe confirmado. */
	public static final int QUADROS_GOLPE = 20;

	private BossQuadros() {}

	/**
	 * Read once at class load. Only "false" (any case) disables the window for the life of the
	 * process. An unset property leaves it enabled.
	 */
	private static final boolean JVM_DESLIGADA = "false".equalsIgnoreCase(
			System.getProperty("dragonminez.champions.bosses.janela", ""));
	/**
	 * Windows are keyed by body UUID. Entries leave only when they become empty during a prune, or
	 * when the server stops.
	 */
	private static final Map<UUID, JanelaAtacante> JANELAS = new HashMap<>();

	/**
	 * These are refreshed from config every 100 server ticks, and only while the switch is on.
	 */
	private static boolean ligadaConfig = true;
	private static int quadrosGolpe = QUADROS_GOLPE;
	private static int podaTick;

	/**
	 * Every condition must hold. If any fails, all calls fall back to the one vanilla field shared
	 * by all sources.
	 */
	private static boolean valeNo(Entity alvo) {
		return BossesChave.ligada() && ligadaConfig && !JVM_DESLIGADA
				&& alvo instanceof LivingEntity l && BossesGancho.corpo(l)
				&& ChampionsExactHealthService.isExact(l);
	}

	/** Os quadros valem para esta fonte: ela com os seus, os outros com os deles. */
	public static int quadros(Entity alvo, Entity fonte) {
		if (!valeNo(alvo)) {
			return alvo.f_19802_;
		}
		JanelaAtacante j = JANELAS.get(alvo.m_20148_());
		// A body with no window yet has no frames for any source.
		return j == null ? 0 : j.quadros(dono(fonte), ChampionsCombatClock.ticks());
	}

	/** Recusa pelos proprios quadros da fonte, nunca pelo campo vanilla. Devolve se recusou. */
	public static boolean recusaNoCorpo(LivingEntity alvo, Entity fonte) {
		if (!valeNo(alvo)) {
			return false;
		}
		// The field is zeroed even when the hit is not refused, so the shared field never refuses
		// on a body. Only a source's own frames, strictly above 10, do.
		alvo.f_19802_ = 0;
		JanelaAtacante j = JANELAS.get(alvo.m_20148_());
		return j != null && j.quadros(dono(fonte), ChampionsCombatClock.ticks()) > 10;
	}

	/** Marca os quadros deste atacante e zera o campo vanilla. */
	public static void marcar(Entity alvo, Entity fonte, int q) {
		if (!valeNo(alvo)) {
			alvo.f_19802_ = q;
			return;
		}
		JANELAS.computeIfAbsent(alvo.m_20148_(), k -> new JanelaAtacante())
				.marcar(dono(fonte), ChampionsCombatClock.ticks(), q);
		alvo.f_19802_ = 0;
	}

	/** No golpe confirmado: roda os cortes e, se a janela vale no corpo, marca os quadros do atacante. */
	public static void aoConfirmar(LivingEntity alvo, LivingEntity atacante) {
		// Cuts run on any boss body while the switch is on, even when config, the JVM property or
		// inexact health keeps the window off.
		if (!BossesChave.ligada() || !BossesGancho.corpo(alvo)) {
			return;
		}
		BossCortes.aoGolpe(atacante, alvo);
		if (!valeNo(alvo)) {
			return;
		}
		JANELAS.computeIfAbsent(alvo.m_20148_(), k -> new JanelaAtacante())
				.marcar(dono(atacante), ChampionsCombatClock.ticks(), quadrosGolpe);
		alvo.f_19802_ = 0;
	}

	/**
	 * HIGHEST priority clears the field before lower-priority handlers, and the vanilla check
	 * after them, can refuse on it.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void aoAtacar(LivingAttackEvent e) {
		if (!BossesChave.ligada()) {
			return;
		}
		LivingEntity a = e.getEntity();
		if (valeNo(a)) {
			a.f_19802_ = 0;
		}
	}

	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent e) {
		if (!BossesChave.ligada()) {
			return;
		}
		if (e.phase != TickEvent.Phase.END) {
			return;
		}
		// The counter only advances while the switch is on, so a prune and config reload happen at
		// most once per 100 ticks.
		if (++podaTick < 100) {
			return;
		}
		podaTick = 0;
		ligadaConfig = BossesConfig.logico("multidao", "janela", true);
		// Clamped to 0..100. For example, a config of 250 becomes 100 and -5 becomes 0.
		quadrosGolpe = (int) Math.max(0L, Math.min(100L, BossesConfig.inteiro("multidao", "quadrosGolpe",
				20L)));
		long agora = ChampionsCombatClock.ticks();
		Iterator<JanelaAtacante> it = JANELAS.values().iterator();
		while (it.hasNext()) {
			JanelaAtacante j = it.next();
			j.podar(agora);
			if (j.tamanho() == 0) {
				it.remove();
			}
		}
	}

	@SubscribeEvent
	public static void parou(ServerStoppedEvent e) {
		// Resets everything so a later server in the same JVM starts with defaults and no stale
		// body UUIDs.
		JANELAS.clear();
		ligadaConfig = true;
		quadrosGolpe = QUADROS_GOLPE;
		podaTick = 0;
	}

	/** O projetil conta pelo seu dono: espada e flecha do mesmo jogador sao o mesmo dono. */
	private static UUID dono(Entity fonte) {
		// A projectile with an owner counts as that owner. An ownerless projectile counts as
		// itself. A null source falls into the shared SEM_DONO bucket.
		Entity f = fonte instanceof Projectile p && p.m_19749_() != null ? p.m_19749_() : fonte;
		return f == null ? JanelaAtacante.SEM_DONO : f.m_20148_();
	}
}
