package com.dragonminez.champions.divino.patamar2.servidor;

import com.dragonminez.champions.divino.servidor.DivinoServico;
import com.dragonminez.champions.divino.troca.EstadoTroca;

import net.minecraft.server.level.ServerPlayer;

/**
 * Fachada dos lados divinos vistos pelo servidor: o patamar ativo, o guardado, o preço
 * {@code interceptar} e o recurso II, todos lidos pelo {@link DivinoServico}.
 *
 * <p>Também guarda a fonte da troca e o registro dos ganchos de entrada com fonte instalada.
 */
public final class LadosDivinos {
    public static final long PREPARO_MS = 2000L;

    private LadosDivinos() {}

    // ---- fonte da troca ----------------------------------------------------------------------

    /** Fonte do estado da troca, injetada de fora. */
    public interface FonteTroca {
        EstadoTroca estado(ServerPlayer jogador, EstadoTroca propagado);
    }
    /**
     * Volatile so an install made on one thread is seen by readers on other threads without a
     * lock. It is null until installed, and null again after esquecerFontes.
     */
    private static volatile FonteTroca fonteTroca;

    /** Instala a fonte da troca. */
    public static void instalarFonteTroca(FonteTroca f) { fonteTroca = f; }

    /** A fonte instalada, ou {@code null}. */
    public static FonteTroca fonteTroca() { return fonteTroca; }

    // ---- estado com fonte --------------------------------------------------------------------

    private static final java.util.Set<com.dragonminez.champions.divino.patamar2.GanchoII> FONTES =
            java.util.EnumSet.noneOf(com.dragonminez.champions.divino.patamar2.GanchoII.class);

    /** Registra que o gancho {@code g} tem fonte instalada. Só ganchos de ENTRADA. */
    public static synchronized void registrarFonte(com.dragonminez.champions.divino.patamar2.GanchoII g) {
        // A null hook fails here with NullPointerException, and a hook that is not ENTRADA fails
        // with IllegalArgumentException. In both cases FONTES is left unchanged.
        java.util.Objects.requireNonNull(g);
        if (g.direcao != com.dragonminez.champions.divino.patamar2.GanchoII.Direcao.ENTRADA)
            throw new IllegalArgumentException(g + " não é de entrada");
        // EnumSet is not thread-safe, so every access to FONTES sits in a synchronized method of
        // this class.
        FONTES.add(g);
    }

    /** Há fonte instalada para o gancho {@code g}? */
    public static synchronized boolean fonteInstalada(com.dragonminez.champions.divino.patamar2.GanchoII g) {
        // REACAO_ALVO e TECNICA_USADA valem sempre, sem registro.
        if (g == com.dragonminez.champions.divino.patamar2.GanchoII.REACAO_ALVO
                || g == com.dragonminez.champions.divino.patamar2.GanchoII.TECNICA_USADA) return true;
        // Null gives false here, once the two always-on hooks have been ruled out.
        return g != null && FONTES.contains(g);
    }

    /** Zera o registro e a fonte da troca. */
    public static synchronized void esquecerFontes() {
        // The two always-on hooks still answer true after this.
        FONTES.clear();
        fonteTroca = null;
    }

    /** Abre a preparação de uma troca. */
    public static void prepararTroca(ServerPlayer jogador, double vidaSaga, boolean comBores) {
        DivinoServico.prepararTroca(jogador, vidaSaga, comBores);
    }

    /** O patamar ativo que o servidor vê; {@code 0} sem jogador. */
    public static int ladoAtivo(ServerPlayer jogador) {
        return jogador == null ? 0 : DivinoServico.patamarAtivo(jogador.m_20148_());
    }

    /** O servidor tem guardado para este jogador? */
    public static boolean temGuardado(ServerPlayer jogador) {
        // A negative value from guardadoHaMs means nothing is stored; zero still counts as stored.
        return jogador != null && DivinoServico.guardadoHaMs(jogador.m_20148_()) >= 0;
    }

    /** Os ms do guardado, ou {@code -1} sem jogador. */
    public static long guardadoHaMs(ServerPlayer jogador) {
        // -1 is the same "nothing stored" value that temGuardado tests for.
        return jogador == null ? -1 : DivinoServico.guardadoHaMs(jogador.m_20148_());
    }

    /** Vale o preço agora? */
    public static boolean precoAtivo(ServerPlayer jogador) {
        return jogador != null && DivinoServico.precoAtivo(jogador.m_20148_());
    }

    /** Ms restantes até o preço valer; {@code 0} sem jogador. */
    public static long precoRestanteMs(ServerPlayer jogador) {
        return jogador == null ? 0 : DivinoServico.precoRestanteMs(jogador.m_20148_());
    }

    /** Apaga o guardado do jogador. */
    public static void perderGuardado(ServerPlayer jogador) {
        if (jogador != null) DivinoServico.perderGuardado(jogador.m_20148_());
    }

    /** O saldo do recurso II; {@code 0} sem jogador. */
    public static int recursoII(ServerPlayer jogador) {
        return jogador == null ? 0 : DivinoServico.recursoII(jogador.m_20148_());
    }

    /** {@code true} se o estado está alto. */
    public static boolean estadoAlto(ServerPlayer jogador) {
        return jogador != null && DivinoServico.estadoAlto(jogador.m_20148_());
    }

    /** A graça emprestada ao alvo neste instante, pelos {@link GanchosServidor}. */
    public static GanchosServidor.Graca gracaEmprestada(java.util.UUID alvo) {
        // Uses the DivinoServico clock, so the grace is judged on the same time base as the rest
        // of the service.
        return GanchosServidor.gracaDe(alvo, DivinoServico.agora());
    }
}
