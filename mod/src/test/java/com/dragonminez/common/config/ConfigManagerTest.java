/*
 * Exercises ConfigManager in two settings. The first test is ordered to run first and works in the
 * launcher's own config folder. It checks that the default files exist, makes an operator, and
 * reads the hourly budget from the /treinomental simular reply before and after editing
 * training.json and calling ChampionsTrainingApi.reload, restoring everything in a finally block.
 * Every other test calls ConfigManager.load on its own temp folder and checks default writing,
 * fallback for single values, reloads of one file, raw saving and client sync.
 * backToTheLaunchersFolder loads the launcher's folder again at the end.
 */
package com.dragonminez.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.api.training.ChampionsTrainingApi;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The defaults, fallback and reload rules of the config files, each in its own temp config folder; first, the
 * same rules in the launcher's config folder, seen through a command of the mod.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigManagerTest {
    /**
     * JUnit gives each test method a new, empty folder here, so files one test writes never reach
     * the next.
     */
    @TempDir
    Path folder;

    /** The other tests point the configs at their temp folders: the launcher's folder is used again afterwards. */
    @AfterAll
    static void backToTheLaunchersFolder() {
        // Without this, the configs would stay pointed at the last test's temp folder, which JUnit
        // removes after that test.
        ConfigManager.load();
    }

    /**
     * The launcher starts the mod, which writes the default files into the launcher's config folder. An operator's
     * /treinomental simular reports the hourly training budget of training.json; after a changed target and the
     * mod's training reload (ChampionsTrainingApi.reload), it reports the new one. The edited files are put back.
     */
    @Test
    @Order(1)
    void theLaunchersDefaultsAndAReloadedValueShowInACommandsReport() throws Exception {
        MinecraftServer server = Launcher.start("Visitor").server();
        Path launcherFolder = FMLPaths.CONFIGDIR.get().resolve("dragonminez");
        // Besides the top-level files, the one shipped race file checked is
        // races/saiyan/character.json.
        for (String name : List.of("general-server", "general-user", "combat", "training", "techniques", "skills", "races/saiyan/character")) {
            assertTrue(Files.isRegularFile(launcherFolder.resolve(name + ".json")), name + ".json");
        }
        // Begins behind the login's official build check, which turns every joining player away here.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("ConfigStaff".getBytes(StandardCharsets.UTF_8)), "ConfigStaff");
        ServerPlayer staff = new ServerPlayer(server, server.overworld(), profile);
        server.getPlayerList().addPlayer(staff);
        // Level 2 makes this player the operator the /treinomental commands below are run as.
        server.getPlayerList().op(profile, 2);

        Path training = launcherFolder.resolve("training.json");
        // The original text is kept so the finally block can write it back exactly.
        String original = Files.readString(training, StandardCharsets.UTF_8);
        // The simulation needs one opponent of the mental training: a small one in the operator's villain folder.
        Path villain = launcherFolder.resolve("treino_mental/viloes/teste_config.json");
        // CREATE_NEW makes the write fail if a file of that name already exists, so an existing
        // villain file is never overwritten and the try block is not entered.
        Files.writeString(villain, "{\"id\": \"teste_config\", \"fases\": [{\"id\": \"f1\", \"forma\": \"base\", \"golpes\": []}],"
                + " \"formas\": {\"base\": {}}}", StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
        try {
            // recarregar runs after the villain file is written, so the simulation below can name
            // teste_config.
            assertEquals(1, Launcher.runCommand(staff, "/treinomental recarregar"));
            // The expected budget comes from a fresh TrainingConfig, so this assertion holds only
            // while the launcher's training.json still carries the class default target.
            int target = new TrainingConfig().getTrainingReward().getTargetStatsPerHour();
            assertEquals(String.valueOf(target), hourlyBudget(staff));

            JsonObject edited = JsonParser.parseString(original).getAsJsonObject();
            // Only targetStatsPerHour changes, raised by 7; with a default of 100, for example,
            // the report should move to 107.
            edited.getAsJsonObject("trainingReward").addProperty("targetStatsPerHour", target + 7);
            Files.writeString(training, edited.toString(), StandardCharsets.UTF_8);
            // Writing the file alone changes nothing: the report keeps the old target until the
            // reload.
            assertEquals(String.valueOf(target), hourlyBudget(staff));
            // Only after reload returns true does the report switch to target + 7.
            assertTrue(ChampionsTrainingApi.reload());

            assertEquals(String.valueOf(target + 7), hourlyBudget(staff));
        } finally {
            // The restore runs even after a failed assertion. The file is written back before both
            // reloads, so they see the original target and no teste_config.
            Files.writeString(training, original, StandardCharsets.UTF_8);
            Files.deleteIfExists(villain);
            ChampionsTrainingApi.reload();
            Launcher.runCommand(staff, "/treinomental recarregar");
        }
    }

    /** The hourly training budget in the operator's /treinomental simular report. */
    private static String hourlyBudget(ServerPlayer staff) {
        // The simulation is run for teste_config with the argument normal and must return 1 before
        // its reply is read.
        assertEquals(1, Launcher.runCommand(staff, "/treinomental simular teste_config normal"));
        List<Component> replies = staff.receivedMessages();
        // The last message received is taken as the report and parsed as a JSON object. Its
        // orcamentoHora field is returned as text, which is why callers compare it with
        // String.valueOf of the target.
        return JsonParser.parseString(replies.get(replies.size() - 1).getString()).getAsJsonObject().get("orcamentoHora").getAsString();
    }

    @Test
    void missingFilesAreWrittenWithTheDefaults() throws Exception {
        // The folder starts empty, so every file checked below must come from this one load.
        ConfigManager.load(folder);

        Path server = folder.resolve("general-server.json");
        assertTrue(Files.isRegularFile(server));
        JsonObject gameplay = JsonParser.parseString(Files.readString(server, StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("gameplay");
        assertEquals(new GeneralServerConfig().getGameplay().getMaxValue().intValue(), gameplay.get("maxValue").getAsInt());
        // The default partyMaxLevelRatio of -1.0 is read straight from the written file, not
        // through a getter.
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
        // The race is looked up as Saiyan with a capital letter, while the loaded list and folder
        // use saiyan.
        assertTrue(ConfigManager.getRaceCharacter("Saiyan").getHasSaiyanTail());
        assertNotNull(ConfigManager.getRaceStats("human"));
        assertTrue(ConfigManager.getSkillsConfig().getFormSkills().contains("superforms"));
    }

    @Test
    void anExistingFileIsNotOverwritten() throws Exception {
        // The file holds a single field, and load must leave that text as it is rather than
        // rewrite it with the missing fields filled in.
        Files.writeString(folder.resolve("combat.json"), "{\"dashCooldownSeconds\": 9}", StandardCharsets.UTF_8);

        ConfigManager.load(folder);

        assertEquals("{\"dashCooldownSeconds\": 9}", Files.readString(folder.resolve("combat.json"), StandardCharsets.UTF_8));
        // Besides staying on disk, the 9 is also the value the loaded combat config reports.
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
        // maxValue 1.5 is rejected and compared with the section default, while senzuCooldownTicks
        // 5 in the same section survives. The questGuidance section is absent and comes back with
        // its defaults, which leave it enabled.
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
        // A file that cannot be parsed at all falls back as a whole, checked here through
        // idleTicks.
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
        // This is read after the file change but before any reload, so it is still the value load
        // took from the default combat file.
        int dashBefore = ConfigManager.getCombatConfig().getDashCooldownSeconds();

        // Both files changed on disk, but only general-server is reloaded, so 11 must appear and
        // the combat value 13 must not.
        ConfigManager.reloadSpecificConfig("general-server");

        assertEquals(11, ConfigManager.getServerConfig().getGameplay().getSenzuCooldownTicks().intValue());
        assertEquals(dashBefore, ConfigManager.getCombatConfig().getDashCooldownSeconds().intValue());
    }

    @Test
    void savedRawTextTakesEffectOnReload() throws Exception {
        ConfigManager.load(folder);

        // saveRawConfig returns true for a JSON object and stores it, yet the loaded value keeps
        // its default until reloadSpecificConfig runs.
        assertTrue(ConfigManager.saveRawConfig("training", "{\"trainingReward\": {\"idleTicks\": 42}}"));
        assertEquals(new TrainingConfig().getTrainingReward().getIdleTicks(),
                ConfigManager.getTrainingConfig().getTrainingReward().getIdleTicks());
        ConfigManager.reloadSpecificConfig("training");

        assertEquals(42, ConfigManager.getTrainingConfig().getTrainingReward().getIdleTicks().intValue());
        // The stored text comes back exactly as passed in, not reformatted.
        assertEquals("{\"trainingReward\": {\"idleTicks\": 42}}", ConfigManager.getSpecificConfigJson("training"));
    }

    @Test
    void saveRawConfigRefusesTextThatIsNotAJsonObject() throws Exception {
        ConfigManager.load(folder);
        String before = ConfigManager.getSpecificConfigJson("general-server");

        // An array is valid JSON but not an object, and "{ broken" is not JSON at all; both are
        // refused with false and leave the stored text unchanged.
        assertFalse(ConfigManager.saveRawConfig("general-server", "[1, 2]"));
        assertFalse(ConfigManager.saveRawConfig("general-server", "{ broken"));

        assertEquals(before, ConfigManager.getSpecificConfigJson("general-server"));
    }

    @Test
    void reloadOfADeletedFileWritesAndUsesTheDefaults() throws Exception {
        Files.writeString(folder.resolve("combat.json"), "{\"dashCooldownSeconds\": 9}", StandardCharsets.UTF_8);
        ConfigManager.load(folder);
        // The file is deleted after load, so the reload has nothing to read and must write the
        // defaults again.
        Files.delete(folder.resolve("combat.json"));

        ConfigManager.reloadSpecificConfig("combat");

        assertTrue(Files.isRegularFile(folder.resolve("combat.json")));
        // The 9 that load read earlier is gone: after the reload the value equals the class
        // default.
        assertEquals(new CombatConfig().getDashCooldownSeconds(), ConfigManager.getCombatConfig().getDashCooldownSeconds());
    }

    @Test
    void reloadOfAFormGroupReplacesThatGroup() throws Exception {
        ConfigManager.load(folder);
        Files.writeString(folder.resolve("forms/kaioken.json"),
                "{\"groupName\": \"kaioken\", \"forms\": {\"kaioken\": {\"name\": \"kaioken\", \"strMultiplier\": 3.0}}}",
                StandardCharsets.UTF_8);

        // A form group is named by its path under the folder without the .json ending, as the
        // top-level files are.
        ConfigManager.reloadSpecificConfig("forms/kaioken");

        // After the reload, the group kaioken holds a form kaioken with the strMultiplier 3.0 from
        // the file.
        assertEquals(3.0D, ConfigManager.getAllStackFormsLegacy().get("kaioken").getForm("kaioken").getStrMultiplier());
    }

    @Test
    void aClientUsesTheServersValuesOnceSynced() throws Exception {
        ConfigManager.load(folder);
        // A plain load leaves server sync off.
        assertFalse(ConfigManager.isServerSyncActive());

        // applyServerConfig takes a file name and JSON text, and it turns sync on while overriding
        // only the values given.
        ConfigManager.applyServerConfig("general-server", "{\"gameplay\": {\"senzuCooldownTicks\": 77}}");

        assertTrue(ConfigManager.isServerSyncActive());
        assertEquals(77, ConfigManager.getServerConfig().getGameplay().getSenzuCooldownTicks().intValue());
        // clearServerSync turns sync off, and the getter goes back to the folder's default value
        // instead of 77.
        ConfigManager.clearServerSync();
        assertFalse(ConfigManager.isServerSyncActive());
        assertEquals(new GeneralServerConfig.GameplayConfig().getSenzuCooldownTicks(),
                ConfigManager.getServerConfig().getGameplay().getSenzuCooldownTicks());
    }
}
