package com.dragonminez.champions.armas.logica;
import java.util.List;
import java.util.Objects;

public final class ArmasLogica {

    /** Inicia a cena: prende atacante e vítima aos trilhos, zera velocidades e emite o início. */
    public static void iniciarCena(Mundo mundo, Lutador atac, Lutador vit, Cena cena) {
        // If the target is not valid, it returns with no state changed.
        if (!mundo.ganchos.podeAlvejar(mundo, atac, vit)) return;
        double lerChao = mundo.ganchos.chaoDaCena(mundo, vit);
        atac.cena = cena;
        atac.cenaT = 0;
        atac.cenaEv = 0;
        atac.cenaOutro = vit.id;
        atac.cenaSolta = false;
        atac.cenaGuardado = 0;
        atac.cenaOx = vit.x; atac.cenaOz = vit.z;
        atac.cenaYaw = Mat.yawPara(vit.x, vit.z, atac.x, atac.z);
        atac.cenaOy = lerChao;
        // Offset vive em coordenada local da cena, não no mundo.
        double sin = Mat.sin(atac.cenaYaw * 1.7453292519943295E-2), cos = Mat.cos(atac.cenaYaw * 1.7453292519943295E-2);
        double dx = atac.x - atac.cenaOx, dz = atac.z - atac.cenaOz;
        // This is the transpose of the rotation in cenaParaMundo, so cenaParaMundo(lx, _, lz)
        // returns the attacker's current x and z. The two formulas must change together.
        double lx = dx * (-sin) + dz * (cos), lz = dx * (-cos) + dz * (-sin);
        // At ms 0 with alfa 1, the track start plus this offset is the attacker's real position.
        // The scene therefore starts without a jump.
        atac.cenaDx = lx - cena.atk[0];   // offset = onde o atacante está em relação ao início do trilho, em coord. da cena
        atac.cenaDz = lz - cena.atk[2];

        mudarEstado(mundo, atac, 11, cena.dur);
        atac.passo = null;
        atac.t = 0;
        mudarEstado(mundo, vit, 12, 0);
        vit.passo = null;

        vit.cena = cena;
        vit.cenaOutro = atac.id;
        vit.vz = vit.vy = vit.vx = 0;
        atac.vz = atac.vy = atac.vx = 0;

        if (cena.atkClipe != null) tocar(atac, cena.atkClipe, 0, 1.0, 80);
        if (cena.vitClipe != null) tocar(vit, cena.vitClipe, 0, 1.0, 60);
        Evento e = emitir(mundo, 38, atac.id, vit.id, vit.x, vit.y + 1, vit.z, 0, atac.cenaYaw, null);
        e.cena = cena;
        emitir(mundo, 16, atac.id, vit.id, vit.x, vit.y + 1, vit.z, 0, 0, null);
        // The first pose is applied immediately, so both fighters are on their tracks at ms 0.
        posarCena(mundo, atac, vit, cena, 0);
    }

    /** Interpolação linear do trilho (x, y, z, yaw por ponto a cada 50 ms); yaw pelo menor ângulo; ms/50 clampado em [0, n-1]. */
    public static void caminhoEm(double[] pontos, int n, double ms, double[] saida, double[] saltos) {
        // Example: ms 120 with n 5 gives f 2.4, ia 2, ib 3, t 0.4. From ms 200 on, f stays 4 and
        // ib equals ia, so the last point holds.
        double f = Mat.clamp(ms / 50, 0.0, n - 1);
        int ia = (int) Math.floor(f), ib = ia + 1 < n ? ia + 1 : ia;
        double t = f - ia;
        // Corte de trilho: o segmento que termina num salto não interpola, fica no ponto anterior.
        if (saltos != null) for (double m : saltos) if (m == ib * 50 && ib != ia) { t = 0; break; }
        for (int k = 0; k < 3; k++) saida[k] = pontos[ia * 4 + k] + (pontos[ib * 4 + k] - pontos[ia * 4 + k]) * t;
        saida[3] = pontos[ia * 4 + 3] + Mat.difAng(pontos[ib * 4 + 3], pontos[ia * 4 + 3]) * t;
    }

    /** Rotaciona (dx,dy,dz) locais da cena pelo yaw da captura e soma a âncora capturada. */
    public static void cenaParaMundo(Lutador atac, double dx, double dy, double dz, double[] out, int off) {
        double sin = Mat.sin(atac.cenaYaw * 1.7453292519943295E-2), cos = Mat.cos(atac.cenaYaw * 1.7453292519943295E-2);
        out[off] = atac.cenaOx + dx * (-sin) + dz * (-cos);
        out[off + 1] = atac.cenaOy + dy;
        out[off + 2] = atac.cenaOz + dx * (cos) + dz * (-sin);
    }

    public static double yawCenaParaMundo(Lutador atac, double yawLocal) {
        double cos = Mat.cos(yawLocal * 1.7453292519943295E-2), sin = -Mat.sin(yawLocal * 1.7453292519943295E-2);
        double s = Mat.sin(atac.cenaYaw * 1.7453292519943295E-2), c = Mat.cos(atac.cenaYaw * 1.7453292519943295E-2);
        // Sine and cosine terms reduce to cenaYaw minus yawLocal, wrapped by atan2 into (-180,
        // 180] degrees. Example: cenaYaw 90 and local 30 give 60.
        return Mat.atan2(-(-s * cos + -c * sin), c * cos + (-s) * sin) / 1.7453292519943295E-2;
    }

    static void posarCena(Mundo mundo, Lutador atac, Lutador vit, Cena cena, double ms) {
        // mundo.C is shared scratch space. Slots 0 to 3 hold the track sample and slots 4 to 6
        // hold world output. Arguments are read by value before slots 4 to 6 are written.
        double[] tmp = mundo.C;
        caminhoEm(cena.atk, cena.atkN, ms, tmp, cena.saltos);
        // Desliza da origem real para o trilho até cena.origemAte.
        double alfa = cena.origemAte > 0 ? 1 - Mat.curva(2, ms / cena.origemAte) : 0;
        cenaParaMundo(atac, tmp[0] + atac.cenaDx * alfa, tmp[1], tmp[2] + atac.cenaDz * alfa, tmp, 4);
        atac.x = tmp[4]; atac.y = tmp[5]; atac.z = tmp[6];
        atac.yaw = yawCenaParaMundo(atac, tmp[3]);
        if (vit == null || atac.cenaSolta) return;
        // The victim's track stops at cena.solta, holding its pose up to the release.
        caminhoEm(cena.vit, cena.vitN, Math.min(ms, cena.solta), tmp, null);
        cenaParaMundo(atac, tmp[0], tmp[1], tmp[2], tmp, 4);
        vit.x = tmp[4]; vit.y = tmp[5]; vit.z = tmp[6];
        vit.yaw = yawCenaParaMundo(atac, tmp[3]);
        vit.noChao = (vit.y - atac.cenaOy) <= 1.0E-3;
    }

    /** Sub-passo do atacante em cena: registra o congelamento da vítima e avança a cena pelo tempo que anda. */
    static void avancarCenaMeio(
        Mundo mundo,
        Lutador atac,
        int layer,
        double anda,
        Lutador.SubRegistro reg
    ) {
        Lutador vitR = atac.cenaOutro >= 0 ? mundo.lutador(atac.cenaOutro) : null;
        // A scene victim returns early in avancar and never fills its own record. The attacker
        // writes it for the same layer, with the victim frozen for the part of the 25 ms the
        // attacker does not walk.
        Lutador.SubRegistro freeze = vitR != null && !atac.cenaSolta ? vitR.sub[layer] : null;
        if (freeze != null) {
            freeze.t0 = vitR.vis.t;
            freeze.seq0 = vitR.vis.seq;
            freeze.congela = 25.0 - anda;
            freeze.anda = anda;
        }
        if (anda > 0) {
            atac.relogio += anda;
            atac.tEstado += anda;
            atac.livreTick += anda;
            avancarCena(mundo, atac, anda);
        }
        reg.t1 = atac.vis.t;
        reg.seq1 = atac.vis.seq;
        if (freeze != null) {
            freeze.t1 = vitR.vis.t;
            freeze.seq1 = vitR.vis.seq;
        }
    }

    static void avancarCena(Mundo mundo, Lutador atac, double dt) {
        Cena cena = atac.cena;
        Lutador vit = atac.cenaOutro >= 0 ? mundo.lutador(atac.cenaOutro) : null;
        // Before release, a broken link cancels the scene. The victim may be missing, absent, in
        // another scene, paired with someone else, or no longer targetable.
        if (!atac.cenaSolta && (vit == null || vit.ausente || vit.cena != cena || vit.cenaOutro != atac.id
            || !mundo.ganchos.podeAlvejar(mundo, atac, vit))) { cancelarCena(mundo, atac); return; }

        double escala = 1.0;
        // Intervals are half-open [start, end). If several match, the last one wins. Outside all
        // of them, scene time runs at 1.0.
        for (double[] par : cena.tempos) if (atac.cenaT >= par[0] && atac.cenaT < par[1]) escala = par[2];
        double anterior = atac.cenaT;
        // Scene time is clamped to dur, so the end check below fires once.
        atac.cenaT = Math.min(cena.dur, atac.cenaT + dt * escala);
        posarCena(mundo, atac, vit, cena, atac.cenaT);
        atac.vis.t = atac.cenaT;
        // O tempo visual da vítima para em cena.solta.
        if (vit != null && !atac.cenaSolta) vit.vis.t = Math.min(atac.cenaT, cena.solta);

        // Each salto fires once, on the step where scene time crosses it. The event carries the
        // salto index.
        for (int k = 0; k < cena.saltos.length; k++)
            if (anterior < cena.saltos[k] && atac.cenaT >= cena.saltos[k])
                emitir(mundo, 50, atac.id, vit != null ? vit.id : -1, atac.x, atac.y, atac.z, 0, k, null);

        // Events must be sorted by ms. Several can fire in one step, and cenaEv never moves
        // backwards.
        while (atac.cenaEv < cena.eventos.length && cena.eventos[atac.cenaEv].ms <= atac.cenaT) {
            Cena.Evento j = cena.eventos[atac.cenaEv++];
            // An acerto with no victim falls through to the generic event.
            if ("acerto".equals(j.tipo) && vit != null) { acertoDeCena(mundo, atac, vit, cena, j); continue; }
            Evento e = emitir(mundo, 39, atac.id, vit != null ? vit.id : -1, atac.x, atac.y + 1, atac.z, 0, atac.cenaEv - 1, null);
            e.cena = cena; e.json = j;
        }

        if (vit != null && !atac.cenaSolta && atac.cenaT >= cena.solta) {
            atac.cenaSolta = true;
            // Velocidade de solta: coord. da cena -> mundo, mesmo yaw do deslize.
            double sin = Mat.sin(atac.cenaYaw * 1.7453292519943295E-2), cos = Mat.cos(atac.cenaYaw * 1.7453292519943295E-2);
            // This uses the same rotation as cenaParaMundo, applied to soltaVel, so the release
            // velocity stays consistent with the scene frame.
            vit.vx = sin * (-cena.soltaVel[0]) + cos * (-cena.soltaVel[2]);
            vit.vz = cos * (cena.soltaVel[0]) + sin * (-cena.soltaVel[2]);
            vit.vy = cena.soltaVel[1];
            vit.cena = null;
            vit.lancado = vit.vy > 0 || (vit.y - atac.cenaOy) > 0.01;
            // This is always the negation of lancado.
            vit.noChao = !((vit.y - atac.cenaOy) > 0.01) && !(vit.vy > 0);
            mudarEstado(mundo, vit, 8, 1400.0);
            vit.reacao = 3;
            tocar(vit, cena.soltaReacao, 0, 1.0, 60);
            vit.postura = 0;
            vit.protecaoAte = mundo.agora + 1400.0;
            emitir(mundo, 40, atac.id, vit.id, vit.x, vit.y + 1, vit.z, 0, 0, null);
        }

        if (atac.cenaT >= cena.dur) {
            atac.cena = null;
            emitir(mundo, 41, atac.id, vit != null ? vit.id : -1, atac.x, atac.y + 1, atac.z, 0, 0, null);
            emitir(mundo, 20, atac.id, vit != null ? vit.id : -1, vit != null ? vit.x : atac.x, vit != null ? vit.y + 1 : atac.y + 1, vit != null ? vit.z : atac.z, 0, 0, null);
            // The attacker ends on the floor height captured at the start.
            atac.y = atac.cenaOy; atac.noChao = true;
            entrarGuarda(mundo, atac);
        }
    }

    /** Acerto de cena: parada nos dois, dano na vítima (guardado até o golpe final se fosse matar) e evento de acerto. */
    static void acertoDeCena(Mundo mundo, Lutador atac, Lutador vit, Cena cena, Cena.Evento j) {
        boolean finalizacao = j.fim;
        int parClasse = K.indice(K.PARADA_NOMES, j.parada != null ? j.parada : "medio");
        // An unknown parada name falls back to index 1, and a finalization always uses index 7.
        if (parClasse < 0) parClasse = 1;
        if (finalizacao) parClasse = 7;
        double par = mundo.P.paradas[parClasse];
        aplicarParada(mundo, atac, par, parClasse);
        aplicarParada(mundo, vit, par, parClasse);
        double doClipe = mundo.P.cenaDanoMult * 40;
        // For player victims, damage per unit of multiplier is capped at a fraction of vidaMax.
        if (!vit.npc) doClipe = Math.min(doClipe, mundo.P.cenaTetoJogador * vit.vidaMax);
        double mult = j.dano;
        double aplicado = Mat.round(doClipe * (mult + (finalizacao ? atac.cenaGuardado : 0)));
        if (finalizacao) atac.cenaGuardado = 0;
        else if (aplicado >= vit.vida) { atac.cenaGuardado += mult; aplicado = 0; }
        vit.vida = Math.max(0, vit.vida - aplicado);
        atac.danoTotal += aplicado;
        double[] w = mundo.B;
        double[] px = j.ponto != null ? j.ponto : new double[]{0, 1.1, 0};
        double[] pd = j.dir != null ? j.dir : new double[]{0, 0, 1};
        cenaParaMundo(atac, px[0], px[1], px[2], w, 0);
        double sin = Mat.sin(atac.cenaYaw * 1.7453292519943295E-2), cos = Mat.cos(atac.cenaYaw * 1.7453292519943295E-2);
        Evento e = emitir(mundo, 7, atac.id, vit.id, w[0], w[1], w[2], parClasse, aplicado, null);
        e.dx = sin * (-pd[0]) + cos * (-pd[2]); e.dy = pd[1]; e.dz = cos * (pd[0]) + sin * (-pd[2]);
        e.cena = cena; e.valor = aplicado; e.ponta = finalizacao; e.json = j;
    }

    /* ═══ tick raiz: dois sub-passos de 25 ms por chamada ═══ */

    public static void tick(Mundo mundo) {
        mundo.evIni = mundo.evN;
        List<Lutador> lis = mundo.lutadores;
        for (int i = 0; i < lis.size(); i++) {
            Lutador l = lis.get(i);
            if (l.ausente) continue;
            // The previous pose is saved before any sub-step moves the fighter.
            l.px = l.x; l.py = l.y; l.pz = l.z; l.pyaw = l.yaw;   // subTick: início do tick inteiro
            l.livreTick = 0;
            lerEntrada(mundo, l);
        }
        // Sub-passos: 2×25ms.
        for (int si = 0; si < 2; si++) {
            // All fighters advance before hits resolve. mundo.agora advances only after
            // resolution, so everything in a sub-step sees the same time.
            for (int i = 0; i < lis.size(); i++) { Lutador l = lis.get(i); if (!l.ausente) avancar(mundo, l, si); }
            resolverAtrasados(mundo);
            avancarProjeteis(mundo);
            avancarArcos(mundo);
            resolverAcertos(mundo);
            mundo.agora += 25.0;
        }
        for (int i = 0; i < lis.size(); i++) {
            Lutador l = lis.get(i);
            if (l.ausente) continue;
            // Movement and separation run once per tick, after both sub-steps.
            mundo.ganchos.mover(mundo, l);
        }
        mundo.ganchos.separar(mundo);
        mundo.tick++;
    }

    /** Um sub-passo de um lutador: parada, parry, relógios e máquina de estados. */
    static void avancar(Mundo mundo, Lutador l, int layer) {
        Lutador.SubRegistro reg = l.sub[layer];
        // Vítima de cena: a máquina não anda; só a parada degela.
        if (l.estado == 12 && l.cena != null) {
            if (l.parada > 0) l.parada = Math.max(0, l.parada - 25.0);
            return;
        }
        // Hitstop: a parada consome parte do sub-passo; o resto anda.
        double anda = 25.0;
        // Example: parada 40 freezes all 25 ms of the first sub-step, with anda 0. In the second
        // sub-step it freezes 15 ms and anda is 10.
        if (l.parada > 0) { double min = Math.min(l.parada, anda); l.parada -= min; anda -= min; reg.congela = min; }
        else reg.congela = 0;
        reg.t0 = l.vis.t; reg.seq0 = l.vis.seq; reg.anda = anda;
        reg.t1 = l.vis.t; reg.seq1 = l.vis.seq;
        if (l.estado == 11 && l.cena != null) { avancarCenaMeio(mundo, l, layer, anda, reg); return; }
        if (l.apertoPendente) {
            double win = janelaParry(mundo, l);
            // Aperto de guarda sem acerto dentro da janela conta como falha de parry.
            if (mundo.agora - l.tGuardaApertou > win) {
                l.apertoPendente = false;
                // The failure count is capped at 3.
                l.falhas = Math.min(l.falhas + 1, 3);
                l.tUltFalha = mundo.agora;
                emitir(mundo, 21, l.id, -1, l.x, l.y + 1, l.z, 0, l.falhas, null);
                if (!l.guardaSegura && (l.estado == 0 || l.estado == 4)) {
                    var _dParry = estiloDe(mundo, l).defesa;
                    mudarEstado(mundo, l, 10, mundo.P.parryVazioMs);
                    // Tell: toca a defesa alta a partir da metade do contato.
                    tocar(l, _dParry.desvioAlto.clipe, _dParry.desvioAlto.contatoMs * 0.5, 0.8, 60);
                    emitir(mundo, 13, l.id, -1, l.x, l.y + 1, l.z, 0, 0, null);
                }
            }
        }
        // Falhas de parry zeram depois de parryResetMs sem nova falha.
        if (l.falhas > 0 && mundo.agora - l.tUltFalha >= mundo.P.parryResetMs) l.falhas = 0;

        // This skips the clocks, buffer and final record. The record already holds the values from
        // before.
        if (anda <= 0) return;   // parado: sem envelhecimento de fase/reação
        l.relogio += anda;
        l.tEstado += anda;
        l.livreTick += anda;
        // Troca de arma pendente: aplica no fim da transição ou fora da guarda.
        if (l.armaDepois >= 0 && (l.relogio >= l.transicaoAte || l.estado != 0)) { l.arma = l.armaDepois; l.armaDepois = -1; }
        mundo.ganchos.regenerarPostura(mundo, l, anda);
        kiPorTick(mundo, l, anda);

        switch (l.estado) {
            case 0: {
                String alvo = clipeDaGuarda(mundo, l);
                // Não atropela o clipe de transição enquanto ele durar.
                boolean trava = l.transicaoAte > l.relogio && Objects.equals(l.vis.clipe, l.transicaoClipe);
                if (!trava && !Objects.equals(l.vis.clipe, alvo))
                    tocar(l, alvo, 0, 1.0, Objects.equals(alvo, estiloDe(mundo, l).defesa.bloqueio) ? 90 : 130);
                l.vis.t += anda;
                l.vis.brilho = l.cargaGuardada > 0 ? 0.34 : 0;   // pose carregada

                // Segurar ataque além de seguraFormeMs começa a carga.
                if (l.segurandoAtaque && l.relogio - l.tAtaqueApertou >= mundo.P.seguraFormeMs) {
                    comecarCarga(mundo, l);
                } else {
                    // Guarda segura no chão por aguardarSeguraMs entra no modo aguardar, se o estilo tiver.
                    var _estAg = estiloDe(mundo, l);
                    if (l.guardaSegura && _estAg.defesa.aguardarRmb && _estAg.aguardar != null
                        && l.noChao && l.relogio - l.tGuardaSeguraDesde >= mundo.P.aguardarSeguraMs) {
                        comecarAguardar(mundo, l);
                    }
                }
            }
            break;
            case 1: case 11: avancarGolpe(mundo, l, anda); break;
            case 2: avancarCarga(mundo, l, anda); break;
            case 3:
                // Dash: anda a fase toda e, no fim, volta à guarda.
                l.vis.t += anda;
                if (l.tEstado >= l.durEstado) { l.dashFim = l.relogio; entrarGuarda(mundo, l); }
            break;
            case 12: break;
            case 14:
                // Aguardar: mantém enquanto a guarda estiver segura; guard point liga o brilho.
                if (!l.guardaSegura) { entrarGuarda(mundo, l); break; }
                l.vis.t += anda;
                boolean gp = guardPointAtivo(mundo, l);
                // Event 44 is edge-triggered, firing only on the step where the guard point turns
                // on.
                if (gp && !l.gpAtivo) emitir(mundo, 44, l.id, -1, l.x, l.y + 1, l.z, 0, 0, null); // só na ativação
                l.gpAtivo = gp;
                l.vis.brilho = gp ? 1.0 : 0.0;
            break;
            default: {
                // Segura a pose em segVisEm até segVisAte; fora disso a animação anda na velocidade do clipe.
                if (l.segVisEm >= 0 && l.vis.t >= l.segVisEm && l.tEstado < l.segVisAte) {
                    l.vis.t = l.segVisEm; l.vis.segurando = true;
                } else { l.vis.t += anda * l.vis.vel; l.vis.segurando = false; }
                if (l.agulhasEm >= 0 && l.vis.t >= l.agulhasEm) soltarAgulhas(mundo, l);
                if (l.durEstado > 0 && l.tEstado >= l.durEstado) fimDeEstado(mundo, l);
            }
            break;
        }
        tentarBuffer(mundo, l);
        reg.t1 = l.vis.t; reg.seq1 = l.vis.seq;
    }
}
