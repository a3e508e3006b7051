/*
 * Holds one ground shadow at a time in static fields. comecar builds its quads from a lazily read
 * silhouette, the effect's position and a semicolon-separated extra string. desenhar then emits
 * those quads each frame, colored by how far the warning has run, and drops them once durMs
 * passes. The agora given to both methods must come from the same millisecond clock, because
 * elapsed time is compared directly with millisecond durations.
 */
package com.dragonminez.champions.bosses.recorte.cliente;

import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.recorte.RecorteSilhueta;
import com.dragonminez.champions.bosses.recorte.RecorteSombraMalha;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.slf4j.LoggerFactory;

/** Estado e quads da sombra do Recorte (RecorteSombraMalha). */
final class RecorteSombra {
    private RecorteSombra() { }

    private static List<RecorteSombraMalha.Quad> quads;
    private static long inicio;
    private static long avisoMs, perfeitaMs, durMs; // durMs: a sombra dura ao menos 500 ms além do aviso
    private static RecorteSilhueta silhueta;
    private static boolean lida;

    static boolean ativa() { return quads != null; }

    static void limpar() { quads = null; }

    private static RecorteSilhueta silhueta() {
        if (lida) return silhueta;
        // The flag is set before reading, so a missing or unreadable file is tried once and later
        // calls get null, which makes comecar return with no shadow.
        lida = true;
        try (InputStream in = RecorteSombra.class
                .getResourceAsStream("/data/dragonminez/bosses/recorte_silhueta.json")) {
            if (in != null) silhueta = RecorteSilhueta.de(JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException | RuntimeException x) {
            LoggerFactory.getLogger("DMZ/Bosses")
                    .warn("[Bosses] recorte: silhueta ileg\u00edvel, sem sombra: {}", x.toString());
        }
        return silhueta;
    }

    static void comecar(BossFxVisao v, long agora) {
        Minecraft mc = Minecraft.m_91087_();
        RecorteSilhueta sil = silhueta();
        String[] partes = v.extra == null ? new String[0] : v.extra.split(";");
        // Needs a loaded level, a silhouette and at least five parts; otherwise it returns without
        // touching the current quads or timing.
        if (mc.f_91073_ == null || sil == null || partes.length < 5) return;
        ClientLevel nivel = mc.f_91073_;
        int y0 = (int) Math.floor(v.y);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        RecorteSombraMalha.Chao chao = (bx, bz) -> {
            // Desce a partir do topo (ou de y0+10, se o topo sai da faixa) até
            // o primeiro bloco com colisão; devolve o topo dessa colisão.
            int topo = nivel.m_6924_(Heightmap.Types.MOTION_BLOCKING, bx, bz) - 1;
            // A heightmap top more than 16 below or 10 above y0 is replaced by y0+10, so the scan
            // covers at most 27 blocks.
            if (topo < y0 - 16 || topo > y0 + 10) topo = y0 + 10;
            for (int y = topo; y >= y0 - 16; y--) {
                BlockState bs = nivel.m_8055_(pos.m_122178_(bx, y, bz));
                if (bs.m_60795_()) continue;
                VoxelShape c = bs.m_60812_(nivel, pos);
                if (c.m_83281_()) continue; // sem colisão: a sombra vai por baixo
                // Example: a block at y = 64 whose collision shape tops out at 0.5 gives 64.5;
                // finding nothing down to y0-16 gives NaN.
                return y + c.m_83297_(Direction.Axis.Y);
            }
            return Double.NaN;
        };
        quads = RecorteSombraMalha.montar(sil, v.x, v.z, num(partes[0]), num(partes[1]),
                num(partes[2]), chao, 0.04);
        inicio = agora;
        perfeitaMs = (long) num(partes[3]);
        // Parts 3 and 4 are the perfect window and the warning length; unparsable parts become 0,
        // and the warning is kept at least 1 so the progress division in desenhar never divides by
        // zero.
        avisoMs = Math.max(1, (long) num(partes[4]));
        durMs = Math.max(avisoMs + 500, v.duracaoMs);
    }

    private static double num(String s) {
        try { return Double.parseDouble(s.trim()); } catch (NumberFormatException x) { return 0.0; }
    }

    private static final float[] ESCURO = {0.217f, 0.157f, 0.13f}; // miolo
    private static final float[] AMBAR = {1.0f, 0.851f, 0.433f};   // borda no aviso
    private static final float[] CLARAO = {1.0f, 0.81f, 0.343f};   // no golpe
    private static final float[] BRANCO = {1.0f, 1.0f, 1.0f};      // borda na janela perfeita

    static void desenhar(VertexConsumer vc, Matrix4f matriz, Matrix3f normal, float[] uv, long agora) {
        List<RecorteSombraMalha.Quad> quadros = quads;
        if (quadros == null || uv == null) return;
        long decorrido = agora - inicio;
        if (decorrido >= durMs) { quads = null; return; }
        boolean golpe = decorrido >= avisoMs;
        // Example with avisoMs 1000 and perfeitaMs 200: the border turns white from 800 to 999 ms,
        // the strike starts at 1000 and fades out by 1500.
        boolean perfeita = !golpe && avisoMs - decorrido <= perfeitaMs;
        // Progress runs from 0 to 1 over the warning; for example, 500 ms of 1000 gives 0.5.
        float progresso = Math.min(1f, (float) decorrido / avisoMs);
        // Entrada em 250 ms.
        float entra = Math.min(1f, decorrido / 250f);
        // Depois do golpe, some em 500 ms.
        float resto = golpe ? Math.max(0f, 1f - (decorrido - avisoMs) / 500f) : 1f;
        for (RecorteSombraMalha.Quad q : quadros) {
            float[] cor;
            float alfa;
            if (golpe) {
                cor = CLARAO;
                alfa = (q.borda() ? 0.9f : 0.55f) * resto;
            } else if (q.borda()) {
                cor = perfeita ? BRANCO : AMBAR;
                alfa = perfeita ? 1.0f : 0.85f * entra;
            } else {
                // Inner quads whose prog is at or below the progress draw at 0.77, the rest at
                // 0.3, and both are scaled by the 250 ms fade-in.
                cor = ESCURO;
                // O miolo escurece conforme o aviso avança.
                alfa = (q.prog() <= progresso ? 0.77f : 0.3f) * entra;
            }
            if (alfa <= 0.003f) continue;
            double[] c = q.cantos();
            // cantos holds four corners as x,y,z triples. uv is read as {u0, v0, u1, v1}: corners
            // 0 and 3 take u0, corners 1 and 2 take u1, corners 0 and 1 take v0, and corners 2 and
            // 3 take v1.
            for (int i = 0; i < 4; i++) {
                vc.m_252986_(matriz, (float) c[i * 3], (float) c[i * 3 + 1], (float) c[i * 3 + 2])
                        .m_85950_(cor[0], cor[1], cor[2], alfa).m_7421_(i == 0 || i == 3 ? uv[0] : uv[2], i < 2 ? uv[1] : uv[3])
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                        .m_252939_(normal, 0f, 1f, 0f).m_5752_();
            }
        }
    }
}
