package com.dragonminez.champions.mundo.herdeiro.cena.cliente;

import com.dragonminez.champions.client.ClientOnlyEntityIds;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.mundo.herdeiro.cena.NomeacaoRoteiro;
import com.dragonminez.champions.npc.beerus.BeerusEntity;
import com.dragonminez.champions.npc.whis.WhisEntity;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * O duble do deus na cena: uma entidade só do cliente, desenhada à mão. Toca o gesto no
 * cue e vira a cabeça pra quem fala.
 */
final class DeusDuble {

    final String caminho;
    final Entity corpo;
    /**
     * Passed to FightAnimator.play and release as the owner of this body's animation.
     */
    final Object dono;

    double x, y, z;
    /**
     * Lifts the drawn body above y. olharPara adds it to the eye height too.
     */
    double acima;
    float yaw, yawCabeca, pitchCabeca;
    boolean visivel = true;
    String laco;        // laço do Whis (precisa soltar _out); null = sem laço
    long lacoDesdeMs;   // quando o laço entrou

    private DeusDuble(String caminho, Entity corpo, Object dono) {
        this.caminho = caminho;
        this.corpo = corpo;
        this.dono = dono;
    }

    /** Monta o duble do deus na posição dada; null se não há mundo ou a entidade não nasce. */
    static DeusDuble criar(String caminhoChave, double x, double y, double z, float yaw, Object dono) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a client level no entity can be created.
        if (mc.f_91073_ == null) return null;
        EntityType<? extends Entity> tipo = switch (NomeacaoRoteiro.caminho(caminhoChave)) {
            case "anjo" -> MainEntities.MASTER_WHIS.get();
            case "hakaishin" -> MainEntities.MASTER_BEERUS.get();
            default -> MainEntities.SAGA_SHIN.get();
        };
        Entity corpo;
        try {
            // A throw here and a null result both make criar return null.
            corpo = tipo.m_20615_(mc.f_91073_);
        } catch (RuntimeException e) {
            return null;
        }
        if (corpo == null) return null;
        ClientOnlyEntityIds.assign(corpo);
        if (corpo instanceof BeerusEntity b) {
            // desloca o relógio de cada duble pra não andarem em fase
            b.f_19797_ = Math.floorMod(200 - 37 * b.m_19879_(), 600);
            b.m_6853_(true);
        }
        if (corpo instanceof DBSagasEntity) {
            // Only DBSagasEntity bodies are marked here, but soltar unmarks every body.
            FightAnimator.manterSoCliente(corpo.m_19879_(), true);
        }
        // The key is normalised the same way criar picked the type, so doTipo and olharPara see
        // "anjo", "hakaishin" or the other path.
        DeusDuble me = new DeusDuble(NomeacaoRoteiro.caminho(caminhoChave), corpo, dono);
        me.x = x;
        me.y = y;
        me.z = z;
        me.yaw = yaw;
        // The head starts looking straight ahead.
        me.yawCabeca = yaw;
        return me;
    }

    /** O gesto no cue. {@code loop} segura o clipe em laço. */
    void gesto(String clipe, boolean loop, int volts) {
        // A null or empty clip does nothing, not even clearing laco.
        if (clipe == null || clipe.isEmpty()) return;
        try {
            if (corpo instanceof BeerusEntity b) {
                b.tocar(clipe);
            } else if (corpo instanceof WhisEntity w) {
                w.triggerAnim("gesture", clipe);
                // A non-looping clip clears laco, so pararLaco sends no _out for it.
                laco = loop ? clipe : null;
                lacoDesdeMs = System.currentTimeMillis();
            } else {
                FightAnimator.play(
                        corpo.m_19879_(), dono, 45,
                        FightClock.tick(),
                        FightAnimator.clip(
                                clipe, loop, Math.max(1, volts)));
            }
        } catch (RuntimeException | LinkageError ignorada) {
            // gesto que falha não cancela o resto
        }
    }

    /** Desce o laço do Whis com o clipe {@code _out}. */
    void pararLaco() {
        // Only a Whis with an active loop has anything to release.
        if (laco == null) return;
        if (corpo instanceof WhisEntity w) {
            try {
                w.triggerAnim("gesture", laco + "_out");
            } catch (RuntimeException ignorada) {
                // sem o _out, não trava nada
            }
            laco = null;
        }
    }

    /** Avança o relógio da entidade. */
    void tique() {
        corpo.f_19797_++;
    }

    /** Vira a cabeça pro alvo, limitada a ±50° de yaw e -30°..35° de pitch. */
    void olharPara(double xAlvo, double yAlvo, double zAlvo) {
        double dx = xAlvo - x;
        double dz = zAlvo - z;
        // Eye height is 0.9 of the god's height above the drawn base.
        double dy = yAlvo - (y + acima + NomeacaoRoteiro.alturaDeus(caminho) * 0.9); // altura dos olhos
        float desvio = Mth.m_14177_(NomeacaoRoteiro.Palco.yaw(x, z, xAlvo, zAlvo) - yaw);
        // The head turns at most 50° off the body: a target 90° to the side turns it 50°.
        yawCabeca = yaw + Mth.m_14036_(desvio, -50f, 50f);
        // Negated, so a target above the eyes (dy > 0) gives a negative pitch, which is looking
        // up.
        pitchCabeca = (float) Mth.m_14008_(-Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))), -30, 35);
    }

    /** Desenha o duble relativo à câmera. */
    void desenhar(PoseStack ps, MultiBufferSource.BufferSource buf, Vec3 cam, float pt) {
        if (!visivel) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        // posição e rotações atuais e anteriores iguais, pra não interpolar
        double yCorpo = y + acima;
        corpo.m_6034_(x, yCorpo, z);
        corpo.f_19854_ = x; corpo.f_19855_ = yCorpo; corpo.f_19856_ = z;
        corpo.f_19790_ = x; corpo.f_19791_ = yCorpo; corpo.f_19792_ = z;
        corpo.m_146922_(yaw); corpo.f_19859_ = yaw;
        corpo.m_146926_(pitchCabeca); corpo.f_19860_ = pitchCabeca;
        if (corpo instanceof LivingEntity liv) {
            liv.f_20883_ = yaw; liv.f_20884_ = yaw;
            liv.f_20885_ = yawCabeca; liv.f_20886_ = yawCabeca;
        }
        corpo.m_20256_(Vec3.f_82478_);

        // Light is sampled in the block one above the body's base.
        int luz = LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274561_(x, yCorpo + 1, z));
        ps.m_85836_();
        try {
            // The body is moved by position minus camera, so the render call takes 0, 0, 0 as its
            // offset.
            ps.m_85837_(x - cam.f_82479_, yCorpo - cam.f_82480_, z - cam.f_82481_);
            mc.m_91290_().m_114384_(corpo, 0.0, 0.0, 0.0, yaw, pt, ps, buf, luz);
            buf.m_109911_();
        } catch (RuntimeException falha) {
            // melhor não desenhar do que derrubar o render
            buf.m_109911_();
        } finally {
            // Always popped, so the pose stack stays balanced for the rest of the frame.
            ps.m_85849_();
        }
    }

    /** Solta a animação e a marca só-cliente. */
    void soltar() {
        try {
            FightAnimator.release(dono);
            FightAnimator.manterSoCliente(corpo.m_19879_(), false);
        } catch (RuntimeException | LinkageError ignorada) {
            // nada a limpar
        }
    }

    /** A entidade do mundo é do mesmo deus deste duble? */
    boolean doTipo(Entity ent) {
        return switch (caminho) {
            case "anjo" -> ent instanceof WhisEntity;
            case "hakaishin" -> ent instanceof BeerusEntity;
            // Any other path matches either the SAGA_SHIN type or a quest NPC whose id is "shin".
            default -> ent.m_6095_() == MainEntities.SAGA_SHIN.get()
                    || (ent instanceof QuestNPCEntity q && "shin".equals(q.getNpcId()));
        };
    }
}
