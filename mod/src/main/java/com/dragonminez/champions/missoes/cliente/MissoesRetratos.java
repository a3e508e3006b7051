package com.dragonminez.champions.missoes.cliente;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.ClientOnlyEntityIds;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.render.PortraitRenderContext;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;

/** Cliente: transforma a ID de retrato da missao num corpo renderizavel e
 *  desenha bustos, corpos inteiros e emblemas. */
@OnlyIn(Dist.CLIENT)
public final class MissoesRetratos {

    private MissoesRetratos() {}

    /** NPCs de missao que podem virar corpo renderizavel. Os demais caem no emblema. */
    private static final Set<String> NPCS_COM_ARTE = Set.of(
            "bulma", "krillin", "yamcha", "tien", "chiaotzu", "piccolo", "gohan",
            "vegeta", "trunks", "videl", "shin", "namek_elder");

    /** Apelidos: IDs de retrato que usam o corpo de outra entidade ja cadastrada. */
    private static final Map<String, String> APELIDOS = Map.of(
            "npc:velho_kaioshin","dragonminez:master_oldkai",
            "npc:homem_invisivel","dragonminez:saga_invisible_man");

    /** IDs cujo retrato vem de uma TEXTURA estatica quando nao ha corpo vivo. */
    private static final Map<String, ResourceLocation> ESTATICOS = Map.of(
            "npc:pilaf", new ResourceLocation("dragonminez",
                    "textures/gui/quest/retrato_penetra_pilaf.png"),
            "npc:pilaf_adulto",
            new ResourceLocation("dragonminez",
                    "textures/item/champions/soul_pilaf_jr.png"),
            "npc:mai", new ResourceLocation("dragonminez",
                    "textures/gui/quest/retrato_penetra_mai.png"),
            "npc:shu", new ResourceLocation("dragonminez",
                    "textures/gui/quest/retrato_penetra_shu.png"),
            "npc:penetra_1", new ResourceLocation("dragonminez",
                    "textures/gui/quest/retrato_penetra_pilaf.png"),
            "npc:penetra_2", new ResourceLocation("dragonminez",
                    "textures/gui/quest/retrato_penetra_mai.png"),
            "npc:penetra_3", new ResourceLocation("dragonminez",
                    "textures/gui/quest/retrato_penetra_shu.png"),
            "npc:mr_satan", new ResourceLocation("dragonminez",
                    "textures/item/champions/soul_mr_satan.png"),
            "npc:tapion", new ResourceLocation("dragonminez",
                    "textures/item/champions/icon_expansion_tapion.png")
    );

    /**
     * Override de identidade visual.
     * entityId → { alturaModelo, alturaDosOlhos }, em blocos, do personagem completo.
     * Sem entrada ⇒ valem os valores do BBOX.
     */
    private static final Map<String, float[]> VISUAL = Map.of(
            "dragonminez:master_whis",          new float[]{2.60f, 2.30f},
            "dragonminez:saga_whis",            new float[]{2.60f, 2.30f},
            "dragonminez:master_beerus",        new float[]{2.40f, 1.98f},
            "dragonminez:saga_beerus",          new float[]{2.40f, 1.98f},
            "dragonminez:saga_beerus_irritado", new float[]{2.40f, 1.98f},
            "dragonminez:saga_beerus_serio",    new float[]{2.40f, 1.98f});

    /** Entrada de {@link #VISUAL} pra entidade (ou null ⇒ cai no BBOX cru). */
    private static float[] visual(LivingEntity e) {
        if (e == null) {
            return null;
        }
        ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        return rl == null ? null : VISUAL.get(rl.toString());
    }

    /** Escala com que o renderer desta entidade desenha o modelo, ou 1 quando nao ha. */
    private static float escalaDesenho(LivingEntity e) {
        try {
            if (e instanceof DBSagasEntity d) {
                // The 0.1 floor keeps a zero or negative scale from collapsing the VISUAL heights
                // to nothing. Any failure falls back to 1.
                return Math.max(0.1f, d.m_6134_());
            }
            if (e instanceof MastersEntity m) {
                return Math.max(0.1f, m.m_6134_());
            }
            return 1f;
        } catch (RuntimeException | LinkageError droppedScaleMetadata) {
            return 1f;
        }
    }

    /** Altura pro retrato de busto: a do modelo, no minimo 1 bloco. */
    public static float alturaRetrato(LivingEntity e) {
        // The 1-block floor keeps small bodies from being blown up by the lado / altura division
        // in busto.
        return e == null ? 1f : Math.max(1f, alturaModelo(e));
    }

    /** Altura do modelo, em blocos: o BBOX ou o override {@link #VISUAL} escalado, o maior. */
    public static float alturaModelo(LivingEntity e) {
        if (e == null) return 1f;
        float[] v = visual(e);
        // The override wins only when it is taller: with a raw height of 1.9 and a scale of 1,
        // Whis gives max(1.9, 2.60) = 2.60; at scale 0.5 the override drops to 1.30 and the raw
        // 1.9 is kept.
        return v == null ? e.m_20206_() : Math.max(e.m_20206_(), v[0] * escalaDesenho(e));
    }

    /** Altura dos olhos, em blocos: o override {@link #VISUAL} quando ha, senao a da entidade. */
    public static float olhosRetrato(LivingEntity e) {
        if (e == null) return 1f;
        float[] v = visual(e);
        return v == null ? e.m_20192_() : v[1] * escalaDesenho(e);
    }

    /** Corpos reusados, nao adicionados ao mundo. Chave = ID pedida (antes do apelido). */
    private static final Map<String, LivingEntity> CORPOS = new HashMap<>();

    /** IDs que nao viraram corpo: nao se tenta criar de novo a cada frame. */
    private static final Set<String> FALHOS = new HashSet<>();
    private static Level nivel;

    /**
     * Corpo renderizavel do retrato pela ID, ou null se nao ha (narrador, ID
     * vazia, NPC fora do conjunto, falha na criacao). Reusado por ID e NAO
     * adicionado ao mundo.
     */
    public static LivingEntity corpo(String id) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || id == null || id.isBlank() || "narrador".equals(id)) {
            return null;
        }
        // Cached bodies were created against the old level, so both caches are dropped together
        // whenever the level instance changes.
        if (nivel != mc.f_91073_) { // troca de level/dimensao: descarta corpos velhos
            CORPOS.clear(); FALHOS.clear(); nivel = mc.f_91073_;
        }
        if (FALHOS.contains(id)) {
            return null;
        }
        LivingEntity c = CORPOS.get(id);
        if (c != null) {
            return c;
        }

        // The caches are keyed by the requested ID, so an alias and its target each get their own
        // body and their own failure entry.
        String chave = id;
        id = APELIDOS.getOrDefault(id, id);
        try {
            Entity e;
            if (id.startsWith("npc:")) {
                String npc = id.substring(4);
                if (!NPCS_COM_ARTE.contains(npc)) {
                    // A known-empty result is recorded too, so the set lookup and the NPC check
                    // are not repeated on every frame.
                    FALHOS.add(chave);
                    return null;
                }
                QuestNPCEntity q =
                        MainEntities.QUEST_NPC.get().m_20615_(mc.f_91073_);
                if (q != null) {
                    q.setNpcId(npc);
                }
                e = q;
            } else {
                ResourceLocation rl = ResourceLocation.m_135820_(id);
                EntityType<?> tipo = (rl != null && ForgeRegistries.ENTITY_TYPES.containsKey(rl))
                        ? ForgeRegistries.ENTITY_TYPES.getValue(rl) : null;
                e = (tipo == null) ? null : tipo.m_20615_(mc.f_91073_);
            }
            if (e instanceof LivingEntity vivo) {
                ClientOnlyEntityIds.assign(vivo);
                vivo.m_20242_(true);
                CORPOS.put(chave, vivo);
                return vivo;
            }
            // A null from the factory or a non-living entity is also recorded as failed.
            FALHOS.add(chave);
            return null;
        } catch (RuntimeException | LinkageError falha) {
            // avisa uma vez e nao tenta de novo a cada frame
            FALHOS.add(chave);
            // This runs at most once per requested ID, because the key is already in FALHOS. The
            // message shows the ID after the alias was applied.
            LogUtil.warn(Env.CLIENT, "Missoes: retrato {} indisponivel ({})", id, falha.toString());
            return null;
        }
    }

    /**
     * Nome exibido do falante. Formas:
     *  - "npc:..." ou "narrador"     → chave de traducao "missoes.npc.*";
     *  - "...|sufixo"                → chave de traducao "missoes.npc." + sufixo;
     *  - ID de entidade              → nome do tipo de entidade (ou o texto cru).
     */
    public static Component nome(String falante, String corpo) {
        if (falante == null) return Component.m_237119_();
        int barra = falante.indexOf('|');
        // barra > 0 ignores a '|' at position 0, and such a string falls through to the other
        // forms. For example, "x|goku" gives the key "missoes.npc.goku".
        if (barra > 0) return Component.m_237115_("missoes.npc." + falante.substring(barra + 1));
        if (falante.startsWith("npc:") || "narrador".equals(falante)) {
            // "narrador" has no "npc:" prefix, so it is mapped explicitly. Otherwise the
            // four-character prefix is removed.
            String chave = "missoes.npc." + ("narrador".equals(falante) ? "narrador" : falante.substring(4));
            return Component.m_237115_(chave);
        }
        ResourceLocation rl = ResourceLocation.m_135820_(falante);
        EntityType<?> tipo = (rl != null && ForgeRegistries.ENTITY_TYPES.containsKey(rl))
                ? ForgeRegistries.ENTITY_TYPES.getValue(rl) : null;
        return (tipo == null) ? Component.m_237113_(falante) : tipo.m_20676_();
    }

    /** Busto com rumo padrao (200). */
    public static void busto(GuiGraphics g, Font font, LivingEntity vivo, Component nome,
                             int x, int y, int lado, int cor, float alfa) {
        busto(g, font, vivo, nome, x, y, lado, cor, alfa, 200f);
    }

    /**
     * Corpo como retrato: moldura na cor + corpo parado virado para {@code rumo}
     * + escurecido por {@code alfa}. Com janela de rosto em {@link EnquadraRosto}
     * o enquadramento vem dela; senao, do BBOX. Null ⇒ emblema.
     */
    public static void busto(GuiGraphics g, Font font, LivingEntity vivo, Component nome,
                             int x, int y, int lado, int cor, float alfa, float rumo) {
        ChampionsMenuTheme.plate(g, x - 1, y - 1, lado + 2, lado + 2, 4, ChampionsMenuTheme.alpha(cor, 0.55F * alfa));
        ChampionsMenuTheme.plate(g, x, y, lado, lado, 4, ChampionsMenuTheme.alpha(0x161D26, alfa));
        if (vivo == null) {
            emblema(g, x, y, lado, cor, alfa);
            return;
        }
        ResourceLocation tipo = ForgeRegistries.ENTITY_TYPES.getKey(vivo.m_6095_());
        double[] janela = EnquadraRosto.janela(tipo == null ? null : tipo.toString());
        if (janela != null) {
            float[] c = EnquadraRosto.conta(janela, lado, escalaDesenho(vivo));
            desenhar(g, vivo, x, y, lado, lado, x + lado / 2, y + Math.round(c[1]),
                     Math.max(4, Math.round(c[0])), rumo, 0.06F, null);
        } else {
            float altura = alturaRetrato(vivo);
            // The factor 1.36 makes the body taller than the frame, so the feet land below it and
            // the scissor leaves only the upper part. With lado 48 and altura 2.0: escala =
            // round(32.64) = 33 and pesY = y + 4 + 66 = y + 70, which is 22 px under the bottom
            // edge.
            int escala = Math.max(4, Math.round(lado * 1.36f / altura));
            int pesX = x + lado / 2;
            int pesY = y + Math.round(lado * 0.08f) + Math.round(altura * escala);
            desenhar(g, vivo, x, y, lado, lado, pesX, pesY, escala, rumo, 0.10F, null);
        }
        escurecer(g, x, y, lado, alfa);
    }

    /**
     * Decisao unica para todo retrato: corpo vivo → busto; senao arte estatica
     * ({@link #ESTATICOS}); senao emblema com moldura.
     */
    public static void retrato(GuiGraphics g, Font font, String corpoId, Component nome,
                               int x, int y, int lado, int cor, float alfa, float rumo) {
        if (corpoId == null || "narrador".equals(corpoId)) {
            emblemaComMoldura(g, x, y, lado, cor, alfa);
            return;
        }
        // The body is tried before the static art, so ESTATICOS is only reached for IDs that
        // produced no body. For example, "npc:pilaf" is not in NPCS_COM_ARTE.
        LivingEntity vivo = corpo(corpoId);
        if (vivo != null) {
            busto(g, font, vivo, nome, x, y, lado, cor, alfa, rumo);
            return;
        }
        ResourceLocation tex = ESTATICOS.get(corpoId);
        if (tex != null) {
            estatico(g, tex, x, y, lado, cor, alfa);
        } else {
            emblemaComMoldura(g, x, y, lado, cor, alfa);
        }
    }

    /** Se a ID tem retrato: narrador, arte estatica ou corpo renderizavel. */
    public static boolean temRetrato(String corpoId) {
        // This has a side effect: through corpo it may create and cache a body, or mark the ID as
        // failed.
        return corpoId != null
                && ("narrador".equals(corpoId)
                    || ESTATICOS.containsKey(corpoId)
                    || corpo(corpoId) != null);
    }

    /** Arte estatica: recorte 54x54 a partir de (5,5) de uma textura 64x64, esticado ao lado. */
    private static void estatico(GuiGraphics g, ResourceLocation textura,
                                 int x, int y, int lado, int cor, float alfa) {
        ChampionsMenuTheme.plate(g, x - 1, y - 1, lado + 2, lado + 2, 4, ChampionsMenuTheme.alpha(cor, 0.55F * alfa));
        ChampionsMenuTheme.plate(g, x, y, lado, lado, 4, ChampionsMenuTheme.alpha(0x161D26, alfa));
        RenderSystem.enableBlend();
        g.m_280246_(1f, 1f, 1f, alfa);
        // The source is the 54x54 region starting at (5,5) in a 64x64 texture, stretched into the
        // frame minus a 1 px border.
        g.m_280411_(textura, x + 1, y + 1, lado - 2, lado - 2,
                5f, 5f, 54, 54, 64, 64);
        g.m_280246_(1f, 1f, 1f, 1f);
    }

    /** Emblema com moldura (fallback para quem nao tem retrato). */
    private static void emblemaComMoldura(GuiGraphics g, int x, int y, int lado, int cor, float alfa) {
        ChampionsMenuTheme.plate(g, x - 1, y - 1, lado + 2, lado + 2, 4, ChampionsMenuTheme.alpha(cor, 0.55F * alfa));
        ChampionsMenuTheme.plate(g, x, y, lado, lado, 4, ChampionsMenuTheme.alpha(0x161D26, alfa));
        emblema(g, x, y, lado, cor, alfa);
    }

    /** Emblema: disco com quatro estrelas + tarja na cor no rodape. */
    private static void emblema(GuiGraphics g, int x, int y, int lado, int cor, float alfa) {
        float cx = x + lado / 2f, cy = y + lado / 2f;
        float r = lado * 0.30f;
        int borda = FightScreen.argb(alfa, 0xD9631A);
        int meio = FightScreen.argb(alfa, 0xFFB43A);
        for (int i = 0; i < 20; i++) {
            double a0 = Math.PI * 2 * i / 20;
            double a1 = Math.PI * 2 * (i + 1) / 20;
            // Each quad repeats the centre as its first and last vertex, so it draws a triangle
            // slice. Twenty slices make the disc, with a gradient from the centre colour to the
            // edge colour.
            FightScreen.quad(g, cx, cy, meio,
                    cx + (float) Math.cos(a0) * r, cy + (float) Math.sin(a0) * r, borda,
                    cx + (float) Math.cos(a1) * r, cy + (float) Math.sin(a1) * r, borda,
                    cx, cy, meio);
        }
        int estrela = FightScreen.argb(alfa, 0xD21E1E);
        for (int i = 0; i < 4; i++) {
            float sx = cx + ((i % 2 == 0) ? -1 : 1) * r * 0.32f;
            float sy = cy + ((i < 2) ? -1 : 1) * r * 0.30f;
            float e = Math.max(1f, r * 0.13f);
            // This is a diamond with half-diagonal e, and at least 1 px. The four stars sit at the
            // corners of a small square around the centre.
            FightScreen.quad(g, sx, sy - e, estrela, sx + e, sy, estrela,
                    sx, sy + e, estrela, sx - e, sy, estrela);
        }
        // tarja na cor no rodape
        g.m_280262_();
        g.m_280509_(x + 3, y + lado - 4, x + lado - 3, y + lado - 3,
                ChampionsMenuTheme.alpha(cor, 0.60f * alfa));
    }

    /** Velo escuro por cima do retrato, mais forte quanto menor o alfa. */
    private static void escurecer(GuiGraphics g, int x, int y, int lado, float alfa) {
        if (alfa >= 0.99F) {
            return;
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 420);
        // The veil opacity is 1 - alfa: at alfa 0.4 the veil is at 0.6. At 0.99 or above, nothing
        // is drawn.
        g.m_280509_(x, y, x + lado, y + lado, ChampionsMenuTheme.alpha(0x161D26, 1.0F - alfa));
        g.m_280168_().m_85849_();
    }

    /** Corpo inteiro, de frente, com os pes perto da base do retangulo. */
    public static void inteiro(GuiGraphics g, LivingEntity vivo, int x, int y, int w, int h, float yaw) {
        if (vivo == null) return;
        // The height and width floors, 1 and 0.6, stop thin or short entities from producing huge
        // scales.
        float altura = Math.max(1f, vivo.m_20206_());
        float largura = Math.max(0.6f, vivo.m_20205_());
        // With h 100, w 60, height 2 and width 0.6: min(39, 55) = 39. Never below 6, so tiny boxes
        // still show a visible body.
        int escala = Math.max(6, Math.round(Math.min(h * 0.78f / altura,
                w * 0.55f / largura)));
        int pesX = x + w / 2, pesY = y + Math.round(h * 0.90f);
        desenhar(g, vivo, x, y, w, h, pesX, pesY, escala, yaw, 0F, null);
    }

    /** Como {@link #inteiro}, mas dimensionado pela altura do modelo
     *  ({@link #alturaModelo}) para caber inteiro na caixa. */
    public static void contido(GuiGraphics g, LivingEntity vivo, int x, int y, int w, int h, float yaw) {
        if (vivo == null) return;
        // Unlike inteiro, this uses alturaModelo, so a VISUAL override taller than the raw height
        // shrinks the body to fit the box.
        float altura = Math.max(1f, alturaModelo(vivo));
        float largura = Math.max(0.6f, vivo.m_20205_());
        // limitado pela altura e pela largura
        int escala = Math.max(4, Math.round(Math.min(h * 0.86f / altura,
                w * 0.62f / largura)));
        int pesX = x + w / 2, pesY = y + Math.round(h * 0.94f);
        desenhar(g, vivo, x, y, w, h, pesX, pesY, escala, yaw, 0F, null);
    }

    /** Corpo inteiro recortado em {@code recorte[x0,y0,x1,y1]} (coordenadas de scissor). */
    public static void inteiro(GuiGraphics g, LivingEntity vivo, int x, int y, int w, int h,
                               float yaw, int[] recorte) {
        if (vivo == null) return;
        float altura = Math.max(1f, vivo.m_20206_());
        float largura = Math.max(0.6f, vivo.m_20205_());
        // This uses a smaller height share than the other inteiro (0.66 against 0.78), with the
        // feet at 93% of the height.
        int escala = Math.max(6, Math.round(Math.min(h * 0.66f / altura, w * 0.55f / largura)));
        int pesX = x + w / 2, pesY = y + Math.round(h * 0.93f);
        desenhar(g, vivo, x, y, w, h, pesX, pesY, escala, yaw, 0F, recorte);
    }

    /** Renderiza o corpo virado para {@code rumo} em (x,y,w,h) com os pes em (pesX,pesY).
     *  {@code inclinar} (rad, eixo X) inclina pose e camera. {@code recorte} null ⇒
     *  recorta no retangulo transformado pela pose atual. A orientacao do corpo e
     *  restaurada no fim. */
    private static void desenhar(GuiGraphics g, LivingEntity vivo, int x, int y, int w, int h,
                                 int pesX, int pesY, int escala, float rumo, float inclinar,
                                 int[] recorte) {
        // All orientation fields are saved here and written back in finally, so the cached body is
        // never left facing rumo or tilted, even when rendering throws.
        final float cY = vivo.f_20883_,  cYo = vivo.f_20884_;   // corpo
        final float hY = vivo.m_146908_(), hYo = vivo.f_19859_; // yaw
        final float hP = vivo.m_146909_(), hPo = vivo.f_19860_; // pitch
        final float bH = vivo.f_20885_,   bHo = vivo.f_20886_;  // cabeca
        // corpo fora do mundo nao recebe tick: anima pelo relogio
        if (vivo.m_19879_() < 0) {
            // This gives 20 steps per second of wall clock. The modulo keeps the value well inside
            // int range before the cast; it wraps after 1,000,000 steps, about 13.9 hours.
            vivo.f_19797_ = (int) (System.currentTimeMillis() / 50L % 1_000_000L);
        }
        g.m_280262_();
        if (recorte != null) {
            g.m_280588_(recorte[0], recorte[1], recorte[2], recorte[3]);
        } else {
            recortarNaPose(g, x, y, x + w, y + h);
        }
        try {
            vivo.f_20884_ = rumo;
            vivo.f_20883_ = rumo;
            vivo.m_146922_(rumo);
            vivo.f_19859_ = rumo;
            vivo.m_146926_(0.0F);
            vivo.f_19860_ = 0.0F;
            vivo.f_20886_ = rumo;
            vivo.f_20885_ = rumo;
            // The main rotation is a half turn about Z followed by the tilt. The camera gets only
            // the tilt.
            Quaternionf principal = new Quaternionf().rotateZ(3.1415927F).rotateX(inclinar);
            Quaternionf camera = new Quaternionf().rotateX(inclinar);
            g.m_280168_().m_85836_();
            try {
                // The body is drawn at z 150. The veil in escurecer sits at 420, so it covers the
                // body.
                g.m_280168_().m_252880_(0, 0, 150);
                PortraitRenderContext.runBust(() -> InventoryScreen.m_280432_(g, pesX, pesY, escala, principal, camera, vivo));
            } finally {
                g.m_280168_().m_85849_();
            }
        } catch (RuntimeException | LinkageError falha) {
            // retrato nunca derruba o frame
            LogUtils.getLogger().debug("[DMZ missoes] retrato: {}", falha.toString());
        } finally {
            vivo.f_20883_ = cY;
            vivo.f_20884_ = cYo;
            vivo.m_146922_(hY);
            vivo.f_19859_ = hYo;
            vivo.m_146926_(hP);
            vivo.f_19860_ = hPo;
            vivo.f_20885_ = bH;
            vivo.f_20886_ = bHo;
            g.m_280262_();
            g.m_280618_(); // desliga o scissor
            g.m_280246_(1f, 1f, 1f, 1f);
        }
    }

    /** Aplica scissor no retangulo (x0,y0)-(x1,y1) transformado pela pose atual. */
    public static void recortarNaPose(GuiGraphics g, int x0, int y0, int x1, int y1) {
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        Vector4f av = new Vector4f(x0,y0, 0, 1).mul(m);
        Vector4f bv = new Vector4f(x1,y1,0,1).mul(m);
        // The corners are floored and ceiled outward, so a fractional transform never clips the
        // edge pixels. The last two values are the far corner, not a width and height.
        int sx0 = (int)Math.floor(Math.min(av.x, bv.x));
        int sy0 = (int) Math.floor(Math.min(av.y, bv.y));
        int sw = (int) Math.ceil(Math.max(av.x, bv.x));
        int sh = (int)Math.ceil(Math.max(av.y, bv.y));
        g.m_280588_(sx0, sy0, sw, sh);
    }

    /** Monograma (1ª letra do nome) + tarja na cor. */
    public static void monograma(GuiGraphics g, Font font, Component nome, int x, int y, int lado,
                                 int cor, float alfa) {
        String s = (nome == null) ? "" : nome.getString().strip();
        String letra = s.isEmpty() ? "·"
                : s.substring(0, s.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
        g.m_280509_(x + 3, y + lado - 4, x + lado - 3, y + lado - 3,
                ChampionsMenuTheme.alpha(cor, 0.60f * alfa));
        Component c = Component.m_237113_(letra).m_130948_(
                FightScreen.style());
        FightScreen.label(g, c, x + lado / 2f, y + lado / 2f, Math.max(1.5f, lado / 18f),
                cor, 0x0A0F16, alfa);
    }
}
