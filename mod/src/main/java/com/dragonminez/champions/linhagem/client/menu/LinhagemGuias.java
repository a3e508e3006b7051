/*
 * Draws the tab buttons at the top of the technique menu, hit-tests clicks on them, picks the
 * screen for each tab, and plays interface sounds. Drawing and clicking both ask
 * RacialTreeLayout.abasPrincipais for the rectangles on every call, so they always use the same
 * geometry for a given width and height. A tab's position in that array is its id, and also its
 * index into CHAVES and HOVER. HOVER keeps each tab's fade value between frames.
 */
package com.dragonminez.champions.linhagem.client.menu;

import com.dragonminez.champions.ultimates.client.UltimatesScreen;
import com.dragonminez.client.gui.character.SkillsMenuScreen;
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

/**
 * Botões de aba no topo do menu de técnicas. Os ids são as posições em
 * {@link RacialTreeLayout#abasPrincipais}.
 */
public final class LinhagemGuias {

    /**
     * These ids must keep matching the order of CHAVES, HOVER and the layout's tab array.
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

    /** Hover com fade por aba. */
    private static final MenuMotion[] HOVER = {new MenuMotion(0.0F), new MenuMotion(0.0F), new MenuMotion(0.0F),
            new MenuMotion(0.0F)};

    private LinhagemGuias() {
    }

    public static void desenhar(GuiGraphics grafico, int largura, int altura, int ativa, int mouseX, int mouseY) {
        Font font = Minecraft.m_91087_().f_91062_;
        RacialTreeLayout.Guia[] guias = RacialTreeLayout.abasPrincipais(largura, altura);
        long agora = System.nanoTime();
        for (int i = 0; i < guias.length; i++) {
            int[] r = guias[i].rect;
            // The rectangle is x, y, width, height, and the test is half-open. For r = {10, 5, 60,
            // 14}, mouseX 69 is inside and 70 is outside.
            boolean sobre = mouseX >= r[0] && mouseX < r[0] + r[2] && mouseY >= r[1] && mouseY < r[1] + r[3];
            // The target is 1 only for a hovered tab that is not active. sample eases toward that
            // target over time, so the highlight fades in and out instead of switching at once.
            float valorHover = HOVER[i].sample(sobre && i != ativa ? 1f : 0f, agora);
            boolean selecionada = i == ativa;
            ChampionsMenuTheme.button(grafico, r[0], r[1], r[2], r[3], valorHover, selecionada, true, -7024670);
            // The label is fitted to the button width minus 8 pixels of padding.
            Component texto = ChampionsMenuTheme.fit(font, Component.m_237115_(CHAVES[i]), r[2] - 8);
            // Centraliza o texto no botão.
            int centroX = r[0] + r[2] / 2;
            int x = centroX - font.m_92852_(texto) / 2;
            // The label is centred vertically for 8-pixel text. For a 14-pixel button, (14 - 8) /
            // 2 places it 3 pixels below the top.
            grafico.m_280614_(font, texto, x, r[1] + (r[3] - 8) / 2,
                    selecionada ? -7024670 : ChampionsMenuTheme.mix(-7561812, -1774093, valorHover), true);
        }
    }

    /** Id da aba clicada, ou {@code -1}. */
    public static int clique(int largura, int altura, double mx, double my) {
        RacialTreeLayout.Guia[] guias = RacialTreeLayout.abasPrincipais(largura, altura);
        for (int i = 0; i < guias.length; i++) {
            int[] r = guias[i].rect;
            // The first rectangle that contains the point wins.
            if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]) return i;
        }
        return -1;
    }

    /** Tela de uma aba. */
    public static Screen tela(int guia) {
        return switch (guia) {
            case TECNICAS -> new SkillsMenuScreen();
            case ULTIMATES -> new UltimatesScreen();
            // Any id other than the two above opens the lineage tree. Only COMPENDIO opens it on
            // the Compendium.
            default -> new RacialTreeScreen(guia == COMPENDIO ? COMPENDIO : LINHAGEM);
        };
    }

    /** Aba seguinte ou anterior, em ciclo. */
    public static int proxima(int guia, boolean voltar) {
        // floorMod keeps the result in range. Going back from tab 0 with four tabs gives
        // floorMod(-1, 4) = 3.
        return Math.floorMod(guia + (voltar ? -1 : 1), RacialTreeLayout.GUIAS);
    }

    /** Reserva da aba Técnicas no layout. */
    public static int reserva(int largura, int altura) {
        return RacialTreeLayout.reservaTecnicas(largura, altura);
    }

    /** Som de troca de aba. */
    public static void somTroca() {
        som(MainSounds.UI_MENU_SWITCH.get());
    }

    /** Toca um som de interface. */
    public static void som(net.minecraft.sounds.SoundEvent evento) {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(evento, 1.0F));
    }
}
