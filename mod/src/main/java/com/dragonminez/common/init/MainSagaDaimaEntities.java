/*
 * Declares the entity types for one saga's characters in a single Forge DeferredRegister and
 * exposes each one as a RegistryObject handle. Every entry pairs a registry path under the
 * "dragonminez" namespace with a constructor reference from SagaDaimaEntity, the MONSTER category,
 * and a builder chain whose last step receives the same namespaced ID as a string. Class loading
 * builds nothing: each lambda runs only when Forge fires its entity type registry event on the bus
 * passed to register, and the handles resolve after that. Callers must therefore call register
 * during mod construction and read the handles only after registration has finished.
 */
package com.dragonminez.common.init;

import com.dragonminez.common.init.entities.sagas.SagaDaimaEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Each transformation stage is registered as its own entity type with its own class and ID, not as
 * a state of one shared type. The only behaviour beyond the static fields is the register method
 * at the end.
 */
public final class MainSagaDaimaEntities {

    /**
     * Owns every entry below, so it must stay above them; the fields below refer to it by simple
     * name, and Java rejects that forward reference if the field is moved after them. The
     * namespace given here is also typed out by hand in each builder's ID string, so a change to
     * it must be made in both places.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "dragonminez");

    // ========== Goku Daima ==========
    public static final RegistryObject<EntityType<SagaDaimaEntity.GokuDaimaBaseEntity>> SAGA_GOKU_DAIMA =
            ENTITY_TYPES.register("saga_goku_daima", () ->
                    EntityType.Builder.<SagaDaimaEntity.GokuDaimaBaseEntity>m_20704_(SagaDaimaEntity.GokuDaimaBaseEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_goku_daima").toString()));

    /**
     * The ID string passed to m_20712_ is built from the same namespace and path as the registry
     * name. For example, "dragonminez" and "saga_goku_daima_ssj" give
     * "dragonminez:saga_goku_daima_ssj". Nothing ties the two literals together, so renaming the
     * path means editing both.
     */
    public static final RegistryObject<EntityType<SagaDaimaEntity.GokuDaimaSSJEntity>> SAGA_GOKU_DAIMA_SSJ =
            ENTITY_TYPES.register("saga_goku_daima_ssj", () ->
                    EntityType.Builder.<SagaDaimaEntity.GokuDaimaSSJEntity>m_20704_(SagaDaimaEntity.GokuDaimaSSJEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_goku_daima_ssj").toString()));

    /**
     * Has the same shape as the base and SSJ entries above, including the 0.6F and 1.8F passed to
     * m_20699_; only the path and the entity class differ.
     */
    public static final RegistryObject<EntityType<SagaDaimaEntity.GokuDaimaSSJ2Entity>> SAGA_GOKU_DAIMA_SSJ2 =
            ENTITY_TYPES.register("saga_goku_daima_ssj2", () ->
                    EntityType.Builder.<SagaDaimaEntity.GokuDaimaSSJ2Entity>m_20704_(SagaDaimaEntity.GokuDaimaSSJ2Entity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_goku_daima_ssj2").toString()));

    /**
     * Registry paths must be unique within this DeferredRegister. A second "saga_goku_daima_ssj3"
     * would make Forge's register call throw IllegalArgumentException during static
     * initialisation, and the whole class would then fail to load.
     */
    public static final RegistryObject<EntityType<SagaDaimaEntity.GokuDaimaSSJ3Entity>> SAGA_GOKU_DAIMA_SSJ3 =
            ENTITY_TYPES.register("saga_goku_daima_ssj3", () ->
                    EntityType.Builder.<SagaDaimaEntity.GokuDaimaSSJ3Entity>m_20704_(SagaDaimaEntity.GokuDaimaSSJ3Entity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_goku_daima_ssj3").toString()));

    /**
     * Unlike the other Goku Daima stages, this one passes 0.7F and 2.15F to m_20699_ instead of
     * 0.6F and 1.8F.
     */
    public static final RegistryObject<EntityType<SagaDaimaEntity.GokuDaimaSSJ4Entity>> SAGA_GOKU_DAIMA_SSJ4 =
            ENTITY_TYPES.register("saga_goku_daima_ssj4", () ->
                    EntityType.Builder.<SagaDaimaEntity.GokuDaimaSSJ4Entity>m_20704_(SagaDaimaEntity.GokuDaimaSSJ4Entity::new, MobCategory.MONSTER)
                            .m_20699_(0.7F, 2.15F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_goku_daima_ssj4").toString()));

    // ========== Goku Mini Daima ==========
    public static final RegistryObject<EntityType<SagaDaimaEntity.GokuMiniBaseEntity>> SAGA_GOKU_MINI =
            ENTITY_TYPES.register("saga_goku_mini", () ->
                    EntityType.Builder.<SagaDaimaEntity.GokuMiniBaseEntity>m_20704_(SagaDaimaEntity.GokuMiniBaseEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.5F, 1.3F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_goku_mini").toString()));

    /**
     * Every Goku Mini stage passes 0.5F and 1.3F to m_20699_. The Vegeta Mini and Gomah Mini
     * entries use the same pair.
     */
    public static final RegistryObject<EntityType<SagaDaimaEntity.GokuMiniSSJEntity>> SAGA_GOKU_MINI_SSJ =
            ENTITY_TYPES.register("saga_goku_mini_ssj", () ->
                    EntityType.Builder.<SagaDaimaEntity.GokuMiniSSJEntity>m_20704_(SagaDaimaEntity.GokuMiniSSJEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.5F, 1.3F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_goku_mini_ssj").toString()));

    /**
     * The lambda is stored here, not called. Any exception thrown inside the builder chain appears
     * when Forge runs the supplier during its registry event, not when this field is assigned.
     */
    public static final RegistryObject<EntityType<SagaDaimaEntity.GokuMiniSSJ2Entity>> SAGA_GOKU_MINI_SSJ2 =
            ENTITY_TYPES.register("saga_goku_mini_ssj2", () ->
                    EntityType.Builder.<SagaDaimaEntity.GokuMiniSSJ2Entity>m_20704_(SagaDaimaEntity.GokuMiniSSJ2Entity::new, MobCategory.MONSTER)
                            .m_20699_(0.5F, 1.3F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_goku_mini_ssj2").toString()));

    /**
     * Calling get() on this handle before the entity type registry event has run throws, because
     * the RegistryObject is filled only once Forge has run the supplier.
     */
    public static final RegistryObject<EntityType<SagaDaimaEntity.GokuMiniSSJ3Entity>> SAGA_GOKU_MINI_SSJ3 =
            ENTITY_TYPES.register("saga_goku_mini_ssj3", () ->
                    EntityType.Builder.<SagaDaimaEntity.GokuMiniSSJ3Entity>m_20704_(SagaDaimaEntity.GokuMiniSSJ3Entity::new, MobCategory.MONSTER)
                            .m_20699_(0.5F, 1.3F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_goku_mini_ssj3").toString()));

    /**
     * The SSJ4 mini stage keeps 0.5F and 1.3F, unlike the adult Goku SSJ4 entry with 0.7F and
     * 2.15F.
     */
    public static final RegistryObject<EntityType<SagaDaimaEntity.GokuMiniSSJ4Entity>> SAGA_GOKU_MINI_SSJ4 =
            ENTITY_TYPES.register("saga_goku_mini_ssj4", () ->
                    EntityType.Builder.<SagaDaimaEntity.GokuMiniSSJ4Entity>m_20704_(SagaDaimaEntity.GokuMiniSSJ4Entity::new, MobCategory.MONSTER)
                            .m_20699_(0.5F, 1.3F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_goku_mini_ssj4").toString()));

    // ========== Vegeta Daima ==========
    public static final RegistryObject<EntityType<SagaDaimaEntity.VegetaDaimaBaseEntity>> SAGA_VEGETA_DAIMA =
            ENTITY_TYPES.register("saga_vegeta_daima", () ->
                    EntityType.Builder.<SagaDaimaEntity.VegetaDaimaBaseEntity>m_20704_(SagaDaimaEntity.VegetaDaimaBaseEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_vegeta_daima").toString()));

    /**
     * Vegeta Daima follows the adult Goku values, passing 0.6F and 1.8F to m_20699_ for every
     * stage registered here.
     */
    public static final RegistryObject<EntityType<SagaDaimaEntity.VegetaDaimaSSJEntity>> SAGA_VEGETA_DAIMA_SSJ =
            ENTITY_TYPES.register("saga_vegeta_daima_ssj", () ->
                    EntityType.Builder.<SagaDaimaEntity.VegetaDaimaSSJEntity>m_20704_(SagaDaimaEntity.VegetaDaimaSSJEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_vegeta_daima_ssj").toString()));

    /**
     * Has the same builder arguments as the SSJ entry above; only the path, ID string and entity
     * class change.
     */
    public static final RegistryObject<EntityType<SagaDaimaEntity.VegetaDaimaSSJ2Entity>> SAGA_VEGETA_DAIMA_SSJ2 =
            ENTITY_TYPES.register("saga_vegeta_daima_ssj2", () ->
                    EntityType.Builder.<SagaDaimaEntity.VegetaDaimaSSJ2Entity>m_20704_(SagaDaimaEntity.VegetaDaimaSSJ2Entity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_vegeta_daima_ssj2").toString()));

    /**
     * The Vegeta Daima group ends at SSJ3, and this class has no SSJ4 handle for Vegeta. Code that
     * picks a handle by stage number cannot assume four stages for every character.
     */
    public static final RegistryObject<EntityType<SagaDaimaEntity.VegetaDaimaSSJ3Entity>> SAGA_VEGETA_DAIMA_SSJ3 =
            ENTITY_TYPES.register("saga_vegeta_daima_ssj3", () ->
                    EntityType.Builder.<SagaDaimaEntity.VegetaDaimaSSJ3Entity>m_20704_(SagaDaimaEntity.VegetaDaimaSSJ3Entity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_vegeta_daima_ssj3").toString()));

    // ========== Vegeta Mini Daima ==========
    public static final RegistryObject<EntityType<SagaDaimaEntity.VegetaMiniBaseEntity>> SAGA_VEGETA_MINI =
            ENTITY_TYPES.register("saga_vegeta_mini", () ->
                    EntityType.Builder.<SagaDaimaEntity.VegetaMiniBaseEntity>m_20704_(SagaDaimaEntity.VegetaMiniBaseEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.5F, 1.3F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_vegeta_mini").toString()));

    /**
     * Has the same 0.5F and 1.3F values as the Goku Mini stages; only the path, ID string and
     * class differ.
     */
    public static final RegistryObject<EntityType<SagaDaimaEntity.VegetaMiniSSJEntity>> SAGA_VEGETA_MINI_SSJ =
            ENTITY_TYPES.register("saga_vegeta_mini_ssj", () ->
                    EntityType.Builder.<SagaDaimaEntity.VegetaMiniSSJEntity>m_20704_(SagaDaimaEntity.VegetaMiniSSJEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.5F, 1.3F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_vegeta_mini_ssj").toString()));

    /**
     * Each ID string must match its registry path: here both use "saga_vegeta_mini_ssj2" under
     * "dragonminez".
     */
    public static final RegistryObject<EntityType<SagaDaimaEntity.VegetaMiniSSJ2Entity>> SAGA_VEGETA_MINI_SSJ2 =
            ENTITY_TYPES.register("saga_vegeta_mini_ssj2", () ->
                    EntityType.Builder.<SagaDaimaEntity.VegetaMiniSSJ2Entity>m_20704_(SagaDaimaEntity.VegetaMiniSSJ2Entity::new, MobCategory.MONSTER)
                            .m_20699_(0.5F, 1.3F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_vegeta_mini_ssj2").toString()));

    /**
     * As with the adult Vegeta group, the mini group stops at SSJ3, so it has three transformed
     * stages against Goku Mini's four.
     */
    public static final RegistryObject<EntityType<SagaDaimaEntity.VegetaMiniSSJ3Entity>> SAGA_VEGETA_MINI_SSJ3 =
            ENTITY_TYPES.register("saga_vegeta_mini_ssj3", () ->
                    EntityType.Builder.<SagaDaimaEntity.VegetaMiniSSJ3Entity>m_20704_(SagaDaimaEntity.VegetaMiniSSJ3Entity::new, MobCategory.MONSTER)
                            .m_20699_(0.5F, 1.3F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_vegeta_mini_ssj3").toString()));

    // ========== Glorio ==========
    public static final RegistryObject<EntityType<SagaDaimaEntity.GlorioEntity>> SAGA_GLORIO =
            ENTITY_TYPES.register("saga_glorio", () ->
                    EntityType.Builder.<SagaDaimaEntity.GlorioEntity>m_20704_(SagaDaimaEntity.GlorioEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_glorio").toString()));

    // ========== Gomah ==========
    public static final RegistryObject<EntityType<SagaDaimaEntity.GomahMiniEntity>> SAGA_GOMAH_MINI =
            ENTITY_TYPES.register("saga_gomah_mini", () ->
                    EntityType.Builder.<SagaDaimaEntity.GomahMiniEntity>m_20704_(SagaDaimaEntity.GomahMiniEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.5F, 1.3F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_gomah_mini").toString()));

    /**
     * This is the only entry that calls m_20702_, passing 32. Its m_20699_ values of 4.1F and
     * 11.0F are the largest in the class, several times the 0.6F and 1.8F used by the adult forms.
     */
    public static final RegistryObject<EntityType<SagaDaimaEntity.GomahThirdEyeEntity>> SAGA_GOMAH_THIRD_EYE =
            ENTITY_TYPES.register("saga_gomah_third_eye", () ->
                    EntityType.Builder.<SagaDaimaEntity.GomahThirdEyeEntity>m_20704_(SagaDaimaEntity.GomahThirdEyeEntity::new, MobCategory.MONSTER)
                            .m_20699_(4.1F, 11.0F)
                            .m_20702_(32)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_gomah_third_eye").toString()));

    /**
     * Both soldier entries build from GomahSoldierEntity::new with identical arguments. They
     * differ only in their path and ID string.
     */
    public static final RegistryObject<EntityType<SagaDaimaEntity.GomahSoldierEntity>> SAGA_GOMAH_SOLDIER_1 =
            ENTITY_TYPES.register("saga_gomah_soldier_1", () ->
                    EntityType.Builder.<SagaDaimaEntity.GomahSoldierEntity>m_20704_(SagaDaimaEntity.GomahSoldierEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.7F, 2.1F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_gomah_soldier_1").toString()));

    /**
     * This is a separate entity type that shares its class with SAGA_GOMAH_SOLDIER_1. An
     * instanceof check on GomahSoldierEntity matches both, so code that must tell them apart has
     * to compare entity types against these two handles instead.
     */
    public static final RegistryObject<EntityType<SagaDaimaEntity.GomahSoldierEntity>> SAGA_GOMAH_SOLDIER_2 =
            ENTITY_TYPES.register("saga_gomah_soldier_2", () ->
                    EntityType.Builder.<SagaDaimaEntity.GomahSoldierEntity>m_20704_(SagaDaimaEntity.GomahSoldierEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.7F, 2.1F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_gomah_soldier_2").toString()));

    // ========== Majin ==========
    public static final RegistryObject<EntityType<SagaDaimaEntity.MajinDuuEntity>> SAGA_MAJIN_DUU =
            ENTITY_TYPES.register("saga_majin_duu", () ->
                    EntityType.Builder.<SagaDaimaEntity.MajinDuuEntity>m_20704_(SagaDaimaEntity.MajinDuuEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.7F, 1.5F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_majin_duu").toString()));

    /**
     * Majin Kuu passes 0.8F and 2.0F, while Majin Duu above passes 0.7F and 1.5F; the two are not
     * interchangeable.
     */
    public static final RegistryObject<EntityType<SagaDaimaEntity.MajinKuuEntity>> SAGA_MAJIN_KUU =
            ENTITY_TYPES.register("saga_majin_kuu", () ->
                    EntityType.Builder.<SagaDaimaEntity.MajinKuuEntity>m_20704_(SagaDaimaEntity.MajinKuuEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.8F, 2.0F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_majin_kuu").toString()));

    // ========== Tamagami ==========
    public static final RegistryObject<EntityType<SagaDaimaEntity.Tamagami1Entity>> SAGA_TAMAGAMI_1 =
            ENTITY_TYPES.register("saga_tamagami_1", () ->
                    EntityType.Builder.<SagaDaimaEntity.Tamagami1Entity>m_20704_(SagaDaimaEntity.Tamagami1Entity::new, MobCategory.MONSTER)
                            .m_20699_(1.0F, 3.5F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_tamagami_1").toString()));

    /**
     * The powered variant is a distinct type with its own class and ID. It shares the 1.0F and
     * 3.5F values of its plain counterpart.
     */
    public static final RegistryObject<EntityType<SagaDaimaEntity.Tamagami1PoweredEntity>> SAGA_TAMAGAMI_1_POWERED =
            ENTITY_TYPES.register("saga_tamagami_1_powered", () ->
                    EntityType.Builder.<SagaDaimaEntity.Tamagami1PoweredEntity>m_20704_(SagaDaimaEntity.Tamagami1PoweredEntity::new, MobCategory.MONSTER)
                            .m_20699_(1.0F, 3.5F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_tamagami_1_powered").toString()));

    /**
     * Tamagami 2 keeps the same 1.0F and 3.5F pair as Tamagami 1, for both its plain and powered
     * types.
     */
    public static final RegistryObject<EntityType<SagaDaimaEntity.Tamagami2Entity>> SAGA_TAMAGAMI_2 =
            ENTITY_TYPES.register("saga_tamagami_2", () ->
                    EntityType.Builder.<SagaDaimaEntity.Tamagami2Entity>m_20704_(SagaDaimaEntity.Tamagami2Entity::new, MobCategory.MONSTER)
                            .m_20699_(1.0F, 3.5F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_tamagami_2").toString()));

    /**
     * Has the same arguments as SAGA_TAMAGAMI_2 apart from the class, path and ID string.
     */
    public static final RegistryObject<EntityType<SagaDaimaEntity.Tamagami2PoweredEntity>> SAGA_TAMAGAMI_2_POWERED =
            ENTITY_TYPES.register("saga_tamagami_2_powered", () ->
                    EntityType.Builder.<SagaDaimaEntity.Tamagami2PoweredEntity>m_20704_(SagaDaimaEntity.Tamagami2PoweredEntity::new, MobCategory.MONSTER)
                            .m_20699_(1.0F, 3.5F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_tamagami_2_powered").toString()));

    /**
     * Tamagami 3 differs from the first two by passing 1.1F and 3.1F to m_20699_.
     */
    public static final RegistryObject<EntityType<SagaDaimaEntity.Tamagami3Entity>> SAGA_TAMAGAMI_3 =
            ENTITY_TYPES.register("saga_tamagami_3", () ->
                    EntityType.Builder.<SagaDaimaEntity.Tamagami3Entity>m_20704_(SagaDaimaEntity.Tamagami3Entity::new, MobCategory.MONSTER)
                            .m_20699_(1.1F, 3.1F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_tamagami_3").toString()));

    /**
     * Repeats Tamagami 3's 1.1F and 3.1F, so both of its types use the same values.
     */
    public static final RegistryObject<EntityType<SagaDaimaEntity.Tamagami3PoweredEntity>> SAGA_TAMAGAMI_3_POWERED =
            ENTITY_TYPES.register("saga_tamagami_3_powered", () ->
                    EntityType.Builder.<SagaDaimaEntity.Tamagami3PoweredEntity>m_20704_(SagaDaimaEntity.Tamagami3PoweredEntity::new, MobCategory.MONSTER)
                            .m_20699_(1.1F, 3.1F)
                            .m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_tamagami_3_powered").toString()));

    /**
     * Attaches the deferred register to the given bus so its suppliers run when the entity type
     * registry event fires. It should be called once, early, with the mod event bus. Forge throws
     * IllegalStateException if a DeferredRegister is attached a second time, and if this is never
     * called, every handle above stays empty.
     */
    public static void register(IEventBus bus) {
        // Reading ENTITY_TYPES here also triggers this class's static initialisation. As a result,
        // every register call above has queued its entry before the bus is attached.
        ENTITY_TYPES.register(bus);
    }
}
