package com.dragonminez.champions.npc.falas;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * As falas próprias dos Deuses (Bills e Whis) na conversa: pelo contexto do jogador e do Deus
 * escolhe a situação, sorteia uma variante evitando as recentes e devolve a chave de tradução com
 * o gesto que a acompanha. As chaves seguem "falasdeuses.&lt;deus&gt;.&lt;situação&gt;.&lt;n&gt;".
 */
public final class FalasDeuses {

    private FalasDeuses() {}

    /** Uma fala: a chave de tradução e o gesto (nome do clipe) ou null. */
    public record Fala(String chave, String gesto) {}

    /** Os gestos de conversa que o Bills toca (ver BeerusAnims.CONVERSA e EMOTES). */
    public static final Set<String> GESTOS_BILLS = Set.of(
            "talk_chin", "talk_dismiss", "talk_point", "talk_arms_crossed", "talk_hands_back",
            "yawn", "stretch", "ear_scratch");
    /** Os gestos de conversa que o Whis toca (ver WhisEntity.GESTOS). */
    public static final Set<String> GESTOS_WHIS = Set.of(
            "talk_1", "talk_2", "talk_3", "laugh", "bow", "look_orb", "delight", "staff_tap");
    /** Gestos do Whis em laço: têm entrada, laço e saída. */
    public static final Set<String> LACOS_WHIS = Set.of("talk_1", "talk_2", "talk_3");

    /** O npc de cada Deus atendido. */
    private static final Map<String, String> DEUSES = Map.of("beerus", "bills", "bills", "bills", "whis", "whis");

    /** As sagas em ordem de história; a maior missão concluída dá a etapa. */
    static final List<String> SAGAS = List.of("saiyan_saga", "frieza_saga", "android_saga", "buu_saga",
            "beerus_saga", "rof_saga", "future_saga", "gt_saga", "daima_saga");
    /** A missão que fecha a saga do Bills. */
    static final int FIM_BEERUS = 40;

    /** Quantas variantes cada situação tem. */
    static final int VARIANTES = 3;

    /** O que a conversa sabe do jogador, do lugar e do Deus. */
    public static final class Contexto {
        public String estagio = "idle";
        public String raca;
        public boolean ritoFeito, formaDivina, primeiraVez, noite, dormiaNoClique, acordouAgora,
                billsDormindo, natal;
        public String etapa = "inicio";
        public String lugar = "outro";
        public String posto = "";
        public String licao, licaoGesto;

        public Contexto estagio(String v) { estagio = v == null || v.isBlank() ? "idle" : v; return this; }
        public Contexto raca(String v) { raca = v; return this; }
        public Contexto ritoFeito(boolean v) { ritoFeito = v; return this; }
        public Contexto formaDivina(boolean v) { formaDivina = v; return this; }
        public Contexto etapa(String v) { etapa = v == null ? "inicio" : v; return this; }
        public Contexto primeiraVez(boolean v) { primeiraVez = v; return this; }
        public Contexto lugar(String v) { lugar = v == null ? "outro" : v; return this; }
        public Contexto noite(boolean v) { noite = v; return this; }
        public Contexto dormiaNoClique(boolean v) { dormiaNoClique = v; return this; }
        public Contexto acordouAgora(boolean v) { acordouAgora = v; return this; }
        public Contexto billsDormindo(boolean v) { billsDormindo = v; return this; }
        public Contexto natal(boolean v) { natal = v; return this; }
        public Contexto posto(String v) { posto = v == null ? "" : v; return this; }
        public Contexto licao(String chave, String gesto) { licao = chave; licaoGesto = gesto; return this; }
    }

    /** Se o npc tem falas próprias. */
    public static boolean atende(String npcId) {
        return deus(npcId) != null;
    }

    static String deus(String npcId) {
        return npcId == null ? null : DEUSES.get(npcId.trim().toLowerCase(Locale.ROOT));
    }

    /** A maior missão concluída ("saga:n") na ordem das sagas, ou null sem nenhuma. */
    public static String maiorMissao(Collection<String> concluidas) {
        String maior = null;
        int sagaMaior = -1, nMaior = -1;
        if (concluidas == null) return null;
        for (String chave : concluidas) {
            if (chave == null) continue;
            int dois = chave.indexOf(':');
            if (dois <= 0) continue;
            int saga = SAGAS.indexOf(chave.substring(0, dois));
            if (saga < 0) continue;
            int n;
            try {
                n = Integer.parseInt(chave.substring(dois + 1));
            } catch (NumberFormatException e) {
                continue;
            }
            if (saga > sagaMaior || saga == sagaMaior && n > nMaior) {
                sagaMaior = saga;
                nMaior = n;
                maior = chave;
            }
        }
        return maior;
    }

    /** A etapa da história: "inicio" antes do Bills, "bills" durante a saga dele e "depois". */
    public static String etapa(String maiorMissao) {
        if (maiorMissao == null) return "inicio";
        int dois = maiorMissao.indexOf(':');
        int saga = SAGAS.indexOf(dois > 0 ? maiorMissao.substring(0, dois) : maiorMissao);
        int beerus = SAGAS.indexOf("beerus_saga");
        if (saga < beerus) return "inicio";
        if (saga > beerus) return "depois";
        try {
            return Integer.parseInt(maiorMissao.substring(dois + 1)) >= FIM_BEERUS ? "depois" : "bills";
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            return "bills";
        }
    }

    /** O lugar pela dimensão: o planeta do Bills, a Terra ou outro. */
    public static String lugarDe(String dimensao) {
        if (dimensao == null) return "outro";
        if (dimensao.equals("dragonminez:planeta_bills")) return "planeta_bills";
        if (dimensao.equals("minecraft:overworld")) return "terra";
        return "outro";
    }

    /**
     * Escolhe a fala do Deus: a lição do posto vem primeiro; depois as situações do mais especial
     * ao mais comum. Entre as variantes, evita as chaves recentes quando há outra livre.
     */
    public static Fala escolher(String npcId, Contexto ctx, Random rng, Deque<String> recentes) {
        String deus = deus(npcId);
        if (deus == null || ctx == null) return null;
        if (ctx.licao != null) return new Fala(ctx.licao, ctx.licaoGesto);
        String situacao = situacao(deus, ctx);
        List<String> livres = new ArrayList<>();
        List<String> todas = new ArrayList<>();
        for (int i = 1; i <= VARIANTES; i++) {
            String chave = "falasdeuses." + deus + "." + situacao + "." + i;
            todas.add(chave);
            if (recentes == null || !recentes.contains(chave)) livres.add(chave);
        }
        List<String> de = livres.isEmpty() ? todas : livres;
        String chave = de.get(rng == null ? 0 : rng.nextInt(de.size()));
        return new Fala(chave, gesto(deus, situacao, rng));
    }

    static String situacao(String deus, Contexto ctx) {
        if (ctx.primeiraVez) return "intro";
        if ("bills".equals(deus)) {
            if (ctx.dormiaNoClique) return "acordado";
            if (ctx.acordouAgora) return "sono";
        } else if (ctx.billsDormindo) {
            return "bills_dorme";
        }
        if (ctx.natal) return "natal";
        if (ctx.formaDivina) return "forma_divina";
        if (ctx.ritoFeito) return "rito";
        if (!"idle".equals(ctx.estagio)) return "missao." + ctx.estagio;
        if (ctx.noite && "planeta_bills".equals(ctx.lugar)) return "noite";
        return "etapa." + ctx.etapa;
    }

    static String gesto(String deus, String situacao, Random rng) {
        if ("bills".equals(deus)) {
            if ("acordado".equals(situacao) || "sono".equals(situacao)) return "yawn";
            List<String> g = List.of("talk_chin", "talk_dismiss", "talk_point", "talk_arms_crossed", "talk_hands_back");
            return g.get(rng == null ? 0 : rng.nextInt(g.size()));
        }
        if ("intro".equals(situacao)) return "bow";
        if ("natal".equals(situacao)) return "delight";
        List<String> g = List.of("talk_1", "talk_2", "talk_3", "laugh", "staff_tap");
        return g.get(rng == null ? 0 : rng.nextInt(g.size()));
    }
}
