package com.dragonminez.champions.desafios.conteudo.base;

import com.dragonminez.champions.desafios.comum.DsTempos;
import com.dragonminez.champions.desafios.servidor.nucleo.SalaCtx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Explosões com aviso: {@code agendar} marca o chão do alvo e o dano cai
 * depois do tempo de aviso.
 */
public final class Explosoes implements Ticavel {

    /**
     * impacto is an absolute game tick.
     */
    private record Pendente(Vec3 c, double raio, double dano, long impacto, String id) {
    }

    private final SalaCtx ctx;
    private final List<Pendente> pendentes = new ArrayList<>();
    private boolean vivo = true;
    private boolean registrado;

    public Explosoes(SalaCtx ctx) {
        this.ctx = ctx;
    }

    /**
     * Agenda uma explosão ancorada ao chão abaixo de {@code p}, com aviso derivado de {@code avisoTicks}.
     *
     * @param golpeId id do golpe usado nas deixas
     */
    public void agendar(Vec3 p, double raio, int avisoTicks, double dano, String golpeId) {
        // The real warning length comes from DsTempos, not straight from avisoTicks.
        int aviso = DsTempos.aviso(ctx.altos(), ctx.tier(), avisoTicks,
                ctx.corrida().ajustes().fator("avisos.fator"));
        // Snaps to the ground up to 4 blocks below. The warning, the sound and the damage all use
        // the snapped point.
        Vec3 c = Geo.chao(ctx.nivel(), p, 4.0);
        long impacto = ctx.nivel().m_46467_() + aviso;
        pendentes.add(new Pendente(c, raio, dano, impacto, golpeId));
        ctx.cue(Deixas.aviso(golpeId, null, c, c, raio, aviso, 0xFFB547,
                "anel", raio, DsTempos.perfeita(ctx.altos(), ctx.tier()),
                "dsc.golpe." + golpeId, "explosao", false));
        Sons.tocar(ctx, c, "dragonminez:champions_explosion_build", 0.6F, 1.3F);
        // Joins Relogio at most once per instance, even after encerrar.
        if (!this.registrado) {
            this.registrado = true;
            Relogio.entrar(this);
        }
    }

    public boolean vazia() {
        return pendentes.isEmpty();
    }

    @Override
    public void tickFino() {
        long agora = ctx.nivel().m_46467_();
        Iterator<Pendente> it = pendentes.iterator();
        while (it.hasNext()) {
            Pendente p = it.next();
            // Fires on the first tick at or after impacto, so a late tick still lands it.
            if (agora < p.impacto()) continue;
            // Removed before dealing damage, so each explosion hits only once.
            it.remove();
            ctx.cue(Deixas.golpe(p.id(), null, p.c(), p.c(), p.raio(), 8, 0xFFB547, true));
            Sons.tocar(ctx, p.c(), "dragonminez:champions_explosion_pop", 0.9F, 1.0F);
            // Fere todo jogador em jogo dentro do raio.
            for (ServerPlayer j : ctx.emJogo()) {
                // Allows 3 blocks of vertical tolerance.
                if (Geo.noCirculo(j.m_20182_(), p.c(), p.raio(), 3.0)) {
                    ctx.efeitos().ferirFracao(j, p.dano(), null, p.id());
                }
            }
        }
    }

    /** Descarta as explosões pendentes e sai do relógio. */
    public void encerrar() {
        this.pendentes.clear();
        this.vivo = false;
        Relogio.sair(this);
    }

    @Override
    public boolean vivo() {
        return this.vivo;
    }

    @Override
    public String run() {
        return ctx.corrida().run();
    }
}
