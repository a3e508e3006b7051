/*
 * Checks that a picture captured from a live pig keeps its custom name and its ChampionsModelScale
 * persistent value after the pig is killed and removed, and that create builds a separate living
 * body from it. The assertions require the picture to be alive with f_20919_ at zero and the boss
 * to stay dead and removed. They also require the picture to have a new UUID that the level's
 * m_8791_ lookup does not find, and a second capture on the dead boss to return null. The finally
 * block removes both entities whether or not an assertion failed.
 */
package com.dragonminez.champions.duel.client;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Pig;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("dragonminez_reactions")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DuelBossPictureGameTests {

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(DuelBossPictureGameTests.class);
    }

    @GameTest(template = "ultimate_arena")
    public static void removedBossHasDetachedAppearanceWithoutBeingRevived(GameTestHelper h) {
        Pig boss = h.m_177176_(EntityType.f_20510_, new BlockPos(10, 8, 10));
        boss.m_6593_(Component.m_237113_("Duel appearance"));
        // Because the scale lives in persistent data, the metadata assertion passes only if that
        // data carries through capture and create.
        boss.getPersistentData().m_128347_("ChampionsModelScale", 3.0D);
        DuelBossPicture saved = DuelBossPicture.capture(boss);
        int originalId = boss.m_19879_();
        UUID originalUuid = boss.m_20148_();
        boss.m_21153_(0.0F);
        boss.m_146870_();

        // The boss's old numeric id is reused on purpose, while the UUID assertion below still
        // demands a fresh identity.
        Entity picture = saved.create(h.m_177100_(), originalId);
        try {
            h.m_246336_(picture instanceof LivingEntity living && living.m_6084_()
                && living.f_20919_ == 0, "Finale appearance inherited death/removal");
            h.m_246336_(!boss.m_6084_() && boss.m_213877_(), "Presentation resurrected the gameplay boss");
            h.m_246336_(!picture.m_20148_().equals(originalUuid)
                && h.m_177100_().m_8791_(picture.m_20148_()) == null,
                "Presentation entered world tracking or reused gameplay identity");
            h.m_246336_(picture.getPersistentData().m_128459_("ChampionsModelScale") == 3.0D
                && picture.m_7770_().getString().equals("Duel appearance"), "Appearance metadata was lost");
            h.m_246336_(DuelBossPicture.capture(boss) == null, "Dead boss replaced the alive snapshot");
            h.m_177412_();
        } finally {
            if (picture != null) picture.m_146870_();
            boss.m_146870_();
        }
    }
}
