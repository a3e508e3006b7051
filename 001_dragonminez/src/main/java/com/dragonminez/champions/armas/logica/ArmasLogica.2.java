package com.dragonminez.champions.armas.logica;
import java.util.List;
import java.util.Objects;

public final class ArmasLogica {
    /**
     * Any value of the property other than "false" (in any case) keeps the flag on, so with the
     * property absent the final releases its target.
     */
    public static volatile boolean finalSoltaAlvo = !"false"
            .equalsIgnoreCase(System.getProperty("dragonminez.armas.finalSolta"));

    static void executar(Mundo mundo, Lutador lutador, int acao, int arg, boolean inicioAcao) {
        if (inicioAcao) {
            // Starting an action adds the cancel posture cost before the action runs.
            somarPostura(mundo, lutador, mundo.P.posturaCancelaAntes, null);
            // Emitted with the current step, before the action replaces it.
            emitir(mundo, 19, lutador.id, -1, lutador.x, lutador.y + 1.0, lutador.z, 0, 0, lutador.passo);
        }
        if (acao == 1) atacar(mundo, lutador, arg);
        else if (acao == 3) erguerGuarda(mundo, lutador);
        else if (acao == 2) dash(mundo, lutador, arg);
        else if (acao == 5) zanzoken(mundo, lutador);
        else if (acao == 4) trocarEstilo(mundo, lutador);
    }

    static void mudarEstado(Mundo mundo, Lutador lutador, int novoEstado, double duracao) {
        // When the flag is on, leaving state 11 for any other state releases the finisher's target
        // before the state changes.
        if (finalSoltaAlvo && lutador.estado == 11 && novoEstado != 11) soltarAlvoDoFinal(mundo, lutador);
        // Only the first exit from state 1 opens the combo grace window. comecarPasso resets
        // comboFim to -1, so each new step gets a fresh window when it ends.
        if (lutador.estado == 1 && novoEstado != 1 && lutador.comboFim < 0) lutador.comboFim = lutador.relogio + mundo.P.comboGracaMs;
        if (lutador.estado == 1 && novoEstado != 1) fimDosEfeitosDoGolpe(mundo, lutador);
        // Any state change releases held needles, including a change to the same state.
        if (lutador.agulhasEm >= 0) soltarAgulhas(mundo, lutador);
        lutador.estado = novoEstado;
        lutador.tEstado = 0;
        lutador.durEstado = Mat.i32(duracao);
        lutador.fase = 0;
        lutador.vis.aviso = 0;
        lutador.segurarAte = -1;
        lutador.segVisEm = -1;
        lutador.segVisAte = -1;
        lutador.desvioEmenda = -1;
        lutador.desvioProximo = null;
    }

    static void fimDosEfeitosDoGolpe(Mundo mundo, Lutador lutador) {
        Estilo estilo = ArmasLogica.estiloDe(mundo, lutador);
        lutador.carregando = false;
        lutador.cargaNivel = 0;
        lutador.multDano = 1;
        lutador.multPostura = 1;
        lutador.inaparavelAgora = false;
        lutador.vis.tremor = 0;
        // A mec-3 step that missed shrinks the length by encolheErro. Steps of type 5, steps with
        // a projectile and weapons other than 4 never shrink.
        if (estilo.mec == 3 && estilo.ki != null && lutador.passo != null && !lutador.golpeAcertou
                && lutador.passo.tipo != 5 && lutador.passo.proj == null && lutador.arma == 4) {
            mudarComprimento(mundo, lutador, -estilo.ki.encolheErro);
        }
    }

    static void tocar(Lutador lutador, String clipe, double tempo, double veloc, double mistura) {
        Lutador.Visual vis = lutador.vis;
        // The clip restarts if the name changes or time jumps back by more than 1ms. Incrementing
        // seq makes a restart of the same clip detectable.
        if (!Objects.equals(vis.clipe, clipe) || tempo < vis.t - 1) {
            vis.clipeAnt = vis.clipe;
            vis.seqAnt = vis.seq;
            vis.clipe = clipe;
            vis.seq++;
            vis.tInicio = tempo;
        }
        vis.t = tempo;
        vis.vel = veloc;
        vis.mistura = mistura;
        vis.segurando = false;
    }

    public static String clipeDaGuarda(Mundo mundo, Lutador lutador) {
        Estilo estilo = estiloDe(mundo, lutador);
        if (lutador.guardaSegura && estilo.defesa.bloqueio != null && !estilo.defesa.bloqueio.isEmpty() && !estilo.defesa.aguardarRmb)
            return estilo.defesa.bloqueio;
        return lutador.noChao
                ? estilo.guardaClipe
                : (estilo.guardaClipeAr != null ? estilo.guardaClipeAr : estilo.guardaClipe);
    }

    public static void entrarGuarda(Mundo mundo, Lutador lutador) {
        Estilo estilo = ArmasLogica.estiloDe(mundo, lutador);
        lutador.ritmoNivel = 0;
        lutador.tropeco = false;
        lutador.velMult = 1;
        mudarEstado(mundo, lutador, 0, 0);
        lutador.passo = null;
        lutador.t = 0;
        lutador.embainhado = estilo.mec == 2;
        lutador.vis.base = estilo.guardaClipe;
        // A transition clip that is still playing is not replaced by the guard clip.
        if (!(lutador.transicaoAte > lutador.relogio) || !Objects.equals(lutador.vis.clipe, lutador.transicaoClipe))
            tocar(lutador, ArmasLogica.clipeDaGuarda(mundo, lutador), 0, 1, 140);
    }

    static void atacar(Mundo mundo, Lutador lutador, int flags) {
        Estilo estilo = ArmasLogica.estiloDe(mundo, lutador);
        Lutador alvoQuebrado = alvoQuebrado(mundo, lutador);
        if (alvoQuebrado != null && estilo.punho && mundo.ganchos.podeFinalizar(mundo, lutador, alvoQuebrado)) {
            finalPunho(mundo, lutador, alvoQuebrado);
            return;
        }
        // && binds tighter than ||, so this reads (cena set and present in mundo.cenas) or fin not
        // empty.
        if (alvoQuebrado != null && (estilo.cena != null && mundo.cenas.get(estilo.cena) != null || !estilo.fin.isEmpty())
                && mundo.ganchos.podeFinalizar(mundo, lutador, alvoQuebrado)) {
            iniciarFinal(mundo, lutador, alvoQuebrado, flags);
            return;
        }
        // The blade check comes after the finishers, so a finisher still works with the blade off.
        if (estilo.mec == 3 && lutador.laminaApagadaAte >= mundo.agora) return;
        lutador.yaw = lutador.ent.yaw;
        // no início da corrente, a direção de entrada escolhe a escola do estilo divino
        if (estilo.divino && DivinoMotor.escolas && (estilo.escolaFrente != null || estilo.escolaTras != null || lutador.escola != 0)) {
            boolean emCombo = lutador.estado == 1 || (lutador.comboFim >= 0 && lutador.relogio <= lutador.comboFim);
            if (lutador.comboIdx == 0 && (!emCombo
                        || (lutador.estado == 1 && lutador.passo != null && lutador.passo.tipo == 0))
                    && lutador.contraAte < mundo.agora && lutador.forcarPasso == null) {
                int e = DivinoMotor.escolaDaDirecao(lutador.ent.frente);
                if (e != lutador.escola) {
                    lutador.escola = e;
                    // estiloDe depends on the school, so the style is read again after the change.
                    estilo = ArmasLogica.estiloDe(mundo, lutador);
                }
            }
        }
        Passo passo = null;
        // A forced step skips counters, marks, rhythm, the cima variant and stored charge.
        if (lutador.forcarPasso != null) {
            // passo forçado: executado uma única vez
            Passo escolhido = lutador.forcarPasso;
            lutador.forcarPasso = null;
            comecarPasso(mundo, lutador, escolhido);
            return;
        }
        // emCombo is taken before any state change. The rhythm reset below relies on this value.
        boolean emCombo = lutador.estado == 1 || (lutador.comboFim >= 0 && lutador.relogio <= lutador.comboFim);
        Passo contraDesta = lutador.contraPerfeito
                ? (estilo.contraPerfeito != null ? estilo.contraPerfeito : estilo.contra)
                : estilo.contra;
        if (lutador.contraAte >= mundo.agora && contraDesta != null) {
            passo = contraDesta;
            // Setting contraAte to -1 means one counter window yields one counter.
            lutador.contraAte = -1;
            emitir(mundo, 22, lutador.id, lutador.alvoContra, lutador.x, lutador.y + 1.0, lutador.z,
                    0, lutador.contraPerfeito ? 1 : 0, passo);
        } else if (estilo.investida != null
                && (lutador.noChao && (lutador.estado == 3
                        || lutador.relogio - lutador.dashFim <= mundo.P.posDashInvestidaMs)
                    || microDashPermiteInvestida(mundo, lutador))) {
            passo = estilo.investida;
            // micro-dash: a direção do micro-dash pode escolher um ramo no lugar da investida
            if (microDashPermiteInvestida(mundo, lutador)) {
                Passo ramoMicro = DivinoMotor.ramoDaDirecao(estilo, lutador.microDashDir);
                if (ramoMicro != null) passo = ramoMicro;
            }
            // Clearing the micro-dash keeps it from granting a second lunge.
            lutador.microDashFim = Double.NEGATIVE_INFINITY;
            lutador.microDashDir = 0;
        } else if (estilo.divino && usaPassosDoAr(mundo, lutador, estilo)) {
            passo = passoDoArDivino(lutador, estilo, flags);
        } else if (estilo.divino && DivinoMotor.marca && !estilo.detonaPor.isEmpty()
                && lutador.ultimoPasso != null && estilo.detonaPor.containsKey(lutador.ultimoPasso.clipe)
                && consumirMarca(mundo, lutador)) {
            // detonação de marca: o clipe do último passo escolhe o especial
            passo = estilo.detonaPor.get(lutador.ultimoPasso.clipe);
            lutador.comboIdx = 0;
        } else if (usaPassosDoAr(mundo, lutador, estilo)) {
            // The index wraps, e.g. with 3 air steps and arIdx 4 it plays index 1.
            passo = estilo.ar.get(lutador.arIdx % estilo.ar.size());
            lutador.arIdx++;
        } else if ((flags & 1) != 0 && estilo.lancador != null && lutador.noChao && ArmasLogica.finalPermitido(lutador, estilo)) {
            passo = estilo.divino && DivinoMotor.voltaB && lutador.volta == 1 && estilo.lancadorB != null
                    ? estilo.lancadorB : estilo.lancador;
        } else if ((flags & 2) != 0 && estilo.finalBaixo != null && lutador.noChao && ArmasLogica.finalPermitido(lutador, estilo)) {
            passo = estilo.divino && DivinoMotor.voltaB && lutador.volta == 1 && estilo.finalBaixoB != null
                    ? estilo.finalBaixoB : estilo.finalBaixo;
        } else if (estilo.pausa != null && lutador.estado == 0 && lutador.ultimoPasso != null
                && lutador.ultimoPasso.tipo == 0 && lutador.comboIdx == estilo.pausaDepois
                && lutador.fimClipe >= 0 && lutador.relogio > lutador.fimClipe
                && lutador.relogio <= lutador.comboFim) {
            passo = estilo.pausa;
        } else {
            // The chain restarts from the first step once the grace window has expired.
            if (lutador.estado != 1 && lutador.comboFim >= 0 && lutador.relogio > lutador.comboFim) lutador.comboIdx = 0;
            List<Passo> cadeia = DivinoMotor.corrente(estilo, lutador);
            if (!cadeia.isEmpty()) {
                passo = cadeia.get(lutador.comboIdx % cadeia.size());
                // With a chain of 3 and comboIdx 2, index 2 plays and the pointer wraps to 0,
                // which closes the chain.
                lutador.comboIdx = (lutador.comboIdx + 1) % cadeia.size();
                // a corrente fechou uma volta
                if (estilo.divino && lutador.comboIdx == 0) DivinoMotor.fimDaCorrente(estilo, lutador);
            }
        }
        if (passo == null) return;
        if (estilo.divino && !estilo.detonaPor.isEmpty() && !estilo.detonaPor.containsValue(passo))
            consumirMarca(mundo, lutador); // um golpe que não detona gasta a marca
        // Types 2 and 4 continue at the second combo step, e.g. a combo of 4 gives 1 and a combo
        // of 1 gives 0.
        if (passo.tipo == 2 || passo.tipo == 4) lutador.comboIdx = Math.min(1, estilo.combo.size() - 1);
        if (passo.tipo == 6 || passo.tipo == 8 || passo.tipo == 9) lutador.comboIdx = 0;
        // passos fora da corrente zeram o ponteiro
        if (estilo.divino) {
            if (passo == estilo.recuo || passo == estilo.rodeioD || passo == estilo.rodeioE) lutador.comboIdx = 0;
            if ((passo.tipo == 8 || passo.tipo == 9) && passo != estilo.arLancador && passo != estilo.arMeteoro)
                DivinoMotor.fimDaCorrente(estilo, lutador);
        }
        if (passo.tipo == 8) lutador.arIdx = 0;
        // ritmo: golpe de chão dentro da janela do passo atual sobe o nível
        if (estilo.mec == 2 && !lutador.semRitmo
                && lutador.estado == 1 && lutador.passo != null && lutador.passo.ritmo0 >= 0
                && lutador.t >= lutador.passo.ritmo0 && lutador.t <= lutador.passo.ritmo1
                && passo.tipo == 0) {
            lutador.ritmoNivel = (int) Math.min(mundo.P.ritmoMax, lutador.ritmoNivel + 1);
            emitir(mundo, 26, lutador.id, -1, lutador.x, lutador.y + 1.0, lutador.z, 0, lutador.ritmoNivel, passo);
        } else if (estilo.mec == 2 && (lutador.semRitmo || !emCombo)) lutador.ritmoNivel = 0;
        // The cima variant is used on the ground with any directional input, or for a plain step
        // during an air combo.
        if (passo.cima != null && ((lutador.noChao && (lutador.ent.frente != 0 || lutador.ent.lado != 0))
                || (ArmasLogica.comboNoAr(lutador) && passo.tipo == 0))) {
            passo = passo.cima;
        }
        comecarPasso(mundo, lutador, passo);
        // carga guardada é aplicada ao novo passo
        if (estilo.mec == 1 && lutador.cargaGuardada > 0 && estilo.carga != null) {
            ArmasLogica.aplicarNivel(mundo, lutador, estilo, 1);
            lutador.cargaGuardada = 0;
        }
    }

    // com ramosNoFinal, os finais só valem dentro do combo, no último passo da corrente
    static boolean finalPermitido(Lutador lutador, Estilo estilo) {
        if (estilo.divino && estilo.ramosNoFinal && DivinoMotor.ramosNoFinal) {
            List<Passo> cc = DivinoMotor.corrente(estilo, lutador);
            boolean emCombo = (lutador.estado == 1 || (lutador.comboFim >= 0 && lutador.relogio <= lutador.comboFim));
            // With a chain of 4, finals are allowed only while comboIdx is 3.
            return emCombo && !cc.isEmpty() && lutador.comboIdx % cc.size() == cc.size() - 1;
        }
        return true;
    }

    // consome todas as marcas vivas deixadas pelo atacante
    static boolean consumirMarca(Mundo mundo, Lutador atacante) {
        boolean consumeu = false;
        for (Lutador alvo : mundo.lutadores) {
            if (alvo == atacante || alvo.ausente) continue;
            if (alvo.marcaDe == atacante.id && alvo.marcaAte >= mundo.agora) {
                alvo.marcaAte = -1;
                alvo.marcaDe = -1;
                consumeu = true;
            }
        }
        return consumeu;
    }

    // golpe de ar no divino: lançador/meteoro pelos flags, senão o próximo passo da corrente de ar
    static Passo passoDoArDivino(Lutador lutador, Estilo estilo, int flags) {
        List<Passo> cadeia = DivinoMotor.correnteAr(estilo, lutador);
        boolean fimCorrente = !cadeia.isEmpty() && lutador.arIdx % cadeia.size() == cadeia.size() - 1;
        boolean pular = estilo.ramosNoFinal && DivinoMotor.ramosNoFinal && !fimCorrente;
        if ((flags & 1) != 0 && estilo.arLancador != null && !pular) {
            lutador.arIdx = 0;
            DivinoMotor.fimDaCorrente(estilo, lutador);
            return estilo.arLancador;
        }
        if ((flags & 2) != 0 && estilo.arMeteoro != null && !pular) {
            lutador.arIdx = 0;
            DivinoMotor.fimDaCorrente(estilo, lutador);
            return estilo.arMeteoro;
        }
        // An empty air chain gives null, and atacar then does nothing.
        if (cadeia.isEmpty()) return null;
        Passo passo = cadeia.get(lutador.arIdx % cadeia.size());
        lutador.arIdx++;
        // a corrente de ar fechou uma volta
        if (lutador.arIdx % cadeia.size() == 0) DivinoMotor.fimDaCorrente(estilo, lutador);
        return passo;
    }

    // ponto de emenda com o movimento anterior: devolve o tempo de entrada; a mistura vai em mundo.R[0]
    static double emendar(Mundo m, Lutador lutador, Passo passo) {
        double emenda = -1;
        String proximo = null;
        if (lutador.estado == 1 && lutador.passo != null) { emenda = lutador.passo.emenda; proximo = lutador.passo.proximoClipe; }
        else if (lutador.estado == 4) { emenda = lutador.desvioEmenda; proximo = lutador.desvioProximo; }
        // The default mix is misturaTardeMs. The branches below override it.
        m.R[0] = m.P.misturaTardeMs;
        // dentro da janela de ritmo não há emenda, só mistura
        if (lutador.estado == 1 && lutador.passo != null && lutador.passo.ritmo0 >= 0
                && lutador.t >= lutador.passo.ritmo0 && lutador.t <= lutador.passo.ritmo1) {
            m.R[0] = lutador.semRitmo ? 0 : 50;
            return 0;
        }
        // cancel antecipado: o clipe visual ainda está antes da emenda
        if (emenda >= 0 && proximo != null && proximo.equals(passo.clipe)
                && lutador.vis.t < emenda - 1
                && lutador.passo != null && lutador.passo.proximoArte >= 0
                && emenda - lutador.vis.t <= DivinoMotor.emendaAdiantadaMaxMs) {
            // A speed of zero or NaN counts as 1 so the division stays finite.
            double vClipe = lutador.vis.vel != 0 && !Double.isNaN(lutador.vis.vel) ? lutador.vis.vel : 1;
            // The mix covers the rest of the clip up to the splice point. E.g. emenda 300, vis.t
            // 240, speed 1.5 gives 40ms, floored at misturaMinMs.
            m.R[0] = Math.max(DivinoMotor.misturaMinMs, (emenda - lutador.vis.t) / vClipe);
            return 0;
        }
        // Outside [emenda-1, emenda+emendaFolgaMs] there is no splice and the late mix applies.
        if (emenda < 0 || proximo == null || proximo.isEmpty()
                || lutador.vis.t < emenda - 1
                || lutador.vis.t - emenda > m.P.emendaFolgaMs) return 0;
        // clipe exato: entra sem mistura, adiantado pelo atraso desde a emenda
        if (proximo.equals(passo.clipe)) {
            m.R[0] = 0;
            double velClipe = lutador.vis.vel != 0 && !Double.isNaN(lutador.vis.vel) ? lutador.vis.vel : 1;
            // E.g. vis.t 330, emenda 300, clip speed 1 and passo.vel 1.2 enter at 36ms, capped at
            // emendaFolgaMs.
            return Math.max(0, Math.min(m.P.emendaFolgaMs, (lutador.vis.t - emenda) / velClipe * passo.vel));
        }
        // mesma família de clipe (sem o sufixo de cima): mistura curta
        if (Objects.equals(Mat.semCima(proximo), Mat.semCima(passo.clipe))) m.R[0] = 60;
        return 0;
    }

    static void comecarPasso(Mundo m, Lutador lutador, Passo passo) {
        // Read before mudarEstado switches the state to 1.
        boolean emDash = lutador.estado == 3;
        Estilo estilo = ArmasLogica.estiloDe(m, lutador);
        if (lutador.armaDepois >= 0) {
            lutador.arma = lutador.armaDepois;
            lutador.armaDepois = -1;
        }
        // emendar reads estado, passo and the dodge splice, which mudarEstado clears, so it must
        // run first.
        double em = ArmasLogica.emendar(m, lutador, passo);
        em = Mat.round(em);
        double rampDur = passo.vel != 0 && !Double.isNaN(passo.vel) ? passo.vel : 1;
        // The blend ends by the active frame. E.g. ativo0 120, em 0, vel 2 gives at most 60ms.
        double mistura = Math.min(m.R[0], Math.max(0, (passo.ativo0 - em) / rampDur));
        int nivelKeep = lutador.ritmoNivel; // o mudarEstado zera o ritmo
        // mudarEstado only ends golpe effects when leaving state 1, so a step chained from a step
        // ends them here.
        if (lutador.estado == 1 && lutador.passo != null) ArmasLogica.fimDosEfeitosDoGolpe(m, lutador);
        mudarEstado(m, lutador, 1, passo.duracao);
        lutador.ritmoNivel = nivelKeep;
        lutador.passo = passo;
        lutador.t = em;
        lutador.tAnt = em;
        lutador.fase = ArmasLogica.faseDe(passo, em);
        lutador.acertados = 0;
        lutador.janela = -1;
        lutador.golpeAcertou = false;
        lutador.avancoFeito = 0;
        lutador.segurarAte = -1;
        lutador.alvo = -1;
        lutador.cargaCheia = false;
        lutador.apertoPendente = false;
        // This lets the next exit from state 1 open a new grace window.
        lutador.comboFim = -1;
        lutador.avEscala = passo.atravessa && passo.avDist > 0 ? ArmasLogica.escalaDaPassagem(m, lutador, passo) : 1;
        lutador.ondaFeita = false;
        lutador.estaloFeito = false;
        lutador.tropeco = false;
        lutador.embainhado = false;
        lutador.cargaFeita = false;
        lutador.projFeito = false;
        lutador.arcoN = -1;
        // com ritmo o golpe roda mais rápido
        if (estilo.mec == 2) lutador.velMult = 1 + m.P.ritmoVel * lutador.ritmoNivel;
        else lutador.velMult = 1;
        // segurarAte is set after mudarEstado has cleared it.
        if (lutador.avisoMs > 0 && passo.segurar >= 0) {
            lutador.segurarAte = lutador.relogio + lutador.avisoMs;
            lutador.vis.aviso = lutador.avisoVermelho ? 2 : 1;
            lutador.vis.avisoVermelho = lutador.avisoVermelho;
            emitir(m, 14, lutador.id, -1, lutador.x, lutador.y + 1.4, lutador.z, 0, lutador.avisoVermelho ? 1 : 0, passo);
        }
        // A warning applies to one step only.
        lutador.avisoMs = 0;
        // fora do dash e do voo, o golpe amortece a velocidade horizontal
        if (!emDash && !lutador.voando) { lutador.vx *= 0.3; lutador.vz *= 0.3; }
        // custoKi is a percentage of kiMax, e.g. 20 with kiMax 500 spends 100.
        if (estilo.mec == 3 && passo.custoKi > 0) ArmasLogica.gastarKi(m, lutador, passo.custoKi * lutador.kiMax / 100.0);
        tocar(lutador, passo.clipe, em, passo.vel * lutador.velMult, mistura);
        lutador.ultimoPasso = passo;
        emitir(m, 1, lutador.id, -1, lutador.x, lutador.y + 1.2, lutador.z, passo.parada, passo.tipo, passo);
    }

    static void erguerGuarda(Mundo m, Lutador lutador) {
        if (lutador.estado == 1 || lutador.estado == 2) entrarGuarda(m, lutador);
        // Checked after the line above. entrarGuarda leaves the state at 0, so guard is entered
        // only once.
        if (lutador.estado == 4) entrarGuarda(m, lutador);
        // o instante do aperto vale se cair dentro de 50ms mais a compensação; senão vale agora
        double tG = lutador.ent.tGuarda;
        // E.g. agora 1000 with 30ms compensation accepts a press time between 920 and 1000.
        lutador.tGuardaApertou = tG >= 0 && tG <= m.agora && tG >= m.agora - 50 - m.ganchos.compensacaoMs(lutador) ? tG : m.agora;
        lutador.apertoPendente = true;
        // The press time is used only once.
        lutador.ent.tGuarda = -1;
    }

    static void dash(Mundo m, Lutador lutador, int flags) {
        if (lutador.dashRecargaAte > m.agora) return;
        Lutador.Entrada entrada = lutador.ent;
        double dFrente = entrada.frente;
        double dLado = entrada.lado;
        // sem direção, o dash vai para trás
        if (dFrente == 0 && dLado == 0) dFrente = -1;
        double norma = Mat.hypot(dFrente, dLado);
        // The direction is normalised, e.g. (1,1) becomes 0.707 on each axis.
        double fx = dFrente / norma, fz = dLado / norma;
        // gira a direção de entrada pelo yaw (graus para radianos)
        double raio = entrada.yaw * 0.017453292519943295;
        double seno = Mat.sin(raio), coseno = Mat.cos(raio);
        lutador.dashDx = -seno * fx - coseno * fz;
        lutador.dashDz = coseno * fx - seno * fz;
        mudarEstado(m, lutador, 3, m.P.dashMs);
        lutador.passo = null;
        // The recharge counts from the dash start, so it covers the dash and the cooldown.
        lutador.dashRecargaAte = m.agora + m.P.dashMs + m.P.dashRecargaMs;
        ArmasLogica.tocar(lutador, ArmasLogica.estiloDe(m, lutador).guardaClipe, 0, 1, 80); // clipe da guarda durante o dash
        emitir(m, 8, lutador.id, -1, lutador.x, lutador.y + 0.9, lutador.z, 0, 0, null);
    }

}
