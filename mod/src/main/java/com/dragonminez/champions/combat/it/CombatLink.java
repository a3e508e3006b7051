package com.dragonminez.champions.combat.it;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Memória dos elos de combate entre pares de participantes: o instante do último contato e o contexto
 * em que aconteceu.
 *
 * <p><b>Chave não direcional:</b> cada par tem uma única entrada, qualquer que seja a ordem dos UUIDs.</p>
 *
 * <p>{@link #encerrarPar} fecha <i>um</i> par; os demais pares ficam intactos.</p>
 */
public final class CombatLink {
    private record Par(UUID menor, UUID maior) {
        /**
         * Orders the pair so that (x, y) and (y, x) map to the same key. Both UUIDs must be
         * non-null, which every public caller checks first.
         */
        static Par de(UUID x, UUID y) { return x.compareTo(y) <= 0 ? new Par(x, y) : new Par(y, x); }
        boolean tem(UUID u) { return menor.equals(u) || maior.equals(u); }
    }

    /** Elo de um par — {@code a}/{@code b} na ordem canônica (a ≤ b por UUID). */
    public record Elo(UUID a, UUID b, long ultimo, String contexto) {
        /**
         * Returns b only when quem equals a. Any other UUID yields a.
         */
        public UUID outro(UUID quem) { return a.equals(quem) ? b : a; }
        /**
         * The edge is inclusive. For example, with ultimo 1000 and janela 200 the elo stays alive
         * through 1200.
         */
        public boolean vivo(long agora, long janela) { return agora - ultimo <= janela; }
        /** Tempo restante da janela (0 = expirado). */
        public long restante(long agora, long janela) {
            // Elapsed time below zero, when agora is before ultimo, counts as 0, so the result
            // never exceeds janela.
            return Math.max(0, janela - Math.max(0, agora - ultimo));
        }
    }

    private final ConcurrentHashMap<Par, Elo> elos = new ConcurrentHashMap<>();

    // ─── escrita ───

    /**
     * Renova o elo do par — devolve {@code true} só quando o par não tinha elo vivo com o mesmo
     * {@code contexto}. Contextos diferentes desfazem o elo e devolvem {@code false}, assim como UUIDs
     * nulos ou iguais.
     */
    public boolean renovar(UUID x, String contextoX, UUID y, String contextoY, long agora, long janela) {
        if (x == null || y == null || x.equals(y)) return false;
        Par par = Par.de(x, y);
        // A null contextoX always dissolves the pair, even when contextoY is also null.
        if (contextoX == null || !contextoX.equals(contextoY)) {
            // contextos diferentes: desfaz o elo do par
            elos.remove(par);
            return false;
        }
        // A one-element array, because the lambda cannot assign a local. compute runs the function
        // atomically per key.
        boolean[] novo = {false};
        elos.compute(par, (k, velho) -> {
            // An expired elo or one with a different context is replaced and reported as new.
            if (velho != null && velho.vivo(agora, janela) && velho.contexto().equals(contextoX)) {
                // Keeps the existing elo when its timestamp is not older, so ultimo never moves
                // backwards on out-of-order calls.
                return velho.ultimo() >= agora ? velho : new Elo(k.menor(), k.maior(), agora, contextoX);
            }
            novo[0] = true;
            return new Elo(k.menor(), k.maior(), agora, contextoX);
        });
        return novo[0];
    }

    // ─── leitura ───

    public boolean ativo(UUID x, UUID y, long agora, long janela) {
        if (x == null || y == null || x.equals(y)) return false;
        Elo e = elos.get(Par.de(x, y));
        return e != null && e.vivo(agora, janela);
    }

    public long restante(UUID x, UUID y, long agora, long janela) {
        if (x == null || y == null || x.equals(y)) return 0;
        Elo e = elos.get(Par.de(x, y));
        return e == null ? 0 : e.restante(agora, janela);
    }

    /** Elos vivos de {@code x}, mais recente primeiro. Não muta. */
    public List<Elo> de(UUID x, long agora, long janela) {
        List<Elo> out = new ArrayList<>();
        if (x == null) return out;
        for (Map.Entry<Par, Elo> e : elos.entrySet()) {
            if (e.getKey().tem(x) && e.getValue().vivo(agora, janela)) out.add(e.getValue());
        }
        out.sort(Comparator.comparingLong(Elo::ultimo).reversed());
        return out;
    }

    /** Elos vivos indexados por participante, numa só varredura. Não muta. */
    public Map<UUID, List<Elo>> porParticipante(long agora, long janela) {
        Map<UUID, List<Elo>> out = new HashMap<>();
        for (Elo e : elos.values()) {
            if (!e.vivo(agora, janela)) continue;
            // Each elo is listed under both of its participants.
            out.computeIfAbsent(e.a(), k -> new ArrayList<>()).add(e);
            out.computeIfAbsent(e.b(), k -> new ArrayList<>()).add(e);
        }
        return out;
    }

    // ─── dissolução ───

    /** Fecha todos os pares de {@code x}, devolvendo os outros participantes desses pares. */
    public Set<UUID> encerrar(UUID x) {
        Set<UUID> afetados = new HashSet<>();
        if (x == null) return afetados;
        for (Par par : elos.keySet()) {
            // remove returning null means another thread already closed the pair, so each partner
            // is reported only by the call that removed it.
            if (par.tem(x) && elos.remove(par) != null) {
                afetados.add(par.menor().equals(x) ? par.maior() : par.menor());
            }
        }
        return afetados;
    }

    /** Fecha só o par {@code x}↔{@code y}. */
    public boolean encerrarPar(UUID x, UUID y) {
        if (x == null || y == null || x.equals(y)) return false;
        return elos.remove(Par.de(x, y)) != null;
    }

    /** Fecha os pares fora da janela. Devolve os participantes dos pares que fecharam. */
    public Set<UUID> expirar(long agora, long janela) {
        Set<UUID> afetados = new HashSet<>();
        for (Map.Entry<Par, Elo> e : elos.entrySet()) {
            // The two-argument remove deletes only if the entry is unchanged, so a pair renewed by
            // renovar in the meantime survives.
            if (!e.getValue().vivo(agora, janela) && elos.remove(e.getKey(), e.getValue())) {
                afetados.add(e.getKey().menor());
                afetados.add(e.getKey().maior());
            }
        }
        return afetados;
    }

    /**
     * Fecha os pares cujo contexto não bate mais com o contexto atual de {@code a} ou de {@code b}.
     * Devolve os participantes dos pares que fecharam.
     */
    public Set<UUID> conferir(Function<UUID, String> contextoAtual) {
        Set<UUID> afetados = new HashSet<>();
        Map<UUID, String> cache = new HashMap<>();
        for (Map.Entry<Par, Elo> e : elos.entrySet()) {
            Elo elo = e.getValue();
            // The cache calls contextoAtual at most once per participant per pass. A null result
            // becomes the text "null" before comparison.
            String ca = cache.computeIfAbsent(elo.a(), u -> String.valueOf(contextoAtual.apply(u)));
            String cb = cache.computeIfAbsent(elo.b(), u -> String.valueOf(contextoAtual.apply(u)));
            if (!elo.contexto().equals(ca) || !elo.contexto().equals(cb)) {
                // The conditional remove leaves a pair alone if it was replaced since it was read.
                if (elos.remove(e.getKey(), elo)) {
                    afetados.add(elo.a());
                    afetados.add(elo.b());
                }
            }
        }
        return afetados;
    }

    /**
     * Also counts expired elos that expirar has not yet removed.
     */
    public int tamanho() { return elos.size(); }

    public void limpar() { elos.clear(); }
}
