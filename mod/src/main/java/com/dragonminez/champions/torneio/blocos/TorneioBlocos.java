/*
 * Declares every block, block item and block entity type of the tournament under the "dragonminez"
 * namespace, using three deferred registers. Entries are suppliers, so each block, item or type is
 * built only when Forge fires the matching registry event. Items and entity types call .get() on
 * blocks inside their suppliers, which depends on the blocks being registered first. register must
 * be called once with the mod event bus to attach the registers and the creative tab listener.
 */
package com.dragonminez.champions.torneio.blocos;

import com.dragonminez.common.init.MainTabs;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registro dos blocos, itens e tipos de BlockEntity do torneio.
 * <p>
 * Todos os itens vao para a aba de blocos do mod.
 */
public final class TorneioBlocos {

    /**
     * Holder of static fields only, never instantiated.
     */
    private TorneioBlocos() {}

    /**
     * All three registers use the same mod id, so a block, its item and its entity type can share
     * a path such as "torneio_quadro".
     */
    public static final DeferredRegister<Block> BLOCOS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "dragonminez");
    public static final DeferredRegister<Item> ITENS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "dragonminez");
    public static final DeferredRegister<BlockEntityType<?>> TIPOS =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "dragonminez");

    /** Base dos blocos de madeira do torneio; os multiblocos derivam dela com {@code PushReaction.BLOCK}. */
    private static BlockBehaviour.Properties madeira() {
        // Each call builds a new Properties object. Later chained calls such as a map color then
        // change only the block that receives them. The settings are destroy time 2.0, blast
        // resistance 6.0, a fixed sound type and noOcclusion, so the game does not treat these
        // shapes as opaque full cubes.
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283825_)
                .m_60913_(2.0f, 6.0f)
                .m_60918_(SoundType.f_56736_)
                .m_60955_();
    }

    /** Os multiblocos nao podem ser empurrados por pistoes. */
    private static BlockBehaviour.Properties multibloco() {
        // Starts from madeira(), so multiblocks keep every wood setting and only add the piston
        // rule.
        return madeira().m_278166_(PushReaction.BLOCK);
    }

    /**
     * The map color chained after multibloco() replaces the one set in madeira().
     */
    public static final RegistryObject<Block> BALCAO = BLOCOS.register("torneio_balcao",
            () -> new BalcaoBloco(multibloco().m_284180_(MapColor.f_283942_)));

    public static final RegistryObject<Block> QUADRO = BLOCOS.register("torneio_quadro",
            () -> new QuadroChavesBloco(multibloco()));

    public static final RegistryObject<Block> PLACA = BLOCOS.register("torneio_placa_hall",
            () -> new PlacaHallBloco(multibloco().m_284180_(MapColor.f_283757_)));

    public static final RegistryObject<Block> CAIXA_SORTEIO = BLOCOS.register("torneio_caixa_sorteio",
            () -> new CaixaSorteioBloco(madeira()));

    /**
     * The second constructor argument is the placing, which must be 1, 2 or 3 because PodioBloco
     * indexes the height table with it minus one.
     */
    public static final RegistryObject<Block> PODIO_1 = BLOCOS.register("torneio_podio_1",
            () -> new PodioBloco(madeira().m_284180_(MapColor.f_283757_), 1));
    public static final RegistryObject<Block> PODIO_2 = BLOCOS.register("torneio_podio_2",
            () -> new PodioBloco(madeira().m_284180_(MapColor.f_283906_), 2));
    public static final RegistryObject<Block> PODIO_3 = BLOCOS.register("torneio_podio_3",
            () -> new PodioBloco(madeira().m_284180_(MapColor.f_283750_), 3));

    public static final RegistryObject<Block> ESTATUA = BLOCOS.register("torneio_estatua",
            () -> new EstatuaBloco(multibloco().m_284180_(MapColor.f_283942_)));

    public static final RegistryObject<Block> ESTANDARTE = BLOCOS.register("torneio_estandarte",
            () -> new EstandarteBloco(multibloco().m_284180_(MapColor.f_283750_)));

    /**
     * Each BlockItem resolves its block with .get() inside the supplier, which only works after
     * block registration.
     */
    public static final RegistryObject<Item> BALCAO_ITEM = ITENS.register("torneio_balcao",
            () -> new BlockItem(BALCAO.get(), new Item.Properties()));

    public static final RegistryObject<Item> QUADRO_ITEM = ITENS.register("torneio_quadro",
            () -> new BlockItem(QUADRO.get(), new Item.Properties()));

    public static final RegistryObject<Item> PLACA_ITEM = ITENS.register("torneio_placa_hall",
            () -> new BlockItem(PLACA.get(), new Item.Properties()));

    public static final RegistryObject<Item> CAIXA_SORTEIO_ITEM = ITENS.register("torneio_caixa_sorteio",
            () -> new BlockItem(CAIXA_SORTEIO.get(), new Item.Properties()));

    public static final RegistryObject<Item> PODIO_1_ITEM = ITENS.register("torneio_podio_1",
            () -> new BlockItem(PODIO_1.get(), new Item.Properties()));
    public static final RegistryObject<Item> PODIO_2_ITEM = ITENS.register("torneio_podio_2",
            () -> new BlockItem(PODIO_2.get(), new Item.Properties()));
    public static final RegistryObject<Item> PODIO_3_ITEM = ITENS.register("torneio_podio_3",
            () -> new BlockItem(PODIO_3.get(), new Item.Properties()));

    public static final RegistryObject<Item> ESTATUA_ITEM = ITENS.register("torneio_estatua",
            () -> new BlockItem(ESTATUA.get(), new Item.Properties()));

    public static final RegistryObject<Item> ESTANDARTE_ITEM = ITENS.register("torneio_estandarte",
            () -> new BlockItem(ESTANDARTE.get(), new Item.Properties()));

    /**
     * Belt item stacks to 1 and is fire resistant, and it has no block.
     */
    public static final RegistryObject<Item> CINTURAO = ITENS.register("torneio_cinturao",
            () -> new CinturaoItem(new Item.Properties().m_41487_(1).m_41486_()));

    /**
     * Only the board, the plaque and the statue have block entity types. Each is valid for its
     * single block and built with a null data fixer type.
     */
    public static final RegistryObject<BlockEntityType<QuadroChavesEntidade>> QUADRO_TIPO =
            TIPOS.register("torneio_quadro",
                    () -> BlockEntityType.Builder.m_155273_(QuadroChavesEntidade::new, QUADRO.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<PlacaHallEntidade>> PLACA_TIPO =
            TIPOS.register("torneio_placa_hall",
                    () -> BlockEntityType.Builder.m_155273_(PlacaHallEntidade::new, PLACA.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<EstatuaEntidade>> ESTATUA_TIPO =
            TIPOS.register("torneio_estatua",
                    () -> BlockEntityType.Builder.m_155273_(EstatuaEntidade::new, ESTATUA.get()).m_58966_(null));

    /** Registro dos três grupos + listener de aba. */
    public static void register(IEventBus bus) {
        // Attaching the registers to the bus is what makes the deferred entries register at all.
        BLOCOS.register(bus);
        ITENS.register(bus);
        TIPOS.register(bus);
        // Listener is added to the same bus passed in, so the creative tab event must arrive on
        // it.
        bus.addListener(TorneioBlocos::abaCriativa);
    }

    private static void abaCriativa(BuildCreativeModeTabContentsEvent evento) {
        // Every tab other than the mod's blocks tab is ignored.
        if (!MainTabs.BLOQUES_TAB.getKey().equals(evento.getTabKey())) {
            return;
        }

        // Items appear in the tab in the order of these calls.
        evento.accept(BALCAO_ITEM);
        evento.accept(QUADRO_ITEM);
        evento.accept(PLACA_ITEM);
        evento.accept(CAIXA_SORTEIO_ITEM);
        evento.accept(PODIO_1_ITEM);
        evento.accept(PODIO_2_ITEM);
        evento.accept(PODIO_3_ITEM);
        evento.accept(ESTATUA_ITEM);
        evento.accept(ESTANDARTE_ITEM);
        evento.accept(CINTURAO);
    }
}
