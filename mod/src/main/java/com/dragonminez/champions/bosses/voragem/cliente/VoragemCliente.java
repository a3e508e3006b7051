package com.dragonminez.champions.bosses.voragem.cliente;

import com.dragonminez.champions.bosses.cliente.BossesCliente;
import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.bosses.voragem.VoragemCampo;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Estado da Voragem no cliente, recebido dos FX vor_*.
 *
 * Se nada chega da Voragem por SEM_NOTICIA_MS, o estado do cliente e descartado.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class VoragemCliente {

    private VoragemCliente() {}

    /** Sem noticia da Voragem por tanto tempo, o estado do cliente e descartado. */
    static final long SEM_NOTICIA_MS = 20_000L;

    /** Teto de golpes simultaneos rastreados. */
    static final int MAX_GOLPES = 12;

    /** Teto de faiscas de horizonte simultaneas. */
    static final int MAX_FAISCAS = 8;

    /**
     * Fronteira entre timestamp absoluto e offset relativo ao t0 do golpe: valor abaixo disso e
     * somado ao t0.
     */
    private static final long ABSOLUTO_MS = 100_000_000_000L;

    /**
     * One blow from vor_golpe. Which fields are filled depends on tipo, and the rest keep their
     * defaults.
     */
    public static final class Golpe {
        /** Tipo do golpe (1 a 8). */
        public int tipo;
        /** Inicio do golpe (relogio do servidor, ms). */
        public long t0;
        /** Instante do impacto. */
        public long impacto;
        /** Janela do golpe. */
        public long ini, fim;
        /** Ate quando manter o golpe. */
        public long expira;

        /**
         * Position fields are read for tipos 1 and 2. r is also set by tipos 4, 6 and 8.
         */
        public double x, y, z, r;
        public boolean esquerda;
        /**
         * Stays NaN when the packet sends no numeric alvoY.
         */
        public double alvoY = Double.NaN;

        /**
         * Filled only for tipo 3. The a and b points default to 0.
         */
        public double ax, ay, az, bx, by, bz, larg, alt;
        /**
         * Tipo 4 uses flat groups of four numbers, and the fourth is a time already made absolute.
         * Never null: it is the shared empty array when nothing valid was sent.
         */
        public double[] pts = VAZIO;

        /**
         * Tipo 6 uses flat groups of three numbers, at most 8 groups.
         */
        public double[] linhas = VAZIO;
        public double topo = Double.NaN;

        /**
         * Filled only for tipo 8.
         */
        public double meio, queda, comp;
    }

    /** Acerto recebido em vor_acerto. */
    public static final class Acerto {
        public double x, y, z;
        public int tipo;
        /**
         * Server-clock moment of reception, not a packet value. tique drops the entry 600 ms after
         * it.
         */
        public long t0;
    }

    /** Faisca de horizonte recebida em vor_horizonte. */
    public static final class Faisca {
        public double x, y, z;
        public boolean eu;
        /**
         * Reception time on the server clock. tique drops the faisca 900 ms after it.
         */
        public long t0;
    }

    /**
     * Zero-length and never written, so one instance serves every Golpe.
     */
    private static final double[] VAZIO = new double[0];

    /**
     * Replaced whole by each vor_campo. Null means there is no field.
     */
    private static VoragemCampo.Estado campo;
    /** Clock monotonico do cliente (ms) da ultima noticia da Voragem. */
    private static long noticiaMs;

    /**
     * Oldest first: the caps remove index 0.
     */
    private static final java.util.List<Golpe> GOLPES = new java.util.ArrayList<>();
    /** Faiscas de horizonte recebidas. */
    private static final java.util.List<Faisca> FAISCAS = new java.util.ArrayList<>();
    /** Estado declarado pela ultima vor_ancora, por indice. */
    private static final boolean[] ANCORA_VIVA = new boolean[6];
    private static final double[] ANCORA_INTEGRIDADE = new double[6];
    private static final long[] ANCORA_MS = new long[6];
    static {
        // An index never heard from reads as alive and intact. limpar restores the same defaults.
        for (int i = 0; i < ANCORA_VIVA.length; i++) {
            ANCORA_VIVA[i] = true;
            ANCORA_INTEGRIDADE[i] = 1.0;
        }
    }
    private static boolean caido;
    private static long caidoT0;

    static final int MAX_ACERTOS = 8;

    /** Estado do ar recebido em vor_ar. */
    private static boolean noAr;
    private static double pracaY;
    private static double teto;

    /** Acertos recentes (relogio do servidor). */
    private static final java.util.List<Acerto> ACERTOS = new java.util.ArrayList<>();

    /**
     * Desvio (ms): relogio do servidor = clienteMs() + deslocamento. {@code temRelogio} distingue
     * "ainda nao amostrei" de 0.
     */
    private static long deslocamento; // ms
    private static boolean temRelogio;

    static {
        // Registered once, at class initialization. Only disconnect forgets the clock; vor_fim and
        // limpar keep the offset.
        BossesCliente.aoReceber(3, VoragemCliente::aoFx);
        BossesCliente.aoLimpar(VoragemCliente::limpar);
        BossesCliente.aoDesconectar(() -> {
            limpar();
            temRelogio = false;
        });
    }

    /** Clock monotonico do cliente em ms (nanoTime, nao pula com correcao de horario). */
    private static long clienteMs() {
        return System.nanoTime() / 1_000_000L;
    }

    /**
     * Recalibra o relogio a partir do agoraMs de um pacote. Uma amostra menor, ate 2 s abaixo, faz o
     * desvio descer no maximo 20 ms; qualquer outra ressincroniza.
     */
    private static void amostra(long servidorMs) {
        // Network delay only lowers the candidate. A higher candidate is taken at once, and a
        // slightly lower one nudges the offset down. For example, an offset of 5000 with a
        // candidate of 4000 becomes 4980. A candidate of 2500 is more than 2 s lower, so it
        // resyncs to 2500.
        long candidato = servidorMs - clienteMs();
        if (temRelogio && candidato <= deslocamento && deslocamento - candidato <= 2_000L) {
            deslocamento -= Math.min(deslocamento - candidato, 20L);
        } else {
            deslocamento = candidato;
            temRelogio = true;
        }
    }

    /** "Agora" no relogio do servidor. */
    public static long agoraServidor() {
        // Usa o relogio de BossesCliente quando sincronizado; senao, o estimado aqui ou o relogio do sistema.
        if (BossesCliente.sincronizado()) return BossesCliente.agoraMs();
        // Before any sample, the local wall clock stands in for the server clock.
        return temRelogio ? clienteMs() + deslocamento : System.currentTimeMillis();
    }

    public static VoragemCampo.Estado campo() {
        return campo;
    }

    /** Ha campo da Voragem ativo. */
    public static boolean ativo() {
        return campo != null && campo.ativa;
    }

    public static boolean caido() {
        return caido;
    }

    public static long caidoT0() {
        return caidoT0;
    }

    public static java.util.List<Golpe> golpes() {
        return GOLPES;
    }

    public static java.util.List<Faisca> faiscas() {
        return FAISCAS;
    }

    /** O ar esta ligado; falso sem campo. */
    public static boolean noAr() {
        // Reads false once campo is null, even if the last vor_ar said it was on.
        return noAr && campo != null;
    }

    public static double pracaY() {
        return pracaY;
    }

    public static double teto() {
        return teto;
    }

    public static java.util.List<Acerto> acertos() {
        return ACERTOS;
    }

    /** Ancora do indice viva; fora da faixa: false. */
    public static boolean ancoraViva(int ind) {
        if (ind < 0 || ind >= ANCORA_VIVA.length) return false;
        return ANCORA_VIVA[ind];
    }

    /** Integridade declarada da ancora do indice; fora da faixa: 0. */
    public static double ancoraIntegridade(int ind) {
        if (ind < 0 || ind >= ANCORA_INTEGRIDADE.length) return 0.0;
        return ANCORA_INTEGRIDADE[ind];
    }

    /** Instante (relogio do servidor) da ultima mudanca de vida da ancora do indice. */
    public static long ancoraMs(int ind) {
        if (ind < 0 || ind >= ANCORA_MS.length) return 0L;
        return ANCORA_MS[ind];
    }

    /** Agora esta dentro da janela de engolir do campo ativo. */
    public static boolean engolindo() {
        VoragemCampo.Estado c = campo;
        // An empty or inverted window counts as not swallowing.
        if (c == null || !c.ativa || c.engolirFim <= c.engolirIni) return false;
        long ms = agoraServidor();
        return ms >= c.engolirIni && ms < c.engolirFim;
    }

    // --- recepcao do FX ---

    private static void aoFx(String json) {
        // Cheap text check that avoids a full parse for packets of other FX.
        if (json == null || !json.contains("\"vor_")) return;
        BossFxVisao visao;
        try {
            visao = BossesRede.ler(json, BossFxVisao.class);
        } catch (RuntimeException e) {
            return; // pacote ilegivel: ignorado.
        }
        if (visao == null || visao.fx == null || !visao.fx.startsWith("vor_")) return;

        com.google.gson.JsonObject ex;
        try {
            // A missing or empty extra becomes an empty object, so every num() falls back to its
            // default.
            ex = (visao.extra == null || visao.extra.isEmpty())
                    ? new com.google.gson.JsonObject()
                    : JsonParser.parseString(visao.extra).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        try {
        // A missing or non-positive agoraMs skips recalibration. noticiaMs is still refreshed for
        // any vor_ packet, even an unknown type.
        long agoraSrv = (long) num(ex, "agoraMs", 0);
        if (agoraSrv > 0) amostra(agoraSrv);
        noticiaMs = clienteMs();

        switch (visao.fx) {
            case "vor_campo" -> campo = VoragemCampo.deJson(ex);
            case "vor_golpe" -> lerGolpe(ex, visao);
            case "vor_ancora" -> {
                // A missing or out-of-range index (default -1) ignores the packet.
                int i = (int) num(ex, "i", -1);
                if (i >= 0 && i < ANCORA_VIVA.length) {
                    boolean viva = !ex.has("viva") || !ex.get("viva").isJsonPrimitive() || ex.get("viva").getAsBoolean();
                    // The time only moves on a change of vida, so repeats of the same state keep
                    // the time of the change.
                    if (viva != ANCORA_VIVA[i]) ANCORA_MS[i] = agoraServidor();
                    ANCORA_VIVA[i] = viva;
                    // Clamped to [0, 1]. It defaults to 1 when alive and 0 when dead.
                    ANCORA_INTEGRIDADE[i] = Math.max(0.0, Math.min(1.0, num(ex, "integridade", viva ? 1.0 : 0.0)));
                }
            }
            case "vor_caido" -> {
                caido = ex.has("on") && ex.get("on").isJsonPrimitive() && ex.get("on").getAsBoolean();
                caidoT0 = (long) num(ex, "t0", agoraServidor());
            }
            case "vor_horizonte" -> {
                Faisca f = new Faisca();
                f.x = num(ex, "x", visao.x);
                f.y = num(ex, "y", visao.y);
                f.z = num(ex, "z", visao.z);
                f.eu = ex.has("eu") && ex.get("eu").isJsonPrimitive() && ex.get("eu").getAsBoolean();
                f.t0 = agoraServidor();
                while (FAISCAS.size() >= MAX_FAISCAS) FAISCAS.remove(0);
                FAISCAS.add(f);
            }
            case "vor_ar" -> {
                // A vor_ar without a primitive ligado turns the air on.
                noAr = !ex.has("ligado") || !ex.get("ligado").isJsonPrimitive() || ex.get("ligado").getAsBoolean();
                pracaY = num(ex, "pracaY", 0);
                // With pracaY 64 and no teto, teto is 204.
                teto = num(ex, "teto", pracaY + 140.0);
            }
            case "vor_acerto" -> {
                Acerto a = new Acerto();
                a.x = num(ex, "x", visao.x);
                a.y = num(ex, "y", visao.y);
                a.z = num(ex, "z", visao.z);
                a.tipo = (int) num(ex, "tipo", 2);
                a.t0 = agoraServidor();
                while (ACERTOS.size() >= MAX_ACERTOS) ACERTOS.remove(0);
                ACERTOS.add(a);
            }
            // Clears the state but keeps the clock sample.
            case "vor_fim" -> limpar();
            default -> {
                /* Tipo desconhecido: ignorado. */
            }
        }
        } catch (RuntimeException e) {
            // Payload malformado: o pacote e descartado.
            return;
        }
    }

    private static void lerGolpe(com.google.gson.JsonObject ex, BossFxVisao visao) {
        Golpe g = new Golpe();
        // A tipo outside 1..8, including a missing one (0), drops the whole golpe.
        g.tipo = (int) num(ex, "tipo", 0);
        // Tipo desconhecido: descarta o golpe.
        if (g.tipo < 1 || g.tipo > 8) return;
        // t0 comes from the packet first, then from a positive inicioMs, then from now.
        g.t0 = (long) num(ex, "t0", visao.inicioMs > 0 ? visao.inicioMs : agoraServidor());
        // A negative duracaoMs counts as 0. Values under ABSOLUTO_MS are offsets from t0.
        g.impacto = absoluto((long) num(ex, "impacto", g.t0 + Math.max(0, visao.duracaoMs)), g.t0);
        g.ini = absoluto((long) num(ex, "ini", g.t0), g.t0);
        // The default fim is the already converted impacto.
        g.fim = absoluto((long) num(ex, "fim", g.impacto), g.t0);
        switch (g.tipo) {
            case 1, 2 -> {
                g.x = num(ex, "x", visao.x);
                g.y = num(ex, "y", visao.y);
                g.z = num(ex, "z", visao.z);
                g.r = num(ex, "r", 8);
                // Only the string "e" sets esquerda. Without lado, tipo 2 is left and tipo 1 is
                // not.
                g.esquerda = ex.has("lado") ? "e".equals(texto(ex, "lado")) : g.tipo == 2;
                g.expira = g.impacto + 1500L;
            }
            case 3 -> {
                g.ax = num(ex, "ax", 0);
                g.ay = num(ex, "ay", 0);
                g.az = num(ex, "az", 0);
                g.bx = num(ex, "bx", 0);
                g.by = num(ex, "by", 0);
                g.bz = num(ex, "bz", 0);
                g.larg = num(ex, "larg", 9);
                g.alt = num(ex, "alt", 6);
                g.expira = g.impacto + 900L;
            }
            case 4 -> {
                g.pts = vetor(ex, "pts", 4, 16);
                g.r = num(ex, "r", 4.5);
                long ultimo = g.impacto;
                for (int i = 0; i + 4 <= g.pts.length; i += 4) {
                    // The cast to long truncates fractional milliseconds.
                    g.pts[i + 3] = absoluto((long) g.pts[i + 3], g.t0);
                    ultimo = Math.max(ultimo, (long) g.pts[i + 3]);
                }
                g.expira = ultimo + 900L; // expira depois do ultimo ponto.
            }
            // Tipos 5 and 7 carry no geometry and expire relative to fim.
            case 5 -> g.expira = g.fim + 800L;
            case 6 -> {
                g.linhas = vetor(ex, "linhas", 3, 8);
                // Tipos 6 and 8 read the radius from "raio", not "r".
                g.r = num(ex, "raio", 2.2);
                g.expira = g.impacto + 600L;
            }
            case 7 -> g.expira = g.fim + 700L;
            case 8 -> {
                g.meio = num(ex, "meio", 40);
                g.queda = num(ex, "queda", 0.1);
                g.comp = num(ex, "comp", 125);
                g.r = num(ex, "raio", 3);
                g.expira = g.fim + 500L;
            }
            // Unreachable after the range check. Returning keeps the golpe out of the list.
            default -> { return; }
        }
        // Ausentes resultam em NaN.
        g.topo = num(ex, "topo", Double.NaN);
        g.alvoY = num(ex, "alvoY", Double.NaN);
        // No maximo 30 s a partir de agora (ou do t0, se posterior).
        g.expira = Math.min(g.expira, Math.max(g.t0, agoraServidor()) + 30_000L);
        while (GOLPES.size() >= MAX_GOLPES) GOLPES.remove(0);
        GOLPES.add(g);
    }

    /**
     * Timestamp do pacote: {@code >= ABSOLUTO_MS} (ou negativo) e absoluto; entre 0 e ABSOLUTO_MS e
     * offset somado a base.
     */
    private static long absoluto(long valor, long base) {
        // With base 200,000,000,000: a valor of 1500 gives 200,000,001,500, while 150,000,000,000
        // and -5 stay as they are.
        return (valor >= 0 && valor < ABSOLUTO_MS) ? base + valor : valor;
    }

    private static double num(com.google.gson.JsonObject ex, String k, double padrao) {
        // Numeric strings are primitives but not numbers, so they also take the default.
        if (!ex.has(k) || !ex.get(k).isJsonPrimitive() || ex.get(k).getAsJsonPrimitive().isNumber() == false) return padrao;
        double w = ex.get(k).getAsDouble();
        return Double.isFinite(w) ? w : padrao;
    }

    private static String texto(com.google.gson.JsonObject ex, String k) {
        // Never null: an absent or non-primitive value gives "".
        return ex.has(k) && ex.get(k).isJsonPrimitive() ? ex.get(k).getAsString() : "";
    }

    /** Array plano de numeros limitado a maxGrupos grupos de g (descarta grupo incompleto no fim). */
    private static double[] vetor(com.google.gson.JsonObject ex, String k, int g, int maxGrupos) {
        if (!ex.has(k) || !ex.get(k).isJsonArray()) return VAZIO;
        JsonArray a = ex.getAsJsonArray(k);
        // For example, 10 elements with g=4 use 8, and 80 elements with g=4 and maxGrupos 16 use
        // 64.
        int usar = Math.min(a.size() - a.size() % g, g * maxGrupos);
        double[] out = new double[usar];
        for (int i = 0; i < usar; i++) {
            // One bad element in the used part discards the whole array. Elements beyond usar are
            // not checked.
            if (!a.get(i).isJsonPrimitive() || !a.get(i).getAsJsonPrimitive().isNumber()) return VAZIO;
            out[i] = a.get(i).getAsDouble();
            if (!Double.isFinite(out[i])) return VAZIO;
        }
        return out;
    }

    // ------------------------------------------------------------------

    static void limpar() {
        // Leaves the clock offset, noticiaMs, pracaY and teto untouched.
        campo = null;
        caido = false;
        caidoT0 = 0;
        GOLPES.clear();
        FAISCAS.clear();
        ACERTOS.clear();
        noAr = false;
        for (int i = 0; i < ANCORA_VIVA.length; i++) {
            ANCORA_VIVA[i] = true;
            ANCORA_INTEGRIDADE[i] = 1.0;
            ANCORA_MS[i] = 0L;
        }
        // Also hides the HUD output right away.
        com.dragonminez.champions.bosses.voragem.cliente.VoragemFisica.esquecer();
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        // The same reset as the aoDesconectar hook. Running both only repeats it.
        limpar();
        temRelogio = false;
    }

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        // So age enquanto ha algo da Voragem no cliente.
        boolean ativo = campo != null || !GOLPES.isEmpty() || !FAISCAS.isEmpty() || !ACERTOS.isEmpty();
        if (!ativo && !caido) return;
        // After 20 s without any vor_ packet, everything is dropped.
        if (clienteMs() - noticiaMs > SEM_NOTICIA_MS) {
            limpar();
            return;
        }
        long ms = agoraServidor();
        // Walks backwards so removals do not skip the next entry.
        for (int i = GOLPES.size() - 1; i >= 0; i--) {
            if (ms > GOLPES.get(i).expira) GOLPES.remove(i);
        }
        for (int i = FAISCAS.size() - 1; i >= 0; i--) {
            if (ms > FAISCAS.get(i).t0 + 900L) FAISCAS.remove(i);
        }
        for (int i = ACERTOS.size() - 1; i >= 0; i--) {
            if (ms > ACERTOS.get(i).t0 + 600L) ACERTOS.remove(i);
        }
    }
}
