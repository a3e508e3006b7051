package com.dragonminez.champions.armas.logica;

public final class ArmasLogica {

    private static final double DEG_PARA_RAD = Math.PI / 180.0;

    static void avancarCarga(Mundo mundo, Lutador lutador, double dt) {
        if (lutador.preIai) {
            // Clamped at preIaiAte. The early return skips the normal charge logic during this
            // phase.
            lutador.preIaiT = Math.min(lutador.preIaiAte,
                    lutador.preIaiT + dt * mundo.P.iaiEmbainhaVel * lutador.preIaiVel);
            lutador.vis.t = lutador.preIaiT;
            lutador.cargaMs += dt;
            if (lutador.preIaiT >= lutador.preIaiAte) {
                lutador.preIai = false;
                tocar(lutador, lutador.passo.clipe, 0.0, 1.0, 0.0);
            } else if (!lutador.segurandoAtaque) {
                lutador.preIai = false;
                soltarCarga(mundo, lutador);
            }
            return;
        }
        Passo passo = lutador.passo;
        // Hold point falls back from carga0 to segurar to 0. c1 never drops below c0 and equals c0
        // when carga0 is unset.
        double c0 = passo.carga0 >= 0.0 ? passo.carga0 : passo.segurar >= 0.0 ? passo.segurar : 0.0;
        double c1 = passo.carga0 >= 0.0 ? Math.max(passo.carga1, c0) : c0;
        lutador.cargaMs += dt;
        // Time runs in real time up to c0, then follows the charge fraction across c0..c1 and
        // never moves back. Example: c0 200, c1 400, cargaCheiaMs 1000 and cargaMs 500 give 300.
        lutador.t = lutador.t < c0 ? Math.min(c0, lutador.t + dt)
                : Math.max(lutador.t, c0 + (c1 - c0) * Math.min(1.0, lutador.cargaMs / mundo.P.cargaCheiaMs));
        lutador.vis.t = lutador.t;
        lutador.vis.segurando = lutador.t >= c0;
        if (!lutador.cargaCheia && lutador.cargaMs >= mundo.P.cargaCheiaMs) {
            lutador.cargaCheia = true;
            emitir(mundo, 12, lutador.id, -1, lutador.x, lutador.y + 1.0, lutador.z, 0, 0.0, passo);
        }
        lutador.vis.brilho = Math.min(1.0, lutador.cargaMs / mundo.P.cargaCheiaMs);
        if (lutador.cargaMs >= mundo.P.cargaMaxMs || !lutador.segurandoAtaque) soltarCarga(mundo, lutador);
    }

    static void fimDeEstado(Mundo mundo, Lutador lutador) {
        int e = lutador.estado;
        if (e == 9) {
            lutador.postura = 0.0;
            // Ticks are converted at 50 each.
            lutador.protecaoAte = mundo.agora + mundo.P.quebraProtecaoTicks * 50.0;
        }
        // An airborne thrown fighter extends the state 50 at a time until landing.
        if (e == 8 && lutador.lancado && !lutador.noChao && !lutador.voando) {
            lutador.durEstado += 50.0;
            return;
        }
        // levantando makes the get-up extension happen once. The next expiry falls through to
        // guard.
        if (e == 8 && lutador.noChao && (lutador.reacao == 5 || lutador.reacao == 6) && !lutador.levantando) {
            lutador.levantando = true;
            lutador.durEstado += mundo.P.levantaMs;
            tocar(lutador, "combat.rea_levanta", 0.0, 1.0, 80.0);
            return;
        }
        lutador.lancado = false;
        lutador.levantando = false;
        lutador.apanhandoNoAr = false;
        entrarGuarda(mundo, lutador);
    }

    static void avancarGolpe(Mundo mundo, Lutador lutador, double dt) {
        Passo passo = lutador.passo;
        Estilo estilo = estiloDe(mundo, lutador);
        double tAntigo = lutador.t;
        double tNovo = tAntigo + dt * passo.vel * lutador.velMult;
        // Cleared every tick, so the ritmo0 event below is skipped only on a tick that actually
        // hurried.
        lutador.pressa = false;
        // When command 1 is buffered early, playback past max runs at the iaiPressaVel multiplier
        // and stops at ritmo0. Example: tAntigo 100, max 120, dt 50, effective speed 1, multiplier
        // 3 gives 120 + 30 × 3 = 210, capped at ritmo0.
        if (ritmoSegura(passo) && lutador.estado == 1 && lutador.bufCmd == 1 && lutador.bufCedo
                && tAntigo < passo.ritmo0) {
            double max = Math.max(passo.ativo1, passo.contatoFinal + mundo.P.iaiPressaApos);
            double velEfetiva = passo.vel * lutador.velMult;
            if (tNovo > max) {
                double maxBase = Math.max(tAntigo, max);
                tNovo = Math.min(passo.ritmo0, maxBase
                        + (dt - (maxBase - tAntigo) / velEfetiva) * velEfetiva * mundo.P.iaiPressaVel);
                lutador.pressa = true;
            }
        }
        if (lutador.segurarAte >= 0.0 && passo.segurar >= 0.0 && tNovo >= passo.segurar) {
            if (lutador.relogio < lutador.segurarAte) {
                // Math.max keeps time from moving back while the step waits at segurar until
                // segurarAte.
                tNovo = Math.max(tAntigo, passo.segurar);
                lutador.vis.segurando = true;
            } else {
                // Setting -1 ends the hold for the rest of this step.
                lutador.segurarAte = -1.0;
                lutador.vis.segurando = false;
                lutador.vis.aviso = 0;
            }
        }
        if (estilo.mec == 1 && passo.carga0 >= 0.0 && estilo.carga != null && lutador.estado == 1) {
            // Charge starts at most once per step, because cargaFeita blocks a restart, and only
            // while time is inside carga0..max(carga1, carga0).
            if (!lutador.carregando && !lutador.cargaFeita && lutador.segurandoAtaque
                    && tNovo >= passo.carga0 && tAntigo <= Math.max(passo.carga1, passo.carga0)) {
                lutador.carregando = true;
                lutador.cargaMs = 0.0;
                lutador.cargaNivel = 0;
                if (lutador.bufCmd == 1) lutador.bufCmd = 0;
                emitir(mundo, 11, lutador.id, -1, lutador.x, lutador.y + 1.0, lutador.z, 0, 0.0, passo);
            }
            if (lutador.carregando) {
                if (lutador.segurandoAtaque && lutador.cargaMs < mundo.P.cargaMaxPesadaMs) {
                    lutador.cargaMs += dt;
                    double[] niv = estilo.carga.niveisMs;
                    // niveisMs needs at least three ascending thresholds. The level only rises.
                    int nivel = lutador.cargaMs >= niv[2] ? 3 : lutador.cargaMs >= niv[1] ? 2
                            : lutador.cargaMs >= niv[0] ? 1 : 0;
                    if (nivel > lutador.cargaNivel) aplicarNivel(mundo, lutador, estilo, nivel);
                    double min = Math.min(1.0, lutador.cargaMs / niv[2]);
                    tNovo = Math.max(tAntigo, passo.carga0 + (Math.max(passo.carga1, passo.carga0) - passo.carga0) * min);
                    lutador.vis.segurando = true;
                    lutador.vis.tremor = min;
                } else {
                    lutador.carregando = false;
                    lutador.cargaFeita = true;
                    lutador.vis.segurando = false;
                    lutador.vis.tremor = 0.0;
                }
            }
        }
        // Saves the pose at the start of the tick, before any movement in this step.
        lutador.tAnt = tAntigo;
        lutador.t = tNovo;
        lutador.vis.t = tNovo;
        lutador.fase = faseDe(passo, tNovo);
        lutador.sx0 = lutador.x;
        lutador.sz0 = lutador.z;
        lutador.syaw0 = lutador.yaw;
        avancoDoPasso(mundo, lutador, passo, tAntigo, tNovo);
        orbitaDoPasso(mundo, lutador, passo, tAntigo, tNovo);
        if (tAntigo < passo.contato && passo.orbGraus == 0.0) {
            // If time is held still, the end is pushed to tAntigo + dt so magnetism still gets a
            // nonzero span.
            magnetismo(mundo, lutador, passo, tAntigo, tNovo > tAntigo ? tNovo : tAntigo + dt);
        }
        Tabela tab = tabDe(lutador, passo);
        if (tab != null) {
            for (int i = 0; i < passo.nJan; i++) {
                // ativos holds one (start, end) pair per window.
                double ini = passo.ativos[2 * i];
                double fim = passo.ativos[2 * i + 1];
                if (tNovo < ini || tAntigo > fim) continue;
                if (i != lutador.janela) {
                    lutador.janela = i;
                    // Hit mask resets per window, so a target can be hit again in each window.
                    // Java masks long shift counts to 6 bits, so ids 0 and 64 would share a bit.
                    lutador.acertados = 0L;
                }
                // The sweep covers only the overlap of this tick with the window.
                varrer(mundo, lutador, passo, Math.max(tAntigo, ini), Math.min(tNovo, fim), dt, i);
                // Forces the final hit if this tick steps past the window's end.
                if (lutador.estado == 11 && tAntigo <= fim && tNovo > fim) {
                    forcarAcertoFinal(mundo, lutador, passo, i);
                }
            }
        }
        // Event time falls back from impacto to ondaT to contato. ondaFeita limits it to once per
        // step.
        double ondaAt = passo.impacto >= 0.0 ? passo.impacto : passo.ondaT >= 0.0 ? passo.ondaT : passo.contato;
        if (!lutador.ondaFeita && tAntigo <= ondaAt && tNovo >= ondaAt
                && (passo.ondaRaio > 0.0 || (lutador.cargaNivel >= 3 && estilo.carga != null))) {
            lutador.ondaFeita = true;
            onda(mundo, lutador, passo, Math.max(passo.ondaRaio,
                    lutador.cargaNivel >= 3 && estilo.carga != null ? estilo.carga.ondaNivel3 : 0.0));
        }
        if (passo.impacto >= 0.0 && tAntigo < passo.impacto && tNovo >= passo.impacto && tab != null) {
            lamina(tab, passo.impacto, mundo.C, 0);
            // lamina writes from index 0. Elements 3..5 go to corpoParaMundo, whose result is read
            // from 6..8.
            corpoParaMundo(lutador, mundo.C[3], mundo.C[4], mundo.C[5], mundo.C, 6);
            emitir(mundo, 48, lutador.id, -1, mundo.C[6], Math.max(lutador.y, mundo.C[7]),
                    mundo.C[8], 0, lutador.cargaNivel, passo);
        }
        if (passo.arcoAte >= 0.0 && tab != null) {
            // Crossing arcoDe restarts sampling. Sampling then adds one point per tick, at most
            // 32, so arcoPts needs 96 slots.
            if (tAntigo <= passo.arcoDe && tNovo >= passo.arcoDe) lutador.arcoN = 0;
            if (lutador.arcoN >= 0 && tNovo >= passo.arcoDe && tAntigo <= passo.arcoAte && lutador.arcoN < 32) {
                double t = Math.min(tNovo, passo.arcoAte);
                lamina(tab, t, mundo.C, 0);
                escalarLamina(mundo.C, 0, fatorLamina(lutador, passo, t));
                corpoParaMundo(lutador, mundo.C[3], mundo.C[4], mundo.C[5], mundo.C, 6);
                lutador.arcoPts[lutador.arcoN * 3] = mundo.C[6];
                lutador.arcoPts[lutador.arcoN * 3 + 1] = mundo.C[7];
                lutador.arcoPts[lutador.arcoN * 3 + 2] = mundo.C[8];
                lutador.arcoN++;
            }
            if (tAntigo < passo.arcoAte && tNovo >= passo.arcoAte) {
                ativarArco(mundo, lutador, passo);
                emitir(mundo, 49, lutador.id, -1, lutador.x, lutador.y + 1.0, lutador.z, 0, passo.arcoVida, passo);
            }
        }
        if (passo.proj != null && !lutador.projFeito && tAntigo <= passo.contato && tNovo >= passo.contato) {
            lutador.projFeito = true;
            lancarProjetil(mundo, lutador, passo.proj, passo);
        }
        if (passo.lanca && passo.salto && passo.salto0 >= 0.0 && tAntigo < passo.salto0 && tNovo >= passo.salto0
                && lutador.ent.espaco && lutador.noChao) lutador.saltoPendente = true;
        if (passo.tipo == 2 && passo.atravessa && passo.avDist > 0.0 && tNovo >= passo.avAte) virarParaAlvo(mundo, lutador, dt);
        if (passo.ritmo0 >= 0.0 && !lutador.estaloFeito && tNovo >= passo.ritmo0 && !lutador.tropeco && !lutador.pressa) {
            lutador.estaloFeito = true;
            emitir(mundo, 27, lutador.id, -1, lutador.x, lutador.y + 1.0, lutador.z, 0, lutador.ritmoNivel, passo);
        }
        lutador.vis.brilho = (passo.brilho0 >= 0.0 && tNovo >= passo.brilho0 && tNovo <= passo.brilho1) ? 1.0
                : lutador.carregando ? lutador.cargaNivel / 3.0 : 0.0;
        // Movement input ends the step after libera, but only when nothing is buffered and no jump
        // is pending.
        if (lutador.estado == 1 && !passo.ehCima && !lutador.carregando
                && tNovo >= passo.libera && (lutador.ent.frente != 0.0 || lutador.ent.lado != 0.0)
                && lutador.bufCmd == 0 && !lutador.saltoPendente) {
            fimDoGolpe(mundo, lutador); return;
        }
        if (lutador.estado == 1 && !lutador.carregando && passo.tipo == 0 && lutador.segurandoAtaque
                && tNovo >= Math.min(passo.proximo, passo.contatoFinal + 50.0)
                && lutador.relogio - lutador.tAtaqueApertou >= mundo.P.seguraFormeMs
                && (estilo.mec != 2 || !(passo.ritmo0 >= 0.0) || !(tNovo < passo.contatoFinal))) {
            comecarCarga(mundo, lutador); return;
        }
        if (lutador.estado == 1 && !lutador.carregando && lutador.ataqueAdiado && lutador.segurandoAtaque
                && passo.tipo != 0 && lutador.relogio - lutador.tAtaqueApertou >= mundo.P.seguraFormeMs
                && podeExecutar(mundo, lutador, 1) == 1) {
            comecarCarga(mundo, lutador); return;
        }
        // In a finisher, emenda cuts each link short except the last one.
        if (lutador.estado == 11 && passo.emenda >= 0.0 && tNovo >= passo.emenda
                && lutador.finalPasso < estiloDe(mundo, lutador).fin.size() - 1) { fimDoGolpe(mundo, lutador); return; }
        if (tNovo >= passo.duracao) fimDoGolpe(mundo, lutador);
    }

    static void forcarAcertoFinal(Mundo mundo, Lutador atacante, Passo passo, int janela) {
        // Returns if there is no final target, it was already hit in this window, or the acertos
        // pool is full. Entries are reused from the preallocated array.
        if (atacante.finalAlvo < 0 || (atacante.acertados & (1L << atacante.finalAlvo)) != 0L
                || mundo.acertosN >= mundo.acertos.length) return;
        Lutador alvo = mundo.lutador(atacante.finalAlvo);
        if (alvo == null || !mundo.ganchos.podeAlvejar(mundo, atacante, alvo)) return;
        Acerto acerto = mundo.acertos[mundo.acertosN++];
        atacante.acertados |= 1L << alvo.id;
        acerto.a = atacante;
        acerto.d = alvo;
        acerto.passo = passo;
        acerto.u = 1.0;
        acerto.ponta = true;
        acerto.x = alvo.x;
        acerto.y = alvo.y + 1.1;
        acerto.z = alvo.z;
        acerto.t = mundo.agora;
        acerto.janela = janela;
        acerto.defPre = -1;
        acerto.projetil = false;
        acerto.dx = -Mat.sin(atacante.yaw * DEG_PARA_RAD + 1.2);
        acerto.dy = -0.3;
        acerto.dz = Mat.cos(atacante.yaw * DEG_PARA_RAD + 1.2);
    }

    static void fimDoGolpe(Mundo mundo, Lutador lutador) {
        Passo passo = lutador.passo;
        lutador.fimClipe = lutador.relogio;
        lutador.comboFim = lutador.relogio + mundo.P.comboGracaMs;
        // A finisher advances to its next link instead of returning to guard.
        if (lutador.estado == 11) {
            lutador.finalPasso++;
            proximoFinal(mundo, lutador);
            return;
        }
        if (passo != null && passo.tipo == 1 && lutador.noChao) lutador.arIdx = 0;
        entrarGuarda(mundo, lutador);
    }

    static double escalaDaPassagem(Mundo mundo, Lutador lutador, Passo passo) {
        Lutador lutador1 = alvoNaFrente(mundo, lutador, 120.0,
                passo.avDist * 1.6 + folgaDe(lutador, passo) + 1.0);
        if (lutador1 == null) return 1.0;
        double curva = Mat.curva(passo.avCurva,
                Mat.clamp((passo.contato - passo.avDe) / Math.max(1.0, passo.avAte - passo.avDe), 0.0, 1.0));
        // Too little travel before contact would make the ratio blow up.
        if (curva <= 0.05) return 1.0;
        // Ratio of the remaining gap to the distance covered by contact time, clamped to
        // 0.35..1.6. Example: gap 3, avDist 4, curve 0.5 gives 1.5. The search range matches the
        // 1.6 upper bound.
        return Mat.clamp((Mat.hypot(lutador1.x - lutador.x, lutador1.z - lutador.z) - folgaDe(lutador, passo))
                / (passo.avDist * curva), 0.35, 1.6);
    }

    static void avancoDoPasso(Mundo mundo, Lutador lutador, Passo passo, double tIni, double tFim) {
        if (lutador.voando || passo.avDist == 0.0 || tFim <= passo.avDe || tIni >= passo.avAte) return;
        // Using at least 1 keeps a zero-length range from dividing by zero.
        double span = Math.max(1.0, passo.avAte - passo.avDe);
        double curvaIni = Mat.curva(passo.avCurva, (Math.max(tIni, passo.avDe) - passo.avDe) / span);
        double curvaFim = Mat.curva(passo.avCurva, (Math.min(tFim, passo.avAte) - passo.avDe) / span);
        // Moves by the curve's change across the part of this tick that falls inside avDe..avAte.
        double dist = passo.avDist * (curvaFim - curvaIni) * (passo.atravessa ? lutador.avEscala : 1.0);
        if (!passo.atravessa) {
            Lutador lutador1 = lutador.estado == 11 && lutador.finalAlvo >= 0
                    ? mundo.lutador(lutador.finalAlvo)
                    : alvoNaFrente(mundo, lutador, 40.0, passo.avDist + folgaDe(lutador, passo) + 1.0);
            if (lutador1 != null) {
                // Stops short of the target by the larger of folgaDe and two body radii plus 0.25.
                double max = Math.max(0.0, Mat.hypot(lutador1.x - lutador.x, lutador1.z - lutador.z)
                        - Math.max(folgaDe(lutador, passo), mundo.P.raioCorpo * 2.0 + 0.25));
                if (dist > max) dist = max;
            }
        }
        double sin = Mat.sin(lutador.yaw * DEG_PARA_RAD);
        double cos = Mat.cos(lutador.yaw * DEG_PARA_RAD);
        // Forward on this yaw is (-sin, cos).
        lutador.x -= sin * dist;
        lutador.z += cos * dist;
        lutador.avancoFeito += dist;
    }

    static void orbitaDoPasso(Mundo mundo, Lutador lutador, Passo passo, double tIni, double tFim) {
        if (lutador.voando || passo.orbGraus == 0.0 || tFim <= passo.orbDe || tIni >= passo.orbAte) return;
        Lutador lutador1 = lutador.alvoContra >= 0 && lutador.alvoContra != lutador.id
                ? mundo.lutador(lutador.alvoContra)
                : alvoNaFrente(mundo, lutador, 120.0, 4.0);
        if (lutador1 == null || !mundo.ganchos.podeAlvejar(mundo, lutador, lutador1)) return;
        double span = Math.max(1.0, passo.orbAte - passo.orbDe);
        double curvaIni = Mat.curva(2, (Math.max(tIni, passo.orbDe) - passo.orbDe) / span);
        double curvaFim = Mat.curva(2, (Math.min(tFim, passo.orbAte) - passo.orbDe) / span);
        double ang = (Mat.yawPara(lutador1.x, lutador1.z, lutador.x, lutador.z)
                + passo.orbGraus * (curvaFim - curvaIni)) * DEG_PARA_RAD;
        double hypot = Mat.hypot(lutador.x - lutador1.x, lutador.z - lutador1.z);
        // The radius eases toward folgaDe and reaches it once curvaFim is at least 1/1.2, about
        // 0.83.
        double raio = hypot + (folgaDe(lutador, passo) - hypot) * Math.min(1.0, curvaFim * 1.2);
        lutador.x = lutador1.x - Mat.sin(ang) * raio;
        lutador.z = lutador1.z + Mat.cos(ang) * raio;
        // Faces the target again after moving around it.
        lutador.yaw = Mat.yawPara(lutador.x, lutador.z, lutador1.x, lutador1.z);
    }

    public static Lutador alvoNaFrente(Mundo mundo, Lutador lutador, double angulo, double distMax) {
        Lutador melhor = null;
        double melhorDist = 1.0e9;
        for (Lutador lutador1 : mundo.lutadores) {
            if (lutador1 == lutador || lutador1.ausente || lutador1.estado == 12) continue;
            double dist = Mat.hypot(lutador1.x - lutador.x, lutador1.z - lutador.z);
            // Strict comparison keeps the first found on equal distance.
            if (dist > distMax || dist >= melhorDist) continue;
            // angulo is the full cone width, split evenly on each side of yaw.
            if (Math.abs(Mat.difAng(Mat.yawPara(lutador.x, lutador.z, lutador1.x, lutador1.z), lutador.yaw)) > angulo / 2.0) continue;
            if (!mundo.ganchos.podeAlvejar(mundo, lutador, lutador1)) continue;
            melhor = lutador1;
            melhorDist = dist;
        }
        return melhor;
    }

    private static Lutador alvoDoFinal(Mundo mundo, Lutador lutador, Passo passo, double distMax) {
        if (!DivinoMotor.ultimoElo(estiloDe(mundo, lutador), passo)) return null;
        // Searches 3 beyond distMax, then accepts only within distMax + min(3, alcance).
        Lutador lutador1 = alvoNaFrente(mundo, lutador, mundo.P.magnetCone, distMax + 3.0);
        if (lutador1 == null) return null;
        double alcance = mundo.ganchos.alcanceFinal(mundo, lutador, passo, lutador1);
        if (alcance <= 0.0) return null;
        return Mat.hypot(lutador1.x - lutador.x, lutador1.z - lutador.z) <= distMax + Math.min(3.0, alcance)
                ? lutador1 : null;
    }
}
