/*
 * Turns a text key and format arguments into display text.
 */
package com.dragonminez.champions.divino.comofunciona;

@FunctionalInterface
public interface ComoFuncionaTextos {
    String t(String chave, Object... args);
}
