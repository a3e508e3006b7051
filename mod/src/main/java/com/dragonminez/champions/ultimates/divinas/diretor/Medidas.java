/*
 * Samples a script at three frames per tick and turns the result into quality figures; instances
 * come only from the static de methods. de times the sampling first. camera then walks the sampled
 * frames, grouping them into cuts and recording camera motion and how the bodies sit on screen.
 * fora resamples the bodies in half-tick steps to measure foot speed, foot slide, stillness and
 * torso overlap. folgas gathers contact clearances under several attacker and victim scales. All
 * results sit in public mutable fields, which json writes out by hand.
 */
package com.dragonminez.champions.ultimates.divinas.diretor;

import com.dragonminez.champions.ultimates.divinas.familias.cena.CenaDivina;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.world.phys.Vec3;

/** Medidas de um roteiro amostrado: câmera por plano, corpos fora da câmera e folgas dos contatos, exportadas em JSON. */
public final class Medidas {
    /** Quadros amostrados por tick. */
    public static final int POR_TICK = 3;

    /** Pontos do corpo conferidos em cada quadro. */
    private static final Osso[] CORPO = {Osso.CABECA, Osso.PES, Osso.PE_DIREITO, Osso.PE_ESQUERDO,
            Osso.MAO_DIREITA, Osso.MAO_ESQUERDA, Osso.CENTRO};
    /** Pontos do tronco usados para medir a sobreposição entre atacante e vítima. */
    private static final Osso[] TRONCO = {Osso.CABECA, Osso.PEITO, Osso.CENTRO};

    /**
     * Figures for one cut. de and ate are the tick range it covers. alturaA and alturaV start at 9
     * and dentroA and dentroV start at 1, so the first frame's minimum always replaces them.
     */
    public static final class DoPlano {
        public int indice, de, ate, repetidos, repetidosSeguidos;
        public double vel, acel, giro, giroAcel, fov;
        public double alturaA, alturaAMax, alturaV, alturaVMax;
        public double dentroA, dentroV;
    }

    /** Sobra de um contato num tick, com as escalas de atacante e vítima em que foi medida. */
    public record Folga(int tick, double sobra, double andou, double escalaA, double escalaV) {}

    /**
     * Off-camera figures for one body, filled by fora. Speeds are distances per tick, because fora
     * steps half a tick and doubles the distance.
     */
    public static final class DeFora {
        public double velocidadeMaxima;
        /** Menor altura alcançada pelos pés. */
        public double pisoMinimo = 9;
        /** Quanto os pés rentes ao chão escorregaram. */
        public double deslize, deslizeMaximo;
        public int tickDaMaxima, tickDoDeslize;
    }

    /**
     * After folgas, this list holds at most one Folga per tick, because each insertion first
     * removes the previous entry for that tick.
     */
    public final List<DoPlano> planos = new ArrayList<>();
    public final List<Folga> contatos = new ArrayList<>();
    public final DeFora atacante = new DeFora();
    public final DeFora vitima = new DeFora();
    public int quadros, repetidos, repetidosSeguidos;
    public int paradoMaximo, paradoEm, dentroTicks;
    /**
     * microssegundos is the mean sampling time per frame.
     */
    public double dentroMaximo, microssegundos;
    public List<String> semMundo = List.of();

    private Medidas() {}

    /**
     * Sampling is not live here, and the bodies are rebuilt from the scene's base.
     */
    public static Medidas de(Roteiro roteiro, CenaDivina base) {
        return de(roteiro, new CorposDaCena(base, roteiro.tempo()), base, false);
    }

    public static Medidas de(Roteiro roteiro, Corpos corpos, CenaDivina base, boolean ao_vivo) {
        Medidas medidas = new Medidas();
        // The +1 includes the final instant: duracao 40 gives 121 frames, from t=0 to t=40.
        medidas.quadros = roteiro.duracao() * POR_TICK + 1;
        List<Quadro> comportados = new ArrayList<>(medidas.quadros);
        // These warm-up samples are discarded and run before the clock starts, so the cost of the
        // first calls stays out of microssegundos.
        for (int i = 0; i < Math.min(60, medidas.quadros); i++) roteiro.amostrar(i, corpos, ao_vivo);
        long comeco = System.nanoTime();
        // Frame i sits at t = i/3; frame 4, for example, is t ≈ 1.333.
        for (int i = 0; i < medidas.quadros; i++) comportados.add(roteiro.amostrar(i / (double) POR_TICK, corpos, ao_vivo));
        medidas.microssegundos = (System.nanoTime() - comeco) / 1000.0 / medidas.quadros;

        medidas.camera(roteiro, comportados, corpos);
        medidas.fora(roteiro, corpos);
        medidas.semMundo = roteiro.semVersaoDeMundo();
        // Contacts are measured only when a base scene exists. Seven attacker/victim scale pairs
        // are tried, and per tick contatos keeps the best result across all of them, together with
        // the scales that produced it.
        if (base != null) {
            for (double[] par : new double[][]{{1, 1}, {0.75, 1}, {1, 0.75}, {1.35, 1}, {1, 1.35},
                    {0.75, 1.35}, {1.35, 0.75}}) {
                medidas.folgas(roteiro, CorposDaCena.par(base, roteiro.tempo(), par[0], par[1]), par[0], par[1]);
            }
        }
        return medidas;
    }

    private void camera(Roteiro roteiro, List<Quadro> quadros, Corpos corpos) {
        DoPlano plano = null;
        Quadro.Camera anterior = null;
        double giro_anterior = -1; // -1: ainda sem giro anterior no plano
        Vec3 vel_anterior = null;
        int seguidos = 0, seguidos_no_plano = 0;

        for (int i = 0; i < quadros.size(); i++) {
            Quadro quadro = quadros.get(i);
            Quadro.Camera atual = quadro.camera();
            // Repetition is judged against the previous frame even across cuts and camera-less
            // frames, so the global counters span the whole script.
            boolean parado = i > 0 && iguais(quadros.get(i - 1), quadro, corpos);
            if (parado) { repetidos++; repetidosSeguidos = Math.max(repetidosSeguidos, ++seguidos); } else seguidos = 0;
            // A frame without a camera still counts toward repetition but neither opens nor
            // extends a cut.
            if (atual == null) continue;

            // A new entry starts whenever the cut index changes, so a cut index that returns later
            // gets a second entry.
            if (plano == null || plano.indice != atual.corte()) {
                plano = new DoPlano();
                plano.indice = atual.corte();
                // With t=1.333, de is 1 here and ate becomes 2 below.
                plano.de = (int) Math.floor(quadro.t());
                plano.alturaA = plano.alturaV = 9;
                plano.dentroA = plano.dentroV = 1;
                planos.add(plano);
                // Resetting keeps the first frame of a cut from measuring the jump from the
                // previous cut; it also means that frame never counts as a repeat inside the cut.
                anterior = null;
                vel_anterior = null;
                giro_anterior = -1;
                seguidos_no_plano = 0;
            }
            plano.ate = (int) Math.ceil(quadro.t());
            // Repetições contadas também dentro do próprio plano.
            if (parado && anterior != null) medidas_repetidas(plano, ++seguidos_no_plano);
            else seguidos_no_plano = 0;

            if (anterior != null) {
                // Deslocamento entre quadros vezes POR_TICK dá a velocidade por tick.
                Vec3 velocidade = atual.olho().m_82546_(anterior.olho()).m_82490_(POR_TICK);
                // Angle in degrees between the old and new view directions.
                double giro = angulo(anterior, atual);
                plano.vel = Math.max(plano.vel, velocidade.m_82553_());
                plano.giro = Math.max(plano.giro, giro);
                plano.fov = Math.max(plano.fov, Math.abs(atual.fov() - anterior.fov()));
                // The difference between successive per-tick velocities is scaled again by
                // POR_TICK: going from 0.3 to 0.6 gives 0.9.
                if (vel_anterior != null) plano.acel = Math.max(plano.acel, velocidade.m_82546_(vel_anterior).m_82553_() * POR_TICK);
                if (giro_anterior >= 0) plano.giroAcel = Math.max(plano.giroAcel, Math.abs(giro - giro_anterior));
                vel_anterior = velocidade;
                giro_anterior = giro;
            }
            anterior = atual;

            // Each array is {half height on screen, fraction of points inside the frame}.
            double[] dele = noQuadro(atual, corpos, Quem.ATACANTE, quadro);
            double[] da_vitima = noQuadro(atual, corpos, Quem.VITIMA, quadro);
            // A hidden body returns 0, which pulls the cut's minimum height and minimum dentro
            // down to 0.
            plano.alturaA = Math.min(plano.alturaA, dele[0]);
            plano.alturaAMax = Math.max(plano.alturaAMax, dele[0]);
            plano.dentroA = Math.min(plano.dentroA, dele[1]);
            plano.alturaV = Math.min(plano.alturaV, da_vitima[0]);
            plano.alturaVMax = Math.max(plano.alturaVMax, da_vitima[0]);
            plano.dentroV = Math.min(plano.dentroV, da_vitima[1]);
        }
    }

    /** @return {meia altura do corpo na tela, fração dos pontos do corpo dentro do quadro 16:9}. */
    private static double[] noQuadro(Quadro.Camera camera, Corpos corpos, Quem quem, Quadro quadro) {
        // A body whose adjustment marks it hidden counts as fully off screen.
        Quadro.Ajuste ajuste = quadro.corpo().ajuste(quem);
        if (ajuste != null && ajuste.oculto()) return new double[]{0, 0}; // oculto não aparece
        Vec3 adiante = camera.alvo().m_82546_(camera.olho()).m_82541_();
        Vec3 direita = Ponto.direita(adiante);
        // The camera basis is forward, right, and up = right × forward.
        Vec3 cima = direita.m_82537_(adiante);
        // Dividing by tan(fov/2) maps the vertical view edge to ±1; with a fov of 70, meio ≈
        // 0.700.
        double meio = Math.tan(Math.toRadians(camera.fov()) / 2);
        double braco = Math.toRadians(camera.rolo());
        // These sentinels survive when no point lies in front of the camera, so maior < menor and
        // the height becomes 0.
        double menor = 9e9, maior = -9e9;
        int contra = 0;
        Vec3 centro = corpos.pes(quem, quadro.t());
        Vec3 no_ar = ajuste == null ? Vec3.f_82478_ : ajuste.fora(true);
        double escala = ajuste == null ? 1 : ajuste.escala();
        for (Osso osso : CORPO) {
            // escala ao redor dos pés, depois o deslocamento do ajuste
            Vec3 real = corpos.osso(quem, osso, quadro.t());
            // The head point is raised by 0.27 times the body scale.
            if (osso == Osso.CABECA) real = real.m_82520_(0, 0.27 * corpos.escala(quem), 0);
            // With escala 2, a head 1.8 above the feet ends up 3.6 above them, before the ajuste
            // offset is added.
            Vec3 no_mundo = centro.m_82549_(real.m_82546_(centro).m_82490_(escala)).m_82549_(no_ar);
            Vec3 rel = no_mundo.m_82546_(camera.olho());
            double frente = rel.m_82526_(adiante);
            if (frente < 0.1) continue; // atrás ou rente à câmera não conta
            // l and u are perspective-divided screen coordinates, in units of the vertical half
            // view.
            double l = rel.m_82526_(direita) / (frente * meio);
            double u = rel.m_82526_(cima) / (frente * meio);
            // gira pelo rolo da câmera
            double x = l * Math.cos(braco) - u * Math.sin(braco);
            double y = l * Math.sin(braco) + u * Math.cos(braco);
            menor = Math.min(menor, y);
            maior = Math.max(maior, y);
            // The frame is taken as 16:9, so x may reach about 1.778 while y stays within ±1.
            if (Math.abs(y) <= 1 && Math.abs(x) <= 16.0 / 9) contra++;
        }
        // y spanning -0.4 to 0.6 gives 0.5. Points behind the camera count as outside in the
        // fraction over seven points.
        return new double[]{maior < menor ? 0 : (maior - menor) / 2, contra / (double) CORPO.length};
    }

    private void fora(Roteiro roteiro, Corpos corpos) {
        Corpos da_cena = roteiro.comContatos(corpos);
        for (Quem quem : Quem.values()) {
            DeFora deste = quem == Quem.ATACANTE ? atacante : vitima;
            for (int i = 1; i <= roteiro.duracao() * 2; i++) {
                double t = i / 2.0;
                // The distance over half a tick is doubled to give a per-tick speed; tickDaMaxima
                // is the truncated t.
                double velocidade = da_cena.pes(quem, t).m_82554_(da_cena.pes(quem, t - 0.5)) * 2.0;
                if (velocidade > deste.velocidadeMaxima) { deste.velocidadeMaxima = velocidade; deste.tickDaMaxima = (int) t; }
                for (Osso pe : new Osso[]{Osso.PE_DIREITO, Osso.PE_ESQUERDO}) {
                    Vec3 antes = da_cena.osso(quem, pe, t - 0.5);
                    Vec3 depois = da_cena.osso(quem, pe, t);
                    deste.pisoMinimo = Math.min(deste.pisoMinimo, depois.f_82480_);
                    // Pé rente ao chão nos dois instantes: o que andar no plano é deslize.
                    if (antes.f_82480_ < 0.12 && depois.f_82480_ < 0.12) {
                        // Horizontal distance over the half step, doubled.
                        double por_segundo = Math.hypot(depois.f_82479_ - antes.f_82479_, depois.f_82481_ - antes.f_82481_) * 2.0;
                        // Only speeds above 0.02 accumulate. Halving turns the speed back into
                        // distance: 0.1 adds 0.05.
                        if (por_segundo > 0.02) deste.deslize += por_segundo / 2.0;
                        if (por_segundo > deste.deslizeMaximo) { deste.deslizeMaximo = por_segundo; deste.tickDoDeslize = (int) t; }
                    }
                }
            }
        }

        // forma counts consecutive still ticks. If ticks 5, 6 and 7 are still, forma reaches 3 at
        // i=7 and paradoEm becomes 4, the tick the stillness began.
        int forma = 0;
        for (int i = 1; i < roteiro.duracao(); i++) {
            double andou = 0;
            for (Quem quem : Quem.values()) for (Osso osso : CORPO) {
                andou = Math.max(andou, da_cena.osso(quem, osso, i).m_82554_(da_cena.osso(quem, osso, i - 1)));
            }
            // Parado: nenhum ponto do corpo andou 0.012 entre ticks.
            forma = andou < 0.012 ? forma + 1 : 0;
            if (forma > paradoMaximo) { paradoMaximo = forma; paradoEm = i - forma; }

            // Smallest distance over all nine pairs of torso points.
            double corpulento = 9;
            for (Osso a : TRONCO) for (Osso b : TRONCO) {
                corpulento = Math.min(corpulento, da_cena.osso(Quem.ATACANTE, a, i).m_82554_(da_cena.osso(Quem.VITIMA, b, i)));
            }
            // Two bodies of scale 1 give a limit of 0.44; a distance of 0.30 counts the tick with
            // a depth of 0.14.
            double limite = 0.22 * (da_cena.escala(Quem.ATACANTE) + da_cena.escala(Quem.VITIMA));
            if (corpulento < limite) {
                dentroTicks++;
                dentroMaximo = Math.max(dentroMaximo, limite - corpulento);
            }
        }
    }

    /**
     * Each point is {tick, clearance, distance moved}.
     */
    private void folgas(Roteiro roteiro, Corpos corpos, double escala_a, double escala_v) {
        for (double[] ponto : roteiro.folgasDosContatos(corpos)) {
            int tick = (int) ponto[0];
            Folga antes = null;
            for (Folga existente : contatos) if (existente.tick == tick) antes = existente;
            // Por tick fica a maior sobra; no empate, a que mais andou.
            if (antes == null || !(antes.sobra >= ponto[1]) || (antes.sobra == ponto[1] && ponto[2] > antes.andou)) {
                // When there is no earlier entry, remove(null) finds nothing and leaves the list
                // unchanged.
                contatos.remove(antes);
                contatos.add(new Folga(tick, ponto[1], ponto[2], escala_a, escala_v));
            }
        }
    }

    public String json() {
        var s = new StringBuilder("{\"porTick\":").append(POR_TICK).append(",\"quadros\":").append(quadros)
                .append(",\"repetidos\":").append(repetidos)
                .append(",\"repetidosSeguidos\":").append(repetidosSeguidos)
                .append(",\"microssegundos\":").append(n(microssegundos)).append(",\"planos\":[");
        for (int i = 0; i < planos.size(); i++) {
            DoPlano p = planos.get(i);
            s.append(i > 0 ? "," : "").append("{\"i\":").append(p.indice)
                    .append(",\"de\":").append(p.de).append(",\"ate\":").append(p.ate)
                    .append(",\"vel\":").append(n(p.vel)).append(",\"acel\":").append(n(p.acel))
                    .append(",\"giro\":").append(n(p.giro)).append(",\"giroAcel\":").append(n(p.giroAcel))
                    .append(",\"fov\":").append(n(p.fov))
                    .append(",\"alturaA\":[").append(n(p.alturaA)).append(',').append(n(p.alturaAMax)).append("]")
                    .append(",\"alturaV\":[").append(n(p.alturaV)).append(',').append(n(p.alturaVMax)).append("]")
                    .append(",\"dentroA\":").append(n(p.dentroA)).append(",\"dentroV\":").append(n(p.dentroV))
                    .append(",\"repetidos\":").append(p.repetidos)
                    .append(",\"repetidosSeguidos\":").append(p.repetidosSeguidos)
                    .append('}');
        }
        s.append("],\"contatos\":[");
        // Sorts contatos in place, so calling json reorders the public list.
        contatos.sort(Comparator.comparingInt(Folga::tick));
        for (int i = 0; i < contatos.size(); i++) {
            Folga f = contatos.get(i);
            s.append(i > 0 ? "," : "").append("{\"t\":").append(f.tick)
                    .append(",\"sobra\":").append(n(f.sobra)).append(",\"andou\":").append(n(f.andou))
                    .append(",\"escalaA\":").append(n(f.escalaA)).append(",\"escalaV\":").append(n(f.escalaV))
                    .append('}');
        }
        s.append("],\"fora\":{");
        fora(s, "atacante", atacante);
        s.append(',');
        fora(s, "vitima", vitima);
        s.append(",\"paradoMaximo\":").append(paradoMaximo).append(",\"paradoEm\":").append(paradoEm)
                .append(",\"dentroTicks\":").append(dentroTicks).append(",\"dentroMaximo\":").append(n(dentroMaximo))
                .append(",\"semMundo\":[").append(semMundo.isEmpty() ? "" : "\"" + String.join("\",\"", semMundo) + "\"")
                .append("]}}");
        return s.toString();
    }

    private static void fora(StringBuilder s, String nome, DeFora medida) {
        s.append('"').append(nome).append("\":{\"velocidadeMaxima\":").append(n(medida.velocidadeMaxima))
                .append(",\"tickDaMaxima\":").append(medida.tickDaMaxima)
                .append(",\"pisoMinimo\":").append(n(medida.pisoMinimo))
                .append(",\"deslize\":").append(n(medida.deslize))
                .append(",\"deslizeMaximo\":").append(n(medida.deslizeMaximo))
                .append(",\"tickDoDeslize\":").append(medida.tickDoDeslize).append('}');
    }

    /**
     * Locale.ROOT keeps the decimal point as a dot. Non-finite values print as 0.0000, and 1/3
     * prints as 0.3333.
     */
    private static String n(double valor) { return String.format(Locale.ROOT, "%.4f", Double.isFinite(valor) ? valor : 0); }

    private static void medidas_repetidas(DoPlano plano, int seguidos) {
        plano.repetidos++;
        plano.repetidosSeguidos = Math.max(plano.repetidosSeguidos, seguidos);
    }

    private static double angulo(Quadro.Camera a, Quadro.Camera b) {
        Vec3 da = a.alvo().m_82546_(a.olho()).m_82541_();
        Vec3 para = b.alvo().m_82546_(b.olho()).m_82541_();
        // The dot product is clamped because rounding can push it past ±1, where acos returns NaN.
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, da.m_82526_(para)))));
    }

    /**
     * Compares squared distances, so no square root is taken.
     */
    private static boolean perto(Vec3 a, Vec3 b, double teto) { return a.m_82557_(b) < teto * teto; }

    /**
     * True when the camera, the pieces and the body points stayed within small tolerances between
     * the two frames. Pieces are compared by index, so their order matters.
     */
    private static boolean iguais(Quadro antes, Quadro depois, Corpos corpos) {
        if ((antes.camera() == null) != (depois.camera() == null)) return false;
        if (antes.camera() != null && (!perto(antes.camera().olho(), depois.camera().olho(), 0.0002)
                || !perto(antes.camera().alvo(), depois.camera().alvo(), 0.0004)
                || Math.abs(antes.camera().fov() - depois.camera().fov()) > 0.005
                || Math.abs(antes.camera().rolo() - depois.camera().rolo()) > 0.005)) return false;
        if (antes.pecas().size() != depois.pecas().size()) return false;
        for (int i = 0; i < antes.pecas().size(); i++) {
            if (!perto(antes.pecas().get(i).pos(), depois.pecas().get(i).pos(), 0.001)
                    || Math.abs(antes.pecas().get(i).escala() - depois.pecas().get(i).escala()) > 0.001) return false;
        }
        for (Quem quem : Quem.values()) for (Osso osso : CORPO) {
            if (!perto(corpos.osso(quem, osso, antes.t()), corpos.osso(quem, osso, depois.t()), 0.0005)) return false;
        }
        return true;
    }
}
