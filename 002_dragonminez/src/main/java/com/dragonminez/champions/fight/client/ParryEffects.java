package com.dragonminez.champions.fight.client;

import com.dragonminez.champions.fight.FightSceneS2C;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Faíscas do parry: recebe o evento da cena de parry (17) e dispara o efeito no ponto de contato, na direção informada, maior no parry perfeito.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ParryEffects {

    private static final FightEffects.FxSet SET = new FightEffects.FxSet(
            asset("geo/entity/fx/reacoes_fx.geo.json"),
            asset("animations/entity/fx/parry_fx.animation.json"),
            asset("textures/entity/fx/reacoes_fx.png"));

    private ParryEffects() {
    }

    private static ResourceLocation asset(String path) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", path);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // The handler for scene 17 is registered through enqueueWork, which moves it out of the
        // parallel setup phase.
        event.enqueueWork(() -> FightClientNet.register(17, ParryEffects::accept));
    }

    /**
     * Consome o evento da cena: o evento 0 dispara a faísca; {@code value != 0} marca o parry perfeito. Outros eventos da mesma cena não têm efeito.
     */
    public static void accept(FightSceneS2C packet) {
        // The scene id is checked again here, so direct calls with another scene do nothing.
        if (packet.scene() != 17 || packet.event() != 0 || packet.pos() == null) return;
        spawn(packet.pos(), Vec3.m_82498_(packet.extra() - 90, packet.yaw()), packet.value() != 0);
    }

    /**
     * Toca a faísca na {@code contact}, no sentido da {@code direction}.
     */
    public static void spawn(Vec3 contact, Vec3 direction, boolean perfect) {
        // Non-finite coordinates are rejected before normalizing, so NaN never reaches the effect.
        if (contact == null || direction == null || !finite(contact) || !finite(direction)) return;
        // A direction with squared length below 1e-6 (length under 0.001) cannot be normalized, so
        // +Z is used instead.
        Vec3 facing = direction.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : direction.m_82541_();
        FightEffects.spawn(FightClock.tick(), SET, "parry_fx.parry", 8f,
                perfect ? 1.2 : 0.85, FightEffects.fixed(contact, facing), 0f, 2f);
    }

    private static boolean finite(Vec3 v) {
        return Double.isFinite(v.f_82479_) && Double.isFinite(v.f_82480_) && Double.isFinite(v.f_82481_);
    }
}
