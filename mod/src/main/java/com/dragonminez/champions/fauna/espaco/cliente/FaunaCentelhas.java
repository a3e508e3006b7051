package com.dragonminez.champions.fauna.espaco.cliente;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Fauna do espaço: a <b>auralite</b>, cardumes de partículas diminutas de luz.
 *
 * <h3>Cardume procedural</h3>
 * O espaço é dividido em células; cada célula tem uma chance de ser ocupada por UM
 * cardume, determinada só pelas coordenadas + o dia, então mora no mesmo lugar em
 * todo cliente. O ORÇAMENTO de auralites por frame divide-se entre os cardumes do
 * alcance (os mais perto comem primeiro).
 *
 * <h3>Física local</h3>
 * Cada partícula é puxada por molas amortecidas até o seu alvo na nebulosa do cardume,
 * empurrada para longe do jogador e dos obstáculos.
 */
public final class FaunaCentelhas {

    private FaunaCentelhas() {
    }

    /** Lado da célula do mapa de cardumes (blocos). */
    static final double CELULA = 192;
    /** Chance de uma célula ter cardume. */
    static final double CHANCE = 0.30;
    /** Chance de uma célula abaixo de {@link #PROFUNDEZAS} ter cardume. */
    static final double CHANCE_FUNDO = 0.12;
    /** Altura abaixo da qual vale {@link #CHANCE_FUNDO}. */
    static final double PROFUNDEZAS = -1500;

    /** Cardume: casa determinística, tamanho próprio, até {@code total} auralites. */
    static final class Cardume {
        final long semente;
        final double[] casa;          // âncora do cardume (mundo)
        final int total;              // 60..300 nos cardumes da célula
        int vivas;                    // desta vez (orçamento compartilhado)
        float[] pos;                  // total × 3
        float[] vel;                  // total × 3
        float[] base;                 // posições-base da nebulosa (fixas)
        boolean pronto;               // partículas já nasceram
        boolean fixo;                 // âncora de diagnóstico ({@code forcar}) — não anda

        Cardume(long semente, double[] casa, int total) {
            this.semente = semente;
            this.casa = casa;
            this.total = total;
        }

        /** Centro VIVO da bolha: a casa oscila devagar em cada eixo (fases e períodos
         *  próprios do cardume). */
        double[] centro(double t) {
            // A fixed anchor returns its stored casa array itself, not a new array.
            if (fixo) {
                return casa;
            }
            // The horizontal swing is 46 blocks and the vertical swing 18. For hash values in
            // 0..1, angular speeds are 0.035..0.075 rad/s on X, 0.05..0.09 on Y and 0.03..0.07 on
            // Z.
            double a = 46, b = 18;
            double p1 = FaunaFio.hash(semente, 1) * 6.283;
            double p2 = FaunaFio.hash(semente, 2) * 6.283;
            double p3 = FaunaFio.hash(semente, 3) * 6.283;
            double w1 = 0.035 + 0.04 * FaunaFio.hash(semente, 4);
            double w2 = 0.05 + 0.04 * FaunaFio.hash(semente, 5);
            double w3 = 0.03 + 0.04 * FaunaFio.hash(semente, 6);
            return new double[]{casa[0] + a * Math.sin(w1 * t + p1),
                    casa[1] + b * Math.sin(w2 * t + p2),
                    casa[2] + a * Math.sin(w3 * t + p3)};
        }

        /** Raio da bolha do cardume (blocos). */
        double raio() {
            // A total of 60 gives 5 + 9·√0.2 ≈ 9.0 blocks; a total of 300 gives 14.
            return 5 + 9 * Math.sqrt(total / 300.0);
        }
    }

    private static final Map<Long, Cardume> ATIVOS = new HashMap<>();
    /** Âncoras fixas de diagnóstico. Vêm antes dos cardumes da célula no orçamento. */
    private static final List<Cardume> FORCADOS = new ArrayList<>();
    private static long ultimoNanos;

    /** Diagnóstico: ancora um cardume FIXO de {@code n} auralites (1..300) em (x,y,z). */
    public static void forcar(double x, double y, double z, int n) {
        // Each forced anchor gets its own seed (24301, 25278, ...), so their nebulae differ. n is
        // clamped to 1..300.
        Cardume c = new Cardume(24_301L + FORCADOS.size() * 977L,
                new double[]{x, y, z}, Math.max(1, Math.min(300, n)));
        c.fixo = true;
        FORCADOS.add(c);
    }

    /** Esquece TUDO (cardumes vivos e âncoras de diagnóstico). */
    public static void limpar() {
        ATIVOS.clear();
        FORCADOS.clear();
        ultimoNanos = 0;
    }

    /** Auralites vivas agora. */
    public static int vivas() {
        int n = 0;
        for (Cardume c : ATIVOS.values()) {
            n += c.vivas;
        }
        for (Cardume c : FORCADOS) {
            n += c.vivas;
        }
        return n;
    }

    /** Orçamento de auralites conforme a opção de partículas: tudo, metade ou nada. */
    public static int orcamento(int opcaoParticulas) {
        int t = DesenhoParametros.centelhas();
        // 0 or below means the full budget and 1 means half, with odd budgets rounding down.
        // Anything higher means none.
        return opcaoParticulas <= 0 ? t : opcaoParticulas == 1 ? t / 2 : 0;
    }

    /** Hash da célula → id do cardume (ou 0 se a célula está vazia). {@code dia} troca
     *  o mapa de cardumes de um dia pro outro. */
    static long cardumeDaCelula(long cx, long cy, long cz, long dia) {
        // Vertical centre of the cell row: cy 0 gives 96 and cy -1 gives -96.
        double yMeio = (cy + 0.5) * CELULA;
        // abaixo do piso de vida (mais uma célula) não há cardume; abaixo de PROFUNDEZAS
        // a chance cai.
        if (yMeio < DesenhoParametros.pisoVida() + CELULA) {
            return 0;
        }
        // Long multiplication wraps on overflow. The same cell and day always give the same s.
        long s = cx * 73_856_093L ^ cy * 19_349_663L ^ cz * 83_492_791L ^ dia * 2_654_435_761L;
        double chance = yMeio < PROFUNDEZAS ? CHANCE_FUNDO : CHANCE;
        // s | 1 makes the id odd, so an occupied cell never returns 0, which means empty.
        return FaunaFio.hash(s, 11) < chance ? (s | 1) : 0L;
    }

    /** Um passo de simulação por frame: escolhe os cardumes do alcance, reparte o
     *  orçamento pelos mais perto e simula cada um. */
    static void passo(double[] cam, double velJog, List<Obstaculo> obst, int orc,
                      double tSeg, float dt, long dia) {
        double alcance = DesenhoParametros.centelhasAlcance();
        // floor, not a cast, so a coordinate of -1 lands in cell -1 rather than 0.
        long cx0 = (long) Math.floor(cam[0] / CELULA);
        long cy0 = (long) Math.floor(cam[1] / CELULA);
        long cz0 = (long) Math.floor(cam[2] / CELULA);
        Map<Long, Cardume> vistos = new HashMap<>();
        // With orc 0, vistos stays empty and the retainAll below drops every cell cardume.
        if (orc > 0) { // sem orçamento nenhum cardume da célula fica ativo
            // Only the 27 cells around the camera's cell are checked, whatever alcance is.
            for (long dx = -1; dx <= 1; dx++) {
                for (long dy = -1; dy <= 1; dy++) {
                    for (long dz = -1; dz <= 1; dz++) {
                        long cx = cx0 + dx, cy = cy0 + dy, cz = cz0 + dz;
                        long s = cardumeDaCelula(cx, cy, cz, dia);
                        if (s == 0) {
                            continue;
                        }
                        // Reusing the existing instance keeps its particles. A new one has pronto
                        // false and spawns on its first simulated frame.
                        Cardume c = ATIVOS.get(s);
                        if (c == null) {
                            // The anchor lies in the middle 60% of the cell horizontally and the
                            // middle 50% vertically, away from the cell walls.
                            double[] casa = {(cx + 0.2 + 0.6 * FaunaFio.hash(s, 21)) * CELULA,
                                    (cy + 0.25 + 0.5 * FaunaFio.hash(s, 22)) * CELULA,
                                    (cz + 0.2 + 0.6 * FaunaFio.hash(s, 23)) * CELULA};
                            c = new Cardume(s, casa, 60 + (int) (240 * FaunaFio.hash(s, 24)));
                        }
                        // alcance = raio do sensor + a bolha do cardume + folga
                        double[] ce = c.centro(tSeg);
                        if (FaunaFio.dist(ce, cam) < alcance + c.raio() + 24) {
                            vistos.put(s, c);
                        }
                    }
                }
            }
        }
        // o mapa guarda só os cardumes do alcance
        ATIVOS.keySet().retainAll(vistos.keySet());
        ATIVOS.putAll(vistos);

        // o orçamento compartilhado: mais perto come primeiro
        List<Cardume> todos = new ArrayList<>(ATIVOS.values());
        todos.sort((a, b) -> Double.compare(FaunaFio.dist(a.centro(tSeg), cam),
                FaunaFio.dist(b.centro(tSeg), cam)));
        // Forced anchors are placed ahead of the sorted list, so they take budget first.
        todos.addAll(0, FORCADOS); // âncoras de diagnóstico furam a fila
        int resta = orc;
        for (Cardume c : todos) {
            // Example: orc 400 with a forced 100, then cell cardumes of 250 and 200, gives 100,
            // 250 and 50.
            c.vivas = Math.min(c.total, Math.max(0, resta));
            resta -= c.vivas;
        }
        // Player avoidance radius in blocks: 3 when slow, 5 above speed 1, 9 above speed 2.
        double hiper = velJog > 2 ? 9 : velJog > 1 ? 5 : 3; // quanto mais rápido o jogador, mais largo o desvio
        for (Cardume c : todos) {
            simular(c, cam, hiper, obst, tSeg, dt);
        }
    }

    private static void simular(Cardume c, double[] cam, double raioJog,
                                List<Obstaculo> obst, double t, float dt) {
        if (c.vivas <= 0) {
            return;
        }
        // The arrays are rebuilt when the cardume was never spawned or when they are shorter than
        // total × 3.
        if (!c.pronto || c.pos == null || c.pos.length < c.total * 3) {
            // nasce na casa: a base da nebulosa (esfera achatada na vertical) é sorteada
            // uma vez e gira devagar ao longo do tempo.
            c.pos = new float[c.total * 3];
            c.vel = new float[c.total * 3];
            c.base = new float[c.total * 3];
            double[] c0 = c.centro(t);
            double R0 = c.raio();
            for (int i = 0; i < c.total; i++) {
                // u uniform in -1..1 and th uniform give a uniform direction. The cube root of r
                // spreads points evenly through the volume instead of bunching them at the centre.
                // Y is then squashed to 0.45.
                double u = FaunaFio.hash(c.semente + i, 31) * 2 - 1, th =
                        FaunaFio.hash(c.semente + i, 32) * Math.PI * 2;
                double r = Math.cbrt(FaunaFio.hash(c.semente + i, 33));
                double s = Math.sqrt(1 - u * u);
                c.base[i * 3] = (float) (s * Math.cos(th) * r);
                c.base[i * 3 + 1] = (float) (u * r * 0.45);
                c.base[i * 3 + 2] = (float) (s * Math.sin(th) * r);
                for (int a = 0; a < 3; a++) {
                    c.pos[i * 3 + a] = (float) (c0[a] + c.base[i * 3 + a] * R0);
                }
            }
            // Left false so the loop below snaps each live particle straight to its target.
            c.pronto = false;
        }
        double[] ce = c.centro(t);
        double R = c.raio();
        // a nebulosa gira devagar em torno do centro.
        double giro = t * (0.12 + 0.10 * FaunaFio.hash(c.semente, 41));
        double cg = Math.cos(giro), sg = Math.sin(giro);
        double onda = t * 1.3;
        for (int i = 0; i < c.vivas; i++) {
            int o = i * 3;
            double bx = c.base[o], by = c.base[o + 1], bz = c.base[o + 2];
            double rx = bx * cg - bz * sg, rz = bx * sg + bz * cg;                       // gira em XZ
            double dobra = 0.38 * Math.sin(rx * 2.4 + onda) + 0.22 * Math.sin(rz * 3.1 - onda * 0.8);
            double tx = ce[0] + rx * R;
            double ty = ce[1] + (by + dobra * 0.6) * R;                                  // banda dobrada
            double tz = ce[2] + rz * R;
            for (Obstaculo q : obst) { // alvo dentro de um obstáculo é empurrado pra fora
                double dx = tx - q.x(), dy = ty - q.y(), dz = tz - q.z();
                double d2 = dx * dx + dy * dy + dz * dz, rr = q.raio();
                // The lower bound avoids dividing by zero. A target exactly at an obstacle centre
                // stays where it is.
                if (d2 < rr * rr && d2 > 1e-6) {
                    // The new distance is 1.15·rr - 0.15·d. With rr 10 and d 4 the target moves to
                    // 10.9, slightly past the edge.
                    double d = Math.sqrt(d2), k = (rr - d) / d * 1.15;
                    tx += dx * k;
                    ty += dy * k;
                    tz += dz * k;
                }
            }
            double dx = tx - cam[0], dy = ty - cam[1], dz = tz - cam[2];
            double d2 = dx * dx + dy * dy + dz * dz;
            if (d2 < raioJog * raioJog && d2 > 1e-6) {
                double d = Math.sqrt(d2), k = (raioJog - d) / d * 1.15;
                tx += dx * k;
                ty += dy * k;
                tz += dz * k;
            }
            // Only the first vivas particles snap. The others keep their spawn position and spring
            // from there if the budget later grows.
            if (!c.pronto) { // primeiro passo após (re)nascer: vai direto ao alvo
                c.pos[o] = (float) tx;
                c.pos[o + 1] = (float) ty;
                c.pos[o + 2] = (float) tz;
            } else {
                // mola amortecida até o alvo (Euler explícito)
                float k = 9f, q = 5.2f; // k = rigidez da mola, q = amortecimento
                for (int a = 0; a < 3; a++) {
                    double alvo = a == 0 ? tx : a == 1 ? ty : tz;
                    float acc = (float) ((alvo - c.pos[o + a]) * k) - q * c.vel[o + a];
                    // Velocity is updated first, and the position step below uses the new
                    // velocity.
                    c.vel[o + a] += acc * dt;
                }
                float vv = c.vel[o] * c.vel[o] + c.vel[o + 1] * c.vel[o + 1] + c.vel[o + 2] * c.vel[o + 2];
                // The cap keeps a distant target or a large dt from flinging particles.
                if (vv > 30f * 30f) { // limita a velocidade a 30
                    float kk = 30f / (float) Math.sqrt(vv);
                    c.vel[o] *= kk;
                    c.vel[o + 1] *= kk;
                    c.vel[o + 2] *= kk;
                }
                c.pos[o] += c.vel[o] * dt;
                c.pos[o + 1] += c.vel[o + 1] * dt;
                c.pos[o + 2] += c.vel[o + 2] * dt;
                // This runs after the move, so a particle that crossed into an obstacle is put
                // back on its surface.
                for (Obstaculo q2 : obst) { // quem já afundou é levado até a borda
                    double ex = c.pos[o] - q2.x(), ey = c.pos[o + 1] - q2.y(), ez = c.pos[o + 2] - q2.z();
                    double e2 = ex * ex + ey * ey + ez * ez, rr = q2.raio();
                    // A particle exactly at the centre has no outward direction and is left alone.
                    if (e2 >= rr * rr || e2 < 1e-9) {
                        continue;
                    }
                    double d = Math.sqrt(e2);
                    double nx = ex / d, ny = ey / d, nz = ez / d;
                    c.pos[o] = (float) (q2.x() + nx * rr);
                    c.pos[o + 1] = (float) (q2.y() + ny * rr);
                    c.pos[o + 2] = (float) (q2.z() + nz * rr);
                    double vn = c.vel[o] * nx + c.vel[o + 1] * ny + c.vel[o + 2] * nz;
                    if (vn < 0) { // tira só a componente de entrada
                        c.vel[o] -= (float) (vn * nx);
                        c.vel[o + 1] -= (float) (vn * ny);
                        c.vel[o + 2] -= (float) (vn * nz);
                    }
                }
            }
        }
        // Reached only when vivas > 0. A cardume that got no budget stays unspawned and is skipped
        // by drawing and counting.
        c.pronto = true;
    }

    /** Obstáculo esférico que as auralites contornam. {@code raio} em blocos. */
    public record Obstaculo(double x, double y, double z, double raio) {
    }

    /** Quantas auralites vivas estão dentro de {@code r} de (x,y,z). */
    static int contarDentro(double x, double y, double z, double r) {
        int n = 0;
        List<Cardume> todos = new ArrayList<>(ATIVOS.values());
        todos.addAll(FORCADOS);
        for (Cardume c : todos) {
            if (!c.pronto) {
                continue;
            }
            for (int i = 0; i < c.vivas; i++) {
                double dx = c.pos[i * 3] - x, dy = c.pos[i * 3 + 1] - y, dz = c.pos[i * 3 + 2] - z;
                if (dx * dx + dy * dy + dz * dz < r * r) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Auralites vivas dos cardumes FORÇADOS. */
    static int vivasForcadas() {
        int n = 0;
        for (Cardume c : FORCADOS) {
            n += c.vivas;
        }
        return n;
    }

    /** Cor das setas e do brilho das auralites. */
    private static final float[] COR = {1.00f, 0.93f, 0.78f};
    private static final float[] COR_GLOW = {1.00f, 0.84f, 0.55f};

    /** Desenha cada auralite como uma seta orientada à velocidade, com brilho em uma de
     *  cada quatro; a intensidade segue {@code luz} e cai na borda do alcance. */
    static void desenhar(FaunaFitas.Lote setas, FaunaFitas.Lote brilhos, double[] cam,
                         float luz) {
        double alcance = DesenhoParametros.centelhasAlcance();
        List<Cardume> todos = new ArrayList<>(ATIVOS.values());
        todos.addAll(FORCADOS);
        // Intensity runs from 0.35 with no light to 1.0 at full light.
        float k = 0.35f + 0.65f * Math.max(0, Math.min(1, luz)); // mais claro com mais luz
        for (Cardume c : todos) {
            if (!c.pronto) {
                continue;
            }
            for (int i = 0; i < c.vivas; i++) {
                int o = i * 3;
                double x = c.pos[o], y = c.pos[o + 1], z = c.pos[o + 2];
                double dx = x - cam[0], dy = y - cam[1], dz = z - cam[2];
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (d > alcance) {
                    continue;
                }
                // cai no FIM do alcance
                float a = (float) (1 - FaunaFx.ss(alcance * 0.8, alcance, d)) * k;
                // seta orientada à velocidade (parada aponta em +X)
                double vx = c.vel[o], vy = c.vel[o + 1], vz = c.vel[o + 2];
                double v = Math.sqrt(vx * vx + vy * vy + vz * vz);
                if (v < 1e-4) {
                    vx = 1;
                    vy = 0;
                    vz = 0;
                    v = 1;
                }
                // Length grows from 0.30 at rest to 0.48 blocks from speed 15 on.
                double comp = 0.30 * (1 + Math.min(0.6, v / 25)); // mais longa quanto mais rápida
                setas.orientado(x, y, z, vx / v, vy / v, vz / v, comp, 0.14,
                        COR, a * (0.75f + 0.25f * (float) FaunaFio.hash(c.semente + i, 51)));
                // i & 3 == 0 picks indices 0, 4, 8, ...
                if ((i & 3) == 0) {
                    brilhos.ponto(x, y, z, COR_GLOW, a * 0.07f, 0.9);
                }
            }
        }
    }

    /** Raio de DESVIO das auralites em volta de uma entidade (blocos): metade do menor lado
     *  do corpo na escala, mais o desvio da espécie (maior sob disfarce). */
    public static double raioDesvio(DesenhoEspecie d, float escala) {
        if (d == null) {
            return 0;
        }
        // The scale is floored at 0.1, so a zero or negative scale still leaves a body radius.
        double corpo = Math.min(d.larguraVb(), d.alturaVb()) * 0.5 * Math.max(0.1, escala);
        return corpo + d.desvio() * (d.disfarce() ? 1.6 : 1.0);
    }

    /** Larga os cardumes forçados. */
    static void soltarForcados() {
        // Drops only the forced anchors. Cell cardumes in ATIVOS and ultimoNanos are untouched.
        Iterator<Cardume> it = FORCADOS.iterator();
        while (it.hasNext()) {
            it.next();
            it.remove();
        }
    }
}
