package com.dragonminez.champions.entrada;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * A config da entrada (entrada.json): os cenários e a lista dos ativos, os tempos da máquina, o
 * FOV padrão e a música padrão. Guarda uma instância global atual, carregada e gravada em disco.
 */
public final class EntradaConfig {

    public static final String ARQUIVO = "dragonminez/entrada.json";
    public static final String OVERWORLD = "minecraft:overworld";

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Never null. carregar and definir replace it as a whole object.
     */
    private static EntradaConfig atual = new EntradaConfig();
    @Nullable
    private static Path caminho;

    /** Chave mestra: desligada, o sorteio nunca devolve cenário. */
    public boolean ligada = true;

    public final Map<String, Cenario> cenarios = new LinkedHashMap<>();
    public final Set<String> ativos = new LinkedHashSet<>();

    public EntradaMaquina.Tempos tempos = EntradaMaquina.Tempos.PADRAO;

    /** FOV usado nas chaves do json que não trazem o seu. */
    public float fovPadrao = 70f;

    /** Trilha padrão, usada quando o cenário não tem música própria. */
    public static final String MUSICA_ENTREGA = "dragonminez:menu_music_1";

    public String musicaPadrao = MUSICA_ENTREGA;

    public static EntradaConfig atual() {
        return atual;
    }

    /**
     * A regra do padrão em um lugar só: cenário sem trilha toca a música padrão, se houver uma;
     * sem padrão, fica em silêncio.
     */
    public Cenario comMusicaEfetiva(Cenario c) {
        // A null scene passes through. Only empty music gets the default. With musicaPadrao "",
        // the scene stays silent.
        return c != null && c.musica().isEmpty() && !musicaPadrao.isEmpty() ? c.comMusica(musicaPadrao) : c;
    }

    public static boolean nomeValido(String n) {
        // 1 to 32 characters, using only lowercase letters, digits, _ and -.
        return n != null && n.matches("[a-z0-9_-]{1,32}");
    }

    /** Um cenário ativo ao acaso, ou nada se a entrada está desligada ou sem ativos. */
    @Nullable
    public Cenario sortear(Random r) {
        // Active names with no matching scenario are skipped here, not removed from ativos.
        List<Cenario> l = new ArrayList<>();
        for (String n : ativos) {
            Cenario c = cenarios.get(n);
            if (c != null) l.add(c);
        }
        // With a single candidate, r is not consulted.
        return !ligada || l.isEmpty() ? null : l.get(l.size() == 1 ? 0 : r.nextInt(l.size()));
    }

    /** Tudo que torna um cenário inválido; vazio quer dizer pode salvar. */
    public static List<String> erros(Cenario c) {
        List<String> e = new ArrayList<>();
        if (!nomeValido(c.nome())) e.add("nome inválido (a-z, 0-9, _ e -)");
        // A dimension must contain ':'. The overworld is rejected by name only.
        if (c.dimensao().isBlank() || !c.dimensao().contains(":")) e.add("dimensão inválida");
        else if (OVERWORLD.equals(c.dimensao()))
            e.add("o cenário precisa estar FORA do overworld (o script de spawn puxa de lá a cada 5 s)");
        // Only the stage position is checked. yaw may be anything.
        if (!finito(c.x(), c.y(), c.z())) e.add("palco inválido");
        if (c.camera().size() > Cenario.MAX_CHAVES) e.add("chaves demais (máx. " + Cenario.MAX_CHAVES + ")");
        for (int i = 0; i < c.camera().size(); i++) {
            Cenario.Chave k = c.camera().get(i);
            // The comparisons are negated so NaN fails. segundos must fall in (0, 120].
            if (!finito(k.x(), k.y(), k.z()) || !(k.segundos() > 0) || !(k.segundos() <= 120))
                e.add("chave " + (i + 1) + ": posição ou segundos inválidos");
            // NaN fov fails here too. The valid range is 10..170 inclusive.
            if (!(k.fov() >= 10) || !(k.fov() <= 170)) e.add("chave " + (i + 1) + ": FOV fora de 10..170");
        }
        if (!musicaValida(c.musica())) e.add("música fora do DMZ (só dragonminez:*)");
        return e;
    }

    /** Música só do namespace dragonminez. Vazio é válido: é a ausência de música. */
    public static boolean musicaValida(String m) {
        // null counts as valid, like "".
        return m == null || m.isEmpty() || m.matches("dragonminez:[a-z0-9_./-]+");
    }

    /** "" para silêncio, o id com namespace do DMZ, ou nulo se não for uma música válida. */
    @Nullable
    public static String normalizarMusica(String m) {
        if (m == null || m.isBlank()) return "";
        // A bare name gets the dragonminez namespace: "menu_music_1" becomes
        // "dragonminez:menu_music_1". Another namespace is kept and then fails the check, so null
        // is returned.
        String c = m.contains(":") ? m : "dragonminez:" + m;
        return musicaValida(c) ? c : null;
    }

    /**
     * As chaves (numeradas a partir de 1) cuja distância de Chebyshev em chunks até o palco passa
     * da distância de visão menos 2.
     */
    public static List<Integer> foraDoRaio(Cenario c, int viewDistance) {
        // Never negative. With view distance 10 the radius is 8: a stage at x=100 (chunk 6) flags
        // a key at x=250 (chunk 15), which is 9 chunks away.
        int raio = Math.max(0, viewDistance - 2);
        int px = chunk(c.x());
        int pz = chunk(c.z());
        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < c.camera().size(); i++) {
            Cenario.Chave k = c.camera().get(i);
            // y is ignored. Only the larger of the x and z chunk gaps counts.
            int d = Math.max(Math.abs(chunk(k.x()) - px), Math.abs(chunk(k.z()) - pz));
            if (d > raio) l.add(i + 1);
        }
        return l;
    }

    /**
     * Câmera orbital: n chaves numa volta completa ao redor do palco, começando no yaw do palco,
     * cada uma olhando para 1.2 acima do palco; os segundos se dividem igualmente entre as chaves.
     */
    public static List<Cenario.Chave> orbita(Cenario c, double raio, double altura, float segundos, int n, float fov) {
        List<Cenario.Chave> l = new ArrayList<>();
        double alvoY = c.y() + 1.2;
        for (int i = 0; i < n; i++) {
            // With n of 0 or less the loop never runs and the list is empty, so segundos / n is
            // never evaluated.
            double a = Math.toRadians(c.yaw()) + 2 * Math.PI * i / n;
            // The -sin/cos pair is the same convention yawPara inverts. Key 0 therefore sits where
            // the stage yaw faces, at distance raio.
            double x = c.x() - Math.sin(a) * raio;
            double z = c.z() + Math.cos(a) * raio;
            double y = c.y() + altura;
            // The direction is from the key to the stage, so each key faces back toward the
            // centre.
            l.add(new Cenario.Chave(x, y, z, yawPara(c.x() - x, c.z() - z),
                    pitchPara(c.x() - x, alvoY - y, c.z() - z),
                    fov, segundos / n));
        }
        return l;
    }

    /** Yaw que olha do ponto para o alvo (atan2(-dx, dz)). */
    public static float yawPara(double dx, double dz) {
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /** Pitch da posição para o alvo (atan2(dy, horizontal)). */
    public static float pitchPara(double dx, double dy, double dz) {
        // Negated so a target above gives negative pitch, which is Minecraft's "looking up".
        return (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
    }

    private static int chunk(double v) {
        // floor comes before the shift so negatives land in the right chunk: -0.5 gives chunk -1,
        // where a plain cast would give 0.
        return ((int) Math.floor(v)) >> 4;
    }

    private static boolean finito(double... v) {
        for (double d : v) if (!Double.isFinite(d)) return false;
        return true;
    }

    // ---------------------------------------------------------------- json

    public JsonObject json() {
        JsonObject o = new JsonObject();
        o.addProperty("ligada", ligada);
        o.addProperty("fovPadrao", fovPadrao);
        o.addProperty("musicaPadrao", musicaPadrao);

        JsonObject t = new JsonObject();
        t.addProperty("entrar", tempos.entrar());
        t.addProperty("entrarRapido", tempos.entrarRapido());
        t.addProperty("nascimento", tempos.nascimento());
        t.addProperty("voltar", tempos.voltar());
        t.addProperty("esperaPronto", tempos.esperaPronto());
        t.addProperty("esperaCriado", tempos.esperaCriado());
        o.add("ticks", t);

        JsonArray arr = new JsonArray();
        for (Cenario c : cenarios.values()) {
            JsonObject j = new JsonObject();
            j.addProperty("nome", c.nome());
            j.addProperty("ativo", ativos.contains(c.nome()));
            j.addProperty("dimensao", c.dimensao());
            JsonArray palco = new JsonArray();
            palco.add(c.x());
            palco.add(c.y());
            palco.add(c.z());
            palco.add(c.yaw());
            j.add("palco", palco);
            JsonArray cam = new JsonArray();
            for (Cenario.Chave k : c.camera()) {
                JsonArray a = new JsonArray();
                for (double d : k.comoLista()) a.add(d);
                cam.add(a);
            }
            j.add("camera", cam);
            j.addProperty("musica", c.musica());
            j.addProperty("esconderEntidades", c.esconderEntidades());
            arr.add(j);
        }
        o.add("cenarios", arr);
        return o;
    }

    /** Lê uma config de uma árvore json; o que não entra nela cai no padrão, e cada cenário inválido vira aviso. */
    public static EntradaConfig de(JsonObject o, List<String> avisos) {
        EntradaConfig cfg = new EntradaConfig();
        if (o == null) return cfg;
        if (o.has("ligada")) cfg.ligada = o.get("ligada").getAsBoolean();
        // Clamped to 10..170, the same range erros requires of keys.
        if (o.has("fovPadrao")) cfg.fovPadrao = Math.max(10f, Math.min(170f, o.get("fovPadrao").getAsFloat()));
        if (o.has("musicaPadrao")) {
            // Fora do DMZ não entra: fica o padrão e vira aviso.
            String m = normalizarMusica(o.get("musicaPadrao").getAsString());
            // An invalid value keeps the built-in default and adds a warning.
            if (m != null) cfg.musicaPadrao = m; else avisos.add("musicaPadrao fora do DMZ (só dragonminez:*): fica " + cfg.musicaPadrao);
        }

        // A missing or non-object "ticks" keeps PADRAO, and each missing field falls back on its
        // own. A non-numeric field throws outside the per-scenario try, so the whole de call
        // fails.
        if (o.get("ticks") instanceof JsonObject t) {
            EntradaMaquina.Tempos p = EntradaMaquina.Tempos.PADRAO;
            cfg.tempos = new EntradaMaquina.Tempos(
                    num(t, "entrar", p.entrar()),
                    num(t, "entrarRapido", p.entrarRapido()),
                    num(t, "nascimento", p.nascimento()),
                    num(t, "voltar", p.voltar()),
                    num(t, "esperaPronto", p.esperaPronto()),
                    num(t, "esperaCriado", p.esperaCriado()));
        }

        if (o.get("cenarios") instanceof JsonArray arr) {
            for (JsonElement el : arr) {
                // A malformed entry (missing field, wrong type, short array) skips only that
                // scenario.
                try {
                    JsonObject j = el.getAsJsonObject();
                    JsonArray palco = j.getAsJsonArray("palco");
                    List<Cenario.Chave> cam = new ArrayList<>();
                    if (j.get("camera") instanceof JsonArray ca) {
                        for (JsonElement k : ca) {
                            JsonArray a = k.getAsJsonArray();
                            cam.add(new Cenario.Chave(a.get(0).getAsDouble(), a.get(1).getAsDouble(),
                                    a.get(2).getAsDouble(), a.get(3).getAsFloat(), a.get(4).getAsFloat(),
                                    a.size() > 5 ? a.get(5).getAsFloat() : cfg.fovPadrao,
                                    a.size() > 6 ? a.get(6).getAsFloat() : 4f));
                        }
                    }
                    Cenario c = new Cenario(j.get("nome").getAsString(), j.get("dimensao").getAsString(),
                            palco.get(0).getAsDouble(), palco.get(1).getAsDouble(), palco.get(2).getAsDouble(),
                            palco.size() > 3 ? palco.get(3).getAsFloat() : 0f,
                            cam, j.has("musica") ? j.get("musica").getAsString() : "",
                            !j.has("esconderEntidades") || j.get("esconderEntidades").getAsBoolean());
                    List<String> e = erros(c);
                    if (!e.isEmpty()) { avisos.add("cenário '" + c.nome() + "' ignorado: " + String.join("; ", e)); continue; }
                    // With a duplicate name, the later scene replaces the earlier one and keeps
                    // the earlier insertion position.
                    cfg.cenarios.put(c.nome(), c);
                    // A missing "ativo" means active.
                    if (!j.has("ativo") || j.get("ativo").getAsBoolean()) cfg.ativos.add(c.nome());
                } catch (RuntimeException ruim) {
                    avisos.add("cenário malformado ignorado: " + ruim.getMessage());
                }
            }
        }
        return cfg;
    }

    private static int num(JsonObject o, String k, int padrao) {
        return o.has(k) ? o.get(k).getAsInt() : padrao;
    }

    // ---------------------------------------------------------------- arquivo

    /** Carrega o arquivo: sem ele, grava o padrão; ilegível, a config anterior continua. */
    public static List<String> carregar(Path arquivo) {
        // The path is kept even if reading fails, so recarregar and salvar still use it.
        caminho = arquivo;
        List<String> avisos = new ArrayList<>();
        try {
            // With no file, the defaults are written to disk. A failed write is only logged.
            if (!Files.exists(arquivo)) { atual = new EntradaConfig(); salvar(); return avisos; }
            JsonElement el = JsonParser.parseString(Files.readString(arquivo, StandardCharsets.UTF_8));
            // A root that is not an object gives a default config, not the previous one.
            atual = de(el.isJsonObject() ? el.getAsJsonObject() : null, avisos);
        } catch (IOException | RuntimeException ruim) {
            avisos.add("entrada.json ilegível, a config anterior continua: " + ruim.getMessage());
        }
        avisos.forEach(a -> LOGGER.warn("[Entrada] {}", a));
        return avisos;
    }

    /** Relê do disco o último arquivo carregado. */
    public static List<String> recarregar() {
        // Before the first carregar there is no path to reread.
        return caminho == null ? List.of("sem arquivo") : carregar(caminho);
    }

    public static boolean salvar() {
        if (caminho == null) return false;
        try {
            Files.createDirectories(caminho.getParent());
            // Always writes the current global config, not an instance passed in.
            Files.writeString(caminho, GSON.toJson(atual.json()), StandardCharsets.UTF_8);
            return true;
        } catch (IOException ruim) {
            LOGGER.warn("[Entrada] não gravou {}", caminho, ruim);
            return false;
        }
    }

    /** Troca a config atual sem passar pelo arquivo. */
    static void definir(EntradaConfig cfg) {
        atual = cfg;
    }
}
