/*
 * Supplies the saga UI with translated text through Minecraft's I18n and with short labels for the
 * player's current key bindings. One shared instance implements TextosSaga. Static helpers build a
 * Teclas snapshot of ten bound keys, rebuilt at most once per second and cached between calls.
 * curta turns a KeyMapping into text such as "Ctrl+G" or "M4", and encurtar shortens long key
 * names.
 */
package com.dragonminez.champions.sagarof.cliente.jogo;

import com.dragonminez.champions.sagarof.cliente.kit.Teclas;
import com.dragonminez.champions.sagarof.cliente.kit.TextosSaga;
import com.dragonminez.champions.tutorial.cliente.JornadaCliente;
import com.dragonminez.client.util.KeyBinds;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.resources.language.I18n;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.settings.KeyModifier;

@OnlyIn(Dist.CLIENT)
public final class TextosJogo implements TextosSaga {

    /**
     * The constructor is private, so callers pass this one instance wherever a TextosSaga is
     * needed.
     */
    public static final TextosJogo JOGO = new TextosJogo();

    private TextosJogo() {
    }

    @Override
    public String t(String chave, Object... args) {
        // A null or empty key yields an empty string without consulting I18n; tem likewise reports
        // false for it.
        if (chave == null || chave.isEmpty()) {
            return "";
        }
        return I18n.m_118938_(chave, args);
    }

    @Override
    public boolean tem(String chave) {
        return chave != null && !chave.isEmpty() && I18n.m_118936_(chave);
    }

    /**
     * Cached snapshot returned between rebuilds; starts as Teclas.PADRAO until the first
     * successful build.
     */
    private static Teclas teclas = Teclas.PADRAO;
    /**
     * -1 marks "never built", so the first call always rebuilds.
     */
    private static long teclasMs = -1L;

    public static Teclas teclas() {
        // Milliseconds from nanoTime, so wall-clock changes do not matter. Built at 5000 ms, a
        // call at 5999 reuses the cache and one at 6000 rebuilds.
        long agora = System.nanoTime() / 1_000_000L;
        if (teclasMs < 0L || agora - teclasMs >= 1_000L) {
            // The timestamp is set before the try, so a failed build keeps the previous snapshot
            // and waits another second before retrying.
            teclasMs = agora;
            try {
                // The fifth label comes straight from a vanilla Options mapping rather than by
                // name lookup.
                Options opcoes = Minecraft.m_91087_().f_91066_;
                teclas = new Teclas(
                        curta("key.dragonminez.action_key"),
                        curta("key.dragonminez.troca_divina"),
                        curta("key.dragonminez.habilidade_divina"),
                        curta("key.dragonminez.habilidade_divina_2"),
                        curta(opcoes.f_92087_),
                        curta("key.dragonminez.block_key"),
                        curta("key.dragonminez.dash_key"),
                        curta("key.dragonminez.ki_charge"),
                        curta("key.dragonminez.lock_on"),
                        curta(KeyBinds.TECHNIQUE_SLOTS[0]));
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        return teclas;
    }

    public static String curta(String nome) {
        // Looks the mapping up by name through JornadaCliente; an unknown name gives an empty
        // label.
        KeyMapping mapeamento = JornadaCliente.mapeamento(nome);
        return mapeamento == null ? "" : curta(mapeamento);
    }

    public static String curta(KeyMapping mapeamento) {
        // A null mapping, or one where m_90862_ is true, yields an empty label.
        if (mapeamento == null || mapeamento.m_90862_()) {
            return "";
        }
        InputConstants.Key key = mapeamento.getKey();
        // Mouse buttons become "M" plus key.m_84873_() + 1, so a value of 3 shows as "M4"; other
        // keys use their display name.
        String base = key.m_84868_() == InputConstants.Type.MOUSE
                ? "M" + (key.m_84873_() + 1)
                : encurtar(key.m_84875_().getString());
        KeyModifier modificador = mapeamento.getKeyModifier();
        // Only CONTROL, SHIFT and ALT add a prefix; any other modifier adds none.
        String prefixo = modificador == KeyModifier.CONTROL ? "Ctrl+"
                : modificador == KeyModifier.SHIFT ? "Shift+"
                : modificador == KeyModifier.ALT ? "Alt+" : "";
        return prefixo + base;
    }

    static String encurtar(String nome) {
        String tecla = nome == null ? "" : nome.trim();
        // A single character is just uppercased: "g" becomes "G".
        if (tecla.length() == 1) {
            return tecla.toUpperCase(Locale.ROOT);
        }
        // "Left Control" becomes "Ctrl" and "Right Shift" becomes "Shift". Names still longer than
        // ten characters are cut to ten and trimmed.
        tecla = tecla.replace("Left ", "").replace("Right ", "").replace("Control", "Ctrl");
        return tecla.length() > 10 ? tecla.substring(0, 10).trim() : tecla;
    }
}
