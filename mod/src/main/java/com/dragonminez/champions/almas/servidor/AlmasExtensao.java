package com.dragonminez.champions.almas.servidor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Pontos de extensão do servidor das Almas: ouvintes de combate, campos extras da
 * projeção e ações extras do painel.
 */
public final class AlmasExtensao {

    private AlmasExtensao() { }

    // ── Tipos de aceite informados aos ouvintes ──

    public static final int TIPO_CHAMADO  = 0;
    public static final int TIPO_CONTRA   = 1;
    public static final int TIPO_SUSPIRO  = 2;
    public static final int TIPO_DUPLA    = 3;

    // ── Ouvintes de combate ──

    /** Quem quer saber quando uma Alma é aceita num alvo. */
    public interface OuvinteCombate {
        void aceito(ServerPlayer jogador, String definicao, LivingEntity alvo, int tipo);
    }

    /**
     * Plain ArrayList. Calling ouvir from inside a listener while aceito is looping makes that
     * loop throw.
     */
    private static final List<OuvinteCombate> OUVINTES = new ArrayList<>();

    public static void ouvir(OuvinteCombate o) {
        // No duplicate check: a listener added twice is called twice.
        OUVINTES.add(o);
    }

    /** Avisa todos os ouvintes registrados. */
    public static void aceito(ServerPlayer jogador, String definicao, LivingEntity alvo, int tipo) {
        for (OuvinteCombate o : OUVINTES) {
            try {
                o.aceito(jogador, definicao, alvo, tipo);
            } catch (RuntimeException falha) {
                // Um ouvinte com falha não impede os outros.
                LogUtils.getLogger().error("Almas: ouvinte de combate falhou", falha);
            }
        }
    }

    // ── Campos extras da projeção ──

    private static final Map<String, Function<ServerPlayer, JsonElement>> CAMPOS = new LinkedHashMap<>();

    /**
     * Registra um campo que entra na projeção. O provedor é chamado a cada preenchimento;
     * se devolver {@code null}, o campo fica de fora.
     */
    public static void campo(String nome, Function<ServerPlayer, JsonElement> valor) {
        // Reusing a name replaces the provider but keeps the field's original position in the
        // order.
        CAMPOS.put(nome, valor);
    }

    /** Acrescenta na projeção os campos registrados. */
    public static void preencher(ServerPlayer jogador, JsonObject projecao) {
        // Fields are added in registration order. A name already present in the projection is
        // overwritten.
        CAMPOS.forEach((nome, valor) -> {
            try {
                JsonElement v = valor.apply(jogador);
                if (v != null) projecao.add(nome, v);
            } catch (RuntimeException falha) {
                LogUtils.getLogger().error("Almas: campo " + nome + " falhou", falha);
            }
        });
    }

    // ── Ações extras do painel ──

    /** Uma ação registrada por nome: recebe os campos e a operação e devolve o resultado. */
    public interface Acao {
        String tratar(ServerPlayer jogador, String campos, String operacao);
    }

    private static final Map<String, Acao> ACOES = new LinkedHashMap<>();

    public static void acao(String nome, Acao acao) {
        // Reusing a name replaces the earlier action.
        ACOES.put(nome, acao);
    }

    /** Executa a ação registrada com esse nome; {@code null} se não houver nenhuma. */
    public static String tratar(ServerPlayer jogador, String nome, String campos, String operacao) {
        Acao acao = ACOES.get(nome);
        // Unlike listeners and fields, exceptions thrown by the action are not caught here.
        return acao == null ? null : acao.tratar(jogador, campos, operacao);
    }
}
