/*
 * Reads the "semanaU" object from the universe snapshot and draws the weekly half of the Universe
 * screen. desenhar splits the area into a left column of weekly goals and a fixed 188-pixel right
 * column that stacks the MVP card above the trophy milestones card. No state is kept: every method
 * reads sem() again, so each frame shows whatever snapshot MundoCliente holds at that moment.
 * ligada, feitas and rotuloAba let the caller decide whether the panel shows and what the tab
 * title counts, and hover checks on mx/my send tooltips through tela.dica.
 */
package com.dragonminez.champions.mundo.cliente;

import com.dragonminez.champions.mundo.nucleo.UniversoMetasRegras;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A metade semana do Universo (o objeto "semanaU" do snapshot): as metas semanais,
 * o MVP da semana e os marcos do trofeu.
 */
@OnlyIn(Dist.CLIENT)
final class UniversoSemana {

    private UniversoSemana() {}

    /**
     * Looks up "semanaU" through MundoTela.obj on every call; nothing is cached, so callers in the
     * same frame each do their own lookup.
     */
    static JsonObject sem() {
        return MundoTela.obj(MundoCliente.universos(), "semanaU");
    }

    /** Painel proprio so quando ha aliados e o snapshot marca "tela". */
    static boolean ligada(int aliados) {
        JsonObject sem = sem();
        // Both conditions must hold: with zero allies the panel stays off even when the snapshot
        // sets "tela".
        return aliados > 0 && MundoTela.bool(sem, "tela");
    }

    /** Metas semanais cumpridas neste ciclo (o contador da aba). */
    static int feitas() {
        int n = 0;
        // Counts only entries whose "paga" flag is true; each array element must be a JSON object,
        // since getAsJsonObject throws on anything else.
        for (JsonElement mel : MundoTela.arr(sem(), "metas")) if (MundoTela.bool(mel.getAsJsonObject(), "paga")) n++;
        return n;
    }

    /** Titulo da aba Semana: o contador so enquanto as metas existem. */
    static Component rotuloAba() {
        int metas = MundoTela.arr(sem(), "metas").size();
        // With 3 goals of which 1 is paid, the key gets the arguments (1, 3); with an empty
        // "metas" array the plain title without a counter is used.
        return metas > 0 ? MundoPincel.t("mundo.universo.aba.semanaN", feitas(), metas)
                : MundoPincel.t("mundo.universo.aba.semana");
    }

    /** Icone pra fonte de uma meta. */
    static String icone(String fonte) {
        // A null source is mapped to the empty string first, because a switch on a null String
        // throws; empty and unknown sources both fall to "universo".
        return switch (fonte == null ? "" : fonte) {
            case "saga" -> "degrau";
            case "fenda" -> "fenda_maior";
            case "chefe_mundial" -> "operacao";
            case "diaria" -> "rito";
            case "fauna" -> "planeta";
            case "faccao" -> "insignia";
            case "atividade" -> "merito";
            default -> "universo";
        };
    }

    /** A metade semana completa: metas a esquerda, MVP e marcos empilhados na coluna direita. */
    static void desenhar(MundoTela tela, GuiGraphics g, Font fonte, int l, int a,
                         JsonObject trofeu, int semana, int mx, int my) {
        JsonObject sem2 = sem();
        // The goals column starts at x 116 and fills the gap up to the right column, which sits 22
        // from the right edge, with 6 pixels between them. For l = 480 the goals are
        // 480-22-116-188-6 = 148 wide and the right column starts at 270.
        final int col = 116;
        int topo = 76;
        int larguraMeta = l - 22 - col - 188 - 6;
        int alturaCorte = a - 44;
        metas(tela, g, fonte, sem2, semana, col, topo, larguraMeta, alturaCorte - topo, mx, my);
        int xDireita = l - 22 - 188;
        int larguraDireita = 188;
        // The MVP card takes half the usable height minus 8, clamped to 76..104. For a = 300 the
        // cut is 256, the usable height 180, and 180/2-8 = 82; the milestones card then starts at
        // 76+82+6 = 164 and gets 256-164 = 92.
        int alturaMvp = Math.min(104, Math.max(76, (alturaCorte - topo) / 2 - 8));
        mvp(tela, g, fonte, sem2, xDireita, topo, larguraDireita, alturaMvp, mx, my);
        int yTrofeu = topo + alturaMvp + 6;
        marcos(tela, g, fonte, sem2, trofeu, xDireita, yTrofeu, larguraDireita, alturaCorte - yTrofeu, mx, my);
    }

    /** As metas da semana: regras no topo, uma ficha por meta. */
    private static void metas(MundoTela tela, GuiGraphics g, Font fonte, JsonObject sem, int semana,
                              int x, int y, int l, int a, int mx, int my) {
        MundoPincel.card(g, fonte, x, y, l, a, -6297912, null);
        // A 2-pixel accent strip along the top edge of the card, inset one pixel on each side.
        g.m_280509_(x + 1, y, x + l - 1, y + 2, MundoPincel.a(-6297912, 0.6f));
        HojeAgora.icone(g, "universo", x + 8, y + 6, 1f);
        // te is the milliseconds left until the turnover; it is clamped to zero only for the text,
        // and the colour switches to the warning tone once less than one day (86,400,000 ms)
        // remains.
        long te = MundoTela.lng(sem, "viradaEm") - MundoCliente.agora();
        Component vira = MundoPincel.t("mundo.universo.semana.vira", MundoPincel.falta(Math.max(0L, te)));
        int lvira = fonte.m_92852_(vira);
        // The title is cut to the width left after the right-aligned countdown, so the two never
        // overlap; the 36 covers the icon indent and both margins.
        Component tit = MundoPincel.caber(fonte, MundoPincel.t("mundo.universo.semana.titulo", semana), l - 36 - lvira);
        MundoPincel.escreve(g, fonte, tit, x + 21, y + 7, MundoPincel.a(-6297912, 0.95f), false);
        MundoPincel.escreveR(g, fonte, vira, x + l - 8, y + 7, te < 86400000L ? -1336451 : -6234, false);
        int gloria = MundoTela.num(sem, "gloriaPorMeta");
        HojeAgora.icone(g, "gloria", x + 8, y + 20, 0.9f);
        Component regra = MundoPincel.t("mundo.universo.semana.regra", gloria);
        MundoPincel.escreve(g, fonte, MundoPincel.caber(fonte, MundoPincel.frases(fonte, regra, l - 30, 1, true), l - 30),
                x + 21, y + 21, -7561812, false);
        // The hover zone is the rule row only (y+18 to y+31), and shows the title with the full
        // rule text that may have been trimmed on screen.
        if (mx >= x && my >= y + 18 && mx < x + l && my < y + 31)
            tela.dica(MundoPincel.t("mundo.universo.semana.titulo", semana), regra);

        JsonArray metas = MundoTela.arr(sem, "metas");
        int corpo = y + 35;
        // sobrando is the height from the top of the list down to a 6-pixel bottom margin.
        int sobrando = y + a - 6 - corpo;
        // With no goals, the message tells apart goals being switched off from a week that simply
        // has none, and nothing else is drawn.
        if (metas.isEmpty()) {
            MundoPincel.paragrafo(g, fonte, MundoTela.bool(sem, "metasLigadas")
                            ? MundoPincel.t("mundo.universo.semana.semMetas")
                            : MundoPincel.t("mundo.universo.semana.metasDesligadas"),
                    x + 8, corpo + 4, l - 16, MundoPincel.a(-7561812, 0.85f), 10, 3);
            return;
        }
        int folga = 4;
        // Each goal gets an equal share of the space minus the 4-pixel gaps, clamped to 30..56.
        // With 180 pixels and 3 goals, (180-8)/3 = 57 becomes 56; with 8 goals, (180-28)/8 = 19
        // becomes 30, so some will not fit.
        int altura = Math.max(30, Math.min(56, (sobrando - folga * (metas.size() - 1)) / metas.size()));
        int yy = corpo;
        // The loop stops before a card would cross y+a-3, so goals beyond the visible space are
        // not drawn at all.
        for (int i = 0; i < metas.size() && yy + altura <= y + a - 3; i++, yy += altura + folga)
            meta(tela, g, fonte, metas.get(i).getAsJsonObject(), gloria, x + 6, yy, l - 12, altura, mx, my);
    }

    /** Uma meta: ficha com a barra do grupo, sua contribuicao e o premio. */
    private static void meta(MundoTela tela, GuiGraphics g, Font fonte, JsonObject m, int gloria,
                             int x, int y, int l, int a, int mx, int my) {
        String id = MundoTela.str(m, "id");
        String icone = icone(MundoTela.str(m, "fonte"));
        int cor = HojeArte.cor(icone);
        boolean paga = MundoTela.bool(m, "paga");
        boolean voce = MundoTela.bool(m, "contribuiu");
        int feito = MundoTela.num(m, "feito");
        // The target is forced to at least 1 so UniversoMetasRegras.fracao and the segment math
        // never receive a zero target.
        int alvo = Math.max(1, MundoTela.num(m, "alvo"));
        int minha = MundoTela.num(m, "minha");
        int ajuda = MundoTela.num(m, "contribuintes");
        boolean hover = mx >= x && my >= y && mx < x + l && my < y + a;

        // Paid goals get a green tint, stronger on hover; unpaid ones use neutral dark fills.
        MundoPincel.plate(g, x, y, l, a, 4,
                paga ? MundoPincel.a(-7414900, hover ? 0.14f : 0.09f) : (hover ? 0x2A253A49 : 0x1A192937));
        g.m_280509_(x, y + 4, x + 2, y + a - 4, paga ? -7414900 : cor);
        MundoPincel.plate(g, x + 6, y + 4, 15, 15, 3, MundoPincel.a(MundoPincel.mix(0xFF162432, cor, 0.22f), 0.95f));
        HojeAgora.icone(g, icone, x + 9, y + 7, 1f);

        int resReserva = 18;
        // Direita da linha de cima: o que ja saiu (verde) ou o que essa entrega vale (ouro).
        Component premio = paga ? (voce ? MundoPincel.t("mundo.universo.semana.recebeu", gloria)
                : MundoPincel.t("mundo.universo.semana.cumprida"))
                : MundoPincel.t("mundo.universo.semana.premio", gloria);
        // The chip width is the text width plus 8 of padding; the unpaid chip adds resReserva-7 =
        // 11 for the glory icon. For text 30 wide, a paid chip is 38 and an unpaid one 49,
        // right-aligned 6 from the card edge.
        int lpremio = fonte.m_92852_(premio) + 8 + (paga ? 0 : resReserva - 7);
        int dx0 = x + l - 6 - lpremio;
        if (paga) MundoPincel.chip(g, fonte, dx0, y + 5, premio, voce ? -7414900 : -7561812, false);
        else {
            MundoPincel.plate(g, dx0, y + 5, lpremio, 11, 3, MundoPincel.a(-1325720, 0.16f));
            g.m_280509_(dx0 + 3, y + 15, dx0 + lpremio - 3, y + 16, MundoPincel.a(-1325720, 0.6f));
            HojeAgora.icone(g, "gloria", dx0 + 3, y + 6, 1f);
            // The text starts at dx0+14, just past the icon drawn at dx0+3.
            MundoPincel.escreve(g, fonte, premio, dx0 + resReserva - 4, y + 7, -6234, false);
        }

        int tx = x + 26;
        Component nome = MundoPincel.t("mundo.universo.meta.nome." + id);
        // The name is cut to end 6 pixels before the prize chip, whose left edge dx0 depends on
        // the prize text.
        MundoPincel.escreve(g, fonte, MundoPincel.caber(fonte, nome, dx0 - 6 - tx), tx, y + 4,
                paga ? MundoPincel.a(-1774093, 0.8f) : -1774093, true);
        // The value escreve returns is kept so the contributor text can be placed just after the
        // progress numbers.
        int fim = MundoPincel.escreve(g, fonte,
                MundoPincel.c(MundoTela.mil(feito) + " / " + MundoTela.mil(alvo)), tx, y + 15,
                paga ? -7414900 : MundoPincel.a(-1774093, 0.9f), false);
        Component cola = MundoPincel.t("mundo.universo.semana.ajudando", ajuda);
        /* O seu aporte sai na direita (ouro, ou tinta suave quando zero); o "ajudando"
           ocupa o que sobra da linha entre o progresso e o aporte. */
        Component aporte = minha > 0
                ? MundoPincel.t("mundo.universo.semana.voce", MundoTela.mil(minha))
                : MundoPincel.t("mundo.universo.semana.voceNada");
        int laporte = fonte.m_92852_(aporte);
        MundoPincel.escreveR(g, fonte, aporte, x + l - 6, y + 18,
                minha > 0 ? -6234 : MundoPincel.a(-7561812, 0.75f), false);
        // The "helping" text gets whatever lies between the progress numbers plus 6 and the
        // right-aligned contribution minus 8, and is cut to that width.
        MundoPincel.escreve(g, fonte, MundoPincel.caber(fonte, MundoPincel.c("\u00B7 " + cola.getString()),
                        x + l - 6 - laporte - 8 - (tx + 6 + fim)), tx + 6 + fim, y + 15,
                -7561812, false);

        int yb = y + 28;
        // The bar needs a card at least 34 tall and the hint line at least 48, so minimum-height
        // cards of 30 show only the two text rows.
        if (a >= 34) {
            float frac = UniversoMetasRegras.fracao(feito, alvo);
            // Own share is capped at the group total so the gold overlay never runs past the group
            // bar.
            float mine = UniversoMetasRegras.fracao(Math.min(minha, feito), alvo);
            MundoPincel.barra(g, x + 6, yb, l - 12, 6, frac,
                    paga ? -7414900 : MundoPincel.mix(cor, -6297912, 0.35f));
            // The overlay spans l-14, inside the bar's one-pixel border from x+7. With l = 140 and
            // a share of 0.25, round(126 × 0.25) = round(31.5) = 32 pixels; a zero width draws
            // nothing.
            int w = Math.round((l - 14) * mine);
            if (w > 0) {
                MundoPincel.plate(g, x + 7, yb + 1, w, 4, 1, -1325720);
                g.m_280509_(x + 7, yb + 1, x + 7 + w, yb + 2, MundoPincel.a(0xFFFFFF, 0.35f));
            }
        }
        if (a >= 48) {
            MundoPincel.escreve(g, fonte,
                    MundoPincel.caber(fonte, paga ? MundoPincel.t("mundo.universo.semana.feitaTxt")
                            : MundoPincel.t("mundo.universo.semana.como." + id), l - 12),
                    x + 6, y + 37, MundoPincel.a(-7561812, 0.8f), false);
        }
        if (hover) {
            List<Component> linhas = new ArrayList<>();
            linhas.add(MundoPincel.t("mundo.universo.meta.nome." + id));
            // The tooltip percent is fracao times 100, rounded to the nearest whole number.
            linhas.add(MundoPincel.t("mundo.universo.semana.dica.progresso", MundoTela.mil(feito), MundoTela.mil(alvo),
                    Math.round(UniversoMetasRegras.fracao(feito, alvo) * 100)));
            linhas.add(MundoPincel.t("mundo.universo.semana.dica.voce", MundoTela.mil(minha)));
            linhas.add(MundoPincel.t("mundo.universo.semana.dica.premio", gloria));
            tela.dica(linhas);
        }
    }

    /** O MVP da semana: o lider em gloria, a sua parte e o premio. */
    private static void mvp(MundoTela tela, GuiGraphics g, Font fonte, JsonObject sem,
                            int x, int y, int l, int a, int mx, int my) {
        MundoPincel.card(g, fonte, x, y, l, a, -1325720, MundoPincel.t("mundo.universo.semana.mvp"));
        String lider = MundoTela.str(sem, "lider");
        long glider = MundoTela.lng(sem, "liderGloria");
        long minha = MundoTela.lng(sem, "minhaGloriaSemana");
        // With no local player the name is empty, and an empty leader never counts as you, so two
        // empty names cannot match.
        String meu = Minecraft.m_91087_().f_91074_ == null
                ? "" : Minecraft.m_91087_().f_91074_.m_36316_().getName();
        boolean voce = !lider.isEmpty() && lider.equalsIgnoreCase(meu);

        MundoPincel.halo(g, x + 15, y + 26, 9f, -1325720, 0.45f);
        MundoPincel.estrela(g, x + 15, y + 26, 4, -6234);
        Component pts = MundoPincel.c(MundoTela.mil(glider));
        MundoPincel.escreveR(g, fonte, pts, x + l - 8, y + 19, -6234, true);
        if (lider.isEmpty()) MundoPincel.escreve(g, fonte,
                MundoPincel.caber(fonte, MundoPincel.t("mundo.universo.semana.mvpNinguem"), l - 40 - fonte.m_92852_(pts)),
                x + 28, y + 19, MundoPincel.a(-7561812, 0.85f), false);
        else MundoPincel.escreve(g, fonte,
                MundoPincel.caber(fonte, MundoPincel.c(lider), l - 40 - fonte.m_92852_(pts)),
                x + 28, y + 19, voce ? -6234 : -1774093, true);
        MundoPincel.escreve(g, fonte,
                MundoPincel.caber(fonte, voce ? MundoPincel.t("mundo.universo.semana.mvpVoceLidera")
                        : MundoPincel.t("mundo.universo.semana.mvpLider"), l - 36),
                x + 28, y + 29, voce ? -1325720 : -7561812, false);
        MundoPincel.escreve(g, fonte,
                MundoPincel.caber(fonte, MundoPincel.t("mundo.universo.semana.mvpVoce", MundoTela.mil(minha)), l - 16),
                x + 8, y + 43, MundoPincel.a(-1774093, 0.9f), false);
        // The bar shows your glory as a share of the leader's. For 150 of 600 it fills 0.25; when
        // the leader has zero or less it stays empty, which also avoids dividing by zero.
        MundoPincel.barra(g, x + 8, y + 54, l - 16, 5,
                glider <= 0 ? 0f : (float) minha / glider, voce ? -6234 : -1325720);

        int yy = y + 63;
        // When the MVP is switched off, the note takes as many 10-pixel lines as fit below yy,
        // never fewer than one, and the prize lines are skipped.
        if (!MundoTela.bool(sem, "mvpLigado")) {
            MundoPincel.paragrafo(g, fonte, MundoPincel.t("mundo.universo.semana.mvpDesligado"), x + 8, yy,
                    l - 16, MundoPincel.a(-7561812, 0.8f), 10,
                    Math.max(1, (y + a - 3 - yy) / 10));
            return;
        }
        /* O premio do MVP e o vencedor da semana anterior, cada um so se couber. */
        String premio = MundoTela.str(sem, "mvpTitulo");
        // Each extra line is drawn only if 10 pixels still fit above y+a-2; the prize line moves
        // yy down by 11, so the previous winner may be dropped on short cards.
        if (yy + 10 <= y + a - 2 && !premio.isEmpty()) {
            MundoPincel.escreve(g, fonte, MundoPincel.caber(fonte,
                            MundoPincel.t("mundo.universo.semana.mvpPremio", premio), l - 16),
                    x + 8, yy, MundoPincel.a(-6234, 0.85f), false);
            yy += 11;
        }
        String anterior = MundoTela.str(sem, "mvpAnterior");
        if (yy + 10 <= y + a - 2) MundoPincel.escreve(g, fonte, MundoPincel.caber(fonte,
                anterior.isEmpty() ? MundoPincel.t("mundo.universo.semana.mvpAnteriorNinguem")
                        : MundoPincel.t("mundo.universo.semana.mvpAnterior", anterior), l - 16),
                x + 8, yy, MundoPincel.a(-7561812, 0.8f), false);
    }

    /** Os marcos do trofeu: o total, o quanto falta pro proximo e a lista de marcos. */
    private static void marcos(MundoTela tela, GuiGraphics g, Font fonte, JsonObject sem, JsonObject trofeu,
                               int x, int y, int l, int a, int mx, int my) {
        // Cards under 30 pixels are not drawn at all, not even the frame.
        if (a < 30) return;
        MundoPincel.card(g, fonte, x, y, l, a, -6297912, MundoPincel.t("mundo.universo.semana.marcos"));
        long total = MundoTela.lng(trofeu, "total");
        MundoPincel.escreveR(g, fonte, MundoPincel.c(MundoTela.mil(total)), x + l - 8, y + 6,
                MundoPincel.mix(-6297912, 0xFFFFFFFF, 0.4f), true);
        JsonArray marcos = MundoTela.arr(sem, "marcos");
        if (marcos.isEmpty()) {
            MundoPincel.paragrafo(g, fonte, MundoPincel.t("mundo.universo.semana.marcosDesligados"), x + 8, y + 20, l - 16,
                    MundoPincel.a(-7561812, 0.8f), 10, Math.max(1, (a - 24) / 10));
            return;
        }
        List<Integer> valores = new ArrayList<>();
        for (JsonElement v : marcos) valores.add(MundoTela.num(v.getAsJsonObject(), "v"));
        // prox equal to the list size means every milestone has been reached, which selects the
        // full-bar branch below.
        int prox = UniversoMetasRegras.proximoMarco(total, valores); // indice do proximo a subir
        int anterior = prox > 0 ? valores.get(prox - 1) : 0;
        if (prox < valores.size()) {
            JsonObject alvo = marcos.get(prox).getAsJsonObject();
            int cap = valores.get(prox);
            // Progress is measured within the current segment. With milestones 100 and 250, total
            // 160 and prox 1, the bar fills (160-100)/(250-100) = 0.4 and the text says 90 remain.
            float frac = (float) (total - anterior) / Math.max(1, cap - anterior);
            MundoPincel.barra(g, x + 8, y + 19, l - 16, 5, frac, -6297912);
            // melhor picks between the long text, which names the milestone, and the short one,
            // depending on which fits in l-16.
            MundoPincel.escreve(g, fonte, MundoPincel.melhor(fonte, l - 16,
                    MundoPincel.t("mundo.universo.semana.marcoFalta", MundoTela.mil(cap - total), MundoTela.str(alvo, "nome")),
                    MundoPincel.t("mundo.universo.semana.marcoFaltaCurto", MundoTela.mil(cap - total))), x + 8, y + 28,
                    MundoPincel.a(-1774093, 0.85f), false);
        } else {
            MundoPincel.barra(g, x + 8, y + 19, l - 16, 5, 1f, -1325720);
            MundoPincel.escreve(g, fonte, MundoPincel.melhor(fonte, l - 16,
                    MundoPincel.t("mundo.universo.semana.marcoTodos"),
                    MundoPincel.t("mundo.universo.semana.marcoTodosCurto")),
                    x + 8, y + 28, -6234, false);
        }
        int yy = y + 42;
        // The row step is the space below y+42 divided among the milestones, clamped to 10..13
        // pixels.
        int passo = Math.max(10, Math.min(13, (y + a - 4 - yy) / Math.max(1, marcos.size())));
        // Rows stop once the next 9-pixel row would cross y+a-2, so long lists are cut at the
        // bottom.
        for (int i = 0; i < marcos.size() && yy + 9 <= y + a - 2; i++, yy += passo) {
            JsonObject marco = marcos.get(i).getAsJsonObject();
            // A milestone counts as reached if the snapshot flags it or the total has reached its
            // value, whichever holds.
            boolean tem = MundoTela.bool(marco, "tem") || total >= MundoTela.num(marco, "v");
            // A colour of 0 means none was given and the gold default is used; any other value is
            // forced fully opaque.
            int cor = MundoTela.num(marco, "cor") != 0
                    ? (0xFF000000 | MundoTela.num(marco, "cor")) : -6234;
            boolean proximo = i == prox;
            int tx = x + 20;
            // Realce leve na largura do card para o proximo marco.
            if (proximo) MundoPincel.plate(g, x + 4, yy - 2, l - 8, passo, 2,
                                                MundoPincel.a(-6297912, 0.12f));
            MundoPincel.check(g, x + 8, yy - 1, tem);
            // The name is cut to leave room for the right-aligned value plus a 6-pixel gap.
            MundoPincel.escreve(g, fonte, MundoPincel.caber(fonte, MundoPincel.c(MundoTela.str(marco, "nome")),
                            l - 30 - fonte.m_92852_(MundoPincel.c(MundoTela.mil(MundoTela.num(marco, "v")))) - 6),
                    tx, yy, tem ? cor : (proximo ? -1774093 : MundoPincel.a(-7561812, 0.8f)), tem);
            MundoPincel.escreveR(g, fonte, MundoPincel.c(MundoTela.mil(MundoTela.num(marco, "v"))), x + l - 8, yy,
                    tem ? MundoPincel.a(cor, 0.9f) : MundoPincel.a(-7561812, 0.7f), false);
        }
    }
}
