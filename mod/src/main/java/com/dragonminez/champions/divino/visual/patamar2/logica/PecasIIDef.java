package com.dragonminez.champions.divino.visual.patamar2.logica;

import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.divino.visual.logica.Cor;
import com.dragonminez.champions.divino.visual.logica.VisualArquivos;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Os detalhes que cada raça pode ter na forma do Patamar 2, e os ajustes lidos da seção de peças:
 * cores, força, tamanho, quantidade, detalhes desligados e âncoras.
 */
public final class PecasIIDef {

    /** Os detalhes que cada raça conhece, pelo id da raça. */
    private static final Map<String, List<String>> DETALHES = Map.of(
            "saiyan", List.of("arcos", "centelhas"),
            "frostdemon", List.of("gotas", "polido"),
            "namekian", List.of("antenas", "brasas"),
            "human", List.of("tinta", "gotas"),
            "android", List.of("placas", "hexagonos"),
            "bioandroid", List.of("constelacao", "veias", "rosto"),
            "majin", List.of("fio", "perola"),
            "sphinxian", List.of("luas", "orbita", "pontas", "planeta"),
            "demon", List.of("chifres", "olho"),
            "grays", List.of("cicatrizes", "rachaduras"));

    /**
     * Limit on accepted points per anchor. Once sixteen valid points are read, the rest of the
     * array is ignored.
     */
    private static final int MAX_PONTOS = 16;

    public final String raca;
    public final boolean ativo;
    /** Desenha na silhueta da forma. */
    public final boolean naSilhueta;
    public final int cor;
    public final int borda;
    public final int nucleo;
    public final int escura;
    public final float forca;
    public final float tamanho;
    public final float quantidade;
    /**
     * Holds details switched off by an explicit false. A detail name missing from the section
     * stays on.
     */
    private final Set<String> desligados;
    /**
     * Holds only anchors that move, scale or carry points. Any other name falls back to
     * DE_FABRICA.
     */
    private final Map<String, Ancora> ancoras;

    /**
     * Deslocamento e escala de um detalhe, com pontos opcionais.
     *
     * <p>{@link #DE_FABRICA} é o ajuste neutro.
     */
    public record Ancora(float x, float y, float z, float escala, float[][] pontos) {
        public static final Ancora DE_FABRICA = new Ancora(0F, 0F, 0F, 1F, null);

        /**
         * Ignores pontos, so a neutral anchor can still carry points. The caller checks pontos
         * separately.
         */
        public boolean neutra() {
            return this.x == 0F && this.y == 0F && this.z == 0F && this.escala == 1F;
        }
    }

    private PecasIIDef(String raca, boolean ativo, boolean naSilhueta, int cor, int borda, int nucleo,
                       int escura, float forca, float tamanho, float quantidade,
                       Set<String> desligados, Map<String, Ancora> ancoras) {
        this.raca = raca;
        this.ativo = ativo;
        this.naSilhueta = naSilhueta;
        this.cor = cor;
        this.borda = borda;
        this.nucleo = nucleo;
        this.escura = escura;
        this.forca = forca;
        this.tamanho = tamanho;
        this.quantidade = quantidade;
        this.desligados = desligados;
        this.ancoras = ancoras;
    }

    public static List<String> detalhes(String raca) {
        // An unknown race gives an empty list, never null.
        return DETALHES.getOrDefault(raca, List.of());
    }

    /**
     * Lê a seção de peças da raça.
     *
     * <p>Cor e borda caem nas da forma (ou branco sem forma); núcleo e escura nascem da cor.
     * Detalhe marcado {@code false} fica desligado.
     */
    public static PecasIIDef ler(String raca, JsonObject json) {
        FormaII forma = FormaII.porId(raca);
        // The file value wins. Otherwise the forma colour is used, or white if it fails to parse
        // or the race has no forma.
        int cor = VisualArquivos.cor(json, "cor", forma == null ? 0xFFFFFF : Cor.hex(forma.cor, 0xFFFFFF));
        int borda = VisualArquivos.cor(json, "borda", forma == null ? 0xFFFFFF : Cor.hex(forma.corBorda, 0xFFFFFF));
        Set<String> desligados = new HashSet<>();
        for (Map.Entry<String, JsonElement> detalhe : VisualArquivos.obj(json, "detalhes").entrySet()) {
            JsonElement valor = detalhe.getValue();
            // Only a literal boolean false disables a detail. True, strings, numbers and objects
            // all leave it on.
            if (valor.isJsonPrimitive() && valor.getAsJsonPrimitive().isBoolean() && !valor.getAsBoolean()) {
                desligados.add(detalhe.getKey());
            }
        }
        // nucleo and escura default to mixes of the final cor, so a file cor also shifts both. The
        // ranges are forca 0..2, tamanho 0.5..1.5 and quantidade 0..2, each defaulting to 1.
        return new PecasIIDef(raca,
                VisualArquivos.bool(json, "ativo", true),
                VisualArquivos.bool(json, "naSilhueta", true),
                cor, borda,
                VisualArquivos.cor(json, "nucleo", Cor.mix(cor, 0xFFFFFF, 0.8)),
                VisualArquivos.cor(json, "escura", Cor.mix(cor, 0x000000, 0.75)),
                (float) VisualArquivos.num(json, "forca", 1, 0, 2),
                (float) VisualArquivos.num(json, "tamanho", 1, 0.5, 1.5),
                (float) VisualArquivos.num(json, "quantidade", 1, 0, 2),
                desligados,
                ancoras(json));
    }

    /**
     * O deslocamento e a escala de cada detalhe, nome por nome. Âncora neutra e sem pontos não
     * entra no mapa: {@link Ancora#DE_FABRICA} cobre.
     */
    private static Map<String, Ancora> ancoras(JsonObject json) {
        JsonObject raw = VisualArquivos.obj(json, "ancoras");
        // An absent or empty section returns the shared empty map.
        if (raw.size() == 0) {
            return Map.of();
        }
        Map<String, Ancora> mapa = new HashMap<>();
        for (String nome : raw.keySet()) {
            JsonObject crua = VisualArquivos.obj(raw, nome);
            // Offsets are clamped to ±3 and escala to 0.2..3. Missing fields keep the neutral
            // values.
            Ancora ancora = new Ancora(
                    (float) VisualArquivos.num(crua, "x", 0, -3, 3),
                    (float) VisualArquivos.num(crua, "y", 0, -3, 3),
                    (float) VisualArquivos.num(crua, "z", 0, -3, 3),
                    (float) VisualArquivos.num(crua, "escala", 1, 0.2, 3),
                    pontos(crua));
            // A neutral anchor is still kept when it has points, so those points are not lost.
            if (!ancora.neutra() || ancora.pontos() != null) {
                mapa.put(nome, ancora);
            }
        }
        // The returned map is immutable.
        return Map.copyOf(mapa);
    }

    /**
     * Os pontos do detalhe: no máximo {@link #MAX_PONTOS}, cada um com três números dentro de ±3.
     * O que não for ponto válido não entra; sem nenhum, {@code null}.
     */
    private static float[][] pontos(JsonObject crua) {
        // A missing or non-array "pontos" gives null, the same as an array with no valid point.
        if (!crua.has("pontos") || !crua.get("pontos").isJsonArray()) {
            return null;
        }
        List<float[]> saida = new ArrayList<>();
        for (JsonElement e : crua.getAsJsonArray("pontos")) {
            // Only accepted points count toward the limit, so skipped entries do not use up slots.
            if (saida.size() >= MAX_PONTOS) {
                break;
            }
            // Entries with more than three numbers are accepted, and the extras are ignored.
            if (!e.isJsonArray() || e.getAsJsonArray().size() < 3) {
                continue;
            }
            JsonArray p = e.getAsJsonArray();
            try {
                float x = p.get(0).getAsFloat();
                float y = p.get(1).getAsFloat();
                float z = p.get(2).getAsFloat();
                // An out-of-range point is dropped whole, not clamped. NaN also fails this test
                // and is dropped.
                if (Math.abs(x) <= 3 && Math.abs(y) <= 3 && Math.abs(z) <= 3) {
                    saida.add(new float[] {x, y, z});
                }
            } catch (RuntimeException ignorada) {
                // número que não é número estraga só ele, não a peça inteira
            }
        }
        // Null rather than an empty array keeps "no points" as a single value for the check in
        // ancoras.
        return saida.isEmpty() ? null : saida.toArray(new float[0][]);
    }

    /** O ajuste do detalhe, ou {@link Ancora#DE_FABRICA} quando não há. */
    public Ancora ancora(String detalhe) {
        return this.ancoras.isEmpty() ? Ancora.DE_FABRICA : this.ancoras.getOrDefault(detalhe, Ancora.DE_FABRICA);
    }

    /** Presente: peças ligadas e o detalhe não foi desligado. */
    public boolean tem(String peca) {
        // ativo false hides every detail, whatever desligados holds.
        return this.ativo && !this.desligados.contains(peca);
    }

    /** Quantos desenhar, dado o montante base, escalado pela quantidade. */
    public int vezes(int base) {
        // Math.round rounds half up. For example, base 5 with quantidade 1.5 gives 7.5, which
        // becomes 8; quantidade 0 gives 0. A negative base gives 0.
        return Math.max(0, Math.round(base * this.quantidade));
    }

    /**
     * Lê a seção de peças e diz o que está errado: cores inválidas, e âncoras ou detalhes que a
     * raça não tem.
     */
    public static List<String> validar(String raca, JsonObject json) {
        // Only reports problems, never throws; ler does not depend on this. An empty list means
        // nothing was found.
        List<String> erros = new ArrayList<>();
        String[] campos = {"cor", "borda", "nucleo", "escura"};
        for (String campo : campos) {
            String valor = VisualArquivos.texto(json, campo, null);
            // Absent fields are not reported. Only present values that Cor.hex rejects become
            // errors.
            if (valor != null) {
                try {
                    Cor.hex(valor);
                } catch (IllegalArgumentException e) {
                    erros.add(raca + "/pecas: " + campo + " inválida: " + valor);
                }
            }
        }
        // For a race with no list, every anchor and detail name is reported.
        for (String nome : VisualArquivos.obj(json, "ancoras").keySet()) {
            if (!DETALHES.getOrDefault(raca, List.of()).contains(nome)) {
                erros.add(raca + "/pecas: âncora de um detalhe que não existe: " + nome);
            }
        }
        for (String detalhe : VisualArquivos.obj(json, "detalhes").keySet()) {
            if (!DETALHES.getOrDefault(raca, List.of()).contains(detalhe)) {
                erros.add(raca + "/pecas: detalhe desconhecido: " + detalhe);
            }
        }
        return erros;
    }
}
