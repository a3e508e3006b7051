/*
 * Defines a fighter NPC whose model and texture paths are synced string entries and whose health,
 * damage, defense, speed and ki moves come from a ChampionsNpcProfile, optionally raised by soul
 * attribute JSON. When the persistent data carries the ChampionsSoul marker, the entity is steered
 * by persistent-data keys instead of its own AI. configureSoulGuard swaps the goals for a single
 * melee-and-skill goal, m_6710_ accepts only the ChampionsSoulTarget entity, ChampionsSoulFixed
 * pins it in place, and ChampionsSoulFlight makes tickSoulFlight set one bounded velocity step per
 * server tick, which m_7023_ then applies. Model, texture and defense are saved with the entity,
 * and loading re-runs configureSoulGuard for soul entities.
 */
package com.dragonminez.champions.npc;

import com.dragonminez.common.init.EntityAttributes;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.util.IHealthFixable;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** DragonMineZ fighter NPC with a configurable model, texture and profile-driven combat stats. */
public final class ChampionsNpcFighterEntity extends DBSagasEntity {
    /**
     * Makes configureSoulGuard run once per instance. It is not saved, so m_7378_ calls
     * configureSoulGuard again after a load.
     */
    private boolean soulGuardConfigured;
    /**
     * True while tickSoulFlight is following a flight command. m_7023_ then moves by velocity
     * alone, and m_8119_ faces the route even when navigation is idle.
     */
    private boolean soulFlightActive;
    /**
     * Last JSON string applied by applySoulAttributes; an identical string returns at once. It is
     * set only after a full apply, so a call that returns early or throws is redone next time.
     */
    private String lastSoulAttributes;
    /**
     * Text of the last applied techniques array, so the skill pool is rebuilt only when that text
     * changes.
     */
    private String lastSoulTechniques;
    /**
     * The setters replace these values with the same robotxv defaults when given null, blank or
     * overlong input.
     */
    private static final EntityDataAccessor<String> MODEL =
            SynchedEntityData.m_135353_(ChampionsNpcFighterEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> TEXTURE =
            SynchedEntityData.m_135353_(ChampionsNpcFighterEntity.class, EntityDataSerializers.f_135030_);

    public ChampionsNpcFighterEntity(EntityType<? extends Monster> type, Level level) { super(type, level); }

    @Override protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(MODEL, "dragonminez:geo/entity/enemies/robotxv.geo.json");
        this.f_19804_.m_135372_(TEXTURE, "dragonminez:textures/entity/enemies/robotxv.png");
    }

    public String getModelLocation() { return this.f_19804_.m_135370_(MODEL); }
    /**
     * Returns false for every soul entity, whatever the parent would answer.
     */
    @Override protected boolean m_8028_() {
        return !this.getPersistentData().m_128403_("ChampionsSoul") && super.m_8028_();
    }

    public void configureSoulGuard() {
        if (this.soulGuardConfigured) return;
        this.soulGuardConfigured = true;
        // Both selectors get an always-true predicate before the single custom goal is added at
        // priority 2.
        this.f_21346_.m_262460_(goal -> true);
        this.f_21345_.m_262460_(goal -> true);
        this.f_21345_.m_25352_(2, new Goal() {
            private int cooldown;
            @Override public boolean m_183429_() { return true; }
            // The goal can start only while m_5448_ returns a non-null target whose m_6084_ is
            // true.
            @Override public boolean m_8036_() {
                return ChampionsNpcFighterEntity.this.m_5448_() != null && ChampionsNpcFighterEntity.this.m_5448_().m_6084_();
            }
            @Override public void m_8037_() {
                LivingEntity target = ChampionsNpcFighterEntity.this.m_5448_();
                // On these early-return ticks the cooldown does not count down, so a stunned or
                // downed spell delays the next swing.
                if (target == null || ChampionsNpcFighterEntity.this.m_21525_() || ChampionsNpcFighterEntity.this.isStunned() || ChampionsNpcFighterEntity.this.isDowned()) return;
                ChampionsNpcFighterEntity.this.m_21563_().m_24960_(target, 30.0F, 30.0F);
                if (cooldown > 0) cooldown--;
                // Skill casting is checked every tick, independently of the melee range test
                // below.
                if (ChampionsNpcFighterEntity.this.hasSkillReady() && !ChampionsNpcFighterEntity.this.isCasting() && !ChampionsNpcFighterEntity.this.isComboing())
                    ChampionsNpcFighterEntity.this.startFirstAvailableSkill();
                // The squared distance is compared with reach squared plus the target's unsquared
                // m_20205_. For example, 0.6 for both gives reach 1.2, and the swing fires at a
                // squared distance up to 1.44 + 0.6 = 2.04.
                double reach = ChampionsNpcFighterEntity.this.m_20205_() * 2.0F;
                if (cooldown == 0 && ChampionsNpcFighterEntity.this.m_20280_(target) <= reach * reach + target.m_20205_()
                        && ChampionsNpcFighterEntity.this.m_21574_().m_148306_(target)
                        && ChampionsNpcFighterEntity.this.m_7327_(target)) {
                    ChampionsNpcFighterEntity.this.m_6674_(InteractionHand.MAIN_HAND);
                    // Ticks until the next swing are 20 divided by the f_22283_ value, with that
                    // value floored at 0.01 and the result floored at 2. A value of 4 gives 5
                    // ticks, 20 gives 2, and 0 gives 2000.
                    cooldown = (int) Math.max(2, 20 / Math.max(0.01,
                            ChampionsNpcFighterEntity.this.m_21133_(Attributes.f_22283_)));
                }
            }
        });
        // A null target passes straight through the override's soul filter to the parent.
        this.m_6710_(null);
        this.m_21557_(true);
        this.m_21530_();
    }

    @Override protected boolean hasExternalMovementControl() {
        return this.getPersistentData().m_128403_("ChampionsSoul");
    }

    /**
     * The position is recorded before super.m_8119_ so that the yaw set afterwards follows the
     * movement made during this tick.
     */
    @Override public void m_8119_() {
        double routeX = this.m_20185_(); double routeZ = this.m_20189_();
        if (!this.m_9236_().f_46443_ && hasExternalMovementControl()) tickSoulFlight();
        // A fixed soul stops navigation and has all three movement inputs zeroed before the parent
        // tick. m_20242_ receives true only when it can fly and is not flagged ground-only.
        if (!this.m_9236_().f_46443_ && hasExternalMovementControl() && this.getPersistentData().m_128471_("ChampionsSoulFixed")) {
            this.m_21573_().m_26573_();
            this.m_7910_(0.0F); this.m_21570_(0.0F); this.m_21564_(0.0F); this.m_6862_(false);
            this.m_20242_(canFly() && !this.getPersistentData().m_128471_("ChampionsSoulGroundOnly"));
        }
        super.m_8119_();
        // This only applies on the server to an idle soul with no target that is not fixed and is
        // either flying or still has navigation running.
        if (!this.m_9236_().f_46443_ && hasExternalMovementControl() && !m_21525_() && !isStunned() && m_5448_() == null
                && !this.getPersistentData().m_128471_("ChampionsSoulFixed") && (this.soulFlightActive || !this.m_21573_().m_26571_())) {
            float yaw = SoulRouteFacing.yaw(this.m_20185_() - routeX, this.m_20189_() - routeZ, this.m_146908_());
            this.m_146922_(yaw); this.m_5618_(yaw); this.m_5616_(yaw); this.m_146926_(0.0F);
        }
    }

    /**
     * Reads a ChampionsSoulFlight compound holding the destination x/y/z, the sphere centre
     * cx/cy/cz, radius, speed and expires, and turns it into a single velocity step for this tick.
     * Without a command, the flight state is torn down only once, on the first tick after flight
     * was active.
     */
    private void tickSoulFlight() {
        CompoundTag data = this.getPersistentData();
        if (!data.m_128441_("ChampionsSoulFlight")) {
            if (this.soulFlightActive) {
                this.m_20256_(Vec3.f_82478_); this.m_20242_(false); this.setFlying(false); this.soulFlightActive = false;
            }
            return;
        }
        CompoundTag command = data.m_128469_("ChampionsSoulFlight");
        // Any of these conditions deletes the command itself, so flight does not resume when the
        // condition clears. Expiry is passed once game time exceeds expires.
        if (!canFly() || !this.m_6084_() || this.m_21525_() || this.isStunned() || this.m_5448_() != null
                || data.m_128471_("ChampionsSoulFixed") || this.m_9236_().m_46467_() > command.m_128454_("expires")) {
            data.m_128473_("ChampionsSoulFlight");
            this.m_20256_(Vec3.f_82478_); this.m_20242_(false); this.setFlying(false); this.soulFlightActive = false;
            return;
        }

        Vec3 destination = new Vec3(command.m_128459_("x"), command.m_128459_("y"), command.m_128459_("z"));
        Vec3 center = new Vec3(command.m_128459_("cx"), command.m_128459_("cy"), command.m_128459_("cz"));
        double radius = command.m_128459_("radius");
        // Speed is the f_22279_ value times the command speed, clamped to 0.01 to 0.35. For
        // example, 0.25 × 2 = 0.5 becomes 0.35, and 0.1 × 0.05 = 0.005 becomes 0.01.
        double speed = Math.min(0.35, Math.max(0.01,
                this.m_21133_(Attributes.f_22279_) * command.m_128459_("speed")));
        Vec3 difference = destination.m_82546_(this.m_20182_());
        // A remaining distance within one step is taken whole, so the entity lands exactly on the
        // destination. If 0.2 blocks remain at speed 0.35, the step is that 0.2.
        Vec3 step = difference.m_82553_() <= speed ? difference : difference.m_82541_().m_82490_(speed);
        boolean safe = safeSoulFlightStep(step, center, radius);

        // When the direct step is blocked, climb instead while still less than
        // 4 blocks above the destination and not yet over it horizontally.
        if (!safe && this.m_20186_() < destination.f_82480_ + 4.0 && Math.abs(difference.f_82479_) + Math.abs(difference.f_82481_) > 0.25) {
            Vec3 climb = new Vec3(0.0D, speed, 0.0D);
            if (safeSoulFlightStep(climb, center, radius)) { step = climb; safe = true; }
        }

        // Navigation and inputs are cleared every tick so that pathing does not add movement on
        // top of the velocity set here.
        this.m_21573_().m_26573_();
        this.m_7910_(0.0F); this.m_21570_(0.0F); this.m_21564_(0.0F); this.m_6862_(false); this.soulFlightActive = true;
        this.setFlying(true); this.setFlyingFast(false); this.m_20242_(true);
        // A blocked tick zeroes velocity and sets BLOCKED_SEGMENT, and a successful one removes
        // it, so the flag describes only the latest tick.
        this.m_20256_(safe ? step : Vec3.f_82478_);
        if (safe) {
            data.m_128473_("ChampionsSoulMovementFailure");
        } else {
            data.m_128359_("ChampionsSoulMovementFailure", "BLOCKED_SEGMENT");
        }
    }

    /**
     * Checks that the whole swept step is finite, stays within the allowed
     * radius, the build height and the world border, lies in loaded chunks and
     * is free of collisions and liquids.
     */
    private boolean safeSoulFlightStep(Vec3 step, Vec3 center, double radius) {
        AABB swept = this.m_20191_().m_82369_(step);
        // The radius test checks only the end position against radius squared, and a radius of
        // zero, below zero or not finite fails every step.
        return Double.isFinite(step.m_82556_()) && Double.isFinite(radius) && radius > 0.0D
                && this.m_20182_().m_82549_(step).m_82557_(center) <= radius * radius
                && swept.f_82289_ >= this.m_9236_().m_141937_()
                && swept.f_82292_ <= this.m_9236_().m_151558_()
                && this.m_9236_().m_6857_().m_61935_(swept)
                && this.m_9236_().m_46832_(
                        BlockPos.m_274561_(swept.f_82288_, swept.f_82289_, swept.f_82290_),
                        BlockPos.m_274561_(swept.f_82291_, swept.f_82292_, swept.f_82293_))
                && this.m_9236_().m_45756_(this, swept)
                && !this.m_9236_().m_46855_(swept);
    }

    /**
     * While flight is active on the server, player-style input is ignored. The body moves by its
     * current velocity, which is then zeroed so it cannot carry into the next tick.
     */
    @Override public void m_7023_(Vec3 input) {
        if (!this.m_9236_().f_46443_ && this.soulFlightActive) {
            this.m_6478_(MoverType.SELF, this.m_20184_());
            this.m_20256_(Vec3.f_82478_);
            return;
        }
        super.m_7023_(hasExternalMovementControl() && this.getPersistentData().m_128471_("ChampionsSoulFixed")
                ? Vec3.f_82478_ : input);
    }

    /**
     * For soul entities only the body turns toward the target. Hovering requires not ground-only,
     * being fixed or holding a flight command, and canFly.
     */
    @Override protected void handleCommonCombatMovement(LivingEntity target, boolean actionActive) {
        if (!hasExternalMovementControl()) { super.handleCommonCombatMovement(target, actionActive); return; }
        if (target != null) rotateBodyToTarget(target);
        boolean hover = !this.getPersistentData().m_128471_("ChampionsSoulGroundOnly")
                && (this.getPersistentData().m_128471_("ChampionsSoulFixed") || this.getPersistentData().m_128441_("ChampionsSoulFlight"))
                && canFly();
        this.setFlying(hover); this.setFlyingFast(false); this.m_20242_(hover);
    }

    @Override public boolean m_6072_() {
        return !this.getPersistentData().m_128403_("ChampionsSoul") && super.m_6072_();
    }

    /**
     * A non-null target is dropped for a soul entity unless ChampionsSoulTarget is present and its
     * UUID matches the target's. A null target always goes through.
     */
    @Override public void m_6710_(LivingEntity target) {
        if (target != null && this.getPersistentData().m_128403_("ChampionsSoul")
                && (!this.getPersistentData().m_128403_("ChampionsSoulTarget")
                || !target.m_20148_().equals(this.getPersistentData().m_128342_("ChampionsSoulTarget")))) return;
        super.m_6710_(target);
    }

    public String getTextureLocation() { return this.f_19804_.m_135370_(TEXTURE); }
    public void setModelLocation(String value) { this.f_19804_.m_135381_(MODEL, safe(value, "dragonminez:geo/entity/enemies/robotxv.geo.json")); }
    public void setTextureLocation(String value) { this.f_19804_.m_135381_(TEXTURE, safe(value, "dragonminez:textures/entity/enemies/robotxv.png")); }

    /**
     * The attributes are set before m_21153_ is called. Fly speed is floored at 0.35, while
     * defaultMovementSpeed keeps the raw profile value.
     */
    public void applyProfile(ChampionsNpcProfile profile) {
        this.m_6593_(Component.m_237113_(profile.name())); this.m_20340_(true);
        this.setModelLocation(profile.model()); this.setTextureLocation(profile.texture());
        this.setBattlePower(profile.battlePower());
        this.setAiTierById(profile.aiTier()); this.setKiBlastDamage((float) profile.kiDamage());
        this.setFlySpeed(Math.max(0.35D, profile.movementSpeed())); this.defaultMovementSpeed = profile.movementSpeed();
        setAttribute(Attributes.f_22276_, profile.health()); setAttribute(Attributes.f_22279_, profile.movementSpeed());
        setAttribute(Attributes.f_22281_, profile.meleeDamage());
        if (this.m_21204_().m_22171_(EntityAttributes.KI_BLAST_DAMAGE.get()))
            setAttribute(EntityAttributes.KI_BLAST_DAMAGE.get(), profile.kiDamage());
        ChampionsNpcDefense.set(this, profile.defense());
        // Exact health is updated only on the server for managed entities, with the profile health
        // used as both current and maximum.
        if (!this.m_9236_().f_46443_ && ChampionsExactHealthService.isManaged(this)) {
            BigDecimal health = BigDecimal.valueOf(profile.health());
            ChampionsExactHealthService.applyNpcEditorState(this, health, health,
                    BigDecimal.valueOf(profile.meleeDamage()), null,
                    BigDecimal.valueOf(profile.kiDamage()), BigDecimal.valueOf(profile.defense()),
                    null, BigDecimal.valueOf(profile.battlePower()));
        }
        // The cap before the float cast keeps huge values finite. For example, 1e40 becomes
        // Float.MAX_VALUE.
        if (!ChampionsExactHealthService.isExact(this)) this.m_21153_((float) Math.min(profile.health(), Float.MAX_VALUE));
        applyProfileMoves(profile);
    }

    /**
     * Rebuilds the skill pool from the profile moves. A colour of 0 or above gets a border
     * darkened by 0.85 and a third colour darkened by 0.60 from that border. A negative colour
     * uses the short addKiSkill form.
     */
    private void applyProfileMoves(ChampionsNpcProfile profile) {
        this.getSkillPool().clear();
        for (ChampionsNpcProfile.KiMove move : profile.parsedMoves()) {
            if (move.color() >= 0) {
                int border = ChampionsNpcProfile.darken(move.color(), 0.85F);
                addKiSkill(move.type(), move.cooldown(), move.size(), move.color(), border,
                        ChampionsNpcProfile.darken(border, 0.60F));
            } else addKiSkill(move.type(), move.cooldown(), move.size());
        }
    }

    /**
     * Throws if the string is not a JSON object or a read key is missing. A null presentation
     * profile returns without recording the JSON.
     */
    public void applySoulAttributes(String json) {
        if (json.equals(this.lastSoulAttributes)) return;
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        ChampionsNpcProfile profile = ChampionsCoreSoulBackend.presentationProfile(root.get("profile").getAsString(),
                root.get("name").getAsString(), root.get("level").getAsInt());
        if (profile == null) return;
        JsonObject values = root.getAsJsonObject("attributes");
        double efficiency = root.get("combatEfficiency").getAsDouble();
        // Example with profile health 100 and VITALITY 5 gives a maximum of 150. Profile melee 10,
        // STRENGTH 4, STRIKE_POWER 2 and efficiency 1.5 give (10 + 4 + 1) × 1.5 = 22.5. Defense
        // only adds RESISTANCE and ignores efficiency.
        double maximum = profile.health() + values.get("VITALITY").getAsDouble() * 10.0D;
        double melee = (profile.meleeDamage() + values.get("STRENGTH").getAsDouble()
                + values.get("STRIKE_POWER").getAsDouble() * 0.50D) * efficiency;
        double ki = (profile.kiDamage() + values.get("KI_POWER").getAsDouble()
                + values.get("ENERGY").getAsDouble() * 0.50D) * efficiency;
        double defense = profile.defense() + values.get("RESISTANCE").getAsDouble();
        // Current health is read before the maximum changes, so it is kept but clamped to the new
        // maximum rather than refilled.
        float current = this.m_21223_();
        setAttribute(Attributes.f_22276_, maximum);
        setAttribute(Attributes.f_22281_, melee);
        setAttribute(EntityAttributes.KI_BLAST_DAMAGE.get(), ki);
        this.setKiBlastDamage((float) ki); ChampionsNpcDefense.set(this, defense);
        if (ChampionsExactHealthService.isManaged(this)) {
            java.math.BigDecimal health = ChampionsExactHealthService.current(this);
            ChampionsExactHealthService.applyNpcEditorState(this, health.min(java.math.BigDecimal.valueOf(maximum)),
                    java.math.BigDecimal.valueOf(maximum), java.math.BigDecimal.valueOf(melee), null,
                    java.math.BigDecimal.valueOf(ki), java.math.BigDecimal.valueOf(defense), null, null);
        } else this.m_21153_(Math.min(current, (float) maximum));
        String techniques = root.getAsJsonArray("techniques").toString();
        if (!techniques.equals(this.lastSoulTechniques)) {
            // Only championscore:kamehameha is recognized, and other entries are ignored. Any cast
            // in progress is stopped before the pool goes back to the profile's own moves.
            if (this.isCasting()) this.stopCasting();
            applyProfileMoves(profile);
            for (JsonElement technique : root.getAsJsonArray("techniques")) {
                if ("championscore:kamehameha".equals(technique.getAsString()))
                    addKiSkill(KiSkillType.KAMEHAMEHA, 100, 1.0F);
            }
            this.lastSoulTechniques = techniques;
        }
        this.lastSoulAttributes = json;
    }

    /**
     * Attributes the entity does not have are skipped silently.
     */
    private void setAttribute(Attribute attribute, double value) {
        var instance = this.m_21051_(attribute); if (instance != null) instance.m_22100_(value);
    }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("ChampionsNpcModel", getModelLocation());
        tag.m_128359_("ChampionsNpcTexture", getTextureLocation());
        tag.m_128347_("ChampionsNpcDefense", ChampionsNpcDefense.get(this));
    }

    /**
     * For exact-health entities the parent read runs inside readNativeCarrier, and the restore
     * point is then set to -1. The saved strings go back through the setters, so they are
     * sanitised again. The soul check runs after the parent read so it sees the loaded persistent
     * data.
     */
    @Override public void m_7378_(CompoundTag tag) {
        if (ChampionsExactHealthService.isExact(this)) { ChampionsExactHealthService.readNativeCarrier(this, () -> super.m_7378_(tag)); ((IHealthFixable)(Object)this).dragonminez$setHealthRestorePoint(-1.0F); }
        else super.m_7378_(tag);
        if (tag.m_128441_("ChampionsNpcModel")) setModelLocation(tag.m_128461_("ChampionsNpcModel"));
        if (tag.m_128441_("ChampionsNpcTexture")) setTextureLocation(tag.m_128461_("ChampionsNpcTexture"));
        if (tag.m_128441_("ChampionsNpcDefense")) ChampionsNpcDefense.set(this, tag.m_128459_("ChampionsNpcDefense"));
        if (this.getPersistentData().m_128403_("ChampionsSoul")) configureSoulGuard();
    }

    /**
     * Length is checked before trimming. A 190-character path with 5 trailing spaces (195
     * characters) therefore falls back.
     */
    private static String safe(String value, String fallback) {
        return value == null || value.isBlank() || value.length() > 192 ? fallback : value.trim();
    }
}
