package com.dragonminez.champions.arenas;

import com.dragonminez.champions.arenas.item.MarcadorArenaItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Itens da feature. O Marcador de Arena é registrado aqui. */
public final class ArenasRegistro {

    private ArenasRegistro() {}

    /**
     * Every item here is registered under the "dragonminez" namespace, so "marcador_arena" must
     * stay unique within it.
     */
    public static final DeferredRegister<Item> ITENS = DeferredRegister.create(ForgeRegistries.ITEMS, "dragonminez");

    public static final RegistryObject<Item> MARCADOR = ITENS.register("marcador_arena",
            () -> new MarcadorArenaItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));

    /** Liga o registro de itens ao barramento de eventos recebido. */
    public static void register(IEventBus bus) {
        // Call this once, with the mod event bus; the supplier for MARCADOR runs only after this
        // hookup.
        ITENS.register(bus);
    }
}
