package com.dragonminez.champions.almas.cliente.fx.assinatura.apoio;

import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinatura;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinaturaFx;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaCenaInfo;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;

import net.minecraft.world.phys.Vec3;

/**
 * Assinaturas do Mestre Kame: as duas mãos saem do quadril e se juntam à frente do peito, a
 * energia se condensa entre elas e dispara pra frente numa onda ciano+branco. Atrás dele abre um
 * favo de hexágonos; no alvo, um estouro.
 */
final class AssinaturaMestreKame implements AlmaAssinatura {

    private static final int CIANO = 0x4FF7FF;
    private static final int BRANCO = 0xFFFFFF;

    /** Largura da onda quando nasce e quando está cheia. */
    private static final float FINO = 0.1F;
    private static final float CHEIO = 0.34F;
    /** Tick em que a onda começa a afinar de novo. */
    private static final float AFINA = 12F;
    /** Tick em que some. */
    private static final float SOME = 15F;

    private static boolean chamado(final AlmaCenaInfo c) {
        // Only tipo 0 gets this signature; any other kind gets no clip, colour 0 and no effects.
        return c.tipo() == 0;
    }

    @Override
    public String clipe(final AlmaCenaInfo c) {
        return chamado(c) ? "almas.mestre_kame_chamado" : null;
    }

    @Override
    public int cor(final AlmaCenaInfo c) {
        // This is CIANO with a fully opaque alpha byte.
        return chamado(c) ? 0xFF4FF7FF : 0;
    }

    /**
     * Duas mãos: vêm do quadril e se juntam logo à frente do peito, montando a bola.
     */
    private static Vec3 maos(final Vec3 o, final Vec3 f, final Vec3 d, final float t) {
        final double cima = 1.02;
        final Vec3 quadril = o.m_82520_(0, 0.82, 0).m_82549_(d.m_82490_(0.3)).m_82549_(f.m_82490_(0.06));
        final Vec3 meio = o.m_82520_(0, cima, 0).m_82549_(f.m_82490_(0.72));
        // The hands travel between ticks 6.4 and 7.6, so they close right around the tick-7 shot.
        return quadril.m_165921_(meio, ApoioCurvas.suave(ApoioCurvas.rampa(t, 6.4F, 7.6F)));
    }

    @Override
    public void aoMarco(final AlmaAssinatura.Marco m, final AlmaCenaInfo c, final AlmaAssinaturaFx fx) {
        // Sound, sparks and shake run only in the full scene; the effect-only path stays silent.
        if (!chamado(c) || c.soEfeito()) {
            return;
        }
        final Vec3 ondeDuplo = c.ondeDuplo();
        if (ondeDuplo == null) {
            return;
        }
        if (m == AlmaAssinatura.Marco.DISPARO) {
            fx.som("almas.chamado_assalto", ondeDuplo, 0.5F, 1.1F);
            fx.faiscas(ondeDuplo.m_82520_(0, 1.0, 0), 8, CIANO, 0.2F);
            // The shake is left out when fx asks for reduced effects.
            if (!fx.reduzido()) {
                fx.tranco(0.3F);
            }
        } else if (m == AlmaAssinatura.Marco.IMPACTO && c.alvo() != null) {
            fx.faiscas(c.alvo(), 14, BRANCO, 0.3F);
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
        final Vec3 ondeMao = maos(o, f, d, nativo);
        final Vec3 alvo = ApoioCena.destino(c, ondeMao, f);
        final Vec3 eixo = alvo.m_82546_(ondeMao);
        final float crescer = ApoioCurvas.ponta(nativo);

        // Só o efeito: um risco barato e um brilho no alvo.
        if (c.soEfeito()) {
            if (nativo >= 7F && nativo <= 15F) {
                ApoioCena.fitaBarata(luz, ondeMao, ondeMao.m_165921_(alvo, crescer), 0.3F,
                        0.8F * ApoioCurvas.apaga(nativo, 12F, 15F), CIANO);
            }
            if (nativo >= 9F && nativo <= 14F) {
                luz.brilho(alvo, 0.8, DsDesenho.argb(0.6F * ApoioCurvas.apaga(nativo, 9F, 14F), CIANO));
            }
            return;
        }

        // A bola nas duas mãos, nas fases de construir e segurar.
        if (nativo >= 1F && nativo < 8F) {
            // The ball brightens from tick 1 to 7, then fades out between 7 and 8 as the wave
            // takes over.
            final float a = ApoioCurvas.rampa(nativo, 1F, 7F) * ApoioCurvas.apaga(nativo, 7F, 8F);
            for (int i = 0; i < 12; i++) {
                ApoioCena.riscoEntrando(luz, ondeMao, i, 12, nativo, 1.15, 0.85F * a, i % 3 == 0 ? BRANCO : CIANO);
            }
            luz.brilho(ondeMao, 0.18 + 0.3 * a, DsDesenho.argb(0.45F * a, CIANO));
        }

        // O casco atrás do duplo, abrindo enquanto a onda sai.
        if (nativo >= 6F && nativo <= 14F) {
            casco(luz, o, f, nativo);
        }

        // A onda vai para o KiDoApoio; se ele não desenhar, a reserva sai daqui.
        boolean feitoPelaDragao = false;
        if (nativo >= 2F && nativo <= 15F) {
            final boolean tiro = nativo >= 7F;
            // Before tick 7 the wave keeps the thin width. Math.max keeps the width above zero
            // even if the curve returns 0.
            final float tam = tiro ? ApoioCurvas.tamanhoFeixe(nativo, FINO, CHEIO, AFINA, SOME) : FINO;
            feitoPelaDragao = KiDoApoio.pedir(c,
                    new KiDoApoio.Pedido(KiDoApoio.Forma.ONDA, ondeMao, alvo, crescer,
                            Math.max(0.01F, tam), tiro, nativo - 2F, 30, CIANO, CIANO, BRANCO));
        }

        if (!feitoPelaDragao && nativo >= 7F && nativo <= 15F) {
            final float some = ApoioCurvas.apaga(nativo, AFINA, SOME);
            final Vec3 ponta = ondeMao.m_165921_(alvo, crescer);
            // There are two ribbons on the same three points: an outer cyan one (0.3 to 0.72 wide)
            // and a white core inside it (0.1 to 0.26).
            luz.fita(new Vec3[]{ondeMao, ondeMao.m_165921_(ponta, 0.5), ponta}, new float[]{0.3F, 0.72F, 0.72F},
                    new int[]{DsDesenho.argb(0.45F * some, CIANO), DsDesenho.argb(0.7F * some, CIANO), DsDesenho.argb(0.7F * some, CIANO)}, true);
            luz.fita(new Vec3[]{ondeMao, ondeMao.m_165921_(ponta, 0.5), ponta}, new float[]{0.1F, 0.26F, 0.26F},
                    new int[]{DsDesenho.argb(0.8F * some, BRANCO), DsDesenho.argb(0.9F * some, BRANCO), DsDesenho.argb(0.9F * some, BRANCO)}, true);
            luz.brilho(ponta, 0.62, DsDesenho.argb(0.7F * some, CIANO));
        }

        // O impacto: o estouro no alvo.
        if (nativo >= 9F && nativo <= 15F) {
            // Ticks 9 to 15 map to a progress of 0 to 1. For example, tick 12 gives 0.5.
            ApoioCena.estouro(luz, alvo, eixo, (nativo - 9F) / 6F, 2.1, CIANO, BRANCO, 12);
        }
    }

    /**
     * O casco: um favo de hexágonos atrás do duplo, abrindo, afastando-se e sumindo.
     */
    private static void casco(final DsDesenho.Pincel luz, final Vec3 origem, final Vec3 f, final float t) {
        final float abre = ApoioCurvas.saida(ApoioCurvas.rampa(t, 6F, 8F));
        final float some = abre * ApoioCurvas.apaga(t, 10F, 14F);
        // The honeycomb is skipped once it has almost faded, which saves drawing seven invisible
        // outlines.
        if (some <= 0.01F) {
            return;
        }
        // The centre sits 0.72 behind the duplo and drifts back to 1.02 between ticks 8 and 14.
        final Vec3 centro = origem.m_82520_(0, 1.05, 0).m_82546_(f.m_82490_(0.72 + 0.3 * ApoioCurvas.rampa(t, 8F, 14F)));
        final Vec3 d = ApoioCena.direita(f);
        final Vec3 u = ApoioCena.CIMA;
        // The radius grows from 0.165 to 0.3 as the honeycomb opens.
        final double raio = 0.3 * (0.55 + 0.45 * abre);
        final int cor = DsDesenho.argb(0.8F * some, CIANO);
        hexagono(luz, centro, d, u, raio, cor);
        // Seis hexágonos em volta do central, afastando-se aos poucos.
        final double r2 = raio * Math.sqrt(3) * (1 + 0.25 * ApoioCurvas.rampa(t, 8F, 14F));
        for (int i = 0; i < 6; i++) {
            final double ang = Math.PI / 3 * i;
            final Vec3 nó = centro.m_82549_(d.m_82490_(Math.cos(ang) * r2)).m_82549_(u.m_82490_(Math.sin(ang) * r2));
            // The slightly smaller radius leaves a thin gap between neighbouring cells.
            hexagono(luz, nó, d, u, raio * 0.96, cor);
        }
    }

    private static void hexagono(final DsDesenho.Pincel luz, final Vec3 c, final Vec3 a, final Vec3 b, final double raio, final int cor) {
        // There are seven points because the last one repeats the first (2π + π/6), which closes
        // the outline.
        final Vec3[] h = new Vec3[7];
        final float[] la = new float[7];
        final int[] co = new int[7];
        for (int i = 0; i <= 6; i++) {
            final double ang = Math.PI / 3 * i + Math.PI / 6;
            h[i] = c.m_82549_(a.m_82490_(Math.cos(ang) * raio)).m_82549_(b.m_82490_(Math.sin(ang) * raio));
            la[i] = 0.05F;
            co[i] = cor;
        }
        luz.fita(h, la, co, true);
    }
}
