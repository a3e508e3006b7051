package com.dragonminez.champions.realidades.regras.cliente;

import com.dragonminez.champions.realidades.comum.FxTipo;
import com.dragonminez.champions.realidades.rede.RealidadesFxS2C;
import com.dragonminez.champions.realidades.rede.RealidadesRede;
import com.dragonminez.champions.realidades.regras.Divergencias;
import com.dragonminez.champions.realidades.regras.GravidadeModo;
import com.dragonminez.champions.realidades.regras.Regras;
import com.dragonminez.champions.realidades.regras.RegrasDados;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Cliente das regras: {@link RealidadesFxS2C} de {@code REGRA_VISUAL}/{@code REGRA_AVISO}
 * viram os dados que a renderização das REGRAS consome. Decodifica o JSON, guarda a camada
 * por id (reemissão sobrescreve) e enfileira os avisos com o tempo local da chegada.
 *
 * <p>O receptor é instalado envolvendo o receptor de cliente da rede
 * (ver {@link #garantirReceptor()}).</p>
 */
public final class RegrasCliente {

    private RegrasCliente() {
    }

    /** Últimas camadas recebidas por id — reemissão sobrescreve. */
    static final Map<String, RegrasCena.Camada> CAMADAS = new LinkedHashMap<>();

    /** Avisos vivos/recentes. */
    static final List<RegrasCena.Aviso> AVISOS = new ArrayList<>();

    /** Placa vigente. */
    static RegrasCena.Aviso placa;

    /** Kinds que NUNCA viram placa (efeito de mundo/fim, sem mensagem de corpo). */
    static final Set<String> SO_MUNDO = Set.of(
            "robo", "divide", "religou", "desligado", "explosao", "detonou",
            "golpe", "fraco", "salto", "rebobina", "fenda", "fim");

    /* ============ Receptor global (gancho mínimo) ============ */

    private static Field campoReceptor;
    private static boolean semCampo;

    /**
     * Envolve o receptor dado com uma decoração que intercepta
     * só os {@code REGRA_*}; o resto vai intacto ao receptor original.
     */
    public static RealidadesRede.Receptor envolver(RealidadesRede.Receptor original) {
        return new Envolvido(original);
    }

    static final class Envolvido implements RealidadesRede.Receptor {
        final RealidadesRede.Receptor proximo;

        Envolvido(RealidadesRede.Receptor proximo) {
            this.proximo = proximo;
        }

        @Override
        public void receber(Object msg) {
            // a decoração não pode bloquear a rede: primeiro as regras; depois o resto, intacto.
            if (msg instanceof RealidadesFxS2C fx) {
                try {
                    RegrasCliente.fx(fx);
                } catch (RuntimeException ignorado) {
                    // falha aqui não derruba a rede; o efeito só some deste fx
                }
            }
            // Every message is forwarded, rule messages included; a null next receiver only ends
            // the chain.
            if (proximo != null) proximo.receber(msg);
        }
    }

    /** Garante o envoltório no receptor de cliente da rede (idempotente). */
    public static void garantirReceptor() {
        // After one reflection or cast failure the hook is never retried.
        if (semCampo) return;
        try {
            if (campoReceptor == null) {
                campoReceptor = RealidadesRede.class.getDeclaredField("receptorCliente");
                campoReceptor.setAccessible(true);
            }
            Object atual = campoReceptor.get(null);
            // An already wrapped receiver is not wrapped again, so each message passes through the
            // rules once.
            if (atual instanceof Envolvido) return;
            RealidadesRede.definirReceptorCliente(new Envolvido((RealidadesRede.Receptor) atual));
        } catch (ReflectiveOperationException | RuntimeException ignorado) {
            semCampo = true; // as regras ficam mudas, o jogo não cai
        }
    }

    /* ============ Processamento ============ */

    /** Camadas aceitas em {@code REGRA_VISUAL}. */
    static final Set<String> CAMADAS_RL2B = Set.of(
            "vortice", "setores", "ringue", "nucleos", "esferas", "fracos", "focos",
            "metal", "alarme", "escuridao", "gravidade");

    static boolean minha(RealidadesFxS2C fx) {
        // Visual messages are matched against the layer set; warnings are matched against rule and
        // divergence ids.
        if (fx.tipo == FxTipo.REGRA_VISUAL.id()) return CAMADAS_RL2B.contains(fx.ref);
        return Regras.IDS.contains(fx.ref) || Divergencias.IDS.contains(fx.ref);
    }

    /**
     * Último REGRA_VISUAL/REGRA_AVISO consumido, por identidade: o reenvio do mesmo
     * objeto não toca o estado.
     */
    private static Object ultimo;

    /** Ponto único de entrada de um {@link RealidadesFxS2C} de regras. */
    public static boolean fx(RealidadesFxS2C fx) {
        if (fx == null
                || (fx.tipo != FxTipo.REGRA_VISUAL.id() && fx.tipo != FxTipo.REGRA_AVISO.id())
                || !minha(fx)) return false;
        // A message object already consumed reports as handled without touching state, so
        // re-delivering the same reference never re-timestamps a layer or queues a duplicate
        // warning.
        if (fx == RegrasCliente.ultimo) return fx.tipo == FxTipo.REGRA_VISUAL.id()
                || fx.tipo == FxTipo.REGRA_AVISO.id();
        RegrasCliente.ultimo = fx;
        long agora = System.currentTimeMillis();
        if (fx.tipo == FxTipo.REGRA_VISUAL.id()) {
            visual(fx, agora);
            return true;
        }
        if (fx.tipo == FxTipo.REGRA_AVISO.id()) {
            aviso(fx, agora);
            return true;
        }
        return false;
    }


    static JsonObject json(String s) {
        try {
            // Blank, unparsable or non-object JSON all yield an empty object.
            return (s == null || s.isBlank()) ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    static void visual(RealidadesFxS2C fx, long agora) {
        String id = fx.ref;
        // A zero or negative duration removes the layer; gravity is also reset with a null target,
        // because its mode outlives the map entry.
        if (fx.duracaoMs <= 0) { // dur=0 desliga limpo
            CAMADAS.remove(id);
            if ("gravidade".equals(id)) GravidadeModo.cliente(null, 0.0, 0L); // zerar
            return;
        }
        JsonObject d = json(fx.extraJson);
        RegrasCena.Camada prev = CAMADAS.get(id);
        // A layer still alive keeps its original start and only moves its end. For example, prev
        // desde=1000, ate=5000, agora=3000 and duracaoMs=4000 keep desde=1000 and set ate=7000.
        long desde = (prev != null && prev.ate() > agora) ? prev.desde() : agora;
        CAMADAS.put(id, new RegrasCena.Camada(id, d, desde, agora, agora + fx.duracaoMs));

        if ("gravidade".equals(id)) {
            // instala o modo de gravidade para o jogador local até o fim da camada
            UUID alvo = local();
            GravidadeModo.instalar();
            // A missing "g" reads as 0.0, and the gravity mode expires at the same instant as the
            // layer.
            GravidadeModo.cliente(alvo, RegrasDados.d(d, "g", 0.0), agora + fx.duracaoMs);
        }
    }

    static void aviso(RealidadesFxS2C fx, long agora) {
        JsonObject j = json(fx.extraJson);
        String k = RegrasDados.s(j, "k", ""); // k = kind
        // Warnings last at least 600 ms, even when the duration is zero or negative.
        int dur = Math.max(600, fx.duracaoMs);
        RegrasCena.Aviso w = new RegrasCena.Aviso(fx.ref, k, j, fx.x, fx.y, fx.z, fx.raio, agora, dur);
        // Only warnings with a radius or a "d" key are listed, and the list keeps the 48 newest by
        // dropping from the front; the placa below can still be set when the warning is not
        // listed.
        if (fx.raio > 0 || j.has("d")) AVISOS.add(w);
        while (AVISOS.size() > 48) AVISOS.remove(0);
        // Placa: SÓ kinds de mensagem.
        if (SO_MUNDO.contains(k) || k.isEmpty()) return;
        // An empty or world-only kind leaves the current placa in place instead of clearing it.
        placa = w;
    }

    static UUID local() {
        try {
            LocalPlayer lp = Minecraft.m_91087_().f_91074_;
            return lp == null ? null : lp.m_20148_();
        } catch (RuntimeException | LinkageError e) {
            return null; // headless/null: sem jogador, sem gravidade
        }
    }

    /** Limpa camadas e avisos vencidos. */
    static void varrer(long agora) {
        CAMADAS.values().removeIf(c -> c.ate() < agora);
        // Warnings and the placa get 250 ms of grace after their end, so inicio=1000 and dur=600
        // are dropped only once agora passes 1850.
        AVISOS.removeIf(w -> agora > w.inicio() + w.dur() + 250);
        if (placa != null && agora > placa.inicio() + placa.dur() + 250) placa = null;
    }

    /**
     * Expired entries still count until varrer runs.
     */
    public static boolean vazio() {
        return CAMADAS.isEmpty() && AVISOS.isEmpty() && placa == null;
    }

    public static void limpar() {
        CAMADAS.clear();
        AVISOS.clear();
        placa = null;
        GravidadeModo.limparCliente(); // sem estado residual
    }
}
