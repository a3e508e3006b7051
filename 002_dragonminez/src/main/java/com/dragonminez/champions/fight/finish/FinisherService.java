package com.dragonminez.champions.fight.finish;

import com.dragonminez.champions.api.event.ChampionsPostureBreakEvent;
import com.dragonminez.champions.api.event.ChampionsPostureRecoveredEvent;
import com.dragonminez.champions.api.region.ChampionsRegionApi;
import com.dragonminez.champions.armas.integracao.ArmasCompat;
import com.dragonminez.champions.armas.servidor.ArmasServico;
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

	private FinisherService() {}

	/**
	 * quebrou is the id of the entity that broke the guard, and ate is the window's end on the
	 * scene clock.
	 */
	private record Janela(int quebrou, long ate, UUID sessao, boolean guarda,
			ResourceKey<Level> mundo) {}

	/**
	 * A Cena is one finisher in progress, stored by attacker. The gravity values stored here are
	 * restored when it ends.
	 */
	private static final class Cena {
		final ServerPlayer atk;
		final LivingEntity vit;
		final int i;
		final UUID sessao;
		final long t0;
		final Vec3 origem;
		final Vec3 inicio;
		final double fx;
		final double fz;
		final double razao;
		final boolean atkGrav;
		final boolean vitGrav;
		final boolean noAlto;
		/** Mundo onde a cena começou. */
		final ResourceKey<Level> mundo;
		/** Yaw da direção da cena, enviado no pacote de início. */
		final float yawCena;
		/** Se a cena de finalização roda em tempo real. */
		final boolean rt = FightRealTime.Scene.FINISHER.realTime();
		/** Próximo contato a aplicar (na ordem da timeline). */
		int proximo;
		/** A vítima já foi solta. */
		boolean solto;
		/** Já passou de ao menos um contato. */
		boolean acertou;
		/** Dano guardado dos contatos que matariam, somado ao contato final. */
		double guardado;
		/** Número de sequência dos pacotes desta cena. */
		int serial;

		Cena(ServerPlayer atk, LivingEntity vit, int i, UUID sessao, long t0,
				Vec3 origem, double fx, double fz, double razao, boolean noAlto) {
			this.atk = atk;
			this.vit = vit;
			this.i = i;
			this.sessao = sessao;
			this.t0 = t0;
			this.origem = origem;
			this.fx = fx;
			this.fz = fz;
			this.razao = razao;
			this.noAlto = noAlto;
			this.inicio = FinisherMath.toLocal(origem, fx, fz,
					CombatGeometry.point(atk, origem, atk.m_20182_()));
			this.atkGrav = atk.m_20068_();
			this.vitGrav = vit.m_20068_();
			this.yawCena = (float) Math.toDegrees(Math.atan2(-fx, fz));
			this.mundo = atk.m_9236_().m_46472_();
		}
	}

	/** Janelas de finalização abertas, por vítima. */
	private static final Map<UUID, Janela> JANELAS = new HashMap<>();
	/** Cenas rodando, por agressor. */
	private static final Map<UUID, Cena> CENAS = new HashMap<>();
	/** Entidades em cena agora (agressor e vítima). */
	private static final Set<UUID> NA_CENA = new HashSet<>();
	/**
	 * Vítimas já finalizadas neste quebra. A marca cai quando a postura se
	 * recupera ({@code onRecovered}) ou quando a vítima some.
	 */
	private static final Map<UUID, LivingEntity> USADAS = new HashMap<>();
	/** Se a primeira falha já foi registrada. */
	private static boolean avisou;
	/** Alvos quebrados segurados no fim deste tick. */
	private static final List<LivingEntity> SEGURAR = new ArrayList<>();
	/** Aplicando o dano do próprio contato (o ataque não é cancelado). */
	private static boolean aplicando;
	/** Distância máxima até o caminho da cena. */
	private static final double FORA_DA_CENA = 5.0;

	// Atuação ──────────────────────────────────────────────────────────────

	/** Está em uma cena de finalização agora? */
	public static boolean active(Entity e) {
		return e != null && NA_CENA.contains(e.m_20148_());
	}

	/** Já foi finalizado neste quebra? */
	public static boolean usada(LivingEntity e) {
		return e != null && USADAS.containsKey(e.m_20148_());
	}

	/** Marca como já finalizado neste quebra. */
	public static void marcarUsada(LivingEntity e) {
		if (e != null && !e.m_9236_().m_5776_()) USADAS.put(e.m_20148_(), e);
	}

	// Janela ───────────────────────────────────────────────────────────────

	/** Postura quebrada ou janela de guarda aberta? */
	public static boolean broken(LivingEntity e) {
		if (e == null) return false;
		if (ChampionsPostureService.isBroken(e)) return true;
		// A guard window counts only in the same dimension, before its end tick, and while the
		// entity still has STUN. Posture breaks are accepted without a window.
		Janela j = JANELAS.get(e.m_20148_());
		return j != null && j.guarda() && e.m_9236_().m_46472_() == j.mundo()
				&& relogio(e.m_9236_()) <= j.ate() && e.m_21023_(MainEffects.STUN.get());
	}

	@SubscribeEvent
	public static void onBreak(ChampionsPostureBreakEvent event) {
		LivingEntity v = event.target();
		if (v == null || v.m_9236_().m_5776_()) return;
		abrir(v, event.attacker(), event.stunTicks(), false);
	}

	/** Quebra de guarda: avisa as armas e abre a janela de finalização. */
	public static void guardBroken(LivingEntity v, int stunTicks) {
		if (v == null || v.m_9236_().m_5776_()) return;
		ArmasCompat.quebraDeGuarda(v, stunTicks);
		abrir(v, null, stunTicks, true);
	}

	private static void abrir(LivingEntity v, LivingEntity quem,
			int stun, boolean guarda) {
		// Uma falha aqui só é registrada, sem propagar.
		try {
			abrirJa(v, quem, stun, guarda);
		} catch (RuntimeException e) {
			aviso("break window", e);
		}
	}

	private static void abrirJa(LivingEntity v, LivingEntity quem,
			int stun, boolean guarda) {
		// Em cena não reabre.
		if (NA_CENA.contains(v.m_20148_())) return;
		if (!LinhagemServico.podeSerFinalizado(v, quem)) return;
		// Um novo quebra libera a marca do anterior.
		USADAS.remove(v.m_20148_());
		// The window lasts at least 1 tick even with zero or negative stun. quebrou is -1 when
		// there is no attacker.
		int ticks = Math.max(1, stun);
		// Each window has its own random session id, used by the open (1) and close (2) packets.
		Janela j = new Janela(quem == null ? -1 : quem.m_19879_(),
				relogio(v.m_9236_()) + ticks, UUID.randomUUID(), guarda,
				v.m_9236_().m_46472_());
		JANELAS.put(v.m_20148_(), j);
		// Fora de outra cena de combate: segura o alvo no lugar.
		if (!ChampionsCombatCoordinator.isBusy(v.m_20148_())) {
			HitReactions.suppress(v, 2);
			HitReactions.release(v);
			SEGURAR.add(v);
		}
		FightNet.send(new FightSceneS2C(11, j.sessao(), 1,
				v.m_19879_(), j.quebrou(), ticks, 0, 0, v.m_20182_(), v.m_146908_()), v, null);
	}

	@SubscribeEvent
	public static void onRecovered(ChampionsPostureRecoveredEvent event) {
		LivingEntity v = event.target();
		if (v == null || v.m_9236_().m_5776_()) return;
		// Recuperou: libera a marca e fecha a janela.
		USADAS.remove(v.m_20148_());
		// The close packet is skipped while the victim is in a scene, because comecar already
		// removed the window there.
		Janela j = JANELAS.remove(v.m_20148_());
		// Em cena o fim da janela não é avisado.
		if (j != null && !NA_CENA.contains(v.m_20148_())) {
			FightNet.send(new FightSceneS2C(11, j.sessao(), 2,
					v.m_19879_(), j.quebrou(), 0, 0, 1, v.m_20182_(), v.m_146908_()), v, null);
		}
	}

	// Início ───────────────────────────────────────────────────────────────

	/**
	 * Tenta começar uma finalização contra um dos alvos.
	 *
	 * @return {@code true} se a cena começou.
	 */
	public static boolean tryStart(ServerPlayer atk, List<LivingEntity> alvos) {
		if (atk == null || alvos == null || alvos.isEmpty()) return false;
		if (NA_CENA.contains(atk.m_20148_()) || !atk.m_6084_()) return false;
		// Não começa se o agressor já está em outra cena.
		if (outraCena(atk)) return false;
		if (!ChampionsRegionApi.isCombatAllowed(atk)) return false;
		// As armas podem ceder a finalização de punho.
		if (ArmasCompat.finalDePunhoCede(atk)) return false;
		LivingEntity vit = null;
		for (LivingEntity e : alvos) {
			if (e == null || e == atk || !e.m_6084_() || e.m_213877_()) continue;
			if (NA_CENA.contains(e.m_20148_()) || USADAS.containsKey(e.m_20148_())) continue;
			if (outraCena(e) || !broken(e)) continue;
			// The victim must be within 5.5 blocks. Only the first candidate that passes every
			// check is taken.
			if ((float) Math.sqrt(e.m_20280_(atk)) > 5.5) continue;
			if (!LinhagemServico.podeSerFinalizado(e, atk)) continue;
			if (!ChampionsInstanceService.canInteract(atk, e)
					|| !ChampionsRegionApi.isCombatAllowed(atk, e)) continue;
			vit = e;
			break;
		}
		if (vit == null) return false;

		// Timeline escolhida pela tecla.
		int tecla = Mth.m_14045_(FightInputs.take(atk, 11, 10, 0),
				0, FinisherTimelines.POR_TECLA.length - 1);
		// The key is clamped into the POR_TECLA range.
		int i = FinisherTimelines.POR_TECLA[tecla];

		ServerLevel level = atk.m_284548_();
		Vec3 o = vit.m_20182_();
		Vec3 relative = CosmosEntityGeometry.delta(vit, atk);
		double dx = relative.f_82479_;
		double dz = relative.f_82481_;
		double h = Math.hypot(dx, dz);
		// Bem em cima: usa a direção do olhar.
		double fx;
		double fz;
		// When the two are almost on top of each other (under 0.05 apart horizontally), the
		// attacker's yaw gives the direction. Yaw 0 gives fx = 0, fz = -1.
		if (h < 0.05) {
			double y = Math.toRadians(atk.m_146908_());
			fx = Math.sin(y);
			fz = -Math.cos(y);
		} else {
			fx = dx / h;
			fz = dz / h;
		}

		// Sem ki para uma timeline de ki: cai na timeline padrão.
		if (FinisherTimelines.KI[i] && !ki(atk, false)) i = FinisherTimelines.POR_TECLA[0];

		// Sem espaço: tenta a timeline padrão; sem espaço nela também, desiste.
		if (!espaco(level, atk, vit, i, o, fx, fz)) {
			// A ki timeline without ki, or one with no space, falls back to POR_TECLA[0]. If that
			// also has no space, the start is refused.
			if (i == FinisherTimelines.POR_TECLA[0]
					|| !espaco(level, atk, vit, FinisherTimelines.POR_TECLA[0], o, fx, fz)) {
				return false;
			}
			i = FinisherTimelines.POR_TECLA[0];
		}

		UUID sessao = UUID.randomUUID();
		// Both entities are claimed under one new session. If the coordinator refuses, nothing has
		// changed yet.
		if (!ChampionsCombatCoordinator.tryAcquire(
				List.of(atk.m_20148_(), vit.m_20148_()),
				ChampionsCombatCoordinator.State.CINEMATIC_SKILL, sessao)) {
			return false;
		}

		ChampionsAirborneStun.cancel(atk);
		ChampionsAirborneStun.cancel(vit);
		HitReactions.release(atk);
		HitReactions.release(vit);
		// Guarda a gravidade de antes para desfazer se a partida falhar.
		boolean atkGrav = atk.m_20068_();
		boolean vitGrav = vit.m_20068_();
		// A failure in comecar undoes the maps, the session and gravity.
		try {
			return comecar(level, atk, vit, i, sessao, o, fx, fz);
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

	/** Monta a cena com a timeline escolhida e avisa os clientes. */
	private static boolean comecar(ServerLevel level, ServerPlayer atk, LivingEntity vit,
			int i, UUID sessao, Vec3 o, double fx, double fz) {
		// Paga o ki agora.
		if (FinisherTimelines.KI[i]) ki(atk, true);
		// No alto: chão a mais de 2 blocos abaixo.
		boolean noAlto = chao(level, o) < o.f_82480_ - 2.0;
		// noAlto is fixed at the start and only changes the victim's launch on the "dragao"
		// timeline.
		Cena c = new Cena(atk, vit, i, sessao, relogio(level), o, fx, fz, razao(atk, vit), noAlto);
		CENAS.put(atk.m_20148_(), c);
		NA_CENA.add(atk.m_20148_());
		NA_CENA.add(vit.m_20148_());
		JANELAS.remove(vit.m_20148_());
		USADAS.put(vit.m_20148_(), vit);
		HeavyAttack.discard(atk);
		HitReactions.suppress(vit, FightRealTime.serverTicks(
				c.rt, FinisherTimelines.SOLTA[i] + 2));
		// A postura fica quebrada até depois da soltura.
		ChampionsPostureService.holdBroken(vit, level.m_46467_()
				+ FightRealTime.serverTicks(c.rt,
						FinisherTimelines.SOLTA[i] + 10));
		// A vítima fica atordoada até depois da soltura.
		vit.m_7292_(new MobEffectInstance(MainEffects.STUN.get(),
				FightRealTime.serverTicks(c.rt,
						FinisherTimelines.SOLTA[i] + 10), 0, false, false, true));
		atk.m_20242_(true);
		vit.m_20242_(true);
		// Zera a velocidade dos dois.
		atk.m_20256_(Vec3.f_82478_);
		vit.m_20256_(Vec3.f_82478_);
		vit.f_19864_ = true;
		atk.f_19864_ = true;

		// Posição inicial local do agressor: x e y em 1/128 de bloco, 15 bits cada.
		int saida = Mth.m_14045_((int) Math.round(c.inicio.f_82479_ * 128.0), 0, 32767)
				| Mth.m_14045_((int) Math.round(c.inicio.f_82480_ * 128.0) + 16384, 0, 32767) << 15;
		// The packed value stores the attacker's local start at 1/128 block. X is in bits 0 to 14,
		// clamped to 0..32767, so about 0 to 256 blocks, and negatives become 0. Y is offset by
		// 16384 and stored in bits 15 to 29, about -128 to +128 blocks. Example: x = 2.5 gives
		// 320, and y = -1.0 gives 16256, so the result is 320 | 16256 << 15.
		enviar(c, 3, i, saida, o, c.yawCena);
		return true;
	}

	/** Desempacota a posição inicial local enviada em {@code extra}. */
	public static Vec3 saida(int extra) {
		// This is the inverse of the packing in comecar, with the same 1/128 scale and the same
		// 16384 offset. Z is always 0.
		return new Vec3((extra & 0x7FFF) / 128.0,
				((extra >>> 15 & 0x7FFF) - 16384) / 128.0, 0.0);
	}

	// Contatos ─────────────────────────────────────────────────────────────

	/**
	 * Multiplicador do dano dos contatos. Contra jogadores fica limitado para
	 * que um dano base valha no máximo 35% da vida máxima.
	 */
	private static double razao(ServerPlayer atk, LivingEntity vit) {
        // The multiplier starts at 9 and, against players, is capped so one base hit deals at most
        // 35% of max health. Example: max health 100 and base 10 give 0.35 * 100 / 10 = 3.5. Any
        // failure keeps the cap found so far, and the result never drops below 0.05.
        double r = 9.0;
        if (vit instanceof Player) try {
            BigDecimal base = ChampionsCombatService.finisherDamageExact(atk, vit);
            if (base != null && base.signum() > 0 && ChampionsExactHealthService.isExact(vit)) {
                BigDecimal max = ChampionsExactHealthService.maximum(vit);
                if (max != null) r = Math.min(r, max.multiply(BigDecimal.valueOf(0.35))
                        .divide(base, MathContext.DECIMAL64).doubleValue());
            } else {
                double b = Math.max(1.0, ChampionsCombatService.finisherDamage(atk, vit));
                r = Math.min(r, 0.35 * vit.m_21233_() / b);
            }
        } catch (RuntimeException ignored) {}
        return Math.max(0.05, r);
    }

    /** O dano do contato com esta razão mataria a vítima? */
    private static boolean mataria(ServerPlayer atk, LivingEntity vit, double ratio) {
        // This uses the exact values when both exist, otherwise the float health. A negative ratio
        // counts as 0, and any failure answers false, so the contact is applied.
        try {
            BigDecimal exato = ChampionsCombatService.finisherDamageExact(atk, vit);
            if (exato != null && ChampionsExactHealthService.isExact(vit)) {
                BigDecimal vida = ChampionsExactHealthService.current(vit);
                return vida != null && exato.multiply(
                        BigDecimal.valueOf(Math.max(0.0, ratio))).compareTo(vida) >= 0;
            }
            return ChampionsCombatService.finisherDamage(atk, vit)
                    * Math.max(0.0, ratio) >= vit.m_21223_();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Verifica (e, com {@code pagar}, cobra) 12% da energia máxima. */
    private static boolean ki(ServerPlayer atk, boolean pagar) {
        StatsData s = StatsProvider.get(StatsCapability.INSTANCE, atk).orElse(null);
        if (s == null) return false;
        if (atk.m_150110_().f_35937_) return true; // instabuild: gratuito
        // The cost is 12% of max energy, for example 120 when max energy is 1000. With pagar false
        // this only checks, so tryStart can test before comecar pays. Players with instabuild pass
        // without paying.
        float custo = (float) (s.getMaxEnergy() * 0.12);
        if (ChampionsExactHealthService.isExact(atk)) {
            BigDecimal c = BigDecimal.valueOf(custo);
            if (s.getResources().getCurrentEnergyExact().compareTo(c) < 0) return false;
            if (pagar) s.getResources().removeEnergyExact(c);
        } else {
            if (s.getResources().getCurrentEnergy() < custo) return false;
            if (pagar) s.getResources().removeEnergy(custo);
        }
        if (pagar) NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(atk), atk);
        return true;
    }

    /** A trajetória cabe sem colidir nesta direção? O agressor em toda a duração, a vítima até a soltura. */
    private static boolean espaco(ServerLevel level, ServerPlayer atk, LivingEntity vit,
            int i, Vec3 o, double fx, double fz) {
        Vec3 inicio = FinisherMath.toLocal(o, fx, fz,
                CombatGeometry.point(atk, o, atk.m_20182_()));
        // The path is sampled every 2 ticks, including tick 0. Boxes are grown by 0.05, and the
        // attacker's is also raised 0.2 off its base. The victim is checked only up to SOLTA.
        for (int u = 0; u <= FinisherTimelines.DUR[i]; u += 2) {
            Vec3 wa = FinisherMath.toWorld(o, fx, fz, FinisherMath.atkLocal(i, u, inicio));
            // Base da caixa levantada 0,2 para não tocar o chão.
            AABB caixa = atk.m_20191_().m_82383_(wa.m_82546_(atk.m_20182_())).m_82406_(0.05);
            caixa = new AABB(caixa.f_82288_, caixa.f_82289_ + 0.2, caixa.f_82290_,
                    caixa.f_82291_, caixa.f_82292_, caixa.f_82293_);
            if (!level.m_45756_(atk, caixa)) return false;
            if (u <= FinisherTimelines.SOLTA[i]) {
                Vec3 wv = FinisherMath.toWorld(o, fx, fz, FinisherMath.vitLocal(i, u));
                if (!level.m_45756_(vit,
                        vit.m_20191_().m_82383_(wv.m_82546_(vit.m_20182_())).m_82406_(0.05))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Altura do chão até 8 blocos abaixo de {@code p}; sem chão, 64 abaixo. */
    private static double chao(ServerLevel level, Vec3 p) {
        HitResult hit = level.m_45547_(new ClipContext(p.m_82520_(0, 0.5, 0),
                p.m_82520_(0, -8, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
        // With no hit within 8 blocks below, the ground is reported 64 below, so comecar treats
        // the scene as high up.
        return hit.m_6662_() == HitResult.Type.MISS ? p.f_82480_ - 64 : hit.m_82450_().f_82480_;
    }

    // Relógio ──────────────────────────────────────────────────────────────

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // This runs at LOWEST priority in the END phase, so holds and cleanups come after other
        // tick handlers.
        if (event.phase != TickEvent.Phase.END) return;

        if (!SEGURAR.isEmpty()) try {
			for (LivingEntity v : SEGURAR) {
				if (!v.m_6084_() || v.m_213877_() || NA_CENA.contains(v.m_20148_())) continue;
				if (ChampionsAirborneStun.isSuspended(v)) continue;
				// Anula o movimento horizontal e a subida; a queda continua.
				Vec3 m = v.m_20184_();
				KnockbackHelper.apply(v, new Vec3(0, Math.min(0, m.f_82480_), 0));
			}
		} catch (RuntimeException e) {
			aviso("break hold", e);
		} finally {
			// SEGURAR is always emptied, even after a failure, so each hold applies for a single
			// tick only.
			SEGURAR.clear();
		}

		// Remove janelas vencidas ou de mundos que não existem mais.
		if (!JANELAS.isEmpty()) {
			JANELAS.values().removeIf(j -> {
				ServerLevel l = event.getServer().m_129880_(j.mundo());
				// Windows are kept for 40 ticks past their end and dropped at once when their
				// dimension is no longer loaded.
				return l == null || j.ate() + 40 < relogio(l);
			});
		}

		// Solta a marca de quem sumiu, morreu ou recuperou a postura fora de cena.
		if (!USADAS.isEmpty()) USADAS.values().removeIf(e -> e.m_213877_()
				|| !e.m_6084_()
				|| (!NA_CENA.contains(e.m_20148_()) && !ChampionsPostureService.isBroken(e)));

		if (CENAS.isEmpty()) return;
		// The loop runs over a copy, because fim removes entries from CENAS while it iterates.
		// When fim fails, forcarFim still releases the maps, the session and gravity.
		for (Cena c : new ArrayList<>(CENAS.values())) {
			// Cada cena isolada: uma falha não interrompe as outras.
			try {
				tick(c);
			} catch (RuntimeException e) {
				LogUtils.getLogger().warn(
						"[Champions] finisher {} failed: {}", c.sessao, e.toString());
				try {
					fim(c, false);
				} catch (RuntimeException again) {
					// fim() falhou: fecha o que sobrou.
					forcarFim(c);
				}
			}
		}
	}

	/** Avança uma cena. */
	private static void tick(Cena c) {
		// Mudou de mundo ou o combate não é permitido: encerra.
		if (c.atk.m_9236_().m_46472_() != c.mundo
				|| !ChampionsRegionApi.isCombatAllowed(c.atk, c.vit)) {
			fim(c, false);
			return;
		}
		// u counts from t0 on the scene clock, in real time when rt is set, otherwise in server
		// ticks.
		long u = FightRealTime.now(c.rt, c.atk.m_9236_()) - c.t0;
		int n = Math.max(1, FightRealTime.steps(c.rt));
		// Movement aims at the pose one step ahead (ua), so the entity reaches it by the next
		// tick. Contacts and the release still use the current time u.
		long ua = u + n; // um passo à frente
		boolean vitViva = c.vit.m_6084_() && !c.vit.m_213877_()
				&& c.vit.m_9236_() == c.atk.m_9236_();
		if (!c.atk.m_6084_() || c.atk.m_9232_() || c.atk.m_213877_()) {
			fim(c, false);
			return;
		}
		// Sem vítima e sem nenhum contato ainda: encerra.
		if (!vitViva && !c.acertou) {
			fim(c, false);
			return;
		}

		// Agressor ou vítima levados para longe do caminho: encerra.
		if (levadoPorFora(c)) {
			fim(c, false);
			return;
		}

		int i = c.i;
		float ya;

		// Agressor na trajetória.
		Vec3 wa = FinisherMath.toWorld(c.origem, c.fx, c.fz,
				FinisherMath.atkLocal(i, ua, c.inicio));
		// Longe demais do ponto (mais de 1,5 bloco por passo): teleporta; senão conduz.
		if (CombatGeometry.point(c.atk, c.atk.m_20182_(), wa).m_82557_(c.atk.m_20182_())
				> 2.25 * n * n) {
			// The check compares squared distance with 2.25 * n * n, which is 1.5 * n blocks. With
			// n = 2, a gap over 3 blocks teleports and anything closer is steered by velocity.
			CombatTeleport.move(c.atk, wa.f_82479_, wa.f_82480_, wa.f_82481_);
		} else {
			dirige(c.atk, wa);
		}
		ya = FinisherMath.yawToWorld(c.fx, c.fz, FinisherMath.atkYaw(i, ua, c.inicio));
		c.atk.m_146922_(ya);
		c.atk.m_5616_(ya);
		c.atk.f_20883_ = ya;

		// Vítima na trajetória até a soltura.
		if (vitViva && !c.solto && u < FinisherTimelines.SOLTA[i]) {
			// The victim's pose is clamped at SOLTA, so it never samples the path past the
			// release.
			long uv = Math.min(ua, FinisherTimelines.SOLTA[i]);
			Vec3 wv = FinisherMath.toWorld(c.origem, c.fx, c.fz, FinisherMath.vitLocal(i, uv));
			dirige(c.vit, wv);
			float yv = FinisherMath.yawToWorld(c.fx, c.fz, FinisherMath.vitYaw(i, uv));
			c.vit.m_146922_(yv);
			c.vit.m_5616_(yv);
			c.vit.f_20883_ = yv;
		}

		// Contatos devidos ─────────────────────────────────────────────────
		FinisherTimelines.Contato[] cs = FinisherTimelines.CONTATOS[i];
		int passo = 0;
		while (c.proximo < cs.length && cs[c.proximo].t() <= u) {
			FinisherTimelines.Contato k = cs[c.proximo++];
			c.acertou = true;
			if (!vitViva) continue; // sem vítima: só avança, sem dano
			// Contacts due by u are all applied in this loop, so after a time jump several run in
			// one tick. A normal contact whose scaled damage would kill is not applied: its damage
			// is added to guardado. Only a strength-2 contact applies it, and it also resets
			// guardado to zero.
			boolean fin = k.forca() == 2;
			double parte = k.dano() + (fin ? c.guardado : 0.0);
			// Um contato comum que mataria guarda o dano para o contato final.
			if (!fin && mataria(c.atk, c.vit, c.razao * parte)) {
				c.guardado += k.dano();
				continue;
			}
			if (fin) c.guardado = 0.0;
			// While aplicando is set, onAttack lets the contact's own damage through. The finally
			// block clears it and closes the gateway step even if finisherHit throws, so later
			// attacks are cancelled again.
			aplicando = true;
			LinhagemServico.finalizacaoContato(c.atk, c.vit, fin, true);
			// passo counts only the contacts applied in this tick, starting at 0. Contacts skipped
			// for lethality do not use up a step number.
			ChampionsCombatDamageGateway.step(passo++);
			try {
				ChampionsCombatService.finisherHit(c.atk, c.vit, c.razao * parte);
			} finally {
				ChampionsCombatDamageGateway.endStep();
				aplicando = false;
				LinhagemServico.finalizacaoContato(c.atk, c.vit, fin, false);
			}
		}

		// Soltura ──────────────────────────────────────────────────────────
		if (!c.solto && u >= FinisherTimelines.SOLTA[i]) {
			c.solto = true;
			if (c.vit.m_6084_() && !c.vit.m_213877_()
					&& c.vit.m_9236_() == c.atk.m_9236_()) {
				// Devolve a gravidade e descongela antes de lançar.
				c.vit.m_20242_(c.vitGrav);
				ChampionsPostureService.thawBrokenMob(c.vit);
				// Na timeline "dragao" começada no alto, a vítima é lançada para baixo.
				double[] v = FinisherTimelines.SOLTA_VEL[i];
				// On "dragao" started high up, a launch whose vertical speed is above -1.0 is
				// replaced with -2.4 downward.
				double vy = c.noAlto && v[1] > -1.0 && "dragao".equals(FinisherTimelines.IDS[i])
						? -2.4
						: v[1];
				HitReactions.launch(c.vit, c.atk,
						FinisherMath.dirToWorld(c.fx, c.fz, v[0], vy, v[2]));
				// Abre a janela de perseguição depois da soltura.
				try {
					ChampionsCombatService.openPursuitWindow(c.atk, c.vit,
							ChampionsCombatStateS2C.Kind.MELEE_CLASH,
							null);
				} catch (RuntimeException e) {
					// Uma falha aqui não derruba a cena.
					aviso("finisher pursuit window", e);
				}
			}
		}

		// Fim de cena ──────────────────────────────────────────────────────
		if (u >= FinisherTimelines.DUR[i]) fim(c, true);
	}

	/**
	 * A cena foi desviada de fora? O agressor longe do caminho conta sempre; a
	 * vítima só até a soltura.
	 */
	private static boolean levadoPorFora(Cena c) {
		// The attacker is checked over the whole duration. The victim is checked only until
		// release. A dead victim never ends the scene here, and a removed one only does if it
		// changed dimension.
		if (!pertoDoCaminho(c, c.atk.m_20182_(), true)) return true;
		if (c.solto) return false;
		// Removida: só conta se mudou de dimensão.
		if (c.vit.m_213877_()) return c.vit.m_146911_()
				== Entity.RemovalReason.CHANGED_DIMENSION;
		if (!c.vit.m_6084_()) return false; // morta: não conta
		if (c.vit.m_9236_() != c.atk.m_9236_()) return true; // outro mundo
		return !pertoDoCaminho(c, c.vit.m_20182_(), false);
	}

	/** {@code pos} está a até {@link #FORA_DA_CENA} blocos de algum ponto do caminho? */
	private static boolean pertoDoCaminho(Cena c, Vec3 pos, boolean atk) {
		pos = CombatGeometry.point(c.atk, c.origem, pos);
		int ate = atk ? FinisherTimelines.DUR[c.i] : FinisherTimelines.SOLTA[c.i];
		double max = FORA_DA_CENA * FORA_DA_CENA;
		// Every tick of the path is checked up to DUR or SOLTA. The limit is compared squared: 5
		// blocks gives 25.
		for (int k = 0; k <= ate; k++) {
			Vec3 local = atk
					? FinisherMath.atkLocal(c.i, k, c.inicio)
					: FinisherMath.vitLocal(c.i, k);
			if (FinisherMath.toWorld(c.origem, c.fx, c.fz, local).m_82557_(pos) <= max)
				return true;
		}
		return false;
	}

	/** Relógio da cena de finalização. */
	private static long relogio(Level level) {
		return FightRealTime.now(FightRealTime.Scene.FINISHER, level);
	}

	/**
	 * Leva a entidade ao ponto: mob sem IA é posicionado direto; os demais
	 * são movidos por velocidade, sem gravidade.
	 */
	private static void dirige(LivingEntity e, Vec3 alvo) {
		// Mobs without AI are placed directly. Everything else gets its gravity turned off again
		// on every call and is pushed by velocity. Fall distance is reset in both cases.
		if (e instanceof Mob m && m.m_21525_()) {
			e.m_6034_(alvo.f_82479_, alvo.f_82480_, alvo.f_82481_);
			e.m_183634_();
			return;
		}
		e.m_20242_(true); // sem gravidade no caminho
		KnockbackHelper.apply(e, CombatGeometry.point(e, e.m_20182_(), alvo).m_82546_(e.m_20182_()));
		e.m_183634_();
	}

	/** Encerra a cena do agressor para a perseguição, só depois da soltura. */
	public static void yieldToPursuit(ServerPlayer atk) {
		Cena c = atk == null ? null : CENAS.get(atk.m_20148_());
		if (c == null) return;
		// The scene is only handed to pursuit after release. Before that the call does nothing.
		if (!c.solto) return;
		try {
			fim(c, true);
		} catch (RuntimeException e) {
			forcarFim(c);
		}
	}

	// Plumbing ─────────────────────────────────────────────────────────────

	/** Encerra as cenas em que a entidade está. */
	public static void interrupt(LivingEntity entity) {
		for (Cena c : new ArrayList<>(CENAS.values())) {
			if (c.atk != entity && c.vit != entity) continue;
			try {
				fim(c, false);
			} catch (RuntimeException e) {
				forcarFim(c);
			}
		}
	}

	/** Já está em outra cena (perseguição, zanzoken, heavy ou armas)? */
	private static boolean outraCena(LivingEntity e) {
		try {
			return PursuitIntercept.active(e) || ZanzokenDefense.active(e)
					|| HeavyCine.active(e) || ArmasServico.emCena(e);
		} catch (RuntimeException ex) {
			// If the check throws, the entity counts as busy, so no scene starts.
			return true; // na dúvida, trata como em cena
		}
	}

	/** Encerra sem avisar os clientes, para quando {@link #fim} falha. */
	private static void forcarFim(Cena c) {
		// This is the same idempotent removal as fim, but it leaves motion as it is and sends no
		// packet.
		if (!CENAS.remove(c.atk.m_20148_(), c)) return; // já encerrada
		NA_CENA.remove(c.atk.m_20148_());
		NA_CENA.remove(c.vit.m_20148_());
		ChampionsCombatCoordinator.releaseSession(c.sessao);
		c.atk.m_20242_(c.atkGrav);
		if (!c.solto) c.vit.m_20242_(c.vitGrav);
	}

	/** Registra só a primeira falha. */
	private static void aviso(String onde, RuntimeException e) {
		// avisou is never reset here, so only the first failure is logged and later ones go
		// unlogged.
		if (avisou) return;
		avisou = true;
		LogUtils.getLogger().warn("[Champions] {} failed: {}", onde, e.toString());
	}

	/** Encerra a cena e avisa os clientes; {@code ok} diz se terminou normalmente. */
	private static void fim(Cena c, boolean ok) {
		// remove(key, c) makes this idempotent and keeps it from closing a newer scene stored
		// under the same attacker. The packet goes out last, after the maps and the coordinator
		// session are already cleared.
		if (!CENAS.remove(c.atk.m_20148_(), c)) return;
		NA_CENA.remove(c.atk.m_20148_());
		NA_CENA.remove(c.vit.m_20148_());
		ChampionsCombatCoordinator.releaseSession(c.sessao);
		c.atk.m_20242_(c.atkGrav);
		// Para o agressor no lugar.
		c.atk.m_20256_(Vec3.f_82478_);
		c.atk.f_19864_ = true;
		// After release the victim's gravity was already restored at launch, so it is only
		// restored here if the scene ends before release.
		if (!c.solto && c.vit.m_6084_()) c.vit.m_20242_(c.vitGrav);
		if (ok) {
			// Event 5 means a normal end and 4 means an interruption. Both take the next serial
			// number.
			enviar(c, 5, c.i, 0, c.atk.m_20182_(), c.atk.m_146908_());
		} else {
			enviar(c, 4, c.i, 0, c.atk.m_20182_(), c.atk.m_146908_());
		}
	}

	/**
	 * Envia o evento da cena ao agressor e à vítima. O início leva sequência 0;
	 * os demais, o próximo número da cena.
	 */
	private static void enviar(Cena c, int evento, int value, int extra,
			Vec3 pos, float yaw) {
		// The start event (3) always carries sequence 0, and every later event increments serial
		// first, so the first one after the start is 1.
		FightNet.send(new FightSceneS2C(11, c.sessao, evento, c.atk.m_19879_(),
				c.vit.m_19879_(), value, extra, evento == 3 ? 0
						: ++c.serial,
				pos, yaw), c.atk, c.vit);
	}

	/**
	 * Cancela ataques a quem está em cena e de quem está em cena, exceto o
	 * dano do próprio contato.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onAttack(LivingAttackEvent event) {
		// HIGHEST priority cancels the attack before other handlers see it. Both hits on a scene
		// member and hits from one are cancelled.
		if (aplicando) return;
		if (NA_CENA.isEmpty()) return;
		if (event.getEntity().m_9236_().m_5776_()) return;
		if (NA_CENA.contains(event.getEntity().m_20148_())) {
			event.setCanceled(true);
			return;
		}
		Entity src = event.getSource().m_7639_();
		if (src != null && NA_CENA.contains(src.m_20148_())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		UUID id = event.getEntity().m_20148_();
		JANELAS.remove(id);
		USADAS.remove(id);
		// Encerra as cenas do jogador que saiu.
		for (Cena c : new ArrayList<>(CENAS.values())) {
			if (!c.atk.m_20148_().equals(id) && !c.vit.m_20148_().equals(id)) {
				continue;
			}
			fim(c, false);
		}
	}

	@SubscribeEvent
	public static void onStopping(ServerStoppingEvent event) {
		// fim is called first so clients are told. If it fails, only gravity is restored, then
		// every map is cleared.
		for (Cena c : new ArrayList<>(CENAS.values())) {
			try {
				fim(c, false);
			} catch (RuntimeException e) {
				// fim() falhou: só devolve a gravidade.
				c.atk.m_20242_(c.atkGrav);
				c.vit.m_20242_(c.vitGrav);
			}
		}
		CENAS.clear();
		NA_CENA.clear();
		JANELAS.clear();
		USADAS.clear();
		SEGURAR.clear();
	}
}
