/*
 * Registers Forge GameTests that create a customnpcs:customnpc entity and drive
 * ChampionsExactHealthService in EXACT numeric mode. Each test first runs verifyTestIntegration
 * and saves the ExactNumericPolicy mode and lock state. A finally block discards the NPC and
 * restores that mode and lock. One test checks that a dead NPC stays at zero through a heal, later
 * writes and a living tick, and that its reset method restores it. The other checks lethal damage
 * against death cancellation and counts CNPC died events.
 */
package com.dragonminez.champions.npc;

import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/** Registry-backed Forge GameTests for accepted CNPC death. */
@GameTestHolder("dragonminez_cnpc")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ChampionsNpcDeathGameTests {
    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        // Adds this class so its @GameTest methods are collected under the dragonminez_cnpc
        // holder.
        event.register(ChampionsNpcDeathGameTests.class);
    }

    private static void verifyTestIntegration(GameTestHelper helper) throws Exception {
        // Nothing is needed when CustomNpcReflection already reports availability.
        if (CustomNpcReflection.available()) return;
        // Otherwise a JAR path from the champions.cnpc.originalTestJar property and a
        // GameTestServer are both required before the hash check.
        String raw = System.getProperty("champions.cnpc.originalTestJar", "");
        helper.m_246336_(!raw.isBlank()
                && helper.m_177100_().m_7654_() instanceof GameTestServer,
                "Supported CustomNPCs JAR required");
        // Hashes the JAR with SHA-256 in 8 KiB chunks and compares the hex digest, ignoring case,
        // to the fixed value below.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream stream = Files.newInputStream(Path.of(raw))) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) >= 0) if (n > 0) digest.update(buffer, 0, n);
        }
        helper.m_246336_(HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(
                        "604916A1CD0949FD426CAB5FAD8F839037D7E6F74D9F18A9AFBEAA7731EDFC38"),
                "Unsupported original CNPC JAR");
        // Sets the static private compatible field of CustomNpcReflection to true by reflection,
        // so later CustomNpcReflection.available() checks in the test can pass.
        Field compatible = CustomNpcReflection.class.getDeclaredField("compatible");
        compatible.setAccessible(true);
        compatible.set(null, true);
    }

    @GameTest(templateNamespace = "dragonminez_cnpc", template = "empty")
    public static void acceptedDeathCannotBeHealedButNativeResetStillWorks(GameTestHelper helper)
            throws Exception {
        verifyTestIntegration(helper);
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(
                new ResourceLocation("customnpcs", "customnpc"));
        helper.m_246336_(type != null && CustomNpcReflection.available(),
                "Supported CustomNPCs JAR required");
        LivingEntity npc = (LivingEntity) type.m_20615_(helper.m_177100_());
        // Mode and lock are saved so the finally block can put this global policy back for other
        // tests.
        ExactNumericPolicy.Mode previous = ExactNumericPolicy.mode();
        boolean locked = ExactNumericPolicy.isModeLocked();
        try {
            // Unlocking first lets configure switch to EXACT even when the mode was locked.
            ExactNumericPolicy.unlockMode();
            ExactNumericPolicy.configure(
                    2048, 6, 16, 1024.0F, ExactNumericPolicy.Mode.EXACT);
            // Gives the NPC exact health with a maximum of 1000 and fills it before the death
            // steps.
            ChampionsExactHealthService.ensure(npc);
            ChampionsExactHealthService.setMaximum(npc, BigDecimal.valueOf(1000));
            ChampionsExactHealthService.fullHeal(npc);
            npc.m_21153_(0.0F);
            npc.m_6667_(npc.m_269291_().m_269264_());
            // A heal of one after the death steps must leave m_21223_ at 0.0 and the exact current
            // value at zero.
            ChampionsExactHealthService.heal(npc, BigDecimal.ONE);
            helper.m_246336_(npc.m_21223_() == 0.0F
                            && ChampionsExactHealthService.current(npc).signum() == 0,
                    "Accepted death resurrected the HP carrier");
            // A later direct m_21153_(1.0F) write must still read back as 0.0.
            npc.m_21153_(1.0F);
            helper.m_246336_(npc.m_21223_() == 0.0F,
                    "Late primitive write left dead NPC with positive HP");
            // Makes the same write through the private withInternal method and sets exact current
            // to one, giving a dead NPC with positive health; one ChampionsHybridNpcService living
            // tick must bring both back to zero.
            Method internal = ChampionsExactHealthService.class.getDeclaredMethod(
                    "withInternal", Runnable.class);
            internal.setAccessible(true);
            internal.invoke(null, (Runnable) () -> npc.m_21153_(1.0F));
            ChampionsExactHealthService.data(npc).setCurrent(BigDecimal.ONE);
            ChampionsHybridNpcService.onLivingTick(new LivingEvent.LivingTickEvent(npc));
            helper.m_246336_(npc.m_21223_() == 0.0F
                            && ChampionsExactHealthService.current(npc).signum() == 0,
                    "Existing stuck corpse was not repaired");
            // Calls the NPC's public reset method by reflection; afterwards m_6084_ must hold and
            // exact current must equal the maximum.
            npc.getClass().getMethod("reset").invoke(npc);
            helper.m_246336_(npc.m_6084_() && ChampionsExactHealthService.current(npc)
                    .compareTo(ChampionsExactHealthService.maximum(npc)) == 0,
                    "Native reset did not restore health");
            helper.m_177412_();
        } finally {
            // Runs even when a check throws: configure repeats the numbers above with the saved
            // mode, and the lock is only reapplied if it was held before.
            npc.m_146870_();
            ExactNumericPolicy.unlockMode();
            ExactNumericPolicy.configure(
                    2048, 6, 16, 1024.0F, previous);
            if (locked) ExactNumericPolicy.lockMode();
        }
    }

    @GameTest(templateNamespace = "dragonminez_cnpc", template = "empty")
    @SuppressWarnings("unchecked")
    public static void lethalHurtEmitsOneNativeDeathAndHonorsCancellation(GameTestHelper helper)
            throws Exception {
        verifyTestIntegration(helper);
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(
                new ResourceLocation("customnpcs", "customnpc"));
        LivingEntity npc = (LivingEntity) type.m_20615_(helper.m_177100_());
        ExactNumericPolicy.Mode previous = ExactNumericPolicy.mode();
        boolean locked = ExactNumericPolicy.isModeLocked();
        // The CNPC event bus and its died event class are looked up by name, so no CNPC type is
        // referenced directly.
        IEventBus bus = (IEventBus) Class.forName(
                "noppes.npcs.api.wrapper.WrapperNpcAPI").getField("EVENT_BUS").get(null);
        Class<Event> deathType = (Class<Event>) Class.forName(
                "noppes.npcs.api.event.NpcEvent$DiedEvent");
        // A one-element array lets the lambda increment a counter owned by the method.
        int[] nativeDeaths = {0};
        Consumer<Event> count = e -> nativeDeaths[0]++;
        bus.addListener(EventPriority.NORMAL, false, deathType, count);
        // Cancels LivingDeathEvent only for this NPC, leaving other entities' deaths alone.
        Consumer<LivingDeathEvent> cancel = e -> {
            if (e.getEntity() == npc) e.setCanceled(true);
        };
        try {
            ExactNumericPolicy.unlockMode();
            ExactNumericPolicy.configure(
                    2048, 6, 16, 1024.0F, ExactNumericPolicy.Mode.EXACT);
            ChampionsExactHealthService.ensure(npc);
            ChampionsExactHealthService.setMaximum(npc, BigDecimal.valueOf(1000));
            ChampionsExactHealthService.fullHeal(npc);
            MinecraftForge.EVENT_BUS.addListener(
                    EventPriority.NORMAL, false, LivingDeathEvent.class, cancel);
            try {
                // With the cancel listener on, 10000 damage against a maximum of 1000 must leave
                // m_6084_ true, no accepted native death, and exact health back at 1000.
                ChampionsExactHealthService.damage(null, npc, BigDecimal.valueOf(10000),
                        npc.m_269291_().m_269264_(), true);
                helper.m_246336_(npc.m_6084_()
                                && !ChampionsHybridNpcService.hasAcceptedNativeDeath(npc)
                                && ChampionsExactHealthService.current(npc)
                                .compareTo(BigDecimal.valueOf(1000)) == 0,
                        "Canceled death became terminal");
            } finally {
                // Removes the cancel listener before the second hit, so that death can go through.
                MinecraftForge.EVENT_BUS.unregister(cancel);
            }
            // Discards any events counted during the canceled attempt, and sets f_19802_ to 0
            // before the second hit.
            nativeDeaths[0] = 0;
            npc.f_19802_ = 0;
            ChampionsExactHealthService.damage(null, npc, BigDecimal.valueOf(10000),
                    npc.m_269291_().m_269264_(), true);
            // Exactly one CNPC died event must have fired for the second lethal hit.
            helper.m_246336_(nativeDeaths[0] == 1,
                    "CNPC emitted duplicate death/drop hooks: " + nativeDeaths[0]);
            helper.m_246336_(ChampionsHybridNpcService.hasAcceptedNativeDeath(npc)
                            && npc.m_21223_() == 0.0F,
                    "Lethal hit did not complete death");
            helper.m_177412_();
        } finally {
            // Removes the counting listener from the CNPC bus before the numeric policy is
            // restored, as in the first test.
            bus.unregister(count);
            npc.m_146870_();
            ExactNumericPolicy.unlockMode();
            ExactNumericPolicy.configure(
                    2048, 6, 16, 1024.0F, previous);
            if (locked) ExactNumericPolicy.lockMode();
        }
    }
}
