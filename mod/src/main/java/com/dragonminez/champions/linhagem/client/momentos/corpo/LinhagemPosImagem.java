package com.dragonminez.champions.linhagem.client.momentos.corpo;

import com.dragonminez.champions.fight.client.FightAfterimages;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.linhagem.client.momentos.LinhagemFabrica;
import com.dragonminez.champions.linhagem.client.momentos.LinhagemPeca;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * {@code posimagem} - cópia clareada do próprio corpo deixada para trás (ou no alvo), com a
 * animação congelada. Se o pedido trouxer {@code chega}, algumas instâncias são criadas ao longo
 * da direção indicada, aproximando-se do corpo real e ficando mais opacas perto dele.
 */
public final class LinhagemPosImagem {

    private LinhagemPosImagem() {}

    static LinhagemFabrica fabrica() {
        return ctx -> {
            // The target is used only when "onde" is exactly "alvo"; otherwise the owner is used.
            // With no entity, no piece is created.
            Entity e = "alvo".equals(ctx.onde()) ? ctx.alvo() : ctx.dono();
            if (e == null) return null;
            LinhagemCorpoDados.PosImagem P = LinhagemCorpoDados.get().posimagem();
            float[] c = LinhagemCorpoDados.rgb(LinhagemCamadas.corDe(ctx, "cor", 0x5AA8FF), P.clareia());
            // Packs the lightened 0..1 channels into 0xRRGGBB. A channel of 1.0 gives 255, so each
            // channel must stay within [0,1] to avoid spilling into the next byte.
            int rgb = ((int) (c[0] * 255) << 16) | ((int) (c[1] * 255) << 8) | (int) (c[2] * 255);
            int dur = (int) ctx.num("_dur", 0);
            // A positive "_dur" replaces the configured tick count, and "congela" is always added
            // on top. For example, _dur 10 plus congela 5 gives 15 ticks.
            float ticks = (dur > 0 ? dur : P.ticks()) + (float) ctx.num("congela", 0);
            float alfa = P.alfa() * (ctx.reduzido() ? 0.7f : 1f);
            String clipe = ctx.texto("clipe", null);
            if (clipe == null) clipe = FightAnimator.clipName(e);
            if (clipe == null) clipe = "combat.per_eco";
            float yaw = e instanceof LivingEntity l ? l.f_20883_ : e.m_146908_();
            // Scale is relative to a 1.8-tall body, with a floor of 0.6. A height of 0.9 gives
            // 0.5, which is raised to 0.6.
            float escala = Math.max(0.6f, e.m_20206_() / 1.8f);
            float agora = FightClock.now();
            Vec3 pes = e.m_20182_();
            float[] dir = P.chega().get(ctx.texto("chega", ""));
            if (dir == null) {
                spawn(agora, pes, yaw, clipe, rgb, alfa, ticks, escala);
            } else {
                // Converts yaw from degrees to radians.
                double r = yaw * 0.017453292F;
                double dx = -Math.cos(r), dz = -Math.sin(r);        // direita do personagem
                double fx = -Math.sin(r), fz = Math.cos(r);          // frente (+Z local)
                // Pontos são locais (frente é +Z); reorientar = virar sobre o eixo vertical.
                Vec3 lado = new Vec3(-dx * dir[0] + fx * dir[2], dir[1], -dz * dir[0] + fz * dir[2]);
                // The four copies use u = 0, 1/3, 2/3, 1. The distance factor (1-u)² gives 1, 4/9,
                // 1/9 and 0 times chegaDistancia, so the last copy sits on the feet. Alpha rises
                // from 0.4× to 1.0×.
                for (int i = 0; i < 4; i++) { // do ponto mais longe pro mais perto: u vai de 0 a 1
                    float u = i / 3f;
                    float k = (1f - u) * (1f - u) * P.chegaDistancia();
                    spawn(agora, pes.m_82549_(lado.m_82490_(k)), yaw, clipe, rgb, alfa * (0.4f + 0.6f * u),
                            ticks, escala);
                }
            }
            // The piece ends once its clock reaches the same tick count given to the echoes.
            // Removing it does not remove echoes already spawned.
            float fim = ticks;
            return new LinhagemPeca() {
                float t;
                @Override public void atualizar(float tt) { t = tt; }
                @Override public boolean acabou() { return t >= fim; }
                @Override public void remover() { }
            };
        };
    }

    private static void spawn(float at, Vec3 pes, float yaw, String clipe, int rgb, float alfa,
                                float ticks, float escala) {
        FightAfterimages.spawn(new FightAfterimages.Echo(at, pes, yaw, clipe, 0,
                rgb, alfa, ticks, escala, -1));
    }
}
