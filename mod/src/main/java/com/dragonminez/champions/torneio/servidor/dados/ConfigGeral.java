/*
 * Holds the general tournament settings as public mutable fields with defaults, read tolerantly
 * from a JSON object and written back to one. deJson starts from a fresh instance, overlays each
 * present key through the Leitor helper, then calls normalizar. Leitor keeps the default and
 * records a message when a key has the wrong type. normalizar clamps each numeric field into its
 * range, filters the reminder list and replaces nulls, appending one message per adjustment to the
 * optional list av. The resolved time zone is cached in a transient field that normalizar clears,
 * so after assigning fusoHorario directly, call normalizar before zona() or the old zone is
 * returned.
 */
package com.dragonminez.champions.torneio.servidor.dados;

import com.dragonminez.champions.torneio.servidor.dominio.Json;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Configuração geral dos torneios Budokai. Depois de editar: /torneio recarregar. */
public final class ConfigGeral {

	/**
	 * Read and written under the key "ativo"; normalizar applies no check to it.
	 */
	public boolean ativo = true;
	// Fuso horário IANA; se não existir, vira America/Sao_Paulo.
	public String fusoHorario = "America/Sao_Paulo";
	// Quantas partidas podem acontecer ao mesmo tempo (1-16).
	public int maxPartidasSimultaneas = 3;
	// Tempo mínimo entre o início de duas chamadas, em segundos (0-600).
	public int intervaloEntreChamadasSegundos = 20;
	// Antecedência do aviso da próxima chamada, em segundos (5-300).
	public int avisoChamadaSegundos = 30;
	// Janela de check-in antes do início do torneio, em minutos (1-120).
	public int checkinMinutos = 10;
	// Lembretes, em minutos antes do torneio; cada um precisa ficar entre o check-in e 7 dias (10080 min).
	public List<Integer> lembretesMinutosAntes = new ArrayList<>(List.of(60));
	// Tempo de revelação, em segundos (0-60).
	public int revelacaoSegundos = 8;
	// Pausa de transição, em segundos (0-60).
	public int transicaoSegundos = 5;
	// Máximo de inscrições (2-128).
	public int vagasMaximas = 64;
	public boolean inscreverNoCheckin = true;
	// true: no máximo uma inscrição por IP.
	public boolean umaInscricaoPorIp = true;
	// IPs isentos da regra acima (ex.: 10.0.0.5).
	public List<String> ipExcecoes = new ArrayList<>();
	// Tempo mínimo de jogo para se inscrever, em minutos (0 = sem requisito).
	public int tempoMinimoDeJogoMinutos = 120;
	// Saga exigida para o torneio; vazio = livre.
	public String sagaExigida = "";
	public boolean protecaoSorteio = true;
	// Tipo de prêmio -> template de comando da premiação. Placeholders: {uuid} {valor} {chave} {quantidade}.
	public Map<String, String> comandosPremio = comandosPadrao();
	// Atraso entre o login e a entrega de prêmios pendentes, em segundos (1-120).
	public int entregaAposLoginSegundos = 5;
	// Raio do quadro, em blocos (8-160).
	public int quadroRaioBlocos = 64;
	// Intervalo de verificação do quadro, em segundos (1-30).
	public int quadroVerificacaoSegundos = 3;
	// Intervalo da lista de interesse, em segundos (5-600).
	public int listaInteresseSegundos = 60;
	// Quantos torneios do hall entram na lista (0-128).
	public int hallNaLista = 30;
	// Tamanho máximo do histórico (10-10000).
	public int historicoMaximo = 500;
	// Até quantos finalizados aparecem na lista (0-32).
	public int finalizadosNaLista = 5;
	// Finalizados dos últimos N dias entram na lista (0-365).
	public int finalizadosDiasNaLista = 7;
	public boolean resetFinal = true;
	public boolean cerimonia = true;
	/**
	 * normalizar clamps this to 4..64; the default 24 lies inside that range.
	 */
	public int minimoGrupos = 24;
	// Máx. de espectadores por partida (0-64).
	public int maxEspectadores = 16;
	// Anulações consecutivas até pausar (1-20).
	public int anulacoesAtePausar = 3;
	// Quantos torneios terminados ficam na memória (2-200).
	public int terminadosNaMemoria = 12;
	// Prazo da cerimônia, em segundos (15-600).
	public int cerimoniaPrazoSegundos = 60;
	// Alcance da cerimônia, em blocos (16-512).
	public int cerimoniaAlcanceBlocos = 160;
	// Raio do público da cerimônia, em blocos (8-256).
	public int cerimoniaPublicoBlocos = 64;
	// Espera pela arena antes da partida, em segundos (30-1800).
	public int partidaEsperaArenaSegundos = 120;
	// Duração da morte súbita, em segundos (10-600).
	public int morteSubitaSegundos = 60;
	/**
	 * normalizar clamps this to 1..60.
	 */
	public int ffaCreditoKoSegundos = 10;
	/**
	 * normalizar clamps this to 1..120.
	 */
	public int ffaTempoMaximoMinutos = 15;
	/**
	 * normalizar clamps this to 0..600.
	 */
	public int ffaDepoisDosPilaresSegundos = 60;

	/** Seção {@code "taxa"}: ver {@link ConfigTaxa}. */
	public ConfigTaxa taxa = ConfigTaxa.PADRAO;

	/**
	 * Lazily filled by zona() and reset to null by normalizar; transient keeps it out of default
	 * Java serialization.
	 */
	private transient ZoneId zona;

	/**
	 * Builds a new mutable map on each call, so no two instances share the default map. Insertion
	 * order keeps tp, lumens and item in that order when paraJson writes them.
	 */
	public static Map<String, String> comandosPadrao() {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("tp", "cctorneiopremio tp {uuid} {valor} {chave}");
		m.put("lumens", "cctorneiopremio lumens {uuid} {valor} {chave}");
		m.put("item", "cctorneiopremio item {uuid} {valor} {chave} {quantidade}");
		return m;
	}

	/**
	 * Resolves fusoHorario once and caches the result. A name that ZoneId rejects, or null, falls
	 * back to America/Sao_Paulo, so this method never throws for a bad configured zone.
	 */
	public ZoneId zona() {
		ZoneId z = zona;
		if (z == null) {
			try {
				z = ZoneId.of(fusoHorario);
			} catch (DateTimeException | NullPointerException e) {
				z = ZoneId.of("America/Sao_Paulo");
			}
			zona = z;
		}
		return z;
	}

	public long intervaloMs() {
		// The long literal makes the product a long, so no int overflow occurs; for example 20 s
		// gives 20000 ms.
		return intervaloEntreChamadasSegundos * 1000L;
	}

	public long avisoMs() {
		return avisoChamadaSegundos * 1000L;
	}

	public long checkinMs() {
		// For example the default 10 minutes gives 10 * 60000 = 600000 ms.
		return checkinMinutos * 60_000L;
	}

	/** Template do tipo, string vazia se não configurado. */
	public String comandoPremio(String tipo) {
		// deJson trims and lowercases every key it loads, so tipo must be lowercase to match a
		// template read from JSON; "TP" finds nothing there and yields "".
		return comandosPremio.getOrDefault(tipo, "");
	}

	/** Garante campos válidos. */
	public ConfigGeral normalizar() {
		// Mutates this instance and returns it, with no messages collected.
		return normalizar(null);
	}

	/**
	 * Como {@link #normalizar()}, mas cada ajuste feito entra em
	 * {@code av} (null ignora).
	 */
	public ConfigGeral normalizar(java.util.List<String> av) {
		try {
			// Only checks the name; a failure both records a message and rewrites the field, so
			// paraJson then writes the fallback name.
			ZoneId.of(fusoHorario);
		} catch (DateTimeException | NullPointerException e) {
			aviso(av, "fusoHorario '" + fusoHorario + "' não existe: usando America/Sao_Paulo");
			fusoHorario = "America/Sao_Paulo";
		}
		// Forces zona() to resolve again from the possibly changed fusoHorario.
		zona = null;
		maxPartidasSimultaneas = faixa(av, "maxPartidasSimultaneas", maxPartidasSimultaneas, 1, 16);
		intervaloEntreChamadasSegundos = faixa(av, "intervaloEntreChamadasSegundos",
			intervaloEntreChamadasSegundos, 0, 600);
		avisoChamadaSegundos = faixa(av, "avisoChamadaSegundos", avisoChamadaSegundos, 5, 300);
		checkinMinutos = faixa(av, "checkinMinutos", checkinMinutos, 1, 120);
		// Check-in is clamped before this point because the reminder filter compares against it.
		// Null entries are dropped silently, and the result is always a fresh list.
		List<Integer> l = new ArrayList<>();
		if (lembretesMinutosAntes != null) {
			for (Integer m : lembretesMinutosAntes) {
				if (m == null) {
					continue;
				}
				// Bounds: strictly above check-in, at most 10080. With check-in 10, a reminder of
				// 10 is rejected, 60 is kept, 10080 is kept and 10081 is rejected.
				if (m <= checkinMinutos || m > 7 * 24 * 60) {
					aviso(av, "lembretesMinutosAntes: " + m + " precisa ficar entre o check-in ("
						+ checkinMinutos + ") e 7 dias; ignorado");
				} else if (!l.contains(m)) {
					l.add(m);
				}
			}
		}
		// Sorted largest first, so [30, 120, 60] becomes [120, 60, 30]: the earliest reminder
		// before the start comes first.
		l.sort(Comparator.reverseOrder());
		lembretesMinutosAntes = l;
		revelacaoSegundos = faixa(av, "revelacaoSegundos", revelacaoSegundos, 0, 60);
		transicaoSegundos = faixa(av, "transicaoSegundos", transicaoSegundos, 0, 60);
		vagasMaximas = faixa(av, "vagasMaximas", vagasMaximas, 2, 128);
		if (ipExcecoes == null) {
			ipExcecoes = new ArrayList<>();
		}
		// The field comment gives no upper bound, but here values above 100000 are clamped down to
		// it.
		tempoMinimoDeJogoMinutos = faixa(av, "tempoMinimoDeJogoMinutos", tempoMinimoDeJogoMinutos, 0, 100_000);
		if (sagaExigida == null) {
			sagaExigida = "";
		}
		// A null map becomes an empty map, not the comandosPadrao defaults, so comandoPremio then
		// returns "" for every type.
		if (comandosPremio == null) {
			comandosPremio = new LinkedHashMap<>();
		}
		entregaAposLoginSegundos = faixa(av, "entregaAposLoginSegundos", entregaAposLoginSegundos, 1, 120);
		quadroRaioBlocos = faixa(av, "quadroRaioBlocos", quadroRaioBlocos, 8, 160);
		quadroVerificacaoSegundos = faixa(av, "quadroVerificacaoSegundos", quadroVerificacaoSegundos, 1, 30);
		listaInteresseSegundos = faixa(av, "listaInteresseSegundos", listaInteresseSegundos, 5, 600);
		hallNaLista = faixa(av, "hallNaLista", hallNaLista, 0, 128);
		historicoMaximo = faixa(av, "historicoMaximo", historicoMaximo, 10, 10_000);
		finalizadosNaLista = faixa(av, "finalizadosNaLista", finalizadosNaLista, 0, 32);
		finalizadosDiasNaLista = faixa(av, "finalizadosDiasNaLista", finalizadosDiasNaLista, 0, 365);
		minimoGrupos = faixa(av, "minimoGrupos", minimoGrupos, 4, 64);
		maxEspectadores = faixa(av, "maxEspectadores", maxEspectadores, 0, 64);
		anulacoesAtePausar = faixa(av, "anulacoesAtePausar", anulacoesAtePausar, 1, 20);
		terminadosNaMemoria = faixa(av, "terminadosNaMemoria", terminadosNaMemoria, 2, 200);
		cerimoniaPrazoSegundos = faixa(av, "cerimoniaPrazoSegundos", cerimoniaPrazoSegundos, 15, 600);
		cerimoniaAlcanceBlocos = faixa(av, "cerimoniaAlcanceBlocos", cerimoniaAlcanceBlocos, 16, 512);
		cerimoniaPublicoBlocos = faixa(av, "cerimoniaPublicoBlocos", cerimoniaPublicoBlocos, 8, 256);
		partidaEsperaArenaSegundos = faixa(av, "partidaEsperaArenaSegundos", partidaEsperaArenaSegundos, 30, 1800);
		morteSubitaSegundos = faixa(av, "morteSubitaSegundos", morteSubitaSegundos, 10, 600);
		ffaCreditoKoSegundos = faixa(av, "ffaCreditoKoSegundos", ffaCreditoKoSegundos, 1, 60);
		ffaTempoMaximoMinutos = faixa(av, "ffaTempoMaximoMinutos", ffaTempoMaximoMinutos, 1, 120);
		ffaDepoisDosPilaresSegundos = faixa(av, "ffaDepoisDosPilaresSegundos", ffaDepoisDosPilaresSegundos, 0, 600);
		// A missing taxa section falls back to the shared default instance.
		if (taxa == null) {
			taxa = ConfigTaxa.PADRAO;
		}
		// Returns this so deJson can end with a single return of the normalized object.
		return this;
	}

	/**
	 * An in-range value passes through with no message. Otherwise it is clamped:
	 * maxPartidasSimultaneas = 20 becomes min(16, 20) = 16, then max(1, 16) = 16, recorded as
	 * "maxPartidasSimultaneas = 20 fora de 1..16: usando 16". Likewise vagasMaximas = -5 becomes
	 * 2.
	 */
	private static int faixa(java.util.List<String> av, String k, int v, int min, int max) {
		if (v >= min && v <= max) {
			return v;
		}
		int x = Math.max(min, Math.min(max, v));
		aviso(av, k + " = " + v + " fora de " + min + ".." + max + ": usando " + x);
		return x;
	}

	/**
	 * With a null av the message is dropped, which is how normalizar() stays silent.
	 */
	private static void aviso(java.util.List<String> av, String linha) {
		if (av != null) {
			av.add(linha);
		}
	}

	// --- JSON ---------------------------------------------------------------

	public JsonObject paraJson() {
		// Writes the same keys deJson reads, plus "_ajuda", which deJson never reads back. The
		// lists and the prize map are iterated directly, so they are expected to be non-null, as
		// normalizar leaves them.
		JsonObject o = new JsonObject();
		o.addProperty("_ajuda", "Torneios Budokai: veja design/TORNEIO.md. Depois de editar: /torneio recarregar.");
		o.addProperty("ativo", ativo);
		o.addProperty("fusoHorario", fusoHorario);
		o.addProperty("maxPartidasSimultaneas", maxPartidasSimultaneas);
		o.addProperty("intervaloEntreChamadasSegundos", intervaloEntreChamadasSegundos);
		o.addProperty("avisoChamadaSegundos", avisoChamadaSegundos);
		o.addProperty("checkinMinutos", checkinMinutos);
		JsonArray lem = new JsonArray();
		for (Integer m : lembretesMinutosAntes) {
			lem.add(m);
		}
		o.add("lembretesMinutosAntes", lem);
		o.addProperty("revelacaoSegundos", revelacaoSegundos);
		o.addProperty("transicaoSegundos", transicaoSegundos);
		o.addProperty("vagasMaximas", vagasMaximas);
		o.addProperty("inscreverNoCheckin", inscreverNoCheckin);
		o.addProperty("umaInscricaoPorIp", umaInscricaoPorIp);
		o.add("ipExcecoes", Json.lista(ipExcecoes));
		o.addProperty("tempoMinimoDeJogoMinutos", tempoMinimoDeJogoMinutos);
		o.addProperty("sagaExigida", sagaExigida);
		o.addProperty("protecaoSorteio", protecaoSorteio);
		JsonObject cmd = new JsonObject();
		for (Map.Entry<String, String> e : comandosPremio.entrySet()) {
			cmd.addProperty(e.getKey(), e.getValue());
		}
		o.add("comandosPremio", cmd);
		o.addProperty("entregaAposLoginSegundos", entregaAposLoginSegundos);
		o.addProperty("quadroRaioBlocos", quadroRaioBlocos);
		o.addProperty("quadroVerificacaoSegundos", quadroVerificacaoSegundos);
		o.addProperty("listaInteresseSegundos", listaInteresseSegundos);
		o.addProperty("hallNaLista", hallNaLista);
		o.addProperty("historicoMaximo", historicoMaximo);
		o.addProperty("finalizadosNaLista", finalizadosNaLista);
		o.addProperty("finalizadosDiasNaLista", finalizadosDiasNaLista);
		o.addProperty("resetFinal", resetFinal);
		o.addProperty("cerimonia", cerimonia);
		o.addProperty("minimoGrupos", minimoGrupos);
		o.addProperty("maxEspectadores", maxEspectadores);
		o.addProperty("anulacoesAtePausar", anulacoesAtePausar);
		o.addProperty("terminadosNaMemoria", terminadosNaMemoria);
		o.addProperty("cerimoniaPrazoSegundos", cerimoniaPrazoSegundos);
		o.addProperty("cerimoniaAlcanceBlocos", cerimoniaAlcanceBlocos);
		o.addProperty("cerimoniaPublicoBlocos", cerimoniaPublicoBlocos);
		o.addProperty("partidaEsperaArenaSegundos", partidaEsperaArenaSegundos);
		o.addProperty("morteSubitaSegundos", morteSubitaSegundos);
		o.addProperty("ffaCreditoKoSegundos", ffaCreditoKoSegundos);
		o.addProperty("ffaTempoMaximoMinutos", ffaTempoMaximoMinutos);
		o.addProperty("ffaDepoisDosPilaresSegundos", ffaDepoisDosPilaresSegundos);
		// A null taxa is written as the default section instead of being omitted.
		o.add("taxa", (taxa != null ? taxa : ConfigTaxa.PADRAO).paraJson());
		return o;
	}

	public static ConfigGeral deJson(JsonObject o) {
		// Same as the two-argument form, with messages discarded.
		return deJson(o, null);
	}

	/**
	 * Lê o {@code config.json} tolerando erros: valor inválido fica com o
	 * padrão ou é ajustado à faixa, com o recado em {@code av}.
	 */
	public static ConfigGeral deJson(JsonObject o, java.util.List<String> av) {
		// Starting from a fresh instance means every missing key keeps the field initializer's
		// value.
		ConfigGeral c = new ConfigGeral();
		if (o == null) {
			// A null object yields an all-default configuration, still passed through normalizar.
			return c.normalizar(av);
		}
		Leitor leitor = new Leitor(av);
		c.ativo = leitor.bool(o, "ativo", c.ativo);
		c.fusoHorario = leitor.texto(o, "fusoHorario", c.fusoHorario);
		c.maxPartidasSimultaneas = leitor.inteiro(o, "maxPartidasSimultaneas", c.maxPartidasSimultaneas);
		c.intervaloEntreChamadasSegundos = leitor.inteiro(o, "intervaloEntreChamadasSegundos", c.intervaloEntreChamadasSegundos);
		c.avisoChamadaSegundos = leitor.inteiro(o, "avisoChamadaSegundos", c.avisoChamadaSegundos);
		c.checkinMinutos = leitor.inteiro(o, "checkinMinutos", c.checkinMinutos);
		// A JSON array replaces the default list entirely, even when every element is rejected; in
		// that case the result is empty. A JSON null keeps the default [60] silently. Any other
		// type keeps [60] with a message.
		if (o.has("lembretesMinutosAntes")) {
			java.util.List<Integer> lem = new ArrayList<>();
			JsonElement e = o.get("lembretesMinutosAntes");
			if (e != null && e.isJsonArray()) {
				for (JsonElement x : e.getAsJsonArray()) {
					try {
						lem.add(x.getAsInt());
					} catch (RuntimeException ruim) {
						aviso(av, "lembretesMinutosAntes: " + x + " não é um número; ignorado");
					}
				}
				c.lembretesMinutosAntes = lem;
			} else if (e != null && !e.isJsonNull()) {
				aviso(av, "lembretesMinutosAntes precisa ser uma lista de números: usando " + c.lembretesMinutosAntes);
			}
		}
		c.revelacaoSegundos = leitor.inteiro(o, "revelacaoSegundos", c.revelacaoSegundos);
		c.transicaoSegundos = leitor.inteiro(o, "transicaoSegundos", c.transicaoSegundos);
		c.vagasMaximas = leitor.inteiro(o, "vagasMaximas", c.vagasMaximas);
		c.inscreverNoCheckin = leitor.bool(o, "inscreverNoCheckin", c.inscreverNoCheckin);
		c.umaInscricaoPorIp = leitor.bool(o, "umaInscricaoPorIp", c.umaInscricaoPorIp);
		if (o.has("ipExcecoes")) {
			// Only a present key replaces the default empty list; the result is wrapped in a new
			// ArrayList.
			c.ipExcecoes = new ArrayList<>(Json.textos(o, "ipExcecoes"));
		}
		c.tempoMinimoDeJogoMinutos = leitor.inteiro(o, "tempoMinimoDeJogoMinutos", c.tempoMinimoDeJogoMinutos);
		// Surrounding spaces are trimmed here because texto returns the string as is.
		c.sagaExigida = leitor.texto(o, "sagaExigida", c.sagaExigida).trim();
		c.protecaoSorteio = leitor.bool(o, "protecaoSorteio", c.protecaoSorteio);
		JsonObject cmd = Json.obj(o, "comandosPremio");
		// A valid object replaces the defaults entirely, so a type left out of it has no template.
		// Keys are trimmed and lowercased, so " TP " is stored as "tp". Values that getAsString
		// rejects, such as nested objects, are skipped with a message.
		if (cmd != null) {
			Map<String, String> m = new LinkedHashMap<>();
			for (Map.Entry<String, JsonElement> e : cmd.entrySet()) {
				try {
					m.put(e.getKey().trim().toLowerCase(Locale.ROOT), e.getValue().getAsString().trim());
				} catch (RuntimeException ignorado) {
					aviso(av, "comandosPremio." + e.getKey() + " precisa ser um texto; ignorado");
				}
			}
			c.comandosPremio = m;
		} else if (o.has("comandosPremio") && !o.get("comandosPremio").isJsonNull()) {
			aviso(av, "comandosPremio precisa ser um objeto {...}: usando os padrões");
		}
		c.entregaAposLoginSegundos = leitor.inteiro(o, "entregaAposLoginSegundos", c.entregaAposLoginSegundos);
		c.quadroRaioBlocos = leitor.inteiro(o, "quadroRaioBlocos", c.quadroRaioBlocos);
		c.quadroVerificacaoSegundos = leitor.inteiro(o, "quadroVerificacaoSegundos", c.quadroVerificacaoSegundos);
		c.listaInteresseSegundos = leitor.inteiro(o, "listaInteresseSegundos", c.listaInteresseSegundos);
		c.hallNaLista = leitor.inteiro(o, "hallNaLista", c.hallNaLista);
		c.historicoMaximo = leitor.inteiro(o, "historicoMaximo", c.historicoMaximo);
		c.finalizadosNaLista = leitor.inteiro(o, "finalizadosNaLista", c.finalizadosNaLista);
		c.finalizadosDiasNaLista = leitor.inteiro(o, "finalizadosDiasNaLista", c.finalizadosDiasNaLista);
		c.resetFinal = leitor.bool(o, "resetFinal", c.resetFinal);
		c.cerimonia = leitor.bool(o, "cerimonia", c.cerimonia);
		c.minimoGrupos = leitor.inteiro(o, "minimoGrupos", c.minimoGrupos);
		c.maxEspectadores = leitor.inteiro(o, "maxEspectadores", c.maxEspectadores);
		c.anulacoesAtePausar = leitor.inteiro(o, "anulacoesAtePausar", c.anulacoesAtePausar);
		c.terminadosNaMemoria = leitor.inteiro(o, "terminadosNaMemoria", c.terminadosNaMemoria);
		c.cerimoniaPrazoSegundos = leitor.inteiro(o, "cerimoniaPrazoSegundos", c.cerimoniaPrazoSegundos);
		c.cerimoniaAlcanceBlocos = leitor.inteiro(o, "cerimoniaAlcanceBlocos", c.cerimoniaAlcanceBlocos);
		c.cerimoniaPublicoBlocos = leitor.inteiro(o, "cerimoniaPublicoBlocos", c.cerimoniaPublicoBlocos);
		c.partidaEsperaArenaSegundos = leitor.inteiro(o, "partidaEsperaArenaSegundos", c.partidaEsperaArenaSegundos);
		c.morteSubitaSegundos = leitor.inteiro(o, "morteSubitaSegundos", c.morteSubitaSegundos);
		c.ffaCreditoKoSegundos = leitor.inteiro(o, "ffaCreditoKoSegundos", c.ffaCreditoKoSegundos);
		c.ffaTempoMaximoMinutos = leitor.inteiro(o, "ffaTempoMaximoMinutos", c.ffaTempoMaximoMinutos);
		c.ffaDepoisDosPilaresSegundos = leitor.inteiro(o, "ffaDepoisDosPilaresSegundos", c.ffaDepoisDosPilaresSegundos);
		// Passes the raw element, which is null when the key is absent, together with the prefix
		// "taxa.", the message list and the default.
		c.taxa = ConfigTaxa.deJson(o.get("taxa"), "taxa.", av, ConfigTaxa.PADRAO);
		// Ranges are enforced only here. An out-of-range number gets a clamp message, while a
		// wrong type already got a type message and kept the default.
		return c.normalizar(av);
	}

	/** Leitura tolerante: valor inválido fica com o padrão e gera um aviso em {@code av}. */
	private record Leitor(java.util.List<String> av) {
		/**
		 * Accepts JSON booleans and the strings "true" or "false" in any case, with surrounding
		 * spaces. Anything else, such as the number 1, keeps the default and records a message.
		 */
		boolean bool(JsonObject o, String k, boolean padrao) {
			JsonElement e = o.get(k);
			if (e == null || e.isJsonNull()) {
				return padrao;
			}
			if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) {
				return e.getAsBoolean();
			}
			if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
				String s = e.getAsString().trim();
				if (s.equalsIgnoreCase("true")) {
					return true;
				}
				if (s.equalsIgnoreCase("false")) {
					return false;
				}
			}
			aviso(av, k + " = " + e + " não é true/false: usando " + padrao);
			return padrao;
		}

		/**
		 * Strings are trimmed and parsed with parseInt, so "12" works but "12.0" falls back to the
		 * default. Booleans, arrays and objects throw and also fall back with a message.
		 */
		int inteiro(JsonObject o, String k, int padrao) {
			JsonElement e = o.get(k);
			if (e == null || e.isJsonNull()) {
				return padrao;
			}
			try {
				if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
					return Integer.parseInt(e.getAsString().trim());
				}
				if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
					throw new NumberFormatException();
				}
				double d = e.getAsDouble();
				// Rejects fractional values: 12.0 passes as 12, while 12.5 keeps the default.
				if (d != Math.rint(d)) {
					throw new NumberFormatException();
				}
				// Saturates instead of wrapping: 1e12 becomes 2147483647, which normalizar then
				// clamps into the field's own range.
				return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, (long) d));
			} catch (RuntimeException naoNumero) {
				aviso(av, k + " = " + e + " não é um número inteiro: usando " + padrao);
				return padrao;
			}
		}

		/**
		 * Only JSON strings are accepted; a number, such as 5 for fusoHorario, keeps the default
		 * and records a message. The value is returned untrimmed.
		 */
		String texto(JsonObject o, String k, String padrao) {
			JsonElement e = o.get(k);
			if (e == null || e.isJsonNull()) {
				return padrao;
			}
			if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
				return e.getAsString();
			}
			aviso(av, k + " precisa ser um texto: usando o padrão");
			return padrao;
		}
	}
}
