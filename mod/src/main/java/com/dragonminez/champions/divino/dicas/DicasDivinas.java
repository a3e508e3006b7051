package com.dragonminez.champions.divino.dicas;

import com.dragonminez.champions.api.divino.DicaDivinaEvent;
import com.dragonminez.champions.avisos.Avisos;
import com.dragonminez.champions.divino.arvore.servidor.ArvoreDivinaServico;
import com.dragonminez.champions.divino.patamar2.Patamar2;
import com.dragonminez.champions.herdeiro.via.ViaAprendizVetos;
import com.dragonminez.champions.network.ChampionsVisualNetwork;
import com.dragonminez.champions.network.ChampionsVisualS2C;
import com.dragonminez.champions.sintonia.cajado.servidor.CajadoServico;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Motor das dicas divinas — dicas avulsas mostradas como toast, uma de cada
 * vez, sem soterrar o jogador.
 *
 * <p>Mostra-se a dica quando ela é a próxima da fila e o jogador está livre há
 * tempo bastante: nunca durante luta ou cena.
 *
 * <p>Conteúdo entra de três jeitos: o padrão embutido no jar, o
 * {@code dicas.json} do servidor, e a API ({@link #registrar}) para addons.
 *
 * <p>O que é visto fica na NBT persistente; dicas de sessão ficam só em memória.
 *
 * <p>Kill-switch: a JVM {@value #JVM} desliga a camada inteira.
 */
public final class DicasDivinas {

	/** Propriedade de JVM que desliga a camada de dicas inteira. */
	public static final String JVM = "dragonminez.champions.divino.dicas";

	/**
	 * Result codes of pedir and registrar. registrar also returns free-text reasons and uses an
	 * empty string, not OK, for success.
	 */
	public static final String OK = "ok";
	public static final String VISTA = "vista";
	public static final String NA_FILA = "na_fila";
	public static final String CHEIA = "cheia";
	public static final String DESLIGADA = "desligada";
	public static final String INVALIDA = "invalida";
	public static final String OFFLINE = "offline";

	/** Aviso emitido ao mostrar uma dica; leva {@code id} e {@code raca}. */
	public static final String AVISO = "divino.dica.mostrou";

	/** Quantos tiques entre uma passada da fila e outra. */
	static final int PASSO_TIQUES = 20;

	/** Teto de dicas registradas por addons. */
	static final int MAX_ADDON = 128;

	/**
	 * volatile because catalogo() reads it without the lock that recarregar holds. null means not
	 * loaded yet, so the next catalogo() call reloads it.
	 */
	private static volatile DicasCatalogo catalogo;
	/** Dicas registradas por addons — separadas do acervo do mod, que o
	 *  recarregar substitui. */
	private static final Map<String, DicasCatalogo.Dica> DE_ADDON = new LinkedHashMap<>();
	private static final Map<UUID, DicasFilaJogador> FILAS = new HashMap<>();
	/** Vistos por sessão, por jogador. Não vão para a NBT. */
	private static final Map<UUID, Set<String>> SESSAO = new HashMap<>();
	/** Condições de "vale mostrar", por id de dica. */
	private static final Map<String, Predicate<ServerPlayer>> VALE = new HashMap<>();

	private DicasDivinas() {}

	/** Registra a condição que barra a dica {@code id} enquanto não valer. */
	static void valeSe(final String id, final Predicate<ServerPlayer> com) {
		VALE.put(id, com);
	}

	/** A camada está ligada neste servidor. */
	public static boolean ligada() {
		return !Patamar2.desligadaNaJvm(JVM) && catalogo().ativa;
	}

	// Catálogo

	/**
	 * O catálogo em vigor. Se o arquivo do servidor não prestar, vale o padrão e
	 * a queixa vai para o log: um {@code dicas.json} quebrado não derruba a fila.
	 */
	public static DicasCatalogo catalogo() {
		// The field is read once into a local. An esquecerCatalogo between the check and the
		// return cannot then yield null on the fast path.
		final DicasCatalogo vigor = catalogo;
		if (vigor != null) return vigor;
		final String queixa = recarregar();
		if (!queixa.isEmpty()) LogUtils.getLogger().warn("[sf18 dicas] {}: vale o padrão", queixa);
		return catalogo;
	}

	/**
	 * Relê o {@code dicas.json} do servidor. Devolve o porquê quando o arquivo
	 * não presta, ou vazio quando deu certo.
	 */
	public static synchronized String recarregar() {
		try {
			final Path arquivo = arquivo();
			// A missing server file is not a failure. It goes to ler as null.
			final String servidor = Files.isRegularFile(arquivo)
					? Files.readString(arquivo, StandardCharsets.UTF_8) : null;
			catalogo = DicasCatalogo.ler(padrao(), servidor);
			return "";
		} catch (final IOException | RuntimeException e) {
			// A failed reload keeps the catalog already in force. Only when none exists does it
			// fall back to the jar default alone.
			if (catalogo == null) catalogo = DicasCatalogo.ler(padrao(), null);
			// String.valueOf turns an exception without a message into "null", so callers never
			// mistake a failure for the empty success string.
			return String.valueOf(e.getMessage());
		}
	}

	/** Esquece o catálogo: o próximo uso relê o arquivo. */
	static void esquecerCatalogo() {
		catalogo = null;
	}

	/** O acervo que vem no jar; se não abrir, um catálogo desligado e vazio. */
	static String padrao() {
		try (InputStream arq = DicasDivinas.class.getResourceAsStream("/data/dragonminez/divino/dicas_padrao.json")) {
			return new String(arq.readAllBytes(), StandardCharsets.UTF_8);
		} catch (final IOException | NullPointerException e) {
			return "{\"ativa\":false,\"dicas\":{}}";
		}
	}

	/** Onde mora o {@code dicas.json} do servidor. */
	public static Path arquivo() {
		Path config = null;
		// LinkageError is caught as well, so this also works where the FML classes cannot load.
		// The fallback path is then config/dragonminez/divino/dicas.json relative to the working
		// directory.
		try { config = FMLPaths.CONFIGDIR.get(); } catch (final RuntimeException | LinkageError e) { /* fora do jogo: a config debaixo da raiz */ }
		if (config == null) config = Paths.get("config");
		return config.resolve("dragonminez").resolve("divino").resolve("dicas.json");
	}

	/**
	 * A dica pelo id, olhando o acervo do mod primeiro e depois o dos addons.
	 */
	public static DicasCatalogo.Dica dica(final String id) {
		// The mod catalog wins: an addon entry with the same id stays hidden while the mod defines
		// it.
		final DicasCatalogo.Dica do_mod = catalogo().dica(id);
		return do_mod != null ? do_mod : DE_ADDON.get(id);
	}

	/** Todos os ids conhecidos (mod + addons), o acervo do mod primeiro. */
	public static List<String> ids() {
		final List<String> saida = new ArrayList<>(catalogo().dicas().keySet());
		for (final String id : DE_ADDON.keySet()) {
			if (!saida.contains(id)) saida.add(id);
		}
		return saida;
	}

	// API

	/**
	 * Um addon registra uma dica. O id <em>tem que ter o nome do mod</em>
	 * ({@code meumod:id}). Devolve vazio quando entrou, ou o porquê.
	 */
	public static String registrar(final String id, final JsonObject entrada) {
		try {
			// The entry is parsed before the id is checked, so a malformed entry reports its parse
			// error even when the id also lacks the mod name.
			final DicasCatalogo.Dica dica = DicasCatalogo.dica(id, entrada);
			if (id.indexOf(':') < 0)
				return "o id de addon leva o nome do mod (meumod:id)";
			// Replacing an id that is already registered is allowed even when full. Only new ids
			// count against MAX_ADDON.
			if (DE_ADDON.size() >= MAX_ADDON && !DE_ADDON.containsKey(id)) return CHEIA;
			DE_ADDON.put(id, dica);
			return "";
		} catch (final RuntimeException e) {
			return String.valueOf(e.getMessage());
		}
	}

	// Pedindo e mostrando

	/**
	 * Pede que uma dica seja mostrada a este jogador, na próxima passada e quando
	 * o momento for bom. Nunca mostra na hora: a dica entra na fila e quem abre a
	 * porta é {@link #passo}.
	 */
	public static String pedir(final ServerPlayer jogador, final String id, final Map<String, String> campos) {
		if (jogador == null) return OFFLINE;
		if (!ligada()) return DESLIGADA;
		final DicasCatalogo.Dica dica = dica(id);
		if (dica == null) return INVALIDA;
		if (!dica.ativa()) return DESLIGADA;

		// At most 16 fields are kept, in the caller map's iteration order, and every value passes
		// through limpo.
		final Map<String, String> campos_seguros = new LinkedHashMap<>();
		if (campos != null) {
			campos.forEach((chave, valor) -> {
				if (campos_seguros.size() < 16) campos_seguros.put(chave, DicasCatalogo.limpo(valor));
			});
		}
		// Without porRaca the race is forced to "", so all races share one seen mark and one queue
		// slot.
		final String raca = dica.porRaca() ? campos_seguros.getOrDefault("raca", "") : "";
		if (jaViu(jogador, dica, raca)) return VISTA;

		// A request before entrou creates a queue with no login wait. Only the peace time then
		// delays the tip.
		final DicasFilaJogador fila = FILAS.computeIfAbsent(jogador.m_20148_(), k -> new DicasFilaJogador(agora(), 0));
		// This duplicate check repeats the one in entrar so it can return NA_FILA. entrar answers
		// false both for a duplicate and for a full queue.
		for (final DicasFilaJogador.Espera esperando : fila.esperando()) {
			if (esperando.id().equals(id) && esperando.raca().equals(raca)) return NA_FILA;
		}
		if (!fila.entrar(new DicasFilaJogador.Espera(id, raca, campos_seguros, dica.extra()), catalogo().fila)) return CHEIA;
		// Saved at once so a queued tip survives logout.
		guardar(jogador, fila);
		return OK;
	}

	/**
	 * O jogador já aprendeu o que a dica ensina por outro caminho. Registra como
	 * vista e tira da fila.
	 */
	public static void aprendeu(final ServerPlayer jogador, final String id, final String raca) {
		if (jogador == null) return;
		final DicasCatalogo.Dica dica = dica(id);
		if (dica == null || jaViu(jogador, dica, raca)) return;
		marcar(jogador, dica, raca);
		final DicasFilaJogador fila = FILAS.get(jogador.m_20148_());
		// tirar drops every queued entry with this id, whatever its race.
		if (fila != null && fila.tirar(id)) guardar(jogador, fila);
	}

	/** O jogador já viu esta marca — na NBT ou, para dica de sessão, na memória. */
	public static boolean jaViu(final ServerPlayer jogador, final DicasCatalogo.Dica dica, final String raca) {
		// Session marks live only in memory, so those tips can return after a new login or a
		// restart.
		return dica.sessao()
				? SESSAO.getOrDefault(jogador.m_20148_(), Set.of()).contains(dica.marca(raca))
				: DicasVistas.viu(jogador.getPersistentData(), dica.marca(raca));
	}

	private static void marcar(final ServerPlayer jogador, final DicasCatalogo.Dica dica, final String raca) {
		if (dica.sessao()) {
			SESSAO.computeIfAbsent(jogador.m_20148_(), k -> new HashSet<>()).add(dica.marca(raca));
		} else {
			DicasVistas.marcar(jogador.getPersistentData(), dica.marca(raca));
		}
	}

	/** Esquece o que o jogador já viu: as dicas voltam a poder aparecer. */
	public static void esquecer(final ServerPlayer jogador) {
		DicasVistas.esquecer(jogador.getPersistentData());
		// This also drops the in-memory queue and session marks. Until entrou runs again, pedir
		// starts a fresh queue.
		saiu(jogador.m_20148_());
	}

	/** Quantas dicas vistas pelo jogador começam com este prefixo. */
	static int contar(final ServerPlayer jogador, final String prefixo) {
		return DicasVistas.contar(jogador.getPersistentData(), prefixo);
	}

	/** Grava na NBT a fila do jogador, sem as dicas de sessão. */
	private static void guardar(final ServerPlayer jogador, final DicasFilaJogador fila) {
		// Session tips and ids that left both catalogs are left out of the saved queue.
		DicasVistas.gravarFila(jogador.getPersistentData(), fila.esperando().stream()
				.filter(e -> {
					final DicasCatalogo.Dica d = dica(e.id());
					return d != null && !d.sessao();
				})
				.toList());
	}

	/** O jogador entrou no mundo: a fila dele volta a morar na memória. */
	static void entrou(final ServerPlayer jogador) {
		// Leftovers from an earlier login are cleared first, so session marks and the per-login
		// count restart.
		saiu(jogador.m_20148_());
		if (!ligada()) return;
		final DicasFilaJogador fila = new DicasFilaJogador(agora(), catalogo().esperaLoginS);
		for (final DicasFilaJogador.Espera espera : DicasVistas.lerFila(jogador.getPersistentData(), catalogo())) {
			// Going through entrar reapplies deduplication and the current limit. If the limit
			// shrank, base entries push out extras.
			fila.entrar(espera, catalogo().fila);
		}
		FILAS.put(jogador.m_20148_(), fila);
	}

	/** O jogador saiu do mundo: o estado dele sai da memória. */
	static void saiu(final UUID jogador) {
		FILAS.remove(jogador);
		SESSAO.remove(jogador);
	}

	/** O servidor desligou: tudo o que era em memória morre. */
	static void parou() {
		FILAS.clear();
		SESSAO.clear();
		esquecerCatalogo();
	}

	/**
	 * A passada da fila: para cada jogador livre, mostra a próxima dica quando
	 * for a hora.
	 */
	static void passo() {
		if (FILAS.isEmpty() || !ligada()) return;
		final MinecraftServer servidor = ServerLifecycleHooks.getCurrentServer();
		if (servidor == null) return;
		final DicasCatalogo catalogo = catalogo();

		// A copy is iterated because the event and the notice run outside code that may reach saiu
		// or pedir and change FILAS.
		for (final Map.Entry<UUID, DicasFilaJogador> entrada : new ArrayList<>(FILAS.entrySet())) {
			final DicasFilaJogador fila = entrada.getValue();
			if (fila.acabou(catalogo)) continue;
			final ServerPlayer jogador = servidor.m_6846_().m_11259_(entrada.getKey());
			if (jogador == null) continue; // off-line: a fila espera ele voltar
			final long agora = agora();
			// proxima removes the entry even when mostrar then refuses it. A refused tip is
			// dropped, not retried, and since mostrou runs only on success it costs no interval.
			final DicasFilaJogador.Espera proxima = fila.proxima(agora, ocupado(jogador), catalogo);
			if (proxima == null) continue;
			if (mostrar(jogador, proxima)) fila.mostrou(agora, catalogo);
			guardar(jogador, fila); // a fila gravada acompanha a da memória
		}
	}

	/**
	 * Mostra uma dica que saiu da fila. {@code false} — sem ter mostrado — quando
	 * o jogador já viu, a dica sumiu do catálogo ou está desligada, a condição
	 * dela não vale ou o evento foi cancelado.
	 */
	private static boolean mostrar(final ServerPlayer jogador, final DicasFilaJogador.Espera espera) {
		final DicasCatalogo.Dica dica = dica(espera.id());
		if (dica == null || !dica.ativa() || jaViu(jogador, dica, espera.raca())) return false;

		// "E vale a pena mostrar agora?" A condição é do dono da dica.
		final Predicate<ServerPlayer> vale = VALE.get(espera.id());
		// A condition that throws counts as false through sim. The tip is then not shown and
		// leaves the queue.
		if (vale != null && !sim(() -> vale.test(jogador))) return false;

		// post returns true when a listener cancelled the event.
		if (MinecraftForge.EVENT_BUS.post(new DicaDivinaEvent(jogador, dica.id(), espera.raca()))) return false;

		enviar(jogador, dica, espera.campos());
		marcar(jogador, dica, espera.raca());
		if (Avisos.ouvindo(AVISO))
			Avisos.emitir(AVISO, jogador.m_20149_(), jogador.m_36316_().getName(), "id", dica.id(), "raca", espera.raca());
		return true;
	}

	/** O toast de uma dica, pelo {@code TOAST_SHOW} do núcleo. */
	static void enviar(final ServerPlayer jogador, final DicasCatalogo.Dica dica, final Map<String, String> campos) {
		ChampionsVisualNetwork.send(jogador, new ChampionsVisualS2C(ChampionsVisualS2C.Kind.TOAST_SHOW,
				"dica:dv_" + dica.id(), dica.base(), dica.dados(campos),
				0, 1, false, false, null, dica.duracaoS() * 20));
	}

	/**
	 * O jogador não está livre: morto, espectador, em combate, em cena, em luta
	 * da árvore ou numa sessão do Cajado. Vetador que falha não conta como
	 * ocupado.
	 */
	static boolean ocupado(final ServerPlayer jogador) {
		// A veto that throws counts as not busy, so a broken veto cannot hold back tips forever.
		return !jogador.m_6084_()
				|| jogador.m_5833_()
				|| sim(() -> ViaAprendizVetos.emCombate(jogador))
				|| sim(() -> ViaAprendizVetos.emCena(jogador))
				|| sim(() -> ArvoreDivinaServico.emLuta(jogador))
				|| sim(() -> CajadoServico.emSessao(jogador.m_20148_()));
	}

	/** Chama o vetador; se ele falhar, vale {@code false}. */
	private static boolean sim(final BooleanSupplier veto) {
		try {
			return veto.getAsBoolean();
		} catch (final RuntimeException | LinkageError e) {
			return false; // a Via de Aprendiz desligada não deixa ninguém preso
		}
	}

	private static long agora() {
		// Every queue time is wall-clock milliseconds, so changing the system clock moves pending
		// waits.
		return System.currentTimeMillis();
	}

	// Diagnóstico

	/** O estado da fila deste jogador, para diagnóstico. */
	static String estado(final ServerPlayer jogador) {
		final DicasFilaJogador fila = FILAS.get(jogador.m_20148_());
		final List<String> esperando = new ArrayList<>();
		if (fila != null) for (final DicasFilaJogador.Espera espera : fila.esperando()) esperando.add(espera.id());
		return "vistas=" + DicasVistas.vistas(jogador.getPersistentData())
				+ " fila=" + esperando
				+ " nesteLogin=" + (fila == null ? 0 : fila.mostradas())
				+ " ocupado=" + ocupado(jogador)
				+ " ligada=" + ligada();
	}
}
