/*
 * Registers one entity type and one spawn egg for every FaunaEspecie constant through deferred
 * registers in the dragonminez namespace, plus one creative tab that lists every egg. The static
 * block only queues suppliers. Forge runs them when it fires the matching registry, so
 * ESPECIE_DE_TIPO and the handles in POR_ESPECIE can be used only after that point. register(bus)
 * must be called with the mod bus for any of this to happen. The attribute event then gives each
 * registered type its species' attribute set.
 */
package com.dragonminez.champions.fauna;

import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registro da fauna do Cosmos: um {@link EntityType} por {@link FaunaEspecie} e um ovo-de-geração
 * por espécie, todos numa aba criativa própria.
 * <p>
 * Cada tipo fica mapeado à sua espécie, então o spawner, o chefe e o ovo identificam a espécie
 * CONSULTANDO O TIPO ({@link #especie(EntityType)}). Os NÚMEROS (tamanho, atributos) vêm do
 * {@link FaunaEspecie}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FaunaRegistro {
    /**
     * Entries queued in these three deferred registers reach the game only after register(bus)
     * attaches them to the mod bus.
     */
    public static final DeferredRegister<EntityType<?>> TIPOS =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "dragonminez");
    public static final DeferredRegister<Item> OVOS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "dragonminez");
    public static final DeferredRegister<CreativeModeTab> ABAS =
            DeferredRegister.create(Registries.f_279569_, "dragonminez");

    /**
     * These maps must stay declared above the static block, because static initializers run in
     * text order and the loop would otherwise find them still null and fail class initialization.
     */
    private static final Map<FaunaEspecie, RegistryObject<EntityType<FaunaEntity>>> POR_ESPECIE =
            new EnumMap<>(FaunaEspecie.class);
    private static final Map<FaunaEspecie, RegistryObject<Item>> OVO = new EnumMap<>(FaunaEspecie.class);
    /** Identidade de tipo → espécie (pra item/spawner/chefe consultarem {@link #especie(EntityType)}). */
    private static final Map<EntityType<?>, FaunaEspecie> ESPECIE_DE_TIPO = new IdentityHashMap<>();

    /** Cores do ovo por espécie (fundo, ponto). */
    private static final Map<FaunaEspecie, int[]> CORES = Map.ofEntries(
            Map.entry(FaunaEspecie.PASTADOR, new int[]{8945045, 5387131}),
            Map.entry(FaunaEspecie.ESPREITADOR, new int[]{8359324, 6175881}),
            Map.entry(FaunaEspecie.SALTITANTE, new int[]{8743329, 5912451}),
            Map.entry(FaunaEspecie.CERVO_LUNAR, new int[]{11712191, 8750992}),
            Map.entry(FaunaEspecie.BESOURO, new int[]{7440527, 3687276}),
            Map.entry(FaunaEspecie.ARACNIDEO, new int[]{8095649, 5715073}),
            Map.entry(FaunaEspecie.LOUVA_LAMINA, new int[]{8815258, 5781122}),
            Map.entry(FaunaEspecie.CARANGUEJO, new int[]{8821138, 2181979}),
            Map.entry(FaunaEspecie.REPTILIANO, new int[]{8292497, 5455488}),
            Map.entry(FaunaEspecie.CABECUDO, new int[]{10590090, 6503566}),
            Map.entry(FaunaEspecie.BRUTAMONTES, new int[]{8551789, 5393732}),
            Map.entry(FaunaEspecie.INSETOIDE, new int[]{7240842, 2905192}),
            Map.entry(FaunaEspecie.PLANADOR, new int[]{9600161, 6110087}),
            Map.entry(FaunaEspecie.MORCEGO_DRAGAO, new int[]{9278611, 6504589}),
            Map.entry(FaunaEspecie.LIBELULA, new int[]{10594719, 3564932}),
            Map.entry(FaunaEspecie.MEDUSA, new int[]{9222858, 5798539}),
            Map.entry(FaunaEspecie.MANTA, new int[]{8694972, 3627641}),
            Map.entry(FaunaEspecie.OLHO_VIGIA, new int[]{8551322, 5193855}),
            Map.entry(FaunaEspecie.VERME_DAS_DUNAS, new int[]{11966057, 7556142}),
            Map.entry(FaunaEspecie.ENGUIA_CELESTE, new int[]{10002595, 3894925}),
            Map.entry(FaunaEspecie.GOSMA, new int[]{9664685, 6702736}),
            Map.entry(FaunaEspecie.FUNGOIDE, new int[]{7565477, 4400997}),
            Map.entry(FaunaEspecie.COLOSSO, new int[]{8026473, 4209974}),
            Map.entry(FaunaEspecie.GIGANTE_DE_PEDRA, new int[]{7370076, 4209974}),
            Map.entry(FaunaEspecie.AVE_TEMPESTADE, new int[]{8422574, 6175625}),
            Map.entry(FaunaEspecie.BALEIA_CELESTE, new int[]{9417147, 2776187}),
            Map.entry(FaunaEspecie.GOSMA_RAINHA, new int[]{9664174, 6899861}));

    private FaunaRegistro() {
    }

    /**
     * Call once with the mod event bus while the mod is constructed; without it none of the types,
     * eggs or the tab ever reach the registries.
     */
    public static void register(IEventBus bus) {
        TIPOS.register(bus);
        OVOS.register(bus);
        ABAS.register(bus);
    }

    static {
        // Runs at class load for every enum constant, in declaration order, and only queues
        // suppliers, so no type or item is built yet.
        for (FaunaEspecie e : FaunaEspecie.values()) {
            // Example: a species whose id is x becomes the type dragonminez:fauna_x and the item
            // dragonminez:fauna_x_spawn_egg.
            String nome = "fauna_" + e.id;
            // Agressivos são MONSTROS; os demais, CRIATURAS.
            // Tamanho por espécie; alcance de rastreio maior para os chefes.
            RegistryObject<EntityType<FaunaEntity>> tipo = TIPOS.register(nome, () -> {
                EntityType<FaunaEntity> t = EntityType.Builder
                        .<FaunaEntity>m_20704_(FaunaEntity::new,
                                e.temperamento == FaunaEspecie.Temperamento.AGRESSIVO
                                        ? MobCategory.MONSTER : MobCategory.CREATURE)
                        .m_20699_(e.largura, e.altura)
                        .m_20702_(e.chefe ? 16 : 10)
                        // Constrói com a id completa do tipo.
                        .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", nome).toString());
                // The reverse lookup is filled only when the registry invokes this supplier, so
                // especie() answers GOSMA for every type until then; keys are compared by
                // reference, so only this exact instance matches.
                ESPECIE_DE_TIPO.put(t, e);
                return t;
            });
            // Stores the lazy handle rather than the type; tipo() resolves it later.
            POR_ESPECIE.put(e, tipo);

            // Species absent from CORES get this default pair; CORES comes from Map.ofEntries,
            // which rejects a duplicated key at class initialization, so each species may appear
            // there only once.
            int[] cor = CORES.getOrDefault(e, new int[]{9079434, 4868682});
            // The egg is given the lazy handle rather than a built type, so constructing the item
            // does not require the entity type to exist yet.
            OVO.put(e, OVOS.register(nome + "_spawn_egg",
                    () -> new ForgeSpawnEggItem(tipo, cor[0], cor[1], new Item.Properties())));
        }
    }

    /**
     * Declared after the static block, but the icon and the listing read OVO only when the tab is
     * actually built, by which point every egg has been queued.
     */
    public static final RegistryObject<CreativeModeTab> ABA = ABAS.register("dragonminez_fauna_tab",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.dragonminez.fauna"))
                    .m_257737_(() -> new ItemStack(OVO.get(FaunaEspecie.COLOSSO).get()))
                    .m_257501_((params, saida) -> {
                        // One egg per species in enum order; OVO has an entry for each constant
                        // because the static block fills it for all of them.
                        for (FaunaEspecie e : FaunaEspecie.values()) {
                            saida.m_246326_(OVO.get(e).get());
                        }
                    })
                    .m_257652_());

    /**
     * Resolves the deferred handle, so it works only after the entity registry has fired;
     * RegistryObject.get throws before that.
     */
    public static EntityType<FaunaEntity> tipo(FaunaEspecie especie) {
        return POR_ESPECIE.get(especie).get();
    }

    /**
     * Returns the live internal map, not a copy, so a caller that changes it also changes what
     * tipo() and atributos see.
     */
    public static Map<FaunaEspecie, RegistryObject<EntityType<FaunaEntity>>> tipos() {
        return POR_ESPECIE;
    }

    /** A espécie de um TIPO de entidade (fallback {@code GOSMA} para tipo desconhecido). */
    public static FaunaEspecie especie(EntityType<?> tipo) {
        // An unknown type, including any type queried before the registry filled ESPECIE_DE_TIPO,
        // yields GOSMA instead of null.
        return ESPECIE_DE_TIPO.getOrDefault(tipo, FaunaEspecie.GOSMA);
    }

    /**
     * Handled on the mod bus after entity types exist, so tipo.get() resolves here; each
     * registered type receives its own attribute set built from FaunaEntity.atributos for its
     * species.
     */
    @SubscribeEvent
    public static void atributos(EntityAttributeCreationEvent ev) {
        // Um CONJUNTO de atributos por espécie, com os números dela.
        POR_ESPECIE.forEach((e, tipo) -> ev.put(tipo.get(), FaunaEntity.atributos(e).m_22265_()));
    }
}
