/*
 * Exposes the tier-two form system to other code through the Patamar2Portas.Patamar interface,
 * using one shared instance. Most queries and grants are forwarded to Patamar2Servico,
 * DivinoServico or Recibos2, and the class keeps no state of its own. The two JSON methods build
 * public descriptions from the server's DivinoConfig and ConfigII. formaJson builds a form sheet
 * through ficha, and proezasJson lists a race's feats with their points next to the meter rules.
 * Both return an empty string for an unknown race or when building throws a RuntimeException.
 */
package com.dragonminez.champions.divino.patamar2.servidor;

import com.dragonminez.champions.divino.Divino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.divino.MecanicaDivina;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.divino.patamar2.MecanicaDivinaII;
import com.dragonminez.champions.divino.patamar2.Patamar2Portas;
import com.dragonminez.champions.divino.servidor.DivinoServico;
import com.dragonminez.common.stats.StatsData;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.TreeMap;

import net.minecraft.server.level.ServerPlayer;

public final class PortaPatamar implements Patamar2Portas.Patamar {
    /**
     * The constructor is private, so this field holds the only instance.
     */
    public static final PortaPatamar INSTANCIA = new PortaPatamar();

    private PortaPatamar() {
    }

    @Override
    public boolean temPatamar(ServerPlayer jogador, int patamar) {
        // Stats are fetched before the null check and passed to racaDe as they are, and the method
        // answers false when either the stats or the race is missing.
        StatsData statsData = Patamar2Servico.dados(jogador);
        RacaDivina raca = DivinoFormas.racaDe(statsData);
        if (statsData == null || raca == null) return false;
        // Tier 1 means ascended according to DivinoFormas, and tier 2 means the ledger holds a
        // tier-two receipt for this race; any other number, including 0 or a negative one, answers
        // false.
        return switch (patamar) {
            case 1 -> DivinoFormas.ascendido(statsData, raca);
            case 2 -> Recibos2.temPatamar2(Patamar2Servico.ledger(statsData), raca);
            default -> false;
        };
    }

    @Override
    public int patamarAtivo(ServerPlayer jogador) {
        return DivinoServico.patamarAtivo(jogador.m_20148_());
    }

    @Override
    public String concederSegundoRito(ServerPlayer jogador, String origem) {
        return Patamar2Servico.concederSegundoRito(jogador, origem);
    }

    @Override
    public int lapidacao(ServerPlayer jogador) {
        return Patamar2Servico.lapidacao(jogador);
    }

    @Override
    public String definirLapidacao(ServerPlayer jogador, int nivel, String origem) {
        return Patamar2Servico.definirLapidacao(jogador, nivel, origem);
    }

    @Override
    public int maestriaII(ServerPlayer jogador) {
        return Patamar2Servico.maestriaII(jogador);
    }

    @Override
    public String somarMaestriaII(ServerPlayer jogador, int quanto, String origem) {
        return Patamar2Servico.somarMaestriaII(jogador, quanto, origem);
    }

    @Override
    public int recursoII(ServerPlayer jogador) {
        return DivinoServico.recursoII(jogador.m_20148_());
    }

    @Override
    public boolean estadoAlto(ServerPlayer jogador) {
        return DivinoServico.estadoAlto(jogador.m_20148_());
    }

    @Override
    public boolean deusVerdadeiro(ServerPlayer jogador) {
        // True-god status is read from the ledger alone, with no race argument, unlike the
        // tier-two check.
        return Recibos2.temDeusVerdadeiro(Patamar2Servico.ledger(Patamar2Servico.dados(jogador)));
    }

    @Override
    public String concederDeusVerdadeiro(ServerPlayer jogador, String racaId, String origem) {
        return Patamar2Servico.concederDeusVerdadeiro(jogador, racaId, origem);
    }

    /**
     * Ficha publica da forma em um patamar, em JSON; vazio se a raca ou o patamar nao existe.
     */
    @Override
    public String formaJson(String racaId, int patamar) {
        RacaDivina raca = RacaDivina.porId(racaId);
        // The condition reads as unknown race OR a tier other than 1 and 2; either case yields the
        // same empty string.
        if (raca == null || patamar != 1 && patamar != 2) return "";
        // Any RuntimeException from reading the configs or building the sheet becomes "", so
        // callers must treat an empty string as "no sheet".
        try {
            return ficha(raca, patamar, Divino.servidor(), ConfigII.servidor()).toString();
        } catch (RuntimeException ignorada) {
            return "";
        }
    }

    /**
     * Ficha da forma: nome, grupo, tier, multiplicador, recurso (II) e numeros PVE/PVP.
     */
    static JsonObject ficha(RacaDivina raca, int patamar, DivinoConfig cfg, ConfigII cfgII) {
        JsonObject json = new JsonObject();
        json.addProperty("raca", raca.id);
        json.addProperty("patamar", patamar);
        // The mechanic may be null; then "mecanica" is written as "" and "numeros" stays an empty
        // object.
        MecanicaDivina<?> mecanica = DivinoServico.mecanicaDe(raca, patamar);
        if (patamar == 1) {
            json.addProperty("grupo", raca.grupo);
            json.addProperty("forma", raca.forma);
            json.addProperty("nome", "race.dragonminez."
                    + raca.raca + ".form." + raca.grupo + "." + raca.forma);
            // The tier number is fixed: 9 for the first form here and 10 for the second.
            json.addProperty("tier", 9);
            json.addProperty("multiplicador", cfg.multiplicador);
            json.addProperty("ativo", cfg.formasLigadas() && cfg.racaAtiva(raca));
        } else {
            FormaII forma = FormaII.daRaca(raca);
            json.addProperty("grupo", forma.grupo());
            json.addProperty("forma", forma.forma);
            json.addProperty("nome", Patamar2Servico.nomeForma(forma));
            json.addProperty("tier", 10);
            // The tier-two multiplier is the base multiplier scaled by ConfigII's value read as a
            // percentage, then rounded to two decimals; for example 2.0 and 133.333 give 2.66666,
            // which becomes 266.666, rounds to 267 and ends as 2.67.
            json.addProperty("multiplicador", Math.round(
                    cfg.multiplicador * cfgII.multiplicador / 100.0 * 100.0) / 100.0);
            // Tier two also needs ConfigII switched on, while tier one only checks the global form
            // switch and the race.
            json.addProperty("ativo", cfg.formasLigadas()
                    && cfg.racaAtiva(raca) && cfgII.ativo);
            json.addProperty("verbo", "patamar2." + raca.id + ".verbo");
            json.addProperty("recurso", forma.recurso);
            json.addProperty("recursoTexto", "patamar2." + raca.id + ".recurso");
            // O TETO DA BARRA VEM DA FORMA
            json.addProperty("recursoMax", forma.recursoMax);
            // AS CORES DA BARRA
            json.addProperty("cor", forma.cor);
            json.addProperty("corBorda", forma.corBorda);
            // O DRENO POR SEGUNDO, CRUA E LAPIDADA
            json.addProperty("drenoCruaPctPorS", cfgII.drenoCrua);
            json.addProperty("drenoLapidadaPctPorS", cfgII.drenoLapidada);
        }
        // A MECANICA: "esboco" PARA O ESBOCO, SENAO O NOME DA CLASSE; DEPOIS SEUS NUMEROS PVE/PVP
        json.addProperty("mecanica", mecanica == null ? ""
                : mecanica instanceof EsbocoII ? "esboco" : mecanica.getClass().getName());
        JsonObject numeros = new JsonObject();
        if (mecanica != null) {
            // Copying the defaults into a TreeMap writes the number keys in sorted order, whatever
            // order the mechanic's map uses.
            for (var entrada : new TreeMap<>(mecanica.numerosPadrao()).entrySet()) {
                JsonObject par = new JsonObject();
                // Tier two asks ConfigII.numeroRaca once per side and passes a 0.0 default when
                // the entry's pair is null; tier one passes the whole default pair to
                // DivinoConfig.numero.
                if (patamar == 2) {
                    par.addProperty("pve", cfgII.numeroRaca(raca, entrada.getKey(), false, 0,
                            entrada.getValue() == null ? 0.0 : entrada.getValue().pve()));
                    par.addProperty("pvp", cfgII.numeroRaca(raca, entrada.getKey(), true, 0,
                            entrada.getValue() == null ? 0.0 : entrada.getValue().pvp()));
                } else {
                    par.addProperty("pve", cfg.numero(raca, entrada.getKey(), false,
                            entrada.getValue()));
                    par.addProperty("pvp", cfg.numero(raca, entrada.getKey(), true,
                            entrada.getValue()));
                }
                numeros.add(entrada.getKey(), par);
            }
        }
        json.add("numeros", numeros);
        return json;
    }

    /**
     * TABELA DE PONTOS BASE POR POSICAO DA PROEZA: 3, 4, 6.
     */
    public static final int[] PONTOS_PROEZA = {3, 4, 6};

    /**
     * As proezas da forma II da raca, com os pontos de cada uma, e as regras do medidor.
     */
    @Override
    public String proezasJson(String racaId) {
        RacaDivina raca = RacaDivina.porId(racaId);
        if (raca == null) return "";
        try {
            JsonObject json = new JsonObject();
            json.addProperty("raca", raca.id);
            JsonArray lista = new JsonArray();
            // A race whose tier-two mechanic is not a MecanicaDivinaII gets an empty feat list but
            // still gets the meter rules.
            List<String> proezas = DivinoServico.mecanicaDe(raca, 2)
                    instanceof MecanicaDivinaII m ? m.proezas() : List.of();
            // The loop stops at the shorter of the feat list and PONTOS_PROEZA, so at most three
            // feats appear; position 0 pays 3 points and position 2 pays 6.
            for (int i = 0; i < proezas.size() && i < PONTOS_PROEZA.length; i++) {
                JsonObject p = new JsonObject();
                p.addProperty("id", proezas.get(i));
                p.addProperty("texto", "patamar2." + raca.id + ".proeza." + proezas.get(i));
                p.addProperty("pontos", PONTOS_PROEZA[i]);
                lista.add(p);
            }
            json.add("proezas", lista);
            // AS REGRAS DO MEDIDOR
            ConfigII cfg = ConfigII.servidor();
            json.addProperty("repeticao", cfg.repeticao);
            json.addProperty("pisoRepeticao", cfg.pisoRepeticao);
            json.addProperty("tetoPorLuta", cfg.tetoPorLuta);
            json.addProperty("fracaoGrupo", cfg.fracaoGrupo);
            json.addProperty("raioGrupo", cfg.raioGrupo);
            return json.toString();
        } catch (RuntimeException ignorada) {
            return "";
        }
    }
}
