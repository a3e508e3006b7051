/*
 * Draws the factions tab of the world screen from the cached factions JSON and turns the "fac:"
 * ids of its buttons and cards into confirmations and server requests. desenhar chooses one of
 * four states from the player's block: loading, locked until the saga is done, choosing a side, or
 * the faction home panel. Each state registers click ids that clique later parses. The static
 * selLado is shared between frames: clique writes it and escolha, carta and inspetorLado read it.
 * posCarta repeats the layout arithmetic of escolha, so the side moment that pedir starts appears
 * over the right card.
 */
package com.dragonminez.champions.mundo.cliente;

import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Aba Facções: tela travada, escolha de lado e painel da facção.
 * Ações saem por {@code MundoCliente.enviar("faccoes", ...)}.
 */
@OnlyIn(Dist.CLIENT)
final class FaccaoPagina {

    /**
     * Every member is static, so the page keeps no instance state and is only used through static
     * calls.
     */
    private FaccaoPagina() {}

    /** Cor de destaque de cada lado. */
    static int cor(String lado) { return "freeza".equals(lado) ? 0xFFB98CFF : 0xFFFF9A4D; }

    /**
     * Any value other than "freeza", including "z", gets the Goku avatar, and cor uses the same
     * test, so every non-"freeza" value is drawn orange.
     */
    static ResourceLocation avatar(String lado) {
        return MundoTela.rl("textures/item/champions/"
                + ("freeza".equals(lado) ? "avatar_freeza" : "avatar_goku") + ".png");
    }

    /**
     * Returns the player's own block inside the factions cache. desenhar checks that "meu" exists
     * before any drawing path reads it.
     */
    static JsonObject meu() { return MundoTela.obj(MundoCliente.faccoes(), "meu"); }

    static void aposJurar() {
    }

    /**
     * Width of the right-hand column used by escolha, casa and posCarta. All three subtract it
     * from W, so changing it moves the cards and the moment point together.
     */
    static final int IW = 188; // largura da coluna lateral

    // ── carregando · travado (saga incompleta) · escolha (sem lado) · casa (com lado) ──
    static void desenhar(MundoTela t, GuiGraphics g, Font f, int W, int H, int mx, int my) {
        // Until the server has sent the player's block, only a loading line is drawn, and this
        // page registers no click targets.
        if (!MundoCliente.faccoes().has("meu")) {
            MundoPincel.escreve(g, f, MundoPincel.t("mundo.carregando"), 124, 64, 0xFF8C9DAC, false);
            return;
        }
        JsonObject meu = meu();
        // The side code "f" selects the state. A blank code means there is no side yet, and the
        // "sagaOk" flag then splits that into the locked card or the choice screen. Any other code
        // opens the home panel.
        String lado = MundoTela.str(meu, "f");
        if (lado.isEmpty()) {
            if (!MundoTela.bool(meu, "sagaOk")) travado(t, g, f, W, H, meu, mx, my);
            else escolha(t, g, f, W, H, mx, my);
            return;
        }
        casa(t, g, f, W, H, meu, lado, mx, my);
    }

    private static void travado(MundoTela t, GuiGraphics g, Font f, int W, int H, JsonObject meu,
                                int mx, int my) {
        // The card is at most 340 wide and narrows with the window. With W = 600 it stays 340, and
        // the next lines move x to 116 + (600 - 22 - 116 - 340) / 2 = 177, which centres it
        // between x = 116 and W - 22.
        int x = 116, y = 58, w = Math.min(340, W - 160), h = H - 44 - y;
        int cardH = 96;
        // bloco is the card, an 8-pixel gap and the guide text together, and it is used for
        // vertical centring. The offset is kept at least 48 so the avatars drawn 46 pixels above
        // the card stay below the top edge.
        int bloco = cardH + 8 + MundoGuia.alturaApresentacao(f, "faccoes", w);
        x += (W - 22 - 116 - w) / 2;
        y += Math.max(48, (h - bloco + 46) / 2);
        MundoGuia.apresentacao(g, f, "faccoes", x, y + cardH + 8, w, 0xFFFF9A4D);
        // pair is the card's middle. The two faded avatars sit 44 pixels left of it and 4 pixels
        // right of it.
        int pair = w / 2;
        MundoPincel.icone(g, avatar("z"), x + pair - 44, y - 46, 40, 0.30F);
        MundoPincel.icone(g, avatar("freeza"), x + pair + 4, y - 46, 40, 0.30F);
        MundoPincel.card(g, f, x, y, w, cardH, 0xFFFF9A4D, null);
        g.m_280509_(x + 1, y, x + w - 1, y + 2, MundoPincel.a(0xFFFF9A4D, 0.7F));
        MundoPincel.plate(g, x + 10, y + 12, 16, 16, 3, MundoPincel.a(0xFFFF9A4D, 0.18F));
        MundoPincel.cadeado(g, x + 14, y + 15, 0xFFFF9A4D);
        MutableComponent saga = Component.m_237115_("mundo.saga." + MundoTela.str(meu, "saga"));
        MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.faccao.travado.titulo",
                AgoraPagina.maiusc(saga)), w - 44), x + 34, y + 14, 0xFFFF9A4D, true);
        // With a total of 0, a text without numbers is used and the bar is skipped, so nothing is
        // divided by zero. With 3 of 8 done, the bar fills to 0.375.
        int feitas = MundoTela.num(meu, "sagaFeitas"), total = MundoTela.num(meu, "sagaTotal");
        MundoPincel.paragrafo(g, f, total > 0
                        ? MundoPincel.t("mundo.universo.travado.txt", feitas, total)
                        : MundoPincel.t("mundo.universo.travado.txt0"),
                x + 34, y + 28, w - 44, 0xFF8C9DAC, 10, 2);
        if (total > 0) MundoPincel.barra(g, x + 34, y + 52, w - 44, 5, (float) feitas / total, 0xFFFF9A4D);
        // The "fac:sagas" id is handled in clique, which switches to the quests tab.
        t.botao(g, "fac:sagas", x + w - 110, y + cardH - 26, 100, 18,
                MundoPincel.t("mundo.agora.verSagas"), 0xFFFF9A4D, true, 0.5F, mx, my);
    }

    // ── Escolha: as duas cartas lado a lado com o VS entre elas, a banda da guerra embaixo
    //    e o inspetor do lado selecionado à direita ──
    private static void escolha(MundoTela t, GuiGraphics g, Font f, int W, int H, int mx, int my) {
        int x = 116, y = 58;
        // avail is the width left after the margins, the inspector column and its gap. With W =
        // 600 it is 600 - 22 - 188 - 6 - 116 = 268, so each card is (268 - 12) / 2 = 128 wide.
        // posCarta depends on this same formula.
        int avail = W - 22 - IW - 6 - 116;
        // The cards stop 58 pixels above the bottom margin, which leaves that strip for the war
        // band drawn under them.
        int cardH = H - 44 - y - 58;
        int gap = 12, half = (avail - gap) / 2;
        int h = cardH;
        carta(t, g, f, x, y, half, h, "z", mx, my);
        carta(t, g, f, x + half + gap, y, half, h, "freeza", mx, my);
        // o VS entre as duas cartas
        int air = x + half + gap / 2;
        MundoPincel.halo(g, air, y + h / 2.0F, 14.0F, 0xFF8C9DAC, 0.5F);
        MundoPincel.plate(g, air - 10, y + h / 2 - 8, 20, 16, 4, 0xFF101B27);
        MundoPincel.escreveC(g, f, MundoPincel.c("VS"), air + 1, y + h / 2 - 4, 0xFFE4EDF3, true);
        // banda da guerra: o setor crítico
        guerra(g, f, x, y + h + 6, avail, H - 44 - (y + h + 6));
        // The inspector shows the selected side, not the player's side, because the player has no
        // side in this state.
        inspetorLado(t, g, f, W - 22 - IW, y, IW, H - 44 - y, selLado, mx, my);
    }

    /**
     * The selected side on the choice screen. It persists across frames, starts at "z" and is
     * replaced in clique by whatever follows "fac:sel:".
     */
    static String selLado = "z";

    private static void carta(MundoTela t, GuiGraphics g, Font f, int x, int y, int w, int h, String lado,
                              int mx, int my) {
        int cor = cor(lado);
        // A card counts as selected when it equals selLado and as hovered when the mouse is inside
        // its rectangle. The halo is drawn for either case, at 0.6 for selected and 0.30 for
        // hovered.
        boolean sel = lado.equals(selLado);
        boolean hov = mx >= x && my >= y && mx < x + w && my < y + h;
        MundoPincel.card(g, f, x, y, w, h, sel ? cor : MundoPincel.a(cor, 0.55F), null);
        g.m_280509_(x + 1, y, x + w - 1, y + 2, MundoPincel.a(cor, sel ? 1.0F : 0.45F));
        if (sel || hov) MundoPincel.halo(g, x + w / 2.0F, y + 40, 44.0F, cor, sel ? 0.6F : 0.30F);
        // brasão grande
        MundoPincel.icone(g, avatar(lado), x + w / 2 - 26, y + 12, 52);
        MundoPincel.escreveC(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.tab.faccao." + lado), w - 8),
                x + w / 2, y + 68, cor, true);
        // fantasia (até duas linhas) + até três bullets
        int by = y + 82;
        // p counts the fantasy lines actually drawn and stops at two. Each line is centred using
        // its own measured size.
        int p = 0;
        for (FormattedCharSequence l : f.m_92923_(MundoPincel.t("mundo.faccao.fantasia." + lado), w - 14)) {
            if (p >= 2) break;
            g.m_280649_(f, l, x + (w - f.m_92724_(l)) / 2, by + p++ * 10, 0xFFE4EDF3, false);
        }
        by += 6 + Math.min(p, 2) * 10;
        // Up to three bullets are drawn, and only while the next one starts at least 26 pixels
        // above the card bottom, which keeps the member footer clear.
        for (int i = 0; i < 3 && by <= y + h - 26; i++) {
            Component bu = MundoPincel.t("mundo.faccao.bullet." + lado + "." + i);
            // duas linhas só se couberem acima do rodapé de membros
            int n = MundoPincel.linhas(f, bu, w - 22) > 1 && by + 21 <= y + h - 22 ? 2 : 1;
            MundoPincel.plate(g, x + 10, by + 3, 3, 3, 1, cor);
            by += 10 * MundoPincel.paragrafo(g, f, bu, x + 17, by, w - 22, 0xFF8C9DAC, 10, n) + 1;
        }
        // membros no rodapé
        JsonObject mbs = MundoTela.obj(MundoCliente.faccoes(), "membros");
        if (mbs.has(lado)) {
            g.m_280509_(x + 8, y + h - 18, x + w - 8, y + h - 17, MundoPincel.a(cor, 0.2F));
            MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.faccao.membros"), w - 40),
                    x + 8, y + h - 12, MundoPincel.a(0xFF8C9DAC, 0.85F), false);
            MundoPincel.escreveR(g, f, MundoPincel.c(String.valueOf(MundoTela.num(mbs, lado))),
                    x + w - 8, y + h - 12, 0xFFE4EDF3, true);
        }
        if (sel) cantos(g, x, y, w, h, cor);
        // The whole card is a click target. Its id "fac:sel:" plus the side becomes the new
        // selection in clique.
        t.alvos.add(new MundoTela.Alvo("fac:sel:" + lado, x, y, w, h));
    }

    // Colchetes de cor nos quatro cantos marcam a carta escolhida.
    static void cantos(GuiGraphics g, int x, int y, int w, int h, int cor) {
        // i walks the corners: even i is the left edge and odd i the right, while 0 and 1 are the
        // top and 2 and 3 the bottom. dx and dy point each bracket inward, and min and max order
        // the span so every arm is 8 pixels long and 1 pixel thick. For i = 3 the horizontal arm
        // runs from x + w - 5 to x + w + 3.
        for (int i = 0; i < 4; i++) {
            int cx = i % 2 == 0 ? x - 3 : x + w + 2, cy = i < 2 ? y - 3 : y + h + 2;
            int dx = i % 2 == 0 ? 1 : -1, dy = i < 2 ? 1 : -1;
            g.m_280509_(Math.min(cx, cx + dx * 7), cy, Math.max(cx, cx + dx * 7) + 1, cy + 1, cor);
            g.m_280509_(cx, Math.min(cy, cy + dy * 7), cx + 1, Math.max(cy, cy + dy * 7) + 1, cor);
        }
    }

    static Component nomeSetor(JsonObject setor) {
        // A name starting with "mundo." is treated as a translation key and resolved to its text.
        // Any other name is shown as sent.
        String n = MundoTela.str(setor, "nome");
        return n.startsWith("mundo.") ? MundoPincel.c(Component.m_237115_(n).getString()) : MundoPincel.c(n);
    }

    // ── Banda da guerra: o primeiro setor e o seu cabo-de-guerra ──
    private static void guerra(GuiGraphics g, Font f, int x, int y, int w, int h) {
        // Only the first sector of the array is shown here. With an empty array, only the titled
        // card is drawn.
        JsonArray setores = MundoTela.arr(MundoCliente.faccoes(), "setores");
        MundoPincel.card(g, f, x, y, w, h, 0xFF8C9DAC, MundoPincel.t("mundo.faccao.guerraAgora"));
        if (setores.isEmpty()) return;
        JsonObject setor = setores.get(0).getAsJsonObject();
        MundoPincel.escreveR(g, f, MundoPincel.caber(f, nomeSetor(setor).m_6881_()
                                .m_130946_(" · " + MundoTela.str(setor, "planeta")), w - 110),
                x + w - 8, y + 6, 0xFF8C9DAC, false);
        cabo(g, x + 10, y + 22, w - 20, MundoTela.num(setor, "valor"));
        // estado do setor entre os rótulos dos dois lados
        String est = MundoTela.str(setor, "estado");
        MundoPincel.escreve(g, f, MundoPincel.t("mundo.faccao.lado.freeza"), x + 10, y + h - 12, 0xFFB98CFF, false);
        MundoPincel.escreveC(g, f, MundoPincel.t("mundo.faccao.estado." + est), x + w / 2, y + h - 12,
                est.endsWith("_z") ? 0xFFFF9A4D
                        : est.endsWith("_freeza") ? 0xFFB98CFF : 0xFF8C9DAC, false);
        MundoPincel.escreveR(g, f, MundoPincel.t("mundo.faccao.lado.z"), x + w - 10, y + h - 12, 0xFFFF9A4D, false);
    }

    /**
     * Cabo-de-guerra: o cursor sai do centro proporcional a valor/1000 da meia largura;
     * à direita pinta a cor de Z, à esquerda a de Freeza.
     */
    static void cabo(GuiGraphics g, int x, int y, int w, int valor) {
        int hh = 8;
        MundoPincel.plate(g, x, y, w, hh, 2, 0xFF1E2C3A);
        // cur is the centre plus (w / 2 - 2) times valor / 1000. With w = 200 and valor = 500 the
        // reach is 98 * 0.5 = 49, so Z's colour fills 49 pixels right of the centre. A valor of
        // -1000 moves the cursor 98 pixels left.
        int cx = x + w / 2, cur = cx + Math.round((w / 2.0F - 2) * (valor / 1000.0F));
        // At exactly zero, cur equals cx and neither side is filled.
        if (cur > cx) g.m_280509_(cx, y + 1, cur, y + hh - 1, MundoPincel.a(0xFFFF9A4D, 0.9F));
        else if (cur < cx) g.m_280509_(cur, y + 1, cx, y + hh - 1, MundoPincel.a(0xFFB98CFF, 0.9F));
        // graduação em volta da linha central (o empate)
        for (int i = -2; i <= 2; i++) {
            int tx = cx + Math.round((w / 2.0F - 2) * i * 0.35F);
            g.m_280509_(tx, y - 2, tx + 1, y, MundoPincel.a(0xFF8C9DAC, 0.5F));
        }
        g.m_280509_(cx, y - 3, cx + 1, y + hh + 3, MundoPincel.a(0xFFE4EDF3, 0.7F));
        // The test is valor >= 0, so at zero the halo takes Z's colour.
        MundoPincel.halo(g, cur, y + hh / 2.0F, 8.0F, valor >= 0 ? 0xFFFF9A4D : 0xFFB98CFF, 0.8F);
        MundoPincel.plate(g, cur - 2, y - 2, 5, hh + 4, 1, 0xFFE4EDF3); // o cursor
    }

    private static void inspetorLado(MundoTela t, GuiGraphics g, Font f, int x, int y, int w, int h,
                                     String lado, int mx, int my) {
        int cor = cor(lado);
        JsonObject meu = meu();
        MundoPincel.card(g, f, x, y, w, h, cor, null);
        MundoPincel.icone(g, MundoTela.tab("faccao_" + lado), x + 8, y + 8, 16);
        MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.tab.faccao." + lado), w - 36), x + 30, y + 8, cor, true);
        MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.faccao.poderIgual"), w - 36), x + 30, y + 19, 0xFF8C9DAC, false);
        // patentes e a reputação que cada uma pede
        int dy = y + 34;
        MundoPincel.escreve(g, f, MundoPincel.t("mundo.faccao.patentesTitulo"), x + 8, dy, MundoPincel.a(cor, 0.9F), false);
        dy += 11;
        JsonArray patentes = MundoTela.arr(MundoCliente.faccoes(), "patentes");
        // req is the fallback used when the server's "patentes" array has no entry at index i. If
        // only two entries arrive, ranks 2 and 3 show 2000 and 5000 as plain numbers, while server
        // values go through MundoTela.mil.
        int[] req = {0, 500, 2000, 5000};
        for (int i = 0; i < 4; i++) {
            // The square's opacity rises with rank: 0.35, 0.55, 0.75 and 0.95.
            MundoPincel.plate(g, x + 8, dy + 1, 6, 6, 1, MundoPincel.a(cor, 0.35F + i * 0.2F));
            Component nome = MundoPincel.t("mundo.faccao.patente." + lado + "." + i);
            MundoPincel.escreve(g, f, MundoPincel.caber(f, nome, w - 60), x + 18, dy, 0xFFE4EDF3, false);
            Component rep = MundoPincel.c(i < patentes.size()
                    ? MundoTela.mil(patentes.get(i).getAsLong()) : String.valueOf(req[i]));
            MundoPincel.escreveR(g, f, rep, x + w - 8, dy, 0xFF8C9DAC, false);
            dy += 10;
        }
        dy += 4;
        MundoPincel.escreve(g, f, MundoPincel.t("mundo.faccao.contratosSemana"), x + 8, dy, MundoPincel.a(cor, 0.9F), false);
        dy += 11;
        // Every contract in the cache gets a 10-pixel line with no height check. Its text key
        // joins the contract id and the inspected side.
        for (JsonElement ce : MundoTela.arr(MundoCliente.faccoes(), "contratos")) {
            JsonObject c = ce.getAsJsonObject();
            MundoPincel.plate(g, x + 9, dy + 3, 3, 3, 1, cor);
            MundoPincel.escreve(g, f, MundoPincel.caber(f,
                    MundoPincel.t("mundo.faccao.contrato." + MundoTela.str(c, "id") + "." + lado), w - 24),
                    x + 16, dy, 0xFFE4EDF3, false);
            dy += 10;
        }
        // ganhos do lado numa linha só
        MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.faccao.ganhos"), w - 16),
                x + 8, dy + 2, 0xFF8C9DAC, false);
        dy += 16;
        // aviso sobre trocar de lado, se couber acima do botão
        int btnY = y + h - 40;
        // The warning grows to at most 64 pixels with the space between the lists and the button,
        // and it is skipped below 30. At 64 the paragraph is allowed (64 - 17) / 10 = 4 lines.
        int avisoH = Math.min(64, btnY - dy - 4);
        if (avisoH >= 30) {
            MundoPincel.plate(g, x + 6, dy, w - 12, avisoH, 3, MundoPincel.a(0xFFEBC568, 0.08F));
            g.m_280509_(x + 6, dy + 4, x + 8, dy + avisoH - 4, 0xFFEBC568);
            MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.faccao.seTrocar"), w - 26),
                    x + 13, dy + 4, 0xFFFFE7A6, true);
            MundoPincel.paragrafo(g, f, MundoPincel.t("mundo.faccao.seTrocarTxt",
                            MundoTela.num(meu, "trocaDias") == 0 ? 30 : MundoTela.num(meu, "trocaDias"),
                            MundoTela.num(meu, "bloqueioHoras") == 0 ? 72 : MundoTela.num(meu, "bloqueioHoras")),
                    x + 13, dy + 15, w - 24, 0xFF8C9DAC, 10, (avisoH - 17) / 10);
        }
        // juramento: com a troca bloqueada, o botão fica inativo e a nota mostra quanto falta
        boolean bloqueado = meu.has("podeTrocar") && !MundoTela.bool(meu, "podeTrocar") && meu.has("trocaAbre");
        t.botao(g, "fac:jurar:" + lado, x + 8, btnY, w - 16, 22,
                MundoPincel.t("mundo.faccao.jurar." + lado), cor, !bloqueado, bloqueado ? 0 : 1.0F, mx, my);
        // When locked, the note counts down "trocaAbre" minus the client clock, passed through
        // MundoPincel.falta.
        Component nota = bloqueado
                ? MundoPincel.t("mundo.faccao.voltaEm", MundoPincel.falta(MundoTela.lng(meu, "trocaAbre") - MundoCliente.agora()))
                : MundoPincel.t("mundo.faccao.semLadoNota");
        MundoPincel.escreveC(g, f, MundoPincel.caber(f, nota, w - 8), x + w / 2, btnY + 27, MundoPincel.a(0xFF8C9DAC, 0.8F), false);
    }

    // ── Casa-painel: identidade no topo;
    //    coluna esquerda = setor → contratos;
    //    coluna direita = agenda → loja → lealdade. ────────────
    private static void casa(MundoTela t, GuiGraphics g, Font f, int W, int H, JsonObject meu, String lado,
                             int mx, int my) {
        // cache and meu both come from the same factions cache, and both are read again on each
        // frame.
        JsonObject cache = MundoCliente.faccoes();
        int cor = cor(lado);
        int x = 116, y = 58, w = W - 22 - x, h = H - 44 - y;

        // ── identidade + patente ──
        MundoPincel.card(g, f, x, y, w, 50, cor, null);
        MundoPincel.halo(g, x + 24, y + 25, 22.0F, cor, 0.6F);
        MundoPincel.icone(g, avatar(lado), x + 6, y + 6, 38);
        MundoPincel.escreve(g, f, MundoPincel.t("mundo.tab.faccao." + lado), x + 52, y + 9, cor, true);

        int patente = MundoTela.num(meu, "patente"), rep = MundoTela.num(meu, "rep");
        // prox is at least 1, so the ratio never divides by zero. A rep of 250 with prox 500 fills
        // half the bar.
        int prox = Math.max(1, MundoTela.num(meu, "repProx"));
        MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.faccao.patente." + lado + "." + patente),
                w / 2 - 60), x + 52, y + 21, 0xFFE4EDF3, false);
        int barW = Math.min(150, w / 3);
        MundoPincel.barra(g, x + 52, y + 33, barW, 5, (float) rep / prox, cor);
        // At rank 3 or above, the top text is shown. Otherwise the next rank, patente + 1, is
        // named, so ranks run 0 to 3 like the four in the inspector.
        MundoPincel.escreve(g, f, MundoPincel.caber(f, patente >= 3 ? MundoPincel.t("mundo.faccao.topo")
                        : MundoPincel.t("mundo.faccao.ateProxima", rep, prox,
                                MundoPincel.t("mundo.faccao.patente." + lado + "." + (patente + 1))),
                w - 52 - barW - 130),
                x + 58 + barW, y + 32, 0xFF8C9DAC, false);
        // insígnias + progresso semanal à direita
        int ix = x + w - 112;
        MundoPincel.icone(g, MundoTela.rl("textures/item/champions/moeda_vitoriosa_1.png"), ix, y + 8, 18);
        MundoPincel.escreve(g, f, MundoPincel.t("mundo.faccao.insignias"), ix + 22, y + 8, 0xFF8C9DAC, false);
        MundoPincel.escreve(g, f, MundoPincel.c(String.valueOf(MundoTela.num(meu, "insignias"))),
                ix + 22, y + 19, 0xFFE4EDF3, true);
        MundoPincel.escreveR(g, f, MundoPincel.t("mundo.faccao.semana",
                MundoTela.num(meu, "insSemana"), MundoTela.num(meu, "teto")), x + w - 8, y + 34,
                MundoPincel.a(0xFF8C9DAC, 0.8F), false);
        // dicas de termo para insígnias e reputação
        if (mx >= ix - 4 && my >= y + 4 && mx < x + w && my < y + 46) t.dica(MundoGuia.termo("insignias"));
        else if (mx >= x + 52 && my >= y + 28 && mx < x + 58 + barW + 130 && my < y + 42) t.dica(MundoGuia.termo("reputacao"));

        // ── coluna esquerda: setor → contratos ──
        int gy = y + 56, leftW = w - IW - 6;
        JsonArray setores = MundoTela.arr(cache, "setores");
        int arcoH = 92;
        MundoPincel.card(g, f, x, gy, leftW, arcoH, cor, MundoPincel.t("mundo.faccao.setorTitulo"));
        if (!setores.isEmpty()) {
            JsonObject s = setores.get(0).getAsJsonObject();
            // "operacao" picks between a short text for a running operation and a countdown to the
            // sector's "proxima" time.
            boolean op = MundoTela.bool(s, "operacao");
            MundoPincel.escreveR(g, f, op ? MundoPincel.t("mundo.faccao.opAgoraCurto")
                    : MundoPincel.t("mundo.faccao.opEm", quandoFalta(MundoTela.str(s, "proxima"))),
                    x + leftW - 8, gy + 6, op ? 0xFFEB9B7D : 0xFFFFE7A6, false);
            // The call returns the width used, so the planet name starts 6 pixels after the sector
            // name.
            int nw = MundoPincel.escreve(g, f, nomeSetor(s), x + 10, gy + 20, 0xFFE4EDF3, true);
            MundoPincel.escreve(g, f, MundoPincel.c(MundoTela.str(s, "planeta")), x + 16 + nw, gy + 20, 0xFF8C9DAC, false);
            String est = MundoTela.str(s, "estado");
            MundoPincel.escreveR(g, f, MundoPincel.t("mundo.faccao.estado." + est), x + leftW - 10, gy + 20,
                    est.endsWith("_z") ? 0xFFFF9A4D
                            : est.endsWith("_freeza") ? 0xFFB98CFF : 0xFF8C9DAC, false);
            cabo(g, x + 10, gy + 36, leftW - 20, MundoTela.num(s, "valor"));
            MundoPincel.escreve(g, f, MundoPincel.t("mundo.faccao.lado.freeza"), x + 10, gy + 49, MundoPincel.a(0xFFB98CFF, 0.8F), false);
            MundoPincel.escreveR(g, f, MundoPincel.t("mundo.faccao.lado.z"), x + leftW - 10, gy + 49, MundoPincel.a(0xFFFF9A4D, 0.8F), false);
            // In pvpModo "mundo" the window text also names the planet. Otherwise only the
            // formatted time is given.
            MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoTela.str(cache, "pvpModo").equals("mundo")
                            ? MundoPincel.t("mundo.faccao.janelasMundo",
                                quando(MundoTela.str(s, "proxima")), MundoTela.str(s, "planeta"))
                            : MundoPincel.t("mundo.faccao.janelas", quando(MundoTela.str(s, "proxima"))),
                    leftW - 20), x + 10, gy + 63, 0xFF8C9DAC, false);
            // Only the resistance flag for the player's own side is read.
            boolean zona = lado.equals("z") ? MundoTela.bool(s, "resistenciaZ") : MundoTela.bool(s, "resistenciaF");
            int cx2 = x + 10;
            // Chips are laid out left to right. The first chip's returned width plus 4 pushes the
            // second one along.
            if (MundoTela.bool(s, "dentro"))
                cx2 += MundoPincel.chip(g, f, cx2, gy + 75, MundoPincel.t("mundo.faccao.voceEsta"), cor, true) + 4;
            if (zona) MundoPincel.chip(g, f, cx2, gy + 75, MundoPincel.t("mundo.faccao.resistencia"), cor, false);
        }

        int gy2 = gy + arcoH + 6;
        // The contracts card fills the space from 6 pixels below the sector card down to the
        // bottom margin.
        int cardH = y + h - gy2;
        MundoPincel.card(g, f, x, gy2, leftW, cardH, cor, MundoPincel.t("mundo.faccao.contratosSemana"));
        // qualificador à direita do título: a versão que couber, ou nenhuma
        int quals = leftW - 24 - f.m_92852_(MundoPincel.t("mundo.faccao.contratosSemana"));
        Component rende = MundoPincel.melhor(f, quals,
                MundoPincel.t("mundo.faccao.contratos.rende"),
                MundoPincel.t("mundo.faccao.contratos.rendeCurto"));
        if (f.m_92852_(rende) <= quals)
            MundoPincel.escreveR(g, f, rende, x + leftW - 8, gy2 + 6,
                    MundoPincel.a(0xFF8C9DAC, 0.85F), false);
        if (mx >= x && my >= gy2 && mx < x + leftW && my < gy2 + 16)
            t.dica(MundoPincel.t("mundo.faccao.contratosSemana"), MundoPincel.t("mundo.guia.faccoes.t1"));
        JsonArray contratos = MundoTela.arr(cache, "contratos");
        // The row pitch is the card height split among the contracts, clamped to 22–26, and
        // Math.max(1, ...) covers an empty list. With cardH 150 and 3 contracts, (150 - 20) / 3 =
        // 43 clamps to 26. With 10 contracts, 13 rises to 22, and the break below drops the rows
        // that no longer fit.
        int cy = gy2 + 18, grosso = Math.max(22, Math.min(26, (cardH - 20) / Math.max(1, contratos.size())));
        for (int i = 0; i < contratos.size(); i++) {
            JsonObject ct = contratos.get(i).getAsJsonObject();
            if (cy + 20 > y + h) break;
            // alvo is at least 1 so the bar ratio has a nonzero divisor. The text clamps prog, so
            // 7 of 5 reads "5/5".
            int prog = MundoTela.num(ct, "prog"), alvo = Math.max(1, MundoTela.num(ct, "alvo"));
            boolean ok = MundoTela.bool(ct, "ok");
            MundoPincel.check(g, x + 8, cy, ok);
            Component marca = MundoPincel.c(Math.min(prog, alvo) + "/" + alvo);
            // The contract label is narrowed by the count text's size, so the two never overlap.
            MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.faccao.contrato."
                            + MundoTela.str(ct, "id") + "." + lado), leftW - 40 - f.m_92852_(marca)),
                    x + 21, cy + 1, ok ? 0xFF8C9DAC : 0xFFE4EDF3, false);
            MundoPincel.escreveR(g, f, marca, x + leftW - 8, cy + 1, 0xFF8C9DAC, false);
            MundoPincel.barra(g, x + 21, cy + 11, Math.min(200, leftW - 30), 4, (float) prog / alvo, cor);
            cy += grosso;
        }

        // ── coluna direita: agenda → loja (se houver) → lealdade no rodapé ──
        int cX = W - 22 - IW, cW = IW;
        int lealH = 58;
        // The shop card exists only when the player block carries "loja". Otherwise its 42 pixels
        // and gap go back to the agenda.
        int lojaH = meu.has("loja") ? 42 : 0;
        // The agenda takes whatever height remains under gy after the 58-pixel loyalty footer, its
        // 6-pixel gap, and the shop with its gap when present.
        int agH = y + h - gy - lealH - 6 - (lojaH > 0 ? lojaH + 6 : 0);
        agenda(t, g, f, cX, gy, cW, agH, cache, lado, mx, my);
        if (lojaH > 0) {
            lojaCartao(t, g, f, cX, gy + agH + 6, cW, lojaH, meu, lado, mx, my);
        }
        // The loyalty card is pinned to the bottom margin, whatever height the agenda received.
        lealdade(t, g, f, cX, y + h - lealH, cW, lealH, meu, lado, mx, my);
    }

    // ── Agenda da guerra: o evento em andamento (se houver), os próximos eventos
    //    e o setor quente. ──
    private static void agenda(MundoTela t, GuiGraphics g, Font f, int x, int y, int w, int h,
                               JsonObject cache, String lado, int mx, int my) {
        int cor = cor(lado);
        MundoPincel.card(g, f, x, y, w, h, cor, MundoPincel.t("mundo.faccao.agenda"));
        int cy = y + 19;
        // fundo is the lowest point the later sections may reach, and each upcoming entry needs 20
        // pixels above it.
        int fundo = y + h - 4; // margem inferior do card
        JsonObject evento = MundoTela.obj(cache, "evento");
        long agora = MundoCliente.agora();
        String tipo = MundoTela.str(evento, "tipo");
        // 1) evento em andamento
        if (!tipo.isEmpty()) {
            MundoPincel.plate(g, x + 5, cy - 2, w - 10, 38, 3, MundoPincel.a(0xFFEB9B7D, 0.10F));
            g.m_280509_(x + 5, cy + 2, x + 7, cy + 32, 0xFFEB9B7D);
            Component nome = MundoPincel.c(MundoPincel.t("mundo.faccao.band.tipo." + tipo).getString().toUpperCase(Locale.ROOT));
            // The remaining time is floored at zero, so an event past its end shows zero instead
            // of a negative span.
            Component resta = MundoPincel.c(MundoPincel.falta(Math.max(0, MundoTela.lng(evento, "fim") - agora)));
            MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.faccao.agenda.agora", nome),
                    w - 24 - f.m_92852_(resta)), x + 11, cy, 0xFFEB9B7D, true);
            MundoPincel.escreveR(g, f, resta, x + w - 9, cy, MundoPincel.a(0xFFEB9B7D, 0.9F), false);
            // setor do evento, procurado pelo id entre os setores
            JsonObject sFaixa = null;
            // The event's sector is matched by id. The loop has no break, so the last matching
            // sector is used, and with no match a generic text replaces the name.
            for (JsonElement se : MundoTela.arr(cache, "setores"))
                if (MundoTela.str(se.getAsJsonObject(), "id").equals(MundoTela.str(evento, "setor")))
                    sFaixa = se.getAsJsonObject();
            MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.frases(f, sFaixa != null
                    ? MundoPincel.c(nomeSetor(sFaixa).getString() + " · " + MundoTela.str(sFaixa, "planeta"))
                    : MundoPincel.t("mundo.faccao.agenda.noSetor"), w - 20, 1), w - 20),
                    x + 11, cy + 10, 0xFFE4EDF3, false);
            // teto is at least 1 so the points bar never divides by zero.
            int pts = MundoTela.num(evento, "pontos"), teto = Math.max(1, MundoTela.num(evento, "teto"));
            // faixa atingida no evento, se houver
            int qual = MundoTela.num(evento, "faixa");
            Component rota = qual > 0
                    ? MundoPincel.t("mundo.faccao.agenda.faixa", MundoPincel.t("mundo.faccao.band.faixa." + qual))
                    : MundoPincel.t("mundo.faccao.agenda.semFaixa");
            MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.faccao.agenda.pontos",
                            HerdeirosDesenho.compacto(pts), HerdeirosDesenho.compacto(teto)), w - 26 - f.m_92852_(rota)),
                    x + 11, cy + 20, 0xFF8C9DAC, false);
            MundoPincel.escreveR(g, f, rota, x + w - 9, cy + 20, qual > 0 ? 0xFFFFE7A6 : MundoPincel.a(0xFF8C9DAC, 0.8F), false);
            MundoPincel.barra(g, x + 11, cy + 30, w - 20, 3, (float) pts / teto, cor);
            if (mx >= x && my >= cy - 2 && mx < x + w && my < cy + 36)
                t.dica(MundoPincel.t("mundo.faccao.band.tipo." + tipo), MundoPincel.t("mundo.guia.faccoes.t2"));
            cy += 41;
        }
        // 2) próximas escaramuça e operação, exceto a que já está em andamento
        String[] proximos = {"escaramuca", "operacao"};
        for (String px : proximos) {
            // The type already running is skipped so it is not listed twice. continue, rather than
            // break, lets the other type still be checked. Each shown entry takes 23 pixels.
            if (px.equals(tipo) || cy + 20 > fundo) continue;
            long ini = MundoTela.lng(cache, "escaramuca".equals(px) ? "proxEscaramuca" : "proxOperacao");
            // A start time of zero or less means nothing is scheduled, and that entry is left out.
            if (ini <= 0) continue;
            MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.faccao.agenda.proxima",
                            MundoPincel.t("mundo.faccao.band.tipo." + px)), w - 16), x + 8, cy, MundoPincel.a(cor, 0.95F), false);
            MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.faccao.agenda.quando",
                            MundoPincel.dataHora(ini), MundoPincel.falta(Math.max(0, ini - agora))), w - 16),
                    x + 8, cy + 10, 0xFFE4EDF3, false);
            if (mx >= x && my >= cy && mx < x + w && my < cy + 20)
                t.dica(MundoPincel.t("mundo.faccao.band.tipo." + px), MundoPincel.t("mundo.guia.faccoes.t2"));
            cy += 23;
        }
        // 3) o setor crítico (quente), se houver espaço visível
        String quente = MundoTela.str(cache, "quente");
        // The hot sector appears only when an id is set, space remains above fundo, and the id
        // matches a sector in the cache.
        if (!quente.isEmpty() && cy + 20 <= fundo) {
            JsonObject sq = null;
            for (JsonElement se : MundoTela.arr(cache, "setores"))
                if (MundoTela.str(se.getAsJsonObject(), "id").equals(quente)) sq = se.getAsJsonObject();
            if (sq != null) {
                MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.termo.setor"), w - 16),
                        x + 8, cy, MundoPincel.a(HojeArte.cor("setor"), 0.95F), false);
                MundoPincel.escreve(g, f, MundoPincel.caber(f,
                        MundoPincel.c(nomeSetor(sq).getString() + " · " + MundoTela.str(sq, "planeta")),
                        w - 16), x + 8, cy + 10, 0xFFE4EDF3, false);
                if (mx >= x && my >= cy && mx < x + w && my < cy + 20) t.dica(MundoGuia.termo("setor"));
            }
        }
    }

    // ── Cartão da loja: a chave comprada com insígnias, com limite semanal e botão de compra. ──
    private static void lojaCartao(MundoTela t, GuiGraphics g, Font f, int x, int y, int w, int h,
                                   JsonObject meu, String lado, int mx, int my) {
        int cor = cor(lado);
        JsonObject loja = MundoTela.obj(meu, "loja");
        // "pode" only changes the glow and the footnote. The button stays active, and pedirChave
        // still opens a confirmation that lists the reason.
        boolean pode = MundoTela.bool(loja, "pode");
        MundoPincel.card(g, f, x, y, w, h, cor, null);
        MundoPincel.icone(g, MundoTela.rl("textures/item/champions/key_temporal_key.png"), x + 6, y + 6, 18);
        MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.faccao.loja.item"), w - 92),
                x + 28, y + 5, 0xFFE4EDF3, false);
        MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.faccao.loja.preco",
                HerdeirosDesenho.compacto(MundoTela.num(loja, "preco"))), w - 92), x + 28, y + 16, 0xFF8C9DAC, false);
        String motivo = MundoTela.str(loja, "motivo");
        if (!pode && !motivo.isEmpty())
            MundoPincel.escreve(g, f, MundoPincel.caber(f,
                            MundoPincel.frases(f, MundoPincel.t("mundo.faccao.loja.motivo." + motivo), w - 14, 1), w - 14),
                    x + 7, y + h - 12, MundoPincel.a(0xFFEB9B7D, 0.85F), false);
        else
            MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.faccao.loja.cf.semana",
                    MundoTela.num(loja, "compradas"), MundoTela.num(loja, "porSemana")), w - 14), x + 7, y + h - 12,
                    MundoPincel.a(0xFF8C9DAC, 0.85F), false);
        // botão de compra; o brilho some quando não pode comprar
        Component lblComprar = MundoPincel.t("mundo.faccao.loja.comprar");
        // The button fits its label plus 26 pixels, with a minimum of 56, and sits 6 pixels from
        // the right edge.
        int cw = Math.max(56, f.m_92852_(lblComprar) + 26);
        t.botao(g, "fac:loja", x + w - cw - 6, y + 6, cw, 16, lblComprar, cor, true, pode ? 0.6F : 0.0F, mx, my);
        // Hovering anywhere on the card shows the item, the mastery line and the same footnote
        // choice as on the card.
        if (mx >= x && my >= y && mx < x + w && my < y + h)
            t.dica(MundoPincel.t("mundo.faccao.loja.item"),
                    MundoPincel.t("mundo.faccao.loja.cf.maestria"),
                    !pode && !motivo.isEmpty() ? MundoPincel.t("mundo.faccao.loja.motivo." + motivo)
                            : MundoPincel.t("mundo.faccao.loja.cf.semana",
                            MundoTela.num(loja, "compradas"), MundoTela.num(loja, "porSemana")));
    }

    // ── Lealdade: situação da troca e os botões para o outro lado ou para ficar sem lado. ──
    private static void lealdade(MundoTela t, GuiGraphics g, Font f, int x, int y, int w, int h,
                                 JsonObject meu, String lado, int mx, int my) {
        // podeTrocar both enables the two buttons and picks the card's gold or grey colour.
        boolean pode = MundoTela.bool(meu, "podeTrocar");
        String motivo = MundoTela.str(meu, "motivo");
        MundoPincel.card(g, f, x, y, w, h, pode ? 0xFFEBC568 : 0xFF56636F, MundoPincel.t("mundo.faccao.lealdade"));
        long desde = MundoTela.lng(meu, "desde"), abre = MundoTela.lng(meu, "trocaAbre");
        // Order of info: the reopening date when locked and known, otherwise the date since
        // joining, otherwise nothing. It is drawn beside the title only if it fits in w - 26 minus
        // the title's size.
        Component info = !pode && abre > 0
                ? MundoPincel.t("mundo.faccao.lealdade.abre", MundoPincel.data(abre))
                : desde > 0 ? MundoPincel.t("mundo.faccao.lealdade.desde", MundoPincel.data(desde)) : null;
        if (info != null) {
            int iw = w - 26 - f.m_92852_(MundoPincel.t("mundo.faccao.lealdade"));
            if (f.m_92852_(info) <= iw)
                MundoPincel.escreveR(g, f, info, x + w - 8, y + 6,
                        pode ? MundoPincel.a(0xFF8C9DAC, 0.85F)
                                : MundoPincel.mix(0xFF56636F, 0xFFE4EDF3, 0.45F), false);
        }
        // dica do título: a regra da lealdade, ou quando as trocas reabrem
        if (mx >= x && my >= y && mx < x + w && my < y + 16) {
            // When locked, the tooltip explains either the closure period, for motive
            // "fechamento", or the next allowed switch. Both versions give a date and a countdown
            // from "trocaAbre".
            if (pode)
                t.dica(MundoPincel.t("mundo.faccao.lealdade"),
                        MundoPincel.t("mundo.guia.faccoes.t5"));
            else
                t.dica("fechamento".equals(motivo) ? MundoPincel.t("mundo.faccao.trocasFechadas")
                                : MundoPincel.t("mundo.faccao.proximaTroca"),
                        "fechamento".equals(motivo)
                                ? MundoPincel.t("mundo.faccao.trocasFechadasTxt",
                                MundoTela.num(meu, "bloqueioHoras") == 0 ? 72 : MundoTela.num(meu, "bloqueioHoras"),
                                MundoPincel.dataHora(abre), MundoPincel.falta(abre - MundoCliente.agora()))
                                : MundoPincel.t("mundo.faccao.proximaTrocaTxt",
                                MundoPincel.data(abre), MundoPincel.falta(abre - MundoCliente.agora())));
        }
        // The switch button always names the opposite side, so with lado "z" its id is
        // "fac:trocar:freeza".
        String outro = lado.equals("z") ? "freeza" : "z";
        t.botao(g, "fac:trocar:" + outro, x + 8, y + h - 38, w - 16, 16,
                MundoPincel.t("mundo.faccao.trocarPara." + outro), cor(outro), pode, 0, mx, my);
        t.botao(g, "fac:neutro", x + 8, y + h - 19, w - 16, 14,
                MundoPincel.t("mundo.faccao.ficarSemLado"), 0xFF8C9DAC, pode, 0, mx, my);
    }

    /**
     * Ids without the "fac:" prefix return false so other handlers can take them. Every "fac:" id
     * is reported as handled, even when no branch matches.
     */
    static boolean clique(MundoTela t, String id) {
        if (!id.startsWith("fac:")) return false;
        // The substring offsets match the prefix lengths: 4 for "fac:" and "sel:", 6 for "jurar:"
        // and 7 for "trocar:".
        String c = id.substring(4);
        if (c.startsWith("sel:")) { selLado = c.substring(4); MundoTela.som(1.1F, 0.5F); return true; }
        if (c.equals("sagas")) { MundoTela.som(); t.irAba(BaseMenuScreen.MenuTabId.QUESTS); return true; }
        if (c.startsWith("jurar:")) { pedir(t, c.substring(6), false); return true; }
        if (c.startsWith("trocar:")) { pedir(t, c.substring(7), true); return true; }
        if (c.equals("neutro")) { pedirNeutro(t); return true; }
        if (c.equals("loja")) { pedirChave(t); return true; }
        return true;
    }

    /** Confirmação da compra da chave com insígnias. */
    static void pedirChave(MundoTela t) {
        JsonObject meu = meu(), loja = MundoTela.obj(meu, "loja");
        String lado = MundoTela.str(meu, "f");
        // The subtitle shows insignias left after buying as max(0, ins - preco). With 120
        // insignias and a price of 150 it shows 0, not -30.
        int preco = MundoTela.num(loja, "preco"), ins = MundoTela.num(meu, "insignias");
        boolean pode = MundoTela.bool(loja, "pode");
        // The arguments include a lambda that sends "comprar" with "chave_rift", a verificar
        // supplier keyed on that same id, and a lambda that clears t.confirmar and plays a sound.
        MundoConfirmar cf = new MundoConfirmar("fac:loja", cor(lado),
                MundoPincel.t("mundo.faccao.loja.cf.titulo"),
                MundoPincel.t("mundo.faccao.loja.cf.sub", preco, Math.max(0, ins - preco)),
                MundoTela.rl("textures/item/champions/key_temporal_key.png"), 0, 1.0F,
                MundoPincel.t("mundo.faccao.loja.cf.segurar"),
                () -> MundoCliente.enviar("faccoes", "comprar", "chave_rift"),
                verificar("chave_rift", "\0"),
                () -> { t.confirmar = null; MundoTela.somProprio("missoes_tp_tique", 0.6F, 1.2F); });
        // The mastery line and weekly count are added with ok. The pesa lines follow, and the
        // block's reason is added only when buying is not allowed.
        cf.ok(MundoPincel.t("mundo.faccao.loja.cf.maestria"));
        cf.ok(MundoPincel.t("mundo.faccao.loja.cf.semana", MundoTela.num(loja, "compradas"),
                MundoTela.num(loja, "porSemana")));
        if (!pode) cf.pesa(MundoPincel.t("mundo.faccao.loja.motivo." + MundoTela.str(loja, "motivo")));
        cf.pesa(MundoPincel.t("mundo.faccao.loja.cf.semVolta"));
        t.confirmar(cf);
    }

    // Estado do pedido: o código da resposta do servidor para esse alvo; "ok" quando não há
    // resposta e o lado atual já é o esperado; null enquanto espera.
    static Supplier<String> verificar(String alvo, String fallback) {
        // Each call reads the latest faction reply. A reply for this target gives its code, a
        // reply for another target gives null, and with no reply the current side decides.
        return () -> {
            JsonObject r = MundoCliente.respostaFaccao();
            if (r != null && alvo.equals(MundoTela.str(r, "alvo"))) return MundoTela.str(r, "codigo");
            // With no reply, a side that already equals fallback counts as done. pedir passes the
            // chosen side, so a first oath reads "ok" once the cache shows that side.
            if (r == null && fallback.equals(MundoTela.str(meu(), "f"))) return "ok";
            return null;
        };
    }

    /** Confirmação de juramento ou de troca de lado; ao concluir, o momento parte da carta do lado. */
    static void pedir(MundoTela t, String lado, boolean troca) {
        JsonObject meu = meu();
        int cor = cor(lado);
        // Zero values fall back to 30 and 72, as in inspetorLado, so the dialog and the panel show
        // the same numbers.
        int trocaDias = MundoTela.num(meu, "trocaDias") == 0 ? 30 : MundoTela.num(meu, "trocaDias");
        int bloqueio = MundoTela.num(meu, "bloqueioHoras") == 0 ? 72 : MundoTela.num(meu, "bloqueioHoras");
        MundoConfirmar cf = new MundoConfirmar("fac:" + lado, cor,
                troca ? MundoPincel.t("mundo.faccao.cf.tituloTroca", MundoPincel.t("mundo.tab.faccao." + lado))
                        : MundoPincel.t("mundo.faccao.cf.titulo." + lado),
                troca ? MundoPincel.t("mundo.faccao.cf.subTroca") : MundoPincel.t("mundo.faccao.cf.sub." + lado),
                avatar(lado), 0, 1.0F,
                troca ? MundoPincel.t("mundo.faccao.cf.segurarTroca") : MundoPincel.t("mundo.faccao.cf.segurar"),
                () -> MundoCliente.enviar("faccoes", "escolher", lado), verificar(lado, lado),
                () -> {
                    // On completion a LADO moment starts from posCarta's point. That point always
                    // comes from the choice layout, even when the switch was asked for from the
                    // home panel.
                    int[] pos = posCarta(t, lado);
                    t.iniciarMomento(new MundoMomento(MundoMomento.Tipo.LADO, lado, pos[0], pos[1]));
                });
        // A switch warns about the reputation before and after, the reset and the wait, and keeps
        // insignias as an ok line. A first oath lists its gains, then the later-switch and closure
        // warnings.
        if (troca) {
            cf.pesa(MundoPincel.t("mundo.faccao.cf.rep", MundoTela.num(meu, "rep"), MundoTela.num(meu, "repApos")));
            cf.pesa(MundoPincel.t("mundo.faccao.cf.zera"));
            cf.pesa(MundoPincel.t("mundo.faccao.cf.espera", trocaDias));
            cf.ok(MundoPincel.t("mundo.faccao.cf.insignias", MundoTela.num(meu, "insignias")));
        } else {
            cf.ok(MundoPincel.t("mundo.faccao.cf.conta"));
            cf.ok(MundoPincel.t("mundo.faccao.cf.contratos"));
            cf.ok(MundoTela.str(MundoCliente.faccoes(), "pvpModo").equals("mundo")
                    ? MundoPincel.t("mundo.faccao.cf.pvpMundo") : MundoPincel.t("mundo.faccao.cf.pvp"));
            cf.pesa(MundoPincel.t("mundo.faccao.cf.trocarDepois", trocaDias));
            cf.pesa(MundoPincel.t("mundo.faccao.cf.fechadas", bloqueio));
        }
        t.confirmar(cf);
    }

    /** Confirmação de ficar sem lado. */
    static void pedirNeutro(MundoTela t) {
        JsonObject meu = meu();
        int trocaDias = MundoTela.num(meu, "trocaDias") == 0 ? 30 : MundoTela.num(meu, "trocaDias");
        // Staying without a side uses grey, no icon, and sends "escolher" with "neutro". On
        // completion it clears the dialog and plays a sound, and no moment starts.
        MundoConfirmar cf = new MundoConfirmar("fac:neutro", 0xFF8C9DAC,
                MundoPincel.t("mundo.faccao.cf.tituloNeutro"), MundoPincel.t("mundo.faccao.cf.subNeutro"),
                null, 0, 1.0F, MundoPincel.t("mundo.faccao.cf.segurarNeutro"),
                () -> MundoCliente.enviar("faccoes", "escolher", "neutro"), verificar("neutro", ""),
                () -> { t.confirmar = null; MundoTela.somProprio("ui_menu_switch", 0.5F, 0.9F); });
        cf.pesa(MundoPincel.t("mundo.faccao.cf.rep", MundoTela.num(meu, "rep"), MundoTela.num(meu, "repApos")));
        cf.pesa(MundoPincel.t("mundo.faccao.cf.zera"));
        cf.pesa(MundoPincel.t("mundo.faccao.cf.foraOperacao"));
        cf.pesa(MundoPincel.t("mundo.faccao.cf.espera", trocaDias));
        t.confirmar(cf);
    }

    /** Ponto sobre a carta do lado na tela de escolha, pela mesma conta de {@link #escolha}. */
    static int[] posCarta(MundoTela t, String lado) {
        // Same formula as escolha. With W = 600, half is (600 - 22 - 188 - 6 - 116 - 12) / 2 =
        // 128, so Z's point is at x 116 + 64 = 180 and Freeza's at 116 + 140 + 64 = 320, both at
        // the fixed y of 96.
        int half = (t.W - 22 - IW - 6 - 116 - 12) / 2;
        return new int[]{116 + ("freeza".equals(lado) ? half + 12 : 0) + half / 2, 96};
    }

    /** Data local como "dd/MM HH:mm"; devolve o texto original se não for uma data. */
    static String quando(String local) {
        try {
            // LocalDateTime.parse expects the ISO local date-time form. Any text that fails to
            // parse is returned unchanged instead of breaking the frame.
            return LocalDateTime.parse(local)
                    .format(DateTimeFormatter.ofPattern("dd/MM HH:mm"));
        } catch (RuntimeException e) { return local; }
    }

    /** Quanto falta até a data local (fuso America/Sao_Paulo); cai em {@link #quando} se não for uma data. */
    static String quandoFalta(String local) {
        try {
            // The local time is pinned to a fixed zone before being turned into epoch
            // milliseconds, and the difference from MundoCliente.agora() goes to falta. A parse
            // failure falls back to quando, which returns the text unchanged.
            long ms = LocalDateTime.parse(local)
                    .atZone(ZoneId.of("America/Sao_Paulo")).toInstant().toEpochMilli();
            return MundoPincel.falta(ms - MundoCliente.agora());
        } catch (RuntimeException e) { return quando(local); }
    }
}
