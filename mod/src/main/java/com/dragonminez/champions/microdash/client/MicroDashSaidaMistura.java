/*
 * Blends a bone pose out of a dash: per-bone arrays of eight doubles carry a rotation triple, a
 * position triple and two presence flags. Saida records dash poses with gravarDash, then comecar
 * or retomar measures, for each bone, the offset from the old pose to the new one and the old
 * pose's velocity. Each offset becomes a Decai that shrinks to zero along a fixed direction, over
 * a duration picked by duracao. Each misturar call adds the shrinking offsets to the live base
 * pose until every one has ended.
 */
package com.dragonminez.champions.microdash.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class MicroDashSaidaMistura {

    /**
     * Index layout of every pose array: RX..RX+2 rotation, PX..PX+2 position, TEM_R and TEM_P are
     * flags where a value above zero means that channel is present.
     */
    public static final int RX = 0;
    public static final int PX = 3;
    public static final int TEM_R = 6;
    public static final int TEM_P = 7;
    public static final int TAM = 8;

    /**
     * Base decay durations by target kind, in the same units as the time differences passed to
     * Saida; duracao picks one and adds up to EXTRA.
     */
    static final double PARADO = 8.0;
    static final double MOVENDO = 6.0;
    static final double AR = 6.0;
    static final double VOO = 8.0;
    static final double OUTRO = 7.0;
    static final double EXTRA = 2.0;
    /**
     * MIN_T is the shortest decay allowed; DT_MIN and DT_MAX bound the gap between the two earlier
     * samples for it to yield a velocity.
     */
    static final double MIN_T = 2.0;
    static final double EPS = 1.0E-4;
    static final double DT_MIN = 0.02;
    static final double DT_MAX = 4.0;

    private MicroDashSaidaMistura() {
    }

    /**
     * Global duration multiplier read once from a system property, kept within 0.25 to 4.
     */
    static volatile double escala = escalaValida(System.getProperty("dragonminez.champions.microdashSaidaEscala", "1"));

    /**
     * Unparsable or non-finite text gives 1.0; for example "10" clamps to 4.0 and "0.1" to 0.25.
     */
    static double escalaValida(String texto) {
        try {
            double v = Double.parseDouble(texto.trim());
            return Double.isFinite(v) ? Math.max(0.25, Math.min(4.0, v)) : 1.0;
        } catch (RuntimeException ignored) {
            return 1.0;
        }
    }

    /**
     * Wraps an angle into (-π, π]; since Java's % keeps the sign, 4.0 gives 4.0 - 2π ≈ -2.283.
     * Non-finite input gives 0.
     */
    static double volta(double a) {
        if (!Double.isFinite(a)) return 0.0;
        double r = a % (2.0 * Math.PI);
        if (r > Math.PI) r -= 2.0 * Math.PI;
        else if (r <= -Math.PI) r += 2.0 * Math.PI;
        return r;
    }

    /**
     * Worked case: "base.idle" with 105 degrees gives t = 0.5, so 8 + 2 × 0.5 = 9; at 60 degrees
     * or less nothing is added, at 150 or more the full 2.
     */
    static double duracao(String alvo, double grauAbs) {
        String a = alvo == null ? "" : alvo;
        double base;
        if (a.startsWith("base.fly_")) base = VOO;
        else if (a.equals("base.walk") || a.equals("base.run") || a.equals("base.walk_ozaru")
                || a.equals("base.crouching_walk") || a.equals("base.crawling_move")) base = MOVENDO;
        else if (a.equals("base.jump") || a.equals("base.landing")) base = AR;
        else if (a.equals("base.idle") || a.equals("base.idle_ozaru")
                || a.equals("base.crouching") || a.equals("base.crawling")) base = PARADO;
        else base = OUTRO;
        double t = (grauAbs - 60.0) / 90.0;
        return base + EXTRA * Math.max(0.0, Math.min(1.0, Double.isFinite(t) ? t : 0.0));
    }

    // Decays from x0 (with starting speed v0) down to zero at time fim.
    static double curva(double x0, double v0, double t, double fim) {
        if (t <= 0.0) return x0;
        if (t >= fim) return 0.0;
        double u = t / fim;
        double m = 1.0 - u;
        double m2 = m * m;
        // The slope at t = 0 equals v0 and the (1-u)^4 factor brings value and slope to zero at
        // fim. Example: x0 = 1, v0 = 0, fim = 8, t = 4 gives 0.0625 × 3 = 0.1875.
        return m2 * m2 * (x0 * (1.0 + 4.0 * u) + v0 * fim * u);
    }

    /**
     * One shrinking offset: unit direction dir, start length x0, start rate v0 along dir, end time
     * t1 measured from the blend start.
     */
    static final class Decai {
        final double[] dir = new double[3];
        double x0;
        double v0;
        double t1;
        boolean ativo;

        void iniciar(double[] desvio, int i, double[] vel, int j, double t) {
            double n2 = desvio[i] * desvio[i] + desvio[i + 1] * desvio[i + 1] + desvio[i + 2] * desvio[i + 2];
            double n = Math.sqrt(n2);
            // The negated comparisons also reject NaN length or duration.
            if (!(n > EPS) || !(t > 0.0)) {
                parar();
                return;
            }
            for (int k = 0; k < 3; k++) dir[k] = desvio[i + k] / n;
            double s = vel == null ? 0.0 : vel[j] * dir[0] + vel[j + 1] * dir[1] + vel[j + 2] * dir[2];
            // Only motion that already closes the gap is carried over; motion away from the target
            // is dropped.
            if (!Double.isFinite(s) || s > 0.0) s = 0.0;
            double fim = t;
            // A fast closing speed shortens the decay so the carried speed fits; with v0 at least
            // -5·x0/t1, x0(1+4u) + v0·t1·u stays at or above x0(1-u), so the curve never crosses
            // zero.
            if (s < 0.0) fim = Math.min(fim, -5.0 * n / s);
            x0 = n;
            t1 = Math.max(MIN_T, fim);
            // Example: n = 0.5, s = -10, t = 8 gives fim = 0.25, t1 = MIN_T = 2 and v0 = max(-10,
            // -1.25) = -1.25.
            v0 = Math.max(s, -5.0 * n / t1);
            ativo = true;
        }

        void parar() {
            ativo = false;
            x0 = 0.0;
            v0 = 0.0;
            t1 = 0.0;
        }

        double tamanho(double t) {
            return ativo ? curva(x0, v0, t, t1) : 0.0;
        }

        boolean vivo(double t) {
            return ativo && t < t1;
        }
    }

    /**
     * Per-bone state: rotation and position decays, the pose produced by the latest misturar
     * (tela) and the one before (telaAnt), and a reusable output buffer.
     */
    static final class Osso {
        final Decai rot = new Decai();
        final Decai pos = new Decai();
        final double[] tela = new double[TAM];
        final double[] telaAnt = new double[TAM];
        final double[] escrita = new double[TAM];
    }

    /**
     * Recorded dash poses (fonte, fonteAnt) and their times feed comecar; shown frames (tela,
     * telaAnt) and tTela feed retomar.
     */
    public static final class Saida {
        private final Map<String, double[]> fonte = new HashMap<>();
        private final Map<String, double[]> fonteAnt = new HashMap<>();
        private double tFonte = Double.NaN;
        private double tFonteAnt = Double.NaN;
        private final Map<String, Osso> ossos = new HashMap<>();
        private double t0;
        private double tTela = Double.NaN;
        private double tTelaAnt = Double.NaN;
        private String alvo;
        private boolean ativa;
        private final double[] x = new double[TAM];
        private final double[] v = new double[TAM];
        private final Set<String> nomes = new HashSet<>();

        public boolean ativa() {
            return ativa;
        }

        public String alvo() {
            return alvo;
        }

        /**
         * Latest end time among active decays, relative to the blend start; 0 when none is active.
         */
        double fim() {
            double m = 0.0;
            for (Osso o : ossos.values()) {
                if (o.rot.ativo) m = Math.max(m, o.rot.t1);
                if (o.pos.ativo) m = Math.max(m, o.pos.t1);
            }
            return m;
        }

        /**
         * Stops any blend, shifts the current recording into fonteAnt and stores the new poses
         * with their time.
         */
        public void gravarDash(Map<String, double[]> poses, double agoraSegundos) {
            parar();
            for (Map.Entry<String, double[]> e : fonte.entrySet())
                copiar(e.getValue(), fonteAnt.computeIfAbsent(e.getKey(), k -> new double[TAM]));
            // Bones missing from the new poses keep stale values but lose both flags, so they
            // count as absent.
            for (double[] p : fonte.values()) {
                p[TEM_P] = 0.0;
                p[TEM_R] = 0.0;
            }
            for (Map.Entry<String, double[]> e : poses.entrySet())
                copiar(e.getValue(), fonte.computeIfAbsent(e.getKey(), k -> new double[TAM]));
            tFonteAnt = tFonte;
            tFonte = agoraSegundos;
        }

        /**
         * Blends from the last recorded dash pose to the real pose; velocity comes from the last
         * two recordings.
         */
        public void comecar(Map<String, double[]> poseReal, double agoraSegundos, String alvo) {
            iniciar(fonte, fonteAnt, tFonte, tFonteAnt, poseReal, agoraSegundos, alvo);
        }

        /**
         * Restarts from the pose last shown, taking velocity from the last two shown frames, so a
         * target change mid-blend has no jump.
         */
        public void retomar(Map<String, double[]> poseBase, double agoraSegundos, String alvo) {
            Map<String, double[]> tela = new HashMap<>();
            Map<String, double[]> telaAnt = new HashMap<>();
            for (Map.Entry<String, Osso> e : ossos.entrySet()) {
                tela.put(e.getKey(), e.getValue().tela.clone());
                telaAnt.put(e.getKey(), e.getValue().telaAnt.clone());
            }
            iniciar(tela, telaAnt, tTela, tTelaAnt, poseBase, agoraSegundos, alvo);
        }

        private void iniciar(Map<String, double[]> posAntes, Map<String, double[]> antesAntes,
                             double tAntes, double tAntesAntes, Map<String, double[]> posDepois,
                             double agora, String alvoNovo) {
            double dt = tAntes - tAntesAntes;
            // An interval outside the range, or NaN from a missing sample, makes every velocity
            // zero.
            boolean dtOk = Double.isFinite(dt) && dt >= DT_MIN && dt <= DT_MAX;
            nomes.clear();
            nomes.addAll(posAntes.keySet());
            nomes.addAll(posDepois.keySet());
            // The largest rotation offset of any bone, in radians, sets one duration shared by all
            // bones.
            double grau = 0.0;
            for (String nome : nomes) {
                desvio(posAntes.get(nome), posDepois.get(nome), x);
                grau = Math.max(grau, norma(x, RX));
            }
            double dur = duracao(alvoNovo, Math.toDegrees(grau)) * escala;
            for (Osso o : ossos.values()) {
                o.rot.parar();
                o.pos.parar();
            }
            ativa = false;
            for (String nome : nomes) {
                double[] antes = posAntes.get(nome);
                desvio(antes, posDepois.get(nome), x);
                velocidade(antes, antesAntes.get(nome), dtOk ? dt : 0.0, v);
                Osso o = ossos.get(nome);
                if (o == null) {
                    // No Osso is made for a new bone whose offset is negligible.
                    if (!(norma(x, RX) > EPS || norma(x, PX) > EPS)) continue;
                    o = new Osso();
                    ossos.put(nome, o);
                }
                o.rot.iniciar(x, RX, v, RX, dur);
                o.pos.iniciar(x, PX, v, PX, dur);
                ativa |= o.rot.ativo || o.pos.ativo;
            }
            t0 = agora;
            alvo = alvoNovo;
            // Clearing the shown times means a retomar before two more misturar calls gets no
            // velocity.
            tTelaAnt = Double.NaN;
            tTela = Double.NaN;
        }

        /**
         * Returns true while any decay lives; saida then holds only bones with a live decay, and
         * the next call overwrites these same arrays.
         */
        public boolean misturar(Map<String, double[]> poseBase, double agora, Map<String, double[]> saida) {
            saida.clear();
            if (!ativa) return false;
            double t = agora - t0;
            boolean algo = false;
            // Every base bone gets an Osso so its shown pose is kept for retomar.
            for (Map.Entry<String, double[]> e : poseBase.entrySet())
                if (!ossos.containsKey(e.getKey())) ossos.put(e.getKey(), new Osso());
            for (Map.Entry<String, Osso> e : ossos.entrySet()) {
                Osso o = e.getValue();
                double[] dep = poseBase.get(e.getKey());
                copiar(o.tela, o.telaAnt);
                boolean vr = o.rot.vivo(t);
                boolean vp = o.pos.vivo(t);
                double tr = o.rot.tamanho(t);
                double tp = o.pos.tamanho(t);
                boolean er = dep != null && dep[TEM_R] > 0.0;
                boolean ep = dep != null && dep[TEM_P] > 0.0;
                for (int k = 0; k < 3; k++) {
                    // At t = 0 this gives base + (old - base), the old pose, so the blend starts
                    // without a jump.
                    o.tela[RX + k] = (er ? dep[RX + k] : 0.0) + (vr ? o.rot.dir[k] * tr : 0.0);
                    o.tela[PX + k] = (ep ? dep[PX + k] : 0.0) + (vp ? o.pos.dir[k] * tp : 0.0);
                }
                o.tela[TEM_R] = vr || er ? 1.0 : 0.0;
                o.tela[TEM_P] = vp || ep ? 1.0 : 0.0;
                if (vr || vp) {
                    copiar(o.tela, o.escrita);
                    // Output flags mark only the channels still decaying; tela keeps base-only
                    // channels flagged too.
                    o.escrita[TEM_R] = vr ? 1.0 : 0.0;
                    o.escrita[TEM_P] = vp ? 1.0 : 0.0;
                    saida.put(e.getKey(), o.escrita);
                }
                algo |= vr || vp;
            }
            tTelaAnt = tTela;
            tTela = agora;
            // Once all decays have ended the blend stops and the target is cleared.
            if (!algo) parar();
            return algo;
        }

        /**
         * Keeps recordings, bones and shown frames, unlike limpar, which also drops them.
         */
        public void parar() {
            ativa = false;
            alvo = null;
            for (Osso o : ossos.values()) {
                o.rot.parar();
                o.pos.parar();
            }
        }

        public void limpar() {
            fonte.clear();
            fonteAnt.clear();
            ossos.clear();
            ativa = false;
            alvo = null;
            tTelaAnt = Double.NaN;
            tTela = Double.NaN;
            tFonteAnt = Double.NaN;
            tFonte = Double.NaN;
        }
    }

    /**
     * Result is the first pose minus the second, so iniciar passes the old pose first; an absent
     * array or unflagged channel counts as zero, and rotation differences are wrapped.
     */
    static void desvio(double[] depois, double[] antes, double[] saida) {
        for (int k = 0; k < 3; k++) {
            double rd = depois != null && depois[TEM_R] > 0.0 ? depois[RX + k] : 0.0;
            double ra = antes != null && antes[TEM_R] > 0.0 ? antes[RX + k] : 0.0;
            double pd = depois != null && depois[TEM_P] > 0.0 ? depois[PX + k] : 0.0;
            double pa = antes != null && antes[TEM_P] > 0.0 ? antes[PX + k] : 0.0;
            saida[RX + k] = volta(rd - ra);
            saida[PX + k] = pd - pa;
        }
    }

    /**
     * Fills the six channel rates with zero unless both samples exist, the channel is flagged in
     * both and dt is positive.
     */
    static void velocidade(double[] posBase, double[] antesAntes, double dt, double[] saida) {
        for (int k = 0; k < 6; k++) saida[k] = 0.0;
        if (posBase == null || antesAntes == null || !(dt > 0.0)) return;
        for (int k = 0; k < 3; k++) {
            if (posBase[TEM_R] > 0.0 && antesAntes[TEM_R] > 0.0)
                saida[RX + k] = volta(posBase[RX + k] - antesAntes[RX + k]) / dt;
            if (posBase[TEM_P] > 0.0 && antesAntes[TEM_P] > 0.0)
                saida[PX + k] = (posBase[PX + k] - antesAntes[PX + k]) / dt;
        }
    }

    static double norma(double[] x, int inicio) {
        return Math.sqrt(x[inicio] * x[inicio] + x[inicio + 1] * x[inicio + 1] + x[inicio + 2] * x[inicio + 2]);
    }

    static void copiar(double[] origem, double[] destino) {
        System.arraycopy(origem, 0, destino, 0, TAM);
    }
}
