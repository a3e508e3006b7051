package com.dragonminez.champions.tutorial;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * O roteiro da jornada (o tutorial guiado): as falas por língua, os objetivos com as falas que os
 * acompanham, as conversas em nós e cartões, a personagem que guia, o ritmo do texto, as teclas
 * citadas, o voo até um mestre e as chaves que ligam cada peça. Vem de um json; o padrão fica no
 * jar em {@value #RECURSO_PADRAO} (sem ele, um roteiro vazio, com tudo ligado e nada a dizer).
 *
 * <pre>
 * {"liga": {"falas": true, "voo": true},
 *  "personagem": {"nome": "guia.nome", "titulo": "", "corpo": "bulma", "cor": "#5BC0FF", "retrato": ""},
 *  "ritmo": {"minimo": 4.5, "maximo": 11, "letrasPorTick": 1.5},
 *  "teclas": {"voar": "key.dragonminez.fly"},
 *  "falas": {"guia.nome": {"pt_br": "Bulma", "en_us": "Bulma"}},
 *  "objetivos": {"id": {"fala": ["..."], "reacao": ["..."], "faixa": "", "faixaTitulo": ""}},
 *  "conversas": {"vitoria": {"curta": "fala", "nos": {"inicio": {"fala": "...", "volta": "",
 *      "cartoes": [{"id": "ok", "tipo": "", "rotulo": "...", "faz": "", "dica": "", "se": ""}]}}}},
 *  "voo": {"habilidade": "fly", "busca": 160, "cor": "#FFD27A", "icone": "", "raio": 4,
 *      "mestres": [{"dimensao": "minecraft:overworld", "x": 0, "y": 64, "z": 0}]}}
 * </pre>
 */
public final class JornadaDados {

    public static final String RECURSO_PADRAO = "/data/dragonminez/jornada/roteiro.json";
    /** A língua de onde vem o texto quando a pedida não tem a fala. */
    public static final String LINGUA_BASE = "pt_br";
    /** As conversas que o servidor pode mandar abrir. */
    public static final Set<String> CONVERSAS = Set.of("boas_vindas", "voo", "saga", "realidades", "ranqueada",
            "vitoria", "vitoria_sem");

    public record Personagem(String nome, String titulo, String corpo, int cor, String retrato) {}

    public record Ritmo(float minimo, float maximo, float letrasPorTick) {}

    public record Objetivo(List<String> fala, List<String> reacao, String faixa, String faixaTitulo) {}

    public record Cartao(String id, String tipo, String rotulo, String faz, String dica, String se) {}

    public record No(String id, String fala, String volta, List<Cartao> cartoes) {}

    public record Conversa(String curta, Map<String, No> nos) {}

    public record Ponto(String dimensao, double x, double y, double z) {}

    public record Voo(String habilidade, double busca, int cor, String icone, double raio, List<Ponto> mestres) {}

    private static volatile JornadaDados padrao;

    /** O texto de onde o roteiro foi lido. */
    public final String fonte;
    public final Map<String, Boolean> liga;
    public final Personagem personagem;
    public final Ritmo ritmo;
    public final Map<String, String> teclas;
    /** Fala → língua → texto. */
    public final Map<String, Map<String, String>> falas;
    public final Map<String, Objetivo> objetivos;
    public final Map<String, Conversa> conversas;
    public final Voo voo;
    private final String sha8;

    private JornadaDados(String fonte, JsonObject raiz) {
        this.fonte = fonte;
        this.sha8 = sha256(fonte).substring(0, 8);
        Map<String, Boolean> liga = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : obj(raiz, "liga").entrySet()) liga.put(e.getKey(), e.getValue().getAsBoolean());
        this.liga = Collections.unmodifiableMap(liga);
        JsonObject p = obj(raiz, "personagem");
        this.personagem = new Personagem(txt(p, "nome"), txt(p, "titulo"), txt(p, "corpo"), cor(p, "cor", 0x5BC0FF), txt(p, "retrato"));
        JsonObject r = obj(raiz, "ritmo");
        this.ritmo = new Ritmo((float) num(r, "minimo", 4.5), (float) num(r, "maximo", 11.0), (float) num(r, "letrasPorTick", 1.5));
        Map<String, String> teclas = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : obj(raiz, "teclas").entrySet()) teclas.put(e.getKey(), e.getValue().getAsString());
        this.teclas = Collections.unmodifiableMap(teclas);
        Map<String, Map<String, String>> falas = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : obj(raiz, "falas").entrySet()) {
            Map<String, String> porLingua = new LinkedHashMap<>();
            if (e.getValue().isJsonPrimitive()) {
                porLingua.put(LINGUA_BASE, e.getValue().getAsString());
            } else {
                for (Map.Entry<String, JsonElement> l : e.getValue().getAsJsonObject().entrySet()) {
                    porLingua.put(l.getKey().toLowerCase(Locale.ROOT), l.getValue().getAsString());
                }
            }
            falas.put(e.getKey(), Collections.unmodifiableMap(porLingua));
        }
        this.falas = Collections.unmodifiableMap(falas);
        Map<String, Objetivo> objetivos = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : obj(raiz, "objetivos").entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            objetivos.put(e.getKey(), new Objetivo(lista(o, "fala"), lista(o, "reacao"), txt(o, "faixa"), txt(o, "faixaTitulo")));
        }
        this.objetivos = Collections.unmodifiableMap(objetivos);
        Map<String, Conversa> conversas = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : obj(raiz, "conversas").entrySet()) {
            JsonObject c = e.getValue().getAsJsonObject();
            Map<String, No> nos = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> n : obj(c, "nos").entrySet()) {
                JsonObject no = n.getValue().getAsJsonObject();
                List<Cartao> cartoes = new ArrayList<>();
                if (no.has("cartoes")) {
                    for (JsonElement ce : no.getAsJsonArray("cartoes")) {
                        JsonObject k = ce.getAsJsonObject();
                        cartoes.add(new Cartao(txt(k, "id"), txt(k, "tipo"), txt(k, "rotulo"), txt(k, "faz"), txt(k, "dica"), txt(k, "se")));
                    }
                }
                nos.put(n.getKey(), new No(n.getKey(), txt(no, "fala"), txt(no, "volta"), List.copyOf(cartoes)));
            }
            conversas.put(e.getKey(), new Conversa(txt(c, "curta"), Collections.unmodifiableMap(nos)));
        }
        this.conversas = Collections.unmodifiableMap(conversas);
        JsonObject v = obj(raiz, "voo");
        List<Ponto> mestres = new ArrayList<>();
        if (v.has("mestres")) {
            for (JsonElement pe : v.getAsJsonArray("mestres")) {
                JsonObject m = pe.getAsJsonObject();
                mestres.add(new Ponto(txt(m, "dimensao"), num(m, "x", 0), num(m, "y", 0), num(m, "z", 0)));
            }
        }
        this.voo = new Voo(v.has("habilidade") ? txt(v, "habilidade") : "fly", num(v, "busca", 160.0), cor(v, "cor", 0xFFD27A),
                txt(v, "icone"), num(v, "raio", 4.0), List.copyOf(mestres));
    }

    /** Lê um roteiro; lança quando o texto não é um objeto json. */
    public static JornadaDados ler(String texto) {
        JsonElement raiz = JsonParser.parseString(texto == null ? "" : texto);
        if (!raiz.isJsonObject()) throw new IllegalArgumentException("o roteiro não é um objeto json");
        return new JornadaDados(texto, raiz.getAsJsonObject());
    }

    /** O texto do roteiro padrão do jar ("{}" se o recurso falta). */
    public static String padraoTexto() {
        try (InputStream in = JornadaDados.class.getResourceAsStream(RECURSO_PADRAO)) {
            return in == null ? "{}" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "{}";
        }
    }

    public static JornadaDados padrao() {
        JornadaDados p = padrao;
        if (p == null) {
            synchronized (JornadaDados.class) {
                p = padrao;
                if (p == null) padrao = p = ler(padraoTexto());
            }
        }
        return p;
    }

    /** Corta o texto em pedaços de até `tamanho` caracteres, para viajar pela rede. */
    public static List<String> partir(String texto, int tamanho) {
        List<String> pecas = new ArrayList<>();
        int passo = Math.max(1, tamanho);
        for (int i = 0; i < texto.length(); i += passo) pecas.add(texto.substring(i, Math.min(texto.length(), i + passo)));
        if (pecas.isEmpty()) pecas.add("");
        return pecas;
    }

    public static String juntar(List<String> pecas) {
        return String.join("", pecas);
    }

    /** A língua do texto: a escolhida; sem escolha, a do jogo (guia); sem nenhuma, a base. */
    public static String linguaDaGuia(String selecionada, String guia) {
        if (selecionada != null && !selecionada.isBlank()) return selecionada.trim().toLowerCase(Locale.ROOT);
        if (guia != null && !guia.isBlank()) return guia.trim().toLowerCase(Locale.ROOT);
        return LINGUA_BASE;
    }

    public String sha8() {
        return sha8;
    }

    /** Uma peça ligada; peça sem chave conta como ligada. */
    public boolean ligada(String peca) {
        return liga.getOrDefault(peca, Boolean.TRUE);
    }

    public Objetivo objetivo(String id) {
        return id == null ? null : objetivos.get(id);
    }

    /**
     * O texto da fala na língua (ou na base), com {0}, {1}, ... trocados pelos argumentos. Uma
     * chave que não é fala volta como está.
     */
    public String texto(String id, String lingua, Object[] args) {
        if (id == null) return "";
        Map<String, String> porLingua = falas.get(id);
        String t = porLingua == null ? id
                : porLingua.getOrDefault(lingua == null ? LINGUA_BASE : lingua.toLowerCase(Locale.ROOT),
                porLingua.getOrDefault(LINGUA_BASE, porLingua.isEmpty() ? id : porLingua.values().iterator().next()));
        if (args != null) {
            for (int i = 0; i < args.length; i++) t = t.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return t;
    }

    /** Os problemas do roteiro: falas, nós e conversas citadas que não existem. Vazia = ok. */
    public List<String> validar() {
        List<String> erros = new ArrayList<>();
        for (Map.Entry<String, Objetivo> e : objetivos.entrySet()) {
            for (String f : e.getValue().fala()) if (!falas.containsKey(f)) erros.add("objetivo " + e.getKey() + ": fala '" + f + "' não existe");
            for (String f : e.getValue().reacao()) if (!falas.containsKey(f)) erros.add("objetivo " + e.getKey() + ": reação '" + f + "' não existe");
        }
        for (Map.Entry<String, Conversa> e : conversas.entrySet()) {
            Conversa c = e.getValue();
            if (!c.nos().containsKey("inicio")) erros.add("conversa " + e.getKey() + ": sem nó 'inicio'");
            if (!c.curta().isEmpty() && !falas.containsKey(c.curta())) erros.add("conversa " + e.getKey() + ": fala curta '" + c.curta() + "' não existe");
            for (No no : c.nos().values()) {
                if (!no.volta().isEmpty() && !c.nos().containsKey(no.volta())) erros.add("conversa " + e.getKey() + "/" + no.id() + ": volta '" + no.volta() + "' não existe");
            }
        }
        return erros;
    }

    private static JsonObject obj(JsonObject o, String chave) {
        return o != null && o.has(chave) && o.get(chave).isJsonObject() ? o.getAsJsonObject(chave) : new JsonObject();
    }

    private static String txt(JsonObject o, String chave) {
        return o != null && o.has(chave) && o.get(chave).isJsonPrimitive() ? o.get(chave).getAsString() : "";
    }

    private static double num(JsonObject o, String chave, double padrao) {
        return o != null && o.has(chave) && o.get(chave).isJsonPrimitive() ? o.get(chave).getAsDouble() : padrao;
    }

    private static int cor(JsonObject o, String chave, int padrao) {
        String t = txt(o, chave).trim();
        if (t.isEmpty()) return padrao;
        if (t.startsWith("#")) t = t.substring(1);
        try {
            return (int) (Long.parseLong(t, 16) & 0xFFFFFF);
        } catch (NumberFormatException e) {
            return padrao;
        }
    }

    private static List<String> lista(JsonObject o, String chave) {
        List<String> r = new ArrayList<>();
        if (o.has(chave) && o.get(chave).isJsonArray()) {
            JsonArray a = o.getAsJsonArray(chave);
            for (JsonElement e : a) r.add(e.getAsString());
        } else if (o.has(chave) && o.get(chave).isJsonPrimitive()) {
            r.add(o.get(chave).getAsString());
        }
        return List.copyOf(r);
    }

    private static String sha256(String texto) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(texto.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
