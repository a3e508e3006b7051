/*
 * Game tests for the ways an ultimate can be removed, and for whether the ledger brings it back.
 * Every test goes through run, which makes a fresh player joined through the server's player list,
 * standing in the test area in survival, with a created character, no techniques and an empty
 * ultimate tree. run then hands the player to a Case body and removes the player at the end.
 * Bodies read StatsData from the stats capability and grant ultimates through grantFree,
 * grantPredefined or buyAny. They then exercise the delete packet, slot edits, the dmztech
 * command, lock, heal, admin restore, or an NBT and copyFrom round trip. Each body logs a summary
 * line and checks ownership, equip state, ledger membership and points.
 */
package com.dragonminez.champions.ultimates;

import com.dragonminez.champions.api.ultimates.ChampionsUltimateTreeApi;
import com.dragonminez.champions.combat.ChampionsUltimateAttacks;
import com.dragonminez.common.network.C2S.DeleteTechniqueC2S;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.dragonminez.server.commands.TechCommand;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

/**
 * Checks how ultimates behave when removed: through the technique delete button
 * ({@code DeleteTechniqueC2S.apply}), by clearing a slot, by operator commands, and how the
 * ultimate ledger restores them on heal and survives copying the stats.
 */
@GameTestHolder("dragonminez_ultperda")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class UltimatesPerdaGameTests {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The ultimate most cases grant, either for free or as a predefined technique.
     */
    private static final String WOLF = "wolf_fang_ultimate";
    /** Starter ultimate derived by the heal. */
    private static final String STARTER = "burst_rush_ultimate";

    private UltimatesPerdaGameTests() {
    }

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(UltimatesPerdaGameTests.class);
    }

    /**
     * The menu button calls {@link DeleteTechniqueC2S#apply}. An ultimate must come off the
     * selection; it must never leave the player.
     */
    @GameTest(templateNamespace = "dragonminez_ultperda", template = "empty", timeoutTicks = 100)
    public static void deleteButtonOnlyUnequipsAnUltimate(GameTestHelper h) {
        // "deleteButton" labels the log and failure lines; "UpDelete" becomes the game profile
        // name.
        run(h, "deleteButton", "UpDelete", p -> {
            StatsData d = stats(p);
            // grantFree must succeed; the last check here relies on it having written the ledger
            // entry.
            h.m_246336_(UltimateTreeService.grantFree(p, WOLF, "gametest"), "grant failed");
            d.getTechniques().equipTechnique(0, WOLF);
            h.m_246336_(d.getTechniques().isPersonallyEquipped(WOLF), "not equipped");

            // Applied twice: for an ultimate the first call only unequips it, and the second shows
            // that repeating on an unequipped ultimate deletes nothing either.
            boolean deleted = DeleteTechniqueC2S.apply(p, WOLF);
            boolean again = DeleteTechniqueC2S.apply(p, WOLF);

            LOGGER.info("[ultperda] deleteButton deleted={}/{} owned={} equipped={} ledger={}",
                    deleted, again, d.getTechniques().hasPersonalTechnique(WOLF),
                    d.getTechniques().isPersonallyEquipped(WOLF), d.getUltimateTree().ledger());

            h.m_246336_(!deleted && !again, "an ultimate was deleted by the menu packet");
            h.m_246336_(d.getTechniques().hasPersonalTechnique(WOLF), "ownership lost");
            h.m_246336_(!d.getTechniques().isPersonallyEquipped(WOLF),
                    "the button did not unequip it");
            h.m_246336_(d.getUltimateTree().inLedger(WOLF),
                    "grantFree did not record the ledger");
        });
    }

    /** A non-ultimate predefined technique and its TP skill are kept by the delete button. */
    @GameTest(templateNamespace = "dragonminez_ultperda", template = "empty", timeoutTicks = 100)
    public static void deleteButtonKeepsAPredefinedTechniqueAndItsSkill(GameTestHelper h) {
        run(h, "predefined", "UpPredef", p -> {
            StatsData d = stats(p);
            // Takes the first registry key that is not an ultimate, in the map's iteration order;
            // null when every key is an ultimate, which fails the next check.
            String id = PredefinedTechniques.REGISTRY.keySet().stream()
                    .filter(k -> !ChampionsUltimateAttacks.isUltimate(k))
                    .findFirst().orElse(null);
            h.m_246336_(id != null, "no predefined non-ultimate technique registered");
            h.m_246336_(TechCommand.grantPredefined(p, id), "grant failed: " + id);
            // Level 1 is set so there is a skill to lose; before holds the level as read back.
            d.getSkills().setSkillLevel(id, 1);
            int before = d.getSkills().getSkillLevel(id);
            boolean hadSkill = d.getSkills().getSkill(id) != null;

            boolean deleted = DeleteTechniqueC2S.apply(p, id);

            LOGGER.info("[ultperda] predefined {} deleted={} owned={} skill={}",
                    id, deleted, d.getTechniques().hasPersonalTechnique(id),
                    d.getSkills().getSkillLevel(id));

            h.m_246336_(!deleted && d.getTechniques().hasPersonalTechnique(id),
                    "predefined technique deleted: " + id);
            // Passes only if the skill is still present exactly when it was before, at the same
            // level.
            h.m_246336_(hadSkill == (d.getSkills().getSkill(id) != null)
                            && d.getSkills().getSkillLevel(id) == before,
                    "the TP skill was dropped");
        });
    }

    /** A technique made in the editor can still be deleted. */
    @GameTest(templateNamespace = "dragonminez_ultperda", template = "empty", timeoutTicks = 100)
    public static void editorTechniqueCanStillBeDeleted(GameTestHelper h) {
        run(h, "editor", "UpEditor", p -> {
            StatsData d = stats(p);
            KiAttackData custom = new KiAttackData();
            // Copies the data of any registered technique through save and load, then gives it a
            // random id; iterator().next() needs the registry to hold at least one entry.
            custom.load(PredefinedTechniques.REGISTRY.values().iterator().next().save());
            // The id is "upeditor_" followed by a UUID with its dashes removed, 32 hex characters,
            // so it cannot clash with a registered id.
            custom.setId("upeditor_" + UUID.randomUUID().toString().replace("-", ""));
            d.getTechniques().unlockTechnique(custom);
            h.m_246336_(d.getTechniques().hasPersonalTechnique(custom.getId()),
                    "custom not unlocked");

            boolean deleted = DeleteTechniqueC2S.apply(p, custom.getId());

            LOGGER.info("[ultperda] editor deleted={} owned={}", deleted,
                    d.getTechniques().hasPersonalTechnique(custom.getId()));
            // Unlike the ultimate and predefined cases, an editor technique must be reported
            // deleted and be gone.
            h.m_246336_(deleted && !d.getTechniques().hasPersonalTechnique(custom.getId()),
                    "custom technique not deleted");
        });
    }

    /** Clearing the slot of an equipped ultimate keeps it owned. */
    @GameTest(templateNamespace = "dragonminez_ultperda", template = "empty", timeoutTicks = 100)
    public static void unequipFromSlotKeepsOwnership(GameTestHelper h) {
        run(h, "unequip", "UpUnequip", p -> {
            StatsData d = stats(p);
            h.m_246336_(UltimateTreeService.grantFree(p, WOLF, "gametest"), "grant failed");
            // Puts WOLF in slot 3 and an empty id in slots 0-7 otherwise; then slot 3 is emptied.
            for (int i = 0; i < 8; i++) {
                d.getTechniques().equipOrSwapTechnique(i, i == 3 ? WOLF : "");
            }

            d.getTechniques().equipOrSwapTechnique(3, "");

            LOGGER.info("[ultperda] unequip owned={}", d.getTechniques().hasPersonalTechnique(WOLF));
            h.m_246336_(d.getTechniques().hasPersonalTechnique(WOLF),
                    "unequip removed ownership");
        });
    }

    /**
     * Ultimates recorded in the ledger and then removed directly are restored by the next
     * heal, without changing the purchase record.
     */
    @GameTest(templateNamespace = "dragonminez_ultperda", template = "empty", timeoutTicks = 100)
    public static void ledgerRestoresAfterAForcedRemoval(GameTestHelper h) {
        run(h, "ledger", "UpLedger", p -> {
            StatsData d = stats(p);
            // Bought before WOLF is granted, so the first heal below must record both sources.
            String bought = buyAny(h, p, d);
            h.m_246336_(TechCommand.grantPredefined(p, WOLF), "wolf grant failed");
            // Heal once so both ultimates are recorded in the ledger.
            UltimateTreeService.heal(p, d, "gametest", false);
            h.m_246336_(d.getUltimateTree().inLedger(WOLF) && d.getUltimateTree().inLedger(bought),
                    "ledger: " + d.getUltimateTree().ledger());
            // Snapshot of spent points, compared after the second heal to show restoring refunds
            // and charges nothing.
            int spent = d.getUltimateTree().spent();

            // Remove both directly.
            d.getTechniques().removeTechnique(bought);
            d.getTechniques().removeTechnique(WOLF);

            // Returns the ids the heal restored; it is only logged, while ownership is checked
            // directly.
            List<String> back = UltimateTreeService.heal(p, d, "gametest", false);

            LOGGER.info("[ultperda] ledger back={} ledger={} spent={}",
                    back, d.getUltimateTree().ledger(), d.getUltimateTree().spent());
            h.m_246336_(d.getTechniques().hasPersonalTechnique(bought),
                    "bought ultimate not restored: " + bought);
            h.m_246336_(d.getTechniques().hasPersonalTechnique(WOLF),
                    "seen ultimate not restored");
            // The purchased record is untouched: the points are still spent.
            h.m_246336_(d.getUltimateTree().spent() == spent
                            && d.getUltimateTree().isBought(bought),
                    "purchase record changed");
        });
    }

    /**
     * Removal by the operator command and an admin lock must not be undone by the heal,
     * and the lock refunds what was paid.
     */
    @GameTest(templateNamespace = "dragonminez_ultperda", template = "empty", timeoutTicks = 100)
    public static void adminRemovalIsNotUndone(GameTestHelper h) {
        run(h, "admin", "UpAdmin", p -> {
            StatsData d = stats(p);
            h.m_246336_(UltimateTreeService.grantFree(p, WOLF, "gametest"), "grant failed");
            String bought = buyAny(h, p, d);
            // What was paid for the bought ultimate, compared later with the refund from lock.
            int cost = d.getUltimateTree().paid(bought);

            // 1. Removed through the dmztech command.
            MinecraftServer server = h.m_177100_().m_7654_();
            // The command's result code is logged but not checked.
            int rc;
            try {
                // The command text is "dmztech remove <id> <profile name>", run from the server's
                // own command source.
                rc = server.m_129892_().m_82094_().execute(
                        "dmztech remove " + WOLF + " " + p.m_36316_().getName(),
                        server.m_129893_().m_81324_());
            } catch (CommandSyntaxException e) {
                // Rethrown unchecked so run logs the test name and the framework sees the failure.
                throw new IllegalStateException(e);
            }

            // 2. Locked, which refunds it.
            int refunded = UltimateTreeService.lock(p, bought, "admin");
            // One heal after both removals; neither ultimate may come back, and both must be out
            // of the ledger.
            UltimateTreeService.heal(p, d, "gametest", false);

            LOGGER.info("[ultperda] admin rc={} refunded={} wolf={} bigbang={} ledger={}",
                    rc, refunded, d.getTechniques().hasPersonalTechnique(WOLF),
                    d.getTechniques().hasPersonalTechnique(bought), d.getUltimateTree().ledger());
            h.m_246336_(!d.getTechniques().hasPersonalTechnique(WOLF),
                    "/dmztech remove was undone by the ledger");
            h.m_246336_(!d.getTechniques().hasPersonalTechnique(bought),
                    "/ultimatesadmin lock was undone by the ledger");
            // The lock must refund exactly the recorded cost.
            h.m_246336_(refunded == cost, "lock refund " + refunded + " for cost " + cost);
            h.m_246336_(!d.getUltimateTree().inLedger(WOLF)
                            && !d.getUltimateTree().inLedger(bought),
                    "ledger kept: " + d.getUltimateTree().ledger());
        });
    }

    /**
     * The heal derives the starter, an admin restore brings it back after a removal, and an
     * admin lock of it sticks.
     */
    @GameTest(templateNamespace = "dragonminez_ultperda", template = "empty", timeoutTicks = 100)
    public static void starterIsDerivedOnceAndAdminRestoreWorks(GameTestHelper h) {
        run(h, "starter", "UpStarter", p -> {
            StatsData d = stats(p);

            // The player starts with no techniques and an empty tree, so this first heal must
            // derive STARTER and return it.
            List<String> first = UltimateTreeService.heal(p, d, "gametest", false);
            h.m_246336_(first.contains(STARTER) && d.getTechniques().hasPersonalTechnique(STARTER),
                    "starter not derived: " + first);

            d.getTechniques().removeTechnique(STARTER);
            // Restore is keyed by the player's UUID string and must restore exactly one ultimate.
            int n = ChampionsUltimateTreeApi.restore(p.m_20148_().toString());
            h.m_246336_(n == 1 && d.getTechniques().hasPersonalTechnique(STARTER),
                    "admin restore gave " + n);

            // ...but a lock, which is permanent, sticks
            UltimateTreeService.lock(p, STARTER, "admin");
            // Heal after the lock; STARTER must stay gone.
            UltimateTreeService.heal(p, d, "gametest", false);
            LOGGER.info("[ultperda] starter first={} restore={} afterLock={}",
                    first, n, d.getTechniques().hasPersonalTechnique(STARTER));
            h.m_246336_(!d.getTechniques().hasPersonalTechnique(STARTER),
                    "the admin lock of a starter was undone");
        });
    }

    /** The ledger survives an NBT round trip and {@code copyFrom}. */
    @GameTest(templateNamespace = "dragonminez_ultperda", template = "empty", timeoutTicks = 100)
    public static void ledgerSurvivesTheStatsCopy(GameTestHelper h) {
        run(h, "copy", "UpCopy", p -> {
            StatsData d = stats(p);
            h.m_246336_(UltimateTreeService.grantFree(p, WOLF, "gametest"), "grant failed");

            // A separate StatsData is loaded from d's save output; load declares the checked
            // ClassNotFoundException.
            StatsData clone = new StatsData(p);
            try {
                clone.load(d.save());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            h.m_246336_(clone.getUltimateTree().inLedger(WOLF),
                    "NBT round trip lost the ledger");

            // The second path copies field by field with copyFrom instead of through NBT.
            StatsData copy = new StatsData(p);
            copy.copyFrom(d);
            h.m_246336_(copy.getUltimateTree().inLedger(WOLF), "copyFrom lost the ledger");
        });
    }

    /**
     * Runs the body with a fresh player, succeeds the test when it returns, logs a failure,
     * and always removes the player.
     */
    private static void run(GameTestHelper h, String name, String player, Case body) {
        // Stays null if building the player throws, and the finally block then skips removal.
        ServerPlayer p = null;
        try {
            p = player(h, player);
            body.run(p);
            h.m_177412_();
        } catch (RuntimeException failure) {
            LOGGER.error("[ultperda] {} failed: {}", name, failure.toString());
            throw failure;
        } finally {
            if (p != null) {
                try {
                    // Removes the player from the server's player list.
                    h.m_177100_().m_7654_().m_6846_().m_11286_(p);
                } catch (RuntimeException ignored) {
                    // teardown must not mask the result
                }
            }
        }
    }

    private static ServerPlayer player(GameTestHelper h, String name) {
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerPlayer player = new ServerPlayer(server,
                h.m_177100_(),
                new GameProfile(UUID.randomUUID(), name));
        // A serverbound connection backed by an in-memory embedded channel, so the player can join
        // with no real network.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        // Join through the player list so the player is set up like a real one.
        server.m_6846_().m_11261_(connection, player);
        // The position 1.5, 2.0, 1.5 relative to the test area is turned into world coordinates
        // before the player is moved there.
        Vec3 at = h.m_177227_(new Vec3(1.5, 2.0, 1.5));
        player.m_8999_(h.m_177100_(), at.f_82479_, at.f_82480_, at.f_82481_, 0F, 0F);
        player.m_143403_(GameType.SURVIVAL);

        StatsData d = stats(player);
        // The character is marked as created, and techniques and tree are cleared, so no ultimate,
        // the starter included, is owned until a test grants or heals one.
        d.getStatus().setHasCreatedCharacter(true);
        d.getTechniques().clearAllTechniques();
        d.getUltimateTree().clear();
        return player;
    }

    /** Buys the first tier-1 ultimate that can be bought, failing the test if none can. */
    private static String buyAny(GameTestHelper h, ServerPlayer p, StatsData d) {
        // 30 points are added before each purchase attempt.
        d.getUltimateTree().adjustPoints(30);
        StringBuilder why = new StringBuilder();
        for (com.dragonminez.champions.ultimates.UltimateTreeRules.Entry e
                : UltimateTreeService.tree(d).all()) {
            // Only tier-1 entries are tried, in the order the tree lists them.
            if (e.tier() != 1) {
                continue;
            }
            byte r = UltimateTreeService.buy(p, d, e.id(), "gametest");
            // A result of 0 means bought; any other code is kept as "id=code " for the failure
            // message.
            if (r == 0) {
                return e.id();
            }
            why.append(e.id()).append('=').append(r).append(' ');
        }
        // Fails with every tried id and its code; null is returned only after that failure.
        h.m_177284_("nothing to buy: " + why);
        return null;
    }

    private static StatsData stats(ServerPlayer p) {
        // Throws if the player has no stats capability.
        return StatsProvider.get(StatsCapability.INSTANCE, p)
                .orElseThrow(IllegalStateException::new);
    }

    @FunctionalInterface
    private interface Case {
        /**
         * A test body; it gets the fresh player, and any RuntimeException it throws fails the test
         * through run.
         */
        void run(ServerPlayer player);
    }
}
