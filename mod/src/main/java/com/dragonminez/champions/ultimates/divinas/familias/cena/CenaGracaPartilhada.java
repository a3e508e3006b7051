package com.dragonminez.champions.ultimates.divinas.familias.cena;

import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.combat.ChampionsUltimateTimeline;
import com.dragonminez.champions.combat.ChampionsWave3UltimateChoreography;
import com.dragonminez.champions.ultimates.divinas.diretor.SonsDivinos;

import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * Graça Partilhada — uma oração em três atos: a energia se junta na mão
 * erguida (junta), a coluna de luz se ergue atrás do atacante (coluna) e a
 * graça cai em chuva sobre a área ao redor (climax).
 */
final class CenaGracaPartilhada implements CenaDivina {

    static final String ID = "graca_partilhada_ultimate";

    /**
     * Ticks of the three acts. Keyframe lists and cues below are built from these in ascending
     * order, so moving one must keep JUNTA < COLUNA < CLIMAX < RECUPERA < DURACAO.
     */
    static final int JUNTA = 2;
    static final int COLUNA = 12;
    static final int CLIMAX = 34;
    /**
     * ATO = 28, six ticks before the climax. atoBatida() mirrors it six ticks after, at 40.
     */
    static final int ATO = CLIMAX - 6;
    static final int RECUPERA = 50;
    static final int DURACAO = 64;

    static final double DISTANCIA = 3.4;
    /** Altura máxima da coluna de luz. */
    static final double ALTURA_COLUNA = 14.0;
    /** Recuo da coluna atrás do atacante, para que ela não sobreponha o modelo. */
    static final Vec3 COLUNA_ATRAS = new Vec3(-0.62, 0.0, 0.0);
    /** Raio dos anéis de bênção no climax. */
    static final double RAIO_AREA = 6.0;
    /**
     * The rain disc has radius 12, twice the blessing rings, so drops also fall outside the rings.
     */
    static final double RAIO_CHUVA = RAIO_AREA * 2.0;
    static final int GOTAS = 44;

    private static final int NUCLEO = 0xFFFBEA;
    private static final int BORDA = 0xFFE07A;
    private static final int CONTORNO = 0x5BC8FF;
    private static final Vec3 CIMA = new Vec3(0, 1, 0);
    private static final double TAU = 2.0 * Math.PI;

    @Override public String clipe() { return "ult.graca_partilhada"; }
    @Override public int atoTick() { return ATO; }
    @Override public int atoBatida() { return CLIMAX + 6; }
    @Override public double pulso(double t) {
        // Math.max returns NaN if any argument is NaN, so a non-finite t would otherwise leak
        // through all four pulses.
        if (!Double.isFinite(t)) return 0;
        return Math.max(Math.max(
                ChampionsWave3UltimateChoreography.pulse(t, JUNTA, 6, 0.15),
                ChampionsWave3UltimateChoreography.pulse(t, COLUNA, 8, 0.55)),
                Math.max(ChampionsWave3UltimateChoreography.pulse(t, CLIMAX, 14, 1.0),
                        ChampionsWave3UltimateChoreography.pulse(t, atoBatida(), 10, 0.6)));
    }
    @Override public ChampionsUltimateDefinition.DamageKind tipoFinal() { return ChampionsUltimateDefinition.DamageKind.KI; }
    @Override public boolean temContatos() { return false; }
    @Override public double pesoContato(int i) { return 0; }
    /**
     * Matches vitima(), which stays at the origin until CLIMAX.
     */
    @Override public boolean moveVitima(double t) { return t >= CLIMAX; }

    /**
     * The attacker never moves: fixed at x = -3.4 for every t.
     */
    @Override public Vec3 atacante(double t) { return new Vec3(-DISTANCIA, 0.0, 0.0); }
    @Override public Vec3 vitima(double t) {
        // The victim holds still until 34, is lifted to (0.9, 0.35) at 37, and settles at x = 1.6
        // by 42. A non-finite t is sampled as 0.
        return ChampionsWave3UltimateChoreography.path(Double.isFinite(t) ? t : 0,
                0.0, 0.0, 0.0, 0.0, CLIMAX, 0.0, 0.0, 0.0, CLIMAX + 3, 0.9, 0.35, 0.0, CLIMAX + 8, 1.6, 0.0, 0.0);
    }
    @Override public Vec3 origemEnergia(double t) {
        // A energia sobe da mão até acima da cabeça antes da coluna.
        return atacante(t).m_82549_(new Vec3(0.42, 0.95, 0.05).m_165921_(new Vec3(0.18, 2.25, 0.28),
                ChampionsWave3UltimateChoreography.progress(t, COLUNA - 3, COLUNA)));
    }

    /**
     * vitima(CLIMAX) is still the starting point, so the impact stays fixed no matter how far the
     * victim is pushed afterwards.
     */
    @Override public Vec3 impacto() { return vitima(CLIMAX).m_82520_(0.15, 1.0, 0.0); }
    /**
     * Grows from 1.7 * 0.12 = 0.204 at t = 0 to 1.7 once the 0..8 progress completes.
     */
    @Override public double raioExplosao(double t) { return 1.7 * (0.12 + 0.88 * ChampionsWave3UltimateChoreography.progress(t, 0, 8)); }

    @Override
    public double luz(double t) {
        // Curva da timeline mais um clarão suave em torno do climax.
        if (!Double.isFinite(t)) return 0;
        // Reads the field, so definicao must be built before the first call. The field initializer
        // guarantees that.
        double s = definicao.timeline().sample("light.intensity", t, 0.0);
        // A Gaussian bump of 0.18 at t = 34. It falls to about 0.066 at 28 and 40, one width of 6
        // away.
        s += 0.18 * Math.exp(-Math.pow((t - CLIMAX) / 6.0, 2));
        // At the climax the curve is 1.0 + 0.18, clamped back to 1.
        return Math.max(0, Math.min(1, s));
    }

    private final ChampionsUltimateDefinition definicao = criar();

    private static ChampionsUltimateDefinition criar() {
        var shots = new ChampionsWave3UltimateChoreography.Shots()
                // Ato 1 — a oração: a câmera se aproxima enquanto a energia se junta.
                .path(0, -1.75, 0.28, 1.85, -DISTANCIA, 1.25, 0,
                        COLUNA, -1.9, 0.24, 2.0, -DISTANCIA, 1.6, 0)
                // Ato 2 — a coluna sobe (a câmera acompanha o topo da luz).
                .path(COLUNA, -2.8, 9.5, 5.2, -DISTANCIA, 3.0, 0,
                        24, -2.5, 15.5, 6.0, -DISTANCIA, 9.0, 0,
                        CLIMAX, -2.4, 17.0, 6.4, -DISTANCIA, 14.0, 0)
                // Ato 3 — a graça cai: plano aberto que recua devagar.
                .path(CLIMAX, -7.800000000000001, 1.55, 3.6, -5.0, 1.4, 0.9,
                        CLIMAX + 12, -8.3, 1.75, 3.9, -4.6, 1.7, 0.6,
                        DURACAO, -8.6, 1.85, 4.1, -4.2, 1.6, 0.3);

        // The cue list starts with the camera cuts and is appended to. RELEASE and MANIFEST share
        // tick COLUNA.
        var cues = shots.cuts();
        cues.add(ChampionsWave3UltimateChoreography.cue(JUNTA, ChampionsUltimateTimeline.Kind.CHARGE));
        cues.add(ChampionsWave3UltimateChoreography.cue(COLUNA, ChampionsUltimateTimeline.Kind.RELEASE));
        cues.add(ChampionsWave3UltimateChoreography.cue(COLUNA, ChampionsUltimateTimeline.Kind.MANIFEST));
        cues.add(ChampionsWave3UltimateChoreography.cue(CLIMAX, ChampionsUltimateTimeline.Kind.CLIMAX));
        cues.add(ChampionsWave3UltimateChoreography.cue(RECUPERA, ChampionsUltimateTimeline.Kind.RECOVERY));

        // Trilha: carga de energia → disparo da coluna → fusion + transform no
        // climax → faíscas enquanto a graça cai.
        cues.add(SonsDivinos.deixa(JUNTA, "ki_spiritbomb_charge", 0.8, 1.25, 10));
        cues.add(SonsDivinos.deixa(JUNTA + 8, "aura_start", 0.6, 1.1));
        cues.add(SonsDivinos.deixa(COLUNA, "ki_spiritbomb_fire", 1.0, 1.0, 22));
        cues.add(SonsDivinos.deixa(ATO, "evasion2", 0.4, 0.8, 6));
        cues.add(SonsDivinos.deixa(CLIMAX, "fusion", 1.0, 1.1, 34));
        cues.add(SonsDivinos.deixa(CLIMAX, "transform_on", 0.5, 1.1));
        cues.add(SonsDivinos.deixa(CLIMAX + 3, "ki_sparks", 0.5, 1.6, 20));

        // Map.of rejects duplicate keys and takes at most ten pairs. More curves would need
        // Map.ofEntries.
        var timeline = new ChampionsUltimateTimeline(DURACAO, cues, Map.of(
                // FOV: fecha na oração, abre quando a coluna sobe.
                "fov", ChampionsWave3UltimateChoreography.scalar(0, 0.9, JUNTA + 8, 0.86, COLUNA, 1.12, COLUNA + 12, 1.06, CLIMAX, 1.1, CLIMAX + 12, 1.0, DURACAO, 1.0),
                "energy", ChampionsWave3UltimateChoreography.scalar(0, 0.0, JUNTA, 0.25, JUNTA + 8, 0.7, COLUNA, 1.0, CLIMAX, 1.3, CLIMAX + 12, 0.4, CLIMAX + 22, 0.0),
                "light.intensity", ChampionsWave3UltimateChoreography.scalar(0, 0.1, JUNTA + 8, 0.4, COLUNA, 0.85, CLIMAX, 1.0, CLIMAX + 12, 0.45, CLIMAX + 24, 0.0),
                // Altura e raio da coluna (lidos em efeitos): crescem até o
                // climax e somem logo depois.
                "column.height", ChampionsWave3UltimateChoreography.scalar(0, 0.0, COLUNA, 0.0, COLUNA + 4, 5.0, COLUNA + 12, 11.0, CLIMAX, ALTURA_COLUNA, CLIMAX + 6, ALTURA_COLUNA, CLIMAX + 14, 0.0),
                "column.radius", ChampionsWave3UltimateChoreography.scalar(0, 0.0, COLUNA, 0.1, COLUNA + 4, 0.28, CLIMAX, 0.4, CLIMAX + 4, 0.52, CLIMAX + 12, 0.0),
                // Chuva de graça: abre logo após o climax e some aos poucos.
                "rain", ChampionsWave3UltimateChoreography.scalar(0, 0.0, CLIMAX, 0.0, CLIMAX + 2, 1.0, CLIMAX + 10, 0.8, CLIMAX + 18, 0.0)
        ), shots.tracks());
        return new ChampionsUltimateDefinition(ID, timeline, "ult.graca_partilhada", "ult.graca_partilhada_reaction",
                24.0, new ChampionsUltimateDefinition.DivinaVisuals(ChampionsUltimateDefinition.Family.CAMPO, "graca_partilhada_ultimate",
                NUCLEO, BORDA, CONTORNO, 0xFFE3A0, 7.0));
    }

    @Override public ChampionsUltimateDefinition definicao() { return definicao; }

    @Override
    public List<FxDivino> efeitos(double t) {
        var fx = new FxDivino.Lista();
        if (!Double.isFinite(t) || t < 0 || t > DURACAO) return fx.lista();
        Vec3 zeno = atacante(t);

        // Fase 1 — JUNTA: a energia se reúne acima da mão erguida.
        if (t >= 1 && t < COLUNA + 2) {
            // Fades in over ticks 1..5 and out over COLUNA..COLUNA+2, the same tick where this
            // phase's window closes.
            double fin = FxDivino.lin(t, 1, 5), fout = 1.0 - FxDivino.lin(t, COLUNA, COLUNA + 2);
            double fade = fin * fout;
            // Clamping to COLUNA - 3 = 9 keeps the progress at 0, so the orb stays at the hand
            // while origemEnergia later climbs.
            Vec3 o = origemEnergia(Math.min(t, COLUNA - 3));
            // The orb radius grows from 0.08 to 0.32 by tick 10.
            fx.orbe(o, 0.08 + 0.24 * FxDivino.lin(t, 2, JUNTA + 8), fade, true);
            for (int k = 0; k < 10; k++) {
                // p cycles through [0, 1) every 5 / 0.7 ≈ 7.1 ticks, with each streak offset by
                // its hash.
                double p = (t * 0.7 + FxDivino.hash(k, 1) * 5.0) % 5.0 / 5.0;
                double a = TAU * FxDivino.hash(k, 2);
                Vec3 d = new Vec3(Math.cos(a), 0.4 * (FxDivino.hash(k, 3) - 0.5), Math.sin(a)).m_82541_();
                // The distance shrinks from 2.7 to 0.3 as p rises, so streaks converge on the orb.
                double r0 = 2.4 * (1 - p) + 0.3;
                Vec3 pa = o.m_82549_(d.m_82490_(r0));
                Vec3 pb = o.m_82549_(d.m_82490_(r0 + 0.5));
                // sin(πp) is zero at both ends of the cycle, so the wrap of p back to 0 is
                // invisible.
                fx.risco(pa, pb, 0.018, BORDA, 0.55 * fade * Math.sin(Math.PI * p), false);
            }
        }
        // Fase 2 — COLUNA: o feixe de luz se ergue atrás do atacante; riscos
        // sobem em espiral ao redor da base.
        double colunaH = definicao.timeline().sample("column.height", t, 0.0);
        double colunaR = definicao.timeline().sample("column.radius", t, 0.0);
        if (colunaH > 0.05 && colunaR > 0.01) {
            // Fades over 44..48, ending exactly where column.height reaches 0.
            double vis = 1.0 - FxDivino.lin(t, CLIMAX + 10, CLIMAX + 14);
            Vec3 base = zeno.m_82549_(COLUNA_ATRAS);
            Vec3 top = base.m_82520_(0, colunaH, 0);
            fx.feixe(base, top, colunaR, vis, true);
            // Brilhos ao longo da coluna.
            for (int k = 0; k < 6; k++) {
                // Six glows at the centres of six equal segments of the current height.
                fx.brilho(base.m_82520_(0, colunaH * (k + 0.5) / 6.0, 0), 0.5 + colunaR * 2.6, BORDA, 0.13 * vis);
            }
            fx.brilho(top, Math.max(1.1, colunaR * 2.8), NUCLEO, 0.55 * vis);
            // Anel de graça pulsando no chão.
            double raio = 0.5 + colunaR;
            fx.anel(zeno.m_82520_(0, 0.05, 0), CIMA, raio * 1.15, raio * (1.9 + 0.2 * Math.sin(t * 1.3)), BORDA, 0.55 * vis);
            for (int k = 0; k < 8; k++) {
                double ang = TAU * k / 8 + t * 0.38;
                // The lower bound of 1.0 keeps the modulo divisor away from zero while the column
                // is still short. The 4.5 cap keeps the spiral near the base.
                double hh = ((t * 0.55 + k * 1.75) % Math.max(1.0, Math.min(colunaH, 4.5)));
                Vec3 pa = zeno.m_82520_(Math.cos(ang) * raio * 1.4, hh, Math.sin(ang) * raio * 1.4);
                // The top end is clamped so a streak never rises above the column.
                Vec3 pb = zeno.m_82520_(Math.cos(ang + 0.5) * raio * 1.4, Math.min(colunaH, hh + 1.1), Math.sin(ang + 0.5) * raio * 1.4);
                fx.risco(pa, pb, 0.03, NUCLEO, 0.5 * vis, false);
            }
        }

        // Fase 3 — ATO: anéis de bênção irradiam do pé do atacante pela área.
        if (t >= CLIMAX - 1 && t < CLIMAX + 14) {
            double lin = FxDivino.lin(t, CLIMAX, CLIMAX + 8);
            double lin2 = FxDivino.lin(t, CLIMAX + 2, CLIMAX + 13);
            fx.anel(zeno.m_82520_(0, 0.06, 0), CIMA, RAIO_AREA * 0.86 * lin, RAIO_AREA * lin + 0.3, BORDA, 0.8 * (1 - lin));
            // Uses the literal 6.0, not RAIO_AREA, so changing RAIO_AREA does not resize this
            // ring.
            fx.anel(zeno.m_82520_(0, 0.07, 0), CIMA, 6.0 * lin2 * 0.92, 6.0 * lin2 + 0.2, CONTORNO, 0.5 * (1 - lin2));
            // Clarão no topo da coluna.
            fx.brilho(zeno.m_82549_(COLUNA_ATRAS).m_82520_(0, colunaH > 0.05 ? colunaH : ALTURA_COLUNA, 0), 2.6 + 2.0 * lin, NUCLEO, 0.8 * (1 - lin));
        }

        // Fase 4 — CHUVA DE GRAÇA: gotas douradas caindo ao redor.
        double chuva = definicao.timeline().sample("rain", t, 0.0);
        if (chuva > 0.01) {
            for (int k = 0; k < GOTAS; k++) {
                double ang = TAU * FxDivino.hash(k, 6);
                // The square root spreads drops evenly over the disc's area instead of bunching
                // them at the centre.
                double rr = RAIO_CHUVA * Math.sqrt(FxDivino.hash(k, 7));
                // Java's % keeps the sign, so the second +12 and % keep fall in [0, 1) when t <
                // CLIMAX. Each drop cycles every 12 ticks.
                double fall = ((t - CLIMAX + FxDivino.hash(k, 8) * 12.0) % 12.0 + 12.0) % 12.0 / 12.0;
                double y = 9.0 * (1 - fall);
                Vec3 p = zeno.m_82520_(Math.cos(ang) * rr, 0, Math.sin(ang) * rr);
                fx.risco(p.m_82520_(0, y + 0.6, 0), p.m_82520_(0, y, 0), 0.022, BORDA,
                        0.75 * chuva * (1 - 0.3 * fall), false);
                if (fall > 0.86) { // respingo ao tocar o chão
                    // s runs 0..1 over the last 14% of the fall.
                    double s = (fall - 0.86) / 0.14;
                    fx.anel(p.m_82520_(0, 0.05, 0), CIMA, 0.08 + 0.4 * s, 0.14 + 0.5 * s, NUCLEO, 0.5 * chuva * (1 - s));
                }
            }
        }
        return fx.lista();
    }

    @Override public double foco(double t) {
        return Math.max(FxDivino.janela(t, 0, COLUNA, 0.7), FxDivino.janela(t, CLIMAX, CLIMAX + 12, 0.5));
    }
}
