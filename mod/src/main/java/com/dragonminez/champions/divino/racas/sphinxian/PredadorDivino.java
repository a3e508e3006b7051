package com.dragonminez.champions.divino.racas.sphinxian;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.DivinoTetos;
import com.dragonminez.champions.divino.DomEntrada;
import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.divino.ItemKit;
import com.dragonminez.champions.divino.LadoGolpe;
import com.dragonminez.champions.divino.MecanicaDivina;
import com.dragonminez.champions.divino.MotivoFim;
import com.dragonminez.champions.divino.Movimento;
import com.dragonminez.champions.divino.PainelDados;
import com.dragonminez.champions.divino.PedidosDano;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.ResultadoDom;
import com.dragonminez.champions.divino.VisivelDados;
import com.dragonminez.champions.divino.troca.PerdaLado;
import com.dragonminez.champions.divino.troca.TrocaLadoI;
import com.dragonminez.champions.linhagem.TipoGolpe;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Function;

/**
 * Mecânica do predador Sphinxian: marca um alvo, sorteia um lado (arco) a acertar, acumula instinto com golpes
 * certeiros nesse lado e o gasta no bote, que aparece atrás do alvo.
 */
public final class PredadorDivino implements MecanicaDivina<EstadoEspreita>, TrocaLadoI<EstadoEspreita> {

    public static final int ESQUEMA = 1; // versão do formato do painel

    // eventos
    public static final int EV_CERTEIRA = 100;   // a=instinto após, b=ganho
    public static final int EV_ARCO = 101;       // a=index lado 1..4, b=motivo (0 novo alvo,1 relógio,2 certeira)
    public static final int EV_ESCORREU = 102;   // a=instinto após
    public static final int EV_RASPAO = 103;     // a=instinto após, b=1 se gastou instinto
    public static final int EV_BOTE = 104;       // a=instinto gasto, b=1 se armou o eco
    public static final int EV_EXPOSTO = 105;    // a=duração
    public static final int EV_ALVO_PERDIDO = 106; // a=motivo (1 esqueceu, 0 distância, 2 troca de mundo)

    // índices do painel binário
    public static final int P_INSTINTO = 0, P_MAX = 1, P_ARCO = 2, P_ESCORRE = 3, P_RASPAO = 4, P_EXPOSTO = 5, P_ARCO_MUDA = 6, P_BANDEIRAS = 7, P_UUID = 8;

    // bandeiras do painel
    public static final int B_ALVO = 0, B_RASPAO_PRONTO = 1, B_BOTE_PRONTO = 2, B_FLANCO_AMBOS = 3, B_PAUSADA = 4, B_ALVO_JOGADOR = 5, B_EXPOSTO = 6, B_GRACA = 7, B_PRECO = 8;

    // chaves de número (padrões abaixo)
    public static final String INST_MAX = "instintoMax";
    public static final String ALVO_MS = "alvoEsqueceMs", ALVO_TROCA_MS = "alvoTrocaMs", ALVO_DIST = "alvoDistanciaMax", ARCO_CANSA = "arcoCansaMs";
    public static final String PESO_FRENTE = "arcoPesoFrente", PESO_FLANCO = "arcoPesoFlanco", PESO_COSTAS = "arcoPesoCostas", FLANCO_AMBOS = "flancoAmbos";
    public static final String MICRO_FOLGA = "microFolgaMs";
    public static final String CERTEIRA_BONUS = "certeiraBonus", CERTEIRA_GANHO = "certeiraGanho", CERTEIRA_FIN = "certeiraFinalizacaoExtra", CERTEIRA_POSTURA = "certeiraPostura";
    public static final String PREGUICA_MS = "preguicaMs", ESCORRE_MS = "escorreMs", PREG_SO_LUTA = "preguicaSoEmLuta", PREG_RAIO = "preguicaRaio";
    public static final String RASPAO_FRACAO = "raspaoFracao", RASPAO_RECARGA = "raspaoRecargaMs", RASPAO_CUSTO = "raspaoCusto", RASPAO_RACIAL = "raspaoRacialFator";
    public static final String BOTE_MIN = "boteInstintoMin", BOTE_ALCANCE = "boteAlcance", BOTE_ATRAS = "boteDistanciaAtras", BOTE_BASE = "boteMultBase", BOTE_POR = "boteMultPorInstinto", BOTE_RECARGA = "boteRecargaMs", BOTE_CONFIRMA = "boteConfirmaMs", PRENDE_INSTINTO = "botePrendeInstinto", PRENDE_KIT = "botePrendeKitMin";
    public static final String ECO_MS = "boteEcoMs", ECO_MULT = "boteEcoMult", EXPOSTO_MS = "expostoMs", EXPOSTO_FATOR = "expostoFator";

    static final long VERIFICA_MS = 500L; // intervalo da checagem de distância do alvo

    private static final Map<String, DivinoConfig.Par> PADROES = padroes();

    private static Map<String, DivinoConfig.Par> padroes() {
        Map<String, DivinoConfig.Par> m = new LinkedHashMap<>();
        m.put(INST_MAX, DivinoConfig.Par.igual(5));  // 1..10
        m.put(ALVO_MS, DivinoConfig.Par.igual(8000)); // esquece o alvo após 8s sem vê-lo
        m.put(ALVO_TROCA_MS, DivinoConfig.Par.igual(3000)); // morde outro alvo só se o atual sumiu há mais de 3.0s
        m.put(ALVO_DIST, DivinoConfig.Par.igual(48));   // perde o alvo além de 48 blocos
        m.put(ARCO_CANSA, new DivinoConfig.Par(7000, 5000)); // a espreita troca de arco após 7s (5s PvP)
        m.put(PESO_FRENTE, DivinoConfig.Par.igual(1));  // pesos do sorteio do arco (proporção, não soma 1)
        m.put(PESO_FLANCO, DivinoConfig.Par.igual(2));  // cada flanco
        m.put(PESO_COSTAS, new DivinoConfig.Par(2, 1)); // costas
        m.put(FLANCO_AMBOS, DivinoConfig.Par.igual(1)); // >=0.5 ⇒ ambos os flancos contam
        m.put(MICRO_FOLGA, new DivinoConfig.Par(900, 500)); // após um micro-dash, o eixo oposto ainda fecha a CERTEIRA
        m.put(CERTEIRA_BONUS, new DivinoConfig.Par(0.15, 0.08));
        m.put(CERTEIRA_GANHO, DivinoConfig.Par.igual(1));
        m.put(CERTEIRA_FIN, DivinoConfig.Par.igual(1)); // finalização dá +1 extra
        m.put(CERTEIRA_POSTURA, new DivinoConfig.Par(0.25, 0.12)); // +25% de postura no golpe certeiro
        m.put(PREGUICA_MS, new DivinoConfig.Par(6000, 4500)); // sem acertar por 6s, cada grau some em 1,5s
        m.put(ESCORRE_MS, new DivinoConfig.Par(1500, 1200)); // intervalo entre graus perdidos
        m.put(PREG_SO_LUTA, DivinoConfig.Par.igual(1)); // >=0.5 ⇒ só some em luta (sem adversário próximo, o relógio trava)
        m.put(PREG_RAIO, DivinoConfig.Par.igual(24)); // raio de "perto o bastante" para a luta contar
        m.put(RASPAO_FRACAO, new DivinoConfig.Par(0.65, 0.35)); // escudo = fração do golpe do adversário
        m.put(RASPAO_RECARGA, new DivinoConfig.Par(10000, 14000));
        m.put(RASPAO_CUSTO, DivinoConfig.Par.igual(1));
        m.put(RASPAO_RACIAL, DivinoConfig.Par.igual(0.5)); // fator da recarga com a passiva racial ativa
        m.put(BOTE_MIN, DivinoConfig.Par.igual(3)); // instinto mínimo para o bote
        m.put(BOTE_ALCANCE, new DivinoConfig.Par(14, 10));
        m.put(BOTE_ATRAS, DivinoConfig.Par.igual(1.6)); // o bote aparece 1,6 bloco ATRÁS do alvo
        m.put(BOTE_BASE, new DivinoConfig.Par(0.7, 0.45));
        m.put(BOTE_POR, new DivinoConfig.Par(0.34, 0.14)); // multiplicador += instinto*por
        m.put(BOTE_RECARGA, new DivinoConfig.Par(6000, 9000));
        m.put(BOTE_CONFIRMA, DivinoConfig.Par.igual(900)); // janela para o acerto do bote chegar
        m.put(PRENDE_INSTINTO, DivinoConfig.Par.igual(5));  // instinto mínimo para o eco do bote
        m.put(PRENDE_KIT, DivinoConfig.Par.igual(2));
        m.put(ECO_MS, DivinoConfig.Par.igual(350));
        m.put(ECO_MULT, new DivinoConfig.Par(0.5, 0.3));
        m.put(EXPOSTO_MS, new DivinoConfig.Par(2500, 2000));
        m.put(EXPOSTO_FATOR, new DivinoConfig.Par(0.15, 0.08)); // +15% de dano recebido enquanto exposto
        // The map is immutable and is shared as-is by numerosPadrao.
        return Map.copyOf(m);
    }

    /** Padrão de uma chave de número desta mecânica. */
    public static DivinoConfig.Par padraoDe(String chave) {
        return PADROES.get(chave);
    }

    private final Random sorte;
    /** Fonte do mundo (distâncias e teleporte) por contexto. */
    private final Function<ContextoDivino, MundoPredador> mundo;

    public PredadorDivino() {
        this(new Random(), d -> MundoPredadorServidor.de(d));
    }

    /** Sorte e mundo injetáveis; nulos caem no padrão. */
    public PredadorDivino(Random sorte, Function<ContextoDivino, MundoPredador> mundo) {
        this.sorte = sorte != null ? sorte : new Random();
        // A null world source falls back to VAZIO for every context.
        this.mundo = mundo != null ? mundo : d -> MundoPredador.VAZIO;
    }

    @Override public RacaDivina raca() { return RacaDivina.SPHINXIAN; }
    @Override public int esquemaPainel() { return ESQUEMA; }

    @Override
    public Map<String, DivinoConfig.Par> numerosPadrao() {
        return PADROES;
    }

    /**
     * Each state keeps the world it was created for. mundoDe covers a null one.
     */
    @Override public EstadoEspreita novoEstado(ContextoDivino d) { EstadoEspreita e = new EstadoEspreita(); e.mundo = mundo.apply(d); return e; }

    @Override
    public void aoPasso(ContextoDivino d, EstadoEspreita s, long dtMs) {
        long agora = d.agoraMs();
        s.instinto = Math.max(0, Math.min(max(d), s.instinto)); // o máximo pode ter mudado

        // eco do Bote: segundo golpe adiado
        if (s.ecoEm > 0 && agora >= s.ecoEm) {
            UUID alvo = s.ecoAlvo;
            double mult = s.ecoMult;
            s.ecoEm = 0L; s.ecoAlvo = null; s.ecoMult = 0.0;
            if (alvo != null && !d.suprimido() && mult > 0) { // suprimido não dispara o eco
                d.golpear(alvo, mult, TipoGolpe.FORTE, "bote_eco");
            }
        }

        // Confirmation runs before vigiarAlvo so the exposure duration still reads the pvp of the
        // target before it can be dropped.
        confirmarBote(d, s, agora);
        vigiarAlvo(d, s, agora);
        preguica(d, s, agora);
    }

    /** Bote sem acerto confirmado a tempo deixa o predador exposto (com o Preço). */
    private void confirmarBote(ContextoDivino d, EstadoEspreita s, long now) {
        // Only acts once the window has closed. While it is still open, boteAcertou can still be
        // set by aoAcertar.
        if (s.boteConfirmaAte <= 0L || now <= s.boteConfirmaAte) return;
        boolean acertou = s.boteAcertou;
        s.boteConfirmaAte = 0L; s.boteAcertou = false;
        if (acertou || !d.item(ItemKit.PRECO)) return;
        long dur = (long) Math.max(0.0, d.numero(EXPOSTO_MS, pvpDoAlvo(d, s)));
        if (dur <= 0L) return;
        // Max keeps a longer exposure that is already running from being shortened.
        s.expostoAte = Math.max(s.expostoAte, now + dur);
        // The event field is an int, so very long durations are capped.
        d.evento(EV_EXPOSTO, (int) Math.min(Integer.MAX_VALUE, dur), 0);
    }

    /** Vigia o alvo marcado: esquece-o se não é visto há tempo demais ou se afastou; troca o arco quando cansa. */
    private void vigiarAlvo(ContextoDivino d, EstadoEspreita s, long now) {
        if (s.alvo == null) return;
        boolean pvp = s.alvoJogador;
        if (now - s.alvoVistoMs > (long) d.numero(ALVO_MS, pvp)) { perderAlvo(d, s, 1); return; }
        if (now >= s.proximaVerificacaoMs) { // a checagem de distância roda só por intervalo
            s.proximaVerificacaoMs = now + VERIFICA_MS;
            // The negated <= also drops the target when the distance is NaN.
            if (!(mundoDe(s).distancia(s.alvo) <= d.numero(ALVO_DIST, pvp))) { perderAlvo(d, s, 0); return; }
        }
        long cansa = (long) d.numero(ARCO_CANSA, pvp);
        // A zero or negative ARCO_CANSA turns off arc rotation.
        if (cansa > 0 && s.arco != null && now - s.arcoDesdeMs >= cansa) { // arco cansou: sorteia outro
            novoArco(d, s, now, 1, s.arco, null);
        }
    }

    /** Larga o alvo e avisa o motivo. */
    private void perderAlvo(ContextoDivino d, EstadoEspreita s, int motivo) {
        s.soltarAlvo();
        d.evento(EV_ALVO_PERDIDO, motivo, 0);
    }

    /** Sem certeiras, o instinto escorre um grau por vez; o relógio pausa fora de luta ou com a passiva racial. */
    private void preguica(ContextoDivino d, EstadoEspreita s, long now) {
        // Without the Preço, or with no instinct, decay does not exist, and both clocks are
        // cleared so they do not resume later.
        if (!d.item(ItemKit.PRECO) || s.instinto <= 0) { s.proximoEscorreMs = 0L; s.pausaDesdeMs = 0L; return; }
        // The first deadline is armed lazily, at the first step that finds instinct.
        if (s.proximoEscorreMs <= 0L) s.proximoEscorreMs = now + (long) d.numero(PREGUICA_MS, pvpDoAlvo(d, s));
        if (pausada(d) || foraDeLuta(d)) { if (s.pausaDesdeMs == 0L) s.pausaDesdeMs = now; return; }
        // For example, a deadline of 12000 with a pause from 10000 to 13000 moves to 15000.
        if (s.pausaDesdeMs != 0L) { s.proximoEscorreMs += Math.max(0L, now - s.pausaDesdeMs); s.pausaDesdeMs = 0L; } // o tempo pausado empurra o prazo
        // Without this floor, a zero or negative interval would drain all instinct in a single
        // step.
        long intMin = Math.max(200L, (long) d.numero(ESCORRE_MS, pvpDoAlvo(d, s))); // piso de 200 ms entre graus
        // A late step can drop several grades at once. With 6000/1500, the grades fall at 6000,
        // 7500 and 9000 ms after the last certeira. A step at 7600 drops two.
        while (s.instinto > 0 && s.proximoEscorreMs > 0 && now >= s.proximoEscorreMs) {
            s.instinto--;
            d.evento(EV_ESCORREU, s.instinto, 0);
            // The next deadline is counted from the previous one, not from now, so a slow step
            // does not stretch the rhythm.
            s.proximoEscorreMs = s.instinto > 0 ? s.proximoEscorreMs + intMin : 0L; // sem instinto, sem prazo
        }
    }

    /** Fora de luta: nenhum oponente dentro de {@code preguicaRaio} (só vale com {@code preguicaSoEmLuta}). */
    static boolean foraDeLuta(ContextoDivino d) {
        // PREG_SO_LUTA is read without pvp. Without the MIRA hook, the player always counts as in
        // a fight, so the clock runs.
        if (d.numero(PREG_SO_LUTA) < 0.5 || !d.tem(ContextoDivino.Gancho.MIRA)) return false;
        // The radius has a floor of 1 block. Finding a single opponent is enough to count as in a
        // fight.
        return d.oponentesPerto(null, Math.max(1.0, d.numero(PREG_RAIO)), 1).isEmpty();
    }

    /** Pausa com a Graça e a passiva racial ativa. */
    static boolean pausada(ContextoDivino d) {
        return d.item(ItemKit.GRACA) && d.passivaRacialAtiva();
    }

    @Override
    public void aoMover(ContextoDivino d, EstadoEspreita s, Movimento durante) {
        long now = d.agoraMs();
        // dash mantém o alvo visto
        if (s.alvo != null && (durante == Movimento.MICRO_DASH || durante == Movimento.DASH)) s.alvoVistoMs = now;
        if (durante == Movimento.MICRO_DASH) { // micro-dash abre a folga do eixo para a CERTEIRA
            s.microFolgaAte = now + Math.max(0L, (long) d.numero(MICRO_FOLGA, pvpDoAlvo(d, s)));
        }
    }

    // --- causado: bônus da CERTEIRA no lado do arco ---
    @Override
    public void contribuirCausado(ContextoDivino d, EstadoEspreita s, GolpeDivino g, PedidosDano out) {
        // Cleared on every outgoing blow so a flag from an earlier blow cannot turn this one into
        // a certeira.
        s.certeiraPendente = false;
        // Only melee blows outside the mechanic, against the marked target and with an arc drawn,
        // can be a certeira.
        boolean candidato = !g.daMecanica() && g.corpoACorpo() && s.arco != null && s.alvo != null && s.alvo.equals(g.alvo());
        if (!candidato) return;
        if (!ladoCerto(d, s, g)) return;
        s.certeiraPendente = true;
        out.causado(d.numero(CERTEIRA_BONUS, g.pvp()), "garra");
    }

    /** Se o lado do golpe vale para o arco atual. */
    boolean ladoCerto(ContextoDivino d, EstadoEspreita s, GolpeDivino g) {
        // FLANCO_AMBOS is a switch: 0.5 or more means on. The micro-dash slack still counts in the
        // same millisecond it expires.
        return aceita(s.arco, g.lado(), d.numero(FLANCO_AMBOS, g.pvp()) >= 0.5, d.agoraMs() <= s.microFolgaAte);
    }

    /** Crivo da CERTEIRA: mesmo lado; com ambos os flancos, qualquer flanco; com a folga do micro-dash, o eixo
     * oposto (frente/costas contra flanco). */
    public static boolean aceita(LadoGolpe arco, LadoGolpe lado, boolean ambosFlancos, boolean microFolga) {
        if (arco == null || lado == null) return false;
        if (arco == lado) return true;
        if (ambosFlancos && arco.flanco() && lado.flanco()) return true; // flancos valem um pelo outro
        // Only the opposite axis passes. An arc of FRENTE accepts a flank blow, but never COSTAS.
        if (microFolga) return (arco == LadoGolpe.FRENTE || arco == LadoGolpe.COSTAS) != (lado == LadoGolpe.FRENTE || lado == LadoGolpe.COSTAS);
        return false;
    }

    @Override
    public double fatorPostura(ContextoDivino d, EstadoEspreita s, GolpeDivino g) {
        // The posture bonus only applies to the blow already judged a certeira against the same
        // target.
        if (!s.certeiraPendente || g == null || g.daMecanica() || s.alvo == null || !s.alvo.equals(g.alvo())) return 1.0;
        double v = 1.0 + d.numero(CERTEIRA_POSTURA, g.pvp());
        // A non-finite or non-positive result falls back to the neutral factor.
        return Double.isFinite(v) && v > 0 ? v : 1.0;
    }

    // --- acerto: golpe da mecânica só confirma o Bote; os demais fecham a CERTEIRA ou marcam o alvo ---
    @Override
    public void aoAcertar(ContextoDivino d, EstadoEspreita s, GolpeDivino g) {
        long now = d.agoraMs();
        // The mechanic's own blows (bote and eco) never build instinct. They only mark the bote as
        // hit while the window is open.
        if (g.daMecanica()) { if (s.boteConfirmaAte > 0) s.boteAcertou = true; return; }
        if (d.suprimido()) { s.certeiraPendente = false; return; } // suprimido: nem certeira nem marca

        // Needs both the flag set in contribuirCausado and the same target at the moment of the
        // hit.
        boolean certeira = s.certeiraPendente && s.alvo != null && s.alvo.equals(g.alvo());
        s.certeiraPendente = false;
        if (certeira) {
            // A negative config is treated as zero gain.
            int ganho = Math.max(0, (int) d.numero(CERTEIRA_GANHO, g.pvp()));
            // finalização ganha o extra, até o teto
            if (g.tipo() == TipoGolpe.FINALIZACAO) ganho += Math.max(0, (int) d.numero(CERTEIRA_FIN, g.pvp()));
            // For example, with a max of 5, instinct 4 and a finisher gaining 1+1, the result is
            // 5.
            s.instinto = Math.min(max(d), s.instinto + ganho);
            s.proximoEscorreMs = now + (long) d.numero(PREGUICA_MS, g.pvp()); // reinicia a preguiça
            // When paused, the pause count restarts, so time paused before the hit does not push
            // the new deadline.
            if (s.pausaDesdeMs != 0L) s.pausaDesdeMs = now;                // e reinicia a contagem da pausa
            s.alvoVistoMs = now; s.alvoJogador = g.pvp();
            d.evento(EV_CERTEIRA, s.instinto, ganho);
            novoArco(d, s, now, 2, s.arco, g.lado());               // sorteia um arco fora do atual e do lado acertado
        } else if (g.corpoACorpo() || g.ki()) {
            // The player's own blow forces the switch: deCima=true ignores alvoTrocaMs.
            engajar(d, s, g.alvo(), g.pvp(), g.lado(), now, true);
        }
    }

    /**
     * Marca quem bateu ou apanhou. O mesmo alvo só é visto de novo; outro alvo entra se forçado ou se o atual
     * não é visto há mais de {@code alvoTrocaMs}.
     */
    private void engajar(ContextoDivino d, EstadoEspreita s, UUID quem, boolean pvp, LadoGolpe lado, long now, boolean deCima) {
        if (quem == null) return;
        if (quem.equals(s.alvo)) { s.alvoVistoMs = now; s.alvoJogador = pvp; return; }
        // A passive switch, for example from being hit, only happens if the current target has
        // gone unseen for more than alvoTrocaMs (3000 ms by default).
        if (!deCima && s.alvo != null && now - s.alvoVistoMs <= (long) d.numero(ALVO_TROCA_MS, s.alvoJogador)) return;
        // Schedules the first distance check one interval ahead and discards any certeira left
        // over from the previous target.
        s.alvo = quem; s.alvoJogador = pvp; s.alvoVistoMs = now; s.proximaVerificacaoMs = now + VERIFICA_MS; s.certeiraPendente = false;
        // The side just hit is excluded from the draw, so the new arc always asks for a different
        // side.
        novoArco(d, s, now, 0, null, lado); // novo alvo: sorteia o arco
    }

    // --- recebido: exposto aumenta o dano; o RASPÃO pronto arma um escudo ---
    @Override
    public void contribuirRecebido(ContextoDivino d, EstadoEspreita s, GolpeDivino g, PedidosDano out) {
        long now = d.agoraMs();
        // Cleared on every incoming blow, so aoResolverRecebido only charges the RASPÃO for a blow
        // it actually armed.
        s.raspaoArmado = false;
        if (d.item(ItemKit.PRECO) && now < s.expostoAte) out.recebido(d.numero(EXPOSTO_FATOR, g.pvp()), "exposto");
        if (!d.item(ItemKit.GRACA) || now < s.raspaoProntoMs || g.valor().signum() <= 0) {
            return; // RASPÃO fora de prontidão
        }
        // The fraction is clamped to 0..0.95, so the shield never covers the whole blow. A 1000
        // blow at 0.65 gives a 650 shield.
        double fracao = Math.max(0.0, Math.min(0.95, d.numero(RASPAO_FRACAO, g.pvp())));
        if (fracao > 0) {
            out.escudo(g.valor().multiply(BigDecimal.valueOf(fracao)), "raspao");
            s.raspaoArmado = true;
        }
    }

    // --- o RASPÃO só entra em recarga se o escudo absorveu algo ---
    @Override
    public void aoResolverRecebido(ContextoDivino d, EstadoEspreita s, GolpeDivino g, DivinoTetos.Resultado r) {
        // Pairs with contribuirRecebido for the same blow.
        if (!s.raspaoArmado) return; // não foi o RASPÃO que parou este golpe
        s.raspaoArmado = false;
        // If the shield absorbed nothing, there is no cooldown and no instinct cost.
        if (r.absorvido().signum() <= 0) return;
        long now = d.agoraMs();
        // com a pausa racial a recarga é multiplicada pelo fator
        double frac = pausada(d) ? Math.max(0.0, Math.min(1.0, d.numero(RASPAO_RACIAL, g.pvp()))) : 1.0;
        // For example, 10000 ms with the racial factor 0.5 gives a ready time 5000 ms later.
        s.raspaoProntoMs = now + (long) (d.numero(RASPAO_RECARGA, g.pvp()) * frac);
        boolean gastou = false;
        if (d.item(ItemKit.PRECO) && s.instinto > 0) { // com o Preço o RASPÃO custa instinto
            s.instinto = Math.max(0, s.instinto - Math.max(0, (int) d.numero(RASPAO_CUSTO, g.pvp())));
            gastou = true;
            // Running out of instinct clears the decay clocks, as preguica does.
            if (s.instinto <= 0) { s.proximoEscorreMs = 0L; s.pausaDesdeMs = 0L; }
        }
        d.evento(EV_RASPAO, s.instinto, gastou ? 1 : 0);
    }

    // --- apanhado: corpo a corpo ou ki do atacante pode marcá-lo ---
    @Override
    public void aoApanhar(ContextoDivino d, EstadoEspreita s, GolpeDivino g) {
        if (d.suprimido() || g.atacante() == null) return;
        if (!(g.corpoACorpo() || g.ki())) return; // dano sem ataque não marca
        // Never forced, and with no side, so the arc draw does not exclude any side.
        engajar(d, s, g.atacante(), g.pvp(), null, d.agoraMs(), false);
    }

    // --- DOM: o Bote ---
    @Override
    public ResultadoDom aoUsarDom(ContextoDivino d, EstadoEspreita s, DomEntrada.Acao acao, int nivel) {
        long now = d.agoraMs();

        if (s.alvo == null) return ResultadoDom.recusado("semalvo");
        boolean pvp = s.alvoJogador;
        // The minimum has a floor of 1, so the bote is never used with no instinct.
        if (s.instinto < Math.max(1, (int) d.numero(BOTE_MIN, pvp))) return ResultadoDom.recusado("instinto");

        MundoPredador mundo = mundoDe(s);
        double reta = mundo.distancia(s.alvo);
        // A NaN distance means the target is no longer in the world. It is dropped with reason 0.
        if (Double.isNaN(reta)) { perderAlvo(d, s, 0); return ResultadoDom.recusado("semalvo"); } // alvo sumiu do mundo
        if (reta > d.numero(BOTE_ALCANCE, pvp)) return ResultadoDom.recusado("longe");
        // aparece ATRÁS do alvo, ou nada feito
        if (!mundo.aparecerAtras(s.alvo, d.numero(BOTE_ATRAS, pvp))) return ResultadoDom.recusado("bloqueado");

        int base = s.instinto;                   // o dano cresce com o instinto guardado...
        // For example, 5 instinct gives 0.7+0.34*5=2.4, or 0.45+0.14*5=1.15 in PvP.
        double mult = d.numero(BOTE_BASE, pvp) + d.numero(BOTE_POR, pvp) * base;
        // The eco needs both the kit level and enough instinct stored before the spend.
        boolean gana = d.nivelKit() >= (int) d.numero(PRENDE_KIT, pvp)
                && base >= (int) d.numero(PRENDE_INSTINTO, pvp);

        d.golpear(s.alvo, mult, TipoGolpe.FORTE, "bote");
        s.instinto = 0; s.proximoEscorreMs = 0L; s.pausaDesdeMs = 0L;                        // ...e é gasto por inteiro
        s.alvoVistoMs = now;
        // The window has a floor of 100 ms so the hit has time to arrive.
        s.boteConfirmaAte = now + Math.max(100, (long) d.numero(BOTE_CONFIRMA, pvp)); s.boteAcertou = false; // janela para o acerto chegar

        if (gana) { // eco adiado no mesmo alvo
            // The eco delay has a floor of 50 ms, so it never lands in the same instant as the
            // bote.
            s.ecoEm = now + Math.max(50, (long) d.numero(ECO_MS, pvp));
            s.ecoMult = d.numero(ECO_MULT, pvp);
            s.ecoAlvo = s.alvo;
        }
        d.evento(EV_BOTE, base, gana ? 1 : 0);
        return ResultadoDom.usado((long) d.numero(BOTE_RECARGA, pvp));
    }

    @Override
    public void visivel(ContextoDivino d, EstadoEspreita s, VisivelDados out) {
        out.valor(0, s.codigoArco()).valor(1, s.instinto)
           .bandeiras(2, s.expostoAte > d.agoraMs());
    }

    @Override
    public void aoTrocarMundo(ContextoDivino d, EstadoEspreita s) {
        boolean tinhaAlvo = s.alvo != null;
        s.soltarAlvo();
        // Instinct, expostoAte and raspaoProntoMs survive the world change. Only what depends on
        // the target or is in flight is cleared.
        s.ecoEm = 0L; s.ecoAlvo = null; s.ecoMult = 0.0; s.boteConfirmaAte = 0L; s.boteAcertou = false;
        s.microFolgaAte = 0L; s.raspaoArmado = false; // nada pendente atravessa a troca de mundo
        if (tinhaAlvo) d.evento(EV_ALVO_PERDIDO, 2, 0);
    }

    // --- preço: o "exposto" segue expostoAte ---
    @Override
    public boolean precoAtivo(ContextoDivino d, EstadoEspreita s) {
        return d.item(ItemKit.PRECO) && d.agoraMs() < s.expostoAte;
    }

    @Override
    public long precoRestanteMs(ContextoDivino d, EstadoEspreita s) {
        return precoAtivo(d, s) ? s.expostoAte - d.agoraMs() : 0L;
    }

    // --- troca de lado ---
    @Override
    public void aoGuardar(ContextoDivino d, EstadoEspreita s, double perda) {
        int inst = s.instinto;
        // The amount lost is kept in instintoPerdido so devolverPerda can return part of it.
        s.instinto = PerdaLado.ficam(s.instinto, perda);
        s.instintoPerdido = inst - s.instinto;
        s.soltarAlvo();
        s.ecoEm = 0L; s.ecoAlvo = null; s.ecoMult = 0.0; s.microFolgaAte = 0L; s.raspaoArmado = false;
        s.pausaDesdeMs = 0L;
    }

    @Override
    public boolean aoRestaurar(ContextoDivino d, EstadoEspreita s, long dtMs) {
        // The max may have changed while the state was stored.
        s.instinto = Math.max(0, Math.min(max(d), s.instinto));
        s.pausaDesdeMs = 0L;
        // Decay runs right away, so time that passed is charged without waiting for the next step.
        preguica(d, s, d.agoraMs());
        return true;
    }

    @Override
    public void devolverPerda(ContextoDivino d, EstadoEspreita s, double fator) {
        // What comes back is capped at the current max. The loss record is used only once.
        s.instinto = Math.min(max(d), s.instinto + PerdaLado.voltam(s.instintoPerdido, fator));
        s.instintoPerdido = 0;
    }

    // --- reset ao destransformar ---
    @Override
    public void aoDestransformar(ContextoDivino d, EstadoEspreita s, MotivoFim motivo) {
        s.soltarAlvo();
        // A zero raspaoProntoMs leaves the RASPÃO ready again.
        s.instinto = 0; s.proximoEscorreMs = 0L; s.pausaDesdeMs = 0L; s.microFolgaAte = 0L; s.raspaoProntoMs = 0L;
        s.raspaoArmado = false;
        s.boteConfirmaAte = 0L; s.boteAcertou = false;
        s.ecoEm = 0L; s.ecoAlvo = null; s.ecoMult = 0.0; s.expostoAte = 0L;
    }

    /** Sorteia e grava um novo arco, avisando o motivo. */
    private void novoArco(ContextoDivino d, EstadoEspreita s, long now, int motivo, LadoGolpe evitar, LadoGolpe alternativo) {
        LadoGolpe lado = sortear(d, s.alvoJogador, evitar, alternativo);
        s.arco = lado;
        s.arcoDesdeMs = now;
        // ordinal()+1 gives the 1..4 range that EV_ARCO promises.
        d.evento(EV_ARCO, lado.ordinal() + 1, motivo);
    }

    /** Sorteio ponderado do arco, sem os lados a evitar. */
    LadoGolpe sortear(ContextoDivino d, boolean pvp, LadoGolpe evitar, LadoGolpe alternativo) {
        LadoGolpe[] lados = LadoGolpe.values(); // FRENTE, FLANCO_ESQ, FLANCO_DIR, COSTAS
        // The array is indexed by ordinal, so it must follow the enum order. Both flanks read the
        // same PESO_FLANCO key.
        double[] pesos = {peso(d, PESO_FRENTE, pvp), peso(d, PESO_FLANCO, pvp), peso(d, PESO_FLANCO, pvp), peso(d, PESO_COSTAS, pvp)};
        if (evitar != null) pesos[evitar.ordinal()] = 0.0;
        if (alternativo != null) pesos[alternativo.ordinal()] = 0.0;

        double total = pesos[0] + pesos[1] + pesos[2] + pesos[3];
        // Happens when every configured weight is zero, non-finite or negative, or only avoided
        // sides had weight.
        if (total <= 0.0) { // pesos zerados: sorteio uniforme entre os não evitados
            for (int i = 0; i < 4; i++) pesos[i] = (evitar == null || evitar.ordinal() != i)
                    && (alternativo == null || alternativo.ordinal() != i) ? 1.0 : 0.0;
            total = pesos[0] + pesos[1] + pesos[2] + pesos[3];
            // nada restou: todos valem
            if (total <= 0.0) { java.util.Arrays.fill(pesos, 1.0); total = 4.0; }
        }
        double r = sorte.nextDouble() * total;
        int ult = 0;
        for (int i = 0; i < 4; i++) {
            if (pesos[i] <= 0) continue;
            ult = i; r -= pesos[i];
            // Walks the weights, subtracting each from r. For example, with weights 1,2,2,2 (total
            // 7) and r=2.5, FRENTE leaves 1.5 and FLANCO_ESQ leaves -0.5, so FLANCO_ESQ is picked.
            if (r < 0) return lados[i];
        }
        // If rounding keeps r from going below zero, the last side with a positive weight is
        // returned, so a zero-weight side is never picked while any weight is positive.
        return lados[ult];
    }

    /** Peso lido da config; não finito ou não positivo vale 0. */
    private static double peso(ContextoDivino d, String chave, boolean pvp) {
        double v = d.numero(chave, pvp);
        return Double.isFinite(v) && v > 0 ? v : 0.0;
    }

    // --- painel binário (ESQUEMA 1) ---
    @Override
    public void painel(ContextoDivino d, EstadoEspreita s, PainelDados out) {
        long now = d.agoraMs();
        boolean pvp = pvpDoAlvo(d, s);
        boolean temArco = s.alvo != null && s.arco != null;
        boolean paused = pausada(d);
        boolean graca = d.item(ItemKit.GRACA);
        boolean preco = d.item(ItemKit.PRECO);
        // prazo da preguiça só aparece quando o relógio anda
        long escoa = !paused && (s.pausaDesdeMs == 0L || !(d.numero(PREG_SO_LUTA) >= 0.5)) && preco && s.instinto > 0 && s.proximoEscorreMs > now ? s.proximoEscorreMs : 0L;
        long raspao = graca && s.raspaoProntoMs > now ? s.raspaoProntoMs : 0L;
        long exposto = preco && s.expostoAte > now ? s.expostoAte : 0L;
        long muda = (long) d.numero(ARCO_CANSA, pvp);
        long relogio = temArco && muda > 0 ? s.arcoDesdeMs + muda : 0L;
        // Only kit level, target, arc and instinct are checked here. Range and the space behind
        // the target are only checked on use.
        boolean boteAgora = temArco && d.nivelKit() >= 1
                && s.instinto >= Math.max(1, (int) d.numero(BOTE_MIN, pvp));

        out.valor(P_INSTINTO, s.instinto).valor(P_MAX, max(d)).valor(P_ARCO, temArco ? s.codigoArco() : 0)
           .prazo(P_ESCORRE, escoa).prazo(P_RASPAO, raspao).prazo(P_EXPOSTO, exposto).prazo(P_ARCO_MUDA, relogio)
           .bandeiras(P_BANDEIRAS, temArco, graca && now >= s.raspaoProntoMs,
                      boteAgora, d.numero(FLANCO_AMBOS, pvp) >= 0.5, paused, temArco && s.alvoJogador, exposto > 0, graca, preco);
        UUID u = temArco ? s.alvo : null;
        long hi = u == null ? 0L : u.getMostSignificantBits();
        long lo = u == null ? 0L : u.getLeastSignificantBits();
        // The target UUID is split into four ints at P_UUID..P_UUID+3 (indices 8 to 11): high half
        // of the most significant bits, its low half by truncation, then the same for the least
        // significant bits. With no arc or no target, all four are 0.
        out.valor(P_UUID, (int) (hi >>> 32)).valor(P_UUID + 1, (int) hi).valor(P_UUID + 2, (int) (lo >>> 32)).valor(P_UUID + 3, (int) lo);
    }

    private static int max(ContextoDivino d) {
        // Clamped to 1..10: a config of 0 gives 1, and 15 gives 10.
        return Math.max(1, Math.min(10, (int) d.numero(INST_MAX)));
    }

    /** PvP segue o alvo marcado; sem alvo, o estado do contexto. */
    private static boolean pvpDoAlvo(ContextoDivino d, EstadoEspreita s) { return s.alvo != null ? s.alvoJogador : d.emPvp(); }

    /** Mundo do estado; sem mundo, o vazio. */
    private static MundoPredador mundoDe(EstadoEspreita s) { return s.mundo != null ? s.mundo : MundoPredador.VAZIO; }
}
