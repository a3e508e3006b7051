package com.dragonminez.champions.desafios.servidor;

import com.dragonminez.champions.desafios.comum.DsEscala;
import com.dragonminez.champions.desafios.comum.DsTipo;
import com.dragonminez.champions.desafios.servidor.dados.DsChefeRef;
import com.dragonminez.champions.desafios.servidor.dados.DsJson;
import com.dragonminez.champions.desafios.servidor.nucleo.Encontro;
import com.dragonminez.champions.desafios.servidor.nucleo.SalaCtx;

import javax.annotation.Nullable;

/**
 * Sala de RESERVA: os inimigos entram em levas pequenas por portal até zerar
 * o total.
 *
 * <p>Sala de CHEFE: um ou dois chefes, com a boss bar mostrando o primeiro; a
 * sala acaba quando nenhum estiver vivo.</p>
 */
public final class DsEncontroReserva implements Encontro {
    private final DsTipo tipo;
    private Encontro.Situacao situacao = Encontro.Situacao.RODANDO;

    // reserva
    private int restam;
    private int mortos;
    private int total;

    // chefes (a sala de chefe leva um ou dois)
    private final java.util.List<DsUnidade> chefes = new java.util.ArrayList<>();
    private int proximaLeva;

    public DsEncontroReserva(DsTipo tipo) {
        this.tipo = tipo == null ? DsTipo.COMBATE : tipo;
    }

    @Override
    public String tipo() {
        return this.tipo.id();
    }

    @Override
    public void iniciar(SalaCtx ctx) {
        if (this.tipo.temChefe()) {
            com.google.gson.JsonArray lista = DsJson.arr(ctx.parametros(), "chefes");
            java.util.List<DsChefeRef> nomes = new java.util.ArrayList<>();
            for (com.google.gson.JsonElement e : lista) {
                if (e.isJsonObject()) {
                    nomes.add(DsChefeRef.de(e.getAsJsonObject()));
                }
            }
            net.minecraft.world.phys.Vec3 centro = ctx.pontos().centro();
            int i = 0;
            for (DsChefeRef pedido : nomes) {
                // Dois ou mais chefes ficam lado a lado, perto do centro.
                net.minecraft.world.phys.Vec3 lugar = nomes.size() > 1
                        ? centro.m_82520_(i == 0 ? -2.5 : 2.5, 0, 0) : centro;
                // A boss that fails to spawn is skipped, and i still advances, so the next boss
                // takes the right-hand spot.
                DsUnidade c = ctx.chefe(pedido.chefe(), pedido.nomeClone(), lugar);
                if (c != null) {
                    this.chefes.add(c);
                }
                i++;
            }
            // A boss bar aponta para o primeiro chefe.
            if (!this.chefes.isEmpty()) {
                DsUnidade frente = this.chefes.get(0);
                // The name comes from the first requested boss, even if that one failed to spawn
                // and the bar follows the second.
                ctx.chefeEstado(frente, DsJson.str(ctx.parametros(), "chefe",
                                nomes.isEmpty() ? "" : nomes.get(0).chefe()),
                        "dsc.chefe." + (nomes.isEmpty() ? "" : nomes.get(0).chefe()), 0, 1);
            }
            ctx.objetivo("ds.obj.reserva_chefe", "");
            this.total = Math.max(1, this.chefes.size());
            if (this.chefes.isEmpty()) {
                this.situacao = Encontro.Situacao.SUCESSO; // sem chefe: não bloqueia a run
            }
            return;
        }

        double orcamento = DsJson.d(ctx.parametros(), "orcamento", 10);
        orcamento *= ctx.corrida().ajustes().fator("inimigos.contagem"); // ajuste de contagem da dificuldade
        // The budget is scaled by the difficulty's count factor before counting by player scale.
        // At least one enemy is always owed.
        this.total = Math.max(1, DsEscala.contar(orcamento, ctx.jogadoresEscala()));
        this.restam = this.total;
        ctx.objetivo("ds.obj.reserva", "[0," + this.total + "]");
        ctx.progresso(0, this.total);
    }

    @Override
    public void tick(SalaCtx ctx) {
        if (this.situacao != Encontro.Situacao.RODANDO) {
            return;
        }
        if (this.tipo.temChefe()) {
            // O HUD mostra a MAIOR vida entre os chefes vivos.
            float melhor = 0f;
            boolean algum = false;
            for (DsUnidade chefe : this.chefes) {
                if (chefe.viva()) {
                    algum = true;
                    melhor = Math.max(melhor, chefe.fracaoVida());
                }
            }
            ctx.chefeHud(melhor, 0f, false, -1f);
            if (!algum) {
                this.situacao = Encontro.Situacao.SUCESSO;
            }
            return;
        }
        // levas pequenas até zerar, uma a cada 120 ticks
        if (this.restam > 0 && ctx.agora() >= this.proximaLeva && ctx.diretor().cabe(1.0)) {
            java.util.List<net.minecraft.world.phys.Vec3> slots = ctx.pontos().slots();
            if (slots.isEmpty()) {
                slots = java.util.List.of(ctx.pontos().centro());
            }
            // Leva de cerca de 3 inimigos, ajustada pela taxa de spawn do diretor.
            int batch = (int) Math.max(1, Math.min(this.restam, Math.round(3 * Math.max(0.3, ctx.diretor().taxaSpawn()))));
            // Um portal só para a leva inteira, num slot sorteado.
            net.minecraft.world.phys.Vec3 janela = slots.get(new DsAleatorio(ctx.semente() ^ ctx.agora()).inteiro(slots.size()));
            ctx.portal(janela, 30, batch, "normal", com.dragonminez.champions.desafios.comum.DsRank.NORMAL);
            this.restam -= batch;
            this.proximaLeva = ctx.agora() + 120;
        }
        ctx.progresso(this.mortos, this.total);
        // Success needs the reserve empty, no live units, and the 120-tick gap after the last wave
        // to have passed.
        if (this.restam <= 0 && ctx.unidades().isEmpty() && ctx.agora() >= this.proximaLeva) {
            this.situacao = Encontro.Situacao.SUCESSO;
        }
    }

    @Override
    public void aoMorrer(SalaCtx ctx, DsUnidade unidade, @Nullable net.minecraft.server.level.ServerPlayer autor) {
        // Boss deaths are not counted here; a boss room ends from tick when no boss is alive.
        if (!this.tipo.temChefe()) {
            this.mortos++;
            ctx.objetivo("ds.obj.reserva", "[" + this.mortos + "," + this.total + "]");
        }
    }

    @Override
    public Encontro.Situacao situacao() {
        return this.situacao;
    }

    @Override
    public float progresso() {
        // Progress is capped at 1 in case kills exceed the total.
        return this.total <= 0 ? 0f : Math.min(1f, (float) this.mortos / this.total);
    }

    static com.google.gson.JsonObject parametros(double orcamento) {
        com.google.gson.JsonObject p = new com.google.gson.JsonObject();
        p.addProperty("orcamento", orcamento);
        return p;
    }
}
