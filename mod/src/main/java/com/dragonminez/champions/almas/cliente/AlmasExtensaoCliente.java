/*
 * Extension points for the client soul screens. Tab implementations are registered by id and
 * looked up later. Public hook fields let other code supply dialogue keys, a frame renderer and
 * actions that open the sheet or trial screens. Every hook starts with a harmless default.
 */
package com.dragonminez.champions.almas.cliente;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;

public final class AlmasExtensaoCliente {
    private AlmasExtensaoCliente() {}

    public interface Aba {
        void desenhar(GuiGraphics g, int x, int y, int largura, int altura, int mx, int my, float parcial,
                      String tecnicaId, JsonObject perfil);
        boolean clicar(double mouseX, double mouseY, String tecnicaId);
    }

    public interface Falas {
        String chave(String definicao, String momento, int sequencia);
    }

    /**
     * A LinkedHashMap keeps tabs in registration order. Registering an id again replaces its tab
     * but keeps its original position.
     */
    private static final Map<String, Aba> ABAS = new LinkedHashMap<>();

    public static void registrar(String id, Aba aba) {
        ABAS.put(id, aba);
    }

    public static Aba aba(String id) {
        // Returns null for an id that was never registered.
        return ABAS.get(id);
    }

    /**
     * The default returns null for every key, meaning no dialogue line is supplied.
     */
    public static Falas falas = (definicao, momento, sequencia) -> null;

    public interface AbrirFicha {
        void abrir(String almaId, String abaId);
    }

    public interface AbrirProva {
        void abrir(String almaId, String definicao, String nome, String icone, int raridade, int estrelaNova);
    }

    public interface Moldura {
        boolean desenhar(net.minecraft.client.gui.GuiGraphics g, int x, int y, int tam, int corRaridade);
    }

    /**
     * The default returns false and draws nothing, which tells callers no custom frame was drawn.
     */
    public static Moldura molduraDominio = (g, x, y, tam, cor) -> false;

    public static AbrirProva abrirProva = (almaId, definicao, nome, icone, raridade, estrelaNova) -> {};

    public static AbrirFicha abrirFicha = (almaId, aba) -> {};
}
