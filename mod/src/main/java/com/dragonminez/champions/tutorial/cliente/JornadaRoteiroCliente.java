/*
 * Keeps the journey script data for the client, which arrives as numbered text chunks grouped
 * under an 8-character hash. parte stores a chunk and ligada announces which hash is active, and
 * each of them calls montar. Once every chunk of a hash is present, montar joins and parses them
 * and replaces the current data only when the parsed hash matches. dados() falls back to
 * JornadaDados.padrao() while nothing is loaded, and texto resolves keys against it in the
 * language that lingua picks.
 */
package com.dragonminez.champions.tutorial.cliente;

import com.dragonminez.champions.client.ChampionsLanguageManager;
import com.dragonminez.champions.tutorial.JornadaDados;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class JornadaRoteiroCliente {
    private static volatile JornadaDados atual;

    private JornadaRoteiroCliente() {
    }

    /**
     * Chunk buffers keyed by hash. A null slot is a chunk that has not arrived yet.
     */
    private static final Map<String, String[]> PEDACOS = new HashMap<>();

    public static JornadaDados dados() {
        JornadaDados atual = JornadaRoteiroCliente.atual;
        return atual != null ? atual : JornadaDados.padrao();
    }

    /**
     * Prefers the Champions language setting and treats a failure to read it as no choice. Only
     * when that is blank is the client's language setting read; linguaDaGuia makes the final
     * choice.
     */
    public static String lingua() {
        String selecionada;
        try {
            selecionada = ChampionsLanguageManager.selectedCode();
        } catch (RuntimeException | LinkageError ignorada) {
            selecionada = null;
        }


        String guia = null;
        if (selecionada == null || selecionada.isBlank()) {
            try {
                guia = Minecraft.m_91087_().m_91102_().m_264236_();
            } catch (RuntimeException ignorada) {
            }
        }
        return JornadaDados.linguaDaGuia(selecionada, guia);
    }

    public static String texto(String chave, Object... args) {
        return dados().texto(chave, lingua(), args);
    }

    /**
     * An empty hash or the default data's hash drops the loaded data and every buffer. The hash
     * already loaded is kept, and any other hash tries to assemble chunks already buffered for it.
     */
    static void ligada(String sha) {
        if (sha == null || sha.isEmpty() || sha.equals(JornadaDados.padrao().sha8())) {
            atual = null;
            PEDACOS.clear();
            return;
        }
        if (atual != null && sha.equals(atual.sha8())) {
            return;
        }
        montar(sha);
    }

    /**
     * The identifier is "index/total/hash" with a 1-based index, so "2/3/abcd1234" fills slot 1 of
     * a 3-slot array. A total outside 1 to 4096, an index past it, a total that differs from an
     * existing buffer or a non-numeric field drops the chunk.
     */
    static void parte(String identificador, String texto) {
        String[] partes = identificador == null ? new String[0] : identificador.split("/");
        if (partes.length != 3) {
            return;
        }
        try {
            int indice = Integer.parseInt(partes[0]);
            int total = Integer.parseInt(partes[1]);
            if (total < 1 || total > 4096 || indice < 1 || indice > total) {
                return;
            }
            String[] vetor = PEDACOS.computeIfAbsent(partes[2], k -> new String[total]);
            if (vetor.length != total) {
                return;
            }
            vetor[indice - 1] = texto == null ? "" : texto;


            // With more than four hashes buffered, every buffer except this one is discarded.
            if (PEDACOS.size() > 4) {
                PEDACOS.keySet().removeIf(k -> !k.equals(partes[2]));
            }
            montar(partes[2]);
        } catch (NumberFormatException ignorada) {
        }
    }

    /**
     * Does nothing until every slot is filled. Parse failures are ignored, and the buffer is
     * removed after any full attempt, so a mismatched hash has to be sent again.
     */
    private static void montar(String sha) {
        String[] partes = PEDACOS.get(sha);
        if (partes == null) {
            return;
        }
        for (String parte : partes) {
            if (parte == null) {
                return;
            }
        }
        try {
            JornadaDados dados = JornadaDados.ler(JornadaDados.juntar(List.of(partes)));
            if (sha.equals(dados.sha8())) {
                atual = dados;
            }
        } catch (RuntimeException ignorada) {
        }
        PEDACOS.remove(sha);
    }

    static void limpar() {
        atual = null;
        PEDACOS.clear();
    }
}
