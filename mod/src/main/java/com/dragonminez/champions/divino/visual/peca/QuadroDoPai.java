package com.dragonminez.champions.divino.visual.peca;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/**
 * A matemática do osso pai, isolada: a matriz local de um osso, desfazê-la, a caixa dos cubos e as posições relativas.
 */
public final class QuadroDoPai {
    private QuadroDoPai() {
    }

    /**
     * A matriz local do osso: posição e pivô em {@code /16}, giro Z, Y, X, escala, e volta do pivô.
     */
    public static Matrix4f local(Matrix4f dest, GeoBone osso) {
        // Only X is negated; Y and Z keep their sign. Positions are in sixteenths, so posX 8 moves
        // -0.5. The order is: move, pivot, turn Z then Y then X, scale, undo pivot.
        dest.identity()
                .translate(-osso.getPosX() / 16F, osso.getPosY() / 16F, osso.getPosZ() / 16F)
                .translate(osso.getPivotX() / 16F, osso.getPivotY() / 16F, osso.getPivotZ() / 16F);

        if (osso.getRotZ() != 0) dest.rotateZ(osso.getRotZ());
        if (osso.getRotY() != 0) dest.rotateY(osso.getRotY());
        if (osso.getRotX() != 0) dest.rotateX(osso.getRotX());

        return dest.scale(osso.getScaleX(), osso.getScaleY(), osso.getScaleZ())
                .translate(-osso.getPivotX() / 16F, -osso.getPivotY() / 16F, -osso.getPivotZ() / 16F);
    }

    /**
     * Desfaz o quadro local do osso (pose e normal). {@code false}: a escala zera algum eixo e a matriz não é inversível.
     */
    public static boolean desfazer(Matrix4f pose, Matrix3f normal, GeoBone osso, Matrix4f aux, Matrix3f auxNormal) {
        // A scale under 1e-4 on any axis makes the inverse blow up, so the pose is left untouched.
        if (Math.abs(osso.getScaleX()) < 1e-4F || Math.abs(osso.getScaleY()) < 1e-4F || Math.abs(osso.getScaleZ()) < 1e-4F) {
            return false;
        }

        // Multiplying on the right by the inverse undoes this bone's own step and keeps everything
        // above it.
        pose.mul(local(aux, osso).invert());
        auxNormal.identity();

        // The normal only gets the turn, not the scale or the move, and in the same Z, Y, X order
        // as local.
        if (osso.getRotZ() != 0) auxNormal.rotateZ(osso.getRotZ());
        if (osso.getRotY() != 0) auxNormal.rotateY(osso.getRotY());
        if (osso.getRotX() != 0) auxNormal.rotateX(osso.getRotX());
        normal.mul(auxNormal.transpose()); // giro puro: a inversa é a transposta
        return true;
    }

    /**
     * A caixa dos vértices dos cubos sem giro do osso.
     *
     * @return {@code false} se não houve vértice; senão {@code saida} fica {@code {minX,minY,minZ,maxX,maxY,maxZ}}
     */
    public static boolean caixa(GeoBone osso, float[] saida) {
        // Infinite starting values let the first vertex set both bounds.
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        boolean vale = false;

        if (osso != null) {
            for (GeoCube cubo : osso.getCubes()) {
                if (cubo == null || cubo.quads() == null) {
                    continue;
                }
                // cubo girado fica fora da caixa
                if (girado(cubo.rotation())) {
                    continue;
                }
                for (GeoQuad face : cubo.quads()) {
                    if (face == null || face.vertices() == null) {
                        continue;
                    }
                    for (GeoVertex v : face.vertices()) {
                        Vector3f p = v.position();
                        minX = Math.min(minX, p.x);
                        minY = Math.min(minY, p.y);
                        minZ = Math.min(minZ, p.z);
                        maxX = Math.max(maxX, p.x);
                        maxY = Math.max(maxY, p.y);
                        maxZ = Math.max(maxZ, p.z);
                        vale = true;
                    }
                }
            }
        }
        if (!vale) {
            return false;
        }
        saida[0] = minX;
        saida[1] = minY;
        saida[2] = minZ;
        saida[3] = maxX;
        saida[4] = maxY;
        saida[5] = maxZ;
        return true;
    }

    /** O cubo tem giro? */
    private static boolean girado(Vec3 r) {
        return r != null && (r.f_82479_ != 0 || r.f_82480_ != 0 || r.f_82481_ != 0);
    }

    /**
     * A posição do olho no espaço local da matriz: a origem (ou um ponto distante em Z) levada pela inversa.
     *
     * @return {@code false} se a matriz não é inversível
     */
    public static boolean olho(Matrix4f matriz, boolean invertido, Matrix4f aux, Vector3f saida) {
        // Written as a negated "greater than", so a NaN determinant also returns false.
        if (!(Math.abs(matriz.determinant()) > 1e-12F)) {
            return false;
        }

        aux.set(matriz).invert();
        // With invertido set, the point at Z 10000 is taken instead of the origin.
        aux.transformPosition(0F, 0F, invertido ? 10000F : 0F, saida);
        return true;
    }

    /**
     * A matriz {@code M4} relativa a {@code rinv} ({@code rinv^-1 · M4}), em {@code saida} as três primeiras colunas
     * linha a linha, quatro valores cada.
     *
     * @return {@code false} se {@code rinv} não é inversível
     */
    public static boolean noOsso0(Matrix4f rinv, Matrix4f M4, Matrix4f aux, float[] saida) {
        if (!(Math.abs(rinv.determinant()) > 1e-12F)) {
            return false;
        }
        // JOML names its fields column then row, so each group of four is one row ending in its
        // move term. The fourth row is not copied.
        aux.set(rinv).invert().mul(M4);
        saida[0] = aux.m00();
        saida[1] = aux.m10();
        saida[2] = aux.m20();
        saida[3] = aux.m30();
        saida[4] = aux.m01();
        saida[5] = aux.m11();
        saida[6] = aux.m21();
        saida[7] = aux.m31();
        saida[8] = aux.m02();
        saida[9] = aux.m12();
        saida[10] = aux.m22();
        saida[11] = aux.m32();
        return true;
    }
}
