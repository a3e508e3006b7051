/*
 * Queues the mod's standalone items, a plain majilite item and three tamagami weapons, in an item
 * register under the dragonminez namespace, built only when register(modEventBus) attaches it and
 * item registration runs.
 */
package com.dragonminez.common.init;

import com.dragonminez.common.init.item.weapons.TamagamiHammerItem;
import com.dragonminez.common.init.item.weapons.TamagamiSwordItem;
import com.dragonminez.common.init.item.weapons.TamagamiTridentItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class MainDaimaItems {

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "dragonminez");

    public static final RegistryObject<Item> MAJILITE = ITEMS.register("majilite",
            () -> new Item(new Item.Properties()));

    /**
     * The constructor reference serves as the supplier, so each weapon class needs a no-argument
     * constructor and must be a SwordItem subtype to fit the declared handle type.
     */
    public static final RegistryObject<SwordItem> TAMAGAMI_SWORD =
            ITEMS.register("tamagami_sword", TamagamiSwordItem::new);

    public static final RegistryObject<SwordItem> TAMAGAMI_TRIDENT =
            ITEMS.register("tamagami_trident", TamagamiTridentItem::new);

    public static final RegistryObject<SwordItem> TAMAGAMI_HAMMER =
            ITEMS.register("tamagami_hammer", TamagamiHammerItem::new);

    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
