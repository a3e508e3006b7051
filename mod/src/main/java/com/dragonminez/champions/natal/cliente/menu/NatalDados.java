/*
 * Keeps the client's copy of the Christmas event state, which the server sends as JSON packets,
 * one section per packet. receber parses a packet and dispatches on its id to the branch for that
 * section, which overwrites only that section's fields. The private str/i/dbl/bool/arr/obj helpers
 * fall back to a default for a missing or unreadable value, so a partial packet never aborts a
 * branch. The view helpers derive counts from the stored fields. paraCena copies the stored days,
 * milestones and phase into a CofreEstado, using a caller-supplied current time in epoch-ms to
 * derive the thaw, the next locked day and its ice fraction.
 */
package com.dragonminez.champions.natal.cliente.menu;

import com.dragonminez.champions.natal.cliente.cofre.CofreEstado;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Dados do evento de Natal recebidos do servidor, uma seção por pacote. Cada
 * receber() volta true quando o pacote foi tratado; campos ausentes ou de tipo
 * errado ficam com o valor padrão.
 */
public final class NatalDados {

    /**
     * Packet ids. receber handles EVENTO, PRESENTES, CARTEIRA, HUD, COMUNIDADE and BAZAR, and
     * returns false for every other id.
     */
    public static final int EVENTO = 0, PRESENTES = 1, PRESENTE_ABERTO = 2,
            CARTEIRA = 3, HUD = 4, COMUNIDADE = 5, BAZAR = 6, BAZAR_RESULTADO = 7,
            AVISO = 8, ANUNCIO = 9, ABATE = 10, VEIOS = 11;

    public boolean ativo;
    public String fase = "DESLIGADO";
    public int semana = 1;
    public long[] semanas = new long[0];
    /**
     * show is read from "showEncerramento" and falls back to "show". fim is overwritten by
     * "fimDoEvento" when that key is present.
     */
    public long inicio, natal, encerramento, fim, show; // epoch-ms
    /**
     * temRanking, temBazar and temPresentes change only when an EVENTO packet carries a "sistemas"
     * object. Without one they keep their previous values, or the initial false/true/true.
     */
    public boolean degelado, temRanking, temBazar = true, temPresentes = true;
    public long primeiraNoiteAte;
    /**
     * Both elements are strings, so the "em" time is stored as its decimal text.
     */
    public final List<String[]> proximos = new ArrayList<>(); // id, em
    /**
     * The elements are boxed as String, Long, Long, Boolean, String, in that order.
     */
    public final List<Object[]> diarias = new ArrayList<>(); // id, feito, alvo, ok, chave

    /**
     * Set to true by the first PRESENTES packet and never cleared here.
     */
    public boolean temPresentesPacote;
    public int hoje, total = 28, abertos, atrasadosHoje, atrasadosPorDia = 1,
            protecaoEm = -1;
    public long proximaVirada; // epoch-ms
    public String bloqueio = "";
    public final List<Integer> podeAbrir = new ArrayList<>();
    /** Os 28 dias e o Rei (índice 28). */
    public final CofreEstado.Dia[] dias = new CofreEstado.Dia[29];
    /** Estado do Rei, vindo à parte. */
    public String rei = "";
    /** -1: a cota sai de atrasadosPorDia - atrasadosHoje. */
    public int cotaAtrasados = -1;
    /**
     * The milestone flags are written by position from the "marcos" array of a PRESENTES packet,
     * which holds at most four entries.
     */
    public final boolean[] marcos = new boolean[4];
    /**
     * The day thresholds are defaults. A PRESENTES packet can replace each one by position, and a
     * missing "n" keeps the current value.
     */
    public final int[] marcosN = {7, 14, 21, 28};

    /**
     * CARTEIRA resets every wallet field, using 0 when a key is absent. BAZAR and bazarResultado
     * update lascas and cristais only when the key is present.
     */
    public long lascas, lascasHoje, lascasTetoDia, lascasSemana, lascasTetoSemana;
    public long cristais, cristaisHoje, cristaisTetoDia, cristaisSemana, cristaisTetoSemana;
    public long carga;

    public long meta, atual, jogadores;
    public double fracao;
    /**
     * These community milestone fractions are overwritten by position from the "marcos" array of a
     * COMUNIDADE packet, in the same way as marcosN.
     */
    public final double[] marcosF = {0.25, 0.5, 0.75, 1.0};
    public final boolean[] marcosC = new boolean[4];
    /**
     * The elements are boxed as String, Long, Long, Long, and the name falls back to "?".
     */
    public final List<Object[]> top = new ArrayList<>(); // n, p, c, a
    public int minhaPos; public long meusPontos;

    /**
     * One bazaar offer. The default display key is built from the id, so an item with id "gorro"
     * and no "nome" gets "natal.bazar.gorro".
     */
    public static final class Item {
        public String id = "", moeda = "lascas", tipo = "", ref = "", nome = "";
        public long preco, libera;
        public int semana = 1;
        public boolean tem, aberto;
    }

    public final List<Item> itens = new ArrayList<>();

    /**
     * The result of opening a gift, built by aberto(). r is filled only when ok is true and stays
     * null otherwise.
     */
    public static final class Aberto {
        public String pedido = "", erro = "";
        public boolean ok;
        public NatalPintor.Revelacao r;
    }

    public String zona = "", zonaTipo = "";
    public boolean pvp;
    public boolean brilha;
    public boolean coracaoAtivo;
    public boolean coracaoAqui;
    public boolean desonrado;
    public long hudCarga;
    public int combate;
    public boolean marca;
    public int protecao;
    public int coracaoN;
    /**
     * -1 means the last HUD packet had no "deposito" object.
     */
    public double depositoP = -1;
    public String depositoEm = "";
    public long depositoFim, coracaoFim;

    /**
     * Day numbers d are 1-based, so slot 0 holds day 1 and slot 28, the Rei, holds day 29.
     * PRESENTES writes only slots 0 to 27, so the emb and vis set below are never changed for the
     * Rei.
     */
    public NatalDados() {
        for (int i = 0; i < 29; i++) {
            dias[i] = new CofreEstado.Dia();
            dias[i].d = i + 1;
        }
        // o Rei já nasce com a raridade máxima
        dias[28].vis = 5;
        dias[28].emb = 5;
    }

    /** Aplica o pacote {@code id}; false se o JSON não é um objeto ou o pacote não é tratado aqui. */
    public boolean receber(int id, String json) {
        JsonObject o;
        // Malformed JSON or a non-object root throws a RuntimeException. It is caught here and
        // reported as false before any field changes.
        try { o = JsonParser.parseString(json).getAsJsonObject(); } catch (RuntimeException e) { return false; }
        switch (id) {
            case EVENTO -> {
                ativo = bool(o, "ativo", false);
                fase = str(o, "fase", "DESLIGADO");
                semana = (int) i(o, "semana", 1L);
                inicio = i(o, "inicio", 0L);
                natal = i(o, "natal", 0L);
                encerramento = i(o, "encerramento", 0L);
                fim = i(o, "fim", 0L);
                // The nested call makes "show" the default of "showEncerramento", and 0 the
                // default when both are absent.
                show = i(o, "showEncerramento", i(o, "show", 0L));
                degelado = bool(o, "degelado", false);
                // If the key holds null or a value that is not a number, i() returns the fim just
                // read, so fim stays unchanged.
                if (o.has("fimDoEvento")) fim = i(o, "fimDoEvento", fim);
                // The array is replaced wholesale. A missing "semanas" gives a length-0 array.
                JsonArray ss = arr(o, "semanas");
                semanas = new long[ss.size()];
                for (int i = 0; i < ss.size(); i++) semanas[i] = ss.get(i).getAsLong();
                JsonObject sis = obj(o, "sistemas");
                if (sis != null) {
                    temRanking = bool(sis, "ranking", false);
                    temBazar = bool(sis, "bazar", true);
                    temPresentes = bool(sis, "presentes", true);
                }
                JsonObject pn = obj(o, "primeiraNoite");
                primeiraNoiteAte = pn == null ? 0 : i(pn, "ate", 0L);
                // Both lists are cleared and rebuilt, and entries that are not objects are
                // skipped. An absent array therefore empties the list.
                proximos.clear();
                for (JsonElement e : arr(o, "proximos")) {
                    if (!e.isJsonObject()) continue;
                    JsonObject p = e.getAsJsonObject();
                    proximos.add(new String[]{str(p, "id", ""), String.valueOf(i(p, "em", 0L))});
                }
                diarias.clear();
                for (JsonElement e : arr(o, "diarias")) {
                    if (!e.isJsonObject()) continue;
                    JsonObject g = e.getAsJsonObject();
                    diarias.add(new Object[]{str(g, "id", ""), i(g, "feito", 0L),
                            i(g, "alvo", 1L), bool(g, "ok", false), str(g, "chave", "")});
                }
            }
            case PRESENTES -> {
                temPresentesPacote = true;
                hoje = (int) i(o, "hoje", 0L);
                total = (int) i(o, "total", 28L);
                abertos = (int) i(o, "abertos", 0L);
                proximaVirada = i(o, "proximaVirada", 0L);
                atrasadosHoje = (int) i(o, "atrasadosHoje", 0L);
                atrasadosPorDia = (int) i(o, "atrasadosPorDia", 1L);
                bloqueio = str(o, "bloqueio", "");
                protecaoEm = (int) i(o, "protecaoEm", -1L);
                // podeAbrir is rebuilt from scratch on every PRESENTES packet.
                podeAbrir.clear();
                for (JsonElement e : arr(o, "podeAbrir")) podeAbrir.add(e.getAsInt());
                // Each entry is placed by its 1-based "d". Entries whose d is missing, or falls
                // outside 1 to 28, are skipped. A day that is not listed keeps its earlier state,
                // and when a day repeats, the last entry wins.
                for (JsonElement e : arr(o, "dias")) {
                    if (!e.isJsonObject()) continue;
                    JsonObject g = e.getAsJsonObject();
                    int i = (int) i(g, "d", 0L) - 1;
                    if (i < 0 || i >= 28) continue;
                    CofreEstado.Dia report = dias[i];
                    report.emb = CofreEstado.raridade(str(g, "emb", "comum"));
                    // The visible rarity falls back to the "emb" string, then to "comum".
                    report.vis = CofreEstado.raridade(str(g, "vis", str(g, "emb", "comum")));
                    report.brilho = bool(g, "brilho", false);
                    report.estado = CofreEstado.estado(str(g, "estado", "trancado"));
                    report.libera = i(g, "libera", 0L);
                }
                // m counts only object entries, so extra entries past four are ignored. When fewer
                // than four arrive, the remaining slots keep their earlier values.
                int m = 0;
                for (JsonElement e : arr(o, "marcos")) {
                    if (!e.isJsonObject() || m >= 4) continue;
                    marcosN[m] = (int) i(e.getAsJsonObject(), "n", marcosN[m]);
                    marcos[m++] = bool(e.getAsJsonObject(), "ok", false);
                }
                cotaAtrasados = (int) i(o, "cotaAtrasados", -1L);
                JsonObject rj = obj(o, "rei");
                // Without a "rei" object the state is "". With one but no "estado", it is
                // "trancado".
                rei = rj == null ? "" : str(rj, "estado", "trancado");
                dias[28].libera = rj == null ? 0 : i(rj, "libera", 0L);
                // "pode" maps to 1, "aberto" to 0 and "sem_direito" to 3. Any other text,
                // including "" and "trancado", maps to 4, the code paraCena treats as a locked
                // day.
                dias[28].estado = switch (rei) {
                    case "pode" -> 1;
                    case "aberto" -> 0;
                    case "sem_direito" -> 3;
                    default -> 4;
                };
            }
            // A CARTEIRA packet is a full snapshot: any absent key resets its field to 0.
            case CARTEIRA -> {
                lascas = i(o, "lascas", 0L);
                lascasHoje = i(o, "lascasHoje", 0L);
                lascasTetoDia = i(o, "lascasTetoDia", 0L);
                lascasSemana = i(o, "lascasSemana", 0L);
                lascasTetoSemana = i(o, "lascasTetoSemana", 0L);
                cristais = i(o, "cristais", 0L);
                cristaisHoje = i(o, "cristaisHoje", 0L);
                cristaisTetoDia = i(o, "cristaisTetoDia", 0L);
                cristaisSemana = i(o, "cristaisSemana", 0L);
                cristaisTetoSemana = i(o, "cristaisTetoSemana", 0L);
                carga = i(o, "carga", 0L);
            }
            case HUD -> {
                zona = str(o, "zona", "");
                zonaTipo = str(o, "tipo", "");
                pvp = bool(o, "pvp", false);
                hudCarga = i(o, "carga", 0L);
                brilha = bool(o, "brilha", false);
                combate = (int) i(o, "combate", 0L);
                marca = bool(o, "marca", false);
                desonrado = bool(o, "desonrado", false);
                protecao = (int) i(o, "protecao", 0L);
                // Without a "deposito" object the deposit fields reset to -1, "" and 0. Likewise,
                // without "coracao" the heart fields reset to false, 0, false and 0.
                JsonObject dep = obj(o, "deposito");
                depositoP = dep == null ? -1 : dbl(dep, "p", 0.0);
                depositoEm = dep == null ? "" : str(dep, "f", "");
                depositoFim = dep == null ? 0L : i(dep, "fim", 0L);
                JsonObject cor = obj(o, "coracao");
                coracaoAtivo = cor != null && bool(cor, "ativo", false);
                coracaoFim = cor == null ? 0L : i(cor, "fim", 0L);
                coracaoAqui = cor != null && bool(cor, "aqui", false);
                coracaoN = cor == null ? 0 : (int) i(cor, "n", 0L);
            }
            case COMUNIDADE -> {
                // fracao is stored as sent. It is clamped to 0 to 1 only in paraCena.
                meta = i(o, "meta", 0L);
                atual = i(o, "atual", 0L);
                fracao = dbl(o, "fracao", 0.0);
                jogadores = i(o, "jogadores", 0L);
                int m = 0;
                for (JsonElement e : arr(o, "marcos")) {
                    if (!e.isJsonObject() || m >= 4) continue;
                    marcosF[m] = dbl(e.getAsJsonObject(), "f", marcosF[m]);
                    marcosC[m++] = bool(e.getAsJsonObject(), "ok", false);
                }
                // The ranking is rebuilt each time. "eu" below gives this player's own position
                // and points, or 0 when that object is absent.
                top.clear();
                for (JsonElement e : arr(o, "top")) {
                    if (!e.isJsonObject()) continue;
                    JsonObject t = e.getAsJsonObject();
                    top.add(new Object[]{str(t, "n", "?"), i(t, "p", 0L), i(t, "c", 0L), i(t, "a", 0L)});
                }
                JsonObject eu = obj(o, "eu");
                minhaPos = eu == null ? 0 : (int) i(eu, "pos", 0L);
                meusPontos = eu == null ? 0L : i(eu, "p", 0L);
            }
            case BAZAR -> {
                // The offer list is rebuilt. Balances are then updated only if present, so they
                // are kept otherwise, unlike CARTEIRA.
                itens.clear();
                for (JsonElement e : arr(o, "itens")) {
                    if (!e.isJsonObject()) continue;
                    JsonObject t = e.getAsJsonObject();
                    Item it = new Item();
                    it.id = str(t, "id", "");
                    it.moeda = str(t, "moeda", "lascas");
                    it.tipo = str(t, "tipo", "");
                    it.ref = str(t, "ref", "");
                    it.nome = str(t, "nome", "natal.bazar." + it.id);
                    it.preco = i(t, "preco", 0L);
                    it.semana = (int) i(t, "semana", 1L);
                    it.tem = bool(t, "tem", false);
                    it.aberto = bool(t, "aberto", false);
                    it.libera = i(t, "libera", 0L);
                    itens.add(it);
                }
                if (o.has("lascas")) lascas = i(o, "lascas", lascas);
                if (o.has("cristais")) cristais = i(o, "cristais", cristais);
            }
            default -> {
                return false;
            }
        }
        // Reached by every handled id, including when the packet carried none of that section's
        // keys.
        return true;
    }

    /** Resposta de compra do bazar: pedido, ok, erro, jaTinha; atualiza os saldos que vierem. */
    public String[] bazarResultado(String json) {
        // Returns null on unparsable input. Otherwise the known balances are applied before the
        // reply is built.
        JsonObject o; try { o = JsonParser.parseString(json).getAsJsonObject(); } catch (RuntimeException e) { return null; }
        if (o.has("lascas")) lascas = i(o, "lascas", lascas);
        if (o.has("cristais")) cristais = i(o, "cristais", cristais);
        // The reply is four strings: pedido, ok, erro, jaTinha. The two booleans are encoded as
        // "1" for true and "" for false.
        return new String[]{str(o, "pedido", ""), bool(o, "ok", false) ? "1" : "", str(o, "erro", ""),
                bool(o, "jaTinha", false) ? "1" : ""};
    }

    /**
     * A static method: it reads only the given JSON and changes no state on this object.
     */
    public static Aberto aberto(String json) {
        JsonObject o; try { o = JsonParser.parseString(json).getAsJsonObject(); } catch (RuntimeException e) { return null; }
        Aberto a = new Aberto();
        a.pedido = str(o, "pedido", "");
        a.ok = bool(o, "ok", false);
        a.erro = str(o, "erro", "");
        if (!a.ok) return a;
        NatalPintor.Revelacao r = new NatalPintor.Revelacao();
        r.dia = (int) i(o, "d", 0L);
        r.base = CofreEstado.raridade(str(o, "base", "comum"));
        // The final rarity falls back to "base", then to "comum".
        r.raridade = CofreEstado.raridade(str(o, "raridade", str(o, "base", "comum")));
        r.brilho = bool(o, "brilho", false);
        r.repetido = bool(o, "repetido", false);
        r.abertos = (int) i(o, "abertos", 0L);
        JsonObject it = obj(o, "item");
        // Without an "item" object, the item fields are left as the new Revelacao set them.
        if (it != null) {
            r.tipo = str(it, "tipo", "item");
            r.id = str(it, "id", "");
            r.qtd = i(it, "qtd", 1L);
            r.nome = str(it, "nome", "");
        }
        JsonObject c = obj(o, "convertido");
        r.convertido = c == null ? 0 : (int) i(c, "lascas", 0L);
        JsonObject mm = obj(o, "marco");
        r.marco = mm == null ? 0 : (int) i(mm, "n", 0L);
        a.r = r;
        return a;
    }

    // -- view helpers --

    public boolean mostraFloco() { return ativo && !"DESLIGADO".equals(fase) && !"ANTES".equals(fase) && !"FIM".equals(fase); }
    /**
     * A non-empty bloqueio forces zero, whatever podeAbrir holds.
     */
    public int paraAbrir() { return bloqueio.isEmpty() ? podeAbrir.size() : 0; }
    /**
     * Counts the entries equal to hoje; a repeated entry is counted again.
     */
    public int deHoje() { int n = 0; for (int d : podeAbrir) if (d == hoje) n++; return n; }
    /**
     * Counts openable late days, excluding today's and day 29, and caps the count by the free
     * quota. Example: podeAbrir [3,5,7,29] with hoje 7 gives n = 4-1-1 = 2. With cotaAtrasados -1,
     * atrasadosPorDia 1 and atrasadosHoje 0, livre is 1, so the result is 1. A negative livre
     * clamps to 0.
     */
    public int atrasadosCabem() {
        int n = podeAbrir.size() - deHoje() - (podeAbrir.contains(29) ? 1 : 0);
        int livre = cotaAtrasados >= 0 ? cotaAtrasados : (atrasadosPorDia - atrasadosHoje);
        return Math.max(0, Math.min(n, livre));
    }

    /** Copia os dados recebidos para o estado lido pela cena. */
    public void paraCena(CofreEstado c, long agoraMs) {
        // Reads only this object's fields and writes only c, so it can be called every frame with
        // a fresh time.
        c.semana = semana;
        c.fase = fase;
        // Example: a fracao of 1.3 becomes 1.0, and -0.2 becomes 0.0.
        c.comunidade = Math.max(0.0, Math.min(1.0, fracao));
        c.hoje = hoje;
        c.total = total;
        c.estrelaPartida = !"ANTES".equals(fase);
        // degela 20 minutos depois do show, ou no prazo extra quando não há show
        c.degelado = degelado || (show > 0 ? agoraMs >= show + 20 * 60_000L : "PRAZO_EXTRA".equals(fase));
        // amanha becomes the 1-based number of the first day with code 4 whose libera is still in
        // the future, or stays 0. Example: if day 10 is the first such day, amanha is 10.
        c.amanha = 0;
        for (int i = 0; i < 28; i++) {
            CofreEstado.Dia src = dias[i], dst = c.dias[i];
            dst.emb = src.emb;
            dst.vis = src.vis;
            dst.brilho = src.brilho;
            dst.estado = src.estado;
            dst.libera = src.libera;
            if (src.estado == 4 && c.amanha == 0 && src.libera > agoraMs) c.amanha = i + 1;
        }
        // The Rei slot copies emb, vis, estado and libera, but not brilho.
        c.dias[28].emb = dias[28].emb;
        c.dias[28].vis = dias[28].vis;
        c.dias[28].estado = dias[28].estado;
        c.dias[28].libera = dias[28].libera;
        // True for any received state except "" and "trancado", so "sem_direito" also counts.
        c.rei = !rei.isEmpty() && !"trancado".equals(rei);
        System.arraycopy(marcos, 0, c.marcos, 0, 4);
        // The fraction of the 24 hours before proximaVirada that has already passed. Example: with
        // the turn 6 h away, 1 - 0.25 gives 0.75. A past turn clamps to 1. The result is 0 when no
        // day is pending or proximaVirada is unset.
        c.geloAmanha = c.amanha == 0 || proximaVirada <= 0 ? 0
                : Math.max(0.0, Math.min(1.0, 1.0 - (proximaVirada - agoraMs) / 86_400_000D));
    }

    /**
     * Returns the default for an absent key, JSON null, an object or an array. A number or boolean
     * comes back as its text.
     */
    private static String str(JsonObject o, String k, String d) {
        JsonElement e = o.get(k); return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? d : e.getAsString();
    }
    /**
     * Any conversion failure, such as non-numeric text or an object, is caught and returns the
     * default.
     */
    private static long i(JsonObject o, String k, long d) {
        JsonElement e = o.get(k);
        try { return e == null || e.isJsonNull() ? d : e.getAsLong(); } catch (RuntimeException ex) { return d; }
    }
    private static double dbl(JsonObject o, String k, double d) {
        JsonElement e = o.get(k);
        try { return e == null || e.isJsonNull() ? d : e.getAsDouble(); } catch (RuntimeException ex) { return d; }
    }
    /**
     * A failed conversion returns the default, as in i and dbl.
     */
    private static boolean bool(JsonObject o, String k, boolean d) {
        JsonElement e = o.get(k);
        try { return e == null || e.isJsonNull() ? d : e.getAsBoolean(); } catch (RuntimeException ex) { return d; }
    }
    /**
     * A fresh empty array stands in for an absent or non-array value, so callers' loops simply run
     * zero times.
     */
    private static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o.get(k); return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }
    /**
     * Returns null for an absent or non-object value, so every caller checks for null before
     * reading nested keys.
     */
    private static JsonObject obj(JsonObject o, String k) {
        JsonElement e = o.get(k); return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }
}
