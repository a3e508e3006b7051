package com.dragonminez.champions.almas.cliente.fx.assinatura.apoio;

import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinatura;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinaturaFx;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaCenaInfo;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Assinatura das cenas em dupla da familia de apoio: antes do impacto,
 * a tranca, o chao e o brilho no peito; depois dele, o feixe (real, via
 * {@link KiDoApoio}, ou desenhado com o pincel), o estouro na ponta e a
 * chuva de faiscas em volta do autor.
 */
final class DuplaApoio implements AlmaAssinatura {

    /** Cores e forma do feixe de cada chamado. */
    private record Paleta(int cor, int cor2, KiDoApoio.Forma forma) {}

    private static final Paleta KAME = new Paleta(0x4FF7FF, 0xFFFFFF, KiDoApoio.Forma.ONDA);
    private static final Paleta PICCOLO = new Paleta(0xFFE657, 0xC48BFF, KiDoApoio.Forma.LASER);
    /** Kid Buu nao tem forma de ki: o feixe fica so no pincel. */
    private static final Paleta BOO = new Paleta(0xFF7AC8, 0xFFD9EE, null);

    /** Duracao do feixe depois do impacto. */
    private static final float BEAM = 13f;

    /** Por cena, guarda o U da ultima renderizacao. */
    private static final class Estado {
        float ultimoU;
        /** U em que o impacto chegou; negativo ate la. */
        float uImpacto = -1f;
    }

    /**
     * Weak keys let a scene's state go once nothing else holds its info. Lookup uses
     * equals/hashCode, so equal infos share one Estado.
     */
    private final Map<AlmaCenaInfo, Estado> estados = new WeakHashMap<>();

    /** Tipo 3 e a cena em dupla. */
    private static boolean dupla(AlmaCenaInfo c) {
        return c.tipo() == 3;
    }

    private static Paleta paleta(String definicao) {
        // A null definition falls to KAME, the same as any id not listed here.
        return switch (definicao == null ? "" : definicao) {
            case "championscore:piccolo" -> PICCOLO;
            case "championscore:kid_buu" -> BOO;
            default -> KAME;
        };
    }

    /** O caminho 'championscore:x' vira 'x', o nome do clipe. */
    private static String id(String definicao) {
        // A null definition or one with no ':' gives an empty id.
        int i = definicao == null ? -1 : definicao.indexOf(':');
        return i < 0 ? "" : definicao.substring(i + 1);
    }

    @Override
    public String clipe(AlmaCenaInfo c) {
        return dupla(c) ? "almas." + id(c.definicao()) + "_dupla" : null;
    }

    @Override
    public int cor(AlmaCenaInfo c) {
        // Alpha is forced to opaque over the palette color. Scenes that are not duo scenes get 0.
        return dupla(c) ? 0xFF000000 | paleta(c.definicao()).cor() : 0;
    }

    @Override
    public void aoMarco(AlmaAssinatura.Marco m, AlmaCenaInfo c, AlmaAssinaturaFx fx) {
        if (!dupla(c)) {
            return;
        }
        // State is created at every milestone, so aoMarco and luz see the same Estado. Only
        // IMPACTO goes further.
        var e = estados.computeIfAbsent(c, k -> new Estado());
        if (m != AlmaAssinatura.Marco.IMPACTO) {
            return;
        }
        // O impacto chega: a partir daqui o feixe toma o lugar da tranca
        e.uImpacto = e.ultimoU;
        // So efeito: sem faiscas nem som
        if (c.soEfeito()) {
            return;
        }
        if (c.alvo() != null) {
            // Twelve sparks on the target in the palette's main color.
            fx.faiscas(c.alvo(), 12, paleta(c.definicao()).cor(), 0.3f);
        }
        if (c.autor() != null) {
            fx.som("almas.chamado_assalto", c.autor().m_20182_(), 0.6f, 0.9f);
        }
    }

    @Override
    public void luz(AlmaCenaInfo c, AlmaAssinaturaFx fx, float u, float pt) {
        // A negative u means the scene has not started. Nothing is drawn and ultimoU keeps its old
        // value.
        if (!dupla(c) || c.ondeDuplo() == null || u < 0) {
            return;
        }
        Entity autor = c.autor();
        if (autor == null) {
            return;
        }
        var e = estados.computeIfAbsent(c, k -> new Estado());
        // aoMarco copies this value into uImpacto, so the impact time is the u of the last frame
        // drawn before IMPACTO. If IMPACTO comes before any frame, ultimoU is still 0 and the beam
        // counts from u = 0.
        e.ultimoU = u;

        DsDesenho.Pincel l = fx.luz();
        Paleta p = paleta(c.definicao());
        Vec3 peito = ApoioCena.peito(autor, pt);
        Vec3 pe = autor.m_20318_(pt);
        Vec3 f = ApoioCena.frente(c, pt);
        Vec3 fim = ApoioCena.destino(c, peito, f);
        float dur = c.dur();
        // fecha is taken over the last 4 units of the scene, e.g. u 36 to 40 when dur is 40.
        float fecha = ApoioCurvas.apaga(u, dur - 4, dur);

        // uImpacto stays -1 until IMPACTO, so this branch is the lead-in. k ramps over u 0 to
        // 0.35·dur, e.g. 0 to 14 for dur 40.
        if (e.uImpacto < 0) {
            // Antes do impacto: tudo cresce com k no primeiro terco da cena
            float k = ApoioCurvas.saida(ApoioCurvas.rampa(u, 0, dur * 0.35f));

            // So efeito: apenas um anel no chao
            if (c.soEfeito()) {
                l.anel(pe.m_82520_(0, 0.1, 0), ApoioCena.CIMA, 0.60, 0.85, DsDesenho.argb(0.60f * k, 0xE7B64A), DsDesenho.argb(0f, 0xE7B64A), 24);
                return;
            }

            // A tranca vai de um pouco acima de ondeDuplo ate o peito do autor
            tranca(l, c.ondeDuplo().m_82520_(0, 1.75, 0), peito, u, k, p);
            chao(l, pe, u, k);
            // Brilho no peito e riscos entrando nele
            l.brilho(peito, 0.2 + 0.5 * k, DsDesenho.argb(0.45f * k, 0xFFE9A8));
            // Eight streaks that alternate between the palette color (even index) and the gold
            // tone (odd index).
            for (int i = 0; i < 8; i++) {
                ApoioCena.riscoEntrando(l, peito, i, 8, u, 1.2, 0.8f * k, i % 2 == 0 ? p.cor() : 0xE7B64A);
            }
            return;
        }

        // Depois do impacto: o feixe sai do peito e cresce ate o destino
        float v = u - e.uImpacto;
        Vec3 dir = fim.m_82546_(peito);
        // The tip goes from the chest to the destination over the first 1.5 units after impact.
        // ponto is that fraction of the way along.
        float ponta = ApoioCurvas.rampa(v, 0, 1.5f);
        // The beam fades over v 9 to 13, that is BEAM - 4 to BEAM.
        float apaga = ApoioCurvas.apaga(v, BEAM - 4, BEAM);
        Vec3 ponto = peito.m_165921_(fim, ponta);

        // So efeito: uma fita simples
        if (c.soEfeito()) {
            if (v <= BEAM) {
                ApoioCena.fitaBarata(l, peito, ponto, 0.4f, 0.8f * apaga, 0xE7B64A);
            }
            return;
        }

        if (v <= BEAM) {
            // Only ONDA and LASER have a real projectile. BOO has a null form and gives false, so
            // its beam is drawn only with the brush. pedir also gives false once the real beam is
            // switched off. The ONDA size has a floor of 0.01 so it stays above zero as apaga
            // falls.
            boolean real = p.forma() == KiDoApoio.Forma.ONDA
                    ? KiDoApoio.pedir(c, new KiDoApoio.Pedido(
                    KiDoApoio.Forma.ONDA, peito, fim, ponta, Math.max(0.01f, 0.5f * apaga), true,
                    5f + v, 40, p.cor(), p.cor(), 0xFFFFFF))
                    : p.forma() == KiDoApoio.Forma.LASER
                    ? KiDoApoio.pedir(c, new KiDoApoio.Pedido(
                    KiDoApoio.Forma.LASER, peito, fim, ponta, 1.5f, true,
                    v, Math.round(BEAM),
                    0xFFE657, 0xF5A627, 0x8B17CF))
                    : false;
            // With real set to true, only the running rings are drawn over the projectile.
            feixeDeOuro(l, peito, ponto, dir, v, apaga, p, real);
        }

        // The burst plays once over v 0 to 8, with t going from 0 to 1.
        if (v <= 8) {
            float t = v / 8f;
            ApoioCena.estouro(l, fim, dir, t, 2.3, p.cor(), p.cor2(), 14);
        }

        // Chuva de faiscas em volta do autor a partir de v = 2
        if (v >= 2) {
            // The rain uses fecha, the scene-end fade, not apaga, so it goes on after the beam
            // until the scene ends.
            chuva(l, pe, autor.m_20206_(), v, fecha, p);
        }
    }

    /**
     * Dois fios em espiral de 'de' ate 'para', com um bojo para cima no
     * meio do caminho.
     */
    private static void tranca(DsDesenho.Pincel l, Vec3 de, Vec3 para, float u, float k, Paleta p) {
        Vec3 un = para.m_82546_(de);
        // Ends closer than 0.01 blocks (1e-4 squared) give no usable axis for the cross plane, so
        // nothing is drawn.
        if (un.m_82556_() < 1e-4) {
            return;
        }
        Vec3[] e = ApoioCena.plano(un);
        int n = 18;
        for (int fio = 0; fio < 2; fio++) {
            Vec3[] pts = new Vec3[n + 1];
            float[] w = new float[n + 1];
            int[] cs = new int[n + 1];
            for (int i = 0; i <= n; i++) {
                double t = (double) i / n;
                // fio·PI puts the second strand half a turn apart. Subtracting u·0.7 makes the
                // twist travel over time.
                double a = t * 9.0 - u * 0.7 + fio * Math.PI;
                // bojo is 0 at both ends and 1 in the middle, so the arch, the twist radius and
                // the width all pinch at the endpoints. The width goes from 0.05 at the ends to
                // 0.15 in the middle.
                double bojo = Math.sin(Math.PI * t);
                pts[i] = de.m_165921_(para, t).m_82520_(0, bojo * 0.45, 0)
                        .m_82549_(e[0].m_82490_(Math.cos(a) * 0.16 * bojo))
                        .m_82549_(e[1].m_82490_(Math.sin(a) * 0.16 * bojo));
                // Pulso que corre ao longo do fio
                float pulso = 0.55f + 0.45f * (float) Math.sin(t * 12.0 - u * 1.1);
                w[i] = (float) (0.05 + 0.10 * bojo);
                cs[i] = DsDesenho.argb(0.9f * k * pulso, fio == 0 ? p.cor() : 0xE7B64A);
            }
            l.fita(pts, w, cs, true);
        }
    }

    /**
     * Dois aros vivos no chao, girando em sentidos opostos.
     */
    private static void chao(DsDesenho.Pincel l, Vec3 pe, float u, float k) {
        Vec3 c = pe.m_82520_(0, 0.07, 0);
        ApoioCena.aroVivo(l, c, 1.25 * k, 0.02, u * 0.3f, 0.09f, DsDesenho.argb(0.8f * k, 0xE7B64A), 48);
        ApoioCena.aroVivo(l, c, 0.82 * k, 0.03, -u * 0.45f, 0.06f, DsDesenho.argb(0.7f * k, 0xFFE9A8), 40);
    }

    /**
     * O feixe no pincel quando nao ha feixe real, e os aneis que correm
     * ao longo dele.
     */
    private static void feixeDeOuro(DsDesenho.Pincel l, Vec3 de, Vec3 ponto, Vec3 dir,
                                    float v, float apaga, Paleta p, boolean real) {
        if (!real) {
            // Sem feixe real: borda e nucleo desenhados com fitas
            l.fita(new Vec3[]{de, de.m_165921_(ponto, 0.5), ponto}, new float[]{0.3f, 0.85f, 0.7f},
                    new int[]{
                            DsDesenho.argb(0.5f * apaga, p.cor()),
                            DsDesenho.argb(0.8f * apaga, p.cor()),
                            DsDesenho.argb(0.8f * apaga, p.cor())},
                    true);
            l.fita(new Vec3[]{de, de.m_165921_(ponto, 0.5), ponto}, new float[]{0.08f, 0.26f, 0.2f},
                    new int[]{
                            DsDesenho.argb(0.8f * apaga, p.cor2()),
                            DsDesenho.argb(0.9f * apaga, p.cor2()),
                            DsDesenho.argb(0.9f * apaga, p.cor2())},
                    true);
        }
        // Aneis que correm do peito ate a ponta do feixe
        double comp = ponto.m_82554_(de);
        // Rings are skipped until the beam is at least 0.4 blocks long.
        if (comp < 0.4) {
            return;
        }
        Vec3 un = dir.m_82541_();
        for (int i = 0; i < 3; i++) {
            // Each ring wraps from chest to tip, with the three a third apart. sin(PI·t) fades
            // each ring in and out at both ends.
            double t = (v * 0.18 + i / 3.0) % 1.0;
            double r = 0.42 + 0.1 * Math.sin(v + i);
            float a = apaga * (float) Math.sin(Math.PI * t);
            l.anel(de.m_82549_(un.m_82490_(comp * t)), un, r * 0.8, r, DsDesenho.argb(0.8f * a, 0xE7B64A), DsDesenho.argb(0.1f * a, 0xE7B64A), 32);
        }
    }

    /**
     * Faiscas caindo em volta do autor e um aro vivo no chao.
     */
    private static void chuva(DsDesenho.Pincel l, Vec3 pe, float h, float v, float fecha, Paleta p) {
        // The rain fades in over v 2 to 4 and is multiplied by the scene-end fade. Below 0.01
        // nothing is drawn.
        float a = ApoioCurvas.rampa(v, 2, 4) * fecha;
        if (a <= 0.01f) {
            return;
        }
        for (int i = 0; i < 10; i++) {
            double th = 2 * Math.PI * ApoioCurvas.sorteio(i, 11);
            double r = 0.3 + 0.7 * ApoioCurvas.sorteio(i, 12);
            // Each spark falls from h + 1.2 above the feet down to them and wraps. At 0.06 per
            // unit of v, one fall takes about 16.7 units.
            double t = (v * 0.06 + ApoioCurvas.sorteio(i, 13)) % 1.0;
            Vec3 q = pe.m_82520_(Math.cos(th) * r, (h + 1.2) * (1 - t), Math.sin(th) * r);
            l.faisca(q, new Vec3(0, -1, 0), 0.20, 0.024, DsDesenho.argb(0.85f * a * (float) Math.sin(Math.PI * t), i % 3 == 0 ? p.cor() : 0xFFE9A8));
        }
        ApoioCena.aroVivo(l, pe.m_82520_(0, 0.07, 0), 1.0, 0.04, v * 0.3f, 0.07f, DsDesenho.argb(0.6f * a, 0xE7B64A), 40);
    }
}
