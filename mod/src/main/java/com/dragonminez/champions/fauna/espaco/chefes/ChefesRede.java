package com.dragonminez.champions.fauna.espaco.chefes;

import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Envio ao cliente dos efeitos dos chefes da fauna: barra do chefe, avisos de forma, efeitos e alertas, todos pelo
 * canal compartilhado de {@link BossesRede#enviarCompartilhado}. Falhas de envio são ignoradas.
 */
public final class ChefesRede {

    /** Id de efeito dos avisos de forma da fauna. */
    public static final String FX_AVISO = "fauna_aviso";
    /** Id de efeito de chefe da fauna. */
    public static final String FX_CHEFE = "fauna_chefe";

    /** Id de efeito dos alertas de tela. */
    public static final String FX_ALERTA = "alerta";
    /** Quanto antes do fim do aviso ele passa a ser pintado em branco. */
    public static final long BRANCA_MS = 300L;

    private ChefesRede() {}

    /** A barra do chefe para um jogador; os valores de barra e postura são limitados a [0, 1]. */
    public static void barra(ServerPlayer p, String eventoId, String nomeKey, double hp, double postura, boolean aberto, boolean parada) {
        JsonObject o = new JsonObject();
        o.addProperty("origem", "fauna");
        o.addProperty("eventoId", eventoId);
        o.addProperty("nomeKey", nomeKey);
        // Clamped before the float cast: hp 1.3 is sent as 1 and -0.2 as 0. Postura is clamped the
        // same way.
        o.addProperty("barra", (float) Math.max(0, Math.min(1, hp)));
        o.addProperty("postura", (float) Math.max(0, Math.min(1, postura)));
        o.addProperty("aberto", aberto);
        // The parada key is written only when true. It is never sent as false.
        if (parada) {
            o.addProperty("parada", true);
        }
        // Relógio de parede do servidor no momento do envio.
        o.addProperty("agoraMs", System.currentTimeMillis());
        // Bar payloads go with type 1, while aviso cards and alerts use type 3.
        enviar(p, 1, o.toString());
    }

    /**
     * Um evento de arena vira efeito no cliente. Um evento "aviso" manda um cartão por forma a cada jogador dentro do
     * raio do chefe; os demais tipos seguem para {@link #efeito}.
     */
    public static void fx(ServerLevel nivel, V3 chefe, double raio,
                          JsonObject ev, String especie, int corpoId, int cor, long agoraMonoMs) {
        // An event without fx gets an empty type. That is not "aviso", so it reaches efeito and
        // becomes the name "chefe.".
        String tipo = ev.has("fx") ? ev.get("fx").getAsString() : "";
        List<String> jsons = new ArrayList<>();
        if ("aviso".equals(tipo)) {
            // A missing or non-array formas yields no cards, so such an aviso event sends nothing
            // to anyone.
            JsonArray fs = ev.has("formas") && ev.get("formas").isJsonArray()
                    ? ev.getAsJsonArray("formas") : new JsonArray();
            String etapa = ev.has("etapa") ? ev.get("etapa").getAsString() : "aviso";
            // A missing durMs gives 0. For the start time: with agoraMonoMs 5000 and iniMs 4200
            // the event began 800 ms ago, so ini is now minus 800. A missing iniMs, or one later
            // than agoraMonoMs, gives now.
            long dur = ev.has("durMs") ? ev.get("durMs").getAsLong() : 0;
            // Converte o início do evento (relógio monotônico) para o relógio de parede.
            long ini = System.currentTimeMillis()
                    - Math.max(0, agoraMonoMs - (ev.has("iniMs") ? ev.get("iniMs").getAsLong() : agoraMonoMs));
            // All cards are built once, before the player loop, so every player gets identical
            // strings with the same start time.
            for (int i = 0; i < fs.size(); i++) {
                jsons.add(aviso(nivel, ev, fs.get(i).getAsJsonObject(), i, etapa, dur, especie, corpoId, cor, ini));
            }
            double r2 = raio * raio;
            // Players farther than raio from the chefe get nothing. The others receive every card,
            // in form order.
            for (ServerPlayer p : nivel.m_6907_()) {
                if (p.m_20275_(chefe.x(), chefe.y(), chefe.z()) > r2) {
                    continue;
                }
                for (String j : jsons) {
                    enviar(p, 3, j);
                }
            }
            return;
        }
        efeito(nivel, chefe, raio, ev, tipo, especie, corpoId);
    }

    /** Traduz o tipo do evento no nome do efeito e nos parâmetros a, b e cc, e o passa à ponte. */
    static void efeito(ServerLevel nivel, V3 chefe, double raio,
                       JsonObject ev, String tipo, String especie, int corpoId) {
        // durMs becomes seconds, so 1500 gives 1.5. This is the default a for every type that does
        // not override it.
        double dur = ev.has("durMs") ? ev.get("durMs").getAsLong() / 1000.0 : 0.0;
        // O ponto do evento, ou o do chefe quando o evento não traz um.
        V3 c = vec(ev, "c", chefe);
        // p starts at c. Only feixe, pulso and sombra move it, and each falls back to the chefe
        // position rather than to c.
        String nome; V3 p = c; float a = (float) dur; float b = 0; float cc = 0;
        switch (tipo) {
            case "feixe": nome = "fornalha.feixe"; p = vec(ev, "de", chefe); b = 1; break;
            case "pulso": nome = "maetear.pulso"; p = vec(ev, "para", chefe); break;
            case "amarra": nome = "maetear.amarra"; b = ev.has("n") ? ev.get("n").getAsInt() : 0; cc = 1; a = 0; break;
            case "sombra": nome = "fornalha.sombra"; p = vec(ev, "sol", chefe);
                a = ev.has("r") ? ev.get("r").getAsFloat() : 0; b = ev.has("l") ? ev.get("l").getAsFloat() : 0;
                cc = (float) dur;
                break;
            case "janela": nome = "fornalha.janela"; break;
            case "isca": nome = "engodo.isca"; {
                String e = ev.has("estado") ? ev.get("estado").getAsString() : "";
                // estado maps to b: sobe gives 1, presa gives 2, and anything else or absent gives
                // 0.
                b = "sobe".equals(e) ? 1 : "presa".equals(e) ? 2 : 0;
                break; }
            case "defletido": nome = "arado.defletido"; a = 0; break;
            case "quebra": nome = "chefe.quebra"; a = 0; break;
            // Unlisted types keep a as the duration in seconds and leave b and cc at 0.
            default: nome = "chefe." + tipo;
        }
        try {
            ChefesPonte.efeito.enviar(nivel, chefe, raio, nome, especie, corpoId, p.x(), p.y(), p.z(), a, b, cc);
        } catch (RuntimeException | LinkageError ignorada) {
            // Falha no envio do efeito é ignorada.
        }
    }

    /** Uma forma do aviso como cartão de efeito para o cliente. */
    private static String aviso(ServerLevel nivel, JsonObject ev, JsonObject f, int i,
                                String etapa, long dur, String especie, int corpoId, int cor, long parede) {
        BossFxVisao v = new BossFxVisao();
        // eventoId = "<id do evento>/<índice da forma>".
        v.eventoId = (ev.has("id") ? ev.get("id").getAsString() : especie) + "/" + i;
        v.fx = FX_AVISO;
        v.dim = nivel.m_46472_().m_135782_().toString();
        V3 c = vec(f, "c", V3.ZERO);
        V3 d = vec(f, "d", new V3(0, 0, 1));
        v.x = c.x(); v.y = c.y(); v.z = c.z();
        // Unlike the other keys, forma has no default. Every entry of formas must carry it.
        String forma = f.get("forma").getAsString();
        double r = f.has("r") ? f.get("r").getAsDouble() : 0.0;
        v.raio = (float) r;
        v.forca = 1f;
        v.inicioMs = parede;
        boolean fim = "fim".equals(etapa);
        // A fim stage sends zero duration and, further down, cancela.
        v.duracaoMs = fim ? 0 : dur;
        v.cor = cor;
        JsonObject e = new JsonObject();
        // A cápsula é enviada ao cliente como "linha".
        e.addProperty("forma", "capsula".equals(forma) ? "linha" : forma);
        e.addProperty("golpe", ev.has("golpe") ? ev.get("golpe").getAsString() : "");
        e.addProperty("especie", especie);
        e.addProperty("corpo", corpoId);
        e.addProperty("etapa", etapa);
        // Only the aviso and segue stages count as not locked. fim or any other stage is travado.
        e.addProperty("travado", !("aviso".equals(etapa) || "segue".equals(etapa)));
        if (ev.has("travaMs")) e.addProperty("travaMs", ev.get("travaMs").getAsLong());
        // brancaMs is dur minus 300 and never goes below 0: 1000 gives 700, 200 gives 0.
        e.addProperty("brancaMs", Math.max(0, dur - BRANCA_MS));
        e.addProperty("agoraMs", System.currentTimeMillis());
        if (fim) {
            e.addProperty("cancela", true);
        }
        // A sphere carries no direction.
        if (!"esfera".equals(forma)) {
            e.addProperty("dx", d.x());
            e.addProperty("dy", d.y());
            e.addProperty("dz", d.z());
        }
        if (f.has("l")) e.addProperty("comprimento", f.get("l").getAsDouble());
        if ("capsula".equals(forma)) e.addProperty("largura", r * 2);
        // This comes after the capsule width, so an explicit larg wins over 2 × r. For example, r
        // 1.5 gives 3.0 unless larg is set.
        if (f.has("larg")) e.addProperty("largura", f.get("larg").getAsDouble());
        if (f.has("ang")) e.addProperty("angulo", f.get("ang").getAsDouble());
        if (f.has("alt")) e.addProperty("altura", f.get("alt").getAsDouble());
        if (f.has("esp")) e.addProperty("espessura", f.get("esp").getAsDouble());
        v.extra = e.toString();
        return BossesRede.json(v);
    }

    /** Um alerta de tela na posição do jogador; {@code chave} vai como texto extra do efeito. */
    public static void alerta(ServerPlayer p, String eventoId, String chave, long duracaoMs, int cor) {
        BossFxVisao v = new BossFxVisao();
        v.eventoId = eventoId;
        v.fx = FX_ALERTA;
        v.dim = p.m_9236_().m_46472_().m_135782_().toString();
        v.x = p.m_20185_(); v.y = p.m_20186_(); v.z = p.m_20189_();
        v.inicioMs = System.currentTimeMillis();
        // Negative durations are sent as 0.
        v.duracaoMs = Math.max(0, duracaoMs);
        v.cor = cor;
        v.extra = chave;
        enviar(p, 3, BossesRede.json(v));
    }

    /**
     * Every send goes through here. LinkageError is caught too, so no failure from the shared
     * channel reaches the caller.
     */
    private static void enviar(ServerPlayer p, int tipo, String json) {
        try {
            BossesRede.enviarCompartilhado(p, tipo, json);
        } catch (RuntimeException | LinkageError ignorada) {
            // Falha no envio é ignorada.
        }
    }

    /**
     * Needs an array of at least three elements. Anything else gives padrao, and elements past the
     * third are ignored.
     */
    private static V3 vec(JsonObject o, String k, V3 padrao) {
        if (o == null || !o.has(k) || !o.get(k).isJsonArray()) return padrao;
        JsonArray a = o.getAsJsonArray(k);
        if (a.size() < 3) return padrao;
        return new V3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
    }
}
