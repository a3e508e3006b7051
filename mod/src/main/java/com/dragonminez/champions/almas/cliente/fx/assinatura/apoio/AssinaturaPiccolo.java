/*
 * Draws Piccolo's signature for a soul scene, but only when the scene type is 0. luz places the
 * fingertips, which slide from the forehead point to the shoulder point, and derives the target
 * and a unit axis from them. It then works through tick windows: charge crackles, a laser request
 * to KiDoApoio with a local fallback beam, purple rings, a trail past the target and a burst.
 * aoMarco adds the sound on DISPARO, and sparks and a shake on IMPACTO.
 */
package com.dragonminez.champions.almas.cliente.fx.assinatura.apoio;

import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinatura;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinaturaFx;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaCenaInfo;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;

import net.minecraft.world.phys.Vec3;

/**
 * Assinaturas do Piccolo: a luz nasce nos dedos junto à testa, com estalos na carga, e sai num
 * feixe amarelo envolto por aros roxos. No alvo, um rastro que o atravessa e um estouro.
 */
final class AssinaturaPiccolo implements AlmaAssinatura {

    private static final int AMARELO = 0xFFE657;
    private static final int LARANJA = 0xF5A627;
    private static final int ROXO = 0x8B17CF;
    private static final int ROXO_CLARO = 0xC48BFF;

    /** Quando o feixe desaparece. */
    private static final float FIM = 18F;

    /**
     * Gate shared by clipe, cor, aoMarco and luz, so every other scene type gets no clip, no
     * colour and no drawing.
     */
    private static boolean chamado(final AlmaCenaInfo c) {
        return c.tipo() == 0;
    }

    @Override
    public String clipe(final AlmaCenaInfo c) {
        return chamado(c) ? "almas.piccolo_chamado" : null;
    }

    @Override
    public int cor(final AlmaCenaInfo c) {
        // Puts a full 0xFF alpha in front of AMARELO; other types return 0.
        return chamado(c) ? 0xFFFFE657 : 0;
    }

    /**
     * Os dedos: começam junto à testa e se estendem à frente, com o braço, no disparo.
     */
    private static Vec3 dedos(final Vec3 o, final Vec3 f, final Vec3 d, final float t) {
        // Both points are offsets from the double's feet along up, forward f and right d; the
        // forehead point is 1.72 up and 0.28 forward.
        final Vec3 ombro = o.m_82520_(0, 1.42, 0).m_82549_(f.m_82490_(0.86)).m_82549_(d.m_82490_(0.22));
        final Vec3 testa = o.m_82520_(0, 1.72, 0).m_82549_(f.m_82490_(0.28)).m_82549_(d.m_82490_(0.12));
        // m_165921_ is Vec3.lerp, so the fingers hold at the forehead and end at the shoulder
        // point as the smoothed ramp over ticks 6.6 to 7.5 goes from start to end.
        return testa.m_165921_(ombro, ApoioCurvas.suave(ApoioCurvas.rampa(t, 6.6F, 7.5F)));
    }

    @Override
    public void aoMarco(final AlmaAssinatura.Marco m, final AlmaCenaInfo c, final AlmaAssinaturaFx fx) {
        // Effect-only scenes get no sound, sparks or shake.
        if (!chamado(c) || c.soEfeito()) {
            return;
        }
        final Vec3 ondeDuplo = c.ondeDuplo();
        if (ondeDuplo == null) {
            return;
        }
        if (m == AlmaAssinatura.Marco.DISPARO) {
            fx.som("almas.chamado_assalto", ondeDuplo, 0.45F, 1.35F);
        } else if (m == AlmaAssinatura.Marco.IMPACTO) {
            if (c.alvo() != null) {
                fx.faiscas(c.alvo(), 12, ROXO_CLARO, 0.28F);
            }
            // The camera shake is skipped when fx reports reduced effects; the sparks still play.
            if (!fx.reduzido()) {
                fx.tranco(0.25F);
            }
        }
    }

    @Override
    public void luz(final AlmaCenaInfo c, final AlmaAssinaturaFx fx, final float nativo, final float marcoCena) {
        if (!chamado(c) || c.ondeDuplo() == null) {
            return;
        }
        final DsDesenho.Pincel luz = fx.luz();
        final Vec3 o = c.ondeDuplo();
        final Vec3 f = ApoioCena.frente(c, marcoCena);
        final Vec3 d = ApoioCena.direita(f);
        final Vec3 ondeMao = dedos(o, f, d, nativo);
        final Vec3 alvo = ApoioCena.destino(c, ondeMao, f);
        final Vec3 eixo0 = alvo.m_82546_(ondeMao);
        // When the target sits on the fingertip (squared length below 1e-6), normalizing would
        // divide by almost zero, so the forward vector is used as the axis instead.
        final Vec3 eixo = eixo0.m_82556_() < 1.0E-6 ? f : eixo0.m_82541_();
        final float crescer = ApoioCurvas.ponta(nativo);
        // Computed once and shared by the cheap stroke, the fallback beam and the rings, so all of
        // them fade together from tick 12 to FIM.
        final float some = ApoioCurvas.apaga(nativo, 12F, FIM);

        // Só o efeito: um risco barato.
        if (c.soEfeito()) {
            if (nativo >= 7F && nativo <= FIM) {
                // The stroke runs from the fingers to a point the fraction crescer of the way to
                // the target.
                ApoioCena.fitaBarata(luz, ondeMao, ondeMao.m_165921_(alvo, crescer), 0.16F, 0.85F * some, AMARELO);
            }
            return;
        }

        // A carga: 3 farpas que estalam do dedo e somem logo depois do disparo.
        if (nativo >= 1F && nativo < 7.6F) {
            // Charge strength, which also sets the crackle length and the glow radius, from 0.14
            // up to 0.40.
            final float arma = ApoioCurvas.rampa(nativo, 1F, 6F);
            estalos(luz, ondeMao, nativo, arma);
            luz.brilho(ondeMao, 0.14 + 0.26 * arma, DsDesenho.argb(0.5F * arma, AMARELO));
        }

        // O feixe vai para o KiDoApoio; se ele não desenhar, a reserva sai daqui.
        boolean feitoPelaDragao = false;
        // The request covers both charging and firing; while charging, the size follows the ramp
        // but never drops below 0.05, and from tick 7 it is fixed at 1.
        if (nativo >= 1F && nativo <= FIM) {
            final boolean tiro = nativo >= 7F;
            final float tam = tiro ? 1F : Math.max(0.05F, ApoioCurvas.rampa(nativo, 1F, 6F));
            feitoPelaDragao = KiDoApoio.pedir(c,
                    new KiDoApoio.Pedido(KiDoApoio.Forma.LASER, ondeMao, alvo, crescer, tam, tiro, nativo, Math.round(FIM),
                    AMARELO, LARANJA, ROXO));
        }

        if (nativo >= 7F && nativo <= FIM) {
            final Vec3 ponta = ondeMao.m_165921_(alvo, crescer);

            // The core and helix are drawn here only when KiDoApoio reports that it drew nothing.
            if (!feitoPelaDragao) {
                reserva(luz, ondeMao, ponta, eixo, nativo, some);
            }

            // Os aros saem sempre, com ou sem o feixe do KiDoApoio.
            aros(luz, ondeMao, ponta, eixo, nativo, some);
        }

        // Atravessando o alvo: um rastro que segue além dele.
        if (c.alvo() != null && nativo >= 9F && nativo <= 14F) {
            final float esp = ApoioCurvas.rampa(nativo, 9F, 11F);
            final float some2 = ApoioCurvas.apaga(nativo, 11F, 14F);
            // The trail reaches up to 3.2 blocks past the target along the axis; its last node has
            // width 0.01 and alpha 0, so it tapers into nothing.
            final Vec3 a = alvo.m_82549_(eixo.m_82490_(3.2 * esp));
            luz.fita(new Vec3[]{alvo, alvo.m_165921_(a, 0.5), a}, new float[]{0.2F, 0.13F, 0.01F},
                    new int[]{DsDesenho.argb(0.9F * some2, AMARELO), DsDesenho.argb(0.7F * some2, LARANJA), DsDesenho.argb(0, ROXO_CLARO)}, true);
        }
        if (nativo >= 9F && nativo <= 15F) {
            // Burst progress runs from 0 at tick 9 to 1 at tick 15.
            ApoioCena.estouro(luz, alvo, eixo, (nativo - 9F) / 6F, 1.5, ROXO_CLARO, AMARELO, 8);
        }
    }

    /**
     * Três estalos tremidos saindo do ponto, sorteados de novo a cada dois ticks.
     */
    private static void estalos(final DsDesenho.Pincel luz, final Vec3 o, final float t, final float p) {
        // Ticks 4.0 to 5.99 all give seed 2, so the crackles hold their shape for two ticks and
        // then jump to a new one.
        final int semente = (int) (t / 2F);
        for (int k = 0; k < 3; k++) {
            final Vec3[] nó = new Vec3[5];
            final float[] la = new float[5];
            final int[] co = new int[5];
            final double ang = 2 * Math.PI * ApoioCurvas.sorteio(k, semente);
            final double atr = (ApoioCurvas.sorteio(k, semente + 40) - 0.5) * Math.PI;
            // Built from a yaw and a pitch, this is always a unit vector, because cos²ang·cos²atr
            // + sin²atr + sin²ang·cos²atr = 1.
            final Vec3 d = new Vec3(Math.cos(ang) * Math.cos(atr), Math.sin(atr), Math.sin(ang) * Math.cos(atr));
            final double tam = 0.28 + 0.4 * p;
            for (int i = 0; i < 5; i++) {
                final double t2 = i / 4.0;
                // The first node gets no jitter, so each crackle starts exactly at the fingertip.
                final double serGuiado = i == 0 ? 0 : 0.08;
                nó[i] = o.m_82549_(d.m_82490_(tam * t2))
                        .m_82520_((ApoioCurvas.sorteio(i, semente + k * 7) - 0.5) * serGuiado * 2,
                        (ApoioCurvas.sorteio(i + 9, semente + k * 7) - 0.5) * serGuiado * 2,
                        (ApoioCurvas.sorteio(i + 17, semente + k * 7) - 0.5) * serGuiado * 2);
                la[i] = 0.05F * (1 - (float) t2 * 0.7F);
                // Crackle 0 is yellow and the other two are light purple; alpha falls from 0.95·p
                // at the base to 0.35·p at the tip.
                co[i] = DsDesenho.argb((0.95F - 0.6F * (float) t2) * p, k == 0 ? AMARELO : ROXO_CLARO);
            }
            luz.fita(nó, la, co, true);
        }
    }

    /**
     * Os aros: anéis roxos que correm ao longo do feixe, cada um na sua fase.
     */
    private static void aros(final DsDesenho.Pincel luz, final Vec3 o, final Vec3 ponta, final Vec3 eixo, final float t, final float some) {
        final double comp = ponta.m_82554_(o);
        // No rings are drawn on a beam shorter than half a block.
        if (comp < 0.5) {
            return;
        }
        // Two rings, plus one more for every 3 blocks of beam, capped at five; a 7.5-block beam
        // gives 2 + 2 = 4.
        final int n = Math.min(5, 2 + (int) (comp / 3.0));
        for (int i = 0; i < n; i++) {
            // Each ring's phase advances 0.22 per tick, and the rings are spaced evenly by i/n;
            // the phase sets both the position along the beam and the alpha sin(πf), so rings fade
            // in at the fingers and out at the tip.
            final double f = (t * 0.22 + (double) i / n) % 1;
            final double r = 0.2 + 0.06 * Math.sin(t * 0.7 + i);
            final float a = some * (float) Math.sin(Math.PI * f);
            // The inner radius is 0.74 of the outer one, drawn with 24 segments.
            luz.anel(o.m_82549_(eixo.m_82490_(comp * f)), eixo, r * 0.74, r, DsDesenho.argb(0.8F * a, ROXO_CLARO),
                    DsDesenho.argb(0.15F * a, ROXO), 24);
        }
    }

    /**
     * O feixe de reserva, quando o KiDoApoio não desenha: fio amarelo ao longo da reta com uma
     * hélice roxa serpenteando em volta.
     */
    private static void reserva(final DsDesenho.Pincel luz, final Vec3 o, final Vec3 ponta, final Vec3 eixo, final float t, final float some) {
        luz.fita(new Vec3[]{o, o.m_165921_(ponta, 0.5), ponta}, new float[]{0.16F, 0.2F, 0.2F},
                new int[]{DsDesenho.argb(0.95F * some, AMARELO), DsDesenho.argb(0.95F * some, AMARELO),
                DsDesenho.argb(0.95F * some, LARANJA)}, true);
        final double comp = ponta.m_82554_(o);
        // Under 0.3 blocks only the core thread is drawn, with no helix.
        if (comp < 0.3) {
            return;
        }
        final Vec3[] p = ApoioCena.plano(eixo);
        // The helix takes about five samples per block, clamped to between 8 and 48; a 4-block
        // beam gives 20 segments, which is 21 points.
        final int n = Math.max(8, Math.min(48, (int) (comp * 5)));
        final Vec3[] h = new Vec3[n + 1];
        final float[] la = new float[n + 1];
        final int[] co = new int[n + 1];
        for (int i = 0; i <= n; i++) {
            final double f = (double) i / n;
            // The angle turns 3.2 radians per block along the beam and shifts back 0.5 radians per
            // tick, so the 0.17-radius spiral seems to crawl along the beam.
            final double ang = f * comp * 3.2 - t * 0.5;
            h[i] = o.m_82549_(eixo.m_82490_(comp * f)).m_82549_(p[0].m_82490_(Math.cos(ang) * 0.17)).m_82549_(p[1].m_82490_(Math.sin(ang) * 0.17));
            la[i] = 0.07F;
            co[i] = DsDesenho.argb(0.8F * some, ROXO_CLARO);
        }
        luz.fita(h, la, co, true);
    }
}
