package com.dragonminez.champions.fight.ameaca.client;

import com.dragonminez.champions.fight.client.FightClock;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Avança o estado da ameaça a cada tick do cliente e o limpa ao sair do
 * mundo.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AmeacaMundo {

    private AmeacaMundo() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so the state advances once per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Without a level or a player, state and screen are cleared so nothing carries into the
        // next world.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            AmeacaClient.limpar();
            AmeacaTela.TELA.limpar();
            return;
        }
        // Com o jogo pausado o estado não avança.
        if (mc.m_91104_()) {
            return;
        }
        AmeacaClient.tick(FightClock.tick());
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Cleared on logout as well, in case ticks stop before the level goes null.
        AmeacaClient.limpar();
        AmeacaTela.TELA.limpar();
    }
}
