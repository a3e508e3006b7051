package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmSugaCalc;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * Cubos texturizados com as texturas de blocos do atlas do jogo. As UVs são lidas uma vez do atlas
 * ({@link #quadro()}) e cada cubo é desenhado face a face, só as faces visíveis.
 */
final class AmBlocos {

    private AmBlocos() {
    }

    /** {textura dos lados, textura de topo e base} por bloco. */
    private static final String[][] NOMES = {
            {"stone", "stone"},                                  //  0
            {"cobblestone", "cobblestone"},                      //  1
            {"dirt", "dirt"},                                    //  2
            {"coarse_dirt", "coarse_dirt"},                      //  3
            {"stone_bricks", "stone_bricks"},                    //  4
            {"mossy_cobblestone", "mossy_cobblestone"},          //  5
            {"deepslate", "deepslate_top"},                      //  6    lados e topo diferentes
            {"oak_planks", "oak_planks"},                        //  7
            {"spruce_log", "spruce_log_top"},                    //  8
            {"pumpkin_side", "pumpkin_top"},                     //  9    abóbora sem rosto
            {"pumpkin_side", "pumpkin_top"},                     // 10    LANTERNA: abóbora com o rosto na frente
            {"white_stained_glass", "white_stained_glass"},       // 11    VIDRO
            {"cut_copper", "cut_copper"},                        // 12    LATAO
            {"amethyst_block", "amethyst_block"},                // 13    AMETISTA
            {"obsidian", "obsidian"},                            // 14    OBSIDIANA
            {"crying_obsidian", "crying_obsidian"},              // 15    CHORA
            {"magma", "magma"},                                  // 16    MAGMA
    };
    /**
     * N_PEDRA holds the same index as LANTERNA. quadro() compares against it to pick the one block
     * whose front face gets the jack_o_lantern texture.
     */
    static final int N_PEDRA = 10;
    static final int LANTERNA = 10;
    static final int VIDRO = 11;
    static final int LATAO = 12;
    static final int AMETISTA = 13;
    static final int OBSIDIANA = 14;
    static final int CHORA = 15;
    static final int MAGMA = 16;
    /** Textura da frente da lanterna. */
    private static final String ROSTO = "jack_o_lantern";

    /** {lados, topo e base} por bloco. */
    private static final ResourceLocation[][] RL = new ResourceLocation[NOMES.length][2];
    private static final ResourceLocation RL_ROSTO = new ResourceLocation("minecraft", "block/" + ROSTO);
    /** UVs por bloco: {lados, topo e base, frente}. */
    private static final float[][][] UV = new float[NOMES.length][3][4];
    private static boolean pronto;

    static {
        for (int i = 0; i < NOMES.length; i++) for (int f = 0; f < 2; f++)
            RL[i][f] = new ResourceLocation("minecraft", "block/" + NOMES[i][f]);
    }

    /**
     * This uses the same atlas that quadro() reads the UVs from, so the stored UVs match the
     * texture this layer binds.
     */
    static AmMundoLote.Camada camada(String nome, int prioridade) {
        return AmMundoLote.camada(nome, InventoryMenu.f_39692_, false, prioridade);
    }

    /**
     * Lê as UVs dos blocos no atlas de blocos.
     *
     * @return se as UVs ficaram prontas; sem atlas ou com erro, fica {@code false}.
     */
    static boolean quadro() {
        // Cleared first, so a failed reread disables lookups and cubo() instead of leaving the old
        // UVs in use.
        pronto = false;
        try {
            Function<ResourceLocation, TextureAtlasSprite> bruto =
                    Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_);
            if (bruto == null) return false;
            // A null face sprite falls back to the side texture below. A null sprite for any other
            // block fails inside uv(), and the catch leaves pronto false.
            TextureAtlasSprite face = bruto.apply(RL_ROSTO);
            for (int i = 0; i < NOMES.length; i++) {
                uv(bruto.apply(RL[i][0]), UV[i][0]);
                uv(bruto.apply(RL[i][1]), UV[i][1]);
                /* só a lanterna tem o rosto na frente; os outros repetem a textura dos lados. */
                uv(i == N_PEDRA && face != null ? face : bruto.apply(RL[i][0]), UV[i][2]);
            }
            pronto = true;
        } catch (RuntimeException | LinkageError ignora) {
            pronto = false;
        }
        return pronto;
    }

    static boolean pronto() {
        return pronto;
    }

    /** UV dos lados do bloco, ou {@code null} se não estiver pronto ou o índice for inválido. */
    static float[] uv(int bloco) {
        // Returns the stored array itself, so writing to it changes what cubo() draws.
        return pronto && bloco >= 0 && bloco < NOMES.length ? UV[bloco][0] : null;
    }

    /** UV do sprite, recolhida 2% de cada lado para não vazar os vizinhos do atlas. */
    private static void uv(TextureAtlasSprite quadro, float[] uv) {
        float u0 = quadro.m_118409_();
        float u1 = quadro.m_118410_();
        float v0 = quadro.m_118411_();
        float v1 = quadro.m_118412_();
        // Each edge is moved inward by 2% of the sprite size. With u0 = 0.5 and u1 = 0.6, the
        // stored range is 0.502 to 0.598.
        float mu = (u1 - u0) * 0.02F;
        float mv = (v1 - v0) * 0.02F;
        uv[0] = u0 + mu;
        uv[1] = v0 + mv;
        uv[2] = u1 - mu;
        uv[3] = v1 - mv;
    }

    /** Para cada eixo da face, os dois eixos que correm ao longo dela. */
    private static final int[] EIXO_A = {2, 0, 0}, EIXO_B = {1, 2, 1};

    /**
     * Um cubo girado por {@code rot} (matriz 3x3 por linhas), com meias-medidas {@code sx, sy, sz}.
     * Desenha só as faces visíveis, cada uma com a luz da face.
     */
    static void cubo(AmMundoLote.Camada camada, int bloco, float x, float y, float z,
                     double[] rot, float sx, float sy, float sz,
                     float cr, float cg, float cb, float luzFace, float alfa) {
        // Unknown block indices and near-transparent cubes (alpha up to 0.003) draw nothing.
        if (!pronto || bloco < 0 || bloco >= NOMES.length || alfa <= 0.003F) return;
        float[][] uv = UV[bloco];
        for (int eixo = 0; eixo < 3; eixo++) {
            // meio is the half-size along the face normal. hp and hq are the half-sizes along the
            // two axes that span the face; for example, the X faces span Z and Y.
            float meio = eixo == 0 ? sx : eixo == 1 ? sy : sz;
            int p = EIXO_A[eixo], q = EIXO_B[eixo];
            float hp = p == 0 ? sx : p == 1 ? sy : sz;
            float hq = q == 0 ? sx : q == 1 ? sy : sz;
            // Column p of the row-major matrix is the rotated local axis, scaled here to a
            // half-edge.
            float px = (float) rot[p] * hp, py = (float) rot[3 + p] * hp, pz = (float) rot[6 + p] * hp;
            float qx = (float) rot[q] * hq, qy = (float) rot[3 + q] * hq, qz = (float) rot[6 + q] * hq;
            for (int sinal = -1; sinal <= 1; sinal += 2) {
                // The face normal is column eixo of rot, flipped by sinal. The face centre sits
                // meio away along it.
                float fx = (float) rot[eixo] * sinal, fy = (float) rot[3 + eixo] * sinal, fz = (float) rot[6 + eixo] * sinal;
                float ccx = x + fx * meio, ccy = y + fy * meio, ccz = z + fz * meio;
                if (!AmSugaCalc.faceVisivel(fx, fy, fz, ccx, ccy, ccz)) continue;
                // luzFace acts as a floor under the directional shading.
                float luz = Math.max(luzFace, (float) AmSugaCalc.luzFace(fx, fy, fz));
                // topo e base usam a segunda textura, a frente (Z negativo) a da frente, o resto a dos lados.
                float[] u = eixo == 1 ? uv[1] : eixo == 2 && sinal < 0 ? uv[2] : uv[0];
                // Corners run -p-q, +p-q, +p+q, -p+q and map to (u0,v1), (u1,v1), (u1,v0),
                // (u0,v0).
                camada.livre(
                        ccx - px - qx, ccy - py - qy, ccz - pz - qz,
                        ccx + px - qx, ccy + py - qy, ccz + pz - qz,
                        ccx + px + qx, ccy + py + qy, ccz + pz + qz,
                        ccx - px + qx, ccy - py + qy, ccz - pz + qz,
                        u[0], u[3], u[2], u[3], u[2], u[1], u[0], u[1],
                        cr * luz, cg * luz, cb * luz, alfa);
            }
        }
    }

    /**
     * Tom da luz da cena: a base vem da opção {@code mundo.luz}, e {@code noite} (0 a 1) puxa para um
     * tom quente.
     */
    static void luzCena(double noite, float[] out) {
        double alma = 0.0;
        // A missing or failing option leaves alma at 0, which is the dimmest base.
        try { alma = AmMundo.clamp(AmMundo.cv("mundo.luz"), 0.0, 1.0); } catch (RuntimeException | LinkageError ignora) { }
        double k = AmMundo.clamp(noite, 0.0, 1.0);
        double r = 0.56 + 0.44 * alma;
        double g = 0.55 + 0.45 * alma;
        double b = 0.70 + 0.30 * alma;
        // k blends each channel from the base toward (1.15, 0.74, 0.46). With alma 0 and k 0.5,
        // red is 0.56 + 0.59 * 0.5 = 0.855. With alma 1 and k 0, the result is white.
        out[0] = (float) (r + (1.15 - r) * k);
        out[1] = (float) (g + (0.74 - g) * k);
        out[2] = (float) (b + (0.46 - b) * k);
    }

}
