package com.dragonminez.champions.diarias.cliente;

import com.dragonminez.champions.linhagem.client.menu.LinhagemPincel;
import com.dragonminez.client.gui.character.util.CantoCabecalho;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

/**
 * o GATILHO das diarias no menu de stats: chip HUD champions (40x18) com uma miniatura de esfera
 * do dragao a esquerda e o rotulo "dia/7" a direita. pronto pinta o chip de dourado com um selo
 * no canto; missao/tempo cumprido ganha um traco embaixo do chip.
 */
public final class DiariasMenuBotao extends Button {

    public static final int LARGURA = 40;
    public static final int ALTURA = 18;
    static final int ESFERA = 0xFFF0A23C;
    static final int GOLD_HI = 0xFFFFE7A6;

    private float hover;

    DiariasMenuBotao(int x, int y) {
        super(x, y, LARGURA, ALTURA, Component.m_237115_("gui.dragonminez.diarias.titulo"),
                b -> abrir(), f_252438_);
        m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.dragonminez.diarias.titulo")
                .m_130946_("\n").m_7220_(Component.m_237115_("gui.dragonminez.diarias.chip_dica"))));
    }

    /** tutorial: liga/desliga o contorno pulsante no botao. */
    private static volatile boolean destaqueTutorial;

    public static void destacarTutorial(boolean ligado) {
        destaqueTutorial = ligado;
    }

    public static boolean destaqueTutorial() {
        return destaqueTutorial;
    }

    static void abrir() {
        // any click on the chip ends the tutorial highlight, even when it closes the tela.
        destaqueTutorial = false; // interagir encerra o destaque do tutorial
        Minecraft mc = Minecraft.m_91087_();
        // with DiariasTela already open the chip acts as a toggle: back to the remembered screen,
        // or close.
        if (mc.f_91080_ instanceof DiariasTela) {
            if (!CantoCabecalho.voltar()) mc.f_91080_.m_7379_(); // sem tela pra voltar: fecha
            return;
        }
        // remembered so CantoCabecalho.voltar can return here later.
        CantoCabecalho.lembrar(mc.f_91080_);
        mc.m_91152_(new DiariasTela());
    }

    /** monta o botao alinhado a direita do quadro, ou null se nao cabe depois do titulo */
    public static Button para(Screen tela, int painelDir, Font f, Component titulo) {
        // 22 left margin + title width (80 without a font) + 12 gap. title 100 gives 134;
        // painelDir 170 leaves 130 < 134, so no button.
        int tituloFim = 22 + (f == null ? 80 : f.m_92852_(titulo)) + 12;
        if (painelDir - LARGURA < tituloFim) return null;
        // only when nothing is cached; after limpar the next build asks again.
        if (DiariasCliente.estado() == null) DiariasCliente.sync(); // pede o estado no primeiro uso
        return new DiariasMenuBotao(painelDir - LARGURA, 22);
    }

    @Override
    public void m_7435_(SoundManager sons) {
        // som proprio ao pressionar
        sons.m_120367_(SimpleSoundInstance.m_119752_(MainSounds.UI_MENU_SWITCH.get(), 1f));
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
        Font f = Minecraft.m_91087_().f_91062_;
        // moves 30% toward the target each frame, so the fade speed follows frame rate.
        hover += ((m_198029_() ? 1f : 0f) - hover) * 0.3f;

        int destaque = DiariasCliente.destaque();
        boolean aberta = Minecraft.m_91087_().f_91080_ instanceof DiariasTela;
        boolean troféu = destaque == 2;   // resgate liberado ou bau alcancado
        boolean reduzido = ConfigManager.getUserConfig().isChampionsReducedMotion();
        // about 1.43 s per pulse; reduced motion holds 0.6.
        float pulso = reduzido ? 0.6f : 0.5f + 0.5f * (float) Math.sin(System.nanoTime() / 1_000_000_000.0 * Math.PI * 1.4);

        // casco do CHIP champions; destaque/aberta acende o casco
        int tint = troféu ? 0xFFEBC568 : 0xFFF0A23C; // pronto dourado / resto laranja
        LinhagemPincel p = new LinhagemPincel(g, 1f);
        int x = m_252754_(), y = m_252907_();
        ChampionsMenuTheme.button(g, x, y, f_93618_, f_93619_, hover, troféu || aberta, f_93623_, tint);
        // pronto: halo dourado pulsante em volta do chip
        if (troféu) {
            p.halo(x + f_93618_ / 2f, y + 9, f_93618_ * 0.75f, 13f, 0xFFEBC568, 0.10f + 0.14f * pulso);
        }
        if (destaqueTutorial && !aberta) {
            // tutorial das diarias: contorno DOURADO pulsante em volta do botao
            float pulsoT = reduzido ? 0.6f
                    : 0.5f + 0.5f * (float) Math.sin(System.nanoTime() / 1_000_000_000.0 * Math.PI * 2.0);
            // troféu already draws its own halo, so it is not doubled.
            if (!troféu) p.halo(x + f_93618_ / 2f, y + 9, f_93618_ * 0.8f, 14f,
                    0xFFEBC568, 0.12f + 0.18f * pulsoT);
            int guia = ChampionsMenuTheme.alpha(0xFFEBC568, 0.55f + 0.45f * pulsoT);
            // 1 px border just outside the button: top, bottom, left, right.
            g.m_280509_(x - 1, y - 1, x + f_93618_ + 1, y, guia);
            g.m_280509_(x - 1, y + f_93619_, x + f_93618_ + 1, y + f_93619_ + 1, guia);
            g.m_280509_(x - 1, y, x, y + f_93619_, guia);
            g.m_280509_(x + f_93618_, y, x + f_93618_ + 1, y + f_93619_, guia);
        }
        // miniatura: esfera do dragao acesa (com destaque ou tela aberta)/apagada
        miniEsfera(g, p, x + (f_93618_ < LARGURA ? 7 : 5), y + 4, destaque > 0 || aberta,
                troféu ? pulso : 0f);
        // "dia/7" alinhado a direita do chip
        String chip = DiariasCliente.rotuloChip();
        Component rótulo = ChampionsMenuTheme.clean(Component.m_237113_(chip));
        // below LARGURA there is no room for "dia/7".
        if (f_93618_ >= LARGURA) // so com largura de respiro
            g.m_280614_(f, rótulo, x + f_93618_ - 6 - f.m_92852_(rótulo), y + 5,
                    troféu ? 0xFFFFE7A6 : destaque == 1 || aberta ? 0xFFE4EDF3 : 0xFF8C9DAC, false);
        if (destaque == 1) {
            // traco embaixo do chip: missao ou tempo cumprido esperando
            g.m_280509_(x + (f_93618_ < LARGURA ? 5 : 18), y + 14, x + (f_93618_ < LARGURA ? 19 : 32), y + 15,
                    ChampionsMenuTheme.alpha(0xFFF0A23C, 0.9f));
        }
        // pronto: selo com "!" no canto superior direito
        if (troféu) {
            // 9x10 seal starting 5 px above the chip, sticking out past its top edge.
            int bx = x + f_93618_ - 6, by = y - 5, bw = 9, bh = 10;
            p.halo(bx + bw / 2f, by + bh / 2f, 9f, 8f, 0xFFEBC568, 0.25f + 0.25f * pulso);
            ChampionsMenuTheme.plate(g, bx, by, bw, bh, 2, 0xFFE0B54E);
            g.m_280509_(bx + 2, by, bx + bw - 1, by + 1, 0x88FFF3C4);
            // "!" as a 4 px stem, a 1 px gap, then a 1 px dot.
            g.m_280509_(bx + 4, by + 2, bx + 5, by + 6, 0xFF2A1C08);
            g.m_280509_(bx + 4, by + 7, bx + 5, by + 8, 0xFF2A1C08);
        }
    }

    /**
     * a esfera em miniatura do chip (10x10). acesa = paleta quente, apagada = paleta fria;
     * pulso > 0 acrescenta um halo.
     */
    static void miniEsfera(GuiGraphics g, LinhagemPincel p, int x, int y, boolean amarela, float pulso) {
        int[] pal = amarela
                ? new int[]{0xFF7A2E12, 0xFFC4521C, 0xFFF0892A, 0xFFFFB347, 0xFFFFE3A0}
                : new int[]{0xFF26313B, 0xFF3A4753, 0xFF52606C, 0xFF6A7884, 0xFF8C9AA6};
        // 10x10 mask: '.' is transparent, '0' a translucent shadow row, 1..4 index the palette
        // from dark to light.
        String[] pix = {
                "...1111...", "..122221..", ".12233321.", "1223443321", "1223443321",
                "1222333221", "1122222211", ".11222211.", "..111111..", "...0000...",
        };
        for (int yy = 0; yy < pix.length; yy++)
            for (int xx = 0; xx < pix[yy].length(); xx++) {
                char c = pix[yy].charAt(xx);
                if (c == '.') continue;
                // digits above 4 are clamped to the lightest color.
                int d = c - '0';
                g.m_280509_(x + xx, y + yy, x + xx + 1, y + yy + 1,
                        d == 0 ? 0x66000000 : pal[Math.min(4, d)]);
            }
        // estrela: cruz no centro + brilho no canto
        int est = amarela ? 0xFFD3261E : 0xFF6E3A3A;
        // 2x3 vertical and 4x1 horizontal bars cross at the center.
        g.m_280509_(x + 4, y + 3, x + 6, y + 6, est);     // vertical
        g.m_280509_(x + 3, y + 4, x + 7, y + 5, est);     // horizontal
        g.m_280509_(x + 3, y + 2, x + 4, y + 3, ChampionsMenuTheme.alpha(0xFFFFFFFF, amarela ? 0.75f : 0.25f));
        if (pulso > 0f) p.halo(x + 5, y + 5, 9f, 9f, 0xFFFFB347, 0.30f * pulso);
    }
}
