package com.dragonminez.champions.desafios.conteudo.base;

import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.comum.DsCues;
import com.dragonminez.champions.desafios.servidor.DsLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Fábricas das deixas ({@link DsCue}) e do extra JSON que elas carregam.
 */
public final class Deixas {

    private Deixas() {
    }

    /**
     * Monta o extra JSON a partir de pares chave/valor (valores nulos ficam fora) e
     * passa o resultado pelo corte de {@link DsCues#extraSeguro}.
     */
    public static String json(Object... kv) {
        JsonObject o = new JsonObject();
        // A trailing key with no value is dropped.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            String k = String.valueOf(kv[i]);
            Object v = kv[i + 1];
            if (v == null) continue;
            // Numbers and booleans stay typed, collections become string arrays, and everything
            // else becomes its string form. A repeated key keeps the last value.
            if (v instanceof Number n) o.addProperty(k, n);
            else if (v instanceof Boolean b) o.addProperty(k, b);
            else if (v instanceof JsonObject jo) o.add(k, jo);
            else if (v instanceof Collection<?> c) {
                JsonArray a = new JsonArray();
                for (Object x : c) a.add(String.valueOf(x));
                o.add(k, a);
            } else o.addProperty(k, String.valueOf(v));
        }
        String s = o.toString();
        String safe = DsCues.extraSeguro(s);
        // A cut is only noticed through a change in length.
        if (safe.length() != s.length()) avisarCorte(s.length(), safe.length(), o.keySet());
        return safe;
    }

    /** Máximo de avisos de corte no log por processo. */
    private static final int AVISOS = 16;
    /**
     * Shared across threads. After 16 warnings, further cuts go unlogged for the rest of the
     * process.
     */
    private static final AtomicInteger VISTOS = new AtomicInteger();

    /** Loga o corte que {@link DsCues#extraSeguro} acabou de fazer, com as chaves do extra. */
    private static void avisarCorte(int bruto, int cabe, Set<String> chaves) {
        if (VISTOS.getAndIncrement() >= AVISOS) return;
        // The 512 is only text in this message; it is not read from DsCues.
        DsLog.warn("[Desafios] extra de deixa com {} caracteres (limite {}): vai com {} "
                + "(só as primeiras chaves que cabem; chaves: {})", bruto, 512, cabe, String.join(",", chaves));
    }

    /** Nome "limpo" de uma entidade pro extra: tira os sufixos entre colchetes; "?" se sobrar vazio. */
    public static String nomeLimpo(Entity e) {
        String n = e == null ? "" : e.m_7755_().getString();
        // The first pattern drops everything from " - [" to the end, and the second removes any
        // bracketed chunk left. "Guard - [Elite] x" becomes "Guard", and "Guard [Elite]" becomes
        // "Guard". A null entity gives "?".
        String limpo = n.replaceAll("\\s*-\\s*\\[.*$", "").replaceAll("\\s*\\[[^\\]]*\\]", "").trim();
        return limpo.isEmpty() ? "?" : limpo;
    }

    /**
     * Aviso de golpe ou perigo: leva no extra a forma, a largura, o {@code perfeita},
     * o nome, o tipo e a classe ("ambiente" ou "golpe"), seguidos dos pares extras.
     */
    public static DsCue aviso(String id, Entity mob, Vec3 origem, Vec3 alvo, double raio, int dur, int cor,
                              String forma, double largura, int perfeita, String comboId, String tipo, boolean longe, Object... extra) {
        // The base keys go first, so an extra pair with the same key replaces them. The width is
        // rounded, so 1.2345 goes as 1.23.
        Object[] base = {"forma", forma, "largura", round(largura), "perfeita", perfeita,
                "nome", comboId, "tipo", tipo, "classe", longe ? "ambiente" : "golpe"};
        Object[] todo = new Object[base.length + extra.length];
        System.arraycopy(base, 0, todo, 0, base.length);
        System.arraycopy(extra, 0, todo, base.length, extra.length);
        return DsCue.de("aviso", id).entidade(mob).em(origem).alvo(alvo)
                .raio(raio).duracao(dur).cor(cor).extra(json(todo)).criar();
    }

    /** Golpe disparado; com {@code anel} o extra marca {@code impacto}. */
    public static DsCue golpe(String id, Entity mob, Vec3 origem, Vec3 destino, double raio, int dur, int cor, boolean anel) {
        return DsCue.de("golpe", id).entidade(mob).em(origem).alvo(destino)
                .raio(raio).duracao(dur).cor(cor).extra(anel ? json("impacto", 1) : "").criar();
    }

    /** Fim de um golpe, na posição do mob. */
    public static DsCue fimGolpe(String id, Entity mob, int dur, int cor) {
        // A null mob is accepted here and in chefe, esquiva and ouro; the position then falls back
        // to Vec3.f_82478_.
        return DsCue.de("golpe_fim", id).entidade(mob).em(mob == null ? Vec3.f_82478_ : mob.m_20182_()).duracao(dur).cor(cor).criar();
    }

    /** Objetivo; {@code token} vai como extra. */
    public static DsCue objetivo(String id, Entity mob, Vec3 em, int dur, int cor, String token) {
        // The token skips json(), so no cut warning is logged for it. The same holds for the extra
        // in chefe and the forma in zona.
        return DsCue.de("objetivo", id).entidade(mob).em(em).duracao(dur).cor(cor).extra(token).criar();
    }

    /** Deixa do chefe, na posição dele. */
    public static DsCue chefe(String id, Entity mob, int dur, String extra) {
        return DsCue.de("chefe", id).entidade(mob).em(mob == null ? Vec3.f_82478_ : mob.m_20182_()).duracao(dur).extra(extra).criar();
    }

    public static DsCue esquiva(boolean perfeita, Entity mob) {
        return DsCue.de("esquiva", perfeita ? "perfeita" : "normal").entidade(mob)
                .em(mob == null ? Vec3.f_82478_ : mob.m_20182_()).duracao(10).criar();
    }

    /** Zona de perigo; {@code forma} vai como extra. */
    public static DsCue zona(String id, Vec3 em, Vec3 extremo, double raio, int dur, int cor, String forma) {
        return DsCue.de("perigo_zona", id).em(em).alvo(extremo).raio(raio).duracao(dur).cor(cor).extra(forma).criar();
    }

    /** Abertura de portal; {@code n} e {@code rank} vão no extra. */
    public static DsCue portal(Vec3 em, double raio, int dur, int n, String rank) {
        return DsCue.de("portal", "abrir").em(em).raio(raio).duracao(dur).extra(json("n", n, "rank", rank)).criar();
    }

    public static DsCue powerup(String id, Entity mob, Vec3 em, int cor, int dur) {
        return DsCue.de("powerup", id).entidade(mob).em(em).cor(cor).duracao(dur).criar();
    }

    public static DsCue ouro(String id, Entity mob, int qtd) {
        // The quantity travels in the cor field.
        return DsCue.de("ouro", id).entidade(mob).em(mob == null ? Vec3.f_82478_ : mob.m_20182_()).cor(qtd).criar();
    }

    private static double round(double v) {
        // Rounds to two decimals: 2.345678 becomes 2.35.
        return Math.round(v * 100.0) / 100.0;
    }
}
