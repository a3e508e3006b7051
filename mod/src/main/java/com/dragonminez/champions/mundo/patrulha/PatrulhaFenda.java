/*
 * Holds the state of one rift, split into persisted public fields and runtime-only transient ones
 * that Gson skips. The phase is stored as an enum name string and converted to and from
 * FendaCiclo.Fenda by ciclo() and de(). Eco rifts bypass the cycle: they are never ativa, they
 * stay in combat until encerrada, and they end at expiraEm. Objectives are ordered, and boss
 * objectives are excluded from the ordering and from the completion check.
 */
package com.dragonminez.champions.mundo.patrulha;

import com.dragonminez.champions.mundo.nucleo.FendaCiclo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PatrulhaFenda {
	public static final class Objetivo {
		public String id = "", tipo = "abate", chave = "", entidade = "";
		public int ordem, alvo, feito;
		/**
		 * An objective with alvo 0 counts as done immediately.
		 */
		public boolean ok() { return feito >= alvo; }
	}

	public static final class Foco {
		public double x, y, z;
		public int progresso;
		public boolean feito, medido;
	}

	public static final class Parte {
		public String nome = "";
		public double objetivos, dano, suporte;
		public long ativoMs;
		public int abates, focos;
		public boolean patrulha, chefe;
		/**
		 * Transient, so the last-known position, yaw and signal time are lost on save and load.
		 */
		transient double ux, uy, uz;
		transient float uyaw;
		transient long sinalMs;
		transient boolean temUltimo;
	}

	public String id = "", modelo = "", tipo = "invasao", classe = "menor";
	public String ponto = "", dim = "minecraft:overworld", planeta = "";
	public double x, y, z;
	public String fase = "SINAIS";
	public long inicioFase, criadoEm, abertaEm;
	public boolean vitoria, eco, pago, encerrada;
	public String ecoDe = "";
	public long expiraEm;            // eco: prazo fixo, usado como fim da fase
	/**
	 * The first 8 characters of a fresh random UUID, generated whenever an instance is
	 * constructed.
	 */
	public String geracao = UUID.randomUUID().toString().substring(0, 8);
	public List<Objetivo> objetivos = new ArrayList<>();
	public List<Foco> focos = new ArrayList<>();
	public Map<String, Parte> partes = new LinkedHashMap<>();
	public String resultadoEm = "";
	public boolean quente;
	public String origem = "", reserva = "";

	transient Set<UUID> vivos = new HashSet<>();
	transient Map<UUID, String> objetivoDe = new LinkedHashMap<>();
	transient UUID chefe;
	transient UUID alvoCacada;
	transient String instancia;
	transient boolean chefeNasceu;
	transient long salaVaziaDesde;
	transient Set<UUID> naSala = new HashSet<>(), avisados = new HashSet<>();
	transient String focoTrava = "";

	/**
	 * Builds a new cycle object on each call; any classe other than "maior" maps to MENOR. valueOf
	 * throws for an unrecognized fase string.
	 */
	FendaCiclo.Fenda ciclo() {
		FendaCiclo.Fenda f = new FendaCiclo.Fenda(id, "maior".equals(classe)
				? FendaCiclo.Tipo.MAIOR : FendaCiclo.Tipo.MENOR, ponto, inicioFase);
		f.fase = FendaCiclo.Fase.valueOf(fase);
		f.inicioFase = inicioFase;
		f.vitoria = vitoria;
		f.eco = eco;
		return f;
	}

	// copia o estado do ciclo de volta pra ca
	void de(FendaCiclo.Fenda f) {
		// Stores the enum name, so faseEnum() and ciclo() can read it back with valueOf.
		fase = f.fase.name();
		inicioFase = f.inicioFase;
		vitoria = f.vitoria;
		eco = f.eco;
	}

	FendaCiclo.Fase faseEnum() { return FendaCiclo.Fase.valueOf(fase); }
	boolean ehEco() { return "eco".equals(tipo); }
	// fenda nao-eco numa fase ativa do ciclo
	boolean ativa() {
		if (ehEco()) return false;
		FendaCiclo.Fase f = faseEnum();
		return f == FendaCiclo.Fase.SINAIS || f == FendaCiclo.Fase.ABERTA
				|| f == FendaCiclo.Fase.ESCALADA || f == FendaCiclo.Fase.CHEFE;
	}

	boolean combate() {
		// An eco rift counts as in combat until it is encerrada, whatever its fase says.
		if (ehEco()) return !encerrada;
		FendaCiclo.Fase f = faseEnum();
		return f == FendaCiclo.Fase.ABERTA || f == FendaCiclo.Fase.ESCALADA;
	}

	Objetivo objetivo(String oid) {
		for (Objetivo o : objetivos) if (o.id.equals(oid)) return o;
		return null;
	}

	// menor ordem entre os objetivos pendentes, fora o chefe
	int ordemAtual() {
		// Stays at Integer.MAX_VALUE when nothing is pending; if order 1 is done and orders 2 and
		// 3 are open, the result is 2.
		int m = Integer.MAX_VALUE;
		for (Objetivo o : objetivos) if (!o.ok() && !"chefe".equals(o.tipo)) m = Math.min(m, o.ordem);
		return m;
	}

	/**
	 * True for an empty list or one holding only boss objectives.
	 */
	boolean objetivosOk() {
		for (Objetivo o : objetivos) if (!"chefe".equals(o.tipo) && !o.ok()) return false;
		return true;
	}

	boolean temChefe() {
		for (Objetivo o : objetivos) if ("chefe".equals(o.tipo)) return true;
		return false;
	}

	/**
	 * Keyed by the UUID string; a null nome leaves the stored name unchanged.
	 */
	Parte parte(UUID u, String nome) {
		Parte p = partes.computeIfAbsent(u.toString(), k -> new Parte());
		if (nome != null) p.nome = nome;
		return p;
	}

	/**
	 * The phase end is its start plus configured minutes × 60000: abertaMin 15 adds 900000 ms.
	 * Phases outside the switch end at inicioFase itself.
	 */
	long fimFase(PatrulhaConfig c) {
		if (ehEco()) return expiraEm;
		long min = switch (faseEnum()) {
			case SINAIS -> c.ciclo.sinaisMin;
			case ABERTA -> c.ciclo.abertaMin;
			case ESCALADA -> c.ciclo.escaladaMin;
			case CHEFE -> c.ciclo.chefeMin;
			case CONSEQUENCIA -> c.ciclo.consequenciaMin;
			default -> 0;
		};
		return inicioFase + min * 60_000L;
	}

	// fase que o cliente recebe; o eco aparece como "eco"
	String faseCliente() {
		// Other phases are sent as the lower-cased enum name.
		return ehEco() ? "eco" : fase.toLowerCase(Locale.ROOT);
	}
}
