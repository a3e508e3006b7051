/*
 * Turns fight-scene packets about non-player living entities into animation calls on the client. A
 * handler registered during client setup looks up the entity, cuts its current animation, and then
 * schedules plays and a stop on one layer, all timed from the fight clock's current tick. The
 * packet's event picks the case. Its extra scales a duration or a speed. Its value carries either
 * the guard flag or a packed strike variant, which variant decodes.
 */
package com.dragonminez.champions.npc.rhythm.client;

import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClientNet;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.heavy.HeavyTimelines;
import com.dragonminez.champions.fight.strikes.StrikeRules;
import com.dragonminez.champions.fight.strikes.StrikeTimelines;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Plays a rhythm-driven NPC's strike animations on the client from {@link FightSceneS2C} packets, through the same
 * {@link FightAnimator} a player uses.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NpcStrikeClient {

    /**
     * Every play call in accept targets this one layer.
     */
    private static final int LAYER = 6;
    private static final String GUARD = "base.block";
    private static final String HEAVY_RELEASE = "combat.forte_reto";
    private static final String BURST = "combat.forte_explosao";

    /**
     * A fresh owner is built from the entity id for each packet. Because it is a record, two
     * owners with the same id are equal, so a later packet's owner matches the earlier ones for
     * that NPC.
     */
    private record Owner(int id) {
    }

    private NpcStrikeClient() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Registration under id 21 is deferred with enqueueWork so that it runs on the main thread
        // rather than during parallel mod setup.
        event.enqueueWork(() -> FightClientNet.register(21, NpcStrikeClient::accept));
    }

    static void accept(FightSceneS2C p) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Players are skipped, and so are packets whose target does not resolve to a living entity
        // in the loaded client level.
        if (level == null || !(level.m_6815_(p.a()) instanceof LivingEntity npc) || npc instanceof Player) {
            return;
        }
        int id = npc.m_19879_();
        Owner owner = new Owner(id);
        // All scheduled times below are offsets from this tick, and fractional offsets such as
        // 10.67 are allowed.
        float at = FightClock.tick();

        // Each packet cuts whatever this NPC was playing before the new animation starts.
        FightAnimator.cut(id, owner, at);

        switch (p.event()) {
            case 1 -> {
                // Telegraph: the opening pose is slowed to fill the wind-up, then held until the release.
                String v = variant(p);
                // Example: extra 20 gives a span of 20 and slow of 3.33/20 ≈ 0.17. Extra 40 would
                // give 0.083, which is raised to the 0.12 floor. Extra 0 is treated as 1.
                float span = Math.max(1, p.extra());
                float rise = 3.33f;
                float slow = Math.max(0.12f, rise / span);
                FightAnimator.play(id, owner, LAYER, at,
                        FightAnimator.hold(v, 2).faster(slow).withAdditive());
                FightAnimator.play(id, owner, LAYER, at + span,
                        FightAnimator.hold(v, 0).at(rise).withAdditive());
                FightAnimator.stop(id, owner, at + span + 10.67f);
            }
            case 2 -> {
                // Strike: the packet's extra carries the strike speed in percent.
                String v = variant(p);
                // Example: extra 80 plays at speed 0.8, while extra 10 is raised to the 0.3 floor.
                float speed = Math.max(0.3f, p.extra() / 100f);
                FightAnimator.play(id, owner, LAYER, at,
                        FightAnimator.hold(v, 0).faster(speed).withAdditive());
                FightAnimator.stop(id, owner, at + StrikeRules.end(speed));
            }
            case 3 -> {
                // Heavy charge: the charge pose loops for the length of the charge.
                FightAnimator.play(id, owner, LAYER, at, FightAnimator.loop(HeavyTimelines.CARGAS[0], 3));
                // Example: extra 30 stops the loop 36 ticks after at, and extra 0 stops it 7 ticks
                // after.
                FightAnimator.stop(id, owner, at + Math.max(1, p.extra()) + 6f);
            }
            case 4 -> {
                FightAnimator.play(id, owner, LAYER, at, FightAnimator.hold(HEAVY_RELEASE, 0));
                FightAnimator.stop(id, owner, at + 14f);
            }
            case 6 -> {
                // Value 1 starts a guard loop capped at 60 ticks, and any other value ends the
                // guard at once.
                if (p.value() == 1) {
                    FightAnimator.play(id, owner, LAYER, at, FightAnimator.loop(GUARD, 3));
                    FightAnimator.stop(id, owner, at + 60);
                } else {
                    FightAnimator.stop(id, owner, at);
                }
            }
            case 7 -> {
                FightAnimator.play(id, owner, LAYER, at, FightAnimator.hold(BURST, 0));
                FightAnimator.stop(id, owner, at + 12f);
            }
            // Unhandled events, including 5, only stop the NPC's animation immediately, after the
            // cut above.
            default -> FightAnimator.stop(id, owner, at);
        }
    }

    /** Picks the strike timeline from the packed value: bits 0-2 slot, bit 3 round, bit 4 airborne. */
    private static String variant(FightSceneS2C p) {
        // Example: value 22 (binary 10110) gives slot 6, round 0 and air true, so the row is
        // VARIANTES[1][0]. A slot past the row's end is clamped to its last entry.
        int slot = p.value() & 7;
        int round = (p.value() >> 3) & 1;
        // Shift binds tighter than &, so this tests bit 4 (mask 16).
        boolean air = (p.value() & 1 << 4) != 0;
        String[] row = StrikeTimelines.VARIANTES[air ? 1 : 0][round & 1];
        return row[Math.max(0, Math.min(row.length - 1, slot))];
    }
}
