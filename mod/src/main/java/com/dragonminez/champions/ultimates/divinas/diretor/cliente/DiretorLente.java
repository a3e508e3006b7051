/*
 * Pulls the projection's near plane closer by rewriting only the depth row of the matrix. perto
 * asks DiretorCliente for the wanted near distance and calls trocar only when it is under 0.0499
 * and Iris is off. trocar recovers the current near and far from the matrix and rebuilds the depth
 * terms for the new near while keeping the far. perto then uploads the changed matrix.
 */
package com.dragonminez.champions.ultimates.divinas.diretor.cliente;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/** Aproxima o plano próximo da projeção, mexendo só no mapeamento de profundidade. */
final class DiretorLente {

    private DiretorLente() {}

    static void perto(RenderLevelStageEvent evento) {
        double novo = DiretorCliente.perto(evento.getPartialTick());
        // com Iris a projeção fica como está
        if (novo >= 0.0499 || DiretorTela.iris()) return;
        Matrix4f pei = evento.getProjectionMatrix();
        // The event's matrix is edited in place and uploaded only when trocar accepted it.
        if (trocar(pei, novo)) RenderSystem.setProjectionMatrix(pei, RenderSystem.getVertexSorting());
    }

    static boolean trocar(Matrix4f pei, double novo) {
        double e = Math.sqrt(pei.m03() * pei.m03() + pei.m13() * pei.m13() + pei.m23() * pei.m23());
        if (!(e > 1e-6)) return false;
        // x is the depth row projected onto the w row of length e, which equals -(f+n)/(f-n) for a
        // standard perspective; with n 0.05 and f 100, x is about -1.001.
        double x = -(pei.m02() * pei.m03() + pei.m12() * pei.m13() + pei.m22() * pei.m23()) / (e * e);
        double near = pei.m32() + x * pei.m33();
        // antigo and longe come out as the old near and far, for example 0.05 and 100.
        double antigo = near / (x - 1.0), longe = near / (x + 1.0);
        // sem planos próximo e distante plausíveis, a matriz não é trocada
        if (!(antigo > 1e-4 && longe > antigo * 2.0 && Double.isFinite(longe))) return false;
        double d = (longe + novo) / (novo - longe);
        // escala is the ratio of the new to the old depth offset, and the row then maps novo and
        // longe to the clip ends; with novo 0.01, escala is about 0.2.
        double escala = 2.0 * longe * novo / (novo - longe) / near;
        double m = escala * x - d;
        pei.m02((float) (pei.m02() * escala + pei.m03() * m))
                .m12((float) (pei.m12() * escala + pei.m13() * m))
                .m22((float) (pei.m22() * escala + pei.m23() * m))
                .m32((float) (pei.m32() * escala + pei.m33() * m));
        return true;
    }
}
