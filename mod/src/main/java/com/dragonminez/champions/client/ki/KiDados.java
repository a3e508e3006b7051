/*
 * Turns one JSON document of ki attack data into plain Java objects: palettes, styles, quality
 * levels, and attacks with their phase times, tracks, events and camera planes. It also reads
 * per-family deaths and an optional screen section. doJar reads the bundled resource once under a
 * lock and caches the result, or caches null after any read or parse failure. ler builds from any
 * Reader and lets exceptions through. The private constructor first checks the format number and
 * that the file's track name lists match NOMES_TRILHAS and NOMES_TRILHAS_TELA exactly, then fills
 * the maps in file order through the small static readers d, dOu, vet and mat.
 */
package com.dragonminez.champions.client.ki;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Os dados dos ataques ki (paletas, estilos, qualidades, ataques, mortes e a tela), lidos de
 * {@link #RECURSO}.
 */
public final class KiDados {

	/**
	 * Absolute classpath path, so getResourceAsStream resolves it from the jar root rather than
	 * relative to this class's package.
	 */
	public static final String RECURSO = "/assets/dragonminez/cinematic/ki/ki_ataques.json";

	/** Os dados, uma vez so. */
	private static KiDados carregado;
	/**
	 * Set on the first doJar call before reading, so a missing or broken resource is tried once
	 * and every later call returns the cached null.
	 */
	private static boolean tentou;

	/** Quantas trilhas cada ataque carrega. */
	public static final int N_TRILHAS = 32;

	/**
	 * Os nomes das trilhas, na ordem dos indices abaixo. O construtor confere a lista do arquivo
	 * antes de ler um numero; nome ou ordem diferente recusa o arquivo.
	 */
	public static final String[] NOMES_TRILHAS = {
		"bola.raio", "bola.int", "bola.bolha", "bola.dupla",
		"estrela.carga", "estrela.aura",
		"raiosluz", "riscos",
		"raio.carga", "raio.cargaRaio",
		"chao.carga", "tinta",
		"luz", "brasas.carga",
		"feixe.raio", "feixe.int", "feixe.cauda", "feixe.dissolve", "feixe.desloc", "feixe.pulso", "feixe.bulbo",
		"fitas", "raio.feixe", "brasas.feixe", "boca", "contato", "poeira", "queimado", "chao.feixe",
		"tremor.base", "fov.base", "letterbox"
	};

	/**
	 * Each index is the position of its name in NOMES_TRILHAS and the slot in Ataque.trilhas; for
	 * example FEIXE_RAIO is 14 and NOMES_TRILHAS[14] is "feixe.raio". The constants and the name
	 * list must change together.
	 */
	public static final int BOLA_RAIO = 0, BOLA_INT = 1, BOLA_BOLHA = 2, BOLA_DUPLA = 3;
	public static final int ESTRELA_CARGA = 4, ESTRELA_AURA = 5;
	public static final int RAIOSLUZ = 6, RISCOS = 7, RAIO_CARGA = 8, RAIO_CARGA_RAIO = 9;
	public static final int CHAO_CARGA = 10, TINTA = 11, LUZ = 12, BRASAS_CARGA = 13;
	public static final int FEIXE_RAIO = 14, FEIXE_INT = 15, FEIXE_CAUDA = 16, FEIXE_DISSOLVE = 17;
	public static final int FEIXE_DESLOC = 18, FEIXE_PULSO = 19, FEIXE_BULBO = 20;
	public static final int FITAS = 21, RAIO_FEIXE = 22, BRASAS_FEIXE = 23;
	public static final int BOCA = 24, CONTATO = 25, POEIRA = 26, QUEIMADO = 27, CHAO_FEIXE = 28;
	public static final int TREMOR_BASE = 29, FOV_BASE = 30, LETTERBOX = 31;

	/** Os tipos da trilha de eventos. */
	public static final int EV_IMPACTO = 0, EV_CLARAO = 1, EV_TREMOR = 2, EV_PAUSA = 3, EV_FOV = 4;
	/**
	 * Values that evento assigns from the "tipo" string; an unknown string throws, so a loaded
	 * attack holds no other type.
	 */
	public static final int EV_ANEL = 5, EV_SURTO = 6, EV_DENTRO = 7, EV_EXPLOSAO = 8, EV_PILAR = 9, EV_LINHAS = 10;
	/**
	 * Evento.onde values; evento maps "boca" and "surto" and sends every other string to
	 * ONDE_EXPLOSAO. TelaEvento starts with ONDE_SURTO, whose value 1 equals PT_BOCA.
	 */
	public static final int ONDE_BOCA = 0, ONDE_SURTO = 1, ONDE_EXPLOSAO = 2;
	/**
	 * Morte.fluxo values; morte maps "radial" and "dragao" and sends any other string to
	 * FLUXO_DIRECIONAL.
	 */
	public static final int FLUXO_DIRECIONAL = 0, FLUXO_RADIAL = 1, FLUXO_DRAGAO = 2;

	/** As trilhas de tela, na ordem conferida no arquivo. */
	public static final String[] NOMES_TRILHAS_TELA = {"conc", "vinheta", "linhas", "calor", "alvo"};
	/**
	 * Slots in Ataque.telaTrilhas, matching positions in NOMES_TRILHAS_TELA; TL_ALVO is 4, the
	 * last of five.
	 */
	public static final int TL_CONC = 0, TL_VINHETA = 1, TL_LINHAS = 2, TL_CALOR = 3, TL_ALVO = 4;
	/**
	 * Taken from the array, so the constructor's count check and the per-attack loop follow the
	 * list.
	 */
	public static final int N_TRILHAS_TELA = NOMES_TRILHAS_TELA.length;

	/** Os tipos da trilha de eventos da tela. */
	public static final int TEV_PULSACAO = 0, TEV_CLARAO = 1, TEV_LINHAS = 2, TEV_BORDA = 3, TEV_BARRAS = 4;

	/** Os pontos de um evento de tela (maos/boca/contato/vitima). */
	public static final int PT_MAOS = 0, PT_BOCA = 1, PT_CONTATO = 2, PT_VITIMA = 3;

	/**
	 * Read from the root: versao as text, aneis from ANEIS, and the VOL, FUSAO and MORTE_PLANO
	 * sections; each key is required, so a missing one aborts loading.
	 */
	public final String versao;
	public final int aneis;
	public final double volEscala, volAlcance, volSigmaA, volSigmaE;
	public final double fusaoLonge, fusaoPerto;
	public final double morteBaixo, morteDistancia, morteEmpurra, morteRolamento, morteTinta;

	/** O repertorio, por nome, na ordem do arquivo. As variantes guardam {paleta, estilo}. */
	public final Map<String, Paleta> paletas = new LinkedHashMap<>();
	public final Map<String, Estilo> estilos = new LinkedHashMap<>();
	public final Map<String, Qualidade> qualidades = new LinkedHashMap<>();
	public final Map<String, Ataque> ataques = new LinkedHashMap<>();
	/**
	 * Each value is a two-element array {paleta, estilo} of names, kept as text and not looked up
	 * in paletas or estilos here.
	 */
	public final Map<String, String[]> variantes = new LinkedHashMap<>();
	/**
	 * Deaths in file order, wrapped unmodifiable; morteDe scans it.
	 */
	public final java.util.List<Morte> morte;
	/** A tela do livro; null se o arquivo nao a traz. */
	public final Tela tela;

	/** Um ataque do livro: fases, palco, trilhas, eventos, planos e, se houver, a tela. */
	public static final class Ataque {
		/**
		 * chave is the key under ATAQUES; id and nome come from the attack's own fields.
		 */
		public String chave, id, nome;
		/** As chaves de {@link KiDados#paletas} e {@link KiDados#estilos}, por nome. */
		public String paleta, estilo, poses;

		/** Os tempos das fases; {@code antecipacao} e NaN quando falta. */
		public double carga, disparo, antecipacao = Double.NaN, reforco, climax, recuperacao, fim;

		/** O palco do golpe. */
		public double distancia, frente, alem, escalaVisual = 1.0;
		/**
		 * True only when palco.alcance is exactly "atravessa"; any other value gives false.
		 */
		public boolean atravessa;
		/**
		 * True only when palco.cargaNa is exactly "palmas".
		 */
		public boolean palmas;

		/** As trilhas, na ordem de {@link #NOMES_TRILHAS}, com 3 floats por ponto. */
		public float[][] trilhas = new float[N_TRILHAS][];
		/** Os eventos, ordenados pela chave de cada um. */
		public Evento[] eventos;

		/** Os planos, na ordem do arquivo. */
		public Plano[] planos;

		/** As trilhas de tela, na ordem de {@link #NOMES_TRILHAS_TELA} (3 floats por ponto). */
		public float[][] telaTrilhas;

		/** Os eventos de tela, ordenados pela chave de cada um. */
		public TelaEvento[] telaEventos;

		/** O indice do ultimo plano cujo {@code de} ja passou (0 se nenhum). */
		public int planoEm(double tick) {
			// Scans every plane and keeps the last index whose de is at or before tick. With de =
			// {0, 40, 90}, a tick of 50 gives 1 and a tick of 95 gives 2. A tick before every de,
			// or an empty array, gives 0.
			int p = 0;
			for (int i = 0; i < planos.length; i++) {
				if (tick >= planos[i].de) p = i;
			}
			return p;
		}
	}

	/** Um evento da trilha de tela. */
	public static final class TelaEvento {
		/**
		 * One of TEV_*, set by telaEvento; an unknown name throws.
		 */
		public int tipo;
		/** O ponto de tela (PT_*); 1 quando o arquivo nao diz. */
		public int onde = ONDE_SURTO;
		/**
		 * tick and de stay NaN when the file leaves them out; chave picks between them.
		 */
		public double tick = Double.NaN, de = Double.NaN, ate;
		/**
		 * Defaults from telaEvento: p0, p1, sobe, assenta and solta become 1 when absent, every
		 * other number 0.
		 */
		public double p0, p1, forca, dur, franja;
		public double alvo, excesso, sobe, assenta;
		public double segura, solta;

		/** A chave da ordem: o tick, ou o {@code de} quando nao ha tick. */
		double chave() { return !Double.isNaN(tick) ? tick : de; }
	}

	/**
	 * A tela do livro: os parametros de cada camada, os da familia e os tons. Cada
	 * {@code double[][]} de {@link #tons} e {claro, meio, escuro}.
	 */
	public static final class Tela {
		/** As familias que optaram pela tela. */
		public String[] optIn;
		/**
		 * ferve and every layer value below are required keys of the TELA section, read with d.
		 */
		public double ferve;

		/* concentrico */
		public int concN;
		public double concLimpo, concAperta, concBatida;
		/**
		 * In the file, base and alfa are arrays; their first two values become the 0 and 1 fields.
		 */
		public double concBase0, concBase1, concAlfa0, concAlfa1;
		public double concFalha, concPonta, concGanhoBatida;

		/* linhas */
		public int linhasN;
		public double linhasLimpo;
		public double linhasBase0, linhasBase1, linhasAlfa0, linhasAlfa1;
		public double linhasFalha, linhasLimpoMax;

		/* clarao */
		public int claraoSegs;
		public double claraoAbre;
		/**
		 * Whole arrays from clarao.raios and clarao.alfas, of any length.
		 */
		public double[] claraoRaios, claraoAlfas;

		/* vinheta */
		public int vinhetaSegs;
		public double vinhetaDentro, vinhetaMeio, vinhetaAlfaMeio, vinhetaGanho, vinhetaGanhoBatida;

		/* borda + barras + franja + calor + semClarao + sujeito */
		public double bordaFino, bordaHalo, bordaAlfaHalo, franjaPx;
		public double calorBoca, calorFaixa, calorPx;
		public double semClaraoClarao, semClaraoBorda;
		public double[] barrasCor, sujeito;

		/* familia */
		public double famP0, famP1, famGanhoClarao, famFranja;
		public double[] famBordaReforco, famBordaClimax, famVinhetaReforco;
		/**
		 * Built by tela with tipo TEV_BARRAS and only alvo, excesso, sobe, assenta, segura and
		 * solta read from familia.barras; tick and de stay NaN and onde stays 1.
		 */
		public final TelaEvento famBarras = new TelaEvento();

		/** tom -> {claro, meio, escuro} */
		public final Map<String, double[][]> tons = new LinkedHashMap<>();

		/**
		 * Linear match on optIn with equals; optIn is always filled by tela. A null familia
		 * returns false.
		 */
		public boolean optou(String familia) {
			for (String f : optIn) if (f.equals(familia)) return true;
			return false;
		}
	}

	/**
	 * One event of an attack's track, filled by evento. Absent tick and de stay NaN, other absent
	 * numbers are 0, and onde stays 0 (ONDE_BOCA) when not given.
	 */
	public static final class Evento {
		public int tipo, onde;
		public double tick = Double.NaN, dur, forca, vel, larg;
		public double de = Double.NaN, ate, escala, vida, altura;

		/** A chave da ordem: o tick, ou o {@code de} quando o tick falta ou e zero. */
		double chave() {
			// A tick of 0 counts as missing here, unlike in TelaEvento: an event with tick 0 and
			// de 12 sorts at 12. When both are missing the key is NaN, which Double.compare places
			// after every number.
			return (!Double.isNaN(tick) && tick != 0) ? tick : de;
		}
	}

	/**
	 * Filled by paleta; every field except tintaMax is required. Matrix rows keep the lengths the
	 * file gives them.
	 */
	public static final class Paleta {
		public double[][] corpo, fita, raio, estrela, impacto, anel, bolha;
		public double[][] fumaca, poeira, brasa, chao, dentro, rampa;
		public double[] alfas, nucleo, bordaClara, bordaEscura, nanquim, tinta, luz, brilho, lingua, acento, centelha;
		public double hdrFaixa, hdrNucleo, hdrFita, hdrRaio, hdrEstrela;
		public double hdrImpacto, hdrAnel, hdrFumaca, hdrBrasa, hdrDentro, hdrRampa, hdrCentelha;
		/** 1.0 quando o arquivo nao traz. */
		public double tintaMax = 1.0;
	}

	/**
	 * Filled by estilo; every field is required, with fluxoB as an array of any length.
	 */
	public static final class Estilo {
		public double[] fluxoB;
		public double torcao, estica, nanquim, detritos, fluxo, giro, escalaAng;
		public double deslocamento, pulso, bulbo, boca, borda;
	}

	/**
	 * Filled by qualidade from one QUALIDADE entry; every count is required and read as an int.
	 */
	public static final class Qualidade {
		public String nome;
		/** Os quatro primeiros valores de {@code erupcao}, truncados. */
		public int[] erupcao;
		public int passos, aneis, lados, tampa, cascas, oitavas;
		public int fitas, segFita, raios, segRaio;
		public int brasas, bolhas, poeira, detritos, esfera, riscos;
		public double pontilhado;
	}

	/** Um plano de um ataque, a partir do tick {@code de}. */
	public static final class Plano {
		/**
		 * Required; planoEm compares the tick against it.
		 */
		public double de;
		/** NaN quando o arquivo nao traz. */
		public double lado = Double.NaN, alto = Double.NaN, perto = Double.NaN;
		/**
		 * Kept as the file's text, not mapped to a constant.
		 */
		public String tipo;
	}

	/** A morte de uma familia. */
	public static final class Morte {
		public String familia, id, vitima;
		public String fonte; // vazio quando o arquivo nao traz
		/**
		 * One of FLUXO_*, from the fluxo string.
		 */
		public int fluxo;
		public double climax;
		public double[] janela; // null quando o arquivo nao traz
		/**
		 * Required matrix from the dentro key.
		 */
		public double[][] dentro;
	}

	/**
	 * Required number: a missing key or JSON null makes the read throw, and ler passes that
	 * exception out.
	 */
	private static double d(JsonObject o, String k) { return o.get(k).getAsDouble(); }

	/**
	 * Optional number: an absent key or JSON null gives padrao, so NaN defaults mark fields the
	 * file left out.
	 */
	private static double dOu(JsonObject o, String k, double padrao) {
		return (o.has(k) && !o.get(k).isJsonNull()) ? o.get(k).getAsDouble() : padrao;
	}

	/**
	 * Copies a JSON array of numbers into a double[] of the same length; an empty array gives an
	 * empty result.
	 */
	private static double[] vet(com.google.gson.JsonElement e) {
		JsonArray a = e.getAsJsonArray();
		double[] r = new double[a.size()];
		for (int i = 0; i < r.length; i++) r[i] = a.get(i).getAsDouble();
		return r;
	}

	/**
	 * Array of arrays, each row read by vet, so rows may differ in length.
	 */
	private static double[][] mat(com.google.gson.JsonElement e) {
		JsonArray a = e.getAsJsonArray();
		double[][] r = new double[a.size()][];
		for (int i = 0; i < r.length; i++) r[i] = vet(a.get(i));
		return r;
	}

	/** Uma trilha de tela em vetor de 3 floats por ponto (o terceiro e 0 quando falta). */
	private static float[] trilhaCompilada(JsonArray k) {
		// Flattens each point into a triple: [[0,1],[10,2,0.5]] becomes {0,1,0,10,2,0.5}. Values
		// past the third are ignored, and each point needs at least two.
		float[] c = new float[k.size() * 3];
		for (int j = 0; j < k.size(); j++) {
			JsonArray q = k.get(j).getAsJsonArray();
			c[j * 3] = (float) q.get(0).getAsDouble();
			c[j * 3 + 1] = (float) q.get(1).getAsDouble();
			c[j * 3 + 2] = q.size() > 2 ? (float) q.get(2).getAsDouble() : 0f;
		}
		return c;
	}

	/** O nome do ponto de tela no indice PT_*. */
	private static int ponto(String s) {
		// Unlike the onde mapping in evento, an unknown name here throws instead of falling back.
		return switch (s) {
			case "maos" -> PT_MAOS;
			case "boca" -> PT_BOCA;
			case "contato" -> PT_CONTATO;
			case "vitima" -> PT_VITIMA;
			default -> throw new IllegalArgumentException("ki_ataques.json: ponto de tela desconhecido " + s);
		};
	}

	/** Um evento de tela do arquivo. */
	private static TelaEvento telaEvento(JsonObject o) {
		TelaEvento e = new TelaEvento();
		// tipo is required and mapped first; an unknown name aborts with its text in the message.
		e.tipo = switch (o.get("tipo").getAsString()) {
			case "pulsacao" -> TEV_PULSACAO;
			case "clarao" -> TEV_CLARAO;
			case "linhas" -> TEV_LINHAS;
			case "borda" -> TEV_BORDA;
			case "barras" -> TEV_BARRAS;
			default -> throw new IllegalArgumentException("ki_ataques.json: evento de tela desconhecido " + o.get("tipo").getAsString());
		};
		// tick and de keep NaN when absent so chave can tell which one the event uses.
		e.tick = dOu(o, "tick", Double.NaN);
		e.de = dOu(o, "de", Double.NaN);
		e.ate = dOu(o, "ate", 0);
		e.p0 = dOu(o, "p0", 1);
		e.p1 = dOu(o, "p1", 1);
		e.forca = dOu(o, "forca", 0);
		e.dur = dOu(o, "dur", 0);
		e.franja = dOu(o, "franja", 0);
		e.alvo = dOu(o, "alvo", 0);
		e.excesso = dOu(o, "excesso", 0);
		e.sobe = dOu(o, "sobe", 1);
		e.assenta = dOu(o, "assenta", 1);
		e.segura = dOu(o, "segura", 0);
		e.solta = dOu(o, "solta", 1);
		// onde is set only when present; otherwise the ONDE_SURTO starting value stays.
		if (o.has("onde")) e.onde = ponto(o.get("onde").getAsString());
		return e;
	}

	/** A tela do arquivo: parametros das camadas, familia e tons. */
	private static Tela tela(JsonObject o) {
		// Every section and key read here is required; any missing one throws, and doJar then
		// keeps no data at all.
		Tela t = new Tela();
		JsonArray op = o.getAsJsonArray("optIn");
		t.optIn = new String[op.size()];
		for (int i = 0; i < t.optIn.length; i++) t.optIn[i] = op.get(i).getAsString();
		t.ferve = d(o, "ferve");
		JsonObject c = o.getAsJsonObject("conc");
		t.concN = c.get("n").getAsInt();
		t.concLimpo = d(c, "limpo");
		t.concAperta = d(c, "aperta");
		t.concBatida = d(c, "batida");
		// base and alfa must hold at least two values; only the first two are kept.
		double[] b = vet(c.get("base"));
		double[] al = vet(c.get("alfa"));
		t.concBase0 = b[0];
		t.concBase1 = b[1];
		t.concAlfa0 = al[0];
		t.concAlfa1 = al[1];
		t.concFalha = d(c, "falha");
		t.concPonta = d(c, "ponta");
		t.concGanhoBatida = d(c, "ganhoBatida");
		JsonObject l = o.getAsJsonObject("linhas");
		t.linhasN = l.get("n").getAsInt();
		t.linhasLimpo = d(l, "limpo");
		// The same b and al variables are reused for the linhas pair.
		b = vet(l.get("base"));
		al = vet(l.get("alfa"));
		t.linhasBase0 = b[0];
		t.linhasBase1 = b[1];
		t.linhasAlfa0 = al[0];
		t.linhasAlfa1 = al[1];
		t.linhasFalha = d(l, "falha");
		t.linhasLimpoMax = d(l, "limpoMax");
		JsonObject cl = o.getAsJsonObject("clarao");
		t.claraoSegs = cl.get("segs").getAsInt();
		t.claraoAbre = d(cl, "abre");
		t.claraoRaios = vet(cl.get("raios"));
		t.claraoAlfas = vet(cl.get("alfas"));
		JsonObject v = o.getAsJsonObject("vinheta");
		t.vinhetaSegs = v.get("segs").getAsInt();
		t.vinhetaDentro = d(v, "dentro");
		t.vinhetaMeio = d(v, "meio");
		t.vinhetaAlfaMeio = d(v, "alfaMeio");
		t.vinhetaGanho = d(v, "ganho");
		t.vinhetaGanhoBatida = d(v, "ganhoBatida");
		JsonObject bo = o.getAsJsonObject("borda");
		t.bordaFino = d(bo, "fino");
		t.bordaHalo = d(bo, "halo");
		t.bordaAlfaHalo = d(bo, "alfaHalo");
		// barras and franja each give a single value: the cor array and the px number.
		t.barrasCor = vet(o.getAsJsonObject("barras").get("cor"));
		t.franjaPx = d(o.getAsJsonObject("franja"), "px");
		JsonObject ca = o.getAsJsonObject("calor");
		t.calorBoca = d(ca, "boca");
		t.calorFaixa = d(ca, "faixa");
		t.calorPx = d(ca, "px");
		JsonObject sc = o.getAsJsonObject("semClarao");
		t.semClaraoClarao = d(sc, "clarao");
		t.semClaraoBorda = d(sc, "borda");
		t.sujeito = vet(o.get("sujeito"));
		JsonObject f = o.getAsJsonObject("familia");
		t.famP0 = d(f, "p0");
		t.famP1 = d(f, "p1");
		t.famGanhoClarao = d(f, "ganhoClarao");
		t.famFranja = d(f, "franja");
		t.famBordaReforco = vet(f.get("bordaReforco"));
		t.famBordaClimax = vet(f.get("bordaClimax"));
		t.famVinhetaReforco = vet(f.get("vinhetaReforco"));
		JsonObject fb = f.getAsJsonObject("barras");
		// tipo is set directly, not read; fields not read keep their TelaEvento defaults.
		t.famBarras.tipo = TEV_BARRAS;
		t.famBarras.alvo = d(fb, "alvo");
		t.famBarras.excesso = d(fb, "excesso");
		t.famBarras.sobe = d(fb, "sobe");
		t.famBarras.assenta = d(fb, "assenta");
		t.famBarras.segura = d(fb, "segura");
		t.famBarras.solta = d(fb, "solta");
		// One entry per tone key, in file order; each needs claro, meio and escuro arrays, stored
		// in that order.
		for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("tons").entrySet()) {
			JsonObject q = e.getValue().getAsJsonObject();
			t.tons.put(e.getKey(), new double[][] {vet(q.get("claro")), vet(q.get("meio")), vet(q.get("escuro"))});
		}
		return t;
	}

	private static Evento evento(JsonObject o) {
		Evento e = new Evento();
		e.tipo = switch (o.get("tipo").getAsString()) {
			case "impacto" -> EV_IMPACTO;
			case "clarao" -> EV_CLARAO;
			case "tremor" -> EV_TREMOR;
			case "pausa" -> EV_PAUSA;
			case "fov" -> EV_FOV;
			case "anel" -> EV_ANEL;
			case "surto" -> EV_SURTO;
			case "dentro" -> EV_DENTRO;
			case "explosao" -> EV_EXPLOSAO;
			case "pilar" -> EV_PILAR;
			case "linhas" -> EV_LINHAS;
			default -> throw new IllegalArgumentException("ki_ataques.json: evento desconhecido " + o.get("tipo").getAsString());
		};
		e.tick = dOu(o, "tick", Double.NaN);
		e.dur = dOu(o, "dur", 0);
		e.forca = dOu(o, "forca", 0);
		e.vel = dOu(o, "vel", 0);
		e.larg = dOu(o, "larg", 0);
		e.de = dOu(o, "de", Double.NaN);
		e.ate = dOu(o, "ate", 0);
		e.escala = dOu(o, "escala", 0);
		e.vida = dOu(o, "vida", 0);
		e.altura = dOu(o, "altura", 0);
		// Without onde the field keeps 0, ONDE_BOCA. Any value other than "boca" or "surto"
		// becomes ONDE_EXPLOSAO without an error.
		if (o.has("onde")) {
			String onde = o.get("onde").getAsString();
			e.onde = "boca".equals(onde) ? ONDE_BOCA : "surto".equals(onde) ? ONDE_SURTO : ONDE_EXPLOSAO;
		}
		return e;
	}

	/**
	 * Reads one PALETAS entry; every key except tintaMax is required.
	 */
	private static Paleta paleta(JsonObject o) {
		Paleta p = new Paleta();
		p.corpo = mat(o.get("corpo"));
		p.alfas = vet(o.get("alfas"));
		p.hdrFaixa = d(o, "hdrFaixa");
		p.nucleo = vet(o.get("nucleo"));
		p.hdrNucleo = d(o, "hdrNucleo");
		p.bordaClara = vet(o.get("bordaClara"));
		p.bordaEscura = vet(o.get("bordaEscura"));
		p.nanquim = vet(o.get("nanquim"));
		p.fita = mat(o.get("fita"));
		p.hdrFita = d(o, "hdrFita");
		p.raio = mat(o.get("raio"));
		p.hdrRaio = d(o, "hdrRaio");
		p.estrela = mat(o.get("estrela"));
		p.hdrEstrela = d(o, "hdrEstrela");
		p.impacto = mat(o.get("impacto"));
		p.hdrImpacto = d(o, "hdrImpacto");
		p.anel = mat(o.get("anel"));
		p.hdrAnel = d(o, "hdrAnel");
		p.bolha = mat(o.get("bolha"));
		p.fumaca = mat(o.get("fumaca"));
		p.hdrFumaca = d(o, "hdrFumaca");
		p.poeira = mat(o.get("poeira"));
		p.brasa = mat(o.get("brasa"));
		p.hdrBrasa = d(o, "hdrBrasa");
		p.chao = mat(o.get("chao"));
		p.dentro = mat(o.get("dentro"));
		p.hdrDentro = d(o, "hdrDentro");
		p.tinta = vet(o.get("tinta"));
		// The only optional key of a palette: 1.0 when absent or null.
		p.tintaMax = dOu(o, "tintaMax", 1.0);
		p.luz = vet(o.get("luz"));
		p.rampa = mat(o.get("rampa"));
		p.hdrRampa = d(o, "hdrRampa");
		p.brilho = vet(o.get("brilho"));
		p.lingua = vet(o.get("lingua"));
		p.acento = vet(o.get("acento"));
		p.centelha = vet(o.get("centelha"));
		p.hdrCentelha = d(o, "hdrCentelha");
		return p;
	}

	private static Estilo estilo(JsonObject o) {
		Estilo s = new Estilo();
		s.fluxoB = vet(o.get("fluxoB"));
		s.torcao = d(o, "torcao");
		s.estica = d(o, "estica");
		s.nanquim = d(o, "nanquim");
		s.detritos = d(o, "detritos");
		s.fluxo = d(o, "fluxo");
		s.giro = d(o, "giro");
		s.escalaAng = d(o, "escalaAng");
		s.deslocamento = d(o, "deslocamento");
		s.pulso = d(o, "pulso");
		s.bulbo = d(o, "bulbo");
		s.boca = d(o, "boca");
		s.borda = d(o, "borda");
		return s;
	}

	private static Qualidade qualidade(String nome, JsonObject o) {
		Qualidade q = new Qualidade();
		q.nome = nome;
		double[] e = vet(o.get("erupcao"));
		// erupcao needs at least four numbers; extras are dropped, and each cast truncates toward
		// zero, so 2.9 becomes 2 and -1.5 becomes -1.
		q.erupcao = new int[] {(int) e[0], (int) e[1], (int) e[2], (int) e[3]};
		q.passos = o.get("passos").getAsInt();
		q.pontilhado = d(o, "pontilhado");
		q.aneis = o.get("aneis").getAsInt();
		q.lados = o.get("lados").getAsInt();
		q.tampa = o.get("tampa").getAsInt();
		q.cascas = o.get("cascas").getAsInt();
		q.oitavas = o.get("oitavas").getAsInt();
		q.fitas = o.get("fitas").getAsInt();
		q.segFita = o.get("segFita").getAsInt();
		q.raios = o.get("raios").getAsInt();
		q.segRaio = o.get("segRaio").getAsInt();
		q.brasas = o.get("brasas").getAsInt();
		q.bolhas = o.get("bolhas").getAsInt();
		q.poeira = o.get("poeira").getAsInt();
		q.detritos = o.get("detritos").getAsInt();
		q.esfera = o.get("esfera").getAsInt();
		q.riscos = o.get("riscos").getAsInt();
		return q;
	}

	private static Morte morte(JsonObject o) {
		Morte m = new Morte();
		m.familia = o.get("familia").getAsString();
		m.id = o.get("id").getAsString();
		m.vitima = o.get("vitima").getAsString();
		// fonte becomes the empty string when absent.
		m.fonte = o.has("fonte") ? o.get("fonte").getAsString() : "";
		String f = o.get("fluxo").getAsString();
		m.fluxo = "radial".equals(f) ? FLUXO_RADIAL : "dragao".equals(f) ? FLUXO_DRAGAO : FLUXO_DIRECIONAL;
		m.climax = d(o, "climax");
		// janela is null when absent or JSON null; otherwise it has whatever length the file
		// gives.
		m.janela = (o.has("janela") && !o.get("janela").isJsonNull()) ? vet(o.get("janela")) : null;
		m.dentro = mat(o.get("dentro"));
		return m;
	}

	private KiDados(JsonObject raiz) {
		// Only format 1 is accepted, and the check runs before anything else is read.
		if (raiz.get("formato").getAsInt() != 1) throw new IllegalArgumentException("ki_ataques.json: formato desconhecido");
		this.versao = raiz.get("versao").getAsString();

		JsonArray nomes = raiz.getAsJsonArray("NOMES_TRILHAS");
		// The track names must match NOMES_TRILHAS in count and in order, because ataque reads
		// each track by name into the fixed index the constants point at. A renamed or moved track
		// stops loading, with its index in the message.
		if (nomes.size() != N_TRILHAS) throw new IllegalArgumentException("ki_ataques.json: trilhas diferentes do porte");
		for (int i = 0; i < N_TRILHAS; i++) {
			if (!NOMES_TRILHAS[i].equals(nomes.get(i).getAsString()))
				throw new IllegalArgumentException("ki_ataques.json: a trilha " + i + " mudou (" + nomes.get(i).getAsString() + ")");
		}

		this.aneis = raiz.get("ANEIS").getAsInt();

		JsonObject vol = raiz.getAsJsonObject("VOL");
		this.volEscala = d(vol, "escala");
		this.volAlcance = d(vol, "alcance");
		this.volSigmaA = d(vol, "sigmaA");
		this.volSigmaE = d(vol, "sigmaE");

		JsonObject fus = raiz.getAsJsonObject("FUSAO");
		this.fusaoLonge = d(fus, "longe");
		this.fusaoPerto = d(fus, "perto");

		JsonObject mp = raiz.getAsJsonObject("MORTE_PLANO");
		this.morteBaixo = d(mp, "baixo");
		this.morteDistancia = d(mp, "distancia");
		this.morteEmpurra = d(mp, "empurra");
		this.morteRolamento = d(mp, "rolamento");
		this.morteTinta = d(mp, "tinta");

		// Each map follows the member order of its JSON object, which Gson keeps as written, so
		// iteration matches the file.
		for (Map.Entry<String, JsonElement> e : raiz.getAsJsonObject("PALETAS").entrySet())
			paletas.put(e.getKey(), paleta(e.getValue().getAsJsonObject()));
		for (Map.Entry<String, JsonElement> e : raiz.getAsJsonObject("ESTILOS").entrySet())
			estilos.put(e.getKey(), estilo(e.getValue().getAsJsonObject()));
		for (Map.Entry<String, JsonElement> e : raiz.getAsJsonObject("QUALIDADE").entrySet())
			qualidades.put(e.getKey(), qualidade(e.getKey(), e.getValue().getAsJsonObject()));
		// Attacks are read after palettes and styles, but their paleta and estilo names are stored
		// as text, not looked up.
		for (Map.Entry<String, JsonElement> e : raiz.getAsJsonObject("ATAQUES").entrySet())
			ataques.put(e.getKey(), ataque(e.getKey(), e.getValue().getAsJsonObject()));
		// Each variant needs both paleta and estilo strings.
		for (Map.Entry<String, JsonElement> e : raiz.getAsJsonObject("VARIANTES").entrySet()) {
			JsonObject v = e.getValue().getAsJsonObject();
			variantes.put(e.getKey(), new String[] {v.get("paleta").getAsString(), v.get("estilo").getAsString()});
		}

		java.util.List<Morte> m = new java.util.ArrayList<>();
		for (JsonElement e : raiz.getAsJsonArray("MORTE")) m.add(morte(e.getAsJsonObject()));
		// Callers cannot add or remove deaths, though each Morte object can still be changed.
		this.morte = java.util.Collections.unmodifiableList(m);

		/* A tela so se monta quando o arquivo traz a tela e os nomes das trilhas dela. */
		Tela tl = null;
		// With TELA but no NOMES_TRILHAS_TELA, or the reverse, tela stays null and no error is
		// raised. When both are present, the name list gets the same count-and-order check as the
		// main tracks.
		if (raiz.has("TELA") && raiz.has("NOMES_TRILHAS_TELA")) {
			JsonArray nt = raiz.getAsJsonArray("NOMES_TRILHAS_TELA");
			if (nt.size() != N_TRILHAS_TELA) throw new IllegalArgumentException("ki_ataques.json: trilhas de tela diferentes do porte");
			for (int i = 0; i < N_TRILHAS_TELA; i++) {
				if (!NOMES_TRILHAS_TELA[i].equals(nt.get(i).getAsString()))
					throw new IllegalArgumentException("ki_ataques.json: a trilha de tela " + i + " mudou (" + nt.get(i).getAsString() + ")");
			}
			tl = tela(raiz.getAsJsonObject("TELA"));
		}
		this.tela = tl;
	}

	/** De um leitor qualquer. */
	public static KiDados ler(Reader leitor) {
		// Parses the whole reader as one JSON object; parse errors, a non-object root and every
		// constructor check surface as runtime exceptions.
		return new KiDados(JsonParser.parseReader(leitor).getAsJsonObject());
	}

	/** Do jar, uma vez so; null se o recurso falta ou nao se le. */
	public static synchronized KiDados doJar() {
		// Synchronized together with tentou, so the resource is read at most once even with
		// concurrent callers; later calls return whatever the first one stored.
		if (tentou) return carregado;
		tentou = true;
		try (InputStream in = KiDados.class.getResourceAsStream(RECURSO)) {
			// A missing resource logs and returns null, leaving carregado null for later calls.
			if (in == null) {
				LogUtil.error(Env.CLIENT, "Could not load the ki ultimate data {} (missing; the old ultimate beam stays)", RECURSO);
				return null;
			}
			carregado = ler(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException | RuntimeException e) {
			carregado = null;
			LogUtil.error(Env.CLIENT, "Could not load the ki ultimate data {} (the old ultimate beam stays): {}", RECURSO, e.toString());
		}
		return carregado;
	}

	/** A morte de uma familia, ou null se nao ha. */
	public Morte morteDe(String familia) {
		// First death whose familia equals the argument, in file order; null when none matches.
		for (Morte m : morte) if (m.familia.equals(familia)) return m;
		return null;
	}

	private static Ataque ataque(String chave, JsonObject o) {
		Ataque a = new Ataque();
		a.chave = chave;
		a.id = o.get("id").getAsString();
		a.nome = o.get("nome").getAsString();
		a.paleta = o.get("paleta").getAsString();
		a.estilo = o.get("estilo").getAsString();
		a.poses = o.get("poses").getAsString();

		JsonObject f = o.getAsJsonObject("fases");
		a.carga = d(f, "carga");
		a.disparo = d(f, "disparo");
		// antecipacao is the only optional phase; the other phases are required.
		a.antecipacao = dOu(f, "antecipacao", Double.NaN);
		a.reforco = d(f, "reforco");
		a.climax = d(f, "climax");
		a.recuperacao = d(f, "recuperacao");
		a.fim = d(f, "fim");

		JsonObject p = o.getAsJsonObject("palco");
		// distancia defaults to 0. escalaVisual is required here, so the field's 1.0 starting
		// value is always overwritten.
		a.distancia = dOu(p, "distancia", 0);
		a.frente = d(p, "frente");
		a.alem = d(p, "alem");
		a.escalaVisual = d(p, "escalaVisual");
		a.atravessa = "atravessa".equals(p.get("alcance").getAsString());
		a.palmas = "palmas".equals(p.get("cargaNa").getAsString());

		JsonObject t = o.getAsJsonObject("trilhas");
		for (int i = 0; i < N_TRILHAS; i++) {
			// A track absent from the attack becomes a single {0,0,0} point, so every slot is
			// non-null and holds a multiple of three floats.
			JsonArray k = t.has(NOMES_TRILHAS[i]) ? t.getAsJsonArray(NOMES_TRILHAS[i]) : null;
			if (k == null) {
				a.trilhas[i] = new float[] {0, 0, 0};
				continue;
			}
			// Same flattening as trilhaCompilada: three floats per point, with the third 0 when
			// the point has two values.
			float[] c = new float[k.size() * 3];
			for (int j = 0; j < k.size(); j++) {
				JsonArray q = k.get(j).getAsJsonArray();
				c[j * 3] = (float) q.get(0).getAsDouble();
				c[j * 3 + 1] = (float) q.get(1).getAsDouble();
				c[j * 3 + 2] = q.size() > 2 ? (float) q.get(2).getAsDouble() : 0f;
			}
			a.trilhas[i] = c;
		}

		// Events are read, then sorted by chave with List.sort, which is stable, so equal keys
		// keep file order.
		java.util.List<Evento> ev = new java.util.ArrayList<>();
		for (JsonElement e : o.getAsJsonArray("eventos")) ev.add(evento(e.getAsJsonObject()));
		/* Ordena pela chave; em empate fica a ordem do arquivo. */
		ev.sort((primeiro, segundo) -> Double.compare(primeiro.chave(), segundo.chave()));
		a.eventos = ev.toArray(new Evento[0]);

		java.util.List<Plano> pl = new java.util.ArrayList<>();
		// Planes keep file order without sorting; planoEm returns indexes into that order.
		for (JsonElement e : o.getAsJsonArray("planos")) {
			JsonObject q = e.getAsJsonObject();
			Plano x = new Plano();
			x.de = d(q, "de");
			x.tipo = q.get("tipo").getAsString();
			x.lado = dOu(q, "lado", Double.NaN);
			x.alto = dOu(q, "alto", Double.NaN);
			x.perto = dOu(q, "perto", Double.NaN);
			pl.add(x);
		}
		a.planos = pl.toArray(new Plano[0]);
		// Without an attack-level tela, telaTrilhas and telaEventos stay null. This part is read
		// whether or not the root TELA section was loaded.
		if (o.has("tela")) {
			JsonObject te = o.getAsJsonObject("tela");
			JsonObject tt = te.getAsJsonObject("trilhas");
			a.telaTrilhas = new float[N_TRILHAS_TELA][];
			// Missing screen tracks become a single {0,0,0} point, as with the main tracks.
			for (int i = 0; i < N_TRILHAS_TELA; i++) a.telaTrilhas[i] = tt.has(NOMES_TRILHAS_TELA[i]) ? trilhaCompilada(tt.getAsJsonArray(NOMES_TRILHAS_TELA[i])) : new float[] {0, 0, 0};
			java.util.List<TelaEvento> tev = new java.util.ArrayList<>();
			for (JsonElement e : te.getAsJsonArray("eventos")) tev.add(telaEvento(e.getAsJsonObject()));
			// Screen events sort by TelaEvento.chave, where a tick of 0 is a real key.
			tev.sort((primeiro, segundo) -> Double.compare(primeiro.chave(), segundo.chave()));
			a.telaEventos = tev.toArray(new TelaEvento[0]);
		}
		return a;
	}
}
