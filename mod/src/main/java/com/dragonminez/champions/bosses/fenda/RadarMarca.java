package com.dragonminez.champions.bosses.fenda;

import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;

import net.minecraft.server.level.ServerPlayer;

/**
 * Marca um ponto (planeta) no radar do jogador com o FX {@code radar_marca},
 * com o nome junto, enviado pelo canal compartilhado.
 */
public final class RadarMarca {

    public static final String FX = "radar_marca";
    /** Prefixo do eventoId das marcas. */
    public static final String PREFIXO = "marca:";
    /** Limites de id, nome e duracao enviados. */
    public static final int MAX_ID = 64;
    public static final int MAX_NOME = 96;
    public static final long MAX_MS = 86_400_000L;

    private RadarMarca() {
    }

    /** Marca um ponto na dimensao do espaco da config. */
    public static void mostrar(ServerPlayer p, String id, String nome, int cor,
                               double x, double y, double z, long duracaoMs) {
        mostrar(p, id, nome, cor, ChampionsCosmosConfig.get().spaceDimension, x, y, z, duracaoMs);
    }

    /** Marca um ponto; a duracao fica entre 0 e {@link #MAX_MS}. */
    public static void mostrar(ServerPlayer p, String id, String nome, int cor,
                               String dim, double x, double y, double z, long duracaoMs) {
        // Invalid ids and non-finite coordinates are dropped silently; nothing is sent.
        if (p == null || !idValido(id) || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return;
        }
        BossFxVisao v = new BossFxVisao();
        // tirar builds the same eventoId, so removal needs the same id.
        v.eventoId = PREFIXO + id;
        v.fx = FX;
        v.dim = dim == null ? "" : dim;
        v.x = x;
        v.y = y;
        v.z = z;
        // Keeps only the low 24 RGB bits.
        v.cor = cor & 0xFFFFFF;
        v.inicioMs = System.currentTimeMillis();
        // A negative duration becomes 0, the same value tirar sends to remove a mark.
        v.duracaoMs = Math.max(0, Math.min(MAX_MS, duracaoMs));
        // Names are cut to 96 characters; null becomes empty.
        v.extra = nome == null ? "" : nome.length() > MAX_NOME ? nome.substring(0, MAX_NOME) : nome;
        BossesRede.enviarCompartilhado(p, 3, BossesRede.json(v));
    }

    /** Remove a marca (duracao zero). */
    public static void tirar(ServerPlayer p, String id) {
        if (p == null || !idValido(id)) {
            return;
        }
        BossFxVisao v = new BossFxVisao();
        v.eventoId = PREFIXO + id;
        v.fx = FX;
        v.inicioMs = System.currentTimeMillis();
        v.duracaoMs = 0;
        BossesRede.enviarCompartilhado(p, 3, BossesRede.json(v));
    }

    private static boolean idValido(String id) {
        // Blank ids and ids over 64 characters are rejected.
        return id != null && !id.isBlank() && id.length() <= MAX_ID;
    }
}
