package com.dragonminez.champions.armas.logica;

public final class ArmasLogica {

    // ===== movimento / reações =====

    static void zanzoken(Mundo mundo, Lutador L) {
        // 0.017453292519943295 is π/180, so yaw is in degrees. Forward is (sin, -cos): yaw 90
        // gives sy=1, cy≈0, a pure +x step.
        double sy = Mat.sin(L.yaw * 0.017453292519943295), cy = Mat.cos(L.yaw * 0.017453292519943295);
        double d = mundo.P.zanzokenDist;
        // Emitted before the move, so the event marks the spot being left.
        emitir(mundo, 17, L.id, -1, L.x, L.y + 0.9, L.z, 0, 0, null);
        L.x += sy * d; L.z += -cy * d;
        L.vx = 0; L.vz = 0;
        mudarEstado(mundo, L, 13, mundo.P.zanzokenMs);
        L.passo = null;
        tocar(L, estiloDe(mundo, L).guardaClipe, 0, 1, 60);
    }
    static void trocarEstilo(Mundo mundo, Lutador L) {
        // base >= 0 is an override on top of the indexed style. Toggling clears it and returns
        // without cycling estiloIdx.
        if (L.base >= 0) {
            Estilo voltar = estiloDe(mundo, L);
            L.base = -1; aplicarEstilo(mundo, L, voltar);
            emitir(mundo, 9, L.id, -1, L.x, L.y + 1, L.z, 0, L.estiloIdx, null);
            // The guard clip is skipped while not idle or while a transition clip still runs, so
            // that transition is not cut off.
            if (L.estado == 0 && !(L.transicaoAte > L.relogio)) {
                tocar(L, clipeDaGuarda(mundo, L), 0, 1, 200);
            }
            return;
        }
        // With fewer than two styles there is nothing to cycle to.
        if (L.estilos.length < 2) return;
        // Switching within fluxoJanelaMs of the last hit or parry chains the incoming style's
        // troca step.
        boolean fluxo = (mundo.agora - L.tUltAcertoOuParry) <= mundo.P.fluxoJanelaMs;
        Estilo saindo = estiloDe(mundo, L);
        // Wraps around. With 3 styles, index 2 goes to 0.
        L.estiloIdx = (L.estiloIdx + 1) % L.estilos.length;
        aplicarEstilo(mundo, L, saindo);
        Estilo entrando = estiloDe(mundo, L);
        if (fluxo && entrando.troca != null) {
            // Pushing the timestamp far back uses up the window so one hit cannot chain twice.
            // Posture cost is 10, floored at 0.
            L.tUltAcertoOuParry = -1e5; L.postura = Math.max(0, L.postura - 10);
            emitir(mundo, 10, L.id, -1, L.x, L.y + 1, L.z, 0, L.estiloIdx, entrando.troca);
            comecarPasso(mundo, L, entrando.troca);
        } else {
            emitir(mundo, 9, L.id, -1, L.x, L.y + 1, L.z, 0, L.estiloIdx, null);
            if (L.estado == 0 && !(L.transicaoAte > L.relogio)) {
                tocar(L, clipeDaGuarda(mundo, L), 0, 1, 200);
            }
        }
    }
    /** Define o que está empunhado + resolve embainhada/lâmina de ki entre estilos (troca entre mecânicas). */
    public static void aplicarEstilo(Mundo mundo, Lutador L, Estilo novo) {
        // The shown callers switch the style first and pass the outgoing one. So estiloDe here
        // yields the incoming style as anterior, and novo is the style being left.
        L.escola = 0; // escolha permanente reseta ao trocar de estilo
        Estilo anterior = estiloDe(mundo, L);
        L.comboIdx = 0; L.arIdx = 0; L.ritmoNivel = 0; L.carregando = false; L.cargaGuardada = 0;
        L.arma = anterior.arma; L.armaDepois = -1;
        // Sheathed only for mec 2 and only when idle.
        L.embainhado = anterior.mec == 2 && L.estado == 0;
        L.vis.base = anterior.guardaClipe;
        // Leaving a ki blade for another mechanic swaps to weapon 4 for guardarMs. armaDepois
        // keeps the real weapon for afterwards.
        if (novo != null && novo.mec == 3 && anterior.mec != 3) {
            emitir(mundo, 37, L.id, -1, L.x, L.y + 1, L.z, 0, 0, null);
            if (novo.ki != null && novo.ki.guardar != null && novo.ki.guardarMs > 0) {
                L.armaDepois = anterior.arma; L.arma = 4;
                transicao(mundo, L, novo.ki.guardar, novo.ki.guardarMs);
            }
        }
        // Entering a ki blade from another mechanic starts at compMin, or 1.0 without ki data.
        if (anterior.mec == 3 && (novo == null || novo.mec != 3)) {
            L.comprimento = anterior.ki != null ? anterior.ki.compMin : 1.0;
            emitir(mundo, 36, L.id, -1, L.x, L.y + 1, L.z, 0, 0, null);
            if (anterior.ki != null && anterior.ki.invocar != null && anterior.ki.invocarMs > 0)
                transicao(mundo, L, anterior.ki.invocar, anterior.ki.invocarMs);
        }
        // Troca de uma lâmina de ki para outra: toca a invocação.
        if (anterior.mec == 3 && novo != null && novo.mec == 3 && novo != anterior) {
            emitir(mundo, 36, L.id, -1, L.x, L.y + 1, L.z, 0, 1, null);
            if (anterior.ki != null && anterior.ki.invocar != null && anterior.ki.invocarMs > 0)
                transicao(mundo, L, anterior.ki.invocar, anterior.ki.invocarMs);
        }
    }
    /** Clipe de transição temporário que ocupa o clipe até {@code relogio + duracao}; só toca já se
     *  estiver em guarda. */
    static void transicao(Mundo mundo, Lutador L, String clipe, double duracao) {
        L.transicaoClipe = clipe; L.transicaoAte = L.relogio + duracao;
        if (L.estado == 0) tocar(L, clipe, 0, 1, 80);
    }
    // ===== carga =====

    static void comecarCarga(Mundo mundo, Lutador L) {
        Estilo s = estiloDe(mundo, L);
        if (s.mec == 1) { comecarCargaPesada(mundo, L); return; }
        Passo forte = s.forte; if (forte == null) return;
        L.ataqueAdiado = false;
        // Pré-iai: carregar enquanto a preparação do passo atual ainda não chegou ao ritmo0.
        boolean pre = s.mec == 2 && L.estado == 1 && L.passo != null && L.passo.ritmo0 >= 0 && L.t < L.passo.ritmo0;
        double pT = 0, pAte = 0, pVel = 1;
        // A step speed of 0 or NaN is treated as 1 for the pre-iai playback.
        if (pre) { pT = L.t; pAte = L.passo.ritmo0; pVel = L.passo.vel != 0 && !Double.isNaN(L.passo.vel) ? L.passo.vel : 1; }
        mudarEstado(mundo, L, 2, 0);
        L.passo = forte; L.t = 0; L.cargaMs = 0; L.cargaCheia = false; L.fase = 1;
        if (L.bufCmd == 1) L.bufCmd = 0;
        L.preIai = pre; L.preIaiT = pT; L.preIaiAte = pAte; L.preIaiVel = pVel;
        // In pre-iai the current preparation keeps playing instead of restarting on the charge
        // clip.
        if (!pre) tocar(L, forte.clipe, 0, 1, 100);
        emitir(mundo, 11, L.id, -1, L.x, L.y + 1, L.z, 0, 0, forte);
    }
    static void soltarCarga(Mundo mundo, Lutador L) {
        Estilo s = estiloDe(mundo, L);
        Passo solta = (L.cargaCheia && s.forteCheio != null) ? s.forteCheio : s.forte;
        if (solta == null) { entrarGuarda(mundo, L); return; } // sem forte definido → volta à guarda
        // With carga0 >= 0 the release continues from the current t. Otherwise it jumps to at
        // least segurar, e.g. t=200, segurar=350 gives 350.
        double tIni = solta.carga0 >= 0 ? L.t : Math.max(L.t, solta.segurar >= 0 ? solta.segurar : 0);
        mudarEstado(mundo, L, 1, solta.duracao);
        L.passo = solta; L.t = tIni; L.tAnt = tIni; L.fase = faseDe(solta, tIni);
        L.acertados = 0; L.janela = -1; L.golpeAcertou = false; L.avancoFeito = 0; L.segurarAte = -1;
        L.ultimoPasso = solta; L.comboIdx = 0; L.ondaFeita = false; L.projFeito = false;
        // custoKi is a percent of kiMax: 25 with kiMax 200 spends 50.
        if (s.mec == 3 && solta.custoKi > 0) gastarKi(mundo, L, solta.custoKi * L.kiMax / 100.0);
        tocar(L, solta.clipe, tIni, solta.vel, 40);
        emitir(mundo, 1, L.id, -1, L.x, L.y + 1.2, L.z, solta.parada, solta.tipo, solta);
    }

    /** Carga do estilo pesado: avança no combo e começa o passo seguinte. */
    static void comecarCargaPesada(Mundo mundo, Lutador L) {
        Estilo s = estiloDe(mundo, L);
        // The combo restarts only once its window has passed and no attack is in progress.
        if (L.comboFim >= 0 && L.relogio > L.comboFim && L.estado != 1) L.comboIdx = 0;
        // Returning on an empty combo keeps the modulo below from dividing by zero.
        if (s.combo.isEmpty()) return;
        Passo p = s.combo.get(L.comboIdx % s.combo.size());
        L.comboIdx = (L.comboIdx + 1) % s.combo.size();
        L.yaw = L.ent.yaw; // segue o yaw da entidade
        comecarPasso(mundo, L, p);
        if (L.bufCmd == 1) L.bufCmd = 0;
    }
    /** Aplica um nível de carga; no nível 3 o golpe fica inaparável. */
    static void aplicarNivel(Mundo mundo, Lutador L, Estilo s, int nv) {
        L.cargaNivel = nv;
        // nv is 1-based, and the arrays must hold at least nv entries.
        L.multDano = s.carga.dano[nv - 1]; L.multPostura = s.carga.postura[nv - 1];
        // Levels 1..3 give glow 0.33, 0.67 and 1.
        L.vis.brilho = nv / 3.0;
        if (nv >= 3) { L.inaparavelAgora = true; L.vis.aviso = 2; L.vis.avisoVermelho = true;
            emitir(mundo, 14, L.id, -1, L.x, L.y + 1.4, L.z, 0, 1, L.passo); }
        emitir(mundo, 25, L.id, -1, L.x, L.y + 1.2, L.z, 0, nv, L.passo);
    }

    // ===== aguardar / saltos / tropeço =====

    static void comecarAguardar(Mundo mundo, Lutador L) {
        Estilo s = estiloDe(mundo, L);
        Estilo.Aguardar ag = s.aguardar; if (ag == null) return;
        mudarEstado(mundo, L, 14, 0);
        L.passo = null; L.gpAtivo = false;
        tocar(L, ag.clipe != null ? ag.clipe : s.guardaClipe, faseAguardar(mundo, L), 1, 120);
        emitir(mundo, 43, L.id, -1, L.x, L.y + 1, L.z, 0, 0, null);
    }
    static void saltoTemporal(Mundo mundo, Lutador L, Lutador alvo) {
        Estilo s = estiloDe(mundo, L);
        Passo contra = s.contraPerfeito != null ? s.contraPerfeito : s.contra;
        // Without any counter step, the fighter lands 1.6 in front of the target.
        double folga = contra != null ? folgaDe(L, contra) : 1.6;
        double sy = Mat.sin(alvo.yaw * 0.017453292519943295), cy = Mat.cos(alvo.yaw * 0.017453292519943295);
        emitir(mundo, 29, L.id, alvo.id, L.x, L.y + 1, L.z, 0, mundo.P.saltoTemporalMs, null);
        // Placed in front of the target along the target's own facing.
        L.x = alvo.x + sy * folga; L.z = alvo.z + -cy * folga;
        L.vx = 0; L.vz = 0;
        L.yaw = Mat.yawPara(L.x, L.z, alvo.x, alvo.z);
        L.ent.yaw = L.yaw;
        mudarEstado(mundo, alvo, 5, mundo.P.aparadoMs);
        alvo.passo = null;
        tocar(alvo, estiloDe(mundo, alvo).defesa.aparado.clipe, 0, 1, mundo.P.misturaAparadoMs);
        L.alvoContra = alvo.id; L.tUltAcertoOuParry = mundo.agora;
        if (contra != null) comecarPasso(mundo, L, contra); else entrarGuarda(mundo, L);
    }
    static void tropecar(Mundo mundo, Lutador L) {
        if (L.tropeco) return;
        L.tropeco = true; L.ritmoNivel = 0; L.velMult = 1; L.bufCmd = 0;
        if (L.passo != null) L.vis.vel = L.passo.vel;
        emitir(mundo, 28, L.id, -1, L.x, L.y + 1, L.z, 0, 0, L.passo);
    }

    // ===== ki =====

    public static void gastarKi(Mundo mundo, Lutador L, double v) {
        // Ki never goes below 0. Reaching 0 shatters only ki-blade styles.
        L.ki = Math.max(0, L.ki - v); L.tUltGastoKi = mundo.agora;
        if (L.ki <= 0) estilhacar(mundo, L);
    }
    static void estilhacar(Mundo mundo, Lutador L) {
        Estilo s = estiloDe(mundo, L);
        // Shattering again while the blade is already out would extend the outage.
        if (s.mec != 3 || s.ki == null || L.laminaApagadaAte >= mundo.agora) return;
        L.laminaApagadaAte = mundo.agora + s.ki.estilhacaMs;
        L.comprimento = s.ki.compMin; // cai pro mínimo até reacender
        emitir(mundo, 34, L.id, -1, L.x, L.y + 1.2, L.z, 0, 0, null);
    }
    /** Muda o comprimento da lâmina de ki em {@code delta}, limitado entre compMin e compMax; emite o
     *  evento só quando o comprimento muda. */
    public static void mudarComprimento(Mundo mundo, Lutador L, double delta) {
        Estilo s = estiloDe(mundo, L);
        if (s.ki == null) return;
        double v = Mat.clamp(L.comprimento + delta, s.ki.compMin, s.ki.compMax);
        if (Math.abs(v - L.comprimento) < 1e-6) return;
        L.comprimento = v;
        emitir(mundo, 46, L.id, -1, L.x, L.y + 1.2, L.z, 0, v, null);
    }
    /** Recarga/manutenção de ki por tick. */
    static void kiPorTick(Mundo mundo, Lutador L, double dt) {
        Estilo s = estiloDe(mundo, L);
        boolean temHooks = mundo.ganchos.regeneraKi(L);
        if (s.mec == 3 && s.ki != null) {
            // laminaApagadaAte of -1 means the blade is lit.
            if (L.laminaApagadaAte >= 0 && mundo.agora >= L.laminaApagadaAte) {
                // Relighting needs 20% ki unless regen hooks apply, in which case ki is raised to
                // that 20%.
                boolean acesa = temHooks || L.ki >= L.kiMax * 0.2;
                if (acesa) {
                    L.laminaApagadaAte = -1; if (temHooks) L.ki = Math.max(L.ki, L.kiMax * 0.2);
                    emitir(mundo, 35, L.id, -1, L.x, L.y + 1, L.z, 0, 0, null);
                }
            }
            if (L.laminaApagadaAte < 0)
                L.ki = Math.max(0, L.ki - s.ki.manutencaoPorS * L.kiMax / 100.0 * dt / 1000.0);
            if (temHooks && mundo.agora - L.tUltGastoKi >= s.ki.regenAtrasoMs)
                L.ki = Math.min(L.kiMax, L.ki + s.ki.regenPorS * L.kiMax / 100.0 * dt / 1000.0);
            if (L.ki <= 0 && L.laminaApagadaAte < 0) estilhacar(mundo, L);
        } else if (temHooks) {
            // Here the regen is absolute per second, not a percent of kiMax, with a default of 6.
            L.ki = Math.min(L.kiMax, L.ki + (s.ki != null ? s.ki.regenPorS : 6.0) * dt / 1000.0);
        }
    }

    // ===== finais =====

    static Lutador alvoQuebrado(Mundo mundo, Lutador L) {
        for (Lutador e : mundo.lutadores) {
            if (e == L || e.ausente || e.estado != 9) continue;
            if (Mat.hypot(e.x - L.x, e.z - L.z) <= mundo.P.finalAlcance && mundo.ganchos.podeAlvejar(mundo, L, e)) return e;
        }
        return null;
    }
    static void iniciarFinal(Mundo mundo, Lutador L, Lutador alvo, int dir) {
        // Bit 1 means up (1) and bit 2 means down (-1). If both are set, up wins.
        L.finalDir = (dir & 1) != 0 ? 1 : ((dir & 2) != 0 ? -1 : 0);
        L.finalPasso = 0; L.finalAlvo = alvo.id; L.comboIdx = 0; L.arIdx = 0; L.bufCmd = 0;
        Estilo s = estiloDe(mundo, L);
        Cena fx = s.cena != null ? mundo.cenas.get(s.cena) : null;
        if (fx != null) { iniciarCena(mundo, L, alvo, fx); return; }
        // The angle points from the target toward L, so L is pulled onto that line at distance
        // folga.
        double ang = Mat.yawPara(alvo.x, alvo.z, L.x, L.z) * 0.017453292519943295;
        double folga = !s.fin.isEmpty() ? folgaDe(L, s.fin.get(0)) : mundo.P.distanciaAlvo;
        L.x = alvo.x - Mat.sin(ang) * folga; L.z = alvo.z + Mat.cos(ang) * folga;
        L.yaw = Mat.yawPara(L.x, L.z, alvo.x, alvo.z);
        alvo.yaw = Mat.yawPara(alvo.x, alvo.z, L.x, L.z);
        mudarEstado(mundo, alvo, 12, 0); alvo.passo = null;
        emitir(mundo, 16, L.id, alvo.id, alvo.x, alvo.y + 1, alvo.z, 0, L.finalDir, null);
        proximoFinal(mundo, L);
    }
    static void proximoFinal(Mundo mundo, Lutador L) {
        Estilo s = estiloDe(mundo, L);
        // Past the last finisher step, the target is launched and the attacker returns to guard.
        Passo mov = L.finalPasso < s.fin.size() ? s.fin.get(L.finalPasso) : null;
        if (mov == null) {
            Lutador alvo = mundo.lutador(L.finalAlvo);
            if (alvo != null) {
                double sy = Mat.sin(L.yaw * 0.017453292519943295), cy = Mat.cos(L.yaw * 0.017453292519943295);
                alvo.lancado = true; alvo.reacao = 3;
                if (L.finalDir > 0) {
                    // lançado pra cima, sai do chão.
                    alvo.vy = 0.95; alvo.vx = -sy * 0.15; alvo.vz = cy * 0.15; alvo.noChao = false;
                } else if (L.finalDir < 0) {
                    // jogado contra o chão.
                    alvo.vy = -0.40; alvo.vx = -sy * 0.10; alvo.vz = cy * 0.10;
                } else {
                    alvo.vy = 0.45; alvo.vx = -sy * 0.75; alvo.vz = cy * 0.75; alvo.noChao = false;
                }
                // The state, the posture reset and the protection all last 1600 ms.
                mudarEstado(mundo, alvo, 8, 1600); alvo.postura = 0; alvo.protecaoAte = mundo.agora + 1600;
                tocar(alvo, L.finalDir > 0 ? "combat.rea_lancado_cima" : L.finalDir < 0 ? "combat.rea_chao" : "combat.rea_lancado_costas", 0, 1, 40);
                emitir(mundo, 20, L.id, alvo.id, alvo.x, alvo.y + 1, alvo.z, 0, L.finalDir, null);
            }
            entrarGuarda(mundo, L); return;
        }
        double t0 = Mat.round(emendar(mundo, L, mov));
        // The first finisher step blends in 60 ms. Later steps use mundo.R[0].
        double blendMs = L.finalPasso == 0 ? 60 : mundo.R[0];
        mudarEstado(mundo, L, 11, mov.duracao);
        L.passo = mov; L.t = t0; L.tAnt = t0; L.fase = faseDe(mov, t0);
        L.acertados = 0; L.janela = -1; L.golpeAcertou = false; L.avancoFeito = 0;
        tocar(L, mov.clipe, t0, mov.vel, blendMs);
        emitir(mundo, 1, L.id, -1, L.x, L.y + 1.2, L.z, mov.parada, mov.tipo, mov);
    }

}
