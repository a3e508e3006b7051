package com.dragonminez.champions.divino.visual.patamar2.logica;

import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.patamar2.ConfigIICliente;
import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.divino.visual.logica.Cor;
import com.dragonminez.champions.divino.visual.logica.VisualArquivos;
import com.dragonminez.champions.divino.visual.patamar2.painel.EsquemaII;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * O recorte {@code patamar2} da receita como dados lidos: raças, troca, resquício e camadas
 * visuais, com faixas aplicadas no momento da leitura.
 *
 * <p>{@link #DO_CODIGO} é o embutido; {@link #padrao()} é o do jar, ou o embutido se ele não ler.
 */
public final class RecorteDef {

    /** Quantos estágios as tabelas por estágio cobrem. */
    public static final int DEGRAUS = 4;

    /**
     * True only when built by ler(json, base). The jar and built-in recortes are false.
     */
    public final boolean doServidor;
    public final boolean ativo;
    /** Lido da seção {@code cliente}. */
    public final boolean seloTroca;
    public final Troca troca;
    public final Visual visual;
    private final Map<RacaDivina, Raca> racas;

    /** O que uma raça mostra: painel, cores e recurso máximo. */
    public record Raca(String painel, int cor, int corBorda, int max) {
    }

    /**
     * Os tempos da transformação e do resquício, por estágio (ver {@link RecorteDef#degrau}).
     */
    public record Troca(boolean ativo, int[] animacaoMs, int deixaMs,
                        boolean resquicio, int[] resquicioCheioMs, int resquicioDeslizeMs) {
        /**
         * The stage passes through degrau, so any int gives a valid index.
         */
        public int animacaoMs(int estagio) {
            return this.animacaoMs[degrau(estagio)];
        }

        public int resquicioCheioMs(int estagio) {
            return this.resquicioCheioMs[degrau(estagio)];
        }
    }

    /**
     * As camadas que o jogador pode cortar, e a receita do rastro azul (forças por estágio).
     */
    public record Visual(boolean auras, boolean pecas, boolean marcas, boolean troca,
                         boolean resquicio, boolean painel, boolean aparencia, boolean deusVerdadeiro,
                         boolean nos, float tremor, float[] auraBlue) {
        /**
         * The last stage is 1, matching the rule forcas applies to file values.
         */
        public static final Visual LIGADO = new Visual(true, true, true, true, true, true, true, true, true, 1, new float[]{0.55f, 0.7f, 0.85f, 1f});

        public float auraBlue(int estagio) {
            return this.auraBlue[degrau(estagio)];
        }
    }

    private RecorteDef(boolean doServidor, boolean ativo, boolean seloTroca, Troca troca, Visual visual,
                       Map<RacaDivina, Raca> racas) {
        this.doServidor = doServidor;
        this.ativo = ativo;
        this.seloTroca = seloTroca;
        this.troca = troca;
        this.visual = visual;
        this.racas = racas;
    }

    /** Estágio entre 0 e {@link #DEGRAUS} - 1 (fora vira a ponta mais próxima). */
    public static int degrau(int estagio) {
        // Clamps to 0..3, so -2 gives 0 and 7 gives 3.
        return Math.max(0, Math.min(DEGRAUS - 1, estagio));
    }

    public Raca raca(RacaDivina raca) {
        Raca o = raca == null ? null : this.racas.get(raca);
        // A null or absent race gets a new blank entry: empty panel, white colours, max 0.
        return o != null ? o : new Raca("", 0xFFFFFF, 0xFFFFFF, 0);
    }

    public Raca raca(String id) {
        return raca(RacaDivina.porId(id));
    }

    public int resquicioCheioMs(int estagio) {
        return this.troca.resquicioCheioMs(estagio);
    }

    public int resquicioDeslizeMs() {
        return this.troca.resquicioDeslizeMs();
    }

    public int animacaoMs(int estagio) {
        return this.troca.animacaoMs(estagio);
    }

    /**
     * Tudo embutido: o fallback se nem o arquivo do jar ler. Troca e visual saem todos ligados.
     */
    public static final RecorteDef DO_CODIGO = doCodigo();

    /**
     * Filled on the first call to padrao(). It is volatile so other threads see the published
     * value.
     */
    private static volatile RecorteDef padrao;

    private static RecorteDef doCodigo() {
        Map<RacaDivina, Raca> racas = new EnumMap<>(RacaDivina.class);
        for (FormaII f : FormaII.values()) {
            racas.put(f.raca, new Raca(EsquemaII.tipoPadrao(f.raca.id), Cor.hex(f.cor, 0xFFFFFF),
                    Cor.hex(f.corBorda, 0xFFFFFF), f.recursoMax));
        }
        // Each table has one entry per stage. Animation shortens from 800 to 350 ms while the full
        // resquício grows from 1500 to 4000 ms.
        Troca troca = new Troca(true, new int[]{800, 650, 500, 350}, 200, true, new int[]{1500, 2000, 3000, 4000}, 1000);
        return new RecorteDef(false, true, true, troca, Visual.LIGADO, racas);
    }

    /** O que vale sem nenhuma leitura: o do jar, ou o embutido se ele não ler. */
    public static RecorteDef padrao() {
        // With no lock, two first calls at once may both read the jar. Whichever is written last
        // is kept.
        RecorteDef p = padrao;
        if (p == null) {
            padrao = p = doJar();
        }
        return p;
    }

    private static RecorteDef doJar() {
        // A missing resource, unparseable text, or any exception or linkage error while building
        // falls back to DO_CODIGO.
        try (InputStream entrada = RecorteDef.class.getResourceAsStream("/data/dragonminez/divino/divino_patamar2.json")) {
            if (entrada == null) {
                return DO_CODIGO;
            }
            String cru = new String(entrada.readAllBytes(), StandardCharsets.UTF_8);
            JsonObject raiz = objeto(ConfigIICliente.recortar(cru));
            // The jar recorte is built on top of DO_CODIGO and marked as not from the server.
            return raiz == null ? DO_CODIGO : montar(raiz, DO_CODIGO, false);
        } catch (Exception | LinkageError e) {
            return DO_CODIGO;
        }
    }

    /** O texto do arquivo, amparado em {@link #padrao()}. */
    public static RecorteDef ler(String json) {
        return ler(json, padrao());
    }

    public static RecorteDef ler(String json, RecorteDef base) {
        // A null base is treated as DO_CODIGO.
        RecorteDef ampara = base == null ? DO_CODIGO : base;
        JsonObject raiz = objeto(json);
        if (raiz == null) {
            return ampara;
        }
        try {
            // Any runtime error discards the whole text. There is never a partly applied result.
            return montar(raiz, ampara, true);
        } catch (RuntimeException algum) {
            return ampara;
        }
    }

    private static JsonObject objeto(String json) {
        // Null, blank, malformed or non-object JSON all give null, so callers keep their base.
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            JsonElement e = JsonParser.parseString(json);
            return e == null || !e.isJsonObject() ? null : e.getAsJsonObject();
        } catch (RuntimeException algum) {
            return null;
        }
    }

    private static RecorteDef montar(JsonObject raiz, RecorteDef base, boolean doServidor) {
        /* Raças: painel, cor, borda e recurso. Campo ausente ou errado fica com o da base. */
        JsonObject clientes = VisualArquivos.obj(raiz, "racas");
        Map<RacaDivina, Raca> racas = new EnumMap<>(RacaDivina.class);
        for (RacaDivina r : RacaDivina.values()) {
            // Each race starts from the base entry, so fields missing in the file keep their
            // earlier values.
            Raca padrao = base.raca(r);
            JsonObject c = VisualArquivos.obj(VisualArquivos.obj(clientes, r.id), "cliente");
            String painel = VisualArquivos.texto(c, "painel", padrao.painel());
            // A blank panel keeps the base panel. The stored name is trimmed and lowercased with
            // Locale.ROOT, so it does not depend on the system locale.
            if (painel == null || painel.isBlank()) {
                painel = padrao.painel();
            }
            // max is clamped to 0..1000, then truncated to an int.
            racas.put(r, new Raca(painel.trim().toLowerCase(Locale.ROOT),
                    VisualArquivos.cor(c, "cor", padrao.cor()),
                    VisualArquivos.cor(c, "corBorda", padrao.corBorda()),
                    (int) VisualArquivos.num(c, "max", padrao.max(), 0, 1000)));
        }

        JsonObject trRaw = VisualArquivos.obj(raiz, "troca");
        JsonObject rsRaw = VisualArquivos.obj(trRaw, "resquicio");
        // Ranges: animation 80..5000 ms per stage, deixa 50..2000 ms read from
        // troca.deixa.animacaoMs, full 0..30000 ms, slide 0..10000 ms.
        Troca troca = new Troca(VisualArquivos.bool(trRaw, "ativo", base.troca.ativo()),
                tabela(trRaw, "animacaoMs", base.troca.animacaoMs(), 80, 5000),
                (int) VisualArquivos.num(VisualArquivos.obj(trRaw, "deixa"), "animacaoMs", base.troca.deixaMs(), 50, 2000),
                VisualArquivos.bool(rsRaw, "ativo", base.troca.resquicio()),
                tabela(rsRaw, "cheioMs", base.troca.resquicioCheioMs(), 0, 30000),
                (int) VisualArquivos.num(rsRaw, "deslizeMs", base.troca.resquicioDeslizeMs(), 0, 10000));

        // seloTroca and visual live under "cliente", while ativo sits at the root.
        JsonObject cliente = VisualArquivos.obj(raiz, "cliente");
        JsonObject vRaw = VisualArquivos.obj(cliente, "visual");
        Visual b = base.visual;
        Visual visual = new Visual(VisualArquivos.bool(vRaw, "auras", b.auras()),
                VisualArquivos.bool(vRaw, "pecas", b.pecas()),
                VisualArquivos.bool(vRaw, "marcas", b.marcas()),
                VisualArquivos.bool(vRaw, "troca", b.troca()),
                VisualArquivos.bool(vRaw, "resquicio", b.resquicio()),
                VisualArquivos.bool(vRaw, "painel", b.painel()),
                VisualArquivos.bool(vRaw, "aparencia", b.aparencia()),
                VisualArquivos.bool(vRaw, "deusVerdadeiro", b.deusVerdadeiro()),
                VisualArquivos.bool(vRaw, "nos", b.nos()),
                (float) VisualArquivos.num(vRaw, "tremor", b.tremor(), 0, 1),
                forcas(vRaw, "auraBlue", b.auraBlue()));

        return new RecorteDef(doServidor, VisualArquivos.bool(raiz, "ativo", base.ativo), VisualArquivos.bool(cliente, "seloTroca", base.seloTroca), troca, visual, racas);
    }

    /**
     * Array de forças por estágio: o estágio que não lê fica com o padrão. Força nunca cai de um
     * estágio pro seguinte, e a do último é sempre 1.
     */
    private static float[] forcas(JsonObject filho, String nome, float[] padrao) {
        // The clone leaves the base array untouched. padrao is expected to hold DEGRAUS entries.
        float[] saida = padrao.clone();
        if (filho != null && filho.has(nome) && filho.get(nome).isJsonArray()) {
            JsonArray a = filho.getAsJsonArray(nome);
            // Only the first DEGRAUS - 1 entries are read, because the last is forced to 1 below.
            for (int i = 0; i < DEGRAUS - 1 && i < a.size(); i++) {
                try {
                    double v = a.get(i).getAsDouble();
                    if (Double.isFinite(v)) {
                        saida[i] = (float) Math.max(0.2, Math.min(1, v));
                    }
                } catch (RuntimeException e) {
                    /* número que não é número fica com o padrão */
                }
            }
        }
        // Running maximum, so no stage drops below the one before. For example, [0.9, 0.5, 0.7]
        // becomes [0.9, 0.9, 0.9, 1].
        for (int i = 1; i < DEGRAUS - 1; i++) {
            saida[i] = Math.max(saida[i], saida[i - 1]);
        }
        saida[DEGRAUS - 1] = 1;
        return saida;
    }

    /**
     * A lista de {@link #DEGRAUS} números, cada um limitado à faixa; o estágio que não lê fica
     * com o padrão.
     */
    private static int[] tabela(JsonObject filho, String nome, int[] padrao, int min, int max) {
        int[] saida = padrao.clone();
        if (filho == null || !filho.has(nome) || !filho.get(nome).isJsonArray()) {
            return saida;
        }
        JsonArray a = filho.getAsJsonArray(nome);
        for (int i = 0; i < DEGRAUS && i < a.size(); i++) {
            try {
                double v = a.get(i).getAsDouble();
                if (Double.isFinite(v)) {
                    // Rounds, then clamps. For example, 40.6 with min 80 gives 80, and 1234.5
                    // gives 1235.
                    saida[i] = (int) Math.max(min, Math.min(max, Math.round(v)));
                }
            } catch (RuntimeException e) {
                /* número que não é número fica com o padrão */
            }
        }
        return saida;
    }
}
