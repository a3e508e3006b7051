/*
 * Holds the settings for opening a route to a pinned star or to PLANETA_BILLS, and the pure rule
 * checks built on them. A JSON text is read through Gson into an instance. normalizar then clamps
 * every number and cleans the forbidden-world list. The resulting object answers whether a route
 * may open, a star may be pinned or a companion may be taken along. Each pode* method receives a
 * record of facts gathered by its caller and returns the first blocking Motivo, or OK, so the
 * order of its checks decides which reason is reported. Helpers convert minutes to milliseconds,
 * spread travellers in rings around a centre and write an example file.
 */
package com.dragonminez.champions.herdeiro.via;

import com.dragonminez.champions.planetabills.viagem.ViagemRegras;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class ViaAprendizRegras {
	public static final String PLANETA_BILLS = "dragonminez:planeta_bills";
	/**
	 * Below this distance podeAbrir refuses a same-world star with MESMO_LUGAR; podeAbrir repeats
	 * the value as a literal.
	 */
	public static final double PERTO_DEMAIS = 12.0;
	public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	/**
	 * Instance fields are the JSON keys. Gson builds the object through the no-argument
	 * constructor, so these initial values stay for any key the file omits.
	 */
	public boolean ativa = true;
	public boolean estrelas = true;
	public boolean planetaBills = true;
	public int nEstrelas = 3;
	public int maxAcompanhantes = 5;
	public double raio = 32.0;
	public double conviteS = 15.0;
	public double correnteS = 10.0;
	public double recargaMin = 15.0;
	public double recargaPlanetaBillsMin = 30.0;
	public double estadiaMin = 10.0;
	public double avisoEstadiaS = 60.0;
	public boolean entreMundos = true;
	public boolean soPartyCla = true;
	public boolean baseAlheia = false;
	public boolean protege = true;
	public double limiteExtraS = 12.0;
	/**
	 * Starts as a mutable copy of the defaults. The static list is already set here because static
	 * fields are initialised before any instance is built.
	 */
	public List<String> mundosProibidos = new ArrayList<>(MUNDOS_PROIBIDOS_PADRAO);
	public static final List<String> MUNDOS_PROIBIDOS_PADRAO = List.of("dragonminez:arenas", "dragonminez:mente", "dragonminez:fenda", "dragonminez:evento", PLANETA_BILLS, "dragonminez:space");

	public ViaAprendizRegras() {
	}

	public static ViaAprendizRegras padrao() {
		return new ViaAprendizRegras().normalizar();
	}

	/**
	 * A parse failure, a non-object root or a field Gson cannot convert becomes
	 * IllegalArgumentException with the cause attached. A null text is parsed as empty, so it
	 * fails the same way. A returned value is always normalised.
	 */
	public static ViaAprendizRegras ler(String json) {
		JsonElement raiz;
		try {
			raiz = JsonParser.parseString(json == null ? "" : json);
		} catch (RuntimeException ex) {
			throw new IllegalArgumentException("JSON inválido: " + ex.getMessage(), ex);
		}
		if (raiz == null || !raiz.isJsonObject()) {
			throw new IllegalArgumentException("a raiz não é um objeto");
		}

		ViaAprendizRegras regras;
		try {
			regras = GSON.fromJson(raiz, ViaAprendizRegras.class);
		} catch (RuntimeException ex) {
			throw new IllegalArgumentException("campo com tipo errado: " + ex.getMessage(), ex);
		}
		// Falls back to defaults so that normalizar never runs on a null reference.
		if (regras == null) {
			regras = new ViaAprendizRegras();
		}
		return regras.normalizar();
	}

	// Limita o valor a [min, max]; valores não finitos voltam ao padrão.
	private static double faixa(double valor, double padrao, double min, double max) {
		return Double.isFinite(valor) ? Math.max(min, Math.min(max, valor)) : padrao;
	}

	/**
	 * Clamps in place and returns this for chaining. For example, nEstrelas 9 becomes 5, raio NaN
	 * becomes 32.0 and recargaMin -3 becomes 0.0.
	 */
	public ViaAprendizRegras normalizar() {
		this.nEstrelas = Math.max(1, Math.min(5, this.nEstrelas));
		this.maxAcompanhantes = Math.max(0, Math.min(11, this.maxAcompanhantes));
		this.raio = faixa(this.raio, 32.0, 4.0, 96.0);
		this.conviteS = faixa(this.conviteS, 15.0, 5.0, 60.0);
		this.correnteS = faixa(this.correnteS, 10.0, 4.0, 40.0);
		this.recargaMin = faixa(this.recargaMin, 15.0, 0.0, 1440.0);
		this.recargaPlanetaBillsMin = faixa(this.recargaPlanetaBillsMin, 30.0, 0.0, 1440.0);
		this.estadiaMin = faixa(this.estadiaMin, 10.0, 1.0, 120.0);
		this.avisoEstadiaS = faixa(this.avisoEstadiaS, 60.0, 0.0, 600.0);
		this.limiteExtraS = faixa(this.limiteExtraS, 12.0, 3.0, 60.0);
		// A null list restores the defaults, but a present list is taken as given. So [] means no
		// forbidden worlds, and " DragonMinez:Space " is stored as "dragonminez:space", with blank
		// entries dropped.
		List<String> proibidos = new ArrayList<>();
		if (this.mundosProibidos == null) {
			proibidos.addAll(MUNDOS_PROIBIDOS_PADRAO);
		} else {
			for (String mundo : this.mundosProibidos) if (mundo != null && !mundo.isBlank()) proibidos.add(mundo.trim().toLowerCase(Locale.ROOT));
		}
		this.mundosProibidos = proibidos;
		return this;
	}

	public static enum Destino {
		ESTRELA,
		PLANETA_BILLS;

		public String chave() {
			return this.name().toLowerCase(Locale.ROOT);
		}
	}

	/**
	 * The master switch ativa turns off both destinations; PLANETA_BILLS also needs entreMundos. A
	 * null destination is off.
	 */
	public boolean destinoLigado(Destino destino) {
		if (!this.ativa) return false;
		return destino == null ? false : switch (destino) {
			case ESTRELA -> this.estrelas;
			case PLANETA_BILLS -> this.planetaBills && this.entreMundos;
		};
	}

	// Dimensão nula ou vazia conta como proibida.
	public boolean mundoProibido(String dimensao) {
		// Only the argument is lowercased, not trimmed, so a match relies on normalizar having
		// stored trimmed lowercase entries.
		return dimensao != null && !dimensao.isEmpty() ? this.mundosProibidos.contains(dimensao.toLowerCase(Locale.ROOT)) : true;
	}

	/**
	 * PLANETA_BILLS has its own cooldown, and any other value, null included, uses recargaMin; the
	 * default 15 min gives 900000 ms.
	 */
	public long recargaMs(Destino destino) {
		double min = destino == Destino.PLANETA_BILLS ? this.recargaPlanetaBillsMin : this.recargaMin;
		return Math.round(min * 60000.0);
	}

	/**
	 * livreEm is the absolute time the cooldown ends, and zero or less means none is recorded. For
	 * example, livreEm 5000 and agora 3000 give 2000, and any agora past livreEm gives 0.
	 */
	public static long recargaRestanteMs(long livreEm, long agora) {
		return livreEm <= 0L ? 0L : Math.max(0L, livreEm - agora);
	}

	/**
	 * The default 10 minutes gives 600000 ms.
	 */
	public long estadiaMs() {
		return Math.round(this.estadiaMin * 60000.0);
	}

	/**
	 * Builds a one-way IDA plan, passing correnteS into two slots along with protege and
	 * limiteExtraS.
	 */
	public ViagemRegras.Plano plano() {
		return new ViagemRegras.Plano(ViagemRegras.Sentido.IDA, false, this.correnteS, this.correnteS, false, 0.0, this.protege, true, this.limiteExtraS);
	}

	/**
	 * Result of every pode* check and of the external vetos. chave gives the lowercase name, e.g.
	 * MUNDO_ESTRELA gives "mundo_estrela".
	 */
	public static enum Motivo {
		OK,
		DESLIGADA,
		DESTINO_DESLIGADO,
		SEM_TECNICA,
		OCUPADO,
		RECARGA,
		ESTADO,
		COMBATE,
		GUERRA,
		ESFERAS,
		CENA,
		CACA,
		EMBATE,
		TORNEIO,
		DESAFIO,
		SALA,
		INSTANCIA,
		EVENTO,
		MUNDO,
		MUNDO_ESTRELA,
		OUTRO_MUNDO,
		MESMO_LUGAR,
		SEM_ESTRELA,
		SEM_CHAO,
		CHAO_INSEGURO,
		BASE_ALHEIA,
		SEM_ACESSO_BILLS,
		JA_NO_PLANETA,
		BILLS_INDISPONIVEL,
		LONGE,
		OUTRO_GRUPO,
		NAO_LEVAVEL,
		CHEIO,
		PRAZO,
		NAO_CONVIDADO,
		JA_RESPONDEU,
		SEM_ACESSO_DESTINO;

		public String chave() {
			return this.name().toLowerCase(Locale.ROOT);
		}

		public boolean ok() {
			return this == OK;
		}
	}

	/**
	 * Facts the caller measures before podeAbrir. vetoHerdeiro carries a reason computed elsewhere
	 * and is returned unchanged when it is not OK.
	 */
	public static record Abrir(boolean temTecnica, boolean ocupado, long recargaRestanteMs, Motivo vetoHerdeiro, String dimOrigem, Destino destino, boolean estrelaExiste, String dimDestino, double distanciaMesmoMundo, boolean destinoBaseAlheia, boolean herdeiroTemAcessoBills, boolean billsDisponivel) {
	}

	/**
	 * Checks run in a fixed order and the first failure wins: config, technique, busy, external
	 * veto, origin world, cooldown, then destination rules. For example, a same-world star 8
	 * blocks away with all else fine returns MESMO_LUGAR. At 12 or more it is OK, unless the
	 * target is another's base and baseAlheia is false.
	 */
	public Motivo podeAbrir(Abrir d) {
		if (!this.ativa) return Motivo.DESLIGADA;
		if (d == null || d.destino() == null) return Motivo.DESTINO_DESLIGADO;
		if (!this.destinoLigado(d.destino())) return Motivo.DESTINO_DESLIGADO;
		if (!d.temTecnica()) return Motivo.SEM_TECNICA;
		if (d.ocupado()) return Motivo.OCUPADO;
		if (d.vetoHerdeiro() != null && !d.vetoHerdeiro().ok()) return d.vetoHerdeiro();
		if (this.mundoProibido(d.dimOrigem())) return Motivo.MUNDO;
		if (d.recargaRestanteMs() > 0L) return Motivo.RECARGA;
		if (d.destino() == Destino.ESTRELA) {
			if (!d.estrelaExiste()) return Motivo.SEM_ESTRELA;
			// A null dimDestino counts as forbidden here, which keeps the equals call below from
			// receiving null.
			if (this.mundoProibido(d.dimDestino())) return Motivo.MUNDO_ESTRELA;
			boolean mesmoMundo = d.dimDestino().equals(d.dimOrigem());
			if (!mesmoMundo && !this.entreMundos) return Motivo.OUTRO_MUNDO;
			if (mesmoMundo && d.distanciaMesmoMundo() < 12.0) return Motivo.MESMO_LUGAR;
			if (d.destinoBaseAlheia() && !this.baseAlheia) return Motivo.BASE_ALHEIA;
		} else {
			if (PLANETA_BILLS.equals(d.dimOrigem())) return Motivo.JA_NO_PLANETA;
			if (!d.billsDisponivel()) return Motivo.BILLS_INDISPONIVEL;
			if (!d.herdeiroTemAcessoBills()) return Motivo.SEM_ACESSO_BILLS;
		}
		return Motivo.OK;
	}

	public static record Fixar(boolean temTecnica, int slot, Motivo veto, String dim, boolean noChao, boolean chaoSeguro, boolean baseAlheiaAqui) {
	}

	/**
	 * Pinning concerns only stars, so estrelas being off blocks it, and a null record reports
	 * SEM_TECNICA. slot is 1-based up to nEstrelas, so with the default 3, slots 0 and 4 give
	 * SEM_ESTRELA.
	 */
	public Motivo podeFixar(Fixar f) {
		if (!this.ativa) return Motivo.DESLIGADA;
		if (!this.estrelas) return Motivo.DESTINO_DESLIGADO;
		if (f == null || !f.temTecnica()) return Motivo.SEM_TECNICA;
		if (f.slot() < 1 || f.slot() > this.nEstrelas) return Motivo.SEM_ESTRELA;
		if (f.veto() != null && !f.veto().ok()) return f.veto();
		if (this.mundoProibido(f.dim())) return Motivo.MUNDO;
		if (!f.noChao()) return Motivo.SEM_CHAO;
		if (!f.chaoSeguro()) return Motivo.CHAO_INSEGURO;
		if (f.baseAlheiaAqui() && !this.baseAlheia) return Motivo.BASE_ALHEIA;
		return Motivo.OK;
	}

	public static record Levar(boolean mesmoMundo, double distancia, boolean mesmoGrupoOuCla, boolean levavel, Motivo veto) {
	}

	/**
	 * A distance exactly equal to raio still passes (32.0 by default). OUTRO_GRUPO applies only
	 * while soPartyCla is set.
	 */
	public Motivo podeLevar(Levar l) {
		if (l == null) return Motivo.NAO_LEVAVEL;
		if (!l.mesmoMundo() || l.distancia() > this.raio) return Motivo.LONGE;
		if (this.soPartyCla && !l.mesmoGrupoOuCla()) return Motivo.OUTRO_GRUPO;
		if (l.veto() != null && !l.veto().ok()) return l.veto();
		if (!l.levavel()) return Motivo.NAO_LEVAVEL;
		return Motivo.OK;
	}

	// Deslocamento (x, z) da posição i: 0 é o centro, 1..6 o anel interno, os demais o anel externo, girado meio passo.
	public static double[] lugarNoAnel(int i, int total) {
		if (i <= 0) return new double[] { 0.0, 0.0 };
		int inner = Math.min(6, Math.max(1, total - 1));
		int k = i - 1;
		double raioAnel = k < 6 ? 1.8 : 3.2;
		int quantidade = k < 6 ? inner : Math.max(1, total - 1 - 6);
		double angulo = 6.283185307179586 * (k < 6 ? k : k - 6) / quantidade + (k < 6 ? 0.0 : 3.141592653589793 / quantidade);
		return new double[] { Math.cos(angulo) * raioAnel, Math.sin(angulo) * raioAnel };
	}

	/**
	 * Covers 1 to 5, the range normalizar allows for nEstrelas; any other number is written in
	 * decimal.
	 */
	public static String romano(int n) {
		return switch (n) {
			case 1 -> "I";
			case 2 -> "II";
			case 3 -> "III";
			case 4 -> "IV";
			case 5 -> "V";
			default -> String.valueOf(n);
		};
	}

	// Para arquivos que não podem ser lidos como JSON: só desliga se houver "ativa": false explícito.
	public static boolean ativaDeArquivoTorto(String json) {
		// Null counts as active. Whitespace around the colon is allowed, and \b stops a match on
		// longer words that start with false.
		return json == null || !Pattern.compile("\"ativa\"\\s*:\\s*false\\b").matcher(json).find();
	}

	/**
	 * Serialises the normalised defaults; Gson skips static fields, so only the settable keys
	 * appear.
	 */
	public static String exemplo() {
		return GSON.toJson(padrao()) + "\n";
	}
}
