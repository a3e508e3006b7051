package com.dragonminez.champions.linhagem.client.hud;

import com.dragonminez.champions.linhagem.client.LinhagemRacas;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Faixa own-state: up to six runes, most urgent leftmost.
 * Client presentation of server-authored snapshots; never gameplay authority.
 */
public final class LinhagemFaixa {

    /** Max culled slots. The snapshot may carry up to 8; only six are shown. */
    public static final int MAX = 6;

    // ---- Flags -------------------------------------------------------------

    public static final int ATIVA = 0x01;
    public static final int KEYSTONE = 0x02;

    /**
     * Faixa own-state slot as the HUD sees it. Remaining times are ticks.
     *
     * @param no           node index
     * @param cargas       current charges
     * @param cargasMax    charge cap (pip count)
     * @param janela       activation window left (ticks); 0 = closed
     * @param janelaTotal  total window length (ticks)
     * @param recarga      cooldown left (ticks)
     * @param recargaTotal total cooldown length (ticks)
     * @param flags        {@link #ATIVA} | {@link #KEYSTONE}
     */
    public record Entrada(int no, int cargas, int cargasMax, int janela, int janelaTotal, int recarga,
                          int recargaTotal, int flags) {
        /** Keystone whenever the flag or the race table says so. */
        public boolean keystone() {
            // The race table can mark a node as keystone even when the server leaves the flag off,
            // so either source is enough.
            return (flags & KEYSTONE) != 0 || LinhagemRacas.keystone(no);
        }
    }

    /**
     * One culled HUD slot "snapped" against {@code agora} (the HUD clock).
     *
     * @param no          node index
     * @param cargas      current charges
     * @param cargasMax   charge cap
     * @param janela      activation window left (0 = closed)
     * @param janelaTotal total window length (0 = unknown)
     * @param recarga     cooldown left (0 = ready)
     * @param recargaTotal total cooldown length (0 = unknown)
     * @param keystone    keystone slots render larger
     * @param ativa       ATIVA flag
     */
    public record Slot(int no, int cargas, int cargasMax, int janela, int janelaTotal, int recarga,
                       int recargaTotal, boolean keystone, boolean ativa) {

        /** Worth showing at all (charges / window / cooldown / active). */
        public boolean vivo() {
            return cargas > 0 || janela > 0 || recarga > 0 || ativa;
        }

        /** The window is open NOW. Falls back to {@code ativa} for snapshots without a window total. */
        public boolean janelaAberta() {
            // Snapshots with no window total only report ATIVA, so that flag stands in for an open
            // window there.
            return janela > 0 || (ativa && janelaTotal <= 0);
        }

        /** Window remaining fraction 0..1 (full when total unknown but window open). */
        public float resto() {
            // The clamp covers a window left larger than its total, so the bar never overfills.
            if (janelaTotal > 0) return Math.min(1f, (float) janela / janelaTotal);
            return janelaAberta() ? 1f : 0f;
        }

        /** Cooldown fraction still to go, 0..1. */
        public float recargaResto() {
            if (recargaTotal > 0) return Math.min(1f, (float) recarga / recargaTotal);
            return recarga > 0 ? 1f : 0f;
        }

        /** Cooldown in whole seconds, rounded UP so the digit never reads 0 while locked. */
        public int segundos() {
            // Ticks to seconds at 20 per second, rounded up: 1 → 1, 20 → 1, 21 → 2, and only 0
            // reads 0.
            return (recarga + 19) / 20;
        }

        /** Priority bucket: keystone → window open → ready with charges → cooling. */
        int grupo() {
            // A keystone stays in group 0 whatever its state, so it always leads the row.
            return keystone ? 0 : janelaAberta() ? 1 : cargas > 0 ? 2 : 3;
        }
    }

    /** Faixa look: keystone → open window → ready → cooling, then by node. */
    public static final Comparator<Slot> ORDEM = Comparator.comparingInt(Slot::grupo)
            .thenComparingInt(Slot::no);

    /** Newest snapshot, capped to eight entries. */
    private List<Entrada> entradas = List.of();
    /** HUD-clock tick the snapshot arrived. */
    private long recebidoEm;

    /** Faixa height in pixels. */
    public static final int ALTURA = 30;

    /** Store the newest snapshot and remember when it arrived. */
    public void aplicar(Collection<Entrada> novas, long tick) {
        List<Entrada> l = new ArrayList<>();
        if (novas != null) {
            for (Entrada e : novas) {
                // Nodes outside 0..19 and null entries are dropped before the cap, so eight valid
                // entries can still be kept from a longer list. A null collection leaves an empty
                // snapshot.
                if (e == null || e.no() < 0 || e.no() >= 20) continue;
                if (l.size() >= 8) break;
                l.add(e);
            }
        }
        // The stored list is immutable, so the list handed out by entradas() cannot be changed by
        // callers.
        entradas = List.copyOf(l);
        recebidoEm = tick;
    }

    public void limpar() {
        entradas = List.of();
    }

    /** Stored snapshot entries, capped to eight. */
    public List<Entrada> entradas() {
        return entradas;
    }

    /** Slots to render at {@code agora}: counters "snapped" against the snapshot age, empty ones culled. */
    public List<Slot> slots(long agora) {
        // Counters tick down locally from the arrival tick until the next snapshot. A clock behind
        // the arrival tick counts as no time passed.
        long passou = Math.max(0, agora - recebidoEm);
        List<Slot> l = new ArrayList<>();
        for (Entrada e : entradas) {
            int janela = (int) Math.max(0, e.janela() - passou);
            int recarga = (int) Math.max(0, e.recarga() - passou);
            // ATIVA survives only while its window is still running, or when there is no window
            // total to run out.
            boolean ativa = (e.flags() & ATIVA) != 0 && (e.janelaTotal() <= 0 || janela > 0);
            Slot s = new Slot(e.no(), Math.max(0, e.cargas()), Math.max(0, e.cargasMax()),
                    janela, Math.max(0, e.janelaTotal()), recarga, Math.max(0, e.recargaTotal()),
                    e.keystone(), ativa);
            // Slots with no charges, window, cooldown or ATIVA flag are culled here, before the
            // cap of six.
            if (s.vivo()) l.add(s);
        }
        return ordenar(l);
    }

    /** Priority order, capped to {@link #MAX}: most urgent leftmost. Pure. */
    public static List<Slot> ordenar(Collection<Slot> slots) {
        List<Slot> l = new ArrayList<>(slots);
        l.sort(ORDEM);
        // The sort is stable and breaks ties by node, so the order stays the same from frame to
        // frame.
        return l.size() > MAX ? List.copyOf(l.subList(0, MAX)) : List.copyOf(l);
    }

    /** Faixa width for the given culled slots — one side/gap per slot plus border and padding. */
    public static int largura(List<Slot> slots) {
        // 6 px left inset, then each slot's side plus a 4 px gap, then 2 px. Two plain slots and a
        // keystone give 6 + 20 + 20 + 24 + 2 = 72.
        int w = 6;
        for (Slot s : slots) w += lado(s) + 4;
        return w + 2;
    }

    /** Slot side: square, keystone one step larger. */
    public static int lado(Slot s) {
        return s.keystone() ? 20 : 16;
    }
}
