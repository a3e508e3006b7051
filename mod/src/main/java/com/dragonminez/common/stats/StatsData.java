package com.dragonminez.common.stats;

import com.dragonminez.champions.combat.PvpFormPower;
import com.dragonminez.champions.linhagem.RacialTreeData;
import com.dragonminez.champions.sintonia.servidor.SintoniaDados;
import com.dragonminez.champions.ultimates.UltimateTreeData;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceStatsConfig;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.TamagamiSequenceData;
import com.dragonminez.common.stats.character.BonusStats;
import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.stats.character.Cooldowns;
import com.dragonminez.common.stats.character.Effects;
import com.dragonminez.common.stats.character.Movement;
import com.dragonminez.common.stats.character.Resources;
import com.dragonminez.common.stats.character.Stats;
import com.dragonminez.common.stats.character.Status;
import com.dragonminez.common.stats.skills.Skills;
import com.dragonminez.common.stats.techniques.Techniques;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * A player's stats: the capability attached to every player. It holds the parts (status,
 * resources, character, trained stats, bonuses, skills, techniques, cooldowns, effects and the
 * trees) and works out from them the values the game uses: maxima of health, ki, stamina and
 * poise, damage, defense, battle power and level.
 */
public class StatsData {
    /** Every trained stat starts here. */
    public static final BigInteger INITIAL_STAT = BigInteger.valueOf(5);
    /** The defense at which the mitigation curve is near its cap. */
    private static final double DEFENSE_CURVE_MAX = 1000.0D;
    private static final BigDecimal MITIGATION_CAP = new BigDecimal("0.75");
    private static final MathContext MATH = MathContext.DECIMAL64;

    private final Player player;
    private final Status status = new Status();
    private final Resources resources = new Resources(this);
    private final Character character = new Character();
    private final Stats stats = new Stats();
    private final BonusStats bonusStats = new BonusStats();
    private final Skills skills = new Skills();
    private final Techniques techniques = new Techniques();
    private final Cooldowns cooldowns = new Cooldowns();
    private final Effects effects = new Effects();
    private final Movement movement = new Movement();
    private final UltimateTreeData ultimateTree = new UltimateTreeData();
    private final RacialTreeData racialTree = new RacialTreeData();
    private final PlayerQuestData playerQuestData = new PlayerQuestData();
    private final SintoniaDados sintonia = new SintoniaDados();
    private CompoundTag dragonWishState = new CompoundTag();
    private BigDecimal committedDamageDealt = BigDecimal.ZERO;
    private BigDecimal committedDamageTaken = BigDecimal.ZERO;
    private BigInteger externalAttributeCap;
    private boolean loadedFromNbt;

    public StatsData(Player player) {
        this.player = player;
        for (String id : Stats.IDS) stats.setStatExact(id, INITIAL_STAT);
        skills.registerDefaultSkill("fly", 10);
        skills.registerDefaultSkill("potentialunlock", 50);
        resources.refill();
    }

    public Player getPlayer() { return player; }
    public Status getStatus() { return status; }
    public Resources getResources() { return resources; }
    public Character getCharacter() { return character; }
    public Stats getStats() { return stats; }
    public BonusStats getBonusStats() { return bonusStats; }
    public Skills getSkills() { return skills; }
    public Techniques getTechniques() { return techniques; }
    public Cooldowns getCooldowns() { return cooldowns; }
    public Effects getEffects() { return effects; }
    public Movement getMovement() { return movement; }
    public UltimateTreeData getUltimateTree() { return ultimateTree; }
    public RacialTreeData getRacialTree() { return racialTree; }
    /** The character's quests, saved under "PlayerQuestData" and sent to the client with the stats. */
    public PlayerQuestData getPlayerQuestData() { return playerQuestData; }
    /** The Tamagami sequence is part of the quest data. */
    public TamagamiSequenceData getTamagamiSequence() { return playerQuestData.getTamagamiSequence(); }
    public CompoundTag getDragonWishState() { return dragonWishState; }
    /** The Sintonia state, saved under {@link SintoniaDados#BLOCO}. */
    public SintoniaDados getSintonia() { return sintonia; }
    /** Whether these stats were last read from a save rather than freshly made. */
    public boolean loadedFromNbt() { return loadedFromNbt; }

    // Stats and multipliers

    /** The trained value of a stat (STR, SKP, RES, VIT, PWR, ENE). */
    public BigInteger getCurrentStatValueExact(String stat) {
        return stats.getStatExact(stat);
    }

    public BigInteger getInitialStatValueExact(String stat) {
        return Stats.indexOf(stat) < 0 ? BigInteger.ZERO : INITIAL_STAT;
    }

    /**
     * Multiplier of the active form on a stat. Forms carry their multipliers in their own data;
     * a character in no form, or whose form gives none here, has 1.
     */
    public double getFormMultiplier(String stat) {
        return 1.0D;
    }

    /** Everything that multiplies a stat: the form multiplier, and 1.2 under the majin effect. */
    public double getTotalMultiplier(String stat) {
        double multiplier = getFormMultiplier(stat);
        if (effects.hasEffect("majin")) multiplier *= 1.2D;
        return multiplier;
    }

    /** Power release as a factor: 100% gives 1. */
    private BigDecimal releaseFactor() {
        return BigDecimal.valueOf(resources.getPowerRelease()).movePointLeft(2);
    }

    /** A stat with its bonuses and multipliers; a stat past the external cap counts as the cap. */
    private BigDecimal effective(String stat, String bonusKey, boolean withForms) {
        BigInteger base = stats.getStatExact(stat);
        if (externalAttributeCap != null) base = base.min(externalAttributeCap);
        double multiplier = withForms ? getTotalMultiplier(stat) : 1.0D;
        return bonusStats.apply(bonusKey, new BigDecimal(base), BigDecimal.valueOf(multiplier)).max(BigDecimal.ZERO);
    }

    /** Caps every stat at this value in the formulas (null or zero or less removes the cap). */
    public void setExternalAttributeCap(BigInteger cap) {
        externalAttributeCap = cap == null || cap.signum() <= 0 ? null : cap;
        resources.clampToMaximums();
    }

    /** The highest value of a stat the server allows (the gameplay maxValue of the server config). */
    public int getConfiguredMaxValue() {
        return ConfigManager.getServerConfig().getGameplay().getMaxValue();
    }

    /** The largest flat bonus one stat may get from racial boosts: a tenth of the trained total. */
    public double getStatBonusCeiling() {
        return Math.max(1.0D, stats.getTotalStatsExact().doubleValue() / 10.0D);
    }

    // Maxima

    /** Health bonus from vitality: 4 per point. */
    public BigDecimal getHealthBonusExact() {
        return effective("VIT", "VIT", true).multiply(BigDecimal.valueOf(4));
    }

    /** Maximum health: 20 plus the health bonus. */
    public BigDecimal getMaxHealthExact() {
        return BigDecimal.valueOf(20).add(getHealthBonusExact());
    }

    public float getMaxHealth() { return toFloat(getMaxHealthExact()); }

    /** Maximum ki: 40 plus 10 per point of energy. */
    public BigDecimal getMaxEnergyExact() {
        return BigDecimal.valueOf(40).add(effective("ENE", "ENE", true).multiply(BigDecimal.TEN));
    }

    public float getMaxEnergy() { return toFloat(getMaxEnergyExact()); }

    /** Maximum stamina: 30 plus 5 per point of resistance (stamina bonuses). */
    public BigDecimal getMaxStaminaExact() {
        return BigDecimal.valueOf(30).add(effective("RES", "STM", true).multiply(BigDecimal.valueOf(5)));
    }

    public float getMaxStamina() { return toFloat(getMaxStaminaExact()); }

    /** Maximum poise: 10 plus 2 per point of resistance (defense bonuses). */
    public BigDecimal getMaxPoiseExact() {
        return BigDecimal.TEN.add(effective("RES", "DEF", true).multiply(BigDecimal.valueOf(2)));
    }

    public float getMaxPoise() { return toFloat(getMaxPoiseExact()); }

    /** Ki regained per second: 2% of the maximum, doubled while charging ki. */
    public BigDecimal getEnergyRegenPerSecondExact(boolean charging) {
        BigDecimal regen = getMaxEnergyExact().multiply(new BigDecimal("0.02"));
        return charging ? regen.multiply(BigDecimal.valueOf(2)) : regen;
    }

    /** The class stats of the character's race (races/&lt;race&gt;/stats.json); the defaults without one. */
    private RaceStatsConfig.ClassStats classStats() {
        RaceStatsConfig race = ConfigManager.getRaceStats(character.getRaceName());
        RaceStatsConfig.ClassStats classStats = race == null ? null : race.getClassStats(character.getCharacterClass());
        return classStats == null ? new RaceStatsConfig.ClassStats() : classStats;
    }

    /** Health regained per second: the class regenerates a base plus a share of vitality every 5 seconds. */
    public BigDecimal getHealthRegenPerSecondExact() {
        RaceStatsConfig.ClassStats c = classStats();
        return BigDecimal.valueOf(c.getBaseHp5()).add(effective("VIT", "VIT", true).multiply(BigDecimal.valueOf(c.getHp5VitScaling())))
                .divide(BigDecimal.valueOf(5), MATH).max(BigDecimal.ZERO);
    }

    /** Stamina regained per second: the class regenerates a base plus a share of the stamina stat every 5 seconds. */
    public BigDecimal getStaminaRegenPerSecondExact() {
        RaceStatsConfig.ClassStats c = classStats();
        return BigDecimal.valueOf(c.getBaseSp5()).add(effective("RES", "STM", true).multiply(BigDecimal.valueOf(c.getSp5StmScaling())))
                .divide(BigDecimal.valueOf(5), MATH).max(BigDecimal.ZERO);
    }

    // Damage and defense

    private BigDecimal damage(String stat, String bonusKey, double perPoint, boolean withForms, BigDecimal release) {
        return BigDecimal.ONE.add(effective(stat, bonusKey, withForms).multiply(BigDecimal.valueOf(perPoint))).multiply(release);
    }

    /** Melee damage: 1 plus half the strength, scaled by the power release. */
    public BigDecimal getMeleeDamageExact() { return damage("STR", "STR", 0.5D, true, releaseFactor()); }
    public BigDecimal getMeleeDamageExact(LivingEntity target) { return relativeFormPvp(target) ? relativeFormDamageExact((Player) target, "STR") : getMeleeDamageExact(); }
    public double getMeleeDamage() { return toDouble(getMeleeDamageExact()); }
    public double getMeleeDamage(LivingEntity target) { return toDouble(getMeleeDamageExact(target)); }

    /** Strike damage: 1 plus 0.6 per point of strike power, scaled by the power release. */
    public BigDecimal getStrikeDamageExact() { return damage("SKP", "SKP", 0.6D, true, releaseFactor()); }
    public BigDecimal getStrikeDamageExact(LivingEntity target) { return relativeFormPvp(target) ? relativeFormDamageExact((Player) target, "SKP") : getStrikeDamageExact(); }

    /** Ki damage: 1 plus half the ki power, scaled by the power release. */
    public BigDecimal getKiDamageExact() { return damage("PWR", "PWR", 0.5D, true, releaseFactor()); }
    public BigDecimal getKiDamageExact(LivingEntity target) { return relativeFormPvp(target) ? relativeFormDamageExact((Player) target, "PWR") : getKiDamageExact(); }
    public double getKiDamage() { return toDouble(getKiDamageExact()); }
    public double getKiDamage(LivingEntity target) { return toDouble(getKiDamageExact(target)); }

    /** The highest power release the character can reach, in percent (50 plus 5 per potential unlock level). */
    public int getMaxRelease() {
        return Math.max(1, Math.min(1000, 50 + Math.max(0, skills.getSkillLevel("potentialunlock")) * 5));
    }

    private BigDecimal maxReleaseFactor() {
        return BigDecimal.valueOf(getMaxRelease()).movePointLeft(2);
    }

    public BigDecimal getMaxMeleeDamageExact() { return damage("STR", "STR", 0.5D, true, maxReleaseFactor()); }
    public BigDecimal getMaxStrikeDamageExact() { return damage("SKP", "SKP", 0.6D, true, maxReleaseFactor()); }
    public BigDecimal getMaxKiDamageExact() { return damage("PWR", "PWR", 0.5D, true, maxReleaseFactor()); }

    private static String channelStat(String channel) {
        String c = channel == null ? "" : channel.trim().toUpperCase(java.util.Locale.ROOT);
        return switch (c) {
            case "SKP", "STRIKE" -> "SKP";
            case "PWR", "KI" -> "PWR";
            default -> "STR";
        };
    }

    private static double perPoint(String stat) {
        return "SKP".equals(stat) ? 0.6D : 0.5D;
    }

    /** Damage of a channel (STR, SKP or PWR) with no form multiplier, at the current release. */
    public BigDecimal damageWithoutFormsExact(String channel) {
        String stat = channelStat(channel);
        return damage(stat, stat, perPoint(stat), false, releaseFactor());
    }

    /**
     * Against a player, forms count relative to each other: the form-less damage times the ratio of
     * my form power to theirs, dampened by the combat config's relative form power exponent.
     */
    public BigDecimal relativeFormDamageExact(Player target, String channel) {
        String stat = channelStat(channel);
        double theirs = StatsProvider.get(StatsCapability.INSTANCE, target).map(StatsData::formCombatPower).orElse(1.0D);
        double relative = PvpFormPower.ratio(formCombatPower(), theirs, ConfigManager.getCombatConfig().relativeFormPowerExponent());
        return damageWithoutFormsExact(stat).multiply(BigDecimal.valueOf(relative));
    }

    /** The power the active forms give, as one multiplier: the mean of the total multipliers of the stats. */
    public double formCombatPower() {
        double sum = 0.0D;
        for (String id : Stats.IDS) sum += getTotalMultiplier(id);
        return sum / Stats.IDS.length;
    }

    /** Whether a hit on this target uses relative form damage: the target is another player with stats. */
    public boolean relativeFormPvp(LivingEntity target) {
        return target instanceof Player other && other != player
                && StatsProvider.get(StatsCapability.INSTANCE, other).isPresent();
    }

    /** Defense: half the resistance with its defense bonuses. */
    public BigDecimal getDefenseExact() {
        return effective("RES", "DEF", true).multiply(new BigDecimal("0.5"));
    }

    /** The defense as the flat amount it can take off a hit. */
    public BigDecimal getFlatMitigationExact() {
        return getDefenseExact();
    }

    /** Defense does not grow with the power release, so its highest value is the current one. */
    public BigDecimal getMaxFlatMitigationExact() {
        return getFlatMitigationExact();
    }

    public static double defenseCurveMaxValue() {
        return DEFENSE_CURVE_MAX;
    }

    /**
     * Damage left after this character's defense. Defense d reduces by d / (k + d), with
     * k = max(12, a tenth of the curve maximum), capped at 75%. Armor penetration (0 to 1) removes
     * that share of the defense; a staggered character has no defense; blocking halves what is left
     * against other players.
     */
    public BigDecimal calculatePostMitigationDamageExact(BigDecimal raw, boolean staggered, BigDecimal penetrationFraction, boolean fromPlayer) {
        if (raw == null || raw.signum() <= 0) return BigDecimal.ZERO;
        if (staggered) return raw;
        BigDecimal penetration = penetrationFraction == null ? BigDecimal.ZERO : penetrationFraction.max(BigDecimal.ZERO).min(BigDecimal.ONE);
        BigDecimal defense = getDefenseExact().multiply(BigDecimal.ONE.subtract(penetration));
        BigDecimal k = BigDecimal.valueOf(Math.max(12.0D, DEFENSE_CURVE_MAX / 10.0D));
        BigDecimal reduction = defense.signum() <= 0 ? BigDecimal.ZERO
                : defense.divide(k.add(defense), MATH).min(MITIGATION_CAP);
        BigDecimal result = raw.multiply(BigDecimal.ONE.subtract(reduction));
        if (fromPlayer && status.isBlocking()) result = result.multiply(new BigDecimal("0.5"));
        return result.max(BigDecimal.ZERO);
    }

    // Costs and drains

    /** Multiplier on ki technique costs: 1, less 1% per kicontrol skill level down to half. */
    public double getKiAttackCostModifier() {
        return Math.max(0.5D, 1.0D - skills.getSkillLevel("kicontrol") * 0.01D);
    }

    /** Ki drained per second by the active forms: 1% of the maximum per form. */
    public BigDecimal getEffectiveEnergyDrainExact() {
        int forms = (character.hasActiveForm() ? 1 : 0) + (character.hasActiveStackForm() ? 1 : 0);
        return getMaxEnergyExact().multiply(BigDecimal.valueOf(forms)).movePointLeft(2);
    }

    public double getEffectiveEnergyDrain() { return toDouble(getEffectiveEnergyDrainExact()); }

    /** The form drain after the cost modifier. */
    public double getAdjustedEnergyDrain() { return getEffectiveEnergyDrain() * getKiAttackCostModifier(); }

    /** Health drained per second by the active forms (none unless a form sets it). */
    public double getAdjustedHealthDrain() { return 0.0D; }

    public BigDecimal getEffectiveHealthDrainExact() { return BigDecimal.valueOf(getAdjustedHealthDrain()); }

    /** Stamina drained per second by the active forms: none. */
    public BigDecimal getEffectiveStaminaDrainExact() { return BigDecimal.ZERO; }

    /** Stamina one hit (or mining swing) costs: 1% of the maximum, at least 1. */
    public BigDecimal getStaminaPerHitExact() {
        return getMaxStaminaExact().movePointLeft(2).max(BigDecimal.ONE);
    }

    public double getStaminaPerHit() { return toDouble(getStaminaPerHitExact()); }

    /** Whether the android racial is on: a human with the android upgrade. */
    public boolean isAndroidRacialActive() {
        return status.isAndroidUpgraded() && "human".equals(character.getRaceName());
    }

    // Level and power

    /** Level: 1 plus one per five trained points above the starting stats. */
    public long getLevelLong() {
        BigInteger trained = stats.getTotalStatsExact().subtract(INITIAL_STAT.multiply(BigInteger.valueOf(Stats.IDS.length))).max(BigInteger.ZERO);
        BigInteger level = trained.divide(BigInteger.valueOf(5)).add(BigInteger.ONE);
        return level.bitLength() < 64 ? level.longValue() : Long.MAX_VALUE;
    }

    public int getLevel() {
        return NivelJogador.saturado(getLevelLong());
    }

    /** Battle power: the sum of the three damages, the defense and a tenth of the health and ki maxima. */
    public BigDecimal getBattlePowerExactValue() {
        return getMeleeDamageExact().add(getStrikeDamageExact()).add(getKiDamageExact()).add(getDefenseExact())
                .add(getMaxHealthExact().add(getMaxEnergyExact()).movePointLeft(1))
                .setScale(0, RoundingMode.DOWN);
    }

    public double getBattlePowerExact() { return toDouble(getBattlePowerExactValue()); }

    public float getBattlePower() { return toFloat(getBattlePowerExactValue()); }

    // Training

    /**
     * Attribute points that buying one more point of a stat costs from the given level: the
     * level divided by ten, plus one. calculateRecursiveCostExact(target, from) sums it for each
     * point from "from" up to "target".
     */
    public BigInteger calculateRecursiveCostExact(BigInteger target, BigInteger from) {
        if (target == null || from == null || target.compareTo(from) <= 0) return BigInteger.ZERO;
        // Sum of (i / 10 + 1) for i in [from, target): counted by whole decades.
        BigInteger total = BigInteger.ZERO;
        BigInteger i = from;
        BigInteger ten = BigInteger.TEN;
        while (i.compareTo(target) < 0) {
            BigInteger decadeEnd = i.divide(ten).add(BigInteger.ONE).multiply(ten).min(target);
            total = total.add(decadeEnd.subtract(i).multiply(i.divide(ten).add(BigInteger.ONE)));
            i = decadeEnd;
        }
        return total;
    }

    /** Training points an hour of training gives at the given stats-per-hour rate, growing with the level. */
    public BigInteger calculateTrainingBudgetExact(long statsPerHour) {
        if (statsPerHour <= 0) return BigInteger.ZERO;
        return BigInteger.valueOf(statsPerHour).multiply(BigInteger.valueOf(Math.max(1L, getLevelLong() / 10L + 1L)));
    }

    /** Returns every trained point above the starting stats as attribute points to spend again. */
    public void relocateStatsExact(Player player) {
        BigInteger freed = BigInteger.ZERO;
        for (String id : Stats.IDS) {
            BigInteger above = stats.getStatExact(id).subtract(INITIAL_STAT).max(BigInteger.ZERO);
            freed = freed.add(above);
            stats.setStatExact(id, INITIAL_STAT);
        }
        resources.setPendingAttributePointsExact(resources.getPendingAttributePointsExact().add(freed));
        resources.clampToMaximums();
    }

    /**
     * Starts the character over: stats back to their start, forms, cooldowns, effects, bonuses and
     * points cleared, full resources. A race, when given, replaces the current one; skills and
     * techniques go unless kept.
     */
    public void resetPlayerProgress(Player player, String race, boolean keepSkills, boolean keepTechniques) {
        for (String id : Stats.IDS) stats.setStatExact(id, INITIAL_STAT);
        if (race != null && !race.isBlank()) character.setRace(race);
        character.clearActiveForm();
        character.clearActiveStackForm();
        cooldowns.clear();
        effects.load(new CompoundTag());
        bonusStats.clear();
        if (!keepSkills) {
            skills.load(new CompoundTag());
            skills.registerDefaultSkill("fly", 10);
            skills.registerDefaultSkill("potentialunlock", 50);
        }
        if (!keepTechniques) techniques.clearAllTechniques();
        resources.setTrainingPointsExact(BigInteger.ZERO);
        resources.setPendingAttributePointsExact(BigInteger.ZERO);
        resources.setPowerRelease(50);
        resources.setActionCharge(0);
        committedDamageDealt = BigDecimal.ZERO;
        committedDamageTaken = BigDecimal.ZERO;
        resources.refill();
    }

    /**
     * Keeps the transformation skill maxima in step with the race; the form skill every race's story
     * forms use (and the android one of humans) exists from level 0.
     */
    public void updateTransformationSkillLimits(String race) {
        if (race == null || race.isBlank()) return;
        skills.registerDefaultSkill("superforms", 10);
        if ("human".equals(race.trim().toLowerCase(java.util.Locale.ROOT))) skills.registerDefaultSkill("androidforms", 10);
    }

    // Committed damage

    public void recordCommittedDamage(BigDecimal amount, boolean dealt) {
        if (amount == null || amount.signum() <= 0) return;
        if (dealt) committedDamageDealt = committedDamageDealt.add(amount);
        else committedDamageTaken = committedDamageTaken.add(amount);
    }

    public BigDecimal getCommittedDamageDealt() { return committedDamageDealt; }
    public BigDecimal getCommittedDamageTaken() { return committedDamageTaken; }

    /** After stats changed from outside, brings resources back within the new maxima. */
    public void invalidateExactCaches() {
        resources.clampToMaximums();
    }

    /** One server tick: cooldowns, effects and status timers run down. Returns whether a cooldown or effect ended. */
    public boolean tick() {
        status.tick();
        boolean ended = cooldowns.tick();
        if (!effects.tick()) return ended;
        // An effect that ended (such as majin) may have lowered the maxima.
        resources.clampToMaximums();
        return true;
    }

    // Saving

    public void copyFrom(StatsData other) {
        try {
            load(other.save());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Incomplete DMZ character snapshot", e);
        }
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Stats", stats.save());
        tag.m_128365_("Status", status.save());
        tag.m_128365_("Cooldowns", cooldowns.save());
        tag.m_128365_("Character", character.save());
        tag.m_128365_("Skills", skills.save());
        tag.m_128365_("Effects", effects.save());
        tag.m_128365_("BonusStats", bonusStats.save());
        tag.m_128365_("Techniques", techniques.save());
        tag.m_128365_("RacialTree", racialTree.save());
        tag.m_128365_("UltimateTree", ultimateTree.save());
        tag.m_128365_("PlayerQuestData", playerQuestData.serializeNBT());
        tag.m_128365_(SintoniaDados.BLOCO, sintonia.save());
        tag.m_128365_("DragonWishState", dragonWishState.m_6426_());
        tag.m_128359_("CommittedDamageDealt", committedDamageDealt.toPlainString());
        tag.m_128359_("CommittedDamageTaken", committedDamageTaken.toPlainString());
        if (externalAttributeCap != null) tag.m_128359_("ExternalAttributeCap", externalAttributeCap.toString());
        // Resources last read the maxima of the parts above when loaded, so they are saved last.
        tag.m_128365_("Resources", resources.save());
        return tag;
    }

    /** Reads a save back; callers decide what an incomplete snapshot means for them. */
    public void load(CompoundTag tag) throws ClassNotFoundException {
        if (tag == null) return;
        if (tag.m_128425_("Stats", 10)) stats.load(tag.m_128469_("Stats"));
        if (tag.m_128425_("Status", 10)) status.load(tag.m_128469_("Status"));
        if (tag.m_128425_("Cooldowns", 10)) cooldowns.load(tag.m_128469_("Cooldowns"));
        if (tag.m_128425_("Character", 10)) character.load(tag.m_128469_("Character"));
        if (tag.m_128425_("Skills", 10)) skills.load(tag.m_128469_("Skills"));
        if (tag.m_128425_("Effects", 10)) effects.load(tag.m_128469_("Effects"));
        if (tag.m_128425_("BonusStats", 10)) bonusStats.load(tag.m_128469_("BonusStats"));
        if (tag.m_128425_("Techniques", 10)) techniques.load(tag.m_128469_("Techniques"));
        if (tag.m_128425_("RacialTree", 10)) racialTree.load(tag.m_128469_("RacialTree"));
        if (tag.m_128425_("UltimateTree", 10)) ultimateTree.load(tag.m_128469_("UltimateTree"));
        if (tag.m_128425_("PlayerQuestData", 10)) playerQuestData.deserializeNBT(tag.m_128469_("PlayerQuestData"));
        // Saves made before the quest data held it kept the Tamagami sequence here.
        if (tag.m_128425_("TamagamiSequence", 10)) playerQuestData.getTamagamiSequence().deserializeNBT(tag.m_128469_("TamagamiSequence"));
        if (tag.m_128425_(SintoniaDados.BLOCO, 10)) sintonia.load(tag.m_128469_(SintoniaDados.BLOCO));
        if (tag.m_128425_("DragonWishState", 10)) dragonWishState = tag.m_128469_("DragonWishState").m_6426_();
        committedDamageDealt = decimal(tag, "CommittedDamageDealt", committedDamageDealt);
        committedDamageTaken = decimal(tag, "CommittedDamageTaken", committedDamageTaken);
        externalAttributeCap = null;
        if (tag.m_128425_("ExternalAttributeCap", 8)) {
            try {
                BigInteger cap = new BigInteger(tag.m_128461_("ExternalAttributeCap"));
                externalAttributeCap = cap.signum() > 0 ? cap : null;
            } catch (NumberFormatException ignored) {
                externalAttributeCap = null;
            }
        }
        if (tag.m_128425_("Resources", 10)) resources.load(tag.m_128469_("Resources"));
        resources.clampToMaximums();
        loadedFromNbt = true;
    }

    private static BigDecimal decimal(CompoundTag tag, String key, BigDecimal fallback) {
        if (!tag.m_128425_(key, 8)) return fallback;
        try {
            return new BigDecimal(tag.m_128461_(key)).max(BigDecimal.ZERO);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static float toFloat(BigDecimal value) {
        float f = value.floatValue();
        return Float.isFinite(f) ? f : Float.MAX_VALUE;
    }

    private static double toDouble(BigDecimal value) {
        double d = value.doubleValue();
        return Double.isFinite(d) ? d : Double.MAX_VALUE;
    }
}
