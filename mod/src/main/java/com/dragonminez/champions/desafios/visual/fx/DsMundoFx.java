package com.dragonminez.champions.desafios.visual.fx;

import com.dragonminez.champions.desafios.cliente.DsCliente;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Os efeitos de mundo dos Desafios num ponto só: a cada tick do cliente avança o ambiente, a fenda,
 * os marcadores, os portais e as partículas; a cada quadro (depois das partículas do jogo) desenha
 * o céu, os avisos, os portais, os marcadores, a fenda e as partículas, e descarrega o buffer.
 * {@link #limparTudo()} some com todos (fim da corrida e saída do mundo).
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class DsMundoFx {

    private DsMundoFx() {}

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent ev) {
        if (ev.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.m_91104_()) return;
        long agora = DsCliente.agora();
        DsAmbiente.tick();
        DsFendaMundo.tick();
        DsMarcadores.tick(agora);
        DsPortais.tick(agora);
        DsParticulas.tick();
    }

    @SubscribeEvent
    public static void desenhar(RenderLevelStageEvent ev) {
        if (ev.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        PoseStack ps = ev.getPoseStack();
        Camera cam = ev.getCamera();
        float parcial = ev.getPartialTick();
        float agora = DsCliente.agora() + parcial;
        DsAmbiente.desenharCeu(ps, cam, agora);
        DsAvisos.desenhar(ps, cam, agora);
        DsPortais.desenhar(ps, cam, agora);
        DsMarcadores.desenhar(ps, cam, agora);
        DsFendaMundo.desenhar(ps, cam);
        DsParticulas.desenhar(ps, cam, parcial);
        DsDesenho.fechar();
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut ev) {
        limparTudo();
    }

    /** Some com avisos, portais, marcadores, a fenda e as partículas. */
    public static void limparTudo() {
        DsAvisos.limpar();
        DsPortais.limpar();
        DsMarcadores.limpar();
        if (DsFendaMundo.ativa()) DsFendaMundo.esconder();
        DsParticulas.limpar();
    }
}
