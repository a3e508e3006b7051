package com.dragonminez.champions.armas.cliente.fx;

import com.dragonminez.champions.armas.servidor.ArmasCrescente;
import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Renderizador do crescente: não desenha geometria, entrega posição, direção e alfa ao FxKi.
 *  Fora do modo legado segue a entidade suavemente no cliente: extrapola a posição pela
 *  velocidade entre atualizações de rede e dissipa o erro de correção ao longo do tempo. */
public class FxCrescenteRender extends EntityRenderer<ArmasCrescente> {

    /** Estado por entidade: {@code [0..2]=posição recebida, [3]=instante dela (ms), [4..6]=resíduo,
     *  [7]=instante do último frame (ms), [8..10]=velocidade por ms, [11]=instante de nascimento,
     *  [12]=número do último quadro}. */
    private static final Int2ObjectOpenHashMap<double[]> SUAVE = new Int2ObjectOpenHashMap<>();
    /** Constante de tempo da dissipação do resíduo. */
    private static final double ERRO_MS = 70.0;
    /** Só extrapola até aqui (evita disparar se as atualizações param). */
    private static final double LEVA_MAX_MS = 250.0;
    /** Duração do aparecimento (alfa de 0 a 1). */
    private static final double NASCIMENTO_MS = 150.0;
    /**
     * Compared as a squared distance. A residual over 4 blocks is dropped, so the crescent snaps
     * instead of sliding back.
     */
    private static final double SALTO2 = 4.0 * 4.0; // resíduo máximo admitido (distância ao quadrado)

    /**
     * One output slot shared by every crescent. It is read right after suave, before the next
     * entity overwrites it.
     */
    private static final double[] POS = new double[4];

    public FxCrescenteRender(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0.0f;
    }

    @Override
    public void m_7392_(ArmasCrescente e, float yaw, float parcial, PoseStack ps, MultiBufferSource buf, int luz) {
        if (!FxPonte.ligado()) return;
        try {
            double alfa = 1;
            // Modo legado: interpola entre as posições do tick; senão usa a trajetória extrapolada.
            double x, y, z, vx, vy, vz;
            if (FxKi.AUDITORIA_LEGADO) {
                x = Mth.m_14139_(parcial, e.f_19854_, e.m_20185_());
                y = Mth.m_14139_(parcial, e.f_19855_, e.m_20186_());
                z = Mth.m_14139_(parcial, e.f_19856_, e.m_20189_());
                vx = e.m_20185_() - e.f_19854_;
                vy = e.m_20186_() - e.f_19855_;
                vz = e.m_20189_() - e.f_19856_;
            } else {
                // Wall-clock ms rather than tick time, so the position keeps moving between ticks.
                double[] s = suave(e, System.nanoTime() / 1_000_000.0);
                x = POS[0]; y = POS[1]; z = POS[2]; alfa = POS[3]; // alfa de aparecimento (0→1)
                vx = s[8]; vy = s[9]; vz = s[10];
            }
            // With no usable velocity, yaw gives the direction: yaw 0 is (0,0,1), yaw 90 is
            // (-1,0,0).
            if (vx * vx + vy * vy + vz * vz < 1.0e-12) {
                double r = java.lang.Math.toRadians(e.m_146908_());
                vx = -java.lang.Math.sin(r); vy = 0.0; vz = java.lang.Math.cos(r);
            }
            Entity dono = e.m_19749_();
            FxKi.crescenteEntidade(e.m_19879_(), dono == null ? -1 : dono.m_19879_(), x, y, z, vx, vy, vz,
                    e.tipo(), e.nivel(), e.getSize(), alfa);
        } catch (RuntimeException x) {
            FxPonte.falhou("FxCrescenteRender", x);
        }
    }

    /** Trajetória suave por entidade: extrapola a posição entre atualizações de rede e dissipa o
     *  resíduo da correção. Grava em {@code POS}. */
    private static double[] suave(ArmasCrescente e, double agora) {
        final double sx = e.m_20185_(), sy = e.m_20186_(), sz = e.m_20189_();
        final Vec3 dm = e.m_20184_();
        double[] s = SUAVE.get(e.m_19879_());
        // An entry unseen for over 40 frames restarts at the current position with zero residual,
        // and its fade-in restarts.
        if (s == null || FxGl.quadroN - (long) s[12] > 40) {
            if (s == null) { s = new double[13]; SUAVE.put(e.m_19879_(), s); }
            s[0] = sx; s[1] = sy; s[2] = sz; s[3] = agora; s[4] = s[5] = s[6] = 0;
            s[7] = agora; s[11] = agora; // recém-vista
            // Delta movement is per 50 ms tick. 1.0 per tick becomes 0.02 per ms.
            s[8] = dm.f_82479_ / 50.0; s[9] = dm.f_82480_ / 50.0; s[10] = dm.f_82481_ / 50.0;
            s[12] = FxGl.quadroN;
            // Cleanup runs only when an entry is created or reset.
            limpar();
        } else if (sx != s[0] || sy != s[1] || sz != s[2]) {
            // The position predicted for the moment this update arrived. The gap to the new
            // position becomes the residual, so the drawn position doesn't jump and the gap
            // decays.
            double k = java.lang.Math.min(agora - s[3], LEVA_MAX_MS);
            double ox = s[0] + s[8] * k + s[4], oy = s[1] + s[9] * k + s[5], oz = s[2] + s[10] * k + s[6];
            double dt = agora - s[3];
            if (dm.m_82556_() > 1.0e-10) { // há velocidade → usa-a (por ms)
                s[8] = dm.f_82479_ / 50.0; s[9] = dm.f_82480_ / 50.0; s[10] = dm.f_82481_ / 50.0;
            } else if (dt > 1.0) { // sem velocidade → estima pela deslocação e suaviza
                s[8] = s[8] * 0.5 + ((sx - s[0]) / dt) * 0.5;
                s[9] = s[9] * 0.5 + ((sy - s[1]) / dt) * 0.5;
                s[10] = s[10] * 0.5 + ((sz - s[2]) / dt) * 0.5;
            }
            s[0] = sx; s[1] = sy; s[2] = sz; s[3] = agora;
            s[4] = ox - sx; s[5] = oy - sy; s[6] = oz - sz;
            if (s[4] * s[4] + s[5] * s[5] + s[6] * s[6] > SALTO2) { s[4] = s[5] = s[6] = 0; }
        }
        // Dissipa o resíduo.
        double dq = java.lang.Math.max(0, java.lang.Math.min(100, agora - s[7]));
        s[7] = agora; s[12] = FxGl.quadroN; // marca o quadro para a limpeza
        double f = java.lang.Math.exp(-dq / ERRO_MS);
        s[4] *= f; s[5] *= f; s[6] *= f;
        // At 0.02 blocks/ms the prediction stops 5 blocks past the last update.
        double k = java.lang.Math.min(agora - s[3], LEVA_MAX_MS);
        POS[0] = s[0] + s[8] * k + s[4]; POS[1] = s[1] + s[9] * k + s[5]; POS[2] = s[2] + s[10] * k + s[6];
        // A linear fade from first sight: 75 ms in gives alpha 0.5.
        POS[3] = java.lang.Math.max(0, java.lang.Math.min(1, (agora - s[11]) / NASCIMENTO_MS));
        return s;
    }

    /** Com 24 ou mais entradas, tira da SUAVE as não vistas há mais de 200 quadros. */
    private static void limpar() {
        final int MAX = 24;
        if (SUAVE.size() < MAX) return;
        final long q = FxGl.quadroN;
        SUAVE.int2ObjectEntrySet().removeIf(en -> q - (long) en.getValue()[12] > 200);
    }

    @Override
    public ResourceLocation m_5478_(ArmasCrescente e) {
        return FxCamada.BRANCO;
    }
}
