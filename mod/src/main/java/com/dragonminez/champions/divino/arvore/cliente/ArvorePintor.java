/*
 * Draws the divine-tree screen from a ready-made Tela snapshot: a journey header, then either an
 * explanatory empty card or three panels. The panels are the ring map with its nodes, the equip
 * strip under the map, and the side sheet for the selected node. desenhar computes the layout and
 * hands each panel to q.entrar with a layer number. Every panel reads the same Tela and the shared
 * Quadro, whose clock (q.agora) drives the pulses and sweeps. q.reduzido turns those effects off.
 * q.zona calls tag rectangles with one of the action constants below plus a payload, and q.dica
 * calls attach tooltip text.
 */
package com.dragonminez.champions.divino.arvore.cliente;

import com.dragonminez.champions.sagarof.cliente.kit.FaltaPintor;
import com.dragonminez.champions.sagarof.cliente.kit.Ir;
import com.dragonminez.champions.sagarof.cliente.kit.JornadaPintor;
import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sagarof.cliente.kit.Numeros;
import com.dragonminez.champions.sagarof.cliente.kit.Quadro;
import com.dragonminez.champions.sagarof.cliente.kit.TeclaPintor;
import com.dragonminez.champions.sagarof.cliente.kit.Teclas;
import com.dragonminez.champions.sagarof.cliente.ultimates.EquiparPintor;
import com.dragonminez.champions.sagarof.cliente.ultimates.UltimatesPintor;
import com.dragonminez.champions.sagarof.cliente.ultimates.UltimatesVista;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Desenha a árvore: cabeçalho da jornada, mapa dos anéis com ramos e núcleo, faixa de equipar e ficha lateral. */
public final class ArvorePintor {

    /**
     * Action names passed to q.zona. ESCOLHER, COMPRAR, DEMONSTRAR and TROCAR carry a node id.
     * EQUIPAR carries "id:hab:n" or "id:prec:n" and TIRAR carries "hab:n" or "prec:n". USAR and
     * SALVAR carry a set number from 1 to 3, and MODO_SALVAR carries an empty string.
     */
    public static final String ESCOLHER = "arv_escolher";
    public static final String COMPRAR = "arv_comprar";
    public static final String DEMONSTRAR = "arv_demonstrar";
    public static final String EQUIPAR = "arv_equipar";
    public static final String TIRAR = "arv_tirar";
    public static final String TROCAR = "arv_trocar";
    public static final String USAR = "arv_usar";
    public static final String SALVAR = "arv_salvar";
    public static final String MODO_SALVAR = "arv_modo_salvar";

    /**
     * Pixel spacing used between the header, map, equip strip and side sheet.
     */
    private static final int GAP = 5;
    /**
     * Index 0 is empty so that ring number n maps straight to its numeral; each caller clamps the
     * index before reading.
     */
    private static final String[] ROMANO = {"", "I", "II", "III", "IV"};

    /**
     * Only static drawing helpers; the class is never instantiated.
     */
    private ArvorePintor() {
    }

    /** Estado já resolvido pela tela, formatado e pronto para pintar. */
    public record Tela(ArvoreVista v, JornadaPintor.Vista jornada, String sel, int cor, int borda,
                       Map<String, ArvoreVista.Demo> demos, Map<String, Long> novos,
                       boolean ocupado, boolean salvando, Teclas teclas, boolean temII,
                       UltimatesVista ults, EquiparPintor.Gaveta gaveta,
                       EquiparPintor.Slots slots) {

        /**
         * Shorter form for callers without ultimates data: no ultimate cards
         * (UltimatesVista.VAZIA), no open drawer (null gaveta) and no slots (Slots.NENHUM).
         */
        public Tela(ArvoreVista v, JornadaPintor.Vista jornada, String sel, int cor, int borda,
                    Map<String, ArvoreVista.Demo> demos, Map<String, Long> novos,
                    boolean ocupado, boolean salvando, Teclas teclas, boolean temII) {
            this(v, jornada, sel, cor, borda, demos, novos, ocupado, salvando, teclas, temII,
                    UltimatesVista.VAZIA, null, EquiparPintor.Slots.NENHUM);
        }
    }

    /**
     * Entry point; with no active tree or no nodes it draws only the header and the empty card,
     * otherwise the three panels.
     */
    public static void desenhar(Quadro q, Tela t) {
        // Content width is the frame minus an 18 px margin per side, capped at 1040 and centred.
        // Example: q.W = 1200 gives cw = 1040 and cx = 80.
        int cw = Math.min(q.W - 36, 1040);
        int cx = (q.W - cw) / 2;
        int y = 54;
        int fim = q.H - 40 - 2;

        /* Cabeçalho da jornada no topo. */
        q.entrar(0, 0f, -6f, () -> JornadaPintor.desenhar(q, t.jornada(), cx, y, cw));

        // Panels start below the 22 px header plus GAP. With y = 54 that is y0 = 81, and with q.H
        // = 600 the usable altura is 558 − 81 = 477.
        int y0 = y + 22 + GAP;
        int altura = fim - y0;
        // The returned early path skips the map, strip and sheet entirely, so ficha can rely on
        // v.nos() having at least one element.
        if (!t.v().ativa() || t.v().nos().isEmpty()) {
            vazio(q, t, cx, y0, cw, altura);
            return;
        }

        // Side sheet takes about 27.8% of the width, clamped to 164..270. Example: cw = 1040 gives
        // 289, clamped to 270, leaving arvW = 1040 − 270 − 5 − 1 = 764 for map and strip.
        int fichaW = Math.max(164, Math.min(270, Math.round(cw * 0.278f)));
        int arvW = cw - fichaW - GAP - 1;
        /* Faixa de equipar mais alta quando sobra altura. */
        int equipH = altura > 330 ? 52 : 43;
        // Map height is what remains after the strip and one gap. Example: altura 477 > 330 gives
        // equipH 52 and treeH 420.
        int treeH = altura - equipH - GAP;
        q.entrar(1, () -> arvore(q, t, cx, y0, arvW, treeH));
        /* Faixa de equipar sob a árvore. */
        q.entrar(2, () -> equipar(q, t, cx, y0 + treeH + GAP, arvW, equipH));
        /* Ficha lateral, da altura da área toda. */
        q.entrar(2, 10f, 0f, () -> ficha(q, t, cx + arvW + GAP + 1, y0, fichaW, altura));
    }

    /** Sem árvore ativa ou sem nós: explica o porquê. */
    private static void vazio(Quadro q, Tela t, int x, int y, int w, int h) {
        // Empty state: a card with a decorative core, a fixed explanation and a line saying why
        // the map is missing.
        Pincel p = q.p;
        Kit.cartao(p, x, y, w, h, -8399617, false);
        // Decoration centre sits at 36% of the card height; the text below starts at 64%.
        float cx = x + w / 2f, cy = y + h * 0.36f;
        p.halo(cx, cy, 80f, 70f, t.cor(), 0.22f);
        // Four rings with radii 25, 36, 47 and 58. Alpha falls from 0.42 to 0.18, and odd rings
        // use the tree colour while even rings use the neutral colour.
        for (int i = 1; i <= 4; i++) {
            Kit.anel(p, cx, cy, 14 + i * 11, 1f, SintoniaCores.alfa(i % 2 == 0 ? -8399617 : t.cor(), 0.5f - i * 0.08f));
        }
        Kit.disco(p, cx, cy, 10, -15585217);
        Kit.brilho(p, cx, cy, 8, -1);
        // Text block width is at most 380 and keeps 30 px clear on each side.
        int tw = Math.min(380, w - 60);
        Kit.paragrafoCentro(p, q.t("sagaui.arvore.oque"), cx, y + h * 0.64f, tw, 2, 1f, -1774093);
        // temII false means the requirement is missing; the FaltaPintor block names it and carries
        // the "rito" destination.
        if (!t.temII()) {
            /* Sem o requisito, mostra o que falta e para onde ir. */
            FaltaPintor.grande(q, Math.round(cx), Math.round(y + h * 0.64f) + 28, tw,
                    List.of(new FaltaPintor.Falta(q.t("sagaui.falta.rito"), false, "rito")));
        } else {
            // This method only runs when the tree is inactive or has no nodes. An active tree
            // therefore means an empty node list and picks "sem_raca"; an inactive one picks
            // "esperando".
            Kit.paragrafoCentro(p, q.t(t.v().ativa()
                    ? "sagaui.arvore.sem_raca" : "sagaui.arvore.esperando"),
                    cx, y + h * 0.64f + 30, tw, 2, 0.9f, -7561812);
        }
    }

    /** Posição de um nó no mapa. */
    private record Lugar(float x, float y) {
    }

    /** Geometria do oval: ramos laterais, coluna central e núcleo. */
    private static final class Mapa {
        /**
         * ox/oy is the orb centre, colW the horizontal offset of the side columns and linha the
         * row spacing. rx is the shared horizontal radius of every ring ellipse, r the node radius
         * and rOrbe the orb radius.
         */
        final float ox, oy, colW, rx, linha, topo, r, rOrbe;

        /**
         * Example with w = 764 and h = 420: raio = 116, colW = 213.33, linha = 92.5 and r = 17.
         * That gives ox = x + 349.33, rx = max(480, 200) = 480 and rOrbe = 22.44.
         */
        Mapa(int x, int y, int w, int h) {
            float raio = Math.max(90f, Math.min(116f, w * 0.20f));
            colW = (w - raio - 8f) / 3f;
            linha = (h - 50) / 4f;
            topo = 46f;
            r = Math.max(11.5f, Math.min(17f, linha * 0.335f));
            ox = x + raio + colW + r + 3f;
            oy = y + 25;
            rx = Math.max(colW * 2.25f, 200f);
            rOrbe = Math.max(17f, r * 1.32f);
        }

        /** Raio vertical do anel no oval. */
        float ry(int anel) {
            // Vertical radius grows by one row per ring. With linha 92.5: ring 1 gives 46 + 46.25
            // − 25 = 67.25 and ring 4 gives 344.75.
            return topo + (anel - 0.5f) * linha - 25;
        }

        /** Ponto do anel no deslocamento horizontal dx. */
        Lugar em(float dx, int anel) {
            // Point on the lower half of the ring ellipse at horizontal offset dx. The 0.05 floor
            // under the root keeps y at least 22% of ry below the orb, even at or beyond rx.
            // Example: dx = 213.33 and rx = 480 give a root of 0.896, so ring 1 sits 60.2 px below
            // oy.
            return new Lugar(ox + dx,
                    oy + ry(anel) * (float) Math.sqrt(Math.max(0.05f, 1f - dx * dx / (rx * rx))));
        }

        /**
         * Fixed slots: H1–H3/DA on the left column, P1–P3/DB on the right and U1/U2 in the centre,
         * each at its own ring depth. comuns is a counter that the caller owns and that this
         * method increments for extras.
         */
        Lugar de(ArvoreVista.No n, int[] comuns) {
            Lugar l = switch (n.pos()) {
                case "H1", "H2", "H3", "DA" -> em(-colW, n.anel());
                case "P1", "P2", "P3", "DB" -> em(colW, n.anel());
                case "U1", "U2" -> em(0, n.anel());
                default -> {
                    // Common nodes without a slot sit on the orb's row, 2 px above its centre, one
                    // column to the left or right.
                    if (n.comum()) yield new Lugar(n.esquerda() ? ox - colW : ox + colW, oy - 2);
                    /* Extras sem posição fixa: o primeiro vai ao anel 1, o segundo
                       ao 3; os demais ficam fora do mapa. */
                    yield comuns[0]++ == 0 ? em(0, 1)
                            : comuns[0] == 2 ? em(0, 3) : null;
                }
            };
            return l;
        }
    }

    /**
     * Paint order matters: arcs and flashes first, then connectors, the orb, the ring labels and
     * finally the nodes. Nodes and labels therefore cover the lines that run into them.
     */
    private static void arvore(Quadro q, Tela t, int x, int y, int w, int h) {
        Pincel p = q.p;
        ArvoreVista v = t.v();
        /* Cor de texto derivada da cor da árvore, clareada se escura demais para ler. */
        int ts = Kit.legivel(t.cor());
        Kit.cartao(p, x, y, w, h, ts, false);
        Mapa m = new Mapa(x, y, w, h);
        // Ring arcs, labels and nodes all reuse this readable variant instead of the raw tree
        // colour.
        int roT = ts;

        p.halo(m.ox, m.oy + 8, w * 0.42f, h * 0.55f, t.cor(), 0.13f);
        /* Arcos dos anéis, da coluna direita até a área dos rótulos. */
        int xLabel = x + 6;
        // Labels fill the space from x + 6 up to the left column's node edge. Example: (x +
        // 349.33) − 213.33 − 17 − 8 − (x + 6) = 105 px.
        int labelW = Math.round(m.ox - m.colW - m.r - 8 - xLabel);
        // Horizontal offset from ox where the arcs stop, just before the label's right edge. In
        // the example this is −242.33, on the left of the orb.
        float threshold = xLabel + labelW - 4 - m.ox;
        // Arcs begin at the right column (dx = +colW).
        float entryLeft = m.colW;
        // Rings go from 4 to 1, so inner rings are painted over outer ones.
        for (int n = 4; n >= 1; n--) {
            ArvoreVista.Anel a = v.anel(n);
            boolean aberto = a != null && a.aberto();
            float ry = m.ry(n);
            // Converts the offsets into ellipse angles via cos t = dx / rx, clamped to [−1, 1] so
            // acos never yields NaN. Example: 213.33/480 gives about 1.11 rad and −242.33/480
            // gives about 2.10 rad.
            float threshT = (float) Math.acos(Math.max(-1f, Math.min(1f, entryLeft / m.rx)));
            float topT = (float) Math.acos(Math.max(-1f, Math.min(1f, threshold / m.rx)));
            // Open rings get a thicker, tinted stroke; a null ring counts as closed.
            Kit.arcoElipse(p, m.ox, m.oy, m.rx, ry, aberto ? 1.3f : 1f,
                    threshT, topT, aberto
                            ? SintoniaCores.alfa(roT, 0.42f) : -14931659);
            if (aberto && !q.reduzido) {
                long dur = 5200L;
                // A highlight sweeps each open ring every 5.2 s, and each ring is offset by 900 ms
                // so they do not move together. f runs 0..1 while tt moves from topT (label side)
                // toward threshT.
                float f = ((q.agora + n * 900L) % dur) / (float) dur;
                float tt = topT + (threshT - topT) * f, e = 0.16f;
                // The ±0.16 rad window is clipped to the arc, and the alpha sin(πf) fades it in
                // and out at both ends.
                float t1 = Math.max(threshT, tt - e), t2 = Math.min(topT, tt + e);
                if (t2 > t1) {
                    Kit.arcoElipse(p, m.ox, m.oy, m.rx, ry, 1.5f, t1, t2,
                            SintoniaCores.alfa(SintoniaCores.clarear(roT, 0.4f),
                                    0.55f * (float) Math.sin(Math.PI * f)));
                }
            }
        }

        /* Nó recém-liberado: um brilho se abre no arco a partir do nó. */
        for (var nx : t.novos().entrySet()) {
            // Only "lib:<id>" entries animate here; their value is the start time in ms. Each
            // burst lasts 1100 ms.
            if (!nx.getKey().startsWith("lib:") || q.reduzido) continue;
            float vp = Kit.limita((q.agora - nx.getValue()) / 1100f);
            ArvoreVista.No an = v.no(nx.getKey().substring(4));
            if (an == null || vp >= 1f) continue;
            // The ring is clamped to 1..4 so an out-of-range ring still yields a valid ellipse.
            float yr = m.ry(Math.max(1, Math.min(4, an.anel())));
            // A fresh counter places an unslotted extra on ring 1; a null place (none occurs for a
            // fresh counter) would skip the burst.
            Lugar lp = m.de(an, new int[]{0});
            if (lp == null) continue;
            // Angle of the node on its ring. The burst half-width grows to 1.3 rad and stays
            // within the same arc span as the ring strokes, while the alpha fades as 1 − vp.
            float tg = (float) Math.acos(Math.max(-1f, Math.min(1f, (lp.x - m.ox) / m.rx)));
            float half = Kit.sai(vp) * 1.3f;
            float thrG = (float) Math.acos(Math.max(-1f, Math.min(1f, entryLeft / m.rx)));
            float topAntes = (float) Math.acos(Math.max(-1f, Math.min(1f, threshold / m.rx)));
            Kit.arcoElipse(p, m.ox, m.oy, m.rx, yr, 2f,
                    Math.max(thrG, tg - half), Math.min(topAntes, tg + half),
                    SintoniaCores.alfa(-1325720, 1f - vp));
        }

        /* Conectores: núcleo até a primeira cabeça de cada ramo, depois nó a nó. */
        Lugar core = new Lugar(m.ox, m.oy);
        // The third argument sets the side: −1 curves left, +1 curves right, and 0 draws a
        // straight drop to the centre column.
        elo(q, t, core, m, "H1", -1);
        elo(q, t, core, m, "P1", +1);
        elo(q, t, core, m, "U1", 0);
        // Parent/child pairs down each branch; eloNos skips any pair where either node is missing.
        String[][] cadeias = {
                {"H1", "H2"}, {"H2", "H3"}, {"H3", "DA"},
                {"P1", "P2"}, {"P2", "P3"}, {"P3", "DB"}, {"U1", "U2"}};
        for (String[] par : cadeias) {
            eloNos(q, t, m, par[0], par[1]);
        }
        // lado −1 is the left common node, +1 the right one; each gets a horizontal line from just
        // outside the orb to just inside its column.
        for (int lado = -1; lado <= 1; lado += 2) {
            ArvoreVista.No comum = v.comum(lado < 0);
            if (comum == null) continue;
            Kit.seg(p, m.ox + lado * (m.rOrbe + 2f), m.oy - 2,
                    m.ox + lado * (m.colW - m.r - 3f), m.oy - 2, 1.2f,
                    corElo(comum, -8399617));
        }

        // Painted after the connectors so the orb covers their start points.
        orbe(q, t, m);

        /* Rótulos dos anéis à esquerda, na altura em que cada arco termina. */
        for (int n = 1; n <= 4; n++) {
            ArvoreVista.Anel a = v.anel(n);
            if (a != null) {
                // Each label sits where its ring arc ends; −9 centres the 18 px-tall label on that
                // point.
                Lugar lab = m.em(threshold, n);
                rotulo(q, t, a, xLabel, Math.round(lab.y) - 9, labelW - 4, roT);
            }
        }

        /* Nós por cima; os sem lugar no mapa viram uma etiqueta com o total e a lista na dica. */
        int[] extra = {0};
        List<String> sep = new ArrayList<>();
        for (var n : v.nos()) {
            Lugar l = m.de(n, extra);
            if (l == null) {
                sep.add(nome(q, n));
                continue;
            }
            no(q, t, m, n, l, x, w, roT);
        }
        // Extras that could not be placed are shown as a "+N" tag in the card's bottom-right
        // corner, with their names joined line by line in the tooltip.
        if (!sep.isEmpty()) {
            int tw = Kit.larguraEtiqueta(p, "+" + sep.size());
            int tx = x + w - tw - 8, ty = y + h - 15;
            Kit.etiqueta(p, tx, ty, "+" + sep.size(), -8399617, false);
            if (q.sobre(tx, ty, tw, 10)) {
                q.dica(String.join("\n", sep), tx, ty);
            }
        }
    }

    private static void orbe(Quadro q, Tela t, Mapa m) {
        Pincel p = q.p;
        ArvoreVista v = t.v();
        Kit.legivel(t.cor());
        // Text sizes scale with the orb radius relative to 17. Example: rOrbe 22.44 gives escala
        // 1.32.
        float r = m.rOrbe, escala = r / 17f;

        // The halo alpha oscillates on a 2.2 s period around 0.22..0.32.
        p.halo(m.ox, m.oy, r * 2f, r * 1.8f, -1325720, 0.22f + 0.1f * q.onda(2200, 0.5f));
        Kit.disco(p, m.ox, m.oy, r + 2.4f, -16381167);
        Kit.disco(p, m.ox, m.oy, r, -15459054);
        Kit.disco(p, m.ox, m.oy, r - 2.4f, SintoniaCores.mix(-15985378, -1325720, 0.20f));
        Kit.elipse(p, m.ox, m.oy - r * 0.42f, r * 0.62f, r * 0.32f, SintoniaCores.alfa(-1, 0.10f));
        Kit.anel(p, m.ox, m.oy, r, 1.6f, -12962784);
        // Progress is ganhos/possiveis, and 0 when possiveis is zero or negative, so there is no
        // division by zero.
        Kit.progresso(p, m.ox, m.oy, r, 2f,
                v.possiveis() <= 0 ? 0f : v.ganhos() / (float) v.possiveis(), -1325720);

        String valor = Integer.toString(v.pd());
        // The point count shrinks from 1.35 to 1.1 once it has three or more digits.
        p.textoEscala(valor, m.ox + 0.3f, m.oy - 8.4f * escala,
                (valor.length() > 2 ? 1.1f : 1.35f) * escala, -1, true, 1);
        p.textoEscala(q.t("arvore.pd.curto"), m.ox + 0.3f, m.oy + 4.4f * escala,
                0.72f * escala, SintoniaCores.clarear(-1325720, 0.25f), false, 1);
        if (q.sobre(Math.round(m.ox - r), Math.round(m.oy - r), Math.round(r * 2f), Math.round(r * 2f))) {
            q.dica(q.t("sagaui.arvore.pd.dica", v.pd(), v.ganhos(), v.possiveis(), v.inteira()),
                    Math.round(m.ox), Math.round(m.oy - r));
        }
        // The orb's square bounds carry the "saga_ir" action with the PD destination.
        q.zona(Math.round(m.ox - r), Math.round(m.oy - r), Math.round(r * 2f), Math.round(r * 2f),
                "saga_ir", Ir.como("arvore.pd"));
    }

    /**
     * Checks go in priority order: unlocked, learning, available, then a fixed dim colour. A node
     * flagged both unlocked and available takes the unlocked colour.
     */
    private static int corElo(ArvoreVista.No n, int cor) {
        return n.liberado() ? SintoniaCores.alfa(cor, 0.95f)
                : n.aprendendo() ? SintoniaCores.alfa(-8399617, 0.65f)
                : n.disponivel() ? SintoniaCores.alfa(cor, 0.42f) : -14536644;
    }

    /** Conector até um ramo: saída do núcleo até a primeira cabeça. */
    private static void elo(Quadro q, Tela t, Lugar c, Mapa m, String pos, int lado) {
        // A missing slot node draws nothing.
        ArvoreVista.No n = t.v().pos(pos);
        if (n == null) return;
        Pincel p = q.p;
        Lugar alvo = m.de(n, new int[]{0});
        int cor = corElo(n, Kit.legivel(t.cor())), cor2 = cor;
        // Bought nodes get a thicker stroke (1.6 vs 1.2).
        float g = n.comprado() ? 1.6f : 1.2f;
        // Centre branch: straight line from just below the orb to just above the node's outline,
        // at 1.16 × r.
        if (lado == 0) {
            Kit.seg(p, c.x, c.y + m.rOrbe + 3, alvo.x, alvo.y - m.r * 1.16f - 1, g, cor);
            return;
        }
        /* Dos lados: Bézier quadrática do núcleo até o topo do nó, em 8 segmentos. */
        float sx = c.x + lado * m.rOrbe * 0.82f, sy = c.y + m.rOrbe * 0.76f;
        float ex = alvo.x, eyTop = alvo.y - m.r - 1, cx = ex, cy = sy, px = sx, py = sy;
        for (int i = 1; i <= 8; i++) {
            float f = i / 8f, inv = 1f - f;
            float bx = inv * inv * sx + 2 * inv * f * cx + f * f * ex;
            float by = inv * inv * sy + 2 * inv * f * cy + f * f * eyTop;
            Kit.seg(p, px, py, bx, by, g, cor2);
            px = bx;
            py = by;
        }
    }

    /**
     * Vertical link from just below node a to just above node b; it takes b's state colour, since
     * b is the one being unlocked along the branch.
     */
    private static void eloNos(Quadro q, Tela t, Mapa m, String a, String b) {
        ArvoreVista.No na = t.v().pos(a), nb = t.v().pos(b);
        if (na == null || nb == null) return;
        Lugar la = m.de(na, new int[]{0}), lb = m.de(nb, new int[]{0});
        int cor = corElo(nb, Kit.legivel(t.cor())), cor2 = cor;
        float y1 = la.y + m.r * 1.16f + 1.5f, y2 = lb.y - m.r * 1.16f - 1.5f;
        // Skips the link when rows are so tight that the gap would be zero or reversed.
        if (y2 <= y1) return;
        Kit.seg(q.p, la.x, y1, lb.x, y2, nb.comprado() ? 1.6f : 1.2f, cor);
        // A small dot travels from a to b every 1.5 s while b is available, with alpha sin(πf) so
        // it fades at both ends.
        if (nb.disponivel() && !q.reduzido) {
            float f = (q.agora % 1500L) / 1500f;
            Kit.disco(q.p, la.x + (lb.x - la.x) * f, y1 + (y2 - y1) * f, 1.3f,
                    SintoniaCores.alfa(-1, (float) Math.sin(Math.PI * f)));
        }
    }

    /**
     * 18 px-tall label: numeral badge on the left, ring name and requirement stacked on the right.
     */
    private static void rotulo(Quadro q, Tela t, ArvoreVista.Anel a, int x, int y, int w, int cor) {
        Pincel p = q.p;
        /* Aberto: numeral na cor da árvore. Fechado: neutro. */
        int acento = a.aberto() ? cor : -10193274;
        Kit.disco(p, x + 6.5f, y + 8.5f, 6.4f, a.aberto() ? SintoniaCores.mix(-15985378, t.cor(), 0.3f) : -15722206);
        Kit.anel(p, x + 6.5f, y + 8.5f, 6.4f, 1f, acento);
        // a.n() is clamped to 0..4, so an unknown ring shows the empty numeral.
        p.textoEscala(ROMANO[Math.max(0, Math.min(4, a.n()))], x + 6.8f, y + 5.6f, 0.75f,
                a.aberto() ? -1 : -7561812, false, 1);
        /* Nome do anel e, abaixo, o requisito. */
        int tx = x + 16;
        int ww = w - 17;
        Kit.encaixa(p, q.t("arvore.anel." + a.id()), tx, y + 2, ww, 0.78f,
                a.aberto() ? -1774093 : -10193274, 0);
        Kit.encaixa(p, q.t("sagaui.arvore.req." + a.req()), tx, y + 10.5f, ww - (a.aberto() ? 0 : 0), 0.7f,
                a.aberto() ? -7156824 : -8220000, 0);
        // Tooltip text gets the ring name and the requirement text; q.ou supplies the raw req when
        // no translation key matches.
        if (q.sobre(x, y, w, 18)) {
            q.dica(q.t(a.aberto() ? "sagaui.arvore.anel.aberto"
                            : "sagaui.arvore.anel.fechado",
                    q.t("arvore.anel." + a.id()), q.ou("arvore.falta.anel." + a.req(), a.req())),
                    x + w / 2, y);
        }
        /* Fechado: clicar leva para onde o anel se abre. */
        if (!a.aberto()) {
            q.zona(x, y, w, 18, "saga_ir", destinoAnel(a.req()));
        }
    }

    /** Destino de navegação para o requisito de um anel. */
    public static String destinoAnel(String alvo) {
        return switch (alvo == null ? "" : alvo) {
            case "exame_1" -> Ir.exame(1);
            case "exame_2" -> Ir.exame(2);
            case "lapidada_maestria100" -> "formas:proezas";
            case "lapidada" -> Ir.exame(3);
            default -> "cajado";
        };
    }

    /**
     * ox/ow are the card's left edge and width, used to keep the label inside the card; txt is
     * received but the method reads its colours elsewhere.
     */
    private static void no(Quadro q, Tela t, Mapa m, ArvoreVista.No n, Lugar l,
                           int ox, int ow, int txt) {
        Pincel p = q.p;
        boolean comum = n.comum();
        boolean esq = comum && n.esquerda();
        int cor = comum ? -8399617 : t.cor();
        int borda = comum ? -1325720 : t.borda();
        boolean sel = n.id().equals(t.sel());
        // Common nodes are drawn at 86% of the node radius, in the neutral colour with their own
        // border.
        float nr = comum ? m.r * 0.86f : m.r;
        /* Largura do texto: à esquerda para o comum da esquerda, senão à direita,
           limitada pela coluna e pela borda do cartão. */
        float textW = esq ? l.x - nr * 1.16f - 6 - (ox + 8)
                : Math.min(m.colW - 2 * nr - 10, ox + ow - 6 - (l.x + nr * 1.16f + 5));
        // The row rectangle covers the node and its text; it is used for the pointer test and for
        // the ESCOLHER zone.
        int rowX = Math.round(esq ? l.x - nr * 1.16f - 5 - textW : l.x - nr - 2);
        int rowW = Math.round(textW + 2 * nr + 10), rowY = Math.round(l.y - nr - 2),
                rowH = Math.round(2 * nr + 4);
        boolean hov = q.sobre(rowX, rowY, rowW, rowH);

        /* Selecionado: halo e contorno branco. */
        if (sel) {
            p.halo(l.x, l.y, nr * 2.1f, nr * 2f, cor, 0.34f);
            NoPintor.contorno(p, n.tipo(), l.x, l.y, nr + (n.eq() > 0 ? 4.4f : 3.2f),
                    1f, -1);
        }

        /* Pulso de escala ao comprar ou liberar. */
        Long tc = t.novos().get("compra:" + n.id());
        Long tl = t.novos().get("lib:" + n.id());
        float esc = 1f;
        if (!q.reduzido && tc != null) {
            float f = Kit.limita((q.agora - tc) / 420f);
            if (f < 1f) esc = 0.8f + 0.2f * Kit.mola(f);
        }
        if (!q.reduzido && tl != null) {
            float f = Kit.limita((q.agora - tl) / 420f);
            if (f < 1f) esc = 0.75f + 0.25f * Kit.mola(f);
        }
        // Pointer-over adds 7% on top of any pulse; p.escala is only used when the result differs
        // from 1.
        float hover = hov && !q.reduzido ? esc * 1.07f : esc;
        Runnable nodo = () -> {
            NoPintor.no(p, n.id(), n.tipo(), l.x, l.y, nr, cor, borda, n.estado(), n.eq(),
                    n.disponivel() ? q.onda(1700, 0.6f) : 0f, n.ativo(),
                    hov ? (q.reduzido ? -1L : q.agora) : -1L,
                    q.giro(6000, 0f));
            NoPintor.selo(p, l.x, l.y, nr, n.tipo(), n.estado(), n.eq(), n.ativo());
        };
        if (hover != 1f) {
            p.escala(l.x, l.y, hover, nodo);
        } else {
            nodo.run();
        }
        // Unlocked nodes throw 14 sparks for 1100 ms.
        if (tl != null && !q.reduzido) {
            Kit.faiscas(p, l.x, l.y, nr * 2.4f, 14,
                    Kit.limita((q.agora - tl) / 1100f), -1325720);
        }

        boolean disp = n.disponivel();
        String nm = nome(q, n);
        // Colour priority: selected, then unlocked, bought, available and locked.
        int cTxt = sel ? -1 : n.liberado() ? -1774093
                : n.comprado() ? SintoniaCores.mix(-1774093, -8399617, 0.35f)
                : disp ? -2760728 : -8615016;
        // Text is at most two lines at a scale of at most 0.82 and at least 20 px wide. Available
        // nodes reserve 9 px more for the price tag, and the block is centred on the node's y.
        int tw = Math.max(20, Math.round(textW));
        float sc = Kit.escalaPara(p, nm, tw, 2, 0.82f);
        List<String> lin = Kit.quebrar(p, nm, tw / sc);
        float ls = 7.6f;
        int nl = Math.min(2, lin.size());
        float hTxt = nl * ls + (disp ? 9 : 0);
        float yBase = l.y - hTxt / 2f + 0.4f;
        // A name that still needs a third line is reported through Kit.estouro when it is set;
        // only two lines are drawn.
        if (lin.size() > 2 && Kit.estouro != null) {
            Kit.estouro.accept(nm + " [nó em " + tw + " px]");
        }
        // Width of the widest drawn line or price tag, used for the backing plate.
        float maxW = 0f;
        for (int i = 0; i < nl; i++) {
            maxW = Math.max(maxW, p.largura(lin.get(i)) * sc);
        }
        if (disp) {
            maxW = Math.max(maxW, Kit.larguraEtiqueta(p, q.t("sagaui.arvore.pd", n.custo())));
        }
        // Non-common nodes get a plate behind the text, followed by a 7 px horizontal gradient
        // from the same colour.
        if (!comum) {
            int bx = Math.round(l.x + nr * 1.16f + 2), by = Math.round(yBase - 2),
                    ew = Math.round(maxW) + 5, eh = Math.round(hTxt + 3);
            p.fill(bx, by, bx + ew, by + eh, -267445724);
            p.gradH(bx + ew, by, bx + ew + 7, by + eh, -267445724, 989732);
        }
        // The left common node's text ends at the node and passes alignment 2, the same value used
        // for right-edge texts in ficha; all others start right of the node with 0.
        for (int i = 0; i < nl; i++) {
            p.textoEscala(lin.get(i), esq ? l.x - nr * 1.16f - 6 : l.x + nr * 1.16f + 5,
                    yBase + i * ls, sc, cTxt, false, esq ? 2 : 0);
        }
        // Price tag placed directly under the last name line.
        if (disp) {
            String e = q.t("sagaui.arvore.pd", n.custo());
            int tewPd = Kit.larguraEtiqueta(p, e);
            Kit.etiqueta(p, Math.round(esq ? l.x - nr * 1.16f - 6 - tewPd : l.x + nr * 1.16f + 5),
                    Math.round(yBase + nl * ls), e, -1325720, false);
        }

        q.zona(rowX, rowY, rowW, rowH, ESCOLHER, n.id());
    }

    /**
     * Looks up translation keys in order and takes the first one found. Ultimates try their own
     * name keys first, other nodes the tree key first. Empty results fall back to the type name,
     * or "" via q.ou.
     */
    public static String nome(Quadro q, ArvoreVista.No n) {
        String base = "ultimates_divinas." + n.id() + ".nome", no = "arvore.no." + n.id() + ".nome";
        String tec = "technique.dragonminez." + n.id() + "_ultimate";
        /* Ultimates preferem os próprios nomes; os demais nós, o nome da árvore. */
        String r = n.ultimate() ? q.t.primeira(base, tec, no) : q.t.primeira(no, base, tec);
        return r.isEmpty() ? q.ou("arvore.tipo." + n.tipo(), "") : r;
    }

    /**
     * Same lookup order as nome; ultimates also try a fourth ".faz" key.
     */
    public static String desc(Quadro q, ArvoreVista.No n) {
        String base = "ultimates_divinas." + n.id() + ".desc";
        String no = "arvore.no." + n.id() + ".desc", tec = "ultimate_tree.ultimate." + n.id() + "_ultimate.descricao";
        return n.ultimate() ? q.t.primeira(base, tec, no, "ultimates_divinas." + n.id() + ".faz")
                : q.t.primeira(no, base, tec);
    }

    /**
     * Falls back to the first node when nothing is selected; desenhar guarantees the list is not
     * empty.
     */
    private static void ficha(Quadro q, Tela t, int x, int y, int w, int h) {
        Pincel p = q.p;
        ArvoreVista v = t.v();
        ArvoreVista.No n = v.no(t.sel());
        if (n == null) n = v.nos().get(0);
        boolean comum = n.comum();
        int cor = comum ? -8399617 : t.cor();
        int borda = comum ? -1325720 : t.borda();
        int ac = Kit.legivel(cor);
        Kit.cartao(p, x, y, w, h, ac, false);

        /* Retrato do nó no topo, com aura quando ativo e comprado ou disponível. */
        int portrait = Math.max(58, Math.min(150, Math.round(h * (h > 330 ? 0.30f : 0.245f))));
        p.gradV(x + 1, y + 1, x + w - 1, y + portrait,
                SintoniaCores.alfa(cor, n.comprado() ? 0.22f : 0.12f), SintoniaCores.alfa(cor, 0f));
        // Node radius is one third of the portrait height.
        float cnx = x + w / 2f, dy = y + portrait / 2f + 2, pr = portrait * 0.33f;
        boolean aura = n.ativo() && (n.comprado() || n.disponivel());
        // The aura is 12 rays rotating once per 16 s. Even rays reach 1.78 × pr and odd ones 1.6 ×
        // pr, squashed vertically by 0.92.
        if (aura) {
            p.halo(cnx, dy, pr * 2.3f, pr * 1.9f, cor, 0.30f);
            float ang = q.giro(16000, 0.2f);
            for (int i = 0; i < 12; i++) {
                double a = ang + 2 * Math.PI * i / 12;
                float ax = (float) Math.cos(a), ay = (float) Math.sin(a);
                float r1 = pr * 1.36f, r2 = pr * (i % 2 == 0 ? 1.78f : 1.6f);
                Kit.seg(p, cnx + ax * r1, dy + ay * r1 * 0.92f, cnx + ax * r2, dy + ay * r2 * 0.92f,
                        0.9f, SintoniaCores.alfa(ac, 0.26f));
            }
        }
        NoPintor.no(p, n.id(), n.tipo(), cnx, dy, pr, cor, borda, n.estado(), n.eq(), 0f, n.ativo(),
                q.reduzido ? -1L : q.agora, q.giro(6000, 0f));
        NoPintor.selo(p, cnx, dy, pr, n.tipo(), n.estado(), n.eq(), n.ativo()); /* mesmo selo do mapa */
        Kit.etiqueta(p, x + 8, y + 6, q.t("arvore.tipo." + n.tipo()), ac, false);
        // The ring is clamped to 1..4 so the numeral is never the empty entry.
        p.textoEscala(q.t("sagaui.arvore.anel", ROMANO[Math.max(1, Math.min(4, n.anel()))]), x + w - 8, y + 7.4f,
                0.75f, -7561812, false, 2);
        if (comum) p.textoEscala(q.t("sagaui.arvore.comum"), x + w - 8, y + 16, 0.7f, -8399617, false, 2);
        // pvp zero shows a warning tag in the portrait's bottom-right corner, with its own
        // tooltip.
        if (n.pvp() == 0) {
            String semPvp = q.t("sagaui.arvore.sem_pvp");
            int sw = Kit.larguraEtiqueta(p, semPvp);
            Kit.etiqueta(p, x + w - 8 - sw, y + portrait - 13, semPvp, -1734016, false);
            if (q.sobre(x + w - 8 - sw, y + portrait - 13, sw, 9)) {
                q.dica(q.t("sagaui.arvore.sem_pvp.dica"), x + w - 8 - sw / 2, y + portrait - 13);
            }
        }

        int tx = x + 9;
        int tw = w - 18;
        int ty = y + portrait + 2;
        /* Nome em até duas linhas. */
        int nomeH = Kit.paragrafo(p, nome(q, n), tx, ty, tw, 2, 1f, -1, false);
        ty += nomeH + 1;
        // Ultimates with a card use the card's state line when the card's t().tem() holds or the
        // node is unlocked; everything else uses estado.
        UltimatesVista.Cartao cartao = n.ultimate() ? t.ults().de(n.id()) : null;
        if (cartao != null && (cartao.t().tem() || n.liberado())) {
            ponto(q, UltimatesPintor.textoEstado(q, cartao, t.slots()), UltimatesPintor.corEstado(cartao), tx, ty, tw);
        } else {
            estado(q, n, tx, ty, tw);
        }
        // The state line takes a fixed 11 px row.
        ty += 11;

        /* Rodapé: gaveta de equipar aberta, ou botões e demonstração. */
        int rodape = y + h - 6;
        boolean gaveta = UltimatesPintor.aberta(t.gaveta(), cartao);
        if (gaveta) {
            int altGaveta = UltimatesPintor.alturaGaveta(h);
            UltimatesPintor.gaveta(q, t.gaveta(), t.slots(), tx, rodape - altGaveta, tw,
                    altGaveta, cor);
            rodape -= altGaveta + 2;
        } else {
            int sy = botoes(q, t, n, cartao, tx, rodape, tw);
            rodape = demonstracao(q, t, n, tx, sy, tw, ac);
        }
        /* Descrição: encolhe a fonte para caber; com a gaveta aberta e sem espaço, não é desenhada. */
        int descHmax = Math.max(1, (int) ((rodape - 3 - ty) / 7.5f));
        String desc = desc(q, n);
        // With the drawer open, a description that would need more lines at scale 0.68 than fit is
        // not drawn at all.
        if (gaveta && Kit.quebrar(p, desc, tw / 0.68f).size() > descHmax) return;
        int linMax = Math.max(1, (int) ((rodape - 3 - ty) / Kit.entrelinha(0.92f)));
        float desSc = Kit.escalaPara(p, desc, tw, linMax, h > 330 ? 1f : 0.92f);
        // At scale 0.85 or more the line limit is recomputed with that scale's line height; below
        // it the 7.5 px count is used.
        Kit.paragrafo(p, desc, tx, ty, tw, desSc >= 0.85f ? (int) ((rodape - 3 - ty) / Kit.entrelinha(desSc)) : descHmax,
                desSc, SintoniaCores.mix(-7561812, -1774093, 0.65f), true);
    }

    /**
     * Order: coming soon, switched off, equipped (a doctrine says "in use"), then the state key.
     * An empty state reads as "trancado".
     */
    private static void estado(Quadro q, ArvoreVista.No n, int x, int y, int w) {
        int cor;
        String tex;
        if (n.emBreve()) {
            tex = q.t("arvore.falta.em_breve");
            cor = -8399617;
        } else if (!n.ativo()) {
            tex = q.t("arvore.falta.desligado");
            cor = -1734016;
        } else if (n.eq() > 0) {
            tex = "doutrina".equals(n.tipo())
                    ? q.t("sagaui.arvore.doutrina.em_uso")
                    : q.t("sagaui.arvore.equipado", n.eq());
            cor = -1325720;
        } else {
            tex = q.t("arvore.estado." + (n.estado().isEmpty() ? "trancado" : n.estado()));
            cor = n.liberado() ? -7156824 : n.aprendendo() ? -8399617
                    : n.disponivel() ? -1325720 : -10193274;
        }
        ponto(q, tex, cor, x, y, w);
    }

    /**
     * Coloured dot followed by text fitted into the remaining width.
     */
    private static void ponto(Quadro q, String texto, int cor, int x, int y, int w) {
        Kit.disco(q.p, x + 2.5f, y + 3.2f, 2.3f, cor);
        Kit.encaixa(q.p, texto, x + 8, y, w - 8, 0.82f, cor, 0);
    }

    /**
     * Draws the demo panel ending 4 px above ancora and returns its top minus 2. Unlocked nodes
     * skip it and return ancora − 2.
     */
    private static int demonstracao(Quadro q, Tela t, ArvoreVista.No n, int x, int ancora,
                                    int w, int cor) {
        Pincel p = q.p;
        if (n.liberado()) return ancora - 2;
        ArvoreVista.Demo d = t.demos().get(n.id());
        boolean relevante = d != null && !d.vazia();
        String linhaPasso = relevante ? ""
                : q.t("sagaui.arvore.demo.geral");
        /* Com demonstração: título, oponente e sombras. Sem: título e texto geral. */
        int h = relevante ? 36 : 15 + Kit.alturaParagrafo(p, linhaPasso, w - 2, 2, 0.75f);
        int y = ancora - h - 4;
        p.plate(x - 3, y, w + 6, h, 3, -1341517029);
        p.fill(x, y, x + 26, y + 1, SintoniaCores.alfa(-8399617, 0.8f));
        Kit.encaixa(p, Kit.maiusculas(q.t("sagaui.arvore.demo")), x + 1, y + 4, w - 40, 0.7f,
                -8399617, 0);
        if (!relevante) {
            Kit.paragrafo(p, linhaPasso, x + 1, y + 12.5f, w - 2, 2, 0.75f,
                    -7561812, false);
            return y - 2;
        }
        // Time limit right-aligned at the top, with a clock icon left of the scaled text width.
        if (d.limiteS() > 0) {
            String tempo = q.t("sagaui.num.seg", d.limiteS());
            float aw = p.largura(tempo) * 0.75f;
            p.textoEscala(tempo, x + w - 1, y + 3.6f, 0.75f, -1774093, false, 2);
            Kit.relogioIcone(p, x + w - 1 - aw - 6, y + 6.4f, 3, -7561812);
        }
        /* Oponente desenhado como corpo em miniatura. */
        boolean whis = d.oponente().startsWith("whis"), bills = d.oponente().startsWith("bills");
        int mx = x + 1, my = y + 13;
        if (whis || bills) {
            int larg = 18, alt = 19;
            p.plate(mx, my, larg, alt, 3, -15721433);
            q.corpos.add(new Quadro.Corpo(
                    (whis ? "whis" : "bills:" + d.oponente().substring(Math.min(d.oponente().length(), 6))) + ":mini",
                    mx + 1, my + 1, larg - 2, alt - 2, 1f));
            mx += larg + 4;
        }
        int sombras = d.sombras();
        if (sombras > 0) {
            // Shadow spacing is the free width, capped at 74, divided by the count and then capped
            // at 9.2. Example: 4 shadows give 18.5, so 9.2. Odd shadows drop 1.2 px.
            float passo = Math.min(9.2f, (float) Math.min(x + w - 2 - mx, 74) / sombras);
            for (int i = 0; i < sombras; i++) {
                sombra(p, mx + 4 + i * passo, my + 10 + (i % 2 == 0 ? 0 : 1.2f), 9.4f);
            }
        }
        String quem = whis ? "Whis" : bills ? q.t("sagaui.bills") : "";
        // Label: with shadows and no opponent, the singular or plural count; with both, the
        // combined "mais" text; with no shadows, just the opponent name.
        String quant = sombras > 0
                ? (quem.isEmpty() ? q.t(sombras == 1 ? "sagaui.arvore.demo.sombra"
                : "sagaui.arvore.demo.sombras", sombras)
                : q.t("sagaui.arvore.demo.mais", quem, sombras)) : quem;
        // Repeats the shadow step so the label starts 5 px after the last shadow.
        float encostaX = sombras > 0
                ? mx + Math.min(9.2f, (float) Math.min(x + w - 2 - mx, 74) / sombras) * sombras + 5
                : mx + 1;
        Kit.encaixa(p, quant, encostaX, my + 6, Math.round(x + w - 2 - encostaX), 0.75f,
                -1774093, 0);
        if (q.sobre(x - 3, y, w + 6, h)) {
            q.dica(q.t("sagaui.arvore.demo.geral"), x + w / 2, y);
        }
        return y - 2;
    }

    /** Silhueta de sombra em miniatura: cabeça e corpo em trapézio. */
    private static void sombra(Pincel p, float cx, float topo, float alt) {
        // Head disc, trapezoid body and a one-pixel mark on the head, all scaled by alt.
        int sombra = -10785662;
        Kit.disco(p, cx, topo - alt * 0.46f, alt * 0.26f, sombra);
        p.quad(cx - alt * 0.34f, topo - alt * 0.12f, cx + alt * 0.34f, topo - alt * 0.12f,
                cx + alt * 0.22f, topo + alt * 0.62f, cx - alt * 0.22f, topo + alt * 0.62f, sombra);
        p.fill(Math.round(cx - alt * 0.1f), Math.round(topo - alt * 0.52f),
                Math.round(cx - alt * 0.1f) + 1, Math.round(topo - alt * 0.52f) + 1, -4733222);
    }

    /** Botões de ação do nó, de baixo para cima; devolve o topo do que foi desenhado. */
    private static int botoes(Quadro q, Tela t, ArvoreVista.No n,
                              UltimatesVista.Cartao cartao, int x, int y, int w) {
        Pincel p = q.p;
        int btnH = 15;
        boolean livre = !t.ocupado();

        /* Ultimates ganham um link para a própria página. */
        if (n.ultimate() && !n.emBreve()) {
            Ir.link(q, x + w, y - 7, Ir.ultimate(n.id()), 0.75f);
            y -= 11;
        }
        // Switched-off nodes get only the link.
        if (!n.ativo()) return y;

        // Ultimates whose card t().tem() holds use the ultimates equip button, disabled while
        // busy.
        if (cartao != null && cartao.t().tem()) {
            UltimatesPintor.botaoEquipar(q, cartao, x, y - btnH, w, btnH, !livre);
            return y - btnH - 3;
        }

        // Buy button; while busy it has no zone and its tooltip asks the player to wait.
        if (n.disponivel()) {
            int by = y - btnH;
            Kit.botaoForte(q, x, by, w, btnH, q.t("sagaui.arvore.comprar", n.custo()),
                    -1325720, livre);
            if (livre) {
                q.zona(x, by, w, btnH, COMPRAR, n.id());
            } else if (q.sobre(x, by, w, btnH)) {
                q.dica(q.t("sagaui.aguarde"), x + w / 2, by);
            }
            return by - 3;
        }

        // During learning the button demonstrates, unless this node is the current demo and a wait
        // is running; then it shows the remaining seconds and gets no zone.
        if (n.aprendendo()) {
            int by = y - btnH;
            boolean esperando = n.id().equals(t.v().demoNo()) && t.v().esperaS() > 0;
            Kit.botaoForte(q, x, by, w, btnH,
                    esperando ? q.t("sagaui.arvore.espera", t.v().esperaS())
                            : q.t("sagaui.arvore.demonstrar"),
                    -8399617, livre && !esperando);
            if (livre && !esperando) {
                q.zona(x, by, w, btnH, DEMONSTRAR, n.id());
            }
            // Skills and precepts also show the slot buttons above the demonstrate button.
            if ("habilidade".equals(n.tipo()) || "preceito".equals(n.tipo())) {
                y = vagas(q, t, n, x, by - btnH - 3, w, btnH, livre) - 3;
            } else {
                y = by - 3;
            }
            return y;
        }

        // Unlocked nodes: skills and precepts get slot buttons, doctrines get a swap button, and
        // other types get a "falta" notice.
        if (n.liberado()) {
            if ("habilidade".equals(n.tipo()) || "preceito".equals(n.tipo())) {
                y = vagas(q, t, n, x, y - btnH, w, btnH, livre) - 3;
            } else if ("doutrina".equals(n.tipo())) {
                int by = y - btnH;
                if (n.eq() > 0) {
                    Kit.botao(p, x, by, w, btnH,
                            q.t("sagaui.arvore.doutrina.em_uso"), false, -1325720, false);
                } else {
                    // A next swap cost of zero or less makes the swap free; otherwise the cost is
                    // shown in Zeni with thousands separators.
                    long prox = t.v().proximaZeni();
                    boolean gratis = prox <= 0;
                    Kit.botaoForte(q, x, by, w, btnH,
                            gratis ? q.t("sagaui.arvore.trocar.gratis")
                                    : q.t("sagaui.arvore.trocar.zeni", Numeros.milhar(q.t, prox)),
                            -1325720, livre);
                    if (livre) {
                        q.zona(x, by, w, btnH, TROCAR, n.id());
                    }
                }
                y = by - 3;
            } else {
                y = FaltaPintor.desenhar(q, x, y, w, List.of(new FaltaPintor.Falta(
                        q.t("sagaui.ult.falta.lista"), false, "")), 1) - 1;
            }
            return y;
        }

        // Locked nodes list each missing requirement with its destination, at most 3 (the last
        // argument). An empty list shows a single "trancado" line.
        List<FaltaPintor.Falta> faltas = new ArrayList<>();
        for (String f : n.falta()) {
            faltas.add(new FaltaPintor.Falta(falta(q, f), false, destino(f)));
        }
        if (faltas.isEmpty()) faltas.add(new FaltaPintor.Falta(
                q.t("arvore.estado.trancado"), false, ""));
        return FaltaPintor.desenhar(q, x, y, w, faltas, 3) - 1;
    }

    /** Destino de navegação para cada tipo de falta; vazio quando não há aba que a resolva. */
    public static String destino(String falta) {
        if (falta.startsWith("pd:")) return Ir.como("arvore.pd");
        if (falta.startsWith("anel:")) return destinoAnel(falta.substring(5));
        return switch (falta) {
            case "rito" -> "rito";
            case "doutrina" -> Ir.como("arvore.doutrina");
            default -> "";
        };
    }

    /** Instrução de uso da vaga com as teclas atuais; a vaga 2 pode ter tecla própria. */
    static String comoUsar(Quadro q, Teclas teclas, int vaga) {
        String tecla = Teclas.nome(q.t, teclas.habilidade());
        if (vaga == 1) {
            return tecla.isEmpty() ? q.t("sagaui.arvore.vaga.sem_tecla")
                    : q.t("sagaui.arvore.vaga.usar1", tecla);
        }
        if (teclas.vaga2Propria()) {
            return q.t("sagaui.arvore.vaga.usar1", Teclas.nome(q.t, teclas.habilidade2()));
        }
        return tecla.isEmpty() ? q.t("sagaui.arvore.vaga.sem_tecla")
                : q.t("sagaui.arvore.vaga.usar2", teclas.tras(), tecla);
    }

    /** Dois botões de vaga: equipa o nó na vaga ou tira-o da vaga onde já está. */
    private static int vagas(Quadro q, Tela t, ArvoreVista.No n, int x, int y, int w, int h,
                             boolean livre) {
        boolean hab = "habilidade".equals(n.tipo());
        int cw = (w - 4) / 2;
        for (int s = 1; s <= 2; s++) {
            int bx = x + (s - 1) * (cw + 4);
            boolean aqui = n.eq() == s;
            String eq = q.t(aqui ? "sagaui.arvore.tirar" : "sagaui.arvore.vaga", s);
            boolean anim = livre && q.sobre(bx, y, cw, h);
            Kit.botao(q.p, bx, y, cw, h, eq, anim, aqui ? -1734016 : -1325720, livre);
            if (livre) {
                q.zona(bx, y, cw, h, aqui ? TIRAR : EQUIPAR, aqui ? (hab ? "hab:" : "prec:") + s
                        : n.id() + ":" + (hab ? "hab:" : "prec:") + s);
            }
            if (q.sobre(bx, y, cw, h)) {
                q.dica(!livre ? q.t("sagaui.aguarde")
                        : hab ? comoUsar(q, t.teclas(), s) : q.t("sagaui.arvore.prec.sempre"),
                        bx + cw / 2, y);
            }
        }
        return y;
    }

    /**
     * "pd:N" passes N as the argument; "anel:x" and plain values try the sagaui key first, then
     * the tree key.
     */
    public static String falta(Quadro q, String falta) {
        if (falta.startsWith("pd:")) {
            return q.t("arvore.falta.pd", falta.substring(3));
        }
        if (falta.startsWith("anel:")) {
            return q.t.primeira("sagaui.arvore.falta." + falta.substring(5),
                    "arvore.falta.anel." + falta.substring(5));
        }
        return q.t.primeira("sagaui.arvore.falta." + falta, "arvore.falta." + falta);
    }

    /** Faixa de equipar: vagas de habilidade, preceito e doutrina, e os conjuntos salvos. */
    private static void equipar(Quadro q, Tela t, int x, int y, int w, int h) {
        Pincel p = q.p;
        ArvoreVista v = t.v();
        Kit.cartao(p, x, y, w, h, -1325720, false);
        int yy = y + 14;
        // Slot squares are the strip height minus header and margins. Example: h = 52 gives 33.
        int slot = h - 19;
        int hx = x + 9, fw = Math.max(112, Math.min(190, Math.round(w * 0.29f)));
        int dx = x + w - 9 - fw, dw = dx - 24 - hx;
        int habW = Math.round(dw * 0.53f), precW = Math.round(dw * 0.28f);
        int doutW = dw - habW - precW;
        grupo(q, "sagaui.arvore.equip.hab", hx, y, habW);
        int metade = habW / 2;
        // Each skill slot gets half of the skill section: the square, then the key cap or a
        // controls link, then the front/back caption.
        for (int i = 0; i < 2; i++) {
            vaga(q, t, "hab", i + 1, v.hab()[i], "habilidade", hx + i * metade, yy, slot);
            /* Tecla da vaga ao lado; sem tecla, link para os controles. */
            String tecla = i == 0 ? t.teclas().vaga1() : t.teclas().vaga2();
            int tx = hx + i * metade + slot + 4, tw = metade - slot - 8;
            if (!tecla.isEmpty()) {
                TeclaPintor.desenhar(p, tx + Math.min(tw, TeclaPintor.largura(p, tecla)) / 2f,
                        yy + 1, tecla, tw, -1325720);
            } else {
                Ir.link(q, tx + Math.min(tw, Ir.larguraLink(p,
                                q.t("sagaui.ir.controles.curto"), 0.7f)),
                        yy + 3, q.t("sagaui.ir.controles.curto"), "controles", 0.7f);
            }
            Kit.encaixa(p, q.t(i == 0 ? "sagaui.arvore.vaga.frente"
                    : "sagaui.arvore.vaga.tras"), tx, yy + 14.5f, tw, 0.7f, -7561812, 0);
            if (q.sobre(tx, yy, tw, slot)) {
                q.dica(comoUsar(q, t.teclas(), i + 1), tx + tw / 2, yy);
            }
        }
        // Sections are separated by dividers, with small offsets applied before the next header.
        int px = hx + habW;
        divisoria(p, px + 5, y, h);
        px += 12;
        grupo(q, "sagaui.arvore.equip.prec", px, y, precW);
        for (int i = 0; i < 2; i++) {
            vaga(q, t, "prec", i + 1, v.prec()[i], "preceito", px + i * (slot + 7), yy, slot);
        }
        int dx2 = px + precW;
        divisoria(p, dx2 - 1, y, h);
        dx2 += 6;
        grupo(q, "sagaui.arvore.equip.doutrina", dx2, y, doutW);
        vaga(q, t, "doutrina", 1, v.doutrina(), "doutrina", dx2, yy, slot);
        int cx = dx2 + doutW;
        divisoria(p, cx - 1, y, h);
        cx += 6;
        // Sets take what is left up to the card's right margin; three chips share the width left
        // after the save button.
        int cw = x + w - 9 - cx;
        grupo(q, t.salvando() ? "sagaui.arvore.conj.escolha" : "sagaui.arvore.equip.conj", cx, y, cw);
        int saveW = Math.max(34, Math.round(cw * 0.36f));
        int conjuntos = 3;
        // Example: cw = 190 gives saveW 68 and chipW (190 − 68 − 4 − 6)/3 = 37.
        int chipW = (cw - saveW - 4 - (conjuntos - 1) * 3) / conjuntos;
        int chipH = Math.min(18, slot);
        for (int i = 0; i < conjuntos; i++) {
            int ex = cx + i * (chipW + 3);
            // ativo means the set exists in the list; uteis means it exists and is not empty.
            boolean uteis = i < v.conjuntos().size() && !v.conjuntos().get(i).vazio();
            boolean ativo = i < v.conjuntos().size();
            /* Conjunto igual ao equipado aparece aceso, exceto no modo salvar. */
            boolean atual = uteis && igual(v, v.conjuntos().get(i));
            // Busy disables every chip. In save mode every existing set is a target; otherwise
            // only non-empty sets can be used.
            boolean zonaUtil = ativo && !t.ocupado() && (t.salvando() || uteis);
            boolean hov = q.sobre(ex, yy + 1, chipW, chipH);
            Kit.chip(p, ex, yy + 1, chipW, chipH, Integer.toString(i + 1), atual && !t.salvando(),
                    hov, t.salvando() ? -8399617 : -1325720, zonaUtil);
            if (t.salvando()) {
                /* Contorno pulsante marca os alvos do modo salvar. */
                if (ativo) {
                    // The outline alpha pulses on a 900 ms period and becomes solid while the
                    // pointer is over the chip.
                    p.anel(ex, yy + 1, chipW, chipH, 3,
                            SintoniaCores.alfa(-8399617, hov ? 1f
                                    : 0.4f + 0.35f * q.onda(900, 0.6f)));
                }
            }
            if (zonaUtil) {
                q.zona(ex, yy + 1, chipW, chipH, t.salvando() ? SALVAR : USAR, Integer.toString(i + 1));
            }
            if (hov) {
                q.dica(conjuntoTexto(q, v, i, t.salvando()), ex + chipW / 2, yy);
            }
        }
        // The save/cancel toggle sits right after the third chip and carries MODO_SALVAR with no
        // payload.
        int bx = cx + conjuntos * (chipW + 3) + 1;
        boolean hovS = q.sobre(bx, yy + 1, saveW, chipH);
        String botao = t.salvando() ? "sagaui.arvore.conj.cancelar" : "sagaui.arvore.conj.salvar";
        Kit.botao(p, bx, yy + 1, saveW, chipH, q.t(botao), hovS, -8399617, !t.ocupado());
        if (!t.ocupado()) {
            q.zona(bx, yy + 1, saveW, chipH, MODO_SALVAR, "");
        }
    }

    /**
     * Compares the two skill and two precept ids position by position; the doctrine is not part of
     * the comparison.
     */
    private static boolean igual(ArvoreVista v, ArvoreVista.Conjunto c) {
        return v.hab()[0].equals(c.hab()[0]) && v.hab()[1].equals(c.hab()[1])
                && v.prec()[0].equals(c.prec()[0]) && v.prec()[1].equals(c.prec()[1]);
    }

    /**
     * Save mode names the target slot, missing or empty sets say empty, and otherwise the list
     * shows the set's skill and precept names, skipping ids with no node.
     */
    private static String conjuntoTexto(Quadro q, ArvoreVista v, int i, boolean salvando) {
        if (salvando) {
            return q.t("sagaui.arvore.conj.salvar_em", i + 1);
        }
        if (i >= v.conjuntos().size() || v.conjuntos().get(i).vazio()) {
            return q.t("sagaui.arvore.conj.vazio", i + 1);
        }
        var c = v.conjuntos().get(i);
        var builder = new StringBuilder(q.t("sagaui.arvore.conj.usar", i + 1));
        for (String[] ids : new String[][]{c.hab(), c.prec()}) {
            for (String ref : ids) {
                var no = v.no(ref);
                if (no != null) {
                    builder.append('\n').append(nome(q, no));
                }
            }
        }
        return builder.toString();
    }

    /**
     * Upper-case section title at the top of the strip, fitted 6 px short of the section width.
     */
    private static void grupo(Quadro q, String chave, int x, int y, int w) {
        Kit.encaixa(q.p, Kit.maiusculas(q.t(chave)), x, y + 4.5f, w - 6, 0.7f,
                SintoniaCores.mix(-7561812, -1325720, 0.5f), 0);
    }

    /**
     * One-pixel vertical gradient line with 6 px insets at top and bottom.
     */
    private static void divisoria(Pincel p, int x, int y, int h) {
        p.gradV(x, y + 6, x + 1, y + h - 6,
                SintoniaCores.alfa(-14008752, 0.9f), SintoniaCores.alfa(-14008752, 0.3f));
    }

    /**
     * grupo and indice form the "eq:<grupo>:<indice>" key in novos. forma chooses the outline
     * drawn for an empty slot.
     */
    private static void vaga(Quadro q, Tela t, String grupo, int indice, String id, String forma, int x, int y, int lado) {
        Pincel p = q.p;
        ArvoreVista.No n = t.v().no(id);
        float cx = x + lado / 2f, cy = y + lado / 2f, r = lado / 2f - 2.6f;
        boolean over = q.sobre(x, y, lado, lado);
        Kit.fundo(p, x, y, lado, lado, over);
        /* Recém-equipada: o exemplar encolhe de volta ao tamanho normal. */
        Long antes = t.novos().get("eq:" + grupo + ":" + indice);
        float esc = 1f;
        if (antes != null && !q.reduzido) {
            // A fresh equip starts the sample at 1.35× and springs back to normal over 260 ms.
            float f = Kit.limita((q.agora - antes) / 260f);
            if (f < 1f) {
                esc = 1.35f - 0.35f * Kit.mola(f);
            }
        }

        // No node for the id means an empty slot; skill slots add the key hint to the tooltip.
        if (n == null) {
            /* Vaga vazia: contorno da forma e uma cruz no centro. */
            NoPintor.contorno(p, forma, cx, cy, r * 0.82f, 1f, over ? -10718588 : -13417137);
            Kit.seg(p, cx - 2.4f, cy, cx + 2.4f, cy, 1f, -11903636);
            Kit.seg(p, cx, cy - 2.4f, cx, cy + 2.4f, 1f, -11903636);
            if (over) {
                q.dica(q.t("sagaui.arvore.vaga_vazia." + grupo) + (grupo.equals("hab")
                        ? "\n" + comoUsar(q, t.teclas(), indice) : ""), x + lado / 2, y);
            }
            return;
        }

        // The sample is drawn with no equip count, no pulse and no pointer timestamp, so it stays
        // static apart from the shared rotation.
        Runnable exemplar = () -> NoPintor.no(p, n.id(), n.tipo(), cx, cy, r, t.cor(), t.borda(),
                n.estado(), 0, 0f, n.ativo(), -1L, q.giro(6000, 0f));
        if (esc != 1f) p.escala(cx, cy, esc, exemplar); else exemplar.run();
        // Only learning nodes get a seal in the slot.
        if (n.aprendendo()) NoPintor.selo(p, cx, cy, r, n.tipo(), n.estado(), 0, true);

        if (over) {
            String tip = nome(q, n) + (grupo.equals("hab") ? "\n" + comoUsar(q, t.teclas(), indice) : "")
                    + (n.aprendendo() ? "\n" + q.t("sagaui.arvore.aprendendo.dica") : "");
            q.dica(tip, x + lado / 2, y);
        }
        // Clicking a filled slot selects its node, the same as clicking it on the map.
        q.zona(x, y, lado, lado, ESCOLHER, n.id());
    }
}
