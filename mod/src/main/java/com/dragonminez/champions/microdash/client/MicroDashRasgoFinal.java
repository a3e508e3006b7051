package com.dragonminez.champions.microdash.client;

import com.dragonminez.client.render.util.IrisCompat;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Decide em que estágio do render o efeito é desenhado.
 *
 * <p>Com um shaderpack suportado, as matrizes são capturadas em AFTER_PARTICLES e o desenho
 * acontece em AFTER_LEVEL, sobre o framebuffer principal.
 */
final class MicroDashRasgoFinal {

    private MicroDashRasgoFinal() {
    }

    // Só packs Complementary suportam o desenho no estágio final.
    static boolean packSuportado(String nome) {
        // A null name, such as when Iris is absent or no pack is loaded, counts as unsupported.
        // The match is a case-insensitive substring test.
        return nome != null && nome.toLowerCase(Locale.ROOT).contains("complementary");
    }

    private static String nomeDoPack() {
        try {
            // This is looked up by reflection on every call. A missing class or method, or a
            // linkage failure, gives null, and the pack then counts as unsupported.
            Object nome = Class.forName("net.irisshaders.iris.Iris")
                    .getMethod("getCurrentPackName").invoke(null);
            return nome == null ? null : nome.toString();
        } catch (ReflectiveOperationException | LinkageError sem) {
            return null;
        }
    }

    /** Com {@code some}, nunca desenha no estágio final sob shaderpack. */
    private static final boolean SO_SOME = "some".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.rasgoShader", "auto"));

    /** Vista da câmera capturada em AFTER_PARTICLES. */
    private static final Matrix4f VISTA = new Matrix4f();
    /** Projeção da câmera capturada em AFTER_PARTICLES. */
    private static final Matrix4f PROJ = new Matrix4f();

    private static boolean temMatrizes;
    private static boolean noFinal;

    private static boolean shaderpack() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ != null && IrisCompat.isShaderPackInUse(mc.f_91073_.m_46467_());
    }

    private static boolean rasgaNoFinal() {
        return !SO_SOME && packSuportado(nomeDoPack());
    }

    /**
     * Diz se o efeito deve ser desenhado neste estágio.
     *
     * <p>Com shaderpack suportado, captura as matrizes em AFTER_PARTICLES e desenha em AFTER_LEVEL.
     * Nos outros casos, desenha em AFTER_PARTICLES.
     */
    static boolean estagio(RenderLevelStageEvent event) {
        RenderLevelStageEvent.Stage etapa = event.getStage();
        // This is reset on every call, so a stage that returns false never leaves vista, proj,
        // semProfundidade or tapado using the captured matrices.
        noFinal = false;

        if (etapa != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                && etapa != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return false;
        }

        // Because of short-circuiting, the reflective pack lookup runs only while a shaderpack is
        // in use.
        if (shaderpack() && rasgaNoFinal()) {
            if (etapa == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                // These are shared static matrices that are overwritten each frame. Callers get
                // copies through vista and proj.
                VISTA.set(event.getPoseStack().m_85850_().m_252922_());
                PROJ.set(event.getProjectionMatrix());
                temMatrizes = true;
                return false;
            }

            // AFTER_LEVEL draws only if AFTER_PARTICLES captured matrices first. The flag is
            // consumed so a later frame without a capture never reuses stale matrices.
            if (!temMatrizes) {
                return false;
            }

            temMatrizes = false;
            noFinal = true;
            Minecraft.m_91087_().m_91385_().m_83947_(true);
            return true;
        }

        // With no shaderpack, or with an unsupported pack, only AFTER_PARTICLES draws.
        return etapa == RenderLevelStageEvent.Stage.AFTER_PARTICLES;
    }

    /** Se o efeito pode desenhar no ponto atual do pipeline. */
    static boolean podeDesenhar() {
        return noFinal || !shaderpack();
    }

    /** Se há um shaderpack em uso. */
    static boolean soSome() {
        return shaderpack();
    }

    /**
     * Devolve uma cópia da vista usada no desenho atual: a capturada, no estágio final, ou a do
     * evento.
     */
    static Matrix4f vista(RenderLevelStageEvent event) {
        return new Matrix4f(noFinal ? VISTA : event.getPoseStack().m_85850_().m_252922_());
    }

    static Matrix4f proj(RenderLevelStageEvent event) {
        return new Matrix4f(noFinal ? PROJ : event.getProjectionMatrix());
    }

    /** Se o desenho atual é no estágio final, sem teste de profundidade. */
    static boolean semProfundidade() {
        return noFinal;
    }

    /**
     * Oclusão por blocos entre a câmera e o centro, usada só no estágio final.
     */
    static boolean tapado(Vec3 cam, Vec3 centro) {
        Minecraft mc = Minecraft.m_91087_();
        // Outside the final stage, or without a level or player, it reports no occlusion.
        if (!noFinal || mc.f_91073_ == null || mc.f_91074_ == null) {
            return false;
        }

        return mc.f_91073_.m_45547_(new ClipContext(cam, centro,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE,
                mc.f_91074_)).m_6662_() == HitResult.Type.BLOCK;
    }
}
