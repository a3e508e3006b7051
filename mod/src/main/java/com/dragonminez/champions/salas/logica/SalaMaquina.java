/*
 * Pure state machine for one room: it keeps a Viagem per member, keyed by UUID, and each event
 * method changes the phase and member states and returns a list of Acao for the caller to carry
 * out. No time is read here; every deadline is computed from the `agora` milliseconds the caller
 * passes in. The room starts in PREPARANDO, moves to PRONTA through pronta, and ends in LIVRE
 * (usually through ENCERRANDO) or in MUNDO when preparation fails. The caller must report LEVAR
 * and DEVOLVER outcomes through levou and voltou, and call tique periodically so deadlines and
 * return retries fire. verificarFim runs after most state changes and closes the room once nobody
 * occupies it.
 */
package com.dragonminez.champions.salas.logica;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/** Maquina pura de uma sala: membros, ida/volta, fim e encerramento. */
public final class SalaMaquina {

    /**
     * LIVRE and MUNDO are terminal and are what acabou reports; encerrar, palcoEncerrado and
     * servidorParando return no actions once there.
     */
    public enum Fase { PREPARANDO, PRONTA, ENCERRANDO, LIVRE, MUNDO }

    /**
     * The first four states occupy a slot (see ocupa); FORA_PENDENTE is someone who left while
     * inside and still needs a DEVOLVER when reconnecting, and FORA is final.
     */
    public enum Estado { AGUARDANDO, DENTRO, CAIU, VOLTANDO, FORA_PENDENTE, FORA }

    public enum Tipo {
        LEVAR, DEVOLVER, DEVOLVER_SPAWN, RECOLOCAR, LIMPAR_ANCORA, LIBERAR_VAGA,
        /** Manda para o mundo quem esperava quando o preparo falha. arg e o motivo da falha. */
        MUNDO, AVISO, FIM
    }

    /**
     * jogador is null for room-wide actions such as LIBERAR_VAGA and FIM.
     */
    public record Acao(Tipo tipo, UUID jogador, String arg) {
        /**
         * A null arg becomes "", so consumers can read arg without a null check.
         */
        static Acao de(Tipo t, UUID j, String a) { return new Acao(t, j, a == null ? "" : a); }
    }

    public record Regras(boolean solo, int maxJogadores, long reconexaoMs, long saidaMs,
                         long preparoMaxMs, long voltaIntervaloMs, int voltaMaxTentativas,
                         boolean fimQuandoVazia) {
        public Regras(boolean solo, int maxJogadores, long reconexaoMs, long saidaMs,
                      long preparoMaxMs, long voltaIntervaloMs, int voltaMaxTentativas) {
            // The seven-argument form defaults fimQuandoVazia to true.
            this(solo, maxJogadores, reconexaoMs, saidaMs, preparoMaxMs, voltaIntervaloMs, voltaMaxTentativas, true);
        }

        /**
         * Values are clamped before assignment: solo forces maxJogadores to 1 whatever is passed,
         * negative delays become 0, a preparoMaxMs of 200 becomes 1000 and a voltaIntervaloMs of
         * 10 becomes 50.
         */
        public Regras(boolean solo, int maxJogadores, long reconexaoMs, long saidaMs,
                      long preparoMaxMs, long voltaIntervaloMs, int voltaMaxTentativas,
                      boolean fimQuandoVazia) {
            this.solo = solo;
            maxJogadores = solo ? 1 : Math.max(1, maxJogadores);
            reconexaoMs = Math.max(0, reconexaoMs);
            saidaMs = Math.max(0, saidaMs);
            preparoMaxMs = Math.max(1000, preparoMaxMs);
            voltaIntervaloMs = Math.max(50, voltaIntervaloMs);
            voltaMaxTentativas = Math.max(1, voltaMaxTentativas);

            this.maxJogadores = maxJogadores;
            this.reconexaoMs = reconexaoMs;
            this.saidaMs = saidaMs;
            this.preparoMaxMs = preparoMaxMs;
            this.voltaIntervaloMs = voltaIntervaloMs;
            this.voltaMaxTentativas = voltaMaxTentativas;
            this.fimQuandoVazia = fimQuandoVazia;
        }
    }

    /**
     * prazo is the reconnect deadline while CAIU; proxima is the time of the next return retry,
     * with 0 meaning none is pending; tentativas counts refused returns.
     */
    public static final class Viagem {
        public final UUID id;
        Estado estado = Estado.AGUARDANDO;
        String marcador;
        long prazo;
        int tentativas;
        long proxima;

        Viagem(UUID id, String marcador) { this.id = id; this.marcador = marcador; }

        public Estado estado() { return estado; }
        public String marcador() { return marcador; }
        public long prazo() { return prazo; }
        public int tentativas() { return tentativas; }
    }

    private final Regras regras;
    private final long criadaEm;
    private Fase fase = Fase.PREPARANDO;
    /**
     * -1 until encerramento is scheduled; once passed, members still DENTRO are sent back.
     */
    private long encerraEm = -1;
    private String motivoFim = "";
    /**
     * Set when the stage slot is released or reported free from outside, so LIBERAR_VAGA is
     * emitted at most once.
     */
    private boolean palcoLivre;
    /**
     * Set by the first successful levou and read by verificarFim.
     */
    private boolean alguemEntrou;
    /**
     * Insertion order makes generated actions follow join order; entries are never removed, so
     * members who left stay as FORA.
     */
    private final Map<UUID, Viagem> viagens = new LinkedHashMap<>();

    public SalaMaquina(Regras regras, long criadaEm) {
        this.regras = regras;
        this.criadaEm = criadaEm;
    }

    public Fase fase() { return fase; }
    public Regras regras() { return regras; }
    public String motivoFim() { return motivoFim; }

    public Viagem viagem(UUID id) { return viagens.get(id); }
    public Estado estado(UUID id) { Viagem v = viagens.get(id); return v == null ? null : v.estado; }
    /**
     * Viagem fields are package-private, so callers outside this package can only read them.
     */
    public Map<UUID, Viagem> viagens() { return Collections.unmodifiableMap(viagens); }

    public boolean acabou() { return fase == Fase.LIVRE || fase == Fase.MUNDO; }

    static boolean ocupa(Estado e) {
        return e == Estado.AGUARDANDO || e == Estado.DENTRO
                || e == Estado.CAIU || e == Estado.VOLTANDO;
    }

    public int ocupantes() {
        int n = 0;
        for (Viagem v : viagens.values()) if (ocupa(v.estado)) n++;
        return n;
    }

    /**
     * Same test as the first branch of reconectou, without changing state.
     */
    public boolean podeRecolocar(UUID id, long agora) {
        Viagem v = viagens.get(id);
        return v != null && v.estado == Estado.CAIU && fase == Fase.PRONTA && agora <= v.prazo;
    }

    /**
     * Outside PREPARANDO and PRONTA the member only gets AVISO "encerrando"; a member already
     * occupying a slot is a no-op. With maxJogadores 2 and two occupying members a third gets
     * AVISO "cheia". A member who is FORA or FORA_PENDENTE can rejoin if there is room.
     */
    public List<Acao> adicionar(UUID id, String marcador, long agora) {
        List<Acao> acoes = new ArrayList<>();
        if (id == null) return acoes;
        if (fase != Fase.PREPARANDO && fase != Fase.PRONTA) {
            acoes.add(Acao.de(Tipo.AVISO, id, "encerrando"));
            return acoes;
        }
        Viagem atual = viagens.get(id);
        if (atual != null && ocupa(atual.estado)) return acoes;
        if (ocupantes() >= regras.maxJogadores) {
            acoes.add(Acao.de(Tipo.AVISO, id, "cheia"));
            return acoes;
        }
        // Replaces any earlier Viagem, resetting tentativas and prazo; in PREPARANDO the member
        // waits for pronta instead of getting LEVAR now.
        Viagem v = new Viagem(id, marcador);
        viagens.put(id, v);
        if (fase == Fase.PRONTA) acoes.add(Acao.de(Tipo.LEVAR, id, marcador));
        return acoes;
    }

    /**
     * Runs once, from PREPARANDO; members who already dropped to FORA get no LEVAR.
     */
    public List<Acao> pronta(long agora) {
        List<Acao> acoes = new ArrayList<>();
        if (fase != Fase.PREPARANDO) return acoes;
        fase = Fase.PRONTA;
        for (Viagem v : viagens.values()) {
            if (v.estado == Estado.AGUARDANDO) acoes.add(Acao.de(Tipo.LEVAR, v.id, v.marcador));
        }
        return acoes;
    }

    /**
     * Falha do preparo. Ninguem entrou: os que esperavam saem para o mundo com
     * aviso, o palco fecha e a sala termina na fase MUNDO.
     */
    public List<Acao> preparoFalhou(String motivo) {
        List<Acao> acoes = new ArrayList<>();
        // After pronta a late failure report is ignored.
        if (fase != Fase.PREPARANDO) return acoes;
        fase = Fase.MUNDO;
        motivoFim = "mundo:" + motivo;
        for (Viagem v : viagens.values()) {
            if (v.estado == Estado.AGUARDANDO) {
                v.estado = Estado.FORA;
                acoes.add(Acao.de(Tipo.MUNDO, v.id, motivo));
            }
        }
        if (!palcoLivre) acoes.add(Acao.de(Tipo.LIBERAR_VAGA, null, motivo));
        palcoLivre = true;
        acoes.add(Acao.de(Tipo.FIM, null, motivoFim));
        return acoes;
    }

    /**
     * Reports the LEVAR outcome; ignored unless the member is AGUARDANDO, so duplicate or late
     * reports change nothing.
     */
    public List<Acao> levou(UUID id, boolean deuCerto, long agora) {
        List<Acao> acoes = new ArrayList<>();
        Viagem v = viagens.get(id);
        if (v == null || v.estado != Estado.AGUARDANDO) return acoes;
        if (deuCerto) {
            v.estado = Estado.DENTRO;
            alguemEntrou = true;
            // If the room began closing while the member travelled and the deadline has passed,
            // they are sent back at once instead of waiting for the next tique.
            if (fase == Fase.ENCERRANDO && agora >= encerraEm) {
                v.estado = Estado.VOLTANDO;
                v.proxima = 0;
                acoes.add(Acao.de(Tipo.DEVOLVER, id, ""));
            }
            return acoes;
        }
        v.estado = Estado.FORA;
        acoes.add(Acao.de(Tipo.LIMPAR_ANCORA, id, ""));
        acoes.add(Acao.de(Tipo.AVISO, id, "nao_entrou"));
        verificarFim(acoes);
        return acoes;
    }

    /**
     * Accepts DENTRO as well as VOLTANDO. On refusal the retry is scheduled for tique: with
     * voltaIntervaloMs 500 and a refusal at 10000, proxima is 10500; once tentativas reaches
     * voltaMaxTentativas (say 3 after the third refusal), tique sends DEVOLVER_SPAWN instead of
     * DEVOLVER.
     */
    public List<Acao> voltou(UUID id, boolean deuCerto, long agora) {
        List<Acao> acoes = new ArrayList<>();
        Viagem v = viagens.get(id);
        if (v == null || (v.estado != Estado.VOLTANDO && v.estado != Estado.DENTRO)) return acoes;
        if (deuCerto) {
            v.estado = Estado.FORA;
            acoes.add(Acao.de(Tipo.LIMPAR_ANCORA, id, ""));
            verificarFim(acoes);
            return acoes;
        }
        v.estado = Estado.VOLTANDO;
        v.tentativas++;
        v.proxima = agora + regras.voltaIntervaloMs;
        // Only the first refusal warns the player.
        if (v.tentativas == 1) acoes.add(Acao.de(Tipo.AVISO, id, "volta_recusada"));
        return acoes;
    }

    public List<Acao> desconectou(UUID id, long agora) {
        List<Acao> acoes = new ArrayList<>();
        Viagem v = viagens.get(id);
        if (v == null) return acoes;
        switch (v.estado) {
            case AGUARDANDO -> v.estado = Estado.FORA;
            case DENTRO -> {
                // Inside a PRONTA room with a reconnect window the member keeps the slot as CAIU:
                // reconexaoMs 30000 at 5000 gives prazo 35000. Otherwise FORA_PENDENTE frees the
                // slot and the return waits for reconectou.
                if (fase == Fase.PRONTA && regras.reconexaoMs > 0) {
                    v.estado = Estado.CAIU;
                    v.prazo = agora + regras.reconexaoMs;
                } else {
                    v.estado = Estado.FORA_PENDENTE;
                }
            }
            case VOLTANDO -> v.estado = Estado.FORA_PENDENTE;
            default -> { }
        }
        verificarFim(acoes);
        return acoes;
    }

    public List<Acao> reconectou(UUID id, long agora) {
        List<Acao> acoes = new ArrayList<>();
        Viagem v = viagens.get(id);
        if (v == null) return acoes;
        // Within the deadline the member goes back into the room; a CAIU past it, or a
        // FORA_PENDENTE, is sent home with DEVOLVER instead.
        if (v.estado == Estado.CAIU && fase == Fase.PRONTA && agora <= v.prazo) {
            v.estado = Estado.DENTRO;
            acoes.add(Acao.de(Tipo.RECOLOCAR, id, v.marcador));
            return acoes;
        }
        if (v.estado == Estado.CAIU || v.estado == Estado.FORA_PENDENTE) {
            v.estado = Estado.VOLTANDO;
            v.proxima = 0;
            acoes.add(Acao.de(Tipo.DEVOLVER, id, ""));
        }
        return acoes;
    }

    public List<Acao> morreu(UUID id) { return fora(id); }

    public List<Acao> saiuPorFora(UUID id) { return fora(id); }

    /**
     * Shared by morreu and saiuPorFora; anchor cleanup is skipped only for AGUARDANDO, which never
     * went in.
     */
    private List<Acao> fora(UUID id) {
        List<Acao> acoes = new ArrayList<>();
        Viagem v = viagens.get(id);
        if (v == null || v.estado == Estado.FORA) return acoes;
        boolean ocupava = v.estado != Estado.AGUARDANDO;
        v.estado = Estado.FORA;
        if (ocupava) acoes.add(Acao.de(Tipo.LIMPAR_ANCORA, id, ""));
        verificarFim(acoes);
        return acoes;
    }

    /**
     * Sends one member back: waiting members drop out, those inside get DEVOLVER, fallen ones
     * become FORA_PENDENTE; VOLTANDO and FORA are left alone.
     */
    public List<Acao> devolverUm(UUID id, long agora) {
        List<Acao> acoes = new ArrayList<>();
        Viagem v = viagens.get(id);
        if (v == null) return acoes;
        switch (v.estado) {
            case AGUARDANDO -> { v.estado = Estado.FORA; verificarFim(acoes); }
            case DENTRO -> {
                v.estado = Estado.VOLTANDO;
                v.proxima = 0;
                acoes.add(Acao.de(Tipo.DEVOLVER, id, ""));
            }
            case CAIU -> { v.estado = Estado.FORA_PENDENTE; verificarFim(acoes); }
            default -> { }
        }
        return acoes;
    }

    /**
     * Inicia o encerramento. O palco so fecha quando TODOS que entraram voltaram
     * ou desistiram. Em preparo nao houve entrada: libera na hora.
     */
    public List<Acao> encerrar(long agora, long atrasoMs, String motivo) {
        List<Acao> acoes = new ArrayList<>();
        if (fase == Fase.LIVRE || fase == Fase.MUNDO) return acoes;
        motivoFim = motivo == null ? "" : motivo;
        if (fase == Fase.PREPARANDO) {
            for (Viagem v : viagens.values()) {
                if (v.estado == Estado.AGUARDANDO) v.estado = Estado.FORA;
            }
            fase = Fase.LIVRE;
            if (!palcoLivre) acoes.add(Acao.de(Tipo.LIBERAR_VAGA, null, motivoFim));
            palcoLivre = true;
            acoes.add(Acao.de(Tipo.FIM, null, motivoFim));
            return acoes;
        }
        // A repeated encerrar can only move the deadline earlier: at 1000 with delay 5000 it is
        // 6000, then at 2000 with delay 1000 it becomes min(6000, 3000) = 3000.
        long alvo = agora + Math.max(0, atrasoMs);
        encerraEm = fase == Fase.ENCERRANDO ? Math.min(encerraEm, alvo) : alvo;
        fase = Fase.ENCERRANDO;
        // Running tique now means a zero delay sends DENTRO members back within this same call.
        acoes.addAll(tique(agora));
        return acoes;
    }

    public List<Acao> tique(long agora) {
        List<Acao> acoes = new ArrayList<>();
        // With preparoMaxMs 1000 and criadaEm 0, a tique at 1001 fails preparation with "tempo".
        if (fase == Fase.PREPARANDO && agora - criadaEm > regras.preparoMaxMs) {
            return preparoFalhou("tempo");
        }
        for (Viagem v : viagens.values()) {
            if (v.estado == Estado.CAIU) {
                // A fallen member loses the slot once the deadline passes or the room leaves
                // PRONTA.
                if (agora > v.prazo || fase != Fase.PRONTA) v.estado = Estado.FORA_PENDENTE;
            }
            if (fase == Fase.ENCERRANDO && agora >= encerraEm && v.estado == Estado.DENTRO) {
                v.estado = Estado.VOLTANDO;
                v.proxima = 0;
                acoes.add(Acao.de(Tipo.DEVOLVER, v.id, ""));
                // The member just switched to VOLTANDO has proxima 0, so the retry check is
                // skipped.
                continue;
            }
            if (v.estado == Estado.VOLTANDO && v.proxima > 0 && agora >= v.proxima) {
                // Zeroing proxima emits each retry once, until voltou schedules the next.
                v.proxima = 0;
                acoes.add(Acao.de(v.tentativas >= regras.voltaMaxTentativas
                        ? Tipo.DEVOLVER_SPAWN : Tipo.DEVOLVER, v.id, ""));
            }
        }
        verificarFim(acoes);
        return acoes;
    }

    /**
     * O palco ficou livre por motivo externo. Encerra o que estiver vivo: quem
     * esta online volta, quem nao esta so tem a ancora limpa.
     */
    public List<Acao> palcoEncerrado(long encerraEm, Predicate<UUID> aindaOnline) {
        List<Acao> acoes = new ArrayList<>();
        // Set before the phase check, so no later path emits LIBERAR_VAGA for a stage that is
        // already free.
        palcoLivre = true;
        if (fase == Fase.LIVRE || fase == Fase.MUNDO) return acoes;
        if (fase == Fase.PREPARANDO) return preparoFalhou("liberada");
        for (Viagem v : viagens.values()) {
            switch (v.estado) {
                case AGUARDANDO -> v.estado = Estado.FORA;
                case DENTRO, VOLTANDO -> {
                    if (aindaOnline.test(v.id)) {
                        v.estado = Estado.VOLTANDO;
                        v.proxima = 0;
                        acoes.add(Acao.de(Tipo.DEVOLVER, v.id, ""));
                    } else {
                        v.estado = Estado.FORA;
                        acoes.add(Acao.de(Tipo.LIMPAR_ANCORA, v.id, ""));
                    }
                }
                case CAIU -> v.estado = Estado.FORA_PENDENTE;
                default -> { }
            }
        }
        // An existing deadline is kept if the room was already closing.
        if (fase != Fase.ENCERRANDO) {
            fase = Fase.ENCERRANDO;
            this.encerraEm = encerraEm;
            if (motivoFim.isEmpty()) motivoFim = "liberada";
        }
        verificarFim(acoes);
        return acoes;
    }

    /** Servidor parando: devolve quem esta dentro e encerra a sala de vez. */
    public List<Acao> servidorParando(long agora) {
        // Goes straight to LIVRE without waiting for the voltou results of the DEVOLVER actions it
        // emits.
        List<Acao> acoes = new ArrayList<>();
        if (fase == Fase.LIVRE || fase == Fase.MUNDO) return acoes;
        for (Viagem v : viagens.values()) {
            switch (v.estado) {
                case AGUARDANDO -> v.estado = Estado.FORA;
                case DENTRO, VOLTANDO -> {
                    v.estado = Estado.VOLTANDO;
                    v.proxima = 0;
                    acoes.add(Acao.de(Tipo.DEVOLVER, v.id, ""));
                }
                case CAIU -> v.estado = Estado.FORA_PENDENTE;
                default -> { }
            }
        }
        fase = Fase.LIVRE;
        motivoFim = "servidor";
        if (!palcoLivre) acoes.add(Acao.de(Tipo.LIBERAR_VAGA, null, motivoFim));
        palcoLivre = true;
        acoes.add(Acao.de(Tipo.FIM, null, motivoFim));
        return acoes;
    }

    /**
     * Fecha a sala quando ninguem mais a ocupa. Sem membros, em PREPARANDO ou em
     * PRONTA sem ninguem ter entrado, ainda espera; sem fimQuandoVazia so fecha
     * em ENCERRANDO.
     */
    private void verificarFim(List<Acao> acoes) {
        if (fase == Fase.LIVRE || fase == Fase.MUNDO || ocupantes() > 0) return;
        boolean temMembros = !viagens.isEmpty();
        if (fase == Fase.PRONTA && !alguemEntrou && !temMembros) return;
        if (fase == Fase.PREPARANDO && !temMembros) return;
        // With fimQuandoVazia false, a PRONTA room whose members all left stays open until
        // encerrar moves it to ENCERRANDO.
        if (!regras.fimQuandoVazia && fase != Fase.ENCERRANDO) return;
        fase = Fase.LIVRE;
        // A reason already set by encerrar or palcoEncerrado is kept.
        if (motivoFim.isEmpty()) motivoFim = "vazia";
        if (!palcoLivre) acoes.add(Acao.de(Tipo.LIBERAR_VAGA, null, motivoFim));
        palcoLivre = true;
        acoes.add(Acao.de(Tipo.FIM, null, motivoFim));
    }
}
