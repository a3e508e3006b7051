package com.dragonminez.champions.ultimates.divinas.diretor.modelo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/// O descritor `.pintura.json` de uma textura de peça: os papéis das cores da textura (o que recebe a cor do
/// núcleo, o que recebe a da borda, o que fica como está), as correntes de ossos que balançam com inércia, e os
/// números do desenho (luz mínima, aura, casca, vidro, tempo de troca de clipe).
///
/// ```
/// {"papeis": [{"tom": "nucleo", "cores": ["#FFE070", "#C89A30"]}, {"tom": "borda", "cores": ["#FFFFFF"]}],
///  "inercia": [{"corrente": "cauda", "atraso": 2, "forca": 1, "limite": 30}],
///  "correntes": ["cabelo"], "breu": 0.2, "aura": 0.6, "casca": 0.5, "vidro": false, "troca": 6}
/// ```
public final class Pintura {

    /// Um papel: o tom que as cores recebem ("nucleo", "borda" ou "fixo") e as cores da textura que o fazem, no
    /// formato em que a textura é lida (0x00BBGGRR).
    public record Papel(String tom, int[] cores) {
    }

    /// Uma corrente de ossos `corrente1`, `corrente2`, ... que gira com a trajetória: o atraso por elo (ticks), a
    /// força e o limite (graus).
    public record Inercia(String corrente, double atraso, double forca, double limite) {
    }

    public final List<Papel> papeis;
    public final List<Inercia> inercia;
    /// Nomes de correntes sem inércia, só para a costura da malha.
    public final List<String> correntes;
    /// Luz mínima da peça, 0..1.
    public final double breu;
    /// Força da aura sobre a peça.
    public final double aura;
    /// Quanto a casca da aura infla, em pixels.
    public final double casca;
    public final boolean vidro;
    /// Ticks da mistura quando o clipe troca.
    public final double troca;

    public Pintura() {
        this(List.of(), List.of(), List.of(), 0.15, 0.0, 0.0, false, 6.0);
    }

    private Pintura(List<Papel> papeis, List<Inercia> inercia, List<String> correntes, double breu, double aura,
                    double casca, boolean vidro, double troca) {
        this.papeis = Collections.unmodifiableList(papeis);
        this.inercia = Collections.unmodifiableList(inercia);
        this.correntes = Collections.unmodifiableList(correntes);
        this.breu = breu;
        this.aura = aura;
        this.casca = casca;
        this.vidro = vidro;
        this.troca = troca;
    }

    public static Pintura ler(JsonObject json) {
        List<Papel> papeis = new ArrayList<>();
        if (json.has("papeis")) {
            for (JsonElement e : json.getAsJsonArray("papeis")) {
                JsonObject p = e.getAsJsonObject();
                String tom = p.has("tom") ? p.get("tom").getAsString() : "fixo";
                JsonArray lista = p.has("cores") ? p.getAsJsonArray("cores") : new JsonArray();
                int[] cores = new int[lista.size()];
                for (int i = 0; i < cores.length; i++) cores[i] = textura(rgb(lista.get(i).getAsString()));
                papeis.add(new Papel(tom, cores));
            }
        }
        List<Inercia> inercia = new ArrayList<>();
        if (json.has("inercia")) {
            for (JsonElement e : json.getAsJsonArray("inercia")) {
                JsonObject o = e.getAsJsonObject();
                inercia.add(new Inercia(o.get("corrente").getAsString(), num(o, "atraso", 2.0), num(o, "forca", 1.0),
                        num(o, "limite", 30.0)));
            }
        }
        List<String> correntes = new ArrayList<>();
        if (json.has("correntes")) for (JsonElement e : json.getAsJsonArray("correntes")) correntes.add(e.getAsString());
        return new Pintura(papeis, inercia, correntes,
                Math.max(0.0, Math.min(1.0, num(json, "breu", 0.15))),
                Math.max(0.0, num(json, "aura", 0.0)),
                Math.max(0.0, num(json, "casca", 0.0)),
                json.has("vidro") && json.get("vidro").getAsBoolean(),
                Math.max(0.0, num(json, "troca", 6.0)));
    }

    /// A corrente a que o osso pertence (o nome sem o número final, se for de uma corrente conhecida), ou null.
    public String corrente(String osso) {
        if (osso == null) return null;
        int fim = osso.length();
        while (fim > 0 && Character.isDigit(osso.charAt(fim - 1))) fim--;
        if (fim == osso.length() || fim == 0) return null;
        String base = osso.substring(0, fim);
        for (Inercia i : inercia) if (i.corrente().equals(base)) return base;
        return correntes.contains(base) ? base : null;
    }

    /// Cada cor dos papéis (formato da textura) para a cor pintada, em 0xAARRGGBB: "nucleo" e "borda" levam o tom
    /// dado com o brilho relativo da cor dentro do papel; "fixo" fica como está.
    public Map<Integer, Integer> tinta(int nucleo, int borda) {
        Map<Integer, Integer> saida = new LinkedHashMap<>();
        for (Papel papel : papeis) {
            double maior = 0.0;
            for (int c : papel.cores()) maior = Math.max(maior, brilho(argb(c)));
            for (int c : papel.cores()) {
                int original = argb(c);
                int alvo = switch (papel.tom()) {
                    case "nucleo" -> sombrear(nucleo, maior <= 0 ? 1.0 : brilho(original) / maior);
                    case "borda" -> sombrear(borda, maior <= 0 ? 1.0 : brilho(original) / maior);
                    default -> original;
                };
                saida.putIfAbsent(c, 0xFF000000 | (alvo & 0xFFFFFF));
            }
        }
        return saida;
    }

    private static int sombrear(int rgb, double k) {
        double f = Math.max(0.0, Math.min(1.0, k));
        int r = (int) Math.round(((rgb >> 16) & 0xFF) * f);
        int g = (int) Math.round(((rgb >> 8) & 0xFF) * f);
        int b = (int) Math.round((rgb & 0xFF) * f);
        return r << 16 | g << 8 | b;
    }

    private static double brilho(int rgb) {
        return 0.2126 * ((rgb >> 16) & 0xFF) + 0.7152 * ((rgb >> 8) & 0xFF) + 0.0722 * (rgb & 0xFF);
    }

    /// 0xRRGGBB para o formato da textura lida, 0x00BBGGRR (e de volta).
    private static int textura(int rgb) {
        return (rgb & 0xFF) << 16 | (rgb & 0xFF00) | (rgb >> 16 & 0xFF);
    }

    private static int argb(int bgr) {
        return textura(bgr);
    }

    private static int rgb(String texto) {
        String t = texto.trim();
        if (t.startsWith("#")) t = t.substring(1);
        else if (t.startsWith("0x") || t.startsWith("0X")) t = t.substring(2);
        return (int) (Long.parseLong(t, 16) & 0xFFFFFF);
    }

    private static double num(JsonObject o, String chave, double padrao) {
        return o.has(chave) && o.get(chave).isJsonPrimitive() ? o.get(chave).getAsDouble() : padrao;
    }
}
