/*
 * Builds seven custom entity types while Forge registers entity types, keeps each in a public
 * static field and registers it under its DsIds key; a later attribute event attaches attribute
 * sets to six of them. The fields stay null until the registration callback runs, so atributos and
 * every other reader depend on registrar having run first. CHEFE and ECO are MONSTER types and get
 * the DBSagasEntity attribute set. PILAR, CRISTAL, ESFERA and GERADOR get the ObjetoDesafioEntity
 * set, and ORBE gets no attribute entry here.
 */
package com.dragonminez.champions.desafios.conteudo;

import com.dragonminez.champions.desafios.comum.DsIds;
import com.dragonminez.champions.desafios.conteudo.entidade.ChefeDesafioEntity;
import com.dragonminez.champions.desafios.conteudo.entidade.CristalBastiaoEntity;
import com.dragonminez.champions.desafios.conteudo.entidade.EcoChefeEntity;
import com.dragonminez.champions.desafios.conteudo.entidade.EsferaEscoltaEntity;
import com.dragonminez.champions.desafios.conteudo.entidade.GeradorPortalEntity;
import com.dragonminez.champions.desafios.conteudo.entidade.ObjetoDesafioEntity;
import com.dragonminez.champions.desafios.conteudo.entidade.OrbeEntity;
import com.dragonminez.champions.desafios.conteudo.entidade.PilarKiEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

public final class DsEntidades {

    /**
     * Assigned only inside the registry callback, never at class load, so these read as null
     * before entity-type registration.
     */
    public static EntityType<ChefeDesafioEntity> CHEFE;
    public static EntityType<PilarKiEntity> PILAR;
    public static EntityType<CristalBastiaoEntity> CRISTAL;
    public static EntityType<EsferaEscoltaEntity> ESFERA;
    public static EntityType<GeradorPortalEntity> GERADOR;
    public static EntityType<OrbeEntity> ORBE;
    public static EntityType<EcoChefeEntity> ECO;

    private DsEntidades() {
    }

    /**
     * Forge runs the consumer only for the event whose registry is ENTITY_TYPES, so events for
     * other registries leave the fields untouched.
     */
    static void registrar(RegisterEvent e) {
        e.register(ForgeRegistries.Keys.ENTITY_TYPES, h -> {
            CHEFE = EntityType.Builder.<ChefeDesafioEntity>m_20704_(ChefeDesafioEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.8F).m_20702_(12).m_20719_()
                    .m_20712_(DsIds.ENT_CHEFE.toString());
            PILAR = EntityType.Builder.<PilarKiEntity>m_20704_(PilarKiEntity::new, MobCategory.MISC)
                    .m_20699_(1F, 3F).m_20702_(10).m_20717_(5).m_20719_().m_20698_()
                    .m_20712_(DsIds.ENT_PILAR.toString());
            CRISTAL = EntityType.Builder.<CristalBastiaoEntity>m_20704_(CristalBastiaoEntity::new, MobCategory.MISC)
                    .m_20699_(1.4F, 3.2F).m_20702_(12).m_20717_(5).m_20719_().m_20698_()
                    .m_20712_(DsIds.ENT_CRISTAL.toString());
            ESFERA = EntityType.Builder.<EsferaEscoltaEntity>m_20704_(EsferaEscoltaEntity::new, MobCategory.MISC)
                    .m_20699_(0.8F, 0.8F).m_20702_(10).m_20717_(2).m_20719_().m_20698_()
                    .m_20712_(DsIds.ENT_ESFERA.toString());
            GERADOR = EntityType.Builder.<GeradorPortalEntity>m_20704_(GeradorPortalEntity::new, MobCategory.MISC)
                    .m_20699_(1.6F, 2.6F).m_20702_(10).m_20717_(5).m_20719_().m_20698_()
                    .m_20712_(DsIds.ENT_GERADOR.toString());
            ORBE = EntityType.Builder.<OrbeEntity>m_20704_(OrbeEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F).m_20702_(8).m_20717_(2).m_20719_().m_20698_()
                    .m_20712_(DsIds.ENT_ORBE.toString());
            ECO = EntityType.Builder.<EcoChefeEntity>m_20704_(EcoChefeEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.8F).m_20702_(12).m_20719_().m_20698_()
                    .m_20712_(DsIds.ENT_ECO.toString());
            // Registration happens only after all seven types are built, so each field holds
            // exactly the object the registry stores.
            h.register(DsIds.ENT_CHEFE, CHEFE);
            h.register(DsIds.ENT_PILAR, PILAR);
            h.register(DsIds.ENT_CRISTAL, CRISTAL);
            h.register(DsIds.ENT_ESFERA, ESFERA);
            h.register(DsIds.ENT_GERADOR, GERADOR);
            h.register(DsIds.ENT_ORBE, ORBE);
            h.register(DsIds.ENT_ECO, ECO);
        });
    }

    /**
     * Uses the fields filled by registrar, so it must run after entity-type registration; leaving
     * out ORBE means it gets no attribute map from this method.
     */
    static void atributos(EntityAttributeCreationEvent e) {
        e.put(CHEFE, DBSagasEntity.createAttributes().m_22265_());
        e.put(ECO, DBSagasEntity.createAttributes().m_22265_());
        e.put(PILAR, ObjetoDesafioEntity.atributos().m_22265_());
        e.put(CRISTAL, ObjetoDesafioEntity.atributos().m_22265_());
        e.put(ESFERA, ObjetoDesafioEntity.atributos().m_22265_());
        e.put(GERADOR, ObjetoDesafioEntity.atributos().m_22265_());
    }
}
