/*
 * Adds eight switchable nodes on top of the ArteVivaII feint mechanic, each keyed by a string id
 * and tuned by a table of two-value pairs. Each player gets a Jogador holding the node state,
 * which the clock (passo), the inherited turn events (aoEvento), the skills (habilidade) and the
 * @PorCima overrides of the base hooks read and write. Skills and feints set tipoNovo before
 * calling base.aoFinta and reset it after; event 100 with a == 1 copies it into tipo, and the next
 * catch (pegou) branches on tipo and then resets it to NORMAL. Hooks that run base logic for one
 * target wrap the call in comVendido, so a target sold by the isca counts as the state's vendido
 * only for that call.
 */
package com.dragonminez.champions.divino.arvore.racas.human;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.divino.LadoGolpe;
import com.dragonminez.champions.divino.PedidosDano;
import com.dragonminez.champions.divino.arvore.racas.comum1a5.JogadorNos;
import com.dragonminez.champions.divino.arvore.racas.comum1a5.MecanicaNos;
import com.dragonminez.champions.divino.arvore.racas.comum1a5.PorCima;
import com.dragonminez.champions.divino.arvore.racas.comum1a5.Primitivas;
import com.dragonminez.champions.divino.arvore.racas.comum1a5.Privado;
import com.dragonminez.champions.divino.arvore.racas.comum1a5.Sobreposto;
import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.divino.racas2.comum.CorrenteII;
import com.dragonminez.champions.divino.racas2.comum.PonteII;
import com.dragonminez.champions.divino.racas2.human.ArteVivaII;
import com.dragonminez.champions.divino.racas2.human.PonteArteViva;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * A árvore "Mestre da Arte Viva", montada sobre {@link ArteVivaII} com a
 * {@link PonteArteViva} real sobreposta. Os nós mudam o tipo da finta
 * ({@code tipo}) e trocam o vendido por alvo quando a isca está valendo.
 */
public final class ArteVivaNos extends MecanicaNos<ArteVivaII.Estado, ArteVivaII, ArteVivaNos.Jogador> {

    /**
     * Node ids: the keys of tabela() and the ids passed to vale, n, ni and ms.
     */
    public static final String ERRO = "erro_de_proposito";
    public static final String SAIDA = "finta_de_saida";
    public static final String KAME = "kamehameha_de_mentira";
    public static final String ISCA = "isca_para_todos";
    public static final String MUSCULO = "musculo_do_mestre";
    public static final String MAO = "mao_escondida";
    public static final String RAPOSA = "raposa_velha";
    public static final String GIGANTES = "contra_os_gigantes";

    /** Pega na finta do erro de propósito. */
    public static final String E_ERRO = "erro_pega";
    /** Finta de saída gastou o manjado. */
    public static final String E_SAIDA = "finta_de_saida_ok";
    /** Fim de turno com a vítima do Kame de Mentira ainda vendida. */
    public static final String E_KAME = "kame_mentira_contra";
    /** A isca vendeu outro alvo além do primeiro. */
    public static final String E_ISCA = "isca_grupo";
    /** Ardil recuperado na volta do músculo. */
    public static final String E_MUSCULO = "musculo_ok";
    /** A mão escondida acertou um alvo vendido. */
    public static final String E_MAO = "mao_escondida_ok";
    /** Pega com a raposa velha ligada. */
    public static final String E_RAPOSA = "pega_seguida";

    /**
     * Refusal codes that habilidade returns when KAME or MUSCULO cannot start.
     */
    static final String R_SEM_ARDIL = "na_sem_ardil";
    static final String R_MANJADO = "na_manjado";
    static final String R_MUSCULO = "na_musculo";

    /** Método privado {@code pega} de {@link ArteVivaII}. */
    static final Privado PEGA = Privado.metodo(ArteVivaII.class, "pega",
            ContextoDivino.class, ArteVivaII.Estado.class, UUID.class, int.class);

    /**
     * Feint kinds: tipoNovo is set before base.aoFinta, tipo is fixed by event 100, and pegou
     * branches on tipo.
     */
    private static final int NORMAL = 0, DO_ERRO = 1, DE_SAIDA = 2, DE_MENTIRA = 3;

    /** Janela em que o golpe forte ainda vale para o mesmo alvo. */
    private static final long MESMO_GOLPE_MS = 100L;

    /**
     * Reflective handle to the bridge's own gastarVigor, used only when the primitive reports no
     * hook.
     */
    private static final Privado VIGOR_DA_PONTE = Privado.metodo(
            PonteArteViva.class, "gastarVigor", ContextoDivino.class, double.class);

    /**
     * Exposes PEGA as a list.
     */
    public static final List<Privado> PRIVADOS = List.of(PEGA);

    /**
     * The real bridge, or PonteArteViva.NADA when the constructor got null, taken from Gigantes.
     */
    private final PonteArteViva real;

    /**
     * Per-player node state; the ...Ate and ...Em fields are deadlines in the same time base as
     * the clock passed in, with 0 meaning inactive.
     */
    public static final class Jogador extends JogadorNos<ArteVivaII.Estado> {
        long erroAte, voltaAte;
        int erroUsos, tipoNovo, tipo;
        boolean saidaUsada, saidaAcabou;
        UUID kameAlvo, kameVendido;
        double kameDist;
        long kameVendidoAte;
        long iscaAte;
        UUID iscaPrimeiro;
        boolean iscaContou;
        /**
         * Extra targets sold by the isca, each mapped to the time until which it counts as sold;
         * passo drops expired entries and comVendido drops a target whose call cleared vendido.
         */
        final Map<UUID, Long> vendidos = new HashMap<>(4);
        long musculoAte, musculoVoltaAte;
        boolean musculoCheio, musculoQuebrou;
        UUID forteAlvo;
        long forteEm;
        long maoLivreEm;   // fim do intervalo da mão escondida
        Jogador(UUID id) { super(id); }

        /**
         * Returns every node field declared in Jogador to its idle value: null, zero, false,
         * NORMAL or an empty map.
         */
        @Override protected void limparModos() {
            forteAlvo = null; forteEm = 0L;
            musculoAte = 0L; musculoCheio = false; musculoQuebrou = false;
            erroAte = 0L; voltaAte = 0L; erroUsos = 0; saidaUsada = false;
            saidaAcabou = false; kameAlvo = null; kameVendido = null;
            kameDist = 0.0; kameVendidoAte = 0L;
            iscaAte = 0L; iscaPrimeiro = null; iscaContou = false;
            vendidos.clear();
            tipo = NORMAL; tipoNovo = NORMAL;
            musculoVoltaAte = 0L;
            // maoLivreEm não zera: é intervalo, não modo
        }
    }

    /** Sobrepõe {@code razaoPoder} da ponte real para o nó contra os gigantes. */
    private static final class Gigantes {
        /**
         * nos is linked only after ArteVivaNos is built, so until then razaoPoder passes the real
         * value through.
         */
        final PonteArteViva real;
        ArteVivaNos nos;
        Gigantes(PonteArteViva real) { this.real = real == null ? PonteArteViva.NADA : real; }

        @PorCima
        public double razaoPoder(ContextoDivino cd, UUID alvo) {
            double simples = real.razaoPoder(cd, alvo);
            if (nos != null && nos.vale(cd, nos.j(cd), GIGANTES) && PonteII.chefe(cd, alvo)) {
                double suaMin = nos.n(cd, GIGANTES, "poder");
                return Double.isFinite(simples) ? Math.max(simples, suaMin) : suaMin;
            }
            return simples;
        }
    }

    public ArteVivaNos(PonteArteViva real) { this(new Gigantes(real)); }

    private ArteVivaNos(Gigantes g) {
        // Sobreposto.criar layers Gigantes over the real bridge, so ArteVivaII gets this
        // razaoPoder; g.nos can only be linked after super returns.
        super(new ArteVivaII(Sobreposto.criar(g.real, g, null)), tabela());
        this.real = g.real;
        g.nos = this;
    }

    /**
     * Tries the GASTAR_VIGOR primitive first and falls back to the bridge's private gastarVigor
     * when it returns null or the string sem_gancho.
     */
    private void gastarVigor(ContextoDivino cd, double quanto) {
        Object feito = Primitivas.GASTAR_VIGOR.chamar(cd, quanto);
        if (feito == null || "sem_gancho".equals(feito)) VIGOR_DA_PONTE.chamar(real, cd, quanto);
    }

    private static Map<String, Map<String, DivinoConfig.Par>> tabela() {
        // Each node maps names to Par built by numeros from (name, first, second) triples, e.g.
        // ERRO recargaS 18 and 22; LinkedHashMap keeps the nodes in declaration order.
        Map<String, Map<String, DivinoConfig.Par>> t = new LinkedHashMap<>();
        t.put(ERRO, numeros("recargaS", 18, 22, "duracaoS", 6, 4, "voltaS", 0.5, 0.5, "demo.usos", 2, 2));
        t.put(SAIDA, numeros("soBaixa", 0, 1));
        t.put(KAME, numeros("recargaS", 20, 25, "custo", 1, 1, "poseS", 1, 1, "ardil", 3, 2,
                "alemDoMax", 1, 1, "vendidoS", 1.2, 0.8, "reacao", 2, 2,
                "recuoBlocos", 2, 2, "alcance", 12, 12));
        t.put(ISCA, numeros("ardil", 2, 1));
        t.put(MUSCULO, numeros("recargaS", 30, 40, "minimo", 2, 2, "porArdilS", 1.5, 1,
                "reacao", 1, 1, "postura", 1.25, 1.12, "vigor", 0.15, 0.15,
                "demo.ardil", 3, 3, "demo.volta", 2, 2, "demo.voltaS", 15, 15));
        t.put(MAO, numeros("intervaloS", 0, 10));
        t.put(RAPOSA, numeros("ardilMax", 2, 2, "vendidoS", 0.9, 0.9, "truqueS", 7, 7,
                "fintas", 2, 2, "manjadoExtraS", 2, 2, "forte", -0.1, -0.1));
        t.put(GIGANTES, numeros("poder", 1.2, 1.2, "extra", 2, 2));
        return t;
    }

    @Override protected Jogador novoJogador(UUID id) { return new Jogador(id); }

    @Override
    public List<String> eventosDosNos() {
        // One counter per node except GIGANTES.
        return List.of(E_ERRO, E_SAIDA, E_KAME, E_ISCA, E_MUSCULO, E_MAO, E_RAPOSA);
    }

    // --- números com buff/demo por cima ---

    @Override protected double numero(Jogador j, String nome, boolean demo, double base) {
        // Changes shared mechanic numbers while RAPOSA or GIGANTES is on: adds to the ardil max
        // and the manjado duration, raises the vendido and hold durations, caps the feint price,
        // and replaces the gigantes grace values. Example with RAPOSA on and a base recurso.max of
        // 5: 5 + ardilMax 2 = 7.
        return switch (nome) {
            case "recurso.max" -> vale(j, RAPOSA, demo) ? base + n(demo, RAPOSA, "ardilMax") : base;
            case "recurso.vendidoS" -> vale(j, RAPOSA, demo)
                    ? Math.max(base, n(demo, RAPOSA, "vendidoS")) : base;
            case "domSegurar.duracaoS" -> vale(j, RAPOSA, demo)
                    ? Math.max(base, n(demo, RAPOSA, "truqueS")) : base;
            case "preco.fintas" -> vale(j, RAPOSA, demo)
                    ? Math.min(base, n(demo, RAPOSA, "fintas")) : base;
            case "preco.duracaoS" -> vale(j, RAPOSA, demo)
                    ? base + n(demo, RAPOSA, "manjadoExtraS") : base;
            case "graca.poderMin" -> vale(j, GIGANTES, demo) ? n(demo, GIGANTES, "poder") : base;
            case "graca.ardilExtra" -> vale(j, GIGANTES, demo) ? n(demo, GIGANTES, "extra") : base;
            default -> base;
        };
    }

    // --- eventos vindos dos golpes-turno (herdados) ---

    @Override
    protected void aoEvento(ContextoDivino cd, ArteVivaII.Estado s, Jogador j,
                            int evento, int a, int algumaCoisa) {
        long now = cd.agoraMs();
        // For 100 with a == 1, commits the requested type and clears the isca window; 101 runs
        // pegou with a as the ardil spent; 102 records a RAPOSA failure and drops the Kame target;
        // 103 counts E_KAME while the Kame victim is still sold; 130 allows the saída feint again
        // and records an ERRO failure.
        switch (evento) {
            case 100 -> {
                if (a != 1) return;
                j.tipo = j.tipoNovo;            // a finta abriu: fixa o tipo pedido
                j.iscaAte = 0L; j.iscaPrimeiro = null; j.iscaContou = false;
            }
            case 101 -> pegou(cd, s, j, a, now);
            case 102 -> {
                falhou(j, E_RAPOSA);
                j.kameAlvo = null;
            }
            case 103 -> {
                // kameVendidoAte is inclusive, so an event at exactly the deadline still counts.
                if (j.kameVendido != null && now <= j.kameVendidoAte) contar(s, E_KAME);
                j.kameVendido = null;
            }
            case 130 -> {
                j.saidaUsada = false;
                falhou(j, E_ERRO);
            }
            default -> { }
        }
    }

    // --- quando a busca acha alguém: qual efeito casou ---

    private void pegou(ContextoDivino cd, ArteVivaII.Estado s, Jogador j, int ardilGasto, long now) {
        // leva is the ardil left after the spend; it is written to s.ardil only when the spend is
        // negative (ardil 3, spend -2 gives 5) or when GIGANTES applies.
        int leva = s.ardil - ardilGasto;
        int max = base.max(cd);
        if (ardilGasto < 0) s.ardil = leva;

        // With GIGANTES on and a sale not from courage, the catch keeps exactly leva and the Kame
        // refund below is skipped.
        boolean nosGigantes = vale(cd, j, GIGANTES) && !s.vendidoCoragem;
        if (nosGigantes) s.ardil = leva;

        if (j.tipo == DE_MENTIRA) {
            // graca.ardilExtra counts only for a courage sale, rounded and floored at 0. Refund
            // example: max 5, alemDoMax 1, s.ardil 2, spend 1 so leva 1, KAME ardil 3, no extra:
            // max(2, min(6, 1 + 3)) = 4.
            int extra = s.vendidoCoragem ? Math.max(0, (int) Math.round(cd.numero("graca.ardilExtra"))) : 0;
            if (!nosGigantes)
                s.ardil = Math.max(s.ardil,
                        Math.min(max + ni(cd, KAME, "alemDoMax"), leva + ni(cd, KAME, "ardil") + extra));
            // Extends the sale by KAME vendidoS and records the victim for the turn-end count and
            // reacaoExtra.
            s.vendidoAte = now + ms(cd, KAME, "vendidoS");
            j.kameVendido = s.vendido;
            j.kameVendidoAte = s.vendidoAte;
            j.kameAlvo = null;
            tela(cd, KAME, 3);
        } else if (j.tipo == DO_ERRO) {
            provou(j, s, ERRO, E_ERRO, now);
        } else if (j.tipo == DE_SAIDA) {
            // saidaAcabou tells aoFinta the manjado was spent, so it is not restored after the
            // base call returns.
            j.saidaAcabou = true;
            s.manjadoAte = 0L;
            cd.evento(131, 0, 0);
            contar(s, "manjado_fim");
            contar(s, E_SAIDA);
            tela(cd, SAIDA, 3);
        }
        if (vale(cd, j, RAPOSA)) provou(j, s, RAPOSA, E_RAPOSA, now);

        // Opens the isca window from now until the later of now and the feint end, with the
        // current vendido as the first target that aoReacaoAlvo skips.
        j.iscaAte = Math.max(now, s.fintaAte);
        j.iscaPrimeiro = s.vendido;
        j.iscaContou = false;

        // Back to NORMAL, so a later catch without a new typed feint matches no branch.
        j.tipo = NORMAL;
    }

    // --- relógio (fim de erro, vendidos, fim de músculo) ---

    @Override
    protected void passo(ContextoDivino cd, ArteVivaII.Estado s, Jogador j,
                         long stamina, long now, boolean emTurno) {
        // When emTurno is false, only the erro return and the Kame recoil are checked; the
        // deadlines below are handled only in turn.
        if (!emTurno) {
            // Volta do erro: guarda apertada dentro da janela da volta solta a finta do erro.
            if (j.apertou && aberto(ERRO, j.erroAte, j.guardaDesde, cd.emPvp())
                    && j.voltaAte > 0 && j.guardaDesde <= j.voltaAte) {
                // voltaAte is cleared first so one return fires once; tipoNovo is set so the
                // reopened feint is typed DO_ERRO.
                j.voltaAte = 0L;
                j.tipoNovo = DO_ERRO;
                aoFinta(cd, s, new GanchosII.Finta(ERRO, 0, stamina));
            }
            // Kame de Mentira: se o alvo recuou o bastante com a finta aberta, pega.
            if (j.kameAlvo != null && s.fintaAberta && j.tipo == DE_MENTIRA) {
                double andou = cd.distanciaAte(j.kameAlvo);
                // Catches when the target is at least recuoBlocos (2) farther than at cast; a
                // non-finite distance skips the check.
                if (Double.isFinite(andou) && andou - j.kameDist >= n(cd, KAME, "recuoBlocos"))
                    PEGA.chamar(base, cd, s, j.kameAlvo, 1);
            }
            return;
        }

        // ERRO ends when its deadline passes and also closes any pending return window.
        if (j.erroAte > 0 && stamina >= j.erroAte) {
            j.voltaAte = 0L;
            j.erroAte = 0L;
            tela(cd, ERRO, 2);
        }
        // Drops isca sales whose time is below the clock; an entry equal to it stays.
        if (!j.vendidos.isEmpty()) j.vendidos.values().removeIf(t -> t < stamina);
        if (j.musculoAte > 0 && stamina >= j.musculoAte) fimMusculo(cd, s, j, stamina);
        // The return window opened by fimMusculo counts E_MUSCULO once if ardil reaches demo.volta
        // before it closes; past the deadline it closes uncounted.
        if (j.musculoVoltaAte > 0) {
            if (stamina > j.musculoVoltaAte) j.musculoVoltaAte = 0L;
            else if (s.ardil >= ni(cd, MUSCULO, "demo.volta")) {
                j.musculoVoltaAte = 0L;
                contar(s, E_MUSCULO);
            }
        }
    }

    /**
     * Spends vigor capped at 0.2 when the effects hook exists, and opens the return window only if
     * the muscle started with at least demo.ardil and broke a posture while active.
     */
    private void fimMusculo(ContextoDivino cd, ArteVivaII.Estado s, Jogador j, long stamina) {
        j.musculoAte = 0L;
        double vigor = n(cd, MUSCULO, "vigor");
        if (vigor > 0 && cd.tem(ContextoDivino.Gancho.EFEITOS))
            gastarVigor(cd, Math.min(0.2, vigor));
        j.musculoVoltaAte = j.musculoCheio && j.musculoQuebrou
                ? stamina + ms(cd, MUSCULO, "demo.voltaS") : 0L;
        tela(cd, MUSCULO, 2);
    }

    private boolean musculo(ContextoDivino cd, Jogador j) {
        // True while the muscle window is open now; it refuses KAME and MUSCULO, blocks feints,
        // and raises posture and reaction.
        return aberto(MUSCULO, j.musculoAte, cd.agoraMs(), cd.emPvp());
    }

    // --- a finta vira a janela dos nós ---

    @PorCima
    public void aoFinta(ContextoDivino cd, ArteVivaII.Estado s, GanchosII.Finta ctx) {
        Jogador j = j(cd);
        long now = cd.agoraMs();
        if (ctx == null) return;
        if (musculo(cd, j)) {          // concentração: nem abre a finta
            j.tipoNovo = NORMAL;
            // Reports event 100 with zero arguments and returns before the base can open a feint.
            cd.evento(100, 0, 0);
            return;
        }
        // A golpe name containing baixa in any case counts as low; with SAIDA soBaixa below 0.5,
        // any golpe qualifies.
        boolean baixa = ctx.golpe() != null && ctx.golpe().toLowerCase(Locale.ROOT).contains("baixa");
        boolean saida = s.manjadoAte > now && vale(cd, j, SAIDA) && !j.saidaUsada
                && (baixa || n(cd, SAIDA, "soBaixa") < 0.5);
        if (saida) {
            // manjadoAte is cleared before the base call so the feint is not treated as seen;
            // saidaUsada stays true until event 130.
            long manj = s.manjadoAte;
            j.saidaUsada = true; j.saidaAcabou = false;
            j.tipoNovo = DE_SAIDA;
            s.manjadoAte = 0L;
            base.aoFinta(cd, s, ctx);
            if (!j.saidaAcabou) s.manjadoAte = Math.max(manj, s.manjadoAte);   // não gastou: volta
        } else {
            base.aoFinta(cd, s, ctx);
        }
        // Applies to any feint opened while ERRO is open except the Kame one.
        if (s.fintaAberta && j.tipoNovo != DE_MENTIRA
                && aberto(ERRO, j.erroAte, now, cd.emPvp()))
            s.fintaAtualSemVigor = true;       // finta do erro não gasta vigor
        // Reset after every call so a request never carries into the next feint.
        j.tipoNovo = NORMAL;
    }

    // --- a isca vende quem reagiu à finta além do primeiro ---

    @PorCima
    public void aoReacaoAlvo(ContextoDivino cd, ArteVivaII.Estado s, GanchosII.ReacaoAlvo ctx) {
        Jogador j = j(cd);
        // The base always runs first; the isca then applies only within its window, to a target
        // other than the first, and not for a missed golpe.
        base.aoReacaoAlvo(cd, s, ctx);
        long now = cd.agoraMs();
        if (ctx == null || ctx.alvo() == null || j.iscaPrimeiro == null
                || now > j.iscaAte || ctx.alvo().equals(j.iscaPrimeiro)) return;
        if (ctx.reacao() == GanchosII.Reacao.GOLPE_ERROU) return;
        if (!vale(cd, j, ISCA)) return;
        // Each qualifying target is sold until now plus recurso.vendidoS, at least 50 ms: 1.2 s
        // gives now + 1200.
        j.vendidos.put(ctx.alvo(), now + Math.max(50L, Math.round(cd.numero("recurso.vendidoS") * 1000.0)));
        // The ardil bonus is paid once per window: ISCA ardil minus 1, floored at 0 and capped at
        // max; with ardil 2 and max 5, ardil 4 becomes 5.
        if (j.iscaContou) return;
        j.iscaContou = true;
        int b = Math.max(0, ni(cd, ISCA, "ardil") - 1);
        if (vale(cd, j, GIGANTES) && !s.vendidoCoragem) b = 0;
        s.ardil = Math.max(s.ardil, Math.min(base.max(cd), s.ardil + b));
        contar(s, E_ISCA);
        tela(cd, ISCA, 3);
    }

    /**
     * Roda {@code corpo} com o "vendido" trocado para este alvo enquanto a isca o mantém
     * vendido, e restaura o vendido original depois. Se o corpo limpar o vendido, o alvo
     * sai da lista da isca.
     */
    private static void comVendido(Jogador j, ArteVivaII.Estado s, UUID alvo, long now, Runnable corpo) {
        // Swaps only when the target is not already the vendido and has an unexpired isca entry;
        // the swapped sale is not from courage.
        Long delayAte = (alvo == null || alvo.equals(s.vendido)) ? null : j.vendidos.get(alvo);
        if (delayAte == null || delayAte < now) { corpo.run(); return; }
        UUID vAlvo = s.vendido; long vAte = s.vendidoAte; boolean vCor = s.vendidoCoragem; int vTipo = s.vendidoReacao;
        s.vendido = alvo; s.vendidoAte = delayAte; s.vendidoCoragem = false;
        // The finally block restores the four saved fields even if corpo throws.
        try { corpo.run(); } finally {
            if (s.vendido == null) j.vendidos.remove(alvo);
            s.vendido = vAlvo; s.vendidoAte = vAte; s.vendidoCoragem = vCor; s.vendidoReacao = vTipo;
        }
    }

    /** Alvo vendido pelo estado ou pela isca até {@code agora}. */
    private static boolean vendido(Jogador j, ArteVivaII.Estado s, UUID alvo, long agora) {
        return alvo != null && ((alvo.equals(s.vendido) && agora <= s.vendidoAte)
                || j.vendidos.getOrDefault(alvo, 0L) >= agora);
    }

    // --- raposa velha: golpe forte fora do vendido causa menos ---

    @PorCima
    public void contribuirCausado(ContextoDivino cd, ArteVivaII.Estado s,
                                  GolpeDivino golpe, PedidosDano ajustes) {
        Jogador j = j(cd); if (golpe == null) return;
        long now = cd.agoraMs();
        // Records the last strong non-mechanic target and time, which fatorPostura and reacaoExtra
        // read within MESMO_GOLPE_MS.
        if (golpe.forte() && !golpe.daMecanica()) { j.forteAlvo = golpe.alvo(); j.forteEm = now; }
        comVendido(j, s, golpe.alvo(), now, () -> base.contribuirCausado(cd, s, golpe, ajustes));
        // The base call above already ran with the isca swap; RAPOSA then cuts damage by forte
        // (-0.1) only for a strong non-mechanic golpe on an unsold target while not hidden.
        if (!golpe.forte() || golpe.daMecanica() || !vale(cd, j, RAPOSA)
                || vendido(j, s, golpe.alvo(), now)
                || s.escondidoAte > now) return;
        double mod = n(cd, RAPOSA, "forte");
        if (mod < 0) ajustes.causado(mod, RAPOSA);
    }

    // --- músculo do mestre: mais postura no golpe forte ---

    @PorCima
    public double fatorPostura(ContextoDivino cd, ArteVivaII.Estado s, GolpeDivino golpe) {
        Jogador j = j(cd); if (golpe == null || golpe.alvo() == null) return base.fatorPostura(cd, s, golpe);
        // An array so the lambda can write the base result.
        double[] p = { 1 };
        long now = cd.agoraMs();
        comVendido(j, s, golpe.alvo(), now, () -> p[0] = base.fatorPostura(cd, s, golpe));
        // A follow-up on the last strong target within 100 ms counts as strong; with the muscle
        // active the factor rises to at least postura (1.25 or 1.12).
        boolean janela = golpe.forte() || (golpe.alvo().equals(j.forteAlvo) && now - j.forteEm <= MESMO_GOLPE_MS);
        return (janela && !golpe.daMecanica() && musculo(cd, j))
                ? Math.max(p[0], n(cd, MUSCULO, "postura")) : p[0];
    }

    // --- mão escondida: golpe forte escondido num alvo vendido ---

    @PorCima
    public void aoAcertar(ContextoDivino cd, ArteVivaII.Estado s, GolpeDivino golpe) {
        Jogador j = j(cd); if (golpe == null) return;
        long now = cd.agoraMs();
        // Both flags are read before the base call, since that call may change escondidoAte or the
        // sale.
        boolean aindaEscondido = !golpe.daMecanica() && golpe.alvo() != null
                && golpe.forte() && s.escondidoAte > now;
        boolean vendido = !golpe.daMecanica() && golpe.alvo() != null
                && vendido(j, s, golpe.alvo(), now);
        comVendido(j, s, golpe.alvo(), now, () -> base.aoAcertar(cd, s, golpe));
        if (!aindaEscondido || !vale(cd, j, MAO)) return;
        // A hidden strong hit on an unsold target records a MAO failure and leaves the hidden
        // window open.
        if (!vendido) {
            falhou(j, E_MAO);
            return;
        }
        // A sold target always ends hiding and reports event 110, but the refund and count wait
        // for the intervalo: with intervaloS 10, a second success within 10 s only ends hiding.
        s.escondidoAte = 0L;
        contar(s, "escondido");
        cd.evento(110, 0, 0);
        if (now < j.maoLivreEm) return;
        j.maoLivreEm = now + ms(cd, MAO, "intervaloS");
        // The refund is dom.custo rounded and floored at 0, with ardil capped at max.
        s.ardil = Math.max(s.ardil,
                Math.min(base.max(cd), s.ardil + Math.max(0, (int) Math.round(cd.numero("dom.custo")))));
        provou(j, s, MAO, E_MAO, now);
        tela(cd, MAO, 3);
    }

    // --- músculo do mestre: quebrar postura enquanto ativo ---

    @PorCima
    public void aoQuebrarPostura(ContextoDivino cd, ArteVivaII.Estado s, UUID alvo) {
        base.aoQuebrarPostura(cd, s, alvo);
        Jogador j = j(cd);
        // fimMusculo reads this flag to decide on the return window.
        if (musculo(cd, j)) j.musculoQuebrou = true;
    }

    // --- reação extra: kame de mentira e músculo ---

    @PorCima
    public int reacaoExtra(ArteVivaII.Estado s, UUID alvo, LadoGolpe lado, boolean forte, long stamina) {
        Jogador j = donoDe(s);
        // Without an owner or its context, only the base value is returned.
        if (j == null || j.c == null) return base.reacaoExtra(s, alvo, lado, forte, stamina);
        int[] b = { 0 };
        comVendido(j, s, alvo, stamina, () -> b[0] = base.reacaoExtra(s, alvo, lado, forte, stamina));
        // The Kame victim gets at least KAME reacao (2) until its deadline; the muscle then adds
        // its reacao on top. Example: base 1, Kame 2, muscle 1 gives 3.
        if (alvo != null && alvo.equals(j.kameVendido) && stamina <= j.kameVendidoAte
                && ligado(KAME, j.c.emPvp()))
            b[0] = Math.max(b[0], ni(j.c, KAME, "reacao"));
        if ((forte || (alvo != null && alvo.equals(j.forteAlvo) && stamina - j.forteEm <= MESMO_GOLPE_MS))
                && musculo(j.c, j)) {
            b[0] += Math.max(0, ni(j.c, MUSCULO, "reacao"));
        }
        return b[0];
    }

    // --- erro de propósito: errar abre a janela da volta ---

    @PorCima
    public void aoFinalErrou(ArteVivaII.Estado s, boolean sobrou, long agora) {
        ((CorrenteII) base).aoFinalErrou(s, sobrou, agora);
        // Runs after the base handler, so the base state is updated first.
        errou(donoDe(s), agora);
    }

    @PorCima
    public void aoGolpeExclusivo(ArteVivaII.Estado s, String golpe, UUID alvo,
                                 boolean reagiuFim, double giro, long stamina) {
        ((CorrenteII) base).aoGolpeExclusivo(s, golpe, alvo, reagiuFim, giro, stamina);
        // Any exclusive golpe other than the feint that got no reaction at the end counts as a
        // miss.
        if (!reagiuFim && !"finta".equals(golpe)) errou(donoDe(s), stamina);
    }

    private void errou(Jogador j, long agora) {
        // While ERRO is open, a miss opens a return window of voltaS (0.5 s), inside which passo
        // fires the DO_ERRO feint when the guard was pressed.
        if (j == null || j.c == null || !aberto(ERRO, j.erroAte, agora, j.c.emPvp())) return;
        j.voltaAte = agora + ms(j.c, ERRO, "voltaS");
    }

    // --- habilidades ---

    @Override
    protected String habilidade(ContextoDivino cd, ArteVivaII.Estado s, Jogador j,
                                String id, int slot, long agora) {
        // Returns an empty string when the skill started, an R_ code when refused, or sem_mecanica
        // for any other id.
        return switch (id) {
            case ERRO -> {
                // Casts beyond demo.usos record an ERRO failure and restart the count at 1; with
                // demo.usos 2, the third cast fails.
                if (++j.erroUsos > ni(cd, ERRO, "demo.usos")) {
                    falhou(j, E_ERRO);
                    j.erroUsos = 1;
                }
                j.erroAte = agora + ms(cd, ERRO, "duracaoS");
                j.voltaAte = 0L;
                yield "";
            }
            case KAME -> {
                if (musculo(cd, j)) yield R_MUSCULO;
                if (s.manjadoAte > agora) yield R_MANJADO;
                // All refusal checks come before ardil is spent; kameDist keeps the cast distance
                // that passo measures the recoil from.
                int custo = Math.max(0, ni(cd, KAME, "custo"));
                if (s.ardil < custo) yield R_SEM_ARDIL;
                ContextoDivino.AlvoVisto mirado = cd.alvoNaFrente(n(cd, KAME, "alcance"), 40);
                s.ardil -= custo;
                j.kameAlvo = mirado == null ? null : mirado.id();
                j.kameDist = mirado == null ? 0 : cd.distanciaAte(mirado.id());
                j.tipoNovo = DE_MENTIRA;
                // Calls base.aoFinta directly, so this class's muscle, saída and erro checks do
                // not run; if the feint opened as Kame, its end is set to now plus poseS.
                base.aoFinta(cd, s, new GanchosII.Finta(KAME, 0, agora));
                j.tipoNovo = NORMAL;
                if (s.fintaAberta && j.tipo == DE_MENTIRA)
                    s.fintaAte = agora + ms(cd, KAME, "poseS");
                yield "";
            }
            case MUSCULO -> {
                if (musculo(cd, j)) yield R_MUSCULO;
                // Consumes all ardil: the duration is porArdilS per point, so 4 ardil × 1.5 s = 6
                // s; minimo is floored at 1.
                int minimo = Math.max(1, ni(cd, MUSCULO, "minimo"));
                if (s.ardil < minimo) yield R_SEM_ARDIL;
                j.musculoCheio = s.ardil >= ni(cd, MUSCULO, "demo.ardil");
                j.musculoQuebrou = false;
                j.musculoVoltaAte = 0L;
                j.musculoAte = agora + ms(cd, MUSCULO, "porArdilS") * s.ardil;
                s.ardil = 0;
                s.fintaAberta = false;      // a concentração gasta a finta aberta
                yield "";
            }
            default -> "sem_mecanica";
        };
    }

    @Override
    protected void aoDesligar(Jogador j, String id) {
        // Clearing the isca targets drops the extra sales it made.
        if (ISCA.equals(id)) {
            j.vendidos.clear();            // os vendidos extras vinham da isca
            j.iscaPrimeiro = null;
        }
        // numero adds ardilMax to recurso.max only while RAPOSA is on, so turning it off trims
        // ardil back to the base max.
        if (RAPOSA.equals(id) && j.s != null && j.c != null)
            j.s.ardil = Math.min(j.s.ardil, base.max(j.c));
    }

    @Override
    protected void aoSair(ContextoDivino cd, Jogador j, ArteVivaII.Estado s) {
        // Leaving during the muscle still runs fimMusculo, so vigor is spent and the return window
        // is set.
        if (j.musculoAte > 0) fimMusculo(cd, s, j, cd.agoraMs());
    }
}
