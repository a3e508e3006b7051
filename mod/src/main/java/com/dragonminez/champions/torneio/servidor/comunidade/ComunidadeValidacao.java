/*
 * Judges a community tournament request against the configuration and a snapshot of world state,
 * and returns every problem found plus the sanitized combat and match rules. validar fills in
 * defaults for a missing config or context and cleans the name. It then runs the checks in a fixed
 * order: name, format, start time, base, arena, combat rules, match rules, package and fee. Each
 * check appends to one shared problem list instead of stopping at the first failure. The format
 * result decides whether arena compatibility is judged, and the resolved base feeds both the rules
 * sanitizer and the ring-out check.
 */
package com.dragonminez.champions.torneio.servidor.comunidade;

import com.dragonminez.champions.arenas.comum.NomeFiltro;
import com.dragonminez.champions.regras.RegrasComunidade;
import com.dragonminez.champions.regras.RegrasDeCombate;
import com.dragonminez.champions.torneio.comum.ArenaOpcao;
import com.dragonminez.champions.torneio.comum.BaseComunidade;
import com.dragonminez.champions.torneio.comum.LimitesTaxa;
import com.dragonminez.champions.torneio.comum.PedidoComunidade;
import com.dragonminez.champions.torneio.comum.Problema;
import com.dragonminez.champions.torneio.comum.TaxaRegras;
import com.dragonminez.champions.torneio.servidor.dados.ConfigComunidade;
import com.dragonminez.champions.torneio.servidor.dominio.RegrasFfa;
import com.dragonminez.champions.torneio.servidor.dominio.RegrasPartida;
import com.dragonminez.champions.torneio.servidor.dominio.Torneio;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Validação do pedido de torneio comunitário: dado o pedido, a configuração e o contexto,
 * devolve os problemas encontrados (com chave de tradução) e as regras saneadas.
 */
public final class ComunidadeValidacao {
    private ComunidadeValidacao() {
    }

    /** Estado do mundo necessário para o julgamento. */
    public record Contexto(
            long agoraMs,
            Map<String, ArenaOpcao> arenas,
            Map<String, BaseComunidade> bases,
            Set<String> habilidades,
            Set<String> nomesAtivos,
            Map<String, Long> iniciosOficiais,
            List<String> nomesBloqueados
    ) {
        /**
         * Swaps null collections for empty immutable ones and keeps immutable copies, so the
         * checks need no null tests and later changes by the caller do not reach them. Map.copyOf,
         * Set.copyOf and List.copyOf reject null elements, so such an entry makes construction
         * throw NullPointerException.
         */
        public Contexto {
            arenas = arenas == null ? Map.of() : Map.copyOf(arenas);
            bases = bases == null ? Map.of() : Map.copyOf(bases);
            habilidades = habilidades == null ? Set.of() : Set.copyOf(habilidades);
            nomesAtivos = nomesAtivos == null ? Set.of() : Set.copyOf(nomesAtivos);
            iniciosOficiais = iniciosOficiais == null ? Map.of() : Map.copyOf(iniciosOficiais);
            nomesBloqueados = nomesBloqueados == null ? List.of() : List.copyOf(nomesBloqueados);
        }
    }

    /** Resultado do julgamento. {@code regras}/{@code partida}/{@code nomeLimpo} só valem sem problemas bloqueantes. */
    public record Resultado(
            List<Problema> problemas, RegrasDeCombate regras, RegrasPartida partida, String nomeLimpo
    ) {
        /**
         * Defaults mean callers never get null: LIVRE rules, PADRAO match rules and an empty name,
         * which is what the failure paths return.
         */
        public Resultado {
            problemas = problemas == null ? List.of() : List.copyOf(problemas);
            regras = regras == null ? RegrasDeCombate.LIVRE : regras;
            partida = partida == null ? RegrasPartida.PADRAO : partida;
            nomeLimpo = nomeLimpo == null ? "" : nomeLimpo;
        }

        /**
         * Only blocking problems count, so a result that carries non-blocking sanitizer warnings
         * can still be ok.
         */
        public boolean ok() {
            return !Problema.algumBloqueia(problemas);
        }
    }

    /** Julga o pedido contra a configuração. Falha interna vira problema de servidor. */
    public static Resultado validar(PedidoComunidade pedido, ConfigComunidade config, Contexto contexto) {
        // A null package list means any package known to the config and valid for the format is
        // accepted.
        return validar(pedido, config, contexto, null);
    }

    /**
     * Julga com a lista de pacotes permitidos ({@code pacotesPermitidos}; {@code null} desconsidera
     * essa verificação).
     */
    public static Resultado validar(
            PedidoComunidade pedido, ConfigComunidade config, Contexto contexto,
            Set<String> pacotesPermitidos
    ) {
        ConfigComunidade c = config == null ? ConfigComunidade.PADRAO : config;
        // A missing context has its clock at 0, so the start delta becomes the raw inicioMs and
        // all lookups are empty.
        Contexto x = contexto == null ? new Contexto(0L, null, null, null, null, null, null) : contexto;
        List<Problema> l = new ArrayList<>();
        // With no request nothing else is judged; the single server problem uses field 0.
        if (pedido == null) {
            l.add(Problema.erro((byte) 0, "torneio.comunidade.recusa.servidor"));
            return new Resultado(l, null, null, "");
        }
        // The name is cleaned outside the try so the catch branch can still return it.
        String nome = NomeFiltro.limpar(pedido.nome());
        try {
            nome(pedido, nome, c, x, l);
            // Only an unknown or inactive format yields false; key, slot and minimum problems are
            // recorded but still return true.
            boolean formatoOk = formato(pedido, c, l);
            inicio(pedido, c, x, l);

            // A base must be listed in the config and also be present in the context. Otherwise it
            // is null, so the rules start from LIVRE and the ring-out check is skipped.
            BaseComunidade base = c.bases().contains(pedido.base()) ? x.bases().get(pedido.base()) : null;
            if (base == null) {
                l.add(Problema.erro((byte) 8, "torneio.comunidade.recusa.base"));
            }
            arena(pedido, formatoOk, x, l);

            // Rules are built even when problems already exist, so the Resultado always holds
            // values; they only matter when ok() is true.
            RegrasDeCombate regras = regras(pedido, base, c, x, l);
            RegrasPartida partida = partida(pedido, base, c, l);
            pacote(pedido, c, pacotesPermitidos, l);
            taxa(pedido, c, l);
            return new Resultado(l, regras, partida, nome);
        } catch (RuntimeException falha) {
            l.add(Problema.erro((byte) 0, "torneio.comunidade.recusa.servidor"));
            return new Resultado(l, null, null, nome);
        }
    }

    private static void nome(PedidoComunidade p, String nome, ConfigComunidade c, Contexto x, List<Problema> l) {
        ConfigComunidade.Nome n = c.nome();
        NomeFiltro.Motivo m = NomeFiltro.problema(
                nome, n.minimo(), n.maximo(), n.caracteres(), n.reservados(), x.nomesBloqueados());
        // Only the first name problem is reported, and an invalid name is not checked for
        // uniqueness.
        if (m != null) {
            Problema problema = switch (m) {
                case CURTO -> Problema.erro((byte) 1, "torneio.comunidade.recusa.nome_curto", n.minimo());
                case LONGO -> Problema.erro((byte) 1, "torneio.comunidade.recusa.nome_longo", n.maximo());
                case CARACTERES -> Problema.erro((byte) 1, "torneio.comunidade.recusa.nome_caracteres");
                case RESERVADO -> Problema.erro((byte) 1, "torneio.comunidade.recusa.nome_reservado");
                case BLOQUEADO -> Problema.erro((byte) 1, "torneio.comunidade.recusa.nome_bloqueado");
            };
            l.add(problema);
            return;
        }
        // The lookup uses the normalized name, so nomesAtivos must hold names in that same
        // normalized form.
        if (n.unicoEntreAtivos() && x.nomesAtivos().contains(NomeFiltro.normalizar(nome))) {
            l.add(Problema.erro((byte) 1, "torneio.comunidade.recusa.nome_repetido"));
        }
    }

    /** Precondições estruturais do formato/chave/vagas/mínimo. Devolve se o formato é válido. */
    private static boolean formato(PedidoComunidade p, ConfigComunidade c, List<Problema> l) {
        ConfigComunidade.Formato f = c.formato(p.formato());
        if (f == null || !f.ativo()) {
            l.add(Problema.erro((byte) 2, "torneio.comunidade.recusa.formato"));
            return false;
        }
        // The key type must be in the format's allowed list, and Torneio.suporte must also report
        // nothing for this format and key.
        boolean chaveCompativel = f.chaves().contains(Torneio.nomeTipoChave(p.tipoChave()))
                && Torneio.suporte(p.formato(), p.tipoChave()).isEmpty();
        if (!chaveCompativel) {
            l.add(Problema.erro((byte) 3, "torneio.comunidade.recusa.chave"));
        }
        boolean vagasOk = p.vagas() >= f.vagasMin() && p.vagas() <= f.vagasMax();
        if (!vagasOk) {
            l.add(Problema.erro((byte) 4, "torneio.comunidade.recusa.vagas",
                    f.vagasMin(), f.vagasMax()));
        } else if (p.formato() == 1 && p.vagas() % 2 != 0) {
            l.add(Problema.erro((byte) 4, "torneio.comunidade.recusa.vagas_pares"));
        }
        // The ceiling for the minimum follows the requested slots when valid, otherwise vagasMax.
        // Example: with vagasMax 32 and a request for 40 slots, the ceiling is 32. Math.max keeps
        // it from falling below minimoMin, so with minimoMin 4 and 3 valid slots the ceiling is 4.
        int teto = Math.max(f.minimoMin(), vagasOk ? p.vagas() : f.vagasMax());
        if (p.minimo() < f.minimoMin() || p.minimo() > teto) {
            l.add(Problema.erro((byte) 5, "torneio.comunidade.recusa.minimo",
                    f.minimoMin(), teto));
        }
        return true;
    }

    private static void inicio(PedidoComunidade p, ConfigComunidade c, Contexto x, List<Problema> l) {
        ConfigComunidade.Inicio i = c.inicio();
        // The delta is in milliseconds. Example: minimoMinutos 10 gives a floor of 600000, so a
        // start 5 minutes ahead is too early; maximoHoras 48 gives a ceiling of 172800000.
        // Closeness to an official start is judged only inside that window.
        long delta = p.inicioMs() - x.agoraMs();
        if (delta < i.minimoMinutos() * 60_000L) {
            l.add(Problema.erro((byte) 6, "torneio.comunidade.recusa.inicio_cedo",
                    i.minimoMinutos()));
        } else if (delta > i.maximoHoras() * 3_600_000L) {
            l.add(Problema.erro((byte) 6, "torneio.comunidade.recusa.inicio_tarde",
                    i.maximoHoras()));
        } else {
            String oficial = ComunidadeRegras.oficialPerto(
                    p.inicioMs(), i.folgaOficialMinutos(), x.iniciosOficiais());
            if (oficial != null) {
                l.add(Problema.erro((byte) 6, "torneio.comunidade.recusa.inicio_oficial",
                        oficial));
            }
        }
    }

    private static void arena(PedidoComunidade p, boolean formatoOk, Contexto x, List<Problema> l) {
        // A null or blank arena id gets the generic arena problem, while an id missing from the
        // context gets the unavailable one.
        String id = p.arena() == null ? "" : p.arena().trim();
        if (id.isEmpty()) {
            l.add(Problema.erro((byte) 7, "torneio.comunidade.recusa.arena"));
            return;
        }
        ArenaOpcao a = x.arenas().get(id);
        if (a == null) {
            l.add(Problema.erro((byte) 7, "torneio.comunidade.recusa.arena_indisponivel"));
            return;
        }
        if (!formatoOk) {
            return; // formato já barrado; compatibilidade da arena não é julgada
        }
        if (!a.aceita(Torneio.nomeFormato(p.formato()))) {
            l.add(Problema.erro((byte) 7, "torneio.comunidade.recusa.arena_formato"));
        } else if (p.formato() == 2
                && a.lutadoresFfa() < RegrasFfa.PADRAO.bateriaMinima()) {
            l.add(Problema.erro((byte) 7, "torneio.comunidade.recusa.arena_ffa",
                    a.lutadoresFfa()));
        }
    }

    private static RegrasDeCombate regras(
            PedidoComunidade p, BaseComunidade base, ConfigComunidade c, Contexto x, List<Problema> l
    ) {
        // The base's rules come from its JSON through ficha, which falls back to LIVRE when the
        // JSON is unreadable.
        RegrasDeCombate baseR = base == null ? RegrasDeCombate.LIVRE : ficha(base.regrasJson());
        RegrasDeCombate pedidas = p.regras();
        // With no requested rules, the ficha option is rejected and the base rules with the
        // config's fixed values are returned in their place.
        if (pedidas == null) {
            l.add(Problema.erro((byte) 8, "torneio.comunidade.recusa.regras_opcao",
                    "torneio.comunidade.opcao.ficha"));
            return RegrasComunidade.comFixas(baseR, c.regras().fixas());
        }
        // Each sanitizer warning becomes one field-8 problem, in the order the sanitizer returned
        // them.
        RegrasComunidade.Resultado rr = RegrasComunidade.sanear(pedidas, baseR, c.regras(), x.habilidades());
        for (RegrasComunidade.Aviso a : rr.avisos()) {
            l.add(problema(a));
        }
        return rr.regras();
    }

    /** Motivo do saneador → problema de campo. */
    static Problema problema(RegrasComunidade.Aviso a) {
        // Falls back to an empty string when the warning has no arguments.
        String arg0 = a.args().isEmpty() ? "" : a.args().get(0);
        byte campo = 8;
        // TETO, NAO_BANIVEL and BANIDAS_DEMAIS always block, while OPCAO and BANIDA_DESCONHECIDA
        // keep the warning's own flag. TETO passes every argument; the others pass only the first.
        // For OPCAO, an argument x becomes the key torneio.comunidade.opcao.x.
        return switch (a.motivo()) {
            case OPCAO -> new Problema(campo, "torneio.comunidade.recusa.regras_opcao",
                    List.of("torneio.comunidade.opcao." + arg0), a.bloqueia());
            case TETO -> new Problema(campo, "torneio.comunidade.recusa.regras_teto",
                    a.args(), true);
            case BANIDA_DESCONHECIDA -> new Problema(campo,
                    "torneio.comunidade.recusa.regras_banida_desconhecida", List.of(arg0), a.bloqueia());
            case NAO_BANIVEL -> new Problema(campo,
                    "torneio.comunidade.recusa.regras_nao_banivel", List.of(arg0), true);
            case BANIDAS_DEMAIS -> new Problema(campo,
                    "torneio.comunidade.recusa.regras_banidas_demais", List.of(arg0), true);
        };
    }

    private static RegrasPartida partida(PedidoComunidade p, BaseComunidade base, ConfigComunidade c, List<Problema> l) {
        ConfigComunidade.Partida pc = c.partida();
        if (!pc.melhorDe().contains(p.melhorDe())) {
            opcao(l, "melhorDe");
        }
        if (!pc.melhorDeFinal().contains(p.melhorDeFinal())) {
            opcao(l, "melhorDeFinal");
        }
        // Zero seconds means no round timer and is allowed only when semTempo is set; any other
        // value must be in the allowed list.
        if (p.segundosRound() == 0 ? !pc.semTempo() : !pc.segundosRound().contains(p.segundosRound())) {
            opcao(l, "segundosRound");
        }
        // When ring-out is not a free choice, it must match the base; with no base this check is
        // skipped.
        if (!pc.ringOutEscolha() && base != null && p.ringOut() != base.ringOut()) {
            opcao(l, "ringOut");
        }
        if (!pc.curaEntreRounds().contains(p.curaEntreRoundsPercent())) {
            opcao(l, "curaEntreRounds");
        }
        // The pillar is only judged for format 2, and only when it is requested.
        if (p.formato() == 2 && p.pilar() && !pc.pilarEscolha()) {
            opcao(l, "pilar");
        }
        // Built from the requested values even when some were rejected. Presence and reconnection
        // times always come from the config.
        return new RegrasPartida(
                p.melhorDe(), p.melhorDeFinal(), p.segundosRound(), p.ringOut(),
                p.curaEntreRoundsPercent(), true, pc.presencaSegundos(), pc.reconexaoSegundos());
    }

    private static void opcao(List<Problema> l, String campo) {
        // Each rejected match option adds its own field-9 problem naming that option's translation
        // key.
        l.add(Problema.erro((byte) 9, "torneio.comunidade.recusa.partida_opcao",
                "torneio.comunidade.opcao." + campo));
    }

    private static void pacote(
            PedidoComunidade p, ConfigComunidade c, Set<String> permitidos, List<Problema> l
    ) {
        String id = p.pacote() == null ? "" : p.pacote().trim();
        if (id.isEmpty()) {
            return; // sem pacote, nada a validar
        }
        ConfigComunidade.Pacote pk = c.premios().pacote(id);
        // Rejected if the package is unknown, not valid for the format, or absent from a given
        // allow list. The allow list is matched against the config's package id.
        if (pk == null || !pk.valePara(p.formato())
                || (permitidos != null && !permitidos.contains(pk.id()))) {
            l.add(Problema.erro((byte) 10, "torneio.comunidade.recusa.pacote"));
        }
    }

    private static void taxa(PedidoComunidade p, ConfigComunidade c, List<Problema> l) {
        LimitesTaxa lim = c.taxa().limites();
        // A fee problem stops here, so the division is not judged on an invalid fee.
        Problema pt = TaxaRegras.validarTaxa(p.taxa(), lim);
        if (pt != null) {
            l.add(pt);
            return;
        }
        if (p.taxa() <= 0L) {
            return; // sem taxa, a divisão não é julgada
        }
        // The prize division is matched against the placements that this format and slot count can
        // produce.
        TaxaRegras.Escolha e = TaxaRegras.escolher(
                p.divisao(), p.divisaoLivre(), lim, TaxaRegras.colocacoesPossiveis(p.formato(), p.vagas()));
        if (!e.ok()) {
            l.add(e.problema());
        }
    }

    static RegrasDeCombate ficha(String json) {
        try {
            // A null or blank string parses as an empty object. Valid JSON that is not an object,
            // such as an array, gives LIVRE, and a parse failure also gives LIVRE through the
            // catch.
            JsonElement e = JsonParser.parseString(json == null || json.isBlank() ? "{}" : json);
            return e.isJsonObject() ? RegrasDeCombate.deJson(e.getAsJsonObject()) : RegrasDeCombate.LIVRE;
        } catch (RuntimeException ilegivel) {
            return RegrasDeCombate.LIVRE;
        }
    }
}
