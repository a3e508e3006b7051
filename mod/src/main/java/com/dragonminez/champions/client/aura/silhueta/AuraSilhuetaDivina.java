package com.dragonminez.champions.client.aura.silhueta;

import javax.annotation.Nullable;

/**
 * A receita de uma aura silhueta: cores RGBA e parâmetros numéricos que
 * {@link AuraSilhuetaRender} lê pra montar a imagem.
 *
 * <p>Todo array passa por {@link #n}: um campo nulo, curto ou com valores não
 * finitos cai no padrão em vez de estourar na hora de desenhar.
 */
public final class AuraSilhuetaDivina {

    public static final String BRASA = "brasa";
    public static final String GLITTER = "glitter";

    public final float[][] rampa;
    public final float[] vao;
    public final float[] brilho;
    public final float[] aro;
    public final float[] contorno;
    public final float[] linha;
    public final float[] corCabelo;
    public final float[] particula;
    public final float[] lingua;
    public final float[] fogo;
    public final float[] luz;
    public final float[] particulas;
    public final float[] campo;
    public final float calor;
    public final float poca;
    public final float brilhoCorpo;
    public final float respira;
    public final float coluna;
    public final float cabelo;
    public final float[] faisca;
    public final int faiscas;
    public final String faiscaModo;
    public final float[] traco;
    public final float[] borda;
    public final float cauda;
    @Nullable public final Carga carga;
    public final float[] lobos;
    public final float[] bandas;
    public final float[] eletrico;

    /**
     * O que a receita vira com a carga cheia. Um campo nulo (ou NaN) mantém a
     * base; os demais são misturados com a base por {@code k} em {@link #naCarga}.
     *
     * <p>{@code rampa} e {@code linha} são misturadas com as da base;
     * {@code afiada} substitui {@code fogo[1]}; {@code linhas} substitui
     * {@code particulas[3]}; {@code alcance} multiplica {@code lingua[0]} e
     * {@code lingua[1]}.
     */
    public static final class Carga {
        @Nullable public final float[][] rampa;
        public final float afiada;
        @Nullable public final float[] linha;
        public final float linhas;
        @Nullable public final float[] alcance;

        public Carga(@Nullable float[][] rampa, float afiada,
                     @Nullable float[] linha, float linhas) {
            this(rampa, afiada, linha, linhas, null);
        }

        public Carga(@Nullable float[][] rampa, float afiada,
                     @Nullable float[] linha, float linhas,
                     @Nullable float[] alcance) {
            this.rampa = rampa;
            this.afiada = afiada;
            this.linha = linha;
            this.linhas = linhas;
            this.alcance = (alcance == null || alcance.length < 2)
                    ? null : new float[]{alcance[0], alcance[1]};
        }
    }

    /** O padrão da aura silhueta. */
    public static final AuraSilhuetaDivina PADRAO = new AuraSilhuetaDivina(
            new float[][]{
                    {0.95f, 0.92f, 1f, 0.9f},
                    {0.74f, 0.58f, 1f, 0.36f},
                    {0.52f, 0.3f, 0.98f, 1.2f},
                    {0.32f, 0.1f, 0.7f, 0.52f}
            },
            new float[]{0.12f, 0.03f, 0.3f, 0.13f},
            new float[]{0.66f, 0.48f, 1f, 0.75f},
            new float[]{0.82f, 0.72f, 1f, 1f},
            new float[]{0.92f, 0.88f, 1f, 0.78f},
            new float[]{0.9f, 0.86f, 1f, 0.95f},
            new float[]{0.86f, 0.78f, 1f, 0.95f},
            new float[]{0.9f, 0.84f, 1f, 0.6f},
            new float[]{0.66f, 0.52f, 0.6f},
            new float[]{6.0f, 0.62f, 1.40f, 0.72f},
            new float[]{0.65f, 0.25f, 1.00f, 0.8f},
            new float[]{0f, 1f, 1.20f, 1.60f},
            new float[]{1f, 0.90f},
            0.6f,
            0.7f,          // poça no chão
            0f,            // brilho no corpo: desligado
             1.0f,
             0.45f,
            1.0f,
            new float[]{0.88f, 0.82f, 1f}, 36, GLITTER,
            new float[]{12.0f, 0f, 1f, 0.30f},
            new float[]{0.55f, 0.016f, 0.25f, 0.65f},
            2.0f,
            null,            // carga: sem — nada muda até a api mandar
            new float[]{0.7f, 0.95f, 0.9f, 0.40f},
            new float[]{0f, 1f, 1f, 0.25f},
            new float[]{0.35f, 0.45f, 0f, 0f});

    public AuraSilhuetaDivina(float[][] rampa, float[] vao, float[] brilho, float[] aro,
                              float[] contorno, float[] linha, float[] corCabelo, float[] particula, float[] lingua, float[] fogo, float[] luz,
                              float[] particulas, float[] campo, float calor, float poca, float brilhoCorpo,
                              float respira, float coluna, float cabelo, float[] faisca, int faiscas, @Nullable String faiscaModo) {
        this(rampa, vao, brilho, aro, contorno, linha, corCabelo, particula, lingua, fogo, luz, particulas, campo, calor,
                poca, brilhoCorpo, respira, coluna, cabelo, faisca, faiscas, faiscaModo, null, null, Float.NaN, null, null);
    }

    public AuraSilhuetaDivina(float[][] rampa, float[] vao, float[] brilho, float[] aro,
                              float[] contorno, float[] linha, float[] corCabelo, float[] particula, float[] lingua, float[] fogo, float[] luz,
                              float[] particulas, float[] campo, float calor, float poca, float brilhoCorpo,
                              float respira, float coluna, float cabelo, float[] faisca, int faiscas, @Nullable String faiscaModo,
                              @Nullable float[] traco, @Nullable float[] borda, float cauda, @Nullable Carga carga) {
        this(rampa, vao, brilho, aro, contorno, linha, corCabelo, particula, lingua, fogo, luz, particulas, campo, calor,
                poca, brilhoCorpo, respira, coluna, cabelo, faisca, faiscas, faiscaModo, traco, borda, cauda, carga, null, null);
    }

    public AuraSilhuetaDivina(float[][] rampa, float[] vao, float[] brilho, float[] aro,
                              float[] contorno, float[] linha, float[] corCabelo, float[] particula, float[] lingua, float[] fogo, float[] luz,
                              float[] particulas, float[] campo, float calor, float poca, float brilhoCorpo,
                              float respira, float coluna, float cabelo, float[] faisca, int faiscas, @Nullable String faiscaModo,
                              @Nullable float[] traco, @Nullable float[] borda, float cauda, @Nullable Carga carga,
                              @Nullable float[] lobos) {
        this(rampa, vao, brilho, aro, contorno, linha, corCabelo, particula, lingua, fogo, luz, particulas, campo, calor,
                poca, brilhoCorpo, respira, coluna, cabelo, faisca, faiscas, faiscaModo, traco, borda, cauda, carga, lobos,
                null, null);
    }

    /** Sem {@code eletrico}. */
    public AuraSilhuetaDivina(float[][] rampa, float[] vao, float[] brilho, float[] aro,
                              float[] contorno, float[] linha, float[] corCabelo, float[] particula, float[] lingua, float[] fogo, float[] luz,
                              float[] particulas, float[] campo, float calor, float poca, float brilhoCorpo,
                              float respira, float coluna, float cabelo, float[] faisca, int faiscas, @Nullable String faiscaModo,
                              @Nullable float[] traco, @Nullable float[] borda, float cauda, @Nullable Carga carga,
                              @Nullable float[] lobos, @Nullable float[] bandas) {
        this(rampa, vao, brilho, aro, contorno, linha, corCabelo, particula, lingua, fogo, luz, particulas, campo, calor, poca, brilhoCorpo, respira,
                coluna, cabelo, faisca, faiscas, faiscaModo, traco, borda, cauda, carga, lobos, bandas, null);
    }

    public AuraSilhuetaDivina(float[][] rampa, float[] vao, float[] brilho, float[] aro,
                              float[] contorno, float[] linha, float[] corCabelo, float[] particula, float[] lingua, float[] fogo, float[] luz,
                              float[] particulas, float[] campo, float calor, float poca, float brilhoCorpo,
                              float respira, float coluna, float cabelo, float[] faisca, int faiscas, @Nullable String faiscaModo,
                              @Nullable float[] traco, @Nullable float[] borda, float cauda, @Nullable Carga carga,
                              @Nullable float[] lobos, @Nullable float[] bandas, @Nullable float[] eletrico) {
        // enquanto o próprio PADRAO é construído ele ainda é null: valem os literais
        AuraSilhuetaDivina p = PADRAO;
        // The ramp always has exactly 4 rows. A missing or null row is taken whole from PADRAO's
        // matching row, or from opaque white while PADRAO itself is being built.
        this.rampa = new float[4][];
        // For example, passing a 2-row ramp keeps those two rows and copies rows 2 and 3 from
        // PADRAO.
        for (int i = 0; i < 4; i++) this.rampa[i] = n(rampa != null && rampa.length > i ? rampa[i] : null, 4, p != null ? p.rampa[i] : new float[]{1, 1, 1, 1});
        this.vao = n(vao, 4, p != null ? p.vao : new float[]{0, 0, 0, 0});
        this.brilho = n(brilho, 4, p != null ? p.brilho : new float[]{1, 1, 1, 0.5f});
        this.aro = n(aro, 4, p != null ? p.aro : new float[]{1, 1, 1, 0.8f});
        this.contorno = n(contorno, 4, p != null ? p.contorno : new float[]{1, 1, 1, 0.7f});
        this.linha = n(linha, 4, p != null ? p.linha : new float[]{1, 1, 1, 0});
        this.corCabelo = n(corCabelo, 4, p != null ? p.corCabelo : new float[]{1, 1, 1, 0.8f});
        this.particula = n(particula, 4, p != null ? p.particula : new float[]{1, 1, 1, 0.5f});
        this.lingua = n(lingua, 3, p != null ? p.lingua : new float[]{0.58f, 0.31f, 0.52f});
        this.fogo = n(fogo, 4, p != null ? p.fogo : new float[]{6.5f, 0.45f, 1.25f, 0.88f});
        this.luz = n(luz, 4, p != null ? p.luz : new float[]{0.35f, 0.15f, 0.60f, 0.6f});
        this.particulas = n(particulas, 4, p != null ? p.particulas : new float[]{0.45f, 0.60f, 0.45f, 1f});
        this.campo = n(campo, 2, p != null ? p.campo : new float[]{1f, 0.90f});
        this.calor = calor;
        this.poca = poca;
        this.brilhoCorpo = brilhoCorpo;
        this.respira = respira;
        // coluna is clamped to 0..1, so 1.3 is stored as 1. NaN is not caught here.
        this.coluna = Math.max(0f, Math.min(1f, coluna));
        this.cabelo = cabelo;
        // Only the first three values are copied. A null array or one shorter than 3 falls back to
        // white as a whole, not slot by slot.
        this.faisca = faisca != null && faisca.length >= 3
                ? new float[]{faisca[0], faisca[1], faisca[2]} : new float[]{1f, 1f, 1f};
        // faiscas is clamped to 0..96, so -5 becomes 0 and 200 becomes 96.
        this.faiscas = Math.max(0, Math.min(96, faiscas));
        // faiscaModo always ends up as one of the two constants: trimmed, case-insensitive
        // "glitter" gives GLITTER, and anything else, null included, gives BRASA. This is what
        // lets brasa() compare with equals.
        this.faiscaModo = (faiscaModo != null && GLITTER.equalsIgnoreCase(faiscaModo.trim())) ? GLITTER : BRASA;
        this.traco = n(traco, 4, p != null ? p.traco : new float[]{6f, 0f, 1f, 0.80f});
        this.borda = n(borda, 4, p != null ? p.borda : new float[]{0.30f, 0.014f, 0.18f, 0f});
        // cauda is at least 1, so 0.5 becomes 1. A non-finite value takes PADRAO's value (2.0), or
        // 1.6 while PADRAO is being built.
        this.cauda = Float.isFinite(cauda) ? Math.max(1f, cauda) : (p != null ? p.cauda : 1.6f);
        // carga is kept as given and is not validated here. Its null and NaN fields are handled in
        // naCargaConta.
        this.carga = carga;
        this.lobos = n(lobos, 4, p != null ? p.lobos : new float[]{0.15f, 0.35f, 0.45f, 0.30f});
        this.bandas = n(bandas, 4, p != null ? p.bandas : new float[]{1f, 1f, 1f, 0f});
        this.eletrico = n(eletrico, 4, p != null ? p.eletrico : new float[]{0f, 0f, 0f, 0f});
    }

    /** Verdadeiro quando as faíscas estão no modo "brasa"; o outro modo é "glitter". */
    public boolean brasa() {
        return BRASA.equals(faiscaModo);
    }

    /**
     * Copia {@code v} em {@code k} posições; o que faltar ou não for finito vem
     * de {@code padrao} (ou 1 além do tamanho dele).
     */
    private static float[] n(@Nullable float[] v, int k, float[] padrao) {
        float[] o = new float[k];
        // The output always has length k. Defaults come first, and any slot past the end of padrao
        // is 1.
        for (int i = 0; i < k; i++) o[i] = i < padrao.length ? padrao[i] : 1f;
        // Extra elements of v beyond k are ignored, and non-finite entries keep the default. For
        // example, n({0.2, NaN}, 4, {1, 1, 1, 0.5}) gives {0.2, 1, 1, 0.5}.
        if (v != null) for (int i = 0; i < Math.min(k, v.length); i++)
            if (Float.isFinite(v[i])) o[i] = v[i];
        return o;
    }

    // cache da última receita calculada por naCarga, pelo k
    private record CargaFeita(float k, AuraSilhuetaDivina dados) {
    }

    /**
     * k and its result travel in one record, so a reader never pairs one k with another k's
     * result. Only the last k is kept.
     */
    private volatile CargaFeita cargaFeita;

    /**
     * A receita com a {@link #carga} aplicada em {@code k} (limitado a 1 nas
     * misturas). Sem carga, ou com {@code k} quase 0, devolve esta mesma. O
     * resultado fica em cache para o mesmo {@code k}.
     */
    public AuraSilhuetaDivina naCarga(float k) {
        Carga c = carga;
        // A k at or below 0.001 counts as no charge and returns this same object, not a copy.
        if (c == null || k <= 0.001f) return this;
        CargaFeita f = cargaFeita;
        // The comparison is on exact float bits, so a k that differs by one ulp is recomputed.
        if (f != null && Float.floatToIntBits(f.k) == Float.floatToIntBits(k)) return f.dados;
        AuraSilhuetaDivina dados = naCargaConta(c, k);
        // Two threads may both compute the same k. Whichever writes last stays, and both results
        // are built from the same inputs.
        cargaFeita = new CargaFeita(k, dados);
        return dados;
    }

    private AuraSilhuetaDivina naCargaConta(Carga c, float k) {
        // The clamp applies only to the mixing. The cache key keeps the raw k, so k 1.5 and k 2
        // give equal recipes cached separately.
        float kk = Math.min(1f, k);
        float[][] r = this.rampa;
        if (c.rampa != null) {
            r = new float[4][];
            // A charged row that is missing or null leaves the base row shared as is. Non-finite
            // entries in a charged row take the base value through n, so those slots do not move.
            for (int i = 0; i < 4; i++) r[i] = c.rampa.length > i && c.rampa[i] != null
                    ? mix(this.rampa[i], n(c.rampa[i], 4, this.rampa[i]), kk) : this.rampa[i];
        }
        // A NaN afiada keeps fogo as the same array as the base.
        float[] fo = Float.isFinite(c.afiada)
                ? new float[]{this.fogo[0], lerp(this.fogo[1], c.afiada, kk), this.fogo[2], this.fogo[3]}
                : this.fogo;
        float[] li = c.linha != null ? mix(this.linha, n(c.linha, 4, this.linha), kk) : this.linha;
        // particulas[3] is the only slot the charge touches, and only when linhas is finite.
        float[] pa = Float.isFinite(c.linhas)
                ? new float[]{this.particulas[0], this.particulas[1], this.particulas[2],
                              lerp(this.particulas[3], c.linhas, kk)}
                : this.particulas;
        // ALCANCE não soma: MULTIPLICA, indo de ×1 até ×alcance conforme a carga
        float[] lg = c.alcance != null ? new float[]{
                this.lingua[0] * lerp(1f, c.alcance[0], kk),
                this.lingua[1] * lerp(1f, c.alcance[1], kk),
                this.lingua[2]}
                : this.lingua;
        // The result keeps this.carga. For example, with kk 0.5 and alcance[0] 2, lingua[0] 0.66
        // becomes 0.66 × 1.5 = 0.99.
        return new AuraSilhuetaDivina(r, this.vao, this.brilho, this.aro, this.contorno, li, this.corCabelo, this.particula, lg,
                fo, this.luz, pa, this.campo, this.calor, this.poca, this.brilhoCorpo, this.respira,
                this.coluna, this.cabelo, this.faisca, this.faiscas, this.faiscaModo, this.traco, this.borda, this.cauda,
                this.carga, this.lobos, this.bandas, this.eletrico);
    }

    /**
     * Mistura linear {@code a → b} (k 0..1) da receita inteira. Números são
     * interpolados; {@code faiscaModo} e {@code carga} trocam de {@code a} para
     * {@code b} em {@code k = 0.5}.
     */
    public static AuraSilhuetaDivina mistura(AuraSilhuetaDivina a, AuraSilhuetaDivina b, float k) {
        // A k outside 0..1 returns a or b itself, not a copy.
        if (k <= 0f) return a;
        if (k >= 1f) return b;
        float[][] r = new float[4][];
        for (int i = 0; i < 4; i++) r[i] = mix(a.rampa[i], b.rampa[i], k);
        return new AuraSilhuetaDivina(
                r, mix(a.vao, b.vao, k), mix(a.brilho, b.brilho, k),
                mix(a.aro, b.aro, k), mix(a.contorno, b.contorno, k),
                mix(a.linha, b.linha, k), mix(a.corCabelo, b.corCabelo, k), mix(a.particula, b.particula, k), mix(a.lingua, b.lingua, k), mix(a.fogo, b.fogo, k), mix(a.luz, b.luz, k),
                mix(a.particulas, b.particulas, k), mix(a.campo, b.campo, k),
                lerp(a.calor, b.calor, k), lerp(a.poca, b.poca, k),
                lerp(a.brilhoCorpo, b.brilhoCorpo, k),
                lerp(a.respira, b.respira, k),
                lerp(a.coluna, b.coluna, k),
                lerp(a.cabelo, b.cabelo, k),
                mix(a.faisca, b.faisca, k),
                Math.round(lerp(a.faiscas, b.faiscas, k)),
                k < 0.5f ? a.faiscaModo : b.faiscaModo,
                mix(a.traco, b.traco, k), mix(a.borda, b.borda, k), lerp(a.cauda, b.cauda, k),
                k < 0.5f ? a.carga : b.carga,
                mix(a.lobos, b.lobos, k),
                mix(a.bandas, b.bandas, k),
                mix(a.eletrico, b.eletrico, k));
    }

    private static float lerp(float a, float b, float k) {
        return a + (b - a) * k;
    }

    private static float[] mix(float[] a, float[] b, float k) {
        // The result is as long as the shorter input. Every array built by the constructor has a
        // fixed length, so in practice both sides match.
        float[] o = new float[Math.min(a.length, b.length)];
        for (int i = 0; i < o.length; i++) o[i] = lerp(a[i], b[i], k);
        return o;
    }

    // ===== Cor =======================================================
    private static final double TARARENTO = 60d;   // matiz a partir do qual a rampa desloca para o lado positivo

    /**
     * Returns {hue in [0, 360), saturation, value}, with value on the same scale as the inputs. A
     * near-gray color (spread ≤ 1e-6) gets hue 0. For example, (1, 0, 0) gives {0, 1, 1} and (0,
     * 1, 0) gives {120, 1, 1}.
     */
    static double[] hsv(double r, double g, double b) {
        double mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b));
        double d = mx - mn, h = 0d;
        if (d > 1.0e-6) {
            h = mx == r ? (g - b) / d % 6d : mx == g ? (b - r) / d + 2d : (r - g) / d + 4d;
            h *= 60d;
            // The red branch can yield a negative hue, for example when b > g, so it is wrapped
            // here.
            if (h < 0d) h += 360d;
        }
        return new double[]{h, mx > 0d ? d / mx : 0d, mx};
    }

    static double[] deHsv(double h, double s, double v) {
        // Wraps any hue into [0, 360), negatives included. This is needed because daCor adds
        // offsets: 350 + 20 becomes 10, and -20 becomes 340.
        h = (h % 360d + 360d) % 360d;
        // Standard HSV-to-RGB. For example, deHsv(120, 1, 1) gives (0, 1, 0).
        double c = v * s, x = c * (1d - Math.abs(h / 60d % 2d - 1d)), m = v - c;
        double[] k = h < 60d ? new double[]{c, x, 0d} : h < 120d ? new double[]{x, c, 0d}
                : h < 180d ? new double[]{0d, c, x} : h < 240d ? new double[]{0d, x, c}
                : h < 300d ? new double[]{x, 0d, c} : new double[]{c, 0d, x};
        return new double[]{k[0] + m, k[1] + m, k[2] + m};
    }

    private static double c01(double v) {
        return Math.max(0d, Math.min(1d, v));
    }

    private static double[] misturar(double[] a, double[] b, double k) {
        return new double[]{a[0] + (b[0] - a[0]) * k, a[1] + (b[1] - a[1]) * k, a[2] + (b[2] - a[2]) * k};
    }

    private static float[] com(double[] c, float a) {
        return new float[]{(float) c[0], (float) c[1], (float) c[2], a};
    }

    /**
     * A receita tingida pela cor {@code cor} (RGB; sem ela usa 0.5/1/1). Os
     * números e os alfas vêm de {@code molde} (ou do {@link #PADRAO}); as cores
     * das rampas, brilhos e partículas saem do matiz de {@code cor}. A carga
     * não é herdada.
     */
    public static AuraSilhuetaDivina daCor(float[] cor, @Nullable AuraSilhuetaDivina molde) {
        AuraSilhuetaDivina M = molde != null ? molde : PADRAO;
        // A null cor, or one shorter than 3, uses (0.5, 1, 1). That is hue 180 with saturation
        // 0.5, which is raised to 0.55 below.
        double r = cor != null && cor.length >= 3 ? cor[0] : 0.5d,
                g = cor != null && cor.length >= 3 ? cor[1] : 1d,
                b = cor != null && cor.length >= 3 ? cor[2] : 1d;
        double[] hs = hsv(r, g, b);
        double h = hs[0];
        // saturação mínima, para que cores quase cinza ainda deem uma aura colorida
        double s = Math.max(hs[1], 0.55d);
        // matizes entre 60 e 250 deslocam para +, os demais para -
        double lado = h >= TARARENTO && h < 250d ? 1d : -1d;
        double[] branco = {1d, 1d, 1d};
        double[] base = deHsv(h, c01(s), 1d);
        // Only the alphas come from the template. Hues move away from h by 4, 10 and 20 degrees
        // toward lado, so h 180 gives row hues 180, 184, 190 and 200 while row 0 uses 180 itself.
        float[][] rampa = new float[][]{
                com(misturar(deHsv(h, c01(s * 0.90), 1d), branco, 0.80), M.rampa[0][3]),   // base: a cor quase branca
                com(deHsv(h + lado * 4d, c01(s * 0.95), 1d), M.rampa[1][3]),  // a cor em PLENO
                com(deHsv(h + lado * 10d, c01(s * 1.10 + 0.05), 0.92), M.rampa[2][3]), // ponta SATURADA
                com(deHsv(h + lado * 20d, 1d, 0.62), M.rampa[3][3])                    // casca, mais escura
        };
        double[] fa = misturar(base, branco, 0.6);   // faísca: TOM CLARO da cor
        // faisca gets 3 components, and carga is passed as null, so the tinted recipe has no
        // charge.
        return new AuraSilhuetaDivina(
                rampa,
                com(deHsv(h + lado * 26d, 1d, 0.24), M.vao[3]),
                com(deHsv(h + lado * 6d, c01(s), 1d), M.brilho[3]),
                com(misturar(base, branco, 0.40), M.aro[3]), com(misturar(base, branco, 0.62), M.contorno[3]), com(misturar(base, branco, 0.66), M.linha[3]), com(misturar(base, branco, 0.50), M.corCabelo[3]), com(misturar(base, branco, 0.55), M.particula[3]),
                M.lingua, M.fogo, M.luz, M.particulas, M.campo, M.calor, M.poca, M.brilhoCorpo, M.respira, M.coluna, M.cabelo,
                new float[]{(float) fa[0], (float) fa[1], (float) fa[2]},
                M.faiscas, M.faiscaModo, M.traco, M.borda, M.cauda,
                null,
                M.lobos, M.bandas, M.eletrico);
    }

    /**
     * A receita afinada: cada escala entra como multiplicador, 1 é a receita
     * crua (com tudo em 1 devolve esta mesma). {@code nucleo} escala o alfa da
     * base da rampa e do brilho; {@code linhaK} o alfa da linha e a largura da
     * borda; {@code altura}, {@code largura} e {@code velocidade} a língua;
     * {@code turbulencia} o {@code fogo[3]}; {@code brasas} e {@code glitter}
     * as partículas; {@code calorK} o calor.
     */
    public AuraSilhuetaDivina ajustada(float altura, float largura, float turbulencia,
                                       float velocidade, float nucleo, float glitter, float brasas,
                                       float linhaK, float calorK) {
        // This is an exact float comparison: any scale that is not exactly 1 builds a new recipe.
        if (altura == 1f && largura == 1f && turbulencia == 1f && velocidade == 1f && nucleo == 1f
                && glitter == 1f && brasas == 1f && linhaK == 1f && calorK == 1f) {
            return this;
        }
        // Only row 0 is cloned because only its alpha changes. Rows 1 to 3 stay shared with this.
        // Writing without the clone would alter this recipe, and PADRAO too when this is PADRAO,
        // because the arrays are public and shared.
        float[][] r = {this.rampa[0].clone(), this.rampa[1], this.rampa[2], this.rampa[3]};
        r[0][3] = this.rampa[0][3] * nucleo;
        // Cloned for the same reason: the array belongs to this recipe.
        float[] br = this.brilho.clone();
        br[3] = this.brilho[3] * nucleo;
        float[] li = this.linha.clone();
        li[3] = this.linha[3] * linhaK;
        float[] bo = this.borda.clone();
        bo[0] = this.borda[0] * linhaK;
        float[] ling = {this.lingua[0] * altura, this.lingua[1] * largura, this.lingua[2] * velocidade};
        float[] fo = {this.fogo[0], this.fogo[1], this.fogo[2], this.fogo[3] * turbulencia};
        // brasas scales slot 0, glitter scales slots 1 and 2, and slot 3 stays as is.
        float[] pa = {this.particulas[0] * brasas, this.particulas[1] * glitter, this.particulas[2] * glitter, this.particulas[3]};
        // The constructor runs each array through n again, so a non-finite product in an array
        // slot becomes PADRAO's value for that slot. calor is not filtered this way.
        return new AuraSilhuetaDivina(
                r, this.vao, br, this.aro, this.contorno, li, this.corCabelo, this.particula, ling, fo, this.luz, pa, this.campo,
                this.calor * calorK, this.poca, this.brilhoCorpo, this.respira, this.coluna, this.cabelo,
                this.faisca, this.faiscas, this.faiscaModo, this.traco, bo, this.cauda, this.carga,
                this.lobos, this.bandas, this.eletrico);
    }
}
