package com.dragonminez.champions.natal.show.cliente.mundo;

/**
 * Cálculos puros do show: pontas, raios, hálito, vento, vórtice e lago-estrela.
 * Sem estado global; os mesmos argumentos dão sempre os mesmos números.
 */
public final class NsVocCalc {

    private NsVocCalc() {
    }

    static double clamp(double v, double min, double max) {
        return NsCalc.clamp(v, min, max);
    }

    /** Ponto de chegada do show no mundo; origem de {@link #mapaShow}. */
    public static final double[] CHEGADA = {256.0, 67.0, 459.0};

    /** Posições das pontas, na ordem em que acendem. */
    public static final double[][] PONTAS = {
            {256.0, 223.0, 109.0}, {287.5, 171.0, 97.5}, {224.5, 168.0, 97.5},
            {304.3, 197.0, 68.5}, {207.7, 193.0, 68.5}, {298.4, 163.0, 35.5},
            {213.6, 141.0, 35.5}, {272.8, 185.0, 14.0}, {239.2, 181.0, 14.0}};

    /** Posições das fogueiras. */
    public static final double[][] FOGUEIRAS = {
            {256.0, 68.5, 451.0},
            {178.0, 63.0, 169.0},
            {333.0, 63.0, 167.0},
            {267.0, 75.5, 157.0}};

    /** Posições dos menires. */
    public static final double[][] MENIRES = {
            {272.0, 65.0, 185.0}, {288.0, 57.0, 212.0}, {272.0, 57.0, 239.0},
            {240.0, 57.0, 239.0}, {225.0, 57.0, 212.0}, {240.0, 57.0, 185.0}};

    /** Segmentos do tronco do raio. */
    public static final int RAIO_TRONCO = 11;
    /** Segmentos de cada galho do raio. */
    public static final int RAIO_GALHO = 5;
    public static final int RAIO_MAX = 61;
    /**
     * Same value as the 7-float stride that seg writes per segment.
     */
    public static final int RAIO_F = 7;
    public static final double HALITO_DESCE = 0.3;
    public static final double HALITO_MEIA = 69.0;

    public static final String OLHOS_ANCORA = "ponte_coroa";
    public static final String VORTICE_ANCORA = "alt_lago_coracao";

    /** Converte uma posição do mundo para o frame do show, relativo a {@link #CHEGADA}, com z invertido. */
    public static void mapaShow(double[] pos, double[] out) {
        out[0] = pos[0] - CHEGADA[0];
        out[1] = pos[1] - CHEGADA[1];
        // For example, world z 450 maps to 9.
        out[2] = CHEGADA[2] - pos[2];
    }

    /** Brilho de uma ponta no valor contínuo {@code total}: 0 apagada, 1 acesa. */
    public static double pontaAcesa(double total, int id) {
        // For example, with total 3.4: id 2 gives 1, id 3 gives 0.4, and id 4 gives 0.
        return clamp(total - id, 0.0, 1.0);
    }

    /** Quantas pontas estão totalmente acesas no valor contínuo {@code total}. */
    public static int pontasAcesas(double total) {
        // The epsilon makes a total such as 2.9999999999 count as 3. The result never exceeds
        // PONTAS.length, which is 9.
        return (int) Math.floor(clamp(total, 0.0, PONTAS.length) + 1e-9);
    }

    /** Índice da ponta que está acendendo agora, ou -1 se nenhuma. */
    public static int pontaDaVez(double total) {
        double limitado = clamp(total, 0.0, PONTAS.length);
        int inteiro = (int) Math.floor(limitado);
        // This returns -1 on exact integers and at the ends. For example, 3.4 gives 3, 3.0 gives
        // -1, and 9.5 gives -1.
        return limitado - inteiro > 1e-6 && inteiro < PONTAS.length ? inteiro : -1;
    }

    /** Força da ponta: reforçada enquanto sobe (0 &lt; t &lt; 1) e escalada por {@code meuPasso}. */
    public static double pontaForca(double t, double meuPasso) {
        if (t <= 0.0) return 0.0;
        // The boost peaks at t = 0.5 with a factor of 3.5 and returns to 1 at t = 1, so the curve
        // has no jump. For example, t 0.5 with meuPasso 1 gives 0.5 * 1.65 * 3.5 = 2.8875.
        double elo = t < 1.0 ? 1.0 + 2.5 * Math.sin(Math.PI * t) : 1.0;
        return t * (0.75 + 0.9 * clamp(meuPasso, 0, 1)) * elo;
    }

    /** Preenche {@code buffer} com os segmentos do raio (7 floats por segmento: x1,y1,z1,x2,
     *  y2,z2,tipo; tipo 0 = tronco, 1 = galho). O desvio vem da {@code semente}, então a
     *  mesma semente desenha o mesmo raio. Devolve quantos segmentos foram gravados. */
    public static int raio(double ax, double ay, double az, double alvoX, double alvoY, double alvoZ,
                           int semente, double galho, float[] buffer) {
        double dx = alvoX - ax;
        double dy = alvoY - ay;
        double dz = alvoZ - az;
        double tam = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length bolt draws nothing and returns early. This also keeps the later division
        // by tam from dividing by zero.
        if (tam < 1e-6) return 0;
        int passos = RAIO_TRONCO;
        // The trunk offset scales with length. For example, a 100-block bolt is scaled by 7.
        double ruido = tam * 0.07;
        int n = 0;
        double px = ax;
        double py = ay;
        double pz = az;
        for (int i = 1; i <= passos; i++) {
            double u = (double) i / passos;
            // The offset is zeroed on the last step, so the trunk ends exactly at the target.
            double abafa = i == passos ? 0.0 : 1.0;
            double tx = ax + dx * u + (NsCalc.h(semente + i, 201) - 0.5) * ruido * abafa;
            // Vertical trunk jitter is half the horizontal one.
            double ty = ay + dy * u + (NsCalc.h(semente + i, 202) - 0.5) * ruido * 0.5 * abafa;
            double tz = az + dz * u + (NsCalc.h(semente + i, 203) - 0.5) * ruido * abafa;
            n = seg(buffer, n, px, py, pz, tx, ty, tz, 0);
            // Branches start only before the last step, and only where the per-step hash falls
            // below galho. A larger galho gives more branches; galho <= 0 gives none.
            if (galho > 0.0 && i < passos && NsCalc.h(semente + i, 204) < galho) {
                double comp = tam * (0.15 + 0.25 * NsCalc.h(semente + i, 205));
                double gx = tx + (NsCalc.h(semente + i, 206) - 0.5) * comp * 1.6;
                // The branch leans along the trunk's vertical direction (dy / tam) by 0.8 of its
                // length, plus a smaller random part.
                double gy = ty + dy / tam * comp * 0.8 + (NsCalc.h(semente + i, 207) - 0.5) * comp * 0.4;
                double gz = tz + (NsCalc.h(semente + i, 208) - 0.5) * comp * 1.6;
                // The branch jitter is 10% of the branch's own length. The last branch point gets
                // no jitter, like the trunk.
                double grossura = Math.sqrt((gx - tx) * (gx - tx) + (gy - ty) * (gy - ty)
                        + (gz - tz) * (gz - tz)) * 0.1;
                double lx = tx;
                double ly = ty;
                double lz = tz;
                // Each trunk step gets its own branch seed, so branches from the same bolt differ.
                int gs = semente + i * 31;
                for (int j = 1; j <= RAIO_GALHO; j++) {
                    double v = (double) j / RAIO_GALHO;
                    double abafa2 = j == RAIO_GALHO ? 0.0 : 1.0;
                    double sx = tx + (gx - tx) * v + (NsCalc.h(gs + j, 209) - 0.5) * grossura * abafa2;
                    double sy = ty + (gy - ty) * v + (NsCalc.h(gs + j, 210) - 0.5) * grossura * 0.5 * abafa2;
                    double sz = tz + (gz - tz) * v + (NsCalc.h(gs + j, 211) - 0.5) * grossura * abafa2;
                    n = seg(buffer, n, lx, ly, lz, sx, sy, sz, 1);
                    lx = sx;
                    ly = sy;
                    lz = sz;
                }
            }
            px = tx;
            py = ty;
            pz = tz;
        }
        return n;
    }

    /** Grava um segmento se couber no buffer; devolve a nova contagem. */
    private static int seg(float[] b, int n, double ax, double ay, double az,
                           double bx, double by, double bz, int tipo) {
        // A full buffer drops segments silently. Room for every segment is RAIO_MAX * 7 floats: 11
        // trunk segments plus at most 10 branches of 5, which is 61.
        if ((n + 1) * 7 > b.length) return n;
        int i = n * 7;
        b[i] = (float) ax;
        b[i + 1] = (float) ay;
        b[i + 2] = (float) az;
        b[i + 3] = (float) bx;
        b[i + 4] = (float) by;
        b[i + 5] = (float) bz;
        b[i + 6] = tipo;
        return n + 1;
    }

    /** Brilho 0..1 do raio no tempo {@code t} de {@code duracao}: cheio no início,
     *  depois pisca em passos de 0.09 e se apaga até o fim. */
    public static double raioPisca(double t, double duracao, double semente) {
        if (t < 0.0 || duracao <= 0.0 || t >= duracao) return 0.0;
        if (t < 0.07) return 1.0;
        int grade = (int) Math.floor(t / 0.09);
        // The hash input changes once per 0.09 window, so brightness holds for a window and then
        // jumps. The fade is linear toward duracao.
        double jit = 0.35 + 0.65 * NsCalc.h((int) Math.round(semente * 3.0) + grade, 212);
        return clamp(jit * (1.0 - t / duracao), 0.0, 1.0);
    }

    /** Semente da geometria do raio no tempo {@code t}; muda a cada 0.09. */
    public static int raioSemente(double t, double semente) {
        // This uses the same 0.09 grid as raioPisca, so shape and flicker change together.
        // Negative t counts as 0.
        return (int) Math.round(semente * 9.0) + (int) Math.floor(Math.max(0.0, t) / 0.09);
    }

    /** Máximo que só sobe enquanto a chave não muda; trocar a chave ou força perto de 0 reseta. */
    public static final class Frente {
        private String chave = "";
        private double max;

        public double passo(String novaChave, double forca) {
            if (novaChave == null) novaChave = "";
            // A null key counts as "". If the key repeats and the force rises, only the peak is
            // kept.
            if (!novaChave.equals(chave) || forca <= 1e-6) {
                chave = novaChave;
                max = 0.0;
            }
            if (forca > max) max = forca;
            return max;
        }

        public void zerar() {
            chave = "";
            max = 0.0;
        }
    }

    /**
     * Parâmetros do hálito a partir da abertura da boca, do envelope e da queda
     * relativa; {@code out} recebe 4 valores.
     */
    public static void halito(double bocaRaw, double env, double quedaRel, double[] out) {
        double abertura = clamp(bocaRaw, 0.0, 1.0);
        // afunda never exceeds abertura, so alc stays within 0..1.
        double afunda = clamp(env, 0.0, abertura);
        double tetoZ = NsCalc.ss(0.0, 0.3, abertura);
        // A non-positive quedaRel uses a fixed floor of 420.
        double chao = quedaRel > 0.0 ? NsCalc.geadaZ(quedaRel) : 420.0;
        double alc = abertura <= 1e-6 ? 0.0 : afunda / abertura;
        double alcS = NsCalc.ss(0.6, 1.0, tetoZ);
        double qf = 1.0 - NsCalc.ss(0.93, 1.0, quedaRel);
        out[0] = tetoZ;
        out[1] = chao;
        out[2] = alc * alcS * qf;
        // The abertura factor saturates once abertura reaches 0.25.
        out[3] = alc * Math.min(1.0, abertura * 4.0) * (0.45 + 0.55 * qf);
    }

    /** Bezier quadrática da língua, de {@code entrada} até (cx, cy, cz), na {@code fase} 0..1. */
    public static void halitoLingua(double[] entrada, double cx, double cy, double cz,
                                    double fase, double[] out) {
        double c1x = entrada[0] + (cx - entrada[0]) * 0.5;
        // The control point sits near cy, so the curve reaches target height early. fase 0 returns
        // entrada, and fase 1 returns (cx, cy, cz).
        double c1y = cy + (entrada[1] - cy) * 0.1;
        double c1z = entrada[2] + (cz - entrada[2]) * 0.42;
        double mt = 1.0 - fase;
        double b0 = mt * mt;
        double b1 = 2.0 * mt * fase;
        double b2 = fase * fase;
        out[0] = b0 * entrada[0] + b1 * c1x + b2 * cx;
        out[1] = b0 * entrada[1] + b1 * c1y + b2 * cy;
        out[2] = b0 * entrada[2] + b1 * c1z + b2 * cz;
    }

    /** Altura oscilante da cauda do hálito. */
    public static double halitoAltura(double apara, double fi) {
        // The result always lies between 3 and 11.
        return 7.0 + 2.5 * Math.sin(apara * 0.19 + fi * 1.3)
                + 1.5 * Math.sin(apara * 0.53 - fi * 2.1);
    }

    /** Vento a partir do ângulo (graus) e da intensidade 0..1; {@code out} recebe 3 valores. */
    public static void vento(double rotBracos, double intensidade, double[] out) {
        double forca = clamp(intensidade, 0.0, 1.0);
        double r = Math.toRadians(rotBracos);
        // intensidade 0 gives 2 and intensidade 1 gives 18. Sideways drift is a quarter of that,
        // plus a fixed 0.6.
        double vento = 2.0 + 16.0 * forca;
        out[0] = Math.sin(r) * 0.25 * vento + 0.6;
        out[1] = Math.cos(r) * vento;
        out[2] = 2.2 + 3.0 * forca;
    }

    /**
     * Posição do floco {@code i}, deslocada pelo vento e envolvida numa caixa de
     * 64 x 40 x 64 em volta de (nx, ny, nz); {@code out[3]} é o tamanho do floco.
     */
    public static void flocoVento(int i, double cx, double topo, double cz, double nx, double ny, double nz, double[] out) {
        double lx = NsCalc.h(i, 1) * 64.0 + cx;
        double lz = NsCalc.h(i, 2) * 64.0 + cz * (0.7 + 0.6 * NsCalc.h(i, 6));
        double ly = NsCalc.h(i, 4) * 40.0 - topo * (0.75 + 0.5 * NsCalc.h(i, 3));
        out[0] = nx + NsCalc.mod(lx - nx, 64.0) - 32.0;
        out[1] = ny + NsCalc.mod(ly - ny, 40.0) - 18.0;
        out[2] = nz + NsCalc.mod(lz - nz, 64.0) - 32.0;
        out[3] = 0.1 + 0.1 * NsCalc.h(i, 5);
    }

    /** Deslocamento dos olhos em relação a {@link #OLHOS_ANCORA}. */
    public static final double[] OLHOS_DESL = {0.0, 268.0, 210.0};
    /** Deslocamento do vórtice em relação a {@link #VORTICE_ANCORA}. */
    public static final double[] VORTICE_DESL = {0.0, 150.0, 30.0};

    /**
     * Um braço do vórtice no tempo {@code vt} (0..1), em espiral logarítmica.
     * {@code out} = {theta, r}; três braços a 120°.
     */
    public static void vorticeBraco(int braco, double vt, double rotPulsos, double[] out) {
        // r stays at least 0.03, so the log argument is at least 0.05. vt 0 gives 0.03 and vt 1
        // gives 1.18.
        double r = 0.03 + 1.15 * clamp(vt, 0.0, 1.0);
        double theta = (Math.PI / 2.0 - Math.log(r + 0.02) * 5.0 + 2.2 * rotPulsos) / 3.0
                + braco * Math.PI * 2.0 / 3.0;
        out[0] = theta;
        out[1] = r;
    }

    /** Passos do caminho de cada estrela do lago. */
    public static final int LAGO_ESTRELA_PASSOS = 14;

    /** Quantos passos do caminho já foram andados no avanço {@code nt} (0..1). */
    public static int lagoEstrelaPassos(double nt) {
        // For example, nt 0.5 gives 7.
        return (int) Math.floor(LAGO_ESTRELA_PASSOS * clamp(nt, 0.0, 1.0) + 1e-9);
    }

    /** Ponto do {@code passo} da estrela {@code n}: reta de (x0, z0) até (x1, z1) com
     *  um tremor determinístico, exato no último passo. */
    public static void lagoEstrela(int n, int passo, double x0, double z0, double x1, double z1, double[] out) {
        double at = passo / (double) LAGO_ESTRELA_PASSOS;
        boolean fim = passo >= LAGO_ESTRELA_PASSOS;
        // The tremor is dropped at the last step so the star lands exactly on (x1, z1). A passo
        // above 14 would extrapolate past the endpoint; lagoEstrelaPassos never returns more than
        // 14.
        out[0] = x0 + (x1 - x0) * at + (fim ? 0.0 : (NsCalc.h(n * 9 + passo, 221) - 0.5) * 3.0);
        out[1] = z0 + (z1 - z0) * at + (fim ? 0.0 : (NsCalc.h(n * 5 + passo * 3, 222) - 0.5) * 3.0);
    }

    /** Desvio lateral do túnel: cresce com o quadrado da distância além de 30. */
    public static double tunelDesvio(double dom, double fase) {
        double f = Math.max(0.0, fase - 30.0) / 420.0;
        // fase <= 30 gives 0. fase 450 gives the full 170 * dom.
        return clamp(dom, -1.0, 1.0) * 170.0 * f * f;
    }

    /** Translação e abaixamento de um deslocamento inclinado em {@code inclinacao} graus. */
    public static void inclinado(double deslocamento, double inclinacao, double[] out) {
        double r = Math.toRadians(inclinacao);
        out[0] = deslocamento * Math.sin(r);
        // For example, 10 at 30 degrees gives 5 sideways and 1.34 down.
        out[1] = deslocamento * (1.0 - Math.cos(r));
    }
}
