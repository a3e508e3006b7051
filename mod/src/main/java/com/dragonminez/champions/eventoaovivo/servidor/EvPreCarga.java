package com.dragonminez.champions.eventoaovivo.servidor;

import com.dragonminez.champions.eventoaovivo.comum.EvSync;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * A <b>pré-carga do show</b>: numa janela da contagem antes do T0, gera a Praça das Lanternas
 * provisória se não houver destino configurado e força, alguns por tique, os chunks do palco e do
 * destino.
 */
public final class EvPreCarga {
    private EvPreCarga() {
    }

    /**
     * Quantos segundos ANTES do T0 a pré-carga começa.
     *
     * <p>Propriedade do JVM {@code -Ddragonminez.champions.show.precarga} (segundos; {@code 0} desliga).
     */
    public static final double INICIO =
            Double.parseDouble(System.getProperty("dragonminez.champions.show.precarga", "600"));

    /** Quantos segundos antes do T0 a pré-carga para de agir. */
    public static final double FIM = 95.0;

    /** Chunks forçados por tique. */
    public static final int POR_TIQUE = 4;

    /**
     * This starts at 0, so the first tick with any other T0 builds the queue. limpar resets it, so
     * the next tick rebuilds.
     */
    private static long t0De;
    /** A fila: pares {nível, chunk} do palco e do destino. */
    private static final List<Object[]> FILA = new ArrayList<>();
    private static int proximo;
    /** A verificação da praça já foi feita nesta contagem. */
    private static boolean pracaVista;

    /** Quanto levou pra gerar a praça (ms); {@code -1} se não precisou. */
    static long pracaMs = -1;

    /** Chamado a cada tique com o T0 da sessão e o tempo {@code t} relativo a ele (negativo antes do T0). */
    static void tick(MinecraftServer servidor, long t0, double t) {
        if (!EvSync.LIGADO) return;
        // Só age na janela entre INICIO e FIM segundos antes do T0.
        if (INICIO <= 0 || Double.isNaN(t) || t < -INICIO || t >= -FIM) return;

        long inicio = System.nanoTime();
        try {
            if (t0 != t0De) montar(servidor, t0);

            if (!pracaVista) {
                // The flag is set before generating, so a throw does not make the plaza retry on
                // every tick.
                pracaVista = true;
                EvConfig cfg = EvConfig.get();
                if (cfg.destino == null && !EvPraca.pronta(servidor)) {
                    EvSessao.avisarAdmins(servidor, "sem destino configurado: gerando agora a Praça das Lanternas provisória (na contagem, não no PREP)");
                    long a = System.nanoTime();
                    try {
                        // gerar returns -1 when the dimension is missing; the time is recorded anyway.
                        EvPraca.gerar(servidor, false);
                        pracaMs = (System.nanoTime() - a) / 1_000_000;
                        EvLog.info("pré-carga: a praça provisória foi gerada em {} ms", pracaMs);
                    } catch (RuntimeException e) {
                        // The chunk queue still runs on the following ticks.
                        EvLog.erro("pré-carga do show: praça provisória", e);
                    }
                }
                // Generation may be slow, so no chunks are forced on the same tick.
                return; // esse tique fica só com a praça
            }

            // Até POR_TIQUE chunks por tique.
            int enviados = 0;
            // Example: 100 queued chunks take 25 ticks.
            while (proximo < FILA.size() && enviados < POR_TIQUE) {
                Object[] cw = FILA.get(proximo++);
                forcados += EvDestino.forcar(servidor, (ServerLevel) cw[0], List.of((ChunkPos) cw[1]));
                enviados++;
            }
            // This logs only on the tick that drains the queue. An empty queue never logs.
            if (enviados > 0 && proximo >= FILA.size())
                EvLog.info("pré-carga: {} chunks do palco e do destino forçados antes do T0 ({} novos)", FILA.size(), forcados);
        } catch (RuntimeException e) {
            EvLog.erro("pré-carga do show", e);
            // Nothing is retried until a new T0 rebuilds the queue.
            proximo = FILA.size();   // desiste do resto da fila
        } finally {
            // The plaza tick and failed ticks are timed as well.
            piorTiqueNs = Math.max(piorTiqueNs, System.nanoTime() - inicio);
        }
    }

    /** Monta a fila pra um novo T0: palco primeiro, depois o destino, do centro pra fora. */
    static void montar(MinecraftServer servidor, long t0) {
        t0De = t0;
        FILA.clear();
        proximo = 0;
        pracaVista = false;
        pracaMs = -1;
        piorTiqueNs = 0;
        forcados = 0;

        ServerLevel palco = EvDimensao.nivel(servidor);
        if (palco != null)
            for (ChunkPos cw : EvDimensao.chunksDoPalco())
                FILA.add(new Object[]{palco, cw});
        try {
            EvDestino d = new EvDestino(EvConfig.get());
            ServerLevel nivel = d.nivel(servidor);
            if (nivel != null) {
                // This is a copy because the list is sorted in place.
                List<ChunkPos> area = new ArrayList<>(d.areaDeChunks());
                // The arithmetic shift floors negatives. Example: x -0.5 floors to -1, which is
                // chunk -1.
                int ox = (int) Math.floor(d.destino.x) >> 4, oz = (int) Math.floor(d.destino.z) >> 4;
                area.sort(Comparator.comparingInt(cw -> (cw.f_45578_ - ox) * (cw.f_45578_ - ox) + (cw.f_45579_ - oz) * (cw.f_45579_ - oz)));
                for (ChunkPos cw : area) FILA.add(new Object[]{nivel, cw});
            }
        } catch (RuntimeException e) {
            // Sem destino, a fila fica só com o palco.
            EvLog.aviso("pré-carga: o destino não abriu ({}): só o palco", e.toString());
        }
    }

    /** Esvazia a fila e esquece o T0 atual. */
    static void limpar() {
        // pracaMs, piorTiqueNs and forcados are kept, so the diagnostics show the last countdown
        // until montar runs again.
        t0De = 0;
        FILA.clear();
        proximo = 0;
        pracaVista = false;
    }

    /** Linha de diagnóstico da pré-carga, ou "pré-carga desligada". */
    static String diagnostico() {
        if (INICIO <= 0 || !EvSync.LIGADO) return "pré-carga desligada";
        return String.format("pré-carga: %d/%d chunks (%d novos), praça %s, pior tique %.1f ms",
                proximo, FILA.size(), forcados, pracaMs < 0 ? "não precisou" : pracaMs + " ms", piorTiqueNs / 1e6);
    }

    /** Chunks já pedidos e o total da fila. */
    static int[] progresso() {
        return new int[]{proximo, FILA.size()};
    }

    /** O tique mais lento da pré-carga (ns). */
    static long piorTiqueNs;
    /** Chunks que o forçamento informou como novos. */
    static int forcados;
}
