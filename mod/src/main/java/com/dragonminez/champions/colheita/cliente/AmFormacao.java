package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmPuxaoCalc;
import com.dragonminez.champions.colheita.amanhecer.AmShow;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Núcleo reprodutível da multidão: dados, sorteio determinístico, formações, montagem de quadro e pose.
 */
public final class AmFormacao {
    private AmFormacao() {}

    public static final int N_PREVIA = 80;   // membros sorteados antes de estender o limite de tentativas
    public static final int MAX = 200;       // total de membros
    public static final int PERTO = 16;
    public static final int FITAS = 24;
    public static final double MISTURA = 1.5;
    public static final double FOLGA_REI = 2.5;

    // ===== clipes =====
    public static final String[] CLIPES = {"tm.olha_lua", "invasao.pressagio_a", "invasao.pressagio_b", "base.idle", "invasao.pressagio_c"};
    public static final String[][] VOO_CLIPES = {
      {"voo.p.planar", "base.fly_idle"},
      {"voo.p.flecha", "voo.p.delta", "voo.p.asas"},
      {"voo.p.super_flecha", "voo.p.torpedo", "voo.p.aviao"}};
    public static final Map<String, String[]> REACAO = Map.of(
      "espanto", new String[]{"ev.espanto", "ev.espanto_ar"},
      "aponta", new String[]{"ev.aponta", "ev.aponta_ar"},
      "protege", new String[]{"ev.protege", "ev.protege_ar"},
      "comemora", new String[]{"ev.comemora", "ev.comemora_ar"},
      "vitoria", new String[]{"duelo.vitoria_punho_d", "ev.comemora_ar_b"},
      "decola", new String[]{"base.dash_front", "voo.p.subida_d"},
      "pousa", new String[]{"base.landing", "base.landing"},
      "esquiva", new String[]{"combat.rea_voo", "voo.giro"});

    // ===== paleta / aparência (índices vêm do sorteio) =====
    public static final String[] AURAS = {"#ffd24a", "#5fc8ff", "#b45cff", "#ff5a4a",
      "#7dff8a", "#ffffff", "#ff9a3a", "#ff6ad0"};
    public static final double[][] AURA_LIN = new double[AURAS.length][];
    static { for (int i = 0; i < AURAS.length; i++) AURA_LIN[i] = AmPalcoRuido.lin(AURAS[i], 1.0); }
    public static final double[][] ROUPAS = {{0.92, .42, .08}, {.10, .22, .62}, {.38, .14, .52},
      {.72, .10, .10}, {.12, .12, .14}, {.86, .86, .90}, {.10, .42, .24}, {.90, .62, .12}};
    public static final double[][] PELES = {{.86, .64, .48}, {.72, .50, .36}, {.92, .74, .60},
      {.36, .68, .32}, {.94, .62, .78}, {.90, .90, .96}, {.50, .36, .26}, {.42, .62, .34}};
    public static final double[][] CABELOS = {{.08, .07, .08}, {.95, .82, .25}, {.32, .20, .12},
      {.12, .10, .14}, {.78, .42, .16}};

    // ===== sorteio determinístico =====

    public static final class Membro {
        public int i, k, aura, roupa, pele, cabelo, vooVar;
        public int vj;            // vaga nas formações "v" e "fila" (ordem por raio)
        public double dx, dz, a, r, fase, alt, atraso, rb, rc, rd;
        public String clipe;
    }

    private static Membro[] cache;

    /**
     * Lazily built once and shared. The same Membro objects are returned to every caller, so
     * writes to them are seen everywhere.
     */
    public static synchronized Membro[] membros() { return cache == null ? (cache = sortear(MAX)) : cache; }

    /** Sorteia `total` membros com semente fixa; os que não couberem no sorteio vão em espiral. */
    public static Membro[] sortear(int total) {
        // Fixed seed: every run yields the same crowd. Each accepted member reads the generator in
        // this exact order, so adding or reordering a draw changes every later member.
        AmMotor.Mulberry r = new AmMotor.Mulberry(657930L);
        Membro[] out = new Membro[total];
        int acc = 0, GMAX = 4000;
        for (int it = 0; acc < total && it < GMAX; it++) {
            double a = r.proximo() * Math.PI * 2;
            double rr = Math.sqrt(r.proximo());
            double dx = Math.cos(a) * rr * 14, dz = Math.sin(a) * rr * 14 * 0.85;
            boolean colide = false;
            for (int j = 0; j < acc; j++) if (Math.hypot(out[j].dx - dx, out[j].dz - dz) < 1.15) { colide = true; break; }
            if (colide) continue;
            Membro m = new Membro();
            m.i = acc; m.dx = dx; m.dz = dz; m.a = a; m.r = rr;
            m.k = (int) Math.floor(r.proximo() * 12);
            m.aura = (int) Math.floor(r.proximo() * AURAS.length);
            m.fase = r.proximo() * 10;
            m.alt = 0.55 + 0.45 * r.proximo();
            m.clipe = CLIPES[(int) Math.floor(r.proximo() * 5)];
            m.roupa = (int) Math.floor(r.proximo() * ROUPAS.length);
            m.pele = (int) Math.floor(r.proximo() * PELES.length);
            m.cabelo = (int) Math.floor(r.proximo() * CABELOS.length);
            m.atraso = r.proximo() * 0.35;
            m.vooVar = (int) Math.floor(r.proximo() * 3);
            m.rb = r.proximo(); m.rc = r.proximo(); m.rd = r.proximo();
            out[acc++] = m;
            // The limit is extended only once, when the 80th member lands within the first 4000
            // tries. It then allows 60000 more tries after that point. If 80 are not reached in
            // 4000 tries, the rest are placed on the spiral.
            if (acc == N_PREVIA && GMAX == 4000) GMAX = it + 1 + 60000;
        }
        for (; acc < total; acc++) {
            Membro m = new Membro();
            // Golden-angle spiral, with no generator. The radius starts at 1.02, just outside the
            // unit disc of drawn members, and grows 0.006 per index past 80. An index below 80
            // gives less than 1.02, e.g. index 50 gives 0.84.
            double a = acc * 2.399963229728653, rr = 1.02 + 0.006 * (acc - N_PREVIA);
            m.i = acc; m.a = a; m.r = rr; m.dx = Math.cos(a) * rr * 14; m.dz = Math.sin(a) * rr * 14 * 0.85;
            m.k = acc % 12; m.aura = acc % AURAS.length; m.fase = ((acc * 0.618034) % 1) * 10; m.alt = 0.75;
            m.clipe = CLIPES[acc % 5]; m.roupa = acc % ROUPAS.length; m.pele = acc % PELES.length;
            m.cabelo = acc % CABELOS.length; m.atraso = ((acc * 0.381966) % 1) * 0.35; m.vooVar = acc % 3;
            m.rb = (acc * 0.7548777) % 1; m.rc = (acc * 0.5698403) % 1; m.rd = (acc * 0.3247180) % 1;
            out[acc] = m;
        }
        // Slots are ranked separately: the first up to 80 members by radius take slots 0..pn-1,
        // and the remainder take slots after them. vj is therefore a permutation of 0..total-1,
        // which porVaga relies on.
        int pn = Math.min(total, N_PREVIA);
        Membro[] p = Arrays.copyOf(out, pn);
        Arrays.sort(p, Comparator.comparingDouble(x -> x.r));
        for (int ix = 0; ix < pn; ix++) p[ix].vj = ix;          // vaga = posição na ordem por raio
        if (total > pn) {
            Membro[] ex = Arrays.copyOfRange(out, pn, total);
            Arrays.sort(ex, Comparator.comparingDouble(x -> x.r));
            for (int ix = 0; ix < ex.length; ix++) ex[ix].vj = pn + ix;
        }
        return out;
    }

    /** Membros ordenados por vaga (índice 0 = 1ª vaga). */
    public static Membro[] porVaga() {
        Membro[] all = membros(), po = new Membro[all.length];
        for (Membro m : all) po[m.vj] = m;
        return po;
    }

    // ===== formações de destino (funções puras) =====

    /** Posição-alvo de um membro na forma. Escreve em `out` [x,y,z], relativo ao centro. */
    public static void local(Membro m, String fm, double t, double[] out) {
        switch (fm == null ? "praca" : fm) {
            // Spiral members have r above 1, so they fall outside 22.
            case "circulo": {   // anel de raio 6 a 22
                double a = m.a, r = 6 + m.r * 16;
                out[0] = Math.cos(a) * r; out[1] = 0; out[2] = Math.sin(a) * r; break;
            }
            case "v": {
                // 8 vagas por fileira: 4 de cada lado, afastando-se para trás; a vaga 0 vai na ponta
                int F = 8, j = m.vj, d = j / F, c = j % F, s = c < F / 2 ? -1 : 1, y = c % 4;
                if (j == 0) { out[0] = 0; out[1] = (m.rb - 0.5) * 0.6; out[2] = 0.4; }
                else { out[0] = s * (0.82 * d + 0.42 * y + 0.5); out[1] = (y - 1.5) * 0.45 + (m.rb - 0.5) * 0.6; out[2] = -(d * 1.05 + y * 0.28); }
                break;
            }
            // Example: vj 13 gives column 5 and row 1, so x ≈ 2.4 and z ≈ -1.75, before jitter.
            case "fila": { int c = m.vj % 8, r = m.vj / 8; out[0] = (c - 3.5) * 1.6 + (m.rb - 0.5) * 0.5; out[1] = 0; out[2] = -r * 1.75 - (m.rd - 0.5) * 0.5; break; } // fileiras de 8
            case "bando": out[0] = (m.rb - 0.5) * 22; out[1] = (m.rc - 0.5) * 6 + 1; out[2] = (m.rd - 0.5) * 18; break;
            case "espalha": {   // o povo se afasta do centro e sobe com o tempo dentro da forma
                // The spread stops growing after about 1.33 s, and the lift stops after about 0.83
                // s.
                double k = Math.min(12, t * 9), lift = Math.min(1, t * 1.2);
                out[0] = m.dx * (1 + k / 8) + Math.cos(m.a) * k * 0.4; out[1] = lift * (2 + m.rc * 5); out[2] = m.dz * (1 + k / 8) + Math.sin(m.a) * k * 0.4; break;
            }
            case "portal": case "praca": default: out[0] = m.dx; out[1] = 0; out[2] = m.dz; break;
        }
    }
    /** Formações em que o povo voa. */
    public static boolean deVoo(String fm) { return "v".equals(fm) || "bando".equals(fm) || "espalha".equals(fm); }

    // ===== herança de timeline: a parte ativa tem prioridade sobre o bloco =====

    public record Cru<K>(K k, double t, AmShow.Bloco bloco) {}

    public interface Chao { double y(double x, double z, double yBase); }

    public static Cru<AmShow.Degrau> degrauCru(AmShow show, AmMotor.Estado est, String id) {
        if (show == null || est == null) return null;
        AmShow.Bloco bb = show.bloco(est.bloco);
        AmMotor.ParteS ps = est.parte;
        AmShow.Bloco bp = ps == null || ps.id() == null ? null : show.bloco(ps.id());
        // The active part wins only when it is a different block that defines the key. Its time
        // comes from AmMotor.tau of that block, while the block's own value uses est.tau.
        if (bp != null && bp != bb && bp.estados.containsKey(id))
            return new Cru<>(bp.estados.get(id), AmMotor.tau(bp, ps.t()), bp);
        if (bb != null && bb.estados.containsKey(id))
            return new Cru<>(bb.estados.get(id), est.tau, bb);
        return null;
    }
    public static Cru<AmShow.VCurva> vetorCru(AmShow show, AmMotor.Estado est, String id) {
        if (show == null || est == null) return null;
        AmShow.Bloco bb = show.bloco(est.bloco);
        AmMotor.ParteS ps = est.parte;
        AmShow.Bloco bp = ps == null || ps.id() == null ? null : show.bloco(ps.id());
        if (bp != null && bp != bb && bp.vetores.containsKey(id))
            return new Cru<>(bp.vetores.get(id), AmMotor.tau(bp, ps.t()), bp);
        if (bb != null && bb.vetores.containsKey(id))
            return new Cru<>(bb.vetores.get(id), est.tau, bb);
        return null;
    }

    /** multidao.forma: {forma, antes, desde} (desde = segundos dentro da forma atual). */
    public static void forma(AmShow show, AmMotor.Estado est, Quadro q) {
        Cru<AmShow.Degrau> c = degrauCru(show, est, "multidao.forma");
        if (c == null || c.k().n() == 0) { q.forma = "praca"; q.antes = "praca"; q.desde = 1e9; return; }
        AmShow.Degrau d = c.k();
        // A negative segment means before the first key: the first value holds and counts as
        // settled.
        int i = AmMotor.segmento(d.t, c.t());
        if (i < 0) { q.forma = txt(d.v[0]); q.antes = q.forma; q.desde = 1e9; return; }
        q.forma = txt(d.v[i]);
        q.antes = i > 0 ? txt(d.v[i - 1]) : q.forma;
        q.desde = c.t() - d.t[i];
    }
    static String txt(Object o) { return o == null ? "praca" : o.toString(); }

    /** multidao.centro em (tau + defasagem). Sem curva na timeline usa o vetor do estado; sem os dois, (0, 0, 20). */
    public static void centro(AmShow show, AmMotor.Estado est, Map<String, double[]> dados, double defasagem, double[] out) {
        double[] clipeC = est == null ? null : est.vetor("multidao.centro");
        Cru<AmShow.VCurva> c = vetorCru(show, est, "multidao.centro");
        if (c == null) { if (clipeC != null) { out[0] = clipeC[0]; out[1] = clipeC[1]; out[2] = clipeC[2]; } else { out[0] = 0; out[1] = 0; out[2] = 20; } return; }
        if (AmMotor.vetor(c.k(), c.t() + defasagem, dados, out)) return;
        if (clipeC != null) { out[0] = clipeC[0]; out[1] = clipeC[1]; out[2] = clipeC[2]; }
        else { out[0] = 0; out[1] = 0; out[2] = 20; }
    }

    // ===== quadro interpolado no tau (o que o povo faz neste instante) =====

    public static final class Quadro {
        public String forma = "praca", antes = "praca";
        public double desde = 1e9;                 // s dentro da forma atual
        public final double[] c0 = new double[3], ca = new double[3], cb = new double[3]; // centro em tau, tau-0.2 e tau+0.2
        public double[] rumo;                      // multidao.rumo; null = segue o deslocamento do centro
        public final double[] portal = {0, 29.5, 57};
        public double flut, giro, braco, fx, voo, vel, auraK = 0.4, luta, tau;
        public double auroraFeixe;
        public boolean noPalco, temGuardiao, temOlha;   // temOlha = estado expõe multidao.olha e não há guardião
        public final double[] foco = new double[3]; // guardião visível, senão multidao.olha, senão portal
        public Chao chao;                          // null = altura do centro
        // derivados (preparar)
        public double mis, rx, rz, ry, vr, yawR, cY, sY, passo;
        public boolean emVoo, giraR;

        public void curvas(double flut, double giroGraus, double braco, double fx,
                           double voo, double vel, Double aura, double luta, double auroraFeixe) {
            this.flut = clamp(flut, 0, 1.5);
            // The timeline gives degrees. Everything downstream uses radians.
            this.giro = giroGraus * Math.PI / 180;
            this.braco = clamp(braco, 0, 1);
            this.fx = clamp(fx, 0, 1.6);
            this.voo = clamp(voo, 0, 1);
            this.vel = clamp(vel, 0, 1);
            // null means the curve is absent, which gives the 0.4 default. An explicit 0 stays 0.
            this.auraK = aura == null ? 0.4 : clamp(aura, 0, 1.6);
            this.luta = luta;
            this.auroraFeixe = auroraFeixe;
        }
    }

    /** Leitura das curvas do povo. */
    public interface Curvas { double v(String n, double d); boolean tem(String n); }

    public static Curvas curvasDe(AmMotor.Estado est) {
        return new Curvas() {
            @Override
            public double v(String n, double d) { return est == null ? d : est.curva(n, d); }
            @Override
            public boolean tem(String n) { return est != null && est.curvas.containsKey(n); }
        };
    }

    /** Monta o quadro no tau do estado. */
    public static void montar(Quadro q, AmShow show, AmMotor.Estado est,
                              Map<String, double[]> dados, Curvas curvas, boolean noPalco) {
        forma(show, est, q);
        centro(show, est, dados, 0.00, q.c0);
        centro(show, est, dados, -0.20, q.ca);     // amostras antes e depois para o rumo
        centro(show, est, dados, +0.20, q.cb);
        double[] rm = est == null ? null : est.vetor("multidao.rumo");
        q.rumo = rm == null ? null : rm.clone();
        double[] pt = dados == null ? null : dados.get("portal");
        if (pt != null) { q.portal[0] = pt[0]; q.portal[1] = pt[1]; q.portal[2] = pt[2]; }
        else { q.portal[0] = 0; q.portal[1] = 29.5; q.portal[2] = 57; }
        q.curvas(curvas.v("multidao.flutua", 0), curvas.v("multidao.giro", 0),
                 curvas.v("multidao.braco", 0), curvas.v("multidao.feixes", 0),
                 curvas.v("multidao.voo", 0), curvas.v("multidao.velocidade", 0),
                 curvas.tem("multidao.aura") ? curvas.v("multidao.aura", 0) : null, curvas.v("multidao.luta", 0),
                 curvas.v("aurora.feixe", 0));
        q.tau = est == null ? 0 : est.tau;
        q.noPalco = noPalco;
        // ceifador ou lorde visível: todos olham para ele
        q.temGuardiao = false; q.foco[0] = q.portal[0]; q.foco[1] = q.portal[1]; q.foco[2] = -q.portal[2];
        if (est != null) for (AmMotor.AtorS a : est.atores.values()) {
            String md = a.modelo == null ? "" : a.modelo;
            // The first matching visible actor in iteration order becomes the focus.
            if ((md.contains("ceifador") || md.contains("lorde")) && a.vis > 0.05) {
                q.temGuardiao = true; q.foco[0] = a.pos[0]; q.foco[1] = a.pos[1]; q.foco[2] = -a.pos[2]; break;
            }
        }
        // sem guardião, multidao.olha fixa o olhar; senão fica o portal
        double[] om = est == null ? null : est.vetor("multidao.olha");
        q.temOlha = !q.temGuardiao && om != null;
        if (q.temOlha) { q.foco[0] = om[0]; q.foco[1] = om[1]; q.foco[2] = -om[2]; }
        preparar(q);
    }

    /** Deriva mistura, rumo e yaw do quadro montado. */
    public static void preparar(Quadro q) {
        // Blend from the previous shape over 1.5 s. Example: desde 0.75 gives ss(0.5) = 0.5. The
        // 1e9 used by forma means "settled", so the blend is 1.
        q.mis = q.desde < 1.5 ? ss(q.desde / 1.5) : 1;
        double bx = q.cb[0] - q.ca[0], bz = q.cb[2] - q.ca[2], by = q.cb[1] - q.ca[1];
        double vc = Math.hypot(bx, bz);
        // An explicit rumo replaces only the horizontal heading. The climb (by) and the speed (vc)
        // still come from the centre's motion.
        if (q.rumo != null) { bx = q.rumo[0] - q.c0[0]; bz = q.rumo[2] - q.c0[2]; }
        q.emVoo = deVoo(q.forma) || q.voo > 0.3;
        // With no rumo and a centre that moved less than 0.05 over the 0.4 s window, the group
        // faces the portal instead of an undefined direction.
        if (q.rumo == null && vc < 0.05) { bx = q.portal[0] - q.c0[0]; bz = q.portal[2] - q.c0[2]; }
        q.rx = bx; q.rz = bz; q.ry = by; q.vr = vc;
        q.yawR = Math.atan2(bx, bz); q.cY = Math.cos(q.yawR); q.sY = Math.sin(q.yawR);
        // Horizontal speed is floored at 0.1 so a nearly still centre does not give extreme pitch.
        q.passo = Math.atan2(by, Math.max(0.1, vc));
        q.giraR = deVoo(q.forma) || "fila".equals(q.forma);
    }

    /** Posição + yaw do membro neste quadro. out = {x, y, z, yaw, flutuação}. No chão olha o foco; em voo segue o rumo do grupo. */
    public static void lugar(Membro m, Quadro q, double[] out) {
        double[][] tmp = TMP.get();
        double[] la = tmp[0], lb = tmp[1];
        // Both shapes are evaluated at the same time since the switch. "espalha" therefore also
        // advances while it is still the outgoing shape.
        local(m, q.antes, q.desde, la); local(m, q.forma, q.desde, lb);
        double gx = la[0] + (lb[0] - la[0]) * q.mis, gy = la[1] + (lb[1] - la[1]) * q.mis, gz = la[2] + (lb[2] - la[2]) * q.mis;
        // Rotates the local offset so that local +z follows the heading from preparar (yawR =
        // atan2(bx, bz)). This happens only for flight formations and "fila"; the others keep
        // world axes.
        double wx = q.giraR ? q.c0[0] + gx * q.cY + gz * q.sY : q.c0[0] + gx;
        double wz = q.giraR ? q.c0[2] - gx * q.sY + gz * q.cY : q.c0[2] + gz;
        // Extra spin about the centre. NaN is ignored so the positions stay finite.
        if (q.giro != 0 && !Double.isNaN(q.giro)) { double dx = wx - q.c0[0], dz = wz - q.c0[2], cz = Math.cos(q.giro), sz = Math.sin(q.giro); wx = q.c0[0] + dx * cz - dz * sz; wz = q.c0[2] + dx * sz + dz * cz; }
        double wy = q.c0[1] + gy;
        // Ground following applies only on foot and off stage. Without chao, the centre height is
        // used.
        if (!q.emVoo && !q.noPalco) wy = (q.chao != null ? q.chao.y(wx, wz, q.c0[1]) : q.c0[1]) + gy;
        // Members with a larger atraso start rising later. atraso is at most 0.35, so the divisor
        // stays at 0.895 or more. Example: flut 0.5 and atraso 0.2 give (0.5 - 0.06) / 0.94 ≈
        // 0.47.
        double pop = clamp((q.flut - m.atraso * 0.3) / (1 - m.atraso * 0.3), 0, 1.5);
        // Rise reaches 9 * alt once pop hits 1 and keeps scaling linearly up to pop 1.5. The bob
        // fades in only above flut 0.02.
        wy += 9 * m.alt * ss(Math.min(1, pop)) * (pop > 1 ? pop : 1) + (q.flut > 0.02 ? Math.sin(q.tau * 1.3 + m.fase) * 0.25 * Math.min(1, q.flut * 3) : 0);
        if (q.emVoo) { wy += Math.sin(q.tau * 1.1 + m.fase) * 0.22; wx += Math.sin(q.tau * 0.7 + m.fase * 2) * 0.18; }
        out[0] = wx; out[1] = wy; out[2] = wz;
        double yaw = Math.atan2(-q.rx, q.rz);   // em voo: rumo do grupo
        if (!q.emVoo) {
            // foco[2] holds the negated z written by montar, so comparing it with -wz cancels the
            // sign and this is atan2(-dx, dz) in world axes, the same convention as the flight yaw
            // above. Changing the sign in one place without the other turns everyone around.
            double yf = Math.atan2(-(q.foco[0] - wx), -(q.foco[2] - -wz)); // olha o foco
            // Turns along the shortest arc, with the difference wrapped to [-π, π].
            if (q.temOlha && "v".equals(q.antes) && q.mis < 1) { double dd = yf - yaw; while (dd > Math.PI) dd -= Math.PI * 2; while (dd < -Math.PI) dd += Math.PI * 2; yf = yaw + dd * q.mis; } // saindo do "v": gira aos poucos do rumo para o foco
            yaw = yf;
        }
        out[3] = yaw; out[4] = pop;
    }
    /**
     * Per-thread scratch buffers. Concurrent lugar calls never share them, and their contents are
     * overwritten on every call.
     */
    private static final ThreadLocal<double[][]> TMP = ThreadLocal.withInitial(() -> new double[3][3]);

    // ===== reações =====

    /** Atraso da reação do membro, proporcional a `d` e ao atraso próprio, até 0.5. */
    public static double atrasoReacao(Membro m, double d) {
        // Example: d = 10 and atraso 0.2 give 0.25 + 0.08 = 0.33.
        return Math.min(0.5, d * 0.025 + m.atraso * 0.4);
    }

    /** Entrada de puxão do membro (posição copiada). */
    public static AmPuxaoCalc.Membro membroPuxao(Membro m, double[] pos, double yaw, boolean noAr,
                                                 double[] centro, boolean eu, int rank) {
        AmPuxaoCalc.Membro x = new AmPuxaoCalc.Membro();
        // pos is cloned, but centro is kept by reference, so later writes to the caller's array
        // are visible.
        x.i = m.i; x.pos = pos.clone(); x.yaw = yaw; x.noAr = noAr; x.centro = centro; x.eu = eu; x.rank = rank;
        return x;
    }

    /** Empurra `pos` para fora do raio do rei no plano xz, na direção de `rumo` quando está colado.
     *  Devolve quanto foi deslocado em relação à distância anterior. */
    public static double desviaDoRei(double[] pos, double[] rei, double escala, double rumo) {
        // Worked example, with escala 0.02: RE = 2.6 and RO = 5.1. At od = 1.3, wf = 1, so the
        // push is purely radial to rd ≈ 3.0, and the call returns ≈ 1.7.
        double RE = 70 * escala + 1.2, HE = 557 * escala;
        double RO = RE + 2.5;                 // halo além do raio do rei
        double dy = pos[1] - rei[1];
        // Acts only in the vertical band from 2.2 below the base to 1 above HE.
        if (dy < -2.2 || dy > HE + 1.0) return 0;
        double ox = pos[0] - rei[0], oz = pos[2] - rei[2], od = Math.hypot(ox, oz);
        if (od >= RO) return 0;                              // fora do halo
        // Near the axis the radial direction is unreliable, so rumo takes over. From half of RE
        // outward it is purely radial.
        double wf = ss(od / (0.5 * RE));                     // perto do centro pesa mais o rumo
        double ox1 = od > 1e-4 ? ox / od : 0, oz1 = od > 1e-4 ? oz / od : 0, pxx = Math.cos(rumo), pzz = Math.sin(rumo);
        double bx = (ox1 * wf + pxx * (1 - wf)), bz = (oz1 * wf + pzz * (1 - wf));
        // Radial and rumo can cancel out. bd = 1 avoids a division by zero.
        double bd = Math.hypot(bx, bz); if (bd == 0) bd = 1; bx /= bd; bz /= bd;
        // Lands between RE and RO, growing with the old distance, so the ring is never left empty.
        double rd = RE + 2.5 * ss(od / RO);
        pos[0] = rei[0] + bx * rd; pos[2] = rei[2] + bz * rd;
        return rd - od;
    }

    /** Peso da reação: sobe em 0.25 s e some nos últimos 0.4 s antes de `dur`. */
    public static double pesoReacao(double t, double dur) {
        // Example: with dur 2, t = 0.1 gives ss(0.4) ≈ 0.35. A dur under 0.65 never reaches full
        // weight.
        return Math.min(ss(t / 0.25), ss((dur - t) / 0.4));
    }

    /** Clipe de voo pela faixa de `voo`: <0.35 planar · <0.75 flecha/delta/asas · senão super-flecha/torpedo/avião.
     *  Se `tem` recusar o clipe, tenta os outros da faixa e, por fim, base.fly_idle. */
    public static String clipeVoo(Membro m, double voo, Predicate<String> tem) {
        String[] faixa = VOO_CLIPES[voo < 0.35 ? 0 : voo < 0.75 ? 1 : 2];
        // vooVar is 0..2. It wraps to 0..1 for the two-clip band.
        String c = faixa[m.vooVar % faixa.length];
        if (tem == null || tem.test(c)) return c;
        for (String alt : faixa) if (tem.test(alt)) return alt;
        return "base.fly_idle";
    }

    /** Partes da silhueta (tronco, cabeça, braços, pernas): seis valores por parte. */
    public static final double[][] PARTES = {
      {0.25, 0.375, 0.125, 0, 1.125, 0}, {0.25, 0.25, 0.25, 0, 1.75, 0},
      {0.125, 0.375, 0.125, 0, -0.3, 0}, {0.125, 0.375, 0.125, 0, -0.3, 0},
      {0.125, 0.375, 0.125, 0, -0.375, 0}, {0.125, 0.375, 0.125, 0, -0.375, 0}};

    // ===== silhueta =====

    /**
     * Posições e rotações das 6 partes da silhueta. `posicoes` = [6][3]; `rotacoes` = [6][9] (3x3 linha a linha).
     * Tronco e cabeça compartilham a rotação do corpo; braços e pernas se prendem a ele.
     */
    public static void silhueta(Membro m, Quadro q, double[] pos, double yaw, double[][] posicoes, double[][] rotacoes) {
        double incl = q.emVoo ? (0.25 + 0.85 * q.vel) * q.voo : 0;   // inclinação para a frente em voo
        double[] tk = rotacoes[0];
        euler(-incl, yaw, 0, tk);
        System.arraycopy(tk, 0, rotacoes[1], 0, 9);
        posicoes[0][0] = posicoes[1][0] = pos[0]; posicoes[0][1] = posicoes[1][1] = pos[1]; posicoes[0][2] = posicoes[1][2] = pos[2];
        double bald = Math.sin(q.tau * 2.2 + m.fase) * 0.12;   // balanço dos braços
        double punch = q.temGuardiao && q.luta > 0.5 ? Math.max(0, Math.sin(q.tau * 5.7 + m.fase * 3)) * 1.3 : 0; // soco do braço direito em luta
        double[] op;
        for (int s = 0; s < 2; s++) {              // braços
            double sg = s == 0 ? -1 : 1;
            girar(tk, sg * 0.375, 1.45, 0, op = posicoes[2 + s]);
            op[0] += pos[0]; op[1] += pos[1]; op[2] += pos[2];
            // Arm pitch takes the largest of raised arms, the punch (right arm only) and the
            // flight sweep, plus the swing.
            euler(-incl + Math.max(Math.max(ss(q.braco) * 1.5, sg > 0 ? punch : 0), q.emVoo ? 2.6 * q.vel * q.voo : 0) + bald * sg,
                    yaw, sg * (0.08 + 0.2 * q.voo * (1 - q.vel)), rotacoes[2 + s]);
        }
        for (int s = 0; s < 2; s++) {              // pernas
            double sg = s == 0 ? -1 : 1;
            girar(tk, sg * 0.125, 0.75, 0, op = posicoes[4 + s]);
            op[0] += pos[0]; op[1] += pos[1]; op[2] += pos[2];
            double dobra = q.emVoo ? 0.15 * sg * Math.sin(q.tau * 2.0 + m.fase) : -bald * sg * 0.5;
            euler(-incl * 0.4 + dobra, yaw, 0, rotacoes[4 + s]);
        }
    }

    /** Cores fixas das 6 partes: roupa no tronco e nas pernas, pele na cabeça e nos braços. */
    public static void coresSilhueta(Membro m, double[][] pontos) {
        double[] r = ROUPAS[m.roupa], p = PELES[m.pele];
        for (int c = 0; c < 3; c++) {
            pontos[0][c] = r[c] * 0.7; pontos[1][c] = p[c] * 0.85; pontos[2][c] = pontos[3][c] = p[c] * 0.8;
            pontos[4][c] = pontos[5][c] = r[c] * 0.45;
        }
    }

    /** Intensidade da aura do membro, pulsando com o tempo. */
    public static double auraForca(Membro m, Quadro q, double fogo) {
        double bald = 0.8 + 0.2 * Math.sin(q.tau * 9 + m.fase * 3);
        return (0.25 + 0.75 * Math.max(Math.max(q.braco * 0.8, Math.min(1, q.fx)), Math.max(Math.min(1, fogo), q.auraK * 0.85))) * bald * Math.min(1.3, 0.35 + q.auraK);
    }

    // ===== matemática =====

    /** Matriz de rotação 3x3 (linha a linha) a partir dos ângulos rx, ry, rz. */
    public static void euler(double rx, double ry, double rz, double[] out) {
        double a = Math.sin(rx), b = Math.cos(rx), c = Math.cos(ry), d = Math.sin(ry), e = Math.cos(rz), f = Math.sin(rz);
        double ac = c * e, af = c * f, bc = d * e, bf = d * f;
        // Row-major Ry·Rx·Rz: yaw, then pitch, then roll.
        out[0] = ac + bf * a; out[1] = bc * a - af; out[2] = b * d;
        out[3] = b * f;       out[4] = b * e;       out[5] = -a;
        out[6] = af * a - bc; out[7] = bf + ac * a; out[8] = b * c;
    }

    /** out = rot * (x,y,z). */
    public static void girar(double[] r, double x, double y, double z, double[] out) {
        out[0] = r[0] * x + r[1] * y + r[2] * z; out[1] = r[3] * x + r[4] * y + r[5] * z; out[2] = r[6] * x + r[7] * y + r[8] * z;
    }

    public static double clamp(double v, double lo, double hi) { return v < lo ? lo : v > hi ? hi : v; }
    /**
     * Smoothstep on the input clamped to [0, 1]. The result is always within 0..1.
     */
    public static double ss(double x) { x = clamp(x, 0, 1); return x * x * (3 - 2 * x); }
}
