/*
 * Saves the boss system's server state as one JSON file, and turns live EventoBoss objects into
 * JsonObject snapshots and back again. Estado is the root that Gson maps to and from the file, and
 * its eventos list holds the snapshots that fotografar builds and restaurar reads. ler never
 * throws: a missing, empty or unreadable file yields a fresh Estado, and a parsed one passes
 * through saneado, so callers can use every collection without null checks. gravar either queues
 * the serialized text with ArquivoSeguro or writes it at once. The txt, num, dec and log helpers
 * give restaurar a default of "", 0, 0.0 or false for any absent or mistyped key.
 */
package com.dragonminez.champions.bosses.servidor;

import com.dragonminez.champions.arquivos.ArquivoSeguro;
import com.dragonminez.champions.bosses.comum.BossCategoria;
import com.dragonminez.champions.bosses.comum.BossFase;
import com.dragonminez.champions.bosses.comum.BossResultadoVisao;
import com.dragonminez.champions.bosses.comum.ContaGolpes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BossPersistencia {

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Bosses");
    /**
     * Root of the saved JSON. Gson writes each public field under its own name, so renaming a
     * field changes its key, and older files then stop filling it. The LinkedHashMap fields keep
     * insertion order, so entries are written in the order they were added.
     */
    public static final class Estado {
        public int versao = 1;

        public long seq;

        public Map<String, Boolean> enfurecido = new LinkedHashMap<>();

        public Map<String, Long> ultimoSlot = new LinkedHashMap<>();

        public Map<String, String> ultimoBoss = new LinkedHashMap<>();

        public List<JsonObject> eventos = new ArrayList<>();

        public Map<String, Pendente> pendentes = new LinkedHashMap<>();

        public Map<String, Long> pagos = new LinkedHashMap<>();

        public List<Fim> fins = new ArrayList<>();

        public List<Passado> passados = new ArrayList<>();

        public List<CorpoSalvo> corpos = new ArrayList<>();

        public String rastroPlaneta = "";
        public long rastroAteMs;

        public Map<String, Double> ritmo = new LinkedHashMap<>();

        /**
         * Gson sets a field to null when the file holds an explicit null for it. This replaces
         * every such collection, and rastroPlaneta, with an empty one before the state is handed
         * out, and returns this so ler can chain it.
         */
        Estado saneado() {
            if (rastroPlaneta == null) rastroPlaneta = "";
            if (enfurecido == null) enfurecido = new LinkedHashMap<>();
            if (ultimoSlot == null) ultimoSlot = new LinkedHashMap<>();
            if (ultimoBoss == null) ultimoBoss = new LinkedHashMap<>();
            if (eventos == null) eventos = new ArrayList<>();
            if (pendentes == null) pendentes = new LinkedHashMap<>();
            if (pagos == null) pagos = new LinkedHashMap<>();
            if (fins == null) fins = new ArrayList<>();
            if (passados == null) passados = new ArrayList<>();
            if (corpos == null) corpos = new ArrayList<>();
            if (ritmo == null) ritmo = new LinkedHashMap<>();
            // Keeps only positive finite values, and !(valor > 0) also drops NaN. Example: {a:
            // 1.5, b: 0, c: -2} leaves only a.
            ritmo.values().removeIf(valor -> valor == null || !(valor > 0) || !Double.isFinite(valor));
            return this;
        }
    }

    /**
     * Gson-mapped record inside Estado.passados. Its string fields start as "", so a key missing
     * from the file reads as "" rather than null.
     */
    public static final class Passado {
        public String eventoId = "";
        public String bossId = "";
        public String categoria = "";
        public String planeta = "";
        public String pontoNomeKey = "";
        public String motivo = "";
        public long zeroMs;
        public long fimMs;
        public boolean vitoria;

        public Map<String, String> medalhas = new LinkedHashMap<>();
    }

    /**
     * Gson-mapped entry of Estado.pendentes. resultado has no default and saneado does not touch
     * it, so it can be null after ler.
     */
    public static final class Pendente {

        public String chave = "";

        public String nome = "";
        public String uuid = "";
        public String eventoId = "";
        public String categoria = "";
        public String bossId = "";
        public String medalha = "";

        public int golpes;
        public int posicao;

        public int tentativas;

        public BossResultadoVisao resultado;

        public boolean enfurecido;

        public long criadoMs;

        public long proximaMs;
    }

    /**
     * Gson-mapped entry of Estado.fins; absent string keys read as "".
     */
    public static final class Fim {
        public String eventoId = "";
        public String categoria = "";
        public String bossId = "";
        public String planeta = "";
        public boolean vitoria;
    }

    public static final class CorpoSalvo {
        public String dim = "";
        public double x, y, z;
    }

    private final Path arquivo;

    public BossPersistencia(Path arquivo) {
        this.arquivo = arquivo;
    }

    public Path arquivo() {
        return arquivo;
    }

    public Estado ler() {
        try {
            // conferir is consulted first. A RESTAURADO result only adds a warning, and reading
            // goes on.
            if (ArquivoSeguro.conferir(arquivo) == ArquivoSeguro.Resultado.RESTAURADO) {
                LOG.warn("[Bosses] estado.json voltou de um backup; pagamentos seguem protegidos pela chave.");
            }
            // When there is no file yet, the result has the defaults: versao 1, seq 0 and empty
            // collections.
            if (!Files.exists(arquivo)) return new Estado();
            // fromJson returns null for empty input, which the next line turns into a fresh
            // Estado.
            Estado estado = GSON.fromJson(Files.readString(arquivo, StandardCharsets.UTF_8), Estado.class);
            return estado == null ? new Estado() : estado.saneado();
        } catch (IOException | RuntimeException e) {
            LOG.error("[Bosses] estado.json ileg\u00edvel; seguindo sem os eventos guardados: {}", e.toString());
            return new Estado();
        }
    }

    /**
     * The JSON text is built before the branch, so a queued write holds estado as it is now, and
     * later changes to the object are not in it. With imediato true the write happens on this
     * thread, and an IOException is only logged, never thrown to the caller.
     */
    public void gravar(Estado estado, boolean imediato) {
        String json = GSON.toJson(estado);
        if (!imediato) {
            ArquivoSeguro.enfileirar(arquivo, json);
            return;
        }
        try {
            ArquivoSeguro.gravar(arquivo, json);
        } catch (IOException e) {
            LOG.error("[Bosses] n\u00e3o gravou estado.json: {}", e.toString());
        }
    }

    /**
     * The keys written here are the ones restaurar reads, so both methods must change together.
     * pontoYaw is left out when NaN, and restaurar then keeps the value a new EventoBoss starts
     * with.
     */
    public static JsonObject fotografar(EventoBoss e) {
        JsonObject o = new JsonObject();
        o.addProperty("id", e.id);
        o.addProperty("categoria", e.categoria.id());
        o.addProperty("bossId", e.bossId);
        o.addProperty("defId", e.defId);
        o.addProperty("fase", e.fase.name());
        o.addProperty("faseInicioMs", e.faseInicioMs);
        o.addProperty("faseFimMs", e.faseFimMs);
        o.addProperty("pontoId", e.pontoId);
        o.addProperty("pontoNomeKey", e.pontoNomeKey);
        o.addProperty("planeta", e.planeta);
        o.addProperty("dim", e.dim);
        // The three components of centro go under x, y and z, and restaurar reads them back into a
        // new Vec3.
        o.addProperty("x", e.centro.f_82479_);
        o.addProperty("y", e.centro.f_82480_);
        o.addProperty("z", e.centro.f_82481_);

        if (!Float.isNaN(e.pontoYaw)) o.addProperty("pontoYaw", e.pontoYaw);
        o.addProperty("raioZona", e.raioZona);
        o.addProperty("vida", e.vida);
        o.addProperty("vidaMax", e.vidaMax);
        o.addProperty("postura", e.postura);
        o.addProperty("posturaMax", e.posturaMax);
        o.addProperty("aberto", e.aberto);
        o.addProperty("enfurecido", e.enfurecido);
        o.addProperty("vitoria", e.vitoria);
        o.addProperty("pago", e.pago);
        o.addProperty("faseBarra", e.faseBarra);
        o.addProperty("zeroMs", e.zeroMs);
        o.addProperty("lutaInicioMs", e.lutaInicioMs);
        o.addProperty("vitoriaMs", e.vitoriaMs);
        o.addProperty("motivoFim", e.motivoFim);
        JsonArray arr = new JsonArray();
        // Writes one object per Parte in e.conta; papeis becomes a nested object mapping each name
        // to a number.
        for (ContaGolpes.Parte p : e.conta.todas()) {
            JsonObject po = new JsonObject();
            po.addProperty("conta", p.conta);
            po.addProperty("nome", p.nome);
            po.addProperty("golpesNoBoss", p.golpesNoBoss);
            po.addProperty("golpesOutros", p.golpesOutros);
            po.addProperty("ponderado", p.ponderado);
            po.addProperty("outrosPond", p.outrosPond);
            po.addProperty("ativoMs", p.ativoMs);
            po.addProperty("primeiroMs", p.primeiroMs);
            po.addProperty("ultimoMs", p.ultimoMs);
            po.addProperty("quedas", p.quedas);
            po.addProperty("levantou", p.levantou);
            po.addProperty("frente", p.frente);
            JsonObject pap = new JsonObject();
            for (Map.Entry<String, Double> en : p.papeis.entrySet()) pap.addProperty(en.getKey(), en.getValue());
            po.add("papeis", pap);
            arr.add(po);
        }
        o.add("conta", arr);
        return o;
    }

    public static EventoBoss restaurar(JsonObject o) {
        EventoBoss e = new EventoBoss();
        e.id = txt(o, "id");
        // Only the exact string "universal" maps to UNIVERSAL. Any other value, including a
        // missing key read as "", becomes MUNDIAL.
        e.categoria = "universal".equals(txt(o, "categoria")) ? BossCategoria.UNIVERSAL : BossCategoria.MUNDIAL;
        e.bossId = txt(o, "bossId");
        e.defId = txt(o, "defId");
        // An unknown or missing fase name makes valueOf throw, and the event is then restored as
        // ENCERRADO.
        try {
            e.fase = BossFase.valueOf(txt(o, "fase"));
        } catch (IllegalArgumentException ig) {
            e.fase = BossFase.ENCERRADO;
        }
        e.faseInicioMs = num(o, "faseInicioMs");
        e.faseFimMs = num(o, "faseFimMs");
        e.pontoId = txt(o, "pontoId");
        e.pontoNomeKey = txt(o, "pontoNomeKey");
        e.planeta = txt(o, "planeta");
        e.dim = txt(o, "dim");
        e.centro = new Vec3(dec(o, "x"), dec(o, "y"), dec(o, "z"));
        // Read by hand because dec would turn a missing yaw into 0.0 instead of leaving the
        // constructor's value.
        JsonElement pYaw = o.get("pontoYaw");
        if (pYaw != null && pYaw.isJsonPrimitive() && pYaw.getAsJsonPrimitive().isNumber()) {
            e.pontoYaw = pYaw.getAsFloat();
        }
        e.raioZona = (float) dec(o, "raioZona");
        e.vida = dec(o, "vida");
        e.vidaMax = dec(o, "vidaMax");
        e.postura = dec(o, "postura");
        e.posturaMax = dec(o, "posturaMax");
        e.aberto = log(o, "aberto");
        e.enfurecido = log(o, "enfurecido");
        e.vitoria = log(o, "vitoria");
        e.pago = log(o, "pago");
        e.faseBarra = (int) num(o, "faseBarra");
        e.zeroMs = num(o, "zeroMs");
        e.lutaInicioMs = num(o, "lutaInicioMs");
        e.vitoriaMs = num(o, "vitoriaMs");
        e.motivoFim = txt(o, "motivoFim");
        JsonElement parte = o.get("conta");
        if (parte != null && parte.isJsonArray()) {
            for (JsonElement el : parte.getAsJsonArray()) {
                // Skips entries that are not objects or have an empty conta. Each remaining entry
                // overwrites the fields of the Parte that e.conta.parte returns for that account.
                if (!el.isJsonObject()) continue;
                JsonObject po = el.getAsJsonObject();
                String conta = txt(po, "conta");
                if (conta.isEmpty()) continue;
                ContaGolpes.Parte p = e.conta.parte(conta);
                p.nome = txt(po, "nome");
                p.golpesNoBoss = dec(po, "golpesNoBoss");
                p.golpesOutros = dec(po, "golpesOutros");
                // Snapshots without ponderado or outrosPond fall back to the raw counts. For
                // example, golpesNoBoss 12 with no ponderado key restores ponderado as 12.
                p.ponderado = po.has("ponderado") ? dec(po, "ponderado") : p.golpesNoBoss;
                p.outrosPond = po.has("outrosPond") ? dec(po, "outrosPond") : p.golpesOutros;
                p.ativoMs = num(po, "ativoMs");
                p.primeiroMs = num(po, "primeiroMs");
                p.ultimoMs = num(po, "ultimoMs");
                p.quedas = (int) num(po, "quedas");
                p.levantou = (int) num(po, "levantou");
                p.frente = (int) num(po, "frente");
                JsonElement pap = po.get("papeis");
                if (pap != null && pap.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> en : pap.getAsJsonObject().entrySet()) {
                        // Only numeric role values are kept; a string or nested value under papeis
                        // is dropped.
                        if (en.getValue().isJsonPrimitive() && en.getValue().getAsJsonPrimitive().isNumber()) {
                            p.papeis.put(en.getKey(), en.getValue().getAsDouble());
                        }
                    }
                }
            }
        }
        return e;
    }

    /**
     * Any primitive is returned as text, so the number 5 reads as "5". Null, arrays, objects and
     * missing keys give "".
     */
    private static String txt(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    /**
     * Non-numeric or missing values give 0. A fractional number such as 2.7 comes back as 2
     * through getAsLong.
     */
    private static long num(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsLong() : 0L;
    }

    private static double dec(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : 0.0;
    }

    /**
     * Only a real JSON boolean true gives true; the string "true" or the number 1 give false.
     */
    private static boolean log(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() && e.getAsBoolean();
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
}
