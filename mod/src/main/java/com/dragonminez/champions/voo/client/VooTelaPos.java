package com.dragonminez.champions.voo.client;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;
import com.dragonminez.mixin.client.PostChainAccessor;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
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

import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Blur radial de velocidade do voo: uma cadeia {@code voo_radial.json} aplicada sobre o mundo.
 * O centro do blur nasce da direção do movimento, e a mesma cadeia pinta a onda da barreira.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class VooTelaPos {

    private VooTelaPos() {
    }

    private static final Logger LOG = LogUtils.getLogger();

    private static final ResourceLocation EFEITO = ResourceLocation.fromNamespaceAndPath("dragonminez", "shaders/post/voo_radial.json");

    /** Eventos que cortam o rastro na hora. */
    private static final Set<String> CORTES = Set.of("FREIO", "POUSO", "SEM_KI",
            "ASCENSAO_PREPARO", "ASCENSAO");

    /** Estado do blur radial, avançado a cada tick. */
    static final VooSensacao.Radial R = new VooSensacao.Radial();

    private static PostChain cadeia;

    /** Cópia do depth do main, devolvida depois da cadeia. */
    private static RenderTarget profundidade;
    private static int largura, altura;
    /** Uma falha desliga o efeito até o próximo reload de recursos. */
    private static boolean falhou;
    private static boolean voava;
    /** Força aplicada no último quadro. 0 = sem efeito. */
    private static double ultimaForca;
    /** Raio e força da onda, exposição e prende aplicados no último quadro. */
    private static double[] ultimaBarreira = new double[4];

    /** Quando ligado, o efeito não é desenhado. */
    public static volatile boolean ocultoNaAuditoria;

    // ===== cliente =====

    static void tick(boolean voando, List<VooFisica.Evento> eventos, VooCamera.Sinais s) {
        List<String> tipos = new ArrayList<>(eventos.size());
        // A cut is already due when flight ended since the last tick (flying then, not now), even
        // with no event in the list.
        boolean corte = !voando && voava;
        for (VooFisica.Evento e : eventos) {
            tipos.add(e.tipo());
            // && binds tighter than ||, so any CORTES type cuts the trail on its own, while PAREDE
            // cuts only when its mode is "rebote".
            if (CORTES.contains(e.tipo()) || "PAREDE".equals(e.tipo()) && "rebote".equals(e.modo())) {
                corte = true;
            }
        }
        boolean asc = s.acro != null && "ascensao".equals(s.acro.tipo);
        // The tier is 0 when not flying, during the ascension acrobatics or while braking; only
        // then does VooSensacao.nivel decide.
        int tier = voando && !asc && !s.freio ? VooSensacao.nivel(s.fase, s.sup, s.hiper) : 0;
        R.tickar(tier, tipos, corte, voando);
        // voava is stored only after the check above, so the next tick compares against this
        // tick's state.
        voava = voando;
    }

    static void limpar() {
        R.reset();
        voava = false;
        ultimaForca = 0;
    }

    /** Cópia dos valores da barreira aplicados no último quadro. */
    public static double[] barreiraDoQuadro() {
        return ultimaBarreira.clone();
    }

    /**
     * Momentos da barreira no instante do quadro: tempos desde o estouro e desde a carga, raio e força
     * da onda, exposição e prende.
     */
    static double[] barreira(Minecraft mc, float pt) {
        // Clock time interpolated inside the previous tick, e.g. relogio 100 and pt 0.25 give T =
        // 99.25.
        double T = VooCliente.relogio - 1L + pt;
        double te = VooBarreira.desdeEstouro(T);
        double tc = VooBarreira.desdeCarga(T);
        double[] out = {te, tc, 0, 0, 0, 0};
        // && binds tighter than ||: return when the option is off, or when both times are NaN.
        // Indices 2 to 5 stay 0, so the caller's thresholds see no barrier.
        if (!VooCliente.opcaoEfeitoTela() || Double.isNaN(te) && Double.isNaN(tc)) return out;
        GeneralUserConfig cfg = ConfigManager.getUserConfig();
        double tela = VooConta.efeitosDaTela(cfg.getCinematicScreenEffects(),
                mc.f_91066_.m_231924_().m_231551_());
        boolean semClarao;
        // If reading this option throws, semClarao falls back to false and the exposure keeps its
        // full weight.
        try {
            semClarao = mc.f_91066_.m_231935_().m_231551_();
        } catch (RuntimeException x) {
            semClarao = false;
        }
        out[2] = VooSensacao.Barreira.ondaRaio(te);
        // Reduced motion zeroes the wave, and camera intensity is capped at 1, so it can only
        // weaken it.
        out[3] = VooSensacao.Barreira.ondaForca(te) * tela
                * (FightCamera.reducedMotion() ? 0 : 1) * Math.min(1, VooCliente.intensidadeCamera());
        boolean primeira = mc.f_91066_.m_92176_() == CameraType.FIRST_PERSON;
        // Factors stack, e.g. semClarao, reduced motion and first person together give 0.3 × 0.5 ×
        // 0.45 = 0.0675 of the base exposure.
        out[4] = VooSensacao.Barreira.exposicao(te) * tela * (semClarao ? 0.3 : 1)
                * (FightCamera.reducedMotion() ? 0.5 : 1) * (primeira ? 0.45 : 1);
        // Prende is scaled only by the screen effects setting, not by motion or camera type.
        out[5] = VooSensacao.Barreira.prende(tc, te) * tela;
        return out;
    }

    /** O centro do corpo em coordenada mundo, interpolado no quadro. */
    private static double[] centroDoCorpo(Minecraft mc, float pt) {
        LocalPlayer p = mc.f_91074_;
        // The 0.9 lift is multiplied by this scale, e.g. esc 2 puts the center 1.8 above the feet.
        double esc = VooConta.escalaDoCorpo(p.m_20205_());
        return new double[]{
                Mth.m_14139_(pt, p.f_19854_, p.m_20185_()),
                Mth.m_14139_(pt, p.f_19855_, p.m_20186_()) + 0.9 * esc,
                Mth.m_14139_(pt, p.f_19856_, p.m_20189_())};
    }

    /** Projeta um ponto do mundo para coordenadas de tela 0..1. Null = atrás ou rente à câmera. */
    private static float[] projetar(Minecraft mc, double[] w) {
        Camera c = mc.f_91063_.m_109153_();
        Vector3f f = c.m_253058_();
        Vector3f up = c.m_253028_();
        Vector3f l = c.m_252775_();
        Vec3 o = c.m_90583_();
        double x = w[0] - o.f_82479_, y = w[1] - o.f_82480_, z = w[2] - o.f_82481_;
        double fz = x * f.x() + y * f.y() + z * f.z();
        // Points behind the camera or within 0.1 of its plane are rejected, which also keeps the
        // divisions below away from zero.
        if (fz < 0.1) return null;
        // Math.max(1, …) keeps a zero-height window from dividing by zero.
        double asp = (double) mc.m_91268_().m_85441_() / Math.max(1, mc.m_91268_().m_85442_());
        double tm = VooCamera.ultimo(VooCliente.C).tanMeia();
        // !(tm > 0) also catches NaN; the fallback is the tangent of a 35° half angle.
        if (!(tm > 0)) tm = Math.tan(Math.toRadians(35.0));
        double rx = -(x * l.x() + y * l.y() + z * l.z()) / fz / tm / asp;
        double ry = (x * up.x() + y * up.y() + z * up.z()) / fz / tm;
        // -1..1 is mapped to 0..1, e.g. rx 0 gives 0.5. Points off screen give values outside
        // 0..1, which are not clamped.
        return new float[]{(float) ((rx + 1) / 2), (float) ((ry + 1) / 2)};
    }

    /** Força aplicada no quadro (0 sem o efeito). */
    public static double forcaDoQuadro() {
        return ultimaForca;
    }

    // ===== render =====

    /** Escala do efeito de tela (config × efeitos de tela do jogo × movimento). */
    static double escala(Minecraft mc) {
        if (!VooCliente.opcaoEfeitoTela()) return 0;
        GeneralUserConfig cfg = ConfigManager.getUserConfig();
        return VooConta.efeitosDaTela(cfg.getCinematicScreenEffects(), mc.f_91066_.m_231924_().m_231551_())
                * FightCamera.motionScale();
    }

    // LOWEST: roda depois dos outros ouvintes do estágio. Sem shader pack a cadeia entra em
    // AFTER_WEATHER; com o Iris, em AFTER_LEVEL.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void aoEstagio(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // falhou keeps the effect off until Recarga clears it.
        if (mc.f_91073_ == null || mc.f_91074_ == null || falhou || ocultoNaAuditoria) return;
        boolean iris;
        try {
            // A failed shader pack check, including a missing class, counts as no pack.
            iris = IrisCompat.isShaderPackInUse(mc.f_91073_.m_46467_());
        } catch (RuntimeException | LinkageError x) {
            iris = false;
        }
        RenderLevelStageEvent.Stage alvo = iris ? RenderLevelStageEvent.Stage.AFTER_LEVEL
                : RenderLevelStageEvent.Stage.AFTER_WEATHER;
        if (event.getStage() != alvo) return;
        if (cadeia == null) {
            // ultimaForca is zeroed so forcaDoQuadro reports nothing on this build-only frame.
            preparar(mc); // só constrói — o próximo quadro desenha
            ultimaForca = 0;
            return;
        }
        // Reset before every early return below, so the getters report 0 on frames where nothing
        // is drawn.
        ultimaForca = 0;
        ultimaBarreira = new double[4];
        // Sem barreira e sem blur, não toca no quadro.
        double[] bar = barreira(mc, event.getPartialTick());
        // The barrier counts as present when any of wave force, exposure or prende is above 0.002.
        boolean temBarreira = bar[3] > 0.002 || bar[4] > 0.002 || bar[5] > 0.002;
        if ((!R.vivo() && !temBarreira) || !VooCliente.lenteAtiva() || VooCliente.reacaoPrende(mc.f_91074_)) return;
        CameraType tipo = mc.f_91066_.m_92176_();
        if (tipo == CameraType.THIRD_PERSON_FRONT) return; // sem efeito na câmera de frente
        double forca = R.vivo() ? R.forca(event.getPartialTick()) * escala(mc) : 0;
        // Blur below 0.004 is not drawn unless the barrier still needs the pass.
        if (forca < 0.004 && !temBarreira) return;
        // preparar also resizes the chain and depth target when the window size changed.
        if (!preparar(mc)) return;

        try {
            float[] u = uniformes(mc);
            float[] o = tipo == CameraType.FIRST_PERSON ? null
                    : projetar(mc, centroDoCorpo(mc, event.getPartialTick()));
            // Primeira pessoa ou corpo fora da vista: a onda usa o centro do blur.
            float ox = o != null ? o[0] : u[0], oy = o != null ? o[1] : u[1];

            RenderTarget main = mc.m_91385_();
            if (!iris) {
                // Guarda o depth do main antes da cadeia.
                profundidade.m_83945_(main);
            } else {
                // Com shader pack o depth não é copiado; só liga o main para escrita.
                main.m_83947_(false);
            }
            for (PostPass p : ((PostChainAccessor) cadeia).dragonminez$getPasses()) {
                EffectInstance ef = p.m_110074_();
                ef.m_108960_("Forca").m_5985_((float) forca);
                // Darkening is 0.8 of the force, capped at 1, e.g. forca 0.5 gives 0.4 and forca
                // 1.5 gives 1.
                ef.m_108960_("Escuro").m_5985_((float) Math.min(1, forca * 0.8));
                ef.m_108960_("Centro").m_7971_(u[0], u[1]);
                ef.m_108960_("Elipse").m_5805_(u[2], u[3], u[4], u[5]);
                ef.m_108960_("Onda").m_5805_(ox, oy, (float) bar[2], (float) bar[3]);
                ef.m_108960_("Expo").m_5985_((float) bar[4]);
                ef.m_108960_("Prende").m_5985_((float) bar[5]);
            }
            // The full-screen passes run with blend, depth test and cull off. Cull and depth test
            // are turned back on after the chain.
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.disableCull();
            cadeia.m_110023_(event.getPartialTick());
            // Volta a escrever no main e, sem shader pack, devolve o depth guardado.
            main.m_83947_(false);
            if (!iris) main.m_83945_(profundidade);
            main.m_83947_(true);
            // Restaura o cache de estado do vanilla depois da cadeia.
            ChampionsBlend.restoreVanillaCache();
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
            // The last-frame values are set only after a draw that did not throw.
            ultimaForca = forca;
            ultimaBarreira = new double[]{bar[2], bar[3], bar[4], bar[5]};
        } catch (RuntimeException x) {
            // Any runtime failure disables the effect until the next reload and frees the chain
            // and depth target.
            falhou = true;
            LOG.error("[voo] the radial speed blur failed and is off until the next resource reload: {}", x.toString());
            fechar();
        }
    }

    /**
     * Uniformes do shader: o centro do blur (a direção do movimento projetada na tela, suavizada por
     * tanh) e a elipse.
     */
    private static float[] uniformes(Minecraft mc) {
        Camera c = mc.f_91063_.m_109153_();
        Vector3f f = c.m_253058_();
        Vector3f up = c.m_253028_();
        Vector3f l = c.m_252775_();
        double asp = (double) mc.m_91268_().m_85441_() / Math.max(1, mc.m_91268_().m_85442_());
        double tm = VooCamera.ultimo(VooCliente.C).tanMeia();
        if (!(tm > 0)) tm = Math.tan(Math.toRadians(35.0));
        double vx = 0, vy = 0;
        double[] d = VooCliente.cuidaDoLocal() ? VooCliente.E.vet : null;
        double ld = d == null ? 0 : Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
        // A near-zero velocity is not normalized, and the center stays at the middle of the
        // screen.
        if (ld > 0.001) {
            double dx = d[0] / ld, dy = d[1] / ld, dz = d[2] / ld;
            double z = dx * f.x() + dy * f.y() + dz * f.z();
            // The direction must be ahead of the camera (cosine above 0.25, about 75.5°),
            // otherwise the center stays in the middle.
            if (z > 0.25) {
                // right = -left, como no projetar.
                double rx = -(dx * l.x() + dy * l.y() + dz * l.z());
                double ry = dx * up.x() + dy * up.y() + dz * up.z();
                // tanh soft-clamps the offset below VP in size. For small values it is close to
                // the plain projection rx / z / tm.
                vx = VooTela.K.VP[0] * Math.tanh(rx / z / tm / VooTela.K.VP[0]);
                vy = VooTela.K.VP[1] * Math.tanh(ry / z / tm / VooTela.K.VP[1]);
            }
        }
        // A largura da elipse é limitada pelo aspecto da tela.
        double ex = Math.min(VooTela.K.ELIPSE[1], VooTela.K.ELIPSE[3] * asp) / asp;
        double ey = VooTela.K.ELIPSE[2];
        return new float[]{
                (float) ((vx / asp + 1) / 2), // centro x
                (float) ((vy + 1) / 2), // centro y
                0.5f, // elipse: centro x
                (float) ((VooTela.K.ELIPSE[0] + 1) / 2), // elipse: centro y
                (float) (ex / 2), // elipse: raio x
                (float) (ey / 2), // elipse: raio y
        };
    }

    /** Monta ou redimensiona a cadeia e o alvo de depth. false = indisponível. */
    static boolean preparar(Minecraft mc) {
        if (falhou) return false;
        RenderTarget main = mc.m_91385_();
        try {
            if (cadeia == null) {
                cadeia = new PostChain(mc.m_91097_(), mc.m_91098_(), main, EFEITO);
                cadeia.m_110025_(main.f_83915_, main.f_83916_);
                // Alvo com depth para guardar o do main.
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
            // Acompanha o stencil do main.
            if (main.isStencilEnabled() && !profundidade.isStencilEnabled()) profundidade.enableStencil();
            return true;
        } catch (Exception x) {
            falhou = true;
            LOG.error("[voo] the voo_radial post effect did not load (the flight keeps its speed lines, without the blur): {}",
                    x.toString());
            fechar();
            return false;
        }
    }

    /**
     * Can be called repeatedly. Zeroing the sizes leaves nothing stale for the next build.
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

    /** No reload de shaders a cadeia é refeita e a falha é esquecida. */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Recarga {
        private Recarga() {
        }

        @SubscribeEvent
        public static void aoRegistrar(RegisterShadersEvent event) {
            // The chain is closed first and the failure then cleared, so the next matching stage
            // rebuilds it through preparar.
            fechar();
            falhou = false;
        }
    }
}
