package com.dragonminez.champions.desafios.tematicas.ls.baby;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

/** Regras puras da Troca de Corpo: tempos, cadência, acertos, expulsão e escolha. */
public final class TrocaCorpoRegras {

    public enum Estado { PROPRIO, CHAMANDO, VIAGEM, DENTRO, EXPULSO;
        public boolean bloqueia() { return this != PROPRIO; }
        public String id() { return name().toLowerCase(Locale.ROOT); }
    }

    public enum Acao { NADA, PARTIR, SAIR, CHEGOU, INTERCEPTADO, FIM_EXPULSO, CHAMADO_FALHOU }

    private final TrocaCorpoNumeros n;
    private Estado estado = Estado.PROPRIO;
    private int tempo;
    private int acertos;
    /**
     * Starting at half of Integer.MIN_VALUE lets the first hit pass the cadence check while
     * keeping agora - ultimoAcerto from overflowing for agora below about 2^30.
     */
    private int ultimoAcerto = Integer.MIN_VALUE / 2;
    private boolean primeira = true;
    @Nullable private UUID hospedeiro;
    @Nullable private UUID ultimoHospedeiro;

    public TrocaCorpoRegras(TrocaCorpoNumeros numeros) {
        this.n = numeros == null ? TrocaCorpoNumeros.PADRAO : numeros;
    }

    public Estado estado() { return estado; }
    public int tempo() { return tempo; }
    public int acertos() { return acertos; }
    @Nullable public UUID hospedeiro() { return hospedeiro; }
    @Nullable public UUID ultimoHospedeiro() { return ultimoHospedeiro; }

    /** Tempo restante do estado atual. */
    public int resta() {
        return switch (estado) {
            case PROPRIO -> Math.max(0, (primeira ? n.primeiraEm() : n.proprio()) - tempo);
            // resta and passo must use the same CHAMANDO limit.
            case CHAMANDO -> Math.max(0, n.chamarAviso() + 60 - tempo);
            case VIAGEM -> Math.max(0, n.viagem() - tempo);
            case DENTRO -> Math.max(0, n.teto() - tempo);
            case EXPULSO -> Math.max(0, n.expulso() - tempo);
        };
    }

    /** Progresso 0..1 da viagem. */
    public double fracaoViagem() {
        // The divisor is at least 1, so viagem() = 0 cannot divide by zero. With tempo 30 and
        // viagem 60, the result is 0.5.
        return estado == Estado.VIAGEM ? Math.min(1.0, (double) tempo / Math.max(1, n.viagem())) : 0.0;
    }

    /** Avança `ticks` e devolve a ação devida no estado atual; em PROPRIO só parte se `hospedeiroVivo` for falso. */
    public Acao passo(int ticks, boolean hospedeiroVivo) {
        // Negative ticks are clamped, so tempo never runs backwards.
        tempo += Math.max(0, ticks);
        // This never changes state. The same action repeats every step until the caller makes a
        // transition.
        return switch (estado) {
            case PROPRIO -> (tempo >= (primeira ? n.primeiraEm() : n.proprio()) && !hospedeiroVivo)
                    ? Acao.PARTIR : Acao.NADA;
            case CHAMANDO -> tempo >= n.chamarAviso() + 60 ? Acao.CHAMADO_FALHOU : Acao.NADA;
            case VIAGEM -> tempo >= n.viagem() ? Acao.CHEGOU : Acao.NADA;
            case DENTRO -> tempo >= n.teto() ? Acao.SAIR : Acao.NADA;
            case EXPULSO -> tempo >= n.expulso() ? Acao.FIM_EXPULSO : Acao.NADA;
        };
    }

    /**
     * Every transition restarts tempo at zero.
     */
    private void ir(Estado novo) { estado = novo; tempo = 0; }

    /** Decide partir: com alvo viaja até ele; sem alvo vira CHAMANDO. */
    public void partir(@Nullable UUID alvo) {
        // After the first departure, PROPRIO waits proprio() instead of primeiraEm().
        primeira = false;
        acertos = 0;
        if (alvo == null) {
            ir(Estado.CHAMANDO);
        } else {
            hospedeiro = alvo;
            ir(Estado.VIAGEM);
        }
    }

    /** Hospedeiro chamado surgiu: vira VIAGEM até ele. */
    public void chamadoNasceu(UUID alvo) {
        hospedeiro = alvo;
        acertos = 0;
        ir(Estado.VIAGEM);
    }

    /** Passa para DENTRO do hospedeiro. */
    public void entrar() { ir(Estado.DENTRO); }

    /** Troca de alvo: vai até o novo candidato; sem candidato volta a PROPRIO. */
    public void trocar(@Nullable UUID novo) {
        ultimoHospedeiro = hospedeiro;
        acertos = 0;
        if (novo == null) {
            hospedeiro = null;
            ir(Estado.PROPRIO);
        } else {
            hospedeiro = novo;
            ir(Estado.VIAGEM);
        }
    }

    /** Acerto na gosma a instante `agora`: respeita cadência e nº de acertos. True = expulso. */
    public boolean acertoNaGosma(int agora) {
        if (estado != Estado.VIAGEM) return false;
        // A rejected hit leaves ultimoAcerto unchanged. Nothing resets it on partir, trocar or
        // chamadoNasceu, so cadence carries across trips.
        if (agora - ultimoAcerto < n.acertoMin()) return false;
        ultimoAcerto = agora;
        acertos++;
        // With acertos() = 3, the third accepted hit expels. A hit outside VIAGEM never counts.
        if (acertos < n.acertos()) return false;
        expulsar();
        return true;
    }

    /** Sai do hospedeiro e passa para EXPULSO. */
    public void expulsar() {
        // Without a current host, the previous ultimoHospedeiro is kept.
        ultimoHospedeiro = hospedeiro != null ? hospedeiro : ultimoHospedeiro;
        hospedeiro = null;
        ir(Estado.EXPULSO);
    }

    /** Volta ao corpo (próprio) sem nova viagem. */
    public void voltarAoCorpo() { ir(Estado.PROPRIO); }

    /** Candidato a hospedeiro: id, se é elite, grupo e distância (menor = mais perto). */
    public record Candidato(UUID id, boolean elite, String grupo, double distancia) {}

    /**
     * Escolhe o hospedeiro: ignora o próprio e quem não é elite nem de grupo compatível;
     * elite vence não-elite, e entre iguais vence a menor distância.
     */
    @Nullable
    public static UUID escolher(List<Candidato> candidatos, List<String> gruposCompativeis, @Nullable UUID proprio) {
        Candidato escolhido = null;
        if (candidatos == null) return null;
        for (Candidato c : candidatos) {
            if (c == null || c.id() == null || c.id().equals(proprio)) continue;
            // A non-elite candidate needs its group listed. A null list admits only elites.
            boolean compativel = c.elite() || (gruposCompativeis != null && gruposCompativeis.contains(c.grupo()));
            if (!compativel) continue;
            // Elite beats non-elite at any distance. An equal distance keeps the earlier
            // candidate.
            if (escolhido == null
                    || (c.elite() && !escolhido.elite())
                    || (c.elite() == escolhido.elite() && c.distancia() < escolhido.distancia())) {
                escolhido = c;
            }
        }
        return escolhido == null ? null : escolhido.id();
    }
}
