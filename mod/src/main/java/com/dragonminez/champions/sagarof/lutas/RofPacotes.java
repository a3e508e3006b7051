package com.dragonminez.champions.sagarof.lutas;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

/**
 * Os formatos dos pacotes S2C de encontro (sf7): aqui so se monta o JSON de cada um, com os numeros
 * ja arredondados. As chaves de cada pacote ficam definidas neste lugar so.
 */
public final class RofPacotes {

    private RofPacotes() {
    }

    /** O tipo do pacote e o seu corpo JSON. */
    public record Pacote(byte tipo, JsonObject json) {
        public int bytes() {
            // Size is counted in UTF-8 bytes, not chars, so accented text counts more: "ê" takes 2
            // bytes.
            return json.toString().getBytes(StandardCharsets.UTF_8).length;
        }

        /** true se o JSON, em UTF-8, cabe em MAX_BYTES. */
        public boolean cabe() {
            // Exactly MAX_BYTES still fits. Nothing here stops an oversized packet; the caller has
            // to check.
            return bytes() <= MAX_BYTES;
        }
    }

    /** Teto do corpo JSON em bytes (8 KiB). */
    public static final int MAX_BYTES = 8192;

    /** Linha de frente: foco + por setor (vida, perigo, aliados). */
    public static Pacote linha(int encontro, LinhaDeFrente linha, int[] alvosPorSetor) {
        // With no positions, no sector gets "x" or "z" keys.
        return linha(encontro, linha, alvosPorSetor, null);
    }

    /** Linha de frente mais a posicao (x, z) de cada setor, quando houver. */
    public static Pacote linha(int encontro, LinhaDeFrente linha, int[] alvosPorSetor, double[][] posicoes) {
        JsonObject j = new JsonObject();
        j.addProperty("enc", encontro);
        JsonArray setores = new JsonArray();
        // Always exactly three sector entries, indexes 0..2 into LinhaDeFrente.SETORES.
        for (int i = 0; i < 3; i++) {
            JsonObject s = new JsonObject();
            s.addProperty("id", LinhaDeFrente.SETORES[i]);
            // Life goes out as a whole number, rounded half up: 12.5 becomes 13.
            s.addProperty("vida", Math.round(linha.vida(i)));
            s.addProperty("perigo", linha.perigo(i));
            // A null or short array sends 0 allies for the missing sectors instead of failing.
            s.addProperty("aliados", alvosPorSetor != null && alvosPorSetor.length > i ? alvosPorSetor[i] : 0);
            // Position is optional per sector: a null row or short outer array leaves out x and z
            // for that sector only. A row that is present needs at least two entries.
            if (posicoes != null && posicoes.length > i && posicoes[i] != null) {
                // Rounded to one decimal: 12.34 becomes 12.3.
                s.addProperty("x", Math.round(posicoes[i][0] * 10.0) / 10.0);
                s.addProperty("z", Math.round(posicoes[i][1] * 10.0) / 10.0);
            }
            setores.add(s);
        }
        j.add("setores", setores);
        // foco() must be 0..2, or the lookup throws.
        j.addProperty("foco", LinhaDeFrente.SETORES[linha.foco()]);
        return new Pacote(RofRede.S2C_LINHA_FRENTE, j);
    }

    /** Brilho Dourado: energia, maximo, rachaduras, carimbo. */
    public static Pacote brilho(int encontro, BrilhoDourado brilho) {
        JsonObject j = new JsonObject();
        j.addProperty("enc", encontro);
        // One decimal, as with the positions.
        j.addProperty("valor", Math.round(brilho.valor() * 10.0) / 10.0);
        j.addProperty("max", brilho.max());
        j.addProperty("rachaduras", brilho.rachaduras());
        j.addProperty("carimbo", brilho.carimbo());
        return new Pacote(RofRede.S2C_BRILHO, j);
    }

    /** Relogio 3 Minutos: tempo restante e estado da rebobinagem. */
    public static Pacote relogio(int encontro, RelogioTresMinutos relogio) {
        JsonObject j = new JsonObject();
        j.addProperty("enc", encontro);
        j.addProperty("faltaMs", relogio.faltaMs());
        j.addProperty("rebobinando", relogio.rebobinando());
        j.addProperty("rebobinarMs", relogio.rebobinarMs());
        return new Pacote(RofRede.S2C_RELOGIO, j);
    }

    // ─── Poses: qual pose, em que etapa e por quanto tempo.
    public static Pacote poses(int encontro, int pose, String etapa, long durMs) {
        JsonObject j = new JsonObject();
        j.addProperty("enc", encontro);
        j.addProperty("pose", pose);
        j.addProperty("etapa", etapa);
        j.addProperty("durMs", durMs);
        return new Pacote(RofRede.S2C_POSES, j);
    }

    // ─── Dublês: a área, a quantidade, o modelo e a semente; o cliente monta as cópias a partir disso.
    /** Pacote dos dublês. {@code enc} = id do encontro; {@code modelo} vazio quando nulo. */
    public static Pacote dubles(int encontro, double cx, double cy, double cz, double raio, int qtd,
                                String modelo, long seed, int onda) {
        // Without pontoDeVista there is no "olhar" key.
        return dubles(encontro, cx, cy, cz, raio, qtd, modelo, seed, onda, null);
    }

    public static Pacote dubles(int encontro, double cx, double cy, double cz, double raio, int qtd,
                                String modelo, long seed, int onda, double[] pontoDeVista) {
        JsonObject j = new JsonObject();
        j.addProperty("enc", encontro);
        JsonObject area = new JsonObject();
        area.addProperty("x", Math.round(cx * 10.0) / 10.0);
        area.addProperty("y", Math.round(cy * 10.0) / 10.0);
        area.addProperty("z", Math.round(cz * 10.0) / 10.0);
        area.addProperty("raio", Math.round(raio * 10.0) / 10.0);
        j.add("area", area);
        // A negative count goes out as 0.
        j.addProperty("qtd", Math.max(0, qtd));
        // A null model goes out as "", so the key is always there.
        j.addProperty("modelo", modelo == null ? "" : modelo);
        j.addProperty("semente", seed);
        j.addProperty("onda", onda);
        // Arrays shorter than 2 are ignored, and entries past the second are never read.
        if (pontoDeVista != null && pontoDeVista.length >= 2) {
            JsonObject olhar = new JsonObject();
            olhar.addProperty("x", Math.round(pontoDeVista[0] * 10.0) / 10.0);
            olhar.addProperty("z", Math.round(pontoDeVista[1] * 10.0) / 10.0);
            j.add("olhar", olhar);
        }
        return new Pacote(RofRede.S2C_DUPLOS, j);
    }

    /** Dublês sem raio, marcados com {@code mover}: o ponto dado é o alvo para onde eles vão. */
    public static Pacote dublesMover(int encontro, double cx, double cy, double cz, int qtd,
                                     String modelo, long seed, int onda, double[] pontoDeVista) {
        // Same packet as dubles with radius 0. The "mover" flag is added afterwards on the mutable
        // JSON, and it is the only thing that sets this packet apart.
        Pacote p = dubles(encontro, cx, cy, cz, 0.0, qtd, modelo, seed, onda, pontoDeVista);
        p.json().addProperty("mover", true);
        return p;
    }

    // ─── Reprise: chefe, regra, estrelas pedidas (1..3), tempo e se é de grupo.
    public static Pacote reprise(int encontro, String chaveBranco, String regra,
                                 int estrelasNecessarias, long durMs, boolean grupo) {
        JsonObject j = new JsonObject();
        j.addProperty("enc", encontro);
        j.addProperty("chefe", chaveBranco == null ? "" : chaveBranco);
        j.addProperty("regra", regra == null ? "" : regra);
        // Clamped to 1..3: 0 becomes 1 and 5 becomes 3.
        j.addProperty("estrelasAlvo", Math.max(1, Math.min(3, estrelasNecessarias)));
        // A negative duration goes out as 0.
        j.addProperty("tempoMs", Math.max(0L, durMs));
        j.addProperty("grupo", grupo);
        return new Pacote(RofRede.S2C_REPRISE, j);
    }

    /** Medidor: um pacote de ambiente com o medidor anexado, quando houver. */
    public static Pacote medidor(int encontro, String acao, JsonObject medidorJ) {
        // Goes out with the ambiente type, intensity 0 and faltaMs 0. Only the "medidor" key tells
        // the two apart.
        Pacote p = ambiente(encontro, acao, 0, 0);   // base: ambiente sem intensidade nem tempo; o medidor se acrescenta abaixo
        if (medidorJ == null) {
            // With a null medidor this is just a plain ambiente packet.
            return p;
        }
        p.json().add("medidor", medidorJ);
        return p;
    }

    /** Um medidor da lista: chaves de lang do nome e do marco pedido, mais a cor. */
    public static JsonObject med(String id, String marco, String cor) {
        JsonObject m = new JsonObject();
        m.addProperty("id", id);
        // Lang keys are built from the id: id "ki" with marco "meio" gives "rof.lutas.medidor.ki"
        // and "rof.lutas.medidor.ki.meio".
        m.addProperty("nome", "rof.lutas.medidor." + id);
        m.addProperty("pede", "rof.lutas.medidor." + id + "." + marco);
        m.addProperty("cor", cor);
        return m;
    }

    /** Um lado do medidor: valor limitado a 0..1, se está ativo e o corpo, quando houver. */
    public static JsonObject ladoDoMedidor(String id, String nome, double valor, boolean ativo, String corpo) {
        JsonObject l = new JsonObject();
        l.addProperty("id", id);
        l.addProperty("nome", nome);
        // Clamped to 0..1, then three decimals: 1.7 becomes 1.0 and 0.12345 becomes 0.123.
        l.addProperty("valor", Math.round(RofLutas.faixa(valor, 0.0, 1.0) * 1000.0) / 1000.0);
        l.addProperty("ativo", ativo);
        // An empty body is left out the same way as a null one.
        if (corpo != null && !corpo.isEmpty()) {
            l.addProperty("corpo", corpo);
        }
        return l;
    }

    /** Ambiente do encontro: regra, intensidade (0..1) e o tempo que falta. */
    public static Pacote ambiente(int encontro, String acao, double intensidade, long faltaMs) {
        JsonObject j = new JsonObject();
        j.addProperty("enc", encontro);
        j.addProperty("regra", acao == null ? "" : acao);
        // Same clamp and rounding as ladoDoMedidor: 0.5678 becomes 0.568.
        j.addProperty("intensidade", Math.round(RofLutas.faixa(intensidade, 0.0, 1.0) * 1000.0) / 1000.0);
        j.addProperty("faltaMs", Math.max(0L, faltaMs));
        return new Pacote(RofRede.S2C_AMBIENTE, j);
    }
}
