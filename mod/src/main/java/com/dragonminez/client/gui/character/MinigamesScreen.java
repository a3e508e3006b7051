/*
 * Lays the training games out as a centred column of buttons on the hub's minigames tab. Each
 * button passes its game name to open, which checks the name against GAMES before switching to the
 * server-driven training screen.
 */
package com.dragonminez.client.gui.character;

import com.dragonminez.client.gui.character.minigames.ServerTrainingScreen;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuNavButton;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** The minigames page: one button per training game, each opening that game. */
public class MinigamesScreen extends BaseMenuScreen {
    /** The training games, in button order. */
    public static final List<String> GAMES = List.of("rhythm", "control", "memory", "precision", "gravity");
    static final int BUTTON_W = 120;
    static final int BUTTON_H = 20;
    static final int GAP = 6;

    public MinigamesScreen() {
        super(Component.m_237115_("gui.dragonminez.hub.minigames"));
    }

    @Override
    protected MenuTabId activeTab() {
        return MenuTabId.MINIGAMES;
    }

    /** Top-left corner of a game's button: a centred column. */
    public static int[] buttonPos(int width, int height, int index) {
        // Height of the whole column, e.g. 5 buttons give 5*20 + 4*6 = 124.
        int total = GAMES.size() * BUTTON_H + (GAMES.size() - 1) * GAP;
        // With height 240 the first button sits at (240-124)/2 = 58 and the third at 58 + 2*26 =
        // 110.
        int y = (height - total) / 2 + index * (BUTTON_H + GAP);
        return new int[]{(width - BUTTON_W) / 2, y};
    }

    @Override
    protected void m_7856_() {
        // The base init adds the hub navigation and header first; the game buttons come after it.
        super.m_7856_();
        for (int i = 0; i < GAMES.size(); i++) {
            // The per-iteration local is captured by the click handler, so each button opens its
            // own game.
            String game = GAMES.get(i);
            int[] p = buttonPos(this.f_96543_, this.f_96544_, i);
            m_142416_(new ChampionsMenuNavButton(p[0], p[1], BUTTON_W,
                    Component.m_237115_("gui.dragonminez.minigame." + game), false, b -> open(game)));
        }
    }

    /** Opens a training game. */
    public static void open(String game) {
        // Names outside GAMES open nothing.
        if (GAMES.contains(game)) {
            Minecraft.m_91087_().m_91152_(new ServerTrainingScreen(game));
        }
    }
}
