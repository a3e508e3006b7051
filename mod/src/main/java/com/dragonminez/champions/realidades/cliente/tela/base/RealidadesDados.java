/*
 * Keeps the client's copy of the run state and the server's tab views, fed by `receber`, which
 * sorts each incoming packet by type into static fields. Every update except FX ends in `avisar`,
 * which bumps `versao` and runs the registered listeners, so screens can either subscribe or poll
 * the counter. FX packets go only to the FX consumers and leave `versao` unchanged. The server
 * clock offset taken from each state packet drives `agoraServidor`, `local` and `tempoCorrida`.
 * `limpar` wipes the shared state and still notifies the listeners.
 */
package com.dragonminez.champions.realidades.cliente.tela.base;

import com.dragonminez.champions.realidades.comum.Aba;
import com.dragonminez.champions.realidades.comum.FaseSubida;
import com.dragonminez.champions.realidades.rede.RealidadesEscolhaS2C;
import com.dragonminez.champions.realidades.rede.RealidadesEstadoS2C;
import com.dragonminez.champions.realidades.rede.RealidadesFxS2C;
import com.dragonminez.champions.realidades.rede.RealidadesRankS2C;
import com.dragonminez.champions.realidades.rede.RealidadesResultadoS2C;
import com.dragonminez.champions.realidades.rede.RealidadesTelaS2C;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/** Espelho cliente do estado da subida e das vistas do servidor. */
public final class RealidadesDados {
    private RealidadesDados() {}

    private static RealidadesEstadoS2C estado;
    /**
     * The server time minus the local time at receipt of the last state. It is only applied once
     * `temOffset` is set, so before the first state both conversions return their input unchanged.
     */
    private static long offset;
    private static boolean temOffset;
    private static long estadoEm;
    private static boolean ativo;

    private static Vistas.Mapa mapa;
    private static Vistas.Oficina oficina;
    private static Vistas.Lab lab;
    private static Vistas.Arquivo arquivo;
    private static Vistas.Resultado resultado;
    /**
     * This stays set when `resultadoVisto` clears `resultado`. It can also be filled from a
     * RESULTADO_ULTIMO tab, so it outlives the one-shot result screen.
     */
    private static Vistas.Resultado ultimoResultado;
    private static RealidadesEscolhaS2C escolha;
    private static long escolhaEm;

    /**
     * Pages are keyed by `chaveRank`. `RANK_EM` is keyed by board alone and holds the receipt time
     * of the newest page of that board.
     */
    private static final Map<Integer, RealidadesRankS2C> RANK = new HashMap<>();
    private static final Map<Integer, Long> RANK_EM = new HashMap<>();

    /**
     * These hold the prototypes and the reality id from the last state packet seen inside a run.
     * They are copied into each result built by `resultado`.
     */
    private static final java.util.List<RealidadesEstadoS2C.Prototipo> ULTIMOS_PROTOTIPOS = new java.util.ArrayList<>();
    private static String ultimaRealidade = "";

    private static int versao;
    /**
     * Copy-on-write lists let a listener register or unregister while `avisar` or an FX dispatch
     * is iterating.
     */
    private static final java.util.List<Runnable> OUVINTES = new java.util.concurrent.CopyOnWriteArrayList<>();
    private static final java.util.List<java.util.function.Consumer<RealidadesFxS2C>> OUVINTES_FX = new java.util.concurrent.CopyOnWriteArrayList<>();

    public static void ouvir(Runnable ouvinte) {
        // Null listeners are ignored, and so are listeners already present by `equals`, so
        // registering twice does not cause double calls.
        if (ouvinte != null && !OUVINTES.contains(ouvinte)) OUVINTES.add(ouvinte);
    }

    public static void pararDeOuvir(Runnable ouvinte) {
        OUVINTES.remove(ouvinte);
    }

    public static void ouvirFx(java.util.function.Consumer<RealidadesFxS2C> destino) {
        if (destino != null && !OUVINTES_FX.contains(destino)) OUVINTES_FX.add(destino);
    }

    public static void pararDeOuvirFx(java.util.function.Consumer<RealidadesFxS2C> destino) {
        OUVINTES_FX.remove(destino);
    }

    private static void avisar() {
        // `versao` rises before the callbacks run, so a listener reading it sees the new value. A
        // listener that throws is skipped and the rest still run.
        versao++;
        for (Runnable r : OUVINTES) {
            try { r.run(); } catch (RuntimeException ignored) {}
        }
    }

    public static int versao() {
        return versao;
    }

    public static void receber(Object pacote, long recebidoLocalMs) {
        // Packets of unknown type are silently ignored.
        if (pacote instanceof RealidadesEstadoS2C estado) estado(estado, recebidoLocalMs);
        else if (pacote instanceof RealidadesTelaS2C tela) tela(tela, recebidoLocalMs);
        else if (pacote instanceof RealidadesRankS2C rank) {
            // A page with the same board and page number replaces the old one.
            RANK.put(chaveRank(rank.quadro, rank.pagina), rank);
            RANK_EM.put(rank.quadro, recebidoLocalMs);
            avisar();
        } else if (pacote instanceof RealidadesEscolhaS2C escolha) {
            RealidadesDados.escolha = escolha;
            escolhaEm = recebidoLocalMs;
            avisar();
        } else if (pacote instanceof RealidadesResultadoS2C resultado) resultado(resultado, recebidoLocalMs);
        else if (pacote instanceof RealidadesFxS2C fx) {
            for (java.util.function.Consumer<RealidadesFxS2C> receptor : OUVINTES_FX) {
                try { receptor.accept(fx); } catch (RuntimeException ignored) {}
            }
        }
    }

    static void estado(RealidadesEstadoS2C pacote, long recebidoLocalMs) {
        estado = pacote;
        estadoEm = recebidoLocalMs;
        // For example, a server time of 10000 received at local 9800 gives an offset of 200, so
        // `agoraServidor(9900)` returns 10100.
        offset = pacote.agoraServidorMs - recebidoLocalMs;
        temOffset = true;
        ativo = pacote.ativo;
        // This only runs while the phase is not NENHUMA. The state that ends a run therefore keeps
        // the earlier prototypes and reality for the result.
        if (dentro(pacote)) {
            ULTIMOS_PROTOTIPOS.clear();
            ULTIMOS_PROTOTIPOS.addAll(pacote.prototipos);
            // An empty id does not overwrite the last known reality.
            if (!pacote.realidadeId.isEmpty()) ultimaRealidade = pacote.realidadeId;
        }
        // a escolha guardada é da vez anterior: depois de alguns segundos sem nova, descarta-a
        if (pacote.fase != FaseSubida.NEXO.ordinal() && recebidoLocalMs - escolhaEm > 3000) escolha = null;
        avisar();
    }

    static void tela(RealidadesTelaS2C pacote, long recebidoLocalMs) {
        Aba aba = Aba.de(pacote.aba);
        JsonObject json = Vistas.json(pacote.json);
        // Tabs without their own case, including any that `Aba.de` maps elsewhere, go to the map
        // view.
        switch (aba) {
            case OFICINA -> oficina = Vistas.Oficina.de(json, recebidoLocalMs);
            case LABORATORIO -> lab = Vistas.Lab.de(json, recebidoLocalMs);
            case ARQUIVO -> arquivo = Vistas.Arquivo.de(json, recebidoLocalMs);
            case RESULTADO_ULTIMO -> {
                Vistas.Resultado vindo = Vistas.Resultado.deJson(json, recebidoLocalMs);
                // If `deJson` returns null, the previous last result is kept.
                if (vindo != null) ultimoResultado = vindo;
            }
            default -> mapa = Vistas.Mapa.de(json, recebidoLocalMs);
        }
        avisar();
    }

    static void resultado(RealidadesResultadoS2C pacote, long recebidoLocalMs) {
        Vistas.Resultado novo = Vistas.Resultado.de(pacote.subida, pacote.rota, pacote.resultado, pacote.tempoMs, pacote.recordePessoal, pacote.quedas, pacote.vestigios, pacote.nota, pacote.posicaoSemana, pacote.subiu, pacote.marcosJson, recebidoLocalMs);
        // The result packet carries no prototypes, so the id and mk of each one are copied from
        // the last in-run state.
        for (RealidadesEstadoS2C.Prototipo p : ULTIMOS_PROTOTIPOS) {
            novo.prototipos.add(p.id());
            novo.prototiposMk.add(p.mk());
        }
        novo.ultimaRealidade = ultimaRealidade;
        resultado = novo;
        ultimoResultado = novo;
        avisar();
    }

    public static boolean dentro(RealidadesEstadoS2C estado) {
        // A null state counts as outside a run.
        return estado != null && estado.fase != FaseSubida.NENHUMA.ordinal();
    }

    public static boolean ativo() { return ativo; }

    public static RealidadesEstadoS2C estado() { return estado; }

    public static boolean emSubida() {
        // The FILA phase is still inside but is not a climb in progress.
        return dentro(estado) && estado.fase != FaseSubida.FILA.ordinal();
    }

    public static FaseSubida fase() {
        if (estado == null) return FaseSubida.NENHUMA;
        // Out-of-range ordinals are clamped, not rejected: -1 becomes NENHUMA's index 0, and 99
        // becomes the last constant.
        int bruta = Math.max(0, Math.min(FaseSubida.values().length - 1, estado.fase));
        return FaseSubida.values()[bruta];
    }

    public static Vistas.Mapa mapa() { return mapa; }

    public static Vistas.Oficina oficina() { return oficina; }

    public static Vistas.Lab lab() { return lab; }

    public static Vistas.Arquivo arquivo() { return arquivo; }

    public static Vistas.Resultado resultado() { return resultado; }

    public static Vistas.Resultado ultimoResultado() { return ultimoResultado; }

    public static void resultadoVisto() { resultado = null; }

    public static RealidadesEscolhaS2C escolha() { return escolha; }

    public static long escolhaEm() { return escolhaEm; }

    public static RealidadesRankS2C rank(int quadro, int pagina) {
        return RANK.get(chaveRank(quadro, pagina));
    }

    /**
     * Page 0 of the board wins if it is cached. Otherwise this returns whichever cached page the
     * HashMap iteration reaches last, which has no defined order.
     */
    public static RealidadesRankS2C rankQualquer(int quadro) {
        RealidadesRankS2C melhor = null;
        for (Map.Entry<Integer, RealidadesRankS2C> e : RANK.entrySet()) {
            if (e.getKey() / 1000 != quadro) continue;
            if (melhor == null || e.getValue().pagina == 0) melhor = e.getValue();
        }
        return melhor;
    }

    public static long rankEm(int quadro) {
        return RANK_EM.getOrDefault(quadro, 0L);
    }

    static int chaveRank(int quadro, int pagina) {
        // The page is clamped to the range 0–999 so it never spills into the next board. For
        // example, board 2 with page 1500 gives 2999, and page -3 gives 2000.
        return quadro * 1000 + Math.max(0, Math.min(999, pagina));
    }

    public static long agoraServidor(long agoraLocalMs) {
        return agoraLocalMs + (temOffset ? offset : 0L);
    }

    public static long local(long agoraServidorMs) {
        return agoraServidorMs - (temOffset ? offset : 0L);
    }

    public static long estadoEm() { return estadoEm; }

    public static long tempoCorrida(long agoraLocalMs) {
        RealidadesEstadoS2C estado = RealidadesDados.estado;
        if (estado == null) return 0L;
        // Time is added only while the server clock runs. For example, tempoMs 5000 received at
        // local 1000 and read at 1750 gives 5750. A local clock behind `estadoEm` adds 0.
        return estado.tempoMs + (estado.relogioCorrendo ? Math.max(0L, agoraLocalMs - estadoEm) : 0L);
    }

    /**
     * `estadoEm` and `escolhaEm` are not reset here.
     */
    public static void limpar() {
        estado = null;
        temOffset = false;
        offset = 0L;
        ativo = false;
        mapa = null;
        oficina = null;
        lab = null;
        arquivo = null;
        resultado = null;
        ultimoResultado = null;
        escolha = null;
        RANK.clear();
        RANK_EM.clear();
        ULTIMOS_PROTOTIPOS.clear();
        ultimaRealidade = "";
        avisar();
    }

    /**
     * Fills the views without any state packet. `resultado` is left as it is, so the one-shot
     * result screen is not triggered.
     */
    public static void exemplo(Vistas.Mapa m, Vistas.Oficina o, Vistas.Lab l, Vistas.Arquivo a, Vistas.Resultado r) {
        mapa = m;
        oficina = o;
        lab = l;
        arquivo = a;
        ultimoResultado = r;
        ativo = true;
        avisar();
    }
}
