package com.dragonminez.champions.api.avisos;

import com.dragonminez.champions.avisos.Avisos;

import java.util.Map;

/**
 * Entrada pública dos avisos do servidor: o aviso entregue, quem o ouve e a inscrição por id.
 * A fila e a entrega ficam em {@link Avisos}.
 */
public final class ChampionsAvisosApi {

    private ChampionsAvisosApi() {
    }

    /** Um aviso: tipo, uuid do jogador (ou ""), nome de quem o originou (ou ""), hora e campos. */
    public record Aviso(String tipo, String uuid, String nome, long ms, Map<String, String> dados) {

        /** O campo, ou "" quando ausente. */
        public String get(String chave) {
            String v = dados == null ? null : dados.get(chave);
            return v == null ? "" : v;
        }

        /** O campo como inteiro; ausente ou não numérico dá {@code padrao}. */
        public long inteiro(String chave, long padrao) {
            try {
                return Long.parseLong(get(chave).trim());
            } catch (NumberFormatException naoNumero) {
                return padrao;
            }
        }

        /** O campo é "true", "1" ou "sim". */
        public boolean sim(String chave) {
            String v = get(chave).trim();
            return "true".equalsIgnoreCase(v) || "1".equals(v) || "sim".equalsIgnoreCase(v);
        }
    }

    /** Quem recebe os avisos de uma inscrição. */
    @FunctionalInterface
    public interface Ouvinte {
        void aviso(Aviso aviso);
    }

    /** Inscreve o ouvinte sob o id com o filtro de tipos; "" quando deu certo, senão o código do erro. */
    public static String ouvir(String id, String filtro, Ouvinte ouvinte) {
        return Avisos.inscrever(id, filtro, ouvinte);
    }

    /** Cancela a inscrição do id; false se não havia. */
    public static boolean parar(String id) {
        return Avisos.cancelar(id);
    }
}
