package com.dragonminez.champions.armas.cliente;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/**
 * Camada de efeitos adicional do sistema de armas. Cada extensão responde por um {@linkplain #estilo() estilo};
 * o estilo {@code "*"} recebe os eventos de todas as cenas.
 *
 * <p>Uma extensão que lança exceção é desligada por {@link ArmasExtras} e o erro vai para o log; as outras
 * extensões seguem rodando.
 */
public interface ArmasExtensao {

    /** Chave do estilo atendido por esta extensão. */
    String estilo();

    /** Chamado uma vez, no primeiro tick depois do registro ou depois de {@link #reiniciar}. */
    default void criar(ArmasCtx ctx)               {}

    /** Tick do cliente. */
    default void tick(ArmasCtx ctx)                {}

    /** A cada quadro do render, com o tempo decorrido em ms e a fração parcial do tick. */
    default void quadro(ArmasCtx ctx, float dtMillis, float frameTime) {}

    /** Desenho no mundo durante o render do nível. */
    default void desenhar(ArmasCtx ctx, RenderLevelStageEvent ev) {}

    /** Desenho no HUD. */
    default void hud(ArmasCtx ctx, GuiGraphics g, float agora, int largura, int altura) {}

    /** Evento de uma cena ligada ao estilo desta extensão (ou de qualquer cena, para {@code "*"}). */
    default void evento(ArmasCtx ctx, ArmasEv ev) {}

    /** Fim do ciclo: a extensão volta a receber {@link #criar} no próximo tick. */
    default void reiniciar(ArmasCtx ctx)           {}
}
