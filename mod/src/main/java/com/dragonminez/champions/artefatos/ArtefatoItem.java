package com.dragonminez.champions.artefatos;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * A relíquia: UM item com NBT — o nome vem de {@link ArtefatosTexto}. Cada item
 * carrega o {@link PecaArtefato} inteiro no seu CompoundTag.
 */
public final class ArtefatoItem extends Item {

    public static final DeferredRegister<Item> ITENS = DeferredRegister.create(ForgeRegistries.ITEMS, "dragonminez");
    public static final RegistryObject<Item> ARTEFATO = ITENS.register("artefato", ArtefatoItem::new);

    /** O renderizador do cliente; quando ausente, vale o renderizador padrão. */
    public static volatile Supplier<Object> renderizador;

    public ArtefatoItem() {
        // The item is built without reading any piece data; the name, the renderer and the
        // validity check all read the stack's tag instead.
        super(new Item.Properties().m_41487_(1).m_41486_());
    }

    public static void register(IEventBus bus) {
        ITENS.register(bus);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        PecaArtefato p = PecaArtefato.de(stack);
        // A stack whose tag does not yield a piece keeps the default item name.
        return p == null ? super.m_7626_(stack) : ArtefatosTexto.nomePeca(p);
    }

    /** Liga o renderizador customizado, se houver um registrado. */
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Reads the volatile field once, so the null check and get() use the same supplier
                // even if another thread swaps it.
                Supplier<Object> s = renderizador;
                Object r = s == null ? null : s.get();
                // Null, or any object that is not a BlockEntityWithoutLevelRenderer, falls back to
                // the default renderer.
                return r instanceof BlockEntityWithoutLevelRenderer b
                        ? b : IClientItemExtensions.super.getCustomRenderer();
            }
        });
    }

    /** Monta o item de uma peça. */
    public static ItemStack stack(PecaArtefato peca) {
        ItemStack s = new ItemStack(ARTEFATO.get());
        // The whole saved piece goes under the "dmz_artefato" key.
        s.m_41784_().m_128365_("dmz_artefato", peca.salvar());
        return s;
    }

    /** Esta stack é uma relíquia válida? */
    public static boolean eArtefato(ItemStack s) {
        // Only a stack of this item whose data yields a piece counts; this item with missing or
        // unreadable data does not.
        return s != null && !s.m_41619_() && s.m_41720_() instanceof ArtefatoItem && PecaArtefato.de(s) != null;
    }
}
