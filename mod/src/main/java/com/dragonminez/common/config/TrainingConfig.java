/*
 * Holds the reward rules for mind training sessions, per-game settings keyed by game id, and one
 * tuning block per game. Each tuning getter rebuilds its block from the matching GameConfig
 * factory when the field is null and stores the result, so later calls see the same object;
 * getTrainingReward does the same with a new RewardConfig. The settings map starts with one
 * default entry per game but is never rebuilt. Every getter in the nested classes falls back to
 * its initializer value when a field is null.
 */
package com.dragonminez.common.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Mind training games and their stat reward (training.json). Each game id (rhythm, control,
 * memory, precision, gravity) has a settings entry and a tuning section.
 */
public class TrainingConfig {
    /**
     * The reward rules shared by all games; getTrainingReward recreates them if null.
     */
    private RewardConfig trainingReward = new RewardConfig();
    /**
     * Filled with five default entries at construction; a null here is not repaired, so
     * getSettings then returns null for every id.
     */
    private Map<String, GameSettings> settings = defaultSettings();
    private GameConfig rhythm = GameConfig.rhythm();
    private GameConfig control = GameConfig.control();
    private GameConfig memory = GameConfig.memory();
    private GameConfig precision = GameConfig.precision();
    /**
     * Only the gravity block starts out different from the plain defaults.
     */
    private GameConfig gravity = GameConfig.gravity();

    /**
     * The assignment inside the conditional caches the rebuilt block, so a null from the file is
     * replaced once and the same instance is returned afterwards.
     */
    public GameConfig getRhythm() { return this.rhythm == null ? this.rhythm = GameConfig.rhythm() : this.rhythm; }

    public GameConfig getControl() { return this.control == null ? this.control = GameConfig.control() : this.control; }

    public GameConfig getMemory() { return this.memory == null ? this.memory = GameConfig.memory() : this.memory; }

    public GameConfig getPrecision() { return this.precision == null ? this.precision = GameConfig.precision() : this.precision; }

    /**
     * A null is rebuilt through GameConfig.gravity(), so it again gets the 200-tick hold and not
     * the plain 100.
     */
    public GameConfig getGravity() { return this.gravity == null ? this.gravity = GameConfig.gravity() : this.gravity; }

    /** The settings of one game, or null for an id the file does not hold. */
    public GameSettings getSettings(String gameId) {
        // A null map or a null id gives null, and so does an id outside the five defaults; callers
        // must handle null.
        return this.settings == null || gameId == null ? null : this.settings.get(gameId);
    }

    /**
     * Each id gets its own GameSettings instance, so changing one game's settings never touches
     * another. All five start unlocked, with multiplier 1.0 and no master.
     */
    private static Map<String, GameSettings> defaultSettings() {
        Map<String, GameSettings> settings = new LinkedHashMap<>();
        for (String id : new String[]{"rhythm", "control", "memory", "precision", "gravity"}) settings.put(id, new GameSettings());
        return settings;
    }

    /** Stats a session pays, per hour of active play. */
    public static class RewardConfig {
        private Boolean enabled = true;
        /**
         * Target and ceiling of stats per hour, 120 and 240 by default; each getter repeats its
         * default on null.
         */
        private Integer targetStatsPerHour = 120;
        private Integer maxStatsPerHour = 240;
        /** Efficiency counted for a good (not perfect) hit. */
        private Double goodEfficiency = 0.6;
        /** Ticks without input after which the player counts as idle. */
        private Integer idleTicks = 200;
        /**
         * Session tick limits: at least 200 active ticks, at most 72000 ticks per session, and a
         * 100-tick grace after a disconnect; each reads its default on null.
         */
        private Integer minimumActiveTicks = 200;
        private Integer maximumSessionTicks = 72000;
        private Integer disconnectGraceTicks = 100;
        /**
         * False by default, and a null also reads as false.
         */
        private Boolean debugEquivalentStats = false;

        /**
         * Returns a primitive boolean; a null reads as true, so rewards stay on unless the file
         * turns them off.
         */
        public boolean isEnabled() { return this.enabled == null ? true : this.enabled; }

        public Integer getTargetStatsPerHour() { return this.targetStatsPerHour == null ? 120 : this.targetStatsPerHour; }

        public Integer getMaxStatsPerHour() { return this.maxStatsPerHour == null ? 240 : this.maxStatsPerHour; }

        public Double getGoodEfficiency() { return this.goodEfficiency == null ? 0.6 : this.goodEfficiency; }

        public Integer getIdleTicks() { return this.idleTicks == null ? 200 : this.idleTicks; }

        public Integer getMinimumActiveTicks() { return this.minimumActiveTicks == null ? 200 : this.minimumActiveTicks; }

        public Integer getMaximumSessionTicks() { return this.maximumSessionTicks == null ? 72000 : this.maximumSessionTicks; }

        public Integer getDisconnectGraceTicks() { return this.disconnectGraceTicks == null ? 100 : this.disconnectGraceTicks; }

        public boolean isDebugEquivalentStats() { return this.debugEquivalentStats == null ? false : this.debugEquivalentStats; }
    }

    public static class GameSettings {
        /**
         * Each game is unlocked by default with reward multiplier 1.0; both getters repeat these
         * defaults on null.
         */
        private Boolean unlockedByDefault = true;
        private Double rewardMultiplier = 1.0;
        /** Id of the master NPC who offers the game in conversation; empty for none. */
        private String masterName = "";

        public boolean isUnlockedByDefault() { return this.unlockedByDefault == null ? true : this.unlockedByDefault; }

        public Double getRewardMultiplier() { return this.rewardMultiplier == null ? 1.0 : this.rewardMultiplier; }

        /**
         * A null reads as an empty string, so callers only need to test for emptiness to find a
         * game with no master.
         */
        public String getMasterName() { return this.masterName == null ? "" : this.masterName; }
    }

    /** Tuning of one game; each game reads the values it uses. */
    public static class GameConfig {
        /**
         * Each level has 1200 ticks by default, and a hold lasts 100 ticks in all games except
         * gravity.
         */
        private Integer levelTimeLimitTicks = 1200;
        private Integer holdDurationTicks = 100;
        /**
         * Progress runs up to 100.0 and restarts at 0.0 on a level up; decay, gains and losses
         * follow as per-tick or per-event amounts.
         */
        private Double progressMax = 100.0;
        private Double progressOnLevelUp = 0.0;
        private Double progressDecayPerTick = 0.05;
        private Double progressGainPerfect = 10.0;
        private Double progressGainGood = 5.0;
        private Double progressGainHold = 8.0;
        private Double progressLossOnMiss = 6.0;
        private Double baseProgressLossPerTick = 0.5;
        private Double progressLossPerLevel = 0.1;
        private Double progressLossPerTick = 0.5;
        /**
         * A 10-event miss window with a threshold of 6, both read as those numbers when null.
         */
        private Integer loseMissWindow = 10;
        private Integer loseMissThreshold = 6;
        /**
         * The perfect window of 4.0 is narrower than the good window of 10.0.
         */
        private Double perfectWindow = 4.0;
        private Double goodWindow = 10.0;
        /**
         * Scoring defaults: 100 points for a perfect hit, 50 for a good one and a 25-point penalty
         * for a miss, starting from 0. A level-up score has a base of 1000 plus 500 per level.
         */
        private Integer perfectPoints = 100;
        private Integer goodPoints = 50;
        private Integer missPenalty = 25;
        private Integer startingScore = 0;
        private Integer levelUpScoreBase = 1000;
        private Integer levelUpScorePerLevel = 500;
        /**
         * Bar and zone geometry: a 200 by 200 bar, with a zone 60 wide that has a floor of 20 and
         * a step of 5 per level.
         */
        private Double barWidth = 200.0;
        private Double barHeight = 200.0;
        private Double baseZoneWidth = 60.0;
        private Double minZoneWidth = 20.0;
        private Double zoneWidthDecreasePerLevel = 5.0;
        private Double baseZoneSpeed = 1.0;
        private Double zoneSpeedPerLevel = 0.2;
        private Double markerSpeed = 2.5;
        /**
         * Sequence defaults: length 3 plus 1 per level, shown for 20 ticks with a floor of 8 and a
         * drop of 2 per level.
         */
        private Integer baseSequenceLength = 3;
        private Integer sequenceLengthPerLevel = 1;
        private Integer baseShowTicks = 20;
        private Integer minShowTicks = 8;
        private Integer showTicksDecreasePerLevel = 2;
        /**
         * Circle target defaults: up to 3 circles, a target radius of 12 and an outer ring radius
         * of 60.
         */
        private Integer maxCircles = 3;
        private Integer targetRadius = 12;
        private Double outerRingRadius = 60.0;
        private Double baseRingSpeed = 0.8;
        private Double ringSpeedPerLevel = 0.1;
        private Double burstChance = 0.1;
        /**
         * Both spawnIntervalTicks and baseSpawnIntervalTicks default to 20; the minimum is 6, with
         * a drop of 2 per level.
         */
        private Integer spawnIntervalTicks = 20;
        private Integer baseSpawnIntervalTicks = 20;
        private Integer minSpawnIntervalTicks = 6;
        private Integer spawnIntervalDecreasePerLevel = 2;
        /**
         * Note defaults: a travel distance of 100, speed 2.0 plus 0.25 per level, chances of 0.15
         * for hold notes and 0.1 for double notes, and a double-note gap of 20.
         */
        private Double noteTravelDistance = 100.0;
        private Double baseNoteSpeed = 2.0;
        private Double noteSpeedPerLevel = 0.25;
        private Double holdNoteChance = 0.15;
        private Double doubleNoteChance = 0.1;
        private Double doubleNoteGap = 20.0;
        /**
         * Gravity defaults: 0.6 plus 0.1 per level, a rise of 12 per tap, triple descent after a
         * wrong press, and a control line at half height.
         */
        private Double baseGravity = 0.6;
        private Double gravityPerLevel = 0.1;
        private Double risePerTap = 12.0;
        private Double wrongPressDescentMultiplier = 3.0;
        private Double controlLineFraction = 0.5;
        
            /**
             * The factories are package-private and are called both by the field initializers and
             * by the null-repairing getters; all but gravity return plain defaults.
             */
            static GameConfig rhythm() { return new GameConfig(); }
        
            static GameConfig control() { return new GameConfig(); }
        
            static GameConfig memory() { return new GameConfig(); }
        
            static GameConfig precision() { return new GameConfig(); }
        
            static GameConfig gravity() {
                GameConfig gravity = new GameConfig();
                // Sets the field directly, so this 200 only exists in blocks built by this
                // factory.
                gravity.holdDurationTicks = 200;
                return gravity;
            }

        public Integer getLevelTimeLimitTicks() { return this.levelTimeLimitTicks == null ? 1200 : this.levelTimeLimitTicks; }

        /**
         * A null reads as 100 for every game, including gravity, whose factory value is 200.
         */
        public Integer getHoldDurationTicks() { return this.holdDurationTicks == null ? 100 : this.holdDurationTicks; }

        public Double getProgressMax() { return this.progressMax == null ? 100.0 : this.progressMax; }

        public Double getProgressOnLevelUp() { return this.progressOnLevelUp == null ? 0.0 : this.progressOnLevelUp; }

        public Double getProgressDecayPerTick() { return this.progressDecayPerTick == null ? 0.05 : this.progressDecayPerTick; }

        public Double getProgressGainPerfect() { return this.progressGainPerfect == null ? 10.0 : this.progressGainPerfect; }

        public Double getProgressGainGood() { return this.progressGainGood == null ? 5.0 : this.progressGainGood; }

        public Double getProgressGainHold() { return this.progressGainHold == null ? 8.0 : this.progressGainHold; }

        public Double getProgressLossOnMiss() { return this.progressLossOnMiss == null ? 6.0 : this.progressLossOnMiss; }

        public Double getBaseProgressLossPerTick() { return this.baseProgressLossPerTick == null ? 0.5 : this.baseProgressLossPerTick; }

        public Double getProgressLossPerLevel() { return this.progressLossPerLevel == null ? 0.1 : this.progressLossPerLevel; }

        public Double getProgressLossPerTick() { return this.progressLossPerTick == null ? 0.5 : this.progressLossPerTick; }

        public Integer getLoseMissWindow() { return this.loseMissWindow == null ? 10 : this.loseMissWindow; }

        public Integer getLoseMissThreshold() { return this.loseMissThreshold == null ? 6 : this.loseMissThreshold; }

        public Double getPerfectWindow() { return this.perfectWindow == null ? 4.0 : this.perfectWindow; }

        public Double getGoodWindow() { return this.goodWindow == null ? 10.0 : this.goodWindow; }

        public Integer getPerfectPoints() { return this.perfectPoints == null ? 100 : this.perfectPoints; }

        public Integer getGoodPoints() { return this.goodPoints == null ? 50 : this.goodPoints; }

        public Integer getMissPenalty() { return this.missPenalty == null ? 25 : this.missPenalty; }

        public Integer getStartingScore() { return this.startingScore == null ? 0 : this.startingScore; }

        public Integer getLevelUpScoreBase() { return this.levelUpScoreBase == null ? 1000 : this.levelUpScoreBase; }

        public Integer getLevelUpScorePerLevel() { return this.levelUpScorePerLevel == null ? 500 : this.levelUpScorePerLevel; }

        public Double getBarWidth() { return this.barWidth == null ? 200.0 : this.barWidth; }

        public Double getBarHeight() { return this.barHeight == null ? 200.0 : this.barHeight; }

        public Double getBaseZoneWidth() { return this.baseZoneWidth == null ? 60.0 : this.baseZoneWidth; }

        public Double getMinZoneWidth() { return this.minZoneWidth == null ? 20.0 : this.minZoneWidth; }

        public Double getZoneWidthDecreasePerLevel() { return this.zoneWidthDecreasePerLevel == null ? 5.0 : this.zoneWidthDecreasePerLevel; }

        public Double getBaseZoneSpeed() { return this.baseZoneSpeed == null ? 1.0 : this.baseZoneSpeed; }

        public Double getZoneSpeedPerLevel() { return this.zoneSpeedPerLevel == null ? 0.2 : this.zoneSpeedPerLevel; }

        public Double getMarkerSpeed() { return this.markerSpeed == null ? 2.5 : this.markerSpeed; }

        public Integer getBaseSequenceLength() { return this.baseSequenceLength == null ? 3 : this.baseSequenceLength; }

        public Integer getSequenceLengthPerLevel() { return this.sequenceLengthPerLevel == null ? 1 : this.sequenceLengthPerLevel; }

        public Integer getBaseShowTicks() { return this.baseShowTicks == null ? 20 : this.baseShowTicks; }

        public Integer getMinShowTicks() { return this.minShowTicks == null ? 8 : this.minShowTicks; }

        public Integer getShowTicksDecreasePerLevel() { return this.showTicksDecreasePerLevel == null ? 2 : this.showTicksDecreasePerLevel; }

        public Integer getMaxCircles() { return this.maxCircles == null ? 3 : this.maxCircles; }

        public Integer getTargetRadius() { return this.targetRadius == null ? 12 : this.targetRadius; }

        public Double getOuterRingRadius() { return this.outerRingRadius == null ? 60.0 : this.outerRingRadius; }

        public Double getBaseRingSpeed() { return this.baseRingSpeed == null ? 0.8 : this.baseRingSpeed; }

        public Double getRingSpeedPerLevel() { return this.ringSpeedPerLevel == null ? 0.1 : this.ringSpeedPerLevel; }

        public Double getBurstChance() { return this.burstChance == null ? 0.1 : this.burstChance; }

        public Integer getSpawnIntervalTicks() { return this.spawnIntervalTicks == null ? 20 : this.spawnIntervalTicks; }

        public Integer getBaseSpawnIntervalTicks() { return this.baseSpawnIntervalTicks == null ? 20 : this.baseSpawnIntervalTicks; }

        public Integer getMinSpawnIntervalTicks() { return this.minSpawnIntervalTicks == null ? 6 : this.minSpawnIntervalTicks; }

        public Integer getSpawnIntervalDecreasePerLevel() { return this.spawnIntervalDecreasePerLevel == null ? 2 : this.spawnIntervalDecreasePerLevel; }

        public Double getNoteTravelDistance() { return this.noteTravelDistance == null ? 100.0 : this.noteTravelDistance; }

        public Double getBaseNoteSpeed() { return this.baseNoteSpeed == null ? 2.0 : this.baseNoteSpeed; }

        public Double getNoteSpeedPerLevel() { return this.noteSpeedPerLevel == null ? 0.25 : this.noteSpeedPerLevel; }

        public Double getHoldNoteChance() { return this.holdNoteChance == null ? 0.15 : this.holdNoteChance; }

        public Double getDoubleNoteChance() { return this.doubleNoteChance == null ? 0.1 : this.doubleNoteChance; }

        public Double getDoubleNoteGap() { return this.doubleNoteGap == null ? 20.0 : this.doubleNoteGap; }

        public Double getBaseGravity() { return this.baseGravity == null ? 0.6 : this.baseGravity; }

        public Double getGravityPerLevel() { return this.gravityPerLevel == null ? 0.1 : this.gravityPerLevel; }

        public Double getRisePerTap() { return this.risePerTap == null ? 12.0 : this.risePerTap; }

        public Double getWrongPressDescentMultiplier() { return this.wrongPressDescentMultiplier == null ? 3.0 : this.wrongPressDescentMultiplier; }

        public Double getControlLineFraction() { return this.controlLineFraction == null ? 0.5 : this.controlLineFraction; }
    }

    /**
     * Replaces a null with a new RewardConfig and stores it, so callers always get a non-null
     * object and the same instance on later calls.
     */
    public RewardConfig getTrainingReward() {
        if (this.trainingReward == null) this.trainingReward = new RewardConfig();
        return this.trainingReward;
    }
}
