/*
 * Draws and handles a row of menu tabs that switch between the character screens. desenhar paints
 * each tab from the rectangles given by RacialTreeLayout.abasPrincipais. clique maps a mouse
 * position back to a tab index, and tela builds the screen for that index. When faixa is false,
 * nothing is drawn and clique returns -1. Each tab keeps its hover fade in HOVER, which holds four
 * entries.
 */
package com.dragonminez.champions.linhagem.client.menu;

import com.dragonminez.champions.ultimates.client.UltimatesScreen;
import com.dragonminez.client.gui.character.SkillsMenuScreen;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.MenuMotion;
import com.dragonminez.common.init.MainSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;

public final class LinhagemGuias {

    /**
     * Tab indices. They also index CHAVES and HOVER, so their order must match those arrays.
     */
    public static final int TECNICAS = 0;
    public static final int LINHAGEM = 1;
    public static final int ULTIMATES = 2;
    public static final int COMPENDIO = 3;

    private static final String[] CHAVES = {
            "racial_tree.ui.guia.tecnicas",
            "racial_tree.ui.guia.linhagem",
            "ultimate_tree.ui.guia",
            "racial_tree.ui.guia.compendio"
    };

    /**
     * One fade per tab, shared by every screen that draws this strip. Each is sampled with the
     * current nanoTime on every frame.
     */
    private static final MenuMotion[] HOVER = {
            new MenuMotion(0f), new MenuMotion(0f), new MenuMotion(0f), new MenuMotion(0f)
    };

    private LinhagemGuias() {}

    /**
     * When false, the strip is neither drawn nor clickable.
     */
    public static volatile boolean faixa = true;

    public static void desenhar(GuiGraphics g, int sw, int sh, int aba, int mouseX, int mouseY) {
        if (!faixa) return;
        Font font = Minecraft.m_91087_().f_91062_;
        RacialTreeLayout.Guia[] abas = RacialTreeLayout.abasPrincipais(sw, sh);
        long now = System.nanoTime();
        for (int i = 0; i < abas.length; i++) {
            int[] r = abas[i].rect;
            // The hit test is half-open: a tab at x=10 with width 40 covers x from 10 to 49.
            boolean over = mouseX >= r[0] && mouseX < r[0] + r[2]
                    && mouseY >= r[1] && mouseY < r[1] + r[3];
            // The active tab's fade target is 0 even under the mouse, so it never shows the hover
            // blend.
            float h = HOVER[i].sample(over && i != aba ? 1f : 0f, now);
            boolean ativa = i == aba;
            ChampionsMenuTheme.button(g, r[0], r[1], r[2], r[3], h, ativa, true, -7024670);
            // The label is fitted to the tab width minus 8 pixels and centred horizontally. The
            // vertical offset (height-8)/2 treats the text as 8 pixels tall.
            Component t = ChampionsMenuTheme.fit(font, Component.m_237115_(CHAVES[i]), r[2] - 8);
            g.m_280614_(font, t, r[0] + r[2] / 2 - font.m_92852_(t) / 2, r[1] + (r[3] - 8) / 2,
                    ativa ? -7024670
                            : ChampionsMenuTheme.mix(-7561812, -1774093, h),
                    true);
        }
    }

    /**
     * Returns the first tab whose rectangle contains the point, using the same half-open test as
     * desenhar, or -1 if there is none.
     */
    public static int clique(int sw, int sh, double mx, double my) {
        if (!faixa) return -1;
        RacialTreeLayout.Guia[] abas = RacialTreeLayout.abasPrincipais(sw, sh);
        for (int i = 0; i < abas.length; i++) {
            int[] r = abas[i].rect;
            if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]) return i;
        }
        return -1;
    }

    public static Screen tela(int aba) {
        // Every index other than TECNICAS and ULTIMATES opens RacialTreeScreen. That screen gets
        // COMPENDIO only for that index and LINHAGEM otherwise, so out-of-range values land on
        // LINHAGEM.
        BaseMenuScreen s = switch (aba) {
            default -> new RacialTreeScreen(aba == COMPENDIO ? COMPENDIO : LINHAGEM);
            case TECNICAS -> new SkillsMenuScreen();
            case ULTIMATES -> new UltimatesScreen();
        };
        return s;
    }

    public static int proxima(int aba, boolean reverso) {
        // floorMod wraps in both directions: with GUIAS at 4, stepping back from 0 gives 3 and
        // stepping forward from 3 gives 0.
        return Math.floorMod(aba + (reverso ? -1 : 1), RacialTreeLayout.GUIAS);
    }

    public static int reserva(int sw, int sh) {
        return RacialTreeLayout.reservaTecnicas(sw, sh);
    }

    public static void somTroca() {
        som(MainSounds.UI_MENU_SWITCH.get());
    }

    public static void som(SoundEvent s) {
        // Plays the sound once through a SimpleSoundInstance built with 1f.
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_119752_(s, 1f));
    }
}
