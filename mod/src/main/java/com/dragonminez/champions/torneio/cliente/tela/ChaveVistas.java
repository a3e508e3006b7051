/*
 * Builds the client-side views of a tournament bracket: para picks one Vista subclass from the
 * shape of a ChaveIndice, and each subclass then follows the same cycle of calcular (fills
 * viewport, content height, scroll flag, scroll step and tabs), desenhar, alvo and dica. Hover
 * targets are string ids such as "p:r:i:lado", "c:id:lado", "g:g:i", "gv:g" and "b:index". alvo
 * produces these ids, and assistir, dica and clicar parse them back, so their formats must stay in
 * step. Vista.rolagem clamps every scroll to the declared content height, and Grupos hands its
 * knockout tab to an embedded Simples. Static helpers count live matches, find the next scheduled
 * call and build placard tooltips.
 */
package com.dragonminez.champions.torneio.cliente.tela;

import com.dragonminez.champions.torneio.cliente.ChaveIndice;
import com.dragonminez.champions.torneio.cliente.TorneioFormato;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.comum.BateriaVista;
import com.dragonminez.champions.torneio.comum.ConfrontoVista;
import com.dragonminez.champions.torneio.comum.EntradaVista;
import com.dragonminez.champions.torneio.comum.GrupoVista;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Vistas da chave do torneio. Cada uma calcula o próprio layout e declara
 * a área visível e a altura do conteúdo, então a rolagem e os alvos do
 * cursor seguem a mesma conta em todas.
 *
 * <p>Organização: mecânica da vista-base, depois simples, dupla, grupos e
 * baterias, depois as agregações e os auxiliares de dica.
 */
public final class ChaveVistas {

    /**
     * Only nested types and static helpers live here, so the class is never instantiated.
     */
    private ChaveVistas() {
    }

    /** Aba da vista: o clique a alterna. */
    public record Aba(String id, String texto, boolean ligada) {
    }

    /** Mecânica comum às vistas. A rolagem é sempre limitada pela altura
     * declarada do conteúdo. */
    public abstract static class Vista {

        /** Área visível na tela: x, y, largura, altura. */
        public int[] viewport = {0, 0, 0, 0};
        /** Altura total do conteúdo da vista. */
        public int alturaConteudo;
        /**
         * Copied from the layout result in calcular; while it is false, centrar returns 0 instead
         * of scrolling.
         */
        public boolean rola;
        /** Altura de um passo da rolagem. */
        public int passo = 40;
        /**
         * Cleared and rebuilt by each calcular. The ids stored here ("abaA", "abaSup",
         * "abaGrupos", ...) are the same strings that clicar accepts.
         */
        public final List<Aba> abas = new ArrayList<>();
        /**
         * Current bracket index. After usar swaps it, the cached layout still reflects the old
         * data until calcular runs again.
         */
        public ChaveIndice c;

        Vista(ChaveIndice c) {
            this.c = c;
        }

        /**
         * Grupos overrides this to forward the new index to its embedded knockout view as well.
         */
        public void usar(ChaveIndice nova) {
            this.c = nova;
        }

        /** Recalcula os retângulos conforme chave e largura. Precisa do
         * Pincel para medir o texto. */
        public abstract void calcular(Pincel p, Textos tx, int[] area);

        public abstract void desenhar(Pincel p, Textos tx, int rolagem, String hover, long agora);

        /** Id do que está sob o cursor, ou null. */
        public abstract String alvo(double mx, double cy);

        /** Texto da dica do alvo, ou null. */
        public abstract String dica(Textos tx, String id, long agora);

        /** Nome da fase para o topo. */
        public abstract String fase(Textos tx);

        /** Rolagem que centra a posição do jogador; 0 por padrão. */
        public int foco() {
            return 0;
        }

        /** Id do confronto ao vivo a assistir, ou null. */
        public String assistir(String alvo) {
            return null;
        }

        /** Clique: liga/desliga abas e blocos. Retorna se a vista mudou
         * (exige recálculo). */
        public boolean clicar(String id) {
            return false;
        }

        /** Troca de aba pelo teclado (negativo para a anterior, positivo
         * para a seguinte). Retorna se mudou de aba. */
        public boolean trocarAba(int dir) {
            return false;
        }

        /** Rolagem limitada ao conteúdo desta vista. */
        public int rolagem(float alvo) {
            // The maximum scroll is content height minus viewport height (viewport[3]), floored at
            // 0 so short content never scrolls. For example, content 900 with viewport 600 gives
            // the range 0..300, and a target of 350.6 rounds to 351 and is clamped to 300.
            int max = Math.max(0, alturaConteudo - viewport[3]);
            return Math.max(0, Math.min(max, Math.round(alvo)));
        }

        /** Rolagem centrando a ordenada {@code cy} (no conteúdo) no quadro. */
        int centrar(float cy) {
            // Subtracts the viewport top and half its height so the point lands mid-frame, then
            // clamps. For example, viewport {_, 40, _, 400} and cy 700 give 700 - 40 - 200 = 460
            // before clamping.
            return rola ? rolagem(cy - viewport[1] - viewport[3] / 2f) : 0;
        }
    }

    /** Escolhe a vista pela forma da chave: dupla eliminação, grupos,
     * baterias ou chave simples. */
    public static Vista para(ChaveIndice c) {
        // The checks run in order, so any bracket with section 1 becomes Dupla even if it also has
        // groups or heats. The explicit type byte is tried alongside the data in each test, and
        // Simples is the fallback. With no vista the byte is 0, so only the data checks can pick a
        // format.
        byte t = c.vista == null ? 0 : c.vista.tipoChave();
        if (t == 1 || c.temSecao((byte) 1)) return new Dupla(c);
        if (t == 2 || (c.vista != null && !c.vista.grupos().isEmpty())) return new Grupos(c);
        if (t == 4 || (c.vista != null && !c.vista.baterias().isEmpty())) return new Baterias(c);
        return new Simples(c);
    }

    /** 0 simples, 1 dupla, 2 grupos, 3 baterias: detecta troca de formato
     * na atualização. */
    public static int tipo(Vista v) {
        // This numbering differs from the tipoChave byte used in para (heats are 3 here, 4 there),
        // so compare tipo results only with each other.
        return v instanceof Dupla ? 1 : v instanceof Grupos ? 2 : v instanceof Baterias ? 3 : 0;
    }

    /** Vista da chave de eliminação simples. */
    public static final class Simples extends Vista {

        /** Bloco A/B (metade da chave) mostrado quando o layout divide a chave. */
        public int bloco = -1;
        /**
         * Flipped by a click on the "faixa" strip and handed to the layout on the next calcular.
         */
        public boolean expandir;
        /**
         * Null until the first calcular. alvo, foco, dica and desenhar read it without a null
         * check, so calcular must run before them.
         */
        public ChaveLayout.Resultado L;

        public Simples(ChaveIndice c) {
            super(c);
        }

        @Override
        public void calcular(Pincel p, Textos tx, int[] area) {
            // The half is chosen only while bloco is still negative, that is, once per view. It
            // picks half 1 when the player's match is before the last round and its index is in
            // the second half of that round. For example, with 8 matches in round 0, player index
            // 5 >= 4 gives bloco 1.
            int[] meu = c.minhaPosicao();
            if (bloco < 0) {
                bloco = (meu != null && meu[0] < c.rodadas - 1
                        && meu[1] >= c.partidas(meu[0]) / 2) ? 1 : 0;
            }
            ChaveLayout.Entrada e = new ChaveLayout.Entrada();
            e.largura = p::largura;
            e.area = area;
            e.rodadas = c.rodadas;
            e.atual = c.primeiraAberta();
            e.expandir = expandir;
            e.bloco = bloco;
            L = ChaveLayout.calcular(e);
            viewport = L.viewport;
            alturaConteudo = L.alturaConteudo;
            rola = L.rola;
            // One scroll step covers two placard slots: (ph + gi + gm) * 2, so 20 + 4 + 8 = 32
            // gives a step of 64.
            passo = (L.ph + L.gi + L.gm) * 2;
            abas.clear();
            // The A/B tabs exist only when the layout reports mode 1. In any other mode the tab
            // list stays empty, and trocarAba refuses to switch.
            if (L.modo == 1) {
                abas.add(new Aba("abaA", tx.t("torneio.chave.bloco.a"), bloco == 0));
                abas.add(new Aba("abaB", tx.t("torneio.chave.bloco.b"), bloco == 1));
            }
        }

        @Override
        public int foco() {
            int[] meu = c.minhaPosicao();
            // meu carries round, index and side for ChaveLayout.centrar. With no player position
            // the scroll is 0.
            return meu == null ? 0 : ChaveLayout.centrar(L, meu[0], meu[1], meu[2]);
        }

        @Override
        public void desenhar(Pincel p, Textos tx, int rolagem, String hover, long agora) {
            ChavePintor.Quadro q = new ChavePintor.Quadro();
            q.L = L;
            q.c = c;
            q.tx = tx;
            q.rolagem = rolagem;
            q.servidorAgora = agora;
            q.hover = hover;
            ChavePintor.desenhar(p, q);
        }

        @Override
        public String alvo(double mx, double cy) {
            // The earlier-rounds strips are tested before placards, so the strip wins where they
            // overlap.
            for (int[] f : new int[][]{L.faixaEsq, L.faixaDir}) {
                if (dentro(f, mx, cy)) return "faixa";
            }
            // Only rounds r0..R-1 are laid out. Round r holds 2^(R-1-r) matches, so R = 4 gives 8,
            // 4, 2 and 1 for r = 0..3.
            for (int r = L.r0; r < L.R; r++) {
                int n = 1 << (L.R - 1 - r);
                for (int i = 0; i < n; i++) {
                    for (int lado = 1; lado <= 2; lado++) {
                        if (dentro(L.placa(r, i, lado), mx, cy)) return "p:" + r + ":" + i + ":" + lado;
                    }
                    // The gap between a match's two placards reports side 1, so hovering between
                    // them still yields a tooltip for that match.
                    if (dentro(vao(L.placa(r, i, 1), L.placa(r, i, 2)), mx, cy)) {
                        return "p:" + r + ":" + i + ":1";
                    }
                }
            }
            return null;
        }

        @Override
        public String assistir(String alvo) {
            // Parses "p:r:i:lado" and uses only the round and index. vivoArg turns the match into
            // an id only while it is live.
            if (alvo == null || !alvo.startsWith("p:")) return null;
            String[] s = alvo.split(":");
            return ChaveVistas.vivoArg(c.em(Integer.parseInt(s[1]), Integer.parseInt(s[2])));
        }

        @Override
        public String dica(Textos tx, String id, long agora) {
            // The strip tooltip lists the names of the hidden rounds 0..r0-1, then the open or
            // collapse hint that matches expandir.
            if (id.equals("faixa")) {
                StringBuilder b = new StringBuilder(tx.t("torneio.chave.anteriores"));
                for (int r = 0; r < L.r0; r++) {
                    b.append('\n').append(TorneioFormato.nomeRodada(tx, r, L.R));
                }
                b.append('\n').append(tx.t(expandir ? "torneio.chave.recolher" : "torneio.chave.abrir"));
                return b.toString();
            }
            if (!id.startsWith("p:")) return null;
            String[] s = id.split(":");
            // The parts follow the "p:r:i:lado" format built by alvo. Any other shape was already
            // rejected by the prefix test.
            int r = Integer.parseInt(s[1]);
            int i = Integer.parseInt(s[2]);
            int lado = Integer.parseInt(s[3]);
            return dicaPlaca(tx, c.lado(r, i, lado), c.em(r, i), lado, agora);
        }

        @Override
        public String fase(Textos tx) {
            if (c.campeao() != null) return tx.t("torneio.chave.encerrado");
            // Before a champion exists, this names the first open round, capped at the final
            // (rodadas - 1) if primeiraAberta points past it.
            return TorneioFormato.nomeRodada(tx, Math.min(c.rodadas - 1, c.primeiraAberta()), c.rodadas);
        }

        @Override
        public boolean clicar(String id) {
            switch (id) {
                case "abaA", "abaB" -> {
                    // A tab click returns true only when the half actually changes, which tells
                    // the caller to recompute. Toggling the strip returns false.
                    int b = id.equals("abaA") ? 0 : 1;
                    if (b == bloco) return false;
                    bloco = b;
                    return true;
                }
                case "faixa" -> {
                    expandir = !expandir; // abre as rodadas anteriores na vista
                    return false;
                }
                default -> {
                    return false;
                }
            }
        }

        @Override
        public boolean trocarAba(int dir) {
            // Works only after a layout exists and only in split mode. Any negative dir maps to
            // half A, and zero or positive maps to half B.
            if (L == null || L.modo != 1) return false;
            int b = dir < 0 ? 0 : 1;
            if (b == bloco) return false;
            bloco = b;
            return true;
        }
    }

    /** Vista única da dupla: abas Inferior/Superior. */
    public static final class Dupla extends Vista {

        /**
         * -1 until the first calcular; afterwards 1 for the upper tab and 2 for the lower,
         * matching the values clicar assigns.
         */
        public int aba = -1;
        public boolean expandir;
        public ChaveDuplaLayout.Resultado L;

        public Dupla(ChaveIndice c) {
            super(c);
        }

        @Override
        public void calcular(Pincel p, Textos tx, int[] area) {
            if (aba < 0) {
                ConfrontoVista m = c.meuConfronto();
                aba = (m != null && m.secao() == 1) ? 2 : 1; // abre na chave do confronto do jogador
            }
            ChaveDuplaLayout.Entrada e = new ChaveDuplaLayout.Entrada();
            e.largura = p::largura;
            e.area = area;
            e.chave = c;
            e.aba = aba;
            e.expandir = expandir;
            L = ChaveDuplaLayout.calcular(e);
            viewport = L.viewport;
            alturaConteudo = L.alturaConteudo;
            rola = L.rola;
            // A match here is counted as two placards tall, hence 2 * ph inside the step.
            passo = (2 * L.ph + L.gi + L.gm) * 2;
            abas.clear();
            // Tab highlight follows L.modo rather than aba, so the lit tab is the one the layout
            // actually showed.
            if (L.abas) {
                abas.add(new Aba("abaSup", tx.t("torneio.chave.aba.superior"), L.modo == 1));
                abas.add(new Aba("abaInf", tx.t("torneio.chave.aba.inferior"), L.modo == 2));
            }
        }

        @Override
        public int foco() {
            ConfrontoVista m = c.meuConfronto();
            // Returns 0 when the player has no match or the layout does not show that match in the
            // current tab.
            if (m == null || !L.visivel(m.id())) return 0;
            int lado = m.a().eu() ? 1 : 2; // centra a placa do seu lado
            return centrar(L.cy(m.id(), lado));
        }

        @Override
        public void desenhar(Pincel p, Textos tx, int rolagem, String hover, long agora) {
            ChaveDuplaPintor.Quadro q = new ChaveDuplaPintor.Quadro();
            q.L = L;
            q.c = c;
            q.tx = tx;
            q.rolagem = rolagem;
            q.servidorAgora = agora;
            q.hover = hover;
            ChaveDuplaPintor.desenhar(p, q);
        }

        @Override
        public String alvo(double mx, double cy) {
            for (int[] f : new int[][]{L.faixaSup, L.faixaInf}) {
                if (dentro(f, mx, cy)) return "faixa";
            }
            // Each match checks its two placards first, then the gap between them, mirroring
            // Simples.alvo but keyed by match id.
            for (int id : L.ids()) {
                for (int lado = 1; lado <= 2; lado++) {
                    if (dentro(L.placa(id, lado), mx, cy)) return "c:" + id + ":" + lado;
                }
                // O vão entre as placas conta como o lado de cima.
                if (dentro(vao(L.placa(id, 1), L.placa(id, 2)), mx, cy)) {
                    return "c:" + id + ":1";
                }
            }
            return null;
        }

        @Override
        public String assistir(String alvo) {
            if (alvo == null || !alvo.startsWith("c:")) return null;
            // Only the id part of "c:id:lado" is needed to find the match and test whether it is
            // live.
            return ChaveVistas.vivoArg(c.porId(Integer.parseInt(alvo.split(":")[1])));
        }

        @Override
        public String dica(Textos tx, String id, long agora) {
            if (id.equals("faixa")) {
                return tx.t("torneio.chave.anteriores") + "\n"
                        + tx.t(expandir ? "torneio.chave.recolher" : "torneio.chave.abrir");
            }
            if (!id.startsWith("c:")) return null;
            String[] s = id.split(":");
            ConfrontoVista cf = c.porId(Integer.parseInt(s[1]));
            int lado = Integer.parseInt(s[2]);
            // cf is null when the id is unknown. The checks below test it for null before reading
            // it.
            String d = dicaPlaca(tx, ChaveIndice.lado(cf, lado), cf, lado, agora);
            // For an empty side of an undecided match, the tooltip is replaced by the source of
            // that side. The loop looks for a match whose destinoPerdedor is this id and whose
            // loser, per ladoNoDestino, lands on this side. When none matches, the placard tooltip
            // is kept.
            if (cf != null && cf.vencedor() == 0
                    && ChaveIndice.vazia(ChaveIndice.lado(cf, lado))) {
                // De onde vem o perdedor que cairá neste lado.
                for (ConfrontoVista o : c.vista.confrontos()) {
                    if (o.destinoPerdedor() == cf.id()
                            && ChaveDuplaLayout.ladoNoDestino(c, o, cf, true) == lado) {
                        return tx.t("torneio.chave.perdedor_vem", o.id());
                    }
                }
            }
            // A section-3 match gets an extra line explaining the reset.
            if (cf != null && cf.secao() == 3) {
                d += "\n" + tx.t("torneio.chave.reinicio_dica");
            }
            return d;
        }

        @Override
        public String fase(Textos tx) {
            if (c.campeao() != null) return tx.t("torneio.chave.encerrado");
            return nomeFase(tx, c);
        }

        /** Nome da fase atual da dupla pelo confronto em aberto mais
         * antigo. */
        public static String nomeFase(Textos tx, ChaveIndice c) {
            // Picks the undecided match with the lowest round, skipping those with a pass on both
            // sides, and the first found wins ties. If none is left, the grand-final name is
            // shown.
            ConfrontoVista melhor = null;
            for (ConfrontoVista x : c.vista.confrontos()) {
                if (x.vencedor() != 0 || (ChaveIndice.passe(x.a()) && ChaveIndice.passe(x.b()))) continue;
                if (melhor == null || x.rodada() < melhor.rodada()) melhor = x;
            }
            if (melhor == null) return tx.t("torneio.chave.col.grande_final");
            int U = ChaveDuplaLayout.rodadasDe(c, (byte) 0);
            int I = ChaveDuplaLayout.rodadasDe(c, (byte) 1);
            return switch (melhor.secao()) {
                case 1 -> melhor.rodadaSecao() >= I - 1
                        ? tx.t("torneio.chave.col.final_inferior")
                        : tx.t("torneio.chave.fase.inferior", melhor.rodadaSecao() + 1);
                case 2 -> tx.t("torneio.chave.col.grande_final");
                case 3 -> tx.t("torneio.chave.col.reinicio");
                default -> tx.t("torneio.chave.fase.superior",
                        ChaveDuplaPintor.nomeColuna(tx, (byte) 0, melhor.rodadaSecao(), U));
            };
        }

        @Override
        public boolean clicar(String id) {
            switch (id) {
                case "abaSup", "abaInf" -> {
                    int a = id.equals("abaSup") ? 1 : 2;
                    // Returns false only when this tab is already chosen and the layout shows it.
                    // If the layout fell back to another mode, clicking the same tab still forces
                    // a recompute.
                    if (a == aba && L.modo == a) return false;
                    aba = a;
                    return true;
                }
                case "faixa" -> {
                    expandir = !expandir;
                    return false;
                }
                default -> {
                    return false;
                }
            }
        }

        @Override
        public boolean trocarAba(int dir) {
            if (L == null || !L.abas) return false;
            // Routing through clicar keeps the same change test. A negative dir selects upper, and
            // anything else selects lower.
            return clicar(dir < 0 ? "abaSup" : "abaInf");
        }
    }

    /** Vista dos grupos: alterna as abas Grupos / Mata-mata (a mata-mata é
     * uma instância da vista simples). */
    public static final class Grupos extends Vista {

        /**
         * -1 until the first calcular; afterwards 0 for the group tables and 1 for the knockout.
         */
        public int aba = -1;
        /**
         * Embedded knockout view built on the same index. usar keeps it on the same ChaveIndice as
         * this view.
         */
        public final Simples mata;
        public GruposLayout.Resultado L;
        /**
         * One rectangle per group for its live badge, null where the group has no live match. alvo
         * tests these before the tables.
         */
        private int[][] selos = new int[0][];

        public Grupos(ChaveIndice c) {
            super(c);
            mata = new Simples(c);
        }

        @Override
        public void usar(ChaveIndice nova) {
            super.usar(nova);
            mata.usar(nova);
        }

        private boolean gruposRolando() {
            // Groups count as running while any section-4 match has no winner. With no section-4
            // matches at all, they count as running only until a section-0 bracket exists.
            for (ConfrontoVista x : c.secao((byte) 4)) {
                if (x.vencedor() == 0) return true;
            }
            return c.secao((byte) 4).isEmpty() && !c.temSecao((byte) 0);
        }

        @Override
        public void calcular(Pincel p, Textos tx, int[] area) {
            if (aba < 0) {
                // Abre na mata-mata assim que os grupos terminam de jogar.
                aba = (c.temSecao((byte) 0) && !gruposRolando()) ? 1 : 0;
            }
            abas.clear();
            abas.add(new Aba("abaGrupos", tx.t("torneio.chave.aba.grupos"), aba == 0));
            abas.add(new Aba("abaMata", tx.t("torneio.chave.aba.mata_mata"), aba == 1));
            // On the knockout tab this view copies the embedded view's geometry and appends its
            // A/B tabs after the two main tabs, so up to four tabs appear.
            if (aba == 1) {
                mata.calcular(p, tx, area);
                viewport = mata.viewport;
                alturaConteudo = mata.alturaConteudo;
                rola = mata.rola;
                passo = mata.passo;
                abas.addAll(mata.abas);
                return;
            }
            List<GrupoVista> gs = GruposPintor.grupos(c);
            GruposLayout.Entrada e = new GruposLayout.Entrada();
            e.largura = p::largura;
            e.area = area;
            e.linhas = new int[gs.size()];
            // Each group's row count sizes its table. The column headers are passed as translated
            // text, likely so the layout can measure their width.
            for (int i = 0; i < gs.size(); i++) e.linhas[i] = gs.get(i).linhas().size();
            e.v = tx.t("torneio.grupos.col.v");
            e.d = tx.t("torneio.grupos.col.d");
            e.saldo = tx.t("torneio.grupos.col.saldo");
            e.pts = tx.t("torneio.grupos.col.pts");
            L = GruposLayout.calcular(e);
            selos = new int[gs.size()][];
            for (int g = 0; g < gs.size(); g++) {
                ConfrontoVista vivo = GruposPintor.aoVivo(c, gs.get(g).indice());
                // Badge rectangles are computed only for groups that currently have a live match,
                // so selos stays aligned with the group list by index.
                selos[g] = vivo == null ? null : GruposPintor.selo(p, tx, L, g, true, new int[]{0, 0});
            }
            viewport = L.viewport;
            alturaConteudo = L.alturaConteudo;
            rola = L.rola;
            // A fixed 72-pixel step is used here instead of one derived from the layout.
            passo = 72;
        }

        @Override
        public int foco() {
            if (aba == 1) return mata.foco();
            // Centra a tabela do grupo do jogador.
            List<GrupoVista> gs = GruposPintor.grupos(c);
            // Finds the group holding the player's row and centres its table at y + height / 2.
            // The bound on L.tabelas.length guards against more groups than tables.
            for (int g = 0; g < gs.size() && g < L.tabelas.length; g++) {
                for (GrupoVista.GrupoLinha l : gs.get(g).linhas()) {
                    if (l.entrada().eu()) {
                        return centrar(L.tabelas[g][1] + L.tabelas[g][3] / 2f);
                    }
                }
            }
            return 0;
        }

        @Override
        public void desenhar(Pincel p, Textos tx, int rolagem, String hover, long agora) {
            if (aba == 1) {
                mata.desenhar(p, tx, rolagem, hover, agora);
                return;
            }
            GruposPintor.Quadro q = new GruposPintor.Quadro();
            q.L = L;
            q.c = c;
            q.tx = tx;
            q.rolagem = rolagem;
            q.servidorAgora = agora;
            q.hover = hover;
            GruposPintor.desenhar(p, q);
        }

        @Override
        public String alvo(double mx, double cy) {
            // A badge hit returns "gv:g". Rows are searched only inside a table the cursor is in,
            // giving "g:g:i".
            if (aba == 1) return mata.alvo(mx, cy);
            List<GrupoVista> gs = GruposPintor.grupos(c);
            for (int g = 0; g < gs.size() && g < L.tabelas.length; g++) {
                if (g < selos.length && dentro(selos[g], mx, cy)) return "gv:" + g;
                if (!dentro(L.tabelas[g], mx, cy)) continue;
                for (int i = 0; i < gs.get(g).linhas().size(); i++) {
                    if (dentro(L.linha(g, i), mx, cy)) return "g:" + g + ":" + i;
                }
            }
            return null;
        }

        @Override
        public String assistir(String alvo) {
            if (aba == 1) return mata.assistir(alvo);
            if (alvo == null) return null;
            List<GrupoVista> gs = GruposPintor.grupos(c);
            String[] s = alvo.split(":");
            // A "gv" target watches the group's live match. A "g" target looks for a live (state
            // 2) section-4 match in the same group that includes that row's entry.
            if (s[0].equals("gv")) {
                return vivoArg(GruposPintor.aoVivo(c, gs.get(Integer.parseInt(s[1])).indice()));
            }
            if (s[0].equals("g")) {
                GrupoVista g = gs.get(Integer.parseInt(s[1]));
                EntradaVista e = g.linhas().get(Integer.parseInt(s[2])).entrada();
                for (ConfrontoVista x : c.secao((byte) 4)) {
                    if (x.grupo() == g.indice() && x.estado() == 2
                            && ChaveIndice.ladoDe(x, e) != 0) return String.valueOf(x.id());
                }
            }
            return null;
        }

        @Override
        public String dica(Textos tx, String id, long agora) {
            if (aba == 1) return mata.dica(tx, id, agora);
            List<GrupoVista> gs = GruposPintor.grupos(c);
            String[] s = id.split(":");
            if (s[0].equals("gv")) {
                ConfrontoVista x = GruposPintor.aoVivo(c, gs.get(Integer.parseInt(s[1])).indice());
                if (x == null) return null;
                // The live round shown is at least 1, even before the first round is reported.
                return x.a().nome() + " × " + x.b().nome() + "\n"
                        + tx.t("torneio.chave.ao_vivo", Math.max(1, x.roundAtual())) + "\n"
                        + tx.t("torneio.chave.clique_assistir");
            }
            if (!s[0].equals("g")) return null;
            GrupoVista g = gs.get(Integer.parseInt(s[1]));
            GrupoVista.GrupoLinha l = g.linhas().get(Integer.parseInt(s[2]));
            EntradaVista e = l.entrada();
            if (ChaveIndice.vazia(e)) return tx.t("torneio.chave.a_definir");
            StringBuilder b = new StringBuilder(e.nome());
            if (!e.clanTag().isEmpty()) b.append(" [").append(e.clanTag()).append(']');
            b.append('\n').append(tx.t("torneio.grupos.dica.linha", l.vitorias(), l.derrotas(),
                    (l.saldoRounds() > 0 ? "+" : "") + l.saldoRounds(), l.pontos()));
            if (l.classificado()) b.append('\n')
                    .append(tx.t("torneio.grupos.dica.classificado"));
            if (GruposPintor.lutando(c, g.indice(), e)) {
                b.append('\n').append(tx.t("torneio.grupos.dica.lutando")).append('\n')
                        .append(tx.t("torneio.chave.clique_assistir"));
            }
            return b.toString();
        }

        @Override
        public String fase(Textos tx) {
            // While groups are running the phase is the group stage; otherwise it is whatever the
            // knockout view reports.
            if (gruposRolando()) return tx.t("torneio.grupos.fase");
            return mata.fase(tx);
        }

        @Override
        public boolean clicar(String id) {
            switch (id) {
                case "abaGrupos", "abaMata" -> {
                    int a = id.equals("abaGrupos") ? 0 : 1;
                    if (a == aba) return false;
                    aba = a;
                    return true;
                }
                default -> {
                    // Other ids reach the embedded view only while the knockout tab is open.
                    return aba == 1 && mata.clicar(id);
                }
            }
        }

        @Override
        public boolean trocarAba(int dir) {
            // A negative dir moves to the groups tab and any other value to the knockout, both
            // through clicar's change test.
            return clicar(dir < 0 ? "abaGrupos" : "abaMata");
        }
    }

    /** Vista das baterias: um quadro de cartões. */
    public static final class Baterias extends Vista {

        public BateriasLayout.Resultado L;

        public Baterias(ChaveIndice c) {
            super(c);
        }

        @Override
        public void calcular(Pincel p, Textos tx, int[] area) {
            // Card geometry depends only on the area, each heat's row count and which heat is
            // decisive. No text measuring is needed, so the Pincel goes unused here.
            List<BateriaVista> bs = BateriasPintor.baterias(c);
            BateriasLayout.Entrada e = new BateriasLayout.Entrada();
            e.area = area;
            e.linhas = new int[bs.size()];
            for (int i = 0; i < bs.size(); i++) e.linhas[i] = bs.get(i).linhas().size();
            e.decisiva = BateriasPintor.decisiva(bs);
            L = BateriasLayout.calcular(e);
            viewport = L.viewport;
            alturaConteudo = L.alturaConteudo;
            rola = L.rola;
            // Fixed step and no tabs: this view never offers tab switching.
            passo = 66;
            abas.clear();
        }

        @Override
        public int foco() {
            List<BateriaVista> bs = BateriasPintor.baterias(c);
            // Centra a bateria mais recente envolvendo o jogador.
            int achou = -1;
            // Keeps the heat with the highest round that contains the player, and the earlier
            // index wins ties. A missing card rectangle yields scroll 0.
            for (int b = 0; b < bs.size() && b < L.cartoes.length; b++) {
                for (BateriaVista.BateriaLinha l : bs.get(b).linhas()) {
                    if (l.entrada().eu()) {
                        if (achou < 0 || bs.get(b).rodada() > bs.get(achou).rodada()) achou = b;
                    }
                }
            }
            return achou < 0 || L.cartoes[achou] == null ? 0
                    : centrar(L.cartoes[achou][1] + L.cartoes[achou][3] / 2.0F);
        }

        @Override
        public void desenhar(Pincel p, Textos tx, int rolagem, String hover, long agora) {
            BateriasPintor.Quadro q = new BateriasPintor.Quadro();
            q.L = L;
            q.baterias = BateriasPintor.baterias(c);
            q.tx = tx;
            q.rolagem = rolagem;
            q.servidorAgora = agora;
            q.hover = hover;
            BateriasPintor.desenhar(p, q);
        }

        @Override
        public String alvo(double mx, double cy) {
            for (int b = 0; b < L.cartoes.length; b++) {
                if (dentro(L.cartoes[b], mx, cy)) return "b:" + b;
            }
            return null;
        }

        @Override
        public String assistir(String alvo) {
            if (alvo == null || !alvo.startsWith("b:")) return null;
            // The index after "b:" refers to the list from BateriasPintor.baterias, the same list
            // alvo walked.
            BateriaVista b = BateriasPintor.baterias(c).get(Integer.parseInt(alvo.substring(2)));
            // Baterias levam o prefixo "b" no arg, confrontos só o id.
            return b.estado() == 2 ? "b" + b.id() : null;
        }

        @Override
        public String dica(Textos tx, String id, long agora) {
            if (!id.startsWith("b:")) return null;
            BateriaVista b = BateriasPintor.baterias(c).get(Integer.parseInt(id.substring(2)));
            StringBuilder s = new StringBuilder(BateriasPintor.titulo(tx, b));
            s.append('\n').append(tx.t("torneio.baterias.dica.lutadores", b.linhas().size()));
            if (b.estado() == 2) {
                // Counts the fighters still marked alive, shown only while the heat is live.
                int vivos = 0;
                for (BateriaVista.BateriaLinha l : b.linhas()) if (l.vivo()) vivos++;
                s.append('\n').append(tx.t("torneio.baterias.dica.de_pe", vivos)).append('\n')
                        .append(tx.t("torneio.chave.clique_assistir"));
            } else {
                s.append('\n').append(BateriasPintor.estado(tx, b, agora));
            }
            if (b.decisiva()) s.append('\n').append(tx.t("torneio.baterias.dica.decisiva"));
            return s.toString();
        }

        @Override
        public String fase(Textos tx) {
            List<BateriaVista> bs = BateriasPintor.baterias(c);
            int d = BateriasPintor.decisiva(bs);
            // The tournament is shown as finished once the decisive heat (index from decisiva,
            // negative when none) reaches state 3. The decisive label appears only when no
            // ordinary heat is still unfinished.
            if (d >= 0 && bs.get(d).estado() == 3) return tx.t("torneio.chave.encerrado");
            boolean comunsAbertas = false;
            for (BateriaVista b : bs) {
                if (!b.decisiva() && b.estado() != 3) comunsAbertas = true;
            }
            return (!comunsAbertas && d >= 0)
                    ? tx.t("torneio.baterias.decisiva")
                    : tx.t("torneio.baterias.fase");
        }
    }

    /** id do confronto (ou "b"+id, bateria) ao vivo mais relevante: a
     * bateria ao vivo, se não está atrás do confronto ao vivo mais
     * avançado; senão esse confronto. */
    public static String destaqueAoVivo(ChaveIndice c) {
        // Picks the live match with the highest round, with the first one winning ties. Among live
        // heats, a decisive one always takes over when reached and otherwise the higher round
        // wins. A heat also wins ties against the match, so a match in round 2 and a heat in round
        // 2 give "b" + heat id.
        if (c == null || c.vista == null) return null;
        ConfrontoVista melhor = null;
        for (ConfrontoVista x : c.vista.confrontos()) {
            if (x.estado() == 2 && (melhor == null || x.rodada() > melhor.rodada())) melhor = x;
        }
        BateriaVista bm = null;
        for (BateriaVista b : c.vista.baterias()) {
            if (b.estado() != 2) continue;
            if (bm == null || b.decisiva() || b.rodada() > bm.rodada()) bm = b;
        }
        if (bm != null && (melhor == null || bm.rodada() >= melhor.rodada())) return "b" + bm.id();
        return melhor == null ? null : String.valueOf(melhor.id());
    }

    /** Quantos confrontos/baterias estão ao vivo agora. */
    public static int aoVivo(ChaveIndice c) {
        // Live matches and live heats are both counted, so the sum covers every state-2 item.
        if (c == null || c.vista == null) return 0;
        int n = 0;
        for (ConfrontoVista x : c.vista.confrontos()) if (x.estado() == 2) n++;
        for (BateriaVista b : c.vista.baterias()) if (b.estado() == 2) n++;
        return n;
    }

    /** Próximo horário futuro de chamada de um confronto ou bateria.
     * MAX_VALUE se nada agendado. */
    public static long proximaChamada(ChaveIndice c, long agora) {
        // Only state-1 items with a call time after agora count. If none qualify, MAX_VALUE comes
        // back, and so it does for a null index.
        long m = Long.MAX_VALUE;
        if (c == null || c.vista == null) return m;
        for (ConfrontoVista x : c.vista.confrontos()) {
            if (x.estado() == 1 && x.chamadaMs() > agora) m = Math.min(m, x.chamadaMs());
        }
        for (BateriaVista b : c.vista.baterias()) {
            if (b.estado() == 1 && b.chamadaMs() > agora) m = Math.min(m, b.chamadaMs());
        }
        return m;
    }

    static boolean dentro(int[] r, double x, double y) {
        // The rectangle is half-open: {10, 20, 5, 5} contains (10, 20) but not (15, 20). A null
        // rectangle never matches.
        return r != null && x >= r[0] && y >= r[1] && x < r[0] + r[2] && y < r[1] + r[3];
    }

    /** Região vazia entre as duas placas do confronto, para a dica do
     * confronto inteiro. Null se não há vão. */
    static int[] vao(int[] a, int[] b) {
        // The gap starts at a's bottom and ends at b's top, using a's x and width. For example, a
        // = {0, 10, 50, 20} and b = {0, 40, 50, 20} give {0, 30, 50, 10}. Touching or overlapping
        // placards give null.
        if (a == null || b == null || b[1] <= a[1] + a[3]) return null;
        return new int[]{a[0], a[1] + a[3], a[2], b[1] - a[1] - a[3]};
    }

    /** Arg do "assistir" de um confronto: o id quando está ao vivo, null
     * nos demais. */
    static String vivoArg(ConfrontoVista c) {
        // A null match or any state other than 2 gives null, which callers treat as nothing to
        // watch.
        return c != null && c.estado() == 2 ? String.valueOf(c.id()) : null;
    }

    /** Texto inteiro em maiúsculas, independente do idioma do sistema. */
    static String maiusculas(String s) {
        return s.toUpperCase(Locale.ROOT);
    }

    /** Dica de uma placa (uma entrada num lado do confronto): nick, clã,
     * semente e estado/motivo. */
    public static String dicaPlaca(Textos tx, EntradaVista e, ConfrontoVista c,
                                   int lado, long agora) {
        // Empty and pass entries return a single fixed line, with no name or match details.
        if (ChaveIndice.vazia(e)) return tx.t("torneio.chave.a_definir");
        if (ChaveIndice.passe(e)) return tx.t("torneio.chave.passe");
        StringBuilder b = new StringBuilder(e.nome());
        if (!e.clanTag().isEmpty()) b.append(" [").append(e.clanTag()).append(']');
        if (e.semente() > 0) b.append('\n').append(tx.t("torneio.chave.semente", e.semente()));
        if (c != null) {
            if (c.vencedor() != 0) {
                // A missing reason key falls back to empty text. Removing " ()" then drops an
                // empty pair of brackets left in the won or lost line.
                String mot = tx.ou("torneio.chave.motivo." + c.motivo(), "");
                b.append('\n').append(tx.t(
                        c.vencedor() == lado ? "torneio.chave.venceu" : "torneio.chave.perdeu",
                        mot.isEmpty() ? "" : mot).replace(" ()", "").trim());
            } else if (c.estado() == 2) { // ao vivo
                b.append('\n').append(tx.t("torneio.chave.ao_vivo", Math.max(1, c.roundAtual())));
                b.append('\n').append(tx.t("torneio.chave.clique_assistir"));
            } else if (c.chamadaMs() > agora) {
                b.append('\n').append(tx.t("torneio.chave.chamada",
                        TorneioFormato.hora(c.chamadaMs(), ZoneId.systemDefault()),
                        TorneioFormato.duracao(tx, c.chamadaMs() - agora)));
            }
        }
        return b.toString();
    }

}
