package com.dragonminez.champions.linhagem.client.hud;

import com.dragonminez.champions.client.ChampionsCardStage;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.linhagem.client.LinhagemClient;
import com.dragonminez.champions.linhagem.client.LinhagemClienteConfig;
import com.dragonminez.champions.linhagem.client.LinhagemRacas;
import com.dragonminez.client.events.ChampionsPlayerBarsEvent;
import com.dragonminez.client.gui.hud.TabListGate;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * The world-space half of the mark HUD: the rows of marks hovering over a marked target's head,
 * drawn as a camera-facing billboard in the {@code AFTER_ENTITIES} stage. Icons come from the race
 * atlases, counts use the font, and diamonds, plates and meters are plain quads.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class LinhagemMarcasMundo {

    /** World units per texel. */
    private static final float UNIDADE = 0.022F;
    /** Clearance above the bounding box. */
    private static final float ACIMA = 0.32F;
    /** Icon size in texels; everything else is measured against it. */
    private static final int ICONE = 12;
    /** Size of one diamond in texels. */
    private static final int LOSANGO = 7;
    /** Pitch of consecutive diamonds. */
    private static final int PASSO = LOSANGO + 1;
    /** Gap between marks in one row. */
    private static final int VAO = 6;
    /** Gap between stacked lines (px). */
    private static final int ENTRE_LINHAS = 3;
    /** Marks per line before the row wraps. */
    public static final int POR_LINHA = 4;
    /** Size of the scan plate. */
    private static final int SCAN_W = 38;
    private static final int SCAN_H = 14;
    /** Meter length in texels. */
    private static final int BARRA = 18;
    /** Depth offsets of the plate, the meter tracks and the front quads. */
    private static final float Z_PLACA = 0.02F, Z_BARRA = 0.01F, Z_FRENTE = 0.00F;

    private LinhagemMarcasMundo() {
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Only the after-entities stage draws; marks are billboards that sit among entities in the
        // world.
        if (!ChampionsCardStage.is(event, RenderLevelStageEvent.Stage.AFTER_ENTITIES)) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) {
            return;
        }
        if (!LinhagemClienteConfig.marcas()) {
            return;
        }
        // A failure in either hide check is ignored and drawing goes on; only the scene check
        // below stops drawing when it fails.
        try {
            if (TabListGate.hidesHud() || ChampionsCinematicClientState.isLocalHudHidden()) {
                return;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        LinhagemMarcas marcas = LinhagemClient.marcas();
        long agora = FightClock.tick();
        List<Integer> alvos = marcas.alvos(agora);
        // Nothing is marked, so the check below and the draw pass are skipped.
        if (alvos.isEmpty()) {
            return;
        }
        try {
            // While the fight scene owns the screen, marks over the world would belong to nothing on it.
            if (ChampionsPlayerBarsEvent.sceneOwnsScreen()) {
                return;
            }
        } catch (RuntimeException | LinkageError ignored) {
            // If the scene check fails, nothing is drawn, because it cannot be known whether the
            // fight screen owns the view.
            return;
        }
        ChampionsCardStage.run(event, RenderLevelStageEvent.Stage.AFTER_ENTITIES,
                () -> desenhar(event, marcas, alvos, agora));
    }

    private static void desenhar(RenderLevelStageEvent event, LinhagemMarcas marcas, List<Integer> alvos, long agora) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 cam = event.getCamera().m_90583_();
        float parcial = event.getPartialTick();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        PoseStack pose = event.getPoseStack();
        int eu = mc.f_91074_.m_19879_();
        float relogio = FightClock.now();
        for (int id : alvos) {
            Entity entidade = mc.f_91073_.m_6815_(id);
            // Skips ids that are gone or not living, targets hidden from the local player, and the
            // local player while the view is first person.
            if (!(entidade instanceof LivingEntity alvo) || !alvo.m_6084_() || alvo.m_20177_(mc.f_91074_)
                    || alvo == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) {
                continue;
            }
            List<LinhagemMarcas.Marca> l = marcas.doAlvo(id, agora);
            if (l.isEmpty()) {
                continue;
            }
            // Position is blended with the partial tick so the marks follow the target smoothly
            // between ticks.
            double x = Mth.m_14139_(parcial, alvo.f_19854_, alvo.m_20185_());
            double y = Mth.m_14139_(parcial, alvo.f_19855_, alvo.m_20186_()) + alvo.m_20206_() + ACIMA;
            double z = Mth.m_14139_(parcial, alvo.f_19856_, alvo.m_20189_());
            double dist = Math.sqrt(cam.m_82531_(x, y, z));
            // Beyond 64 blocks no marks are drawn, so the scale below tops out at 6.4 times
            // UNIDADE.
            if (dist > 64.0D) {
                continue;
            }
            // Grows with distance so the marks stay readable from afar.
            float escala = UNIDADE * (float) Math.max(1.0D, dist / 10.0D);

            // Push and pop are paired in try/finally, so a throw while drawing one target cannot
            // leave the shared pose stack unbalanced.
            pose.m_85836_();
            try {
                pose.m_85837_(x - cam.f_82479_, y - cam.f_82480_, z - cam.f_82481_);
                // Full billboard: the marks face the camera from any angle.
                pose.m_252781_(mc.m_91290_().m_253208_());
                // Negative X and Y make texel coordinates run right and down as on screen, the way
                // the font draws, so negative Y offsets go up.
                pose.m_85841_(-escala, -escala, escala);
                pilha(pose.m_85850_().m_252922_(), buffers, mc.f_91062_,
                        LinhagemMarcas.linhas(l, eu, POR_LINHA), relogio);
            } finally {
                pose.m_85849_();
            }
        }
        // Every quad and glyph queued for all targets is flushed once, after the loop.
        buffers.m_109911_();
    }

    /** Writes the rows above the target: the first line sits nearest the head, each next one above it. */
    private static void pilha(Matrix4f matriz, MultiBufferSource buffers, Font font, List<List<LinhagemMarcas.Marca>> linhas,
                                float relogio) {
        float base = 0.0F;
        for (List<LinhagemMarcas.Marca> linha : linhas) {
            // Starts at minus one gap so the sum is n widths plus n-1 gaps. Widths 12 and 52 give
            // -6 + 18 + 58 = 70, so x starts at -35.
            int total = -VAO;
            int alto = 0;
            int[] larguras = new int[linha.size()];
            for (int i = 0; i < linha.size(); i++) {
                larguras[i] = largura(font, linha.get(i));
                total += larguras[i] + VAO;
                alto = Math.max(alto, altura(font, linha.get(i)));
            }
            float x = -total / 2.0F;
            for (int i = 0; i < linha.size(); i++) {
                LinhagemMarcas.Marca marcaAtual = linha.get(i);
                if (LinhagemVarredura.eh(marcaAtual)) {
                    // Scan marks have their own layout: icon plus a plate of meters, drawn from the left edge.
                    varredura(matriz, buffers, marcaAtual, x, base, relogio);
                } else {
                    // Regular marks are drawn from their centre, while scan marks are drawn from
                    // their left edge.
                    marca(matriz, buffers, font, marcaAtual, x + larguras[i] / 2.0F, base);
                }
                x += larguras[i] + VAO;
            }
            // Y runs downward, so lowering base moves the next line up, above the tallest mark of
            // this one.
            base -= alto + ENTRE_LINHAS;
        }
    }

    /** Width of one mark in texels: the widest of its icon, diamond row and count. */
    private static int largura(Font font, LinhagemMarcas.Marca marcaAtual) {
        if (LinhagemVarredura.eh(marcaAtual)) {
            // Icon, a 2px gap and the scan plate.
            return ICONE + 2 + SCAN_W;
        }
        int w = ICONE;
        if (losangos(marcaAtual)) {
            // One pitch per diamond minus the trailing gap; max 5 gives 8 * 5 - 1 = 39.
            w = Math.max(w, PASSO * marcaAtual.max() - 1);
        }
        String cont = contagem(marcaAtual);
        if (cont != null) {
            w = Math.max(w, font.m_92852_(texto(cont)));
        }
        return w;
    }

    /** Height of one mark (texels). */
    private static int altura(Font font, LinhagemMarcas.Marca marcaAtual) {
        if (LinhagemVarredura.eh(marcaAtual)) {
            return Math.max(ICONE, SCAN_H);
        }
        int h = ICONE;
        if (contagem(marcaAtual) != null) {
            h += font.f_92714_ + 1;
        }
        if (losangos(marcaAtual)) {
            // Seven rows of diamond, a 2-texel gap and 2 more for the raised middle pair, matching
            // the offsets in marca.
            h += LOSANGO + 4;
        }
        return h;
    }

    /** The row of diamonds appears only for a maximum of 2..8. */
    private static boolean losangos(LinhagemMarcas.Marca marcaAtual) {
        // The widest row is 8 diamonds, 8 * 8 - 1 = 63 texels.
        return marcaAtual.max() >= 2 && marcaAtual.max() <= 8;
    }

    /** The caption's number, or null when there is nothing to count. */
    private static String contagem(LinhagemMarcas.Marca marcaAtual) {
        // A negative count is shown as 0.
        int c = Math.max(0, marcaAtual.contagem());
        if (marcaAtual.max() >= 2) {
            // With a maximum, the caption is "count/max", each part capped at 99, e.g. "3/5".
            return Math.min(c, 99) + "/" + Math.min(marcaAtual.max(), 99);
        }
        // Without a maximum, only counts above 1 get a caption, such as "×4". For 0 or 1 there is
        // none.
        return c > 1 ? "×" + Math.min(c, 99) : null;
    }

    private static Component texto(String s) {
        return Component.m_237113_(s).m_130948_(FightScreen.style());
    }

    /** One mark: pixel-art icon, optional count caption, optional diamond row. */
    private static void marca(Matrix4f matriz, MultiBufferSource buffers, Font font, LinhagemMarcas.Marca marcaAtual,
                              float cx, float base) {
        int corRaca = LinhagemRacas.cor(marcaAtual.raca());
        // Text uses the race colour lifted toward white.
        int claro = LinhagemSelo.clarear(corRaca, 0.30F);
        // The icon's bottom sits on base. The caption stacks above it, and the diamonds above the
        // caption.
        float y = base - ICONE;

        icone(matriz, buffers, marcaAtual, cx - ICONE / 2.0F, y);

        String cont = contagem(marcaAtual);
        if (cont != null) {
            Component txt = texto(cont);
            y -= font.f_92714_ + 1;
            font.m_272077_(txt, cx - font.m_92852_(txt) / 2.0F, y, claro, false, matriz, buffers,
                    Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
        }

        if (losangos(marcaAtual)) {
            VertexConsumer vc = buffers.m_6299_(RenderType.m_269058_());
            // Left edge of a diamond row centred on cx. For max 4 the row is 31 wide, starting at
            // cx - 15.5.
            float lx0 = cx - (PASSO * marcaAtual.max() - 1) / 2.0F;
            for (int q = 0; q < marcaAtual.max(); q++) {
                // With four or more, the middle pair sits two pixels higher.
                boolean meio = marcaAtual.max() >= 4 && (q == marcaAtual.max() / 2 - 1 || q == marcaAtual.max() / 2);
                // Compares with the raw count, so a count above max lights every diamond, and a
                // count of zero or less lights none.
                boolean aceso = q < marcaAtual.contagem();
                float ly = y - LOSANGO - 2 - (meio ? 2 : 0);
                // Lit diamonds are nearly opaque, unlit ones faint; lit ones also get a light centre stroke.
                losango(vc, matriz, lx0 + q * PASSO, ly,
                        aceso ? 0xF2000000 | (corRaca & 0x00FFFFFF) : 0x59000000 | (corRaca & 0x00FFFFFF));
                if (aceso) {
                    // A 1x3 stroke in the diamond's middle column, rows 2 to 4.
                    ret(vc, matriz, lx0 + q * PASSO + 3.0F, ly + 2.0F, 1.0F, 3.0F, Z_FRENTE, 0xFF000000 | claro);
                }
            }
        }
    }

    /** Draws this mark's 12x12 icon from its race's atlas. */
    private static void icone(Matrix4f matriz, MultiBufferSource buffers, LinhagemMarcas.Marca marcaAtual,
                                float x0, float y) {
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110497_(LinhagemRacas.atlas(marcaAtual.raca())));
        // One 64px cell of the 256x320 atlas.
        float u0 = LinhagemRacas.u(marcaAtual.no()) / 256.0F;
        float v0 = LinhagemRacas.v(marcaAtual.no()) / 320.0F;
        float u1 = u0 + 0.25F;
        float v1 = v0 + 0.2F;
        float x1 = x0 + ICONE;
        tex(vc, matriz, x0, y, u0, v0);
        tex(vc, matriz, x0, y + ICONE, u0, v1);
        tex(vc, matriz, x1, y + ICONE, u1, v1);
        tex(vc, matriz, x1, y, u1, v0);
    }

    /**
     * A scan mark: the icon beside a plate with life and guard meters, their percentages, static
     * scanlines and a moving sweep line.
     */
    private static void varredura(Matrix4f matriz, MultiBufferSource buffers, LinhagemMarcas.Marca marcaAtual,
                                  float x0, float base, float relogio) {
        float yi = base - ICONE;
        // The plate's bottom sits on the line's base, like the icon's.
        float yp = yi + ICONE - SCAN_H + Z_FRENTE;

        icone(matriz, buffers, marcaAtual, x0, yi);

        VertexConsumer vc = buffers.m_6299_(RenderType.m_269058_());
        float px = x0 + ICONE + 2;
        int ver = 0xFF3B3B;
        int vida = LinhagemVarredura.vida(marcaAtual);
        int guarda = LinhagemVarredura.guarda(marcaAtual);

        placa(vc, matriz, px, yp, SCAN_W, SCAN_H, 2, 0xD80C0709);
        anel(vc, matriz, px, yp, SCAN_W, SCAN_H, 2, 0xCC000000 | ver);

        // Life and guard: solid fill over a translucent track, 18px long.
        barra(vc, matriz, px + 3, yp + 3, vida, ver);
        barra(vc, matriz, px + 3, yp + 9, guarda, 0xFF9A8A);
        // Digits start 2 texels past the 18px meter. Each 5-row glyph spans the meter's 2 rows
        // from one row above it.
        pct(vc, matriz, px + 3 + BARRA + 2, yp + 2, vida, 0xFF000000 | LinhagemSelo.clarear(ver, 0.35F));
        pct(vc, matriz, px + 3 + BARRA + 2, yp + 8, guarda, 0xFF000000 | LinhagemSelo.clarear(0xFF9A8A, 0.30F));

        // Static scanlines every other row.
        for (int r = 1; r < SCAN_H - 2; r += 2) {
            ret(vc, matriz, px + 1, yp + r, SCAN_W - 2, 0.35F, Z_FRENTE, 0x1A000000 | ver);
        }
        // The sweep line moves down the plate, unless reduced motion is on.
        if (!FightCamera.reducedMotion()) {
            // One sweep every 24 units of FightClock.now(), moving from yp + 1 down to yp + 12.
            float u = (relogio % 24.0F) / 24.0F;
            ret(vc, matriz, px + 1, yp + 1 + u * (SCAN_H - 3), SCAN_W - 2, 0.60F, Z_FRENTE, 0x59000000 | ver);
        }
    }

    /** An 18px meter: translucent track with a solid fill, or dashes when the value is unknown. */
    private static void barra(VertexConsumer vc, Matrix4f matriz, float x, float y, int pct, int rgb) {
        ret(vc, matriz, x, y, BARRA, 2, Z_BARRA, 0x40000000 | rgb);
        // A negative value is unknown: dashes instead of a fill.
        if (pct < 0) {
            // Dashes at 0, 3, ..., 15: six 1px ticks over the track.
            for (int i = 0; i < BARRA; i += 3) {
                ret(vc, matriz, x + i, y, 1, 2, Z_FRENTE, 0x8C000000 | rgb);
            }
            return;
        }
        int cheio = LinhagemVarredura.cheio(pct, BARRA);
        if (cheio > 0) {
            ret(vc, matriz, x, y, cheio, 2, Z_FRENTE, 0xF0000000 | rgb);
        }
    }

    /** Draws a number in the 3x5 pixel digits, or two dashes when it is negative. */
    private static void pct(VertexConsumer vc, Matrix4f matriz, float x, float y, int pct, int argb) {
        if (pct < 0) {
            ret(vc, matriz, x, y + 2, 3, 1, Z_FRENTE, argb);
            ret(vc, matriz, x + 4, y + 2, 3, 1, Z_FRENTE, argb);
            return;
        }
        float cursorX = x;
        for (char digito : String.valueOf(pct).toCharArray()) {
            // Only reached with a non-negative int, so every char is 0-9.
            String padrao = DIGITOS[digito - '0'];
            for (int i = 0; i < 15; i++) {
                if (padrao.charAt(i) == '1') {
                    ret(vc, matriz, cursorX + i % 3, y + i / 3, 1, 1, Z_FRENTE, argb);
                }
            }
            // Each glyph is 3 wide with a 1px gap. "100" takes 11 texels, ending at px + 34,
            // inside the 38-wide plate.
            cursorX += 4;
        }
    }

    /** 3x5 pixel digits 0-9, row by row. */
    private static final String[] DIGITOS = {
            "111101101101111", "010110010010111", "111001111100111", "111001111001111",
            "101101111001001", "111100111001111", "111100111101111", "111001010010010",
            "111101111101111", "111101111001111"
    };

    /** A filled plate with its top-left and bottom-right corners cut. */
    private static void placa(VertexConsumer vc, Matrix4f matriz, float x, float y, int w, int h, int cut, int argb) {
        // The body, without the cut rows at top and bottom.
        ret(vc, matriz, x, y + cut, w, h - 2 * cut, Z_PLACA, argb);
        for (int i = 0; i < cut; i++) {
            // With cut 2, the top rows start at x+2 and x+1, and the bottom rows stop 2 and 1
            // texels short of the right edge. This slants those two corners.
            ret(vc, matriz, x + (cut - i), y + i, w - (cut - i), 1, Z_PLACA, argb);
            ret(vc, matriz, x, y + h - i - 1, w - (cut - i), 1, Z_PLACA, argb);
        }
    }

    /** One-pixel outline following the plate's cut corners. */
    private static void anel(VertexConsumer vc, Matrix4f matriz, float x, float y, int w, int h, int cut, int argb) {
        // The edges stop short by cut at the clipped corners. The loop below fills the diagonal
        // between them, which is one pixel per corner for cut 2.
        ret(vc, matriz, x + cut, y, w - cut, 1, Z_BARRA, argb);
        ret(vc, matriz, x, y + h - 1, w - cut, 1, Z_BARRA, argb);
        ret(vc, matriz, x, y + cut, 1, h - cut, Z_BARRA, argb);
        ret(vc, matriz, x + w - 1, y, 1, h - cut, Z_BARRA, argb);
        for (int i = 1; i < cut; i++) {
            ret(vc, matriz, x + (cut - i), y + i, 1, 1, Z_BARRA, argb);
            ret(vc, matriz, x + w - cut + i - 1, y + h - i - 1, 1, 1, Z_BARRA, argb);
        }
    }

    /** A 7x7 diamond outline. */
    private static void losango(VertexConsumer vc, Matrix4f matriz, float x, float y, int argb) {
        int mid = 3;
        for (int r = 0; r < LOSANGO; r++) {
            // Half-width per row: 0, 1, 2, 3, 2, 1, 0. The tips are single pixels, so the second
            // pixel is skipped there.
            int extensao = mid - Math.abs(r - mid);
            ret(vc, matriz, x + mid - extensao, y + r, 1, 1, Z_BARRA, argb);
            if (extensao != 0) {
                ret(vc, matriz, x + mid + extensao, y + r, 1, 1, Z_BARRA, argb);
            }
        }
    }

    /** An untextured, full-bright quad on the mark plane. */
    private static void ret(VertexConsumer vc, Matrix4f matriz, float x, float y, float w, float h, float z, int argb) {
        // An unsigned shift keeps alphas of 0x80 and above positive, for example 0xF2 stays 242
        // and does not become negative.
        int a = (argb >>> 24);
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        vc.m_252986_(matriz, x, y, z).m_6122_(r, g, b, a).m_85969_(LightTexture.FULL_BRIGHT).m_5752_();
        vc.m_252986_(matriz, x, y + h, z).m_6122_(r, g, b, a).m_85969_(LightTexture.FULL_BRIGHT).m_5752_();
        vc.m_252986_(matriz, x + w, y + h, z).m_6122_(r, g, b, a).m_85969_(LightTexture.FULL_BRIGHT).m_5752_();
        vc.m_252986_(matriz, x + w, y, z).m_6122_(r, g, b, a).m_85969_(LightTexture.FULL_BRIGHT).m_5752_();
    }

    /** A textured vertex on the billboarded mark plane. */
    private static void tex(VertexConsumer vc, Matrix4f matriz, float x, float y, float u, float v) {
        vc.m_252986_(matriz, x, y, Z_FRENTE).m_6122_(255, 255, 255, 255).m_7421_(u, v)
                .m_85969_(LightTexture.FULL_BRIGHT).m_5752_();
    }

}
