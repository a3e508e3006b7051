package com.dragonminez.champions.desafios.tematicas.ls.bills;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * As regras puras do UM-DE-CADA-VEZ. O ciclo: ESPERA ate a hora de comecar, TESTE
 * enquanto alguem e testado, PIPAROTE durante o aviso e depois o impacto.
 */
public final class UmDeCadaVezRegras {

    private final UmDeCadaVezNumeros numeros;

    public enum Estado {
        ESPERA, TESTE, PIPAROTE;

        /** Toda fase fora da espera bloqueia. */
        public boolean bloqueia() { return this != ESPERA; }
    }

    /** O que o estado manda fazer neste passo. */
    public enum Acao {
        NADA,
        COMECAR,
        PIPAROTE,
        IMPACTO
    }

    /** Como terminou o teste. */
    public enum Resultado {
        NADA_MAL,
        PIPAROTE,
        CANCELADO;

        public String id() { return name().toLowerCase(Locale.ROOT); }
    }

    private Estado estado = Estado.ESPERA;
    private int tempo;
    private int espera;
    private int aviso;

    public UmDeCadaVezRegras(UmDeCadaVezNumeros numeros, int intervaloAbate) {
        this.numeros = numeros == null ? UmDeCadaVezNumeros.PADRAO : numeros;
        this.espera = this.numeros.primeiroEm();
        // aviso is at least 1 tick, so PIPAROTE always reaches IMPACTO. The first wait uses
        // primeiroEm; later waits come from esperar.
        this.aviso = Math.max(1, intervaloAbate);
    }

    public Estado estado() { return estado; }

    public int tempo() { return tempo; }

    public int aviso() { return aviso; }

    /** Quantos tick restam na fase atual. */
    public int resta() {
        if (estado == Estado.TESTE) return Math.max(0, numeros.teste() - tempo);
        if (estado == Estado.PIPAROTE) return Math.max(0, aviso - tempo);
        return 0;
    }

    /**
     * Avanca o tempo e diz o que a fase manda. Na ESPERA so comeca quando liberado; no
     * TESTE o piparote sai na hora do aviso se liberado, ou 40 tick depois de qualquer
     * jeito; no PIPAROTE o impacto vem ao fim do aviso.
     *
     * @param paz se a fase pode avancar agora
     */
    public Acao passo(int delta, boolean paz) {
        // Negative deltas are ignored, so time never runs backward. passo only reports: the state
        // stays put until comecar, piparote or esperar is called, so COMECAR keeps coming back
        // until then.
        tempo += Math.max(0, delta);
        return switch (estado) {
            case ESPERA -> tempo >= espera && paz ? Acao.COMECAR : Acao.NADA;
            // With teste 200 and aviso 28, the flick is offered from tick 172 while paz holds, and
            // forced from tick 212 regardless.
            case TESTE -> tempo >= numeros.teste() - aviso
                    && (paz || tempo >= numeros.teste() - aviso + 40) ? Acao.PIPAROTE : Acao.NADA;
            case PIPAROTE -> tempo >= aviso ? Acao.IMPACTO : Acao.NADA;
        };
    }

    /** Se ainda cabe um golpe no teste antes do aviso, com 24 tick de folga. */
    public boolean cabeGolpe() {
        // With teste 200 and aviso 28, a move fits only while tempo is below 148.
        return estado == Estado.TESTE && tempo < numeros.teste() - aviso - 24;
    }

    public void comecar() {
        estado = Estado.TESTE;
        tempo = 0;
    }

    public void piparote() {
        estado = Estado.PIPAROTE;
        tempo = 0;
    }

    /** Volta pra espera e comeca de novo depois do atraso dado (no minimo 1 tick). */
    public void esperar(int delay) {
        estado = Estado.ESPERA;
        tempo = 0;
        espera = Math.max(1, delay);
    }

    /** Volta pra espera pelo intervalo normal. */
    public void esperarIntervalo() { esperar(numeros.intervalo()); }

    /** PIPAROTE so quando o alvo nao falhou e nada foi cancelado; senao NADA_MAL. */
    public static Resultado julgar(boolean alvoFalhou, boolean cancelado) {
        return alvoFalhou || cancelado ? Resultado.NADA_MAL : Resultado.PIPAROTE;
    }

    /** Se uma marca em tick ainda vale: existe, nao e do futuro e tem no maximo a idade da janela. */
    public static boolean ativo(@Nullable Integer marcado, int agora, int janela) {
        // The window is inclusive at both ends. A mark at 100 with janela 50 holds from 100
        // through 150.
        return marcado != null && agora - marcado.intValue() <= janela && agora >= marcado.intValue();
    }

    /** Rodizio sem cara repetida: quem ja foi testado espera ate todos terem sido. */
    public static final class Rodizio {

        private final Set<UUID> testados = new LinkedHashSet<>();

        /**
         * O primeiro candidato ativo que ainda nao foi testado nesta roda. Quando todos
         * ja foram, a roda recomeca pelo primeiro ativo. Sem ninguem ativo, null.
         */
        @Nullable
        public UUID proximo(Collection<UUID> champions, Map<UUID, Integer> teste, int agora, int limite) {
            // Candidates keep the iteration order of champions. Null ids and expired marks are
            // skipped.
            List<UUID> vivos = new ArrayList<>();
            for (UUID _id : champions)
                if (_id != null && UmDeCadaVezRegras.ativo(teste.get(_id), agora, limite))
                    vivos.add(_id);

            if (vivos.isEmpty()) return null;
            for (UUID _id : vivos) if (!testados.contains(_id)) return _id;
            // Only the active ids are cleared, so inactive ones stay marked. The returned id is
            // not marked here; the caller has to call testado.
            testados.removeAll(vivos);

            return vivos.get(0);
        }

        /** Marca como testado nesta roda. */
        public void testado(UUID id) { if (id != null) testados.add(id); }

        public boolean foiTestado(UUID id) { return testados.contains(id); }
    }

    /**
     * Direcao do empurrao na parede do ringue.
     *
     * @return com oficial, -1 quando x passou de alvo - margem; senao 1 quando x esta
     *         abaixo de alvo + margem; 0 nos outros casos
     */
    public static int parede(double x, double alvo, boolean oficial, double margem) {
        // With alvo 10 and margem 0.7, an official x of 9.5 gives -1; otherwise an x of 10.5 gives
        // 1.
        return oficial ? (x > alvo - margem ? -1 : 0) : (x < alvo + margem ? 1 : 0);
    }
}
