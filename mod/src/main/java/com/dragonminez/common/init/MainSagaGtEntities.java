/*
 * Registers forty-eight monster entity types under the "dragonminez" namespace through one
 * DeferredRegister, and gives each of them a default attribute set. Each static RegistryObject
 * field queues a supplier that builds its EntityType from a constructor reference,
 * MobCategory.MONSTER, a float pair passed to m_20699_ and the full string id. That supplier runs
 * only when the entity-type registry is filled, not when this class loads. register must be handed
 * the mod event bus at startup: it attaches the DeferredRegister and then the attributes listener,
 * which reads every field with get() and pairs it with an attribute builder. A new entity
 * therefore needs both a field here and a matching put line in attributes.
 */
package com.dragonminez.common.init;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.init.entities.sagas.SagaGTEntity;
import com.dragonminez.common.init.entities.sagas.SagaGTVillainsEntity;
import com.dragonminez.common.init.entities.sagas.SagaOzaruEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds only static state: the deferred register and one RegistryObject handle per entity type,
 * all created in source order as the class initializer runs.
 */
public final class MainSagaGtEntities {
    /**
     * The private constructor keeps the class from being instantiated, since every member is
     * static and is reached through the class name.
     */
    private MainSagaGtEntities() {}

    /**
     * This field must stay declared above every RegistryObject field. Static initializers run top
     * to bottom, so a field placed above it would call register on a still-null ENTITIES and fail
     * class initialization. Every id registered below lands under this namespace, and each builder
     * repeats the same "dragonminez" string when it builds its full id.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "dragonminez");

    /**
     * Both lines only attach listeners, so no entity type exists yet when this returns. The types
     * are created later, when the registry event reaches ENTITIES, and the attribute sets are
     * created when EntityAttributeCreationEvent is posted on the same bus.
     */
    public static void register(IEventBus bus) {
        // Hooks the queued suppliers below into the bus, so they run when the entity-type registry
        // is populated. Until that happens, get() on any field of this class has nothing to
        // return.
        ENTITIES.register(bus);
        // The event type is inferred from attributes' single parameter.
        // EntityAttributeCreationEvent is posted after entity types have been registered, which is
        // why attributes can call get() on every field. Without this line, none of the types below
        // would receive an attribute set from this class.
        bus.addListener(MainSagaGtEntities::attributes);
    }

    // ── Saga GT — Uub ────────────────────────────────────────────────────────
    public static final RegistryObject<EntityType<SagaGTEntity.UubEntity>> SAGA_UUB =
            ENTITIES.register("saga_uub",
                    () -> EntityType.Builder.m_20704_(SagaGTEntity.UubEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_uub").toString()));

    /**
     * Every entry keeps the id passed to ENTITIES.register identical to the path given to
     * fromNamespaceAndPath. For example, "dragonminez" and "saga_majuub" become
     * "dragonminez:saga_majuub" through ResourceLocation.toString, and that string is the one
     * handed to m_20712_. A rename has to touch both strings.
     */
    public static final RegistryObject<EntityType<SagaGTEntity.MajuubEntity>> SAGA_MAJUUB =
            ENTITIES.register("saga_majuub",
                    () -> EntityType.Builder.m_20704_(SagaGTEntity.MajuubEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_majuub").toString()));

    // ── Saga GT — Goku GT ────────────────────────────────────────────────────
    public static final RegistryObject<EntityType<SagaGTEntity.GokuGTBaseEntity>> SAGA_GOKU_GT =
            ENTITIES.register("saga_goku_gt",
                    () -> EntityType.Builder.m_20704_(SagaGTEntity.GokuGTBaseEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.5F, 1.3F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_goku_gt").toString()));

    /**
     * The Goku GT base, SSJ and SSJ3 builders pass 0.5F and 1.3F to m_20699_. This differs from
     * the 0.6F and 1.8F pair that most entries in this class use.
     */
    public static final RegistryObject<EntityType<SagaGTEntity.GokuGTSSJEntity>> SAGA_GOKU_GT_SSJ =
            ENTITIES.register("saga_goku_gt_ssj",
                    () -> EntityType.Builder.m_20704_(SagaGTEntity.GokuGTSSJEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.5F, 1.3F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_goku_gt_ssj").toString()));

    /**
     * This entry has the same arguments as the SSJ entry above except for the constructor
     * reference and the id, so each form is still its own EntityType with its own attribute line.
     */
    public static final RegistryObject<EntityType<SagaGTEntity.GokuGTSSJ3Entity>> SAGA_GOKU_GT_SSJ3 =
            ENTITIES.register("saga_goku_gt_ssj3",
                    () -> EntityType.Builder.m_20704_(SagaGTEntity.GokuGTSSJ3Entity::new, MobCategory.MONSTER)
                            .m_20699_(0.5F, 1.3F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_goku_gt_ssj3").toString()));

    /**
     * SSJ4 goes back to the common 0.6F and 1.8F pair, which makes it the only Goku GT entry that
     * does not use 0.5F and 1.3F.
     */
    public static final RegistryObject<EntityType<SagaGTEntity.GokuGTSSJ4Entity>> SAGA_GOKU_GT_SSJ4 =
            ENTITIES.register("saga_goku_gt_ssj4",
                    () -> EntityType.Builder.m_20704_(SagaGTEntity.GokuGTSSJ4Entity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_goku_gt_ssj4").toString()));

    // ── Saga GT — Vegeta GT ──────────────────────────────────────────────────
    public static final RegistryObject<EntityType<SagaGTEntity.VegetaGTBaseEntity>> SAGA_VEGETA_GT =
            ENTITIES.register("saga_vegeta_gt",
                    () -> EntityType.Builder.m_20704_(SagaGTEntity.VegetaGTBaseEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_vegeta_gt").toString()));

    /**
     * The four Vegeta GT entries differ only in constructor reference and id. Each is still a
     * separate EntityType, so each one is looked up and given attributes by its own field.
     */
    public static final RegistryObject<EntityType<SagaGTEntity.VegetaGTSSJEntity>> SAGA_VEGETA_GT_SSJ =
            ENTITIES.register("saga_vegeta_gt_ssj",
                    () -> EntityType.Builder.m_20704_(SagaGTEntity.VegetaGTSSJEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_vegeta_gt_ssj").toString()));

    /**
     * Like its neighbours, this entry calls no builder method beyond m_20699_ and m_20712_.
     */
    public static final RegistryObject<EntityType<SagaGTEntity.VegetaGTSSJ2Entity>> SAGA_VEGETA_GT_SSJ2 =
            ENTITIES.register("saga_vegeta_gt_ssj2",
                    () -> EntityType.Builder.m_20704_(SagaGTEntity.VegetaGTSSJ2Entity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_vegeta_gt_ssj2").toString()));

    /**
     * This is the last Vegeta GT form. Its put line in attributes also uses DBSagasEntity.
     */
    public static final RegistryObject<EntityType<SagaGTEntity.VegetaGTSSJ4Entity>> SAGA_VEGETA_GT_SSJ4 =
            ENTITIES.register("saga_vegeta_gt_ssj4",
                    () -> EntityType.Builder.m_20704_(SagaGTEntity.VegetaGTSSJ4Entity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_vegeta_gt_ssj4").toString()));

    // ── Saga GT — Gohan GT ───────────────────────────────────────────────────
    public static final RegistryObject<EntityType<SagaGTEntity.GohanGTBaseEntity>> SAGA_GOHAN_GT =
            ENTITIES.register("saga_gohan_gt",
                    () -> EntityType.Builder.m_20704_(SagaGTEntity.GohanGTBaseEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_gohan_gt").toString()));

    /**
     * The Gohan GT forms all use the common 0.6F and 1.8F pair and come from nested classes of
     * SagaGTEntity.
     */
    public static final RegistryObject<EntityType<SagaGTEntity.GohanGTSSJEntity>> SAGA_GOHAN_GT_SSJ =
            ENTITIES.register("saga_gohan_gt_ssj",
                    () -> EntityType.Builder.m_20704_(SagaGTEntity.GohanGTSSJEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_gohan_gt_ssj").toString()));

    /**
     * GohanGTBabyEntity is a nested class of SagaGTEntity and is separate from
     * SagaGTVillainsEntity.BabyEntity, which has its own saga_baby id further down. The two must
     * not be swapped when adding entries.
     */
    public static final RegistryObject<EntityType<SagaGTEntity.GohanGTBabyEntity>> SAGA_GOHAN_GT_BABY =
            ENTITIES.register("saga_gohan_gt_baby",
                    () -> EntityType.Builder.m_20704_(SagaGTEntity.GohanGTBabyEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_gohan_gt_baby").toString()));

    // ── Saga GT — Goten GT ───────────────────────────────────────────────────
    public static final RegistryObject<EntityType<SagaGTEntity.GotenGTBaseEntity>> SAGA_GOTEN_GT =
            ENTITIES.register("saga_goten_gt",
                    () -> EntityType.Builder.m_20704_(SagaGTEntity.GotenGTBaseEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_goten_gt").toString()));

    /**
     * The Goten GT forms follow the same pattern as the Gohan GT group: base, SSJ and baby, all
     * with the common float pair.
     */
    public static final RegistryObject<EntityType<SagaGTEntity.GotenGTSSJEntity>> SAGA_GOTEN_GT_SSJ =
            ENTITIES.register("saga_goten_gt_ssj",
                    () -> EntityType.Builder.m_20704_(SagaGTEntity.GotenGTSSJEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_goten_gt_ssj").toString()));

    /**
     * The baby form of Goten is registered from SagaGTEntity as well, and it gets DBSagasEntity
     * attributes.
     */
    public static final RegistryObject<EntityType<SagaGTEntity.GotenGTBabyEntity>> SAGA_GOTEN_GT_BABY =
            ENTITIES.register("saga_goten_gt_baby",
                    () -> EntityType.Builder.m_20704_(SagaGTEntity.GotenGTBabyEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_goten_gt_baby").toString()));

    // ── Saga GT — Trunks GT ──────────────────────────────────────────────────
    public static final RegistryObject<EntityType<SagaGTEntity.TrunksGTBaseEntity>> SAGA_TRUNKS_GT =
            ENTITIES.register("saga_trunks_gt",
                    () -> EntityType.Builder.m_20704_(SagaGTEntity.TrunksGTBaseEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_trunks_gt").toString()));

    /**
     * Trunks GT repeats the three-form pattern of the Goten and Gohan groups.
     */
    public static final RegistryObject<EntityType<SagaGTEntity.TrunksGTSSJEntity>> SAGA_TRUNKS_GT_SSJ =
            ENTITIES.register("saga_trunks_gt_ssj",
                    () -> EntityType.Builder.m_20704_(SagaGTEntity.TrunksGTSSJEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_trunks_gt_ssj").toString()));

    /**
     * This closes the Trunks GT group. Like the other baby forms, its only difference from the SSJ
     * entry is the constructor reference and the id.
     */
    public static final RegistryObject<EntityType<SagaGTEntity.TrunksGTBabyEntity>> SAGA_TRUNKS_GT_BABY =
            ENTITIES.register("saga_trunks_gt_baby",
                    () -> EntityType.Builder.m_20704_(SagaGTEntity.TrunksGTBabyEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_trunks_gt_baby").toString()));

    // ── Saga GT — Others ─────────────────────────────────────────────────────
    public static final RegistryObject<EntityType<SagaGTEntity.PanEntity>> SAGA_PAN =
            ENTITIES.register("saga_pan",
                    () -> EntityType.Builder.m_20704_(SagaGTEntity.PanEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.7F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_pan").toString()));

    /**
     * The Pan entry just above passes 1.7F as its second float, and no other entry in this class
     * uses that value. Gogeta SSJ4 uses the common pair.
     */
    public static final RegistryObject<EntityType<SagaGTEntity.GogetaSSJ4Entity>> SAGA_GOGETA_SSJ4 =
            ENTITIES.register("saga_gogeta_ssj4",
                    () -> EntityType.Builder.m_20704_(SagaGTEntity.GogetaSSJ4Entity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_gogeta_ssj4").toString()));

    /**
     * This is the last entry built from SagaGTEntity. Every later entry uses a nested class of
     * SagaGTVillainsEntity.
     */
    public static final RegistryObject<EntityType<SagaGTEntity.A18GTEntity>> SAGA_A18_GT =
            ENTITIES.register("saga_a18_gt",
                    () -> EntityType.Builder.m_20704_(SagaGTEntity.A18GTEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_a18_gt").toString()));

    // ── Saga GT — Villanos ───────────────────────────────────────────────────
    public static final RegistryObject<EntityType<SagaGTVillainsEntity.LedgicEntity>> SAGA_LEDGIC =
            ENTITIES.register("saga_ledgic",
                    () -> EntityType.Builder.m_20704_(SagaGTVillainsEntity.LedgicEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.7F, 2.0F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_ledgic").toString()));

    /**
     * This is the first of three entries built from the same ParaParaEntity constructor. The three
     * differ only in registry id, so three separate EntityTypes produce instances of one Java
     * class. Code that needs to tell them apart has to compare the entity's type, not its class.
     */
    public static final RegistryObject<EntityType<SagaGTVillainsEntity.ParaParaEntity>> SAGA_BON_PARA =
            ENTITIES.register("saga_bon_para",
                    () -> EntityType.Builder.m_20704_(SagaGTVillainsEntity.ParaParaEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_bon_para").toString()));

    /**
     * This is the second ParaParaEntity type. Because put in attributes is keyed by EntityType,
     * this entry needs its own line there even though the class is shared.
     */
    public static final RegistryObject<EntityType<SagaGTVillainsEntity.ParaParaEntity>> SAGA_DON_PARA =
            ENTITIES.register("saga_don_para",
                    () -> EntityType.Builder.m_20704_(SagaGTVillainsEntity.ParaParaEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_don_para").toString()));

    /**
     * This is the third ParaParaEntity type. Its builder arguments match the other two exactly.
     */
    public static final RegistryObject<EntityType<SagaGTVillainsEntity.ParaParaEntity>> SAGA_SON_PARA =
            ENTITIES.register("saga_son_para",
                    () -> EntityType.Builder.m_20704_(SagaGTVillainsEntity.ParaParaEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_son_para").toString()));

    /**
     * This is one of six builders that call m_20702_, and no other builder here calls it. All six
     * pass a first m_20699_ float of 2.8F or more, while every other entry stays at 1.6F or below.
     * This one passes 32, the larger of the two values in use.
     */
    public static final RegistryObject<EntityType<SagaGTVillainsEntity.LuudEntity>> SAGA_LUUD =
            ENTITIES.register("saga_luud",
                    () -> EntityType.Builder.m_20704_(SagaGTVillainsEntity.LuudEntity::new, MobCategory.MONSTER)
                            .m_20699_(5.0F, 10.0F)
                            .m_20702_(32)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_luud").toString()));

    /**
     * Rilldo's base form uses the common 0.6F and 1.8F pair. Its later forms below grow to
     * 0.7F/2.0F and then 1.2F/3.8F.
     */
    public static final RegistryObject<EntityType<SagaGTVillainsEntity.RilldoEntity>> SAGA_RILLDO =
            ENTITIES.register("saga_rilldo",
                    () -> EntityType.Builder.m_20704_(SagaGTVillainsEntity.RilldoEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_rilldo").toString()));

    /**
     * This uses the same float pair as the Ledgic entry, 0.7F and 2.0F.
     */
    public static final RegistryObject<EntityType<SagaGTVillainsEntity.MetalRilldoEntity>> SAGA_METAL_RILLDO =
            ENTITIES.register("saga_metal_rilldo",
                    () -> EntityType.Builder.m_20704_(SagaGTVillainsEntity.MetalRilldoEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.7F, 2.0F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_metal_rilldo").toString()));

    /**
     * The 1.2F and 3.8F pair is shared only with the transformed Liu Xing Long entry.
     */
    public static final RegistryObject<EntityType<SagaGTVillainsEntity.HyperRilldoEntity>> SAGA_HYPER_RILLDO =
            ENTITIES.register("saga_hyper_rilldo",
                    () -> EntityType.Builder.m_20704_(SagaGTVillainsEntity.HyperRilldoEntity::new, MobCategory.MONSTER)
                            .m_20699_(1.2F, 3.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_hyper_rilldo").toString()));

    /**
     * The three Baby Vegeta entries all use the common pair and DBSagasEntity attributes.
     */
    public static final RegistryObject<EntityType<SagaGTVillainsEntity.BabyVegetaEntity>> SAGA_BABY_VEGETA =
            ENTITIES.register("saga_baby_vegeta",
                    () -> EntityType.Builder.m_20704_(SagaGTVillainsEntity.BabyVegetaEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_baby_vegeta").toString()));

    /**
     * This differs from the entry above only in constructor reference and id.
     */
    public static final RegistryObject<EntityType<SagaGTVillainsEntity.SuperBabyVegetaEntity>> SAGA_SUPER_BABY_VEGETA =
            ENTITIES.register("saga_super_baby_vegeta",
                    () -> EntityType.Builder.m_20704_(SagaGTVillainsEntity.SuperBabyVegetaEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_super_baby_vegeta").toString()));

    /**
     * The trailing 2 in both the field name and the id marks a separate EntityType from the Super
     * Baby Vegeta entry above.
     */
    public static final RegistryObject<EntityType<SagaGTVillainsEntity.SuperBabyVegeta2Entity>> SAGA_SUPER_BABY_VEGETA2 =
            ENTITIES.register("saga_super_baby_vegeta2",
                    () -> EntityType.Builder.m_20704_(SagaGTVillainsEntity.SuperBabyVegeta2Entity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_super_baby_vegeta2").toString()));

    /**
     * 6.5F is the widest first float here, shared with the transformed Qi Xing Long entry, and
     * 10.0F is the tallest second float, shared with Luud. This is also the only type whose
     * attributes come from SagaOzaruEntity instead of DBSagasEntity.
     */
    public static final RegistryObject<EntityType<SagaGTVillainsEntity.BabyGoldenOzaruEntity>> SAGA_BABY_GOLDEN_OZARU =
            ENTITIES.register("saga_baby_golden_ozaru",
                    () -> EntityType.Builder.m_20704_(SagaGTVillainsEntity.BabyGoldenOzaruEntity::new, MobCategory.MONSTER)
                            .m_20699_(6.5F, 10.0F)
                            .m_20702_(32)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_baby_golden_ozaru").toString()));

    /**
     * BabyEntity is a nested class of SagaGTVillainsEntity and is registered as saga_baby. It is
     * separate from the Gohan, Goten and Trunks baby types above.
     */
    public static final RegistryObject<EntityType<SagaGTVillainsEntity.BabyEntity>> SAGA_BABY =
            ENTITIES.register("saga_baby",
                    () -> EntityType.Builder.m_20704_(SagaGTVillainsEntity.BabyEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_baby").toString()));

    /**
     * 1.9F as a second float is also used by both Neo Shenron forms and by Eis Shenron.
     */
    public static final RegistryObject<EntityType<SagaGTVillainsEntity.Super17Entity>> SAGA_SUPER_17 =
            ENTITIES.register("saga_super_17",
                    () -> EntityType.Builder.m_20704_(SagaGTVillainsEntity.Super17Entity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.9F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_super_17").toString()));

    /**
     * This passes 1.6F and 4.8F, the largest pair among the builders that do not call m_20702_.
     */
    public static final RegistryObject<EntityType<SagaGTVillainsEntity.LiangXingLongEntity>> SAGA_LIANG_XING_LONG =
            ENTITIES.register("saga_liang_xing_long",
                    () -> EntityType.Builder.m_20704_(SagaGTVillainsEntity.LiangXingLongEntity::new, MobCategory.MONSTER)
                            .m_20699_(1.6F, 4.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_liang_xing_long").toString()));

    /**
     * The untransformed Wu Xing Long uses 0.8F and 2.4F, the same pair as Syn Shenron.
     */
    public static final RegistryObject<EntityType<SagaGTVillainsEntity.WuXingLongEntity>> SAGA_WU_XING_LONG =
            ENTITIES.register("saga_wu_xing_long",
                    () -> EntityType.Builder.m_20704_(SagaGTVillainsEntity.WuXingLongEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.8F, 2.4F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_wu_xing_long").toString()));

    /**
     * The transformed form is a separate EntityType with its own id, its own builder arguments and
     * its own attribute line. It also adds m_20702_ with 10, which its base form does not call.
     */
    public static final RegistryObject<EntityType<SagaGTVillainsEntity.WuXingLongTransformedEntity>> SAGA_WU_XING_LONG_TRANSFORMED =
            ENTITIES.register("saga_wu_xing_long_transformed",
                    () -> EntityType.Builder.m_20704_(SagaGTVillainsEntity.WuXingLongTransformedEntity::new, MobCategory.MONSTER)
                            .m_20699_(4.4F, 6.0F)
                            .m_20702_(10)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_wu_xing_long_transformed").toString()));

    /**
     * The untransformed Liu Xing Long keeps the common pair, while its transformed entry below
     * does not.
     */
    public static final RegistryObject<EntityType<SagaGTVillainsEntity.LiuXingLongEntity>> SAGA_LIU_XING_LONG =
            ENTITIES.register("saga_liu_xing_long",
                    () -> EntityType.Builder.m_20704_(SagaGTVillainsEntity.LiuXingLongEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_liu_xing_long").toString()));

    /**
     * This is the transformed form of Liu Xing Long. It matches Hyper Rilldo's 1.2F and 3.8F and
     * does not call m_20702_.
     */
    public static final RegistryObject<EntityType<SagaGTVillainsEntity.LiuXingLongTransformedEntity>> SAGA_LIU_XING_LONG_TRANSFORMED =
            ENTITIES.register("saga_liu_xing_long_transformed",
                    () -> EntityType.Builder.m_20704_(SagaGTVillainsEntity.LiuXingLongTransformedEntity::new, MobCategory.MONSTER)
                            .m_20699_(1.2F, 3.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_liu_xing_long_transformed").toString()));

    /**
     * Unlike the other dragon base forms, Qi Xing Long already calls m_20702_ in its untransformed
     * entry, passing 10.
     */
    public static final RegistryObject<EntityType<SagaGTVillainsEntity.QiXingLongEntity>> SAGA_QI_XING_LONG =
            ENTITIES.register("saga_qi_xing_long",
                    () -> EntityType.Builder.m_20704_(SagaGTVillainsEntity.QiXingLongEntity::new, MobCategory.MONSTER)
                            .m_20699_(5.0F, 6.0F)
                            .m_20702_(10)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_qi_xing_long").toString()));

    /**
     * The transformed Qi Xing Long raises the m_20702_ value from 10 to 32 and widens to 6.5F and
     * 8.0F.
     */
    public static final RegistryObject<EntityType<SagaGTVillainsEntity.QiXingLongTransformedEntity>> SAGA_QI_XING_LONG_TRANSFORMED =
            ENTITIES.register("saga_qi_xing_long_transformed",
                    () -> EntityType.Builder.m_20704_(SagaGTVillainsEntity.QiXingLongTransformedEntity::new, MobCategory.MONSTER)
                            .m_20699_(6.5F, 8.0F)
                            .m_20702_(32)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_qi_xing_long_transformed").toString()));

    /**
     * Both Neo Shenron forms pass 0.6F and 1.9F. They differ only in class and id.
     */
    public static final RegistryObject<EntityType<SagaGTVillainsEntity.NeoShenronEntity>> SAGA_NEO_SHENRON =
            ENTITIES.register("saga_neo_shenron",
                    () -> EntityType.Builder.m_20704_(SagaGTVillainsEntity.NeoShenronEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.9F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_neo_shenron").toString()));

    /**
     * Although this is the transformed form, its builder arguments are identical to the base entry
     * above. Any difference between the two comes from their classes.
     */
    public static final RegistryObject<EntityType<SagaGTVillainsEntity.NeoShenronTransformedEntity>> SAGA_NEO_SHENRON_TRANSFORMED =
            ENTITIES.register("saga_neo_shenron_transformed",
                    () -> EntityType.Builder.m_20704_(SagaGTVillainsEntity.NeoShenronTransformedEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.9F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_neo_shenron_transformed").toString()));

    /**
     * This shares the 0.6F and 1.9F pair with Neo Shenron and Super 17.
     */
    public static final RegistryObject<EntityType<SagaGTVillainsEntity.EisShenronEntity>> SAGA_EIS_SHENRON =
            ENTITIES.register("saga_eis_shenron",
                    () -> EntityType.Builder.m_20704_(SagaGTVillainsEntity.EisShenronEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.9F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_eis_shenron").toString()));

    /**
     * The 0.9F width is unique to this entry, and its 2.4F height matches Wu Xing Long.
     */
    public static final RegistryObject<EntityType<SagaGTVillainsEntity.SynShenronEntity>> SAGA_SYN_SHENRON =
            ENTITIES.register("saga_syn_shenron",
                    () -> EntityType.Builder.m_20704_(SagaGTVillainsEntity.SynShenronEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.9F, 2.4F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_syn_shenron").toString()));

    /**
     * This is the last registration and the sixth builder that calls m_20702_. It passes 10, and
     * its 2.8F width is the smallest among those six.
     */
    public static final RegistryObject<EntityType<SagaGTVillainsEntity.OmegaShenronEntity>> SAGA_OMEGA_SHENRON =
            ENTITIES.register("saga_omega_shenron",
                    () -> EntityType.Builder.m_20704_(SagaGTVillainsEntity.OmegaShenronEntity::new, MobCategory.MONSTER)
                            .m_20699_(2.8F, 6.2F)
                            .m_20702_(10)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_omega_shenron").toString()));

    // ── Atributos ────────────────────────────────────────────────────────────
    public static void attributes(EntityAttributeCreationEvent event) {
        // Every field above is read here with get(), which works only because this runs from
        // EntityAttributeCreationEvent, after ENTITIES has been populated. There is one put line
        // per registered field, forty-eight in all. Each line calls createAttributes again instead
        // of reusing one result, and passes m_22265_ of that call.
        event.put(SAGA_UUB.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_MAJUUB.get(), DBSagasEntity.createAttributes().m_22265_());
        // The Goku GT forms differ in their builder float pairs but share this attribute source.
        event.put(SAGA_GOKU_GT.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_GOKU_GT_SSJ.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_GOKU_GT_SSJ3.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_GOKU_GT_SSJ4.get(), DBSagasEntity.createAttributes().m_22265_());
        // The hero groups, from Uub to A18, all take DBSagasEntity's attributes. The builder
        // arguments above are the only per-type differences set in this class.
        event.put(SAGA_VEGETA_GT.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_VEGETA_GT_SSJ.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_VEGETA_GT_SSJ2.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_VEGETA_GT_SSJ4.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_GOHAN_GT.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_GOHAN_GT_SSJ.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_GOHAN_GT_BABY.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_GOTEN_GT.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_GOTEN_GT_SSJ.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_GOTEN_GT_BABY.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_TRUNKS_GT.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_TRUNKS_GT_SSJ.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_TRUNKS_GT_BABY.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_PAN.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_GOGETA_SSJ4.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_A18_GT.get(), DBSagasEntity.createAttributes().m_22265_());
        // The villain types use the same DBSagasEntity source as the heroes, so per-villain
        // attribute differences are not set here.
        event.put(SAGA_LEDGIC.get(), DBSagasEntity.createAttributes().m_22265_());
        // The three ParaParaEntity types each need their own put call, because the event is keyed
        // by EntityType and not by entity class.
        event.put(SAGA_BON_PARA.get(), DBSagasEntity.createAttributes().m_22265_());
        // This gives the second ParaParaEntity type its attribute set.
        event.put(SAGA_DON_PARA.get(), DBSagasEntity.createAttributes().m_22265_());
        // This gives the third ParaParaEntity type its attribute set.
        event.put(SAGA_SON_PARA.get(), DBSagasEntity.createAttributes().m_22265_());
        // Luud gets DBSagasEntity attributes despite its large float pair. Size alone does not
        // choose the attribute source here.
        event.put(SAGA_LUUD.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_RILLDO.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_METAL_RILLDO.get(), DBSagasEntity.createAttributes().m_22265_());
        // Each Rilldo form gets its own line with the same source.
        event.put(SAGA_HYPER_RILLDO.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_BABY_VEGETA.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_SUPER_BABY_VEGETA.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_SUPER_BABY_VEGETA2.get(), DBSagasEntity.createAttributes().m_22265_());
        // This is the only line that uses SagaOzaruEntity.createAttributes. Moving this type to
        // DBSagasEntity, or another type to SagaOzaruEntity, changes which attribute builder that
        // type starts from.
        event.put(SAGA_BABY_GOLDEN_OZARU.get(), SagaOzaruEntity.createAttributes().m_22265_());
        // This is the saga_baby type, separate from the hero baby types handled earlier.
        event.put(SAGA_BABY.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_SUPER_17.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_LIANG_XING_LONG.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_WU_XING_LONG.get(), DBSagasEntity.createAttributes().m_22265_());
        // Transformed forms take the same attribute source as their base forms.
        event.put(SAGA_WU_XING_LONG_TRANSFORMED.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_LIU_XING_LONG.get(), DBSagasEntity.createAttributes().m_22265_());
        // This is the transformed Liu Xing Long, again from DBSagasEntity.
        event.put(SAGA_LIU_XING_LONG_TRANSFORMED.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_QI_XING_LONG.get(), DBSagasEntity.createAttributes().m_22265_());
        // The transformed Qi Xing Long also uses DBSagasEntity, even though it is one of the
        // largest entries registered above.
        event.put(SAGA_QI_XING_LONG_TRANSFORMED.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_NEO_SHENRON.get(), DBSagasEntity.createAttributes().m_22265_());
        // Both Neo Shenron forms get identical attribute sources, just as they have identical
        // builder arguments.
        event.put(SAGA_NEO_SHENRON_TRANSFORMED.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_EIS_SHENRON.get(), DBSagasEntity.createAttributes().m_22265_());
        event.put(SAGA_SYN_SHENRON.get(), DBSagasEntity.createAttributes().m_22265_());
        // This is the last put line and mirrors the last field. A newly registered entry needs a
        // line appended here, or its type gets no attribute set from this class.
        event.put(SAGA_OMEGA_SHENRON.get(), DBSagasEntity.createAttributes().m_22265_());
    }
}
