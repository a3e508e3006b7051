package com.dragonminez.champions.fight.engage;

import net.minecraft.world.phys.Vec3;

/**
 * Matemática pura da aproximação ao alvo: tudo aqui é função de vetores/números, sem estado nem entidades. Quem chama guarda o estado e pergunta o passo seguinte, a correção de velocidade e a pontuação do alvo.
 */
public final class EngageMath {

    private EngageMath() {
    }

    private static double clamp(double x, double a, double b) {
        return Math.max(a, Math.min(b, x));
    }

    private static double limit(double x, double m) {
        return Math.max(-m, Math.min(m, x));
    }

    /**
     * Distância de engajamento: 0.625 do alcance do golpe, clampada a 1.2–2.2 blocos, para parar dentro do alcance e não à beira dele.
     */
    public static double engage(double reach) {
        // Reach 3 gives 1.875. Reach 1 gives 0.625, raised to 1.2. Reach 5 gives 3.125, lowered to
        // 2.2.
        return clamp(reach * 0.625, 1.2, 2.2);
    }

    /**
     * Ângulo em graus (0 = de frente) entre a direção do olhar e o vetor {@code rel} até o alvo; 180 para vetores nulos.
     */
    public static double angle(Vec3 look, Vec3 rel) {
        double n = look.m_82553_() * rel.m_82553_();
        if (n < 1.0E-9) return 180.0;
        // The cosine is clamped because rounding can push it slightly past ±1, where acos returns
        // NaN.
        return Math.toDegrees(Math.acos(clamp(look.m_82526_(rel) / n, -1.0, 1.0)));
    }

    /**
     * Pontuação do alvo (menor vence): NaN fora do alcance ou do cone. O cone do combo é mais aberto (70° contra 40°) e no combo a pontuação ganha 0.5 de bônus.
     */
    public static double score(double d, double ang, double reach, boolean combo) {
        double cone = combo ? 70.0 : 40.0;
        // Callers must test with isNaN, because every < or > comparison against NaN is false.
        if (d > reach || ang > cone) return Double.NaN;
        // Example: ang 20 and d 2 with reach 4 score 20/40 + 2/4 = 1.0. In combo they score 20/70
        // + 0.5 - 0.5 ≈ 0.286.
        return ang / cone + d / reach - (combo ? 0.5 : 0.0);
    }

    /**
     * Limita a inclinação de uma direção unitária a |pitch| ≤ 75°, mantendo o rumo horizontal e o vetor unitário.
     */
    private static Vec3 limitHeight(double dx, double dy, double dz) {
        double h = Math.hypot(dx, dz);
        // A vertical direction has no horizontal heading to keep, so it is returned unclamped.
        if (h < 1.0e-6) return new Vec3(dx, dy, dz);
        double el = Math.atan2(-dy, h);
        double lim = Math.toRadians(75.0);
        if (Math.abs(el) <= lim) return new Vec3(dx, dy, dz);
        // Example: (0.2, -0.98, 0) has el ≈ 78.5°, which becomes (0.259, -0.966, 0). The result is
        // still unit length.
        double e = Math.signum(el) * lim;
        return new Vec3(dx / h * Math.cos(e), -Math.sin(e), dz / h * Math.cos(e));
    }

    /**
     * Direção unitária de {@code from} até {@code to}, com a inclinação limitada; null quando os pontos coincidem.
     */
    public static Vec3 lockedForward(Vec3 from, Vec3 to) {
        double rx = to.f_82479_ - from.f_82479_, ry = to.f_82480_ - from.f_82480_, rz = to.f_82481_ - from.f_82481_;
        double d = Math.sqrt(rx * rx + ry * ry + rz * rz);
        // Callers must handle null when the two points coincide.
        return d < 1.0e-6 ? null : limitHeight(rx / d, ry / d, rz / d);
    }

    /**
     * Waypoint da reta: a posição dos pés a {@code eng} blocos do alvo, na direção do centro do corpo até ele.
     */
    public static Vec3 stepPoint(Vec3 feet, double half, Vec3 target, double eng, boolean flat) {
        return stepPoint(feet, half, target, null, eng, flat);
    }

    /**
     * Waypoint da reta com um deslocamento opcional somado ao alvo. Com {@code flat} a altura dos pés é mantida.
     */
    public static Vec3 stepPoint(Vec3 feet, double half, Vec3 target, Vec3 offset, double eng, boolean flat) {
        // Distances are measured from the body centre, half above the feet.
        double cx = feet.f_82479_, cy = feet.f_82480_ + half, cz = feet.f_82481_;
        double rx = target.f_82479_ - cx, ry = flat ? 0 : target.f_82480_ - cy, rz = target.f_82481_ - cz;
        double d = Math.sqrt(rx * rx + ry * ry + rz * rz);
        if (d < 1.0e-6) return feet;
        Vec3 dir = flat ? new Vec3(rx / d, ry / d, rz / d) : limitHeight(rx / d, ry / d, rz / d);
        // The direction is aimed at the target itself. The offset only shifts the endpoint.
        Vec3 a = offset == null ? target : target.m_82549_(offset);
        double ex = a.f_82479_ - dir.f_82479_ * eng;
        double ey = flat ? cy : a.f_82480_ - dir.f_82480_ * eng;
        double ez = a.f_82481_ - dir.f_82481_ * eng;
        // ey is a body-centre height, so half is subtracted to return a feet position.
        return flat ? new Vec3(ex, feet.f_82480_, ez) : new Vec3(ex, ey - half, ez);
    }

    /**
     * Passo do dash até o waypoint da reta ({@link EngageMath#stepPoint}): percorre uma fração do erro que depende dos ticks restantes ({@code remaining == 1} alcança o waypoint inteiro), limitada a {@code maxSpeed}.
     */
    public static Vec3 step(Vec3 feet, double half, Vec3 target, Vec3 offset, double eng, boolean flat,
                            int remaining, double maxSpeed) {
        Vec3 p = stepPoint(feet, half, target, offset, eng, flat);
        double fx = p.f_82479_ - feet.f_82479_, fy = flat ? 0 : p.f_82480_ - feet.f_82480_, fz = p.f_82481_ - feet.f_82481_;
        // remaining 1 gives f=1.0, 3 gives 0.5, 9 gives 0.2. Zero or negative also takes the whole
        // error.
        double f = remaining >= 1 ? Math.min(1.0, 2.0 / (remaining + 1)) : 1.0;
        double vx = fx * f, vy = fy * f, vz = fz * f;
        double s = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // Scaling keeps the direction. For example, s=2 with maxSpeed 0.8 gives k=0.4.
        if (s > maxSpeed) {
            double k = maxSpeed / s;
            vx *= k;
            vy *= k;
            vz *= k;
        }
        return new Vec3(vx, vy, vz);
    }

    /**
     * Velocidade do dash livre até o waypoint: 0.75 da distância restante, no mínimo 0.4 e no máximo {@code maxSpeed}; zero quando já está no waypoint.
     */
    public static Vec3 rush(Vec3 feet, double half, Vec3 target, double eng, boolean flat, double maxSpeed) {
        Vec3 p = stepPoint(feet, half, target, eng, flat);
        double fx = p.f_82479_ - feet.f_82479_, fy = flat ? 0 : p.f_82480_ - feet.f_82480_, fz = p.f_82481_ - feet.f_82481_;
        double d = Math.sqrt(fx * fx + fy * fy + fz * fz);
        if (d < 1e-6) return Vec3.f_82478_;
        // d=4 with maxSpeed 2 gives speed min(2, 3) = 2. The cap is applied last, so a maxSpeed
        // below 0.4 still wins.
        double k = Math.min(maxSpeed, Math.max(0.4, d * 0.75)) / d;
        return new Vec3(fx * k, fy * k, fz * k);
    }

    /**
     * Correção da velocidade {@code v} em relação ao alvo (velocidade {@code tv}): com {@code stick} puxa na reta até o alvo e amortece o desvio lateral e vertical; com {@code locked} e strafe puro mantém o raio horizontal da órbita; perto do alvo limita a aproximação e afasta dentro de 0.85 bloco. Com {@code flat} o Y original é mantido.
     */
    public static Vec3 steer(Vec3 feet, double half, Vec3 v, Vec3 target, Vec3 tv, boolean locked,
                             boolean stick, double forward, double side, double vertical, boolean flat) {
        double cx = feet.f_82479_, cy = feet.f_82480_ + half, cz = feet.f_82481_;
        double rx = target.f_82479_ - cx, ry = flat ? 0 : target.f_82480_ - cy, rz = target.f_82481_ - cz;
        double d = Math.sqrt(rx * rx + ry * ry + rz * rz);
        if (d < 1e-6) return v;
        double dx = rx / d, dy = ry / d, dz = rz / d;
        double ox = v.f_82479_, oy = v.f_82480_, oz = v.f_82481_;
        // The pull runs only with no backward input and negligible side input.
        boolean semContra = forward >= 0 && Math.abs(side) < 0.1;
        if (stick && semContra) {
            // Velocidade desejada na reta: a do alvo mais um ganho proporcional à distância além de 1.25 bloco.
            double quer = tv.f_82479_ * dx + tv.f_82480_ * dy + tv.f_82481_ * dz + (d - 1.25) * 0.25;
            double tem = ox * dx + oy * dy + oz * dz;
            // This only speeds up along the line, never brakes, by at most 1.2 per call.
            if (quer > tem) {
                double a = Math.min(1.2, (quer - tem) * 0.85);
                ox += dx * a;
                oy += dy * a;
                oz += dz * a;
            }
            // Amortece a velocidade lateral horizontal relativa ao alvo.
            double hl = Math.hypot(dx, dz);
            if (hl > 1e-6) {
                double lx = -dz / hl, lz = dx / hl;
                double a = limit(((ox - tv.f_82479_) * lx + (oz - tv.f_82481_) * lz) * 0.85, 1.2);
                ox -= lx * a;
                oz -= lz * a;
            }
        }
        if (stick && forward >= 0 && !flat) {
            // Componente perpendicular "para cima" da reta: segue o comando vertical, atenuado perto de ±55° de elevação.
            double n = Math.sqrt(Math.max(0, 1 - dy * dy));
            if (n > 1e-6) {
                // u is the unit vector in the vertical plane perpendicular to the line (u·d = 0,
                // |u| = 1).
                double ux = -dx * dy / n, uy = n, uz = -dz * dy / n;
                // el is asin(-dy) in degrees, so it is positive when the target lies below the
                // centre.
                double el = Math.asin(clamp(-dy, -1, 1)) * 180 / Math.PI, lim = 55.0;
                double w = vertical * 0.12;
                // Within 8° of the limit the command fades. At el=51 an upward command keeps
                // (55-51)/8 = half.
                if (vertical > 0) w *= clamp((lim - el) / 8.0, 0, 1);
                else if (vertical < 0) w *= clamp((lim + el) / 8.0, 0, 1);
                // Beyond ±55° a return drift of up to 0.1 is forced whatever the input. At el=59
                // it is -0.05.
                if (el > lim) w = Math.min(w, -0.1 * clamp((el - lim) / 8.0, 0, 1));
                else if (el < -lim) w = Math.max(w, 0.1 * clamp((-lim - el) / 8.0, 0, 1));
                double a = limit((w - ((ox - tv.f_82479_) * ux + (oy - tv.f_82480_) * uy
                        + (oz - tv.f_82481_) * uz)) * 0.85, 1.2);
                ox += ux * a;
                oy += uy * a;
                oz += uz * a;
            }
        }
        if (locked && Math.abs(side) > 0.1 && Math.abs(forward) < 0.1 && d < 12) {
            double hx = target.f_82479_ - cx, hz = target.f_82481_ - cz;
            double r = Math.hypot(hx, hz);
            // Strafe travado: reescala a posição relativa do próximo tick para manter o raio horizontal atual.
            if (r > 0.3) {
                // n is next tick's horizontal offset to the target. It is rescaled to length r,
                // and vertical velocity is left alone.
                double nx = hx + tv.f_82479_ - ox, nz = hz + tv.f_82481_ - oz;
                double r2 = Math.hypot(nx, nz);
                if (r2 > 1e-6) {
                    double k = r / r2;
                    ox = hx + tv.f_82479_ - nx * k;
                    oz = hz + tv.f_82481_ - nz * k;
                }
            }
        }
        if ((locked || stick) && d < 10) {
            // Limita a velocidade de aproximação relativa conforme a folga até 1.05 bloco.
            double s = (ox - tv.f_82479_) * dx + (oy - tv.f_82480_) * dy + (oz - tv.f_82481_) * dz;
            double sobra = Math.max(0, d - 1.05);
            // d=1.55 gives sobra 0.5 and max 0.31. At d ≤ 1.05 no closing speed is allowed.
            // Retreating is never capped.
            double max = sobra * 0.5 + 0.12 * Math.min(1, sobra);
            if (s > max) {
                double a = s - max;
                ox -= dx * a;
                oy -= dy * a;
                oz -= dz * a;
            }
        }
        if (d < 0.85) {
            // Dentro de 0.85 bloco: empurra para fora proporcionalmente à invasão.
            double a = (0.85 - d) * 0.5;
            ox -= dx * a;
            oy -= dy * a;
            oz -= dz * a;
        }
        // This discards every vertical correction above, including the push-out.
        if (flat) oy = v.f_82480_;
        return new Vec3(ox, oy, oz);
    }

    /**
     * Deslocamento previsto em {@code n} ticks: soma geométrica da velocidade {@code v}, decaindo pela razão entre {@code v} e {@code prev} (clampada a 0.5–1.0).
     */
    public static Vec3 predict(Vec3 v, Vec3 prev, int n) {
        double a2 = prev.m_82526_(prev);
        // rho is v projected on prev over |prev|². A speed of 0.8 after 1.0 in the same direction
        // gives 0.8.
        double rho = a2 < 1.0e-6 ? 1.0 : clamp(v.m_82526_(prev) / a2, 0.5, 1.0);
        // This is rho + rho² + … + rho^n. rho=0.8 and n=3 give 1.952. Near 1 it uses n to avoid
        // dividing by almost zero.
        double soma = rho > 0.999 ? n : rho * (1.0 - Math.pow(rho, n)) / (1.0 - rho);
        return v.m_82490_(soma);
    }

    /**
     * Folga extra de alcance: 1.0 bloco fixo mais até 2.5 conforme a velocidade do alvo e a latência.
     */
    public static double tolerance(double targetSpeed, double latencyMs) {
        // Speed 0.5 at 100 ms gives 1 + 0.5×4 = 3.0. The result never exceeds 3.5.
        return 1.0 + Math.min(2.5, targetSpeed * (3.0 + latencyMs / 100.0));
    }

    /**
     * Aceita o acerto se a distância cabe no alcance mais a folga e o ângulo não passa de 80°.
     */
    public static boolean accepts(double d, double reach, double ang, double targetSpeed, double latencyMs) {
        // The 80° limit is wider than the 40° and 70° targeting cones used by score.
        return d <= reach + tolerance(targetSpeed, latencyMs)
                && ang <= 80.0;
    }

}
