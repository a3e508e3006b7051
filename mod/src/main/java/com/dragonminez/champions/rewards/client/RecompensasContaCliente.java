/*
 * Finds the "recompensas" chip among ChampionsCantoClient.chips() and parses it into a
 * RecompensasConta.Resumo. abrirCaixa then sends that summary's command, or "recompensas" when
 * there is no summary, through m_91403_() after passing f_91080_ to
 * CantoCabecalho.lembrarParaPortal.
 */
package com.dragonminez.champions.rewards.client;

import com.dbchampions.core.api.ChampionsCantoChip;
import com.dbchampions.core.api.ChampionsCantoClient;
import com.dragonminez.champions.rewards.RecompensasConta;
import com.dragonminez.client.gui.character.util.CantoCabecalho;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class RecompensasContaCliente {

    private RecompensasContaCliente() {}

    /**
     * Returns null when no chip has that id, or when listing or parsing throws a RuntimeException
     * or LinkageError, so callers must handle null.
     */
    public static RecompensasConta.Resumo resumo() {
        try {
            for (ChampionsCantoChip chip : ChampionsCantoClient.chips()) {
                if ("recompensas".equals(chip.id())) {
                    return RecompensasConta.ler(chip);
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        return null;
    }

    public static void abrirCaixa() {
        Minecraft minecraft = Minecraft.m_91087_();
        // The command is sent through this object, so nothing can be done while it is null.
        if (minecraft.m_91403_() == null) {
            return;
        }
        RecompensasConta.Resumo resumo = resumo();
        String comando = resumo == null ? "recompensas" : resumo.comando();
        CantoCabecalho.lembrarParaPortal(minecraft.f_91080_);
        minecraft.m_91403_().m_246623_(comando);
    }
}
