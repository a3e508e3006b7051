/*
 * Registers sixteen client-side moment pieces under kind 'O' and implements them as subclasses of
 * one base class that tracks piece-relative time, end requests and the effect objects it spawns.
 * Callers feed a piece relative times through atualizar, named events through evento and end
 * requests through encerrar, poll acabou, and finally call remover. The base class converts
 * between relative and absolute time using the context's start. Effects are anchored by suppliers,
 * so they follow the moving entities. Four pieces also register a mesh draw callback that keeps
 * drawing until remover clears vivo. Some state is shared outside the pieces: the goo-owner set,
 * the hand-layer map, the barrier state and the RUNAS list.
 */
package com.dragonminez.champions.linhagem.client.momentos.objetos;

import com.dragonminez.champions.linhagem.client.momentos.LinhagemAncoras;
import com.dragonminez.champions.linhagem.client.momentos.LinhagemFabrica;
import com.dragonminez.champions.linhagem.client.momentos.LinhagemPecas;
import com.dragonminez.champions.linhagem.client.momentos.MomentoCtx;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Peças de objetos dos momentos: cada id registrado cria uma peça que dispara efeitos
 * ({@link LinhagemObjetos.Obj}), sons e, em algumas, desenho próprio de malha.
 */
public final class LinhagemObjetosPecas {

    private LinhagemObjetosPecas() {
    }

    /**
     * ArteCorpos is initialised before anything is registered. Each id is then mapped to a
     * duration and a factory. Six factories (massa_majin's shield, casulo_bio, runas_orbita,
     * diadema, esfera_hakai and doce) return null instead of a piece when the context reports
     * simple mode.
     */
    public static void init() {
        ArteCorpos.init();

        reg("ovo_namek", 60, Ovo::new);
        // The 'escudo' flag picks the shield, which is skipped in simple mode. Without the flag a
        // Massa is built, even in simple mode.
        reg("massa_majin", 110, c -> c.sim("escudo") ? (c.simples() ? null : new Escudo(c)) : new Massa(c));
        // Any 'respingo' key, whatever its value, turns a drop into a splash. Otherwise the owner
        // is marked as a goo body and the 'lanca' start sound plays.
        reg("gota", 120, c -> c.params().containsKey("respingo")
                ? new Respingo(c) : new CorpoEntidade(c, "gota", "lanca"));
        reg("pedaco", 120, c -> new CorpoEntidade(c, "pedaco", "salta"));

        reg("casulo_bio", 48, c -> c.simples() ? null : new Casulo(c));

        reg("barreira_hex", 400, Barreira::new);
        reg("estilhacos_hex", 16, EstilhacosHex::new);

        reg("espada_dabura", 160, Espada::new);

        reg("runas_orbita", 120, c -> c.simples() ? null : new Runas(c));
        reg("runa_explosao", 16, RunaExplosao::new);

        reg("diadema", 100, c -> c.simples() ? null : new Diadema(c));

        reg("esfera_hakai", 100, c -> c.simples() ? null : new Hakai(c));

        reg("doce", 100, c -> c.simples() ? null : new Doce(c));

        reg("portal_makai", 16, LinhagemObjetosPecas.Portal::new);

        reg("capa_peso", 56, LinhagemObjetosPecas.Capa::new);

        reg("estilhacos_pedra", 22, LinhagemObjetosPecas.EstilhacosPedra::new);
    }

    /**
     * Holds the same sixteen ids that init registers, in the same order, so keep both in step when
     * adding one.
     */
    public static final String[] IDS = {"ovo_namek", "massa_majin", "gota", "pedaco", "casulo_bio",
            "barreira_hex", "estilhacos_hex", "espada_dabura", "runas_orbita", "runa_explosao",
            "diadema", "esfera_hakai", "doce", "portal_makai", "capa_peso", "estilhacos_pedra"};

    private static void reg(String id, int dur, LinhagemFabrica f) {
        LinhagemPecas.registrar('O', id, dur, f);
    }

    // ================= helpers =================

    static float parcial() {
        // Partial-tick fraction of the current frame, taken from the client instance; the helpers
        // below use it to interpolate between the last two ticks.
        return Minecraft.m_91087_().m_91296_();
    }

    /** Ponto da âncora da entidade, interpolado pelo parcial do quadro. */
    static Vec3 ponto(Entity e, String n) {
        return LinhagemAncoras.ponto(e, n, parcial());
    }

    /** Pés da entidade (interpolados). */
    static Vec3 pes(Entity e) {
        // A null entity yields the origin, so callers can pass an absent owner or target.
        return e == null ? Vec3.f_82478_ : e.m_20318_(parcial());
    }

    /** Direção horizontal de q: o rumo do corpo se for LivingEntity; senão, a direção até o outro;
     *  senão, +Z. */
    static Vec3 rumo(Entity q, Entity outro) {
        if (q instanceof net.minecraft.world.entity.LivingEntity le) {
            // Interpolates the previous and current body yaw, then turns the degrees into a unit
            // vector: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
            double a = Math.toRadians(Mth.m_14189_(parcial(), le.f_20884_, le.f_20883_));
            return new Vec3(-Math.sin(a), 0.0, Math.cos(a));
        }
        if (q != null && outro != null) {
            // Drops the vertical part of the gap to the other entity. A squared length at or below
            // 1e-6, as when both stand on the same spot, falls through to +Z instead of
            // normalising a near-zero vector.
            Vec3 d = outro.m_20182_().m_82546_(q.m_20182_()).m_82542_(1.0, 0.0, 1.0);
            if (d.m_82556_() > 1.0E-6) return d.m_82541_();
        }
        return new Vec3(0.0, 0.0, 1.0);
    }

    /** Gira {@code pose} pro modelo olhar o rumo {@code dir} (yaw; pitch só quando {@code pitch}). */
    static void orientar(com.mojang.blaze3d.vertex.PoseStack pose, Vec3 dir, boolean pitch) {
        double h = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
        // The yaw about Y is 180 minus atan2(-x, z) in degrees: facing +Z gives 180 and facing -X
        // gives 90.
        pose.m_252781_(Axis.f_252436_.m_252977_(180f - (float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_))));
        // Pitch is applied after yaw, about X, as atan2(y, h), where h is the horizontal length; a
        // direction lying along the ground adds no tilt.
        if (pitch) pose.m_252781_(Axis.f_252529_.m_252977_((float) Math.toDegrees(Math.atan2(dir.f_82480_, h))));
    }

    /** Mistura de cores (a mesma da arte da barreira). */
    static int mix(int a, int b, float t) {
        return LinhagemBarreiraArte.mix(a, b, t);
    }

    // ================= Peça base =================

    abstract static class Peca implements com.dragonminez.champions.linhagem.client.momentos.LinhagemPeca {
        /**
         * Moment context; the start time, where to emit, owner, target, anchor point and
         * parameters all come from it.
         */
        final MomentoCtx c;
        /**
         * Effects spawned through fx; remover tears down each one listed here.
         */
        final List<LinhagemObjetos.Obj> objs = new ArrayList<>();
        /**
         * Piece-relative time from the last atualizar. Methods that run from evento, such as
         * estourar or juntar, stamp their end with this value rather than the event's time.
         */
        float t;
        /**
         * NaN means unset. pedidoFim is the first end request; tFim is when the piece itself
         * settled on ending, and when set it takes precedence in acabouDepois.
         */
        float tFim = Float.NaN, pedidoFim = Float.NaN;
        /**
         * Cleared by remover. Every draw callback checks it first and returns false once the piece
         * is gone.
         */
        boolean vivo = true;

        Peca(MomentoCtx c) {
            this.c = c;
        }

        /**
         * Converts relative time to absolute: with a start of 100, abs(8) is 108 and agora(108) is
         * 8 again.
         */
        float abs(float rel) {
            return c.tempoInicio() + rel;
        }

        float agora(float now) {
            return now - c.tempoInicio();
        }

        /**
         * The subject is the target only when onde is 'alvo' and a target exists; otherwise it is
         * the owner.
         */
        Entity quem() {
            return "alvo".equals(c.onde()) && c.alvo() != null ? c.alvo() : c.dono();
        }

        /**
         * Counterpart of quem: the owner when onde is 'alvo', otherwise the target, which may be
         * null. With onde 'alvo' and no target, both methods return the owner.
         */
        Entity outro() {
            return "alvo".equals(c.onde()) ? c.dono() : c.alvo();
        }

        /** Posição de emissão, conforme o "onde" do momento. */
        Vec3 emPos() {
            // 'ponto' uses the context point, or the owner's feet if there is none. 'mao' uses the
            // owner's right-hand anchor. Any other value uses the feet of quem.
            return switch (c.onde()) {
                case "ponto" -> c.ponto() != null ? c.ponto() : pes(c.dono());
                case "mao" -> ponto(c.dono(), "mao_d");
                default -> pes(quem());
            };
        }

        LinhagemObjetos.Obj fx(String set, String anim, float rel, java.util.function.Supplier<Vec3> lugar) {
            // The start is converted to absolute time and the position supplier attached. The
            // effect is kept in objs so removal reaches it, and it is returned for chained setup.
            LinhagemObjetos.Obj o = LinhagemObjetos.criar(set, anim, abs(rel));
            o.lugar = lugar;
            objs.add(o);
            return o;
        }

        void som(String peca, String ev, Vec3 p) {
            Sons.tocar(peca, ev, p);
        }

        @Override
        public void atualizar(float t) {
            this.t = t;
        }

        @Override
        public void encerrar(float t) {
            // Only the first end request is kept, so a repeated encerrar cannot push the end
            // further out.
            if (Float.isNaN(pedidoFim)) pedidoFim = t;
        }

        boolean acabouDepois(float saida) {
            // tFim wins over pedidoFim; with neither set this stays false. Example: pedidoFim 30
            // and saida 18 make it true from t 48.
            float f = !Float.isNaN(tFim) ? tFim : pedidoFim;
            return !Float.isNaN(f) && t >= f + saida;
        }

        @Override
        public void remover() {
            // The flag is cleared first, so draw callbacks stop, and then each spawned effect is
            // removed.
            vivo = false;
            objs.forEach(LinhagemObjetos.Obj::remover);
        }
    }

    // ================= Ovo namekiano =================

    static final class Ovo extends Peca {
        boolean estourou;

        Ovo(MomentoCtx c) {
            super(c);
            Entity d = c.dono();
            // The forming effect tracks the owner's feet through the supplier rather than staying
            // at a fixed spot.
            fx("linhagem_corpos_luz", "ovo_forma", 0f, () -> pes(d)).soltar();
            som("ovo_namek", "forma", pes(d));
        }

        @Override
        public void atualizar(float t) {
            super.atualizar(t);
            // Bursts by itself 2 ticks after an end request if no event has done it already. With
            // a request at 40, the egg bursts from t 42 and acabou turns true at 60.
            if (!Float.isNaN(pedidoFim) && !estourou && t >= pedidoFim + 2f) estourar(false);
        }

        @Override
        public void evento(String nome, java.util.Map<String, Object> p, float t) {
            // 'estourar' and 'abrir' give the plain burst and 'quebrar' the broken one; any other
            // name is ignored.
            if (nome.equals("estourar") || nome.equals("abrir")) estourar(false);
            else if (nome.equals("quebrar")) estourar(true);
        }

        void estourar(boolean quebrou) {
            if (estourou) return;
            estourou = true;
            // The end is stamped with the last updated time, not the time passed to evento.
            tFim = t;
            ArteCorpos.estourarOvo(c.dono(), quebrou);
        }

        @Override
        public boolean acabou() {
            return acabouDepois(18f);
        }
    }

    // ================= Corpo de gosma da entidade =================

    /** Marca o dono como corpo de gosma enquanto a peça vive. */
    static class CorpoEntidade extends Peca {
        CorpoEntidade(MomentoCtx c, String peca, String somInicio) {
            super(c);
            // The owner stays in ArteCorpos.DONOS_GOSMA from construction until remover; a null
            // owner is not added.
            if (c.dono() != null) ArteCorpos.DONOS_GOSMA.add(c.dono());
            som(peca, somInicio, pes(c.dono()));
        }

        @Override
        public void evento(String nome, java.util.Map<String, Object> p, float t) {
            // Plays the 'pedaco' bite sound for every subclass that keeps this handler. It plays
            // at the target's feet, or at the owner's feet when there is no target.
            if (nome.equals("morder")) som("pedaco", "morder", pes(c.alvo() != null ? c.alvo() : c.dono()));
        }

        @Override
        public boolean acabou() {
            // This class never sets tFim, so only the end request counts here.
            return acabouDepois(14f);
        }

        @Override
        public void remover() {
            super.remover();
            ArteCorpos.DONOS_GOSMA.remove(c.dono());
        }
    }

    // ================= Massa majin =================

    static final class Massa extends CorpoEntidade {
        final boolean primeira;
        boolean juntou;

        Massa(MomentoCtx c) {
            // Only copy 0 (parameter 'i', default 0) plays the split sound; the other copies pass
            // 'nada'.
            super(c, "massa_majin", c.num("i", 0) == 0 ? "divide" : "nada");
            primeira = c.num("i", 0) == 0;
        }

        @Override
        public void atualizar(float t) {
            super.atualizar(t);
            // Joins by itself 2 ticks after an end request if no 'juntar' or 'voltar' event came
            // first.
            if (!Float.isNaN(pedidoFim) && !juntou && t >= pedidoFim + 2f) juntar();
        }

        @Override
        public void evento(String nome, java.util.Map<String, Object> p, float t) {
            // Replaces the parent handler entirely, so 'morder' plays no sound here. 'estourar'
            // only stamps tFim with the event time, which ends the piece 18 ticks later without
            // the join effects.
            if (nome.equals("juntar") || nome.equals("voltar")) juntar();
            else if (nome.equals("estourar")) tFim = t;
        }

        void juntar() {
            if (juntou) return;
            juntou = true;
            // tFim is set for every copy, so all copies end 18 ticks after joining even though
            // only the first one shows it.
            tFim = t;
            if (!primeira) return; // só a primeira massa mostra a junção
            // The position is captured once, so the join effects stay where the owner stood at
            // that moment.
            Vec3 p = pes(c.dono());
            fx("linhagem_corpos_luz", "massa_junta", t, () -> p).soltar();
            // The goo tint comes from the 'cor' parameter, falling back to the context colour.
            fx("linhagem_gosma", "junta", t, () -> p).soltar().tinta = c.corParam("cor", c.cor());
            som("massa_majin", "juntar", p);
        }

        @Override
        public boolean acabou() {
            return acabouDepois(18f);
        }
    }

    /** Respingo de gosma na mão ou no peito, no tamanho pedido por "respingo". */
    static final class Respingo extends Peca {
        Respingo(MomentoCtx c) {
            super(c);
            // With onde 'mao' the splash sits at the right hand, and quem is then the owner; any
            // other value puts it at the chest.
            boolean mao = "mao".equals(c.onde());
            Entity q = quem();
            // The scale is 0.55 plus 0.1 per 'respingo' unit: the default 3 gives 0.85 and 5 gives
            // 1.05.
            fx("linhagem_gosma", "respingo", 0f,
                    () -> mao ? ponto(q, "mao_d") : ponto(q, "peito"))
                    .esc(0.55f + 0.1f * (float) c.num("respingo", 3)).soltar().tinta = c.corParam("cor", c.cor());
        }

        @Override
        public boolean acabou() {
            // Ends 12 ticks after the start, whatever end requests arrive.
            return t >= 12f;
        }
    }

    // ================= Escudo de gosma =================

    /** Calota de gosma à frente do peito, voltada pro outro, com tremor de gelatina. */
    static final class Escudo extends Peca {
        Escudo(MomentoCtx c) {
            super(c);
            LinhagemMalhas.Malha m = LinhagemMalhas.malha("massa_majin");
            // The lifetime is '_dur' when positive, otherwise 20 ticks; acabou repeats this same
            // computation.
            float dur = (float) (c.num("_dur", 0) > 0 ? c.num("_dur", 0) : 20);
            int cor = c.corParam("cor", c.cor());
            Entity q = quem();
            Entity o = outro();
            // Re-evaluated on each call: the chest anchor, moved 0.55 along the current heading
            // toward the other entity, then 0.45 down.
            Supplier<Vec3> lugar = () -> ponto(q, "peito")
                    .m_82549_(rumo(q, o).m_82490_(0.55)).m_82520_(0, -0.45, 0);
            // The pop is scheduled 4 ticks before the lifetime ends and is spawned even when the
            // mesh is missing.
            fx("linhagem_gosma", "pop", dur - 4f, lugar).soltar().tinta = cor;
            LinhagemMalhas.Parte pt = m == null ? null : m.parte("");
            // Without the mesh part or its direction data, only the pop effect appears.
            if (pt == null || m.direcao == null) return;
            // Scratch array reused every frame as the output of Contas.gelatina, sized to the
            // part's position array; the draw call takes it in place of the stored positions.
            float[] P = new float[pt.pos().length];
            LinhagemObjetos.desenho((pose, cam, buf, now, parcial, solida) -> {
                // Once the piece is removed the callback returns false. Outside the solid pass, or
                // outside the window from 0 to dur, it returns true without drawing.
                if (!vivo) return false;
                float tr = agora(now);
                if (!solida || tr < 0f || tr > dur) return true;
                Vec3 p = lugar.get();
                // cresce em 4 ticks e encolhe 2 ticks antes do pop
                float s = Contas.sobra(tr, 0f, 4f) * (1f - Contas.sobe(tr, dur - 4f, dur - 2f));
                Contas.gelatina(pt.pos(), m.direcao, m.raio, tr / 20f, 0.18f, Contas.pouso(tr, 2f, 0.2f), P);
                pose.m_85836_();
                pose.m_85837_(p.f_82479_ - cam.f_82479_, p.f_82480_ - cam.f_82480_, p.f_82481_ - cam.f_82481_);
                orientar(pose, rumo(q, o), false);
                // Flattened to a shallow cap, with depth 0.38 against width 1.15 and height 1.25.
                // The added 0.001 keeps each axis non-zero when s is 0.
                pose.m_85841_(1.15f * s + 0.001f, 1.25f * s + 0.001f, 0.38f * s + 0.001f);
                // Light is sampled at the block containing the shield's position, so the shield
                // follows the world light there.
                MalhaDraw.desenhar(pt, P, pose.m_85850_(), buf.m_6299_(RenderType.m_110458_(m.tex())), cor,
                        1f, 1f, 0f,
                        LevelRenderer.m_109541_(Minecraft.m_91087_().f_91073_, BlockPos.m_274446_(p)), true);
                pose.m_85849_();
                return true;
            });
        }

        @Override
        public boolean acabou() {
            // Ends at the lifetime or 4 ticks after an end request, whichever comes first.
            return t >= (c.num("_dur", 0) > 0 ? c.num("_dur", 0) : 20) || acabouDepois(4f);
        }
    }

    // ================= Casulo bio =================

    /**
     * Casulo de painéis (pétalas e asas) que fecha em volta de quem, pulsa durante a incubação e,
     * em "abrir"/"estourar" (ou após o pedido de fim), abre segundo as chaves de animação da malha.
     */
    static final class Casulo extends Peca {
        /**
         * Closing time in ticks: at least 2, default 8. Closing progress and the earliest opening
         * time are both measured against it.
         */
        final float fecha;
        /**
         * Relative time at which the opening started; NaN while the cocoon is still closed.
         */
        float tAbre = Float.NaN;

        Casulo(MomentoCtx c) {
            super(c);
            fecha = Math.max(2f, (float) c.num("fecha", 8));
            LinhagemMalhas.Malha m = LinhagemMalhas.malha("casulo_bio");
            Entity q = quem();
            Entity o = outro();

            // The closing flash starts at 60% of fecha, which is 4.8 ticks with the default.
            fx("linhagem_corpos_luz", "casulo_fecha", fecha * 0.6f, () -> pes(q)).soltar();
            som("casulo_bio", "fecha", pes(q));
            if (m == null) return;

            LinhagemObjetos.desenho((pose, cam, buf, now, parcial, solida) -> {
                if (!vivo) return false;
                float tr = agora(now);
                if (!solida || tr < 0f) return true;
                Vec3 p = pes(q);
                // Closing progress from 0 to 1; with fecha 8, tr 4 gives 0.5.
                float f = Math.min(1f, tr / fecha);
                // Ticks since the opening, or -1 while closed. A value of 0 or more switches the
                // panel keys from closing to opening below.
                float u = Float.isNaN(tAbre) ? -1f : tr - tAbre;
                // respiração leve (parada no modo reduzido)
                float resp = 1f + (c.reduzido() ? 0f : 0.012f * (float) Math.sin(tr * 0.35));
                // brilho: pulso lento, reforçado ao fechar e na abertura
                float em = (0.6f + 0.5f * Math.max(0f, (float) Math.sin(tr * 0.32)))
                        * (1f + 2.5f * Contas
                        .pulso(tr, fecha * 0.5f, fecha + 3f))
                        + (u >= 0f ? 2.5f * Contas
                        .pulso(u, 0f, 6f) : 0f);

                pose.m_85836_();
                pose.m_85837_(p.f_82479_ - cam.f_82479_, p.f_82480_ - cam.f_82480_, p.f_82481_ - cam.f_82481_);
                orientar(pose, rumo(q, o), false);
                // Only the height follows the closing keys; the breathing factor scales all three
                // axes.
                pose.m_85841_(resp, Contas
                        .amostraChaves(m.anim.get("fecha.escalaY"), f) * resp, resp);

                com.mojang.blaze3d.vertex.VertexConsumer alb = buf.m_6299_(net.minecraft.client.renderer.RenderType.m_110458_(m.tex()));
                for (int k = 0; k < m.paineis.length; k++) {
                    LinhagemMalhas.Painel pn = m.paineis[k];
                    boolean pet = pn.tipo().equals("petala");
                    float ang = Contas
                            .amostraChaves(m.anim.get(pet ? "fecha.petala" : "fecha.asa"), f);
                    float afunda = 0f, sc = 1f, ergue = 0f;
                    // Once open, the opening keys replace the closing angle and add a scale.
                    // Petals also get a sink and wings a lift, all sampled by ticks since the
                    // opening.
                    if (u >= 0f) {
                        ang = Contas
                                .amostraChaves(m.anim.get(pet ? "abre.petala" : "abre.asa"), u);
                        sc = Contas
                                .amostraChaves(m.anim.get(pet ? "abre.petalaEscala" : "abre.asaEscala"), u);
                        if (pet) {
                            afunda = Contas
                                    .amostraChaves(m.anim.get("abre.petalaAfunda"), u);
                        } else {
                            ergue = Contas
                                    .amostraChaves(m.anim.get("abre.asaErgue"), u);
                        }
                    }
                    float[] d = pn.ponto();
                    float[] e = pn.eixo();
                    pose.m_85836_();
                    // Moves to the panel's pivot, transforms, and moves back further down, so the
                    // rotation and scale happen around the pivot instead of the mesh origin.
                    pose.m_252880_(d[0], d[1] + afunda, d[2]);
                    // Petals turn about their own axis.
                    if (pet) pose.m_252781_(new Quaternionf().rotationAxis((float) Math.toRadians(-ang), e[0], e[1], e[2]));
                    else {
                        // Wings yaw by the angle times their side sign, so left and right mirror
                        // each other, then tilt by the lift.
                        pose.m_252781_(Axis.f_252436_.m_252977_(-ang * pn.lado()));
                        pose.m_252781_(Axis.f_252529_.m_252977_(-ergue));
                    }
                    // The floor keeps a zero scale key from collapsing the pose.
                    float s = Math.max(0.001f, sc);
                    pose.m_85841_(s, s, s);
                    pose.m_252880_(-d[0], -d[1], -d[2]);
                    // painel base + camada de luz por cima
                    LinhagemMalhas.Parte pt = m.parte("painel_" + k);
                    // Drawn in white at full brightness (0x00F000F0), ignoring world light.
                    MalhaDraw.desenhar(pt, null, pose.m_85850_(), alb, 0xFFFFFF, 1f, 1f, 0f, 0x00F000F0, true);
                    // The glow alpha is em times 0.45, capped at 1. This layer is skipped when the
                    // mesh has no glow texture.
                    if (m.texLuz() != null) MalhaDraw.desenhar(pt, null, pose.m_85850_(), buf.m_6299_(net.minecraft.client.renderer.RenderType.m_110488_(m.texLuz())),
                            0xFFFFFF, Math.min(1f, em * 0.45f), 1f, 0f, 0x00F000F0, false);
                    // The albedo consumer is requested again because a different render type was
                    // requested in between.
                    alb = buf.m_6299_(net.minecraft.client.renderer.RenderType.m_110458_(m.tex()));
                    pose.m_85849_();
                }
                pose.m_85849_();
                return true;
            });
        }

        @Override
        public void atualizar(float t) {
            super.atualizar(t);
            // Opens by itself 1 tick after an end request.
            if (!Float.isNaN(pedidoFim) && Float.isNaN(tAbre) && t >= pedidoFim + 1f) abrir(t);
        }

        @Override
        public void evento(String nome, java.util.Map<String, Object> p, float t) {
            if (nome.equals("abrir") || nome.equals("estourar")) abrir(t);
        }

        void abrir(float t) {
            if (!Float.isNaN(tAbre)) return;
            // The opening never starts before closing finishes: with fecha 8, an event at t 3
            // opens at 8 and one at t 12 opens at 12.
            tAbre = Math.max(t, fecha);
            tFim = tAbre;
            Entity q = quem();
            Entity o = outro();
            // The opening flash faces the current heading toward the other entity.
            LinhagemObjetos.Obj at = fx("linhagem_corpos_luz", "casulo_abre", tAbre, () -> pes(q)).soltar();
            at.dir = () -> rumo(q, o);
            som("casulo_bio", "abrir", pes(q));
        }

        @Override
        public boolean acabou() {
            LinhagemMalhas.Malha m = LinhagemMalhas.malha("casulo_bio");
            // Ends at tAbre plus the mesh's opening length (22 if the mesh is missing), plus 2
            // ticks.
            return acabouDepois((m == null ? 22f : m.abreDur) + 2f);
        }
    }

    // ================= Barreira hexagonal =================

    /**
     * Barreira do dono. Eventos: "perfeita" (parry), "rachar", "impacto" (tremor na direção do
     * alvo) e "quebrar" (encerra).
     */
    static final class Barreira extends Peca {
        Barreira(MomentoCtx c) {
            super(c);
            som("barreira_hex", "ergue", pes(c.dono()));
        }

        @Override
        public void evento(String nome, java.util.Map<String, Object> p, float t) {
            // The barrier state belongs to LinhagemBarreiraArte and is looked up by owner. Each
            // event works on that state, and the times handed to it are absolute.
            BarreiraEstado s = LinhagemBarreiraArte.doDono(c.dono());
            float now = abs(t);
            switch (nome) {
                // parry: clarão na borda da barreira voltada pro alvo
                case "perfeita" -> {
                    if (s == null) return;
                    s.perfeita(now);
                    Vec3 centro = new Vec3(s.x, s.y, s.z);
                    // The flash direction runs from the barrier centre to the target's chest;
                    // without a target it follows the owner's heading.
                    Vec3 d = c.alvo() != null ? ponto(c.alvo(), "peito").m_82546_(centro).m_82541_()
                            : rumo(c.dono(), null);
                    Vec3 lugar = centro.m_82549_(d.m_82490_(s.raio * 0.98));
                    // Placed just inside the rim at 0.98 of the radius. It is scaled with the
                    // radius, so a radius of 2.4 gives 1, and faces the reversed direction, back
                    // toward the centre.
                    fx("linhagem_hex", "perfeita", t, () -> lugar)
                            .esc(s.raio / 2.4f).soltar().dir = d::m_82548_;
                    som("barreira_hex", "perfeita", lugar);
                }
                case "impacto" -> {
                    if (s == null) return;
                    // The impact direction uses the target's position, not its chest, relative to
                    // the centre; it is +Z when there is no target.
                    Vec3 d = c.alvo() != null ? c.alvo().m_20182_().m_82492_(s.x, s.y, s.z).m_82541_()
                            : new Vec3(0, 0, 1);
                    s.impacto(now, (float) d.f_82479_, (float) d.f_82480_, (float) d.f_82481_);
                }
                case "rachar" -> {
                    if (s != null) s.rachar(0.55f);
                }
                // Ends this piece 6 ticks later; the barrier state is not touched here.
                case "quebrar" -> tFim = t;
                default -> {
                }
            }
            // Prunes on every event except where a missing state makes 'perfeita' or 'impacto'
            // return early, which skips this call.
            LinhagemBarreiraArte.podar(abs(t));
        }

        @Override
        public boolean acabou() {
            return acabouDepois(6f);
        }
    }

    /** Estilhaços de hexágonos: pequenos no peito, ou a barreira do dono inteira. */
    static final class EstilhacosHex extends Peca {
        EstilhacosHex(MomentoCtx c) {
            super(c);
            // The radius defaults to 1.4. Below 2 it gives a chest-sized burst, scaled by radius /
            // 1.3 (about 1.08 with the default). From 2 up it shatters a whole barrier.
            float raio = (float) c.num("raio", 1.4);
            Entity q = quem();
            java.util.function.Supplier<Vec3> lugar = () -> ponto(q, "peito").m_82520_(0, -0.25, 0);
            if (raio < 2f) {
                // raio pequeno: só o efeito de estilhaço no peito
                fx("linhagem_hex", "estilhaca", 0f, lugar).esc(raio / 1.3f).soltar();
                som("estilhacos_hex", "quebra", lugar.get());
                return;
            }
            // raio grande: estilhaça a barreira do dono (ou uma no peito, se não houver)
            BarreiraEstado s = LinhagemBarreiraArte.doDono(q);
            // The barrier of quem sets the centre and radius; without one, the chest spot and the
            // requested radius are used. The crack value is at least 0.6, and exactly 0.6 when
            // there is no barrier.
            Vec3 centro = s != null ? new Vec3(s.x, s.y, s.z) : lugar.get();
            LinhagemBarreiraArte.estilhacar(
                    centro, s != null ? s.raio : raio, Math.max(0.6f, s != null ? s.rach() : 0f));
        }

        @Override
        public boolean acabou() {
            return t >= 16f;
        }
    }

    // ================= Espada =================

    /**
     * Espada na mão do dono: surge, segura, "cortar" (corte + arco de luz) e desfaz após o pedido
     * de fim.
     */
    static final class Espada extends Peca {
        final LinhagemObjetos.Obj solida;
        final LinhagemObjetos.Obj luz;
        float tCorte = Float.NaN;
        final int id;

        Espada(MomentoCtx c) {
            super(c);
            // The owner's entity id, or -1 without an owner, is the key into LinhagemMaoLayer.MAO.
            id = c.dono() == null ? -1 : c.dono().m_19879_();
            // Created with solta rather than fx, so neither object is in objs and Peca.remover
            // does not remove them; they are published through MAO instead.
            solida = LinhagemObjetos.solta("linhagem_espada", "surge", abs(0f));
            luz = LinhagemObjetos.solta("linhagem_espada_luz", "surge", abs(0f));
            LinhagemMaoLayer.MAO
                    .put(id, new LinhagemObjetos.Obj[]{solida, luz});
            som("espada_dabura", "surge", ponto(c.dono(), "mao_d"));
        }

        @Override
        public void atualizar(float t) {
            super.atualizar(t);
            if (!Float.isNaN(pedidoFim) && Float.isNaN(tFim)) {
                if (t >= pedidoFim + 2f) fim(t);
            }
            // fora do corte, volta a "segura"
            boolean emCorte = !Float.isNaN(tCorte) && t >= tCorte && t < tCorte + 8f;
            // Returns both objects to the looping hold after the 8-tick appearance and after each
            // cut. The hold's clock is anchored at relative tick 8 each time.
            if (Float.isNaN(tFim) && t >= 8f && !emCorte && !"segura".equals(solida.anim)) {
                solida.trocar("segura", abs(8f), true);
                luz.trocar("segura", abs(8f), true);
            }
        }

        @Override
        public void evento(String nome, java.util.Map<String, Object> p, float t) {
            if (nome.equals("cortar") && Float.isNaN(tFim)) {
                // A cut cannot start before tick 8, so it never interrupts the appearance.
                tCorte = Math.max(t, 8f);
                solida.trocar("corte", abs(tCorte), false);
                luz.trocar("corte", abs(tCorte), false);
                Entity d = c.dono();
                Entity a = c.alvo();
                // The light arc starts one tick after the cut, at the chest, and faces the owner's
                // heading toward the target.
                LinhagemObjetos.Obj arco = fx("linhagem_espada_luz", "arco", tCorte + 1f,
                        () -> ponto(d, "peito")).soltar();
                arco.dir = () -> rumo(d, a);
                arco.pitch = false; // plano horizontal
                som("espada_dabura", "cortar", ponto(d, "peito"));
                return;
            }
        }

        /**
         * Example: cut at 20 and end request at 22. fim then runs at 24 and sets tFim to max(24,
         * 26) = 26, and the piece ends at 38.
         */
        void fim(float t) {
            if (!Float.isNaN(tFim)) return;
            // não desfaz antes do corte terminar
            tFim = Math.max(t, Float.isNaN(tCorte) ? t : tCorte + 6f);
            solida.trocar("desfaz", abs(tFim), false);
            luz.trocar("desfaz", abs(tFim), false);
            som("espada_dabura", "desfaz", ponto(c.dono(), "mao_d"));
        }

        @Override
        public boolean acabou() {
            // Only fim ends the sword; an end request counts only through the 2-tick check in
            // atualizar.
            return !Float.isNaN(tFim) && t >= tFim + 12f;
        }

        @Override
        public void remover() {
            super.remover();
            LinhagemObjetos.Obj[] o = LinhagemMaoLayer.MAO.get(id);
            // The MAO entry is removed only if it still holds this sword's objects, so a newer
            // sword on the same entity keeps its entry.
            if (o != null && o[0] == solida)
                LinhagemMaoLayer.MAO.remove(id);
        }
    }

    // ================= Runas =================

    /**
     * Anel de runas (1 a 4) orbitando a cabeça, ou abaixo do peito na leitura "casca". O evento
     * "nivel" troca a contagem; a {@link RunaExplosao} esconde o anel.
     */
    static final java.util.List<Runas> RUNAS = new java.util.ArrayList<>();

    /**
     * Each live ring is listed in RUNAS from construction until remover; that list is how
     * RunaExplosao finds the rings on an entity.
     */
    static final class Runas extends Peca {
        /**
         * 'casca' moves the ring below the chest and scales it by 1.9.
         */
        final boolean casca;
        final LinhagemObjetos.Obj orb;
        int n; // quantidade de runas (1..4)
        float oculta = Float.NaN; // instante relativo em que a explosão esconde o anel

        Runas(MomentoCtx c) {
            super(c);
            casca = c.sim("casca");
            // The count comes from 'n', else from 'contagem', else defaults to 1; it is clamped,
            // then rounded, so 2.6 gives 3 and 7 gives 4.
            n = Math.round(Contas.clamp(
                    (float) c.num("n", c.num("contagem", 1)), 1f, 4f));
            Entity q = quem();
            Entity o = outro();
            // A looping ring whose position is read through lugar on each call, so it follows the
            // anchor.
            orb = fx("linhagem_marcas_luz", "runas_" + n, 0f, this::lugar).laco();
            orb.dir = () -> rumo(q, o);
            orb.pitch = false; // plano horizontal
            RUNAS.add(this);
        }

        /** Âncora do anel: abaixo do peito na leitura casca; cabeça no normal. */
        Vec3 lugar() {
            return casca ? ponto(quem(), "peito").m_82520_(0, -0.12, 0) : ponto(quem(), "cabeca");
        }

        @Override
        public void atualizar(float t) {
            super.atualizar(t);
            // entra em 5 ticks; sai em 6 após o pedido de fim; some em 3 após a explosão
            float ent = Contas.sobra(t, 0f, 5f);
            float sai = Float.isNaN(pedidoFim) ? 1f
                    : 1f - Contas.sobe(t, pedidoFim, pedidoFim + 6f);
            float oc = Float.isNaN(oculta) ? 1f
                    : 1f - Contas.sobe(t, oculta, oculta + 3f);
            // The 0.001 floor keeps the scale non-zero: a hidden casca ring drops from 1.9 to
            // 0.0019 instead of 0.
            orb.escala = (casca ? 1.9f : 1f) * Math.max(0.001f, ent * sai * oc);
        }

        @Override
        public void evento(String nome, java.util.Map<String, Object> p, float t) {
            if (!nome.equals("nivel")) return;
            // contagem absoluta (1..4); abaixo de 4 o anel volta a aparecer
            Object v = p.get("contagem") != null ? p.get("contagem") : p.get("n");
            int k = Math.round(Contas.clamp(
                    v instanceof Number nm ? nm.floatValue() : n, 1f, 4f));
            // A count below 4 clears a pending hide even when the count itself is unchanged.
            if (!Float.isNaN(oculta) && k < 4) oculta = Float.NaN;
            if (k == n) return;
            n = k;
            // The looping animation is renamed in place rather than restarted through trocar.
            orb.anim = "runas_" + n;
            fx("linhagem_marcas_luz", "runa_ganha", t, this::lugar).esc(casca ? 1.9f : 1f).soltar();
            som("runas_orbita", "nivel", lugar());
        }

        @Override
        public boolean acabou() {
            return acabouDepois(6f);
        }

        @Override
        public void remover() {
            super.remover();
            RUNAS.remove(this);
        }
    }

    /** Explosão das runas na cabeça de quem; esconde os anéis de runas da mesma entidade. */
    static final class RunaExplosao extends Peca {
        RunaExplosao(MomentoCtx c) {
            super(c);
            // Rings are matched to the exploding entity by identity with quem. Example: a ring
            // started at 100 and an explosion at 130 give oculta = 30 in the ring's time, so it
            // fades over its ticks 30 to 33.
            Entity q = quem();
            // converte o início desta peça pro tempo relativo de cada anel
            for (Runas r : RUNAS)
                if (r.quem() == q) r.oculta = c.tempoInicio() - r.c.tempoInicio();
            fx("linhagem_marcas_luz", "runa_explosao", 0f, () -> ponto(q, "cabeca")).soltar();
            som("runa_explosao", "explode", ponto(q, "cabeca"));
        }

        @Override
        public boolean acabou() {
            return t >= 16f;
        }
    }

    // ================= Diadema =================

    /** Diadema na cabeça: corpo e luz surgem, pairam em laço e somem após o pedido de fim. */
    static final class Diadema extends Peca {
        final LinhagemObjetos.Obj corpo;
        final LinhagemObjetos.Obj luz;

        Diadema(MomentoCtx c) {
            super(c);
            Entity q = quem();
            Entity o = outro();
            java.util.function.Supplier<Vec3> lugar = () -> ponto(q, "cabeca");
            java.util.function.Supplier<Vec3> dir = () -> rumo(q, o);
            // Both objects are placed at the head and face the heading toward the other entity.
            corpo = fx("linhagem_diadema", "surge", 0f, lugar).em(lugar, dir, false);
            luz = fx("linhagem_marcas_luz", "diadema_surge", 0f, lugar).em(lugar, dir, false);
            som("diadema", "surge", lugar.get());
        }

        @Override
        public void atualizar(float t) {
            super.atualizar(t);
            // depois do surge, entra no laço
            if (Float.isNaN(pedidoFim) && t >= 8f && "surge".equals(corpo.anim)) {
                // Switches to the loop after the 8-tick appearance, but only while no end has been
                // requested; the loop's clock starts at relative tick 8.
                corpo.trocar("paira", abs(8f), true);
                luz.trocar("diadema_luz", abs(8f), true);
            }
            if (!Float.isNaN(pedidoFim) && Float.isNaN(tFim)) {
                // The end takes effect on the first update after the request: the body plays its
                // vanish and the light is cut off 4 ticks later.
                tFim = pedidoFim;
                corpo.trocar("some", abs(tFim), false);
                luz.ate = abs(tFim + 4f);
            }
        }

        @Override
        public boolean acabou() {
            return acabouDepois(7f);
        }
    }

    // ================= Esfera de Hakai =================

    /**
     * Esfera acima da cabeça: núcleo sólido e casca aditiva com brilho de borda. "quebrar",
     * "estourar" ou o pedido de fim a desfazem.
     */
    static final class Hakai extends Peca {
        final LinhagemObjetos.Obj luz;

        Hakai(MomentoCtx c) {
            super(c);
            Entity q = quem();
            Entity o = outro();
            java.util.function.Supplier<Vec3> lugar = () -> ponto(q, "cabeca");
            luz = fx("linhagem_marcas_luz", "hakai_surge", 0f, lugar)
                    .em(lugar, () -> rumo(q, o), false);
            som("esfera_hakai", "surge", lugar.get());
            LinhagemMalhas.Malha m = LinhagemMalhas.malha("esfera_hakai");
            if (m == null) return;
            // a cor do parâmetro, clareada, tinge a casca
            int casca = mix(c.corParam("cor", 0x9A6BFF), 0xFFFFFF, 0.25f);
            LinhagemObjetos.desenho((pose, cam, buf, now, parcial, solida) -> {
                if (!vivo) return false;
                float tr = agora(now);
                if (!solida || tr < 0f) return true;
                Vec3 v = lugar.get();
                // A fade from 0 to 1 over the 4 ticks after tFim; it is 0 before tFim.
                float u = Float.isNaN(tFim) ? 0f
                        : Contas.sobe(tr, tFim, tFim + 4f);
                // escala: entra em 5 ticks, some em 4 após o fim, com leve oscilação
                float e = 0.17f * Contas
                        .sobra(tr, 0f, 5f, 2f) * (1f - u)
                        * (1f + 0.05f * (float) Math.sin(tr * 0.6));
                // Drawing is skipped once the sphere has shrunk to nothing. The sphere sits 0.7875
                // above the head anchor and sinks to a tenth of that, about 0.079, as the fade
                // completes.
                if (e < 0.0005f) return true;
                // acima da cabeça, descendo no fim; flutua fora do modo reduzido
                Vec3 p = v.m_82520_(0, 0.7875 * (1.0 - 0.9 * u)
                        + (c.reduzido() ? 0.0 : 0.02 * Math.sin(tr * 0.25)), 0);
                // A fixed tilt of 0.4 rad about X, then a spin of 0.09 rad per tick about Y.
                Quaternionf q2 = new Quaternionf().rotationX(0.4f).rotateY(tr * 0.09f);
                // câmera no espaço local da malha, pro brilho de borda da casca
                org.joml.Vector3f cl = new Quaternionf(q2).conjugate().transform(new org.joml.Vector3f(
                        (float) (cam.f_82479_ - p.f_82479_), (float) (cam.f_82480_ - p.f_82480_),
                        (float) (cam.f_82481_ - p.f_82481_))).div(e);
                // The glow strength swings by 0.25 either way and gets an extra pulse over the
                // first 5 ticks.
                float forca = 1f + 0.25f * (float) Math.sin(tr * 0.4)
                        + 1.5f * Contas.pulso(tr, 0, 5);
                pose.m_85836_();
                pose.m_85837_(p.f_82479_ - cam.f_82479_, p.f_82480_ - cam.f_82480_, p.f_82481_ - cam.f_82481_);
                pose.m_252781_(q2);
                pose.m_85841_(e, e, e);
                // The core is drawn in a fixed dark colour at full brightness.
                LinhagemMalhas.Parte nuc = m.parte("nucleo");
                LinhagemMalhas.Parte cs = m.parte("casca");
                MalhaDraw.desenhar(nuc, null, pose.m_85850_(),
                        buf.m_6299_(net.minecraft.client.renderer.RenderType.m_110458_(m.tex())),
                        0x2A0D52, 1f, 1f, 0f, 0x00F000F0, true);
                // The shell's position and normal arrays, which the colour function reads three
                // floats per vertex, by index.
                float[] P = cs.pos();
                float[] N = cs.nor();
                // casca: cor por vértice, mais forte onde a superfície fica de lado pra câmera
                MalhaDraw.desenhar(cs, null, pose.m_85850_(),
                        buf.m_6299_(net.minecraft.client.renderer.RenderType.m_110488_(m.tex())),
                        i -> {
                            float vx = cl.x - P[i * 3], vy = cl.y - P[i * 3 + 1], vz = cl.z - P[i * 3 + 2];
                            float l = (float) Math.sqrt(vx * vx + vy * vy + vz * vz) + 1e-6f;
                            // Rim factor: 1 minus |n·v|, raised to the power 1.8. A vertex facing
                            // the camera gets 0 and one seen edge-on gets 1.
                            float f = (float) Math.pow(1f - Math.abs(
                                    (N[i * 3] * vx + N[i * 3 + 1] * vy + N[i * 3 + 2] * vz) / l), 1.8);
                            // Brightness is (0.06 + 1.25 f) times forca, capped at 1. Facing the
                            // camera with forca 1 gives 0.06; edge-on gives 1. Alpha is forced to
                            // full.
                            return 0xFF000000 | LinhagemBarreiraArte.escala(casca,
                                    Math.min(1f, (0.06f + 1.25f * f) * forca));
                        },
                        1f, 0f, 0x00F000F0);
                pose.m_85849_();
                return true;
            });
        }

        @Override
        public void atualizar(float t) {
            super.atualizar(t);
            // depois do surge, entra no laço
            if (Float.isNaN(tFim) && t >= 6f && "hakai_surge".equals(luz.anim))
                luz.trocar("hakai", abs(6f), true);
            // The end uses the request time itself; fim ignores later calls once tFim is set.
            if (!Float.isNaN(pedidoFim)) fim(pedidoFim);
        }

        @Override
        public void evento(String nome, java.util.Map<String, Object> p, float t) {
            if (nome.equals("quebrar") || nome.equals("estourar")) fim(t);
        }

        void fim(float t) {
            if (!Float.isNaN(tFim)) return;
            tFim = t;
            luz.trocar("hakai_quebra", abs(t), false);
            som("esfera_hakai", "quebra", ponto(quem(), "cabeca"));
        }

        @Override
        public boolean acabou() {
            // Ends 10 ticks after tFim; the mesh fade takes 4 of them.
            return acabouDepois(10f);
        }
    }

    // ================= Doce =================

    /** Doce girando acima da cabeça, tingido pela cor do parâmetro quando houver. */
    static final class Doce extends Peca {
        final LinhagemObjetos.Obj luz;

        Doce(MomentoCtx c) {
            super(c);
            Entity q = quem();
            Entity o = outro();
            java.util.function.Supplier<Vec3> lugar = () -> ponto(q, "cabeca");
            luz = fx("linhagem_marcas_luz", "doce_surge", 0f, lugar)
                    .em(lugar, () -> rumo(q, o), false);
            som("doce", "surge", lugar.get());
            LinhagemMalhas.Malha m = LinhagemMalhas.malha("doce");
            // The tint is applied only when a 'cor' parameter exists: the colour is mixed 55%
            // toward white, then scaled by 1.05. Without it the tint is plain white.
            if (m == null) return;
            // a cor do parâmetro, bem clareada; sem cor, branco
            int tinta = c.params().get("cor") != null
                    ? LinhagemBarreiraArte.escala(
                    mix(c.corParam("cor", 0xFFFFFF), 0xFFFFFF, 0.55f), 1.05f) : 0xFFFFFF;
            LinhagemObjetos.desenho((pose, cam, buf, now, parcial, solida) -> {
                if (!vivo) return false;
                float tr = agora(now);
                if (!solida || tr < 0f) return true;
                // entra em 4 ticks e some em 5 após o fim
                float e = 0.18f * Contas
                        .sobra(tr, 0f, 4f, 2.4f)
                        * (Float.isNaN(tFim) ? 1f
                        : 1f - Contas.sobe(tr, tFim, tFim + 5f));
                // The sphere enters over 4 ticks and fades over the 5 ticks after tFim; drawing
                // stops once the scale is negligible.
                if (e < 0.0005f) return true;
                // Floats 0.7375 above the head, with a bob of 0.035 that is turned off in reduced
                // mode.
                Vec3 p = lugar.get().m_82520_(0, 0.7375
                        + (c.reduzido() ? 0.0 : 0.035 * Math.sin(tr * 0.2)), 0); // flutua no lugar
                pose.m_85836_();
                pose.m_85837_(p.f_82479_ - cam.f_82479_, p.f_82480_ - cam.f_82480_, p.f_82481_ - cam.f_82481_);
                pose.m_85841_(e, e, e);
                // inclinação fixa e giro lento
                pose.m_252781_(new Quaternionf().rotationXYZ(0.25f, tr * 0.22f, 0.18f * (float) Math.sin(tr * 0.13)));
                // The body is drawn tinted at full brightness, then a white glow layer is added
                // when the mesh has one.
                LinhagemMalhas.Parte pt = m.parte("");
                MalhaDraw.desenhar(pt, null, pose.m_85850_(),
                        buf.m_6299_(net.minecraft.client.renderer.RenderType.m_110458_(m.tex())),
                        tinta, 1f, 1f, 0f, 0x00F000F0, true);
                if (m.texLuz() != null) MalhaDraw.desenhar(pt, null, pose.m_85850_(),
                        buf.m_6299_(net.minecraft.client.renderer.RenderType.m_110488_(m.texLuz())),
                        0xFFFFFF, 1f, 1f, 0f, 0x00F000F0, false);
                pose.m_85849_();
                return true;
            });
        }

        @Override
        public void atualizar(float t) {
            super.atualizar(t);
            // depois do surge, entra no laço
            if (Float.isNaN(tFim) && t >= 8f && "doce_surge".equals(luz.anim))
                luz.trocar("doce", abs(8f), true);
            // The end request becomes tFim on the next update. The light is cut off 5 ticks later,
            // matching the mesh fade.
            if (!Float.isNaN(pedidoFim) && Float.isNaN(tFim)) {
                tFim = pedidoFim;
                luz.ate = abs(tFim + 5f);
            }
        }

        @Override
        public boolean acabou() {
            return acabouDepois(6f);
        }
    }

    // ================= Portal do Makai =================

    /** Portal que abre na posição de emissão voltado pro alvo, se mantém e fecha perto do fim ou em "fechar". */
    static final class Portal extends Peca {
        final LinhagemObjetos.Obj f;
        final float fecha, dur;

        Portal(MomentoCtx c) {
            super(c);
            // The lifetime is '_dur' when positive, otherwise 16. Closing examples: dur 16 gives
            // fecha 8, dur 10 gives 6, dur 30 gives 22.
            dur = (float) (c.num("_dur", 0) > 0 ? c.num("_dur", 0) : 16);
            fecha = Math.max(6f, dur - 8f); // fecha 8 ticks antes do fim (nunca antes de 6)
            // The emission spot is fixed at creation, so the portal follows no one.
            Vec3 p = emPos();
            Entity d = c.dono();
            Entity a = c.alvo();
            // direção horizontal do dono pro alvo, fixada na abertura
            Vec3 ref = a != null && d != null && a.m_20182_().m_82546_(d.m_20182_())
                    .m_82542_(1, 0, 1).m_82556_() > 1.0E-6
                    ? a.m_20182_().m_82546_(d.m_20182_()).m_82542_(1, 0, 1).m_82541_() : new Vec3(0, 0, 1);
            // Faces the owner-to-target direction fixed at creation. This is +Z when either entity
            // is missing or both share a spot. The scale is 'escala', default 1.
            f = fx("linhagem_portal", "abre", 0f, () -> p)
                    .em(() -> p, () -> ref, false).esc((float) c.num("escala", 1));
            som("portal_makai", "abre", p);
        }

        @Override
        public void atualizar(float t) {
            super.atualizar(t);
            // Switches to the looping hold at tick 6, unless closing is already due or has
            // happened.
            if (t >= 6f && t < fecha && "abre".equals(f.anim)) f.trocar("mantem", abs(6f), true);
            // Starts closing at fecha and plays the closing sound; the animation-name check stops
            // this from repeating.
            if (t >= fecha && !"fecha".equals(f.anim)) {
                f.trocar("fecha", abs(fecha), false);
                som("portal_makai", "fecha", f.lugar.get());
            }
        }

        @Override
        public void evento(String nome, java.util.Map<String, Object> p, float t) {
            // An early 'fechar' plays the closing animation from the event time, with no sound.
            // The end time still stays at fecha + 8.
            if (nome.equals("fechar") && !"fecha".equals(f.anim)) f.trocar("fecha", abs(t), false);
        }

        @Override
        public boolean acabou() {
            return t >= fecha + 8f;
        }
    }

    // ================= Capa de peso =================

    /** Capa que cai até o chão no tick "bate", levanta poeira e depois some. */
    static final class Capa extends Peca {
        final float dur;

        Capa(MomentoCtx c) {
            super(c);
            // The impact tick is at least 3, default 6.
            float bate = Math.max(3f, (float) c.num("bate", 6));
            // Without '_dur' the lifetime stretches with the impact tick: bate 10 gives 58.
            dur = (float) (c.num("_dur", 0) > 0 ? c.num("_dur", 0) : 54 + (bate - 6));
            Vec3 p = emPos();
            Vec3 r = rumo(quem(), outro());
            // relógio da animação: a queda (6 ticks) esticada até "bate"; depois, tempo normal
            DoubleUnaryOperator relogio = u -> u < bate ? u * (6f / bate) : 6 + (u - bate);
            // a partir de "some", pula pro trecho final da animação (46..54)
            double some = Math.min(46, Math.max(relogio.applyAsDouble(bate) + 4, relogio.applyAsDouble(dur) - 8));
            // With bate 10, the animation clock maps tick 5 to 3, tick 10 to 6 and tick 20 to 16.
            // The value some is the clock reading where the clock jumps to the last stretch (46 to
            // 54). It is at least 4 past the impact, otherwise 8 before the end, and never above
            // 46.
            LinhagemObjetos.Obj capa = fx("linhagem_capa", "cai", 0f, () -> p)
                    .em(() -> p, () -> r, false);
            // Example with bate 6 and '_dur' 30: some = max(10, 22) = 22, so clock 22 jumps to 46
            // and reaches 54 at tick 30, the piece's end. With the defaults some is 46 and the
            // clock runs straight through to 54.
            capa.relogio = u -> {
                double x = relogio.applyAsDouble(u);
                return x > some ? Math.min(54, 46 + (x - some)) : x;
            };
            // The dust is timed at the impact tick, while the thud sound plays at creation.
            fx("linhagem_poeira", "baque", bate, () -> p).em(() -> p, () -> r, false).soltar();
            som("capa_peso", "baque", p);
        }

        @Override
        public boolean acabou() {
            // Ends at its lifetime, regardless of end requests.
            return t >= dur;
        }
    }

    // ================= Estilhaços de pedra =================

    /** Pedras e poeira estourando na posição de emissão; com "trincas", também a camada de luz. */
    static final class EstilhacosPedra extends Peca {
        EstilhacosPedra(MomentoCtx c) {
            super(c);
            // All effects share the emission spot fixed at creation; the dust follows the stones
            // one tick later.
            Vec3 p = emPos();
            fx("linhagem_pedras", "estilhaca", 0f, () -> p).soltar();
            fx("linhagem_poeira", "estilhaco", 1f, () -> p).soltar();
            // Any 'trincas' key, whatever its value, adds the glow layer.
            if (c.params().get("trincas") != null)
                fx("linhagem_pedras_luz", "estilhaca", 0f, () -> p).soltar();
            som("estilhacos_pedra", "estilhaca", p);
        }

        @Override
        public boolean acabou() {
            return t >= 22f;
        }
    }
}
