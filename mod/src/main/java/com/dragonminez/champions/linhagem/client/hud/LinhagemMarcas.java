package com.dragonminez.champions.linhagem.client.hud;

import com.dragonminez.champions.linhagem.client.LinhagemRacas;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Marca store — marks on affected targets, one record per target, owner and
 * passive, each expiring on its own clock.
 */
public final class LinhagemMarcas {

    /** Client-store cap: past it, NEW marks are ignored;
     *  refreshing an already-held mark always lands. */
    public static final int LIMITE = 256;

    /**
     * One mark record.
     *
     * @param alvoId      affected target
     * @param donoId      mark owner (same-target marks from two owners keep
     *                    independent counters and clocks)
     * @param passivaGlobal owner passive, race and node packed together
     * @param contagem    mark stacks (-1 unknown)
     * @param max         stack cap (-1 unknown)
     * @param ticks       remaining duration at the last apply/refresh
     * @param desde       HUD-clock tick of the last apply/refresh
     */
    public record Marca(int alvoId, int donoId, int passivaGlobal,
                        int contagem, int max, int ticks, long desde) {
        /** Expiry tick: refreshes move it. */
        public long ate() {
            // Computed in long so that a large desde plus ticks cannot overflow int.
            return desde + ticks;
        }

        /** Remaining ticks at {@code agora}; 0 when expired. */
        public int restante(long agora) {
            // The cast is in range because the result is never more than ticks, which is an int.
            return (int) Math.max(0, ate() - agora);
        }

        /** Owner race packed in {@link #passivaGlobal()}. */
        public int raca() {
            return LinhagemRacas.raca(passivaGlobal);
        }

        /** Owner node packed in {@link #passivaGlobal()}. */
        public int no() {
            return LinhagemRacas.no(passivaGlobal);
        }
    }

    /** (alvo, dono, passiva): one record per owner per node. */
    private record Chave(int alvo, int dono, int passiva) {
    }

    /**
     * Insertion order is kept. Refreshing an existing key leaves its position unchanged, so
     * alvos() lists targets in the order first seen.
     */
    private final Map<Chave, Marca> marcas = new LinkedHashMap<>();

    // ---- Store updates -----------------------------------------------------

    /** Insert or refresh one mark record; duration 0 or an invalid passive removes it. */
    public void aplicar(int alvoId, int donoId, int passivaGlobal, int contagem, int max,
                        int ticks, long agora) {
        Chave k = new Chave(alvoId, donoId, passivaGlobal);
        // A removal request for a mark that is not held does nothing. An invalid passive is never
        // stored.
        if (ticks <= 0 || !LinhagemRacas.valida(passivaGlobal)) {
            marcas.remove(k);
            return;
        }
        // The cap applies only to new keys. A refresh replaces the held record and restarts its
        // clock from agora.
        if (!marcas.containsKey(k) && marcas.size() >= LIMITE) return; // cap: refresh always lands
        // Negative counts collapse to -1, the "unknown" marker.
        marcas.put(k, new Marca(alvoId, donoId, passivaGlobal,
                Math.max(-1, contagem), Math.max(-1, max), ticks, agora));
    }

    // ---- Packing -----------------------------------------------------------

    /** Split marks into rows of at most {@code porLinha} (at least 1), one owner
     *  per row, the local owner first, then by owner and passive. */
    public static List<List<Marca>> linhas(List<Marca> marcas, int eu, int porLinha) {
        List<Marca> l = new ArrayList<>(marcas);
        // Marks from the local player sort ahead of other owners.
        l.sort(Comparator.<Marca>comparingInt(m -> m.donoId() == eu ? 0 : 1)
                .thenComparingInt(Marca::donoId).thenComparingInt(Marca::passivaGlobal));
        List<List<Marca>> out = new ArrayList<>();
        List<Marca> atual = null;
        int dono = Integer.MIN_VALUE;
        for (Marca m : l) {
            // A new row starts when the owner changes or the row is full. With porLinha 2 and
            // three local marks the rows are [2], [1], then other owners. A porLinha of zero or
            // less acts as 1.
            if (atual == null || m.donoId() != dono || atual.size() >= Math.max(1, porLinha)) {
                atual = new ArrayList<>();
                out.add(atual);
                dono = m.donoId();
            }
            atual.add(m);
        }
        return out;
    }

    // ---- Maintenance -------------------------------------------------------

    /** Drop expired marks. */
    public void tick(long agora) {
        // doAlvo and alvos also filter out expired marks, so their results do not depend on this
        // having run.
        marcas.values().removeIf(m -> m.restante(agora) <= 0);
    }

    /** Active marks on one target, by passive then owner. */
    public List<Marca> doAlvo(int alvoId, long agora) {
        List<Marca> l = new ArrayList<>();
        for (Marca m : marcas.values())
            if (m.alvoId() == alvoId && m.restante(agora) > 0) l.add(m);
        l.sort(Comparator.comparingInt(Marca::passivaGlobal).thenComparingInt(Marca::donoId));
        return l;
    }

    /** Targets with at least one active mark. */
    public List<Integer> alvos(long agora) {
        List<Integer> l = new ArrayList<>();
        for (Marca m : marcas.values())
            if (m.restante(agora) > 0 && !l.contains(m.alvoId())) l.add(m.alvoId());
        return l;
    }

    /** Forget every mark on a target. */
    public void esquecer(int alvoId) {
        // Removing through the iterator avoids a ConcurrentModificationException while walking the
        // map.
        Iterator<Marca> it = marcas.values().iterator();
        while (it.hasNext()) {
            if (it.next().alvoId() == alvoId) {
                it.remove();
            }
        }
    }

    public int tamanho() {
        return marcas.size();
    }

    public void limpar() {
        marcas.clear();
    }
}
