package com.dragonminez.champions.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;

/**
 * O ponto único da pergunta "este ser aparece na tela do jogador?".
 *
 * A lista começa vazia: sem regras registradas, nada é ocultado.
 */
public final class NpcOcultoCliente {

    private NpcOcultoCliente() {}

    /** Predicados que dizem "este ser some da tela". */
    private static final List<Predicate<? super Entity>> REGRAS = new CopyOnWriteArrayList<>();

    /** Registra uma regra de ocultação. Nula e duplicada não entram. */
    public static void esconderQuando(Predicate<? super Entity> regra) {
        // Duplicates are found with equals, so the same lambda instance registered twice counts
        // once.
        if (regra != null && !REGRAS.contains(regra)) REGRAS.add(regra);
    }

    /** Verdadeiro quando alguma regra registrada diz que o ser deve sumir. */
    public static boolean oculto(Entity ser) {
        return ser != null && !REGRAS.isEmpty() && alguma(REGRAS, ser);
    }

    /** A regra sobre a lista: uma regra que lança não derruba as outras nem o render. */
    static <E> boolean alguma(Iterable<? extends Predicate<? super E>> regras, E ser) {
        for (Predicate<? super E> regra : regras) {
            try {
                // The first rule that says true wins, and later rules do not run.
                if (regra.test(ser)) return true;
            } catch (RuntimeException | LinkageError erro) {
                // regra defeituosa não esconde ninguém: a entidade aparece.
            }
        }
        // False when every rule said false or threw.
        return false;
    }

    static int regras() { return REGRAS.size(); }

    static void limpar() { REGRAS.clear(); }
}
