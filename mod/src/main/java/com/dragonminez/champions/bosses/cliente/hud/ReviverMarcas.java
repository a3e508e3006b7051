package com.dragonminez.champions.bosses.cliente.hud;

import com.dragonminez.champions.bosses.comum.BossFxVisao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Estado das marcas de aliados caídos e dos avisos do jogo do reviver — sem Minecraft dentro.
 * Marcas e avisos vêm dos FX do servidor.
 */
public final class ReviverMarcas {

    /** Tempo de vida do aviso na tela. */
    public static final long AVISO_MS = 3_200L;
    /** Idade máxima da queda (relógio do servidor) pra ainda virar aviso. */
    public static final long CAIU_RECENTE_MS = 3_000L;
    /** Folga após o fim antes de descartar uma marca vencida. */
    public static final long SOBRA_MS = 2_000L;

    /**
     * Notice types. Only CAIU plays SOM_CAIU; every other type plays SOM_LEVANTOU.
     */
    public static final int CAIU = 0;
    public static final int LEVANTOU = 1;
    public static final int EU_LEVANTEI = 2;
    /** O jogador local foi levantado. */
    public static final int ME_LEVANTARAM = 3;

    public static final int SOM_NADA = 0;
    public static final int SOM_CAIU = 1;
    public static final int SOM_LEVANTOU = 2;

    /**
     * Uma marca de aliado caído.
     * Tempos em ms do relógio do servidor; {@code quem} = nome de quem está reanimando.
     */
    public static final class Marca {
        /**
         * Mutable: a repeated aliado_caido for the same id overwrites it in place.
         */
        public int id;
        public String nome = "";
        /** Dimensão da marca. */
        public String dim = "";
        public double x;
        public double y;
        public double z;
        public long inicioMs;
        public long fimMs;
        public String quem = "";

        /** Segundos restantes até o fim. 0 = vencido ou sem prazo. */
        public int segundos(long agoraMs) {
            if (fimMs <= inicioMs) return 0;
            // Rounds up. End 10000 and now 8500 give (1500 + 999) / 1000 = 2. At the end or past
            // it the result is 0.
            return (int) Math.max(0L, (fimMs - agoraMs + 999L) / 1000L);
        }
    }

    /** Um aviso na tela com até dois nomes. */
    public static final class Aviso {
        /** Sequência — forma o id do slot na fileira do ChampionsOverlayFrame. */
        public final int seq;
        public final int tipo;
        public final String a;
        public final String b;
        public final long chegouMs;
        /**
         * Grows only on frames where the notice got a box.
         */
        public long mostradoMs;
        public boolean tocou;

        Aviso(int seq, int tipo, String a, String b, long chegouMs) {
            this.seq = seq;
            this.tipo = tipo;
            this.a = a;
            this.b = b;
            this.chegouMs = chegouMs;
        }

        /**
         * Must be unique per notice because it keys the overlay slot. seq starts at 1.
         */
        public String id() {
            return "reviver_" + seq;
        }

        public boolean acabou() {
            return mostradoMs >= AVISO_MS;
        }

        public float alfa() {
            // Fades in over 160 ms and out over the last 300 ms. At 80 ms alpha is 0.5; at 3050 ms
            // it is 150/300 = 0.5.
            double in = Math.min(1.0, mostradoMs / 160.0);
            double out = Math.min(1.0, (AVISO_MS - mostradoMs) / 300.0);
            return (float) (in * out);
        }
    }

    /**
     * Keyed by entity id, so one mark per entity.
     */
    private final Map<Integer, Marca> marcas = new LinkedHashMap<>();
    private final List<Aviso> avisos = new ArrayList<>();
    /** Chaves {@code id@inicioMs} das quedas já avisadas. */
    private final Set<String> jaAvisados = new HashSet<>();
    private int seq;
    /** Idade máxima de um aviso ainda não mostrado na fila. */
    public static final long FILA_MAX_MS = 8_000L;

    // ────────────────────  entrada do servidor  ────────────────────

    /**
     * Atualiza marcas e avisos a partir de um FX do servidor. {@code agoraMs} = relógio do
     * servidor; {@code agora} = relógio local; {@code quemSouO} = nome do jogador local.
     */
    public synchronized void aoFx(BossFxVisao fx, long agoraMs, long agora, String quemSouO) {
        if (fx == null || fx.fx == null) return;
        switch (fx.fx) {
            case "aliado_caido" -> {
                // extra = "id;Nome".
                int p = fx.extra == null ? -1 : fx.extra.indexOf(';');
                // Rejects a missing ';' and an empty id.
                if (p <= 0) return;
                int id;
                try {
                    id = Integer.parseInt(fx.extra.substring(0, p));
                } catch (NumberFormatException ruim) {
                    return;
                }
                Marca m = marcas.computeIfAbsent(id, k -> new Marca());
                m.id = id;
                m.nome = fx.extra.substring(p + 1);
                m.dim = fx.dim == null ? "" : fx.dim;
                m.x = fx.x;
                m.y = fx.y;
                m.z = fx.z;
                m.inicioMs = fx.inicioMs;
                // A negative duration gives end == start. Such a mark shows 0 seconds and a full
                // bar, and is never expired by marcas().
                m.fimMs = fx.inicioMs + Math.max(0L, fx.duracaoMs);
                m.quem = fx.quem == null ? "" : fx.quem;
                // Só avisa queda recente e ainda não avisada.
                String chave = id + "@" + fx.inicioMs;
                // The key is added before the age check, so a stale fall is recorded and never
                // notified later. With server clock 10000 and start 6000, the age is 4000 > 3000,
                // so there is no notice. A server clock <= 0 always notifies.
                if (jaAvisados.add(chave) && (agoraMs <= 0L || agoraMs - fx.inicioMs <= CAIU_RECENTE_MS)) {
                    avisar(CAIU, m.nome, "", agora);
                }
            }
            case "aliado_caido_fim" -> {
                int p = fx.extra == null ? -1 : fx.extra.indexOf(';');
                if (p > 0) {
                    try {
                        // Removes by id only.
                        marcas.remove(Integer.parseInt(fx.extra.substring(0, p)));
                    } catch (NumberFormatException ignored) {
                        // lixo no extra não derruba o HUD.
                    }
                    // jaAvisados fica: a mesma queda reafirmada não avisa de novo.
                }
            }
            case "aliado_levantou" -> {
                String nome = fx.extra == null ? "" : fx.extra;
                String quem = fx.quem == null ? "" : fx.quem;
                // A marca some na hora.
                marcas.entrySet().removeIf(e -> e.getValue().nome.equals(nome));
                // The local player as reviver takes priority over the local player as the revived
                // one.
                if (quemSouO != null && quemSouO.equals(quem)) {
                    avisar(EU_LEVANTEI, nome, "", agora);
                } else if (quemSouO != null && quemSouO.equals(nome)) {
                    avisar(ME_LEVANTARAM, quem, "", agora);
                } else {
                    avisar(LEVANTOU, quem, nome, agora);
                }
            }
            default -> {
            }
        }
    }

    private void avisar(int tipo, String a, String b, long agoraMs) {
        avisos.add(new Aviso(++seq, tipo, a, b, agoraMs));
        // Teto da fila: descarta os mais antigos.
        while (avisos.size() > 8) avisos.remove(0);
    }

    // ────────────────────  frame  ────────────────────

    /**
     * Marcas desenháveis na dimensão atual; antes descarta as vencidas há mais de
     * {@link #SOBRA_MS}.
     */
    public synchronized List<Marca> marcas(String dimAtual, long agoraMs) {
        // Only marks with a deadline expire. An end of 10000 is dropped once the clock passes
        // 12000.
        marcas.values().removeIf(m -> m.fimMs > m.inicioMs && agoraMs > m.fimMs + SOBRA_MS);
        List<Marca> saida = new ArrayList<>();
        for (Marca m : marcas.values()) {
            // A mark with no dimension shows everywhere; a null current dimension shows all marks.
            if (dimAtual != null && !m.dim.isEmpty() && !m.dim.equals(dimAtual)) continue;
            saida.add(m);
        }
        return saida;
    }

    /** Tem algo pra desenhar no mundo/HUD? */
    public synchronized boolean vazio() {
        return marcas.isEmpty() && avisos.isEmpty();
    }

    public synchronized List<Aviso> avisos(long agoraMs) {
        // A notice already shown never expires by age; only mostrou removes it.
        avisos.removeIf(a -> !a.tocou && agoraMs - a.chegouMs > FILA_MAX_MS); // nunca mostrado e velho demais
        // Returns a copy, so the caller can call mostrou while iterating.
        return new ArrayList<>(avisos);
    }

    /**
     * Avança um aviso visível; retorna o som a tocar no primeiro quadro dele (senão
     * {@link #SOM_NADA}). Remove o aviso quando o tempo dele acaba.
     */
    public synchronized int mostrou(Aviso aviso, long deltaMs) {
        int som = SOM_NADA;
        // The sound is returned only on the first call for a notice.
        if (!aviso.tocou) {
            aviso.tocou = true;
            som = aviso.tipo == CAIU ? SOM_CAIU : SOM_LEVANTOU;
        }
        aviso.mostradoMs += Math.max(0L, deltaMs);
        if (aviso.acabou()) avisos.remove(aviso);
        return som;
    }

    public synchronized void limpar() {
        marcas.clear();
        avisos.clear();
        jaAvisados.clear();
    }
}
