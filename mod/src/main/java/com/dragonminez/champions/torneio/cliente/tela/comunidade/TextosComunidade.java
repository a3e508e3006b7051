package com.dragonminez.champions.torneio.cliente.tela.comunidade;

import com.dragonminez.champions.arenas.rede.MensagemVista;
import com.dragonminez.champions.regras.HabilidadeOpcao;
import com.dragonminez.champions.torneio.cliente.TorneioFormato;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.comum.Problema;

import java.util.List;
import java.util.Locale;

/** Textos da comunidade resolvidos no idioma do cliente: chaves i18n de problemas, mensagens,
 * habilidades, marcadores de câmera, formatos e durações. */
public final class TextosComunidade {

    private TextosComunidade() {}

    /** Chave traduzida; chave ausente devolve a própria chave. Argumentos que são chaves i18n
     * conhecidas viram o texto traduzido antes da montagem. */
    public static String chave(Textos tx, String chave, List<String> args) {
        // A null or empty key gives "", not the key.
        if (chave == null || chave.isEmpty()) return "";
        Object[] a = new Object[args == null ? 0 : args.size()];
        for (int i = 0; i < a.length; i++) {
            String s = args.get(i);
            // Parece chave (tem ponto, sem espaço) e existe no idioma: traduz.
            a[i] = s != null && s.indexOf('.') > 0 && s.indexOf(' ') < 0 && tx.tem(s)
                    ? tx.t(s) : s;
        }
        return tx.ou(chave, chave, a);
    }

    public static String problema(Textos tx, Problema p) { return chave(tx, p.chave(), p.args()); }

    public static String mensagem(Textos tx, MensagemVista m) { return chave(tx, m.chave(), m.args()); }

    /** Nome da habilidade, traduzido quando o servidor mandou a chave i18n. */
    public static String habilidade(Textos tx, HabilidadeOpcao h) {
        if (h == null) return "";
        String n = h.nome();
        // An empty name falls back to the id. A translatable name falls back to the same readable
        // id when no translation exists.
        if (n.isEmpty()) return legivel(h.id());
        return h.nomeChave() ? tx.ou(n, legivel(h.id())) : n;
    }

    /** Nome legível derivado do id cru (namespace:caminho): tira o '#' inicial e o namespace,
     * troca '_' e '.' por espaço e capitaliza. */
    public static String legivel(String id) {
        if (id == null || id.isEmpty()) return "";
        // Example: "#meumod:golpe_rapido.v2" becomes "golpe rapido v2" and then "Golpe rapido v2".
        // Only the first letter is capitalized.
        String s = id.startsWith("#") ? id.substring(1) : id;
        int k = s.indexOf(':');
        if (k >= 0) s = s.substring(k + 1);
        s = s.replace('_', ' ').replace('.', ' ').trim();
        // If nothing is left, as with "ns:" or "#_", the id comes back unchanged.
        if (s.isEmpty()) return id;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Descrição legível do marcador de câmera (`entrada.<lado>.<n>`, `intro.a`, `camera.aberta`,
     * `espectador.<n>`...); marcador desconhecido volta como veio. */
    public static String marcador(Textos tx, String m) {
        if (m == null) return "";
        // For "entrada.a.1", p is [entrada, a, 1] and the side shows as "A". The side "ffa" uses
        // its own key with only the number.
        String[] p = m.split("\\.");
        if (m.startsWith("entrada.") && p.length == 3)
            return p[1].equals("ffa")
                    ? tx.t("torneio.ui.arenas.mk.ffa", p[2])
                    : tx.t("torneio.ui.arenas.mk.entrada", p[1].toUpperCase(Locale.ROOT), p[2]);
        if (m.equals("intro.a")) return tx.t("torneio.ui.arenas.mk.intro_a");
        if (m.equals("intro.b")) return tx.t("torneio.ui.arenas.mk.intro_b");
        if (m.equals("intro.encontro")) return tx.t("torneio.ui.arenas.mk.encontro");
        if (m.equals("camera.aberta")) return tx.t("torneio.ui.arenas.mk.camera");
        if (m.equals("espectador")) return tx.t("torneio.ui.arenas.mk.espectador");
        // Exactly one part after "espectador." is required. Deeper ids fall through raw.
        if (m.startsWith("espectador.") && p.length == 2)
            return tx.t("torneio.ui.arenas.mk.espectador_n", p[1]);
        return m;
    }

    /** Estado da arena traduzido. */
    public static String status(Textos tx, String st) {
        return tx.ou("arenas.status." + st, st);
    }

    /** Nome traduzido do formato; nome desconhecido volta cru. */
    public static String formatoArena(Textos tx, String f) {
        // A negative byte means formatoDoNome did not know the name.
        byte b = AssistenteModelo.formatoDoNome(f);
        return b < 0 ? f : tx.t(TorneioFormato.chaveFormato(b));
    }

    public static String formatosArena(Textos tx, List<String> fs) {
        StringBuilder b = new StringBuilder();
        // Joined with ", ", and an empty list gives "".
        for (String f : fs) { if (b.length() > 0) b.append(", "); b.append(formatoArena(tx, f)); }
        return b.toString();
    }

    /** Nome humano do tipo de chave. Sem tradução devolve o código cru. */
    public static String nomeChave(Textos tx, byte tipoChave) {
        return tx.ou("torneio.criar.chave." + tipoChave, String.valueOf(tipoChave));
    }

    /** Rótulo de um toggle (`campo`). */
    public static String campoBool(Textos tx, String campo) {
        return tx.ou("torneio.criar.tog." + campo, campo);
    }

    /** Segundos legíveis (0 ou menos = sem tempo). */
    public static String segundos(Textos tx, int s) {
        // Zero or negative counts as no time limit.
        return s <= 0 ? tx.t("torneio.criar.sem_tempo") : tx.t("torneio.criar.segundos.valor", s);
    }

    /** Duração relativa curta ("há 5 min"). */
    public static String ha(Textos tx, long ms) {
        // Under 60 s, or a negative value, reads as now. Below an hour, minutes are truncated, so
        // 150000 ms gives 2 min.
        if (ms < 60_000) return tx.t("torneio.ui.revisao.agora");
        if (ms < 3_600_000) return tx.t("torneio.ui.revisao.ha", tx.t("torneio.ui.revisao.minutos", ms / 60_000));
        return tx.t("torneio.ui.revisao.ha", TorneioFormato.duracao(tx, ms));
    }

    public static String tamanho(Textos tx, int x, int y, int z) {
        return tx.t("torneio.ui.arenas.caixa.valor", x, y, z);
    }
}
