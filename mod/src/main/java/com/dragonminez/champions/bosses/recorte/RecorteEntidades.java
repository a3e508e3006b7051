/*
 * Registers two entity types on the mod event bus, recorte for the body and recorte_boneco for the
 * doll, then gives each one an attribute set. The two handlers share the static fields CORPO and
 * BONECO. Forge fires RegisterEvent before EntityAttributeCreationEvent, so atributos reads types
 * that registrar has already filled. Both attribute sets start from DBSagasEntity.createAttributes
 * and differ in one overridden attribute: 1.0 for the body and 0.0 for the doll.
 */
package com.dragonminez.champions.bosses.recorte;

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
public final class RecorteEntidades {

    private RecorteEntidades() {}

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "recorte");

    /**
     * Null until registrar runs. It is not final because it is assigned inside the registry
     * callback.
     */
    public static EntityType<RecorteCorpoEntity> CORPO;

    public static final ResourceLocation ID_BONECO =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "recorte_boneco");

    public static EntityType<RecorteBonecoEntity> BONECO;

    @SubscribeEvent
    public static void registrar(RegisterEvent evento) {
        // The callback is keyed to ENTITY_TYPES, so its body runs only for the entity type
        // registry.
        evento.register(ForgeRegistries.Keys.ENTITY_TYPES, helper -> {
            // Each type is stored in its static field before helper.register. The builder's final
            // call gets the same id string that the type is then registered under.
            CORPO = EntityType.Builder
                    .<RecorteCorpoEntity>m_20704_(RecorteCorpoEntity::new, MobCategory.MONSTER)
                    .m_20699_(8.0F, 44.0F)
                    .m_20702_(32)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20698_()
                    .m_20712_(ID.toString());
            helper.register(ID, CORPO);

            BONECO = EntityType.Builder
                    .<RecorteBonecoEntity>m_20704_(RecorteBonecoEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 1.7F)
                    .m_20702_(10)
                    .m_20698_()
                    .m_20712_(ID_BONECO.toString());
            helper.register(ID_BONECO, BONECO);
        });
    }

    @SubscribeEvent
    public static void atributos(EntityAttributeCreationEvent evento) {
        // Both put calls depend on CORPO and BONECO being non-null at this point. If registration
        // had not run, the map would get null keys.
        evento.put(CORPO, DBSagasEntity.createAttributes()
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22265_());

        evento.put(BONECO, DBSagasEntity.createAttributes()
                .m_22268_(Attributes.f_22278_, 0.0D)
                .m_22265_());
    }
}
