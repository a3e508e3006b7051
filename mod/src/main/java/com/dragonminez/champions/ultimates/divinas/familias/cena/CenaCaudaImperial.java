/*
 * Builds a 76-tick tail-grab ultimate and answers the scene's per-tick queries from it. The
 * definition is created once per instance: camera paths from Shots, then timeline cues, sound cues
 * and fov, energy and light tracks are added to it. The attacker stays fixed while the victim
 * follows a keyframed path. efeitos, origemEnergia and impacto all read that path, so moving a
 * keyframe also moves the tail, the rings and the beam. luz reads the stored timeline, and pulso
 * and foco rebuild their envelopes from the tick constants.
 */
package com.dragonminez.champions.ultimates.divinas.familias.cena;

import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.combat.ChampionsUltimateTimeline;
import com.dragonminez.champions.combat.ChampionsWave3UltimateChoreography;
import com.dragonminez.champions.ultimates.divinas.diretor.SonsDivinos;

import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/** Cauda Imperial (família CAPTURA): a cauda prende a vítima, aperta duas vezes, arremessa e finaliza com um feixe de ki. */
final class CenaCaudaImperial implements CenaDivina {

    static final String ID = "cauda_imperial_ultimate";
/**
 * Tick marks for the scene, listed out of time order: ATO (44) falls between ARREMESSO (38) and
 * CLIMAX (50). Changing one of them also shifts every offset built from it in the tracks and the
 * effects.
 */
static final int VIRA = 2, LACO = 8,
            APERTO1 = 22, APERTO2 = 30, ARREMESSO = 38,
            CLIMAX = 50, ATO = 44, RECUPERA = 64, DURACAO = 76;

    /**
     * Built once per instance and shared by definicao() and luz().
     */
    private final ChampionsUltimateDefinition definicao = criar();

    private static ChampionsUltimateDefinition criar() {
        // The three path calls cover ticks 0–20, 20–ARREMESSO and ARREMESSO–DURACAO. The last call
        // adds a middle keyframe at CLIMAX.
        var shots = new ChampionsWave3UltimateChoreography.Shots()
                // três tomadas de câmera: laço/apertos, arremesso e clímax
                .path( 0,-3.6, 0.55,-1.90,-1.30,1.45,  0, 20,-3.40, 0.65,-2.20,-1.00,1.90, 0)
                .path(20, 0.55, 2.05, 2.25,-0.75,2.20,  0, ARREMESSO, 0.35, 2.10, 2.45,-0.60,2.25, 0)
                .path(ARREMESSO,-2.75, 2.05,-0.95, 3.20,1.60,  0, CLIMAX,-2.60, 2.00,-0.90, 6.20,0.90, 0,
                        DURACAO,-2.90, 2.20,-1.20, 7.40,0.60, 0);

        // The gameplay and sound cues below are appended to the list returned by shots.cuts().
        List<ChampionsUltimateTimeline.Cue> cues = shots.cuts();
        cues.add(ChampionsWave3UltimateChoreography.cue(VIRA, ChampionsUltimateTimeline.Kind.CHARGE));
        // Contact indices 0–2 line up with pesoContato, which gives 0.08 to index 0 and 0.10 to
        // indices 1 and 2.
        cues.add(ChampionsWave3UltimateChoreography.cue(LACO, ChampionsUltimateTimeline.Kind.CONTACT, 0));
        cues.add(ChampionsWave3UltimateChoreography.cue(APERTO1, ChampionsUltimateTimeline.Kind.CONTACT, 1));
        cues.add(ChampionsWave3UltimateChoreography.cue(APERTO2, ChampionsUltimateTimeline.Kind.CONTACT, 2));
        cues.add(ChampionsWave3UltimateChoreography.cue(ARREMESSO, ChampionsUltimateTimeline.Kind.RELEASE));
        cues.add(ChampionsWave3UltimateChoreography.cue(CLIMAX, ChampionsUltimateTimeline.Kind.CLIMAX));
        cues.add(ChampionsWave3UltimateChoreography.cue(RECUPERA, ChampionsUltimateTimeline.Kind.RECOVERY));

        // Sons: laço, apertos, arremesso, disparo do feixe e impacto final.
cues.add(SonsDivinos.deixa(LACO, "claymore_swing", 1.0, 1.6));
cues.add(SonsDivinos.deixa(APERTO1, "critic_punch1", 0.9, 0.7, 12));
cues.add(SonsDivinos.deixa(APERTO2, "critic_punch1", 0.95, 0.65, 12));
cues.add(SonsDivinos.deixa(ARREMESSO, "knockback_character", 0.8, 1.0));
// Tick 46 (ARREMESSO + 8) equals CLIMAX - 4, the tick at which efeitos starts drawing the beam.
// The tracks below also use 46 as a keyframe.
cues.add(SonsDivinos.deixa(ARREMESSO + 8, "ki_beam_fire", 0.45, 1.6));
cues.add(SonsDivinos.deixa(CLIMAX, "critic_punch2", 1.5, 1.0));
cues.add(SonsDivinos.deixa(CLIMAX, "ki_explosion_impact", 0.9, 1.06, 30));
        // The energy track peaks at 1.3 at CLIMAX, while the light track peaks at exactly 1.0, the
        // upper bound luz clamps to. Every track returns to its rest value at tick 70 (DURACAO -
        // 6).
        return new ChampionsUltimateDefinition(ID, new ChampionsUltimateTimeline(DURACAO, cues, Map.of(
                "fov", ChampionsWave3UltimateChoreography.scalar(0, .92, LACO, .88, 20, .90,
                        ARREMESSO, 1.00, ARREMESSO + 8, .94, CLIMAX, 1.12,
                        60, 1.02, DURACAO - 6, 1.00),
                "energy", ChampionsWave3UltimateChoreography.scalar(0, 0, LACO, .3, APERTO1, .55,
                        APERTO2, .7, ARREMESSO + 8, .9, CLIMAX, 1.3,
                        60, .2, DURACAO - 6, 0),
                "light.intensity", ChampionsWave3UltimateChoreography.scalar(0, 0, LACO, .2, APERTO1, .5,
                        APERTO2, .6, ARREMESSO + 8, .8, CLIMAX, 1.0,
                        60, .3, DURACAO - 6, 0)), shots.tracks()),
                "ult.cauda_imperial", "ult.cauda_imperial_reaction", 16.0,
                new ChampionsUltimateDefinition.DivinaVisuals(
        ChampionsUltimateDefinition.Family.CAPTURA, ID, 0xFFF2C8, 0xFFC531, 0xB06BFF, 0xFFD34A, 1.6));
    }

    @Override public ChampionsUltimateDefinition definicao() { return definicao; }
    @Override public String clipe() { return "ult.cauda_imperial"; }
    @Override public int atoTick() { return ATO; }
    /**
     * This gives tick 55, one tick earlier than the interface default of climax + 6.
     */
    @Override public int atoBatida() { return CLIMAX + 5; }
    /**
     * This matches vitima, which holds the victim at the origin until its tick-12 keyframe.
     */
    @Override public boolean moveVitima(double t) { return t >= 12; }
    @Override public boolean temContatos() { return true; }
    @Override public double pesoContato(int i) { return i == 0 ? .08 : (i == 1 || i == 2) ? .10 : 0; }
    @Override public ChampionsUltimateDefinition.DamageKind tipoFinal() { return ChampionsUltimateDefinition.DamageKind.KI; }

    /**
     * The attacker never moves, and direcaoAtacante replaces the interface's +x facing with -x.
     */
    @Override public Vec3 atacante(double t) {
        return new Vec3(-1.6, 0, 0);
    }
    @Override public Vec3 direcaoAtacante(double t) {
        return new Vec3(-1.0, 0, 0);
    }

    @Override public Vec3 vitima(double t) {
        // A NaN or infinite tick is treated as 0, so the path starts at the origin.
        double x = Double.isFinite(t) ? t : 0;
        // The arguments after the tick come in groups of tick, x, y, z. The victim is lifted to
        // (-0.65, 1.7) by tick 20 and dips slightly on each squeeze. It is then thrown to (4.6,
        // 2.4) by ATO, lands at (6.4, 0) at CLIMAX and slides to x = 7.6 by tick 60.
        return ChampionsWave3UltimateChoreography.path(x, 0, 0, 0,  0, 12, 0,  0, 0,
                20, -.65, 1.7, 0,  21, -.65, 1.7, 0,  23, -.62, 1.62, 0,
                29, -.62, 1.62, 0, 31, -.60, 1.56, 0, ARREMESSO, -.55, 1.8, 0,
                ATO, 4.60, 2.4, 0,
                CLIMAX, 6.4, 0, 0, 60, 7.6, 0, 0);
    }
    // Antes do arremesso a energia sai da raiz da cauda; depois, de um ponto acima do ombro.
    @Override public Vec3 origemEnergia(double t) {
        // Before tick 38 this returns (-1.3, 0.85, 0). From tick 38 on it returns (-1.15, 1.95,
        // -0.15).
        return atacante(t).m_82549_(t < ARREMESSO ? RAIZ_CAUDA : new Vec3(0.45, 1.95, -0.15));
    }
    /**
     * Declared after its first use, which is allowed because it is a static constant. efeitos also
     * uses it as the tail's anchor.
     */
    static final Vec3 RAIZ_CAUDA = new Vec3(0.3, 0.85, 0); // raiz da cauda, relativa ao atacante
    static final int SEGMENTOS_CAUDA = 7;
/**
 * These are the same colours passed to DivinaVisuals, so the effects match the definition's
 * palette.
 */
private static final int NUCLEO = 0xFFF2C8, BORDA = 0xFFC531;
private static final int CONTORNO = 0xB06BFF;
    /**
     * Evaluates to (6.4, 0.6, 0), which is where the beam ends.
     */
    @Override public Vec3 impacto() { return vitima(CLIMAX).m_82520_(0, 0.6, 0); }
    @Override public double raioExplosao(double t) {
        // The radius grows from 0.36 when progress is 0 up to 3.0 when progress is 1.
        return (3.0 * (0.12 + 0.88 * ChampionsWave3UltimateChoreography.progress(t, 0, 7)));
    }
    @Override public double pulso(double t) {
        // A non-finite tick gives 0. Otherwise the result is the largest of the six envelopes, so
        // overlapping pulses are not added together.
        if (!Double.isFinite(t)) return 0;
        double p = 0;
        p = Math.max(p, ChampionsWave3UltimateChoreography.pulse(t, LACO, 4, 0.35));
        p = Math.max(p, ChampionsWave3UltimateChoreography.pulse(t, APERTO1, 3, 0.45));
        p = Math.max(p, ChampionsWave3UltimateChoreography.pulse(t, APERTO2, 3, 0.50));
        p = Math.max(p, ChampionsWave3UltimateChoreography.pulse(t, ARREMESSO, 6, 0.40));
        p = Math.max(p, ChampionsWave3UltimateChoreography.pulse(t, CLIMAX, 12, 1.0));
        p = Math.max(p, ChampionsWave3UltimateChoreography.pulse(t, atoBatida(), 8, 0.55));
        return p;
    }
    @Override public double luz(double t) { return Math.max(0, Math.min(1, definicao.timeline().sample("light.intensity", t, 0))); }

    private static final Vec3 CIMA = new Vec3(0, 1, 0);
    @Override public List<FxDivino> efeitos(double t) {
        FxDivino.Lista fx = new FxDivino.Lista();
        // A NaN tick, or one outside 0..DURACAO, returns an empty list.
        if (!Double.isFinite(t) || t < 0 || t > DURACAO) return fx.lista();
        // Cauda em segmentos da raiz até a vítima, do laço até logo após o arremesso.
        final double FIM = 40.0;
        if (t >= 7 && t < FIM) {
            // The tail is drawn from tick 7 up to (but not including) FIM. rolo fades it in over
            // ticks 7–9 and out over ticks 38–40.
            double rolo = FxDivino.lin(t, 7, 9) * (1 - FxDivino.lin(t, ARREMESSO, FIM));
            Vec3 a = atacante(t).m_82549_(RAIZ_CAUDA);
            Vec3 v = vitima(t).m_82520_(0, 1.5, 0);
            int N = SEGMENTOS_CAUDA;
            Vec3 anterior = a;
            for (int i = 1; i <= N; i++) {
                double u = (double)i / N;
                // u runs from 1/7 to 1, so the first point (the root) is never recomputed.
                Vec3 base = a.m_165921_(v, u);
                // arco para cima e ondulação lateral que some na ponta
                double lev = 0.62 * Math.sin(Math.PI * u);
                double auger = 0.20 * Math.sin(u * 2 * Math.PI + t * 0.22) * (1 - u);
                // The last point snaps exactly to the victim. The width tapers from about 0.083 at
                // the first segment to 0.052 at the tip.
                Vec3 atual = i == N ? v : base.m_82520_(0, lev, auger);
                fx.risco(anterior, atual, 0.088 - 0.036 * u, BORDA, 0.85 * rolo, false);
                anterior = atual;
            }
            fx.anel(v, CIMA, 0.25, 0.34, BORDA, 0.9 * rolo);
            // anéis de aperto nos dois contatos
            for (int b : new int[] {22, 30}) {
                if (t < (double)b - 0.5 || t > (double)b + 4) continue;
                double no = FxDivino.lin(t, b, b + 4);
                fx.anel(v, CIMA, (0.30 + 0.60 * no), (0.38 + 0.75 * no), NUCLEO, 0.85 * (1 - no));
                fx.brilho(v, 0.55, BORDA, 0.70 * (1 - no));
            }
        }
        // anel de soltura no ponto do arremesso
        if (t >= ARREMESSO && t < ARREMESSO + 6) {
            double no = FxDivino.lin(t, ARREMESSO, ARREMESSO + 6);
            // The ring stays at the victim's tick-38 position and faces along the x axis.
            fx.anel(vitima(ARREMESSO).m_82520_(0, 1.5, 0), new Vec3(1, 0, 0),
                    0.20 + 1.30 * no, 0.30 + 1.50 * no,
                    CONTORNO, 0.7 * (1 - no));
        }
        // carga na origem da energia e feixe que avança até o impacto
        if (t >= CLIMAX - 8 && t < CLIMAX + 7) {
            Vec3 r = origemEnergia(t);
            fx.brilho(r, 0.1 + 0.16 * FxDivino.lin(t, CLIMAX - 8, CLIMAX - 2), CONTORNO,
                    0.9 * FxDivino.lin(t, CLIMAX - 8, CLIMAX - 5) * (1 - FxDivino.lin(t, CLIMAX + 2, CLIMAX + 6)));
            if (t >= CLIMAX - 4) {
                Vec3 aponta = r.m_165921_(impacto(), FxDivino.lin(t, CLIMAX - 4, CLIMAX));
                double grossSlash = 0.060 + 0.050 * FxDivino.sino(t, CLIMAX - 4, CLIMAX + 6);
                fx.feixe(r, aponta, grossSlash, (1 - FxDivino.lin(t, CLIMAX + 3, CLIMAX + 7)), false);
            }
        }
        return fx.lista();
    }

    @Override public double foco(double t) {
        // Focus is active over ticks 18–38 and ATO–56, taking the stronger of the two windows
        // where they meet.
        return Math.max(FxDivino.janela(t, 18, 38, 0.7), FxDivino.janela(t, ATO, CLIMAX + 6, 0.6));
    }
}
