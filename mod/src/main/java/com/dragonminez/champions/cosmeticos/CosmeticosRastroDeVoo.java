package com.dragonminez.champions.cosmeticos;

import java.util.function.IntPredicate;

/**
 * Punto de extensión para el rastro de vuelo. Un predicado instalado indica si el rastro de una entidad lo
 * renderiza un pack; sin predicado nada se sustituye. Un error se trata como "no sustituido".
 */
public final class CosmeticosRastroDeVoo {

    private CosmeticosRastroDeVoo() {}

    /**
     * Volatile so an install on one thread is seen by others; instalar never stores null.
     */
    private static volatile IntPredicate substitui = id -> false;

    /** Instala el predicado de sustitución; null restablece el predeterminado (nada sustituido). */
    public static void instalar(IntPredicate predicado) {
        substitui = predicado == null ? id -> false : predicado;
    }

    /** ¿El rastro de vuelo de esta entidad lo renderiza un pack instalado (y el base no debe dibujar el suyo)? */
    public static boolean substitui(int entityId) {
        try {
            return substitui.test(entityId);
        } catch (RuntimeException | LinkageError erro) {
            return false;
        }
    }
}
