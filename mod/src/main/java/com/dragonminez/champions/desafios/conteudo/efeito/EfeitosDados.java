package com.dragonminez.champions.desafios.conteudo.efeito;

import com.dragonminez.champions.desafios.servidor.DsCorrida;
import com.dragonminez.champions.desafios.servidor.DsMembro;
import com.dragonminez.champions.desafios.servidor.dados.DsJson;
import com.dragonminez.champions.desafios.servidor.nucleo.DsAjustes;
import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;

/**
 * Aplicação tabular dos efeitos declarados em {@code parametros.efeito} de bençãos
 * e dádivas. Mutações são por jogador e reversíveis por remoção exata da mesma
 * contribuição registrada.
 */
public final class EfeitosDados {
    private EfeitosDados(){}

    static final String CONTRIB="b.contrib.";// marcador de contribuicao por instancia no membro.
    static final int SEGUNDOS=600;

    /** {@code penetracaoDoAtacante} da configuração: true → own_penetration. */
    static boolean penetracaoDoAtacante(DsCorrida corrida){
        // A missing or malformed "justica" block falls back to true.
        try{return DsJson.b(DsJson.obj(corrida.retrato().geral().bruto(),"justica"),"penetracaoDoAtacante",true);}
        catch(RuntimeException e){return true;}
    }

    /** Valor por pilha do bloco JSON (aceita {@code valor} escalar ou {@code porPilha}). */
    public static double valor(JsonObject par,double padrao){
        if(DsJson.tem(par,"porPilha"))return DsJson.d(par,"porPilha",padrao);
        return DsJson.d(par,"valor",padrao);
    }

    /**
     * Aplica {@code par} (bloco de {@code parametros} do arquivo) ao possuidor.
     * Idempotente: remove a instância previa desta mesma fonte antes de reaplicar.
     * @param forca fator de escala do efeito.
     */
    public static void aplicar(DsCorrida corrida,ServerPlayer player,String tipo,String id,JsonObject par,double forca){
        if(corrida==null||player==null||par==null)return;
        DsMembro membro=corrida.membro(player);
        // Undoing first means a repeated aplicar, for example with a new forca, replaces the
        // previous contribution instead of stacking on top of it.
        remover(corrida,player,tipo,id,par);// primeiro desfaz (imunidade a duplicação).
        String efeito=DsJson.str(par,"efeito","");
        // Negative forca is clamped to 0. Example: golpe_firme at forca 3 gives 0.06*3=0.18, which
        // becomes outgoing 1.18.
        double v=valor(par,0)*Math.max(0,forca);
        String nome=tipo+"_"+id;
        switch(efeito){
            case "outgoing","speed"->corrida.efeitos().efeito(player,nome,efeito,1.0+v,SEGUNDOS);
            // Incoming never drops below 0.30. For v=0.8 the result is 0.30, not 0.20.
            case "incoming"->corrida.efeitos().efeito(player,nome,efeito,Math.max(0.30,1.0-v),SEGUNDOS);
            case "penetration"->corrida.efeitos().efeito(player,nome,
                penetracaoDoAtacante(corrida)?"own_penetration":efeito,Math.min(0.9,v),SEGUNDOS);
            case "ajuste","corrida"->{
                DsAjustes ajustes="corrida".equals(efeito)?corrida.ajustes():(membro==null?null:membro.ajustes());
                if(ajustes==null)return;
                String chave=DsJson.str(par,"chave",""),modo=DsJson.str(par,"modo","somar");
                double val=valor(par,0);
                // mult gives val^forca with val at least 0.01; socorrista 0.75 at forca 2 gives
                // 0.5625. fator gives 1+val*forca; folego 0.40 at forca 2 gives 1.8. somar uses v.
                double pot=switch(modo){case "mult"->Math.pow(Math.max(0.01,val),Math.max(0,forca));case "fator"->1.0+val*Math.max(0,forca);default->v;};
                if("somar".equals(modo))ajustes.somar(chave,pot);else ajustes.mult(chave,pot);
                // The exact value written here is what remover later subtracts (somar) or divides
                // out (mult and fator).
                ajustes.definir(CONTRIB+player.m_20148_()+"."+nome,pot);
            }
            case "marca"->{
                if(membro==null)return;
                membro.ajustes().definir(DsJson.str(par,"chave","b."+id),v);
                membro.ajustes().definir(CONTRIB+player.m_20148_()+"."+nome,v);
            }
            case "vida"->{
                if(membro==null)return;
                // The epsilon absorbs floating error, so 0.9999999 floors to 1. Any v below 1
                // still grants 1.
                int g=(int)Math.max(1,Math.floor(v+1e-6));
                int teto=DsJson.i(par,"teto",4);
                // a concessao é marcada por nome e nunca re-concede vida ja ganha.
                if(!membro.ajustes().tem(CONTRIB+player.m_20148_()+"."+nome+".feito")){
                    membro.ganharVida(g,teto);
                    // vidas.max guarda o maior total atingido, limitado ao teto.
                    membro.ajustes().definir("vidas.max",Math.max(membro.ajustes().valor("vidas.max",0),Math.min(teto,membro.vidas())));
                }
                membro.ajustes().definir(CONTRIB+player.m_20148_()+"."+nome+".feito",1.0);
            }
            default->{}
        }
    }

    /** Remove EXATAMENTE a contribuicao que {@link #aplicar} registrou para esta instancia. */
    public static void remover(DsCorrida corrida,ServerPlayer player,String tipo,String id,JsonObject par){
        if(corrida==null||player==null||par==null)return;
        DsMembro membro=corrida.membro(player);
        String efeito=DsJson.str(par,"efeito","");
        String nome=tipo+"_"+id;
        switch(efeito){
            case "outgoing","speed","incoming","penetration"->corrida.efeitos().remover(player,nome);
            case "ajuste","corrida"->{
                DsAjustes ajustes="corrida".equals(efeito)?corrida.ajustes():(membro==null?null:membro.ajustes());
                if(ajustes==null)return;
                String contrib=CONTRIB+player.m_20148_()+"."+nome;
                // Without a recorded contribution this does nothing, so calling remover before
                // aplicar is harmless.
                if(!ajustes.tem(contrib))return;
                double antigo=ajustes.valor(contrib,0);
                String chave=DsJson.str(par,"chave","");
                if("somar".equals(DsJson.str(par,"modo","somar")))ajustes.somar(chave,-antigo);
                else if(Math.abs(antigo)>1e-9)ajustes.mult(chave,1.0/antigo);
                ajustes.remover(contrib);
            }
            case "marca"->{
                if(membro==null)return;
                String contrib=CONTRIB+player.m_20148_()+"."+nome;
                if(!membro.ajustes().tem(contrib))return;
                // This deletes the whole marker key, not only this instance's share.
                membro.ajustes().remover(DsJson.str(par,"chave","b."+id));
                membro.ajustes().remover(contrib);
            }
            default->{}// vida: concessao permanente, sem contrapartida.
        }
    }

    /** Soma (0 quando ausente) de uma marca do membro — a leitura que os sistemas comuns usam. */
    public static double marca(DsCorrida corrida,ServerPlayer player,String chave){
        DsMembro m=corrida==null||player==null?null:corrida.membro(player);
        return m==null?0:m.ajustes().soma(chave);
    }
}
