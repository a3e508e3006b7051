package com.dragonminez.champions.fauna.espaco;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Tipos de entidade da fauna: um tipo por espécie com entidade, mais o ponto fraco.
 * Registrados pelo barramento do mod, com os atributos de cada tipo.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FaunaEspacoEntidades {
    private FaunaEspacoEntidades() {}

    /**
     * Os nomes literais aceitos no registro. Todo {@link EspecieDef#tipoId()} de espécie
     * com entidade precisa estar nesta lista.
     */
    public static final List<String> NOMES = List.of(
            "fauna_espaco_mo", "fauna_espaco_carpideira", "fauna_espaco_odre", "fauna_espaco_remador",
            "fauna_espaco_geodonte", "fauna_espaco_fiandeira", "fauna_espaco_talha_cometa",
            "fauna_espaco_vidraceiro", "fauna_espaco_ermitao", "fauna_espaco_mae_tear",
            "fauna_espaco_arado", "fauna_espaco_fornalha", "fauna_espaco_engodo",
            "fauna_espaco_remador_filhote");

    public static final String NOME_PONTO_FRACO = "fauna_espaco_ponto_fraco";

    /**
     * Filled only in registrar, in the order of Especies.comEntidade(). Empty until entity types
     * are registered.
     */
    private static final Map<String, EntityType<Mob>> POR_ESPECIE = new LinkedHashMap<>();
    /**
     * Compared by reference: each registered EntityType is a single instance.
     */
    private static final Map<EntityType<?>, EspecieDef> ESPECIE_DE = new IdentityHashMap<>();
    private static volatile EntityType<LivingEntity> pontoFraco;

    /** Registra os tipos de entidade da fauna e o do ponto fraco. */
    @SubscribeEvent
    public static void registrar(RegisterEvent ev) {
        // RegisterEvent fires once per registry. Every other registry is ignored.
        if (!ev.getRegistryKey().equals(ForgeRegistries.Keys.ENTITY_TYPES)) return;
        ev.register(ForgeRegistries.Keys.ENTITY_TYPES, ajudante -> {
            // só os com entidade entram no loop automático
            for (EspecieDef d : Especies.comEntidade()) {
                String nome = d.tipoId();
                // nome fora da lista é erro de definição: falha no registro
                if (!NOMES.contains(nome))
                    throw new IllegalStateException("[FaunaEspaco] tipo sem nome literal: " + nome);
                EntityType<Mob> tipo = EntityType.Builder.<Mob>m_20704_(
                        (t, nivel) -> FaunaEspaco.criar(t, nivel, d), MobCategory.MISC)
                        .m_20699_(d.nucleoLargura(), d.nucleoAltura())
                        // alcance de rastreio conforme o porte
                        .m_20702_(alcanceChunks(d.porte()))
                        // passivo sincroniza a cada 2 ticks, os demais a cada tick
                        .m_20717_(d.porte() == Porte.PASSIVO ? 2 : 1)
                        .m_20716_().m_20698_().m_20719_()
                        .m_20712_("dragonminez:" + nome);
                ajudante.register(ResourceLocation.fromNamespaceAndPath("dragonminez", nome), tipo);
                // Maps are written only after register succeeds for the type.
                POR_ESPECIE.put(d.id(), tipo);
                ESPECIE_DE.put(tipo, d);
            }
            EntityType<LivingEntity> pf = EntityType.Builder.<LivingEntity>m_20704_(
                    (t, nivel) -> FaunaEspaco.criarPontoFraco(t, nivel), MobCategory.MISC)
                    .m_20699_(2.5f, 2.5f).m_20702_(4).m_20716_().m_20698_().m_20719_()
                    .m_20712_("dragonminez:" + NOME_PONTO_FRACO);
            ajudante.register(ResourceLocation.fromNamespaceAndPath("dragonminez", NOME_PONTO_FRACO), pf);
            // Stays null until registration runs. Callers check for null.
            pontoFraco = pf;
        });
    }

    /** Todo tipo vivo precisa de atributos registrados. */
    @SubscribeEvent
    public static void aoCriarAtributos(EntityAttributeCreationEvent ev) {
        // Fires after registration, so POR_ESPECIE is already filled. A type without attributes
        // here would have none.
        POR_ESPECIE.forEach((id, tipo) -> ev.put(tipo, atributos(Especies.porId(id)).m_22265_()));
        // The ponto fraco gets the same builder with no species.
        if (pontoFraco != null) ev.put(pontoFraco, atributos(null).m_22265_());
    }

    public static AttributeSupplier.Builder atributos(EspecieDef d) {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22280_, 0.4)
                .m_22268_(Attributes.f_22281_, 1.0)
                .m_22268_(Attributes.f_22283_, 4.0)
                .m_22268_(Attributes.f_22277_, 64.0)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22284_, 0.0);
    }

    /** Alcance de rastreio do tipo, em chunks, conforme o porte. */
    static int alcanceChunks(Porte p) {
        // GRANDE and PASSIVO both track at 32 chunks. Any other porte falls to 4, the same as the
        // ponto fraco.
        return switch (p) {
            case GRANDE -> 32;
            case MEDIA -> 10;
            case PEQUENA -> 6;
            case PASSIVO -> 32;
            default -> 4;
        };
    }

    public static EntityType<Mob> tipo(EspecieDef d) { return d == null ? null : POR_ESPECIE.get(d.id()); }
    public static EntityType<Mob> tipo(String especieId) { return especieId == null ? null : POR_ESPECIE.get(especieId); }
    public static EntityType<LivingEntity> pontoFraco() { return pontoFraco; }
    public static EspecieDef especie(EntityType<?> tipo) { return tipo == null ? null : ESPECIE_DE.get(tipo); }
    /**
     * The ponto fraco is not in ESPECIE_DE, so this returns false for it.
     */
    public static boolean ehFauna(Entity e) { return e != null && ESPECIE_DE.containsKey(e.m_6095_()); }
    /**
     * Read-only but live: it reflects later registrations.
     */
    public static Map<String, EntityType<Mob>> tipos() { return Collections.unmodifiableMap(POR_ESPECIE); }
}
