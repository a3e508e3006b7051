package com.dragonminez.champions.garimpo.cliente;

import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.garimpo.cliente.cena.GarimpoCenaLinha;
import com.dragonminez.champions.garimpo.rede.GarimpoMapaS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoPortaisS2C;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
@SuppressWarnings("removal")
public final class GarimpoCenas {

    private static final Object DONO = new Object();
    private static final int PRIORIDADE = 880;

    private static final double chegada = 1.05, saida = 2.4, abatido = 1.2, rotaMax = 25.0;
    private static final double esperaFixa = 1.2, quedaBase = 0.75, esperaMaxS = 5.0;

    static int tipo;
    static long inicioMs;

    static double[] eu = new double[3];
    static double[] portal = new double[3];
    static double[] doca = new double[3];
    static double[] centro = new double[3];
    static double[] onde = new double[3];

    static double docaYaw;
    static double esperaS = esperaMaxS;

    static final GarimpoCenaLinha.Quadro Q = new GarimpoCenaLinha.Quadro();

    static boolean destinoFixado;
    static long fixadoMs;

    static String perdas = "";
    static long caiuMs = -1L;

    private GarimpoCenas() {}

    // limpa o estado da cena e libera a camera
    static void limpar() {
        tipo = 0;
        caiuMs = -1L;
        Q.zerar();
        FightCamera.release(DONO);
    }

    static boolean reduzido() {
        // if the reduced motion query throws, the full motion version is used
        try { return FightCamera.reducedMotion(); } catch (RuntimeException ignored) { return false; }
    }

    /**
     * every start clears destinoFixado, so each scene has to fix its own destination again
     */
    private static void comecar(int t, long inicioMs) {
        tipo = t;
        GarimpoCenas.inicioMs = inicioMs;
        destinoFixado = false;
        // the same DONO that claims the camera here is the one released in limpar, so a start and
        // a stop always pair up
        FightCamera.directVisualOnly(DONO, PRIORIDADE, (alpha, fov) -> plano());
    }

    // cena de entrada
    static void entrada(int esperaMs, boolean naoPrimeira) {
        LocalPlayer eu0 = Minecraft.m_91087_().f_91074_;
        if (eu0 == null) return;
        set(eu, eu0.m_20185_(), eu0.m_20186_(), eu0.m_20189_());
        GarimpoPortaisS2C.Portal pt = meuPortal(eu0.m_20185_(), eu0.m_20186_(), eu0.m_20189_());
        if (pt != null) set(portal, pt.x(), pt.y(), pt.z());
        else set(portal, eu0.m_20185_(), eu0.m_20186_(), eu0.m_20189_() + 10.0);
        // a repeated entry starts 577 ms into the timeline instead of at zero
        long esperaRealMs = naoPrimeira ? 577L : 0L;
        comecar(1, GarimpoCliente.agora() - esperaRealMs);
    }

    // cena de chegada no terreno
    static void chegada(int dimensao, int esperaMs) {
        // without a prior entry the scene starts 1050 ms back, which is exactly the chegada point
        if (tipo != 1) comecar(1, GarimpoCliente.agora() - 1050L);
        fixarDestino(dimensao);
    }

    // cena do abate (o servidor fixou a queda)
    static void caiu(double x, double y, double z, String ganhos) {
        set(onde, x, y, z);
        // a null input becomes empty, and commas and colons become display separators
        perdas = ganhos == null ? "" : ganhos.replace(",", " · ").replace(":", " ");
        caiuMs = GarimpoCliente.agora();
        esperaS = esperaMaxS;
        comecar(2, caiuMs);
    }

    // cena do resgate (hora fixada)
    static void resgate(int dimensao, int esperaMs) {
        // seconds with a floor of 1.0, so 300 ms gives 1.0 and 4000 ms gives 4.0
        esperaS = Math.max(1.0, esperaMs / 1000.0);
        if (tipo != 2) {
            // 750 ms matches quedaBase, so a rescue without a fall starts at the end of the fall
            caiuMs = GarimpoCliente.agora() - 750L;
            comecar(2, caiuMs);
        }
        fixarDestino(dimensao);
    }

    // cena de saida
    static void saida(int ouroGanho) {
        LocalPlayer eu0 = Minecraft.m_91087_().f_91074_;
        if (eu0 == null) return;
        set(doca, eu0.m_20185_(), eu0.m_20186_(), eu0.m_20189_());
        docaYaw = yawParaCentro(eu0.m_20185_(), eu0.m_20189_());
        comecar(3, GarimpoCliente.agora());
    }

    // fixa o destino (o terreno e o lugar onde olhar) no instante em que o destino muda
    private static void fixarDestino(int dimensao) {
        LocalPlayer eu0 = Minecraft.m_91087_().f_91074_;
        if (eu0 == null) return;
        set(doca, eu0.m_20185_(), eu0.m_20186_(), eu0.m_20189_());
        docaYaw = yawParaCentro(eu0.m_20185_(), eu0.m_20189_());
        GarimpoMapaS2C mp = GarimpoCliente.mapa;
        if (mp != null) set(centro, mp.katX, mp.katY, mp.katZ);
        else set(centro, eu0.m_20185_() + Math.cos(docaYaw) * 50.0, eu0.m_20186_(), eu0.m_20189_() + Math.sin(docaYaw) * 50.0);

        // the fall scene rewinds to quedaBase and the other scenes rewind to chegada. The exit
        // scene is never rewound
        double ate = tipo == 2 ? quedaBase : chegada;
        long agora = GarimpoCliente.agora();
        // rewinds the start so the elapsed time equals "ate", for example 3.0 s late with chegada
        // 1.05 gives inicioMs = agora - 1050
        if (tipo != 3 && (agora - inicioMs) / 1000.0 > ate) { // se a cena ja passou de "ate", recua o inicio
            inicioMs = agora - (long) (ate * 1000.0);
        }
        destinoFixado = true;
        fixadoMs = agora;
    }

    // o terreno conta como pronto quando o chao sob o jogador e o de tres blocos abaixo ja estao carregados no cliente
    static boolean terrenoPronto() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return false;
        if (mc.f_91080_ instanceof net.minecraft.client.gui.screens.ReceivingLevelScreen) return false; // ainda recebendo chunks
        BlockPos pe = mc.f_91074_.m_20183_();
        return pronto(mc, pe) && pronto(mc, pe.m_6625_(3));
    }

    private static boolean pronto(Minecraft mc, BlockPos pos) {
        // o chunk precisa existir; depois basta estar fora da altura do mundo ou com a secao ja compilada
        if (!mc.f_91073_.m_7726_().m_5563_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) return false;
        return mc.f_91073_.m_151562_(pos.m_123342_()) || mc.f_91060_.m_202430_(pos);
    }

    // so quando a cena pode seguir o inicioMs e fixado de novo
    private static boolean segura(double formato) {
        long agora = GarimpoCliente.agora();
        if (!GarimpoCenaLinha.segura(terrenoPronto(), agora - fixadoMs)) return false;
        inicioMs = agora - (long) (formato * 1000.0); // segue como se estivesse neste ponto agora
        return true;
    }

    static double yawParaCentro(double x, double z) {
        GarimpoMapaS2C mp = GarimpoCliente.mapa;
        if (mp == null) {
            LocalPlayer eu0 = Minecraft.m_91087_().f_91074_;
            return eu0 == null ? 0.0 : Math.toRadians(eu0.m_146908_() + 90.0F);
        }
        return Math.atan2(mp.katZ - z, mp.katX - x);
    }

    static GarimpoPortaisS2C.Portal meuPortal(double x, double y, double z) {
        GarimpoPortaisS2C.Portal melhor = null;
        double melhorD = Double.MAX_VALUE;
        for (GarimpoPortaisS2C.Portal p : com.dragonminez.champions.garimpo.cliente.GarimpoCliente.portais) {
            // squared distance is enough because only the ordering matters
            double d = (p.x() - x) * (p.x() - x) + (p.y() - y) * (p.y() - y) + (p.z() - z) * (p.z() - z)
                + (p.seuNivel() ? 0.0 : 1e12); // o portal do seu nivel vence qualquer distancia
            if (d < melhorD) { melhorD = d; melhor = p; }
        }
        return melhor;
    }

    static void set(double[] o, double x, double y, double z) { o[0] = x; o[1] = y; o[2] = z; }

    // avanca a cena e a camera, uma vez por tick
    static void atualizar() {
        // the frame is cleared every tick while idle, so plano and corpo see an inactive frame
        if (tipo == 0) { Q.zerar(); return; }
        // a tela de carregamento nao pode cobrir esta cena
        if ((tipo == 1 || tipo == 3)
            && Minecraft.m_91087_().f_91080_ instanceof net.minecraft.client.gui.screens.ReceivingLevelScreen) {
            Minecraft.m_91087_().m_91152_(null);
        }
        double t = (GarimpoCliente.agora() - inicioMs) / 1000.0;
        LocalPlayer eu0 = Minecraft.m_91087_().f_91074_;
        boolean reduzido = reduzido();
        switch (tipo) {
            case 1 -> {
                if (!destinoFixado && t > chegada) t = chegada - 0.001; // para antes do destino enquanto ele nao e fixado
                // once 0.2 s before chegada and already in the dimension, the destination is fixed
                // without waiting for the server
                if (!destinoFixado && t > chegada - 0.2 && GarimpoCliente.naDimensao()) fixarDestino(0);
                if (destinoFixado && t >= chegada && segura(chegada)) t = chegada; // espera o terreno ficar pronto
                GarimpoCenaLinha.chegada(t, eu, portal, doca, docaYaw, centro, reduzido, Q);
                // the entry always ends 5.2 s after its start
                if (t > 5.2) limpar();
            }
            case 2 -> {
                // 0.749 keeps t just below quedaBase until the destination is fixed
                if (!destinoFixado && t > quedaBase) t = 0.749; // parado enquanto o destino nao chega
                GarimpoCenaLinha.abatido(t, onde, doca, docaYaw, esperaS, reduzido, Q);
                // ends after fall, wait and the abatido tail, for example 0.75 + 5.0 + 1.2 = 6.95
                // s
                if (t > quedaBase + esperaS + abatido) limpar();
            }
            case 3 -> {
                // the exit destination is built only once the scene has passed esperaFixa and the
                // player has left the dimension
                if (eu0 != null && t > esperaFixa && !destinoFixado && !GarimpoCliente.naDimensao()) { // ja fora da dimensao: monta o destino
                    set(eu, eu0.m_20185_(), eu0.m_20186_(), eu0.m_20189_());
                    GarimpoPortaisS2C.Portal pt = meuPortal(eu0.m_20185_(), eu0.m_20186_(), eu0.m_20189_());
                    if (pt != null) set(portal, pt.x(), pt.y(), pt.z());
                    else set(portal, eu0.m_20185_() + 10.0, eu0.m_20186_(), eu0.m_20189_());
                    destinoFixado = true;
                    fixadoMs = GarimpoCliente.agora();
                }
                // clamps t to esperaFixa when segura rebases the start, so the timeline resumes
                // from that point
                if (destinoFixado && t >= esperaFixa && segura(esperaFixa)) t = esperaFixa;
                if (!destinoFixado && t > esperaFixa) t = esperaFixa - 0.001; // nao solta o jogador ate fixar o destino
                GarimpoCenaLinha.saida(t, doca, docaYaw, eu, portal, reduzido, Q);
                if (t > saida) limpar();
            }
            default -> Q.zerar();
        }
        // 25 s cap for every scene type, independent of each branch's own end
        if (tipo != 0 && t > rotaMax) limpar(); // limite de seguranca para a cena nao ficar presa
    }

    private static FightCamera.Plan plano() {
        // returning null hands the camera back to the game for this frame
        if (tipo == 0 || !Q.ativo || !Q.camera) return null; // sem cena ativa, a camera fica com o jogo
        // floor of 1 prevents a division by zero when Q.fov is turned into a ratio of the player's
        // own fov
        float fov = Math.max(1F, Minecraft.m_91087_().f_91066_.m_231837_().m_231551_().floatValue());
        return new FightCamera.Plan(new Vec3(Q.olho[0], Q.olho[1], Q.olho[2]), new Vec3(Q.alvo[0], Q.alvo[1], Q.alvo[2]), (float) (Q.fov / fov), -1, 1F, (float) Q.tremor);
    }

    // durante a entrada e a saida as telas de carregamento sao canceladas
    @SubscribeEvent
    public static void telas(ScreenEvent.Opening ev) {
        if ((tipo == 1 || tipo == 3)
            && (ev.getNewScreen() instanceof net.minecraft.client.gui.screens.ReceivingLevelScreen
            || ev.getNewScreen() instanceof net.minecraft.client.gui.screens.ProgressScreen)) {
            ev.setCanceled(true);
        }
    }

    // esconde o corpo do jogador local enquanto a cena pedir
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void corpo(RenderPlayerEvent.Pre ev) {
        // only the local player's body is hidden, never other players
        if (tipo == 0 || !Q.ativo || Q.jogadorVisivel) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && ev.getEntity() == mc.f_91074_) ev.setCanceled(true);
    }
}
