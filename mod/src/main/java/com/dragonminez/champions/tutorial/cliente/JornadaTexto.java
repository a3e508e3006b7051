/*
 * Lays out and draws script lines made of Pedaco pieces. Key pieces are measured and drawn as the
 * same plates JornadaRastreio.tecla makes, plus a 1 px gap, so the measured and drawn widths
 * agree. linhas wraps the pieces by words to a width, and desenhar draws one line with a shadow,
 * optionally stopping after a given number of characters for a gradual reveal.
 */
package com.dragonminez.champions.tutorial.cliente;

import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.util.FadeAlpha;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class JornadaTexto {
    public static final int LINHA = 12;

    static final int TEXTO = 0xE4ECF3;

    static final int SOMBRA = 0x0A0F16;
    private JornadaTexto() {
    }

    static Component t(String texto) {
        return Component.m_237113_(texto == null ? "" : texto).m_130948_(FightScreen.style());
    }

    public static String nome(JornadaRoteiro.Pedaco pedaco) {
        String rotulo = JornadaCliente.tecla(pedaco.tecla());
        return rotulo.isEmpty() ? "?" : rotulo;
    }

    /**
     * Key width is max(11, label width + 7) + 1, the plate width plus the gap desenhar adds; a 4
     * px label gives 12.
     */
    static int largura(Font font, JornadaRoteiro.Pedaco pedaco) {
        if (!pedaco.ehTecla()) {
            return font.m_92852_(t(pedaco.texto()));
        }
        return Math.max(11, font.m_92852_(Component.m_237113_(nome(pedaco))
                .m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font()))) + 7) + 1;
    }

    public static int largura(Font font, List<JornadaRoteiro.Pedaco> pedacos) {
        int total = 0;
        for (JornadaRoteiro.Pedaco pedaco : pedacos) {
            total += largura(font, pedaco);
        }
        return total;
    }

    public static List<List<JornadaRoteiro.Pedaco>> linhas(Font font, List<JornadaRoteiro.Pedaco> pedacos,
                                                           int larguraMax) {
        // The cast picks the overload that takes a measuring function.
        return linhas((ToIntFunction<JornadaRoteiro.Pedaco>) pedaco -> largura(font, pedaco),
                pedacos, larguraMax);
    }

    /**
     * Each word keeps its trailing space, so "a b" gives "a " and "b", and the space counts toward
     * the width. A word wider than the line is never split and takes a line of its own. Fragments
     * that are only spaces neither force a break nor start a line.
     */
    public static List<List<JornadaRoteiro.Pedaco>> linhas(ToIntFunction<JornadaRoteiro.Pedaco> medida,
                                                           List<JornadaRoteiro.Pedaco> pedacos, int larguraMax) {

        // Split text pieces into words, each keeping its trailing space
        List<JornadaRoteiro.Pedaco> fragmentos = new ArrayList<>();
        for (JornadaRoteiro.Pedaco pedaco : pedacos) {
            if (pedaco.ehTecla()) {
                fragmentos.add(pedaco);
                continue;
            }
            String texto = pedaco.texto();
            int pos = 0;
            while (pos < texto.length()) {
                int fim = texto.indexOf(' ', pos);
                if (fim < 0) {
                    fragmentos.add(new JornadaRoteiro.Pedaco(texto.substring(pos), null));
                    break;
                }

                fragmentos.add(new JornadaRoteiro.Pedaco(texto.substring(pos, fim + 1), null));
                pos = fim + 1;
            }
        }

        List<List<JornadaRoteiro.Pedaco>> resultado = new ArrayList<>();
        List<JornadaRoteiro.Pedaco> linhaAtual = new ArrayList<>();
        int larguraAtual = 0;
        for (JornadaRoteiro.Pedaco pedaco : fragmentos) {
            int w = medida.applyAsInt(pedaco);
            boolean espaco = !pedaco.ehTecla() && pedaco.texto().isBlank();

            if (!linhaAtual.isEmpty() && larguraAtual + w > larguraMax && !espaco) {
                resultado.add(linhaAtual);
                linhaAtual = new ArrayList<>();
                larguraAtual = 0;
            }
            if (linhaAtual.isEmpty() && espaco) {
                continue;
            }
            linhaAtual.add(pedaco);
            larguraAtual += w;
        }
        if (!linhaAtual.isEmpty()) {
            resultado.add(linhaAtual);
        }
        return resultado;
    }

    public static int letras(List<JornadaRoteiro.Pedaco> pedacos) {
        return JornadaRoteiro.tamanho(pedacos);
    }

    /**
     * A negative limite draws everything. Otherwise characters are counted as they are drawn, with
     * a key counting as one, and the piece that crosses the limit is cut. The return value is the
     * character count of all pieces, not the number drawn, so callers can tell when the reveal is
     * complete.
     */
    public static int desenhar(GuiGraphics graphics, Font font, List<JornadaRoteiro.Pedaco> pedacos,
                               int x, int y, int cor, float alfa, int limite) {
        int cursor = x;
        int visiveis = 0;
        boolean semLimite = limite < 0;
        for (JornadaRoteiro.Pedaco pedaco : pedacos) {
            if (!semLimite && visiveis >= limite) {
                break;
            }
            if (pedaco.ehTecla()) {
                cursor += JornadaRastreio.tecla(graphics, font, cursor, y - 2, nome(pedaco), cor, alfa) + 1;
                visiveis++;
                continue;
            }
            String trecho = pedaco.texto();
            if (!semLimite && visiveis + trecho.length() > limite) {
                trecho = trecho.substring(0, Math.max(0, limite - visiveis));
            }

            Component component = t(trecho);
            // The shadow is drawn first at 1 px down and right with 70% of the alpha, so the main
            // text lies on top of it.
            graphics.m_280614_(font, component, cursor + 1, y + 1,
                    FadeAlpha.text(SOMBRA, alfa * 0.7F), false);
            graphics.m_280614_(font, component, cursor, y, FadeAlpha.text(TEXTO, alfa), false);
            cursor += font.m_92852_(component);
            visiveis += trecho.length();
        }
        return letras(pedacos);
    }
}
