package com.dragonminez.champions.entrada.client.cena;

import com.dragonminez.champions.entrada.client.camera.EntradaCurvas;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * A cortina que a gente não pode puxar se o chão ainda não apareceu.
 * A câmera descreve um caminho (várias amostras entre a origem e o destino) e a cena
 * verifica, por seção de 16 blocos, se esse caminho e o palco já estão compilados.
 */
public final class EntradaCortina {

    private EntradaCortina() {
    }

    private static final List<BlockPos> CAMINHO = new ArrayList<>();
    /** Seções do palco e vizinhas, guardadas à parte mesmo quando já estão no caminho. */
    private static final List<BlockPos> PALCO = new ArrayList<>();
    private static int prontas;
    private static int total;

    /** Ponto em que a espera de {@link #emVolta} começou a contar, e desde quando. */
    private static Vec3 alvoEspera;
    private static long esperaDesde;

    /**
     * Mapeia o caminho da câmera até o palco, sem duplicatas por seção. Cada amostra
     * contribui com a posição da câmera, o alvo e o ponto intermediário entre os dois.
     * Por fim entram as 3x3 seções em volta da origem do palco.
     */
    public static void preparar(EntradaCurvas.Caminho cam, EntradaCurvas.Quadro palco) {
        // Keys are packed section coordinates, so each 16-block section is counted once however
        // many samples land in it. Insertion order is kept so the stage ends up at the tail.
        Set<Long> vistas = new LinkedHashSet<>();
        CAMINHO.clear();
        PALCO.clear();
        if (cam != null) {
            for (int i = 0; i < 64; i++) {
                // There are 64 evenly spaced times from 0 up to 63/64 of the duration.
                EntradaCurvas.Amostra a = cam.amostra(i * cam.duracao / 64.0);
                somar(vistas, a.pos());
                somar(vistas, EntradaCurvas.lerp(a.pos(), a.alvo(), 0.5));
                somar(vistas, a.alvo());
            }
        }
        // Seções do palco e vizinhas, sempre por último na lista.
        double[] o = palco.origem();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                double[] s = new double[]{o[0] + dx * 16, o[1], o[2] + dz * 16};
                somar(vistas, s);
                PALCO.add(BlockPos.m_274561_(s[0], s[1], s[2]));
            }
        }
        total = CAMINHO.size();
        // The count stays 0 until caminhoPronto runs.
        prontas = 0;
        // Carrega as texturas do emblema antes de a cortina cair.
        aquecerTexturas();
    }

    private static void somar(Set<Long> vistas, double[] p) {
        BlockPos b = BlockPos.m_274561_(p[0], p[1], p[2]);
        if (vistas.add(SectionPos.m_123209_(SectionPos.m_123171_(b.m_123341_()),
                SectionPos.m_123171_(b.m_123342_()), SectionPos.m_123171_(b.m_123343_())))) {
            CAMINHO.add(b);
        }
    }

    /**
     * O caminho está pronto? Conta como pronta a seção compilada ou longe demais da
     * câmera. Exige pelo menos 90% do caminho e todas as seções do palco prontas.
     */
    public static boolean caminhoPronto() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || total == 0) {
            // Without a level, this is true only when nothing was mapped.
            return total == 0;
        }
        int n = 0;
        boolean palco = true;
        for (int i = 0; i < CAMINHO.size(); i++) {
            boolean ok = compilada(CAMINHO.get(i)) || longeDaCamera(mc, CAMINHO.get(i));
            if (ok) {
                n++;
            }
        }
        // Stage sections are kept in their own list, so each one is checked strictly even when
        // it already appeared on the camera path.
        for (BlockPos b : PALCO) {
            if (!compilada(b) && !longeDaCamera(mc, b)) {
                palco = false; // as seções do palco têm de estar todas prontas
            }
        }
        prontas = n;
        // The 90% rule rounds up: with 41 sections, ceil(36.9) means 37 must be ready.
        return palco && n >= Math.ceil(total * 0.9);
    }

    /** Seções do caminho já compiladas ou perdoadas na última verificação. */
    public static int prontas() {
        return prontas;
    }

    public static int total() {
        return total;
    }

    /**
     * As seções em volta de {@code p} já estão prontas? Seções pendentes só são toleradas
     * depois de um prazo de espera (5s para a central, 2,5s para as demais) e desde que
     * o chunk esteja carregado.
     */
    public static boolean emVolta(Vec3 p) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || p == null) {
            return false;
        }
        long agora = Util.m_137550_();
        // Reinicia a contagem quando o ponto muda mais de 2 blocos.
        if (alvoEspera == null || alvoEspera.m_82557_(p) > 4.0) {
            alvoEspera = p;
            esperaDesde = agora;
        }
        double segurando = (agora - esperaDesde) / 1000.0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Only the section holding p and the one under it are checked.
                for (int dy = -1; dy <= 0; dy++) {
                    BlockPos b = BlockPos.m_274561_(p.f_82479_ + dx * 16, p.f_82480_ + dy * 16, p.f_82481_ + dz * 16);
                    if (compilada(b) || longeDaCamera(mc, b)) {
                        continue;
                    }
                    boolean centro = dx == 0 && dz == 0 && dy == 0;
                    // A pending section passes only after the wait has run long enough and its
                    // chunk is loaded. Otherwise the check fails at once.
                    if (!(segurando >= (centro ? 5.0 : 2.5)) || !mc.f_91073_.m_7726_().m_5563_(b.m_123341_() >> 4, b.m_123343_() >> 4)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Seção com chunk carregado, mas além da distância de render (mínimo de 32 blocos)
     * a partir da câmera.
     */
    private static boolean longeDaCamera(Minecraft mc, BlockPos p) {
        // This is the render distance minus one chunk, in blocks. For example, 12 chunks gives 176
        // blocks. It is compared squared below.
        double longe = Math.max(32.0, (mc.f_91066_.m_193772_() - 1) * 16.0);
        return mc.f_91073_.m_7726_().m_5563_(p.m_123341_() >> 4, p.m_123343_() >> 4)
                && mc.f_91063_.m_109153_().m_90583_().m_82557_(Vec3.m_82512_(p)) > longe * longe;
    }

    private static boolean compilada(BlockPos p) {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_.m_151562_(p.m_123342_()) || mc.f_91060_.m_202430_(p);
    }

    /** Pré-carrega as texturas do emblema da abertura. */
    private static void aquecerTexturas() {
        Minecraft mc = Minecraft.m_91087_();
        for (String t : new String[]{
                "textures/gui/title_champions/emblema.png",
                "textures/gui/title_champions/halo.png"
        }) {
            try {
                mc.m_91097_().m_118501_(new ResourceLocation("dragonminez", t), mc);
            } catch (RuntimeException rede) {
                // Falha no pré-carregamento não impede a cena.
            }
        }
    }
}
