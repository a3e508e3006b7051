package com.dragonminez.champions.client.aura.silhueta;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * A silhueta dos atores de cena: um ator não é entidade do mundo, então a cena descreve o corpo
 * ({@link Corpo}) a cada quadro, com o relógio, a velocidade e os pontos da própria cena. O estado
 * de cada ator sai de {@link AuraSilhueta#estadoCena}, que registra aqui os ids vistos;
 * {@link #limpar()} os esquece.
 */
public final class AuraSilhuetaCena {

    private AuraSilhuetaCena() {
    }

    /**
     * Um ator de cena neste quadro.
     *
     * @param paleta     paleta (ou forma NPC) da aura; {@code null} apaga
     * @param intensidade 0..1
     * @param formato    formato da chama ({@code "coluna"} ou {@code null})
     * @param opacidade  opacidade do roteiro, 0..1
     * @param chao       corte do chão, 0..1
     * @param segundos   relógio da linha do tempo da cena
     * @param velocidade velocidade do ator em blocos por segundo ({@code null} = parado)
     * @param pes        pés do ator no mundo da cena
     * @param cabeca     cabeça do ator no mundo da cena
     * @param camera     posição da câmera da cena
     */
    public record Corpo(@Nullable String paleta, float intensidade, @Nullable String formato, float opacidade,
                        float chao, double segundos, @Nullable Vec3 velocidade, Vec3 pes, Vec3 cabeca,
                        Vec3 camera) {
    }

    /** Ids de atores com estado de cena. */
    private static final Set<Integer> IDS = ConcurrentHashMap.newKeySet();

    /** Um ator de cena ganhou estado neste quadro. */
    static void visto(int id) {
        IDS.add(id);
    }

    /** Esquece os atores de cena (o estado deles some junto com o da silhueta). */
    public static void limpar() {
        for (Integer id : IDS) {
            AuraSilhueta.esquecer(id);
        }
        IDS.clear();
    }
}
