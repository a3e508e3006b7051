/*
 * Simulates weapon combat among the fighters of a shared Mundo in 50 ms ticks. tick turns each
 * present fighter's Entrada into commands. podeExecutar then runs each command at once, runs it as
 * a cancel, or parks it in a one-slot buffer that is retried after every sub-step. Two 25 ms
 * sub-steps advance every fighter's state machine, delayed hits, projectiles and arcs, then
 * resolve all queued Acerto records together. Attack steps sample a per-weapon blade table, place
 * it by the fighter's yaw and test it against target capsules; resolverUm then applies defence,
 * damage and posture. Events fill a 512-slot ring, rules come from mundo.ganchos, and scratch
 * arrays A, B, C and R are shared between methods.
 */
package com.dragonminez.champions.armas.logica;

import com.dragonminez.champions.armas.dados.DadosArmas;
import com.google.gson.JsonObject;
import java.util.List;
import java.util.Objects;

public final class ArmasLogica {
    /**
     * Private constructor: every member is static and works on the Mundo and fighters passed in.
     */
    private ArmasLogica() {}

    /**
     * Construction is handed to ArmasCompilador with the loaded data and the JSON config; nothing
     * here adds to the world it returns.
     */
    public static Mundo criarMundo(DadosArmas dados, JsonObject config) {
        return ArmasCompilador.criarMundo(dados, config);
    }

    /**
     * Looks up a step by index into w.passos, giving null instead of throwing for a negative or
     * too-large id.
     */
    public static Passo passo(Mundo w, int id) {
        return id >= 0 && id < w.passos.size() ? w.passos.get(id) : null;
    }

    public static Lutador criarLutador(Mundo w, String nome, boolean npc, double x, double z, double yaw,
                                       int[] estilos, double vida, int arma) {
        // Uses the current list size as the id, so the new fighter is appended and its id equals
        // its list index.
        return criarLutadorEm(w, w.lutadores.size(), nome, npc, x, z, yaw, estilos, vida, arma);
    }

    public static Lutador criarLutadorEm(Mundo w, int id, String nome, boolean npc, double x, double z, double yaw,
                                         int[] estilos, double vida, int arma) {
        // Builds a fighter with full vida and ki. An id at or past the list size appends it, and a
        // smaller id replaces the fighter already in that slot.
        Lutador l = new Lutador();
        l.id = id;
        // A null or empty name falls back to "lutador", null estilos to the pair {0, 1}, and a
        // non-positive vida to 1000, which also becomes vidaMax.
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
        // The previous-tick pose equals the spawn pose, so interpolating from px/pz/pyaw to
        // x/z/yaw shows no jump on the first frame.
        l.px = l.x;
        l.pz = l.z;
        l.pyaw = l.yaw;
        // The fighter is stored before its style is read; estiloDe only needs the fighter and
        // w.estilos.
        if (id >= w.lutadores.size()) w.lutadores.add(l);
        else w.lutadores.set(id, l);
        // With no styles loaded, estiloDe would call get(0) on an empty list, so resolution is
        // skipped and arma stays as given or becomes 0 below.
        Estilo ei = w.estilos.isEmpty() ? null : estiloDe(w, l);
        // A negative arma means "use the style's weapon"; the sheathed flag follows mechanic 2.
        if (l.arma < 0) l.arma = ei != null ? ei.arma : 0;
        l.embainhado = ei != null && ei.mec == 2;
        return l;
    }

    /*-----------------------------------------------------------------------------
     * RESOLUÇÃO POR LUTADOR
     *-----------------------------------------------------------------------------*/

    public static Estilo estiloDe(Mundo w, Lutador l) {
        // Resolves the fighter's style id. A non-negative base overrides everything; otherwise the
        // entry estilos[estiloIdx] is used when that index is in range, else -1. Example: estilos
        // {3, 5}, estiloIdx 1 and base -1 give id 5.
        int id = l.base >= 0 ? l.base : (l.estiloIdx >= 0 && l.estiloIdx < l.estilos.length ? l.estilos[l.estiloIdx] : -1);
        // Any id outside w.estilos falls back to the first style, so with four styles loaded the
        // id 5 from the example above yields style 0.
        Estilo e = id >= 0 && id < w.estilos.size() ? w.estilos.get(id) : w.estilos.get(0);
        // A divine style with a chosen escola is replaced by the variant DivinoMotor.daEscola
        // returns; escola 0 keeps the base style.
        return l.escola != 0 && e.divino ? DivinoMotor.daEscola(e, l.escola) : e;
    }

    public static Tabela tabDe(Lutador l, Passo p) {
        // Prefers the step's table for the fighter's weapon when the index is below K.N_ARMAS and
        // that table exists. Otherwise it uses the step's shared table p.tab, which may itself be
        // null, so callers check before sampling.
        Tabela t = l.arma >= 0 && l.arma < K.N_ARMAS ? p.tabArma[l.arma] : null;
        return t != null ? t : p.tab;
    }

    public static double folgaDe(Lutador l, Passo p) {
        // Spacing kept from the target for this step, read from the per-weapon array by the
        // fighter's current arma.
        return p.folgaArma[l.arma];
    }

    /** fator de escala da lâmina: na arma 4, comprimento do jogador + bônus
     *  da janela 'estica' do passo; multiplicado pelo alcance do lutador. */
    public static double fatorLamina(Lutador l, Passo p, double t) {
        // Example: arma 4 with comprimento 1.5, inside the estica window with esticaFator 1.2, and
        // alcance 1.1 gives 1.5 × 1.2 × 1.1 = 1.98. Another weapon with alcance 1.0 stays at 1.0.
        // A negative estica0 turns the window off.
        double f = 1.0;
        if (l.arma == 4) {
            f = l.comprimento;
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
        // The yaw is in degrees, and 0.017453292519943295 is π/180. In body space, fX runs along
        // the fighter's facing, world (-sin, cos); fZ runs along world (-cos, -sin); fY is added
        // to the feet height. At yaw 0, fX = 1 lands one unit toward +z.
        double s = Mat.sin(l.yaw * 0.017453292519943295), c = Mat.cos(l.yaw * 0.017453292519943295);
        out[io] = l.x - s * fX - c * fZ;
        out[io + 1] = l.y + fY;
        out[io + 2] = l.z + c * fX - s * fZ;
    }

    /** avalia a lâmina na fase t (25ms/amostra), interpolando entre amostras. */
    public static void lamina(Tabela tb, double t, double[] out, int o) {
        // Each table sample holds six values, the blade base (0–2) and tip (3–5) in body space,
        // one sample per 25 ms. Example: t = 60 gives idx 2.4, so samples 2 and 3 mix at 0.4.
        // Times past the end hold the last sample, whose neighbour is itself.
        double idx = Mat.clamp(t / 25.0, 0, tb.n - 1);
        int i0 = (int) Math.floor(idx);
        int i1 = i0 + 1 < tb.n ? i0 + 1 : i0;
        double fr = idx - i0;
        double[] v = tb.v;
        for (int k = 0; k < 6; k++) out[o + k] = v[i0 * 6 + k] + (v[i1 * 6 + k] - v[i0 * 6 + k]) * fr;
    }

    /** escala da lâmina ao redor da origem do cabo (p0) por fator. */
    public static void escalarLamina(double[] seg, int o, double fator) {
        // Only the tip (offsets 3–5) moves, along the base-to-tip line, so the grip stays put.
        // Example: base (0,1,0), tip (0,1,2) and factor 1.5 put the tip at (0,1,3). A factor of
        // exactly 1.0 returns early.
        if (fator == 1.0) return;
        for (int k = 0; k < 3; k++) {
            seg[o + 3 + k] = seg[o + k] + (seg[o + 3 + k] - seg[o + k]) * fator;
        }
    }

    /*-----------------------------------------------------------------------------
     * EVENTOS
     *-----------------------------------------------------------------------------*/

    /** reaproveita o próximo evento do anel de 512 e o preenche. */
    static Evento emitir(Mundo w, int tipo, int de, int para, double x, double y, double z, int classe,
                         double valor, Passo p) {
        // Slots are reused objects. evN keeps counting past 512, so readers compare against
        // mundo.evIni, and an event is overwritten once 512 newer ones have been emitted.
        Evento e = w.ev[w.evN % 512];
        w.evN++;
        e.tipo = tipo;
        e.de = de;
        e.para = para;
        e.x = x;
        e.y = y;
        e.z = z;
        // Every optional field is reset because the slot still holds its previous event. Callers
        // that need dx/dy/dz, janela, cena, json or cleave set them on the returned object.
        e.dx = 0;
        e.dy = 0;
        e.dz = 0;
        e.classe = classe;
        e.valor = valor;
        e.ponta = false;
        // The event is stamped with the world clock at emission; hit handlers overwrite t with the
        // hit's own contact time.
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
        // The style's window wins unless it is 0 or NaN. Example: global 200 ms, falhas 2,
        // parryPassoMs 40 and parryMinMs 100 give max(100, 200 − 80) = 120 ms. falhas is capped at
        // 3 and cleared after parryResetMs in avancar.
        Estilo.Defesa d = estiloDe(w, l).defesa;
        double j = d.parryJanelaMs == 0 || Double.isNaN(d.parryJanelaMs) ? w.P.parryJanelaMs : d.parryJanelaMs;
        return Math.max(w.P.parryMinMs, j - l.falhas * w.P.parryPassoMs);
    }

    /** o defensor enxerga o toque? ângulo entre o yaw do defensor e a bearing até o atacante. */
    public static boolean deFrente(Mundo w, Lutador alvo, Lutador att) {
        // yawPara gives the bearing from the defender to the attacker. Example: with guardaAngulo
        // 180, any attacker within 90° either side of the defender's facing is seen; beyond that,
        // classificarDefesa returns 0.
        double b = Mat.yawPara(alvo.x, alvo.z, att.x, att.z);
        return Math.abs(Mat.difAng(b, alvo.yaw)) <= w.P.guardaAngulo / 2;
    }

    /** tempo em guarda segura além de aguardarSeguraMs (nunca negativo). */
    static double faseAguardar(Mundo w, Lutador a) {
        // Measures from when the guard started being held, not from entering state 14, so the
        // guard-point phase continues the hold time that triggered aguardar.
        return Math.max(0, a.relogio - a.tGuardaSeguraDesde - w.P.aguardarSeguraMs);
    }

    /** ponto de guarda ativo agora para o defensor em guarda (estado 14).
     *  Cíclico (cicloMs>0): ativo em [gp0,gp1] de cada ciclo. Senão: ativo em
     *  [gp0,gp1] e, depois de gp1, nos últimos janelaMs de cada renovaMs. */
    public static boolean guardPointAtivo(Mundo w, Lutador a) {
        // No aguardar data, or any state but 14, means no guard point.
        Estilo.Aguardar ag = estiloDe(w, a).aguardar;
        if (ag == null || a.estado != 14) return false;
        double fA = faseAguardar(w, a);
        // Example, cyclic: cicloMs 1000, gp0 100, gp1 300 and fA 1250 give phase 250, so the guard
        // point is active.
        if (ag.cicloMs > 0) {
            double c = fA % ag.cicloMs;
            return c >= ag.gp0 && c <= ag.gp1;
        }
        if (fA >= ag.gp0 && fA <= ag.gp1) return true;
        // Example, renewing: gp1 300, renovaMs 1000, janelaMs 200. At fA 1200 the remainder is 900
        // ≥ 800, so the point is active; at fA 800 it is 500, inactive. The point therefore
        // re-opens for the last 200 ms of every 1000 ms after gp1.
        if (fA > ag.gp1) return (fA - ag.gp1) % ag.renovaMs >= (ag.renovaMs - ag.janelaMs);
        return false;
    }

    /** resultado da defesa do defensor contra o passo do atacante:
     *  0 sem defesa, 1 bloqueio, 2 parry, 3 parry perfeito, 4 bloqueio rompido,
     *  5 ponto de guarda. */
    public static int classificarDefesa(Mundo w, Lutador def, Lutador atk, Passo p, double agora) {
        // The order of the checks sets priority. agora is the hit's contact time, so delayed hits
        // are judged against the guard press that existed at contact, not at queueing.
        boolean emGuarda = def.estado == 14;
        // A divine style flagged semGuarda cannot defend at all while DivinoMotor.semGuarda is on.
        if (DivinoMotor.semGuarda && estiloDe(w, def).semGuarda) return 0;
        // Only states 0, 4, 7 and 14 can defend; a fighter in any other state takes the hit
        // undefended.
        if (!emGuarda && def.estado != 0 && def.estado != 7 && def.estado != 4) return 0;
        // Hits from outside the guard angle are undefended, however the guard is held.
        if (!deFrente(w, def, atk)) return 0;
        // Unblockable steps, or a level-3 charged swing (inaparavelAgora), rule out parries and
        // guard points and turn blocks into broken blocks (4).
        boolean rompe = p.inaparavel || atk.inaparavelAgora;
        int premiado = 0;
        //parry: o aperto da guarda caiu dentro da janela antes do golpe
        if (def.apertoPendente && def.tGuardaApertou >= 0 && !rompe) {
            // A guard press counts as a parry when it came no later than the hit and at most J ms
            // before it; within the perfect fraction of J it is perfect. Example: J 120 and
            // fraction 0.25 give perfect for 0–30 ms, parry for 30–120 ms, and nothing for older
            // presses.
            Estilo.Defesa d = estiloDe(w, def).defesa;
            double dd = agora - def.tGuardaApertou, J = janelaParry(w, def);
            if (dd >= 0 && dd <= J) premiado = (dd <= J *
                (!Double.isNaN(d.perfeitoFracao) ? d.perfeitoFracao : w.P.perfeitoFracao))
                ? 3 : 2;
        }
        // In aguardar, a perfect parry outranks the guard point, which outranks a plain parry.
        // Otherwise the held guard blocks, or breaks against unblockable and guard-breaking steps.
        if (emGuarda) {
            if (premiado == 3) return premiado;
            if (!rompe && guardPointAtivo(w, def)) return 5;
            if (premiado == 2) return premiado;
            return !rompe && !p.quebraGuarda ? 1 : 4;
        }
        // Outside aguardar, a timed press parries even without holding guard. Failing that, a held
        // guard blocks or breaks; with neither, the hit is undefended.
        if (premiado != 0) return premiado;
        if (def.guardaSegura) return !rompe && !p.quebraGuarda ? 1 : 4;
        return 0;
    }

    /*-----------------------------------------------------------------------------
     * STAGGER (arquétipo, do sequenciador)
     *-----------------------------------------------------------------------------*/

    /** ms de trava que o ALVO leva por tier; com ocoDuravel, tiers até 2 sobem um. */
    public static double paradaMs(Mundo w, int tier, boolean ocoDuravel) {
        // ocoDuravel, passed as the hit's tip flag by resolverUm, lifts tiers 0–2 by one. Example:
        // tier 1 at the tip reads paradas[2]; tier 3 reads paradas[3] either way.
        int t = tier;
        if (ocoDuravel && t <= 2) t += 1;
        return w.P.paradas[t];
    }

    /*-----------------------------------------------------------------------------
     * FASE DE UM PASSO
     *-----------------------------------------------------------------------------*/

    public static int faseDe(Passo p, double t) {
        // Phase 1 is the windup before ativo0. Phase 2 runs through the later of ativo1 and
        // contatoFinal. Phase 3 is recovery.
        if (t < p.ativo0) return 1;
        if (t <= Math.max(p.ativo1, p.contatoFinal)) return 2;
        return 3;
    }

    /**
     * Modo contínuo do ar ({@code -Ddragonminez.armas.arContinua=false} desliga):
     * um golpe de ar (tipo 1) que acerta um alvo no chão com reação 6 vira reação 1.
     */
    public static volatile boolean arContinua = !"false".equalsIgnoreCase(System.getProperty("dragonminez.armas.arContinua"));
    /**
     * With this switch on, mudarEstado releases a finisher's target whenever the attacker leaves
     * state 11.
     */
    public static volatile boolean finalSoltaAlvo = !"false"
            .equalsIgnoreCase(System.getProperty("dragonminez.armas.finalSolta"));

    /** RITMO-SEGURA: passos com janela de ritmo (ritmo0 ≥ 0) do tipo 0, ou,
     *  com arContinua, dos tipos 1, 8 e 9. */
    public static boolean ritmoSegura(Passo p) {
        // Rhythm steps of type 0 always qualify; with arContinua, types 1, 8 and 9 with a rhythm
        // window qualify too. A step with ritmo0 below 0 never does.
        return p.ritmo0 >= 0 && (p.tipo == 0
            || (arContinua && (p.tipo == 1 || p.tipo == 8 || p.tipo == 9)));
    }

    /** momento do passo a partir do qual o próximo ataque pode sair. */
    public static double proximoDoAtaque(Lutador l, Passo p) {
        // An authored proximoArte wins unless DivinoMotor.ritmoDaFicha is on; with arContinua off,
        // the step's proximo is used as is.
        if (p.proximoArte >= 0 && !DivinoMotor.ritmoDaFicha) return p.proximoArte;
        if (!arContinua) return p.proximo;
        // Type 9, type 8 on the ground, and type 1 without a follow-up clip also wait for libera.
        // Example: proximo 300 and libera 420 give 420.
        boolean desacata = p.tipo == 9
            || p.tipo == 8 && l.noChao
            || p.tipo == 1 && (p.proximoClipe == null || p.proximoClipe.isEmpty());
        return desacata ? Math.max(p.proximo, p.libera) : p.proximo;
    }

    /** usa os passos do ar quando o lutador está fora do chão e o estilo os tem. */
    public static boolean usaPassosDoAr(Mundo w, Lutador l, Estilo est) {
        // On the ground, or with no air steps, ground steps are used. The later checks run in
        // order: divine flying with correnteDoAr uses air steps, arContinua off always uses them,
        // plain flying does not, and with puloCombo a jump uses them only when no grounded target
        // is close ahead.
        if (l.noChao || est.ar.isEmpty()) return false;
        if (est.divino && DivinoMotor.correnteDoAr && l.voando) return true;
        if (!arContinua) return true;
        if (l.voando) return false;
        if (!puloCombo) return true;
        //no pulo: só com alvo à frente que também não esteja no chão
        Lutador alvo = alvoNaFrente(w, l, 120, 4.5);
        // The probe looks 4.5 units ahead in a 120° cone; having no target at all also counts as
        // airborne.
        return alvo == null || !alvo.noChao;
    }

    public static volatile boolean vooFirmeLigado =
        !"false".equalsIgnoreCase(System.getProperty("dragonminez.armas.vooFirme"));
    public static final double VOO_EMPURRA = 0.2;
    /**
     * All three switches must be on. reagir and reagirCleave then cut a flying target's push to
     * 20% and skip the air lift.
     */
    static boolean vooFirme(Lutador l) {
        return vooFirmeLigado && arContinua && l.voando;
    }

    public static volatile boolean vooImaLigado =
        !"false".equalsIgnoreCase(System.getProperty("dragonminez.armas.vooIma"));
    /**
     * Lets magnetismo keep pulling while the attacker flies.
     */
    public static boolean vooIma() {
        return vooImaLigado && arContinua;
    }

    public static volatile boolean puloCombo =
        !"false".equalsIgnoreCase(System.getProperty("dragonminez.armas.puloCombo"));
    /**
     * True whenever arContinua is on and the fighter is off the ground; atacar then swaps a type-0
     * step for its cima variant.
     */
    static boolean comboNoAr(Lutador l) {
        return arContinua && !l.noChao;
    }

    /** 0 = ainda não (bufferiza), 1 = executa, 2 = executa cancelando, 3 = tropeça. */
    public static int podeExecutar(Mundo w, Lutador l, int cmd) {
        // Commands are 1 attack, 2 dash, 3 guard, 4 style swap and 5 zanzoken, matching executar.
        // Results: 0 waits in the buffer, 1 runs, 2 runs as a cancel that costs posture.
        int estado = l.estado;
        if (estado == 1) {
            Passo p = l.passo;
            // ponta marks that the step has passed its last contact. After that, dash, swap, guard
            // and zanzoken run without penalty.
            boolean ponta = l.t >= p.contatoFinal;
            if (cmd == 1) {
                // Rhythm steps hold attacks until ritmo0; other steps hold them until
                // proximoDoAtaque. Example: with proximo 300, an attack at t 250 is buffered and
                // at t 310 it runs.
                if (p.ritmo0 >= 0 && ritmoSegura(p)) return l.t < p.ritmo0 ? 0 : 1;
                return l.t >= proximoDoAtaque(l, p) ? 1 : 0;
            }
            // While a heavy charge is building, dash and zanzoken escape at once.
            if ((cmd == 2 || cmd == 5) && l.carregando) return 1;
            if (cmd == 2) return ponta ? 1 : 0;
            // Guard or zanzoken before the last contact cancels the swing (2); type-7 steps cannot
            // be cancelled, so these commands wait.
            if (cmd == 3 || cmd == 5) return ponta ? 1 : (p.tipo == 7 ? 0 : 2);
            if (cmd == 4) return ponta ? 1 : 0;
            return 0;
        }
        if (estado == 0) return 1;
        // During a charge (state 2), attack and swap wait while guard, dash and zanzoken run.
        if (estado == 2) return cmd == 1 ? 0 : cmd == 4 ? 0 : 1;
        // In aguardar, only the style swap waits.
        if (estado == 14) return cmd == 4 ? 0 : 1;
        if (estado == 4) {
            // After a deflect (state 4), an attack waits until the deflect clip reaches
            // desvioEmenda; with desvioEmenda -1 it runs at once. Guard, dash, swap and zanzoken
            // run.
            if (cmd == 1) return !(l.desvioEmenda < 0) && !(l.vis.t >= l.desvioEmenda) ? 0 : 1;
            return (cmd == 4 || cmd == 3 || cmd == 2 || cmd == 5) ? 1 : 0;
        }
        // State 7 only lets guard and zanzoken through, and state 3 only attacks, which atacar
        // turns into the investida. Every other state buffers everything.
        if (estado == 7) return (cmd == 3 || cmd == 5) ? 1 : 0;
        if (estado == 3) return cmd == 1 ? 1 : 0;
        return 0;
    }

    /*-----------------------------------------------------------------------------
     * INPUT (aplica o estado segurado)
     *-----------------------------------------------------------------------------*/

    /** consome a entrada do tick e a transforma em comandos. */
    static void lerEntrada(Mundo w, Lutador l) {
        // Runs once per tick, before the sub-steps. mods packs bit 1 space, bit 2 shift, bit 4
        // backing off (frente below -0.5) and bit 8 any movement; atacar reads bits 1 and 2 as the
        // launcher and low-finisher requests.
        Lutador.Entrada e = l.ent;
        // The start of a guard hold is stamped only on its rising edge; aguardar entry and the
        // guard-point phase count from it.
        if (e.guardaSegura && !l.guardaSegura) l.tGuardaSeguraDesde = l.relogio;
        l.guardaSegura = e.guardaSegura;
        //mods: 1 espaço, 2 shift, 4 recuando, 8 em movimento
        int mods = (e.espaco ? 1 : 0) | (e.shift ? 2 : 0) | (e.frente < -0.5 ? 4 : 0)
            | (e.frente == 0 && e.lado == 0 ? 0 : 8);
        // Releasing the attack button during a charge fires the charged step straight away.
        if (e.soltouAtaque) {
            l.segurandoAtaque = false;
            if (l.estado == 2) soltarCarga(w, l);
        }
        // Letting go of guard drops out of aguardar before any command of this tick is judged, so
        // those commands see guard state 0.
        if (l.estado == 14 && !l.guardaSegura) entrarGuarda(w, l);
        if (e.guarda) comando(w, l, 3, mods);
        // A backward dash outside guard becomes zanzoken (5). Example: frente -1 while attacking
        // sends 5; the same input in guard sends a dash.
        if (e.dash) comando(w, l, e.frente < -0.5 && l.estado != 0 ? 5 : 2, mods);
        if (e.troca) comando(w, l, 4, mods);
        // A fresh press while a held attack is deferred first fires the deferred one with the mods
        // it was pressed with, so neither press is lost.
        if (e.ataque && l.ataqueAdiado) {
            l.ataqueAdiado = false;
            comando(w, l, 1, l.modsAdiados);
        }
        if (e.ataque) {
            // e.segura tells whether the press is still held; tAtaqueApertou dates it for the
            // seguraFormeMs checks.
            l.segurandoAtaque = e.segura;
            l.tAtaqueApertou = l.relogio;
            // A held press may wait for release, so releasing early gives a normal attack while
            // holding past seguraFormeMs lets avancar start a charge.
            if (e.segura && adiaAtaqueSegurado(w, l, e)) {
                l.ataqueAdiado = true;
                l.modsAdiados = mods;
            } else {
                comando(w, l, 1, mods);
            }
        } else if (!e.segura) {
            // Without a press this tick, a released button clears the held flag.
            l.segurandoAtaque = false;
        }
        //ataque adiado sai quando o botão é solto
        if (l.ataqueAdiado && !l.segurandoAtaque) {
            // The deferred attack goes out as soon as the hold ends, with the stored mods.
            l.ataqueAdiado = false;
            comando(w, l, 1, l.modsAdiados);
        }
        // Jumping needs guard state on the ground. It is refused inside a combo's grace while
        // comboIdx is above 0.
        if (e.pulo && l.noChao && l.estado == 0
                && (!(l.comboFim >= 0) || !(l.relogio <= l.comboFim) || l.comboIdx <= 0)) {
            l.vy = w.P.pulo;
            l.noChao = false;
        }
        // One-shot inputs are cleared after use. Held inputs such as guardaSegura, segura, frente,
        // lado and yaw stay for the next tick.
        e.ataque = false;
        e.soltouAtaque = false;
        e.guarda = false;
        e.dash = false;
        e.troca = false;
        e.pulo = false;
        e.finaliza = false;
    }

    /**
     * kiSegura lets held attacks wait for release; seguraTodos extends that beyond mechanic 3 (see
     * adiaAtaqueSegurado).
     */
    public static volatile boolean kiSeguraAdia =
        !"false".equalsIgnoreCase(System.getProperty("dragonminez.armas.kiSegura"));
    public static volatile boolean seguraTodos =
        !"false".equalsIgnoreCase(System.getProperty("dragonminez.armas.seguraTodos"));

    /** micro-dash recente, fora de voo, com chão sob os pés ou piso para o micro-dash. */
    private static boolean microDashPermiteInvestida(Mundo w, Lutador l) {
        // True within posDashInvestidaMs after a micro-dash ends, when not flying, and either
        // grounded or with a floor the hook accepts.
        return !l.voando && (l.relogio - l.microDashFim) <= w.P.posDashInvestidaMs
            && (l.noChao || w.ganchos.pisoMicroDash(l));
    }

    /** decide se um ataque segurado fica adiado até a soltura em vez de sair já. */
    static boolean adiaAtaqueSegurado(Mundo w, Lutador l, Lutador.Entrada e) {
        // Deferral applies only with the kiSegura switch on, and never during a finisher request,
        // a scene or a forced step.
        if (!kiSeguraAdia || e.finaliza || l.cena != null || l.forcarPasso != null) return false;
        Estilo ei = estiloDe(w, l);
        // && binds before ||, so a missing forte always refuses, and without seguraTodos only
        // mechanic 3 defers.
        if (ei == null || ei.forte == null || ei.mec != 3 && !seguraTodos) return false;
        if (l.estado != 0 && l.estado != 1) return false;
        // With the ki blade out, or a counter window open, the attack fires at once, since atacar
        // handles both on the press.
        if (l.laminaApagadaAte >= w.agora || l.contraAte >= w.agora) return false;
        //investida logo após um dash sai na hora
        if (ei.investida != null && ((l.noChao && l.relogio - l.dashFim <= w.P.posDashInvestidaMs)
                || microDashPermiteInvestida(w, l))) return false;
        //alvo finalizável também não adia
        Lutador alvo = alvoQuebrado(w, l);
        // A breakable target in reach also fires now so the press can start a finisher; otherwise
        // the press is deferred.
        return alvo == null || !w.ganchos.podeFinalizar(w, l, alvo);
    }

    /** executa o comando se possível; senão o guarda no buffer. */
    public static void comando(Mundo w, Lutador l, int cmd, int mods) {
        // State 11 (finisher or scene attacker) ignores all commands, buffered or not.
        if (l.estado == 11) return;
        int pode = podeExecutar(w, l, cmd);
        // A result of 3 makes the fighter stumble instead of acting.
        if (pode == 3) {
            tropecar(w, l);
            return;
        }
        if (pode != 0) {
            // Running an attack drops a buffered attack, so the same press cannot fire twice.
            if (cmd == 1 && l.bufCmd == 1) l.bufCmd = 0;
            executar(w, l, cmd, mods, pode == 2);
            return;
        }
        //buffer: só substitui um vazio, ou ataque por ataque
        if (l.bufCmd == 0 || cmd == 1 && l.bufCmd == 1) {
            // The buffer keeps one command: it only fills when empty, and only an attack may
            // replace a buffered attack. Example: a buffered dash survives a later guard press.
            l.bufCmd = cmd;
            l.bufT = l.relogio;
            l.bufMods = mods;
            // bufCedo records a press made before the current step's rhythm window; tentarBuffer
            // turns it into semRitmo, so the early press earns no rhythm level.
            l.bufAte = validadeDoBuffer(w, l, cmd);
            l.bufCedo = cmd == 1 && l.estado == 1 && l.passo != null
                && l.passo.ritmo0 >= 0 && l.t < l.passo.ritmo0;
        }
    }

    /** até quando o comando bufferizado vale; ataques durante um passo valem ao
     *  menos até a liberação do próximo, convertida em tempo real pela velocidade. */
    static double validadeDoBuffer(Mundo w, Lutador l, int cmd) {
        // Normal validity is bufferMs. Attacks during a step last at least until the step can take
        // them, converted to real time, plus half the buffer. Example: relogio 1000, bufferMs 150,
        // t 100, release at 300 and vel 2 give 1000 + 100 + 75 = 1175, which beats 1150.
        double ate = l.relogio + w.P.bufferMs;
        if (cmd == 1 && (l.estado == 1 || l.estado == 11) && l.passo != null) {
            // Rhythm steps wait for the end of the window, ritmo1, unless arContinua is on and the
            // step is not a rhythm-safe type; other steps use proximoDoAtaque.
            double imin = l.passo.ritmo0 >= 0 && (!arContinua || ritmoSegura(l.passo)) ? l.passo.ritmo1 : proximoDoAtaque(l, l.passo);
            // A speed of 0 or NaN counts as 1, so the division stays finite.
            double spd = l.passo.vel == 0 || Double.isNaN(l.passo.vel) ? 1 : l.passo.vel;
            if (l.t < imin) ate = Math.max(ate, l.relogio + (imin - l.t) / spd + w.P.bufferMs * 0.5);
        }
        return ate;
    }

    /** executa o buffer quando o comando passa a ser possível. */
    static void tentarBuffer(Mundo w, Lutador l) {
        // Expired commands are discarded without running.
        if (l.bufCmd == 0) return;
        if (l.relogio > l.bufAte) {
            l.bufCmd = 0;
            return;
        }
        // avaliaBuffer is true only for the duration of this check.
        l.avaliaBuffer = true;
        int exec = podeExecutar(w, l, l.bufCmd);
        l.avaliaBuffer = false;
        // A stumble result drops the command; 0 keeps it waiting until bufAte.
        if (exec == 3) { l.bufCmd = 0; return; }
        if (exec == 0) return;
        int c = l.bufCmd, m = l.bufMods;
        // The slot is emptied before running, so a command executed here cannot stay queued.
        l.bufCmd = 0;
        //ataque apertado antes do ritmo sai sem ritmo
        l.semRitmo = c == 1 && l.bufCedo;
        // semRitmo is set only while executar runs; atacar and emendar read it to deny rhythm
        // gains and blending.
        l.bufCedo = false;
        executar(w, l, c, m, exec == 2);
        l.semRitmo = false;
    }

    /**
     * A cancel first adds posturaCancelaAntes posture to the canceller and emits event 19 with the
     * step being cancelled. The command is then dispatched: 1 atacar, 3 erguerGuarda, 2 dash, 5
     * zanzoken, 4 trocarEstilo.
     */
    static void executar(Mundo mundo, Lutador lutador, int acao, int arg, boolean inicioAcao) {
        if (inicioAcao) {
            somarPostura(mundo, lutador, mundo.P.posturaCancelaAntes, null);
            emitir(mundo, 19, lutador.id, -1, lutador.x, lutador.y + 1.0, lutador.z, 0, 0, lutador.passo);
        }
        if (acao == 1) atacar(mundo, lutador, arg);
        else if (acao == 3) erguerGuarda(mundo, lutador);
        else if (acao == 2) dash(mundo, lutador, arg);
        else if (acao == 5) zanzoken(mundo, lutador);
        else if (acao == 4) trocarEstilo(mundo, lutador);
    }

    /**
     * Every state change goes through here. Side effects run before the new state is written
     * because they read the old one: a finisher releases its target, leaving a step opens the
     * combo grace, the step's temporary effects end, and pending needles fire early.
     */
    static void mudarEstado(Mundo mundo, Lutador lutador, int novoEstado, double duracao) {
        if (finalSoltaAlvo && lutador.estado == 11 && novoEstado != 11) soltarAlvoDoFinal(mundo, lutador);
        // Example: leaving a step at relogio 5000 with comboGracaMs 400 sets comboFim to 5400.
        // fimDoGolpe sets comboFim itself first and comecarPasso resets it to -1, so only
        // interrupted steps take this branch.
        if (lutador.estado == 1 && novoEstado != 1 && lutador.comboFim < 0) lutador.comboFim = lutador.relogio + mundo.P.comboGracaMs;
        // Step effects end only when leaving state 1, not when one step chains into the next;
        // comecarPasso ends them itself in that case.
        if (lutador.estado == 1 && novoEstado != 1) fimDosEfeitosDoGolpe(mundo, lutador);
        if (lutador.agulhasEm >= 0) soltarAgulhas(mundo, lutador);
        lutador.estado = novoEstado;
        // Timers, phase, warning and pose holds restart for the new state; durEstado 0 means no
        // timeout.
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
        // Clears charge, the damage and posture multipliers, the unblockable flag and the shake,
        // so none carries into the next action.
        Estilo estilo = ArmasLogica.estiloDe(mundo, lutador);
        lutador.carregando = false;
        lutador.cargaNivel = 0;
        lutador.multDano = 1;
        lutador.multPostura = 1;
        lutador.inaparavelAgora = false;
        lutador.vis.tremor = 0;
        // A mechanic-3 ki blade (arma 4) that ended a plain melee step without landing anything
        // shrinks by encolheErro; projectile steps and type-5 steps are exempt.
        if (estilo.mec == 3 && estilo.ki != null && lutador.passo != null && !lutador.golpeAcertou
                && lutador.passo.tipo != 5 && lutador.passo.proj == null && lutador.arma == 4) {
            mudarComprimento(mundo, lutador, -estilo.ki.encolheErro);
        }
    }

    static void tocar(Lutador lutador, String clipe, double tempo, double veloc, double mistura) {
        // A different clip, or a jump back in time of more than 1 ms, starts a new sequence and
        // keeps the old clip and sequence for clipeVisual and seqVisual. Example: the same clip at
        // 300 restarts on tocar at 150, but not at 299.5.
        Lutador.Visual vis = lutador.vis;
        if (!Objects.equals(vis.clipe, clipe) || tempo < vis.t - 1) {
            vis.clipeAnt = vis.clipe;
            vis.seqAnt = vis.seq;
            vis.clipe = clipe;
            vis.seq++;
            vis.tInicio = tempo;
        }
        // Time, speed and blend are updated either way, and any pose hold is released.
        vis.t = tempo;
        vis.vel = veloc;
        vis.mistura = mistura;
        vis.segurando = false;
    }

    public static String clipeDaGuarda(Mundo mundo, Lutador lutador) {
        // The block clip is used while guard is held, the style has one, and aguardarRmb is off;
        // aguardarRmb styles turn the held guard into aguardar instead. Airborne fighters use the
        // air guard clip if the style has one.
        Estilo estilo = estiloDe(mundo, lutador);
        if (lutador.guardaSegura && estilo.defesa.bloqueio != null && !estilo.defesa.bloqueio.isEmpty() && !estilo.defesa.aguardarRmb)
            return estilo.defesa.bloqueio;
        return lutador.noChao
                ? estilo.guardaClipe
                : (estilo.guardaClipeAr != null ? estilo.guardaClipeAr : estilo.guardaClipe);
    }

    public static void entrarGuarda(Mundo mundo, Lutador lutador) {
        // Returning to neutral guard clears the rhythm level, stumble flag and speed multiplier,
        // and removes the current step.
        Estilo estilo = ArmasLogica.estiloDe(mundo, lutador);
        lutador.ritmoNivel = 0;
        lutador.tropeco = false;
        lutador.velMult = 1;
        mudarEstado(mundo, lutador, 0, 0);
        lutador.passo = null;
        lutador.t = 0;
        lutador.embainhado = estilo.mec == 2;
        lutador.vis.base = estilo.guardaClipe;
        // A running transition clip is left playing until transicaoAte; otherwise the guard clip
        // starts at 0 with a 140 ms blend.
        if (!(lutador.transicaoAte > lutador.relogio) || !Objects.equals(lutador.vis.clipe, lutador.transicaoClipe))
            tocar(lutador, ArmasLogica.clipeDaGuarda(mundo, lutador), 0, 1, 140);
    }

    static void atacar(Mundo mundo, Lutador lutador, int flags) {
        // Picks the step for an attack press in strict priority. The order is: fist finisher,
        // finisher or scene, refusal while the ki blade is out, school choice, forced step,
        // counter, investida, divine air chain, mark detonation, air chain, launcher, low
        // finisher, pause, then the ground chain.
        Estilo estilo = ArmasLogica.estiloDe(mundo, lutador);
        Lutador alvoQuebrado = alvoQuebrado(mundo, lutador);
        // Fist styles finish a broken target in reach directly, without a step.
        if (alvoQuebrado != null && estilo.punho && mundo.ganchos.podeFinalizar(mundo, lutador, alvoQuebrado)) {
            finalPunho(mundo, lutador, alvoQuebrado);
            return;
        }
        // A broken target starts a finisher when the style has a registered scene or a fin list
        // and the hook allows it.
        if (alvoQuebrado != null && (estilo.cena != null && mundo.cenas.get(estilo.cena) != null || !estilo.fin.isEmpty())
                && mundo.ganchos.podeFinalizar(mundo, lutador, alvoQuebrado)) {
            iniciarFinal(mundo, lutador, alvoQuebrado, flags);
            return;
        }
        // A mechanic-3 fighter whose blade is shattered cannot attack until it relights.
        if (estilo.mec == 3 && lutador.laminaApagadaAte >= mundo.agora) return;
        // Attacks face the input yaw at the moment of the press.
        lutador.yaw = lutador.ent.yaw;
        // no início da corrente, a direção de entrada escolhe a escola do estilo divino
        if (estilo.divino && DivinoMotor.escolas && (estilo.escolaFrente != null || estilo.escolaTras != null || lutador.escola != 0)) {
            // The entry direction only picks a school at the start of a chain: comboIdx 0, not
            // inside a combo (or only in a type-0 step), no counter window and no forced step. A
            // change re-resolves the style.
            boolean emCombo = lutador.estado == 1 || (lutador.comboFim >= 0 && lutador.relogio <= lutador.comboFim);
            if (lutador.comboIdx == 0 && (!emCombo
                        || (lutador.estado == 1 && lutador.passo != null && lutador.passo.tipo == 0))
                    && lutador.contraAte < mundo.agora && lutador.forcarPasso == null) {
                int e = DivinoMotor.escolaDaDirecao(lutador.ent.frente);
                if (e != lutador.escola) {
                    lutador.escola = e;
                    estilo = ArmasLogica.estiloDe(mundo, lutador);
                }
            }
        }
        Passo passo = null;
        if (lutador.forcarPasso != null) {
            // passo forçado: executado uma única vez
            Passo escolhido = lutador.forcarPasso;
            lutador.forcarPasso = null;
            comecarPasso(mundo, lutador, escolhido);
            return;
        }
        boolean emCombo = lutador.estado == 1 || (lutador.comboFim >= 0 && lutador.relogio <= lutador.comboFim);
        // A counter after a perfect parry uses contraPerfeito when the style has one.
        Passo contraDesta = lutador.contraPerfeito
                ? (estilo.contraPerfeito != null ? estilo.contraPerfeito : estilo.contra)
                : estilo.contra;
        if (lutador.contraAte >= mundo.agora && contraDesta != null) {
            passo = contraDesta;
            // The counter window is consumed by this press; event 22 carries 1 for a perfect
            // counter.
            lutador.contraAte = -1;
            emitir(mundo, 22, lutador.id, lutador.alvoContra, lutador.x, lutador.y + 1.0, lutador.z,
                    0, lutador.contraPerfeito ? 1 : 0, passo);
        } else if (estilo.investida != null
                && (lutador.noChao && (lutador.estado == 3
                        || lutador.relogio - lutador.dashFim <= mundo.P.posDashInvestidaMs)
                    || microDashPermiteInvestida(mundo, lutador))) {
            // The investida follows a dash: during the dash (state 3) or within posDashInvestidaMs
            // after it ends on the ground, or after a qualifying micro-dash.
            passo = estilo.investida;
            // micro-dash: a direção do micro-dash pode escolher um ramo no lugar da investida
            if (microDashPermiteInvestida(mundo, lutador)) {
                Passo ramoMicro = DivinoMotor.ramoDaDirecao(estilo, lutador.microDashDir);
                if (ramoMicro != null) passo = ramoMicro;
            }
            // The micro-dash is spent, so one micro-dash gives one investida.
            lutador.microDashFim = Double.NEGATIVE_INFINITY;
            lutador.microDashDir = 0;
        } else if (estilo.divino && usaPassosDoAr(mundo, lutador, estilo)) {
            passo = passoDoArDivino(lutador, estilo, flags);
        } else if (estilo.divino && DivinoMotor.marca && !estilo.detonaPor.isEmpty()
                && lutador.ultimoPasso != null && estilo.detonaPor.containsKey(lutador.ultimoPasso.clipe)
                && consumirMarca(mundo, lutador)) {
            // detonação de marca: o clipe do último passo escolhe o especial
            passo = estilo.detonaPor.get(lutador.ultimoPasso.clipe);
            // Detonation needs the mark switch, a detonaPor entry for the last step's clip, and at
            // least one live mark by this fighter. consumirMarca is the last test, so marks are
            // only spent when the others pass. It restarts the chain.
            lutador.comboIdx = 0;
        } else if (usaPassosDoAr(mundo, lutador, estilo)) {
            // Air steps cycle by arIdx. Example: three air steps and arIdx 4 give step 1.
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
            // The pause step needs guard state, a type-0 last step, comboIdx at pausaDepois, and a
            // press after the clip ended but inside the combo grace.
            passo = estilo.pausa;
        } else {
            // Outside a step, a press after the grace resets the chain. Example: a chain of 3 at
            // comboIdx 2 gives step 2 and wraps comboIdx to 0, which for divine styles closes a
            // loop.
            if (lutador.estado != 1 && lutador.comboFim >= 0 && lutador.relogio > lutador.comboFim) lutador.comboIdx = 0;
            List<Passo> cadeia = DivinoMotor.corrente(estilo, lutador);
            if (!cadeia.isEmpty()) {
                passo = cadeia.get(lutador.comboIdx % cadeia.size());
                lutador.comboIdx = (lutador.comboIdx + 1) % cadeia.size();
                // a corrente fechou uma volta
                if (estilo.divino && lutador.comboIdx == 0) DivinoMotor.fimDaCorrente(estilo, lutador);
            }
        }
        if (passo == null) return;
        // For divine styles with detonations, any non-detonating step spends the live marks.
        if (estilo.divino && !estilo.detonaPor.isEmpty() && !estilo.detonaPor.containsValue(passo))
            consumirMarca(mundo, lutador); // um golpe que não detona gasta a marca
        // Types 2 and 4 leave the chain pointer at its second slot; types 6, 8 and 9 restart the
        // chain.
        if (passo.tipo == 2 || passo.tipo == 4) lutador.comboIdx = Math.min(1, estilo.combo.size() - 1);
        if (passo.tipo == 6 || passo.tipo == 8 || passo.tipo == 9) lutador.comboIdx = 0;
        // passos fora da corrente zeram o ponteiro
        if (estilo.divino) {
            // Divine recoil and circling steps restart the chain, and types 8 and 9 other than the
            // air launcher and meteor close the divine chain.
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
            // Rhythm rises when a mechanic-2 type-0 step starts from inside the running step's
            // rhythm window and the press was not early. Example: level 2 with ritmoMax 3 becomes
            // 3 and emits event 26. An early press, or a press outside any combo, resets the level
            // to 0.
            lutador.ritmoNivel = (int) Math.min(mundo.P.ritmoMax, lutador.ritmoNivel + 1);
            emitir(mundo, 26, lutador.id, -1, lutador.x, lutador.y + 1.0, lutador.z, 0, lutador.ritmoNivel, passo);
        } else if (estilo.mec == 2 && (lutador.semRitmo || !emCombo)) lutador.ritmoNivel = 0;
        // A step with a cima variant uses it while moving on the ground, or for a type-0 step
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
        // With divine ramosNoFinal, launchers and finishers are allowed only inside a combo and
        // only when comboIdx points at the chain's last slot. Example: a chain of 4 at comboIdx 3
        // allows them; comboIdx 1 does not. Other styles always allow them.
        if (estilo.divino && estilo.ramosNoFinal && DivinoMotor.ramosNoFinal) {
            List<Passo> cc = DivinoMotor.corrente(estilo, lutador);
            boolean emCombo = (lutador.estado == 1 || (lutador.comboFim >= 0 && lutador.relogio <= lutador.comboFim));
            return emCombo && !cc.isEmpty() && lutador.comboIdx % cc.size() == cc.size() - 1;
        }
        return true;
    }

    // consome todas as marcas vivas deixadas pelo atacante
    static boolean consumirMarca(Mundo mundo, Lutador atacante) {
        // Scans every other present fighter, clears every unexpired mark this attacker left, and
        // returns true if there was at least one.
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
        // fimCorrente is true when arIdx points at the chain's last slot. Example: three air steps
        // and arIdx 5 give 5 % 3 = 2, the last slot, so a launcher request is honoured even with
        // ramosNoFinal.
        boolean fimCorrente = !cadeia.isEmpty() && lutador.arIdx % cadeia.size() == cadeia.size() - 1;
        boolean pular = estilo.ramosNoFinal && DivinoMotor.ramosNoFinal && !fimCorrente;
        // Launcher or meteor requests restart the air chain and close the divine chain.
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
        if (cadeia.isEmpty()) return null;
        Passo passo = cadeia.get(lutador.arIdx % cadeia.size());
        // arIdx only grows; each time it reaches a multiple of the chain size, the divine chain
        // closes.
        lutador.arIdx++;
        // a corrente de ar fechou uma volta
        if (lutador.arIdx % cadeia.size() == 0) DivinoMotor.fimDaCorrente(estilo, lutador);
        return passo;
    }

    // ponto de emenda com o movimento anterior: devolve o tempo de entrada; a mistura vai em mundo.R[0]
    static double emendar(Mundo m, Lutador lutador, Passo passo) {
        // Returns the time at which to start the new step's clip and leaves the blend length in
        // m.R[0], which comecarPasso and proximoFinal read right after; the next writer of R
        // overwrites it. The chained clip comes from the running step, or from the deflect's
        // desvioProximo.
        double emenda = -1;
        String proximo = null;
        if (lutador.estado == 1 && lutador.passo != null) { emenda = lutador.passo.emenda; proximo = lutador.passo.proximoClipe; }
        else if (lutador.estado == 4) { emenda = lutador.desvioEmenda; proximo = lutador.desvioProximo; }
        // Default blend when no rule below applies.
        m.R[0] = m.P.misturaTardeMs;
        // dentro da janela de ritmo não há emenda, só mistura
        if (lutador.estado == 1 && lutador.passo != null && lutador.passo.ritmo0 >= 0
                && lutador.t >= lutador.passo.ritmo0 && lutador.t <= lutador.passo.ritmo1) {
            // Inside the rhythm window the new step starts from 0 with a 50 ms blend, or none for
            // an early press.
            m.R[0] = lutador.semRitmo ? 0 : 50;
            return 0;
        }
        // cancel antecipado: o clipe visual ainda está antes da emenda
        if (emenda >= 0 && proximo != null && proximo.equals(passo.clipe)
                && lutador.vis.t < emenda - 1
                && lutador.passo != null && lutador.passo.proximoArte >= 0
                && emenda - lutador.vis.t <= DivinoMotor.emendaAdiantadaMaxMs) {
            // Early cancel applies when the follow-up clip matches, the visual clip is still
            // before emenda, the step has an authored proximoArte, and the gap is within
            // emendaAdiantadaMaxMs. The blend then covers the remaining gap in real time. Example:
            // emenda 300, vis.t 240 and speed 1.2 give 50 ms, raised to misturaMinMs if lower.
            double vClipe = lutador.vis.vel != 0 && !Double.isNaN(lutador.vis.vel) ? lutador.vis.vel : 1;
            m.R[0] = Math.max(DivinoMotor.misturaMinMs, (emenda - lutador.vis.t) / vClipe);
            return 0;
        }
        // With no chained clip, or with the visual clip outside [emenda − 1, emenda +
        // emendaFolgaMs], the step starts from 0 with the default blend.
        if (emenda < 0 || proximo == null || proximo.isEmpty()
                || lutador.vis.t < emenda - 1
                || lutador.vis.t - emenda > m.P.emendaFolgaMs) return 0;
        // clipe exato: entra sem mistura, adiantado pelo atraso desde a emenda
        if (proximo.equals(passo.clipe)) {
            // The exact follow-up starts without blend, skipped ahead by the time already past
            // emenda, scaled to the new step's speed and capped at emendaFolgaMs. Example: vis.t
            // 330, emenda 300, clip speed 1 and step speed 1.5 start at 45.
            m.R[0] = 0;
            double velClipe = lutador.vis.vel != 0 && !Double.isNaN(lutador.vis.vel) ? lutador.vis.vel : 1;
            return Math.max(0, Math.min(m.P.emendaFolgaMs, (lutador.vis.t - emenda) / velClipe * passo.vel));
        }
        // mesma família de clipe (sem o sufixo de cima): mistura curta
        if (Objects.equals(Mat.semCima(proximo), Mat.semCima(passo.clipe))) m.R[0] = 60;
        // Otherwise the step starts from 0; clips of the same family apart from the cima suffix
        // get a short 60 ms blend.
        return 0;
    }

    static void comecarPasso(Mundo m, Lutador lutador, Passo passo) {
        // Read before mudarEstado overwrites the state.
        boolean emDash = lutador.estado == 3;
        Estilo estilo = ArmasLogica.estiloDe(m, lutador);
        // A weapon swap waiting for the step takes effect first, so tables, spacing and blade
        // length use the new weapon.
        if (lutador.armaDepois >= 0) {
            lutador.arma = lutador.armaDepois;
            lutador.armaDepois = -1;
        }
        double em = ArmasLogica.emendar(m, lutador, passo);
        em = Mat.round(em);
        double rampDur = passo.vel != 0 && !Double.isNaN(passo.vel) ? passo.vel : 1;
        // The blend is cut to the real time left before the first active frame. Example: ativo0
        // 120, start 0 and speed 1.5 leave 80 ms, so a 140 ms blend becomes 80.
        double mistura = Math.min(m.R[0], Math.max(0, (passo.ativo0 - em) / rampDur));
        int nivelKeep = lutador.ritmoNivel; // o mudarEstado zera o ritmo
        // Chaining from one step to another stays in state 1, so mudarEstado would not end the
        // previous step's effects; they are ended here.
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
        // comboFim -1 marks the combo as live, so leaving state 1 later opens a fresh grace.
        lutador.comboFim = -1;
        // Passing steps scale their travel to reach the target ahead (escalaDaPassagem); others
        // travel the authored distance.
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
        // A pending warning (avisoMs) freezes the step at its segurar point for that long, flags
        // the red or normal tell and emits event 14. The request is consumed either way.
        if (lutador.avisoMs > 0 && passo.segurar >= 0) {
            lutador.segurarAte = lutador.relogio + lutador.avisoMs;
            lutador.vis.aviso = lutador.avisoVermelho ? 2 : 1;
            lutador.vis.avisoVermelho = lutador.avisoVermelho;
            emitir(m, 14, lutador.id, -1, lutador.x, lutador.y + 1.4, lutador.z, 0, lutador.avisoVermelho ? 1 : 0, passo);
        }
        lutador.avisoMs = 0;
        // fora do dash e do voo, o golpe amortece a velocidade horizontal
        if (!emDash && !lutador.voando) { lutador.vx *= 0.3; lutador.vz *= 0.3; }
        // custoKi is a percentage of kiMax. Example: custoKi 10 with kiMax 200 costs 20; reaching
        // 0 shatters the blade.
        if (estilo.mec == 3 && passo.custoKi > 0) ArmasLogica.gastarKi(m, lutador, passo.custoKi * lutador.kiMax / 100.0);
        // The clip plays at the step's speed times the rhythm multiplier, starting at the emenda
        // time.
        tocar(lutador, passo.clipe, em, passo.vel * lutador.velMult, mistura);
        lutador.ultimoPasso = passo;
        emitir(m, 1, lutador.id, -1, lutador.x, lutador.y + 1.2, lutador.z, passo.parada, passo.tipo, passo);
    }

    static void erguerGuarda(Mundo m, Lutador lutador) {
        // Active steps, charges and deflects drop into guard first, so the press can parry from
        // them.
        if (lutador.estado == 1 || lutador.estado == 2) entrarGuarda(m, lutador);
        if (lutador.estado == 4) entrarGuarda(m, lutador);
        // o instante do aperto vale se cair dentro de 50ms mais a compensação; senão vale agora
        double tG = lutador.ent.tGuarda;
        // The input's own press time is trusted if it lies within the last 50 ms plus the
        // fighter's latency compensation; otherwise the press is dated now. Example: agora 1000
        // and compensation 30 keep tGuarda 930, but 900 becomes 1000.
        lutador.tGuardaApertou = tG >= 0 && tG <= m.agora && tG >= m.agora - 50 - m.ganchos.compensacaoMs(lutador) ? tG : m.agora;
        // apertoPendente opens the parry window that classificarDefesa checks and avancar expires
        // as a failure.
        lutador.apertoPendente = true;
        lutador.ent.tGuarda = -1;
    }

    static void dash(Mundo m, Lutador lutador, int flags) {
        // dashRecargaAte covers the dash itself plus dashRecargaMs, set below.
        if (lutador.dashRecargaAte > m.agora) return;
        Lutador.Entrada entrada = lutador.ent;
        double dFrente = entrada.frente;
        double dLado = entrada.lado;
        // sem direção, o dash vai para trás
        if (dFrente == 0 && dLado == 0) dFrente = -1;
        // With no input the fighter dashes backward. Example: frente 1 and lado 1 normalise to
        // 0.707 each, a diagonal of unit length.
        double norma = Mat.hypot(dFrente, dLado);
        double fx = dFrente / norma, fz = dLado / norma;
        // gira a direção de entrada pelo yaw (graus para radianos)
        double raio = entrada.yaw * 0.017453292519943295;
        double seno = Mat.sin(raio), coseno = Mat.cos(raio);
        // Same body-to-world rotation as corpoParaMundo, but using the input yaw rather than the
        // body yaw.
        lutador.dashDx = -seno * fx - coseno * fz;
        lutador.dashDz = coseno * fx - seno * fz;
        mudarEstado(m, lutador, 3, m.P.dashMs);
        lutador.passo = null;
        lutador.dashRecargaAte = m.agora + m.P.dashMs + m.P.dashRecargaMs;
        // The dash shows the guard clip; moverPrevia turns dashDx/dashDz into velocity while state
        // 3 lasts.
        ArmasLogica.tocar(lutador, ArmasLogica.estiloDe(m, lutador).guardaClipe, 0, 1, 80); // clipe da guarda durante o dash
        emitir(m, 8, lutador.id, -1, lutador.x, lutador.y + 0.9, lutador.z, 0, 0, null);
    }

    // ===== movimento / reações =====

    static void zanzoken(Mundo mundo, Lutador L) {
        // The fighter moves zanzokenDist opposite its facing, since forward is (-sin, cos); event
        // 17 is emitted at the spot it leaves. Velocity is cleared and state 13 lasts zanzokenMs.
        double sy = Mat.sin(L.yaw * 0.017453292519943295), cy = Mat.cos(L.yaw * 0.017453292519943295);
        double d = mundo.P.zanzokenDist;
        emitir(mundo, 17, L.id, -1, L.x, L.y + 0.9, L.z, 0, 0, null);
        L.x += sy * d; L.z += -cy * d;
        L.vx = 0; L.vz = 0;
        mudarEstado(mundo, L, 13, mundo.P.zanzokenMs);
        L.passo = null;
        tocar(L, estiloDe(mundo, L).guardaClipe, 0, 1, 60);
    }
    static void trocarEstilo(Mundo mundo, Lutador L) {
        // A base override is dropped first, returning to the fighter's own style list without
        // advancing the index.
        if (L.base >= 0) {
            Estilo voltar = estiloDe(mundo, L);
            L.base = -1; aplicarEstilo(mundo, L, voltar);
            emitir(mundo, 9, L.id, -1, L.x, L.y + 1, L.z, 0, L.estiloIdx, null);
            if (L.estado == 0 && !(L.transicaoAte > L.relogio)) {
                tocar(L, clipeDaGuarda(mundo, L), 0, 1, 200);
            }
            return;
        }
        // With fewer than two styles, a swap press does nothing.
        if (L.estilos.length < 2) return;
        // Swapping within fluxoJanelaMs of the last hit or parry launches the incoming style's
        // troca step and lowers posture by 10, clamped at 0. The flow timer is pushed far back, so
        // the next bonus needs a new hit or parry.
        boolean fluxo = (mundo.agora - L.tUltAcertoOuParry) <= mundo.P.fluxoJanelaMs;
        Estilo saindo = estiloDe(mundo, L);
        // The index moves before aplicarEstilo, which reads the style now in effect through
        // estiloDe while novo holds the one being left.
        L.estiloIdx = (L.estiloIdx + 1) % L.estilos.length;
        aplicarEstilo(mundo, L, saindo);
        Estilo entrando = estiloDe(mundo, L);
        if (fluxo && entrando.troca != null) {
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
        // trocarEstilo passes the style being left as novo, while anterior is the style now
        // resolved by estiloDe. The weapon, sheath and guard clip come from the resolved style,
        // and combo, air, rhythm and charge progress all restart.
        L.escola = 0; // escolha permanente reseta ao trocar de estilo
        Estilo anterior = estiloDe(mundo, L);
        L.comboIdx = 0; L.arIdx = 0; L.ritmoNivel = 0; L.carregando = false; L.cargaGuardada = 0;
        L.arma = anterior.arma; L.armaDepois = -1;
        L.embainhado = anterior.mec == 2 && L.estado == 0;
        L.vis.base = anterior.guardaClipe;
        // Leaving a mechanic-3 style for another mechanic emits event 37. When the leaving style
        // defines a guardar clip, the weapon shows as arma 4, the resolved style's weapon waits in
        // armaDepois, and that clip plays as a transition.
        if (novo != null && novo.mec == 3 && anterior.mec != 3) {
            emitir(mundo, 37, L.id, -1, L.x, L.y + 1, L.z, 0, 0, null);
            if (novo.ki != null && novo.ki.guardar != null && novo.ki.guardarMs > 0) {
                L.armaDepois = anterior.arma; L.arma = 4;
                transicao(mundo, L, novo.ki.guardar, novo.ki.guardarMs);
            }
        }
        // Entering a mechanic-3 style from another mechanic sets the blade to its minimum length,
        // emits event 36 and plays the entering style's invocar transition.
        if (anterior.mec == 3 && (novo == null || novo.mec != 3)) {
            L.comprimento = anterior.ki != null ? anterior.ki.compMin : 1.0;
            emitir(mundo, 36, L.id, -1, L.x, L.y + 1, L.z, 0, 0, null);
            if (anterior.ki != null && anterior.ki.invocar != null && anterior.ki.invocarMs > 0)
                transicao(mundo, L, anterior.ki.invocar, anterior.ki.invocarMs);
        }
        // Troca de uma lâmina de ki para outra: toca a invocação.
        if (anterior.mec == 3 && novo != null && novo.mec == 3 && novo != anterior) {
            // Switching between two different mechanic-3 styles emits event 36 with value 1 and
            // plays the resolved style's invocar clip.
            emitir(mundo, 36, L.id, -1, L.x, L.y + 1, L.z, 0, 1, null);
            if (anterior.ki != null && anterior.ki.invocar != null && anterior.ki.invocarMs > 0)
                transicao(mundo, L, anterior.ki.invocar, anterior.ki.invocarMs);
        }
    }
    /** Clipe de transição temporário que ocupa o clipe até {@code relogio + duracao}; só toca já se
     *  estiver em guarda. */
    static void transicao(Mundo mundo, Lutador L, String clipe, double duracao) {
        // While transicaoAte is ahead, entrarGuarda and the guard state keep this clip, and
        // avancar holds back armaDepois. Outside guard the clip is only recorded, not played.
        L.transicaoClipe = clipe; L.transicaoAte = L.relogio + duracao;
        if (L.estado == 0) tocar(L, clipe, 0, 1, 80);
    }
    // ===== carga =====

    static void comecarCarga(Mundo mundo, Lutador L) {
        Estilo s = estiloDe(mundo, L);
        // Mechanic 1 does not enter state 2: a charge press starts the next combo step, and
        // charging happens inside it at carga0.
        if (s.mec == 1) { comecarCargaPesada(mundo, L); return; }
        Passo forte = s.forte; if (forte == null) return;
        // Starting the charge ends any deferred attack, so release fires the charge rather than a
        // second attack.
        L.ataqueAdiado = false;
        // Pré-iai: carregar enquanto a preparação do passo atual ainda não chegou ao ritmo0.
        boolean pre = s.mec == 2 && L.estado == 1 && L.passo != null && L.passo.ritmo0 >= 0 && L.t < L.passo.ritmo0;
        // Pre-iai keeps the current clip advancing to ritmo0, at iaiEmbainhaVel times the step's
        // speed, before the forte clip appears; a step speed of 0 or NaN counts as 1.
        double pT = 0, pAte = 0, pVel = 1;
        if (pre) { pT = L.t; pAte = L.passo.ritmo0; pVel = L.passo.vel != 0 && !Double.isNaN(L.passo.vel) ? L.passo.vel : 1; }
        // State 2 has no timeout; avancarCarga ends it on release or at cargaMaxMs.
        mudarEstado(mundo, L, 2, 0);
        L.passo = forte; L.t = 0; L.cargaMs = 0; L.cargaCheia = false; L.fase = 1;
        // A buffered attack is dropped so it cannot fire on top of the charge.
        if (L.bufCmd == 1) L.bufCmd = 0;
        L.preIai = pre; L.preIaiT = pT; L.preIaiAte = pAte; L.preIaiVel = pVel;
        if (!pre) tocar(L, forte.clipe, 0, 1, 100);
        emitir(mundo, 11, L.id, -1, L.x, L.y + 1, L.z, 0, 0, forte);
    }
    static void soltarCarga(Mundo mundo, Lutador L) {
        Estilo s = estiloDe(mundo, L);
        // A full charge uses forteCheio when defined; with no forte at all, the fighter returns to
        // guard.
        Passo solta = (L.cargaCheia && s.forteCheio != null) ? s.forteCheio : s.forte;
        if (solta == null) { entrarGuarda(mundo, L); return; } // sem forte definido → volta à guarda
        // Steps with a charge range resume from the charged time; others start at least at their
        // segurar point. Example: segurar 200 with t 150 starts at 200.
        double tIni = solta.carga0 >= 0 ? L.t : Math.max(L.t, solta.segurar >= 0 ? solta.segurar : 0);
        mudarEstado(mundo, L, 1, solta.duracao);
        L.passo = solta; L.t = tIni; L.tAnt = tIni; L.fase = faseDe(solta, tIni);
        L.acertados = 0; L.janela = -1; L.golpeAcertou = false; L.avancoFeito = 0; L.segurarAte = -1;
        // A charged release is not part of the combo chain, so the chain restarts.
        L.ultimoPasso = solta; L.comboIdx = 0; L.ondaFeita = false; L.projFeito = false;
        if (s.mec == 3 && solta.custoKi > 0) gastarKi(mundo, L, solta.custoKi * L.kiMax / 100.0);
        tocar(L, solta.clipe, tIni, solta.vel, 40);
        emitir(mundo, 1, L.id, -1, L.x, L.y + 1.2, L.z, solta.parada, solta.tipo, solta);
    }

    /** Carga do estilo pesado: avança no combo e começa o passo seguinte. */
    static void comecarCargaPesada(Mundo mundo, Lutador L) {
        Estilo s = estiloDe(mundo, L);
        // The grace check resets the chain when the press comes after comboFim outside a step; an
        // empty combo does nothing.
        if (L.comboFim >= 0 && L.relogio > L.comboFim && L.estado != 1) L.comboIdx = 0;
        if (s.combo.isEmpty()) return;
        Passo p = s.combo.get(L.comboIdx % s.combo.size());
        L.comboIdx = (L.comboIdx + 1) % s.combo.size();
        L.yaw = L.ent.yaw; // segue o yaw da entidade
        comecarPasso(mundo, L, p);
        if (L.bufCmd == 1) L.bufCmd = 0;
    }
    /** Aplica um nível de carga; no nível 3 o golpe fica inaparável. */
    static void aplicarNivel(Mundo mundo, Lutador L, Estilo s, int nv) {
        // nv runs from 1 to 3 and indexes the style's damage and posture arrays at nv − 1; brilho
        // follows nv / 3.
        L.cargaNivel = nv;
        L.multDano = s.carga.dano[nv - 1]; L.multPostura = s.carga.postura[nv - 1];
        L.vis.brilho = nv / 3.0;
        // Level 3 makes the swing unblockable with a red tell, emitting event 14 before event 25.
        if (nv >= 3) { L.inaparavelAgora = true; L.vis.aviso = 2; L.vis.avisoVermelho = true;
            emitir(mundo, 14, L.id, -1, L.x, L.y + 1.4, L.z, 0, 1, L.passo); }
        emitir(mundo, 25, L.id, -1, L.x, L.y + 1.2, L.z, 0, nv, L.passo);
    }

    // ===== aguardar / saltos / tropeço =====

    static void comecarAguardar(Mundo mundo, Lutador L) {
        Estilo s = estiloDe(mundo, L);
        // Styles without aguardar data cannot enter it.
        Estilo.Aguardar ag = s.aguardar; if (ag == null) return;
        mudarEstado(mundo, L, 14, 0);
        L.passo = null; L.gpAtivo = false;
        // The clip starts at the time already held past aguardarSeguraMs, keeping it in step with
        // guardPointAtivo.
        tocar(L, ag.clipe != null ? ag.clipe : s.guardaClipe, faseAguardar(mundo, L), 1, 120);
        emitir(mundo, 43, L.id, -1, L.x, L.y + 1, L.z, 0, 0, null);
    }
    static void saltoTemporal(Mundo mundo, Lutador L, Lutador alvo) {
        // Perfect-parry time jump: the defender L reappears folga behind the attacker, facing it.
        // The attacker is staggered in state 5, and the defender starts its counter, or returns to
        // guard if the style has none. The default spacing is 1.6.
        Estilo s = estiloDe(mundo, L);
        Passo contra = s.contraPerfeito != null ? s.contraPerfeito : s.contra;
        double folga = contra != null ? folgaDe(L, contra) : 1.6;
        double sy = Mat.sin(alvo.yaw * 0.017453292519943295), cy = Mat.cos(alvo.yaw * 0.017453292519943295);
        emitir(mundo, 29, L.id, alvo.id, L.x, L.y + 1, L.z, 0, mundo.P.saltoTemporalMs, null);
        // The spot is behind the attacker because the attacker's forward is (-sin, cos) and this
        // offset is (sin, −cos) × folga.
        L.x = alvo.x + sy * folga; L.z = alvo.z + -cy * folga;
        L.vx = 0; L.vz = 0;
        L.yaw = Mat.yawPara(L.x, L.z, alvo.x, alvo.z);
        // The input yaw is overwritten too, so the next tick's steering does not turn the fighter
        // away.
        L.ent.yaw = L.yaw;
        mudarEstado(mundo, alvo, 5, mundo.P.aparadoMs);
        alvo.passo = null;
        tocar(alvo, estiloDe(mundo, alvo).defesa.aparado.clipe, 0, 1, mundo.P.misturaAparadoMs);
        L.alvoContra = alvo.id; L.tUltAcertoOuParry = mundo.agora;
        if (contra != null) comecarPasso(mundo, L, contra); else entrarGuarda(mundo, L);
    }
    static void tropecar(Mundo mundo, Lutador L) {
        // Happens once per step, since comecarPasso and entrarGuarda clear tropeco. It drops the
        // rhythm, speed bonus and buffer, and slows the clip back to the step's own speed.
        if (L.tropeco) return;
        L.tropeco = true; L.ritmoNivel = 0; L.velMult = 1; L.bufCmd = 0;
        if (L.passo != null) L.vis.vel = L.passo.vel;
        emitir(mundo, 28, L.id, -1, L.x, L.y + 1, L.z, 0, 0, L.passo);
    }

    // ===== ki =====

    public static void gastarKi(Mundo mundo, Lutador L, double v) {
        // ki stops at 0. Reaching 0 shatters a mechanic-3 blade, and the timestamp delays
        // regeneration.
        L.ki = Math.max(0, L.ki - v); L.tUltGastoKi = mundo.agora;
        if (L.ki <= 0) estilhacar(mundo, L);
    }
    static void estilhacar(Mundo mundo, Lutador L) {
        Estilo s = estiloDe(mundo, L);
        // Only a lit mechanic-3 blade can shatter; the blade then stays off for estilhacaMs.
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
        // Example: comprimento 1.4, delta 0.3 and compMax 1.6 give 1.6; at 1.6, another +0.3
        // changes nothing and emits no event 46.
        double v = Mat.clamp(L.comprimento + delta, s.ki.compMin, s.ki.compMax);
        if (Math.abs(v - L.comprimento) < 1e-6) return;
        L.comprimento = v;
        emitir(mundo, 46, L.id, -1, L.x, L.y + 1.2, L.z, 0, v, null);
    }
    /** Recarga/manutenção de ki por tick. */
    static void kiPorTick(Mundo mundo, Lutador L, double dt) {
        Estilo s = estiloDe(mundo, L);
        // regeneraKi both allows regeneration and, for ki blades, lets the blade relight
        // regardless of ki.
        boolean temHooks = mundo.ganchos.regeneraKi(L);
        if (s.mec == 3 && s.ki != null) {
            // After the shatter time, the blade relights if regeneration is allowed (topping ki up
            // to 20%) or if ki already holds 20% of kiMax; event 35 marks it.
            if (L.laminaApagadaAte >= 0 && mundo.agora >= L.laminaApagadaAte) {
                boolean acesa = temHooks || L.ki >= L.kiMax * 0.2;
                if (acesa) {
                    L.laminaApagadaAte = -1; if (temHooks) L.ki = Math.max(L.ki, L.kiMax * 0.2);
                    emitir(mundo, 35, L.id, -1, L.x, L.y + 1, L.z, 0, 0, null);
                }
            }
            // A lit blade costs manutencaoPorS percent of kiMax per second. Example: kiMax 100, 2
            // per second and dt 25 ms cost 0.05.
            if (L.laminaApagadaAte < 0)
                L.ki = Math.max(0, L.ki - s.ki.manutencaoPorS * L.kiMax / 100.0 * dt / 1000.0);
            // Regeneration waits regenAtrasoMs after the last spending.
            if (temHooks && mundo.agora - L.tUltGastoKi >= s.ki.regenAtrasoMs)
                L.ki = Math.min(L.kiMax, L.ki + s.ki.regenPorS * L.kiMax / 100.0 * dt / 1000.0);
            if (L.ki <= 0 && L.laminaApagadaAte < 0) estilhacar(mundo, L);
        } else if (temHooks) {
            // Other styles regenerate a flat amount per second, not a percentage: 6 per second by
            // default, which is 0.15 per 25 ms.
            L.ki = Math.min(L.kiMax, L.ki + (s.ki != null ? s.ki.regenPorS : 6.0) * dt / 1000.0);
        }
    }

    // ===== finais =====

    static Lutador alvoQuebrado(Mundo mundo, Lutador L) {
        // Returns the first broken fighter (state 9) in list order that is within finalAlcance on
        // the ground plane and allowed by the hook, not the nearest one.
        for (Lutador e : mundo.lutadores) {
            if (e == L || e.ausente || e.estado != 9) continue;
            if (Mat.hypot(e.x - L.x, e.z - L.z) <= mundo.P.finalAlcance && mundo.ganchos.podeAlvejar(mundo, L, e)) return e;
        }
        return null;
    }
    static void iniciarFinal(Mundo mundo, Lutador L, Lutador alvo, int dir) {
        // Flag bit 1 launches upward (+1), bit 2 slams down (−1), and neither knocks away (0).
        L.finalDir = (dir & 1) != 0 ? 1 : ((dir & 2) != 0 ? -1 : 0);
        L.finalPasso = 0; L.finalAlvo = alvo.id; L.comboIdx = 0; L.arIdx = 0; L.bufCmd = 0;
        Estilo s = estiloDe(mundo, L);
        Cena fx = s.cena != null ? mundo.cenas.get(s.cena) : null;
        // A registered scene takes over completely.
        if (fx != null) { iniciarCena(mundo, L, alvo, fx); return; }
        // The attacker is placed folga from the target, on the line toward where it already
        // stands, and the two face each other.
        double ang = Mat.yawPara(alvo.x, alvo.z, L.x, L.z) * 0.017453292519943295;
        double folga = !s.fin.isEmpty() ? folgaDe(L, s.fin.get(0)) : mundo.P.distanciaAlvo;
        L.x = alvo.x - Mat.sin(ang) * folga; L.z = alvo.z + Mat.cos(ang) * folga;
        L.yaw = Mat.yawPara(L.x, L.z, alvo.x, alvo.z);
        alvo.yaw = Mat.yawPara(alvo.x, alvo.z, L.x, L.z);
        // State 12 holds the target: its state machine idles and only finisher hits reach it.
        mudarEstado(mundo, alvo, 12, 0); alvo.passo = null;
        emitir(mundo, 16, L.id, alvo.id, alvo.x, alvo.y + 1, alvo.z, 0, L.finalDir, null);
        proximoFinal(mundo, L);
    }
    static void proximoFinal(Mundo mundo, Lutador L) {
        Estilo s = estiloDe(mundo, L);
        // Runs each fin move in turn. Past the last one, the target is thrown, its posture reset
        // to 0, and it gets 1600 ms of protection.
        Passo mov = L.finalPasso < s.fin.size() ? s.fin.get(L.finalPasso) : null;
        if (mov == null) {
            Lutador alvo = mundo.lutador(L.finalAlvo);
            if (alvo != null) {
                double sy = Mat.sin(L.yaw * 0.017453292519943295), cy = Mat.cos(L.yaw * 0.017453292519943295);
                alvo.lancado = true; alvo.reacao = 3;
                // Up is a strong vertical lift; down throws the target at the ground with little
                // drift; neutral sends it far along the attacker's facing.
                if (L.finalDir > 0) {
                    // lançado pra cima, sai do chão.
                    alvo.vy = 0.95; alvo.vx = -sy * 0.15; alvo.vz = cy * 0.15; alvo.noChao = false;
                } else if (L.finalDir < 0) {
                    // jogado contra o chão.
                    alvo.vy = -0.40; alvo.vx = -sy * 0.10; alvo.vz = cy * 0.10;
                } else {
                    alvo.vy = 0.45; alvo.vx = -sy * 0.75; alvo.vz = cy * 0.75; alvo.noChao = false;
                }
                mudarEstado(mundo, alvo, 8, 1600); alvo.postura = 0; alvo.protecaoAte = mundo.agora + 1600;
                tocar(alvo, L.finalDir > 0 ? "combat.rea_lancado_cima" : L.finalDir < 0 ? "combat.rea_chao" : "combat.rea_lancado_costas", 0, 1, 40);
                emitir(mundo, 20, L.id, alvo.id, alvo.x, alvo.y + 1, alvo.z, 0, L.finalDir, null);
            }
            entrarGuarda(mundo, L); return;
        }
        // Later moves chain through emendar; the first uses a fixed 60 ms blend.
        double t0 = Mat.round(emendar(mundo, L, mov));
        double blendMs = L.finalPasso == 0 ? 60 : mundo.R[0];
        // State 11 locks out commands; fimDoGolpe advances finalPasso when the move ends.
        mudarEstado(mundo, L, 11, mov.duracao);
        L.passo = mov; L.t = t0; L.tAnt = t0; L.fase = faseDe(mov, t0);
        L.acertados = 0; L.janela = -1; L.golpeAcertou = false; L.avancoFeito = 0;
        tocar(L, mov.clipe, t0, mov.vel, blendMs);
        emitir(mundo, 1, L.id, -1, L.x, L.y + 1.2, L.z, mov.parada, mov.tipo, mov);
    }

    /** Inicia a cena: prende atacante e vítima aos trilhos, zera velocidades e emite o início. */
    public static void iniciarCena(Mundo mundo, Lutador atac, Lutador vit, Cena cena) {
        // If the hook refuses, nothing changes.
        if (!mundo.ganchos.podeAlvejar(mundo, atac, vit)) return;
        // The scene is anchored at the victim's position and floor height, with its yaw pointing
        // from victim to attacker.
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
        // Converts the attacker's world offset into scene coordinates, the inverse of the rotation
        // in cenaParaMundo.
        double dx = atac.x - atac.cenaOx, dz = atac.z - atac.cenaOz;
        double lx = dx * (-sin) + dz * (cos), lz = dx * (-cos) + dz * (-sin);
        // Keeping the difference to the track start lets posarCena slide the attacker from its
        // real position onto the track.
        atac.cenaDx = lx - cena.atk[0];   // offset = onde o atacante está em relação ao início do trilho, em coord. da cena
        atac.cenaDz = lz - cena.atk[2];

        // The attacker becomes state 11 for the scene length and the victim state 12. cena is set
        // on the attacker first, so this state change releases nothing.
        mudarEstado(mundo, atac, 11, cena.dur);
        atac.passo = null;
        atac.t = 0;
        mudarEstado(mundo, vit, 12, 0);
        vit.passo = null;

        vit.cena = cena;
        vit.cenaOutro = atac.id;
        // Both lose all momentum, so only the tracks move them.
        vit.vz = vit.vy = vit.vx = 0;
        atac.vz = atac.vy = atac.vx = 0;

        if (cena.atkClipe != null) tocar(atac, cena.atkClipe, 0, 1.0, 80);
        if (cena.vitClipe != null) tocar(vit, cena.vitClipe, 0, 1.0, 60);
        // Event 38 carries the scene yaw and the scene itself; event 16 follows, then both
        // fighters are posed at time 0.
        Evento e = emitir(mundo, 38, atac.id, vit.id, vit.x, vit.y + 1, vit.z, 0, atac.cenaYaw, null);
        e.cena = cena;
        emitir(mundo, 16, atac.id, vit.id, vit.x, vit.y + 1, vit.z, 0, 0, null);
        posarCena(mundo, atac, vit, cena, 0);
    }

    /** Interpolação linear do trilho (x, y, z, yaw por ponto a cada 50 ms); yaw pelo menor ângulo; ms/50 clampado em [0, n-1]. */
    public static void caminhoEm(double[] pontos, int n, double ms, double[] saida, double[] saltos) {
        // Points hold x, y, z and yaw every 50 ms. Example: ms 125 gives f 2.5, so points 2 and 3
        // mix at 0.5.
        double f = Mat.clamp(ms / 50, 0.0, n - 1);
        int ia = (int) Math.floor(f), ib = ia + 1 < n ? ia + 1 : ia;
        double t = f - ia;
        // Corte de trilho: o segmento que termina num salto não interpola, fica no ponto anterior.
        if (saltos != null) for (double m : saltos) if (m == ib * 50 && ib != ia) { t = 0; break; }
        // Example of a cut: with a jump at 150 ms, every time from 100 to 150 stays at point 2,
        // then snaps to point 3.
        for (int k = 0; k < 3; k++) saida[k] = pontos[ia * 4 + k] + (pontos[ib * 4 + k] - pontos[ia * 4 + k]) * t;
        // Yaw is blended through difAng, so going from 350° to 10° turns 20°, not 340°.
        saida[3] = pontos[ia * 4 + 3] + Mat.difAng(pontos[ib * 4 + 3], pontos[ia * 4 + 3]) * t;
    }

    /** Rotaciona (dx,dy,dz) locais da cena pelo yaw da captura e soma a âncora capturada. */
    public static void cenaParaMundo(Lutador atac, double dx, double dy, double dz, double[] out, int off) {
        double sin = Mat.sin(atac.cenaYaw * 1.7453292519943295E-2), cos = Mat.cos(atac.cenaYaw * 1.7453292519943295E-2);
        // Scene axes: local x maps to world (−sin, cos) of cenaYaw, local z to (−cos, −sin), and
        // local y is height above the captured floor.
        out[off] = atac.cenaOx + dx * (-sin) + dz * (-cos);
        out[off + 1] = atac.cenaOy + dy;
        out[off + 2] = atac.cenaOz + dx * (cos) + dz * (-sin);
    }

    public static double yawCenaParaMundo(Lutador atac, double yawLocal) {
        // Turns the local yaw into a direction, rotates it by the capture yaw's basis and reads
        // the world yaw back with atan2, in degrees.
        double cos = Mat.cos(yawLocal * 1.7453292519943295E-2), sin = -Mat.sin(yawLocal * 1.7453292519943295E-2);
        double s = Mat.sin(atac.cenaYaw * 1.7453292519943295E-2), c = Mat.cos(atac.cenaYaw * 1.7453292519943295E-2);
        return Mat.atan2(-(-s * cos + -c * sin), c * cos + (-s) * sin) / 1.7453292519943295E-2;
    }

    static void posarCena(Mundo mundo, Lutador atac, Lutador vit, Cena cena, double ms) {
        // mundo.C is scratch: 0–3 hold the track sample and 4–6 the world position.
        double[] tmp = mundo.C;
        caminhoEm(cena.atk, cena.atkN, ms, tmp, cena.saltos);
        // Desliza da origem real para o trilho até cena.origemAte.
        double alfa = cena.origemAte > 0 ? 1 - Mat.curva(2, ms / cena.origemAte) : 0;
        // alfa scales the attacker's start offset by 1 − curva(2, ms / origemAte), so the real
        // position blends onto the track as the curve rises; without origemAte the offset is
        // dropped at once.
        cenaParaMundo(atac, tmp[0] + atac.cenaDx * alfa, tmp[1], tmp[2] + atac.cenaDz * alfa, tmp, 4);
        atac.x = tmp[4]; atac.y = tmp[5]; atac.z = tmp[6];
        atac.yaw = yawCenaParaMundo(atac, tmp[3]);
        // After release the victim moves on its own physics.
        if (vit == null || atac.cenaSolta) return;
        // The victim's track is frozen at solta.
        caminhoEm(cena.vit, cena.vitN, Math.min(ms, cena.solta), tmp, null);
        cenaParaMundo(atac, tmp[0], tmp[1], tmp[2], tmp, 4);
        vit.x = tmp[4]; vit.y = tmp[5]; vit.z = tmp[6];
        vit.yaw = yawCenaParaMundo(atac, tmp[3]);
        // The victim counts as grounded within 0.001 of the scene floor.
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
        // The victim's own sub-step returns early in state 12, so its display record is filled
        // here: its clip is frozen for 25 − anda ms and moves for anda.
        Lutador vitR = atac.cenaOutro >= 0 ? mundo.lutador(atac.cenaOutro) : null;
        Lutador.SubRegistro freeze = vitR != null && !atac.cenaSolta ? vitR.sub[layer] : null;
        if (freeze != null) {
            freeze.t0 = vitR.vis.t;
            freeze.seq0 = vitR.vis.seq;
            freeze.congela = 25.0 - anda;
            freeze.anda = anda;
        }
        // Clocks advance only by the unfrozen part, as in avancar.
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
        // A missing, absent or re-targeted victim, or a hook refusal, cancels the scene; after
        // release the victim is no longer checked.
        if (!atac.cenaSolta && (vit == null || vit.ausente || vit.cena != cena || vit.cenaOutro != atac.id
            || !mundo.ganchos.podeAlvejar(mundo, atac, vit))) { cancelarCena(mundo, atac); return; }

        double escala = 1.0;
        // The last interval containing cenaT sets the speed. Example: [200, 400, 0.5] plays scene
        // time 200–400 at half speed.
        for (double[] par : cena.tempos) if (atac.cenaT >= par[0] && atac.cenaT < par[1]) escala = par[2];
        double anterior = atac.cenaT;
        // Scene time stops at cena.dur.
        atac.cenaT = Math.min(cena.dur, atac.cenaT + dt * escala);
        posarCena(mundo, atac, vit, cena, atac.cenaT);
        atac.vis.t = atac.cenaT;
        // O tempo visual da vítima para em cena.solta.
        if (vit != null && !atac.cenaSolta) vit.vis.t = Math.min(atac.cenaT, cena.solta);

        // Each jump emits event 50 once, on the sub-step that crosses it.
        for (int k = 0; k < cena.saltos.length; k++)
            if (anterior < cena.saltos[k] && atac.cenaT >= cena.saltos[k])
                emitir(mundo, 50, atac.id, vit != null ? vit.id : -1, atac.x, atac.y, atac.z, 0, k, null);

        // Events are consumed in order through cenaEv, so each fires once. "acerto" entries become
        // hits; the others become event 39 carrying the JSON entry.
        while (atac.cenaEv < cena.eventos.length && cena.eventos[atac.cenaEv].ms <= atac.cenaT) {
            Cena.Evento j = cena.eventos[atac.cenaEv++];
            if ("acerto".equals(j.tipo) && vit != null) { acertoDeCena(mundo, atac, vit, cena, j); continue; }
            Evento e = emitir(mundo, 39, atac.id, vit != null ? vit.id : -1, atac.x, atac.y + 1, atac.z, 0, atac.cenaEv - 1, null);
            e.cena = cena; e.json = j;
        }

        // At solta the victim is released. The scene's release velocity is turned into world axes
        // as in cenaParaMundo, and the victim gets reaction 3, posture 0 and 1400 ms of
        // protection.
        if (vit != null && !atac.cenaSolta && atac.cenaT >= cena.solta) {
            atac.cenaSolta = true;
            // Velocidade de solta: coord. da cena -> mundo, mesmo yaw do deslize.
            double sin = Mat.sin(atac.cenaYaw * 1.7453292519943295E-2), cos = Mat.cos(atac.cenaYaw * 1.7453292519943295E-2);
            vit.vx = sin * (-cena.soltaVel[0]) + cos * (-cena.soltaVel[2]);
            vit.vz = cos * (cena.soltaVel[0]) + sin * (-cena.soltaVel[2]);
            vit.vy = cena.soltaVel[1];
            vit.cena = null;
            vit.lancado = vit.vy > 0 || (vit.y - atac.cenaOy) > 0.01;
            vit.noChao = !((vit.y - atac.cenaOy) > 0.01) && !(vit.vy > 0);
            mudarEstado(mundo, vit, 8, 1400.0);
            vit.reacao = 3;
            tocar(vit, cena.soltaReacao, 0, 1.0, 60);
            vit.postura = 0;
            vit.protecaoAte = mundo.agora + 1400.0;
            emitir(mundo, 40, atac.id, vit.id, vit.x, vit.y + 1, vit.z, 0, 0, null);
        }

        // At the end the attacker returns to the scene floor and to guard, after event 41 and then
        // event 20.
        if (atac.cenaT >= cena.dur) {
            atac.cena = null;
            emitir(mundo, 41, atac.id, vit != null ? vit.id : -1, atac.x, atac.y + 1, atac.z, 0, 0, null);
            emitir(mundo, 20, atac.id, vit != null ? vit.id : -1, vit != null ? vit.x : atac.x, vit != null ? vit.y + 1 : atac.y + 1, vit != null ? vit.z : atac.z, 0, 0, null);
            atac.y = atac.cenaOy; atac.noChao = true;
            entrarGuarda(mundo, atac);
        }
    }

    /** Acerto de cena: parada nos dois, dano na vítima (guardado até o golpe final se fosse matar) e evento de acerto. */
    static void acertoDeCena(Mundo mundo, Lutador atac, Lutador vit, Cena cena, Cena.Evento j) {
        // The hit-stop class is looked up by name; unknown names fall back to 1 and the final hit
        // uses 7. Both fighters freeze.
        boolean finalizacao = j.fim;
        int parClasse = K.indice(K.PARADA_NOMES, j.parada != null ? j.parada : "medio");
        if (parClasse < 0) parClasse = 1;
        if (finalizacao) parClasse = 7;
        double par = mundo.P.paradas[parClasse];
        aplicarParada(mundo, atac, par, parClasse);
        aplicarParada(mundo, vit, par, parClasse);
        // Base damage is cenaDanoMult × 40; players take at most cenaTetoJogador of their vidaMax
        // per hit.
        double doClipe = mundo.P.cenaDanoMult * 40;
        if (!vit.npc) doClipe = Math.min(doClipe, mundo.P.cenaTetoJogador * vit.vidaMax);
        double mult = j.dano;
        // A non-final hit that would kill is stored instead. Example: vida 100, base 40 and
        // multiplier 3 give 120, so 3 is added to cenaGuardado and 0 is applied; a final hit with
        // multiplier 1 then deals 40 × (1 + 3) = 160.
        double aplicado = Mat.round(doClipe * (mult + (finalizacao ? atac.cenaGuardado : 0)));
        if (finalizacao) atac.cenaGuardado = 0;
        else if (aplicado >= vit.vida) { atac.cenaGuardado += mult; aplicado = 0; }
        vit.vida = Math.max(0, vit.vida - aplicado);
        atac.danoTotal += aplicado;
        double[] w = mundo.B;
        // The contact point and direction default to chest height and local +z, both in scene
        // coordinates.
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
        // evIni marks where this tick's events start in the ring.
        mundo.evIni = mundo.evN;
        List<Lutador> lis = mundo.lutadores;
        for (int i = 0; i < lis.size(); i++) {
            Lutador l = lis.get(i);
            if (l.ausente) continue;
            // Stores the pose at tick start for render interpolation; livreTick then gathers the
            // unfrozen time used for movement.
            l.px = l.x; l.py = l.y; l.pz = l.z; l.pyaw = l.yaw;   // subTick: início do tick inteiro
            l.livreTick = 0;
            // All inputs are read before any fighter advances, so every command of a tick sees the
            // same world state.
            lerEntrada(mundo, l);
        }
        // Sub-passos: 2×25ms.
        for (int si = 0; si < 2; si++) {
            // Order inside a sub-step: fighters (whose sweeps queue hits), due delayed hits,
            // projectiles, arcs, then one resolution pass, so melee trades between two fighters
            // can be detected. The clock moves 25 ms afterwards.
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
            // Movement and separation run once per tick through the hooks, after both sub-steps.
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
        // Hit stop eats the front of the 25 ms. Example: parada 40 freezes all of the first
        // sub-step (anda 0) and 15 ms of the second (anda 10).
        if (l.parada > 0) { double min = Math.min(l.parada, anda); l.parada -= min; anda -= min; reg.congela = min; }
        else reg.congela = 0;
        // t0/seq0 before and t1/seq1 after feed tempoVisual.
        reg.t0 = l.vis.t; reg.seq0 = l.vis.seq; reg.anda = anda;
        reg.t1 = l.vis.t; reg.seq1 = l.vis.seq;
        if (l.estado == 11 && l.cena != null) { avancarCenaMeio(mundo, l, layer, anda, reg); return; }
        // Parry timing is checked even while frozen. A press older than the window with no hit
        // adds a failure, up to 3, which narrows the next window through janelaParry; event 21
        // carries the count.
        if (l.apertoPendente) {
            double win = janelaParry(mundo, l);
            // Aperto de guarda sem acerto dentro da janela conta como falha de parry.
            if (mundo.agora - l.tGuardaApertou > win) {
                l.apertoPendente = false;
                l.falhas = Math.min(l.falhas + 1, 3);
                l.tUltFalha = mundo.agora;
                emitir(mundo, 21, l.id, -1, l.x, l.y + 1, l.z, 0, l.falhas, null);
                // Without a held guard, a whiffed press from guard or deflect costs parryVazioMs
                // in state 10.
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

        // Frozen sub-steps stop here, so no clock, regeneration, phase or timeout advances.
        if (anda <= 0) return;   // parado: sem envelhecimento de fase/reação
        l.relogio += anda;
        l.tEstado += anda;
        l.livreTick += anda;
        // Troca de arma pendente: aplica no fim da transição ou fora da guarda.
        if (l.armaDepois >= 0 && (l.relogio >= l.transicaoAte || l.estado != 0)) { l.arma = l.armaDepois; l.armaDepois = -1; }
        // Posture regeneration and ki run on every moving sub-step, in every state.
        mundo.ganchos.regenerarPostura(mundo, l, anda);
        kiPorTick(mundo, l, anda);

        switch (l.estado) {
            case 0: {
                // Keeps the guard or block clip playing without restarting it.
                String alvo = clipeDaGuarda(mundo, l);
                // Não atropela o clipe de transição enquanto ele durar.
                boolean trava = l.transicaoAte > l.relogio && Objects.equals(l.vis.clipe, l.transicaoClipe);
                // The block clip blends in over 90 ms, other guard clips over 130.
                if (!trava && !Objects.equals(l.vis.clipe, alvo))
                    tocar(l, alvo, 0, 1.0, Objects.equals(alvo, estiloDe(mundo, l).defesa.bloqueio) ? 90 : 130);
                l.vis.t += anda;
                l.vis.brilho = l.cargaGuardada > 0 ? 0.34 : 0;   // pose carregada

                // Segurar ataque além de seguraFormeMs começa a carga.
                if (l.segurandoAtaque && l.relogio - l.tAtaqueApertou >= mundo.P.seguraFormeMs) {
                    // A hold longer than seguraFormeMs starts a charge; otherwise a long held
                    // guard on the ground enters aguardar when the style uses aguardarRmb.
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
            // States 1 (steps) and 11 (finisher moves) share avancarGolpe.
            case 1: case 11: avancarGolpe(mundo, l, anda); break;
            case 2: avancarCarga(mundo, l, anda); break;
            case 3:
                // Dash: anda a fase toda e, no fim, volta à guarda.
                l.vis.t += anda;
                // dashFim opens the investida window.
                if (l.tEstado >= l.durEstado) { l.dashFim = l.relogio; entrarGuarda(mundo, l); }
            break;
            case 12: break;
            case 14:
                // Aguardar: mantém enquanto a guarda estiver segura; guard point liga o brilho.
                if (!l.guardaSegura) { entrarGuarda(mundo, l); break; }
                // The clip keeps running while aguardar lasts.
                l.vis.t += anda;
                boolean gp = guardPointAtivo(mundo, l);
                if (gp && !l.gpAtivo) emitir(mundo, 44, l.id, -1, l.x, l.y + 1, l.z, 0, 0, null); // só na ativação
                l.gpAtivo = gp;
                l.vis.brilho = gp ? 1.0 : 0.0;
            break;
            default: {
                // Segura a pose em segVisEm até segVisAte; fora disso a animação anda na velocidade do clipe.
                if (l.segVisEm >= 0 && l.vis.t >= l.segVisEm && l.tEstado < l.segVisAte) {
                    // Pose hold: at segVisEm the clip stops until tEstado reaches segVisAte.
                    // quebrar and perfect parries set these values.
                    l.vis.t = l.segVisEm; l.vis.segurando = true;
                } else { l.vis.t += anda * l.vis.vel; l.vis.segurando = false; }
                // Needles scheduled by a perfect parry fire when the clip reaches agulhasEm.
                if (l.agulhasEm >= 0 && l.vis.t >= l.agulhasEm) soltarAgulhas(mundo, l);
                // States with a duration end on timeout; durEstado 0 waits for something else to
                // end the state.
                if (l.durEstado > 0 && l.tEstado >= l.durEstado) fimDeEstado(mundo, l);
            }
            break;
        }
        // The buffer is retried after the state update, so a command waiting for a release point
        // runs in the same sub-step.
        tentarBuffer(mundo, l);
        reg.t1 = l.vis.t; reg.seq1 = l.vis.seq;
    }

    /**
     * Degrees-to-radians factor, the same value as the literal 0.017453292519943295 used
     * elsewhere.
     */
    private static final double DEG_PARA_RAD = Math.PI / 180.0;

    static void avancarCarga(Mundo mundo, Lutador lutador, double dt) {
        // Pre-iai plays the previous step's clip on to preIaiAte while the charge keeps counting.
        // Reaching it starts the forte clip at 0 with no blend; releasing first fires at once.
        if (lutador.preIai) {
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
        // c0 is where the clip stops to hold; with carga0, it then moves toward carga1 as the
        // charge grows. Example: carga0 200, carga1 400, cargaCheiaMs 800 and cargaMs 400 put t at
        // 300.
        double c0 = passo.carga0 >= 0.0 ? passo.carga0 : passo.segurar >= 0.0 ? passo.segurar : 0.0;
        double c1 = passo.carga0 >= 0.0 ? Math.max(passo.carga1, c0) : c0;
        lutador.cargaMs += dt;
        // Before c0 the clip runs in real time; after it, t does not go backward.
        lutador.t = lutador.t < c0 ? Math.min(c0, lutador.t + dt)
                : Math.max(lutador.t, c0 + (c1 - c0) * Math.min(1.0, lutador.cargaMs / mundo.P.cargaCheiaMs));
        lutador.vis.t = lutador.t;
        lutador.vis.segurando = lutador.t >= c0;
        // Event 12 marks a full charge once.
        if (!lutador.cargaCheia && lutador.cargaMs >= mundo.P.cargaCheiaMs) {
            lutador.cargaCheia = true;
            emitir(mundo, 12, lutador.id, -1, lutador.x, lutador.y + 1.0, lutador.z, 0, 0.0, passo);
        }
        lutador.vis.brilho = Math.min(1.0, lutador.cargaMs / mundo.P.cargaCheiaMs);
        // The charge releases itself at cargaMaxMs, or as soon as the button is let go.
        if (lutador.cargaMs >= mundo.P.cargaMaxMs || !lutador.segurandoAtaque) soltarCarga(mundo, lutador);
    }

    static void fimDeEstado(Mundo mundo, Lutador lutador) {
        int e = lutador.estado;
        // The end of a break resets posture and grants quebraProtecaoTicks × 50 ms of protection
        // from another break.
        if (e == 9) {
            lutador.postura = 0.0;
            lutador.protecaoAte = mundo.agora + mundo.P.quebraProtecaoTicks * 50.0;
        }
        // An airborne launched fighter keeps its reaction in 50 ms extensions until it lands,
        // unless it flies.
        if (e == 8 && lutador.lancado && !lutador.noChao && !lutador.voando) {
            lutador.durEstado += 50.0;
            return;
        }
        // Ground reactions 5 and 6 add one get-up phase of levantaMs before returning to guard.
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
        // Step time advances by dt scaled by the step's speed and the rhythm multiplier.
        double tNovo = tAntigo + dt * passo.vel * lutador.velMult;
        lutador.pressa = false;
        // Hurry: an attack pressed early on a rhythm step shortens the gap to ritmo0. After
        // max(ativo1, contatoFinal + iaiPressaApos), the rest of the sub-step runs at
        // iaiPressaVel, capped at ritmo0. Example: t 290, limit 300, speed 1, dt 25 and hurry 3
        // give 10 ms at normal speed, then 15 × 3, ending at 345.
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
        // Warning hold: the step freezes at segurar until segurarAte, then resumes and drops the
        // tell.
        if (lutador.segurarAte >= 0.0 && passo.segurar >= 0.0 && tNovo >= passo.segurar) {
            if (lutador.relogio < lutador.segurarAte) {
                tNovo = Math.max(tAntigo, passo.segurar);
                lutador.vis.segurando = true;
            } else {
                lutador.segurarAte = -1.0;
                lutador.vis.segurando = false;
                lutador.vis.aviso = 0;
            }
        }
        // Mechanic 1 charges inside the step. Holding the button as t crosses carga0 starts the
        // charge once per step, and cargaFeita blocks a second one.
        if (estilo.mec == 1 && passo.carga0 >= 0.0 && estilo.carga != null && lutador.estado == 1) {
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
                    // Example: niveisMs {200, 500, 900} and cargaMs 600 give level 2; aplicarNivel
                    // runs only when the level rises.
                    double[] niv = estilo.carga.niveisMs;
                    int nivel = lutador.cargaMs >= niv[2] ? 3 : lutador.cargaMs >= niv[1] ? 2
                            : lutador.cargaMs >= niv[0] ? 1 : 0;
                    if (nivel > lutador.cargaNivel) aplicarNivel(mundo, lutador, estilo, nivel);
                    // The clip moves from carga0 toward carga1 as cargaMs approaches the level-3
                    // threshold, and shakes in proportion.
                    double min = Math.min(1.0, lutador.cargaMs / niv[2]);
                    tNovo = Math.max(tAntigo, passo.carga0 + (Math.max(passo.carga1, passo.carga0) - passo.carga0) * min);
                    lutador.vis.segurando = true;
                    lutador.vis.tremor = min;
                } else {
                    // Release, or reaching cargaMaxPesadaMs, ends the charge and lets the step run
                    // on.
                    lutador.carregando = false;
                    lutador.cargaFeita = true;
                    lutador.vis.segurando = false;
                    lutador.vis.tremor = 0.0;
                }
            }
        }
        lutador.tAnt = tAntigo;
        lutador.t = tNovo;
        lutador.vis.t = tNovo;
        lutador.fase = faseDe(passo, tNovo);
        // The pose before this sub-step's movement is stored, so varrer can interpolate the body
        // between it and the new pose.
        lutador.sx0 = lutador.x;
        lutador.sz0 = lutador.z;
        lutador.syaw0 = lutador.yaw;
        // Movement runs before the sweep, so the blade is tested at the moved body.
        avancoDoPasso(mundo, lutador, passo, tAntigo, tNovo);
        orbitaDoPasso(mundo, lutador, passo, tAntigo, tNovo);
        // Magnetism only pulls before contact and not on orbiting steps; when time stands still,
        // the window end is pushed to tAntigo + dt.
        if (tAntigo < passo.contato && passo.orbGraus == 0.0) {
            magnetismo(mundo, lutador, passo, tAntigo, tNovo > tAntigo ? tNovo : tAntigo + dt);
        }
        Tabela tab = tabDe(lutador, passo);
        if (tab != null) {
            // Every active window overlapping [tAntigo, tNovo] is swept over the overlap. Entering
            // a new window clears the hit set, so each target can be hit once per window.
            for (int i = 0; i < passo.nJan; i++) {
                double ini = passo.ativos[2 * i];
                double fim = passo.ativos[2 * i + 1];
                if (tNovo < ini || tAntigo > fim) continue;
                if (i != lutador.janela) {
                    lutador.janela = i;
                    lutador.acertados = 0L;
                }
                varrer(mundo, lutador, passo, Math.max(tAntigo, ini), Math.min(tNovo, fim), dt, i);
                // A finisher move that crosses the end of a window lands on its target even if the
                // blade missed.
                if (lutador.estado == 11 && tAntigo <= fim && tNovo > fim) {
                    forcarAcertoFinal(mundo, lutador, passo, i);
                }
            }
        }
        // The shockwave fires once per step, at impacto, else ondaT, else contato. Its radius is
        // the larger of ondaRaio and the level-3 charge radius.
        double ondaAt = passo.impacto >= 0.0 ? passo.impacto : passo.ondaT >= 0.0 ? passo.ondaT : passo.contato;
        if (!lutador.ondaFeita && tAntigo <= ondaAt && tNovo >= ondaAt
                && (passo.ondaRaio > 0.0 || (lutador.cargaNivel >= 3 && estilo.carga != null))) {
            lutador.ondaFeita = true;
            onda(mundo, lutador, passo, Math.max(passo.ondaRaio,
                    lutador.cargaNivel >= 3 && estilo.carga != null ? estilo.carga.ondaNivel3 : 0.0));
        }
        // Event 48 gives the world tip position at impacto, never below the fighter's feet.
        if (passo.impacto >= 0.0 && tAntigo < passo.impacto && tNovo >= passo.impacto && tab != null) {
            lamina(tab, passo.impacto, mundo.C, 0);
            corpoParaMundo(lutador, mundo.C[3], mundo.C[4], mundo.C[5], mundo.C, 6);
            emitir(mundo, 48, lutador.id, -1, mundo.C[6], Math.max(lutador.y, mundo.C[7]),
                    mundo.C[8], 0, lutador.cargaNivel, passo);
        }
        // Between arcoDe and arcoAte, each sub-step stores one scaled tip point, up to 32;
        // crossing arcoAte turns them into a lingering arc.
        if (passo.arcoAte >= 0.0 && tab != null) {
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
        // The projectile is fired once per step, when contato is crossed.
        if (passo.proj != null && !lutador.projFeito && tAntigo <= passo.contato && tNovo >= passo.contato) {
            lutador.projFeito = true;
            lancarProjetil(mundo, lutador, passo.proj, passo);
        }
        // A launcher with salto0 marks the jump for moverPrevia when space is held on the ground
        // at salto0.
        if (passo.lanca && passo.salto && passo.salto0 >= 0.0 && tAntigo < passo.salto0 && tNovo >= passo.salto0
                && lutador.ent.espaco && lutador.noChao) lutador.saltoPendente = true;
        // After its travel, a passing strike turns toward the nearest target.
        if (passo.tipo == 2 && passo.atravessa && passo.avDist > 0.0 && tNovo >= passo.avAte) virarParaAlvo(mundo, lutador, dt);
        // Event 27 cues the rhythm window once per step, unless the fighter is stumbling or
        // hurried.
        if (passo.ritmo0 >= 0.0 && !lutador.estaloFeito && tNovo >= passo.ritmo0 && !lutador.tropeco && !lutador.pressa) {
            lutador.estaloFeito = true;
            emitir(mundo, 27, lutador.id, -1, lutador.x, lutador.y + 1.0, lutador.z, 0, lutador.ritmoNivel, passo);
        }
        // An authored glow window wins; otherwise the glow follows the charge level, or is off.
        lutador.vis.brilho = (passo.brilho0 >= 0.0 && tNovo >= passo.brilho0 && tNovo <= passo.brilho1) ? 1.0
                : lutador.carregando ? lutador.cargaNivel / 3.0 : 0.0;
        // After libera, movement input ends the step early, unless a command is buffered, a charge
        // runs, a jump is pending or the step is a cima variant.
        if (lutador.estado == 1 && !passo.ehCima && !lutador.carregando
                && tNovo >= passo.libera && (lutador.ent.frente != 0.0 || lutador.ent.lado != 0.0)
                && lutador.bufCmd == 0 && !lutador.saltoPendente) {
            fimDoGolpe(mundo, lutador); return;
        }
        // Holding a type-0 attack past seguraFormeMs starts the charge after min(proximo,
        // contatoFinal + 50); mechanic-2 rhythm steps wait until contatoFinal.
        if (lutador.estado == 1 && !lutador.carregando && passo.tipo == 0 && lutador.segurandoAtaque
                && tNovo >= Math.min(passo.proximo, passo.contatoFinal + 50.0)
                && lutador.relogio - lutador.tAtaqueApertou >= mundo.P.seguraFormeMs
                && (estilo.mec != 2 || !(passo.ritmo0 >= 0.0) || !(tNovo < passo.contatoFinal))) {
            comecarCarga(mundo, lutador); return;
        }
        // A deferred held attack on a non-type-0 step starts the charge once an attack is allowed.
        if (lutador.estado == 1 && !lutador.carregando && lutador.ataqueAdiado && lutador.segurandoAtaque
                && passo.tipo != 0 && lutador.relogio - lutador.tAtaqueApertou >= mundo.P.seguraFormeMs
                && podeExecutar(mundo, lutador, 1) == 1) {
            comecarCarga(mundo, lutador); return;
        }
        // Finisher moves hand over at emenda, except the last, which plays to its end.
        if (lutador.estado == 11 && passo.emenda >= 0.0 && tNovo >= passo.emenda
                && lutador.finalPasso < estiloDe(mundo, lutador).fin.size() - 1) { fimDoGolpe(mundo, lutador); return; }
        // The step ends at its duration.
        if (tNovo >= passo.duracao) fimDoGolpe(mundo, lutador);
    }

    static void forcarAcertoFinal(Mundo mundo, Lutador atacante, Passo passo, int janela) {
        // Hit sets are 64-bit masks keyed by fighter id, so ids must stay below 64 to keep
        // separate bits. The forced hit needs a target not yet hit and a free queue slot.
        if (atacante.finalAlvo < 0 || (atacante.acertados & (1L << atacante.finalAlvo)) != 0L
                || mundo.acertosN >= mundo.acertos.length) return;
        Lutador alvo = mundo.lutador(atacante.finalAlvo);
        if (alvo == null || !mundo.ganchos.podeAlvejar(mundo, atacante, alvo)) return;
        Acerto acerto = mundo.acertos[mundo.acertosN++];
        atacante.acertados |= 1L << alvo.id;
        acerto.a = atacante;
        acerto.d = alvo;
        acerto.passo = passo;
        // Counts as a tip contact at chest height (1.1), with a fixed slash direction turned 1.2
        // rad from the yaw and tilted down.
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
        if (curva <= 0.05) return 1.0;
        return Mat.clamp((Mat.hypot(lutador1.x - lutador.x, lutador1.z - lutador.z) - folgaDe(lutador, passo))
                / (passo.avDist * curva), 0.35, 1.6);
    }

    static void avancoDoPasso(Mundo mundo, Lutador lutador, Passo passo, double tIni, double tFim) {
        if (lutador.voando || passo.avDist == 0.0 || tFim <= passo.avDe || tIni >= passo.avAte) return;
        double span = Math.max(1.0, passo.avAte - passo.avDe);
        double curvaIni = Mat.curva(passo.avCurva, (Math.max(tIni, passo.avDe) - passo.avDe) / span);
        double curvaFim = Mat.curva(passo.avCurva, (Math.min(tFim, passo.avAte) - passo.avDe) / span);
        double dist = passo.avDist * (curvaFim - curvaIni) * (passo.atravessa ? lutador.avEscala : 1.0);
        if (!passo.atravessa) {
            Lutador lutador1 = lutador.estado == 11 && lutador.finalAlvo >= 0
                    ? mundo.lutador(lutador.finalAlvo)
                    : alvoNaFrente(mundo, lutador, 40.0, passo.avDist + folgaDe(lutador, passo) + 1.0);
            if (lutador1 != null) {
                double max = Math.max(0.0, Mat.hypot(lutador1.x - lutador.x, lutador1.z - lutador.z)
                        - Math.max(folgaDe(lutador, passo), mundo.P.raioCorpo * 2.0 + 0.25));
                if (dist > max) dist = max;
            }
        }
        double sin = Mat.sin(lutador.yaw * DEG_PARA_RAD);
        double cos = Mat.cos(lutador.yaw * DEG_PARA_RAD);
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
        double raio = hypot + (folgaDe(lutador, passo) - hypot) * Math.min(1.0, curvaFim * 1.2);
        lutador.x = lutador1.x - Mat.sin(ang) * raio;
        lutador.z = lutador1.z + Mat.cos(ang) * raio;
        lutador.yaw = Mat.yawPara(lutador.x, lutador.z, lutador1.x, lutador1.z);
    }

    public static Lutador alvoNaFrente(Mundo mundo, Lutador lutador, double angulo, double distMax) {
        Lutador melhor = null;
        double melhorDist = 1.0e9;
        for (Lutador lutador1 : mundo.lutadores) {
            if (lutador1 == lutador || lutador1.ausente || lutador1.estado == 12) continue;
            double dist = Mat.hypot(lutador1.x - lutador.x, lutador1.z - lutador.z);
            if (dist > distMax || dist >= melhorDist) continue;
            if (Math.abs(Mat.difAng(Mat.yawPara(lutador.x, lutador.z, lutador1.x, lutador1.z), lutador.yaw)) > angulo / 2.0) continue;
            if (!mundo.ganchos.podeAlvejar(mundo, lutador, lutador1)) continue;
            melhor = lutador1;
            melhorDist = dist;
        }
        return melhor;
    }

    private static Lutador alvoDoFinal(Mundo mundo, Lutador lutador, Passo passo, double distMax) {
        if (!DivinoMotor.ultimoElo(estiloDe(mundo, lutador), passo)) return null;
        Lutador lutador1 = alvoNaFrente(mundo, lutador, mundo.P.magnetCone, distMax + 3.0);
        if (lutador1 == null) return null;
        double alcance = mundo.ganchos.alcanceFinal(mundo, lutador, passo, lutador1);
        if (alcance <= 0.0) return null;
        return Mat.hypot(lutador1.x - lutador.x, lutador1.z - lutador.z) <= distMax + Math.min(3.0, alcance)
                ? lutador1 : null;
    }

    /* ======================== MAGNETISMO (alvo travado) ======================== */

    static void magnetismo(Mundo mundo, Lutador a, Passo passo, double t0, double t1) {
        if (a.voando && !vooIma()) return;
        // Folga até o alvo: a do passo, mais o trecho extra da lâmina quando o alcance está escalado.
        double folga = folgaDe(a, passo)
                // arma 4: a folga cresce com o comprimento da rajada
                + (a.arma == 4 ? (a.comprimento - 1) * mundo.P.kiAlcancePorComp : 0.0);
        if (a.alcance != 1.0 && tabDe(a, passo) != null) {
            lamina(tabDe(a, passo), passo.contato, mundo.B, 0);
            double base = Mat.hypot(mundo.B[3] - mundo.B[0], mundo.B[5] - mundo.B[2]);
            folga += base * (a.alcance - 1.0);
        }
        Lutador s = (a.estado == 11 && a.finalAlvo >= 0) ? mundo.lutador(a.finalAlvo) : alvoNaFrente(mundo, a, mundo.P.magnetCone, folga + mundo.P.magnetExtra);
        if (s == null && a.estado == 1) s = alvoDoFinal(mundo, a, passo, folga + mundo.P.magnetExtra);
        if (s == null) return;
        a.alvo = s.id;
        double desv = Mat.difAng(Mat.yawPara(a.x, a.z, s.x, s.z), a.yaw);
        double f = Math.min(1.0, (t1 - t0) / Math.max(1.0, passo.contato - t0));
        a.yaw += desv * Math.min(1.0, f * 1.5);
        double d = Mat.hypot(s.x - a.x, s.z - a.z);
        double dv = d - folga;
        if (Math.abs(dv) < 0.03 || d < 1e-6) return;
        double mx = mundo.P.magnetVelMax * (t1 - t0) / 50.0;
        double mv = dv > 0 ? Math.min(dv * f, mx) : Math.max(dv * Math.min(1.0, f * 2.0), -mx);
        double ux = (s.x - a.x) / d, uz = (s.z - a.z) / d;
        a.x += ux * mv;
        a.z += uz * mv;
        if (!a.noChao && passo.tipo == 1) {
            // fora do chão num passo de tipo 1: o ímã também puxa na vertical e corta a queda.
            double dy = s.y - a.y;
            a.y += Mat.clamp(dy * Math.min(1.0, f * 1.5), -mx, mx);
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
        int divs = (int) Math.max(1.0, Math.ceil((t1s - t0) / (25.0 / mundo.P.amostrasMeioTick)));
        double[] pose = mundo.A; double[] seg = mundo.R;
        int mortos = Long.bitCount(a.acertados);
        Tabela tab = tabDe(a, passo);
        // Cleave: fração recuperada ao clivar (0 ⇒ sem cleave).
        double cleaveF = fracaoCleave(mundo, a, passo);
        boolean cleave = cleaveF > 0;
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
            a.x = curTx; a.z = curTz; a.yaw = curYaw;
            if (cleave) acumularCleave(a, cxCon, czCon, pose);     // pivô = corpo desta amostra
            for (Lutador d : mundo.lutadores) {
                if (d == a) continue;                              // não acerta a si mesmo
                if (d.ausente) continue;                           // fora do mundo
                if ((a.acertados & (1L << d.id)) != 0) continue;
                if (d.estado == 12 && a.estado != 11) continue;    // estado 12: só o golpe final o alcança
                if (a.estado == 11 && d.id != a.finalAlvo) continue;  // golpe final: 1 alvo só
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
                double dSeg = ok ? Mat.segSeg(pose[6], pose[7], pose[8], pose[9], pose[10],
                        pose[11], d.x, d.y + 0.15, d.z, d.x, d.y + d.altura - 0.2, d.z, seg) : Double.MAX_VALUE;
                if (dSeg > raio * raio) {
                    // Sem contato com o corpo: tenta as posições vistas do alvo (trios x, y, z; NaN encerra).
                    double[] h = mundo.ganchos.vistas(mundo, a, d);
                    if (h == null) continue;
                    int ii = 0; boolean achou = false;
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
        return f > 0 ? Math.min(1.0, f) : 0;
    }

    /** Passo AMPLO: arco de 180°+, parada 2+, tipo 3, onda ou carga nível 3+. */
    static boolean passoAmplo(Lutador a, Passo passo) {
        return passo.angulo >= 180 || passo.parada >= 2 || passo.tipo == 3 || passo.ondaRaio > 0 || a.cargaNivel >= 3;
    }

    /** Teto de alvos = o MAIOR entre o alvosMax do passo e o teto do cleave (amplo ou não). */
    static int tetoCleave(Mundo mundo, Lutador a, Passo passo) {
        return Math.max(passo.alvosMax, (int) (passoAmplo(a, passo) ? mundo.P.cleaveAlvosAmplo : mundo.P.cleaveAlvos));
    }

    /** Abre (início do swing) o acumulador de cleave DESTE golpe. */
    static void iniciarCleave(Lutador a, Passo passo, int janela) {
        a.cleaveP = passo; a.cleaveK = janela;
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
        if (r < 0.35) return;
        double ang = Mat.yawPara(pAx, pAz, pose[9], pose[11]);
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
        if (mortos >= tetoCleave || a.cleaveMax < a.cleaveMin) return mortos;
        // Centro e meia-largura do arco varrido (ângulos desenrolados).
        double arcoC = (a.cleaveMax + a.cleaveMin) / 2.0;
        double metArc = (a.cleaveMax - a.cleaveMin) / 2.0;
        double tola = !Double.isNaN(passo.cleaveArco) ? passo.cleaveArco : mundo.P.cleaveArco;
        boolean cinturao = metArc * 2 + tola * 2 >= 360.0;     // giro completo: sem restrição de arco
        double[] pose = mundo.A;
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
            if (r.tResolve > mundo.agora + 25.0) continue;
            r.ativo = false;
            if (mundo.acertosN >= mundo.acertos.length) continue;
            Acerto b = mundo.acertos[mundo.acertosN++];
            b.a = r.a; b.d = r.d; b.passo = r.passo; b.u = r.u; b.ponta = r.ponta; b.janela = r.janela;
            b.projetil = false;
            if (r.pingComp) { b.x = r.x; b.y = r.y; b.z = r.z; }   // compensado: ponto do contato original
            else { b.x = r.d.x; b.y = r.d.y + 1.1; b.z = r.d.z; }  // senão: corpo do alvo agora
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
        if ((a.estado != 1 && a.estado != 11) || a.passo == null || tabDe(a, a.passo) == null) return -1;
        Passo ps = a.passo;
        Tabela tb = tabDe(a, ps);
        double[] pose = mundo.C; double[] seg = mundo.R;
        double rc = mundo.P.raioCapsula * d.largura;
        double rc2 = rc * rc;
        double velM = ps.vel * a.velMult;                       // mesma escala do varrer/tick
        boolean carregando = a.segurarAte >= 0 && ps.segurar >= 0 && a.relogio < a.segurarAte;
        for (int j = 0; j < ps.nJan; j++) {
            double inIni = ps.ativos[2 * j], inFim = ps.ativos[2 * j + 1];
            if (inFim < a.t) continue;                            // janela já passou
            for (double t = Math.max(inIni, a.t); t <= inFim; t += 25.0 / mundo.P.amostrasMeioTick) {
                lamina(tb, t, pose, 0);
                escalarLamina(pose, 0, fatorLamina(a, ps, t));
                corpoParaMundo(a, pose[0], pose[1], pose[2], pose, 6);
                corpoParaMundo(a, pose[3], pose[4], pose[5], pose, 9);
                // a lâmina desta amostra toca o alvo? (mesmo teste do varrer real)
                double dSeg = Mat.segSeg(pose[6], pose[7], pose[8], pose[9], pose[10], pose[11],
                        d.x, d.y + 0.15, d.z, d.x, d.y + d.altura - 0.2, d.z, seg);
                if (!(dSeg <= rc2)) continue;
                // tempo até o contato: direto ou depois da carga de Segurar.
                double deltatt;
                if (carregando && t > ps.segurar) {
                    double fatorE = velM;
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

    static void onda(Mundo mundo, Lutador atacante, Passo passo, double raio) {
        double centroX;
        double centroZ;
        if (passo.ondaPonto != null) {
            corpoParaMundo(atacante, passo.ondaPonto[0], 0.0, passo.ondaPonto[2], mundo.C, 0);
            centroX = mundo.C[0];
            centroZ = mundo.C[2];
        } else if (passo.ondaT >= 0.0 && tabDe(atacante, passo) != null) {
            // posicao da lamina no instante ondaT, levada para coordenadas do mundo
            lamina(tabDe(atacante, passo), passo.ondaT, mundo.C, 0);
            escalarLamina(mundo.C, 0, fatorLamina(atacante, passo, passo.ondaT));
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
            if (alvo != atacante && !alvo.ausente && alvo.noChao && (atacante.acertados & 1L << alvo.id) == 0L
                    && alvo.estado != 12
                    && !(Mat.hypot(alvo.x - centroX, alvo.z - centroZ) > raio + mundo.P.raioCorpo * alvo.largura)
                    && mundo.ganchos.podeAlvejar(mundo, atacante, alvo)) {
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
        lutador.agulhasEm = -1.0;
        lutador.agulhasAlvo = -1;
        if (alvo != null) {
            agulhas(mundo, lutador, alvo);
        }
    }

    static void ativarArco(Mundo mundo, Lutador lutador, Passo passo) {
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
        arco.acertados = 1L << lutador.id;
        arco.passo = estiloDe(mundo, lutador).arcoPasso;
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
                                int base = seg * 3;
                                if (Mat.segSeg(arco.pts[base], arco.pts[base + 1], arco.pts[base + 2], arco.pts[base + 3],
                                        arco.pts[base + 4], arco.pts[base + 5], alvo.x, alvo.y + 0.15, alvo.z,
                                        alvo.x, alvo.y + alvo.altura - 0.2, alvo.z, contato) > raioQuad) {
                                    seg++;
                                    continue;
                                }
                                if (!mundo.ganchos.podeAlvejar(mundo, dono, alvo)) {
                                    break;
                                }
                                arco.acertados |= 1L << alvo.id;
                                if (mundo.acertosN >= mundo.acertos.length) {
                                    break;
                                }
                                Acerto acerto = mundo.acertos[mundo.acertosN++];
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
        if (projetil == null) {
            return null;
        }
        double sin = Mat.sin(lutador.yaw * 0.017453292519943295);
        double cos = Mat.cos(lutador.yaw * 0.017453292519943295);
        double vel = def.vel / 1000.0;
        double pitch = miraVertical(lutador.pitch) * 0.017453292519943295;
        double cosPitch = Mat.cos(pitch);
        double sinPitch = Mat.sin(pitch);
        double frente = def.ponto != null ? def.ponto[0] : 0.9;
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
            if (acerto.a != null && !mundo.ganchos.podeAlvejar(mundo, acerto.a, acerto.d)) {
                acerto.a = null;
            }
        }
        // golpes corpo a corpo mutuos viram choque e se anulam
        for (int i = 0; i < mundo.acertosN; i++) {
            for (int j = i + 1; j < mundo.acertosN; j++) {
                Acerto acerto = mundo.acertos[i];
                Acerto outro = mundo.acertos[j];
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
        for (int i = 0; i < mundo.acertosN; i++) {
            Acerto acerto = mundo.acertos[i];
            acerto.arco = false;
            acerto.proj = null;
            acerto.cleave = 0.0;
        }
        mundo.acertosN = 0;
    }

    static void aplicarParada(Mundo mundo, Lutador lutador, double parada, int paradaClasse) {
        if (parada > lutador.parada) {
            lutador.parada = parada;
            lutador.paradaTotal = parada;
            lutador.paradaClasse = paradaClasse;
        }
    }

    static void tocarDefesa(Lutador lutador, Estilo.ClipeDefesa defesa, double mistura) {
        tocar(lutador, defesa.clipe, defesa.contatoMs, 1.0, mistura);
    }

    // --- resolverUm: aplica o efeito de um acerto conforme a defesa classificada ---

    static void resolverUm(Mundo mundo, Acerto ac) {
        Lutador a = ac.a, d = ac.d;
        Passo ps = ac.passo;
        if (d.estado == 12 && a.estado != 11) return;
        if (ac.cleave > 0) { resolverCleave(mundo, ac); return; }
        int bloq = a.estado == 11 ? 0
                : ac.defPre >= 0 ? ac.defPre
                : classificarDefesa(mundo, d, a, ps, ac.t);
        if (ac.arco) { // disparo em arco: só a guarda segura bloqueia
            bloq = (d.guardaSegura && (d.estado == 0 || d.estado == 7
                    || d.estado == 14)) ? 1 : 0;
        }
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
            if (a.estado != 9) {
                Estilo.ClipeDefesa aparado = dfA.aparado;
                if (perf) {
                    double atordoa = (a.npc ? mundo.P.atordoaPveTicks : mundo.P.atordoaPvpTicks) * 50.0;
                    double segura = Math.max(0.0, aparado.seguraMs);
                    mudarEstado(mundo, a, 6, segura + atordoa + Mat.round((aparado.duracaoMs - segura) * 0.5));
                    a.segVisEm = aparado.seguraMs;
                    a.segVisAte = segura + atordoa;
                } else {
                    mudarEstado(mundo, a, 5, mundo.P.aparadoMs);
                }
                a.passo = null;
                tocar(a, aparado.clipe, 0.0, 1.0, mundo.P.misturaAparadoMs);
                a.vx = sen * 0.12;
                a.vz = -cos * 0.12;
            }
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
            Estilo.ClipeDefesa vdef = perf ? dfD.perfeito
                    : ac.y - d.y > 1.05 ? dfD.desvioAlto : dfD.desvioBaixo;
            {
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
                if (ag != null && ag.tMs > vdef.contatoMs) {
                    d.agulhasEm = ag.tMs; d.agulhasAlvo = a.id;
                } else agulhas(mundo, d, a);
            }
            if (quebraA)
                quebrar(mundo, a, d);
            return;
        }

        if (bloq == 1) { // bloqueio
            int parB = Math.max(0, ps.parada - 1);
            double msB = paradaMs(mundo, parB, false);
            if (ps.paradaMs >= 0 && DivinoMotor.paradaPeso)
                msB = ps.paradaMs * DivinoMotor.paradaGuardaFracao;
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
            d.vx += -sen * ps.empurra * 0.5 * recuo;
            d.vz += cos * ps.empurra * 0.5 * recuo;
            double pressao = dfA.pressaoGuarda != 0.0 && !Double.isNaN(dfA.pressaoGuarda)
                    ? dfA.pressaoGuarda : 1.0;
            boolean quebraD = somarPostura(mundo, d,
                    ps.postura * mundo.P.posturaBloqueioMult * pressao * a.multPostura
                    * (estiloDe(mundo, a).mec == 2 ? 1.0 + mundo.P.ritmoPostura * a.ritmoNivel : 1.0), a);
            Evento evg = emitir(mundo, 3, a.id, d.id, ac.x, ac.y, ac.z, parB, msB, ps);
            evg.dx = ac.dx; evg.dy = ac.dy; evg.dz = ac.dz; evg.t = ac.t;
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
            d.postura = d.posturaMax;
            Evento ev = emitir(mundo, 18, a.id, d.id, ac.x, ac.y, ac.z, 6,
                    mundo.P.paradas[6], ps);
            ev.dx = ac.dx; ev.dy = ac.dy; ev.dz = ac.dz; ev.t = ac.t;
            quebrar(mundo, d, a);
            return;
        }

        // o golpe acerta: armadura do defensor durante a carga ou a janela de armadura do passo
        boolean rainharmadura = estD.divino && !a.npc && !d.npc; // armadura divina entre jogadores
        if (d.estado == 1 && d.passo != null
                && (d.carregando || (d.passo.armadura0 >= 0 && d.t >= d.passo.armadura0
                    && d.t <= d.passo.armadura1)) && ps.parada <= 1 && !ps.quebraGuarda
                && !a.inaparavelAgora
                && (!estD.divino || (DivinoMotor.armadura && (!rainharmadura || ps.parada <= 0)))) {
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

        boolean ultimo = a.estado == 11 && a.finalPasso >= estiloDe(mundo, a).fin.size() - 1
                && ac.janela == ps.nJan - 1;
        boolean emenda = ps.nJan > 1 && ac.janela < ps.nJan - 1;
        int par = ultimo ? 7 : emenda && ac.janela > 0 ? 0 : ps.parada;
        double ms = par == 7 ? mundo.P.paradas[7] : paradaMs(mundo, par, ac.ponta);
        if (ps.paradaMs >= 0 && DivinoMotor.paradaPeso && par != 7 && !emenda)
            ms = ps.paradaMs;  // parada por peso
        if (!ac.projetil) aplicarParada(mundo, a, ms, par);
        aplicarParada(mundo, d, ms, par);

        double multD = estA.mec == 2 ? 1.0 + mundo.P.ritmoDano * a.ritmoNivel : 1.0;    // ritmo: dano
        double multP = estA.mec == 2 ? 1.0 + mundo.P.ritmoPostura * a.ritmoNivel : 1.0; // ritmo: postura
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

        reagir(mundo, d, a, ps, ac, emenda, mundo.ganchos.reacao(mundo, a, d, ps, ps.reacao, emenda));
        if (ps.puxa > 0 && !ac.projetil) puxar(mundo, d, a, ps.puxa);
        if (ps.lanca && ps.salto && ps.salto0 < 0 && a.ent.espaco && a.noChao)
            a.saltoPendente = true;
    }

    /** Acerto de golpe em área: dano, postura e empurrão escalados por {@code cleave}. */
    static void resolverCleave(Mundo mundo, Acerto ac) {
        Lutador a = ac.a, d = ac.d;
        Passo ps = ac.passo;
        double cleave = ac.cleave;
        int bloq = ac.defPre >= 0 ? ac.defPre : classificarDefesa(mundo, d, a, ps, ac.t);
        Estilo estA = estiloDe(mundo, a), estD = estiloDe(mundo, d);
        double multD = estA.mec == 2 ? 1.0 + mundo.P.ritmoDano * a.ritmoNivel : 1.0;
        double multP = estA.mec == 2 ? 1.0 + mundo.P.ritmoPostura * a.ritmoNivel : 1.0;
        double ms = paradaMs(mundo, 0, false);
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
        empurrarCleave(d, a, ps.empurra * cleave * (voo ? 0.20 : 1.0));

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
            d.cleaveLivreAte = mundo.agora + dur + mundo.P.cleaveGracaMs;
        }
    }

    /** Empurra {@code d} para longe de {@code a} no plano horizontal. */
    static void empurrarCleave(Lutador d, Lutador a, double forca) {
        double dx = d.x - a.x, dz = d.z - a.z;
        double dist = Mat.hypot(dx, dz);
        if (dist < 1e-6 || forca <= 0) return;
        d.vx += dx / dist * forca; d.vz += dz / dist * forca;
    }

    static void reagir(Mundo mundo, Lutador d, Lutador a, Passo ps, Acerto ac, boolean emenda) {
        reagir(mundo, d, a, ps, ac, emenda, ps.reacao);
    }

    /**
     * Reage a um acerto: escolhe o tipo de reação (no ar só ficam 3, 4 e 6; o resto
     * vira 0), aplica o empurrão e a velocidade vertical do tipo e toca o clipe.
     * Traseira, flancos e frente saem de ladoDaReacao. Com {@code externo} a reação
     * é sempre 0 e o empurrão cai a 20%.
     */
    static void reagir(Mundo mundo, Lutador lutador, Lutador outro, Passo passo, Acerto acerto, boolean externo, int reacaoPadrao) {
        double fx = Mat.sin(outro.yaw * 0.017453292519943295);
        double fz = Mat.cos(outro.yaw * 0.017453292519943295);
        boolean noAr = !lutador.noChao;
        int tipoReacao = externo ? 0 : (noAr ? passo.reacao : reacaoPadrao);
        if (noAr && tipoReacao != 6 && tipoReacao != 3) {
            tipoReacao = tipoReacao == 4 ? 4 : 0;
        }
        if (ArmasLogica.arContinua && !noAr && tipoReacao == 6 && passo != null && passo.tipo == 1) {
            tipoReacao = 1;
        }

        double duracao = (tipoReacao == 0) ? (externo ? 450 : 300) : (tipoReacao == 1 ? 600.0 : (tipoReacao == 2 ? 800.0 : ((tipoReacao == 5) ? mundo.P.chaoMs : ((tipoReacao == 6) ? 900.0 : 1200.0))));
        boolean eraAtordoado = (lutador.estado == 8) && (lutador.reacao == 0);
        mudarEstado(mundo, lutador, 8, duracao);
        lutador.passo = null;
        lutador.reacao = tipoReacao;
        lutador.levantando = false;
        lutador.reacaoDx = acerto.dx;
        lutador.reacaoDz = acerto.dz;
        boolean vooFirme = vooFirme(lutador);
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
            lutador.vx *= 0.3;
            lutador.vz *= 0.3;
        } else if (tipoReacao == 6) {
            lutador.vy = mundo.P.meteoroVy;
            lutador.lancado = true;
        } else if (noAr && !vooFirme) {
            lutador.vy = Math.max(lutador.vy, mundo.P.refrescoAr);
            lutador.lancado = true;
        }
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
        if (distPuxa < 1.0e-06) {
            return;
        }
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
        if (lutador.cena != null || lutador.estado == 11 || lutador.estado == 12 || lutador.estado == 9) {
            return 0;
        }
        if (lutador.estado == 1 && lutador.passo != null) {
            boolean bloqueia = lutador.carregando || (lutador.passo.armadura0 >= 0.0 && lutador.t >= lutador.passo.armadura0 && lutador.t <= lutador.passo.armadura1);
            // Armadura divina: só vale com DivinoMotor.armadura, contra NPC ou golpe sem reação.
            if (bloqueia && !lutador.carregando && estiloDe(mundo, lutador).divino) {
                bloqueia = DivinoMotor.armadura && ((outro.npc || lutador.npc) || (passo.reacao <= 0));
            }
            if (bloqueia && (passo.reacao <= 1)) {
                return 0;
            }
            if ((lutador.passo.inaparavel || lutador.inaparavelAgora) && (lutador.t < lutador.passo.contato)) {
                return 0;
            }
        }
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
        double yawSalvo = lutador.yaw;
        Estilo.Agulhas geo = estilo.defesa.perfeito.agulhas;
        int n = (geo != null && geo.n != 0) ? geo.n : 3;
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
        lutador.pitch = (dyAlvo == 0.0) ? 0.0 : -Math.toDegrees(Math.atan2(dyAlvo, Mat.hypot(outro.x - lutador.x, outro.z - lutador.z)));
        for (int i = 0; i < n; i++) {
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
        double penalidade = (lutador.npc ? mundo.P.quebraPveTicks : mundo.P.quebraPvpTicks) * 50.0;
        mudarEstado(mundo, lutador, 9, penalidade);
        lutador.passo = null;
        lutador.postura = lutador.posturaMax;
        lutador.apertoPendente = false;
        lutador.segVisEm = quebrado.seguraMs;
        lutador.segVisAte = Math.max(0.0, penalidade - Mat.round(((quebrado.duracaoMs - Math.max(0.0, quebrado.seguraMs))) * 0.6));
        tocar(lutador, quebrado.clipe, 0.0, 0.8, 40.0);
        estilhacar(mundo, lutador);
        emitir(mundo, 6, (outro != null) ? outro.id : -1, lutador.id, lutador.x, lutador.y + 1.1, lutador.z, 6, parada, null);
    }

    /**
     * Regenera postura por tempo ({@code dms} em ms), depois do atraso desde a
     * última soma; com guarda a taxa leva o multiplicador de guarda.
     */
    public static void regenerarPosturaPrevia(Mundo mundo, Lutador lutador, double dms) {
        if (lutador.estado == 9 || lutador.postura <= 0.0 || mundo.agora - lutador.tUltPostura < mundo.P.posturaRegenAtrasoMs) {
            return;
        }
        double taxa = lutador.guardaSegura ? mundo.P.posturaRegenGuardaMult : 1.0;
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
            lutador.yaw += Mat.difAng(ent.yaw, lutador.yaw) * (lutador.npc ? 0.35 : 0.60);
        }
        double tck = lutador.livreTick / 50.0;
        if (tck <= 0.0) {
            return;
        }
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
            double velDash = (parametros.dashDist / (parametros.dashMs / 50.0)) * (0.55 + 0.9 * frac);
            lutador.vx = lutador.dashDx * velDash;
            lutador.vz = lutador.dashDz * velDash;
        }
        if (!lutador.noChao) {
            boolean arAtaque = lutador.estado == 1 && lutador.passo != null && lutador.passo.tipo == 1;
            boolean apanhando = lutador.estado == 8 && lutador.reacao != 6;
            double g = arAtaque ? (parametros.gravidade * parametros.gravidadeGolpeAr) : (apanhando ? (parametros.gravidade * parametros.gravidadeApanhando) : (lutador.estado == 12 ? 0.0 : parametros.gravidade));
            if (arAtaque && lutador.vy < 0.0) {
                lutador.vy *= 0.6;
            }
            lutador.vy = (lutador.vy - g) * parametros.arrasto;
        }
        lutador.x += lutador.vx * tck + dx;
        lutador.z += lutador.vz * tck + dz;
        lutador.y += lutador.vy * tck;
        if (lutador.y <= 0.0) {
            boolean tocouChao = !lutador.noChao;
            lutador.y = 0.0;
            lutador.vy = 0.0;
            if (tocouChao) {
                pousou(mundo, lutador);
            }
        }
        if (lutador.estado != 3) {
            double decaimento = lutador.noChao ? 0.55 : 0.9;
            lutador.vx *= decaimento;
            lutador.vz *= decaimento;
        }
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
                if (distancia >= distMinima || distancia < 1.0e-06) {
                    continue;
                }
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
        double ms = Mat.clamp(acc, 0.0, 1.0) * 50.0;
        int metade = ms < 25.0 ? 0 : 1;
        Lutador.SubRegistro sub = lutador.sub[metade];
        double dentro = ms - metade * 25;
        Lutador.Visual vis = lutador.vis;
        if (sub.seq1 == vis.seq && sub.seq0 != sub.seq1) {
            return vis.tInicio + (sub.t1 - vis.tInicio) * Mat.clamp(dentro / 25.0, 0.0, 1.0);
        }
        if (sub.seq0 != sub.seq1 || sub.t1 < sub.t0) {
            return sub.t1;
        }
        if (sub.anda <= 0.0) {
            return sub.t0;
        }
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

    /**
     * Cancela a cena do lutador: se o outro lado ainda está preso na mesma cena, ele também a solta
     * e, se estava no estado 12, passa ao estado 8 tocando a reação de soltura. Emite o evento 41 e,
     * se o lutador estava no estado 11, volta à guarda.
     */
    public static void cancelarCena(Mundo mundo, Lutador u) {
        Cena cena = u.cena;
        if (cena == null) return;
        Lutador a = u.cenaOutro >= 0 ? mundo.lutador(u.cenaOutro) : null;
        u.cena = null;
        if (!u.cenaSolta && a != null && a.cena == cena && a.cenaOutro == u.id) {
            a.cena = null;
            if (a.estado == 12) {
                mudarEstado(mundo, a, 8, 600.0);
                a.reacao = 0;
                tocar(a, cena.soltaReacao, 0.0, 1.0, 60.0);
            }
        }
        emitir(mundo, 41, u.id, a != null ? a.id : -1, u.x, u.y + 1.0, u.z, 0, 1.0, null);
        if (u.estado == 11) entrarGuarda(mundo, u);
    }

    /**
     * Solta o alvo ao fim de um golpe. Com cena, fecha a cena dos dois e emite o evento 41; sem cena,
     * libera o alvo final (se estiver no estado 12 e sem cena própria) e emite o evento 20.
     */
    static void soltarAlvoDoFinal(Mundo mundo, Lutador u) {
        Cena cena = u.cena;
        if (cena != null) {                       // cena: solta os dois lados
            Lutador a = u.cenaOutro >= 0 ? mundo.lutador(u.cenaOutro) : null;
            u.cena = null;
            if (!u.cenaSolta && a != null && a.cena == cena && a.cenaOutro == u.id) {
                a.cena = null;
                if (a.estado == 12) {
                    mudarEstado(mundo, a, 8, 600.0);
                    a.reacao = 0;
                    tocar(a, cena.soltaReacao, 0.0, 1.0, 60.0);
                }
            }
            emitir(mundo, 41, u.id, a != null ? a.id : -1, u.x, u.y + 1.0, u.z, 0, 1.0, null);
            return;
        }
        // sem cena: libera o alvo final ainda preso e sem cena própria
        Lutador a = u.finalAlvo >= 0 ? mundo.lutador(u.finalAlvo) : null;
        if (a != null && a != u && a.estado == 12 && a.cena == null) {
            mudarEstado(mundo, a, 8, 600.0);
            a.reacao = 0;
            a.passo = null;
            emitir(mundo, 20, u.id, a.id, a.x, a.y + 1.0, a.z, 0, 0.0, null);
        }
    }

    // ---------- util ----------

    public static void abrirContra(Mundo mundo, Lutador u, Lutador alvo, boolean perfeito) {
        u.contraAte = mundo.agora + mundo.P.contraJanelaMs;
        u.contraPerfeito = perfeito;
        u.alvoContra = alvo != null ? alvo.id : -1;
        u.tUltAcertoOuParry = mundo.agora;
    }
}
