/*
 * Draws the compact training panel, 172 units wide. It has a clock ring, three header lines, the
 * wrapped request text, one bar per measure or a waiting strip, an optional row of round diamonds
 * with a counter, and chip rows. altura adds up the same rows that desenhar walks through: pede,
 * medidas, the rounds condition and linhas. Any change to the row heights or conditions must be
 * made in both places. Short mode has a fixed height and stops after a single bar or strip.
 */
package com.dragonminez.champions.sagarof.cliente.hud;

import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sagarof.cliente.kit.Quadro;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaHudPintor;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.ArrayList;
import java.util.List;

/** HUD de treino do Cajado. */
public final class TreinoHud {
    /** Largura do HUD de treino. */
    public static final int W = 172;
    /** Margem lateral da coluna útil. */
    private static final int PX = 9;
    /** Altura fixa do modo curto. */
    public static final int H_CURTO = 59;

    private TreinoHud() {}

    /**
     * nome and pede arrive as finished texts; restante is the remaining time in ms; viradaMs
     * drives the round-completion animation, and a negative value turns it off.
     */
    public record Estado(TreinoVista v, String nome, String pede, String raca, long restante, long viradaMs) {}

    /** Altura total do HUD; o modo curto tem altura fixa. */
    public static int altura(Quadro q, Estado e, boolean curto) {
        return curto ? H_CURTO : altura(q, e);
    }

    /**
     * Example with 2 request lines, one measure, no rounds row and one chip row: 40 + (int)(2 +
     * 14.8) = 56, plus 15 = 71, plus 12 = 83, plus 4 gives 87.
     */
    public static int altura(Quadro q, Estado e) {
        TreinoVista v = e.v();
        int h = 40 + (int) (2F + pede(q, e).linhas().size() * 7.4F);
        h += medidas(v) * 15;
        if (v.rodadas() > 1 || v.exame()) h += 12;
        return h + linhas(q, v).size() * 12 + 4;
    }

    /** Linhas necessárias para mostrar todas as folhas medidas. */
    private static int medidas(TreinoVista v) {
        // Outside a fight the waiting strip takes one row; in a fight each leaf takes a row, with
        // one row reserved even when there are no leaves.
        return !v.lutando() ? 1 : Math.max(1, MedidaTexto.folhas(v.medida()).size());
    }

    private record Chip(String texto, int cor, int largura) {}

    /** Chips de estado, quebrados em linhas que cabem na largura útil. */
    private static List<List<Chip>> linhas(Quadro q, TreinoVista v) {
        // Holds at most three chips: help, checkpoint and an optional caprice.
        List<Chip> chips = new ArrayList<>(3);
        if (v.ajuda()) chips.add(chip(q, q.t("sagaui.treino.ajuda"), 0xFFEBC568));
        if (v.checkpoint()) chips.add(chip(q, q.t("sagaui.treino.retorno"), 0xFF7FD4FF));
        if (!v.capricho().isEmpty()) {
            chips.add(chip(q, q.ou("cajado.capricho." + v.capricho() + ".nome", v.capricho()), 0xFFC79BFF));
        }

        List<List<Chip>> linhas = new ArrayList<>(2);
        // x starts at W so the first chip always opens a row. Example with widths 60, 70 and 50:
        // the first chip opens a row and x becomes 73; 73 + 70 stays within 163, so x becomes 147;
        // 147 + 50 passes 163, so the third chip starts a second row. No chips gives no rows and
        // no height.
        int x = W;
        for (Chip chip : chips) {
            if (x + chip.largura() > W - PX) {
                linhas.add(new ArrayList<>(3));
                x = PX;
            }
            linhas.get(linhas.size() - 1).add(chip);
            x += chip.largura() + 4;
        }
        return linhas;
    }

    private static Chip chip(Quadro q, String texto, int cor) {
        return new Chip(texto, cor, Kit.larguraEtiqueta(q.p, texto));
    }

    private record Pede(List<String> linhas, float esc) {}

    /** Até quatro linhas legíveis; textos longos por idioma reduzem a escala antes de serem cortados. */
    private static Pede pede(Quadro q, Estado e) {
        // Wrapping uses the width divided by the scale because the text is drawn scaled. A smaller
        // scale (0.71, then 0.68) is taken only if it saves a line and either there are more than
        // 3 lines or the last line is under 46 units wide. The search stops at the first scale
        // that qualifies.
        if (e.pede().isEmpty()) return new Pede(List.of(), 0.74F);
        int larg = W - PX * 2;
        List<String> linhas = Kit.quebrar(q.p, e.pede(), larg / 0.74F);
        float esc = 0.74F;
        for (float s : new float[]{0.71F, 0.68F}) {
            List<String> menor = Kit.quebrar(q.p, e.pede(), larg / s);
            if (menor.size() < linhas.size() && (linhas.size() > 3
                    || q.p.largura(linhas.get(linhas.size() - 1)) < 46)) {
                linhas = menor;
                esc = s;
                break;
            }
        }
        // Text needing more than four lines is reported through the Kit.estouro hook, when one is
        // set, and then cut to four lines.
        if (linhas.size() > 4 && Kit.estouro != null) {
            Kit.estouro.accept(e.pede() + " [treino: " + linhas.size() + " linhas]");
        }
        return new Pede(linhas.size() > 4 ? linhas.subList(0, 4) : linhas, esc);
    }

    public static void desenhar(Quadro q, Estado e) { desenhar(q, e, false); }

    public static void desenhar(Quadro q, Estado e, boolean curto) {
        Pincel p = q.p;
        TreinoVista v = e.v();
        // Exams and rounds use a purple accent; other sessions use blue.
        int acento = v.exame() ? 0xFFC79BFF : 0xFF7FD4FF;
        int altura = altura(q, e, curto);
        SintoniaHudPintor.moldura(p, W, altura, acento);

        // Relógio circular com a contagem regressiva; fora da luta mostra o giro do Cajado.
        float cx = PX + 15F, cy = 21F, raio = 13F;
        boolean preparo = !v.lutando();
        // Rounds up, so 1 ms and 1000 ms both show 1, and 1001 ms shows 2. The red warning only
        // applies in a fight with 10 seconds or less left and time still above zero.
        long segundos = (e.restante() + 999L) / 1000L;
        boolean apurando = !preparo && e.restante() > 0L && segundos <= 10L;
        // With no limit the ring counts as full; otherwise it is the remaining fraction, clamped
        // by Kit.limita.
        float razao = v.limiteMs() <= 0L ? 1F : Kit.limita(e.restante() / (float) v.limiteMs());
        int corArco = apurando ? 0xFFFF6A5E : acento;
        // Rises within each second: 999 ms left in the second gives about 0, and 1 ms gives about
        // 1. The outer flash appears only above 0.6, with alpha (pulso - 0.6) * 1.6, which tops
        // out near 0.64.
        float pulso = apurando && !q.reduzido ? (float) Math.pow(1F - e.restante() % 1000L / 1000F, 1D) : 0F;
        Kit.disco(p, cx, cy, raio + 2.2F, 0xFF060B11);
        Kit.anel(p, cx, cy, raio, 2.6F, 0xFF1C2A36);
        // While preparing, a full ring is drawn only when there is a time limit; in a fight the
        // ring shows razao.
        if (!preparo || v.limiteMs() > 0L) {
            Kit.progresso(p, cx, cy, raio, 2.6F, preparo ? 1F : razao, corArco);
        }
        if (apurando && pulso > 0.6F) {
            Kit.anel(p, cx, cy, raio + 2.6F, 1F,
                    SintoniaCores.alfa(corArco, (pulso - 0.6F) * 1.6F));
        }
        if (preparo) GiroCajado.desenhar(q, cx, cy, 8.5F, acento);
        else {
            // Below 100 seconds only the seconds are shown; longer times use Kit.relogio. Strings
            // longer than two characters drop to scale 0.8, and the y offset scales with s so the
            // text stays centred.
            String rel = segundos >= 100L ? Kit.relogio(e.restante()) : Long.toString(Math.max(0L, segundos));
            float s = rel.length() > 2 ? 0.8F : 1.15F;
            p.textoEscala(rel, cx + 0.4F, cy - 4F * s, s, apurando ? 0xFFFFD0CB : 0xFFFFFFFF, true, 1);
        }

        // The header column starts right of the clock at x 45 and is 118 units wide.
        int x = PX + 36;
        int larg = W - x - PX;
        Kit.encaixa(p, Kit.maiusculas(rotulo(q, v)), x, PX, larg, 0.72F, acento, 0);
        Kit.encaixa(p, e.nome(), x, PX + 9, larg, 1F, 0xFFFFFFFF, 0);
        Kit.encaixa(p, fase(q, v), x, PX + 20, larg, 0.74F,
                preparo ? SintoniaCores.mix(0xFF8C9DAC, acento, 0.5F) : 0xFF8C9DAC, 0);

        if (curto) {
            // Modo curto: só a faixa de espera, ou a primeira medida em aberto (a última, se todas cumpridas).
            if (!v.lutando()) aguarda(q, v, PX + 33, acento);
            else {
                // aberta ends as the first leaf that is not done, or the last leaf if all are
                // done. It is null only when there are no leaves, in which case nothing is drawn.
                List<TreinoVista.Medida> folhas = MedidaTexto.folhas(v.medida());
                TreinoVista.Medida aberta = null;
                for (TreinoVista.Medida m : folhas) {
                    aberta = m;
                    if (!m.ok()) break;
                }
                if (aberta != null) {
                    barra(q, aberta, e.raca(), PX + 32, acento);
                }
            }
            return;
        }

        // Starts at 39; altura counts this start together with the rest of its 40-unit header.
        float ty = PX + 30;
        Pede pe = pede(q, e);
        for (String linha : pe.linhas()) {
            p.textoEscala(linha, PX, ty, pe.esc(), 0xFFE4EDF3, false, 0);
            ty += 7.4F;
        }

        int y = Math.round(ty + 3F);
        if (v.lutando()) for (TreinoVista.Medida m : MedidaTexto.folhas(v.medida())) {
            barra(q, m, e.raca(), y, acento);
            y += 15;
        } else {
            aguarda(q, v, y, acento);
            y += 15;
        }
        // Same condition altura uses to add the 12-unit rounds row.
        if (v.rodadas() > 1 || v.exame()) {
            rodadas(q, e, y, acento);
            y += 12;
        }
        for (List<Chip> linha : linhas(q, v)) {
            int rx = PX;
            for (Chip chip : linha) {
                rx += Kit.etiqueta(p, rx, y + 1, chip.texto(), chip.cor(), false) + 4;
            }
            y += 12;
        }
    }

    private static String rotulo(Quadro q, TreinoVista v) {
        String[] romanos = {"", "I", "II", "III"};
        // Level is clamped to 0..3; level 0 gives an empty numeral.
        int n = Math.max(0, Math.min(3, v.nivel()));
        return switch (v.tipo()) {
            case "exame" -> q.t("sagaui.cajado.exame", romanos[n]);
            case "rodada" -> q.t("sagaui.treino.rodada", romanos[n]);
            case "demonstracao" -> q.t("sagaui.arvore.demo");
            default -> {
                // The exercise number is the text after the first underscore, so "x_3" gives 3.
                // "a_b_2" fails to parse and gives 0, and 0 or a missing number falls back to the
                // generic staff title.
                int li = v.id().indexOf('_');
                int exe = 0;
                if (li > 0) try {
                    exe = Integer.parseInt(v.id().substring(li + 1));
                } catch (NumberFormatException ignorado) {}
                yield exe > 0 ? q.t("sagaui.cajado.exercicio", exe, romanos[n]) : q.t("sagaui.pagina.cajado");
            }
        };
    }

    /** A sessão especial tem precedência sobre a fase da rodada. */
    private static String fase(Quadro q, TreinoVista v) {
        // With no special session, a multi-round session shows the current and total round;
        // otherwise it shows the best-result text.
        return switch (v.sessao()) {
            case "viagem" -> q.t("cajado.viagem");
            case "aquece" -> q.t("sagaui.treino.aquece");
            default -> switch (v.fase()) {
                case "preparo" -> q.t("cajado.preparo");
                case "entre" -> q.t("cajado.rodada_vencida");
                default -> v.rodadas() > 1 ? q.t("cajado.rodada", v.rodada(), v.rodadas()) : melhor(q, v.medida());
            };
        };
    }

    /** Texto do melhor resultado da medida, ou vazio. */
    private static String melhor(Quadro q, TreinoVista.Medida medida) {
        // A null measure or an empty amount yields an empty string, so no "best" label is drawn.
        String quanto = medida == null ? "" : MedidaTexto.quanto(q.t, medida, medida.melhor());
        return quanto.isEmpty() ? "" : q.t("sagaui.treino.melhor", quanto);
    }

    /** Rótulo, valor e barra de progresso de uma medida; o losango marca o melhor resultado. */
    private static void barra(Quadro q, TreinoVista.Medida m, String raca, int y, int acento) {
        Pincel p = q.p;
        int x = PX, larg = W - PX * 2, alt = 5;
        int cor = m.ok() ? 0xFF92CBA8 : acento;
        String marca = MedidaTexto.quanto(q.t, m);
        String nome = MedidaTexto.rotulo(q.t, m, raca);
        // With no value text, -6 cancels the 6-unit gap and the label gets the full width; a check
        // mark shifts the label right by 9.
        float direita = marca.isEmpty() ? -6F : p.largura(marca) * 0.74F;
        float margem = 0F;
        if (m.ok()) {
            Kit.visto(p, x + 3, y + 3.4F, 6F, 0xFF92CBA8);
            margem = 9F;
        }
        Kit.encaixa(p, nome, x + margem, y, Math.round(larg - direita - 6F - margem),
                0.74F, m.ok() ? 0xFF92CBA8 : 0xFFE4EDF3, 0);
        if (!marca.isEmpty()) p.textoEscala(marca, x + larg, y, 0.74F,
                m.ok() ? 0xFF92CBA8 : 0xFFFFFFFF, false, 2);
        Kit.barra(p, x, y + 8, larg, alt, (float) m.progresso(), cor);
        // The best marker is drawn only when best leads progress by more than 0.01. Its x is x + 1
        // + (larg - 2) * melhor, so a best of 0.5 gives 9 + 1 + 152 * 0.5 = 86.
        if (m.melhor() > m.progresso() + 0.01D) {
            float mx = x + 1 + (larg - 2) * (float) m.melhor();
            p.quad(mx - 0.7F, y + 8, mx + 0.7F, y + 8, mx + 0.7F, y + alt + 8, mx - 0.7F, y + alt + 8,
                    SintoniaCores.alfa(0xFFEBC568, 0.95F));
            Kit.losango(p, mx, y + alt + 8, 1.6F, 1.6F, 0xFFEBC568);
        }
    }

    /** Faixa de espera; o brilho só corre fora do modo reduzido. */
    private static void aguarda(Quadro q, TreinoVista v, int y, int acento) {
        Pincel p = q.p;
        int x = PX, larg = W - PX * 2, alt = 5;
        p.plate(x, y + 8, larg, alt, 2, 0xFF0A131B);
        // In reduced mode a static third of the strip is filled instead of the animation.
        if (q.reduzido) {
            p.fill(x + 1, y + 9, x + larg / 3, y + 12, SintoniaCores.alfa(acento, 0.5F));
            return;
        }
        // A glint a quarter of the width wide sweeps across every 1600 ms. At position 0 it ends
        // at the left edge (x0 = 10 - 38); at position 1 it starts at the right edge (x0 = 162).
        // The clip to [x+1, x+larg-1] leaves nothing to draw at both ends.
        float posicao = q.agora % 1600L / 1600F;
        int brilho = larg / 4;
        int x0 = x + 1 + Math.round((larg - 2 + brilho) * posicao) - brilho;
        int e0 = Math.max(x + 1, x0), d0 = Math.min(x + larg - 1, x0 + brilho);
        if (d0 > e0) p.gradH(e0, y + 9, d0, y + 12,
                SintoniaCores.alfa(acento, 0.05F), SintoniaCores.alfa(acento, 0.75F));
    }

    /** Losangos das rodadas do exame e, à direita, o contador de fortes. */
    private static void rodadas(Quadro q, Estado e, int y, int acento) {
        Pincel p = q.p;
        TreinoVista v = e.v();
        int total = Math.max(1, v.rodadas());
        float rx = PX + 4F, ry = y + 5F;
        // Diamonds are drawn only for the "exame" type, 12 units apart. Earlier rounds count as
        // done, and the current round also counts as done during "entre". Round rodada-1 grows up
        // to 1.5x, easing back over 500 ms, and throws sparks for 900 ms.
        for (int i = 1; i <= total && "exame".equals(v.tipo()); i++, rx += 12F) {
            boolean cumprida = i < v.rodada() || ("entre".equals(v.fase()) && i == v.rodada());
            boolean atual = i == v.rodada() && !cumprida;
            float escala = cumprida && i == v.rodada() - 1 && e.viradaMs() >= 0L && e.viradaMs() < 500L
                    && !q.reduzido ? 1F + 0.5F * (1F - e.viradaMs() / 500F) : 1F;
            Kit.losango(p, rx, ry, 4.4F * escala, 4.4F * escala, 0xFF060B11);
            Kit.losango(p, rx, ry, 3.4F * escala, 3.4F * escala,
                    cumprida ? 0xFF92CBA8 : atual ? SintoniaCores.mix(0xFF1C2A36, acento,
                            0.55F + 0.45F * q.onda(1100D, 0.6F)) : 0xFF2B3A47);
            if (cumprida) Kit.visto(p, rx, ry, 4F, 0xFF0B1A10);
            if (cumprida && i == v.rodada() - 1 && e.viradaMs() >= 0L && e.viradaMs() < 900L && !q.reduzido) {
                Kit.faiscas(p, rx, ry, 12F, 8, e.viradaMs() / 900F, 0xFF92CBA8);
            }
        }
        // The count sits right-aligned at the edge, grey when zero. The label is right-aligned
        // just left of the count, within ux - PX - 42 units. The fist goes 6 units left of ux
        // minus the value Kit.encaixa returns.
        int direita = W - PX;
        String fortes = Integer.toString(v.fortes());
        int cor = v.fortes() == 0 ? 0xFF8C9DAC : 0xFFFFA08A;
        p.textoEscala(fortes, direita, y + 1.6F, 0.85F, cor, false, 2);
        float ux = direita - p.largura(fortes) * 0.85F - 4F;
        // O punho fica à esquerda do rótulo "fortes", alinhado à direita.
        float texto = ux - Kit.encaixa(p, q.t("sagaui.treino.fortes"), ux, y + 2,
                Math.round(ux - PX - 42F), 0.72F, 0xFF8C9DAC, 2) - 6F;
        punho(p, texto, ry, 7F, cor);
    }

    /** Ícone de punho centrado em (cx, cy), escalado pelo tamanho t. */
    static void punho(Pincel p, float cx, float cy, float t, int cor) {
        // Coordinates are designed for t = 7 and scaled by k. There is a body quad, three dark
        // knuckle slots 1.3k apart, and a darker glove strip on the left.
        float k = t / 7F;
        p.quad(cx - 2.6F * k, cy - 2.0F * k, cx + 2.2F * k, cy - 2.4F * k,
                cx + 2.8F * k, cy + 1.6F * k, cx - 2.4F * k, cy + 2.0F * k, cor);
        for (int i = 0; i < 3; i++) p.quad(cx - 1.4F * k + i * 1.3F * k, cy - 1.9F * k,
                cx - 1.1F * k + i * 1.3F * k, cy - 1.9F * k, cx - 1.0F * k + i * 1.3F * k, cy - 0.2F * k,
                cx - 1.3F * k + i * 1.3F * k, cy - 0.2F * k, 0xFF0B141D); // juntas
        p.quad(cx - 3.8F * k, cy - 1.4F * k, cx - 2.6F * k, cy - 1.6F * k,
                cx - 2.4F * k, cy + 1.8F * k, cx - 3.6F * k, cy + 1.8F * k,
                SintoniaCores.mix(cor, 0xFF000000, 0.35F)); // a luva
    }
}
