package com.dragonminez.champions.desafios.conteudo.efeito;

import com.dragonminez.champions.desafios.servidor.DsCorrida;
import com.dragonminez.champions.desafios.servidor.dados.DsBencaoDef;
import com.dragonminez.champions.desafios.servidor.dados.DsDadivaDef;
import com.dragonminez.champions.desafios.servidor.dados.DsDados;
import com.dragonminez.champions.desafios.servidor.dados.DsJson;
import com.dragonminez.champions.desafios.servidor.nucleo.Bencao;
import com.dragonminez.champions.desafios.servidor.nucleo.RegistroConteudo;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

/**
 * Catálogo tabular de bençãos e dádivas. Cada entrada declara um
 * {@code parametros.efeito} que {@link EfeitosDados} aplica por jogador e escala
 * com {@code forca}:
 *
 * <ul>
 *   <li>{@code outgoing}/{@code incoming}/{@code speed} → efeito nomeado.</li>
 *   <li>{@code penetration} → {@code own_penetration} ou {@code penetration} conforme
 *       {@code penetracaoDoAtacante} da configuração.</li>
 *   <li>{@code ajuste} → ajuste nomeado no membro (somar/mult/fator).</li>
 *   <li>{@code marca} → marcador no membro lido pelos sistemas comuns.</li>
 *   <li>{@code corrida} → ajuste compartilhado da corrida.</li>
 *   <li>{@code vida} → concede vidas até o {@code teto} declarado.</li>
 * </ul>
 *
 * Marcadores declarados: {@code b.pele_namek}, {@code b.escudo_kaioh},
 * {@code b.cacador}, {@code b.quebra_guarda}, {@code b.reflexo}.
 */
public final class Bencaos {
    private Bencaos(){}

    /**
     * These keys must match the "chave" values of the marca defaults below. Note that
     * cacador_elites writes b.cacador, not b.cacador_elites.
     */
    public static final String M_PELE_NAMEK="b.pele_namek", M_ESCUDO_KAIOH="b.escudo_kaioh",
        M_CACADOR="b.cacador", M_QUEBRA_GUARDA="b.quebra_guarda", M_REFLEXO="b.reflexo";

    /** Padrões embutidos (efeito/valor) — fallback quando o arquivo não traz parâmetros. */
    static final Map<String, JsonObject> PADRAO_BENCAO=new LinkedHashMap<>();
    static final Map<String, JsonObject> PADRAO_DADIVA=new LinkedHashMap<>();
    static {
        // Bençãos declare a flat "valor" and dádivas declare "porPilha". EfeitosDados.valor reads
        // porPilha first when both are present.
        bencao("furia_saiyajin","{\"efeito\":\"outgoing\",\"valor\":0.10}");
        bencao("guarda_ferro","{\"efeito\":\"incoming\",\"valor\":0.10}");
        bencao("ki_penetrante","{\"efeito\":\"penetration\",\"valor\":0.12}");
        bencao("passos_vento","{\"efeito\":\"speed\",\"valor\":0.10}");
        bencao("sede_batalha","{\"efeito\":\"ajuste\",\"chave\":\"cura.abate\",\"modo\":\"somar\",\"valor\":0.02}");
        bencao("pele_namek","{\"efeito\":\"marca\",\"chave\":\"b.pele_namek\",\"valor\":0.01}");
        bencao("escudo_kaioh","{\"efeito\":\"marca\",\"chave\":\"b.escudo_kaioh\",\"valor\":1.0}");
        bencao("cacador_elites","{\"efeito\":\"marca\",\"chave\":\"b.cacador\",\"valor\":0.20}");
        bencao("quebra_guarda","{\"efeito\":\"marca\",\"chave\":\"b.quebra_guarda\",\"valor\":0.20}");
        bencao("reflexo_perfeito","{\"efeito\":\"marca\",\"chave\":\"b.reflexo\",\"valor\":0.40}");
        // The grant is at least 1 life and cannot raise the total above teto.
        bencao("segunda_chance","{\"efeito\":\"vida\",\"valor\":1,\"teto\":4}");
        bencao("mao_amiga","{\"efeito\":\"ajuste\",\"chave\":\"reviver.tempo\",\"modo\":\"mult\",\"valor\":0.6}");
        dadiva("golpe_firme","{\"efeito\":\"outgoing\",\"porPilha\":0.06}");
        dadiva("couraca","{\"efeito\":\"incoming\",\"porPilha\":0.06}");
        dadiva("pes_leves","{\"efeito\":\"speed\",\"porPilha\":0.07}");
        dadiva("ki_afiado","{\"efeito\":\"penetration\",\"porPilha\":0.08}");
        dadiva("vampiro_batalha","{\"efeito\":\"ajuste\",\"chave\":\"cura.abate\",\"modo\":\"somar\",\"porPilha\":0.015}");
        dadiva("socorrista","{\"efeito\":\"ajuste\",\"chave\":\"reviver.tempo\",\"modo\":\"mult\",\"porPilha\":0.75}");
        dadiva("folego","{\"efeito\":\"ajuste\",\"chave\":\"powerup.duracao\",\"modo\":\"fator\",\"porPilha\":0.40}");
        dadiva("ritmo","{\"efeito\":\"ajuste\",\"chave\":\"combo.janela\",\"modo\":\"somar\",\"porPilha\":20}");
        dadiva("olho_ouro","{\"efeito\":\"corrida\",\"chave\":\"chance.dourado\",\"modo\":\"somar\",\"porPilha\":0.15}");
        dadiva("guardiao_cristal","{\"efeito\":\"ajuste\",\"chave\":\"cristal.regen\",\"modo\":\"somar\",\"porPilha\":0.005}");
    }
    private static void bencao(String id,String json){PADRAO_BENCAO.put(id,DsJson.parse(json));}
    private static void dadiva(String id,String json){PADRAO_DADIVA.put(id,DsJson.parse(json));}

    /** Parâmetros vivos de uma bênção: arquivo da corrida > padrão embutido. */
    static JsonObject parBencao(DsCorrida c,String id){
        DsBencaoDef def=c==null?null:c.retrato().bencaos().get(id);
        JsonObject p=def==null?null:def.parametros();
        // File parameters win only when they contain "efeito". Otherwise the built-in default is
        // used. An id with neither gets an empty object, which EfeitosDados treats as an unknown
        // effect and does nothing with.
        return p!=null&&DsJson.tem(p,"efeito")?p:PADRAO_BENCAO.getOrDefault(id,new JsonObject());
    }
    static JsonObject parDadiva(DsCorrida c,String id){
        DsDadivaDef def=c==null?null:c.retrato().dadivas().get(id);
        JsonObject p=def==null?null:def.parametros();
        return p!=null&&DsJson.tem(p,"efeito")?p:PADRAO_DADIVA.getOrDefault(id,new JsonObject());
    }

    /** Implementação única de contrato: os parâmetros são lidos a cada aplicação/remoção. */
    static final class Dados implements Bencao{
        private final String id;private final boolean dadiva;
        Dados(String id,boolean dadiva){this.id=id;this.dadiva=dadiva;}
        @Override public String id(){return id;}
        @Override public void aplicar(DsCorrida c,ServerPlayer p,float forca){
            // Parameters are read again on every call. remover therefore undoes using whatever
            // chave and modo are in force at removal time, not the ones used when the effect was
            // applied.
            JsonObject par=dadiva?parDadiva(c,id):parBencao(c,id);
            EfeitosDados.aplicar(c,p,dadiva?"dadiva":"bencao",id,par,forca);
        }
        @Override public void remover(DsCorrida c,ServerPlayer p){
            JsonObject par=dadiva?parDadiva(c,id):parBencao(c,id);
            EfeitosDados.remover(c,p,dadiva?"dadiva":"bencao",id,par);
        }
    }

    public static void registrar(){
        // LinkedHashMap keeps the declaration order, so handlers are registered in the order
        // listed above.
        for(String id:PADRAO_BENCAO.keySet())RegistroConteudo.bencao(new Dados(id,false));
        for(String id:PADRAO_DADIVA.keySet())RegistroConteudo.dadiva(new Dados(id,true));
    }

    /**
     * Complemento do registro guiado por dados: registra handlers para entradas do
     * catálogo carregado que ainda não têm — as já registradas NÃO são sobrescritas.
     */
    public static void registrarDoRetrato(DsDados.Retrato r){
        if(r==null)return;
        // Existing handlers are never replaced, so built-in entries keep the Dados created in
        // registrar.
        for(String id:r.bencaos().keySet()){if(RegistroConteudo.bencaoPorId(id)==null)RegistroConteudo.bencao(new Dados(id,false));}
        for(String id:r.dadivas().keySet()){if(RegistroConteudo.dadivaPorId(id)==null)RegistroConteudo.dadiva(new Dados(id,true));}
    }

    /** Reflexo Perfeito: após a esquiva, aumenta o dano causado por 3 ticks. */
    public static void esquivaPerfeita(DsCorrida c,ServerPlayer p){
        double v=EfeitosDados.marca(c,p,M_REFLEXO);
        if(v<=0)return;
        // Outgoing multiplier is 1+v. With the default 0.40 that gives 1.40 for the next 3 ticks.
        c.efeitos().efeito(p,"reflexo","outgoing",1.0+v,3);
    }

    /**
     * Escudo Kaioh: fora do intervalo de rearme e sem escudo ativo, arma uma redução
     * do próximo dano recebido; o próximo rearme fica guardado nos dados da corrida.
     */
    public static void rearmarKaioh(DsCorrida c,ServerPlayer p,long agora){
        double v=EfeitosDados.marca(c,p,M_ESCUDO_KAIOH);
        if(v<=0)return;
        // The key is per player, so each member of the run keeps its own rearm time.
        String k="b.kaioh.proximo."+p.m_20148_();
        Object prox=c.dados().get(k);
        // A missing value, or one that is not a Long, counts as no pending rearm.
        if(prox instanceof Long t&&agora<t)return;
        // Checking for an active shield first stops a rearm from replacing a shield that has not
        // been spent yet.
        if(c.efeitos().ativo(p,"escudo_kaioh"))return;
        c.efeitos().efeito(p,"escudo_kaioh","next_incoming",0.4,600);
        // Rearm delay is 400/max(1,v) ticks. For v=1.0 the delay is 400, and for v=2.0 it is 200.
        // Values below 1 count as 1, so the delay never exceeds 400.
        c.dados().put(k,agora+Math.round(400.0/Math.max(1,v)));// mais stacks → rearme mais rápido.
    }

    /** Pele de Namek: cura pelo valor da marca se o jogador não levou dano nos últimos 80 ticks. */
    public static void peleNamek(DsCorrida c,ServerPlayer p,long ultimoDano,long agora){
        // ultimoDano and agora must be on the same tick clock. The heal amount is the summed
        // marker value.
        double v=EfeitosDados.marca(c,p,M_PELE_NAMEK);if(v<=0||agora-ultimoDano<80)return;// 80 ticks ⇒ 4s.
        c.efeitos().curar(p,v);
    }
}
