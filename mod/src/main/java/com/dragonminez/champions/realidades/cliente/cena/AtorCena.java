package com.dragonminez.champions.realidades.cliente.cena;

import com.dragonminez.champions.client.ClientOnlyEntityIds;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.npc.beerus.BeerusEntity;
import com.dragonminez.champions.npc.whis.WhisEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Quaternionf;

/**
 * Um participante da cena: o jogador ou uma entidade criada só no cliente.
 *
 * <p>Posiciona e desenha o corpo na pose pedida pelo roteiro, toca clipes e gestos nomeados pelo
 * {@link FightAnimator} e faz o ator olhar para o alvo indicado.</p>
 */
@OnlyIn(Dist.CLIENT)
final class AtorCena {

    /** Prioridade com que os clipes da cena tocam. */
    static final int PRIO = 46;

    /** A linha do roteiro de onde este ator veio. */
    final Roteiro.Ator def;
    /** A entidade real. Nunca nula: a criação ou devolve um ator completo, ou não devolve ator nenhum. */
    final Entity corpo;
    /** É o jogador: não é movido pelo roteiro nem desenhado aqui. */
    final boolean real;
    /** Dono da seleção de animação no {@link FightAnimator}. */
    final Object dono;

    // --- pose ---

    double x, y, z;
    float yaw, yawCabeca, pitchCabeca, yaw0;
    boolean visivel = true;
    boolean oculto;
    /** Inclinação atual do tombo, em graus. */
    float tomba;

    private double tombaT0 = -1, tombaDur = 1, tombaAte = 0;
    private Curva tombaCurva = Curva.ENTRA;

    // deslocamento atual: {x0,y0,z0} -> {x1,y1,z1} em [mT0, mT0+mDur]
    private double m0x, m0y, m0z, m1x, m1y, m1z;
    private double mT0 = -1, mDur;
    private float mYaw0, mYaw1;
    private Curva mCurva = Curva.SUAVE;

    private Roteiro.Ref olhar;
    private double relogioTicks;

    private final Tinta tinta;

    private final Quaternionf q = new Quaternionf();

    private AtorCena(Roteiro.Ator def, Entity corpo, boolean real, Object dono) {
        this.def = def;
        this.corpo = corpo;
        this.real = real;
        this.dono = dono;
        this.olhar = def.olha();
        this.tinta = def.tinta() >= 0 ? new Tinta(def.tinta()) : null;
    }

    /**
     * Monta o ator com posição de partida e guinada já resolvidas.
     *
     * <p>Devolve {@code null} quando não há mundo ou jogador, quando o tipo de entidade não existe ou
     * quando a criação da entidade falha.</p>
     */
    static AtorCena criar(Roteiro.Ator def, double[] resolvido, Rastreador.Chefe chefe, Object dono) {
        // Without a world or a local player no actor can exist, so creation stops here before any
        // entity is made.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return null;

        Entity corpo;
        boolean real = false;
        // The player actor reuses the local player entity. Marking it real keeps it out of
        // scripted movement and out of desenhar.
        if (def.ehJogador()) {
            corpo = mc.f_91074_;
            real = true;
        } else {
            // A boss actor takes its type from the chefe, and every other actor takes it from
            // forma. A null or empty type means no actor.
            String tipo = def.ehChefe() ? chefe.tipo : def.forma();
            ResourceLocation idForma = (tipo == null || tipo.isEmpty()) ? null : ResourceLocation.m_135820_(tipo);
            EntityType<?> t = idForma == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(idForma);
            if (t == null) return null;
            // An exception thrown while building the entity counts as a failed creation and yields
            // null, so the scene goes on without it.
            try {
                corpo = t.m_20615_(mc.f_91073_); // entidade só do cliente
            } catch (RuntimeException ex) {
                return null;
            }
            if (corpo == null) return null;
            ClientOnlyEntityIds.assign(corpo);
            corpo.m_6593_(Component.m_237115_(def.nome()));
            corpo.m_20340_(false);

            // Saga bodies are marked with manterSoCliente(true). soltar later sends false for the
            // same m_19879_().
            if (corpo instanceof DBSagasEntity saga) {
                if (def.ehChefe()) saga.setTextureVariant(chefe.variante);
                FightAnimator.manterSoCliente(corpo.m_19879_(), true);
            }
            if (corpo instanceof BeerusEntity be) {
                // relógio defasado por entidade, para que vários Beerus não gesticulem em sincronia
                corpo.f_19797_ = Math.floorMod(200 - corpo.m_19879_() * 37, 600);
                be.m_6853_(true);
            }
        }

        AtorCena a = new AtorCena(def, corpo, real, dono);
        // resolvido must hold at least x, y, z and yaw, in that order. The head yaw and yaw0 start
        // equal to that yaw.
        a.x = resolvido[0];
        a.y = resolvido[1];
        a.z = resolvido[2];
        a.yaw = (float) resolvido[3];
        a.yawCabeca = a.yaw;
        a.yaw0 = a.yaw;
        return a;
    }

    // --- Comandos ---

    /**
     * Executa uma ação do roteiro.
     *
     * @param mT0  tempo da ação, para agendar movimento e tombo
     * @param velTake velocidade com que os clipes tocam
     */
    void acao(Roteiro.Acao acao, double mT0, double velTake, Palco palco, double[] tmp, double[] res) {
        // Unknown action names fall into the empty default and change nothing.
        switch (acao.acao()) {
            case "clipe" -> clipe(acao.clip(), acao.laco(), acao.trans(), velTake);
            case "gesto" -> gesto(acao.clip());
            case "mover" -> {
                // The player is never moved. A target that does not resolve leaves any move
                // already running untouched.
                if (real || !Palco.resolver(palco, acao.para(), tmp, res)) return;
                m0x = x;
                m0y = y;
                m0z = z;
                m1x = res[0];
                m1y = res[1];
                m1z = res[2];
                // A new move starts from the current pose, so interrupting a move continues from
                // wherever the actor is.
                mYaw0 = yaw;
                double dx = m1x - m0x, dz = m1z - m0z;
                // Sem deslocamento real não tem de onde tirar direção.
                // Não inventa guinada
                mYaw1 = (dx * dx + dz * dz) > 0.04 ? Palco.guinada(m0x, m0z, m1x, m1z) : yaw;
                this.mT0 = mT0;
                // The duration is at least 0.05, so a zero or negative dur never divides by zero
                // in passo.
                mDur = Math.max(0.05, acao.dur());
                mCurva = acao.curva();
            }
            case "olhar" -> olhar = acao.para();                              // fica até trocar
            case "girar" -> {                                                    // instantâneo
                if (!Palco.resolver(palco, acao.para(), tmp, res)) return;
                yaw = Palco.guinada(x, z, res[0], res[2]);
            }
            case "mostrar" -> oculto = false;
            case "esconder" -> oculto = true;
            case "tomba" -> {
                tombaT0 = mT0;
                tombaDur = Math.max(0.1, acao.dur());
                // trans carries the final angle in degrees for this action.
                tombaAte = acao.trans() <= 0 ? 82 : acao.trans(); // ângulo padrão em graus
                tombaCurva = acao.curva();
            }
            default -> {
            }
        }
    }

    /** Vira de imediato para o alvo observado. */
    void virar(Palco palco, double[] tmp, double[] res) {
        // Besides yaw, this also resets yawCabeca and yaw0, so the pose starts squarely facing the
        // target with no head offset.
        if (real || olhar == null || olhar.vazio()) return;
        if (!Palco.resolver(palco, olhar, tmp, res)) return;
        yaw = Palco.guinada(x, z, res[0], res[2]);
        yawCabeca = yaw;
        yaw0 = yaw;
    }

    // --- animação ---

    /** Toca o clipe pedido, acelerado por {@code velTake}. */
    void clipe(String chave, boolean laco, int transTicks, double velTake) {
        // A null or empty key plays nothing.
        if (chave == null || chave.isEmpty()) return;
        try {
            // Whis e Beerus tocam pelos próprios gestos.
            if (corpo instanceof WhisEntity || corpo instanceof BeerusEntity) {
                gesto(chave);
                return;
            }
            FightAnimator.Clip clip = FightAnimator.clip(chave, laco, Math.max(1, transTicks));
            // The speed changes only when it differs from 1 by more than 0.01. It is floored at
            // 0.05, so a velTake of 0 plays at 0.05.
            if (Math.abs(velTake - 1.0) > 0.01) clip = clip.faster((float) Math.max(0.05, velTake));
            // The clip is played under dono, so soltar releases it with everything else this actor
            // started.
            FightAnimator.play(corpo.m_19879_(), dono, PRIO, FightClock.tick(), clip);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /** Dispara um gesto avulso: Whis e Beerus pelos próprios controladores, os demais como clipe curto. */
    void gesto(String chave) {
        if (chave == null || chave.isEmpty()) return;
        try {
            if (corpo instanceof WhisEntity whis) {
                whis.triggerAnim("gesture", chave);
                return;
            }
            if (corpo instanceof BeerusEntity beerus) {
                beerus.tocar(chave);
                return;
            }
            // Every other entity gets a non-looping clip with a 4-tick transition at normal speed.
            clipe(chave, false, 4, 1.0);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    // --- Passo do tempo ---

    /**
     * Avança o ator até o tempo {@code t}. O movimento é calculado a partir do tempo, nunca acumulado.
     */
    void passo(double t, double relogioTicks, Palco palco, double[] tmp, double[] res) {
        this.relogioTicks = relogioTicks;
        // interpolador de movimento
        if (mT0 >= 0) {
            // f comes straight from t, so skipped or uneven steps land on the same pose for the
            // same time.
            double f = (t - mT0) / mDur;
            double s = mCurva.em(f);
            x = Curva.mix(m0x, m1x, s);
            y = Curva.mix(m0y, m1y, s);
            z = Curva.mix(m0z, m1z, s);
            // The turn finishes at f = 1/2.2 ≈ 0.45, so the actor faces its destination before it
            // is halfway there.
            yaw = mYaw0 + Mth.m_14177_(mYaw1 - mYaw0) * (float) Curva.SUAVE.em(Math.min(1, f * 2.2));
            // The final position is applied first, then the move ends by mT0 returning to -1.
            if (f >= 1) mT0 = -1;
        }
        // tombo.
        if (tombaT0 >= 0) {
            // tombaT0 is never cleared here, so the angle keeps being recomputed on every step
            // after the fall ends.
            tomba = (float) (tombaAte * tombaCurva.em((t - tombaT0) / tombaDur));
        }

        // observação: o corpo só vira devagar quando o alvo sai muito do lado
        if (olhar != null && !olhar.vazio()) {
            if (Palco.resolver(palco, olhar, tmp, res)) {
                float para = Palco.guinada(x, z, res[0], res[2]);
                float dif = Mth.m_14177_(para - yaw);
                // Only a non-player with no move running turns its body, and only past 50°. Each
                // step closes 15% of the gap: a difference of 80° turns 12°.
                if (!real && mT0 < 0 && Math.abs(dif) > 50f) yaw += dif * 0.15f;
                // a cabeça gira no máximo 55° para cada lado
                yawCabeca = yaw + Mth.m_14036_(Mth.m_14177_(para - yaw), -55f, 55f);
                double dx = res[0] - x, dz = res[2] - z;
                double horiz = Math.sqrt(dx * dx + dz * dz);
                // The target is measured from 0.9 × m_20206_() above the feet. A target above that
                // point gives a negative pitch, which is then clamped to -30..35.
                double pitch = -Math.toDegrees(Math.atan2(res[1] - (y + corpo.m_20206_() * 0.9), horiz));
                pitchCabeca = (float) Mth.m_14008_(pitch, -30, 35);
            }
        } else {
            yawCabeca = yaw;
        }

        // The player's position is copied last, so the gaze above used the position from the
        // previous step.
        if (real) {
            // o jogador segue a própria posição
            x = corpo.m_20185_();
            y = corpo.m_20186_();
            z = corpo.m_20189_();
        }
    }

    // --- Render ---

    /**
     * Desenha o corpo na pose atual, com tombo, escala e tinta aplicados.
     */
    void desenhar(PoseStack pose, MultiBufferSource.BufferSource buf, Vec3 cam, float partialTicks) {
        if (real || !visivel) return; // o jogador é desenhado pelo próprio jogo
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || corpo.m_9236_() != mc.f_91073_) return;

        // The clock is split into a whole tick and a fraction: 12.4 gives tick 12 and partial 0.4.
        // Negative clocks are clamped to tick 0 below.
        int tInt = (int) Math.floor(relogioTicks);
        float partial = (float) (relogioTicks - tInt);
        corpo.f_19797_ = Math.max(0, tInt);
        corpo.m_6034_(x, y, z);
        corpo.f_19854_ = x;
        corpo.f_19855_ = y;
        corpo.f_19856_ = z;
        corpo.f_19790_ = x;
        corpo.f_19791_ = y;
        corpo.f_19792_ = z;
        corpo.m_146922_(yaw);
        corpo.f_19859_ = yaw;
        corpo.m_146926_(pitchCabeca);
        corpo.f_19860_ = pitchCabeca;
        if (corpo instanceof LivingEntity le) {
            // o renderer usa a rotação do corpo e da cabeça
            le.f_20883_ = yaw;
            le.f_20884_ = yaw;
            le.f_20885_ = yawCabeca;
            le.f_20886_ = yawCabeca;
        }
        corpo.m_20256_(Vec3.f_82478_); // sem velocidade
        // Light is sampled one block above the feet.
        int luz = LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274561_(x, y + 1, z));

        // Every push is paired with the pop in finally, so the stack stays balanced even when
        // rendering throws.
        pose.m_85836_();
        try {
            pose.m_85837_(x - cam.f_82479_, y - cam.f_82480_, z - cam.f_82481_);
            if (tomba != 0f) {
                // inclina em torno de um eixo horizontal dado pela guinada
                double r = Math.toRadians(yaw);
                // The axis is horizontal and follows the yaw: yaw 0 gives (-1, 0, 0), and yaw 90
                // gives (0, 0, -1).
                float fx = (float) (-Math.cos(r)), fz = (float) (-Math.sin(r));
                pose.m_252781_(q.identity().rotationAxis((float) Math.toRadians(tomba), fx, 0f, fz));
            }
            // Scaling comes after the tilt, around the body's translated origin.
            float esc = (float) def.escala();
            if (esc != 1.0f) pose.m_85841_(esc, esc, esc);

            MultiBufferSource fonte = tinta != null ? tinta.sobre(buf) : buf;
            mc.m_91290_().m_114384_(corpo,
                    0, 0, 0, yaw, partial, pose, fonte, luz);
            // This is called on both the normal and the failing path, right after this body's
            // render call.
            buf.m_109911_();
        } catch (RuntimeException ex) {
            buf.m_109911_(); // um corpo que o renderer não aguenta não derruba o quadro
        } finally {
            pose.m_85849_();
        }
    }

    /** Solta a seleção de animação ao fim da cena. */
    void soltar() {
        try {
            FightAnimator.release(dono);
            // false is sent for every non-player body, including those never marked true at
            // creation.
            if (!real) FightAnimator.manterSoCliente(corpo.m_19879_(), false);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /** Se a entidade é o corpo desenhado por este ator. */
    boolean eh(Entity e) {
        // Always false for the player, even when e is the player entity.
        return e == corpo && !real;
    }

    /**
     * Multiplica a cor dos vértices pela tinta do ator.
     */
    static final class Tinta implements MultiBufferSource, VertexConsumer {
        private final int r, g, b;
        private MultiBufferSource fonte;
        private VertexConsumer alvo;

        Tinta(int rgb) {
            // The value is read as 0xRRGGBB. Bits above the low 24 are ignored.
            this.r = (rgb >> 16) & 0xFF;
            this.g = (rgb >> 8) & 0xFF;
            this.b = rgb & 0xFF;
        }

        MultiBufferSource sobre(MultiBufferSource buf) {
            this.fonte = buf;
            return this;
        }

        @Override
        public VertexConsumer m_6299_(RenderType tipo) {
            this.alvo = fonte.m_6299_(tipo);
            return this;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            alvo.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int cor, int g2, int b2, int alfa) {
            // Each color channel is scaled by tint/255 with integer division: 200 * 128 / 255 =
            // 100. Alpha passes through unchanged.
            alvo.m_6122_(cor * r / 255, g2 * g / 255, b2 * b / 255, alfa);
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            alvo.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            alvo.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            alvo.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float nx, float ny, float nz) {
            alvo.m_5601_(nx, ny, nz);
            return this;
        }

        @Override
        public void m_5752_() {
            alvo.m_5752_();
        }

        @Override
        public void m_7404_(int a, int b2, int c, int d) {
            // This applies the same per-channel scaling as m_6122_, with the fourth value
            // unchanged.
            alvo.m_7404_(a * r / 255, b2 * g / 255, c * b / 255, d);
        }

        @Override
        public void m_141991_() {
            alvo.m_141991_();
        }
    }
}
