package com.dragonminez.champions.armas.logica;

/**
 * Lógica por meio-tick: golpes. */
public final class ArmasLogica {

    /* ======================== MAGNETISMO (alvo travado) ======================== */

    static void magnetismo(Mundo mundo, Lutador a, Passo passo, double t0, double t1) {
        if (a.voando && !vooIma()) return;
        // Folga até o alvo: a do passo, mais o trecho extra da lâmina quando o alcance está escalado.
        double folga = folgaDe(a, passo)
                // arma 4: a folga cresce com o comprimento da rajada
                + (a.arma == 4 ? (a.comprimento - 1) * mundo.P.kiAlcancePorComp : 0.0);
        // With scaled reach, the gap grows by the base-to-tip planar length at contact times the
        // extra scale. A length of 2 at alcance 1.5 adds 1.
        if (a.alcance != 1.0 && tabDe(a, passo) != null) {
            lamina(tabDe(a, passo), passo.contato, mundo.B, 0);
            double base = Mat.hypot(mundo.B[3] - mundo.B[0], mundo.B[5] - mundo.B[2]);
            folga += base * (a.alcance - 1.0);
        }
        // The final blow (state 11) stays locked on finalAlvo; otherwise the nearest target in the
        // cone is taken.
        Lutador s = (a.estado == 11 && a.finalAlvo >= 0) ? mundo.lutador(a.finalAlvo) : alvoNaFrente(mundo, a, mundo.P.magnetCone, folga + mundo.P.magnetExtra);
        if (s == null && a.estado == 1) s = alvoDoFinal(mundo, a, passo, folga + mundo.P.magnetExtra);
        if (s == null) return;
        a.alvo = s.id;
        double desv = Mat.difAng(Mat.yawPara(a.x, a.z, s.x, s.z), a.yaw);
        // f is the share of the time left before contact that this step covers. With t0=0, t1=25
        // and contato=100, f=0.25 and the yaw closes 0.375 of the gap. The 1.0 floor avoids a zero
        // or negative divisor once contact is reached.
        double f = Math.min(1.0, (t1 - t0) / Math.max(1.0, passo.contato - t0));
        a.yaw += desv * Math.min(1.0, f * 1.5);
        double d = Mat.hypot(s.x - a.x, s.z - a.z);
        double dv = d - folga;
        // Stops within 0.03 of the desired gap, and when the target sits exactly on top, which
        // would divide by zero below.
        if (Math.abs(dv) < 0.03 || d < 1e-6) return;
        // The per-step cap scales magnetVelMax per 50 ms, so a 25 ms half-tick moves at most half
        // of it.
        double mx = mundo.P.magnetVelMax * (t1 - t0) / 50.0;
        // Closing in is damped by f. Backing off when too close uses 2·f, so it corrects faster.
        double mv = dv > 0 ? Math.min(dv * f, mx) : Math.max(dv * Math.min(1.0, f * 2.0), -mx);
        double ux = (s.x - a.x) / d, uz = (s.z - a.z) / d;
        a.x += ux * mv;
        a.z += uz * mv;
        if (!a.noChao && passo.tipo == 1) {
            // fora do chão num passo de tipo 1: o ímã também puxa na vertical e corta a queda.
            double dy = s.y - a.y;
            a.y += Mat.clamp(dy * Math.min(1.0, f * 1.5), -mx, mx);
            // Cancels the fall while pulled vertically.
            if (a.vy < 0) a.vy = 0;
        } else if (a.voando) {
            // voador: o ímã também o leva à altura do alvo.
            double dy = s.y - a.y;
            a.y += Mat.clamp(dy * Math.min(1.0, f * 1.5), -mx, mx);
        }
    }

    /* ======================== GOLPES (varrer) ======================== */

    /** Varre a lâmina de t0 a t1s em amostras e registra um acerto por alvo tocado, até
     *  passo.alvosMax. Cada amostra interpola o corpo entre a âncora (sx0/sz0/syaw0) e a
     *  pose atual.
     *
     *  CLEAVE: acumula a área do giro e, fechada a janela com algum alvo acertado, clivar()
     *  acerta mais lutadores dentro dessa área, até o teto. Cada acerto vai direto à fila
     *  ou, com atraso/compensação, a um registro atrasado.
     */
    static void varrer(Mundo mundo, Lutador a, Passo passo, double t0, double t1s, double duplo, int janela) {
        // Sample count for the span; samples run from s=0 to divs inclusive. A 25 ms span with
        // amostrasMeioTick=4 gives spacing 6.25, so divs=4 and 5 samples.
        int divs = (int) Math.max(1.0, Math.ceil((t1s - t0) / (25.0 / mundo.P.amostrasMeioTick)));
        double[] pose = mundo.A; double[] seg = mundo.R;
        // Hits are tracked as bits of a long, so fighter ids must stay in 0..63; Java masks the
        // shift count, so id 64 would alias id 0.
        int mortos = Long.bitCount(a.acertados);
        Tabela tab = tabDe(a, passo);
        // Cleave: fração recuperada ao clivar (0 ⇒ sem cleave).
        double cleaveF = fracaoCleave(mundo, a, passo);
        boolean cleave = cleaveF > 0;
        // Restarts the accumulator when the step or window changes, or when time went back, so
        // areas from different swings never mix.
        if (cleave && (a.cleaveP != passo || a.cleaveK != janela || t0 < a.cleaveT)) iniciarCleave(a, passo, janela);
        // pose do corpo na última amostra: pivô do clivar().
        double cxCon = a.x, czCon = a.z, yawCon = a.yaw;
        for (int s = 0; s <= divs; s++) {
            double t = t0 + (t1s - t0) * (s / (double) divs);
            lamina(tab, t, pose, 0);
            escalarLamina(pose, 0, fatorLamina(a, passo, t));
            // Interpola o corpo entre a âncora (peso 0) e a pose atual (peso 1) conforme t.
            double peso = (t - a.tAnt) / Math.max(1e-6, a.t - a.tAnt);
            if (peso < 0) peso = 0; else if (peso > 1) peso = 1;
            double curTx = a.x, curTz = a.z, curYaw = a.yaw;
            a.x = a.sx0 + (curTx - a.sx0) * peso;
            a.z = a.sz0 + (curTz - a.sz0) * peso;
            a.yaw = a.syaw0 + Mat.difAng(curYaw, a.syaw0) * peso;
            corpoParaMundo(a, pose[0], pose[1], pose[2], pose, 6);
            corpoParaMundo(a, pose[3], pose[4], pose[5], pose, 9);
            cxCon = a.x; czCon = a.z; yawCon = a.yaw;
            // Restores the real pose. The cone and target tests below use the current pose; only
            // the blade uses the interpolated one.
            a.x = curTx; a.z = curTz; a.yaw = curYaw;
            if (cleave) acumularCleave(a, cxCon, czCon, pose);     // pivô = corpo desta amostra
            for (Lutador d : mundo.lutadores) {
                if (d == a) continue;                              // não acerta a si mesmo
                if (d.ausente) continue;                           // fora do mundo
                if ((a.acertados & (1L << d.id)) != 0) continue;
                if (d.estado == 12 && a.estado != 11) continue;    // estado 12: só o golpe final o alcança
                if (a.estado == 11 && d.id != a.finalAlvo) continue;  // golpe final: 1 alvo só
                // This is reached only for a candidate that passed the filters above. The return
                // or break happens only if the hook still allows that target. break leaves just
                // this fighter loop, so sampling continues for the cleave area.
                if (mortos >= passo.alvosMax) {
                    // Teto do passo atingido: sem cleave encerra a varredura; com cleave segue
                    // amostrando só para acumular a área do giro.
                    if (!mundo.ganchos.podeAlvejar(mundo, a, d)) continue;
                    if (!cleave) return;
                    break;
                }
                // Dentro do cone do passo, ou colado (<= 0.8): testa a lâmina contra a cápsula do alvo.
                boolean ok = !(Math.abs(Mat.difAng(Mat.yawPara(a.x, a.z, d.x, d.z), a.yaw)) > passo.angulo / 2.0
                        && Mat.hypot(d.x - a.x, d.z - a.z) > 0.8);
                // Raio da cápsula pela largura do alvo.
                double raio = mundo.P.raioCapsula * d.largura;
                // segSeg's result is compared with raio², so it is a squared distance. It also
                // fills seg, and seg[1] is the contact position along the blade. MAX_VALUE forces
                // the fallback test.
                double dSeg = ok ? Mat.segSeg(pose[6], pose[7], pose[8], pose[9], pose[10],
                        pose[11], d.x, d.y + 0.15, d.z, d.x, d.y + d.altura - 0.2, d.z, seg) : Double.MAX_VALUE;
                if (dSeg > raio * raio) {
                    // Sem contato com o corpo: tenta as posições vistas do alvo (trios x, y, z; NaN encerra).
                    double[] h = mundo.ganchos.vistas(mundo, a, d);
                    if (h == null) continue;
                    int ii = 0; boolean achou = false;
                    // ii + 2 < length ensures a complete x, y, z triple is read.
                    while (ii + 2 < h.length && !Double.isNaN(h[ii])) {
                        double vx = h[ii], vy = h[ii + 1], vz = h[ii + 2];
                        boolean okV = !(Math.abs(Mat.difAng(Mat.yawPara(a.x, a.z, vx, vz), a.yaw)) > passo.angulo / 2.0
                                && Mat.hypot(vx - a.x, vz - a.z) > 0.8);
                        if (okV && Mat.segSeg(pose[6], pose[7], pose[8], pose[9], pose[10],
                                pose[11], vx, vy + 0.15, vz, vx, vy + d.altura - 0.2, vz, seg) <= raio * raio) {
                            achou = true;
                            break;
                        }
                        ii += 3;
                    }
                    if (!achou) continue;
                }
                if (!mundo.ganchos.podeAlvejar(mundo, a, d)) continue;   // o gancho decide quem pode ser alvo
                a.acertados |= (1L << d.id); mortos++;
                if (cleave) a.cleaveOk = true;                        // houve acerto: o cleave pode confirmar
                // Posição do contato ao longo da lâmina (0 = base, 1 = ponta).
                double uS = seg[1];
                // Resolution time: the end of this half-tick, shifted by duplo, plus the local
                // time scaled by speed. With agora=1000, duplo=0, t−tAnt=10 and vel=0.5, this
                // gives 1000+25+20=1045.
                double tr = mundo.agora + (25.0 - duplo) + Mat.round((t - a.tAnt) / Math.max(1e-6, passo.vel));
                // Compensação de latência do alvo (só sem atraso do passo).
                double compMs = (passo.atraso > 0) ? 0.0 : mundo.ganchos.compensacaoMs(d);
                Acerto r;
                if (passo.atraso > 0 || compMs > 0) { r = atrasadoLivre(mundo); if (r == null) continue; r.ativo = true; r.tResolve = tr + passo.atraso + compMs; r.defPre = passo.atraso > 0 ? classificarDefesa(mundo, d, a, passo, tr) : -1; r.pingComp = (passo.atraso <= 0); } // defesa já classificada só com atraso
                else {
                    if (mundo.acertosN >= mundo.acertos.length) continue;
                    r = mundo.acertos[mundo.acertosN++]; r.defPre = -1;   // sem defesa pré-classificada
                }
                r.a = a; r.d = d; r.passo = passo; r.u = uS; r.ponta = uS >= mundo.P.pontaFracao;
                r.janela = janela; r.projetil = false; r.cleave = 0;
                // Ponto do contato sobre a lâmina desta amostra.
                r.x = pose[6] + (pose[9] - pose[6]) * uS;
                r.y = pose[7] + (pose[10] - pose[7]) * uS;
                r.z = pose[8] + (pose[11] - pose[8]) * uS;
                r.t = tr;
                // Deslocamento da ponta nos últimos 12 ms (direção do golpe).
                lamina(tab, Math.max(0, t - 12), mundo.B, 0);
                corpoParaMundo(a, mundo.B[3], mundo.B[4], mundo.B[5], mundo.B, 9);
                r.dx = pose[9] - mundo.B[9];
                r.dy = pose[10] - mundo.B[10];
                r.dz = pose[11] - mundo.B[11];
            }
        }
        // CLEAVE: confirma só se acertou alguém e a janela ativa já terminou.
        if (cleave) {
            a.cleaveT = t1s;
            // ativos holds [start, end] pairs per window. The cleave is confirmed only once t1s
            // reaches this window's end.
            if (a.cleaveOk && t1s >= passo.ativos[2 * janela + 1]) clivar(mundo, a, passo, cleaveF, t1s, duplo, janela, tab, cxCon, czCon, yawCon, mortos);
        }
    }

    /** Fração do cleave deste passo (0 ⇒ sem cleave): a cleaveFracao do passo ou, se ausente,
     *  a do config (cleaveFracaoPesado para passo AMPLO); no máximo 1. Sem cleave para NPC,
     *  golpe final, em cena ou com cleave desligado. */
    static double fracaoCleave(Mundo mundo, Lutador a, Passo passo) {
        if (mundo.P.cleave <= 0 || a.npc || a.estado == 11 || a.cena != null || passo == null) return 0;
        double f = !Double.isNaN(passo.cleaveFracao) ? passo.cleaveFracao
                : (passoAmplo(a, passo) ? mundo.P.cleaveFracaoPesado : mundo.P.cleaveFracao);
        // Caps the fraction at 1. Zero, negative or NaN values all yield 0, meaning no cleave.
        return f > 0 ? Math.min(1.0, f) : 0;
    }

    /** Passo AMPLO: arco de 180°+, parada 2+, tipo 3, onda ou carga nível 3+. */
    static boolean passoAmplo(Lutador a, Passo passo) {
        return passo.angulo >= 180 || passo.parada >= 2 || passo.tipo == 3 || passo.ondaRaio > 0 || a.cargaNivel >= 3;
    }

    /** Teto de alvos = o MAIOR entre o alvosMax do passo e o teto do cleave (amplo ou não). */
    static int tetoCleave(Mundo mundo, Lutador a, Passo passo) {
        // The config ceiling is truncated to int. The step's own alvosMax is never lowered.
        return Math.max(passo.alvosMax, (int) (passoAmplo(a, passo) ? mundo.P.cleaveAlvosAmplo : mundo.P.cleaveAlvos));
    }

    /** Abre (início do swing) o acumulador de cleave DESTE golpe. */
    static void iniciarCleave(Lutador a, Passo passo, int janela) {
        a.cleaveP = passo; a.cleaveK = janela;
        // cleaveMin 1 above cleaveMax -1 marks an empty arc, and the inverted Y band does the same
        // for height. clivar() gives up while the arc is empty.
        a.cleaveT = -1; a.cleaveOk = false; a.cleaveUlt = Double.NaN;
        a.cleaveMin = 1; a.cleaveMax = -1; a.cleaveRaio = 0;
        a.cleaveY0 = Double.MAX_VALUE; a.cleaveY1 = -Double.MAX_VALUE;
    }

    /** Acumula a amostra (pivô = corpo dela): alcance da ponta + faixa vertical da lâmina.
     *  O arco angular segue o ângulo da ponta em torno do pivô, desenrolado pra cruzar o ±180°. */
    static void acumularCleave(Lutador a, double pAx, double pAz, double[] pose) {
        double r = Mat.hypot(pose[9] - pAx, pose[11] - pAz);
        a.cleaveRaio = Math.max(a.cleaveRaio, r);
        double y0 = Math.min(pose[7], pose[10]), y1 = Math.max(pose[7], pose[10]);
        a.cleaveY0 = Math.min(a.cleaveY0, y0);
        a.cleaveY1 = Math.max(a.cleaveY1, y1);
        // Reach and height count even when the tip is near the pivot, but the angle is too
        // unstable there to widen the arc.
        if (r < 0.35) return;
        double ang = Mat.yawPara(pAx, pAz, pose[9], pose[11]);
        // Unwraps the tip angle so the arc can cross ±180°. With a previous value of 170 and a new
        // reading of -170, the step is 20 and cont becomes 190.
        double cont = Double.isNaN(a.cleaveUlt) ? ang : a.cleaveUlt + Mat.difAng(ang, a.cleaveUlt);
        if (Double.isNaN(a.cleaveUlt) || a.cleaveMax < a.cleaveMin) {
            a.cleaveMin = cont; a.cleaveMax = cont;
        } else {
            a.cleaveMin = Math.min(a.cleaveMin, cont);
            a.cleaveMax = Math.max(a.cleaveMax, cont);
        }
        a.cleaveUlt = cont;
    }

    /**
     * Confirma o CLEAVE do swing: até o teto, acerta o lutador mais próximo do pivô que ainda
     * não foi acertado e está dentro do alcance acumulado (+ cleaveAlcance + corpo dele), da
     * faixa vertical do golpe, do cone do passo e do arco varrido (alargado por cleaveArco e
     * pela largura do alvo; giro completo dispensa o arco). Jogadores só com cleaveJogadores > 0.
     * O ponto do acerto fica na borda do corpo do alvo, do lado do pivô.
     */
    static int clivar(Mundo mundo, Lutador a, Passo passo, double fracao, double t1s, double duplo,
                      int janela, Tabela tab, double pAx, double pAz, double yawCon, int mortos) {
        int tetoCleave = tetoCleave(mundo, a, passo);
        // No cleave when the ceiling is already reached or no arc was accumulated.
        if (mortos >= tetoCleave || a.cleaveMax < a.cleaveMin) return mortos;
        // Centro e meia-largura do arco varrido (ângulos desenrolados).
        double arcoC = (a.cleaveMax + a.cleaveMin) / 2.0;
        double metArc = (a.cleaveMax - a.cleaveMin) / 2.0;
        double tola = !Double.isNaN(passo.cleaveArco) ? passo.cleaveArco : mundo.P.cleaveArco;
        // Full turn: for example, metArc 160 with tola 20 gives 320+40=360, so the arc test is
        // dropped.
        boolean cinturao = metArc * 2 + tola * 2 >= 360.0;     // giro completo: sem restrição de arco
        double[] pose = mundo.A;
        // Each pass takes the nearest eligible fighter. Its bit is set below, so the loop ends on
        // the ceiling, when no candidate is left, or when a record is unavailable.
        while (mortos < tetoCleave) {
            Lutador melhor = null; double mDist = Double.MAX_VALUE;
            for (Lutador d : mundo.lutadores) {
                if (d == a || d.ausente) continue;
                if ((a.acertados & (1L << d.id)) != 0) continue;
                if (d.estado == 12) continue;
                if (d.cena != null) continue;
                if (!d.npc && mundo.P.cleaveJogadores <= 0) continue; // jogadores só com cleaveJogadores > 0
                double dist = Mat.hypot(d.x - pAx, d.z - pAz);
                double rc = mundo.P.raioCorpo * d.largura;
                // Only the nearest matters, so farther fighters are skipped before the costlier
                // tests.
                if (dist >= mDist) continue;
                if (dist > a.cleaveRaio + mundo.P.cleaveAlcance + rc) continue;
                if (d.y + d.altura < a.cleaveY0 - 0.35 || d.y > a.cleaveY1 + 0.35) continue;
                double ang = Mat.yawPara(pAx, pAz, d.x, d.z);
                // Fora do cone do passo e não colado: fica de fora.
                if (Math.abs(Mat.difAng(ang, yawCon)) > passo.angulo / 2.0 && dist > 0.8) continue;
                // Fora do arco varrido, alargado pela folga angular da hitbox do alvo.
                if (!cinturao && dist > 0.8 && Math.abs(Mat.difAng(ang, arcoC)) > metArc + tola
                        + Math.toDegrees(Math.atan2(rc, dist))) continue;
                if (!mundo.ganchos.podeAlvejar(mundo, a, d)) continue;
                if (!mundo.ganchos.podeClivar(mundo, a, d)) continue;
                melhor = d; mDist = dist;
            }
            if (melhor == null) break;
            double dx = melhor.x - pAx, dz = melhor.z - pAz, dist = Mat.hypot(dx, dz);
            double rc = mundo.P.raioCorpo * melhor.largura;            // raio do corpo do alvo
            // Same time formula as varrer(), evaluated at the end of the swing.
            double tr = mundo.agora + (25.0 - duplo) + Mat.round((t1s - a.tAnt) / Math.max(1e-6, passo.vel)); // == varrer
            double compMs = (passo.atraso > 0) ? 0.0 : mundo.ganchos.compensacaoMs(melhor);
            Acerto r;
            if (passo.atraso > 0 || compMs > 0) { r = atrasadoLivre(mundo); if (r == null) return mortos; r.ativo = true; r.tResolve = tr + passo.atraso + compMs; r.defPre = passo.atraso > 0 ? classificarDefesa(mundo, melhor, a, passo, tr) : -1; r.pingComp = (passo.atraso <= 0); } // defesa já classificada só com atraso
            else {
                if (mundo.acertosN >= mundo.acertos.length) return mortos;
                r = mundo.acertos[mundo.acertosN++]; r.defPre = -1;  // sem defesa pré-classificada
            }
            a.acertados |= (1L << melhor.id); mortos++;   // 1 registro por alvo neste swing
            r.a = a; r.d = melhor; r.passo = passo; r.u = 0.5; r.ponta = false; r.janela = janela;
            r.projetil = false; r.cleave = fracao;
            // Ponto de impacto na borda do corpo do alvo, do lado do pivô, na altura da ponta.
            double ux = dist > 1e-6 ? dx / dist : 0.0;
            double uz = dist > 1e-6 ? dz / dist : 0.0;
            r.x = melhor.x - ux * rc;
            r.z = melhor.z - uz * rc;
            // Clamps the tip height into the target's body band. The 0.5 floor keeps the upper
            // bound above the lower one for short bodies.
            r.y = Mat.clamp(pose[10], melhor.y + 0.3, melhor.y + Math.max(0.5, melhor.altura - 0.2));
            r.t = tr;
            // Deslocamento da ponta nos últimos 12 ms (direção do golpe).
            lamina(tab, Math.max(0, t1s - 12), mundo.B, 0);
            corpoParaMundo(a, mundo.B[3], mundo.B[4], mundo.B[5], mundo.B, 9);
            r.dx = pose[9] - mundo.B[9];
            r.dy = pose[10] - mundo.B[10];
            r.dz = pose[11] - mundo.B[11];
        }
        return mortos;
    }

    static Acerto atrasadoLivre(Mundo m) {
        // Primeiro registro atrasado livre, ou null se todos estão em uso.
        for (Acerto r : m.atrasados) if (!r.ativo) return r;
        return null;
    }

    static void resolverAtrasados(Mundo mundo) {
        // Move os acertos atrasados vencidos (até o fim deste meio-tick) para a fila de acertos.
        for (Acerto r : mundo.atrasados) {
            if (!r.ativo) continue;
            // Due means resolving no later than the end of this half-tick.
            if (r.tResolve > mundo.agora + 25.0) continue;
            r.ativo = false;
            // The record is released even when the queue is full, so that hit is dropped.
            if (mundo.acertosN >= mundo.acertos.length) continue;
            Acerto b = mundo.acertos[mundo.acertosN++];
            b.a = r.a; b.d = r.d; b.passo = r.passo; b.u = r.u; b.ponta = r.ponta; b.janela = r.janela;
            b.projetil = false;
            if (r.pingComp) { b.x = r.x; b.y = r.y; b.z = r.z; }   // compensado: ponto do contato original
            else { b.x = r.d.x; b.y = r.d.y + 1.1; b.z = r.d.z; }  // senão: corpo do alvo agora
            // Clears pingComp and cleave so the next reuse of this record starts without them.
            b.t = r.t; b.dx = r.dx; b.dy = r.dy; b.dz = r.dz; b.defPre = r.defPre; b.cleave = r.cleave; r.pingComp = false; r.cleave = 0;
        }
    }

    /* ======================== PREVISÃO ======================== */

    /**
     * PREVÊ quando o golpe atual de `a` tocará `d`: varre as janelas ativas restantes do passo
     * em amostras, testando a lâmina contra a cápsula do alvo na posição atual (mesmo teste do
     * varrer()), e devolve mundo.agora + o tempo até o PRIMEIRO contato (considerando a carga
     * de Segurar) + o atraso do passo.
     * -1 ⇒ não pode alvejar, não está atacando ou o golpe não o toca.
     */
    public static double preverAcerto(Mundo mundo, Lutador a, Lutador d) {
        if (!mundo.ganchos.podeAlvejar(mundo, a, d)) return -1;   // o gancho decide quem pode ser alvo
        // Only attacking states 1 and 11 with a blade table can be predicted.
        if ((a.estado != 1 && a.estado != 11) || a.passo == null || tabDe(a, a.passo) == null) return -1;
        Passo ps = a.passo;
        Tabela tb = tabDe(a, ps);
        double[] pose = mundo.C; double[] seg = mundo.R;
        double rc = mundo.P.raioCapsula * d.largura;
        double rc2 = rc * rc;
        double velM = ps.vel * a.velMult;                       // mesma escala do varrer/tick
        // Charging: a hold point exists and the clock has not yet reached segurarAte.
        boolean carregando = a.segurarAte >= 0 && ps.segurar >= 0 && a.relogio < a.segurarAte;
        for (int j = 0; j < ps.nJan; j++) {
            double inIni = ps.ativos[2 * j], inFim = ps.ativos[2 * j + 1];
            if (inFim < a.t) continue;                            // janela já passou
            // Uses a fixed 25/amostrasMeioTick step from the later of the window start and the
            // current time.
            for (double t = Math.max(inIni, a.t); t <= inFim; t += 25.0 / mundo.P.amostrasMeioTick) {
                lamina(tb, t, pose, 0);
                escalarLamina(pose, 0, fatorLamina(a, ps, t));
                corpoParaMundo(a, pose[0], pose[1], pose[2], pose, 6);
                corpoParaMundo(a, pose[3], pose[4], pose[5], pose, 9);
                // a lâmina desta amostra toca o alvo? (mesmo teste do varrer real)
                double dSeg = Mat.segSeg(pose[6], pose[7], pose[8], pose[9], pose[10], pose[11],
                        d.x, d.y + 0.15, d.z, d.x, d.y + d.altura - 0.2, d.z, seg);
                // Written as !(<=) so a NaN distance also counts as no contact.
                if (!(dSeg <= rc2)) continue;
                // tempo até o contato: direto ou depois da carga de Segurar.
                double deltatt;
                if (carregando && t > ps.segurar) {
                    double fatorE = velM;
                    // The wait covers the longer of the time to reach the hold point and the hold
                    // remaining, plus the rest after it. With segurar=100, a.t=60, velM=2, a hold
                    // remaining of 50 and t=140, this gives max(20,50)+20=70.
                    deltatt = Math.max(Math.max(0, (ps.segurar - a.t) / fatorE), a.segurarAte - a.relogio)
                            + (t - ps.segurar) / fatorE;
                } else {
                    deltatt = (t - a.t) / velM;
                }
                return mundo.agora + Mat.round(deltatt) + ps.atraso;
            }
        }
        return -1;
    }
}
