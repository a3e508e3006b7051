/*
 * Plays strike, charge, guard and burst clips on non-player NPCs on the client, driven by fight
 * scene packets. Client setup registers accept with FightClientNet under the number 21. For each
 * packet, accept looks up the entity in the client level and cuts its earlier clip. The event code
 * then picks what plays on layer 6 and when it stops, with times counted from FightClock.tick().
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

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NpcStrikeClient {

    private static final int LAYER = 6;

    private static final String GUARD = "base.block";
    private static final String HEAVY_RELEASE = "combat.forte_reto";
    private static final String BURST = "combat.forte_explosao";

    private NpcStrikeClient() {
    }

    /**
     * Owner token handed to FightAnimator; as a record, two instances built from the same entity
     * id are equal.
     */
    private record Owner(int id) {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> FightClientNet.register(21, NpcStrikeClient::accept));
    }

    static void accept(FightSceneS2C cena) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || !(level.m_6815_(cena.a()) instanceof LivingEntity npc) || npc instanceof Player)
            return;
        int id = npc.m_19879_();
        Owner dono = new Owner(id);
        float agora = FightClock.tick();

        // value packs the strike as bits 0-2 slot, bit 3 round and bit 4 airborne. For example, 26
        // decodes to slot 2, round 1 and air true.
        int slot = cena.value() & 7;
        int round = (cena.value() >> 3) & 1;
        boolean air = (cena.value() & 16) != 0;
        FightAnimator.cut(id, dono, agora);

        switch (cena.event()) {
            case 1 -> {
                String variante = variant(slot, round, air);
                float ticks = Math.max(1, cena.extra());
                // Slows the wind-up hold so it spans the announced ticks: extra 10 gives speed
                // 0.333, and anything above about 27 ticks is floored at 0.12. The strike frame
                // starts at agora plus ticks, and the clip ends 10.67 after that.
                float slow = Math.max(0.12f, 3.33f / ticks);

                FightAnimator.play(id, dono, LAYER, agora,
                        FightAnimator.hold(variante, 2).faster(slow).withAdditive());
                FightAnimator.play(id, dono, LAYER, agora + ticks,
                        FightAnimator.hold(variante, 0).at(3.33f).withAdditive());
                FightAnimator.stop(id, dono, agora + ticks + 10.67f);
            }

            case 2 -> {
                // extra carries the speed in hundredths, floored at 0.3, and StrikeRules.end turns
                // that speed into the stop time.
                float speed = Math.max(0.3f, cena.extra() / 100f);
                FightAnimator.play(id, dono, LAYER, agora,
                        FightAnimator.hold(variant(slot, round, air), 0).faster(speed).withAdditive());
                FightAnimator.stop(id, dono, agora + StrikeRules.end(speed));
            }

            case 3 -> {
                FightAnimator.play(id, dono, LAYER, agora,
                        FightAnimator.loop(HeavyTimelines.CARGAS[0], 3));
                // The charge loop lasts the extra tick count, at least 1, plus 6.
                FightAnimator.stop(id, dono, agora + Math.max(1, cena.extra()) + 6f);
            }

            case 4 -> {
                FightAnimator.play(id, dono, LAYER, agora, FightAnimator.hold(HEAVY_RELEASE, 0));
                FightAnimator.stop(id, dono, agora + 14f);
            }

            case 6 -> {
                // Here value is a plain flag rather than packed strike bits. A value of 1 raises
                // the guard loop for up to 60 ticks, and anything else drops it at once.
                if (cena.value() == 1) {
                    FightAnimator.play(id, dono, LAYER, agora, FightAnimator.loop(GUARD, 3));
                    FightAnimator.stop(id, dono, agora + 60f);
                } else {
                    FightAnimator.stop(id, dono, agora);
                }
            }

            case 7 -> {
                FightAnimator.play(id, dono, LAYER, agora, FightAnimator.hold(BURST, 0));
                FightAnimator.stop(id, dono, agora + 12f);
            }

            // Unknown event codes only end whatever the cut above left.
            default -> FightAnimator.stop(id, dono, agora);
        }
    }

    private static String variant(int slot, int round, boolean air) {
        // The row is picked by airborne, then by round. The slot is clamped into the row, so
        // values past its end use the last entry.
        String[] row = StrikeTimelines.VARIANTES[air ? 1 : 0][round & 1];
        return row[Math.max(0, Math.min(row.length - 1, slot))];
    }
}
