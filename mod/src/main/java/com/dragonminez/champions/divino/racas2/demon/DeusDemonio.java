/*
 * Runs a per-holder clause mechanic: the Dom places timed clauses of type 1, 2 or 3 on targets in
 * front, up to a configured cap, and all state lives in one EstadoClausulas. aoPasso drops expired
 * records, honours clauses whose deadline has passed (life cost, and a streak starts a lockout)
 * and checks type 2 clauses for fleeing or dashing away. aoTecnicaDoAlvo and contribuirRecebido
 * watch what a target uses or hits with and break matching clauses. quebra strikes the target,
 * records the break and then calls juros, which cools the target's technique and pulls the Dom
 * cooldown forward. Holding the Dom runs selar, which breaks every clause at once, and painel,
 * visivel and valor read the same state.
 */
package com.dragonminez.champions.divino.racas2.demon;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.DomEntrada;
import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.divino.ItemKit;
import com.dragonminez.champions.divino.LadoGolpe;
import com.dragonminez.champions.divino.PainelDados;
import com.dragonminez.champions.divino.PedidosDano;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.ResultadoDom;
import com.dragonminez.champions.divino.VisivelDados;
import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.divino.patamar2.MecanicaDivinaII;
import com.dragonminez.champions.divino.racas2.comum.Contagens;
import com.dragonminez.champions.divino.racas2.comum.CorrenteII;
import com.dragonminez.champions.divino.racas2.comum.MedidasII;
import com.dragonminez.champions.divino.racas2.comum.PonteII;
import com.dragonminez.champions.linhagem.TipoGolpe;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Deus Demônio: Corrente Juramentada. O Dom impõe cláusulas aos alvos à frente; quebrar uma cláusula fere o
 * alvo e cobra juros, honrá-la até o fim custa vida e, em série, quebra a Fé. Segurar o Dom sela todas de uma vez.
 */
public final class DeusDemonio implements MecanicaDivinaII<EstadoClausulas>, CorrenteII<EstadoClausulas>, MedidasII<EstadoClausulas> {

    // ===== CHAVES =====
    public static final String R_MAX = "recurso.max", R_ALVOS = "recurso.alvosMax";
    /**
     * Configuration keys read through ctx.numero, in seconds, percentages or counts; the D_ keys
     * drive imposing and breaking, and the other prefixes group the holding, break, honour,
     * high-state, bonus and achievement rules.
     */
    public static final String D_DURACAO = "dom.duracaoS", D_QUEBRA = "dom.quebra";
    public static final String D_HONRAR = "dom.honrarVidaPct", D_PISO = "dom.pisoVidaPct";
    public static final String D_ALCANCE = "dom.alcance", D_CONE = "dom.cone", D_RECARGA = "dom.recargaS";
    public static final String D_ENFRAQUECE = "dom.enfraquece", D_PUXA_FUGA = "dom.puxaFuga";
    public static final String D_FUGA_BLOCOS = "dom.fugaBlocos";
    public static final String S_RECARGA = "domSegurar.recargaS";
    public static final String G_RECARGA_ALVO = "graca.recargaAlvoS", G_TIRA_DOM = "graca.tiraDoDomS";
    public static final String P_HONRADAS = "preco.honradas", P_SEM_IMPOR = "preco.semImporS";
    public static final String A_QUEBRAS = "estadoAlto.quebras", A_EM_S = "estadoAlto.emS";
    public static final String X_NIVEL = "deixa.nivelS", X_LAPIDADA = "deixa.lapidadaS";
    public static final String K_DEVEDOR_S = "golpes.devedorS", K_GARRA = "golpes.garraReacao", K_ALCANCE_FINAL = "golpes.alcanceFinal";
    public static final String Q_QUEBRAS = "proezas.quebras", Q_SELADO = "proezas.seladoAlvos", Q_CHEFE = "proezas.chefeSeguidas";

    // ===== eventos =====
    public static final int EV_IMPOS = 100, EV_QUEBRA = 101, EV_HONRADA = 102, EV_FE = 103, EV_JUROS = 104, EV_LACRE = 105;

    // ===== timings =====
    /** Duração da marca visível do selo. */
    static final long FORTE_MS = 1500;
    /**
     * Achievement ids passed to PonteII.proeza: A on every Q_QUEBRAS-th break, B when one seal
     * breaks at least Q_SELADO clauses, C when consecutive breaks on the same boss reach Q_CHEFE.
     */
    public static final String PROEZA_A = "tres_quebras", PROEZA_B = "contrato_selado", PROEZA_C = "chefe_sem_pagar";
    /** Intervalo de conferência das cláusulas (100 ms = 2 ticks). */
    static final long CONFERIR_MS = 100;
    /** Janela do enfraquecimento após a quebra (1,5 s). */
    static final long ENFRAQUECER_MS = 1500;
    /** O mesmo golpe forte visto de novo dentro de 400 ms conta uma vez só. */
    static final long MESMO_FORTE_MS = 400;

    /**
     * Each key is followed by two numbers forming its default pair, e.g. D_DURACAO gives 6 and 4
     * and S_RECARGA gives 12 and 16; the numero overloads that take a boolean choose between them.
     */
    private static final Map<String, DivinoConfig.Par> PADROES = PonteII.padroes(
            R_MAX, 3, 3, R_ALVOS, 3, 3,
            D_DURACAO, 6, 4, D_QUEBRA, 0.8, 0.5, D_HONRAR, 4, 4, D_PISO, 15, 15,
            D_ALCANCE, 16, 16, D_CONE, 20, 20, D_RECARGA, 1, 1,
            D_ENFRAQUECE, 0.2, 0.1, D_PUXA_FUGA, 2, 1, D_FUGA_BLOCOS, 4, 4,
            S_RECARGA, 12, 16,
            G_RECARGA_ALVO, 3, 1.5, G_TIRA_DOM, 3, 3,
            P_HONRADAS, 3, 3, P_SEM_IMPOR, 5, 5,
            A_QUEBRAS, 2, 2, A_EM_S, 20, 20,
            X_NIVEL, 1, 1, X_LAPIDADA, 2, 2,
            K_DEVEDOR_S, 3, 3, K_GARRA, 1, 1, K_ALCANCE_FINAL, 1, 1,
            Q_QUEBRAS, 3, 3, Q_SELADO, 3, 3, Q_CHEFE, 3, 3,
            "dom.pvpAtivo", 1, 1, "domSegurar.pvpAtivo", 1, 1, "graca.pvpAtivo", 1, 1, "preco.pvpAtivo", 1, 1);

    @Override public RacaDivina raca() { return RacaDivina.DEMONIO; }
    @Override public int esquemaPainel() { return 2; }
    @Override public Map<String, DivinoConfig.Par> numerosPadrao() { return PADROES; }
    @Override public List<String> proezas() { return List.of(PROEZA_A, PROEZA_B, PROEZA_C); }
    /**
     * lacre_de_cera is the only id acted on here, in aoGolpeExclusivo.
     */
    @Override public List<String> golpesExclusivos() { return List.of("lacre_de_cera", "garra_do_makai"); }
    @Override public String propriedade() { return "corrente_juramentada"; }

    @Override
    public EstadoClausulas novoEstado(ContextoDivino ctx) {
        EstadoClausulas e = new EstadoClausulas();
        // The step is clamped to 0..3; aoRestaurar repeats the same clamp.
        e.degrau = Math.max(0, Math.min(3, ctx.lapidacao()));
        return e;
    }

    /** A recarga do Dom é conferida aqui mesmo (domProntoEm). */
    @Override public boolean domRespeitaRecarga(DomEntrada.Acao acao) { return false; }

    // ===== PASSO =====

    @Override
    public void aoPasso(ContextoDivino ctx, EstadoClausulas e, long tick) {
        long agora = ctx.agoraMs();
        // Cached every step so the percentage in valor can be read without a context.
        e.vidaPct = ctx.fracaoVida();                                                   // valor() lê a vida sem o ctx

        // lacre de cera pendente: renova a cláusula do alvo
        UUID lacreA = e.lacrePendente;
        // The pending target is cleared before lacre runs, so one hit renews at most once; lacre
        // itself refuses a clause already renewed.
        if (lacreA != null) { e.lacrePendente = null; lacre(ctx, e, lacreA); }

        // Break window in ms, e.g. A_EM_S 20 gives 20000; the deque is oldest-first, so popping
        // from the front stops at the first break still inside the window.
        long janela = (long) (ctx.numero(A_EM_S) * 1000);
        while (!e.quebras.isEmpty() && agora - e.quebras.peekFirst() > janela) e.quebras.pollFirst();
        e.enfraquecer.values().removeIf(t -> t <= agora);
        e.devedor.values().removeIf(t -> t <= agora);
        // Strong-hit timestamps older than 2 s are dropped, and so are those from the future, so a
        // clock that goes backwards does not leave entries stuck.
        e.forteVisto.values().removeIf(t -> agora - t > 2000L || agora < t);

        // 1) vencidas: honra
        for (Iterator<EstadoClausulas.Clausula> it = e.clausulas.iterator(); it.hasNext(); ) {
            EstadoClausulas.Clausula c = it.next();
            // The iterator's remove is used because the loop removes while iterating; honouring
            // happens before the throttle below, so deadlines are checked on every step.
            if (agora >= c.ate) { it.remove(); honrar(ctx, e, c); }
        }
        if (e.clausulas.isEmpty()) return;
        // Distance checks run at most every CONFERIR_MS; the first step after imposing runs them
        // at once, since proximaConferencia starts at its default.
        if (agora < e.proximaConferencia) return;
        e.proximaConferencia = agora + CONFERIR_MS;

        // 2) alvo sumido: limpa em silêncio; cláusula tipo 2: dash que afasta ou fuga quebra
        for (EstadoClausulas.Clausula c : new ArrayList<>(e.clausulas)) {
            double distAgora = ctx.distanciaAte(c.alvo);
            // NaN distance means the target could not be measured; the clause vanishes without
            // honour, cost or break.
            if (Double.isNaN(distAgora)) { e.clausulas.remove(c); continue; }
            if (c.tipo != 2) continue;

            boolean redirecionou = false;
            // A dash recorded by aoTecnicaDoAlvo is judged 250 ms later: if the target is more
            // than 1 block farther than at the dash, e.g. 5.0 then 6.2, it is a break charged to
            // the dash's cooldown key. dashEm is zeroed first, so each dash is judged once.
            if (c.dashEm > 0 && agora - c.dashEm >= 250L) {
                redirecionou = Double.isFinite(c.dashDist) && distAgora > c.dashDist + 1.0;
                String chaveDoDash = c.dashChave;
                c.dashEm = 0L;
                if (redirecionou) { quebra(ctx, e, c, chaveDoDash, false); continue; }
            }
            // fuga = recuo >= fugaBlocos desde o marco (válido por 600 ms); o marco é replantado a cada 300 ms
            if (Double.isNaN(c.distRef) || agora - c.distRefEm > 600L) {
                c.distRef = distAgora; c.distRefEm = agora;
            } else if (distAgora - c.distRef >= ctx.numero(D_FUGA_BLOCOS, c.jogador)) {
                quebra(ctx, e, c, c.dashEm > 0 ? c.dashChave : "", false);
            } else if (agora - c.distRefEm >= 300L) {
                c.distRef = distAgora; c.distRefEm = agora;
            }
        }
    }

    // ===== DOM =====

    @Override
    public ResultadoDom aoUsarDom(ContextoDivino ctx, EstadoClausulas e, DomEntrada.Acao acao, int guau) {
        long agora = ctx.agoraMs();
        // Holding goes straight to selar, which has its own checks; the refusals below apply only
        // to a tap.
        if (acao == DomEntrada.Acao.SEGURAR) return selar(ctx, e, agora);

        if (!PonteII.ligada(ctx, ItemKit.DOM, "dom")) return ResultadoDom.recusado("desligado");
        if (agora < e.feQuebradaAte) return ResultadoDom.recusado("p2.demon.fe_quebrada");
        if (agora < e.domProntoEm) return ResultadoDom.recusado("recarga");
        // The cap is the smaller of R_ALVOS and R_MAX (3 and 3 by default), the same cap selar
        // requires to be full.
        if (e.clausulas.size() >= Math.min((int) ctx.numero(R_ALVOS), (int) ctx.numero(R_MAX))) return ResultadoDom.recusado("cheio");

        ContextoDivino.AlvoVisto alvo = ctx.alvoNaFrente(ctx.numero(D_ALCANCE), ctx.numero(D_CONE));
        if (alvo == null) return ResultadoDom.recusado("sem_alvo");
        // A target holds at most one clause, so e.de and lacre can look one up by id.
        if (e.de(alvo.id()) != null) return ResultadoDom.recusado("p2.demon.ja_tem");

        // guau 2 maps to type 2 (dash and flee), 3 or 4 to type 3 (strong hit), and any other
        // value to type 1 (repetition).
        int tipo = guau == 2 ? 2
                : guau == 3 || guau == 4
                ? 3 : 1;
        // Duration plus the one-shot bonus from aplicarBonusDeixa, e.g. 6 s and 1000 ms gives 7000
        // ms; the bonus is zeroed straight after, so it feeds only this clause.
        long duracao = (long) (ctx.numero(D_DURACAO, alvo.jogador()) * 1000) + Math.max(0, e.bonusProximaMs);
        e.bonusProximaMs = 0;

        EstadoClausulas.Clausula nova = new EstadoClausulas.Clausula(alvo.id(), tipo, alvo.jogador(), agora, agora + duracao);
        // The position is stored once here and is what visivel draws the mark above; nothing shown
        // updates it afterwards.
        ContextoDivino.Posicao pos = alvo.posicao() != null ? alvo.posicao() : ctx.posicaoDe(alvo.id());
        if (pos != null) { nova.x = pos.x(); nova.y = pos.y(); nova.z = pos.z(); }
        nova.rede = PonteII.idRede(ctx, alvo.id());
        // Seeding the flee reference now means the first check in aoPasso measures from the moment
        // of imposing.
        nova.distRef = ctx.distanciaAte(alvo.id());
        nova.distRefEm = agora;
        e.clausulas.add(nova);
        // The tap cooldown shares domProntoEm with selar and with the reductions in juros.
        e.domProntoEm = agora + (long) (ctx.numero(D_RECARGA) * 1000);
        e.contagens.somar("clausula");
        ctx.evento(EV_IMPOS, tipo, e.clausulas.size());
        return ResultadoDom.usado(0);
    }

    /** SELAR: com todas as cláusulas impostas, quebra todas de uma vez e abre a recarga própria do selo. */
    private ResultadoDom selar(ContextoDivino ctx, EstadoClausulas e, long agora) {
        // Sealing needs kit level 2, is separately switchable, and shares the Dom cooldown with
        // tapping.
        if (ctx.nivelKit() < 2) return ResultadoDom.recusado("maestria");
        if (!PonteII.ligada(ctx, ItemKit.DOM, "domSegurar")) return ResultadoDom.recusado("desligado");
        if (agora < e.domProntoEm) return ResultadoDom.recusado("recarga");
        int alvos = Math.min((int) ctx.numero(R_ALVOS), (int) ctx.numero(R_MAX));
        // Every slot must be filled, e.g. 2 clauses against a cap of 3 is refused.
        if (e.clausulas.size() < alvos) return ResultadoDom.recusado("p2.demon.tres");

        // A copy is iterated because quebra removes each clause from e.clausulas.
        List<EstadoClausulas.Clausula> selecionados = new ArrayList<>(e.clausulas);
        boolean pvp = ctx.emPvp();
        for (EstadoClausulas.Clausula c : selecionados) {
            // The seal counts as PvP if the context is PvP or any sealed target is a player, and
            // that choice picks the S_RECARGA value below.
            pvp |= c.jogador;
            quebra(ctx, e, c, "", true);   // cada cláusula quebra como selada
        }
        e.contagens.somar("selado");
        e.forteAte = agora + FORTE_MS;     // marca visível do selo
        // proeza: selar alvos suficientes de uma vez
        if (selecionados.size() >= (int) ctx.numero(Q_SELADO)) {
            // The achievement is credited against the first sealed target.
            PonteII.proeza(ctx, PROEZA_B, selecionados.get(0).alvo);
        }
        // recarga do selo (valor de PvP se algum alvo for jogador)
        e.domProntoEm = agora + (long) (ctx.numero(S_RECARGA, pvp) * 1000);
        return ResultadoDom.usado(0);
    }

    // ===== QUEBRA / JUROS / HONRA =====

    void quebra(ContextoDivino ctx, EstadoClausulas e, EstadoClausulas.Clausula c, String chaveJuro, boolean selado) {
        // Removal doubles as the guard: a clause already broken, honoured or cleared returns
        // false, so the same clause is never punished twice.
        if (!e.clausulas.remove(c)) return;
        long agora = ctx.agoraMs();
        boolean pvp = c.jogador;
        // Hits the target as KI with reach D_ALCANCE plus 4 blocks, so a target slightly past
        // imposing range is still struck.
        ctx.golpear(c.alvo, ctx.numero(D_QUEBRA, pvp), TipoGolpe.KI, "quebra_de_pacto", ctx.numero(D_ALCANCE, pvp) + 4.0);
        if (c.tipo == 2) {
            // Type 2 also gets an impulse relative to the holder's position, with the magnitude
            // forced negative.
            ctx.impulso(c.alvo, ctx.posicao(), -Math.abs(ctx.numero(D_PUXA_FUGA, pvp)));
        }
        // Break times feed quebrasNaJanela and estadoAlto.
        e.quebras.addLast(agora);
        e.honradasSeguidas = 0;                                                        // quebrar reinicia o preço
        // Marks the target as a debtor for K_DEVEDOR_S seconds, which reacaoExtra reads.
        e.devedor.put(c.alvo, agora + (long) (ctx.numero(K_DEVEDOR_S) * 1000));
        e.contagens.somar("quebra");
        // Fires on the 3rd, 6th, 9th break and so on when Q_QUEBRAS is 3; Math.max(1, ...)
        // prevents a modulo by zero.
        if (++e.quebrasNaLuta % Math.max(1, (int) ctx.numero(Q_QUEBRAS)) == 0) PonteII.proeza(ctx, PROEZA_A, c.alvo);
        // O chefe_sem_pagar exige CONTINUIDADE no mesmo chefe; pegar outro chefe zera a corrente, e uma
        // quebra em mob comum não toca contador nenhum.
        if (PonteII.chefe(ctx, c.alvo)) {
            if (!c.alvo.equals(e.chefeAlvo)) { e.chefeAlvo = c.alvo; e.chefeSeguidas = 0; }
            // Equality means the achievement fires once per chain, on reaching the count exactly;
            // honrar also zeroes this chain.
            if (++e.chefeSeguidas == (int) ctx.numero(Q_CHEFE)) PonteII.proeza(ctx, PROEZA_C, c.alvo);
        }
        ctx.evento(EV_QUEBRA, c.tipo, selado ? 1 : 0);
        // Juros runs after every successful break, including each clause broken by a seal.
        juros(ctx, e, c, chaveJuro);
    }

    /** JUROS a cada quebra: a técnica do alvo esfria (graca.recargaAlvoS) e o Dom adianta (graca.tiraDoDomS). */
    void juros(ContextoDivino ctx, EstadoClausulas e, EstadoClausulas.Clausula c, String chaveJuro) {
        // With the GRACA item or switch off, a break still hurts the target but charges no
        // interest.
        if (!PonteII.ligada(ctx, ItemKit.GRACA, "graca", c.jogador)) return;
        long agora = ctx.agoraMs();
        boolean nova = false;
        // An empty key, as passed by seals and by hits taken, adds no cooldown to the target's
        // technique.
        if (chaveJuro != null && !chaveJuro.isEmpty()) {
            var esfriadas = ctx.somarRecargaAlvo(c.alvo, chaveJuro, (long) (ctx.numero(G_RECARGA_ALVO, c.jogador) * 1000));
            // An empty result from somarRecargaAlvo marks the charge as new, and tecnicasCobradas
            // counts each key's first new charge only once.
            if (esfriadas.isEmpty()) { nova = true; if (e.tecnicasCobradas.add(chaveJuro)) e.contagens.somar("juros_tecnica_nova"); }
        }
        // Pulls the Dom forward but never into the past, e.g. ready at now+1000 minus 3000 becomes
        // now.
        e.domProntoEm = Math.max(agora, e.domProntoEm - (long) (ctx.numero(G_TIRA_DOM, c.jogador) * 1000));
        e.contagens.somar("juros");
        ctx.evento(EV_JUROS, nova ? 1 : 0, 0);
        PonteII.graca(ctx, "juros_do_makai", c.alvo);
    }

    void honrar(ContextoDivino ctx, EstadoClausulas e, EstadoClausulas.Clausula c) {
        e.contagens.somar("honrada");
        // Honouring any clause, free or not, ends the boss chain.
        e.chefeSeguidas = 0;
        if (c.livre) return;                                                           // cláusula livre não cobra preço
        if (!PonteII.ligada(ctx, ItemKit.PRECO, "preco", c.jogador)) return;
        BigDecimal vidaMax = ctx.vidaMaxima();
        // Without a positive max life the life payment is skipped, but the streak below still
        // advances.
        if (vidaMax != null && vidaMax.signum() > 0) {
            // Passes D_HONRAR and D_PISO as fractions of max life, e.g. 200 max with 4 and 15
            // gives 8 and 30; negative settings are floored at 0.
            ctx.pagarVida(vidaMax.multiply(BigDecimal.valueOf(Math.max(0, ctx.numero(D_HONRAR, c.jogador)) / 100.0)),
                    vidaMax.multiply(BigDecimal.valueOf(Math.max(0, ctx.numero(D_PISO, c.jogador)) / 100.0)));
        }
        PonteII.preco(ctx, "honrar");
        e.honradasSeguidas++;
        ctx.evento(EV_HONRADA, e.honradasSeguidas, 0);
        // After P_HONRADAS honoured clauses in a row (3 by default), tapping is refused for
        // P_SEM_IMPOR seconds through feQuebradaAte, and the streak restarts; any break also
        // restarts it.
        if (e.honradasSeguidas >= (int) ctx.numero(P_HONRADAS, c.jogador)) {
            e.honradasSeguidas = 0;
            e.feQuebradaAte = ctx.agoraMs() + (long) (ctx.numero(P_SEM_IMPOR, c.jogador) * 1000);
            e.contagens.somar("fe_quebrada");
            ctx.evento(EV_FE, 0, 0);
            ctx.aviso("message.dragonminez.divino.p2.demon.fe_quebrada");
            PonteII.preco(ctx, "fe_quebrada");
        }
    }

    // ===== chaves =====

    static String chaveRecarga(GanchosII.TecnicaUsada t) {
        // Maps what the target used to the cooldown key that juros lengthens; an empty string
        // means nothing is charged.
        return switch (t.categoria()) {
            case TECNICA -> t.id() == null ? "" : t.id();
            case DASH -> t.id() != null && t.id().toLowerCase(Locale.ROOT).contains("double")
                    ? "DoubleDashCooldown" : "DashCooldown";
            // zanzoken is never charged, it_combate is charged under its own id, and any other
            // teleport uses TeleportCooldown.
            case TELEPORTE -> "zanzoken".equals(t.id()) ? "" : "it_combate".equals(t.id()) ? t.id() : "TeleportCooldown";
            default -> "";
        };
    }

    static boolean forteNovo(EstadoClausulas e, UUID alvo, long agora) {
        Long ultimo = e.forteVisto.put(alvo, agora);
        // put replaces the stored time even when returning false, so hits at 1000, 1300 and 1650
        // ms count once: each is under 400 ms after the one before.
        return ultimo == null || agora - ultimo >= MESMO_FORTE_MS || agora < ultimo;
    }

    /**
     * Keys compared by type 1 clauses; the t: prefix keeps technique ids apart from the fixed
     * words, and GOLPE_FORTE shares forte with chaveGolpe, so a strong technique followed by a
     * strong hit matches.
     */
    static String chaveRepeticao(GanchosII.TecnicaUsada t) {
        return switch (t.categoria()) {
            case TECNICA -> t.id() == null || t.id().isEmpty() ? "" : "t:" + t.id();
            case DASH -> "dash";
            case TELEPORTE -> "teleporte";
            case GOLPE_FORTE -> "forte";
            default -> "";
        };
    }

    // ===== INTERCEPTADOR: a técnica que o devedor USA =====

    @Override
    public void aoTecnicaDoAlvo(ContextoDivino ctx, EstadoClausulas e, GanchosII.TecnicaUsada t) {
        List<EstadoClausulas.Clausula> cps = e.doAlvo(t.alvo());
        if (cps.isEmpty()) return;
        long agora = ctx.agoraMs();
        // A repeated strong hit inside MESMO_FORTE_MS is ignored for every clause of this target.
        if (t.categoria() == GanchosII.Categoria.GOLPE_FORTE && !forteNovo(e, t.alvo(), agora)) return;  // forte repetido conta uma vez

        for (EstadoClausulas.Clausula c : cps) {
            switch (c.tipo) {
                case 2 -> {                                                              // redirecionamento do impulso
                    if (t.categoria() != GanchosII.Categoria.DASH && t.categoria() != GanchosII.Categoria.TELEPORTE) break;
                    // Type 2 only records the dash or teleport here; aoPasso decides 250 ms later
                    // whether it moved the target away.
                    c.dashEm = agora;
                    c.dashDist = ctx.distanciaAte(t.alvo());
                    c.dashChave = chaveRecarga(t);
                }
                case 3 -> {                                                              // o forte ENFRAQUECE (1,5 s)
                    if (t.categoria() != GanchosII.Categoria.GOLPE_FORTE) break;
                    // Breaking a type 3 clause also leaves the target weakened, so its next hit is
                    // reduced once within ENFRAQUECER_MS.
                    e.enfraquecer.put(t.alvo(), agora + ENFRAQUECER_MS);
                    quebra(ctx, e, c, chaveRecarga(t), false);                          // a quebra cobra o juro
                }
                case 1 -> {                                                              // repetição quebra E enfraquece
                    String chave = chaveRepeticao(t);
                    if (chave.isEmpty()) break;
                    // Two equal keys in a row break, e.g. dash then dash; dash then teleport only
                    // replaces ultima with teleport.
                    if (chave.equals(c.ultima)) {
                        e.enfraquecer.put(t.alvo(), agora + ENFRAQUECER_MS);
                        quebra(ctx, e, c, chaveRecarga(t), false);
                    } else {
                        c.ultima = chave;
                    }
                }
                default -> { }
            }
        }
    }

    // ===== INTERCEPTADOR: a técnica que acerta o devedor =====

    static String chaveGolpe(GolpeDivino g, boolean pvp) {
        TipoGolpe tipo = g.tipo();
        // Combo, other, environment and counter hits never count toward repetition; the pvp flag
        // comes from the clause's target being a player.
        if (tipo == TipoGolpe.COMBO || tipo == TipoGolpe.OUTRO || tipo == TipoGolpe.AMBIENTE || tipo == TipoGolpe.CONTRA) return "";
        // contra jogador o ki não conta como repetição
        if (pvp && tipo == TipoGolpe.KI) return "";
        if (tipo == TipoGolpe.FORTE) return "forte";
        return "g:" + tipo.name() + ":" + g.habilidade();
    }

    @Override
    public void contribuirRecebido(ContextoDivino ctx, EstadoClausulas e, GolpeDivino golpe, PedidosDano dano) {
        // Damage from the mechanic itself or with no attacker is ignored.
        if (golpe.daMecanica() || golpe.atacante() == null) return;
        UUID atacante = golpe.atacante();
        long agora = ctx.agoraMs();
        // abs guarantees the reduction is passed as a negative amount whatever the configured
        // sign.
        double precoDano = Math.abs(ctx.numero(D_ENFRAQUECE, golpe.pvp()));

        // ENFRAQUECER: o primeiro golpe do alvo enfraquecido sai reduzido (qualquer tipo de golpe)
        Long enfraq = e.enfraquecer.get(atacante);
        // The weakened flag is consumed by the first hit of any kind and returns before clause
        // checks, so that hit cannot also break a clause.
        if (enfraq != null && agora < enfraq) {
            e.enfraquecer.remove(atacante);
            dano.recebido(-precoDano, "p2.demon.quebra");
            return;
        }

        // forte repetido não conta de novo; só a primeira quebra deste golpe reduz o dano
        if (golpe.forte() && !forteNovo(e, atacante, agora)) return;
        boolean recolheu = false;
        for (EstadoClausulas.Clausula c : e.doAlvo(atacante)) {
            if (c.tipo == 3 && golpe.forte()) {
                // Several clauses may break from one hit, but only the first reduces its damage.
                if (!recolheu) dano.recebido(-precoDano, "p2.demon.golpe_forte");    // a primeira reduz o dano
                recolheu = true;
                // Clauses broken by hits pass an empty key, so juros adds no target cooldown here.
                quebra(ctx, e, c, "", false);
            } else if (c.tipo == 1) {                                                // repetição quebra
                String chaveN = chaveGolpe(golpe, c.jogador);
                if (chaveN.isEmpty()) continue;
                if (chaveN.equals(c.ultima)) {
                    if (!recolheu) dano.recebido(-precoDano, "p2.demon.repeticao");
                    recolheu = true;
                    quebra(ctx, e, c, "", false);
                } else {
                    c.ultima = chaveN;
                }
            }
        }
    }

    /**
     * Defeat and world change drop clauses silently, with no honour cost and no break.
     */
    @Override public void aoDerrotar(ContextoDivino ctx, EstadoClausulas e, UUID alvo) { e.clausulas.removeAll(e.doAlvo(alvo)); }
    @Override public void aoTrocarMundo(ContextoDivino ctx, EstadoClausulas e) { e.clausulas.clear(); }

    // ===== LACRE DE CERA =====

    private void lacre(ContextoDivino ctx, EstadoClausulas e, UUID alvo) {
        EstadoClausulas.Clausula c = e.de(alvo);
        if (c == null || c.renovada) return;
        c.renovada = true;
        // Renewal resets the deadline to a full D_DURACAO from now, without the one-shot bonus,
        // and only once per clause.
        c.ate = ctx.agoraMs() + (long) (ctx.numero(D_DURACAO, c.jogador) * 1000);
        e.contagens.somar("lacre");
        ctx.evento(EV_LACRE, c.tipo, 0);
    }

    // ===== GANCHOS II =====

    @Override
    public double alcanceFinalExtra(EstadoClausulas e, UUID alvo) {
        return (e.de(alvo) != null) ? 1.0 : 0.0;                                          // alvo com cláusula: +1
    }

    @Override
    public int reacaoExtra(EstadoClausulas e, UUID atacante, LadoGolpe lado, boolean pvp, long agora) {
        Long ate = atacante == null ? null : e.devedor.get(atacante);
        // While an attacker owes a debt from a break, the holder gets +1 reaction, in PvP only.
        return (pvp && ate != null && agora < ate) ? 1 : 0;                               // devedor: +1 de reação
    }

    @Override
    public void aoGolpeExclusivo(EstadoClausulas e, String id, UUID atingido, boolean pvp, double alcance, long agora) {
        // Only a PvP hit on a known target is stored; aoPasso applies it on the next step.
        if ("lacre_de_cera".equals(id) && pvp && atingido != null) e.lacrePendente = atingido;
    }

    // ===== LEITURA =====

    @Override
    public void painel(ContextoDivino ctx, EstadoClausulas e, PainelDados d) {
        long agora = ctx.agoraMs();
        int max = (int) ctx.numero(R_MAX);
        d.valor(0, e.clausulas.size()).valor(1, max).valor(2, e.degrau);
        long ate1 = 0, ate2 = 0, ate3 = 0;
        for (EstadoClausulas.Clausula c : e.clausulas) {
            // Only the latest deadline per type is shown, so two type 1 clauses share one timer
            // slot.
            if (c.tipo == 1) ate1 = Math.max(ate1, c.ate);
            else if (c.tipo == 2) ate2 = Math.max(ate2, c.ate);
            else if (c.tipo == 3) ate3 = Math.max(ate3, c.ate);
        }
        d.prazo(3, ate1 > 0 ? PonteII.prazo(ate1) : 0).prazo(4, ate2 > 0 ? PonteII.prazo(ate2) : 0)
                .prazo(5, ate3 > 0 ? PonteII.prazo(ate3) : 0);
        boolean fe = agora < e.feQuebradaAte;
        d.bandeiras(6, fe).prazo(7, fe ? PonteII.prazo(e.feQuebradaAte) : 0)
                .valor(8, e.honradasSeguidas).valor(9, quebrasNaJanela(ctx, e))
                .prazo(10, agora < e.domProntoEm ? PonteII.prazo(e.domProntoEm) : 0)
                .valor(11, (int) (Math.max(0, e.bonusProximaMs) / 100L)); // bônus em décimos de segundo
        // estado alto; selo pronto (maestria 2, cláusulas no máximo, Dom fora da recarga)
        d.bandeiras(12, estadoAlto(ctx, e), ctx.nivelKit() >= 2 && e.clausulas.size() >= max && agora >= e.domProntoEm);
    }

    int quebrasNaJanela(ContextoDivino ctx, EstadoClausulas e) {
        long agora = ctx.agoraMs(), janela = (long) (ctx.numero(A_EM_S) * 1000);
        int n = 0;
        // Counts breaks still inside the window; aoPasso prunes the deque to the same window.
        for (long m : e.quebras) if (agora - m <= janela) n++;
        return n;
    }

    @Override
    public void visivel(ContextoDivino ctx, EstadoClausulas e, VisivelDados d) {
        long agora = ctx.agoraMs();
        d.valor(0, e.clausulas.size()).valor(1, (int) ctx.numero(R_MAX))
                .bandeiras(2, estadoAlto(ctx, e), agora < e.forteAte, agora < e.feQuebradaAte)
                .valor(3, quebrasNaJanela(ctx, e)).valor(7, e.degrau);
        int i = 1;
        for (EstadoClausulas.Clausula c : e.clausulas) {
            // Marks are numbered 1 to 3 and drawn 2.4 blocks above the position stored when the
            // clause was imposed.
            if (i > 3) break;
            // marcas numeradas sobre cada alvo preso (até 3)
            d.marca(new VisivelDados.Marca(0, i++, c.x, c.y + 2.4, c.z,
                    0.5f, c.ate, c.tipo, 3, c.rede, null));
        }
    }

    // ===== CORRENTE II =====

    @Override public int recursoII(EstadoClausulas e) { return e == null ? 0 : e.clausulas.size(); }
    /**
     * High state holds while breaks within A_EM_S reach A_QUEBRAS, e.g. 2 breaks in 20 s.
     */
    @Override public boolean estadoAlto(ContextoDivino ctx, EstadoClausulas e) { return quebrasNaJanela(ctx, e) >= (int) ctx.numero(A_QUEBRAS); }

    // ===== DEIXA =====

    @Override
    public void aplicarBonusDeixa(ContextoDivino ctx, EstadoClausulas e, boolean run, boolean dieta) {
        // No bonus without lapidacao or while in high state; run picks X_LAPIDADA, otherwise
        // X_NIVEL.
        if (ctx.lapidacao() <= 0 || estadoAlto(ctx, e)) return;
        // dieta selects the paired value and halves it, e.g. 2 becomes 1 s; max keeps the larger
        // pending bonus until the next imposition uses it.
        double s = ctx.numero(run ? X_LAPIDADA : X_NIVEL, dieta) * (dieta ? 0.5 : 1.0);
        if (s > 0) e.bonusProximaMs = Math.max(e.bonusProximaMs, (long) (s * 1000));
    }

    /**
     * The price counts as active during the lockout started by the honour streak.
     */
    @Override public boolean precoAtivo(ContextoDivino ctx, EstadoClausulas e) { return ctx.agoraMs() < e.feQuebradaAte; }
    @Override public long precoRestanteMs(ContextoDivino ctx, EstadoClausulas e) { return Math.max(0, e.feQuebradaAte - ctx.agoraMs()); }

    @Override
    public void aoGuardar(ContextoDivino ctx, EstadoClausulas e, double fracao) { e.clausulas.clear(); e.enfraquecer.clear(); e.lacrePendente = null; }

    @Override
    public boolean aoRestaurar(ContextoDivino ctx, EstadoClausulas e, long ms) {
        e.degrau = Math.max(0, Math.min(3, ctx.lapidacao()));
        return true;
    }

    // ===== CONTAGENS =====

    @Override public List<String> valores() { return List.of("clausulas", "vida_pct", "quebras_20s", "honradas_seguidas"); }
    @Override public List<String> eventos() { return List.of("clausula", "quebra", "honrada", "selado", "juros", "juros_tecnica_nova", "fe_quebrada", "lacre"); }
    @Override public Contagens contagens(EstadoClausulas e) { return e.contagens; }

    @Override
    public double valor(EstadoClausulas e, String chave) {
        return switch (chave == null ? "" : chave) {
            case "clausulas" -> e.clausulas.size();
            // A negative cached fraction reads as NaN; otherwise it becomes a percentage, e.g.
            // 0.42 gives 42.
            case "vida_pct" -> e.vidaPct < 0 ? Double.NaN : e.vidaPct * 100.0;
            case "quebras_20s" -> e.quebras.size();
            case "honradas_seguidas" -> e.honradasSeguidas;
            default -> Double.NaN;
        };
    }
}
