package com.dragonminez.champions.armas.logica;

/** Regras de combate: defesa, efeitos e reações dos acertos. */
public final class ArmasLogica {

    // --- resolverUm: aplica o efeito de um acerto conforme a defesa classificada ---

    static void resolverUm(Mundo mundo, Acerto ac) {
        Lutador a = ac.a, d = ac.d;
        Passo ps = ac.passo;
        // A defender in state 12 ignores the hit entirely unless the attacker is in state 11.
        if (d.estado == 12 && a.estado != 11) return;
        if (ac.cleave > 0) { resolverCleave(mundo, ac); return; }
        // An attacker in state 11 bypasses every defence (bloq 0). A non-negative defPre reuses a
        // class computed earlier, and a negative one asks for classification now.
        int bloq = a.estado == 11 ? 0
                : ac.defPre >= 0 ? ac.defPre
                : classificarDefesa(mundo, d, a, ps, ac.t);
        // An arc shot replaces whatever class was found, even for state 11. Only a safe guard held
        // in state 0, 7 or 14 blocks it, and parry or perfect never applies.
        if (ac.arco) { // disparo em arco: só a guarda segura bloqueia
            bloq = (d.guardaSegura && (d.estado == 0 || d.estado == 7
                    || d.estado == 14)) ? 1 : 0;
        }
        // Degrees to radians. For example, yaw 90 gives sen 1 and cos 0, so the attacker faces
        // (-1, 0).
        double yawRad = a.yaw * 0.017453292519943295;
        double sen = Mat.sin(yawRad), cos = Mat.cos(yawRad); // frente do atacante: (-sen, cos)
        Estilo estA = estiloDe(mundo, a), estD = estiloDe(mundo, d);
        Estilo.Defesa dfA = estA.defesa, dfD = estD.defesa;

        // defesa 5, ou perfeito de salto contra golpe corpo a corpo: salto temporal
        if (bloq == 5 || (bloq == 3 && dfD.perfeitoSalto && !ac.projetil)) {
            d.apertoPendente = false;
            d.falhas = 0;
            double pn = mundo.P.paradas[5];
            aplicarParada(mundo, a, pn, 5);
            aplicarParada(mundo, d, pn, 5);
            somarPostura(mundo, a, mundo.P.posturaPerfeito, d);
            Evento ev2 = emitir(mundo, 5, d.id, a.id, ac.x, ac.y, ac.z, 5, pn, ps);
            ev2.dx = ac.dx; ev2.dy = ac.dy; ev2.dz = ac.dz; ev2.t = ac.t;
            saltoTemporal(mundo, d, a);
            return;
        }

        // projétil aparado volta contra o atacante
        if (ac.projetil && (bloq == 2 || bloq == 3) && ac.proj != null) {
            Projetil proj = ac.proj;
            proj.ativo = true;
            proj.dono = d.id;
            proj.vx = -proj.vx;
            proj.vy = -proj.vy;
            proj.vz = -proj.vz;
            proj.acertados = 0L;
            proj.voltaEm = -1.0;
            proj.voltou = false;
            proj.perfura = 0;
            proj.vidaAte = mundo.agora + 900.0;
            d.apertoPendente = false;
            d.falhas = 0;
            Evento evp = emitir(mundo, 4, d.id, a.id, ac.x, ac.y, ac.z, 4, mundo.P.paradas[4], ps);
            evp.dx = ac.dx; evp.dz = ac.dz; evp.t = ac.t;
            mudarEstado(mundo, d, 4, 300.0);
            d.passo = null;
            tocarDefesa(d, dfD.desvioAlto, 30.0);
            return;
        }

        if (bloq == 2 || bloq == 3) { // parry / perfeito
            boolean perf = bloq == 3;
            double pn = mundo.P.paradas[perf ? 5 : 4];
            d.apertoPendente = false; d.falhas = 0;
            aplicarParada(mundo, a, pn, perf ? 5 : 4);
            aplicarParada(mundo, d, pn, perf ? 5 : 4);
            boolean quebraA = somarPostura(mundo, a, perf ? mundo.P.posturaPerfeito : mundo.P.posturaParry, d);
            // An attacker in state 9 keeps its state and gets no recoil or push.
            if (a.estado != 9) {
                Estilo.ClipeDefesa aparado = dfA.aparado;
                if (perf) {
                    // Ticks times 50 gives ms. For example, 10 ticks, seguraMs 200 and duracaoMs
                    // 600 give 200 + 500 + 200 = 900 ms.
                    double atordoa = (a.npc ? mundo.P.atordoaPveTicks : mundo.P.atordoaPvpTicks) * 50.0;
                    double segura = Math.max(0.0, aparado.seguraMs);
                    mudarEstado(mundo, a, 6, segura + atordoa + Mat.round((aparado.duracaoMs - segura) * 0.5));
                    // The visual hold uses the raw seguraMs, while the duration above clamps a
                    // negative value to 0.
                    a.segVisEm = aparado.seguraMs;
                    a.segVisAte = segura + atordoa;
                } else {
                    mudarEstado(mundo, a, 5, mundo.P.aparadoMs);
                }
                a.passo = null;
                tocar(a, aparado.clipe, 0.0, 1.0, mundo.P.misturaAparadoMs);
                // The push is opposite to the attacker's front, so the attacker is thrown
                // backwards.
                a.vx = sen * 0.12;
                a.vz = -cos * 0.12;
            }
            // The auto counter returns before the counter window and defence clip below are set.
            // contraAte -1 marks no timed window, yet a posture break is still applied.
            if (perf && estD.divino && estD.contraAuto && DivinoMotor.contraAuto
                    && estD.contraPerfeito != null && d.cena == null) {
                d.tUltAcertoOuParry = mundo.agora;
                d.alvoContra = a.id; d.contraPerfeito = true; d.contraAte = -1;
                d.yaw = Mat.yawPara(d.x, d.z, a.x, a.z);
                Evento evc = emitir(mundo, 5, d.id, a.id, ac.x, ac.y, ac.z, 5, pn, ps);
                evc.dx = ac.dx; evc.dy = ac.dy; evc.dz = ac.dz; evc.t = ac.t;
                emitir(mundo, 22, d.id, a.id, d.x, d.y + 1.0, d.z, 0, 1.0, estD.contraPerfeito);
                comecarPasso(mundo, d, estD.contraPerfeito);
                if (quebraA)
                    quebrar(mundo, a, d);
                return;
            }
            // A contact point more than 1.05 above the defender's feet picks the high deflection.
            Estilo.ClipeDefesa vdef = perf ? dfD.perfeito
                    : ac.y - d.y > 1.05 ? dfD.desvioAlto : dfD.desvioBaixo;
            {
                // The defence state always lasts at least 150 ms.
                mudarEstado(mundo, d, 4, Math.max(150.0, vdef.duracaoMs - vdef.contatoMs));
                d.passo = null;
                d.desvioEmenda = vdef.emendaMs;
                d.desvioProximo = vdef.proximo;
                tocarDefesa(d, vdef, 30.0);
            }
            d.contraAte = mundo.agora + mundo.P.contraJanelaMs;
            d.contraPerfeito = perf;
            d.alvoContra = a.id;
            d.tUltAcertoOuParry = mundo.agora;
            Evento evb = emitir(mundo, perf ? 5 : 4, d.id, a.id, ac.x, ac.y, ac.z, perf ? 5 : 4, pn, ps);
            evb.dx = ac.dx; evb.dy = ac.dy; evb.dz = ac.dz; evb.t = ac.t;
            // agulhas do perfeito: agendadas para depois do contato do clipe, ou imediatas
            if (perf && dfD.perfeitoAgulhas) {
                Estilo.Agulhas ag = vdef.agulhas;
                // Needles wait only when their time falls after clip contact. Otherwise, including
                // when the clip has none, they fire now.
                if (ag != null && ag.tMs > vdef.contatoMs) {
                    d.agulhasEm = ag.tMs; d.agulhasAlvo = a.id;
                } else agulhas(mundo, d, a);
            }
            if (quebraA)
                quebrar(mundo, a, d);
            return;
        }

        if (bloq == 1) { // bloqueio
            // A block lowers the stop level by one, never below 0. For example, 3 becomes 2.
            int parB = Math.max(0, ps.parada - 1);
            double msB = paradaMs(mundo, parB, false);
            // The weight-based stop overrides the level with a fraction of the step's own ms.
            if (ps.paradaMs >= 0 && DivinoMotor.paradaPeso)
                msB = ps.paradaMs * DivinoMotor.paradaGuardaFracao;
            // A projectile never freezes its shooter.
            if (!ac.projetil) aplicarParada(mundo, a, msB, parB);
            aplicarParada(mundo, d, msB, parB);
            d.apertoPendente = false;
            mudarEstado(mundo, d, 7,
                    Math.min(mundo.P.bloqueioMaxMs, dfD.atingida.duracaoMs - dfD.atingida.contatoMs));
            d.passo = null;
            tocarDefesa(d, dfD.atingida, 30.0);
            double recuo = DivinoMotor.recuoDe(estD);
            if (estD.divino && estD.armaduraDefesa && DivinoMotor.armadura) {
                // armadura de defesa: o defensor não recua, o atacante é empurrado
                recuo = 0.0;
                a.vx += sen * DivinoMotor.armaduraEmpurraAtacante;
                a.vz += -cos * DivinoMotor.armaduraEmpurraAtacante;
            }
            // The defender slides along the attacker's front. Armour sets recuo to 0, so only the
            // attacker moves.
            d.vx += -sen * ps.empurra * 0.5 * recuo;
            d.vz += cos * ps.empurra * 0.5 * recuo;
            // A pressure of 0 or NaN counts as 1.
            double pressao = dfA.pressaoGuarda != 0.0 && !Double.isNaN(dfA.pressaoGuarda)
                    ? dfA.pressaoGuarda : 1.0;
            boolean quebraD = somarPostura(mundo, d,
                    ps.postura * mundo.P.posturaBloqueioMult * pressao * a.multPostura
                    * (estiloDe(mundo, a).mec == 2 ? 1.0 + mundo.P.ritmoPostura * a.ritmoNivel : 1.0), a);
            Evento evg = emitir(mundo, 3, a.id, d.id, ac.x, ac.y, ac.z, parB, msB, ps);
            evg.dx = ac.dx; evg.dy = ac.dy; evg.dz = ac.dz; evg.t = ac.t;
            // The charge is granted only while none is stored, and it tests the step's unreduced
            // stop level.
            if (dfD.guardaImpacto && ps.parada >= 2 && d.cargaGuardada == 0) {
                d.cargaGuardada = 1;
                emitir(mundo, 45, d.id, a.id, d.x, d.y + 1.2, d.z, 0, 1.0, null);
            }
            if (quebraD)
                quebrar(mundo, d, a);
            a.tUltAcertoOuParry = mundo.agora;
            return;
        }

        if (bloq == 4) { // defesa planejada de passo: postura cheia e quebra
            // Posture is filled to its maximum before the break, whatever it was.
            d.postura = d.posturaMax;
            Evento ev = emitir(mundo, 18, a.id, d.id, ac.x, ac.y, ac.z, 6,
                    mundo.P.paradas[6], ps);
            ev.dx = ac.dx; ev.dy = ac.dy; ev.dz = ac.dz; ev.t = ac.t;
            quebrar(mundo, d, a);
            return;
        }

        // o golpe acerta: armadura do defensor durante a carga ou a janela de armadura do passo
        boolean rainharmadura = estD.divino && !a.npc && !d.npc; // armadura divina entre jogadores
        // Armour holds only during charge or inside the inclusive armour window, and only against
        // light hits (stop level ≤ 1) that neither break guard nor are unparryable. A divine
        // defender needs the armour switch, and between players only level ≤ 0 hits are absorbed.
        if (d.estado == 1 && d.passo != null
                && (d.carregando || (d.passo.armadura0 >= 0 && d.t >= d.passo.armadura0
                    && d.t <= d.passo.armadura1)) && ps.parada <= 1 && !ps.quebraGuarda
                && !a.inaparavelAgora
                && (!estD.divino || (DivinoMotor.armadura && (!rainharmadura || ps.parada <= 0)))) {
            // For example, dano 0.5 with a 0.5 multiplier gives round(40 × 0.5 × 0.5) = 10.
            double dHp = Mat.round(40.0 * ps.dano * (rainharmadura ? DivinoMotor.armaduraPvpMult : mundo.P.armaduraMult));
            d.vida = Math.max(0.0, d.vida - dHp);
            a.danoTotal += dHp;
            somarPostura(mundo, d, ps.postura * mundo.P.armaduraMult, a);
            // sofre o dano, mas não recua
            aplicarParada(mundo, a, paradaMs(mundo, 0, false), 0);
            Evento ev4 = emitir(mundo, 24, a.id, d.id, ac.x, ac.y, ac.z, 0, dHp, ps);
            ev4.dx = ac.dx; ev4.dy = ac.dy; ev4.dz = ac.dz; ev4.t = ac.t;
            a.golpeAcertou = true;  a.tUltAcertoOuParry = mundo.agora;
            return;
        }

        // The last window of the last finisher step takes stop level 7.
        boolean ultimo = a.estado == 11 && a.finalPasso >= estiloDe(mundo, a).fin.size() - 1
                && ac.janela == ps.nJan - 1;
        boolean emenda = ps.nJan > 1 && ac.janela < ps.nJan - 1;
        // Middle and later chain windows use level 0, while the first window keeps the step's
        // level.
        int par = ultimo ? 7 : emenda && ac.janela > 0 ? 0 : ps.parada;
        double ms = par == 7 ? mundo.P.paradas[7] : paradaMs(mundo, par, ac.ponta);
        // The weight-based stop never replaces chain windows or the finisher stop.
        if (ps.paradaMs >= 0 && DivinoMotor.paradaPeso && par != 7 && !emenda)
            ms = ps.paradaMs;  // parada por peso
        if (!ac.projetil) aplicarParada(mundo, a, ms, par);
        aplicarParada(mundo, d, ms, par);

        double multD = estA.mec == 2 ? 1.0 + mundo.P.ritmoDano * a.ritmoNivel : 1.0;    // ritmo: dano
        double multP = estA.mec == 2 ? 1.0 + mundo.P.ritmoPostura * a.ritmoNivel : 1.0; // ritmo: postura
        // The tip adds 15%, so dano 1.0 gives 46. Projectiles ignore the attacker's damage
        // multiplier.
        double dHp = Mat.round(40.0 * ps.dano * (ac.ponta ? 1.15 : 1.0)
                * (ac.projetil ? 1.0 : a.multDano) * multD);
        d.vida = Math.max(0.0, d.vida - dHp);
        a.danoTotal += dHp;
        a.golpeAcertou = true;  a.tUltAcertoOuParry = mundo.agora;

        // mecânica 3 com arma 4: o comprimento cresce ao acertar e encolhe ao apanhar
        if (estA.mec == 3 && a.arma == 4 && !ac.projetil && estA.ki != null)
            mudarComprimento(mundo, a, estA.ki.passo);
        if (estD.mec == 3 && d.arma == 4 && estD.ki != null)
            mudarComprimento(mundo, d, -estD.ki.encolheApanha);

        Evento ev = emitir(mundo, a.estado == 11 ? 7 : 2, a.id, d.id,
                ac.x, ac.y, ac.z, par, dHp, ps);
        ev.dx = ac.dx; ev.dy = ac.dy; ev.dz = ac.dz; ev.ponta = ac.ponta; ev.t = ac.t; ev.janela = ac.janela;

        // Damage and the event still land, but no mark, posture or reaction follows.
        if (d.estado == 12) return;

        // marca do estilo divino em golpes que detonam
        if (estA.divino && DivinoMotor.marca && !ac.projetil && estA.detonaPor.containsKey(ps.clipe)) {
            d.marcaAte = mundo.agora + (estA.circulo ? DivinoMotor.marcaCirculoMs : DivinoMotor.marcaMs);
            d.marcaDe = a.id;
        }

        // golpe inaparável antes do contato: só soma postura
        if (d.estado == 1 && d.passo != null && (d.passo.inaparavel || d.inaparavelAgora)
                && d.t < d.passo.contato) {
            somarPostura(mundo, d, ps.postura, a);
            return;
        }
        double limpo = estA.divino && DivinoMotor.posturaLimpo && !ac.projetil ? estA.posturaLimpo : 1.0;
        if (d.estado != 9
                && somarPostura(mundo, d, ps.postura * (ac.projetil ? 1.0 : a.multPostura) * multP * limpo, a)) {
            quebrar(mundo, d, a); return;
        }
        // alvo já atordoado: só é empurrado
        if (d.estado == 9) {
            d.vx += -sen * ps.empurra * 0.3;
            d.vz += cos * ps.empurra * 0.3;
            return;
        }

        // The hook may replace the step's reaction level.
        reagir(mundo, d, a, ps, ac, emenda, mundo.ganchos.reacao(mundo, a, d, ps, ps.reacao, emenda));
        if (ps.puxa > 0 && !ac.projetil) puxar(mundo, d, a, ps.puxa);
        // The attacker's jump is queued only when it stands on the ground with espaco set.
        if (ps.lanca && ps.salto && ps.salto0 < 0 && a.ent.espaco && a.noChao)
            a.saltoPendente = true;
    }

    /** Acerto de golpe em área: dano, postura e empurrão escalados por {@code cleave}. */
    static void resolverCleave(Mundo mundo, Acerto ac) {
        Lutador a = ac.a, d = ac.d;
        Passo ps = ac.passo;
        double cleave = ac.cleave;
        // Area hits skip the state 11 bypass and the arc rule.
        int bloq = ac.defPre >= 0 ? ac.defPre : classificarDefesa(mundo, d, a, ps, ac.t);
        Estilo estA = estiloDe(mundo, a), estD = estiloDe(mundo, d);
        double multD = estA.mec == 2 ? 1.0 + mundo.P.ritmoDano * a.ritmoNivel : 1.0;
        double multP = estA.mec == 2 ? 1.0 + mundo.P.ritmoPostura * a.ritmoNivel : 1.0;
        double ms = paradaMs(mundo, 0, false);
        // Any non-zero class, parry and perfect included, becomes a level 0 block.
        if (bloq != 0) { // qualquer defesa vale como bloqueio
            Estilo.Defesa dfD = estD.defesa;
            aplicarParada(mundo, d, ms, 0);
            d.apertoPendente = false;
            mudarEstado(mundo, d, 7,
                    Math.min(mundo.P.bloqueioMaxMs, dfD.atingida.duracaoMs - dfD.atingida.contatoMs));
            d.passo = null;
            tocarDefesa(d, dfD.atingida, 30.0);
            empurrarCleave(d, a, ps.empurra * 0.5 * cleave);
            boolean quebraD = somarPostura(mundo, d,
                    ps.postura * mundo.P.posturaBloqueioMult * mundo.P.cleavePostura * a.multPostura * multP, a);
            Evento evg = emitir(mundo, 3, a.id, d.id, ac.x, ac.y, ac.z, 0, ms, ps);
            evg.dx = ac.dx; evg.dy = ac.dy; evg.dz = ac.dz; evg.t = ac.t;
            evg.cleave = cleave;
            if (quebraD)
                quebrar(mundo, d, a);
            return;
        }

        // Unlike single hits, area armour ignores the stop level and the divine rules.
        if (d.estado == 1 && d.passo != null
                && (d.carregando || (d.passo.armadura0 >= 0 && d.t >= d.passo.armadura0
                    && d.t <= d.passo.armadura1))
                && !ps.quebraGuarda && !a.inaparavelAgora) {
            double dHp = Mat.round(40.0 * ps.dano * cleave * mundo.P.armaduraMult);
            d.vida = Math.max(0.0, d.vida - dHp);
            a.danoTotal += dHp;
            somarPostura(mundo, d, ps.postura * mundo.P.armaduraMult * mundo.P.cleavePostura, a);
            Evento ev4 = emitir(mundo, 24, a.id, d.id, ac.x, ac.y, ac.z, 0, dHp, ps);
            ev4.dx = ac.dx; ev4.dy = ac.dy; ev4.dz = ac.dz; ev4.t = ac.t;
            ev4.cleave = cleave;
            return;
        }

        double dHp = Mat.round(40.0 * ps.dano * cleave * a.multDano * multD);
        d.vida = Math.max(0.0, d.vida - dHp);
        a.danoTotal += dHp;
        a.golpeAcertou = true;  a.tUltAcertoOuParry = mundo.agora;
        // Only the defender freezes, and the attacker gets no stop.
        aplicarParada(mundo, d, ms, 0);
        Evento ev = emitir(mundo, 2, a.id, d.id, ac.x, ac.y, ac.z, 0, dHp, ps);
        ev.dx = ac.dx; ev.dy = ac.dy; ev.dz = ac.dz; ev.ponta = false; ev.t = ac.t; ev.janela = ac.janela;
        ev.cleave = cleave;

        if (d.estado == 12) return;

        if (d.estado == 1 && d.passo != null && (d.passo.inaparavel || d.inaparavelAgora)
                && d.t < d.passo.contato) {
            somarPostura(mundo, d, ps.postura * mundo.P.cleavePostura, a);
            return;
        }
        if (d.estado != 9
                && somarPostura(mundo, d, ps.postura * mundo.P.cleavePostura * a.multPostura * multP, a)) {
            quebrar(mundo, d, a); return;
        }
        if (d.estado == 9) {
            empurrarCleave(d, a, ps.empurra * 0.3 * cleave);
            return;
        }
        reagirCleave(mundo, d, a, ps, ac, cleave);
    }

    /**
     * Reação a golpe em área: sempre empurra; a reação animada só ocorre fora do período
     * livre ({@code cleaveLivreAte}) e se não houver reação forte em curso.
     */
    static void reagirCleave(Mundo mundo, Lutador d, Lutador a, Passo ps, Acerto ac, double cleave) {
        final boolean voo = vooFirme(d);
        // Firm flight cuts the push to 20%.
        empurrarCleave(d, a, ps.empurra * cleave * (voo ? 0.20 : 1.0));

        // The reaction is skipped during the grace period or while a strong reaction still has
        // time left.
        if (mundo.agora >= d.cleaveLivreAte
                && !(d.estado == 8 && d.reacao != 0 && d.tEstado < d.durEstado)) {
            boolean topo = passoAmplo(a, ps) && ps.reacao >= 1;
            boolean noAr = !d.noChao;
            boolean baseVaga = d.estado == 8 && d.reacao == 0;
            double dur = topo ? 600.0 : 300.0;
            mudarEstado(mundo, d, 8, dur);
            d.passo = null;
            d.reacao = topo ? 1 : 0;
            d.levantando = false;
            d.reacaoDx = ac.dx; d.reacaoDz = ac.dz;
            if (noAr && !voo) {
                d.vy = Math.max(d.vy, mundo.P.refrescoAr);
                d.lancado = true;
            }
            d.apanhandoNoAr = !d.noChao || d.vy > 0;
            if (topo) tocar(d, ladoDaReacao(d, a), 0.0, 1.0, 40.0);
            else if (!baseVaga) tocar(d, clipeDaGuarda(mundo, d), 0.0, 1.0, 80.0);
            // For example, a 300 ms reaction with a 200 ms grace frees d 500 ms from now.
            d.cleaveLivreAte = mundo.agora + dur + mundo.P.cleaveGracaMs;
        }
    }

    /** Empurra {@code d} para longe de {@code a} no plano horizontal. */
    static void empurrarCleave(Lutador d, Lutador a, double forca) {
        double dx = d.x - a.x, dz = d.z - a.z;
        double dist = Mat.hypot(dx, dz);
        // Coinciding positions give no direction, and a force of zero or less pushes nothing.
        if (dist < 1e-6 || forca <= 0) return;
        d.vx += dx / dist * forca; d.vz += dz / dist * forca;
    }

    static void reagir(Mundo mundo, Lutador d, Lutador a, Passo ps, Acerto ac, boolean emenda) {
        // The step's own reaction is used, with no hook.
        reagir(mundo, d, a, ps, ac, emenda, ps.reacao);
    }
}
