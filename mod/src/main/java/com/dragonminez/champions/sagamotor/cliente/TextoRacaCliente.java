package com.dragonminez.champions.sagamotor.cliente;

import com.dragonminez.champions.sagamotor.logica.TextoPorRaca;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;

/** O lado do cliente de {@link TextoPorRaca}: a raça do jogador local e a variante que o idioma tem. */
public final class TextoRacaCliente {

    private TextoRacaCliente() {}

    /** A raça normalizada do jogador local; vazia sem jogador ou sem stats. */
    public static String raca() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) return "";
        StatsData s = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
        if (s == null) return "";
        return TextoPorRaca.raca(s.getCharacter().getRaceName(), s.getStatus().isAndroidUpgraded());
    }

    /** A chave da variante da raça do jogador que o idioma tem; sem variante, a própria chave. */
    public static String chave(String chave) {
        return TextoPorRaca.resolver(chave, raca(), I18n::m_118936_);
    }
}
