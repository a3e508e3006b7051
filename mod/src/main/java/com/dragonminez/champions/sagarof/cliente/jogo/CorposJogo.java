package com.dragonminez.champions.sagarof.cliente.jogo;

import com.dragonminez.champions.bossfight.BossFightDefs;
import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.missoes.cliente.MissoesRetratos;
import com.dragonminez.champions.sagarof.cliente.kit.Quadro;
import com.dragonminez.client.gui.character.util.MenuFadeContext;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Pinta os corpos e rostos dos personagens pedidos pelo quadro da aba jogo.
 */
@OnlyIn(Dist.CLIENT)
final class CorposJogo {
    static final String WHIS = "dragonminez:saga_whis";
    static final String WHIS2 = "dragonminez:master_whis";
    static final String BILLS = "dragonminez:saga_beerus";
    static final String BILLS2 = "dragonminez:master_beerus";

    private CorposJogo() {
    }

    // ---------- Tabelas: nome -> ids de entidade, nome -> retrato ----------

    /** Nome do personagem -> ids de entidade candidatos, em ordem de preferência. */
    private static final Map<String, String[]> NPC = new HashMap<>();

    /** Nome do personagem -> textura de retrato usada quando não há entidade. */
    private static final Map<String, String> RETRATO = new HashMap<>();

    // ---------- Estado ----------

    /** Cache de nome -> id de entidade achado ("" quando nenhum serve). */
    private static final Map<String, String> ACHADO = new HashMap<>();
    /** Tingimento da sombra do rosto. */
    public static final float[] SOMBRA = {0.20f, 0.25f, 0.32f};

    // ---------- Pintura ----------

    /** Desenha os corpos pendentes do quadro e os descarta. */
    static void desenhar(GuiGraphics g, Quadro q,
            BonecoForma boneco) {
        // With nothing queued, the frame is left untouched and the list is not cleared.
        if (q.corpos.isEmpty()) return;
        g.m_280262_();
        // Each body runs in its own try, so a runtime error or missing class skips only that body
        // and the rest still draw.
        for (var c : q.corpos) try {
            MenuFadeContext.runOpaque(
                    () -> um(g, c, boneco, q.reduzido));
        } catch (RuntimeException | LinkageError ignorar) {
        }
        // Bodies are drawn once per request; the frame has to queue them again to keep them on
        // screen.
        q.corpos.clear();
        g.m_280262_();
    }

    private static void um(GuiGraphics g, Quadro.Corpo c,
            BonecoForma boneco, boolean reduzido) {
        String id = c.id();
        // Quase invisível: só rostos e sombras ainda são pintados.
        if (c.alfa() < 0.30f && !id.startsWith("rosto:") && !id.startsWith("sombra:")) return;
        // "I", "II" and "II@<loop>" are player ids and are checked before the prefixes, so they
        // never reach the entity cache.
        if ("I".equals(id) || "II".equals(id) || id.startsWith("II@")) {
            jogador(g, c, boneco, reduzido);
            return;
        }
        if (id.startsWith("rosto:")) {
            // substring(6) drops "rosto:"; the side is the smaller of width and height, so the
            // face stays square.
            rosto(g, id.substring(6), c.x(), c.y(), Math.min(c.w(), c.h()), c.alfa());
            return;
        }
        if (id.startsWith("sombra:")) {
            // Mesmo rosto, pintado com o tom escuro da sombra.
            RenderSystem.setShaderColor(SOMBRA[0], SOMBRA[1], SOMBRA[2], 1f);
            try {
                // Drawn at alpha 1 with fantasma set, so both the shader color and the blit tint
                // use SOMBRA; the finally resets the color even if drawing throws.
                rosto(g, id.substring(7), c.x(), c.y(), Math.min(c.w(), c.h()), 1f, true);
            } finally {
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            }
            return;
        }

        // The ":mini" suffix forces the face-only path, e.g. "goku:mini" gives key "goku".
        boolean mini = id.endsWith(":mini");
        String chave = mini ? id.substring(0, id.length() - ":mini".length()) : id;
        // "bills" e "whis" têm resolução própria; o resto passa pelo cache.
        String raiz = chave.startsWith("bills") ? bills(chave)
                : chave.equals("whis")
                        ? primeiro(new String[] {WHIS, WHIS2}) : achar(chave);

        // Quadro grande e não quadrado: corpo inteiro, se houver entidade.
        if (!mini && c.w() >= 26 && Math.abs(c.w() - c.h()) > 6) {
            // Reached only when width is at least 26 and the sides differ by more than 6, e.g.
            // 40x60 but not 40x44; an empty root skips to the centered face.
            var ent = raiz.isEmpty() ? null : MissoesRetratos.corpo(raiz);
            if (ent != null) {
                // Leve balanço de rotação, desligado no modo reduzido.
                float flutua = reduzido ? 0f : (float) Math.sin(SagaUiCliente.agora() / 1400.0) * 5f;
                // The last argument is the frame's rectangle in screen space, taken through the
                // current pose matrix.
                MissoesRetratos.inteiro(g, ent, c.x(), c.y(), c.w(), c.h(),
                        200f + flutua, naJanela(g, c.x(), c.y(), c.x() + c.w(), c.y() + c.h()));
                // Only full bodies get the veil; faces fade through their own alpha instead.
                veu(g, c);
                return;
            }
            // Sem entidade: rosto centralizado no quadro.
            int lado = Math.min(c.w(), c.h());
            // For a 60x40 frame the side is 40, the x offset is 10 and the y offset is 0.
            rosto(g, chave, c.x() + (c.w() - lado) / 2, c.y() + (c.h() - lado) / 2, lado, c.alfa());
            return;
        }
        // Caso contrário, só o rosto.
        rosto(g, raiz.isEmpty() ? chave : raiz, c.x() + (c.w() - Math.min(c.w(), c.h())) / 2, c.y(),
                Math.min(c.w(), c.h()), c.alfa());
    }

    /** Cobre o corpo inteiro com um véu escuro proporcional à transparência. */
    private static void veu(GuiGraphics g, Quadro.Corpo c) {
        // Above 0.98 alpha the veil would be almost invisible, so it is skipped.
        if (c.alfa() > 0.98f) return;
        // At alpha 0.5 this gives round(117.5) = 118; it is at most 235 at alpha 0, so the veil
        // never fully covers the body.
        int verm = Math.round(Math.max(0, (1f - c.alfa())) * 235);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 400);
        // verm fills the top byte and the low 24 bits are a fixed dark color.
        g.m_280509_(c.x(), c.y(), c.x() + c.w(), c.y() + c.h(),
                (verm << 24) | 0x000D1721);
        g.m_280168_().m_85849_();
    }

    /** Desenha o boneco do jogador na forma I ou II. */
    private static void jogador(GuiGraphics g, Quadro.Corpo c, BonecoForma boneco, boolean reduzido) {
        var fx = JogadorSaga.foto();
        // The player needs alpha of at least 0.6, which is stricter than the 0.30 cut in um, and
        // also needs a race and a boneco.
        if (boneco == null || fx.raca() == null || c.alfa() < 0.6f) return;
        boolean ii = c.id().startsWith("II");
        boolean acao = c.id().startsWith("II@");
        // "II@" alone leaves an empty loop, which still lets the swing run.
        String loop = acao ? c.id().substring(3) : null;
        var f2 = FormaII.daRaca(fx.raca());
        // When the race has no form II, group and form become empty strings.
        String grupo = ii ? (f2 == null ? "" : f2.grupo()) : fx.raca().grupo;
        // The swing adds ±4 to ±14 with a period of about 10 s; form II runs 1.3 rad ahead so the
        // two figures do not sway in step.
        String sub = ii ? (f2 == null ? "" : f2.forma) : fx.raca().forma;
        // Balanço leve, só quando não há animação em curso.
        float flutua = reduzido || (acao && !loop.isEmpty()) ? 0f
                : (float) Math.sin(SagaUiCliente.agora() / 1600.0 + (ii ? 1.3 : 0)) * 4f;
        // A forma II vira para a esquerda, a I para a direita.
        boneco.desenhar(g, c.x(), c.y(), c.w(), c.h(), grupo, sub, (ii ? -14f : 14f) + flutua, loop);
    }

    private static void rosto(GuiGraphics g, String chave, int x, int y, int lado, float alfa) {
        rosto(g, chave, x, y, lado, alfa, false);
    }

    /**
     * Rosto do personagem: entidade quando existe, senão a textura de retrato, senão o retrato
     * genérico de NPC.
     */
    private static void rosto(GuiGraphics g, String chave, int x, int y, int lado, float alfa,
            boolean fantasma) {
        var mc = Minecraft.m_91087_();
        String ia = achar(chave);
        // An entity face wins whenever the lookup gives an id whose entity exists.
        if (!ia.isEmpty() && MissoesRetratos.corpo(ia) != null) {
            MissoesRetratos.retrato(g, mc.f_91062_, ia, Component.m_237119_(), x, y, lado,
                    0x7FD4FF, alfa, 200f);
            return;
        }
        // Portrait keys carry no "npc:" prefix; the generic fallback adds it back.
        String item = chave.startsWith("npc:") ? chave.substring(4) : chave;
        String nome = RETRATO.get(item);
        if (nome == null) {
            // Sem retrato específico: retrato genérico.
            MissoesRetratos.retrato(g, mc.f_91062_,
                    item.isEmpty() ? "narrador" : "npc:" + item, Component.m_237119_(), x, y,
                    lado, 0x7FD4FF, alfa, 200f);
            return;
        }
        // Recorte 54x54 a partir de (5,5) da textura 64x64.
        RenderSystem.enableBlend();
        // Shadow mode ignores alfa and tints fully with SOMBRA.
        if (fantasma) {
            g.m_280246_(SOMBRA[0], SOMBRA[1], SOMBRA[2], 1f);
        } else {
            g.m_280246_(1f, 1f, 1f, alfa);
        }
        g.m_280411_(ResourceLocation.fromNamespaceAndPath("dragonminez",
                "textures/item/champions/" + nome + ".png"), x, y, lado, lado,
                5f, 5f, 54, 54, 64, 64);
        // The tint is reset so later drawing is not tinted.
        g.m_280246_(1f, 1f, 1f, 1f);
    }

    // ---------- Utilitários ----------

    /** "bills:irritado"/"bills:serio": tenta a variação; senão, o genérico. */
    private static String bills(String chave) {
        // The text after the first ':' is the variant; plain "bills" gives an empty variant.
        String variante = chave.contains(":") ? chave.substring(chave.indexOf(':') + 1) : "";
        // Only "irritado" and "serio" try a variant id first; any other variant uses the generic
        // ids.
        String[] ordem = "irritado".equals(variante) || "serio".equals(variante)
                ? new String[] {"dragonminez:saga_beerus_" + variante, BILLS,
                        BILLS2}
                : new String[] {BILLS, BILLS2};
        return primeiro(ordem);
    }

    private static String primeiro(String[] ids) {
        // The first id with an existing entity wins; the result is "" when none has one.
        for (var id : ids) if (MissoesRetratos.corpo(id) != null) return id;
        return "";
    }

    /**
     * Id de entidade para o personagem, com cache. Só grava no cache quando há um mundo carregado.
     */
    static String achar(String chave) {
        // Null or empty returns "" without touching the cache.
        if (chave == null || chave.isEmpty()) return "";
        String hit = ACHADO.get(chave);
        // A cached id is checked again on every call and searched anew if its entity is gone; a
        // cached "" is returned without a check.
        if (hit != null && (hit.isEmpty() || MissoesRetratos.corpo(hit) != null)) return hit;
        String achado = procurar(chave);
        // With no world loaded, the result is returned but not stored, so early lookups do not
        // stick as misses.
        if (Minecraft.m_91087_().f_91073_ != null) ACHADO.put(chave, achado);
        return achado;
    }

    private static String procurar(String chave) {
        if (chave.equals("whis")) {
            return primeiro(new String[] {WHIS, WHIS2});
        }
        if (chave.startsWith("bills")) return bills(chave);
        if (chave.startsWith("npc:")) {
            var ids = NPC.get(chave.substring(4));
            // An unknown npc name tries the whole "npc:" key as an entity id.
            return ids == null ? (MissoesRetratos.corpo(chave) != null ? chave : "")
                    : primeiro(ids);
        }
        // Any other key with ':' is taken as an entity id as it stands.
        if (chave.contains(":")) return MissoesRetratos.corpo(chave) != null ? chave : "";
        // Id de luta: a primeira entidade das fases que puder ser mostrada.
        try {
            var def = BossFightDefs.porId(chave);
            // When the plain id has no definition, the "_reprise" fight is tried.
            if (def == null) def = BossFightDefs.porId(chave + "_reprise");
            if (def != null) {
                // Phases and their entities are walked in order, and the first one with an entity
                // is used.
                for (var f : def.fases)
                    for (String e : f.entidades()) {
                        if (MissoesRetratos.corpo(e) != null) return e;
                    }
            }
        } catch (RuntimeException | LinkageError ignorar) {
        }
        return "";
    }

    /** Retângulo do quadro em coordenadas de tela, já com a matriz de pose aplicada. */
    private static int[] naJanela(GuiGraphics g, int x1, int y1, int x2, int y2) {
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        var a = new Vector4f(x1, y1, 0, 1).mul(m);
        var b = new Vector4f(x2, y2, 0, 1).mul(m);
        // Floor of the min and ceil of the max keep the rectangle ordered and covering partial
        // pixels, even if the matrix flips an axis.
        return new int[] {(int) Math.floor(Math.min(a.x, b.x)), (int) Math.floor(Math.min(a.y, b.y)),
                (int) Math.ceil(Math.max(a.x, b.x)), (int) Math.ceil(Math.max(a.y, b.y))};
    }

    static {
        NPC.put("whis", new String[] {WHIS, WHIS2});
        NPC.put("bills", new String[] {BILLS, BILLS2});
        NPC.put("beerus", new String[] {BILLS, BILLS2});
        NPC.put("sorbet", new String[] {"dragonminez:saga_sorbet", "dragonminez:saga_friezasoldier02"});
        NPC.put("tagoma", new String[] {"dragonminez:saga_tagoma"});
        NPC.put("shisami", new String[] {"dragonminez:saga_shisami"});
        NPC.put("ginyu", new String[] {"dragonminez:saga_ginyu_tagoma", "dragonminez:saga_ginyu"});
        NPC.put("goku", new String[] {"dragonminez:saga_goku_end_base", "dragonminez:master_goku"});
        NPC.put("freeza", new String[] {"dragonminez:saga_frieza_treinado", "dragonminez:saga_frieza_base"});
        NPC.put("frieza", new String[] {"dragonminez:saga_frieza_treinado", "dragonminez:saga_frieza_base"});
        NPC.put("goten", new String[] {"dragonminez:saga_goten"});
        // This maps to the key "npc:krillin", which is not a namespaced id.
        NPC.put("kuririn", new String[] {"npc:krillin"});
        NPC.put("mestre_kame", new String[] {"dragonminez:master_roshi"});
        NPC.put("roshi", new String[] {"dragonminez:master_roshi"});

        // Keys are names without "npc:"; both spellings are listed so that either one resolves.
        RETRATO.put("goku", "soul_goku");
        RETRATO.put("freeza", "soul_freeza_f");
        RETRATO.put("frieza", "soul_freeza_f");

        RETRATO.put("krillin", "soul_kuririn");
        RETRATO.put("kuririn", "soul_kuririn");
        RETRATO.put("piccolo", "soul_piccolo_jr");
        RETRATO.put("gohan", "soul_gohan_ssj2");
        RETRATO.put("vegeta", "soul_vegeta_c");
        RETRATO.put("trunks", "soul_trunks");
        RETRATO.put("tien", "soul_tenshinhan");
        RETRATO.put("yamcha", "soul_yamcha");
        RETRATO.put("roshi", "soul_mestre_kame");
        RETRATO.put("mestre_kame", "soul_mestre_kame");
        RETRATO.put("bulma", "soul_bulma_c");
    }
}
