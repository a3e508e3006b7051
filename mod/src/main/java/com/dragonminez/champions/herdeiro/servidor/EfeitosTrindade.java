package com.dragonminez.champions.herdeiro.servidor;

import com.dragonminez.champions.herdeiro.HerdeiroConfig;
import com.dragonminez.champions.herdeiro.HerdeiroEvento;
import com.dragonminez.champions.herdeiro.HerdeiroRede;
import com.dragonminez.champions.herdeiro.HerdeiroRegras;
import com.dragonminez.champions.herdeiro.HerdeiroServico;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** A Trindade junta a Criacao e a Destruicao num so efeito, perto de um broto da Criacao */
public final class EfeitosTrindade {
    private EfeitosTrindade() {
    }

    private static final HerdeiroRegras.Recargas REC = new HerdeiroRegras.Recargas();

    /** Dualidade: num ponto perto de um broto de um aliado da Criacao, cura os aliados do dono e aplica ruinas nos inimigos de quem lanca */
    public static void dualidade(ServerPlayer de, ServerLevel level, Vec3 ponto) {
        HerdeiroConfig.Trindade g = HerdeiroConfig.get().trindade;
        if (!g.ligada || de == null || level == null || ponto == null) {
            return;
        }
        EfeitosCriacao.Broto broto = EfeitosCriacao.brotoPerto(level, ponto, g.dualidadeRaio, de.m_20148_());
        if (broto == null) {
            return;
        }
        MinecraftServer servidor = HerdeiroServico.servidor();
        ServerPlayer criacao = servidor == null ? null
                : servidor.m_6846_().m_11259_(EfeitosCriacao.donoDo(broto));
        // só quando o dono do broto é um aliado no posto da criacao
        if (criacao == null || !"criacao".equals(HerdeiroServico.posto(criacao))
                || !HerdeiroAlvos.aliado(de, criacao)) {
            return;
        }
        long agora = System.currentTimeMillis();
        // The recharge is keyed on the Criacao owner's UUID, not the caster's, so every ally
        // casting near that owner's sprout shares one recharge. It is spent only after every
        // earlier check has passed.
        if (!REC.tentar(criacao.m_20148_(), "dualidade", agora, g.dualidadeRecarga)) {
            return;
        }
        // cura os aliados do dono do broto dentro do raio
        java.util.List<Integer> curados = new java.util.ArrayList<>();
        // Both passes use the same radius around ponto. Healing picks the owner's living allies
        // with the owner as healer, while ruins hit the caster's enemies.
        for (LivingEntity a : HerdeiroAlvos.naArea(level, ponto, g.dualidadeRaio,
                alvo -> HerdeiroAlvos.aliadoVivo(criacao, alvo))) {
            EfeitosCriacao.curar(criacao, a, g.dualidadeCura);
            curados.add(a.m_19879_());
        }
        // e a Destruição no mesmo raio: ruínas nos inimigos de quem lança
        java.util.List<Integer> atingidos = new java.util.ArrayList<>();
        for (LivingEntity a : HerdeiroAlvos.naArea(level, ponto, g.dualidadeRaio,
                alvo -> HerdeiroAlvos.inimigo(de, alvo))) {
            EfeitosDestruicao.porRuinas(de, a, g.dualidadeRuinas, false);
            atingidos.add(a.m_19879_());
        }
        // The event is still sent when both lists are empty, since the recharge is already spent
        // by then.
        HerdeiroRede.enviar(level, ponto, HerdeiroEvento.de("t_dualidade")
                .com("o", criacao.m_19879_()).com("o2", de.m_19879_())
                .pos("", ponto.f_82479_, ponto.f_82480_, ponto.f_82481_)
                .ids("lista", curados).ids("lista2", atingidos));
    }
}
