package com.dragonminez.champions.armas.servidor;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Registo dos tipos de entidade do Núcleo de Armas. */
public final class ArmasRegistro {
    private ArmasRegistro(){}

    /**
     * All entity types here use the "dragonminez" namespace.
     */
    public static final DeferredRegister<EntityType<?>> ENTIDADES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "dragonminez");

    /** Tipo de entidade da crescente. */
    public static final RegistryObject<EntityType<ArmasCrescente>> CRESCENTE =
            ENTIDADES.register("armas_crescente", () -> EntityType.Builder
                    .<ArmasCrescente>m_20704_(ArmasCrescente::new, MobCategory.MISC)
                    .m_20699_(0.5f, 0.5f).m_20702_(8).m_20717_(1)
                    .m_20719_().m_20716_().m_20712_("armas_crescente"));

    /**
     * volatile so the flag set at registration is visible to other threads.
     */
    private static volatile boolean registrado;

    /** Liga o registo ao bus do mod. */
    public static void registrar(IEventBus modBus){
        ENTIDADES.register(modBus);
        registrado = true;
    }

    /** Verdade depois de registado e com o tipo presente. */
    public static boolean pronto(){ return registrado && CRESCENTE.isPresent(); }
}
