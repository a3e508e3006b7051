/*
 * Client-only helpers that open, identify and query the mod's character menus by a string id. open
 * and selectAttributeBatch do nothing unless a check on the client instance passes, and open also
 * requires a local player. current maps the displayed screen back to the id that open accepts. The
 * tutorial methods forward to whichever BaseMenuScreen is showing.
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

@OnlyIn(Dist.CLIENT)
public final class ChampionsScreenApi {
    private ChampionsScreenApi() {}

    public static boolean open(String id) {
        Minecraft mc = Minecraft.m_91087_();
        if (!mc.m_18695_() || mc.f_91074_ == null) return false;
        // A null id throws NullPointerException in the string switch; any other unknown id returns
        // false and leaves the current screen unchanged.
        switch (id) {
            case "attributes", "attributes10" -> {
                CharacterStatsScreen screen = new CharacterStatsScreen();
                mc.m_91152_(screen);
                // The batch is chosen only after the screen is set, so "attributes10" opens the
                // stats screen with a batch of 10 selected.
                if (id.equals("attributes10")) screen.selectUpgradeBatch(10);
            }
            case "sagas" -> mc.m_91152_(new QuestTreeScreen());
            case "artifacts" -> mc.m_91152_(new ArtefatosScreen());
            case "ultimates" -> mc.m_91152_(SkillsMenuScreen.forUltimateAttacks());
            default -> { return false; }
        }
        return true;
    }

    public static boolean selectAttributeBatch(int amount) {
        Minecraft mc = Minecraft.m_91087_();
        // False unless the stats screen is showing and it accepts the amount.
        return mc.m_18695_() && mc.f_91080_ instanceof CharacterStatsScreen screen
                && screen.selectUpgradeBatch(amount);
    }

    public static String current() {
        Screen screen = Minecraft.m_91087_().f_91080_;
        // A skills screen maps to "ultimates" only in its ultimate category; every other screen
        // gives "".
        return screen instanceof CharacterStatsScreen ? "attributes"
                : screen instanceof QuestTreeScreen ? "sagas"
                : screen instanceof ArtefatosScreen ? "artifacts"
                : screen instanceof SkillsMenuScreen skills && skills.isUltimateCategory() ? "ultimates" : "";
    }

    public static double[] tutorialTarget(String id) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        // An empty array means no BaseMenuScreen is open.
        return screen instanceof BaseMenuScreen menu ? menu.tutorialTarget(id) : new double[0];
    }

    public static double[] tutorialHintBounds() {
        Screen screen = Minecraft.m_91087_().f_91080_;
        return screen instanceof BaseMenuScreen menu ? menu.tutorialHintBounds() : new double[0];
    }
}
