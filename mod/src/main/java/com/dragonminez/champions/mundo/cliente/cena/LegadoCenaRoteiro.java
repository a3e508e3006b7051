package com.dragonminez.champions.mundo.cliente.cena;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Puro, so numeros, sem Minecraft. */
public final class LegadoCenaRoteiro {

    private LegadoCenaRoteiro() {}

    public static final int DURACAO = 124;
    // Marcos da cena (em unidades de progresso).
    public static final int B_FITAS = 16;
    public static final int B_DOLLY = 40;
    public static final int B_SELO = 52;
    public static final int B_ORBITA = 68;
    public static final int B_IMPACTO = 80;
    public static final int B_IMPACTO_FIM = 82;
    public static final int B_ANEIS = 84;
    public static final int B_HEROI = 96;
    public static final int B_TITULO = 112;

    // Instante do corte de abertura.
    public static final int INICIO_CURTO = B_SELO;

    // ===================== SHAKE / WHOOSH: cortes secos (camera salta) =====================
    public static final float[] CORTES = { B_FITAS, B_DOLLY, B_SELO, B_ORBITA, B_HEROI, B_TITULO };

    // ===================== OVERLAY =====================

    // Escala relativa do HUD; PX = ESCALA_BASE/16 (tamanho do pixel do boneco).
    public static final float ESCALA_BASE = 15f / 16f;
    /**
     * This is ESCALA_BASE/16 written out: 15/16/16 = 0.05859375.
     */
    public static final double PX = 0.05859375;

    /**
     * Rows are {time, value} in non-decreasing time order. Outside the range the first or last
     * value holds. Keys 0.01 apart give an almost instant jump, and the 1e-6 floor keeps equal
     * times from dividing by zero.
     */
    public static float trilha(float[][] k, double t) {
        if (t <= k[0][0]) return k[0][1];
        for (int i = 1; i < k.length; i++) {
            if (t <= k[i][0]) {
                double u = (t - k[i-1][0]) / Math.max(1e-6, k[i][0] - k[i-1][0]);
                return (float)(k[i-1][1] + (k[i][1]-k[i-1][1]) * smoother(u));
            }
        }
        return k[k.length-1][1];
    }

    //       progresso vai de 0 ate DURACAO.

    // Tinta: cheia ate B_TITULO, some ate DURACAO-2.
    public static final float[][] TINTA  = { {0,1}, {B_TITULO,1}, {DURACAO-2,0} };
    // Faixas: ficam ate B_TITULO+4 e saem no fim.
    public static final float[][] BARRAS = { {0,1}, {B_TITULO+4,1}, {DURACAO,0} };
    // Palpebras: abertas ate B_DOLLY+2, fecham aos poucos ate o corte em B_SELO, onde abrem de uma vez.
    public static final float[][] PALPEBRA = { {0,0}, {B_DOLLY+2,0}, {B_DOLLY+8,0.32f}, {B_SELO-0.01f,0.50f}, {B_SELO,0} };

    /**
     * Almost a step: 1 from B_IMPACTO to B_IMPACTO_FIM and 0 otherwise.
     */
    public static final float[][] IMPACTO  = { {0,0}, {B_IMPACTO-0.01f,0}, {B_IMPACTO,1}, {B_IMPACTO_FIM,1}, {B_IMPACTO_FIM+0.01f,0} };
    /**
     * Fades in over 3 units from B_TITULO, holds until B_TITULO+8 and fades out by DURACAO.
     */
    public static final float[][] TITULO   = { {0,0}, {B_TITULO,0}, {B_TITULO+3,1}, {B_TITULO+8,1}, {DURACAO,0} };

    // Shake da CAMERA (intensidade 0..1, escala o impulso de trauma).
    // Corte de abertura = contido; impacto e aneis = violento.
    public static final float[][] TREMOR = {
        {0,0}, {B_SELO-0.01f,0},      // silencio ate o corte de abertura
        {B_SELO, 0.35f}, {B_SELO+6, 0}, // corte de abertura (contido)
        {B_IMPACTO-0.01f,0}, {B_IMPACTO, 0.70f}, // impacto
        {B_ANEIS, 0.95f},             // aneis (violento)
        {B_ANEIS+8, 0.15f},           // pos-aneis
        {B_HEROI-0.01f,0},
        {B_HEROI, 0.25f},             // corte para o heroi
        {B_HEROI+5, 0},               // assenta ate o fim
        {DURACAO, 0} };
    // Peso do whoosh/zoom radial: cheio ate B_TITULO+4, some no fechamento.
    public static final float[][] PESO = { {0,1}, {B_TITULO+4,1}, {DURACAO,0} };

    // ===================== CAMERA =====================
    public static boolean corte(double t) {
        // Stays true for 0.6 units after each cut, so a frame landing just past a cut still sees
        // it.
        for (float c : CORTES) if (t >= c && t - c < 0.6) return true;
        return false;
    }

    public static final class Plano {
        public double ef,eu,er, ff,fu,fr; // olho/foco (centros do alvo)
        public double fov = 1.0;
        public double rolo = 0;           // gimbal roll (graus)
        public double lateral = 0;        // deslocamento lateral (blocos)
        public boolean dolly;             // FOV compensado (dolly zoom)
        public double dollyD;
    }

    /**
     * A null p gets a new Plano. Otherwise p is overwritten and returned, so one object can serve
     * every frame.
     */
    public static Plano plano(double t, Plano p) {
        if (p == null) p = new Plano();
        // These four are reset on every call because each segment sets only some of them and p is
        // reused.
        p.rolo = 0; p.fov = 1.0; p.lateral = 0; p.dolly = false;
        if (t < B_FITAS) {                          // P1 ENTRADA elevada (pull-back)
            double u = t / (double)B_FITAS;
            set(p, lerp(15, 13.6, u), lerp(10.5, 9.5, u), lerp(-7, -6.3, u), 0, 0.9, 0);
        } else if (t < B_DOLLY) {                   // ORBITA lenta (arco de -30 a 10 graus)
            double u = (t - B_FITAS) / (double)(B_DOLLY - B_FITAS); // 0..1
            // Blends linear and smoothstep, so the arc moves at half the linear speed at both ends
            // instead of stopping.
            double e = 0.5*u + 0.5*smooth(u);
            double phi = Math.toRadians(lerp(-30, 10, e));
            double R = lerp(5.4, 4.8, e), h = lerp(1.0, 1.45, e);
            set(p, R*Math.cos(phi), h, R*Math.sin(phi), 0, lerp(1.3, 1.5, e), 0);
        } else if (t < B_SELO) {                    // DOLLY-IN ate o selo + FOV compensado
            double u = (t - B_DOLLY) / (double)(B_SELO - B_DOLLY);
            // dollyD is also the eye's f coordinate, with the focus at f 0. It is refreshed only
            // in this segment and means something only while dolly is true.
            p.dolly = true; p.dollyD = lerp(1.35, 3.4, smooth(u));
            set(p, p.dollyD, 1.6, 0.06, 0, 1.59, 0); // foco ~ altura do punho selador
        } else if (t < B_ORBITA) {                  // CHEGADA: push + roll lento
            double u = (t - B_SELO) / (double)(B_ORBITA - B_SELO);
            set(p, lerp(1.75, 1.6, u), lerp(0.26, 0.3, u), lerp(1.35, 1.2, u), 0.25, 1.72, 0.18);
            p.rolo = 12; p.fov = 1.06;
        } else if (t < B_HEROI) {                   // ORBITA (roda 360)
            double u = (t - B_ORBITA) / (double)(B_HEROI - B_ORBITA);
            // phi runs from -150 to 210 degrees, one full turn over 28 units.
            double phi = Math.toRadians(-150 + 360*u);
            // B_ORBITA+14 equals B_IMPACTO_FIM, so the pull-back starts as the impact ends and
            // completes at 90.
            double a = smooth((t - (B_ORBITA+14)) / 8.0); // afasta e abaixa a camera depois do impacto
            double R = lerp(3.0, 6.4, a), h = lerp(1.3, 0.45, a);
            set(p, R*Math.cos(phi), h, R*Math.sin(phi), 0, lerp(1.3, 0.85, a), 0);
            p.fov = lerp(1.0, 1.08, a);
        } else if (t < B_TITULO) {                  // HIGH ANGLE
            double u = (t - B_HEROI) / (double)(B_TITULO - B_HEROI);
            set(p, lerp(1.8,1.55,u), lerp(0.2,0.21,u), lerp(-0.55,-0.45,u), 0, 1.55, 0);
            p.fov = 1.12;
            p.rolo = -3; // o horizonte se inclina
        } else {                                    // RECUO final + TRAVELING lateral
            // u stops at 1 after 12 units, which lands on DURACAO.
            double u = Math.min(1.0, (t - B_TITULO) / 12.0);
            set(p, lerp(4.4, 4.0, u), lerp(1.05, 1.10, u), lerp(-2.4, -2.15, u), 0, 1.15, 0);
            p.lateral = 0.95;
        }
        // aplica o traveling lateral (perpendicular ao eixo olho->foco, no plano XZ)
        if (p.lateral != 0) {
            // The shift moves only the focus, sideways to the eye-to-focus direction in XZ, so the
            // view swings while the eye stays put. The n check skips it when eye and focus share X
            // and Z.
            double df = p.ff-p.ef, dr = p.fr-p.er, n = Math.hypot(df,dr);
            if (n > 1e-6) { p.ff += (-dr/n)*p.lateral; p.fr += (df/n)*p.lateral; }
        }
        return p;
    }
    private static void set(Plano p, double ef,double eu,double er,double ff,double fu,double fr){
        p.ef=ef;p.eu=eu;p.er=er;p.ff=ff;p.fu=fu;p.fr=fr;}

    /**
     * fov0 is in degrees, and 1.35 is the dolly start distance, so d = 1.35 returns fov0
     * unchanged. Example: fov0 70 and d 3.4 give about 31 degrees.
     */
    public static double fovDolly(double fov0, double d) {
        double k = 1.35 * Math.tan(Math.toRadians(fov0)/2.0);
        return Math.toDegrees(2.0 * Math.atan(k / d));
    }

    // ===================== BONEQUINHO: KEYFRAMES =====================
    // Cada linha: tempo (s), X/Y/Z por osso na ordem de OSSOS, e um deslocamento vertical do corpo.
    public static final double[][] POSE = {
        { 0.0,  1,0,0,  -3,0,0,   -3,0,5,    -3,0,-5,   0,6,1.5,   0,-6,-1.5,  0 },    //  0
        { 0.8,  0,0,0,  -6,0,0,   -4,0,6,    -4,0,-6,   0,6,1.5,   0,-6,-1.5,  0 },    //  1
        { 1.1, -2,0,0,  -16,0,0,  -10,0,13,  -10,0,-13, 0,6,2,     0,-6,-2,    0 },    //  2
        { 1.7, -3,0,0,  -20,0,0,  -12,0,15,  -12,0,-15, 0,6,2,     0,-6,-2,    0 },    //  3
        { 2.0, -1,0,0,  -12,0,0,  -9,0,12,   -9,0,-12,  0,6,2,     0,-6,-2,    0 },    //  4
        { 2.35, 2,0,0,   5,0,0,   -5,0,9,    -5,0,-9,   0,6,2,     0,-6,-2,    0 },    //  5
        { 2.55, 4,0,0,   7,0,0,    4,0,7,    -3,0,-8,   0,6,2,     0,-6,-2,   -0.3 },  //  6
        { 2.6, -5,0,0,  -24,0,0,  -128,0,-12, 8,0,-9,   0,8,3,     0,-10,-3,   0 },    //  7 braco direito erguido
        { 2.7, -6,0,0,  -27,0,0,  -133,0,-14, 9,0,-9,   0,8,3,     0,-10,-3,   0 },    //  8
        { 2.95,-5,0,0,  -24,0,0,  -126,0,-12, 8,0,-9,   0,8,3,     0,-10,-3,   0 },    //  9
        { 3.4, -4,0,0,  -22,0,0,  -124,0,-11, 7,0,-9,   0,8,3,     0,-10,-3,   0 },    // 10
        { 3.7, -1,0,0,  -10,0,0,  -95,0,-30,  4,0,-10,  0,8,3,     0,-10,-3,   0 },    // 11
        { 3.95, 2,0,0,   2,0,0,   -64,0,-40,  0,0,-11,  0,8,3,     0,-10,-3,   0 },    // 12
        { 4.0,  6,0,0,   6,0,0,   -56,0,-42, -4,0,-12,  0,8,3,     0,-10,-3,  -0.4 },  // 13
        { 4.2, -6,0,0,  -8,0,0,   -22,0,15,  -20,0,-15, 0,9,3,     0,-11,-3,   0.2 },  // 14 descida
        { 4.45, 2,0,0,  -4,0,0,   -14,0,11,  -14,0,-11, 0,10,3,    0,-12,-3,   0 },    // 15
        { 4.8,  6,0,0,  -5,0,0,   -18,0,10,  -18,0,-10, 0,12.5,2.5, 0,-15,-2.5, -0.5 }, // 16
        { 6.2,  6,0,0,  -5,0,0,   -18,0,10,  -18,0,-10, 0,12.5,2.5, 0,-15,-2.5, -0.5 }  // 17 segura
    };
    /**
     * This order sets the layout of each POSE row and of the pose array, three values per bone.
     */
    public static final String[] OSSOS = {"waist","head","right_arm","left_arm","right_leg","left_leg"};

    // Duracao do clipe de pose (segundos).
    public static final double DURACAO_CLIPE = 6.2;

    public static double[] poseBase(double s) {
        double[][] P = POSE;
        // Rows need strictly increasing times, since the segment length divides u. The time column
        // is dropped, leaving 19 values, and the interpolation is linear, not eased like trilha.
        if (s <= P[0][0]) return Arrays.copyOfRange(P[0], 1, P[0].length);
        for (int i = 1; i < P.length; i++) {
            if (s <= P[i][0]) {
                double u = (s - P[i-1][0]) / (P[i][0] - P[i-1][0]);
                double[] o = new double[P[i].length - 1];
                for (int j = 0; j < o.length; j++) o[j] = P[i-1][j+1] + (P[i][j+1]-P[i-1][j+1])*u;
                return o;
            }
        }
        return Arrays.copyOfRange(P[P.length-1], 1, P[0].length);
    }

    // Respiracao = uma amplitude de pulso (0..1.7) com envelope; ZERO de 2.45 a 4.5;
    // depois dispara ate 1.7 e recua para 1.1.
    public static double respiraAmp(double s) {
        // The pieces join without gaps: 1 at 2.30, 0 at 2.45, 0 at 4.50, 1.7 at 4.80 and 1.1 at
        // 6.2, the clip end.
        if (s < 2.30) return 1.0;                         // respirando
        if (s < 2.45) return 1.0 - (s - 2.30) / 0.15;     // para ao elevar o braco
        if (s < 4.50) return 0.0;                          // silencio
        if (s < 4.80) return (s - 4.50) / 0.30 * 1.7;     // dispara
        return 1.7 - 0.6 * Math.min(1.0, (s - 4.80) / 1.4); // recua, amortece sem volta
    }

    public static double[] pose(double s) {
        // poseBase always returns a new array, so the in-place additions below never alter POSE.
        double[] o = poseBase(s);
        double a = respiraAmp(s);
        // periodo mais lento antes de 3s, mais rapido depois
        double per = (s < 3.0) ? 1.5 : 1.25;
        // The period switches at 3.0, which makes the sine jump in phase. respiraAmp is zero from
        // 2.45 to 4.50, so the jump never shows.
        double b = Math.sin(s * 2 * Math.PI / per);
        double menos = -1.3 * a * b, cabeca = 0.9 * a * b, mais = 1.3 * a * b;
        // Indices are three per bone in OSSOS order, then one more: 0 is waist X, 3 head X, 8
        // right_arm Z, 11 left_arm Z and 18 the vertical body offset.
        o[0] += menos;     // waist X
        o[3] += cabeca;    // head X
        o[8] += mais;      // right_arm Z
        o[11]+= menos;     // left_arm Z
        o[18]+= 0.12 * a * Math.max(0, b); // sobe o corpo
        return o;
    }

    public static double[] palma(double t) {
        // Progress units become clip seconds at 20 per second, so DURACAO 124 maps to 6.2, which
        // is DURACAO_CLIPE. Changing one without the other breaks the sync.
        double[] p = pose(t / 20.0);
        double ax = p[6], az = p[8], wx = p[0];
        // palma: ponta do braco direito (9 px abaixo do ombro), girada pelo braco e pela cintura
        double f=0,u=-9,r=0;
        // The hand point, 9 px below the shoulder, is pitched by minus the right arm X and then
        // rolled by its Z.
        double th = Math.toRadians(-ax); double f1=f*Math.cos(th)-u*Math.sin(th), u1=f*Math.sin(th)+u*Math.cos(th);
        double c  = Math.toRadians(az);  double r2=r*Math.cos(c)-u1*Math.sin(c), u2=r*Math.sin(c)+u1*Math.cos(c);
        double hf=f1, hu=22+u2, hr=5+r2; // ombro: +22 altura, +5 lateral
        double tw = Math.toRadians(-wx);
        // The waist rotation pivots at a height of 12 px, hence subtracting 12 and adding it back.
        double wf = hf*Math.cos(tw) - (hu-12)*Math.sin(tw), wu = hf*Math.sin(tw) + (hu-12)*Math.cos(tw) + 12;
        // With every angle zero the palm lands at (0, 13, 5) px, about (0, 0.76, 0.29) blocks,
        // plus the body offset.
        return new double[]{ wf*PX, (wu+p[18])*PX, hr*PX };
    }

    // ===================== SELO (sobe com a palma e fecha no peito) =====================
    // peito (alvo) = (0.17,1.12,0.02).
    public static final double[] PEITO = {0.17, 1.12, 0.02};
    public static final int LADOS = 6;
    public static final double CINTA_Y = 0.12;   // a fita envolve a mao logo abaixo do punho
    public static final double CINTA_R = 0.62;
    public static final double TOPO = 1.0, FUNDO = -1.05;
    public static final int PONTOS_FITA = 40;
    public static final int RAJADAS = 20;

    // Selador: nasce acima da palma, acompanha a mao e fecha no peito antes do flash.
    public static double[] selo(double t) {
        // The seal exists only from the opening cut until the flash ends.
        if (t < B_SELO || t >= B_IMPACTO_FIM) return null;
        double[] m = palma(t);
        double rise = (t < B_ORBITA) ? 0.22 : lerp(0.22, 0.06, clamp01((t-B_ORBITA)/10.0));
        // Acompanha a mao, depois SE MOVE ate o peito antes do flash.
        double fx = m[0], fy = m[1]+rise+0.025*Math.sin(t*0.35), fz = m[2];
        // Blends from the hand to the chest over the 3 units before B_IMPACTO, arriving exactly at
        // the flash.
        double mv = smooth(clamp01((t - (B_IMPACTO-3)) / 3.0));
        fx = lerp(fx, PEITO[0], mv); fy = lerp(fy, PEITO[1], mv); fz = lerp(fz, PEITO[2], mv);
        // impulso inicial: estica logo apos B_SELO e volta ao normal em 4 unidades.
        double hit = (t < B_SELO+4) ? 1.0 + 0.35*Math.pow(1-(t-B_SELO)/4.0,2) : 1.0;
        // hit is 1.35 at B_SELO and falls quadratically back to 1 by B_SELO+4.
        double len = ((t<B_ORBITA?0.26:lerp(0.26,0.19,clamp01((t-B_ORBITA)/12.0))) * hit);
        // pico de impacto: maior e brilhando a partir de B_IMPACTO.
        double glow = 0.0;
        if (t >= B_IMPACTO) { len *= 1.3; glow = 1.0; }
        return new double[]{ fx, fy, fz, len, t*0.09+0.4, 1.0, glow };
    }

    // ===================== NUMERAL ROMANO (glifos em barras, quads locais x,y) =====================
    // I = barra vertical; V = duas barras em V; X = duas barras cruzadas; as demais letras usam a barra do I.
    // Moldura: uma faixa em cima e outra embaixo.
    public static List<double[]> numeral(int n) {
        String s = romano(n);
        double esp = 0.16;   // espessura (largura da barra)
        double gI = 0.26;    // largura do glifo "I"
        double gV = 0.60;    // largura dos demais glifos
        double gap = 0.08;
        // largura total para centrar em (0,0)
        double larg = -gap;
        // The width starts at minus gap, so n glyphs add n-1 gaps. Example: "IV" is 0.26 + 0.08 +
        // 0.60 = 0.94 wide.
        for (char c : s.toCharArray()) larg += (c == 'I' ? gI : gV) + gap;
        ArrayList<double[]> out = new ArrayList<>();
        double x = -larg / 2.0;
        // Characters other than I, V, X, C, L, D and M, such as the digits romano returns out of
        // range, add no quad but still take a wide slot.
        for (char c : s.toCharArray()) {
            double g = (c == 'I') ? gI : gV;
            double cx = x + g / 2.0;
            switch (c) {
                case 'I' -> { // barra vertical
                    out.add(retangulo(cx - esp/2, -0.38, cx + esp/2, 0.38));
                }
                case 'V' -> { // duas barras em V; ponta inferior comum no centro do glifo
                    out.add(barra(x + 0.04, 0.38, cx, -0.4, esp));
                    out.add(barra(x + g - 0.04, 0.38, cx, -0.4, esp));
                }
                case 'X' -> { // duas barras cruzadas em X
                    out.add(barra(x + 0.04, 0.38, x + g - 0.04, -0.38, esp));
                    out.add(barra(x + g - 0.04, 0.38, x + 0.04, -0.38, esp));
                }
                case 'C', 'L', 'D', 'M' -> { // mesma barra vertical do I
                    out.add(retangulo(cx - esp/2, -0.38, cx + esp/2, 0.38));
                }
            }
            x += g + gap;
        }
        // moldura: faixa superior e inferior
        out.add(retangulo(-larg/2 - 0.06, 0.38, larg/2 + 0.06, 0.38 + esp*0.8));
        out.add(retangulo(-larg/2 - 0.06, -0.38 - esp*0.8, larg/2 + 0.06, -0.38));
        return out;
    }

    /** Largura do numeral com a moldura (0.06 de cada lado), para espacar a sequencia. */
    public static double larguraNumeral(int n) {
        // This must use the same glyph widths and gap as numeral. The 0.12 covers the frame
        // overhang, so "IV" gives 1.06.
        double gap = 0.08, larg = -gap;
        for (char c : romano(n).toCharArray()) larg += ((c == 'I') ? 0.26 : 0.60) + gap;
        return larg + 0.12;
    }

    private static double[] retangulo(double x0, double y0, double x1, double y1) {
        // Corners run (x0,y0), (x1,y0), (x1,y1), (x0,y1), which is counterclockwise when x0 < x1
        // and y0 < y1.
        return new double[]{ x0,y0, x1,y0, x1,y1, x0,y1 };
    }

    // Retangulo fino (barra) entre (xa,ya) e (xb,yb) com espessura; quad em ordem de borda.
    private static double[] barra(double xa, double ya, double xb, double yb, double esp) {
        double dx = xb - xa, dy = yb - ya, n = Math.hypot(dx, dy);
        // Each end is offset by half the thickness along the unit normal. The two endpoints must
        // differ, or n is zero.
        double nx = -dy/n * esp/2, ny = dx/n * esp/2;
        return new double[]{ xa+nx, ya+ny, xb+nx, yb+ny, xb-nx, yb-ny, xa-nx, ya-ny };
    }

    public static String romano(int n) {
        // Outside 1..3999 the plain decimal string is returned. Example: 1994 gives MCMXCIV.
        if (n <= 0 || n > 3999) return Integer.toString(n);
        int[] v = {1000,900,500,400,100,90,50,40,10,9,5,4,1};
        String[] r = {"M","CM","D","CD","C","XC","L","XL","X","IX","V","IV","I"};
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < v.length; i++) while (n >= v[i]) { b.append(r[i]); n -= v[i]; }
        return b.toString();
    }

    // ===================== FITAS =====================
    // Janela de visibilidade das fitas: de B_FITAS ate B_SELO.
    public static boolean fitasVisiveis(double t) { return t >= B_FITAS && t < B_SELO; }

    // Preenche out[k] = {f, u, r, alpha} para os 40 pontos da fita i de n (local ao alvo, blocos).
    // Retorna quantos pontos foram gravados (0 se a fita nao aparece).
    public static int fita(int i, int n, double t, double[][] out) {
        // out needs at least PONTOS_FITA rows of four values each.
        if (!fitasVisiveis(t)) return 0;
        // Each ribbon starts 1.6 units after the previous one and grows for 15 units, so ribbon 0
        // reaches full height at 31.
        double t0 = B_FITAS + i*1.6;                      // uma emergindo por vez
        double sobe = clamp01((t - t0) / 15.0);          // cresce a partir do chao
        if (sobe <= 0) return 0;
        double cabeca = easeOut(sobe) * 2.75;            // altura da ponta
        double comp = 2.4;                               // comprimento visivel da fita
        // Once the head passes 2.4 the tail leaves the ground, so the visible strip is never
        // longer than 2.4.
        double cauda = Math.max(0, cabeca - comp);
        // geometria base = ESPIRAL girando ao redor do corpo.
        double fase = i * 2*Math.PI / n;
        // Odd ribbons also spiral in the opposite direction, through the sign in ang.
        double giro = (t - B_FITAS) * 0.13 * (i%2==0?1:1.12); // fitas impares giram um pouco mais rapido
        // convergencia para a palma entre B_SELO-8 e B_SELO (conv=1 no fim).
        double conv = smooth(clamp01((t - (B_SELO-8)) / 8.0));
        // The target is the palm at the cut instant, so it stays fixed while the ribbons converge
        // between 44 and 52.
        double[] alvo = palma(B_SELO); alvo[1] += 0.22;   // ponto acima da palma no corte
        for (int k = 0; k < PONTOS_FITA; k++) {
            double s = k/(double)(PONTOS_FITA-1);
            double y = cauda + (cabeca - cauda)*s;        // progresso ao longo da fita = altura
            double ang = fase + giro + y * (2*Math.PI*0.8) * (i%2==0?1:-1) * 0.92; // enrola conforme sobe
            double rad = 0.95 - 0.16*y/2.75;              // espiral afunila pra cima
            rad *= 1 + 0.07*Math.sin(3.1*y + i*1.7 + t*0.2); // ondulacao do raio
            double f = rad*Math.cos(ang), r = rad*Math.sin(ang), u = y;
            if (conv > 0) {
                // orbita em volta do alvo; o raio encolhe e a altura achata conforme conv cresce.
                double rr = 0.12 + 0.6*(1-conv);
                double aa = ang*1.4 + t*0.4;              // varredura orbital
                double cf = alvo[0] + rr*Math.cos(aa)*(1 - s*0.5);
                double cr = alvo[2] + rr*Math.sin(aa)*(1 - s*0.5);
                double cu = alvo[1] + (s-0.5)*0.9*(1-conv); // achata vertical gradualmente
                double c = Math.pow(conv,1.4);            // curva da convergencia
                f = lerp(f, cf, c); r = lerp(r, cr, c); u = lerp(u, cu, c);
            }
            // alpha: envelope nas bordas da tira.
            double a = smooth(clamp01(s/0.30)) * smooth(clamp01((1-s)/0.08));
            // This adds to the envelope above, which fades the tail over the first 30% and the
            // head over the last 8%. A ribbon still touching the ground also fades its lowest
            // points.
            if (cauda <= 0.001) a *= smooth(clamp01(y/0.25 + 0.15)); // ponta afina suave ao nascer
            out[k][0]=f; out[k][1]=u; out[k][2]=r; out[k][3]=a; // intensidade = alpha
        }
        return PONTOS_FITA;
    }

    // ===================== ANEIS =====================
    // onda achatada que expande e some.
    public static double[] anel(int j, double t) {
        // j must be 0, 1 or 2. Ring 0 runs from 84 to 108, ring 1 from 87 to 109 and ring 2 from
        // 91 to 111.
        double[] atraso = {0, 3, 7}, max = {7.0, 5.0, 3.4}, dur = {24, 22, 20};
        double u = (t - B_ANEIS - atraso[j]) / dur[j];
        if (u < 0 || u >= 1) return null;
        double e = 1 - Math.pow(1-u, 3);                       // expande rapido e desacelera
        return new double[]{ 0.4 + max[j]*e, 0.38*(1-0.65*u),  // raio, espessura
            Math.pow(1-u, 1.3),                                // brilho
            0.42*(1-u) };                                      // some
    }

    // Onda no peito a partir do impacto.
    // Retorna null fora da janela. u = 0..1 (raio ate ~1.5).
    public static double[] anelPeito(double t) {
        // Active from 80 to 87, with the radius easing from 0.2 to 1.5.
        double u = (t - B_IMPACTO) / 7.0;
        if (u < 0 || u >= 1) return null;
        return new double[]{ 0.2 + 1.3*easeOut(u), Math.pow(1-u,1.5) };
    }

    // ===================== RAJADA =====================
    /** @return {angulo, raio, altura, velocidade, intensidade} */
    public static double[] rajada(int k, double t) {
        // Assumes k is non-negative. (k*7)%5 cycles through 0..4, giving delays of 0 to 3.2 units.
        double atraso = ((k*7) % 5) * 0.8;                 // 0..3.2 -> espalha a saida
        double u = (t - B_ANEIS - atraso) / 12.0;
        if (u < 0 || u >= 1) return null;
        double ang = k*2*Math.PI / RAJADAS + 0.21*Math.sin(k*3.7);
        double rad = 0.7 + easeOut(u)*3.6;                 // sai em volta do corpo
        // (k*37)%11 spreads the heights from 0.05 to about 0.6.
        double alt = 0.05 + (( (k*37)%11 )/11.0)*0.6;      // rente ao chao
        // Intensity is zero at both ends of the 12-unit window and peaks at 0.8 halfway.
        return new double[]{ ang, rad, alt, 0.5 + (1-u)*0.7, Math.sin(Math.PI*u)*0.8 };
    }

    // ===================== MATIZ (Hue shift do RGB) =====================
    /** Rotaciona o matiz em graus e escala o brilho por luz; luz>1 satura um pouco menos. */
    public static int matiz(int argb, double graus, double luz) {
        double r0 = ((argb >> 16) & 255) / 255.0, g0 = ((argb >> 8) & 255) / 255.0, b0 = (argb & 255) / 255.0;
        double mx = Math.max(r0, Math.max(g0, b0)), mn = Math.min(r0, Math.min(g0, b0));
        double d = mx - mn, h = 0;
        // Java % keeps the sign, so a red-dominant hue can come out negative. The wrap below
        // brings every hue into 0..360.
        if (d > 1e-9) h = (mx == r0) ? ((g0 - b0) / d) % 6 : (mx == g0) ? (b0 - r0) / d + 2 : (r0 - g0) / d + 4;
        h = ((h * 60 + graus) % 360 + 360) % 360;
        double s = (mx <= 0) ? 0 : d / mx;
        double v = Math.min(1.0, mx * luz);
        // Any luz up to 1 multiplies saturation by 1.05, so luz = 1 still saturates slightly.
        s = Math.min(1.0, s * (luz > 1 ? 0.92 : 1.05)); // luz>1 levemente menos saturado
        double c = v * s, x = c * (1 - Math.abs((h / 60.0) % 2 - 1)), m = v - c;
        double rr, gg, bb;
        switch ((int)(h / 60.0) % 6) {
            case 0: rr=c; gg=x; bb=0; break;
            case 1: rr=x; gg=c; bb=0; break;
            case 2: rr=0; gg=c; bb=x; break;
            case 3: rr=0; gg=x; bb=c; break;
            case 4: rr=x; gg=0; bb=c; break;
            default: rr=c; gg=0; bb=x; break;
        }
        // The input alpha is dropped, and the result is always opaque.
        return 0xFF000000 | (int)Math.round((rr+m)*255)<<16 | (int)Math.round((gg+m)*255)<<8 | (int)Math.round((bb+m)*255);
    }

    /** Mistura linear por canal RGB de duas cores ARGB. k=0 -> a, k=1 -> b. */
    public static int mistura(int a, int b, double k) {
        // k is clamped, so values outside 0..1 give a or b. Example: pure red and pure blue at 0.5
        // give 0xFF800080.
        k = clamp01(k);
        int r = (int)Math.round(((a>>16)&255) + (((b>>16)&255)-((a>>16)&255))*k);
        int g = (int)Math.round(((a>>8)&255) + (((b>>8)&255)-((a>>8)&255))*k);
        int bl = (int)Math.round((a&255) + ((b&255)-(a&255))*k);
        return 0xFF000000 | (r<<16) | (g<<8) | bl;
    }

    /** Cores das fitas conforme o ESTAGIO atual: ate 4 estagios ANTERIORES + a cor do estagio. */
    public static int[] coresFitas(int estagio, int corEstagio, int[] tabela) {
        ArrayList<Integer> l = new ArrayList<>();
        // Takes stages from max(1, estagio-4) to estagio-1. Indices are clamped into tabela, so
        // tabela must be non-empty whenever estagio is 2 or more.
        for (int e = Math.max(1, estagio-4); e < estagio && l.size() < 4; e++) {
            l.add(tabela[Math.max(0, Math.min(tabela.length-1, e))] | 0xFF000000);
        }
        l.add(corEstagio | 0xFF000000);                  // a ultima faixa e a cor do estagio
        while (l.size() < 3) l.add(0, matiz(corEstagio, l.size()%2==0?+38:-42, 1.00)); // poucos -> variacoes da cor
        int[] o = new int[l.size()];
        for (int i = 0; i < o.length; i++) o[i] = l.get(i);
        return o;
    }

    // ===================== UTIL =====================
    public static double clamp01(double x){return x<0?0:x>1?1:x;}
    public static double lerp(double a,double b,double u){return a+(b-a)*u;}
    /**
     * Smoothstep, with zero slope at 0 and 1.
     */
    public static double smooth(double x){x=clamp01(x);return x*x*(3-2*x);}
    // smootherstep (Perlin): derivadas nulas nas extremidades -> sem tranco entre cenas.
    public static double smoother(double x){x=clamp01(x);return x*x*x*(x*(x*6-15)+10);}
    public static double easeOut(double x){x=clamp01(x);return 1-(1-x)*(1-x)*(1-x);}
}
