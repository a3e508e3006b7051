package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmPuxaoCalc;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Os palcos da noite (palma/relogio/sol): registra-os no {@link AmPalco}, encadeia o raio no mundo,
 * registra o HUD e aquece um palco por quadro antes da Fúria.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AmNoite {
    private AmNoite() {}

    /** {@code dragonminez.champions.amanhecer.v4.quartos} — ligado por padrão. */
    public static final boolean LIGADO = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.amanhecer.v4.quartos", "true"));

    /** {@code dragonminez.champions.amanhecer.v4.quartos.leve=true} — força o modo leve. */
    static final boolean LEVE_JVM = "true".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.amanhecer.v4.quartos.leve", "false"));

    /** Máscara de auditoria: o bit {@code 0x20} desliga o aquecimento dos palcos. */
    public static volatile int auditDesligar = 0;

    /** Os palcos desta classe, na ordem do aquecimento. */
    static final String[] PALCOS = {"palma", "relogio", "sol"};

    /**
     * Name test only; the same three names as PALCOS.
     */
    static boolean palcoNoite(String palco) {
        return "palma".equals(palco) || "relogio".equals(palco) || "sol".equals(palco);
    }

    /**
     * Set before any step runs, so a step that fails is not retried, and the calls from every
     * event below cost one read.
     */
    private static volatile boolean registrado;
    /** Quantos palcos já foram aquecidos. */
    private static int aquecido;
    private static int tiques;
    private static boolean pediuVislumbre;

    /** Leve quando a JVM mandou, o medidor passou de 25 ms ou o servidor pediu. */
    static boolean leve() {
        return LEVE_JVM || AmPalco.msMedio > 25
                || AmV4Cliente.opcao("quartos", "leve", false);
    }

    /** Registra as três peças (idempotente) no {@link AmPalco#CLASSES}, encadeia o raio no mundo
     *  ao que já existia e registra o HUD. */
    static void registrar() {
        if (registrado) return;
        registrado = true;
        if (LIGADO) {
            try {
                // putIfAbsent keeps a class already registered under the same name.
                AmPalco.CLASSES.putIfAbsent("palma", "AmNoitePalma");
                AmPalco.CLASSES.putIfAbsent("relogio", "AmNoiteRelogio");
                AmPalco.CLASSES.putIfAbsent("sol", "AmNoiteSol");
            } catch (RuntimeException | LinkageError t) {
                AmCliente.LOG.warn("[Amanhecer] noite: os palcos não entraram no registro do AmPalco: {}", t.toString());
            }
            try {
                // encadeia ao lado da peça anterior (não a substitui)
                AmMundo.Peca antes = AmMundo.PUXAO;
                AmMundo.PUXAO = () -> {
                    // The previous piece draws first, then the night beam.
                    if (antes != null) antes.desenhar();
                    AmNoiteMundo.desenhar();
                };
            } catch (RuntimeException | LinkageError t) {
                AmCliente.LOG.warn("[Amanhecer] noite: o raio no mundo não encadeou: {}", t.toString());
            }
        }
        // The HUD registers even when LIGADO is false.
        try {
            AmNoiteHud.registrar();
        } catch (RuntimeException | LinkageError t) {
            AmCliente.LOG.warn("[Amanhecer] noite: o HUD não registrou: {}", t.toString());
        }
        AmCliente.LOG.info("[Amanhecer] noite: registrado (palcos palma/relogio/sol, o raio no mundo, o HUD)");
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void setupAmNoite(FMLClientSetupEvent e) {
            // enqueueWork runs registration on the main thread after parallel setup.
            e.enqueueWork(AmNoite::registrar);
        }
    }

    /**
     * Aquece um palco por vez (um {@link AmReino#preparar()} por quadro) enquanto o show está no
     * guardiao2 ou no começo da Fúria.
     */
    @SubscribeEvent
    public static void estagio(RenderLevelStageEvent e) {
        // Covers events that arrive before client setup has run.
        registrar();
        if (!LIGADO || e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || (auditDesligar & 0x20) != 0) return;
        if (aquecido >= PALCOS.length) return;
        try {
            if (!AmCliente.ativo() || AmPalco.cobrindo()) return;
            String bloco = AmCliente.bloco();
            boolean vem = "guardiao2".equals(bloco)
                    || ("furia".equals(bloco) && AmCliente.tBloco() < 45);
            if (!vem) return;
            AmReino reino = AmPalco.reino(PALCOS[aquecido]);
            // A stage with no reino is skipped so the stages after it still warm.
            if (reino == null) { aquecido++; return; }
            long t0 = System.nanoTime();
            // When preparar returns false, the same stage is retried on the next frame.
            if (reino.preparar()) {
                AmCliente.LOG.info("[Amanhecer] noite: palco {} aquecido", PALCOS[aquecido]);
                aquecido++;
            }
            long ms = (System.nanoTime() - t0) / 1_000_000L;
            if (ms > 12) AmCliente.LOG.debug("[Amanhecer] noite: o passo do aquecimento de {} levou {} ms",
                    PALCOS[Math.min(aquecido, PALCOS.length - 1)], ms);
        } catch (RuntimeException | LinkageError err) {
            AmCliente.LOG.warn("[Amanhecer] noite: o aquecimento falhou: {}", err.toString());
            // A stage that throws is skipped so it does not fail again every frame.
            aquecido++;
        }
    }

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent e) {
        registrar();
        if (e.phase != TickEvent.Phase.END) return;
        // Runs on every tenth END tick only.
        if (++tiques % 10 != 0) return;
        // na abertura, pede uma única vez a pintura do mostrador
        if (!pediuVislumbre && LIGADO) {
            try {
                if (AmCliente.ativo() && "abertura".equals(AmCliente.bloco())) {
                    // Set before the request so a request that throws is not repeated.
                    pediuVislumbre = true;
                    AmPalcoGl.pedirJava2D("noite_vislumbre", 256, 256, true,
                            AmNoiteMundo::pintarMostrador);
                }
            } catch (RuntimeException | LinkageError t) { /* segue sem o vislumbre */ }
        }
    }

    /** Ao sair, o aquecimento recomeça e o HUD é limpo. */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        aquecido = 0;
        AmNoiteHud.limpar();
    }

    /** Mantém a praça quando o palco atual é um dos palcos da noite. */
    static boolean mantemPraca() {
        registrar();
        if (!LIGADO) return false;
        try {
            return palcoNoite(AmCliente.palco());
        } catch (RuntimeException | LinkageError t) {
            return false;
        }
    }

    /**
     * Arrasta a peça {@code "praca"} com o {@link AmPuxao#disco()}: gira a rotação e a translação
     * em torno do centro do disco, pelo eixo perpendicular à direção do puxão, inclinado e
     * deslocado como o disco.
     */
    static void arrastarDisco(String peca, double[] rot, double[] trans, double camX, double camY, double camZ) {
        if (!LIGADO || !"praca".equals(peca)) return;
        try {
            AmPuxaoCalc.Disco d = AmPuxao.disco();
            AmPuxaoCalc.St st = AmPuxao.principal();
            if (d == null || st == null || st.F == null || st.q == null
                    || st.q.c() == null) return;
            double[] c = st.q.c();
            // Pivot at x 0 and z 24 in AmCliente.mundo's frame, at the height of the q centre.
            Vec3 centro = AmCliente.mundo(0.0, c[1], 24.0);
            double fx = AmCliente.fx(), fz = AmCliente.fz();
            // Horizontal direction from the q centre to F. When they coincide it falls back to (0,
            // 1).
            double s1x = st.F[0] - c[0], s1z = st.F[2] - c[2];
            double nv = Math.hypot(s1x, s1z);
            if (nv < 1.0e-6) { s1x = 0; s1z = 1; nv = 1; }
            s1x /= nv;
            s1z /= nv;
            // Maps the unit direction through fx/fz. The axis (rz, 0, -rx) is horizontal and
            // perpendicular to it.
            double rx = -fz * s1x + fx * s1z;
            double rz = fx * s1x + fz * s1z;
            double ax = rz, ay = 0, az = -rx;
            double ang = Math.toRadians(-d.inclina());
            double[] R = eixo(ax, ay, az, ang);
            double[] dp = d.desloca();
            // The disc offset is turned by the same fx/fz mapping so it moves with the disc.
            double dx2 = -fz * dp[0] + fx * dp[2];
            double dy2 = dp[1];
            double dz2 = fx * dp[0] + fz * dp[2];
            // rot' = R × rot ; trans' = centro + dp + R×(trans+cam−centro) − cam
            double[] nrot = new double[9];
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    nrot[i * 3 + j] = R[i * 3] * rot[j] + R[i * 3 + 1] * rot[3 + j]
                            + R[i * 3 + 2] * rot[6 + j];
                }
            }
            // trans is relative to the camera. Adding cam gives a world position, measured here
            // from the pivot.
            double wx = trans[0] + camX - centro.f_82479_;
            double wy = trans[1] + camY - centro.f_82480_;
            double wz = trans[2] + camZ - centro.f_82481_;
            trans[0] = centro.f_82479_ + dx2 + R[0] * wx + R[1] * wy + R[2] * wz - camX;
            trans[1] = centro.f_82480_ + dy2 + R[3] * wx + R[4] * wy + R[5] * wz - camY;
            trans[2] = centro.f_82481_ + dz2 + R[6] * wx + R[7] * wy + R[8] * wz - camZ;
            System.arraycopy(nrot, 0, rot, 0, 9);
        } catch (RuntimeException | LinkageError t) { /* a peça fica como estava */ }
    }

    /** Rodrigues: a matriz de rotação (linha-major) em torno de {@code (x,y,z)} por
     *  {@code ang} rad; identidade se o eixo for nulo. */
    static double[] eixo(double x, double y, double z, double ang) {
        // A zero-length axis would divide by zero, so it returns the identity instead.
        double n = Math.sqrt(x * x + y * y + z * z);
        if (n < 1.0e-9) return new double[] {1, 0, 0, 0, 1, 0, 0, 0, 1};
        x /= n;
        y /= n;
        z /= n;
        // For axis (0,0,1) at π/2: c=0, s=1, t=1, rows [0,-1,0] [1,0,0] [0,0,1], which takes x
        // onto y.
        double c = Math.cos(ang), s = Math.sin(ang), t = 1.0 - c;
        return new double[] {
                t * x * x + c, t * x * y - s * z, t * x * z + s * y,
                t * x * y + s * z, t * y * y + c, t * y * z - s * x,
                t * x * z - s * y, t * y * z + s * x, t * z * z + c};
    }

    /** O {@code t} do bloco da Fúria, ou {@code NaN} fora dela. */
    static double tFuria() {
        try {
            // Callers can test with Double.isNaN to see whether the Fúria is playing.
            return "furia".equals(AmCliente.bloco()) ? AmCliente.tBloco() : Double.NaN;
        } catch (RuntimeException | LinkageError t) {
            return Double.NaN;
        }
    }

    static Minecraft mc() {
        return Minecraft.m_91087_();
    }

    /** A linha de auditoria desta classe. */
    public static String auditInfo() {
        // Reports the server option on its own, since leve() also folds in the JVM flag and the
        // frame meter.
        return "noite: ligado=" + LIGADO + " leve=" + leve()
                + " (servidor=" + AmV4Cliente.opcao("quartos", "leve", false) + ")"
                + " aquecido=" + aquecido + "/" + PALCOS.length;
    }
}
