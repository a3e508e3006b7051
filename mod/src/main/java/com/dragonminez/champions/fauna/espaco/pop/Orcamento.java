package com.dragonminez.champions.fauna.espaco.pop;

import com.dragonminez.champions.fauna.espaco.Porte;
import com.dragonminez.champions.fauna.espaco.Regiao;
import com.dragonminez.champions.fauna.espaco.config.FaunaEspacoConfig;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * O orçamento de espécies protegidas — quantas de cada coisa podem existir ao mesmo tempo, em teto
 * duplo: um teto por jogador e um para o espaço inteiro; os grandes contam por região e no total.
 *
 * <p>O "modo reduzido" entra quando o servidor não dá conta (muitos jogadores no espaço, ou TPS
 * médio baixo): os tetos caem para a metade e os grandes param de vir até o servidor se recuperar.
 */
public final class Orcamento {

    // Padrões, chutáveis no fau_espaco.json sem mexer no código.
    public static final int PEQUENA_JOGADOR = 8;
    public static final int PEQUENA_GLOBAL = 60;
    public static final int MEDIA_JOGADOR = 2;
    public static final int MEDIA_GLOBAL = 12;
    public static final int PASSIVO_JOGADOR = 2;
    public static final int PASSIVO_GLOBAL = 2;
    public static final int GRANDE_REGIAO = 1;
    public static final int GRANDE_GLOBAL = 3;
    /** Limiares do modo reduzido: entra acima destes jogadores ou abaixo deste TPS; sai com folga. */
    public static final int REDUZIDO_JOGADORES = 40;
    public static final int REDUZIDO_SAI_JOGADORES = 36;
    public static final double REDUZIDO_TPS = 12.0;
    public static final double REDUZIDO_SAI_TPS = 14.0;

    /** Tetos de um grau. Zero = nada desse tipo vem. */
    public record Tetos(int pequenaJogador, int pequenaGlobal, int mediaJogador, int mediaGlobal,
                        int passivoJogador, int passivoGlobal, int grandeRegiao, int grandeGlobal) {

        /** O grau reduzido: metade do cheio (mínimo 1 onde havia teto), sem grandes. */
        public Tetos reduzido() {
            // Caps read from config are halved too, and both large caps become 0. For example,
            // 8/60/2/12/2/2 becomes 4/30/1/6/1/1.
            return new Tetos(metade(pequenaJogador), metade(pequenaGlobal), metade(mediaJogador),
                    metade(mediaGlobal), metade(passivoJogador), metade(passivoGlobal), 0, 0);
        }

        private static int metade(int v) {
            // Zero or negative stays 0, so a disabled type stays disabled. Any positive cap stays
            // at least 1, so 1 and 3 both become 1.
            return v <= 0 ? 0 : Math.max(1, v / 2);
        }
    }

    /** Os tetos de fábrica ({@link #PEQUENA_JOGADOR} e afins), sem config. */
    public static Tetos padrao() {
        return new Tetos(PEQUENA_JOGADOR, PEQUENA_GLOBAL, MEDIA_JOGADOR, MEDIA_GLOBAL,
                PASSIVO_JOGADOR, PASSIVO_GLOBAL, GRANDE_REGIAO, GRANDE_GLOBAL);
    }

    /**
     * Lê os tetos do fau_espaco.json, seção "orcamento" (chaves com o nome dos campos acima:
     * {@code pequena_jogador}, {@code pequena_global}…). No modo reduzido entra a versão metade.
     * Sem a chave, fica o padrão compilado.
     */
    public static Tetos daConfig(boolean reduzido) {
        String s = "orcamento";
        Tetos t = new Tetos(
                (int) FaunaEspacoConfig.inteiro(s, "pequena_jogador", PEQUENA_JOGADOR),
                (int) FaunaEspacoConfig.inteiro(s, "pequena_global", PEQUENA_GLOBAL),
                (int) FaunaEspacoConfig.inteiro(s, "media_jogador", MEDIA_JOGADOR),
                (int) FaunaEspacoConfig.inteiro(s, "media_global", MEDIA_GLOBAL),
                (int) FaunaEspacoConfig.inteiro(s, "passivo_jogador", PASSIVO_JOGADOR),
                (int) FaunaEspacoConfig.inteiro(s, "passivo_global", PASSIVO_GLOBAL),
                (int) FaunaEspacoConfig.inteiro(s, "grande_regiao", GRANDE_REGIAO),
                (int) FaunaEspacoConfig.inteiro(s, "grande_global", GRANDE_GLOBAL));
        // Halving is applied after reading the config, so overridden values are halved as well.
        return reduzido ? t.reduzido() : t;
    }

    /**
     * Quantas cobaias desse porte podem ficar vivas de uma vez, dado o que já está com o jogador
     * ({@code doJogador}) e no espaço ({@code global}), querendo {@code querido}. Outros portes: 0.
     */
    public static int quantos(Porte porte, Tetos t, int doJogador, int global, int querido) {
        // Zero or negative requests never reach the per-size rules.
        if (querido <= 0) return 0;
        return switch (porte) {
            // Fills only up to the tighter of the two remaining quotas. Example: cap 8/60, player
            // has 6, space has 58, 5 wanted, so 2 are allowed. An already exceeded quota gives 0,
            // not a negative.
            case PEQUENA -> Math.max(0, Math.min(querido,
                    Math.min(t.pequenaJogador() - doJogador, t.pequenaGlobal() - global)));
            // All or nothing. While both counts are below their caps, every wanted one is allowed,
            // even beyond the remaining quota.
            case MEDIA -> (doJogador < t.mediaJogador() && global < t.mediaGlobal()) ? querido : 0;
            case PASSIVO -> {
                // The global cap only blocks. The amount allowed depends on the per-player
                // remainder alone.
                if (global >= t.passivoGlobal()) yield 0;
                yield Math.max(0, Math.min(querido, t.passivoJogador() - doJogador));
            }
            // Large ones and other sizes are not counted here. Large ones go through abrirLuta.
            default -> 0;
        };
    }

    /**
     * Liga/desliga o modo reduzido com histerese: liga quando o espaço fica cheio DEMAIS, desliga
     * só quando fica baixo o suficiente — banda anti-oscilação dos dois lados.
     */
    public static boolean reduzido(boolean estava, int jogadoresNoEspaco, double tps,
                                   int entraJogadores, double entraTps,
                                   int saiJogadores, double saiTps) {
        // Entry thresholds are strict. With the defaults, 41 players or an average below 12 TPS
        // turns the mode on, but 40 players does not.
        if (!estava) return jogadoresNoEspaco > entraJogadores || tps < entraTps;
        // Stays on until players drop to 36 or fewer and TPS reaches 14. A NaN TPS also keeps it
        // on, because of the negated comparison.
        return jogadoresNoEspaco > saiJogadores || !(tps >= saiTps);
    }

    /** Converte o tempo por tique (ms) em TPS, com teto de 20. */
    public static double tps(double msPorTique) {
        // 50 ms per tick is 20 TPS, and 100 ms is 10. Zero or negative times also give 20, so
        // there is no division by zero.
        return msPorTique <= 50.0 ? 20.0 : 1000.0 / msPorTique;
    }

    // --- estado vivo -----------------------------------------------------------

    private boolean modoReduzido;
    /**
     * Starting at the TPS ceiling keeps the first ticks from turning reduced mode on.
     */
    private double tpsMedio = 20.0;
    private final Map<String, Regiao> lutas = new LinkedHashMap<>();

    /**
     * Um tique de supervisão: {@code segundosDesdeUltima} segundos desde o último. O TPS entra numa
     * média móvel com janela de {@code tps_janela_seg} segundos. Devolve o estado do modo reduzido
     * já atualizado.
     */
    public synchronized boolean atualizar(int jogadoresNoEspaco, double tps, double segundosDesdeUltima) {
        double janela = FaunaEspacoConfig.numero("orcamento", "tps_janela_seg", 10.0);
        // Smoothing weight is elapsed time over the window, kept within 0..1, with the window at
        // least 1 s. Example: 1 s with a 10 s window gives 0.1, so an average of 20 with a reading
        // of 10 becomes 19. Elapsed time of a full window or more replaces the average.
        double a = Math.min(1.0, Math.max(0.0, segundosDesdeUltima) / Math.max(1.0, janela));
        tpsMedio += (tps - tpsMedio) * a;
        // Thresholds are read on every call, so edits to the config file take effect without a
        // restart.
        modoReduzido = reduzido(modoReduzido, jogadoresNoEspaco, tpsMedio,
                (int) FaunaEspacoConfig.inteiro("orcamento", "reduzido_jogadores", REDUZIDO_JOGADORES),
                FaunaEspacoConfig.numero("orcamento", "reduzido_tps", REDUZIDO_TPS),
                (int) FaunaEspacoConfig.inteiro("orcamento", "reduzido_sai_jogadores",
                        REDUZIDO_SAI_JOGADORES),
                FaunaEspacoConfig.numero("orcamento", "reduzido_sai_tps", REDUZIDO_SAI_TPS));
        return modoReduzido;
    }

    public synchronized boolean modoReduzido() {
        return modoReduzido;
    }

    public synchronized double tpsMedio() {
        return tpsMedio;
    }

    public Tetos tetos() {
        // Reads the mode under the lock, but the caps are recomputed from config on each call.
        return daConfig(modoReduzido());
    }

    /**
     * Abre uma luta (bicho grande). Recusa se a região ou o espaço inteiro já têm grandes demais;
     * no modo reduzido o teto de grandes é zero.
     */
    public synchronized boolean abrirLuta(String id, Regiao regiao) {
        if (id == null || regiao == null) return false;
        // Reopening an id already open succeeds without using another slot.
        if (lutas.containsKey(id)) return true;
        // In reduced mode both large caps are 0, so every new fight is refused. Fights already
        // open stay open.
        Tetos t = daConfig(modoReduzido);
        long naRegiao = lutas.values().stream().filter(r -> r == regiao).count();
        // Counts are taken before inserting, so the caps are the maximum number of fights open at
        // once.
        if (naRegiao >= t.grandeRegiao() || lutas.size() >= t.grandeGlobal()) return false;
        lutas.put(id, regiao);
        return true;
    }

    /** A luta acabou: a cota volta. */
    public synchronized void fecharLuta(String id) {
        if (id != null) lutas.remove(id);
    }

    public synchronized int lutas() {
        return lutas.size();
    }

    /** Esquece todas as lutas abertas. */
    public synchronized void esquecerLutas() {
        // Frees every large-creature slot at once, with no fecharLuta per id.
        lutas.clear();
    }

    /** Tetos + limiares do reduzido + janela do TPS, com os padrões. */
    public static JsonObject padraoSecao() {
        JsonObject j = new JsonObject();
        j.addProperty("pequena_jogador", PEQUENA_JOGADOR);
        j.addProperty("pequena_global", PEQUENA_GLOBAL);
        j.addProperty("media_jogador", MEDIA_JOGADOR);
        j.addProperty("media_global", MEDIA_GLOBAL);
        j.addProperty("passivo_jogador", PASSIVO_JOGADOR);
        j.addProperty("passivo_global", PASSIVO_GLOBAL);
        j.addProperty("grande_regiao", GRANDE_REGIAO);
        j.addProperty("grande_global", GRANDE_GLOBAL);
        j.addProperty("reduzido_jogadores", REDUZIDO_JOGADORES);
        j.addProperty("reduzido_tps", REDUZIDO_TPS);
        j.addProperty("reduzido_sai_jogadores", REDUZIDO_SAI_JOGADORES);
        j.addProperty("reduzido_sai_tps", REDUZIDO_SAI_TPS);
        // Must match the 10.0 fallback used in atualizar.
        j.addProperty("tps_janela_seg", 10);
        return j;
    }
}
