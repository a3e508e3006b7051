package com.dragonminez.champions.npc.falas;

import com.dragonminez.champions.herdeiro.HerdeiroArvore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * As falas dos mestres dos ensinamentos (as árvores do herdeiro): que árvore cada mestre ensina,
 * de que deus é a voz, e as chaves das falas ao abrir o quadro, ao recusar, ao aprender e das
 * lições. As chaves seguem "ensinamentos.fala.&lt;deus&gt;.&lt;situação&gt;" e
 * "ensinamentos.licao.&lt;nó&gt;"; o nome do deus fica em "falasdeuses.nome.&lt;deus&gt;".
 */
public final class FalasEnsinamentos {

    /** Como o quadro vê uma técnica: id, se é raiz, o nível e se está barrada. */
    public record NoEstado(String id, boolean raiz, int nivel, boolean barrado) {}

    /** O npc de cada mestre e a árvore que ele ensina. */
    private static final Map<String, String> MESTRES = Map.of(
            "beerus", HerdeiroArvore.DESTRUICAO,
            "bills", HerdeiroArvore.DESTRUICAO,
            "whis", HerdeiroArvore.ANJO);

    private FalasEnsinamentos() {}

    /** A voz dos mestres: sempre ligada. */
    public static boolean vozLigada() {
        return true;
    }

    /** A árvore que o mestre ensina, ou null se o npc não é mestre. */
    public static String arvoreDoMestre(String npcId) {
        return npcId == null ? null : MESTRES.get(npcId.trim().toLowerCase(Locale.ROOT));
    }

    /** O deus que fala por uma árvore: bills na destruição, whis no anjo, kaioshin na criação. */
    public static String deusDaArvore(String arvore) {
        if (HerdeiroArvore.DESTRUICAO.equals(arvore)) return "bills";
        if (HerdeiroArvore.CRIACAO.equals(arvore)) return "kaioshin";
        return "whis";
    }

    /** O deus da árvore dona do nó; nó desconhecido fala pelo whis. */
    public static String deusDoNo(String noId) {
        HerdeiroArvore.No no = noId == null ? null : HerdeiroArvore.no(noId);
        return deusDaArvore(no == null ? null : no.arvore());
    }

    public static String chaveNome(String deus) {
        return "falasdeuses.nome." + deus;
    }

    /** A fala do deus numa situação ("desligado", "dorme", "abrir", ...). */
    public static String chaveMestre(String deus, String situacao) {
        return "ensinamentos.fala." + deus + "." + situacao;
    }

    /** A recusa de liberar o nó, pelo motivo (nome do Pode). */
    public static String chaveRecusa(String noId, String motivo) {
        return chaveMestre(deusDoNo(noId), "recusa." + (motivo == null ? "" : motivo.toLowerCase(Locale.ROOT)));
    }

    /** O elogio ao liberar o nó; o ápice tem fala própria. */
    public static String chaveAprende(String noId, int xp) {
        HerdeiroArvore.No no = noId == null ? null : HerdeiroArvore.no(noId);
        boolean apice = no != null && no.tipo() == HerdeiroArvore.Tipo.APICE;
        return chaveMestre(deusDoNo(noId), apice ? "aprende.apice" : "aprende");
    }

    /**
     * A fala ao abrir o quadro: dormindo, desligado, fora do posto, primeira vez (nada aprendido),
     * com técnica barrada, ou a de sempre.
     */
    public static String falaAoAbrir(String arvore, boolean ativo, boolean dorme, boolean doPosto,
                                     List<NoEstado> estados, Random rng) {
        String deus = deusDaArvore(arvore);
        if (dorme) return chaveMestre(deus, "dorme");
        if (!ativo) return chaveMestre(deus, "desligado");
        if (!doPosto) return chaveMestre(deus, "longe");
        boolean nada = true, barrada = false;
        for (NoEstado e : estados) {
            if (e.nivel() > 0) nada = false;
            if (e.barrado()) barrada = true;
        }
        if (nada) return chaveMestre(deus, "primeira");
        return chaveMestre(deus, barrada && rng.nextBoolean() ? "barrado" : "abrir");
    }

    /**
     * Uma lição sobre uma técnica ainda não aprendida e livre (as raízes primeiro); com
     * {@code soLivres} falso, também as barradas. Null quando não há o que ensinar.
     */
    public static String licao(String arvore, List<NoEstado> estados, Random rng, boolean soLivres) {
        List<NoEstado> raizes = new ArrayList<>();
        List<NoEstado> outras = new ArrayList<>();
        for (NoEstado e : estados) {
            if (e.nivel() > 0 || (soLivres && e.barrado())) continue;
            (e.raiz() ? raizes : outras).add(e);
        }
        List<NoEstado> escolha = !raizes.isEmpty() ? raizes : outras;
        if (escolha.isEmpty()) return null;
        return "ensinamentos.licao." + escolha.get(rng.nextInt(escolha.size())).id();
    }

    /** O gesto que acompanha a lição: as lições são só faladas, sem gesto próprio (null). */
    public static String gesto(String npcId, String licao) {
        return null;
    }
}
