package com.dragonminez.client.gui.character.minigames;

import com.dragonminez.client.gui.character.util.BaseMenuScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** A master's ultimate challenge, offered in dialogue: it opens the ultimates page to pick the ultimate to learn. */
public class UltimateChallenge {
    public UltimateChallenge() {
    }

    /** Opens the ultimates page; false when there is no player. */
    public boolean start() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return false;
        }
        Screen page = BaseMenuScreen.telaPara(BaseMenuScreen.MenuTabId.ULTIMATES);
        mc.m_91152_(page);
        return page != null;
    }
}
