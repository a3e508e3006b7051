// Replacement for the core mod's API: the soul (alma) vault of the server object.
package com.dbchampions.core.server.soul;

import com.dbchampions.core.api.ResultCode;
import com.dbchampions.core.api.model.alma.AlmaBalanco;
import com.dbchampions.core.api.model.alma.AlmaRegras;
import com.dbchampions.core.api.model.alma.AlmaView;
import com.dbchampions.core.server.CoreSaves;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToIntFunction;

/**
 * One vault per player: souls, fragments, the link (elo) and recharge marks. Fragments and bond XP
 * credited with a receipt count once per receipt; actions with an operation key answer the same
 * way when repeated. A soul enters a vault as a new one-star copy of a catalogue definition
 * ({@link #receber}). The catalogue is read
 * from ./config/championscore/almas_catalogo.json (written with the definitions the game names
 * when missing); the vaults are saved under ./world/championscore/souls.json.
 */
public final class SoulService {
	public static final SoulService INSTANCE = new SoulService();

	private static final class AlmaEstado {
		final String id;
		final String definicao;
		final String nome;
		final int raridade;
		final String icone;
		int estrelas = 1;
		int vinculo;
		long vinculoXp;
		AlmaView.Posto posto = AlmaView.Posto.PANTEAO;
		long feridaAte;
		boolean nova = true;

		AlmaEstado(String id, String definicao, String nome, int raridade, String icone) {
			this.id = id;
			this.definicao = definicao;
			this.nome = nome;
			this.raridade = raridade;
			this.icone = icone;
		}
	}

	private static final class Cofre {
		final Map<String, AlmaEstado> almas = new LinkedHashMap<>();
		final Map<String, Long> recargas = new HashMap<>();
		final Set<String> recibos = new HashSet<>();
		final Map<String, ResultCode> operacoes = new HashMap<>();
		long fragmentos;
		long versao;
		int marcos;
		boolean presenteDado;
		String chamado = "";
		String eco1 = "";
		String eco2 = "";
	}

	private final Map<UUID, Cofre> cofres = new HashMap<>();
	private final Map<String, UUID> donoDaAlma = new HashMap<>();
	private final Set<String> provas = new HashSet<>();
	private final Set<String> recibosDeProva = new HashSet<>();
	private volatile ToIntFunction<UUID> ecos = conta -> 0;

	/** A definition of the catalogue; {@code perfilNpc} is the NPC profile JSON a soul shows in 3D ("" for none). */
	public record Definicao(String definicao, String nome, int raridade, String icone, String perfilNpc) {
	}

	private static final List<String> DEFINICOES_PADRAO = List.of("championscore:mestre_kame", "championscore:saibamen",
			"championscore:yamcha", "championscore:kuririn", "championscore:tenshinhan", "championscore:piccolo",
			"championscore:goku_ssj", "championscore:vegeta", "championscore:freeza", "championscore:trunks",
			"championscore:cell_perfeito", "championscore:gohan_ssj2", "championscore:gotenks", "championscore:dabura",
			"championscore:kid_buu", "championscore:broly_ssjl");

	private volatile Map<String, Definicao> catalogo;

	private SoulService() {
	}

	public static java.nio.file.Path arquivoCatalogo() {
		return java.nio.file.Paths.get("config", "championscore", "almas_catalogo.json");
	}

	/** The catalogue, read once from its file (written with the default definitions when missing). */
	public Map<String, Definicao> catalogo() {
		Map<String, Definicao> c = catalogo;
		if (c != null) return c;
		java.nio.file.Path f = arquivoCatalogo();
		Map<String, Definicao> lido = new LinkedHashMap<>();
		try {
			if (!java.nio.file.Files.isRegularFile(f)) {
				List<Definicao> padrao = new ArrayList<>();
				for (String d : DEFINICOES_PADRAO) {
					String chave = d.substring(d.indexOf(':') + 1);
					padrao.add(new Definicao(d, chave, 0, "championscore:champions_soul_" + chave, ""));
				}
				java.nio.file.Files.createDirectories(f.getParent());
				java.nio.file.Files.writeString(f, CoreSaves.GSON.toJson(padrao));
			}
			for (Definicao d : CoreSaves.GSON.fromJson(java.nio.file.Files.readString(f), Definicao[].class)) {
				if (d != null && d.definicao() != null) lido.put(d.definicao(), d);
			}
		} catch (java.io.IOException | RuntimeException falha) {
			com.mojang.logging.LogUtils.getLogger().error("[ChampionsCore] soul catalogue {}: {}", f, falha.toString());
		}
		catalogo = lido;
		return lido;
	}

	/** The catalogue file is read again on next use (each server start). */
	public void recarregar() {
		catalogo = null;
	}

	/** The NPC profile of a definition, "" when the catalogue gives none. */
	public String perfilNpc(String definicao) {
		Definicao d = definicao == null ? null : catalogo().get(definicao);
		return d == null || d.perfilNpc() == null ? "" : d.perfilNpc();
	}

	/** Puts a new copy of the definition in the player's vault; its id, or null for an unknown definition. */
	public synchronized String receber(UUID dono, String definicao) {
		Definicao d = definicao == null ? null : catalogo().get(definicao.trim());
		if (dono == null || d == null) return null;
		Cofre c = cofre(dono);
		String id = UUID.randomUUID().toString();
		c.almas.put(id, new AlmaEstado(id, d.definicao(), d.nome(), d.raridade(), d.icone()));
		donoDaAlma.put(id, dono);
		c.versao++;
		return id;
	}

	private record Saved(Map<UUID, Cofre> cofres, Map<String, UUID> donoDaAlma, Set<String> provas,
			Set<String> recibosDeProva) {
	}

	public CoreSaves.Store store() {
		return new CoreSaves.Store() {
			@Override
			public com.google.gson.JsonElement save() {
				synchronized (SoulService.this) {
					return CoreSaves.GSON.toJsonTree(new Saved(cofres, donoDaAlma, provas, recibosDeProva));
				}
			}

			@Override
			public void load(com.google.gson.JsonElement saved) {
				Saved s = saved == null ? new Saved(null, null, null, null) : CoreSaves.GSON.fromJson(saved, Saved.class);
				synchronized (SoulService.this) {
					cofres.clear();
					donoDaAlma.clear();
					provas.clear();
					recibosDeProva.clear();
					if (s.cofres() != null) cofres.putAll(s.cofres());
					if (s.donoDaAlma() != null) donoDaAlma.putAll(s.donoDaAlma());
					if (s.provas() != null) provas.addAll(s.provas());
					if (s.recibosDeProva() != null) recibosDeProva.addAll(s.recibosDeProva());
				}
			}
		};
	}

	private Cofre cofre(UUID dono) {
		return cofres.computeIfAbsent(dono, d -> new Cofre());
	}

	private AlmaEstado estado(UUID dono, String almaId) {
		if (dono == null || almaId == null) return null;
		Cofre c = cofres.get(dono);
		return c == null ? null : c.almas.get(almaId);
	}

	private static boolean noElo(Cofre c, String id) {
		return id.equals(c.chamado) || id.equals(c.eco1) || id.equals(c.eco2);
	}

	private static long xpProximo(int vinculo) {
		return 100L * (vinculo + 1);
	}

	private AlmaView.Alma view(Cofre c, AlmaEstado a) {
		long falta = Math.max(0L, a.feridaAte - System.currentTimeMillis());
		return new AlmaView.Alma(a.id, a.definicao, a.nome, a.raridade, a.icone, a.estrelas, a.vinculo, a.vinculoXp,
				xpProximo(a.vinculo), AlmaRegras.tetoVinculo(a.estrelas), a.posto, (int) ((falta + 999L) / 1000L),
				noElo(c, a.id), a.nova);
	}

	public synchronized void registrarEcos(ToIntFunction<UUID> provedor) {
		ecos = provedor == null ? conta -> 0 : provedor;
	}

	private int ecosAbertos(UUID dono) {
		return Math.max(0, Math.min(2, ecos.applyAsInt(dono)));
	}

	public synchronized AlmaView.Elo elo(UUID dono) {
		Cofre c = cofre(dono);
		return new AlmaView.Elo(c.chamado, c.eco1, c.eco2, ecosAbertos(dono));
	}

	public synchronized AlmaView.Alma alma(UUID dono, String almaId) {
		AlmaEstado a = estado(dono, almaId);
		return a == null ? null : view(cofres.get(dono), a);
	}

	public synchronized AlmaView.Perfil perfil(UUID dono) {
		Cofre c = cofre(dono);
		List<AlmaView.Alma> almas = new ArrayList<>();
		for (AlmaEstado a : c.almas.values()) almas.add(view(c, a));
		List<AlmaView.Definicao> definicoes = new ArrayList<>();
		for (Definicao d : catalogo().values()) {
			int copias = (int) c.almas.values().stream().filter(a -> a.definicao.equals(d.definicao())).count();
			definicoes.add(new AlmaView.Definicao(d.definicao(), d.nome(), d.raridade(), d.icone(), copias));
		}
		return new AlmaView.Perfil(c.versao, List.copyOf(almas), List.copyOf(definicoes), elo(dono), c.fragmentos, c.marcos,
				c.presenteDado);
	}

	/** Copies of the same definition that could be spent: free, out of the link, not the soul itself. */
	private static List<AlmaEstado> copias(Cofre c, AlmaEstado alvo) {
		List<AlmaEstado> l = new ArrayList<>();
		for (AlmaEstado a : c.almas.values()) {
			if (a != alvo && a.definicao.equals(alvo.definicao) && a.posto == AlmaView.Posto.PANTEAO && !noElo(c, a.id))
				l.add(a);
		}
		l.sort((x, y) -> x.estrelas != y.estrelas ? Integer.compare(x.estrelas, y.estrelas)
				: Integer.compare(x.vinculo, y.vinculo));
		return l;
	}

	public synchronized AlmaView.Cotacao cotacao(UUID dono, String almaId) {
		AlmaEstado a = estado(dono, almaId);
		if (a == null) return null;
		Cofre c = cofres.get(dono);
		AlmaBalanco b = AlmaRegras.balanco();
		int nova = a.estrelas + 1;
		boolean existe = nova <= AlmaRegras.estrelasMax();
		int i = Math.min(nova, AlmaRegras.estrelasMax()) - 1;
		int copiasPrecisa = b.copiasPorEstrela[i];
		int copiasTem = copias(c, a).size();
		long faltam = Math.max(0, copiasPrecisa - copiasTem);
		long fragmentosPrecisa = b.fragmentosPorEstrela[i] + (long) Math.ceil(faltam * b.fragmentosPorEstrela[i] * b.semCopiaFator);
		boolean provaPrecisa = nova >= b.provaDesdeEstrela;
		boolean provaFeita = provas.contains(a.id + ":" + nova);
		boolean noTeto = a.vinculo >= AlmaRegras.tetoVinculo(a.estrelas);
		boolean pode = existe && noTeto && c.fragmentos >= fragmentosPrecisa && (!provaPrecisa || provaFeita);
		String cotacao = a.id + ":" + nova + ":" + Math.min(copiasPrecisa, copiasTem) + ":" + fragmentosPrecisa + ":" + c.versao;
		return new AlmaView.Cotacao(a.id, nova, copiasPrecisa, copiasTem, fragmentosPrecisa, c.fragmentos,
				provaPrecisa, provaFeita, noTeto, pode, cotacao);
	}

	private ResultCode repetida(Cofre c, String operacao) {
		return operacao == null || operacao.isBlank() ? null : c.operacoes.get(operacao);
	}

	private ResultCode feito(Cofre c, String operacao, ResultCode r) {
		if (r == ResultCode.SUCCESS) {
			c.versao++;
			if (operacao != null && !operacao.isBlank()) c.operacoes.put(operacao, r);
		}
		return r;
	}

	public synchronized ResultCode despertar(UUID dono, String almaId, int estrelaNova, String cotacao, String operacao) {
		Cofre c = cofre(dono);
		ResultCode antes = repetida(c, operacao);
		if (antes != null) return antes;
		AlmaView.Cotacao q = cotacao(dono, almaId);
		if (q == null) return ResultCode.NOT_FOUND;
		if (q.estrelaNova() != estrelaNova || cotacao == null || !cotacao.equals(q.cotacao())) return ResultCode.CONFLICT;
		if (!q.pode()) return ResultCode.INVALID_STATE;
		AlmaEstado a = c.almas.get(almaId);
		List<AlmaEstado> gastas = copias(c, a);
		for (int i = 0; i < Math.min(q.copiasPrecisa(), gastas.size()); i++) remover(c, gastas.get(i));
		c.fragmentos -= q.fragmentosPrecisa();
		a.estrelas = estrelaNova;
		return feito(c, operacao, ResultCode.SUCCESS);
	}

	private void remover(Cofre c, AlmaEstado a) {
		c.almas.remove(a.id);
		donoDaAlma.remove(a.id);
	}

	public synchronized ResultCode dissolver(UUID dono, String almaId, String operacao) {
		Cofre c = cofre(dono);
		ResultCode antes = repetida(c, operacao);
		if (antes != null) return antes;
		AlmaEstado a = c.almas.get(almaId);
		if (a == null) return ResultCode.NOT_FOUND;
		if (a.posto != AlmaView.Posto.PANTEAO || noElo(c, a.id)) return ResultCode.INVALID_STATE;
		remover(c, a);
		c.fragmentos += AlmaRegras.dissolver(a.raridade);
		return feito(c, operacao, ResultCode.SUCCESS);
	}

	public synchronized ResultCode equipar(UUID dono, AlmaView.SlotElo slot, String almaId, String operacao) {
		Cofre c = cofre(dono);
		ResultCode antes = repetida(c, operacao);
		if (antes != null) return antes;
		if (slot == null) return ResultCode.INVALID;
		String id = almaId == null ? "" : almaId;
		if (!id.isEmpty()) {
			AlmaEstado a = c.almas.get(id);
			if (a == null) return ResultCode.NOT_FOUND;
			if (a.posto != AlmaView.Posto.PANTEAO) return ResultCode.INVALID_STATE;
			if (slot != AlmaView.SlotElo.CHAMADO && ecosAbertos(dono) < (slot == AlmaView.SlotElo.ECO1 ? 1 : 2))
				return ResultCode.DENIED;
			// A soul sits in one slot at a time: moving it empties the old slot.
			if (id.equals(c.chamado)) c.chamado = "";
			if (id.equals(c.eco1)) c.eco1 = "";
			if (id.equals(c.eco2)) c.eco2 = "";
		}
		switch (slot) {
			case CHAMADO -> c.chamado = id;
			case ECO1 -> c.eco1 = id;
			case ECO2 -> c.eco2 = id;
		}
		return feito(c, operacao, ResultCode.SUCCESS);
	}

	/** Bond XP raises the bond level up to the ceiling of the soul's stars. */
	private static void ganhar(AlmaEstado a, long xp) {
		int teto = AlmaRegras.tetoVinculo(a.estrelas);
		a.vinculoXp += Math.max(0L, xp);
		while (a.vinculo < teto && a.vinculoXp >= xpProximo(a.vinculo)) {
			a.vinculoXp -= xpProximo(a.vinculo);
			a.vinculo++;
		}
		if (a.vinculo >= teto) a.vinculoXp = 0L;
	}

	/** Training pays TP for the XP; the TP belongs to the caller's own data, the core counts the XP. */
	public synchronized ResultCode treinar(UUID dono, String almaId, long xp, String operacao) {
		Cofre c = cofre(dono);
		ResultCode antes = repetida(c, operacao);
		if (antes != null) return antes;
		AlmaEstado a = c.almas.get(almaId);
		if (a == null) return ResultCode.NOT_FOUND;
		if (xp <= 0) return ResultCode.INVALID;
		if (a.vinculo >= AlmaRegras.tetoVinculo(a.estrelas)) return ResultCode.INVALID_STATE;
		ganhar(a, xp);
		return feito(c, operacao, ResultCode.SUCCESS);
	}

	public synchronized ResultCode marcarVista(UUID dono, String almaId) {
		AlmaEstado a = estado(dono, almaId);
		if (a == null) return ResultCode.NOT_FOUND;
		if (a.nova) {
			a.nova = false;
			cofres.get(dono).versao++;
		}
		return ResultCode.SUCCESS;
	}

	public synchronized void ganharVinculo(UUID dono, String almaId, long xp) {
		AlmaEstado a = estado(dono, almaId);
		if (a == null || xp <= 0) return;
		ganhar(a, xp);
		cofres.get(dono).versao++;
	}

	public synchronized ResultCode creditarVinculo(UUID dono, String almaId, long xp, String recibo) {
		if (dono == null || xp < 0 || recibo == null || recibo.isBlank()) return ResultCode.INVALID;
		Cofre c = cofre(dono);
		if (c.recibos.contains(recibo)) return ResultCode.SUCCESS;
		AlmaEstado a = c.almas.get(almaId);
		if (a == null) return ResultCode.NOT_FOUND;
		ganhar(a, xp);
		c.recibos.add(recibo);
		c.versao++;
		return ResultCode.SUCCESS;
	}

	public synchronized ResultCode creditarFragmentos(UUID dono, long quantidade, String recibo) {
		if (dono == null || quantidade < 0 || recibo == null || recibo.isBlank()) return ResultCode.INVALID;
		Cofre c = cofre(dono);
		if (c.recibos.add(recibo)) {
			c.fragmentos += quantidade;
			c.versao++;
		}
		return ResultCode.SUCCESS;
	}

	public synchronized boolean provaFeita(String almaId, int estrela) {
		return provas.contains(almaId + ":" + estrela);
	}

	public synchronized ResultCode registrarProva(String almaId, int estrelaNova, String recibo) {
		if (almaId == null || recibo == null || recibo.isBlank()) return ResultCode.INVALID;
		if (recibosDeProva.contains(recibo)) return ResultCode.SUCCESS;
		UUID dono = donoDaAlma.get(almaId);
		AlmaEstado a = estado(dono, almaId);
		if (a == null) return ResultCode.NOT_FOUND;
		if (estrelaNova != a.estrelas + 1 || estrelaNova < AlmaRegras.balanco().provaDesdeEstrela) return ResultCode.INVALID_STATE;
		provas.add(almaId + ":" + estrelaNova);
		recibosDeProva.add(recibo);
		cofres.get(dono).versao++;
		return ResultCode.SUCCESS;
	}

	/** Moves a soul between posts (pantheon, expedition, guard); a soul in the link stays in the pantheon. */
	public synchronized ResultCode mudarPosto(UUID dono, String almaId, AlmaView.Posto de, AlmaView.Posto para) {
		AlmaEstado a = estado(dono, almaId);
		if (a == null) return ResultCode.NOT_FOUND;
		Cofre c = cofres.get(dono);
		if (a.posto != de || para != AlmaView.Posto.PANTEAO && noElo(c, a.id)) return ResultCode.INVALID_STATE;
		a.posto = para;
		c.versao++;
		return ResultCode.SUCCESS;
	}

	public synchronized long recargaAte(UUID dono, String chave) {
		Cofre c = cofres.get(dono);
		return c == null ? 0L : c.recargas.getOrDefault(chave, 0L);
	}

	public synchronized void marcarRecarga(UUID dono, String chave, long ateEpochMs) {
		if (dono != null && chave != null) cofre(dono).recargas.put(chave, ateEpochMs);
	}
}
