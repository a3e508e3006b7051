package com.dragonminez.champions.almas.memorias.servidor;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.BiPredicate;

/**
 * As contas com memórias carregadas. Carrega ao entrar, grava em lotes pela fila
 * de sujas e grava ao descarregar. Disco fora da thread do jogo, pelo executor.
 */
public final class MemoriasArmazem {

	/** Quantas contas sujas cada gravarLote grava no máximo. */
	public static final int POR_LOTE = 16;

	private final Path pasta;
	private final Executor executor;
	private final BiPredicate<Path, String> escritor;

	/**
	 * sujo means changes not yet sent to the writer. naFila keeps the account in sujas at most
	 * once.
	 */
	public static final class Conta {
		public final MemoriasRegistro registro;
		/** Definição associada a cada alma da conta. */
		public final Map<String, String> defPorAlma = new ConcurrentHashMap<>();
		/** Quando a próxima avaliação deste jogador pode acontecer; não vai ao disco. */
		public long proximaAvaliacaoMs;
		boolean sujo;
		boolean naFila;
		Conta(MemoriasRegistro r) { registro = r; }
	}

	private final Map<UUID, Conta> contas = new ConcurrentHashMap<>();
	private final Queue<UUID> sujas = new ArrayDeque<>();

	public MemoriasArmazem(Path pasta, Executor executor,
						   BiPredicate<Path, String> escritor) {
		this.pasta = pasta;
		this.executor = executor;
		this.escritor = escritor;
	}

	Path arquivo(UUID conta) { return pasta.resolve(conta + ".json"); }

	/** Lê o arquivo pelo executor; a conta só aparece depois da leitura. */
	public void carregar(UUID conta) {
		// Until the executor finishes the read, conta() returns null and marcarSujo ignores the
		// account. A second call before then schedules another read, and putIfAbsent keeps the
		// first result.
		if (contas.containsKey(conta)) return;
		executor.execute(() ->
				contas.putIfAbsent(conta, new Conta(ler(arquivo(conta)))));
	}

	public Conta conta(UUID conta) { return contas.get(conta); }

	/** Leitura tolerante: arquivo ilegível vai para quarentena e tenta-se o .bak1;
	 * sem nada legível, registro vazio. */
	private static MemoriasRegistro ler(Path f) {
		try {
			if (Files.exists(f))
				return MemoriasRegistro.deJson(Files.readString(f, StandardCharsets.UTF_8));
			return new MemoriasRegistro();
		} catch (IOException | RuntimeException ruim) {
			LogUtils.getLogger().error(
					"[Almas] memórias ilegíveis: {}", f.getFileName(), ruim);
			try {
				// This is a copy, not a move, so the unreadable file stays in place. If the copy
				// fails, loading still continues.
				Files.copy(f, f.resolveSibling(f.getFileName()
						+ ".ilegivel-" + System.currentTimeMillis()));
			} catch (IOException | RuntimeException ignorado) {}
			Path bak = f.resolveSibling(f.getFileName() + ".bak1");
			try {
				if (Files.exists(bak))
					return MemoriasRegistro.deJson(
							Files.readString(bak, StandardCharsets.UTF_8));
			} catch (IOException | RuntimeException ruim1) {
				LogUtils.getLogger().error(
						"[Almas] .bak das memórias também ilegível: {}",
						bak.getFileName(), ruim1);
			}
			// An empty registry is never written by gravar, so this fallback does not overwrite
			// the file on disk.
			return new MemoriasRegistro();
		}
	}

	public void marcarSujo(UUID conta) {
		Conta c = contas.get(conta);
		if (c == null) return;
		c.sujo = true;
		if (!c.naFila) { c.naFila = true; sujas.add(conta); }
	}

	/** Drena até POR_LOTE e devolve quantas contas foram mandadas gravar. */
	public int gravarLote() {
		int n = 0;
		UUID u;
		while (n < POR_LOTE && (u = sujas.poll()) != null) {
			Conta c = contas.get(u);
			// An account unloaded while queued is skipped and does not count toward the batch.
			if (c == null) continue;
			// This is cleared before gravar, so a later marcarSujo queues the account again.
			c.naFila = false;
			if (gravar(u, c)) n++;
		}
		return n;
	}

	/** Grava pelo executor se a conta estiver suja e não vazia; falha do escritor
	 * vai ao log. */
	private boolean gravar(UUID conta, Conta c) {
		if (!c.sujo) return false;
		// sujo is cleared as soon as the write is scheduled. If the writer then fails, it is only
		// logged and the account is not marked dirty again.
		c.sujo = false;
		// An empty registry is dropped without writing, and an existing file stays as it was.
		if (c.registro.vazio()) return false;
		String json = c.registro.paraJson();
		Path f = arquivo(conta);
		executor.execute(() -> {
			if (!escritor.test(f, json))
				LogUtils.getLogger().error(
						"[Almas] memórias não gravadas: {}", f.getFileName());
		});
		return true;
	}

	/** Grava já, sem esperar a fila. */
	public void gravarAgora(UUID conta) {
		Conta c = contas.get(conta);
		if (c != null) { c.sujo = true; gravar(conta, c); }
	}

	/** Quem sai grava e some da memória. */
	public void descarregar(UUID conta) {
		Conta c = contas.remove(conta);
		if (c == null) return;
		c.naFila = false;
		if (c.sujo) {
			c.sujo = false;
			if (!c.registro.vazio()) {
				String json = c.registro.paraJson();
				Path f = arquivo(conta);
				executor.execute(() -> {
					if (!escritor.test(f, json))
						LogUtils.getLogger().error(
								"[Almas] memórias não gravadas: {}", f.getFileName());
				});
			}
		}
	}

	/** Grava todas as contas sujas e esvazia a fila. */
	public void gravarTudo() {
		List<UUID> todas = new ArrayList<>(contas.keySet());
		for (UUID u : todas) {
			Conta c = contas.get(u);
			if (c != null) { c.naFila = false; if (c.sujo) gravar(u, c); }
		}
		sujas.clear();
	}
}
