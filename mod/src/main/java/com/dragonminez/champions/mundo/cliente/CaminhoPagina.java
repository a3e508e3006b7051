/*
 * Draws the client-side page where a player picks one of three paths and follows their progress,
 * and handles its clicks. All data comes from the "candidatura" object inside the universes body
 * held by MundoCliente, read fresh on each call. The draw code registers hit areas ("cam:sel:<id>"
 * targets and "cam:…" buttons) that clique later resolves. The heirs page gets the first chance at
 * both drawing and clicks. The static field sel is shared by the draw, click and confirm code and
 * keeps the inspected path between frames.
 */
package com.dragonminez.champions.mundo.cliente;

import com.dragonminez.champions.salas.cortina.CortinaMenteCliente;
import com.dragonminez.champions.sintonia.cliente.DemoPalco;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Static-only helper with a private constructor; its only state is the static field sel, which
 * outlives any single screen frame.
 */
@OnlyIn(Dist.CLIENT)
final class CaminhoPagina {

    /**
     * The array order fixes the column order from left to right, and the first entry is the
     * default selection when the player has no path yet.
     */
    static final String[] IDS = { "hakaishin", "anjo", "kaioshin" };
    /**
     * Path shown in the inspector; it stays null until the first draw that has universe data, and
     * after that it changes only when a column is clicked.
     */
    static String sel;

    private CaminhoPagina() {}

    /**
     * Re-reads the candidacy object on every call, so the columns, inspector and confirm dialogs
     * always see the latest server data.
     */
    static JsonObject cand() { return MundoTela.obj(MundoCliente.universos(), "candidatura"); }

    /**
     * Until the body has a "meu" entry, only a loading line is drawn and no click targets are
     * registered.
     */
    static void desenhar(MundoTela tela, GuiGraphics gfx, Font fonte, int larg, int alt, int mx, int my) {
        JsonObject corpo = MundoCliente.universos();
        if (!corpo.has("meu")) {
            MundoPincel.escreve(gfx, fonte, MundoPincel.t("mundo.carregando"), 124, 64, -7561812, false);
            return;
        }
        // Content area: 116 px from the left, 58 from the top, 44 above the bottom and 22 from the
        // right edge; wI is the fixed inspector width on the right.
        int pL = 116, pT = 58;
        int pB = alt - 44;
        int pR = larg - 22;
        int wI = 188;

        // sem universo próprio a página fica trancada
        if (MundoTela.num(MundoTela.obj(corpo, "meu"), "u") <= 0) {
            travado(tela, gfx, fonte, larg, alt, mx, my);
            return;
        }

        // as abas dos herdeiros, quando existem, empurram o conteúdo para baixo
        int altH = HerdeirosPagina.abas(tela, gfx, fonte, pL, pT, pR - pL, mx, my);
        // Once the heir tabs exist, any sub-tab other than "caminhos" hands the whole area to the
        // heirs page, and the path columns are skipped.
        if (altH > 0) {
            pT += altH + 2;
            if (!"caminhos".equals(HerdeirosPagina.sub)) {
                HerdeirosPagina.desenhar(tela, gfx, fonte, pL, pT, larg, pB, mx, my);
                return;
            }
        }

        JsonObject c = cand();
        String atual = MundoTela.str(c, "caminho");
        // Set only once: it takes the player's current path, or the first id when that string is
        // empty.
        if (sel == null) sel = atual.isEmpty() ? IDS[0] : atual;
        // Three columns share the width left of the inspector, minus a 6 px gap to it and two 7 px
        // gaps between columns. Example: larg 640 gives 502 px of content, so col = (502-188-20)/3
        // = 98. The columns start at 116, 221 and 326, and the inspector starts at 430.
        int col = (pR - pL - wI - 6 - 14) / 3;
        for (int i = 0; i < 3; i++) coluna(tela, gfx, fonte, pL + i * (col + 7), pT, col, pB - pT, IDS[i], atual, mx, my);
        inspetor(tela, gfx, fonte, pR - wI, pT, wI, pB - pT, c, atual, mx, my);
    }

    /**
     * Linear search of the "caminhos" array by "id"; a path that is not listed yields 0 merit.
     */
    static double merito(JsonObject c, String caminho) {
        for (var e : MundoTela.arr(c, "caminhos")) {
            if (caminho.equals(MundoTela.str(e.getAsJsonObject(), "id"))) return MundoTela.dbl(e.getAsJsonObject(), "merito");
        }
        return 0;
    }

    /**
     * Same lookup as merito but returns that path's "kit" array, or a new empty array when the id
     * is not listed.
     */
    static JsonArray kit(JsonObject c, String caminho) {
        for (var e : MundoTela.arr(c, "caminhos")) {
            if (caminho.equals(MundoTela.str(e.getAsJsonObject(), "id"))) return MundoTela.arr(e.getAsJsonObject(), "kit");
        }
        return new JsonArray();
    }

    /**
     * The whole card is registered as a click target at the end, so a click anywhere on it selects
     * the path through clique.
     */
    private static void coluna(MundoTela tela, GuiGraphics gfx, Font fonte, int x, int y, int w, int h,
                               String caminho, String atual, int mx, int my) {
        // Three independent states: selected in the inspector, the player's own path, and under
        // the mouse. Each one changes the brightness, halo or icon.
        boolean aqui = caminho.equals(sel);
        boolean eu = caminho.equals(atual);
        boolean sob = mx >= x && my >= y && mx < x + w && my < y + h;
        int lum = -2639617;
        MundoPincel.card(gfx, fonte, x, y, w, h, aqui ? lum : MundoPincel.a(lum, 0.5f), null);
        if (aqui || sob) MundoPincel.halo(gfx, x + w / 2f, y + 32, 34, lum, aqui ? 0.5f : 0.25f);
        // Paths that are not the player's own use the "_candidato" variant of the icon.
        MundoPincel.icone(gfx, MundoTela.tab("caminho_" + caminho + (eu ? "" : "_candidato")), x + w / 2 - 16, y + 12, 32);
        if (eu) {
            Component tag = MundoPincel.t("mundo.caminho.oSeu");
            // The chip is centred using the text width plus 8 px of padding.
            MundoPincel.chip(gfx, fonte, x + (w - fonte.m_92852_(tag) - 8) / 2, y + 2, tag, lum, true);
        }
        MundoPincel.escreveC(gfx, fonte, MundoPincel.caber(fonte,
                MundoPincel.t("mundo.caminho.curto." + caminho).m_6881_().m_130938_(s -> s), w - 8),
                x + w / 2, y + 50, aqui ? -1774093 : MundoPincel.a(-1774093, 0.85f), true);
        // o papel do caminho, centrado, em no máximo três linhas
        int ly = 0;
        for (FormattedCharSequence fc : fonte.m_92923_(MundoPincel.t("mundo.caminho.papel." + caminho), w - 10)) {
            // Wrapped lines past the third are still counted but never drawn, so long role text is
            // cut off at three lines.
            if (ly < 3) gfx.m_280649_(fonte, fc, x + (w - fonte.m_92724_(fc)) / 2, y + 63 + ly * 10, -7561812, false);
            ly++;
        }

        // The list of merit sources starts 98 px below the card top, with one 10 px row and a
        // small bullet for each source id.
        int ry = y + 98;
        MundoPincel.escreve(gfx, fonte, MundoPincel.caber(fonte, MundoPincel.t("mundo.caminho.rendeMerito"), w - 12),
                x + 8, ry, MundoPincel.a(lum, 0.9f), false);
        ry += 11;
        for (JsonElement f : MundoTela.arr(MundoTela.obj(cand(), "fontes"), caminho)) {
            MundoPincel.plate(gfx, x + 9, ry + 3, 3, 3, 1, lum);
            MundoPincel.escreve(gfx, fonte, MundoPincel.caber(fonte,
                    MundoPincel.t("mundo.caminho.fonte." + f.getAsString()), w - 22), x + 16, ry, -1774093, false);
            ry += 10;
        }

        // The cap is forced to at least 1, so the bar fraction m / teto never divides by zero or
        // by a negative number.
        double teto = Math.max(1, MundoTela.dbl(cand(), "teto"));
        int rodape = y + h - 98;
        double m = merito(cand(), caminho);
        // The merit block sits 98 px above the card bottom. A long source list pushes it further
        // down, to 6 px below the last source row.
        int ml = Math.max(ry + 6, rodape);
        MundoPincel.escreve(gfx, fonte, MundoPincel.t("mundo.caminho.merito"), x + 8, ml, MundoPincel.a(lum, 0.9f), false);
        // The hover band covers the label, bar and cap line, which is 28 px tall, and shows the
        // glossary entry for divine merit.
        if (mx >= x && my >= ml - 2 && mx < x + w && my < ml + 26) tela.dica(MundoGuia.termo("meritoDivino"));
        MundoPincel.escreveR(gfx, fonte, MundoPincel.c(MundoTela.mil(Math.round(m))), x + w - 8, ml, -1774093, false);
        MundoPincel.barra(gfx, x + 8, ml + 11, w - 16, 4, (float) (m / teto), eu ? lum : MundoPincel.a(lum, 0.5f));
        MundoPincel.escreveR(gfx, fonte, MundoPincel.t("mundo.caminho.deTeto", MundoTela.mil(Math.round(teto))),
                x + w - 8, ml + 18, MundoPincel.a(-7561812, 0.8f), false);

        // a placa do posto; se os herdeiros não a desenham, mostra o posto trancado
        int ah = y + h - 46;
        // placaPosto reports whether the heirs page drew the post plate. Only when it did not is
        // the locked post with its lock icon and two-line text drawn.
        if (!HerdeirosPagina.placaPosto(tela, gfx, fonte, caminho, x, ah, w, mx, my)) {
            MundoPincel.plate(gfx, x + 6, ah, w - 12, 38, 3, 0x50162432);
            MundoPincel.cadeado(gfx, x + 10, ah + 4, MundoPincel.a(lum, 0.8f));
            MundoPincel.escreve(gfx, fonte, MundoPincel.caber(fonte, MundoPincel.t("mundo.caminho.posto15"), w - 30),
                    x + 22, ah + 5, MundoPincel.a(lum, 0.9f), false);
            MundoPincel.paragrafo(gfx, fonte, MundoPincel.t("mundo.posto." + caminho), x + 10, ah + 16, w - 20, -7561812, 10, 2);
        }

        tela.alvos.add(new MundoTela.Alvo("cam:sel:" + caminho, x, y, w, h));
    }

    /** Chave do rótulo do estágio atual; a variante A é a forma alternativa do mesmo rótulo. */
    static String rotulo() { return HerdeirosPagina.herdeiroAgora() ? "herdeiro.tela.selo" : "candidato".equals(MundoTela.str(cand(), "estagio")) ? "mundo.caminho.candidato" : "mundo.caminho.aspirante"; }
    /**
     * Both label methods check heir status first, so an heir gets the heir label even when the
     * stage is also "candidato".
     */
    static String rotuloA() { return HerdeirosPagina.herdeiroAgora() ? "herdeiro.tela.seloA" : "candidato".equals(MundoTela.str(cand(), "estagio")) ? "mundo.caminho.candidatoA" : "mundo.caminho.aspiranteA"; }

    // o que cada degrau depois da provação desbloqueia
    static final String[] ITENS = { "mecI", "tecI", "mecII", "tecII" };
    /**
     * Rung labels indexed by the stage nv computed in inspetor: 0 aspirant, 1 trial available, 2
     * candidate, 3 heir.
     */
    static final String[] ESCADA = {"mundo.caminho.aspirante", "mundo.caminho.escada.1", "mundo.caminho.candidato", "mundo.caminho.escada.3"};

    private static void inspetor(MundoTela tela, GuiGraphics gfx, Font fonte, int x, int y, int w, int h,
                                 JsonObject c, String atual, int mx, int my) {
        MundoPincel.card(gfx, fonte, x, y, w, h, -2639617, null);
        MundoPincel.icone(gfx, MundoTela.tab("caminho_" + sel), x + 8, y + 8, 18);
        MundoPincel.escreve(gfx, fonte, MundoPincel.caber(fonte, MundoPincel.t("mundo.caminho." + sel), w - 40),
                x + 30, y + 8, -1774093, true);
        // The candidate flag, the rung and the live progress values apply only when the inspected
        // path is the player's own. For any other path, the rung is shown as 0.
        boolean eu = sel.equals(atual);
        boolean cd = eu && "candidato".equals(MundoTela.str(c, "estagio"));
        int degrau = eu ? MundoTela.num(c, "degrau") : 0;
        // Status text has three cases: no path at all, the own path with its stage and rung, or a
        // note naming the player's actual path.
        Component estado = atual.isEmpty() ? MundoPincel.t("mundo.caminho.nenhum")
                : eu ? MundoPincel.t(cd ? "mundo.caminho.estado.candidato" : "mundo.caminho.estado.aspirante", degrau)
                : MundoPincel.t("mundo.caminho.seuE", MundoPincel.t("mundo.caminho.curto." + atual));

        // a escada, parada no degrau em que o jogador está
        if (eu && !atual.isEmpty()) {
            // The order of checks matters: heir beats candidate, and candidate beats an available
            // trial. Example: a candidate who is also an heir gets nv 3.
            int nv = HerdeirosPagina.herdeiroAgora() ? 3 : cd ? 2 : MundoTela.bool(c, "provacao") ? 1 : 0;
            int bx = x + 30;
            // Four 6 px pips spaced 10 px apart. Pips before nv are lit, the one at nv is
            // highlighted (with its own colour when nv is 1), and later ones are faint. A
            // connector before a pip is lit when that pip is at or below nv.
            for (int i = 0; i < 4; i++) {
                if (i > 0) gfx.m_280509_(bx - 4, y + 22, bx, y + 23,
                        i <= nv ? -2639617 : MundoPincel.a(-2639617, 0.25f));
                MundoPincel.plate(gfx, bx, y + 19, 6, 6, 1,
                        i < nv ? -2639617 : i == nv ? (nv == 1 ? -1325720 : -1774093) : MundoPincel.a(-2639617, 0.22f));
                bx += 10;
            }
            // melhor picks whichever of the status text or the rung label fits between the last
            // pip and the right edge minus 8.
            Component ond = MundoPincel.t(ESCADA[nv]);
            // o texto ao lado da escada escolhe a forma que cabe até a borda
            MundoPincel.escreve(gfx, fonte, MundoPincel.melhor(fonte, x + w - 8 - bx - 2, estado, ond),
                    bx + 2, y + 19, cd ? -2639617 : nv == 1 ? -6234 : -7561812, false);
            // Hovering the ladder shows all four rungs joined by "›", the current rung, and a
            // next-step hint keyed by nv.
            if (mx >= x + 28 && my >= y + 16 && mx < x + w && my < y + 29) tela.dica(MundoPincel.t("mundo.caminho.escada.titulo"),
                    MundoPincel.c(MundoPincel.t(ESCADA[0]).getString() + " › " + MundoPincel.t(ESCADA[1]).getString()
                            + " › " + MundoPincel.t(ESCADA[2]).getString() + " › " + MundoPincel.t(ESCADA[3]).getString()),
                    MundoPincel.t("mundo.caminho.escada.voce", ond), MundoPincel.t("mundo.caminho.escada.prox." + nv));
        } else {
            MundoPincel.escreve(gfx, fonte, MundoPincel.caber(fonte, estado, w - 40),
                    x + 30, y + 19, cd ? -2639617 : -7561812, false);
        }
        int ry = y + 34;
        // For the own path, progress uses the server's current merit and its previous and next
        // thresholds. For any other path, it assumes a base of 0 and a fixed next threshold of
        // 1000.
        double m = eu ? MundoTela.dbl(c, "meritoAtual") : merito(c, sel);
        double prox = eu ? MundoTela.dbl(c, "proximo") : 1000.0;
        double entrou = eu ? MundoTela.dbl(c, "anterior") : 0;
        MundoPincel.escreve(gfx, fonte, MundoPincel.caber(fonte, MundoPincel.t("mundo.caminho.degrau", degrau), w / 2),
                x + 8, ry, MundoPincel.a(-2639617, 0.9f), true);
        if (mx >= x + 6 && my >= ry - 2 && mx < x + w - 6 && my < ry + 24) tela.dica(MundoGuia.termo("degrau"));
        // A negative next threshold means the top rung, so the text and the full bar switch to
        // their maximum form.
        MundoPincel.escreveR(gfx, fonte, prox < 0 ? MundoPincel.t("mundo.caminho.degrauMax")
                : MundoPincel.t("mundo.caminho.proximo", MundoTela.mil(Math.round(prox))), x + w - 8, ry, -7561812, false);
        ry += 11;
        // Progress inside the current rung is clamped to 0..1, with a denominator of at least 1.
        // Example: merit 1500 between 1000 and 2000 gives 0.5.
        MundoPincel.barra(gfx, x + 8, ry, w - 16, 4,
                prox < 0 ? 1 : (float) Math.max(0, Math.min(1, (m - entrou) / Math.max(1, prox - entrou))),
                eu ? -2639617 : MundoPincel.a(-2639617, 0.5f));
        ry += 7;
        MundoPincel.escreveR(gfx, fonte, MundoPincel.c(MundoTela.mil(Math.round(m))
                        + (prox < 0 ? "" : " / " + MundoTela.mil(Math.round(prox)))),
                x + w - 8, ry, MundoPincel.a(-7561812, 0.85f), false);
        ry += 12;

        MundoPincel.escreve(gfx, fonte, MundoPincel.caber(fonte, MundoPincel.t("mundo.caminho.desbloqueios"), w - 16),
                x + 8, ry, MundoPincel.a(-2639617, 0.9f), false);
        ry += 11;
        // Merit thresholds for the five rows below, read by index.
        JsonArray ds = MundoTela.arr(c, "degraus");
        // cada degrau com seu estado e o mérito que pede
        for (int i = 0; i < 5; i++) {
            // The trial counts as done exactly when the player is a candidate on this path. Other
            // rows need the own path and the matching "desbloq" flag.
            boolean ok = i == 0 ? cd : eu && MundoTela.bool(MundoTela.obj(c, "desbloq"), ITENS[i - 1]);
            // provação liberada mas ainda não vencida
            boolean feita = i == 0 && !ok && eu && MundoTela.bool(c, "provacao");
            // Row 0 uses the per-path trial key; other rows use the per-path kit key for that
            // item.
            String k = i == 0 ? "mundo.caminho.provacao." + sel : "mundo.caminho.kit." + sel + "." + ITENS[i - 1];
            if (ok) { MundoPincel.plate(gfx, x + 8, ry - 1, 12, 10, 2, MundoPincel.a(-2639617, 0.35f));
                      MundoPincel.escreveC(gfx, fonte, MundoPincel.c("✔"), x + 14, ry, -2639617, false); }
            else if (feita) { MundoPincel.plate(gfx, x + 8, ry - 1, 12, 10, 2, MundoPincel.a(-1325720, 0.3f));
                              MundoPincel.escreveC(gfx, fonte, MundoPincel.c("›"), x + 14, ry, -6234, false); }
            else { MundoPincel.plate(gfx, x + 8, ry - 1, 12, 10, 2, 0x60162432);
                   MundoPincel.cadeado(gfx, x + 10, ry - 1, MundoPincel.a(-2639617, 0.7f)); }
            // o valor fica na borda; o nome encolhe para não o cobrir
            Component val = MundoPincel.c(ds.size() > i ? MundoTela.mil(Math.round(ds.get(i).getAsDouble())) : "");
            MundoPincel.escreve(gfx, fonte, MundoPincel.caber(fonte, MundoPincel.t(k), w - 30 - fonte.m_92852_(val)), x + 24, ry,
                    ok ? -1774093 : feita ? -6234 : MundoPincel.a(-1774093, 0.7f), false);
            MundoPincel.escreveR(gfx, fonte, val, x + w - 8, ry, MundoPincel.a(-7561812, 0.75f), false);
            // The tooltip passes i+1 as the argument to the requirement text, so rows are numbered
            // from 1.
            if (mx >= x + 6 && mx < x + w - 6 && my >= ry - 1 && my < ry + 10)
                tela.dica(MundoPincel.t(k), MundoPincel.t(k + ".desc"),
                        feita ? MundoPincel.t("mundo.caminho.provacaoLiberada")
                        : MundoPincel.t(ok ? "mundo.caminho.liberado" : i == 0 ? "mundo.caminho.req.provacao" : "mundo.caminho.req.degrau", i + 1));
            ry += 11;
        }
        ry += 4;

        // o quadro da troca de caminho e, abaixo, o botão de ação
        int ra = y + h - 34;
        boolean pode = MundoTela.bool(c, "podeTrocar");
        boolean caro = MundoTela.bool(c, "trocaComCusto");
        long fim = MundoTela.lng(c, "trocaAte");
        // The path-change panel is at most 48 px tall and must end 6 px above the button at ra.
        // Below 24 px it is skipped entirely.
        int ch = Math.min(48, ra - ry - 6);
        if (ch >= 24) {
            Component msg = caro
                    ? MundoPincel.t("mundo.caminho.trocaCusto", MundoTela.num(c, "trocaPerdaPct"), MundoTela.num(c, "trocaZeniPct"),
                                    MundoTela.mil(MundoTela.lng(c, "trocaZeniMin")), MundoTela.num(c, "recargaDias"))
                    : MundoPincel.t("mundo.caminho.trocaLivre", MundoTela.num(c, "recargaLivreDias"));
            // The panel shows as locked, with its end date, only when changing is not allowed, the
            // player already has a path, and a different path is being inspected.
            boolean trava = !pode && !atual.isEmpty() && !eu;
            MundoPincel.plate(gfx, x + 6, ry, w - 12, ch, 3, trava ? 0x50162432 : MundoPincel.a(-1325720, 0.08f));
            gfx.m_280509_(x + 6, ry + 4, x + 8, ry + ch - 4, trava ? -11115665 : -1325720);
            if (trava) {
                MundoPincel.cadeado(gfx, x + 13, ry + 4, -11115665);
                MundoPincel.escreve(gfx, fonte, MundoPincel.caber(fonte,
                                MundoPincel.t("mundo.caminho.fixoAte", MundoPincel.data(fim)), w - 38),
                        x + 25, ry + 5, MundoPincel.mix(-11115665, -1774093, 0.4f), true);
            } else {
                MundoPincel.escreve(gfx, fonte, MundoPincel.caber(fonte, MundoPincel.t("mundo.caminho.trocarTitulo"), w - 26),
                        x + 13, ry + 4, -6234, true);
            }
            // se o texto do custo não cabe, usa a forma curta; a dica mostra o inteiro
            boolean longo = caro && !MundoPincel.cabe(fonte, msg, w - 24, Math.max(1, (ch - 18) / 10));
            MundoPincel.paragrafo(gfx, fonte, MundoPincel.frases(fonte, longo ? MundoPincel.t("mundo.caminho.trocaCustoCurto") : msg,
                    w - 24, Math.max(1, (ch - 18) / 10), true), x + 13, ry + 16, w - 24, caro ? MundoPincel.mix(-11115665, -1774093, 0.5f) : -7561812, 10, (ch - 18) / 10);
            if (mx >= x + 6 && my >= ry && mx < x + w - 6 && my < ry + ch)
                tela.dica(MundoPincel.t("mundo.caminho.trocarTitulo"), msg);
        }

        // The bottom slot shows one of three things: the trial button for the own path when a
        // trial is available, a plain "your path" plate for the own path otherwise, or a follow
        // button for any other path.
        if (eu && MundoTela.bool(c, "provacao"))
            tela.botao(gfx, "cam:provacao", x + 8, ra, w - 16, 22, MundoPincel.t("mundo.caminho.fazerProvacao"), -1325720, true, 1f, mx, my);
        else if (eu)
            { MundoPincel.plate(gfx, x + 8, ra, w - 16, 22, 5, MundoPincel.a(-2639617, 0.14f));
              MundoPincel.escreveC(gfx, fonte, MundoPincel.t("mundo.caminho.oSeuCaminho"), x + w / 2, ra + 7, -2639617, true); }
        else {
            // Following is enabled for a player with no path or when a change is allowed. The
            // disabled button also gets a strength of 0 instead of 1.
            boolean seguir = atual.isEmpty() || pode;
            tela.botao(gfx, "cam:seguir:" + sel, x + 8, ra, w - 16, 22, MundoPincel.t("mundo.caminho.seguir"),
                    -2639617, seguir, seguir ? 1f : 0f, mx, my);
        }
    }

    /** Página trancada para quem ainda não tem universo, com a apresentação do caminho e o atalho ao multiverso. */
    private static void travado(MundoTela tela, GuiGraphics gfx, Font fonte, int larg, int alt, int mx, int my) {
        // The locked card is at most 340 px wide and centred in the 116..larg-22 band. Its top is
        // centred together with the intro text below it but kept at least 42 px under 58, so the
        // icons drawn 40 px above stay clear of the top. Example: alt 300 with a 60 px intro gives
        // max(42, (198-158+40)/2) = 42, so y = 100.
        int w = Math.min(340, larg - 160);
        int x = 116 + (larg - 22 - 116 - w) / 2;
        int h = 90;
        int g = 8;
        int gap = 40;
        int ag = MundoGuia.alturaApresentacao(fonte, "caminho", w);
        int y = 58 + Math.max(42, (alt - 44 - 58 - (h + g + ag) + gap) / 2);
        MundoGuia.apresentacao(gfx, fonte, "caminho", x, y + h + g, w, -2639617);
        // The three path icons use the dimmed "_candidato" variant at 35 % strength, spaced 36 px
        // apart around the card centre.
        for (int i = 0; i < 3; i++)
            MundoPincel.icone(gfx, MundoTela.tab("caminho_" + IDS[i] + "_candidato"), x + w / 2 - 50 + i * 36, y - 40, 28, 0.35f);
        MundoPincel.card(gfx, fonte, x, y, w, h, -6297912, null);
        gfx.m_280509_(x + 1, y, x + w - 1, y + 2, MundoPincel.a(-6297912, 0.7f));
        MundoPincel.plate(gfx, x + 10, y + 12, 16, 16, 3, MundoPincel.a(-6297912, 0.18f));
        MundoPincel.cadeado(gfx, x + 14, y + 15, -6297912);
        MundoPincel.escreve(gfx, fonte, MundoPincel.caber(fonte, MundoPincel.t("mundo.caminho.travado.titulo"), w - 44),
                x + 34, y + 14, -6297912, true);
        MundoPincel.paragrafo(gfx, fonte, MundoPincel.t("mundo.caminho.travado.txt"), x + 34, y + 28, w - 44, -7561812, 10, 3);
        tela.botao(gfx, "cam:multiverso", x + w - 130, y + h - 26, 120, 18,
                MundoPincel.t("mundo.universo.verMultiverso"), -6297912, true, 0.5f, mx, my);
    }

    /**
     * The heirs page is asked first. Ids without "cam:" return false so other handlers can try
     * them, and every "cam:" id counts as handled, even one not matched below.
     */
    static boolean clique(MundoTela tela, String id) {
        if (HerdeirosPagina.clique(tela, id)) return true;
        if (!id.startsWith("cam:")) return false;
        String k = id.substring(4);
        // The selection is taken directly from the id suffix, which is written by coluna with one
        // of the IDS.
        if (k.startsWith("sel:")) { sel = k.substring(4); MundoTela.som(1.1f, 0.5f); return true; }
        // Opens the universe vacancies view and then switches the screen to "universos".
        if (k.equals("multiverso")) { UniversoPagina.verVagas(); tela.irPara("universos"); return true; }
        if (k.startsWith("seguir:")) { pedir(tela, k.substring(7)); return true; }
        if (k.equals("provacao")) {
            String meu = MundoTela.str(cand(), "caminho");
            // o hakaishin usa as chaves da provação de destruição
            String caminho = "hakaishin".equals(meu) ? "destruicao" : meu;
            // The confirm action sends the trial request through CortinaMenteCliente.pedir. The
            // result supplier always reports "ok", and closing the dialog clears tela.confirmar.
            MundoConfirmar pv = new MundoConfirmar("cam:provacao", -1325720,
                    MundoPincel.t("provacao.titulo." + caminho), MundoPincel.t("provacao.sub." + caminho),
                    MundoTela.tab("caminho_" + meu), 0, 0,
                    MundoPincel.t("sintonia.guia.provacao.entrar"),
                    () -> CortinaMenteCliente.pedir(() -> MundoCliente.enviar("universos", "provacao", meu)),
                    () -> "ok", () -> tela.confirmar = null);
            // Rows are added in order: objective, method, failure (added with pesa), then the
            // attempt note.
            pv.ok(MundoPincel.t("sintonia.guia.provacao." + caminho + ".objetivo"));
            pv.ok(MundoPincel.t("sintonia.guia.provacao." + caminho + ".como"));
            pv.pesa(MundoPincel.t("sintonia.guia.provacao." + caminho + ".falha"));
            pv.ok(MundoPincel.t("sintonia.guia.provacao.tentativa"));
            // The dialog's preview stage runs the trial demo for the mapped key, passing the four
            // colour components it receives.
            pv.palco = (md, cor) -> DemoPalco.provacao(md, caminho, cor[0], cor[1], cor[2], cor[3]);
            tela.confirmar(pv);
            MundoTela.som(1.2f, 0.6f);
            return true;
        }
        // Unrecognised "cam:" ids are still consumed here.
        return true;
    }

    /**
     * Builds the confirm dialog for switching to a new path. Its content depends on whether the
     * switch has a cost, and it starts a path "moment" once the switch succeeds.
     */
    static void pedir(MundoTela tela, String novo) {
        String atual = MundoTela.str(cand(), "caminho");
        boolean custo = MundoTela.bool(cand(), "trocaComCusto");
        MundoConfirmar cf = new MundoConfirmar("cam:" + novo, -2639617,
                MundoPincel.t("mundo.caminho.cf.titulo", MundoPincel.t("mundo.caminho." + novo)),
                MundoPincel.t("mundo.caminho.cf.subAspirante"),
                MundoTela.tab("caminho_" + novo), 0, 0, MundoPincel.t("mundo.caminho.cf.confirmar"),
                () -> MundoCliente.enviar("universos", "caminho", novo),
                // só aceita a resposta desta troca; sem resposta, vale o caminho já atualizado
                () -> { JsonObject r = MundoCliente.respostaUniverso();
                        // A server reply counts only if it is for the "caminho" action and targets
                        // this path; its code is then returned. With no reply at all, "ok" is
                        // returned once the candidacy already shows the new path, and null in
                        // every other case.
                        if (r != null && "caminho".equals(MundoTela.str(r, "acao")) && novo.equals(MundoTela.str(r, "alvo")))
                            return MundoTela.str(r, "codigo");
                        return r == null && novo.equals(MundoTela.str(cand(), "caminho")) ? "ok" : null; },
                () -> tela.iniciarMomento(new MundoMomento(MundoMomento.Tipo.CAMINHO, novo, 0, 0)));
        cf.ok(MundoPincel.t("mundo.caminho.cf.merito"));
        // A costly switch lists four penalty rows, read from a fresh candidacy snapshot: the lost
        // seal, frozen merit, zeni cost and cooldown.
        if (custo) {
            JsonObject a = cand();
            cf.pesa(MundoPincel.t("mundo.caminho.cf.perdeSelo"));
            cf.pesa(MundoPincel.t("mundo.caminho.cf.congela", MundoPincel.t("mundo.caminho.curto." + atual),
                    MundoTela.num(a, "trocaPerdaPct"), MundoTela.mil(MundoTela.lng(a, "trocaPerda"))));
            cf.pesa(MundoPincel.t("mundo.caminho.cf.zeni", MundoTela.num(a, "trocaZeniPct"),
                    MundoTela.mil(MundoTela.lng(a, "trocaZeniMin")), MundoTela.mil(MundoTela.lng(a, "trocaZeniMax"))));
            cf.pesa(MundoPincel.t("mundo.caminho.cf.recarga", MundoTela.num(a, "recargaDias")));
        } else {
            // In a free switch, the note that the old path is kept appears only when the player
            // had a path before.
            if (!atual.isEmpty()) cf.ok(MundoPincel.t("mundo.caminho.cf.guardado", MundoPincel.t("mundo.caminho.curto." + atual)));
            cf.ok(MundoPincel.t("mundo.caminho.cf.livre7", MundoTela.num(cand(), "recargaLivreDias")));
            cf.pesa(MundoPincel.t("mundo.caminho.cf.depois2"));
        }
        tela.confirmar(cf);
    }
}
