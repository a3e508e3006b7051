package com.dragonminez.champions.client.aura.silhueta;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * A aura de uma entidade, como o shader a usa: as cores, os números de animação, o formato e,
 * para uma aura divina, a sua geometria {@link AuraSilhuetaDivina}.
 */
public final class AuraSilhuetaPaleta {

    public static final String ENVELOPE = "envelope";
    public static final String PONTA = "ponta";
    public static final String COLUNA = "coluna";

    /** Tipo da aura clássica. */
    public static final String TIPO_SILHUETA = "silhueta";

    /** Tipo da aura divina. */
    public static final String TIPO_DIVINA = "divina";
    public final String id;

    /** As cores da rampa e do contorno. */
    public final float[] fundo, meio, nucleo, contorno;

    /** As cores do aro, do halo e da franja. */
    public final float[] aro, vasto, franja;

    /** A forma da chama (alcance, largura, velocidade) e o estilo (estrias, células,
     * instabilidade, sobre). */
    public final float alcance, largura, velocidade;
    public final float estrias, celulas, instabilidade, sobre;

    /** O campo da aura: a largura e a altura. */
    public final float campoLargura, campoAltura;

    /** Os números do envelope: o calor, o brilho do corpo, o cabelo, as motas, a poça. */
    public final float calor, brilhoCorpo, cabelo, motas, poca;

    /** A cor das faíscas e quantas há (0 a 96). */
    public final float[] faisca;
    public final int faiscas;

    /** O formato: {@link #ENVELOPE}, {@link #PONTA} ou {@link #COLUNA}. */
    public final String formato;

    /** O tipo de aura: {@link #TIPO_SILHUETA} ou {@link #TIPO_DIVINA}. */
    public final String tipo;

    /** A geometria da aura divina — presente só quando {@link #ehDivina()}. */
    @Nullable public final AuraSilhuetaDivina divina;

    /** As duas oscilações, quatro números cada. Nunca nulas. */
    public final float[] ondas, iris;

    /** Os valores por omissão das oscilações. */
    static final float[] ONDAS_PADRAO = {0f, 2.2f, 0.22f, 0.05f};
    static final float[] IRIS_PADRAO = {0f, 0.33f, 0.7f, 0.03f};

    public AuraSilhuetaPaleta(String id, float[] fundo, float[] meio, float[] nucleo, float[] contorno,
                              float[] aro, float[] vasto, float[] franja,
                              float[] chama, float[] estilo, float[] campo,
                              float calor, float brilhoCorpo, float cabelo, float motas, float poca,
                              float[] faisca, int faiscas, String formato) {
        this(id, fundo, meio, nucleo, contorno, aro, vasto, franja, chama, estilo, campo,
                calor, brilhoCorpo, cabelo, motas, poca, faisca, faiscas, formato, null, null, null);
    }

    public AuraSilhuetaPaleta(String id, float[] fundo, float[] meio, float[] nucleo, float[] contorno,
                              float[] aro, float[] vasto, float[] franja,
                              float[] chama, float[] estilo, float[] campo,
                              float calor, float brilhoCorpo, float cabelo, float motas, float poca,
                              float[] faisca, int faiscas, String formato, @Nullable float[] ondas,
                              @Nullable float[] iris) {
        this(id, fundo, meio, nucleo, contorno, aro, vasto, franja, chama, estilo, campo,
                calor, brilhoCorpo, cabelo, motas, poca, faisca, faiscas, formato, ondas, iris, null);
    }

    private AuraSilhuetaPaleta(String id, float[] fundo, float[] meio, float[] nucleo, float[] contorno,
                              float[] aro, float[] vasto, float[] franja,
                              float[] chama, float[] estilo, float[] campo,
                              float calor, float brilhoCorpo, float cabelo, float motas, float poca,
                              float[] faisca, int faiscas, String formato, @Nullable float[] ondas,
                              @Nullable float[] iris, @Nullable AuraSilhuetaDivina divina) {
        this.id = id;
        // Each colour becomes exactly four components, and missing or non-finite ones become 1.
        // For example, {0.2, 0.4} gives {0.2, 0.4, 1, 1}.
        this.fundo = c4(fundo);
        this.meio = c4(meio);
        this.nucleo = c4(nucleo);
        this.contorno = c4(contorno);
        this.aro = c4(aro);
        this.vasto = c4(vasto);
        this.franja = c4(franja);
        float[] ch = n(chama, 3, new float[]{0.34f, 0.21f, 0.55f});
        float[] es = n(estilo, 4, new float[]{1.0f, 0.6f, 0.2f, 0.5f});
        float[] ca = n(campo, 2, new float[]{0.75f, 0.62f});
        this.alcance = ch[0];
        this.largura = ch[1];
        this.velocidade = ch[2];
        this.estrias = es[0];
        this.celulas = es[1];
        this.instabilidade = es[2];
        this.sobre = es[3];
        this.campoLargura = ca[0];
        this.campoAltura = ca[1];
        this.calor = calor;
        this.brilhoCorpo = brilhoCorpo;
        this.cabelo = cabelo;
        this.motas = motas;
        this.poca = poca;
        // With fewer than three components the spark colour is white. Any fourth component is
        // dropped.
        this.faisca = faisca != null && faisca.length >= 3
                ? new float[]{faisca[0], faisca[1], faisca[2]} : new float[]{1f, 1f, 1f};
        // The spark count is held to 0..96, so 120 gives 96 and -3 gives 0.
        this.faiscas = Math.max(0, Math.min(96, faiscas));
        this.formato = normalizarFormato(formato, ENVELOPE);
        this.divina = divina;
        // The type follows only from whether a divine geometry was passed. The public constructors
        // always produce the classic type.
        this.tipo = divina != null ? TIPO_DIVINA : TIPO_SILHUETA;
        // As duas oscilações — ausentes, herdam o padrão; cada valor fica limitado ao seu intervalo.
        float[] on = n(ondas, 4, ONDAS_PADRAO);
        float[] ir = n(iris, 4, IRIS_PADRAO);
        // Index 0 is the amplitude that misturaTempo compares. iris[1] keeps its given or default
        // value without limits.
        on[0] = clamp(on[0], 0f, 2f);
        on[1] = clamp(on[1], 1f, 20f);
        on[2] = clamp(on[2], 0.02f, 2f);
        on[3] = clamp(on[3], 0.012f, 0.30f);
        ir[0] = clamp(ir[0], 0f, 1f);
        ir[2] = clamp(ir[2], 0f, 1f);
        ir[3] = clamp(ir[3], -0.5f, 0.5f);
        this.ondas = on;
        this.iris = ir;
    }

    private static float clamp(float valor, float min, float max) {
        return Math.max(min, Math.min(max, valor));
    }

    /**
     * Uma paleta divina construída a partir da geometria {@code divina}: as cores do envelope
     * vêm da rampa e do brilho dela.
     */
    public static AuraSilhuetaPaleta divina(String id, AuraSilhuetaDivina divina, @Nullable String formato) {
        // Only the first three ramp components are used, with alpha 0. The same array feeds both
        // fundo and meio, brilho feeds both vasto and franja, and style and motas are zero.
        float[] meio = {divina.rampa[1][0], divina.rampa[1][1], divina.rampa[1][2], 0f};
        float[] vasto = {divina.brilho[0], divina.brilho[1], divina.brilho[2], 0f};
        return new AuraSilhuetaPaleta(id, meio, meio, divina.rampa[0], divina.contorno, divina.aro, vasto, vasto,
                new float[]{divina.lingua[0], divina.lingua[1], divina.lingua[2]},
                new float[]{0f, 0f, 0f, 0f}, divina.campo, divina.calor, divina.brilhoCorpo, divina.cabelo,
                0f, divina.poca, divina.faisca, divina.faiscas, formato, null, null, divina);
    }

    public boolean ehDivina() {
        return divina != null;
    }

    public static String normalizarFormato(String valor, String padrao) {
        if (valor == null || valor.isBlank()) return padrao;
        String limpo = valor.trim().toLowerCase(Locale.ROOT);
        // Matching is by prefix after trimming and lowercasing. For example, "  Pillar " gives
        // coluna and "pointed" gives ponta. Any unrecognised text becomes envelope, while null or
        // blank text gets the caller's default.
        if (limpo.equals(COLUNA) || limpo.startsWith("colum") || limpo.startsWith("pillar")) return COLUNA;
        if (limpo.equals(PONTA) || limpo.startsWith("point")) return PONTA;
        return ENVELOPE;
    }

    private static float[] c4(float[] valores) {
        float[] saida = {1f, 1f, 1f, 1f};
        if (valores != null) for (int i = 0; i < Math.min(4, valores.length); i++) {
            saida[i] = Float.isFinite(valores[i]) ? valores[i] : saida[i];
        }
        return saida;
    }

    private static float[] n(float[] valores, int quantidade, float[] padrao) {
        // Clones the defaults so that later clamping of the result never alters ONDAS_PADRAO or
        // IRIS_PADRAO. Missing, extra or non-finite entries fall back to the default. For example,
        // chama {0.5, NaN} gives {0.5, 0.21, 0.55}.
        float[] saida = padrao.clone();
        if (valores != null) for (int i = 0; i < Math.min(quantidade, valores.length); i++) {
            if (Float.isFinite(valores[i])) saida[i] = valores[i];
        }
        return saida;
    }

    /**
     * Mistura linear entre {@code a} (em {@code t} = 0) e {@code b} (em {@code t} = 1); o tempo
     * de cada oscilação vem da que tem mais peso de amplitude.
     */
    public static AuraSilhuetaPaleta mistura(AuraSilhuetaPaleta a, AuraSilhuetaPaleta b, float t) {
        // At the ends the same instance is returned, not a copy.
        if (t <= 0f) return a;
        if (t >= 1f) return b;
        // Entre aura divina e silhueta clássica não há meio-termo: troca-se a meio.
        if (a.ehDivina() != b.ehDivina()) return t < 0.5f ? a : b;
        if (a.ehDivina()) {
            // Both are divine here, so the geometry is mixed and the envelope colours are rebuilt
            // from it.
            return divina(b.id, AuraSilhuetaDivina.mistura(a.divina, b.divina, t), b.formato);
        }
        // The id, format and anything taken whole come from b.
        return new AuraSilhuetaPaleta(b.id,
                mix(a.fundo, b.fundo, t), mix(a.meio, b.meio, t), mix(a.nucleo, b.nucleo, t), mix(a.contorno, b.contorno, t),
                mix(a.aro, b.aro, t), mix(a.vasto, b.vasto, t), mix(a.franja, b.franja, t),
                new float[]{lerp(a.alcance, b.alcance, t), lerp(a.largura, b.largura, t), lerp(a.velocidade, b.velocidade, t)},
                new float[]{lerp(a.estrias, b.estrias, t), lerp(a.celulas, b.celulas, t),
                        lerp(a.instabilidade, b.instabilidade, t), lerp(a.sobre, b.sobre, t)},
                new float[]{lerp(a.campoLargura, b.campoLargura, t), lerp(a.campoAltura, b.campoAltura, t)},
                lerp(a.calor, b.calor, t), lerp(a.brilhoCorpo, b.brilhoCorpo, t), lerp(a.cabelo, b.cabelo, t),
                lerp(a.motas, b.motas, t), lerp(a.poca, b.poca, t), mix(a.faisca, b.faisca, t),
                Math.round(lerp(a.faiscas, b.faiscas, t)), b.formato,
                misturaTempo(a.ondas, b.ondas, t, 1), misturaTempo(a.iris, b.iris, t, 3));
    }

    /** Mistura linear; o índice {@code tempo} vem da oscilação com mais peso de amplitude. */
    private static float[] misturaTempo(float[] a, float[] b, float t, int tempo) {
        float[] m = mix(a, b, t);
        // The time value is not interpolated. It is taken whole from the side whose amplitude
        // (index 0) weighs more. For example, a[0] = 1 and b[0] = 2 at t = 0.4 give 0.6 against
        // 0.8, so b's is used. A side with amplitude ≤ 0 always yields to the other.
        m[tempo] = a[0] <= 0f ? b[tempo] : b[0] <= 0f ? a[tempo]
                : a[0] * (1f - t) >= b[0] * t ? a[tempo] : b[tempo];
        return m;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static float[] mix(float[] a, float[] b, float t) {
        // The output length is the shorter of the two arrays. Colours always have 4 and sparks 3,
        // so nothing is lost between two paletas.
        float[] saida = new float[Math.min(a.length, b.length)];
        for (int i = 0; i < saida.length; i++) saida[i] = lerp(a[i], b[i], t);
        return saida;
    }
}
