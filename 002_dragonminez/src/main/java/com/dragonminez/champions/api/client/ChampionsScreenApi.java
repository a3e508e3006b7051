/*
 * Client-side entry points that open, query and adjust Champions menu screens by string id. open
 * maps an id to a new screen instance, and current maps the displayed screen back to the same ids,
 * so "attributes", "sagas", "artifacts" and "ultimates" round-trip between them.
 * selectAttributeBatch and tutorialHintBounds act only on whatever screen is already shown and
 * never open one.
 */
package com.dragonminez.champions.api.client;

import com.dragonminez.champions.artefatos.client.ui.ArtefatosScreen;
import com.dragonminez.client.gui.character.CharacterStatsScreen;
import com.dragonminez.client.gui.character.QuestTreeScreen;
import com.dragonminez.client.gui.character.SkillsMenuScreen;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Opens Champions-owned screens on the client. */
@OnlyIn(Dist.CLIENT)
public final class ChampionsScreenApi {
    private ChampionsScreenApi() {}

    /**
     * Returns false without touching the screen for an unknown id, when the m_18695_ check fails,
     * or when f_91074_ is null; any recognised id replaces the current screen and returns true.
     */
    public static boolean open(String id) {
        Minecraft mc = Minecraft.m_91087_();
        if (!mc.m_18695_() || mc.f_91074_ == null) return false;
        switch (id) {
            case "attributes", "attributes10" -> {
                CharacterStatsScreen screen = new CharacterStatsScreen();
                mc.m_91152_(screen);
                // The batch is selected after m_91152_, on the screen now shown, and its result is
                // ignored; "attributes10" opens the stats screen and then selects a batch of 10,
                // while plain "attributes" keeps the screen's own default.
                if (id.equals("attributes10")) screen.selectUpgradeBatch(10);
            }
            case "sagas" -> mc.m_91152_(new QuestTreeScreen());
            case "artifacts" -> mc.m_91152_(new ArtefatosScreen());
            case "ultimates" -> mc.m_91152_(SkillsMenuScreen.forUltimateAttacks());
            default -> { return false; }
        }
        return true;
    }

    /** Updates the current attributes screen without closing or reopening it. */
    public static boolean selectAttributeBatch(int amount) {
        Minecraft mc = Minecraft.m_91087_();
        // Acts only when the shown screen is already a CharacterStatsScreen, so nothing is opened
        // or reopened; false also comes back when selectUpgradeBatch rejects the amount.
        return mc.m_18695_() && mc.f_91080_ instanceof CharacterStatsScreen s
                && s.selectUpgradeBatch(amount);
    }

    public static String current() {
        Screen screen = Minecraft.m_91087_().f_91080_;
        // A SkillsMenuScreen reports "ultimates" only in its ultimate category; other categories,
        // any unlisted screen and no screen at all give an empty string.
        return screen instanceof CharacterStatsScreen ? "attributes"
                : screen instanceof QuestTreeScreen ? "sagas"
                : screen instanceof ArtefatosScreen ? "artifacts"
                : screen instanceof SkillsMenuScreen skills && skills.isUltimateCategory()
                        ? "ultimates" : "";
    }

    /** Tutorial hint bounds of the current menu screen, or an empty array. */
    public static double[] tutorialHintBounds() {
        Screen screen = Minecraft.m_91087_().f_91080_;
        // Non-menu screens and no screen yield a fresh empty array rather than null, so callers
        // can check the length.
        return screen instanceof BaseMenuScreen menu ? menu.tutorialHintBounds() : new double[0];
    }
}
