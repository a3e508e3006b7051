package com.dragonminez.champions.natal.show.cliente.mundo;

import com.dragonminez.champions.colheita.cliente.AmPalcoRuido;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Cálculos puros do show de Natal: hash, suavização, geada, casca, flocos, lascas e lago.
 * Sem estado; os mesmos argumentos dão sempre os mesmos números.
 */
public final class NsCalc {

    private NsCalc() {
    }

    // ---- BÁSICOS ----

    /** Hash determinístico em [0, 1) do índice {@code i} com o sal {@code s}. */
    public static double h(int i, int s) {
        return AmPalcoRuido.hash(i + 5, s + 13, 9151);
    }

    public static double clamp(double v, double a, double b) {
        return v < a ? a : (v > b ? b : v);
    }

    /** Interpolação linear de {@code a} a {@code b} por {@code t}. */
    public static double mix(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /** Smoothstep de {@code e0} a {@code e1}. */
    public static double ss(double e0, double e1, double x) {
        if (e1 == e0) return x < e0 ? 0 : 1;
        double t = clamp((x - e0) / (e1 - e0), 0, 1);
        return t * t * (3 - 2 * t);
    }

    /** Resto sempre em [0, m). */
    public static double mod(double v, double m) {
        double r = v % m;
        return r < 0 ? r + m : r;
    }

    // ---- GEADA ----

    /** Alcance máximo da frente de geada, em blocos. */
    static final double GEADA_ALCANCE = 420.0;

    /**
     * Distância da frente de geada a partir do progresso {@code frt} (0..1); NaN quando não há
     * frente (progresso não positivo ou NaN).
     */
    public static double geadaZ(double frt) {
        if (Double.isNaN(frt) || frt <= 0) return Double.NaN;
        return GEADA_ALCANCE * ss(0, 1, Math.min(1, frt));
    }

    /** Quanto a frente de geada recua no deslocamento lateral {@code dx}: dedos irregulares. */
    public static double geadaDedo(double dx) {
        double dedos = 5.0 * Math.abs(Math.sin(dx * 0.11)) + 2.5 * (0.5 + 0.5 * Math.cos(dx * 0.37 + 1.3));
        // As bordas ficam para trás do centro.
        return dedos + dx * dx / 160.0;
    }

    // ---- CASCA DE GELO ----

    /** Altura da casca de gelo sobre um corpo, pelo progresso {@code casca} (0..1). */
    public static double cascaAltura(double casca) {
        return 0.2 + 2.0 * ss(0, 0.8, casca);
    }

    /** Número de trincas da casca do corpo {@code i} enquanto racha. */
    public static int cascaTrincas(int i, double racha) {
        if (racha <= 0.02) return 0;
        return (int) (racha * 6 + h(i, 98) * 2);
    }

    // ---- FLOCOS ----

    /**
     * Relógio dos flocos: o relógio {@code t0} sem o tempo passado parado. Com o tempo parado
     * ({@code paradoDesde} não NaN) os flocos ficam no instante em que pararam.
     */
    public static double relogioFlocos(double t0, double paradoDesde, double paradoTotal, double tempo) {
        double agora = Double.isNaN(paradoDesde) ? t0 : paradoDesde;
        return agora - paradoTotal;
    }

    /** Lado e altura da caixa de flocos em volta da câmera. */
    static final double FLOCO_LADO = 48.0;
    static final double FLOCO_ALTURA = 30.0;

    /**
     * Posição do floco {@code i} no instante {@code t}, numa caixa que acompanha a câmera;
     * {@code out} recebe x, y, z e tamanho.
     */
    public static void floco(int i, double t, double camX, double camY, double camZ, double[] out) {
        double queda = 1.2 + 1.3 * h(i, 71);
        double deriva = 0.6 * Math.sin(t * (0.4 + 0.5 * h(i, 72)) + h(i, 73) * 6.283);
        double lx = h(i, 74) * FLOCO_LADO + deriva;
        double ly = h(i, 75) * FLOCO_ALTURA - t * queda;
        double lz = h(i, 76) * FLOCO_LADO + 0.4 * Math.cos(t * 0.5 + i);
        out[0] = camX + mod(lx - camX, FLOCO_LADO) - FLOCO_LADO / 2;
        out[1] = camY + mod(ly - camY, FLOCO_ALTURA) - FLOCO_ALTURA / 2;
        out[2] = camZ + mod(lz - camZ, FLOCO_LADO) - FLOCO_LADO / 2;
        out[3] = 0.04 + 0.05 * h(i, 77);
    }

    // ---- LASCAS ----

    /** Instante (tau) em que a estrela quebra e as lascas se espalham. */
    static final double QUEBRA = 92.0;

    /**
     * Lasca {@code i} das mil que saem da estrela em (cx, cy, cz) na quebra e caem até
     * {@code yChao}; {@code out} recebe x, y, z, tamanho e estilo (0..1).
     */
    public static void lasca(int i, double mil, double tau, double cx, double cy, double cz, double yChao,
                             double[] out) {
        double idade = Math.max(0, tau - QUEBRA);
        double ang = h(i, 171) * Math.PI * 2;
        double elev = (h(i, 172) - 0.3) * Math.PI * 0.6;
        double vel = 20 + 40 * h(i, 173);
        // A explosão freia com o tempo; a gravidade puxa para baixo.
        double alcance = vel * (1 - Math.exp(-idade * 0.8)) / 0.8 * mil;
        double ch = Math.cos(elev);
        double y = cy + Math.sin(elev) * alcance - 2.0 * idade * idade;
        out[0] = cx + Math.cos(ang) * ch * alcance;
        out[1] = Math.max(yChao, y);
        out[2] = cz + Math.sin(ang) * ch * alcance;
        out[3] = 0.15 + 0.2 * h(i, 174);
        out[4] = h(i, 175);
    }

    /** Fator de maldição (0..1) a {@code dist} do centro quando a maldição vale {@code mald}. */
    public static double maldicaoEm(double mald, double dist) {
        double frente = mald * 140;
        return 1 - ss(frente - 20, frente, dist);
    }

    /**
     * Altura das lascas próximas {@code t} segundos após a quebra: caem do alto e pousam perto
     * do chão; reunidas ({@code enc}) pairam em volta do pedestal.
     */
    public static double lascaPertoY(int i, double t, boolean enc) {
        double inicio = 40 + 30 * h(i, 183);
        double y = inicio - Math.max(0, t) * (12 + 8 * h(i, 187));
        if (enc) return Math.max(0.8 + 0.6 * h(i, 188), y);
        return Math.max(0.1 * h(i, 188), y);
    }

    /** Deslocamento (x, y, z) da lasca do close a partir da âncora do lago-coração. */
    public static final double[] LASCA_CLOSE = {0.0, 0.3, -4.0};

    /** Raio da onda vermelha da maldição. */
    public static double ondaVermelhaRaio(double maldicao) {
        return 1.5 + 38 * maldicao;
    }

    /**
     * Corpo sólido de uma lasca: cristal de base quadrada assente em (x, y, z), inclinado
     * {@code alt} radianos da vertical na direção {@code rot}. {@code buf} recebe quads de 4
     * cantos xyz (12 valores cada); devolve quantos.
     */
    public static int corpoLasca(double x, double y, double z, double tam, double rot, double alt, double[] buf) {
        double sa = Math.sin(alt), ca = Math.cos(alt);
        double ax = sa * Math.cos(rot), ay = ca, az = sa * Math.sin(rot);
        // u: horizontal, perpendicular ao eixo; v = eixo × u.
        double ux = -Math.sin(rot), uy = 0, uz = Math.cos(rot);
        double vx = ay * uz - az * uy, vy = az * ux - ax * uz, vz = ax * uy - ay * ux;
        double w = 0.25 * tam, base = 0.3 * tam, topo = 1.6 * tam;
        double mx = x + ax * base, my = y + ay * base, mz = z + az * base;
        double tx = x + ax * topo, ty = y + ay * topo, tz = z + az * topo;
        double[] anel = new double[12];
        for (int k = 0; k < 4; k++) {
            double c = Math.cos(k * Math.PI / 2), s = Math.sin(k * Math.PI / 2);
            anel[k * 3] = mx + w * (c * ux + s * vx);
            anel[k * 3 + 1] = my + w * (c * uy + s * vy);
            anel[k * 3 + 2] = mz + w * (c * uz + s * vz);
        }
        int n = 0;
        for (int k = 0; k < 4; k++) {
            int a = k * 3, b = ((k + 1) % 4) * 3;
            // face de cima: dois cantos do anel e a ponta
            n = quad(buf, n, anel[a], anel[a + 1], anel[a + 2], anel[b], anel[b + 1], anel[b + 2],
                    tx, ty, tz, tx, ty, tz);
            // face de baixo: dois cantos do anel e o pé
            n = quad(buf, n, anel[b], anel[b + 1], anel[b + 2], anel[a], anel[a + 1], anel[a + 2],
                    x, y, z, x, y, z);
        }
        return n;
    }

    private static int quad(double[] buf, int n, double x0, double y0, double z0, double x1, double y1, double z1,
                            double x2, double y2, double z2, double x3, double y3, double z3) {
        int i = n * 12;
        buf[i] = x0; buf[i + 1] = y0; buf[i + 2] = z0;
        buf[i + 3] = x1; buf[i + 4] = y1; buf[i + 5] = z1;
        buf[i + 6] = x2; buf[i + 7] = y2; buf[i + 8] = z2;
        buf[i + 9] = x3; buf[i + 10] = y3; buf[i + 11] = z3;
        return n + 1;
    }

    /** Cor da face de uma lasca: ouro que a maldição tinge de vermelho; faces ímpares mais escuras. */
    public static void corLasca(double maldicao, int par, double[] out) {
        double sombra = par == 1 ? 0.75 : 1.0;
        out[0] = mix(1.6, 1.6, maldicao) * sombra;
        out[1] = mix(1.05, 0.2, maldicao) * sombra;
        out[2] = mix(0.38, 0.3, maldicao) * sombra;
    }

    // ---- LAGO ----

    /** Segmentos por braço da rachadura do lago. */
    static final int LAGO_SEGMENTOS = 46;

    /** Quantos segmentos dos braços do lago já rachados {@code t} segundos após o início. */
    public static int lagoPassos(double t) {
        if (!(t > 0)) return 0;
        return (int) Math.min(LAGO_SEGMENTOS, Math.ceil(t * 23));
    }

    /**
     * Ponta do segmento {@code s} do braço {@code i} (dos 6) da rachadura do lago;
     * {@code out} recebe x, z (para trás) e espessura.
     */
    public static void lagoBraco(int i, int s, double[] out) {
        double ang = i * Math.PI / 3 + (h(i, 189) - 0.5) * 0.4
                + 0.25 * Math.sin(s * 0.7 + i) + (h(i * 64 + s, 190) - 0.5) * 0.15;
        double r = s * 1.2;
        out[0] = Math.cos(ang) * r;
        out[1] = Math.sin(ang) * r;
        out[2] = 0.1 + 0.9 * (1 - s / (double) (LAGO_SEGMENTOS + 4));
    }

    // ---- ATORES ----

    /**
     * Ossos escondidos de um modelo, dado o mapa osso → pai: com {@code so}, todo osso que não é
     * mantido nem descende de um mantido; mais todo osso em {@code ocultar} e seus descendentes.
     * O conjunto devolvido é novo e pode ser alterado.
     */
    public static Set<String> ossosEscondidos(Map<String, String> pai, Set<String> so, Set<String> ocultar) {
        Set<String> alvo = new HashSet<>();
        for (String osso : pai.keySet()) {
            if (!so.isEmpty() && !temNaLinha(pai, osso, so)) alvo.add(osso);
            if (!ocultar.isEmpty() && temNaLinha(pai, osso, ocultar)) alvo.add(osso);
        }
        return alvo;
    }

    /** Ossos de {@code alvo} sem nenhum ancestral em {@code alvo}. */
    public static Set<String> raizesEscondidas(Map<String, String> pai, Set<String> alvo) {
        Set<String> raizes = new HashSet<>();
        for (String osso : alvo) {
            String corrente = pai.get(osso);
            boolean coberto = false;
            int guarda = 0;
            while (corrente != null && guarda++ < 64) {
                if (alvo.contains(corrente)) { coberto = true; break; }
                corrente = pai.get(corrente);
            }
            if (!coberto) raizes.add(osso);
        }
        return raizes;
    }

    /** O osso ou algum ancestral dele está em {@code nomes}. */
    private static boolean temNaLinha(Map<String, String> pai, String osso, Set<String> nomes) {
        String corrente = osso;
        int guarda = 0;
        while (corrente != null && guarda++ < 64) {
            if (nomes.contains(corrente)) return true;
            corrente = pai.get(corrente);
        }
        return false;
    }

    /** Planos perto/longe que cobrem a faixa de profundidade [zMin, zMax] com folga. */
    public static double[] planosDoCeu(double zMin, double zMax) {
        double folga = Math.max(1.0, 0.05 * (zMax - zMin));
        double perto = Math.max(0.05, zMin - folga);
        double longe = Math.max(perto + 1.0, zMax + folga);
        return new double[]{perto, longe};
    }
}
