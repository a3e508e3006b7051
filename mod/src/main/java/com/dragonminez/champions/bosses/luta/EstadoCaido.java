/*
 * Keeps players knocked down instead of dead, holding them alive, pinned and unable to act until
 * an ally revives them, someone executes them, or their downed time runs out. Death events in
 * zones that allow it are cancelled and become a Queda stored in QUEDAS. Highest-priority handlers
 * block damage to and actions by downed or protected players. Every 200 ms a server tick runs
 * passo, which pins each downed player, pairs key-holding helpers with downed players through
 * CaidoRegras, advances revive channels and pushes HUD and marker effects through BossesRede. Exit
 * paths remove entries with remove(key, value), so only the path that wins the remove runs the
 * exit effects.
 */
package com.dragonminez.champions.bosses.luta;

import com.dbchampions.core.api.ChampionsDuelApi;
import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.config.BossesConfig;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.eventoaovivo.servidor.EvJuntar;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.common.numeric.ChampionsExactHealthService;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.LoggerFactory;

/**
 * Only static members; all state lives in the static collections below and is shared by every
 * handler, so nothing here is tied to an instance.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class EstadoCaido {

	private EstadoCaido() {
	}


	/**
	 * Revive prompt last built for one helper. forca 1 means that helper is channelling and
	 * inicioMs holds the channel start; forca 0 is only a suggestion. passo compares records with
	 * equals to skip resending an identical prompt.
	 */
	private record Aviso(String nome, int forca, boolean compartilhada, long duracaoMs, long inicioMs, String quem, int modo) {
	}

	/**
	 * Players whose client last reported the revive key as held through a "levantar" request;
	 * cleared on logout, dimension change and server stop.
	 */
	private static final Set<UUID> TECLA = ConcurrentHashMap.newKeySet();

	/**
	 * Effect names written into BossFxVisao.fx for the ally marker, its removal, the revive notice
	 * and the downed player's help HUD.
	 */
	public static final String FX_ALIADO = "aliado_caido";

	public static final String FX_ALIADO_FIM = "aliado_caido_fim";

	public static final String FX_LEVANTOU = "aliado_levantou";

	public static final String FX_AJUDA = "caido_ajuda";

	/**
	 * At most one active queda per player UUID. Entries are added with putIfAbsent and mostly
	 * removed with remove(key, value), so a Queda captured earlier cannot end a newer one.
	 */
	private static final Map<UUID, Queda> QUEDAS = new ConcurrentHashMap<>();

	/**
	 * Wall-clock deadline in ms while a player ignores attacks and has death cancelled; expired
	 * values read as unprotected and are pruned at the start of passo.
	 */
	private static final Map<UUID, Long> PROTEGIDO_ATE = new ConcurrentHashMap<>();

	/**
	 * Last prompt sent to each helper. A plain HashMap, read and written only by the tick handlers
	 * and the stop handler. It lets passo send only changes and one clearing packet when a prompt
	 * disappears.
	 */
	private static final Map<UUID, Aviso> AVISOS = new HashMap<>();

	/**
	 * Players inside an execution kill; while listed, morte, ataque and danoExato let the damage
	 * and death through.
	 */
	private static final Set<UUID> EXECUTANDO = ConcurrentHashMap.newKeySet();

	/**
	 * Callbacks run by avisar each time a player enters or leaves the downed state; iteration sees
	 * a snapshot, so registering during a callback does not disturb it.
	 */
	private static final List<Consumer<ServerPlayer>> OUVINTES = new CopyOnWriteArrayList<>();

	private static final long PASSO_MS = 200L;

	/**
	 * Next wall-clock time at which tique may run passo; reset to 0 on server stop.
	 */
	private static long proximoMs;

	/**
	 * Without a zone the queda has noAr set, and no flight change is made.
	 */
	public static boolean cair(ServerPlayer jogador, ExtensaoCaido ext, long duracaoMs) {
		return cair(jogador, ext, duracaoMs, null);
	}

	/**
	 * A null player or an empty map gives false without a lookup.
	 */
	public static boolean caido(ServerPlayer jogador) {
		return !QUEDAS.isEmpty() && jogador != null && QUEDAS.containsKey(jogador.m_20148_());
	}

	/**
	 * Compares the zone by identity, so an equal but different ZonaPublica instance does not
	 * match.
	 */
	public static boolean caiuNaZona(ServerPlayer jogador, ZonaPublica zona) {
		Queda q = QUEDAS.get(jogador.m_20148_());
		return q != null && q.zona == zona;
	}

	/**
	 * Range and extension permission are checked before the conditional remove, so if the tick or
	 * another exit already ended this queda nothing runs twice. Health and protection are restored
	 * before the extension hook, so a failing hook (logged by tentar) still leaves the player up.
	 * The revive notice runs before fecharMarcas because it reads q.avisados, which fecharMarcas
	 * clears.
	 */
	public static boolean levantar(ServerPlayer ajudante, ServerPlayer caido) {
		if (ajudante == null || caido == null || ajudante == caido) return false;
		Queda q = QUEDAS.get(caido.m_20148_());
		if (q == null) return false;
		CaidoRegras.Ajustes a = ajustesDaQueda(q);
		if (!podeAjudar(ajudante, caido, q, a)) return false;
		if (!QUEDAS.remove(caido.m_20148_(), q)) return false;
		manterVivo(caido, a.vidaLevantar);
		proteger(caido, a.protecaoMs);
		tentar(() -> q.ext.aoLevantar(ajudante, caido));
		if (a.avisos) tentar(() -> avisarLevantou(ajudante, caido, q));
		fecharMarcas(q);
		fim(caido, "caido_fim", q.compartilhada);
		return true;
	}

	/**
	 * Skips the range check and uses only the extension's podeLevantar; exceptions from it count
	 * as a refusal. Refused while the downed player is being executed.
	 */
	public static boolean levantarDeLonge(ServerPlayer ajudante, ServerPlayer caido) {
		if (ajudante == null || caido == null || ajudante == caido) return false;
		Queda q = QUEDAS.get(caido.m_20148_());
		if (q == null || executando(caido)) return false;
		boolean pode;
		try {
			pode = q.ext.podeLevantar(ajudante, caido);
		} catch (RuntimeException | LinkageError ignorado) {
			pode = false;
		}
		if (!pode) return false;
		CaidoRegras.Ajustes a = ajustesDaQueda(q);
		if (!QUEDAS.remove(caido.m_20148_(), q)) return false;
		manterVivo(caido, a.vidaLevantar);
		proteger(caido, a.protecaoMs);
		tentar(() -> q.ext.aoLevantar(ajudante, caido));
		if (a.avisos) tentar(() -> avisarLevantou(ajudante, caido, q));
		fecharMarcas(q);
		fim(caido, "caido_fim", q.compartilhada);
		return true;
	}

	/**
	 * Drops protection and the downed state without restoring health or calling extension hooks;
	 * guardar relies on this when the player is dragged too far and then sets health itself.
	 */
	public static void limpar(ServerPlayer jogador) {
		if (jogador == null) return;
		PROTEGIDO_ATE.remove(jogador.m_20148_());
		Queda q = QUEDAS.remove(jogador.m_20148_());
		if (q != null) {
			fecharMarcas(q);
			fim(jogador, "caido_fim", q.compartilhada);
		}
	}

	/**
	 * Any value other than "1", including null, counts as key released.
	 */
	static void pedido(ServerPlayer jogador, String dado) {
		if (jogador == null) return;
		if ("1".equals(dado)) TECLA.add(jogador.m_20148_());
		else TECLA.remove(jogador.m_20148_());
	}

	/**
	 * Registers the network handler so "levantar" requests from clients reach pedido.
	 */
	@SubscribeEvent
	public static void iniciando(ServerStartingEvent evt) {
		BossesRede.aoPedir("levantar", EstadoCaido::pedido);
	}

	/**
	 * Whether a helper counts as holding is decided by CaidoRegras.segurando from the reported
	 * key, two state flags of the player and the settings.
	 */
	static boolean segurandoEntrada(ServerPlayer jogador, CaidoRegras.Ajustes a) {
		return CaidoRegras.segurando(TECLA.contains(jogador.m_20148_()),
				jogador.m_6144_(), jogador.m_20096_(), a);
	}

	/**
	 * Returns 0 when the player is not downed.
	 */
	public static long fimMs(ServerPlayer jogador) {
		Queda q = jogador == null || QUEDAS.isEmpty() ? null : QUEDAS.get(jogador.m_20148_());
		return q == null ? 0L : q.fimMs;
	}

	public static boolean protegido(ServerPlayer jogador) {
		if (jogador == null || PROTEGIDO_ATE.isEmpty()) return false;
		Long ate = PROTEGIDO_ATE.get(jogador.m_20148_());
		return ate != null && System.currentTimeMillis() < ate;
	}

	public static boolean semAgir(Entity ent) {
		return !QUEDAS.isEmpty() && ent instanceof ServerPlayer sp && QUEDAS.containsKey(sp.m_20148_());
	}

	public static void ouvir(Consumer<ServerPlayer> ouvinte) {
		OUVINTES.add(ouvinte);
	}

	/**
	 * Overwrites any earlier deadline, even a later one. A nonpositive duration leaves the current
	 * one as it is. Example: duracaoMs 3000 at wall time 10000 stores 13000.
	 */
	public static void proteger(ServerPlayer jogador, long duracaoMs) {
		if (jogador == null || duracaoMs <= 0L) return;
		PROTEGIDO_ATE.put(jogador.m_20148_(), System.currentTimeMillis() + duracaoMs);
	}

	/**
	 * Base settings are read from the "zona" config section on every call; each extension may
	 * adapt them in ajustes(padrao).
	 */
	public static CaidoRegras.Ajustes ajustes() {
		return CaidoRegras.Ajustes.de(BossesConfig.secao("zona"));
	}

	/**
	 * Moves only the horizontal anchor and keeps its height; guardar pulls the player back to the
	 * new point on the next step.
	 */
	public static boolean ancorar(ServerPlayer jogador, double x, double z) {
		Queda q = jogador == null || QUEDAS.isEmpty() ? null : QUEDAS.get(jogador.m_20148_());
		if (q == null) return false;
		q.lugar = new Vec3(x, q.lugar.f_82480_, z);
		return true;
	}

	public static boolean ancorar(ServerPlayer jogador, double x, double y, double z) {
		Queda q = jogador == null || QUEDAS.isEmpty() ? null : QUEDAS.get(jogador.m_20148_());
		if (q == null) return false;
		q.lugar = new Vec3(x, y, z);
		return true;
	}

	/**
	 * Ends the queda the same way a timeout does, including the extension's aoTerminar.
	 */
	public static boolean encerrar(ServerPlayer jogador) {
		Queda q = jogador == null || QUEDAS.isEmpty() ? null : QUEDAS.get(jogador.m_20148_());
		if (q == null) return false;
		terminar(jogador, q);
		return true;
	}

	/**
	 * A null queda yields the base settings; morte depends on this for players who are protected
	 * but not downed.
	 */
	private static CaidoRegras.Ajustes ajustesDaQueda(Queda q) {
		CaidoRegras.Ajustes padrao = ajustes();
		return q == null ? padrao : q.ext.ajustes(padrao);
	}

	/**
	 * The executor must be within raioLevantar and pass the extension's podeExecutar. With pvpCai
	 * the kill goes to executarConfirmado, which can roll back. Otherwise the entry and protection
	 * are dropped first and aoExecutar fires before the kill. EXECUTANDO is set around morteReal
	 * so this module's own death and damage handlers do not cancel the kill.
	 */
	public static boolean executar(ServerPlayer executor, ServerPlayer caido) {
		if (executor == null || caido == null || executor == caido) return false;
		Queda q = QUEDAS.get(caido.m_20148_());
		if (q == null) return false;
		CaidoRegras.Ajustes a = ajustesDaQueda(q);
		if (!alcance(executor, caido, a)) return false;
		if (!q.ext.podeExecutar(executor, caido)) return false;
		if (q.ext.pvpCai()) return executarConfirmado(executor, caido, q);
		tentar(() -> q.ext.aoExecutar(executor, caido));
		QUEDAS.remove(caido.m_20148_());
		PROTEGIDO_ATE.remove(caido.m_20148_());
		fecharMarcas(q);
		fim(caido, "caido_executado", q.compartilhada);
		EXECUTANDO.add(caido.m_20148_());
		try {
			morteReal(executor, caido);
		} finally {
			EXECUTANDO.remove(caido.m_20148_());
		}
		return true;
	}

	public static boolean executando(Entity ent) {
		return !EXECUTANDO.isEmpty() && ent != null && EXECUTANDO.contains(ent.m_20148_());
	}

	/**
	 * Removes the state, then tries the kill without the forced fallback. If the player still
	 * passes the same check used on the fallback branches, the queda and protection are put back
	 * with putIfAbsent, health is reset to vidaCaido and false is returned. Only after a real
	 * death are aoExecutar, marker closing and the exit effect run.
	 */
	private static boolean executarConfirmado(ServerPlayer executor, ServerPlayer caido, Queda queda) {
		UUID id = caido.m_20148_();
		if (!QUEDAS.remove(id, queda)) return false;
		Long protegidoAte = PROTEGIDO_ATE.remove(id);
		EXECUTANDO.add(id);
		try {
			morteReal(executor, caido, false);
		} finally {
			EXECUTANDO.remove(id);
		}
		if (caido.m_6084_()) {
			QUEDAS.putIfAbsent(id, queda);
			if (protegidoAte != null) PROTEGIDO_ATE.putIfAbsent(id, protegidoAte);
			manterVivo(caido, ajustesDaQueda(queda).vidaCaido);
			return false;
		}
		tentar(() -> queda.ext.aoExecutar(executor, caido));
		fecharMarcas(queda);
		fim(caido, "caido_executado", queda.compartilhada);
		return true;
	}

	/**
	 * Kill with the forced fallback enabled.
	 */
	private static void morteReal(ServerPlayer executor, ServerPlayer caido) {
		morteReal(executor, caido, true);
	}

	/**
	 * The damage source is built from the executor, and the executor is set on the downed player
	 * by two calls before damage is applied. For exact health, current is set to 1 and then a hit
	 * of ten times the maximum is dealt: max 2000 gives a 20000 hit tagged "bosses:execucao".
	 * Failures are logged, not thrown.
	 */
	private static void morteReal(ServerPlayer executor, ServerPlayer caido, boolean finalizarViva) {
		DamageSource fonte = caido.m_269291_().m_269075_(executor);
		caido.m_6598_(executor);
		caido.m_6703_(executor);
		caido.f_19802_ = 0;
		try {
			if (ChampionsExactHealthService.isExact(caido)) {
				BigDecimal max = ChampionsExactHealthService.maximum(caido);
				if (max != null && max.signum() > 0) {
					ChampionsExactHealthService.setCurrent(caido, BigDecimal.ONE);
					ChampionsExactHealthService.damage(executor, caido, max.multiply(BigDecimal.TEN), fonte, true,
							UUID.randomUUID(), "bosses:execucao");
				}
			}
		} catch (RuntimeException aviso) {
			avisarFalha("execucao", aviso);
		}
		// With finalizarViva, a player who is still alive gets health 0 and the source passed on.
		// Without it, only non-exact players take a Float.MAX_VALUE hit, so exact-health survivors
		// stay alive for executarConfirmado to roll back.
		if (finalizarViva && caido.m_6084_()) {
			caido.m_21153_(0.0F);
			caido.m_6667_(fonte);
		} else if (!finalizarViva && caido.m_6084_() && !ChampionsExactHealthService.isExact(caido)) {
			caido.m_6469_(fonte, Float.MAX_VALUE);
		}
	}


	/**
	 * Refuses null input, a nonpositive duration, three player-state flags and an existing queda
	 * through putIfAbsent. The current position becomes the anchor. Flight is turned off through
	 * EvJuntar only inside a zone whose ground is not removed. Then the "caido" effect with its
	 * duration and the listeners run.
	 */
	static boolean cair(ServerPlayer jogador, ExtensaoCaido ext, long duracaoMs, ZonaPublica zona) {
		if (jogador == null || ext == null || duracaoMs <= 0L) return false;
		if (jogador.m_9232_() || jogador.m_5833_() || jogador.m_7500_()) return false;
		long agora = System.currentTimeMillis();
		Queda q = new Queda(ext, zona, agora, agora + duracaoMs, jogador.m_20182_(),
				zona != null && zona.semChao, jogador.m_19879_(),
				jogador.m_36316_().getName());
		if (QUEDAS.putIfAbsent(jogador.m_20148_(), q) != null) return false;
		jogador.m_20095_();
		jogador.f_19789_ = 0.0F;
		if (zona != null && !q.semChao) tentar(() -> EvJuntar.voo(jogador, false));
		fx(jogador, "caido", duracaoMs, q.compartilhada);
		avisar(jogador);
		return true;
	}

	/**
	 * Highest priority, so the death is cancelled before other listeners see it. Returns at once
	 * when nothing is tracked and no zone is open. An already downed or protected player has the
	 * death cancelled and health reset to vidaCaido (base settings when only protected).
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void morte(LivingDeathEvent evt) {
		if (nada() && !ZonaServico.temAberta()) return;
		if (!(evt.getEntity() instanceof ServerPlayer sp) || sp.m_9236_().m_5776_()) return;
		if (executando(sp)) return;
		UUID id = sp.m_20148_();
		Queda ja = QUEDAS.get(id);
		if (ja != null || protegido(sp)) {
			evt.setCanceled(true);
			manterVivo(sp, ajustesDaQueda(ja).vidaCaido);
			return;
		}
		// Beyond this point a new queda is made only in a zone with quedaEmVezDeMorte, for players
		// who pass the state checks and have no instance or duel rule.
		ZonaPublica zona = ZonaServico.em(sp.m_9236_().m_46472_(), sp.m_20185_(), sp.m_20186_(), sp.m_20189_());
		if (zona == null || !zona.quedaEmVezDeMorte) return;
		if (sp.m_9232_() || sp.m_5833_() || sp.m_7500_()) return;
		if (temOutraRegraDeMorte(sp)) return;
		Entity morto = evt.getSource().m_7639_();
		// Marked players killed by another player die for real when that setting is on, unless the
		// zone extension uses pvpCai.
		if (ZonaServico.ajustes().marcadoMorreDeVerdade
				&& (zona.extensao == null || !zona.extensao.pvpCai())
				&& morto instanceof ServerPlayer agressor
				&& agressor != sp && ZonaServico.marcado(sp)) {
			return;
		}
		evt.setCanceled(true);
		ExtensaoCaido ext = zona.extensao != null ? zona.extensao : new ExtensaoZona(zona);
		CaidoRegras.Ajustes ajustes = ext.ajustes(ajustes());
		manterVivo(sp, ajustes.vidaCaido);
		// Per-zone death count: the first death gives 1, the second 2, and so on;
		// CaidoRegras.duracaoMs uses it for the downed time. ContaServidor.caiu is called whether
		// or not cair succeeded.
		int rodada = zona.quedas.merge(id, 1, Integer::sum);
		if (cair(sp, ext, CaidoRegras.duracaoMs(rodada, ajustes), zona)) {
			tentar(() -> ext.aoCair(sp, evt.getSource()));
		}
		ContaServidor.caiu(eventoDa(zona, sp), sp);
	}

	/**
	 * An exception in the instance check falls through to the duel check; an exception there
	 * returns false.
	 */
	private static boolean temOutraRegraDeMorte(ServerPlayer jogador) {
		try {
			if (ChampionsInstanceService.isInstanced(jogador)) return true;
		} catch (RuntimeException | LinkageError ignorado) {
		}
		try {
			return ChampionsDuelApi.isParticipant(jogador.m_20149_());
		} catch (RuntimeException | LinkageError ignorado) {
			return false;
		}
	}

	/**
	 * The player's own boss event wins; otherwise the event whose id equals the zone id is used,
	 * or null.
	 */
	static EventoBoss eventoDa(ZonaPublica zona, ServerPlayer jogador) {
		EventoBoss real = BossesServico.doJogador(jogador);
		if (real != null) return real;
		if (zona == null) return null;
		for (EventoBoss e : BossesServico.eventos()) {
			if (zona.id.equals(e.id)) return e;
		}
		return null;
	}

	/**
	 * The fraction is clamped to [0.01, 1]. The exact-health target is max times that fraction but
	 * at least 1: max 1000 at 0.25 gives 250, and 0 becomes 0.01, giving 10. The vanilla value is
	 * at least 1.0F: max 20 at 0.01 gives 0.2, so 1 is set. Exact-health errors are ignored, so
	 * the vanilla value is still written.
	 */
	static void manterVivo(ServerPlayer jogador, double fracao) {
		double passo = Math.max(0.01, Math.min(1.0, fracao));
		try {
			if (ChampionsExactHealthService.isManaged(jogador)) {
				BigDecimal max = ChampionsExactHealthService.maximum(jogador);
				if (max != null && max.signum() > 0) {
					BigDecimal alvo = max.multiply(BigDecimal.valueOf(passo))
							.max(BigDecimal.ONE);
					ChampionsExactHealthService.setCurrent(jogador, alvo);
				}
			}
		} catch (RuntimeException ignorado) {
		}
		jogador.m_21153_(Math.max(1.0F, (float) (jogador.m_21233_() * passo)));
		jogador.m_20095_();
	}

	/**
	 * True when no player is downed or protected; handlers use it as a quick exit.
	 */
	private static boolean nada() {
		return QUEDAS.isEmpty() && PROTEGIDO_ATE.isEmpty();
	}

	public static boolean semQueda() {
		return QUEDAS.isEmpty();
	}

	/**
	 * Cancels hits on downed or protected players unless an execution is running, and hits whose
	 * source entity is a downed player.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void ataque(LivingAttackEvent evt) {
		if (nada()) return;
		if (evt.getEntity() instanceof ServerPlayer sp && !executando(sp) && (caido(sp) || protegido(sp))) {
			evt.setCanceled(true);
			return;
		}
		if (semAgir(evt.getSource().m_7639_())) evt.setCanceled(true);
	}

	/**
	 * Same rule as ataque for the exact-damage event, using its target and attacker.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void danoExato(ChampionsExactDamageEvent evt) {
		if (nada()) return;
		if (evt.target() instanceof ServerPlayer sp && !executando(sp) && (caido(sp) || protegido(sp))) {
			evt.setCanceled(true);
			return;
		}
		if (semAgir(evt.attacker())) evt.setCanceled(true);
	}

	/**
	 * This handler and the ones that follow cancel the downed player's melee, item and block use,
	 * entity interaction, item-use start and fall; the isEmpty test skips the lookup when nobody
	 * is downed.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void bateu(AttackEntityEvent evt) {
		if (!QUEDAS.isEmpty() && semAgir(evt.getEntity())) evt.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void usouItem(PlayerInteractEvent.RightClickItem evt) {
		if (!QUEDAS.isEmpty() && semAgir(evt.getEntity())) evt.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void usouBloco(PlayerInteractEvent.RightClickBlock evt) {
		if (!QUEDAS.isEmpty() && semAgir(evt.getEntity())) evt.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void bateuBloco(PlayerInteractEvent.LeftClickBlock evt) {
		if (!QUEDAS.isEmpty() && semAgir(evt.getEntity())) evt.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void usouEntidade(PlayerInteractEvent.EntityInteract evt) {
		if (!QUEDAS.isEmpty() && semAgir(evt.getEntity())) evt.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void comecouItem(LivingEntityUseItemEvent.Start evt) {
		if (!QUEDAS.isEmpty() && semAgir(evt.getEntity())) evt.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void caiuDoAlto(LivingFallEvent evt) {
		if (!QUEDAS.isEmpty() && semAgir(evt.getEntity())) evt.setCanceled(true);
	}

	/**
	 * Keeps running while AVISOS is not empty, so prompts left after the last queda ends still get
	 * cleared. Runs only in the END phase and at most once per PASSO_MS of wall time.
	 */
	@SubscribeEvent
	public static void tique(TickEvent.ServerTickEvent evt) {
		if (nada() && AVISOS.isEmpty()) return;
		if (evt.phase != TickEvent.Phase.END) return;
		long agora = System.currentTimeMillis();
		if (agora < proximoMs) return;
		proximoMs = agora + PASSO_MS;
		passo(evt.getServer(), agora);
	}

	/**
	 * Order matters: pin and health first, then gather helpers, then assign channels, advance each
	 * queda, suggest targets and finally send prompt changes.
	 */
	private static void passo(net.minecraft.server.MinecraftServer servidor, long agora) {
		PROTEGIDO_ATE.values().removeIf(limite -> agora >= limite);
		CaidoRegras.Ajustes ajustesBase = ajustes();
		Map<UUID, Aviso> avisos = new HashMap<>();

		java.util.List<Viva> vivos = new java.util.ArrayList<>();
		// Iterates over a copy because entries may be removed during the loop. An offline player's
		// queda is dropped and its markers closed, without hooks.
		for (Map.Entry<UUID, Queda> reg : new java.util.ArrayList<>(QUEDAS.entrySet())) {
			ServerPlayer caido = servidor.m_6846_().m_11259_(reg.getKey());
			Queda q = reg.getValue();
			if (caido == null) {
				if (QUEDAS.remove(reg.getKey(), q)) fecharMarcas(q);
				continue;
			}
			try {
				CaidoRegras.Ajustes a = q.ext.ajustes(ajustesBase);
				// Health is set to vidaCaido once on the first step. guardar may end the queda
				// through limpar, so the identity check keeps those out of vivos.
				if (!q.vidaPosta) {
					q.vidaPosta = true;
					manterVivo(caido, a.vidaCaido);
				}
				guardar(caido, q, a);
				if (QUEDAS.get(caido.m_20148_()) == q) vivos.add(new Viva(caido, q, a));
			} catch (RuntimeException | LinkageError falha) {
				avisarFalha("caido", falha);
			}
		}

		java.util.List<CaidoRegras.Opcao> opcoesUm = new java.util.ArrayList<>();
		java.util.List<CaidoRegras.Opcao> opcoesLivre = new java.util.ArrayList<>();
		Map<UUID, UUID> segurando = new HashMap<>();
		Map<UUID, java.util.List<Viva>> preparados = new HashMap<>();
		Map<UUID, Map<UUID, Double>> custoDe = new HashMap<>();
		// For every player in the same level who may help, the aim cost is stored for suggestions,
		// and a holding player becomes an Opcao. segurando records who already owns each downed
		// player's channel.
		for (Viva v : vivos) {
			try {
				if (v.queda().segurando != null) segurando.put(v.jogador().m_20148_(), v.queda().segurando);
				ServerLevel nivel = (ServerLevel) v.jogador().m_9236_();
				for (ServerPlayer ajudante : nivel.m_6907_()) {
					if (ajudante == v.jogador() || !podeAjudar(ajudante, v.jogador(), v.queda(), v.ajustes())) continue;
					double custo = custo(ajudante, v.jogador());
					custoDe.computeIfAbsent(ajudante.m_20148_(), k -> new HashMap<>()).put(v.jogador().m_20148_(), custo);
					preparados.computeIfAbsent(ajudante.m_20148_(), k -> new java.util.ArrayList<>()).add(v);
					if (segurandoEntrada(ajudante, v.ajustes())) {
						(v.ajustes().umPorVez ? opcoesUm : opcoesLivre)
								.add(new CaidoRegras.Opcao(ajudante.m_20148_(), v.jogador().m_20148_(), custo));
					}
				}
			} catch (RuntimeException | LinkageError falha) {
				avisarFalha("caido", falha);
			}
		}
		// One-at-a-time options are assigned first; free assignments are only added for downed
		// players not assigned already.
		Map<UUID, UUID> escolhido = new HashMap<>(
				CaidoRegras.atribuir(opcoesUm, segurando, true));
		CaidoRegras.atribuir(opcoesLivre, segurando, false).forEach(escolhido::putIfAbsent);

		for (Viva v : vivos) {
			try {
				passoDaQueda(servidor, v, escolhido.get(v.jogador().m_20148_()), agora, avisos);
			} catch (RuntimeException | LinkageError falha) {
				avisarFalha("caido", falha);
			}
		}

		// Helpers that are already channelling have a prompt in avisos and are skipped. Example: A
		// at cost 0.3 taken by someone else and B at cost 0.8 unassigned gives B, because priority
		// outranks cost.
		for (Map.Entry<UUID, java.util.List<Viva>> ajudaPreparada : preparados.entrySet()) {
			UUID ajudanteId = ajudaPreparada.getKey();
			if (avisos.containsKey(ajudanteId)) continue;
			Viva sugerido = null;
			double menorCusto = Double.MAX_VALUE;
			int prioridade = 0;
			Map<UUID, Double> custosDoAjudante = custoDe.getOrDefault(ajudanteId, Map.of());
			// Prefere quedas livres ou já entregues a este ajudante; em empate, a de menor custo de mira.
			for (Viva candidato : ajudaPreparada.getValue()) {
				if (QUEDAS.get(candidato.jogador().m_20148_()) != candidato.queda()) continue;
				UUID entregue = escolhido.get(candidato.jogador().m_20148_());
				int novaPrioridade = entregue == null || entregue.equals(ajudanteId) ? 1 : 0;
				double novoCusto = custosDoAjudante.getOrDefault(candidato.jogador().m_20148_(), Double.MAX_VALUE);
				if (sugerido == null || novaPrioridade > prioridade
						|| novaPrioridade == prioridade && novoCusto < menorCusto) {
					sugerido = candidato;
					menorCusto = novoCusto;
					prioridade = novaPrioridade;
				}
			}
			if (sugerido == null) continue;
			// When the suggested queda is being channelled by another player, the prompt carries
			// that player's name in quem.
			UUID entregue = escolhido.get(sugerido.jogador().m_20148_());
			ServerPlayer segurandoJogador = entregue == null || entregue.equals(ajudanteId) ? null
					: servidor.m_6846_().m_11259_(entregue);
			avisos.put(ajudanteId, new Aviso(sugerido.queda().nome, 0,
					sugerido.queda().compartilhada, sugerido.ajustes().levantarMs, 0L,
					segurandoJogador == null ? "" : segurandoJogador.m_36316_().getName(),
					sugerido.ajustes().modoEntrada()));
		}

		// A prompt that disappeared is sent once with empty extra and forca 0, reusing the old
		// duration and mode so the client can clear it. inicioMs is the channel start when
		// channelling, otherwise the current time.
		for (ServerPlayer ajudante : servidor.m_6846_().m_11314_()) {
			UUID id = ajudante.m_20148_();
			Aviso atual = avisos.get(id);
			Aviso antigo = AVISOS.get(id);
			if (atual == null && antigo == null) continue;
			if (atual != null && atual.equals(antigo)) continue;
			BossFxVisao p = new BossFxVisao();
			p.fx = "levantar";
			p.extra = atual == null ? "" : atual.nome();
			p.forca = atual == null ? 0.0F : atual.forca();
			p.inicioMs = atual != null && atual.forca() == 1 ? atual.inicioMs() : agora;
			Aviso ref = atual != null ? atual : antigo;
			p.duracaoMs = ref.duracaoMs();
			p.cor = ref.modo();
			if (atual != null && !atual.quem().isEmpty()) p.quem = atual.quem();
			enviar(ajudante, ref.compartilhada(), BossesRede.json(p));
			if (atual == null) {
				AVISOS.remove(id);
			} else {
				AVISOS.put(id, atual);
			}
		}
		// Drops stored prompts for players no longer online.
		AVISOS.keySet().removeIf(id -> servidor.m_6846_().m_11259_(id) == null);
	}

	/**
	 * The delta since the previous step feeds CaidoRegras.passo, which advances the channel and
	 * reports completion. The channel owner is kept while progress is above zero, even after the
	 * helper lets go.
	 */
	private static void passoDaQueda(
			net.minecraft.server.MinecraftServer servidor,
			Viva viva,
			UUID ajudanteId,
			long agora,
			Map<UUID, Aviso> avisos
	) {
		ServerPlayer caido = viva.jogador();
		Queda q = viva.queda();
		CaidoRegras.Ajustes a = viva.ajustes();
		if (QUEDAS.get(caido.m_20148_()) != q) return;
		ServerPlayer ajudante = ajudanteId == null ? null : servidor.m_6846_().m_11259_(ajudanteId);
		long delta = agora - q.ultimoMs;
		q.ultimoMs = agora;
		boolean levantar = CaidoRegras.passo(q.canal, ajudante != null, delta, a);
		if (ajudante != null) {
			q.segurando = ajudante.m_20148_();
		} else if (q.canal.acumuladoMs == 0L) {
			q.segurando = null;
		}
		// The HUD start is now minus progress and is only replaced on drift above 150 ms: at 10000
		// with 600 accumulated it is 9400; at 10200 with 800 it is still 9400, so nothing is
		// resent.
		if (ajudante != null) {
			long inicioHud = agora - q.canal.acumuladoMs;
			if (q.inicioHud == 0L || Math.abs(inicioHud - q.inicioHud) > 150L) {
				q.inicioHud = inicioHud;
			}
			if (levantar && levantar(ajudante, caido)) {
				avisos.remove(ajudante.m_20148_());
				return;
			}
			avisos.put(ajudante.m_20148_(), new Aviso(q.nome, 1, q.compartilhada,
					a.levantarMs, q.inicioHud, "", a.modoEntrada()));
		} else {
			q.inicioHud = 0L;
		}
		if (a.avisos) {
			String segurandoNome = ajudante == null ? "" : ajudante.m_36316_().getName();
			tentar(() -> ajudaDoCaido(caido, q, a, segurandoNome));
			tentar(() -> atualizarMarcas(caido, q, a, segurandoNome));
		}
		// Checked last, so a revive completed in this step returns before the timeout runs.
		if (CaidoRegras.acabou(q.fimMs, agora)) terminar(caido, q);
	}

	/**
	 * Aim cost of the vector from the helper's eye to a point 0.6 above the downed player's
	 * position, against the helper's look direction.
	 */
	private static double custo(ServerPlayer ajudante, ServerPlayer caido) {
		Vec3 olho = ajudante.m_146892_();
		Vec3 direcao = ajudante.m_20154_();
		return CaidoRegras.custoMira(direcao.f_82479_, direcao.f_82480_, direcao.f_82481_,
				caido.m_20185_() - olho.f_82479_,
				caido.m_20186_() + 0.6 - olho.f_82480_,
				caido.m_20189_() - olho.f_82481_);
	}

	/**
	 * Timeout or forced end: no health change, only the extension hook and the exit effect.
	 */
	private static void terminar(ServerPlayer jogador, Queda q) {
		if (!QUEDAS.remove(jogador.m_20148_(), q)) return;
		fecharMarcas(q);
		tentar(() -> q.ext.aoTerminar(jogador));
		fim(jogador, "caido_fim", q.compartilhada);
	}

	/**
	 * Mutable state of one downed player, changed only by the tick path and the exit methods.
	 */
	private static final class Queda {
		final ExtensaoCaido ext;
		final ZonaPublica zona;
		final long inicioMs;
		final long fimMs;
		/**
		 * Anchor the player is pulled back to; changed by ancorar.
		 */
		Vec3 lugar;
		final boolean semChao;
		final boolean compartilhada;
		long ultimoMs;
		/**
		 * UUID of the helper that owns the revive channel; cleared once progress is back to zero.
		 */
		UUID segurando;
		boolean vidaPosta;
		final CaidoRegras.Canal canal = new CaidoRegras.Canal();
		long inicioHud;
		final boolean noAr;
		final int idEntidade;
		final String nome;
		/**
		 * Players who currently have the ally marker; fecharMarcas and atualizarMarcas send the
		 * end marker to them.
		 */
		final Set<UUID> avisados = new HashSet<>();
		/**
		 * Last helper name and HUD start sent to the downed player, plus the last helper name used
		 * in markers; used to send only changes.
		 */
		String ajudaMostrada = "";
		String levantadorMarcas = "";
		long ajudaInicioMostrado;

		Queda(ExtensaoCaido ext, ZonaPublica zona, long agora, long fimMs,
			 Vec3 lugar, boolean semChao, int idEntidade, String nome) {
			this.ext = ext;
			this.zona = zona;
			this.inicioMs = agora;
			this.fimMs = fimMs;
			this.lugar = lugar;
			this.semChao = semChao;
			this.compartilhada = EstadoCaido.compartilhada(ext, zona);
			this.ultimoMs = agora;
			this.noAr = zona == null || semChao;
			this.idEntidade = idEntidade;
			this.nome = nome == null ? "" : nome;
		}
	}

	/**
	 * Per-step snapshot of an online downed player with the settings resolved for its extension.
	 */
	private record Viva(ServerPlayer jogador, Queda queda, CaidoRegras.Ajustes ajustes) {
	}

	/**
	 * Squared horizontal distance from the anchor. Beyond 64 blocks (4096) the queda ends and
	 * health becomes vidaBorda. Beyond 1.5 blocks (2.25) the player is teleported back. dx 1, dz 1
	 * gives 2, so no move; dx 2 gives 4, so the player moves. Height is only held when fixoNoAr
	 * and noAr are both set.
	 */
	private static void guardar(ServerPlayer jogador, Queda q, CaidoRegras.Ajustes a) {
		Vec3 atual = jogador.m_20182_();
		double dx = atual.f_82479_ - q.lugar.f_82479_;
		double dz = atual.f_82481_ - q.lugar.f_82481_;
		double plano = dx * dx + dz * dz;
		boolean segurarAltura = a.fixoNoAr && q.noAr;
		double dy = atual.f_82480_ - q.lugar.f_82480_;
		if (plano > 64.0 * 64.0 || segurarAltura && Math.abs(dy) > 64.0) {
			limpar(jogador);
			manterVivo(jogador, a.vidaBorda);
			return;
		}
		if (plano > 1.5 * 1.5 || segurarAltura && Math.abs(dy) > 1.0) {
			try {
				CombatTeleport.move(jogador,
						q.lugar.f_82479_,
						segurarAltura ? q.lugar.f_82480_ : atual.f_82480_,
						q.lugar.f_82481_, jogador.m_146908_());
			} catch (RuntimeException ignorado) {
			}
		}
		jogador.f_19789_ = 0.0F;
	}

	/**
	 * The helper must share the level, pass two state checks and not be downed; the distance check
	 * is CaidoRegras.noAlcance with raioLevantar.
	 */
	private static boolean alcance(ServerPlayer jogador, ServerPlayer caido, CaidoRegras.Ajustes a) {
		if (jogador.m_9236_() != caido.m_9236_() || !jogador.m_6084_()
				|| jogador.m_5833_() || caido(jogador)) return false;
		return CaidoRegras.noAlcance(jogador.m_20185_() - caido.m_20185_(),
				jogador.m_20186_() - caido.m_20186_(), jogador.m_20189_() - caido.m_20189_(),
				a.raioLevantar);
	}

	private static boolean podeAjudar(ServerPlayer ajudante, ServerPlayer caido, Queda q, CaidoRegras.Ajustes a) {
		return alcance(ajudante, caido, a) && q.ext.podeLevantar(ajudante, caido);
	}

	/**
	 * Squared distance is compared against raioAviso squared: radius 32 gives 1024.
	 */
	private static boolean veMarca(ServerPlayer jogador, ServerPlayer caido, Queda q, CaidoRegras.Ajustes a) {
		if (jogador == caido || jogador.m_9236_() != caido.m_9236_() || !jogador.m_6084_()
				|| jogador.m_5833_() || caido(jogador)) return false;
		double raio = a.raioAviso;
		if (jogador.m_20280_(caido) > raio * raio) return false;
		return q.ext.podeLevantar(jogador, caido);
	}

	/**
	 * extra is "entityId;name"; dim is empty without a reference player, and a negative duration
	 * becomes 0.
	 */
	private static BossFxVisao marca(String fx, Queda q,
			ServerPlayer relativoA, String quem) {
		BossFxVisao p = new BossFxVisao();
		p.fx = fx;
		p.extra = q.idEntidade + ";" + q.nome;
		p.dim = relativoA == null ? "" : relativoA.m_9236_().m_46472_().m_135782_().toString();
		p.x = q.lugar.f_82479_;
		p.y = q.lugar.f_82480_;
		p.z = q.lugar.f_82481_;
		p.inicioMs = q.inicioMs;
		p.duracaoMs = Math.max(0L, q.fimMs - q.inicioMs);
		if (quem != null && !quem.isEmpty()) p.quem = quem;
		return p;
	}

	/**
	 * Sends the marker only to newly visible players, or to everyone in range when the helper name
	 * changed. Players who left range but are still online get the end marker. avisados then
	 * becomes the current set.
	 */
	private static void atualizarMarcas(ServerPlayer caido, Queda q, CaidoRegras.Ajustes a,
			String quem) {
		boolean mudouQuem = !quem.equals(q.levantadorMarcas);
		q.levantadorMarcas = quem;
		String marca = null;
		java.util.Set<UUID> agora = new HashSet<>();
		ServerLevel nivel = (ServerLevel) caido.m_9236_();
		for (ServerPlayer jogador : nivel.m_6907_()) {
			if (!veMarca(jogador, caido, q, a)) continue;
			agora.add(jogador.m_20148_());
			if (q.avisados.contains(jogador.m_20148_()) && !mudouQuem) continue;
			if (marca == null) marca = BossesRede.json(marca(FX_ALIADO, q, caido, quem));
			enviar(jogador, q.compartilhada, marca);
		}
		String fim = null;
		for (UUID id : q.avisados) {
			if (agora.contains(id)) continue;
			ServerPlayer presente = caido.f_8924_.m_6846_().m_11259_(id);
			if (presente == null) continue;
			if (fim == null) fim = BossesRede.json(marca(FX_ALIADO_FIM, q, caido, ""));
			enviar(presente, q.compartilhada, fim);
		}
		q.avisados.clear();
		q.avisados.addAll(agora);
	}

	/**
	 * Without a running server the set is only cleared; otherwise each online player in it
	 * receives the end marker.
	 */
	private static void fecharMarcas(Queda q) {
		if (q == null || q.avisados.isEmpty()) return;
		net.minecraft.server.MinecraftServer servidor = ServerLifecycleHooks.getCurrentServer();
		if (servidor == null) {
			q.avisados.clear();
			return;
		}
		String fim = BossesRede.json(marca(FX_ALIADO_FIM, q, null, ""));
		for (UUID id : q.avisados) {
			ServerPlayer jogador = servidor.m_6846_().m_11259_(id);
			if (jogador != null) tentar(() -> enviar(jogador, q.compartilhada, fim));
		}
		q.avisados.clear();
	}

	/**
	 * Sends the help HUD to the downed player only when the helper name or the start changed; with
	 * no helper the start is 0.
	 */
	private static void ajudaDoCaido(ServerPlayer caido, Queda q, CaidoRegras.Ajustes a,
			String nomeAjudante) {
		long inicio = nomeAjudante.isEmpty() ? 0L : q.inicioHud;
		if (nomeAjudante.equals(q.ajudaMostrada) && inicio == q.ajudaInicioMostrado) return;
		q.ajudaMostrada = nomeAjudante;
		q.ajudaInicioMostrado = inicio;
		BossFxVisao p = new BossFxVisao();
		p.fx = FX_AJUDA;
		p.extra = Integer.toString(caido.m_19879_());
		p.inicioMs = inicio;
		p.duracaoMs = a.levantarMs;
		if (!nomeAjudante.isEmpty()) p.quem = nomeAjudante;
		enviar(caido, q.compartilhada, BossesRede.json(p));
	}

	/**
	 * Sent to the marker holders plus both players involved, so the helper and the downed player
	 * get it even when out of marker range.
	 */
	private static void avisarLevantou(ServerPlayer ajudante, ServerPlayer caido, Queda q) {
		BossFxVisao p = new BossFxVisao();
		p.fx = FX_LEVANTOU;
		p.extra = caido.m_36316_().getName();
		p.quem = ajudante.m_36316_().getName();
		p.dim = caido.m_9236_().m_46472_().m_135782_().toString();
		p.x = caido.m_20185_();
		p.y = caido.m_20186_();
		p.z = caido.m_20189_();
		p.inicioMs = System.currentTimeMillis();
		String json = BossesRede.json(p);
		java.util.Set<UUID> destinos = new HashSet<>(q.avisados);
		destinos.add(ajudante.m_20148_());
		destinos.add(caido.m_20148_());
		for (UUID id : destinos) {
			ServerPlayer jogador = caido.f_8924_.m_6846_().m_11259_(id);
			if (jogador != null) enviar(jogador, q.compartilhada, json);
		}
	}

	/**
	 * Ends every queda of the closed zone without extension hooks, restoring vidaBorda health and
	 * protection for players still online. Settings are resolved once from the zone's extension.
	 */
	static void zonaFechou(ZonaPublica zona) {
		if (QUEDAS.isEmpty() || zona == null) return;
		net.minecraft.server.MinecraftServer servidor = ServerLifecycleHooks.getCurrentServer();
		if (servidor == null) return;
		CaidoRegras.Ajustes a = zona.extensao == null ? ajustes() : zona.extensao.ajustes(ajustes());
		for (Map.Entry<UUID, Queda> reg : new java.util.ArrayList<>(QUEDAS.entrySet())) {
			if (reg.getValue().zona != zona) continue;
			boolean compartilhada = reg.getValue().compartilhada;
			if (!QUEDAS.remove(reg.getKey(), reg.getValue())) continue;
			fecharMarcas(reg.getValue());
			ServerPlayer jogador = servidor.m_6846_().m_11259_(reg.getKey());
			if (jogador != null) {
				manterVivo(jogador, a.vidaBorda);
				proteger(jogador, a.protecaoMs);
				fim(jogador, "caido_fim", compartilhada);
			}
		}
	}

	/**
	 * On logout the queda and protection are dropped and health becomes vidaBorda, but no exit
	 * effect or listener runs.
	 */
	@SubscribeEvent
	public static void saiu(PlayerEvent.PlayerLoggedOutEvent evt) {
		if (!TECLA.isEmpty() && evt != null && evt.getEntity() instanceof ServerPlayer sp) {
			TECLA.remove(sp.m_20148_());
		}
		if (nada() || !(evt.getEntity() instanceof ServerPlayer sp)) return;
		PROTEGIDO_ATE.remove(sp.m_20148_());
		Queda q = QUEDAS.remove(sp.m_20148_());
		if (q != null) {
			fecharMarcas(q);
			manterVivo(sp, ajustes().vidaBorda);
		}
	}

	/**
	 * Same as logout, but the exit effect and listeners do run.
	 */
	@SubscribeEvent
	public static void mudouDeMundo(PlayerEvent.PlayerChangedDimensionEvent evt) {
		if (!TECLA.isEmpty() && evt != null && evt.getEntity() instanceof ServerPlayer sp) {
			TECLA.remove(sp.m_20148_());
		}
		if (nada() || !(evt.getEntity() instanceof ServerPlayer sp)) return;
		PROTEGIDO_ATE.remove(sp.m_20148_());
		Queda q = QUEDAS.remove(sp.m_20148_());
		if (q != null) {
			fecharMarcas(q);
			manterVivo(sp, ajustes().vidaBorda);
			fim(sp, "caido_fim", q.compartilhada);
		}
	}

	/**
	 * Clears all shared state so nothing carries over to the next server start.
	 */
	@SubscribeEvent
	public static void parou(ServerStoppedEvent evt) {
		QUEDAS.clear();
		PROTEGIDO_ATE.clear();
		AVISOS.clear();
		EXECUTANDO.clear();
		TECLA.clear();
		proximoMs = 0L;
	}

	/**
	 * An effect with duration 0 followed by the listeners.
	 */
	private static void fim(ServerPlayer jogador, String fx, boolean compartilhada) {
		fx(jogador, fx, 0L, compartilhada);
		avisar(jogador);
	}

	/**
	 * && binds tighter than ||: true when the extension reports deOutroDiretor, or the zone has
	 * deOutroDiretor set.
	 */
	static boolean compartilhada(ExtensaoCaido ext, ZonaPublica zona) {
		return ext != null && ext.deOutroDiretor() || zona != null && zona.deOutroDiretor;
	}

	/**
	 * Both paths use channel 3; the shared flag picks the BossesRede send method.
	 */
	private static void enviar(ServerPlayer jogador, boolean compartilhada, String json) {
		if (compartilhada) BossesRede.enviarCompartilhado(jogador, 3, json);
		else BossesRede.enviar(jogador, 3, json);
	}

	/**
	 * Recipients are the player and anyone in the same level within 160 blocks (25600 squared).
	 */
	private static void fx(ServerPlayer jogador, String fx, long duracao,
						   boolean compartilhada) {
		BossFxVisao p = new BossFxVisao();
		p.fx = fx;
		p.extra = Integer.toString(jogador.m_19879_());
		p.dim = jogador.m_9236_().m_46472_().m_135782_().toString();
		p.x = jogador.m_20185_();
		p.y = jogador.m_20186_();
		p.z = jogador.m_20189_();
		p.inicioMs = System.currentTimeMillis();
		p.duracaoMs = duracao;
		String json = BossesRede.json(p);
		ServerLevel nivel = (ServerLevel) jogador.m_9236_();
		for (ServerPlayer perto : nivel.m_6907_()) {
			if (perto == jogador || perto.m_20280_(jogador) <= 160.0 * 160.0) {
				enviar(perto, compartilhada, json);
			}
		}
	}

	/**
	 * The player's boss event is told first; each listener runs in its own try, so one failure
	 * does not stop the rest.
	 */
	private static void avisar(ServerPlayer jogador) {
		EventoBoss ev = BossesServico.doJogador(jogador);
		if (ev != null) ContaServidor.parteAgora(ev, jogador);
		for (Consumer<ServerPlayer> o : OUVINTES) {
			try {
				o.accept(jogador);
			} catch (RuntimeException falha) {
				avisarFalha("ouvinte", falha);
			}
		}
	}

	private static void avisarFalha(String origem, Throwable falha) {
		LoggerFactory.getLogger("DMZ/Bosses")
				.warn("[zona] {}: {}", origem, falha.toString());
	}

	/**
	 * Runs a hook and logs RuntimeException or LinkageError under "extensao", even for steps that
	 * are not extension calls.
	 */
	private static void tentar(Runnable passo) {
		try {
			passo.run();
		} catch (RuntimeException | LinkageError falha) {
			avisarFalha("extensao", falha);
		}
	}
}
