/*
 * Implements Textos on the Minecraft client's language catalog through one shared instance: text
 * comes from a translatable Component, key presence comes from the active Language, and the locale
 * code comes from the client.
 */
package com.dragonminez.champions.torneio.cliente.desenho;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Textos sobre o catalogo de idiomas do Minecraft. */
@OnlyIn(Dist.CLIENT)
public final class TextosMc implements Textos {

    public static final TextosMc INSTANCIA = new TextosMc();

    private TextosMc() {
    }

    @Override
    public String t(String chave, Object... args) {
        return Component.m_237110_(chave, args).getString();
    }

    @Override
    public boolean tem(String chave) {
        // A null key answers false before the catalog is asked.
        return chave != null && Language.m_128107_().m_6722_(chave);
    }

    @Override
    public String idioma() {
        // Any runtime failure while reading the selected language falls back to the interface's
        // pt_br default.
        try {
            return Minecraft.m_91087_().m_91102_().m_264236_().toLowerCase(Locale.ROOT);
        } catch (RuntimeException ignored) {
            return "pt_br";
        }
    }
}
