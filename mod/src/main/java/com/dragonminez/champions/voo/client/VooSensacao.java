package com.dragonminez.champions.voo.client;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

/**
 * Curvas puras e autocontidas (sem Minecraft) da sensação de voo: tremor de velocidade, alça
 * radial, arranco, barreira, atenção do medidor e dicas.
 *
 * Toda curva é livre de efeito colateral; entradas não-finitas são filtradas via Double.isFinite.
 * `tau` = tempo desde o gatilho.
 */
public final class VooSensacao {
    public static final int CRUZEIRO = 0;
    public static final int BOOST = 1;
    public static final int SUPERSONICO = 2;
    public static final int HIPER = 3;
    public static final double NIVEL_SUP = 0.3;

    private VooSensacao() {}

    // clamp(x, a, b).
    public static double clamp(double v, double a, double b) {
        return Math.max(a, Math.min(b, v));
    }

    // smoothstep(a, b, x) — interpola 0→1 entre dois marcos.
    public static double ss(double a, double b, double x) {
        // When a == b this is a hard step at b, which avoids a division by zero.
        double t = (b == a) ? (x >= b ? 1 : 0) : clamp((x - a) / (b - a), 0, 1);
        return t * t * (3 - 2 * t);
    }

    // Converte um valor não-finito (NaN/±Inf) em 0, preservando os finitos.
    private static double fin(double v) {
        return Double.isFinite(v) ? v : 0;
    }

    // Nível 0=cruzeiro, 1=boost, 2=supersônico, 3=hiper.
    public static int nivel(String fase, boolean sup, boolean hiper) {
        // "preparo" counts as boost.
        boolean boost = "boost".equals(fase) || "preparo".equals(fase);
        if (!boost) {
            return 0;
        }
        // Hiper takes precedence over sup.
        if (hiper) {
            return 3;
        }
        return sup ? 2 : 1;
    }

    // Quantidade de faixas do medidor: 1 sem boost; 3 com boost; 4 quando o hiper também está ligado.
    public static int niveis(boolean boostLiga, boolean hiperLiga) {
        if (!boostLiga) {
            return 1;
        }
        return hiperLiga ? 4 : 3;
    }

    // Barra por tier: enchimento LINEAR dentro de cada limiar; retorna de 0 até n.
    public static double medidor(double v, double[] topos, int n) {
        if (topos == null || topos.length == 0) {
            return 0;
        }
        // n is forced into 1..topos.length, so n ≤ 0 acts as 1.
        n = Math.max(1, Math.min(n, topos.length));
        v = Math.max(0, fin(v));
        double baixo = 0;
        for (int i = 0; i < n; i++) {
            double topo = fin(topos[i]);
            // A threshold that does not rise above the previous one makes an empty band. It is
            // skipped as full when v has reached it; otherwise i is returned. Example: topos {1,
            // 1, 3}, v = 2 gives 2 + (2−1)/(3−1) = 2.5.
            if (topo <= baixo + 1e-9) {
                if (v + 1e-9 >= baixo) {
                    continue;
                }
                return i;
            }
            if (v < topo) {
                return i + clamp((v - baixo) / (topo - baixo), 0, 1);
            }
            baixo = topo;
        }
        return n;
    }

    // Aproximação exponencial de x até `alvo` com taxa k. x não-finito → `alvo`;
    // dt ≤ 0 ou k ≤ 0 → x inalterado.
    public static double aproxima(double x, double alvo, double k, double dt) {
        if (!Double.isFinite(x)) return alvo;
        if (dt > 0 && k > 0) return alvo + (x - alvo) * Math.exp(-k * dt);
        return x;
    }

    // mola(x, dx, alvo, brio, dt) — mola criticamente amortecida. Retorna {x, dx}.
    public static double[] mola(double x, double dx, double alvo, double brio, double dt) {
        if (!Double.isFinite(x) || !Double.isFinite(dx)) return new double[]{alvo, 0};
        if (!(dt > 0)) return new double[]{x, dx};
        double y = x - alvo, e = Math.exp(-brio * dt);
        double c = dx + y * brio;
        // This is the closed form of the critically damped spring: x = alvo + (y +
        // c·t)e^(−brio·t), and its derivative is (dx − c·brio·t)e^(−brio·t). The result does not
        // depend on how dt is split.
        return new double[]{alvo + (y + c * dt) * e, (dx - c * brio * dt) * e};
    }

    // Cateto restante de `livre` descontados `cima` e `lado`: sqrt(livre² − cima² − lado²),
    // ou 0 quando livre² não excede cima² + lado².
    public static double atrasLivreDoOmbro(double livre, double cima, double lado) {
        double l = Math.max(0, fin(livre));
        double r = cima * cima + lado * lado;
        return l * l <= r ? 0 : Math.sqrt(l * l - r);
    }

    // alvoDoTremor(hiper, sup, vel, supVmax, hiperVmax) — intensidade-alvo (0..1) do tremor
    // de velocidade. Supersônico vai até 0.3 perto de supVmax; hiper vai de 0.35 a 1.0 entre
    // 0.9·supVmax e hiperVmax. Fora disso, 0.
    public static double alvoDoTremor(boolean hiper, boolean sup, double vel, double supVmax, double hiperVmax) {
        if (!Double.isFinite(vel) || !(supVmax > 0)) return 0;
        if (hiper) {
            double a = supVmax * 0.9;
            // b stays at least 0.01 above a, so ss never divides by zero even when hiperVmax is
            // below 0.9·supVmax. In hiper the target is never below 0.35.
            double b = Math.max(a + 0.01, fin(hiperVmax));
            return 0.35 + 0.65 * ss(a, b, vel);
        }
        if (sup) return 0.3 * ss(supVmax * 0.85, supVmax, vel);
        return 0;
    }

    // Tremor de velocidade, com estado entre ticks: a intensidade sobe em SOBE e desce em DESCE;
    // zumbido e balanço variam no tempo; a RAJADA é determinística pelo relógio.
    public static final class Tremor {
        public static final double[] ZUMBIDO = {0.10, 0.07, 0.035}; // amplitude do zumbido por eixo
        public static final double[] BALANCO = {0.15, 0.18, 0.28};  // amplitude do balanço por eixo
        public static final double[] RAJADA = {0.24, 0.13, 0.14};   // amplitude da rajada por eixo
        public static final double SOBE = 3.5, DESCE = 6.0;         // taxas de aproximação por segundo
        public static final int CELULA = 22, JANELA = 14;           // rajadas: a cada CELULA ticks, deslocamento ≤ JANELA
        public static final double RAJ_ATAQUE = 2.0, RAJ_SOLTURA = 3.0; // ataque e soltura do pulso da rajada (ticks)

        private double ultimo = Double.NaN; // último tick amostrado
        private double peso;                // intensidade atual 0..1

        public void reset() { ultimo = Double.NaN; peso = 0; }
        public double peso() { return peso; }

        // Amostra o tremor no tick dado. `alvo` é a intensidade-alvo 0..1 (alvoDoTremor).
        // Retorna o deslocamento dos 3 eixos; sem permissão ou com entrada não-finita, zera.
        public double[] amostra(double tick, boolean permitido, double alvo) {
            if (!permitido || !Double.isFinite(tick) || !Double.isFinite(alvo)) { reset(); return new double[3]; }
            // The first sample, a clock that went backwards, or a gap over 20 ticks (one second at
            // 20 ticks/s) restarts the intensity from zero instead of jumping.
            if (Double.isNaN(ultimo) || tick < ultimo || tick - ultimo > 20) { peso = 0; ultimo = tick; }
            double dt = Math.max(0, tick - ultimo) / 20.0;
            ultimo = tick;
            alvo = clamp(alvo, 0, 1);
            // Example: from peso 0 toward alvo 1 in one tick (dt = 0.05 s), SOBE gives 1 −
            // e^(−0.175) ≈ 0.16.
            peso = aproxima(peso, alvo, alvo > peso ? SOBE : DESCE, dt);
            // This snaps the endless exponential tail to zero, so the early return below can fire.
            if (peso < 1e-4 && alvo == 0) peso = 0;
            if (peso == 0) return new double[3];
            double s = tick / 20.0; // tempo em segundos
            double[] out = new double[3];
            for (int i = 0; i < 3; i++) {
                double zumbido = ruido(s * (11 + 2.3 * i), 17 + i * 31);
                // The weights add up to 1, so the sway stays within [−1, 1].
                double balanco = 0.62 * Math.sin(s * Math.PI * 2 * (0.41 + 0.07 * i) + 1.3 * i)
                        + 0.38 * Math.sin(s * Math.PI * 2 * (0.77 - 0.05 * i) + 0.40 + 2.1 * i);
                out[i] = peso * (ZUMBIDO[i] * zumbido + BALANCO[i] * balanco + RAJADA[i] * rajada(tick, i));
            }
            return out;
        }

        // Sacudidas: a cada CELULA ticks uma pode acontecer, com posição, amplitude e sinal
        // determinísticos pelo relógio; soma as três células mais recentes.
        static double rajada(double t, int eixo) {
            int c = (int) Math.floor(t / CELULA);
            double soma = 0;
            // Three cells are enough. A pulse from cell c−3 starts at least 52 ticks before t, so
            // u ≥ (52 − 2)/3 ≈ 16.7 and (1+u)e^(−u) is about 1e-6.
            for (int k = c - 2; k <= c; k++) {
                double t0 = (double) k * CELULA + JANELA * h01(k, 3);
                double env = pulso(t - t0, RAJ_ATAQUE, RAJ_SOLTURA);
                if (env <= 0) continue;
                double tam = 0.55 + 0.45 * h01(k, 5);
                double sinal = (h01(k, 7 + eixo) < 0.5) ? -1 : 1;
                soma += env * tam * sinal;
            }
            return soma;
        }

        // Ruído suave em [-1,1]: smoothstep entre valores de hash nos inteiros vizinhos.
        static double ruido(double x, int sal) {
            double f = Math.floor(x), u = x - f;
            int i = (int) f;
            double a = h01(i, sal) * 2 - 1, b = h01(i + 1, sal) * 2 - 1;
            // Smoothstep gives zero slope at the integers, so the noise has no kinks.
            double w = u * u * (3 - 2 * u);
            return a + (b - a) * w;
        }
    }

    // Hash → double em [0,1), sem Math.random(): mistura 32-bit de (a, b) seguida de
    // xorshift/multiplicações; resultado = (h & 0xffffffff) / 2^32.
    static double h01(int a, int b) {
        // Int multiplication wraps modulo 2^32, and * binds tighter than ^, so each input is
        // scrambled before they are combined.
        int h = a * 668265261 ^ b * 374761393;
        h ^= h >>> 15; h *= -2048144789; h ^= h >>> 13; h *= -1028477387; h ^= h >>> 16;
        // Masking into a long reads h as unsigned, so dividing by 2^32 gives [0,1).
        return (h & 0xffffffffL) / 4294967296.0;
    }

    // ===== Efeito-pulso ================================================================
    // Ataque em smoothstep até 1 em tau = ataque; depois queda (1+u)·e^(−u), com u medido
    // em unidades de soltura.
    public static double pulso(double tau, double ataque, double soltura) {
        if (!(tau > 0)) return 0;
        if (tau < ataque) return ss(0, ataque, tau);
        // The floor on soltura avoids dividing by zero.
        double u = (tau - ataque) / Math.max(1e-6, soltura);
        // This is continuous at tau = ataque: u = 0 gives 1, and the slope −u·e^(−u) is zero
        // there. Example: u = 1 gives 2/e ≈ 0.74.
        return (1 + u) * Math.exp(-u);
    }

    // ===== Efeito-radial ===============================================================
    // Nível sustentado por tier mais pulsos disparados por eventos; o corte derruba tudo
    // para zero. Uma instância por aparelho, um tickar por tick do jogo.
    public static final class Radial {
        // Nível sustentado por tier (0..3).
        public static final double[] SUSTENTADO = {0.00, 0.06, 0.14, 0.24};
        // [forca, ataque, soltura] por evento.
        public static final Map<String, double[]> PULSOS = Map.of(
            "IGNICAO", new double[]{0.55, 1.5, 3.5}, "BARREIRA", new double[]{0.50, 1.2, 3.0},
            "HIPER", new double[]{0.60, 1.6, 4.5}, "VOLTA", new double[]{0.30, 1.5, 3.0});
        public static final double W_SOBE = 0.35, W_DESCE = 0.12; // amaciamento por tick ao subir / descer
        public static final double W_CORTE = 0.6, W_PULSO_CORTE = 0.8; // quedas do nível e dos pulsos no corte
        public static final int RECARGA_VOLTA = 14; // ticks mínimos desde o último início para disparar VOLTA

        /**
         * Starting corte and ultInicio far in the past means the first VOLTA is not blocked and no
         * pulse counts as born before a cut.
         */
        int tierAnt; double nivel, nivelAnt, corte = -1e9, ultInicio = -1e9; boolean cortando;
        public int tick;
        final double[][] pulsos = new double[4][]; // [tIni, forca, ataque, soltura]

        // Um tick. `eventos`: ids de PULSOS vistos desde o tick anterior. `tier`: nível atual.
        // `corte`: o aparelho cortou. `voando`: o aparelho está no ar.
        public void tickar(int tier, java.util.List<String> eventos, boolean corte, boolean voando) {
            tick++;
            nivelAnt = nivel;
            // Pulses are stamped with the tick before the increment, which matches the time base
            // (tick−1)+pt that forca uses.
            int T0 = tick - 1;

            if (eventos == null) eventos = java.util.List.of();
            if (corte) {
                // Marca o instante do corte; os pulsos já vivos decaem a partir dele em forca().
                this.corte = T0;
            } else if (voando) {
                boolean inicio = false;
                for (var e : eventos) {
                    double[] p = PULSOS.get(e);
                    if (p == null) continue;
                    pulsar(T0, p);
                    // Só IGNICAO e HIPER contam como início.
                    if ("IGNICAO".equals(e) || "HIPER".equals(e)) inicio = true;
                }
                // Saída do tier 0 sem evento de início: dispara VOLTA, respeitando RECARGA_VOLTA.
                if (!inicio && tierAnt == 0 && tier >= 1 && (T0 - ultInicio) >= RECARGA_VOLTA) {
                    pulsar(T0, PULSOS.get("VOLTA"));
                    inicio = true;
                }
                if (inicio) {
                    ultInicio = T0;
                }
            }
            // Off the ground tierAnt is forced to 0, so lifting off straight into a tier counts as
            // leaving tier 0.
            tierAnt = voando ? tier : 0;

            // Nível sustentado pelo tier; zero fora do voo ou no corte.
            double alvo = voando && !corte ? SUSTENTADO[Math.max(0, Math.min(3, tier))] : 0;
            // Corte ou chão descem no ritmo do corte até o alvo voltar a subir.
            if (corte || !voando) cortando = true;
            if (alvo > nivel) cortando = false;
            double w = alvo > nivel ? W_SOBE : cortando ? W_CORTE : W_DESCE;
            // The weight is applied as 1 − e^(−w) per tick. Example: W_SOBE closes about 29.5% of
            // the gap each tick.
            nivel += (alvo - nivel) * (1 - Math.exp(-w));
            if (nivel < 0.001 && alvo == 0) { nivel = 0; cortando = false; }
            // poda: pulso encerrado após ataque + 10 solturas
            for (int i = 0; i < pulsos.length; i++) {
                double[] p = pulsos[i];
                // At u = 10 the pulse is 11e^(−10) ≈ 5e-4, so pruning it is not visible.
                if (p != null && (tick - 1) - p[0] > p[2] + 10 * p[3]) pulsos[i] = null;
            }
        }

        private void pulsar(double T0, double[] p) {
            // Slot livre se houver, senão substitui o mais antigo.
            int livre = -1;
            for (int i = 0; i < pulsos.length; i++) if (pulsos[i] == null) { livre = i; break; }
            // When all four slots are full, the pulse with the earliest start is replaced; on a
            // tie the lowest index is replaced.
            if (livre < 0) { livre = 0; for (int i = 1; i < pulsos.length; i++) if (pulsos[i][0] < pulsos[livre][0]) livre = i; }
            pulsos[livre] = new double[]{T0, p[0], p[1], p[2]};
        }

        // Força radial 0..1, interpolada em `pt` ∈ [0,1] entre ticks.
        public double forca(double pt) {
            pt = clamp(pt, 0, 1);
            double T = (tick - 1) + pt;
            double s = nivelAnt + (nivel - nivelAnt) * pt;
            double pico = 0;
            for (var q : pulsos) {
                if (q == null) continue;
                double e = q[1] * pulso(T - q[0], q[2], q[3]);
                // Pulsos nascidos até o corte decaem a partir dele.
                if (q[0] <= corte && T > corte) e *= Math.exp(-(T - corte) * W_PULSO_CORTE);
                pico = Math.max(pico, e);
            }
            // O pulso mais forte preenche o que falta acima do nível sustentado.
            return clamp(s + pico * (1 - s), 0, 1);
        }

        // Há algo para mostrar (nível ou pulso vivo)?
        public boolean vivo() {
            if (nivel > 0 || nivelAnt > 0) return true;
            for (var q : pulsos) if (q != null) return true;
            return false;
        }

        public void reset() {
            tick = 0; nivelAnt = 0; nivel = 0; ultInicio = -1e9; corte = -1e9;
            tierAnt = 0; cortando = false; Arrays.fill(pulsos, null);
        }
    }

    // ===== Efeito-arranco ==============================================================
    // Empurrão disparado pelo HIPER (sobe até PICO, segura, decai), com um lobo negativo
    // antecipado no HIPER_PREPARO; no corte, o valor corrente decai por uma mola crítica.
    public static final class Arranco {
        public static final double PICO = 0.36;     // altura do empurrão
        public static final double ATAQUE = 3.2;    // tempo até o pico
        public static final double SEGURA = 1.0;    // tempo no pico
        public static final double SOLTURA = 7.5;   // escala da queda (1+u)·e^(−u)
        // Lobo antecipado disparado no HIPER_PREPARO.
        public static final double[] ANTECIPA = {-0.06, 2.5, 1.6}; // {amp, ataque, soltura}
        // Taxa da mola crítica que leva o valor a zero após o corte.
        public static final double W_CORTE = 0.45;
        private double t0 = Double.NaN, p0 = Double.NaN, c0 = Double.NaN; // gatilhos: hiper, hiper-preparo, corte
        private double cx, cv; // posição e velocidade no instante do corte
        // [x, v] do empurrão no instante s (v = derivada de x).
        private double[] empurrao(double s) {
            double x = 0, v = 0;
            if (!Double.isNaN(c0) && s > c0) { // decaimento pós-corte
                double tau = s - c0, b = cv + W_CORTE * cx, e = Math.exp(-W_CORTE * tau);
                x += (cx + b * tau) * e;
                v += (cv - W_CORTE * b * tau) * e;
            } else if (!Double.isNaN(c0)) x += cx;
            if (!Double.isNaN(t0)) {
                double tau = s - t0;
                // The polynomial is PICO·(1 − m³(1 + 3u)), whose slope in u is 12·PICO·u·m², so
                // 4.32 equals 12·0.36 and must change with PICO. It reaches PICO at u = 1 with
                // zero slope.
                if (tau > 0 && tau < ATAQUE) { double u = tau / ATAQUE, m = 1 - u; x += PICO * (1 - m * m * m * (1 + 3 * u)); v += 4.32 * u * m * m / ATAQUE; }
                else if (tau >= ATAQUE && tau < ATAQUE + SEGURA) x += PICO;
                else if (tau >= ATAQUE + SEGURA) { double u = (tau - ATAQUE - SEGURA) / SOLTURA, e = Math.exp(-u); x += PICO * (1 + u) * e; v += -PICO * u * e / SOLTURA; }
            }
            if (!Double.isNaN(p0)) { // lobo antecipado
                double tau = s - p0;
                x += ANTECIPA[0] * pulso(tau, ANTECIPA[1], ANTECIPA[2]);
                // Central difference. Near tau = 0 it straddles the point where pulso is cut to
                // zero.
                double h = 0.001; // derivada por diferença central
                v += ANTECIPA[0] * (pulso(tau + h, ANTECIPA[1], ANTECIPA[2]) - pulso(tau - h, ANTECIPA[1], ANTECIPA[2])) / (2 * h);
            }
            return new double[]{x, v};
        }
        public void reset() { c0 = p0 = t0 = Double.NaN; cv = 0; cx = 0; }
        // Um tick. `eventos`: ids vistos desde o tick anterior. `corte`: o aparelho cortou.
        public void tick(double T0, java.util.List<String> eventos, boolean corte) {
            if (corte) { // congela posição e velocidade atuais para a mola de saída
                // The velocity is limited so that b = cv + W_CORTE·cx has the sign of cx. The
                // decay (cx + bτ)e^(−W_CORTE·τ) then reaches zero without crossing it. A cut with
                // no live trigger changes nothing, so an earlier decay keeps running.
                if ((!Double.isNaN(t0) || !Double.isNaN(p0))) { double[] xv = empurrao(T0); cx = xv[0]; cv = cx >= 0 ? Math.max(xv[1], -W_CORTE * cx) : Math.min(xv[1], -W_CORTE * cx); c0 = T0; p0 = t0 = Double.NaN; }
                return;
            }
            if (eventos == null) return;
            for (var e : eventos) {
                // Both events in the same tick set both triggers.
                if ("HIPER_PREPARO".equals(e)) p0 = T0;
                if ("HIPER".equals(e)) t0 = T0;
            }
            // Poda por idade.
            if (!Double.isNaN(c0) && (T0 - c0) > 30) c0 = Double.NaN;
            // After ATAQUE + SEGURA + 14·SOLTURA = 109.2, the tail is 0.36·15e^(−14) ≈ 4.5e-6.
            if (!Double.isNaN(t0) && (T0 - t0) > (ATAQUE + SEGURA + 14 * SOLTURA)) t0 = Double.NaN;
            if (!Double.isNaN(p0) && (T0 - p0) > (ANTECIPA[1] + 14 * ANTECIPA[2])) p0 = Double.NaN;
        }
        // Valor do empurrão no instante T; 0 se T não for finito.
        public double valor(double T) {
            if (!Double.isFinite(T)) return 0;
            return empurrao(T)[0];
        }
        // Há empurrão perceptível no instante t?
        public boolean vivo(double t) {
            return Math.abs(valor(t)) > 1e-4;
        }
    }

    // ===== Barreira ====================================================================
    // Curvas do cone, do anel, da onda, da exposição e do prende; tau = tempo desde o gatilho.
    public static final class Barreira {
        private Barreira() {}

        // ── Cone ──
        public static final double CONE_FORMA = 1.6; // duração da formação
        public static final double CONE_SOLTA = 3.0;  // início do desvanecimento
        public static final double CONE_FIM = 10.0;   // fim do cone
        public static double coneForma(double s) {
            if (!(s > 0)) return 0;
            double u = clamp(s / CONE_FORMA, 0, 1), m = 1 - u;
            return 1 - m * m * m;
        }
        public static double coneAlfa(double s) { return s > 0 && !(s >= CONE_FIM) ? ss(0, 0.5, s) * (1 - ss(CONE_SOLTA, CONE_FIM, s)) : 0; }
        /**
         * Release starts at 1.8 (0.6·3), before the alpha fades.
         */
        public static double coneSolta(double s) { return s > 0 ? ss(CONE_SOLTA * 0.6, CONE_FIM, s) : 0; }

        // ── Anel, onda e exposição ──
        public static final double ANEL_VIDA = 12.0;  // duração do anel
        public static final double ONDA_VIDA = 7.0;   // duração da onda
        // Exposição: sobe até EXPO_ATAQUE, decai com EXPO_SOLTA e termina em EXPO_FIM.
        public static final double EXPO_ATAQUE = 0.3, EXPO_SOLTA = 0.75, EXPO_FIM = 5.0;
        public static double anelRaio(double s) {
            if (!(s > 0)) return 0;
            double u = clamp(s / ANEL_VIDA, 0, 1), m = 1 - u;
            return 1 - m * m * m * m;
        }
        public static double anelAlfa(double s) { return s > 0 && !(s >= ANEL_VIDA) ? ss(0, 0.6, s) * Math.pow(1 - s / ANEL_VIDA, 1.7) : 0; }
        public static double anelLarg(double s) { return 0.35 + 0.65 * clamp(s / ANEL_VIDA, 0, 1); }
        public static double ondaRaio(double s) {
            if (!(s > 0)) return 0;
            double u = clamp(s / ONDA_VIDA, 0, 1), m = 1 - u;
            // The radius grows from 0.04 to 1.19.
            return 0.04 + 1.15 * (1 - m * m * m);
        }
        public static double ondaForca(double s) { return s > 0 && !(s >= ONDA_VIDA) ? ss(0, 0.4, s) * Math.pow(1 - s / ONDA_VIDA, 1.5) : 0; }
        public static double exposicao(double s) {
            if (!(s > 0) || !(s < EXPO_FIM)) return 0;
            // cai equals 1 at EXPO_ATAQUE, so the curve is continuous.
            double sobe = ss(0, EXPO_ATAQUE, s), cai = s <= EXPO_ATAQUE ? 1 : Math.exp(-(s - EXPO_ATAQUE) / EXPO_SOLTA);
            return sobe * cai * (1 - ss(3, EXPO_FIM, s));
        }

        // ── Prende ──
        public static final double CARGA = 3.0;        // tempo de subida
        public static final double PRENDE_SOLTA = 2.0; // duração da soltura
        // Força do prende em tc desde o início; zera se `te` (tempo desde o fim) for finito e ≥ 0.
        public static double prende(double tc, double te) {
            if (!(tc >= 0)) return 0;
            // A NaN or negative te leaves the force active.
            if (Double.isFinite(te) && te >= 0) return 0;
            double sobe = ss(0, CARGA, tc);
            // The force holds full from CARGA to CARGA+1 (3 to 4) and reaches zero at 6.
            return tc <= CARGA + 1 ? sobe : sobe * (1 - ss(CARGA + 1, CARGA + 1 + PRENDE_SOLTA, tc));
        }
    }

    // ===== Atenção =====================================================================
    // Mantém o medidor em destaque por SEGURA ticks depois de cada mudança (evento, nível
    // ou deslocamento maior que PASSO), ou enquanto estiver fixado.
    public static final class Atencao {
        public static final int SEGURA = 50;      // ticks de destaque após a última mudança
        public static final double PASSO = 0.20;  // variação mínima do medidor que conta como mudança
        private int t;
        private int desde = -100000;              // tick da última mudança
        /**
         * MIN_VALUE makes the first tick count as a change.
         */
        private int nivelAnt = Integer.MIN_VALUE; // último nível visto
        private double ref = Double.NaN;          // valor do medidor na última mudança

        public void reset() { desde = -100000; nivelAnt = Integer.MIN_VALUE; ref = Double.NaN; }
        // Um tick. Retorna true se o medidor deve estar em destaque neste tick.
        public boolean tick(double portaIdx, int nivelCauFino, boolean eventoForcado, boolean travouFoco) {
            t++;
            boolean mudou = eventoForcado || nivelCauFino != nivelAnt;
            // ref moves only when a change is counted, so slow drift adds up. With ref 1.0, the
            // values 1.1 and 1.15 do not count, but 1.21 does. A non-finite portaIdx is ignored.
            if (Double.isFinite(portaIdx) && (!Double.isFinite(ref) || Math.abs(portaIdx - ref) > PASSO)) { mudou = true; ref = portaIdx; }
            if (mudou) desde = t;
            nivelAnt = nivelCauFino;
            // With SEGURA 50, the highlight lasts for t − desde from 0 to 49.
            return travouFoco || (t - desde) < SEGURA;
        }
    }

    // ===== Dicas =======================================================================
    // Escolhe a dica a exibir: uma por vez, com INTERVALO ticks entre dicas, cada id elegível
    // por ESPERA ticks seguidos, no máximo MAX_VEZES vistas e ainda não aprendida.
    public static final class Dicas {
        public static final int MAX_VEZES = 3, DURACAO = 120, ENTRA = 6, SAI = 12,
            ESPERA = 30, INTERVALO = 200;
        private final Map<String, Integer> segura = new HashMap<>();
        private String atual;
        /**
         * Starting at −INTERVALO lets a tip open on the first tick.
         */
        private int t, fim = -1, relogio, ultimoFim = -INTERVALO; // relogio global de ticks (intervalo entre dicas)

        // Um tick → a dica a abrir neste tick (ou null).
        // elegiveis: ids elegíveis agora. vistas: quantas vezes cada id já foi vista.
        // aprendeu: ids já aprendidos (ou null).
        public String tick(java.util.List<String> elegiveis, ToIntFunction<String> vistas,
                Set<String> aprendeu) {
            relogio++;
            if (atual != null) {
                t++;
                // A tip learned while it is shown ends once its fade-in has finished (at least
                // ENTRA ticks), then fades out over SAI ticks.
                if (fim < 0 && aprendeu != null && aprendeu.contains(atual)) fim = Math.max(t, ENTRA);
                int acaba = fim >= 0 ? fim + SAI : DURACAO;
                if (t >= acaba) {
                    atual = null;
                    fim = -1;
                    ultimoFim = relogio;
                }
            }
            // An id that drops out of the eligible list loses its count, so ESPERA has to be met
            // on consecutive ticks.
            segura.keySet().retainAll(elegiveis == null ? List.of() : elegiveis);
            if (elegiveis != null) for (var id : elegiveis) segura.merge(id, 1, Integer::sum);
            if (atual == null && relogio - ultimoFim >= INTERVALO && elegiveis != null) {
                for (var id : elegiveis) {
                    // já vista MAX_VEZES ou já aprendida: pula.
                    if (vistas.applyAsInt(id) < MAX_VEZES && (aprendeu == null || !aprendeu.contains(id))
                            && segura.getOrDefault(id, 0) >= ESPERA) {
                        atual = id;
                        t = 0;
                        fim = -1;
                        // Clearing the count makes the same id wait ESPERA ticks again.
                        segura.remove(id);
                        return id;
                    }
                }
            }
            return null;
        }

        public String atual() { return atual; }

        // Alfa da dica em T = t + pt, em [0,1].
        public double alfa(double pt) {
            if (atual == null) return 0;
            double T = t + clamp(pt, 0, 1), sai = fim >= 0 ? fim : DURACAO - SAI;
            // The result is the smaller of the fade-in and fade-out ramps. Example: sai = 108, so
            // T = 114 gives 0.5 and T = 120 gives 0.
            return clamp(Math.min(T / ENTRA, 1 - (T - sai) / SAI), 0, 1);
        }

        // Descarta a dica atual e a contagem de espera; o intervalo recomeça.
        public void largar() { if (atual != null) ultimoFim = relogio; atual = null; fim = -1; segura.clear(); }
    }
}
