package com.dragonminez.champions.lutadivina;

import com.dragonminez.champions.armas.logica.Tabela;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Os dados da Luta Divina, lidos uma vez do classpath em {@link #RAIZ}: as formas divinas e o
 * mapeamento das formas do DMZ para elas, os estilos de arma que entram nas armas, os efeitos, os
 * metadados dos clipes (pontos dos membros) e as durações dos clipes. Imutável; uma troca de dados
 * é uma instância nova (os leitores comparam por identidade).
 */
public final class LutaDivinaDados {

    /** Raiz no classpath. */
    public static final String RAIZ = "data/dragonminez/luta_divina/";

    /** Uma forma divina: a linha de {@code formas.json}. */
    public static final class Forma {
        /** Id da forma, ex. {@code divino_saiyan}. */
        public final String id;
        /** Raça divina (chave da config), ex. {@code saiyan}. */
        public final String racaDivina;
        /** Nomes das variantes; paralela a {@link #estilos}. */
        public final List<String> variantes;
        /** Estilo de arma de cada variante. */
        public final List<String> estilos;
        /** O bloco {@code troca} (clipes trocados), ou {@code null}. */
        public final JsonObject troca;
        /** O objeto inteiro da forma no JSON. */
        public final JsonObject bruto;
        /** Formas do DMZ que viram esta: cada uma com raca, grupo e formas (ausente = qualquer). */
        final List<JsonObject> dmz;

        Forma(JsonObject o) {
            this.bruto = o;
            this.id = texto(o, "id", "");
            this.racaDivina = texto(o, "racaDivina", "");
            this.variantes = Collections.unmodifiableList(textos(o.get("variantes")));
            this.estilos = Collections.unmodifiableList(textos(o.get("estilos")));
            this.troca = objeto(o.get("troca"));
            List<JsonObject> m = new ArrayList<>();
            JsonElement d = o.get("dmz");
            if (d != null && d.isJsonObject()) m.add(d.getAsJsonObject());
            else if (d != null && d.isJsonArray()) {
                for (JsonElement e : d.getAsJsonArray()) if (e.isJsonObject()) m.add(e.getAsJsonObject());
            }
            this.dmz = Collections.unmodifiableList(m);
        }

        /** Forma numerada: {@code "numerado"} no JSON, ou todas as variantes são números. */
        public boolean numerado() {
            JsonElement n = bruto.get("numerado");
            if (n != null && n.isJsonPrimitive()) return n.getAsBoolean();
            if (variantes.isEmpty()) return false;
            for (String v : variantes) {
                try {
                    Integer.parseInt(v);
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Família da variante: a do mapa {@code "familias"} da forma, senão o nome até o primeiro
         * {@code '+'}; "" sem variante.
         */
        public String familia(String variante) {
            if (variante == null || variante.isEmpty()) return "";
            JsonObject f = objeto(bruto.get("familias"));
            if (f != null && f.has(variante) && f.get(variante).isJsonPrimitive()) {
                return f.get(variante).getAsString();
            }
            int mais = variante.indexOf('+');
            return mais > 0 ? variante.substring(0, mais) : variante;
        }

        /**
         * O estilo do estado: a variante {@code extra}, senão (numerada) a variante do número do
         * estado, senão a variante "base" ou a primeira. {@code null} sem estilos.
         */
        public String estiloDoEstado(int estado, String extra) {
            if (estilos.isEmpty()) return null;
            if (extra != null) {
                for (int i = 0; i < variantes.size() && i < estilos.size(); i++) {
                    if (variantes.get(i).equalsIgnoreCase(extra)) return estilos.get(i);
                }
            }
            if (numerado()) {
                String n = Integer.toString(estado);
                for (int i = 0; i < variantes.size() && i < estilos.size(); i++) {
                    if (variantes.get(i).equals(n)) return estilos.get(i);
                }
            }
            int base = variantes.indexOf("base");
            return estilos.get(base >= 0 && base < estilos.size() ? base : 0);
        }

        /** Se a forma do DMZ (raça, grupo, forma) vira esta. */
        boolean mapeia(String raca, String grupo, String forma) {
            for (JsonObject m : dmz) {
                if (!casa(m.get("raca"), raca)) continue;
                if (!casa(m.get("grupo"), grupo)) continue;
                if (!casa(m.get("formas"), forma) || !casa(m.get("forma"), forma)) continue;
                return true;
            }
            return false;
        }

        /** Ausente casa tudo; texto ou lista de textos casa ignorando caixa. */
        private static boolean casa(JsonElement regra, String valor) {
            if (regra == null || regra.isJsonNull()) return true;
            if (valor == null) return false;
            for (String s : textos(regra)) if (s.equalsIgnoreCase(valor)) return true;
            return false;
        }

        @Override public String toString() { return "Forma[" + id + "]"; }
    }

    /** As formas, na ordem do arquivo. */
    public final List<Forma> formas;
    /** Estilos de arma divinos, fundidos em {@code estilos} das armas. */
    public final JsonObject estilosArmas;
    /** Tabelas extras para as armas. */
    public final Map<String, Tabela> tabelas;
    /** Clipes do arquivo de animações, na ordem do arquivo. */
    public final List<String> clipes;
    /** Clipe → duração em ms. */
    public final Map<String, Double> duracoes;
    /** Os estilos (modos) divinos: {@code tickMs} e {@code estilos}. */
    public final JsonObject estilos;
    /** Os efeitos: {@code tipos} e {@code paletas}. */
    public final JsonObject efeitos;
    /** Metadados: {@code pontos} (nomes dos membros) e {@code clipes}. */
    public final JsonObject metadados;
    /** SHA-256 dos arquivos lidos; entra no hash dos dados das armas. */
    public final byte[] assinatura;

    /** Nome do ponto → índice em {@code metadados.pontos}. */
    private final Map<String, Integer> indicePontos;
    /** Estilo de arma → forma / variante. */
    private final Map<String, Forma> formaDoEstilo;
    private final Map<String, String> varianteDoEstilo;
    /** Clipe → trilhas por índice de ponto: cada uma {t, x, y, z} por quadro. */
    private final Map<String, double[][][]> trilhas;

    private static volatile LutaDivinaDados ATUAL;

    /** Os dados atuais; lidos do classpath na primeira chamada. Nunca {@code null}. */
    public static LutaDivinaDados atual() {
        LutaDivinaDados a = ATUAL;
        if (a == null) {
            synchronized (LutaDivinaDados.class) {
                if (ATUAL == null) {
                    ATUAL = carregarDoClasspath();
                    LutaDivinaAviso.boot(ATUAL);
                }
                a = ATUAL;
            }
        }
        return a;
    }

    /** Troca os dados atuais. */
    public static void definir(LutaDivinaDados d) { ATUAL = d; }

    /** Lê {@link #RAIZ}; cada arquivo que falta conta como vazio. */
    public static LutaDivinaDados carregarDoClasspath() {
        ClassLoader cl = LutaDivinaDados.class.getClassLoader();
        byte[][] soma = com.dragonminez.champions.lutadivina.patamar2.LutaDivinaII.mesclar(cl,
                ler(cl, "estilos.json"), ler(cl, "armas.json"), ler(cl, "efeitos.json"), ler(cl, "metadados.json"));
        return new LutaDivinaDados(
                ler(cl, "formas.json"), soma[0], soma[1],
                soma[2], soma[3], ler(cl, "animacoes.json"));
    }

    /**
     * Constrói a partir dos bytes de cada arquivo ({@code null} = vazio): formas, estilos,
     * armas (estilosArmas + tabelas), efeitos, metadados e animações (formato GeckoLib).
     */
    public LutaDivinaDados(byte[] formas, byte[] estilos, byte[] armas, byte[] efeitos,
                           byte[] metadados, byte[] animacoes) {
        JsonObject fo = json(formas), ar = json(armas), an = json(animacoes);
        this.estilos = json(estilos);
        this.efeitos = json(efeitos);
        this.metadados = json(metadados);
        this.assinatura = sha256(formas, estilos, armas, efeitos, metadados, animacoes);

        List<Forma> fs = new ArrayList<>();
        JsonElement lista = fo.get("formas");
        if (lista != null && lista.isJsonArray()) {
            for (JsonElement e : lista.getAsJsonArray()) if (e.isJsonObject()) fs.add(new Forma(e.getAsJsonObject()));
        }
        this.formas = Collections.unmodifiableList(fs);
        Map<String, Forma> fe = new LinkedHashMap<>();
        Map<String, String> ve = new LinkedHashMap<>();
        for (Forma f : fs) {
            for (int i = 0; i < f.estilos.size(); i++) {
                // The first form naming a style owns it.
                if (fe.putIfAbsent(f.estilos.get(i), f) == null) {
                    ve.put(f.estilos.get(i), i < f.variantes.size() ? f.variantes.get(i) : null);
                }
            }
        }
        this.formaDoEstilo = fe;
        this.varianteDoEstilo = ve;

        JsonObject ea = objeto(ar.get("estilosArmas"));
        this.estilosArmas = ea == null ? new JsonObject() : ea;
        Map<String, Tabela> tb = new LinkedHashMap<>();
        JsonObject to = objeto(ar.get("tabelas"));
        if (to != null) {
            for (Map.Entry<String, JsonElement> e : to.entrySet()) {
                JsonObject t = objeto(e.getValue());
                if (t == null || !t.has("v") || !t.get("v").isJsonArray()) continue;
                JsonArray va = t.getAsJsonArray("v");
                double[] v = new double[va.size()];
                for (int i = 0; i < v.length; i++) v[i] = va.get(i).getAsDouble();
                int n = t.has("n") ? t.get("n").getAsInt() : v.length;
                tb.put(e.getKey(), new Tabela(e.getKey(), n, v));
            }
        }
        this.tabelas = Collections.unmodifiableMap(tb);

        List<String> cs = new ArrayList<>();
        Map<String, Double> du = new LinkedHashMap<>();
        JsonObject anims = objeto(an.get("animations"));
        if (anims != null) {
            for (Map.Entry<String, JsonElement> e : anims.entrySet()) {
                cs.add(e.getKey());
                JsonObject a = objeto(e.getValue());
                if (a != null && a.has("animation_length") && a.get("animation_length").isJsonPrimitive()) {
                    du.put(e.getKey(), a.get("animation_length").getAsDouble() * 1000.0);
                }
            }
        }
        this.clipes = Collections.unmodifiableList(cs);
        this.duracoes = Collections.unmodifiableMap(du);

        Map<String, Integer> ip = new LinkedHashMap<>();
        List<String> pontos = textos(this.metadados.get("pontos"));
        for (int i = 0; i < pontos.size(); i++) ip.putIfAbsent(pontos.get(i), i);
        this.indicePontos = ip;
        Map<String, double[][][]> tr = new LinkedHashMap<>();
        JsonObject mc = objeto(this.metadados.get("clipes"));
        if (mc != null) {
            for (Map.Entry<String, JsonElement> e : mc.entrySet()) {
                JsonObject clipe = objeto(e.getValue());
                JsonObject porPonto = clipe == null ? null : objeto(clipe.get("pontos"));
                if (porPonto == null) continue;
                double[][][] porIndice = new double[pontos.size()][][];
                for (Map.Entry<String, JsonElement> p : porPonto.entrySet()) {
                    Integer idx = ip.get(p.getKey());
                    if (idx == null || !p.getValue().isJsonArray()) continue;
                    List<double[]> quadros = new ArrayList<>();
                    for (JsonElement q : p.getValue().getAsJsonArray()) {
                        if (!q.isJsonArray() || q.getAsJsonArray().size() < 4) continue;
                        JsonArray qa = q.getAsJsonArray();
                        quadros.add(new double[]{qa.get(0).getAsDouble(), qa.get(1).getAsDouble(),
                                qa.get(2).getAsDouble(), qa.get(3).getAsDouble()});
                    }
                    quadros.sort((a, b) -> Double.compare(a[0], b[0]));
                    if (!quadros.isEmpty()) porIndice[idx] = quadros.toArray(new double[0][]);
                }
                tr.put(e.getKey(), porIndice);
            }
        }
        this.trilhas = tr;
    }

    /** A forma que tem o estilo de arma, ou {@code null}. */
    public Forma formaDoEstilo(String estilo) {
        return estilo == null ? null : formaDoEstilo.get(estilo);
    }

    /** A variante da forma que usa o estilo, ou {@code null}. */
    public String varianteDoEstilo(String estilo) {
        return estilo == null ? null : varianteDoEstilo.get(estilo);
    }

    /** A forma divina da forma ativa do DMZ (raça, grupo, forma), ou {@code null}. */
    public Forma formaDoDmz(String raca, String grupo, String forma) {
        if (raca == null) return null;
        String r = raca.toLowerCase(Locale.ROOT);
        for (Forma f : formas) if (f.mapeia(r, grupo, forma)) return f;
        return null;
    }

    /** Índice do ponto (membro) pelo nome; -1 se não é ponto do modelo. */
    public int indicePonto(String nome) {
        Integer i = nome == null ? null : indicePontos.get(nome);
        return i == null ? -1 : i;
    }

    /**
     * Posição do ponto no clipe no instante (interpolada entre quadros, presa às pontas), em
     * {@code saida} como {x, y, z}.
     *
     * @return {@code false} se o clipe não tem trilha desse ponto.
     */
    public boolean ponto(String clipe, int ponto, double tMs, double[] saida) {
        double[][][] porIndice = clipe == null ? null : trilhas.get(clipe);
        if (porIndice == null || ponto < 0 || ponto >= porIndice.length || porIndice[ponto] == null) return false;
        double[][] q = porIndice[ponto];
        if (tMs <= q[0][0] || q.length == 1) {
            copia(q[0], saida);
            return true;
        }
        for (int i = 1; i < q.length; i++) {
            if (tMs <= q[i][0]) {
                double span = q[i][0] - q[i - 1][0];
                double k = span <= 0 ? 1.0 : (tMs - q[i - 1][0]) / span;
                for (int c = 0; c < 3; c++) saida[c] = q[i - 1][c + 1] + (q[i][c + 1] - q[i - 1][c + 1]) * k;
                return true;
            }
        }
        copia(q[q.length - 1], saida);
        return true;
    }

    private static void copia(double[] quadro, double[] saida) {
        saida[0] = quadro[1];
        saida[1] = quadro[2];
        saida[2] = quadro[3];
    }

    @Override public String toString() {
        return "LutaDivinaDados[" + formas.size() + " formas, " + clipes.size() + " clipes]";
    }

    /* ===== leitura ===== */

    private static byte[] ler(ClassLoader cl, String nome) {
        try (InputStream in = cl.getResourceAsStream(RAIZ + nome)) {
            if (in == null) return null;
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            in.transferTo(o);
            return o.toByteArray();
        } catch (IOException e) {
            LutaDivinaAviso.uma("ler " + RAIZ + nome, e);
            return null;
        }
    }

    private static JsonObject json(byte[] b) {
        if (b == null) return new JsonObject();
        JsonElement e = JsonParser.parseString(new String(b, StandardCharsets.UTF_8));
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static byte[] sha256(byte[]... arquivos) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] a : arquivos) if (a != null) md.update(a);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            return new byte[0];
        }
    }

    static JsonObject objeto(JsonElement e) {
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static String texto(JsonObject o, String chave, String padrao) {
        JsonElement e = o.get(chave);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : padrao;
    }

    /** Texto, ou lista de textos; o resto vira lista vazia. */
    static List<String> textos(JsonElement e) {
        List<String> l = new ArrayList<>();
        if (e == null || e.isJsonNull()) return l;
        if (e.isJsonPrimitive()) {
            l.add(e.getAsString());
        } else if (e.isJsonArray()) {
            for (JsonElement i : e.getAsJsonArray()) if (i.isJsonPrimitive()) l.add(i.getAsString());
        }
        return l;
    }
}
