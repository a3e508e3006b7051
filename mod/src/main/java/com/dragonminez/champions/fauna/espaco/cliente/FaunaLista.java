package com.dragonminez.champions.fauna.espaco.cliente;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Corpos vindos de uma lista por id: suaviza as posicoes recebidas e os coloca no FaunaCorpos,
 * escondendo os que estao perto de uma entidade da mesma especie.
 */
public final class FaunaLista {

    /** Prefixo das chaves destes corpos no FaunaCorpos. */
    static final String PREFIXO = "lista:";

    private FaunaLista() {}

    /** Corpo da lista: s = ultima posicao recebida, v = velocidade estimada, d = posicao exibida
     *  (suavizada). */
    static final class Item {
        String especie;
        double sx, sy, sz;
        double vx, vy, vz;
        double dx, dy, dz;
        float yaw, escala = 1f;
        long ms;
        boolean desenhado;
    }

    private static final Map<Integer, Item> ITENS = new HashMap<>();

    /**
     * Chegou posicao daquele corpo: estima a velocidade pela posicao anterior (so com intervalo
     * entre 0.2s e 10s, senao zera). Especie nula ou desconhecida tira o corpo.
     */
    public static void atualizar(int id, String especieId, double x, double y, double z, float yaw, float escala, long agoraMs) {
        // A null or unknown species removes the body from both maps.
        if (especieId == null || DesenhoEspecies.de(especieId) == null) { tirar(id); return; }
        Item it = ITENS.get(id);
        // A new id or a changed species starts fresh: zero velocity, display position at the
        // received point.
        if (it == null || !especieId.equals(it.especie)) {
            it = new Item();
            it.especie = especieId;
            it.dx = x; // spawn nao desliza da origem
            it.dy = y;
            it.dz = z;
            ITENS.put(id, it);
        } else if (agoraMs > it.ms) {
            double dt = (agoraMs - it.ms) / 1000.0;
            // Example: moving 5 blocks in 2s gives 2.5 blocks/s. Gaps outside 0.2..10s give zero
            // velocity.
            if (dt > 0.2 && dt < 10.0) {
                it.vx = (x - it.sx) / dt;
                it.vy = (y - it.sy) / dt;
                it.vz = (z - it.sz) / dt;
            } else {
                it.vx = it.vy = it.vz = 0;
            }
        }
        it.sx = x;
        it.sy = y;
        it.sz = z;
        it.yaw = yaw;
        // A non-positive scale becomes 1.
        it.escala = escala > 0f ? escala : 1f;
        it.ms = agoraMs;
    }

    /** Tira o corpo da lista e do FaunaCorpos. */
    public static void tirar(int id) {
        ITENS.remove(id);
        FaunaCorpos.remover(PREFIXO + id);
    }

    /** Tira todo corpo cujo id nao esta em {@code ids}. */
    public static void manterSo(Set<Integer> ids) {
        Iterator<Map.Entry<Integer, Item>> it = ITENS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Item> e = it.next();
            if (!ids.contains(e.getKey())) {
                FaunaCorpos.remover(PREFIXO + e.getKey());
                it.remove();
            }
        }
    }

    /** Tira todos. */
    public static void limpar() {
        ITENS.clear();
        FaunaCorpos.removerPrefixo(PREFIXO);
    }

    /**
     * Um quadro: extrapola cada corpo pela velocidade (ate 3s), suaviza a posicao exibida atras
     * dela e atualiza o corpo no FaunaCorpos.
     */
    static void quadro(Map<String, List<double[]>> entidades, long agoraMs, float dt) {
        // converge com constante de tempo de 0.45s
        float k = 1f - (float) Math.exp(-dt / 0.45f);
        // With dt = 0.45s, k is about 0.63.
        for (Map.Entry<Integer, Item> e : ITENS.entrySet()) {
            Item it = e.getValue();
            // Extrapolation is held to 0..3s, so a silent body stops at s + 3v.
            double t = Math.min(3.0, Math.max(0.0, (agoraMs - it.ms) / 1000.0));
            double ax = it.sx + it.vx * t;
            double ay = it.sy + it.vy * t;
            double az = it.sz + it.vz * t;
            // primeiro desenho pula direto pra posicao
            if (!it.desenhado) {
                it.dx = ax;
                it.dy = ay;
                it.dz = az;
                it.desenhado = true;
            } else {
                it.dx += (ax - it.dx) * k;
                it.dy += (ay - it.dy) * k;
                it.dz += (az - it.dz) * k;
            }
            FaunaCorpos.Corpo c = FaunaCorpos.colocar(PREFIXO + e.getKey(), it.especie);
            c.x = it.dx;
            c.y = it.dy;
            c.z = it.dz;
            // Guinada pela velocidade horizontal; parado ou devagar usa a guinada recebida.
            double v2 = it.vx * it.vx + it.vz * it.vz;
            // 0.04 is 0.2 blocks/s squared. Moving toward +z gives yaw 0; moving toward +x gives
            // -90.
            c.yaw = v2 > 0.04 ? (float) Math.toDegrees(Math.atan2(-it.vx, it.vz)) : it.yaw;
            c.escala = it.escala;
            // id & 0x3FF gives 0..1023. Times 0.37s, this offsets each body's animation phase.
            c.tempo = agoraMs / 1000.0 + ((e.getKey() & 0x3FF) * 0.37);
            // Example: raio 10 with scale 1 hides the body when a same-species entity is within 9
            // blocks.
            c.visivel = !temEntidadePerto(entidades.get(it.especie), it.dx, it.dy, it.dz,
                    DesenhoEspecies.de(it.especie).raio() * 0.3 * it.escala + 6.0);
        }
    }

    /** Algum centro da lista dentro do raio r? */
    static boolean temEntidadePerto(List<double[]> centros, double x, double y, double z, double r) {
        if (centros == null) return false;
        for (double[] p : centros) {
            double dx = p[0] - x, dy = p[1] - y, dz = p[2] - z;
            // Squared distances with a strict less-than; a centre exactly at r does not count.
            if (dx * dx + dy * dy + dz * dz < r * r) return true;
        }
        return false;
    }

    /** Quantos corpos a lista tem. */
    static int quantos() { return ITENS.size(); }
}
