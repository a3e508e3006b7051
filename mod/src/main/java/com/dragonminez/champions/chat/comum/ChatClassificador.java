package com.dragonminez.champions.chat.comum;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;

/**
 * "Que canal é essa mensagem?"
 *
 * <p>Classifica uma linha do chat por canal e tipo a partir do texto, da cor e da
 * fonte de cada trecho: glifo de canal no início, tags de texto ({@code [CLÃ]},
 * {@code [COMÉRCIO]}, {@code [STAFF]}), mensagem privada {@code [A → B]} e, sem nada
 * disso, mensagem do sistema.</p>
 */
public final class ChatClassificador {

    /**
     * The glyph checks in classificar compare against literals with these same values, so changing
     * a constant here does not change detection.
     */
    public static final char CP_GLOBAL = '\ue111';
    public static final char CP_LOCAL = '\ue110';
    public static final char CP_CORE_GLOBAL = '\u238d';
    public static final char CP_CORE_LOCAL = '\u238c';

    private ChatClassificador() {
    }

    /** A fonte {@code championscore:glyphs}, em que os glifos de canal alternativos contam. */
    static final ResourceLocation FONTE_CORE = new ResourceLocation("championscore", "glyphs");

    /** Separador nome{@literal →}corpo (` » `). */
    public static final String SEPARADOR = " \u00BB ";

    /**
     * Anchored at the start. Each side takes 1 to 40 characters, lazily, and one trailing space is
     * consumed into the prefix.
     */
    static final Pattern PRIVADO = Pattern.compile(
            "^\\[(.{1,40}?) \u2192 (.{1,40}?)\\] ?");
    static final Pattern NOME_NO_FIM = Pattern.compile("([A-Za-z0-9_]{1,16})\\s*$");
    static final Pattern URL = Pattern.compile(
            "(?i)\\b(?:https?://|www\\.)[^\\s]+");

    static final Set<String> VOCE = Set.of(
            "você", "voce", "you", "vous", "tú", "tu");

    /** Textos que marcam uma mensagem do sistema como evento. */
    static final String[] EVENTOS = {
            "INVAS\u00C3O", "INVASAO", "HALLOWEEN", "COLHEITA", "NATAL",
            "[Clãs]", "[Torneio]", "[Desafio", "AMANHECER", "NOITE ETERNA"
    };

    //--- Cores (RGB). ---
    public static final int COR_GLOBAL = 14213609;
    public static final int COR_LOCAL = 16048806;
    public static final int COR_CLA = 13824207;
    public static final int COR_PRIVADO = 15129083;
    public static final int COR_STAFF = 15972072;
    public static final int COR_COMERCIO = 16240042;
    /** Cor do trecho em negrito amarelo (menção). */
    public static final int COR_MENCAO = 16770982;
    /** Cor das URLs. */
    public static final int COR_LINK = 8377335;

    //--- Helpers de árvore (sobre estilos), para que texto e click vivam juntos. ---

    /** Um trecho de estilo homogêneo — preserva clicável/hover/fonte por fatia. */
    public record Pedaco(String texto, Style estilo) {
    }

    /** Mapa de string plana → partes com estilo. */
    public static List<Pedaco> pedacos(Component c) {
        List<Pedaco> out = new ArrayList<>();
        if (c == null) {
            return out;
        }
        c.m_7451_((style, text) -> {
            // Empty pieces are dropped, so every Pedaco has at least one character and the piece
            // lengths add up to the flat text used for offsets.
            if (!text.isEmpty()) {
                out.add(new Pedaco(text, style));
            }
            return Optional.empty();
        }, Style.f_131099_);
        return out;
    }

    static String texto(List<Pedaco> ps) {
        StringBuilder b = new StringBuilder();
        for (Pedaco p : ps) {
            b.append(p.texto());
        }
        return b.toString();
    }

    /** Estilo do caractere {@code idx} da string plana. */
    static Style estiloEm(List<Pedaco> ps, int idx) {
        int pos = 0;
        for (Pedaco p : ps) {
            // An index at or past the end of the text falls through to the empty style.
            if (idx < pos + p.texto().length()) {
                return p.estilo();
            }
            pos += p.texto().length();
        }
        return Style.f_131099_;
    }

    /**
     * Corta {@code [ini,fim)} da árvore plana, refazendo as fatias com o próprio
     * estilo. Opcionalmente troca o estilo de cada fatia (é por aqui que o corpo
     * recebe a cor do canal e as URLs clicáveis).
     */
    static MutableComponent fatia(List<Pedaco> ps, int ini, int fim, Troca troca) {
        MutableComponent out = Component.m_237119_();
        int pos = 0;
        for (Pedaco p : ps) {
            int a = pos;
            int b = pos + p.texto().length();
            pos = b;
            // Each piece is clipped to [ini,fim). fim may exceed the text length, as sistema does
            // with Integer.MAX_VALUE.
            int s = Math.max(a, ini);
            int e = Math.min(b, fim);
            if (s >= e) {
                continue;
            }
            Pedaco parte = new Pedaco(p.texto().substring(s - a, e - a), p.estilo());
            if (troca == null) {
                out.m_7220_(Component.m_237113_(parte.texto()).m_6270_(parte.estilo()));
                continue;
            }
            for (Pedaco q : troca.aplicar(parte)) {
                out.m_7220_(Component.m_237113_(q.texto()).m_6270_(q.estilo()));
            }
        }
        return out;
    }

    interface Troca {
        List<Pedaco> aplicar(Pedaco p);
    }

    static int cor(Style s) {
        TextColor c = s.m_131135_();
        // Returns -1 when the style has no colour, so it never equals any of the RGB values
        // compared against it.
        return c == null ? -1 : c.m_131265_();
    }

    /**
     * Troca de estilo do corpo: o amarelo em negrito vira a cor da menção, a cor
     * padrão de cada canal vira a cor do canal e as URLs viram links sublinhados.
     */
    static Troca corpoDo(ChatCanal canal) {
        return p -> {
            Style s = p.estilo();
            int c = cor(s);
            boolean negrito = s.m_131154_();
            // The mention test comes first, so bold text in this colour gets COR_MENCAO even in
            // LOCAL, whose own check compares the same value.
            if (negrito && c == 0xFFFF55) {
                s = s.m_178520_(COR_MENCAO);
            } else if (canal == ChatCanal.GLOBAL && c == 0xAAAAAA) {
                s = s.m_178520_(COR_GLOBAL);
            } else if (canal == ChatCanal.LOCAL && c == 0xFFFF55) {
                s = s.m_178520_(COR_LOCAL);
            } else if (canal == ChatCanal.CLA && c == 0x55FF55) {
                s = s.m_178520_(COR_CLA);
            } else if (canal == ChatCanal.PRIVADO && c == 0xAAAAAA) {
                s = s.m_178520_(COR_PRIVADO);
            } else if (canal == ChatCanal.STAFF && c == 0xFF55FF) {
                s = s.m_178520_(COR_STAFF);
            } else if (canal == ChatCanal.COMERCIO && c == 0xFFAA00) {
                s = s.m_178520_(COR_COMERCIO);
            }

            List<Pedaco> out = new ArrayList<>(2);
            if (s.m_131182_() != null) {
                out.add(new Pedaco(p.texto(), s)); //já linkável: não sublinha de novo
                return out;
            }
            Matcher m = URL.matcher(p.texto());
            int last = 0;
            while (m.find()) {
                if (m.start() > last) {
                    out.add(new Pedaco(p.texto().substring(last, m.start()), s));
                }
                String url = m.group();
                String alvo = url.toLowerCase(Locale.ROOT).startsWith("www.") ? "https://" + url : url;
                out.add(new Pedaco(url, s.m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, alvo))
                        .m_131162_(true).m_178520_(COR_LINK)));
                last = m.end();
            }
            if (last < p.texto().length()) {
                out.add(new Pedaco(p.texto().substring(last), s));
            }
            return out;
        };
    }

    /**
     * Classifica {@code c}. {@code meuNome} é o nick do dono do client (menção/enviada).
     */
    public static Resultado classificar(Component c, String meuNome) {
        String eu = meuNome == null ? "" : meuNome;
        List<Pedaco> ps = pedacos(c);
        String plano = texto(ps);
        int n = plano.length();

        //1) Espaço inicial.
        int i0 = 0;
        while (i0 < n && Character.isWhitespace(plano.charAt(i0))) {
            i0++;
        }
        // Also covers a null component: pedacos(null) is empty, so c is never dereferenced in step
        // 6.
        if (i0 >= n) {
            return sistema(ChatCanal.SISTEMA, ChatTipo.VAZIA, c, "", null);
        }

        //2) Glifo de canal entre os três primeiros caracteres visíveis; glifos na
        //fonte CORE anteriores a ele são pulados.
        ChatCanal canal = null;
        int depois = -1;
        // Only the first three non-whitespace characters are examined. A CORE-font character that
        // is not a channel glyph is skipped but still counted, and any other visible character
        // ends the search.
        for (int i = i0, vistos = 0; i < n && vistos < 3; i++) {
            char ch = plano.charAt(i);
            if (Character.isWhitespace(ch)) {
                continue;
            }
            vistos++;
            Style st = estiloEm(ps, i);
            boolean fonteCore = FONTE_CORE.equals(st.m_131192_());
            //as variantes U+238D/U+238C só contam na fonte CORE
            if (ch == '\uE111' || ch == '\u238D' && fonteCore) {
                canal = ChatCanal.GLOBAL;
                depois = i + 1;
                break;
            }
            if (ch == '\uE110' || ch == '\u238C' && fonteCore) {
                canal = ChatCanal.LOCAL;
                depois = i + 1;
                break;
            }
            if (!fonteCore) {
                break; //achou um caractere visível que não é CP de canal: não há prefixo
            }
        }
        // The text fallbacks are checked only at i0, and only when no glyph was found.
        if (canal == null && plano.startsWith("[G]", i0)) {
            canal = ChatCanal.GLOBAL;
            depois = i0 + 3;
        }
        if (canal == null && plano.startsWith("[L]", i0)) {
            canal = ChatCanal.LOCAL;
            depois = i0 + 3;
        }

        // Only ASCII spaces are skipped here, not other whitespace.
        int k = canal == null ? i0 : depois;
        while (k < n && plano.charAt(k) == ' ') {
            k++;
        }

        //3) Tags de texto de canal.
        for (String marca : new String[]{"[CLÃ]", "[CLA]", "[CLAN]"}) {
            if (plano.startsWith(marca, k)) {
                canal = ChatCanal.CLA;
                k += marca.length();
                break;
            }
        }
        if (canal == null) {
            for (String marca : new String[]{"[COMÉRCIO]", "[COMERCIO]", "[TRADE]"}) {
                if (plano.startsWith(marca, k)) {
                    canal = ChatCanal.COMERCIO;
                    k += marca.length();
                    break;
                }
            }
        }
        if (canal == null && plano.startsWith("[STAFF]", k)) {
            canal = ChatCanal.STAFF;
            // 7 is the length of "[STAFF]".
            k += 7;
        }
        while (k < n && plano.charAt(k) == ' ') {
            k++;
        }

        //4) Sem canal: mensagem privada `[A → B] msg`, só quando exatamente um dos
        //   dois lados sou eu.
        if (canal == null) {
            Matcher m = PRIVADO.matcher(plano.substring(i0));
            if (m.find()) {
                String a = m.group(1).trim();
                String b = m.group(2).trim();
                boolean euA = VOCE.contains(a.toLowerCase(Locale.ROOT)) || a.equalsIgnoreCase(eu);
                boolean euB = VOCE.contains(b.toLowerCase(Locale.ROOT)) || b.equalsIgnoreCase(eu);
                // When both sides or neither side match me, no private result is built. The line
                // then falls through to the system checks, because canal is still null.
                if (euA != euB) { //uma parte é o outro jogador e a outra sou eu
                    // m.end() is relative to the substring starting at i0. Example: plano "  [Você
                    // → Bob] oi" gives i0 = 2 and m.end() = 13, so fimPre = 15 and the body is
                    // "oi".
                    int fimPre = i0 + m.end();
                    String par = euA ? b : a;
                    Component pre = fatia(ps, i0, fimPre, null);
                    Component corpo = fatia(ps, fimPre, n, corpoDo(ChatCanal.PRIVADO));
                    String corpoTexto = plano.substring(fimPre);
                    return new Resultado(ChatCanal.PRIVADO, ChatTipo.JOGADOR, par, pre,
                            Component.m_237119_(), corpo, corpoTexto,
                            false, euA, euA, null);
                }
            }
        }

        //5) Com canal: `NOME » corpo` separa autor e corpo.
        if (canal != null) {
            int sep = plano.indexOf(SEPARADOR, k);
            if (sep < 0) { //prefixo solto sem separador: vira cor do canal mesmo
                Component corpo = fatia(ps, k, n, corpoDo(canal));
                return new Resultado(canal, ChatTipo.JOGADOR, null, Component.m_237119_(),
                        Component.m_237119_(), corpo, plano.substring(k),
                        false, false, false, null);
            }
            String autor = null;
            int nomeIni = sep;
            // Takes the last run of up to 16 name characters right before the separator. Example:
            // "[VIP] Goku » oi" with k = 0 gives autor "Goku" and nomeIni = 6. With no match,
            // autor stays null and antesDoNome spans up to the separator.
            Matcher nm = NOME_NO_FIM.matcher(plano.substring(k, sep));
            if (nm.find()) {
                autor = nm.group(1);
                nomeIni = k + nm.start(1);
            }
            int corpoIni = sep + SEPARADOR.length();
            // pre ends after the separator, while antes ends where the name starts.
            Component pre = fatia(ps, k, corpoIni, null);
            Component antes = fatia(ps, k, nomeIni, null);
            Component corpo = fatia(ps, corpoIni, n, corpoDo(canal));
            String corpoTexto = plano.substring(corpoIni);
            boolean minha = autor != null && autor.equalsIgnoreCase(eu);
            // Own messages never count as mentions, and with an empty name no mention is flagged
            // at all.
            boolean mencao = !minha && !eu.isEmpty()
                    && corpoTexto.toLowerCase(Locale.ROOT).contains("@" + eu.toLowerCase(Locale.ROOT));
            return new Resultado(canal, ChatTipo.JOGADOR, autor, pre, antes, corpo,
                    corpoTexto, mencao, false, minha, null);
        }

        //6) Sem prefixo: mensagem do sistema — o espaço inicial é descartado.
        String t = plano.strip();
        ChatCanal dica = t.contains("Canal global selecionado") ? ChatCanal.GLOBAL
                : t.contains("Canal local selecionado") ? ChatCanal.LOCAL : null;
        if (c.m_214077_() instanceof TranslatableContents tc) {
            String key = tc.m_237508_();
            if (key.startsWith("championscore.truce.") || key.equals("championscore.rank.promoted")
                    || key.equals("championscore.rank.demoted")) {
                return sistema(ChatCanal.CLA, ChatTipo.AVISO_CLA, c, t, dica);
            }
        }
        if (t.startsWith("[Clã]") || t.startsWith("[Cla]")) {
            return sistema(ChatCanal.CLA, ChatTipo.AVISO_CLA, c, t, dica);
        }
        // Must run before the ANUNCIO test, which also accepts lines starting with ◆.
        if (t.startsWith("◆") && t.contains(" adquiriu ")) {
            return sistema(ChatCanal.SISTEMA, ChatTipo.VENDA, c, t, dica);
        }
        if (t.startsWith("[!]") || t.startsWith("◆")) {
            return sistema(ChatCanal.SISTEMA, ChatTipo.ANUNCIO, c, t, dica);
        }
        if (t.startsWith("✦")) {
            int corEstrela = cor(estiloEm(ps, plano.indexOf('✦')));
            ChatTipo tipo = corEstrela == 0xFF55FF || corEstrela == 0xAA00AA ? ChatTipo.DROP
                    : corEstrela == 0xFFAA00 ? ChatTipo.CONQUISTA
                    : ChatTipo.EVENTO;
            return sistema(ChatCanal.SISTEMA, tipo, c, t, dica);
        }
        String maius = t.toUpperCase(Locale.ROOT);
        // Both sides are upper-cased with Locale.ROOT, so the match ignores case.
        for (String e : EVENTOS) {
            if (maius.contains(e.toUpperCase(Locale.ROOT))) {
                return sistema(ChatCanal.SISTEMA, ChatTipo.EVENTO, c, t, dica);
            }
        }
        // Uses the colour of the first non-whitespace character of the unstripped text.
        int primeira = cor(estiloEm(ps, i0));
        ChatTipo tipo = primeira == 0xFF5555 || primeira == 0xAA0000 ? ChatTipo.ERRO
                : primeira == 0x55FF55 ? ChatTipo.SUCESSO
                : ChatTipo.NORMAL;
        return sistema(ChatCanal.SISTEMA, tipo, c, t, dica);
    }

    private static Resultado sistema(ChatCanal canal, ChatTipo tipo, Component c, String texto, ChatCanal dica) {
        Component corpo = c == null ? Component.m_237119_() : c;
        // The original component is returned untouched unless the text holds a URL.
        // corpoDo(SISTEMA) matches no channel colour, so only the mention recolouring and the
        // links apply.
        if (c != null && URL.matcher(texto).find()) {
            corpo = fatia(pedacos(c), 0, Integer.MAX_VALUE, corpoDo(ChatCanal.SISTEMA));
        }
        return new Resultado(canal, tipo, null, Component.m_237119_(), Component.m_237119_(),
                corpo, texto, false, false, false, dica);
    }

    /**
     * @param canal       onde esta mensagem deve cair
     * @param tipo        o tipo da mensagem
     * @param autor       nome do remetente, ou {@code null} se não houver
     * @param prefixo     o trecho do início até depois do separador (ou o {@code [A → B]} do privado)
     * @param antesDoNome o trecho entre o prefixo de canal e o nome do autor
     * @param corpo       o conteúdo da mensagem, com a cor do canal aplicada
     * @param corpoTexto  o mesmo corpo, em texto
     * @param mencao      a mensagem cita {@code @eu} e foi escrita por outro
     * @param enviada     mensagem privada enviada por mim
     * @param minha       a mensagem é minha
     * @param dicaCanal   canal sugerido para mensagens do sistema — hoje só
     *                    {@code "Canal global/local selecionado"}
     */
    public record Resultado(ChatCanal canal, ChatTipo tipo, String autor, Component prefixo,
                            Component antesDoNome, Component corpo, String corpoTexto,
                            boolean mencao, boolean enviada, boolean minha,
                            ChatCanal dicaCanal) {
    }
}
