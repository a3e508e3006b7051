package com.dragonminez.champions.fauna.espaco.chefes;

import java.util.HashMap;
import java.util.Map;

/**
 * A máquina de estados de um golpe: só UM golpe acontece por vez, passando por aviso, viagem,
 * impacto e recuperação. O golpe TRAVA antes de soltar (a partir da fração {@code trava} do
 * aviso) e fica travado até terminar.
 */
public final class RelogioGolpes {

    public enum Etapa { AVISO, VIAGEM, IMPACTO, RECUPERA }

    /** Ouvinte dos momentos (o chefe liga o aviso/partículas/dano em cada etapa). */
    @FunctionalInterface
    public interface Ouvinte { void etapa(String golpe, String evento, int pulso); }
    // eventos: "aviso" (começou o aviso), "trava" (fixou no alvo), "solta" (o golpe parte),
    //          "impacto" (um pulso de dano), "fim" (acabou), "quebrado" (cancelado)

    public record Plano(String golpe,
                        long avisoMs, double trava,
                        long viagemMs,
                        long impactoMs, int pulsos,
                        long recuperaMs, long cooldownMs) {
        /**
         * Negative stage lengths count as zero.
         */
        public long duracao() { return Math.max(0, avisoMs) + Math.max(0, viagemMs) + Math.max(0, impactoMs) + Math.max(0, recuperaMs); }
    }

    private Plano atual;
    private Etapa etapa;
    private long t0;              // início da etapa atual
    private long inicio;          // início do golpe
    private boolean travou;       // já fixou o alvo?
    private int pulsosDados;
    /**
     * MIN_VALUE lets the first attack start right away.
     */
    private long proximoMs = Long.MIN_VALUE;                 // intervalo até o próximo golpe
    private final java.util.Map<String, Long> prontoEm = new java.util.HashMap<>(); // cooldown POR golpe

    public boolean livre() { return atual == null; }
    public String golpeAtual() { return atual == null ? "" : atual.golpe(); }
    public Plano plano() { return atual; }
    public Etapa etapa() { return atual == null ? null : etapa; }
    /** Está no AVISO (ainda pode fugir da forma).  */
    public boolean noAviso() { return atual != null && (etapa == Etapa.AVISO || etapa == Etapa.VIAGEM); }
    /** Travado: não anda, não vira, não muda a cena. */
    public boolean travado() { return atual != null && (travou || etapa != Etapa.AVISO); }
    public long inicioMs() { return inicio; }
    public long proximoMs() { return proximoMs; }
    /** Esse golpe específico já pode repetir? (seu cooldown passou) */
    public boolean pronto(String golpe, long agoraMs) { return agoraMs >= prontoEm.getOrDefault(golpe, Long.MIN_VALUE); }

    /** Pode começar um novo? (nada em andamento e intervalo passou) */
    public boolean podeComecar(long agoraMs) { return atual == null && agoraMs >= proximoMs; }

    /** Respiro extra antes do próximo golpe. Só alonga. */
    public void respiro(long agoraMs, long ms) { proximoMs = Math.max(proximoMs, agoraMs + Math.max(0, ms)); }

    /** Começa um golpe. Se já havia um em curso, cancela-o antes. */
    public void comecar(Plano p, long agoraMs, long intervaloMs, Ouvinte o) {
        if (p == null) return;
        // The listener gets "quebrado" for the old attack before "aviso" for the new one.
        if (atual != null) cancelar("troca", o);
        this.atual = p;
        this.etapa = Etapa.AVISO;
        this.inicio = agoraMs; this.t0 = agoraMs;
        this.travou = false; this.pulsosDados = 0;
        // O intervalo global conta do FIM deste golpe; o cooldown vale só pra este golpe.
        prontoEm.put(p.golpe(), agoraMs + p.duracao() + Math.max(0, p.cooldownMs()));
        // Overwrites any earlier value, unlike respiro. For example, a duration of 3000 with an
        // interval of 2000 gives the next start at +5000.
        proximoMs = agoraMs + p.duracao() + Math.max(0, intervaloMs);
        if (o != null) o.etapa(p.golpe(), "aviso", 0);
        // A zero warning locks at once. With no listener, passo locks it on its first call
        // instead.
        if (p.avisoMs() <= 0 && o != null) { travou = true; o.etapa(p.golpe(), "trava", 0); }
    }

    /** Avança o relógio ATÉ o agora, disparando cada etapa que caiu. Se um passo grande gerou
     *  vários pulsos (ou atravessou etapas), todos saem na mesma chamada. */
    public void passo(long agoraMs, Ouvinte o) {
        // teto de iterações por garantia contra ciclo sem fim
        int guarda = 0;
        // The guard stops the loop after 64 stage steps.
        while (atual != null && guarda++ < 64) {
            Plano p = atual;
            long t = agoraMs - t0;
            switch (etapa) {
                case AVISO -> {
                    // trava is clamped to 0..1. For example, aviso 2000 with trava 0.6 locks at
                    // 1200 ms.
                    if (!travou && t >= Math.round(p.avisoMs() * Math.max(0, Math.min(1, p.trava())))) {
                        travou = true; emitir(o, p.golpe(), "trava", 0);
                        // A listener can cancel or replace the attack inside the callback. Stop if
                        // atual changed.
                        if (atual != p) return;                      // ouvinte cancelou na hora
                    }
                    if (t < p.avisoMs()) return;
                    // t0 moves forward by the nominal length rather than to now, so leftover time
                    // carries into the next stage in this same call.
                    t0 += Math.max(0, p.avisoMs());
                    // A zero travel time goes straight to IMPACTO.
                    etapa = p.viagemMs() > 0 ? Etapa.VIAGEM : Etapa.IMPACTO;
                    emitir(o, p.golpe(), "solta", 0);
                    continue;
                }
                case VIAGEM -> {
                    if (t < p.viagemMs()) return;
                    t0 += p.viagemMs(); etapa = Etapa.IMPACTO; continue;
                }
                case IMPACTO -> {
                    int n = Math.max(1, p.pulsos());
                    long dur = Math.max(0, p.impactoMs());
                    // Pulses are spread evenly from t = 0. For example, impactoMs 1000 with 4
                    // pulses fires at 0, 250, 500 and 750. Zero or fewer pulses counts as one.
                    while (pulsosDados < n && t >= dur * pulsosDados / n) {
                        emitir(o, p.golpe(), "impacto", pulsosDados);
                        pulsosDados++;
                        if (atual != p) return;                      // ouvinte cancelou na hora
                    }
                    if (t < dur || pulsosDados < n) return;
                    t0 += dur; etapa = Etapa.RECUPERA; continue;
                }
                case RECUPERA -> {
                    if (t < p.recuperaMs()) return;
                    // Cleared before "fim" is sent, so the listener already sees livre() and can
                    // start the next attack.
                    atual = null; etapa = null;
                    emitir(o, p.golpe(), "fim", 0);
                    return;
                }
            }
        }
    }

    /** Aborta o golpe em curso. */
    public void cancelar(String motivo, Ouvinte o) {
        if (atual == null) return;
        String g = atual.golpe();
        // Cleared before notifying, for the same reason as at the end of passo.
        atual = null; etapa = null;
        emitir(o, g, "quebrado", 0);
    }

    /** Fração de progresso do aviso, 0..1. */
    public double fracaoAviso(long agoraMs) {
        // With no warning in progress, the result is 1.0.
        if (atual == null || etapa != Etapa.AVISO || atual.avisoMs() <= 0) return 1.0;
        return Math.max(0, Math.min(1, (double) (agoraMs - t0) / atual.avisoMs()));
    }

    private static void emitir(Ouvinte o, String g, String ev, int pulso) {
        if (o != null) o.etapa(g, ev, pulso);
    }
}
