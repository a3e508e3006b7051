package com.dragonminez.champions.bosses.cliente.fx.abismo;

import com.dragonminez.champions.bosses.cliente.BossesCliente;
import com.dragonminez.champions.bosses.comum.BossCenarioVisao;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.slf4j.LoggerFactory;

/**
 * Lado cliente da dimensão do Abismo: recebe peças e ambiente pelo canal 6, ajusta a névoa e
 * registra os efeitos da dimensão e o shader do céu.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AbismoCliente {

    private AbismoCliente() {}

    /** Estado das peças recebidas do servidor. */
    private static final Map<String, Integer> PECAS = new ConcurrentHashMap<>();
    /** O ambiente animado do servidor. */
    private static final AbismoAmbiente AMBIENTE = new AbismoAmbiente();

    /** Estado de uma peça; 0 quando nada foi recebido. */
    public static int peca(String nome) {
        // A piece never received, or removed by a clear, reads as 0.
        return PECAS.getOrDefault(nome, 0);
    }

    /** O valor do ambiente neste milissegundo. */
    public static AbismoAmbiente.Valor ambiente() {
        // Sampled on the wall clock at each call, so two calls in one frame may differ slightly.
        return AMBIENTE.amostra(System.currentTimeMillis());
    }

    /** Estamos dentro da fenda do Abismo? */
    static boolean naDimensao() {
        Minecraft mc = Minecraft.m_91087_();
        // Same test as comparing the id with "dragonminez:fenda", done part by part.
        return mc != null && mc.f_91073_ != null
                && mc.f_91073_.m_46472_().m_135782_().m_135827_().equals("dragonminez")
                && mc.f_91073_.m_46472_().m_135782_().m_135815_().equals("fenda");
    }

    // --- rede (canal 6) ----------------------------------------------------------------------

    /** Despacha o canal 6: com {@code peca}, muda o estado da peça; senão é quadro do ambiente. */
    static void recebeu(String json) {
        BossCenarioVisao v;
        try {
            v = BossesRede.ler(json, BossCenarioVisao.class);
        } catch (RuntimeException e) {
            // Malformed JSON is dropped silently.
            return;
        }
        if (v == null) return;
        // limpar wins over any peca or ambiente data in the same message.
        if (v.limpar) {
            // Limpa peças e ambiente.
            PECAS.clear();
            AMBIENTE.limpar();
            return;
        }
        // A null or empty peca name makes the message an ambiente frame.
        if (v.peca != null && !v.peca.isEmpty()) {
            PECAS.put(v.peca, v.estado);
        } else {
            AMBIENTE.pedir(v.ambiente, v.intensidade, v.dados, v.fadeMs, System.currentTimeMillis());
        }
    }

    // --- mundo (eventos do céu) -------------------------------------------------------------

    /** Com shaderpack ativo, desenha o domo depois das partículas. */
    @SubscribeEvent
    public static void estagio(RenderLevelStageEvent ev) {
        if (ev.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES && naDimensao()) {
            // noEstagio itself returns when no shaderpack is active.
            com.dragonminez.champions.bosses.cliente.fx.abismo.AbismoCeuRender.noEstagio(ev);
        }
    }

    /** Cor da névoa do ambiente, em sRGB, quando a câmera não está dentro de fluido. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void corDaNevoa(ViewportEvent.ComputeFogColor ev) {
        if (!naDimensao()) return;
        // Inside water, lava or powder snow the vanilla colour is kept.
        if (ev.getCamera().m_167685_() == FogType.NONE) {
            float[] air = ambiente().nevoa;
            ev.setRed(AbismoEfeitos.gama(air[0]));
            ev.setGreen(AbismoEfeitos.gama(air[1]));
            ev.setBlue(AbismoEfeitos.gama(air[2]));
        }
    }

    /** Distâncias da névoa do terreno limitadas pelo ambiente, em forma de esfera. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void nevoa(ViewportEvent.RenderFog ev) {
        // Only terrain fog with the camera in air is changed; sky fog and fluids keep vanilla.
        if (!naDimensao() || ev.getType() != FogType.NONE || ev.getMode() != FogRenderer.FogMode.FOG_TERRAIN) return;
        AbismoAmbiente.Valor v = ambiente();
        // Fração da distância atual, com teto do ambiente.
        float far = ev.getFarPlaneDistance();
        // Example: far 192, nevoaPerto 0.25, nevoaPertoB 32 -> min(48, 32) = 32.
        ev.setNearPlaneDistance(Math.min(far * v.nevoaPerto, v.nevoaPertoB));
        ev.setFarPlaneDistance(Math.min(far * v.nevoaLonge, v.nevoaLongeB));
        ev.setFogShape(FogShape.SPHERE);
        // Forge applies the new distances and shape only when the event is cancelled.
        ev.setCanceled(true);
    }

    /** No logout, limpa peças, ambiente e os recursos do domo. */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut ev) {
        // Pieces, ambient and GPU objects are cleared so the next server starts clean.
        PECAS.clear();
        AMBIENTE.limpar();
        AbismoCeuRender.liberar();
    }

    // --- setup (MOD bus) -------------------------------------------------------------------

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        /** Efeitos da dimensão fenda. */
        @SubscribeEvent
        public static void efeitos(RegisterDimensionSpecialEffectsEvent ev) {
            ev.register(new ResourceLocation("dragonminez", "fenda"), new AbismoEfeitos());
        }

        @SubscribeEvent
        public static void shaders(RegisterShadersEvent ev) {
            // Cleared first so a failed reload leaves null, which makes pronto return false
            // instead of drawing with an old instance.
            AbismoCeuRender.shader = null;
            try {
                ev.registerShader(new ShaderInstance(ev.getResourceProvider(),
                                new ResourceLocation("dragonminez", "abismo_ceu"),
                                DefaultVertexFormat.f_85814_),
                        s -> AbismoCeuRender.shader = s);
            } catch (Exception | LinkageError e) {
                // Falha no shader não derruba o mod; o céu só deixa de ser desenhado.
                LoggerFactory.getLogger("DMZ/Bosses").warn("shader do céu do Abismo: {}", e.toString());
            }
        }

        @SubscribeEvent
        public static void cliente(FMLClientSetupEvent ev) {
            // enqueueWork runs the registration on the main thread after setup.
            ev.enqueueWork(() -> {
                BossesCliente.aoReceber(6, AbismoCliente::recebeu);
                BossesCliente.aoReceber(3, com.dragonminez.champions.bosses.cliente.fx.abismo.EntradaCena::recebeuFx);
            });
        }
    }
}
