package com.dragonminez.champions.artefatos;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;

/** Texto e ícones dos artefatos: nomes traduzíveis, cores por raridade/conjunto e
 *  convenções de caminho dos ícones em assets. */
public final class ArtefatosTexto {

    // Raridades/conjuntos sem cor registrada viram branco neutro.
    private static final Map<String, Integer> CORES_RARIDADE = new ConcurrentHashMap<>();
    private static final Map<String, Integer> CORES_CONJUNTO = new ConcurrentHashMap<>();

    private ArtefatosTexto() {
    }

    // Instala as cores; um mapa nulo mantém as cores atuais daquele grupo.
    public static void cores(Map<String, Integer> raridades, Map<String, Integer> conjuntos) {
        if (raridades != null) {
            // Replacing the map drops ids missing from the new map, so they fall back to
            // white.
            Map<String, Integer> novas = Map.copyOf(raridades);
            CORES_RARIDADE.keySet().retainAll(novas.keySet());
            CORES_RARIDADE.putAll(novas);
        }
        if (conjuntos != null) {
            Map<String, Integer> novos = Map.copyOf(conjuntos);
            CORES_CONJUNTO.keySet().retainAll(novos.keySet());
            CORES_CONJUNTO.putAll(novos);
        }
    }

    public static int corRaridade(String id) {
        // A null id is looked up as "" because ConcurrentHashMap rejects null keys.
        return CORES_RARIDADE.getOrDefault(id == null ? "" : id, 0xFFFFFF);
    }

    public static int corConjunto(String id) {
        return CORES_CONJUNTO.getOrDefault(id == null ? "" : id, 0xFFFFFF);
    }

    private static boolean tem(String chave) {
        try {
            return Language.m_128107_().m_6722_(chave);
        } catch (RuntimeException semLingua) { // sem idioma carregado: trata como ausente
            return false;
        }
    }

    // --- nomes traduzíveis ---

    public static MutableComponent tipo(String tipo) {
        return Component.m_237115_("artefatos.tipo." + tipo);
    }

    public static MutableComponent conjunto(String id) {
        return Component.m_237115_("artefatos.conjunto." + id)
                .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(corConjunto(id))));
    }

    public static MutableComponent raridade(String id) {
        return Component.m_237115_("artefatos.raridade." + id)
                .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(corRaridade(id))));
    }

    public static MutableComponent stat(String id) {
        return Component.m_237115_("artefatos.stat." + id);
    }

    public static MutableComponent statCurto(String id) {
        return Component.m_237115_("artefatos.stat." + id + ".curto");
    }

    // Nome traduzível da peça (chave artefatos.peca.<conjunto>.<tipo>); peça sem chave
    // cai no nome GENÉRICO montado a partir dos nomes de tipo/conjunto. A cor vem da raridade.
    public static MutableComponent nomePeca(PecaArtefato p) {
        if (p == null) return Component.m_237115_("item.dragonminez.artefato");
        return nomePeca(p.conjunto, p.tipo, p.raridade);
    }

    public static MutableComponent nomePeca(String conjunto, String tipo, String raridade) {
        String chave = "artefatos.peca." + conjunto + "." + tipo;
        // With no specific key, the name is built from the type name and the set name.
        MutableComponent c = tem(chave)
                ? Component.m_237115_(chave)
                : Component.m_237110_("artefatos.peca.generica", tipo(tipo), Component.m_237115_("artefatos.conjunto." + conjunto));
        return c.m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(corRaridade(raridade))));
    }

    public static MutableComponent passivaNome(String conjunto) {
        return Component.m_237115_("artefatos.conjunto." + conjunto + ".passiva");
    }

    // --- origem traduzível ---
    // Mapa fonte (chave gravada na peça) → chave de tradução do nome exibido.
    private static volatile Map<String, String> NOME_FONTE = Map.of();

    public static void fontes(Map<String, String> nomes) {
        // The map is copied, so later changes to the caller's map do not show here. Null clears
        // the table. Map.copyOf rejects null keys or values.
        NOME_FONTE = nomes == null ? Map.of() : Map.copyOf(nomes);
    }

    // Texto da origem; sem origem, o texto de origem desconhecida.
    public static MutableComponent origem(PecaArtefato.Origem o) {
        return o == null ? Component.m_237115_("artefatos.origem.desconhecida")
                : origem(o.fonte(), o.tipo(), o.detalhes());
    }

    public static MutableComponent origem(String fonte, String tipo, Map<String, String> detalhes) {
        boolean semTipo = tipo == null || tipo.isEmpty() || "desconhecida".equals(tipo);
        // Sem fonte e sem tipo não há o que afirmar.
        if ((fonte == null || fonte.isEmpty()) && semTipo) {
            return Component.m_237115_("artefatos.origem.desconhecida");
        }
        String chave = fonte == null ? null : NOME_FONTE.get(fonte);
        // Without a mapped name, the key comes from the lowercased type. For example, "Boss"
        // becomes artefatos.fonte.boss.
        if (chave == null || chave.isEmpty()) chave = "artefatos.fonte." + (semTipo ? "desconhecida" : tipo.toLowerCase(Locale.ROOT));
        // The fallback text is the source id. The type is used only when the source is empty, and
        // by that point the type is not null.
        MutableComponent txt = Component.m_264568_(chave, fonte != null && !fonte.isEmpty() ? fonte : String.valueOf(tipo));
        // Detalhes na ordem do mapa; valores vazios são ignorados.
        List<MutableComponent> det = new ArrayList<>();
        if (detalhes != null) {
            for (var e : detalhes.entrySet()) {
                if (e.getValue() == null || e.getValue().isEmpty()) continue;
                // The key joins the detail name and its value, and the raw value is also passed as
                // the text argument.
                det.add(Component.m_264568_("artefatos." + e.getKey() + "." + e.getValue(), e.getValue()));
            }
        }
        // O primeiro detalhe vem após " · "; os demais entre parênteses, separados por vírgula.
        if (!det.isEmpty()) {
            // Details a, b and c produce "txt · a (b, c)".
            txt.m_130946_(" · ").m_7220_(det.get(0));
            if (det.size() > 1) {
                txt.m_130946_(" (");
                for (int i = 1; i < det.size(); i++) {
                    if (i > 1) txt.m_130946_(", ");
                    txt.m_7220_(det.get(i));
                }
                txt.m_130946_(")");
            }
        }
        return Component.m_237110_("artefatos.origem.obtido", txt);
    }

    /** Valor formatado para leitura: "+25%", "+10 pp" (positivos com o sinal). */
    public static String valor(String unidade, int casas, double v) {
        String n = numero(v, casas);
        // Zero also gets "+". Negatives carry their own minus from the format. Any unit other than
        // "pp" is shown as "%".
        return (v >= 0 ? "+" : "") + n + ("pp".equals(unidade) ? " pp" : "%");
    }

    /** Formata com até 3 casas decimais, sem zeros à direita. */
    public static String numero(double v, int casas) {
        // casas is clamped to 0..3, and Locale.ROOT keeps the dot as the decimal separator.
        String fmt = "%." + Math.max(0, Math.min(3, casas)) + "f";
        String s = String.format(Locale.ROOT, fmt, v);
        // Zeros are stripped only after a dot, so "100" stays whole. "2.50" becomes "2.5" and
        // "3.000" becomes "3".
        if (s.contains(".")) s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
        return s;
    }

    // --- passivas ---

    /** Valor formatado conforme o formato do parâmetro da config ("pct" 0.4 -> "40%"). */
    public static String param(String formato, double v) {
        return switch (formato == null ? "" : formato) {
            // Fractions are shown in percent: 0.125 becomes "12.5%".
            case "pct" -> numero(v * 100, 1) + "%";
            case "seg" -> numero(v, 1) + "s";
            case "x" -> "×" + numero(v, 2);
            default -> numero(v, 1);
        };
    }

    /** Args de placeholder da descrição de uma passiva, na ordem de {@code tipo.exibidos()}. Com
        {@code ambos}, o PvP de cada param entra entre parênteses quando diverge do PvE. */
    public static Object[] args(TiposPassiva.Tipo tipo, Map<String, Double> pve, Map<String, Double> pvp, boolean ambos) {
        List<TiposPassiva.Param> ps = tipo.exibidos();
        Object[] out = new Object[ps.size()];
        for (int i = 0; i < ps.size(); i++) {
            TiposPassiva.Param p = ps.get(i);
            // Params missing from the config use the param's own PvE or PvP default.
            double a = pve.getOrDefault(p.chave(), p.pve());
            double b = pvp.getOrDefault(p.chave(), p.pvp());
            String s = param(p.formato(), a);
            // The tolerance keeps float noise from showing a PvP value equal to the PvE one.
            if (ambos && Math.abs(a - b) > 1e-9) s += " (PvP " + param(p.formato(), b) + ")";
            out[i] = s;
        }
        return out;
    }

    /** Descrição de uma passiva: usa a chave do conjunto se existir, senão a do tipo.
        Tipo desconhecido resulta em componente vazio. */
    public static MutableComponent descricaoPassiva(String conjunto, String tipoId, Map<String, Double> pve, Map<String, Double> pvp, boolean ambos) {
        TiposPassiva.Tipo tipo = TiposPassiva.tipo(tipoId);
        if (tipo == null) return Component.m_237119_();
        String chave = "artefatos.conjunto." + conjunto + ".passiva.desc";
        // The set-specific text wins over the generic one for the type.
        if (!tem(chave)) chave = "artefatos.passiva." + tipoId + ".desc";
        return Component.m_237110_(chave, args(tipo, pve, pvp, ambos));
    }

    // --- ícones (assets/dragonminez/textures/gui/artefatos/...) ---

    /** tipo: pasta do ícone; "conjuntos_bloqueado" usa a pasta conjuntos com sufixo _bloqueado. */
    public static ResourceLocation icone(String tipo, String id) {
        // A null tipo throws, as with any switch on a String.
        String pasta = switch (tipo) {
            case "conjuntos_bloqueado" -> "conjuntos";
            default -> tipo;
        };
        // icone("conjuntos_bloqueado", "abc") resolves to
        // textures/gui/artefatos/conjuntos/abc_bloqueado.png.
        String nome = "conjuntos_bloqueado".equals(tipo) ? id + "_bloqueado" : id;
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/artefatos/" + pasta + "/" + nome + ".png");
    }
}
