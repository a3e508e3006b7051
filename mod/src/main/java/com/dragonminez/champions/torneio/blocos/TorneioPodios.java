package com.dragonminez.champions.torneio.blocos;

import com.dragonminez.champions.torneio.cena.TorneioCenas;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Entrega ao {@link TorneioCenas} o palco tal como esta o mundo agora, e registra o campeao na
 * estatua.
 * <p>
 * Antes de montar o palco, o registro e revalidado contra o mundo; {@link PalcoEscolha} faz a
 * selecao dos degraus.
 */
public final class TorneioPodios {

    private TorneioPodios() {}

    /** Dimensao do palco e os lugares de cada colocacao. */
    public record Palco(ResourceKey<Level> dimensao, List<TorneioCenas.PodioLugar> lugares) {}

    /** Monta o palco atual, ou {@link Optional#empty()} se nao houver podio nenhum no mundo. */
    public static Optional<Palco> palco(MinecraftServer servidor) {
        PodiosDados dados = PodiosDados.de(servidor);

        // Iterates a copy, because remover changes the map behind the view and looping the view
        // directly would fail.
        for (PalcoEscolha.Degrau d : new ArrayList<>(dados.degraus())) {
            ServerLevel nivel = nivel(servidor, d.dimensao());
            // The dimension no longer exists, or its id does not parse, so the entry can never be
            // checked and is dropped.
            if (nivel == null) {
                dados.remover(d.dimensao(), d.pos());
                continue;
            }
            // podio em chunk descarregado nao pode ser conferido e fica no registro
            if (!nivel.m_46749_(d.pos())) {
                continue;
            }
            BlockState estado = nivel.m_8055_(d.pos());
            // Also drops a position now holding a podium of another placement, for example podium
            // 2 set where podium 1 was registered.
            if (!(estado.m_60734_() instanceof PodioBloco podio) || podio.colocacao() != d.colocacao()) {
                dados.remover(d.dimensao(), d.pos());
            }
        }

        // Entries in unloaded chunks are still candidates here.
        List<PalcoEscolha.Degrau> escolha = PalcoEscolha.escolher(dados.degraus());
        if (escolha.isEmpty()) {
            return Optional.empty();
        }
        // The palco takes the dimension of the first chosen step.
        ServerLevel nivel = nivel(servidor, escolha.get(0).dimensao());
        if (nivel == null) {
            return Optional.empty();
        }

        List<TorneioCenas.PodioLugar> lugares = new ArrayList<>(escolha.size());
        for (PalcoEscolha.Degrau d : escolha) {
            double[] p = PalcoEscolha.lugar(d);
            lugares.add(new TorneioCenas.PodioLugar(d.colocacao(), new Vec3(p[0], p[1], p[2]),
                    PalcoEscolha.yaw(d.frente())));
        }
        // The lugares list is copied into an immutable list before leaving.
        return Optional.of(new Palco(nivel.m_46472_(), List.copyOf(lugares)));
    }

    /**
     * Registra o campeao na estatua, a partir do jogador vivo neste servidor. {@code null} nao faz
     * nada.
     */
    public static void coroar(ServerPlayer campeao, int torneioId, String torneioNome) {
        // Without a player or a server there is nothing to register, and the saved champion stays
        // as it was.
        if (campeao == null || campeao.m_20194_() == null) {
            return;
        }
        CampeaoEstatua c = new CampeaoEstatua(campeao.m_20148_(), campeao.m_36316_().getName(), torneioId,
                torneioNome == null ? "" : torneioNome, System.currentTimeMillis(),
                AparenciaCampeao.copiar(campeao));
        PodiosDados.de(campeao.m_20194_()).coroar(c);
        // atualiza as estatuas ja colocadas com o novo campeao
        EstatuaEntidade.atualizarTodas();
    }

    private static ServerLevel nivel(MinecraftServer servidor, String dim) {
        // An unparseable id yields null and is treated like a missing dimension.
        ResourceLocation id = ResourceLocation.m_135820_(dim);
        return id == null ? null : servidor.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
    }
}
