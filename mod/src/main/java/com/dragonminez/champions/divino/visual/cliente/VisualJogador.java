package com.dragonminez.champions.divino.visual.cliente;

import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.cliente.DivinoCliente;
import com.dragonminez.champions.divino.rede.PacoteVisivel;
import com.dragonminez.champions.divino.visual.VisualDivino;
import com.dragonminez.champions.divino.visual.logica.VisualConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * A leitura do estado visível de um jogador, do jeito que o cliente vê: a raça
 * divina efetiva, o pacote visível e os seus valores.
 */
public final class VisualJogador {

    private VisualJogador() {}

    /**
     * A raça divina efetiva deste jogador pra essa parte, no cliente, ou
     * {@code null} se não está numa forma divina ou o visual divino está desligado
     * pra essa parte.
     */
    @Nullable
    public static RacaDivina racaDe(@Nullable Player jogador, VisualConfig.Parte parte) {
        // The global toggle for the part is checked before the stats are read. The per-race toggle
        // comes at the end.
        if (jogador == null || !VisualDivino.ligado(parte)) return null;
        // A player without the stats capability counts as having no divine form.
        StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
        if (dados == null) return null;
        com.dragonminez.common.stats.character.Character character = dados.getCharacter();
        if (character == null || !character.hasActiveForm()) return null;
        RacaDivina raca = DivinoFormas.racaDe(dados);
        if (raca == null || !raca.ehForma(character.getActiveFormGroup(), character.getActiveForm())) {
            return null; // hasActiveForm não distingue forma divina de outra
        }
        return VisualDivino.ligado(parte, raca) ? raca : null;
    }

    /**
     * A raça divina efetiva de {@code dados}, pra essa parte, com o mesmo critério
     * da versão que recebe o jogador.
     */
    @Nullable
    public static RacaDivina racaDe(@Nullable StatsData dados, VisualConfig.Parte parte) {
        // Keep this in step with the Player overload. Both must give the same answer for the same
        // data.
        if (dados == null || !VisualDivino.ligado(parte)) return null;
        com.dragonminez.common.stats.character.Character character = dados.getCharacter();
        if (character == null || !character.hasActiveForm()) return null;
        RacaDivina raca = DivinoFormas.racaDe(dados);
        if (raca == null || !raca.ehForma(character.getActiveFormGroup(), character.getActiveForm())) {
            return null; // hasActiveForm não distingue forma divina de outra
        }
        return VisualDivino.ligado(parte, raca) ? raca : null;
    }

    /**
     * O estado visível mais recente desta entidade, ou {@code null} se não tem
     * pacote, o pacote não está ativo ou o seu esquema é 2.
     */
    @Nullable
    public static PacoteVisivel estado(int entidadeId) {
        // Inactive packets and schema 2 are treated the same as having no packet.
        DivinoCliente.EstadoVisivel estado = DivinoCliente.visivelDe(entidadeId);
        return estado != null && estado.pacote().ativo()
                && estado.pacote().esquema() != 2
                ? estado.pacote() : null;
    }

    /**
     * O valor mais recente desta entidade no índice, ou {@code padrao} se não há
     * estado ou o índice está fora do pacote.
     */
    public static int valor(int entidadeId, int indice, int padrao) {
        PacoteVisivel pacote = estado(entidadeId);
        // The bound is checked here, so a negative or too-large index gives padrao.
        return pacote != null && indice >= 0 && indice < pacote.valores().length
                ? pacote.valor(indice) : padrao;
    }

    /**
     * A distância da entidade à câmera, ao quadrado.
     */
    public static double distancia2(Entity entidade) {
        // Camera position, not the local player's position.
        Vec3 olho = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        double dx = entidade.m_20185_() - olho.f_82479_;
        double dy = entidade.m_20186_() - olho.f_82480_;
        double dz = entidade.m_20189_() - olho.f_82481_;
        // Squared so no root is needed. Compare it with the squared radius, for example 16 blocks
        // against 256.
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * The smoothing and pruning in ProporcaoDivina treat this clock as milliseconds.
     */
    public static long agora() {
        return DivinoCliente.agora();
    }
}
