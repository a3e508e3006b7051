/*
 * Adds the Arsenal tree's nodes on top of the ArsenalII mechanic. Nodes act by changing numbers
 * the mechanic asks for, through numero, and by hooking the mechanic callbacks marked @PorCima,
 * each of which calls the base version and adds effects before or after it. Per-player state lives
 * in Jogador: passo advances its timers every tick, aoEvento reacts to numbered events, and
 * habilidade runs the Tiro de Tabela, Rede Estelar and Braço Bumerangue skills. Cartridges sit in
 * the shared ArsenalII.Estado and are spent here directly or refunded through the ENCHER handle,
 * while the E_* events listed by eventosDosNos are counted with contar when a node's intended play
 * happens.
 */
package com.dragonminez.champions.divino.arvore.racas.android;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.DomEntrada;
import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.divino.GolpeEvitado;
import com.dragonminez.champions.divino.LadoGolpe;
import com.dragonminez.champions.divino.ResultadoDom;
import com.dragonminez.champions.divino.arvore.racas.comum1a5.JogadorNos;
import com.dragonminez.champions.divino.arvore.racas.comum1a5.MecanicaNos;
import com.dragonminez.champions.divino.arvore.racas.comum1a5.PorCima;
import com.dragonminez.champions.divino.arvore.racas.comum1a5.Primitivas;
import com.dragonminez.champions.divino.arvore.racas.comum1a5.Privado;
import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.divino.racas2.android.ArsenalII;
import com.dragonminez.champions.divino.racas2.android.PonteArsenal;
import com.dragonminez.champions.divino.racas2.comum.CorrenteII;
import com.dragonminez.champions.divino.racas2.comum.PonteII;
import com.dragonminez.champions.linhagem.TipoDefesa;
import com.dragonminez.champions.linhagem.TipoGolpe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Nós da árvore do Arsenal, montados por cima da mecânica {@link ArsenalII}. */
public final class ArsenalNos extends MecanicaNos<ArsenalII.Estado, ArsenalII, ArsenalNos.Jogador> {

    // Nós
    public static final String TABELA = "tiro_de_tabela";
    /**
     * Like TABELA above, each node id keys a row of tabela() and is the id handed to vale, n and
     * tela.
     */
    public static final String GUARDA = "guarda_carregada";
    public static final String REDE = "rede_estelar";
    public static final String ACESO = "alvo_aceso";
    public static final String BRACO = "braco_bumerangue";
    public static final String COICE = "coice_de_volta";
    public static final String GATILHO = "gatilho_leve";
    public static final String FORTALEZA = "fortaleza_estelar";
    // Eventos
    public static final String E_TABELA = "tabela_costas";
    /**
     * Event names counted through contar and reported by eventosDosNos.
     */
    public static final String E_GUARDA = "guarda_carregada_ok";
    public static final String E_REDE = "rede_estelar_ok";
    public static final String E_ACESO = "alvo_aceso_ok";
    public static final String E_BRACO = "braco_pego_limpo";
    public static final String E_COICE = "coice";
    public static final String E_ATRASO = "atraso";

    // Habilidades
    public static final String ID_TABELA = "tiro_de_tabela";
    /**
     * ID_IDA and ID_VOLTA tag the arm's two strikes, and aoAcertar matches them with contains on
     * the hit's skill text. ID_TABELA has the same text as TABELA, so number lookups by either id
     * read the same row.
     */
    public static final String ID_IDA = "braco_bumerangue_ida";
    public static final String ID_VOLTA = "braco_bumerangue_volta";
    /** Recusa enquanto o braço ainda está fora ou fora da janela de pegar. */
    public static final String R_BRACO_FORA = "na_braco_fora";

    /**
     * Radius passed with every bounce trace request built in tracar.
     */
    static final double TABELA_RAIO = 0.5;
    /**
     * Refusal codes returned by habilidade and its helpers; an empty string there means the skill
     * went off.
     */
    static final String R_SEM_CARTUCHO = "na_sem_cartucho";
    static final String R_SEM_ALVO = "na_sem_alvo";
    static final String R_TRAVADO = "na_travado";

    public static final int C_NO = 3;

    /**
     * Handles, built from class, name and parameter types, to ArsenalII's encher and tramar
     * methods and to Estado's campoRaio field; every refund in this class goes through ENCHER.
     */
    static final Privado ENCHER = Privado.metodo(ArsenalII.class, "encher", ContextoDivino.class, ArsenalII.Estado.class, int.class, int.class);
    static final Privado TRAMAR = Privado.metodo(ArsenalII.class, "tramar", ContextoDivino.class, ArsenalII.Estado.class);
    static final Privado CAMPO_RAIO = Privado.campo(ArsenalII.Estado.class, "campoRaio");

    /**
     * PRIVADOS lists all three handles.
     */
    public static final List<Privado> PRIVADOS = List.of(ENCHER, TRAMAR, CAMPO_RAIO);

    @Override
    protected Jogador novoJogador(UUID id) {
        return new Jogador(id);
    }

    /**
     * Per-player node state. Times come from ctx.agoraMs(), and 0 means not running for tabelaAte,
     * bracoEm, bracoEncaixe, canhaoAte, redeChefeAte, gcDesde and aaDesde.
     */
    public static final class Jogador extends JogadorNos<ArsenalII.Estado> {
        long tabelaAte;
        /**
         * projetil is true only while aoDefesaPerfeita runs the base defense; evitado holds the
         * last dodged hit until that call reads and clears it.
         */
        boolean projetil;
        GolpeEvitado evitado;
        /**
         * tecnicas maps a target to the last time it used a technique, aged out after 10 s in
         * passo; acesos maps a target to the end of its mark.
         */
        final Map<UUID, Long> tecnicas = new HashMap<>(4);
        final Map<UUID, Long> acesos = new HashMap<>(4);
        /**
         * Carries the fractional part of Alvo Aceso's extra hit count from one melee hit to the
         * next, kept below 1.
         */
        double meioGolpe;
        /**
         * Targets pulled by the last Rede Estelar; each leaves as it is hit or when its mark
         * lapses.
         */
        final Set<UUID> puxados = new HashSet<>(4);
        /**
         * A boss caught by the net and the time until which it grants extra reaction.
         */
        UUID redeChefe;
        long redeChefeAte;
        /**
         * bracoEm is the launch time, bracoEncaixe the moment the arm is due back to be caught,
         * bracoAlvo the target of both strikes.
         */
        long bracoEm;
        long bracoEncaixe;
        UUID bracoAlvo;
        /**
         * bracoIda and bracoVolta keep each strike to one call, bracoPerdido allows a single catch
         * attempt, and the Acertou flags record which strikes landed.
         */
        boolean bracoIda;
        boolean bracoVolta;
        boolean bracoPerdido;
        boolean bracoAcertouIda;
        boolean bracoAcertouVolta;
        /**
         * canhaoAte ends the window in which cannon hits on distinct targets, gathered in
         * canhaoAlvos, count toward Coice de Volta.
         */
        long canhaoAte;
        final Set<UUID> canhaoAlvos = new HashSet<>(4);
        /**
         * gcDesde and aaDesde time the Guarda Carregada and Alvo Aceso demonstrations; gcLimpo and
         * aaLimpo stay true only while the current run is unbroken.
         */
        long gcDesde;
        long aaDesde;
        boolean gcLimpo;
        boolean aaLimpo;
        /**
         * Set by event 121 and read by aoAcertar right after the base hit handling.
         */
        boolean atrasou;

        Jogador(UUID id) {
            super(id);
        }

        /** Zera todo o estado dos nós do jogador. */
        @Override
        protected void limparModos() {
            tabelaAte = 0;
            projetil = false;
            meioGolpe = 0;
            bracoIda = bracoVolta = bracoPerdido = false;
            bracoAcertouIda = bracoAcertouVolta = false;
            canhaoAte = 0;
            gcDesde = 0;
            aaDesde = 0;
            gcLimpo = aaLimpo = false;
            atrasou = false;
            evitado = null;
            tecnicas.clear();
            acesos.clear();
            puxados.clear();
            redeChefe = null;
            redeChefeAte = 0;
            bracoEm = bracoEncaixe = 0;
            bracoAlvo = null;
            canhaoAlvos.clear();
        }
    }

    public ArsenalNos(PonteArsenal ponte) {
        // The mechanic gets the bridge, and the node number table is built once per instance.
        super(new ArsenalII(ponte), tabela());
    }

    /** Números de cada nó: nome, valor em PvE, valor em PvP. */
    private static Map<String, Map<String, DivinoConfig.Par>> tabela() {
        Map<String, Map<String, DivinoConfig.Par>> t = new LinkedHashMap<>();
        // Each row goes to numeros as name, PvE, PvP triples; here golpe is 0.5 in PvE and 0.3 in
        // PvP.
        t.put(TABELA, numeros("recargaS", 12, 16, "golpe", 0.5, 0.3, "quiques", 2, 2, "alvos", 3, 1,
                "salto", 8, 8, "armadoS", 8, 8, "devolve", 1, 1));
        t.put(GUARDA, numeros("cartuchos", 2, 1, "projetilS", 3, 3, "demo.cartuchos", 3, 3, "demo.emS", 20, 20));
        t.put(REDE, numeros("recargaS", 18, 22, "custo", 1, 1, "puxao", 2, 1, "reacao", 1, 1, "reacaoS", 5, 5,
                "alcance", 24, 24, "demo.puxados", 2, 2));
        t.put(ACESO, numeros("conta", 2, 1.5, "demo.cartuchos", 3, 3, "demo.emS", 30, 30));
        t.put(BRACO, numeros("recargaS", 20, 25, "custo", 2, 2, "alcance", 10, 10, "ida", 0.6, 0.3,
                "volta", 0.4, 0.2, "empurrao", 1, 1, "idaS", 0.4, 0.4, "voltaS", 1.1, 1.1, "foraS", 1.5, 1.5,
                "janelaMs", 120, 120, "devolve", 1, 1));
        t.put(COICE, numeros("alvos", 2, 2, "devolve", 1, 0, "juntoS", 0.3, 0.3));
        t.put(GATILHO, numeros("cartuchosMax", 2, 2, "tramados", 2, 2, "raio", 3, 3, "raioPorCartucho", 0, 0,
                "golpesPorCartucho", 5, 5));
        t.put(FORTALEZA, numeros("raio", 4, 4, "raioPorCartucho", 1, 1, "raioMax", 8, 6, "freio", 0.4, 0.15,
                "atraso", 1, 1, "cargaTotal", 0.5, 0.5));
        return t;
    }

    @Override
    protected double numero(Jogador no, String nome, boolean pvp, double base) {
        // Every case returns base unchanged when its node is off, so the mechanic's defaults hold.
        // Example: with Gatilho Leve on in PvE, recurso.max becomes base + 2, and
        // dom.rajadaTramados can only drop to 2.
        return switch (nome) {
            case "recurso.defesaPerfeita" ->
                no.projetil && vale(no, GUARDA, pvp) ? Math.max(base, n(pvp, GUARDA, "cartuchos")) : base;
            case "recurso.max" ->
                vale(no, GATILHO, pvp) ? base + n(pvp, GATILHO, "cartuchosMax") : base;
            case "recurso.golpesPorCartucho" ->
                vale(no, GATILHO, pvp) ? Math.max(base, n(pvp, GATILHO, "golpesPorCartucho")) : base;
            case "dom.rajadaTramados" ->
                vale(no, GATILHO, pvp) ? Math.min(base, n(pvp, GATILHO, "tramados")) : base;
            // A Fortaleza desliga a janela da trama.
            case "dom.tramaJanelaMs" ->
                vale(no, FORTALEZA, pvp) ? -1 : base;
            // With Fortaleza on, the per-cartridge hold value is scaled by cargaTotal, halving it
            // at 0.5.
            case "domSegurar.porCartucho" ->
                vale(no, FORTALEZA, pvp) ? base * n(pvp, FORTALEZA, "cargaTotal") : base;
            // Gatilho Leve wins over Fortaleza Estelar when both are on, giving radius 3 with 0
            // per cartridge instead of 4 with 1.
            case "graca.raioBase" ->
                vale(no, GATILHO, pvp) ? n(pvp, GATILHO, "raio")
                        : (vale(no, FORTALEZA, pvp) ? n(pvp, FORTALEZA, "raio") : base);
            case "graca.raioPorCartucho" ->
                vale(no, GATILHO, pvp) ? n(pvp, GATILHO, "raioPorCartucho")
                        : (vale(no, FORTALEZA, pvp) ? n(pvp, FORTALEZA, "raioPorCartucho") : base);
            case "graca.raioMax" ->
                vale(no, FORTALEZA, pvp) ? n(pvp, FORTALEZA, "raioMax") : base;
            case "graca.freioProjetil" -> vale(no, FORTALEZA, pvp) ? Math.max(base, n(pvp, FORTALEZA, "freio")) : base;
            default -> base;
        };
    }

    @Override
    public List<String> eventosDosNos() {
        return List.of(E_TABELA, E_GUARDA, E_REDE, E_ACESO, E_BRACO, E_COICE, E_ATRASO);
    }

    @Override
    protected void aoEvento(ContextoDivino ctx, ArsenalII.Estado s, Jogador no, int id, int valor, int aux) {
        long agora = ctx.agoraMs();
        switch (id) {
            // Event 100: aux 1 breaks the Alvo Aceso run, aux 0 breaks the Guarda Carregada run,
            // and any other aux breaks both. valor is compared with each node's demo.cartuchos.
            case 100 -> {
                if (aux == 1) no.aaLimpo = false; else no.gcLimpo = false;
                if (aux != 0 && aux != 1) no.aaLimpo = false;
                // Example in PvE: the first event 100 of an unbroken Guarda run sets gcDesde, and
                // if a later one reports valor 3 within 20000 ms, E_GUARDA counts. Reaching the
                // threshold ends the run either way; passo restarts it only when cartridges reach
                // 0.
                if (no.gcLimpo) {
                    if (no.gcDesde == 0) no.gcDesde = agora;
                    if (valor >= ni(ctx, GUARDA, "demo.cartuchos")) {
                        if (agora - no.gcDesde <= ms(ctx, GUARDA, "demo.emS")) contar(s, E_GUARDA);
                        no.gcLimpo = false;
                    }
                }
                // Alvo Aceso counts only if aaDesde was set by a melee hit on a lit target in
                // aoAcertar.
                if (no.aaLimpo && valor >= ni(ctx, ACESO, "demo.cartuchos")) {
                    if (no.aaDesde > 0 && agora - no.aaDesde <= ms(ctx, ACESO, "demo.emS")) contar(s, E_ACESO);
                    no.aaLimpo = false;
                }
            }
            // Abre a janela em que os acertos do canhão contam para o Coice.
            case 104 -> {
                // juntoS 0.3 gives a 300 ms window. valor 1 fires Coice at once, and coice closes
                // the window again.
                no.canhaoAte = agora + ms(ctx, COICE, "juntoS");
                no.canhaoAlvos.clear();
                if (valor == 1) coice(ctx, s, no, agora);
            }
            // aoAcertar clears atrasou before its base call, so only a 121 raised during that call
            // is seen.
            case 121 ->
                no.atrasou = aux == 1;
            // Event 130 marks E_COICE as failed through falhou.
            case 130 -> falhou(no, E_COICE);
            default -> { }
        }
    }

    /** O Coice de Volta: fecha a janela do canhão e devolve cartuchos. */
    private void coice(ContextoDivino ctx, ArsenalII.Estado s, Jogador no, long agora) {
        // Closing the window first means further hits in the same window cannot fire Coice again,
        // and the window closes even when Coice is off.
        no.canhaoAte = 0; no.canhaoAlvos.clear();
        if (!vale(ctx, no, COICE)) return;
        // devolve is 0 in PvP, so there Coice refunds nothing and is not counted through provou.
        int campos = Math.max(0, ni(ctx, COICE, "devolve"));
        if (campos <= 0) return;
        ENCHER.chamar(base, ctx, s, campos, 3);
        provou(no, s, COICE, E_COICE, agora); tela(ctx, COICE, 3);
    }

    @Override
    protected void passo(ContextoDivino ctx, ArsenalII.Estado s, Jogador no, long agora, long dt, boolean vivo) {
        // A dead player's launched arm is still advanced, so its strikes and end still happen;
        // every other timer waits.
        if (!vivo) {
            if (no.bracoEncaixe > 0) braco(ctx, s, no, agora);
            return;
        }
        if (no.bracoEncaixe > 0) braco(ctx, s, no, agora);
        // An armed Tiro de Tabela that expires unfired is disarmed here.
        if (no.tabelaAte > 0 && agora >= no.tabelaAte) {
            no.tabelaAte = 0;
            tela(ctx, TABELA, 2);
        }
        // Marcas vencidas e técnicas com mais de 10s saem.
        if (!no.acesos.isEmpty()) no.acesos.values().removeIf(ate -> ate <= agora);
        // tecnicas feeds the projectile fallback in aoDefesaPerfeita, so entries older than 10000
        // ms are dropped.
        if (!no.tecnicas.isEmpty()) no.tecnicas.values().removeIf(u -> agora - u > 10000);
        // A pulled target whose lit mark has lapsed can no longer complete the Rede Estelar
        // demonstration.
        no.puxados.removeIf(id -> !no.acesos.containsKey(id));
        // Sem cartucho, as contagens das demonstrações recomeçam.
        if (s.cartuchos == 0) {
            no.aaLimpo = true; no.gcLimpo = true; no.gcDesde = 0;
            // aaDesde is kept while s.golpesContados is non-zero.
            if (s.golpesContados == 0) no.aaDesde = 0;
        }
    }

    private void braco(ContextoDivino ctx, ArsenalII.Estado s, Jogador no, long agora) {
        // Both strikes reach 2 past the launch range, 10 + 2 = 12.
        double alcance = n(ctx, BRACO, "alcance") + 2;
        // Example: with idaS 0.4 and voltaS 1.1, the outbound strike lands 400 ms after launch and
        // the return strike 1100 ms after; the flags stop passo's per-tick calls from repeating
        // them.
        if (!no.bracoIda && agora >= no.bracoEm + ms(ctx, BRACO, "idaS")) {
            no.bracoIda = true;
            ctx.golpear(no.bracoAlvo, n(ctx, BRACO, "ida"), TipoGolpe.STRIKE, ID_IDA, alcance);
            double empurrao = n(ctx, BRACO, "empurrao");
            if (empurrao > 0) ctx.impulso(no.bracoAlvo, ctx.posicao(), empurrao);
        }
        if (!no.bracoVolta && agora >= no.bracoEm + ms(ctx, BRACO, "voltaS")) {
            no.bracoVolta = true;
            ctx.golpear(no.bracoAlvo, n(ctx, BRACO, "volta"), TipoGolpe.STRIKE, ID_VOLTA, alcance);
        }
        // Passada a janela de pegar, o braço volta sozinho.
        if (agora > no.bracoEncaixe + folga(ctx) + Math.round(n(ctx, BRACO, "janelaMs") / 2.0)) fimBraco(ctx, no);
    }

    /** Tolerância de 25ms mais metade do ping, limitada a 60ms. */
    private static long folga(ContextoDivino ctx) {
        // Example: ping 40 gives 45, ping 200 gives 25 + 60 = 85, and a negative ping gives 25.
        return 25 + Math.max(0, Math.min(60, ctx.pingMs() / 2));
    }

    private void fimBraco(ContextoDivino ctx, Jogador no) {
        // The cooldown is passed the launch time bracoEm. Zeroing bracoEncaixe stops passo from
        // calling braco and makes the next BRACO use launch a new arm.
        recarregar(ctx, no, BRACO, no.bracoEm);
        no.bracoEm = 0; no.bracoEncaixe = 0;
        tela(ctx, BRACO, 2);
    }

    private boolean bracoFora(Jogador no, long agora) {
        // True until the catch moment, which is how aoUsarDom refuses other Dom actions while the
        // arm is out.
        return no.bracoEncaixe > agora;
    }

    /** Guarda o golpe evitado para a defesa perfeita que vem em seguida. */
    @PorCima
    public void aoGolpeEvitado(ContextoDivino ctx, ArsenalII.Estado s, GolpeEvitado evitado) {
        base.aoGolpeEvitado(ctx, s, evitado);
        Jogador no = j(ctx);
        // Held only until the next aoDefesaPerfeita, which reads and clears it.
        no.evitado = evitado;
    }

    /** Decide se a defesa perfeita parou um projétil, para a Guarda Carregada. */
    @PorCima
    public void aoDefesaPerfeita(ContextoDivino ctx, ArsenalII.Estado s, TipoDefesa tipo, UUID alvo) {
        Jogador no = j(ctx);
        GolpeEvitado evitado = no.evitado; no.evitado = null;
        Long desde = alvo == null ? null : no.tecnicas.get(alvo);
        // A known dodged hit that matches this defense type decides by its projetil flag;
        // otherwise the defense counts as a projectile if the defended target used a technique
        // within projetilS (3 s).
        no.projetil = evitado != null && evitado.conhecido() && evitado.defesa() == tipo
                ? evitado.projetil()
                : desde != null && ctx.agoraMs() - desde <= ms(ctx, GUARDA, "projetilS");
        // finally resets projetil even if the base call throws, so numero does not keep raising
        // recurso.defesaPerfeita afterwards.
        try {
            base.aoDefesaPerfeita(ctx, s, tipo, alvo);
        } finally {
            if (no.projetil && vale(ctx, no, GUARDA)) tela(ctx, GUARDA, 3);
            no.projetil = false;
        }
    }

    @PorCima
    public void aoTecnicaDoAlvo(ContextoDivino ctx, ArsenalII.Estado s, GanchosII.TecnicaUsada usada) {
        base.aoTecnicaDoAlvo(ctx, s, usada);
        // carregou runs after the base handling for both the technique hook and the charge hook.
        carregou(ctx, s, usada);
    }

    @PorCima
    public void aoCargaDoAlvo(ContextoDivino ctx, ArsenalII.Estado s, GanchosII.TecnicaUsada usada) {
        // The charge hook reaches the base through the Primitivas.AO_CARGA_DO_ALVO handle instead
        // of a direct call.
        Primitivas.AO_CARGA_DO_ALVO.chamar(base, ctx, s, usada);
        carregou(ctx, s, usada);
    }

    private void carregou(ContextoDivino ctx, ArsenalII.Estado s, GanchosII.TecnicaUsada usada) {
        // Only the TECNICA category with a known target is recorded.
        if (usada == null || usada.alvo() == null || usada.categoria() != GanchosII.Categoria.TECNICA) return;
        Jogador no = j(ctx);
        // Past 16 entries, the whole map is cleared instead of trimmed.
        if (no.tecnicas.size() > 16) no.tecnicas.clear();
        no.tecnicas.put(usada.alvo(), ctx.agoraMs());
        ArsenalII.Alvejado alvo = s.alvejados.get(usada.alvo());
        // A target the mechanic has already marked becomes lit until the mark's end.
        if (alvo != null) no.acesos.put(usada.alvo(), alvo.ate());
    }

    /** Com a Fortaleza Estelar, a emenda deixa de valer como tiro de braço. */
    @PorCima
    public void aoEmenda(ContextoDivino ctx, ArsenalII.Estado s, GanchosII.Emenda emenda) {
        GanchosII.Emenda lida = emenda;
        // With Fortaleza on, the Emenda is rebuilt with every other field copied and false as the
        // last argument; otherwise it passes through unchanged.
        if (emenda != null && emenda.tiroDeBraco() && vale(ctx, j(ctx), FORTALEZA)) {
            lida = new GanchosII.Emenda(emenda.elo(), emenda.noJanelaMs(), emenda.janelaMs(), emenda.pingMs(),
                    emenda.chegouMs(), false);
        }
        base.aoEmenda(ctx, s, lida);
    }

    @PorCima
    public void aoAcertar(ContextoDivino ctx, ArsenalII.Estado s, GolpeDivino golpe) {
        Jogador no = j(ctx);
        // With no hit or no target, only the base handling runs.
        if (golpe == null || golpe.alvo() == null) { base.aoAcertar(ctx, s, golpe); return; }
        long agora = ctx.agoraMs();
        ArsenalII.Alvejado marca = s.alvejados.get(golpe.alvo());
        // Bosses never count as extra targets here, even when marked.
        boolean extraAlvo = marca != null && marca.ate() > agora && !golpe.chefe();
        boolean aceso = no.acesos.getOrDefault(golpe.alvo(), 0L) > agora;
        // Only melee hits not produced by the mechanic feed the Alvo Aceso run and its extra
        // count.
        boolean corpo = !golpe.daMecanica() && golpe.corpoACorpo();
        if (corpo) {
            if (!aceso) no.aaLimpo = false;
            else if (no.aaDesde == 0) no.aaDesde = agora;
            // Alvo Aceso: cada golpe corpo a corpo no alvo marcado conta em frações extras.
            if (aceso && vale(ctx, no, ACESO) && s.cartuchos < base.max(ctx)) {
                // Example: conta 2 in PvE adds 1 per melee hit, while 1.5 in PvP adds 0.5, so
                // every second hit adds 1 to golpesContados. The 1e-9 keeps a sum just under a
                // whole number from flooring down, and nothing is added once cartridges are at
                // max.
                no.meioGolpe += Math.max(0.0, n(ctx, ACESO, "conta") - 1.0);
                int ganho = (int) Math.floor(no.meioGolpe + 1e-9);
                no.meioGolpe -= ganho;
                s.golpesContados += ganho;
            }
        }
        // A hit on a marked non-boss target counts as a delay only if event 121 arrived during the
        // base call, or if the ATRASAR_CARGA primitive is absent.
        no.atrasou = false;
        base.aoAcertar(ctx, s, golpe);
        if (extraAlvo && (no.atrasou || !Primitivas.ATRASAR_CARGA.existe())) {
            contar(s, E_ATRASO);
            if (vale(ctx, no, FORTALEZA)) ENCHER.chamar(base, ctx, s, Math.max(0, ni(ctx, FORTALEZA, "atraso")), 3);
            // remove is true only for a pulled target, and E_REDE counts when the last pulled
            // target is hit this way.
            if (no.puxados.remove(golpe.alvo()) && no.puxados.isEmpty()) contar(s, E_REDE);
        }
        // Any hit on the netted boss ends its extra reaction early.
        if (golpe.alvo().equals(no.redeChefe)) no.redeChefe = null;
        String hab = golpe.habilidade() == null ? "" : golpe.habilidade();
        if (golpe.daMecanica()) {
            // Only mechanic hits can set the arm flags.
            if (hab.contains(ID_IDA)) no.bracoAcertouIda = true;
            else if (hab.contains(ID_VOLTA)) no.bracoAcertouVolta = true;
        }
        // Each distinct target hit by a pulse-cannon skill or a FINALIZACAO inside the window
        // counts, and at alvos (2) targets Coice fires; a setting of 0 is treated as 1.
        if (no.canhaoAte > agora && (hab.contains("canhao_de_pulso") || golpe.tipo() == TipoGolpe.FINALIZACAO)) {
            no.canhaoAlvos.add(golpe.alvo());
            if (no.canhaoAlvos.size() >= Math.max(1, ni(ctx, COICE, "alvos"))) coice(ctx, s, no, agora);
        }
    }

    /** Reação extra contra o chefe preso pela Rede Estelar, até o prazo da rede. */
    @PorCima
    public int reacaoExtra(ArsenalII.Estado s, UUID alvo, LadoGolpe lado, boolean pvp, long agoraMs) {
        // This local base shadows the field and holds the base mechanic's own reaction bonus.
        int base = ((CorrenteII) this.base).reacaoExtra(s, alvo, lado, pvp, agoraMs);
        Jogador no = donoDe(s);
        // The extra applies only to the netted boss, only before redeChefeAte, and only with Rede
        // on for the stored context's PvP state. Example: a base of 0 plus reacao 1 gives 1.
        if (no == null || no.c == null || alvo == null || !alvo.equals(no.redeChefe)
                || agoraMs > no.redeChefeAte || !ligado(REDE, no.c.emPvp())) return base;
        return base + Math.max(0, ni(no.c, REDE, "reacao"));
    }

    /** Com o Tiro de Tabela armado, o Dom dispara o tiro que quica. */
    @PorCima
    public ResultadoDom aoUsarDom(
            ContextoDivino ctx,
            ArsenalII.Estado s,
            DomEntrada.Acao acao,
            int cliques) {
        Jogador no = j(ctx);
        long agora = ctx.agoraMs();
        // SEGURAR always goes straight to the base.
        if (acao != DomEntrada.Acao.SEGURAR) {
            if (bracoFora(no, agora)) return ResultadoDom.recusado(R_BRACO_FORA);
            // Firing needs the lock to have passed, at least one cartridge, dom.pvpAtivo above 0
            // in PvP, and aberto given the armed tabelaAte; otherwise the base Dom runs.
            if (s.travadoAte <= agora && s.cartuchos > 0
                    && (!ctx.emPvp() || ctx.numero("dom.pvpAtivo", true) > 0)
                    && aberto(ID_TABELA, no.tabelaAte, agora, ctx.emPvp())) {
                return quicar(ctx, s, no);
            }
        }
        return base.aoUsarDom(ctx, s, acao, cliques);
    }

    /** Traça o trajeto com quiques e golpeia todos os alvos de uma vez. */
    private ResultadoDom quicar(ContextoDivino ctx, ArsenalII.Estado s, Jogador no) {
        // Example: dom.alcance 20, salto 8 and 2 bounces give the lot a reach of 20 + 8 × 2 = 36.
        double reach = Math.max(1, ctx.numero("dom.alcance"));
        int alvos = Math.max(1, ni(ctx, ID_TABELA, "alvos"));
        int quiques = Math.max(0, ni(ctx, ID_TABELA, "quiques"));
        GanchosII.Trajeto trajeto = tracar(ctx, null, reach, quiques, alvos);
        // A null trace, or one that did not go out, falls through to quicarSemTracado.
        if (trajeto != null && trajeto.saiu()) {
            // Nada à frente: tenta de novo mirando no alvo visto.
            if (trajeto.impactos().isEmpty() && trajeto.quiques() == 0 && ctx.tem(ContextoDivino.Gancho.MIRA)) {
                ContextoDivino.AlvoVisto visto = ctx.alvoNaFrente(reach, 20.0);
                GanchosII.Trajeto pela_mira = visto == null ? null
                        : tracar(ctx, visto.id(), reach, quiques, alvos);
                if (pela_mira != null && pela_mira.saiu()) trajeto = pela_mira;
            }
            // With neither hits nor bounces nothing is spent, but a trace that bounced and hit
            // nobody still spends the cartridge.
            if (trajeto.impactos().isEmpty() && trajeto.quiques() == 0) return ResultadoDom.recusado("sem_alvo");
            saiuTabela(ctx, s, no);
            if (trajeto.impactos().isEmpty()) return ResultadoDom.usado(0);
            List<ContextoDivino.AlvoGolpe> golpes = new ArrayList<>();
            for (GanchosII.Impacto hit : trajeto.impactos())
                golpes.add(new ContextoDivino.AlvoGolpe(hit.alvo(), n(ctx.emPvp() || hit.jogador(), TABELA, "golpe")));
            ctx.golpearLote(golpes, TipoGolpe.KI, ID_TABELA, reach + n(ctx, ID_TABELA, "salto") * quiques);
            // Only hits after at least one bounce can earn the refund. Any side other than FRENTE
            // refunds once per shot, and each COSTAS hit counts E_TABELA.
            boolean costas = false;
            for (GanchosII.Impacto hit : trajeto.impactos())
                if (hit.quiques() > 0 && hit.lado() != null && hit.lado() != LadoGolpe.FRENTE) {
                    costas = true; if (hit.lado() == LadoGolpe.COSTAS) contar(s, E_TABELA);
                }
            if (costas) devolveu(ctx, s);
            return ResultadoDom.usado(0);
        }
        return quicarSemTracado(ctx, s, no);
    }

    private GanchosII.Trajeto tracar(ContextoDivino ctx, UUID alvo, double reach, int quiques, int alvos) {
        return ctx.tracarQuique(new GanchosII.QuiquePedido(alvo, reach, n(ctx, ID_TABELA, "salto"),
                quiques, alvos, TABELA_RAIO));
    }

    private void saiuTabela(ContextoDivino ctx, ArsenalII.Estado s, Jogador no) {
        // Callers reach this only through aoUsarDom, which required a cartridge.
        s.cartuchos--;
        no.tabelaAte = 0; s.disparosSeguidos++;
        contar(s, "disparo");
        // Event 101 reports the cartridges left.
        ctx.evento(101, s.cartuchos, 0);
    }

    private void devolveu(ContextoDivino ctx, ArsenalII.Estado s) {
        ENCHER.chamar(base, ctx, s, Math.max(0, ni(ctx, ID_TABELA, "devolve")), 3);
        tela(ctx, ID_TABELA, 3);
    }

    /** Sem traçado de quique: parte do alvo visto ou do bloco na mira e salta ao oponente mais próximo. */
    private ResultadoDom quicarSemTracado(ContextoDivino ctx, ArsenalII.Estado s, Jogador no) {
        ContextoDivino.Posicao origem = ctx.posicao();
        double reach = Math.max(1, ctx.numero("dom.alcance"));
        ContextoDivino.AlvoVisto visto = ctx.tem(ContextoDivino.Gancho.MIRA) ? ctx.alvoNaFrente(reach, 20.0) : null;
        ContextoDivino.Posicao bloco = PonteII.blocoNaMira(ctx, reach);
        // Um bloco mais perto que o alvo visto o encobre.
        if (visto != null && visto.posicao() != null && bloco != null && origem != null
                && bloco.distancia2(origem) < visto.posicao().distancia2(origem)) visto = null;
        // Without a position, or with nothing seen and no block aimed at, nothing is spent.
        if (origem == null || (visto == null && bloco == null)) return ResultadoDom.recusado("sem_alvo");
        boolean pvp = ctx.emPvp();
        int maxAlvos = Math.max(1, ni(ctx, ID_TABELA, "alvos"));
        int maxQuiques = Math.max(0, ni(ctx, ID_TABELA, "quiques"));
        // Alvo golpeado -> ponto de onde o tiro chegou nele.
        Map<UUID, ContextoDivino.Posicao> golpeados = new LinkedHashMap<>();
        Set<UUID> quicados = new HashSet<>(4);
        boolean entrou = false;
        ContextoDivino.Posicao ponto;
        // A seen target is hit straight from the player and is not counted as bounced; aiming at a
        // block hits nothing there, and bouncing starts from the block.
        if (visto != null) {
            golpeados.put(visto.id(), origem);
            entrou = true;
            ponto = visto.posicao();
        } else {
            ponto = bloco;
        }
        // Each bounce goes to the nearest not-yet-hit opponent within salto (8) of the current
        // point. Example in PvE (3 targets, 2 bounces): seen A, then B near A, then C near B. In
        // PvP alvos is 1, so a seen target gets no bounce.
        for (int quique = 0; quique < maxQuiques && ponto != null && golpeados.size() < maxAlvos; quique++) {
            ContextoDivino.AlvoVisto proximo = null;
            for (ContextoDivino.AlvoVisto v : ctx.oponentesPerto(ponto, n(ctx, ID_TABELA, "salto"), 8))
                if (v.posicao() != null && !golpeados.containsKey(v.id())
                        && (proximo == null || v.posicao().distancia2(ponto) < proximo.posicao().distancia2(ponto)))
                    proximo = v;
            if (proximo == null) break;
            golpeados.put(proximo.id(), ponto);
            quicados.add(proximo.id());
            entrou = true;
            ponto = proximo.posicao();
        }
        // The cartridge is spent even when no opponent was near the block.
        saiuTabela(ctx, s, no);
        if (entrou) {
            // Damage here depends only on the mode, not on whether a target is a player.
            double dano = n(pvp, TABELA, "golpe");
            List<ContextoDivino.AlvoGolpe> lote = new ArrayList<>();
            for (UUID id : golpeados.keySet()) lote.add(new ContextoDivino.AlvoGolpe(id, dano));
            // Reach uses the maximum bounce count even when fewer bounces happened.
            ctx.golpearLote(lote, TipoGolpe.KI, ID_TABELA, reach + n(ctx, ID_TABELA, "salto") * maxQuiques);
            boolean costas = false;
            // Only bounced targets can earn the back refund.
            for (UUID id : quicados) {
                LadoGolpe lado = ponte.lado(ctx, id, golpeados.get(id));
                if (lado != null && lado != LadoGolpe.FRENTE) {
                    costas = true;
                    if (lado == LadoGolpe.COSTAS) contar(s, E_TABELA);
                }
            }
            if (costas) devolveu(ctx, s);
        }
        return ResultadoDom.usado(0);
    }

    @Override
    protected boolean recarregaAoUsar(Jogador no, String hab) {
        // O braço só recarrega ao fim do voo (fimBraco), não ao ser usado.
        return !BRACO.equals(hab);
    }

    @Override
    protected String habilidade(ContextoDivino ctx, ArsenalII.Estado s, Jogador no, String hab, int campos, long agora) {
        // An empty string means success; anything else is a refusal code.
        return switch (hab) {
            case ID_TABELA -> {
                if (s.travadoAte > agora) yield R_TRAVADO;
                if (s.cartuchos <= 0) yield R_SEM_CARTUCHO;
                // Arming spends nothing. The cartridge goes when the Dom fires within armadoS (8
                // s).
                no.tabelaAte = agora + ms(ctx, ID_TABELA, "armadoS");
                yield "";
            }
            case REDE -> rede(ctx, s, no, agora);
            // While an arm is out, bracoEncaixe is set, so a second use tries to catch it.
            case BRACO -> no.bracoEncaixe > 0 ? pegar(ctx, s, no, agora) : lancar(ctx, s, no, agora);
            default -> "sem_mecanica";
        };
    }

    private String rede(ContextoDivino ctx, ArsenalII.Estado s, Jogador no, long agora) {
        int custo = Math.max(0, ni(ctx, REDE, "custo"));
        if (s.cartuchos < custo) return R_SEM_CARTUCHO;
        ContextoDivino.Posicao origem = ctx.posicao();
        // A campoRaio that is not a Double reads as radius 0.
        double raio = CAMPO_RAIO.chamar(s) instanceof Double r ? Math.max(0, r) : 0;
        Set<UUID> presos = new HashSet<>();
        // Alvos marcados ainda válidos dentro do raio do campo.
        for (Map.Entry<UUID, ArsenalII.Alvejado> m : s.alvejados.entrySet()) {
            ContextoDivino.Posicao pos = ctx.posicaoDe(m.getKey());
            // Only running marks inside the field radius catch a target.
            if (m.getValue().ate() > agora && origem != null && pos != null
                    && pos.distancia2(origem) <= raio * raio) presos.add(m.getKey());
        }
        no.puxados.clear();
        if (presos.isEmpty()) {
            // Nenhum preso: marca o alvo à frente.
            ContextoDivino.AlvoVisto visto = ctx.alvoNaFrente(n(ctx, REDE, "alcance"), 30.0);
            if (visto == null) return R_SEM_ALVO;
            // The new mark lasts graca.alvejadoS seconds, at least 100 ms, and also lights the
            // target.
            long ate = agora + Math.max(100, Math.round(ctx.numero("graca.alvejadoS") * 1000));
            s.alvejados.put(visto.id(), new ArsenalII.Alvejado(ate, ""));
            no.acesos.put(visto.id(), ate);
            contar(s, "alvejado"); ctx.evento(120, 1, 0);
        } else {
            for (UUID id : presos) {
                // O chefe não é puxado: só ganha a reação extra por um tempo.
                if (PonteII.chefe(ctx, id)) { no.redeChefe = id;
                    no.redeChefeAte = agora + ms(ctx, REDE, "reacaoS"); continue; }
                // The strength is forced negative, the opposite sign of the arm's push.
                ctx.impulso(id, origem, -Math.abs(n(ctx, REDE, "puxao")));
                no.puxados.add(id);
            }
            // With fewer than demo.puxados (2) pulled, the set is cleared, so E_REDE cannot count
            // for this cast.
            if (no.puxados.size() < ni(ctx, REDE, "demo.puxados")) no.puxados.clear();
        }
        // The cost is paid only after a target was caught or marked.
        s.cartuchos -= custo;
        return "";
    }

    private String lancar(ContextoDivino ctx, ArsenalII.Estado s, Jogador no, long agora) {
        int custo = Math.max(0, ni(ctx, BRACO, "custo"));
        if (s.cartuchos < custo) return R_SEM_CARTUCHO;
        ContextoDivino.AlvoVisto visto = ctx.alvoNaFrente(n(ctx, BRACO, "alcance"), 30.0);
        if (visto == null) return R_SEM_ALVO;
        s.cartuchos -= custo;
        no.bracoEm = agora;
        // Example: foraS 1.5 s puts the catch moment 1500 ms after launch.
        no.bracoEncaixe = agora + ms(ctx, BRACO, "foraS");
        no.bracoAlvo = visto.id();
        no.bracoIda = no.bracoVolta = no.bracoPerdido = no.bracoAcertouIda = no.bracoAcertouVolta = false;
        return "";
    }

    /** Pegar o braço na volta: só uma tentativa, e só dentro da janela em torno do encaixe. */
    private String pegar(ContextoDivino ctx, ArsenalII.Estado s, Jogador no, long agora) {
        // Example: janelaMs 120 gives 60, and at ping 40 folga is 45, so for catch moment T the
        // window runs from T − 85 to T + 105.
        long janela = Math.round(n(ctx, BRACO, "janelaMs") / 2.0);
        long de = no.bracoEncaixe - janela - 25, ate = no.bracoEncaixe + janela + folga(ctx);
        // A press outside the window also uses up the single attempt, so a later press inside it
        // is refused too.
        if (agora < de || agora > ate) {
            no.bracoPerdido = true;
            return R_BRACO_FORA;
        }
        if (no.bracoPerdido) return R_BRACO_FORA;
        no.bracoPerdido = true;
        // On success the arm refunds devolve, runs tramar unless Fortaleza is on, counts E_BRACO
        // only if both strikes landed, and ends the flight.
        ENCHER.chamar(base, ctx, s, Math.max(0, ni(ctx, BRACO, "devolve")), 3);
        if (!vale(ctx, no, FORTALEZA)) TRAMAR.chamar(base, ctx, s);
        if (no.bracoAcertouIda && no.bracoAcertouVolta) contar(s, E_BRACO);
        fimBraco(ctx, no);
        return "";
    }

    @Override
    protected void aoDesligar(Jogador no, String id) {
        // Sem o Gatilho Leve, os cartuchos voltam ao teto normal.
        if (GATILHO.equals(id) && no.s != null && no.c != null)
            no.s.cartuchos = Math.min(no.s.cartuchos, base.max(no.c));
        else if (ACESO.equals(id)) no.meioGolpe = 0;
    }

    @Override
    protected void aoSair(ContextoDivino ctx, Jogador no, ArsenalII.Estado s) {
        // Sair com o braço fora ainda recarrega o braço.
        if (no.bracoEncaixe > 0)
            recarregar(ctx, no, BRACO, no.bracoEm);
    }
}
