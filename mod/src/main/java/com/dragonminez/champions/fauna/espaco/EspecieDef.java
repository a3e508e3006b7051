package com.dragonminez.champions.fauna.espaco;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * A definição de uma espécie da fauna do espaço, como dado.
 */
public record EspecieDef(
        String id,
        int indice,
        Porte porte,
        double tamanho,
        /** Núcleo de colisão. Nada passa de 3 × 4,5. */
        float nucleoLargura,
        float nucleoAltura,
        Set<Regiao> regioes,
        Set<TipoLugar> lugares,
        int grupoMin,
        int grupoMax,
        double yMin,
        double yMax,
        List<String> pontosFracos,
        /** Nomes de clipe de animação, no formato "especie.sufixo". */
        List<String> clipes,
        /** Vazio, ou o id da espécie de que esta é variante. */
        String pai
) {

    /**
     * Joined with the id to form both the entity type id and the language key, so changing it
     * renames both.
     */
    public static final String PREFIXO_TIPO = "fauna_espaco_";

    /** Copia as coleções e recusa núcleo grande demais ou grupo inválido. */
    public EspecieDef {
        // Set.copyOf and List.copyOf reject a null collection or a null element with
        // NullPointerException. Set.copyOf also drops duplicates.
        regioes = Set.copyOf(regioes);
        lugares = Set.copyOf(lugares);
        pontosFracos = List.copyOf(pontosFracos);
        clipes = List.copyOf(clipes);
        // The limits include their edges: odre's 3 × 4.5 core passes, and a width of 3.01 is
        // refused.
        if (nucleoLargura > 3f || nucleoAltura > 4.5f) {
            throw new IllegalArgumentException(id + ": núcleo acima de 3 × 4,5");
        }
        // A group needs at least one member, and the maximum may equal the minimum, as in
        // fiandeira's 3..3.
        if (grupoMin < 1 || grupoMax < grupoMin) throw new IllegalArgumentException(id + ": grupo inválido");
    }

    /** A chave de configuração: a variante usa a do pai. */
    public String chave() {
        // The pai field must not be null, since isEmpty is called on it. Remador_filhote returns
        // "remador" here.
        return pai.isEmpty() ? id : pai;
    }

    public boolean variante() {
        return !pai.isEmpty();
    }

    /** Tem corpo materializável, conforme o porte. */
    public boolean temEntidade() {
        return porte.temEntidade();
    }

    /** O id do tipo de entidade (sem namespace), ou vazio se não tem corpo. */
    public String tipoId() {
        // Returns an empty string rather than null when the species has no body.
        return temEntidade() ? PREFIXO_TIPO + id : "";
    }

    /** A chave de idioma do nome. */
    public String nomeKey() {
        return "entity.dragonminez." + PREFIXO_TIPO + id;
    }

    public boolean daGrade() {
        return !regioes.isEmpty();
    }

    /** O nome do clipe "id.sufixo", ou null se a espécie não o tem. */
    public String clipe(String sufixo) {
        String nome = id + "." + sufixo;
        // Only an exact "id.sufixo" match counts. For mo, clipe("rolar") gives "mo.rolar" and
        // clipe("voa") gives null.
        return clipes.contains(nome) ? nome : null;
    }

    public ResourceLocation geo() {
        return local("geo/entity/fauna_espaco/" + id + ".geo.json");
    }

    public ResourceLocation textura() {
        return local("textures/entity/fauna_espaco/" + id + ".png");
    }

    public ResourceLocation brilho() {
        return local("textures/entity/fauna_espaco/" + id + "_glowmask.png");
    }

    public ResourceLocation animacao() {
        return local("animations/entity/fauna_espaco/" + id + ".animation.json");
    }

    private static ResourceLocation local(String caminho) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", caminho);
    }
}
