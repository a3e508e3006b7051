package com.dragonminez.client.util;

import com.dragonminez.champions.combat.furia.client.FuriaControle;
import com.dragonminez.champions.voo.client.VooCliente;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Pagina transiente da hotbar de tecnicas exibida e controlada apenas no Client. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TechniquePages {
    private static int page;

    private TechniquePages() {
    }

    public static int page() {
        return page;
    }

    public static int base() {
        // There are two pages of 4 slots, so the base is 0 or 4.
        return page * 4;
    }

    public static boolean open() {
        return KeyBinds.isBarModifierActive(KeyModifier.CONTROL)
                && !VooCliente.boostingLocal()
                && !FuriaControle.donaDoCtrl();
    }

    public static boolean held(int slot) {
        return open()
                && slot >= base()
                && slot < base() + 4
                && KeyBinds.isPhysicallyDown(KeyBinds.TECHNIQUE_SLOTS[slot % 4]);
    }

    /** Troca de pagina pela roda; com as paginas abertas consome o evento mesmo sem trocar. */
    public static boolean scroll(double delta) {
        // With a screen open the wheel is left to the screen.
        if (!open() || Minecraft.m_91087_().f_91080_ != null)
            return false;
        for (int i = 0; i < 4; i++) {
            // While a slot key is held, the wheel is consumed but the page does not change.
            if (KeyBinds.isPhysicallyDown(KeyBinds.TECHNIQUE_SLOTS[i]))
                return true;
        }
        if (delta != 0.0)
            page = Math.floorMod(page + (delta > 0.0 ? -1 : 1), 2);
        return true;
    }

    /** A roda do jogo (sem tela aberta) passa por scroll; consumida, a hotbar nao troca de slot. */
    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        if (scroll(event.getScrollDelta()))
            event.setCanceled(true);
    }

    public static void reset() {
        page = 0;
    }
}
