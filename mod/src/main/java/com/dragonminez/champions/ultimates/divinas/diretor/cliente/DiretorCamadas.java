package com.dragonminez.champions.ultimates.divinas.diretor.cliente;

import com.dragonminez.champions.ultimates.divinas.diretor.Quadro;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Camadas extras que o diretor desenha no fundo e na frente do quadro, registradas por chave.
 * Uma camada que falha sai da lista.
 */
public final class DiretorCamadas {

    /**
     * Static registry only.
     */
    private DiretorCamadas(){}

    private static final Logger LOG = LoggerFactory.getLogger("DiretorDivino");
    /**
     * Insertion order is the drawing order. Putting an existing key again replaces the layer in
     * its old slot.
     */
    private static final Map<String, Camada> FUNDO = new LinkedHashMap<>();
    private static final Map<String, Camada> FRENTE = new LinkedHashMap<>();

    /** Algo que se desenha numa camada do quadro, com a tecnica da vez. */
    @FunctionalInterface
    public interface Camada { void desenhar(RenderLevelStageEvent event, Quadro quadro, String tecnica); }
    /** Pinta no fundo; camada nula tira a chave. */
    public static void fundo(String chave, Camada camada) { por(FUNDO, chave, camada); }

    /** Pinta na frente; camada nula tira a chave. */
    public static void frente(String chave, Camada camada) { por(FRENTE, chave, camada); }
    /**
     * Keys are shared between callers, so registering under a used key replaces that layer.
     */
    private static void por(Map<String, Camada> camadas, String chave, Camada camada) {
        if (camada == null) camadas.remove(chave);
        else camadas.put(chave, camada);
    }

    public static boolean deFora(){ return DiretorCliente.deFora(); }
    static void desenharFundo(RenderLevelStageEvent event, Quadro quadro){ desenhar(FUNDO, event, quadro); }
    static void desenharFrente(RenderLevelStageEvent event, Quadro quadro){ desenhar(FRENTE, event, quadro); }

    private static void desenhar(Map<String, Camada> camadas, RenderLevelStageEvent event, Quadro quadro){
        if (camadas.isEmpty()) return;
        List<String> queQuebrou = new ArrayList<>();
        for (Map.Entry<String, Camada> camada : camadas.entrySet()) {
            // Each layer is guarded separately so one failure does not stop the rest of this
            // frame.
            try { camada.getValue().desenhar(event, quadro, DiretorCliente.tecnica()); }
            catch (RuntimeException altritonada) {
                // registra a falha; toda camada que falhou sai da lista
                LOG.error("[{}] a camada {} falhou e fica de fora", DiretorCliente.tecnica(), camada.getKey(), altritonada);
                queQuebrou.add(camada.getKey());
            }
        }

        // Removed after the loop, because removing while iterating would throw
        // ConcurrentModificationException. Every layer that failed in the same call is removed.
        camadas.keySet().removeAll(queQuebrou);
    }
}
