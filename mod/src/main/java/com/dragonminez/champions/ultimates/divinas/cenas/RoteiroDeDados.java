/*
 * Turns one JSON object into a Roteiro by feeding its sections to a Roteiro.Construtor in a fixed
 * order: camera, contacts, shakes, colours, screen effects, world effects, body effects, stages,
 * and finally construir. Optional keys fall back to defaults through num, lista and bool, while
 * keys read directly with get must be present or the read fails. The section handlers tela, mundo,
 * corpos and palco each read one JSON object and call builder methods. The converters at the end
 * turn strings, numbers and arrays into colours, tracks, points and actors, and other classes in
 * the package share them.
 */
package com.dragonminez.champions.ultimates.divinas.cenas;

import com.dragonminez.champions.ultimates.divinas.diretor.CameraDados;
import com.dragonminez.champions.ultimates.divinas.diretor.Curva;
import com.dragonminez.champions.ultimates.divinas.diretor.Impacto;
import com.dragonminez.champions.ultimates.divinas.diretor.Osso;
import com.dragonminez.champions.ultimates.divinas.diretor.Palco;
import com.dragonminez.champions.ultimates.divinas.diretor.Peca;
import com.dragonminez.champions.ultimates.divinas.diretor.PecaCena;
import com.dragonminez.champions.ultimates.divinas.diretor.Ponto;
import com.dragonminez.champions.ultimates.divinas.diretor.Quem;
import com.dragonminez.champions.ultimates.divinas.diretor.Roteiro;
import com.dragonminez.champions.ultimates.divinas.diretor.Trilha;
import com.dragonminez.champions.ultimates.divinas.diretor.Troca;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;

/** Monta todas as seções do roteiro a partir do JSON (com valores padrão). */
final class RoteiroDeDados {

    private RoteiroDeDados() {
    }

    /**
     * categoria is used as the camera name only when the JSON has no "camera" key, and duracao
     * goes straight to Roteiro.de.
     */
    static Roteiro montar(JsonObject j, String categoria, String id, int duracao) {
        Roteiro.Construtor b = Roteiro.de(id, duracao);
        b.camera(CameraDados.ler(j.has("camera") ? j.get("camera").getAsString() : categoria));

        // A contact without "osso" is skipped silently. When "osso" is present, "t", "q" and
        // "alvo" must also be present, while raio, antes and depois default to 0.12, 8 and 7.
        for (JsonElement el : lista(j, "contatos")) {
            JsonObject c = el.getAsJsonObject();
            if (!c.has("osso")) {
                continue;
            }
            b.contato(c.get("t").getAsInt(), quem(c, "q"), Osso.valueOf(c.get("osso").getAsString()),
                    Osso.valueOf(c.get("alvo").getAsString()),
                    num(c, "raio", 0.12), num(c, "antes", 8), num(c, "depois", 7));
        }
        // Each entry is an array of [time, force, duration]. Time and duration are rounded, and
        // duration is clamped to at least 1, so [12.6, 0.4, 0.3] becomes tremor(13, 0.4, 1).
        for (JsonElement el : lista(j, "trancos")) {
            JsonArray a = el.getAsJsonArray();
            b.tremor((int) Math.round(a.get(0).getAsDouble()),
                    a.get(1).getAsDouble(), Math.max(1, (int) Math.round(a.get(2).getAsDouble())));
        }

        if (j.has("cores")) {
            // The array needs at least three colour strings; any entries after the third are
            // ignored.
            JsonArray cs = j.getAsJsonArray("cores");
            b.cores(cor(cs.get(0)), cor(cs.get(1)), cor(cs.get(2)));
        }
        if (j.has("tela")) {
            tela(b, j.getAsJsonObject("tela"));
        }
        for (JsonElement el : lista(j, "mundo")) {
            mundo(b, el.getAsJsonObject());
        }
        for (JsonElement el : lista(j, "corpos")) {
            corpos(b, el.getAsJsonObject());
        }
        for (JsonElement el : lista(j, "palcos")) {
            palco(b, el.getAsJsonObject());
        }
        return b.construir();
    }

    /**
     * Every key is optional and only the keys present call the builder, so a missing effect never
     * reaches the Roteiro.
     */
    private static void tela(Roteiro.Construtor b, JsonObject t) {
        if (t.has("letterbox")) {
            b.letterbox(trilha(t.get("letterbox")));
        }
        if (t.has("vinheta")) {
            b.vinheta(trilha(t.get("vinheta")));
        }
        if (t.has("contraste")) {
            b.contraste(trilha(t.get("contraste")));
        }
        if (t.has("exposicao")) {
            b.exposicao(trilha(t.get("exposicao")));
        }
        if (t.has("aberracao")) {
            b.aberracao(trilha(t.get("aberracao")));
        }
        if (t.has("tinta")) {
            // The tint object holds "cor" and "k"; if "k" is absent, trilha(null) yields
            // Trilha.UM.
            b.tinta(cor(t.getAsJsonObject("tinta").get("cor")),
                    trilha(t.getAsJsonObject("tinta").get("k")));
        }
        if (t.has("gradacao")) {
            JsonObject g = t.getAsJsonObject("gradacao");
            b.gradacao(trilha(g.get("k")), cor(g.get("cor")), num(g, "largura", 0.1));
        }
        for (JsonElement el : lista(t, "claroes")) {
            JsonObject o = el.getAsJsonObject();
            // Intensity is capped at 0.45 whether it is given or defaults to 0.2, so k 0.9 becomes
            // 0.45. The values sobe and cai are truncated by the cast, not rounded.
            b.clarao(o.get("t").getAsInt(), Math.min(0.45, num(o, "k", 0.2)), cor(o.get("cor")),
                    (int) num(o, "sobe", 0), (int) num(o, "cai", 5));
        }
        for (JsonElement el : lista(t, "impactos")) {
            JsonObject o = el.getAsJsonObject();
            JsonArray modos = o.getAsJsonArray("modos");
            Impacto[] mist = new Impacto[modos.size()];
            for (int i = 0; i < mist.length; i++) {
                // Os modos no JSON começam em 1
                mist[i] = Impacto.values()[modos.get(i).getAsInt() - 1];
            }
            b.impacto(o.get("t").getAsInt(), FxDado.ponto(o.get("p")), mist);
        }
        for (JsonElement el : lista(t, "rachaduras")) {
            JsonObject o = el.getAsJsonObject();
            b.rachadura(o.get("t").getAsInt(), FxDado.ponto(o.get("p")),
                    num(o, "k", 0.6), (int) num(o, "dura", 24), (long) num(o, "sem", 7));
        }
        for (JsonElement el : lista(t, "linhas")) {
            JsonObject o = el.getAsJsonObject();
            // The range de..ate must be present, and a missing "k" gives the constant Trilha.UM.
            b.linhas(o.get("de").getAsInt(), o.get("ate").getAsInt(),
                    FxDado.ponto(o.get("p")), trilha(o.get("k")));
        }
    }

    /**
     * ceu and nevoa go straight to the builder and ignore "onde". Every other kind is wrapped in a
     * Consumer so that it can be routed.
     */
    private static void mundo(Roteiro.Construtor b, JsonObject m) {
        String f = m.get("f").getAsString();
        String onde = m.has("onde") ? m.get("onde").getAsString() : "ambos";
        if (f.equals("ceu")) {
            b.ceu(i(m, "de"), i(m, "ate"), cor(m.get("cor")), num(m, "escuro", 0.3),
                    (int) num(m, "sobe", 10), (int) num(m, "desce", 10));
            return;
        }
        if (f.equals("nevoa")) {
            b.nevoa(i(m, "de"), i(m, "ate"), cor(m.get("cor")),
                    num(m, "perto", 4), num(m, "longe", 60));
            return;
        }
        // Each lambda captures m and calls whichever builder it is given, so soCena or mundo
        // decide which builder receives the effect. An unknown "f" throws here, before any routing
        // happens.
        Consumer<Roteiro.Construtor> efeito = switch (f) {
            case "raio" -> b2 -> b2.raio(i(m, "t"), FxDado.ponto(m.get("a")),
                    FxDado.ponto(m.get("b")), cor(m.get("cor")));
            case "pedras" -> b2 -> b2.pedras(i(m, "de"), i(m, "ate"), FxDado.ponto(m.get("p")),
                    num(m, "raio", 3), (int) num(m, "n", 20),
                    num(m, "sobe", 2), (long) num(m, "sem", 1));
            case "cratera" -> b2 -> b2.cratera(i(m, "t"), FxDado.ponto(m.get("p")),
                    num(m, "raio", 3));
            case "poeira" -> b2 -> b2.poeira(i(m, "t"), FxDado.ponto(m.get("p")),
                    num(m, "raio", 3));
            case "feixe" -> b2 -> b2.feixe(i(m, "de"), i(m, "ate"), FxDado.ponto(m.get("a")),
                    FxDado.ponto(m.get("b")), trilha(m.get("raio")), bool(m, "quente"));
            case "orbe" -> b2 -> b2.orbe(i(m, "de"), i(m, "ate"), FxDado.ponto(m.get("p")),
                    trilha(m.get("raio")), bool(m, "quente"));
            // This tremor takes force and duration with defaults of 0.3 and 10, unlike the
            // "trancos" arrays in montar.
            case "tremor" -> b2 -> b2.tremor(i(m, "t"), num(m, "forca", 0.3), (int) num(m, "dura", 10));
            case "rastro" -> b2 -> b2.rastro(i(m, "de"), i(m, "ate"), quem(m, "q"),
                    (int) num(m, "n", 3), num(m, "espaco", 1.2));
            case "smear" -> b2 -> b2.smear(i(m, "de"), i(m, "ate"), quem(m, "q"),
                    num(m, "forca", 0.4));
            case "peca" -> b2 -> b2.peca(peca(m));
            default -> throw new IllegalArgumentException("mundo: " + f);
        };
        // "onde" defaults to "ambos", and any value other than "cena" or "mundo" applies the
        // effect directly to b.
        switch (onde) {
            case "cena" -> b.soCena(efeito);
            case "mundo" -> b.mundo(efeito);
            default -> efeito.accept(b);
        }
    }

    /**
     * "modelo" is either a string id for a model that must already exist, or an object that
     * registers a new model when its id is not yet known. If the id is already registered, the
     * object's geo, textura and animacao are ignored.
     */
    private static PecaCena peca(JsonObject m) {
        JsonElement pe = m.get("modelo");
        Peca modelo;
        if (pe.isJsonPrimitive()) {
            modelo = Peca.porId(pe.getAsString());
            if (modelo == null) {
                throw new IllegalArgumentException("peça: o modelo " + pe.getAsString() + " não existe");
            }
        } else {
            JsonObject mod = pe.getAsJsonObject();
            String mid = mod.get("id").getAsString();
            modelo = Peca.porId(mid);
            if (modelo == null) {
                String anim = mod.has("animacao") ? mod.get("animacao").getAsString() : "";
                // A true "pele" selects registrarComPele; both branches need geo and textura, and
                // altura defaults to 2.
                modelo = bool(mod, "pele")
                        ? Peca.registrarComPele(mid, mod.get("geo").getAsString(),
                                mod.get("textura").getAsString(), anim, num(mod, "altura", 2))
                        : Peca.registrar(mid, mod.get("geo").getAsString(),
                                mod.get("textura").getAsString(), anim, num(mod, "altura", 2));
            }
        }
        PecaCena p = PecaCena.de(m.get("nome").getAsString(), modelo,
                        i(m, "de"), i(m, "ate")).em(FxDado.ponto(m.get("em")));
        if (m.has("clipe")) {
            // When "inicio" is absent, the clip starts at the piece's own start tick "de".
            p.clipe(m.get("clipe").getAsString(), num(m, "inicio", i(m, "de")), bool(m, "repetir"));
        }
        if (m.has("olha")) {
            p.olhaPara(FxDado.ponto(m.get("olha")));
        }
        if (m.has("frente")) {
            JsonArray fr = m.getAsJsonArray("frente");
            // "frente" must hold three numbers.
            p.frente(fr.get(0).getAsDouble(), fr.get(1).getAsDouble(), fr.get(2).getAsDouble());
        }
        if (m.has("escala")) {
            p.escala(trilha(m.get("escala")));
        }
        if (m.has("alfa")) {
            p.alfa(trilha(m.get("alfa")));
        }
        if (m.has("cor")) {
            JsonArray cr = m.getAsJsonArray("cor");
            // "cor" must hold two colour strings.
            p.cor(cor(cr.get(0)), cor(cr.get(1)));
        }
        if (bool(m, "solida")) {
            p.solida();
        }
        if (m.has("pele")) {
            p.pele(quem(m, "pele"));
        }
        if (m.has("halo")) {
            p.halo(trilha(m.get("halo")));
        }
        if (bool(m, "lisa")) {
            p.lisa();
        }
        if (bool(m, "serpente")) {
            p.serpente();
        }
        return p;
    }

    /**
     * de and ate are read before the switch, so every kind needs them; if they are missing, the
     * read fails before an unknown "f" is even reported.
     */
    private static void corpos(Roteiro.Construtor b, JsonObject m) {
        int de = i(m, "de");
        int ate = i(m, "ate");
        switch (m.get("f").getAsString()) {
            case "olhar" -> b.olhar(de, ate, quem(m, "q"), trilha(m.get("k")));
            case "esconder" -> b.esconder(de, ate, quem(m, "q"));
            case "tamanho" -> b.tamanho(de, ate, quem(m, "q"), trilha(m.get("k")));
            case "tingir" -> b.tingir(de, ate, quem(m, "q"), cor(m.get("cor")), trilha(m.get("k")));
            // Each side defaults to true when its key is absent, and only an explicit false turns
            // it off.
            case "encontro" -> b.encontro(de, ate,
                    !m.has("direitoA") || bool(m, "direitoA"),
                    !m.has("direitoV") || bool(m, "direitoV"),
                    trilha(m.get("k")));
            case "sobrepor" -> b.sobrepor(de, ate, quem(m, "q"), m.get("clipe").getAsString(), trilha(m.get("k")));
            // The texture string is parsed into a ResourceLocation. quadros is truncated and
            // defaults to 1, and porQuadro and zoom default to 1.
            case "reflexo" -> b.reflexo(de, ate, quem(m, "q"),
                    ResourceLocation.m_135820_(m.get("textura").getAsString()),
                    (int) num(m, "quadros", 1), num(m, "porQuadro", 1), trilha(m.get("k")),
                    num(m, "zoom", 1));
            default -> throw new IllegalArgumentException("corpos: " + m.get("f").getAsString());
        }
    }

    private static void palco(Roteiro.Construtor b, JsonObject m) {
        // base defaults to "fechado", and the fallback colour 0x0A1A3A is used only by that base.
        Palco p = base(m.has("base") ? m.get("base").getAsString() : "fechado",
                m.has("cor") ? cor(m.get("cor")) : 0x0A1A3A);
        if (m.has("ceu")) {
            JsonArray cs = m.getAsJsonArray("ceu");
            // Each Palco call returns a Palco that is reassigned to p, so the modifiers stack in
            // this order.
            p = p.ceu(cor(cs.get(0)), cor(cs.get(1)), cor(cs.get(2)));
        }
        if (bool(m, "semAstros")) {
            p = p.semAstros();
        }
        if (m.has("sol")) {
            JsonArray s = m.getAsJsonArray("sol");
            // "sol" calls semAstros on its own. The array is three numbers, two colours and one
            // number, six entries in all.
            p = p.semAstros().sol(s.get(0).getAsDouble(), s.get(1).getAsDouble(), s.get(2).getAsDouble(),
                    cor(s.get(3)), cor(s.get(4)), s.get(5).getAsDouble());
        }
        if (m.has("pintura")) {
            p = p.pintura(i(m, "pintura"));
        }
        if (m.has("nivel")) {
            p = p.nivel(num(m, "nivel", 0));
        }
        if (m.has("luz")) {
            p = p.luz(i(m, "luz"));
        }
        if (m.has("tinta")) {
            p = p.tintaDoCorpo(cor(m.getAsJsonArray("tinta").get(0)),
                    m.getAsJsonArray("tinta").get(1).getAsDouble());
        }
        if (m.has("nevoa")) {
            p = p.nevoa(cor(m.getAsJsonArray("nevoa").get(0)),
                    m.getAsJsonArray("nevoa").get(1).getAsDouble());
        }
        // A missing "entra" or "sai" becomes a plain cut through troca.
        b.palco(i(m, "de"), i(m, "ate"), p, troca(m.get("entra")), troca(m.get("sai")));
    }

    private static Palco base(String nome, int corFechado) {
        return switch (nome) {
            case "deserto" -> Palco.deserto();
            case "mar" -> Palco.mar();
            case "neve" -> Palco.neve();
            case "lava" -> Palco.lava();
            case "cristal" -> Palco.cristal();
            case "tronos" -> Palco.tronos();
            case "espaco" -> Palco.espaco();
            case "namek" -> Palco.namek();
            case "luar" -> Palco.luar();
            case "espelho" -> Palco.espelho();
            case "fechado" -> Palco.fechado(corFechado);
            default -> throw new IllegalArgumentException("palco: a base " + nome);
        };
    }

    /**
     * Reads an array [mode, duration, mode arguments..., border colour, border width]; with only
     * the mode, the duration is 0.
     */
    private static Troca troca(JsonElement el) {
        if (el == null || el.isJsonNull()) {
            return Troca.corte();
        }
        JsonArray a = el.getAsJsonArray();
        String modo = a.get(0).getAsString();
        int tt = a.size() > 1 ? a.get(1).getAsInt() : 0;
        Troca t;
        // Posição opcional da cor da borda, seguida da sua largura
        int bordaAt;
        switch (modo) {
            case "corte" -> {
                // A cut returns early, so any extra elements are never read.
                return Troca.corte();
            }
            case "fusao" -> {
                t = Troca.fusao(tt);
                bordaAt = 2;
            }
            case "cortina" -> {
                t = Troca.cortina(tt, a.get(2).getAsDouble());
                bordaAt = 3;
            }
            case "varre" -> {
                t = Troca.varre(tt, a.get(2).getAsDouble(), a.get(3).getAsDouble());
                bordaAt = 4;
            }
            case "iris" -> {
                t = Troca.iris(tt, FxDado.ponto(a.get(2)));
                bordaAt = 3;
            }
            default -> throw new IllegalArgumentException("troca: " + modo);
        }
        // The border is applied only when both colour and width are present. For ["cortina", 20,
        // 0.5, "#FFFFFF", 0.02], bordaAt is 3 and the size is 5, which is greater than 4, so the
        // colour comes from index 3 and the width from index 4. A colour without a width is
        // ignored.
        if (a.size() > bordaAt + 1) {
            t = t.borda(cor(a.get(bordaAt)), a.get(bordaAt + 1).getAsDouble());
        }
        return t;
    }

    // ===== Conversores compartilhados (mesmo pacote) =====

    static JsonArray lista(JsonObject j, String chave) {
        // An absent key yields a fresh empty array, so loops over an optional section run zero
        // times.
        return j.has(chave) ? j.getAsJsonArray(chave) : new JsonArray();
    }

    static double num(JsonObject m, String chave, double padrao) {
        // An absent key returns the default, but a present value that is not numeric throws.
        return m.has(chave) ? m.get(chave).getAsDouble() : padrao;
    }

    private static int i(JsonObject m, String k) {
        // Rounds to the nearest integer, so 12.5 becomes 13, and the key must be present.
        return (int) Math.round(m.get(k).getAsDouble());
    }

    private static boolean bool(JsonObject m, String k) {
        // An absent key counts as false.
        return m.has(k) && m.get(k).getAsBoolean();
    }

    static Quem quem(JsonObject m, String k) {
        // Only the exact string "V" selects VITIMA; any other string, including "v", gives
        // ATACANTE.
        return "V".equals(m.get(k).getAsString()) ? Quem.VITIMA : Quem.ATACANTE;
    }

    static int cor(JsonElement el) {
        String c = el.getAsString();
        // Parses hex with an optional leading '#', so "#FF8800" becomes 0xFF8800. Eight digits
        // above 7FFFFFFF, such as "FF000000", throw NumberFormatException.
        return Integer.parseInt(c.startsWith("#") ? c.substring(1) : c, 16);
    }

    static Trilha trilha(JsonElement el) {
        // A missing element gives the constant Trilha.UM, a single number gives a fixed track, and
        // an array gives keyframes joined with Curva.SUAVE.
        if (el == null) {
            return Trilha.UM;
        }
        if (el.isJsonPrimitive()) {
            return Trilha.fixa(el.getAsDouble());
        }
        JsonArray a = el.getAsJsonArray();
        double[] v = new double[a.size()];
        for (int i = 0; i < v.length; i++) {
            v[i] = a.get(i).getAsDouble();
        }
        return Trilha.de(Curva.SUAVE, v);
    }

    static Ponto ponto(JsonElement el) {
        // Delegates to FxDado.ponto, so package code can parse points through either class.
        return FxDado.ponto(el);
    }
}
