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
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * {@code dragonminez/entrada.json}: se a entrada está ligada, os cenários e os tempos.
 *
 * <p>Nome do cenário: minúsculas, dígitos, {@code _} e {@code -}, até 32 caracteres.
 */
public final class EntradaConfig {

    public static final String ARQUIVO = "dragonminez/entrada.json";
    public static final String OVERWORLD = "minecraft:overworld";

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Replaced whole and never edited by loading, so a failed read keeps the previous instance. It
     * starts with defaults, so atual() never returns null.
     */
    private static EntradaConfig atual = new EntradaConfig();
    @Nullable private static Path caminho;

    public boolean ligada = true;
    /** Cenário por nome, em ordem de chegada. */
    public final Map<String, Cenario> cenarios = new LinkedHashMap<>();
    /** Quais estão no sorteio: desmarcar tira do sorteio sem apagar o cenário. */
    public final Set<String> ativos = new LinkedHashSet<>();
    public EntradaMaquina.Tempos tempos = EntradaMaquina.Tempos.PADRAO;
    /** FOV das chaves que não trazem o seu. */
    public float fovPadrao = 70f;
    public static final String MUSICA_ENTREGA = "dragonminez:menu_music_1";
    /** Música tocada quando o cenário não define a sua. */
    public String musicaPadrao = MUSICA_ENTREGA;
    public static final String DESTINO_SPAWN = "spawn";
    public static final String DESTINO_MUNDO = "mundo";
    /** Destino padrão: {@code spawn} ou {@code mundo}. */
    public String destinoPadrao = DESTINO_SPAWN;

    @Nullable
    public static String normalizarDestino(@Nullable String destino) {
        if (destino == null) return null;
        String s = destino.trim().toLowerCase(Locale.ROOT);
        // Only the two constants pass after trim and lowercase, e.g. " Mundo " gives "mundo".
        // Anything else gives null, and the caller keeps its current value.
        return DESTINO_SPAWN.equals(s) || DESTINO_MUNDO.equals(s) ? s : null;
    }

    public static EntradaConfig atual() {
        return atual;
    }

    /** -- FUNÇÕES PURAS: validação e o gerador de pontos ------------------------------------------ */

    /** Cenário sem {@code musica} toca a padrão. */
    public Cenario comMusicaEfetiva(@Nullable Cenario c) {
        // Null stays null. When nothing changes, the same instance comes back. An empty
        // musicaPadrao leaves the scenario's music empty.
        return c != null && c.musica().isEmpty() && !musicaPadrao.isEmpty() ? c.comMusica(musicaPadrao) : c;
    }

    public static boolean nomeValido(@Nullable String n) {
        // Full match, so 1 to 32 characters. "Torre-1" fails on the capital letter.
        return n != null && n.matches("[a-z0-9_-]{1,32}");
    }

    /** Sorteia um dos cenários ativos: {@code null} com a entrada desligada ou sem nenhum ativo. */
    @Nullable
    public Cenario sortear(Random r) {
        List<Cenario> l = new ArrayList<>();
        // Names in ativos with no matching scenario are skipped, so a stale entry never gets
        // drawn.
        for (String n : ativos) {
            Cenario c = cenarios.get(n);
            if (c != null) l.add(c);
        }
        if (!ligada || l.isEmpty()) return null;
        // With a single candidate, r is not drawn from.
        return l.get(l.size() == 1 ? 0 : r.nextInt(l.size()));
    }

    /** Problemas que impedem o cenário de entrar; vazia quando está tudo certo. */
    public static List<String> erros(Cenario c) {
        List<String> e = new ArrayList<>();
        if (!nomeValido(c.nome())) e.add("nome inválido (a-z, 0-9, _ e -)");
        if (c.dimensao().isBlank() || !c.dimensao().contains(":")) e.add("dimensão inválida");
        else if (OVERWORLD.equals(c.dimensao()))
            e.add("o cenário precisa estar FORA do overworld (o script de spawn puxa de lá a cada 5 s)");
        if (!finito(c.x(), c.y(), c.z())) e.add("palco inválido");
        if (c.camera().size() > 64) e.add("chaves demais (máx. 64)");
        for (int i = 0; i < c.camera().size(); i++) {
            Cenario.Chave k = c.camera().get(i);
            // The checks are negated so NaN fails too: NaN > 0 is false, so the error is added.
            if (!finito(k.x(), k.y(), k.z()) || !(k.segundos() > 0) || !(k.segundos() <= 120f))
                e.add("chave " + (i + 1) + ": posição ou segundos inválidos");
            if (!(k.fov() >= 10f) || !(k.fov() <= 170f))
                e.add("chave " + (i + 1) + ": FOV fora de 10..170");
        }
        if (!musicaValida(c.musica())) e.add("música fora do DMZ (só dragonminez:*)");
        return e;
    }

    /** Nula ou vazia vale (herda o padrão); fora disso, só {@code dragonminez:*}. */
    public static boolean musicaValida(@Nullable String m) {
        // The plus needs at least one character, so "dragonminez:" alone fails.
        return m == null || m.isEmpty() || m.matches("dragonminez:[a-z0-9_./-]+");
    }

    /** O que foi digitado vira o id jogável. Vazio fica vazio (herda o padrão), sem namespace vira
     *  {@code dragonminez:} e o resto cai: {@code null} pede o certo. */
    @Nullable
    public static String normalizarMusica(@Nullable String m) {
        if (m == null || m.isBlank()) return "";
        // "tema_2" becomes "dragonminez:tema_2". "minecraft:x" keeps its namespace and then fails,
        // giving null.
        String s = m.contains(":") ? m : "dragonminez:" + m;
        return musicaValida(s) ? s : null;
    }

    /** Números (a partir de 1) das chaves cujo chunk fica além da distância de visão menos 2 em volta do
     *  chunk do palco. */
    public static List<Integer> foraDoRaio(Cenario c, int viewDistance) {
        // A view distance of 10 gives 8 chunks. Anything below 2 gives 0, so only keys in the
        // stage's own chunk pass.
        int raio = Math.max(0, viewDistance - 2);
        int px = chunk(c.x()), pz = chunk(c.z());
        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < c.camera().size(); i++) {
            Cenario.Chave k = c.camera().get(i);
            // The larger axis gap counts, so the area is a square. With the stage at x=5 (chunk 0)
            // and a key at x=-1 (chunk -1), the gap is 1.
            if (Math.max(Math.abs(chunk(k.x()) - px), Math.abs(chunk(k.z()) - pz)) > raio) l.add(i + 1);
        }
        return l;
    }

    /**
     * Câmera a girar em volta do palco: {@code n} chaves em círculo de {@code raio}, a {@code altura}
     * acima dele, todas olhando para um ponto 1,2 acima do palco; os {@code segundos} se dividem entre elas.
     */
    public static List<Cenario.Chave> orbita(Cenario c, double raio, double altura, float segundos,
                                             int n, float fov) {
        List<Cenario.Chave> l = new ArrayList<>();
        double alvoY = c.y() + 1.2;
        for (int i = 0; i < n; i++) {
            // The first key sits at the stage yaw and the step is 2π/n. With n=4 the keys are 90°
            // apart, and 8 s gives 2 s each. n=0 gives an empty list.
            double a = Math.toRadians(c.yaw()) + 2 * Math.PI * i / n;
            // The offset (-sin a, cos a) is the direction yaw a faces, so the first key sits in
            // front of the stage and looks back at it.
            double x = c.x() - Math.sin(a) * raio;
            double z = c.z() + Math.cos(a) * raio;
            double y = c.y() + altura;
            l.add(new Cenario.Chave(x, y, z,
                    yawPara(c.x() - x, c.z() - z), pitchPara(c.x() - x, alvoY - y, c.z() - z), fov,
                    segundos / n));
        }
        return l;
    }

    /** Yaw/pitch que olham na direção ({@code dx}, {@code dy}, {@code dz}). */
    public static float yawPara(double dx, double dz) {
        // Yaw 0 faces +z and 90 faces -x. The result lies in -180..180.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    public static float pitchPara(double dx, double dy, double dz) {
        // Negated, so looking up is negative: straight up gives -90 and level gives 0.
        return (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
    }

    private static int chunk(double v) {
        // Floor before floorDiv so negatives land correctly: -0.5 gives -1, which is chunk -1.
        // 15.9 gives 15, which is chunk 0.
        return Math.floorDiv((int) Math.floor(v), 16);
    }

    private static boolean finito(double... v) {
        for (double d : v) if (!Double.isFinite(d)) return false;
        return true;
    }

    /** -- JSON -------------------------------------------------------------------------------------- */

    public JsonObject json() {
        JsonObject o = new JsonObject();
        o.addProperty("ligada", ligada);
        o.addProperty("fovPadrao", fovPadrao);
        o.addProperty("musicaPadrao", musicaPadrao);
        o.addProperty("destinoPadrao", destinoPadrao);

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
            // Written from the set, so names in ativos with no scenario are not saved.
            j.addProperty("ativo", ativos.contains(c.nome()));
            j.addProperty("dimensao", c.dimensao());
            JsonArray palco = new JsonArray();
            palco.add(c.x()); palco.add(c.y()); palco.add(c.z()); palco.add(c.yaw());
            j.add("palco", palco);
            JsonArray cam = new JsonArray();
            for (Cenario.Chave k : c.camera()) {
                JsonArray a = new JsonArray();
                // de reads these arrays by position: indices 0 to 4 are required, 5 is the FOV and
                // 6 the seconds. The order from comoLista must match.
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

    /**
     * Cenário ruim fica de fora e entra como aviso; o resto carrega.
     */
    public static EntradaConfig de(@Nullable JsonObject o, List<String> avisos) {
        EntradaConfig cfg = new EntradaConfig();
        // Null or non-object JSON gives all defaults and no warning.
        if (o == null) return cfg;
        // These reads sit outside the per-scenario try. A wrong type throws up to carregar, which
        // keeps the previous config.
        if (o.has("ligada")) cfg.ligada = o.get("ligada").getAsBoolean();
        if (o.has("fovPadrao"))
            cfg.fovPadrao = Math.max(10f, Math.min(170f, o.get("fovPadrao").getAsFloat()));
        if (o.has("musicaPadrao")) {
            String m = normalizarMusica(o.get("musicaPadrao").getAsString());
            if (m != null) cfg.musicaPadrao = m;
            else avisos.add("musicaPadrao fora do DMZ (só dragonminez:*): fica " + cfg.musicaPadrao);
        }
        if (o.has("destinoPadrao")) {
            String d = normalizarDestino(o.get("destinoPadrao").getAsString());
            if (d != null) cfg.destinoPadrao = d;
            else avisos.add("destinoPadrao inválido (spawn ou mundo): fica " + cfg.destinoPadrao);
        }

        // A missing or non-object "ticks" keeps PADRAO. Each missing field falls back on its own.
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
                            palco.size() > 3 ? palco.get(3).getAsFloat() : 0f, cam,
                            j.has("musica") ? j.get("musica").getAsString() : "",
                            !j.has("esconderEntidades") || j.get("esconderEntidades").getAsBoolean());
                    List<String> e = erros(c);
                    if (!e.isEmpty()) {
                        avisos.add("cenário '" + c.nome() + "' ignorado: " + String.join("; ", e));
                        continue;
                    }
                    // A later entry with the same name replaces the earlier one but keeps its
                    // original position.
                    cfg.cenarios.put(c.nome(), c);
                    if (!j.has("ativo") || j.get("ativo").getAsBoolean()) cfg.ativos.add(c.nome());
                } catch (RuntimeException ruim) {
                    avisos.add("cenário malformado ignorado: " + ruim.getMessage());
                }
            }
        }
        return cfg;
    }

    private static int num(JsonObject o, String k, int padrao) {
        // A non-numeric value throws, and this is outside the scenario try, so the whole load
        // fails.
        return o.has(k) ? o.get(k).getAsInt() : padrao;
    }

    /** -- DISCO ------------------------------------------------------------------------------------- */

    /**
     * Lê, valida e aplica. Ilegível deixa a config anterior de pé. Sem arquivo, grava um com a config
     * padrão.
     */
    public static List<String> carregar(Path arquivo) {
        // Recorded before reading, so salvar and recarregar use this path even if the read fails.
        caminho = arquivo;
        List<String> avisos = new ArrayList<>();
        try {
            if (!Files.exists(arquivo)) {
                // A missing file resets to defaults even when a config was already loaded, and
                // writes those defaults.
                atual = new EntradaConfig();
                salvar();
                return avisos;
            }
            JsonElement el = JsonParser.parseString(
                    Files.readString(arquivo, StandardCharsets.UTF_8));
            // Assigned only after parse and de both finish. An exception leaves atual untouched.
            atual = de(el.isJsonObject() ? el.getAsJsonObject() : null, avisos);
        } catch (IOException | RuntimeException ruim) {
            avisos.add("entrada.json ilegível, a config anterior continua: " + ruim.getMessage());
        }
        avisos.forEach(a -> LOGGER.warn("[Entrada] {}", a));
        return avisos;
    }

    public static List<String> recarregar() {
        return caminho == null ? List.of("sem arquivo") : carregar(caminho);
    }

    /**
     * Grava a config atual no último arquivo carregado.
     */
    public static boolean salvar() {
        if (caminho == null) return false;
        try {
            Files.createDirectories(caminho.getParent());
            // Overwrites the whole file. Scenarios rejected at load are not in memory, so saving
            // removes them from disk.
            Files.writeString(caminho, GSON.toJson(atual.json()),
                    StandardCharsets.UTF_8);
            return true;
        } catch (IOException ruim) {
            LOGGER.warn("[Entrada] não gravou {}", caminho, ruim);
            return false;
        }
    }

    /** Troca a config atual sem validar nem gravar. */
    static void definir(EntradaConfig cfg) {
        // Nothing reaches disk until salvar.
        atual = cfg;
    }
}
