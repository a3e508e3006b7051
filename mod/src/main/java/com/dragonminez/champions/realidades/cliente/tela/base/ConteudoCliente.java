package com.dragonminez.champions.realidades.cliente.tela.base;

import com.dragonminez.champions.realidades.conteudo.ConteudoModelo;
import com.dragonminez.champions.realidades.conteudo.RealidadesConteudoJar;

import java.util.Collection;
import java.util.List;

/**
 * Conteúdo do jar usado pelo cliente, carregado sob demanda.
 */
public final class ConteudoCliente {

    private static volatile RealidadesConteudoJar jar;

    private ConteudoCliente() {
    }

    /**
     * Reads the volatile field once into a local so a concurrent usar() cannot change the value
     * mid-call. A failed load returns null and leaves the field null, so every later call tries to
     * load again.
     */
    static RealidadesConteudoJar jar() {
        RealidadesConteudoJar atual = jar;
        if (atual == null) {
            try {
                atual = RealidadesConteudoJar.carregar();
            } catch (RuntimeException | LinkageError ignored) {
                atual = null;
            }
            jar = atual;
        }
        return atual;
    }

    /**
     * Define o conteúdo que as telas devem usar.
     */
    public static void usar(RealidadesConteudoJar novo) {
        // Replaces whatever jar() loaded. Passing null makes the next jar() call load from the jar
        // again.
        jar = novo;
    }

    /**
     * Uma realidade vista pela interface.
     */
    public record Info(
            String id,
            String rota,
            int posicao,
            String tipo,
            String cenario,
            String regra,
            String titulo,
            String ese,
            String retrato,
            String chefe,
            String chefeNome,
            String chefeTitulo,
            String chefeAFavor
    ) {
        public boolean errante() {
            return "errante".equals(tipo);
        }

        /**
         * True for both "final" and "verdadeiro", so verdadeiro() implies fim().
         */
        public boolean fim() {
            return "final".equals(tipo) || "verdadeiro".equals(tipo);
        }

        public boolean verdadeiro() {
            return "verdadeiro".equals(tipo);
        }

        /**
         * Caminho da textura do cenário desta realidade.
         */
        public String foto() {
            return ConteudoCliente.foto(cenario);
        }
    }

    /**
     * Converte uma referência do jar no caminho de textura usado pelo cliente.
     */
    public static String foto(String cenario) {
        // Returns "" for a missing scene, so callers can test isEmpty(). For example, "x" becomes
        // "dmz_realidades:textures/cenarios/x.png".
        if (cenario == null || cenario.isEmpty()) {
            return "";
        }
        return "dmz_realidades:textures/cenarios/" + cenario + ".png";
    }

    /**
     * Procura uma realidade pelo identificador, ou gera uma ficha mínima se não existir no jar carregado.
     */
    public static Info info(String id) {
        // A null or empty id yields null, not a fallback card.
        if (id == null || id.isEmpty()) {
            return null;
        }
        RealidadesConteudoJar jar = jar();
        ConteudoModelo.Realidade realidade = jar == null ? null : jar.realidade(id);
        // Fallback card when the jar lacks the id. The type is inferred from the prefix:
        // "errante_x" gives "errante", "final_x" gives "final", anything else gives "realidade",
        // never "verdadeiro". Title and ese become translation keys such as
        // "realidades.lore.realidade.<id>.titulo".
        if (realidade == null) {
            String chave = "realidades.lore.realidade." + id;
            return new Info(id, "", 0, id.startsWith("errante_") ? "errante" : id.startsWith("final_") ? "final" : "realidade",
                    "", "", chave + ".titulo", chave + ".ese", "", "", "", "", "");
        }
        // A realidade without a boss fills all four boss fields with "" rather than null.
        ConteudoModelo.Chefe chefe = realidade.chefe();
        return new Info(realidade.id(), realidade.rota(), realidade.posicao(), realidade.tipo(), realidade.cenario(),
                realidade.regra(), realidade.titulo(), realidade.ese(), realidade.retrato(),
                chefe == null ? "" : chefe.id(), chefe == null ? "" : chefe.nome(),
                chefe == null ? "" : chefe.titulo(), chefe == null ? "" : chefe.aFavor());
    }

    /**
     * Devolve a ordem das realidades de uma rota, ou uma lista vazia se o jar não a tiver.
     */
    public static List<String> realidades(String rota) {
        RealidadesConteudoJar jar = jar();
        ConteudoModelo.RotaInfo rotaInfo = jar == null ? null : jar.rota(rota);
        return rotaInfo == null ? List.of() : rotaInfo.ordem();
    }

    /**
     * Devolve o final da rota, ou vazio se o jar não a tiver.
     */
    public static String finalDe(String rota) {
        RealidadesConteudoJar jar = jar();
        ConteudoModelo.RotaInfo rotaInfo = jar == null ? null : jar.rota(rota);
        return rotaInfo == null ? "" : rotaInfo.fim();
    }

    /**
     * Texto do tirano da rota, ou a chave de tradução padrão se o jar não a tiver.
     */
    public static String tirano(String rota) {
        RealidadesConteudoJar jar = jar();
        ConteudoModelo.RotaInfo rotaInfo = jar == null ? null : jar.rota(rota);
        // The route is concatenated as is, so a null route gives
        // "realidades.lore.rota.null.tirano".
        return rotaInfo == null ? "realidades.lore.rota." + rota + ".tirano" : rotaInfo.texto();
    }

    /**
     * Entrega os registros do arquivo na ordem do jar.
     */
    public static List<ConteudoModelo.Registro> arquivo() {
        RealidadesConteudoJar jar = jar();
        return jar == null ? List.of() : jar.arquivo();
    }

    /**
     * Define se um registro está liberado para o jogador.
     */
    public static boolean liberado(ConteudoModelo.Registro registro, Collection<String> concluidas, Collection<String> desbloqueadas, boolean coestigma) {
        return RealidadesConteudoJar.liberado(registro, concluidas, desbloqueadas, coestigma);
    }
}
