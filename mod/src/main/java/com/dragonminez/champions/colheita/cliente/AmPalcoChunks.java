package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.client.CosmosSurfaceWrapEmbeddium;
import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * O palco pede o chao: enquanto precisa, encosta no embrulho do terreno
 * ({@link CosmosSurfaceWrapEmbeddium#EXTRA}), embrulha o fornecedor que estiver
 * la e acrescenta os PROPRIOS pontos aos dele.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AmPalcoChunks {

    private AmPalcoChunks() {}

    /** O que estava no embrulho antes de o palco entrar, para devolver. */
    private static Supplier<List<BlockPos>> anterior;
    private static final Supplier<List<BlockPos>> MEU = AmPalcoChunks::fornecer;
    private static boolean instalado;
    private static int quadros;
    /** Quantas vezes o palco acrescentou os proprios pontos. */
    public static int pedidos;

    /** O palco precisa do chao: na geada em casa, ou na viagem enquanto o jogador esta no spawn. */
    static boolean precisa() {
        try {
            // Na geada em casa o palco sempre pede o chao.
            if (geadaEmCasa()) return true;
            if ("viagem".equals(AmCliente.bloco())) {
                String p = AmPalco.atual();
                // In ceu_spawn, once mundo() reaches 0.5 the stage stops asking for the ground.
                if ("ceu_spawn".equals(p) && AmPalco.mundo() >= 0.5) return false;
                // So enquanto o jogador esta na dimensao do spawn (ou, sem ela, no lugar "spawn").
                String dim = AmPalcoEstado.spawnDim();
                Minecraft mc = Minecraft.m_91087_();
                if (mc.f_91073_ == null) return false;
                // The dimension id string is compared in full. With no spawn dimension, the place
                // name "spawn" decides instead.
                boolean noSpawn = dim != null
                        ? mc.f_91073_.m_46472_().m_135782_().toString().equals(dim)
                        : "spawn".equals(AmPalcoEstado.lugar());
                return noSpawn;
            }
            return false;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        boolean quer = AmPalco.LIGADO && precisa();
        if (quer && !instalado) {
            var atual = CosmosSurfaceWrapEmbeddium.EXTRA;
            // Se ja somos nos ninguem vai devolver nada; nao adoto a mim mesmo.
            anterior = atual == MEU ? null : atual;
            CosmosSurfaceWrapEmbeddium.EXTRA = MEU;
            instalado = true;
        } else if (quer && CosmosSurfaceWrapEmbeddium.EXTRA != MEU) {
            // Alguem trocou o embrulho: embrulha o novo e volta a entrar.
            anterior = CosmosSurfaceWrapEmbeddium.EXTRA;
            CosmosSurfaceWrapEmbeddium.EXTRA = MEU;
        } else if (!quer && instalado) {
            limpar();
        }
    }

    /** Devolve o embrulho. Repetivel: chamar de novo nao mexe no terreno alheio. */
    static void limpar() {
        // The supplier is restored only if it is still ours. A supplier someone else installed
        // meanwhile is left alone.
        if (instalado && CosmosSurfaceWrapEmbeddium.EXTRA == MEU)
            CosmosSurfaceWrapEmbeddium.EXTRA = anterior;
        instalado = false;
        anterior = null;
    }

    /**
     * O pedido de cada seccao: a lista do fornecedor anterior mais os meus pontos.
     * Devolve null quando nao ha ponto nenhum.
     */
    static List<BlockPos> fornecer() {
        List<BlockPos> l = null;
        // anterior is read once, so a limpar() between the check and the call cannot null it
        // midway.
        Supplier<List<BlockPos>> a = anterior;
        if (a != null) try {
            List<BlockPos> x = a.get();
            // This copies the list, so appending our points never changes the list of the supplier
            // below.
            if (x != null && !x.isEmpty()) l = new ArrayList<>(x);
        } catch (RuntimeException ignorado) {
            // o fornecedor de baixo falhou no meio do pedido: nao leva o meu junto.
        }

        // Os proprios pontos so a cada 4 pedidos.
        if (++quadros % 4 == 0 && precisa()) {
            List<BlockPos> meus = pontos();
            if (!meus.isEmpty()) {
                if (l == null) l = new ArrayList<>();
                l.addAll(meus);
                pedidos++;
            }
        }
        // This returns null, not an empty list, when neither source gave any point.
        return l;
    }

    /** No bloco da geada, em casa, com a curva do sol do spawn? */
    static boolean geadaEmCasa() {
        try {
            return "geada".equals(AmCliente.bloco()) && AmCliente.emCasa()
                    && AmCliente.temCurva("spawn.sol.forca");
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Pontos do que a camera da geada ve em tres instantes a frente (t + 0.5,
     * 1.5 e 3.0): a posicao da camera, o alvo e o meio entre os dois.
     */
    static void pontosDaGeada(List<BlockPos> l) {
        AmShow S = AmShow.get();
        if (S == null) return;
        double t = AmCliente.tBloco();
        for (double dt : new double[] {0.5, 1.5, 3.0}) {
            AmMotor.Estado e = AmMotor.estado(S, "geada", t + dt, AmCliente.ancorasShow());
            if (e == null || e.camera == null || !e.camera.temPos) continue;
            Vec3 p = AmCliente.mundo(e.camera.pos);
            Vec3 a = AmCliente.mundo(e.camera.alvo);
            l.add(BlockPos.m_274561_(p.f_82479_, p.f_82480_, p.f_82481_));   // origem da camera
            l.add(BlockPos.m_274561_(a.f_82479_, a.f_82480_, a.f_82481_));   // o alvo
            l.add(BlockPos.m_274561_((p.f_82479_ + a.f_82479_) / 2, (p.f_82480_ + a.f_82480_) / 2,
                    (p.f_82481_ + a.f_82481_) / 2)); // o meio do olhar
        }
    }

    /**
     * Pontos em volta da origem do palco (ou do jogador): a origem, tres a frente
     * na direcao do olhar (20, 40 e 64 blocos) e dois aos lados, a 32 blocos.
     * Na geada em casa, os pontos da camera da geada.
     */
    static List<BlockPos> pontos() {
        List<BlockPos> l = new ArrayList<>();
        if (geadaEmCasa()) {
            // If the geada camera fails, the points gathered before the failure are still
            // returned.
            try { pontosDaGeada(l); } catch (RuntimeException | LinkageError ignored) {}
            return l;
        }
        double[] o = AmPalco.origemMundo();
        Minecraft mc = Minecraft.m_91087_();
        if (o == null && mc.f_91074_ != null)
            o = new double[] { mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_() };
        if (o == null) return l;
        double fx = AmCliente.fx(), fz = AmCliente.fz();      // frente (direcao do olhar)
        // Right is the front turned 90 degrees in XZ. For example, front (0, 1) gives right (-1,
        // 0).
        double rx = -fz, rz = fx;                                // lado (direita da frente)
        l.add(BlockPos.m_274561_(o[0], o[1], o[2]));             // a origem
        // These points sit at the origin's height. For example, origin (0, 64, 0) facing +z gives
        // (0, 64, 20), (0, 64, 40) and (0, 64, 64).
        for (double d : new double[] {20, 40, 64})
            l.add(BlockPos.m_274561_(o[0] + fx * d, o[1], o[2] + fz * d));
        l.add(BlockPos.m_274561_(o[0] + rx * 32, o[1], o[2] + rz * 32)); // lateral direita
        l.add(BlockPos.m_274561_(o[0] - rx * 32, o[1], o[2] - rz * 32)); // lateral esquerda
        return l;
    }
}
