package com.dragonminez.champions.natal.contador.comum;

import com.dragonminez.champions.natal.show.comum.NatalShowAgenda;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Server-side settings for the countdown, loaded from JSON by ler() and always passed through
 * normalizar() before use.
 */
public final class CtConfig {

	public String _leia = "Contador do GRANDE FINAL (s\u00f3 contagem: n\u00e3o puxa ningu\u00e9m, n\u00e3o come\u00e7a show). Datas AAAA-MM-DD HH:MM no fuso 'zona'. Com o motor do show final marcado (/natalfinal agendar), o contador segue o T0 real dele. Comandos: /natalfinal contador ver|data|reprise|ligar|desligar|placa|hud|recarregar|teste.";

	// ====== A CHAVE (o GRANDE FINAL -- so' contagem neste mod) ======
	public boolean ligado = true;

	// ====== A CONTAGEM ======
	// Data do show no formato "AAAA-MM-DD HH:MM", no fuso "zona".
	public String data = "2026-12-26 18:00";
	public String reprise = "";
	public String zona = "America/Sao_Paulo";
	// Quanto tempo depois da data o show ainda conta como show.
	public int duracaoMinutos = 25;
	// Quantos dias antes do show o lembrete comeca (0 a 60).
	public double lembrancaDias = 3;
	// Com o motor do show final marcado (/natalfinal agendar), o contador
	// usa o T0 dele e nao as datas locais acima.
	public boolean seguirMotor = true;

	// ====== O QUE APARECE (placares) ======
	// "hud": "natal" (padrao) | "sempre" | "nao"
	public String hud = "natal";
	// Minutos para o HUD global sumir. Padrao 10, ate' 1 semana.
	public Integer hudTodoLugarMin = null;
	/**
	 * transient, so Gson never fills it; ler() reads the old key by hand so normalizar() can
	 * convert it.
	 */
	transient Integer hudTodoLugarHoras = null; // migracao: campo antigo em horas

	// "ornamento": "nenhum" | "floco_gelo" (padrao) | "floco" | "gelo".
	public String ornamento = "floco_gelo";
	/**
	 * A setting's index here is the code sent as CtPacote.ornamento, so the order must not change.
	 */
	public static final String[] ORNAMENTOS = {"nenhum", "floco_gelo", "floco", "gelo"};

	/**
	 * Unknown or null names give 1, which is "floco_gelo".
	 */
	public int ornamentoCodigo() {
		for (int i = 0; i < ORNAMENTOS.length; i++) {
			if (ORNAMENTOS[i].equals(ornamento)) return i;
		}
		return 1; // floco_gelo
	}

	// Dois pontos de placa independentes: a praca e o spawn.
	public Placa praca = Placa.praca();
	public Placa spawn = Placa.spawn();

	// Frases por chave, enviadas no pacote.
	public Map<String, String> frase = new LinkedHashMap<>();

	/**
	 * Repairs nulls and out-of-range values in place so later code never meets them. Returns this
	 * for chaining.
	 */
	public CtConfig normalizar() {
		if (data == null) data = "";
		if (reprise == null) reprise = "";
		if (zona == null || zona.isBlank()) zona = "America/Sao_Paulo";

		if (hud == null || (!hud.equals("natal") && !hud.equals("sempre") && !hud.equals("nao"))) hud = "natal";

		if (praca == null) praca = Placa.praca();
		if (spawn == null) spawn = Placa.spawn();
		if (praca.marcador == null || praca.marcador.isBlank()) praca.marcador = "pedestal_estrela";
		if (spawn.marcador == null) spawn.marcador = "";

		if (frase == null) frase = new LinkedHashMap<>();

		duracaoMinutos = Math.max(1, Math.min(600, duracaoMinutos));
		if (!Double.isFinite(lembrancaDias) || lembrancaDias < 0) lembrancaDias = 0;
		lembrancaDias = Math.min(60, lembrancaDias);

		// Converts only when no minutes value is set. For example, 2 old hours becomes 120
		// minutes.
		if (hudTodoLugarMin == null) {
			// migracao: o campo antigo era em HORAS. Sem ele, o padrao sao
			// 10 minutos.
			hudTodoLugarMin = (hudTodoLugarHoras != null) ? hudTodoLugarHoras * 60 : 10;
		}
		// Cleared so a later json() or normalizar() cannot convert the hours a second time.
		hudTodoLugarHoras = null;
		// Allowed range is 0 to 10080 minutes (7 × 1440).
		hudTodoLugarMin = Math.max(0, Math.min(7 * 1440, hudTodoLugarMin)); // ate' 1 semana

		if (ornamento == null || !Arrays.asList(ORNAMENTOS).contains(ornamento)) {
			ornamento = "floco_gelo";
		}
		return this;
	}

	// Fuso como ZoneId. Se vier um id invalido, cai em America/Sao_Paulo;
	// o aviso ao admin vive no aviso().
	public ZoneId zonaId() {
		try {
			return ZoneId.of(zona);
		} catch (DateTimeException e) {
			return ZoneId.of("America/Sao_Paulo");
		}
	}

	/**
	 * A sign position. The coordinates stay null until a point is set; serializeNulls writes them
	 * out as null.
	 */
	public static final class Placa {
		public boolean ligada = true;
		public String marcador = "";       // tipo do marcador
		public double altura;            // blocos em cima do marcador
		public double escala = 1.0;
		public String dim = "";
		public Double x;
		public Double y;
		public Double z;
		public Double yaw;

		static Placa praca() {
			Placa p = new Placa();
			p.marcador = "pedestal_estrela";
			p.altura = 15.0;
			p.escala = 1.6;
			return p;
		}

		static Placa spawn() {
			Placa p = new Placa();
			p.ligada = false;
			p.altura = 2.0;
			p.escala = 1.25;
			return p;
		}

		/**
		 * False until a dimension and all three finite coordinates are present.
		 */
		public boolean temPonto() {
			return dim != null && !dim.isBlank() && x != null && y != null && z != null
				&& Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
		}

		/**
		 * NaN or infinite becomes 1.0, and the result is clamped to 0.2–5.0.
		 */
		public float escalaSegura() {
			double e = Double.isFinite(escala) ? escala : 1.0;
			return (float) Math.max(0.2, Math.min(5.0, e));
		}

		/**
		 * NaN means "no yaw". CtPacote.json() leaves the yaw key out in that case.
		 */
		public float yawOuNaN() {
			return yaw != null && Double.isFinite(yaw) ? yaw.floatValue() : Float.NaN;
		}
	}

	public long dataMs() {
		return ms(data);
	}

	public long repriseMs() {
		return ms(reprise);
	}

	/**
	 * Blank or unparseable text gives 0, and 0 means "no date" to every caller.
	 */
	long ms(String texto) {
		if (texto == null || texto.isBlank()) return 0;
		NatalShowAgenda.Resultado r = NatalShowAgenda.interpretar(texto, zonaId());
		return r.ok() ? r.t0Ms() : 0; // inválida: 0
	}

	// Avisos do admin (vazio = tudo certo).
	public String aviso() {
		StringBuilder sb = new StringBuilder();
		// A date counts as invalid only when text is present but parses to 0. An empty date is not
		// an error.
		if (!data.isBlank() && dataMs() == 0) {
			sb.append("data inválida (use ").append("2026-11-28 18:00").append("); ");
		}
		if (!reprise.isBlank() && repriseMs() == 0) sb.append("reprise inválida; ");
		// The order is checked only when both dates parsed.
		if (dataMs() > 0 && repriseMs() > 0 && repriseMs() <= dataMs()) {
			sb.append("a reprise é antes do show; ");
		}
		try { ZoneId.of(zona); } catch (DateTimeException e) {
			sb.append("fuso inválido (vale America/Sao_Paulo); ");
		}
		return sb.toString().trim();
	}

	/**
	 * Converts units to milliseconds. For example, 25 min gives 1,500,000 ms and 3 days gives
	 * 259,200,000 ms. Fractional days also work: 0.5 gives 43,200,000 ms.
	 */
	public CtCalc.Entrada entrada() {
		return new CtCalc.Entrada(
			this.ligado, dataMs(), repriseMs(),
			this.duracaoMinutos * 60_000L,
			(long) (this.lembrancaDias * 86_400_000.0),
			this.seguirMotor);
	}

	// ============================================================
	// I/O do json
	// ============================================================
	static final Gson GSON = new GsonBuilder()
		.setPrettyPrinting()
		.disableHtmlEscaping()
		.serializeNulls()
		.create();

	public String json() {
		return GSON.toJson(this);
	}

	/**
	 * Null, blank or malformed JSON gives a default config. The result is always normalized.
	 */
	public static CtConfig ler(String json) {
		CtConfig c;
		try {
			c = (json == null || json.isBlank()) ? null : GSON.fromJson(json, CtConfig.class);
		} catch (RuntimeException e) {
			c = null;
		}
		// migracao: o campo antigo era em HORAS, o novo e' em MINUTOS
		if (c != null && c.hudTodoLugarMin == null) {
			try {
				// getAsInt throws on a non-numeric value, and the catch below then ignores the old
				// key.
				JsonElement raw = JsonParser.parseString(json).getAsJsonObject().get("hudTodoLugarHoras");
				if (raw != null && raw.isJsonPrimitive()) c.hudTodoLugarHoras = raw.getAsInt();
			} catch (RuntimeException skip) {
				/* sem campo antigo */
			}
		}
		return (c != null ? c : new CtConfig()).normalizar();
	}
}
