/*
 * Queues named sound moments against the server clock and plays them through a replaceable output.
 * Moments arrive in two ways. Callers name them with momento, and passo detects state edges on
 * each call: becoming seen, charge thresholds, and a rising debris count. passo then drains the
 * queue, playing due entries subject to a lateness cutoff and a per-row repeat interval. The edge
 * trackers are static and keep their values until a "limpar" moment resets them.
 */
package com.dragonminez.champions.bosses.vigilia.cliente;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class VigiliaSons {

    private VigiliaSons() {}

    /**
     * One row of the table; momento is the key that indice looks up, and intervaloMs is compared
     * against the local millisecond clock passed to passo.
     */
    public record Linha(String momento, String id, float vol, float tom, int intervaloMs) {}

    /**
     * momento, som, volume, tom e intervalo minimo entre repeticoes.
     */
    public static final Linha[] TABELA = {
            new Linha("testemunhado_alto", "halloween_coracao", 0.55f, 1.25f, 2500),
            new Linha("vista", "halloween_vela_acende", 0.22f, 1.50f, 4000),
            new Linha("marcado_carga_1", "halloween_anel_ponto", 0.45f, 0.90f, 600),
            new Linha("marcado_carga_2", "halloween_anel_ponto", 0.55f, 1.12f, 600),
            new Linha("marcado_carga_3", "halloween_anel_ponto", 0.70f, 1.40f, 600),
            new Linha("olho_abre", "halloween_vela_acende", 0.35f, 1.10f, 350),
            new Linha("olhar_fecha", "halloween_sub_drop", 0.60f, 1.00f, 2000),
            new Linha("destrocos_entram", "halloween_cuspe_pedra", 0.40f, 0.70f, 3000),
    };

    public interface Saida {
        void tocar(String id, float vol, float tom);
    }

    /** destino dos sons; o padrao nao toca nada. */
    public static Saida saida = (id, vol, tom) -> {};

    /**
     * A queued moment; emMs is a server-clock time, or NaN to play at the next passo, and forca
     * scales the row volume.
     */
    private record Marcada(Linha linha, double emMs, float forca) {}

    private static final List<Marcada> FILA = new ArrayList<>();
    /**
     * Last play time per table row, in the units of passo's agoraMs; since it starts at zero, a
     * row's first play needs agoraMs to be at least that row's interval.
     */
    private static final long[] ultima = new long[TABELA.length];

    private static boolean vistaAntes = false;
    private static double cargaAntes = 0;
    /**
     * At -1 there is no debris baseline yet, so the first count seen never triggers a sound.
     */
    private static int destrocosAntes = -1;

    /**
     * Linear search returning the first row whose momento matches, or -1.
     */
    private static int indice(String momento) {
        for (int i = 0; i < TABELA.length; i++) {
            if (TABELA[i].momento.equals(momento)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * marca um momento pra tocar no relogio do servidor ({@code emMs} NaN
     * = agora). "cancela" esvazia a fila; "limpar" zera a fila E as
     * armadilhas de borda.
     */
    public static void momento(String nome, double emMs, float forca) {
        if ("limpar".equals(nome) || "cancela".equals(nome)) {
            FILA.clear();
            if ("limpar".equals(nome)) {
                vistaAntes = false;
                cargaAntes = 0;
                destrocosAntes = -1;
            }
            return;
        }
        int i = indice(nome);
        // Unknown names are dropped silently.
        if (i < 0) return;
        FILA.add(new Marcada(TABELA[i], emMs, forca));
    }

    /** percebe as bordas de estado e toca o que ja venceu na fila. */
    public static void passo(VigiliaEstadoCliente estado, double horaMs, long agoraMs) {
        if (estado.ativo()) {
            // Counts as seen only while any fix time has already passed on the server clock.
            boolean vista = estado.temMeu && estado.vista && !(estado.fixadoAte > horaMs);
            // Plays on the rising edge only, and only while test is under 0.75.
            if (vista && !vistaAntes && estado.test < 0.75) {
                momento("vista", Double.NaN, 1.0f);
            }
            vistaAntes = vista;

            VigiliaEstadoCliente.Marcado m = estado.marcadoGolpe;
            double carga = m == null ? 0 : m.carga;
            // Each threshold fires once per upward crossing, so a jump from 0.4 to 0.95 in one
            // call queues all three charge sounds; falling back below a threshold re-arms it.
            if (cargaAntes < 0.50 && carga >= 0.50) momento("marcado_carga_1", Double.NaN, 1.0f);
            if (cargaAntes < 0.75 && carga >= 0.75) momento("marcado_carga_2", Double.NaN, 1.0f);
            if (cargaAntes < 0.90 && carga >= 0.90) momento("marcado_carga_3", Double.NaN, 1.0f);
            cargaAntes = carga;

            // The count is taken only with config and a t0, and the baseline is updated only when
            // config is present, so a frame without config keeps the earlier count.
            int destrocos = estado.temCfg && estado.t0 > 0 ? estado.quantosDestrocos() : 0;
            if (destrocosAntes >= 0 && destrocos > destrocosAntes) {
                momento("destrocos_entram", Double.NaN, 1.0f);
            }
            if (estado.temCfg) destrocosAntes = destrocos;
        }

        Iterator<Marcada> it = FILA.iterator();
        while (it.hasNext()) {
            Marcada m = it.next();
            // Future entries stay queued; NaN entries are always due.
            if (!Double.isNaN(m.emMs) && horaMs < m.emMs) continue;
            it.remove();
            // atrasado demais: descarta sem tocar
            if (!Double.isNaN(m.emMs) && horaMs - m.emMs > 1500) continue;
            int i = indice(m.linha.momento);
            // A throttled entry has already been removed, so it is dropped rather than retried
            // later.
            if (agoraMs - ultima[i] < m.linha.intervaloMs) continue;
            ultima[i] = agoraMs;
            // Volume is capped at 1 after scaling by forca, and pitch is clamped to 0.5..2; for
            // example vol 0.7 with forca 2 plays at 1.
            saida.tocar(m.linha.id, Math.min(1f, m.linha.vol * m.forca),
                    Math.max(0.5f, Math.min(2f, m.linha.tom)));
        }
    }

    public static int naFila() {
        return FILA.size();
    }
}
