package com.dragonminez.champions.divino.visual.logica;

import java.util.Arrays;

/**
 * O mapa de campo do rastreio do HD: cada pixel recebe a força do rastro que passa nele, a
 * opacidade, a posição ao longo do contorno e o grupo.
 */
public final class CorpoHdCampo {

    /**
     * Group g is stored as (g + 1) × 48, so 0 means no group, and groups 0..3 give 48, 96, 144 and
     * 192.
     */
    public static final int PASSO_GRUPO = 48;

    private CorpoHdCampo() {}

    /**
     * @return int[lado*lado] com canais: alfa = opacidade (no mínimo a força), vermelho = força
     *     do contorno, verde = posição 0..255, azul = (grupo + 1) × PASSO_GRUPO (até 255)
     */
    public static int[] gerar(CorpoHdDef def, int lado) {
        int n = lado * lado;
        float[] forca = new float[n];
        float[] opac = new float[n];
        float[] posc = new float[n];
        float[] melhor = new float[n];
        byte[] grupo = new byte[n];
        // Starts at MAX_VALUE so the first segment that reaches a pixel always sets its position
        // and group.
        Arrays.fill(melhor, Float.MAX_VALUE);

        // Faces are laid out in 64-unit skin space. For example, lado 256 gives 4 pixels per unit.
        double escala = lado / 64.0;

        for (CorpoHdDef.Traco traco : def.tracos) {
            String[] membros = MarcaMapa.membros(traco.parte());
            for (int m = 0; m < membros.length; m++) {
                int[] f = MarcaMapa.face(membros[m], traco.face());
                if (f == null || traco.pontos().length < 2) {
                    continue;
                }
                // O segundo membro é o reflexo em X do primeiro dentro da face.
                boolean espelho = m == 1;
                // Comprimento total do traço, pra interpolar o progresso fino em vez de
                // saltar de ponto a ponto
                double total = 0;
                for (int i = 1; i < traco.pontos().length; i++) {
                    total += Math.hypot(
                            traco.pontos()[i][0] - traco.pontos()[i - 1][0],
                            traco.pontos()[i][1] - traco.pontos()[i - 1][1]);
                }
                if (total <= 1e-9) {
                    continue;
                }
                double percorrido = 0;
                double raio = traco.largura() * 0.5;
                double halo = traco.halo() > 0 ? traco.halo() : sigma(traco.largura());
                for (int i = 1; i < traco.pontos().length; i++) {
                    double[] p0 = traco.pontos()[i - 1];
                    double[] p1 = traco.pontos()[i];
                    double seg = Math.hypot(p1[0] - p0[0], p1[1] - p0[1]);
                    // Position is spread by arc length. With de 0, ate 1 and segments 3 and 1
                    // long, the first segment spans 0..0.75.
                    double posA = traco.de() + (traco.ate() - traco.de()) * (percorrido / total);
                    double posB = traco.de() + (traco.ate() - traco.de()) * ((percorrido + seg) / total);
                    percorrido += seg;
                    // f[2] is the face width, so x becomes width - x for the mirrored member.
                    double ax = espelho ? f[2] - p0[0] : p0[0];
                    double bx = espelho ? f[2] - p1[0] : p1[0];
                    segmento(f, ax, p0[1], bx, p1[1], posA, posB, raio, halo, 0, traco.brilho(),
                            traco.grupo(), lado, escala, forca, opac, posc, melhor, grupo);
                }
                // Nós nas pontas: um disco com raio próprio no início e no fim do traço.
                double[] primeiro = traco.pontos()[0];
                double[] ultimo = traco.pontos()[traco.pontos().length - 1];
                if (traco.noIni() > 0) {
                    double x = espelho ? f[2] - primeiro[0] : primeiro[0];
                    // Passing noIni - raio as the core makes the halo start falling at the node's
                    // edge, not the line's edge.
                    segmento(f, x, primeiro[1], x, primeiro[1], traco.de(), traco.de(),
                            traco.noIni(), halo, Math.max(0, traco.noIni() - raio), traco.brilho(),
                            traco.grupo(), lado, escala, forca, opac, posc, melhor, grupo);
                }
                if (traco.noFim() > 0) {
                    double x = espelho ? f[2] - ultimo[0] : ultimo[0];
                    segmento(f, x, ultimo[1], x, ultimo[1], traco.ate(), traco.ate(),
                            traco.noFim(), halo, Math.max(0, traco.noFim() - raio), traco.brilho(),
                            traco.grupo(), lado, escala, forca, opac, posc, melhor, grupo);
                }
            }
        }

        for (CorpoHdDef.Mancha mancha : def.manchas) {
            String[] membros = MarcaMapa.membros(mancha.parte());
            for (int m = 0; m < membros.length; m++) {
                int[] f = MarcaMapa.face(membros[m], mancha.face());
                if (f == null) {
                    continue;
                }
                double bcx = m == 1 ? f[2] - mancha.cx() : mancha.cx();
                double raio = mancha.raio();
                // A mancha é um segmento de comprimento zero: um disco com halo curto
                segmento(f, bcx, mancha.cy(), bcx, mancha.cy(), mancha.progresso(), mancha.progresso(),
                        raio, Math.max(0.32, raio * 0.8), raio * 0.85, mancha.brilho(), mancha.grupo(),
                        lado, escala, forca, opac, posc, melhor, grupo);
            }
        }

        for (CorpoHdDef.Nucleo nucleo : def.nucleos) {
            // Núcleos use the named part directly, so they are not mirrored onto a second member.
            int[] f = MarcaMapa.face(nucleo.parte(), nucleo.face());
            if (f == null) {
                continue;
            }
            double cx = (f[0] + nucleo.cx()) * escala;
            double cy = (f[1] + nucleo.cy()) * escala;
            // The disc is 1.45 times the given radius, clipped to the face rectangle below.
            double raio = nucleo.raio() * 1.45 * escala;
            int x0 = (int) Math.max(f[0] * escala, Math.floor(cx - raio));
            int x1 = (int) Math.min((f[0] + f[2]) * escala - 1, Math.ceil(cx + raio));
            int y0 = (int) Math.max(f[1] * escala, Math.floor(cy - raio));
            int y1 = (int) Math.min((f[1] + f[3]) * escala - 1, Math.ceil(cy + raio));
            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    double dx = x + 0.5 - cx;
                    double dy = y + 0.5 - cy;
                    if (dx * dx + dy * dy > raio * raio) {
                        continue;
                    }
                    int i = y * lado + x;
                    // Opacidade mínima de um passo de 8 bits, pra o pixel não sair zerado.
                    opac[i] = Math.max(opac[i], 1f / 255);
                    // Só marca o grupo onde nenhum traço ou mancha marcou.
                    if (grupo[i] == 0) {
                        grupo[i] = (byte) (nucleo.grupo() + 1);
                        posc[i] = 0f;
                    }
                }
            }
        }

        int[] resultado = new int[n];
        for (int i = 0; i < n; i++) {
            int f = canal(forca[i]);
            int p = canal(posc[i]);
            int gr = Math.min(255, (grupo[i] & 0xFF) * PASSO_GRUPO);
            // Opacity is never below the strength, so a drawn stroke is never more transparent
            // than it is strong.
            int o = Math.max(canal(opac[i]), f);
            // A pixel with no opacity and no group stays entirely 0.
            resultado[i] = (o != 0 || grupo[i] != 0)
                    ? (o << 24) | (f << 16) | (p << 8) | gr : 0;
        }
        return resultado;
    }

    private static int canal(float v) {
        return Math.round(Math.max(0, Math.min(1, v)) * 255);
    }

    /** Largura do halo a partir da largura do traço. */
    public static double sigma(double largura) {
        return Math.max(0.32, largura * 2.1);
    }

    /**
     * Rasteriza um segmento no mapa: força com antialias nas bordas do filete, halo gaussiano
     * somado à opacidade, e posição e grupo do segmento mais próximo do pixel. Um segmento
     * de comprimento zero vira um disco.
     */
    private static void segmento(int[] f, double ax, double ay, double bx, double by,
            double pax, double pbx, double raio, double halo, double nucleo, double brilho,
            int grupoMarca, int lado, double escala,
            float[] forca, float[] opac, float[] posc, float[] melhor, byte[] grupo) {
        // Reach is the radius, plus three halo widths (where the gaussian is about e^-9), plus 2
        // pixels expressed in face units.
        double alcance = raio + halo * 3 + 2 / escala;
        double x0 = f[0] * escala, y0 = f[1] * escala;
        double x1 = (f[0] + f[2]) * escala, y1 = (f[1] + f[3]) * escala;
        // The box is clamped to the face rectangle, so marks never spill into neighbouring faces.
        int minX = (int) Math.max(x0, Math.floor(Math.min(f[0] + ax, f[0] + bx) * escala - alcance * escala));
        int maxX = (int) Math.min(x1 - 1, Math.ceil(Math.max(f[0] + ax, f[0] + bx) * escala + alcance * escala));
        int minY = (int) Math.max(y0, Math.floor(Math.min(f[1] + ay, f[1] + by) * escala - alcance * escala));
        int maxY = (int) Math.min(y1 - 1, Math.ceil(Math.max(f[1] + ay, f[1] + by) * escala + alcance * escala));

        double dx = bx - ax, dy = by - ay;
        double comp2 = dx * dx + dy * dy;
        double meio = 0.6 / escala; // antialias de 0.6 px de cada lado da borda do filete

        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                // Coordenadas na unidade da face
                double ux = (x + 0.5) / escala;
                double uy = (y + 0.5) / escala;
                double px = ux - f[0];
                double py = uy - f[1];
                // t is the projection onto the segment, clamped to its ends. A zero-length segment
                // uses t = 0, which makes a disc around the point.
                double t = comp2 <= 1e-12 ? 0
                        : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / comp2));
                double ddx = ax + dx * t - px;
                double ddy = ay + dy * t - py;
                double dist = Math.sqrt(ddx * ddx + ddy * ddy);
                if (dist > alcance) {
                    continue;
                }
                int i = y * lado + x;
                // Because a > b, strength is 1 inside raio - meio and 0 beyond raio + meio.
                float s = (float) suave(raio + meio, raio - meio, dist);
                if (s > forca[i]) {
                    forca[i] = s;
                }
                // O halo começa a cair só depois do núcleo
                double excedente = Math.max(0, dist - nucleo);
                float o = (float) (brilho * Math.exp(-(excedente * excedente) / (halo * halo)));
                if (o > 0) {
                    // Combines as 1 - (1 - a)(1 - b), so order does not matter and the result
                    // stays at most 1. For example, 0.5 and 0.5 give 0.75.
                    opac[i] = Math.min(1, 1 - (1 - opac[i]) * (1 - Math.min(1, o)));
                }
                // The nearest segment sets position and group. On a tie the earlier one keeps
                // them.
                if (dist < melhor[i]) {
                    melhor[i] = (float) dist;
                    posc[i] = (float) (pax + (pbx - pax) * t);
                    grupo[i] = (byte) (grupoMarca + 1);
                }
            }
        }
    }

    /** Degrau suave: 0 em `a` (e além), 1 em `b` (e aquém). */
    static double suave(double a, double b, double x) {
        // Smoothstep: the midpoint between a and b gives 0.5.
        double t = Math.max(0, Math.min(1, (x - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }

    /** Grupo de um pixel pelo valor do canal de grupo (-1 se nenhum). */
    public static int grupoDe(double idGrupoBruto) {
        // This inverts the encoding by rounding to the nearest step: 96 gives 1, and 100 also
        // gives 1. Only ids 0..3 are accepted.
        int id = (int) Math.round(idGrupoBruto / PASSO_GRUPO) - 1;
        return (id >= 0 && id < 4) ? id : -1;
    }
}
