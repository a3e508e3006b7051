package com.dragonminez.champions.linhagem.client.momentos.objetos;

import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.linhagem.corpo.LinhagemCorpoEntity;
import com.dragonminez.champions.linhagem.corpo.LinhagemCorpoRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Quaternionf;

/**
 * As entidades proprias da linhagem: o <b>casulo</b> (ovo namek), a <b>massa</b> de Buu, a <b>gota</b>
 * e o <b>pedaco</b>. Estado so no cliente (efeito visual), indexado pelo id da entidade.
 *
 * <p>O ovo racha por degrau de vida e <b>estoura em varias pecinhas</b>; a gosma balanca como
 * gelatina, amassa ao pousar e rola conforme anda no chao.</p>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ArteCorpos {

    private ArteCorpos() {
    }

    /**
     * Compared against squared camera distance, so this is 24 blocks (576 squared).
     */
    static final double LONGE = 24.0;

    /** Estado visual de um corpo no cliente (a entidade so guarda dados principais; o visual vive aqui). */
    static final class Memoria {
        int id;
        double x, y, z;                                // onde esta (atualizado enquanto a entidade existe)
        float esc = 1f, yaw;
        int estagio;                                   // degrau de rachadura visto
        float visto;                                   // relogio do mundo da ultima deteccao
        float saiu = Float.NaN;                        // relogio do mundo em que a entidade foi descarregada
        float tRacha = -99f, tPouso = -99f;            // relogio da ENTIDADE de cada evento (-99 = nunca)
        final Quaternionf rol = new Quaternionf();     // rolamento ACUMULADO da gosma
        double ux = Double.NaN, uz;                    // ultimo ponto visto
        boolean noChao = true;                         // estava no chao no ultimo quadro
        boolean estourado;                             // ja desenhou o estouro (nao repete)
    }

    /**
     * Keyed by entity id; entries are only purged in onSair, 40 ticks after their entity unloads.
     */
    static final Map<Integer, Memoria> MEM = new HashMap<>();

    /** Donos com gosma de Buu atirada agora: a gosma que some perto de um deles faz pop. */
    static final Set<Entity> DONOS_GOSMA = new HashSet<>();

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void setup(FMLClientSetupEvent e) {
            e.enqueueWork(ArteCorpos::init);
        }
    }

    public static void init() {
        LinhagemCorpoRenderer.registrarArte("casulo", ArteCorpos::ovo);
        LinhagemCorpoRenderer.registrarArte("massa", (c, p, ps, b, l) -> gosma(c, p, ps, b, l, "massa_majin"));
        LinhagemCorpoRenderer.registrarArte("gota", (c, p, ps, b, l) -> gosma(c, p, ps, b, l, "gota"));
        LinhagemCorpoRenderer.registrarArte("pedaco", (c, p, ps, b, l) -> gosma(c, p, ps, b, l, "pedaco"));
    }

    /** Mais de LONGE blocos da camera. */
    private static boolean longe(Entity e) {
        return Minecraft.m_91087_().f_91063_.m_109153_().m_90583_()
                .m_82557_(e.m_20182_()) > LONGE * LONGE;
    }

    private static Memoria mem(LinhagemCorpoEntity c) {
        // The id is rewritten on every call so the memory always matches the entity it is looked
        // up by.
        Memoria m = MEM.computeIfAbsent(c.m_19879_(), k -> new Memoria());
        m.id = c.m_19879_();
        m.saiu = Float.NaN;
        return m;
    }

    // ================= O OVO DA NAMEK =================

    /** O casulo: racha por degrau de vida, com clarao, tremor e som a cada degrau. */
    static boolean ovo(LinhagemCorpoEntity c, float parcial, PoseStack pose, MultiBufferSource buffers,
                       int luz) {
        LinhagemMalhas.Malha m = LinhagemMalhas.malha("ovo_namek");
        if (m == null || longe(c)) return false;

        Memoria s = mem(c);
        // After estourarOvo claims this egg, the burst drawing owns its rendering; returning true
        // keeps anything else from drawing it again.
        if (s.estourado) return true; // o estouro ja desenha o ovo
        float t = c.f_19797_ + parcial;
        float now = FightClock.now();
        float esc = c.escala();
        boolean reduzido = FightCamera.reducedMotion();
        int estagio = Contas.estagioOvo(c.vidaFracao());

        // Atualiza a memoria (enquanto a entidade existe) e toca os sons por DEGRAU da propria vida.
        s.x = c.m_20185_(); s.y = c.m_20186_(); s.z = c.m_20189_();
        s.esc = esc; s.yaw = c.m_146908_(); s.visto = now;
        // Crack FX and sound fire only when the stage rises. Stage 0 never triggers, and a lowered
        // stage is stored, so a later rise fires again.
        if (estagio > s.estagio) {
            s.tRacha = t;
            // FX e som do degrau, no ponto de impacto do modelo.
            Vec3 imp = girarYaw(m.impacto, s.yaw).m_82490_(esc).m_82549_(c.m_20182_());
            LinhagemObjetos.criar("linhagem_corpos_luz", "ovo_racha", now).em(() -> imp, null, false).soltar();
            Sons.tocar("ovo_namek", "rachar", imp);
        }
        s.estagio = estagio;

        float forma = Contas.sobra(t, 0f, 6f);
        // Tremor de mola logo apos cada racha; reduced-motion zera o tremor.
        float treme = reduzido || s.tRacha < -50f ? 0f : 0.035f * Contas.mola((t - s.tRacha) / 20f, 6f, 9f);
        // Pulso lento do brilho; fixo com reduced-motion.
        float pulsa = reduzido ? 1f : 0.92f + 0.22f * (float) Math.sin(t / 26f * 2f * Math.PI);
        // Cada degrau acende um clarao que some em 6 ticks.
        float flash = s.tRacha > -50f ? 1.4f * Math.max(0f, 1f - (t - s.tRacha) / 6f) : 0f;

        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(180f - s.yaw));
        // With forma 0 the egg is 1.18 * esc wide. Height is held at 0.04 or more so the pose
        // never collapses to zero.
        float xz = esc * (1.18f - 0.18f * forma + treme);
        pose.m_85841_(xz, esc * Math.max(0.04f, forma) * (1f - treme * 0.5f), xz);
        desenharOvo(m, 0f, false, estagio, pulsa + flash, pose, buffers);
        pose.m_85849_();
        return true;
    }

    /** O ovo inteiro, pecinha por pecinha. {@code estouro > 0} separa as pecas; {@code emissao} acende o
     *  brilho. */
    static void desenharOvo(LinhagemMalhas.Malha m, float estouro, boolean fechar, int estagio,
                            float emissao, PoseStack pose, MultiBufferSource buffers) {
        PoseStack.Pose p = pose.m_85850_();
        RenderType fora = RenderType.m_110458_(m.tex());
        RenderType dentro = RenderType.m_110458_(m.texLuz());
        RenderType luz = RenderType.m_110488_(m.texLuz());
        // Each crack stage offsets the outer texture by a quarter; stage 2 gives du 0.5. Inner
        // faces always use 0.75.
        float su = 0.25f, du = estagio * 0.25f;
        boolean voa = estouro > 0f;

        for (int k = 0; k < m.pedacos.length; k++) {
            // This test does not depend on k, so once the shrink reaches 0.01 no piece is drawn at
            // all.
            if (voa && Contas.encolheOvo(estouro) <= 0.01f) break; // ja sumiu geral
            LinhagemMalhas.Parte f = m.parte("fora_" + k);
            LinhagemMalhas.Parte d = m.parte("dentro_" + k);
            // Null means the rest positions are drawn; otherwise each piece gets moved vertices.
            float[] pf = voa ? voar(m.pedacos[k], f, estouro, fechar) : null;
            float[] pd = voa ? voar(m.pedacos[k], d, estouro, fechar) : null;
            MalhaDraw.desenhar(f, pf, p, buffers.m_6299_(fora), 0xFFFFFF, 1f, su, du, 15728880, true);
            MalhaDraw.desenhar(d, pd, p, buffers.m_6299_(dentro), 0x99FFBF, 1f, su, 0.75f, 15728880, true);
            if (emissao > 0.01f) {
                // Glow alpha is capped at 1; emission 1.4 gives 0.84.
                MalhaDraw.desenhar(f, pf, p, buffers.m_6299_(luz), 0xFFFFFF, Math.min(1f, emissao * 0.6f),
                        su, du, 15728880, false);
            }
        }
        if (!voa) { // o fundo so aparece enquanto o ovo esta inteiro
            MalhaDraw.desenhar(m.parte("fundo"), null, p, buffers.m_6299_(fora),
                    0xFFFFFF, 1f, su, du, 15728880, true);
        }
    }

    private static float[] voar(LinhagemMalhas.Pedaco pc, LinhagemMalhas.Parte pt,
                                float estouro, boolean fechar) {
        float[] P = pt.pos();
        float[] out = new float[P.length];
        // Positions are packed xyz triples, so the array length is a multiple of 3.
        for (int i = 0; i < P.length; i += 3) {
            Contas.pedacoOvo(pc, estouro, fechar, P[i], P[i + 1], P[i + 2], out, i);
        }
        return out;
    }

    /** Vetor do modelo ao mundo (a entidade gira 180-yaw). */
    static Vec3 girarYaw(float[] v, float yaw) {
        // A missing vector falls back to the entity origin.
        if (v == null) return Vec3.f_82478_;
        double a = Math.toRadians(180f - yaw);
        double c = Math.cos(a), s = Math.sin(a);
        // Same Y rotation (180 - yaw) that ovo applies to the pose, so model points line up with
        // the drawn egg.
        return new Vec3(v[0] * c + v[2] * s, v[1], -v[0] * s + v[2] * c);
    }

    /**
     * O ovo estoura (ou quebra): acha o ovo lembrado mais perto do dono e desenha as pecas voando.
     *
     * @return true se havia um ovo e o estouro foi disparado
     */
    public static boolean estourarOvo(Entity dono, boolean quebrou) {
        LinhagemMalhas.Malha m = LinhagemMalhas.malha("ovo_namek");
        if (m == null || dono == null) return false;
        float now = FightClock.now();
        Memoria melhor = null;
        // Squared distance: 16 means within 4 blocks.
        double md = 16.0; // ate 4 blocos do dono
        for (Memoria c : MEM.values()) {
            if (c.estourado) continue;
            // A loaded egg counts only if seen in the last 10 ticks; an unloaded one only if it
            // left at most 10 ticks ago.
            if ((Float.isNaN(c.saiu) || !(now - c.saiu > 10f))
                    && (!Float.isNaN(c.saiu) || !(now - c.visto > 10f))) {
                double d = dono.m_20182_().m_82531_(c.x, c.y, c.z);
                if (d < md) { md = d; melhor = c; }
            }
        }
        if (melhor == null) return false;
        Memoria s = melhor;
        // Set before drawing so ovo stops drawing this egg and no later call can pick it again.
        s.estourado = true;

        // A cena comeca 2 ticks atrasada.
        final float t0 = now + 2f;
        final Vec3 pos = new Vec3(s.x, s.y, s.z); // a entidade ja pode ter sumido: guarda a posicao
        final Vec3 centro = pos.m_82520_(0, 0.46 * s.esc, 0); // o estouro sai do meio do ovo
        LinhagemObjetos.criar("linhagem_corpos_luz", quebrou ? "ovo_quebra" : "ovo_estouro", t0)
                .em(() -> centro, null, false).soltar();
        Sons.tocar("ovo_namek", quebrou ? "quebrar" : "estourar", centro);
        // Quebrado mostra o ultimo degrau de racha.
        final int estagio = quebrou ? 3 : s.estagio;

        LinhagemObjetos.desenho((pose, cam, buffers, n, parcial, solida) -> {
            // u counts seconds from t0. False is returned from 14 ticks after t0 onward, and only
            // the solid pass draws.
            float u = (n - t0) / 20f;
            if (u > 0.7f) return false;
            if (!solida) return true;
            // A broken egg dims from 1 by up to 0.8. A burst brightens by up to 2.2 across the 2
            // ticks before t0.
            float luzFim = quebrou ? 1f - 0.8f * Contas.sobe(n - t0, 0, 4) : 1f + 2.2f * Contas.sobe(n, t0 - 2, t0);
            pose.m_85836_();
            pose.m_85837_(pos.f_82479_ - cam.f_82479_, pos.f_82480_ - cam.f_82480_, pos.f_82481_ - cam.f_82481_);
            pose.m_252781_(Axis.f_252436_.m_252977_(180f - s.yaw));
            // Before t0 the pieces stay together (estouro is clamped to 0) and the egg only swells
            // by up to 6%.
            float incha = u <= 0f ? 0.06f * Contas.pr(n, t0 - 2, t0) : 0f; // o ultimo suspiro do ovo
            pose.m_85841_(s.esc * (1f + incha), s.esc * (1f + incha), s.esc * (1f + incha));
            desenharOvo(m, Math.max(0f, u), quebrou, estagio, luzFim, pose, buffers);
            // desenharOvo skips the base once pieces fly, so it is drawn here for 10 ticks. Its
            // shrink multiplies on top of the egg scale.
            if (u > 0f && n - t0 < 10) {
                // O fundo encolhe ate sumir.
                float f = 1f - Contas.sobe(n, t0 + 2, t0 + 10);
                pose.m_85841_(f, f, f);
                MalhaDraw.desenhar(m.parte("fundo"), null, pose.m_85850_(),
                        buffers.m_6299_(RenderType.m_110458_(m.tex())),
                        0xFFFFFF, 1f, 0.25f, estagio * 0.25f, 15728880, true);
            }
            pose.m_85849_();
            return true;
        });
        return true;
    }

    // ================= A GOSMA =================

    /**
     * A gosma/pedaco/gota viva: balanca como gelatina, amassa ao pousar, estica no ar e rola conforme
     * anda no chao ({@link Memoria#rol}).
     */
    static boolean gosma(LinhagemCorpoEntity c, float parcial, PoseStack pose, MultiBufferSource buffers,
                         int luz, String nome) {
        LinhagemMalhas.Malha m = LinhagemMalhas.malha(nome);
        LinhagemMalhas.Parte pt = m == null ? null : m.parte("");
        // Needs the mesh, its unnamed part and its direction data; otherwise nothing is drawn.
        if (pt == null || m.direcao == null || longe(c)) return false;

        Memoria s = mem(c);
        float t = c.f_19797_ + parcial;
        float esc = c.escala();
        boolean reduzido = FightCamera.reducedMotion();
        // Interpolated position, so rolling follows the rendered motion between ticks.
        double x = c.f_19854_ + (c.m_20185_() - c.f_19854_) * parcial;
        double z = c.f_19856_ + (c.m_20189_() - c.f_19856_) * parcial;

        s.x = c.m_20185_(); s.y = c.m_20186_(); s.z = c.m_20189_();
        s.esc = esc; s.visto = FightClock.now();
        // Only an air-to-ground change counts as a landing. noChao starts true, so spawning on the
        // ground is not a landing.
        if (c.m_20096_() && !s.noChao) s.tPouso = t; // virada do ar pro chao
        s.noChao = c.m_20096_();

        // Rola conforme o deslocamento no plano do chao: andou pra X -> gira sobre o eixo Z (e
        // vice-versa). Parado nao gira.
        if (!Double.isNaN(s.ux) && s.noChao) {
            double dx = x - s.ux, dz = z - s.uz;
            double l = Math.sqrt(dx * dx + dz * dz);
            // Steps under 1e-4 are ignored as jitter and steps of 2 or more as jumps. Example: l
            // 0.5, raio 0.5, esc 1 rolls 1 radian. The axis (dz, 0, -dx)/l is unit and
            // perpendicular to the motion.
            if (l > 1.0E-4 && l < 2.0) {
                // angulo = distancia / raio
                s.rol.premul(new Quaternionf().rotationAxis(
                        (float) (l / (m.raio * esc)), (float) (dz / l), 0f, (float) (-dx / l)));
            }
        }
        s.ux = x; s.uz = z;

        // Deformacao: pouso = amassa; no ar = estica com a velocidade; balanca sempre.
        double vy = c.m_20186_() - c.f_19855_;
        double vel = Math.sqrt(Math.pow(c.m_20185_() - c.f_19854_, 2.0) + vy * vy
                + Math.pow(c.m_20189_() - c.f_19856_, 2.0));
        // In the air ach is negative, at most -0.35; a speed of 0.25 gives -0.2.
        float ach = s.noChao ? Contas.pouso(t, s.tPouso, 0.34f) : -Math.min(0.35f, (float) vel * 0.8f);
        // Reduced motion lowers only the base wobble; the landing spring term is added either way.
        float amp = (reduzido ? 0.05f : 0.12f)
                + (s.tPouso > -50f ? 0.25f * Math.max(0f, Contas.mola((t - s.tPouso) / 20f, 1.2f, 2.5f)) : 0f);
        float[] P = new float[pt.pos().length];
        Contas.gelatina(pt.pos(), m.direcao, m.raio, t / 20f, amp, ach, P);

        float meio = m.raio * 0.86f;
        pose.m_85836_();
        pose.m_85841_(esc, esc, esc);
        // The roll is applied after scaling, so the pivot is 0.86 of the mesh radius in model
        // units.
        pose.m_252880_(0f, meio, 0f); // gira em torno de um ponto a 0,86 do raio
        // A copy, so the pose never mutates the accumulated roll.
        pose.m_252781_(new Quaternionf(s.rol));
        pose.m_252880_(0f, -meio, 0f);
        MalhaDraw.desenhar(pt, P, pose.m_85850_(), buffers.m_6299_(RenderType.m_110458_(m.tex())),
                c.cor(), 1f, 1f, 0f, luz, true);
        pose.m_85849_();
        return true;
    }

    // ================= O POP (gosma de Buu) =================

    /**
     * Corpo descarregado no cliente: marca a memoria e, para a gosma perto da camera, solta um
     * <b>pop</b> (perto de um dono) ou um <b>respingo</b>, com som.
     */
    @SubscribeEvent
    public static void onSair(EntityLeaveLevelEvent event) {
        if (!event.getLevel().m_5776_() || !(event.getEntity() instanceof LinhagemCorpoEntity c)) return;
        Memoria s = MEM.get(c.m_19879_());
        float now = FightClock.now();
        // Esquece as memorias descarregadas ha mais de 40 ticks.
        MEM.values().removeIf(x -> !Float.isNaN(x.saiu) && now - x.saiu > 40f);
        if (s == null) return;
        // Marking the unload time lets estourarOvo still find this egg for 10 more ticks.
        s.saiu = now;
        String tipo = c.tipo();
        // Eggs are skipped here; their end is drawn by estourarOvo.
        if (tipo.equals("casulo") || longe(c)) return;

        // Sem donos marcados, toda gosma faz pop; senao so a que some a menos de 2,5 blocos de um dono vivo.
        boolean perto = DONOS_GOSMA.isEmpty();
        for (Entity d : DONOS_GOSMA) {
            // 6.25 is 2.5 blocks squared.
            if (d.m_6084_() && d.m_20182_().m_82557_(c.m_20182_()) < 6.25) perto = true;
        }
        Vec3 p = c.m_20182_().m_82520_(0.0, 0.2 * c.escala(), 0.0);
        int cor = c.cor();
        LinhagemObjetos.Obj o = LinhagemObjetos.criar("linhagem_gosma", perto ? "pop" : "respingo", now)
                .em(() -> p, null, false).esc(Math.max(0.4f, c.escala())).soltar();
        o.tinta = cor;
        // The massa type uses the massa_majin sound set; the others use their own type name.
        Sons.tocar(tipo.equals("massa") ? "massa_majin" : tipo,
                perto ? (tipo.equals("massa") ? "pop" : "voar") : "estourar", p);
    }
}
