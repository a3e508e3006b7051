package com.dragonminez.client.gui.hud;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.Minecraft;

/** The technique hotbar: shown while the player has at least one technique in a slot. */
public final class TechniqueHotbarHUD {
    private TechniqueHotbarHUD() {
    }

    public static boolean present() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) {
            return false;
        }
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
        return data != null && hasEquipped(data.getTechniques().getEquippedSlots());
    }

    /** Whether any slot holds a technique id. */
    public static boolean hasEquipped(String[] slots) {
        if (slots == null) {
            return false;
        }
        for (String id : slots) {
            if (id != null && !id.isBlank()) {
                return true;
            }
        }
        return false;
    }
}
