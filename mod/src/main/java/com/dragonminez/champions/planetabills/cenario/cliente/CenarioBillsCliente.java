/*
 * Draws the planeta_bills dimension's scenery on the client. Each frame the sky stage recomputes a
 * shared palette, sun direction and celestial arrays from the level's tick count, then hands
 * camera and background setup to the sky and background drawers. Without a shader pack, the
 * solid-blocks stage draws sky, fragments, base and edge; with a pack, the same steps run through
 * a submitted effect pass. The fog handlers read the palette published that frame and store the
 * final fog values in shared statics. The client tick drives particles and sound, and it queues
 * release of GPU resources on the render thread after 90 seconds outside the dimension, as logging
 * out also does.
 */
package com.dragonminez.champions.planetabills.cenario.cliente;

import com.dragonminez.champions.ceusala.cliente.CeuSalaCliente;
import com.dragonminez.champions.planetabills.cenario.CenarioBillsCalc;
import com.dragonminez.champions.planetabills.cenario.CenarioBillsRegras;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ShaderPackEffectPass;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CenarioBillsCliente {

    private CenarioBillsCliente() {
    }

    static final Logger LOG = LoggerFactory.getLogger("DMZ/PlanetaBills");
    /**
     * Dimension id that ativo compares with the level's dimension; only a level matching it gets
     * any scenery.
     */
    static final ResourceLocation DIM = new ResourceLocation("dragonminez", "planeta_bills");

    /** Comutador de auditoria: desliga o cenario inteiro. */
    public static volatile boolean auditDesligar = false;

    /**
     * Shared palette, first blended at phase 0 and then overwritten in place by atualizar each
     * frame, so readers see this frame's colors only after the sky stage has run.
     */
    static final CenarioBillsCalc.Paleta PALETA = CenarioBillsCalc.mistura(
            CenarioBillsCalc.POR_DO_SOL, CenarioBillsCalc.NOITE, 0f, new CenarioBillsCalc.Paleta());
    /**
     * Sun direction derived from PALETA; the static block fills it once so fog has a value before
     * the first frame.
     */
    static final float[] SOL = new float[3];
    static final float[][] ASTRO_DIR = new float[5][4];
    static final float[][] ASTRO_COR = new float[5][4];
    static float fase;

    /**
     * Read once when the class loads; a result of zero or above pins fase and bypasses the
     * tick-based cycle.
     */
    static final float FASE_FORCADA = CenarioBillsRegras.faseForcada(
            System.getProperty("dragonminez.planetabills.cenario.fase"));

    /**
     * Seconds wrapped at 100000 to keep float precision, e.g. 2,000,000 ticks is 100000 s and
     * wraps to 0.
     */
    static float tempoS;

    /**
     * Final fog color of the last ComputeFogColor event, kept even when this scenery did not
     * change it.
     */
    static final float[] NEVOA_COR = {1f, 0.8f, 0.6f};
    static float nevoaInicio;
    static float nevoaFim;

    private static final float[] COR = new float[3];
    private static final float[] LUZ = new float[3];

    /**
     * Time of the last active sky stage or of the last queued release; tique compares it against
     * SOLTAR_MS.
     */
    static long usadoMs;
    static final long SOLTAR_MS = 90_000L;
    /**
     * Shared failure counter behind falhou's throttling, counted across all steps together.
     */
    private static int avisos;

    /** Graus para radianos. */
    static final float GRAU = 0.017453292F;

    static {
        CenarioBillsCalc.solDir(PALETA, SOL);
    }

    public static CenarioBillsRegras regras() {
        return CenarioBillsConfigCliente.regras();
    }

    /**
     * Every check must pass: a non-null level, the audit switch off, a dimension equal to DIM,
     * rules enabled, no property override, and CeuSalaCliente not active right now.
     */
    public static boolean ativo(ClientLevel level) {
        if (level == null || auditDesligar) return false;
        if (!DIM.equals(level.m_46472_().m_135782_())) return false;
        return regras().ativo
                && !CenarioBillsRegras.desligadoPorPropriedade()
                && !CeuSalaCliente.ativoAgora();
    }

    /**
     * Time is ticks plus partial over 20, e.g. 1200 ticks with partial 0.5 gives 60.025 s; the
     * palette is mixed before solDir reads it.
     */
    static void atualizar(ClientLevel level, float parcial) {
        CenarioBillsRegras regras = regras();
        long ticks = level.m_46467_();
        fase = FASE_FORCADA >= 0f
                ? FASE_FORCADA
                : CenarioBillsCalc.fase(ticks, parcial, regras.cicloMinutos, regras.noiteParte, regras.noite);
        CenarioBillsCalc.mistura(CenarioBillsCalc.POR_DO_SOL, CenarioBillsCalc.NOITE, fase, PALETA);
        CenarioBillsCalc.solDir(PALETA, SOL);
        double segundos = ((double) ticks + parcial) / 20.0;
        CenarioBillsCalc.astros(segundos, ASTRO_DIR, ASTRO_COR);
        tempoS = (float) (segundos % 100000.0);
    }

    static void falhou(String etapa, Throwable e) {
        // Logs the first failure and then one in every 200 (calls 0, 200, 400…), so a step failing
        // every frame cannot flood the log.
        if ((avisos++) % 200 == 0) LOG.warn("[PlanetaBills] {} falhou: {}", etapa, e.toString());
    }

    /**
     * Monta a matriz e nunca deixa passar uma excecao para o renderizador vanilla.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void estagioCeu(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (!ativo(level)) return;
        // Marked before any work so tique does not queue a release while the dimension is being
        // shown.
        usadoMs = System.currentTimeMillis();
        boolean packUsado;
        try {
            // Runs before the shadow-pass check, so the palette is refreshed for the fog handlers
            // even on frames that return there.
            atualizar(level, event.getPartialTick());
            // Nada e desenhado no passe de sombra.
            if (IrisCompat.isRenderingShadowPass()) return;
            packUsado = IrisCompat.isShaderPackInUse();
        } catch (RuntimeException | LinkageError e) {
            falhou("quadro", e);
            return;
        }
        regras();
        try {
            // A camera failure ends this frame's work, so background capture and the pack pass are
            // skipped.
            CenarioBillsCeu.camera(event.getProjectionMatrix());
        } catch (RuntimeException | LinkageError e) {
            falhou("camera", e);
            return;
        }
        try {
            // A failure here is only logged; the pack pass is still submitted.
            CenarioBillsFundo.pegar(event);
        } catch (RuntimeException | LinkageError e) {
            falhou("fundo (montar)", e);
        }
        if (packUsado) {
            try {
                // With a pack, drawing goes to the effect pass keyed by CHAVE_PACK, because
                // estagioBase returns early whenever a pack is in use.
                ShaderPackEffectPass.submit(CHAVE_PACK, false, PACK);
            } catch (RuntimeException | LinkageError e) {
                falhou("passe do pack", e);
            }
        }
    }

    /**
     * One fixed identity key, so every submission uses the same key.
     */
    private static final Object CHAVE_PACK = new Object();
    private static final Runnable PACK = CenarioBillsCliente::desenharPack;

    /**
     * Same four layers in the same order as estagioBase, but with the pack flag true and no event,
     * so base and beirada receive null.
     */
    static void desenharPack() {
        CenarioBillsRegras regras = regras();
        if (regras.ceu) {
            try {
                CenarioBillsCeu.desenhar();
            } catch (RuntimeException | LinkageError e) {
                falhou("ceu (pack)", e);
            }
        }
        if (regras.fragmentos) {
            try {
                CenarioBillsFundo.fragmentos(true);
            } catch (RuntimeException | LinkageError e) {
                falhou("fragmentos (pack)", e);
            }
        }
        if (regras.base) {
            try {
                CenarioBillsFundo.base(null, true);
            } catch (RuntimeException | LinkageError e) {
                falhou("base (pack)", e);
            }
        }
        if (regras.beirada) {
            try {
                CenarioBillsFundo.beirada(null, true);
            } catch (RuntimeException | LinkageError e) {
                falhou("beirada (pack)", e);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void estagioBase(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS) return;
        if (!ativo(Minecraft.m_91087_().f_91073_)) return;
        try {
            // Shadow-pass and shader-pack frames are drawn by desenharPack instead.
            if (IrisCompat.isRenderingShadowPass() || IrisCompat.isShaderPackInUse()) return;
        } catch (RuntimeException | LinkageError e) {
            falhou("base", e);
            return;
        }
        CenarioBillsRegras regras = regras();
        // Each layer has its own rule and its own try, so a failing layer does not stop the later
        // ones.
        if (regras.ceu) {
            try {
                CenarioBillsCeu.desenhar();
            } catch (RuntimeException | LinkageError e) {
                falhou("ceu", e);
            }
        }
        if (regras.fragmentos) {
            try {
                CenarioBillsFundo.fragmentos(false);
            } catch (RuntimeException | LinkageError e) {
                falhou("fragmentos", e);
            }
        }
        if (regras.base) {
            try {
                CenarioBillsFundo.base(event, false);
            } catch (RuntimeException | LinkageError e) {
                falhou("base", e);
            }
        }
        if (regras.beirada) {
            try {
                CenarioBillsFundo.beirada(event, false);
            } catch (RuntimeException | LinkageError e) {
                falhou("beirada", e);
            }
        }
    }

    /**
     * True only when the camera's fog type is NONE and the camera entity is either not living or
     * has neither of the two checked effects.
     */
    static boolean livre(ViewportEvent event) {
        if (event.getCamera().m_167685_() != FogType.NONE) return false;
        return !(event.getCamera().m_90592_() instanceof LivingEntity morto)
                || (!morto.m_21023_(MobEffects.f_19610_) && !morto.m_21023_(MobEffects.f_216964_));
    }

    /**
     * Roda por ultimo e pinta a cor da nevoa pela paleta do quadro.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void corNevoa(ViewportEvent.ComputeFogColor event) {
        if (!ativo(Minecraft.m_91087_().f_91073_)) return;
        try {
            if (regras().nevoa && livre(event)) {
                // atualizar() ja publicou PALETA neste quadro.
                float rad = event.getCamera().m_90590_() * GRAU;
                CenarioBillsCalc.corNevoa(PALETA, SOL, -(float) Math.sin(rad), (float) Math.cos(rad), COR);
                event.setRed(COR[0]);
                event.setGreen(COR[1]);
                event.setBlue(COR[2]);
            }
            // Guarda a cor final da nevoa deste quadro.
            NEVOA_COR[0] = event.getRed();
            NEVOA_COR[1] = event.getGreen();
            NEVOA_COR[2] = event.getBlue();
        } catch (RuntimeException | LinkageError e) {
            falhou("cor da nevoa", e);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void distanciaNevoa(ViewportEvent.RenderFog event) {
        if (event.getMode() != FogRenderer.FogMode.FOG_TERRAIN) return;
        if (!ativo(Minecraft.m_91087_().f_91073_)) return;
        try {
            if (regras().nevoa && livre(event)) {
                // Near is capped at 72% of far, e.g. far 192 gives near at most 138.24; cancelling
                // the event makes Forge apply these distances.
                if (event.getType() == FogType.NONE) {
                    float longe = event.getFarPlaneDistance();
                    event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance(), longe * 0.72F));
                    event.setFarPlaneDistance(longe);
                    event.setCanceled(true);
                }
            }
            // Stored whether or not adjusted; saiu resets both to zero.
            nevoaInicio = event.getNearPlaneDistance();
            nevoaFim = event.getFarPlaneDistance();
        } catch (RuntimeException | LinkageError e) {
            falhou("distancia da nevoa", e);
        }
    }

    public static boolean esconderNuvens() {
        return ativo(Minecraft.m_91087_().f_91073_) && regras().nuvens;
    }

    /** Ajusta a cor de luz ja calculada, pela paleta do quadro. */
    public static void ajustarLuz(ClientLevel level, float sky, float block, Vector3f saida) {
        // An inactive scenery or a disabled light rule leaves saida exactly as it arrived;
        // otherwise it is copied into LUZ, adjusted with the palette at strength 1, and written
        // back.
        if (!ativo(level) || !regras().luz) return;
        LUZ[0] = saida.x();
        LUZ[1] = saida.y();
        LUZ[2] = saida.z();
        CenarioBillsCalc.luz(PALETA, 1f, sky, block, LUZ);
        saida.set(LUZ[0], LUZ[1], LUZ[2]);
    }

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        boolean aqui = false;
        try {
            aqui = mc.f_91074_ != null && ativo(mc.f_91073_);
            CenarioBillsRegras regras = regras();
            // Ticked even outside the dimension with false flags, so particles and sound can wind
            // down; sound also receives aqui on its own.
            CenarioBillsParticulas.tique(mc, aqui && regras.particulas, regras);
            CenarioBillsSom.tique(mc, aqui && regras.som, aqui, regras);
        } catch (RuntimeException | LinkageError e) {
            falhou("tique", e);
        }
        // Release needs all three: not in the dimension, something held, and 90 s since last use;
        // resetting usadoMs stops it from being queued on every tick.
        if (!aqui && CenarioBillsFundo.temAlgo() && System.currentTimeMillis() - usadoMs > SOLTAR_MS) {
            RenderSystem.recordRenderCall(CenarioBillsCliente::soltarGpu);
            usadoMs = System.currentTimeMillis();
        }
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut event) {
        try {
            CenarioBillsSom.parar();
        } catch (RuntimeException | LinkageError ignorada) {
        }
        // Logout always queues a release, whatever the 90 s timer says.
        RenderSystem.recordRenderCall(CenarioBillsCliente::soltarGpu);
        nevoaInicio = 0f;
        nevoaFim = 0f;
    }

    static void soltarGpu() {
        CenarioBillsFundo.soltar();
        CenarioBillsCeu.soltar();
    }

    public static String auditInfo() {
        CenarioBillsRegras regras = regras();
        // Locale.ROOT keeps a point as fase's decimal separator; the shaders field shows whether
        // each of the two shaders exists.
        return String.format(Locale.ROOT,
                "planeta_bills cenario ativo=%s fase=%.2f regras.ativo=%s ceu=%s base=%s fragmentos=%s shaders=%s/%s vbo=%s desligado=%s",
                ativo(Minecraft.m_91087_().f_91073_), fase, regras.ativo, regras.ceu, regras.base,
                regras.fragmentos, CenarioBillsShaders.ceu != null, CenarioBillsShaders.fundo != null,
                CenarioBillsFundo.temAlgo(), auditDesligar);
    }
}
