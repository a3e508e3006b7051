/*
 * Draws the ranked-mode screen into a Pincel and returns the clickable boxes (Alvo) laid out
 * during that same frame. desenhar reads the shared Vista state, draws the tab strip, then sends
 * control to the General, Table, Shop or Live page according to v.aba. Vista holds JSON snapshots
 * for status, table, current search and live view, plus selection, hover and confirmation fields.
 * Every helper appends an Alvo as it draws a clickable control, so a click must be tested against
 * the list from the latest frame. The JSON readers at the bottom return 0, false or "" instead of
 * throwing on missing or mistyped keys, so partial snapshots still render.
 */
package com.dragonminez.champions.ranqueada.cliente.desenho;

import com.dragonminez.champions.ranqueada.nucleo.Elo;
import com.dragonminez.champions.torneio.cliente.desenho.ArteTorneio;
import com.dragonminez.champions.torneio.cliente.desenho.Cores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** Pinta as abas da ranqueada: Geral, Ao vivo, Tabela e Loja. */
public final class RanqTabPintor {

    /**
     * Only static drawing helpers live here, so instances are never created.
     */
    private RanqTabPintor() {}

    /** Área útil: 22px de margem nas laterais. */
    public static final int X0 = 22;

    // layout é fixo: abas na faixa de 56..71, conteúdo a partir de 76

    /** Um alvo clicável: id e caixa. */
    public record Alvo(String id, int x, int y, int w, int h) {
        /**
         * Half-open test: a point on x + w or y + h is outside, so neighbouring boxes never both
         * match. For example, an Alvo at x = 22, w = 40 matches px from 22 up to but not including
         * 62.
         */
        public boolean em(double px, double py) {
            return px >= x && px < x + w && py >= y && py < y + h;
        }
    }

    /**
     * Mutable screen state shared with the caller. Its fields are public and are read directly by
     * the drawing methods in this class.
     */
    public static final class Vista {
        /**
         * Main status snapshot. Keys read here include filas, arenas, temporada, plateia, portao,
         * semFilaAte, grupo, lider, ficha, louros and loja. desenhar shows only the loading panel
         * until "filas" is present.
         */
        public JsonObject estado = new JsonObject();
        /**
         * Table page data, read by tabela and recordes: linhas, eu, pagina, paginas, total,
         * filtro, recordes and the cutoff fields.
         */
        public JsonObject tabela = new JsonObject();
        /**
         * The player's current search (em, fila, desde, pausa, calma, distante, buscando, espera).
         * botaoFila compares its "fila" with the selected side. Per-queue statistics come from
         * estado.filas instead.
         */
        public JsonObject fila = new JsonObject();
        /**
         * When non-null, botaoFila draws the Accept button ahead of every other queue state. Null
         * means no match is pending.
         */
        public JsonObject encontrada;
        /** Fila selecionada: 0 Solo, 1 Times. Começa em Solo. */
        public int filaSel;
        /** geral | tabela | loja | aovivo. "aovivo" só vale com a Plateia aberta. */
        public String aba = "geral";
        /** todos | meu_universo | meu_cla */
        public String filtro = "todos";
        /** Relógio do cliente, em ms. */
        public long agora;
        public long relogio;
        /**
         * While true, desenhar draws the tabs and a loading panel, and skips every page.
         */
        public boolean carregando;
        /** Id do alvo sob o mouse, ou "" quando nada está aceso. */
        public String sobre = "";
        /** O quanto o alvo sob o mouse está aceso, de 0 a 1. */
        public float acesoSobre;
        /** Id da compra à espera do segundo clique, ou "". */
        public String confirmando = "";
        /** Nome do jogador, mostrado na prévia dos títulos da loja. */
        public String nome = "";
        /** Estado da aba Ao vivo. */
        public JsonObject aoVivo = new JsonObject();
        public boolean aoVivoCarregando;

        /**
         * Live-list scroll offset in whole steps. rolarAoVivo keeps it between 0 and
         * rolagemAoVivoMax.
         */
        public int rolagemAoVivo;
        public int rolagemAoVivoMax;

        /**
         * The wheel moves the offset by exactly one step: dy < 0 adds one and any other dy
         * subtracts one. The result is clamped, and a negative max counts as 0. Returns false when
         * clamping left the value unchanged. Example: max = 3, offset 3, dy = -1 gives min(3, 4) =
         * 3, so the method returns false.
         */
        public boolean rolarAoVivo(double dy) {
            int antes = rolagemAoVivo;
            rolagemAoVivo = Math.max(
                    0, Math.min(Math.max(0, rolagemAoVivoMax), rolagemAoVivo + (dy < 0 ? 1 : -1)));
            return rolagemAoVivo != antes;
        }
        public long entrando;
        public long entrandoAte;
    }

    /** A Plateia está aberta? */
    static boolean plateiaAberta(Vista v) {
        // A "plateia" value that is not a JSON object is treated as closed instead of being read
        // as an object.
        JsonObject pl = v.estado.has("plateia") && v.estado.get("plateia").isJsonObject()
                ? v.estado.getAsJsonObject("plateia") : null;
        return pl != null && bool(pl, "aberta");
    }

    /**
     * Fixed vertical layout: the tab row starts at TOPO and its plates are 15 px tall, ending at
     * 71. Page content starts at CONTEUDO, 5 px lower.
     */
    public static final int CONTEUDO = 76;
    public static final int TOPO = 56;

    /**
     * Builds a fresh target list on each call. mx and my are mouse coordinates, used for row hover
     * in the history and table lists.
     */
    public static List<Alvo> desenhar(Pincel p, Textos tx, Vista v, int larg, int alt, int mx, int my) {
        List<Alvo> alvos = new ArrayList<>();
        int x0 = X0;
        // Pages receive cw - x0 as their width, which leaves a 22 px margin on both sides.
        // Example: larg = 400 gives cw = 378, so content spans from x = 22 to x = 378, a width of
        // 356.
        int cw = larg - x0;
        // Content height: the full height minus the content top, minus 42 px kept free below.
        int ch = alt - 42 - CONTEUDO;

        abas(p, tx, v, alvos, larg);

        // Without "filas" the first snapshot has not arrived. The tabs are still drawn and
        // clickable, but the page is replaced by a loading note.
        if (v.carregando || !v.estado.has("filas")) {
            RanqArte.painel(p, x0, CONTEUDO, cw - x0, 40, 0xFFE8C35A);
            p.texto(tx.t("ranqueada.ui.carregando"), x0 + 12, CONTEUDO + 16,
                    0xFF8C9DAC, false, 0);
            return alvos;
        }
        // Any unknown aba value reaches the default branch and shows General.
        switch (v.aba) {
            case "tabela" -> tabela(p, tx, v, alvos, x0, CONTEUDO, cw - x0, ch, mx, my);
            case "loja" -> loja(p, tx, v, alvos, x0, CONTEUDO, cw - x0, ch);
            // The guard is repeated here because aba can still hold "aovivo" after the Plateia
            // closes. In that case General is drawn instead.
            case "aovivo" -> {
                if (plateiaAberta(v))
                    RanqAoVivoPintor.pagina(p, tx, v, alvos, x0, CONTEUDO, cw - x0, ch, mx, my);
                else
                    geral(p, tx, v, alvos, cw, ch, mx, my);
            }
            default -> geral(p, tx, v, alvos, cw, ch, mx, my);
        }
        return alvos;
    }

    // ===== Abas =====

    private static void abas(Pincel p, Textos tx, Vista v, List<Alvo> alvos, int larg) {
        // The Live tab sits second, and only while the Plateia is open. Otherwise three tabs are
        // drawn.
        String[] nomes = plateiaAberta(v)
                ? new String[]{"geral", "aovivo", "tabela", "loja"}
                : new String[]{"geral", "tabela", "loja"};
        // Sem o quadro, cair da aba Ao vivo volta para Geral.
        String ativa = "aovivo".equals(v.aba) && !plateiaAberta(v) ? "geral" : v.aba;
        int x = X0;
        int y = TOPO;
        for (String nome : nomes) {
            String rotulo = tx.t("ranqueada.ui.aba." + nome);

            // A aba "Ao vivo" pisca se houver luta rolando na Plateia
            boolean ehAoVivo = nome.equals("aovivo");
            // Number of live fights, from RanqAoVivoPintor. It stays 0 for every other tab.
            long noAr = ehAoVivo ? RanqAoVivoPintor.noAr(v) : 0L; // Conta lutas no ar

            // A aba Ao vivo reserva espaço para o losango e o contador
            int largExtra = ehAoVivo ? (noAr > 0L ? 10 + 8 + p.largura(Long.toString(noAr)) : 10) : 0;
            // The 16 px adds 8 px of padding on each side of the label.
            int aw = p.largura(rotulo) + 16 + largExtra;

            boolean sel = nome.equals(ativa);
            // Only the tab whose id matches v.sobre gets the hover blend amount. All other tabs
            // use 0.
            float ac = ("aba:" + nome).equals(v.sobre) ? v.acesoSobre : 0f;
            // Aba ativa com barra dourada embaixo.

            p.plate(x, y, aw, 15, 3, sel ? 0xF02E2A1C : Cores.mix(0xC0131F2A, 0xE01B2B3A, ac));
            // The gold underline covers the bottom 2 px of the 15 px plate, inset 3 px on the left
            // and 4 px on the right.
            if (sel) p.fill(x + 3, y + 13, x + aw - 4, y + 15, 0xFFE8C35A);

            if (ehAoVivo) {
                // tic swings between 0 and 1 with a 1400 ms period, driven by p.agoraMs().
                float tic = (float) (0.5 + 0.5
                        * Math.sin(p.agoraMs() / 1400.0 * Math.PI * 2.0));

                // The diamond sits 8 px into the tab, and the label starts 9 px to its right.
                int cx = x + 8;

                // O halo só acende com luta no ar
                if (noAr > 0L)
                    p.halo(cx + 2.5f, y + 7.5f, 5f, 5f, 0xFFE58A80, 0.18f + 0.22f * tic);

                // With live fights, the diamond pulses red with alpha between 0.45 and 1.
                // Otherwise it is a fixed grey.
                p.losango(cx, y + 5, 5, noAr > 0L
                        ? Cores.alfa(0xFFE58A80, 0.45f + 0.55f * tic) : 0xFF5C6E7E);

                p.texto(rotulo, cx + 9, y + 4, sel ? Cores.clarear(0xFFE8C35A, 0.2f) : 0xFFE4EDF3,
                        false, 0);

                // Contador de lutas
                if (noAr > 0L) {
                    String num = Long.toString(noAr);

                    // The badge is 4 px wider than the number and starts 4 px after the label. The
                    // number is centred inside it.
                    int llLarg = p.largura(num) + 4;
                    int llx = cx + 9 + p.largura(rotulo) + 4;
                    p.plate(llx, y + 3, llLarg, 9, 2, 0xFF2A1416);
                    p.texto(num, llx + llLarg / 2f, y + 4, 0xFFE58A80, false, 1);
                }
            } else {
                p.texto(rotulo, x + aw / 2f, y + 4,
                        sel ? Cores.clarear(0xFFE8C35A, 0.2f) : 0xFFE4EDF3, false, 1);
            }

            // Each tab's target uses the id "aba:<name>" and the same box as its plate.
            alvos.add(new Alvo("aba:" + nome, x, y, aw, 15));
            // Tabs are laid out left to right with a 4 px gap between them.
            x += aw + 4;
        }
        // Temporada e dias restantes, à direita.
        JsonObject t = v.estado.has("temporada")
                ? v.estado.getAsJsonObject("temporada") : new JsonObject();
        // The season line is drawn only when the status carries a season number "n".
        if (t.has("n")) {
            long dias = num(t, "dias");
            // When dias is zero or negative, the "ends today" key is used. Both keys receive n and
            // dias as arguments.
            String txt = tx.t(dias <= 0 ? "ranqueada.ui.temporada_hoje" : "ranqueada.ui.temporada",
                    num(t, "n"), dias);
            // Right edge of the season text, placed at larg - X0. The text is clipped to the room
            // between the last tab and that edge, minus 12 px. Math.max keeps the width at 0 or
            // more when the tabs already overflow.
            int direita = larg - X0;
            p.texto(p.caber(txt, Math.max(0, direita - x - 12)),
                    direita, y + 4, 0xFF8C9DAC, false, 2);
        }
    }

    // ===== Geral =====

    private static void geral(Pincel p, Textos tx, Vista v, List<Alvo> alvos, int cw, int ch, int mx, int my) {

        int x0 = X0;
        int y0 = CONTEUDO;
        // meio is the space left for the three columns after two 8 px gaps. Example: cw = 378
        // gives meio = 340, wVoce = round(122.4) = 122, wLutas = 102 and wLiga = 116. That puts bx
        // at 152 and cx at 262, and the last column ends at 378.
        int meio = cw - x0 - 16;
        int wVoce = Math.round(meio * 0.36f);
        int wLutas = Math.round(meio * 0.30f);
        // The third column takes whatever remains, so rounding the first two can never leave a gap
        // or overflow the right edge.
        int wLiga = meio - wVoce - wLutas;
        int ax = x0;
        int bx = ax + wVoce + 8;
        int cx = bx + wLutas + 8;
        int ah = ch;
        // The selected queue's statistics object, shared by all three columns.
        JsonObject f = fila(v);
        voce(p, tx, v, alvos, f, ax, y0, wVoce, ah);
        lutas(p, tx, v, f, bx, y0, wLutas, ah, mx, my);
        liga(p, tx, v, alvos, f, cx, y0, wLiga, ah);
    }

    /** Fila selecionada, ou um objeto vazio. */
    static JsonObject fila(Vista v) {
        // An out-of-range filaSel or a missing "filas" yields an empty object, so every later read
        // returns 0, false or "".
        JsonArray filas = v.estado.has("filas") ? v.estado.getAsJsonArray("filas") : new JsonArray();
        return filas.size() > v.filaSel ? filas.get(v.filaSel).getAsJsonObject() : new JsonObject();
    }


    /** Coluna 1: você na fila escolhida. */
    private static void voce(Pincel p, Textos tx, Vista v, List<Alvo> alvos, JsonObject f,
                             int ax, int ay, int aw, int ah) {
        // Column 1: the queue selector, the tier emblem, progress, streaks and record, with the
        // queue button pinned to the bottom.
        RanqArte.painel(p, ax, ay, aw, ah, 0xFFE8C35A);
        int ox = ax + 8;
        int ow = aw - 16;

        // Seletor das duas filas no topo.
        RanqArte.tituloColuna(p, ox, ay + 6, ow, tx.t("ranqueada.ui.voce"), "", 0xFFE8C35A);
        int ty = ay + 22;
        // Two selector buttons split the width evenly, with a 4 px gap between them.
        int lw = (ow - 4) / 2;
        for (int i = 0; i < 2; i++) {
            String lado = i == 0 ? "solo" : "times";
            int bx = ox + i * (lw + 4);
            boolean sel = v.filaSel == i;
            float ac = ("fila:" + lado).equals(v.sobre) ? v.acesoSobre : 0f;
            p.plate(bx, ty, lw, 20, 3, sel ? 0xF02E2A1C : Cores.mix(0xC0131F2A, 0xE01B2B3A, ac));
            if (sel) p.fill(bx + 3, ty + 18, bx + lw - 4, ty + 20, 0xFFE8C35A);
            p.texto(tx.t("ranqueada.fila." + lado).toUpperCase(Locale.ROOT), bx + lw / 2f, ty + 3,
                    sel ? Cores.clarear(0xFFE8C35A, 0.25f) : 0xFFE4EDF3, false, 1);
            // Sem arena de trio, Times usa o subtítulo de duplas.
            JsonObject arenas = v.estado.has("arenas")
                    ? v.estado.getAsJsonObject("arenas") : new JsonObject();
            // Times shows the duo subtitle when the arenas object lacks a true "tres". Solo always
            // uses its own subtitle.
            String sub = i == 1 && !bool(arenas, "tres")
                    ? tx.t("ranqueada.ui.fila.times_sub_dois")
                    : tx.t("ranqueada.ui.fila." + lado + "_sub");
            p.textoEscala(sub, bx + lw / 2f, ty + 12, 0.75f, 0xFF8C9DAC, false, 1);

            // Selector targets are "fila:solo" and "fila:times". The table page uses separate
            // "tfila:" ids.
            alvos.add(new Alvo("fila:" + lado, bx, ty, lw, 20));
        }

        boolean colocado = bool(f, "colocado");
        int degrau = (int) num(f, "degrau");
        int pdl = (int) num(f, "pdl");
        // Clamped to at least 1, so a zero or missing porDivisao never reaches RanqArte.fracao or
        // the "pdl/pd" text as 0.
        int pd = Math.max(1, (int) num(f, "porDivisao"));
        boolean cel = bool(f, "celestial");
        JsonObject pr = f.has("prova") ? f.getAsJsonObject("prova") : new JsonObject();

        // Estimated height of the text lines below the emblem. A placed player needs 47, or 57
        // with the decay line, and an unplaced player needs 45. The two checks below each add 12
        // px for the proof line and for the streak or protection line.
        int emblem = colocado
                ? 47 + (bool(f, "decai") ? 10 : 0) : 45;
        if (bool(pr, "ativa")) emblem += 12;
        if (num(f, "sequencia") >= 2 || num(f, "protecao") > 0) emblem += 12;

        // Emblem size is whatever height remains after the selector, 84 px of other content and
        // the emblem estimate, clamped to 40–80. Example: ah = 300, offset 22, estimate 47 gives
        // 147, clamped to 80. With ah = 200 and estimate 71 the result is 23, raised to 40.
        int esp = Math.max(40, Math.min(80, ah - (ty - ay) - 84 - emblem));
        float ecx = ax + aw / 2f;
        // The emblem centre sits 28 px below the selector top: past the 20 px buttons, an 8 px
        // gap, then half the emblem.
        float ecy = ty + 28 + esp / 2f;
        if (colocado) {
            RanqArte.emblema(p, ecx, ecy, esp, degrau, cel, 1f, v.relogio);
            // Celestial emblems carry no division number. Other tiers get it in the lower-right
            // corner, sized at 0.36 of the emblem.
            if (!cel) {
                // Número da divisão no canto do emblema.
                RanqArte.divisao(p, ecx + esp * 0.28f, ecy + esp * 0.18f, esp * 0.36f,
                        Elo.divisaoDoDegrau(degrau));
            }
        } else {
            // An unplaced player sees a faint bronze emblem at 0.28 alpha in place of a tier
            // emblem.
            p.halo(ecx, ecy, esp * 0.6f, esp * 0.6f, 0xFF8C9DAC, 0.12f);
            p.comAlfa(0.28f, () -> p.imagem(Elo.BRONZE.textura(),
                    ecx - esp / 2f, ecy - esp / 2f, esp, esp, 0xFF8C9DAC));
        }

        // yy is the text cursor, starting 4 px below the emblem. Each block below draws at yy and
        // then advances it.
        int yy = (int) (ecy + esp / 2f + 4);

        if (colocado) {
            Elo elo = RanqArte.elo(degrau, cel);
            String nome = RanqArte.nomeElo(tx, degrau, cel).toUpperCase(Locale.ROOT);
            // The tier name is drawn at title scale 1.5 when that fits the column, and at 1
            // otherwise.
            float esc = p.larguraTitulo(nome, 1.5f) <= ow ? 1.5f : 1f;
            float nw = p.larguraTitulo(nome, esc);
            p.titulo(nome, ecx - nw / 2f, yy, esc, elo.cor(), 1f, Cores.escurecer(elo.cor(), 0.55f) & 0xFFFFFF);
            // Advance by the title's scaled height plus 4 px. At 1.5 that is round(13.5) = 14,
            // then 18 in total.
            yy += Math.round(9 * esc) + 4;

            // The bar fill comes from RanqArte.fracao using degrau, pdl, division size and cutoff.
            // The same value is passed for both fill arguments.
            float fr = RanqArte.fracao(degrau, pdl, pd, (int) num(f, "corte"));
            RanqArte.barra(p, ox, yy, ow, 7, fr, fr, elo.cor());
            yy += 9;
            // From degrau 29 up the points text shows only pdl. Below that it shows pdl out of pd.
            String pdTxt = degrau >= 29
                    ? tx.t("ranqueada.ui.pdl_astral", pdl) : tx.t("ranqueada.ui.pdl", pdl, pd);
            p.texto(pdTxt, ox, yy, 0xFFE4EDF3, false, 0);
            // Do degrau 29 em diante, sem Celestial: mostra a meta do corte.
            if (degrau >= 29 && !cel) {
                p.texto(p.caber(tx.t("ranqueada.ui.corte_meta", num(f, "corte")),
                        ow - p.largura(pdTxt) - 6), ox + ow, yy, 0xFF8C9DAC, false, 2);
            }
            yy += 12;
        } else {
            String posTxt = tx.t("ranqueada.ui.colocacao",
                    num(f, "colocacao"), num(f, "colocacaoTotal"));
            p.titulo(posTxt, ecx - p.larguraTitulo(posTxt, 1f) / 2f, yy, 1f, 0xFFE8C35A, 1f, 0);
            yy += 12;
            int total = (int) num(f, "colocacaoTotal");
            // The dot row is centred by starting half of total × 9 px left of the centre. This
            // assumes 9 px per placement match.
            RanqArte.pontosColocacao(p, Math.round(ecx - total * 9 / 2f), yy,
                    (int) num(f, "colocacao"), total, 0xFFE8C35A);
            yy += 11;
            // Dica das partidas de colocação restantes, em até duas linhas.
            List<String> lq = quebrar(p, tx.t("ranqueada.ui.colocacao_dica",
                    Math.max(0, total - num(f, "colocacao"))), ow);
            for (int i = 0; i < Math.min(2, lq.size()); i++) {
                p.texto(i == 1 && lq.size() > 2
                                ? p.caber(lq.get(1) + " " + lq.get(2), ow) : lq.get(i),
                        ecx, yy, 0xFF8C9DAC, false, 1);
                yy += 10;
            }
            yy += 2;
        }
        int seq = (int) num(f, "sequencia");
        JsonObject prova = f.has("prova") ? f.getAsJsonObject("prova") : new JsonObject();
        if (bool(prova, "ativa")) {
            // The proof targets the tier of degrau + 1, capped at degrau 29.
            Elo alvo = Elo.doDegrau(Math.min(29, degrau + 1));
            p.texto(tx.t("ranqueada.ui.prova", RanqArte.nomeEloSo(tx, alvo)), ox, yy,
                    alvo.cor(), true, 0);
            // The proof dots take 10 px per match and are right-aligned against the column edge.
            int pw = (int) num(prova, "partidas") * 10;
            RanqArte.pontosProva(p, ox + ow - pw + 3, yy, (int) num(prova, "v"),
                    (int) num(prova, "d"), (int) num(prova, "partidas"));
            yy += 12;
        }

        // A streak of 2 or more takes precedence over protection. The flame intensity is seq / 5,
        // capped at 1, and the text turns orange from 5 wins.
        if (seq >= 2) {
            RanqArte.chama(p, ox + 5, yy + 9, 12, Math.min(1f, seq / 5f), v.relogio);
            p.texto(tx.t("ranqueada.ui.sequencia", seq), ox + 13, yy + 1, seq >= 5 ? 0xFFFFB347 : 0xFFE4EDF3, false, 0);
            yy += 12;
        } else if (num(f, "protecao") > 0) {
            p.texto(tx.t("ranqueada.ui.protecao", num(f, "protecao")), ox, yy, 0xFF94CFE2, false, 0);
            yy += 12;
        }

        if (colocado) {
            long j = num(f, "vitorias");
            long d = num(f, "derrotas");
            // Win rate is rounded to whole percent. With no games it is 0, which avoids dividing
            // by zero. Example: 7 wins and 3 losses give round(70.0) = 70.
            long tx2 = j + d == 0 ? 0 : Math.round(j * 100.0 / (j + d));
            p.texto(tx.t("ranqueada.ui.estatisticas", j, d, tx2),
                    ox, yy, 0xFF8C9DAC, false, 0);
            long pos = num(f, "pos");
            // The ladder position is shown only when it is positive, right-aligned on the same
            // line as the record.
            if (pos > 0) {
                p.texto(tx.t("ranqueada.ui.posicao", RanqArte.num(tx, pos), RanqArte.num(tx, num(f, "total"))),
                        ox + ow, yy, 0xFFE8C35A, false, 2);
            }
            // With decay active, the reserve line goes 10 px below the record line.
            if (bool(f, "decai")) {
                yy += 10;
                p.texto(tx.t("ranqueada.ui.reserva", num(f, "reserva")),
                        ox, yy, 0xFF8C9DAC, false, 0);
            }
        }

        // Botão Buscar preso ao pé.
        botaoFila(p, tx, v, alvos, ox, ay + ah - 44, ow);
    }

    /** Botão da fila (buscar, aceitar ou cancelar) e, abaixo dele, a legenda
     *  com o bloqueio ou o estado da busca. */
    private static void botaoFila(Pincel p, Textos tx, Vista v, List<Alvo> alvos,
                                  int ox, int y, int ow) {

        // Exactly one state is chosen, in this order: match found, gate, flee penalty, no arena,
        // searching this queue, searching another queue, idle. Disabled states add no Alvo, so
        // they cannot be clicked.
        JsonObject e = v.estado;
        String lado = v.filaSel == 0 ? "solo" : "times";
        // This is the current search (v.fila), not the selected queue's statistics, which fila(v)
        // returns.
        JsonObject f = v.fila;

        // minha means a search is active and its "fila" name equals the selected side.
        boolean minha = bool(f, "em") && lado.equals(str(f, "fila"));
        boolean outra = bool(f, "em") && !minha;
        String portao = str(e, "portao");
        // Remaining penalty in ms, measured against the client clock. It is 0 or negative when
        // semFilaAte is missing or already passed.
        long fuga = num(e, "semFilaAte") - v.agora;

        JsonObject arenas = e.has("arenas") ? e.getAsJsonObject("arenas") : new JsonObject();

        // Times counts as available when either the duo or the trio arena is present.
        boolean disponivel = v.filaSel == 0 ? bool(arenas, "solo") : bool(arenas, "dois") || bool(arenas, "tres");

        // Box as {x, y, w, h}, 24 px tall. The last argument to ArteTorneio.botao changes with the
        // state: 0 active, 1 secondary, 2 disabled, 3 cancel or confirm.
        int[] r = {ox, y, ow, 24};
        float acesoBuscar = "buscar".equals(v.sobre) ? v.acesoSobre : 0f;
        String info;

        // A pending match replaces every other state, even an active gate or penalty.
        if (v.encontrada != null) {

            ArteTorneio.botao(p, r, tx.t("ranqueada.ui.aceitar"), acesoBuscar, 0);
            alvos.add(new Alvo("aceitar", r[0], r[1], r[2], r[3]));
            info = tx.t("ranqueada.ui.encontrada");

        } else if (!portao.isEmpty()) {

            // Gate text: "saga" embeds the translated saga name, "conta" passes days and hours,
            // and any other gate looks up a key named after itself.
            ArteTorneio.botao(p, r, tx.t("ranqueada.ui.buscar"), 0f, 2);
            info = portao.equals("saga") ? tx.t("ranqueada.ui.portao.saga",
                    tx.t("dmz.saga." + str(e, "portaoSaga"))) : portao.equals("conta")
                    ? tx.t("ranqueada.ui.portao.conta",
                    num(e, "portaoDias"), num(e, "portaoHoras"))
                    : tx.t("ranqueada.ui.portao." + portao);
        } else if (fuga > 0 && !minha) {

            // The penalty blocks only new searches. A player already searching this queue falls
            // through to the cancel branch.
            ArteTorneio.botao(p, r, tx.t("ranqueada.ui.buscar"), 0f, 2);
            info = tx.t("ranqueada.ui.fuga", RanqArte.relogio(fuga));
        } else if (!disponivel && !minha) {

            ArteTorneio.botao(p, r, tx.t("ranqueada.ui.buscar"), 0f, 2);
            info = tx.t("ranqueada.ui.sem_arena");
        } else if (minha) {

            // The cancel button shows elapsed search time, computed as client now minus "desde".
            long desde = num(f, "desde");
            String pausa = str(f, "pausa");

            String rel = RanqArte.relogio(v.agora - desde);

            // Halo pulsante enquanto busca
            float tic = (float) (0.5 + 0.5 * Math.sin(v.relogio / 260.0));
            p.halo(ox + ow / 2f, y + 12, ow * 0.55f, 16, pausa.isEmpty() ? 0xFFE8C35A : 0xFFE9B35C,
                    0.10f + 0.10f * tic);

            ArteTorneio.botao(p, r, tx.t("ranqueada.ui.cancelar_relogio", rel), acesoBuscar, 3);
            alvos.add(new Alvo("cancelar", r[0], r[1], r[2], r[3]));

            // A pause reason is looked up through tx.ou, so an unknown reason is shown as its raw
            // text.
            info = pausa.isEmpty() ? tx.t("ranqueada.ui.buscando_sub",
                    num(f, "buscando"), esperaTexto(tx, num(f, "espera")))
                            : tx.t("ranqueada.ui.pausada", tx.ou("ranqueada.pausa." + pausa, pausa));

            // Opção "distante": só depois da calma e fora da pausa.
            long calma = num(f, "calma");
            // The "distant" option appears 16 px above the main button only when the search is not
            // paused, not already distant, and the calm time is set and reached.
            if (pausa.isEmpty() && !bool(f, "distante") && calma > 0 && v.agora >= calma) {
                int[] rd = {ox, y - 16, ow, 14};
                ArteTorneio.botao(p, rd, tx.t("ranqueada.ui.distante"),
                        "distante".equals(v.sobre) ? v.acesoSobre : 0f, 1);
                alvos.add(new Alvo("distante", rd[0], rd[1], rd[2], rd[3]));
            }
        } else if (outra) {

            // Searching in the other queue disables Search here and names that queue in the
            // caption.
            ArteTorneio.botao(p, r, tx.t("ranqueada.ui.buscar"), 0f, 2);
            info = tx.t("ranqueada.ui.outra_fila", tx.t("ranqueada.fila." + str(f, "fila")));
        } else {

            // The idle caption uses the selected queue's statistics, not the current-search
            // object.
            JsonObject fla = fila(v);
            ArteTorneio.botao(p, r, tx.t("ranqueada.ui.buscar"), acesoBuscar, 0);
            alvos.add(new Alvo("buscar", r[0], r[1], r[2], r[3]));

            info = tx.t("ranqueada.ui.na_fila", num(fla, "buscando"),
                    esperaTexto(tx, num(fla, "espera")));
            // Em grupo na fila de Times, a legenda fala do grupo.
            JsonArray grupo = e.has("grupo") ? e.getAsJsonArray("grupo") : new JsonArray();
            // On Times with a party of two or more, a party caption replaces the queue caption.
            if (v.filaSel == 1 && grupo.size() > 1) {
                info = tx.t(bool(e, "lider") ? "ranqueada.ui.grupo" : "ranqueada.ui.grupo_lider", grupo.size());
            }
        }
        // The caption sits 28 px below the button top, which is 4 px under its 24 px height.
        legenda(p, info, ox + ow / 2f, y + 28, ow, 0xFF8C9DAC);
    }

    /** Uma linha de prosa sob o botão, encolhida ou cortada conforme a largura. */
    static void legenda(Pincel p, String txt, float cx, int y, int ow, int cor) {
        if (p.largura(txt) <= ow) {
            p.texto(txt, cx, y, cor, false, 1);
            return;
        }
        // 'texto' já é escala 1, então a largura útil em escala .75 é ow/.75.
        if (p.largura(txt) * 0.75f <= ow) {
            p.textoEscala(txt, cx, y + 1, 0.75f, cor, false, 1);
            return;
        }
        // Wrapping measures unscaled widths, so the limit is ow / 0.75 to match text drawn at
        // 0.75.
        List<String> lq = quebrar(p, txt, (int) (ow / 0.75f));
        for (int i = 0; i < Math.min(2, lq.size()); i++) {
            // Any wrapped lines past the second are joined into the second line and clipped.
            p.textoEscala(i == 1 && lq.size() > 2
                            ? p.caber(String.join(" ", lq.subList(1, lq.size())), (int) (ow / 0.75f))
                            : lq.get(i), cx, y - 1 + i * 7, 0.75f, cor, false, 1);
        }
    }

    /**
     * s is in seconds. Zero or less picks the "new queue" key. Otherwise the estimate is "~"
     * followed by RanqArte.relogio of s × 1000. Example: s = 90 formats 90000 ms.
     */
    static String esperaTexto(Textos tx, long s) {
        return s <= 0 ? tx.t("ranqueada.ui.espera_nova") : "~" + RanqArte.relogio(s * 1000);
    }


    /** Coluna 2: histórico das últimas partidas, com os rivais no pé. */
    private static void lutas(Pincel p, Textos tx, Vista v, JsonObject f, int ax, int ay,
                              int aw, int ah, int mx, int my) {
        // Column 2: one row per past match, a rivals footer, and a breakdown tooltip for the
        // hovered row.
        RanqArte.painel(p, ax, ay, aw, ah, 0xFFE8C35A);
        int ox = ax + 8;
        int ow = aw - 16;
        RanqArte.tituloColuna(p, ox, ay + 6, ow, tx.t("ranqueada.ui.lutas"),
                tx.t("ranqueada.ui.ultimas"), 0xFFE8C35A);

        JsonArray hist = f.has("historico") ? f.getAsJsonArray("historico") : new JsonArray();
        JsonArray rivais = f.has("rivais") ? f.getAsJsonArray("rivais") : new JsonArray();
        // Footer height: 16 px for the heading and rule, plus 12 px per rival. It is 0 when there
        // are no rivals.
        int pe = rivais.isEmpty() ? 0 : 16 + rivais.size() * 12;
        int lin = 22;
        // Row height targets about ten rows in the space above the footer, clamped to 14–19 px.
        // Example: ah = 300 and pe = 40 give 232 / 10 = 23, clamped to 19.
        int lh = Math.max(14, Math.min(19, (ah - 28 - pe) / 10));

        if (hist.isEmpty()) {
            p.texto(p.caber(tx.t("ranqueada.ui.sem_lutas"), ow), ox, ay + lin + 4, 0xFF8C9DAC, false, 0);
        }
        JsonObject focado = null;
        int focadoY = 0;
        // Rows stop before the next one would cross 6 px above the footer, so extra history
        // entries are not drawn.
        for (int i = 0; i < hist.size() && ay + lin + lh <= ay + ah - 6 - pe; i++, lin += lh) {

            JsonObject p2 = hist.get(i).getAsJsonObject();
            boolean vit = "v".equals(str(p2, "r"));
            long delta = num(p2, "delta");

            // Hover excludes the 2 px gap under each row, matching the drawn plate.
            boolean sobre = mx >= ox && mx < ox + ow && my >= ay + lin && my < ay + lin + lh - 2;

            // Painel da linha.
            p.plate(ox, ay + lin, ow, lh - 2, 2, sobre ? 0xD01D2D3C : 0x90131F2A);
            // A 2 px strip on the left edge marks a win in green or a loss in red.
            p.fill(ox, ay + lin + 1, ox + 2, ay + lin + lh - 3, vit ? 0xFF7FD69A : 0xFFE5806F);

            // Resultado por extenso, só se couber.
            String res = tx.t(vit ? "ranqueada.ui.vitoria" : "ranqueada.ui.derrota");
            // The result word is drawn only when the column is at least 210 px wide. Otherwise the
            // emblem moves to the row start.
            boolean cabe = ow >= 210;
            if (cabe) {
                // Vertical centring of 8 px text inside the row plate, which is lh - 2 px tall.
                p.texto(res, ox + 6, ay + lin + (lh - 2 - 8) / 2 + 1, vit ? 0xFF7FD69A : 0xFFE5806F, false, 0);
            }
            // Positive deltas get a "+" sign. A zero delta is drawn as "0" in grey.
            String dTxt = (delta > 0 ? "+" : "") + delta;
            p.texto(dTxt, ox + ow - 4, ay + lin + (lh - 2 - 8) / 2 + 1,
                    delta > 0 ? 0xFF7FD69A : delta < 0 ? 0xFFE5806F : 0xFF5C6E7E, false, 2);

            // Emblema do oponente, na altura da linha.
            int esc = cabe ? ox + 6 + p.largura(res) + 5 : ox + 6;
            int esp = lh - 6;
            RanqArte.emblemaPequeno(p, esc, ay + lin + 1, esp,
                    (int) num(p2, "opDegrau"), bool(p2, "opCel"));

            // Adversário, encaixado entre o emblema e o delta.
            int segIni = esc + esp + 3;
            int segFim = ox + ow - 4 - p.largura(dTxt) - 4;
            int segLar = segFim - segIni;
            String marca = (bool(p2, "rival") ? tx.t("ranqueada.ui.rival") + " " : "")
                    + (bool(p2, "zebra") ? tx.t("ranqueada.ui.zebra") : "");
            // The rival and upset tags are measured at 0.75 scale, plus 4 px. Their width is taken
            // off the name's space.
            int marcaL = marca.isBlank() ? 0 : Math.round(p.largura(marca.trim()) * 0.75f) + 4;
            p.texto(p.caber(str(p2, "op"), Math.max(0, segLar - marcaL)),
                    segIni, ay + lin + (lh - 2 - 8) / 2 + 1, 0xFFE4EDF3, false, 0);
            // Tags are drawn only if the segment keeps 10 px beyond them. Otherwise only the name
            // shows.
            if (marcaL > 0 && segLar > marcaL + 10) {
                p.textoEscala(marca.trim(), segIni + segLar - marcaL + 2,
                        ay + lin + (lh - 2 - 6) / 2f + 1, 0.75f, 0xFFE8C35A, false, 0);
            }

            // The hovered row is remembered and its tooltip drawn after everything else, so later
            // rows and the footer cannot cover it.
            if (sobre) {
                focado = p2;
                focadoY = ay + lin;
            }
        }

        // Rivais do confronto direto.
        if (!rivais.isEmpty()) {
            // The rivals footer is anchored at the panel bottom minus its own height.
            int ry = ay + ah - pe;
            p.texto(tx.t("ranqueada.ui.rivais"), ox, ry, 0xFF8C9DAC, false, 0);
            p.fill(ox, ry + 10, ox + ow, ry + 11, Cores.alfa(0xFF2A3E50, 0.9f));
            ry += 14;
            for (JsonElement el : rivais) {
                JsonObject riv = el.getAsJsonObject();
                // Rival emblems are always drawn as non-celestial, at 9 px.
                RanqArte.emblemaPequeno(p, ox, ry, 9, (int) num(riv, "degrau"), false);
                String conf = tx.t("ranqueada.ui.rival_placar", num(riv, "v"), num(riv, "d"));
                p.texto(p.caber(str(riv, "nome"), ow - 14 - p.largura(conf) - 6),
                        ox + 12, ry, 0xFFE4EDF3, false, 0);
                p.texto(conf, ox + ow, ry, 0xFFE8C35A, false, 2);
                ry += 12;
            }
        }

        // The tooltip opens just under the hovered row, inset 8 px on each side.
        if (focado != null) dicaParcelas(p, tx, focado, ox + 8, focadoY + lh, ow - 16);
    }

    /** Balão com as parcelas que compõem o delta de PDL. */
    static void dicaParcelas(Pincel p, Textos tx, JsonObject p2, int x, int y, int w) {
        // "parcelas" is a comma list of "key:points". An empty string gives no entries, but the
        // box still keeps one row of height.
        String[] parcelas = str(p2, "parcelas").isEmpty() ? new String[0]
                : str(p2, "parcelas").split(",");
        // Height is 8 px padding, 10 px per listed entry (at least one), and 10 px for the reason
        // line. Example: three entries give 8 + 30 + 10 = 48.
        int h = 8 + Math.max(1, parcelas.length) * 10 + 10;
        p.plate(x, y, w, h, 3, 0xF60A121B);
        p.fill(x, y, x + w, y + 1, Cores.alfa(0xFFE8C35A, 0.6f));
        int l = y + 5;
        for (String par : parcelas) {
            // lastIndexOf lets keys contain ':'. Entries without ':' or with non-integer points
            // are skipped but still counted in the height above.
            int i = par.lastIndexOf(':');
            if (i < 0) continue;
            String k = par.substring(0, i);
            int pts;

            try {
                pts = Integer.parseInt(par.substring(i + 1));
            } catch (NumberFormatException e) {
                continue;
            }
            p.texto(p.caber(tx.ou("ranqueada.parcela." + k, k), w - 40),
                    x + 6, l, 0xFFE4EDF3, false, 0);
            // Zero-point entries show the label only.
            if (pts != 0) {
                p.texto((pts > 0 ? "+" : "") + pts, x + w - 6, l,
                        pts > 0 ? 0xFF7FD69A : 0xFFE5806F, false, 2);
            }
            l += 10;
        }
        // Motivo e formato da partida.
        String motivo = str(p2, "motivo");
        // Reason and format share the last line. The reason is looked up through tx.ou and shows
        // raw when it is unknown.
        String formato = str(p2, "formato");
        p.texto(p.caber(tx.ou("ranqueada.motivo." + motivo, motivo) + " · " + formato, w - 12),
                x + 6, l, 0xFF8C9DAC, false, 0);
    }

    /** Coluna 3: corte do Celestial, top da liga, trilha dos elos, ficha
     *  e os botões da tabela completa e da loja. */
    private static void liga(Pincel p, Textos tx, Vista v, List<Alvo> alvos, JsonObject f,
                             int ax, int ay, int aw, int ah) {
        // Column 3: Celestial cutoff, top list, tier track, player card, and buttons for the full
        // table and the shop.
        RanqArte.painel(p, ax, ay, aw, ah, 0xFFE8C35A);
        int ox = ax + 8;
        int ow = aw - 16;
        // The subtitle is the selected queue's name, in upper case.
        String lado = tx.t("ranqueada.fila." + (v.filaSel == 0 ? "solo" : "times")).toUpperCase(Locale.ROOT);
        RanqArte.tituloColuna(p, ox, ay + 6, ow, tx.t("ranqueada.ui.liga"), lado, 0xFFE8C35A);

        int lin = ay + 21;
        long corte = num(f, "corte");

        // Corte para o Celestial.
        p.halo(ox + 4, lin + 4, 8, 8, Elo.CELESTIAL.cor(), 0.25f);
        RanqArte.emblemaPequeno(p, ox, lin - 1, 9, 0, true);
        String corteTx = tx.t("ranqueada.ui.corte", corte);
        // A short cutoff phrasing is used when the full one is wider than the column minus the 12
        // px icon space.
        if (p.largura(corteTx) > ow - 12) corteTx = tx.t("ranqueada.ui.corte_curto", corte);
        p.texto(p.caber(corteTx, ow - 12), ox + 12, lin, Elo.CELESTIAL.cor(), false, 0);
        lin += 12;

        JsonArray top = f.has("top") ? f.getAsJsonArray("top") : new JsonArray();
        // O top ocupa o espaço acima da trilha.
        int trilhaBase = ay + ah - 6 - 16 - 4 - 46 - 30;
        // The top list uses 10 px rows, showing between 3 and 10 of them depending on the space
        // above the track.
        int bot = Math.max(3, Math.min(10, (trilhaBase - lin) / 10));

        if (top.isEmpty()) {
            p.texto(p.caber(tx.t("ranqueada.ui.top_vazio"), ow), ox, lin + 2, 0xFF8C9DAC, false, 0);
        }
        long pos = num(f, "pos");
        for (int i = 0; i < Math.min(bot, top.size()); i++, lin += 10) {

            JsonObject j = top.get(i).getAsJsonObject();
            boolean cel = bool(j, "c");
            int p2 = (int) num(j, "p");

            // The player's row is found by matching position. A position of 0 means unranked and
            // never matches.
            boolean eu = pos > 0 && p2 == pos;
            if (eu) p.plate(ox - 3, lin - 2, ow + 6, 10, 2, 0xC02E2A1C);

            // Gold for first, silver for second and third, grey for the rest.
            int cpos = p2 == 1 ? 0xFFFFD27A : p2 <= 3 ? 0xFFD9DEE6 : 0xFF8C9DAC;
            p.texto("#" + p2, ox, lin, cpos, false, 0);
            RanqArte.emblemaPequeno(p, ox + 18, lin - 1, 9, (int) num(j, "d"), cel);

            String pd = RanqArte.num(tx, num(j, "pd"));
            p.texto(p.caber(str(j, "n"), ow - 30 - p.largura(pd) - 4),
                    ox + 30, lin, eu ? 0xFFE8C35A : cel ? Elo.CELESTIAL.cor() : 0xFFE4EDF3, false, 0);
            p.texto(pd, ox + ow, lin, 0xFF8C9DAC, false, 2);
        }

        // Trilha dos elos; os já alcançados ficam acesos.
        int ry = trilhaBase + 2;
        p.texto(p.caber(tx.t("ranqueada.ui.trilha"), ow), ox, ry, 0xFF8C9DAC, false, 0);
        // Highest tier reached. A negative value means none, so no symbol is lit.
        int alc = (int) num(f, "maiorDegrau");
        boolean celAlc = bool(f, "celestialAlcancado");
        // A reached Celestial overrides the degrau value for the lit range.
        Elo alcElo = alc < 0 ? null : celAlc ? Elo.CELESTIAL : Elo.doDegrau(alc);
        int nElos = Elo.values().length;
        // Symbols are spread evenly across the column minus 12 px, first to last.
        int passo = (ow - 12) / (nElos - 1);
        for (int i = 0; i < nElos; i++) {
            Elo eloSym = Elo.values()[i];
            float cx2 = ox + 6 + i * passo;
            // A symbol is lit when its enum position is at or before the reached tier's, so
            // progress follows the declaration order of Elo.
            boolean ok = alcElo != null && eloSym.ordinal() <= alcElo.ordinal();
            // The reached tier gets a halo and a 13 px symbol. The others are 10 px, and unreached
            // ones drop to 0.32 alpha.
            if (alcElo == eloSym) p.halo(cx2, ry + 17, 9, 9, eloSym.cor(), 0.45f);
            float sym = alcElo == eloSym ? 13 : 10;
            float a = ok ? 1f : 0.32f;
            p.comAlfa(a, () -> p.imagem(eloSym.textura(), cx2 - sym / 2, ry + 17 - sym / 2, sym, sym, 0xFFFFFFFF));
        }

        // Ficha do jogador, com até três chips.
        int yy = ay + ah - 6 - 16 - 4 - 46;
        JsonObject ficha = v.estado.has("ficha")
                ? v.estado.getAsJsonObject("ficha") : new JsonObject();
        p.texto(tx.t("ranqueada.ui.ficha"), ox, yy, 0xFF8C9DAC, false, 0);
        p.texto(str(ficha, "codigo"), ox + ow, yy, 0xFFE8C35A, false, 2);
        JsonArray chips = ficha.has("chips") ? ficha.getAsJsonArray("chips") : new JsonArray();
        int shown = 0;
        int cy = yy + 11;
        // At most three chips are drawn, 12 px apart. Each chip is an array of key, style number
        // and optional text argument.
        for (int i = 0; i < chips.size() && shown < 3; i++, cy += 12) {
            JsonArray chs = chips.get(i).getAsJsonArray();
            String chave = chs.get(0).getAsString();
            String arg = chs.size() > 2 ? chs.get(2).getAsString() : "";
            // O terceiro campo, se houver, é argumento do texto.
            String lab = arg.isEmpty() ? tx.ou(chave, chave) : tx.ou(chave, chave, arg);
            // The second field is narrowed to a byte and passed as the chip style.
            ArteTorneio.chipPequeno(p, new int[]{ox, cy, ow, 10}, lab, (byte) chs.get(1).getAsInt());
            shown++;
        }
        // Chips beyond three are counted as "+N", left of the card code.
        if (chips.size() > shown) {
            p.textoEscala("+" + (chips.size() - shown),
                    ox + ow - p.largura(str(ficha, "codigo")) - 6, yy + 1, 0.75f, 0xFF8C9DAC, false, 2);
        }

        // Rodapé: tabela completa e loja.
        int by = ay + ah - 6 - 16;

        // Footer buttons split the width with a 4 px gap. The shop button takes any odd pixel.
        int lw = (ow - 4) / 2;
        int[] rt = {ox, by, lw, 16};
        int[] rl = {ox + lw + 4, by, ow - lw - 4, 16};
        ArteTorneio.botao(p, rt, tx.t("ranqueada.ui.tabela_completa"),
                "aba:tabela".equals(v.sobre) ? v.acesoSobre : 0f, 1);
        alvos.add(new Alvo("aba:tabela", rt[0], rt[1], rt[2], rt[3]));
        // Saldo na etiqueta só se couber.
        String loTxt = str(v.estado, "louros");
        // An empty "louros" means the balance is unknown, so the plain shop label is used. The
        // balance label is used only when it fits within the button width minus 22 px.
        String loLabel = loTxt.isEmpty() ? tx.t("ranqueada.ui.loja")
                : tx.t("ranqueada.ui.loja_saldo", RanqArte.num(tx, parse(loTxt)));
        String rotulo = p.largura(loLabel) <= rl[2] - 22 ? loLabel : tx.t("ranqueada.ui.loja");
        ArteTorneio.botao(p, rl, rotulo,
                "aba:loja".equals(v.sobre) ? v.acesoSobre : 0f, 0);
        // Louro à esquerda do rótulo, quando há saldo e cabe.
        int louroX = rl[0] + rl[2] / 2 - p.largura(p.caber(rotulo, rl[2] - 8)) / 2 - 8;
        if (!loTxt.isEmpty() && louroX > rl[0] + 3) louro(p, louroX, rl[1] + 7, 4.5f, v.relogio);
        alvos.add(new Alvo("aba:loja", rl[0], rl[1], rl[2], rl[3]));
    }

    // ===== Tabela =====

    private static void tabela(Pincel p, Textos tx, Vista v, List<Alvo> alvos, int ax, int ay,
                               int aw, int ah, int mx, int my) {
        // Table page: a left panel with side tabs, filters, pagination, ranked rows and the
        // player's bar, plus the records panel on the right.
        JsonObject t = v.tabela;
        // The records panel is a quarter of the width, clamped to 120–170 px. Example: aw = 356
        // gives 89, raised to 120, leaving 228 px for the table.
        int pw = Math.max(120, Math.min(170, aw / 4));
        int leftW = aw - pw - 8;

        RanqArte.painel(p, ax, ay, leftW, ah, 0xFFE8C35A);
        int ox = ax + 8;
        int ow = leftW - 16;

        // Lado e filtros na mesma linha.
        int ty = ay + 6;
        int tbx = ox;
        for (int i = 0; i < 2; i++) {
            String lado = i == 0 ? "solo" : "times";
            String lbl = tx.t("ranqueada.fila." + lado).toUpperCase(Locale.ROOT);
            int bw = p.largura(lbl) + 14;
            boolean sel = v.filaSel == i;
            p.plate(tbx, ty, bw, 14, 3, sel ? 0xF02E2A1C : 0xC0131F2A);
            if (sel) p.fill(tbx + 3, ty + 12, tbx + bw - 4, ty + 14, 0xFFE8C35A);
            p.texto(lbl, tbx + bw / 2f, ty + 3,
                    sel ? Cores.clarear(0xFFE8C35A, 0.25f) : 0xFFE4EDF3, false, 1);
            // Table-side targets use "tfila:", separate from the General page's "fila:" selector.
            alvos.add(new Alvo("tfila:" + lado, tbx, ty, bw, 14));
            tbx += bw + 3;
        }
        // Espaço entre o lado e os filtros.
        tbx += 8;
        for (String f : new String[]{"todos", "meu_universo", "meu_cla"}) {
            String fl = tx.t("ranqueada.ui.filtro." + f);
            int fw = p.largura(fl) + 12;
            boolean sel = f.equals(v.filtro);
            float ac = ("filtro:" + f).equals(v.sobre) ? v.acesoSobre : 0f;
            p.plate(tbx, ty, fw, 14, 3, sel ? 0xF0253A49 : Cores.mix(0xC0131F2A, 0xE01B2B3A, ac));
            if (sel) p.fill(tbx + 3, ty + 12, tbx + fw - 4, ty + 14, 0xFF94CFE2);
            p.texto(fl, tbx + fw / 2f, ty + 3,
                    sel ? 0xFF94CFE2 : 0xFFE4EDF3, false, 1);
            alvos.add(new Alvo("filtro:" + f, tbx, ty, fw, 14));
            tbx += fw + 3;
        }
        // Paginação à direita, se couber.
        long pag = num(t, "pagina");
        // Pages are counted from zero and displayed with + 1. The page count is at least 1.
        long npags = Math.max(1, num(t, "paginas"));
        String pagTxt = tx.t("ranqueada.ui.pagina", pag + 1, npags);
        // Setas nas bordas; o texto da página fica entre elas.
        int rxIni = ox + ow;
        int[] prox = {rxIni - 14, ty, 14, 14};
        // The previous arrow sits left of the page text, with gaps on both sides of the text.
        int[] prev = {rxIni - 14 - p.largura(pagTxt) - 22, ty, 14, 14};
        // Pagination is skipped entirely if it would run into the filters. Each arrow becomes a
        // target only when a page exists in its direction.
        if (prev[0] > tbx + 4) {
            seta(p, prev, true, pag > 0);
            p.texto(pagTxt, rxIni - 14 - 4, ty + 3, 0xFFE4EDF3, false, 2);
            seta(p, prox, false, pag + 1 < npags);
            if (pag > 0) alvos.add(new Alvo("pag:-1", prev[0], prev[1], prev[2], prev[3]));
            if (pag + 1 < npags) alvos.add(new Alvo("pag:+1", prox[0], prox[1], prox[2], prox[3]));
        }

        JsonArray linhas = t.has("linhas") ? t.getAsJsonArray("linhas") : new JsonArray();
        JsonObject eu = t.has("eu") && t.get("eu").isJsonObject() ? t.getAsJsonObject("eu") : null;

        int hy = ty + 14 + 6;
        // Column anchors are shared by the header and every row, so both line up.
        int[] cols = colunas(ox, ow);
        String[] ht = {"#", tx.t("ranqueada.ui.col.jogador"), tx.t("ranqueada.ui.col.elo"),
                tx.t("ranqueada.ui.col.pdl"), tx.t("ranqueada.ui.col.vd"), tx.t("ranqueada.ui.col.seq")};
        for (int i = 0; i < ht.length; i++) {
            // Direita: PDL, V/D e SEQ. Esquerda: # Jogador e Elo.
            p.textoEscala(ht[i], i >= 3 ? cols[i] - 4 : i == 0 ? cols[0] + 2 : cols[i],
                    hy, 0.75f, 0xFF8C9DAC, false, i >= 3 ? 2 : 0);
        }
        p.fill(ox, hy + 8, ox + ow, hy + 9, Cores.alfa(0xFF2A3E50, 0.9f));
        int ly = hy + 11;
        // Rows must end above this line, which keeps the player's bar at the bottom clear.
        int faixa = ay + ah - 8 - 14;
        // Row height is the space divided by 20, clamped to 9–13 px. Example: 200 px gives 10.
        int lh = Math.max(9, Math.min(13, (faixa - ly) / Math.max(1, linhas.size() == 0 ? 20 : 20)));
        if (linhas.isEmpty()) {
            // The "empty" message needs a total of zero and an echoed filter. Otherwise the empty
            // list is treated as still loading.
            String msg = num(t, "total") == 0 && t.has("filtro")
                    ? tx.t("ranqueada.ui.tabela_vazia") : tx.t("ranqueada.ui.carregando");
            p.texto(p.caber(msg, ow), ox, ly + 4, 0xFF8C9DAC, false, 0);
        }
        // Rows whose "u" equals the player's own id are highlighted.
        String meuU = eu == null ? "" : str(eu, "u");
        for (JsonElement el : linhas) {
            // Rows that would cross the bottom limit stop the loop, so only rows that fit are
            // drawn.
            if (ly + lh > faixa) break;
            JsonObject j = el.getAsJsonObject();
            linhaTabela(p, tx, j, ox, ly, ow, lh, cols, str(j, "u").equals(meuU), mx, my);
            ly += lh;
        }
        // The player's bar is pinned 21 px above the panel bottom.
        int ey = ay + ah - 8 - 13;

        p.plate(ox, ey, ow, 14, 3, 0xF02E2A1C);
        p.fill(ox, ey, ox + 2, ey + 14, 0xFFE8C35A);
        if (eu != null) {
            String pos = tx.t("ranqueada.ui.voce_pos", RanqArte.num(tx, num(eu, "p")));
            p.texto(pos, ox + 6, ey + 3, 0xFFE8C35A, true, 0);
            // Emblema do elo do jogador.
            int nx = ox + 10 + p.largura(pos);
            RanqArte.emblemaPequeno(p, nx, ey + 2, 10, (int) num(eu, "d"), bool(eu, "c"));
            String elo = RanqArte.nomeElo(tx, (int) num(eu, "d"), bool(eu, "c"))
                    + " · " + tx.t("ranqueada.ui.pdl_curto", num(eu, "pd"));
            p.texto(elo, nx + 13, ey + 3, 0xFFE4EDF3, false, 0);
            // A distância cabe entre a identidade e a borda, nunca por cima do nome.
            int dir = ow - (nx + 13 + p.largura(elo) - ox) - 12;
            // Position 1 or less shows "top". Above the Celestial cutoff it shows the cutoff hour.
            // Otherwise it shows the points needed and the player above.
            p.texto(p.caber(num(eu, "p") <= 1 ? tx.t("ranqueada.ui.voce_topo")
                            : bool(t, "acimaCel")
                            ? tx.t("ranqueada.ui.falta_corte", num(t, "corteHora"))
                            : tx.t("ranqueada.ui.falta", num(t, "falta"), str(t, "acima")), Math.max(0, dir)),
                    ox + ow - 6, ey + 3, 0xFF8C9DAC, false, 2);
        } else {
            p.texto(p.caber(tx.t("ranqueada.ui.fora_tabela"), ow - 12), ox + 6, ey + 3, 0xFF8C9DAC, false, 0);
        }

        // The records panel fills the strip to the right of the table, 8 px apart.
        recordes(p, tx, t, ax + leftW + 8, ay, pw, ah);
    }

    /**
     * Anchors measured from the right edge: streak ends at ow, W/L 30 px before it, points 46 px
     * before that, and the tier column starts 118 px earlier. Example: ox = 30, ow = 400 gives
     * 430, 400, 354 and 236.
     */
    static int[] colunas(int ox, int ow) {
        int x1 = ox;
        int x2 = ox + 26;
        int meio = ox + ow;
        int pdl = meio - 30;
        int elo = pdl - 46;
        return new int[]{x1, x2, elo - 40 - 78, elo, pdl, meio, meio};
    }

    private static void linhaTabela(Pincel p, Textos tx, JsonObject j, int x, int y, int w, int h,
                                    int[] cols, boolean eu, int mx, int my) {
        boolean sobre = mx >= x && mx < x + w && my >= y && my < y + h;
        boolean cel = bool(j, "c");
        long pos = num(j, "p");

        // Precedence: own row, then hovered row, then faint striping on even positions.
        if (eu) p.plate(x, y, w, h - 1, 2, 0xC02E2A1C);
        else if (sobre) p.plate(x, y, w, h - 1, 2, 0xA01D2D3C);
        else if (pos % 2 == 0) p.fill(x, y, x + w, y + h - 1, 0x30101820);

        int cy = y + (h - 1 - 8) / 2 + 1;
        // Gold for first, silver for second and third, amber through tenth, grey below.
        int cpos = pos == 1 ? 0xFFFFD27A : pos <= 3 ? 0xFFD9DEE6 : pos <= 10 ? 0xFFE8C35A : 0xFF8C9DAC;
        p.texto(Long.toString(pos), cols[0] + 2, cy, cpos, false, 0);

        // Retrato real ajustado à linha.
        int cab = Math.max(7, h - 3);
        UUID uid;

        // An unparsable id becomes UUID(0, position), so every row still passes rosto a value that
        // differs by position.
        try {
            uid = UUID.fromString(str(j, "u"));
        } catch (IllegalArgumentException e) {
            uid = new UUID(0, pos);
        }
        p.rosto(uid, cols[1], y + (h - 1 - cab) / 2, cab, false);

        // Nome + tag do clã com fôlego.
        int nx = cols[1] + cab + 4;
        String tag = str(j, "t");
        // The clan tag is drawn at 0.75 scale. Its width plus 3 px is taken from the name's space.
        int tagW = tag.isEmpty() ? 0 : Math.round(p.largura("[" + tag + "]") * 0.75f) + 3;
        // The name is clipped to end 6 px before the tier column, after leaving room for the tag.
        String nome = p.caber(str(j, "n"), cols[2] - nx - 6 - tagW);
        p.texto(nome, nx, cy, eu ? 0xFFE8C35A : cel ? Elo.CELESTIAL.cor() : 0xFFE4EDF3, false, 0);
        if (!tag.isEmpty()) {
            p.textoEscala("[" + tag + "]", nx + p.largura(nome) + 3, cy + 1, 0.75f,
                    0xFF6FB6C8, false, 0);
        }

        // Elo, PDL, V/D e sequência.
        RanqArte.emblemaPequeno(p, cols[2], y + (h - 1 - cab) / 2, cab, (int) num(j, "d"), cel);
        Elo el = RanqArte.elo((int) num(j, "d"), cel);
        // The tier name gets the space between the emblem and the points column, minus 30 px.
        p.texto(p.caber(RanqArte.nomeElo(tx, (int) num(j, "d"), cel), cols[3] - cols[2] - cab - 4 - 30),
                cols[2] + cab + 3, cy, el.cor(), false, 0);
        String pd = RanqArte.num(tx, num(j, "pd"));
        p.texto(pd, cols[3] - 4, cy, 0xFFE4EDF3, false, 2);

        long vit = num(j, "v");
        // Losses are computed as games minus wins, never below 0. Example: j = 10, v = 7 shows
        // "7/3".
        p.texto(vit + "/" + Math.max(0, num(j, "j") - vit), cols[4] - 4, cy, 0xFF8C9DAC, false, 2);

        long seq = num(j, "s");
        // Streaks of 2 or more show an arrow and the count, orange from 5. Anything lower shows a
        // grey dash.
        p.texto(seq >= 2 ? "▲" + seq : "-", cols[5] - 4, cy,
                seq >= 5 ? 0xFFFFB347 : seq >= 2 ? 0xFFE4EDF3 : 0xFF5C6E7E, false, 2);
    }

    /** Seta de paginação; apagada quando não há página nesse sentido. */
    private static void seta(Pincel p, int[] r, boolean esquerda, boolean cabe) {
        // cabe means a page exists in that direction. Without one the arrow is dimmed, though
        // still drawn.
        p.plate(r[0], r[1], r[2], r[3], 3, cabe ? 0xE01B2B3A : 0x80131F2A);
        int cor = cabe ? 0xFFE4EDF3 : 0xFF5C6E7E;
        int cx = r[0] + r[2] / 2;
        int cy = r[1] + r[3] / 2;
        // Uma ponta minúscula, desenhada com faixas de um pixel.
        for (int i = 0; i < 4; i++) {
            if (esquerda) p.fill(cx - 2 + i, cy - i, cx - 1 + i, cy + i + 1, cor);
            else p.fill(cx + 1 - i, cy - i, cx + 2 - i, cy + i + 1, cor);
        }
    }

    /**
     * Records are listed in received order. A heading is drawn each time "tipo" changes, and the
     * list stops once y passes 12 px above the bottom.
     */
    private static void recordes(Pincel p, Textos tx, JsonObject t, int ax, int ay, int aw, int ah) {
        RanqArte.painel(p, ax, ay, aw, ah, 0xFFE8C35A);
        int ox = ax + 8;
        int ow = aw - 16;
        RanqArte.tituloColuna(p, ox, ay + 6, ow, tx.t("ranqueada.ui.recordes"), "", 0xFFE8C35A);

        JsonArray rec = t.has("recordes") ? t.getAsJsonArray("recordes") : new JsonArray();
        int y = ay + 22;
        String tipo = "";
        for (JsonElement el : rec) {
            JsonObject r = el.getAsJsonObject();
            if (!str(r, "tipo").equals(tipo)) {
                tipo = str(r, "tipo");
                y += 2;
                p.texto(p.caber(tx.t("ranqueada.ui.recorde." + tipo), ow), ox, y, 0xFFE8C35A, false, 0);
                y += 11;
            }
            String val = Long.toString(num(r, "valor"));
            p.texto(num(r, "pos") + ".", ox, y, 0xFF8C9DAC, false, 0);
            p.texto(p.caber(str(r, "nome"), ow - 12 - p.largura(val) - 4), ox + 12, y, 0xFFE4EDF3, false, 0);
            p.texto(val, ox + ow, y, 0xFFE4EDF3, false, 2);
            y += 10;
            if (y > ay + ah - 12) break;
        }
        if (rec.isEmpty()) {
            p.texto(p.caber(tx.t("ranqueada.ui.sem_recordes"), ow), ox, y, 0xFF8C9DAC, false, 0);
        }

        // The Celestial cutoff block sits at the column foot, only when the table carries "corte".
        if (t.has("corte")) {
            // Corte do Celestial no pé da coluna.
            p.halo(ox + 4, ay + ah - 21, 8, 8, Elo.CELESTIAL.cor(), 0.25f);
            RanqArte.emblemaPequeno(p, ox, ay + ah - 26, 9, 0, true);
            // The label is drawn at 0.75 scale, so its width limit is (ow - 12) / 0.75.
            p.textoEscala(p.caber(tx.t("ranqueada.elo.celestial").toUpperCase(Locale.ROOT), Math.round((ow - 12) / 0.75f)),
                    ox + 12, ay + ah - 25, 0.75f, 0xFF8C9DAC, false, 0);
            p.texto(p.caber(tx.t("ranqueada.ui.corte_valor", num(t, "corte")), ow - 12),
                    ox + 12, ay + ah - 16, Elo.CELESTIAL.cor(), false, 0);
        }
    }

    // ===== Loja =====

    private static void loja(Pincel p, Textos tx, Vista v, List<Alvo> alvos, int ax, int ay, int aw, int ah) {
        // Shop page: balance header with weekly bar, earning rules, and a two-column grid of title
        // cards.
        RanqArte.painel(p, ax, ay, aw, ah, 0xFFE8C35A);
        int ox = ax + 10;
        int ow = aw - 20;

        String louros = str(v.estado, "louros");
        // An empty or invalid balance parses to 0. The empty string still marks the balance as
        // unknown, shown as a dash.
        long saldo = parse(louros);
        int hx = ox;
        int hy = ay + 10;
        louro(p, hx + 14, hy + 16, 14, v.relogio);
        p.texto(tx.t("ranqueada.ui.loja.saldo"), hx + 34, hy + 2, 0xFF8C9DAC, false, 0);
        // Saldo em fonte grande; "—" enquanto não se sabe.
        p.titulo(louros.isEmpty() ? "—" : RanqArte.num(tx, saldo), hx + 34, hy + 13, 2f, 0xFFE8C35A, 1f, 0x7A5618);
        long semana = num(v.estado, "lourosSemana");
        long teto = num(v.estado, "lourosTeto");
        p.texto(tx.t("ranqueada.ui.loja.semana", semana, teto), hx + 34, hy + 34,
                0xFF8C9DAC, false, 0);
        // Weekly progress is semana / teto, or 0 when the cap is not positive. Example: 120 of 300
        // gives 0.4.
        RanqArte.barra(p, hx + 34, hy + 44, Math.min(150, ow / 3), 4, teto <= 0 ? 0 : (float) semana / teto,
                (float) semana / Math.max(1, teto), 0xFFE8C35A);

        // Como ganhar louros, à direita do saldo.
        int ex = ox + Math.min(220, ow / 2);
        int ew = ox + ow - ex;
        int eyc = hy;
        for (String l : quebrar(p, tx.t("ranqueada.ui.loja.como",
                num(v.estado, "lourosVitoria"), num(v.estado, "lourosDerrota"),
                num(v.estado, "lourosTeto")), ew)) {
            p.texto(l, ex, eyc, 0xFF8C9DAC, false, 0);
            eyc += 10;
        }

        JsonArray lista = v.estado.has("loja") ? v.estado.getAsJsonArray("loja") : new JsonArray();
        boolean pagamentos = bool(v.estado, "pagamentos");

        // Cards start 66 px below the panel top, under the header.
        int cy = ay + 66;
        int colunas = 2;
        int gap = 8;
        int cw = (ow - gap) / colunas;
        // Card height is half the space left, clamped to 44–64 px.
        int ch = Math.max(44, Math.min(64, (ay + ah - 10 - cy - gap) / 2));
        for (int i = 0; i < lista.size(); i++) {
            JsonObject it = lista.get(i).getAsJsonObject();
            // Item i goes in column i % 2 and row i / 2.
            int cx = ox + (i % colunas) * (cw + gap);
            int cyy = cy + (i / colunas) * (ch + gap);
            // The first card that would cross the bottom stops the loop, so later items are not
            // drawn.
            if (cyy + ch > ay + ah - 6) break;

            String id = str(it, "id");
            long preco = num(it, "preco");
            boolean tem = bool(it, "tem");
            // Rarity comes from the id suffix: "lenda" is 3, "imparavel" is 2, anything else 1.
            int rar = id.endsWith("lenda") ? 3 : id.endsWith("imparavel") ? 2 : 1;
            int corRar = rar == 3 ? 0xFFFFD27A : rar == 2 ? 0xFFC59BFF : 0xFF94CFE2;

            p.plate(cx, cyy, cw, ch, 4, 0xE0121C27);
            p.fill(cx + 6, cyy, cx + cw - 4, cyy + 1, Cores.alfa(corRar, 0.6f));

            // Prévia do título com o nome do jogador.
            int px = Math.min(cw - 12, 150);
            int pxx = cx + 6;
            int pyy = cyy + 6;
            // The preview leaves 32 px for the button row under it.
            int ph = ch - 32;
            p.plate(pxx, pyy, px, ph, 3, 0xC0060A10);
            p.halo(pxx + px / 2f, pyy + ph / 2f, px * 0.45f, ph * 0.6f, corRar, 0.16f);

            String nomeLoja = tx.t("ranqueada.loja." + id);
            float escP = p.larguraTitulo(nomeLoja, 1.25f) <= px - 10 ? 1.25f : 1f;
            p.titulo(nomeLoja, pxx + px / 2f - p.larguraTitulo(nomeLoja, escP) / 2f, pyy + 3, escP,
                    corRar, 1f, 0);
            // The preview shows the player's name, or a fixed name when v.nome is empty.
            p.texto(p.caber(v.nome.isEmpty() ? "Steve" : v.nome, px - 8), pxx + px / 2f,
                    pyy + ph - 10, 0xFFE4EDF3, true, 1);

            // Card text starts 6 px right of the preview.
            int tx2 = pxx + px + 6;
            p.textoEscala(tx.t("ranqueada.ui.loja.titulo"), tx2, pyy + 2, 0.75f, 0xFF8C9DAC, false, 0);
            p.texto(p.caber(tx.t("ranqueada.ui.loja.raridade." + rar), cx + cw - 6 - tx2),
                    tx2, pyy + 11, corRar, false, 0);
            // Aviso de cosmético em uma linha.
            p.textoEscala(p.caber(tx.t("ranqueada.ui.loja.cosmetico"),
                            Math.round((cx + cw - 6 - tx2) / 0.75f)), tx2, pyy + 22, 0.75f,
                    0xFF8C9DAC, false, 0);

            // Rodapé: dono ou comprar.
            int[] rb = {cx + 6, cyy + ch - 20, cw - 12, 14};
            // Button states in order: owned, payments off, balance known and too low, then
            // buyable. Only the buyable state adds a target.
            if (tem) {
                ArteTorneio.botao(p, rb, tx.t("ranqueada.ui.loja.tem"), 0f, 2);
                p.tique(rb[0] + 6, rb[1] + 4, 0xFF7FD69A);
            } else if (!pagamentos) {
                ArteTorneio.botao(p, rb, tx.t("ranqueada.ui.loja.sem_skript"), 0f, 2);
            } else if (!louros.isEmpty() && saldo < preco) {
                ArteTorneio.botao(p, rb, tx.t("ranqueada.ui.loja.falta", RanqArte.num(tx, preco)), 0f, 2);
            } else {
                // When v.confirmando equals this card's "comprar:<id>", the button shows confirm
                // text with style 3. Otherwise it shows the buy price.
                boolean conf = ("comprar:" + id).equals(v.confirmando);
                // Compra em dois cliques: o segundo confirma.
                ArteTorneio.botao(p, rb,
                        tx.t(conf ? "ranqueada.ui.loja.confirmar" : "ranqueada.ui.loja.comprar", RanqArte.num(tx, preco)),
                        ("comprar:" + id).equals(v.sobre) ? v.acesoSobre : 0f,
                        conf ? 3 : 0);
                alvos.add(new Alvo("comprar:" + id, rb[0], rb[1], rb[2], rb[3]));
            }
        }
        if (lista.isEmpty()) {
            p.texto(p.caber(tx.t("ranqueada.ui.loja.vazia"), ow), ox, cy + 4, 0xFF8C9DAC, false, 0);
        }
    }

    // ===== Louro =====

    /** Ícone de louro: dois ramos de seis folhas, alternando dois tons de dourado, e o cabo. */
    public static void louro(Pincel p, float cx, float cy, float r, long agora) {
        // The glow is 1.4 × r around the centre.
        p.halo(cx, cy, r * 1.4f, r * 1.4f, 0xFFE8C35A, 0.22f);
        int folhas = 6;
        for (int lado = -1; lado <= 1; lado += 2) {
            for (int i = 0; i < folhas; i++) {
                // Carreira do cabo até a ponta, recurvada para fora.
                double ang = Math.toRadians(lado < 0 ? 250 - i * 24 : 290 + i * 24);
                float px = (float) (cx + Math.cos(ang) * r * 0.78);
                // Sine is subtracted because screen y grows downward.
                float py = (float) (cy - Math.sin(ang) * r * 0.78);
                // Each leaf points along the branch tangent, tilted a further 0.55 rad to its own
                // side.
                double dir = ang + (lado < 0 ? -Math.PI / 2 : Math.PI / 2) + lado * 0.55;
                // Leaves shrink toward the tip, from 0.42 r to 0.27 r.
                float comp = r * (0.42f - i * 0.03f);
                float larg = r * 0.16f;
                float ux = (float) Math.cos(dir), uy = (float) -Math.sin(dir);
                // v is u turned a quarter turn and sets the leaf's half-width.
                float vx = -uy, vy = ux;
                // Even and odd leaves alternate between the two golds.
                int cor = i % 2 == 0 ? 0xFFE8C35A : 0xFFC9A24A;
                // Cada folha é um losango fino.
                p.quad(
                        px - ux * comp * 0.15f, py - uy * comp * 0.15f,
                        px + vx * larg, py + vy * larg,
                        px + ux * comp, py + uy * comp,
                        px - vx * larg, py - vy * larg, cor);
            }
        }
        // O cabo, abaixo do nó.
        p.fill(Math.round(cx - 1), Math.round(cy + r * 0.70f), Math.round(cx + 1),
                Math.round(cy + r * 1.0f), 0xFFC9A24A);

    }

    // ===== Auxiliares =====

    /** Quebra o texto em linhas que cabem na largura. */
    static List<String> quebrar(Pincel p, String txt, int larg) {
        // Greedy wrap on single spaces. A word wider than the limit on its own still gets its own
        // line instead of being dropped. Example: "a bb ccc" at a width fitting only "a bb" gives
        // ["a bb", "ccc"].
        List<String> out = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (String w : txt.split(" ")) {
            String t = sb.length() == 0 ? w : sb + " " + w;
            if (p.largura(t) > larg && sb.length() > 0) {
                out.add(sb.toString());
                sb = new StringBuilder(w);
            } else {
                sb = new StringBuilder(t);
            }
        }
        if (sb.length() > 0) out.add(sb.toString());
        return out;
    }

    /**
     * Null, empty or non-numeric text gives 0. Surrounding spaces are trimmed before parsing.
     */
    static long parse(String s) {
        try { return s == null || s.isEmpty() ? 0L : Long.parseLong(s.trim()); }
        catch (NumberFormatException e) { return 0L; }
    }

    /**
     * A missing key, a null object, or a value that throws on conversion reads as false.
     */
    static boolean bool(JsonObject o, String k) {
        try { return o != null && o.has(k) && o.get(k).getAsBoolean(); }
        catch (RuntimeException e) { return false; }
    }

    /**
     * A missing key, a null object, or a value that cannot convert to long reads as 0.
     */
    static long num(JsonObject o, String k) {
        try { return o == null || !o.has(k) ? 0L : o.get(k).getAsLong(); }
        catch (RuntimeException e) { return 0L; }
    }

    /**
     * A missing key, JSON null, or a value that throws on conversion reads as "".
     */
    static String str(JsonObject o, String k) {
        try { return o == null || !o.has(k) || o.get(k).isJsonNull() ? "" : o.get(k).getAsString(); }
        catch (RuntimeException e) { return ""; }
    }
}
