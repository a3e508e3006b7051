/*
 * Judges one cooperative round of a show. comecar resets the state and sets a target number of
 * hits scaled by the number of participants. Each acerto is accepted or rejected by a per-player
 * token bucket. vida and acabou then combine progress toward the target with a minimum duration.
 * Simples keeps all of this in plain mutable fields, so comecar must run before hits are counted,
 * because inicioMs is 0 until then.
 */
package com.dragonminez.champions.natal.show.comum;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public interface NatalShowJuiz {

    void comecar(String sala, long agoraMs, int participantes);

    boolean acerto(UUID jogador, long agoraMs);

    /**
     * The weighted form given here drops valor and counts a plain hit; Simples overrides it so
     * that valor is added to progress.
     */
    default boolean acerto(UUID jogador, long agoraMs, double valor) {
        return acerto(jogador, agoraMs);
    }

    double vida(long agoraMs);

    boolean acabou(long agoraMs);

    double contribuicao(UUID jogador);

    final class Simples implements NatalShowJuiz {

        private final double acertosPorJogador;
        private final double tetoPorSegundo;
        private final int participantesMin;
        private final long minMs;

        private long inicioMs;
        private double meta = 1.0;
        private double feito;
        // por jogador: {fichas disponíveis, último acerto em ms, contribuição acumulada}
        private final Map<UUID, double[]> balde = new HashMap<>();

        public Simples(double acertosPorJogador, double tetoPorSegundo, int participantesMin, long minMs) {
            // The floors keep the target and the refill rate positive, so meta is never zero and
            // the divisions in vida and fracaoFeita stay finite.
            this.acertosPorJogador = Math.max(1.0, acertosPorJogador);
            this.tetoPorSegundo = Math.max(0.1, tetoPorSegundo);
            this.participantesMin = Math.max(1, participantesMin);
            this.minMs = Math.max(0L, minMs);
        }

        @Override
        public void comecar(String sala, long agoraMs, int participantes) {
            this.inicioMs = agoraMs;
            this.feito = 0.0;
            this.balde.clear();
            // A small crowd is counted as participantesMin. For example, 3 players with a minimum
            // of 5 and 4 hits each give meta = 20.
            int base = Math.max(participantes, this.participantesMin);
            this.meta = base * this.acertosPorJogador;
        }

        @Override
        public boolean acerto(UUID jogador, long agoraMs) {
            return acerto(jogador, agoraMs, 1.0);
        }

        @Override
        public boolean acerto(UUID jogador, long agoraMs, double valor) {
            // The negated comparison also rejects a NaN valor. Hits stamped before the round
            // started are refused.
            if (jogador == null || agoraMs < this.inicioMs || !(valor > 0.0)) return false;
            // The bucket holds two seconds' worth of refill, and a player seen for the first time
            // starts with a full bucket.
            double teto = this.tetoPorSegundo * 2.0;
            double[] estado = this.balde.computeIfAbsent(jogador, j -> new double[]{teto, agoraMs, 0.0});
            // Elapsed seconds times the rate are added, capped at teto, and a clock going
            // backwards adds nothing. At 2 per second the bucket holds 4: four quick hits empty
            // it, a hit 300 ms later finds 0.6 and is refused, and one at 500 ms finds 1.0 and
            // passes.
            estado[0] = Math.min(teto, estado[0] + (Math.max(0.0, agoraMs - estado[1]) / 1000.0) * this.tetoPorSegundo);
            estado[1] = agoraMs;
            if (estado[0] < 1.0) return false;
            estado[0] -= 1.0;
            estado[2] += valor;
            this.feito += valor;
            return true;
        }

        @Override
        public double vida(long agoraMs) {
            double porAcerto = Math.max(0.0, 1.0 - this.feito / this.meta);
            // porTempo falls linearly from 1 at the start to 0 after minMs. Taking the larger of
            // the two values keeps the bar from emptying until both the hits and the time are
            // done.
            double porTempo = this.minMs <= 0L ? 0.0 : Math.max(0.0, 1.0 - (double) (agoraMs - this.inicioMs) / this.minMs);
            return Math.max(porAcerto, porTempo);
        }

        @Override
        public boolean acabou(long agoraMs) {
            return agoraMs - this.inicioMs >= this.minMs && vida(agoraMs) <= 0.0;
        }

        @Override
        public double contribuicao(UUID jogador) {
            double[] estado = this.balde.get(jogador);
            return estado == null ? 0.0 : estado[2];
        }

        /**
         * Only the shared progress is moved, to a fraction of meta clamped to [0, 1]; per-player
         * contributions and buckets are kept.
         */
        public void repor(double fracao) {
            double f = Math.max(0.0, Math.min(1.0, fracao));
            this.feito = f * this.meta;
        }

        public double fracaoFeita() {
            // The cap is needed because feito can pass meta once the target is reached.
            return Math.min(1.0, this.feito / this.meta);
        }
    }
}
