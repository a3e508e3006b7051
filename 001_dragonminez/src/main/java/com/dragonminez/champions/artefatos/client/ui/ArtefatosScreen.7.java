package com.dragonminez.champions.artefatos.client.ui;

import com.dragonminez.champions.artefatos.client.ArtefatosClienteEstado;
import com.dragonminez.champions.artefatos.net.ArtefatosSyncS2C;
import com.dragonminez.champions.linhagem.client.menu.LinhagemPincel;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.common.init.MainSounds;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ArtefatosScreen extends BaseMenuScreen {
    private ArtefatosModelo m;

    /** Aviso visual de uma mudança recente. */
    private record Evento(String tipo, String peca, String slot, String texto, int cor, long t0) {
    }

    private boolean teclado;

    private Pendente pendente;

    private final List<Evento> eventos = new ArrayList<>();
    private Evento desperto;
    private String toastTxt;
    private String bonusResumo;
    /**
     * Minus 2^61 marks "never happened": subtracting it from a current time gives a huge elapsed
     * time without overflowing a long, so any fade window keyed on this field counts as long over.
     */
    private long bonusResumoT = -2305843009213693952L;
    private long toastT = -2305843009213693952L;
    private String hover;

    private ArtefatosLayout.Resultado R;
    private int W;
    private int H;
    /**
     * Opens in whichever view was last remembered.
     */
    private boolean codice = ArtefatosScreen.lembrarConjuntos;

    /** Peça cuja comparação de estabilização está aberta - null = fechada. */
    private String escolhaAberta;
    private long escolhaT = -2305843009213693952L;
    /** Foco do teclado na escolha: 0 = antiga, 1 = nova. */
    private int escolhaFoco = 1;
    /**
     * Null until the card is first drawn.
     */
    private EscolhaGeo escGeo;
    private int[] rFragmentos;

    record LinhaEscolha(String stat, double valor, int melhorias) {
    }

    /** Alvo do ponteiro dentro do cartão de estabilização. */
    private String alvoEscolha(double mx, double my) {
        EscolhaGeo g = escGeo;
        // No geometry yet means the card was never drawn, so the click counts as the background,
        // which closes the choice.
        if (g == null) {
            return "esc:fundo";
        }
        // Buttons and columns are tested before the close box and the card, so they win where
        // rectangles overlap.
        if (ArtefatosLayout.dentro(g.botaoAntiga, mx, my) || ArtefatosLayout.dentro(g.colAntiga, mx, my)) {
            return "esc:antiga";
        }
        if (ArtefatosLayout.dentro(g.botaoNova, mx, my) || ArtefatosLayout.dentro(g.colNova, mx, my)) {
            return "esc:nova";
        }
        if (ArtefatosLayout.dentro(g.fechar, mx, my)) {
            return "esc:fechar";
        }
        return ArtefatosLayout.dentro(g.cartao, mx, my) ? "esc:cartao" : "esc:fundo";
    }

    private void ativarEscolha(String acao) {
        switch (acao) {
            case "antiga", "nova" -> {
                var p = escolhaAberta == null ? null : m.peca(escolhaAberta);
                if (p == null) {
                    fecharEscolha();
                    return;
                }
                // While a request is pending, further clicks neither resend nor move the focus.
                // The "pedindo" label therefore stays on the side that was sent.
                if (pendente != null) {
                    return;
                }

                escolhaFoco = acao.equals("antiga") ? 0 : 1;
                enviar((byte) 5, p, acao.equals("antiga") ? "estab:antiga" : "estab:nova");
                som(MainSounds.PIP_MENU);
            }
            case "fechar", "fundo" -> {
                fecharEscolha();
                som(MainSounds.PIP_MENU);
            }
            default -> {
            }
        }
    }

    /** Navegação de teclado da escolha. */
    private boolean teclaEscolha(int k) {
        switch (k) {
            // GLFW key codes: Enter, keypad Enter and Space confirm the focused side, Escape
            // closes, Left/A and Right/D pick a side, and Tab toggles.
            case 257, 335, 32 -> ativarEscolha(escolhaFoco == 0 ? "antiga" : "nova");
            case 256 -> {
                fecharEscolha();
                som(MainSounds.PIP_MENU);
            }
            case 263, 65 -> {
                if (escolhaFoco != 0) {
                    escolhaFoco = 0;
                    som(MainSounds.PIP_MENU);
                }
            }
            case 262, 68 -> {
                if (escolhaFoco != 1) {
                    escolhaFoco = 1;
                    som(MainSounds.PIP_MENU);
                }
            }
            case 258 -> {
                escolhaFoco = 1 - escolhaFoco;
                som(MainSounds.PIP_MENU);
            }
            default -> {
            }
        }
        // Every key counts as handled and switches to keyboard mode while the card is open, so
        // unknown keys never reach the screen behind it.
        teclado = true;
        return true;
    }

    /**
     * Cartão de estabilização: as stats antigas e as novas lado a lado, cada via com
     * o seu botão.
     */
    private void escolha(LinhagemPincel p, GuiGraphics g, long t, float f, boolean still) {
        var peca = m.peca(escolhaAberta);
        if (peca == null) {
            return;
        }
        List<LinhaEscolha> antigas = antigas();
        List<LinhaEscolha> novas = novas(peca);
        // Hit tests in alvoEscolha use the geometry from the last drawn frame, sized for the
        // longer of the two lists.
        escGeo = new EscolhaGeo(W, H, Math.max(antigas.size(), novas.size()));
        // Eases the card in over 220 ms. still shows it fully at once.
        float e = still ? 1.0F : cubicOut((t - escolhaT) / 220.0D);
        int[] c = escGeo.cartao;
        int cx = c[0] + c[2] / 2;
        // Both buttons are disabled only when the pending request belongs to this same piece.
        boolean onCofre = pendente != null && peca.uuid().equals(pendente.peca());

        p.fill(0, 0, W, H, LinhagemPincel.alpha(0xFF04070B, 0.6F * e));
        // The card slides up by round(8 * (1 - e)) px while it fades in, so it moves 8 px at e = 0
        // and none at e = 1.
        p.comAlfa(e, () -> p.desloca(0, Math.round(8.0F * (1.0F - e)), () -> {
            p.halo(cx, c[1] + 2, c[2] * 0.42F, 12.0F,
                    0xFFE07CFF, 0.22F);
            p.plate(c[0], c[1], c[2], c[3], 7, 0xF40C141D);
            p.focusRing(c[0], c[1], c[2], c[3], 7,
                    LinhagemPincel.alpha(0xFFE07CFF, 0.55F));
            p.fill(c[0] + 9, c[1], c[0] + c[2] - 9, c[1] + 1,
                    LinhagemPincel.alpha(0xFFE07CFF, 0.95F));
            p.texto(caber(t("realidades.artefatos.estabilizador.titulo"), c[2] - 40),
                    cx, c[1] + 9,
                    LinhagemPincel.clarear(0xFFE07CFF, 0.20F), true, 1);

            int rar = m.corRaridade(peca.raridade());
            p.texto(caber(ArtefatosDica.nomePeca(peca.conjunto(), peca.tipo()) + " \u00b7 "
                    + nomeRaridade(peca.raridade()), c[2] - 24), cx, c[1] + 21,
                    LinhagemPincel.clarear(rar, 0.15F), false, 1);
            p.texto(caber(t("realidades.artefatos.estabilizador.restam",
                            ArtefatosSyncS2C.Estabilizador.quantidade()), c[2] - 24),
                    cx, c[1] + 31, LinhagemPincel.alpha(0xFF8C9DAC, 0.9F), false, 1);

            float hf = anim("esc:fechar", "esc:fechar".equals(hover) ? 1.0F : 0.0F, f, 18.0F);
            int[] fx = escGeo.fechar;
            int xc = LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, hf);
            // Two 7-pixel diagonals form the close cross.
            for (int i = 0; i < 7; i++) {
                p.fill(fx[0] + 2 + i, fx[1] + 2 + i, fx[0] + 3 + i, fx[1] + 3 + i, xc);
                p.fill(fx[0] + 8 - i, fx[1] + 2 + i, fx[0] + 9 - i, fx[1] + 3 + i, xc);
            }

            // uma coluna para cada via: antigas e novas.
            coluna(p, escGeo, escGeo.colAntiga, escGeo.botaoAntiga, 0,
                    t("realidades.artefatos.estabilizador.antigas"), antigas, novas,
                    t("realidades.artefatos.estabilizador.manter"), 0xFF8C9DAC, onCofre, f);
            coluna(p, escGeo, escGeo.colNova, escGeo.botaoNova, 1,
                    t("realidades.artefatos.estabilizador.novas"), novas, antigas,
                    t("realidades.artefatos.estabilizador.ficar"), 0xFFE07CFF,
                    onCofre, f);

            // seta entre as duas colunas.
            int sx = escGeo.colAntiga[0] + escGeo.colAntiga[2] + 7;
            int sy = escGeo.colAntiga[1] + escGeo.colAntiga[3] / 2;
            // Four shrinking columns draw a small right-pointing triangle.
            for (int i = 0; i < 4; i++) {
                p.fill(sx - 2 + i, sy - 3 + i, sx - 1 + i, sy + 4 - i,
                        LinhagemPincel.alpha(0xFFE07CFF, 0.8F));
            }

            // o rodapé é do cartão, não do pé de uma coluna.
            p.texto(caber(t("realidades.artefatos.estabilizador.rodape"), c[2] - 24), cx,
                    escGeo.rodapeY, LinhagemPincel.alpha(0xFF8C9DAC, 0.85F), false, 1);
        }));
    }

    /**
     * Uma via da comparação: cabeçalho, linhas de stat com o valor à direita e o botão
     * da via. A cor do valor compara com a mesma stat na outra via.
     */
    private void coluna(LinhagemPincel p, EscolhaGeo g, int[] x, int[] y, int lado, String cab,
                        List<LinhaEscolha> linhas, List<LinhaEscolha> outras,
                        String rotuloBotao, int borda, boolean onCofre, float f) {
        String id = lado == 0 ? "esc:antiga" : "esc:nova";
        // A column lights up under the mouse, or when it holds keyboard focus in keyboard mode.
        boolean hov = id.equals(hover) || (teclado && escolhaFoco == lado);
        float k = anim(id, hov ? 1.0F : 0.0F, f, 16.0F);
        int xc = lado == 0 ? LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.35F) : borda;
        p.plate(x[0], x[1], x[2], x[3], 4,
                LinhagemPincel.mix(0xD0111A23, 0xE61A2633, k));
        p.focusRing(x[0], x[1], x[2], x[3], 4,
                LinhagemPincel.alpha(xc, 0.35F + 0.5F * k));
        if (k > 0.01F) {
            p.halo(x[0] + x[2] / 2.0F, x[1] + x[3], x[2] * 0.45F, 6.0F, xc, 0.18F * k);
        }
        p.texto(caber(cab, x[2] - 12), x[0] + 6, x[1] + 5,
                lado == 0 ? LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.4F + 0.4F * k)
                        : LinhagemPincel.clarear(borda, 0.10F),
                true, 0);
        p.fill(x[0] + 6, x[1] + 15, x[0] + x[2] - 6, x[1] + 16, LinhagemPincel.alpha(xc, 0.35F));

        if (linhas.isEmpty()) {
            p.texto(caber(t("realidades.artefatos.estabilizador.vazia"), x[2] - 12), x[0] + 6,
                    g.topoLinhas + 2, LinhagemPincel.alpha(0xFF8C9DAC, 0.7F), false, 0);
        }
        // Rows beyond the geometry's row count are not drawn.
        for (int i = 0; i < linhas.size() && i < g.linhas; i++) {
            LinhaEscolha l = linhas.get(i);
            int ry = g.topoLinhas + 2 + i * 12;
            String val = m.valor(l.stat(), l.valor());

            // a mesma stat na outra via define a cor do número.
            Double cmp = null;
            // Duplicate stats in the other column are summed before comparing. So a 3 here against
            // 1 + 2 there is an even comparison, not a gain.
            for (LinhaEscolha o : outras) {
                if (o.stat().equals(l.stat())) {
                    cmp = cmp == null ? o.valor() : cmp + o.valor();
                }
            }
            // The 1e-9 margin absorbs floating-point noise so sums like 0.1 + 0.2 against 0.3 show
            // as equal, not as a change.
            int cor = cmp == null ? LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.75F)
                    : l.valor() > cmp + 1.0E-9 ? 0xFF8EDB8C
                    : l.valor() < cmp - 1.0E-9 ? LinhagemPincel.mix(0xFF8C9DAC, 0xFFE58C8C, 0.6F)
                    : LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.75F);
            int vw = largura(val);
            // Shows at most five upgrade marks, however many upgrades there are.
            String ranhuras = l.melhorias() > 0 ? " " + "▪".repeat(Math.min(5, l.melhorias())) : "";
            // The stat name is trimmed to leave room for the right-aligned value plus 18 px of
            // padding.
            p.texto(caber(nomeStat(l.stat()) + ranhuras, x[2] - 18 - vw), x[0] + 6, ry,
                    LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.55F + 0.2F * k), false, 0);
            p.texto(val, x[0] + x[2] - 6, ry, cor, false, 2);
        }

        p.button(y[0], y[1], y[2], y[3], k, hov && teclado, !onCofre,
                lado == 0 ? 0xFFEBC568 : borda);
        p.texto(caber(onCofre && escolhaFoco == lado ? t("artefatos.ui.acao.pedindo") : rotuloBotao, y[2] - 10),
                y[0] + y[2] / 2, y[1] + (y[3] - 8) / 2 + 1,
                onCofre ? LinhagemPincel.alpha(0xFF8C9DAC, 0.6F)
                        : k > 0.01F ? 0xFFE4EDF3 : LinhagemPincel.mix(0xFFE4EDF3, 0xFF8C9DAC, 0.25F), true, 1);
    }

    /** Avisos flutuantes dos eventos recentes, cada um perto do ponto que mudou. */
    private void eventos(LinhagemPincel p, long t, boolean still) {
        List<ArtefatosClienteEstado.SlotDef> vis = m.slotsVisuais;
        for (Evento e : eventos) {
            // Awakening events are drawn by tituloDesperto, and events without text have nothing
            // to show.
            if (e.texto() == null || e.tipo().equals("desperto")) {
                continue;
            }
            long age = t - e.t0();
            if (age < 0L || age > 1300L) {
                continue;
            }
            // Fades in over 140 ms, holds, then fades out over the last 400 ms. At age 1100 the
            // alpha is 0.5.
            float al = age < 140L ? age / 140.0F : (age > 900L ? 1.0F - (age - 900L) / 400.0F : 1.0F);
            int rise = still ? 0 : Math.round(8.0F * cubicOut(age / 1300.0D));

            // cada evento aparece perto de onde a mudança aconteceu.
            int x, y;
            if (e.tipo().equals("slot")) {
                int col = -1;
                // There is no break, so if two visual slots share an id, the last one wins.
                for (int i = 0; i < vis.size(); i++) {
                    if (vis.get(i).id().equals(e.slot())) {
                        col = i;
                    }
                }
                // Skips events whose slot is not laid out or not visual, instead of indexing out
                // of range.
                if (col < 0 || col >= R.slots.length) {
                    continue;
                }
                int[] s = R.slots[col];
                int w0 = largura(e.texto()) + 10;
                boolean esq = s[0] + s[2] / 2 < R.esquerda[0] + R.esquerda[2] / 2;
                // Anchors the bubble at the slot's inner edge: slots left of the left panel's
                // centre grow rightward from 6 px before their right edge, the others grow
                // leftward from 6 px past their left edge.
                x = esq ? s[0] + s[2] - 6 + w0 / 2 : s[0] + 6 - w0 / 2;
                y = s[1] - 3;
            } else if (e.tipo().equals("fragmentos") && rFragmentos != null) {
                x = rFragmentos[0] + rFragmentos[2] / 2;
                y = rFragmentos[1] + 14;
            } else if (e.tipo().equals("moeda")) {
                // acima da faixa, empilhado pelo índice guardado no slot do evento.
                if (R.faixa == null || codice) {
                    // Currency bubbles are hidden in the codex view and when there is no strip.
                    continue;
                }
                x = R.faixa[0] + R.faixa[2] - 40;
                // The event's slot holds a stack index, and each index lifts the bubble 13 px
                // higher above the strip.
                y = R.faixa[1] - 13 - 13 * (int) parse(e.slot());
            } else {
                x = R.icone[0] + R.icone[2] / 2;
                y = R.icone[1] - 2;
            }
            int w = largura(e.texto()) + 10;
            // Converts the anchor from a centre to a left edge and keeps the bubble 4 px inside
            // the screen. A bubble wider than W - 8 still starts at x = 4, because max is applied
            // after min.
            x = Math.max(4, Math.min(W - w - 4, x - w / 2));
            // Slot bubbles stay put. Only the other kinds drift up by as much as 8 px.
            float dy = e.tipo().equals("slot") ? 0 : rise;
            // Final copies so the lambda below can capture them.
            final int fx = x;
            final int fy = (int) (y - dy);
            final int fw = w;
            final float fal = al;
            p.comAlfa(fal, () -> {
                p.plate(fx, fy, fw, 12, 3, LinhagemPincel.alpha(0x0B131C, 0.9F));
                p.focusRing(fx, fy, fw, 12, 3, LinhagemPincel.alpha(e.cor(), 0.75F));
                p.texto(e.texto(), fx + fw / 2, fy + 2, LinhagemPincel.clarear(e.cor(), 0.25F), true, 1);
            });
        }
    }

    /** Título de peça desperta com o texto do evento por baixo. */
    private void tituloDesperto(LinhagemPincel p, long t, boolean still) {
        // Requires desperto to be non-null. It clears itself 2200 ms after the event.
        long age = t - desperto.t0();
        if (age > 2200L) {
            desperto = null;
            return;
        }
        // Fades in over 200 ms with easing, then out linearly between 1800 and 2200 ms.
        float al = age < 200L ? cubicOut(age / 200.0D) : (age > 1800L ? 1.0F - (age - 1800L) / 400.0F : 1.0F);
        // Starts 6 px lower and settles within the first 200 ms.
        int rise = still ? 0 : Math.round(6.0F * (1.0F - cubicOut(age / 200.0D)));
        String top = t("artefatos.ui.feedback.desperto");
        float s = 2.0F;
        int tw = p.larguraTitulo(top, s);
        int TITULO = java.lang.Math.round(8.0F * ChampionsTitleText.snap(s));
        int cx = W / 2;

        // selo centralizado, com a largura do maior dos dois textos.
        int bw = Math.max(tw, largura(desperto.texto())) + 20;
        int bx = cx - bw / 2;
        int by = R.esquerda[1] + 34 + rise;
        p.comAlfa(al, () -> {
            p.plate(bx, by - 4, bw, TITULO + 20, 4,
                    LinhagemPincel.alpha(0x101B27, 0.9F));
            p.focusRing(bx, by - 4, bw, TITULO + 20, 4,
                    LinhagemPincel.alpha(0xFFEBC568, 0.6F));
        });
        p.titulo(top, cx - tw / 2.0F, by, s, 0xFFE4EDF3, al,
                desperto.cor());
        p.comAlfa(al, () -> p.texto(desperto.texto(), cx, by + TITULO + 4,
                LinhagemPincel.clarear(desperto.cor(), 0.25F), true, 1));
    }

    /** Resumo dos bônus aplicados, no topo da tela. */
    private void resumoAplicado(LinhagemPincel p, long now) {
        // The summary lasts 3400 ms: it fades in over the first 6% (about 204 ms) and out over the
        // last 12% (about 408 ms).
        float t = (now - bonusResumoT) / 3400.0F;
        float al = t < 0.06F ? t / 0.06F : (t > 0.88F ? (1.0F - t) / 0.12F : 1.0F);
        String hd = t("artefatos.ui.stats.updated");
        String body = caber(bonusResumo, java.lang.Math.min(W - 60, 450));
        int w = java.lang.Math.max(largura(hd), largura(body)) + 24;
        int x = (W - w) / 2;
        p.comAlfa(al, () -> {
            p.plate(x, 50, w, 29, 3, 0xF0101B27);
            p.focusRing(x, 50, w, 29, 3, LinhagemPincel.alpha(0xFFEBC568, 0.6F));
            p.fill(x + 2, 76, x + w - 2, 77, LinhagemPincel.alpha(0xFFEBC568, 0.45F));

            p.texto(hd, W / 2, 55, 0xFFEBC568, true, 1);
            p.texto(body, W / 2, 66, 0xFFE4EDF3, false, 1);
        });
    }

    private void toast(LinhagemPincel p, long now) {
        // The toast lasts 2600 ms: it fades in over 8% (208 ms) and out over 15% (390 ms).
        float t = (now - toastT) / 2600.0F;
        float al = t < 0.08F ? t / 0.08F : (t > 0.85F ? (1.0F - t) / 0.15F : 1.0F);
        String txt = caber(toastTxt, W - 40);
        int w = largura(txt) + 16;
        p.comAlfa(al, () -> {
            p.plate((W - w) / 2, 56, w, 16, 3, 0xF0101B27);
            p.focusRing((W - w) / 2, 56, w, 16, 3, LinhagemPincel.alpha(0xFFEBC568, 0.5F));
            p.texto(txt, W / 2, 60, 0xFFE4EDF3, false, 1);
        });
    }

    /** Legenda de teclas no rodapé esquerdo. */
    private void dicas(LinhagemPincel p) {
        // Short screens get no key legend at all.
        if (H < 400) {
            return;
        }
        int y = H - 50;
        int x = R.esquerda[0];
        String[][] dicas = {
                {"ESC", "artefatos.ui.dica.voltar"},
                {"mouse", "artefatos.ui.dica.selecionar"},
                {"\u2190 \u2192 \u2191 \u2193", "artefatos.ui.dica.navegar"},
                {"TAB", "artefatos.ui.dica.painel"},
                {"ENTER", "artefatos.ui.dica.equipar"},
                {"Q E", "artefatos.ui.dica.familia"},
                {"C", "artefatos.ui.dica.conjuntos"},};
        // The codex view has its own legend with vertical navigation only.
        if (codice) {
            dicas = new String[][]{
                    {"ESC", "artefatos.ui.dica.voltar"},
                    {"mouse", "artefatos.ui.dica.selecionar"},
                    {"\u2191 \u2193", "artefatos.ui.dica.navegar"},
                    {"TAB", "artefatos.ui.dica.buscar"},
                    {"ENTER", "artefatos.ui.codice.ver"},
                    {"Q E", "artefatos.ui.dica.familia"},
                    {"C", "artefatos.ui.dica.colecao"},};
        }
        for (String[] da : dicas) {
            // The entry width is measured before drawing. The loop stops at the first entry that
            // would pass W - 8, so the array order decides which hints survive on narrow screens.
            int dw = (da[0].equals("mouse") ? 15 : largura(da[0]) + 10) + largura(t(da[1]));
            if (x + dw > W - 8) {
                break;
            }

            // a tecla do mouse é um glifo desenhado à mão.
            if (da[0].equals("mouse")) {
                p.plate(x, y - 2, 11, 12, 2, 0xD5192937);           // pastilha
                p.fill(x + 3, y, x + 8, y + 7, 0xFF8C9DAC);       // corpo do mouse
                p.fill(x + 5, y, x + 6, y + 3, 0xFF0B1218);      // divisão entre os botões
                p.fill(x + 3, y + 3, x + 8, y + 4, 0xFF0B1218);  // base dos botões
                x += 15;
            } else {
                int kw = largura(da[0]) + 6;
                p.plate(x, y - 2, kw, 12, 2, 0xD5192937);
                p.texto(da[0], x + 3, y, 0xFF8C9DAC);
                x += kw + 4;
            }
            p.texto(t(da[1]), x, y, 0xFF5E6E7C);
            x += largura(t(da[1])) + 12;
        }
    }

}
