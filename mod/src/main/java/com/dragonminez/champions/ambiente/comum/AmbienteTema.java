package com.dragonminez.champions.ambiente.comum;

/**
 * Tema visual do ambiente: cores do ceu, cerracao, filtro e a lista de
 * camadas decorativas ativas.
 *
 * <p>Os temas ficam num registry global ({@link #porId}); {@link #HALLOWEEN},
 * {@link #NATAL} e {@link #ESPACO} sao registrados ja na carga da classe.</p>
 */
public final class AmbienteTema {

    // === Ceu ===
    public final float[] zenite;
    public final float[] meio;
    public final float[] horizonte;
    public final float[] brilho;
    public final float[] baixo;
    // === Ceu do DIA do tema ===
    public final float[] meioDia;
    public final float[] horizonteDia;

    public final float[] nevoa;
    public final float nevoaPerto, nevoaLonge;

    // Filtro de cor, vinheta e cores do raio e da nuvem.
    public final float[] filtro;
    public final float[] vinheta;
    public final float[] raio;
    public final float[] nuvem;

    // Camadas decorativas visiveis.
    public final boolean luaAbobora;
    public final boolean estrelas;
    public final boolean morcegos;
    public final boolean bruxa;
    public final boolean raios;
    public final boolean brasas;
    public final boolean folhas;
    public final boolean esporos;
    public final boolean fantasmas;

    /** Se e true, o id aceita parametros no formato {@code base:estilo}. */
    public final boolean parametros;

    /**
     * The arrays are kept by reference from the builder, so changing one of them after build also
     * changes the theme.
     */
    private AmbienteTema(Builder b) {
        this.id = b.id;
        this.zenite = b.zenite;
        this.meio = b.meio;
        this.horizonte = b.horizonte;
        this.brilho = b.brilho;
        this.baixo = b.baixo;
        this.meioDia = b.meioDia;
        this.horizonteDia = b.horizonteDia;
        this.nevoa = b.nevoa;
        this.filtro = b.filtro;
        this.vinheta = b.vinheta;
        this.raio = b.raio;
        this.nuvem = b.nuvem;
        this.nevoaPerto = b.nevoaPerto;
        this.nevoaLonge = b.nevoaLonge;
        this.luaAbobora = b.luaAbobora;
        this.estrelas = b.estrelas;
        this.morcegos = b.morcegos;
        this.bruxa = b.bruxa;
        this.raios = b.raios;
        this.brasas = b.brasas;
        this.folhas = b.folhas;
        this.esporos = b.esporos;
        this.fantasmas = b.fantasmas;
        this.parametros = b.parametros;
    }

    public final String id;

    // === Registry ===

    private static final java.util.Map<String, AmbienteTema> TEMAS = new java.util.LinkedHashMap<>();

    /** Registra (ou substitui, pelo id) um tema. Devolve o proprio tema. */
    public static AmbienteTema registrar(AmbienteTema tema) {
        synchronized (TEMAS) {
            // Keys are the builder's lowercased id, which matches the lowercased lookup in porId.
            // A second theme with the same id replaces the first.
            TEMAS.put(tema.id, tema);
        }
        return tema;
    }

    private static AmbienteTema registrar(Builder builder) {
        return registrar(builder.build());
    }

    /** Tema pelo id, ou null. Um id {@code base:param} so resolve se o tema
        base aceita parametros. */
    public static AmbienteTema porId(String id) {
        if (id == null) return null;
        // Trimming and lowercasing make " Halloween " resolve to halloween.
        String key = id.trim().toLowerCase(java.util.Locale.ROOT);
        synchronized (TEMAS) {
            AmbienteTema exato = TEMAS.get(key);
            if (exato != null) return exato;

            int colon = key.indexOf(':');
            // colon > 0 means an empty base such as ":x" never resolves. "espaco:azul" returns
            // ESPACO, while "natal:azul" returns null because natal takes no parameters.
            if (colon > 0) {
                AmbienteTema base = TEMAS.get(key.substring(0, colon).trim());
                if (base != null && base.parametros) return base;
            }
            return null;
        }
    }

    /** Id base sem parametros nem intensidade extras. */
    public static String base(String valor) {
        if (valor == null) return "";
        String semExtra = valor.trim().toLowerCase(java.util.Locale.ROOT);
        int colon = semExtra.indexOf(':');
        int atSigil = semExtra.indexOf('@');
        int fim = colon >= 0 ? colon : atSigil >= 0 ? atSigil : semExtra.length();
        return semExtra.substring(0, fim).trim();
    }

    /** Parametros normalizados apos {@code base:}. Vazio equivale ao estilo padrao. */
    public static String parametros(String valor) {
        if (valor == null) return "";
        String semExtra = valor.trim().toLowerCase(java.util.Locale.ROOT);
        int atSigil = semExtra.indexOf('@');
        // The intensity is cut off before the parameters are read, so "espaco: a b @0.5" gives
        // "ab".
        if (atSigil >= 0) {
            semExtra = semExtra.substring(0, atSigil);
        }
        int colon = semExtra.indexOf(':');
        if (colon < 0) return "";
        return semExtra.substring(colon + 1).replaceAll("\\s+", "");
    }

    /** Ids registrados, em ordem de registro. */
    public static java.util.Collection<String> ids() {
        synchronized (TEMAS) {
            // This returns a snapshot, so later registrations are not reflected in a list already
            // returned.
            return java.util.Collections.unmodifiableList(new java.util.ArrayList<>(TEMAS.keySet()));
        }
    }

    // === Valor composto ===

    /**
     * Tema + intensidade: o id ("halloween", ou {@code base:estilo} para temas
     * parametricos) e, opcionalmente, um {@code @X} com a intensidade 0..1 (ausente = 1,0).
     */
    public record Valor(String tema, float intensidade) {
        /** Nenhum efeito ativo. */
        public static final Valor NENHUM = new Valor("", 0f);

        /** True quando nenhum efeito fica ativo. */
        public boolean vazio() {
            return tema.isEmpty() || intensidade <= 0f;
        }
    }

    /**
     * Decodifica e valida um valor. Tema SEM {@code @X} vira intensidade 1,0.
     * ""/"none"/"off"/"nenhum" e ids nao registrados = NENHUM. A intensidade e
     * limitada a 0..1 (valores invalidos viram 1).
     */
    public static Valor analisar(String bruto) {
        if (bruto == null) return Valor.NENHUM;
        String idBruto = bruto.trim().toLowerCase(java.util.Locale.ROOT);
        if (idBruto.isEmpty() || idBruto.equals("none") || idBruto.equals("off")
                || idBruto.equals("nenhum")) {
            return Valor.NENHUM;
        }
        float valor = 1f;
        int sigil = idBruto.indexOf('@');
        if (sigil >= 0) {
            try {
                // An unparseable intensity keeps 1. For example, "halloween@abc" gives intensity
                // 1.
                valor = Float.parseFloat(idBruto.substring(sigil + 1).trim());
            } catch (NumberFormatException ignored) {
            }
            idBruto = idBruto.substring(0, sigil).trim();
        }
        // A value like "1e999" parses to Infinity and falls back to 1. After clamping, "@2" gives
        // 1 and "@-1" gives 0.
        if (!Float.isFinite(valor)) valor = 1f;
        valor = Math.max(0f, Math.min(1f, valor));
        AmbienteTema tema = porId(idBruto);
        // Intensity 0 turns even a registered theme into NENHUM.
        if (tema == null || valor <= 0f) {
            return Valor.NENHUM;
        }
        // Estilo so pra temas parametricos.
        String val = tema.parametros ? parametros(idBruto) : "";
        String out = val.isEmpty() ? tema.id : tema.id + ":" + val;
        // Se o id com estilo passar do limite, volta pro id simples.
        if (out.length() > MAX_VALOR) out = tema.id;
        return new Valor(out, valor);
    }

    /** Tamanho maximo do id composto em {@link Valor}. */
    public static final int MAX_VALOR = 64;

    // === Builder ===

    public static final class Builder {
        final String id;
        float[] zenite, meio, horizonte, brilho, baixo, meioDia, horizonteDia, nevoa, filtro, vinheta, raio, nuvem;
        /**
         * These distances apply when nevoa is never called.
         */
        float nevoaPerto = 0.05f, nevoaLonge = 0.7f;
        boolean luaAbobora, estrelas, morcegos, bruxa, raios, brasas, folhas, esporos, fantasmas, parametros;

        /** id: identificador curto (ex: "halloween"), guardado em minusculas. */
        public Builder(String id) {
            // Locale.ROOT keeps the lowercasing independent of the system locale.
            this.id = id.toLowerCase(java.util.Locale.ROOT);
        }

        /** Cores do ceu. Tambem define o ceu do dia como padrao, se ele ainda
            nao foi definido. */
        public Builder ceu(float[] zenite, float[] meio, float[] horizonte,
                           float[] brilho, float[] baixo) {
            this.zenite = zenite;
            this.meio = meio;
            this.horizonte = horizonte;
            this.brilho = brilho;
            this.baixo = baixo;
            // ceu only fills day colors that are still unset, so dia works whether it is called
            // before or after ceu.
            if (this.meioDia == null) this.meioDia = meio;
            if (this.horizonteDia == null) this.horizonteDia = horizonte;
            return this;
        }

        /** Cores do ceu no dia do tema. */
        public Builder dia(float[] meioDia, float[] horizonteDia) {
            this.meioDia = meioDia;
            this.horizonteDia = horizonteDia;
            return this;
        }

        /** Cor e distancias da cerracao. */
        public Builder nevoa(float[] cor, float perto, float longe) {
            this.nevoa = cor;
            this.nevoaPerto = perto;
            this.nevoaLonge = longe;
            return this;
        }

        /** Filtro de cor, vinheta e cores do raio/nuvem. */
        public Builder filtro(float[] tint, float[] vinheta, float[] raio, float[] nuvem) {
            this.filtro = tint;
            this.vinheta = vinheta;
            this.raio = raio;
            this.nuvem = nuvem;
            return this;
        }

        /**
         * Quais camadas decorativas ficam ativas:
         * lua, estrelas, morcego, bruxa, raio, fogo, folha, cogumelo, horda.
         */
        public Builder camadas(boolean lua, boolean estrelas, boolean morcego, boolean bruxa,
                               boolean raio, boolean fogo, boolean folha, boolean cogumelo,
                               boolean horda) {
            this.luaAbobora = lua;
            this.estrelas = estrelas;
            this.morcegos = morcego;
            this.bruxa = bruxa;
            this.raios = raio;
            this.brasas = fogo;
            this.folhas = folha;
            this.esporos = cogumelo;
            this.fantasmas = horda;
            return this;
        }

        /** Marca o id como parametrico ({@code tema:param}). */
        public Builder parametros() {
            this.parametros = true;
            return this;
        }

        public AmbienteTema build() {
            return new AmbienteTema(this);
        }
    }

    /** Cor empacotada (0xRRGGBB) em floats {@code [r,g,b]} 0..1. */
    public static float[] rgb(int hex) {
        // Bits above the low 24 are ignored. For example, 0xD8641C gives 216/255, 100/255 and
        // 28/255, about 0.847, 0.392 and 0.110.
        return new float[]{
                ((hex >> 16) & 0xFF) / 255f,
                ((hex >> 8) & 0xFF) / 255f,
                (hex & 0xFF) / 255f
        };
    }

    // === Temas registrados ===

    /** Halloween: todas as camadas ativas. */
    public static final AmbienteTema HALLOWEEN = registrar(new Builder("halloween")
            .ceu(rgb(0x0A0414), rgb(0x24103F), rgb(0x5B2558), rgb(0xD8641C), rgb(0x12081C))
            .dia(rgb(0x3A1B66), rgb(0x8A3F6A))
            .nevoa(rgb(0x4A2350), 0.04f, 0.66f)
            .filtro(new float[]{0.80f, 0.68f, 0.96f},
                    rgb(0x2A0838), rgb(0xB070FF), rgb(0x3D2056))
            .camadas(true, true, true, true, true, true, true, true, true));

    /** Natal: ceu azul-noite, sem camadas. */
    public static final AmbienteTema NATAL = registrar(new Builder("natal")
            .ceu(rgb(0x050B22), rgb(0x10244E), rgb(0x2F5488), rgb(0x9CC4EF), rgb(0x070D1C))
            .dia(rgb(0x93B5DD), rgb(0xDCE8F4))
            .nevoa(rgb(0x1B2F55), 0.10f, 0.95f)
            .filtro(new float[]{0.92f, 0.96f, 1.06f},
                    rgb(0x0A1734), rgb(0xD8ECFF), rgb(0x2A3F66))
            .camadas(false, false, false, false, false, false,
                    false, false, false));

    /** Espaco: cores quase pretas, filtro neutro, sem camadas; aceita parametros. */
    public static final AmbienteTema ESPACO = registrar(new Builder("espaco")
            .ceu(rgb(0x010205), rgb(0x02040A), rgb(0x03060D), rgb(0x000000), rgb(0x010204))
            .nevoa(rgb(0x03050A), 0.55f, 1.00f)
            .filtro(new float[]{1f, 1f, 1f}, rgb(0x000000), rgb(0x000000), rgb(0x000000))
            .camadas(false, false, false, false, false, false, false, false, false)
            .parametros());
}
