/*
 * Renders the Natal Show world realm in two passes per frame. ceuNoMundo draws effects, registered
 * extras, the horizon and the sky actors with depth off, optionally inside their own depth range.
 * sobreOMundo then draws the world actors, world effects and extras with depth test on. Forge
 * client handlers freeze the per-frame fog request at render-tick start, blend fog color and
 * distances from that frozen copy or from the drawn horizon, paint a white screen overlay for the
 * tunnel, and call limpar when the show stops or the player logs out. Extras, fog fields and
 * diagnostics are static state shared by both passes and the handlers.
 */
package com.dragonminez.champions.natal.show.cliente.mundo;

import com.dragonminez.champions.colheita.cliente.AmCliente;
import com.dragonminez.champions.colheita.cliente.AmPalco;
import com.dragonminez.champions.colheita.cliente.AmPalcoGl;
import com.dragonminez.champions.colheita.cliente.AmPalcoLote;
import com.dragonminez.champions.colheita.cliente.AmPalcoQuadro;
import com.dragonminez.champions.colheita.cliente.AmReino;
import com.dragonminez.champions.natal.show.cliente.NsChaves;
import com.dragonminez.champions.natal.show.cliente.NsQualidade;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Matrix4f;

/**
 * O reino do mundo do Natal Show: céu, horizonte, atores, efeitos, extras registrados e a
 * névoa pedida por comando.
 */
public final class NsMundo extends AmReino {

    /**
     * Registered as this realm's id in Setup and also set as AmPalco.MUNDO_DO_SHOW.
     */
    public static final String ID = "nt_mundo";

    // Reino do túnel de nevasca, aquecido sob demanda.
    public static final String NEVASCA = "nevasca";

    /**
     * Captured once at class load; relogio measures from here.
     */
    private static final long BASE_NS = System.nanoTime();

    // === DIAGNÓSTICOS. VOLATILE: escritos e lidos em threads diferentes.
    // ms = média móvel exponencial da fase no quadro; quads = quads do último quadro.
    public static volatile int quadsCeu, quadsMundo;
    public static volatile int atoresCeu, atoresMundo;
    /**
     * Updated as 0.9·old + 0.1·frame ms, e.g. old 10 ms and a 20 ms frame give 11 ms.
     */
    public static volatile double msCeu, msMundo;

    /** Segundos desde o carregamento da classe, com precisão de nanossegundo. */
    public static double relogio() { return (System.nanoTime() - BASE_NS) / 1.0e9; }

    // near/far do ÚLTIMO quadro do céu (0,0 quando não houve faixa)
    public static final double[] planosCeu = new double[2];

    /** Grau EFETIVO de qualidade AGORA. */
    public static int qualidade() { return NsQualidade.grau(); }

    /**
     * EXTRA: recurso que se registra neste mundo pra ser chamado no céu e no mundo 3D.
     */
    public interface Extra {
        /** Nome único do extra; também rotula o disjuntor. */
        String nome();
        /** No CÉU (depth off, antes dos atores). */
        default void ceu(AmPalcoQuadro q, boolean emCasa, MultiBufferSource.BufferSource buf) {}
        /** No MUNDO 3D (depth test on, depth mask off). */
        default void mundo(AmPalcoQuadro q, boolean emCasa, MultiBufferSource.BufferSource buf) {}
        /** true se o extra desenhou no céu neste quadro. */
        default boolean escreveuCeu() { return false; }
        /** Solta o estado interno do extra. */
        default void limpar() {}
    }

    /**
     * Copy-on-write so the draw loops iterate a snapshot and a registration during a frame cannot
     * break iteration.
     */
    public static final List<Extra> EXTRAS = new CopyOnWriteArrayList<>();

    // === FOG POR COMANDO: distância onde o mundo some + força + cor, pedidos a cada quadro.
    public static volatile double nevoaExtraFim, nevoaExtraForca;
    /**
     * Only fim and forca are zeroed each frame; a stale color has no effect because forca is then
     * 0.
     */
    public static final float[] nevoaExtraCor = new float[3];      // r,g,b 0..1
    // Cópias CONGELADAS no começo do quadro: o pedido é zerado logo após a cópia.
    private static volatile double nevoaExtraFimQ, nevoaExtraForcaQ;
    /**
     * Frozen color read by the fog color handler during the frame.
     */
    private static final float[] nevoaExtraCorQ = new float[3];

    /**
     * Set before the warm-up attempt, so a failing warm-up is not retried every frame; liberar and
     * limpar reset it.
     */
    private static boolean nevascaPronta;
    /**
     * Horizon amount drawn in the previous frame, copied from NsHorizonte.kDesenhado at
     * render-tick start.
     */
    private static volatile double horizonteNevoa;
    /**
     * Previous client tick's natalAtivo, used to detect the active-to-inactive edge and to gate
     * NsQualidade.quadro.
     */
    private static boolean estavaAtivo;

    /** {@code fim<=1} ou {@code forca<=0.001} não pede nada. */
    public static void pedirNevoa(double fim, double forca, float r, float g, float b) {
        // A request lasts one frame because quadroNsMundo zeroes it, so callers must repeat it; a
        // later call in the same frame overwrites an earlier one, and forca above 1 is capped,
        // e.g. 1.5 becomes 1.0.
        if (forca <= 0.001 || fim <= 1) return;
        nevoaExtraFim = fim;
        nevoaExtraForca = Math.min(1.0, forca);
        nevoaExtraCor[0] = r; nevoaExtraCor[1] = g; nevoaExtraCor[2] = b;
    }

    /** Registra um extra uma vez por nome. Ordem = ordem de desenho. */
    public static void registrar(Extra e) {
        // Null is ignored and a second extra with an existing name is dropped silently.
        if (e != null && EXTRAS.stream().noneMatch(x -> x.nome().equals(e.nome()))) {
            EXTRAS.add(e);
        }
    }

    @Override public String id() { return ID; }

    @Override public boolean desenhaComPack() { return NsChaves.ligado("packmundo"); }

    /** Pré-aquece as lotes usadas e o horizonte. */
    @Override public boolean preparar() {
        // With mundoAmanhecer nothing is warmed, but the realm still reports ready.
        if (AmCliente.perfil().mundoAmanhecer) return true;
        AmPalcoLote.BRILHO(); AmPalcoLote.FAISCA(); AmPalcoLote.RASTRO(); AmPalcoLote.FEIXE(); AmPalcoLote.ANEL();
        if (com.dragonminez.champions.natal.show.cliente.NsChaves.ligado("horizonte")) {
            NsHorizonte.pedir();
        }
        return true;
    }

    /**
     * Empty: all drawing happens in ceuNoMundo and sobreOMundo.
     */
    @Override public void desenhar(AmPalcoQuadro q, MultiBufferSource.BufferSource buf) { }

    /**
     * Céu do Natal Show: efeitos, extras e horizonte com depth off; depois os atores do céu,
     * numa faixa de profundidade própria quando pedida. Limpa o depth se algo foi escrito no céu.
     */
    @Override public boolean ceuNoMundo(AmPalcoQuadro q) {
        // Returns false on every path.
        if (AmCliente.perfil().mundoAmanhecer || q.est == null) return false;
        long ti = System.nanoTime();
        boolean emCasa = AmCliente.emCasa();
        boolean desenhou = false;
        MultiBufferSource.BufferSource buf = Minecraft.m_91087_().m_91269_().m_110104_();

        // Sky layers are drawn with depth off and mask off so they neither occlude each other nor
        // leave depth for the world.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        NsEfeitos.comecar();
        // Each stage runs through NsDisjuntor under its own label.
        NsDisjuntor.roda("ceu", () -> NsEfeitos.ceu(q, emCasa));
        NsDisjuntor.roda("ceuVoc", () -> NsVoc.ceu(q, emCasa));
        // Read before terminar, which ends this effect batch.
        int quads = NsEfeitos.quads();
        NsEfeitos.terminar(q);

        for (Extra de : EXTRAS) {
            NsDisjuntor.roda("extra." + de.nome() + ".ceu",
                    () -> de.ceu(q, emCasa, buf));
            if (de.escreveuCeu()) {
                desenhou = true;
            }
            RenderSystem.disableDepthTest();   // o extra pode ter religado: desliga toda volta
            RenderSystem.depthMask(false);
        }
        // The horizon is drawn in the sky only away from home; at home sobreOMundo sends it
        // instead.
        if (!emCasa && NsHorizonte.desenhar(q, q.curva("nt.horizonte", 0))) {
            desenhou = true;
        }
        // Depth is restored so sky actors depth-test among themselves.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);

        // Faixa de profundidade própria dos atores do céu, só se nada escreveu no céu.
        double[] faixa = !desenhou && NsChaves.ligado("ceuprofundidade") ? NsAtores.faixaCeu(q) : null;
        // Copy of the game projection so it can be put back after the sky actors.
        Matrix4f projAntes = null;
        if (faixa != null) {
            projAntes = new Matrix4f(RenderSystem.getProjectionMatrix());
            // Clears only the depth buffer (GL depth bit) before switching to the sky near/far
            // planes.
            RenderSystem.clear(256, Minecraft.f_91002_);
            RenderSystem.setProjectionMatrix(AmPalcoGl.comPlanos(q.projJogo, (float) faixa[0], (float) faixa[1]),
                    RenderSystem.getVertexSorting());
            // Records the planes used for diagnostics; the else branch stores 0,0.
            planosCeu[0] = faixa[0];
            planosCeu[1] = faixa[1];
        } else {
            planosCeu[0] = 0.0;
            planosCeu[1] = 0.0;
        }
        int atores;
        // The finally restores the projection even if actor drawing throws, otherwise the world
        // would render with the sky planes.
        try {
            atores = NsAtores.desenhar(q, buf, true);
            // Inside the try so the buffered geometry is submitted while the sky projection is
            // still active.
            buf.m_109911_();
        } finally {
            if (projAntes != null) {
                RenderSystem.setProjectionMatrix(projAntes, RenderSystem.getVertexSorting());
            }
        }
        // The eye effects run only when sky actors were drawn.
        if (atores > 0) {
            desenhou = true;
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            NsEfeitos.comecar();
            NsDisjuntor.roda("olhos", () -> NsEfeitos.olhos(q));
            quads += NsEfeitos.quads();
            NsEfeitos.terminar(q);
        }
        // When anything wrote to the sky, depth is cleared so world geometry is not hidden by it.
        if (desenhou) {
            RenderSystem.depthMask(true);
            RenderSystem.clear(256, Minecraft.f_91002_);
        }
        quadsCeu = quads;
        atoresCeu = atores;
        msCeu = msCeu * 0.9 + (System.nanoTime() - ti) / 1.0e6 * 0.1;
        return false;
    }

    /**
     * Actors draw first with depth mask on so they write depth; effects and extras then test
     * against it with the mask off.
     */
    @Override public void sobreOMundo(AmPalcoQuadro q, MultiBufferSource.BufferSource buf) {
        if (AmCliente.perfil().mundoAmanhecer || q.est == null) return;
        long ti = System.nanoTime();
        boolean emCasa = AmCliente.emCasa();
        RenderSystem.depthMask(true);
        int atores = NsAtores.desenhar(q, buf, false);
        buf.m_109911_();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        NsEfeitos.comecar();
        NsEfeitos.mundo(q, emCasa);
        quadsMundo = NsEfeitos.quads();
        atoresMundo = atores;
        NsEfeitos.terminar(q);
        // Depth state is reset after each extra in case it changed it.
        for (Extra de : EXTRAS) {
            NsDisjuntor.roda("extra." + de.nome() + ".mundo", () -> de.mundo(q, emCasa, buf));
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
        }
        // The nevasca realm is warmed lazily from the world pass, once.
        aquecerNevasca(q);
        if (emCasa && NsChaves.ligado("horizonte")) {
            NsHorizonte.enviar();
        }
        msMundo = msMundo * 0.9 + (System.nanoTime() - ti) / 1.0e6 * 0.1;
    }

    /** Prepara o reino da nevasca uma vez, se o túnel estiver ligado. */
    private static void aquecerNevasca(AmPalcoQuadro q) {
        // The flag is set before the try, so a failure leaves it true until liberar or limpar.
        if (nevascaPronta || !NsChaves.ligado("tunel")) return;
        nevascaPronta = true;
        try {
            AmReino reino = AmPalco.reino(NEVASCA);
            if (reino != null) {
                reino.preparar();
            }
        } catch (RuntimeException | LinkageError e) {
            // Catches RuntimeException and LinkageError so a missing or broken nevasca realm only
            // logs and rendering continues.
            AmCliente.LOG.warn("[NatalShow] o t\u00fanel de nevasca n\u00e3o aqueceu: {}", e.toString());
        }
    }

    @Override public void liberar() {
        // Only re-arms the nevasca warm-up.
        nevascaPronta = false;
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}
        @SubscribeEvent public static void setupNsMundo(FMLClientSetupEvent event) {
            // Both realms are registered by class name; nevasca uses a bare name string.
            AmPalco.registrar(ID, NsMundo.class.getName());
            AmPalco.registrar(NEVASCA, "AmReinoNevasca");
            AmPalco.MUNDO_DO_SHOW = ID;
        }
    }

    /**
     * Any RuntimeException or LinkageError while reading the profile counts as inactive.
     */
    static boolean natalAtivo() {
        try {
            return !AmCliente.perfil().mundoAmanhecer && AmCliente.ativo();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    // --------------------------------------------------------- Forge bus: quadro, névoa, tela e saída
    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE,
            value = Dist.CLIENT)
    public static final class Eventos {
        private Eventos() {}

        @SubscribeEvent public static void quadroNsMundo(TickEvent.RenderTickEvent event) {
            // Runs only at START so the frozen fog values are in place before this frame's fog
            // events.
            if (event.phase != TickEvent.Phase.START) return;
            NsAtores.inicioDoQuadro();
            if (estavaAtivo) {
                // Quality is stepped only if the show was active on the last client tick.
                NsQualidade.quadro();
            }
            horizonteNevoa = NsHorizonte.kDesenhado;
            NsHorizonte.kDesenhado = 0.0;
            // Congela o pedido de névoa deste quadro e zera o pedido.
            nevoaExtraFimQ = nevoaExtraFim;
            nevoaExtraForcaQ = nevoaExtraForca;
            System.arraycopy(nevoaExtraCor, 0, nevoaExtraCorQ, 0, 3);
            // Zeroing makes each fog request last exactly one frame.
            nevoaExtraFim = 0.0;
            nevoaExtraForca = 0.0;
        }

        /**
         * LOW priority lets normal-priority handlers set the color first, and this blend starts
         * from theirs.
         */
        @SubscribeEvent(priority = EventPriority.LOW)
        public static void corNevoaNsMundo(ViewportEvent.ComputeFogColor color) {
            double forca = nevoaExtraForcaQ;
            if (forca <= 0.001 || !natalAtivo()) return;
            color.setRed((float) NsCalc.mix(color.getRed(), nevoaExtraCorQ[0], forca));
            color.setGreen((float) NsCalc.mix(color.getGreen(), nevoaExtraCorQ[1], forca));
            color.setBlue((float) NsCalc.mix(color.getBlue(), nevoaExtraCorQ[2], forca));
        }

        @SubscribeEvent public static void tiqueNsMundo(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END) return;
            boolean ativo = natalAtivo();
            // Cleanup runs once, on the tick the show goes from active to inactive.
            if (estavaAtivo && !ativo) {
                limpar();
            }
            estavaAtivo = ativo;
        }

        @SubscribeEvent public static void telaNsMundo(RenderGuiEvent.Pre pre) {
            if (!natalAtivo() || !NsChaves.ligado("tunel")) return;
            double branco;
            try {
                branco = AmCliente.curva("tela.branco", 0.0);
            } catch (RuntimeException e) {
                return;
            }
            // Faint values are skipped; above that, alpha is clamped to 0..1 and scaled, e.g.
            // branco 0.5 gives 128, so the fill color is 0x80e8f6ff.
            if (branco <= 0.003) return;
            int alfa = (int) Math.round(NsCalc.clamp(branco, 0.0, 1.0) * 255.0);
            pre.getGuiGraphics()
                    .m_280509_(0, 0, pre.getWindow().m_85445_(), pre.getWindow().m_85446_(), alfa << 24 | 0xe8f6ff);
        }

        @SubscribeEvent(priority = EventPriority.LOW)
        public static void nevoaNsMundo(ViewportEvent.RenderFog fog) {
            double forca = nevoaExtraForcaQ;
            double fim = nevoaExtraFimQ;
            // Command fog applies only to terrain fog with no fluid or special fog type, and its
            // return skips the horizon branch.
            if (forca > 0.001 && fim > 1.0 && fog.getMode() == FogRenderer.FogMode.FOG_TERRAIN
                    && fog.getType() == FogType.NONE && natalAtivo()) {
                float longe = fog.getFarPlaneDistance();
                // min(longe, fim) means the request can only pull the far plane in, never push it
                // out.
                float novoLonge = (float) NsCalc.mix(longe, Math.min(longe, fim), forca);
                // Near moves toward 62% of the new far plane, scaled by forca.
                fog.setNearPlaneDistance((float) NsCalc.mix(fog.getNearPlaneDistance(), novoLonge * 0.62, forca));
                fog.setFarPlaneDistance(novoLonge);
                // Forge applies changed fog distances only when the event is canceled.
                fog.setCanceled(true);
                return;
            }
            // Horizonte desenhado: afasta a névoa do terreno.
            double horizonte = horizonteNevoa;
            if (horizonte > 0.01 && fog.getMode() == FogRenderer.FogMode.FOG_TERRAIN
                    && fog.getType() == FogType.NONE) {
                float longe = fog.getFarPlaneDistance();
                // The target far plane is at least 1024 or six times the current one, e.g. 128
                // gives 1024 and 192 gives 1152.
                float novoLonge = (float) NsCalc.mix(longe, Math.max(longe * 6.0F, 1024.0F), horizonte);
                fog.setNearPlaneDistance((float) NsCalc.mix(fog.getNearPlaneDistance(), novoLonge * 0.9, horizonte));
                fog.setFarPlaneDistance(novoLonge);
                fog.setCanceled(true);
            }
        }

        /**
         * Logging out clears all show state.
         */
        @SubscribeEvent public static void saiuNsMundo(ClientPlayerNetworkEvent.LoggingOut event) {
            limpar();
        }
    }

    /**
     * Each extra's limpar is guarded, so one failing extra does not stop the others; both the fog
     * request and its frozen copy are zeroed.
     */
    static void limpar() {
        NsAtores.limpar();
        NsHorizonte.soltar();
        NsEfeitos.limparTempo();
        NsQualidade.zerar();
        NsDisjuntor.zerar();
        for (Extra de : EXTRAS) {
            try {
                de.limpar();
            } catch (RuntimeException | LinkageError e) {
                AmCliente.LOG.warn("[NatalShow] extra {} n\u00e3o limpou: {}", de.nome(), e.toString());
            }
        }
        horizonteNevoa = 0.0;
        nevascaPronta = false;
        nevoaExtraFim = 0.0;
        nevoaExtraForca = 0.0;
        nevoaExtraFimQ = 0.0;
        nevoaExtraForcaQ = 0.0;
        NsHorizonte.kDesenhado = 0.0;
    }
}
