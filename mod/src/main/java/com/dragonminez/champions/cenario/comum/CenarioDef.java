/*
 * Holds a scenario definition and its render pieces as mutable public fields, then sanitises and
 * checks them. normalizar() is the step to run after loading: it replaces nulls, clamps numbers
 * into fixed ranges, drops malformed coordinates and trims the render list. problemas() then reads
 * those cleaned fields and builds ERRO/AVISO messages, and temErro() decides whether any of them
 * is fatal. problemas() dereferences id, renders, tipo, modelo and each render id without null
 * checks, so it relies on normalizar() having run first.
 */
package com.dragonminez.champions.cenario.comum;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Definicao de um cenario (formato "dmz-cenario/1") e das suas pecas. */
public final class CenarioDef {

    public static final String FORMATO = "dmz-cenario/1";
    /**
     * Recognised render types; problemas() warns about any other tipo, but normalizar() keeps such
     * renders in the list.
     */
    public static final Set<String> TIPOS = Set.of("estatua", "esfera", "palco", "ki", "moldura",
            "chama", "fagulhas", "brilho", "aura", "holograma", "foco");
    /**
     * Cap on the render list; normalizar() removes extras from the end, so the first 512 survive.
     */
    public static final int MAX_RENDERS = 512;
    /**
     * Same value as the upper clamp that normalizar() applies to Render.n.
     */
    public static final int MAX_PARTICULAS = 4096;

    public String formato = FORMATO;
    public String id = "";
    public String nome = "";
    public String nota = "";
    public boolean ativo = true;
    public String dimensao = "minecraft:survival_smp";
    /** null = nenhum ponto marcado. */
    public double[] origem = null;
    /** Giro Y: 0, 90, 180 ou 270 depois de normalizar. */
    public int giro = 0;
    /**
     * Clamped by normalizar() to [16, 1024], with a non-finite value reset to 256.
     */
    public double raio = 256;
    public double alcanceEfeitos = 112;
    /** Tema do cenario; "" vale pra todos. */
    public String tema = "";
    public List<Render> renders = new ArrayList<>();

    /** Uma peca do cenario. */
    public static final class Render {
        public String tipo = "";
        public String id = "";
        public boolean ativo = true;
        public double[] pos = {0, 0, 0};
        public double raio = 1.0;
        public double altura = 0.0;
        public String cor = "";
        public double fase = 0.0;
        public String modelo = "";
        /**
         * normalizar() keeps only eyes with at least three finite coordinates.
         */
        public double[][] olhos = null; // [x,y,z] de cada olho
        public double brilhoOlhos = 1.0;
        public double aura = 0.5;
        public double luzDeBaixo = 0.6;
        public int estrelas = 1;          // 1..7
        public double flutua = 0.3;
        public double halo = 2.7;
        public double balanco = 18.0;
        public double periodoGiro = 16.0;
        public double raioHeptagrama = 14.0;
        public double raioAnel = 22.0;
        public double raioEmblema = 3.6;
        public List<String> cores = null;
        public int n = 0;                 // 0..4096
        public double tam = 0.11;
        public int semente = 1;
        /**
         * Only x and z (indices 0 and 2) are checked for finiteness; y is not.
         */
        public double[] frente = null;
        /**
         * Both entries must be strictly positive; NaN also fails because !(NaN > 0) is true.
         */
        public double[] tamanho = null; // [largura, altura]
        public double fora = 1.25;
        public double adiante = 1.3;
        public String nota = "";
    }

    /** Existe coordenada de verdade? */
    public boolean marcado() {
        // Same test that normalizar() uses to reset origem to null, so after normalizing this is
        // false exactly when origem is null.
        return origem != null && origem.length >= 3 && Double.isFinite(origem[0]) && Double.isFinite(origem[1])
                && Double.isFinite(origem[2]);
    }

    /** id valido em minusculas, ou vazio se nao presta. */
    public static String idValido(String id) {
        if (id == null) return "";
        String t = id.trim().toLowerCase(Locale.ROOT);
        // Example: "  Arena_1 " becomes "arena_1"; a 49-character id or one containing a space
        // becomes "".
        return t.matches("[a-z0-9_\\-]{1,48}") ? t : "";
    }

    /** Giro valido do cenario: multiplo de 90 em [0,360). */
    public static int giroValido(int g) {
        // Rounds to the nearest quarter turn and wraps it into [0, 360): 100 gives 90, 135 gives
        // 180 (1.5 rounds up), and -90 gives 270.
        return Math.floorMod(Math.round(g / 90.0f) * 90, 360);
    }

    /** Saneia o que carregou: limites + listas nunca nulas. */
    public CenarioDef normalizar() {
        if (formato == null || formato.isBlank()) formato = FORMATO;
        id = idValido(id);
        if (nome == null) nome = "";
        if (nota == null) nota = "";
        if (dimensao == null || dimensao.isBlank()) dimensao = "minecraft:survival_smp";
        // A short or non-finite origem becomes null, which makes marcado() false and the scenario
        // count as unplaced.
        if (origem != null && (origem.length < 3 || !Double.isFinite(origem[0]) || !Double.isFinite(origem[1]) || !Double.isFinite(origem[2]))) {
            origem = null;
        }
        giro = giroValido(giro);
        raio = fin(raio, 256, 16, 1024);
        alcanceEfeitos = fin(alcanceEfeitos, 112, 8, 512);
        if (tema == null) tema = "";
        tema = tema.trim().toLowerCase(Locale.ROOT);
        if (renders == null) renders = new ArrayList<>();
        // Nulls are removed before trimming, so the 512-entry cap counts only real pieces.
        renders.removeIf(r -> r == null);
        while (renders.size() > MAX_RENDERS) renders.remove(renders.size() - 1);
        for (Render r : renders) normalizar(r);
        return this;
    }

    static void normalizar(Render r) {
        r.tipo = r.tipo == null ? "" : r.tipo.trim().toLowerCase(Locale.ROOT);
        if (r.id == null) r.id = "";
        if (r.pos == null || r.pos.length < 3) r.pos = new double[]{0, 0, 0};
        // Each non-finite coordinate is zeroed on its own, and the finite ones keep their values.
        for (int i = 0; i < 3; i++) if (!Double.isFinite(r.pos[i])) r.pos[i] = 0;
        r.raio = fin(r.raio, 1.0, 0.02, 64);
        r.altura = fin(r.altura, 0.0, 0.0, 128);
        if (r.cor == null) r.cor = "";
        r.fase = fin(r.fase, 0.0, -1_000_000, 1_000_000);
        if (r.modelo == null) r.modelo = "";
        if (r.olhos != null) {
            List<double[]> ok = new ArrayList<>();
            for (double[] o : r.olhos) {
                if (o != null && o.length >= 3 && Double.isFinite(o[0]) && Double.isFinite(o[1]) && Double.isFinite(o[2])) ok.add(o);
            }
            // Rebuilt as a new array; it is empty, not null, when every eye was rejected.
            r.olhos = ok.toArray(new double[0][]);
        }
        r.brilhoOlhos = fin(r.brilhoOlhos, 1.0, 0.0, 4.0);
        r.aura = fin(r.aura, 0.5, 0.0, 2.0);
        r.luzDeBaixo = fin(r.luzDeBaixo, 0.6, 0.0, 2.0);
        r.estrelas = Math.max(1, Math.min(7, r.estrelas));
        r.flutua = fin(r.flutua, 0.3, 0.0, 4.0);
        r.halo = fin(r.halo, 2.7, 0.0, 12.0);
        r.balanco = fin(r.balanco, 18.0, 0.0, 180.0);
        r.periodoGiro = fin(r.periodoGiro, 16.0, 2.0, 600.0);
        r.raioHeptagrama = fin(r.raioHeptagrama, 14.0, 0.5, 128.0);
        r.raioAnel = fin(r.raioAnel, 22.0, 0.5, 128.0);
        r.raioEmblema = fin(r.raioEmblema, 3.6, 0.0, 64.0);
        // Integer fields are clamped with min/max, because fin() works only on doubles.
        r.n = Math.max(0, Math.min(4096, r.n));
        r.tam = fin(r.tam, 0.11, 0.01, 4.0);
        if (r.frente != null && (r.frente.length < 3 || !Double.isFinite(r.frente[0]) || !Double.isFinite(r.frente[2]))) r.frente = null;
        if (r.tamanho != null && (r.tamanho.length < 2 || !(r.tamanho[0] > 0) || !(r.tamanho[1] > 0))) r.tamanho = null;
        r.fora = fin(r.fora, 1.25, 0.0, 8.0);
        r.adiante = fin(r.adiante, 1.3, -8.0, 8.0);
        if (r.nota == null) r.nota = "";
    }

    /**
     * A non-finite value returns def without clamping, and a finite one is clamped: fin(2000, 256,
     * 16, 1024) gives 1024, and fin(NaN, 256, 16, 1024) gives 256. Every call in this class passes
     * a default that lies inside its range.
     */
    static double fin(double v, double def, double lo, double hi) {
        return Double.isFinite(v) ? Math.max(lo, Math.min(hi, v)) : def;
    }

    public static final List<String> CORES_ELOS = List.of("#f6efd2", "#e0904a", "#cfd8e2", "#ffcf45",
            "#7fe6cf", "#8fdcff", "#c58cff");

    /** Lista de erros e avisos da definicao. */
    public List<String> problemas() {
        List<String> out = new ArrayList<>();
        // Only a wrong format or an empty id produce ERRO; everything else is an AVISO.
        if (!FORMATO.equals(formato)) out.add("ERRO formato " + formato + " (esperado " + FORMATO + ")");
        if (id.isEmpty()) out.add("ERRO id vazio ou invalido (letras minusculas, numeros, _ e -)");
        // Insertion order keeps the duplicate warnings in the order the ids first appear.
        Map<String, Integer> ids = new LinkedHashMap<>();
        for (Render r : renders) {
            if (!TIPOS.contains(r.tipo)) out.add("AVISO render de tipo desconhecido '" + r.tipo + "' (" + r.id + "): ignorado");
            if ("estatua".equals(r.tipo) && r.modelo.isEmpty()) out.add("AVISO estatua sem modelo (" + r.id + ")");
            if ("moldura".equals(r.tipo) && r.tamanho == null) out.add("AVISO moldura sem tamanho [largura, altura] (" + r.id + ")");
            // Empty ids are not counted, so several unnamed renders never trigger a duplicate
            // warning.
            if (!r.id.isEmpty()) ids.merge(r.id, 1, Integer::sum);
        }
        for (Map.Entry<String, Integer> e : ids.entrySet()) {
            if (e.getValue() > 1) out.add("AVISO id de render repetido: " + e.getKey());
        }
        // The hint names the scenario id, or "<id>" when the id was invalid.
        if (!marcado()) out.add("AVISO ainda sem ponto marcado (/dmzcenario marcar "
                + (id.isEmpty() ? "<id>" : id) + ")");
        return out;
    }

    /** true se algum problema e ERRO. */
    public static boolean temErro(List<String> problemas) {
        // Severity is decided only by the "ERRO" prefix of each message.
        for (String p : problemas) if (p.startsWith("ERRO")) return true;
        return false;
    }

}
