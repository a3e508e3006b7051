package com.dragonminez.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The defaults, fallback and reload rules of the config files, each in its own temp config folder. */
class ConfigManagerTest {
    @TempDir
    Path folder;

    @Test
    void missingFilesAreWrittenWithTheDefaults() throws Exception {
        ConfigManager.load(folder);

        Path server = folder.resolve("general-server.json");
        assertTrue(Files.isRegularFile(server));
        JsonObject gameplay = JsonParser.parseString(Files.readString(server, StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("gameplay");
        assertEquals(new GeneralServerConfig().getGameplay().getMaxValue().intValue(), gameplay.get("maxValue").getAsInt());
        assertEquals(-1.0D, gameplay.get("partyMaxLevelRatio").getAsDouble());
        assertTrue(Files.isRegularFile(folder.resolve("general-user.json")));
        assertTrue(Files.isRegularFile(folder.resolve("combat.json")));
        assertTrue(Files.isRegularFile(folder.resolve("training.json")));
        assertTrue(Files.isRegularFile(folder.resolve("techniques.json")));
    }

    @Test
    void shippedRaceAndSkillDataIsCopiedAndLoaded() throws Exception {
        ConfigManager.load(folder);

        assertTrue(Files.isRegularFile(folder.resolve("races/saiyan/character.json")));
        assertTrue(Files.isRegularFile(folder.resolve("skills.json")));
        assertTrue(ConfigManager.getLoadedRaces().contains("saiyan"));
        assertTrue(ConfigManager.getRaceCharacter("Saiyan").getHasSaiyanTail());
        assertNotNull(ConfigManager.getRaceStats("human"));
        assertTrue(ConfigManager.getSkillsConfig().getFormSkills().contains("superforms"));
    }

    @Test
    void anExistingFileIsNotOverwritten() throws Exception {
        Files.writeString(folder.resolve("combat.json"), "{\"dashCooldownSeconds\": 9}", StandardCharsets.UTF_8);

        ConfigManager.load(folder);

        assertEquals("{\"dashCooldownSeconds\": 9}", Files.readString(folder.resolve("combat.json"), StandardCharsets.UTF_8));
        assertEquals(9, ConfigManager.getCombatConfig().getDashCooldownSeconds().intValue());
    }

    @Test
    void aBadValueFallsBackToItsDefaultAndKeepsTheOthers() throws Exception {
        Files.writeString(folder.resolve("combat.json"),
                "{\"parryWindowMs\": \"soon\", \"enableParrying\": 3, \"dashCooldownSeconds\": 7}", StandardCharsets.UTF_8);

        ConfigManager.load(folder);

        CombatConfig defaults = new CombatConfig();
        CombatConfig loaded = ConfigManager.getCombatConfig();
        assertEquals(defaults.getParryWindowMs(), loaded.getParryWindowMs());
        assertEquals(defaults.getEnableParrying(), loaded.getEnableParrying());
        assertEquals(7, loaded.getDashCooldownSeconds().intValue());
    }

    @Test
    void aBadValueInsideASectionFallsBackOnlyForThatValue() throws Exception {
        Files.writeString(folder.resolve("general-server.json"),
                "{\"gameplay\": {\"maxValue\": 1.5, \"senzuCooldownTicks\": 5}}", StandardCharsets.UTF_8);

        ConfigManager.load(folder);

        GeneralServerConfig.GameplayConfig gameplay = ConfigManager.getServerConfig().getGameplay();
        assertEquals(new GeneralServerConfig.GameplayConfig().getMaxValue(), gameplay.getMaxValue());
        assertEquals(5, gameplay.getSenzuCooldownTicks().intValue());
        assertTrue(ConfigManager.getServerConfig().getQuestGuidance().isEnabled());
    }

    @Test
    void aFileThatIsNotJsonUsesTheDefaults() throws Exception {
        Files.writeString(folder.resolve("training.json"), "{ not json", StandardCharsets.UTF_8);

        ConfigManager.load(folder);

        assertEquals(new TrainingConfig().getTrainingReward().getIdleTicks(),
                ConfigManager.getTrainingConfig().getTrainingReward().getIdleTicks());
    }

    @Test
    void reloadReadsOnlyTheNamedFile() throws Exception {
        ConfigManager.load(folder);
        Files.writeString(folder.resolve("general-server.json"), "{\"gameplay\": {\"senzuCooldownTicks\": 11}}", StandardCharsets.UTF_8);
        Files.writeString(folder.resolve("combat.json"), "{\"dashCooldownSeconds\": 13}", StandardCharsets.UTF_8);
        int dashBefore = ConfigManager.getCombatConfig().getDashCooldownSeconds();

        ConfigManager.reloadSpecificConfig("general-server");

        assertEquals(11, ConfigManager.getServerConfig().getGameplay().getSenzuCooldownTicks().intValue());
        assertEquals(dashBefore, ConfigManager.getCombatConfig().getDashCooldownSeconds().intValue());
    }

    @Test
    void savedRawTextTakesEffectOnReload() throws Exception {
        ConfigManager.load(folder);

        assertTrue(ConfigManager.saveRawConfig("training", "{\"trainingReward\": {\"idleTicks\": 42}}"));
        assertEquals(new TrainingConfig().getTrainingReward().getIdleTicks(),
                ConfigManager.getTrainingConfig().getTrainingReward().getIdleTicks());
        ConfigManager.reloadSpecificConfig("training");

        assertEquals(42, ConfigManager.getTrainingConfig().getTrainingReward().getIdleTicks().intValue());
        assertEquals("{\"trainingReward\": {\"idleTicks\": 42}}", ConfigManager.getSpecificConfigJson("training"));
    }

    @Test
    void saveRawConfigRefusesTextThatIsNotAJsonObject() throws Exception {
        ConfigManager.load(folder);
        String before = ConfigManager.getSpecificConfigJson("general-server");

        assertFalse(ConfigManager.saveRawConfig("general-server", "[1, 2]"));
        assertFalse(ConfigManager.saveRawConfig("general-server", "{ broken"));

        assertEquals(before, ConfigManager.getSpecificConfigJson("general-server"));
    }

    @Test
    void reloadOfADeletedFileWritesAndUsesTheDefaults() throws Exception {
        Files.writeString(folder.resolve("combat.json"), "{\"dashCooldownSeconds\": 9}", StandardCharsets.UTF_8);
        ConfigManager.load(folder);
        Files.delete(folder.resolve("combat.json"));

        ConfigManager.reloadSpecificConfig("combat");

        assertTrue(Files.isRegularFile(folder.resolve("combat.json")));
        assertEquals(new CombatConfig().getDashCooldownSeconds(), ConfigManager.getCombatConfig().getDashCooldownSeconds());
    }

    @Test
    void reloadOfAFormGroupReplacesThatGroup() throws Exception {
        ConfigManager.load(folder);
        Files.writeString(folder.resolve("forms/kaioken.json"),
                "{\"groupName\": \"kaioken\", \"forms\": {\"kaioken\": {\"name\": \"kaioken\", \"strMultiplier\": 3.0}}}",
                StandardCharsets.UTF_8);

        ConfigManager.reloadSpecificConfig("forms/kaioken");

        assertEquals(3.0D, ConfigManager.getAllStackFormsLegacy().get("kaioken").getForm("kaioken").getStrMultiplier());
    }

    @Test
    void aClientUsesTheServersValuesOnceSynced() throws Exception {
        ConfigManager.load(folder);
        assertFalse(ConfigManager.isServerSyncActive());

        ConfigManager.applyServerConfig("general-server", "{\"gameplay\": {\"senzuCooldownTicks\": 77}}");

        assertTrue(ConfigManager.isServerSyncActive());
        assertEquals(77, ConfigManager.getServerConfig().getGameplay().getSenzuCooldownTicks().intValue());
        ConfigManager.clearServerSync();
        assertFalse(ConfigManager.isServerSyncActive());
        assertEquals(new GeneralServerConfig.GameplayConfig().getSenzuCooldownTicks(),
                ConfigManager.getServerConfig().getGameplay().getSenzuCooldownTicks());
    }
}
