/*
 * Client-side readiness tracking for the arrival at the event destination. tick is called
 * repeatedly. Once session time passes T.teleporteDestino, it polls condicoes until the player
 * stands at the arrival point and the needed chunks and render sections are loaded, and then
 * records prontoDesde. pronto turns true 0.5 s after that. tick reports to the server with
 * EvProntoC2S twice, at most once each: stage 2 when ready, and stage 3 at reveal time or at the
 * reveal deadline. While the arrival is pending, preconstruir, installed as
 * CosmosSurfaceWrapEmbeddium.EXTRA, supplies the two positions whose sections should be built
 * early.
 */
package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.client.CosmosSurfaceWrapEmbeddium;
import com.dragonminez.champions.eventoaovivo.comum.EvCaminho;
import com.dragonminez.champions.eventoaovivo.comum.EvSync;
import com.dragonminez.champions.eventoaovivo.comum.EvTempos;
import com.dragonminez.champions.eventoaovivo.rede.EvPacotes;
import com.dragonminez.champions.eventoaovivo.rede.EvRede;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunkSection;

public final class EvChegadaCliente {

    private EvChegadaCliente() {}

    public static boolean pronto() {
        // A NaN prontoDesde means not ready yet. Otherwise 0.5 s of session time must pass: with
        // prontoDesde 12.0, t = 12.4 gives false and t = 12.5 gives true.
        return !Double.isNaN(prontoDesde) && EvCliente.t() - prontoDesde >= 0.5;
    }

    /**
     * This resets the per-arrival state, so a new arrival logs and reports afresh. The counters
     * quadrosPre, gracas and preconstrucoes keep their values.
     */
    static void limpar() {
        prontoDesde = Double.NaN;
        avisouEspera = false;
        avisouRevelada = false;
        avisouDesenhada = false;
        motivo = "-";
        centroDesde = Double.NaN;
    }

    /** Positions whose render sections should be built early while the arrival is pending. */
    static List<BlockPos> preconstruir() {
        try {
            // It does work only on every 4th call, and only when EvSync.LIGADO is set.
            if (!EvSync.LIGADO || ++quadrosPre % 4 != 0) return null;
            EvTempos T = EvCliente.tempos();
            EvPacotes.EvChegadaS2C ch = EvCliente.chegada;
            Minecraft mc = Minecraft.m_91087_();
            if (T == null || ch == null || mc.f_91073_ == null || !EvCliente.emSessao() || pronto()) return null;

            double t = EvCliente.t();
            // The window is teleporteDestino <= t < limiteRevela + 0.5. The negated >= also
            // rejects a NaN t.
            if (!(t >= T.teleporteDestino) || t >= T.limiteRevela + 0.5) return null;
            if (!mc.f_91073_.m_46472_().m_135782_().toString().equals(ch.dimensao())) return null;

            preconstrucoes++;
            // These are the arrival point and the destination centre, the same two spots condicoes
            // waits on.
            return List.of(BlockPos.m_274561_(ch.px(), ch.py(), ch.pz()),
                    BlockPos.m_274561_(ch.dx(), ch.dy(), ch.dz()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static double prontoDesde = Double.NaN;
    private static double centroDesde = Double.NaN;
    /**
     * Seconds the centre section may stay unbuilt once its chunk is loaded, measured from
     * centroDesde.
     */
    static final double GRACA_CENTRO = 1.5;
    private static boolean avisouEspera;
    private static boolean avisouRevelada;
    private static boolean avisouDesenhada;
    private static int quadrosPre;
    private static String motivo = "-";

    /**
     * Public counters: gracas counts readiness granted through the centre grace, and
     * preconstrucoes counts the position lists handed out.
     */
    public static int gracas;
    public static int preconstrucoes;

    static String motivo() {
        return motivo;
    }

    static void tick() {
        // The hook is installed only while EXTRA is null, so an already set hook is not replaced.
        if (CosmosSurfaceWrapEmbeddium.EXTRA == null) {
            CosmosSurfaceWrapEmbeddium.EXTRA = EvChegadaCliente::preconstruir;
        }

        EvTempos T = EvCliente.tempos();
        if (T == null || !EvCliente.emSessao()) {
            limpar();
            return;
        }
        double t = EvCliente.t();
        // Before the teleport time, readiness from an earlier attempt is discarded.
        if (t < T.teleporteDestino) {
            limpar();
            return;
        }

        // prontoDesde is set only once per arrival. Later failing conditions do not clear it; only
        // limpar does.
        if (Double.isNaN(prontoDesde) && condicoes()) prontoDesde = t;

        // If the arrival is still not ready 3 s after the teleport, the last reason is logged
        // once.
        if (Double.isNaN(prontoDesde) && !avisouEspera && t - T.teleporteDestino > 3.0) {
            avisouEspera = true;
            EvCliente.LOG.info("[EventoAoVivo] a chegada ainda espera ({} s depois do teleporte): {}",
                    String.format(Locale.ROOT, "%.1f", t - T.teleporteDestino), motivo);
        }
        if (pronto() && !avisouDesenhada) {
            avisouDesenhada = true;
            // Session time is sent in milliseconds, rounded. For example, t = 12.3456 becomes
            // 12346.
            EvRede.paraServidor(new EvPacotes.EvProntoC2S(EvCliente.sessao, (byte) 2, (int) Math.round(t * 1000.0)));
        }
        // Stage 3 waits for revela and then goes out when ready, or once limiteRevela is reached
        // even if not ready.
        if (!avisouRevelada && t >= T.revela && (pronto() || t >= T.limiteRevela)) {
            avisouRevelada = true;
            EvRede.paraServidor(new EvPacotes.EvProntoC2S(EvCliente.sessao, (byte) 3, (int) Math.round(t * 1000.0)));
        }
    }

    /** Checks whether the arrival area is loaded and drawn; records the reason in {@code motivo} when not. */
    static boolean condicoes() {
        // Checks run in a fixed order, and the first failure sets motivo and returns false, so the
        // logged reason names the earliest unmet condition.
        Minecraft mc = Minecraft.m_91087_();
        EvPacotes.EvChegadaS2C ch = EvCliente.chegada;
        if (mc.f_91074_ == null || mc.f_91073_ == null || ch == null) {
            motivo = "sem jogador/mundo/chegada";
            return false;
        }
        if (!mc.f_91073_.m_46472_().m_135782_().toString().equals(ch.dimensao())) {
            motivo = "outra dimensão: " + mc.f_91073_.m_46472_().m_135782_();
            return false;
        }
        // This is a squared distance, as the later comparisons with raio * raio show, so 4.0 means
        // within 2 blocks of the point.
        if (mc.f_91074_.m_20182_().m_82531_(ch.px(), ch.py(), ch.pz()) > 4.0) {
            motivo = String.format(Locale.ROOT, "longe do ponto (%.1f, %.1f, %.1f)", ch.px(), ch.py(), ch.pz());
            return false;
        }
        if (mc.f_91080_ instanceof ReceivingLevelScreen) {
            motivo = "carregando terreno";
            return false;
        }

        // raio is in blocks and is compared as a squared horizontal distance in compilado and
        // carregado.
        int raio = mc.f_91066_.m_193772_() * 16;
        if (!compilado(mc, ch.px(), ch.py(), ch.pz(), raio)) {
            motivo = "a seção do ponto";
            return false;
        }
        // The centre result is kept and judged only after the camera and ring chunks, so those
        // failures are reported first.
        boolean centro = compilado(mc, ch.dx(), ch.dy(), ch.dz(), raio);

        EvCaminho.Caminho c = EvCliente.caminho;
        if (c != null) {
            // At most the first four camera keys are checked, each as an x/z offset from the
            // destination centre.
            for (int i = 0; i < Math.min(4, c.chaves.size()); i++) {
                EvCaminho.Chave k = c.chaves.get(i);
                if (!carregado(mc, ch.dx() + k.x, ch.dz() + k.z, raio)) {
                    motivo = "o chunk da chave " + i + " da câmera";
                    return false;
                }
            }
        }

        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4.0;
            // Eight points 45° apart at 48 blocks from the centre. For example, i = 2 gives a =
            // π/2, the point (dx + 48, dz).
            if (!carregado(mc, ch.dx() + 48.0 * Math.sin(a), ch.dz() + 48.0 * Math.cos(a), raio)) {
                motivo = "o chunk " + i + " do anel de 48 blocos";
                return false;
            }
        }

        if (!centro) {
            // When the centre chunk is loaded but its section is not drawn, readiness waits
            // GRACA_CENTRO seconds from the first such check and is then granted. centroDesde
            // persists until limpar.
            if (EvSync.LIGADO && carregado(mc, ch.dx(), ch.dz(), raio)) {
                double t = EvCliente.t();
                if (Double.isNaN(centroDesde)) centroDesde = t;
                if (t - centroDesde < GRACA_CENTRO) {
                    motivo = "a seção do centro (graça)";
                    return false;
                }
                gracas++;
                motivo = "pronto (centro pela graça)";
                return true;
            }
            motivo = "a seção do centro";
            return false;
        }
        motivo = "pronto";
        return true;
    }

    /** True when the section at the position is drawn, empty, outside the world or beyond the render distance. */
    static boolean compilado(Minecraft mc, double x, double y, double z, int raio) {
        // The player's own y is used, so only horizontal distance counts. Anything beyond the
        // render distance is treated as ready because it will not be drawn.
        if (mc.f_91074_.m_20182_().m_82531_(x, mc.f_91074_.m_20186_(), z) > (double) raio * raio) return true;
        BlockPos p = BlockPos.m_274561_(x, y, z);
        if (mc.f_91073_.m_151562_(p.m_123342_())) return true;
        if (!carregado(mc, x, z, raio)) return false;
        LevelChunkSection sec = mc.f_91073_.m_6325_(p.m_123341_() >> 4, p.m_123343_() >> 4)
                .m_183278_(mc.f_91073_.m_151564_(p.m_123342_()));
        // A missing or empty section has nothing to build.
        if (sec == null || sec.m_188008_()) return true;
        // Otherwise the level renderer answers whether the section at p is compiled.
        return mc.f_91060_.m_202430_(p);
    }

    static boolean carregado(Minecraft mc, double x, double z, int raio) {
        if (mc.f_91074_.m_20182_().m_82531_(x, mc.f_91074_.m_20186_(), z) > (double) raio * raio) return true;
        // Flooring before the shift gives correct chunk coordinates for negatives. For example, x
        // = -0.5 floors to -1, and -1 >> 4 = -1.
        int cx = Mth.m_14107_(x) >> 4;
        int cz = Mth.m_14107_(z) >> 4;
        // The false argument asks without loading, so a chunk not yet present yields null and
        // counts as not loaded.
        return mc.f_91073_.m_7726_().m_7587_(cx, cz, ChunkStatus.f_62326_, false) != null;
    }
}
