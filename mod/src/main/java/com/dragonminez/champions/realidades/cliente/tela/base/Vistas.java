/*
 * Turns the JSON text the server sends into plain view objects that the Realities screens draw
 * from. Each view type has a static factory that reads an already parsed object, along with the
 * caller's arrival timestamp, through small private readers. Those readers fall back to a default
 * whenever a key is missing, null or of the wrong type, so parsing never throws and a null or
 * empty object yields a fully defaulted view. Nested parts such as routes and their nodes,
 * workshop items and their levels, and the Mk upgrade table are built inside the parent's factory.
 * Each example method feeds a literal string through the same json-then-factory path.
 */
package com.dragonminez.champions.realidades.cliente.tela.base;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Modelos de vista do estado das Realidades, lidos do JSON enviado pelo servidor. A tela só
 * renderiza o que chega aqui.
 */
public final class Vistas {
    /**
     * Only static helpers and nested view types live here, so the outer class is never
     * instantiated.
     */
    private Vistas() {}

    /**
     * Converte o texto em objeto JSON. Vazio, malformado ou que não seja objeto vira objeto vazio,
     * sem lançar.
     */
    public static JsonObject json(String raw) {
        // getAsJsonObject throws on an array or primitive, and the parser throws on malformed
        // text; both are caught as RuntimeException. A caller can therefore pass any string and
        // chain accessors on the result without a null check.
        try { return raw == null || raw.isBlank() ? new JsonObject() : JsonParser.parseString(raw).getAsJsonObject(); }
        catch (RuntimeException ignored) { return new JsonObject(); }
    }

    // Cada acessor cai no padrão quando o campo falta, é nulo ou tem o tipo errado.
    static String texto(JsonObject o, String k, String d) {
        // A null object, an absent key or a JSON null all give d. An object or array value makes
        // getAsString throw, and the catch turns that into d too. A number comes back as its text.
        try { JsonElement e = o == null ? null : o.get(k); return e == null || e.isJsonNull() ? d : e.getAsString(); }
        catch (RuntimeException ignored) { return d; }
    }

    static long longo(JsonObject o, String k, long d) {
        // Same fallback rules as texto. A value that cannot be read as a long, such as an object
        // or a non-numeric string, yields d.
        try { JsonElement e = o == null ? null : o.get(k); return e == null || e.isJsonNull() ? d : e.getAsLong(); }
        catch (RuntimeException ignored) { return d; }
    }

    static int inteiro(JsonObject o, String k, int d) {
        // Reads through longo and clamps into the int range instead of wrapping. For example,
        // 5000000000 becomes 2147483647 rather than a negative number. The int default d is
        // widened to long and returned unchanged.
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, longo(o, k, d)));
    }

    static boolean booleano(JsonObject o, String k, boolean d) {
        // Same fallback rules as texto. Only a missing key, a JSON null or a throwing conversion
        // produce d.
        try { JsonElement e = o == null ? null : o.get(k); return e == null || e.isJsonNull() ? d : e.getAsBoolean(); }
        catch (RuntimeException ignored) { return d; }
    }

    static JsonObject objeto(JsonObject o, String k) {
        // Returns a fresh empty object when the value is absent or not an object, so nested reads
        // like objeto(o, "lab") followed by inteiro(lab, ...) just get their own defaults.
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static JsonArray array(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        // A fresh empty array stands in for an absent or non-array value, so for-each loops over
        // it simply run zero times.
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static List<String> textos(JsonObject o, String k) {
        List<String> out = new ArrayList<>();
        // Each element is converted on its own. Elements that cannot be read as a string, such as
        // objects, arrays or JSON nulls, are dropped, so the list can be shorter than the array.
        // Order is kept.
        for (JsonElement e : array(o, k)) try { out.add(e.getAsString()); } catch (RuntimeException ignored) {}
        return out;
    }

    /** Realidade dentro de uma rota, com o status já resolvido pelo servidor. */
    public static final class RealidadeNo {
        public String id = "";
        /**
         * Mapa.de fills fim from the node's "final" key, and any flag the server omits is false.
         */
        public boolean vencida, errante, fim;

        public RealidadeNo(String id, boolean vencida, boolean errante, boolean fim) {
            this.id = id; this.vencida = vencida; this.errante = errante; this.fim = fim;
        }
    }

    /** Uma rota do mapa, com tudo que o card precisa para se desenhar sozinho. */
    public static final class RotaVista {
        public String id = "";
        public boolean liberada, atalho, emBreve;
        public int custo, finais, requisitoRift;
        /**
         * Stays -1 when the server sends no record. Unlike the other int fields, its default is
         * not 0.
         */
        public long recorde = -1L;
        /** Final exigido para liberar a rota. */
        public String requisitoFinal = "";
        public final List<RealidadeNo> realidades = new ArrayList<>();

        public int vencidas() {
            int v = 0;
            // Final nodes are left out of the count even when beaten. In the sample route with
            // four regular nodes, three beaten and one not, plus a beaten final, this returns 3.
            for (RealidadeNo r : realidades) if (!r.fim && r.vencida) v++;
            return v;
        }

        /** O nó final da rota, se houver. */
        public RealidadeNo fim() {
            // Returns the first node flagged fim in list order, or null when the route has none.
            // Callers must handle null.
            for (RealidadeNo r : realidades) if (r.fim) return r;
            return null;
        }
    }

    /** Tudo que o mapa da Sala do Nexo mostra. */
    public static final class Mapa {
        /**
         * These field defaults are the same values Mapa.de passes as fallbacks. A Mapa built
         * directly therefore matches one parsed from an empty object.
         */
        public String semana = "", divergencia = "", errante = "", rotaDupla = "", fechado = "", subida = "";
        public long zeraEmMs, fluxo = -1L, vestigios = -1L, recargaAte;
        public int fluxoMax = 240;
        public int labNivel = 1, labXp, labProx;
        public int maratonaCusto = 200;
        public boolean prestigioSemanaDisponivel, abrir;
        public final List<RotaVista> rotas = new ArrayList<>();

        public boolean verdadeiroLiberado, verdadeiroEmBreve;
        public final List<String> verdadeiroFaltam = new ArrayList<>();
        public int verdadeiroCusto = 80;
        public long verdadeiroRecorde = -1L;
        /** Momento em que o pacote chegou. */
        public long chegouMs;

        public RotaVista rota(String id) {
            // Linear search that returns the first route whose id equals the argument. A null or
            // unknown id gives null.
            for (RotaVista r : rotas) if (r.id.equals(id)) return r;
            return null;
        }

        /** Lê o mapa de forma genérica, sem enumerar rotas nem nós. */
        public static Mapa de(JsonObject o, long chegouMs) {
            // Every reader tolerates a null o, so Mapa.de(null, t) returns a defaulted map stamped
            // with t.
            Mapa m = new Mapa();
            m.chegouMs = chegouMs;
            m.semana = texto(o, "semana", "");
            m.zeraEmMs = longo(o, "zeraEmMs", 0L);
            m.divergencia = texto(o, "divergencia", "");
            m.errante = texto(o, "errante", "");
            m.rotaDupla = texto(o, "rotaDupla", "");
            m.fluxo = longo(o, "fluxo", -1L);
            m.fluxoMax = inteiro(o, "fluxoMax", 240);
            m.vestigios = longo(o, "vestigios", -1L);
            // The lab level fields come from a nested object. When it is absent, objeto supplies
            // an empty one, giving level 1, xp 0 and next 0.
            JsonObject lab = objeto(o, "lab");
            m.labNivel = inteiro(lab, "nivel", 1);
            m.labXp = inteiro(lab, "xp", 0);
            m.labProx = inteiro(lab, "prox", 0);
            // Routes are appended in array order, and each is built completely before being added.
            // Array entries that are not objects are skipped, not turned into empty routes.
            for (JsonElement reEl : array(o, "rotas")) {
                if (!reEl.isJsonObject()) continue;
                JsonObject ro = reEl.getAsJsonObject();
                RotaVista rv = new RotaVista();
                rv.id = texto(ro, "id", "");
                rv.liberada = booleano(ro, "liberada", false);
                rv.custo = inteiro(ro, "custo", 0);
                rv.finais = inteiro(ro, "finais", 0);
                rv.recorde = longo(ro, "recorde", -1L);
                rv.atalho = booleano(ro, "atalho", false);
                rv.emBreve = booleano(ro, "emBreve", false);
                // The requirement also lives in a nested object. Without it, requisitoRift is 0
                // and requisitoFinal is empty.
                JsonObject req = objeto(ro, "requisito");
                rv.requisitoRift = inteiro(req, "rift", 0);
                rv.requisitoFinal = texto(req, "final", "");
                // Nodes keep the server's order. A node missing every flag becomes an unbeaten,
                // non-wandering, non-final node with whatever id it has.
                for (JsonElement nEl : array(ro, "realidades")) {
                    if (!nEl.isJsonObject()) continue;
                    JsonObject n = nEl.getAsJsonObject();
                    rv.realidades.add(new RealidadeNo(texto(n, "id", ""), booleano(n, "vencida", false), booleano(n, "errante", false), booleano(n, "final", false)));
                }
                m.rotas.add(rv);
            }
            // The true-route block is read the same way. A missing "verdadeiro" leaves it locked,
            // with cost 80, record -1 and an empty list of what is missing.
            JsonObject ver = objeto(o, "verdadeiro");
            m.verdadeiroLiberado = booleano(ver, "liberado", false);
            m.verdadeiroEmBreve = booleano(ver, "emBreve", false);
            m.verdadeiroFaltam.addAll(textos(ver, "faltam"));
            m.verdadeiroCusto = inteiro(ver, "custo", 80);
            m.verdadeiroRecorde = longo(ver, "recorde", -1L);
            m.maratonaCusto = inteiro(o, "maratonaCusto", 200);
            m.prestigioSemanaDisponivel = booleano(o, "prestigioSemanaDisponivel", false);
            m.fechado = texto(o, "fechado", "");
            m.recargaAte = longo(o, "recargaAte", 0L);
            m.subida = texto(o, "subida", "");
            m.abrir = booleano(o, "abrir", false);
            return m;
        }

        // Dados de exemplo para pré-visualizar a tela.
        public static Mapa exemplo() {
            // The sample goes through json and de like live data, with an arrival time of 0.
            return de(json("{\"semana\":\"2026-W49\",\"zeraEmMs\":299000000,\"divergencia\":\"peso_dobrado\",\"errante\":\"errante_bojack\",\"rotaDupla\":\"poder\",\"fluxo\":186,\"fluxoMax\":240,\"vestigios\":1240,\"lab\":{\"nivel\":4,\"xp\":1120,\"prox\":1400},\"rotas\":[{\"id\":\"maquina\",\"liberada\":true,\"custo\":30,\"finais\":2,\"recorde\":1280400,\"atalho\":false,\"realidades\":[{\"id\":\"red_ribbon\",\"vencida\":true},{\"id\":\"big_gete\",\"vencida\":true},{\"id\":\"errante_bojack\",\"vencida\":false,\"errante\":true},{\"id\":\"colmeia_cell\",\"vencida\":true},{\"id\":\"final_maquina\",\"vencida\":true,\"final\":true}]},{\"id\":\"magia\",\"liberada\":true,\"custo\":40,\"finais\":0,\"recorde\":-1,\"realidades\":[{\"id\":\"rei_piccolo\",\"vencida\":true},{\"id\":\"zona_mortal\",\"vencida\":false},{\"id\":\"hirudegarn\",\"vencida\":false},{\"id\":\"babidi\",\"vencida\":false},{\"id\":\"final_magia\",\"vencida\":false,\"final\":true}]},{\"id\":\"poder\",\"liberada\":false,\"custo\":50,\"finais\":0,\"recorde\":-1,\"realidades\":[{\"id\":\"planeta_vegeta\"},{\"id\":\"imperio_freeza\"},{\"id\":\"broly\"},{\"id\":\"dragoes_malignos\"},{\"id\":\"final_poder\",\"final\":true}]}],\"verdadeiro\":{\"liberado\":false,\"faltam\":[\"magia\",\"poder\"],\"custo\":80,\"recorde\":-1},\"maratonaCusto\":200,\"prestigioSemanaDisponivel\":true,\"fechado\":\"\",\"recargaAte\":0,\"subida\":\"\"}"), 0L);
        }
    }

    /** Item da Oficina do Nexo, já com preço, teto e motivo de bloqueio vindos do servidor. */
    public static final class ItemOficina {
        public String id = "", aba = "", sistema = "", erro = "", tipo = "", ref = "";
        public int preco, teto, comprados;
        public boolean disponivel;
        public boolean pisoLendaria;
        // Campos usados só pelos itens visuais.
        public boolean comprado, vitrine;
        /** Período do teto de compras; sem valor, vale "semana" quando há teto. */
        public String periodo = "";
        public boolean travado;
        /** Argumentos da chave de erro. */
        public List<String> erroArgs = new ArrayList<>();
        /** Níveis da curva do item; vazio quando o item não tem curva. */
        public final List<ItemOficina> niveis = new ArrayList<>();
        /** Posição deste item na curva. */
        public int nivel;
        /** Quantidade entregue por compra. */
        public long qtd = 1L;
        /** O que a compra entrega. */
        public String entrega = "";

        static ItemOficina ler(JsonObject o) {
            ItemOficina it = new ItemOficina();
            // When the server gives no tab, the tab defaults to "progressao". Visual items built
            // in Oficina.de instead get "visual" set directly.
            it.id = texto(o, "id", ""); it.aba = texto(o, "aba", "progressao"); it.sistema = texto(o, "sistema", "");
            it.preco = inteiro(o, "preco", 0); it.teto = inteiro(o, "teto", 0); it.comprados = inteiro(o, "comprados", 0);
            it.disponivel = booleano(o, "disponivel", false); it.erro = texto(o, "erro", "");
            it.pisoLendaria = booleano(o, "pisoLendaria", false);
            // This read must come after teto, because its default depends on it. With teto 3 and
            // no periodo it becomes "semana"; with teto 0 it becomes empty. An explicit empty
            // string from the server is kept as is.
            it.periodo = texto(o, "periodo", it.teto > 0 ? "semana" : "");
            it.qtd = longo(o, "qtd", 1L); it.entrega = texto(o, "entrega", "");
            it.travado = booleano(o, "travado", false);
            it.erroArgs.addAll(textos(o, "erroArgs"));
            // The level position is read from the short key "n", and defaults to 0 for items
            // outside a curve.
            it.nivel = inteiro(o, "n", 0);
            // Each level is parsed by this same method recursively. A level can therefore carry
            // its own niveis, and recursion goes as deep as the JSON nests.
            for (JsonElement nEl : array(o, "niveis"))
                if (nEl.isJsonObject()) it.niveis.add(ler(nEl.getAsJsonObject()));
            return it;
        }
    }

    /** Estado completo da Oficina do Nexo, progressão e visual juntos num pacote só. */
    public static final class Oficina {
        public String semana = "";
        public long vestigios = -1L;
        public long chegouMs;
        public final List<ItemOficina> itens = new ArrayList<>();
        public final List<ItemOficina> visual = new ArrayList<>();
        public final List<String> vitrine = new ArrayList<>();
        public final Melhoria melhoria = new Melhoria();

        public static Oficina de(JsonObject o, long chegouMs) {
            Oficina r = new Oficina();
            r.chegouMs = chegouMs;
            r.semana = texto(o, "semana", "");
            r.vestigios = longo(o, "vestigios", -1L);
            // Progression items go through ItemOficina.ler. Non-object entries are skipped.
            for (JsonElement e : array(o, "itens"))
                if (e.isJsonObject()) r.itens.add(ItemOficina.ler(e.getAsJsonObject()));
            // Visual entries are built by hand and read only id, price, type, ref, the comprado
            // and vitrine flags, availability and error. teto, periodo, qtd, sistema and the level
            // fields keep their field defaults, for example qtd 1 and periodo empty.
            for (JsonElement e : array(o, "visual")) {
                if (!e.isJsonObject()) continue;
                JsonObject v = e.getAsJsonObject();
                ItemOficina it = new ItemOficina();
                it.id = texto(v, "id", ""); it.aba = "visual"; it.preco = inteiro(v, "preco", 0);
                it.tipo = texto(v, "tipo", ""); it.ref = texto(v, "ref", "");
                it.comprado = booleano(v, "comprado", false); it.vitrine = booleano(v, "vitrine", false);
                it.disponivel = booleano(v, "disponivel", false); it.erro = texto(v, "erro", "");
                r.visual.add(it);
            }
            // The showcase arrives as a separate list of item ids, independent of each item's own
            // vitrine flag.
            r.vitrine.addAll(textos(o, "vitrine"));
            // The Melhoria instance is final and new with each Oficina, so it is filled exactly
            // once here.
            r.melhoria.ler(objeto(o, "melhoria"));
            return r;
        }

        // Dados de exemplo para pré-visualizar a tela.
        public static Oficina exemplo() {
            return de(json("{\"semana\":\"2026-W49\",\"vestigios\":1240,\"itens\":[{\"id\":\"prestigio\",\"aba\":\"progressao\",\"sistema\":\"prestigio\",\"preco\":2400,\"teto\":3,\"periodo\":\"semana\",\"comprados\":1,\"disponivel\":false,\"erro\":\"realidades.erro.vestigios\"},{\"id\":\"zeni\",\"aba\":\"progressao\",\"sistema\":\"zeni\",\"preco\":100,\"teto\":0,\"periodo\":\"\",\"comprados\":0,\"qtd\":11000000,\"entrega\":\"zeni\",\"disponivel\":true,\"erro\":\"\",\"niveis\":[{\"id\":\"zeni_n1\",\"aba\":\"progressao\",\"sistema\":\"zeni\",\"preco\":80,\"teto\":0,\"periodo\":\"\",\"comprados\":3,\"qtd\":1500000,\"entrega\":\"zeni\",\"disponivel\":true,\"erro\":\"\",\"n\":1},{\"id\":\"zeni_n2\",\"aba\":\"progressao\",\"sistema\":\"zeni\",\"preco\":90,\"teto\":0,\"periodo\":\"\",\"comprados\":0,\"qtd\":4000000,\"entrega\":\"zeni\",\"disponivel\":true,\"erro\":\"\",\"n\":2},{\"id\":\"zeni_n3\",\"aba\":\"progressao\",\"sistema\":\"zeni\",\"preco\":100,\"teto\":0,\"periodo\":\"\",\"comprados\":0,\"qtd\":11000000,\"entrega\":\"zeni\",\"disponivel\":true,\"erro\":\"\",\"n\":3},{\"id\":\"zeni_n4\",\"aba\":\"progressao\",\"sistema\":\"zeni\",\"preco\":120,\"teto\":0,\"periodo\":\"\",\"comprados\":0,\"qtd\":25000000,\"entrega\":\"zeni\",\"disponivel\":false,\"erro\":\"realidades.oficina.req.final\",\"travado\":true,\"erroArgs\":[\"realidades.rota.magia\"],\"n\":4},{\"id\":\"zeni_n5\",\"aba\":\"progressao\",\"sistema\":\"zeni\",\"preco\":140,\"teto\":0,\"periodo\":\"\",\"comprados\":0,\"qtd\":45000000,\"entrega\":\"zeni\",\"disponivel\":false,\"erro\":\"realidades.oficina.req.final\",\"travado\":true,\"erroArgs\":[\"realidades.rota.poder\"],\"n\":5}]},{\"id\":\"frag_artefato\",\"aba\":\"progressao\",\"sistema\":\"artefatos\",\"preco\":120,\"teto\":0,\"periodo\":\"\",\"comprados\":8,\"disponivel\":true,\"erro\":\"\"},{\"id\":\"estabilizador\",\"aba\":\"progressao\",\"sistema\":\"artefatos\",\"preco\":300,\"teto\":0,\"periodo\":\"\",\"comprados\":0,\"disponivel\":true,\"erro\":\"\"},{\"id\":\"essencias\",\"aba\":\"progressao\",\"sistema\":\"essencias\",\"preco\":180,\"teto\":0,\"periodo\":\"\",\"comprados\":5,\"disponivel\":true,\"erro\":\"\"},{\"id\":\"frag_alma\",\"aba\":\"progressao\",\"sistema\":\"almas\",\"preco\":150,\"teto\":0,\"periodo\":\"\",\"comprados\":1,\"disponivel\":true,\"erro\":\"\"},{\"id\":\"chave_convergencia\",\"aba\":\"progressao\",\"sistema\":\"armas\",\"preco\":250,\"teto\":0,\"periodo\":\"\",\"comprados\":0,\"disponivel\":true,\"erro\":\"\"},{\"id\":\"ponteiro_garantia\",\"aba\":\"progressao\",\"sistema\":\"armas\",\"preco\":400,\"teto\":0,\"periodo\":\"\",\"comprados\":0,\"disponivel\":true,\"erro\":\"\"},{\"id\":\"caixa_divergente\",\"aba\":\"conjunto\",\"sistema\":\"artefatos\",\"preco\":250,\"teto\":0,\"comprados\":0,\"disponivel\":true,\"erro\":\"\",\"pisoLendaria\":true}],\"visual\":[{\"id\":\"vis_jaqueta_campo\",\"preco\":900,\"tipo\":\"cosmetico\",\"ref\":\"champions:realidades_jaqueta_campo\",\"comprado\":false,\"vitrine\":false,\"disponivel\":true,\"erro\":\"\"},{\"id\":\"vis_titulo_viajante\",\"preco\":300,\"tipo\":\"titulo\",\"ref\":\"realidades_titulo_viajante_nexo\",\"comprado\":true,\"vitrine\":false,\"disponivel\":false,\"erro\":\"realidades.erro.oficina_ja_tem\"},{\"id\":\"vis_visor\",\"preco\":600,\"tipo\":\"cosmetico\",\"ref\":\"champions:realidades_visor\",\"comprado\":false,\"vitrine\":true,\"disponivel\":true,\"erro\":\"\"},{\"id\":\"vis_rastro_cacos\",\"preco\":900,\"tipo\":\"cosmetico\",\"ref\":\"champions:realidades_rastro_cacos\",\"comprado\":false,\"vitrine\":true,\"disponivel\":true,\"erro\":\"\"},{\"id\":\"vis_anel_nexo\",\"preco\":1200,\"tipo\":\"cosmetico\",\"ref\":\"champions:realidades_anel_nexo\",\"comprado\":false,\"vitrine\":false,\"disponivel\":false,\"erro\":\"realidades.erro.oficina_vitrine\"}],\"vitrine\":[\"vis_visor\",\"vis_rastro_cacos\"],\"melhoria\":{\"mk2\":200,\"mk3\":400,\"mk\":{\"luva_gravidade\":3,\"isca_holografica\":2,\"radar_nexo\":1,\"botas_propulsoras\":1,\"lanterna_aura\":1,\"leitor_rota\":2,\"motor_maquina\":1,\"torreta_capsula\":1,\"coletor_ki\":1,\"gancho_retorno\":1,\"fixador_molecular\":1,\"campo_estase\":1,\"sinalizador_bulma\":1,\"amortecedor_inercial\":1}}}"), 0L);
        }
    }

    /** Custos de Mk2 e Mk3 e o nível Mk de cada protótipo; sem registro, vale Mk1. */
    public static final class Melhoria {
        public int mk2 = 200, mk3 = 400;
        /**
         * LinkedHashMap keeps the server's key order when the screen iterates the prototypes.
         */
        public final Map<String, Integer> mk = new LinkedHashMap<>();

        void ler(JsonObject o) {
            mk2 = inteiro(o, "mk2", 200);
            mk3 = inteiro(o, "mk3", 400);
            // Entries are added without clearing the map first. Each factory calls ler once on a
            // freshly created instance.
            for (Map.Entry<String, JsonElement> e : objeto(o, "mk").entrySet()) {
                // A value that cannot be read as an int is skipped, leaving that prototype
                // unlisted, and mkDe then reports it as Mk1.
                try { mk.put(e.getKey(), e.getValue().getAsInt()); }
                catch (RuntimeException ignored) {}
            }
        }

        /**
         * Any key missing from the map, null included, reports level 1.
         */
        public int mkDe(String chave) { return mk.getOrDefault(chave, 1); }
    }

    /** Tudo que a Sala Paralela precisa para jogar, vindo do servidor. */
    public static final class Lab {
        /**
         * These defaults match the fallbacks in Lab.de. A Lab built directly starts at level 1
         * with 2 lives.
         */
        public int nivel = 1, xp, prox, vidas = 2;
        public final List<Integer> niveis = new ArrayList<>();
        public int xpSala = 5, xpRealidade = 20, xpFinal = 60, xpVerdadeiro = 150;
        public final Melhoria melhoria = new Melhoria();
        public long chegouMs;

        // Modo da cena: "completa", "curta" ou "desligada"; vazio quando não informado.
        public String cena = "";

        public int cenaIndice() {
            // Maps the text mode to an index: "completa" gives 0, "curta" 1 and "desligada" 2. An
            // empty or unrecognised value gives -1, so callers must handle -1.
            return "completa".equals(cena) ? 0 : "curta".equals(cena) ? 1 : "desligada".equals(cena) ? 2 : -1;
        }

        /** XP cumulativo necessário para um nível, lido da tabela do servidor. */
        public int xpDoNivel(int lv) {
            // Levels are 1-based over the table. With the default curve, lv 4 returns 900, while
            // lv 0 or lv 11 return 0 instead of throwing.
            if (lv < 1 || lv > niveis.size()) return 0;
            return niveis.get(lv - 1);
        }

        public static Lab de(JsonObject o, long chegouMs) {
            Lab r = new Lab();
            r.chegouMs = chegouMs;
            r.nivel = inteiro(o, "nivel", 1); r.xp = inteiro(o, "xp", 0); r.prox = inteiro(o, "prox", 0); r.vidas = inteiro(o, "vidas", 2);
            // Unreadable entries are skipped one by one. If every entry fails, the table ends up
            // empty and falls back to the default ten-level curve below.
            for (JsonElement l : array(o, "niveis")) try { r.niveis.add(l.getAsInt()); } catch (RuntimeException ignored) {}
            // Sem tabela, usa a curva padrão.
            if (r.niveis.isEmpty()) for (int v : new int[]{0, 200, 500, 900, 1400, 2000, 2800, 3800, 5000, 6500}) r.niveis.add(v);
            // Per-victory XP sits in a nested object. Each missing key falls back to its own
            // default: 5, 20, 60 and 150.
            JsonObject pv = objeto(o, "xpPorVitoria");
            r.xpSala = inteiro(pv, "sala", 5); r.xpRealidade = inteiro(pv, "realidade", 20);
            r.xpFinal = inteiro(pv, "final", 60); r.xpVerdadeiro = inteiro(pv, "verdadeiro", 150);
            r.melhoria.ler(objeto(o, "melhoria"));
            // When the key is absent, cena stays empty and cenaIndice returns -1.
            r.cena = texto(o, "cena", "");
            return r;
        }

        // Dados de exemplo para pré-visualizar a tela.
        public static Lab exemplo() {
            // The sample goes through the same parse path, with an arrival time of 0.
            return de(json("{\"nivel\":4,\"xp\":1120,\"prox\":1400,\"niveis\":[0,200,500,900,1400,2000,2800,3800,5000,6500],\"xpPorVitoria\":{\"sala\":5,\"realidade\":20,\"final\":60,\"verdadeiro\":150},\"vidas\":2,\"melhoria\":{\"mk2\":200,\"mk3\":400,\"mk\":{\"luva_gravidade\":3,\"isca_holografica\":2,\"radar_nexo\":1,\"botas_propulsoras\":2,\"lanterna_aura\":1,\"leitor_rota\":1,\"motor_maquina\":2,\"torreta_capsula\":1,\"coletor_ki\":1,\"gancho_retorno\":1,\"fixador_molecular\":1,\"campo_estase\":1,\"sinalizador_bulma\":1,\"amortecedor_inercial\":1}}}"), 0L);
        }
    }

    /** Arquivo do Nexo e a lista de errantes. */
    public static final class Arquivo {
        /**
         * Each list holds string ids in the order the server sent them. Non-string entries are
         * dropped by textos.
         */
        public final List<String> arquivo = new ArrayList<>();
        public final List<String> errantes = new ArrayList<>();
        public final List<String> primeiras = new ArrayList<>();
        public long chegouMs;

        public static Arquivo de(JsonObject o, long chegouMs) {
            Arquivo r = new Arquivo();
            r.chegouMs = chegouMs;
            // Absent keys leave the matching list empty, never null.
            r.arquivo.addAll(textos(o, "arquivo"));
            r.errantes.addAll(textos(o, "errantes"));
            r.primeiras.addAll(textos(o, "primeiras"));
            return r;
        }

        // Dados de exemplo para pré-visualizar a tela.
        public static Arquivo exemplo() {
            return de(json("{\"arquivo\":[\"red_ribbon\",\"big_gete\",\"androides\",\"colmeia_cell\",\"final_maquina\",\"rei_piccolo\",\"errante_bojack\"],\"errantes\":[\"errante_bojack\"],\"primeiras\":[\"red_ribbon\",\"big_gete\",\"androides\",\"colmeia_cell\",\"final_maquina\",\"rei_piccolo\",\"errante_bojack\"]}"), 0L);
        }
    }

    /** Uma recompensa da subida: tipo, referência e quantidade. */
    public record Marco(String tipo, String ref, int qtd) {}

    /** Balanço de uma subida encerrada, como enviado pelo servidor. */
    public static final class Resultado {
        public String subida = "";
        /**
         * nota defaults to 3 here and in deJson. The other int fields default to 0.
         */
        public int rota, resultado, quedas, vestigios, nota = 3, posicaoSemana, subiu;
        public long tempoMs;
        public boolean recordePessoal;
        public final List<Marco> marcos = new ArrayList<>();
        /** Ids dos protótipos; o Mk de cada um fica na mesma posição de {@link #prototiposMk}. */
        public final List<String> prototipos = new ArrayList<>();
        /**
         * Must stay the same length as prototipos and be appended at the same index. Neither de
         * nor deJson fills these two lists.
         */
        public final List<Integer> prototiposMk = new ArrayList<>();
        public String ultimaRealidade = "";
        public long chegouMs;

        /** Monta o resultado; os marcos chegam como array JSON em texto e JSON inválido é ignorado. */
        public static Resultado de(String subida, int rota, int resultado, long tempoMs, boolean recordePessoal, int quedas, int vestigios, int nota, int posicaoSemana, int subiu, String marcosJson, long chegouMs) {
            Resultado r = new Resultado();
            r.chegouMs = chegouMs;
            // A null subida becomes empty text. Every other argument is stored exactly as given.
            r.subida = subida == null ? "" : subida;
            r.rota = rota;
            r.resultado = resultado;
            r.tempoMs = tempoMs;
            r.recordePessoal = recordePessoal;
            r.quedas = quedas;
            r.vestigios = vestigios;
            r.nota = nota;
            r.posicaoSemana = posicaoSemana;
            r.subiu = subiu;
            try {
                // Null or blank text is parsed as an empty array. Malformed text throws into the
                // catch below, leaving marcos empty while every other field is already set.
                JsonElement e = JsonParser.parseString(marcosJson == null || marcosJson.isBlank() ? "[]" : marcosJson);
                // Text that parses to something other than an array adds no marks. Non-object
                // elements are skipped one by one.
                if (e.isJsonArray()) for (JsonElement m : e.getAsJsonArray()) {
                    if (!m.isJsonObject()) continue;
                    JsonObject mo = m.getAsJsonObject();
                    // Missing fields in a mark fall back to empty type and ref and a quantity of
                    // 1.
                    r.marcos.add(new Marco(texto(mo, "tipo", ""), texto(mo, "ref", ""), inteiro(mo, "qtd", 1)));
                }
            } catch (RuntimeException ignored) {
            }
            return r;
        }

        public static Resultado deJson(JsonObject o, long chegouMs) {
            // The presence of the "subida" key decides. Without it the method returns null instead
            // of a defaulted result, so callers must check for null.
            if (o == null || !o.has("subida")) return null;
            // marcos is read with texto, so it must arrive as a JSON string holding array text. de
            // then parses that text again.
            return de(texto(o, "subida", ""), inteiro(o, "rota", 0), inteiro(o, "resultado", 0),
                    longo(o, "tempoMs", 0L), booleano(o, "recordePessoal", false), inteiro(o, "quedas", 0),
                    inteiro(o, "vestigios", 0), inteiro(o, "nota", 3), inteiro(o, "posicaoSemana", 0),
                    inteiro(o, "subiu", 0), texto(o, "marcos", "[]"), chegouMs);
        }

        public static Resultado exemplo() {
            // Sample result built through de, with the marks passed as text. A tempoMs of 1308000
            // is 21 minutes 48 seconds. The prototype lists are then filled in step, keeping the
            // id and its Mk at the same index.
            Resultado r = de("sk3f9a2bq1", 1, 0, 1308000L, true, 1, 75, 1, 7, 12, "[{\"tipo\":\"prestigio\",\"ref\":\"-\",\"qtd\":1},{\"tipo\":\"pu\",\"ref\":\"magia\",\"qtd\":1},{\"tipo\":\"titulo\",\"ref\":\"realidades_titulo_exorcista_majin\",\"qtd\":1},{\"tipo\":\"arquivo\",\"ref\":\"final_magia\",\"qtd\":1},{\"tipo\":\"vestigios_1f\",\"ref\":\"magia\",\"qtd\":200}]", 0L);
            r.prototipos.add("isca_holografica"); r.prototiposMk.add(2);
            r.prototipos.add("motor_maquina"); r.prototiposMk.add(1);
            r.prototipos.add("radar_nexo"); r.prototiposMk.add(1);
            r.ultimaRealidade = "final_magia";
            return r;
        }
    }
}
