package com.dragonminez.common.init;

import com.dragonminez.Reference;
import com.dragonminez.champions.combat.DashClashFxEntity;
import com.dragonminez.champions.duel.DuelFxEntity;
import com.dragonminez.champions.fusion.FusionFxEntity;
import com.dragonminez.champions.npc.ChampionsNpcFighterEntity;
import com.dragonminez.champions.npc.beerus.BeerusEntity;
import com.dragonminez.champions.npc.whis.WhisEntity;
import com.dragonminez.champions.prestige.PrestigeFxEntity;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.PunchMachineEntity;
import com.dragonminez.common.init.entities.ShadowDummyEntity;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.init.entities.animal.NamekFrogEntity;
import com.dragonminez.common.init.entities.animal.NamekFrogGinyuEntity;
import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.dragonminez.common.init.entities.ki.KiBarrierEntity;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.ki.KiDiskEntity;
import com.dragonminez.common.init.entities.ki.KiExplosionEntity;
import com.dragonminez.common.init.entities.ki.KiExplosionVisualEntity;
import com.dragonminez.common.init.entities.ki.KiLaserEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.dragonminez.common.init.entities.ki.SPDragonFistEntity;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.init.entities.sagas.SagaFriezaSoldier01Entity;
import com.dragonminez.common.init.entities.sagas.SagaFriezaSoldier02Entity;
import com.dragonminez.common.init.entities.sagas.SagaGinyuForcesEntity;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's entity types: fighters, masters, quest NPCs, dragons, animals, ki projectiles and
 * effect entities. register() also gives every living type here, and every Daima saga type, its
 * attributes when the attribute event fires.
 */
public final class MainEntities {
    /**
     * Must stay declared above every field that registers into it, because static initializers run
     * top to bottom. DeferredRegister rejects a name registered twice, so no id in NAMED_SAGAS,
     * and no "master_" name built by NAMED_MASTERS, may repeat an id given to a single field such
     * as master_whis. Each builder repeats Reference.MOD_ID with its registry name, e.g.
     * "shadow_dummy" gives the string MOD_ID + ":shadow_dummy".
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, Reference.MOD_ID);

    /**
     * Despite having its own class, this type gets the DBSagasEntity attribute set in
     * registerAttributes, not one from ChampionsNpcFighterEntity.
     */
    public static final RegistryObject<EntityType<ChampionsNpcFighterEntity>> CHAMPIONS_NPC_FIGHTER = ENTITY_TYPES.register("champions_npc_fighter",
            () -> EntityType.Builder.<ChampionsNpcFighterEntity>m_20704_(ChampionsNpcFighterEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.8F)
                    .m_20712_(Reference.MOD_ID + ":champions_npc_fighter"));

    /**
     * Like the fighter above, the dummy is a MONSTER that registerAttributes gives the
     * DBSagasEntity attribute set.
     */
    public static final RegistryObject<EntityType<ShadowDummyEntity>> SHADOW_DUMMY = ENTITY_TYPES.register("shadow_dummy",
            () -> EntityType.Builder.<ShadowDummyEntity>m_20704_(ShadowDummyEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.8F)
                    .m_20712_(Reference.MOD_ID + ":shadow_dummy"));

    /**
     * SAGA_SHIN and SAGA_KID_GOKU both construct a plain DBSagasEntity; only their EntityType,
     * with its id and float pair (0.6F and 1.6F here, 0.5F and 1.3F for SAGA_KID_GOKU), sets them
     * apart.
     */
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_SHIN = ENTITY_TYPES.register("saga_shin",
            () -> EntityType.Builder.<DBSagasEntity>m_20704_(DBSagasEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.6F)
                    .m_20712_(Reference.MOD_ID + ":saga_shin"));

    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_KID_GOKU = ENTITY_TYPES.register("saga_kid_goku",
            () -> EntityType.Builder.<DBSagasEntity>m_20704_(DBSagasEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.5F, 1.3F)
                    .m_20712_(Reference.MOD_ID + ":saga_kid_goku"));

    /**
     * The constructor comes from the nested SagaGinyuEntity class, but the attribute set
     * registered for it is the DBSagasEntity one.
     */
    public static final RegistryObject<EntityType<SagaGinyuForcesEntity.SagaGinyuEntity>> SAGA_GINYU = ENTITY_TYPES.register("saga_ginyu",
            () -> EntityType.Builder.<SagaGinyuForcesEntity.SagaGinyuEntity>m_20704_(SagaGinyuForcesEntity.SagaGinyuEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.9F)
                    .m_20712_(Reference.MOD_ID + ":saga_ginyu"));

    /**
     * The empty braces make each spawned entity an instance of an anonymous subclass of
     * WhisEntity, so an exact getClass() == WhisEntity.class test does not match it while
     * instanceof does; registerAttributes gives it the MastersEntity attribute set.
     */
    public static final RegistryObject<EntityType<WhisEntity>> MASTER_WHIS = ENTITY_TYPES.register("master_whis",
            () -> EntityType.Builder.<WhisEntity>m_20704_((type, level) -> new WhisEntity(type, level) {
                    }, MobCategory.CREATURE)
                    .m_20699_(0.6F, 2.0F)
                    .m_20712_(Reference.MOD_ID + ":master_whis"));

    /**
     * Built from a plain method reference, unlike MASTER_WHIS, yet also given the MastersEntity
     * attribute set in registerAttributes.
     */
    public static final RegistryObject<EntityType<BeerusEntity>> MASTER_BEERUS = ENTITY_TYPES.register("master_beerus",
            () -> EntityType.Builder.<BeerusEntity>m_20704_(BeerusEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.9F)
                    .m_20712_(Reference.MOD_ID + ":master_beerus"));

    /**
     * Gets its attributes from QuestNPCEntity's own createAttributes.
     */
    public static final RegistryObject<EntityType<QuestNPCEntity>> QUEST_NPC = ENTITY_TYPES.register("quest_npc",
            () -> EntityType.Builder.<QuestNPCEntity>m_20704_(QuestNPCEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.8F)
                    .m_20712_(Reference.MOD_ID + ":quest_npc"));

    /**
     * Registered as MISC, yet registerAttributes still gives it PunchMachineEntity's attribute
     * set.
     */
    public static final RegistryObject<EntityType<PunchMachineEntity>> PUNCH_MACHINE = ENTITY_TYPES.register("punch_machine",
            () -> EntityType.Builder.<PunchMachineEntity>m_20704_(PunchMachineEntity::new, MobCategory.MISC)
                    .m_20699_(0.9F, 1.9F)
                    .m_20712_(Reference.MOD_ID + ":punch_machine"));

    /**
     * SHENRON and PORUNGA share DragonWishEntity and its attribute set; the third constructor
     * argument, equal to each registry id, is what the entity itself receives to tell them apart,
     * e.g. spawning PORUNGA runs new DragonWishEntity(type, level, "porunga").
     */
    public static final RegistryObject<EntityType<DragonWishEntity>> SHENRON = ENTITY_TYPES.register("shenron",
            () -> EntityType.Builder.<DragonWishEntity>m_20704_((type, level) -> new DragonWishEntity(type, level, "shenron"), MobCategory.CREATURE)
                    .m_20699_(4.0F, 12.0F)
                    .m_20712_(Reference.MOD_ID + ":shenron"));

    /**
     * Same class, attribute set and float pair as SHENRON; only the id and the string "porunga"
     * differ.
     */
    public static final RegistryObject<EntityType<DragonWishEntity>> PORUNGA = ENTITY_TYPES.register("porunga",
            () -> EntityType.Builder.<DragonWishEntity>m_20704_((type, level) -> new DragonWishEntity(type, level, "porunga"), MobCategory.CREATURE)
                    .m_20699_(4.0F, 12.0F)
                    .m_20712_(Reference.MOD_ID + ":porunga"));

    /**
     * NAMEK_FROG and NAMEK_FROG_GINYU have separate classes, but registerAttributes gives both
     * NamekFrogEntity's attribute set.
     */
    public static final RegistryObject<EntityType<NamekFrogEntity>> NAMEK_FROG = ENTITY_TYPES.register("namek_frog",
            () -> EntityType.Builder.<NamekFrogEntity>m_20704_(NamekFrogEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.5F, 0.4F)
                    .m_20712_(Reference.MOD_ID + ":namek_frog"));

    public static final RegistryObject<EntityType<NamekFrogGinyuEntity>> NAMEK_FROG_GINYU = ENTITY_TYPES.register("namek_frog_ginyu",
            () -> EntityType.Builder.<NamekFrogGinyuEntity>m_20704_(NamekFrogGinyuEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.5F, 0.4F)
                    .m_20712_(Reference.MOD_ID + ":namek_frog_ginyu"));

    /**
     * Its attribute entry is the one put in registerAttributes without a trailing m_22265_ call.
     */
    public static final RegistryObject<EntityType<SpacePodEntity>> SPACE_POD = ENTITY_TYPES.register("space_pod",
            () -> EntityType.Builder.<SpacePodEntity>m_20704_(SpacePodEntity::new, MobCategory.MISC)
                    .m_20699_(1.5F, 1.8F)
                    .m_20712_(Reference.MOD_ID + ":space_pod"));

    /**
     * From here through SP_DRAGON_FIST the ki types are MISC and none gets an entry in
     * registerAttributes; a type whose class needs attributes would need a put there as well.
     */
    public static final RegistryObject<EntityType<KiBlastEntity>> KI_BLAST = ENTITY_TYPES.register("ki_blast",
            () -> EntityType.Builder.<KiBlastEntity>m_20704_(KiBlastEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F)
                    .m_20712_(Reference.MOD_ID + ":ki_blast"));

    public static final RegistryObject<EntityType<KiWaveEntity>> KI_WAVE = ENTITY_TYPES.register("ki_wave",
            () -> EntityType.Builder.<KiWaveEntity>m_20704_(KiWaveEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F)
                    .m_20712_(Reference.MOD_ID + ":ki_wave"));

    public static final RegistryObject<EntityType<KiLaserEntity>> KI_LASER = ENTITY_TYPES.register("ki_laser",
            () -> EntityType.Builder.<KiLaserEntity>m_20704_(KiLaserEntity::new, MobCategory.MISC)
                    .m_20699_(0.3F, 0.3F)
                    .m_20712_(Reference.MOD_ID + ":ki_laser"));

    public static final RegistryObject<EntityType<KiDiskEntity>> KI_DISC = ENTITY_TYPES.register("ki_disc",
            () -> EntityType.Builder.<KiDiskEntity>m_20704_(KiDiskEntity::new, MobCategory.MISC)
                    .m_20699_(0.8F, 0.2F)
                    .m_20712_(Reference.MOD_ID + ":ki_disc"));

    public static final RegistryObject<EntityType<KiBarrierEntity>> KI_BARRIER = ENTITY_TYPES.register("ki_barrier",
            () -> EntityType.Builder.<KiBarrierEntity>m_20704_(KiBarrierEntity::new, MobCategory.MISC)
                    .m_20699_(2.0F, 2.0F)
                    .m_20712_(Reference.MOD_ID + ":ki_barrier"));

    public static final RegistryObject<EntityType<KiExplosionEntity>> KI_EXPLOSION = ENTITY_TYPES.register("ki_explosion",
            () -> EntityType.Builder.<KiExplosionEntity>m_20704_(KiExplosionEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F)
                    .m_20712_(Reference.MOD_ID + ":ki_explosion"));

    public static final RegistryObject<EntityType<KiExplosionVisualEntity>> KI_EXPLOSION_VISUAL = ENTITY_TYPES.register("ki_explosion_visual",
            () -> EntityType.Builder.<KiExplosionVisualEntity>m_20704_(KiExplosionVisualEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F)
                    .m_20712_(Reference.MOD_ID + ":ki_explosion_visual"));

    public static final RegistryObject<EntityType<SPDragonFistEntity>> SP_DRAGON_FIST = ENTITY_TYPES.register("sp_dragon_fist",
            () -> EntityType.Builder.<SPDragonFistEntity>m_20704_(SPDragonFistEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F)
                    .m_20712_(Reference.MOD_ID + ":sp_dragon_fist"));

    /**
     * The four effect types share the 0.5F float pair and, like the ki types, get no attribute
     * entry.
     */
    public static final RegistryObject<EntityType<DashClashFxEntity>> DASH_CLASH_FX = ENTITY_TYPES.register("dash_clash_fx",
            () -> EntityType.Builder.<DashClashFxEntity>m_20704_(DashClashFxEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F)
                    .m_20712_(Reference.MOD_ID + ":dash_clash_fx"));

    public static final RegistryObject<EntityType<DuelFxEntity>> DUEL_FX = ENTITY_TYPES.register("duel_fx",
            () -> EntityType.Builder.<DuelFxEntity>m_20704_(DuelFxEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F)
                    .m_20712_(Reference.MOD_ID + ":duel_fx"));

    public static final RegistryObject<EntityType<FusionFxEntity>> FUSION_FX = ENTITY_TYPES.register("fusion_fx",
            () -> EntityType.Builder.<FusionFxEntity>m_20704_(FusionFxEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F)
                    .m_20712_(Reference.MOD_ID + ":fusion_fx"));

    public static final RegistryObject<EntityType<PrestigeFxEntity>> PRESTIGE_FX = ENTITY_TYPES.register("prestige_fx",
            () -> EntityType.Builder.<PrestigeFxEntity>m_20704_(PrestigeFxEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F)
                    .m_20712_(Reference.MOD_ID + ":prestige_fx"));

    /** Saga fighters with no class of their own that invasions, patrols, quests, bosses and scenes name by id. */
    public static final List<RegistryObject<EntityType<DBSagasEntity>>> NAMED_SAGAS = Stream.of(
            "saga_a13", "saga_a17", "saga_a18", "saga_a19", "saga_bojack_fp", "saga_broly_lssj",
            "saga_bulma", "saga_burter", "saga_cell_jr", "saga_cell_perfect", "saga_cell_superperfect", "saga_cooler",
            "saga_cooler_5ta", "saga_cui", "saga_dabura", "saga_dodoria", "saga_dore", "saga_evilbuu", "saga_frieza_base",
            "saga_frieza_fp", "saga_frieza_second", "saga_frieza_third", "saga_friezasoldier03", "saga_garlick_jr_transformed", "saga_general_black_robot", "saga_goku_end_base", "saga_goku_end_ssj2",
            "saga_goku_end_ssj3", "saga_goten", "saga_gotenks_ssj3", "saga_guldo", "saga_invisible_man", "saga_jackie_chun",
            "saga_jeice", "saga_kid_trunks", "saga_mai_robot", "saga_metal_cooler_core", "saga_morosoldier", "saga_nappa",
            "saga_neiz", "saga_ozaruvegeta", "saga_paragus", "saga_piccolo", "saga_piccolo_daimao_young", "saga_pilaf_robot",
            "saga_pilaf_robot_fused", "saga_raditz", "saga_recoome", "saga_saibaman1", "saga_saibaman2", "saga_saibaman3",
            "saga_saibaman4", "saga_saibaman5", "saga_saibaman6", "saga_salza", "saga_shu_robot", "saga_slug_giant",
            "saga_super_a13", "saga_super_hirudegarn", "saga_super_janemba", "saga_superbuu", "saga_turles", "saga_vegeta_end_base",
            "saga_vegeta_end_ssj2", "saga_yakon", "saga_zarbon", "saga_zarbont1", "red_ribbon_soldier", "robot1",
            "robot2", "robot3")
            .map(id -> ENTITY_TYPES.register(id, () -> EntityType.Builder.<DBSagasEntity>m_20704_(DBSagasEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.8F).m_20712_(Reference.MOD_ID + ":" + id))).toList();

    /**
     * SAGA_FRIEZASOLDIER01 and 02 have their own classes and attribute sets, while
     * saga_friezasoldier03 is in NAMED_SAGAS as a plain DBSagasEntity.
     */
    public static final RegistryObject<EntityType<SagaFriezaSoldier01Entity>> SAGA_FRIEZASOLDIER01 = ENTITY_TYPES.register("saga_friezasoldier01",
            () -> EntityType.Builder.<SagaFriezaSoldier01Entity>m_20704_(SagaFriezaSoldier01Entity::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.8F)
                    .m_20712_(Reference.MOD_ID + ":saga_friezasoldier01"));

    public static final RegistryObject<EntityType<SagaFriezaSoldier02Entity>> SAGA_FRIEZASOLDIER02 = ENTITY_TYPES.register("saga_friezasoldier02",
            () -> EntityType.Builder.<SagaFriezaSoldier02Entity>m_20704_(SagaFriezaSoldier02Entity::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.8F)
                    .m_20712_(Reference.MOD_ID + ":saga_friezasoldier02"));

    /** Masters the code names by id (Popo of the hair studio, the trial's King Kai, ...), each named after its id. */
    public static final List<RegistryObject<EntityType<MastersEntity>>> NAMED_MASTERS = Stream.of(
            "popo", "kaiosama", "oldkai", "goku", "roshi", "uranai_earth")
            .map(name -> ENTITY_TYPES.register("master_" + name, () -> EntityType.Builder.<MastersEntity>m_20704_(
                    (type, level) -> new MastersEntity(type, level) { { masterName = name; } }, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.8F).m_20712_(Reference.MOD_ID + ":master_" + name))).toList();

    private MainEntities() {
    }

    /**
     * Expects the mod event bus. By the time this body runs, class initialization has queued every
     * entry, the two lists included, so ENTITY_TYPES is complete when it is attached.
     */
    public static void register(IEventBus modEventBus) {
        // From here DeferredRegister creates each EntityType by running its supplier when the
        // entity registry event fires.
        ENTITY_TYPES.register(modEventBus);
        // The attribute creation event fires on the mod bus after entity registration, so the
        // get() calls inside registerAttributes find populated RegistryObjects; without this
        // listener the living types here would have no attribute sets.
        modEventBus.addListener(MainEntities::registerAttributes);
    }

    /**
     * Each line calls a createAttributes method afresh rather than reusing one result. get() on a
     * RegistryObject whose entry is not present throws, so every register read here,
     * MainSagaDaimaEntities' included, has to be attached to the bus before this event fires.
     */
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        event.put(CHAMPIONS_NPC_FIGHTER.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SHADOW_DUMMY.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_SHIN.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_KID_GOKU.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_GINYU.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(MASTER_WHIS.get(), MastersEntity.createAttributes().m_22265_());
        event.put(MASTER_BEERUS.get(), MastersEntity.createAttributes().m_22265_());
        event.put(QUEST_NPC.get(), QuestNPCEntity.createAttributes().m_22265_());
        event.put(PUNCH_MACHINE.get(), PunchMachineEntity.createAttributes().m_22265_());
        event.put(SHENRON.get(), DragonWishEntity.createAttributes().m_22265_());
        event.put(PORUNGA.get(), DragonWishEntity.createAttributes().m_22265_());
        event.put(NAMEK_FROG.get(), NamekFrogEntity.createAttributes().m_22265_());
        event.put(NAMEK_FROG_GINYU.get(), NamekFrogEntity.createAttributes().m_22265_());
        // SpacePodEntity.createAttributes() is passed straight to put, so it must already return
        // the type put accepts, unlike the builders the other lines finish with m_22265_.
        event.put(SPACE_POD.get(), SpacePodEntity.createAttributes());
        // One put per NAMED_SAGAS entry, in list order, all with the DBSagasEntity set, so an id
        // added to that Stream.of list gets attributes with no new line here; ids without the
        // saga_ prefix, such as robot1, are registered and handled the same way.
        NAMED_SAGAS.forEach(type -> event.put(type.get(), DBSagasEntity.createAttributes().m_22265_()));
        event.put(SAGA_FRIEZASOLDIER01.get(), SagaFriezaSoldier01Entity.createAttributes().m_22265_());
        event.put(SAGA_FRIEZASOLDIER02.get(), SagaFriezaSoldier02Entity.createAttributes().m_22265_());
        // Each NAMED_MASTERS entry builds an anonymous MastersEntity subclass whose instance
        // initializer assigns masterName after the MastersEntity constructor has returned, so that
        // constructor still sees the field's earlier value. Example: "popo" registers id
        // "master_popo", and each entity it spawns ends up with masterName "popo". MASTER_WHIS and
        // MASTER_BEERUS get this same attribute set above.
        NAMED_MASTERS.forEach(type -> event.put(type.get(), MastersEntity.createAttributes().m_22265_()));
        // The Daima saga types are registered in MainSagaDaimaEntities, which gives them no attributes.
        event.put(MainSagaDaimaEntities.SAGA_GOKU_DAIMA.get(), DBSagasEntity.createAttributes().m_22265_());
        // Every Daima entry shares the DBSagasEntity attribute set.
        event.put(MainSagaDaimaEntities.SAGA_GOKU_DAIMA_SSJ.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(MainSagaDaimaEntities.SAGA_GOKU_DAIMA_SSJ2.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(MainSagaDaimaEntities.SAGA_GOKU_DAIMA_SSJ3.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(MainSagaDaimaEntities.SAGA_GOKU_DAIMA_SSJ4.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(MainSagaDaimaEntities.SAGA_GOKU_MINI.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(MainSagaDaimaEntities.SAGA_GOKU_MINI_SSJ.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(MainSagaDaimaEntities.SAGA_GOKU_MINI_SSJ2.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(MainSagaDaimaEntities.SAGA_GOKU_MINI_SSJ3.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(MainSagaDaimaEntities.SAGA_GOKU_MINI_SSJ4.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(MainSagaDaimaEntities.SAGA_VEGETA_DAIMA.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(MainSagaDaimaEntities.SAGA_VEGETA_DAIMA_SSJ.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(MainSagaDaimaEntities.SAGA_VEGETA_DAIMA_SSJ2.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(MainSagaDaimaEntities.SAGA_VEGETA_DAIMA_SSJ3.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(MainSagaDaimaEntities.SAGA_VEGETA_MINI.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(MainSagaDaimaEntities.SAGA_VEGETA_MINI_SSJ.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(MainSagaDaimaEntities.SAGA_VEGETA_MINI_SSJ2.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(MainSagaDaimaEntities.SAGA_VEGETA_MINI_SSJ3.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(MainSagaDaimaEntities.SAGA_GLORIO.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(MainSagaDaimaEntities.SAGA_GOMAH_MINI.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(MainSagaDaimaEntities.SAGA_GOMAH_THIRD_EYE.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(MainSagaDaimaEntities.SAGA_GOMAH_SOLDIER_1.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(MainSagaDaimaEntities.SAGA_GOMAH_SOLDIER_2.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(MainSagaDaimaEntities.SAGA_MAJIN_DUU.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(MainSagaDaimaEntities.SAGA_MAJIN_KUU.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(MainSagaDaimaEntities.SAGA_TAMAGAMI_1.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(MainSagaDaimaEntities.SAGA_TAMAGAMI_1_POWERED.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(MainSagaDaimaEntities.SAGA_TAMAGAMI_2.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(MainSagaDaimaEntities.SAGA_TAMAGAMI_2_POWERED.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(MainSagaDaimaEntities.SAGA_TAMAGAMI_3.get(), DBSagasEntity.createAttributes().m_22265_());
        // A type added to MainSagaDaimaEntities gets attributes only through a matching put in
        // this method.
        event.put(MainSagaDaimaEntities.SAGA_TAMAGAMI_3_POWERED.get(), DBSagasEntity.createAttributes().m_22265_());
    }
}
