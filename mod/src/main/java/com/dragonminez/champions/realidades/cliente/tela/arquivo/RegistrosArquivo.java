/*
 * Builds the archive's display model from the player's Realidades data. For each archive record it
 * decides the group, whether the record is unlocked, and whether it is new in the latest result.
 * The records are then ordered and numbered by group. The file also maps groups to colours and
 * produces each record's tooltip and type label through Textos. dica uses the progress counts held
 * in the Estado that ler returns.
 */
package com.dragonminez.champions.realidades.cliente.tela.arquivo;

import com.dragonminez.champions.realidades.cliente.tela.base.ConteudoCliente;
import com.dragonminez.champions.realidades.cliente.tela.base.Vistas;
import com.dragonminez.champions.realidades.conteudo.ConteudoModelo;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Apresentação do arquivo: progresso, bloqueio e agrupamento. */
final class RegistrosArquivo {

    private RegistrosArquivo() {}

    /**
     * Display order of the groups. grupo only ever returns one of these names, so every record
     * appears exactly once in the ordered list.
     */
    static final String[] GRUPOS = {"documentos", "maquina", "magia", "poder", "errantes", "verdadeiro"};
    /**
     * Routes that have their own group and their own final.
     */
    static final String[] ROTAS = {"maquina", "magia", "poder"};

    /**
     * numero is the 1-based position after grouping. An Item with no info counts as a document and
     * has an empty photo.
     */
    record Item(ConteudoModelo.Registro reg, String grupo, boolean liberado, boolean novo, int numero, ConteudoCliente.Info info) {
        String id() { return reg.id(); }
        String foto() { return info == null ? "" : info.foto(); }
        boolean documento() { return info == null; }
    }

    /**
     * vitorias counts the distinct ids in the player's first and wandering sets. finais counts the
     * routes whose final id is among them.
     */
    record Estado(List<Item> itens, int liberados, int finais, int vitorias) {}

    /**
     * Groups not listed here, including "verdadeiro", get the default colour.
     */
    static int cor(String grupo) {
        return switch (grupo) {
            case "documentos" -> 0xFF94CFE2;
            case "maquina" -> 0xFF5FB7E8;
            case "magia" -> 0xFFE07CFF;
            case "poder" -> 0xFFF2B035;
            case "errantes" -> 0xFF6FE3A1;
            default -> 0xFFB8FFF2;
        };
    }

    /** Ordena os registos por grupo e numera-os pela posição nessa ordem. */
    static Estado ler(Vistas.Arquivo arquivo, Vistas.Resultado resultado) {
        Set<String> rel = new HashSet<>();
        // rel merges primeiras and errantes. With no archive data, every set here stays empty.
        if (arquivo != null) { rel.addAll(arquivo.primeiras); rel.addAll(arquivo.errantes); }
        Set<String> nesteArquivo = arquivo == null ? Set.of() : new HashSet<>(arquivo.arquivo);
        List<String> finais = new ArrayList<>();
        for (String rota : ROTAS) {
            String fim = ConteudoCliente.finalDe(rota);
            // A route counts as finished when its final id is in rel. When ConteudoCliente gives
            // no final id, "final_" plus the route name is checked instead.
            if (rel.contains(fim.isEmpty() ? "final_" + rota : fim)) finais.add(rota);
        }
        boolean nexo = rel.contains("nexo_negro");
        Set<String> recentes = new HashSet<>();
        // Records named by "arquivo" marks in the latest result can be flagged as new.
        if (resultado != null) for (Vistas.Marco marco : resultado.marcos) if ("arquivo".equals(marco.tipo())) recentes.add(marco.ref());
        List<ConteudoModelo.Registro> todos = ConteudoCliente.arquivo();
        List<Item> base = new ArrayList<>();
        for (int i = 0; i < todos.size(); i++) {
            ConteudoModelo.Registro registro = todos.get(i);
            var info = ConteudoCliente.info(registro.id());
            // Info without a scenario is dropped, so such a record is treated as a document.
            if (info != null && info.cenario().isEmpty()) info = null;
            // A record is unlocked if it is listed in the player's archive or its own unlock rule
            // passes. novo also requires the record to be unlocked.
            boolean liberado = nesteArquivo.contains(registro.id()) || ConteudoCliente.liberado(registro, rel, finais, nexo);
            base.add(new Item(registro, grupo(registro, info), liberado, liberado && recentes.contains(registro.id()), i + 1, info));
        }
        List<Item> ordenado = new ArrayList<>();
        int liberados = 0;
        // Groups are scanned in GRUPOS order, keeping source order within each group, and items
        // are renumbered by position. Example: source [maquina A, documentos B] becomes B = 1, A =
        // 2.
        for (String grupo : GRUPOS) for (Item item : base) if (item.grupo().equals(grupo)) {
            ordenado.add(new Item(item.reg(), item.grupo(), item.liberado(), item.novo(), ordenado.size() + 1, item.info()));
            if (item.liberado()) liberados++;
        }
        return new Estado(ordenado, liberados, finais.size(), rel.size());
    }

    static String grupo(ConteudoModelo.Registro registro, ConteudoCliente.Info info) {
        // Records without info go to "verdadeiro" when their unlock rule is "finais" or
        // "verdadeiro", and to "documentos" otherwise.
        if (info == null) return "finais".equals(registro.desbloqueio()) || "verdadeiro".equals(registro.desbloqueio()) ? "verdadeiro" : "documentos";
        // Order of checks: the wandering flag, then the verdadeiro flag or route, then a known
        // route. An unknown route ends in "documentos".
        if (info.errante()) return "errantes";
        if (info.verdadeiro() || "verdadeiro".equals(info.rota())) return "verdadeiro";
        for (String rota2 : ROTAS) if (rota2.equals(info.rota())) return rota2;
        return "documentos";
    }

    static String dica(Textos tx, Item item, Estado estado) {
        ConteudoModelo.Registro registro = item.reg();
        // A per-record text key replaces the rule-based tooltip whenever it resolves to non-empty
        // text.
        String doc = tx.ou("realidades.ui.arquivo.dica.doc." + registro.id(), "");
        if (!doc.isEmpty()) return doc;
        return switch (registro.desbloqueio()) {
            // Progress is capped at the target: n = 5 with 7 wins passes 5 and 5.
            case "vitorias" -> registro.n() <= 1 ? tx.t("realidades.ui.arquivo.dica.vitorias_1")
                    : tx.t("realidades.ui.arquivo.dica.vitorias", registro.n(), Math.min(estado.vitorias(), registro.n()));
            case "realidade" -> {
                var info = ConteudoCliente.info(registro.ref());
                // The reference's own title is used when known, and the raw reference id
                // otherwise.
                String titulo = info == null ? registro.ref() : tx.ou(info.titulo(), registro.ref());
                yield tx.t(info != null && info.errante() ? "realidades.ui.arquivo.dica.errante" : "realidades.ui.arquivo.dica.realidade", titulo);
            }
            case "final" -> tx.t("realidades.ui.arquivo.dica.final", tx.ou("realidades.rota." + registro.ref(), registro.ref()));
            // The required count is at least 1: n = 0 with 2 finals passes 1 and 1.
            case "finais" -> tx.t("realidades.ui.arquivo.dica.finais", Math.max(1, registro.n()), Math.min(estado.finais(), Math.max(1, registro.n())));
            case "verdadeiro" -> tx.t("realidades.ui.arquivo.dica.verdadeiro");
            // Unknown unlock rules give no tooltip.
            default -> "";
        };
    }

    static String tipo(Textos tx, Item item) {
        // Type is resolved in order: document, wandering, verdadeiro, then the route name. The
        // route name is wrapped in the final label when the record is a route's end.
        if (item.documento()) return tx.t("realidades.ui.arquivo.tipo.documento");
        var info = item.info();
        if (info.errante()) return tx.t("realidades.ui.arquivo.tipo.errante");
        if (info.verdadeiro()) return tx.t("realidades.rota.verdadeiro");
        String rota = tx.t("realidades.rota." + info.rota());
        return info.fim() ? tx.t("realidades.ui.arquivo.tipo.final", rota) : rota;
    }
}
