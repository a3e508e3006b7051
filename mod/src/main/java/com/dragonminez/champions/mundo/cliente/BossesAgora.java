package com.dragonminez.champions.mundo.cliente;

import com.dragonminez.champions.bosses.cliente.BossesCliente;
import com.dragonminez.champions.bosses.comum.BossVisao;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.club.cliente.CantoMenuBotao;
import com.dragonminez.client.gui.character.util.CantoCabecalho;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Unidade AGORA dos BOSSES -- separada do Mundo. Lê o que o servidor empurrou via
 * BossesCliente.ultimo(0) e imprime uma linha por chefe ATIVO: brasa = mundial, violeta = universal.
 * Clique vai ao portal de Bosses.
 * <p>
 * {@link #ativos} é PURO.
 */
@OnlyIn(Dist.CLIENT)
final class BossesAgora {
    private BossesAgora() {}

    static final int BRASA = 0xFFFF7A4D;
    static final int VAZIO = 0xFFA78BFF;

    /** Fases em que o chefe está presente. */
    static final Set<String> VIVAS = Set.of(
            "pressagio", "queda", "luta", "golpe_conjunto",
            "rastro", "rachadura", "preparo", "abertura", "selando", "colapso");

    /** Eventos parseados. */
    static final class Pacote { List<BossVisao> eventos = new ArrayList<>(); }

    /** Cache pelo texto: o mesmo JSON dá as mesmas linhas, sem re-parsear. */
    private static String lido;
    /**
     * lido starts null, so the first non-null text is always parsed.
     */
    private static List<BossVisao> cache = List.of();

    /** Quem está vivo. Puro: aceita null e lixo. */
    static List<BossVisao> ativos(String json) {
        if (json == null || json.isEmpty()) return List.of();
        try {
            Pacote pacote = BossesRede.ler(json, Pacote.class);
            if (pacote == null || pacote.eventos == null) return List.of();
            List<BossVisao> out = new ArrayList<>();
            for (BossVisao evento : pacote.eventos) {
                // Null entries and any phase outside VIVAS are dropped, so an unknown phase never
                // produces a line.
                if (evento != null && VIVAS.contains(evento.fase)) out.add(evento);
            }
            return out;
        } catch (RuntimeException ruim) { // JSON torto
            return List.of();
        }
    }

    static List<AgoraPagina.Linha> linhas() {
        String json = BossesCliente.ultimo(0);
        // Null text returns nothing but keeps the cache for the next call.
        if (json == null) return List.of();
        if (!json.equals(lido)) {
            lido = json;
            cache = ativos(json);
        }
        if (cache.isEmpty()) return List.of();
        List<AgoraPagina.Linha> out = new ArrayList<>();
        for (BossVisao v : cache) {
            // Any category other than "universal" is drawn as world.
            boolean uni = "universal".equals(v.categoria);
            Component titulo = Component.m_237110_(uni ? "bosses.agora.universal" : "bosses.agora.mundial",
                    new Object[] { nome(v) });
            Component fase = Component.m_237115_("bosses.agora.fase." + v.fase);
            // Nomeia o ponto, quando houver, junto da fase.
            Component sub = (v.pontoNomeKey == null || v.pontoNomeKey.isEmpty()) ? fase
                    : Component.m_237113_(Component.m_237115_(v.pontoNomeKey).getString() + " - " + fase.getString());
            boolean luta = "luta".equals(v.fase) || "selando".equals(v.fase)
                    || "golpe_conjunto".equals(v.fase); // fases que mostram a barra em %
            // barra is read as a fraction: 0.42 becomes "42%".
            Component dir = luta ? Component.m_237113_(Math.round(v.barra * 100) + "%") : null;
            // "bu" and "bm" are the codes icone() tests.
            out.add(new AgoraPagina.Linha(uni ? VAZIO : BRASA,
                    uni ? "bu" : "bm", titulo, sub, dir,
                    Component.m_237115_("mundo.agora.ir"), "bosses"));
        }
        return out;
    }

    /** Reduz os apelidos de um chefe ao id usado nas chaves de idioma. */
    static String normaliza(String id) {
        // Case and separators do not matter: "Lord_Slug" becomes "lordslug" and then "slug", and
        // "A-13" becomes "a13" and then "android13". Any character outside ASCII letters and
        // digits is removed too.
        String limpo = (id == null ? "" : id.toLowerCase(Locale.ROOT))
                .replaceAll("[^a-z0-9]", "");
        return switch (limpo) {
            case "android13", "a13", "androide13" -> "android13";
            case "lordslug" -> "slug";
            case "executorvazio", "oexecutor", "oexecutordovazio" -> "executor";
            case "leviatafenda", "leviatadafenda" -> "leviata";
            default -> limpo;
        };
    }

    /**
     * A chave de idioma do nome de um chefe: {@code nomeKey} se existir; senão "bosses.nome.*" e depois
     * "bossfight.*.nome", a partir do id normalizado. Null se nenhuma existir.
     */
    static String chaveDoNome(String nomeKey, String bossId, Predicate<String> temChave) {
        // An explicit nomeKey wins only if the predicate says it exists.
        if (nomeKey != null && !nomeKey.isEmpty() && temChave.test(nomeKey)) return nomeKey;
        String id = normaliza(bossId);
        // An empty id yields null, so nome() falls back to the raw id.
        if (id.isEmpty()) return null;
        // The bossfight.* keys spell android13 as "and13", while the bosses.nome.* keys use the
        // normalized id.
        String v5 = id.equals("android13") ? "and13" : id;
        for (String k : new String[] { "bosses.nome." + id, "bossfight." + v5 + ".nome" })
            if (temChave.test(k)) return k;
        return null;
    }

    static Component nome(BossVisao v) {
        String k = chaveDoNome(v.nomeKey, v.bossId, Language.m_128107_()::m_6722_);
        if (k != null) return Component.m_237115_(k);
        // Last resort: "lord_slug" shows as "Lord slug", and a missing id shows empty text.
        String id = v.bossId == null ? "" : v.bossId.replace('_', ' ');
        return Component.m_237113_(id.isEmpty() ? "" : Character.toUpperCase(id.charAt(0)) + id.substring(1));
    }

    /** O desenho do ícone é do CantoMenuBotao; aqui só se escolhe universal ou mundial. */
    static void icone(GuiGraphics g, String tipo, int cx, int cy) {
        // Only "bu" is universal; any other code gets the world icon. The 4px shift places the
        // icon around (cx, cy).
        if (tipo.equals("bu")) CantoMenuBotao.bossIcone(g, cx - 4, cy - 4, CantoMenuBotao.BOSS_VAZIO, CantoMenuBotao.BOSS_UNIVERSAL);
        else CantoMenuBotao.bossIcone(g, cx - 4, cy - 4, CantoMenuBotao.BOSS_BRASA, CantoMenuBotao.BOSS_MUNDIAL);
    }

    static void abrir() {
        Minecraft mc = Minecraft.m_91087_();
        // Returns without recording anything when m_91403_() is null.
        if (mc.m_91403_() == null) return;
        CantoCabecalho.lembrarParaPortal(mc.f_91080_);
        mc.m_91403_().m_246623_("bosses");
    }
}
