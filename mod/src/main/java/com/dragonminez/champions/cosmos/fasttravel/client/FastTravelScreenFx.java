package com.dragonminez.champions.cosmos.fasttravel.client;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.cosmos.fasttravel.FastTravelTimeline;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.voo.client.VooSensacao;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;
import com.dragonminez.mixin.client.PostChainAccessor;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.slf4j.Logger;

/**
 * Pass de pos do cinematico de viagem rapida: aplica o {@code voo_radial.json} com intensidades tiradas da fase da
 * viagem (soco e barreira na subida, mergulho na saida).
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FastTravelScreenFx {

    private FastTravelScreenFx() {}

    private static final Logger LOG = LogUtils.getLogger();

    /** Post-effect usado por este pass. */
    private static final ResourceLocation EFEITO =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "shaders/post/voo_radial.json");

    /** Cadeia montada sob demanda e reaproveitada; redimensionada quando o target principal muda de tamanho. */
    private static PostChain cadeia;
    /** Copia da profundidade do target principal, restaurada depois da cadeia (fora do Iris). */
    private static RenderTarget profundidade;
    private static int largura;
    private static int altura;
    /** Falha de carga nao derruba o frame: a cena segue sem o efeito ate o proximo reload. */
    private static boolean falhou;

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void aoEstagio(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        FastTravelClient.Sessao s = FastTravelClient.sessao();
        // The falhou check keeps a failed load from being retried every frame. It is cleared only
        // on a shader reload.
        if (s == null || s.fim || !s.cine || s.pulou || mc.f_91073_ == null || mc.f_91074_ == null || falhou) return;

        // Com Iris o efeito roda no AFTER_LEVEL; sem Iris, no AFTER_WEATHER
        boolean iris;
        // LinkageError is caught too, so a missing or mismatched compat class falls back to the
        // non-Iris stage instead of crashing the frame.
        try {
            iris = IrisCompat.isShaderPackInUse();
        } catch (RuntimeException | LinkageError e) {
            iris = false;
        }
        // Returning on every other stage makes the pass run at most once per frame.
        if (event.getStage() != (iris ? RenderLevelStageEvent.Stage.AFTER_LEVEL : RenderLevelStageEvent.Stage.AFTER_WEATHER)) return;

        GeneralUserConfig cfg = ConfigManager.getUserConfig();
        if (!cfg.getVooEfeitoTela()) return;
        // Escala pelo slider de efeitos de tela, so com os efeitos cinematicos ligados
        double escala = cfg.getCinematicScreenEffects()
                ? mc.f_91066_.m_231924_().m_231551_() : 0.0;
        // A zero slider or disabled cinematic effects gives escala 0, so the pass is skipped
        // before any work.
        if (escala <= 1e-3) return;
        boolean rm = FightCamera.reducedMotion();
        boolean semClarao;
        try {
            semClarao = mc.f_91066_.m_231935_().m_231551_(); // opcao do jogo que atenua claroes
        } catch (RuntimeException e) {
            semClarao = false;
        }

        float pt = event.getPartialTick();
        double t = s.tv(pt);
        double sx = s.sx(pt);

        // ----- intensidades por fase -----
        Vec3 corpo = FastTravelClient.corpo(mc.f_91074_, pt);
        double forca;
        double prende = 0.0;
        double expo = 0.0, ondaR = 0.0, ondaF = 0.0;
        Vec3 alvo;
        if (Double.isNaN(sx)) {
            // te counts from the punch moment at 1.42, scaled by 20. For example, t = 1.52 gives
            // te = 2.0, where prende has drained to 0.
            double te = (t - 1.42) * 20.0;
            // Prende sobe antes do soco e drena logo depois dele
            prende = t < 1.42 ? FastTravelTimeline.sm(1.02, 1.42, t) : Math.max(0.0, 1.0 - te / 2.0);
            // Exposicao e onda da barreira a partir do soco
            expo = te >= 0 ? VooSensacao.Barreira.exposicao(te) : 0.0;
            if (te >= 0) {
                ondaR = VooSensacao.Barreira.ondaRaio(te);
                ondaF = VooSensacao.Barreira.ondaForca(te);
            }
            if (!s.entrou()) {
                // Antes de entrar: pico do soco mais rampa ate o portal
                forca = 0.85 * FastTravelTimeline.soco(t, 1.42, 0.03, 0.30)
                        + 0.45 * FastTravelTimeline.sm(1.42, 1.86, t);
                alvo = s.portal;
            } else {
                forca = 0.5;
                // After entering, the focus point sits 60 units ahead of the body along the travel
                // direction.
                alvo = corpo.m_82549_(s.dir.m_82490_(60.0));
            }
        } else {
            // Saida: barreira mais fraca e soco que se desfaz ao longo do mergulho
            double tx = sx * 20.0;
            expo = 0.7 * VooSensacao.Barreira.exposicao(tx);
            ondaR = VooSensacao.Barreira.ondaRaio(tx);
            ondaF = 0.7 * VooSensacao.Barreira.ondaForca(tx);
            forca = 0.9 * FastTravelTimeline.soco(sx, 0.0, 0.03, 0.35)
                    * (1.0 - FastTravelTimeline.sm(0.6000000000000001, 0.8, sx));
            alvo = corpo.m_82549_(s.dirSaida().m_82490_(60.0));
        }

        // Escala pelo slider; reduced motion corta a onda e atenua forca e exposicao
        forca *= escala * (rm ? 0.3 : 1.0);
        // The camera intensity setting is capped at 1 and treated as 1 when unset. Reduced motion
        // zeroes the wave entirely.
        ondaF *= escala * (rm ? 0 : 1) * Math.min(1.0, cfg.getVooCameraIntensidade() == null
                ? 1.0 : cfg.getVooCameraIntensidade());
        // The two attenuations multiply, so flash reduction plus reduced motion leaves 0.15 of the
        // exposure.
        expo *= escala * (semClarao ? 0.3 : 1.0) * (rm ? 0.5 : 1.0);
        prende *= escala;
        // Nada acima do limiar: nem monta a cadeia
        if (forca < 0.004 && ondaF < 0.002 && expo < 0.002 && prende < 0.002) return;
        if (!preparar(mc)) return;

        try {
        // ----- mapear as duas ancoras pra tela (UV) -----
        // Vista so com a rotacao da camera, posicoes relativas a camera
        Matrix4f vista = new Matrix4f().set(new Matrix3f(RenderSystem.getInverseViewRotationMatrix()).invert());
        Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix());
        Vec3 cam = event.getCamera().m_90583_();
        float[] c = projetar(proj, vista, cam, alvo);
        float[] o = projetar(proj, vista, cam, corpo);
        // If the target is behind the camera, the effect centers on the screen. If the body is
        // behind, the wave follows that center.
        if (c == null) c = new float[] {0.5f, 0.5f};
        if (o == null) o = c;

        // ----- aplica os uniforms e roda a cadeia -----
        RenderTarget main = mc.m_91385_();
        // Without Iris, depth is saved before the chain runs and is restored into the main target
        // afterwards. With Iris, the main target is only unbound.
        if (!iris) profundidade.m_83945_(main);
        else main.m_83947_(false);
        for (PostPass p : ((PostChainAccessor) cadeia).dragonminez$getPasses()) {
            EffectInstance ef = p.m_110074_();
            ef.m_108960_("Forca").m_5985_((float) Math.min(1.0, forca));
            ef.m_108960_("Escuro").m_5985_((float) Math.min(1.0, forca * 0.8));
            ef.m_108960_("Centro").m_7971_(c[0], c[1]);
            ef.m_108960_("Elipse").m_5805_(0.5f, 0.47f, 0.24f, 0.26f);
            ef.m_108960_("Onda").m_5805_(o[0], o[1], (float) ondaR, (float) ondaF);
            ef.m_108960_("Expo").m_5985_((float) Math.min(1.0, expo));
            ef.m_108960_("Prende").m_5985_((float) Math.min(1.0, prende));
        }
        // Full-screen passes need blend, depth test and cull off. Cull and depth are turned back
        // on below, and blend goes through ChampionsBlend.
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        cadeia.m_110023_(pt);
        main.m_83947_(false);
        if (!iris) main.m_83945_(profundidade);
        // The main target is rebound with its viewport so later rendering draws into it again.
        main.m_83947_(true);
        ChampionsBlend.restoreVanillaCache();
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        } catch (RuntimeException e) {
            // Falha no pass: desliga o efeito em vez de travar o frame
            falhou = true;
            LOG.error("[viagem-rapida] the screen pass failed and is off until the next resource reload: {}",
                    e.toString());
            fechar();
        }
    }

    /** Projeta um ponto do mundo em UV de tela. {@code null} se estiver atras/perto do plano da camera. */
    private static float[] projetar(Matrix4f proj, Matrix4f vista, Vec3 cam, Vec3 w) {
        Vector4f v = new Vector4f(
                (float) (w.f_82479_ - cam.f_82479_),
                (float) (w.f_82480_ - cam.f_82480_),
                (float) (w.f_82481_ - cam.f_82481_), 1f);
        vista.transform(v);
        proj.transform(v);
        // A w at or below 0.05 means the point is behind or nearly on the camera plane, where
        // dividing by w would flip or blow up the result.
        if (v.w() <= 0.05f) return null;
        float x = v.x() / v.w();
        float y = v.y() / v.w();
        // Clamp folgado para o ponto poder sair um pouco da tela
        return new float[] {
                Mth.m_14036_((x + 1f) / 2f, -0.5f, 1.5f),
                Mth.m_14036_((y + 1f) / 2f, -0.5f, 1.5f)};
    }

    /** Garante a cadeia e o alvo de profundidade no tamanho atual do target principal. */
    private static boolean preparar(Minecraft mc) {
        if (falhou) return false;
        RenderTarget main = mc.m_91385_();
        try {
            if (cadeia == null) {
                cadeia = new PostChain(mc.m_91097_(), mc.m_91098_(), main, EFEITO);
                // The new chain is sized to the current main target at once, and the cached size
                // is recorded with it.
                cadeia.m_110025_(main.f_83915_, main.f_83916_);
                profundidade = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
                largura = main.f_83915_;
                altura = main.f_83916_;
            }
            // A window resize changes the main target, so the chain and the depth copy are resized
            // to match.
            if (main.f_83915_ != largura || main.f_83916_ != altura) {
                cadeia.m_110025_(main.f_83915_, main.f_83916_);
                profundidade.m_83941_(main.f_83915_, main.f_83916_, Minecraft.f_91002_);
                largura = main.f_83915_;
                altura = main.f_83916_;
            }
            // A copia de profundidade acompanha o stencil do target principal
            if (main.isStencilEnabled() && !profundidade.isStencilEnabled()) profundidade.enableStencil();
            return true;
        } catch (Exception e) {
            falhou = true;
            LOG.error("[viagem-rapida] the voo_radial post effect did not load (the scene goes on without it): {}",
                    e.toString());
            fechar();
            return false;
        }
    }

    /** Libera a cadeia e o alvo de profundidade. */
    static void fechar() {
        if (cadeia != null) {
            cadeia.close();
            cadeia = null;
        }
        if (profundidade != null) {
            profundidade.m_83930_();
            profundidade = null;
        }
        // Zeroed dimensions pair with the null chain, so the next preparar rebuilds from scratch.
        largura = 0;
        altura = 0;
    }

    /** Recarga de shaders: solta a cadeia e libera uma nova tentativa. */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Recarga {

        private Recarga() {}

        @SubscribeEvent
        public static void aoRegistrar(RegisterShadersEvent event) {
            // The old chain is released first, so the next frame builds one from the reloaded
            // resources.
            fechar();
            // O reload pode ter corrigido o efeito: tentar de novo
            falhou = false;
        }
    }
}
