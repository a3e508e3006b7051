/*
 * Pure static helpers for the flying client, with no shared state: landing strength and the clip,
 * ticks and settling that follow from it, takeoff and collision vectors, probe boxes, aura and
 * hyper rules, network flag bits, and camera distance, lens, roll and light values. Vectors are
 * double[3] with index 1 vertical, and boxes are double[6] as min x, y, z then max x, y, z.
 * Callers normally feed forcaDoPouso into clipeDoPouso, ticksDoPouso and assentaNoPouso, which
 * share the 0.2 and 0.55 cutoffs.
 */
package com.dragonminez.champions.voo.client;

import com.dragonminez.champions.voo.VooEvento;
import com.dragonminez.champions.voo.VooRegras;

/** Contas puras que o cliente faz no voo (camera, rede, fisica). */
public final class VooConta {

    /**
     * Clip change ticks used by transicao only when the target is not the pose already playing.
     * The heavy landing cuts in at once.
     */
    public static final int TROCA_POUSO = 0;
    public static final int TROCA_LANDING = 2;
    public static final int TROCA_DMZ = 4;

    public static final double DECOLAGEM_PERTO = 3.0;
    public static final double DECOLAGEM_FORCA = 0.35;
    /**
     * Compared against the squared speed, so the shutdown ends below a speed of about 0.173.
     */
    public static final double DESLIGA_V2 = 0.03;
    /**
     * Tolerance for deciding that the physics shortened a requested move, and for tocouOChao.
     */
    public static final double BATEU = 1.0e-5;
    /**
     * Thickness of the probe box. SONDA_FOLGA shrinks the probe by that amount on each side of the
     * other axes.
     */
    public static final double SONDA = 0.001;
    private static final double SONDA_FOLGA = 0.0001;
    public static final double DEGRAU_VOO = 1.05;
    public static final double DEGRAU = 0.6;
    public static final double PISA = 0.08;
    private VooConta() {}

    /**
     * Index 1 is negated as the fall speed and the whole vector length is the total speed.
     * Example: (0, -1.2, 0) gives vv = 0.9 / 0.9 = 1 and vh = (1.2 - 0.75) / 1.5 = 0.3, so 0.65 +
     * 0.15 = 0.8. That is a heavy landing: clip voo.pouso, 16 ticks, no settling.
     */
    public static double forcaDoPouso(double[] vyVzVhAntes) {
        if (vyVzVhAntes == null) return 0.0;
        double queda = -vyVzVhAntes[1];
        double vv = clamp((queda - 0.3) / 0.9, 0.0, 1.0);
        double vh = clamp((Math.sqrt(vyVzVhAntes[0]*vyVzVhAntes[0]
                + vyVzVhAntes[1]*vyVzVhAntes[1]
                + vyVzVhAntes[2]*vyVzVhAntes[2]) - 0.75) / 1.5, 0.0, 1.0);
        return clamp(vv * 0.65 + vh * 0.5, 0.0, 1.0);
    }

    /**
     * Null means the landing is too soft for any landing clip.
     */
    public static String clipeDoPouso(double forca) {
        if (forca > 0.55) return "voo.pouso";
        if (forca > 0.2) return "base.landing";
        return null;
    }

    public static int ticksDoPouso(double forca) {
        if (forca > 0.55) return 16;
        if (forca > 0.2) return 13;
        return 0;
    }

    /**
     * True exactly when clipeDoPouso does not pick voo.pouso.
     */
    public static boolean assentaNoPouso(double forca) {
        return forca <= 0.55;
    }

    // Tempo de troca do clipe: o do voo se a pose ja bate, senao pelo alvo.
    public static int transicao(String alvo, String clipPose, int transPose) {
        // doVooPose rejects voo.pouso, so the heavy landing always falls through to TROCA_POUSO.
        if (doVooPose(alvo, clipPose)) return transPose;
        if ("voo.pouso".equals(alvo)) return TROCA_POUSO;
        if ("base.landing".equals(alvo)) return TROCA_LANDING;
        return TROCA_DMZ;
    }

    /**
     * Gives null unless the target is already the playing flight pose and belongs to a curve
     * family. Otherwise gives "sai" when interrupted and "meio" when not.
     */
    public static String facil(String alvo, String clipPose, boolean interrompida) {
        if (!doVooPose(alvo, clipPose)) return null;
        boolean curva = alvo.startsWith("voo.p.") || alvo.startsWith("voo.ign.")
                || alvo.startsWith("voo.hip.") || alvo.startsWith("voo.acro.")
                || alvo.startsWith("voo.asc.") || "voo.parede".equals(alvo);
        if (!curva) return null;
        return interrompida ? "sai" : "meio";
    }

    private static boolean doVooPose(String alvo, String clipPose) {
        return alvo != null && alvo.startsWith("voo.")
                && !"voo.pouso".equals(alvo) && alvo.equals(clipPose);
    }

    public static boolean repete(String clip) {
        // So os clipes voo.p.* repetem.
        return clip != null && clip.startsWith("voo.p.");
    }

    /**
     * Pitch is capped at -10 degrees, so -sin(p) is at least about 0.17, and 0.55 more lift is
     * added before scaling to length 0.75 * maxBoost. Example: yaw 0 and pitch 0 give d = (0,
     * 0.724, 0.985) with length 1.222.
     */
    public static double[] vetorDaDecolagem(double yaw, double pitch, double maxBoost) {
        double y = Math.toRadians(yaw);
        double p = Math.toRadians(Math.min(pitch, -10.0));
        double[] d = { -Math.sin(y) * Math.cos(p),
                -Math.sin(p) + 0.55,
                Math.cos(y) * Math.cos(p) };
        double l = Math.sqrt(d[0]*d[0] + d[1]*d[1] + d[2]*d[2]);
        double k = l < 1e-9 ? 0.0 : (maxBoost * 0.75) / l;
        return new double[] { d[0]*k, d[1]*k, d[2]*k };
    }

    /**
     * True only while shutting down and once the speed has fallen below the DESLIGA_V2 threshold.
     */
    public static boolean desligou(boolean desligando, double[] vet) {
        return desligando && vet != null
                && (vet[0]*vet[0] + vet[1]*vet[1] + vet[2]*vet[2]) < DESLIGA_V2;
    }

    public static double veu(double t, double tIgn, double tBarr) {
        // A hyper start of -1e9 makes the hyper pulse decay to nothing.
        return veu(t, tIgn, tBarr, -1e9, 0.0);
    }

    /**
     * Each event adds a decaying pulse. The strongest pulse, times 1.2 and capped at 1, lifts the
     * veil from its floor toward 1, and hipK raises that floor from 0.35 to 0.41. Example with h =
     * 0: at t = tIgn the value is 1.0, and at t = tBarr alone it is 0.35 + 0.65 * 0.84 = 0.896.
     */
    public static double veu(double t, double tIgn, double tBarr, double tHip, double hipK) {
        double ign = t >= tIgn ? Math.exp(-0.35 * (t - tIgn)) : 0.0;
        double barr = t >= tBarr ? 0.7 * Math.exp(-0.45 * (t - tBarr)) : 0.0;
        double hip = t >= tHip ? Math.exp(-0.30 * (t - tHip)) : 0.0;
        double h = clamp(hipK, 0.0, 1.0);
        return 0.35 + 0.06 * h + (0.65 - 0.06 * h) * Math.min(1.0, Math.max(ign, Math.max(barr, hip)) * 1.2);
    }

    // Rampa do hiper: sobe rapido ligado, cai devagar desligado.
    public static double rampaHiper(double hipK, boolean hiper) {
        // Going from 0 to 1 takes 4 calls while on, and falling back takes 9 calls while off.
        return clamp(hipK + (hiper ? 0.25 : -0.12), 0.0, 1.0);
    }

    public static double[] normalDaBatida(double[] pedido, double[] feito) {
        return normalDaBatida(pedido, feito, true, true);
    }

    // contaX/contaZ escolhem quais eixos entram na normal da batida.
    public static double[] normalDaBatida(double[] pedido, double[] feito,
                                          boolean contaX, boolean contaZ) {
        // Each counted axis that was shortened gets a normal component opposite to the requested
        // direction, and the result is normalized in XZ. Example: a request of x 0.5 ending at 0.1
        // gives (-1, 0, 0), and both axes shortened gives about (-0.707, 0, -0.707). Null means no
        // axis was shortened.
        if (pedido == null || feito == null) return null;
        double nx = contaX && encurtou(pedido[0], feito[0]) ? -Math.signum(pedido[0]) : 0.0;
        double nz = contaZ && encurtou(pedido[2], feito[2]) ? -Math.signum(pedido[2]) : 0.0;
        double l = Math.sqrt(nx*nx + nz*nz);
        if (l < 1e-9) return null;
        return new double[] { nx / l, 0.0, nz / l };
    }

    public static boolean encurtouEixo(double[] pedido, double[] feito, int eixo) {
        return pedido != null && feito != null && encurtou(pedido[eixo], feito[eixo]);
    }

    // Caixa fina colada na face da caixa "depois" no sentido do movimento, no eixo pedido.
    public static double[] sondaDoEixo(double[] antes, double[] depois, int eixo, double[] m) {
        // The dominant axis of m decides which box supplies the extent across the probe. For an x
        // probe that is the after box when z dominates and the before box when x does; the z probe
        // does the reverse. The probe extends SONDA outward from the leading face, for example
        // from depois maxX to maxX + 0.001 when moving toward +x.
        boolean zPrimeiro = Math.abs(m[0]) < Math.abs(m[2]);
        double s = Math.signum(m[eixo]);
        double y0 = depois[1] + SONDA_FOLGA, y1 = depois[4] - SONDA_FOLGA;
        if (eixo == 0) {
            double[] o = zPrimeiro ? depois : antes;
            return new double[] { s > 0 ? depois[3] : depois[0] - SONDA, y0, o[2] + SONDA_FOLGA,
                    s > 0 ? depois[3] + SONDA : depois[0], y1, o[5] - SONDA_FOLGA };
        }
        double[] o = zPrimeiro ? antes : depois;
        return new double[] { o[0] + SONDA_FOLGA, y0, s > 0 ? depois[5] : depois[2] - SONDA,
                o[3] - SONDA_FOLGA, y1, s > 0 ? depois[5] + SONDA : depois[2] };
    }

    /**
     * True when the request was for zero or downward Y and the actual Y ended more than BATEU
     * above it.
     */
    public static boolean tocouOChao(double[] pedido, double[] feito) {
        return pedido != null && feito != null
                && pedido[1] <= 0.0 && feito[1] > pedido[1] + BATEU;
    }

    /**
     * True when the request is not zero, the result differs from it, and progress along the
     * requested direction is smaller than requested. Example: p = 0.5 with f = 0.2 or f = -0.1
     * gives true, and f = 0.5 gives false.
     */
    private static boolean encurtou(double p, double f) {
        return Math.abs(p) > BATEU
                && Math.abs(f - p) > BATEU
                && f * Math.signum(p) < Math.abs(p);
    }

    public static double[] movimentoDoPouso(double[] antes, double[] depois) {
        // Y takes the lower of the before Y and the after Y minus PISA. Example: before 0 and
        // after 0 give -0.08, while before -0.3 keeps -0.3.
        return new double[] { depois[0], Math.min(antes[1], depois[1] - PISA), depois[2] };
    }

    // Duracao do assentamento pelo angulo da troca.
    public static final double[] ASSENTA = { 2.0, 4.0, 30.0 }; // {menor, maior, graus}

    /**
     * Example: 90 degrees gives 3. Anything under 60 degrees is clamped to 2, and anything over
     * 120 degrees to 4.
     */
    public static double assentaDur(double anguloGraus) {
        return clamp(anguloGraus / ASSENTA[2], ASSENTA[0], ASSENTA[1]);
    }

    /**
     * Smoothstep from 0 at T0 to 1 at T0 + dur, held flat outside that span.
     */
    public static double assentaU(double T, double T0, double dur) {
        double x = (T - T0) / dur;
        if (x <= 0.0) return 0.0;
        if (x >= 1.0) return 1.0;
        return x * x * (3.0 - 2.0 * x);
    }

    public static final double SALTO_REMOTO = 8.0;

    public static String deRede(VooEvento e) {
        // FIM maps to null just like a missing event.
        return e == null || e == VooEvento.FIM ? null : e.name();
    }

    public static int flags(String fase, boolean sup, boolean rapido, boolean freio,
                            boolean giro, int strafe) {
        return flags(fase, sup, rapido, freio, giro, strafe, false);
    }

    /**
     * Bits: 1 for a boost phase, 2 sup, 4 rapido, 8 freio, 0x10 giro, and 0x80 for hiper only
     * while the boost is on, then ORed with the strafe bits. Example: "boost" with sup and hiper
     * gives 0x83 plus the strafe bits.
     */
    public static int flags(String fase, boolean sup, boolean rapido, boolean freio,
                            boolean giro, int strafe, boolean hiper) {
        int f = 0;
        if ("preparo".equals(fase) || "boost".equals(fase)) f |= 1;
        if (sup)    f |= 2;
        if (rapido) f |= 4;
        if (freio)  f |= 8;
        if (giro)   f |= 0x10;
        if (hiper && boostLigado(fase)) f |= 0x80;
        return f | VooRegras.flagsDoStrafe(strafe);
    }

    public static String hiperModo(String opcao, boolean servidorLiga) {
        // The server switch overrides the option, and an unknown or null option falls back to
        // "toque".
        if (!servidorLiga) return "desligado";
        return "auto".equals(opcao) || "desligado".equals(opcao) ? opcao : "toque";
    }

    public static boolean toqueValido(long agoraMs, long soltoDesdeMs, long soltoMinMs) {
        // True once at least soltoMinMs have passed since the key was released.
        return agoraMs - soltoDesdeMs >= soltoMinMs;
    }

    public static String proximoHiperModo(String opcao) {
        // The cycle is toque, auto, desligado, then toque again. An unknown option counts as
        // toque, so it moves to auto.
        return switch (hiperModo(opcao, true)) {
            case "toque" -> "auto";
            case "auto" -> "desligado";
            default -> "toque";
        };
    }

    // Pedido do hiper: so no boost, sem carga em andamento e com o modo ligado.
    public static boolean podePedirHiper(String fase, boolean sup, boolean hiper,
                                         int hiperCarga, String hiperModo) {
        // The call also needs sup held.
        return "boost".equals(fase) && sup && !hiper && hiperCarga < 0
                && !"desligado".equals(hiperModo);
    }

    // Alcance da sonda a frente: cresce com a velocidade, limitado a 40.
    public static double alcanceFrente(double[] vet) {
        // Example: speed 1 reaches 28, and any speed from about 1.43 upward hits the cap.
        double v = vet == null ? 0.0
                : Math.sqrt(vet[0]*vet[0] + vet[1]*vet[1] + vet[2]*vet[2]);
        return Math.min(40.0, 28.0 * v);
    }

    // Espaco livre a frente: null parado, 40 sem batida, senao a distancia menos um bloco.
    public static Double livreFrente(double[] vet, double dist) {
        double v = vet == null ? 0.0
                : Math.sqrt(vet[0]*vet[0] + vet[1]*vet[1] + vet[2]*vet[2]);
        if (v < 1.0e-3) return null;
        // A NaN or negative distance is read as no hit.
        if (Double.isNaN(dist) || dist < 0.0) return 40.0;
        // Example: a hit at 5.3 leaves 5 free, and a hit at 0.4 leaves 0.
        return Math.min(40.0, Math.max(0.0, Math.ceil(dist) - 1.0));
    }

    public static boolean boostLigado(String fase) {
        return "preparo".equals(fase) || "boost".equals(fase);
    }

    public static boolean auraDoVoo(boolean acesa, boolean voando,
                                    String fase, boolean noBoost) {
        // An aura already lit stays lit. Otherwise it needs noBoost, flight, and a boost or exit
        // phase.
        return acesa || (noBoost && voando
                && (boostLigado(fase) || "saida".equals(fase)));
    }

    public static boolean pulsaAura(String tipo, boolean noBoost) {
        // ASCENSAO always pulses. The other three types need noBoost.
        if ("ASCENSAO".equals(tipo)) return true;
        return noBoost && ("IGNICAO".equals(tipo) || "BARREIRA".equals(tipo)
                || "HIPER".equals(tipo));
    }

    public static int recargaAscensao(int doServidor) {
        // Never less than 60, whatever the server sends.
        return Math.max(60, doServidor);
    }

    public static int semente(int id, long gameTime) {
        // The cast keeps only the low 32 bits of gameTime.
        return id ^ (int) gameTime;
    }

    public static double escalaDoCorpo(double largura) {
        // Width 0.6 gives scale 1.
        return clamp(largura / 0.6, 0.75, 2.4);
    }

    // Diferenca de yaw em graus entre os dois vetores, em [-180, 180].
    public static double curva(double[] antes, double[] agora) {
        if (antes == null || agora == null) return 0.0;
        double la = Math.sqrt(antes[0]*antes[0] + antes[1]*antes[1] + antes[2]*antes[2]);
        double lb = Math.sqrt(agora[0]*agora[0] + agora[1]*agora[1] + agora[2]*agora[2]);
        // Returns 0 when the new speed is 0.2 or less, or when either vector is nearly vertical.
        // Example: (0, 0, 1) turning to (-1, 0, 0) gives 90.
        if (la < 1.0e-6 || lb <= 0.2) return 0.0;
        double horiz = Math.hypot(agora[0] / lb, agora[2] / lb);
        if (horiz <= 0.2 || Math.hypot(antes[0] / la, antes[2] / la) < 1.0e-6) return 0.0;
        double d = yaw(agora) - yaw(antes);
        while (d > 180.0) d -= 360.0;
        while (d < -180.0) d += 360.0;
        return d;
    }

    private static double yaw(double[] r) {
        // +z is 0 degrees and -x is 90 degrees.
        return Math.toDegrees(Math.atan2(-r[0], r[2]));
    }

    public static double[] velRemota(double[] agora, double[] doisAtras) {
        // Displacement over two ticks halved gives the per-tick velocity. Missing samples give
        // zero.
        if (agora == null || doisAtras == null) return new double[] {0, 0, 0};
        return new double[] { (agora[0] - doisAtras[0]) / 2.0,
                (agora[1] - doisAtras[1]) / 2.0,
                (agora[2] - doisAtras[2]) / 2.0 };
    }

    // Rebote dura 4..6 ticks conforme a forca; os outros modos, 3.
    public static int duracaoParede(String modo, double forca) {
        // NaN counts as full strength, so a rebote gives 6 ticks. Example: 0.5 gives 5, and 0.25
        // gives round(4.5) = 5.
        double f = Double.isNaN(forca) ? 1.0 : clamp(forca, 0.0, 1.0);
        return "rebote".equals(modo) ? (int) Math.round(4.0 + 2.0 * f) : 3;
    }

    public static String vistaCometa(boolean proprio, boolean primeiraPessoa, boolean deTras) {
        // Anyone other than the local player always gets "outro", and the local player gets it in
        // third person from the front.
        if (!proprio) return "outro";
        return primeiraPessoa ? "primeira" : deTras ? "tras" : "outro";
    }

    // Ancoras relativas ao corpo: centro, dois pes, duas maos.
    public static double[][] ancorasDePe(double yawCorpo, double escala) {
        double y = Math.toRadians(yawCorpo);
        double e = escala;
        // Horizontal axis across the body. Feet sit 0.12 * e to either side at -0.90 * e, and
        // hands 0.30 * e out at -0.20 * e.
        double[] dir = { -Math.cos(y), 0.0, -Math.sin(y) };
        double pe = 0.12 * e, mao = 0.30 * e, baixo = -0.90 * e, ombro = -0.20 * e, meio = -0.08 * e;
        return new double[][] {
                { 0.0, meio, 0.0 },
                { dir[0]*pe, baixo, dir[2]*pe },
                { -dir[0]*pe, baixo, -dir[2]*pe },
                { dir[0]*mao, ombro, dir[2]*mao },
                { -dir[0]*mao, ombro, -dir[2]*mao },
        };
    }

    // Sem rotacao o ponto e copiado antes de somar o deslocamento.
    public static double[] noCorpo(double[] q, double[] desloc, double[] ponto) {
        double[] p = q == null ? ponto.clone() : VooCorpo.rot(q, ponto);
        // With no offset the point is returned as produced by the copy or the rotation.
        if (desloc != null) {
            p[0] += desloc[0]; p[1] += desloc[1]; p[2] += desloc[2];
        }
        return p;
    }

    // Aplica o fator de lente g na tangente do meio-fov.
    public static double fovComLente(double fov, double g) {
        // fov 70 with g = 1 stays 70. With g = 2, tan 35 becomes 1.400, which gives about 108.9
        // degrees, and the result is capped at 170.
        double t = Math.tan(Math.toRadians(clamp(fov, 1.0, 170.0)) / 2.0) * g;
        return Math.min(170.0, Math.toDegrees(2.0 * Math.atan(t)));
    }
    
    public static double distanciaDoRecuo(double base, double distK, double livre) {
        // The distance never exceeds the free space and never goes below 0, even when livre is
        // negative.
        return Math.max(0.0, Math.min(base * clamp(distK, 0.0, 1.0), livre));
    }

    public static double distanciaComImpulso(double base, double dolly, double impulso, double livre) {
        double d0 = base * clamp(dolly, 0.0, 1.0);
        // Only an impulse above 1 goes through VooCamera.comImpulso, and the result is still
        // clamped to livre.
        double d = impulso > 1.0 ? VooCamera.comImpulso(d0, impulso, livre) : d0;
        return Math.max(0.0, Math.min(d, livre));
    }

    // Gira a base direita/cima pelo roll.
    public static double[][] baseComRolagem(double[] direita, double[] cima, double rollGraus) {
        // A 2D rotation inside the right/up plane. Example: roll 90 gives r = -cima and u =
        // direita.
        double a = Math.toRadians(rollGraus);
        double c = Math.cos(a), s = Math.sin(a);
        double[] r = new double[3], u = new double[3];
        for (int i = 0; i < 3; i++) {
            r[i] = c * direita[i] - s * cima[i];
            u[i] = s * direita[i] + c * cima[i];
        }
        return new double[][] { r, u };
    }

    public static VooTela.Vista vistaDaTela(boolean primeiraPessoa, boolean deFrente,
                                            boolean livre) {
        // The free camera wins over every other flag.
        if (livre) return VooTela.Vista.LIVRE;
        return primeiraPessoa ? VooTela.Vista.PRIMEIRA
                : (deFrente ? VooTela.Vista.FRENTE : VooTela.Vista.TRAS);
    }

    public static double efeitosDaTela(boolean cinematicScreenEffects, double screenEffectScale) {
        // Effects scale is 0 when the option is off and is otherwise kept within 0 to 1.
        return cinematicScreenEffects ? clamp(screenEffectScale, 0.0, 1.0) : 0.0;
    }

    public static double[] cor(int rgb) {
        // Unpacks 0xRRGGBB into 0 to 1 per channel, ignoring any alpha byte.
        return new double[] {
            ((rgb >> 16) & 0xFF) / 255.0,
            ((rgb >> 8) & 0xFF) / 255.0,
            (rgb & 0xFF) / 255.0
        };
    }

    public static double luz(int brilho) {
        // Brightness 15 gives 0.92, 0 gives 0, and 7.5 gives about 0.30.
        return 0.92 * Math.pow(clamp(brilho, 0.0, 15.0) / 15.0, 1.6);
    }

    public static double clamp(double v, double a, double b) {
        return Math.max(a, Math.min(b, v));
    }

    public static double ss(double a, double b, double x) {
        // Smoothstep of x between a and b, clamped to 0 to 1.
        double t = clamp((x - a) / (b - a), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }
}
