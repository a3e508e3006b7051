package com.dragonminez.champions.combat.it.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Estado do Combat IT no cliente: os parceiros ligados, a recarga atual e o momento em que
 * ela ficou pronta.
 */
public final class CombatITEstado {

    /** Um parceiro ligado: quem é, o quanto longe está e por quanto tempo dura o elo. */
    public static final class Parceiro {
        public final String uuid;
        public final String nome;
        public final int entityId;
        public final float distancia;
        public final boolean noAlcance;
        int ticksRestantes;
        /** Maior duração vista do elo, para converter o restante em fração. */
        int maxVisto;

        public Parceiro(String uuid, String nome, int entityId, float distancia,
                        int ticksRestantes, boolean noAlcance) {
            this.uuid = uuid == null ? "" : uuid;
            this.nome = nome == null ? "" : nome;
            this.entityId = entityId;
            this.distancia = distancia;
            this.ticksRestantes = Math.max(0, ticksRestantes);
            this.noAlcance = noAlcance;
            this.maxVisto = this.ticksRestantes;
        }

        /** Ticks restantes do elo. */
        public int ticksRestantes() { return ticksRestantes; }

        /** Quanto do elo ainda resta, de 0 a 1 (1 = acabou de aplicar). */
        public float fracaoElo() {
            return maxVisto <= 0 ? 0f : Math.max(0f, Math.min(1f, ticksRestantes / (float) maxVisto));
        }

        public boolean vivo() {
            return ticksRestantes > 0;
        }
    }

    private final Map<String, Parceiro> parceiros = new LinkedHashMap<>();
    private int recarga;
    private int total;
    private boolean pronto;
    private boolean recebeu;
    /** Tick do cliente em que chegou o último estado. */
    private long recebidoEm = Long.MIN_VALUE / 2;
    /** Tick do cliente em que a recarga passou a estar pronta. */
    private long prontoEm = Long.MIN_VALUE / 2;

    public void receber(List<Parceiro> novos, int recargaTicks, int recargaTotal, boolean pronto, long agora) {
        // Copy before clearing, so the previous maxVisto values can still be read while the new
        // list is rebuilt.
        Map<String, Parceiro> antes = new LinkedHashMap<>(parceiros);
        parceiros.clear();
        if (novos != null) {
            for (Parceiro p : novos) {
                // A null uuid became "" in the constructor, so it is dropped here along with nulls
                // and expired links.
                if (p == null || p.uuid.isEmpty() || p.ticksRestantes <= 0) continue;
                Parceiro velho = antes.get(p.uuid);
                // Keep the largest duration ever seen for this uuid, so the fraction stays
                // relative to the original length. Example: first sent with 100 ticks and later
                // with 60, the fraction is 0.6; a refresh to 120 raises the maximum to 120.
                if (velho != null) p.maxVisto = Math.max(p.ticksRestantes, velho.maxVisto);
                parceiros.put(p.uuid, p);
            }
        }
        // Set only on the not-ready to ready transition, so repeated ready updates do not restart
        // desdePronto.
        if (pronto && !this.pronto) prontoEm = agora;
        this.recarga = Math.max(0, recargaTicks);
        this.total = Math.max(0, recargaTotal);
        this.pronto = pronto;
        this.recebeu = true;
        this.recebidoEm = agora;
    }

    /** Tick local: a recarga e os elos morrem olhando o relógio do cliente. */
    public void tick() {
        if (recarga > 0) recarga--;
        // Each link loses one tick and is dropped in the same pass once it reaches zero.
        parceiros.values().removeIf(p -> --p.ticksRestantes <= 0);
    }

    public boolean temParceiro() { return !parceiros.isEmpty(); }

    public boolean algumNoAlcance() {
        for (Parceiro p : parceiros.values()) if (p.noAlcance) return true;
        return false;
    }

    public boolean recente(long agora) {
        // 40 ticks is two seconds at 20 TPS.
        return recebeu && agora - recebidoEm <= 40L;
    }

    public boolean recebeu() { return recebeu; }

    public float progresso() { return CombatITVisual.progressoRecarga(recarga, total, pronto); }

    /** Progresso fluido entre ticks, usando o parcial de render para não saltar a 20 TPS. */
    public float progresso(float parcial) {
        if (pronto) return 1f;
        // No total means nothing to divide by, so report done or not started.
        if (total <= 0) return recarga <= 0 ? 1f : 0f;
        // Subtract the render partial (clamped to 0–1) from the remaining ticks. Example: recarga
        // 10, total 40, parcial 0.5 gives 1 − 9.5/40 = 0.7625.
        float resto = Math.max(0f, recarga - Math.max(0f, Math.min(1f, parcial)));
        return Math.max(0f, Math.min(1f, 1f - resto / (float) total));
    }

    public boolean pronto() { return pronto; }

    public int recarga() { return recarga; }

    /** Há quantos ticks a recarga ficou pronta. */
    public long desdePronto(long agora) { return agora - prontoEm; }

    public Parceiro parceiro(String uuid) { return uuid == null ? null : parceiros.get(uuid); }

    /**
     * This is a snapshot, so later receber or tick calls do not change a list already handed out.
     */
    public List<Parceiro> lista() { return Collections.unmodifiableList(new ArrayList<>(parceiros.values())); }

    public void limpar() {
        parceiros.clear();
        total = 0;
        recarga = 0;
        recebeu = false;
        pronto = false;
        // Half of Long.MIN_VALUE keeps agora minus this value from overflowing for ordinary tick
        // counts.
        prontoEm = Long.MIN_VALUE / 2;
        recebidoEm = Long.MIN_VALUE / 2;
    }
}
