/*
 * Draws a radial blur as a post-processing chain over the main framebuffer during the entrance,
 * with its strength taken from the current frame's radial value. On a render-stage event,
 * aoEstagio picks the stage by whether a shader pack is active. It scales strength by user
 * settings and reduced motion, has preparar build or resize the chain and a depth copy, then sets
 * the uniforms of every pass and runs the chain. Any exception sets falhou and frees resources
 * through fechar. Recarga clears falhou when shaders register again, so the effect gets another
 * try.
 */
package com.dragonminez.champions.bosses.cliente.fx.abismo;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;
import com.dragonminez.mixin.client.PostChainAccessor;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

/**
 * O borrão radial da entrada, aplicado como pós-processamento sobre a tela.
 *
 * <p><b>Fail-soft:</b> se o shader falhar, {@code falhou} desliga o efeito até os shaders serem recarregados.</p>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EntradaTela {

    private EntradaTela() {
    }

    private static final ResourceLocation EFEITO =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "shaders/post/voo_radial.json");

    /**
     * cadeia and profundidade are created together in preparar and released together in fechar.
     * largura and altura hold the size they were built at, and are 0 after fechar.
     */
    private static PostChain cadeia;
    private static RenderTarget profundidade;
    private static int largura;
    private static int altura;
    /**
     * Set by any failure in aoEstagio or preparar; only Recarga clears it.
     */
    private static boolean falhou;

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void aoEstagio(RenderLevelStageEvent event) {
        var sessao = EntradaCena.sessao();
        if (sessao == null || falhou) return;
        boolean iris;
        try {
            // Any runtime or linkage error from the check counts as no shader pack, so the check
            // itself cannot disable the effect.
            iris = IrisCompat.isShaderPackInUse();
        } catch (RuntimeException | LinkageError x) {
            iris = false;
        }
        // The event fires for every stage, and only the chosen one proceeds: after the whole level
        // with a shader pack, after weather without one.
        var estagio = iris ? RenderLevelStageEvent.Stage.AFTER_LEVEL
                : RenderLevelStageEvent.Stage.AFTER_WEATHER;
        if (event.getStage() != estagio) return;
        EntradaLinha.Quadro q = EntradaCena.quadroAgora();
        // Same 0.004 cutoff as the strength check below, so near-zero frames never touch the
        // chain.
        if (q == null || q.radial <= 0.004) return;

        var mc = Minecraft.m_91087_();
        GeneralUserConfig general = ConfigManager.getUserConfig();
        if (!general.getVooEfeitoTela()) return;
        // Uses a value from the client options only when cinematic effects are on; otherwise
        // escala is 0 and the method stops here.
        double escala = general.getCinematicScreenEffects()
                ? mc.f_91066_.m_231924_().m_231551_() : 0.0;
        if (escala <= 0.001) return;
        // radial is amplified and capped: 0.255 at the hit gives 0.6375 at scale 1, and 0.19 under
        // reduced motion.
        var forca = Math.min(1.0, q.radial * 2.5) * escala
                * (FightCamera.reducedMotion() ? 0.3 : 1.0);
        if (forca < 0.004) return;
        if (!preparar(mc)) return;

        try {
            var main = mc.m_91385_();
            // com Iris a profundidade não é copiada; só vincula o buffer principal
            if (iris) main.m_83947_(false);
            else profundidade.m_83945_(main);
            // Uniforms are pushed to every pass each frame because forca changes per frame. Escuro
            // is 0.8·forca capped at 1, and Onda, Expo and Prende are held at zero for this
            // effect.
            var passes = ((PostChainAccessor) cadeia).dragonminez$getPasses();
            for (PostPass posPass : passes) {
                EffectInstance efeito = posPass.m_110074_();
                efeito.m_108960_("Forca").m_5985_((float) forca);
                efeito.m_108960_("Escuro").m_5985_((float) Math.min(1.0, forca * 0.8));
                efeito.m_108960_("Centro").m_7971_(0.5F, 0.5F);
                efeito.m_108960_("Elipse").m_5805_(0.5F, 0.47F, 0.24F, 0.26F);
                efeito.m_108960_("Onda").m_5805_(0.5F, 0.5F, 0.0F, 0.0F);
                efeito.m_108960_("Expo").m_5985_(0.0F);
                efeito.m_108960_("Prende").m_5985_(0.0F);
            }
            // Fullscreen passes run with blend, depth test and cull off; cull and depth test are
            // turned back on after the chain.
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.disableCull();
            cadeia.m_110023_(event.getPartialTick());
            main.m_83947_(false);
            if (!iris)
                main.m_83945_(profundidade); // devolve a profundidade guardada antes do efeito
            main.m_83947_(true);
            ChampionsBlend.restoreVanillaCache();
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
        } catch (RuntimeException x) {
            // The effect stays off until Recarga runs; fechar frees the chain so nothing stale is
            // reused.
            falhou = true;
            LoggerFactory.getLogger("DMZ/Bosses").error("borr\u00e3o da entrada desligado: {}", x.toString());
            fechar();
        }
    }

    /**
     * The first call builds the chain and a depth target at the main target's size. Later calls
     * resize both when the main size changes, and stencil is added to the copy when main uses it
     * so the two stay compatible. Returns false once failed, so callers just skip the frame.
     */
    private static boolean preparar(Minecraft mc) {
        if (falhou) return false;
        var main = mc.m_91385_();
        try {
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
            if (main.isStencilEnabled() && !profundidade.isStencilEnabled()) profundidade.enableStencil();
            return true;
        } catch (Exception x) {
            falhou = true;
            LoggerFactory.getLogger("DMZ/Bosses").error("borr\u00e3o da entrada n\u00e3o carregou: {}", x.toString());
            fechar();
            return false;
        }
    }

    /**
     * Can be called repeatedly; nulling the fields makes the next preparar rebuild from scratch.
     */
    static void fechar() {
        if (cadeia != null) {
            cadeia.close();
            cadeia = null;
        }
        if (profundidade != null) {
            profundidade.m_83930_();
            profundidade = null;
        }
        altura = 0;
        largura = 0;
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Recarga {
        private Recarga() {
        }

        @SubscribeEvent
        public static void aoRegistrar(RegisterShadersEvent event) {
            // recarga de shaders: libera a cadeia e permite tentar de novo
            fechar();
            // Cleared after fechar, so the next frame's preparar rebuilds the chain with the
            // reloaded shaders.
            falhou = false;
        }
    }
}
