package com.dragonminez.champions.linhagem.client.menu;

import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.Minecraft;

/** Atalhos globais do menu de linhagem. */
public final class LinhagemTeclas {
    private LinhagemTeclas() {}

    public static void handle(Minecraft mc) {
        // The loop drains every queued press.
        if (mc == null || mc.f_91074_ == null) return;
        while (KeyBinds.RACIAL_TREE.m_90859_()) abrir(mc);
    }

    /** Abre apenas fora de qualquer tela e fora do bloqueio de reabertura. */
    public static void abrir(Minecraft mc) {
        if (mc.f_91080_ != null || BaseMenuScreen.isStatsMenuReopenBlocked()) return;
        // The shortcut always opens tab 1.
        abrirTela(mc, 1);
    }

    /** Abre a tela na guia dada; não consulta o bloqueio de reabertura. */
    public static void abrirTela(Minecraft mc, int guia) {
        // Does nothing when the tree screen is already showing, and also stays closed until the
        // player has created a character.
        if (mc.f_91074_ == null || mc.f_91074_.m_5833_() || mc.f_91080_ instanceof RacialTreeScreen) return;
        boolean criado = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_)
                .map(data -> data.getStatus().isHasCreatedCharacter()).orElse(false);
        if (!criado) return;
        mc.m_91152_(new RacialTreeScreen(guia));
        mc.f_91074_.m_216990_(MainSounds.UI_MENU_SWITCH.get());
    }
}
