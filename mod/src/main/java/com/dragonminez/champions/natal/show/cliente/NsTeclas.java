package com.dragonminez.champions.natal.show.cliente;

import com.dragonminez.champions.natal.show.comum.NsTeclasCalc;
import com.dragonminez.client.util.KeyBinds;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraftforge.client.settings.KeyModifier;

/**
 * As teclas que o Natal Show mostra, lidas dos binds do jogador.
 */
public final class NsTeclas {

    private NsTeclas() {
    }

    /** A traducao da chave no idioma ativo, ou "" quando a chave nao existe ou a formatacao falha. */
    static String lang(String chave, Object... args) {
        // An empty result here is what makes nome fall back to the key's own display name.
        if (chave == null || !I18n.m_118936_(chave)) return "";
        try {
            return I18n.m_118938_(chave, args);
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * O nome legivel de uma {@link InputConstants.Key}, em maiusculas: primeiro pela chave de
     * traducao, senao pelo nome que a propria tecla da. "" para nenhuma tecla.
     */
    public static String nome(InputConstants.Key k) {
        if (k == null || k.m_84873_() == InputConstants.f_84822_.m_84873_()) return "";
        String chave = NsTeclasCalc.chave(k.m_84868_() == InputConstants.Type.MOUSE, k.m_84873_());
        String nome = lang(chave, NsTeclasCalc.numeroDoBotao(k.m_84873_()));
        if (nome.isEmpty()) {
            try {
                nome = k.m_84875_().getString();
            } catch (RuntimeException | LinkageError e) {
                nome = "";
            }
        }
        return nome == null ? "" : nome.toUpperCase(Locale.ROOT);
    }

    /**
     * O nome do bind com o modificador junto; {@code chave} quando nao ha bind, o nome sai vazio
     * ou a leitura falha.
     */
    public static String nome(KeyMapping b, String chave) {
        try {
            if (b == null) {
                return chave;
            }
            String tecla = nome(b.getKey());
            KeyModifier mod = b.getKeyModifier();
            String mk = mod == null ? null : NsTeclasCalc.chaveDoModificador(mod.name());
            // The modifier label is uppercased like the key name, so both halves of the combined
            // text match in case.
            String camada = NsTeclasCalc.junta(mk == null ? "" : lang(mk).toUpperCase(Locale.ROOT), tecla);
            // isBlank rather than isEmpty, so a name of only spaces also falls back to chave.
            return camada.isBlank() ? chave : camada;
        } catch (RuntimeException | LinkageError e) {
            return chave;
        }
    }

    /**
     * O nome da tecla do jogador para um id do show ({@code c}, {@code r}, {@code v}, {@code g},
     * {@code espaco}); "" para ids desconhecidos ou em erro.
     */
    public static String nomeDe(String id) {
        Minecraft minecraft = Minecraft.m_91087_();
        try {
            String nome;
            // A switch on a null id throws NullPointerException, which the catch turns into "".
            switch (id) {
                case "c":
                    // The fallback "" makes an unbound action show no key name instead of some
                    // placeholder.
                    nome = nome(KeyBinds.KI_CHARGE, "");
                    break;
                case "r":
                    nome = nome(KeyBinds.DASH_KEY, "");
                    break;
                case "v":
                    nome = nome(KeyBinds.STATS_MENU, "");
                    break;
                case "g":
                    nome = nome(KeyBinds.ACTION_KEY, "");
                    break;
                case "espaco":
                    // When f_91066_ is null, space has no name.
                    nome = minecraft.f_91066_ == null ? "" : nome(minecraft.f_91066_.f_92089_, "");
                    break;
                default:
                    nome = "";
                    break;
            }
            return nome;
        } catch (RuntimeException | LinkageError e) {
            return "";
        }
    }

    /** Troca os ids entre colchetes do texto pelos nomes das teclas. */
    public static String trocaTeclas(String texto) {
        return NsTeclasCalc.trocaColchetes(texto, NsTeclas::nomeDe);
    }

    public static KeyMapping segundaFuncao() {
        return KeyBinds.SECOND_FUNCTION_KEY;
    }

    /** O bind de usar item, ou null sem opcoes carregadas. */
    public static KeyMapping usar() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91066_ == null ? null : minecraft.f_91066_.f_92095_;
    }
}
