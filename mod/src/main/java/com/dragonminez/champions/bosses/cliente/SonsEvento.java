package com.dragonminez.champions.bosses.cliente;

import com.dragonminez.champions.bosses.comum.BossVisao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Decide quando silenciar sons de transição ligados a eventos mundiais,
 * conforme {@link SonsEventoConfig} e {@link SonsEventoRegras}.
 *
 * Guarda os eventos mundiais do último estado recebido e a última posição
 * do jogador por dimensão.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class SonsEvento {

    private SonsEvento() {}

    /** Por quanto tempo o último estado recebido continua valendo. */
    static final long VALE_MS = 30_000L;

    private static volatile List<BossVisao> mundiais = List.of();
    /**
     * Long.MIN_VALUE means nothing was received. It is checked apart, because agora() minus it
     * would overflow.
     */
    private static volatile long recebidoEm = Long.MIN_VALUE;
    private static volatile boolean ouvindo;

    /** Última posição (x, z) do jogador vista em cada dimensão. */
    private static final Map<String, double[]> POSICAO = new HashMap<>();

    /** @param json o JSON de estado */
    static void estado(final String json) {
        mundiais = SonsEventoRegras.mundiaisVivos(json);
        recebidoEm = agora();
    }

    /** Relógio monotônico, em ms. */
    private static long agora() {
        return System.nanoTime() / 1_000_000L;
    }

    /** @return os eventos mundiais do último estado, ou vazio se ele expirou */
    static List<BossVisao> mundiaisVivos() {
        final long ha = recebidoEm;
        // Example: a state received 31 000 ms ago is past VALE_MS (30 000) and yields an empty
        // list.
        if (ha == Long.MIN_VALUE || agora() - ha > VALE_MS) return List.of();
        return mundiais;
    }

    @SubscribeEvent
    public static void tique(final TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        // Registered once, on the first END tick. The disconnect hook also drops positions, so a
        // new session starts without old dimensions.
        if (!ouvindo) {
            ouvindo = true;
            BossesCliente.aoReceber(0, SonsEvento::estado);
            BossesCliente.aoDesconectar(() -> {
                mundiais = List.of();
                recebidoEm = Long.MIN_VALUE;
                POSICAO.clear();
            });
        }
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        // Refreshed every tick, so after a dimension change POSICAO still holds the last position
        // seen in the dimension being left.
        POSICAO.put(mc.f_91073_.m_46472_().m_135782_().toString(),
                new double[]{mc.f_91074_.m_20185_(), mc.f_91074_.m_20189_()});
    }

    /**
     * Decide se a troca de dimensão envolve um evento mundial e deve ter o
     * som de transição silenciado.
     *
     * @param origem a dimensão de onde sai
     * @param destino a dimensão para onde vai
     * @return se a transição deve ser silenciada
     */
    public static boolean silenciaTroca(final String origem, final String destino) {
        // When config keeps the transition sound during events, nothing is ever silenced.
        if (SonsEventoConfig.transicaoNoEvento()) return false;
        final Minecraft mc = Minecraft.m_91087_();
        // Current position, used as the arrival point; null when there is no player.
        final double[] eu = mc.f_91074_ == null ? null
                : new double[]{mc.f_91074_.m_20185_(), mc.f_91074_.m_20189_()};
        return SonsEventoRegras.trocaDeEvento(origem, POSICAO.get(origem),
                destino, eu, mundiaisVivos());
    }

    /**
     * @param destino a dimensão de chegada
     * @param x a posição x no destino
     * @param z a posição z no destino
     * @return se a chegada cai na zona de um evento mundial e deve ficar muda
     */
    public static boolean silenciaViagemEm(final String destino,
                                           final double x, final double z) {
        return !SonsEventoConfig.transicaoNoEvento()
                && SonsEventoRegras.emZonaDeMundial(destino, x, z, mundiaisVivos());
    }

    /**
     * @param trackId o nome do som
     * @return se este som de transição deve ser silenciado
     */
    public static boolean silenciaSomDeCena(final String trackId) {
        return !SonsEventoConfig.transicaoNoEvento()
                && SonsEventoRegras.somDeTransicao(trackId);
    }

    /**
     * @return se o som do anel deve ser silenciado
     */
    public static boolean silenciaSomDoAnel() {
        return !SonsEventoConfig.somUnicoNaEspera();
    }
}
