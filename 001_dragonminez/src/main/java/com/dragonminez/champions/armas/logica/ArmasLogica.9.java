package com.dragonminez.champions.armas.logica;
import java.util.List;

public final class ArmasLogica {

    /**
     * Modo contínuo do ar ({@code -Ddragonminez.armas.arContinua=false} desliga):
     * um golpe de ar (tipo 1) que acerta um alvo no chão com reação 6 vira reação 1.
     */
    public static volatile boolean arContinua = !"false".equalsIgnoreCase(System.getProperty("dragonminez.armas.arContinua"));

    /**
     * Reage a um acerto: escolhe o tipo de reação (no ar só ficam 3, 4 e 6; o resto
     * vira 0), aplica o empurrão e a velocidade vertical do tipo e toca o clipe.
     * Traseira, flancos e frente saem de ladoDaReacao. Com {@code externo} a reação
     * é sempre 0 e o empurrão cai a 20%.
     */
    static void reagir(Mundo mundo, Lutador lutador, Lutador outro, Passo passo, Acerto acerto, boolean externo, int reacaoPadrao) {
        // The yaw is in degrees, so it is converted to radians. (-fx, fz) is the attacker's
        // forward direction, the same convention moverPrevia uses for walking, so the push sends
        // the target away along the attacker's facing.
        double fx = Mat.sin(outro.yaw * 0.017453292519943295);
        double fz = Mat.cos(outro.yaw * 0.017453292519943295);
        boolean noAr = !lutador.noChao;
        int tipoReacao = externo ? 0 : (noAr ? passo.reacao : reacaoPadrao);
        // In the air only reactions 3, 4 and 6 survive. Any other type, including a positive
        // reacaoPadrao, becomes 0.
        if (noAr && tipoReacao != 6 && tipoReacao != 3) {
            tipoReacao = tipoReacao == 4 ? 4 : 0;
        }
        // This runs after the air filter, so it only applies on the ground. An air strike (tipo 1)
        // that would slam a grounded target turns into reaction 1.
        if (ArmasLogica.arContinua && !noAr && tipoReacao == 6 && passo != null && passo.tipo == 1) {
            tipoReacao = 1;
        }

        // Duration in ms by type: 0 lasts 450 when external and 300 otherwise, 1 lasts 600, 2
        // lasts 800, 5 uses chaoMs, 6 lasts 900, and 3, 4 and any other type last 1200.
        double duracao = (tipoReacao == 0) ? (externo ? 450 : 300) : (tipoReacao == 1 ? 600.0 : (tipoReacao == 2 ? 800.0 : ((tipoReacao == 5) ? mundo.P.chaoMs : ((tipoReacao == 6) ? 900.0 : 1200.0))));
        // This must be read before mudarEstado overwrites estado. A target already in a reaction-0
        // stun does not replay the guard clip below.
        boolean eraAtordoado = (lutador.estado == 8) && (lutador.reacao == 0);
        mudarEstado(mundo, lutador, 8, duracao);
        lutador.passo = null;
        lutador.reacao = tipoReacao;
        lutador.levantando = false;
        lutador.reacaoDx = acerto.dx;
        lutador.reacaoDz = acerto.dz;
        boolean vooFirme = vooFirme(lutador);
        // The external and vooFirme factors multiply. For example, empurra 1.0 with both set gives
        // 1.0 × 0.2 × 0.2 = 0.04, times the style's recuo.
        double empurrao = (externo ? passo.empurra * 0.2 : passo.empurra) * (vooFirme ? 0.2 : 1.0) * DivinoMotor.recuoDe(estiloDe(mundo, lutador));
        lutador.vx += -fx * empurrao;
        lutador.vz += fz * empurrao;
        if (tipoReacao == 3) {
            lutador.vy = 0.42;
            lutador.noChao = false;
            lutador.lancado = true;
        } else if (tipoReacao == 4) {
            lutador.vy = mundo.P.lancaVy;
            lutador.noChao = false;
            lutador.lancado = true;
            // An upward launch keeps only 30% of the horizontal speed, including the push just
            // added.
            lutador.vx *= 0.3;
            lutador.vz *= 0.3;
        } else if (tipoReacao == 6) {
            lutador.vy = mundo.P.meteoroVy;
            lutador.lancado = true;
        } else if (noAr && !vooFirme) {
            lutador.vy = Math.max(lutador.vy, mundo.P.refrescoAr);
            lutador.lancado = true;
        }
        // This is set after the vertical speeds above, so a grounded hit that gives vy > 0 also
        // counts as being hit in the air.
        lutador.apanhandoNoAr = !lutador.noChao || lutador.vy > 0.0;
        if (tipoReacao == 5) {
            tocar(lutador, "combat.rea_chao", 0.0, 1.0, 40.0);
            emitir(mundo, 47, outro.id, lutador.id, lutador.x, lutador.y, lutador.z, 0, 0.0, passo);
        } else if (tipoReacao == 4) {
            tocar(lutador, "combat.rea_lancado_cima", 0.0, 1.0, 40.0);
        } else if (tipoReacao == 6) {
            tocar(lutador, "combat.rea_lancado_baixo", 0.0, 1.0, 40.0);
        } else {
            if (tipoReacao != 0) {
                tocar(lutador, (tipoReacao == 3) ? "combat.rea_lancado_costas" : ladoDaReacao(lutador, outro), 0.0, 1.0, 40.0);
            } else if (!eraAtordoado) {
                ArmasLogica.tocar(lutador, ArmasLogica.clipeDaGuarda(mundo, lutador), 0.0, 1.0, 80.0);
            }
        }
    }

    static void finalPunho(Mundo mundo, Lutador lutador, Lutador outro) {
        double fx = Mat.sin(lutador.yaw * 0.017453292519943295);
        double fz = Mat.cos(lutador.yaw * 0.017453292519943295);
        // Ends the attacker's combo and buffered input. The target is launched backwards and stays
        // in reaction 3 for 1400 ms, with protection against posture break lasting exactly as
        // long.
        emitir(mundo, 52, lutador.id, outro.id, outro.x, outro.y + 1.0, outro.z, 0, 0.0, null);
        lutador.comboIdx = 0;
        lutador.arIdx = 0;
        lutador.bufCmd = 0;
        outro.lancado = true;
        outro.reacao = 3;
        outro.vy = 0.45;
        outro.vx = -fx * 0.6;
        outro.vz = fz * 0.6;
        outro.noChao = false;
        mudarEstado(mundo, outro, 8, 1400.0);
        outro.passo = null;
        outro.postura = 0.0;
        outro.protecaoAte = mundo.agora + 1400.0;
        tocar(outro, "combat.rea_lancado_costas", 0.0, 1.0, 40.0);
    }

    /**
     * Puxa o lutador na direção do outro, no máximo {@code forca} e sem chegar a
     * menos de 1 de distância; a distância vira velocidade horizontal unitária
     * escalada.
     */
    static void puxar(Mundo mundo, Lutador lutador, Lutador outro, double forca) {
        double dxPuxa = outro.x - lutador.x;
        double dzPuxa = outro.z - lutador.z;
        double distPuxa = Mat.hypot(dxPuxa, dzPuxa);
        // Two fighters at the same spot have no direction, so nothing is pulled and nothing is
        // emitted.
        if (distPuxa < 1.0e-06) {
            return;
        }
        // The pull stops 1 unit short of the target and never exceeds forca. For example, forca 3
        // at distance 2.5 gives reduz 1.5 and velPuxa ≈ 0.68. At distances up to 1, reduz is 0.
        double reduz = Math.max(0.0, Math.min(forca, distPuxa - 1.0));
        double velPuxa = reduz / 2.2;
        lutador.vx = (dxPuxa / distPuxa) * velPuxa;
        lutador.vz = (dzPuxa / distPuxa) * velPuxa;
        emitir(mundo, 53, outro.id, lutador.id, lutador.x, lutador.y + 1.0, lutador.z, 0, reduz, null);
    }

    /**
     * Acerto vindo de fora do combo. Devolve 0 se ignorado (fora da luta, armadura
     * ou golpe inaparável antes do contato), 1 se a guarda segurou e 2 se o
     * lutador reagiu.
     */
    public static int acertoExterno(Mundo mundo, Lutador lutador, Lutador outro, Passo passo, Acerto acerto) {
        // During a scene or in states 11, 12 and 9, the hit is ignored completely.
        if (lutador.cena != null || lutador.estado == 11 || lutador.estado == 12 || lutador.estado == 9) {
            return 0;
        }
        if (lutador.estado == 1 && lutador.passo != null) {
            boolean bloqueia = lutador.carregando || (lutador.passo.armadura0 >= 0.0 && lutador.t >= lutador.passo.armadura0 && lutador.t <= lutador.passo.armadura1);
            // Armadura divina: só vale com DivinoMotor.armadura, contra NPC ou golpe sem reação.
            if (bloqueia && !lutador.carregando && estiloDe(mundo, lutador).divino) {
                bloqueia = DivinoMotor.armadura && ((outro.npc || lutador.npc) || (passo.reacao <= 0));
            }
            // Armor only absorbs hits with reaction 0 or 1. Stronger reactions go through.
            if (bloqueia && (passo.reacao <= 1)) {
                return 0;
            }
            // An unparryable move ignores external hits only before its contact time. After
            // contact it can be hit normally.
            if ((lutador.passo.inaparavel || lutador.inaparavelAgora) && (lutador.t < lutador.passo.contato)) {
                return 0;
            }
        }
        // Guard only holds in states 0, 7 and 14. The block lasts the defense clip's time past
        // contact, capped at bloqueioMaxMs.
        if (lutador.guardaSegura && (lutador.estado == 0 || lutador.estado == 7 || lutador.estado == 14)) {
            Estilo.Defesa defesa = estiloDe(mundo, lutador).defesa;
            mudarEstado(mundo, lutador, 7, Math.min(mundo.P.bloqueioMaxMs, defesa.atingida.duracaoMs - defesa.atingida.contatoMs));
            lutador.passo = null;
            tocarDefesa(lutador, defesa.atingida, 30.0);
            return 1;
        }
        reagir(mundo, lutador, outro, passo, acerto, false);
        return 2;
    }

    /**
     * Clipe da reação média pelo ângulo do atacante: costas acima de 110°,
     * flancos acima de 35°, rosto no resto.
     */
    static String ladoDaReacao(Lutador lutador, Lutador outro) {
        // A positive angle puts the attacker on the left. For example, rel 50 gives flanco_esq,
        // rel -50 gives flanco_dir, and ±120 gives costas.
        double rel = Mat.difAng(Mat.yawPara(lutador.x, lutador.z, outro.x, outro.z), lutador.yaw);
        return Math.abs(rel) > 110.0
                ? "combat.rea_media_costas"
                : (rel > 35.0
                ? "combat.rea_media_flanco_esq"
                : ((rel < -35.0
                ? "combat.rea_media_flanco_dir"
                : "combat.rea_media_rosto")));
    }

    /**
     * Lança as agulhas da defesa perfeita contra o alvo, em leque de 8° entre elas
     * (3 se o estilo não define o número).
     */
    static void agulhas(Mundo mundo, Lutador lutador, Lutador outro) {
        Estilo estilo = estiloDe(mundo, lutador);
        // yaw and pitch are changed temporarily, because corpoParaMundo and lancarProjetil read
        // them. Both are restored at the end.
        double yawSalvo = lutador.yaw;
        Estilo.Agulhas geo = estilo.defesa.perfeito.agulhas;
        int n = (geo != null && geo.n != 0) ? geo.n : 3;
        // The point is stored in the shared mundo.agulha, so it carries into every lancarProjetil
        // call below.
        mundo.agulha.ponto = (geo != null && geo.ponto != null) ? geo.ponto : null;
        // Corpo girado para o alvo; origem no ponto das agulhas ou no ponto padrão.
        lutador.yaw = Mat.yawPara(lutador.x, lutador.z, outro.x, outro.z);
        if (mundo.agulha.ponto != null) {
            corpoParaMundo(lutador, mundo.agulha.ponto[0], mundo.agulha.ponto[1], mundo.agulha.ponto[2], mundo.C, 0);
        } else {
            corpoParaMundo(lutador, 0.9, 1.1, 0.0, mundo.C, 0);
        }
        emitir(mundo, 51, lutador.id, outro.id, mundo.C[0], mundo.C[1], mundo.C[2], 0, n, null);
        // Inclina também para a altura do alvo.
        double pitchSalvo = lutador.pitch;
        double dyAlvo = outro.y - lutador.y;
        // The target above gives a negative pitch. A zero height difference gives 0, even when the
        // fighters share the same position.
        lutador.pitch = (dyAlvo == 0.0) ? 0.0 : -Math.toDegrees(Math.atan2(dyAlvo, Mat.hypot(outro.x - lutador.x, outro.z - lutador.z)));
        for (int i = 0; i < n; i++) {
            // The fan is centred on the target. n=3 gives offsets -8, 0 and +8°, and n=4 gives
            // -12, -4, +4 and +12°.
            lutador.yaw = Mat.yawPara(lutador.x, lutador.z, outro.x, outro.z) + (i - (n - 1) / 2.0) * 8.0;
            lancarProjetil(mundo, lutador, mundo.agulha, estilo.agulha);
        }
        lutador.yaw = yawSalvo;
        lutador.pitch = pitchSalvo;
    }

    /**
     * Choque entre dois golpes: parada dos dois, afastamento mútuo e defesa
     * atingida nos dois.
     */
    static void choque(Mundo mundo, Lutador lutador, Lutador outro, double x, double y, double z) {
        double parada = mundo.P.paradas[4];
        aplicarParada(mundo, lutador, parada, 4);
        aplicarParada(mundo, outro, parada, 4);
        for (int i = 0; i < 2; i++) {
            Lutador alvo = i == 0 ? lutador : outro;
            Lutador outroChoque = i == 0 ? outro : lutador;
            double distancia = Mat.hypot(alvo.x - outroChoque.x, alvo.z - outroChoque.z);
            // Replacing a zero or NaN distance keeps the division finite. With coincident fighters
            // the push is then 0.
            if (distancia == 0.0 || Double.isNaN(distancia)) {
                distancia = 1.0;
            }
            Estilo.Defesa defesa = estiloDe(mundo, alvo).defesa;
            alvo.vx += ((alvo.x - outroChoque.x) / distancia) * 0.35;
            alvo.vz += ((alvo.z - outroChoque.z) / distancia) * 0.35;
            mudarEstado(mundo, alvo, 7, 300.0);
            alvo.passo = null;
            tocarDefesa(alvo, defesa.atingida, 30.0);
        }
        emitir(mundo, 15, lutador.id, outro.id, x, y, z, 4, parada, null);
    }

    /** Soma postura pelos ganchos do mundo; devolve o que o gancho devolver. */
    static boolean somarPostura(Mundo mundo, Lutador lutador, double valor, Lutador outro) {
        return mundo.ganchos.somarPostura(mundo, lutador, valor, outro);
    }

    /**
     * Soma postura e devolve se o alvo deve quebrar, mas não aplica a quebra.
     */
    public static boolean somarPosturaPrevia(Mundo mundo, Lutador lutador, double valor) {
        // Posture is capped at posturaMax. A break is only reported when the fighter is not
        // already broken (9) and its protection has expired.
        lutador.postura = Math.min(lutador.posturaMax, lutador.postura + valor);
        lutador.tUltPostura = mundo.agora;
        return lutador.postura >= lutador.posturaMax && lutador.estado != 9 && mundo.agora >= lutador.protecaoAte;
    }

    /**
     * Quebra de postura: parada dos dois, estado de quebra pelo tempo de PvE ou
     * PvP, clipe de defesa aparada e estilhaço.
     */
    public static void quebrar(Mundo mundo, Lutador lutador, Lutador outro) {
        double parada = mundo.P.paradas[6];
        Estilo.ClipeDefesa quebrado = estiloDe(mundo, lutador).defesa.aparado;
        aplicarParada(mundo, lutador, parada, 6);
        if (outro != null) {
            aplicarParada(mundo, outro, parada, 6);
        }
        // Ticks are converted to ms at 50 ms per tick.
        double penalidade = (lutador.npc ? mundo.P.quebraPveTicks : mundo.P.quebraPvpTicks) * 50.0;
        mudarEstado(mundo, lutador, 9, penalidade);
        lutador.passo = null;
        lutador.postura = lutador.posturaMax;
        lutador.apertoPendente = false;
        lutador.segVisEm = quebrado.seguraMs;
        // Example: a penalty of 1000, duracaoMs 800 and seguraMs 200 give 1000 − round(600 × 0.6)
        // = 640. A negative result clamps to 0.
        lutador.segVisAte = Math.max(0.0, penalidade - Mat.round(((quebrado.duracaoMs - Math.max(0.0, quebrado.seguraMs))) * 0.6));
        tocar(lutador, quebrado.clipe, 0.0, 0.8, 40.0);
        estilhacar(mundo, lutador);
        // With no other fighter, the event source is -1.
        emitir(mundo, 6, (outro != null) ? outro.id : -1, lutador.id, lutador.x, lutador.y + 1.1, lutador.z, 6, parada, null);
    }

    /**
     * Regenera postura por tempo ({@code dms} em ms), depois do atraso desde a
     * última soma; com guarda a taxa leva o multiplicador de guarda.
     */
    public static void regenerarPosturaPrevia(Mundo mundo, Lutador lutador, double dms) {
        // Nothing regenerates while broken, when posture is already 0, or before
        // posturaRegenAtrasoMs has passed since the last sum.
        if (lutador.estado == 9 || lutador.postura <= 0.0 || mundo.agora - lutador.tUltPostura < mundo.P.posturaRegenAtrasoMs) {
            return;
        }
        double taxa = lutador.guardaSegura ? mundo.P.posturaRegenGuardaMult : 1.0;
        // Regeneration lowers posture toward 0. For example, 20/s × 0.5 with guard over 50 ms
        // removes 0.5.
        lutador.postura = Math.max(0.0, lutador.postura - (mundo.P.posturaRegenPorS * taxa) * dms / 1000.0);
    }

    /**
     * Movimento previsto de um tick: giro, salto pendente, andar, dash, gravidade,
     * pouso, atrito e limite da arena.
     */
    public static void moverPrevia(Mundo mundo, Lutador lutador) {
        Parametros parametros = mundo.P;
        Lutador.Entrada ent = lutador.ent;
        if ((lutador.estado == 11 && lutador.cena != null) || (lutador.estado == 12 && lutador.cena != null)) {
            return;
        }
        boolean controlavel = (lutador.estado == 0 || lutador.estado == 2 || lutador.estado == 4 || lutador.estado == 7 || lutador.estado == 14);
        if (controlavel) {
            // The turn covers a fraction of the angle gap on each call: 35% for NPCs and 60% for
            // players. It happens even when tck is 0.
            lutador.yaw += Mat.difAng(ent.yaw, lutador.yaw) * (lutador.npc ? 0.35 : 0.60);
        }
        double tck = lutador.livreTick / 50.0;
        // With no free tick time left, there is no jump, walk, gravity or landing this call.
        if (tck <= 0.0) {
            return;
        }
        // A pending jump waits until the hit-stop (parada) ends.
        if (lutador.saltoPendente && lutador.parada <= 0.0) {
            lutador.saltoPendente = false;
            lutador.vy = parametros.saltoVy;
            lutador.noChao = false;
            lutador.arIdx = 0;
            emitir(mundo, 42, lutador.id, -1, lutador.x, lutador.y, lutador.z, 0, 0.0, null);
        }
        double dx = 0.0;
        double dz = 0.0;
        boolean pisao = lutador.estado == 1 && lutador.passo != null && lutador.passo.ehCima;
        if ((lutador.estado == 0 || pisao) && (ent.frente != 0.0 || ent.lado != 0.0)) {
            // The input is normalized, so diagonal movement is no faster than straight movement.
            double mag = Mat.hypot(ent.frente, ent.lado);
            double f = ent.frente / mag;
            double s = ent.lado / mag;
            double senYaw = Mat.sin(ent.yaw * 0.017453292519943295);
            double cosYaw = Mat.cos(ent.yaw * 0.017453292519943295);
            double vel = pisao ? (parametros.andarVel * parametros.cimaVel) : (lutador.guardaSegura ? parametros.guardaVel : parametros.andarVel);
            dx = (-senYaw * f - cosYaw * s) * vel * tck;
            dz = (cosYaw * f - senYaw * s) * vel * tck;
        }
        if (lutador.estado == 3) {
            double frac = 1.0 - lutador.tEstado / Math.max(1.0, lutador.durEstado);
            // frac goes from 1 down to 0, so the speed factor goes from 1.45 down to 0.55 and
            // averages 1.0. The dash therefore covers about dashDist in dashMs.
            double velDash = (parametros.dashDist / (parametros.dashMs / 50.0)) * (0.55 + 0.9 * frac);
            lutador.vx = lutador.dashDx * velDash;
            lutador.vz = lutador.dashDz * velDash;
        }
        if (!lutador.noChao) {
            boolean arAtaque = lutador.estado == 1 && lutador.passo != null && lutador.passo.tipo == 1;
            boolean apanhando = lutador.estado == 8 && lutador.reacao != 6;
            double g = arAtaque ? (parametros.gravidade * parametros.gravidadeGolpeAr) : (apanhando ? (parametros.gravidade * parametros.gravidadeApanhando) : (lutador.estado == 12 ? 0.0 : parametros.gravidade));
            // An air attack slows its own fall to 60% before gravity is applied.
            if (arAtaque && lutador.vy < 0.0) {
                lutador.vy *= 0.6;
            }
            lutador.vy = (lutador.vy - g) * parametros.arrasto;
        }
        lutador.x += lutador.vx * tck + dx;
        lutador.z += lutador.vz * tck + dz;
        lutador.y += lutador.vy * tck;
        if (lutador.y <= 0.0) {
            // pousou only fires on the transition from air to ground.
            boolean tocouChao = !lutador.noChao;
            lutador.y = 0.0;
            lutador.vy = 0.0;
            if (tocouChao) {
                pousou(mundo, lutador);
            }
        }
        // The dash sets its velocity anew each tick, so friction is skipped during it.
        if (lutador.estado != 3) {
            double decaimento = lutador.noChao ? 0.55 : 0.9;
            lutador.vx *= decaimento;
            lutador.vz *= decaimento;
        }
        // The arena is clamped per axis, so it forms a square of half-side arenaRaio.
        if (lutador.x > parametros.arenaRaio) {
            lutador.x = parametros.arenaRaio;
        } else if (lutador.x < -parametros.arenaRaio) {
            lutador.x = -parametros.arenaRaio;
        }
        if (lutador.z > parametros.arenaRaio) {
            lutador.z = parametros.arenaRaio;
        } else if (lutador.z < -parametros.arenaRaio) {
            lutador.z = -parametros.arenaRaio;
        }
    }

    /** Toque no chão. Quem caía lançado para baixo passa à reação de chão. */
    public static void pousou(Mundo mundo, Lutador lutador) {
        lutador.noChao = true;
        lutador.arIdx = 0;
        lutador.apanhandoNoAr = false;
        // A downward launch that lands becomes a ground reaction. The state timer restarts for
        // chaoMs without calling mudarEstado.
        if (lutador.estado == 8 && lutador.reacao == 6) {
            lutador.reacao = 5;
            tocar(lutador, "combat.rea_chao", 0.0, 1.0, 40.0);
            lutador.tEstado = 0.0;
            lutador.durEstado = mundo.P.chaoMs;
            emitir(mundo, 47, -1, lutador.id, lutador.x, lutador.y, lutador.z, 0, 1.0, null);
        }
    }

    /**
     * Executa o salto pendente fora da parada; devolve true se saltou.
     */
    public static boolean saltoDoLancador(Mundo mundo, Lutador lutador) {
        // A NaN parada also counts as outside the hit-stop here.
        if (lutador.saltoPendente && !(lutador.parada > 0.0)) {
            lutador.saltoPendente = false;
            lutador.vy = mundo.P.saltoVy;
            lutador.noChao = false;
            lutador.arIdx = 0;
            emitir(mundo, 42, lutador.id, -1, lutador.x, lutador.y, lutador.z, 0, 0.0, null);
            return true;
        }
        return false;
    }

    /** Empurrão anti-embolamento (presentes, fora de cena, sem golpe que atravessa). */
    public static void separarPrevia(Mundo mundo) {
        List lutadores = mundo.lutadores;
        double distMinima = mundo.P.raioCorpo * 2.0;
        for (int a = 0; a < lutadores.size(); a++) {
            for (int b = a + 1; b < lutadores.size(); b++) {
                Lutador lutadorA = (Lutador) lutadores.get(a);
                Lutador lutadorB = (Lutador) lutadores.get(b);
                if (lutadorA.ausente || lutadorB.ausente) {
                    continue;
                }
                boolean eAtaqueFantasma = lutadorA.passo != null && lutadorA.passo.atravessa && lutadorA.estado == 1;
                boolean bAtaqueFantasma = lutadorB.passo != null && lutadorB.passo.atravessa && lutadorB.estado == 1;
                if (eAtaqueFantasma || bAtaqueFantasma || lutadorA.cena != null || lutadorB.cena != null) {
                    continue;
                }
                double dx = lutadorB.x - lutadorA.x;
                double dz = lutadorB.z - lutadorA.z;
                double distancia = Mat.hypot(dx, dz);
                // Coincident fighters have no direction and are skipped.
                if (distancia >= distMinima || distancia < 1.0e-06) {
                    continue;
                }
                // Each fighter moves half the overlap. For example, with a minimum distance of 1.0
                // and a distance of 0.6, each one moves 0.2 apart.
                double empurrao = ((distMinima - distancia) / distancia) / 2.0;
                lutadorA.x -= dx * empurrao;
                lutadorA.z -= dz * empurrao;
                lutadorB.x += dx * empurrao;
                lutadorB.z += dz * empurrao;
            }
        }
    }

    /**
     * Relógio de exibição: interpola o tempo do clipe dentro da metade (25 ms) do
     * tick indicada por {@code acc}.
     */
    public static double tempoVisual(Lutador lutador, double acc) {
        // acc is the fraction of the 50 ms tick. For example, 0.7 gives 35 ms, which falls in half
        // 1 at 10 ms within it.
        double ms = Mat.clamp(acc, 0.0, 1.0) * 50.0;
        int metade = ms < 25.0 ? 0 : 1;
        Lutador.SubRegistro sub = lutador.sub[metade];
        double dentro = ms - metade * 25;
        Lutador.Visual vis = lutador.vis;
        // When this half registered the current clip, the time is interpolated from the clip's
        // start.
        if (sub.seq1 == vis.seq && sub.seq0 != sub.seq1) {
            return vis.tInicio + (sub.t1 - vis.tInicio) * Mat.clamp(dentro / 25.0, 0.0, 1.0);
        }
        // A sequence change or a time that went backwards snaps straight to t1.
        if (sub.seq0 != sub.seq1 || sub.t1 < sub.t0) {
            return sub.t1;
        }
        if (sub.anda <= 0.0) {
            return sub.t0;
        }
        // The value holds at t0 for congela ms, then moves to t1 over anda ms.
        return sub.t0 + (sub.t1 - sub.t0) * Mat.clamp((dentro - sub.congela) / sub.anda, 0.0, 1.0);
    }

    /** Clipe mostrado em {@code acc}: o atual se a metade já o registrou, senão o anterior. */
    public static String clipeVisual(Lutador lutador, double acc) {
        int metade = Mat.clamp(acc, 0.0, 1.0) * 50.0 < 25.0 ? 0 : 1;
        return lutador.sub[metade].seq1 == lutador.vis.seq ? lutador.vis.clipe : lutador.vis.clipeAnt;
    }

    /** Sequência do clipe mostrado em {@code acc}. */
    public static int seqVisual(Lutador lutador, double acc) {
        int metade = Mat.clamp(acc, 0.0, 1.0) * 50.0 < 25.0 ? 0 : 1;
        return lutador.sub[metade].seq1 == lutador.vis.seq ? lutador.vis.seq : lutador.vis.seqAnt;
    }

    /**
     * Índice da janela ativa que cobre {@code t}, com folga {@code antes} e
     * {@code depois}; -1 se nenhuma.
     */
    public static int janelaEm(Passo passo, double t, double antes, double depois) {
        for (int i = 0; i < passo.nJan; i++) {
            // ativos holds start/end pairs. The first window that matches wins.
            if (t >= passo.ativos[2 * i] - antes && t <= passo.ativos[2 * i + 1] + depois) {
                return i;
            }
        }
        return -1;
    }

    /** Congelado enquanto houver parada. */
    public static boolean congelado(Lutador lutador) {
        return lutador.parada > 0.0;
    }

    /**
     * Encerra o projétil uma única vez, emitindo o evento de impacto ou o de fim
     * com o nível.
     */
    public static void encerrarProjetil(Mundo mundo, Projetil proj, boolean impacto) {
        // The ativo flag guarantees the impact or end event is emitted only once per projectile.
        if (!proj.ativo) {
            return;
        }
        proj.ativo = false;
        if (impacto) {
            emitir(mundo, 32, proj.dono, -1, proj.x, proj.y, proj.z, 4, 0.0, null);
        } else {
            emitir(mundo, 33, proj.dono, -1, proj.x, proj.y, proj.z, 0, proj.nivel, null);
        }
    }
}
