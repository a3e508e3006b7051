package com.dragonminez.champions.garimpo.cliente;

import com.dragonminez.champions.garimpo.cliente.fx.GxFlutua;
import com.dragonminez.champions.garimpo.rede.GarimpoMapaS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoMundoS2C;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Decide se uma cápsula do Garimpo está "no ar", a partir do chão sob ela e da distância ao ponto de
 * ejeção da extratora mais próxima (a regra fica em {@link GxFlutua}).
 * <p>
 * O resultado fica guardado por 2s enquanto a cápsula não muda de posição, para não refazer a
 * varredura vertical a cada frame.
 */
final class GarimpoFlutua {

    private GarimpoFlutua() {}

    private record Visto(double x, double y, double z, boolean ar, long ms) {}

    /** Cache por id da cápsula. */
    private static final Map<Integer, Visto> VISTOS = new HashMap<>();

    static boolean noAr(GarimpoMundoS2C.Capsula k) {
        var mc = Minecraft.m_91087_();
        Level lv = mc.f_91073_;
        if (lv == null) return false;
        long agora = GarimpoCliente.agora();
        Visto v = VISTOS.get(k.id());
        // A hit requires the exact same position and an age under 2000 ms; any movement triggers a
        // new scan.
        if (v != null && v.x == k.x() && v.y == k.y() && v.z == k.z() && agora - v.ms < 2000L)
            return v.ar;
        boolean ar = GxFlutua.flutua(temChao(lv, k.x(), k.y(), k.z()), distEjecao(k.x(), k.y(), k.z()));
        // The whole cache is dropped past 64 entries, since ids of vanished capsules are never
        // removed individually.
        if (VISTOS.size() > 64) VISTOS.clear(); // nunca acumula
        VISTOS.put(k.id(), new Visto(k.x(), k.y(), k.z(), ar, agora));
        return ar;
    }

    static boolean temChao(Level lv, double x, double y, double z) {
        // floor keeps negative coordinates in the right block, e.g. -0.5 goes to -1.
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        // One mutable position is reused across all probes of the scan.
        var p = new BlockPos.MutableBlockPos();
        return GxFlutua.temChao(y, by -> {
            p.m_122178_(bx, by, bz);
            BlockState st = lv.m_8055_(p);
            // Conta como chão um bloco com colisão ou com fluido.
            return !st.m_60812_(lv, p).m_83281_() || !st.m_60819_().m_76178_();
        });
    }

    /** Distância ao ponto de ejeção da extratora mais próxima; MAX_VALUE sem mapa. */
    static double distEjecao(double x, double y, double z) {
        GarimpoMapaS2C m = GarimpoCliente.mapa;
        // With no map, or a map without extractors, this stays MAX_VALUE.
        double melhor = Double.MAX_VALUE;
        if (m != null) for (var e : m.extratoras) {
            double dx = x - e.ejX(), dy = y - e.ejY(), dz = z - e.ejZ();
            melhor = Math.min(melhor, Math.sqrt(dx * dx + dy * dy + dz * dz));
        }
        return melhor;
    }

    static void limpar() {
        VISTOS.clear();
    }
}
