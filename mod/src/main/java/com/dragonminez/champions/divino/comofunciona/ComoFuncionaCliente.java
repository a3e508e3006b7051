package com.dragonminez.champions.divino.comofunciona;

import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * O lado cliente das páginas "como funciona": guarda o conteúdo vindo do servidor (ou o do jar
 * até ele chegar), o KI e o estado divino do jogador local, e abre a página ou o resumo no chat.
 */
@OnlyIn(Dist.CLIENT)
public final class ComoFuncionaCliente {

    private static volatile ComoFunciona conteudo;
    private static volatile ComoFuncionaKi.Dados ki;
    private static volatile ComoFuncionaPagina.Jogador jogador;

    private ComoFuncionaCliente() {}

    /** O conteúdo vigente: o do servidor, senão o do jar. */
    public static ComoFunciona conteudo() {
        ComoFunciona c = conteudo;
        if (c == null) {
            c = ComoFunciona.lerOuVazio(ComoFuncionaServico.doJar());
            conteudo = c;
        }
        return c;
    }

    /** O KI que o servidor mandou por último (null antes). */
    public static ComoFuncionaKi.Dados ki() {
        return ki;
    }

    /** O jogador local como o servidor contou por último (null antes). */
    public static ComoFuncionaPagina.Jogador jogadorLocal() {
        return jogador;
    }

    /** O idioma selecionado do cliente. */
    public static String idioma() {
        try {
            return Minecraft.m_91087_().m_91102_().m_264236_();
        } catch (RuntimeException | LinkageError e) {
            return "en_us";
        }
    }

    /** Os textos traduzidos do cliente. */
    public static ComoFuncionaTextos textos() {
        return (chave, args) -> I18n.m_118938_(chave, args);
    }

    /** Pede ao servidor o estado deste jogador. */
    public static void pedir() {
        if (ComoFuncionaRede.CANAL == null) return;
        try {
            ComoFuncionaRede.CANAL.sendToServer(new ComoFuncionaRede.Pedir());
        } catch (RuntimeException e) {
            // sem conexão: a página fica com o que já tem
        }
    }

    /** O conteúdo que o servidor mandou; JSON inválido mantém o atual. */
    public static void receberDados(String json) {
        try {
            conteudo = ComoFunciona.ler(json);
        } catch (IllegalArgumentException e) {
            // fica o conteúdo anterior
        }
    }

    /** O estado divino e o KI do jogador local. */
    public static void receberJogador(ComoFuncionaRede.Jogador m) {
        if (m == null) return;
        jogador = new ComoFuncionaPagina.Jogador(m.raca(), m.temForma(), m.maestria(), m.naForma(), m.kiMax());
        ki = lerKi(m.ki());
    }

    /** Se o jogador local tem raça divina. */
    public static boolean temRacaDivina() {
        ComoFuncionaPagina.Jogador j = jogador;
        if (j != null && !j.raca().isEmpty()) return true;
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null) return false;
            StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
            return dados != null && DivinoFormas.racaDe(dados) != null;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** A tela da página, voltando para {@code origem}. */
    public static Screen tela(Screen origem, String raca, String forma, BaseMenuScreen.MenuTabId aba) {
        return new ComoFuncionaTela(origem, raca, forma, aba);
    }

    /** Abre a página da raça e forma dadas (vazias: as do jogador). */
    public static void abrir(String raca, String forma) {
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91152_(tela(mc.f_91080_, vazioNulo(raca), vazioNulo(forma), null));
    }

    /** Manda ao chat o resumo da forma: o nome e a primeira linha de cada bloco. */
    public static void resumoChat(String raca, String forma) {
        Minecraft mc = Minecraft.m_91087_();
        ComoFunciona c = conteudo();
        String r = vazioNulo(raca) == null && jogador != null ? jogador.raca() : raca;
        ComoFunciona.Forma f = c.forma(r, vazioNulo(forma) == null ? "I" : forma);
        if (f == null) {
            mc.f_91065_.m_93076_().m_93785_(Component.m_237115_("comofunciona.ui.sem_dados"));
            return;
        }
        ComoFuncionaTextos t = textos();
        mc.f_91065_.m_93076_().m_93785_(Component.m_237113_(t.t(f.nome())));
        for (ComoFunciona.Bloco b : new ComoFunciona.Bloco[] {f.recurso(), f.dom(), f.graca(), f.preco()}) {
            if (b.linhas().isEmpty()) continue;
            String linha = ComoFuncionaNumeros.limpo(t.t(b.linhas().get(0).chave()));
            String nome = b.nome().isEmpty() ? "" : t.t(b.nome()) + ": ";
            mc.f_91065_.m_93076_().m_93785_(Component.m_237113_(" - " + nome + linha));
        }
    }

    private static String vazioNulo(String s) {
        return s == null || s.isBlank() ? null : s;
    }

    private static ComoFuncionaKi.Dados lerKi(String json) {
        if (json == null || json.isBlank()) return null;
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            Map<String, Double> maestrias = new LinkedHashMap<>();
            JsonElement m = o.get("maestrias");
            if (m != null && m.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : m.getAsJsonObject().entrySet()) {
                    maestrias.put(e.getKey(), e.getValue().getAsDouble());
                }
            }
            return new ComoFuncionaKi.Dados(bool(o, "usaFixo"), num(o, "fixo"), num(o, "fixoPiso"),
                    num(o, "fixoTeto"), num(o, "percentual"), num(o, "corteMaestria"), num(o, "fatorAndroide"),
                    bool(o, "racialHumana"), num(o, "fatorLinhagem"), maestrias, bool(o, "mostrarAntigo"),
                    o.has("drenoAntigo") ? num(o, "drenoAntigo") : -1, o.has("recordeMs") ? (long) num(o, "recordeMs") : -1L,
                    o.has("recordeVezes") ? (int) num(o, "recordeVezes") : -1);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static double num(JsonObject o, String chave) {
        JsonElement e = o.get(chave);
        return e != null && e.isJsonPrimitive() ? e.getAsDouble() : 0.0;
    }

    private static boolean bool(JsonObject o, String chave) {
        JsonElement e = o.get(chave);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }
}
