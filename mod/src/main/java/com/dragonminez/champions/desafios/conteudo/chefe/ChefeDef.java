/*
 * Reads a boss definition from JSON through Gson and repairs it before use: `de` parses, and
 * `normalizar` replaces nulls with defaults and clamps every numeric tuning value through `faixa`.
 * The nested types describe forms, stat multipliers, linear and alternative phases, passives,
 * life-fraction events, attacks and challenges, all held in public fields that callers read
 * directly. The lookup helpers `forma`, `fase` and `indiceFase` assume the collections are
 * non-null, so they rely on normalization having run, which `de` guarantees. Static helpers give
 * per-attack-type default damage and shape and parse hex colours.
 */
package com.dragonminez.champions.desafios.conteudo.chefe;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Definicao data driven de um chefe, lida de JSON e normalizada (defaults + faixas) antes do uso.
 */
public final class ChefeDef {
    /**
     * A single shared instance. Because every class here has an implicit no-arg constructor, keys
     * missing from the JSON keep their field initializers, but an explicit JSON null still
     * overwrites a field with null, which is why `normalizar` checks each reference.
     */
    private static final Gson GSON = new Gson();

    /** Le o chefe do JSON; JSON nulo ou invalido vira um chefe padrao. Sempre normalizado. */
    public static ChefeDef de(JsonObject json) {
        ChefeDef d = null;
        try {
            // A null input skips parsing. A malformed tree makes Gson throw a RuntimeException,
            // which is swallowed so the boss falls back to the default.
            d = json == null ? null : GSON.fromJson(json, ChefeDef.class);
        } catch (RuntimeException e) {
            // JSON invalido: cai no padrao
        }
        // Both the parsed and the fallback instance pass through `normalizar`. A fallback
        // therefore gets id "" and the name key "dsc.chefe.".
        return (d == null ? new ChefeDef() : d).normalizar();
    }

    /**
     * `id` is trimmed and lower-cased during normalization, and a blank `nome` is then derived
     * from it.
     */
    public String id = ""; public boolean ativo = true; public int versao = 1;
    public String nome = ""; public String arco = ""; public String titulo = "";
    public String cor = "#FFFFFF"; public String musica = "rift_chefe";

    /** nome do clone que serve de base deste chefe. */
    public String clone = "";

    /** fator de forca do chefe. <=0 = auto (1.5 em papel "chefe", 1.0 no resto). */
    public double fatorChefe = -1.0;

    /**
     * Clamped to 0.05..50, and a non-finite value becomes 1.0.
     */
    public double fatorLs = 1.0;

    public List<String> fasesLs = new ArrayList<>();

    /** papel dentro do rift; vazio vira "chefe". */
    public String papel = "chefe";

    public boolean usarModeloDoClone = false;

    public String retrato = "";

    public String requisito = "";

    /** tempo-alvo de uma luta (minutos). */
    public double parMinutos = 3.5;

    /** nome da forma -> aparencia + fatores. chave de FaseDef.forma. */
    public Map<String, FormaDef> formas = new LinkedHashMap<>();
    /**
     * Per-stat multipliers, each with its own clamp range in `normalizar` (for example, poder
     * 0.01..100 and golpe 0.05..20).
     */
    public EstatDef estatisticas = new EstatDef();

    /** golpes: chave -> definicao. */
    public Map<String, GolpeDef> golpes = new LinkedHashMap<>();

    /** fases lineares, nesta ordem. */
    public List<FaseDef> fases = new ArrayList<>();

    /** fases alternativas: chave -> fase. */
    public Map<String, FaseDef> alternativas = new LinkedHashMap<>();

    public List<DesafioDef> desafios = new ArrayList<>();

    public List<String> falasAbertura = new ArrayList<>();
    public List<String> falasVitoriaDele = new ArrayList<>();
    public List<String> falasDerrotaDele = new ArrayList<>();

    // ---------------- Sub-definicoes ----------------

    public static final class FormaDef {
        public String modelo = "saga_vegeta";
        /** se preenchido, sobrepoe o "modelo". */
        public String textura = "";
        /**
         * These are clamped as doubles and cast back to float: escala 0.1..6, largura 0.2..8,
         * altura 0.4..14.
         */
        public float escala = 1.0f, largura = 0.6f, altura = 1.8f;
        public boolean voa = true, gigante = false;
        public String aura = "#FFFFFF";
        public int estiloDbz = 0;
        public double velocidade = 1.0;

        /** A textura, se definida; senao o modelo. */
        public String texturaOuModelo() {
            // A non-blank texture takes precedence. Otherwise the model is returned, which
            // normalization keeps non-blank ("saga_vegeta" when empty).
            return (textura != null && !textura.isBlank()) ? textura : modelo;
        }
    }

    public static final class EstatDef {
        public double vida = 1.0, golpe = 1.0, ki = 1.0, poder = 1.0, postura = 1.0;
    }

    /** Uma fase do chefe: forma, golpes, passivas, falas e os eventos de transicao. */
    public static final class FaseDef {
        public String id = "";
        /** forma ativa nesta fase (chave de formas). */
        public String forma = "";
        /** fracao da vida total deste chefe. */
        public double fatia = 0.3;
        public List<String> golpes = new ArrayList<>();
        public List<PassivaDef> passivas = new ArrayList<>();
        public String eco = ""; public int ecoDuracao = 100;
        public String musica = "";
        public List<String> falas = new ArrayList<>();
        /**
         * Clamped to 10..400, with 50 used for non-finite input.
         */
        public int transicao = 50;
        public String somTransicao = "dragonminez:transform_on";
        /**
         * Neither event is filled in by normalization, so both may stay null when the JSON omits
         * them.
         */
        public EventoDef aoZerar;
        public EventoDef aoIniciar;
        /** eventos por fracao de vida. */
        public List<EventoDef> aosVida = new ArrayList<>();
        /** id da proxima fase. */
        public String proxima = ""; public double cauda = 0.0;

        /**
         * The three factors below are clamped to 0.1..5, 0.2..5 and 0.2..4 respectively.
         */
        public double recargaFator = 1.0;
        public double avisoFator = 1.0;
        public float escalaExtra = 1.0f;
        public boolean furia = false;
        public int tierMin = 1;
    }

    public static final class PassivaDef {
        public String tipo = "";
        public int apos = 60;
        public double porSegundo = 0.015;
        public int intervaloMin = 60;
        public int intervaloMax = 100;
        public double distancia = 6.0;
    }

    public static final class EventoDef {
        /**
         * Normalization clamps only `fracao`, to 0.01..0.99, and only for events inside a phase's
         * `aosVida` list. Every other field here is used as read.
         */
        public String tipo = ""; public double fracao = 0.5;
        public int carga = 50;
        public int subida = 100;
        public int abre = 20;
        public double vidaAlvo = 0.04;
        public String alternativa = "";
        public String eco = "";
        public int ecoDuracao = 100;
        public String forma = "";
        public String grupo = "lacaio";
        public String rank = "normal";
        public int quantidade = 3;
        public boolean maisComGrupo = false;
        public int portais = 0;
        public int elite = 0;
        public double vida = 0.06;
        public double dano = 0.015;
        public String golpeDoAlto = "";
        public int intervaloGolpe = 240;
        public boolean invulneravelAteVencer = false;
        public double bonus = 0.15;
        public int contagem = 200;
        public double escudo = 0.08;
        public double danoExplosao = 0.6;
        public double fatiaSeInterrompido = 0.8;
        public double raio = 10.0;
        public double vidaFinal = 0.25;
        public int fissuras = 3;
        public double retorno = 0.25;
        public int pedacos = 5;
        public int prazo = 240;
        public int maxVoltas = 1;
        public double voltaCom = 0.05;
        public double vidaMobs = 3.0;
        public double curaPorSegundo = 0.01;
        public int intervalo = 120;
        public String som = "";
        public String chave = "";
    }

    public static final class GolpeDef {
        public String id = ""; public String tipo = "feixe";
        public String nome = "";
        public String skill = "";
        public String combo = "";
        public int aviso = 20;
        public int execucao = 30;
        public int recuperacao = -1;
        /** <0 = dano padrao do tipo. */
        public double dano = -1.0;
        public float tamanho = 1.0f;
        public double largura = 0.0;
        public String cor = "";
        public int quantidade = 1;
        public int intervalo = 8;
        public double raio = 6.0, alcance = 6.0, cone = 60.0, espalhar = 3.0;
        public boolean soChao = false;
        public int atordoa = 0;
        public double empurra = 0.0;
        public int preso = 0;
        public double danoPorPulso = 0.0;
        public int carga = 0;
        public double interromper = 0.0;
        public double peso = 1.0;
        public int recarga = 160;
        public double distMin = 0.0;
        public double distMax = 64.0;
        public List<String> etiquetas = new ArrayList<>();
        /** vazio = forma padrao do tipo. */
        public String forma = "";
        public int perfeita = 6;
        public String seguir = "";
        public String som = "";
        public String somExec = "";
        public String fala = "";
        public double garantidoAbaixo = 0.0;
        public int acertos = 0;
        public double velocidade = 0.0;
        public double escudoFracao = 0.08;
        public double bonus = 0.2;
        public int duracao = 200;
        public boolean abreCauda = false;

        /** O nome definido ou a chave de traducao padrao do golpe. */
        public String chaveNome() {
            // With no explicit name, id "kame" yields the key "dsc.golpe.kame". After
            // normalization a blank id has already been replaced by the map key.
            return (nome != null && !nome.isBlank()) ? nome : "dsc.golpe." + id;
        }
    }

    public static final class DesafioDef {
        public String id = ""; public String tipo = ""; public int meta = 1; public String chave = "";
    }

    // ---------------- normalizacao + validacao ----------------

    /** Preenche defaults e limita os valores as faixas validas. */
    public ChefeDef normalizar() {
        // The id is normalized before the name key is built from it, so " Vegeta " becomes
        // "vegeta" and the key becomes "dsc.chefe.vegeta".
        if (id == null) id = ""; id = id.trim().toLowerCase(Locale.ROOT);
        if (formas == null) formas = new LinkedHashMap<>();
        if (golpes == null) golpes = new LinkedHashMap<>();
        if (fases == null) fases = new ArrayList<>();
        if (alternativas == null) alternativas = new LinkedHashMap<>();
        if (desafios == null) desafios = new ArrayList<>();
        if (fasesLs == null) fasesLs = new ArrayList<>();
        if (clone == null) clone = "";
        if (nome == null || nome.isBlank()) nome = "dsc.chefe." + id;
        if (titulo == null) titulo = "";
        if (musica == null) musica = "";
        if (papel == null || papel.isBlank()) papel = "chefe";
        // This depends on `papel` having been defaulted just above. A positive factor is clamped
        // to 0.05..50. A zero, negative or NaN factor resolves automatically: -1 gives 1.5 when
        // papel is "chefe" and 1.0 for any other role.
        fatorChefe = fatorChefe > 0 ? faixa(fatorChefe, 0.05, 50.0, 1.0) : ("chefe".equals(papel) ? 1.5 : 1.0);
        fatorLs = faixa(fatorLs, 0.05, 50.0, 1.0);
        if (estatisticas == null) estatisticas = new EstatDef();
        if (falasAbertura == null) falasAbertura = new ArrayList<>();
        if (falasVitoriaDele == null) falasVitoriaDele = new ArrayList<>();
        if (falasDerrotaDele == null) falasDerrotaDele = new ArrayList<>();

        // A non-finite value falls back to 3.5 minutes, and anything else is held within 0.5..60.
        parMinutos = faixa(parMinutos, 0.5, 60.0, 3.5);
        estatisticas.vida = faixa(estatisticas.vida, 0.05, 50.0, 1.0);
        estatisticas.golpe = faixa(estatisticas.golpe, 0.05, 20.0, 1.0);
        estatisticas.ki = faixa(estatisticas.ki, 0.05, 20.0, 1.0);
        estatisticas.poder = faixa(estatisticas.poder, 0.01, 100.0, 1.0);
        estatisticas.postura = faixa(estatisticas.postura, 0.01, 50.0, 1.0);

        // A null form value is swapped in place for a fresh `FormaDef`, whose defaults are already
        // inside the clamp ranges.
        for (Map.Entry<String, FormaDef> e : formas.entrySet()) {
            FormaDef f = e.getValue();
            if (f == null) { e.setValue(new FormaDef()); continue; }
            f.escala = (float) faixa(f.escala, 0.1, 6.0, 1.0);
            f.largura = (float) faixa(f.largura, 0.2, 8.0, 0.6);
            f.altura = (float) faixa(f.altura, 0.4, 14.0, 1.8);
            f.velocidade = faixa(f.velocidade, 0.1, 4.0, 1.0);
            if (f.modelo == null || f.modelo.isBlank()) f.modelo = "saga_vegeta";
            if (f.textura == null) f.textura = "";
            if (f.aura == null) f.aura = "#FFFFFF";
        }
        for (Map.Entry<String, GolpeDef> e : golpes.entrySet()) {
            GolpeDef g = e.getValue();
            // A null attack is replaced in the map and then normalized like the others.
            if (g == null) { e.setValue(g = new GolpeDef()); }
            // A blank id falls back to the map key, so `chaveNome` and any lookup by id stay
            // consistent with the key.
            if (g.id == null || g.id.isBlank()) g.id = e.getKey();
            if (g.tipo == null || g.tipo.isBlank()) g.tipo = "feixe";
            if (g.etiquetas == null) g.etiquetas = new ArrayList<>();
            // This runs after `tipo` is defaulted, so a blank shape follows the final type: for
            // example, "area" gives "anel", and a missing type gives "feixe" and therefore
            // "linha".
            if (g.forma == null || g.forma.isBlank()) g.forma = formaPadrao(g.tipo);
            if (g.som == null) g.som = "";
            if (g.somExec == null) g.somExec = "";
            if (g.seguir == null) g.seguir = "";
            g.aviso = (int) faixa(g.aviso, 0, 400, 20);
            g.execucao = (int) faixa(g.execucao, 1, 400, 30);
            // A negative damage uses the type default. A NaN damage also reaches that default
            // through `faixa`. Otherwise damage is held within 0..10: with tipo "bola", -1 becomes
            // 3.0 and 15 becomes 10.
            g.dano = g.dano < 0 ? danoPadrao(g.tipo) : faixa(g.dano, 0, 10, danoPadrao(g.tipo));
            g.quantidade = (int) faixa(g.quantidade, 1, 20, 1);
            g.intervalo = (int) faixa(g.intervalo, 1, 100, 8);
            g.raio = faixa(g.raio, 0.5, 40, 6);
            g.alcance = faixa(g.alcance, 0.5, 40, 6);
            g.cone = faixa(g.cone, 5, 360, 60);
            g.largura = faixa(g.largura, 0.0, 12.0, 0.0);
            g.espalhar = faixa(g.espalhar, 0, 20, 3);
            g.peso = faixa(g.peso, 0, 100, 1);
            g.recarga = (int) faixa(g.recarga, 0, 12000, 160);
            g.perfeita = (int) faixa(g.perfeita, 1, 20, 6);
            g.interromper = faixa(g.interromper, 0, 1, 0);
            g.preso = (int) faixa(g.preso, 0, 200, 0);
            g.atordoa = (int) faixa(g.atordoa, 0, 200, 0);
            g.escudoFracao = faixa(g.escudoFracao, 0, 1, 0.08);
            g.bonus = faixa(g.bonus, 0, 5, 0.20);
            g.duracao = (int) faixa(g.duracao, 1, 2400, 200);
        }
        double soma = 0;
        // Null phases count as zero, and each slice is clamped the same way `normalizarFase`
        // clamps it. Three phases of 0.3 sum to 0.9.
        for (FaseDef f : fases) soma += (f == null ? 0 : faixa(f.fatia, 0.01, 1.0, 0.3));
        for (FaseDef f : fases) normalizarFase(f, soma);
        // Alternative phases are normalized with a fixed 1.0. Null entries in that map are
        // skipped, not removed, so `fase` can still return null for them.
        for (FaseDef f : alternativas.values()) normalizarFase(f, 1.0);
        // Nulls are dropped only after normalization, so the indices returned by `indiceFase`
        // refer to this compacted list.
        fases.removeIf(Objects::isNull);
        return this;
    }

    private void normalizarFase(FaseDef f, double soma) {
        // A null phase is left untouched here. The caller removes nulls from the linear list
        // afterwards.
        if (f == null) return;
        if (f.id == null) f.id = "";
        if (f.forma == null) f.forma = "";
        if (f.golpes == null) f.golpes = new ArrayList<>();
        if (f.passivas == null) f.passivas = new ArrayList<>();
        if (f.falas == null) f.falas = new ArrayList<>();
        if (f.aosVida == null) f.aosVida = new ArrayList<>();
        if (f.musica == null) f.musica = "";
        if (f.proxima == null) f.proxima = "";
        // Null events must be removed before the loop below dereferences each one.
        f.aosVida.removeIf(java.util.Objects::isNull);
        for (EventoDef v : f.aosVida)
            v.fracao = faixa(v.fracao, 0.01, 0.99, 0.5);
        f.fatia = faixa(f.fatia, 0.01, 1.0, 0.3);
        f.transicao = (int) faixa(f.transicao, 10, 400, 50);

        f.recargaFator = faixa(f.recargaFator, 0.1, 5.0, 1.0);
        f.avisoFator = faixa(f.avisoFator, 0.2, 5.0, 1.0);
        f.escalaExtra = (float) faixa(f.escalaExtra, 0.2, 4.0, 1.0);
        f.ecoDuracao = (int) faixa(f.ecoDuracao, 0, 1200, 100);
    }

    // =========================================================================================
    // Acesso leve
    // =========================================================================================

    /** Forma pela chave; cai na primeira forma (ou numa padrao) se a chave nao existir. */
    public FormaDef forma(String id) {
        // An unknown or null key falls back to the first form in map iteration order. With no
        // forms at all, a new default is built on each call and is not stored.
        FormaDef f = id == null ? null : formas.get(id);
        if (f != null) return f;
        return formas.isEmpty() ? new FormaDef() : formas.values().iterator().next();
    }

    public FaseDef fase(String idFase) {
        if (idFase == null) return null;
        // Linear phases are searched first, so an id present in both collections resolves to the
        // linear phase. Otherwise the alternatives are tried, and the result may be null.
        for (FaseDef f : fases) if (f != null && idFase.equals(f.id)) return f;
        return alternativas.get(idFase);
    }

    public int indiceFase(String idFase) {
        // Returns -1 for a null id, an unknown id, or an id that exists only among the
        // alternatives. Reading `.id` directly relies on normalization having made it non-null.
        for (int i = 0; i < fases.size(); i++) if (fases.get(i) != null && fases.get(i).id.equals(idFase)) return i;
        return -1;
    }

    /** Dano-base por tipo de golpe. */
    public static double danoPadrao(String tipo) {
        // A null or unrecognized type gets 1.5. "barreira" and "pose" deal no base damage.
        if (tipo == null) return 1.5;
        return switch (tipo) {
            case "feixe" -> 2.4;
            case "raio" -> 1.6;
            case "disco" -> 1.8;
            case "bola" -> 3.0;
            case "rajada" -> 0.6;
            case "investida" -> 1.0;
            case "area" -> 2.2;
            case "agarrao" -> 1.8;
            case "cone", "zanzoken" -> 1.6;
            case "doce" -> 1.2;
            case "barreira", "pose" -> 0.0;
            default -> 1.5;
        };
    }

    /** Forma padrao por tipo de golpe. */
    public static String formaPadrao(String tipo) {
        // Types not listed, including null, "feixe" and "raio", default to a line shape.
        if (tipo == null) return "linha";
        return switch (tipo) {
            case "bola" -> "bola";
            case "rajada", "zanzoken", "barreira", "pose" -> "circulo";
            case "area" -> "anel";
            case "cone", "agarrao" -> "cone";
            default -> "linha";
        };
    }

    static double faixa(double v, double min, double max, double padrao) {
        // Any non-finite value, including positive infinity, returns the default rather than
        // `max`. Finite values are clamped: faixa(100, 0.5, 60, 3.5) gives 60, and faixa(7, 0.5,
        // 60, 3.5) gives 7.
        if (!Double.isFinite(v)) return padrao;
        return Math.max(min, Math.min(max, v));
    }

    /** Hex -> int RGB. vazio/invalido = o padrao. */
    public static int cor(String hex, int padrao) {
        if (hex == null) return padrao;
        // A leading "#" and surrounding whitespace are ignored, so " #FF8800 " and "FF8800" both
        // parse.
        String h = hex.trim(); if (h.startsWith("#")) h = h.substring(1);
        // Only the low 24 bits are kept, so an eight-digit value with an alpha prefix, such as
        // "80FF8800", yields 0xFF8800. An empty string, non-hex text, or a value too long for a
        // long returns the default.
        try { return h.isEmpty() ? padrao : (int) (Long.parseLong(h, 16) & 0xFFFFFF); }
        catch (NumberFormatException e) { return padrao; }
    }
}
