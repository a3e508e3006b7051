package com.dragonminez.client.gui.character.minigames;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The gravity training game, opened from a master's dialogue: it runs on the server-driven training screen. */
public class GravityGameScreen extends Screen {
    public static final String GAME = "gravity";

    public GravityGameScreen() {
        super(Component.m_237115_("gui.dragonminez.minigame." + GAME));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        Minecraft.m_91087_().m_91152_(new ServerTrainingScreen(GAME));
    }
}
