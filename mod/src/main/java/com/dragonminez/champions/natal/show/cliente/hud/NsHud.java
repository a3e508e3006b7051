package com.dragonminez.champions.natal.show.cliente.hud;

import com.dragonminez.champions.colheita.cliente.AmDesenho;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;

/** Peças comuns das HUDs do show: textos traduzidos e os números/títulos grandes com contorno. */
public final class NsHud {

    private NsHud() {}

    /** A tradução da chave; "" quando não há tradução (o chamador decide o padrão). */
    public static String texto(String chave) {
        return chave != null && I18n.m_118936_(chave) ? I18n.m_118938_(chave) : "";
    }

    /** Se a HUD de combate do show está mostrando uma ação (aviso, carga, mira) neste quadro. */
    public static boolean acaoVisivel() {
        return NsCombateHud.temFoco();
    }

    /**
     * Texto grande centrado em (cx, y), na escala {@code unidade · escala}: contorno em {@code corSombra},
     * corpo em {@code cor} e um brilho de {@code corTopo} por cima; {@code op} é a opacidade.
     */
    public static void numero(GuiGraphics g, String txt, float cx, float y, float unidade, double escala,
                              int corTopo, int cor, int corSombra, double op) {
        if (txt == null || txt.isEmpty() || op < 0.02) return;
        Font f = Minecraft.m_91087_().f_91062_;
        float s = (float) (unidade * escala);
        if (s <= 0f) return;
        int w = f.m_92895_(txt);
        int x0 = -w / 2, y0 = -f.f_92710_ / 2;
        PoseStack ps = g.m_280168_();
        ps.m_85836_();
        ps.m_252880_(cx, y, 0f);
        ps.m_85841_(s, s, 1f);
        int sombra = AmDesenho.argb(corSombra, op);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if (dx != 0 || dy != 0) g.m_280056_(f, txt, x0 + dx, y0 + dy, sombra, false);
            }
        }
        g.m_280056_(f, txt, x0, y0, AmDesenho.argb(cor, op), false);
        g.m_280056_(f, txt, x0, y0, AmDesenho.argb(corTopo, 0.35 * op), false);
        ps.m_85849_();
    }
}
