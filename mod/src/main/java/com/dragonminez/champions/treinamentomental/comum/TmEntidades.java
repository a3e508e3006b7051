/*
 * On the mod event bus, registers four entity types when the entity-type registry event fires and
 * stores each in a public static field. It then supplies an attribute set for each of them. The
 * fields stay null until registrar has run, so atributos and any other reader rely on registration
 * coming first. Each TmIds id serves both as the builder's string and as the registry key, so the
 * two stay in step.
 */
package com.dragonminez.champions.treinamentomental.comum;

import com.dragonminez.champions.treinamentomental.comum.entidade.AlvoMentalEntity;
import com.dragonminez.champions.treinamentomental.comum.entidade.CorpoMentalEntity;
import com.dragonminez.champions.treinamentomental.comum.entidade.MenteGiganteEntity;
import com.dragonminez.champions.treinamentomental.comum.entidade.MenteVilaoEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Registra os quatro tipos de entidade do treino e os seus atributos.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TmEntidades {

    /**
     * Assigned only inside the ENTITY_TYPES callback and null before it runs.
     */
    public static EntityType<CorpoMentalEntity> CORPO;
    public static EntityType<MenteVilaoEntity> VILAO;
    public static EntityType<MenteGiganteEntity> GIGANTE;
    public static EntityType<AlvoMentalEntity> ALVO;

    private TmEntidades() {}

    @SubscribeEvent
    public static void registrar(RegisterEvent e) {
        // RegisterEvent fires once per registry, and this callback runs only for the entity-type
        // key.
        e.register(ForgeRegistries.Keys.ENTITY_TYPES, helper -> {
            // Only CORPO and ALVO call m_20717_ (with 5 and 2) and m_20698_. VILAO and GIGANTE
            // skip both.
            CORPO = EntityType.Builder.m_20704_(CorpoMentalEntity::new, MobCategory.MISC)
                    .m_20699_(0.6F, 1.2F)
                    .m_20702_(10)
                    .m_20717_(5)
                    .m_20719_()
                    .m_20698_()
                    .m_20712_(TmIds.CORPO.toString());

            VILAO = EntityType.Builder.m_20704_(MenteVilaoEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.8F)
                    .m_20702_(10)
                    .m_20719_()
                    .m_20712_(TmIds.VILAO.toString());

            // GIGANTE passes 16 to m_20702_, where the other three pass 10.
            GIGANTE = EntityType.Builder.m_20704_(MenteGiganteEntity::new, MobCategory.MONSTER)
                    .m_20699_(6.5F, 10.0F)
                    .m_20702_(16)
                    .m_20719_()
                    .m_20712_(TmIds.GIGANTE.toString());

            ALVO = EntityType.Builder.m_20704_(AlvoMentalEntity::new, MobCategory.MISC)
                    .m_20699_(1.2F, 1.2F)
                    .m_20702_(10)
                    .m_20717_(2)
                    .m_20719_()
                    .m_20698_()
                    .m_20712_(TmIds.ALVO.toString());

            // Registration happens after all four types are built, under the same ids given to the
            // builders above.
            helper.register(TmIds.CORPO, CORPO);
            helper.register(TmIds.VILAO, VILAO);
            helper.register(TmIds.GIGANTE, GIGANTE);
            helper.register(TmIds.ALVO, ALVO);
        });
    }

    /**
     * Uses the fields set in registrar, so put would receive null if that callback had not run
     * yet.
     */
    @SubscribeEvent
    public static void atributos(EntityAttributeCreationEvent e) {
        e.put(CORPO, CorpoMentalEntity.atributos().m_22265_());
        // vilão e gigante usam os atributos das entidades da saga
        e.put(VILAO, DBSagasEntity.createAttributes().m_22265_());
        // The attribute builder is created and built again here rather than reused from VILAO's
        // line, so each type gets its own result.
        e.put(GIGANTE, DBSagasEntity.createAttributes().m_22265_());
        e.put(ALVO, AlvoMentalEntity.atributos().m_22265_());
    }
}
