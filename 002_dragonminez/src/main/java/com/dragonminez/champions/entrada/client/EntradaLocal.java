package com.dragonminez.champions.entrada.client;

import com.dragonminez.champions.entrada.client.cena.TextosCena;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.resources.language.I18n;

/**
 * Memória local da entrada por servidor, no arquivo
 * {@code config/dragonminez/entrada_local.json}.
 *
 * <p>Se a memória não pode ser lida, começa vazia; falhas de escrita são ignoradas.
 */
public final class EntradaLocal {

    private EntradaLocal() {}

    /** O que a entrada guarda de um servidor. {@code raca} é o código da raça;
     *  {@code racaRotulo} é o rótulo gravado. */
    public record Registro(String nome, String raca, String racaRotulo, int nivel, long data) {}

    /**
     * A relative path, resolved against the process working directory.
     */
    private static final Path ARQ = Path.of("config", "dragonminez", "entrada_local.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Loaded on first use. Later changes to the file on disk are not seen.
     */
    private static Map<String, Registro> cache;

    /** Chave por servidor: minúscula, sem o {@code :25565}, sem pontos no fim. */
    public static String chave(String endereco) {
        if (endereco == null) return "";
        String c = endereco.trim().toLowerCase(Locale.ROOT);
        // Only the default port is removed, and it is removed before the dots. So "Host.:25565"
        // becomes "host", while "host:25565." becomes "host:25565". Other ports stay in the key.
        if (c.endsWith(":25565")) c = c.substring(0, c.length() - 6);
        while (c.endsWith(".")) c = c.substring(0, c.length() - 1);
        return c;
    }

    /** JSON inteiro → registros. Campos ausentes ficam vazios ou zero; JSON inválido
     *  é ignorado e devolve o que já foi lido. */
    public static Map<String, Registro> ler(String json) {
        Map<String, Registro> out = new LinkedHashMap<>();
        if (json == null || json.isBlank()) return out;
        try {
            JsonObject raiz = JsonParser.parseString(json).getAsJsonObject();
            // A missing "servidores" gives an empty map. A non-object there ends the read with
            // nothing.
            JsonObject sv = raiz.has("servidores") ? raiz.getAsJsonObject("servidores") : new JsonObject();
            for (Map.Entry<String, JsonElement> e : sv.entrySet()) {
                // A non-object entry throws and stops the loop, keeping only the entries before
                // it.
                JsonObject o = e.getValue().getAsJsonObject();
                // Keys are normalized on read. Two file keys that normalize alike leave only the
                // later record.
                out.put(chave(e.getKey()), new Registro(
                        str(o, "nome"), str(o, "raca"), str(o, "racaRotulo"),
                        o.has("nivel") ? o.get("nivel").getAsInt() : 0,
                        o.has("data") ? o.get("data").getAsLong() : 0L));
            }
        } catch (RuntimeException e) {
            // JSON inválido: fica o que já foi lido.
        }
        return out;
    }

    /** Registros → JSON, com a versão do formato. */
    public static String escrever(Map<String, Registro> m) {
        JsonObject sv = new JsonObject();
        m.forEach((k, r) -> {
            JsonObject o = new JsonObject();
            o.addProperty("nome", r.nome());
            o.addProperty("raca", r.raca());
            o.addProperty("racaRotulo", r.racaRotulo());
            o.addProperty("nivel", r.nivel());
            o.addProperty("data", r.data());
            sv.add(k, o);
        });
        JsonObject raiz = new JsonObject();
        // ler does not check this field.
        raiz.addProperty("versao", 1);
        raiz.add("servidores", sv);
        return GSON.toJson(raiz);
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) ? o.get(k).getAsString() : "";
    }

    // ── disco (lido uma vez e mantido em cache) ──

    private static Map<String, Registro> tudo() {
        if (cache == null) {
            String json = "";
            try {
                if (Files.exists(ARQ)) json = Files.readString(ARQ, StandardCharsets.UTF_8);
            } catch (Exception quebrou) {
                // arquivo ilegível: começa vazio.
            }
            cache = ler(json);
        }
        return cache;
    }

    public static Registro registro(String endereco) {
        return tudo().get(chave(endereco));
    }

    /** Grava o registro do servidor na memória e no disco; o disco é melhor esforço. */
    public static void gravar(String endereco, Registro r) {
        if (endereco == null || endereco.isBlank() || r == null) return;
        tudo().put(chave(endereco), r);
        try {
            Files.createDirectories(ARQ.getParent());
            // cache is non-null here because tudo() has just filled it. The whole file is
            // rewritten on every save.
            Files.writeString(ARQ, escrever(cache), StandardCharsets.UTF_8);
        } catch (Exception lastima) {
            // sem acesso ao config: fica só em memória.
        }
    }

    // ── rótulos do botão de jogar ──

    /** Endereço do servidor oficial. */
    private static String oficial() {
        return "jogo-oficial.example";
    }

    /** Rótulo do botão de jogar: "entrar.volta" se há registro do servidor oficial,
     *  senão "entrar.novo"; em erro, o original. */
    public static String rotuloJogar(String original) {
        try {
            // Any failure, including in the translation, falls back to the original.
            return TextosCena.tr(registro(oficial()) != null ? "entrar.volta" : "entrar.novo");
        } catch (RuntimeException noReg) {
            return original;
        }
    }

    /** Subtítulo do botão de jogar com nome, raça e nível do registro do servidor oficial.
     *  Sem registro, sem nome ou em erro: o original. */
    public static String subJogar(String original) {
        Registro r;
        try {
            r = registro(oficial());
        } catch (RuntimeException noReg) {
            return original;
        }
        if (r == null || r.nome().isBlank()) return original;
        // Raça: o rótulo gravado, ou a tradução se a chave existir, sem códigos de cor.
        String raca = r.racaRotulo();
        String k = "race.dragonminez." + r.raca();
        try {
            // When a translation exists it replaces the stored label. A blank race skips the
            // lookup.
            if (!r.raca().isBlank() && I18n.m_118936_(k)) raca = I18n.m_118938_(k).replaceAll("§.", "");
        } catch (RuntimeException semCena) {
            // sem tradução: fica o rótulo gravado.
        }
        return TextosCena.tr("jogar.volta.sub", r.nome(), raca, String.valueOf(r.nivel()));
    }

    /** Escala da bolha: 2× se cabe, 1.5× se cabe, senão 1×. {@code largura1x} é a largura
     *  da bolha em 1×; {@code espaco} o espaço disponível. */
    public static float escala(int largura1x, int espaco) {
        // For a 1× width of 100: space 200 gives 2.0, space 150 gives 1.5, and space 149 gives
        // 1.0.
        if (largura1x * 2 <= espaco) return 2.0f;
        if (largura1x * 1.5f <= espaco) return 1.5f;
        return 1.0f;
    }
}
