/*
 * Game tests run in the dragonminez_serverperf batch on the "empty" template. The first test
 * checks that forgetting one pig through ChampionsNumericDisplayService.forgetEntity leaves other
 * pigs' instance IDs alone. The same test checks that the UUID-keyed forget still clears every pig
 * sharing that value. The second test registers a throwaway shared-cell planet and checks that
 * CosmosEntityGeometry reads current positions rather than cached ones, and drops a cell once it
 * is removed.
 */
package com.dragonminez.champions.cosmos;

import com.dragonminez.common.numeric.ChampionsEntityInstanceIds;
import com.dragonminez.common.numeric.ChampionsNumericDisplayService;
import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("dragonminez_serverperf")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ServerPerfGameTests {
    /**
     * Registers this class's tests through the mod-bus RegisterGameTestsEvent.
     */
    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) { event.register(ServerPerfGameTests.class); }

    @GameTest(template = "empty")
    public static void concreteRemovalKeepsReplacementAndUnrelatedLifetimes(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Pig old = EntityType.f_20510_.m_20615_(level), replacement = EntityType.f_20510_.m_20615_(level), unrelated = EntityType.f_20510_.m_20615_(level);
        // The replacement takes the old pig's m_20148_ value, so the UUID-keyed forget further
        // down reaches both pigs.
        replacement.m_20084_(old.m_20148_());
        UUID oldId = ChampionsEntityInstanceIds.forEntity(old), replacementId = ChampionsEntityInstanceIds.forEntity(replacement), unrelatedId = ChampionsEntityInstanceIds.forEntity(unrelated);
        // Forgetting by entity must release only this object, even though the replacement shares
        // its m_20148_ value.
        ChampionsNumericDisplayService.forgetEntity(old);
        helper.m_246336_(replacementId.equals(ChampionsEntityInstanceIds.forEntity(replacement)), "Replacement lifetime was reset");
        helper.m_246336_(unrelatedId.equals(ChampionsEntityInstanceIds.forEntity(unrelated)), "Unrelated lifetime was reset");
        helper.m_246336_(!oldId.equals(ChampionsEntityInstanceIds.forEntity(old)), "Old object lifetime not released");
        // Passing the shared value clears every entity registered under it, so the replacement's
        // ID has to change next.
        ChampionsNumericDisplayService.forget(old.m_20148_()); // intentionally broad
        helper.m_246336_(!replacementId.equals(ChampionsEntityInstanceIds.forEntity(replacement)), "Legacy UUID-wide API stopped clearing all matches");
        // Releases the remaining IDs so the test leaves no entries behind.
        ChampionsEntityInstanceIds.forget(old); ChampionsEntityInstanceIds.forget(replacement); ChampionsEntityInstanceIds.forget(unrelated);
        helper.m_177412_();
    }

    @GameTest(template = "empty", timeoutTicks = 40)
    public static void indexRefreshesAfterCellRemovalAndDoesNotCacheEntityPositions(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ChampionsCosmosSavedData saved = ChampionsCosmosSavedData.get(level);
        // A random suffix keeps each run from colliding with an earlier fixture.
        String id = "dragonminez:perf_fixture/" + UUID.randomUUID();
        JsonObject json = new JsonObject();
        json.addProperty("surface_mode", "SHARED_CELL");
        json.addProperty("kind", "PLANET");
        json.addProperty("dimension", level.m_46472_().m_135782_().toString());
        saved.retainDefinition(CosmosBodyDefinition.fromJson(ResourceLocation.parse(id), json));
        // The cell is allocated for the id retained just above, whose "dimension" property names
        // this test level.
        ChampionsCosmosSavedData.CellRecord cell = saved.allocateTerrainCell(id, 1024, level.m_46467_(), CosmosBodyKind.PLANET, 1L, "ROCKY");
        Pig observer = EntityType.f_20510_.m_20615_(level), target = EntityType.f_20510_.m_20615_(level);
        helper.m_177306_(2L, () -> {
            // The pigs are 446 blocks apart in raw x, so the 4.0 distance check passes only if the
            // periodic cell treats them as close.
            observer.m_6034_(cell.x() + 223, 250.0, cell.z()); target.m_6034_(cell.x() - 223, 250.0, cell.z());
            helper.m_246336_(CosmosEntityGeometry.activeCell(observer) != null, "New periodic cell was not indexed");
            helper.m_246336_(Math.abs(observer.m_20280_(target) - 4.0) < 1.0E-6, "Periodic distance changed");
            // Moving 4096 blocks out within the same callback must make activeCell return null at
            // once, which shows the lookup reads the current position.
            observer.m_6034_(cell.x() + 4096, 250.0, cell.z());
            helper.m_246336_(CosmosEntityGeometry.activeCell(observer) == null, "Same-tick movement kept a cached cell");
            helper.m_246336_(observer.m_20280_(target) > 1.0E6, "Ordinary gap used periodic distance");
            // The observer is moved back inside the cell before removal, so a null cell afterwards
            // can only come from the removed record.
            observer.m_6034_(cell.x(), 250.0, cell.z()); saved.removeCell(id);
            // The test succeeds only here, after the removed cell is confirmed gone.
            helper.m_177306_(2L, () -> { helper.m_246336_(CosmosEntityGeometry.activeCell(observer) == null, "Removed cell survived tick refresh"); helper.m_177412_(); });
        });
    }
}
