/*
 * Receives fight messages on the client, one JSON object per channel byte, through the handler
 * that Instalar gives RofRede. receber stores each message as the latest reading for its channel.
 * It forwards channel 28 to RofDublesCliente, tracks rewind start and length from channel 26, and
 * then notifies registered listeners. Each GUI frame, desenhar reads back the latest readings and
 * paints screen-edge glows: heat from channel 31, a countdown pulse from channel 26, and a bluish
 * veil while a rewind runs. Logging out clears the readings, the rewind state and the crowds.
 */
package com.dragonminez.champions.sagarof.lutas.cliente;

import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.sagarof.lutas.RofLutas;
import com.dragonminez.champions.sagarof.lutas.RofRede;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class RofLutasCliente {

    /**
     * ultimo treats a reading older than 3 seconds as absent, except on channel 30.
     */
    public static final long VALIDADE_MS = 3_000L;

    private RofLutasCliente() {}

    private record Leitura(JsonObject json, long quando) {}

    /**
     * Latest message per channel, with its arrival time; each new message replaces the previous
     * one.
     */
    private static final Map<Byte, Leitura> ULTIMO = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so a listener added during a dispatch does not disturb the loop in receber.
     */
    private static final List<BiConsumer<Byte, JsonObject>> OUVINTES = new CopyOnWriteArrayList<>();

    /**
     * Start time of the running rewind in milliseconds, or -1 when none is running; rebobinarMs is
     * its length.
     */
    private static long rebobinarDesde = -1L;
    private static long rebobinarMs = 2_500L;

    /**
     * Returns the stored message, or null when there is none or it has aged past VALIDADE_MS.
     * Channel 30 readings stay until they are replaced, removed or cleared.
     */
    public static JsonObject ultimo(byte canal) {
        Leitura leitura = ULTIMO.get(canal);
        if (leitura == null) return null;
        long idade = System.currentTimeMillis() - leitura.quando();
        if (canal != 30 && idade > VALIDADE_MS) return null;
        return leitura.json();
    }

    /**
     * Null listeners are ignored, and nothing in this class ever removes a listener.
     */
    public static void ouvir(BiConsumer<Byte, JsonObject> ouvinte) {
        if (ouvinte != null) OUVINTES.add(ouvinte);
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Instalar {

        private Instalar() {}

        @SubscribeEvent
        public static void setup(FMLClientSetupEvent evento) {
            // The deferred work installs the network handler only when RofLutas.ativas() is true;
            // otherwise nothing is installed.
            evento.enqueueWork(() -> {
                if (!RofLutas.ativas()) return;
                RofRede.instalarCliente(RofLutasCliente::receber);

                LogUtils.getLogger()
                        .info("[sf7 lutas] cliente instalado (24-28, 30, 31)");
            });
        }
    }

    /**
     * Stores the reading before routing, so ultimo and the listeners already see it. A null
     * message is dropped before anything else runs.
     */
    static void receber(byte canal, JsonObject json) {
        if (json == null) return;
        TeclaMedidor.porTecla(json);
        ULTIMO.put(canal, new Leitura(json, System.currentTimeMillis()));

        if (canal == 28) {
            RofDublesCliente.receber(json);
        } else if (canal == 26) {
            boolean rebobinando = RofLutas.b(json, "rebobinando", false);
            // Only the first message with rebobinando true starts the clock, so repeats don't
            // restart it, and the length is at least 500 ms. Any message with rebobinando false
            // ends the rewind at once.
            if (rebobinando && rebobinarDesde < 0) {
                rebobinarDesde = System.currentTimeMillis();
                rebobinarMs = Math.max(500, RofLutas.i(json, "rebobinarMs", 2_500));
            }
            if (!rebobinando) rebobinarDesde = -1L;
        } else if (canal == 30 && RofLutas.s(json, "chefe", "").isEmpty()) {
            // Sem chefe: descarta na hora, sem esperar a validade.
            ULTIMO.remove(canal);
        }

        // A listener that throws is logged at debug level, and the remaining listeners still run.
        for (BiConsumer<Byte, JsonObject> ouvinte : OUVINTES) {
            try {
                ouvinte.accept(canal, json);
            } catch (RuntimeException ignorado) {
                LogUtils.getLogger()
                        .debug("[sf7 lutas] ouvinte: {}", ignorado.toString());
            }
        }
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut evento) {
        ULTIMO.clear();
        rebobinarDesde = -1L;
        RofDublesCliente.limpar();
    }

    @SubscribeEvent
    public static void desenhar(RenderGuiEvent.Pre evento) {
        if (ULTIMO.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        boolean frouxo;
        try {
            frouxo = FightCamera.reducedMotion();
        } catch (RuntimeException | LinkageError ignorado) {
            frouxo = false;
        }
        GuiGraphics g = evento.getGuiGraphics();
        int largura = g.m_280182_();
        int altura = g.m_280206_();
        // Seconds within a repeating 100-second window, which keeps the float small.
        float tempo = (System.currentTimeMillis() % 100_000L) / 1000.0F;

        // Vinheta de calor conforme a intensidade recebida.
        JsonObject vinhetaJson = ultimo((byte) 31);
        if (vinhetaJson != null) {
            float intensidade = (float) RofLutas.d(vinhetaJson, "intensidade", 0.0);
            float calor = Vinheta.calor(intensidade, tempo, frouxo);
            if (calor > 0.01F) {
                Vinheta.borda(g, largura, altura, 0xFF6A1A, calor, 0.20F);
            }
        }

        JsonObject relogio = ultimo((byte) 26);
        if (relogio != null) {
            // A missing faltaMs defaults to 180000, which relogio treats as no countdown glow.
            long faltaMs = (long) RofLutas.d(relogio, "faltaMs", 180_000.0);
            float calor = Vinheta.relogio(faltaMs, tempo, frouxo);
            if (calor > 0.01F) Vinheta.borda(g, largura, altura, 0xE02020, calor, 0.16F);
        }

        if (rebobinarDesde >= 0L) {
            // For example, 1250 ms into a 2500 ms rewind gives progress 0.5.
            float progresso = (float) (System.currentTimeMillis() - rebobinarDesde) / rebobinarMs;
            float forca = Vinheta.rebobinar(progresso, frouxo);
            if (forca > 0.01F) {
                // Veu azulado cobre a tela durante o rebobinar.
                int tom = 0xBFE6FF;
                // Veil alpha is forca × 0.45 scaled to a byte; at forca 0.45 that is round(51.6) =
                // 52.
                g.m_280509_(0, 0, largura, altura,
                        (Math.round(forca * 0.45F * 255.0F) << 24) | tom);
                Vinheta.borda(g, largura, altura, tom, forca, 0.25F);
            } else if (progresso > 1.0F) {
                rebobinarDesde = -1L;
            }
        }
    }

    public static final class Vinheta {

        /**
         * Upper bound on every strength returned below.
         */
        public static final float TETO = 0.45F;

        private Vinheta() {}

        /**
         * Intensity is clamped to 0..1 and ignored at 0.02 or less. Strength is 0.08 + 0.26 ×
         * intensity plus a pulse whose argument advances 2π every 3 seconds. At intensity 1 that
         * gives 0.34 ± 0.05; reduced motion drops the pulse and scales by 0.7, giving 0.238.
         */
        public static float calor(float intensidade, float tempo, boolean frouxo) {
            float base = Mth.m_14036_(intensidade, 0.0F, 1.0F);
            if (base <= 0.02F) return 0.0F;
            float alfa = 0.08F + 0.26F * base;
            if (frouxo) return Math.min(TETO, alfa * 0.7F);
            // Pulso suave, proporcional a intensidade.
            float pulso = 0.05F * base * Mth.m_14031_(tempo * 3.1415927F * 2.0F / 3.0F);
            return Math.min(TETO, alfa + pulso);
        }

        /**
         * Active only in the last 10 seconds, as urgency rises from 0 to 1. Each second the
         * strength jumps, then decays by exp(-7 × fraction of the second); at 5000 ms left the
         * peak is 0.08 + 0.22 = 0.30.
         */
        public static float relogio(long faltaMs, float tempo, boolean frouxo) {
            if (faltaMs > 10_000L || faltaMs <= 0L) return 0.0F;
            // Cresce nos ultimos 10s; o pulso bate em estalo a 1 Hz.
            float urgencia = 1.0F - faltaMs / 10_000.0F;
            if (frouxo) return Math.min(TETO, 0.10F + 0.10F * urgencia);
            float fase = tempo - (float) Math.floor(tempo);
            float estalo = (float) Math.exp(-fase * 7.0F);
            return Math.min(TETO, 0.08F + (0.14F + 0.16F * urgencia) * estalo);
        }

        /**
         * Progress outside 0..1 returns 0. The shape climbs linearly to 1 over the first 8% and
         * falls back to 0 at progress 1; at progress 0.54 it is 1 - 0.46/0.92 = 0.5, giving 0.225.
         * Reduced motion scales the shape by 0.35.
         */
        public static float rebobinar(float progresso, boolean frouxo) {
            if (progresso < 0.0F || progresso > 1.0F) return 0.0F;
            float pico = 0.08F; // curva: sobe rapido, cai suave
            float forma = progresso < pico
                    ? progresso / pico
                    : 1.0F - (progresso - pico) / 0.92F;
            forma = Mth.m_14036_(forma * (frouxo ? 0.35F : 1.0F), 0.0F, 1.0F);
            return TETO * forma;
        }

        /**
         * Paints twelve nested frames from the edge inward, each passo pixels thick, with alpha
         * falling off with the square of the distance from the edge. For 1920×1080 and espessura
         * 0.20, the 216 px border splits into 18-px rings. Drawing stops once a ring would reach
         * the middle of the shorter side.
         */
        static void borda(GuiGraphics g, int largura, int altura, int cor, float forca, float espessura) {
            int camadas = 12;
            int passo = Math.max(1, Math.max(4, Math.round(Math.min(largura, altura) * espessura)) / camadas);
            for (int i = 0; i < camadas; i++) {
                float frac = 1.0F - (float) i / camadas;
                int a = Math.round(forca * frac * frac * 255.0F / 2.2F);
                if (a <= 0) continue;
                int argb = (a << 24) | (cor & 0xFFFFFF);
                int dx = i * passo;
                if (dx * 2 >= Math.min(largura, altura)) break;
                // The top and bottom strips span the full width, while the side strips fill only
                // the space between them, so corners are not painted twice.
                g.m_280509_(dx, dx, largura - dx, dx + passo, argb);
                g.m_280509_(dx, altura - dx - passo, largura - dx, altura - dx, argb);
                g.m_280509_(dx, dx + passo, dx + passo, altura - dx - passo, argb);
                g.m_280509_(largura - dx - passo, dx + passo, largura - dx, altura - dx - passo, argb);
            }
        }
    }
}
