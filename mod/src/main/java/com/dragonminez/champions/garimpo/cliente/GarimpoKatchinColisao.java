package com.dragonminez.champions.garimpo.cliente;

import com.dragonminez.champions.garimpo.cliente.fx.GxKatchinCasca;
import com.dragonminez.champions.garimpo.rede.GarimpoMapaS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoMundoS2C;

import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;

/**
 * Colisão local do jogador com a casca sólida do Coração: ao fim de cada tique, a
 * posição e a velocidade do jogador são corrigidas contra a casca.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class GarimpoKatchinColisao {
    private GarimpoKatchinColisao() {
    }

    /** nulo até ficar pronta; a partir dela nunca mais é preciso perguntar de novo. */
    private static volatile GxKatchinCasca casca;
    private static CompletableFuture<GxKatchinCasca> fazendo;
    /** Caiu uma vez: este lado fica sem a casca e nunca mais tenta. */
    private static boolean falhou;

    /**
     * Never blocks. The first call starts the build in the background, and later calls return null
     * until it is done. After that the built shell is returned for good. A failed build sets
     * falhou, and null is returned from then on.
     */
    static GxKatchinCasca casca() {
        GxKatchinCasca c = casca;
        if (c != null || falhou) return falhou ? null : c;
        if (fazendo == null) {
            fazendo = CompletableFuture.supplyAsync(GxKatchinCasca::padrao, Util.m_183991_());
        }
        if (fazendo.isDone()) {
            try {
                // join is reached only after isDone, so the tick never waits here. A failed build
                // throws from join and lands in the catch.
                casca = c = fazendo.join();
            } catch (RuntimeException e) {
                falhou = true;
                GarimpoCliente.LOG.error("a casca sólida do Coração foi desligada: {}", e.toString());
            }
        }
        return c;
    }

    // Buffers reaproveitados a cada tique, para não alocar.
    private static final double[] POS = new double[3];
    private static final double[] VEL = new double[3];

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fimDoTique(TickEvent.PlayerTickEvent event) {
        // Runs only at END on the client, and at LOWEST priority, so the correction comes after
        // movement and after other handlers.
        if (event.phase != TickEvent.Phase.END || event.side != LogicalSide.CLIENT) return;
        Minecraft mc = Minecraft.m_91087_();
        if (event.player != mc.f_91074_) return;
        LocalPlayer me = mc.f_91074_;
        if (me == null || !GarimpoCliente.naDimensao()) return;
        GarimpoMapaS2C mapa = GarimpoCliente.mapa;
        GarimpoMundoS2C.Katchin k = GarimpoCliente.katchin;
        // No estado 3 a casca não colide.
        if (mapa == null || (k != null && k.estado() == 3)) return;
        if (me.m_5833_() || me.f_19794_ || me.m_20159_()) return;

        // Teste barato de distância antes da conta da casca.
        double raio = Math.max(4.0f, mapa.katRaio);
        double dx = me.m_20185_() - mapa.katX;
        double dy = me.m_20186_() + 0.9 - mapa.katY;
        double dz = me.m_20189_() - mapa.katZ;
        double perto = raio * 1.15 + 3.0;
        if (dx * dx + dy * dy + dz * dz > perto * perto) return;

        GxKatchinCasca c = casca();
        if (c == null) return;
        try {
            long agora = GarimpoCliente.agora();
            // Abertura de 0 a 1 no estado 2, ao longo de 1,5 s desde que abriu.
            double abertura = k != null && k.estado() == 2
                    ? GarimpoCliente.katchinAbriuMs > 0
                    ? Math.max(0.0, Math.min(1.0, (agora - GarimpoCliente.katchinAbriuMs) / 1500.0)) : 1.0
                    : 0.0;
            // Seconds since T0 times 0.05, so 20 s gives 1.0.
            double tempo = (System.nanoTime() - GarimpoRender.T0) / 1.0e9 * 0.05;
            Vec3 vel = me.m_20184_();
            POS[0] = me.m_20185_();
            POS[1] = me.m_20186_();
            POS[2] = me.m_20189_();
            VEL[0] = vel.f_82479_;
            VEL[1] = vel.f_82480_;
            VEL[2] = vel.f_82481_;
            // corrigir edits POS and VEL in place. A result of 0 leaves the player as is, and any
            // other value applies them. Only 2 also grounds the player.
            int feito = c.corrigir(POS, VEL, mapa.katX, mapa.katY, mapa.katZ, raio, tempo,
                    GxKatchinCasca.escala(abertura));
            if (feito == 0) return;
            me.m_6034_(POS[0], POS[1], POS[2]);
            me.m_20334_(VEL[0], VEL[1], VEL[2]);
            if (feito == 2) {
                // Apoiado na casca: fica no chão e zera a queda.
                me.m_6853_(true);
                me.m_183634_();
            }
        } catch (RuntimeException e) {
            // Uma falha desliga a casca local sem derrubar o tique do jogador.
            falhou = true;
            GarimpoCliente.LOG.error("a casca sólida do Coração foi desligada: {}", e.toString());
        }
    }
}
