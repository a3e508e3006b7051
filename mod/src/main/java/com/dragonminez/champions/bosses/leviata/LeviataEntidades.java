/*
 * Registers the boss body and its small companion as entity types on the mod event bus, then gives
 * both their attribute sets. The static type fields stay null until `registrar` runs, and
 * `atributos` reads them.
 */
package com.dragonminez.champions.bosses.leviata;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class LeviataEntidades {
    private LeviataEntidades() {}

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "leviata_fenda");
    public static final String ID_CRIA = "dragonminez:leviata_cria";

    public static EntityType<LeviataCorpoEntity> CORPO;
    public static EntityType<LeviataCriaEntity> CRIA;

    @SubscribeEvent
    public static void registrar(RegisterEvent event) {
        event.register(ForgeRegistries.Keys.ENTITY_TYPES, helper -> {
            // Box of 6 by 6, tracked by clients within 32 chunks, updated every tick, immune to
            // fire and not summonable by command.
            CORPO = EntityType.Builder.<LeviataCorpoEntity>m_20704_(LeviataCorpoEntity::new, MobCategory.MONSTER)
                    .m_20699_(LeviataCorpoEntity.LARGURA_GARGANTA, LeviataCorpoEntity.LARGURA_GARGANTA)
                    .m_20702_(32)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20698_()
                    .m_20712_(ID.toString());
            helper.register(ID, CORPO);

            // Smaller box, half the tracking range and updates every 2 ticks; unlike the body it
            // is not fire immune.
            CRIA = EntityType.Builder.<LeviataCriaEntity>m_20704_(LeviataCriaEntity::new, MobCategory.MONSTER)
                    .m_20699_(1.6f, 1.6f)
                    .m_20702_(16)
                    .m_20717_(2)
                    .m_20698_()
                    .m_20712_(ID_CRIA);
            // Builds the same id as the `ID_CRIA` string used in `m_20712_`.
            helper.register(ResourceLocation.fromNamespaceAndPath("dragonminez", "leviata_cria"), CRIA);
        });
    }

    @SubscribeEvent
    public static void atributos(EntityAttributeCreationEvent event) {
        // Only the body gets knockback resistance 1.0 added on top of the shared base attributes.
        event.put(CORPO, DBSagasEntity.createAttributes()
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22265_());
        event.put(CRIA, DBSagasEntity.createAttributes().m_22265_());
    }
}
