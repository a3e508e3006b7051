package com.dragonminez.champions.microdash.client;

import com.dragonminez.champions.armas.cliente.ArmasCliente;
import com.dragonminez.champions.armas.cliente.ArmasCorpo;
import com.dragonminez.champions.armas.cliente.ArmasPrevisao;
import com.dragonminez.champions.armas.logica.Lutador;
import com.dragonminez.champions.microdash.MicroDashRegras;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Integração cliente do microdash com o sistema de armas.
 *
 * <p>As regras ficam em {@link MicroDashRegras}</p>
 */
public final class MicroDashArma {

    private MicroDashArma() {}

    /**
     * Previsão pendente: o lutador local e os valores anteriores, para desfazer
     * se o servidor recusar a investida.
     */
    private static Lutador previsaoPendente;
    private static int seqPendente = -1;
    private static double prazoAnterior;
    private static double pisoAnterior;
    private static int dirAnterior;

    /**
     * Same as the full overload, with direction 0.
     */
    static void preverInvestida(int seq, double tempo, double piso) {
        preverInvestida(seq, tempo, piso, 0);
    }

    /**
     * Aplica a investida no lutador local antes da resposta do servidor,
     * guardando o prazo e o piso anteriores.
     */
    static void preverInvestida(int seqPendente, double tempo, double microDashPisoY, int microDashDir) {
        Lutador lutador = ArmasPrevisao.local();
        if (lutador == null) return;
        previsaoPendente = lutador;
        MicroDashArma.seqPendente = seqPendente;
        // The previous values are saved before being overwritten, so a rejected dash restores them
        // exactly.
        prazoAnterior = lutador.microDashFim;
        pisoAnterior = lutador.microDashPisoY;
        dirAnterior = lutador.microDashDir;
        lutador.microDashFim =
                MicroDashRegras.dashFimAposMicroDash(true, true, lutador.relogio, tempo, prazoAnterior);
        lutador.microDashPisoY = microDashPisoY;
        lutador.microDashDir = microDashDir;
    }

    /** Resposta autoritativa do servidor para a requisição mais recente. */
    static void respostaInvestida(int seq, boolean aceita) {
        // A reply for any sequence other than the latest pending one is ignored. Only the newest
        // request can roll back the prediction.
        if (seq != seqPendente) return;
        if (!aceita && previsaoPendente != null) {
            previsaoPendente.microDashFim = prazoAnterior;
            previsaoPendente.microDashPisoY = pisoAnterior;
            previsaoPendente.microDashDir = dirAnterior;
        }
        limparPendente();
    }

    /** Encerra só o microdash do lutador local e descarta a previsão pendente. */
    static void limparInvestida() {
        Lutador lutador = ArmasPrevisao.local();
        if (lutador != null) {
            // Negative infinity ends the dash for any clock value.
            lutador.microDashFim = Double.NEGATIVE_INFINITY;
        }
        limparPendente();
    }

    /** Esquece a previsão pendente. */
    private static void limparPendente() {
        previsaoPendente = null;
        // -1 marks that no request is pending.
        seqPendente = -1;
    }

    /** Se a tecla R fica liberada para o microdash, conforme o movimento, o voo e a arma. */
    public static boolean liberaR(LocalPlayer player, StatsData data) {
        Minecraft minecraft = Minecraft.m_91087_();
        boolean movendo = minecraft.f_91066_ != null
                && (KeyBinds.isPhysicallyDown(minecraft.f_91066_.f_92085_)
                || KeyBinds.isPhysicallyDown(minecraft.f_91066_.f_92087_)
                || KeyBinds.isPhysicallyDown(minecraft.f_91066_.f_92086_)
                || KeyBinds.isPhysicallyDown(minecraft.f_91066_.f_92088_));
        boolean voando = data != null && data.getSkills().isSkillActive("fly");
        // Holding any movement key is passed as a magnitude of 1, otherwise 0. The second axis is
        // always 0.
        return MicroDashRegras.armaLiberaR(true, ocupada(), voando, movendo ? 1.0F : 0.0F, 0.0F);
    }

    /**
     * Se o lutador local está ocupado com a arma.
     * Se a leitura do corpo falhar, conta como ocupado.
     */
    static boolean ocupada() {
        try {
            ArmasCorpo corpo = ArmasCliente.corpoLocal();
            Lutador lutador = corpo == null ? null : corpo.L;
            return lutador != null && MicroDashRegras.armaOcupada(
                    lutador.estado, lutador.comboIdx, lutador.relogio, lutador.comboFim, lutador.cena != null);
        } catch (RuntimeException | LinkageError e) {
            // Any runtime or linkage failure counts as busy, so R stays blocked rather than firing
            // during an attack.
            return true;
        }
    }
}
