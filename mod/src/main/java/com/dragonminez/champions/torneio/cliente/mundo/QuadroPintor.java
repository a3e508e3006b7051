/*
 * Paints the world tournament board and the champions plaque onto a Pincel. It takes every
 * position from the QuadroLayout object passed in, and the data from a ChaveIndice or a champion
 * list. quadro draws the header band and the name. It asks campeao whether the tournament is over,
 * to choose between the phase label and the closed label. It then hands the middle to a bracket
 * painter, or to the local grupos or baterias routine, according to R.tipo, and ends with rodape.
 * placa works on its own and lists the hall of champions. The class holds no state beyond the
 * three ink constants.
 */
package com.dragonminez.champions.torneio.cliente.mundo;

import com.dragonminez.champions.torneio.cliente.ChaveIndice;
import com.dragonminez.champions.torneio.cliente.TorneioFormato;
import com.dragonminez.champions.torneio.cliente.desenho.ArteTorneio;
import com.dragonminez.champions.torneio.cliente.desenho.Cores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.cliente.tela.ChaveDuplaPintor;
import com.dragonminez.champions.torneio.cliente.tela.ChavePintor;
import com.dragonminez.champions.torneio.cliente.tela.ChaveVistas;
import com.dragonminez.champions.torneio.comum.BateriaVista;
import com.dragonminez.champions.torneio.comum.CampeaoVista;
import com.dragonminez.champions.torneio.comum.ConfrontoVista;
import com.dragonminez.champions.torneio.comum.EntradaVista;
import com.dragonminez.champions.torneio.comum.GrupoVista;

import java.util.List;
import java.util.Locale;

/**
 * Pintura do quadro de torneios do mundo. {@link #quadro} desenha a aba do tipo ativo lendo
 * só do {@link ChaveIndice}: eliminatória via {@link ChavePintor}, dupla via
 * {@link ChaveDuplaPintor}, grupos e baterias aqui mesmo. {@link #placa} desenha o hall de
 * campeões.
 */
public final class QuadroPintor {

        /** Tinta escura dos nomes na placa. */
        public static final int TINTA = 0xFF2A1A0C;
        /**
         * Ink for the edition label in each plaque row; the plaque title is drawn with the same
         * literal value.
         */
        public static final int TINTA_EDICAO = 0xFF7A2410;
        /**
         * Ink for the date at the right of each plaque row; the empty-hall message and the divider
         * rule (at 60% alpha) use the same value.
         */
        public static final int TINTA_DATA = 0xFF5A4020;

        /**
         * Private so the class is only a holder of static painting routines.
         */
        private QuadroPintor() {
        }

        /**
         * Paints one full board frame. servidorAgora is the server clock in milliseconds, compared
         * against call times to decide what is still upcoming, and passed on unchanged to the
         * bracket painters, to baterias and to rodape.
         */
        public static void quadro(Pincel p, Textos tx, QuadroLayout.Quadro R,
                                  ChaveIndice c, long servidorAgora) {
                // Short accent strip on the top row, from x 4 to x 48, or to 4 pixels before the
                // right edge when the board is narrower.
                p.fill(4, 0, Math.min(R.W - 4, 48), 1, 0xFFE9845C);
                // One-pixel divider at y 12 under the header, with a 4 pixel margin on each side.
                p.fill(4, 12, R.W - 4, 13, Cores.alfa(0xFF2A3E50, 0.9f));
                // With no index, no view inside it, or no active type (tipo 0), only the generic
                // title, a dimmed belt and the empty message are drawn. The method returns before
                // any later line dereferences c.vista.
                if (c == null || c.vista == null || R.tipo == 0) {
                        p.texto(tx.t("torneio.quadro.titulo"), R.titulo[0], R.titulo[1],
                                        0xFFE4EDF3, true, 0);
                        // Belt size is half the board height, capped at 48. For a board 60 tall, s
                        // is 30 and the belt top sits at 30 - 15 - 8 = 7, with the message at 30 +
                        // 15 - 2 = 43, just under the belt.
                        int s = Math.min(48, R.H / 2);
                        ArteTorneio.cinturao(p, (R.W - s) / 2f, R.H / 2f - s / 2f - 8f, s, 0.4f);
                        p.texto(tx.t("torneio.quadro.vazio"), R.W / 2f, R.H / 2f + s / 2f - 2,
                                        0xFF8C9DAC, true, 1);
                        return;
                }

                /* ---- cabeçalho: nome da chave e a fase (ou encerrado) ---- */
                String nome = p.caber(c.vista.nome().toUpperCase(Locale.ROOT), R.titulo[2]);
                // The name was upper-cased with Locale.ROOT, so the result does not depend on the
                // player's locale, and trimmed by caber to the title width from the layout.
                p.texto(nome, R.titulo[0], R.titulo[1], 0xFFE4EDF3, true, 0);

                // Computed once and reused by the phase label and the footer, so both agree on
                // whether the tournament is over.
                EntradaVista campeao = campeao(c);
                String fase = campeao != null ? tx.t("torneio.chave.encerrado") : fase(tx, R, c);
                // Width for the phase text runs from the drawn name's right end plus a 12 pixel
                // gap up to 8 pixels before the board edge, but is never less than the layout's
                // phase width. For example, W 300, title x 10 and a 120 wide name give 300 - 8 -
                // 130 - 12 = 150; the text is right-aligned at the phase box's right end.
                int livre = Math.max(R.fase[2],
                                R.W - 8 - (R.titulo[0] + p.largura(nome)) - 12);
                p.texto(p.caber(fase, livre), R.fase[0] + R.fase[2], R.fase[1],
                                campeao != null ? 0xFFEBC568 : 0xFFE9845C, true, 2);

                /* ---- o miolo, conforme o tipo ---- */
                switch (R.tipo) {
                        // Double-elimination tab. The middle is painted only when the layout built
                        // a dupla area; without one, the header and footer still appear. Each
                        // frame builds a fresh Quadro with mundo set.
                        case 2 -> {
                                if (R.dupla != null) {
                                        ChaveDuplaPintor.Quadro q = new ChaveDuplaPintor.Quadro();
                                        q.L = R.dupla;
                                        q.c = c;
                                        q.tx = tx;
                                        q.servidorAgora = servidorAgora;
                                        q.mundo = true;
                                        ChaveDuplaPintor.desenhar(p, q);
                                }
                        }
                        case 3 -> grupos(p, tx, R, c);
                        // Heats get the server clock so their cards can show countdowns.
                        case 4 -> baterias(p, tx, R, c, servidorAgora);
                        // Every other type value reaching here (tipo 0 returned earlier) draws the
                        // single-elimination bracket from R.chave.
                        default -> {
                                ChavePintor.Quadro q = new ChavePintor.Quadro();
                                q.L = R.chave;
                                q.c = c;
                                q.tx = tx;
                                q.servidorAgora = servidorAgora;
                                q.mundo = true;
                                ChavePintor.desenhar(p, q);
                        }
                }

                /* ---- rodapé: campeão > ao vivo > próxima chamada, com a paginação ---- */
                rodape(p, tx, R, c, campeao, servidorAgora);
        }

        /**
         * Campeão da chave: a colocação 1 de uma bateria decisiva encerrada; havendo baterias
         * sem isso, nenhum; sem baterias, o campeão do índice.
         */
        static EntradaVista campeao(ChaveIndice c) {
                // The first decisive heat in list order with estado 3, the value baterias labels
                // as closed, gives the champion through its placement 1 row. A closed decisive
                // heat with no row placed 1 falls through to the next heat.
                for (BateriaVista b : c.vista.baterias()) {
                        if (!b.decisiva() || b.estado() != 3) continue;
                        for (BateriaVista.BateriaLinha l : b.linhas())
                                if (l.colocacao() == 1) return l.entrada();
                }
                // With heats present but none decided, there is no champion even if the index
                // holds one. Only a tournament without heats falls back to c.campeao().
                if (!c.vista.baterias().isEmpty()) return null;
                return c.campeao();
        }

        /** Nome da fase atual para a aba do tipo, em maiúsculas. */
        static String fase(Textos tx, QuadroLayout.Quadro R, ChaveIndice c) {
                // Dupla asks ChaveVistas for its phase name. Groups use a fixed label. Heats
                // switch to the decisive label when the layout reserved a belt area.
                return switch (R.tipo) {
                        case 2 -> ChaveVistas.Dupla.nomeFase(tx, c)
                                        .toUpperCase(Locale.ROOT);
                        case 3 -> tx.t("torneio.grupos.fase")
                                        .toUpperCase(Locale.ROOT);
                        case 4 -> tx.t(R.cinturao != null
                                        ? "torneio.baterias.decisiva" : "torneio.baterias.fase")
                                        .toUpperCase(Locale.ROOT);
                        // The round is the first open one, clamped to the last. With 4 rounds, a
                        // primeiraAberta of 4 or more still names round index 3.
                        default -> TorneioFormato.nomeRodada(tx,
                                        Math.min(c.rodadas - 1, c.primeiraAberta()), c.rodadas)
                                        .toUpperCase(Locale.ROOT);
                };
        }

        /** Campeão em dourado; senão ao vivo com losango pulsante; senão a próxima chamada; paginação à direita. */
        private static void rodape(Pincel p, Textos tx, QuadroLayout.Quadro R, ChaveIndice c,
                                   EntradaVista campeao, long agora) {
                // An empty text here means only the pager, if any, is drawn below.
                String rod = "";
                int cor = 0xFF8C9DAC;
                if (campeao != null) {
                        rod = tx.t("torneio.chave.campeao", campeao.nome());
                        cor = 0xFFEBC568;
                } else {
                        // vivos counts live confrontations and live heats together. um keeps the
                        // first live confrontation for the score line. prox stays Long.MAX_VALUE
                        // when no future call is found.
                        int vivos = 0;
                        ConfrontoVista um = null;
                        long prox = Long.MAX_VALUE;
                        for (ConfrontoVista cf : c.vista.confrontos()) {
                                if (cf.estado() == 2) {
                                        vivos++;
                                        if (um == null) um = cf;
                                }
                                // Only calls still in the future count, so a waiting match whose
                                // call time has passed adds nothing to prox and the subtraction
                                // below stays positive.
                                if (cf.estado() == 1 && cf.chamadaMs() > agora)
                                        prox = Math.min(prox, cf.chamadaMs());
                        }
                        // Heats add to the live count but never set um. One live heat alone
                        // therefore gives the count text, not a score line.
                        for (BateriaVista b : c.vista.baterias()) {
                                if (b.estado() == 2) vivos++;
                                if (b.estado() == 1 && b.chamadaMs() > agora)
                                        prox = Math.min(prox, b.chamadaMs());
                        }
                        // Exactly one live item that is a confrontation names both sides and the
                        // score. Any other live total uses the count text, and the live color is
                        // set for both.
                        if (vivos > 0) {
                                rod = vivos == 1 && um != null
                                                ? tx.t("torneio.quadro.vivo", um.a().nome(), um.placarA(),
                                                                um.placarB(), um.b().nome())
                                                : tx.t("torneio.chave.vivos", vivos);
                                cor = 0xFFE58A80;
                        } else if (prox != Long.MAX_VALUE) {
                                rod = tx.t("torneio.chave.proxima",
                                                TorneioFormato.duracao(tx, prox - agora));
                        }
                }
                // fimTexto is the width left for the footer text; the pager takes its share out of
                // it below.
                int fimTexto = R.rodape[2];
                if (R.paginas > 1) {
                        /* marcador de página à direita: losangos (um por página, até 8) e o
                         * "n/total" em números; o texto do rodapé cede o espaço */
                        String pg = (R.pagina + 1) + "/" + R.paginas;
                        int pw = p.largura(pg);
                        p.texto(pg, R.rodape[0] + R.rodape[2], R.rodape[1], 0xFF5C6E7E, false,
                                        2);
                        // Diamonds run right to left from the pager text, 7 pixels apart. With 3
                        // pages and pw 12, the first is at right - 12 - 6 - 21 and the last at
                        // right - 12 - 6 - 7. Only the current page's diamond takes the accent, so
                        // page indices of 8 or more highlight none.
                        for (int i = 0; i < R.paginas && i < 8; i++)
                                p.losango(R.rodape[0] + R.rodape[2] - pw - 6 - (Math.min(8, R.paginas) - i) * 7,
                                                R.rodape[1] + 2, 5, i == R.pagina ? 0xFFE9845C : Cores.alfa(0xFF2A3E50, 1f));
                        // The pager reserves its text width, 10 pixels and 7 per diamond. For 3
                        // pages and pw 12, 12 + 10 + 21 = 43 pixels come off the footer width.
                        fimTexto -= pw + 10 + Math.min(8, R.paginas) * 7;
                }
                // A multi-page board with nothing to report still shows its pager, because this
                // return comes after it.
                if (rod.isEmpty()) return;
                // The live case is recognised by the color chosen above, so that color value must
                // stay unique to the live branch.
                if (cor == 0xFFE58A80) {
                        /* ao vivo: losango pulsante com 1,4 s de período */
                        float pulso = (float) (0.5 + 0.5 * Math.sin(p.agoraMs() / 1400.0 * Math.PI * 2));
                        p.losango(R.rodape[0], R.rodape[1] + 1, 5, Cores.alfa(0xFFE58A80, 0.3f + 0.7f * pulso));
                        // Text starts 9 pixels in to clear the diamond, and 10 pixels come off its
                        // available width.
                        p.texto(p.caber(rod, fimTexto - 10), R.rodape[0] + 9,
                                        R.rodape[1], cor, true, 0);
                } else if (R.paginas > 1) {
                        /* com várias páginas: o texto à esquerda, antes do marcador de página */
                        p.texto(p.caber(rod, fimTexto), R.rodape[0],
                                        R.rodape[1], cor, true, 0);
                } else {
                        /* página única: o rodapé centralizado no quadro */
                        p.texto(p.caber(rod, R.rodape[2]), R.W / 2f, R.rodape[1],
                                        cor, true, 1);
                }
        }

        /** Card de grupo: faixa do nome (com losango se em andamento), linhas com o classificado mais claro. */
        private static void grupos(Pincel p, Textos tx, QuadroLayout.Quadro R, ChaveIndice c) {
                // R.itens holds the group indices shown on this page, and R.caixas holds the
                // matching boxes as x, y, width and height. The loop stops at the shorter array,
                // and an index outside the group list is skipped.
                List<GrupoVista> gs = c.vista.grupos();
                for (int k = 0; k < R.itens.length && k < R.caixas.length; k++) {
                        int g = R.itens[k];
                        if (g < 0 || g >= gs.size()) continue;
                        GrupoVista gv = gs.get(g);
                        int[] b = R.caixas[k];
                        p.plate(b[0], b[1], b[2], b[3], 3, Cores.alfa(0xFF101B27, 0.85f));
                        p.fill(b[0] + 3, b[1], b[0] + Math.min(b[2] - 3, 26), b[1] + 1,
                                        0xFFEBC568);
                        boolean vivo = false;
                        // A group counts as live when any confrontation in section 4 of the index
                        // carries its indice and has estado 2.
                        for (ConfrontoVista x : c.secao((byte) 4))
                                if (x.grupo() == gv.indice() && x.estado() == 2)
                                        vivo = true;
                        p.texto(p.caber(tx.t("torneio.grupos.grupo", gv.nome())
                                                        .toUpperCase(Locale.ROOT), b[2] - 14),
                                        b[0] + 4, b[1] + 2, 0xFFEBC568, true, 0);
                        // A diamond in the card's top right corner marks a live group, matching
                        // the 14 pixels kept free at the title's right.
                        if (vivo) p.losango(b[0] + b[2] - 9, b[1] + 3, 5, 0xFFE58A80);
                        int y = b[1] + 11;
                        for (GrupoVista.GrupoLinha l : gv.linhas()) {
                                // A row is highlighted when the view marks it classified or its
                                // position is 1 or 2. A position of 0 or less is not highlighted
                                // and prints as 1.
                                boolean passa = l.classificado()
                                                || (l.posicao() > 0 && l.posicao() <= 2);
                                String pos = String.valueOf(Math.max(1, l.posicao()));
                                String pts = String.valueOf(l.pontos());
                                int pw = p.largura(pts);
                                p.texto(pos, b[0] + 4, y + 1, passa ? 0xFFEBC568 : 0xFF8C9DAC,
                                                false, 0);
                                // The name starts at x + 13 and is trimmed to leave the points
                                // width plus 6 pixels before the right-aligned points.
                                p.texto(p.caber(l.entrada().nome(), b[2] - 18 - pw - 6), b[0] + 13,
                                                y + 1, passa ? 0xFFE4EDF3 : 0xFF8C9DAC, false,
                                                0);
                                p.texto(pts, b[0] + b[2] - 4, y + 1,
                                                passa ? 0xFFEBC568 : 0xFFE4EDF3, false,
                                                2);
                                // Rows are 10 pixels apart, starting 11 pixels below the card top.
                                y += 10;
                        }
                }
        }

        /** Cards de bateria: título e estado, colocação à esquerda, eliminados riscados. */
        private static void baterias(Pincel p, Textos tx, QuadroLayout.Quadro R, ChaveIndice c, long agora) {
                // The list is indexed by the positions R.itens carries for this page.
                List<BateriaVista> bs = c.vista.baterias();
                /* cinturão a meia intensidade até a primeira bateria mostrada encerrar */
                if (R.cinturao != null) {
                        // An empty page leaves the belt at half intensity. Otherwise it is full
                        // only when the first visible heat has estado 3.
                        boolean fim = R.itens.length > 0
                                        && bs.get(R.itens[0]).estado() == 3;
                        ArteTorneio.cinturao(p, R.cinturao[0], R.cinturao[1], R.cinturao[2],
                                        fim ? 1f : 0.5f);
                }
                for (int k = 0; k < R.itens.length && k < R.caixas.length; k++) {
                        int i = R.itens[k];
                        if (i < 0 || i >= bs.size()) continue;
                        BateriaVista bv = bs.get(i);
                        int[] b = R.caixas[k];
                        // Decisive heats get their own plate and accent colors, and their names
                        // are drawn in the champion tone.
                        boolean dec = bv.decisiva();
                        boolean vivo = bv.estado() == 2;
                        p.plate(b[0], b[1], b[2], b[3], 3,
                                        dec ? 0xE01E1A10 : Cores.alfa(0xFF101B27, 0.85f));
                        p.fill(b[0] + 3, b[1], b[0] + Math.min(b[2] - 3, 26), b[1] + 1,
                                        dec ? 0xFFEBC568 : 0xFFE9845C);
                        // Ordinary heats are numbered 1-based from indice, while a decisive heat
                        // shows its label instead of a number.
                        String titulo = (dec ? tx.t("torneio.baterias.decisiva")
                                        : tx.t("torneio.baterias.bateria", bv.indice() + 1))
                                        .toUpperCase(Locale.ROOT);
                        // Status priority is live, then closed (estado 3), then the countdown to a
                        // future call, otherwise empty.
                        String est = vivo ? tx.t("torneio.grupos.ao_vivo")
                                        : bv.estado() == 3
                                        ? tx.t("torneio.baterias.encerrada")
                                        : bv.chamadaMs() > agora
                                        ? TorneioFormato.duracao(tx, bv.chamadaMs() - agora) : "";
                        int ew = p.largura(est);
                        /* sem espaço para o estado ao vivo ao lado do título: mostra só um
                         * losango pulsante e dá ao título a largura restante */
                        if (vivo && p.largura(titulo) + ew + 14 > b[2]) {
                                float pulso = (float) (0.5
                                                + 0.5 * Math.sin(p.agoraMs() / 1400.0 * Math.PI * 2));
                                p.losango(b[0] + b[2] - 9, b[1] + 3, 5,
                                                Cores.alfa(0xFFE58A80, 0.35f + 0.65f * pulso));
                                est = "";
                                ew = 8;
                        }
                        p.texto(p.caber(titulo, b[2] - ew - 14),
                                        b[0] + 4, b[1] + 2, dec ? 0xFFEBC568 : 0xFFE4EDF3, true,
                                        0);
                        if (!est.isEmpty())
                                p.texto(est, b[0] + b[2] - 4, b[1] + 2,
                                                vivo ? 0xFFE58A80 : 0xFF8C9DAC, false, 2);
                        int y = b[1] + 11;
                        // A heat without rows shows the to-be-defined text centered and moves on
                        // to the next card.
                        if (bv.linhas().isEmpty()) {
                                p.texto(tx.t("torneio.chave.a_definir"), b[0] + b[2] / 2f, y + 2,
                                                0xFF5C6E7E, false, 1);
                                continue;
                        }
                        for (BateriaVista.BateriaLinha l : bv.linhas()) {
                                // The row loop stops before a row would cross the card's bottom
                                // edge, so long heats are cut rather than overflowing.
                                if (y + 10 > b[1] + b[3]) break;
                                // Only during a live heat is a row that is no longer alive greyed
                                // and struck through.
                                boolean caiu = vivo && !l.vivo();
                                String pts = String.valueOf(l.pontos());
                                int pw = p.largura(pts);
                                // Placed rows show their place, with place 1 highlighted. Unplaced
                                // survivors of a live heat get a small diamond instead, and other
                                // rows leave the column blank.
                                if (l.colocacao() > 0)
                                        p.texto(tx.t("torneio.baterias.lugar", l.colocacao()), b[0] + 4,
                                                        y + 1, l.colocacao() == 1 ? 0xFFEBC568 : 0xFF8C9DAC,
                                                        false, 0);
                                else if (vivo && l.vivo())
                                        p.losango(b[0] + 5, y + 2, 5, 0xFF92CBA8);
                                int nx = b[0] + 19;
                                // The name column starts 19 pixels in, leaving room for the place.
                                // The name is trimmed to leave the points width plus 8 pixels.
                                String n = p.caber(l.entrada().nome(), b[2] - 19 - pw - 8);
                                p.texto(n, nx, y + 1, caiu ? 0xFF5C6E7E
                                                : l.classificado() ? 0xFFEBC568 : 0xFFE4EDF3, false,
                                                0);
                                // The strike line uses the width of the trimmed name, so it never
                                // runs past what was drawn.
                                if (caiu) /* risca o nome de quem caiu */
                                        p.fill(nx, y + 5, nx + p.largura(n), y + 6,
                                                        Cores.alfa(0xFFE58A80, 0.55f));
                                // Points color priority is classified, then fallen, then the
                                // default.
                                p.texto(pts, b[0] + b[2] - 4, y + 1,
                                                l.classificado() ? 0xFFEBC568 : caiu ? 0xFF8C9DAC
                                                                : 0xFFE4EDF3, false, 2);
                                y += 10;
                        }
                }
        }

        /* ------------------------------------------------------------------
         * placa — o hall de campeões.
         * ------------------------------------------------------------------ */

        /**
         * Desenha a placa de campeões: título, regra fina e a lista do hall (edição, nome e
         * data); sem campeões, uma mensagem quebrada em linhas.
         */
        public static void placa(Pincel p, Textos tx, QuadroLayout.Placa R,
                                 java.util.List<CampeaoVista> hall, java.time.ZoneId zona) {
                // The title is centered and trimmed to the layout's title width.
                p.texto(p.caber(tx.t("torneio.placa.titulo"), R.titulo[2]),
                                R.W / 2f, R.titulo[1], 0xFF7A2410, false, 1);
                /* regra fina entre o título e a lista */
                p.fill(R.lista[0] + 6, R.lista[1] - 3, R.lista[0] + R.lista[2] - 6, R.lista[1] - 2,
                                Cores.alfa(0xFF5A4020, 0.6f));
                // A null or empty hall shows the empty message, wrapped to the list width by
                // TorneiosLayout.quebrar, one line every 10 pixels from 4 below the list top.
                if (hall == null || hall.isEmpty()) {
                        List<String> ls = com.dragonminez.champions.torneio.cliente.tela
                                        .TorneiosLayout.quebrar(p::largura,
                                                        tx.t("torneio.placa.vazio"), R.lista[2]);
                        for (int i = 0; i < ls.size(); i++)
                                p.texto(ls.get(i), R.W / 2f, R.lista[1] + 4 + 10 * i,
                                                0xFF5A4020, false, 1);
                        return;
                }
                // The hall is drawn in the order given, and entries beyond the layout's row count
                // are not shown.
                int n = Math.min(R.linhas, hall.size());
                for (int i = 0; i < n; i++) {
                        CampeaoVista c = hall.get(i);
                        int y = R.lista[1] + i * R.linha;
                        String ed = tx.t("torneio.ui.edicao", c.torneioId());
                        // The date is formatted for the given zone and the player's language.
                        String data = TorneioFormato.dia(c.quandoMs(), zona, tx.idioma());
                        int ew = p.largura(ed);
                        /* a data é desenhada em escala 0,8: a largura ocupada acompanha */
                        int dw = Math.round(p.largura(data) * 0.8f);
                        p.texto(ed, R.lista[0], y, TINTA_EDICAO, false,
                                        0);
                        /* a data à direita, em escala 0,8 */
                        p.textoEscala(data, R.lista[0] + R.lista[2], y + 1.5f, 0.8f,
                                        TINTA_DATA, false, 2);
                        // The name starts 4 pixels after the edition and is trimmed to the list
                        // width minus edition, date and 8 pixels. With a list 200 wide, ed 30 and
                        // dw 40, that leaves 122.
                        p.texto(p.caber(c.nome(), R.lista[2] - ew - dw - 8),
                                        R.lista[0] + ew + 4, y, TINTA, false, 0);
                        /* sublinha o nome da primeira linha até onde couber */
                        if (i == 0) {
                                // The underline of the first row reaches the name's full width or
                                // the trimmed space, whichever is smaller, so it never crosses
                                // into the date.
                                p.fill(R.lista[0] + ew + 4, y + 9,
                                                R.lista[0] + ew + 4
                                                                + Math.min(R.lista[2] - ew - dw - 8,
                                                                                p.largura(c.nome())),
                                                y + 10, Cores.alfa(0xFF7A2410, 0.5f));
                        }
                }
        }
}
