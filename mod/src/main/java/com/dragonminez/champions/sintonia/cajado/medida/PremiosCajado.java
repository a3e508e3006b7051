package com.dragonminez.champions.sintonia.cajado.medida;

import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.arvore.ArvoreDivinaIds;
import com.dragonminez.champions.sintonia.cajado.CajadoIds;
import com.dragonminez.champions.sintonia.cajado.NotaExame;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.Predicate;

/**
 * Static helpers that turn exercise and exam results into PD payments and numbered star and order
 * receipts.
 */
public final class PremiosCajado {
    private PremiosCajado() { }

    public static final String FONTE_EXERCICIO = "exercicio";
    public static final String FONTE_EXAME = "exame";

    /** Um credito de PD com seu recibo e a fonte que o gerou. */
    public record Pagamento(String recibo, int pd, String fonte) {}

    /** Um PD por exercicio base; null quando a raca falta ou o exercicio nao e base. */
    public static Pagamento exercicio(RacaDivina raca, String id) {
        // Each base exercise earns exactly 1 PD, under a receipt built from raca and id.
        if (raca == null || !CajadoIds.base(id)) return null;
        return new Pagamento(ArvoreDivinaIds.reciboExercicio(raca, id), 1, FONTE_EXERCICIO);
    }

    /** Um pagamento por nota, da primeira ate a atingida, cada um com seu recibo. */
    public static List<Pagamento> exame(RacaDivina raca, int ramo, NotaExame nota) {
        List<Pagamento> saida = new ArrayList<>(4);
        // An out-of-range ramo or a missing nota gives an empty list, never null.
        if (raca == null || nota == null || ramo < 1 || ramo > 3) return saida;
        // Payments are cumulative. A nota of ordinal 2 gives three payments, for ordinals 0, 1 and
        // 2, each with its own receipt and PD_NOTAS entry.
        for (NotaExame cada : NotaExame.values()) {
            if (cada.ordinal() > nota.ordinal()) break;
            saida.add(new Pagamento(ArvoreDivinaIds.reciboExame(raca, ramo, cada.id),
                    ArvoreDivinaIds.PD_NOTAS[cada.ordinal()], FONTE_EXAME));
        }
        return saida;
    }

    /** Todos os pagamentos: os exercicios base aceitos e as notas de cada nivel de 1 a 3. */
    public static List<Pagamento> todos(RacaDivina raca, Predicate<String> base, IntFunction<NotaExame> notaDoRamo) {
        List<Pagamento> saida = new ArrayList<>();
        if (raca == null) return saida;
        for (String id : CajadoIds.exerciciosBase()) if (base.test(id)) saida.add(exercicio(raca, id));
        // A null nota from notaDoRamo adds nothing for that ramo. Exercises come first, then ramos
        // 1 to 3 in order.
        for (int ramo = 1; ramo <= 3; ramo++) saida.addAll(exame(raca, ramo, notaDoRamo.apply(ramo)));
        return saida;
    }

    /** Estrelas de capricho por nota de exame. */
    public static final int[] ESTRELAS_CAPRICHO = { 0, 1, 2, 3 };

    /** Teto de estrelas de capricho e de recibos de pedido. */
    public static final int ESTRELAS_MAX = 10;

    /**
     * ESTRELAS_CAPRICHO is indexed by ordinal. Ordinal 2 with 3 cobaias gives 6, and ordinal 3
     * with 4 cobaias gives 12, capped to 10. Zero or negative cobaias give 0.
     */
    public static int estrelasCapricho(NotaExame nota, int cobaiasOuvidas) {
        if (nota == null || cobaiasOuvidas <= 0) return 0;
        return Math.min(ESTRELAS_MAX, ESTRELAS_CAPRICHO[nota.ordinal()] * cobaiasOuvidas);
    }

    /** Recibos numerados das estrelas de um capricho. */
    public static List<String> recibosEstrela(String caprichoId, int raridadeEnum, int quantas) {
        // Math.max keeps a negative count from reaching the ArrayList constructor, which rejects
        // it; the loop then adds nothing. A count of 3 gives suffixes _1, _2 and _3, with no
        // ESTRELAS_MAX cap here.
        List<String> saida = new ArrayList<>(Math.max(0, quantas));
        for (int n = 1; n <= quantas; n++) saida.add(CajadoIds.reciboEstrela(caprichoId, raridadeEnum) + "_" + n);
        return saida;
    }

    /** Recibos numerados de pedido de um capricho, no maximo ESTRELAS_MAX. */
    public static List<String> recibosPedido(String caprichoId, int quantos) {
        List<String> saida = new ArrayList<>(Math.max(0, quantos));
        // Numbering stops at ESTRELAS_MAX, so asking for 15 gives _1 to _10.
        for (int n = 1; n <= Math.min(ESTRELAS_MAX, quantos); n++) saida.add("event:rof_cajado_pedido_" + caprichoId + "_" + n);
        return saida;
    }
}
