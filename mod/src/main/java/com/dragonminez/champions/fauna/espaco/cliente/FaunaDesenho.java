package com.dragonminez.champions.fauna.espaco.cliente;

import com.dragonminez.champions.fauna.espaco.EspecieDef;
import com.dragonminez.champions.fauna.espaco.Especies;
import com.dragonminez.champions.fauna.espaco.FaunaClienteDesenho;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoCliente;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoEntidades;
import com.dragonminez.champions.fauna.espaco.entidade.FaunaEspacoEntity;
import com.dragonminez.champions.fauna.espaco.rede.FaunaEventoS2C;
import com.dragonminez.champions.fauna.espaco.rede.FaunaListaS2C;
import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Porta do desenho da fauna no cliente: diz se ele está ligado, reconhece as entidades e os tipos
 * da fauna, recebe do espelho do cliente a lista e os eventos do desenho (parâmetros, cartão,
 * escuridão) e limpa todo o estado do desenho.
 */
public final class FaunaDesenho {
    private FaunaDesenho() {
    }

    /** Desenho de auditoria: ignora as chaves de redução e de efeitos novos. */
    public static volatile boolean auditoria;

    private static final Set<String> FALHAS = new HashSet<>();

    /** Recebe do espelho do cliente o que é do desenho. */
    private static final FaunaClienteDesenho OUVINTE = new FaunaClienteDesenho() {
        @Override
        public void aoLista(List<FaunaListaS2C.Item> mudou, List<Integer> saiu, boolean completa) {
            if (completa) {
                Set<Integer> ids = new HashSet<>();
                for (FaunaListaS2C.Item i : mudou) ids.add(i.id());
                FaunaLista.manterSo(ids);
            }
            for (Integer id : saiu) FaunaLista.tirar(id);
            long agora = FaunaEspacoCliente.agoraMs();
            for (FaunaListaS2C.Item i : mudou) {
                EspecieDef d = Especies.porIndice(i.especie());
                FaunaLista.atualizar(i.id(), d == null ? null : d.id(), i.x(), i.y(), i.z(), i.yaw(), i.escala(), agora);
            }
        }

        @Override
        public void aoEvento(FaunaEventoS2C e) {
            switch (e.tipo()) {
                case "desenho" -> DesenhoParametros.aplicar(e.texto());
                case FaunaEventoS2C.CARTAO -> {
                    EspecieDef d = Especies.porIndice(e.especie());
                    if (d != null) FaunaCartao.mostrar(d.id());
                }
                case FaunaEventoS2C.ESCURIDAO -> FaunaProfundezas.doServidor(e.a());
                default -> {
                }
            }
        }

        @Override
        public void aoLimpar() {
            limpar();
        }
    };

    static {
        FaunaEspacoCliente.desenho(OUVINTE);
    }

    /** O desenho roda quando a fauna está ligada neste mundo. */
    public static boolean ativo() {
        return FaunaEspacoCliente.ativo();
    }

    /** Id da espécie de uma entidade da fauna, ou null. */
    public static String especieDe(Entity ent) {
        if (ent instanceof FaunaEspacoEntity f) return f.especie();
        EspecieDef d = ent == null ? null : FaunaEspacoEntidades.especie(ent.m_6095_());
        return d == null ? null : d.id();
    }

    /** Tipo de entidade de uma espécie da fauna com corpo ({@code dragonminez:fauna_espaco_<id>}). */
    public static boolean ehTipoFauna(ResourceLocation id) {
        if (id == null || !"dragonminez".equals(id.m_135827_())) return false;
        String caminho = id.m_135815_();
        if (!caminho.startsWith(EspecieDef.PREFIXO_TIPO)) return false;
        EspecieDef d = Especies.porId(caminho.substring(EspecieDef.PREFIXO_TIPO.length()));
        return d != null && d.temEntidade();
    }

    /** Registra uma falha do desenho uma vez por lugar. */
    public static void avisarFalha(String onde, Throwable falha) {
        boolean nova;
        synchronized (FALHAS) {
            nova = FALHAS.add(onde);
        }
        if (nova) LogUtils.getLogger().warn("[fauna] desenho falhou em {}: {}", onde, falha.toString());
    }

    /** Zera todo o estado do desenho. */
    public static void limpar() {
        FaunaPasse.limpar();
        FaunaFx.limpar();
        FaunaRegrasFx.limpar();
        FaunaLista.limpar();
        FaunaCorpos.limpar();
        FaunaAvisos.limpar();
        FaunaCentelhas.limpar();
        FaunaCartao.limpar();
        FaunaProfundezas.limpar();
        FaunaImpostores.soltar(true, System.currentTimeMillis());
    }
}
