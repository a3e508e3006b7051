package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.eventoaovivo.comum.EvMotor;
import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.Minecraft;

import java.util.function.Function;

/**
 * Pós-processamento do evento (gradação de cor por cenário). Sem o passe de shader carregado o pós
 * fica inativo: {@link #ativo()} é falso e quem o chama segue pelo caminho sem pós.
 */
public final class EvPos {

    private EvPos() {}

    /** Gradação do quadro: bloom, exposição, contraste, saturação, sombra/luz, vinheta, grão e estilos. */
    public record Grade(double bloom, double exp, double contraste, double sat, double[] sombra, double[] luz,
                        double vinheta, double grao, double pixel, boolean paleta8, double papel, double silhueta,
                        double agua, int cores) {
        public static final Grade PADRAO = new Grade(0.8, 1.0, 1.05, 1.05, new double[]{0, 0, 0}, new double[]{1, 1, 1},
                0.35, 0.035, 0, false, 0, 0, 0, 0);
    }

    /** Gradação do cenário pelo id; o cliente dos cenários a liga na montagem. */
    public static volatile Function<String, Grade> GRADE = c -> Grade.PADRAO;

    private static boolean ativo;
    private static Grade ultima = Grade.PADRAO;

    /** Se o passe de pós está pronto para compor. */
    public static boolean ativo() { return ativo; }

    /** Prepara o passe antes do evento; sem shader de pós não há o que preparar e ele segue inativo. */
    public static void aquecer() { ativo = false; }

    /** A última gradação composta. */
    public static Grade ultima() { return ultima; }

    /** Compõe o pós do quadro: guarda a gradação do cenário no ar. */
    public static void compor(Minecraft mc, EvMotor.Amostra S, float pt) {
        if (S == null || GRADE == null) return;
        Grade g = GRADE.apply(S.cenario);
        if (g != null) ultima = g;
    }

    /** Copia a imagem de origem para o destino. */
    public static void copiar(RenderTarget de, RenderTarget para) {
        if (de == null || para == null) return;
        para.m_83945_(de);
    }
}
