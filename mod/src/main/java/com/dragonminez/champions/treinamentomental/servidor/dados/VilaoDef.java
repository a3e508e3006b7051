/*
 * Holds a villain's full definition as public mutable fields with defaults: forms, stats, moves,
 * the main phase sequence, detour phases, challenges and dialogue lines. normalizar repairs an
 * instance in place and returns it so it can be chained. It replaces null collections with empty
 * ones, trims and lowercases the id, and clamps numeric fields into fixed ranges through faixa.
 * The lookups forma, fase and indiceFase read the collections directly, so normalizar should run
 * before them. cor turns a hex colour string into a 24-bit int.
 */
package com.dragonminez.champions.treinamentomental.servidor.dados;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Definicao completa de um vilao. As classes sao POJOs simples (campos publicos).
 * Todo campo tem um valor padrao.
 */
public final class VilaoDef {

    /**
     * normalizar trims and lowercases this, so " Boss_A " becomes "boss_a"; a null id becomes
     * empty first.
     */
    public String id = "";
    public boolean ativo = true;
    public int versao = 1;
    public String nome = "";
    public String arco = "";
    public String titulo = "";
    public String cor = "#FFFFFF";
    public String musica = "dragonminez:menu_music_25";
    public String retrato = "";
    public String requisito = "";

    /**
     * normalizar clamps this to 0.5..60, and a NaN or infinite value is reset to 3.5.
     */
    public double parMinutos = 3.5;

    /** formas do vilao por id */
    public Map<String, FormaDef> formas = new LinkedHashMap<>();
    public EstatDef estatisticas = new EstatDef();
    public Map<String, GolpeDef> golpes = new LinkedHashMap<>();
    /**
     * Ordered main sequence; indiceFase reports positions in this list only, while alternativas
     * entries are reachable only by id through fase.
     */
    public List<FaseDef> fases = new ArrayList<>();
    /** fases de desvio (nao fazem parte da sequencia padrao) */
    public Map<String, FaseDef> alternativas = new LinkedHashMap<>();
    public List<DesafioDef> desafios = new ArrayList<>();

    public List<String> falasAbertura = new ArrayList<>();
    public List<String> falasVitoriaDele = new ArrayList<>();
    public List<String> falasDerrotaDele = new ArrayList<>();

    /**
     * normalizar clamps escala to 0.1..6, largura to 0.2..8, altura to 0.4..14 and velocidade to
     * 0.1..4, and refills a blank modelo; a null map entry is swapped for a default FormaDef.
     */
    public static final class FormaDef {
        /** modelo da forma; vazio cai em saga_vegeta */
        public String modelo = "saga_vegeta";
        /** textura opcional; se vazia usa o modelo */
        public String textura = "";
        public float escala = 1f;
        public float largura = 0.6f;
        public float altura = 1.8f;
        public boolean voa = true;
        public boolean gigante = false;
        /** cor do aura/glow desta forma (#RRGGBB) */
        public String aura = "#FFFFFF";
        public int estiloDbz = 0;
        public double velocidade = 1.0;

        /**
         * A whitespace-only textura counts as blank, so it also falls back to modelo.
         */
        public String texturaOuModelo() {
            return textura == null || textura.isBlank() ? modelo : textura;
        }
    }

    /**
     * normalizar clamps vida to 0.05..50, golpe and ki to 0.05..20, poder to 0.01..100 and postura
     * to 0.01..50.
     */
    public static final class EstatDef {
        public double vida = 1.0;
        public double golpe = 1.0;
        public double ki = 1.0;
        public double poder = 1.05;
        public double postura = 1.0;
    }

    public static final class FaseDef {
        public String id = "";
        public String forma = "";
        /** fracao da barra principal que esta fase ocupa */
        public double fatia = 0.3;
        public List<String> golpes = new ArrayList<>();
        public List<PassivaDef> passivas = new ArrayList<>();
        public String eco = "";
        public int ecoDuracao = 100;
        public String musica = "";
        public List<String> falas = new ArrayList<>();
        public int transicao = 70;
        public String somTransicao = "dragonminez:transform_on";
        /**
         * Both events default to null, and normalizar never fills them in, so readers must handle
         * their absence.
         */
        public EventoDef aoZerar;
        public EventoDef aoIniciar;
        /** id da proxima fase */
        public String proxima = "";
        public double cauda = 0.0;
        public double recargaFator = 1.0;
        public double avisoFator = 1.0;
        public float escalaExtra = 1f;
    }

    /**
     * normalizarFase only replaces a null passivas list; the values inside each entry are kept
     * exactly as loaded.
     */
    public static final class PassivaDef {
        public String tipo = "";
        public int apos = 60;
        public double porSegundo = 0.015;
        public int intervaloMin = 60;
        public int intervaloMax = 100;
        public double distancia = 6.0;
    }

    /**
     * normalizar does not touch events, so every field here keeps its loaded value without range
     * checks.
     */
    public static final class EventoDef {
        public String tipo = "";
        public int carga = 50;
        public int subida = 60;
        public int abre = 20;
        public double vidaAlvo = 0.04;
        /** id de uma fase em alternativas */
        public String alternativa = "";
        public String eco = "";
        public int ecoDuracao = 100;
        public String forma = "";
        public int quantidade = 3;
        public double vida = 0.06;
        public double dano = 0.015;
        public String golpeDoAlto = "";
        public int intervaloGolpe = 240;
        public boolean invulneravelAteVencer = true;
        public int contagem = 200;
        public double escudo = 0.08;
        public double danoExplosao = 0.6;
        public double fatiaSeInterrompido = 0.8;
        public int pedacos = 4;
        public int prazo = 200;
        public int maxVoltas = 2;
        public double voltaCom = 0.2;
        public String som = "";
    }

    public static final class GolpeDef {
        public String id = "";
        public String tipo = "feixe";
        /** chave de idioma ou texto; vazio usa "treinamento_mental.golpe." + id */
        public String nome = "";
        public String skill = "";
        public String combo = "";
        public int aviso = 20;
        public int execucao = 30;
        /**
         * Not clamped by normalizar, so the -1 default survives normalization unchanged.
         */
        public int recuperacao = -1;
        public double dano = 0.1;
        public float tamanho = 1f;
        /** cor do golpe em #RRGGBB */
        public String cor = "";
        public int quantidade = 1;
        public int intervalo = 8;
        public double raio = 6.0;
        public double alcance = 6.0;
        public double cone = 60.0;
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
        public String forma = "linha";
        public int perfeita = 6;
        public String seguir = "";
        public String som = "";
        public String somExec = "";
        public String fala = "";
        public boolean abreCauda = false;
        public double garantidoAbaixo = 0.0;
        public int acertos = 0;

        public double velocidade = 0.0;

        /**
         * A blank nome yields a generated key, e.g. id "soco" gives
         * "treinamento_mental.golpe.soco".
         */
        public String chaveNome() {
            return nome == null || nome.isBlank() ? "treinamento_mental.golpe." + id : nome;
        }
    }

    public static final class DesafioDef {
        public String id = "";
        public String tipo = "";
        public int meta = 1;
        public String chave = "";
    }

    /**
     * The null repairs come first because the clamping loops below dereference every collection
     * and estatisticas.
     */
    public VilaoDef normalizar() {
        if (id == null) {
            id = "";
        }
        id = id.trim().toLowerCase(Locale.ROOT);
        if (formas == null) {
            formas = new LinkedHashMap<>();
        }
        if (golpes == null) {
            golpes = new LinkedHashMap<>();
        }
        if (fases == null) {
            fases = new ArrayList<>();
        }
        if (alternativas == null) {
            alternativas = new LinkedHashMap<>();
        }
        if (desafios == null) {
            desafios = new ArrayList<>();
        }
        if (estatisticas == null) {
            estatisticas = new EstatDef();
        }
        if (falasAbertura == null) {
            falasAbertura = new ArrayList<>();
        }
        if (falasVitoriaDele == null) {
            falasVitoriaDele = new ArrayList<>();
        }
        if (falasDerrotaDele == null) {
            falasDerrotaDele = new ArrayList<>();
        }

        // Each faixa call clamps, e.g. parMinutos 90 becomes 60 and 0.1 becomes 0.5, while NaN
        // becomes the default 3.5.
        parMinutos = faixa(parMinutos, 0.5, 60.0, 3.5);
        estatisticas.vida = faixa(estatisticas.vida, 0.05, 50.0, 1.0);
        estatisticas.golpe = faixa(estatisticas.golpe, 0.05, 20.0, 1.0);
        estatisticas.ki = faixa(estatisticas.ki, 0.05, 20.0, 1.0);
        estatisticas.poder = faixa(estatisticas.poder, 0.01, 100.0, 1.05);
        estatisticas.postura = faixa(estatisticas.postura, 0.01, 50.0, 1.0);

        for (Map.Entry<String, FormaDef> e : formas.entrySet()) {
            FormaDef f = e.getValue();
            if (f == null) {
                // Replacing the value through the entry is not a structural change, so it does not
                // break the ongoing iteration over formas.
                e.setValue(new FormaDef());
                continue;
            }
            f.escala = (float) faixa(f.escala, 0.1, 6.0, 1.0);
            f.largura = (float) faixa(f.largura, 0.2, 8.0, 0.6);
            f.altura = (float) faixa(f.altura, 0.4, 14.0, 1.8);
            f.velocidade = faixa(f.velocidade, 0.1, 4.0, 1.0);
            if (f.modelo == null || f.modelo.isBlank()) {
                f.modelo = "saga_vegeta";
            }
        }

        for (Map.Entry<String, GolpeDef> e : golpes.entrySet()) {
            GolpeDef g = e.getValue();
            if (g == null) {
                // The fresh default falls through to the id check below, so a null value under key
                // "soco" ends up as a GolpeDef with id "soco".
                e.setValue(g = new GolpeDef());
            }
            if (g.id == null || g.id.isBlank()) {
                g.id = e.getKey();
            }
            if (g.etiquetas == null) {
                g.etiquetas = new ArrayList<>();
            }
            // Int fields pass through the double clamp and are cast back, e.g. aviso 500 becomes
            // 400 and -5 becomes 0.
            g.aviso = (int) faixa(g.aviso, 0.0, 400.0, 20.0);
            g.execucao = (int) faixa(g.execucao, 1.0, 400.0, 30.0);
            g.dano = faixa(g.dano, 0.0, 2.0, 0.1);
            g.quantidade = (int) faixa(g.quantidade, 1.0, 20.0, 1.0);
            g.intervalo = (int) faixa(g.intervalo, 1.0, 100.0, 8.0);
            g.raio = faixa(g.raio, 0.5, 40.0, 6.0);
            g.alcance = faixa(g.alcance, 0.5, 40.0, 6.0);
            g.cone = faixa(g.cone, 5.0, 360.0, 60.0);
            g.peso = faixa(g.peso, 0.0, 100.0, 1.0);
            g.recarga = (int) faixa(g.recarga, 0.0, 12000.0, 160.0);
            g.perfeita = (int) faixa(g.perfeita, 1.0, 20.0, 6.0);
            g.interromper = faixa(g.interromper, 0.0, 1.0, 0.0);
            g.preso = (int) faixa(g.preso, 0.0, 200.0, 0.0);
            g.atordoa = (int) faixa(g.atordoa, 0.0, 200.0, 0.0);
        }

        // Sums the clamped fatia of each main phase, a null phase counting 0: fatias 0.3, null and
        // 2.0 give 0.3 + 0 + 1.0 = 1.3.
        double soma = 0.0;
        for (FaseDef f : fases) {
            soma += f == null ? 0.0 : faixa(f.fatia, 0.01, 1.0, 0.3);
        }
        for (FaseDef f : fases) {
            normalizarFase(f, soma);
        }
        // Detour phases are not part of the main sum and get 1.0 instead.
        for (FaseDef f : alternativas.values()) {
            normalizarFase(f, 1.0);
        }
        return this;
    }

    /**
     * A null phase is left null in its list; transicao gets a floor of 20 and ecoDuracao a range
     * of 0..1200.
     */
    private void normalizarFase(FaseDef f, double soma) {
        if (f == null) {
            return;
        }
        if (f.golpes == null) {
            f.golpes = new ArrayList<>();
        }
        if (f.passivas == null) {
            f.passivas = new ArrayList<>();
        }
        if (f.falas == null) {
            f.falas = new ArrayList<>();
        }
        f.fatia = faixa(f.fatia, 0.01, 1.0, 0.3);
        f.transicao = (int) faixa(f.transicao, 20.0, 400.0, 70.0);
        f.recargaFator = faixa(f.recargaFator, 0.1, 5.0, 1.0);
        f.avisoFator = faixa(f.avisoFator, 0.2, 5.0, 1.0);
        f.escalaExtra = (float) faixa(f.escalaExtra, 0.2, 4.0, 1.0);
        f.ecoDuracao = (int) faixa(f.ecoDuracao, 0.0, 1200.0, 100.0);
    }

    /** forma por id, com fallback na primeira forma definida (jamais nulo) */
    public FormaDef forma(String id) {
        // A null or unknown id falls back to the first form in insertion order, since formas is a
        // LinkedHashMap when created here or by normalizar. With no forms, a new default is
        // returned but not stored, so changes to it are lost.
        FormaDef f = id == null ? null : formas.get(id);
        if (f != null) {
            return f;
        }
        return formas.isEmpty() ? new FormaDef() : formas.values().iterator().next();
    }

    /** fase por id, percorrendo as principais e as alternativas de desvio */
    public FaseDef fase(String idFase) {
        // Main phases are searched first, so a main phase hides a detour phase with the same id.
        if (idFase == null) {
            return null;
        }
        for (FaseDef f : fases) {
            if (f != null && idFase.equals(f.id)) {
                return f;
            }
        }
        return alternativas.get(idFase);
    }

    public int indiceFase(String idFase) {
        for (int i = 0; i < fases.size(); i++) {
            // Returns -1 for detour phases as well as unknown ids, because only the main list is
            // scanned.
            if (fases.get(i) != null && fases.get(i).id.equals(idFase)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Non-finite input returns padrao unclamped; otherwise the value is bounded, e.g. faixa(-3, 0,
     * 2, 0.1) gives 0 and faixa(5, 0, 2, 0.1) gives 2.
     */
    static double faixa(double v, double min, double max, double padrao) {
        if (!Double.isFinite(v)) {
            return padrao;
        }
        return Math.max(min, Math.min(max, v));
    }

    public static int cor(String hex, int padrao) {
        if (hex == null) {
            return padrao;
        }
        // Only one leading '#' is stripped after trimming, so "  #FF8800 " parses the same as
        // "FF8800".
        String h = hex.trim();
        if (h.startsWith("#")) {
            h = h.substring(1);
        }
        try {
            // Masking keeps the low 24 bits, so "#FF8800" gives 0xFF8800 and "#AAFF8800" also
            // gives 0xFF8800, dropping the leading byte. Empty or non-hex text, or more digits
            // than a long holds, returns padrao.
            return h.isEmpty() ? padrao : (int) (Long.parseLong(h, 16) & 0xFFFFFFL);
        } catch (NumberFormatException e) {
            return padrao;
        }
    }
}
