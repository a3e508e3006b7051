package com.dragonminez.champions.realidades.servidor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Olho da fila de entregas. Por tentativa, por jogador, o caminho correto:
 * <ul>
 *   <li><b>SUCESSO</b> — entregue: remove da fila, marca como feita (nunca repete);</li>
 *   <li><b>ESPERA</b> — fica na fila, sem contar tentativa;</li>
 *   <li><b>FALHA</b> — soma tentativa; ao bater {@code TENTATIVAS}: devolve o que cobrou, se houver
 *       estorno e reembolsador, e remove.</li>
 * </ul>
 */
public final class Entregas {

    public static final int TENTATIVAS = 5;

    private Entregas() {}

    /** Resultado por entrega: {@code ""}=entregue, {@code null} ou {@code "espera"}=aguarda, outro=falha. */
    public interface Pagador {
        String pagar(Ficha ficha, Ficha.Entrega entrega);
    }

    /** Devolve a cobrança de uma entrega que esgotou as tentativas. */
    public interface Reembolsador {
        void reembolsar(Ficha ficha, Ficha.Entrega entrega);
    }

    /**
     * Waiting entries are left out of mudou because they leave the queue and its counters
     * untouched.
     */
    public record Resumo(int saiu, int espera, int falhou, int devolvida) {
        public boolean mudou() { return saiu + falhou + devolvida > 0; }
    }

    /** Uma rodada sobre a fila de UMA ficha. Cada entrega tem chance ÚNICA de sucesso por rodada. */
    public static Resumo despachar(Ficha ficha, Pagador pagador, Reembolsador reembolsador,
                                   Consumer<String> sino) {
        int saiu = 0, espera = 0, falhou = 0, devolvida = 0;
        // Cópia: a fila pode mudar (remoções) durante a iteração, mas única tentativa por rodada basta.
        for (Ficha.Entrega e : new ArrayList<>(ficha.entregas)) {
            // An entry that reached TENTATIVAS without a refund path stays in the queue but is
            // skipped here until reenviar resets its count.
            if (e.tentativas >= TENTATIVAS) continue; // esgotada: espera só o botão de reenviar
            String resultado;
            try {
                resultado = pagador.pagar(ficha, e);
            } catch (RuntimeException | LinkageError erro) {
                resultado = erro.toString();
            }
            if (resultado == null) resultado = "espera";
            if (resultado.isEmpty()) {
                ficha.entregue(e.op);
                saiu++;
                if (sino != null) sino.accept("entrega " + e.op + " (" + e.tipo + " " + e.ref
                        + " x" + e.qtd + ") para " + ficha.nome);
                continue;
            }
            if ("espera".equals(resultado)) { espera++; continue; }
            // Only real failures reach this line, so the count measures failures and never
            // waiting.
            e.tentativas++;
            falhou++;
            if (sino != null) sino.accept("entrega " + e.op + " para " + ficha.nome
                    + " falhou (" + resultado + "), tentativa " + e.tentativas);
            // The refund runs only on the attempt that reaches TENTATIVAS. Without estorno or
            // reembolsador the entry is kept and later skipped.
            if (e.tentativas >= TENTATIVAS && e.estorno != null && !e.estorno.isEmpty() && reembolsador != null) {
                reembolsador.reembolsar(ficha, e);
                if (e.visual != null && !e.visual.isEmpty()) {
                    // cobrança devolvida: a vantagem visual sai da ficha junto.
                    ficha.visuais.remove(e.visual);
                }
                // Marking it done also puts the op in feitos, so novaEntrega rejects the same op
                // afterwards.
                ficha.entregue(e.op); // sai da fila de qualquer forma — não vira loop eterno
                devolvida++;
                if (sino != null) sino.accept("entrega " + e.op + " falhou " + TENTATIVAS + "x: devolvido "
                        + e.estorno + " (" + e.opCobranca + ")");
            }
        }
        return new Resumo(saiu, espera, falhou, devolvida);
    }

    /** Zera o contador das entregas que já falharam; devolve quantas foram zeradas. */
    public static int reenviar(Ficha ficha) {
        int reenviadas = 0;
        for (Ficha.Entrega e : ficha.entregas) {
            // Exhausted entries are reset too, so they become eligible again in the next round.
            // Waiting entries never counted and are unaffected.
            if (e.tentativas > 0) { e.tentativas = 0; reenviadas++; }
        }
        return reenviadas;
    }

    /** Uma linha por entrega pendente. */
    public static List<String> listar(Ficha ficha) {
        List<String> linhas = new ArrayList<>();
        for (Ficha.Entrega e : ficha.entregas) {
            linhas.add(e.op + " " + e.tipo + " " + e.ref + " x" + e.qtd + " tent=" + e.tentativas);
        }
        return linhas;
    }
}
