package com.dragonminez.champions.bosses.relojoeiro;

import com.dragonminez.champions.bossfight.FormasLivres;

import java.util.ArrayList;
import java.util.List;

public final class GolpeProprio {

    /** Forma do perigo de uma etapa: {@code pega} diz se o ponto fica dentro dele. */
    public interface Forma {
        boolean pega(double px, double py, double pz);
    }

    /** Uma etapa: a hora, se é aviso ou golpe, e com que forma. {@code alvo} guarda os dados da
     * forma para quem desenha o aviso. */
    public static final class Etapa {
        public final long tMs;
        public final boolean golpe;
        public final Forma forma;
        public final double mult;
        public final boolean ki;
        public final int indice;
        public final double[] alvo;

        Etapa(long tMs, boolean golpe, Forma forma, double mult, boolean ki, int indice, double[] alvo) {
            this.tMs = tMs;
            this.golpe = golpe;
            this.forma = forma;
            this.mult = mult;
            this.ki = ki;
            this.indice = indice;
            this.alvo = alvo;
        }
    }

    /** Quem aplica os avisos e os golpes das etapas. */
    public interface Executor {
        void aviso(GolpeProprio g, Etapa e, long agoraMs);

        void golpe(GolpeProprio g, Etapa e, long agoraMs);
    }

    public final String id;
    public final long inicioMs;
    private final List<Etapa> etapas;
    private int proxima;

    private GolpeProprio(String id, long inicioMs, List<Etapa> etapas) {
        this.id = id;
        this.inicioMs = inicioMs;
        // Sorts the caller's list in place. List.sort is stable, so steps with the same time keep
        // insertion order and a warning added first still runs before its strike.
        etapas.sort((a, b) -> Long.compare(a.tMs, b.tMs));
        this.etapas = etapas;
    }

    public boolean acabou() {
        return proxima >= etapas.size();
    }

    public int feitas() {
        return proxima;
    }

    public long fimMs() {
        // After the sort the last step has the latest time. With no steps the attack ends at its
        // start.
        return etapas.isEmpty() ? inicioMs : etapas.get(etapas.size() - 1).tMs;
    }

    // Executa, em ordem, toda etapa cuja hora já chegou.
    public void avancar(long agoraMs, Executor executor) {
        // Uses <= so a step due exactly now runs. A late call runs every overdue step at once, all
        // with the same agoraMs. proxima only grows, so each step runs once.
        while (proxima < etapas.size() && etapas.get(proxima).tMs <= agoraMs) {
            Etapa e = etapas.get(proxima++);
            if (e.golpe) executor.golpe(this, e, agoraMs);
            else executor.aviso(this, e, agoraMs);
        }
    }

    // ---- Ponteiros ----

    /**
     * Setores em volta do centro: cada um é avisado e, um tique depois, golpeado.
     */
    public static GolpeProprio ponteiros(long inicioMs, double cx, double cy, double cz,
                                         double anguloBase, RelojoeiroAjustes a) {
        List<Etapa> es = new ArrayList<>();
        int setores = a.ponteirosSetores;
        // The max guards the division when setores is 0. Then the loop adds nothing and the attack
        // is already over. With 12 sectors each arc is 30 degrees.
        double arco = 360.0 / Math.max(1, setores);
        for (int i = 0; i < setores; i++) {
            // With ini 500 and tique 200, sector 0 warns at 500 and strikes at 700, and sector 1
            // warns at 700. The stable sort keeps sector 0's strike ahead of sector 1's warning.
            long aviso = inicioMs + a.ponteirosIniMs + i * a.ponteirosTiqueMs;
            long hora = aviso + a.ponteirosTiqueMs;
            double angulo = RelojoeiroForma.anguloSetor(anguloBase, i, setores);
            // Warnings have a null shape and a zero multiplier, so the executor must not call pega
            // on them.
            es.add(new Etapa(aviso, false, null, 0, false, i,
                new double[]{cx, cy, cz, angulo, arco}));
            es.add(new Etapa(hora, true,
                (px, py, pz) -> RelojoeiroForma.noSetor(px, py, pz, cx, cy, cz, angulo, arco,
                    a.ponteirosRaio, a.ponteirosEspessura),
                a.ponteirosDano, false, i, new double[]{cx, cy, cz, angulo, arco}));
        }
        return new GolpeProprio("ponteiros", inicioMs, es);
    }

    /**
     * Agulhas disparadas uma a uma, cada uma da sua origem até os pés do alvo. {@code comAviso} e
     * {@code comGolpe} dizem se entram as etapas de aviso e de golpe.
     */
    public static GolpeProprio agulhada(String id, long inicioMs, double[][] origens,
                                        double[][] pes, RelojoeiroAjustes a, boolean comAviso,
                                        boolean comGolpe) {
        List<Etapa> es = new ArrayList<>();
        // Pairs beyond the shorter array or agulhaN are ignored. Each origin and foot needs at
        // least three coordinates.
        int n = Math.min(Math.min(origens.length, pes.length), a.agulhaN);
        for (int i = 0; i < n; i++) {
            long hora = inicioMs + a.agulhaIniMs + i * a.agulhaPassoMs;
            double[] o = origens[i];
            double[] p = pes[i];
            final double[] agulha = new double[]{o[0], o[1], o[2], p[0], p[1], p[2]};
            if (comAviso) {
                // The warning comes agulhaAvisoMs before the strike but never before the start.
                // With inicio 0, ini 100 and aviso 300, the first needle warns at 0, not at -200.
                // Without a strike, the warning sits at the strike time.
                long aviso = Math.max(inicioMs, comGolpe ? hora - a.agulhaAvisoMs : hora);
                es.add(new Etapa(aviso, false, null, 0, false, i, agulha));
            }
            if (comGolpe) {
                // The shape reads the same array stored as the step's alvo, so changing alvo moves
                // the hit line.
                es.add(new Etapa(hora, true, (px, py, pz) -> {
                    double dx = agulha[3] - agulha[0];
                    // Mira um bloco acima dos pés.
                    double dy = agulha[4] + 1.0 - agulha[1];
                    double dz = agulha[5] - agulha[2];
                    double lon = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    return FormasLivres.linha3d(px, py, pz, agulha[0], agulha[1], agulha[2],
                        dx, dy, dz, lon, a.agulhaLargura);
                }, a.agulhaDano, false, i, agulha));
            }
        }
        return new GolpeProprio(id, inicioMs, es);
    }

    // ---- Grão pesado ----

    /** Grão pesado no chão: pega quem está no círculo e na altura dele. */
    public static GolpeProprio grao(long inicioMs, double cx, double cy, double cz, RelojoeiroAjustes a) {
        List<Etapa> es = new ArrayList<>();
        double[] disco = new double[]{cx, cy, cz, a.graoRaio};
        // Both grão steps carry ki = true. The strike comes warning time plus travel time after
        // the start.
        es.add(new Etapa(inicioMs, false, null, 0, true, 0, disco));
        es.add(new Etapa(inicioMs + a.graoAvisoMs + a.graoViagemMs, true,
            (px, py, pz) -> {
                double dx = px - cx;
                double dz = pz - cz;
                return dx * dx + dz * dz <= a.graoRaio * a.graoRaio
                    && FormasLivres.naAltura(py, cy, 48.0);
            },
            a.graoDano, true, 0, disco));
        return new GolpeProprio("grao_pesado", inicioMs, es);
    }

    /** O mesmo grão no ar: pega quem está dentro da esfera. */
    public static GolpeProprio graoNoAr(long inicioMs, double cx, double cy, double cz, RelojoeiroAjustes a) {
        List<Etapa> es = new ArrayList<>();
        double[] esfera = new double[]{cx, cy, cz, a.graoRaio, 1.0}; // 5º: marca que é no ar
        es.add(new Etapa(inicioMs, false, null, 0, true, 0, esfera));
        es.add(new Etapa(inicioMs + a.graoAvisoMs + a.graoViagemMs, true,
            (px, py, pz) -> FormasLivres.esfera(px, py, pz, cx, cy + 1.0, cz, a.graoRaio),
            a.graoDano, true, 0, esfera));
        // Same id as the ground version, so use noAr to tell them apart.
        return new GolpeProprio("grao_pesado", inicioMs, es);
    }

    /** A etapa é do grão no ar (o 5º elemento do {@code alvo} marca). */
    public static boolean noAr(Etapa e) {
        // A null or shorter alvo counts as ground. Only meaningful for grão steps: ponteiros steps
        // also carry five elements, with the arc at index 4.
        return e.alvo != null && e.alvo.length > 4 && e.alvo[4] > 0.5;
    }

    // ---- Poça ----

    /** Poça: dura até {@code fimMs} e age no ritmo {@code ritmo}. */
    public record Poca(double x, double y, double z, double raio, long fimMs, double ritmo) {
        /** Dentro do raio e até 3 blocos acima ou abaixo. */
        public boolean dentro(double px, double py, double pz) {
            double dx = px - x;
            double dz = pz - z;
            // Both edges are inclusive: a point exactly on the radius or exactly 3 blocks off
            // still counts.
            return dx * dx + dz * dz <= raio * raio && Math.abs(py - y) <= 3.0;
        }
    }
}
