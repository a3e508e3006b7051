/*
 * Registers the mod's items in one DeferredRegister whose suppliers build each Item when Forge
 * fires the item registry event; register() attaches it to the mod bus, and by then class
 * initialization has queued every field's entry.
 */
package com.dragonminez.common.init;

import com.dragonminez.Reference;
import com.dragonminez.common.init.item.PothalaPairItem;
import com.dragonminez.common.init.item.consumables.CapsuleItem;
import com.dragonminez.common.init.item.consumables.MightTreeFruitItem;
import com.dragonminez.common.init.item.consumables.SenzuBeanItem;
import com.dragonminez.common.init.item.entities.SaiyanShipItem;

import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's items. Each id is the field name in lower case.
 */
public final class MainItems {
    /**
     * Declared first because every field below registers into it during static initialization.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, Reference.MOD_ID);

    // Consumables
    public static final RegistryObject<Item> SENZU_BEAN = ITEMS.register("senzu_bean", SenzuBeanItem::new);
    public static final RegistryObject<Item> MIGHT_TREE_FRUIT = ITEMS.register("might_tree_fruit", MightTreeFruitItem::new);

    // Stat capsules, one colour per stat
    public static final RegistryObject<Item> RED_CAPSULE = ITEMS.register("red_capsule", () -> new CapsuleItem("STR"));
    /**
     * Each capsule colour hands CapsuleItem a different stat code string, e.g. RED_CAPSULE passes
     * "STR" and PURPLE_CAPSULE passes "SKP".
     */
    public static final RegistryObject<Item> PURPLE_CAPSULE = ITEMS.register("purple_capsule", () -> new CapsuleItem("SKP"));
    public static final RegistryObject<Item> YELLOW_CAPSULE = ITEMS.register("yellow_capsule", () -> new CapsuleItem("RES"));
    public static final RegistryObject<Item> GREEN_CAPSULE = ITEMS.register("green_capsule", () -> new CapsuleItem("VIT"));
    public static final RegistryObject<Item> ORANGE_CAPSULE = ITEMS.register("orange_capsule", () -> new CapsuleItem("PWR"));
    public static final RegistryObject<Item> BLUE_CAPSULE = ITEMS.register("blue_capsule", () -> new CapsuleItem("ENE"));

    // Potara earrings: a blue and a green set, each a pair that splits into a right and a left
    public static final RegistryObject<Item> POTHALA_RIGHT = ITEMS.register("pothala_right", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> POTHALA_LEFT = ITEMS.register("pothala_left", () -> new Item(new Item.Properties().m_41487_(1)));
    /**
     * POTHALA_PAIR receives the RegistryObject handles of the blue halves declared just above, not
     * Item instances; the halves have to be declared first, since Java rejects a forward reference
     * by simple name in a static initializer.
     */
    public static final RegistryObject<Item> POTHALA_PAIR = ITEMS.register("pothala_pair",
            () -> new PothalaPairItem(POTHALA_RIGHT, POTHALA_LEFT, new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> GREEN_POTHALA_RIGHT = ITEMS.register("green_pothala_right", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> GREEN_POTHALA_LEFT = ITEMS.register("green_pothala_left", () -> new Item(new Item.Properties().m_41487_(1)));
    /**
     * GREEN_POTHALA_PAIR is wired to the green halves the same way, so each set's pair names only
     * its own two halves.
     */
    public static final RegistryObject<Item> GREEN_POTHALA_PAIR = ITEMS.register("green_pothala_pair",
            () -> new PothalaPairItem(GREEN_POTHALA_RIGHT, GREEN_POTHALA_LEFT, new Item.Properties().m_41487_(1)));

    // Vehicles
    public static final RegistryObject<Item> NUBE_ITEM = ITEMS.register("nube_item", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> NUBE_NEGRA_ITEM = ITEMS.register("nube_negra_item", () -> new Item(new Item.Properties().m_41487_(1)));
    /**
     * Unlike the two cloud items above, plain Items built with the same properties call as the
     * earrings, the ship uses its own SaiyanShipItem class.
     */
    public static final RegistryObject<Item> NAVE_SAIYAN_ITEM = ITEMS.register("nave_saiyan_item", SaiyanShipItem::new);

    private MainItems() {
    }

    /**
     * Must get the mod event bus so the item registry event reaches ITEMS.
     */
    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
