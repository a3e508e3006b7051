/*
 * Runs one lesson as a state machine: the caller feeds world events to sinal and clock ticks to
 * tique, and each call returns a list of Saida events to act on. The machine starts in PREPARO,
 * enters LUTA on the first tick at least cl.preparoMs after inicio, and ends in SUCESSO or FALHA;
 * after that tique returns empty lists, and sinal ignores everything outside LUTA. The lesson id
 * chooses which rules apply, while shared counters (cont, contB, erros, serieMs, virou) carry
 * progress between calls. Ki containment is updated both from KI_ signals and from each tick's
 * Leitura.
 */
package com.dragonminez.champions.sintonia.licoes;

import com.dragonminez.champions.sintonia.logica.Progressao;
import com.dragonminez.champions.sintonia.logica.Selo;
import com.dragonminez.champions.sintonia.logica.SintoniaConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Máquina de uma lição. Pura: a cada instante entram os sinais (e o tique) e saem as Saídas.
 */
public final class MaquinaLicao {

    public enum Fase { PREPARO, LUTA, SUCESSO, FALHA }

    /**
     * A moment far in the past, so that agora - ultimaDefesa, when no defense is on record, is
     * larger than any timing window.
     */
    private static final long NUNCA = -1_000_000_000_000L;

    public final String id;
    public final Selo selo;
    public final int grau;
    public final double lentidao;

    private final SintoniaConfig.LicaoNumeros n;
    private final SintoniaConfig.Licoes cl;

    private final long inicio;
    private long lutaDesde;
    private long ultimoTique;
    private long ultimaAtividade;

    private Fase fase = Fase.PREPARO;
    private String motivo = "";

    /**
     * cont and contB count toward n.meta and n.metaB; erros and quedas are checked against
     * n.limite and errosB against n.limiteB; nivelPressao is the last PRESSAO level emitted.
     */
    private int cont, contB, erros, errosB, quedas, nivelPressao;
    private long serieMs;
    private boolean virou;
    private boolean contido = true;
    private Leitura.EstadoRaca ultimaRaca = Leitura.EstadoRaca.SEM_REGRA;
    private long ultimaDefesa = NUNCA;
    /**
     * Window state used only by conter_3: janelaAbre stays at MAX_VALUE until the fight starts,
     * and janelaFim is MIN_VALUE while no window is open, so janelaFim < janelaAbre means a window
     * is pending. etapa is 0 when idle, 1 after ki is released inside a window, and 2 after a hit
     * follows that release at golpeMs.
     */
    private int janelas;
    private long janelaAbre = Long.MAX_VALUE;
    private long janelaFim = Long.MIN_VALUE;
    private long golpeMs;
    private int etapa;

    public MaquinaLicao(String id, SintoniaConfig config, double lentidao, long inicio) {
        this.id = id;
        this.selo = Progressao.seloDe(id);
        this.grau = Progressao.grauDe(id);
        // Only grades 1 to 3 are accepted.
        if (selo == null || grau < 1 || grau > 3)
            throw new IllegalArgumentException("lição desconhecida: " + id);
        this.n = config.licao(id);
        this.cl = config.licoes;
        // Clamped to [0, 0.9]; janela widens every timing window by this fraction.
        this.lentidao = Math.max(0.0, Math.min(0.9, lentidao));
        this.inicio = inicio;
        this.ultimoTique = inicio;
        this.ultimaAtividade = inicio;
    }

    public Fase fase() { return fase; }
    public boolean acabou() { return fase == Fase.SUCESSO || fase == Fase.FALHA; }
    public String motivo() { return motivo; }
    public boolean virou() { return virou; }

    /** progresso 0..1 */
    public double progresso() {
        if (fase == Fase.SUCESSO) return 1.0;
        double p;
        switch (id) {
            // Each counter is capped at its own goal, so a surplus in one cannot fill the other:
            // meta 6, metaB 2, cont 8, contB 0 gives 6/8 = 0.75.
            case "sentir_2" -> p = Math.min(1.0, (double) (Math.min(cont, n.meta) + Math.min(contB, n.metaB)) / (n.meta + n.metaB));
            // contB is not capped here; only the final min limits the result to 1.
            case "sentir_3" -> p = Math.min(1.0, (double) (Math.min(cont, n.meta) + contB) / (n.meta + n.metaB));
            // For the sustentar lessons n.meta is a number of seconds, and serieMs is compared
            // against it in milliseconds.
            case "sustentar_1", "sustentar_2", "sustentar_3" -> p = Math.min(1.0, serieMs / (n.meta * 1000.0));
            default -> p = Math.min(1.0, (double) cont / n.meta);
        }
        return p;
    }

    /**
     * Números do HUD: {cont, meta, contB, metaB, erros, limite, errosB, limiteB, serieS, metaS, quedas, restoFmt}.
     */
    public Object[] hud(long agora) {
        // While in PREPARO the full duration is shown; afterwards it counts down from lutaDesde
        // and stops at 0, so 95 000 ms prints as "1:35".
        long restoMs = fase == Fase.PREPARO
                ? n.duracaoS * 1000L : Math.max(0, lutaDesde + n.duracaoS * 1000L - agora);
        return new Object[]{cont, n.meta, contB, n.metaB, erros, n.limite, errosB, n.limiteB,
                (int) (serieMs / 1000), n.meta, quedas,
                String.format("%d:%02d", restoMs / 60000, (restoMs / 1000) % 60)};
    }

    /** chave idioma da HUD da vez */
    public String chaveHud() {
        // After the turn, sentir_3 switches to the ".b" HUD text, because its goal changes to
        // counter-hits.
        return "sintonia.hud." + id + (virou && id.equals("sentir_3") ? ".b" : "");
    }

    /** um sinal do mundo chegou */
    public List<Saida> sinal(Sinal sinal, int lado, long agora) {
        List<Saida> s = new ArrayList<>();
        if (fase != Fase.LUTA) return s;

        switch (sinal) {
            // These signals refresh ultimaAtividade, which tique compares with cl.paradoMs to
            // decide whether the sustentar timers may run.
            case ATIVIDADE, DEFESA_PERFEITA, ACERTO_DADO -> ultimaAtividade = agora;
            default -> { }
        }

        // Ki changes are handled before the per-lesson rules and never reach them.
        if (sinal == Sinal.KI_SOLTO) { mudouKi(false, agora, s); return s; }
        if (sinal == Sinal.KI_FECHADO) { mudouKi(true, agora, s); return s; }

        switch (id) {
            case "sentir_1", "sentir_2" -> {
                if (sinal == Sinal.DEFESA_PERFEITA) {
                    // Every perfect defense counts toward cont, and only those with lado == 1 also
                    // count toward contB. The turn comes at half of meta rounded up, so meta 5
                    // turns at 3.
                    cont++; if (lado == 1) contB++;
                    s.add(Saida.de(Saida.Tipo.PROGRESSO));
                    if (!virou && cont >= (n.meta + 1) / 2) virar(s, "virada");
                    if (cont >= n.meta && contB >= n.metaB) sucesso(s);
                } else if (sinal == Sinal.ACERTO_TOMADO || sinal == Sinal.GOLPE_FORTE_TOMADO) {
                    acerto(s);
                }
            }
            case "sentir_3" -> {
                // Before the turn, defenses fill cont. After it, a hit landed within the widened
                // janelaMs after a defense fills contB. Clearing ultimaDefesa means one defense
                // can back only one counter-hit.
                if (sinal == Sinal.DEFESA_PERFEITA) {
                    ultimaDefesa = agora;
                    if (!virou) {
                        cont++;
                        s.add(Saida.de(Saida.Tipo.PROGRESSO));
                        if (cont >= n.meta) virar(s, "virada");
                    }
                } else if (sinal == Sinal.ACERTO_DADO && virou && agora - ultimaDefesa <= janela(n.janelaMs)) {
                    contB++; ultimaDefesa = NUNCA;
                    s.add(Saida.de(Saida.Tipo.PROGRESSO));
                    if (contB >= n.metaB) sucesso(s);
                } else if (sinal == Sinal.REACAO_FINTA) {
                    errosB++;
                    s.add(Saida.de(Saida.Tipo.PROGRESSO));
                    s.add(Saida.de(Saida.Tipo.FALA, "finta"));
                    // The test is strictly greater, so limiteB feints are tolerated and the next
                    // one fails the lesson.
                    if (errosB > n.limiteB) falha(s, "fintas");
                } else if (sinal == Sinal.ACERTO_TOMADO || sinal == Sinal.GOLPE_FORTE_TOMADO) {
                    acerto(s);
                }
            }
            case "conter_1" -> {
                // Only posture breaks with lado == 1 made while ki is contained count. The turn is
                // announced one short of the goal, and only when that break did not already
                // succeed.
                if (sinal == Sinal.QUEBRA_POSTURA_WHIS && lado == 1 && contido) {
                    cont++;
                    s.add(Saida.de(Saida.Tipo.PROGRESSO));
                    if (cont >= n.meta) sucesso(s);
                    else if (!virou && cont >= n.meta - 1) virar(s, "virada");
                }
            }
            case "conter_2" -> {
                // The first posture break only triggers the turn; finalizations made while ki is
                // contained are what fill cont.
                if (sinal == Sinal.QUEBRA_POSTURA_WHIS && !virou) {
                    virar(s, "virada");
                } else if (sinal == Sinal.FINALIZACAO && contido) {
                    cont++;
                    s.add(Saida.de(Saida.Tipo.PROGRESSO));
                    if (cont >= n.meta) sucesso(s);
                }
            }
            case "conter_3" -> {
                // Moves from etapa 1 to 2 only when the hit lands before the window closes.
                if (sinal == Sinal.ACERTO_DADO && etapa == 1 && agora <= janelaFim) { etapa = 2; golpeMs = agora; }
            }
            case "sustentar_1" -> {
                // In sustentar_1 a strong hit wipes the whole streak.
                if (sinal == Sinal.GOLPE_FORTE_TOMADO) { serieMs = 0; s.add(Saida.de(Saida.Tipo.PROGRESSO)); }
            }
            case "sustentar_2" -> {
                if (sinal == Sinal.POSTURA_QUEBRADA || sinal == Sinal.VIGOR_ZERO) queda(s, "quedas");
            }
            default -> { }
        }
        return s;
    }

    /** o relógio bateu; {@code leitura} é o fato do combate agora (nula vale como neutra) */
    public List<Saida> tique(long agora, Leitura leitura) {
        List<Saida> s = new ArrayList<>();
        if (acabou()) return s;
        // dt is clamped to 0..1000 ms, so a long pause adds at most one second and a backward
        // clock adds nothing.
        long dt = Math.max(0, Math.min(1000, agora - ultimoTique));
        ultimoTique = agora;

        if (fase == Fase.PREPARO) {
            if (agora - inicio < cl.preparoMs) return s;
            fase = Fase.LUTA;
            lutaDesde = agora;
            ultimaAtividade = agora;
            // A null reading counts as contained ki.
            contido = (leitura == null) || leitura.kiContido();
            // The first conter_3 window opens half an interval into the fight: intervaloS 10 means
            // 5 s after lutaDesde.
            if (id.equals("conter_3")) janelaAbre = agora + n.intervaloS * 1000L / 2;
            s.add(Saida.de(Saida.Tipo.LUTA));
            s.add(Saida.de(Saida.Tipo.FALA, "abertura"));
            // conter_1 and conter_2 fail immediately if ki is already open when the fight begins.
            if (!contido && (id.equals("conter_1") || id.equals("conter_2"))) {
                s.add(Saida.de(Saida.Tipo.FALA, "ah_ah"));
                falha(s, "ki");
            }
            // The transition tick ends here, with no lesson rules and no time check.
            return s;
        }

        if (leitura == null) leitura = Leitura.NEUTRA;
        // Keeps contido in step with the reading even without a KI_ signal; this can end the
        // lesson, hence the acabou check.
        if (leitura.kiContido() != contido) mudouKi(leitura.kiContido(), agora, s);
        if (acabou()) return s;
        // ativo: houve atividade dentro do prazo de parado
        boolean ativo = agora - ultimaAtividade <= cl.paradoMs;

        switch (id) {
            case "sustentar_1" -> {
                // The streak grows only while the bar is full and the player is active; any other
                // tick resets it, and PROGRESSO is emitted only if the streak was nonzero. The
                // turn comes at half of meta: meta 20 turns at 10 000 ms.
                if (leitura.barraCheia() && ativo) serieMs += dt;
                else if (serieMs > 0) { serieMs = 0; s.add(Saida.de(Saida.Tipo.PROGRESSO)); }
                if (!virou && serieMs >= n.meta * 500L) virar(s, "virada");
                if (serieMs >= n.meta * 1000L) sucesso(s);
            }
            case "sustentar_2" -> {
                // Unlike sustentar_1, inactivity here pauses the streak instead of resetting it;
                // only queda resets it.
                if (ativo) serieMs += dt;
                // The level rises every intervaloS seconds, with at least 1 s: intervaloS 15 at 40
                // s gives level 3. Since nivelPressao starts at 0, the first tick emits level 1.
                int lvl = 1 + (int) ((agora - lutaDesde) / Math.max(1000, n.intervaloS * 1000L));
                if (lvl != nivelPressao) { nivelPressao = lvl; s.add(new Saida(Saida.Tipo.PRESSAO, "", lvl, 0)); }
                // The turn comes intervaloS seconds before the goal: meta 60 and intervaloS 15
                // turn at 45 000 ms.
                if (!virou && serieMs >= (n.meta - Math.max(1, n.intervaloS)) * 1000L) virar(s, "virada");
                if (serieMs >= n.meta * 1000L) sucesso(s);
            }
            case "sustentar_3" -> {
                Leitura.EstadoRaca r = leitura.raca() != null ? leitura.raca() : Leitura.EstadoRaca.SEM_REGRA;
                if (r == Leitura.EstadoRaca.SUSTENTANDO) serieMs += dt;
                else if (r == Leitura.EstadoRaca.DESABOU && ultimaRaca != Leitura.EstadoRaca.DESABOU) queda(s, "desabou");
                ultimaRaca = r;
                if (!acabou() && serieMs >= n.meta * 1000L) { virar(s, "virada"); sucesso(s); }
            }
            case "conter_3" -> janelas(agora, s);
            default -> { }
        }

        // The time limit is checked after the lesson rules, so a success on the same tick takes
        // priority.
        if (!acabou() && agora - lutaDesde >= n.duracaoS * 1000L) falha(s, "tempo");
        return s;
    }

    private long janela(int baseMs) {
        // Worked example: a base of 400 ms with lentidao 0.9 gives 760 ms.
        return Math.round(baseMs * (1.0 + lentidao));
    }

    private void mudouKi(boolean kiContido, long agora, List<Saida> s) {
        if (kiContido == contido) return;
        contido = kiContido;
        // Outside LUTA the new state is only recorded.
        if (fase != Fase.LUTA) return;
        switch (id) {
            case "conter_1", "conter_2" -> {
                if (!kiContido) {
                    s.add(Saida.de(Saida.Tipo.FALA, "ah_ah"));
                    falha(s, "ki");
                }
            }
            case "conter_3" -> {
                // Window timing is brought up to date before the ki change is judged.
                janelas(agora, s);
                if (!kiContido) {
                    // Releasing ki inside an open window starts the sequence. Releasing it while
                    // idle outside a window counts as an error. A release in the middle of a
                    // sequence changes nothing.
                    if (etapa == 0 && agora >= janelaAbre && agora <= janelaFim) { etapa = 1; }
                    else if (etapa == 0) {
                        erros++;
                        s.add(Saida.de(Saida.Tipo.PROGRESSO));
                        s.add(Saida.de(Saida.Tipo.FALA, "ah_ah"));
                        if (erros > n.limite) falha(s, "fora_de_hora");
                    }
                } else if (etapa == 2 && agora - golpeMs <= janela(n.janelaMs)) {
                    cont++; etapa = 0;
                    s.add(new Saida(Saida.Tipo.JANELA_FIM, "", janelas, 1));
                    s.add(Saida.de(Saida.Tipo.PROGRESSO));
                    proximaJanela(agora);
                    if (cont >= n.meta) sucesso(s);
                } else if (etapa != 0) {
                    etapa = 0;
                    s.add(new Saida(Saida.Tipo.JANELA_FIM, "", janelas, 0));
                    proximaJanela(agora);
                }
            }
            default -> { }
        }
    }

    private void janelas(long agora, List<Saida> s) {
        // Opens a window when idle, when none is open and when its time has come; the window lasts
        // janela(n.janelaMs).
        if (etapa == 0 && janelaFim < janelaAbre && agora >= janelaAbre) {
            janelas++;
            janelaFim = agora + janela(n.janelaMs);
            // as duas primeiras janelas vêm com aviso
            boolean comAviso = janelas < 3;
            // The third window triggers the turn and is the first one with no warning.
            if (janelas == 3 && !virou) virar(s, "virada");
            s.add(new Saida(Saida.Tipo.JANELA, comAviso ? "agora" : "", janelas, comAviso ? 1 : 0));
        } else if (etapa == 0 && janelaFim >= janelaAbre && agora > janelaFim) {
            s.add(new Saida(Saida.Tipo.JANELA_FIM, "", janelas, 0));
            proximaJanela(agora);
        } else if (etapa == 2 && agora - golpeMs > janela(n.janelaMs)) {
            etapa = 0;
            s.add(new Saida(Saida.Tipo.JANELA_FIM, "", janelas, 0));
            proximaJanela(agora);
        } else if (etapa == 1 && agora > janelaFim + janela(n.janelaMs)) {
            etapa = 0;
            s.add(new Saida(Saida.Tipo.JANELA_FIM, "", janelas, 0));
            proximaJanela(agora);
        }
    }

    private void proximaJanela(long agora) {
        // The gap to the next window is the interval minus the window length, with a minimum of 3
        // s: intervaloS 8 and 1000 ms give 7000 ms, while intervaloS 3 gives 3000 ms.
        janelaAbre = agora + Math.max(3000L, n.intervaloS * 1000L - janela(n.janelaMs));
        janelaFim = Long.MIN_VALUE;
    }

    private void acerto(List<Saida> s) {
        erros++;
        s.add(Saida.de(Saida.Tipo.PROGRESSO));
        // limite hits are tolerated, and one more fails the lesson.
        if (erros > n.limite) falha(s, "acertos");
    }

    private void queda(List<Saida> s, String causa) {
        // Each fall also wipes the current streak.
        quedas++; serieMs = 0;
        s.add(Saida.de(Saida.Tipo.PROGRESSO));
        s.add(Saida.de(Saida.Tipo.FALA, "queda"));
        if (quedas > n.limite) falha(s, causa);
    }

    private void virar(List<Saida> s, String fala) {
        virou = true;
        s.add(Saida.de(Saida.Tipo.VIRADA));
        s.add(Saida.de(Saida.Tipo.FALA, fala));
    }

    private void sucesso(List<Saida> s) {
        // The guard keeps the first outcome and stops end events from repeating.
        if (acabou()) return;
        fase = Fase.SUCESSO;
        s.add(Saida.de(Saida.Tipo.FALA, "vitoria"));
        s.add(Saida.de(Saida.Tipo.SUCESSO));
    }

    private void falha(List<Saida> s, String motivo) {
        if (acabou()) return;
        fase = Fase.FALHA;
        this.motivo = motivo;
        s.add(Saida.de(Saida.Tipo.FALA, "falha"));
        s.add(Saida.de(Saida.Tipo.FALHA, motivo));
    }

    /** encerra em falha com o motivo dado, sem gerar Saídas */
    public void abortar(String motivo) {
        // Only sets fase and motivo; the caller must give any feedback itself.
        if (acabou()) return;
        fase = Fase.FALHA;
        this.motivo = motivo;
    }
}
