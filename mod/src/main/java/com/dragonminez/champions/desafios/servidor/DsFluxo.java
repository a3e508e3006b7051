package com.dragonminez.champions.desafios.servidor;

import com.dragonminez.champions.desafios.comum.DsFase;
import com.dragonminez.champions.desafios.comum.DsResultado;
import com.dragonminez.champions.desafios.comum.DsSistema;
import com.dragonminez.champions.desafios.comum.DsTipo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;

/**
 * Máquina de fases de uma corrida — pura, sem Minecraft. O servidor avisa o
 * que aconteceu ({@link #salaTerminou(boolean)}, {@link #seloEntrou(boolean)})
 * e o tempo passa ({@link #passo(int)}); a máquina empurra a corrida por:
 *
 * <pre>
 * RIFT:  entrada → despertar → sala → exploração → … → chefe → morte → vitória → saída
 * LS:    entrada → abertura → onda → respiro/escolha → … → última onda → vitória → saída
 * </pre>
 *
 * {@link Passo}s dizem ao servidor O QUE mudou (teleporte, início/fim de sala,
 * cena) e em que índice — a máquina nunca toca em mob, menu ou pacote.
 * Rift tem exploração (altar e selo entre salas), LS tem respiro/escolha entre ondas.
 */
public final class DsFluxo {
    public enum Acao { TP_ENTRADA, INICIAR_SALA, COMBATE, ENCERRAR_SALA, SALA_LIMPA, ABRIR_SELO, ALTAR, ESCOLHA_ABRIR, ESCOLHA_FECHAR, TP_PASSAGEM, ESPIRITOS_VOLTAM, RESULTADO, TP_SAIDA, FIM }

    public record Passo(Acao acao, int indice, boolean ok) {}

    private DsFase fase = DsFase.NENHUMA;
    private int t, duracao;
    private int tp = -1;
    private int indice;
    private boolean curta, tpFeito, salaRodando, prontoCortou;
    // Cena atual, estável durante toda a fase.
    private String cena = "";
    // 0 = sala limpa, selo ainda fechado; 1 = selo aberto, esperando.
    private int sub;
    private int seloAbriuEm, seloPuxaEm = -1;
    private boolean altarFeito;
    private DsResultado resultado = DsResultado.NENHUM;

    private final DsSistema sistema;
    private final List<DsTipo> tipos;
    private final Predicate<Integer> altarDepois, semCheckpoint, escolhaDepois, espiritosAntes;
    private final BiFunction<String, Integer, Integer> tempo;
    private final Predicate<String> curtaPara;
    private final List<Passo> passos = new ArrayList<>();

    public static final int SELO_MAX = 1200; // ticks com o selo aberto até a passagem automática

    public DsFluxo(DsSistema sistema, List<DsTipo> tipos, Predicate<Integer> altarDepois,
                   Predicate<Integer> semCheckpoint, Predicate<Integer> escolhaDepois,
                   Predicate<Integer> espiritosAntes, BiFunction<String, Integer, Integer> tempo,
                   Predicate<String> curtaPara) {
        this.sistema = sistema;
        // The copy keeps later changes to the caller's list out. List.copyOf throws on null
        // elements.
        this.tipos = List.copyOf(tipos);
        // Predicados nulos nunca disparam; tempo nulo usa sempre o padrão.
        this.altarDepois = altarDepois == null ? i -> false : altarDepois;
        this.semCheckpoint = semCheckpoint == null ? i -> false : semCheckpoint;
        this.escolhaDepois = escolhaDepois == null ? i -> false : escolhaDepois;
        this.espiritosAntes = espiritosAntes == null ? i -> false : espiritosAntes;
        this.tempo = tempo == null ? (c, p) -> p : tempo;
        this.curtaPara = curtaPara == null ? c -> false : curtaPara;
    }

    /** Padrão Legends: escolha depois das ondas 1, 3, 5 e 7. */
    public static Predicate<Integer> escolhaLsPadrao() {
        return i -> Set.of(1, 3, 5, 7).contains(i);
    }

    /** Padrão Legends: espíritos voltam antes das ondas 4 e 8. */
    public static Predicate<Integer> espiritosLsPadrao() {
        return i -> i == 4 || i == 8;
    }

    public DsFase fase() { return fase; }
    public int t() { return t; }
    public int duracao() { return duracao; }
    public int tp() { return tp; }
    public int indice() { return indice; }
    public boolean curta() { return curta; }
    /** Cena atual — estável durante toda a fase. */
    public String cena() { return cena; }
    public DsResultado resultado() { return resultado; }
    public boolean salaRodando() { return salaRodando; }
    public boolean terminou() { return fase == DsFase.NENHUMA && resultado != DsResultado.NENHUM; }
    public int total() { return tipos.size(); }
    public boolean seloAberto() { return fase == DsFase.EXPLORACAO && sub == 1; }
    /** Ticks até a passagem puxada pelo selo; -1 = não há timer rodando. */
    public int seloResta() { return fase == DsFase.EXPLORACAO && sub == 1 && seloPuxaEm >= 0 ? Math.max(0, seloPuxaEm - t) : -1; }
    /** Se a fase atual é uma cinemática. */
    public boolean emCena() { return fase.cinematica(); }

    /** Começa a corrida pela cena de entrada (curta ou cheia). */
    public List<Passo> iniciar() {
        // Every public call starts from an empty list, so each returns only its own steps.
        passos.clear();
        cenaFase(DsFase.ENTRADA, "entrada", "ENTRADA", 120, "ENTRADA_CURTA", 60);
        // This must come after cenaFase, because fase() resets tp to -1; set earlier, the entry
        // teleport would never fire.
        tp = curta ? tempo.apply("ENTRADA_CURTA_TP", 20) : tempo.apply("ENTRADA_TP", 40);
        return copia();
    }

    public List<Passo> passo(int ticks) {
        passos.clear();
        // The count is clamped to 0..1_000_000, so zero or negative ticks do nothing. Ticks are
        // handled one at a time so each teleport and phase end fires on its exact tick, and the
        // loop stops as soon as the run reaches NENHUMA.
        int resta = Math.max(0, Math.min(ticks, 1_000_000));
        while (resta > 0 && fase != DsFase.NENHUMA) {
            t++;
            resta--;
            // tpFeito makes the teleport fire once per phase. The teleport is checked before the
            // phase end, so a tp equal to the duration still fires.
            if (tp >= 0 && !tpFeito && t >= tp) {
                tpFeito = true;
                switch (fase) {
                    case ENTRADA -> add(Acao.TP_ENTRADA, indice, true);
                    // The passage moves players to the next room, but indice only changes in
                    // entrarSala, hence indice + 1.
                    case PASSAGEM -> add(Acao.TP_PASSAGEM, indice + 1, true);
                    case SAIDA -> add(Acao.TP_SAIDA, indice, true);
                    default -> { }
                }
            }
            // Exploration has duration 0 and is driven only by explorar(). SALA, CHEFE and ONDA
            // also have duration 0, so they end only through salaTerminou.
            if (fase == DsFase.EXPLORACAO) {
                explorar();
            } else if (duracao > 0 && t >= duracao) {
                fimDaFase();
            }
        }
        return copia();
    }

    /** Exploração do Rift: depois da sala limpa, altar (se houver) e então o selo. */
    private void explorar() {
        if (sub == 0) {
            // t restarts when EXPLORACAO begins, so this waits SALA_LIMPA ticks (default 40) after
            // the room is cleared.
            if (t < tempo.apply("SALA_LIMPA", 40)) return;
            // altarFeito is reset in entrarSala, so the altar opens at most once per room.
            if (altarDepois.test(indice) && !altarFeito) {
                altarFeito = true;
                fase(DsFase.ALTAR, tempo.apply("ALTAR_ESCOLHA", 300), "", false);
                add(Acao.ALTAR, indice, true);
                add(Acao.ESCOLHA_ABRIR, indice, true);
                return;
            }
            abrirSelo();
            return;
        }
        // Selo aberto: espera. Sem checkpoint, só se cruza por perto().
        if (semCheckpoint.test(indice)) return;
        // Only a timer started by seloEntrou counts here; otherwise the seal passes by itself
        // SELO_MAX ticks after opening.
        if (seloPuxaEm >= 0 && t >= seloPuxaEm) {
            passagem();
        } else if (t - seloAbriuEm >= SELO_MAX) {
            // Selo aberto tempo demais: passa sozinho.
            passagem();
        }
    }

    private void abrirSelo() {
        sub = 1;
        seloAbriuEm = t;
        seloPuxaEm = -1;
        add(Acao.ABRIR_SELO, indice, true);
    }

    private void fimDaFase() {
        switch (fase) {
            case ENTRADA -> {
                if (sistema.rift()) entrarSala(0);
                else cenaFase(DsFase.LS_ABERTURA, "ls_abertura", "LS_ABERTURA", 100, "LS_ABERTURA_CURTA", 40);
            }
            case PASSAGEM -> entrarSala(indice + 1);
            case SAIDA -> {
                add(Acao.FIM, indice, true);
                // NENHUMA with a result set makes terminou() true and stops passo().
                fase = DsFase.NENHUMA;
                duracao = 0;
                tp = -1;
                cena = "";
            }
            case LS_ABERTURA -> entrarOnda(0); // cena de abertura terminou: começa a primeira onda
            // Fim da cena de entrada da sala: começa o combate.
            case DESPERTAR, GUARDIAO_ENTRADA -> {
                fase(DsFase.SALA, 0, "", false);
                add(Acao.COMBATE, indice, true);
            }
            case CHEFE_ENTRADA -> {
                fase(DsFase.CHEFE, 0, "", false);
                add(Acao.COMBATE, indice, true);
            }
            // The fight continues: the room is still running, so no new COMBATE is sent.
            case CHEFE_FASE -> fase(DsFase.CHEFE, 0, "", false);
            case MINICHEFE_ENTRADA, ULTIMA_ENTRADA -> {
                fase(DsFase.ONDA, 0, "", false);
                add(Acao.COMBATE, indice, true);
            }
            case CHEFE_MORTE -> vitoria();
            case ALTAR -> {
                add(Acao.ESCOLHA_FECHAR, indice, true);
                // Altar fechado: abre o selo na hora.
                fase(DsFase.EXPLORACAO, 0, "", false);
                sub = 0;
                abrirSelo();
            }
            case RESPIRO -> entrarOnda(indice + 1);
            case ESCOLHA -> {
                add(Acao.ESCOLHA_FECHAR, indice, true);
                entrarOnda(indice + 1);
            }
            case VITORIA, DERROTA -> saida();
            default -> { }
        }
    }

    private void entrarSala(int i) {
        // Past the last index the run wins. With an empty list, a Rift run goes straight from the
        // entry to victory.
        if (i >= tipos.size()) {
            vitoria();
            return;
        }
        indice = i;
        altarFeito = false;
        DsTipo tipo = tipos.get(i);
        // Room 0 always uses the awakening scene, whatever its type.
        if (i == 0) {
            cenaFase(DsFase.DESPERTAR, "despertar", "DESPERTAR", 40, "DESPERTAR_CURTO", 20);
            iniciarSala();
        } else if (tipo == DsTipo.GUARDIAO) {
            cenaFase(DsFase.GUARDIAO_ENTRADA, "guardiao_entrada", "GUARDIAO", 60, "GUARDIAO_CURTO", 30);
            iniciarSala();
        } else if (tipo == DsTipo.CHEFE) {
            cenaFase(DsFase.CHEFE_ENTRADA, "chefe_entrada", "CHEFE_ENTRADA", 110, "CHEFE_ENTRADA_CURTA", 40);
            iniciarSala();
        } else {
            fase(DsFase.SALA, 0, "", false);
            iniciarSala();
            add(Acao.COMBATE, i, true);
        }
    }

    /**
     * Marca a sala em andamento e avisa com {@link Acao#INICIAR_SALA}. O
     * {@link Acao#COMBATE} sai à parte: na hora em salas sem cena, ou no fim
     * da cena de entrada.
     */
    private void iniciarSala() {
        salaRodando = true;
        add(Acao.INICIAR_SALA, indice, true);
    }

    private void passagem() {
        fase(DsFase.PASSAGEM, tempo.apply("PASSAGEM", 24), "passagem", false);
        // Set after fase() for the same reason: fase() clears tp. The teleport fires halfway
        // through the default 24-tick passage.
        tp = tempo.apply("PASSAGEM_TP", 12);
    }

    private void entrarOnda(int i) {
        if (i >= tipos.size()) {
            vitoria();
            return;
        }
        indice = i;
        if (espiritosAntes.test(i)) add(Acao.ESPIRITOS_VOLTAM, i, true);
        DsTipo tipo = tipos.get(i);
        if (tipo == DsTipo.ONDA_MINICHEFE) {
            cenaFase(DsFase.MINICHEFE_ENTRADA, "ls_minichefe", "MINICHEFE", 50, "MINICHEFE_CURTO", 30);
            iniciarSala();
        } else if (tipo == DsTipo.ONDA_ULTIMO) {
            cenaFase(DsFase.ULTIMA_ENTRADA, "ls_ultima", "ULTIMA", 80, "ULTIMA_CURTA", 50);
            iniciarSala();
        } else {
            fase(DsFase.ONDA, 0, "", false);
            iniciarSala();
            add(Acao.COMBATE, i, true);
        }
    }

    // ================== estímulos externos ==================

    /**
     * A sala em combate terminou: encerra o combate e engata a transição. No LS,
     * {@code false} na última onda vira derrota.
     */
    public List<Passo> salaTerminou(boolean venceu) {
        passos.clear();
        // Because && binds tighter than ||, this is ignored when no room is running or the phase
        // is not SALA, CHEFE or ONDA. Repeated calls for the same room do nothing, since
        // salaRodando is cleared below.
        if (!salaRodando || fase != DsFase.SALA && fase != DsFase.CHEFE && fase != DsFase.ONDA) return copia();
        salaRodando = false;
        add(Acao.ENCERRAR_SALA, indice, venceu);
        // With 5 rooms, index 4 is the last one. An empty list also counts as last.
        boolean ultima = indice >= tipos.size() - 1;
        if (sistema.rift()) {
            // In the Rift, a boss room always goes to the death scene and then to victory, even if
            // more rooms follow. A non-boss last room wins directly, with no exploration. venceu
            // here is only passed along in the steps.
            if (fase == DsFase.CHEFE || ultima) {
                if (fase == DsFase.CHEFE) cenaFase(DsFase.CHEFE_MORTE, "chefe_morte", "CHEFE_MORTE", 130, "CHEFE_MORTE_CURTA", 70);
                else vitoria();
                return copia();
            }
            fase(DsFase.EXPLORACAO, 0, "", false);
            sub = 0;
            add(Acao.SALA_LIMPA, indice, venceu);
        } else {
            if (ultima) {
                if (venceu) vitoria();
                else derrotaInterna(DsResultado.DERROTA);
                return copia();
            }
            if (escolhaDepois.test(indice)) {
                // Cleared on every new break so that prontoCortou() reflects only this break.
                prontoCortou = false;
                fase(DsFase.ESCOLHA, tempo.apply("RESPIRO_ESCOLHA", 180), "", false);
                add(Acao.ESCOLHA_ABRIR, indice, true);
            } else {
                prontoCortou = false;
                fase(DsFase.RESPIRO, tempo.apply("RESPIRO", 120), "", false);
            }
        }
        return copia();
    }

    /** Fase intermediária do chefe; {@code longa} usa a cena chefe_fase_oozaru. */
    public List<Passo> chefeFase(boolean longa) {
        passos.clear();
        if (fase != DsFase.CHEFE) return copia();
        fase(DsFase.CHEFE_FASE, longa ? tempo.apply("CHEFE_FASE_OOZARU", 80) : tempo.apply("CHEFE_FASE", 50),
                longa ? "chefe_fase_oozaru" : "chefe_fase", false);
        return copia();
    }

    /** Alguém entrou no selo. {@code todos} = passa na hora; senão a passagem é puxada após SELO_PUXA. */
    public List<Passo> seloEntrou(boolean todos) {
        passos.clear();
        if (!seloAberto() || semCheckpoint.test(indice)) return copia();
        if (todos) {
            passagem();
        } else if (seloPuxaEm < 0) {
            // Only the first entry starts the timer; later entries do not push it back. For
            // example, t=100 with SELO_PUXA 160 gives a pass at t=260.
            seloPuxaEm = t + tempo.apply("SELO_PUXA", 160);
        }
        return copia();
    }

    /** Chegou-se perto do selo numa sala sem checkpoint: segue direto para a próxima sala. */
    public List<Passo> perto() {
        passos.clear();
        // Goes straight into the next room, skipping the passage phase and its teleport.
        if (seloAberto() && semCheckpoint.test(indice)) entrarSala(indice + 1);
        return copia();
    }

    /** Todos escolheram: encurta a janela do altar ou da escolha. */
    public List<Passo> escolhasFeitas() {
        passos.clear();
        if (fase == DsFase.ALTAR) duracao = Math.min(duracao, t + 1);
        else if (fase == DsFase.ESCOLHA) duracao = Math.min(duracao, Math.max(t + 1, tempo.apply("RESPIRO", 120)));
        return copia();
    }

    /** Grupo pronto no respiro/escolha: a fase acaba em no máximo PRONTO_RESTA ticks. */
    public List<Passo> prontos() {
        passos.clear();
        if (fase == DsFase.RESPIRO || fase == DsFase.ESCOLHA) {
            // For example, t=50 with PRONTO_RESTA 40 ends at 90, unless the phase already ended
            // earlier.
            duracao = Math.min(duracao, t + tempo.apply("PRONTO_RESTA", 40));
            prontoCortou = true;
        }
        return copia();
    }

    public boolean prontoCortou() { return prontoCortou; }

    /** Pular cena: corta a fase atual, menos logo em volta do teleporte. */
    public List<Passo> pular() {
        passos.clear();
        // Phases missing from pularApos get MAX_VALUE and can never be skipped.
        if (!fase.pulavel() || t < pularApos(fase)) return copia();
        // While a teleport is pending, or within 8 ticks after it, skipping is refused. For
        // example, tp=40 allows a skip from t=49.
        if (tp >= 0 && t <= tp + 8) return copia();
        // A duration of t+1 ends the phase on the next tick. A duration already at or below t is
        // left alone.
        if (duracao > t) duracao = t + 1;
        return copia();
    }

    /** Encurta a tela de resultado, respeitando a pose mínima. */
    public List<Passo> fecharResultado() {
        passos.clear();
        int pose = fase == DsFase.VITORIA ? (sistema.rift() ? tempo.apply("VITORIA", 80) : tempo.apply("LS_VITORIA", 100)) : 60;
        // The screen still lasts at least until tick pose. For example, a Rift victory at t=20
        // gives max(21, 80) = 80.
        if (fase == DsFase.VITORIA || fase == DsFase.DERROTA) duracao = Math.min(duracao, Math.max(t + 1, pose));
        return copia();
    }

    // ================== estímulos administrativos ==================

    public List<Passo> derrota(DsResultado motivo) {
        passos.clear();
        derrotaInterna(motivo == null ? DsResultado.DERROTA : motivo);
        return copia();
    }

    /** Salta para a sala (Rift) ou onda (LS) de índice {@code i}. */
    public List<Passo> irPara(int i) {
        passos.clear();
        // Out-of-range indices and calls after the end or in terminal phases are ignored. A
        // running room is closed with ok=false.
        if (i < 0 || i >= tipos.size() || fase == DsFase.NENHUMA || fase.terminal()) return copia();
        if (salaRodando) {
            salaRodando = false;
            add(Acao.ENCERRAR_SALA, indice, false);
        }
        if (sistema.rift()) entrarSala(i);
        else entrarOnda(i);
        return copia();
    }

    /** Encerra a sala atual e dá a vitória do desafio. */
    public List<Passo> vencer() {
        passos.clear();
        if (fase == DsFase.NENHUMA || fase.terminal()) return copia();
        if (salaRodando) {
            salaRodando = false;
            add(Acao.ENCERRAR_SALA, indice, true);
        }
        vitoria();
        return copia();
    }

    /** Encerra a corrida com o motivo dado (padrão CANCELADA) e segue para a saída. */
    public List<Passo> encerrar(DsResultado motivo) {
        passos.clear();
        // Only NENHUMA and SAIDA are ignored, so a second call does not restart the exit. From
        // VITORIA or DERROTA this overwrites the result.
        if (fase == DsFase.NENHUMA || fase == DsFase.SAIDA) return copia();
        if (salaRodando) {
            salaRodando = false;
            add(Acao.ENCERRAR_SALA, indice, false);
        }
        resultado = motivo == null ? DsResultado.CANCELADA : motivo;
        saida();
        return copia();
    }

    private void derrotaInterna(DsResultado motivo) {
        // A defeat is recorded only once; terminal phases ignore it.
        if (fase == DsFase.NENHUMA || fase.terminal()) return;
        if (salaRodando) {
            salaRodando = false;
            add(Acao.ENCERRAR_SALA, indice, false);
        }
        resultado = motivo;
        // Full and short use the same key, so the defeat lasts DERROTA ticks either way.
        cenaFase(DsFase.DERROTA, "derrota", "DERROTA", 300, "DERROTA", 300);
        add(Acao.RESULTADO, indice, false);
    }

    private void vitoria() {
        resultado = DsResultado.VITORIA;
        int pose = sistema.rift() ? tempo.apply("VITORIA", 80) : tempo.apply("LS_VITORIA", 100);
        int max = tempo.apply("RESULTADO_MAX", 240);
        // The duration is the pose plus the result window, for example 80 + 240 = 320 ticks in the
        // Rift.
        fase(DsFase.VITORIA, pose + max, sistema.rift() ? "vitoria" : "ls_vitoria", false);
        add(Acao.RESULTADO, indice, true);
    }

    private void saida() {
        fase(DsFase.SAIDA, tempo.apply("SAIDA", 40), "saida", false);
        // Set after fase() because fase() resets tp; with the defaults the exit teleport fires at
        // tick 20 of 40.
        tp = tempo.apply("SAIDA_TP", 20);
    }

    // ================== infraestrutura ==================

    /** Entra numa fase de cena, escolhendo a duração curta ou cheia. */
    private void cenaFase(DsFase f, String cenaId, String cheia, int cheiaPadrao, String curtaNome, int curtaPadrao) {
        boolean c = curtaPara.test(cenaId);
        int d = c ? tempo.apply(curtaNome, curtaPadrao) : tempo.apply(cheia, cheiaPadrao);
        fase(f, d, cenaId, c);
    }

    private void fase(DsFase f, int dur, String cenaId, boolean c) {
        fase = f;
        t = 0;
        // Negative durations become 0, which means the phase never ends by time.
        duracao = Math.max(0, dur);
        tp = -1;
        tpFeito = false;
        cena = cenaId == null ? "" : cenaId;
        curta = c;
    }

    /** A partir de que tick a fase aceita o pulo. */
    private static int pularApos(DsFase f) {
        return switch (f) {
            case ENTRADA -> 40;
            case LS_ABERTURA -> 0;
            case GUARDIAO_ENTRADA -> 0;
            case CHEFE_ENTRADA -> 20;
            case ULTIMA_ENTRADA -> 30;
            case CHEFE_MORTE -> 40;
            default -> Integer.MAX_VALUE;
        };
    }

    private void add(Acao a, int i, boolean ok) {
        passos.add(new Passo(a, i, ok));
    }

    private List<Passo> copia() {
        // The returned copy is not changed when the next call clears passos.
        return List.copyOf(passos);
    }
}
