package com.dragonminez.champions.armas.logica;

import com.dragonminez.champions.armas.dados.DadosArmas;
import com.google.gson.JsonObject;

public final class ArmasLogica {
    private ArmasLogica() {}

    public static Mundo criarMundo(DadosArmas dados, JsonObject config) {
        return ArmasCompilador.criarMundo(dados, config);
    }

    public static Passo passo(Mundo w, int id) {
        return id >= 0 && id < w.passos.size() ? w.passos.get(id) : null;
    }

    public static Lutador criarLutador(Mundo w, String nome, boolean npc, double x, double z, double yaw,
                                       int[] estilos, double vida, int arma) {
        return criarLutadorEm(w, w.lutadores.size(), nome, npc, x, z, yaw, estilos, vida, arma);
    }

    public static Lutador criarLutadorEm(Mundo w, int id, String nome, boolean npc, double x, double z, double yaw,
                                         int[] estilos, double vida, int arma) {
        Lutador l = new Lutador();
        l.id = id;
        l.nome = nome != null && !nome.isEmpty() ? nome : "lutador";
        l.npc = npc;
        l.x = x;
        l.y = 0;
        l.z = z;
        l.yaw = yaw;
        l.estilos = estilos != null ? estilos : new int[]{0, 1};
        l.arma = arma;
        l.posturaMax = w.P.posturaMax;
        l.vida = vida > 0 ? vida : 1000;
        l.vidaMax = l.vida;
        l.ki = w.P.kiMax;
        l.kiMax = w.P.kiMax;
        l.altura = w.P.alturaCorpo;
        l.largura = 1.0;
        l.px = l.x;
        l.pz = l.z;
        l.pyaw = l.yaw;
        // An id at or past the list size is appended at the current end of the list.
        if (id >= w.lutadores.size()) w.lutadores.add(l);
        else w.lutadores.set(id, l);
        // The style is resolved only after the fighter is in the list. A negative arma takes the
        // style's weapon, and mec 2 starts sheathed.
        Estilo ei = w.estilos.isEmpty() ? null : estiloDe(w, l);
        if (l.arma < 0) l.arma = ei != null ? ei.arma : 0;
        l.embainhado = ei != null && ei.mec == 2;
        return l;
    }

    /*-----------------------------------------------------------------------------
     * RESOLUÇÃO POR LUTADOR
     *-----------------------------------------------------------------------------*/

    public static Estilo estiloDe(Mundo w, Lutador l) {
        // base overrides the selected style. An unresolved or out-of-range id falls back to style
        // 0, so w.estilos must not be empty.
        int id = l.base >= 0 ? l.base : (l.estiloIdx >= 0 && l.estiloIdx < l.estilos.length ? l.estilos[l.estiloIdx] : -1);
        Estilo e = id >= 0 && id < w.estilos.size() ? w.estilos.get(id) : w.estilos.get(0);
        return l.escola != 0 && e.divino ? DivinoMotor.daEscola(e, l.escola) : e;
    }

    public static Tabela tabDe(Lutador l, Passo p) {
        // The per-weapon table wins; an out-of-range arma or a missing entry uses the generic
        // table.
        Tabela t = l.arma >= 0 && l.arma < K.N_ARMAS ? p.tabArma[l.arma] : null;
        return t != null ? t : p.tab;
    }

    public static double folgaDe(Lutador l, Passo p) {
        // Unlike tabDe there is no range check, so l.arma must index folgaArma.
        return p.folgaArma[l.arma];
    }

    /** fator de escala da lâmina: na arma 4, comprimento do jogador + bônus
     *  da janela 'estica' do passo; multiplicado pelo alcance do lutador. */
    public static double fatorLamina(Lutador l, Passo p, double t) {
        double f = 1.0;
        if (l.arma == 4) {
            f = l.comprimento;
            // For example, comprimento 1.2 inside the stretch window with factor 1.5, then alcance
            // 1.1, gives 1.98.
            if (p.estica0 >= 0 && t >= p.estica0 && t <= p.estica1) f *= p.esticaFator;
        }
        if (l.alcance != 1.0) f *= l.alcance;
        return f;
    }

    /*-----------------------------------------------------------------------------
     * CINEMÁTICA
     *-----------------------------------------------------------------------------*/

    /** ponto/vetor corpo-relativo → mundo, por yaw do lutador. out[io..io+2]. */
    public static void corpoParaMundo(Lutador l, double fX, double fY, double fZ, double[] out, int io) {
        // Yaw is in degrees and converted to radians. At yaw 0, s = 0 and c = 1, so a body offset
        // fX = 1 lands at z + 1 and fZ = 1 lands at x − 1.
        double s = Mat.sin(l.yaw * 0.017453292519943295), c = Mat.cos(l.yaw * 0.017453292519943295);
        out[io] = l.x - s * fX - c * fZ;
        out[io + 1] = l.y + fY;
        out[io + 2] = l.z + c * fX - s * fZ;
    }

    /** avalia a lâmina na fase t (25ms/amostra), interpolando entre amostras. */
    public static void lamina(Tabela tb, double t, double[] out, int o) {
        // Each sample is 6 doubles, two points 25 ms apart, clamped to the table's ends. For
        // example, t = 60 gives idx 2.4, a blend of sample 2 (0.6) and sample 3 (0.4). A t past
        // the end keeps the last sample, because i1 falls back to i0.
        double idx = Mat.clamp(t / 25.0, 0, tb.n - 1);
        int i0 = (int) Math.floor(idx);
        int i1 = i0 + 1 < tb.n ? i0 + 1 : i0;
        double fr = idx - i0;
        double[] v = tb.v;
        for (int k = 0; k < 6; k++) out[o + k] = v[i0 * 6 + k] + (v[i1 * 6 + k] - v[i0 * 6 + k]) * fr;
    }

    /** escala da lâmina ao redor da origem do cabo (p0) por fator. */
    public static void escalarLamina(double[] seg, int o, double fator) {
        if (fator == 1.0) return;
        for (int k = 0; k < 3; k++) {
            // Only the tip (o+3..o+5) moves; the handle p0 stays. For example, handle at 0, tip at
            // 2 and fator 1.5 give a tip at 3.
            seg[o + 3 + k] = seg[o + k] + (seg[o + 3 + k] - seg[o + k]) * fator;
        }
    }

    /*-----------------------------------------------------------------------------
     * EVENTOS
     *-----------------------------------------------------------------------------*/

    /** reaproveita o próximo evento do anel de 512 e o preenche. */
    static Evento emitir(Mundo w, int tipo, int de, int para, double x, double y, double z, int classe,
                         double valor, Passo p) {
        // evN keeps counting while slots wrap at 512, so every field is reset here. The slot still
        // holds the event emitted 512 calls earlier, and a returned event is overwritten after 512
        // more emissions.
        Evento e = w.ev[w.evN % 512];
        w.evN++;
        e.tipo = tipo;
        e.de = de;
        e.para = para;
        e.x = x;
        e.y = y;
        e.z = z;
        e.dx = 0;
        e.dy = 0;
        e.dz = 0;
        e.classe = classe;
        e.valor = valor;
        e.ponta = false;
        e.t = w.agora;
        e.passo = p;
        e.janela = 0;
        e.cena = null;
        e.json = null;
        e.cleave = 0;
        return e;
    }

    /*-----------------------------------------------------------------------------
     * DEFESA
     *-----------------------------------------------------------------------------*/

    /** Janela do parry (ms): o per-estilo (quando definido) menos a penalidade
     *  cumulativa por defesa que falhou, nunca abaixo do mínimo. */
    public static double janelaParry(Mundo w, Lutador l) {
        Estilo.Defesa d = estiloDe(w, l).defesa;
        double j = d.parryJanelaMs == 0 || Double.isNaN(d.parryJanelaMs) ? w.P.parryJanelaMs : d.parryJanelaMs;
        // A per-style value of 0 or NaN uses the global window. For example, window 200, 3
        // failures, step 30 and minimum 100 give max(100, 110) = 110.
        return Math.max(w.P.parryMinMs, j - l.falhas * w.P.parryPassoMs);
    }

    /** o defensor enxerga o toque? ângulo entre o yaw do defensor e a bearing até o atacante. */
    public static boolean deFrente(Mundo w, Lutador alvo, Lutador att) {
        double b = Mat.yawPara(alvo.x, alvo.z, att.x, att.z);
        // guardaAngulo is the whole cone, half on each side. For example, 90 accepts attackers
        // within 45° of the defender's facing.
        return Math.abs(Mat.difAng(b, alvo.yaw)) <= w.P.guardaAngulo / 2;
    }

    /** tempo em guarda segura além de aguardarSeguraMs (nunca negativo). */
    static double faseAguardar(Mundo w, Lutador a) {
        return Math.max(0, a.relogio - a.tGuardaSeguraDesde - w.P.aguardarSeguraMs);
    }

    /** ponto de guarda ativo agora para o defensor em guarda (estado 14).
     *  Cíclico (cicloMs>0): ativo em [gp0,gp1] de cada ciclo. Senão: ativo em
     *  [gp0,gp1] e, depois de gp1, nos últimos janelaMs de cada renovaMs. */
    public static boolean guardPointAtivo(Mundo w, Lutador a) {
        Estilo.Aguardar ag = estiloDe(w, a).aguardar;
        if (ag == null || a.estado != 14) return false;
        double fA = faseAguardar(w, a);
        if (ag.cicloMs > 0) {
            // For example, cicloMs 500 with gp0 100 and gp1 200 makes it active at fA 100..200,
            // 600..700, and so on.
            double c = fA % ag.cicloMs;
            return c >= ag.gp0 && c <= ag.gp1;
        }
        if (fA >= ag.gp0 && fA <= ag.gp1) return true;
        // Here gp1 = 300, renovaMs = 1000 and janelaMs = 200 make it active for fA in 1100..1300,
        // 2100..2300, and so on. A renovaMs of 0 makes the remainder NaN, so it is never active
        // after gp1.
        if (fA > ag.gp1) return (fA - ag.gp1) % ag.renovaMs >= (ag.renovaMs - ag.janelaMs);
        return false;
    }

    /** resultado da defesa do defensor contra o passo do atacante:
     *  0 sem defesa, 1 bloqueio, 2 parry, 3 parry perfeito, 4 bloqueio rompido,
     *  5 ponto de guarda. */
    public static int classificarDefesa(Mundo w, Lutador def, Lutador atk, Passo p, double agora) {
        boolean emGuarda = def.estado == 14;
        if (DivinoMotor.semGuarda && estiloDe(w, def).semGuarda) return 0;
        // Besides guard (14), only states 0, 7 and 4 can defend at all.
        if (!emGuarda && def.estado != 0 && def.estado != 7 && def.estado != 4) return 0;
        if (!deFrente(w, def, atk)) return 0;
        boolean rompe = p.inaparavel || atk.inaparavelAgora;
        int premiado = 0;
        //parry: o aperto da guarda caiu dentro da janela antes do golpe
        if (def.apertoPendente && def.tGuardaApertou >= 0 && !rompe) {
            Estilo.Defesa d = estiloDe(w, def).defesa;
            double dd = agora - def.tGuardaApertou, J = janelaParry(w, def);
            // dd below 0 (guard pressed after this moment) earns nothing. With J = 150 and
            // fraction 0.3, dd ≤ 45 is a perfect parry and 45 < dd ≤ 150 is a plain parry.
            if (dd >= 0 && dd <= J) premiado = (dd <= J *
                (!Double.isNaN(d.perfeitoFracao) ? d.perfeitoFracao : w.P.perfeitoFracao))
                ? 3 : 2;
        }
        // The order in guard matters: a perfect parry beats a guard point, a guard point beats a
        // plain parry, and only then block or broken block.
        if (emGuarda) {
            if (premiado == 3) return premiado;
            if (!rompe && guardPointAtivo(w, def)) return 5;
            if (premiado == 2) return premiado;
            return !rompe && !p.quebraGuarda ? 1 : 4;
        }
        if (premiado != 0) return premiado;
        if (def.guardaSegura) return !rompe && !p.quebraGuarda ? 1 : 4;
        return 0;
    }

    /*-----------------------------------------------------------------------------
     * STAGGER (arquétipo, do sequenciador)
     *-----------------------------------------------------------------------------*/

    /** ms de trava que o ALVO leva por tier; com ocoDuravel, tiers até 2 sobem um. */
    public static double paradaMs(Mundo w, int tier, boolean ocoDuravel) {
        int t = tier;
        // paradas needs an entry at index tier + 1 for tiers up to 2.
        if (ocoDuravel && t <= 2) t += 1;
        return w.P.paradas[t];
    }

    /*-----------------------------------------------------------------------------
     * FASE DE UM PASSO
     *-----------------------------------------------------------------------------*/

    public static int faseDe(Passo p, double t) {
        if (t < p.ativo0) return 1;
        // The active phase lasts until the later of ativo1 and contatoFinal.
        if (t <= Math.max(p.ativo1, p.contatoFinal)) return 2;
        return 3;
    }

    /**
     * These switches are on unless the property equals "false" in any case. They are volatile so
     * runtime toggles are seen across threads.
     */
    public static volatile boolean arContinua =
        !"false".equalsIgnoreCase(System.getProperty("dragonminez.armas.arContinua"));

    public static volatile boolean finalSoltaAlvo =
        !"false".equalsIgnoreCase(System.getProperty("dragonminez.armas.finalSolta"));

    /** RITMO-SEGURA: passos com janela de ritmo (ritmo0 ≥ 0) do tipo 0, ou,
     *  com arContinua, dos tipos 1, 8 e 9. */
    public static boolean ritmoSegura(Passo p) {
        return p.ritmo0 >= 0 && (p.tipo == 0
            || (arContinua && (p.tipo == 1 || p.tipo == 8 || p.tipo == 9)));
    }

    /** momento do passo a partir do qual o próximo ataque pode sair. */
    public static double proximoDoAtaque(Lutador l, Passo p) {
        if (p.proximoArte >= 0 && !DivinoMotor.ritmoDaFicha) return p.proximoArte;
        if (!arContinua) return p.proximo;
        // && binds before ||. Type 9 always waits, type 8 only on the ground, and type 1 only
        // without a next clip; a waiting step uses the later of proximo and libera.
        boolean desacata = p.tipo == 9
            || p.tipo == 8 && l.noChao
            || p.tipo == 1 && (p.proximoClipe == null || p.proximoClipe.isEmpty());
        return desacata ? Math.max(p.proximo, p.libera) : p.proximo;
    }

    /** usa os passos do ar quando o lutador está fora do chão e o estilo os tem. */
    public static boolean usaPassosDoAr(Mundo w, Lutador l, Estilo est) {
        if (l.noChao || est.ar.isEmpty()) return false;
        if (est.divino && DivinoMotor.correnteDoAr && l.voando) return true;
        if (!arContinua) return true;
        if (l.voando) return false;
        if (!puloCombo) return true;
        //no pulo: só com alvo à frente que também não esteja no chão
        Lutador alvo = alvoNaFrente(w, l, 120, 4.5);
        return alvo == null || !alvo.noChao;
    }

    public static volatile boolean vooFirmeLigado =
        !"false".equalsIgnoreCase(System.getProperty("dragonminez.armas.vooFirme"));
    public static final double VOO_EMPURRA = 0.2;
    static boolean vooFirme(Lutador l) {
        return vooFirmeLigado && arContinua && l.voando;
    }

    public static volatile boolean vooImaLigado =
        !"false".equalsIgnoreCase(System.getProperty("dragonminez.armas.vooIma"));
    public static boolean vooIma() {
        return vooImaLigado && arContinua;
    }

    public static volatile boolean puloCombo =
        !"false".equalsIgnoreCase(System.getProperty("dragonminez.armas.puloCombo"));
    static boolean comboNoAr(Lutador l) {
        return arContinua && !l.noChao;
    }

    /** 0 = ainda não (bufferiza), 1 = executa, 2 = executa cancelando, 3 = tropeça. */
    public static int podeExecutar(Mundo w, Lutador l, int cmd) {
        int estado = l.estado;
        if (estado == 1) {
            Passo p = l.passo;
            // The commands are 1 attack, 2 dash, 3 guard, 4 troca and 5 back dash. "ponta" means
            // past the last contact.
            boolean ponta = l.t >= p.contatoFinal;
            if (cmd == 1) {
                if (p.ritmo0 >= 0 && ritmoSegura(p)) return l.t < p.ritmo0 ? 0 : 1;
                return l.t >= proximoDoAtaque(l, p) ? 1 : 0;
            }
            if ((cmd == 2 || cmd == 5) && l.carregando) return 1;
            if (cmd == 2) return ponta ? 1 : 0;
            // Before contact, guard or back dash cancels the step (2), except type 7, which
            // buffers.
            if (cmd == 3 || cmd == 5) return ponta ? 1 : (p.tipo == 7 ? 0 : 2);
            if (cmd == 4) return ponta ? 1 : 0;
            return 0;
        }
        if (estado == 0) return 1;
        if (estado == 2) return cmd == 1 ? 0 : cmd == 4 ? 0 : 1;
        if (estado == 14) return cmd == 4 ? 0 : 1;
        if (estado == 4) {
            // The attack waits until vis.t reaches desvioEmenda; a negative desvioEmenda releases
            // it at once.
            if (cmd == 1) return !(l.desvioEmenda < 0) && !(l.vis.t >= l.desvioEmenda) ? 0 : 1;
            return (cmd == 4 || cmd == 3 || cmd == 2 || cmd == 5) ? 1 : 0;
        }
        if (estado == 7) return (cmd == 3 || cmd == 5) ? 1 : 0;
        if (estado == 3) return cmd == 1 ? 1 : 0;
        return 0;
    }

    /*-----------------------------------------------------------------------------
     * INPUT (aplica o estado segurado)
     *-----------------------------------------------------------------------------*/

    /** consome a entrada do tick e a transforma em comandos. */
    static void lerEntrada(Mundo w, Lutador l) {
        Lutador.Entrada e = l.ent;
        // The start time is set only on the rising edge; faseAguardar measures from it.
        if (e.guardaSegura && !l.guardaSegura) l.tGuardaSeguraDesde = l.relogio;
        l.guardaSegura = e.guardaSegura;
        //mods: 1 espaço, 2 shift, 4 recuando, 8 em movimento
        int mods = (e.espaco ? 1 : 0) | (e.shift ? 2 : 0) | (e.frente < -0.5 ? 4 : 0)
            | (e.frente == 0 && e.lado == 0 ? 0 : 8);
        if (e.soltouAtaque) {
            l.segurandoAtaque = false;
            if (l.estado == 2) soltarCarga(w, l);
        }
        if (l.estado == 14 && !l.guardaSegura) entrarGuarda(w, l);
        if (e.guarda) comando(w, l, 3, mods);
        // A backward dash becomes command 5 only outside state 0.
        if (e.dash) comando(w, l, e.frente < -0.5 && l.estado != 0 ? 5 : 2, mods);
        if (e.troca) comando(w, l, 4, mods);
        // A new press first flushes an earlier deferred attack with its own saved mods.
        if (e.ataque && l.ataqueAdiado) {
            l.ataqueAdiado = false;
            comando(w, l, 1, l.modsAdiados);
        }
        if (e.ataque) {
            l.segurandoAtaque = e.segura;
            l.tAtaqueApertou = l.relogio;
            if (e.segura && adiaAtaqueSegurado(w, l, e)) {
                l.ataqueAdiado = true;
                l.modsAdiados = mods;
            } else {
                comando(w, l, 1, mods);
            }
        } else if (!e.segura) {
            l.segurandoAtaque = false;
        }
        //ataque adiado sai quando o botão é solto
        if (l.ataqueAdiado && !l.segurandoAtaque) {
            l.ataqueAdiado = false;
            comando(w, l, 1, l.modsAdiados);
        }
        if (e.pulo && l.noChao && l.estado == 0
                && (!(l.comboFim >= 0) || !(l.relogio <= l.comboFim) || l.comboIdx <= 0)) {
            l.vy = w.P.pulo;
            l.noChao = false;
        }
        // One-shot presses are cleared so each acts on one tick only. The held flags are kept.
        e.ataque = false;
        e.soltouAtaque = false;
        e.guarda = false;
        e.dash = false;
        e.troca = false;
        e.pulo = false;
        e.finaliza = false;
    }

    public static volatile boolean kiSeguraAdia =
        !"false".equalsIgnoreCase(System.getProperty("dragonminez.armas.kiSegura"));
    public static volatile boolean seguraTodos =
        !"false".equalsIgnoreCase(System.getProperty("dragonminez.armas.seguraTodos"));

    /** micro-dash recente, fora de voo, com chão sob os pés ou piso para o micro-dash. */
    private static boolean microDashPermiteInvestida(Mundo w, Lutador l) {
        return !l.voando && (l.relogio - l.microDashFim) <= w.P.posDashInvestidaMs
            && (l.noChao || w.ganchos.pisoMicroDash(l));
    }

    /** decide se um ataque segurado fica adiado até a soltura em vez de sair já. */
    static boolean adiaAtaqueSegurado(Mundo w, Lutador l, Lutador.Entrada e) {
        if (!kiSeguraAdia || e.finaliza || l.cena != null || l.forcarPasso != null) return false;
        Estilo ei = estiloDe(w, l);
        // This reads as mec != 3 && !seguraTodos, so non-mec-3 styles defer only when seguraTodos
        // is on.
        if (ei == null || ei.forte == null || ei.mec != 3 && !seguraTodos) return false;
        if (l.estado != 0 && l.estado != 1) return false;
        if (l.laminaApagadaAte >= w.agora || l.contraAte >= w.agora) return false;
        //investida logo após um dash sai na hora
        if (ei.investida != null && ((l.noChao && l.relogio - l.dashFim <= w.P.posDashInvestidaMs)
                || microDashPermiteInvestida(w, l))) return false;
        //alvo finalizável também não adia
        Lutador alvo = alvoQuebrado(w, l);
        return alvo == null || !w.ganchos.podeFinalizar(w, l, alvo);
    }

    /** executa o comando se possível; senão o guarda no buffer. */
    public static void comando(Mundo w, Lutador l, int cmd, int mods) {
        // In state 11 commands are dropped, not buffered.
        if (l.estado == 11) return;
        int pode = podeExecutar(w, l, cmd);
        if (pode == 3) {
            tropecar(w, l);
            return;
        }
        if (pode != 0) {
            // This consumes a buffered attack so it does not fire a second time.
            if (cmd == 1 && l.bufCmd == 1) l.bufCmd = 0;
            executar(w, l, cmd, mods, pode == 2);
            return;
        }
        //buffer: só substitui um vazio, ou ataque por ataque
        if (l.bufCmd == 0 || cmd == 1 && l.bufCmd == 1) {
            l.bufCmd = cmd;
            l.bufT = l.relogio;
            l.bufMods = mods;
            l.bufAte = validadeDoBuffer(w, l, cmd);
            l.bufCedo = cmd == 1 && l.estado == 1 && l.passo != null
                && l.passo.ritmo0 >= 0 && l.t < l.passo.ritmo0;
        }
    }

    /** até quando o comando bufferizado vale; ataques durante um passo valem ao
     *  menos até a liberação do próximo, convertida em tempo real pela velocidade. */
    static double validadeDoBuffer(Mundo w, Lutador l, int cmd) {
        double ate = l.relogio + w.P.bufferMs;
        if (cmd == 1 && (l.estado == 1 || l.estado == 11) && l.passo != null) {
            double imin = l.passo.ritmo0 >= 0 && (!arContinua || ritmoSegura(l.passo)) ? l.passo.ritmo1 : proximoDoAtaque(l, l.passo);
            double spd = l.passo.vel == 0 || Double.isNaN(l.passo.vel) ? 1 : l.passo.vel;
            // Time left in the step is divided by speed. For example, relogio 1000, bufferMs 150,
            // imin 400, t 250 and vel 1.5 give max(1150, 1000 + 100 + 75) = 1175.
            if (l.t < imin) ate = Math.max(ate, l.relogio + (imin - l.t) / spd + w.P.bufferMs * 0.5);
        }
        return ate;
    }

    /** executa o buffer quando o comando passa a ser possível. */
    static void tentarBuffer(Mundo w, Lutador l) {
        if (l.bufCmd == 0) return;
        if (l.relogio > l.bufAte) {
            l.bufCmd = 0;
            return;
        }
        l.avaliaBuffer = true;
        int exec = podeExecutar(w, l, l.bufCmd);
        l.avaliaBuffer = false;
        // A stumble result from the buffer only discards it; tropecar runs only for a live
        // command.
        if (exec == 3) { l.bufCmd = 0; return; }
        if (exec == 0) return;
        int c = l.bufCmd, m = l.bufMods;
        l.bufCmd = 0;
        //ataque apertado antes do ritmo sai sem ritmo
        l.semRitmo = c == 1 && l.bufCedo;
        l.bufCedo = false;
        executar(w, l, c, m, exec == 2);
        l.semRitmo = false;
    }
}
