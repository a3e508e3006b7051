package com.dragonminez.champions.realidades.salas;

import com.dragonminez.champions.realidades.comum.TipoSala;
import com.dragonminez.champions.realidades.servidor.api.SalaExecucao;
import com.dragonminez.champions.realidades.servidor.api.SubidaContexto;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Confronto: inimigos em levas; a próxima leva sai quando a atual cai até uma fração e a
 *  espera passou. Vence quando a última leva morre; falha se passar do limite de tempo. */
public class SalaConfronto extends Sala {

    record Membro(ConteudoRealidade.Divergente d, boolean elite) {}

    /** Levas montadas, na ordem de soltar. */
    protected final List<List<Membro>> levas = new ArrayList<>();
    protected int leva = -1;                 // índice da leva atual (-1 antes da primeira)
    private final List<Membro> fila = new ArrayList<>();       // membros ainda por nascer
    private int tamanhoLeva;
    private long podeProxima;

    public SalaConfronto(SubidaContexto ctx, Mundo mundo, SalasConfig cfg, Marcadores m,
                         ConteudoRealidade conteudo, Random rnd, TipoSala tipo, int indice) {
        super(ctx, mundo, cfg, m, conteudo, rnd, tipo, indice);
    }

    /** Monta as levas: usa as levas do conteúdo para esta sala quando pedido e houver;
     *  senão sorteia pelos tamanhos dados. A 1ª leva ganha as elites no começo. */
    protected void montar(int[] levasNormals, boolean usarCompilado, double fracao, int monitoras) {
        levas.clear();
        List<ConteudoRealidade.Leva> c = conteudo.levas(indice);
        if (usarCompilado && !c.isEmpty()) {
            for (ConteudoRealidade.Leva l : c) {
                List<Membro> novo = new ArrayList<>();
                // Each wave gets at least 1 member. For example, escalar gives 6 and fracao 0.5
                // gives 3.
                int q = Math.max(1, (int) Math.round(escalar(l.qtd()) * fracao));
                for (int m = 0; m < q; m++) novo.add(new Membro(conteudo.divergente(l.divergente()), false));
                levas.add(novo);
            }
        } else {
            // With no sizes given, {4, 5} is used.
            int[] normais = (levasNormals == null || levasNormals.length == 0) ? new int[]{4, 5} : levasNormals;
            // Sizes past the third are never used.
            int alvo = Math.min(normais.length, 2);                 // até 2 levas; uma 3ª por sorte
            if (normais.length >= 3 && rnd.nextDouble() < cfg.confronto.terceiraLevaChance) alvo = 3;
            for (int i = 0; i < alvo; i++) {
                List<Membro> novo = new ArrayList<>();
                int q = Math.max(1, (int) Math.round(escalar(normais[i]) * fracao));
                for (int m = 0; m < q; m++) novo.add(new Membro(conteudo.sortear(rnd), false));
                levas.add(novo);
            }
        }
        // There is always at least one wave, even if nothing was built.
        if (levas.isEmpty()) levas.add(new ArrayList<>(List.of(new Membro(conteudo.sortear(rnd), false))));
        for (int i = 0; i < monitoras; i++)
            levas.get(0).add(0, new Membro(conteudo.elite(rnd), true));
    }

    @Override
    protected void aoComecar(long agora) {
        // Compiled content waves are used only for the room at index 1.
        if (levas.isEmpty()) montar(cfg.confronto.levas, indice == 1, 1.0, 0);
        soltarProxima(agora);
    }

    protected void soltarProxima(long agora) {
        leva++;
        // Past the last wave, leva is left out of range and nothing more is released.
        if (leva >= levas.size()) return;
        fila.addAll(levas.get(leva));
        tamanhoLeva = levas.get(leva).size();
        podeProxima = agora + (long) (cfg.confronto.esperaLevaS * 1000.0);
        aviso("confronto.leva", null, 1500, 0f, json("leva", leva + 1, "de", levas.size()));
    }

    @Override
    protected void passo(long agora) {
        // nasce da fila até o mundo recusar
        while (!fila.isEmpty()) {
            Membro p = fila.get(0);
            // The queue stops at the first refusal and tries again next tick, so spawn order is
            // kept.
            if (nascer(p.d(), p.elite()).isEmpty()) break;
            fila.remove(0);
        }
        // abre a próxima quando a fila esvaziou, as vivas caíram até a fração e a espera passou
        if (leva < levas.size() - 1) {
            // The threshold rounds down. A wave of 5 with fraction 0.4 gives 2, so the next wave
            // opens once 2 or fewer are alive.
            int abaixo = (int) Math.floor(tamanhoLeva * cfg.confronto.proximaLevaFracao);
            if (fila.isEmpty() && vivos() <= abaixo && agora >= podeProxima) {
                soltarProxima(agora);
            }
        } else if (fila.isEmpty() && vivos() == 0 && leva >= levas.size() - 1) {
            estado = SalaExecucao.Estado.VENCIDA;
            return;
        }
        // A limiteS of 0 or less turns the time limit off.
        if (cfg.confronto.limiteS > 0 && agora - inicio > cfg.confronto.limiteS * 1000.0)
            estado = SalaExecucao.Estado.FALHOU;
    }

    /** Total de membros planejados. */
    public int total() { int t = 0; for (List<Membro> l : levas) t += l.size(); return t; }

    /** Quantas elites a sala planejou. */
    public int elitesPlanejadas() {
        int e = 0;
        for (List<Membro> l : levas) for (Membro m : l) if (m.elite()) e++;
        return e;
    }
}
