package com.dragonminez.champions.invisivel;

import com.dragonminez.champions.arenas.api.ChampionsArenasApi;
import com.dragonminez.champions.avisos.Avisos;
import com.dragonminez.champions.entrada.EntradaService;
import com.dragonminez.champions.entrada.comando.EntradaPermissoes;
import com.dragonminez.champions.instance.ChampionsInstanceContext;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.ocultar.VanishServico;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * O vigia da visibilidade entre jogadores. Lê do rastreio do servidor quando um jogador some de
 * outro e por quê (vanish, instância, salão, espectador, hide do Bukkit...), e daí saem os sinais:
 * <ul>
 *   <li><b>piscou</b> – sumiu e voltou dentro da janela de piscada.</li>
 *   <li><b>preso</b> – devia ver o alvo (mesmo mundo, dentro do alcance, sem regra que esconda) e não vê
 *       por {@code preso_segundos} seguidos; com a correção ligada, o rastreio é reavaliado.</li>
 *   <li><b>bukkit</b> – o rastreio envia o corpo a quem o hide do Bukkit esconde; o envio é desfeito.</li>
 *   <li><b>invisivel/visivel</b> – bordas da invisibilidade pessoal de cada jogador.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class InvisivelServico {

	static final Logger LOG = LogUtils.getLogger();

	/** Avisos emitidos por este vigia. */
	public static final String AVISO_PISCOU = "visibilidade.piscou";
	public static final String AVISO_PRESO = "visibilidade.preso";
	public static final String AVISO_INVISIVEL = "visibilidade.invisivel";
	public static final String AVISO_BUKKIT = "visibilidade.bukkit";

	private static final int ALCANCE_PADRAO = 48;

	/**
	 * ligar changes the object held here. recarregar swaps in a new object, so after a reload the
	 * on/off state comes from the file again.
	 */
	private static volatile InvisivelConfig cfg = new InvisivelConfig();
	/**
	 * Built once from the default config's maxEventos. recarregar only changes its limit through
	 * REG.limite and never replaces it, so the history outlives config reloads and server stops.
	 */
	static final InvisivelRegistro REG = new InvisivelRegistro(cfg.maxEventos);
	private static Path caminho;

	/** Par (quem vê / quem sumiu). */
	private record Par(UUID quemVe, UUID alvo) {}
	/** Quando o jogador sumiu desse par, por que, e a quantos blocos o alvo estava. */
	private record Saida(long ms, InvisivelMotivo motivo, double distancia) {}
	/** Estado da invisibilidade pessoal de um jogador, para contar a duração. */
	private record Marca(boolean invisivel, long desde, String motivo) {}

	/** Teste de colaborador que pode lançar exceção. */
	private interface Teste {
		boolean testar();
	}

	/** Texto sob demanda de colaborador que pode lançar exceção. */
	private interface Texto {
		String texto();
	}

	/** Quando cada par perdeu o alvo de vista. */
	private static final Map<Par, Saida> SAIDAS = new HashMap<>();
	/** Segundos seguidos que o par está preso. */
	private static final Map<Par, Integer> PRESOS = new HashMap<>();
	/** Presos já avisados uma vez; limpa quando ele enxerga de novo. */
	private static final Set<Par> PRESO_AVISADO = new HashSet<>();
	/** Pares em que o hide do Bukkit foi recolocado e já avisado; limpa quando liberam de novo. */
	private static final Set<Par> BUKKIT_AVISADO = new HashSet<>();
	private static final Map<UUID, Marca> MARCAS = new HashMap<>();

	/** Última leitura do alcance do rastreio. */
	private static int ultimoAlcance = ALCANCE_PADRAO;
	private static int tique;
	private static int presosAgora;

	/**
	 * Marcam que o próprio mod está desfazendo ou reenviando o rastreio: o StopTracking que vem
	 * disso é eco nosso, só contado, e não uma mudança do servidor.
	 */
	private static boolean desfazendo;
	private static boolean reenviando;

	/** A API do core é procurada por reflexão uma vez só. */
	private static boolean procurouCore;
	private static Method coreGhost;

	private InvisivelServico() {}

	public static InvisivelConfig config() {
		return cfg;
	}

	@SubscribeEvent
	public static void iniciar(ServerStartingEvent evento) {
		caminho = FMLPaths.CONFIGDIR.get().resolve("dragonminez/invisivel.json");
		recarregar();
	}

	/** Relê o JSON sem reiniciar. @return avisos da leitura da config. */
	public static List<String> recarregar() {
		if (caminho == null) caminho = FMLPaths.CONFIGDIR.get().resolve("dragonminez/invisivel.json");
		InvisivelConfig.Leitura leitura = InvisivelConfig.ler(caminho);
		cfg = leitura.config();
		REG.limite(cfg.maxEventos);
		for (String aviso : leitura.avisos()) LOG.warn("[Invisivel] config: {}", aviso);
		LOG.info("[Invisivel] {}", cfg.resumo());
		return leitura.avisos();
	}

	/** Liga/desliga o vigia. */
	public static void ligar(boolean ligado) {
		cfg.ligado = ligado;
	}

	@SubscribeEvent
	public static void parou(ServerStoppedEvent evento) {
		SAIDAS.clear();
		PRESOS.clear();
		PRESO_AVISADO.clear();
		BUKKIT_AVISADO.clear();
		MARCAS.clear();
		// O registro de eventos sobrevive à parada.
	}

	// === comandos ==========================================================================================

	@SubscribeEvent
	public static void comandos(RegisterCommandsEvent evento) {
		InvisivelComando.registrar(evento.getDispatcher());
	}

	/** Quem sai limpa os pares em que aparece; se saiu invisível, fecha a marca com a duração. */
	@SubscribeEvent
	public static void saiu(PlayerEvent.PlayerLoggedOutEvent evento) {
		UUID uuid = evento.getEntity().m_20148_();
		PRESOS.keySet().removeIf(par -> par.quemVe().equals(uuid) || par.alvo().equals(uuid));
		PRESO_AVISADO.removeIf(par -> par.quemVe().equals(uuid) || par.alvo().equals(uuid));
		BUKKIT_AVISADO.removeIf(par -> par.quemVe().equals(uuid) || par.alvo().equals(uuid));
		// Only pairs where the leaver is the viewer are dropped. Saídas where the leaver is the
		// target stay until the tick cutoff ages them out.
		SAIDAS.keySet().removeIf(par -> par.quemVe().equals(uuid));
		Marca marca = MARCAS.remove(uuid);
		if (marca != null && marca.invisivel() && cfg.ligado && cfg.amostrarInvisivel) {
			// The duration runs from the last edge the sampler saw, not from the logout.
			REG.guardar(new InvisivelRegistro.Evento(System.currentTimeMillis(), "visivel", "",
					evento.getEntity().m_36316_().getName(), marca.motivo(), -1,
					System.currentTimeMillis() - marca.desde(), "saiu do servidor ainda invisivel"));
		}
	}

	// === os sinais, lidos do tracker ao começar/parar de enxergar ==========================================

	/** Quem vê perdeu o alvo: grava a saída do par com o motivo classificado no momento. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void parouDeVer(PlayerEvent.StopTracking evento) {
		if (!(evento.getTarget() instanceof ServerPlayer alvo)
				|| !(evento.getEntity() instanceof ServerPlayer quemVe) || alvo == quemVe) return;
		try {
			if (quemVe.m_213877_() || quemVe.m_9232_()) return; // morreu/saiu: não é esconde
			// The echo checks come before classification, so undoing or resending never records a
			// "sumiu" event or overwrites the pair's saída.
			if (desfazendo) { REG.contar("bukkit:desfeito"); return; }  // o eco do recolhimento do hide
			if (reenviando) { REG.contar("reenvio:refeito"); return; }  // o eco do nosso próprio reenvio

			InvisivelMotivo.Fatos fatos = fatos(quemVe, alvo);
			InvisivelMotivo motivo = InvisivelMotivo.classificar(fatos);
			long ms = System.currentTimeMillis();
			// The saída is stored even when the watcher is off. The tick prunes it, and
			// comecouAVer drops it without an event while the watcher is off.
			SAIDAS.put(new Par(quemVe.m_20148_(), alvo.m_20148_()),
					new Saida(ms, motivo, fatos.distancia2d()));

			if (!cfg.ligado) return;
			// Sem registrar_longe, o que não é regra só é contado.
			if (!motivo.regra && !cfg.registrarLonge) {
				REG.contar("sumiu:" + motivo.id());
				return;
			}
			InvisivelRegistro.Evento evento1 = new InvisivelRegistro.Evento(ms, "sumiu",
					nome(quemVe), nome(alvo), motivo.id(), fatos.distancia2d(), -1, detalhe(motivo, quemVe, alvo, fatos));
			REG.guardar(evento1);
			// Only the unexplained reasons reach the console on disappearance. The rest stay in
			// the history.
			if (motivo == InvisivelMotivo.DESCONHECIDO || motivo == InvisivelMotivo.OUTRA_REGRA) logar(evento1);
		} catch (RuntimeException | LinkageError erro) {
			// Quem chama é o servidor; o prejuízo é só um evento perdido.
			REG.contar("erro:parou");
		}
	}

	/**
	 * Quem vê voltou a receber o alvo. Se o hide do Bukkit devia esconder, o envio é desfeito; senão,
	 * uma saída recente do par dentro da janela vira piscada.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void comecouAVer(PlayerEvent.StartTracking evento) {
		if (!(evento.getTarget() instanceof ServerPlayer alvo)
				|| !(evento.getEntity() instanceof ServerPlayer quemVe) || alvo == quemVe) return;
		try {
			Par par = new Par(quemVe.m_20148_(), alvo.m_20148_());
			// Receiving the target again ends any stuck streak and allows a new stuck warning
			// later.
			PRESOS.remove(par);
			PRESO_AVISADO.remove(par);

			// This runs before the saída is consumed. When the send is undone, the method returns,
			// the saída stays, and the StopTracking echo is skipped by the desfazendo flag.
			if (cfg.ligado && cfg.respeitarBukkitHide
					&& !seguroVerdadeiro(() -> EntradaPermissoes.podeVer(quemVe, alvo))
					&& alvo.m_9236_() instanceof ServerLevel nivel) {
				Object tracker = InvisivelRastreio.tracker(nivel, alvo.m_19879_());
				if (tracker != null) {
					REG.contar("bukkit:recolocado");
					bukkit(tracker, quemVe, alvo, par, System.currentTimeMillis());
					return;
				}
			}

			Saida saida = SAIDAS.remove(par);
			if (saida == null || !cfg.ligado) return;
			long agora = System.currentTimeMillis();
			long duracao = agora - saida.ms();
			if (!InvisivelMotivo.piscada(saida.motivo(), duracao, cfg.janelaPiscadaSegundos)) return;
			// Voltar de longe sem registrar_longe só é contado.
			if (!saida.motivo().regra && !cfg.registrarLonge
					&& saida.motivo() == InvisivelMotivo.LONGE) {
				REG.contar("piscou:longe");
				return;
			}

			InvisivelRegistro.Evento evento1 = new InvisivelRegistro.Evento(agora, "piscou",
					nome(quemVe), nome(alvo), saida.motivo().id(), distancia2d(quemVe, alvo), duracao,
					String.format(Locale.ROOT, "saiu_a=%.1f", saida.distancia()));
			REG.guardar(evento1);
			if (consoleNaPiscada(saida.motivo())) logar(evento1);
			if (Avisos.ouvindo(AVISO_PISCOU)) {
				Avisos.emitir(AVISO_PISCOU, alvo.m_20149_(), nome(alvo),
						"quem_ve", nome(quemVe), "quem_ve_uuid", quemVe.m_20149_(),
						"motivo", saida.motivo().id(), "duracao_ms", duracao,
						"distancia", String.format(Locale.ROOT, "%.1f", evento1.distancia()));
			}
		} catch (RuntimeException | LinkageError erro) {
			// Quem chama é o servidor; o prejuízo é só um evento perdido.
			REG.contar("erro:comecou");
		}
	}

	/** Motivos de piscada que também vão ao console. */
	private static boolean consoleNaPiscada(InvisivelMotivo motivo) {
		return switch (motivo) {
			case DESCONHECIDO, OUTRA_REGRA, INSTANCIA, ESPECTADOR, VANISH -> true;
			default -> false;
		};
	}

	/** Monta os fatos do par no momento do evento. */
	static InvisivelMotivo.Fatos fatos(ServerPlayer quemVe, ServerPlayer alvo) {
		Entity.RemovalReason razao = alvo.m_146911_();
		boolean removido = alvo.m_213877_();
		// troca and dimensao are only true for an already removed target. They tell a
		// player-driven or dimension removal apart from a plain hide.
		boolean troca = removido && (razao == Entity.RemovalReason.UNLOADED_WITH_PLAYER || alvo.m_9232_());
		boolean dimensao = removido && razao == Entity.RemovalReason.CHANGED_DIMENSION;
		boolean mesmoMundo = quemVe.m_9236_() == alvo.m_9236_();
		// -1 marks "different worlds". No distance is measured across them.
		double distancia = mesmoMundo ? distancia2d(quemVe, alvo) : -1;
		int alcance = alcance(alvo);

		// Cada colaborador é protegido: uma falha dele não derruba o evento.
		boolean escondidoVanish = seguro(() -> VanishServico.escondeDe(alvo, quemVe));
		boolean escondidoInstancia = seguro(() -> ChampionsInstanceContext.anyActiveInstance()
				&& !ChampionsInstanceService.canSee(quemVe, alvo));
		boolean escondidoSalao = seguro(() -> EntradaService.escondido(alvo.m_20148_()));
		boolean espectador = quemVe.m_5833_() || alvo.m_5833_();
		boolean bukkitEsconde = !seguroVerdadeiro(() -> EntradaPermissoes.podeVer(quemVe, alvo));
		// Skipped for a removed target, so a removal is never also reported as out of block view.
		boolean foraBloco = removido ? false : !seguroVerdadeiro(() -> alvo.m_6459_(quemVe));

		return new InvisivelMotivo.Fatos(removido, troca, dimensao, mesmoMundo, distancia, alcance,
				escondidoVanish, escondidoInstancia, escondidoSalao, espectador, bukkitEsconde, foraBloco);
	}

	/** Alcance do tracker do alvo; sem leitura válida, vale o último lido. */
	private static int alcance(ServerPlayer alvo) {
		if (alvo.m_213877_() || !(alvo.m_9236_() instanceof ServerLevel nivel)) return ultimoAlcance;
		int lido = InvisivelRastreio.alcance(nivel, InvisivelRastreio.tracker(nivel, alvo.m_19879_()));
		// Only positive readings replace the cached range. A failed read keeps the last good
		// value, which starts at 48.
		if (lido > 0) ultimoAlcance = lido;
		return ultimoAlcance;
	}

	private static String detalhe(InvisivelMotivo motivo, ServerPlayer quemVe, ServerPlayer alvo, InvisivelMotivo.Fatos fatos) {
		StringBuilder detalhe = new StringBuilder("alcance=").append((int) fatos.alcance());
		if (motivo == InvisivelMotivo.INSTANCIA) {
			detalhe.append(" inst_ve=").append(seguroTexto(() -> ChampionsInstanceService.membership(quemVe).toString()))
					.append(" inst_alvo=").append(seguroTexto(() -> ChampionsInstanceService.membership(alvo).toString()));
		}
		detalhe.append(" mundo=").append(alvo.m_9236_().m_46472_().m_135782_());
		return detalhe.toString();
	}

	// === tique: presos + amostragem do invisivel ===========================================================

	@SubscribeEvent
	public static void tique(TickEvent.ServerTickEvent evento) {
		// Counts END ticks and works once every 20, which is about one second at the normal 20
		// ticks per second.
		if (evento.phase != TickEvent.Phase.END || ++tique % 20 != 0) return; // ≈1s

		MinecraftServer servidor = evento.getServer();
		if (servidor == null) return;
		long agora = System.currentTimeMillis();
		// Saídas are kept for twice the flicker window, with a floor of 2 seconds. For example, a
		// 5 s window gives a 10 000 ms cutoff, and a 0 or 1 s window gives 4 000 ms.
		long corte = agora - Math.max(2, cfg.janelaPiscadaSegundos) * 2000L;
		// This runs even while the watcher is off, so SAIDAS cannot grow without bound.
		SAIDAS.values().removeIf(s -> s.ms() < corte); // saídas que não voltaram a tempo

		if (!cfg.ligado) return;

		// Cada etapa tem o próprio try/catch: uma falha não derruba a outra.
		try {
			if (cfg.varrer && InvisivelRastreio.pronto()) varrer(servidor, agora);
		} catch (RuntimeException | LinkageError erro) {
			REG.contar("erro:varrer");
		}
		try {
			if (cfg.amostrarInvisivel) amostrar(servidor, agora);
		} catch (RuntimeException | LinkageError erro) {
			REG.contar("erro:amostrar");
		}
	}

	/**
	 * A varredura: para cada par do mesmo mundo, pergunta ao rastreio se quem vê recebe o alvo e cruza
	 * com o que deveria ser. Conta os presos e avisa quando passam de {@code preso_segundos}; recoloca o
	 * hide do Bukkit quando o rastreio envia a quem não devia.
	 */
	private static void varrer(MinecraftServer servidor, long agora) {
		int presos = 0;

		for (ServerLevel nivel : servidor.m_129785_()) {
			List<ServerPlayer> jogadores = nivel.m_6907_();
			// A world with fewer than two players has no pairs to check.
			if (jogadores.size() < 2) continue;

			for (ServerPlayer alvo : jogadores) {
				if (alvo.m_213877_() || alvo.m_9232_()) continue;
				Object tracker = InvisivelRastreio.tracker(nivel, alvo.m_19879_());
				if (tracker == null) continue;
				int alcance = InvisivelRastreio.alcance(nivel, tracker);
				// Without a positive range there is no distance limit to judge against, so the
				// target is skipped.
				if (alcance <= 0) continue;
				ultimoAlcance = alcance;
				// The margin trims the tracker range so pairs near the edge are not called stuck,
				// with a floor of 4 blocks. For example, range 48 and margin 8 gives a limit of
				// 40, compared as 1600 against the squared horizontal distance.
				double teto = Math.max(4, alcance - cfg.margemAlcance);
				double tetoQuadrado = teto * teto;

				for (ServerPlayer quemVe : jogadores) {
					if (quemVe == alvo || quemVe.m_9232_()) continue;
					Par par = new Par(quemVe.m_20148_(), alvo.m_20148_());
					// A null answer leaves the counters and warnings of the pair untouched.
					Boolean viu = InvisivelRastreio.ve(tracker, quemVe);
					if (viu == null) continue; // rastreio sem resposta: não chuta

					if (viu) {
						PRESOS.remove(par); // enxergar zera o contador e libera o próximo aviso
						PRESO_AVISADO.remove(par);
						// O rastreio envia o corpo, mas o hide do Bukkit esconde: desfaz o envio.
						if (cfg.respeitarBukkitHide && !EntradaPermissoes.podeVer(quemVe, alvo)) {
							bukkit(tracker, quemVe, alvo, par, agora);
						} else BUKKIT_AVISADO.remove(par);
						continue;
					}
					// Não vê e o hide do Bukkit já liberou: o aviso pode voltar.
					if (BUKKIT_AVISADO.contains(par)
							&& seguroVerdadeiro(() -> EntradaPermissoes.podeVer(quemVe, alvo))) BUKKIT_AVISADO.remove(par);

					// Fora do alcance ou com regra que esconde: não é preso.
					double dx = quemVe.m_20185_() - alvo.m_20185_();
					double dz = quemVe.m_20189_() - alvo.m_20189_();
					double distQuadrado = dx * dx + dz * dz;
					if (distQuadrado > tetoQuadrado || !deviaVer(quemVe, alvo)) {
						PRESOS.remove(par);
						PRESO_AVISADO.remove(par);
						continue;
					}

					// Each sweep adds one, so the count is in seconds of consecutive stuck sweeps.
					int segundos = PRESOS.merge(par, 1, Integer::sum);
					presos++;
					// Avisa uma vez por preso; enquanto ele não enxergar, não repete.
					if (segundos >= cfg.presoSegundos && !PRESO_AVISADO.contains(par)) {
						PRESO_AVISADO.add(par);
						preso(tracker, quemVe, alvo, Math.sqrt(distQuadrado), alcance, segundos, agora);
					}
				}
			}
		}

		// This counts every pair stuck in this sweep, including those still below preso_segundos.
		presosAgora = presos;
	}

	/** Se nenhuma regra (espectador, vanish, instância, salão, rastreio, hide) esconde o alvo de quem vê. */
	static boolean deviaVer(ServerPlayer quemVe, ServerPlayer alvo) {
		// Failing hide checks count as "not hidden", and failing see checks count as "visible". An
		// error therefore leans toward expecting the pair to see.
		if (quemVe.m_5833_() || alvo.m_5833_()) return false; // espectador não tem corpo
		if (seguro(() -> VanishServico.escondeDe(alvo, quemVe))) return false;
		if (seguro(() -> ChampionsInstanceContext.anyActiveInstance() && !ChampionsInstanceService.canSee(quemVe, alvo))) return false;
		if (seguro(() -> EntradaService.escondido(alvo.m_20148_()))) return false;
		if (!seguroVerdadeiro(() -> alvo.m_6459_(quemVe))) {
			return false;
		}
		return seguroVerdadeiro(() -> EntradaPermissoes.podeVer(quemVe, alvo));
	}

	// === correção e avisos =================================================================================

	/** Aviso de preso: tenta a correção (se ligada), registra, loga e emite o aviso. */
	private static void preso(Object tracker, ServerPlayer quemVe, ServerPlayer alvo, double distancia, int alcance,
							  int segundos, long agora) {
		boolean corrigido = false;
		// The fix is reported as done only if a fresh tracker read after reavaliar confirms the
		// target is received.
		if (cfg.corrigirPreso && InvisivelRastreio.reavaliar(tracker, quemVe)) {
			corrigido = Boolean.TRUE.equals(InvisivelRastreio.ve(tracker, quemVe));
		}
		InvisivelRegistro.Evento evento = new InvisivelRegistro.Evento(agora, "preso",
				nome(quemVe), nome(alvo), "", distancia, segundos * 1000L,
				"alcance=" + alcance + " ids=" + quemVe.m_19879_() + "/" + alvo.m_19879_()
						+ (cfg.corrigirPreso
						? (corrigido ? " corrigido=sim" : " corrigido=nao")
						: " corrigir=desligado"));
		REG.guardar(evento);
		logar(evento);
		if (Avisos.ouvindo(AVISO_PRESO)) {
			Avisos.emitir(AVISO_PRESO, alvo.m_20149_(), nome(alvo), "quem_ve", nome(quemVe),
					"quem_ve_uuid", quemVe.m_20149_(),
					"distancia", String.format(Locale.ROOT, "%.1f", distancia),
					"alcance", alcance, "segundos", segundos, "corrigido", corrigido);
		}
	}

	/**
	 * O rastreio enviou o alvo a quem o hide do Bukkit esconde: desfaz o envio toda vez, mas registra
	 * e avisa uma vez só por par, até o par liberar de novo.
	 */
	private static void bukkit(Object tracker, ServerPlayer quemVe, ServerPlayer alvo, Par par, long agora) {
		// desfazer can fire StopTracking synchronously. The flag makes parouDeVer count that as
		// "bukkit:desfeito" instead of a disappearance.
		desfazendo = true;
		boolean desfeito;
		try { desfeito = InvisivelRastreio.desfazer(tracker, quemVe); } finally { desfazendo = false; }
		// The undo has already run. Set.add returning false only stops a repeated event and
		// warning.
		if (!BUKKIT_AVISADO.add(par)) return; // já avisado

		InvisivelRegistro.Evento evento = new InvisivelRegistro.Evento(agora, "bukkit",
				nome(quemVe), nome(alvo), "bukkit", distancia2d(quemVe, alvo), -1,
				"hide do Bukkit recolocado pelo rastreio: " + (desfeito ? "desfeito" : "falhou"));
		REG.guardar(evento);
		logar(evento);
		if (Avisos.ouvindo(AVISO_BUKKIT)) {
			Avisos.emitir(AVISO_BUKKIT, alvo.m_20149_(), nome(alvo), "quem_ve", nome(quemVe),
					"quem_ve_uuid", quemVe.m_20149_(), "desfeito", desfeito);
		}
	}

	// === amostragem do invisivel pessoal ==================================================================

	/**
	 * Detecta as bordas da invisibilidade pessoal de cada jogador. Toda borda vai ao registro; o console
	 * só recebe o que {@link #consoleNaMarca} deixa.
	 */
	private static void amostrar(MinecraftServer servidor, long agora) {
		for (ServerPlayer jogador : servidor.m_6846_().m_11314_()) {
			boolean agora0 = jogador.m_20145_();
			Marca marca = MARCAS.get(jogador.m_20148_());
			// The first sample of a player only seeds the mark and emits no edge. A player already
			// invisible then is timed from this sample.
			if (marca == null) {
				MARCAS.put(jogador.m_20148_(), new Marca(agora0, agora, agora0 ? motivoInvisivel(jogador) : ""));
				continue;
			}
			if (marca.invisivel() == agora0) continue;

			if (agora0) {
				String motivo = motivoInvisivel(jogador);
				MARCAS.put(jogador.m_20148_(), new Marca(true, agora, motivo));
				InvisivelRegistro.Evento evento = new InvisivelRegistro.Evento(agora, "invisivel",
						"", nome(jogador), motivo, -1, -1, "mundo=" + jogador.m_9236_().m_46472_().m_135782_());
				REG.guardar(evento);
				if (consoleNaMarca(motivo)) logar(evento);
				if (Avisos.ouvindo(AVISO_INVISIVEL)) {
					Avisos.emitir(AVISO_INVISIVEL, jogador.m_20149_(), nome(jogador),
							"invisivel", true, "motivo", motivo, "duracao_ms", 0);
				}
			} else {
				// The duration runs from the previous edge, which is the moment the player turned
				// invisible.
				long duracao = agora - marca.desde();
				// The closing reason is taken from the stored mark, because the current state no
				// longer has one.
				MARCAS.put(jogador.m_20148_(), new Marca(false, agora, ""));
				InvisivelRegistro.Evento evento = new InvisivelRegistro.Evento(agora, "visivel",
						"", nome(jogador), marca.motivo(), -1, duracao, "");
				REG.guardar(evento);
				if (consoleNaMarca(marca.motivo())) logar(evento);
				if (Avisos.ouvindo(AVISO_INVISIVEL)) {
					Avisos.emitir(AVISO_INVISIVEL, jogador.m_20149_(), nome(jogador),
							"invisivel", false, "motivo", marca.motivo(), "duracao_ms", duracao);
				}
			}
		}
	}

	/**
	 * Uma causa por vez, nesta ordem: efeito de invisibilidade, salão, fantasma do core, espectador,
	 * plateia da arena e, por último, desconhecido.
	 */
	static String motivoInvisivel(ServerPlayer jogador) {
		// The first match wins, so the checks overlap in this order.
		MobEffectInstance poção = jogador.m_21124_(MobEffects.f_19609_);
		if (poção != null) return "efeito(" + poção.m_19557_() + "t,amp" + poção.m_19564_() + ")";
		if (seguro(() -> EntradaService.noSalao(jogador.m_20148_()))) return "salao";
		if (fantasmaDoCore(jogador)) return "fantasma_core";
		if (jogador.m_5833_()) return "espectador";
		if (seguro(() -> ChampionsArenasApi.naDimensao(jogador))) return "arena_plateia";
		return "setInvisible(desconhecido)";
	}

	/**
	 * Pergunta ao {@code ChampionsDeathScriptApi.isGhost} do core, por reflexão com cache; sem a classe,
	 * não há fantasma.
	 */
	private static boolean fantasmaDoCore(ServerPlayer jogador) {
		// The flag is set before the lookup, so a missing class is looked up only once and later
		// calls return false at once.
		if (!procurouCore) {
			procurouCore = true;
			try {
				Class<?> api = Class.forName("com.dbchampions.core.api.ChampionsDeathScriptApi");
				// The method is static and takes the player name, hence invoke(null, name).
				coreGhost = api.getMethod("isGhost", String.class);
			} catch (ReflectiveOperationException | LinkageError ausente) {
				coreGhost = null; // core ausente
			}
		}
		if (coreGhost == null) return false;
		try {
			return Boolean.TRUE.equals(coreGhost.invoke(null, jogador.m_36316_().getName()));
		} catch (ReflectiveOperationException | RuntimeException porEnquanto) {
			return false; // falha na chamada: sem motivo, sem derrubar o tique
		}
	}

	/** O console não relata invisibilidade de salão, fantasma nem espectador. */
	private static boolean consoleNaMarca(String motivo) {
		// The check is by prefix, so any reason starting with these words is kept off the console.
		// A null reason is too.
		return motivo != null && !motivo.startsWith("salao")
				&& !motivo.startsWith("fantasma") && !motivo.startsWith("espectador");
	}

	// === comandos: /dmzinvisivel diagnostico, estado, historico, ressincronizar, reenviar ==================

	/** Diagnóstico de um par online, numa linha: se quem vê recebe o alvo e, se não, por quê. */
	public static String diagnosticoPar(ServerPlayer quemVe, ServerPlayer alvo) {
		if (quemVe == null || alvo == null) return "jogador offline";
		if (quemVe == alvo) return "o mesmo jogador";
		StringBuilder texto = new StringBuilder();

		Boolean viu = null;
		int alcance = -1;
		if (quemVe.m_9236_() == alvo.m_9236_() && alvo.m_9236_() instanceof ServerLevel nivel) {
			Object tracker = InvisivelRastreio.tracker(nivel, alvo.m_19879_());
			viu = InvisivelRastreio.ve(tracker, quemVe);
			alcance = InvisivelRastreio.alcance(nivel, tracker);
		}
		InvisivelMotivo.Fatos fatos = fatos(quemVe, alvo);
		texto.append(nome(quemVe)).append(" recebe o corpo de ").append(nome(alvo)).append(": ")
				.append(viu == null ? "?" : (viu ? "SIM" : "NAO"));
		// When the tracker range cannot be read here, the range from the facts is shown instead.
		texto.append(String.format(Locale.ROOT, " | d=%.1f alcance=%d", fatos.distancia2d(), alcance > 0 ? alcance : (int) fatos.alcance()));
		// Quando o rastreio não confirma o envio, mostra o motivo classificado.
		InvisivelMotivo motivo = InvisivelMotivo.classificar(fatos);
		// The reason is shown for both "NAO" and "?". Only a confirmed send leaves it out.
		if (!Boolean.TRUE.equals(viu)) {
			texto.append(" | motivo=").append(motivo.id()).append(' ').append(detalhe(motivo, quemVe, alvo, fatos));
		}
		texto.append(" | invisivel=").append(alvo.m_20145_())
				.append(alvo.m_20145_() ? "(" + motivoInvisivel(alvo) + ")" : "");
		texto.append(" | salao=").append(seguro(() -> EntradaService.escondido(alvo.m_20148_())));
		if (!seguroVerdadeiro(() -> EntradaPermissoes.podeVer(quemVe, alvo))) {
			texto.append(" | bukkit_hide=sim");
		}
		return texto.toString();
	}

	/**
	 * Reenvia o alvo a quem vê, só quando nenhuma regra conhecida explica o sumiço: reenvia a entrada
	 * da lista de jogadores (se nada esconde) e refaz o rastreio do par.
	 */
	public static String reenviar(ServerPlayer quemVe, ServerPlayer alvo) {
		if (quemVe == null || alvo == null) return "offline";
		if (quemVe == alvo) return "o mesmo jogador";
		if (quemVe.m_9236_() != alvo.m_9236_() || !(alvo.m_9236_() instanceof ServerLevel nivel)) return "mundos diferentes";

		InvisivelMotivo.Fatos fatos = fatos(quemVe, alvo);
		InvisivelMotivo motivo = InvisivelMotivo.classificar(fatos);
		// Only unexplained reasons and the Bukkit hide may be resent. Any other reason is an
		// intended hide.
		if (motivo != InvisivelMotivo.DESCONHECIDO && motivo != InvisivelMotivo.BUKKIT
				&& motivo != InvisivelMotivo.OUTRA_REGRA) {
			return "regra: " + motivo.id(); // uma regra explica o sumiço: nada a reenviar
		}

		// The player-list entry is sent only when the hall, vanish and the Bukkit hide all allow
		// it.
		if (!seguro(() -> EntradaService.escondido(alvo.m_20148_()))
				&& !seguro(() -> VanishServico.escondeDe(alvo, quemVe))
				&& seguroVerdadeiro(() -> EntradaPermissoes.podeVer(quemVe, alvo))) {
			quemVe.f_8906_.m_9829_(ClientboundPlayerInfoUpdatePacket
					.m_247122_(List.of(alvo)));
		}

		Object tracker = InvisivelRastreio.tracker(nivel, alvo.m_19879_());
		if (tracker == null) return "sem rastreio";

		// If the pair already receives the target, it is undone first, so reavaliar sends it
		// afresh. The flag turns the resulting StopTracking into a counter.
		reenviando = true;
		try {
			if (Boolean.TRUE.equals(InvisivelRastreio.ve(tracker, quemVe))) {
				InvisivelRastreio.desfazer(tracker, quemVe);
			}
			InvisivelRastreio.reavaliar(tracker, quemVe);
		} finally { reenviando = false; }

		// The tracker is read again after the rebuild, so "ok" means the target is received now.
		boolean recebe = Boolean.TRUE.equals(InvisivelRastreio.ve(tracker, quemVe));
		REG.guardar(new InvisivelRegistro.Evento(System.currentTimeMillis(), "reenviado",
				nome(quemVe), nome(alvo), motivo.id(), fatos.distancia2d(), -1,
				"recebe=" + recebe));

		return recebe ? "ok" : "nao recebe (" + motivo.id() + ")";
	}

	/**
	 * Refaz todos os pares do jogador no mundo, nos dois sentidos: reenvia a entrada dele na lista de
	 * jogadores a quem pode vê-lo e refaz o rastreio de cada par. @return pares desfeitos e refeitos.
	 */
	public static int ressincronizar(ServerPlayer quem) {
		if (quem == null || quem.m_9232_() || !(quem.m_9236_() instanceof ServerLevel nivel)) return 0;

		// This is read once for the whole loop. A hidden player gets no player-list resend to
		// anyone.
		boolean escondido = seguro(() -> EntradaService.escondido(quem.m_20148_()));
		ClientboundPlayerInfoUpdatePacket info = ClientboundPlayerInfoUpdatePacket.m_247122_(
				java.util.List.of(quem));
		Object tracker = InvisivelRastreio.tracker(nivel, quem.m_19879_());
		int consertados = 0;
		reenviando = true; // os ecos do próprio reenvio só são contados
		try {

		// The loop walks a copy, so sends and re-tracking during the loop cannot change what is
		// iterated.
		for (ServerPlayer outro : new java.util.ArrayList<>(nivel.m_6907_())) {
			if (outro == quem || outro.m_9232_()) continue;

			if (!escondido && !seguro(() -> VanishServico.escondeDe(quem, outro))
					&& seguroVerdadeiro(() -> EntradaPermissoes.podeVer(outro, quem))) {
				outro.f_8906_.m_9829_(info);
			}
			// O outro recebendo quem: desfaz e reavalia se já recebia, senão só reavalia.
			if (tracker != null && Boolean.TRUE.equals(InvisivelRastreio.ve(tracker, outro))
					&& InvisivelRastreio.desfazer(tracker, outro)) {
				InvisivelRastreio.reavaliar(tracker, outro);
				consertados++;
			} else if (tracker != null) {
				InvisivelRastreio.reavaliar(tracker, outro);
			}

			// Quem recebendo o outro, do mesmo jeito.
			Object trackerOutro = InvisivelRastreio.tracker(nivel, outro.m_19879_());
			if (trackerOutro != null && Boolean.TRUE.equals(InvisivelRastreio.ve(trackerOutro, quem))
					&& InvisivelRastreio.desfazer(trackerOutro, quem)) {
				InvisivelRastreio.reavaliar(trackerOutro, quem);
				consertados++;
			} else if (trackerOutro != null) {
				InvisivelRastreio.reavaliar(trackerOutro, quem);
			}
		}
		} finally { reenviando = false; }

		REG.guardar(new InvisivelRegistro.Evento(System.currentTimeMillis(), "ressincronizado",
				"", nome(quem), "", -1, -1, "pares=" + consertados));
		LOG.info("[Invisivel] ressincronizado {}: {} pares refeitos", nome(quem), consertados);
		return consertados;
	}

	// === consultas ========================================================================================

	/** Últimos eventos, já como linhas de texto. */
	public static List<String> historico(String grupo, String alvo, int limite) {
		List<String> linhas = new ArrayList<>();
		for (InvisivelRegistro.Evento evento : REG.ultimos(limite, grupo, alvo)) linhas.add(evento.linha());
		return linhas;
	}

	/** Resumo do estado para o /dmzinvisivel. */
	public static String estado() {
		StringBuilder texto = new StringBuilder();
		texto.append(cfg.resumo()).append('\n');
		texto.append("rastreio_reflexao=").append(InvisivelRastreio.pronto())
				.append(" alcance=").append(ultimoAlcance)
				.append(" presos_agora=").append(presosAgora)
				.append(" historico=").append(REG.tamanho()).append('\n');
		StringBuilder contagens = new StringBuilder();
		REG.contagem().forEach((chave, n) -> contagens.append(chave).append('=').append(n).append(' '));
		texto.append("contagem: ").append(contagens.length() == 0 ? "-" : contagens.toString().trim());
		return texto.toString();
	}

	// === console (com teto de linhas por minuto) ==========================================================

	/** Resumo das linhas suprimidas pelo teto do console. */
	private static final Consumer<Integer> RESUMO = suprimidas -> LOG.info(
			"[Invisivel] {} linha(s) suprimida(s) no último minuto (teto log_por_minuto); veja /dmzinvisivel", suprimidas);

	static void logar(InvisivelRegistro.Evento evento) {
		if (!cfg.logConsole) return;
		// REG.podeLogar decides against log_por_minuto and hands the count of dropped lines to
		// RESUMO.
		if (REG.podeLogar(evento.ms(), cfg.logPorMinuto, RESUMO)) LOG.info("[Invisivel] {}", evento.linha());
	}

	// === helpers ============================================================================================

	static String nome(ServerPlayer jogador) {
		return jogador == null ? "?" : jogador.m_36316_().getName();
	}

	/** Distância horizontal (x/z) entre duas entidades. */
	static double distancia2d(Entity a, Entity b) {
		double dx = a.m_20185_() - b.m_20185_();
		double dz = a.m_20189_() - b.m_20189_();
		return Math.sqrt(dx * dx + dz * dz);
	}

	/** Colaborador opcional: falha conta como falso. */
	private static boolean seguro(Teste colaborador) {
		// This is for tests where true means "hidden": an error must not hide anyone.
		try { return colaborador.testar(); } catch (RuntimeException | LinkageError ignorado) { return false; }
	}

	/** Colaborador opcional: falha conta como verdadeiro. */
	private static boolean seguroVerdadeiro(Teste colaborador) {
		// This is for tests where false means "hidden": an error again must not hide anyone.
		try { return colaborador.testar(); } catch (RuntimeException | LinkageError porCautela) { return true; }
	}

	/** Texto de colaborador opcional: falha vira "?". */
	private static String seguroTexto(Texto texto) {
		try { return texto.texto(); } catch (RuntimeException | LinkageError ignorado) { return "?"; }
	}
}
