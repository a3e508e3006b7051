package com.dragonminez.champions.divino.visual.frostdemon;

import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.rede.PacoteVisivel;
import com.dragonminez.champions.divino.visual.VisualDivino;
import com.dragonminez.champions.divino.visual.cliente.DivinoClienteOpcoes;
import com.dragonminez.champions.divino.visual.cliente.VisualJogador;
import com.dragonminez.champions.divino.visual.logica.VisualConfig;

import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Piso de luz para jogadores do Clã Freeza com as marcas visuais ligadas. O piso vem dos valores do
 * pacote visível do jogador, quando há um e a opção de aura passiva está ligada.
 */
public final class BrilhoSoberana {

    private BrilhoSoberana() {}

    /** Piso de luz por marcha, de 1 a 4. */
    public static final int[] PISO = {8, 10, 12, 14};
    public static final int PISO_DECRETO = 6;

    public static int piso(int[] valores) {
        // No values, or fewer than three, gives the top floor, PISO[3] = 14. This also applies
        // when the passive aura option is off.
        if (valores == null || valores.length < 3) {
            return PISO[3];
        }
        // The low bit of valores[2] switches to PISO_DECRETO, 6, which is below every marcha
        // floor; it is checked before the marcha.
        if ((valores[2] & 1) != 0) {
            return PISO_DECRETO;
        }
        // The marcha is clamped to 1..4, so 0 uses floor 8 and 7 uses floor 14.
        int forma = Math.max(1, Math.min(4, valores[0]));
        return PISO[forma - 1];
    }

    /** Eleva a parte baixa da luz empacotada ao piso, mantendo a parte alta. */
    public static int comPiso(int lente, int piso) {
        int brilho = lente & 0xFFFF;
        int emissao = (lente >>> 16) & 0xFFFF;
        // The floor is shifted left by 4. For example, piso 12 gives 192, so a low half of 80
        // becomes exactly 192.
        int alvo = piso << 4;
        if (brilho >= alvo) {
            return lente;
        }
        // The low half is replaced whole by the target, and the high half is kept as is.
        return (emissao << 16) | alvo;
    }

    public static int luz(AbstractClientPlayer jogador, int lente) {
        try {
            if (jogador == null || !VisualDivino.ligado(VisualConfig.Parte.MARCAS)) {
                return lente;
            }
            if (VisualJogador.racaDe(jogador, VisualConfig.Parte.MARCAS) != RacaDivina.CLA_FREEZA) {
                return lente;
            }
            PacoteVisivel pacote = VisualJogador.estado(jogador.m_19879_());
            int[] valores = pacote != null && DivinoClienteOpcoes.auraReagePassiva()
                    ? pacote.valores() : null;
            return comPiso(lente, piso(valores));
        } catch (RuntimeException | LinkageError erro) {
            return lente;
        }
    }
}
