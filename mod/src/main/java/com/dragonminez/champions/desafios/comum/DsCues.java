/*
 * String constants shared by both sides of the challenge system: cue keys, the ids sent under each
 * cue, the keys and values that make up a small JSON extra attached to an event, three priority
 * levels, and a length cap. The ids are not unique across groups: "entrada" serves both the boss
 * cue and the scene cue, and "despertar" serves both the room cue and the scene cue, so an id only
 * has meaning together with its cue key. The one piece of logic, jsonSeguro, bounds an extra to a
 * maximum length without ever returning broken JSON.
 */
package com.dragonminez.champions.desafios.comum;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * Identificadores das <i>deixas</i> (cues) do sistema de desafios e das chaves do extra de evento,
 * compartilhados por servidor e cliente.
 */
public final class DsCues {

	/**
	 * Holder of constants and static helpers only, so it cannot be instantiated.
	 */
	private DsCues() {
	}

	// ---------------------------------------------------------------------------------------
	// Chaves (cue)
	// ---------------------------------------------------------------------------------------

	public static final String AVISO = "aviso";

	public static final String GOLPE = "golpe";

	public static final String GOLPE_FIM = "golpe_fim";

	public static final String PORTAL = "portal";

	public static final String ELITE = "elite";

	public static final String OURO = "ouro";

	public static final String POWERUP = "powerup";

	public static final String OBJETIVO = "objetivo";

	public static final String SALA = "sala";

	public static final String ONDA = "onda";

	public static final String ANUNCIO = "anuncio";

	public static final String CHEFE = "chefe";

	public static final String ESQUIVA = "esquiva";

	public static final String QUEDA = "queda";

	public static final String CENA = "cena";

	public static final String COMBO = "combo";

	public static final String PERIGO_ZONA = "perigo_zona";

	// ---------------------------------------------------------------------------------------
	// Ids nominais de cada cue
	// ---------------------------------------------------------------------------------------

	/** Portal. */
	public static final String PORTAL_ABRIR = "abrir";
	/**
	 * Portal ids pair with the PORTAL cue key; the other id groups below follow the same pattern
	 * with their own cue.
	 */
	public static final String PORTAL_FECHAR = "fechar";

	/** Objetivos de sala. */
	public static final String OBJ_PILAR_CAIU = "pilar_caiu";
	public static final String OBJ_CRISTAL_DANO = "cristal_dano";
	public static final String OBJ_ZONA_CAPTURA = "zona_captura";
	public static final String OBJ_ESFERA_PAROU = "esfera_parou";
	public static final String OBJ_GERADOR_CAIU = "gerador_caiu";
	public static final String OBJ_MENSAGEIRO_FUGIU = "mensageiro_fugiu";
	public static final String OBJ_BOLA_PODER = "bola_poder";
	public static final String OBJ_PEDACO = "pedaco";
	public static final String OBJ_BOMBA = "bomba";

	/** Estados de sala. */
	public static final String SALA_DESPERTAR = "despertar";
	public static final String SALA_LIMPA = "limpa";
	public static final String SALA_SELO_ABRIU = "selo_abriu";
	public static final String SALA_FALHOU = "falhou";
	public static final String SALA_ALTAR = "altar";
	public static final String SALA_CHEGADA = "chegada";
	public static final String SALA_MARCADOR = "marcador";

	/** Ondas. */
	public static final String ONDA_INICIO = "inicio";
	public static final String ONDA_FIM = "fim";
	public static final String ONDA_RESPIRO = "respiro";
	public static final String ONDA_PRONTO = "pronto";

	/** Chefe. */
	public static final String CHEFE_ENTRADA = "entrada";
	public static final String CHEFE_FASE = "fase";
	public static final String CHEFE_ABERTO = "aberto";
	public static final String CHEFE_QUEBRA = "quebra";
	public static final String CHEFE_MORTE = "morte";
	public static final String CHEFE_ECO = "eco";

	/** Esquiva. */
	public static final String ESQUIVA_NORMAL = "normal";
	public static final String ESQUIVA_PERFEITA = "perfeita";

	/** Queda. */
	public static final String QUEDA_DERRUBADO = "derrubado";
	public static final String QUEDA_REVIVER_INICIO = "reviver_inicio";
	public static final String QUEDA_REVIVIDO = "revivido";
	public static final String QUEDA_VIDA_PERDIDA = "vida_perdida";
	public static final String QUEDA_ESPIRITO = "espirito";
	public static final String QUEDA_VOLTOU = "voltou";

	/** Combo. */
	public static final String COMBO_MARCO = "marco";

	/** Perigo de zona. */
	public static final String PERIGO_TEMPESTADE = "tempestade";

	/** Cenas. */
	public static final String CENA_ENTRADA = "entrada";
	/**
	 * Same string as SALA_DESPERTAR; only the cue key it travels with tells the two apart.
	 */
	public static final String CENA_DESPERTAR = "despertar";
	public static final String CENA_PASSAGEM = "passagem";
	public static final String CENA_CHEFE_ENTRADA = "chefe_entrada";
	public static final String CENA_GUARDIAO = "guardiao_entrada";
	public static final String CENA_CHEFE_FASE = "chefe_fase";
	public static final String CENA_CHEFE_FASE_OOZARU = "chefe_fase_oozaru";
	public static final String CENA_CHEFE_MORTE = "chefe_morte";
	public static final String CENA_VITORIA = "vitoria";
	public static final String CENA_DERROTA = "derrota";
	public static final String CENA_SAIDA = "saida";
	public static final String CENA_LS_ABERTURA = "ls_abertura";
	public static final String CENA_LS_MINICHEFE = "ls_minichefe";
	public static final String CENA_LS_ULTIMA = "ls_ultima";
	public static final String CENA_LS_VITORIA = "ls_vitoria";

	// ---------------------------------------------------------------------------------------
	// Chaves do <i>extra</i> de evento (JSON pequeno).
	// ---------------------------------------------------------------------------------------

	public static final String X_FORMA = "forma";
	public static final String X_LARGURA = "largura";
	/**
	 * Extra key whose text matches ESQUIVA_PERFEITA; one is a JSON key and the other a cue id, so
	 * they never meet in the same slot.
	 */
	public static final String X_PERFEITA = "perfeita";
	public static final String X_NOME = "nome";
	public static final String X_TIPO = "tipo";
	public static final String X_CLASSE = "classe";
	public static final String X_N = "n";
	public static final String X_RANK = "rank";
	public static final String X_AFIXOS = "afixos";
	public static final String X_P = "p";
	public static final String X_ARGS = "args";
	public static final String X_CURTA = "curta";
	public static final String X_VX = "vx";
	public static final String X_VZ = "vz";

	// Valores (não chaves) para montar o extra.

	/** {@code {"forma":"linha"}}. */
	public static final String FORMA_LINHA = "linha";

	/** {@code {"forma":"circulo"}}. */
	public static final String FORMA_CIRCULO = "circulo";

	/** {@code {"forma":"cone"}}. */
	public static final String FORMA_CONE = "cone";

	/**
	 * More shape values for the "forma" key, alongside linha, circulo and cone.
	 */
	public static final String FORMA_ANEL = "anel";
	public static final String FORMA_BOLA = "bola";

	/** {@code {"classe":"golpe"}}. */
	public static final String CLASSE_GOLPE = "golpe";

	/** {@code {"classe":"ambiente"}}. */
	public static final String CLASSE_AMBIENTE = "ambiente";

	// ---------------------------------------------------------------------------------------
	// Prioridades e limite do extra.
	// ---------------------------------------------------------------------------------------

	public static final int PRIORIDADE_BAIXA = 1;
	/**
	 * The three priorities rank upward as 1, 2 and 3.
	 */
	public static final int PRIORIDADE_MEDIA = 2;
	public static final int PRIORIDADE_ALTA = 3;
	/**
	 * Counted in Java chars (UTF-16 units), because jsonSeguro measures with String.length().
	 */
	public static final int EXTRA_MAX = 512;

	/** Limita um extra a {@link #EXTRA_MAX} caracteres. */
	public static String extraSeguro(String texto) {
		// Applies the shared EXTRA_MAX cap; callers that need another limit call jsonSeguro
		// directly.
		return jsonSeguro(texto, EXTRA_MAX);
	}

	/** Corta JSON só em fronteiras de membro/elemento; malformado vira vazio. */
	public static String jsonSeguro(String texto, int maximo) {
		// Null text or a non-positive limit yields an empty string rather than an exception.
		if (texto == null || maximo <= 0) return "";
		// Text already within the limit comes back as is and is not parsed or validated.
		if (texto.length() <= maximo) return texto;
		String semMargem = texto.stripLeading();
		// Leading whitespace is ignored only for the check of whether the text looks like JSON;
		// the parse still reads the full original text.
		if (semMargem.startsWith("{") || semMargem.startsWith("[")) {
			try {
				JsonElement arvore = JsonParser.parseString(texto);
				if (arvore.isJsonObject()) {
					JsonObject parcial = new JsonObject();
					// Stays empty if even the first member alone is too long, so the result is ""
					// and not "{}".
					String ultimo = "";
					for (Map.Entry<String, JsonElement> campo : arvore.getAsJsonObject().entrySet()) {
						parcial.add(campo.getKey(), campo.getValue());
						String candidato = parcial.toString();
						// Members are added in the source order, and the loop stops at the first
						// overflow, so later members are dropped even if they are small. Example
						// with maximo 20 and {"a":"xxxx","b":"yyyyyyyyyyyy"}: {"a":"xxxx"} is 12
						// chars and is kept; adding b makes 31 chars, so the result is
						// {"a":"xxxx"}.
						if (candidato.length() > maximo) break;
						ultimo = candidato;
					}
					// Each kept candidate is a complete serialisation of the members so far, so
					// the result is always well-formed JSON.
					return ultimo;
				}
				if (arvore.isJsonArray()) {
					JsonArray parcial = new JsonArray();
					String ultimo = "";
					for (JsonElement item : arvore.getAsJsonArray()) {
						parcial.add(item);
						String candidato = parcial.toString();
						// Arrays are cut the same way, keeping the longest prefix of whole
						// elements that fits.
						if (candidato.length() > maximo) break;
						ultimo = candidato;
					}
					return ultimo;
				}
			} catch (RuntimeException ignorado) {
				// O parser também serve como validador: JSON malformado nunca vira valor parcial.
			}
			// Reached when parsing throws, or when the text parses but is neither an object nor an
			// array; a partial value is never returned.
			return "";
		}
		// Texto puro: corta sem partir um par substituto.
		int corte = maximo;
		// A high surrogate as the last kept char would leave half of a pair. Example: with maximo
		// 512 and a high surrogate at index 511, the cut drops to 511 chars.
		if (Character.isHighSurrogate(texto.charAt(corte - 1))) corte--;
		return texto.substring(0, corte);
	}
}
