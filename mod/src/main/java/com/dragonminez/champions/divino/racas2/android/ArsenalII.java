package com.dragonminez.champions.divino.racas2.android;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.DomEntrada;
import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.divino.ItemKit;
import com.dragonminez.champions.divino.MotivoFim;
import com.dragonminez.champions.divino.PainelDados;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.ResultadoDom;
import com.dragonminez.champions.divino.VisivelDados;
import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.divino.patamar2.MecanicaDivinaII;
import com.dragonminez.champions.divino.racas2.comum.Contagens;
import com.dragonminez.champions.divino.racas2.comum.CorrenteII;
import com.dragonminez.champions.divino.racas2.comum.MedidasII;
import com.dragonminez.champions.linhagem.TipoDefesa;
import com.dragonminez.champions.linhagem.TipoGolpe;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Mecânica do Arsenal (Androide) no Patamar 2: golpes corpo a corpo e defesas perfeitas enchem
 * cartuchos, o disparo de braço gasta um cartucho e trama a rajada, a rajada libera o canhão,
 * e a carga total descarrega todos os cartuchos nos alvos da mira. Os cartuchos sustentam o
 * campo estelar, que freia projéteis inimigos e atrasa a carga de quem usa técnica dentro dele.
 */
public final class ArsenalII implements MecanicaDivinaII<ArsenalII.Estado>, CorrenteII<ArsenalII.Estado>,
        MedidasII<ArsenalII.Estado> {

    public static final FormaII FORMA = FormaII.ARSENAL;
    public static final String GRACA = "campo_estelar";
    public static final String PRECO = "tiro_a_seco";
    public static final String PROEZA_A = "dez_tiros_limpos";
    public static final String PROEZA_B = "tres_cargas_atrasadas";
    public static final String PROEZA_C = "rajada_no_chefe";

    public static final String GOLPE_DISPARO = "disparo_de_braco";
    public static final String GOLPE_CANHAO = "canhao_de_pulso";
    public static final String PROPRIEDADE = "trama";
    public static final String ID_CARGA = "carga_total";
    /** Golpes exclusivos do arquétipo. */
    public static final List<String> GOLPES = List.of(GOLPE_DISPARO, GOLPE_CANHAO);

    public static final String R_PVP = "p2a_pvp";
    public static final String R_SEM_GANCHO = "p2a_sem_gancho";
    public static final String R_TRAVADO = "p2a_travado";
    public static final String R_SEM_CARTUCHO = "p2a_sem_cartucho";
    public static final String R_SEM_ALVO = "sem_alvo";

    // Índices do painel.
    public static final int P_TRAMADOS = 3;
    public static final int P_RAIO = 4;
    public static final int P_TRAVA_ATE = 5;
    public static final int P_FALTAM = 6;
    public static final int P_BITS = 7;
    /** Disparos seguidos (a cadeia da proeza A). */
    public static final int P_SEGUIDOS = 8;
    public static final int P_RAJADA_ATE = 9;
    // Índices do visor.
    public static final int V_TRAMADOS = 3;
    public static final int V_RAIO = 4;
    public static final int V_DEGRAU = 7;

    // Códigos de evento.
    public static final int EV_CARTUCHO = 100;
    public static final int EV_DISPARO = 101;
    public static final int EV_TRAMA = 102;
    public static final int EV_RAJADA = 103;
    public static final int EV_CANHAO = 104;
    public static final int EV_CARGA = 110;
    public static final int EV_ALVEJADO = 120;
    public static final int EV_ATRASO = 121;
    public static final int EV_SECO = 130;
    public static final int EV_SECO_FIM = 131;
    /** Proeza do arsenal (b = qual: 0=A, 1=B, 2=C). */
    public static final int EV_PROEZA = 140;

    // Origem do cartucho (c de EV_CARTUCHO).
    public static final int C_GOLPES = 0;
    public static final int C_DEFESA = 1;
    public static final int C_DEIXA = 2;

    public static final int PROEZA_A_TIROS = 10;
    public static final int PROEZA_B_CARGAS = 3;
    public static final long PROEZA_B_JANELA_MS = 30_000L;

    /** Chaves das proezas. */
    static final String PZ_TIROS = "proezas.tirosLimpos";
    static final String PZ_CARGAS = "proezas.cargasAtrasadas";
    static final String PZ_JANELA = "proezas.janelaS";

    /** Quanto o jogador tem de andar (blocos) para o campo ser pedido de novo. */
    static final double CAMPO_ANDOU = 0.5;
    /** Validade de cada pedido de freio do campo. */
    static final long CAMPO_PEDIDO_MS = 3_000L;
    /** Parado, o campo é renovado quando faltar menos que isto para vencer. */
    static final long CAMPO_RENOVAR_MS = 1_000L;

    // Chaves de configuração.
    static final String MAX = "recurso.max";
    static final String GOLPES_POR = "recurso.golpesPorCartucho";
    static final String DEFESA = "recurso.defesaPerfeita";
    static final String CORRENTE_S = "recurso.correnteS";
    /** Quanto dura a rajada pronta. */
    static final String RAJADA_S = "recurso.rajadaS";
    static final String D_MULT = "dom.mult";
    static final String D_VELOCIDADE = "dom.velocidade";
    static final String D_ALCANCE = "dom.alcance";
    /** Quantos tramados armam a rajada. */
    static final String D_RAJADA = "dom.rajadaTramados";
    /** Janela entre o último golpe corpo a corpo e o disparo que trama. */
    static final String D_TRAMA_MS = "dom.tramaJanelaMs";
    /** Multiplicador do canhão. */
    static final String D_CANHAO = "golpes.canhaoMult";
    static final String S_POR = "domSegurar.porCartucho";
    static final String S_RECARGA = "domSegurar.recargaS";
    static final String S_ALCANCE = "domSegurar.alcance";
    static final String S_LARGURA = "domSegurar.largura";
    static final String S_ALVOS = "domSegurar.alvos";
    static final String G_BASE = "graca.raioBase";
    static final String G_POR = "graca.raioPorCartucho";
    static final String G_MAX = "graca.raioMax";
    static final String G_FREIO = "graca.freioProjetil";
    static final String G_ATRASO = "graca.atrasoCargaS";
    static final String G_ALVEJADO = "graca.alvejadoS";
    static final String P_KI = "preco.kiPct";
    static final String P_TRAVA = "preco.travaS";
    static final String ALTO = "estadoAlto.cartuchos";
    static final String DEIXA_NIVEL = "deixa.nivel";
    static final String DEIXA_LAPIDADA = "deixa.lapidada";
    static final String DEIXA_PVP = "deixa.pvpFracao";

    private static final Map<String, DivinoConfig.Par> PADROES = padroes();

    private final PonteArsenal ponte;

    /**
     * Mutable per-player state. Every method here reads and writes its fields directly, with no
     * locking.
     */
    public static final class Estado {
        public final Contagens contagens = new Contagens();
        /** Lapidação limitada a [0, 3]. */
        public int degrau;
        /** Cartuchos carregados, em [0, max]. */
        public int cartuchos;
        /** Golpes corpo a corpo contados para o próximo cartucho. */
        public int golpesContados;
        /** Tramas acumuladas para a rajada. */
        public int tramados;
        /** Último elo de emenda visto. */
        public int ultimoElo;
        public int disparosSeguidos;
        /**
         * Half of Long.MIN_VALUE keeps "agora - ultimaEmendaMs" from overflowing while still being
         * larger than any window, so the first emenda or disparo always counts as outside the
         * corrente or trama window.
         */
        public long ultimaEmendaMs = -4_611_686_018_427_387_904L;
        /** Instante do último golpe corpo a corpo. */
        public long ultimoGolpeCorrenteMs = -4_611_686_018_427_387_904L;
        /** O canhão está liberado até {@code rajadaAte}. */
        public boolean rajadaPronta;
        public long rajadaAte;
        /** Trava do tiro a seco: até quando o disparo fica recusado. 0 = livre. */
        public long travadoAte;
        /** Canhão pedido, executado no próximo passo. */
        public UUID canhaoPedido;
        /** Último chefe acertado. */
        public UUID ultimoChefe;
        /**
         * Alvos que usaram técnica dentro do campo: até quando ficam alvejados e qual técnica
         * os marcou. No máximo 8; a poda vai do mais velho.
         */
        public final Map<UUID, Alvejado> alvejados = new LinkedHashMap<>();
        /** As cargas atrasadas recentes (timestampMs) para a proeza B. */
        public final Deque<Long> cargasAtrasadas = new ArrayDeque<>();
        /** Raio do campo pedido (-1 = desligado) e sua validade em ms. */
        double campoRaio = -1.0;
        long campoAte;
        /** Posição onde o campo foi pedido. */
        ContextoDivino.Posicao campoCentro;
    }

    /** Até quando o alvo fica alvejado e a técnica que o marcou. */
    public record Alvejado(long ate, String tecnica) {}

    /** Sem ponte de jogo. */
    public ArsenalII() { this(PonteArsenal.NADA); }

    /** Ponte nula vira {@link PonteArsenal#NADA}. */
    public ArsenalII(PonteArsenal ponte) { this.ponte = ponte == null ? PonteArsenal.NADA : ponte; }

    @Override public RacaDivina raca() { return FORMA.raca; }
    @Override public int esquemaPainel() { return 2; }
    @Override public Map<String, DivinoConfig.Par> numerosPadrao() { return PADROES; }
    @Override public List<String> proezas() { return List.of(PROEZA_A, PROEZA_B, PROEZA_C); }

    @Override
    public Estado novoEstado(ContextoDivino ctx) {
        Estado e = new Estado();
        // Lapidação outside [0, 3] is clamped to that range.
        e.degrau = Math.max(0, Math.min(3, ctx.lapidacao()));
        return e;
    }

    @Override
    public void aoTransformar(ContextoDivino ctx, Estado e) {
        e.degrau = Math.max(0, Math.min(3, ctx.lapidacao()));
        campo(ctx, e);
    }

    @Override
    public void aoPasso(ContextoDivino ctx, Estado e, long agoraMs) {
        long agora = ctx.agoraMs();
        // Only the other aoGolpeExclusivo overload sets canhaoPedido, and only for a chefe target.
        // The call passes chefe=true, and canhao then awards proeza C only when the target is also
        // ultimoChefe.
        if (e.canhaoPedido != null) { // Canhão pedido fora do passo: executa agora.
            UUID alvo = e.canhaoPedido; e.canhaoPedido = null;
            aoGolpeExclusivo(ctx, e, GOLPE_CANHAO, alvo, true);
        }
        // A trava do tiro a seco venceu.
        if (e.travadoAte > 0L && agora >= e.travadoAte) {
            e.travadoAte = 0L;
            ev(ctx, e, EV_SECO_FIM, 0, 0);
        }
        // A rajada venceu: o canhão some.
        if (e.rajadaPronta && agora >= e.rajadaAte) {
            e.rajadaPronta = false;
            e.tramados = 0;
        }
        // Sem emenda nem golpe corpo a corpo dentro da janela da corrente, a trama zera.
        long corrente = java.lang.Math.round(ctx.numero(CORRENTE_S) * 1000.0);
        // The chain stays alive from whichever came last, an emenda or a melee hit. Example:
        // default 2 s gives 2000 ms, so a melee hit at 10 000 keeps tramas until 12 000.
        long ultimoElo = java.lang.Math.max(e.ultimaEmendaMs, e.ultimoGolpeCorrenteMs);
        if (!e.rajadaPronta && e.tramados > 0 && agora - ultimoElo > corrente) e.tramados = 0;
        // Os alvejados que venceram somem.
        e.alvejados.values().removeIf(a -> a.ate() <= agora);
        // A proeza B só enxerga as cargas atrasadas dentro da janela.
        long janela = msDe(ctx, PZ_JANELA);
        // Drops entries older than the window, oldest first. The deque is in time order because
        // entries are only added at the end.
        while (!e.cargasAtrasadas.isEmpty() && agora - e.cargasAtrasadas.peekFirst() > janela) {
            e.cargasAtrasadas.pollFirst();
        }
        campo(ctx, e);
    }

    @Override
    public void aoAcertar(ContextoDivino ctx, Estado e, GolpeDivino golpe) {
        if (golpe == null || golpe.alvo() == null) return;
        long agora = ctx.agoraMs();
        // Runs before the daMecanica check, so a hit flagged as the mechanic's own still uses up
        // an alvejado mark and can count toward proeza B.
        atrasarCarga(ctx, e, golpe);
        if (golpe.chefe()) e.ultimoChefe = golpe.alvo();
        // Golpe da própria mecânica não enche cartucho nem dispara o canhão.
        if (golpe.daMecanica()) return;
        // Finalização com a rajada pronta dispara o canhão.
        if (golpe.tipo() == TipoGolpe.FINALIZACAO && e.rajadaPronta) {
            // The canhão fires before the melee check, so a melee finalização both fires the
            // canhão and still counts toward a cartucho.
            canhao(ctx, e, golpe.alvo(), golpe.chefe());
        }
        if (!golpe.corpoACorpo()) return; // Só golpe corpo a corpo conta.
        e.ultimoGolpeCorrenteMs = agora;
        // Cheio, o acúmulo zera em vez de guardar o excedente.
        int porCartucho = Math.max(1, (int) Math.round(ctx.numero(GOLPES_POR)));
        // When full, progress is thrown away, not banked. With defaults (4 hits per cartucho, max
        // 3), hits past the third cartucho never add up toward a fourth.
        if (e.cartuchos >= max(ctx)) { e.golpesContados = 0; return; }
        e.golpesContados++;
        if (e.golpesContados >= porCartucho) {
            e.golpesContados = 0;
            encher(ctx, e, 1, 0);
        }
    }

    @Override
    public void aoDefesaPerfeita(ContextoDivino ctx, Estado e, TipoDefesa tipo, UUID agressor) {
        // Quantos cartuchos a defesa perfeita vale.
        encher(ctx, e, Math.max(0, (int) Math.round(ctx.numero(DEFESA))), 1);
    }

    private void encher(ContextoDivino ctx, Estado e, int quantos, int por) {
        int antes = e.cartuchos;
        // A negative quantity is treated as 0. The event and the field update happen only when the
        // count really changed, so a full magazine emits nothing.
        e.cartuchos = Math.min(max(ctx), e.cartuchos + Math.max(0, quantos));
        if (e.cartuchos != antes) {
            ev(ctx, e, EV_CARTUCHO, e.cartuchos, por);
            campo(ctx, e); // O raio do campo depende dos cartuchos.
        }
    }

    @Override
    public void aoEmenda(ContextoDivino ctx, Estado e, GanchosII.Emenda emenda) {
        if (emenda == null) return;
        long agora = ctx.agoraMs();
        long corrente = java.lang.Math.round(ctx.numero(CORRENTE_S) * 1000.0);
        // While the rajada is ready the count is kept. Otherwise a non-increasing elo (a new
        // chain) or a gap over the window resets it. With the default 2 s, the window is 2000 ms.
        if (!e.rajadaPronta && (emenda.elo() <= e.ultimoElo || agora - e.ultimaEmendaMs > corrente)) {
            e.tramados = 0; // A corrente recomeçou ou passou da janela: recomeça.
        }
        e.ultimoElo = emenda.elo();
        e.ultimaEmendaMs = agora;
        // Só o tiro de braço emendado trama.
        if (emenda.tiroDeBraco()) tramar(ctx, e);
    }

    /**
     * Adds one trama and arms the rajada when the configured count is reached. Nothing changes
     * while the rajada is ready.
     */
    private void tramar(ContextoDivino ctx, Estado e) {
        if (e.rajadaPronta) return;
        int alvo = Math.max(1, (int) Math.round(ctx.numero(D_RAJADA)));
        // Capped at the target, so with the default of 3 the count never passes 3. The rajada
        // stays ready for at least 500 ms; with the default 5 s that is 5000 ms.
        e.tramados = Math.min(alvo, e.tramados + 1);
        ev(ctx, e, EV_TRAMA, e.tramados, 0);
        if (e.tramados >= alvo) {
            e.rajadaPronta = true;
            e.rajadaAte = ctx.agoraMs() + Math.max(500L, Math.round(ctx.numero(RAJADA_S) * 1000.0));
            ev(ctx, e, EV_RAJADA, 0, 0);
        }
    }

    /**
     * Spends the ready rajada on one target. The rajada and the tramas are cleared before the hit
     * is sent.
     */
    private void canhao(ContextoDivino ctx, Estado e, UUID alvo, boolean chefe) {
        e.rajadaPronta = false;
        e.tramados = 0;
        double canhao = ctx.numero(D_CANHAO);
        // A multiplier of 0 or less skips the hit, but the rajada is still spent and the event
        // still fires.
        if (canhao > 0.0) ctx.golpear(alvo, canhao, TipoGolpe.KI, GOLPE_CANHAO);
        ev(ctx, e, EV_CANHAO, chefe ? 1 : 0, 0);
        if (chefe) proeza(ctx, 2, PROEZA_C, alvo);
    }

    @Override
    public boolean domRespeitaRecarga(Estado e, DomEntrada.Acao acao) {
        // Só a carga total (segurar) respeita a recarga do Dom.
        return acao == DomEntrada.Acao.SEGURAR;
    }

    @Override
    public ResultadoDom aoUsarDom(ContextoDivino ctx, Estado e, DomEntrada.Acao acao, int passo) {
        long agora = ctx.agoraMs();
        // SEGURAR skips the "dom" PvP check and the trava. cargaTotal applies its own kit level,
        // "domSegurar" PvP and cartucho checks.
        if (acao == DomEntrada.Acao.SEGURAR) return cargaTotal(ctx, e);
        if (!pvpAtivo(ctx, "dom")) return ResultadoDom.recusado(R_PVP);
        // The trava is checked before the cartucho count, so a second tiro a seco can't happen
        // while the first one's trava runs. The cartucho check comes before the PROJETIL gancho
        // check, so a dry shot is taken even without that gancho.
        if (e.travadoAte > agora) return ResultadoDom.recusado(R_TRAVADO);
        if (e.cartuchos <= 0) return tiroASeco(ctx, e, agora); // Sem cartucho: o preço.
        if (!ctx.tem(ContextoDivino.Gancho.PROJETIL)) return ResultadoDom.recusado(R_SEM_GANCHO);
        ContextoDivino.AlvoVisto alvo = ctx.tem(ContextoDivino.Gancho.MIRA)
                ? ctx.alvoNaFrente(Math.max(1.0, ctx.numero(D_ALCANCE)), 20.0) : null;
        if (alvo == null) return ResultadoDom.recusado(R_SEM_ALVO);
        String resultado = ctx.lancarProjetil(new GanchosII.ProjetilPedido(alvo.id(),
                Math.max(0.0, ctx.numero(D_MULT)), ctx.numero(D_VELOCIDADE), 0.0, 0L, false, "disparo_de_braco", "disparo_de_braco"));
        // An empty string means the projectile was accepted. Any other reply, null included,
        // leaves the cartuchos untouched and refuses: "sem_gancho" maps to R_SEM_GANCHO, anything
        // else to R_SEM_ALVO.
        if (resultado != null && resultado.isEmpty()) {
            e.cartuchos--;
            // Sem o gancho de emenda, o disparo logo após um golpe corpo a corpo trama.
            boolean trama = !ctx.tem(ContextoDivino.Gancho.EMENDA)
                    && agora - e.ultimoGolpeCorrenteMs <= java.lang.Math.round(ctx.numero(D_TRAMA_MS));
            if (trama) tramar(ctx, e);
            ev(ctx, e, EV_DISPARO, e.cartuchos, trama ? 1 : 0);
            // Proeza A: disparos seguidos sem tiro a seco.
            if (++e.disparosSeguidos >= vezesDe(ctx, PZ_TIROS)) {
                e.disparosSeguidos = 0;
                proeza(ctx, 0, PROEZA_A, alvo.id());
            }
            campo(ctx, e);
            return ResultadoDom.usado(0L);
        }
        return ResultadoDom.recusado("sem_gancho".equals(resultado) ? R_SEM_GANCHO : R_SEM_ALVO);
    }

    /** O tiro a seco: disparar sem cartucho gasta Ki e trava o disparo. */
    private ResultadoDom tiroASeco(ContextoDivino ctx, Estado e, long agora) {
        // Sem a peça do preço, sem cartucho só recusa.
        if (!ativa(ctx, ItemKit.PRECO, "preco")) return ResultadoDom.recusado(R_SEM_CARTUCHO);
        e.disparosSeguidos = 0; // A cadeia da proeza A quebra.
        double ki = ctx.numero(P_KI);
        // The config is a percentage: the default 8 spends 0.08 of Ki. The Ki is spent only when
        // the EFEITOS gancho exists, but the trava applies either way.
        if (ki > 0.0 && ctx.tem(ContextoDivino.Gancho.EFEITOS)) ctx.gastarKi(ki / 100.0);
        long trava = Math.max(0L, Math.round(ctx.numero(P_TRAVA) * 1000.0));
        if (trava > 0L) e.travadoAte = agora + trava;
        ev(ctx, e, EV_SECO, (int) trava, 0);
        ponte.preco(ctx, PRECO);
        return ResultadoDom.usado(0L); // O tiro seco não entra em recarga por Dom.
    }

    /** A carga total: todos os cartuchos viram golpe de Ki nos alvos da mira. */
    private ResultadoDom cargaTotal(ContextoDivino ctx, Estado e) {
        if (ctx.nivelKit() < 2) return ResultadoDom.recusado("maestria");
        if (!pvpAtivo(ctx, "domSegurar")) return ResultadoDom.recusado(R_PVP);
        if (e.cartuchos <= 0) return ResultadoDom.recusado(R_SEM_CARTUCHO);
        double alcance = Math.max(1.0, ctx.numero(S_ALCANCE));
        List<ContextoDivino.AlvoVisto> mira = ctx.tem(ContextoDivino.Gancho.MIRA)
                ? ctx.alvosNaMira(alcance, Math.max(0.5, ctx.numero(S_LARGURA)), Math.max(1, (int) Math.round(ctx.numero(S_ALVOS)))) : List.of();
        if (mira.isEmpty()) return ResultadoDom.recusado(R_SEM_ALVO);
        int gastos = e.cartuchos;
        // Every target gets the same multiplier. Example: 0.4 × 3 cartuchos = 1.2 each.
        double mult = Math.max(0.0, ctx.numero(S_POR)) * gastos;
        // Tenta golpear em lote; se o lote não for aceito, golpeia alvo por alvo.
        List<ContextoDivino.AlvoGolpe> lote = new ArrayList<>();
        for (ContextoDivino.AlvoVisto alvo : mira) lote.add(new ContextoDivino.AlvoGolpe(alvo.id(), mult));
        int hits = 0;
        // An accepted batch counts every target as hit. The fallback counts only the targets for
        // which golpear returns true.
        if (ctx.golpearLote(lote, TipoGolpe.KI, ID_CARGA, alcance)) hits = lote.size();
        else for (ContextoDivino.AlvoGolpe hit : lote) {
            if (ctx.golpear(hit.alvo(), hit.mult(), TipoGolpe.KI, ID_CARGA, alcance)) hits++;
        }
        // All cartuchos are spent even when no target was hit.
        e.cartuchos = 0;
        ev(ctx, e, EV_CARGA, gastos, hits);
        campo(ctx, e);
        return ResultadoDom.usado(Math.round(ctx.numero(S_RECARGA) * 1000.0));
    }

    /** O raio do campo agora (0 sem a peça da graça ativa). */
    public double raioCampo(ContextoDivino ctx, Estado e) {
        if (!ativa(ctx, ItemKit.GRACA, "graca")) return 0.0;
        // Defaults: 3 + 1 × cartuchos, capped at 6. That gives 3 with no cartuchos and 6 at the
        // default max of 3. With the graça item active, the field exists even at zero cartuchos.
        return Math.max(0.0, Math.min(ctx.numero(G_MAX), ctx.numero(G_BASE) + ctx.numero(G_POR) * e.cartuchos));
    }

    /** Arma, renova ou desliga o freio dos projéteis inimigos em volta do jogador. */
    private void campo(ContextoDivino ctx, Estado e) {
        if (!ctx.tem(ContextoDivino.Gancho.PROJETIL_INIMIGO)) return;
        long agora = ctx.agoraMs();
        double raio = raioCampo(ctx, e);
        ContextoDivino.Posicao aqui = ctx.posicao();
        if (raio <= 0.0) {
            if (e.campoRaio > 0.0) { // Sem raio: solta os projéteis e desarma.
                // Radius 1.0 with brake 0 and duration 0 releases the projectiles held by the
                // earlier request.
                ctx.frearProjeteisInimigos(null, 1.0, 0.0, 0L);
                e.campoRaio = -1.0;
                e.campoAte = 0L;
            }
            return;
        }
        // Squared distances avoid a square root. 0.5 blocks means a threshold of 0.25. An unknown
        // position never counts as moving.
        boolean andou = aqui != null && (e.campoCentro == null || e.campoCentro.distancia2(aqui) >= CAMPO_ANDOU * CAMPO_ANDOU);
        // Mesmo raio, sem andar e longe de vencer: nada a pedir.
        if (raio == e.campoRaio && !andou && e.campoAte - agora > CAMPO_RENOVAR_MS) return;
        String pedido = ctx.frearProjeteisInimigos(null, raio,
                Math.max(0.0, ctx.numero(G_FREIO)), CAMPO_PEDIDO_MS);
        // A refused request leaves campoRaio, campoAte and campoCentro as they were, so the next
        // call tries again.
        if (pedido.isEmpty()) { // Aceito.
            e.campoRaio = raio;
            e.campoAte = agora + CAMPO_PEDIDO_MS;
            e.campoCentro = aqui;
        }
    }

    /** O alvo que usa técnica dentro do campo fica alvejado. */
    @Override
    public void aoTecnicaDoAlvo(ContextoDivino ctx, Estado e, GanchosII.TecnicaUsada tecnica) {
        if (tecnica == null || tecnica.alvo() == null) return;
        if (tecnica.categoria() != GanchosII.Categoria.TECNICA) return;
        if (e.campoRaio <= 0.0) return; // Sem campo, ninguém é alvejado.
        ContextoDivino.Posicao aqui = ctx.posicao();
        ContextoDivino.Posicao alvo = ctx.posicaoDe(tecnica.alvo());
        if (aqui == null || alvo == null) return;
        if (alvo.distancia2(aqui) > e.campoRaio * e.campoRaio) return; // Só quem está no campo.
        // Remove antes de pôr para o alvo ir ao fim da ordem de inserção.
        e.alvejados.remove(tecnica.alvo());
        e.alvejados.put(tecnica.alvo(), new Alvejado(ctx.agoraMs()
                + Math.max(100L, Math.round(ctx.numero(G_ALVEJADO) * 1000.0)),
                tecnica.id() == null ? "" : tecnica.id()));
        while (e.alvejados.size() > 8) { // A poda vai do mais velho.
            Iterator<UUID> velho = e.alvejados.keySet().iterator();
            velho.next();
            velho.remove();
        }
        ev(ctx, e, EV_ALVEJADO, 1, 0);
        ponte.graca(ctx, GRACA, tecnica.alvo());
    }

    @Override
    public void aoCargaDoAlvo(ContextoDivino ctx, Estado e, GanchosII.TecnicaUsada carga) {
        // The carga goes through the same path, so only a carga whose categoria is TECNICA marks
        // the target.
        aoTecnicaDoAlvo(ctx, e, carga);
    }

    /** Acertar um alvo alvejado atrasa a carga dele (chefes não) e conta para a proeza B. */
    private void atrasarCarga(ContextoDivino ctx, Estado e, GolpeDivino golpe) {
        Alvejado alvejado = e.alvejados.get(golpe.alvo());
        long agora = ctx.agoraMs();
        if (alvejado == null || alvejado.ate() <= agora) return; // Não estava alvejado.
        // The mark is used up on the first hit inside its time, chefe or not, so each técnica
        // inside the field can delay at most one carga.
        e.alvejados.remove(golpe.alvo());
        if (golpe.chefe()) return;
        long ms = Math.max(0L, Math.round(ctx.numero(G_ATRASO) * 1000.0));
        // A zero delay is treated like a missing gancho. It still counts toward proeza B, but the
        // event gets c=0, so no "carga_atrasada" medida is added.
        String pedido = ms > 0L ? ctx.atrasarCargaAlvo(golpe.alvo(), ms) : "sem_gancho";
        ev(ctx, e, EV_ATRASO, (int) ms, pedido.isEmpty() ? 1 : 0);
        // Any other refusal stops here, so a delay the game refused never counts toward proeza B.
        if (!pedido.isEmpty() && !"sem_gancho".equals(pedido)) return;
        // Aceito ou sem gancho: a carga conta para a proeza B.
        e.cargasAtrasadas.addLast(agora);
        while (!e.cargasAtrasadas.isEmpty() && agora - e.cargasAtrasadas.peekFirst() > msDe(ctx, PZ_JANELA)) {
            e.cargasAtrasadas.pollFirst();
        }
        // The deque is cleared on award, so with defaults (3 within 30 s) each award needs three
        // new delays.
        if (e.cargasAtrasadas.size() >= vezesDe(ctx, PZ_CARGAS)) {
            e.cargasAtrasadas.clear();
            proeza(ctx, 1, PROEZA_B, golpe.alvo());
        }
    }

    /**
     * Only this archetype's two golpes can be unlocked. The disparo is blocked while the dry-shot
     * trava runs.
     */
    public boolean golpeLiberado(ContextoDivino ctx, Estado e, String canonico) {
        if (canonico == null) return false;
        String golpe = canonico.toLowerCase(Locale.ROOT);
        // The time is checked here too, because the rajada is only cleared on the next step.
        if (GOLPE_CANHAO.equals(golpe)) return e.rajadaPronta && ctx.agoraMs() < e.rajadaAte;
        if (GOLPE_DISPARO.equals(golpe)) return e.travadoAte <= ctx.agoraMs();
        return false; // Golpe de outro arquétipo.
    }

    public boolean propriedadeAtiva(ContextoDivino ctx, Estado e) {
        // A trava do tiro a seco desliga a propriedade.
        return e.travadoAte <= ctx.agoraMs();
    }

    public void aoGolpeExclusivo(ContextoDivino ctx, Estado e, String canonico, UUID alvo, boolean chefe) {
        // Needs a chefe target. The proeza C flag is true only when the target is also the last
        // chefe hit.
        if (!GOLPE_CANHAO.equals(canonico) || !e.rajadaPronta) return;
        if (alvo == null) return;
        if (!chefe) return;
        canhao(ctx, e, alvo, alvo.equals(e.ultimoChefe));
    }

    @Override public List<String> golpesExclusivos() { return GOLPES; }
    @Override public String propriedade() { return PROPRIEDADE; }
    @Override
    public void aoGolpeExclusivo(Estado e, String canonico, UUID alvo, boolean chefe, double mult, long resto) {
        if (e == null || !GOLPE_CANHAO.equals(canonico) || !chefe || alvo == null) return;
        // Só registra o pedido: o canhão é executado no próximo passo.
        e.canhaoPedido = alvo;
    }

    /**
     * At least 1, so a zero or negative config still allows one cartucho.
     */
    public int max(ContextoDivino ctx) { return Math.max(1, (int) Math.round(ctx.numero(MAX))); }

    @Override public List<String> valores() {
        return VALORES;
    }
    @Override public List<String> eventos() {
        return EVENTOS;
    }

    @Override
    public double valor(Estado e, String id) {
        if (e == null || id == null) return Double.NaN;
        return switch (id) {
            case "cartuchos" -> e.cartuchos;
            case "tramados" -> e.tramados;
            case "disparos_seguidos" -> e.disparosSeguidos;
            case "raio_campo" -> Math.max(0.0, e.campoRaio); // -1 é só a marca de "desligado".
            default -> Double.NaN;
        };
    }

    @Override
    public Contagens contagens(Estado e) {
        return e == null ? null : e.contagens;
    }

    /** Nomes dos valores e das medidas contadas. */
    public static final List<String> VALORES = List.of("cartuchos", "tramados", "disparos_seguidos", "raio_campo");
    public static final List<String> EVENTOS = List.of("cartucho", "disparo", "disparo_tramado", "trama", "rajada",
            "canhao", "canhao_chefe", "carga_total", "alvejado", "carga_atrasada", "tiro_a_seco", "trava_fim");

    /** Medidas contadas por evento; {@code b} e {@code c} são os argumentos do evento. */
    public static List<String> medidas(int evento, int b, int c) {
        return switch (evento) {
            case EV_CARTUCHO -> List.of("cartucho");
            case EV_DISPARO -> c == 1 ? List.of("disparo", "disparo_tramado") : List.of("disparo");
            case EV_TRAMA -> List.of("trama");
            case EV_RAJADA -> List.of("rajada");
            case EV_CANHAO -> b == 1 ? List.of("canhao", "canhao_chefe") : List.of("canhao");
            case EV_CARGA -> List.of("carga_total");
            case EV_ALVEJADO -> List.of("alvejado");
            case EV_ATRASO -> c == 1 ? List.of("carga_atrasada") : List.of(); // Só conta o atraso aceito.
            case EV_SECO -> List.of("tiro_a_seco");
            case EV_SECO_FIM -> List.of("trava_fim");
            default -> List.of();
        };
    }

    // Leitura de tempos e contagens configurados.
    private static long msDe(ContextoDivino ctx, String id) {
        return java.lang.Math.round(ctx.numero(id) * 1000.0);
    }

    /**
     * Floored at 1, so a zero or negative count still needs one event per award.
     */
    private static int vezesDe(ContextoDivino ctx, String id) {
        return java.lang.Math.max(1, (int) java.lang.Math.round(ctx.numero(id)));
    }

    /**
     * Medidas are counted before the event is sent. With a null state, only the event goes out.
     */
    private static void ev(ContextoDivino ctx, Estado e, int id, int b, int c) {
        if (e != null) {
            for (String medida : medidas(id, b, c)) e.contagens.somar(medida);
        }
        ctx.evento(id, b, c);
    }

    @Override
    public int recursoII(Estado e) {
        return e == null ? 0 : e.cartuchos;
    }

    @Override
    public boolean estadoAlto(ContextoDivino ctx, Estado e) {
        // Compares the int count against the raw configured number, so a fractional ALTO such as
        // 2.5 is reached at 3.
        return e != null && e.cartuchos >= ctx.numero(ALTO);
    }

    @Override
    public void painel(ContextoDivino ctx, Estado e, PainelDados painel) {
        long agora = ctx.agoraMs();
        int por = Math.max(1, (int) Math.round(ctx.numero(GOLPES_POR)));
        double raio = Math.max(0.0, e.campoRaio);
        painel.valor(0, e.cartuchos)
                .valor(1, max(ctx))
                .valor(2, e.degrau)
                .valor(P_TRAMADOS, e.tramados)
                .valor(P_RAIO, (int) Math.round(raio * 10.0)) // em décimos
                .prazo(P_TRAVA_ATE, e.travadoAte > agora ? e.travadoAte : 0L)
                .valor(P_FALTAM, e.cartuchos >= max(ctx) ? 0 : por - e.golpesContados)
                .bandeiras(P_BITS, e.rajadaPronta, raio > 0.0, !e.alvejados.isEmpty(),
                        e.cartuchos > 0 && ctx.nivelKit() >= 2)
                .valor(P_SEGUIDOS, e.disparosSeguidos)
                .prazo(P_RAJADA_ATE, e.rajadaPronta ? e.rajadaAte : 0L);
    }

    @Override
    public void visivel(ContextoDivino ctx, Estado e, VisivelDados visivel) {
        long agora = ctx.agoraMs();
        visivel.valor(0, e.cartuchos)
                .valor(1, max(ctx))
                .bandeiras(2, estadoAlto(ctx, e), e.rajadaPronta, e.travadoAte > agora)
                .valor(V_TRAMADOS, e.tramados)
                .valor(V_RAIO, (int) Math.round(Math.max(0.0, e.campoRaio) * 10.0)) // em décimos
                .valor(V_DEGRAU, e.degrau);
    }

    @Override
    public boolean precoAtivo(ContextoDivino ctx, Estado e) {
        // A trava do tiro a seco é o preço ativo.
        return e != null && e.travadoAte > ctx.agoraMs();
    }

    @Override
    public long precoRestanteMs(ContextoDivino ctx, Estado e) {
        return e == null ? 0L : Math.max(0L, e.travadoAte - ctx.agoraMs());
    }

    @Override
    public void aoGuardar(ContextoDivino ctx, Estado e, double fracao) {
        // Perde a fração dos cartuchos, arredondando para baixo.
        double f = Math.max(0.0, Math.min(1.0, Double.isFinite(fracao) ? fracao : 0.0));
        // Rounds down. Example: 3 cartuchos with f=0.5 gives floor(1.5) = 1. A NaN or infinite
        // fraction counts as 0 and keeps everything.
        e.cartuchos = (int) Math.floor(e.cartuchos * (1.0 - f));
        desligarCampo(ctx, e);
        esquecerLuta(e);
    }

    @Override
    public boolean aoRestaurar(ContextoDivino ctx, Estado e, long hpMax) {
        e.degrau = Math.max(0, Math.min(3, ctx.lapidacao()));
        // Keeps the count within a max that may have shrunk in config since the state was saved.
        e.cartuchos = Math.min(max(ctx), e.cartuchos);
        esquecerLuta(e);
        e.campoRaio = -1.0; // Força um novo pedido do campo.
        e.campoAte = 0L;
        campo(ctx, e);
        return true;
    }

    @Override
    public void aoPerderGuardado(ContextoDivino ctx, Estado e) {
        e.cartuchos = 0;
        // Unlike aoGuardar, this also clears the trava and the proeza A chain.
        e.travadoAte = 0L;
        e.disparosSeguidos = 0;
        esquecerLuta(e);
    }

    /** Zera o estado da luta: trama, rajada, golpes contados e alvejados. */
    private static void esquecerLuta(Estado e) {
        e.tramados = 0;
        e.rajadaPronta = false;
        e.golpesContados = 0;
        e.alvejados.clear();
    }

    private void desligarCampo(ContextoDivino ctx, Estado e) {
        if (e.campoRaio > 0.0 && ctx.tem(ContextoDivino.Gancho.PROJETIL_INIMIGO)) {
            ctx.frearProjeteisInimigos(null, 1.0, 0.0, 0L); // solta os projéteis freados
        }
        e.campoRaio = -1.0;
        e.campoAte = 0L;
        e.campoCentro = null;
    }

    @Override
    public void aplicarBonusDeixa(ContextoDivino ctx, Estado e, boolean lapidada, boolean pvp) {
        double bonus = ctx.numero(lapidada ? DEIXA_LAPIDADA : DEIXA_NIVEL);
        if (bonus <= 0.0) return;
        // The PvP share is rounded down but is at least 1. Example: 2 × 0.5 = 1, and 1 × 0.5 = 0.5
        // rounds to 0, which becomes 1.
        if (pvp) bonus = Math.max(1.0, Math.floor(bonus * ctx.numero(DEIXA_PVP)));
        // A deixa sobe até o teto do estado alto e para.
        int cap = Math.min(max(ctx), (int) Math.round(ctx.numero(ALTO)));
        if (e.cartuchos >= cap) return; // já está no teto ou acima — não reduz, só não sobe mais
        int antes = e.cartuchos;
        // A fractional bonus is truncated: 1.7 adds 1.
        e.cartuchos = Math.min(cap, e.cartuchos + (int) bonus);
        if (e.cartuchos != antes) {
            ev(ctx, e, EV_CARTUCHO, e.cartuchos, 2); // origem = a deixa
            campo(ctx, e); // o campo cresce com o cartucho, como nos outros pontos
        }
    }

    @Override
    public void aoDestransformar(ContextoDivino ctx, Estado e, MotivoFim motivo) {
        desligarCampo(ctx, e);
    }

    private void proeza(ContextoDivino ctx, int indice, String id, UUID alvo) {
        ctx.evento(EV_PROEZA, indice, 0);
        ponte.proeza(ctx, id, alvo);
    }

    /** Em PvP, o grupo só vale se {@code <raiz>.pvpAtivo} for maior que zero. */
    static boolean pvpAtivo(ContextoDivino ctx, String raiz) {
        return !ctx.emPvp() || ctx.numero(raiz + ".pvpAtivo", true) > 0.0;
    }

    /** A peça do kit está presente e o grupo está ativo no PvP. */
    static boolean ativa(ContextoDivino ctx, ItemKit kit, String grupo) {
        return ctx.item(kit) && pvpAtivo(ctx, grupo);
    }

    private static Map<String, DivinoConfig.Par> padroes() {
        Map<String, DivinoConfig.Par> m = new LinkedHashMap<>();
        m.put(MAX, new DivinoConfig.Par(3, 3));
        m.put(GOLPES_POR, new DivinoConfig.Par(4, 4));
        m.put(DEFESA, new DivinoConfig.Par(1, 1));
        m.put(CORRENTE_S, new DivinoConfig.Par(2, 2));
        m.put(RAJADA_S, new DivinoConfig.Par(5, 5));
        m.put(D_MULT, new DivinoConfig.Par(0.5, 0.3));
        m.put(D_VELOCIDADE, new DivinoConfig.Par(40, 40));
        m.put(D_ALCANCE, new DivinoConfig.Par(24, 24));
        m.put(D_RAJADA, new DivinoConfig.Par(3, 3));
        m.put(D_TRAMA_MS, new DivinoConfig.Par(600, 600));
        m.put(D_CANHAO, new DivinoConfig.Par(1.0, 0.5));
        m.put(S_POR, new DivinoConfig.Par(0.4, 0.4));
        m.put(S_RECARGA, new DivinoConfig.Par(12, 12));
        m.put(S_ALCANCE, new DivinoConfig.Par(24, 24));
        m.put(S_LARGURA, new DivinoConfig.Par(2, 2));
        m.put(S_ALVOS, new DivinoConfig.Par(6, 6));
        m.put(G_BASE, new DivinoConfig.Par(3, 3));
        m.put(G_POR, new DivinoConfig.Par(1, 1));
        m.put(G_MAX, new DivinoConfig.Par(6, 6));
        m.put(G_FREIO, new DivinoConfig.Par(0.25, 0.1));
        m.put(G_ATRASO, new DivinoConfig.Par(0.3, 0.2));
        m.put(G_ALVEJADO, new DivinoConfig.Par(3, 3));
        m.put(P_KI, new DivinoConfig.Par(8, 8));
        m.put(P_TRAVA, new DivinoConfig.Par(3, 3));
        m.put(ALTO, new DivinoConfig.Par(3, 3));
        m.put(DEIXA_NIVEL, new DivinoConfig.Par(1, 1));
        m.put(DEIXA_LAPIDADA, new DivinoConfig.Par(2, 2));
        m.put(DEIXA_PVP, new DivinoConfig.Par(0.5, 0.5));
        // Chave pvpAtivo por grupo.
        for (String grupo : new String[]{"dom", "domSegurar", "graca", "preco"}) {
            m.put(grupo + ".pvpAtivo", new DivinoConfig.Par(1, 1));
        }
        // Proezas: contagens e janela (em segundos).
        m.put(PZ_TIROS, new DivinoConfig.Par(PROEZA_A_TIROS, PROEZA_A_TIROS));
        m.put(PZ_CARGAS, new DivinoConfig.Par(PROEZA_B_CARGAS, PROEZA_B_CARGAS));
        // Stored in seconds: 30 000 ms becomes 30. msDe turns it back into 30 000 ms.
        m.put(PZ_JANELA, new DivinoConfig.Par(PROEZA_B_JANELA_MS / 1000.0, PROEZA_B_JANELA_MS / 1000.0));
        // Map.copyOf gives an unmodifiable map whose iteration order is unspecified, so the
        // insertion order above is not kept.
        return Map.copyOf(m);
    }
}
