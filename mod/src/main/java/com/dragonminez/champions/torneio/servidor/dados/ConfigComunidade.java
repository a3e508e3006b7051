/*
 * Holds the settings for community tournaments as a tree of immutable records with built-in
 * defaults, and converts them to and from a Gson JSON object. paraJson writes every section under
 * fixed keys, and deJson reads the same keys back through the private reader L. For a missing or
 * null value, L uses the default without a warning; for a wrong type or an out-of-range number, it
 * adds a readable warning to the caller's list instead of failing. After the single reads,
 * cross-field checks repair conflicting pairs such as the start window, name lengths, slot counts
 * and the power, ultimate and flight modes. lerNomesBloqueados separately cleans the lines of the
 * blocked-names file.
 */
package com.dragonminez.champions.torneio.servidor.dados;

import com.dragonminez.champions.regras.HabilidadeOpcao;
import com.dragonminez.champions.regras.RegrasComunidade;
import com.dragonminez.champions.torneio.servidor.dominio.Torneio;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The canonical constructor replaces only a null anfitriao, premios or taxa with its default; the
 * other components are stored as given, so direct callers must not pass null for them. deJson
 * builds every component itself and keeps each number inside the range it checks.
 */
public record ConfigComunidade(
        boolean ativo,
        Criar criar,
        boolean anfitriaoPodeJogar,
        boolean bloquearIpDoAnfitriao,
        Entrada inscricao,
        Inicio inicio,
        Map<String, Formato> formatos,
        Nome nome,
        List<String> bases,
        RegrasComunidade.Opcoes regras,
        Partida partida,
        Arenas arenas,
        Ritmo ritmo,
        Anuncios anuncios,
        Fim fim,
        Staff staff,
        Anfitriao anfitriao,
        Premios premios,
        ConfigTaxa taxa
) {

    /**
     * deJson reads the five booleans from the nested "anfitriao.poderes" object and clamps the
     * limits: maxPausaMinutos 1..120, maxPausas 0..20, maxExpulsoes 0..64, maxAdiarMinutos
     * 0..1440, avisoIntervaloSegundos 5..3600 and avisoMaximo 0..100.
     */
    public record Anfitriao(boolean pausar, boolean expulsar, boolean adiar, boolean aviso, boolean cancelarAposInicio,
                            int maxPausaMinutos, int maxPausas, int maxExpulsoes,
                            int maxAdiarMinutos, int avisoIntervaloSegundos, int avisoMaximo) {
        public static final Anfitriao PADRAO = new Anfitriao(true, true, true, true, false,
                10, 3, 5, 60, 60, 10);
    }

    /**
     * A prize package. The compact constructor turns each null text into an empty string and a
     * null list into an empty one, so callers never have to check for null.
     */
    public record Pacote(String id, String nome, String descricao, List<String> formatos, String permissao) {
        public Pacote {
            id = id == null ? "" : id;
            nome = nome == null ? "" : nome;
            descricao = descricao == null ? "" : descricao;
            // List.copyOf makes the stored list immutable, so later changes to the caller's list
            // do not reach the package.
            formatos = formatos == null ? List.of() : List.copyOf(formatos);
            permissao = permissao == null ? "" : permissao;
        }

        /**
         * An empty format list means the package applies to every format. Otherwise the byte is
         * turned into its name and must equal one of the stored names; lerPremios stores only
         * canonical names, which keeps this match exact.
         */
        public boolean valePara(byte formato) {
            return formatos.isEmpty() || formatos.contains(Torneio.nomeFormato(formato));
        }
    }

    /**
     * Command templates with {placeholders} that are written out and read back as text. Null
     * commands become empty strings and the package list becomes immutable.
     */
    public record Premios(boolean ganchoSkript, String comandoInicio, String comandoColocacao,
                          String comandoFim, String comandoCancelado, List<Pacote> pacotes) {
        public static final Premios PADRAO = new Premios(true,
                "cctorneiocomunidade inicio {torneio} {pacote} {formato} {tipo_chave} {tamanho} "
                        + "{anfitriao_uuid} {anfitriao} {nome} | {pote} {taxa}",
                "cctorneiocomunidade colocacao {torneio} {pacote} {lugar} {posicao} {uuid} {player} {chave} "
                        + "{pote} {taxa}",
                "cctorneiocomunidade fim {torneio} {pacote} {tamanho} {pote} {taxa}",
                "cctorneiocomunidade cancelado {torneio} {pacote} {motivo} {pote} {taxa}",
                List.of());

        public Premios {
            comandoInicio = comandoInicio == null ? "" : comandoInicio;
            comandoColocacao = comandoColocacao == null ? "" : comandoColocacao;
            comandoFim = comandoFim == null ? "" : comandoFim;
            comandoCancelado = comandoCancelado == null ? "" : comandoCancelado;
            pacotes = pacotes == null ? List.of() : List.copyOf(pacotes);
        }

        /**
         * Looks a package up by id after trimming and lowercasing the query, so " Ouro " finds the
         * id "ouro". The match needs the stored id to be lowercase, which lerPremios guarantees
         * and the Pacote constructor does not. A blank or null id and an unknown id both return
         * null.
         */
        public Pacote pacote(String id) {
            if (id == null || id.isBlank()) {
                return null;
            }
            for (Pacote p : pacotes) {
                if (p.id().equals(id.trim().toLowerCase(java.util.Locale.ROOT))) {
                    return p;
                }
            }
            return null;
        }
    }

    /**
     * deJson clamps tempoMinimoDeJogoMinutos to 0..1000000, maxAtivos to 1..16, maxPorAnfitriao to
     * 1..4, maxCriadosPor24h to 1..48 and cooldownCancelamentoMinutos to 0..1440. It reads at most
     * 16 sagas and 16 missions, each cut to 64 characters.
     */
    public record Criar(List<String> sagas, List<String> missoes, int tempoMinimoDeJogoMinutos, String permissao,
                        int maxAtivos, int maxPorAnfitriao, int maxCriadosPor24h, int cooldownCancelamentoMinutos) {
        public static final Criar PADRAO = new Criar(List.of("frieza_saga"), List.of(), 600, "", 3, 1, 3, 30);
    }

    /**
     * Registration requirements. deJson clamps the minutes to 0..1000000 and reads up to 16 sagas
     * of at most 64 characters.
     */
    public record Entrada(List<String> sagas, int tempoMinimoDeJogoMinutos, boolean umaPorIp, boolean inscreverNoCheckin) {
        public static final Entrada PADRAO = new Entrada(List.of(), 120, true, true);
    }

    /**
     * deJson keeps checkinMinutos in 1..120. It raises minimoMinutos to at least checkinMinutos +
     * 2 and raises maximoHoras until maximoHoras * 60 is at least minimoMinutos.
     */
    public record Inicio(int minimoMinutos, int maximoHoras, int folgaOficialMinutos, int checkinMinutos) {
        public static final Inicio PADRAO = new Inicio(20, 24, 120, 10);
    }

    /**
     * Has no PADRAO of its own; the defaults per format come from formatosPadrao. Values read by
     * deJson have a non-empty chaves list, slot counts in 2..128, vagasMin <= vagasMax and
     * minimoMin <= vagasMax.
     */
    public record Formato(boolean ativo, List<String> chaves, int vagasMin, int vagasMax, int minimoMin) {
    }

    /**
     * caracteres is a regular expression that deJson only compiles to check it; an invalid one is
     * replaced by the default. reservados are stored lowercase, and deJson resets both lengths to
     * the defaults when minimo exceeds maximo.
     */
    public record Nome(int minimo, int maximo, String caracteres, List<String> reservados, String arquivoBloqueados,
                       boolean unicoEntreAtivos) {
        public static final Nome PADRAO = new Nome(4, 32,
                "[\\p{L}\\p{N} '!?.,:#&()+\\-]",
                List.of("oficial", "staff", "admin", "moderador", "servidor", "tenkaichi"),
                "comunidade_nomes_bloqueados.txt", true);
    }

    /**
     * deJson keeps only odd values from 1 to 7 in both best-of lists, 30..1800 for round seconds
     * and 0..100 for healing. Each list drops duplicates, holds at most 16 entries and falls back
     * to the default when nothing valid remains.
     */
    public record Partida(List<Integer> melhorDe, List<Integer> melhorDeFinal, List<Integer> segundosRound,
                          boolean semTempo, boolean ringOutEscolha, List<Integer> curaEntreRounds,
                          boolean pilarEscolha, int pilarSegundos,
                          int presencaSegundos, int reconexaoSegundos) {
        public static final Partida PADRAO = new Partida(List.of(1, 3, 5), List.of(1, 3, 5, 7),
                List.of(90, 120, 180, 240, 300), false, true, List.of(100, 50), true, 240, 90, 60);
    }

    /**
     * Official arena names are stored trimmed and lowercase when read by deJson; up to 64 names of
     * at most 32 characters are read.
     */
    public record Arenas(boolean comunidade, List<String> oficiaisPermitidas) {
        public static final Arenas PADRAO = new Arenas(true, List.of("budokai", "torneio_do_poder"));
    }

    /**
     * deJson clamps maxPartidasSimultaneas to 1..8 and intervaloEntreChamadasSegundos to 0..600.
     */
    public record Ritmo(int maxPartidasSimultaneas, int intervaloEntreChamadasSegundos) {
        public static final Ritmo PADRAO = new Ritmo(2, 20);
    }

    /**
     * deJson clamps intervaloGlobalMinutos to 0..1440, divulgarIntervaloMinutos to 1..1440 and
     * divulgarMaximo to 0..20.
     */
    public record Anuncios(boolean abertura, int intervaloGlobalMinutos, int divulgarIntervaloMinutos,
                           int divulgarMaximo, boolean checkinGlobal) {
        public static final Anuncios PADRAO = new Anuncios(true, 5, 15, 2, false);
    }

    /**
     * deJson stores titulo lowercase and cut to 64 characters, keeps hallNaLista in 0..64 and
     * tituloMinimoConfirmados in 2..128.
     */
    public record Fim(boolean cerimoniaPodio, boolean estatua, boolean hall, int hallNaLista,
                      String titulo, int tituloMinimoConfirmados) {
        public static final Fim PADRAO = new Fim(false, false, true, 15, "", 8);
    }

    /**
     * The staff permission text is cut to 128 characters when read, and nivelOp is clamped to
     * 0..4.
     */
    public record Staff(String permissao, int nivelOp) {
        public static final Staff PADRAO = new Staff("champions.torneios.comunidade.staff", 2);
    }

    /**
     * Default rule bases; deJson also falls back to this list when the configured list ends up
     * empty.
     */
    public static final List<String> BASES_PADRAO = List.of(
            "tenkaichi_classico", "budokai_igualado", "jogos_de_cell", "outro_mundo", "duplas_z",
            "torneio_do_poder");

    /**
     * A new insertion-ordered map is built on each call and wrapped as unmodifiable. The key order
     * 1v1, 2v2, ffa is the order in which lerFormatos rebuilds the formats and in which paraJson
     * writes them.
     */
    public static Map<String, Formato> formatosPadrao() {
        Map<String, Formato> m = new LinkedHashMap<>();
        m.put("1v1", new Formato(true, List.of("eliminacao_simples", "dupla_eliminacao", "grupos"), 4, 32, 4));
        m.put("2v2", new Formato(true, List.of("eliminacao_simples", "dupla_eliminacao"), 4, 32, 4));
        m.put("ffa", new Formato(true, List.of("baterias"), 4, 32, 4));
        return Collections.unmodifiableMap(m);
    }

    /**
     * Built through the 18-argument constructor, so the fee section takes ConfigTaxa.PADRAO.
     */
    public static final ConfigComunidade PADRAO = new ConfigComunidade(
            true, Criar.PADRAO, false, true, Entrada.PADRAO, Inicio.PADRAO, formatosPadrao(), Nome.PADRAO,
            BASES_PADRAO, RegrasComunidade.Opcoes.PADRAO, Partida.PADRAO, Arenas.PADRAO, Ritmo.PADRAO,
            Anuncios.PADRAO, Fim.PADRAO, Staff.PADRAO, Anfitriao.PADRAO, Premios.PADRAO);

    /**
     * Shorter constructor for callers that have no host, prize or fee settings: it passes the
     * defaults for host and prizes, and the next constructor in the chain adds the fee default.
     */
    public ConfigComunidade(boolean ativo, Criar criar, boolean anfitriaoPodeJogar, boolean bloquearIpDoAnfitriao,
                            Entrada inscricao, Inicio inicio, Map<String, Formato> formatos, Nome nome,
                            List<String> bases, RegrasComunidade.Opcoes regras, Partida partida, Arenas arenas,
                            Ritmo ritmo, Anuncios anuncios, Fim fim, Staff staff) {
        this(ativo, criar, anfitriaoPodeJogar, bloquearIpDoAnfitriao, inscricao, inicio, formatos, nome,
                bases, regras, partida, arenas, ritmo, anuncios, fim, staff, Anfitriao.PADRAO, Premios.PADRAO);
    }

    /**
     * Only these three components are defaulted, so configurations built with the shorter
     * constructors or from partial data still have non-null host, prize and fee sections.
     */
    public ConfigComunidade {
        anfitriao = anfitriao == null ? Anfitriao.PADRAO : anfitriao;
        premios = premios == null ? Premios.PADRAO : premios;
        taxa = taxa == null ? ConfigTaxa.PADRAO : taxa;
    }

    /**
     * Delegates to the canonical constructor with ConfigTaxa.PADRAO as the fee section.
     */
    public ConfigComunidade(boolean ativo, Criar criar, boolean anfitriaoPodeJogar, boolean bloquearIpDoAnfitriao,
                            Entrada inscricao, Inicio inicio, Map<String, Formato> formatos, Nome nome,
                            List<String> bases, RegrasComunidade.Opcoes regras, Partida partida, Arenas arenas,
                            Ritmo ritmo, Anuncios anuncios, Fim fim, Staff staff, Anfitriao anfitriao,
                            Premios premios) {
        this(ativo, criar, anfitriaoPodeJogar, bloquearIpDoAnfitriao, inscricao, inicio, formatos, nome,
                bases, regras, partida, arenas, ritmo, anuncios, fim, staff, anfitriao, premios, ConfigTaxa.PADRAO);
    }

    /**
     * Maps the format byte to its name and looks it up. The result is null when that name is not a
     * key of formatos; maps produced by deJson or formatosPadrao always hold all three default
     * names.
     */
    public Formato formato(byte formato) {
        return formatos.get(Torneio.nomeFormato(formato));
    }

    /**
     * Writes every section under the same keys and nesting that deJson reads, so writing and then
     * reading gives back the same values.
     */
    public JsonObject paraJson() {
        JsonObject o = new JsonObject();
        // The "_ajuda" key is a note for people editing the file; deJson never reads it.
        o.addProperty("_ajuda", "Torneios da comunidade (F3): veja design/ESPEC_F3.md, seção Configuração. "
                + "As palavras bloqueadas nos nomes ficam no arquivo de nome.arquivoBloqueados. Depois de editar: /torneio recarregar.");
        o.addProperty("ativo", ativo);

        JsonObject c = new JsonObject();
        c.add("sagas", textos(criar.sagas()));
        c.add("missoes", textos(criar.missoes()));
        c.addProperty("tempoMinimoDeJogoMinutos", criar.tempoMinimoDeJogoMinutos());
        c.addProperty("permissao", criar.permissao());
        c.addProperty("maxAtivos", criar.maxAtivos());
        c.addProperty("maxPorAnfitriao", criar.maxPorAnfitriao());
        c.addProperty("maxCriadosPor24h", criar.maxCriadosPor24h());
        c.addProperty("cooldownCancelamentoMinutos", criar.cooldownCancelamentoMinutos());
        o.add("criar", c);
        o.addProperty("anfitriaoPodeJogar", anfitriaoPodeJogar);
        o.addProperty("bloquearIpDoAnfitriao", bloquearIpDoAnfitriao);

        JsonObject e = new JsonObject();
        e.add("sagas", textos(inscricao.sagas()));
        e.addProperty("tempoMinimoDeJogoMinutos", inscricao.tempoMinimoDeJogoMinutos());
        e.addProperty("umaPorIp", inscricao.umaPorIp());
        e.addProperty("inscreverNoCheckin", inscricao.inscreverNoCheckin());
        o.add("inscricao", e);

        JsonObject i = new JsonObject();
        i.addProperty("minimoMinutos", inicio.minimoMinutos());
        i.addProperty("maximoHoras", inicio.maximoHoras());
        i.addProperty("folgaOficialMinutos", inicio.folgaOficialMinutos());
        i.addProperty("checkinMinutos", inicio.checkinMinutos());
        o.add("inicio", i);

        JsonObject f = new JsonObject();
        // Formats are written in the map's iteration order, which is the default key order for
        // maps built by formatosPadrao or lerFormatos.
        for (Map.Entry<String, Formato> x : formatos.entrySet()) {
            JsonObject fo = new JsonObject();
            fo.addProperty("ativo", x.getValue().ativo());
            fo.add("chaves", textos(x.getValue().chaves()));
            fo.addProperty("vagasMin", x.getValue().vagasMin());
            fo.addProperty("vagasMax", x.getValue().vagasMax());
            fo.addProperty("minimoMin", x.getValue().minimoMin());
            f.add(x.getKey(), fo);
        }
        o.add("formatos", f);

        JsonObject n = new JsonObject();
        n.addProperty("minimo", nome.minimo());
        n.addProperty("maximo", nome.maximo());
        n.addProperty("caracteres", nome.caracteres());
        n.add("reservados", textos(nome.reservados()));
        n.addProperty("arquivoBloqueados", nome.arquivoBloqueados());
        n.addProperty("unicoEntreAtivos", nome.unicoEntreAtivos());
        o.add("nome", n);

        JsonObject r = new JsonObject();
        RegrasComunidade.Opcoes g = regras;
        // bases is a top-level record component, but it is written inside the "regras" object
        // because deJson reads it from there.
        r.add("bases", textos(bases));
        r.addProperty("poderLivre", g.poderLivre());
        r.addProperty("poderIgualado", g.poderIgualado());
        r.addProperty("poderTeto", g.poderTeto());
        r.addProperty("tetoMinimo", g.tetoMinimo());
        r.addProperty("tetoMaximo", g.tetoMaximo());
        r.addProperty("tetoPasso", g.tetoPasso());
        r.addProperty("formasEscolha", g.formasEscolha());
        r.addProperty("ultimatesLivres", g.ultimatesLivres());
        r.addProperty("ultimatesPorRound", g.ultimatesPorRound());
        r.addProperty("ultimatesPorRoundMaximo", g.ultimatesPorRoundMaximo());
        r.addProperty("semUltimates", g.semUltimates());
        r.addProperty("banirUltimates", g.banirUltimates());
        r.addProperty("semKi", g.semKi());
        r.addProperty("banirTecnicas", g.banirTecnicas());
        r.add("categoriasBaniveis", textos(g.categoriasBaniveis()));
        r.addProperty("maxBanidas", g.maxBanidas());
        r.add("naoBaniveis", textos(g.naoBaniveis()));
        r.addProperty("vooLivre", g.vooLivre());
        r.addProperty("vooCombate", g.vooCombate());
        r.addProperty("vooProibido", g.vooProibido());
        r.add("interruptores", textos(g.interruptores()));
        // The fixed rules become a JSON object of name to boolean, one property per map entry.
        JsonObject fx = new JsonObject();
        for (Map.Entry<String, Boolean> x : g.fixas().entrySet()) {
            fx.addProperty(x.getKey(), x.getValue());
        }
        r.add("fixas", fx);
        o.add("regras", r);

        JsonObject p = new JsonObject();
        p.add("melhorDe", inteiros(partida.melhorDe()));
        p.add("melhorDeFinal", inteiros(partida.melhorDeFinal()));
        p.add("segundosRound", inteiros(partida.segundosRound()));
        p.addProperty("semTempo", partida.semTempo());
        p.addProperty("ringOutEscolha", partida.ringOutEscolha());
        p.add("curaEntreRounds", inteiros(partida.curaEntreRounds()));
        p.addProperty("pilarEscolha", partida.pilarEscolha());
        p.addProperty("pilarSegundos", partida.pilarSegundos());
        p.addProperty("presencaSegundos", partida.presencaSegundos());
        p.addProperty("reconexaoSegundos", partida.reconexaoSegundos());
        o.add("partida", p);

        JsonObject a = new JsonObject();
        a.addProperty("comunidade", arenas.comunidade());
        a.add("oficiaisPermitidas", textos(arenas.oficiaisPermitidas()));
        o.add("arenas", a);

        JsonObject ri = new JsonObject();
        ri.addProperty("maxPartidasSimultaneas", ritmo.maxPartidasSimultaneas());
        ri.addProperty("intervaloEntreChamadasSegundos", ritmo.intervaloEntreChamadasSegundos());
        o.add("ritmo", ri);

        JsonObject an = new JsonObject();
        an.addProperty("abertura", anuncios.abertura());
        an.addProperty("intervaloGlobalMinutos", anuncios.intervaloGlobalMinutos());
        an.addProperty("divulgarIntervaloMinutos", anuncios.divulgarIntervaloMinutos());
        an.addProperty("divulgarMaximo", anuncios.divulgarMaximo());
        an.addProperty("checkinGlobal", anuncios.checkinGlobal());
        o.add("anuncios", an);

        JsonObject fi = new JsonObject();
        fi.addProperty("cerimoniaPodio", fim.cerimoniaPodio());
        fi.addProperty("estatua", fim.estatua());
        fi.addProperty("hall", fim.hall());
        fi.addProperty("hallNaLista", fim.hallNaLista());
        fi.addProperty("titulo", fim.titulo());
        fi.addProperty("tituloMinimoConfirmados", fim.tituloMinimoConfirmados());
        o.add("fim", fi);

        JsonObject s = new JsonObject();
        s.addProperty("permissao", staff.permissao());
        s.addProperty("nivelOp", staff.nivelOp());
        o.add("staff", s);

        // The five host power flags go into a nested "poderes" object, matching the structure
        // deJson expects.
        JsonObject an2 = new JsonObject();
        JsonObject pod = new JsonObject();
        pod.addProperty("pausar", anfitriao.pausar());
        pod.addProperty("expulsar", anfitriao.expulsar());
        pod.addProperty("adiar", anfitriao.adiar());
        pod.addProperty("aviso", anfitriao.aviso());
        pod.addProperty("cancelarAposInicio", anfitriao.cancelarAposInicio());
        an2.add("poderes", pod);
        an2.addProperty("maxPausaMinutos", anfitriao.maxPausaMinutos());
        an2.addProperty("maxPausas", anfitriao.maxPausas());
        an2.addProperty("maxExpulsoes", anfitriao.maxExpulsoes());
        an2.addProperty("maxAdiarMinutos", anfitriao.maxAdiarMinutos());
        an2.addProperty("avisoIntervaloSegundos", anfitriao.avisoIntervaloSegundos());
        an2.addProperty("avisoMaximo", anfitriao.avisoMaximo());
        o.add("anfitriao", an2);

        JsonObject pr = new JsonObject();
        pr.addProperty("ganchoSkript", premios.ganchoSkript());
        pr.addProperty("comandoInicio", premios.comandoInicio());
        pr.addProperty("comandoColocacao", premios.comandoColocacao());
        pr.addProperty("comandoFim", premios.comandoFim());
        pr.addProperty("comandoCancelado", premios.comandoCancelado());
        // Each package becomes one JSON object with its fields written as they are; its formats
        // list is written as an array of text.
        JsonArray pcs = new JsonArray();
        for (Pacote pk : premios.pacotes()) {
            JsonObject j = new JsonObject();
            j.addProperty("id", pk.id());
            j.addProperty("nome", pk.nome());
            j.addProperty("descricao", pk.descricao());
            j.add("formatos", textos(pk.formatos()));
            j.addProperty("permissao", pk.permissao());
            pcs.add(j);
        }
        pr.add("pacotes", pcs);
        o.add("premios", pr);
        // The fee section is serialised by ConfigTaxa itself.
        o.add("taxa", taxa.paraJson());
        return o;
    }

    /**
     * Rebuilds a configuration from JSON, section by section, in a fixed order, adding each
     * problem to avisos as it is found. Every section object is fetched with L.obj; a missing
     * section yields null, and every read from a null section returns its default without a
     * warning. The result always has non-null sections.
     */
    public static ConfigComunidade deJson(JsonObject o, List<String> avisos) {
        // A null root returns the defaults at once and adds no warning.
        if (o == null) {
            return PADRAO;
        }
        // With a null avisos the warnings still go into a local list, which is then discarded.
        List<String> av = avisos == null ? new ArrayList<>() : avisos;
        // One reader shares the warning list across every section, so warnings appear in read
        // order.
        L l = new L(av);

        boolean ativo = l.bool(o, "", "ativo", PADRAO.ativo());

        JsonObject c = l.obj(o, "criar");
        Criar pc = Criar.PADRAO;
        Criar criar = new Criar(
                l.textos(c, "criar.", "sagas", pc.sagas(), 16, 64),
                l.textos(c, "criar.", "missoes", pc.missoes(), 16, 64),
                l.faixa(c, "criar.", "tempoMinimoDeJogoMinutos", pc.tempoMinimoDeJogoMinutos(), 0, 1_000_000),
                l.texto(c, "criar.", "permissao", pc.permissao(), 128),
                l.faixa(c, "criar.", "maxAtivos", pc.maxAtivos(), 1, 16),
                l.faixa(c, "criar.", "maxPorAnfitriao", pc.maxPorAnfitriao(), 1, 4),
                l.faixa(c, "criar.", "maxCriadosPor24h", pc.maxCriadosPor24h(), 1, 48),
                l.faixa(c, "criar.", "cooldownCancelamentoMinutos", pc.cooldownCancelamentoMinutos(), 0, 1440));

        boolean podeJogar = l.bool(o, "", "anfitriaoPodeJogar", PADRAO.anfitriaoPodeJogar());
        boolean bloquearIp = l.bool(o, "", "bloquearIpDoAnfitriao", PADRAO.bloquearIpDoAnfitriao());

        JsonObject e = l.obj(o, "inscricao");
        Entrada pe = Entrada.PADRAO;
        Entrada inscricao = new Entrada(
                l.textos(e, "inscricao.", "sagas", pe.sagas(), 16, 64),
                l.faixa(e, "inscricao.", "tempoMinimoDeJogoMinutos", pe.tempoMinimoDeJogoMinutos(), 0, 1_000_000),
                l.bool(e, "inscricao.", "umaPorIp", pe.umaPorIp()),
                l.bool(e, "inscricao.", "inscreverNoCheckin", pe.inscreverNoCheckin()));

        JsonObject i = l.obj(o, "inicio");
        Inicio pi = Inicio.PADRAO;
        // The check-in time is read first because the lower limit on minimoMinutos depends on it.
        int checkin = l.faixa(i, "inicio.", "checkinMinutos", pi.checkinMinutos(), 1, 120);
        int minimo = l.faixa(i, "inicio.", "minimoMinutos", pi.minimoMinutos(), 2, 10080);
        // Example: checkinMinutos 10 and minimoMinutos 5 gives a warning and minimoMinutos 12.
        if (minimo < checkin + 2) {
            av.add("inicio.minimoMinutos (" + minimo + ") precisa ser pelo menos o check-in + 2 (" + (checkin + 2) + "): usando " + (checkin + 2));
            minimo = checkin + 2;
        }
        // maximoHoras is compared only after minimoMinutos has been corrected, so the fix above is
        // taken into account.
        int maximoH = l.faixa(i, "inicio.", "maximoHoras", pi.maximoHoras(), 1, 168);
        if (maximoH * 60 < minimo) {
            // Rounds minutes up to whole hours: a minimum of 150 minutes with maximoHoras 2 (120
            // minutes) becomes (150 + 59) / 60 = 3 hours.
            int h = (minimo + 59) / 60;
            av.add("inicio.maximoHoras (" + maximoH + ") é menor que o início mínimo: usando " + h);
            maximoH = h;
        }
        Inicio inicio = new Inicio(minimo, maximoH,
                l.faixa(i, "inicio.", "folgaOficialMinutos", pi.folgaOficialMinutos(), 0, 10080), checkin);

        // The formats reader gets the section object (possibly null) and the shared reader.
        Map<String, Formato> formatos = lerFormatos(l.obj(o, "formatos"), l);

        JsonObject n = l.obj(o, "nome");
        Nome pn = Nome.PADRAO;
        // Both lengths are clamped to 1..64 first, and then compared with each other.
        int nMin = l.faixa(n, "nome.", "minimo", pn.minimo(), 1, 64);
        int nMax = l.faixa(n, "nome.", "maximo", pn.maximo(), 1, 64);
        // When the pair conflicts, both values go back to their defaults rather than one being
        // adjusted to fit the other.
        if (nMin > nMax) {
            av.add("nome.minimo maior que nome.maximo: usando " + pn.minimo() + " e " + pn.maximo());
            nMin = pn.minimo();
            nMax = pn.maximo();
        }
        String chars = l.texto(n, "nome.", "caracteres", pn.caracteres(), 256);
        // The pattern is compiled only to check its syntax; the compiled Pattern is thrown away
        // and the text is stored.
        try {
            Pattern.compile(chars);
        } catch (PatternSyntaxException x) {
            av.add("nome.caracteres não é uma expressão válida (" + x.getDescription() + "): usando o padrão");
            chars = pn.caracteres();
        }
        // Reserved names are lowercased so that later comparisons can ignore case; up to 128
        // entries of 64 characters are read.
        List<String> reservados = new ArrayList<>();
        for (String s : l.textos(n, "nome.", "reservados", pn.reservados(), 128, 64)) {
            reservados.add(s.toLowerCase(java.util.Locale.ROOT));
        }
        String arq = l.texto(n, "nome.", "arquivoBloqueados", pn.arquivoBloqueados(), 128);
        // Accepts only a plain file name of letters, digits, '_', '.' and '-'. Path separators are
        // therefore rejected, and the leading-dot test also rejects names such as ".." and hidden
        // files.
        if (!arq.matches("[A-Za-z0-9_.-]{1,128}") || arq.startsWith(".")) {
            av.add("nome.arquivoBloqueados '" + arq + "' precisa ser só um nome de arquivo nesta pasta: usando " + pn.arquivoBloqueados());
            arq = pn.arquivoBloqueados();
        }
        Nome nome = new Nome(nMin, nMax, chars, List.copyOf(reservados), arq,
                l.bool(n, "nome.", "unicoEntreAtivos", pn.unicoEntreAtivos()));

        JsonObject r = l.obj(o, "regras");
        // An array whose items are all blank yields an empty list instead of the default, which
        // the next check covers.
        List<String> bases = l.textos(r, "regras.", "bases", BASES_PADRAO, ComunidadeLimitesFio.MAX_BASES, 32);
        if (bases.isEmpty()) {
            av.add("regras.bases vazia: usando " + BASES_PADRAO);
            bases = BASES_PADRAO;
        }
        RegrasComunidade.Opcoes regras = lerRegras(r, l);

        JsonObject p = l.obj(o, "partida");
        Partida pp = Partida.PADRAO;
        // Each list is filtered item by item with its predicate; the last argument is only the
        // range text shown in warnings.
        Partida partida = new Partida(
                l.inteiros(p, "partida.", "melhorDe", pp.melhorDe(), v -> v >= 1 && v <= 7 && v % 2 == 1, "1, 3, 5 ou 7"),
                l.inteiros(p, "partida.", "melhorDeFinal", pp.melhorDeFinal(), v -> v >= 1 && v <= 7 && v % 2 == 1, "1, 3, 5 ou 7"),
                l.inteiros(p, "partida.", "segundosRound", pp.segundosRound(), v -> v >= 30 && v <= 1800, "30 a 1800"),
                l.bool(p, "partida.", "semTempo", pp.semTempo()),
                l.bool(p, "partida.", "ringOutEscolha", pp.ringOutEscolha()),
                l.inteiros(p, "partida.", "curaEntreRounds", pp.curaEntreRounds(), v -> v >= 0 && v <= 100, "0 a 100"),
                l.bool(p, "partida.", "pilarEscolha", pp.pilarEscolha()),
                l.faixa(p, "partida.", "pilarSegundos", pp.pilarSegundos(), 30, 1800),
                l.faixa(p, "partida.", "presencaSegundos", pp.presencaSegundos(), 15, 600),
                l.faixa(p, "partida.", "reconexaoSegundos", pp.reconexaoSegundos(), 0, 600));

        JsonObject a = l.obj(o, "arenas");
        // The default official arena list also passes through minusculas, so a configuration read
        // from JSON always holds trimmed, lowercase names.
        Arenas arenas = new Arenas(
                l.bool(a, "arenas.", "comunidade", Arenas.PADRAO.comunidade()),
                minusculas(l.textos(a, "arenas.", "oficiaisPermitidas", Arenas.PADRAO.oficiaisPermitidas(), 64, 32)));

        JsonObject ri = l.obj(o, "ritmo");
        Ritmo ritmo = new Ritmo(
                l.faixa(ri, "ritmo.", "maxPartidasSimultaneas", Ritmo.PADRAO.maxPartidasSimultaneas(), 1, 8),
                l.faixa(ri, "ritmo.", "intervaloEntreChamadasSegundos", Ritmo.PADRAO.intervaloEntreChamadasSegundos(), 0, 600));

        JsonObject an = l.obj(o, "anuncios");
        Anuncios pa = Anuncios.PADRAO;
        Anuncios anuncios = new Anuncios(
                l.bool(an, "anuncios.", "abertura", pa.abertura()),
                l.faixa(an, "anuncios.", "intervaloGlobalMinutos", pa.intervaloGlobalMinutos(), 0, 1440),
                l.faixa(an, "anuncios.", "divulgarIntervaloMinutos", pa.divulgarIntervaloMinutos(), 1, 1440),
                l.faixa(an, "anuncios.", "divulgarMaximo", pa.divulgarMaximo(), 0, 20),
                l.bool(an, "anuncios.", "checkinGlobal", pa.checkinGlobal()));

        JsonObject fi = l.obj(o, "fim");
        Fim pf = Fim.PADRAO;
        Fim fim = new Fim(
                l.bool(fi, "fim.", "cerimoniaPodio", pf.cerimoniaPodio()),
                l.bool(fi, "fim.", "estatua", pf.estatua()),
                l.bool(fi, "fim.", "hall", pf.hall()),
                l.faixa(fi, "fim.", "hallNaLista", pf.hallNaLista(), 0, 64),
                l.texto(fi, "fim.", "titulo", pf.titulo(), 64).toLowerCase(java.util.Locale.ROOT),
                l.faixa(fi, "fim.", "tituloMinimoConfirmados", pf.tituloMinimoConfirmados(), 2, 128));

        JsonObject s = l.obj(o, "staff");
        Staff staff = new Staff(
                l.texto(s, "staff.", "permissao", Staff.PADRAO.permissao(), 128),
                l.faixa(s, "staff.", "nivelOp", Staff.PADRAO.nivelOp(), 0, 4));

        JsonObject af = l.obj(o, "anfitriao");
        Anfitriao pa2 = Anfitriao.PADRAO;
        // The power flags sit in the nested "poderes" object, while the numeric limits are read
        // from the "anfitriao" object itself; a missing "anfitriao" makes both lookups return
        // null.
        JsonObject pod = l.obj(af, "poderes");
        String cp = "anfitriao.poderes.";
        Anfitriao anfitriao = new Anfitriao(
                l.bool(pod, cp, "pausar", pa2.pausar()),
                l.bool(pod, cp, "expulsar", pa2.expulsar()),
                l.bool(pod, cp, "adiar", pa2.adiar()),
                l.bool(pod, cp, "aviso", pa2.aviso()),
                l.bool(pod, cp, "cancelarAposInicio", pa2.cancelarAposInicio()),
                l.faixa(af, "anfitriao.", "maxPausaMinutos", pa2.maxPausaMinutos(), 1, 120),
                l.faixa(af, "anfitriao.", "maxPausas", pa2.maxPausas(), 0, 20),
                l.faixa(af, "anfitriao.", "maxExpulsoes", pa2.maxExpulsoes(), 0, 64),
                l.faixa(af, "anfitriao.", "maxAdiarMinutos", pa2.maxAdiarMinutos(), 0, 1440),
                l.faixa(af, "anfitriao.", "avisoIntervaloSegundos", pa2.avisoIntervaloSegundos(), 5, 3600),
                l.faixa(af, "anfitriao.", "avisoMaximo", pa2.avisoMaximo(), 0, 100));

        Premios premios = lerPremios(l.obj(o, "premios"), l);
        // The fee reader gets the raw element, the key prefix for its messages, the shared warning
        // list and the default to fall back on.
        ConfigTaxa taxa = ConfigTaxa.deJson(o == null ? null : o.get("taxa"), "taxa.", l.av, ConfigTaxa.PADRAO);
        // bases is copied so the record holds an immutable list whichever branch supplied it.
        return new ConfigComunidade(ativo, criar, podeJogar, bloquearIp, inscricao, inicio, formatos, nome,
                List.copyOf(bases), regras, partida, arenas, ritmo, anuncios, fim, staff, anfitriao, premios, taxa);
    }

    /**
     * Reads the prize hooks and packages. Command texts are cut to 256 characters and have one
     * leading slash removed. Packages are read in array order: at most 16, and non-objects,
     * invalid ids and repeated ids are skipped with a warning.
     */
    private static Premios lerPremios(JsonObject p, L l) {
        Premios pp = Premios.PADRAO;
        String c = "premios.";
        boolean gancho = l.bool(p, c, "ganchoSkript", pp.ganchoSkript());
        String ini = comando(l.texto(p, c, "comandoInicio", pp.comandoInicio(), 256));
        String col = comando(l.texto(p, c, "comandoColocacao", pp.comandoColocacao(), 256));
        String fim = comando(l.texto(p, c, "comandoFim", pp.comandoFim(), 256));
        String can = comando(l.texto(p, c, "comandoCancelado", pp.comandoCancelado(), 256));
        List<Pacote> pacotes = new ArrayList<>();
        // A missing or null "pacotes" gives an empty package list without a warning; a value that
        // is not an array gives an empty list with a warning.
        JsonElement e = p == null ? null : p.get("pacotes");
        if (e != null && !e.isJsonNull()) {
            if (!e.isJsonArray()) {
                l.av.add("premios.pacotes precisa ser uma lista [...]: nenhum pacote");
            } else {
                for (JsonElement x : e.getAsJsonArray()) {
                    // The count is checked before each item, so the 17th valid package stops the
                    // loop; skipped items do not count toward the limit.
                    if (pacotes.size() >= 16) {
                        l.av.add("premios.pacotes: mais de 16 pacotes; o resto foi ignorado");
                        break;
                    }
                    if (!x.isJsonObject()) {
                        l.av.add("premios.pacotes: item " + x + " ignorado (não é um objeto {...})");
                        continue;
                    }
                    JsonObject j = x.getAsJsonObject();
                    // A missing id falls back to the empty string, which fails the pattern below,
                    // so packages without an id are always skipped.
                    String id = l.texto(j, "premios.pacotes.", "id", "", 32).toLowerCase(java.util.Locale.ROOT);
                    if (!id.matches("[a-z0-9_]{1,32}")) {
                        l.av.add("premios.pacotes: id '" + id + "' inválido (a-z, 0-9, _); ignorado");
                        continue;
                    }
                    // Ids are compared only after lowercasing, so "Ouro" and "ouro" count as the
                    // same id and the first one wins.
                    boolean repetido = false;
                    for (Pacote q : pacotes) {
                        repetido |= q.id().equals(id);
                    }
                    if (repetido) {
                        l.av.add("premios.pacotes: id '" + id + "' repetido; ignorado");
                        continue;
                    }
                    String cam = "premios.pacotes." + id + ".";
                    // The name defaults to the id when it is absent. The check below also covers a
                    // name given as an empty or blank string, which texto trims down to "".
                    String nome = l.texto(j, cam, "nome", id, 64);
                    if (nome.isEmpty()) {
                        nome = id;
                    }
                    List<String> fs = new ArrayList<>();
                    // At most 3 format names of up to 8 characters are read, and each one is
                    // turned into its canonical name through a round trip by byte, so duplicate
                    // spellings collapse into one entry.
                    for (String f : l.textos(j, cam, "formatos", List.of(), 3, 8)) {
                        String k = f.trim().toLowerCase(java.util.Locale.ROOT);
                        if (Torneio.formatoPorNome(k) < 0 || k.isEmpty()) {
                            l.av.add(cam + "formatos: '" + f + "' desconhecido (1v1, 2v2, ffa); ignorado");
                        } else if (!fs.contains(Torneio.nomeFormato(Torneio.formatoPorNome(k)))) {
                            fs.add(Torneio.nomeFormato(Torneio.formatoPorNome(k)));
                        }
                    }
                    // The description is cut to 256 characters and the permission to 128; both
                    // default to empty.
                    pacotes.add(new Pacote(id, nome, l.texto(j, cam, "descricao", "", 256), fs,
                            l.texto(j, cam, "permissao", "", 128)));
                }
            }
        }
        return new Premios(gancho, ini, col, fim, can, pacotes);
    }

    /** Tira a barra inicial do comando, se houver. */
    private static String comando(String s) {
        // Trims both before and after removing the slash: "  / give" becomes "give". A null input
        // becomes an empty string.
        String t = s == null ? "" : s.trim();
        return t.startsWith("/") ? t.substring(1).trim() : t;
    }

    /** Teto de itens na lista de bases das regras. */
    private static final class ComunidadeLimitesFio {
        static final int MAX_BASES = 16;
    }

    /**
     * Rebuilds the formats from the default key set, so the result always holds exactly 1v1, 2v2
     * and ffa in that order; unknown keys in the JSON only produce a warning. A format whose
     * object is missing keeps its whole default entry.
     */
    private static Map<String, Formato> lerFormatos(JsonObject o, L l) {
        Map<String, Formato> padrao = formatosPadrao();
        if (o == null) {
            return padrao;
        }
        for (String k : o.keySet()) {
            if (!padrao.containsKey(k)) {
                l.av.add("formatos." + k + ": formato desconhecido (use 1v1, 2v2 ou ffa); ignorado");
            }
        }
        // Fields missing from a format object fall back to that format's default values rather
        // than to any global default.
        Map<String, Formato> r = new LinkedHashMap<>();
        for (Map.Entry<String, Formato> x : padrao.entrySet()) {
            String nome = x.getKey();
            Formato pf = x.getValue();
            JsonObject fo = l.obj(o, nome);
            if (fo == null) {
                r.put(nome, pf);
                continue;
            }
            String cam = "formatos." + nome + ".";
            byte formato = Torneio.formatoPorNome(nome);
            List<String> chaves = new ArrayList<>();
            // Each bracket name is trimmed, lowercased and checked against the format.
            // Torneio.suporte returns an empty string when the pair is accepted; otherwise its
            // text is added to the warning. Accepted names are stored once each.
            for (String ch : l.textos(fo, cam, "chaves", pf.chaves(), 8, 32)) {
                String c = ch.trim().toLowerCase(java.util.Locale.ROOT);
                byte t = Torneio.tipoChavePorNome(c);
                String suporte = t < 0 ? "chave desconhecida" : Torneio.suporte(formato, t);
                if (!suporte.isEmpty()) {
                    l.av.add(cam + "chaves: '" + ch + "' não serve para " + nome + " (" + suporte + "); ignorada");
                } else if (!chaves.contains(c)) {
                    chaves.add(c);
                }
            }
            // If every bracket was rejected, or the list was given empty, the default brackets for
            // this format are used.
            if (chaves.isEmpty()) {
                l.av.add(cam + "chaves vazia: usando " + pf.chaves());
                chaves = new ArrayList<>(pf.chaves());
            }
            int vMin = l.faixa(fo, cam, "vagasMin", pf.vagasMin(), 2, 128);
            int vMax = l.faixa(fo, cam, "vagasMax", pf.vagasMax(), 2, 128);
            // Example: vagasMin 40 with vagasMax 8 gives a warning and resets both to the defaults
            // of 4 and 32.
            if (vMin > vMax) {
                l.av.add(cam + "vagasMin maior que vagasMax: usando " + pf.vagasMin() + " e " + pf.vagasMax());
                vMin = pf.vagasMin();
                vMax = pf.vagasMax();
            }
            // minimoMin is only capped by the already corrected vagasMax; it is not compared with
            // vagasMin. For example, minimoMin 50 with vagasMax 32 becomes 32.
            int mMin = l.faixa(fo, cam, "minimoMin", pf.minimoMin(), 2, 128);
            if (mMin > vMax) {
                l.av.add(cam + "minimoMin maior que vagasMax: usando " + vMax);
                mMin = vMax;
            }
            r.put(nome, new Formato(l.bool(fo, cam, "ativo", pf.ativo()), List.copyOf(chaves), vMin, vMax, mMin));
        }
        return Collections.unmodifiableMap(r);
    }

    /**
     * Reads the rule options. Each of the three mode groups (power, ultimates, flight) must allow
     * at least one mode, and if all are off then all three are turned back on. Category, switch
     * and fixed-rule names are checked against the known names in HabilidadeOpcao and
     * RegrasComunidade.
     */
    private static RegrasComunidade.Opcoes lerRegras(JsonObject r, L l) {
        RegrasComunidade.Opcoes p = RegrasComunidade.Opcoes.PADRAO;
        String c = "regras.";

        boolean pl = l.bool(r, c, "poderLivre", p.poderLivre());
        boolean pi = l.bool(r, c, "poderIgualado", p.poderIgualado());
        boolean pt = l.bool(r, c, "poderTeto", p.poderTeto());
        if (!pl && !pi && !pt) {
            l.av.add("regras: nenhum modo de poder liberado: usando os três");
            pl = pi = pt = true;
        }

        // Both limits are clamped to 100..1000 before the pair is compared; a conflicting pair
        // resets both to the defaults.
        int tMin = l.faixa(r, c, "tetoMinimo", p.tetoMinimo(), 100, 1000);
        int tMax = l.faixa(r, c, "tetoMaximo", p.tetoMaximo(), 100, 1000);
        if (tMin > tMax) {
            l.av.add("regras.tetoMinimo maior que regras.tetoMaximo: usando " + p.tetoMinimo() + " e " + p.tetoMaximo());
            tMin = p.tetoMinimo();
            tMax = p.tetoMaximo();
        }

        boolean ul = l.bool(r, c, "ultimatesLivres", p.ultimatesLivres());
        boolean ur = l.bool(r, c, "ultimatesPorRound", p.ultimatesPorRound());
        boolean us = l.bool(r, c, "semUltimates", p.semUltimates());
        if (!ul && !ur && !us) {
            l.av.add("regras: nenhum modo de ultimates liberado: usando os três");
            ul = ur = us = true;
        }

        boolean vl = l.bool(r, c, "vooLivre", p.vooLivre());
        boolean vc = l.bool(r, c, "vooCombate", p.vooCombate());
        boolean vp = l.bool(r, c, "vooProibido", p.vooProibido());
        if (!vl && !vc && !vp) {
            l.av.add("regras: nenhum modo de voo liberado: usando os três");
            vl = vc = vp = true;
        }

        // Categories are stored under the canonical name returned for their byte code, so two
        // spellings of the same category give one entry.
        List<String> cats = new ArrayList<>();
        for (String s : l.textos(r, c, "categoriasBaniveis", p.categoriasBaniveis(), 8, 32)) {
            byte b = HabilidadeOpcao.categoriaPorNome(s);
            if (b < 0) {
                l.av.add("regras.categoriasBaniveis: '" + s + "' desconhecida (ultimate, ki, golpe, personalizadas); ignorada");
            } else if (!cats.contains(HabilidadeOpcao.nomeCategoria(b))) {
                cats.add(HabilidadeOpcao.nomeCategoria(b));
            }
        }
        List<String> inter = new ArrayList<>();
        // A switch name must appear exactly as written in CAMPOS_BOOLEANOS; no trimming or
        // lowercasing is done here, and repeats are dropped.
        for (String s : l.textos(r, c, "interruptores", p.interruptores(), 32, 32)) {
            if (RegrasComunidade.CAMPOS_BOOLEANOS.contains(s)) {
                if (!inter.contains(s)) {
                    inter.add(s);
                }
            } else {
                l.av.add("regras.interruptores: '" + s + "' não é uma regra liga/desliga " + RegrasComunidade.CAMPOS_BOOLEANOS + "; ignorado");
            }
        }
        Map<String, Boolean> fixas = new LinkedHashMap<>();
        JsonObject fx = l.obj(r, "fixas");
        // Three cases. If the key "fixas" is absent, the defaults are copied. If it is present but
        // null or not an object, the map stays empty; a non-object also gets a warning from obj.
        // If it is an object, each entry is validated by name and must hold a JSON boolean.
        if (fx == null && (r == null || !r.has("fixas"))) {
            fixas.putAll(p.fixas());
        } else if (fx != null) {
            for (Map.Entry<String, JsonElement> x : fx.entrySet()) {
                if (!RegrasComunidade.CAMPOS_BOOLEANOS.contains(x.getKey())) {
                    l.av.add("regras.fixas: '" + x.getKey() + "' não é uma regra liga/desliga; ignorada");
                } else {
                    JsonElement v = x.getValue();
                    if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isBoolean()) {
                        l.av.add("regras.fixas." + x.getKey() + " = " + v + " não é true/false; ignorada");
                    } else {
                        fixas.put(x.getKey(), v.getAsBoolean());
                    }
                }
            }
        }
        // Names that cannot be banned are trimmed and lowercased but not deduplicated; up to 128
        // names of 64 characters are read.
        List<String> nao = new ArrayList<>();
        for (String s : l.textos(r, c, "naoBaniveis", p.naoBaniveis(), 128, 64)) {
            nao.add(s.trim().toLowerCase(java.util.Locale.ROOT));
        }

        // The remaining numbers are read inline: tetoPasso 1..100, ultimatesPorRoundMaximo 1..32
        // and maxBanidas 0..128.
        return new RegrasComunidade.Opcoes(pl, pi, pt, tMin, tMax,
                l.faixa(r, c, "tetoPasso", p.tetoPasso(), 1, 100),
                l.bool(r, c, "formasEscolha", p.formasEscolha()),
                ul, ur, l.faixa(r, c, "ultimatesPorRoundMaximo", p.ultimatesPorRoundMaximo(), 1, 32), us,
                l.bool(r, c, "banirUltimates", p.banirUltimates()),
                l.bool(r, c, "semKi", p.semKi()),
                l.bool(r, c, "banirTecnicas", p.banirTecnicas()),
                List.copyOf(cats), l.faixa(r, c, "maxBanidas", p.maxBanidas(), 0, 128), List.copyOf(nao),
                vl, vc, vp, List.copyOf(inter), fixas);
    }

    /**
     * Returns an immutable list of the trimmed, lowercase texts in their original order.
     */
    private static List<String> minusculas(List<String> l) {
        List<String> r = new ArrayList<>();
        for (String s : l) {
            r.add(s.trim().toLowerCase(java.util.Locale.ROOT));
        }
        return List.copyOf(r);
    }

    /**
     * Copies a list of texts into a new JSON array in the same order.
     */
    private static JsonArray textos(List<String> l) {
        JsonArray a = new JsonArray();
        for (String s : l) {
            a.add(s);
        }
        return a;
    }

    /**
     * Copies a list of integers into a new JSON array of numbers in the same order.
     */
    private static JsonArray inteiros(List<Integer> l) {
        JsonArray a = new JsonArray();
        for (Integer x : l) {
            a.add(x);
        }
        return a;
    }

    /**
     * Cleans the lines of the blocked-names file: each line is trimmed and lowercased, and blank
     * lines and lines starting with '#' are dropped. A null list or null lines give no entries,
     * and the result is immutable.
     */
    public static List<String> lerNomesBloqueados(List<String> linhas) {
        List<String> r = new ArrayList<>();
        if (linhas != null) {
            for (String s : linhas) {
                String t = s == null ? "" : s.trim().toLowerCase(java.util.Locale.ROOT);
                if (!t.isEmpty() && !t.startsWith("#")) {
                    r.add(t);
                }
            }
        }
        return List.copyOf(r);
    }

    /**
     * Type-checking readers that share one warning list. Each reader takes the parent object
     * (which may be null), a path prefix used only in messages, the key and a default. A null
     * parent, a missing key or a JSON null returns the default without a warning; a wrong type
     * returns the default with a warning.
     */
    private record L(List<String> av) {

        /**
         * On a non-object value the warning names only the key, without a path prefix, and
         * returning null makes every later read in that section silently use its defaults.
         */
        JsonObject obj(JsonObject o, String k) {
            JsonElement e = o == null ? null : o.get(k);
            if (e == null || e.isJsonNull()) {
                return null;
            }
            if (!e.isJsonObject()) {
                av.add(k + " precisa ser um objeto {...}: usando os padrões");
                return null;
            }
            return e.getAsJsonObject();
        }

        /**
         * Only a real JSON boolean is accepted; the string "true" or the number 1 gives a warning
         * and the default.
         */
        boolean bool(JsonObject o, String c, String k, boolean padrao) {
            JsonElement e = o == null ? null : o.get(k);
            if (e == null || e.isJsonNull()) {
                return padrao;
            }
            if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()) {
                av.add(c + k + " = " + e + " não é true/false: usando " + padrao);
                return padrao;
            }
            return e.getAsBoolean();
        }

        /**
         * Reads an integer and keeps it within min..max. Values out of range are clamped with a
         * warning, while values that are not whole numbers fall back to the default. Example with
         * the range 1..16: 200 gives 16 with a warning, 0 gives 1, 2.5 or "3" gives the default,
         * and 4.0 gives 4.
         */
        int faixa(JsonObject o, String c, String k, int padrao, int min, int max) {
            JsonElement e = o == null ? null : o.get(k);
            if (e == null || e.isJsonNull()) {
                return padrao;
            }
            long v;
            try {
                if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
                    throw new NumberFormatException();
                }
                // Reading the number as a double lets forms such as 4.0 or 1e2 count as whole
                // numbers, while 4.5 fails the rint test.
                double d = e.getAsDouble();
                if (d != Math.rint(d)) {
                    throw new NumberFormatException();
                }
                // The cast to long saturates for very large doubles, and the clamp below then
                // brings the value back to min..max before the narrowing to int.
                v = (long) d;
                if (v < min || v > max) {
                    int x = (int) Math.max(min, Math.min(max, v));
                    av.add(c + k + " = " + v + " fora de " + min + ".." + max + ": usando " + x);
                    return x;
                }
            } catch (RuntimeException naoNumero) {
                av.add(c + k + " = " + e + " não é um número inteiro: usando " + padrao);
                return padrao;
            }
            return (int) v;
        }

        /**
         * Accepts only a JSON string, so a number or boolean gives the default with a warning. The
         * text is trimmed before its length is checked.
         */
        String texto(JsonObject o, String c, String k, String padrao, int max) {
            JsonElement e = o == null ? null : o.get(k);
            if (e == null || e.isJsonNull()) {
                return padrao;
            }
            if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) {
                av.add(c + k + " precisa ser um texto: usando o padrão");
                return padrao;
            }
            String s = e.getAsString().trim();
            // Longer texts are cut to max characters and kept, with a warning, rather than being
            // rejected.
            if (s.length() > max) {
                av.add(c + k + " passa de " + max + " caracteres: cortado");
                s = s.substring(0, max);
            }
            return s;
        }

        /**
         * Reads a list of texts. A number or boolean item is kept in its text form, while arrays,
         * objects and JSON nulls are skipped with a warning. Blank items are dropped without a
         * warning and long items are cut to maxLen without a warning. Unlike inteiros, a list that
         * ends up empty is returned empty, not replaced by the default.
         */
        List<String> textos(JsonObject o, String c, String k, List<String> padrao, int maxItens, int maxLen) {
            JsonElement e = o == null ? null : o.get(k);
            if (e == null || e.isJsonNull()) {
                return padrao;
            }
            if (!e.isJsonArray()) {
                av.add(c + k + " precisa ser uma lista [...]: usando o padrão");
                return padrao;
            }
            List<String> r = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray()) {
                // The limit counts only items already kept, so skipped and blank items do not use
                // up space.
                if (r.size() >= maxItens) {
                    av.add(c + k + ": mais de " + maxItens + " itens; o resto foi ignorado");
                    break;
                }
                if (!x.isJsonPrimitive()) {
                    av.add(c + k + ": item " + x + " ignorado (não é texto)");
                    continue;
                }
                String s = x.getAsString().trim();
                if (s.isEmpty()) {
                    continue;
                }
                r.add(s.length() > maxLen ? s.substring(0, maxLen) : s);
            }
            return List.copyOf(r);
        }

        /**
         * Reads a list of numbers and keeps those that pass ok, in order, dropping repeats. A
         * non-number or a rejected value gives a warning and is skipped. A list with no valid
         * value falls back to the default with a warning.
         */
        List<Integer> inteiros(JsonObject o, String c, String k, List<Integer> padrao, java.util.function.IntPredicate ok, String faixa) {
            JsonElement e = o == null ? null : o.get(k);
            if (e == null || e.isJsonNull()) {
                return padrao;
            }
            if (!e.isJsonArray()) {
                av.add(c + k + " precisa ser uma lista de números: usando " + padrao);
                return padrao;
            }
            List<Integer> r = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray()) {
                try {
                    if (!x.isJsonPrimitive() || !x.getAsJsonPrimitive().isNumber()) {
                        throw new NumberFormatException();
                    }
                    int v = x.getAsInt();
                    if (ok.test(v)) {
                        // Duplicates are dropped without a warning, so [3, 3, 5] becomes [3, 5].
                        if (!r.contains(v)) {
                            r.add(v);
                        }
                    } else {
                        av.add(c + k + ": " + v + " fora do permitido (" + faixa + "); ignorado");
                    }
                } catch (RuntimeException naoNumero) {
                    av.add(c + k + ": " + x + " não é um número; ignorado");
                }
                // Once 16 distinct values are kept, the rest of the array is ignored without a
                // warning.
                if (r.size() >= 16) {
                    break;
                }
            }
            if (r.isEmpty()) {
                av.add(c + k + " ficou vazia: usando " + padrao);
                return padrao;
            }
            return List.copyOf(r);
        }
    }
}
