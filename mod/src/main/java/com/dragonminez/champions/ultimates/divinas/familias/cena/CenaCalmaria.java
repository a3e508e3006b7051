/*
 * Defines the Calmária divine ultimate as one scene: criar assembles, once per instance, a
 * definition whose timeline holds camera paths, CHARGE/RELEASE/CONTACT/CLIMAX/RECOVERY cues, sound
 * cues and named scalar curves over 84 ticks. Every other method is a pure function of the tick
 * time and reads that timeline or the precomputed victim path. The attacker position, energy
 * origin, impact point and the per-hit effects are all derived from vitima, so changing the VITIMA
 * keys moves the whole scene. efeitos and luz sample the "lines" and "light.intensity" curves, so
 * those curve names must stay in step with criar.
 */
package com.dragonminez.champions.ultimates.divinas.familias.cena;

import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.combat.ChampionsUltimateTimeline;
import com.dragonminez.champions.combat.ChampionsWave3UltimateChoreography;
import com.dragonminez.champions.ultimates.divinas.diretor.SonsDivinos;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * Calmária: seis golpes curtos empurram a vítima para trás, seguidos pelo golpe final no clímax
 * e pela recuperação.
 */
final class CenaCalmaria implements CenaDivina {

    static final String ID = "calmaria_ultimate";
    static final int RESPIRA = 0;
    static final int PARA = 8;
    static final int LINHAS = 12;
    static final int CLIMAX = 56;
    static final int ATO = 50;
    static final int RECUPERA = 70;
    static final int DURACAO = 84;

    /**
     * Six hits five ticks apart; the index of each tick is shared by its CONTACT cue, its punch
     * sound and pesoContato.
     */
    static final int[] GOLPES = {20, 25, 30, 35, 40, 45};
    /**
     * Recoil per hit along x; after all six hits the victim sits 6 × 0.32 = 1.92 back.
     */
    private static final double EMPURRA = 0.32;

    private final ChampionsUltimateDefinition definicao = criar();

    private static ChampionsUltimateDefinition criar() {
        // Each path key is a tick followed by six values; the three paths meet at ticks 12 and 48,
        // where the shot cuts.
        final var shots = new ChampionsWave3UltimateChoreography.Shots()
                .path(RESPIRA, -0.38, 1.64, 1.52, -1.05, 1.57, 0,
                        6, -0.44, 1.63, 1.45, -1.05, 1.57, 0,
                        12, -0.50, 1.62, 1.38, -1.04, 1.56, 0)
                .path(12, -1.60, 2.35, 6.90, -0.35, 1.05, 0,
                        30, -0.90, 2.15, 7.10, 0.45, 1.10, 0,
                        48, -0.20, 2.05, 7.00, 1.20, 1.10, 0)
                .path(48, -2.55, 0.32, 2.05, 0.95, 1.45, 0,
                        56, -2.75, 0.30, 2.25, 1.60, 1.25, 0,
                        66, -2.95, 0.45, 2.60, 5.20, 0.90, 0,
                        DURACAO, -3.10, 0.55, 2.80, 5.80, 0.80, 0);
        // The list returned by cuts() is appended to in place, so every cue and sound below joins
        // the camera cuts in one list.
        final List<ChampionsUltimateTimeline.Cue> deixas = shots.cuts();
        deixas.add(ChampionsWave3UltimateChoreography.cue(PARA, ChampionsUltimateTimeline.Kind.CHARGE));
        deixas.add(ChampionsWave3UltimateChoreography.cue(LINHAS, ChampionsUltimateTimeline.Kind.RELEASE));
        // The hit index is passed with the cue so it can be matched to pesoContato(i).
        for (int i = 0; i < GOLPES.length; i++) deixas.add(ChampionsWave3UltimateChoreography.cue(GOLPES[i], ChampionsUltimateTimeline.Kind.CONTACT, i));
        deixas.add(ChampionsWave3UltimateChoreography.cue(CLIMAX, ChampionsUltimateTimeline.Kind.CLIMAX));
        deixas.add(ChampionsWave3UltimateChoreography.cue(RECUPERA, ChampionsUltimateTimeline.Kind.RECOVERY));
        deixas.add(SonsDivinos.deixa(RESPIRA, "oozaru_heartbeat", 1.0, 0.72, 10));
        deixas.add(SonsDivinos.deixa(PARA, "tp_short", 0.8, 1.25));
        deixas.add(SonsDivinos.deixa(LINHAS, "knockback_character", 0.6, 1.30));
        final String[] golpes = {"punch1", "punch2", "punch3", "punch4", "punch5", "punch6"};
        // Pitch rises by 0.03 per hit, from 1.05 on the first punch to 1.20 on the sixth.
        for (int i = 0; i < GOLPES.length; i++)
            deixas.add(SonsDivinos.deixa(GOLPES[i], golpes[i], 0.9, 1.05 + i * 0.03));
        deixas.add(SonsDivinos.deixa(ATO, "aura_start", 0.5, 0.85, 5));
        deixas.add(SonsDivinos.deixa(CLIMAX, "critic_punch2", 1.6, 0.85));
        deixas.add(SonsDivinos.deixa(CLIMAX, "oozaru_fist", 0.8, 1.10, 26));
        deixas.add(SonsDivinos.deixa(CLIMAX + 4, "evasion2", 0.6, 0.70));

        // Scalar curves are tick/value pairs; "lines" stays 0 until tick 11 and jumps to 1 at tick
        // 12, so the speed lines appear in one tick on the RELEASE cue.
        final var timeline = new ChampionsUltimateTimeline(DURACAO, deixas, Map.of(
                "fov", ChampionsWave3UltimateChoreography.scalar(
                        RESPIRA, 0.86, PARA, 0.84, LINHAS, 0.98, 30, 1.00, 48, 0.94, 54, 0.90,
                        CLIMAX, 1.12, 62, 1.06, RECUPERA + 2, 1.00),
                "energy", ChampionsWave3UltimateChoreography.scalar(
                        RESPIRA, 0.05, PARA, 0.05, LINHAS, 0.50, 46, 0.60, 54, 0.80,
                        CLIMAX, 1.30, 66, 0.20, RECUPERA + 4, 0.0),
                "light.intensity", ChampionsWave3UltimateChoreography.scalar(
                        RESPIRA, 0.12, PARA, 0.12, LINHAS, 0.45, 46, 0.50, CLIMAX, 1.0,
                        66, 0.25, RECUPERA + 6, 0.0),
                "lines", ChampionsWave3UltimateChoreography.scalar(
                        RESPIRA, 0.0, LINHAS - 1, 0.0, LINHAS, 1.0, LINHAS + 6, 0.9, 20, 0.35,
                        46, 0.35, CLIMAX, 1.0, CLIMAX + 6, 0.0)
        ), shots.tracks());
        return new ChampionsUltimateDefinition(ID, timeline,
                "ult.calmaria",
                "ult.calmaria_reaction",
                24.0,
                new ChampionsUltimateDefinition.DivinaVisuals(
                        ChampionsUltimateDefinition.Family.CONTRA, ID, 0xF6FCFF, 0xA9EEFF,
                        0x3E86C8, 0xFFE3A0, 2.6));
    }

    @Override public ChampionsUltimateDefinition definicao() { return definicao; }
    @Override public String clipe() { return "ult.calmaria"; }
    @Override public int atoTick() { return ATO; }
    @Override public int atoBatida() { return CLIMAX + 6; }
    /**
     * Tick 19 is the first victim key before the first hit, where the recoil starts.
     */
    @Override public boolean moveVitima(double tempo) { return tempo >= GOLPES[0] - 1; }
    @Override public boolean temContatos() { return true; }
    /**
     * Each of the six hits weighs 0.07, 0.42 in all; any index outside 0..5 contributes nothing.
     */
    @Override public double pesoContato(int indice) { return indice >= 0 && indice < GOLPES.length ? 0.07 : 0; }
    @Override public ChampionsUltimateDefinition.DamageKind tipoFinal() { return ChampionsUltimateDefinition.DamageKind.STRIKE; }

    @Override
    public Vec3 atacante(double tempo) {
        // The victim is clamped at the climax, so after tick 56 the attacker keeps its place while
        // the victim is launched.
        final Vec3 vitima = vitima(Math.min(tempo, CLIMAX));
        if (tempo < LINHAS)
            return new Vec3(-1.05, 0, 0);
        // Slides from x -1.05 at tick 12 to -0.80 at tick 18; the victim is still at x 0 then, so
        // the next branch (victim x - 0.80) starts with no jump.
        if (tempo < GOLPES[0] - 2)
            return new Vec3(-1.05 + 0.25 * ChampionsWave3UltimateChoreography.progress(tempo, LINHAS, GOLPES[0] - 2), 0, 0);
        if (tempo < 48)
            return new Vec3(vitima.f_82479_ - 0.80, 0, 0);
        // From tick 48 the attacker draws back to 0.98 behind the victim at tick 53, lunges to
        // 0.72 at the climax and closes to 0.45 by tick 64.
        return ChampionsWave3UltimateChoreography.path(tempo,
                48, vitima.f_82479_ - 0.80, 0, 0,
                CLIMAX - 3, vitima.f_82479_ - 0.98, 0, 0,
                CLIMAX, vitima.f_82479_ - 0.72, 0, 0,
                CLIMAX + 8, vitima.f_82479_ - 0.45, 0, 0);
    }

    private static final double[] VITIMA = caminhoVitima();

    // Cada golpe recua a vítima EMPURRA; depois do clímax ela é lançada para trás e para cima.
    private static double[] caminhoVitima() {
        // Room for 19 keys of four doubles (one start key, two per hit, six after the climax) =
        // 76, exactly what the code below writes.
        double[] dados = new double[(GOLPES.length * 2 + 7) * 4];
        int indice = chave(dados, 0, 0, 0, 0);
        double recuo = 0;
        // The key after one hit and the key before the next share the same x, so the victim holds
        // still between hits and only slides in the two ticks around each one; for hit 20, x goes
        // from 0 at tick 19 to 0.32 at tick 21.
        for (int golpe : GOLPES) {
            indice = chave(dados, indice, golpe - 1, recuo, 0);
            recuo += EMPURRA;
            indice = chave(dados, indice, golpe + 1, recuo, 0);
        }
        // With recuo 1.92, x runs 1.92 at 56, 3.22 at 58, 5.02 at 61, 6.42 at 64, 6.92 at 66 and
        // 7.42 at 72; the second value rises to 0.90 at tick 61 and is back to 0 by tick 66.
        indice = chave(dados, indice, CLIMAX, recuo, 0);
        indice = chave(dados, indice, CLIMAX + 2, recuo + 1.30, 0.55);
        indice = chave(dados, indice, CLIMAX + 5, recuo + 3.10, 0.90);
        indice = chave(dados, indice, CLIMAX + 8, recuo + 4.50, 0.50);
        indice = chave(dados, indice, CLIMAX + 10, recuo + 5.00, 0);
        indice = chave(dados, indice, 72, recuo + 5.50, 0);
        // Trims to the written length, which here equals the allocated 76.
        return Arrays.copyOf(dados, indice);
    }

    @Override
    public Vec3 vitima(double tempo) {
        // A NaN or infinite time is treated as tick 0 instead of reaching the path sampler.
        return ChampionsWave3UltimateChoreography.path(Double.isFinite(tempo) ? tempo : 0, VITIMA);
    }

    /**
     * Writes one key as tick, x, the value passed as z, then 0, and returns the index of the next
     * free slot.
     */
    private static int chave(double[] dados, int indice, double tempo, double x, double z) {
        dados[indice] = tempo;
        dados[indice + 1] = x;
        dados[indice + 2] = z;
        dados[indice + 3] = 0;
        return indice + 4;
    }

    @Override
    public Vec3 origemEnergia(double tempo) {
        // The energy origin is offset from the attacker's position, with a second offset from tick
        // 48 onward.
        return atacante(tempo).m_82549_(tempo < 48 ? new Vec3(0.45, 1.20, 0.28) : new Vec3(0.62, 1.28, 0.05));
    }

    @Override
    public Vec3 impacto() {
        // With the victim at x 1.92 at the climax this yields (2.34, 1.10, 0).
        return vitima(CLIMAX).m_82520_(0.42, 1.10, 0);
    }

    @Override
    public double raioExplosao(double tempo) {
        // Grows from 0.12 at tick 0 to 1.0 at tick 5 of the explosion's own clock.
        return 1.0 * (0.12 + 0.88 * ChampionsWave3UltimateChoreography.progress(tempo, 0.0, 5.0));
    }

    @Override
    public double pulso(double tempo) {
        // Non-finite times return 0 so the pulse samplers are never reached with them.
        if (!Double.isFinite(tempo)) return 0;
        double pico = Math.max(
                ChampionsWave3UltimateChoreography.pulse(tempo, PARA, 4, 0.25),
                ChampionsWave3UltimateChoreography.pulse(tempo, LINHAS, 6, 0.40));
        for (int golpe : GOLPES) pico = Math.max(pico, ChampionsWave3UltimateChoreography.pulse(tempo, golpe, 3, 0.30));
        pico = Math.max(pico, ChampionsWave3UltimateChoreography.pulse(tempo, CLIMAX, 12, 1.0));
        // The strongest of all pulses wins: charge, release, each hit, the climax, and a last beat
        // at tick 62.
        return Math.max(pico, ChampionsWave3UltimateChoreography.pulse(tempo, atoBatida(), 8, 0.55));
    }

    private static final double[][] RASTROS = {
            {LINHAS, 19, 1.5, 3},
            {GOLPES[0], 47, 1, 2, 3}
    };
    private static final int NUCLEO = 0xF6FCFF;
    private static final int BORDA = 0xA9EEFF;
    private static final int CONTORNO = 0x3E86C8;

    @Override public double[][] rastros() { return RASTROS; }

    @Override
    public double luz(double tempo) {
        if (!Double.isFinite(tempo)) return 0;
        // A Gaussian flash centred on the climax; at tick 60 it is exp(-1) ≈ 0.37, adding about
        // 0.07.
        double flash = Math.exp(-Math.pow((tempo - CLIMAX) / 4.0, 2));
        // At the climax the curve's 1.0 plus the flash's 0.20 gives 1.2, which is clamped to 1.
        return Math.max(0, Math.min(1, definicao.timeline().sample("light.intensity", tempo, 0) + 0.20 * flash));
    }

    private static final Vec3 CIMA = new Vec3(0, 1, 0);
    private static final Vec3 EIXO = new Vec3(1, 0, 0);
    static final Vec3 TOQUE = new Vec3(-0.50, 1.30, 0);

    @Override
    public List<FxDivino> efeitos(double tempo) {
        final var fx = new FxDivino.Lista();
        if (!Double.isFinite(tempo) || tempo < 0 || tempo > DURACAO) return fx.lista();
        // Two rings at the attacker's feet, half a 16-tick cycle apart, grow from radius 0.45 to
        // 1.60 while fading, and fade out entirely between ticks 11 and 14; at tick 4 ring 0 has
        // phase 0.25 and radius 0.74.
        if (tempo < 14) {
            final Vec3 origem = atacante(tempo).m_82520_(0, 0.04, 0);
            final double fade = 1.0 - FxDivino.lin(tempo, LINHAS - 1, LINHAS + 2);
            for (int aneis = 0; aneis < 2; aneis++) {
                final double fase = ((tempo + aneis * 8.0) % 16.0) / 16.0;
                final double raio = 0.45 + 1.15 * fase;
                fx.anel(origem, CIMA, raio * 0.84, raio, BORDA, 0.34 * (1.0 - fase) * fade);
            }
        }
        // A glow at the touch point fades in from tick 7 to 8 and out from 12 to 18, while a ring
        // along x widens from tick 8 to 13.
        if (tempo >= PARA - 1 && tempo < 18) {
            final double abre = FxDivino.lin(tempo, PARA - 1, PARA);
            final double fecha = 1.0 - FxDivino.lin(tempo, LINHAS, 18);
            final double fade = abre * fecha;
            fx.brilho(TOQUE, 0.16 + 0.03 * Math.sin(tempo * 2.1), NUCLEO, 0.90 * fade);
            fx.brilho(TOQUE, 0.34, BORDA, 0.30 * fade);
            final double puxa = FxDivino.lin(tempo, PARA, LINHAS + 1);
            fx.anel(TOQUE, EIXO, 0.12 + 0.42 * puxa, 0.18 + 0.50 * puxa, BORDA, 0.75 * (1.0 - puxa) * fade);
        }
        final double linhas = definicao.timeline().sample("lines", tempo, 0);
        if (linhas > 0.01) {
            // The lines start from the touch point until the first hit, then from just behind the
            // victim, whose position stops at the climax.
            final Vec3 origem = tempo < GOLPES[0] ? TOQUE : vitima(Math.min(tempo, CLIMAX)).m_82520_(-0.35, 1.20, 0);
            final int total = 18;
            for (int i = 0; i < total; i++) {
                final double angulo = 2.0 * Math.PI * (i + 0.6 * FxDivino.hash(i, 1)) / total;
                final Vec3 direcao = new Vec3(-0.30 - 0.50 * FxDivino.hash(i, 2), 0.62 * Math.sin(angulo), Math.cos(angulo)).m_82541_();
                final double fase = ((tempo * 0.9 + FxDivino.hash(i, 3) * 6.0) % 6.0) / 6.0;
                // A downward streak is cut short 0.12 above the ground; from the touch point (y
                // 1.30) with a y direction of -0.5 the limit is 1.18 / 0.5 = 2.36.
                final double limite = direcao.f_82480_ < -0.001 ? (origem.f_82480_ - 0.12) / -direcao.f_82480_ : Double.MAX_VALUE;
                final double a = Math.min(1.0 + 3.6 * fase, limite);
                final double b = Math.min(a + 0.9 + 1.3 * FxDivino.hash(i, 4), limite);
                // sin(π·fase) makes each streak fade in and out over its six-tick cycle.
                fx.risco(origem.m_82549_(direcao.m_82490_(a)), origem.m_82549_(direcao.m_82490_(b)),
                        0.022 + 0.020 * FxDivino.hash(i, 5), NUCLEO,
                        linhas * 0.60 * Math.sin(Math.PI * fase), true);
            }
        }
        for (int golpe : GOLPES) {
            // Each hit shows a ring and glow from half a tick before to four ticks after it,
            // placed at the victim's position at the hit tick.
            if (tempo < golpe - 0.5 || tempo > golpe + 4) continue;
            final double vida = FxDivino.lin(tempo, golpe, golpe + 4);
            final Vec3 meio = vitima(golpe).m_82520_(-0.28, 1.15, 0);
            fx.anel(meio, EIXO, 0.12 + 0.60 * vida, 0.20 + 0.70 * vida, BORDA, 0.80 * (1.0 - vida));
            fx.brilho(meio, 0.35, NUCLEO, 0.70 * (1.0 - vida));
        }
        // From tick 55 to 70 the climax burst sits at the impact point, plus a ground ring at y
        // 0.05 under it.
        if (tempo >= CLIMAX - 1 && tempo < RECUPERA) {
            final Vec3 c = impacto();
            final double celeste = FxDivino.lin(tempo, CLIMAX, CLIMAX + 7);
            final double contorno = FxDivino.lin(tempo, CLIMAX + 2, CLIMAX + 12);
            fx.brilho(c, 1.10 + 0.70 * celeste, NUCLEO, 0.90 * (1.0 - celeste));
            fx.anel(c, EIXO, 0.20 + 2.90 * celeste, 0.45 + 3.20 * celeste, BORDA, 0.90 * (1.0 - celeste));
            fx.anel(c, EIXO, 0.20 + 4.20 * contorno, 0.34 + 4.50 * contorno, CONTORNO, 0.60 * (1.0 - contorno));
            fx.anel(new Vec3(c.f_82479_, 0.05, 0), CIMA, 0.40 + 3.10 * contorno, 0.50 + 3.60 * contorno, BORDA, 0.55 * (1.0 - contorno));
        }
        return fx.lista();
    }

    @Override
    public double foco(double tempo) {
        // Focus is 0.90 during the opening up to tick 12 and 0.70 from tick 48 to 62, taking the
        // larger where they meet.
        return Math.max(
                FxDivino.janela(tempo, RESPIRA, PARA + 4, 0.90),
                FxDivino.janela(tempo, 48, CLIMAX + 6, 0.70));
    }
}
