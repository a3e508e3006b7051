package com.dragonminez.champions.armas.cliente.fx;

import com.dragonminez.champions.armas.cliente.ArmasCtx;
import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.mixin.client.PostChainAccessor;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Dessaturação das cores na TELA, por um pós-efeito cuja intensidade vem de
 * {@code ArmasCtx.dessaturacao()}.
 *
 * <p>Com um shader pack do Iris em uso roda em {@code AFTER_LEVEL}; sem ele roda
 * em {@code AFTER_WEATHER}, guardando a profundidade antes da cadeia e devolvendo
 * depois.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FxTela {
    private FxTela() {
    }
    private static final Logger LOG = LogUtils.getLogger();

    private static final ResourceLocation EFEITO = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "shaders/post/armas_dessatura.json");

    private static PostChain cadeia;
    private static RenderTarget profundidade;
    private static int largura;
    private static int altura;
    private static boolean falhou;

    /**
     * Conta os quadros no início de cada render tick.
     */
    @SubscribeEvent
    public static void aoQuadro(TickEvent.RenderTickEvent e) {
        if (e.phase == TickEvent.Phase.START) {
            // Counted at START, once per frame.
            FxGl.quadroN++;
        }
    }

    /**
     * LOWEST priority makes this run after the other listeners of the same stage.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void aoEstagio(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !FxPonte.ligado()) {
            return;
        }
        boolean iris = IrisCompat.isShaderPackInUse(mc.f_91073_.m_46467_());
        // With an Iris shader pack the pass moves to AFTER_LEVEL, and the depth save and restore
        // below are skipped.
        RenderLevelStageEvent.Stage alvo = iris
                ? RenderLevelStageEvent.Stage.AFTER_LEVEL
                : RenderLevelStageEvent.Stage.AFTER_WEATHER;
        if (event.getStage() != alvo) {
            return;
        }

        float k;
        // Any failure reading the intensity, including a linkage error, skips this frame instead
        // of propagating into the render loop.
        try {
            k = ArmasCtx.get().dessaturacao();
        } catch (RuntimeException | LinkageError x) {
            return;
        }
        // preparar is evaluated first, so the chain is built and resized even on frames where k is
        // too small to draw.
        if (!preparar(mc) || k <= 0.004F || !FightScreen.effects()) {
            return;
        }
        try {
            RenderTarget main = mc.m_91385_();

            // Sem Iris, guarda a profundidade da tela antes da cadeia.
            if (!iris) {
                profundidade.m_83945_(main);
            } else {
                main.m_83947_(false);
            }

            // Set on every pass each frame, since k changes from one frame to the next.
            for (PostPass p : ((PostChainAccessor) cadeia).dragonminez$getPasses()) {
                p.m_110074_().m_108960_("Intensidade").m_5985_(k);
            }

            // Cull and depth test are turned back on after the chain. Blend is left to
            // restoreVanillaCache.
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.disableCull();

            cadeia.m_110023_(event.getPartialTick());

            main.m_83947_(false);

            // Puts back the depth saved before the chain, so later drawing still sees the scene
            // depth.
            if (!iris) {
                main.m_83945_(profundidade);
            }
            main.m_83947_(true);

            // Devolve o cache de blend ao estado do vanilla.
            ChampionsBlend.restoreVanillaCache();

            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
        } catch (RuntimeException x) {
            // A failure during the pass goes to FxPonte instead of aborting the frame.
            FxPonte.falhou("FxTela", x);
        }
    }

    /**
     * A cadeia sobe no PRIMEIRO frame que precisar e acompanha o tamanho da tela.
     */
    static boolean preparar(Minecraft mc) {
        if (falhou) {
            return false;
        }
        RenderTarget main = mc.m_91385_();
        // Uma falha desliga o efeito até o próximo recarregamento.
        try {
            // Built on first use at the current framebuffer size; the resize check below keeps
            // both targets matching that size afterwards.
            if (cadeia == null) {
                cadeia = new PostChain(mc.m_91097_(), mc.m_91098_(), main, EFEITO);
                cadeia.m_110025_(main.f_83915_, main.f_83916_);

                profundidade = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
                largura = main.f_83915_;
                altura = main.f_83916_;
            }

            if (main.f_83915_ != largura || main.f_83916_ != altura) {
                cadeia.m_110025_(main.f_83915_, main.f_83916_);
                profundidade.m_83941_(main.f_83915_, main.f_83916_, Minecraft.f_91002_);
                largura = main.f_83915_;
                altura = main.f_83916_;
            }

            // Checked on every call, so the copy gains stencil whenever the main target has it.
            if (main.isStencilEnabled() && !profundidade.isStencilEnabled()) {
                profundidade.enableStencil();
            }
            return true;
        } catch (Exception x) {
            // Stays true until recarregou, so later frames return at once without retrying
            // construction.
            falhou = true;
            LOG.error("[armas] o pós-efeito armas_dessatura não carregou (a tela do Iai fica sem a dessaturação): {}",
                    x.toString());
            fechar();
            return false;
        }
    }

    /**
     * Solta a cadeia e a profundidade e zera o tamanho guardado.
     */
    public static void fechar() {
        if (cadeia != null) {
            cadeia.close();
            cadeia = null;
        }
        if (profundidade != null) {
            profundidade.m_83930_();
            profundidade = null;
        }
        // With cadeia null, the next preparar rebuilds the chain and the depth copy from scratch.
        largura = altura = 0;
    }

    /**
     * Libera os recursos e permite tentar carregar o efeito de novo.
     */
    public static void recarregou() {
        fechar();
        // Called by FxShaders.registrar on every shader reload, which gives a failed effect
        // another attempt.
        falhou = false;
    }
}
