package com.dragonminez.champions.armas.logica;

/**
 * Logica de combate de armas sobre o {@link Mundo}.
 */
public final class ArmasLogica {

    static void onda(Mundo mundo, Lutador atacante, Passo passo, double raio) {
        double centroX;
        double centroZ;
        if (passo.ondaPonto != null) {
            // Only x and z of ondaPonto are used. The wave centre lies on the ground plane.
            corpoParaMundo(atacante, passo.ondaPonto[0], 0.0, passo.ondaPonto[2], mundo.C, 0);
            centroX = mundo.C[0];
            centroZ = mundo.C[2];
        } else if (passo.ondaT >= 0.0 && tabDe(atacante, passo) != null) {
            // posicao da lamina no instante ondaT, levada para coordenadas do mundo
            lamina(tabDe(atacante, passo), passo.ondaT, mundo.C, 0);
            escalarLamina(mundo.C, 0, fatorLamina(atacante, passo, passo.ondaT));
            // Reads x and z from the second triple lamina wrote (C[3], C[5]) and writes to offset
            // 6, so the inputs are not overwritten while they are still being read.
            corpoParaMundo(atacante, mundo.C[3], 0.0, mundo.C[5], mundo.C, 6);
            centroX = mundo.C[6];
            centroZ = mundo.C[8];
        } else {
            // sem ponto nem lamina: centro a frente do lutador
            double sin = Mat.sin(atacante.yaw * 0.017453292519943295);
            double cos = Mat.cos(atacante.yaw * 0.017453292519943295);
            double alcance = folgaDe(atacante, passo) * 0.7;
            centroX = atacante.x - sin * alcance;
            centroZ = atacante.z + cos * alcance;
        }
        emitir(mundo, 23, atacante.id, -1, centroX, atacante.y, centroZ, 0, raio, passo);
        for (Lutador alvo : mundo.lutadores) {
            // Target ids must be 0 to 63, because a long shift uses only the low six bits and id
            // 64 would alias bit 0.
            if (alvo != atacante && !alvo.ausente && alvo.noChao && (atacante.acertados & 1L << alvo.id) == 0L
                    && alvo.estado != 12
                    && !(Mat.hypot(alvo.x - centroX, alvo.z - centroZ) > raio + mundo.P.raioCorpo * alvo.largura)
                    && mundo.ganchos.podeAlvejar(mundo, atacante, alvo)) {
                // Pool full: stop without marking, so unrecorded targets stay eligible.
                if (mundo.acertosN >= mundo.acertos.length) {
                    return;
                }
                atacante.acertados |= 1L << alvo.id;
                Acerto acerto = mundo.acertos[mundo.acertosN++];
                acerto.a = atacante;
                acerto.d = alvo;
                acerto.passo = passo;
                acerto.u = 0.5;
                acerto.ponta = false;
                // Wave hits use the last window of the step.
                acerto.janela = passo.nJan - 1;
                acerto.projetil = false;
                acerto.defPre = -1;
                acerto.x = alvo.x;
                acerto.y = alvo.y + 0.3;
                acerto.z = alvo.z;
                acerto.t = mundo.agora;
                acerto.dx = alvo.x - centroX;
                acerto.dy = 0.4;
                acerto.dz = alvo.z - centroZ;
            }
        }
    }

    static void soltarAgulhas(Mundo mundo, Lutador lutador) {
        Lutador alvo = lutador.agulhasAlvo >= 0 ? mundo.lutador(lutador.agulhasAlvo) : null;
        // The target is read first and the state is cleared before calling agulhas, so anything
        // agulhas sets is kept.
        lutador.agulhasEm = -1.0;
        lutador.agulhasAlvo = -1;
        if (alvo != null) {
            agulhas(mundo, lutador, alvo);
        }
    }

    static void ativarArco(Mundo mundo, Lutador lutador, Passo passo) {
        // At least two points are needed to form a segment. -1 ends the capture either way.
        if (lutador.arcoN < 2) {
            lutador.arcoN = -1;
            return;
        }
        Arco arco = null;
        for (Arco livre : mundo.arcos) {
            if (!livre.ativo) {
                arco = livre;
                break;
            }
        }
        // Ties keep the earliest slot.
        if (arco == null) {
            // nenhum livre: reaproveita o que expira primeiro
            arco = mundo.arcos[0];
            for (Arco candidato : mundo.arcos) {
                if (candidato.vidaAte < arco.vidaAte) {
                    arco = candidato;
                }
            }
        }
        arco.ativo = true;
        arco.dono = lutador.id;
        arco.n = lutador.arcoN;
        arco.vidaAte = mundo.agora + passo.arcoVida;
        // The owner bit is set from the start, so the arc never hits its own owner.
        arco.acertados = 1L << lutador.id;
        arco.passo = estiloDe(mundo, lutador).arcoPasso;
        // Each point takes three doubles (x, y, z), so arco.pts must hold arcoN*3.
        System.arraycopy(lutador.arcoPts, 0, arco.pts, 0, lutador.arcoN * 3);
        lutador.arcoN = -1;
    }

    static void avancarArcos(Mundo mundo) {
        double raioQuad = mundo.P.arcoRaio * mundo.P.arcoRaio;
        double[] contato = mundo.R;
        for (Arco arco : mundo.arcos) {
            if (arco.ativo) {
                if (mundo.agora >= arco.vidaAte) {
                    arco.ativo = false;
                } else {
                    Lutador dono = mundo.lutador(arco.dono);
                    for (Lutador alvo : mundo.lutadores) {
                        if ((arco.acertados & 1L << alvo.id) == 0L && !alvo.ausente && alvo.estado != 12
                                && dono != null) {
                            int seg = 0;
                            // cada segmento do arco contra o eixo vertical do corpo do alvo
                            while (seg + 1 < arco.n) {
                                // Segment seg runs from point seg to point seg+1, so base 6 (seg
                                // 2) reads pts[6..11].
                                int base = seg * 3;
                                if (Mat.segSeg(arco.pts[base], arco.pts[base + 1], arco.pts[base + 2], arco.pts[base + 3],
                                        arco.pts[base + 4], arco.pts[base + 5], alvo.x, alvo.y + 0.15, alvo.z,
                                        alvo.x, alvo.y + alvo.altura - 0.2, alvo.z, contato) > raioQuad) {
                                    seg++;
                                    continue;
                                }
                                // The target is not marked when refused, so it is checked again on
                                // the next tick.
                                if (!mundo.ganchos.podeAlvejar(mundo, dono, alvo)) {
                                    break;
                                }
                                // The target is marked before the pool check, so when the pool is
                                // full this arc drops the hit and will not try the target again.
                                arco.acertados |= 1L << alvo.id;
                                if (mundo.acertosN >= mundo.acertos.length) {
                                    break;
                                }
                                Acerto acerto = mundo.acertos[mundo.acertosN++];
                                // contato[1] is used as the fraction along the arc segment. 0.5
                                // puts the hit at its midpoint.
                                double frac = contato[1];
                                acerto.a = dono;
                                acerto.d = alvo;
                                acerto.passo = arco.passo;
                                acerto.u = 0.5;
                                acerto.ponta = false;
                                acerto.janela = 0;
                                acerto.projetil = true;
                                acerto.arco = true;
                                acerto.defPre = -1;
                                acerto.proj = null;
                                acerto.x = arco.pts[base] + (arco.pts[base + 3] - arco.pts[base]) * frac;
                                acerto.y = arco.pts[base + 1] + (arco.pts[base + 4] - arco.pts[base + 1]) * frac;
                                acerto.z = arco.pts[base + 2] + (arco.pts[base + 5] - arco.pts[base + 2]) * frac;
                                acerto.t = mundo.agora;
                                acerto.dx = arco.pts[base + 3] - arco.pts[base];
                                acerto.dy = arco.pts[base + 4] - arco.pts[base + 1];
                                acerto.dz = arco.pts[base + 5] - arco.pts[base + 2];
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    static void virarParaAlvo(Mundo mundo, Lutador lutador, double dt) {
        Lutador alvo = null;
        double menorDist = 1E09;
        for (Lutador outro : mundo.lutadores) {
            if (outro != lutador && !outro.ausente && outro.estado != 12) {
                double dist = Mat.hypot(outro.x - lutador.x, outro.z - lutador.z);
                // Only targets closer than 8.0 are considered, and the nearest allowed one wins.
                if (dist < menorDist && dist < 8.0 && mundo.ganchos.podeAlvejar(mundo, lutador, outro)) {
                    menorDist = dist;
                    alvo = outro;
                }
            }
        }
        if (alvo == null) {
            return;
        }
        double difAng = Mat.difAng(Mat.yawPara(lutador.x, lutador.z, alvo.x, alvo.z), lutador.yaw);
        // Turn is capped per call. dt 16 allows at most 11.52 degrees.
        double giroMax = 0.72 * dt;
        lutador.yaw += Mat.clamp(difAng, -giroMax, giroMax);
    }

    static Projetil lancarProjetil(Mundo mundo, Lutador lutador, ProjetilDef def, Passo passo) {
        Projetil projetil = null;
        for (Projetil livre : mundo.projeteis) {
            if (!livre.ativo) {
                projetil = livre;
                break;
            }
        }
        // Pool exhausted: nothing is launched and no event is emitted.
        if (projetil == null) {
            return null;
        }
        double sin = Mat.sin(lutador.yaw * 0.017453292519943295);
        double cos = Mat.cos(lutador.yaw * 0.017453292519943295);
        // A def.vel of 20 gives 0.02, so 0.5 per step after the 25 factor below.
        double vel = def.vel / 1000.0;
        double pitch = miraVertical(lutador.pitch) * 0.017453292519943295;
        double cosPitch = Mat.cos(pitch);
        double sinPitch = Mat.sin(pitch);
        double frente = def.ponto != null ? def.ponto[0] : 0.9;
        // Positive pitch pulls the spawn point forward-down. At pitch 30 the default point is 0.78
        // forward and 0.65 high.
        corpoParaMundo(lutador, frente * cosPitch, (def.ponto != null ? def.ponto[1] : 1.1) - frente * sinPitch,
                def.ponto != null ? def.ponto[2] : 0.0, mundo.C, 0);
        projetil.x = mundo.C[0];
        projetil.y = mundo.C[1];
        projetil.z = mundo.C[2];
        projetil.ativo = true;
        projetil.dono = lutador.id;
        projetil.vx = -sin * vel * cosPitch;
        projetil.vy = sinPitch != 0.0 ? -sinPitch * vel : 0.0;
        projetil.vz = cos * vel * cosPitch;
        projetil.raio = def.raio;
        projetil.vidaAte = mundo.agora + def.vidaMs;
        projetil.nivel = def.nivel;
        projetil.acertados = 0L;
        // Each launch bumps geracao, distinguishing successive uses of the same slot.
        projetil.geracao++;
        projetil.voltaEm = def.voltaMs > 0.0 ? mundo.agora + def.voltaMs : -1.0;
        projetil.voltou = false;
        projetil.perfura = def.perfura;
        projetil.vel = vel;
        if (projetil.voltaEm >= 0.0) {
            // garante vida suficiente para a volta ao dono
            projetil.vidaAte = Math.max(projetil.vidaAte, projetil.voltaEm + def.voltaMs + 800.0);
        }
        projetil.passo = passo.projPasso;
        Evento evento = emitir(mundo, 30, lutador.id, -1, projetil.x, projetil.y, projetil.z, 0, projetil.nivel, passo);
        evento.dx = projetil.vx;
        evento.dy = projetil.vy;
        evento.dz = projetil.vz;
        return projetil;
    }

    public static double miraVertical(double pitch) {
        // A NaN or infinite pitch becomes level (0). Otherwise it is limited to ±90 degrees.
        return Double.isFinite(pitch) ? Mat.clamp(pitch, -90.0, 90.0) : 0.0;
    }

    static void avancarProjeteis(Mundo mundo) {
        projeteis:
        for (Projetil projetil : mundo.projeteis) {
            if (!projetil.ativo) {
                continue;
            }
            if (mundo.agora >= projetil.vidaAte) {
                projetil.ativo = false;
                emitir(mundo, 33, projetil.dono, -1, projetil.x, projetil.y, projetil.z, 0, projetil.nivel, null);
                continue;
            }
            if (projetil.voltaEm >= 0.0) {
                if (!projetil.voltou && mundo.agora >= projetil.voltaEm) {
                    projetil.voltou = true;
                    // Clearing acertados lets the returning projectile hit the same targets again.
                    projetil.acertados = 0L;
                    emitir(mundo, 54, projetil.dono, -1, projetil.x, projetil.y, projetil.z, 0, projetil.nivel,
                            null);
                }
                if (projetil.voltou) {
                    // na volta, persegue o dono
                    Lutador dono = mundo.lutador(projetil.dono);
                    if (dono == null || dono.ausente) {
                        projetil.ativo = false;
                        emitir(mundo, 33, projetil.dono, -1, projetil.x, projetil.y, projetil.z, 0,
                                projetil.nivel, null);
                        continue;
                    }
                    double dx = dono.x - projetil.x;
                    double dy = dono.y + 1.1 - projetil.y;
                    double dz = dono.z - projetil.z;
                    double dist = Mat.hypot(dx, dy, dz);
                    // Within 0.9 of the owner's point at height 1.1 the projectile is caught. dist
                    // is therefore never zero in the division below.
                    if (dist < 0.9) {
                        projetil.ativo = false;
                        emitir(mundo, 33, projetil.dono, projetil.dono, projetil.x, projetil.y, projetil.z, 0,
                                projetil.nivel, null);
                        continue;
                    }
                    projetil.vx = dx / dist * projetil.vel;
                    projetil.vy = dy / dist * projetil.vel;
                    projetil.vz = dz / dist * projetil.vel;
                }
            }
            projetil.x += projetil.vx * 25.0;
            projetil.y += projetil.vy * 25.0;
            projetil.z += projetil.vz * 25.0;
            // projeteis de donos diferentes se anulam ao se tocar
            for (Projetil outro : mundo.projeteis) {
                if (outro != projetil && outro.ativo && outro.dono != projetil.dono
                        && Mat.hypot(outro.x - projetil.x, outro.y - projetil.y,
                        outro.z - projetil.z) <= projetil.raio + outro.raio) {
                    projetil.ativo = false;
                    outro.ativo = false;
                    emitir(mundo, 32, projetil.dono, outro.dono, (projetil.x + outro.x) / 2.0,
                            (projetil.y + outro.y) / 2.0, (projetil.z + outro.z) / 2.0, 4, 0.0, null);
                    break;
                }
            }
            if (!projetil.ativo) {
                continue;
            }
            for (Lutador alvo : mundo.lutadores) {
                if (alvo.id != projetil.dono && !alvo.ausente
                        && (projetil.acertados & 1L << alvo.id) == 0L && alvo.estado != 12) {
                    Lutador dono = mundo.lutador(projetil.dono);
                    if (dono == null) {
                        continue;
                    }
                    // distancia vertical ate o trecho do corpo do alvo
                    double dy = projetil.y < alvo.y + 0.15 ? alvo.y + 0.15 - projetil.y
                            : projetil.y > alvo.y + alvo.altura - 0.2
                            ? projetil.y - (alvo.y + alvo.altura - 0.2) : 0.0;
                    if (!(Mat.hypot(alvo.x - projetil.x, dy, alvo.z - projetil.z)
                            > projetil.raio + mundo.P.raioCorpo * alvo.largura)
                            && mundo.ganchos.podeAlvejar(mundo, dono, alvo)) {
                        // Marked before the pool check. With a full pool the hit is lost and the
                        // projectile stays active.
                        projetil.acertados |= 1L << alvo.id;
                        if (mundo.acertosN >= mundo.acertos.length) {
                            continue;
                        }
                        Acerto acerto = mundo.acertos[mundo.acertosN++];
                        acerto.a = dono;
                        acerto.d = alvo;
                        acerto.passo = projetil.passo;
                        acerto.u = 1.0;
                        acerto.ponta = false;
                        acerto.janela = 0;
                        acerto.projetil = true;
                        acerto.defPre = -1;
                        acerto.x = projetil.x;
                        acerto.y = projetil.y;
                        acerto.z = projetil.z;
                        acerto.t = mundo.agora;
                        acerto.dx = projetil.vx;
                        acerto.dy = 0.0;
                        acerto.dz = projetil.vz;
                        acerto.proj = projetil;
                        // A returning projectile never ends on a hit. Otherwise it ends when
                        // perfura is 0 or below, or when the count of hit targets (owner bit
                        // masked out) reaches perfura. For example, perfura 2 survives the first
                        // target and ends on the second.
                        if (!(projetil.voltaEm >= 0.0) && (projetil.perfura <= 0
                                || Long.bitCount(projetil.acertados & ~(1L << projetil.dono))
                                >= projetil.perfura)) {
                            projetil.ativo = false;
                            emitir(mundo, 31, projetil.dono, alvo.id, projetil.x, projetil.y, projetil.z, 0,
                                    projetil.nivel, null);
                            continue projeteis;
                        }
                        emitir(mundo, 31, projetil.dono, alvo.id, projetil.x, projetil.y, projetil.z, 0,
                                projetil.nivel, null);
                    }
                }
            }
        }
    }

    static void resolverAcertos(Mundo mundo) {
        if (mundo.acertosN == 0) {
            return;
        }
        for (int i = 0; i < mundo.acertosN; i++) {
            Acerto acerto = mundo.acertos[i];
            // Targeting is rechecked at resolution. A null attacker marks the hit as cancelled for
            // the later passes.
            if (acerto.a != null && !mundo.ganchos.podeAlvejar(mundo, acerto.a, acerto.d)) {
                acerto.a = null;
            }
        }
        // golpes corpo a corpo mutuos viram choque e se anulam
        for (int i = 0; i < mundo.acertosN; i++) {
            for (int j = i + 1; j < mundo.acertosN; j++) {
                Acerto acerto = mundo.acertos[i];
                Acerto outro = mundo.acertos[j];
                // Two melee hits between the same pair in opposite directions become one choque at
                // their midpoint, and both are cancelled. Projectile, arc and cleave hits never
                // clash this way.
                if (acerto.a != null && outro.a != null && !acerto.projetil && !outro.projetil
                        && acerto.cleave == 0.0 && outro.cleave == 0.0 && acerto.a == outro.d
                        && acerto.d == outro.a) {
                    choque(mundo, acerto.a, acerto.d, (acerto.x + outro.x) / 2.0, (acerto.y + outro.y) / 2.0,
                            (acerto.z + outro.z) / 2.0);
                    acerto.a = null;
                    outro.a = null;
                }
            }
        }
        for (int i = 0; i < mundo.acertosN; i++) {
            Acerto acerto = mundo.acertos[i];
            if (acerto.a != null) {
                resolverUm(mundo, acerto);
            }
        }
        // Pool entries are reused, and onda never sets arco, proj or cleave, so these must be
        // cleared here or the next tick inherits them.
        for (int i = 0; i < mundo.acertosN; i++) {
            Acerto acerto = mundo.acertos[i];
            acerto.arco = false;
            acerto.proj = null;
            acerto.cleave = 0.0;
        }
        mundo.acertosN = 0;
    }

    static void aplicarParada(Mundo mundo, Lutador lutador, double parada, int paradaClasse) {
        // Only a longer parada replaces the current one. paradaTotal keeps its starting value.
        if (parada > lutador.parada) {
            lutador.parada = parada;
            lutador.paradaTotal = parada;
            lutador.paradaClasse = paradaClasse;
        }
    }

    static void tocarDefesa(Lutador lutador, Estilo.ClipeDefesa defesa, double mistura) {
        tocar(lutador, defesa.clipe, defesa.contatoMs, 1.0, mistura);
    }
}
