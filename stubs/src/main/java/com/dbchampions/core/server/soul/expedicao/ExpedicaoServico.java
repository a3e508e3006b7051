// Replacement for the core mod's API: soul expeditions (send a soul on a paid route, receive its report).
package com.dbchampions.core.server.soul.expedicao;

import com.dbchampions.core.api.ChampionsResourceBridgeApi;
import com.dbchampions.core.api.ResultCode;
import com.dbchampions.core.api.model.ResourceDecision;
import com.dbchampions.core.api.model.ResourceTransactionSnapshot;
import com.dbchampions.core.api.model.alma.AlmaView;
import com.dbchampions.core.server.soul.SoulService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A free pantheon soul out of the link goes on a route, paid in zeni (ledger resource
 * {@code vault_currency}) or senzu (ledger resource {@code senzu}), into one of {@link #VAGAS} slots.
 * When the route's hours have passed the player receives it: fragments (at most
 * {@link #LIMITE_DIA_FRAGMENTOS} a day from expeditions; a route whose reward the rest of the day's
 * allowance would cut shows as reduced, and a report so cut as cut), bond XP for the soul, and the
 * route's TP, credited to the ledger resource {@code tp}. The soul then returns to the pantheon.
 * The same operation key answers the same way when repeated.
 */
public final class ExpedicaoServico {
	public static final ExpedicaoServico INSTANCE = new ExpedicaoServico();
	public static final int VAGAS = 3;
	public static final long LIMITE_DIA_FRAGMENTOS = 200L;
	public static final int RELATOS_MAX = 10;
	public static final long XP_POR_HORA = 10L;

	/** The answer to an action: its code and, when refused, the reason (a key under almas.expedicao.recusa). */
	public record Resposta(ResultCode codigo, String recusa) {
		static Resposta ok() {
			return new Resposta(ResultCode.SUCCESS, null);
		}
	}

	record Rota(String id, long horas, Map<String, Long> custos, long fragmentosMax, long tpMax) {
	}

	private record Partida(String id, String alma, String rota, long inicio, long fim) {
	}

	private record Relato(String definicao, String relato, long fragmentos, long tp, boolean cortado) {
	}

	private static final class Conta {
		final Map<String, Partida> partidas = new LinkedHashMap<>();
		final List<Relato> relatos = new ArrayList<>();
		final Map<String, Resposta> operacoes = new HashMap<>();
		LocalDate dia;
		long fragmentosHoje;
	}

	private static final List<Rota> ROTAS_PADRAO = List.of(
			new Rota("curta", 2, Map.of("ZENI", 5_000L, "SENZU", 1L), 15, 300),
			new Rota("media", 6, Map.of("ZENI", 12_000L, "SENZU", 2L), 40, 900),
			new Rota("longa", 12, Map.of("ZENI", 20_000L, "SENZU", 3L), 80, 1_800));

	private static volatile List<Rota> rotas;

	/**
	 * The routes, their hours, costs and rewards: ./config/championscore/expedicoes.json, written with
	 * the default routes when missing; read again at each server start.
	 */
	static List<Rota> rotas() {
		List<Rota> r = rotas;
		if (r != null) return r;
		java.nio.file.Path f = java.nio.file.Paths.get("config", "championscore", "expedicoes.json");
		r = ROTAS_PADRAO;
		try {
			if (!java.nio.file.Files.isRegularFile(f)) {
				java.nio.file.Files.createDirectories(f.getParent());
				java.nio.file.Files.writeString(f, com.dbchampions.core.server.CoreSaves.GSON.toJson(ROTAS_PADRAO));
			}
			Rota[] lidas = com.dbchampions.core.server.CoreSaves.GSON.fromJson(java.nio.file.Files.readString(f), Rota[].class);
			if (lidas != null && lidas.length > 0) r = List.of(lidas);
		} catch (java.io.IOException | RuntimeException falha) {
			com.mojang.logging.LogUtils.getLogger().error("[ChampionsCore] {}: {}", f, falha.toString());
		}
		rotas = r;
		return r;
	}

	public static void recarregar() {
		rotas = null;
	}

	private final Map<UUID, Conta> contas = new HashMap<>();

	private ExpedicaoServico() {
	}

	private record Salva(Map<String, Partida> partidas, List<Relato> relatos) {
	}

	/** Journeys under way and reports, saved under ./world/championscore/expeditions.json. */
	public com.dbchampions.core.server.CoreSaves.Store store() {
		return new com.dbchampions.core.server.CoreSaves.Store() {
			@Override
			public com.google.gson.JsonElement save() {
				Map<UUID, Salva> out = new HashMap<>();
				synchronized (ExpedicaoServico.this) {
					contas.forEach((dono, c) -> out.put(dono, new Salva(c.partidas, c.relatos)));
				}
				return com.dbchampions.core.server.CoreSaves.GSON.toJsonTree(out);
			}

			@Override
			public void load(com.google.gson.JsonElement saved) {
				Map<UUID, Salva> in = saved == null ? Map.of() : com.dbchampions.core.server.CoreSaves.GSON.fromJson(saved,
						new com.google.gson.reflect.TypeToken<Map<UUID, Salva>>() { }.getType());
				synchronized (ExpedicaoServico.this) {
					contas.clear();
					in.forEach((dono, salva) -> {
						Conta c = conta(dono);
						if (salva.partidas() != null) c.partidas.putAll(salva.partidas());
						if (salva.relatos() != null) c.relatos.addAll(salva.relatos());
					});
				}
			}
		};
	}

	private Conta conta(UUID dono) {
		Conta c = contas.computeIfAbsent(dono, d -> new Conta());
		LocalDate hoje = LocalDate.now(ZoneOffset.UTC);
		if (!hoje.equals(c.dia)) {
			c.dia = hoje;
			c.fragmentosHoje = 0L;
		}
		return c;
	}

	private static Rota rota(String id) {
		for (Rota r : rotas()) if (r.id().equals(id)) return r;
		return null;
	}

	private static String recurso(String moeda) {
		return "SENZU".equals(moeda) ? "senzu" : "vault_currency";
	}

	public synchronized JsonObject projecao(SoulService almas, UUID dono) {
		Conta c = conta(dono);
		long agora = System.currentTimeMillis();
		long restante = Math.max(0L, LIMITE_DIA_FRAGMENTOS - c.fragmentosHoje);
		JsonObject o = new JsonObject();
		o.addProperty("ligada", true);
		o.addProperty("vagas", VAGAS);
		JsonArray rotas = new JsonArray();
		for (Rota r : rotas()) {
			JsonObject j = new JsonObject();
			j.addProperty("id", r.id());
			j.addProperty("horas", r.horas());
			JsonArray custos = new JsonArray();
			for (String moeda : List.of("ZENI", "SENZU")) {
				Long q = r.custos().get(moeda);
				if (q == null) continue;
				JsonObject k = new JsonObject();
				k.addProperty("moeda", moeda);
				k.addProperty("quantidade", q);
				custos.add(k);
			}
			j.add("custos", custos);
			j.addProperty("fragmentosMax", r.fragmentosMax());
			j.addProperty("tpMax", r.tpMax());
			j.addProperty("reduzida", restante < r.fragmentosMax());
			rotas.add(j);
		}
		o.add("rotas", rotas);
		JsonArray ativas = new JsonArray();
		for (Partida p : c.partidas.values()) {
			AlmaView.Alma a = almas.alma(dono, p.alma());
			JsonObject j = new JsonObject();
			j.addProperty("id", p.id());
			j.addProperty("nome", a == null ? p.alma() : a.nome());
			j.addProperty("raridade", a == null ? 0 : a.raridade());
			j.addProperty("icone", a == null ? "" : a.icone());
			j.addProperty("estrelas", a == null ? 0 : a.estrelas());
			j.addProperty("rota", p.rota());
			j.addProperty("faltaMs", Math.max(0L, p.fim() - agora));
			j.addProperty("duracaoMs", p.fim() - p.inicio());
			j.addProperty("estado", agora >= p.fim() ? "PRONTA" : "VIAGEM");
			ativas.add(j);
		}
		o.add("ativas", ativas);
		JsonArray relatos = new JsonArray();
		for (Relato r : c.relatos) {
			JsonObject j = new JsonObject();
			j.addProperty("definicao", r.definicao());
			j.addProperty("relato", r.relato());
			j.addProperty("fragmentos", r.fragmentos());
			j.addProperty("tp", r.tp());
			j.addProperty("cortado", r.cortado());
			relatos.add(j);
		}
		o.add("relatos", relatos);
		return o;
	}

	public synchronized Resposta enviar(SoulService almas, UUID dono, String alma, String rotaId, String moeda,
			String operacao) {
		Conta c = conta(dono);
		String chave = operacao == null || operacao.isBlank() ? null : "enviar:" + operacao;
		if (chave != null && c.operacoes.containsKey(chave)) return c.operacoes.get(chave);
		Resposta r = enviar(c, almas, dono, alma, rotaId, moeda, operacao);
		if (chave != null) c.operacoes.put(chave, r);
		return r;
	}

	private Resposta enviar(Conta c, SoulService almas, UUID dono, String alma, String rotaId, String moeda,
			String operacao) {
		Rota rota = rota(rotaId);
		if (rota == null || !rota.custos().containsKey(moeda)) return new Resposta(ResultCode.INVALID, "rota");
		AlmaView.Alma a = almas.alma(dono, alma);
		if (a == null) return new Resposta(ResultCode.NOT_FOUND, "alma");
		if (a.posto() != AlmaView.Posto.PANTEAO || a.noElo()) return new Resposta(ResultCode.INVALID_STATE, "alma_ocupada");
		if (c.partidas.size() >= VAGAS) return new Resposta(ResultCode.CONFLICT, "sem_vaga");
		String opCobranca = "expedicao:" + (operacao == null || operacao.isBlank() ? UUID.randomUUID() : operacao);
		ResourceTransactionSnapshot t = ChampionsResourceBridgeApi.chargeIdempotentSnapshot(dono, recurso(moeda),
				rota.custos().get(moeda), "Expedição de alma (" + rota.id() + ")", opCobranca);
		if (t == null || t.decision() != ResourceDecision.APPROVED)
			return new Resposta(ResultCode.DENIED, t != null && t.decision() == ResourceDecision.INSUFFICIENT ? "saldo" : "cobranca");
		if (almas.mudarPosto(dono, alma, AlmaView.Posto.PANTEAO, AlmaView.Posto.EXPEDICAO) != ResultCode.SUCCESS) {
			ChampionsResourceBridgeApi.refund(t.id());
			return new Resposta(ResultCode.INVALID_STATE, "alma_ocupada");
		}
		long agora = System.currentTimeMillis();
		Partida p = new Partida(UUID.randomUUID().toString(), alma, rota.id(), agora, agora + rota.horas() * 3_600_000L);
		c.partidas.put(p.id(), p);
		return Resposta.ok();
	}

	public synchronized Resposta receber(SoulService almas, UUID dono, String partida) {
		Conta c = conta(dono);
		Partida p = partida == null ? null : c.partidas.get(partida);
		if (p == null) return new Resposta(ResultCode.NOT_FOUND, "partida");
		if (System.currentTimeMillis() < p.fim()) return new Resposta(ResultCode.INVALID_STATE, "cedo");
		Rota rota = rota(p.rota());
		long restante = Math.max(0L, LIMITE_DIA_FRAGMENTOS - c.fragmentosHoje);
		long fragmentos = Math.min(rota.fragmentosMax(), restante);
		String recibo = "expedicao:" + p.id();
		if (fragmentos > 0) almas.creditarFragmentos(dono, fragmentos, recibo + ":fragmentos");
		c.fragmentosHoje += fragmentos;
		AlmaView.Alma a = almas.alma(dono, p.alma());
		if (a != null) {
			almas.creditarVinculo(dono, p.alma(), rota.horas() * XP_POR_HORA, recibo + ":vinculo");
			almas.mudarPosto(dono, p.alma(), AlmaView.Posto.EXPEDICAO, AlmaView.Posto.PANTEAO);
		}
		ChampionsResourceBridgeApi.credit(dono, "tp", rota.tpMax());
		c.partidas.remove(p.id());
		c.relatos.add(0, new Relato(a == null ? p.alma() : a.definicao(), "almas.expedicao.relato." + rota.id(),
				fragmentos, rota.tpMax(), fragmentos < rota.fragmentosMax()));
		while (c.relatos.size() > RELATOS_MAX) c.relatos.remove(c.relatos.size() - 1);
		return Resposta.ok();
	}
}
