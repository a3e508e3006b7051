package com.dragonminez.champions.regras;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

/**
 * Como a comunidade define o combate: uma faixa de opções ({@link Opcoes}) aplicada por cima das
 * regras base do servidor.
 *
 * sanear: valor fora do permitido volta ao valor da base e gera um {@link Aviso}.
 */
public final class RegrasComunidade {

    private RegrasComunidade() {}

    /** Chaves dos campos booleanos de {@link RegrasDeCombate}. KAIOKEN entra na lista, mas é
     *  tratado à parte em {@code sanear}, junto com as Formas. */
    public static final List<String> CAMPOS_BOOLEANOS = List.of(
            "kaioken", "transmissao", "zanzoken", "superDash", "agarrao",
            "artefatos", "passivasRaciais", "furia", "armas", "consumiveis", "fusao", "semCura");

    /**
     * Faixa de permissões da Comunidade. Cada seção espelha o enum da {@link RegrasDeCombate}:
     * cada flag diz se o valor correspondente é permitido. Os inteiros são limites;
     * {@code interruptores} lista os campos booleanos que podem diferir da base e
     * {@code fixas} força valores de campos booleanos.
     */
    public record Opcoes(
            boolean poderLivre, boolean poderIgualado, boolean poderTeto,
            int tetoMinimo, int tetoMaximo, int tetoPasso,
            boolean formasEscolha,
            boolean ultimatesLivres, boolean ultimatesPorRound, int ultimatesPorRoundMaximo,
            boolean semUltimates,
            boolean banirUltimates, boolean semKi, boolean banirTecnicas,
            List<String> categoriasBaniveis, int maxBanidas, List<String> naoBaniveis,
            boolean vooLivre, boolean vooCombate, boolean vooProibido,
            List<String> interruptores,
            Map<String, Boolean> fixas) {

        /** Saneia na construção: null vira lista/mapa vazio e as faixas são limitadas:
         *  tetoMinimo/tetoMaximo [100..1000], tetoPasso [1..100], ultimatesPorRoundMaximo [1..32],
         *  maxBanidas [0..128]. */
        public Opcoes {
            tetoMinimo = Math.max(100, Math.min(1000, tetoMinimo));
            // Clamped after tetoMinimo, so the range is never inverted. Example: tetoMinimo 50
            // becomes 100, and tetoMaximo 80 then becomes 100.
            tetoMaximo = Math.max(tetoMinimo, Math.min(1000, tetoMaximo));
            tetoPasso = Math.max(1, Math.min(100, tetoPasso));
            ultimatesPorRoundMaximo = Math.max(1, Math.min(32, ultimatesPorRoundMaximo));
            maxBanidas = Math.max(0, Math.min(128, maxBanidas));
            // List.copyOf throws on null elements. Only a null list becomes empty.
            categoriasBaniveis = categoriasBaniveis == null ? List.of() : List.copyOf(categoriasBaniveis);
            naoBaniveis = naoBaniveis == null ? List.of() : List.copyOf(naoBaniveis);
            interruptores = interruptores == null ? List.of() : List.copyOf(interruptores);
            // The LinkedHashMap copy keeps iteration order. unmodifiableMap is used instead of
            // Map.copyOf, which would reject the null values that sanear and comFixas skip.
            fixas = fixas == null ? Map.of()
                    : Collections.unmodifiableMap(new java.util.LinkedHashMap<>(fixas));
        }

        /** Padrão: quase tudo aberto; a fusão fica fixa desligada. */
        public static final Opcoes PADRAO = new Opcoes(
                true, true, true, 110, 500, 10,
                true,
                true, true, 3, true,
                true, true, true,
                List.of("ultimate", "ki", "golpe", "personalizadas"), 24,
                List.of(),
                true, true, true,
                List.of("transmissao", "zanzoken", "superDash", "agarrao",
                        "artefatos", "passivasRaciais", "furia", "armas", "consumiveis", "semCura"),
                Map.of("fusao", false));

        /**
         * The category is matched by name against categoriasBaniveis.
         */
        public boolean podeBanir(byte categoria) {
            return categoriasBaniveis.contains(HabilidadeOpcao.nomeCategoria(categoria));
        }
    }

    // ── Auditoria do sanear ─────────────────────────────────────────────────────

    public enum Motivo {
        /** Valor fora das opções da comunidade; vigora o da base. */
        OPCAO,
        /** Teto fora da faixa ou do passo. Bloqueia. */
        TETO,
        /** Chave de banida desconhecida; ignorada. */
        BANIDA_DESCONHECIDA,
        /** Habilidade não banível na categoria (ou em não-baníveis); ignorada. Bloqueia. */
        NAO_BANIVEL,
        /** Banidas acima do máximo. Bloqueia. */
        BANIDAS_DEMAIS
    }

    /** Ajuste ou recusa registrado pelo sanear; {@code bloqueia} marca os que reprovam o
     *  pedido em {@link Resultado#ok()}. */
    public record Aviso(Motivo motivo, List<String> args, boolean bloqueia) {
        public Aviso { args = args == null ? List.of() : List.copyOf(args); }

        public static Aviso de(Motivo m, boolean bloqueia, Object... args) {
            List<String> a = new ArrayList<>();
            // Null varargs give an empty argument list. A null element becomes the text "null".
            if (args != null) for (Object o : args) a.add(String.valueOf(o));
            return new Aviso(m, a, bloqueia);
        }
    }

    /** Regras já saneadas + tudo que foi ajustado (vazio = pedido aceito integralmente). */
    public record Resultado(RegrasDeCombate regras, List<Aviso> avisos) {
        /**
         * A null rules value falls back to LIVRE, so regras() is never null.
         */
        public Resultado { regras = regras == null ? RegrasDeCombate.LIVRE : regras; avisos = avisos == null ? List.of() : List.copyOf(avisos); }

        /** {@code true} se nenhum aviso é bloqueante. */
        public boolean ok() { for (Aviso a : avisos) if (a.bloqueia()) return false; return true; }
    }

    /**
     * Enquadra {@code pedido} na faixa {@code opcoes} da Comunidade, sobre as regras
     * {@code base} do servidor e o conjunto de habilidades {@code conhecidas}.
     */
    public static Resultado sanear(RegrasDeCombate pedido, RegrasDeCombate base,
                                   Opcoes opcoes, Set<String> conhecidas) {
        return sanear(pedido, base, opcoes, conhecidas, RegrasCatalogo::categoria);
    }

    /** Variante com categorizador injetado. Categoria desconhecida: o ID {@code #personalizadas}
     *  conta como Personalizada (3); os demais contam como ultimate (0) se vierem da lista de
     *  ultimates, senão como categoria 1. */
    public static Resultado sanear(RegrasDeCombate pedido, RegrasDeCombate base,
                                   Opcoes opcoes, Set<String> conhecidas,
                                   ToIntFunction<String> categoria) {
        RegrasDeCombate b = base != null ? base : RegrasDeCombate.LIVRE;
        // A null request falls back to the base, so no field differs from the base.
        RegrasDeCombate p = pedido != null ? pedido : b;
        Opcoes o = opcoes != null ? opcoes : Opcoes.PADRAO;
        Set<String> ids = new HashSet<>();
        // Known ids are normalized the same way as the requested ones. With null conhecidas, every
        // requested ban is unknown and every base ban is discarded.
        if (conhecidas != null) for (String s : conhecidas) ids.add(RegrasDecisao.idLimpo(s));
        List<Aviso> av = new ArrayList<>();

        // ── Poder (+ TETO) ──
        RegrasDeCombate.Poder poder = p.poder();
        // A value equal to the base is accepted even when the options disallow it. Only a
        // difference from the base is checked.
        if (poder != b.poder() && !permite(o, poder)) { av.add(Aviso.de(Motivo.OPCAO, false, "poder")); poder = b.poder(); }
        int teto = b.tetoPercent();
        if (poder == RegrasDeCombate.Poder.TETO) {
            teto = p.tetoPercent();
            // A teto identical to the base's TETO value is exempt, even if it lies outside the
            // community range.
            boolean daBase = b.poder() == RegrasDeCombate.Poder.TETO && teto == b.tetoPercent();
            // The step counts from tetoMinimo, not from zero. With PADRAO (110..500, step 10), 250
            // passes because 140 % 10 == 0, and 255 fails. A blocking warning does not change
            // teto; ok() rejects the request instead.
            if (!daBase && (teto < o.tetoMinimo() || teto > o.tetoMaximo()
                    || (teto - o.tetoMinimo()) % o.tetoPasso() != 0)) {
                av.add(Aviso.de(Motivo.TETO, true, o.tetoMinimo(), o.tetoMaximo(), o.tetoPasso()));
            }
        }

        // ── Formas + KAIOKEN ──
        // Sem escolha de formas vale a da base; Kaioken só difere da base se estiver nos interruptores.
        RegrasDeCombate.Formas formas = p.formas();
        int tier = p.formaTierMax();
        boolean kaioken = p.kaioken();
        if (!o.formasEscolha()) {
            // && binds tighter than ||, so the tier is compared only when the requested form is
            // ATE. A different tier under any other form raises no warning.
            if (formas != b.formas() || formas == RegrasDeCombate.Formas.ATE && tier != b.formaTierMax())
                av.add(Aviso.de(Motivo.OPCAO, false, "formas"));
            formas = b.formas();
            tier = b.formaTierMax();
            // Kaioken is checked only when form choice is off. With formasEscolha on, the
            // requested kaioken passes through unchanged, and the boolean loop never rechecks it.
            if (kaioken != b.kaioken() && !o.interruptores().contains("kaioken")) {
                av.add(Aviso.de(Motivo.OPCAO, false, "kaioken"));
                kaioken = b.kaioken();
            }
        }
        // Fora de ATE o tier vem da base.
        if (formas != RegrasDeCombate.Formas.ATE) tier = b.formaTierMax();

        // ── Ultimates (+ número por round) ──
        RegrasDeCombate.Ultimates ult = p.ultimates();
        int porRound = p.ultimatesPorRound();
        if (ult != b.ultimates() && !permite(o, ult)) {
            av.add(Aviso.de(Motivo.OPCAO, false, "ultimates"));
            // The per-round count is reset together with the mode, so it never survives a rejected
            // mode.
            ult = b.ultimates(); porRound = b.ultimatesPorRound();
        }
        if (ult == RegrasDeCombate.Ultimates.POR_ROUND) {
            boolean daBase = b.ultimates() == RegrasDeCombate.Ultimates.POR_ROUND
                    && porRound == b.ultimatesPorRound();
            // As with teto, a count equal to the base's POR_ROUND count is exempt from the range
            // check.
            if (!daBase && (porRound < 1 || porRound > o.ultimatesPorRoundMaximo())) {
                av.add(Aviso.de(Motivo.OPCAO, false, "ultimatesPorRound"));
                // Falls back to the base count, or to 1 when the base is not POR_ROUND, then
                // clamps it. Example: base 5 with maximum 3 gives 3.
                int volta = b.ultimates() == RegrasDeCombate.Ultimates.POR_ROUND ? b.ultimatesPorRound() : 1;
                porRound = Math.max(1, Math.min(o.ultimatesPorRoundMaximo(), volta));
            }
        } else porRound = b.ultimatesPorRound();

        // ── Técnicas ──
        RegrasDeCombate.Tecnicas tec = p.tecnicas();
        if (tec != b.tecnicas() && !permite(o, tec)) {
            av.add(Aviso.de(Motivo.OPCAO, false, "tecnicas"));
            tec = b.tecnicas();
        }

        // ── Voo (LIVRE/COMBATE/PROIBIDO) ──
        RegrasDeCombate.Voo voo = p.voo();
        if (voo != b.voo() && !permite(o, voo)) { av.add(Aviso.de(Motivo.OPCAO, false, "voo")); voo = b.voo(); }

        // ── Booleanos mecânicos ──
        // Campo fora dos interruptores fica com o valor da base.
        Map<String, Boolean> bool = new java.util.LinkedHashMap<>();
        for (String campo : CAMPOS_BOOLEANOS) {
            // Kaioken was already decided in the forms section, so interruptores are not consulted
            // again here.
            if ("kaioken".equals(campo)) { bool.put(campo, kaioken); continue; }
            boolean v = valor(p, campo), vb = valor(b, campo);
            if (v != vb && !o.interruptores().contains(campo)) {
                av.add(Aviso.de(Motivo.OPCAO, false, campo));
                v = vb;
            }
            bool.put(campo, v);
        }

        // ── Banidas: as da base são classificadas primeiro, depois as do pedido ──
        Set<String> naoBaniveis = new HashSet<>();
        for (String s : o.naoBaniveis()) naoBaniveis.add(RegrasDecisao.idLimpo(s));
        Map<String, Boolean> daBaseUlt = new java.util.LinkedHashMap<>();   // canônica → é ult
        for (String s : b.ultimatesBloqueadas()) classificar(s, true, ids, categoria, daBaseUlt);
        for (String s : b.tecnicasBloqueadas()) classificar(s, false, ids, categoria, daBaseUlt);
        List<String> finalUlt = new ArrayList<>(), finalTec = new ArrayList<>();
        Set<String> vistos = new HashSet<>();
        boolean opcaoUlt = false, opcaoTec = false;
        List<String[]> pedidas = new ArrayList<>();
        // Pedidas: ultimates primeiro, depois técnicas.
        for (String s : p.ultimatesBloqueadas()) pedidas.add(new String[]{s, "u"});
        for (String s : p.tecnicasBloqueadas()) pedidas.add(new String[]{s, "t"});
        for (String[] x : pedidas) {
            String id = RegrasDecisao.idLimpo(x[0]);
            // Duplicates are detected after idLimpo, so variants of one id count once. An unknown
            // id is marked seen before its warning, so it is reported only once.
            if (id.isEmpty() || !vistos.add(id)) continue;
            if (!ids.contains(id)) { av.add(Aviso.de(Motivo.BANIDA_DESCONHECIDA, false, id)); continue; }
            // The injected categorizer decides the category; the source list is only the fallback.
            // An id requested among techniques can therefore land in finalUlt when its category is
            // 0.
            byte cat = categoriaDe(id, "u".equals(x[1]), categoria);
            boolean ehUlt = cat == 0;
            // Ids already banned by the base skip both the option check and the banibility check,
            // so the request can always keep them.
            if (!daBaseUlt.containsKey(id)) {
                // When the community disallows banning this category, the entry is dropped without
                // its own warning. A single aggregated OPCAO warning is added after the loop.
                if (ehUlt ? !o.banirUltimates() : !o.banirTecnicas()) {
                    if (ehUlt) opcaoUlt = true; else opcaoTec = true;
                    continue;
                }
                if (!o.podeBanir(cat) || naoBaniveis.contains(id)) { av.add(Aviso.de(Motivo.NAO_BANIVEL, true, id)); continue; }
            }
            (ehUlt ? finalUlt : finalTec).add(id);
        }
        // Banidas da base continuam banidas mesmo onde a comunidade não permite banir.
        for (Map.Entry<String, Boolean> e : daBaseUlt.entrySet()) {
            boolean ehUlt = e.getValue();
            // When banning is allowed, a base ban survives only if it was requested again. When
            // banning is not allowed, it is put back even though the request omitted it.
            if (ehUlt ? o.banirUltimates() : o.banirTecnicas()) continue;
            List<String> alvo = ehUlt ? finalUlt : finalTec;
            if (alvo.contains(e.getKey())) continue;
            alvo.add(e.getKey());
            if (ehUlt) opcaoUlt = true; else opcaoTec = true;
        }
        if (opcaoUlt) av.add(Aviso.de(Motivo.OPCAO, false, "banirUltimates"));
        if (opcaoTec) av.add(Aviso.de(Motivo.OPCAO, false, "banirTecnicas"));

        // ── Máximo de banidas — nunca abaixo do número de banidas da base ──
        int maximo = Math.max(o.maxBanidas(), daBaseUlt.size());
        // The count includes base bans reinserted by the previous loop.
        if (finalUlt.size() + finalTec.size() > maximo)
            av.add(Aviso.de(Motivo.BANIDAS_DEMAIS, true, o.maxBanidas()));

        // Fixas da comunidade sobrepõem o valor saneado; valor null é ignorado.
        for (Map.Entry<String, Boolean> e : o.fixas().entrySet()) {
            // Fixas are applied after sanitizing and override even values allowed by
            // interruptores, including kaioken, without any warning. Keys outside CAMPOS_BOOLEANOS
            // are ignored.
            if (e.getValue() == null || !bool.containsKey(e.getKey())) continue;
            bool.put(e.getKey(), e.getValue());
        }

        // Every CAMPOS_BOOLEANOS key was put into bool, so no get here returns null. The argument
        // order must match the RegrasDeCombate constructor.
        RegrasDeCombate r = new RegrasDeCombate(poder, teto, formas, tier, bool.get("kaioken"), ult, porRound, finalUlt,
                tec, finalTec, voo,
                bool.get("transmissao"), bool.get("zanzoken"), bool.get("superDash"), bool.get("agarrao"),
                bool.get("artefatos"), bool.get("passivasRaciais"), bool.get("furia"),
                bool.get("armas"), bool.get("consumiveis"), bool.get("fusao"), bool.get("semCura"));
        return new Resultado(r, av);
    }

    /** Aplica as fixas aos campos booleanos de um registro. */
    public static RegrasDeCombate comFixas(RegrasDeCombate r, Map<String, Boolean> fixas) {
        RegrasDeCombate x = r != null ? r : RegrasDeCombate.LIVRE;
        // Without fixas, the same instance is returned unchanged.
        if (fixas == null || fixas.isEmpty()) return x;
        Map<String, Boolean> bool = new java.util.LinkedHashMap<>();
        for (String campo : CAMPOS_BOOLEANOS) bool.put(campo, valor(x, campo));
        for (Map.Entry<String, Boolean> e : fixas.entrySet()) {
            if (e.getValue() == null || !bool.containsKey(e.getKey())) continue;   // null é ignorado
            bool.put(e.getKey(), e.getValue());
        }
        return new RegrasDeCombate(x.poder(), x.tetoPercent(), x.formas(), x.formaTierMax(), bool.get("kaioken"), x.ultimates(),
                x.ultimatesPorRound(), x.ultimatesBloqueadas(), x.tecnicas(), x.tecnicasBloqueadas(), x.voo(),
                bool.get("transmissao"), bool.get("zanzoken"), bool.get("superDash"), bool.get("agarrao"),
                bool.get("artefatos"), bool.get("passivasRaciais"), bool.get("furia"),
                bool.get("armas"), bool.get("consumiveis"), bool.get("fusao"), bool.get("semCura"));
    }

    /** Valor booleano do campo pelo registro; campo desconhecido dá {@code false}. */
    public static boolean valor(RegrasDeCombate r, String campo) {
        return switch (campo) {
            case "kaioken" -> r.kaioken();
            case "transmissao" -> r.transmissao();
            case "zanzoken" -> r.zanzoken();
            case "superDash" -> r.superDash();
            case "agarrao" -> r.agarrao();
            case "artefatos" -> r.artefatos();
            case "passivasRaciais" -> r.passivasRaciais();
            case "furia" -> r.furia();
            case "armas" -> r.armas();
            case "consumiveis" -> r.consumiveis();
            case "fusao" -> r.fusao();
            case "semCura" -> r.semCura();
            default -> false;
        };
    }

    // ── Permissão por valor ─────────────────────────────────────────────────────

    static boolean permite(Opcoes o, RegrasDeCombate.Poder p) {
        return switch (p) {
            case LIVRE -> o.poderLivre();
            case IGUALADO -> o.poderIgualado();
            case TETO -> o.poderTeto();
        };
    }

    static boolean permite(Opcoes o, RegrasDeCombate.Ultimates u) {
        return switch (u) {
            case LIVRES -> o.ultimatesLivres();
            case POR_ROUND -> o.ultimatesPorRound();
            case PROIBIDAS -> o.semUltimates();
        };
    }

    static boolean permite(Opcoes o, RegrasDeCombate.Tecnicas t) {
        return switch (t) {
            case LIVRES -> true;          // técnicas livres são sempre permitidas
            case SEM_KI -> o.semKi();
            // A LISTA technique mode requires the technique-banning option.
            case LISTA -> o.banirTecnicas();
        };
    }

    static boolean permite(Opcoes o, RegrasDeCombate.Voo v) {
        return switch (v) {
            case LIVRE -> o.vooLivre();
            case COMBATE -> o.vooCombate();
            case PROIBIDO -> o.vooProibido();
        };
    }

    // ── Banidas ─────────────────────────────────────────────────────────────────

    private static void classificar(String s, boolean daListaUlt, Set<String> ids, ToIntFunction<String> categoria, Map<String, Boolean> destino) {
        String id = RegrasDecisao.idLimpo(s);
        // The first classification wins. An id present in both base lists is treated through the
        // ultimate list. Ids outside conhecidas are dropped from the base bans.
        if (id.isEmpty() || !ids.contains(id) || destino.containsKey(id)) return;
        destino.put(id, categoriaDe(id, daListaUlt, categoria) == 0);
    }

    /** Categoria resolvida (0..3). Sem categoria válida: o ID {@code #personalizadas} é
     *  Personalizada (3); os demais são ultimate (0) se vierem da lista de ultimates, senão 1. */
    private static byte categoriaDe(String id, boolean daListaUlt, ToIntFunction<String> categoria) {
        int c = -1;
        // A categorizer exception or a result outside 0..3 falls through to the fallback rules
        // below.
        try { c = categoria == null ? -1 : categoria.applyAsInt(id); } catch (RuntimeException ignored) { }
        if (c >= 0 && c <= 3) return (byte) c;
        if ("#personalizadas".equals(id)) return 3;
        return daListaUlt ? (byte) 0 : (byte) 1;
    }
}
