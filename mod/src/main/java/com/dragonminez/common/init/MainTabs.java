/*
 * Registers the mod's two creative tabs through one deferred register, which acts only after
 * register passes it the mod event bus. The items tab lists each entry of MainItems.ITEMS in the
 * order the register returns them, with the senzu bean as its icon. The blocks tab is given only a
 * title and no display-items callback of its own.
 */
package com.dragonminez.common.init;

import com.dragonminez.Reference;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's creative tabs: one for items and one for blocks. Other parts add their entries by
 * matching the tab key in BuildCreativeModeTabContentsEvent.
 */
public final class MainTabs {
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create(Registries.f_279569_, Reference.MOD_ID);

    /**
     * The icon and the contents are passed as lambdas, so the MainItems entries are read with
     * get() only when the tab asks for them, not when this class loads.
     */
    public static final RegistryObject<CreativeModeTab> ITEMS_TAB = CREATIVE_TABS.register("items_tab",
            () -> CreativeModeTab.builder()
                    .title(Component.m_237115_("itemGroup.dragonminez.items"))
                    .icon(() -> new ItemStack(MainItems.SENZU_BEAN.get()))
                    .displayItems((parameters, output) -> MainItems.ITEMS.getEntries().forEach(item -> output.accept(item.get())))
                    .build());
    /**
     * The registry name "bloques_tab" and the translation key ending in "blocks" differ; both are
     * used exactly as written.
     */
    public static final RegistryObject<CreativeModeTab> BLOQUES_TAB = CREATIVE_TABS.register("bloques_tab",
            () -> CreativeModeTab.builder()
                    .title(Component.m_237115_("itemGroup.dragonminez.blocks"))
                    .build());

    private MainTabs() {
    }

    public static void register(IEventBus modEventBus) {
        // Must be called with the mod event bus; until then the two RegistryObject fields above
        // hold no value.
        CREATIVE_TABS.register(modEventBus);
    }
}
