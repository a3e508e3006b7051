package com.dragonminez.champions.consumable.client;

import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.Minecraft;

/**
 * Key dispatch for the consumables module.
 */
public final class ConsumableKeys {

    private ConsumableKeys() {
    }

    public static void handle(Minecraft mc) {
        // Nothing happens without a client or a player.
        if (mc == null || mc.f_91074_ == null) return;

        // Opens the consumables menu; open() checks that a character has been created.
        while (KeyBinds.CONSUMABLE_MENU.m_90859_()) {
            open(mc);
        }

        // Step to the next slot and use the selected one.
        while (KeyBinds.CONSUMABLE_NEXT.m_90859_()) {
            ConsumableClientState.requestNext();
        }
        while (KeyBinds.CONSUMABLE_USE.m_90859_()) {
            ConsumableClientState.requestUse();
        }
    }

    static void open(Minecraft mc) {
        if (mc.f_91074_ == null) return;
        if (mc.f_91080_ != null) return;
        if (mc.f_91074_.m_5833_()) return;
        boolean created = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_)
                .map(d -> d.getStatus().isHasCreatedCharacter()).orElse(false);
        if (!created) return;
        // The sound plays only once the screen has been set.
        mc.m_91152_(new ConsumableScreen());
        mc.f_91074_.m_216990_(MainSounds.UI_MENU_SWITCH.get());
    }
}
