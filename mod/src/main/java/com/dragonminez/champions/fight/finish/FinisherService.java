/*
 * Runs the finisher cinematic. A posture or guard break opens a timed window for the victim.
 * tryStart then takes the first eligible broken target near a player, picks a timeline variant
 * from input, and checks ki and room along the path. It then locks both bodies under one
 * combat-coordinator session and stores a scene keyed by the attacker. Each server tick's END
 * phase steers both bodies along the timeline, turns due contacts into damage, releases the victim
 * at SOLTA and completes at DUR. The static maps and sets are shared by every handler, and
 * onAttack cancels any other hit touching a scene body while one runs.
 */
package com.dragonminez.champions.fight.finish;

import com.dragonminez.champions.api.event.ChampionsPostureBreakEvent;
import com.dragonminez.champions.api.event.ChampionsPostureRecoveredEvent;
import com.dragonminez.champions.api.region.ChampionsRegionApi;
import com.dragonminez.champions.armas.integracao.ArmasCompat;
import com.dragonminez.champions.armas.servidor.ArmasServico;
import com.dragonminez.champions.bosses.luta.BossImunidade;
import com.dragonminez.champions.bosses.luta.BossImunidadeRegras;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatDamageGateway;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.fight.FightInputs;
import com.dragonminez.champions.fight.FightNet;
import com.dragonminez.champions.fight.FightRealTime;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.fight.heavy.HeavyAttack;
import com.dragonminez.champions.fight.heavy.HeavyCine;
import com.dragonminez.champions.fight.pursuit.PursuitIntercept;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.fight.zanzoken.ZanzokenDefense;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.champions.sintonia.servidor.SintoniaGanchos;
import com.dragonminez.common.combat.util.CombatGeometry;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.numeric.ChampionsAirborneStun;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ChampionsPostureService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.combat.KnockbackHelper;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class FinisherService {
	/**
	 * Never instantiated; everything is static.
	 */
	private FinisherService() {
	}

	/** Pending finisher window opened by a posture or guard break. */
	private record Janela(int quebrou, long ate, UUID sessao, boolean guarda, ResourceKey<Level> mundo) {
	}

	/**
	 * One running finisher, stored in CENAS under the attacker's UUID. The fields fixed at
	 * construction describe the scene frame and what to restore afterwards; proximo, serial,
	 * solto, acertou and guardado advance as ticks run.
	 */
	private static final class Cena {
		final ServerPlayer atk;
		final LivingEntity vit;
		final int tipo;
		final UUID sessao;
		final long t0;
		/**
		 * origem is the victim's position at start; inicio is the attacker's starting point
		 * expressed in the local frame built from origem and the facing fx, fz.
		 */
		final Vec3 origem, inicio;
		/**
		 * fx, fz is a unit horizontal direction chosen in tryStart; razao multiplies every
		 * contact's damage.
		 */
		final double fx, fz, razao;
		/**
		 * atkGrav and vitGrav keep each body's no-gravity flag from before the scene so it can be
		 * restored; noAlto is true when the ground lies more than 2 blocks below origem.
		 */
		final boolean atkGrav, vitGrav, noAlto;
		final ResourceKey<Level> mundo;
		/**
		 * Degrees from atan2(-fx, fz); for example fx = 0, fz = 1 gives 0.
		 */
		final float yawCena;

		/** Whether the scene's timeline runs on the real-time clock. */
		final boolean rt = FightRealTime.Scene.FINISHER.realTime();
		/**
		 * Index of the next contact in CONTATOS[tipo] still to be processed.
		 */
		int proximo;
		/**
		 * Incremented for each sent event except START, which always carries 0.
		 */
		int serial;
		/**
		 * Set once the victim is released at SOLTA[tipo]; after that the victim is no longer
		 * steered or path-checked.
		 */
		boolean solto;
		/**
		 * Set as soon as any contact time has passed, so the scene keeps playing even if the
		 * victim then dies.
		 */
		boolean acertou;
		/** Dano dos contatos FRACOS acumulado para o proximo forte. */
		double guardado;

		Cena(ServerPlayer atk, LivingEntity vit, int tipo, UUID sessao, long t0,
				Vec3 origem, double fx, double fz, double razao, boolean noAlto) {
			this.atk = atk;
			this.vit = vit;
			this.tipo = tipo;
			this.sessao = sessao;
			this.t0 = t0;
			this.origem = origem;
			this.fx = fx;
			this.fz = fz;
			this.razao = razao;
			this.noAlto = noAlto;
			// Taken from the attacker's position at construction, so the timeline starts where the
			// attacker stands.
			this.inicio = FinisherMath.toLocal(origem, fx, fz,
					CombatGeometry.point(atk, origem, atk.m_20182_()));
			// Read here, before comecar switches both bodies to no-gravity.
			this.atkGrav = atk.m_20068_();
			this.vitGrav = vit.m_20068_();
			this.yawCena = (float) Math.toDegrees(Math.atan2(-fx, fz));
			this.mundo = atk.m_9236_().m_46472_();
		}
	}

	/**
	 * Victim UUID to its open window; pruned in the tick once 40 clock units past its end.
	 */
	private static final Map<UUID, Janela> JANELAS = new HashMap<>();
	/**
	 * Keyed by attacker, so one attacker has at most one scene at a time.
	 */
	private static final Map<UUID, Cena> CENAS = new HashMap<>();
	/** Both sides of every running scene, locked against any other action. */
	private static final Set<UUID> NA_CENA = new HashSet<>();
	/** Alvos ja usados: um por quebra. */
	private static final Map<UUID, LivingEntity> USADAS = new HashMap<>();
	/**
	 * Once set, later failures passed to aviso are not logged; nothing resets it.
	 */
	private static boolean avisou;
	/** Quebrados cujo impulso vertical para cima e cortado no fim do tick do servidor. */
	private static final List<LivingEntity> SEGURAR = new ArrayList<>();
	/** Set while the finisher's own hit is applied, so the attack barrier lets it through. */
	private static boolean aplicando;
	/** Max distance from the scripted path before the scene counts as broken off. */
	private static final double FORA_DA_CENA = 5.0;

	/** This entity is part of a running finisher scene. */
	public static boolean active(Entity entidade) {
		// Lets other systems keep scene bodies out of their own actions.
		return entidade != null && NA_CENA.contains(entidade.m_20148_());
	}

	public static boolean usada(LivingEntity alvo) {
		// tryStart skips any target holding this mark.
		return alvo != null && USADAS.containsKey(alvo.m_20148_());
	}

	/** Marca um alvo como ja finalizado. So no servidor. */
	public static void marcarUsada(LivingEntity alvo) {
		// Client-side levels are ignored, so the mark exists only on the server.
		if (alvo == null || alvo.m_9236_().m_5776_()) return;
		USADAS.put(alvo.m_20148_(), alvo);
	}

	/** Broken and not yet recovered at this instant. */
	public static boolean broken(LivingEntity vitima) {
		// A null victim is never broken.
		if (vitima == null) {
			return false;
		}
		if (ChampionsPostureService.isBroken(vitima)) {
			return true;
		}
		// A guard break keeps the window open while the victim is still stunned.
		Janela j = JANELAS.get(vitima.m_20148_());
		// A guard window counts only in its own dimension, until j.ate() on the finisher clock,
		// and while STUN is still applied; a posture window (guarda false) adds nothing here.
		return j != null && j.guarda()
				&& vitima.m_9236_().m_46472_() == j.mundo()
				&& relogio(vitima.m_9236_()) <= j.ate()
				&& vitima.m_21023_(MainEffects.STUN.get());
	}

	/** Posture broke: open the finisher window for the stun's duration. */
	@SubscribeEvent
	public static void onBreak(ChampionsPostureBreakEvent evento) {
		// Unlike guardBroken, this path records the attacker's entity id in the window.
		LivingEntity vitima = evento.target();
		if (vitima == null || vitima.m_9236_().m_5776_()) {
			return;
		}
		abrir(vitima, evento.attacker(), evento.stunTicks(), false);
	}

	/** Guard broken; no attacker is recorded for the window. */
	public static void guardBroken(LivingEntity defensor, int atordoamentoTicks) {
		if (defensor == null || defensor.m_9236_().m_5776_()) {
			return;
		}
		// ArmasCompat is told of the guard break before the window opens.
		ArmasCompat.quebraDeGuarda(defensor, atordoamentoTicks);
		abrir(defensor, null, atordoamentoTicks, true);
	}

	/** Opens the window; a failure here is logged and does not propagate. */
	private static void abrir(LivingEntity vitima, LivingEntity atacante,
			int atordoamentoTicks, boolean guarda) {
		try {
			// Any runtime failure while opening is swallowed here, so the event poster never sees
			// it.
			abrirJa(vitima, atacante, atordoamentoTicks, guarda);
		} catch (RuntimeException e) {
			aviso("break window", e);
		}
	}

	private static void abrirJa(LivingEntity vitima, LivingEntity atacante,
			int atordoamentoTicks, boolean guarda) {
		// Bodies already in a scene and targets the lineage service refuses get no window.
		if (NA_CENA.contains(vitima.m_20148_()) || !LinhagemServico.podeSerFinalizado(vitima, atacante)) {
			return;
		}
		// A break opens a new window, so a single-use mark from an earlier break must not survive into it.
		USADAS.remove(vitima.m_20148_());
		// At least one tick, so a zero or negative stun still opens a window; a stun of 0 gives
		// ate = now + 1.
		int janela = Math.max(1, atordoamentoTicks);
		// quebrou is -1 when no attacker is known; each window gets its own session UUID for the
		// client packets.
		Janela j = new Janela(atacante == null ? -1 : atacante.m_19879_(),
				relogio(vitima.m_9236_()) + janela, UUID.randomUUID(), guarda, vitima.m_9236_().m_46472_());
		JANELAS.put(vitima.m_20148_(), j);
		// Release the victim's hit reaction and queue it to have its upward push cut this tick.
		if (!ChampionsCombatCoordinator.isBusy(vitima.m_20148_())) {
			HitReactions.suppress(vitima, 2);
			HitReactions.release(vitima);
			// SEGURAR is drained at the END phase of this server tick in onServerTick.
			SEGURAR.add(vitima);
		}
		// Event 1 announces the window to clients, carrying its length in ticks; there is no
		// partner entity.
		FightNet.send(new FightSceneS2C(11, j.sessao(), 1, vitima.m_19879_(), j.quebrou(),
				janela, 0, 0, vitima.m_20182_(), vitima.m_146908_()), vitima, null);
	}

	/** Recovered: the chance passed. */
	@SubscribeEvent
	public static void onRecovered(ChampionsPostureRecoveredEvent evento) {
		LivingEntity vitima = evento.target();
		if (vitima == null || vitima.m_9236_().m_5776_()) {
			return;
		}
		// Recovery clears the single-use mark so a later break starts fresh.
		USADAS.remove(vitima.m_20148_());
		Janela j = JANELAS.remove(vitima.m_20148_());
		// A victim already inside a scene gets no close message; the scene's own end event reaches
		// clients instead.
		if (j != null && !NA_CENA.contains(vitima.m_20148_())) {
			// Event 2 tells clients the window closed.
			FightNet.send(new FightSceneS2C(11, j.sessao(), 2, vitima.m_19879_(), j.quebrou(),
					0, 0, 1, vitima.m_20182_(), vitima.m_146908_()), vitima, null);
		}
	}

	/**
	 * Returns true only when a scene actually started; every failing check before the coordinator
	 * lock leaves nothing changed.
	 */
	public static boolean tryStart(ServerPlayer atk, List<LivingEntity> alvos) {
		if (atk == null || alvos == null || alvos.isEmpty() || NA_CENA.contains(atk.m_20148_()) || !atk.m_6084_()) {
			return false;
		}
		if (outraCena(atk) || !ChampionsRegionApi.isCombatAllowed(atk)) {
			return false;
		}
		// When ArmasCompat.finalDePunhoCede returns true, the finisher yields and nothing starts.
		if (ArmasCompat.finalDePunhoCede(atk)) {
			return false;
		}
		LivingEntity vit = null;
		// Targets are tried in list order and the first passing all checks wins.
		for (LivingEntity alvo : alvos) {
			if (alvo == null || alvo == atk || !alvo.m_6084_() || alvo.m_213877_() || NA_CENA.contains(alvo.m_20148_())
					|| USADAS.containsKey(alvo.m_20148_()) || outraCena(alvo)) {
				continue;
			}
			if (BossImunidade.imune(alvo, BossImunidadeRegras.Tipo.PERSEGUICAO)
					|| !broken(alvo) || (float) Math.sqrt(alvo.m_20280_(atk)) > 5.5) {
				continue;
			}
			if (!LinhagemServico.podeSerFinalizado(alvo, atk)
					|| !ChampionsInstanceService.canInteract(atk, alvo)
					|| !ChampionsRegionApi.isCombatAllowed(atk, alvo)) {
				continue;
			}
			vit = alvo;
			break;
		}
		if (vit == null) {
			return false;
		}
		// The input is clamped into POR_TECLA's range, so an out-of-range value picks the first or
		// last variant.
		int key = Mth.m_14045_(FightInputs.take(atk, 11, 10, 0),
				0, FinisherTimelines.POR_TECLA.length - 1);
		int tipo = FinisherTimelines.POR_TECLA[key];

		ServerLevel level = atk.m_284548_();
		Vec3 origem = vit.m_20182_();
		// The facing comes from the horizontal part of the offset between the two bodies,
		// normalised below.
		Vec3 toMetade = CosmosEntityGeometry.delta(vit, atk);
		double px = toMetade.f_82479_;
		double pz = toMetade.f_82481_;
		double mod = Math.hypot(px, pz);
		double fx;
		double fz;
		// When the bodies nearly overlap horizontally (under 0.05) the attacker's yaw gives the
		// direction instead; yaw 0 gives fx = 0, fz = -1.
		if (mod < 0.05) {
			double rad = Math.toRadians(atk.m_146908_());
			fx = Math.sin(rad);
			fz = -Math.cos(rad);
		} else {
			fx = px / mod;
			fz = pz / mod;
		}
		// Without enough ki for a ki variant, fall back to the basic finisher.
		if (FinisherTimelines.KI[tipo] && !ki(atk, false)) {
			tipo = FinisherTimelines.POR_TECLA[0];
		}
		// Order of fallback: chosen variant, then basic; if the basic one was already chosen or
		// also lacks room, nothing starts.
		if (!espaco(level, atk, vit, tipo, origem, fx, fz)) {
			// No room for the chosen variant: try the basic one instead.
			if (tipo == FinisherTimelines.POR_TECLA[0]
					|| !espaco(level, atk, vit, FinisherTimelines.POR_TECLA[0], origem, fx, fz)) {
				return false;
			}
			tipo = FinisherTimelines.POR_TECLA[0];
		}
		UUID sessao = UUID.randomUUID();
		// Locks both bodies under this session; a refusal means one is held elsewhere, and nothing
		// has been changed yet.
		if (!ChampionsCombatCoordinator.tryAcquire(
				List.of(atk.m_20148_(), vit.m_20148_()),
				ChampionsCombatCoordinator.State.CINEMATIC_SKILL, sessao)) {
			return false;
		}
		// Clear airborne stun and hit reactions on both bodies before the scene takes them over.
		ChampionsAirborneStun.cancel(atk);
		ChampionsAirborneStun.cancel(vit);
		HitReactions.release(atk);
		HitReactions.release(vit);
		// Kept so the catch block below can restore gravity if comecar fails partway.
		boolean atkGrav = atk.m_20068_();
		boolean vitGrav = vit.m_20068_();
		try {
			return comecar(level, atk, vit, tipo, sessao, origem, fx, fz);
		} catch (RuntimeException e) {
			aviso("finisher start", e);
			CENAS.remove(atk.m_20148_());
			NA_CENA.remove(atk.m_20148_());
			NA_CENA.remove(vit.m_20148_());
			ChampionsCombatCoordinator.releaseSession(sessao);
			atk.m_20242_(atkGrav);
			vit.m_20242_(vitGrav);
			return false;
		}
	}

	private static boolean comecar(ServerLevel level, ServerPlayer atk, LivingEntity vit, int tipo, UUID sessao,
			Vec3 origem, double fx, double fz) {
		// Ki is spent only after the coordinator lock succeeded.
		if (FinisherTimelines.KI[tipo]) {
			ki(atk, true);
		}
		// chao returns origem.y - 64 when nothing lies within 8 blocks below, so that case counts
		// as high up.
		boolean noAlto = chao(level, origem) < origem.f_82480_ - 2.0;
		Cena cena = new Cena(atk, vit, tipo, sessao, relogio(level), origem, fx, fz, razao(atk, vit), noAlto);
		CENAS.put(atk.m_20148_(), cena);
		NA_CENA.add(atk.m_20148_());
		NA_CENA.add(vit.m_20148_());
		// The window is consumed and the target marked, so no second finisher can take it during
		// this break.
		JANELAS.remove(vit.m_20148_());
		USADAS.put(vit.m_20148_(), vit);
		HeavyAttack.discard(atk);
		// Reactions are suppressed until SOLTA + 2 and the posture break and stun last until SOLTA
		// + 10, converted to server ticks, so the victim stays broken a little after release.
		HitReactions.suppress(vit,
				FightRealTime.serverTicks(cena.rt, FinisherTimelines.SOLTA[tipo] + 2));
		ChampionsPostureService.holdBroken(vit,
				level.m_46467_() + FightRealTime.serverTicks(cena.rt, FinisherTimelines.SOLTA[tipo] + 10));
		vit.m_7292_(new MobEffectInstance(MainEffects.STUN.get(),
				FightRealTime.serverTicks(cena.rt, FinisherTimelines.SOLTA[tipo] + 10), 0, false, false, true));
		// Both bodies float with zero velocity while the scene steers them.
		atk.m_20242_(true);
		vit.m_20242_(true);
		atk.m_20256_(Vec3.f_82478_);
		vit.m_20256_(Vec3.f_82478_);
		vit.f_19864_ = true;
		atk.f_19864_ = true;
		// START (event 3) packs inicio into extra: x * 128 clamped to 0..32767 in the low 15 bits,
		// y * 128 + 16384 clamped in the next 15. For x = 1.5, y = -0.5 this gives 192 | (16320 <<
		// 15).
		enviar(cena, 3, tipo,
				Mth.m_14045_((int) Math.round(cena.inicio.f_82479_ * 128.0), 0, 32767)
						| (Mth.m_14045_((int) Math.round(cena.inicio.f_82480_ * 128.0) + 16384, 0, 32767) << 15),
				origem, cena.yawCena);
		return true;
	}

	/** Decodifica o ponto inicial local empacotado no extra do START. */
	public static Vec3 saida(int extra) {
		// Reverses the START packing; z is always 0 and x is never negative because packing
		// clamped it at 0. 192 | (16320 << 15) decodes to (1.5, -0.5, 0).
		return new Vec3((extra & 0x7fff) / 128.0,
				(((extra >>> 15) & 0x7fff) - 16384) / 128.0, 0.0);
	}

	/**
	 * Non-players always get 9.0. For players the ratio is min(9, 0.35 * maxHealth /
	 * finisherDamage), floored at 0.05; max health 100 and damage 10 give 3.5. A failure or a null
	 * exact maximum leaves 9.0.
	 */
	private static double razao(ServerPlayer atk, LivingEntity vit) {
		double razao = 9.0;
		// Against players the whole finisher is capped at 35% of the victim's max health.
		if (vit instanceof Player) {
			try {
				BigDecimal alvo = ChampionsCombatService.finisherDamageExact(atk, vit);
				if (alvo != null && alvo.signum() > 0 && ChampionsExactHealthService.isExact(vit)) {
					BigDecimal maxExato = ChampionsExactHealthService.maximum(vit);
					if (maxExato != null)
						razao = Math.min(razao, maxExato.multiply(BigDecimal.valueOf(0.35))
								.divide(alvo, MathContext.DECIMAL64).doubleValue());
				} else {
					// The float path floors the damage at 1 so the division never uses zero.
					double alvoAproximado = Math.max(1.0, ChampionsCombatService.finisherDamage(atk, vit));
					razao = Math.min(razao, 0.35 * vit.m_21233_() / alvoAproximado);
				}
			} catch (RuntimeException ignored) {
			}
		}
		return Math.max(0.05, razao);
	}
 
	/** Se o dano com este multiplicador mataria a vitima agora. */
	private static boolean mataria(ServerPlayer atk, LivingEntity vit, double mult) {
		try {
			BigDecimal dano = ChampionsCombatService.finisherDamageExact(atk, vit);
			if (dano != null && ChampionsExactHealthService.isExact(vit)) {
				BigDecimal atual = ChampionsExactHealthService.current(vit);
				return atual != null && dano.multiply(BigDecimal.valueOf(Math.max(0.0, mult)))
						.compareTo(atual) >= 0;
			}
			return ChampionsCombatService.finisherDamage(atk, vit) * Math.max(0.0, mult) >= vit.m_21223_();
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** Gasta/verifica 12% da ENERGIA (KI) maxima do executor. Em criativo custa nada. */
	private static boolean ki(ServerPlayer atk, boolean gasta) {
		// No stats means the ki variant is treated as unaffordable.
		StatsData st = StatsProvider.get(StatsCapability.INSTANCE, atk).orElse(null);
		if (st == null) {
			return false;
		}
		// This abilities flag makes the call succeed without spending anything.
		if (atk.m_150110_().f_35937_) {
			return true;
		}
		// Cost is 12% of max energy; max 1000 gives 120. With gasta false this only checks.
		float custo = (float) (st.getMaxEnergy() * 0.12);
		// The exact energy path is chosen by the same isExact flag used for health.
		if (ChampionsExactHealthService.isExact(atk)) {
			BigDecimal preciso = BigDecimal.valueOf(custo);
			if (st.getResources().getCurrentEnergyExact().compareTo(preciso) < 0)
				return false;
			if (gasta)
				st.getResources().removeEnergyExact(preciso);
		} else {
			if (st.getResources().getCurrentEnergy() < custo)
				return false;
			if (gasta)
				st.getResources().removeEnergy(custo);
		}
		// Stats are synced only after a spend.
		if (gasta)
			NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(atk), atk);
		return true;
	}

	/**
	 * Samples the timeline every 2 units up to DUR, moving each body's box to its sampled point
	 * and inflating it by 0.05. The attacker box's bottom is raised 0.2, and the victim is only
	 * checked up to SOLTA, since it is released there.
	 */
	private static boolean espaco(ServerLevel level, ServerPlayer atk, LivingEntity vit, int tipo, Vec3 origem, double fx,
			double fz) {
		Vec3 inicio = FinisherMath.toLocal(origem, fx, fz,
				CombatGeometry.point(atk, origem, atk.m_20182_()));
		for (int t = 0; t <= FinisherTimelines.DUR[tipo]; t += 2) {
			Vec3 ca = FinisherMath.toWorld(origem, fx, fz, FinisherMath.atkLocal(tipo, t, inicio));
			AABB corpoAtk = atk.m_20191_().m_82383_(ca.m_82546_(atk.m_20182_())).m_82406_(0.05);
			if (!level.m_45756_(atk, new AABB(corpoAtk.f_82288_, corpoAtk.f_82289_ + 0.2, corpoAtk.f_82290_,
					corpoAtk.f_82291_, corpoAtk.f_82292_, corpoAtk.f_82293_))) {
				return false;
			}
			if (t <= FinisherTimelines.SOLTA[tipo]) {
				Vec3 cv = FinisherMath.toWorld(origem, fx, fz, FinisherMath.vitLocal(tipo, t));
				if (!level.m_45756_(vit, vit.m_20191_().m_82383_(cv.m_82546_(vit.m_20182_())).m_82406_(0.05))) {
					return false;
				}
			}
		}
		return true;
	}

	/** Chão abaixo de {@code origem}; MISS -> 64 blocos abaixo da origem. */
	private static double chao(ServerLevel level, Vec3 origem) {
		// Ray from 0.5 above to 8 below origem, against block colliders only, ignoring fluids.
		HitResult acerto = level.m_45547_(new ClipContext(origem.m_82520_(0.0, 0.5, 0.0),
				origem.m_82520_(0.0, -8.0, 0.0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
		return acerto.m_6662_() == HitResult.Type.MISS ? origem.f_82480_ - 64.0 : acerto.m_82450_().f_82480_;
	}

	// ======================================================================
	// Tick
	// ======================================================================

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onServerTick(TickEvent.ServerTickEvent evento) {
		// Only the END phase runs, after entities have moved this tick.
		if (evento.phase != TickEvent.Phase.END) {
			return;
		}

		// Cut any upward push on freshly broken bodies that are not in a scene or suspended.
		if (!SEGURAR.isEmpty()) {
			try {
				for (LivingEntity claro : SEGURAR) {
					if (claro.m_6084_() && !claro.m_213877_() && !NA_CENA.contains(claro.m_20148_())
							&& !ChampionsAirborneStun.isSuspended(claro)) {
						Vec3 mov = claro.m_20184_();
						KnockbackHelper.apply(claro, new Vec3(0.0, Math.min(0.0, mov.f_82480_), 0.0));
					}
				}
			} catch (RuntimeException e) {
				aviso("break hold", e);
			} finally {
				SEGURAR.clear();
			}
		}

		if (!JANELAS.isEmpty()) {
			// A window is dropped when its dimension is no longer loaded or 40 clock units after
			// it ended.
			JANELAS.values().removeIf(j -> {
				ServerLevel mundo = evento.getServer().m_129880_(j.mundo());
				if (mundo == null) {
					return true;
				}
				return j.ate() + 40L < relogio(mundo);
			});
		}
		// A mark for a target that no longer exists or whose break has ended must not survive
		// and block the next break.
		if (!USADAS.isEmpty()) {
			// Marks stay only while the target is in a scene or still posture-broken.
			USADAS.values().removeIf(a -> a.m_213877_() || !a.m_6084_()
					|| (!NA_CENA.contains(a.m_20148_()) && !ChampionsPostureService.isBroken(a)));
		}
		if (CENAS.isEmpty()) {
			return;
		}
		// Iterates a copy because tick and fim remove scenes from CENAS.
		for (Cena cena : new ArrayList<>(CENAS.values())) {
			try {
				tick(cena);
			} catch (RuntimeException e) {
				// A failing scene is logged and ended instead of breaking the server tick.
				LogUtils.getLogger()
						.warn("[Champions] finisher {} failed: {}", cena.sessao, e.toString());
				try {
					// If fim itself throws, forcarFim does the minimal cleanup without packets or
					// hooks.
					fim(cena, false);
				} catch (RuntimeException fim) {
					forcarFim(cena);
				}
			}
		}
	}

	/**
	 * Order matters: validity checks, attacker move, victim move, contacts, release, then the end
	 * check.
	 */
	private static void tick(Cena cena) {
		ServerPlayer atk = cena.atk;
		LivingEntity vit = cena.vit;
		if (atk.m_9236_().m_46472_() != cena.mundo
				|| !ChampionsRegionApi.isCombatAllowed(cena.atk, cena.vit)) {
			fim(cena, false);
			return;
		}
		// Elapsed time on the scene's own clock, real time or server ticks as chosen by rt.
		long decorrido = FightRealTime.now(cena.rt, atk.m_9236_()) - cena.t0;
		// Bodies are driven toward where the timeline will be after this tick's steps.
		int passos = Math.max(1, FightRealTime.steps(cena.rt));
		// Bodies aim one step ahead: with passos 1 and decorrido 10 they are steered to timeline
		// point 11.
		long decorridoAlvo = decorrido + passos;
		boolean alvoVivo = vit.m_6084_() && !vit.m_213877_() && vit.m_9236_() == atk.m_9236_();

		if (!atk.m_6084_() || atk.m_9232_() || atk.m_213877_()) {
			fim(cena, false);
			return;
		}
		// A victim lost before any contact cancels the scene; after one it plays out.
		if (!alvoVivo && !cena.acertou) {
			fim(cena, false);
			return;
		}
		if (levadoPorFora(cena)) {
			fim(cena, false);
			return;
		}

		int tipo = cena.tipo;
		Vec3 alvoAtk = FinisherMath.toWorld(cena.origem, cena.fx, cena.fz,
				FinisherMath.atkLocal(tipo, decorridoAlvo, cena.inicio));
		// Teleport when the target is further than 1.5 blocks per step; otherwise steer.
		double passoMax = 1.5 * passos;
		if (CombatGeometry.point(atk, atk.m_20182_(), alvoAtk)
				.m_82557_(atk.m_20182_()) > passoMax * passoMax) {
			CombatTeleport.move(atk, alvoAtk.f_82479_, alvoAtk.f_82480_, alvoAtk.f_82481_);
		} else {
			dirige(atk, alvoAtk);
		}
		float yaw = FinisherMath.yawToWorld(cena.fx, cena.fz, FinisherMath.atkYaw(tipo, decorridoAlvo, cena.inicio));
		atk.m_146922_(yaw);
		atk.m_5616_(yaw);
		atk.f_20883_ = yaw;

		// The victim is steered only before release, and its timeline point is clamped to SOLTA.
		if (alvoVivo && !cena.solto && decorrido < FinisherTimelines.SOLTA[tipo]) {
			long decorridoVitima = Math.min(decorridoAlvo, FinisherTimelines.SOLTA[tipo]);
			Vec3 alvoVit = FinisherMath.toWorld(cena.origem, cena.fx, cena.fz,
					FinisherMath.vitLocal(tipo, decorridoVitima));
			dirige(vit, alvoVit);
			float yawVit = FinisherMath.yawToWorld(cena.fx, cena.fz, FinisherMath.vitYaw(tipo, decorridoVitima));
			vit.m_146922_(yawVit);
			vit.m_5616_(yawVit);
			vit.f_20883_ = yawVit;
		}

		FinisherTimelines.Contato[] contatos = FinisherTimelines.CONTATOS[tipo];
		int lote = 0;
		// Contacts fire in order once their time has passed; a large time jump fires several in
		// one tick, each with its own lote step index.
		while (cena.proximo < contatos.length && contatos[cena.proximo].t() <= decorrido) {
			FinisherTimelines.Contato c = contatos[cena.proximo++];
			cena.acertou = true;
			if (!alvoVivo) {
				continue;
			}
			boolean forte = c.forca() == 2;
			double dano = c.dano() + (forte ? cena.guardado : 0.0);

			// A weak contact that would kill is banked and delivered with the next strong one.
			if (!forte && mataria(atk, vit, cena.razao * dano)) {
				cena.guardado += c.dano();
				continue;
			}
			if (forte)
				cena.guardado = 0.0;
			// aplicando lets onAttack pass this hit; the finally block clears it and closes the
			// gateway step and lineage call even if the hit throws.
			aplicando = true;
			LinhagemServico.finalizacaoContato(atk, vit, forte, true);
			ChampionsCombatDamageGateway.step(lote++);
			try {
				ChampionsCombatService.finisherHit(atk, vit, cena.razao * dano);
			} finally {
				ChampionsCombatDamageGateway.endStep();
				aplicando = false;
				LinhagemServico.finalizacaoContato(atk, vit, forte, false);
			}
		}

		// Runs once; gravity is restored and the victim is launched by SOLTA_VEL rotated into
		// world space.
		if (!cena.solto && decorrido >= FinisherTimelines.SOLTA[tipo]) {
			cena.solto = true;
			if (vit.m_6084_() && !vit.m_213877_() && vit.m_9236_() == atk.m_9236_()) {
				vit.m_20242_(cena.vitGrav);
				ChampionsPostureService.thawBrokenMob(vit);
				double[] sv = FinisherTimelines.SOLTA_VEL[tipo];
				// In the air, the "dragao" finisher launches the victim down instead.
				double vy = cena.noAlto && sv[1] > -1.0 && "dragao".equals(FinisherTimelines.IDS[tipo]) ? -2.4
						: sv[1];
				HitReactions.launch(vit, atk,
						FinisherMath.dirToWorld(cena.fx, cena.fz, sv[0], vy, sv[2]));
				// The victim is released: open a pursuit window for the attacker.
				try {
					ChampionsCombatService.openPursuitWindow(atk, vit,
							ChampionsCombatStateS2C.Kind.MELEE_CLASH,
							null);
				} catch (RuntimeException e) {
					aviso("finisher pursuit window", e);
				}
			}
		}

		// Reaching DUR ends the scene as completed.
		if (decorrido >= FinisherTimelines.DUR[tipo]) {
			fim(cena, true);
		}
	}

	/** Whether either body was taken off the scripted path by something else. */
	private static boolean levadoPorFora(Cena cena) {
		// The attacker is checked against its full path, the victim only until release. A removed
		// victim counts only on a dimension change, and a dead one never counts.
		if (!pertoDoCaminho(cena, cena.atk.m_20182_(), true)) return true;
		if (cena.solto) return false;
		if (cena.vit.m_213877_()) return cena.vit.m_146911_() == Entity.RemovalReason.CHANGED_DIMENSION;
		if (!cena.vit.m_6084_()) {
			return false;
		}
		if (cena.vit.m_9236_() != cena.atk.m_9236_()) return true;
		return !pertoDoCaminho(cena, cena.vit.m_20182_(), false);
	}

	private static boolean pertoDoCaminho(Cena cena, Vec3 mundo, boolean atacante) {
		// Scans every timeline unit from 0 to the duration, not just the current time, and returns
		// true on the first point within 5 blocks (25 squared).
		Vec3 ref = CombatGeometry.point(cena.atk, cena.origem, mundo);
		int duracao = atacante ? FinisherTimelines.DUR[cena.tipo] : FinisherTimelines.SOLTA[cena.tipo];
		double tolerancia = FORA_DA_CENA * FORA_DA_CENA;
		for (int t = 0; t <= duracao; t++) {
			Vec3 local = atacante
					? FinisherMath.atkLocal(cena.tipo, t, cena.inicio)
					: FinisherMath.vitLocal(cena.tipo, t);
			if (FinisherMath.toWorld(cena.origem, cena.fx, cena.fz, local).m_82557_(ref) <= tolerancia) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same finisher clock used by the windows.
	 */
	private static long relogio(Level level) {
		return FightRealTime.now(FightRealTime.Scene.FINISHER, level);
	}

	private static void dirige(LivingEntity alvo, Vec3 destino) {
		// Mobs passing the m_21525_ check are placed directly; other bodies have gravity turned
		// off and are pushed by the remaining offset.
		if (alvo instanceof Mob mob && mob.m_21525_()) {
			alvo.m_6034_(destino.f_82479_, destino.f_82480_, destino.f_82481_);
			alvo.m_183634_();
			return;
		}
		alvo.m_20242_(true);
		Vec3 delta = CombatGeometry
				.point(alvo, alvo.m_20182_(), destino).m_82546_(alvo.m_20182_());
		KnockbackHelper.apply(alvo, delta);
		alvo.m_183634_();
	}

	/** Ends the attacker's scene as completed once the victim has been released. */
	public static void yieldToPursuit(ServerPlayer atk) {
		// Only after release; ending here counts as completed, so the completion hook runs.
		Cena cena = atk == null ? null : CENAS.get(atk.m_20148_());
		if (cena == null || !cena.solto) return;
		try {
			fim(cena, true);
		} catch (RuntimeException e) {
			forcarFim(cena);
		}
	}

	/** Cancels every scene in which this entity takes part. */
	public static void interrupt(LivingEntity ator) {
		// Iterates a copy because fim removes from CENAS; each scene involving the entity ends as
		// cancelled.
		for (Cena cena : new ArrayList<>(CENAS.values())) {
			if (cena.atk != ator && cena.vit != ator) continue;
			try {
				fim(cena, false);
			} catch (RuntimeException e) {
				forcarFim(cena);
			}
		}
	}

	/** A body owned by another fight scene must not be taken by a finisher. */
	private static boolean outraCena(LivingEntity alvo) {
		try {
			// Four other scene systems are consulted.
			return PursuitIntercept.active(alvo) || ZanzokenDefense.active(alvo)
					|| HeavyCine.active(alvo) || ArmasServico.emCena(alvo);
		} catch (RuntimeException e) {
			// On failure, treat the body as reserved.
			return true;
		}
	}

	private static void forcarFim(Cena cena) {
		// The (key, value) removal makes this run at most once per scene and skip a scene already
		// ended. No packet or hook is sent, and the victim's velocity is left alone.
		if (!CENAS.remove(cena.atk.m_20148_(), cena)) {
			return;
		}
		NA_CENA.remove(cena.atk.m_20148_());
		NA_CENA.remove(cena.vit.m_20148_());
		ChampionsCombatCoordinator.releaseSession(cena.sessao);
		cena.atk.m_20242_(cena.atkGrav);
		if (!cena.solto) {
			cena.vit.m_20242_(cena.vitGrav);
		}
	}

	private static void aviso(String onde, RuntimeException e) {
		// Only the first failure through here is logged.
		if (avisou) {
			return;
		}
		avisou = true;
		LogUtils.getLogger()
				.warn("[Champions] {} failed: {}", onde, e.toString());
	}

	private static void fim(Cena cena, boolean completa) {
		// Removing by key and value makes repeated calls no-ops.
		if (!CENAS.remove(cena.atk.m_20148_(), cena)) {
			return;
		}
		// The completion hook runs before the locks are released.
		if (completa) SintoniaGanchos.finalizacao(cena.atk, cena.vit);
		NA_CENA.remove(cena.atk.m_20148_());
		NA_CENA.remove(cena.vit.m_20148_());
		ChampionsCombatCoordinator.releaseSession(cena.sessao);
		cena.atk.m_20242_(cena.atkGrav);
		cena.atk.m_20256_(Vec3.f_82478_);
		cena.atk.f_19864_ = true;
		// A released victim already had its gravity restored at release; a dead one is left as is.
		if (!cena.solto && cena.vit.m_6084_()) {
			cena.vit.m_20242_(cena.vitGrav);
		}
		// 5 = completed, 4 = cancelled; sent with the attacker's current position and yaw.
		enviar(cena, completa ? 5 : 4, cena.tipo, 0, cena.atk.m_20182_(), cena.atk.m_146908_());
	}

	private static void enviar(Cena cena, int evento, int tipo, int extra, Vec3 posicao, float yaw) {
		UUID sessao = cena.sessao;
		int atk = cena.atk.m_19879_();
		int vit = cena.vit.m_19879_();
		// START always sends 0; the first later event sends 1.
		int serial = evento == 3 ? 0 : ++cena.serial;
		FightNet.send(new FightSceneS2C(11, sessao, evento, atk, vit, tipo, extra, serial, posicao, yaw),
				cena.atk, cena.vit);
	}

	// ======================================================================
	// Barreiras
	// ======================================================================

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onAttack(LivingAttackEvent evento) {
		// HIGHEST priority, so the cancel happens before other listeners. Both the hit body and
		// the causing entity are checked.
		if (aplicando || NA_CENA.isEmpty()) {
			return;
		}
		if (evento.getEntity().m_9236_().m_5776_()) {
			return;
		}
		if (NA_CENA.contains(evento.getEntity().m_20148_())) {
			evento.setCanceled(true);
			return;
		}
		Entity agressor = evento.getSource().m_7639_();
		if (agressor != null && NA_CENA.contains(agressor.m_20148_())) {
			evento.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent evento) {
		// Ends as cancelled every scene in which the leaving player is either side.
		UUID uuid = evento.getEntity().m_20148_();
		JANELAS.remove(uuid);
		// USADAS is keyed on the victim: a victim that logs out must not keep its single-use mark.
		USADAS.remove(uuid);
		for (Cena cena : new ArrayList<>(CENAS.values())) {
			if (cena.atk.m_20148_().equals(uuid) || cena.vit.m_20148_().equals(uuid)) {
				fim(cena, false);
			}
		}
	}

	@SubscribeEvent
	public static void onStopping(ServerStoppingEvent evento) {
		// Each scene is ended as cancelled; then all shared state is cleared, so nothing carries
		// into the next server start.
		for (Cena cena : new ArrayList<>(CENAS.values())) {
			try {
				fim(cena, false);
			} catch (RuntimeException e) {
				// At least restore both bodies' gravity.
				cena.atk.m_20242_(cena.atkGrav);
				cena.vit.m_20242_(cena.vitGrav);
			}
		}
		CENAS.clear();
		NA_CENA.clear();
		JANELAS.clear();
		USADAS.clear();
		SEGURAR.clear();
	}
}
