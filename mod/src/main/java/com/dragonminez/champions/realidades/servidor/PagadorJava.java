package com.dragonminez.champions.realidades.servidor;

import com.dragonminez.champions.api.diarias.ChampionsDailyApi;
import com.dragonminez.champions.api.mundo.ChampionsMundoApi;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Paga as entregas da fila. A API de artefatos é chamada por reflexão.
 *
 * <p>Resultados: {@code ""} = pago; {@code "espera"} = jogador offline ou API ausente;
 * {@code "uuid"} = uuid inválido na ficha; {@code "tipo_desconhecido"} = tipo sem pagador;
 * e o texto de qualquer erro lançado.
 */
final class PagadorJava implements Entregas.Pagador {

    private final MinecraftServer servidor;

    PagadorJava(MinecraftServer servidor) {
        this.servidor = servidor;
    }

    @Override
    public String pagar(Ficha ficha, Ficha.Entrega entrega) {
        final ServerPlayer jogador;
        try {
            // A malformed uuid string makes UUID.fromString throw. That is reported as "uuid"
            // instead of waiting.
            jogador = servidor.m_6846_().m_11259_(UUID.fromString(ficha.uuid));
        } catch (IllegalArgumentException naoUuid) {
            return "uuid";
        }
        if (jogador == null) {
            return "espera";
        }
        final String nome = jogador.m_36316_().getName();
        try {
            return switch (entrega.tipo) {
                case "frag_artefato" -> artefatos("darFragmentosOp", nome, entrega.qtd, entrega.op);
                case "estabilizador" -> artefatos("darEstabilizador", nome, entrega.qtd, entrega.op);
                case "caixa_divergente" -> caixa(nome, entrega.ref, entrega.op);
                case "merito" -> {
                    // A null or "-" ref falls back to "chefe". The quantity is narrowed to int.
                    ChampionsMundoApi.merito(nome, entrega.ref != null && !entrega.ref.equals("-") ? entrega.ref : "chefe",
                            (int) entrega.qtd);
                    yield "";
                }
                case "diaria" -> {
                    ChampionsDailyApi.progresso(nome, entrega.ref != null && !entrega.ref.equals("-") ? entrega.ref : "realidade",
                            (int) entrega.qtd);
                    yield "";
                }
                default -> "tipo_desconhecido";
            };
        } catch (RuntimeException | LinkageError outro) {
            return outro.toString();
        }
    }

    /**
     * {@code darFragmentosOp} (jogador, qtd, op) e {@code darEstabilizador} (jogador, qtd, op):
     * a quantidade é passada como int ou long conforme a assinatura encontrada.
     */
    static String artefatos(String metodo, String jogador, long qtd, String op) {
        Method m = acha(metodo, 3);
        if (m == null) {
            return "espera"; // API de artefatos indisponível
        }
        try {
            Class<?> tipoQtd = m.getParameterTypes()[1];
            // Method.invoke does not convert Long to int, so the box must match the parameter:
            // Integer for int, Long otherwise. The int cast wraps quantities above the int range.
            Number qtdArg = (tipoQtd == int.class || tipoQtd == Integer.class) ? (Number) (int) qtd : qtd;
            return resposta(m.invoke(null, jogador, qtdArg, op));
        } catch (ReflectiveOperationException | IllegalArgumentException erro) {
            return "reflexao:" + erro;
        }
    }

    /** {@code darCaixaDivergente(jogador, ref, op)}; ref "-" vira vazio. */
    static String caixa(String jogador, String token, String op) {
        Method m = acha("darCaixaDivergente", 3);
        if (m == null) {
            return "espera";
        }
        try {
            return resposta(m.invoke(null, jogador, token != null && !token.equals("-") ? token : "", op));
        } catch (ReflectiveOperationException | IllegalArgumentException erro) {
            return "reflexao:" + erro;
        }
    }

    /** {@code boolean} (true = pago); string vazia ou UUID = pago; outra string = motivo. */
    static String resposta(Object retorno) {
        // A void method returns null through invoke, so it counts as paid. Return types other than
        // Boolean or String also count as paid.
        if (retorno == null) return "";
        if (retorno instanceof Boolean b) return b ? "" : "recusado";
        // Only lowercase 36-character ids count as paid; an uppercase one is returned as a reason.
        if (retorno instanceof String s) return s.isEmpty() || s.matches("[0-9a-f-]{36}") ? "" : s;
        return "";
    }

    static Method acha(String nome, int aridade) {
        try {
            // The class is looked up on every call. When it is absent, the result is null and the
            // entrega waits.
            Class<?> api = Class.forName("com.dragonminez.champions.api.artefatos.ChampionsArtefatosApi");
            // getMethods sees only public methods. The first static one with a matching name and
            // arity wins.
            for (Method m : api.getMethods()) {
                if (m.getName().equals(nome) && m.getParameterCount() == aridade
                        && Modifier.isStatic(m.getModifiers())) {
                    return m;
                }
            }
        } catch (ClassNotFoundException | LinkageError no_ha) {
            // API indisponível: a entrega espera
        }
        return null;
    }
}
