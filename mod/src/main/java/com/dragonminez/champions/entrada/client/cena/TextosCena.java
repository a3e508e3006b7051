package com.dragonminez.champions.entrada.client.cena;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * Textos pt/en/es/fr da cena de intro.
 *
 * <p>As chaves {@code screen.dragonminez.entrada.<chave>} têm prioridade quando o jogo as conhece.
 * Senão há um fallback {@code pt/en/es/fr} embutido aqui para que o jogador nunca veja uma chave
 * crua.
 */
public final class TextosCena {
    public static final String PREFIXO = "screen.dragonminez.entrada.";

    private TextosCena() {
    }

    //Índice de traduções tabelado (um único lugar).
    private static final Map<String, String[]> T = Map.ofEntries(
            Map.entry("marca", new String[]{"DMZ CHAMPIONS", "DMZ CHAMPIONS", "DMZ CHAMPIONS", "DMZ CHAMPIONS"}),
            Map.entry("marca.sub", new String[]{"O SERVIDOR DE DRAGON BALL", "THE DRAGON BALL SERVER",
                    "EL SERVIDOR DE DRAGON BALL", "LE SERVEUR DRAGON BALL"}),
            Map.entry("cortina", new String[]{"PREPARANDO O CENÁRIO", "PREPARING THE SCENE",
                    "PREPARANDO EL ESCENARIO", "PRÉPARATION DU DÉCOR"}),
            Map.entry("cortina.chunks", new String[]{"%s de %s chunks", "%s of %s chunks", "%s de %s chunks", "%s sur %s chunks"}),
            Map.entry("cenario.servidor", new String[]{"CENÁRIO DO SERVIDOR", "SERVER SCENE", "ESCENARIO DEL SERVIDOR", "DÉCOR DU SERVEUR"}),
            Map.entry("esc", new String[]{"ESC  OPÇÕES · IDIOMA · SAIR", "ESC  OPTIONS · LANGUAGE · QUIT",
                    "ESC  OPCIONES · IDIOMA · SALIR", "ÉCHAP  OPTIONS · LANGUE · QUITTER"}),
            Map.entry("pular", new String[]{"SEGURE ESPAÇO PARA PULAR", "HOLD SPACE TO SKIP", "MANTÉN ESPACIO PARA SALTAR", "MAINTENEZ ESPACE POUR PASSER"}),
            Map.entry("entrar.novo", new String[]{"COMEÇAR JORNADA", "BEGIN JOURNEY", "COMENZAR LA AVENTURA", "COMMENCER L'AVENTURE"}),
            Map.entry("entrar.volta", new String[]{"CONTINUAR JORNADA", "CONTINUE JOURNEY", "CONTINUAR LA AVENTURA", "REPRENDRE L'AVENTURE"}),
            Map.entry("jogar.volta.sub", new String[]{"%s · %s · Nv %s", "%s · %s · Lv %s", "%s · %s · Nv %s", "%s · %s · Nv %s"}),
            Map.entry("nome.cartao", new String[]{"%s · NV %s", "%s · LV %s", "%s · NV %s", "%s · NV %s"}),
            Map.entry("bemvindo.volta", new String[]{"BEM-VINDO DE VOLTA", "WELCOME BACK", "BIENVENIDO DE NUEVO", "BON RETOUR"}),
            Map.entry("bemvindo.novo", new String[]{"A JORNADA COMEÇA", "THE JOURNEY BEGINS", "COMIENZA LA AVENTURA", "L'AVENTURE COMMENCE"}),
            Map.entry("destino.volta.sufixo", new String[]{"ONDE VOCÊ ESTAVA", "WHERE YOU WERE", "DONDE ESTABAS", "LÀ OÙ VOUS ÉTIEZ"}));

    /**
     * Maps the client language to a column of T: 0 pt, 1 en, 2 es, 3 fr. For example "pt_br" gives
     * 0 and "de_de" gives 1. Every array in T must keep this order.
     */
    static int idioma() {
        String codigo;
        try {
            codigo = Minecraft.m_91087_().m_91102_().m_264236_();
        } catch (RuntimeException e) {
            codigo = "en_us";
        }
        if (codigo == null) {
            return 1;//en (padrão)
        }
        // Only the prefix is checked, so all regional variants of a language share one column.
        return codigo.startsWith("pt") ? 0 : codigo.startsWith("es") ? 2 : codigo.startsWith("fr") ? 3 : 1;
    }

    /**
     * Texto localizado para a chave ({@code entrada.<chave>}). Usa a chave de idioma quando o jogo já
     * a tem traduzida; senão cai no fallback no idioma do cliente. Argumentos com {@code %s}.
     */
    public static String tr(String chave, Object... args) {
        // Keys in T are stored without the prefix. Only the lookup in the game's language files
        // uses the full key.
        String chaveCompleta = PREFIXO + chave;
        try {
            // A translation the game already knows takes priority over the built-in table.
            if (I18n.m_118936_(chaveCompleta)) {
                return I18n.m_118938_(chaveCompleta, args);
            }
        } catch (RuntimeException ignored) {
        }
        String[] lista = T.get(chave);
        // An unknown key returns the bare key instead of null, so callers always get a string.
        if (lista == null) {
            return chave;
        }
        try {
            // If formatting fails, for example because fewer args were passed than there are %s,
            // the raw template is returned instead of throwing.
            return String.format(lista[idioma()], args);
        } catch (RuntimeException e) {
            return lista[idioma()];
        }
    }

    /** Literal estilizado na fonte dos Champions (uso com nomes/números, sem tradução). */
    public static Component c(String s) {
        return Component.m_237113_(s).m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
    }

    public static Component ct(String chave, Object... args) {
        return c(tr(chave, args));
    }

    /**
     * Nome de um planeta a partir do id da dimensão ({@code dbchampions:namek} -> {@code NAMEK}).
     * Procura o nome cadastrado (chave {@code dimension.<namespace>.<path>}); senão usa o {@code
     * path} em maiúsculas, com espaços no lugar de {@code _}.
     */
    public static String lugar(String dimensao) {
        // A null or blank id yields an empty string rather than an error.
        if (dimensao == null || dimensao.isBlank()) {
            return "";
        }
        // For "dbchampions:namek" the name is "namek" and the key is
        // "dimension.dbchampions.namek".
        String nome = dimensao.contains(":") ? dimensao.substring(dimensao.indexOf(':') + 1) : dimensao;
        String chaveDimensao = "dimension." + dimensao.replace(':', '.');
        try {
            if (I18n.m_118936_(chaveDimensao)) {
                // Registered names are uppercased too, so both paths look the same.
                return I18n.m_118938_(chaveDimensao).toUpperCase();
            }
        } catch (RuntimeException ignored) {
        }
        return nome.replace('_', ' ').toUpperCase();
    }
}
