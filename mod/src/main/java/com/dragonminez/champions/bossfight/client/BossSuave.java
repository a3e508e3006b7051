package com.dragonminez.champions.bossfight.client;

import com.dragonminez.champions.bosses.comum.anim.AnimMat;
import com.dragonminez.champions.bosses.comum.anim.TrilhaTempo;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Pose suavizada de uma entidade, amostrada de uma trilha no tempo do relogio de quadros e
 * calculada uma vez por quadro.
 */
public final class BossSuave {
    private final TrilhaTempo trilha;
    private final double[] pose = new double[4]; // x,y,z,yaw
    /**
     * -1 forces a calculation on the first read, even when the frame id is 0.
     */
    private long quadro = -1;
    private boolean tem;

    public BossSuave() {
        this(new TrilhaTempo());
    }

    public BossSuave(TrilhaTempo trilha) {
        this.trilha = trilha;
    }

    /** Registra um novo destino na trilha, no instante atual. */
    public void destino(double x, double y, double z, float yaw) {
        // Samples use nanoTime in seconds, the same clock as BossQuadro.segundos, so samples and
        // reads line up.
        trilha.amostra(System.nanoTime() / 1e9, x, y, z, yaw);
    }

    public void limpar() {
        trilha.limpar();
        tem = false;
        // Resetting the frame makes the next read sample again instead of reusing the cleared
        // pose.
        quadro = -1;
    }

    private void calcular() {
        long id = BossQuadro.id();
        // Once per frame. Later calls in the same frame reuse the pose, even with a different
        // partial tick.
        if (id == quadro) return;
        quadro = id;
        tem = trilha.em(BossQuadro.segundos(), pose);
    }

    public Vec3 posicao(Entity fallback, float parcial) {
        calcular();
        return tem ? new Vec3(pose[0], pose[1], pose[2]) : fallback.m_20318_(parcial);
    }

    public float yaw(Entity fallback, float parcial) {
        calcular();
        return tem ? (float) AnimMat.enrolarGraus(pose[3]) : fallback.m_5675_(parcial);
    }

    /**
     * Desloca a pilha da posicao interpolada da entidade ate a pose suavizada e devolve o yaw;
     * sem pose, devolve o yaw da entidade.
     */
    public float aplicar(PoseStack stack, Entity fallback, float parcial) {
        calcular();
        if (!tem) return fallback.m_5675_(parcial);
        // The entity's interpolated position. The stack is moved by the difference, so it must
        // already sit at that position.
        double x = fallback.f_19854_ + (fallback.m_20185_() - fallback.f_19854_) * parcial;
        double y = fallback.f_19855_ + (fallback.m_20186_() - fallback.f_19855_) * parcial;
        double z = fallback.f_19856_ + (fallback.m_20189_() - fallback.f_19856_) * parcial;
        stack.m_85837_(pose[0] - x, pose[1] - y, pose[2] - z);
        return (float) AnimMat.enrolarGraus(pose[3]);
    }
}
