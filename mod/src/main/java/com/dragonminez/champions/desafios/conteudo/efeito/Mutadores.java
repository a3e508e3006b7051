package com.dragonminez.champions.desafios.conteudo.efeito;

import com.dragonminez.champions.desafios.comum.DsRank;
import com.dragonminez.champions.desafios.servidor.DsCorrida;
import com.dragonminez.champions.desafios.servidor.DsUnidade;
import com.dragonminez.champions.desafios.servidor.dados.DsJson;
import com.dragonminez.champions.desafios.servidor.dados.DsMutadorDef;
import com.dragonminez.champions.desafios.servidor.nucleo.Mutador;
import com.dragonminez.champions.desafios.servidor.nucleo.RegistroConteudo;
import com.dragonminez.champions.desafios.servidor.nucleo.SalaCtx;
import com.google.gson.JsonObject;

import java.util.function.Consumer;

/**
 * Catálogo tabular de mutadores. Cada mutador altera ajustes nomeados da corrida,
 * lendo seus parâmetros do arquivo da corrida quando existirem e usando os
 * padrões embutidos caso contrário.
 */
public final class Mutadores {
    private Mutadores(){}

    /** Parâmetro vivo do arquivo com fallback embutido. */
    static double parametro(DsCorrida c,String id,String campo,double padrao){
        DsMutadorDef def=c==null?null:c.retrato().mutadores().get(id);
        JsonObject params=def==null?null:def.parametros();
        // Both a missing parameter block and a missing field fall back to padrao.
        return params==null?padrao:DsJson.d(params,campo,padrao);
    }

    /** Mutador cujo efeito é um único consumidor aplicado à corrida. */
    private record Simples(String id,Consumer<DsCorrida> efeito)implements Mutador{
        /**
         * A null run is ignored instead of reaching the consumer.
         */
        @Override public void aplicar(DsCorrida c){if(c!=null)efeito.accept(c);}
    }

    public static void registrar(){
        RegistroConteudo.mutador(new Simples("horda_densa",c->{
            // Effects use mult and somar, so several mutators touching the same key compose.
            // definir overwrites whatever was there.
            c.ajustes().mult("inimigos.contagem",parametro(c,"horda_densa","contagem",1.30));
            c.ajustes().mult("inimigos.vidaComuns",parametro(c,"horda_densa","vidaComuns",0.75));
        }));
        RegistroConteudo.mutador(new Simples("vidro",c->{
            c.ajustes().mult("jogadores.danoCausado",parametro(c,"vidro","danoCausado",1.15));
            c.ajustes().mult("jogadores.danoRecebido",parametro(c,"vidro","danoRecebido",1.15));
        }));
        RegistroConteudo.mutador(new Simples("gravidade",c->{
            c.ajustes().mult("todos.velocidade",parametro(c,"gravidade","velocidade",0.88));
            c.ajustes().mult("avisos.fator",parametro(c,"gravidade","aviso",1.15));
        }));
        RegistroConteudo.mutador(new Simples("elite_dupla",c->{
            c.ajustes().somar("elites.afixosExtra",parametro(c,"elite_dupla","afixos",1));
            c.ajustes().somar("elites.extra",parametro(c,"elite_dupla","elites",1));
        }));
        RegistroConteudo.mutador(new Simples("fenda_instavel",c->{
            c.ajustes().mult("agenda.peso.reforco",parametro(c,"fenda_instavel","pesoReforco",2.0));
            // This sets an absolute flag, unlike the multipliers above.
            c.ajustes().definir("portais.orbeAoFechar",1);
        }));
        RegistroConteudo.mutador(new Simples("lua_cheia",c->{
            c.ajustes().mult("inimigos.dano",parametro(c,"lua_cheia","danoInimigos",1.10));
            // The default is negative, so this lowers the boss power-ball rise by 20.
            c.ajustes().somar("chefe.bolaPoderSubida",parametro(c,"lua_cheia","bolaPoderSubida",-20));
        }));
        RegistroConteudo.mutador(new KiVolatil());
        RegistroConteudo.mutador(new Simples("ecos",c->c.ajustes().definir("eventos.ecos",parametro(c,"ecos","ecos",2))));
        // Fenda-Generosa: altar.opcoes passa a ser no mínimo o parâmetro opcoes.
        RegistroConteudo.mutador(new Simples("fenda_generosa",c->c.ajustes().definir("altar.opcoes",
            Math.max(c.ajustes().valor("altar.opcoes",3),parametro(c,"fenda_generosa","opcoes",4)))));
        // bencao_fenda: liga a flag bencao.inicial.
        RegistroConteudo.mutador(new Simples("bencao_fenda",c->c.ajustes().definir("bencao.inicial",1)));
    }

    /**
     * ki_volatil: liga {@code comuns.explodem} e marca como voláteis as unidades
     * de rank MASSA e NORMAL ao surgirem.
     */
    static final class KiVolatil implements Mutador{
        @Override public String id(){return "ki_volatil";}
        @Override public void aplicar(DsCorrida c){if(c!=null)c.ajustes().definir("comuns.explodem",1);}
        @Override public void aoSpawn(SalaCtx c,DsUnidade u){
            if(u==null)return;
            // Only MASSA and NORMAL units are marked. Other ranks spawn unchanged.
            if(u.rank()==DsRank.MASSA||u.rank()==DsRank.NORMAL)u.marcar("volatil");
        }
    }

    /** Parâmetros lidos do arquivo da corrida: raio, aviso e dano. */
    public static double[] kiVolatil(DsCorrida c){
        // Callers read this array by position: [0] raio, [1] aviso, [2] dano.
        return new double[]{parametro(c,"ki_volatil","raio",2.5),parametro(c,"ki_volatil","aviso",20),
            parametro(c,"ki_volatil","dano",0.10)};
    }
}
