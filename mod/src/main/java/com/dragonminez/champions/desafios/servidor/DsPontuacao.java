package com.dragonminez.champions.desafios.servidor;

import com.dragonminez.champions.desafios.comum.DsRank;
import com.dragonminez.champions.desafios.servidor.dados.DsEconomiaDef;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * O COFRE de pontos de UMA corrida:
 * <ul>
 *   <li><b>Score + combo</b>: cada abate SOMA {@code rank × multiplicador(combo)}; o combo avança
 *       dentro da janela entre abates e reinicia fora dela; marcos do combo ficam pendentes
 *       ({@link #marcoNovo}).</li>
 *   <li><b>Objetivos</b>: o objetivo perfeito pontua à parte; objetivos falhos são contados
 *       ({@link #objetivoFalhou()}).</li>
 *   <li><b>Dano no chefe</b>, <b>resgates</b> e <b>roubo</b> de pontos entre membros.</li>
 * </ul>
 */
public final class DsPontuacao {

    private final DsEconomiaDef.Pontos regras;
    private final Map<UUID, Estat> estat = new LinkedHashMap<>();
    private int objetivosFalhos;

    public DsPontuacao(DsEconomiaDef.Pontos regras) {
        // Null rules fall back to DsEconomiaDef.PADRAO, so regras is never null.
        this.regras = regras == null ? DsEconomiaDef.PADRAO.pontos() : regras;
    }

    public DsEconomiaDef.Pontos regras() {
        return regras;
    }

    /** Os contadores de um membro (cria o bloco zerado se for a primeira vez dele na corrida). */
    public Estat de(UUID jogador) {
        // Creates an entry. The read-only getters pontos, combo and zerarCombo never do.
        return estat.computeIfAbsent(jogador, u -> new Estat());
    }

    public Map<UUID, Estat> todas() {
        return Collections.unmodifiableMap(estat);
    }

    /** A pontuação de um membro (0 se nem apareceu). */
    public int pontos(UUID jogador) {
        Estat e = estat.get(jogador);
        return e == null ? 0 : e.pontos;
    }

    /** O combo atual de um membro (0 se nem apareceu). */
    public int combo(UUID jogador) {
        Estat e = estat.get(jogador);
        return e == null ? 0 : e.combo;
    }

    /** A pontuação TOTAL do conjunto. */
    public int total() {
        int s = 0;
        for (Estat e : estat.values()) s += e.pontos;
        return s;
    }

    public int objetivosFalhos() {
        return objetivosFalhos;
    }

    // ---- adições pontuais (eventos da corrida) ---------------------------------------------

    /** Soma pontos soltos (só positivos) a um membro. */
    public void somar(UUID jogador, int pontos) {
        // Zero and negative values are ignored. Only roubar ever lowers a member's points.
        if (jogador != null && pontos > 0) de(jogador).pontos += pontos;
    }

    public void objetivo(UUID jogador) {
        if (jogador != null) de(jogador).objetivos++;
    }

    public void perfeita(UUID jogador) {
        if (jogador == null) return;
        Estat e = de(jogador);
        e.perfeitos++;
        e.pontos += regras.perfeita();
    }

    /** Acumula o DANO causado no chefe pelo membro (só valores positivos e finitos). */
    public void danoNoChefe(UUID jogador, double dano) {
        if (jogador != null && dano > 0 && Double.isFinite(dano)) de(jogador).danoChefe += dano;
    }

    // ---- abate (combo + marcos) ------------------------------------------------------------

    /**
     * Um ABATE do jogador no instante {@code agora} (ticks): avança ou reinicia o combo pela janela,
     * rende {@code rank × multiplicador} e devolve os pontos rendidos pelo abate. Um marco atingido
     * fica em {@link Estat#marcoPendente}.
     */
    public int abate(UUID autor, DsRank rank, int agora, int janela) {
        if (autor == null || rank == null) return 0;
        Estat e = de(autor);
        // The window is at least 1 tick. The starting ultimoAbate of Integer.MIN_VALUE / 2 makes
        // the first kill start the combo at 1, without int overflow while agora stays below
        // 1_073_741_824.
        e.combo = (agora - e.ultimoAbate <= Math.max(1, janela)) ? e.combo + 1 : 1;
        e.ultimoAbate = agora;
        e.comboMax = Math.max(e.comboMax, e.combo);
        e.abates++;
        // Only an exact combo match sets a milestone. A newer milestone overwrites one not yet
        // consumed.
        for (int m : regras.marcos()) if (e.combo == m) e.marcoPendente = m;
        // Example: a rank worth 10 with a multiplier of 1.25 gives Math.round(12.5) = 13.
        int p = (int) Math.round(rank.pontos() * regras.multCombo(e.combo));
        e.pontos += p;
        return p;
    }

    /** O marco do combo ainda pendente ({@code 0} se nenhum). O consumo ZERA o pendente. */
    public int marcoNovo(UUID jogador) {
        Estat e = estat.get(jogador);
        if (e == null || e.marcoPendente == 0) return 0;
        int m = e.marcoPendente;
        e.marcoPendente = 0;
        return m;
    }

    /** Zera o combo DE UM jogador. */
    public void zerarCombo(UUID jogador) {
        Estat e = estat.get(jogador);
        if (e != null) e.combo = 0;
    }

    /** Queda: conta a queda e zera o combo. */
    public void queda(UUID jogador) {
        if (jogador != null) {
            Estat e = de(jogador);
            e.quedas++;
            e.combo = 0;
        }
    }

    /** Levantada: o resgate do aliado pontua ({@link DsEconomiaDef.Pontos#levantar()}). */
    public void resgate(UUID quem) {
        if (quem != null) {
            Estat e = de(quem);
            e.resgates++;
            e.pontos += regras.levantar();
        }
    }

    /**
     * A parte {@code fracao} (limitada a 0..1) dos pontos da vítima passa para o ladrão. O total da
     * corrida se CONSERVA.
     *
     * @return os pontos efetivamente tomados
     */
    public int roubar(UUID ladrao, UUID vitima, double fracao) {
        // Stealing from oneself or from a null id takes nothing and creates no entry.
        if (ladrao == null || vitima == null || ladrao.equals(vitima)) return 0;
        Estat v = de(vitima);
        // The fraction is clamped to 0..1 and the result rounded down. Example: 25 points at 0.5
        // gives 12 taken and 13 left, and the total stays at 25.
        int r = (int) Math.floor(v.pontos * Math.max(0.0, Math.min(1.0, fracao)));
        v.pontos -= r;
        de(ladrao).pontos += r;
        return r;
    }

    // ---- objetivos falhos -------------------------------------------------------------------

    /** Objetivo não concluído: conta em {@link #objetivosFalhos}. */
    public void objetivoFalhou() {
        objetivosFalhos++;
    }

    /** Os contadores de UM membro nesta corrida. */
    public static final class Estat {
        public int pontos;
        public int abates;
        public int objetivos;
        /** Aliados levantados. */
        public int resgates;
        public int quedas;
        public int perfeitos;
        public int combo;
        public int comboMax;
        /** Tick do último abate — a janela do combo mede contra ISTO. */
        public int ultimoAbate = Integer.MIN_VALUE / 2;
        /** DANO causado no CHEFE nesta corrida. */
        public double danoChefe;
        /** Um marco do combo atingido e ainda não consumido ({@code 0} = nada novo). */
        int marcoPendente;
    }
}
