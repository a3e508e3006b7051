package com.dragonminez.champions.bosses.vigilia.cliente;

import com.dragonminez.champions.bosses.cliente.BossesCliente;
import com.dragonminez.champions.bosses.cliente.hud.BossesHud;
import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.bosses.vigilia.VigiliaCorpoEntity;
import com.dragonminez.champions.bosses.vigilia.VigiliaEntidades;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Cola do cliente: qual entidade conta, o que chega do servidor, e limpar tudo quando a luta
 * ou o mundo acaba.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class VigiliaCliente {

    /** Id do boss. */
    public static final String BOSS_ID = "vigilia";

    /** A cor de acento da luta na HUD. */
    public static final int ACENTO_ARGB = 0xFFF2DFA0;

    /** O corpo que conta agora, o mais perto. Nulo quando nao tem nenhum carregado. */
    private static VigiliaCorpoEntity corpo;
    private static ClientLevel nivelVisto;

    private VigiliaCliente() {}

    /** {@code null} quando nao ha nenhum carregado. */
    static VigiliaCorpoEntity corpo() {
        // A body for which m_213877_ holds is reported as none, but the field itself is left as it
        // is.
        return corpo != null && !corpo.m_213877_() ? corpo : null;
    }

    // ---- recepto do servidor -------------------------------------------------------------------

    private static void recebeuFx(String json) {
        // Barato pra recusar antes de montar o objeto: so passa o que e efeito dela.
        if (json == null || !json.contains("\"vig_")) return;
        // The contains check is only a cheap prefilter; the parse and the null checks decide
        // whether the message is used.
        BossFxVisao visao = BossesRede.ler(json, BossFxVisao.class);
        if (visao != null && visao.fx != null) {
            VigiliaEstadoCliente.EU.receber(visao.fx, visao.extra, visao.inicioMs,
                    System.currentTimeMillis());
        }
    }

    /** Limpa o estado E as efemeras do mundo e da tela de uma vez. */
    static void limpar() {
        VigiliaEstadoCliente.EU.limpar();
        VigiliaFxMundo.limpar();
        VigiliaHud.limpar();
        VigiliaRelogio.esquecer();
        corpo = null;
    }

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the work runs once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        var boss = VigiliaEstadoCliente.EU;
        // Trocou de mundo ou saiu dele: o que a luta tinha deixa de valer.
        if (minecraft.f_91073_ != nivelVisto) {
            nivelVisto = minecraft.f_91073_;
            // The state is cleared only if a fight was showing, but the body is always forgotten
            // because it belonged to the old level.
            if (boss.ativo()) limpar();
            corpo = null;
        }
        if (minecraft.f_91073_ == null) return;
        // Procura o corpo mais perto todo tique durante a luta, e a cada 20 tiques fora dela.
        if (boss.ativo() || minecraft.f_91073_.m_46467_() % 20L == 0L) {
            VigiliaCorpoEntity perto = null;
            double mira = Double.MAX_VALUE;
            for (Entity entidade : minecraft.f_91073_.m_104735_()) {
                if (!(entidade instanceof VigiliaCorpoEntity corpoVigilia) || corpoVigilia.m_213877_()) continue;
                // With a configured position, the body nearest to it wins; otherwise the body
                // nearest the player wins. With no player every distance is 0, and the strict
                // less-than keeps the first body found.
                double dist = boss.temCfg
                        ? corpoVigilia.m_20275_(boss.px, boss.py, boss.pz)
                        : minecraft.f_91074_ == null ? 0.0 : corpoVigilia.m_20280_(minecraft.f_91074_);
                // Every live body is passed to de, not only the nearest one.
                VigiliaCorpoCliente.de(corpoVigilia);
                if (dist < mira) { mira = dist; perto = corpoVigilia; }
            }
            corpo = perto;
        }
        if (boss.ativo()) {
            if (corpo != null) VigiliaDesenho.linhaDoTique(minecraft, corpo);
            else VigiliaDesenho.linhaSemCorpo();
        }
        if (!boss.ativo()) return;
        // Two clocks are used: VigiliaRelogio for fight time and the wall clock for local timing.
        double agora = VigiliaRelogio.agoraMs();
        long agoraPerto = System.currentTimeMillis();
        // When varrer returns false, the effects and HUD are cleared but the fight state is kept.
        if (!boss.varrer(agora, agoraPerto)) {
            VigiliaFxMundo.limpar();
            VigiliaHud.limpar();
            return;
        }
        VigiliaSons.passo(boss, agora, agoraPerto);
    }

    // ---- recepto da tela -----------------------------------------------------------------------

    @SubscribeEvent
    public static void mundo(RenderLevelStageEvent event) {
        VigiliaFxMundo.desenhar(event);
    }

    @SubscribeEvent
    public static void telaAntes(RenderGuiEvent.Pre event) {
        VigiliaHud.clarao(event.getGuiGraphics());
    }

    @SubscribeEvent
    public static void telaDepois(RenderGuiEvent.Post event) {
        VigiliaHud.desenhar(event.getGuiGraphics());
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut event) {
        limpar();
    }

    /** A linha de F3 com a contagem dos efeitos. */
    @SubscribeEvent
    public static void f3(CustomizeGuiOverlayEvent.DebugText event) {
        var boss = VigiliaEstadoCliente.EU;
        if (!boss.ativo()) return;
        if (!Minecraft.m_91087_().f_91066_.f_92063_) return; // so com o F3 ja aberto
        event.getLeft().add("[Vigilia] fx " + VigiliaFxMundo.ultimoVertices
                + " vertices/quadro (pior caso " + VigiliaFxMundo.piorCaso() + "), destrocos "
                + VigiliaDestrocos.quantos + ", vfx lisos " + VigiliaVfxDesenho.ultimosQuads + " quads");
    }

    /** Sobe o que so o lado que desenha usa. */
    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Subida {

        private Subida() {}

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            // The renderer is registered only when the entity type exists.
            if (VigiliaEntidades.CORPO != null) {
                event.registerEntityRenderer(VigiliaEntidades.CORPO, VigiliaDesenho::new);
            }
        }

        @SubscribeEvent
        public static void aoSubir(FMLClientSetupEvent event) {
            // enqueueWork runs these hooks on the main thread after setup, not on the parallel
            // loading thread.
            event.enqueueWork(() -> {
                BossesCliente.aoReceber(3, VigiliaCliente::recebeuFx);
                BossesCliente.aoLimpar(VigiliaCliente::limpar);
                BossesHud.acento(VigiliaCliente.BOSS_ID, VigiliaCliente.ACENTO_ARGB);
                VigiliaEstadoCliente.EU.eco = VigiliaSons::momento;
                // The sound has no attenuation and is placed at the origin, so it plays at the
                // same volume wherever the player stands.
                VigiliaSons.saida = (nome, vol, tom) -> Minecraft.m_91087_().m_91106_()
                        .m_120367_(new SimpleSoundInstance(
                                ResourceLocation.fromNamespaceAndPath("dragonminez", nome),
                                SoundSource.HOSTILE, vol, tom,
                                SoundInstance.m_235150_(), false, 0,
                                SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true));
            });
        }

        /** Texturas e destrocos refeitos quando os recursos recarregam. */
        @SubscribeEvent
        public static void recarga(RegisterClientReloadListenersEvent event) {
            // Textures and debris are invalidated on every resource reload so they are rebuilt
            // from the new resources.
            event.registerReloadListener((ResourceManagerReloadListener) manager -> {
                VigiliaTexturas.invalidar();
                VigiliaDestrocos.invalidar();
            });
        }
    }
}
