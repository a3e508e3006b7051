/*
 * Creates and registers the two rift entity types, the guardian sphere and the debris, on the mod
 * event bus, then supplies their attributes. The registration event has to run first: it is the
 * only code that fills the static ESFERA and DESTROCO fields, and the attribute handler reads
 * them.
 */
package com.dragonminez.champions.desafios.tematicas.rift;

import com.dragonminez.champions.desafios.comum.DsIds;
import com.dragonminez.champions.desafios.conteudo.entidade.ObjetoDesafioEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RiftEntidades {

    private RiftEntidades() {
    }

    public static final ResourceLocation ID_ESFERA = DsIds.id("ds_esfera_guardiao");
    public static final ResourceLocation ID_DESTROCO = DsIds.id("ds_destroco");

    /**
     * Stay null until the registration callback runs; other code reading them earlier sees null.
     */
    public static EntityType<EsferaGuardiaoEntity> ESFERA;
    public static EntityType<DestrocoEntity> DESTROCO;

    @SubscribeEvent
    public static void registrar(RegisterEvent event) {
        event.register(ForgeRegistries.Keys.ENTITY_TYPES, helper -> {
            // Both types use MobCategory.MISC and are built with the same chain of builder calls;
            // only the size arguments and one numeric argument differ between the two.
            ESFERA = EntityType.Builder.<EsferaGuardiaoEntity>m_20704_(EsferaGuardiaoEntity::new, MobCategory.MISC)
                    .m_20699_(0.8f, 0.8f)
                    .m_20702_(10).m_20717_(2).m_20719_().m_20698_()
                    .m_20712_(ID_ESFERA.toString());
            DESTROCO = EntityType.Builder.<DestrocoEntity>m_20704_(DestrocoEntity::new, MobCategory.MISC)
                    .m_20699_(1.2f, 1.2f)
                    .m_20702_(10).m_20717_(1).m_20719_().m_20698_()
                    .m_20712_(ID_DESTROCO.toString());
            // Registered under the same ids passed to the builder, so the registry key and the
            // builder name match.
            helper.register(ID_ESFERA, ESFERA);
            helper.register(ID_DESTROCO, DESTROCO);
        });
    }

    @SubscribeEvent
    public static void atributos(EntityAttributeCreationEvent event) {
        // Null checks skip a type whose registration callback has not assigned it, instead of
        // passing null to event.put.
        if (ESFERA != null) {
            // Both types share one attribute set from ObjetoDesafioEntity.
            event.put(ESFERA, ObjetoDesafioEntity.atributos().m_22265_());
        }
        if (DESTROCO != null) {
            event.put(DESTROCO, ObjetoDesafioEntity.atributos().m_22265_());
        }
    }
}
