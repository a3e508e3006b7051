/*
 * Declares the arc's custom items as name-to-factory entries in a static block, creates and
 * registers them on the ITEMS registry event, and adds them to the mod's items creative tab.
 * FABRICA keeps insertion order, so registration, the ITENS map and the tab listing all follow the
 * order of the static block. ITENS is filled only in registrar, so item(name) returns null before
 * that event or for an unknown name. nomes() lists every declared name even before registration.
 */
package com.dragonminez.champions.sagasuper;

import com.dragonminez.champions.sagasuper.itens.EsferaDaFesta;
import com.dragonminez.common.init.MainTabs;
import com.dragonminez.common.init.item.consumables.FoodItem;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Itens custom dos arcos super, todos na mesma aba criativa do mod.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SuperItens {

    private SuperItens() {}

    /** nome (sem namespace) -> fábrica do item. */
    private static final Map<String, Supplier<Item>> FABRICA = new LinkedHashMap<>();
    /** Itens instanciados, por nome. */
    private static final Map<String, Item> ITENS = new LinkedHashMap<>();

    static {
        // comestíveis
        FABRICA.put("pudim", () -> new FoodItem(6, 4.8f, 16));
        FABRICA.put("banquete_assado", () -> new FoodItem(10, 12.8f, 16));
        FABRICA.put("banquete_macarrao", () -> new FoodItem(8, 9.6f, 16));
        FABRICA.put("banquete_sushi", () -> new FoodItem(6, 7.2f, 16));
        FABRICA.put("wasabi", () -> new FoodItem(1, 0.2f, 16));
        // cartela_bingo and ampulheta are plain Item instances with no behaviour of their own.
        FABRICA.put("cartela_bingo", () -> new Item(new Item.Properties().m_41487_(16)));
        FABRICA.put("ampulheta", () -> new Item(new Item.Properties().m_41487_(16)));
        // selo do Destruidor: único, épico e resistente ao fogo.
        FABRICA.put("selo_destruidor", () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));
        // The constructor reference serves directly as the Supplier, so EsferaDaFesta is only
        // constructed when registrar calls get.
        FABRICA.put("esfera_festa", EsferaDaFesta::new);
    }

    /**
     * Puts any path under the dragonminez namespace; every item registration goes through here.
     */
    public static ResourceLocation id(String caminho) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", caminho);
    }

    public static Item item(String nome) {
        return ITENS.get(nome);
    }

    /** Nomes (sem namespace) dos itens registrados. */
    public static Iterable<String> nomes() {
        return FABRICA.keySet();
    }

    @SubscribeEvent
    public static void registrar(RegisterEvent event) {
        // Each factory is called once per registration event, and the same instance goes into both
        // ITENS and the registry, so item(name) returns the registered object.
        event.register(ForgeRegistries.Keys.ITEMS, helper -> FABRICA.forEach((nome, fabrica) -> {
            Item item = fabrica.get();
            ITENS.put(nome, item);
            helper.register(id(nome), item);
        }));
    }

    @SubscribeEvent
    public static void abaCriativa(BuildCreativeModeTabContentsEvent event) {
        // Any tab other than the mod's items tab is ignored, so these items show up in that single
        // tab.
        if (!MainTabs.ITEMS_TAB.getKey().equals(event.getTabKey())) return;
        // The event is cast to CreativeModeTab.Output and each instance is added in ITENS order.
        ITENS.values().forEach(((CreativeModeTab.Output) event)::m_246326_);
    }
}
