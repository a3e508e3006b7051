/*
 * Builds and sends the racial tree packets for one player or entity. sync and montarSync send the
 * full tree snapshot. estado sends the per-passive timer list, throttled by INTERVALO_ESTADO and
 * skipped when mesmo finds nothing changed beyond timer drift; it keeps its state in the enviado,
 * enviadoTick and sujo fields of LinhagemRuntime.Jogador. marca and marcaRemovida push target
 * marks, and cena opens a fight scene packet.
 */
package com.dragonminez.champions.linhagem;

import com.dragonminez.champions.fight.FightNet;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.linhagem.net.LinhagemEstadoS2C;
import com.dragonminez.champions.linhagem.net.LinhagemMarcaS2C;
import com.dragonminez.champions.linhagem.net.LinhagemSyncS2C;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class LinhagemRede {

    /**
     * Minimum gap, in the units of agora, between two state packets to the same player.
     */
    static final int INTERVALO_ESTADO = 4;

    private LinhagemRede() {}

    public static void sync(ServerPlayer p, StatsData d, byte resultado) {
        // Players whose f_8906_ is null are skipped, here and in estado.
        if (p == null || p.f_8906_ == null) return;
        NetworkHandler.sendToPlayer(montarSync(d, LinhagemIds.racaDe(d), resultado,
                LinhagemServico.suspensa(p)), p);
    }

    public static LinhagemSyncS2C montarSync(StatsData d, int raca, byte resultado) {
        return montarSync(d, raca, resultado, false);
    }

    public static LinhagemSyncS2C montarSync(StatsData d, int raca,
                                            byte resultado, boolean suspensa) {
        LinhagemConfig.Valores c = LinhagemConfig.get();
        // A null StatsData falls back to a fresh tree so the snapshot can still be built.
        RacialTreeData t = d == null ? new RacialTreeData() : d.getRacialTree();
        int[] pf = t.porFonte();
        byte[] porFonte = new byte[4];
        for (int i = 0; i < porFonte.length; i++) {
            // Counts are clamped to 0..255 before the byte cast. Values above 127 are stored as
            // negative bytes, so 255 becomes -1.
            porFonte[i] = (byte) Math.min(255, Math.max(0, pf[i]));
        }
        // The tree counts as enabled only with the config switch on and a known race. When it is
        // disabled, the result code is replaced by 4.
        boolean habilitado = c.enabled && raca >= 0;
        List<LinhagemSyncS2C.Ajuste> ajustes = new ArrayList<>();
        for (LinhagemConfig.Ajuste a : LinhagemConfig.ajustes()) {
            ajustes.add(new LinhagemSyncS2C.Ajuste(a.global(), a.param(), a.pve(), a.pvp()));
        }
        return new LinhagemSyncS2C(habilitado, raca,
                t.total(), t.gasto(), t.desbloqueadas(), t.respecs(),
                c.respec.zeni, c.respec.comando, porFonte,
                habilitado ? resultado : (byte) 4,
                LinhagemConfig.desligadas(), suspensa, ajustes);
    }

    /**
     * Lists the active passives worth showing: remaining window (clamped to 0..32767, so janelaAte
     * 100 at agora 40 gives 60), cooldown, charges and flags. A passive with no window, charges,
     * cooldown or hidden state is dropped. Keystones sort first, then entries with a window, then
     * those with charges, then the rest, and at most 8 entries are kept.
     */
    static List<LinhagemEstadoS2C.Entrada> entradas(LinhagemRuntime.Jogador j, StatsData d, long agora) {
        List<LinhagemEstadoS2C.Entrada> l = new ArrayList<>();
        for (Passiva pas : j.ativas) {
            int no = pas.no();
            int janela = (int) Math.max(0L, Math.min(32767L, j.janelaAte[no] - agora));
            int recarga = d == null ? 0 : d.getCooldowns().getCooldown(LinhagemEfeitos.chaveRecarga(pas.global()));
            int cargas = j.cargas[no];
            int max = j.cargasMax[no];
            boolean oculto = j.ocultoAte > agora && j.ocultoGlobal == pas.global();
            if (janela <= 0 && cargas <= 0 && recarga <= 0 && !oculto) continue;
            // bit 1 = janela ativa, bit 2 = keystone, bit 4 = oculto
            int flags = (janela > 0 ? 1 : 0)
                    | (pas.keystone() ? 2 : 0)
                    | (oculto ? 4 : 0);
            // Totals take the larger of the stored and current values, so the current value never
            // exceeds its total.
            int recargaTotal = Math.max(recarga, j.recargaTotal[no]);
            l.add(LinhagemEstadoS2C.Entrada.de(no, cargas, max, janela,
                    Math.max(janela, j.janelaTotal[no]), recarga, recargaTotal, flags));
        }
        l.sort(Comparator.comparingInt((LinhagemEstadoS2C.Entrada e) ->
                        (e.flags() & 2) != 0 ? 0 : 1)
                .thenComparingInt(e -> e.janela() > 0 ? 0 : e.cargas() > 0 ? 1 : 2));
        // subList is a view, so the first 8 entries are copied into their own list.
        return l.size() > 8 ? List.copyOf(l.subList(0, 8)) : l;
    }

    static void estado(ServerPlayer p, LinhagemRuntime.Jogador j, StatsData d, long agora) {
        if (p == null || p.f_8906_ == null) return;
        if (agora - j.enviadoTick < INTERVALO_ESTADO) return;
        List<LinhagemEstadoS2C.Entrada> novo = entradas(j, d, agora);
        // sujo forces a send even when the list looks unchanged.
        if (!j.sujo && mesmo(j.enviado, novo, agora - j.enviadoTick)) return;
        j.enviado = novo;
        j.enviadoTick = agora;
        j.sujo = false;
        NetworkHandler.sendToPlayer(new LinhagemEstadoS2C(novo), p);
    }

    /**
     * Treats two lists as equal when all exact fields match and each timer, aged by the ticks
     * passed, is within 2 of the new one. For example, an old janela of 50 after 4 ticks gives 46,
     * so a new 45 still counts as the same.
     */
    static boolean mesmo(List<LinhagemEstadoS2C.Entrada> a, List<LinhagemEstadoS2C.Entrada> b, long passou) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            LinhagemEstadoS2C.Entrada x = a.get(i);
            LinhagemEstadoS2C.Entrada y = b.get(i);
            if (x.no() != y.no() || x.cargas() != y.cargas()
                    || x.cargasMax() != y.cargasMax() || x.flags() != y.flags()
                    || x.janelaTotal() != y.janelaTotal()
                    || x.recargaTotal() != y.recargaTotal()) return false;
            if (Math.abs(Math.max(0L, x.janela() - passou) - y.janela()) > 2) return false;
            if (Math.abs(Math.max(0L, x.recarga() - passou) - y.recarga()) > 2) return false;
        }
        return true;
    }

    static void marca(LivingEntity alvo, ServerPlayer dono, int global, int contagem, int max, int ticks) {
        if (alvo == null || dono == null) return;
        LinhagemMarcaS2C m = LinhagemMarcaS2C.de(alvo.m_19879_(), dono.m_19879_(),
                global, contagem, max, ticks);
        NetworkHandler.sendToTrackingEntityAndSelf(m, alvo);
        // The owner is sent a separate copy when it is not the marked entity itself.
        if (dono != alvo && dono.f_8906_ != null) NetworkHandler.sendToPlayer(m, dono);
    }

    /**
     * Clears a mark on clients by sending a zeroed count, max and ticks. It searches every level
     * for the target UUID, sends from the first level that holds it as a living entity, and does
     * nothing when no level does.
     */
    static void marcaRemovida(UUID alvoId, LinhagemRuntime.Marca m, MinecraftServer server) {
        if (server == null) return;
        for (ServerLevel level : server.m_129785_()) {
            if (!(level.m_8791_(alvoId) instanceof LivingEntity alvo)) continue;
            LinhagemMarcaS2C pacote = LinhagemMarcaS2C.de(alvo.m_19879_(),
                    m.donoId(), m.global(), 0, 0, 0);
            NetworkHandler.sendToTrackingEntityAndSelf(pacote, alvo);
            ServerPlayer dono = server.m_6846_().m_11259_(m.dono());
            if (dono != null && dono != alvo) NetworkHandler.sendToPlayer(pacote, dono);
            return;
        }
    }

    static void cena(ServerPlayer dono, LivingEntity alvo, int global, int fase, int variante) {
        cena(dono, alvo, global, fase, variante, null);
    }

    static void cena(ServerPlayer dono, LivingEntity alvo, int global, int fase,
                     int variante, Vec3 ponto) {
        if (dono == null || global < 0) return;
        // The session uses a random id, and -1 as the target id when there is no target.
        FightNet.Session s = new FightNet.Session(
                12, UUID.randomUUID(),
                dono.m_19879_(), alvo == null ? -1 : alvo.m_19879_());
        // na fase 3 a cena fica no dono, não no alvo
        Vec3 pos = ponto != null ? ponto
                : alvo != null && fase != 3
                ? alvo.m_20182_() : dono.m_20182_();
        FightSceneS2C pacote = s.open(0,
                global, fase, pos, variante);
        FightNet.send(pacote, dono, alvo);
    }
}
