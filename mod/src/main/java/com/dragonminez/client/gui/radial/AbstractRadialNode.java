package com.dragonminez.client.gui.radial;

import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.stats.StatsData;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;

/** A radial entry with no children unless it builds some, and the shared icon and click sound. */
public abstract class AbstractRadialNode implements RadialNode {

    /** The entries under this one, built fresh for the stats given. */
    protected List<RadialNode> buildChildren(StatsData stats) {
        return List.of();
    }

    @Override
    public List<RadialNode> children(StatsData stats) {
        List<RadialNode> built = buildChildren(stats);
        return built == null ? List.of() : built;
    }

    @Override
    public void onSelect(StatsData stats) {
    }

    @Override
    public String orderKey() {
        return "";
    }

    /** The icon of the given name: textures/gui/radial/<name>.png. */
    protected static ResourceLocation icon(String name) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/radial/" + name + ".png");
    }

    /** The menu's click sound. */
    protected static void playClick() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null && mc.m_91106_() != null) {
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(MainSounds.UI_MENU_SWITCH.get(), 1.0F));
        }
    }
}
