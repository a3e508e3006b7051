/*
 * Builds prize commands and display lines for a tournament's real participants. marcadores maps
 * placeholder tokens to tournament values. aplicar substitutes them into a command template.
 * colocacoes produces one Linha per non-fake entrant with its position and place. pendentes turns
 * those lines into pending command prizes. linhasDoPacote describes the attached prize package for
 * display.
 */
package com.dragonminez.champions.torneio.servidor.comunidade;

import com.dragonminez.champions.torneio.comum.PremioLinha;
import com.dragonminez.champions.torneio.servidor.dominio.Inscricao;
import com.dragonminez.champions.torneio.servidor.dominio.Premio;
import com.dragonminez.champions.torneio.servidor.dominio.PremioPendente;
import com.dragonminez.champions.torneio.servidor.dominio.Torneio;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class ComunidadePremios {

    private ComunidadePremios() {
    }

    /**
     * One participant's result: position label, numeric place (0 when unknown) and the fully
     * substituted command.
     */
    public record Linha(UUID uuid, String nome, String posicao, int lugar, String comando) {
    }

    public static Map<String, String> marcadores(Torneio t, String motivo) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("{torneio}", String.valueOf(t.id));
        m.put("{nome}", ComunidadeRegras.limparTexto(t.nome, 64));
        m.put("{tipo}", t.comunidade() ? "comunidade" : "oficial");
        m.put("{formato}", Torneio.nomeFormato(t.formato));
        // Uses the generated bracket's type when a bracket exists, otherwise the configured
        // tipoChave.
        m.put("{tipo_chave}", Torneio.nomeTipoChave(t.chave == null ? t.tipoChave : t.chave.tipo()));
        m.put("{tamanho}", String.valueOf(ComunidadeRegras.jogadoresReais(t)));
        // Missing host, package or reason become "-" or "nenhum" so templates never receive an
        // empty substitution.
        m.put("{anfitriao}", t.anfitriao == null || t.anfitriao.isBlank() ? "-" : t.anfitriao);
        m.put("{anfitriao_uuid}", t.anfitriaoUuid == null ? "-" : t.anfitriaoUuid.toString());
        m.put("{pacote}", t.pacote == null || t.pacote.isBlank() ? "nenhum" : t.pacote);
        m.put("{motivo}", motivo == null || motivo.isBlank() ? "-" : motivo);
        m.put("{pote}", String.valueOf(t.pote()));
        m.put("{taxa}", String.valueOf(t.taxa));
        return m;
    }

    /**
     * Replacements run in the map's insertion order, so colocacoes' {lugar}, added last, is
     * substituted last. Example: "/say {nome} wins" with nome "Cup" yields "say Cup wins".
     */
    public static String aplicar(String modelo, Map<String, String> m) {
        if (modelo == null || modelo.isBlank()) {
            return "";
        }
        String r = modelo;
        for (Map.Entry<String, String> e : m.entrySet()) {
            r = r.replace(e.getKey(), e.getValue());
        }
        // A single leading slash is removed from the result.
        return r.startsWith("/") ? r.substring(1) : r;
    }

    /**
     * Returns an empty list for a blank template; entrants marked falso get no line.
     */
    public static List<Linha> colocacoes(Torneio t, String modelo, Map<UUID, Integer> lugares) {
        List<Linha> r = new ArrayList<>();
        if (modelo == null || modelo.isBlank()) {
            return r;
        }
        Map<String, String> m = marcadores(t, "");
        for (Inscricao i : t.inscritos) {
            if (i.falso) {
                continue;
            }
            // An entrant without a recorded colocacao is labelled "participacao".
            String pos = i.colocacao == null || i.colocacao.isEmpty() ? "participacao" : i.colocacao;
            // The place is looked up by the entrant's unit from t.unidadeDe rather than by the
            // player UUID; a missing entry becomes place 0.
            Integer lugar = lugares == null ? null : lugares.get(t.unidadeDe(i.uuid));
            Map<String, String> mm = new LinkedHashMap<>(m);
            mm.put("{lugar}", String.valueOf(lugar == null ? 0 : lugar));
            r.add(new Linha(i.uuid, i.nome, pos, lugar == null ? 0 : lugar, aplicar(modelo, mm)));
        }
        return r;
    }

    /**
     * Lines whose command is blank or longer than 256 characters are dropped; each kept line
     * becomes a quantity-1 COMANDO prize keyed by tournament, position and UUID.
     */
    public static List<PremioPendente> pendentes(Torneio t, List<Linha> linhas, long agora) {
        List<PremioPendente> r = new ArrayList<>();
        for (Linha l : linhas) {
            if (l.comando().isBlank() || l.comando().length() > 256) {
                continue;
            }
            r.add(new PremioPendente(
                    PremioPendente.chave(t.id, l.posicao(), l.uuid(), 0),
                    l.uuid(), l.nome(),
                    new Premio(Premio.Tipo.COMANDO, l.comando(), 1, ""),
                    t.id, l.posicao(), agora));
        }
        return r;
    }

    /**
     * Returns nothing when no package is attached. The first line shows pacoteNome, falling back
     * to the package id, and a second line with an empty position is added only when a description
     * exists.
     */
    public static List<PremioLinha> linhasDoPacote(Torneio t) {
        if (t == null || t.pacote == null || t.pacote.isBlank()) {
            return List.of();
        }
        List<PremioLinha> r = new ArrayList<>();
        r.add(new PremioLinha("torneio.posicao.pacote", "torneio.premio.texto",
                t.pacoteNome.isBlank() ? t.pacote : t.pacoteNome));
        if (!t.pacoteDescricao.isBlank()) {
            r.add(new PremioLinha("", "torneio.premio.texto", t.pacoteDescricao));
        }
        return r;
    }
}
