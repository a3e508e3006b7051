/*
 * Paints one 118x36 panel in pixel art on a Pincel. painel draws the frame, seal, resource,
 * ability button and price in that order, and returns the resource's view, or null when the panel
 * is suppressed or has no resource. Frozen or suppressed panels switch to the grey palette. When
 * frozen, the resource also draws through a PainelPincelCinza wrapper. The class holds only a text
 * key constant, so each helper depends only on its arguments and the brush.
 */
package com.dragonminez.champions.divino.visual.logica;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/** Pixel-art dos paineis, desenhada sobre um {@link Pincel}. */
public final class PainelPintor {

    public static final String T_SUPRIMIDO = "hud.dragonminez.divino.painel.suprimido";

    private PainelPintor() {}

    private static int comAlfa(int c, float a) { return PainelPaleta.argb(c, a); }
    private static int opaca(int c) { return PainelPaleta.opaco(c); }

    /** desenha um painel. null = suprimido ou sem recurso. */
    public static PainelVista painel(Pincel g, PainelDef def, PainelRecurso recurso, PainelLeitura leitura,
                                     PainelTextos textos, PainelAnim anim, long agoraMs, boolean destacado,
                                     boolean congelado, boolean suprimido, String tecla, Runnable falha) {
        PainelPaleta base = PainelPaleta.de(def.acento());
        // The grey palette is used only for the chrome; the resource still receives the coloured
        // base through its PainelQuadro.
        PainelPaleta paleta = (congelado || suprimido) ? base.emCinza() : base;

        if (suprimido) {
            moldura(g, paleta, 0f, 0f, true);
            selo(g, paleta, false);
            suprimido(g, paleta, textos.T(T_SUPRIMIDO));
            // OCULTO mode with zero flash makes the button show only its outline and dim icon.
            dom(g, paleta, def, new PainelDom(PainelDom.Modo.OCULTO, 0f, ""), 0f);
            return null;
        }
        if (recurso == null) {
            moldura(g, paleta, 0f, 0f, false);
            // The failure callback runs after the bare frame is drawn, and only when one was
            // given.
            if (falha != null) falha.run();
            return null;
        }

        PainelVista vista = recurso.ver(leitura, textos, agoraMs);
        // The new view state must reach anim before pesoPerigo reads the danger weight for this
        // frame.
        anim.estado(vista.estado(), agoraMs);
        float peso = anim.pesoPerigo(agoraMs);
        float purpura = PainelAnim.pulso(agoraMs, destacado);

        // congelado: o recurso e pintado em cinza
        moldura(g, paleta, peso, purpura, false);
        selo(g, paleta, true);
        // When frozen, the wrapper brush greys whatever the resource paints, while the
        // PainelQuadro keeps the un-greyed base palette.
        recurso.desenhar(congelado ? new PainelPincelCinza(g) : g,
                new PainelQuadro(leitura, vista, base, textos, anim, agoraMs, destacado));

        // The key label is shortened to the DOM_TECLA width as measured by this same brush.
        String igual = PainelDom.abreviar(tecla, g::largura, PainelZonas.DOM_TECLA.w());
        PainelDom dom = PainelDom.de(leitura, vista, congelado, false, anim.recarga(leitura.domFaltaMs()), igual);
        // Readiness is recorded before clarao is read, so the flash can react in the same frame.
        anim.dom(dom.pronto(), agoraMs);
        dom(g, paleta, def, dom, anim.clarao(agoraMs, destacado));

        preco(g, paleta, vista.preco(), vista.tom(), def.precoRecuo(), def.precoCentro(), purpura);
        return vista;
    }

    /** placa translucida + bordas + aura de perigo. */
    public static void moldura(Pincel g, PainelPaleta p, float peso, float purpura, boolean suprimido) {
        int w = 118, h = 36, cr = 4;
        // The weight is clamped to 0..1, and a suppressed frame forces it to zero, so no tint or
        // danger ring is drawn.
        float peso01 = suprimido ? 0f : Math.max(0f, Math.min(1f, peso));
        // The rim colour moves from accent to danger with the weight; at 0.5 it is halfway between
        // them.
        int aro = suprimido ? p.chipBorda() : Cor.mix(p.acento(), p.perigo(), peso01);

        // placa translucida
        g.plate(0, 0, w, h, cr, comAlfa(p.placa(), 0.94f));

        // tinta de urgencia
        if (peso01 > 0.004f) {
            // The alpha is 0.11·peso·(0.55+0.45·purpura). At full weight this gives 0.0605 with no
            // pulse and 0.11 at pulse 1.
            g.plate(0, 0, w, h, cr, comAlfa(p.perigo(), 0.11f * peso01 * (0.55f + 0.45f * purpura)));
        }

        // chanfro: luz nas arestas superior e esquerda (mais fraco quando suprimido)
        float chanf = suprimido ? 0.6f : 1f;
        g.fill(cr + 4, 0, w - cr, 1, comAlfa(aro, 0.24f * chanf));
        g.fill(0, cr + 2, 1, Math.min(h - cr, 24), comAlfa(aro, 0.6f * chanf));
        g.fill(cr + 1, 0, Math.min(w - cr - 1, 31), 1, comAlfa(aro, 0.72f * chanf));

        // aro de perigo (pulsa com a urgencia)
        if (peso01 > 0.004f) {
            // The ring alpha tops out at 0.85, when peso and purpura are both 1.
            g.anel(0, 0, w, h, cr, comAlfa(p.perigo(), peso01 * (0.38f + 0.47f * purpura)));
        }
    }

    /** selo em cruz: brasa com nucleo (apagado: cinza). */
    public static void selo(Pincel g, PainelPaleta p, boolean vivo) {
        PainelZonas.Ret s = PainelZonas.SELO;
        int brasa = vivo ? p.brasa() : p.chipBorda();
        int nuc = vivo ? p.nucleo() : p.chipIcone();
        // This draws a 3x3 cross: a vertical bar in column x+1 and a horizontal bar in row y+1,
        // with the core colour over the centre pixel.
        g.fill(s.x() + 1, s.y(), s.x() + 2, s.y() + 3, opaca(brasa));
        g.fill(s.x(), s.y() + 1, s.x() + 3, s.y() + 2, opaca(brasa));
        g.fill(s.x() + 1, s.y() + 1, s.x() + 2, s.y() + 2, opaca(nuc));
    }

    /** botao do dom: icone + tecla + barra de recarga + clarao. */
    public static void dom(Pincel g, PainelPaleta p, PainelDef def, PainelDom dom, float clarao) {
        PainelZonas.Ret z = PainelZonas.DOM, ic = PainelZonas.DOM_ICONE,
                tc = PainelZonas.DOM_TECLA, rg = PainelZonas.DOM_RECARGA;
        PainelDom.Modo m = dom.modo();

        if (m == PainelDom.Modo.OCULTO) {
            g.anel(z.x(), z.y(), z.w(), z.h(), 3, comAlfa(p.chipBorda(), 0.85f));
            bitmap(g, ic.x(), ic.y(), comAlfa(p.chipBorda(), 0.85f), def.icone());
            return;
        }
        boolean acende = m == PainelDom.Modo.PRONTO || m == PainelDom.Modo.ATIVO;
        // fundo tonal; so o que acende leva acento
        g.plate(z.x(), z.y(), z.w(), z.h(), 3,
                acende ? comAlfa(p.acento(), m == PainelDom.Modo.ATIVO ? 0.42f : 0.22f) : opaca(p.chipFundo()));
        // faixa lateral: acento quando aceso
        g.fill(z.x(), z.y() + 3, z.x() + 1, z.y() + 23, opaca(acende ? p.acento() : p.chipBorda()));
        bitmap(g, ic.x(), ic.y(), opaca(acende ? p.acento() : p.chipIcone()), def.icone());

        if (m == PainelDom.Modo.TRAVADO) {
            // The padlock is centred on the key zone, taking it as 5 pixels wide.
            g.cadeado(tc.x() + (tc.w() - 5) / 2, tc.y() + 1, opaca(p.mudo()));
        } else {
            String label = dom.tecla() == null ? "" : dom.tecla();
            int tom = opaca(m == PainelDom.Modo.ATIVO ? p.nucleo() : acende ? p.texto() : p.mudo());
            // The measured width minus one, floored at zero, is the ink width used for centring.
            int natural = Math.max(0, g.largura(label) - 1);
            if (natural <= tc.w()) {
                g.texto(label, tc.x() + (tc.w() - natural) / 2, tc.y(), tom, false, 0);
            } else {
                // rotulo largo: letras apertadas, uma a uma
                int x = tc.x() + Math.max(0, (tc.w() - PainelDom.apertada(label, g::largura)) / 2);
                for (int i = 0; i < label.length(); ) {
                    // Stepping by code point keeps surrogate pairs together. Each glyph advances
                    // by its width minus one, at least 1, so letters overlap by a column.
                    int end = label.offsetByCodePoints(i, 1);
                    String ch = label.substring(i, end);
                    g.texto(ch, x, tc.y(), tom, false, 0);
                    x += Math.max(1, g.largura(ch) - 1);
                    i = end;
                }
            }
        }

        g.fill(rg.x(), rg.y(), rg.x1(), rg.y1(), opaca(p.apagado()));
        if (m != PainelDom.Modo.TRAVADO && dom.recarga() > 0f) {
            // Any positive recharge fills at least one pixel, capped at full width. For example,
            // width 20 at 0.02 rounds to 0, which becomes 1.
            int cheio = Math.max(1, Math.round(rg.w() * Math.min(1f, dom.recarga())));
            int car = m == PainelDom.Modo.PRONTO ? p.nucleo()
                    : m == PainelDom.Modo.ATIVO ? p.acento() : p.chipBarra();
            g.fill(rg.x(), rg.y(), rg.x() + cheio, rg.y1(), opaca(car));
        }
        // o clarao cobre a placa inteira
        if (clarao > 0.004f) {
            // The flash alpha is capped at 0.55.
            g.plate(z.x(), z.y(), z.w(), z.h(), 3, comAlfa(p.nucleo(), 0.55f * Math.min(1f, clarao)));
        }
    }

    /** preco na faixa central (o tom de perigo pulsa). */
    public static void preco(Pincel g, PainelPaleta p, String texto, PainelTom tom, int recuo, float purpura) {
        preco(g, p, texto, tom, recuo, false, purpura);
    }

    /** @param centralizar centraliza o preco na faixa em vez de usar o recuo. */
    public static void preco(Pincel g, PainelPaleta p, String texto, PainelTom tom, int recuo, boolean centralizar, float purpura) {
        if (texto == null || texto.isEmpty()) return;
        PainelZonas.Ret z = PainelZonas.PRECO;
        int x0 = xDoPreco(g.largura(texto), recuo, centralizar);
        // The text is fitted to the space from x0 to the zone's right edge, inclusive.
        String t = g.caber(texto, z.x1() - x0 + 1);
        // Danger-toned prices pulse between 0.7 and 1 alpha; all other tones stay opaque.
        float mix = tom == PainelTom.PERIGO ? 0.7f + 0.3f * purpura : 1f;
        g.texto(t, x0, z.y(), comAlfa(p.tom(tom), mix), false, 0);
    }

    public static int xDoPreco(int textoW, int recuo) {
        return xDoPreco(textoW, recuo, false);
    }

    /** x do preco na faixa: recuo por padrao (volta ao inicio se estourar); {@code centralizar} centraliza. */
    public static int xDoPreco(int textoW, int recuo, boolean centralizar) {
        PainelZonas.Ret z = PainelZonas.PRECO;
        // The offset is at least 1. For example, with zone x 10, x1 50 and recuo 6, the natural
        // position is 16. A 30-wide text ends at 45, so it stays at 16; a 40-wide text would end
        // at 55, so it falls back to 11.
        int natural = z.x() + Math.max(1, recuo);
        if (!centralizar) return natural + textoW - 1 <= z.x1() ? natural : z.x() + 1;
        int cab = z.w();
        // Centring with w 41 and a 21-wide text gives x+(41-20)/2 = x+10, never less than x+1.
        return z.x() + Math.max(1, (cab - (textoW - 1)) / 2);
    }

    /** painel suprimido: rotulo centrado entre tracos + linha apagada. */
    public static void suprimido(Pincel g, PainelPaleta p, String aviso) {
        PainelZonas.Ret z = PainelZonas.RECURSO;
        int largura = Math.max(0, g.largura(aviso) - 1);
        int cx = z.x() + z.w() / 2;
        aviso = g.caber(aviso, z.w() - 3);
        // The text is centred on its ink width, clamped to w-4, so an over-long warning still
        // starts inside the zone.
        int x0 = cx - Math.min(largura, z.w() - 4) / 2;
        g.texto(aviso, x0, 11.0F, opaca(p.mudo()), false, 0);
        int yy = 14, x1 = x0 - 4, x2 = x0 + Math.min(largura, z.w() - 4) + 4;
        // Each dash is drawn only if it would be at least 3 pixels long, so a wide label leaves
        // the sides bare.
        if (x1 - (z.x() + 2) >= 3) g.fill(z.x() + 2, yy, x1, yy + 1, opaca(p.chipBorda()));
        if ((z.x1() - 2) - x2 >= 3) g.fill(x2, yy, z.x1() - 2, yy + 1, opaca(p.chipBorda()));
        g.fill(z.x() + 2, 23, z.x1() - 2, 24, opaca(p.apagado()));
    }

    /** barra de progresso 0..1 sobre fundo plano. */
    public static void barra(Pincel g, int x, int y, int w, int h, float progresso, int cheia, int vazia) {
        g.fill(x, y, x + w, y + h, opaca(vazia));
        // Progress is clamped to 0..1. Anything above zero shows at least one filled pixel.
        float clamp = Math.max(0f, Math.min(1f, progresso));
        if (clamp > 0f) {
            g.fill(x, y, x + Math.max(1, Math.round(w * clamp)), y + h, opaca(cheia));
        }
    }

    /** bitmap: uma string por linha, '#' aceso; pinta corrida a corrida. */
    public static void bitmap(Pincel g, int x, int y, int cor, String... linhas) {
        if (linhas == null) return;
        for (int row = 0; row < linhas.length; row++) {
            String s = linhas[row];
            if (s == null) continue;
            for (int c = 0, n = s.length(); c < n; ) {
                if (s.charAt(c) != '#') { c++; continue; }
                // Each run of consecutive '#' becomes one fill, so ".##.#" needs two fills rather
                // than three.
                int e = c; while (e < n && s.charAt(e) == '#') e++;
                g.fill(x + c, y + row, x + e, y + row + 1, cor);
                c = e;
            }
        }
    }

    /** texto alinhado a direita no x dado. */
    public static void textoDireita(Pincel g, String texto, int xDireita, int y, int cor) {
        if (texto == null || texto.isEmpty()) return;
        // Shifting by width minus one puts the text's last ink column on xDireita.
        g.texto(texto, xDireita - (g.largura(texto) - 1), y, cor, false, 0);
    }

    /** relogio m:ss arredondado para cima: 1:08, 0:42. */
    public static String relogio(long ms) {
        // Seconds round up, and negatives give 0. For example, 68001 ms becomes 69 s, "1:09"; 999
        // ms becomes "0:01"; 42000 ms becomes "0:42".
        long s = Math.max(0, (ms + 999) / 1000);
        return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
    }
}
