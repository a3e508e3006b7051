package com.dragonminez.champions.sintonia.cliente.cajado;

import com.dragonminez.champions.sagarof.cliente.dados.SagaEstado;
import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sagarof.cliente.kit.TextosSaga;

import java.util.ArrayList;
import java.util.List;

/**
 * Tradução dos {@link SagaEstado.Limite} em texto.
 */
public final class LimiteTexto {

    private LimiteTexto() {}

    /** As partes do limite separadas por " · "; sem nenhuma, o texto de limite livre. */
    public static String de(TextosSaga saga, SagaEstado.Limite limite) {
        // A null limit yields an empty string, not the free-limit text, so dica shows only the
        // name.
        if (limite == null) return "";
        List<String> partes = new ArrayList<>(4);
        // Zero, one and many each have their own key. A negative count adds no part.
        if (limite.fortes() == 0) {
            partes.add(saga.t("sagaui.limite.fortes0"));
        } else if (limite.fortes() == 1) {
            partes.add(saga.t("sagaui.limite.fortes1"));
        } else if (limite.fortes() > 1) {
            partes.add(saga.t("sagaui.limite.fortes", limite.fortes()));
        }
        // Multiplying by 1000L converts to milliseconds in long arithmetic, so large second counts
        // do not overflow int. For example, 90 becomes 90000.
        if (limite.segundos() > 0) partes.add(saga.t("sagaui.limite.tempo", Kit.relogio(limite.segundos() * 1000L)));
        if (limite.semAjuda()) partes.add(saga.t("sagaui.limite.ajuda"));
        if (limite.semRetorno()) partes.add(saga.t("sagaui.limite.retorno"));
        return partes.isEmpty() ? saga.t("sagaui.limite.livre") : String.join(" \u00b7 ", partes);
    }

    /**
     * Texto da dica de uma {@code nota} (1..4) num {@code nivel}: o nome da nota
     * seguido do seu limite, quando houver. No nível 3 com a nota 1 acrescenta
     * o aviso de que não há mais lapida.
     */
    public static String dica(TextosSaga saga, SagaEstado estado, int nivel, int nota) {
        // The clamp only guards the array index; the limit lookup and the nivel == 3 test below
        // use the raw nota.
        String nome = saga.t("cajado.nota." + CajadoVista.NOTAS[Math.max(1, Math.min(4, nota)) - 1]);
        String limite = estado == null ? "" : de(saga, estado.limite(nivel, nota));
        String parte = limite.isEmpty() ? nome : nome + ": " + limite;
        return nivel == 3 && nota == 1 ? parte + "\n" + saga.t("sagaui.limite.nao_lapida") : parte;
    }

    /** Nível-alvo: o próximo a partir do atual (2, 3 ou 4). */
    public static int alvo(int nivelAtual) {
        // The result is always 2..4. 0 or less gives 2, 1 gives 2, and 4 stays 4.
        return nivelAtual <= 0 ? 2 : Math.min(4, nivelAtual + 1);
    }
}
