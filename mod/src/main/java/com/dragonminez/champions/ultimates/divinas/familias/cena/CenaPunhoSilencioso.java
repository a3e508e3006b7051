package com.dragonminez.champions.ultimates.divinas.familias.cena;

import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.combat.ChampionsUltimateTimeline;
import com.dragonminez.champions.combat.ChampionsWave3UltimateChoreography;
import com.dragonminez.champions.ultimates.divinas.diretor.SonsDivinos;

import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * Punho Silencioso — o golpe atrasado:
 * <ul>
 *   <li><b>Tick 8 — o toque:</b> o punho encosta na vítima, com um brilho
 *       seco e quase sem som.</li>
 *   <li><b>Tick 12 — o silêncio:</b> ondulações discretas se fecham no ponto
 *       do toque.</li>
 *   <li><b>Tick 22 — o estouro:</b> clarão, anéis que se abrem, um rastro
 *       varrendo o chão e a vítima arremessada.</li>
 * </ul>
 */
final class CenaPunhoSilencioso implements CenaDivina {

    static final String ID = "punho_silencioso_ultimate";

    /**
     * ATO = 18, atoBatida() = 28. Scalar keyframes and cues below must stay in ascending order.
     */
    static final int AVANCO = 2;
    static final int TOQUE = 8;
    static final int SILENCIO = 12; // primeira onda nasce
    static final int CLIMAX = 22;   // o estouro
    static final int ATO = CLIMAX - 4;
    static final int RECUPERA = 40;
    static final int DURACAO = 52;

    private static final int NUCLEO = 0xEAF6FF;
    private static final int BORDA = 0x6FB8FF;
    private static final int CONTORNO = 0x1E4FB8;
    private static final Vec3 CIMA = new Vec3(0, 1, 0);
    private static final Vec3 EIXO = new Vec3(1, 0, 0);

    /** Rastro do punho durante o avanço. */
    private static final double[][] RASTROS = {
            {AVANCO, TOQUE + 1, 1.5, 3.0},
    };
    /** Raio, opacidade e duração do estouro. */
    static final double RAIO_ESTOURO = 1.1;
    static final double ALFA_ESTOURO = 0.5;
    /**
     * With progress(t, 1, 6), opacity holds at 0.5 until tick 1 and reaches 0 at 6. It is 0
     * outside [0, 6).
     */
    static final int VIDA_ESTOURO = 6;

    @Override public String clipe() { return "ult.punho_silencioso"; }
    @Override public int atoTick() { return ATO; }
    @Override public int atoBatida() { return CLIMAX + 6; }
    @Override public double[][] rastros() { return RASTROS; }
    /**
     * Grows from 1.1 * 0.15 = 0.165 at t = 0 to 1.1 by tick 3.
     */
    @Override public double raioExplosao(double t) { return RAIO_ESTOURO * (0.15 + 0.85 * ChampionsWave3UltimateChoreography.progress(t, 0, 3)); }
    @Override public double opacidadeExplosao(double t) {
        return t >= 0 && t < VIDA_ESTOURO ? ALFA_ESTOURO * (1 - ChampionsWave3UltimateChoreography.progress(t, 1, VIDA_ESTOURO)) : 0;
    }
    @Override public ChampionsUltimateDefinition.DamageKind tipoFinal() { return ChampionsUltimateDefinition.DamageKind.KI; }
    @Override public boolean temContatos() { return true; }
    /**
     * Only contact 0 carries weight, matching the single CONTACT cue with index 0 at TOQUE.
     */
    @Override public double pesoContato(int i) { return i == 0 ? 0.10 : 0.0; }
    @Override public boolean moveVitima(double t) { return t >= CLIMAX; }

    private final ChampionsUltimateDefinition definicao = criar();

    private static ChampionsUltimateDefinition criar() {
        var shots = new ChampionsWave3UltimateChoreography.Shots()
                // Aproximação da câmera durante o avanço e o toque.
                .path(0, -1.2, 1.45, 4.3, -1.2, 1.2, 0,
                        SILENCIO, -0.7, 1.35, 3.9, -0.6, 1.2, 0)
                // Ato 1 — órbita curta em torno do punho enquanto a onda se
                // comprime em silêncio.
                .orbit(SILENCIO, CLIMAX, new Vec3(-0.35, 1.2, 0), 1.7, 0.1, 90, 0, 1)
                // Ato 2 — o ESTOURO (plano aberto, panorama das ondas varrendo).
                .path(CLIMAX, -4.2, 2.1, 5.6, 2.5, 1.0, 0,
                        DURACAO, -4.8, 2.3, 6.2, 5.8, 0.8, 0);

        var cues = shots.cuts();
        cues.add(ChampionsWave3UltimateChoreography.cue(AVANCO, ChampionsUltimateTimeline.Kind.CHARGE));
        cues.add(ChampionsWave3UltimateChoreography.cue(TOQUE, ChampionsUltimateTimeline.Kind.CONTACT, 0));
        cues.add(ChampionsWave3UltimateChoreography.cue(SILENCIO, ChampionsUltimateTimeline.Kind.RELEASE));
        cues.add(ChampionsWave3UltimateChoreography.cue(CLIMAX, ChampionsUltimateTimeline.Kind.CLIMAX));
        cues.add(ChampionsWave3UltimateChoreography.cue(RECUPERA, ChampionsUltimateTimeline.Kind.RECOVERY));

        // Trilha: soco leve no toque → soco crítico e explosão no estouro →
        // sopro quando a vítima é arremessada.
        cues.add(SonsDivinos.deixa(TOQUE, "punch2", 0.35, 1.2));
        cues.add(SonsDivinos.deixa(CLIMAX, "critic_punch2", 1.7, 0.85));
        cues.add(SonsDivinos.deixa(CLIMAX, "ki_explosion_impact", 1.0, 1.06, 28));
        cues.add(SonsDivinos.deixa(CLIMAX + 3, "evasion2", 0.6, 0.6));

        var timeline = new ChampionsUltimateTimeline(DURACAO, cues, Map.of(
                // FOV: fecha devagar durante o silêncio e o estouro abre tudo.
                "fov", ChampionsWave3UltimateChoreography.scalar(0, 0.95, TOQUE, 0.9, 12, 0.88, CLIMAX - 1, 0.86, CLIMAX, 1.14, CLIMAX + 10, 1.04, DURACAO - 8, 1.0),
                // Energia: sobe no toque, cai no silêncio, explode no estouro e some.
                "energy", ChampionsWave3UltimateChoreography.scalar(0, 0.0, TOQUE, 0.3, 12, 0.15, CLIMAX - 1, 0.2, CLIMAX, 1.4, CLIMAX + 12, 0.2, CLIMAX + 22, 0.0),
                "light.intensity", ChampionsWave3UltimateChoreography.scalar(0, 0.0, TOQUE, 0.3, 12, 0.10, CLIMAX - 1, 0.10, CLIMAX, 1.0, CLIMAX + 12, 0.3, CLIMAX + 22, 0.0)
        ), shots.tracks());
        return new ChampionsUltimateDefinition(ID, timeline, "ult.punho_silencioso", "ult.punho_silencioso_reaction",
                16.0,
                new ChampionsUltimateDefinition.DivinaVisuals(ChampionsUltimateDefinition.Family.ATRASO, "punho_silencioso_ultimate",
                        0xEAF6FF, 0x6FB8FF, 0x1E4FB8, 0x7FD0FF, 2.2));
    }

    @Override public ChampionsUltimateDefinition definicao() { return definicao; }

    @Override public Vec3 atacante(double t) {
        // The attacker dashes from -2.5 to -0.95 by the touch, holds there through the silence,
        // and steps back to -1.15 at 26.
        return ChampionsWave3UltimateChoreography.path(Double.isFinite(t) ? t : 0,
                0.0, -2.5, 0.0, 0.0, TOQUE, -0.95, 0.0, 0.0, CLIMAX, -0.95, 0.0, 0.0, CLIMAX + 4, -1.15, 0.0, 0.0);
    }
    @Override public Vec3 vitima(double t) {
        // The victim holds still until 22 and is flung to x = 7.2 by 34. A non-finite t is sampled
        // as 0.
        return ChampionsWave3UltimateChoreography.path(Double.isFinite(t) ? t : 0,
                0.0, 0.0, 0.0, 0.0, CLIMAX, 0.0, 0.0, 0.0, CLIMAX + 3, 1.8, 0.35, 0.0, CLIMAX + 8, 5.4, 0.25, 0.0, CLIMAX + 12, 7.2, 0.0, 0.0);
    }
    @Override public Vec3 origemEnergia(double t) { return atacante(t).m_82520_(0.62, 1.18, 0.12); }
    /**
     * A constant, so the touch marks stay where the blow landed while the victim is thrown.
     */
    @Override public Vec3 impacto() { return new Vec3(0.05, 1.3, 0.0); } // o toque mora no torso da vítima

    @Override
    public double luz(double t) {
        // Luz segue a curva da timeline.
        return Math.max(0, Math.min(1, definicao.timeline().sample("light.intensity", t, 0.0)));
    }

    @Override
    public double pulso(double t) {
        // Guards NaN, which Math.max would otherwise propagate.
        if (!Double.isFinite(t)) return 0;
        return Math.max(Math.max(
                ChampionsWave3UltimateChoreography.pulse(t, TOQUE, 4, 0.2),
                ChampionsWave3UltimateChoreography.pulse(t, CLIMAX, 14, 1.0)),
                ChampionsWave3UltimateChoreography.pulse(t, atoBatida(), 8, 0.6));
    }

    @Override
    public List<FxDivino> efeitos(double t) {
        var fx = new FxDivino.Lista();
        // Empty list for a non-finite t or a t outside [0, DURACAO].
        if (!Double.isFinite(t) || t < 0 || t > DURACAO) return fx.lista();

        // Riscos de velocidade atrás do atacante durante o avanço.
        if (t >= AVANCO && t < TOQUE + 2) {
            // Fades in over one tick from AVANCO and out over TOQUE..TOQUE+2, where the window
            // ends.
            double fade = FxDivino.lin(t, AVANCO, AVANCO + 1) * (1.0 - FxDivino.lin(t, TOQUE, TOQUE + 2));
            Vec3 pos = atacante(t);
            for (int k = 0; k < 7; k++) {
                double y = 0.25 + 1.45 * FxDivino.hash(k, 1);
                double z = 0.5 * (FxDivino.hash(k, 2) - 0.5);
                double len = 1.2 + 1.6 * FxDivino.hash(k, 3);
                // Streaks extend toward negative x, behind the forward-moving attacker.
                fx.risco(pos.m_82520_(-0.25, y, z), pos.m_82520_(-0.25 - len, y, z), 0.02, NUCLEO, 0.55 * fade, true);
            }
        }
        Vec3 imp = impacto();
        // Fase 1 — TOQUE: um brilho seco no ponto, sem estouro ainda.
        if (t >= TOQUE - 0.5 && t < SILENCIO + 1) {
            double lin = FxDivino.lin(t, TOQUE, SILENCIO);
            fx.brilho(imp, 0.24, NUCLEO, 0.9 * (1 - lin * 0.7));
            fx.anel(imp, EIXO, 0.05 + 0.4 * lin, 0.1 + 0.45 * lin, BORDA, 0.8 * (1 - lin));
        }
        // Fase 2 — SILÊNCIO: ondulações discretas se fecham no ponto do toque.
        if (t >= SILENCIO && t < CLIMAX) {
            double lin = FxDivino.lin(t, SILENCIO, SILENCIO + 2);
            for (int k = 0; k < 3; k++) {
                // Three rings staggered by a third of a 5-tick cycle. Radius shrinks from 0.9 to
                // 0.1 as age grows while alpha rises, so the rings close in.
                double age = ((t - SILENCIO) / 5.0 + k / 3.0) % 1.0;
                double r = 0.1 + 0.8 * (1 - age);
                fx.anel(imp, EIXO, r * 0.8, r, CONTORNO, 0.4 * age * lin);
            }
            fx.brilho(imp, 0.16, BORDA, 0.35 * lin);
        }
        // Fase 3 — O ESTOURO: clarão no ponto, anéis que se abrem e um rastro
        // varrendo o chão.
        if (t >= CLIMAX - 1 && t < CLIMAX + 22) {
            double lin = FxDivino.lin(t, CLIMAX, CLIMAX + 6);
            double lin2 = FxDivino.lin(t, CLIMAX + 1, CLIMAX + 10);
            fx.brilho(imp, 0.3 + 0.5 * lin, NUCLEO, 0.75 * (1 - lin));
            fx.anel(imp, EIXO, 0.2 + 2.2 * lin, 0.32 + 2.45 * lin, BORDA, 0.8 * (1 - lin));
            fx.anel(new Vec3(0.2, 0.05, 0), CIMA, 0.3 + 3.4 * lin2, 0.45 + 3.8 * lin2, CONTORNO, 0.6 * (1 - lin2));
            // The sweep reaches 8.5 by tick 31, then fades over 31..44. wf hits 0 exactly where
            // the window closes.
            double w = 8.5 * FxDivino.lin(t, CLIMAX, CLIMAX + 9);
            double wf = 1.0 - FxDivino.lin(t, CLIMAX + 9, CLIMAX + 22);
            fx.risco(new Vec3(0.2, 0.06, 0), new Vec3(0.2 + w, 0.06, 0), 0.32, BORDA, 0.55 * wf, false);
            fx.risco(new Vec3(0.2, 0.07, 0), new Vec3(0.2 + w, 0.07, 0), 0.1, NUCLEO, 0.7 * wf, false);
        }
        return fx.lista();
    }

    @Override public double foco(double t) { return FxDivino.janela(t, TOQUE - 2, CLIMAX, 0.9); }
}
