package com.dragonminez.champions.mundo.universos;

import com.dragonminez.champions.ChampionsLanguagePreference;
import com.dragonminez.champions.mundo.MundoArquivos;
import com.dragonminez.champions.mundo.MundoConfig;
import com.dragonminez.champions.mundo.MundoServico;
import com.dragonminez.champions.mundo.nucleo.UniversoMetasRegras;
import com.dragonminez.champions.titulos.api.ChampionsTitulosApi;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Metas semanais colaborativas + MVP semanal.
 * <p>Estado semanal em {@code <mundo>/universos_metas.json}: metas sorteadas por universo, glória
 * POR CONTA na semana, contribuições e o MVP anterior. Regras puras em {@link UniversoMetasRegras}.
 */
final class UniversoMetas {
    static {
        // Runs once, when the class is loaded.
        MundoConfig.registrarPeca("tela_metas");
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Tudo do semanal num arquivo só. */
    static final class Estado {
        /**
         * -1 means no week was ever opened, so garantirSemana skips closing on its first call.
         */
        long semana = -1L;
        /** uid → metas sorteadas pra semana. */
        Map<Integer, List<UniversoMetasRegras.Meta>> metas = new HashMap<>();
        /** uid → conta → glória ganha NA SEMANA (base do MVP). */
        Map<Integer, Map<String, Long>> gloriaSemana = new HashMap<>();
        /** conta → último nome visto. */
        Map<String, String> nomes = new HashMap<>();
        /** conta → glória de meta paga com o dono deslogado; paga no login. */
        Map<String, Integer> aPagar = new HashMap<>();
        /** uid → nome do MVP do ÚLTIMO fechamento. */
        Map<Integer, String> mvpAnterior = new HashMap<>();
        /** semana em que virou o mvpAnterior. */
        long semanaMvpAnterior = -1L;
        /** "uid|metaId|conta" → contribuições na semana. */
        Map<String, Integer> contrib = new HashMap<>();
    }

    /**
     * All state is static and shared by every universe. Each change sets sujo so the next salvar
     * writes it.
     */
    private static Estado est = new Estado();
    private static boolean sujo;

    private UniversoMetas() {
    }

    // ---------- semana ----------

    /** Vira a semana quando o epoch mudou (semana nova começou). */
    static void garantirSemana(long sem) {
        // Closing must run before the clears, because fecharSemana reads the old gloriaSemana and
        // nomes. aPagar and mvpAnterior survive the turn.
        if (est.semana == sem) {
            return;
        }
        if (est.semana >= 0L && est.semanaMvpAnterior != est.semana) {
            fecharSemana(est.semana); // o MVP da semana que acabou vira "anterior" + anúncios
        }
        est.semana = sem;
        est.metas.clear();
        est.gloriaSemana.clear();
        est.nomes.clear();
        est.contrib.clear();
        sujo = true;
    }

    /** Fecha a semana: MVP por universo, título e anúncio. */
    static void fecharSemana(long sem) {
        Map<Integer, String> p = new HashMap<>(); // uid → nome do MVP
        // When off, the MVP is still computed and stored as mvpAnterior, but no title, audit or
        // announcement happens.
        boolean dar = MundoConfig.ligado("universos") && MundoConfig.pecaLigada("mvp");
        for (var por : est.gloriaSemana.entrySet()) {
            String conta = UniversoMetasRegras.mvp(por.getValue());
            if (conta == null) continue;
            // Falls back to the account string when no name was seen this week.
            String nome = est.nomes.getOrDefault(conta, conta);
            p.put(por.getKey(), nome);
            boolean titulado = false; // honestidade: registro guarda se o título ENTROU de fato
            if (dar) {
                String id = UniversoServico.config().tituloMvp;
                try {
                    // UUID.fromString throws on an account that is not a UUID. The catch leaves
                    // titulado false, and the audit still records the MVP.
                    titulado = id != null && !id.isBlank()
                            && ChampionsTitulosApi.conceder(UUID.fromString(conta), nome, id,
                            "Universo " + por.getKey() + " · " + rotuloSemana(sem));
                } catch (RuntimeException e) {
                    MundoServico.LOG.warn("[Universos] título do MVP não entrou ({}): {}", nome, e.toString());
                }
                JsonObject t = new JsonObject();
                t.addProperty("semana", sem);
                t.addProperty("universo", por.getKey());
                t.addProperty("jogador", nome);
                t.addProperty("gloria", por.getValue().getOrDefault(conta, 0L));
                t.addProperty("titulo", titulado);
                MundoArquivos.auditar("universos", "mvp", t);
                // anúncio restrito ao universo do eleito
                MinecraftServer srv = UniversoServico.servidor();
                if (srv != null) {
                    for (ServerPlayer sp : srv.m_6846_().m_11314_()) {
                        if (UniversoServico.universoDe(sp.m_20148_()) != por.getKey()) continue;
                        sp.m_213846_(Component.m_237110_("mundo.universo.mvp.anuncio",
                                por.getKey(), nome).m_130940_(ChatFormatting.GOLD));
                    }
                }
            }
        }
        // Replaced whole: a universe with no MVP this week loses its previous entry.
        est.mvpAnterior = p;
        est.semanaMvpAnterior = sem;
        sujo = true;
    }

    static String rotuloSemana(long sem) {
        // The hundreds go before "-S" and the remainder after, e.g. 1234 → "12-S34".
        return (sem / 100L) + "-S" + (sem % 100L);
    }

    // ---------- metas ----------

    /** Metas da semana pro universo (sorteia e persiste na 1ª consulta da semana). */
    static List<UniversoMetasRegras.Meta> metasDe(int uid) {
        // Turns the week first, so metas from a past week are never returned.
        garantirSemana(UniversoServico.semanaAtual());
        if (uid <= 0) {
            return List.of(); // sem universo não existe meta
        }
        // Drawn once per universe per week and then cached. ativos is read only at draw time, so
        // the targets stay fixed for the week even if activity changes.
        return est.metas.computeIfAbsent(uid, u -> {
            var c = UniversoServico.config();
            var mc = c.metas == null ? new UniversoServico.Metas() : c.metas;
            int ativos = UniversoServico.ativos(u);
            List<UniversoMetasRegras.Meta> l = new ArrayList<>();
            var pool = mc.pool == null ? UniversoMetasRegras.poolPadrao() : mc.pool;
            for (UniversoMetasRegras.Def d : UniversoMetasRegras.sortear(pool,
                    UniversoServico::fonteViva, mc.quantas,
                    UniversoMetasRegras.semente(est.semana, u))) {
                l.add(UniversoMetasRegras.nova(d, ativos, c.quorumMin));
            }
            // Marks a fresh draw for saving; cached hits do not set it.
            sujo = true;
            return l;
        });
    }

    /** Soma em toda meta da fonte + contribuição nominal + glória ao completar. */
    static void contribuir(UUID conta, String nome, int uid, String fonte) {
        // A null conta is only dereferenced after this check, so callers must pass it whenever a
        // source matches.
        if (uid <= 0 || fonte == null || !MundoConfig.pecaLigada("metas")) {
            return; // aposentado = para TUDO na hora (sem contribuição, sem conclusão)
        }
        // One event counts toward every meta of that source, so two metas sharing a source both
        // advance.
        for (UniversoMetasRegras.Meta m : metasDe(uid)) {
            if (!fonte.equals(m.fonte)) {
                continue;
            }
            if (nome != null) est.nomes.put(conta.toString(), nome);
            // The per-account counter stops once the meta is paid; contribuir is still called
            // after that.
            if (!m.paga) est.contrib.merge(uid + "|" + m.id + "|" + conta, 1, Integer::sum); // a tela conta QUEM ajudou
            boolean concluida = UniversoMetasRegras.contribuir(m, conta.toString(), 1);
            sujo = true;
            if (concluida) {
                completar(uid, m);
            }
        }
    }

    /** Meta bateu: paga a glória fixa POR CONTA a TODOS os contribuintes (online, offline → a-pagar) e anuncia. */
    private static void completar(int uid, UniversoMetasRegras.Meta m) {
        // Negative config is clamped to 0, which pagar then treats as no payment. With no metas
        // section, the default is 25.
        int gloria = Math.max(0, UniversoServico.config().metas == null ? 25 : UniversoServico.config().metas.gloriaPorMeta);
        JsonObject t = new JsonObject();
        t.addProperty("semana", est.semana);
        t.addProperty("universo", uid);
        t.addProperty("meta", m.id);
        t.addProperty("alvo", m.alvo);
        t.addProperty("contribuintes", m.contribuintes.size());
        MundoArquivos.auditar("universos", "meta", t);
        MinecraftServer srv = UniversoServico.servidor();
        // Iterates a copy, so the set can change during payment without breaking the loop.
        for (String c : new ArrayList<>(m.contribuintes)) {
            pagar(srv, c, gloria);
        }
        if (srv != null) {
            for (ServerPlayer sp : srv.m_6846_().m_11314_()) {
                if (UniversoServico.universoDe(sp.m_20148_()) != uid) continue;
                sp.m_213846_(Component.m_237110_("mundo.universo.meta.feita",
                        Component.m_237115_("mundo.universo.meta.nome." + m.id), gloria).m_130940_(ChatFormatting.AQUA));
            }
        }
    }

    private static void pagar(MinecraftServer srv, String conta, int gloria) {
        if (gloria <= 0) return; // a config desliga a paga sem matar a meta
        ServerPlayer online = null;
        try {
            // With no server, every contributor is deferred to aPagar.
            online = srv == null ? null : srv.m_6846_().m_11259_(UUID.fromString(conta));
        } catch (IllegalArgumentException ignored) {
            // conta que não é UUID: trata como jogador ausente
        }
        if (online != null) {
            UniversoServico.gloria(online, "universo", gloria);
        } else {
            // Summed, so several metas finished while offline add up into one payment.
            est.aPagar.merge(conta, gloria, Integer::sum); // lida no login
            sujo = true;
        }
    }

    /** Login: quita a glória de meta paga com o jogador offline. */
    static void pagarPendentes(ServerPlayer p) {
        String id = p.m_20148_().toString();
        // Removed before paying, so a second login cannot pay the same amount twice.
        Integer pend = est.aPagar.remove(id);
        if (pend != null) {
            sujo = true;
            UniversoServico.gloria(p, "universo", pend);
        }
    }

    // ---------- apuração ----------

    /** Soma a glória ganha agora na semana (base do MVP). */
    static void somar(UUID conta, String nome, int uid, int quanto) {
        // Zero or negative amounts and players without a universe never count toward the MVP.
        if (uid <= 0 || quanto <= 0) {
            return;
        }
        garantirSemana(UniversoServico.semanaAtual());
        est.gloriaSemana.computeIfAbsent(uid, k -> new HashMap<>())
                .merge(conta.toString(), (long) quanto, Long::sum);
        if (nome != null) est.nomes.put(conta.toString(), nome);
        sujo = true;
    }

    /** Marco de glória cruzado → título especial (uma vez só). */
    static void marcos(ServerPlayer p, long antes, long depois) {
        if (p == null || !MundoConfig.ligado("universos") || !MundoConfig.pecaLigada("marcos_gloria")) {
            return; // kill-switch cobre os MARCOS: cruzar o limiar com o botão desligado não titula ninguém
        }
        var c = UniversoServico.config();
        if (c.marcosGloria == null || c.titulosMarcos == null) return;
        // marcosGloria and titulosMarcos pair by index. A milestone with no title at its index is
        // skipped.
        for (int i : UniversoMetasRegras.marcosCruzados(antes, depois, c.marcosGloria)) {
            if (i >= c.titulosMarcos.size()) continue;
            String id = c.titulosMarcos.get(i);
            if (id == null || id.isBlank() || ChampionsTitulosApi.tem(p.m_20148_(), id)) {
                continue; // já tem: não gasta tentativa nem polui a auditoria
            }
            String r = ChampionsTitulosApi.concederUmaVez(p.m_20148_(), p.m_36316_().getName(), id,
                    "Glória " + c.marcosGloria.get(i));
            // Only a newly granted title is audited; any other result is ignored.
            if ("NOVO".equals(r)) {
                JsonObject t = new JsonObject();
                t.addProperty("jogador", p.m_36316_().getName());
                t.addProperty("marco", c.marcosGloria.get(i));
                t.addProperty("titulo", id);
                MundoArquivos.auditar("universos", "marco_gloria", t);
            }
        }
    }

    // ---------- E/S pura ----------

    /** Estado pra tela (as metas só vêm com a peça metas ligada). */
    static JsonObject estado(ServerPlayer p, int uid) {
        JsonObject r = new JsonObject();
        JsonArray a = new JsonArray();
        String conta = p.m_20148_().toString();
        if (MundoConfig.pecaLigada("metas")) {
            for (UniversoMetasRegras.Meta m : metasDe(uid)) {
                JsonObject o = new JsonObject();
                o.addProperty("id", m.id);
                o.addProperty("fonte", m.fonte);
                o.addProperty("alvo", m.alvo);
                o.addProperty("feito", m.feito);
                o.addProperty("paga", m.paga);
                o.addProperty("contribuiu", m.contribuintes.contains(conta));
                o.addProperty("contribuintes", m.contribuintes.size());
                // A contributor with no counter entry still shows 1.
                o.addProperty("minha", est.contrib.getOrDefault(uid + "|" + m.id + "|" + conta,
                        m.contribuintes.contains(conta) ? 1 : 0));
                a.add(o);
            }
        }
        r.add("metas", a);
        r.addProperty("gloriaPorMeta", UniversoServico.config().metas == null ? 25
                : UniversoServico.config().metas.gloriaPorMeta);
        Map<String, Long> sem = est.gloriaSemana.getOrDefault(uid, Map.of());
        String lider = UniversoMetasRegras.mvp(sem);
        // Shows "" when no name is stored, whereas resumo falls back to the account id.
        r.addProperty("lider", lider == null ? "" : est.nomes.getOrDefault(lider, ""));
        r.addProperty("liderGloria", lider == null ? 0L : sem.getOrDefault(lider, 0L));
        r.addProperty("minhaGloriaSemana", sem.getOrDefault(conta, 0L));
        r.addProperty("mvpAnterior", est.mvpAnterior.getOrDefault(uid, ""));
        telaR12(r, p);
        return r;
    }

    /** Pe\u00e7as independentes: estado-base, a virada, o t\u00edtulo do MVP e os marcos com
     *  nome/cor e SE O JOGADOR J\u00c1 GANHOU. */
    private static void telaR12(JsonObject r, ServerPlayer p) {
        r.addProperty("tela", MundoConfig.pecaLigada("tela_metas"));
        r.addProperty("viradaEm", UniversoMetasRegras.proximaVirada(System.currentTimeMillis()));
        r.addProperty("metasLigadas", MundoConfig.pecaLigada("metas"));
        r.addProperty("mvpLigado", MundoConfig.pecaLigada("mvp"));
        // o nome por extenso sai no idioma ESCOLHIDO de quem est\u00e1 olhando, como o resto da UI
        String lg = "pt_br";
        try {
            lg = ChampionsLanguagePreference.get(p);
        } catch (RuntimeException | LinkageError ignored) {
        }
        var cfg = UniversoServico.config();
        r.addProperty("mvpTitulo", nomeTitulo(cfg.tituloMvp, lg));
        JsonArray ms = new JsonArray();
        if (MundoConfig.pecaLigada("marcos_gloria") && cfg.marcosGloria != null && cfg.titulosMarcos != null) {
            // Pairs by index up to the shorter list. Entries with null or non-positive glory, or a
            // blank id, are left off the screen.
            for (int i = 0; i < Math.min(cfg.marcosGloria.size(), cfg.titulosMarcos.size()); i++) {
                Integer gloria = cfg.marcosGloria.get(i);
                String id = cfg.titulosMarcos.get(i);
                if (gloria == null || gloria <= 0 || id == null || id.isBlank()) continue;
                JsonObject o = new JsonObject();
                o.addProperty("v", gloria);
                o.addProperty("id", id);
                o.addProperty("nome", nomeTitulo(id, lg));
                // a COR vem da defini\u00e7\u00e3o do t\u00edtulo — n\u00e3o fica chumbada
                int cor = 0;
                try {
                    cor = ChampionsTitulosApi.def(id).map(d -> d.cor()).orElse(0);
                } catch (RuntimeException | LinkageError ignored) {
                }
                o.addProperty("cor", cor);
                boolean tem = false;
                try {
                    tem = ChampionsTitulosApi.tem(p.m_20148_(), id);
                } catch (RuntimeException | LinkageError ignored) {
                }
                o.addProperty("tem", tem);
                ms.add(o);
            }
        }
        r.add("marcos", ms);
    }

    /** Nome por extenso do t\u00edtulo no idioma pedido (ou o pr\u00f3prio id se n\u00e3o tem defini\u00e7\u00e3o). */
    private static String nomeTitulo(String id, String lingua) {
        if (id == null || id.isBlank()) return "";
        try {
            return ChampionsTitulosApi.def(id).map(d -> d.nome(lingua)).orElse(id);
        } catch (RuntimeException | LinkageError ignored) {
            return id;
        }
    }

    /** Resumo pro admin. */
    static String resumo(int uid) {
        StringBuilder sb = new StringBuilder("semana ").append(rotuloSemana(UniversoServico.semanaAtual()))
                .append(" · universo ").append(uid).append('\n');
        for (UniversoMetasRegras.Meta m : metasDe(uid)) {
            sb.append(m.id).append(" (").append(m.fonte).append(") ").append(m.feito).append('/').append(m.alvo)
                    .append(m.paga ? " PAGA" : "").append(" · ").append(m.contribuintes.size()).append(" contribuintes\n");
        }
        String lider = UniversoMetasRegras.mvp(est.gloriaSemana.getOrDefault(uid, Map.of()));
        sb.append("líder da semana: ").append(lider == null ? "-" : est.nomes.getOrDefault(lider, lider))
                .append(" · MVP anterior: ").append(est.mvpAnterior.getOrDefault(uid, "-"));
        return sb.toString();
    }

    /** Fecha a semana AGORA (anuncia, titula), limpa as metas e salva. */
    static String fecharAgora() {
        // Unlike garantirSemana, this keeps est.semana and nomes. The next metasDe call redraws
        // metas for the same week number.
        long atual = est.semana;
        if (atual < 0L) {
            return "sem semana aberta";
        }
        fecharSemana(atual);
        est.metas.clear();
        est.gloriaSemana.clear();
        est.contrib.clear();
        sujo = true;
        salvar();
        return "semana " + rotuloSemana(atual) + " fechada: " + est.mvpAnterior;
    }

    private static Path arquivo() {
        return MundoArquivos.dados() == null ? null : MundoArquivos.dados().resolve("universos_metas.json");
    }

    static void carregar() {
        // Reset before reading, so a missing or unreadable file leaves a fresh state with nothing
        // to save.
        est = new Estado();
        sujo = false;
        Path p = arquivo();
        String j = p == null ? null : MundoArquivos.ler(p);
        if (j == null) return;
        try {
            Estado lido = GSON.fromJson(j, Estado.class);
            if (lido != null) {
                // Fields written as null in the file come back null. They are replaced here so the
                // rest of the class never checks for null.
                if (lido.metas == null) lido.metas = new HashMap<>();
                if (lido.gloriaSemana == null) lido.gloriaSemana = new HashMap<>();
                if (lido.nomes == null) lido.nomes = new HashMap<>();
                if (lido.aPagar == null) lido.aPagar = new HashMap<>();
                if (lido.mvpAnterior == null) lido.mvpAnterior = new HashMap<>();
                if (lido.contrib == null) lido.contrib = new HashMap<>();
                // um Meta lido do JSON pode vir sem contribuintes; garante o conjunto antes do uso
                for (var por : lido.metas.values()) {
                    for (UniversoMetasRegras.Meta m : por) {
                        if (m.contribuintes == null) m.contribuintes = new LinkedHashSet<>();
                    }
                }
                // Assigned only after the repairs, so a parse error keeps the fresh state from
                // above.
                est = lido;
            }
        } catch (RuntimeException e) {
            MundoServico.LOG.error("[Universos] metas ilegíveis (backups .bak ao lado)", e);
        }
    }

    static boolean sujo() {
        return sujo;
    }

    static void salvar() {
        Path p = arquivo();
        if (p == null) {
            return;
        }
        // sujo is cleared only when the write succeeds, so a failed write is retried on the next
        // save.
        if (MundoArquivos.escreverAtomico(p, GSON.toJson(est))) {
            sujo = false;
        }
    }
}
