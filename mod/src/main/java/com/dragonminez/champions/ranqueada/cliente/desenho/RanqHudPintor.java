/*
 * Draws the ranked-mode HUD pieces from JSON state: a compact queue-search plate, a match-found
 * card with both teams and an accept countdown, a timed match-result sequence, a full-screen
 * rank-up animation and a passing notice. Each public entry point gets a Pincel to draw with and a
 * Textos for translated strings, plus either a JsonObject of state or plain values. The plate and
 * card animate from caller-supplied tick and agora values; the result and rank-up screens take
 * seconds since their start. The result screen's layout and reveal schedule both come from duracao
 * and tempoParcela, so a caller timing the sequence should use those same functions. JSON reads go
 * through arr and has here and through the bool, num and str helpers of RanqTabPintor.
 */
package com.dragonminez.champions.ranqueada.cliente.desenho;

import com.dragonminez.champions.ranqueada.nucleo.Elo;
import com.dragonminez.champions.torneio.cliente.desenho.Cores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * HUDs do modo ranqueado: placa de busca em fila, cartão de partida encontrada, tela de resultado,
 * subida de elo e avisos passageiros.
 */
public final class RanqHudPintor {

    /**
     * Only static members; the private constructor prevents instances.
     */
    private RanqHudPintor() {}

    // ================= BUSCA EM FILA — placa compacta =================

    public static final int PLACA_W = 158, PLACA_H = 26;

    /**
     * Draws the PLACA_W x PLACA_H plate at the current origin. A non-empty "pausa" switches it to
     * the paused look: amber accent, no spinning ring, no pulsing dots, and the pause reason as
     * the subtitle. The clock shows agora minus "desde", so both must use the same unit. tick
     * drives the ring rotation and the dot pulse.
     */
    public static void placaFila(Pincel g, Textos x, JsonObject b, long agora, long tick) {
        String pausa = str(b, "pausa");
        boolean pausado = !pausa.isEmpty();
        int cor = pausado ? 0xFFE9B35C : 0xFFE8C35A;

        // Dark panel first, then thin accent strips along the top and the left edge, drawn over
        // it.
        g.plate(0, 0, PLACA_W, PLACA_H, 4, 0xE80B131C);
        g.fill(6, 0, PLACA_W - 4, 1, Cores.alfa(cor, 0.5f));
        g.fill(0, 5, 1, PLACA_H - 4, Cores.alfa(cor, 0.8f));

        // degrau is the tier drawn in the emblem. Until "colocado" is true, a tier-0 emblem at
        // half opacity is drawn in its place.
        int degrau = (int) num(b, "degrau");
        boolean colocado = bool(b, "colocado");
        float ex = 14, ey = PLACA_H / 2f;
        // The ring angle is tick / 380, so it advances one unit every 380 ticks.
        if (!pausado) RanqArte.anel(g, ex, ey, 9.5f, 1.2f, cor, 0.8f, (float) (tick / 380.0));
        if (colocado) RanqArte.emblemaPequeno(g, ex - 8, ey - 8, 16, degrau, bool(b, "celestial"));
        else g.comAlfa(0.5f, () -> RanqArte.emblemaPequeno(g, ex - 8, ey - 8, 16, 0, false));

        // linha 1: fila buscada (ou pausa) + relógio
        String fila = x.t("ranqueada.fila." + str(b, "fila")).toUpperCase(Locale.ROOT);
        // The paused title replaces the searching title, which embeds the uppercased queue name.
        String tit = pausado ? x.t("ranqueada.hud.pausada") : x.t("ranqueada.hud.buscando", fila);
        // The title is cut to 88 px so it leaves room for the clock anchored at PLACA_W - 6 on the
        // same row.
        g.texto(g.caber(tit, 88), 28, 4, pausado ? 0xFFE9B35C : 0xFFE4EDF3, false, 0);
        g.texto(RanqArte.relogio(agora - num(b, "desde")), PLACA_W - 6, 4, cor, true, 2);

        // linha 2: motivo da pausa, placar da prova ou quantos buscam e a espera estimada
        String sub;
        // The raw pause code is passed to x.ou as the alternative text for this key.
        if (pausado) sub = x.ou("ranqueada.pausa." + pausa, pausa);
        else if (bool(b, "prova"))
            sub = x.t("ranqueada.hud.prova", num(b, "provaV"), num(b, "provaD"));
        else sub = x.t("ranqueada.hud.sub", num(b, "buscando"),
                RanqTabPintor.esperaTexto(x, num(b, "espera")));
        // The subtitle is drawn at 0.75 scale, so the free width of PLACA_W - 34 = 124 px is
        // divided by 0.75 before clipping: 124 / 0.75 = 165.3, which rounds to 165 unscaled px.
        g.textoEscala(g.caber(sub, Math.round((PLACA_W - 28 - 6) / 0.75f)), 28, PLACA_H / 2f + 2, 0.75f, 0xFF8C9DAC, false, 0);

        // três pontos pulsando enquanto busca
        if (!pausado) for (int i = 0; i < 3; i++) {
            // Each dot's alpha is 0.35 plus 0.65 times the positive part of a sine. The phase
            // shifts by 0.9 rad per dot, so the pulse travels left to right. While the sine is
            // negative, the dot stays at 0.35.
            float a = (float) (0.35 + 0.65 * Math.max(0, Math.sin(tick / 180.0 - i * 0.9)));
            // Each dot sits 3 px after the title as actually drawn, using the same 88 px caber
            // cut. Dots are 2 x 2 px and spaced 3 px apart.
            g.fill(28 + g.largura(g.caber(tit, 88)) + 3 + i * 3, 10, 30 + g.largura(g.caber(tit, 88)) + 3 + i * 3, 12,
                    Cores.alfa(cor, a));
        }
    }

    // ================= PARTIDA ENCONTRADA — cartão com VS, equipes e aceite regressivo =================

    public static final int CARTAO_W = 260, CARTAO_H = 74;

    /** Altura do cartão conforme o tamanho das equipes e o aviso de valor zero/distante. */
    public static int cartaoAltura(JsonObject b) {
        // Rows are the larger team size, clamped to 1..3. With 3 rows the row pitch drops from 13
        // px to 9 px. Example: teams of 2 and 3 give 3 rows, so 30 + 3 * 9 = 57, plus 2 with no
        // warning and 16 for the accept bar, 75 in all.
        int linhas = Math.max(1, Math.min(3, Math.max(arr(b, "a").size(), arr(b, "b").size())));
        int h = 30 + linhas * (linhas > 2 ? 9 : 13);
        // The 10 px case leaves room for the single warning line that cartaoCorpo draws at h - 24.
        // Without a warning only a 2 px gap is added.
        boolean msg = bool(b, "valorZero") || bool(b, "distante");
        h += (msg ? 10 : 2);
        h += 16;                                           // barra de aceite
        return h;
    }

    /** `progresso` 0..1 da entrada do cartão; `tick` anima o brilho. */
    public static void cartao(Pincel g, Textos x, JsonObject b, long agora, long tick, String teclaAceite, float progresso) {
        // The scale uses the eased progress, 0.9 + 0.1 * mola(progresso), around the card centre.
        // The alpha uses the raw progress doubled, which reaches 1 when progresso reaches 0.5. The
        // height is computed once here so the scale pivot and the body layout agree.
        float e = RanqArte.mola(progresso);
        int h = cartaoAltura(b);
        // só fade e escala, sem translação
        g.comAlfa(RanqArte.clamp(progresso * 2f), () ->
                g.escala(CARTAO_W / 2f, h / 2f, 0.9f + 0.1f * e, () -> cartaoCorpo(g, x, b, agora, tick, teclaAceite, h)));
    }

    private static void cartaoCorpo(Pincel g, Textos x, JsonObject b, long agora, long tick, String teclaAceite, int h) {
        // Remaining accept time, floored at 0. The bar's / 10000 and the label's / 1000 read it as
        // milliseconds within a 10-second window, so "fim" and agora must share that unit.
        long expira = Math.max(0, num(b, "fim") - agora);
        boolean eu = bool(b, "euAceitei");

        // The glow alpha pulses between 0.18 and 0.30 with a period of 2π * 140, about 880 ticks.
        g.halo(CARTAO_W / 2f, 6, CARTAO_W * 0.55f, 22, 0xFFE8C35A,
                0.18f + 0.12f * (float) (0.5 + 0.5 * Math.sin(tick / 140.0)));
        g.plate(0, 0, CARTAO_W, h, 5, 0xF00B131C);
        g.fill(8, 0, CARTAO_W - 5, 1, Cores.alfa(0xFFE8C35A, 0.8f));
        g.fill(0, 6, 1, h - 5, 0xFFE8C35A);

        String tit = x.t("ranqueada.hud.encontrada");
        // The title is centred by subtracting half its width at scale 1.5.
        g.titulo(tit, CARTAO_W / 2f - g.larguraTitulo(tit, 1.5f) / 2f, 5, 1.5f, 0xFFE8C35A, 1, 0x7A5618);
        g.textoEscala(x.t("ranqueada.fila." + str(b, "fila")).toUpperCase(Locale.ROOT) + " \u00b7 " + str(b, "formato"),
                CARTAO_W / 2f, 20, 0.75f, 0xFF8C9DAC, false, 1);

        // "meu" tells which team the viewer is on. Only the value 2 swaps the columns; that keeps
        // the viewer's team in the left column with "b" as their side.
        long meu = num(b, "meu");
        JsonArray lado1 = arr(b, meu == 2 ? "b" : "a"), lado2 = arr(b, meu == 2 ? "a" : "b");
        // The left column starts at x = 10 and is 108 px wide. The right column mirrors it, ending
        // 10 px from the right edge, which leaves the middle free for VS.
        lado(g, x, lado1, 10, 30, 108, true);
        lado(g, x, lado2, CARTAO_W - 10 - 108, 30, 108, false);
        g.titulo("VS", CARTAO_W / 2f - g.larguraTitulo("VS", 1f) / 2f, 34, 1f, 0xFFE9845C, 1, 0);

        // barra regressiva do aceite
        float frac = RanqArte.clamp(expira / 10000f);
        // Track, then fill. The fill width is (CARTAO_W - 16) * frac = 244 * frac, and it turns
        // red once frac falls below 0.3, i.e. under 3 s of the 10 s window.
        g.fill(8, h - 14, CARTAO_W - 8, h - 12, 0x80202C38);
        g.fill(8, h - 14, 8 + Math.round((CARTAO_W - 16) * frac), h - 12, frac < 0.3f ? 0xFFE5806F : 0xFFE8C35A);

        // rodapé: estado do aceite e segundos restantes
        String r;
        // Once the viewer has accepted, the footer shows accepted / total. Before that it shows a
        // prompt naming teclaAceite, or a menu prompt when teclaAceite is empty.
        if (eu) r = x.t("ranqueada.hud.aguardando", num(b, "aceitos"), num(b, "total"));
        else r = teclaAceite.isEmpty() ? x.t("ranqueada.hud.aceitar_menu") : x.t("ranqueada.hud.aceitar_tecla", teclaAceite);
        g.texto(g.caber(r, CARTAO_W - 50), 8, h - 10, eu ? 0xFF7FD69A : 0xFFE4EDF3, false, 0);
        // Seconds are rounded up: 1 ms left shows 1, 10000 ms shows 10, and only 0 ms shows 0.
        g.texto(Long.toString((expira + 999) / 1000), CARTAO_W - 8, h - 10, frac < 0.3f ? 0xFFE5806F : 0xFFE8C35A, true, 2);

        // "valorZero" takes precedence over "distante". At most one warning line is drawn,
        // matching the single line cartaoAltura reserves.
        if (bool(b, "valorZero"))
            g.textoEscala(g.caber(x.t("ranqueada.hud.valor_zero", num(b, "mesmoParMax")), Math.round((CARTAO_W - 16) / 0.75f)),
                    CARTAO_W / 2f, h - 24, 0.75f, 0xFFE9B35C, false, 1);
        else if (bool(b, "distante"))
            g.textoEscala(g.caber(x.t("ranqueada.hud.distante"), Math.round((CARTAO_W - 16) / 0.75f)),
                    CARTAO_W / 2f, h - 24, 0.75f, 0xFFE9B35C, false, 1);
    }

    /**
     * Draws up to three players of one team. Each player object carries a name under "n", a placed
     * flag under "col", and under "d" and "c" the tier and the flag passed to emblemaPequeno. With
     * econom the emblem comes first and the name is left-aligned after it. Otherwise the row is
     * mirrored: the emblem sits at the right edge of the column and the name ends 14 px before it.
     */
    private static void lado(Pincel g, Textos x, JsonArray arr, int x0, int y0, int col, boolean econom) {
        int i = 0;
        for (var el : arr) {
            JsonObject p = el.getAsJsonObject();
            // The pitch depends on this team's own size: 9 px when it has more than two players,
            // else 13 px.
            int y = y0 + i * (arr.size() > 2 ? 9 : 13);
            boolean temElo = bool(p, "col");                // só quem já foi colocado mostra emblema
            if (econom) {
                if (temElo) RanqArte.emblemaPequeno(g, x0, y, 11, (int) num(p, "d"), bool(p, "c"));
                g.texto(g.caber(str(p, "n"), col - 14), x0 + 14, y + 2, 0xFFE4EDF3, false, 0);
            } else {
                if (temElo) RanqArte.emblemaPequeno(g, x0 + col - 11, y, 11, (int) num(p, "d"), bool(p, "c"));
                g.texto(g.caber(str(p, "n"), col - 14), x0 + col - 14, y + 2, 0xFFF3B595, false, 2);
            }
            // Stops after the third player, matching the three-row cap in cartaoAltura.
            if (++i >= 3) break;
        }
    }

    // ================= RESULTADO DA PARTIDA =================

    /** Duração da sequência de resultado, em segundos. */
    public static float duracao(JsonObject b) {
        // An annulled match lasts a fixed 4 s. Otherwise the length is 2.6 s plus 0.5 s per
        // parcel, plus 1.4 s on a win or 0.6 s on a loss. Example: a win with 3 parcels gives 2.6
        // + 1.5 + 1.4 = 5.5 s.
        if (bool(b, "anulada")) return 4.0f;
        return 2.6f + 0.5f * arr(b, "parcelas").size() + (bool(b, "venceu") ? 1.4f : 0.6f);
    }

    /** Instante de cada parcela: a revelação começa em 0.9s e segue a cada 0.5s. */
    public static float tempoParcela(int i) {
        // Example: parcel 2 appears at 0.9 + 1.0 = 1.9 s.
        return 0.9f + i * 0.5f;
    }

    /**
     * Tela de resultado. `tempo` (segundos desde o início) controla o fade da sequência inteira
     * e a revelação de cada parcela.
     */
    public static void resultado(Pincel g, Textos x, JsonObject b, float tempo, int sw, int sh) {
        // The alpha is the product of a ramp in over the first 0.25 s and a ramp out over the last
        // 0.5 s before duracao. Past the end (duracao - tempo) turns negative, and nothing is
        // drawn once the product is at most 0.01.
        float duracao = duracao(b);
        float af = RanqArte.clamp(tempo / 0.25f) * RanqArte.clamp((duracao - tempo) / 0.5f);
        if (af <= 0.01f) return;
        // The panel is at most 300 px wide with a 20 px margin on each side on narrow screens. It
        // is centred horizontally and placed 16% down the screen, but never above y = 28.
        int w = Math.min(300, sw - 40), px = (sw - w) / 2, py = Math.max(28, Math.round(sh * 0.16f));

        g.comAlfa(af, () -> {
            // An annulled match gets its own panel and skips the title, bar, parcels and prizes.
            if (bool(b, "anulada")) {
                anulada(g, x, b, px, py, w);
                return;
            }

            boolean venceu = bool(b, "venceu");
            List<String> premios = premiosTexto(x, b);
            JsonArray p = arr(b, "parcelas");
            // uma etiqueta por parcela; as linhas medidas definem a altura da placa
            List<String> chips = new ArrayList<>();
            // Labels are built with rotuloParcela, the same function the draw loop uses, so the
            // measured rows match the drawn ones.
            for (int i = 0; i < p.size(); i++) chips.add(rotuloParcela(x, p.get(i).getAsJsonArray()));
            int linhasChip = linhasDeChips(g, chips, w - 24, 0.75f, 10);
            // Prize rows are measured with scale 1.0 and pad 12, the same widths chipsPremios uses
            // when it wraps.
            int linhasPremio = premios.isEmpty() ? 0 : linhasDeChips(g, premios, w - 24, 1.0f, 12);
            int avisoEscada = avisoEscada(b) ? 7 : 0;          // espaço para o aviso de queda/proteção

            // The title and bar take 58 px, then come the optional 7 px notice, 11 px per chip row
            // and a 3 px gap. corpoFim is where prizes start. Example: one chip row, no notice and
            // one prize row give 72 - py for the body and placaH = 72 + 14 + 4 = 90.
            int corpoFim = py + 58 + avisoEscada + linhasChip * 11 + 3;
            int placaH = corpoFim - py + linhasPremio * 14 + 4;
            int guia = venceu ? 0xFFE8C35A : 0xFF8C9DAC;
            g.plate(px, py, w, placaH, 5, 0xEC0A111A);
            g.fill(px + 8, py, px + w - 5, py + 1, Cores.alfa(guia, 0.7f));

            // na vitória o título entra maior e assenta na escala 2.2
            String tit = x.t(venceu ? "ranqueada.hud.vitoria" : "ranqueada.hud.derrota");
            float tEntra = 0.45f;
            // On a win the scale is 2.2 times (1 + 0.35 times the part of the 0.45 s entry not yet
            // eased), at most 2.2 * 1.35 = 2.97. It settles on 2.2. The draw call below lifts the
            // title by (esc - 2.2) * 4 px so the oversized title stays above the bar.
            float esc = 2.2f * (venceu ? 1f + 0.35f * (1f - RanqArte.sai(tempo / tEntra)) : 1f);
            float wTit = g.larguraTitulo(tit, esc);
            g.escala(px + w / 2f, py + 14, 1f, () -> g.titulo(tit, px + w / 2f - wTit / 2f, py + 6 - (esc - 2.2f) * 4f,
                    esc, venceu ? 0xFFFFF1C2 : 0xFFD0D8DF, 1f, venceu ? 0xE8C35A : 0));
            // For the first 1.2 s of a win, a halo grows with tempo while its alpha falls linearly
            // from 0.35 to 0.
            if (venceu && tempo < 1.2f)               // halo que expande e some
                g.halo(px + w / 2f, py + 16, w * 0.45f * (0.6f + tempo), 20, 0xFFE8C35A,
                        0.35f * (1f - tempo / 1.2f));

            // The rank bar sits 40 px below the panel top, between the title and the chips.
            barraEmDegraus(g, x, b, tempo, px + 12, py + 40, w - 24);

            // parcelas: entram uma a uma com molejo
            JsonArray parc = arr(b, "parcelas");
            // Drawing cursor for the chips. linhaChip counts the rows used, starting at 1.
            int cx = px + 12, cy = py + 58 + avisoEscada, linhaChip = 1;
            for (int i = 0; i < parc.size(); i++) {
                float tCh = tempoParcela(i);
                // Parcels are revealed in order at tempoParcela(i), so the first one not yet due
                // ends the loop.
                if (tempo < tCh) break;
                JsonArray t = parc.get(i).getAsJsonArray();
                String tipo = t.get(0).getAsString();
                int pdl = t.get(1).getAsInt();
                String txt = rotuloParcela(x, t);
                // Text width at 0.75 scale plus 10 px padding, the same formula linhasDeChips uses
                // with pad 10.
                int cw = Math.round(g.largura(txt) * 0.75f) + 10;
                // A row wraps only when it already holds a chip and the next one would overflow. A
                // third row is never drawn, which matches the two-row cap in the measurement.
                if (cx > px + 12 && cx + cw > px + w - 12) {
                    if (++linhaChip > 2) break;
                    cx = px + 12; cy += 11;
                }
                // Each chip springs in over 0.3 s, with its scale going from 0.6 toward 1.
                float ent = RanqArte.mola(RanqArte.clamp((tempo - tCh) / 0.3f));
                // Green for a gain, red for a loss, grey for zero. The three special types below
                // override this with orange whatever their sign.
                int cor = pdl > 0 ? 0xFF7FD69A : pdl < 0 ? 0xFFE5806F : 0xFF8C9DAC;
                if (tipo.equals("zebra") || tipo.equals("quebra") || tipo.equals("sequencia")) cor = 0xFFFFB347;
                // Copies into effectively final locals so the lambda can capture them.
                int fcx = cx, fcy = cy, fcor = cor;
                g.escala(fcx + cw / 2f, fcy + 5, 0.6f + 0.4f * ent, () -> {
                    g.plate(fcx, fcy, cw, 10, 2, 0xC0131F2A);
                    g.fill(fcx, fcy + 1, fcx + 1, fcy + 9, fcor);
                    g.textoEscala(txt, fcx + 5, fcy + 2, 0.75f, fcor, false, 0);
                });
                cx += cw + 4;
            }
            totalGrande(g, b, tempo, px + w - 12, py + 6);

            // faixa de divisão só quando não subiu de elo
            if (has(b, "subiu_divisao") && !has(b, "subiu_elo"))
                faixaDivisao(g, x, b, tempo, px, py, w);

            // prêmios depois das parcelas
            float tPrem = tempoParcela(parc.size()) + 0.1f;
            // Prizes wait until 0.1 s after the slot an extra parcel would take. With 3 parcels
            // that is tempoParcela(3) + 0.1 = 2.5 s. They then fade in over 0.35 s.
            if (tempo >= tPrem && !premios.isEmpty())
                chipsPremios(g, premios, px + 12, corpoFim, w - 24, RanqArte.clamp((tempo - tPrem) / 0.35f));
        });
    }

    /**
     * PARTIDA ANULADA — sem placar, sem parcelas, sem escada: mostra o motivo (quando há texto
     * para ele) e a explicação geral.
     */
    private static void anulada(Pincel g, Textos x, JsonObject b, int px, int py, int w) {
        // The motive line appears only when a translation exists for this "motivo" key. The
        // general explanation is always wrapped to w - 16.
        String sub = "ranqueada.hud.anulada." + str(b, "motivo");
        List<String> linhas = new ArrayList<>();
        if (x.tem(sub)) linhas.add(x.t(sub));
        linhas.addAll(RanqTabPintor.quebrar(g, x.t("ranqueada.hud.anulada_sub"), w - 16));
        // Height is 24 px for the title, 10 px per line and 4 px of bottom padding.
        g.plate(px, py, w, 24 + linhas.size() * 10 + 4, 5, 0xEC0A111A);
        g.fill(px + 8, py, px + w - 5, py + 1, Cores.alfa(0xFFE9B35C, 0.7f));
        String tit = x.t("ranqueada.hud.anulada");
        g.titulo(tit, px + w / 2f - g.larguraTitulo(tit, 1.5f) / 2f, py + 6, 1.5f, 0xFFE9B35C, 1, 0);
        // The first line is highlighted only when it is the motive line. Otherwise every line is
        // grey.
        for (int i = 0; i < linhas.size(); i++)
            g.texto(g.caber(linhas.get(i), w - 16), px + w / 2f, py + 25 + i * 10,
                    i == 0 && x.tem(sub) ? 0xFFE4EDF3 : 0xFF8C9DAC, false, 1);
    }

    /**
     * Barra do elo animada conforme as parcelas são reveladas, com prova de promoção e aviso
     * de queda ou proteção.
     */
    private static void barraEmDegraus(Pincel g, Textos x, JsonObject b, float tempo, int x0, int y, int w) {
        // PDL per division, forced to at least 1 so the divisions below cannot divide by zero.
        int pp = Math.max(1, (int) num(b, "porDivisao"));
        int d0 = (int) num(b, "degrauAntes"), p0 = (int) num(b, "pdlAntes");
        int d1 = (int) num(b, "degrauDepois"), p1 = (int) num(b, "pdlDepois");
        boolean cel0 = bool(b, "celAntes");

        JsonArray parc = arr(b, "parcelas");
        // totalPdl is the full sum of the parcels. acumulado adds each parcel scaled by its own
        // 0.35 s ease from its reveal time, so it climbs as the parcels appear.
        int totalPdl = 0, acumulado = 0;
        for (int i = 0; i < parc.size(); i++) {
            int d = parc.get(i).getAsJsonArray().get(1).getAsInt();
            totalPdl += d;
            acumulado += Math.round(d * RanqArte.sai((tempo - tempoParcela(i)) / 0.35f));
        }
        // True when the player is not yet placed, or when this match produced the "colocado"
        // event. Both cases hand the row over to colocacao.
        if (!bool(b, "colocado") || has(b, "colocado")) {        // ainda em colocação ou recém-colocado
            colocacao(g, x, b, tempo, x0, y, w);
            return;
        }

        // Also true when this match won or lost the promotion series, even if the series is no
        // longer active.
        boolean prova = bool(b, "provaAtiva") || has(b, "prova_venceu") || has(b, "prova_perdeu");
        // Tier and PDL are flattened into one number so the animation can cross tier boundaries.
        // Example: with 100 per division, tier 4 at 80 PDL is 480.
        long ini = (long) d0 * pp + p0, fim = (long) d1 * pp + p1;
        // pf is the fraction of the move shown. During a series, or when the parcels sum to 0, it
        // jumps from 0 to 1 at the first reveal. Otherwise it follows acumulado / totalPdl.
        float pf = totalPdl == 0 || prova ? (tempo < tempoParcela(0) ? 0 : 1)
                : RanqArte.clamp(acumulado / (float) totalPdl);
        // Example: ini 480, fim 530 and pf 0.5 give atual 505, which is tier 5 with 5 PDL. The
        // tier is clamped to 0..29 and never above the higher of the two endpoint tiers.
        long atual = ini + Math.round((fim - ini) * pf);
        int deg = (int) Math.max(0, Math.min(29, atual / pp));
        deg = Math.min(deg, Math.max(d0, d1));                  // o degrau nunca passa do maior entre origem e destino
        int pdl = (int) (atual - (long) deg * pp);
        // At either end the given before or after values are used as they are, so rounding and
        // clamping cannot show a different tier or PDL.
        if (pf >= 1) { deg = d1; pdl = p1; }                    // nas pontas, os valores exatos
        else if (pf <= 0) { deg = d0; pdl = p0; }

        // True once the shown tier passes the starting tier, unless the player started as
        // celestial.
        boolean celSubiu = deg > d0 && !cel0;
        // The celestial look applies only at tier 29 and only if the player was already celestial
        // before the match.
        Elo now = RanqArte.elo(deg, cel0 && deg >= 29);
        RanqArte.emblemaPequeno(g, x0, y - 4, 16, deg, cel0 && deg >= 29);
        if (celSubiu) {                                          // subiu de degrau: halo que expande
            // The halo grows from 14 px to 28 px over 1.2 s after the first reveal, while its
            // alpha falls from 0.6 to 0.
            float f = RanqArte.clamp((tempo - tempoParcela(0)) / 1.2f);
            g.halo(x0 + 8, y + 4, 14 * (1 + f), 14 * (1 + f), now.cor(), 0.6f * (1 - f));
        }
        // The bar starts 22 px in, past the emblem, and leaves 54 px on the right for the PDL
        // label.
        int bx = x0 + 22, bw = w - 22 - 54;
        // Below tier 29 the fill is PDL / porDivisao. At tier 29 PDL can exceed one division, so
        // the denominator becomes the next multiple of pp: with pp = 100 and 250 PDL it is 300, a
        // fill of 0.83. The third argument is the starting PDL fraction while the shown tier is
        // still the starting one, else 0.
        RanqArte.barra(g, bx, y, bw, 8,
                deg >= 29 ? RanqArte.clamp(pdl / (float) Math.max(pp, (pdl / pp + 1) * pp))
                          : RanqArte.clamp(pdl / (float) pp),
                deg == d0 ? RanqArte.clamp(p0 / (float) pp) : 0,
                now.cor());
        g.textoEscala(RanqArte.nomeElo(x, deg, cel0 && deg >= 29), bx, y - 8, 0.75f, now.cor(), false, 0);
        g.texto(x.t("ranqueada.ui.pdl_curto", pdl), x0 + w, y, 0xFFE4EDF3, true, 2);

        if (prova) {
            // The series is shown for the tier after d0, capped at 29.
            Elo real = Elo.doDegrau(Math.min(29, d0 + 1));
            g.textoEscala(x.t("ranqueada.ui.prova", RanqArte.nomeEloSo(x, real)),
                    bx + bw, y - 8, 0.75f, real.cor(), false, 2);
            // Wins, losses and total games of the series, drawn as dots just left of the area kept
            // for the PDL label.
            RanqArte.pontosProva(g, x0 + w - 30 - 54, y + 11, (int) num(b, "provaV"), (int) num(b, "provaD"),
                    (int) num(b, "provaPartidas"));
        }

        // The notice is drawn at 0.75 scale under the bar. When series dots are present they take
        // 36 px of the bar width.
        int larg = Math.round((bw - (prova ? 36 : 0)) / 0.75f);
        if (has(b, "caiu_divisao") || has(b, "caiu_elo")) {       // queda de divisão ou de elo
            // The notice fades in over 0.4 s, starting 0.3 s after the first parcel appears.
            float w2 = RanqArte.clamp((tempo - tempoParcela(0) - 0.3f) / 0.4f);
            // The message names the new tier and the PDL still missing for the next division,
            // floored at 0. Example: pp = 100 and p1 = 75 give 25.
            String msg = x.t(has(b, "caiu_elo") ? "ranqueada.hud.caiu_elo" : "ranqueada.hud.caiu",
                    RanqArte.nomeElo(x, d1, false), Math.max(0, pp - p1));
            g.comAlfa(w2, () -> g.textoEscala(g.caber(msg, larg), bx, y + 11, 0.75f, 0xFFB7A0A0, false, 0));
        } else if (has(b, "protegido"))
            g.comAlfa(RanqArte.clamp((tempo - tempoParcela(0) - 0.3f) / 0.4f), () ->
                    g.textoEscala(g.caber(x.t("ranqueada.hud.protegido"), larg), bx, y + 11, 0.75f, 0xFF94CFE2, false, 0));
    }

    /** Se a placa de resultado reserva espaço para o aviso de queda ou proteção. */
    static boolean avisoEscada(JsonObject b) {
        // Checks the same events that barraEmDegraus uses for its notice, so the reserved 7 px
        // matches what is drawn.
        return !bool(b, "anulada")
                && (has(b, "caiu_divisao") || has(b, "caiu_elo") || has(b, "protegido"));
    }

    /** Progresso da colocação ou, ao concluí-la, o elo recebido. */
    private static void colocacao(Pincel g, Textos x, JsonObject b, float tempo, int x0, int y, int w) {
        int colocado = (int) num(b, "colocacao");
        int total = (int) num(b, "colocacaoTotal");
        // Still in placement: "colocacao of colocacaoTotal" and progress dots. Before the first
        // reveal one fewer dot is filled, so this match's dot appears at 0.9 s.
        if (!has(b, "colocado")) {
            String pos = x.t("ranqueada.ui.colocacao", colocado, total);
            g.texto(pos, x0, y - 2, 0xFFE8C35A, true, 0);
            RanqArte.pontosColocacao(g, x0 + g.largura(pos) + 8, y - 2,
                    colocado - (tempo < tempoParcela(0) ? 1 : 0), total, 0xFFE8C35A);
            return;
        }
        int degFinal = (int) num(b, "degrauDepois");
        // Placement finished: the emblem of the final tier springs in over 0.5 s after the first
        // reveal.
        float inf = RanqArte.mola(RanqArte.clamp((tempo - tempoParcela(0)) / 0.5f));
        Elo re = Elo.doDegrau(degFinal);
        g.halo(x0 + 14, y + 4, 22 * inf, 22 * inf, re.cor(), 0.5f * inf);
        int fx = x0 + 14, fy = y + 4;
        // The scale is floored at 0.01 so it is never zero while inf starts from nothing.
        g.escala(fx, fy, Math.max(0.01f, inf), () -> RanqArte.emblemaPequeno(g, fx - 12, fy - 12, 24, degFinal, false));
        g.titulo(x.t("ranqueada.hud.colocado", RanqArte.nomeElo(x, degFinal, false).toUpperCase(Locale.ROOT)),
                x0 + 34, y - 4, 1f, re.cor(), RanqArte.clamp(inf), 0);
    }

    /** Etiqueta de uma parcela: o nome e, se não for zero, o PDL com sinal. */
    static String rotuloParcela(Textos x, JsonArray t) {
        // Examples: a parcel with 18 gives the label plus " +18", one with -12 gives " -12"
        // because the number carries its own minus, and one with 0 gives only the label.
        String tipo = t.get(0).getAsString();
        int pdl = t.get(1).getAsInt();
        return x.ou("ranqueada.parcela." + tipo, tipo) + (pdl != 0 ? " " + (pdl > 0 ? "+" : "") + pdl : "");
    }

    /** Conta as linhas de chips com a mesma quebra usada ao desenhá-los (no máximo 2). */
    static int linhasDeChips(Pincel g, List<String> itens, int maxW, float esc, int pad) {
        // Same wrap rule as the chip loop in resultado: a new row starts only when the current row
        // is not empty and the chip would pass maxW, with 4 px gaps. An empty list gives 0 rows.
        int linhas = itens.isEmpty() ? 0 : 1, x = 0;
        for (String t : itens) {
            int cw = Math.round(g.largura(t) * esc) + pad;
            if (x > 0 && x + cw > maxW) { linhas++; x = 0; }
            x += cw + 4;
        }
        return Math.min(2, linhas);
    }

    /** Prêmios da partida em texto; só entram os que valem algo. */
    static List<String> premiosTexto(Textos x, JsonObject b) {
        List<String> r = new ArrayList<>();
        // Both laurel counts are summed into a single prize.
        long louros = num(b, "louros") + num(b, "lourosElo");
        if (louros > 0) r.add(x.t("ranqueada.hud.louros", louros));
        if (bool(b, "primeiraDoDia")) r.add(x.t("ranqueada.hud.primeira"));
        if (num(b, "gloria") > 0) r.add(x.t("ranqueada.hud.gloria", num(b, "gloria")));
        if (num(b, "cla") > 0) r.add(x.t("ranqueada.hud.cla", num(b, "cla")));
        if (bool(b, "rival")) r.add(x.t("ranqueada.ui.rival"));
        return r;
    }

    /** Etiquetas de prêmio, centralizadas em até duas linhas. */
    private static void chipsPremios(Pincel g, List<String> itens, int x0, int y, int w, float ent) {
        float eRest = RanqArte.mola(ent);
        List<List<String>> linhas = new ArrayList<>();
        List<String> linha = new ArrayList<>();
        int x = 0;
        for (String t : itens) {
            int wp = g.largura(t) + 12;
            // Groups the items into rows with the wrap rule used by linhasDeChips.
            if (!linha.isEmpty() && x + wp > w) { linhas.add(linha); linha = new ArrayList<>(); x = 0; }
            linha.add(t); x += wp + 4;
        }
        if (!linha.isEmpty()) linhas.add(linha);
        int yy = y;
        for (List<String> l : linhas) {
            // Starts at -4 to cancel the gap after the last chip, so the row is centred on its
            // real width.
            int totalW = -4;
            for (String t : l) totalW += g.largura(t) + 12 + 4;
            int cx = x0 + (w - totalW) / 2;
            for (String t : l) {
                int cw = g.largura(t) + 12, cx0 = cx, cy = yy;
                g.comAlfa(ent, () -> g.escala(cx0 + cw / 2f, cy + 6, 0.7f + 0.3f * eRest, () -> {
                    g.plate(cx0, cy, cw, 12, 3, 0xE02E2A1C);
                    g.fill(cx0 + 3, cy + 11, cx0 + cw - 4, cy + 12, Cores.alfa(0xFFE8C35A, 0.8f));
                    g.texto(t, cx0 + cw / 2f, cy + 2, 0xFFE8C35A, false, 1);
                }));
                cx += cw + 4;
            }
            yy += 14;
            // After the second row yy has passed y + 14, so at most two rows are drawn.
            if (yy > y + 14) break;                              // no máximo duas linhas
        }
    }

    /** Total de PDL em número grande, contando conforme as parcelas entram. */
    private static void totalGrande(Pincel g, JsonObject b, float tempo, int rx, int y) {
        // Nothing is shown when there are no parcels or "contou" is false. The check below also
        // hides it when the parcels sum to 0 or before the first reveal.
        JsonArray parc = arr(b, "parcelas");
        if (parc.isEmpty() || !bool(b, "contou")) return;
        int soma = 0, acum = 0;
        for (int i = 0; i < parc.size(); i++) {
            int d = parc.get(i).getAsJsonArray().get(1).getAsInt();
            soma += d;
            acum += Math.round(d * RanqArte.sai((tempo - tempoParcela(i)) / 0.35f));
        }
        if (soma == 0 || tempo < tempoParcela(0)) return;
        float tFim = tempoParcela(parc.size() - 1) + 0.35f;
        // After the last parcel settles (its reveal time + 0.35 s), the number jumps to 1.25x and
        // shrinks back over 0.3 s. It is raised by at most 0.25 * 6 = 1.5 px.
        float bateu = tempo >= tFim ? 1f + 0.25f * (1f - RanqArte.clamp((tempo - tFim) / 0.3f)) : 1f;
        // Only positive values get an explicit "+". The colour follows the final sum, not the
        // running value.
        String n = (acum > 0 ? "+" : "") + acum;
        int cor = soma > 0 ? 0xFFFFF1C2 : 0xFFE5806F;
        float esc = 1.75f * bateu;
        g.titulo(n, rx - g.larguraTitulo(n, esc), y + 2 - (bateu - 1) * 6, esc, cor, 1,
                soma > 0 ? 0xE8C35A : 0);
    }

    /** Faixa de nova divisão, na cor do elo, acima da placa. */
    private static void faixaDivisao(Pincel g, Textos x, JsonObject b, float tempo, int px, int py, int w) {
        // Appears when the last parcel settles. With no parcels it uses tempoParcela(0) + 0.35 =
        // 1.25 s.
        float tDiv = tempoParcela(Math.max(0, arr(b, "parcelas").size() - 1)) + 0.35f;
        if (tempo < tDiv) return;
        float t = RanqArte.clamp((tempo - tDiv) / 0.45f);
        float e = RanqArte.mola(t);
        int deg = (int) num(b, "degrauDepois");
        Elo elo = Elo.doDegrau(deg);
        String nome = x.t("ranqueada.hud.divisao", RanqArte.nomeElo(x, deg, false).toUpperCase(Locale.ROOT));
        // The ribbon is the title width plus 40 px, centred, and 20 px above the panel, but never
        // above y = 2.
        int fw = g.larguraTitulo(nome, 1.25f) + 40, fx = px + (w - fw) / 2, fy = Math.max(2, py - 20);
        g.comAlfa(RanqArte.clamp(t * 2f), () -> {
            g.halo(fx + fw / 2f, fy + 8, fw * 0.6f, 14, elo.cor(), 0.35f * (1 - t * 0.5f));
            g.plate(fx, fy, fw, 16, 3, 0xF0201C12);
            g.fill(fx + 3, fy + 15, fx + fw - 4, fy + 16, elo.cor());
            // The division icon starts at 22 * 1.6 = 35.2 px and settles to 22 px as e reaches 1.
            float s = 22 * (1.6f - 0.6f * e);
            g.escala(fx + 14, fy + 8, 1, () -> RanqArte.divisao(g, fx + 14 - s / 2f, fy + 8 - s / 2f, s, Elo.divisaoDoDegrau(deg)));
            g.titulo(nome, fx + 30, fy + 3, 1.25f, elo.cor(), 1, 0);
        });
    }

    // ================= SUBIU DE ELO =================

    public static final float DURACAO_ELO = 6.4f;

    /**
     * Tela cheia de subida de elo: o emblema antigo treme, racha e se estilhaça; o novo surge com
     * raios e faíscas, seguido do nome do elo e do PDL.
     */
    public static void subiuElo(Pincel g, Textos x, int ant, int natual, boolean celestial,
                                int pdl, int louros, int lourosCel, int posicao, float tempo, int sw, int sh) {
        // Timeline in seconds: up to 2.1 the old emblem shakes, with cracks from 1.6. From 2.1 to
        // 3.0 a white flash and the shattering run. The new emblem grows from 2.3, the text enters
        // from 3.0, and the PDL line from 3.4. Outside 0..DURACAO_ELO nothing is drawn.
        if (tempo < 0 || tempo > DURACAO_ELO) return;
        // Fades in over 0.4 s and out over the last 0.8 s.
        float af = RanqArte.clamp(tempo / 0.4f) * RanqArte.clamp((DURACAO_ELO - tempo) / 0.8f);
        float cx = sw / 2f, cy = sh * 0.42f;
        Elo velho = RanqArte.elo(ant, false), novo = RanqArte.elo(natual, celestial);

        g.comAlfa(af, () -> {
            g.fill(0, 0, sw, sh, 0xC8040710);
            g.halo(cx, cy, sw * 0.55f, sh * 0.55f, novo.cor(), 0.1f + 0.12f * RanqArte.clamp((tempo - 2.1f) / 0.6f));

            // The emblem radius is 26% of screen height, capped at 96 px.
            float raio = Math.min(96, sh * 0.26f);
            if (tempo < 2.1f) {                                             // o emblema antigo: treme e racha
                float f = RanqArte.clamp((tempo - 0.2f) / 1.4f);
                // A horizontal shake at 61 rad/s whose amplitude grows to 1.6 px as f rises.
                float balanco = (float) Math.sin(tempo * 61) * 1.6f * f;
                RanqArte.raios(g, cx, cy, raio * 0.3f, raio * (0.8f + 0.5f * f), 14, tempo * (0.6f + 4.0f * f),
                        velho.cor(), 0.1f + 0.3f * f);
                g.halo(cx, cy, raio * (0.7f + 0.6f * f), raio * (0.7f + 0.6f * f), velho.cor(), 0.25f + 0.45f * f);
                g.escala(cx, cy, 1 + 0.12f * f, () -> RanqArte.emblema(g, cx + balanco, cy, raio, ant, false, 0.3f, 0L));
                // The cracks lengthen between 1.6 s and 2.1 s.
                if (tempo > 1.6f) rachaduras(g, cx, cy, raio * 0.95f * RanqArte.clamp((tempo - 1.6f) / 0.5f), ant);
            } else {
                float ebr = RanqArte.clamp((tempo - 2.1f) / 0.9f);
                if (tempo < 3.0f) {
                    // A full-width white flash that widens while fading over 0.9 s.
                    g.halo(cx, cy, sw * (0.2f + 0.6f * ebr), sw * (0.2f + 0.6f * ebr), 0xFFFFFFFF, 0.85f * (1 - ebr));
                    cacos(g, cx, cy, raio, ant, ebr);
                }
                float nasc = RanqArte.mola(RanqArte.clamp((tempo - 2.3f) / 0.7f));
                if (tempo >= 2.3f) {
                    RanqArte.raios(g, cx, cy, raio * 0.32f, raio * (1.05f + 0.25f * (float) Math.sin(tempo * 2)), 16, tempo * 0.9f,
                            novo.cor(), 0.22f * RanqArte.clamp(nasc));
                    faiscas(g, cx, cy, raio, novo.cor(), RanqArte.clamp((tempo - 2.3f) / 1.6f));
                    // The new emblem scales from 0.25 toward 1 with the spring. It is floored at
                    // 0.01 so the scale is never zero.
                    g.escala(cx, cy, Math.max(0.01f, 0.25f + 0.75f * nasc),
                            () -> RanqArte.emblema(g, cx, cy, raio, natual, celestial, 1.0f, (long) (tempo * 1000)));
                    // The division badge appears only for non-celestial ranks whose Elo has
                    // divisions, fading in over 0.3 s from 2.9 s.
                    if (!celestial && novo.temDivisoes())
                        g.comAlfa(RanqArte.clamp((tempo - 2.9f) / 0.3f),
                                () -> RanqArte.divisao(g, cx + raio * 0.28f, cy + raio * 0.18f, raio * 0.34f, Elo.divisaoDoDegrau(natual)));
                }
                float txt = RanqArte.clamp((tempo - 3.0f) / 0.5f);
                if (txt > 0) {
                    // The celestial subtitle shows the position, floored at 1.
                    String sub = celestial
                            ? x.t("ranqueada.hud.celestial_sub", Math.max(1, posicao))
                            : x.t("ranqueada.hud.subiu");
                    g.comAlfa(txt, () -> g.texto(sub, cx, cy + raio * 0.62f, 0xFF8C9DAC, false, 1));
                    String nome = RanqArte.nomeEloSo(x, novo);
                    float ease = RanqArte.sai(txt);
                    // Two mirrored gradients meet at the centre and widen to 42% of the screen
                    // width each side as the text eases in.
                    g.gradH(Math.round(cx - sw * 0.42f * ease), Math.round(cy + raio * 0.62f + 10), Math.round(cx),
                            Math.round(cy + raio * 0.62f + 40), Cores.alfa(novo.cor(), 0.0f), Cores.alfa(novo.cor(), 0.22f * txt));
                    g.gradH(Math.round(cx), Math.round(cy + raio * 0.62f + 10), Math.round(cx + sw * 0.42f * ease),
                            Math.round(cy + raio * 0.62f + 40), Cores.alfa(novo.cor(), 0.22f * txt), Cores.alfa(novo.cor(), 0.0f));
                    float esc = 3.2f;
                    g.titulo(nome, cx - g.larguraTitulo(nome, esc) / 2f,
                            cy + raio * 0.62f + 12 + (1 - RanqArte.sai(txt)) * 10, esc, 0xFFFFFFFF, txt, novo.cor() & 0xFFFFFF);
                    // The PDL counts up from 0 to pdl over 1.2 s, starting at 3.4 s.
                    int pdlV = Math.round(pdl * RanqArte.sai(RanqArte.clamp((tempo - 3.4f) / 1.2f)));
                    // A celestial rank shows the celestial laurels with the PDL when there are
                    // any. A normal rank shows the protection laurels instead of the PDL when
                    // louros is positive.
                    String carimbo = celestial
                            ? (lourosCel > 0
                                ? x.t("ranqueada.hud.celestial_pdl", lourosCel, pdlV)
                                : x.t("ranqueada.ui.pdl_curto", pdlV))
                            : (louros > 0
                                ? x.t("ranqueada.hud.protecao", louros)
                                : x.t("ranqueada.ui.pdl_curto", pdlV));
                    g.comAlfa(RanqArte.clamp((tempo - 3.4f) / 0.4f),
                            () -> g.texto(carimbo, cx, cy + raio * 0.62f + 46, novo.cor(), true, 1));
                }
            }
        });
    }

    /** Rachaduras radiais em zigue-zague sobre o emblema antigo. */
    private static void rachaduras(Pincel g, float cx, float cy, float comp, int seed) {
        // Seeded from the tier so every frame draws the same cracks. An unseeded Random would make
        // them jump each frame.
        Random r = new Random(seed * 31L + 7);
        // Seven cracks spaced evenly, each jittered by up to 0.5 rad. Each crack has 3 segments of
        // comp / 3, thinning from 1.1 to 0.85 to 0.6.
        for (int i = 0; i < 7; i++) {
            double ang = i * Math.PI * 2 / 7 + r.nextDouble() * 0.5;
            float px = cx, py = cy;
            for (int s = 0; s < 3; s++) {                    // zigue-zague
                double a = ang + (r.nextDouble() - 0.5) * 0.6;
                float nx = px + (float) Math.cos(a) * comp / 3;
                float ny = py + (float) Math.sin(a) * comp / 3;
                g.linha(px, py, nx, ny, 1.1f - s * 0.25f, 0xE0FFFFFF);
                px = nx; py = ny;
            }
        }
    }

    /**
     * O emblema antigo se estilhaçando: a estampa cresce e some, um anel de estilhaço se abre e
     * 16 cacos voam em leque, girando e caindo.
     */
    private static void cacos(Pincel g, float cx, float cy, float raio, int ant, float f) {
        Elo velho = Elo.doDegrau(ant);
        // 1) o emblema antigo cresce e some
        float charro = RanqArte.clamp(f / 0.45f);
        if (charro < 1) g.comAlfa(1 - charro, () ->
                g.escala(cx, cy, 1 + 0.6f * RanqArte.sai(charro), () ->
                        RanqArte.emblema(g, cx, cy, raio, ant, false, 0, 0)));
        // 2) o anel de estilhaço
        RanqArte.anel(g, cx, cy, raio * (0.5f + 1.9f * RanqArte.sai(f)), 2.5f * (1 - f) + 0.5f,
                Cores.clarear(velho.cor(), 0.5f), 0.85f * (1 - f), 0);
        // 3) os 16 cacos, nas cores do elo, voando em leque e caindo (gravidade quadrática)
        Random r = new Random(ant * 131L + 17);
        // The tier-based seed gives each shard the same angle, distance and size on every frame.
        // Each shard travels between 0.25 and 1.6 radii out.
        for (int i = 0; i < 16; i++) {
            double ang = i * Math.PI * 2 / 16 + r.nextDouble() * 0.35;
            float dist = 0.6f + r.nextFloat() * 0.9f;        // uns vão longe, outros ficam
            float tam = raio * (0.07f + r.nextFloat() * 0.07f);
            float alcance = raio * 0.25f + raio * 1.35f * dist * RanqArte.sai(f);
            float vx = cx + (float) Math.cos(ang) * alcance;
            // A quadratic drop: 18 * f * f px, reaching 18 px at f = 1.
            float vy = cy + (float) Math.sin(ang) * alcance + 18 * f * f;
            // Spin is 4 to 6 rad per unit of f, alternating direction between even and odd shards.
            float rot = (float) (ang + f * (4 + i % 3) * (i % 2 == 0 ? 1 : -1));   // giro alternado
            float x1 = vx + (float) Math.cos(rot) * tam, y1 = vy + (float) Math.sin(rot) * tam;
            float x2 = vx + (float) Math.cos(rot + 2.3) * tam * 0.8f, y2 = vy + (float) Math.sin(rot + 2.3) * tam * 0.8f;
            float x3 = vx + (float) Math.cos(rot + 4.1) * tam * 0.6f, y3 = vy + (float) Math.sin(rot + 4.1) * tam * 0.6f;
            // The colours cycle through a lightened tone, the base colour and the shadow colour.
            int corc = i % 3 == 0 ? Cores.clarear(velho.cor(), 0.55f) : i % 3 == 1 ? velho.cor() : velho.sombra();
            // The fourth vertex repeats the third, so each quad is drawn as a triangle.
            g.quad(x1, y1, x2, y2, x3, y3, x3, y3, Cores.alfa(corc, 0.95f * (1 - f)));
        }
    }

    /** Faíscas se afastando na cor do elo novo. */
    private static void faiscas(Pincel g, float cx, float cy, float raio, int cor, float f) {
        // The 18 sparks use fixed offsets instead of a Random, so they repeat frame to frame.
        // Sizes cycle 5, 3 and 1 px with i % 3.
        for (int i = 0; i < 18; i++) {
            double ang = i * Math.PI * 2 / 18 + (i % 3) * 0.21;
            // (i * 7 % 5) / 4 gives 0..1, so each spark lands between 0.7 and 1.0 of the shared
            // distance.
            float dist = raio * (0.4f + 1.4f * RanqArte.sai(f)) * (0.7f + 0.3f * (i * 7 % 5) / 4);
            float fx = cx + (float) Math.cos(ang) * dist, fy = cy + (float) Math.sin(ang) * dist;
            int s = 5 - (i % 3) * 2;
            g.losango(Math.round(fx - s / 2f), Math.round(fy - s / 2f), s, Cores.alfa(Cores.clarear(cor, 0.4f), 0.9f * (1 - f)));
        }
    }

    /** Aviso passageiro no topo da tela, com fade de entrada e de saída. */
    public static void aviso(Pincel g, Textos x, String texto, int accent, float t0, float t1, int sw, int sh) {
        // t0 is the time since the notice started and t1 its end in the same unit. It fades in
        // over 0.3 and out over the final 0.5.
        float af = RanqArte.clamp(t0 / 0.3f) * RanqArte.clamp((t1 - t0) / 0.5f);
        if (af <= 0.01f) return;
        // The width is the text plus 24 px, capped at sw - 40. The notice sits 22% down the
        // screen, centred.
        int w = Math.min(sw - 40, g.largura(texto) + 24), px = (sw - w) / 2, py = Math.round(sh * 0.22f);
        g.comAlfa(af, () -> {
            g.plate(px, py, w, 16, 3, 0xE00B131C);
            g.fill(px, py + 2, px + 1, py + 14, accent);
            g.texto(g.caber(texto, w - 16), px + w / 2f, py + 4, 0xFFE4EDF3, false, 1);
        });
    }

    // ================= helpers do pacote =================

    static boolean has(JsonObject b, String ev) {
        // Looks for ev among the "eventos" strings. A missing "eventos" array simply yields false.
        for (var el : arr(b, "eventos")) if (ev.equals(el.getAsString())) return true;
        return false;
    }

    static JsonArray arr(JsonObject b, String k) {
        // Returns a new empty array when b is null, the key is absent, the value is not an array,
        // or a runtime exception is thrown. This lets callers iterate and call size() without
        // checks.
        try { return b != null && b.has(k) && b.get(k).isJsonArray() ? b.getAsJsonArray(k) : new JsonArray(); }
        catch (RuntimeException e) { return new JsonArray(); }
    }

    /**
     * bool, num and str delegate to RanqTabPintor so both painters read JSON the same way.
     */
    static boolean bool(JsonObject b, String k) { return RanqTabPintor.bool(b, k); }

    static long num(JsonObject b, String k) { return RanqTabPintor.num(b, k); }

    static String str(JsonObject b, String k) { return RanqTabPintor.str(b, k); }
}
