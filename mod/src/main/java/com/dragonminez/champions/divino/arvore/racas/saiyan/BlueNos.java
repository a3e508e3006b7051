package com.dragonminez.champions.divino.arvore.racas.saiyan;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.divino.arvore.racas.comum1a5.JogadorNos;
import com.dragonminez.champions.divino.arvore.racas.comum1a5.MecanicaNos;
import com.dragonminez.champions.divino.arvore.racas.comum1a5.PorCima;
import com.dragonminez.champions.divino.arvore.racas.comum1a5.Primitivas;
import com.dragonminez.champions.divino.arvore.racas.comum1a5.Privado;
import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.divino.racas2.saiyan.BlueII;
import com.dragonminez.champions.divino.racas2.saiyan.PonteBlue;
import com.dragonminez.champions.linhagem.TipoDefesa;
import com.dragonminez.champions.linhagem.TipoGolpe;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Nós da árvore do ramo Azul, aplicados por cima da mecânica {@link BlueII}.
 */
public final class BlueNos extends MecanicaNos<BlueII.Estado, BlueII, BlueNos.Jogador> {

    public static final String DIAPASAO = "diapasao";
    public static final String RECOMPOR = "recompor";
    public static final String MENTE = "mente_clara";
    public static final String GUARDA = "guarda_paciente";
    public static final String AGULHA = "agulha_azul";
    public static final String VOLTA = "volta_ao_tom";
    public static final String REVIDE = "revide_real";
    public static final String DISPARO = "disparo_limpo";

    public static final String E_DIAPASAO = "diapasao_seguido";
    public static final String E_RECOMPOR = "recompor";
    public static final String E_MENTE = "mente_clara_ok";
    public static final String E_GUARDA = "guarda_paciente_ok";
    public static final String E_AGULHA = "agulha_azul_pleno";
    public static final String E_VOLTA = "volta_ao_tom_ok";
    public static final String E_REVIDE = "revide_real_4";
    public static final String E_DISPARO = "disparo_limpo";
    public static final String E_EMENDAS = "emendas_seguidas_8";

    /** Emendas seguidas que contam o evento {@link #E_EMENDAS}. */
    static final int EMENDAS_SEGUIDAS = 8;

    /** Duração em ms pedida ao engine para a carga grátis armada pelo Disparo. */
    private static final int ARMADO_MS = 10000;

    public static final String ID_AGULHA = "agulha_azul";
    public static final String ID_REVIDE = "revide_real";

    static final String R_AZUL_PLENO = "na_azul_pleno";
    static final String R_SEM_GOTAS = "na_sem_gotas";
    static final String R_KI_AGITADO = "na_ki_agitado";

    /**
     * Handles bound by name and parameter types to BlueII's somar, mudar and afobado; changing
     * those signatures in BlueII breaks them.
     */
    static final Privado SOMAR = Privado.metodo(BlueII.class, "somar", ContextoDivino.class, BlueII.Estado.class, int.class);
    static final Privado MUDAR = Privado.metodo(BlueII.class, "mudar", ContextoDivino.class, BlueII.Estado.class, int.class);
    static final Privado AFOBADO = Privado.metodo(BlueII.class, "afobado", ContextoDivino.class, BlueII.Estado.class, long.class);

    public static final List<Privado> PRIVADOS = List.of(SOMAR, MUDAR, AFOBADO);

    /**
     * Each key holds two values; n(pvp, ...) picks one of them.
     */
    private static Map<String, Map<String, DivinoConfig.Par>> tabela() {
        Map<String, Map<String, DivinoConfig.Par>> t = new LinkedHashMap<>();
        t.put(DIAPASAO, numeros("recargaS", 16, 20, "duracaoS", 4, 3,
                "pontoFator", 0.70, 0.70, "pontoMinMs", 60, 60,
                "gotas", 2, 2, "afobado", -3, -3,
                "demo.emendas", 4, 4));
        t.put(RECOMPOR, numeros("esperaS", 0.5, 0.5, "devolve", 0.5, 0.5, "maxGotas", 10, 1));
        t.put(MENTE, numeros("recargaS", 18, 22, "duracaoS", 5, 3, "custo", 2, 2, "gotasContra", 2, 2,
                "demo.tipos", 3, 3, "demo.degrau", 3, 3));
        t.put(GUARDA, numeros("queda", 0, 0.5, "custoSaida", 1, 1, "saidaS", 1, 1,
                "demo.guardaS", 20, 20, "demo.emendas", 3, 3));
        t.put(AGULHA, numeros("recargaS", 12, 16, "armadaS", 0.8, 0.8,
                "base", 0.6, 0.6, "porGota", 0.12, 0.12, "teto", 1.8, 0.9,
                "azulPlenoS", 2, 2, "alcance", 4, 4, "afobadosExtra", 1, 1));
        t.put(VOLTA, numeros("voltaA", 7, 6, "folgaS", 0.6, 0.6, "demo.entreS", 30, 30));
        t.put(REVIDE, numeros("defesa", 2, 2, "tipos", 3, 3, "degraus", 4, 4,
                "janelaS", 2, 2, "golpeDegrau", 3, 3, "golpe", 0.40, 0.20, "demo.degrau", 4, 4));
        t.put(DISPARO, numeros("minimo", 7, 7, "custo", 3, 3, "devolve", 1, 1,
                "golpe", -3, -3, "golpeForte", -5, -5,
                "mesmaTecnicaS", 1.5, 1.5, "saiuS", 5, 5, "demo.piso", 4, 4));
        return t;
    }

    public BlueNos(PonteBlue base) {
        super(new BlueII(base), tabela());
    }

    /** Estado por jogador dos nós do ramo Azul. */
    public static final class Jogador extends JogadorNos<BlueII.Estado> {
        long diapasaoAte;
        int diapEmendas, diapAfobados, menteTipos, perdaGotas;
        long emendaEm, perdaEm, tecnicaEm, voltaEm, defesaEm, armadoEm, rearmaEm, saiuEm, saiuAte;
        boolean ultimaFoiEmenda, elo, guardaLimpa, guardaValeu, saiuBateu;
        int guardaPureza, guardaEmendas;
        long menteAte, menteContraAte;
        long agulhaAte;
        boolean meuSemCarga;
        Jogador(UUID alma) { super(alma); }
        @Override
        protected void limparModos() {
            menteAte = menteContraAte = menteTipos = 0;
            tecnicaEm = voltaEm = saiuEm = 0;
            agulhaAte = 0;
            diapasaoAte = diapEmendas = diapAfobados = 0;
            ultimaFoiEmenda = false; elo = false;
            armadoEm = rearmaEm = saiuAte = 0;
            guardaValeu = guardaLimpa = false; guardaPureza = 0; guardaEmendas = 0; emendaEm = 0; defesaEm = 0;
            perdaGotas = 0; perdaEm = 0;
            saiuBateu = false; meuSemCarga = false;
        }
    }

    @Override
    protected Jogador novoJogador(UUID alma) { return new Jogador(alma); }

    @Override
    public List<String> eventosDosNos() {
        return List.of(E_DIAPASAO, E_RECOMPOR, E_MENTE, E_GUARDA, E_AGULHA, E_VOLTA, E_REVIDE, E_DISPARO, E_EMENDAS);
    }

    // Números que esta mecânica troca enquanto o nó vale

    @Override
    protected double numero(Jogador j, String chave, boolean pvp, double base) {
        BlueII.Estado s = j.s;
        // With no real player the clock reads 0, so every window is checked against 0.
        long agora = j.real() == null ? 0 : j.real().agoraMs();
        // The Diapasão factor shortens the window without going below pontoMinMs, and never
        // lengthens it: base 200, factor 0.7 and minimum 60 give 140, while base 50 stays 50.
        return switch (chave) {
            // Diapasão aberto encurta a janela do ponto, sem descer do mínimo configurado
            case "recurso.pontoMs" -> aberto(DIAPASAO, j.diapasaoAte, agora, pvp)
                    ? Math.max(Math.min(base, n(pvp, DIAPASAO, "pontoMinMs")), base * n(pvp, DIAPASAO, "pontoFator")) : base;
            // com o Revide, a emenda só dá gota dentro da janela depois de uma defesa perfeita
            case "recurso.emendaAzul" -> vale(j, REVIDE, pvp)
                    && (j.defesaEm == 0 || agora - j.defesaEm > Math.round(n(pvp, REVIDE, "janelaS") * 1000.0))
                    ? 0 : aberto(DIAPASAO, j.diapasaoAte, agora, pvp) ? n(pvp, DIAPASAO, "gotas") : base;
            case "recurso.afobado" -> aberto(DIAPASAO, j.diapasaoAte, agora, pvp) ? n(pvp, DIAPASAO, "afobado") : base;
            case "recurso.defesaPerfeita" -> vale(j, REVIDE, pvp) ? n(pvp, REVIDE, "defesa") : base;
            case "graca.tipos" -> vale(j, REVIDE, pvp) ? n(pvp, REVIDE, "tipos") : base;
            case "graca.degraus" -> vale(j, REVIDE, pvp) ? n(pvp, REVIDE, "degraus") : base;
            // Disparo zeroes the counter gotas; otherwise Mente uses the later of its own end and
            // the contra end.
            case "graca.gotasContra" -> vale(j, DISPARO, pvp) ? 0
                    : aberto(MENTE, Math.max(j.menteAte, j.menteContraAte), agora, pvp) ? n(pvp, MENTE, "gotasContra") : base;
            case "recurso.golpe" -> vale(j, DISPARO, pvp) ? n(pvp, DISPARO, "golpe") : base;
            case "recurso.golpeForte" -> vale(j, DISPARO, pvp) ? n(pvp, DISPARO, "golpeForte") : base;
            case "faixas.azulPlenoDano" -> vale(j, DISPARO, pvp) ? 0 : base;
            // Volta only raises the target step, never lowers it below base.
            case "faixas.azulPlenoVoltaA" -> s != null && j.ultimaFoiEmenda && vale(j, VOLTA, pvp) ? Math.max(base, n(pvp, VOLTA, "voltaA")) : base;
            default -> base;
        };
    }

    @Override
    protected void aoEvento(ContextoDivino ctx, BlueII.Estado s, Jogador j, int tipo, int forca, int nivel) {
        long agora = ctx.agoraMs();
        switch (tipo) {
            case 100 -> {
                j.elo = true; j.emendaEm = agora; j.ultimaFoiEmenda = true;
                // Equality makes this count once per streak as it reaches 8, not on every later
                // emenda.
                if (s.emendasSeguidas == EMENDAS_SEGUIDAS) contar(s, E_EMENDAS);
                // emendas dentro do Diapasão contam para a prova dele
                if (j.diapasaoAte > agora) j.diapEmendas++;
                // emendas depois de uma guarda paciente válida provam a Guarda
                if (j.guardaValeu && ++j.guardaEmendas >= ni(ctx, GUARDA, "demo.emendas")) {
                    // Cleared so one release proves the Guarda at most once.
                    j.guardaValeu = false;
                    contar(s, E_GUARDA);
                }
            }
            case 101 -> {
                j.ultimaFoiEmenda = false;
                if (j.diapasaoAte > agora) j.diapAfobados++;
                j.guardaValeu = false;
                falhou(j, E_AGULHA);
            }
            case 103 -> {
                // Counts only when event 103 follows an armed Volta within demo.entreS; any 103
                // disarms it.
                if (j.voltaEm > 0 && agora - j.voltaEm <= ms(ctx, VOLTA, "demo.entreS")) contar(s, E_VOLTA);
                j.voltaEm = 0; j.ultimaFoiEmenda = false;
            }
            case 104 -> {
                // Volta ao tom: voltou ao degrau configurado logo depois de uma emenda
                if (j.ultimaFoiEmenda && vale(ctx, j, VOLTA) && forca == ni(ctx, VOLTA, "voltaA")) {
                    j.voltaEm = agora;
                    tela(ctx, VOLTA, 3);
                } else j.voltaEm = 0;
                j.ultimaFoiEmenda = false;
            }
            case 121 -> {
                // leitura chegou ao degrau pedido durante a contra da Mente Clara
                if (j.menteContraAte > 0 && agora <= j.menteContraAte && forca >= ni(ctx, MENTE, "demo.degrau")) {
                    // Zeroed so one contra counts the event at most once.
                    j.menteContraAte = 0;
                    contar(s, E_MENTE);
                }
                // leitura chegou ao degrau da prova do Revide
                if (vale(ctx, j, REVIDE) && forca >= ni(ctx, REVIDE, "demo.degrau")) provou(j, s, REVIDE, E_REVIDE, agora);
            }
            default -> {}
        }
    }

    @Override
    protected void passo(ContextoDivino ctx, BlueII.Estado s, Jogador j, long agora, long real, boolean segurando) {
        // Guard and Disparo arming run only on ticks where segurando is false. Expiries, Recompor
        // and the Disparo floor run only when it is true.
        if (!segurando) {
            guardaPaciente(ctx, s, j, agora, real);
            disparoPronto(ctx, s, j, agora);
            return;
        }

        // a carga grátis sumiu sem o tiro do nó: cobra a saída
        if (j.meuSemCarga && !s.proximaSemCarga) saiuSemCarga(ctx, s, j, agora);

        // Diapasão fechou: prova com emendas bastantes e nenhum afobado.
        if (j.diapasaoAte > 0 && agora >= j.diapasaoAte) {
            // Proving needs at least demo.emendas emendas and zero afobados during the window; the
            // timer is then always cleared.
            if (j.diapEmendas >= ni(ctx, DIAPASAO, "demo.emendas") && j.diapAfobados == 0) provou(j, s, DIAPASAO, E_DIAPASAO, agora);
            else falhou(j, E_DIAPASAO);
            j.diapasaoAte = 0;
            tela(ctx, DIAPASAO, 2);
        }
        // Mente Clara e Agulha expiram no tempo e avisam na tela.
        if (j.menteAte > 0 && agora >= j.menteAte) { j.menteAte = 0; tela(ctx, MENTE, 2); }
        if (j.agulhaAte > 0 && agora >= j.agulhaAte) { j.agulhaAte = 0; tela(ctx, AGULHA, 2); }
        recompor(ctx, s, j, agora);
        // Disparo limpo falha quando a pureza cai abaixo do piso.
        if (vale(ctx, j, DISPARO) && s.pureza < ni(ctx, DISPARO, "demo.piso")) falhou(j, DISPARO);
    }

    /**
     * Guarda paciente: segurar a guarda adia a queda da pureza; soltar depois de uma guarda limpa e
     * longa o bastante deixa a prova valendo, e bater de perto logo após soltar, sem emenda, custa gotas.
     */
    private void guardaPaciente(ContextoDivino ctx, BlueII.Estado s, Jogador j, long agora, long real) {
        if (!vale(ctx, j, GUARDA)) { j.saiuEm = 0; j.guardaValeu = false; j.guardaLimpa = false; return; }
        if (j.apertou) {
            // A guard started with zero pureza can never be clean, so it never proves the node.
            j.guardaLimpa = s.pureza > 0;
            j.guardaPureza = s.pureza;
            j.guardaValeu = false;
            j.saiuEm = 0;
        }
        if (j.guarda) {
            // adia a próxima queda pela parte do tempo que não deve cair
            s.proximaQuedaMs += Math.round(real * (1.0 - Math.max(0, Math.min(1, n(ctx, GUARDA, "queda")))));
            if (s.pureza < j.guardaPureza) j.guardaLimpa = false; // perdeu pureza durante a guarda
            j.guardaPureza = Math.max(j.guardaPureza, s.pureza);
        }
        if (j.soltou) {
            j.saiuEm = agora;
            j.saiuBateu = false;
            // The guard proves only if pureza never fell while held and it lasted at least
            // demo.guardaS.
            j.guardaValeu = j.guardaLimpa && agora - j.guardaDesde >= ms(ctx, GUARDA, "demo.guardaS");
            j.guardaEmendas = 0;
        }
        if (j.saiuEm > 0) {
            // Inside the exit window nothing is charged yet. The hit-up-close check waits until
            // the window closes.
            if (agora - j.saiuEm <= ms(ctx, GUARDA, "saidaS")) return;
            // janela da saída passou: bateu de perto sem emendar depois de soltar, paga o custo
            if (j.saiuBateu && j.emendaEm < j.saiuEm) MUDAR.chamar(base, ctx, s, -Math.max(0, ni(ctx, GUARDA, "custoSaida")));
            j.saiuEm = 0;
        }
    }

    /**
     * Recompor: apertar dentro da janela depois de perder gotas devolve parte delas.
     */
    private void recompor(ContextoDivino ctx, BlueII.Estado s, Jogador j, long agora) {
        if (j.perdaGotas <= 0) return;
        // a janela vai da espera configurada até o ponto de tempo da base
        long tol = base.pontoMs(ctx, Integer.MAX_VALUE, ctx.pingMs());
        long em = j.perdaEm + ms(ctx, RECOMPOR, "esperaS");
        if (j.apertouEntre(em, em + tol) && vale(ctx, j, RECOMPOR)) {
            // Returns floor(lost * devolve), capped at maxGotas: 3 lost at 0.5 give 1, 1 lost
            // gives 0. In both cases the pending loss is cleared, but only a positive return
            // counts the event.
            int back = Math.min(ni(ctx, RECOMPOR, "maxGotas"), (int) Math.floor(j.perdaGotas * n(ctx, RECOMPOR, "devolve")));
            j.perdaGotas = 0;
            if (back > 0) {
                SOMAR.chamar(base, ctx, s, back);
                contar(s, E_RECOMPOR);
                tela(ctx, RECOMPOR, 3);
            }
        } else if (agora > em + tol + 100) j.perdaGotas = 0; // a janela passou
    }

    /** Arma ou desarma a carga grátis do Disparo conforme as condições do nó. */
    private void disparoPronto(ContextoDivino ctx, BlueII.Estado s, Jogador j, long agora) {
        // em azul pleno o Disparo não arma
        if (BlueII.azulPleno(s, agora)) { j.meuSemCarga = false; j.armadoEm = 0; return; }
        // Once armed, the tecnicaEm cooldown no longer disarms it; only rearmaEm and the other
        // conditions do.
        boolean pronto = vale(ctx, j, DISPARO) && s.kiAgitadoAte <= agora
                && s.pureza >= ni(ctx, DISPARO, "minimo")
                && (j.armadoEm > 0 || agora >= j.tecnicaEm) && agora >= j.rearmaEm;
        // The flag is only claimed when nobody set it, and only cleared when this node owns it.
        // The renewal fires 8000 ms after arming, 2 s before the 10000 ms requested.
        if (pronto && !s.proximaSemCarga) { s.proximaSemCarga = true; j.meuSemCarga = true; }
        else if (!pronto && j.meuSemCarga) { s.proximaSemCarga = false; j.meuSemCarga = false; j.armadoEm = 0; }
        // carga armada há tempo: renova o pedido ao engine antes de expirar
        else if (j.meuSemCarga && j.armadoEm > 0 && agora - j.armadoEm >= 8000L && Primitivas.semCargaPronta(ctx))
            Primitivas.SEM_CARGA.chamar(ctx, (long) ARMADO_MS);
    }

    /**
     * A carga grátis do Disparo foi perdida sem o tiro: se estava armada, cobra o custo e segura o
     * rearme pelo tempo configurado.
     */
    private void saiuSemCarga(ContextoDivino ctx, BlueII.Estado s, Jogador j, long agora) {
        // Read before the reset below, which clears armadoEm; only an armed charge costs gotas and
        // delays rearming.
        boolean estavaArmado = j.armadoEm > 0;
        j.meuSemCarga = false; j.armadoEm = 0;
        if (!estavaArmado) return;
        MUDAR.chamar(base, ctx, s, -Math.max(0, ni(ctx, DISPARO, "custo")));
        j.rearmaEm = agora + ms(ctx, DISPARO, "mesmaTecnicaS");
        j.saiuAte = agora + ms(ctx, DISPARO, "saiuS");
    }

    // Ganchos da carga grátis do engine

    @Override
    protected long semCargaMs(Jogador j, long duracao) {
        // com a carga deste nó pendente, a duração é a do Disparo
        return j.meuSemCarga && j.s != null && j.s.proximaSemCarga ? ARMADO_MS : duracao;
    }

    @Override
    protected void aoArmarSemCarga(Jogador j, long antes, boolean depois) {
        // marca quando a carga do nó ficou armada no engine
        if (antes <= 0) return;
        // armadoEm takes the current time only when this node owns the charge and the engine left
        // it armed; otherwise it goes back to 0.
        j.armadoEm = j.meuSemCarga && depois ? j.real().agoraMs() : 0;
    }

    // Ganchos por cima da base

    @PorCima
    public void aoEmenda(ContextoDivino ctx, BlueII.Estado s, GanchosII.Emenda e) {
        Jogador j = j(ctx);
        // Clearing elo before calling the base lets the node see whether this emenda fired event
        // 100, since only that event sets elo back to true.
        j.elo = false;
        base.aoEmenda(ctx, s, e);
        // Arm shots still pass through the base, but the node's Guarda and Agulha handling ignores
        // them.
        if (e == null || e.tiroDeBraco()) return;
        long agora = ctx.agoraMs();
        // sem elo a emenda não valeu
        if (!j.elo) j.ultimaFoiEmenda = false;
        // emenda falha e fora da janela derruba a Guarda
        if (!j.elo && e.noJanelaMs() > e.janelaMs()) j.guardaValeu = false;
        if (!aberto(AGULHA, j.agulhaAte, agora, ctx.emPvp())) return;
        // The armed Agulha is spent by the first emenda that is not an arm shot, whether it links
        // or not.
        j.agulhaAte = 0;
        if (j.elo) {
            // Agulha acertou a emenda: golpe forte no alvo à frente, escalando com as gotas
            double alcance = n(ctx, AGULHA, "alcance");
            ContextoDivino.AlvoVisto alvo = ctx.alvoNaFrente(alcance, 90.0);
            if (alvo == null) { tela(ctx, AGULHA, 2); return; }
            // In azul pleno the damage scales with the base's maximum gotas instead of the current
            // pureza.
            int gotas = BlueII.azulPleno(s, agora) ? base.max(ctx) : s.pureza;
            // Damage is min(teto, base + porGota * gotas); with 0.6, 0.12 and 5 gotas it is 1.2,
            // and a teto of 0.9 caps it from 3 gotas up (0.96 becomes 0.9).
            ctx.golpear(alvo.id(), Math.min(n(ctx, AGULHA, "teto"), n(ctx, AGULHA, "base") + n(ctx, AGULHA, "porGota") * gotas), TipoGolpe.FORTE, ID_AGULHA, alcance);
            tela(ctx, AGULHA, 3);
            return;
        }
        // Agulha errou a emenda: afobados extras, mais um se passou da janela
        for (int i = 0, n = Math.max(0, ni(ctx, AGULHA, "afobadosExtra")) + (e.noJanelaMs() > e.janelaMs() ? 1 : 0); i < n; i++)
            AFOBADO.chamar(base, ctx, s, agora);
        tela(ctx, AGULHA, 2);
    }

    @PorCima
    public void aoDefesaPerfeita(ContextoDivino ctx, BlueII.Estado s, TipoDefesa tipo, UUID alvo) {
        Jogador j = j(ctx);
        long agora = ctx.agoraMs();
        j.defesaEm = agora;
        base.aoDefesaPerfeita(ctx, s, tipo, alvo);
        if (alvo == null || !aberto(MENTE, j.menteAte, agora, ctx.emPvp())) return;
        long[] lido = s.ultimoTipo.get(alvo);
        // lido[0] holds the type and lido[1] its time; a read older than 3000 ms, or none, counts
        // as type 0. The type must stay within 0..31 for the shift to set a distinct bit.
        int t = lido != null && agora - lido[1] <= 3000 ? (int) lido[0] : 0;
        j.menteTipos |= 1 << t;
        // A contra vale contra o alvo defendido, pela janela configurada.
        s.contraAlvo = alvo;
        s.contraAte = agora + Math.max(100, (long) ctx.numero("graca.contraJanelaMs"));
        // A leitura sobe um degrau, até o máximo de degraus da graça.
        s.leituraDegrau = Math.min(Math.max(1, (int) Math.round(ctx.numero("graca.degraus"))), s.leituraDegrau + 1);
        // Counts distinct types defended while Mente is open; types 0, 2, 2 set bits 0b101, which
        // counts as 2.
        if (Integer.bitCount(j.menteTipos) >= ni(ctx, MENTE, "demo.tipos"))
            j.menteContraAte = s.contraAte;
    }

    @PorCima
    public void aoAcertar(ContextoDivino ctx, BlueII.Estado s, GolpeDivino g) {
        Jogador j = j(ctx);
        long agora = ctx.agoraMs();
        if (g == null) { base.aoAcertar(ctx, s, g); return; }
        // Hits flagged daMecanica only reach the base and the Agulha check. The Volta, Disparo and
        // Revide logic below skips them.
        if (g.daMecanica()) {
            base.aoAcertar(ctx, s, g);
            // Agulha acertou em azul pleno: estende o azul pleno e prova o nó
            if (g.habilidade() != null && g.habilidade().contains(ID_AGULHA) && BlueII.azulPleno(s, agora)) {
                s.azulPlenoAte += ms(ctx, AGULHA, "azulPlenoS");
                provou(j, s, AGULHA, E_AGULHA, agora);
            }
            return;
        }

        // Volta ao tom só conta o golpe que sai logo depois da emenda.
        if (agora - j.emendaEm > ms(ctx, VOLTA, "folgaS")) j.ultimaFoiEmenda = false;
        if (j.saiuEm > 0 && g.corpoACorpo()) j.saiuBateu = true;
        // Tiro de ki logo após perder a carga, ou com a carga grátis pendente, prova o Disparo.
        boolean sacouPronta = Primitivas.semCargaPronta(ctx);
        boolean saiuSemCarga = g.ki() && (agora <= j.saiuAte
                || s.proximaSemCarga && !sacouPronta);
        // Tiro com a carga deste nó: cobra o custo.
        boolean compraria = g.ki() && s.proximaSemCarga && !sacouPronta && j.meuSemCarga;
        // Estado da contra antes da base, para ver se este golpe a fechou.
        long contraAntes = s.contraAte; int leituraAntes = s.leituraDegrau;
        // Computed before the base runs: true only while the contra is still open and this hit
        // lands on the defended target.
        boolean revideIa = s.contraAte > agora && g.alvo() != null && g.alvo().equals(s.contraAlvo);
        base.aoAcertar(ctx, s, g);
        // Disparo limpo: um tiro de ki por intervalo devolve gotas.
        if (g.ki() && vale(ctx, j, DISPARO) && agora >= j.tecnicaEm) {
            // One ki shot per mesmaTecnicaS pays out; the same timer also gates arming in
            // disparoPronto.
            j.tecnicaEm = agora + ms(ctx, DISPARO, "mesmaTecnicaS");
            if (!sacouPronta) j.meuSemCarga = false;
            j.saiuAte = 0;
            // A shot with this node's charge pays custo and gets devolve back; with 3 and 1, the
            // net is 2 gotas.
            if (compraria) MUDAR.chamar(base, ctx, s, -Math.max(0, ni(ctx, DISPARO, "custo")));
            SOMAR.chamar(base, ctx, s, Math.max(0, ni(ctx, DISPARO, "devolve")));
            if (saiuSemCarga) {
                provou(j, s, DISPARO, E_DISPARO, agora);
                tela(ctx, DISPARO, 3);
            }
        }
        // Uma carga, um tiro: sem carga pendente e sem armar, o nó larga a carga.
        if (j.meuSemCarga && !s.proximaSemCarga && j.armadoEm == 0) j.meuSemCarga = false;

        // Revide: o golpe fechou a contra no alvo defendido sem perder leitura.
        boolean revideFechou = contraAntes > 0 && s.contraAte == 0 && revideIa && s.leituraDegrau >= leituraAntes;
        // The Revide strike also needs the read to reach golpeDegrau; a configured damage of zero
        // or less only shows the screen message.
        if (revideFechou && vale(ctx, j, REVIDE) && s.leituraDegrau >= ni(ctx, REVIDE, "golpeDegrau")) {
            double dano = n(ctx, REVIDE, "golpe");
            if (dano > 0) ctx.golpear(g.alvo(), dano, TipoGolpe.COMBO, ID_REVIDE);
            tela(ctx, REVIDE, 3);
        }
    }

    @PorCima
    public void aoApanhar(ContextoDivino ctx, BlueII.Estado s, GolpeDivino g) {
        Jogador j = j(ctx);
        long agora = ctx.agoraMs();
        // Guarda o estado antes da base tirar pureza e leitura.
        int pureza = s.pureza, leituraDegrau = s.leituraDegrau;
        base.aoApanhar(ctx, s, g);
        if (g != null && g.limpo()) {
            // Golpe forte limpo derruba a prova do Revide.
            if (g.forte()) falhou(j, E_REVIDE);
            // Mente Clara aberta: devolve a pureza e a leitura perdidas.
            if (aberto(MENTE, j.menteAte, agora, ctx.emPvp())) {
                // Taking the max restores what the base removed without undoing anything this hit
                // added; the early return also keeps the Recompor from recording a loss.
                s.pureza = Math.max(s.pureza, pureza);
                s.leituraDegrau = Math.max(s.leituraDegrau, leituraDegrau);
                if (pureza > 0) s.limpo = false;
                return;
            }
            // Gotas perdidas ficam à espera do Recompor.
            int perdeu = pureza - s.pureza;
            // Only the latest loss is kept; a new clean hit overwrites a pending one.
            if (perdeu > 0 && vale(ctx, j, RECOMPOR)) { j.perdaGotas = perdeu; j.perdaEm = agora; }
        }
    }

    @Override
    protected String habilidade(ContextoDivino ctx, BlueII.Estado s, Jogador j, String id, int nivel, long agora) {
        return switch (id) {
            case DIAPASAO -> {
                // Reopening Diapasão restarts its emenda and afobado counts.
                j.diapasaoAte = agora + ms(ctx, DIAPASAO, "duracaoS");
                j.diapEmendas = j.diapAfobados = 0;
                yield "";
            }
            // Mente Clara: paga gotas e abre a leitura pela duração configurada.
            case MENTE -> {
                // All refusals come before the cost, so a refused Mente spends nothing.
                if (s.kiAgitadoAte > agora) yield R_KI_AGITADO;
                if (BlueII.azulPleno(s, agora)) yield R_AZUL_PLENO;
                int custo = Math.max(0, ni(ctx, MENTE, "custo"));
                if (s.pureza < custo) yield R_SEM_GOTAS;
                MUDAR.chamar(base, ctx, s, -custo);
                j.menteAte = agora + ms(ctx, MENTE, "duracaoS");
                // Each activation starts a fresh set of defended types and clears a pending contra
                // proof.
                j.menteContraAte = j.menteTipos = 0;
                yield "";
            }
            case AGULHA -> {
                // arma a Agulha para a próxima emenda
                j.agulhaAte = agora + ms(ctx, AGULHA, "armadaS");
                yield "";
            }
            default -> "sem_mecanica";
        };
    }

    @Override
    protected void aoDesligar(Jogador j, String id) {
        switch (id) {
            case RECOMPOR -> j.perdaGotas = 0;
            case GUARDA -> { j.saiuEm = 0; j.guardaLimpa = j.guardaValeu = false; }
            case VOLTA -> j.voltaEm = 0;
            // The engine flag is cleared only when this node set it.
            case DISPARO -> { if (j.meuSemCarga && j.s != null) j.s.proximaSemCarga = false; j.meuSemCarga = false; j.armadoEm = 0; }
            default -> {}
        }
    }

    @Override
    protected void aoSair(ContextoDivino ctx, Jogador j, BlueII.Estado s) {
        if (j.meuSemCarga) s.proximaSemCarga = false; // só limpa a carga que este nó armou
    }
}
