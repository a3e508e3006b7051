package com.dragonminez.champions.galactic.cinematic.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Tabelas de câmera e de heróis, carregadas do binário da cinemática.
 */
public final class GalacticCinematicTabelas {
    private static short[][] cameras;
    private static short[][] herois;
    private static boolean tentou;

    private GalacticCinematicTabelas() {
    }

    /** Tenta carregar lendo a própria pilha de recursos do Minecraft. */
    public static boolean carregar() {
        if (cameras != null) return true;
        if (tentou) return false;
        return ler(Minecraft.m_91087_().m_91098_());
    }

    /**
     * Descarta o cache e lê as tabelas de novo a partir do gerenciador dado.
     */
    public static void recarregar(ResourceManager resources) {
        cameras = null;
        herois = null;
        tentou = false;
        ler(resources);
    }

    /** Lê a tabela do gerenciador de recursos dado; só tenta uma vez até recarregar. */
    private static boolean ler(ResourceManager resources) {
        // Marked before reading, so a missing or broken file is logged once and not retried until
        // recarregar.
        tentou = true;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("dragonminez", "cinematic/invasao_abertura.bin");
        try (InputStream in = resources.m_213713_(id).orElseThrow().m_215507_()) {
            ByteBuffer b = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
            byte[] magia = new byte[4];
            b.get(magia, 0, 4);
            // Little-endian header with counts at bytes 4-11; data starts at byte 16, with all
            // camera rows before all hero rows.
            int rotas = b.getShort(4);
            int destaques = b.getShort(6);
            int nc = b.getShort(8);
            int nh = b.getShort(10);
            b.position(16);
            short[][] cam = new short[rotas][nc * 11];
            short[][] her = new short[rotas * destaques][nh * 7];
            for (short[] c : cam)
                for (int i = 0; i < c.length; i++) c[i] = b.getShort();
            for (short[] h : her)
                for (int i = 0; i < h.length; i++) h[i] = b.getShort();
            // Published only after every short is read, so a truncated file leaves both tables
            // null.
            cameras = cam;
            herois = her;
            return true;
        } catch (Exception falha) {
            LogUtil.error(Env.CLIENT, "Galactic cinematic tables missing: {}", falha.toString());
            return false;
        }
    }

    /** Os onze canais da câmera da rota, interpolados no instante t. */
    public static double[] camera(int rota, float t) {
        // Needs a successful load. t = 3.0 gives f ≈ 8, frame 8; before 2.6 s frame 0 holds, and
        // past 14.8 s the last frame holds.
        short[] c = cameras[Math.max(0, Math.min(cameras.length - 1, rota))];
        double f = (t - GalacticCinematicTimeline.CAM_T0) * GalacticCinematicTimeline.TABELA_HZ;
        int i = (int) Math.floor(f);
        double u = f - i;
        i = Math.max(0, Math.min(GalacticCinematicTimeline.CAM_N - 2, i));
        if (f < 0) u = 0;
        if (f > GalacticCinematicTimeline.CAM_N - 1) u = 1;
        double[] o = new double[11];
        for (int k = 0; k < 11; k++) {
            double a = c[i * 11 + k];
            double b = c[(i + 1) * 11 + k];
            // Na troca de plano não interpola; salta para o quadro mais próximo.
            boolean corte = GalacticCinematicTimeline.planoEm(GalacticCinematicTimeline.CAM_T0 + i / (float) GalacticCinematicTimeline.TABELA_HZ)
                    != GalacticCinematicTimeline.planoEm(GalacticCinematicTimeline.CAM_T0 + (i + 1) / (float) GalacticCinematicTimeline.TABELA_HZ);
            // planoEm returns shared PLANOS elements, so the reference comparison above detects a
            // change of plan.
            double v = corte ? (u < 0.5 ? a : b) : a + (b - a) * u;
            // Channels 0-5 are stored ×20, 6 ×100, 7 ×1000 and 8-10 ×10000; a stored 2000 in
            // channel 0 gives 100.0.
            o[k] = v / (k < 6 ? 20.0 : k == 6 ? 100.0 : k == 7 ? 1000.0 : 10000.0);
        }
        return o;
    }

    /** Os sete canais do herói da rota e destaque, interpolados em t; null fora da tabela. */
    public static double[] heroi(int rota, int destaque, float t) {
        // Rows are route-major; with three highlights, route 1 highlight 2 is row 5.
        short[] h = herois[Math.max(0, Math.min(herois.length - 1,
                rota * GalacticCinematicTimeline.DESTAQUES.length + destaque))];
        double f = (t - GalacticCinematicTimeline.HEROI_T0) * GalacticCinematicTimeline.TABELA_HZ;
        // Null before 8.75 s or after 14.8 s. When f is exactly 121, i is clamped to 120 and u
        // becomes 1.
        if (f < 0 || f > GalacticCinematicTimeline.HEROI_N - 1) return null;
        int i = Math.min(GalacticCinematicTimeline.HEROI_N - 2, (int) Math.floor(f));
        double u = f - i;
        double[] o = new double[7];
        for (int k = 0; k < 7; k++) {
            double a = h[i * 7 + k];
            double b = h[(i + 1) * 7 + k];
            o[k] = (a + (b - a) * u) / (k < 3 ? 20.0 : k < 6 ? 10000.0 : 10.0);
        }
        return o;
    }
}
