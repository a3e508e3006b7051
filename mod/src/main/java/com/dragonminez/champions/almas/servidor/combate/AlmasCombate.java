/*
 * Runs a server-side soul combat system in which a player's summoned soul gains charge from combat
 * damage dealt and received. That charge pays for three moves: a Chamado requested by the client,
 * a Contra-golpe scheduled by a perfect dodge, and a Suspiro fired at low health. Accepted moves
 * are queued as Golpe records with an impact time on the combat clock. The END-phase server tick
 * then lands the ready ones through chegar, evaluates Suspiro for players hurt that tick, and runs
 * a once-per-second passe that rereads each player's soul from the source and decays charge.
 * Finally it sends state packets to players marked dirty. All state lives in static collections
 * keyed by player UUID, and limpar wipes them when the source changes or the server stops.
 */
package com.dragonminez.champions.almas.servidor.combate;

import com.dbchampions.core.api.model.alma.AlmaRegras;
import com.dbchampions.core.api.model.alma.AlmaView;
import com.dragonminez.champions.almas.comum.AlmaCombateConfig;
import com.dragonminez.champions.almas.comum.AlmaCombateRegras;
import com.dragonminez.champions.almas.comum.AlmaFamilia;
import com.dragonminez.champions.almas.comum.AlmaRecusa;
import com.dragonminez.champions.almas.comum.AlmaTetoAlvo;
import com.dragonminez.champions.almas.rede.AlmaChamadoS2C;
import com.dragonminez.champions.almas.rede.AlmaEstadoS2C;
import com.dragonminez.champions.almas.rede.AlmaPresencaS2C;
import com.dragonminez.champions.almas.servidor.AlmasExtensao;
import com.dragonminez.champions.api.bosses.ChampionsBossesApi;
import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatDamageGateway;
import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.combat.ChampionsStagger;
import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.combat.PercentHpGuard;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.regras.Acao;
import com.dragonminez.champions.regras.RegrasGate;
import com.dragonminez.common.init.MainDamageTypes;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.network.C2S.guard.ToggleThrottle;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ChampionsPostureService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/// Combate das almas no servidor: Chamado, Contra-golpe, Suspiro, carga, escudo
/// e a presença visual enviada aos clientes.
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class AlmasCombate {

	private AlmasCombate() {}

	/**
	 * Cooldown keys passed to fonte.marcarRecarga and fonte.recargaAte; the Contra and Suspiro
	 * keys also serve as the reason string given to ganharVinculo.
	 */
	public static final String RECARGA_CHAMADO = "chamado";
	public static final String RECARGA_SUSPIRO = "suspiro";
	public static final String RECARGA_CONTRA = "contra";

	/// Passo do gateway de dano usado pelos golpes da alma.
	private static final int PASSO_ALMA = 7;
	/**
	 * Prefixed to a soul definition to label its damage through the gateway's marcar and its
	 * posture hits in ferirPostura.
	 */
	public static final String ABILITY_PREFIXO = "almas:";
	/**
	 * Volatile so a swap made by usarFonte is seen by every thread; parou resets it to CORE.
	 */
	private static volatile AlmaFonte fonte = AlmaFonte.CORE;
	/**
	 * Created lazily by estado() and removed when the player logs out.
	 */
	private static final Map<UUID, Estado> ESTADOS = new HashMap<>();
	/**
	 * Pending strikes in insertion order; tick removes each one once the combat clock reaches its
	 * em.
	 */
	private static final List<Golpe> GOLPES = new ArrayList<>();
	/**
	 * Players whose state changed this tick; tick sends them an AlmaEstadoS2C at the end of the
	 * tick and then empties the set.
	 */
	private static final Set<UUID> SUJOS = new HashSet<>();
	/**
	 * Players who took damage this tick; tick runs avaliarSuspiro for each of them, then clears
	 * the set.
	 */
	private static final Set<UUID> SUSPIRO = new HashSet<>();
	/**
	 * Tracks repeated PvP soul hits per target; golpear passes the factor it returns to tetoPvp.
	 */
	private static final AlmaTetoAlvo TETO = new AlmaTetoAlvo();
	/**
	 * Cache from soul definition to {model, texture}, filled by visual and emptied by limpar.
	 */
	private static final Map<String, String[]> VISUAL = new HashMap<>();
	/// Distingue o golpe que a própria alma causou de um golpe novo do jogador.
	private static final ThreadLocal<boolean[]> DENTRO = ThreadLocal.withInitial(() -> new boolean[1]);
	/**
	 * Combat-clock time of the next passe; setting it to zero forces a pass on the next tick.
	 */
	private static long proximoPasse;
	/**
	 * Time of the previous passe, used to compute the decay step; zero means there has been no
	 * pass yet.
	 */
	private static long ultimoPasse;
	/**
	 * Shared by ligado and tick, so each of them logs its first failure only once.
	 */
	private static boolean avisou;
	static Predicate<LivingEntity> avisoDeTeste; // null em produção.

	///  Estado  ///

	static final class Estado {
		/**
		 * Charge spent by the Chamado and the Contra-golpe; enviar sends it quantized to 1/64
		 * steps.
		 */
		float carga;
		/**
		 * Times of the last charge gain from dealing and from receiving damage, compared against
		 * cargaIntervaloMs; ultimaLuta drives decay in passe.
		 */
		long ganhoDado, ganhoRecebido, ultimaLuta;
		/**
		 * Last entity the player hit and last entity that hit the player; viva forgets each one
		 * once its time below exceeds memoriaAlvoSegundos.
		 */
		UUID bateu, apanhou;
		long bateuEm, apanhouEm;
		/// Alma chamada, lida da fonte em atualizar.
		AlmaView.Alma alma;
		/**
		 * Wall-clock milliseconds read from the source, not combat-clock time; resto turns them
		 * into a remaining duration.
		 */
		long recargaAte, suspiroAte;
		AlmaRecusa recusa = AlmaRecusa.NENHUMA;
		/**
		 * Four-bit counter that wraps at 16, so the sent flags change even when the same refusal
		 * repeats.
		 */
		int recusas;
		/// Último golpe da alma, para o diagnóstico.
		String ultimoGolpe = "";
		/// Detecta a subida de vínculo da mesma alma.
		String vinculoAlma = "";
		/**
		 * Bond level last seen for vinculoAlma; vinculos is a four-bit counter that is bumped on
		 * each bond rise.
		 */
		int vinculoNivel;
		int vinculos;
		/// Redução do dano recebido e até quando vale.
		float escudo;
		/**
		 * Combat-clock end of the shield; zero means no shield, and both shield handlers reset it
		 * to zero once it has expired.
		 */
		long escudoAte;
		/// Último estado enviado, para não repetir pacotes iguais.
		boolean enviou;
		String enviadoDef = "";
		/**
		 * enviadaCarga stores the quantized charge, not the raw float.
		 */
		int enviadoEstrelas, enviadoFlags, enviadaCarga;
		long enviadoRecarga, enviadoSuspiro;
		String presencaDef = "";
		int presencaEstrelas;
		boolean presencaDominio;
	}

	/**
	 * A queued soul strike. tipo 0 is Chamado, 1 is Contra-golpe, 2 is Suspiro, TIPO_SUSPIRO_PVP
	 * is a Suspiro caused by a player, and 3 is the dupla, which is never queued. alvo may be
	 * null.
	 */
	private static final class Golpe {
		final UUID dono;
		final UUID alvo;
		final int tipo;
		final AlmaFamilia familia;
		final String definicao;
		final int raridade, estrelas, vinculo;
		final long em;
		/// Momento do aceite, para o registro medir o atraso até o impacto.
		final long aceitoEm = ChampionsCombatClock.nowMs();
		/// Se o alvo já estava em aviso de golpe no aceite.
		boolean janela;

		/**
		 * Copies the soul's definition, rarity, stars and bond at acceptance, so the impact uses
		 * those values even if the called soul changes while the strike is in flight.
		 */
		Golpe(UUID dono, UUID alvo, int tipo, AlmaFamilia familia, AlmaView.Alma alma, long em) {
			this.dono = dono;
			this.alvo = alvo;
			this.tipo = tipo;
			this.familia = familia;
			this.definicao = alma.definicao();
			this.raridade = alma.raridade();
			this.estrelas = alma.estrelas();
			this.vinculo = alma.vinculo();
			this.em = em;
		}
	}

	///  Ponte  ///

	/// Falso enquanto o Core de Almas não está disponível.
	private static boolean ligado() {
		// LinkageError is caught as well, so a missing Core turns the feature off instead of
		// failing every caller.
		try {
			return fonte.disponivel();
		} catch (RuntimeException | LinkageError falha) {
			if (!avisou) {
				avisou = true;
				LogUtils.getLogger().warn("[DMZ almas] sem Core de Almas: {}", falha.toString());
			}
			return false;
		}
	}

	private static AlmaCombateConfig cfg() {
		return AlmasCombateConfig.get();
	}

	static void usarFonte(AlmaFonte nova) {
		// A null source falls back to CORE; limpar drops every state read from the previous
		// source.
		fonte = nova == null ? AlmaFonte.CORE : nova;
		limpar();
	}

	static AlmaFonte fonte() {
		return fonte;
	}

	/**
	 * Creates an empty Estado on first access, so callers of estado() never get null.
	 */
	static Estado estado(ServerPlayer p) {
		return ESTADOS.computeIfAbsent(p.getUUID(), u -> new Estado());
	}

	/**
	 * ultimoPasse is not reset here; only parou resets it.
	 */
	static void limpar() {
		ESTADOS.clear();
		GOLPES.clear();
		SUJOS.clear();
		SUSPIRO.clear();
		TETO.limpar();
		VISUAL.clear();
		proximoPasse = 0;
	}

	///  Chamado  ///

	public static void chamar(ServerPlayer p, int sequencia) {
		// Every failure is logged and swallowed, so a broken Chamado never propagates to the
		// network handler that called it.
		try {
			if (!ligado()) return;
			if (!ToggleThrottle.allow(p, "AlmaChamarC2S", 16, 8.0)) return;
			aceitar(p, sequencia);
		} catch (RuntimeException | LinkageError falha) {
			LogUtils.getLogger().warn("[DMZ almas] o Chamado falhou: {}", falha.toString());
		}
	}

	/// Devolve a recusa, ou null quando o Chamado foi aceito.
	static AlmaRecusa aceitar(ServerPlayer p, int sequencia) {
		// Refreshes the soul and cooldowns from the source first, so the checks below work on
		// current data.
		Estado e = estado(p);
		atualizar(p, e);
		AlmaCombateConfig c = cfg();
		AlmaView.Alma a = e.alma;
		// Without a soul, ASSALTO is the family handed to the rule call and no target is searched
		// for.
		AlmaFamilia familia = a == null ? AlmaFamilia.ASSALTO : AlmaFamilia.daDefinicao(a.definicao());
		long agora = System.currentTimeMillis(); // é relógio do Core, não o serial do combate
		// Candidate targets are the last entity hit and the last attacker, each only while still
		// remembered, plus range, cone and the PvP switch.
		LivingEntity alvo = a == null ? null : AlmasAlvo.escolher(p,
				viva(p, e.bateu, e.bateuEm, c), viva(p, e.apanhou, e.apanhouEm, c),
				c.alcance, c.coneCosseno, c.pvpLigado);
		// decidirChamado gets every refusal input at once: has a soul, is in the pantheon,
		// blocked, a Chamado already in flight, wall time against the cooldown, charge, whether
		// the family needs a target, and whether one was found.
		AlmaRecusa r = AlmaCombateRegras.decidirChamado(a != null, a != null && a.posto() == AlmaView.Posto.PANTEAO,
				a != null && AlmasBloqueios.chamado(p), temChamadoNoAr(p.getUUID()), agora, e.recargaAte,
				e.carga, AlmaCombateRegras.precisaAlvo(familia), alvo != null);
		if (r != null) {
			// Records the refusal and marks the player dirty, so the client learns the reason on
			// this tick.
			recusar(p, e, r);
			return r;
		}
		boolean pvp = alvo instanceof Player;
		// The dupla needs the config switch, a target, and podeDupla's verdict on bond, bond cap,
		// charge, PvP and the target's exact health.
		boolean dupla = c.duplaLigada && alvo != null
				&& AlmaCombateRegras.podeDupla(a.vinculo(), a.vinculoTeto(), e.carga, pvp,
				ChampionsExactHealthService.current(alvo), ChampionsExactHealthService.maximum(alvo));
		int segundos = AlmaCombateRegras.recargaChamado(AlmaRegras.recargaSegundos(a.estrelas()), pvp);
		// Cooldown is stored as a wall-clock deadline; for example 12 seconds at agora 1000 gives
		// 13000, which is also pushed to the source.
		e.recargaAte = agora + segundos * 1000L;
		fonte.marcarRecarga(p.getUUID(), RECARGA_CHAMADO, e.recargaAte);
		// An accepted Chamado spends all charge, whatever it was.
		e.carga = 0f;
		e.ultimaLuta = ChampionsCombatClock.nowMs();
		// Against a player the impact waits at least sinalPvpMs; with impactoMs 300 and sinalPvpMs
		// 500 the strike lands 500 ms later, and 300 ms later against a mob.
		long em = ChampionsCombatClock.nowMs() + (pvp ? Math.max(c.impactoMs, c.sinalPvpMs) : c.impactoMs);
		/// Eco de uma alma do panteão que forma par com a chamada.
		String eco = ecoDaCena(p, a, c);
		int tipo = dupla ? 3 : 0;
		Golpe g = new Golpe(p.getUUID(), alvo == null ? null : alvo.getUUID(),
				tipo, familia, a, em);
		// Captured at acceptance, so a boss that leaves its warning while the strike is in flight
		// still opens the posture window.
		g.janela = alvo != null && emAvisoDeGolpe(alvo);
		if (!dupla) {
			GOLPES.add(g);
			// Only the first eight characters of the UUID are kept for the diagnostic line.
			e.ultimoGolpe = "chamado alvo=" + (alvo == null ? "-" : alvo.getStringUUID().substring(0, 8))
					+ " vinculo=" + a.vinculo() + "/" + a.vinculoTeto();
		}
		// Echoes the client's sequence number and goes to the caster and to everyone tracking
		// them.
		NetworkHandler.sendToTrackingEntityAndSelf(
				new AlmaChamadoS2C(p.getId(), alvo == null ? -1 : alvo.getId(),
				a.definicao(), familia.ordinal(), a.estrelas(), tipo, eco, sequencia), p);
		if (dupla) {
			/// A dupla golpeia na hora, sem passar pela fila de golpes.
			boolean entrou = golpear(p, alvo, g, c.peso(familia) * c.duplaFator, AlmaRegras.PVP_TETO_CHAMADO, c);
			// The posture window opens only when the immediate damage actually went through.
			if (entrou) janela(alvo, g, c);
			e.ultimoGolpe = "dupla alvo=" + alvo.getStringUUID().substring(0, 8) + " entrou=" + entrou;
			AlmasExtensao.aceito(p, g.definicao, alvo, 3);
		}
		// Bond is granted for every accepted Chamado, the dupla included.
		fonte.ganharVinculo(p.getUUID(), a.id(), c.vinculoPorChamado, "chamado");
		SUJOS.add(p.getUUID());
		return null;
	}

	/**
	 * Resolves the open echo slots to pantheon souls, lets ecoDoPar pick the one that pairs with
	 * the called soul from c.duplas, and broadcasts its presence with mode 2. Returns the echo
	 * definition, or an empty string when no echo slot is open or nothing pairs.
	 */
	private static String ecoDaCena(ServerPlayer p, AlmaView.Alma a, AlmaCombateConfig c) {
		AlmaView.Elo elo = fonte.elo(p);
		if (elo == null || elo.ecosAbertos() <= 0) return "";
		AlmaView.Alma e1 = ecoLivre(p, elo.eco1());
		AlmaView.Alma e2 = elo.ecosAbertos() >= 2 ? ecoLivre(p, elo.eco2()) : null;
		String eco = AlmaCombateRegras.ecoDoPar(c.duplas, a.definicao(),
				e1 == null ? "" : e1.definicao(), e2 == null ? "" : e2.definicao());
		if (eco.isEmpty()) return "";
		// If e1 did not produce the echo, the echo came from e2.
		AlmaView.Alma x = e1 != null && eco.equals(e1.definicao()) ? e1 : e2;
		String[] v = visual(eco);
		NetworkHandler.sendToTrackingEntityAndSelf(new AlmaPresencaS2C(p.getId(), eco,
				x.raridade(), x.estrelas(), v[0], v[1], 2), p);
		return eco;
	}

	private static AlmaView.Alma ecoLivre(ServerPlayer p, String id) {
		// An empty or null slot id yields no echo; only a soul ranked PANTEAO counts.
		if (id == null || id.isEmpty()) return null;
		AlmaView.Alma x = fonte.alma(p.getUUID(), id);
		return x != null && x.posto() == AlmaView.Posto.PANTEAO ? x : null;
	}

	/// Nos testes, avisoDeTeste substitui a API de chefes.
	private static boolean emAvisoDeGolpe(LivingEntity alvo) {
		return avisoDeTeste != null ? avisoDeTeste.test(alvo) : ChampionsBossesApi.noAviso(alvo);
	}

	/// Fere a postura de um chefe que estava ou está em aviso de golpe.
	private static void janela(LivingEntity alvo, Golpe g, AlmaCombateConfig c) {
		// Players are never posture targets, and the window needs the config switch and a positive
		// posture fraction.
		if (!c.janelaChefeLigada || c.janelaChefePostura <= 0 || alvo instanceof Player || !alvo.isAlive()) return;
		// The window opens if the target was in its warning at acceptance or is in it now.
		if (!g.janela && !emAvisoDeGolpe(alvo)) return;
		boolean aceita = ChampionsBossesApi.ferirPostura(alvo, c.janelaChefePostura,
				AlmasCombate.ABILITY_PREFIXO + g.definicao);
		if (ChampionsCombatDebug.enabled()) {
			LogUtils.getLogger().info("[almas] janela de chefe alvo={} corpo={} aceita={} fracao={}",
					alvo.getType().toShortString(), alvo.getStringUUID(), aceita, c.janelaChefePostura);
		}
	}

	private static boolean temChamadoNoAr(UUID dono) {
		// Only type 0 counts, so pending Contra-golpe or Suspiro strikes never block a new
		// Chamado.
		for (Golpe g : GOLPES) if (g.tipo == 0 && g.dono.equals(dono)) return true;
		return false;
	}

	private static LivingEntity viva(ServerPlayer p, UUID id, long em, AlmaCombateConfig c) {
		// With memoriaAlvoSegundos 5, a target last touched 5001 ms ago is forgotten. An unloaded
		// or non-living entity also yields null.
		if (id == null || ChampionsCombatClock.nowMs() - em > c.memoriaAlvoSegundos * 1000L) return null;
		if (!(p.level() instanceof ServerLevel nivel)) return null;
		return nivel.getEntity(id) instanceof LivingEntity l ? l : null;
	}

	private static void recusar(ServerPlayer p, Estado e, AlmaRecusa r) {
		e.recusa = r;
		// Masked to four bits, so 15 plus one wraps to 0.
		e.recusas = (e.recusas + 1) & 0xF;
		SUJOS.add(p.getUUID());
	}

	///  Contra-golpe  ///

	/// Chamado pela esquiva perfeita; agenda o Contra-golpe contra o atacante.
	public static void esquivaPerfeita(ServerPlayer def, LivingEntity atk) {
		try {
			if (def == null || atk == null || !ligado()) return;
			Estado e = ESTADOS.get(def.getUUID());
			if (e == null || e.alma == null || e.alma.posto() != AlmaView.Posto.PANTEAO) return;
			AlmaCombateConfig c = cfg();
			if (!AlmaCombateRegras.pagaContra(e.carga)) return;
			if (AlmasBloqueios.contra(def) || !AlmasAlvo.golpeavel(def, atk, c.pvpLigado)) return;
			long agora = System.currentTimeMillis();
			// Compared against the source's wall-clock deadline, not against Estado.
			if (agora < fonte.recargaAte(def.getUUID(), RECARGA_CONTRA)) return;
			fonte.marcarRecarga(def.getUUID(), RECARGA_CONTRA,
					agora + c.contraRecargaSegundos * 1000L);
			e.carga = AlmaCombateRegras.gastarContra(e.carga);
			AlmaFamilia familia = AlmaFamilia.daDefinicao(e.alma.definicao());
			GOLPES.add(new Golpe(def.getUUID(), atk.getUUID(), 1, familia, e.alma,
					ChampionsCombatClock.nowMs() + c.impactoContraMs));
			NetworkHandler.sendToTrackingEntityAndSelf(
					new AlmaChamadoS2C(def.getId(), atk.getId(), e.alma.definicao(), familia.ordinal(),
					e.alma.estrelas(), 1, "", 0), def);
			fonte.ganharVinculo(def.getUUID(), e.alma.id(), c.vinculoPorContra, RECARGA_CONTRA);
			SUJOS.add(def.getUUID());
		} catch (RuntimeException | LinkageError falha) {
			LogUtils.getLogger().warn("[DMZ almas] o Contra-golpe falhou: {}", falha.toString());
		}
	}

	///  Suspiro  ///

	private static final int TIPO_SUSPIRO_PVP = -2;

	/// Roda no tick depois do dano recebido; dispara o Suspiro com a vida baixa.
	private static void avaliarSuspiro(ServerPlayer p, boolean porJogador) {
		Estado e = ESTADOS.get(p.getUUID());
		if (e == null || e.alma == null || e.alma.posto() != AlmaView.Posto.PANTEAO) return;
		AlmaCombateConfig c = cfg();
		// A Suspiro caused by a player requires PvP to be enabled.
		if (porJogador && !c.pvpLigado) return;
		if (!AlmaCombateRegras.vidaDoSuspiro(ChampionsExactHealthService.current(p), ChampionsExactHealthService.maximum(p))) return;
		long agora = System.currentTimeMillis();
		if (agora < fonte.recargaAte(p.getUUID(), RECARGA_SUSPIRO) || AlmasBloqueios.suspiro(p)) return;
		e.suspiroAte = agora + AlmaRegras.SUSPIRO_RECARGA_SEGUNDOS * 1000L;
		fonte.marcarRecarga(p.getUUID(), RECARGA_SUSPIRO, e.suspiroAte);
		AlmaFamilia familia = AlmaFamilia.daDefinicao(e.alma.definicao());
		// The Suspiro is aimed at the last attacker, which may be null; only the CACA escape uses
		// it.
		UUID contra = e.apanhou;
		GOLPES.add(new Golpe(p.getUUID(), contra, porJogador ? TIPO_SUSPIRO_PVP : 2,
				familia, e.alma, ChampionsCombatClock.nowMs() + c.impactoSuspiroMs));
		NetworkHandler.sendToTrackingEntityAndSelf(
				new AlmaChamadoS2C(p.getId(), -1, e.alma.definicao(), familia.ordinal(),
				e.alma.estrelas(), 2, "", 0), p);
		fonte.ganharVinculo(p.getUUID(), e.alma.id(), c.vinculoPorSuspiro, RECARGA_SUSPIRO);
		SUJOS.add(p.getUUID());
	}

	///  Tick  ///

	private static void chegar(MinecraftServer server, Golpe g) {
		// The owner must still be online and alive, otherwise the strike is dropped silently.
		ServerPlayer p = server.getPlayerList().getPlayer(g.dono);
		if (p == null || !p.isAlive()) return;
		AlmaCombateConfig c = cfg();
		boolean suspiro = g.tipo == 2 || g.tipo == TIPO_SUSPIRO_PVP;
		/// Conferido no impacto: um bloqueio surgido durante o voo cancela o golpe.
		if (suspiro ? AlmasBloqueios.suspiro(p) : AlmasBloqueios.duelo(p)) return;
		// The target is looked up in the owner's current level, so one in another dimension
		// resolves to null.
		LivingEntity alvo = g.alvo != null && p.level() instanceof ServerLevel n
				&& n.getEntity(g.alvo) instanceof LivingEntity l ? l : null;
		// The Suspiro runs before the hittability check, since most families act on the owner or
		// on everyone nearby.
		if (suspiro) {
			suspirar(p, g, alvo, c);
			AlmasExtensao.aceito(p, g.definicao, alvo, 2);
			return;
		}
		/// Alvo que deixou de ser golpeável é descartado.
		if (alvo != null && !AlmasAlvo.golpeavel(p, alvo, c.pvpLigado)) alvo = null;
		// A Contra-golpe deals contraFator damage only; it never triggers family effects.
		if (g.tipo == 1) {
			if (alvo != null && golpear(p, alvo, g, c.contraFator, AlmaRegras.PVP_TETO_CONTRA, c)) {
				AlmasExtensao.aceito(p, g.definicao, alvo, 1);
			}
			return;
		}
		boolean pvp = alvo instanceof Player;
		double peso = c.peso(g.familia);
		/// Só o Chamado simples abre a janela de chefe no impacto.
		if (alvo != null && g.tipo == 0) janela(alvo, g, c);
		// GUARDA and APOIO still shield or heal without a target, while ASSALTO and CACA return
		// early and skip AlmasExtensao.aceito.
		switch (g.familia) {
			case ASSALTO -> {
				if (alvo == null) return;
				/// No PvP não arrasto multidão junto: um chamado não vira varredura.
				List<LivingEntity> extras = pvp ? List.of()
						: AlmasAlvo.naLinha(p, alvo, c.assaltoRaioLinha, c.assaltoExtras);
				golpear(p, alvo, g, peso, AlmaRegras.PVP_TETO_CHAMADO, c);
				for (LivingEntity x : extras) {
					// Each extra target on the line takes the main weight scaled by
					// assaltoFatorExtra.
					golpear(p, x, g, peso * c.assaltoFatorExtra, AlmaRegras.PVP_TETO_CHAMADO, c);
				}
			}
			case GUARDA -> {
				// The shield comes first and applies even when there is no target.
				escudo(p, pvp ? c.guardaEscudoPvp : c.guardaEscudo, c.guardaEscudoMs);
				if (alvo != null) {
					golpear(p, alvo, g, peso, AlmaRegras.PVP_TETO_CHAMADO, c);
					empurrar(p, alvo, c.guardaEmpurrao);
				}
			}
			case APOIO -> {
				curar(p, pvp ? c.apoioCuraPvp : c.apoioCura);
				if (alvo != null) golpear(p, alvo, g, peso, AlmaRegras.PVP_TETO_CHAMADO, c);
			}
			case CACA -> {
				if (alvo == null) return;
				golpear(p, alvo, g, peso, AlmaRegras.PVP_TETO_CHAMADO, c);
				// Stun length is in ticks, and PvP uses its own value.
				int prende = pvp ? c.cacaPrendePvpTicks : c.cacaPrendeTicks;
				/// Chefe não é atordoado.
				if (prende > 0 && alvo.isAlive() && !AlmasAlvo.chefe(alvo)) {
					alvo.addEffect(new MobEffectInstance(MainEffects.STUN.get(),
							prende, 0, false, false, true));
				}
			}
		}
		AlmasExtensao.aceito(p, g.definicao, alvo, 0);
	}

	/**
	 * Picks the Suspiro effect by family, with PvP strengths when the strike is TIPO_SUSPIRO_PVP.
	 */
	private static void suspirar(ServerPlayer p, Golpe g, LivingEntity contra, AlmaCombateConfig c) {
		boolean pvp = g.tipo == TIPO_SUSPIRO_PVP;
		switch (g.familia) {
			case ASSALTO -> {
				for (LivingEntity e : AlmasAlvo.emVolta(p, c.suspiroRaioEmpurrao, c.pvpLigado)) {
					empurrar(p, e, c.suspiroEmpurrao);
				}
				// ASSALTO gets half of the Suspiro shield for a fixed 800 ms; with suspiroEscudo
				// 0.4 that is 0.2.
				escudo(p, pvp ? c.suspiroEscudoPvp * 0.5F : c.suspiroEscudo * 0.5F, 800);
			}
			case GUARDA -> escudo(p, pvp ? c.suspiroEscudoPvp : c.suspiroEscudo, c.suspiroEscudoMs);
			case APOIO -> curar(p, pvp ? c.suspiroCuraPvp : c.suspiroCura);
			case CACA -> {
				// fugir returns false when the player is busy, the distance is not positive, or no
				// spot is free.
				if (!fugir(p, contra, c.suspiroFuga)) {
					/// Sem rota de fuga, o Suspiro vira escudo.
					escudo(p, pvp ? c.suspiroEscudoPvp : c.suspiroEscudo, c.suspiroEscudoMs);
				}
			}
		}
	}

	/// Aplica o dano da alma pelo gateway de combate.
	private static boolean golpear(ServerPlayer p, LivingEntity alvo, Golpe g,
			double peso, double tetoPvp, AlmaCombateConfig c) {
		// Damage scales the player's strongest hit by the rarity/stars factor, the effective-bond
		// factor and the weight.
		BigDecimal dano = AlmaCombateRegras.dano(PercentHpGuard.strongestHit(p),
				AlmaRegras.fator(g.raridade, g.estrelas),
				AlmaRegras.fatorVinculo(AlmaRegras.vinculoEfetivo(g.estrelas, g.vinculo)), peso);
		// Against players, TETO returns a factor for repeated soul hits on the same target within
		// the window, and tetoPvp caps the damage against the target's maximum health.
		if (alvo instanceof Player) {
			double f = TETO.registrar(alvo.getUUID(), ChampionsCombatClock.nowMs(), c.tetoPorAlvoJanelaSegundos * 1000L, c.tetoPorAlvoFator);
			dano = AlmaCombateRegras.tetoPvp(dano, ChampionsExactHealthService.maximum(alvo), tetoPvp, f);
		}
		// A non-positive amount reports a miss without touching the gateway.
		if (dano.signum() <= 0) return false;
		/// A caçada bate como ataque do jogador; as demais famílias como rajada de ki.
		DamageSource fonteDano = g.familia == AlmaFamilia.CACA ? p.damageSources().playerAttack(p)
				: MainDamageTypes.kiblast(p.level(), p, p);
		// Raising the per-thread flag before hurt lets golpeDado ignore the damage events this hit
		// causes, so soul damage never feeds charge.
		boolean[] dentro = DENTRO.get();
		dentro[0] = true;
		// The gateway step and label must wrap the hurt call; the finally block undoes them and
		// the flag even if hurt throws.
		ChampionsCombatDamageGateway.step(PASSO_ALMA);
		ChampionsCombatDamageGateway.marcar(ABILITY_PREFIXO + g.definicao);
		try {
			BigDecimal antes = ChampionsExactHealthService.current(alvo);
			// The return value is whether the gateway reports the damage as applied, and callers
			// use it to decide windows and extension notices.
			boolean ok = ChampionsCombatDamageGateway.hurt(p, alvo, dano, true, "NORMAL", BigDecimal.ZERO, fonteDano);
			if (ChampionsCombatDebug.enabled()) {
				LogUtils.getLogger().info(
					"[almas] golpe tipo={} familia={} alvo={} pedido={} entrou={} vida {} -> {} em {} ms reais do aceite",
					g.tipo, g.familia, alvo.getType().toShortString(),
					dano.setScale(2, RoundingMode.HALF_UP).toPlainString(), ok, antes,
					ChampionsExactHealthService.current(alvo),
					ChampionsCombatClock.nowMs() - g.aceitoEm);
			}
			return ok;
		} finally {
			ChampionsCombatDamageGateway.endStep();
			ChampionsCombatDamageGateway.marcar(null);
			dentro[0] = false;
		}
	}

	/**
	 * Replaces any running shield; strength is clamped to 0..0.9, so 1.2 becomes 0.9 and -0.1
	 * becomes 0.
	 */
	private static void escudo(ServerPlayer p, float forca, int ms) {
		Estado e = estado(p);
		// The 0.9 ceiling means a shielded hit is never reduced to zero.
		e.escudo = Math.max(0F, Math.min(0.9F, forca));
		e.escudoAte = ChampionsCombatClock.nowMs() + ms;
	}

	private static void curar(ServerPlayer p, float fracao) {
		if (fracao <= 0) return;
		/// Respeita as regras que permitem ou não a cura.
		if (!RegrasGate.permite(p, Acao.CURA)) return;
		/// Cura a vida exata quando ela é gerida; senão, a vida comum.
		if (ChampionsExactHealthService.isManaged(p)) {
			// A fraction of exact maximum health, rounded to two decimals; max 1000 with fraction
			// 0.25 heals 250.00.
			ChampionsExactHealthService.heal(p, ChampionsExactHealthService.maximum(p)
					.multiply(BigDecimal.valueOf(fracao)).setScale(2, RoundingMode.HALF_UP));
		} else {
			p.heal(p.getMaxHealth() * fracao);
		}
	}

	/// Empurra para longe do jogador; chefes não são empurrados.
	private static void empurrar(ServerPlayer p, LivingEntity e, double forca) {
		// Pushes horizontally away from the player with a fixed 0.28 upward component; a
		// non-positive force, a dead entity or a boss is skipped.
		if (forca <= 0 || !e.isAlive() || AlmasAlvo.chefe(e)) return;
		Vec3 d = e.position().subtract(p.position());
		Vec3 plano = new Vec3(d.x, 0, d.z);
		// When both stand at almost the same spot, the player's look direction is used instead.
		Vec3 dir = plano.lengthSqr() < 0.0001 ? p.getLookAngle() : plano.normalize();
		HitReactions.launch(e, p, new Vec3(dir.x * forca, 0.28, dir.z * forca));
	}

	/// Recua para longe do atacante, só por caminho livre e visível.
	private static boolean fugir(ServerPlayer p, LivingEntity contra, double distancia) {
		// Busy players, as reported by the combat coordinator, cannot escape.
		if (distancia <= 0 || ChampionsCombatCoordinator.isBusy(p.getUUID())) return false;
		// Away from the attacker, or backwards from the look direction when there is none.
		Vec3 base = contra != null ? p.position().subtract(contra.position())
				: p.getLookAngle().scale(-1);
		Vec3 plano = new Vec3(base.x, 0, base.z);
		Vec3 dir = plano.lengthSqr() < 0.0001 ? new Vec3(1, 0, 0) : plano.normalize();
		Vec3 meio = p.getBoundingBox().getCenter();
		/// Tenta distâncias menores e ângulos vizinhos até achar espaço livre e visível.
		for (double f : new double[] {1.0, 0.75, 0.50}) {
			for (double giro : new double[] {0, 0.60, -0.60, 1.20, -1.20}) {
				double cos = Math.cos(giro), sen = Math.sin(giro);
				// Standard rotation of the horizontal direction by giro around the vertical axis.
				Vec3 v = new Vec3(dir.x * cos - dir.z * sen, 0,
						dir.x * sen + dir.z * cos).scale(distancia * f);
				Vec3 pes = p.position().add(v);
				// The player's box moved by v must be free of collisions.
				if (!p.level().noCollision(p, p.getBoundingBox().move(v))) continue;
				Vec3 chega = pes.add(0, p.getBbHeight() * 0.5, 0);
				// The line of sight from the body centre to mid-height at the destination must hit
				// no block collider.
				if (p.level().clip(new ClipContext(meio, chega,
						ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p))
						.getType() == HitResult.Type.MISS) {
					// Clears hit reaction, stagger and fall distance before teleporting; the
					// result is whatever CombatTeleport.move reports.
					HitReactions.release(p);
					ChampionsStagger.escaped(p);
					p.resetFallDistance();
					return CombatTeleport.move(p, pes.x, pes.y, pes.z);
				}
			}
		}
		return false;
	}

	///  Escuta  ///

	private static void atualizar(ServerPlayer p, Estado e) {
		AlmaView.Elo elo = fonte.elo(p);
		String id = elo == null || elo.chamado() == null ? "" : elo.chamado();
		e.alma = id.isEmpty() ? null : fonte.alma(p.getUUID(), id);
		if (e.alma != null) {
			// A bond rise counts only when the called soul is the one seen last time; switching
			// souls just resets the baseline.
			if (id.equals(e.vinculoAlma) && e.alma.vinculo() > e.vinculoNivel) {
				e.vinculos = (e.vinculos + 1) & 0xF;
				SUJOS.add(p.getUUID());
			}
			e.vinculoAlma = id;
			e.vinculoNivel = e.alma.vinculo();
		}
		e.recargaAte = fonte.recargaAte(p.getUUID(), RECARGA_CHAMADO);
		e.suspiroAte = fonte.recargaAte(p.getUUID(), RECARGA_SUSPIRO);
		presenca(p, e);
	}

	/**
	 * Being in the pantheon is the condition for charge, Suspiro, Contra-golpe and presence.
	 */
	private static boolean livre(Estado e) {
		return e.alma != null && e.alma.posto() == AlmaView.Posto.PANTEAO;
	}

	/// Manda o estado ao dono só quando algo mudou desde o último envio.
	private static void enviar(ServerPlayer p, Estado e) {
		AlmaCombateConfig c = cfg();
		boolean tem = livre(e);
		String def = tem ? e.alma.definicao() : "";
		int estrelas = tem ? e.alma.estrelas() : 1;
		// Bit 1 carries PvP and bit 2 presence; comFlags adds the refusal, its counter and the
		// bond counter.
		int flags = AlmaRecusa.comFlags((c.pvpLigado ? 1 : 0) | (c.presencaLigada ? 2 : 0), e.recusa, e.recusas, e.vinculos);
		/// A carga vai quantizada em 64 níveis; sem isso uma carga que recua a
		/// cada segundo mandaria um pacote por segundo para nada.
		int q = Math.round(e.carga * 64F);
		// Deadlines are compared as absolute values, so a cooldown merely counting down does not
		// cause a resend.
		if (e.enviou && def.equals(e.enviadoDef) && estrelas == e.enviadoEstrelas
				&& flags == e.enviadoFlags && q == e.enviadaCarga
				&& e.recargaAte == e.enviadoRecarga && e.suspiroAte == e.enviadoSuspiro) {
			return;
		}
		e.enviou = true;
		e.enviadoDef = def;
		e.enviadoEstrelas = estrelas;
		e.enviadoFlags = flags;
		e.enviadaCarga = q;
		e.enviadoRecarga = e.recargaAte;
		e.enviadoSuspiro = e.suspiroAte;
		long agora = System.currentTimeMillis();
		NetworkHandler.sendToPlayer(new AlmaEstadoS2C(def,
				tem ? e.alma.raridade() : 0, AlmaFamilia.daDefinicao(def).ordinal(), estrelas,
				e.carga, resto(e.recargaAte, agora), resto(e.suspiroAte, agora), flags), p);
	}

	/// Milissegundos restantes, nunca negativos e limitados a int.
	private static int resto(long ate, long agora) {
		// A deadline already past gives 0; anything beyond int range is clamped to
		// Integer.MAX_VALUE.
		return (int) Math.max(0L, Math.min((long) Integer.MAX_VALUE, ate - agora));
	}

	/// Avisa quem acompanha o jogador quando a presença da alma muda.
	private static void presenca(ServerPlayer p, Estado e) {
		// Compares definition, stars and domain against the last broadcast and sends to trackers
		// only on a change.
		boolean tem = livre(e);
		String def = tem ? e.alma.definicao() : "";
		int estrelas = tem ? e.alma.estrelas() : 0;
		boolean dominio = dominio(e);
		if (def.equals(e.presencaDef) && estrelas == e.presencaEstrelas
				&& dominio == e.presencaDominio) {
			return;
		}
		e.presencaDef = def;
		e.presencaEstrelas = estrelas;
		e.presencaDominio = dominio;
		NetworkHandler.sendToTrackingEntityAndSelf(pacotePresenca(p, e), p);
	}

	private static boolean dominio(Estado e) {
		return livre(e) && AlmaRegras.dominio(e.alma.estrelas(), e.alma.vinculo());
	}

	private static AlmaPresencaS2C pacotePresenca(ServerPlayer p, Estado e) {
		// Without a pantheon soul an empty presence is sent, which tells clients to drop the
		// visual.
		if (!livre(e)) return new AlmaPresencaS2C(p.getId(), "", 0, 0, "", "", 0);
		String[] v = visual(e.alma.definicao());
		return new AlmaPresencaS2C(p.getId(), e.alma.definicao(), e.alma.raridade(),
				cfg().presencaLigada ? e.alma.estrelas() : 0, v[0], v[1],
				dominio(e) ? 1 : 0);
	}

	private static String[] visual(String definicao) {
		// Failures are cached as empty strings too, so a bad profile is parsed only once until
		// limpar.
		return VISUAL.computeIfAbsent(definicao, d -> {
			try {
				String json = fonte.perfilNpc(d);
				if (json == null || json.isBlank()) return new String[] {"", ""};
				JsonObject o = JsonParser.parseString(json).getAsJsonObject();
				return new String[] {o.has("model") ? o.get("model").getAsString() : "",
						o.has("texture") ? o.get("texture").getAsString() : ""};
			} catch (RuntimeException falha) {
				LogUtils.getLogger().warn("[DMZ almas] perfil da alma {} ilegível: {}", d, falha.toString());
				return new String[] {"", ""};
			}
		});
	}

	private static void golpeDado(ServerPlayer p, LivingEntity alvo) {
		// Set only while golpear is running.
		if (DENTRO.get()[0]) return; // o dano da própria alma não gera carga
		Estado e = ESTADOS.get(p.getUUID());
		// The target and the fight time are recorded even when the charge gain below is throttled.
		if (e == null || !livre(e) || !AlmasAlvo.real(p, alvo) || AlmasBloqueios.duelo(p)) return;
		long agora = ChampionsCombatClock.nowMs();
		e.bateu = alvo.getUUID();
		e.bateuEm = agora;
		e.ultimaLuta = agora;
		AlmaCombateConfig c = cfg();
		// With cargaIntervaloMs 500, hits at 0, 300 and 600 ms give charge at 0 and 600 only.
		if (agora - e.ganhoDado < c.cargaIntervaloMs) return;
		e.ganhoDado = agora;
		e.carga = AlmaCombateRegras.somarCarga(e.carga, c.cargaPorGolpeDado);
		SUJOS.add(p.getUUID());
	}

	private static void golpeRecebido(ServerPlayer p, LivingEntity atacante) {
		Estado e = ESTADOS.get(p.getUUID());
		if (e == null || !livre(e)) return;
		/// Todo dano recebido leva a avaliar o Suspiro no fim do tick.
		SUSPIRO.add(p.getUUID());
		// Marks the hit as PvP only when the attacker is another server player.
		if (atacante instanceof ServerPlayer outro && !outro.getUUID().equals(p.getUUID())) {
			PVP_NESTE_TICK.add(p.getUUID());
		}
		if (!AlmasAlvo.real(p, atacante) || AlmasBloqueios.duelo(p)) return;
		long agora = ChampionsCombatClock.nowMs();
		e.apanhou = atacante.getUUID();
		e.apanhouEm = agora;
		e.ultimaLuta = agora;
		AlmaCombateConfig c = cfg();
		if (agora - e.ganhoRecebido < c.cargaIntervaloMs) return;
		e.ganhoRecebido = agora;
		e.carga = AlmaCombateRegras.somarCarga(e.carga, c.cargaPorGolpeRecebido);
		SUJOS.add(p.getUUID());
	}

	/**
	 * Cleared together with SUSPIRO, so it describes only the current tick.
	 */
	private static final Set<UUID> PVP_NESTE_TICK = new HashSet<>();

	///  Ciclo  ///

	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent event) {
		// Runs once per tick, in the END phase only.
		if (event.phase != TickEvent.Phase.END) return;
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null || !ligado()) return;
		try {
			long agora = ChampionsCombatClock.nowMs();
			if (!GOLPES.isEmpty()) {
				// Ready strikes are removed first and run afterwards, so GOLPES is not being
				// iterated while any strike executes.
				List<Golpe> prontos = null;
				Iterator<Golpe> it = GOLPES.iterator();
				while (it.hasNext()) {
					Golpe g = it.next();
					if (agora < g.em) continue;
					it.remove();
					if (prontos == null) prontos = new ArrayList<>();
					prontos.add(g);
				}
				if (prontos != null) {
					for (Golpe g : prontos) {
						// Each strike has its own catch, so one failure does not stop the rest;
						// the failed strike is already dequeued.
						try {
							chegar(server, g);
						} catch (RuntimeException falha) {
							LogUtils.getLogger().warn("[DMZ almas] o golpe falhou: {}", falha.toString());
						}
					}
				}
			}
			if (!SUSPIRO.isEmpty()) {
				// avaliarSuspiro adds to GOLPES and SUJOS, never to SUSPIRO, so iterating this set
				// is safe.
				for (UUID u : SUSPIRO) {
					ServerPlayer p = server.getPlayerList().getPlayer(u);
					if (p != null) avaliarSuspiro(p, PVP_NESTE_TICK.contains(u));
				}
				SUSPIRO.clear();
				PVP_NESTE_TICK.clear();
			}
			if (agora >= proximoPasse) {
				// The first pass decays nothing, and gaps are capped at 5000 ms; a pass at 11050
				// after one at 10000 gets dt 1050.
				long dt = ultimoPasse == 0 ? 0 : Math.min(5000L, agora - ultimoPasse);
				ultimoPasse = agora;
				proximoPasse = agora + 1000L;
				passe(server, agora, dt);
			}
			// Sent last, so changes made by strikes, Suspiro and passe this tick all go out
			// together.
			if (!SUJOS.isEmpty()) {
				for (UUID u : SUJOS) {
					ServerPlayer p = server.getPlayerList().getPlayer(u);
					Estado e = ESTADOS.get(u);
					if (p != null && e != null) enviar(p, e);
				}
				SUJOS.clear();
			}
		} catch (RuntimeException | LinkageError falha) {
			// Shares the one-time warning with ligado.
			if (!avisou) {
				avisou = true;
				LogUtils.getLogger().warn("[DMZ almas] o relógio falhou: {}", falha.toString());
			}
		}
	}

	/**
	 * Walks every online player, including those without a soul; charge decays through cairCarga
	 * using the time since the last fight and dt.
	 */
	private static void passe(MinecraftServer server, long agora, long dt) {
		AlmaCombateConfig c = cfg();
		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			Estado e = estado(p);
			atualizar(p, e);
			if (e.carga > 0) {
				e.carga = AlmaCombateRegras.cairCarga(e.carga, agora - e.ultimaLuta,
						c.cargaForaDeCombateSegundos * 1000L, dt, c.cargaQuedaPorSegundo);
			}
			enviar(p, e);
		}
	}

	@SubscribeEvent
	public static void danoExato(ChampionsDamageCommittedEvent event) {
		LivingEntity alvo = event.getTarget();
		LivingEntity atacante = event.getAttacker();
		if (alvo == null || alvo.level().isClientSide() || event.getAmount() == null
				|| event.getAmount().signum() <= 0) return;
		registrar(atacante, alvo);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void danoLegacy(LivingDamageEvent event) {
		LivingEntity alvo = event.getEntity();
		if (event.isCanceled() || alvo.level().isClientSide()
				|| !java.lang.Float.isFinite(event.getAmount()) || event.getAmount() <= 0) return;
		/// O evento exato já registrou o dano destes alvos; repetir seria contar em dobro.
		if (ChampionsExactHealthService.isExact(alvo)) return;
		DamageSource s = event.getSource();
		/// Só dano de combate conta.
		if (s == null || !ChampionsPostureService.isCombatDamageSource(s)) return;
		registrar(s.getEntity() instanceof LivingEntity l ? l : null, alvo);
	}

	/**
	 * Self-damage is ignored. Dealing damage needs a player attacker, and receiving it needs a
	 * non-null attacker.
	 */
	private static void registrar(LivingEntity atacante, LivingEntity alvo) {
		try {
			if (!ligado()) return;
			if (atacante instanceof ServerPlayer p && atacante != alvo) golpeDado(p, alvo);
			if (alvo instanceof ServerPlayer p && atacante != null && atacante != alvo) golpeRecebido(p, atacante);
		} catch (RuntimeException | LinkageError falha) {
			LogUtils.getLogger().debug("[DMZ almas] carga: {}", falha.toString());
		}
	}

	@SubscribeEvent
	public static void escudoExato(ChampionsExactDamageEvent event) {
		// With amount 100 and escudo 0.3 the hit becomes 70.0000; an expired shield is switched
		// off on the first event after it ends.
		if (!(event.target() instanceof ServerPlayer p) || event.isCanceled()) return;
		Estado e = ESTADOS.get(p.getUUID());
		if (e == null || e.escudoAte == 0L) return;
		if (ChampionsCombatClock.nowMs() >= e.escudoAte) {
			e.escudoAte = 0L;
			return;
		}
		try {
			event.setAmount(ExactNumericPolicy.normalizeComputedDecimal(event.amount()
					.multiply(BigDecimal.valueOf(1F - e.escudo)).setScale(4, RoundingMode.HALF_UP)));
		} catch (IllegalArgumentException invalido) {
			LogUtils.getLogger().debug("[DMZ almas] escudo: {}", invalido.toString());
		}
	}

	/**
	 * Players on exact health are left to escudoExato, so the shield is never applied twice.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void escudoLegacy(LivingHurtEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer p) || event.isCanceled()
				|| ChampionsExactHealthService.isExact(p)) return;
		Estado e = ESTADOS.get(p.getUUID());
		if (e == null || e.escudoAte == 0L) return;
		if (ChampionsCombatClock.nowMs() >= e.escudoAte) {
			e.escudoAte = 0L;
			return;
		}
		event.setAmount(event.getAmount() * (1F - e.escudo));
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void morte(LivingDeathEvent event) {
		if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer p)) return;
		Estado e = ESTADOS.get(p.getUUID());
		if (e == null) return;
		e.carga = 0F;
		e.escudoAte = 0L;
		e.bateu = null;
		e.apanhou = null;
		SUJOS.add(p.getUUID());
	}

	@SubscribeEvent
	public static void rastreio(PlayerEvent.StartTracking event) {
		if (!(event.getEntity() instanceof ServerPlayer quem)
				|| !(event.getTarget() instanceof ServerPlayer autor)) return;
		Estado e = ESTADOS.get(autor.getUUID());
		if (e == null || !livre(e)) return;
		try {
			NetworkHandler.sendToPlayer(pacotePresenca(autor, e), quem);
		} catch (RuntimeException | LinkageError falha) {
			LogUtils.getLogger().debug("[DMZ almas] presença: {}", falha.toString());
		}
	}

	@SubscribeEvent
	public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
		UUID u = event.getEntity().getUUID();
		ESTADOS.remove(u);
		SUJOS.remove(u);
		SUSPIRO.remove(u);
	}

	@SubscribeEvent
	public static void parou(ServerStoppedEvent event) {
		limpar();
		fonte = AlmaFonte.CORE;
		ultimoPasse = 0;
	}

	///  Teste  ///

	static void definirCarga(ServerPlayer p, float carga) {
		Estado e = estado(p);
		/// Define a carga a partir de zero.
		e.carga = AlmaCombateRegras.somarCarga(0F, carga);
		e.ultimaLuta = ChampionsCombatClock.nowMs();
		SUJOS.add(p.getUUID());
	}

	static void suspiroAgora(ServerPlayer p) {
		// Runs the low-health check as if the damage had not come from a player.
		avaliarSuspiro(p, false);
	}

	static float carga(ServerPlayer p) {
		Estado e = ESTADOS.get(p.getUUID());
		return e == null ? 0F : e.carga;
	}

	/**
	 * Forces a source reread; enviar still skips the packet if nothing changed.
	 */
	static void refrescar(ServerPlayer p) {
		Estado e = estado(p);
		atualizar(p, e);
		enviar(p, e);
	}

	/**
	 * The shield reads 0 once it has expired, even if escudoAte has not been reset yet.
	 */
	static String resumo(ServerPlayer p) {
		Estado e = estado(p);
		long agora = System.currentTimeMillis();
		return "alma=" + (e.alma == null ? "-" : e.alma.definicao() + " *" + e.alma.estrelas())
				+ " carga=" + e.carga
				+ " recarga=" + resto(e.recargaAte, agora) + " suspiro=" + resto(e.suspiroAte, agora)
				+ " recusa=" + e.recusa
				+ " escudo=" + (e.escudoAte > ChampionsCombatClock.nowMs() ? e.escudo : 0F)
				+ " bloqueado=" + AlmasBloqueios.chamado(p)
				+ " ultimo=[" + e.ultimoGolpe + "]";
	}

	/**
	 * Uses the same candidates and limits as aceitar, without any refusal checks.
	 */
	static Entity alvoEscolhido(ServerPlayer p) {
		Estado e = estado(p);
		AlmaCombateConfig c = cfg();
		return AlmasAlvo.escolher(p, viva(p, e.bateu, e.bateuEm, c), viva(p, e.apanhou, e.apanhouEm, c),
				c.alcance, c.coneCosseno, c.pvpLigado);
	}

	/**
	 * Lands every queued strike now, ignoring impact times and without the per-strike catch; the
	 * queue is emptied first.
	 */
	static void forcarGolpesAgora() {
		List<Golpe> copia = new ArrayList<>(GOLPES);
		GOLPES.clear();
		MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
		if (s != null) for (Golpe g : copia) chegar(s, g);
	}
}
