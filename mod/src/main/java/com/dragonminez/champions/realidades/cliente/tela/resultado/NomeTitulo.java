/*
 * Looks up a title's display name from the client title state for the result screen, and returns
 * an empty string whenever there is no name to show.
 */
package com.dragonminez.champions.realidades.cliente.tela.resultado;

import com.dragonminez.champions.titulos.cliente.TitulosClienteEstado;

final class NomeTitulo {

    private NomeTitulo() {}

    static String de(String id) {
        if (id == null || id.isEmpty()) return "";
        try {
            String nome = TitulosClienteEstado.nome(id);
            return nome == null ? "" : nome;
        } catch (RuntimeException | LinkageError ignored) {
            return "";
        }
    }
}
