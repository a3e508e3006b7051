package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.colheita.cliente.AmCliente;
import com.dragonminez.champions.eventoaovivo.comum.EvSync;
import com.dragonminez.champions.natal.show.cliente.hud.NsHud;

/**
 * Diz se o jogador local está preso ao voo.
 *
 * Há duas fontes de "prisão", e as duas são servidas aqui:
 *
 *  * A do evento ({@link EvSync#VOO_FORCADO}): dentro de uma janela de voo do roteiro.
 *  * A do TÚNEL do Natal: palco em nevasca, sem amanhecer, e com a ação do show visível
 *    na {@link NsHud}.
 *
 * Qualquer falha de leitura devolve {@code false}: o voo fica livre.
 */
public final class EvVooForcadoCliente
{
    private EvVooForcadoCliente() {}

    /** O jogador LOCAL está preso ao voo (túnel do Natal ou janela de voo do evento)? */
    public static boolean preso()
    {
        // The Christmas tunnel is checked first and catches its own failures, so it can hold
        // flight even with no event session.
        if (natalTunel()) return true;
        try
        {
            // All four gates must pass: forced flag on, in a session, not a spectator, and in the
            // event dimension.
            if (!EvSync.VOO_FORCADO || !EvCliente.emSessao()
                    || EvCliente.espectador() || !EvCliente.naDimensaoDoEvento())
                return false;
            double t = EvCliente.t();
            // A NaN scene time means there is no usable clock, so flight stays free rather than
            // looking up a window.
            if (Double.isNaN(t)) return false;
            // Só prende dentro de uma janela de voo do roteiro; fora dela o voo é livre.
            return EvSync.janelaDeVoo(EvCliente.roteiro(), t) != null;
        }
        catch (RuntimeException | LinkageError naoClasseEvento) { return false; }
    }

    /**
     * Interruptor do modo túnel do Natal — ligado por padrão; a propriedade
     * {@code dragonminez.champions.natal.vooTunel=false} desliga.
     */
    static final boolean NATAL_TUNEL = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.natal.vooTunel", "true"));

    /**
     * Prisão da cena do Natal: interruptor ligado, estado do palco ativo e sem amanhecer,
     * palco em nevasca e a ação do show visível ({@link NsHud#acaoVisivel()}).
     * Se a leitura do cliente falhar, devolve {@code false} e o voo fica livre.
     */
    static boolean natalTunel()
    {
        try
        {
            if (!NATAL_TUNEL || !AmCliente.ativo() || AmCliente.amanhecer()) return false;
            // Só prende com o palco em nevasca.
            if (!"nevasca".equals(AmCliente.estadoTexto("palco"))) return false;
            // Once the stage checks pass, the answer depends only on whether the show action is
            // visible.
            return NsHud.acaoVisivel();
        }
        catch (RuntimeException | LinkageError naoPode) { return false; }
    }
}
