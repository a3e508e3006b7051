/*
 * Places the event HUD's panels on screen. Each panel offers sizes in order of preference, and
 * each is tried at its own anchor, avoiding boxes that are already taken. planejar places them in
 * a fixed order: top, cargo, objective, notices (last first), space, then result. Every box that
 * is placed joins the shared taken list, so later panels steer around earlier ones. The returned
 * Plano records each box, which size index won, and how many panels found no room.
 */
package com.dragonminez.champions.garimpo.cliente.hud;

import com.dragonminez.champions.client.EventoHudLugar;
import com.dragonminez.champions.client.OverlayPacking.Box;

import java.util.ArrayList;
import java.util.List;

public final class GarimpoHudLayout {
    private GarimpoHudLayout() {}

    /**
     * Margin in pixels from the screen edge for the corner-anchored panels.
     */
    static final int BORDA = 6;

    public static final class Medidas {
        /** Tamanhos {@code {w, h}} em ordem de preferência. */
        public int[][] topo;
        public int[][] carga;
        public int[][] objetivo;
        public int[][] resultado;
        public int[] espaco;
        public final int[][][] avisos = new int[2][][];
        public int nAvisos;
    }

    public static final class Plano {
        public Box topo;
        public Box carga;
        public Box objetivo;
        public Box resultado;
        public Box espaco;
        public final Box[] avisos = new Box[2];
        /** Índice do tamanho usado em {@link Medidas}. */
        public int modoTopo;
        public int modoCarga;
        public int modoObjetivo;
        public int modoResultado;
        public final int[] modoAvisos = new int[2];
        /**
         * Counts panels that had sizes but got no box. Notices flagged in avisoEmFila are not
         * counted.
         */
        public int faltando;
        /** Aviso que não coube e não é o último da fila. */
        public final boolean[] avisoEmFila = new boolean[2];

        /**
         * Collects the placed boxes in a fixed order and leaves out panels that got no box.
         */
        public List<Box> todas() {
            List<Box> out = new ArrayList<>();
            Box[] ativos = {topo, carga, objetivo, resultado, espaco, avisos[0], avisos[1]};
            for (Box b : ativos) if (b != null) out.add(b);
            return out;
        }
    }

    public static Plano planejar(int largura, int altura, List<Box> fixos,
                                  List<Box> anteriores, Box meuResultado,
                                  Medidas m) {
        Plano p = new Plano();
        // Works on a copy, so the caller's fixos list is never extended.
        List<Box> fixas = new ArrayList<>(fixos);
        if (m.topo != null) {
            int[] modo = new int[1];
            // Anchored horizontally centred, 4 px from the top.
            p.topo = coloca(largura, altura, m.topo, (w, h) -> new Box((largura - w) / 2, 4, w, h), EventoHudLugar.Direcao.DESCE, largura, false, fixas, anteriores, modo);
            p.modoTopo = modo[0];
            if (p.topo == null) p.faltando++;
        }
        if (m.carga != null) {
            int[] modo = new int[1];
            // Anchored to the top-right corner and searched as a column within half the screen
            // width.
            p.carga = coloca(largura, altura, m.carga, (w, h) -> new Box(largura - BORDA - w, BORDA, w, h), EventoHudLugar.Direcao.DESCE, largura / 2, true, fixas, anteriores, modo);
            p.modoCarga = modo[0];
            if (p.carga == null) p.faltando++;
        }
        if (m.objetivo != null) {
            int[] modo = new int[1];
            // Same as the cargo panel, but anchored to the top-left corner.
            p.objetivo = coloca(largura, altura, m.objetivo, (w, h) -> new Box(BORDA, BORDA, w, h), EventoHudLugar.Direcao.DESCE, largura / 2, true, fixas, anteriores, modo);
            p.modoObjetivo = modo[0];
            if (p.objetivo == null) p.faltando++;
        }

        // Gives the y coordinate just below the top panel with a 4 px gap. For example, a top
        // panel at y 4 with height 20 gives 28.
        int fimTopo = p.topo == null ? 4 : p.topo.y() + p.topo.height() + 4;
        // Walks the notices from the last one down, so the last notice picks first. Each notice
        // tries the bottom-right area above a 44 px band, then centred under the top panel.
        for (int i = m.nAvisos - 1; i >= 0; i--) {
            int[][] aviso = m.avisos[i];
            if (aviso == null) continue;
            int[] modo = new int[1];
            p.avisos[i] = coloca(largura, altura, aviso, new Tentativa[] {
                new Tentativa((w, h) -> new Box(largura - BORDA - w, altura - 44 - h, w, h),
                        EventoHudLugar.Direcao.SOBE, largura / 2, true),
                new Tentativa((w, h) -> new Box((largura - w) / 2, fimTopo, w, h),
                        EventoHudLugar.Direcao.DESCE, largura, false)
            }, fixas, anteriores, modo);
            p.modoAvisos[i] = modo[0];
            if (p.avisos[i] == null) {
                // Only a missing last notice counts as lacking room. Earlier ones are marked as
                // waiting instead.
                if (i == m.nAvisos - 1) {
                    p.faltando++;
                } else {
                    p.avisoEmFila[i] = true;
                }
            }
        }
        if (m.espaco != null) {
            // The space panel has a single size, wrapped into the size list. Its chosen index is
            // not stored.
            int[][] sizes = {m.espaco};
            int[] modo = new int[1];
            p.espaco = coloca(largura, altura, sizes, (w, h) -> new Box((largura - w) / 2, 4, w, h), EventoHudLugar.Direcao.DESCE, largura, false, fixas, anteriores, modo);
            if (p.espaco == null) p.faltando++;
        }
        if (m.resultado != null) {
            // Boxes equal to meuResultado are dropped so the result panel is not blocked by its
            // own earlier box.
            List<Box> semPropria = new ArrayList<>(fixas);
            if (meuResultado != null) semPropria.removeIf(meuResultado::equals);
            int[] modo = new int[1];
            p.resultado = coloca(largura, altura, m.resultado,
                    (w, h) -> new Box((largura - w) / 2, (altura - h) / 2 - 12, w, h),
                    EventoHudLugar.Direcao.PERTO, largura, false, semPropria, anteriores, modo);
            p.modoResultado = modo[0];
            // coloca added the box only to semPropria, so it is added to fixas here by hand.
            if (p.resultado != null) fixas.add(p.resultado);
            else p.faltando++;
        }
        return p;
    }

    interface Lugar {
        Box em(int w, int h);
    }

    /**
     * One anchor and its search settings. coloca tries these in array order for each size.
     */
    record Tentativa(Lugar lugar, EventoHudLugar.Direcao dir, int maxDx, boolean coluna) {}

    /**
     * Convenience form for a panel with a single anchor.
     */
    static Box coloca(int largura, int altura, int[][] medidas, Lugar lugar,
                      EventoHudLugar.Direcao dir, int maxDx, boolean coluna,
                      List<Box> fixos, List<Box> anteriores, int[] modo) {
        return coloca(largura, altura, medidas, new Tentativa[] {
            new Tentativa(lugar, dir, maxDx, coluna)
        }, fixos, anteriores, modo);
    }

    /**
     * In the first pass, sizes go in preference order, and any null or non-positive entry is
     * skipped. The first box found is added to fixos, and its size index goes into modo[0], a
     * one-element out-parameter. For example, with sizes {{120,40},{80,30}}, 80x30 is tried only
     * after every anchor fails for 120x40.
     */
    static Box coloca(int largura, int altura, int[][] medidas,
                      Tentativa[] tentativas,
                      List<Box> fixos, List<Box> anteriores, int[] modo) {
        for (int i = 0; i < medidas.length; i++) {
            int[] m = medidas[i];
            if (m == null || m[0] <= 0 || m[1] <= 0) continue;
            for (Tentativa t : tentativas) {
                Box e = EventoHudLugar.livre(largura, altura, t.lugar().em(m[0], m[1]), t.dir(), t.maxDx(), t.coluna(), fixos);
                if (e != null) {
                    fixos.add(e);
                    modo[0] = i;
                    return e;
                }
            }
        }
        // Segunda passada: ignora as caixas anteriores e aceita a posição livre mais próxima,
        // do menor tamanho para o maior.
        if (anteriores == null || anteriores.isEmpty()) return null;
        // The copy still lets boxes from earlier frames block the search, while fixos itself keeps
        // every box for later panels.
        List<Box> livres = new ArrayList<>(fixos);
        livres.removeIf(anteriores::contains);
        for (int i = medidas.length - 1; i >= 0; i--) {
            int[] m = medidas[i];
            if (m == null || m[0] <= 0 || m[1] <= 0) continue;
            for (Tentativa t : tentativas) {
                Box e = EventoHudLugar.livre(largura, altura, t.lugar().em(m[0], m[1]),
                        EventoHudLugar.Direcao.PERTO, largura, false, livres);
                if (e != null) {
                    fixos.add(e);
                    modo[0] = i;
                    return e;
                }
            }
        }
        // When nothing fits, modo is left untouched, so callers that pass a fresh int[1] see 0.
        return null;
    }
}
