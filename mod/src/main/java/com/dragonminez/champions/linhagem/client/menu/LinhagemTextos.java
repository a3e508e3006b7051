/*
 * Resolves keyed text with format arguments and reports whether keys exist.
 */
package com.dragonminez.champions.linhagem.client.menu;

public interface LinhagemTextos {
    String t(String chave, Object... args);
    boolean tem(String chave);
}
