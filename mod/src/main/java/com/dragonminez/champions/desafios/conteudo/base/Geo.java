package com.dragonminez.champions.desafios.conteudo.base;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Geometria da arena, sem estado, sobre {@link Vec3}/{@link BlockPos}.
 */
public final class Geo {

    private Geo() {
    }

    public static double distH(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_, dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Círculo horizontal com tolerância vertical. */
    public static boolean noCirculo(Vec3 p, Vec3 centro, double raio, double alt) {
        // Inclusive at the edge.
        return distH(p, centro) <= raio && Math.abs(p.f_82480_ - centro.f_82480_) <= alt;
    }

    /** Anel horizontal ([rIn, rOut]) com tolerância vertical. */
    public static boolean noAnel(Vec3 p, Vec3 centro, double rIn, double rOut, double alt) {
        double d = distH(p, centro);
        // With rIn = 0 this behaves like noCirculo.
        return d >= rIn && d <= rOut && Math.abs(p.f_82480_ - centro.f_82480_) <= alt;
    }

    /**
     * Cápsula 3D entre {@code de} e {@code ate}: testa os pés e o meio do corpo do alvo,
     * com folga de 0.3 além do raio.
     */
    public static boolean naLinha(Vec3 p, Vec3 de, Vec3 ate, double raio) {
        Vec3 pe = ate.m_82546_(de);
        double l2 = pe.m_82556_();
        Vec3 cab = p.m_82520_(0, 0.9, 0); // meio do corpo
        // When de and ate coincide, this is a sphere around de without the 0.3 margin.
        if (l2 < 1e-6) return Math.min(p.m_82554_(de), cab.m_82554_(de)) <= raio;
        // Projeção de cada ponto no segmento, limitada a [0,1].
        double t1 = Math.max(0, Math.min(1, p.m_82546_(de).m_82526_(pe) / l2));
        double t2 = Math.max(0, Math.min(1, cab.m_82546_(de).m_82526_(pe) / l2));
        double d1 = p.m_82554_(de.m_82549_(pe.m_82490_(t1)));
        double d2 = cab.m_82554_(de.m_82549_(pe.m_82490_(t2)));
        return Math.min(d1, d2) <= raio + 0.3;
    }

    /**
     * Cone horizontal a partir de {@code origem} na direção {@code dir}. {@code anguloGraus}
     * é a abertura total; a tolerância vertical é {@code comprimento * 0.6 + 2}.
     */
    public static boolean noCone(Vec3 p, Vec3 origem, Vec3 dir, double anguloGraus, double comprimento) {
        Vec3 d = p.m_82546_(origem);
        double h = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
        // With comprimento 10 the vertical tolerance is 8.
        if (h > comprimento || Math.abs(d.f_82480_) > comprimento * 0.6 + 2.0) return false;
        // Within 0.8 horizontally the angle is unreliable, so the point always counts as inside.
        if (h < 0.8) return true;
        Vec3 ex = new Vec3(dir.f_82479_, 0, dir.f_82481_);
        // With no horizontal direction, everything in range counts.
        if (ex.m_82556_() < 1e-6) return true;
        double cos = (d.f_82479_ * ex.f_82479_ + d.f_82481_ * ex.f_82481_) / (h * ex.m_82553_());
        // anguloGraus 90 needs cos >= cos 45° ≈ 0.707, i.e. 45° to each side.
        return cos >= Math.cos(Math.toRadians(anguloGraus / 2.0));
    }

    /** Desce o ponto até o bloco de baixo (até {@code abaixo} blocos); sem bloco, devolve o ponto. */
    public static Vec3 chao(ServerLevel nivel, Vec3 p, double abaixo) {
        if (nivel == null || p == null) return p;
        // Starting 1.5 above lets a point sunk slightly into the floor still find its surface.
        Vec3 de = p.m_82520_(0, 1.5, 0);
        Vec3 ate = p.m_82492_(0, abaixo, 0);
        HitResult hit = nivel.m_45547_(new ClipContext(de, ate,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, (Entity) null));
        return hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_() : p;
    }

    /** Tem bloco sólido entre {@code de} e {@code ate}, antes de chegar perto do alvo? */
    public static boolean coberto(ServerLevel nivel, Vec3 de, Vec3 ate) {
        if (nivel == null) return false;
        HitResult hit = nivel.m_45547_(new ClipContext(de, ate,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, (Entity) null));
        // 0.25 é distância ao quadrado: o bloco atingido precisa estar a mais de 0.5 do alvo.
        return hit.m_6662_() == HitResult.Type.BLOCK && hit.m_82450_().m_82557_(ate) > 0.25;
    }

    /** Espaço livre pra alguém ocupar o bloco (dois blocos: pé + cabeça). */
    public static boolean livre(ServerLevel nivel, Vec3 p) {
        if (nivel == null || p == null) return true;
        // Checks the block holding p and the one above it. A null level or point counts as free.
        BlockPos b = BlockPos.m_274446_(p);
        return nivel.m_8055_(b).m_60812_(nivel, b).m_83281_()
                && nivel.m_8055_(b.m_7494_()).m_60812_(nivel, b.m_7494_()).m_83281_();
    }

    /** Ponto num círculo horizontal ({@code angulo} em rad) a partir de um centro. */
    public static Vec3 polar(Vec3 centro, double angulo, double raio) {
        // Angle 0 points to +X and π/2 to +Z, at the center's height.
        return new Vec3(centro.f_82479_ + Math.cos(angulo) * raio, centro.f_82480_,
                centro.f_82481_ + Math.sin(angulo) * raio);
    }

    /** Vetor horizontal unitário de {@code de} para {@code ate} (ignora o Y). */
    public static Vec3 dirH(Vec3 de, Vec3 ate) {
        Vec3 v = new Vec3(ate.f_82479_ - de.f_82479_, 0, ate.f_82481_ - de.f_82481_);
        // With no horizontal offset it returns +X.
        return v.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : v.m_82541_();
    }
}
