package com.dragonminez.champions.ultimates.divinas.diretor.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.ultimates.divinas.diretor.Palco;
import com.dragonminez.champions.ultimates.divinas.diretor.Quadro;
import com.dragonminez.champions.ultimates.divinas.diretor.Quem;
import com.dragonminez.champions.ultimates.divinas.diretor.Troca;
import com.dragonminez.client.render.util.ScopedRenderState;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * O palco do Diretor: desenha cada palco vivo num quadro de tela cheia por cima do mundo e, na
 * volta, redesenha por cima dele a cópia do mundo guardada antes.
 */
final class DiretorPalco {
    private DiretorPalco() {}

    private static final Logger LOG = LoggerFactory.getLogger("DiretorDivino");

    /** Cobertura a partir da qual o palco tapa o mundo. */
    static final double COBERTO = 0.5;

    /** Cópia do framebuffer principal, usada pela volta. */
    private static RenderTarget copia;
    private static boolean falhou, temCopia;
    /** Nível de chuva tirado do mundo por {@link #semChuva}; NaN quando nada foi tirado. */
    private static float chuva = Float.NaN;
    private static ClientLevel mundoDaChuva;
    /** Relógios de GPU do palco e da volta. */
    private static final RelogioGpu GPU = new RelogioGpu(), GPU_VOLTA = new RelogioGpu();

    /** Os recursos recarregaram: a cópia vai embora e o palco volta a poder desenhar. */
    static void recarregou() {
        // Frees the copy's GL resources before dropping the reference.
        if (copia != null) copia.m_83930_();
        copia = null;
        temCopia = false;
        falhou = false;
    }

    /** O palco só desenha se não falhou, o programa carregou, este cliente é o dono e o Iris não está ativo. */
    static boolean ligado() {
        return !falhou && PalcoShaders.palco != null && DiretorCliente.donoDoPalco() && !DiretorTela.iris();
    }

    static double cobertura(Quadro q) {
        return q == null || q.mundo().palcos().isEmpty() || !ligado() ? 0 : q.mundo().cobertura();
    }

    /** Se algum palco vivo já cobre o céu do mundo. */
    static boolean escondeCeu(Quadro q) {
        if (q == null || q.mundo().palcos().isEmpty() || !ligado()) return false;
        for (Quadro.PalcoVivo p : q.mundo().palcos()) {
            // Na fusão o palco só conta a partir da metade; nos outros modos, assim que aparece.
            if (p.modo() == Troca.Modo.FUSAO ? p.k() >= COBERTO : p.k() > 0.02) return true;
        }
        return false;
    }

    /** ms de GPU do palco e da volta, em média. */
    static double gpuMs() {
        return GPU.media() + GPU_VOLTA.media();
    }

    /** Trecho da linha de status: o motivo do palco sumido. */
    static String estado() {
        return falhou ? " palco=desligado" : PalcoShaders.palco == null ? " palco=sem shader" : "";
    }

    /** Registra a falha uma vez e desliga o palco até recarregar os recursos. */
    private static void falha(Throwable t) {
        // Only the first failure is logged, and later ones just keep the stage off.
        if (!falhou) LOG.error("o palco do Diretor falhou e fica desligado até recarregar os recursos "
                + "(a cena segue no mundo)", t);
        falhou = true;
        temCopia = false;
    }

    static void desenhar(RenderLevelStageEvent event, Quadro quadro) {
        // Cleared every frame so that a copy from an earlier frame is never used if guardar is
        // skipped or fails later.
        temCopia = false;
        // The timers are marked idle so that their averages do not hold stale frames.
        if (cobertura(quadro) <= 0) {
            GPU.parado();
            GPU_VOLTA.parado();
            return;
        }
        // As texturas 0 e 1 do shader são guardadas e devolvidas no fim.
        int depTex0 = RenderSystem.getShaderTexture(0), depTex1 = RenderSystem.getShaderTexture(1);
        GPU.inicio();
        try (var g = new ScopedRenderState()) {
            RenderTarget tela = Minecraft.m_91087_().m_91385_();
            tela.m_83947_(false);
            for (Quadro.PalcoVivo p : quadro.mundo().palcos()) um(event, quadro, p);
        } catch (RuntimeException e) {
            falha(e);
        } finally {
            GPU.fim();
            devolve(depTex0, depTex1);
        }
    }

    /** Desenha um palco vivo com o programa da pintura dele, ou o programa padrão do palco. */
    private static void um(RenderLevelStageEvent event, Quadro quadro, Quadro.PalcoVivo vivo) {
        Palco palco = vivo.palco();
        // A negative pintura, or no program for it, falls back to the default stage program.
        ShaderInstance meio = palco.pintura() >= 0 ? ProgramasDosLugares.palco(palco.pintura()) : null;
        ShaderInstance piso = ChampionsBlend.prime(() -> meio != null ? meio : PalcoShaders.palco);
        if (palco.texturaPiso() != null) RenderSystem.setShaderTexture(0, palco.texturaPiso());
        if (palco.texturaCeu() != null) RenderSystem.setShaderTexture(1, palco.texturaCeu());
        comuns(event, piso, vivo);
        // The stage's own uniforms are set after comuns and can override them, but the uniforms
        // set below always win.
        for (Map.Entry<String, float[]> val : palco.uniformes().entrySet()) piso.m_173356_(val.getKey()).m_5941_(val.getValue());
        var cena = DiretorCliente.cena(event.getCamera().m_90583_());
        piso.m_173356_("Pintura").m_5805_(palco.pintura(), 0, 0, 0);
        piso.m_173356_("VP").m_5679_(vp(event));
        // The eye height is relative to the stage floor, and w is time in seconds at 20 ticks per
        // second, for example tc = 100 gives 5.0.
        piso.m_173356_("Olho").m_5805_((float) cena.f_82479_,
                (float) (cena.f_82480_ - palco.nivel()), (float) cena.f_82481_, (float) (quadro.tc() / 20.0));
        // corBorda is packed as 0xRRGGBB, so 0xFF8000 gives (1.0, 0.502, 0.0, 1).
        piso.m_173356_("TrocaC").m_5805_((vivo.corBorda() >> 16 & 0xFF) / 255f, (vivo.corBorda() >> 8 & 0xFF) / 255f,
                (vivo.corBorda() & 0xFF) / 255f, 1f);
        sombra(piso, "Corpo0", quadro, Quem.ATACANTE, palco.nivel());
        sombra(piso, "Corpo1", quadro, Quem.VITIMA, palco.nivel());
        estados(vivo);
        quadroInteiro();
    }

    /** Passa ao shader o pé e o tamanho da sombra de um corpo, ou zeros se ele não aparece. */
    private static void sombra(ShaderInstance piso, String nome, Quadro quadro, Quem quem, double nivel) {
        Quadro.Ajuste a = quadro.corpo().ajuste(quem);
        CorposVivos vivos = DiretorCliente.corpos();
        // A missing or hidden body sends all zeros, including a zero radius.
        if (vivos == null || vivos.entidade(quem) == null || a != null && a.oculto()) {
            piso.m_173356_(nome).m_5805_(0, 0, 0, 0);
            return;
        }
        var pes = vivos.pes(quem, quadro.t());
        double escala = vivos.escala(quem);
        if (a != null) { pes = pes.m_82549_(a.desloca()); escala *= a.escala(); }
        // The foot height is measured above the stage floor and clamped at 0, and the shadow
        // radius is 0.55 times the scale, so a scale of 2 gives 1.1.
        piso.m_173356_(nome).m_5805_((float) pes.f_82479_, (float) Math.max(0, pes.f_82480_ - nivel),
                (float) pes.f_82481_, (float) (0.55 * escala));
    }

    /** Uniformes comuns ao palco e à volta: matriz inversa, eixos da cena e dados da troca. */
    private static void comuns(RenderLevelStageEvent event, ShaderInstance piso, Quadro.PalcoVivo vivo) {
        var x = DiretorCliente.direcao(new Vec3(1, 0, 0));
        var z = DiretorCliente.direcao(new Vec3(0, 0, 1));
        Matrix4f vp = vp(event);
        piso.m_173356_("InvVP").m_5679_(vp.invert());
        piso.m_173356_("EixoX").m_5805_((float) x.f_82479_, (float) x.f_82480_, (float) x.f_82481_,
                DiretorCliente.economia() ? 1f : 0f);
        piso.m_173356_("EixoZ").m_5805_((float) z.f_82479_, (float) z.f_82480_, (float) z.f_82481_, 0f);
        piso.m_173356_("TrocaM").m_5805_(vivo.modo().ordinal(), (float) vivo.k(), (float) vivo.borda(),
                DiretorCliente.reduzido() ? 1f : 0f);
        piso.m_173356_("TrocaE").m_5805_((float) vivo.eixo().f_82479_, (float) vivo.eixo().f_82480_,
                (float) vivo.eixo().f_82481_, 0f);
    }

    private static Matrix4f vp(RenderLevelStageEvent event) {
        // The projection is copied, so mul leaves the event's matrix unchanged, and each call
        // returns a fresh matrix that comuns can invert in place.
        return new Matrix4f(event.getProjectionMatrix()).mul(event.getPoseStack().m_85850_().m_252922_());
    }

    /** Estados de GL do quadro cheio; {@link #quadroInteiro} desfaz os de profundidade e cull. */
    private static void estados(Quadro.PalcoVivo vivo) {
        RenderSystem.enableBlend();
        // SRC_ALPHA, ONE_MINUS_SRC_ALPHA na cor; ZERO, ONE no alfa
        RenderSystem.blendFuncSeparate(770, 771, 0, 1);
        RenderSystem.enableDepthTest();
        // The full-screen quad sits at z = 0, so it has to pass regardless of the depth already in
        // the buffer.
        RenderSystem.depthFunc(519); // GL_ALWAYS
        // During a fusion below half coverage, the quad does not write depth, so the world's depth
        // stays in place until the stage covers it.
        RenderSystem.depthMask(vivo.modo() != Troca.Modo.FUSAO || vivo.k() >= COBERTO);
        RenderSystem.disableCull();
    }

    /** Um quadrado que cobre a tela inteira em coordenadas de recorte. */
    private static void quadroInteiro() {
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        buf.m_5483_(-1, -1, 0).m_5752_();
        buf.m_5483_( 1, -1, 0).m_5752_();
        buf.m_5483_( 1,  1, 0).m_5752_();
        buf.m_5483_(-1,  1, 0).m_5752_();
        BufferUploader.m_231202_(buf.m_231175_());
        // These three lines undo the depth and cull state from estados, so estados must run again
        // before every quadroInteiro.
        RenderSystem.depthFunc(515); // GL_LEQUAL
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
    }

    /** Devolve as texturas 0 e 1 guardadas e o cache de blend do vanilla. */
    private static void devolve(int depTex0, int depTex1) {
        RenderSystem.setShaderTexture(0, depTex0);
        RenderSystem.setShaderTexture(1, depTex1);
        ChampionsBlend.restoreVanillaCache();
    }

    /** Copia o framebuffer principal (cor e profundidade) para a volta usar depois. */
    static void guardar(Quadro quad) {
        temCopia = false;
        // The threshold is higher than the one in desenhar, so a barely visible stage draws
        // without a copy and voltar does nothing.
        if (cobertura(quad) <= 0.02 || PalcoShaders.volta == null) return;
        RenderTarget tela = Minecraft.m_91087_().m_91385_();
        try {
            if (copia == null) {
                // The copy follows the screen size and is resized when the window changes.
                copia = new TextureTarget(tela.f_83915_, tela.f_83916_, true, Minecraft.f_91002_);
            } else if (copia.f_83915_ != tela.f_83915_ || copia.f_83916_ != tela.f_83916_) {
                copia.m_83941_(tela.f_83915_, tela.f_83916_, Minecraft.f_91002_);
            }
            // A blit of depth needs matching depth and stencil formats, so the copy takes a
            // stencil whenever the screen has one.
            if (tela.isStencilEnabled() && !copia.isStencilEnabled()) copia.enableStencil();
            GlStateManager._glBindFramebuffer(36008, tela.f_83920_); // GL_READ_FRAMEBUFFER
            GlStateManager._glBindFramebuffer(36009, copia.f_83920_); // GL_DRAW_FRAMEBUFFER
            // GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT, GL_NEAREST
            GlStateManager._glBlitFrameBuffer(0, 0, tela.f_83915_, tela.f_83916_,
                    0, 0, tela.f_83915_, tela.f_83916_, 16640, 9728);
            temCopia = true;
        } catch (RuntimeException e) {
            falha(e);
        } finally {
            // The blit rebinds the read and draw framebuffers, so the main target is bound again
            // even after a failure.
            tela.m_83947_(false);
        }
    }

    /** A volta: redesenha a cópia guardada por {@link #guardar} com o programa da volta. */
    static void voltar(RenderLevelStageEvent event, Quadro quadro) {
        if (!temCopia) return;
        // The flag is cleared before drawing, so one copy feeds at most one return pass, and a
        // failure inside cannot leave it set for the next frame.
        temCopia = false;
        Minecraft mc = Minecraft.m_91087_();
        int depTex0 = RenderSystem.getShaderTexture(0), depTex1 = RenderSystem.getShaderTexture(1);
        GPU_VOLTA.inicio();
        try (var g = new ScopedRenderState()) {
            RenderTarget alvo = mc.f_91060_.m_109828_();
            // That second target is cleared only once the stage covers at least half the world.
            if (alvo != null && quadro.mundo().cobertura() >= COBERTO) alvo.m_83954_(Minecraft.f_91002_);
            mc.m_91385_().m_83947_(false);
            for (Quadro.PalcoVivo p : quadro.mundo().palcos()) {
                // The textures are rebound on every pass so that each stage samples the copy's
                // color and depth.
                RenderSystem.setShaderTexture(0, copia.m_83975_());
                RenderSystem.setShaderTexture(1, copia.m_83980_());
                comuns(event, ChampionsBlend.prime(() -> PalcoShaders.volta), p);
                estados(p);
                quadroInteiro();
            }
        } catch (RuntimeException e) {
            falha(e);
        } finally {
            GPU_VOLTA.fim();
            devolve(depTex0, depTex1);
        }
    }

    /** Zera a chuva do mundo enquanto o palco o cobre, lembrando o nível para {@link #comChuva}. */
    static void semChuva(Quadro quad) {
        ClientLevel mundo = Minecraft.m_91087_().f_91073_;
        if (mundo == null || cobertura(quad) < COBERTO) return;
        float lvl = mundo.m_46722_(1f);
        // Without rain nothing is recorded, and chuva stays NaN so comChuva does nothing.
        if (lvl <= 0f) return;
        chuva = lvl;
        mundoDaChuva = mundo;
        mundo.m_46734_(0f);
    }

    /** Devolve a chuva tirada por {@link #semChuva}, se houver. */
    static void comChuva() {
        if (Float.isNaN(chuva)) return;
        // The rain goes back to the level it was taken from, even if the current level has changed
        // since.
        if (mundoDaChuva != null) mundoDaChuva.m_46734_(chuva);
        chuva = Float.NaN;
        mundoDaChuva = null;
    }

    /** Carrega de antemão as texturas dos palcos e, fora do Iris, pede os programas deles. */
    static void aquecer(Iterable<Palco> palcos) {
        for (Palco p : palcos)
            for (var rl : new ResourceLocation[]{p.texturaPiso(), p.texturaCeu()})
                if (rl != null) Minecraft.m_91087_().m_91097_().m_118506_(rl);
        if (!DiretorTela.iris())
            ProgramasDosLugares.pedir(palcos, true);
    }
}
