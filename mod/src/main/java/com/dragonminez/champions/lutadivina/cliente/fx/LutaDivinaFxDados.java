package com.dragonminez.champions.lutadivina.cliente.fx;

import com.dragonminez.champions.lutadivina.LutaDivinaDados;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LutaDivinaFxDados {

    /* tipos de efeito, na ordem de TIPOS */
    public static final int RASTRO  = 0;
    public static final int IMPACTO = 1;
    public static final int ANEL    = 2;
    public static final int ONDA    = 3;
    public static final int CLARAO  = 4;
    public static final int BRILHO  = 5;
    public static final int N_TIPOS = 6;
    public static final String[] TIPOS = {"rastro", "impacto", "anel", "onda", "clarao", "brilho"};

    /* planos dos anéis e ondas */
    public static final int PLANO_GOLPE      = 0; // direção do golpe
    public static final int PLANO_HORIZONTAL = 1; // paralelo ao solo
    public static final int PLANO_CHAO       = 2; // deitado no chão

    /** Cabeça: meio dos ombros, um pouco acima. */
    public static final int MEMBRO_CABECA   = -2;
    /** Sem membro do modelo: usa o ponto fixo do efeito ou o peito. */
    public static final int MEMBRO_NENHUM   = -1;
    /** Centro do peito, quando o efeito não tem ponto fixo. */
    static final double[] PONTO_PEITO = {0.55, 1.3, 0.0};
    /** Quanto a cabeça fica acima do meio dos ombros. */
    public static final double CABECA_ACIMA   = 0.3;
    /** Abaixo desta altura o anel deita no chão. */
    static final double RENTE_AO_CHAO = 0.45;

    /* formas: os tipos mais a escrita e as faíscas */
    public static final int F_RASTRO  = 0;
    public static final int F_IMPACTO = 1;
    public static final int F_ANEL    = 2;
    public static final int F_ONDA    = 3;
    public static final int F_CLARAO  = 4;
    public static final int F_BRILHO  = 5;
    public static final int F_ESCRITA  = 6;
    public static final int F_FAISCAS  = 7;

    /* vida da escrita */
    public static final double ESCRITA_VIDA_MS = 1200.0;

    /* cores quente e fria */
    public static final String COR_QUENTE = "brasa";
    public static final String COR_FRIA   = "enxofre";

    /* limites do raio do círculo da escrita */
    public static final double CIRCULO_MIN = 0.3;
    public static final double CIRCULO_MAX = 0.9;


    /** Um brilho com esta cor vira faíscas. */
    public static final String COR_FAISCAS = "ki";

    /* largura e espaço dos fios */
    public static final double FIO_LARGURA = 0.36;
    public static final double FIO_ESPACO  = 0.42;

    /** Desvio do fio {@code n}, centrado no meio dos fios. */
    public static double desvioDoFio(int n, int fios) {
        // Offsets are symmetric around the middle thread, 2·FIO_ESPACO = 0.84 apart. With fios =
        // 3, n = 0, 1, 2 gives −0.84, 0, 0.84. With fios ≤ 1, n = 0 gives 0.
        double ate = (Math.max(1, fios) - 1) * 0.5;
        return (n - ate) * FIO_ESPACO * 2.0;
    }

    /** Traço que as mãos escrevem no ar. */
    public static final class Escreve {
        /** Índices dos pontos que escrevem. */
        public final int[] membros;
        /** Início e fim da escrita, em ms. */
        public final double deMs, ateMs;
        /** Se a escrita é um círculo. */
        public final boolean circulo;
        public final double[] centro;
        public final double raio;
        public final double angulo0;
        /** Sentido do giro: +1 ou -1. */
        public final double sentido;

        Escreve(int[] membros, double deMs, double ateMs, boolean circulo,
                double[] centro, double raio, double angulo0, double sentido) {
            this.membros = membros;
            this.deMs = deMs;
            this.ateMs = ateMs;
            this.circulo = circulo;
            this.centro = centro;
            this.raio = raio;
            this.angulo0 = angulo0;
            this.sentido = sentido;
        }

        /** {@code t} em [0,1] ao longo do círculo, no plano (y, z) do modelo. */
        public void pontoDoCirculo(double t, double[] saida) {
            // t is clamped to [0,1], so one full turn is 2π in the direction of sentido. For
            // example, t = 0.25 with sentido = -1 gives angulo0 − π/2.
            double ang = angulo0 + sentido * 2.0 * Math.PI * Math.max(0.0, Math.min(1.0, t));
            saida[0] = centro[0];
            // Sine goes on y and cosine on z, matching the atan2(y, z) that sets angulo0 in
            // escreve(). Swapping them would start the circle at the wrong point.
            saida[1] = centro[1] + raio * Math.sin(ang);
            saida[2] = centro[2] + raio * Math.cos(ang);
        }
    }

    /** Um efeito do clipe. */
    public static final class Efeito {
        public final int tipo;
        /**
         * Índices dos membros onde nasce: ponto do modelo, {@link #MEMBRO_CABECA} ou
         * {@link #MEMBRO_NENHUM}.
         */
        public final int[] membros;
        /** Nomes dos membros, como no JSON. */
        public final String[] nomes;
        public final double tMs, ateMs;
        public final String cor;
        public final double escala;
        /** {@link #PLANO_GOLPE}, {@link #PLANO_HORIZONTAL} ou {@link #PLANO_CHAO}. */
        public final int plano;
        /** Ponto do golpe, quando algum membro não é do modelo; pode ser {@code null}. */
        public final double[] fixo;
        /** Quantidade de fios. 1 = um só, centrado onde nasce. */
        public final int fios;
        /** Nome da cor do miolo na paleta, quando o efeito tem. */
        public final String miolo;
        /** Rastro dentro da escrita do clipe. */
        public final boolean escrita;

        Efeito(int tipo, int[] membros, String[] nomes, double tMs, double ateMs,
               String cor, double escala, int plano, double[] fixo, int fios,
               String miolo, boolean escrita) {
            this.tipo   = tipo;
            this.membros = membros;
            this.nomes  = nomes;
            this.tMs    = tMs;
            this.ateMs  = ateMs;
            this.cor    = cor;
            this.escala = escala;
            this.plano  = plano;
            this.fixo   = fixo;
            // At least one thread, even for zero or negative input.
            this.fios   = Math.max(1, fios);
            this.miolo  = miolo;
            this.escrita = escrita;
        }

        /** Forma a desenhar: {@link #F_ESCRITA}, {@link #F_FAISCAS} ou o tipo. */
        public int forma() {
            // Writing wins over sparks. A glow inside the writing is still drawn as writing.
            if (escrita) return F_ESCRITA;
            if (tipo == BRILHO && COR_FAISCAS.equals(cor)) return F_FAISCAS;
            return tipo;
        }

        /** Rastro e brilho duram. */
        public boolean dura() { return tipo == RASTRO || tipo == BRILHO; }

        @Override public String toString() { return TIPOS[tipo] + "@" + tMs; }
    }

    /** Um clipe com seus efeitos. */
    public static final class Clipe {
        public final String clipe;
        /** Nome da paleta. */
        public final String paleta;
        public final String estilo;
        public final boolean forte;
        public final double duracaoMs;
        public final Efeito[] efeitos;
        /** Traço no ar; {@code null} quando não escreve. */
        public final Escreve escreve;

        Clipe(String clipe, String paleta, String estilo, boolean forte, double duracaoMs,
              Efeito[] efeitos, Escreve escreve) {
            this.clipe = clipe;
            this.paleta = paleta;
            this.estilo = estilo;
            this.forte = forte;
            this.duracaoMs = duracaoMs;
            this.efeitos = efeitos;
            this.escreve = escreve;
        }
    }

    /* parâmetros lidos de efeitos.json → tipos */
    public final double tickMs;
    public final double rastroVidaMs;
    public final double largMao, largPe, largJoelho, largCauda;
    public final double impactoLeve, impactoForte, impactoVidaMs;
    public final double impactoSobeMs, impactoK;
    public final double anelDe, anelAte, anelEspessura, anelVidaMs;
    public final double ondaDe, ondaAte, ondaVidaMs;
    public final double claraoTamanho, claraoVidaMs;
    public final double brilhoRaio, brilhoHz, brilhoAmp;

    public final Map<String, Clipe> clipes;
    /** paleta → (nome da cor → RGB). */
    public final Map<String, Map<String, float[]>> paletas;
    /** Estilo de arma → {@code tranco}. */
    public final Map<String, String> trancoDoEstilo;
    /** Clipe → estilo de arma que o cita. */
    public final Map<String, String> estiloDoClipe;

    private final LutaDivinaDados dados;

    private static volatile LutaDivinaFxDados atual;

    public static LutaDivinaFxDados atual() {
        LutaDivinaDados d = LutaDivinaDados.atual();
        LutaDivinaFxDados a = atual;
        // The cache is keyed on the identity of the current LutaDivinaDados, so a new data
        // instance forces a rebuild. Two threads may each build one at the same moment; the last
        // write is the one kept.
        if (a == null || a.dados != d) atual = a = new LutaDivinaFxDados(d);
        return a;
    }

    public static LutaDivinaFxDados de(LutaDivinaDados dados) {
        return new LutaDivinaFxDados(dados);
    }

    public LutaDivinaDados dados() { return dados; }

    public Clipe clipe(String id) { return id == null ? null : clipes.get(id); }

    /** Cor da paleta; cai em "rastro" e depois em branco. */
    public float[] cor(String paleta, String nome) {
        Map<String, float[]> p = paleta == null ? null : paletas.get(paleta);
        if (p == null) return BRANCO;
        float[] c = nome == null ? null : p.get(nome);
        // A missing colour falls back to the palette's "rastro" and then to white. An unknown
        // palette goes straight to white.
        if (c == null) c = p.get("rastro");
        return c == null ? BRANCO : c;
    }

    /**
     * cor() and miolo() return this array and the stored palette arrays themselves. Writing into a
     * returned array changes them for every caller.
     */
    public static final float[] BRANCO = {1, 1, 1};

    /* passo da amostragem do traço da escrita */
    private static final double K_AMOSTRA_MS = 25.0;

    /** Paleta da forma do estilo, se existir. */
    public String paletaDoEstilo(String estilo) {
        LutaDivinaDados.Forma f = dados.formaDoEstilo(estilo);
        if (f == null) return null;
        // Strips the "divino_" prefix to get the palette name. Returns null when no palette has
        // that name.
        String s = f.id.startsWith("divino_") ? f.id.substring("divino_".length()) : f.id;
        return paletas.containsKey(s) ? s : null;
    }

    public double largura(String membro) {
        if (membro == null)                                return largMao;
        // Prefixes are tested in this order. A null name or a name that matches no prefix gets the
        // hand width.
        if (membro.startsWith("pe") || membro.startsWith("quadril")) return largPe;
        if (membro.startsWith("joelho"))                   return largJoelho;
        if (membro.startsWith("cauda"))                    return largCauda;
        return largMao;
    }

    /**
     * Ponto do membro no instante; sem membro do modelo, o ponto fixo do efeito ou o peito.
     *
     * @return {@code false} se o membro não tem ponto naquele instante.
     */
    public boolean ponto(String modelo, Efeito e, int membro, double tMs, double[] saida) {
        if (membro >= 0) return dados.ponto(modelo, membro, tMs, saida);
        /* cabeça: meio dos ombros, erguido de CABECA_ACIMA */
        if (membro == MEMBRO_CABECA) {
            int ombroD = dados.indicePonto("ombro_d");
            int ombroE = dados.indicePonto("ombro_e");
            if (!dados.ponto(modelo, ombroD, tMs, saida)) return false;
            // Keeps the right shoulder's three coordinates, because the next call writes the left
            // shoulder into the same array.
            double x = saida[0], z = saida[1], y = saida[2];
            if (!dados.ponto(modelo, ombroE, tMs, saida)) return false;
            saida[0] = (saida[0] + x) * 0.5;
            // Index 1 is the height, so only it is raised by CABECA_ACIMA above the shoulders'
            // midpoint.
            saida[1] = (saida[1] + z) * 0.5 + CABECA_ACIMA;
            saida[2] = (saida[2] + y) * 0.5;
            return true;
        }
        /* sem membro: ponto fixo do efeito, ou o peito */
        double[] f = (e == null || e.fixo == null) ? PONTO_PEITO : e.fixo;
        saida[0] = f[0]; saida[1] = f[1]; saida[2] = f[2];
        return true;
    }

    /* ===== carga ===== */

    /** Anota, para cada clipe citado na árvore, o estilo da arma; o primeiro achado vale. */
    private static void clipesDe(JsonElement no, String estilo, Map<String, String> dentro) {
        if (no == null) return;
        if (no.isJsonArray()) {
            for (JsonElement i : no.getAsJsonArray()) clipesDe(i, estilo, dentro);
            return;
        }
        if (!no.isJsonObject()) return;
        for (Map.Entry<String, JsonElement> e : no.getAsJsonObject().entrySet()) {
            // Only a primitive "clipe" value is recorded. Any other value under that key is walked
            // like a subtree.
            if ("clipe".equals(e.getKey()) && e.getValue().isJsonPrimitive())
                dentro.putIfAbsent(e.getValue().getAsString(), estilo);
            else
                clipesDe(e.getValue(), estilo, dentro);
        }
    }

    /** Percorre a árvore do estilo e monta cada clipe com efeitos; o primeiro achado vale. */
    private void varrer(JsonElement no, String estilo, String por, JsonObject meta,
                        Map<String, Clipe> dentro) {
        if (no == null) return;
        if (no.isJsonArray()) {
            for (JsonElement i : no.getAsJsonArray()) varrer(i, estilo, por, meta, dentro);
            return;
        }
        if (!no.isJsonObject()) return;
        JsonObject o = no.getAsJsonObject();
        if (o.has("clipe") && o.get("clipe").isJsonPrimitive()
                && o.has("efeitos") && o.get("efeitos").isJsonArray()) {
            String id = o.get("clipe").getAsString();
            // The first occurrence of an id wins. One with an empty "efeitos" array is skipped, so
            // a later occurrence can still provide it.
            if (!dentro.containsKey(id) && o.getAsJsonArray("efeitos").size() > 0) {
                /* sem paleta para a forma do estilo, vale a forma dos metadados do clipe */
                String forma = por;
                // The form taken from the style name is kept while it has a palette. Otherwise the
                // metadata "forma" of the clip is used, if there is one.
                if (!paletas.containsKey(forma)) {
                    JsonObject m = meta == null ? null : obj(meta.get(id));
                    if (m != null && m.has("forma") && m.get("forma").isJsonPrimitive())
                        forma = m.get("forma").getAsString();
                }
                Clipe c = clipe(id, o, forma, estilo, meta, false);
                if (c != null) dentro.put(id, c);
            }
        }
        // Recurses into every child, including inside a matched clip, but never into "efeitos", so
        // effect objects are not taken as clips.
        for (Map.Entry<String, JsonElement> e : o.entrySet())
            if (!"efeitos".equals(e.getKey())) varrer(e.getValue(), estilo, por, meta, dentro);
    }

    /**
     * @param nofinal clipe vindo só dos metadados, fora da varredura dos estilos.
     */
    private Clipe clipe(String id, JsonObject o, String forma, String estilo,
                        JsonObject meta, boolean nofinal) {
        List<Efeito> bruto = new ArrayList<>();
        JsonObject my = meta == null ? null : obj(meta.get(id));
        Escreve escreve = escreve(id, o, my);
        for (JsonElement ee : o.getAsJsonArray("efeitos")) {
            JsonObject e = obj(ee);
            if (e == null || !e.has("tipo")) continue;
            int tipo = indice(e.get("tipo").getAsString());
            if (tipo < 0) continue;
            /* tempos em ms, ou em ticks */
            double t = e.has("tMs") && e.get("tMs").isJsonPrimitive() ? e.get("tMs").getAsDouble()
                    : num(e, "t", 0) * tickMs;
            // An "ateMs" field wins. The tick field "ate" is used only when "ateMs" is absent,
            // except for metadata-only clips (nofinal), where a non-numeric "ateMs" still lets
            // "ate" through. Example: ate = 6 ticks at 50 ms gives 300 ms.
            double ate = e.has("ateMs") && e.get("ateMs").isJsonPrimitive()
                    ? e.get("ateMs").getAsDouble()
                    : (e.has("ate") && e.get("ate").isJsonPrimitive() && (nofinal || !e.has("ateMs"))
                       ? e.get("ate").getAsDouble() * tickMs : Double.NaN);
            // Written as !(ate > t) so that NaN and any end not after the start both become NaN,
            // meaning "no end".
            if (!(ate > t)) ate = Double.NaN;
            List<String> nomes = new ArrayList<>();
            if (e.has("membros") && e.get("membros").isJsonArray())
                for (JsonElement m : e.getAsJsonArray("membros")) nomes.add(m.getAsString());
            else if (e.has("membro") && e.get("membro").isJsonPrimitive())
                nomes.add(e.get("membro").getAsString());
            // At least one slot. A missing list or single member leaves MEMBRO_NENHUM, which later
            // pulls the strike point from the metadata.
            int[] membros = new int[Math.max(1, nomes.size())];
            String[] nmb = new String[membros.length];
            if (nomes.isEmpty()) { membros[0] = MEMBRO_NENHUM; nmb[0] = null; }
            for (int i = 0; i < nomes.size(); i++) {
                nmb[i] = nomes.get(i);
                int idx = dados.indicePonto(nomes.get(i));
                // Names that are not model points become MEMBRO_NENHUM, except "cabeca", which
                // gets MEMBRO_CABECA.
                membros[i] = idx >= 0 ? idx
                        : ("cabeca".equals(nomes.get(i)) ? MEMBRO_CABECA : MEMBRO_NENHUM);
            }
            /* ponto do golpe, quando algum membro não é do modelo */
            double[] golpe = null;
            // The strike point is looked up only if some member has no model point. It is the
            // contact nearest to t, and may be null when there are no strikes.
            for (int i : membros) if (i == MEMBRO_NENHUM) { golpe = pontoDoGolpe(my, t); break; }
            String cor = e.has("cor") && e.get("cor").isJsonPrimitive()
                    ? e.get("cor").getAsString()
                    : (TIPOS[tipo].equals("rastro") ? "rastro" : "clarao");
            double escala = num(e, "escala", 1.0);
            String nota = e.has("nota") && e.get("nota").isJsonPrimitive() ? e.get("nota").getAsString() : null;
            /* altura onde nasce, para escolher o plano */
            double alturaPlano = Double.NaN;
            double[] tmp = new double[3];
            // Only the first member decides the height. MEMBRO_NENHUM skips ponto() here, which
            // would return the chest, and uses the strike point instead. With neither, the height
            // stays NaN and plano() will not lay a ring down by height.
            if (membros[0] != MEMBRO_NENHUM && ponto(id, null, membros[0], t, tmp)) alturaPlano = tmp[1];
            else if (golpe != null) alturaPlano = golpe[1];
            int fios = (int) Math.round(num(e, "fios", 1));
            String miolo = e.has("miolo") && e.get("miolo").isJsonPrimitive()
                    ? e.get("miolo").getAsString() : null;
            // A trail belongs to the writing only if its first member writes and its span overlaps
            // [deMs, ateMs], with 1 ms of slack on each side. With no end, only tMs is tested.
            boolean escreve1 = tipo == RASTRO && escreve != null && contem(escreve.membros, membros[0])
                    && t < escreve.ateMs + 1.0 && (Double.isNaN(ate) ? t : ate) > escreve.deMs - 1.0;
            // A zero or negative scale becomes 1.0.
            bruto.add(new Efeito(tipo, membros, nmb, t, ate, cor, escala > 0 ? escala : 1.0,
                    plano(tipo, nota, alturaPlano), golpe, fios, miolo, escreve1));
        }
        if (bruto.isEmpty()) return null;
        // List.sort is stable, so effects with the same tMs keep their JSON order.
        bruto.sort((a, b) -> Double.compare(a.tMs, b.tMs));
        boolean forte = o.has("forte") && o.get("forte").isJsonPrimitive()
                && o.get("forte").getAsBoolean();
        double dur = o.has("duracaoMs") && o.get("duracaoMs").isJsonPrimitive()
                ? o.get("duracaoMs").getAsDouble()
                : dados.duracoes.getOrDefault(id, 0.0);
        double fim = 0;
        for (Efeito e : bruto) fim = Math.max(fim, Double.isNaN(e.ateMs) ? e.tMs : e.ateMs);
        // Duration comes from duracaoMs, then from dados.duracoes, then from the last end plus 100
        // ms. For example, a last effect ending at 600 ms gives 700 ms. The negated test also
        // replaces NaN.
        if (!(dur > 0)) dur = fim + 100.0;
        return new Clipe(id, forma, estilo, forte, dur, bruto.toArray(new Efeito[0]), escreve);
    }

    private static boolean contem(int[] membros, int m) {
        for (int i : membros) if (i == m) return true;
        return false;
    }

    /** @return {@code null} quando o clipe não escreve. */
    private Escreve escreve(String id, JsonObject o, JsonObject my) {
        JsonObject e = obj(o.get("escreve"));
        if (e == null && my != null) e = obj(my.get("escreve"));
        if (e == null) return null;

        List<String> nomes = new ArrayList<>();
        if (e.has("maos") && e.get("maos").isJsonArray())
            for (JsonElement n : e.getAsJsonArray("maos")) nomes.add(n.getAsString());
        if (e.has("mao") && e.get("mao").isJsonPrimitive()) nomes.add(e.get("mao").getAsString());
        List<Integer> membros = new ArrayList<>();
        int me = dados.indicePonto("mao_e"), md = dados.indicePonto("mao_d");
        for (String n : nomes) {
            String s = n.toLowerCase(Locale.ROOT);
            // "ambas"/"both" adds both hands, and left/right are accepted in English or
            // Portuguese. Any name that is itself a point is added as well. Duplicates are dropped
            // and the order of first appearance is kept.
            boolean ambas = s.equals("ambas") || s.equals("both");
            if ((ambas || s.equals("left") || s.equals("esquerda")) && me >= 0 && !membros.contains(me))
                membros.add(me);
            if ((ambas || s.equals("right") || s.equals("direita")) && md >= 0 && !membros.contains(md))
                membros.add(md);
            // Looked up with the original case, not the lowercased copy.
            int x = dados.indicePonto(n);
            if (x >= 0 && !membros.contains(x)) membros.add(x);
        }
        // With no usable hand the clip does not write.
        if (membros.isEmpty()) return null;
        int[] m = new int[membros.size()];
        for (int i = 0; i < m.length; i++) m[i] = membros.get(i);

        /* tempos em ms, ou em ticks */
        double de = e.has("deMs") ? num(e, "deMs", 0.0) : num(e, "de", 0.0) * tickMs;
        double ate = e.has("ateMs") ? num(e, "ateMs", de) : num(e, "ate", 0.0) * tickMs;
        boolean circulo = e.has("circulo") && e.get("circulo").isJsonPrimitive()
                && e.get("circulo").getAsBoolean();

        /* amostra o traço de cada membro a cada K_AMOSTRA_MS */
        List<double[]> pts = new ArrayList<>();
        for (int mb : m)
            for (double t = de; t <= ate + 1e-6; t += K_AMOSTRA_MS) {
                double[] p = new double[3];
                if (dados.ponto(id, mb, t, p)) pts.add(p);
            }

        double[] centro = new double[3];
        double raio = ajusteDoCirculo(pts, centro);
        /* raio limitado a [CIRCULO_MIN, CIRCULO_MAX]; CIRCULO_MIN sem traço */
        if (pts.isEmpty() || Double.isNaN(raio)) raio = CIRCULO_MIN;
        else raio = Math.max(CIRCULO_MIN, Math.min(CIRCULO_MAX, raio));

        /* o círculo começa no ângulo do primeiro ponto */
        double angulo0 = pts.isEmpty() ? 0.0
                : Math.atan2(pts.get(0)[1] - centro[1], pts.get(0)[2] - centro[2]);

        /* sentido pelo sinal da área varrida em volta do centro */
        double soma = 0;
        // Twice the signed area swept around the centre over consecutive samples. It includes the
        // jump from one member's last sample to the next member's first. A zero sum gives +1.
        for (int i = 0; i + 1 < pts.size(); i++) {
            double[] a = pts.get(i), b = pts.get(i + 1);
            soma += (a[2] - centro[2]) * (b[1] - centro[1]) - (a[1] - centro[1]) * (b[2] - centro[2]);
        }
        double sentido = soma < 0 ? -1 : 1;
        // The end is never before the start, so ateMs ≥ deMs.
        return new Escreve(m, de, Math.max(de, ate), circulo, centro, raio, angulo0, sentido);
    }

    /**
     * Encaixe algébrico (Kåsa) de um círculo aos pontos no plano (y, z).
     *
     * @param centro saída: a média dos pontos, com y e z movidos ao centro do círculo
     * @return o raio; {@code NaN} sem pontos; a distância média ao centro com menos de três
     *         pontos ou quando o encaixe falha
     */
    public static double ajusteDoCirculo(List<double[]> p, double[] centro) {
        centro[0] = centro[1] = centro[2] = 0;
        int n = p.size();
        if (n == 0) return Double.NaN;
        // The mean of all three coordinates. x (index 0) stays at the mean even after a successful
        // fit.
        for (double[] q : p) for (int i = 0; i < 3; i++) centro[i] += q[i] / n;
        double sobra = 0;
        // The mean distance to the mean point in (y, z). This is the fallback radius for every
        // case below that does not fit.
        for (double[] q : p) sobra += Math.hypot(q[1] - centro[1], q[2] - centro[2]) / n;
        if (n < 3) return sobra; // two points draw a line, not an arc — no centre to trust
        /* x² + y² + C·x + D·y + E = 0, com x = z − cz, y = y − cy; raio = √(−E + (C² + D²)/4) */
        double sxx = 0, sxy = 0, syy = 0, sx = 0, sy = 0, sxz = 0, syz = 0, sz = 0;
        for (double[] q : p) {
            // Coordinates centred on the mean keep the sums small. Here x is the model's z and y
            // is the model's y.
            double x = q[2] - centro[2], y = q[1] - centro[1];
            double z = x * x + y * y;
            sxx += x * x; sxy += x * y; syy += y * y;
            sx  += x;     sy  += y;     sz  += z;
            sxz += x * z; syz += y * z;
        }
        /* A = [[Σxx,Σxy,Σx],[Σxy,Σyy,Σy],[Σx,Σy,n]] · (C,D,E) = (−Σxz,−Σyz,−Σz) */
        double a11 = sxx, a12 = sxy, a13 = sx;
        double a21 = sxy, a22 = syy, a23 = sy;
        double a31 = sx,  a32 = sy,  a33 = n;
        double b1 = -sxz, b2 = -syz, b3 = -sz;
        /* determinante quase nulo: pontos alinhados não definem círculo */
        double det = a11 * (a22 * a33 - a23 * a32) - a12 * (a21 * a33 - a23 * a31)
                   + a13 * (a21 * a32 - a22 * a31);
        // A relative threshold, scaled by the product of the diagonal and floored at 1e-12, so the
        // test does not depend on the size of the motion.
        double esc = Math.max(1e-12, a11 * a22 * a33);
        if (!(Math.abs(det) > 1e-9 * esc)) return sobra;
        /* Cramer */
        double c = (b1 * (a22 * a33 - a23 * a32) - a12 * (b2 * a33 - a23 * b3)
                  + a13 * (b2 * a32 - a22 * b3)) / det;
        double d = (a11 * (b2 * a33 - a23 * b3) - b1 * (a21 * a33 - a23 * a31)
                  + a13 * (a21 * b3 - b2 * a31)) / det;
        double e = (a11 * (a22 * b3 - b2 * a32) - a12 * (a21 * b3 - b2 * a31)
                  + b1 * (a21 * a32 - a22 * a31)) / det;
        // Centre offset (−C/2, −D/2), r² = cz² + cy² − E. Points on a unit circle around their
        // mean give C = D = 0 and E = −1, so r = 1.
        double cz = -c / 2.0, cy = -d / 2.0;
        double r2 = cz * cz + cy * cy - e;
        if (!(r2 > 0) || !Double.isFinite(r2)) return sobra;
        // The centre is moved only when the fit succeeds. On every fallback it stays at the mean.
        centro[2] += cz; /* volta às coordenadas do modelo */
        centro[1] += cy;
        return Math.sqrt(r2);
    }

    /**
     * Miolo do efeito: a cor do miolo do efeito, depois a cor + "Miolo", depois
     * {@code rastroMiolo}; nunca {@code null}.
     */
    public float[] miolo(String paleta, Efeito e) {
        Map<String, float[]> p = paleta == null ? null : paletas.get(paleta);
        if (p == null) return BRANCO;
        // Order: the effect's own core colour, then cor + "Miolo", then "rastroMiolo", then
        // "rastro", then white.
        if (e != null && e.miolo != null && p.containsKey(e.miolo)) return p.get(e.miolo);
        if (e != null && e.cor != null && p.containsKey(e.cor + "Miolo"))
            return p.get(e.cor + "Miolo");
        return cor(paleta, "rastroMiolo");
    }

    /** Ponto do golpe cujo contato é o mais perto de {@code tMs}, ou {@code null}. */
    private double[] pontoDoGolpe(JsonObject meta, double tMs) {
        JsonArray golpes = meta == null ? null
                : (meta.has("golpes") && meta.get("golpes").isJsonArray()
                   ? meta.getAsJsonArray("golpes") : null);
        double[] melhor = null;
        double melhorDt = Double.MAX_VALUE;
        if (golpes != null) for (JsonElement g : golpes) {
            JsonObject go = obj(g);
            if (go == null || !go.has("ponto") || !go.get("ponto").isJsonArray()) continue;
            // "contatoMs" is in ms, otherwise "ct" is in ticks. A strike with neither counts as
            // contact at 0 ms.
            double ct = num(go, "contatoMs", num(go, "ct", 0) * tickMs);
            JsonArray pt = go.getAsJsonArray("ponto");
            // Strike points with fewer than three coordinates are ignored.
            if (pt.size() < 3) continue;
            // A strict comparison, so on a tie the earlier strike in the array is kept.
            if (Math.abs(ct - tMs) < melhorDt) {
                melhorDt = Math.abs(ct - tMs);
                melhor = new double[] {pt.get(0).getAsDouble(), pt.get(1).getAsDouble(),
                        pt.get(2).getAsDouble()};
            }
        }
        return melhor;
    }

    /**
     * Plano do anel ou da onda pela nota; sem nota que decida, o anel baixo deita no chão.
     */
    public static int plano(int tipo, String nota, double y) {
        // Only rings and waves choose a plane. Every other type always gets PLANO_GOLPE.
        if (tipo != ANEL && tipo != ONDA) return PLANO_GOLPE;   // os outros não giram
        String n = nota == null ? "" : nota.toLowerCase(Locale.ROOT);
        // Matching is by substring and in this order. A note that mentions the ground lays the
        // effect down even if it also says "vertical".
        if (n.contains("chão") || n.contains("chao") || n.contains("cratera") || n.contains("pouso") || n.contains("rente")) return PLANO_CHAO;
        if (n.contains("horizontal") || n.contains("deitado"))   return PLANO_HORIZONTAL;
        if (n.contains("plano do golpe") || n.contains("perpendicular") || n.contains("vertical")
                || n.contains("plano das") || n.contains("plano do peito"))     return PLANO_GOLPE;
        // Only a ring below RENTE_AO_CHAO lies on the ground by height. A wave never does, and a
        // NaN height never does.
        if (tipo == ANEL && !Double.isNaN(y) && y < RENTE_AO_CHAO) return PLANO_CHAO;
        return PLANO_GOLPE;
    }

    public static int indice(String nome) {
        for (int i = 0; i < TIPOS.length; i++) if (TIPOS[i].equals(nome)) return i;
        return -1;
    }

    /** Cores citadas pelos efeitos, por paleta. */
    public Map<String, List<String>> coresCitadas() {
        Map<String, List<String>> usadas = new LinkedHashMap<>();
        for (Clipe c : clipes.values())
            for (Efeito e : c.efeitos) {
                List<String> l = usadas.computeIfAbsent(c.paleta, k -> new ArrayList<>());
                // Colours are grouped by the clip's palette name, which may be null for
                // metadata-only clips without "forma".
                if (!l.contains(e.cor)) l.add(e.cor); // sem repetir
            }
        return usadas;
    }

    /* helpers JSON */
    static JsonObject obj(JsonElement e) {
        return e == null || !e.isJsonObject() ? null : e.getAsJsonObject();
    }
    static JsonObject obj(JsonObject o, String k) {
        return o == null ? null : obj(o.get(k));
    }
    static double num(JsonObject o, String k, double dflt) {
        if (o == null || !o.has(k) || !o.get(k).isJsonPrimitive()) return dflt;
        // Strings, booleans, NaN and infinities all give the default.
        if (!o.get(k).getAsJsonPrimitive().isNumber()) return dflt;
        double v = o.get(k).getAsDouble();
        return Double.isFinite(v) ? v : dflt;
    }
    /** Número do grupo 1 do {@code regex} no {@code texto}, ou {@code dflt} se não houver. */
    static double numDoTexto(String texto, String regex, double dflt) {
        // A null text is searched as empty and gives dflt. A comma decimal is accepted: "sobe em
        // 8,5 ms" gives 8.5.
        Matcher m = Pattern.compile(regex,
                Pattern.CASE_INSENSITIVE).matcher(texto == null ? "" : texto);
        if (!m.find()) return dflt;
        try { return Double.parseDouble(m.group(1).replace(',', '.')); }
        catch (NumberFormatException ex) { return dflt; }
    }

    @Override public String toString() {
        return "LutaDivinaFxDados" + Arrays.asList(clipes.size(), paletas.keySet());
    }

    private LutaDivinaFxDados(LutaDivinaDados d) {
        this.dados = d;
        JsonObject e = d.efeitos;
        JsonObject tipos = obj(e.get("tipos"));

        /* parâmetros globais */
        this.tickMs = num(d.estilos, "tickMs", 50.0);
        JsonObject rastro = obj(tipos, "rastro");
        JsonObject lr = obj(rastro, "largura");
        this.rastroVidaMs = num(obj(rastro, "vida"), "ms", 160);
        this.largMao    = num(lr, "mao", 0.22);
        this.largPe     = num(lr, "pe", 0.26);
        this.largJoelho = num(lr, "joelho", 0.24);
        this.largCauda  = num(lr, "cauda", 0.18);
        JsonObject imp = obj(tipos, "impacto");
        JsonObject it = obj(imp, "tamanho");
        JsonObject iv = obj(imp, "vida");
        this.impactoLeve  = num(it, "leve", 0.55);
        this.impactoForte = num(it, "forte", 0.95);
        this.impactoVidaMs = num(iv, "ms", 120);
        String curva = iv == null || !iv.has("curva") ? "" : iv.get("curva").getAsString();
        this.impactoSobeMs = numDoTexto(curva, "sobe em\\s*([0-9]+(?:[.,][0-9]+)?)\\s*ms", 8.0);
        this.impactoK      = numDoTexto(curva, "k\\s*=\\s*([0-9]+(?:[.,][0-9]+)?)", 30.0);
        JsonObject anel = obj(tipos, "anel");
        JsonObject raio = obj(anel, "raio");
        this.anelDe = num(raio, "de", 0.4);
        this.anelAte = num(raio, "ate", 3.6);
        this.anelEspessura = num(anel, "espessura", 0.05);
        this.anelVidaMs = num(obj(anel, "vida"), "ms", 700);
        JsonObject onda = obj(tipos, "onda");
        JsonObject ro = obj(onda, "raio");
        this.ondaDe = num(ro, "de", 0.3);
        this.ondaAte = num(ro, "ate", 2.2);
        this.ondaVidaMs = num(obj(onda, "vida"), "ms", 350);
        JsonObject clarao = obj(tipos, "clarao");
        this.claraoTamanho = num(clarao, "tamanho", 1.4);
        this.claraoVidaMs = num(obj(clarao, "vida"), "ms", 150);
        JsonObject brilho = obj(tipos, "brilho");
        JsonObject pulso = obj(brilho, "pulso");
        this.brilhoRaio = num(brilho, "raio", 0.35);
        this.brilhoHz   = num(pulso, "hz", 3.0);
        this.brilhoAmp  = num(pulso, "amplitude", 0.25);

        /* paletas */
        Map<String, Map<String, float[]>> pals = new LinkedHashMap<>();
        JsonObject porForma = obj(e.get("paletas"));
        if (porForma != null) for (Map.Entry<String, JsonElement> p : porForma.entrySet()) {
            JsonObject pj = obj(p.getValue());
            if (pj == null) continue;
            Map<String, float[]> cores = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> c : pj.entrySet()) {
                // Colours with fewer than three components are skipped. Extra components are
                // ignored.
                if (c.getValue().isJsonArray() && c.getValue().getAsJsonArray().size() >= 3) {
                    JsonArray rgb = c.getValue().getAsJsonArray();
                    cores.put(c.getKey(), new float[] {
                            rgb.get(0).getAsFloat(), rgb.get(1).getAsFloat(), rgb.get(2).getAsFloat()});
                }
            }
            pals.put(p.getKey(), Collections.unmodifiableMap(cores));
        }
        this.paletas = Collections.unmodifiableMap(pals);

        /* tranco por estilo de arma */
        Map<String, String> tr = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> en : d.estilosArmas.entrySet()) {
            // Each level may be missing. obj() turns absent or non-object nodes into null all the
            // way down.
            JsonObject peso = obj(obj(obj(en.getValue()), "divino"), "peso");
            if (peso != null && peso.has("tranco") && peso.get("tranco").isJsonPrimitive())
                tr.put(en.getKey(), peso.get("tranco").getAsString());
        }
        this.trancoDoEstilo = Collections.unmodifiableMap(tr);

        /* estilo de cada clipe */
        LinkedHashMap<String, String> est = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> en : d.estilosArmas.entrySet())
            clipesDe(en.getValue(), en.getKey(), est);
        this.estiloDoClipe = Collections.unmodifiableMap(est);

        /* clipes: varre os estilos divino_* */
        Map<String, Clipe> cl = new LinkedHashMap<>();
        JsonObject modosDoSw = obj(d.estilos.get("estilos"));
        JsonObject metaAll = obj(d.metadados.get("clipes"));
        if (modosDoSw != null)
            for (Map.Entry<String, JsonElement> f : modosDoSw.entrySet()) {
                // Only "divino_*" styles are scanned. The rest of the name is the form, and its
                // palette is tried first.
                if (!f.getKey().startsWith("divino_")) continue;
                JsonObject forma = obj(f.getValue());
                if (forma == null) continue;
                String por = f.getKey().substring("divino_".length());
                varrer(f.getValue(), f.getKey(), por, metaAll, cl);
            }
        /* clipes com efeitos só nos metadados, que os estilos não alcançam */
        if (metaAll != null)
            for (Map.Entry<String, JsonElement> mc : metaAll.entrySet()) {
                JsonObject mm = obj(mc.getValue());
                // Must run after the scan, so that clips already found there are not rebuilt.
                // These clips have no style, take their form from "forma" or null, and are built
                // with nofinal = true.
                if (mm == null || cl.containsKey(mc.getKey())) continue;
                if (!mm.has("efeitos") || !mm.get("efeitos").isJsonArray()
                        || mm.getAsJsonArray("efeitos").size() == 0) continue;
                String por = mm.has("forma") && mm.get("forma").isJsonPrimitive()
                        ? mm.get("forma").getAsString() : null;
                Clipe c = clipe(mc.getKey(), mm, por, null, metaAll, true);
                if (c != null) cl.put(mc.getKey(), c);
            }
        this.clipes = Collections.unmodifiableMap(cl);

    }
}
