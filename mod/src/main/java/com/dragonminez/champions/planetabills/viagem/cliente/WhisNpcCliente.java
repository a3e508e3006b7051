/*
 * Hides Whis NPCs on the client while a travel session runs, and plays a short glow wherever an
 * NPC vanishes or comes back. The shared WhisNpcNaViagem window decides which NPCs are hidden, and
 * its tique and fechar calls return the ids to show again, which voltar turns into "arrival"
 * glows. BRILHOS holds at most eight glows, each tagged with its world and start time. fimDoTique
 * prunes stale glows each tick, and desenhar draws the ones that belong to the current world.
 */
package com.dragonminez.champions.planetabills.viagem.cliente;

import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.npc.whis.WhisEntity;
import com.dragonminez.champions.planetabills.viagem.ViagemFx;
import com.dragonminez.champions.planetabills.viagem.ViagemRoteiro;
import com.dragonminez.champions.planetabills.viagem.WhisNpcNaViagem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

final class WhisNpcCliente {

    private WhisNpcCliente() {
    }

    static final WhisNpcNaViagem JANELA = new WhisNpcNaViagem();

    record Brilho(Object mundo, double x, double y, double z, float inicio, boolean some) {
    }

    static final List<Brilho> BRILHOS = new ArrayList<>();
    static final int MAX_BRILHOS = 8;

    /**
     * True only for an NPC with a non-negative id, while the window is open and the window chooses
     * to hide that id at its world and position.
     */
    static boolean esconde(WhisEntity npc) {
        return npc != null && npc.m_19879_() >= 0
                && JANELA.aberta()
                && JANELA.esconde(npc.m_19879_(), npc.m_9236_().m_46472_(), npc.m_20185_(), npc.m_20186_(), npc.m_20189_());
    }

    static void tique(ViagemCliente.Sessao sessao, Minecraft mc, LocalPlayer jogador,
            ViagemRoteiro.Fase fase, double progresso, boolean pausada) {
        // Apprentice sessions, sessions without a Whis, or a failed Whis close the window and show
        // every NPC it was hiding.
        if (sessao.aprendiz || sessao.whis == null || ViagemPalco.whisFalhou(sessao)) {
            voltar(mc, JANELA.fechar());
            return;
        }
        // The state before the tick is kept so the tick on which the window opens can be detected.
        boolean aberta = JANELA.aberta();
        // The window's tique returns the ids it stops hiding, and voltar gives each of them an
        // arrival glow.
        voltar(mc, JANELA.tique(sessao.id, WhisNpcNaViagem.querEsconder(fase, progresso, pausada),
                mc.f_91073_.m_46472_(), jogador.m_20185_(), jogador.m_20186_(), jogador.m_20189_(),
                FightClock.now(), WhisNpcNaViagem.prazoS(sessao.correnteS)));
        // Only on the tick the window opens during PARTIDA does each nearby NPC that is now hidden
        // get a vanishing glow.
        if (!aberta && JANELA.aberta() && fase == ViagemRoteiro.Fase.PARTIDA) {
            for (WhisEntity npc : npcs(mc.f_91073_, jogador.m_20185_(), jogador.m_20186_(), jogador.m_20189_())) {
                if (esconde(npc)) brilho(npc, true);
            }
        }
    }

    static void fechar() {
        // If the client lookup or the glow fails, the window is still closed so it cannot stay
        // open, and those glows are lost.
        try {
            voltar(Minecraft.m_91087_(), JANELA.fechar());
        } catch (RuntimeException | LinkageError ignored) {
            JANELA.fechar();
        }
    }

    static void soltar() {
        // Releases the window and drops every glow without playing any reappearance.
        JANELA.soltar();
        BRILHOS.clear();
    }

    static void fimDoTique(Minecraft mc, boolean jogando) {
        // Once the player is no longer in play, an open window is closed.
        if (!jogando && JANELA.aberta()) fechar();
        if (BRILHOS.isEmpty()) return;
        float agora = FightClock.now();
        ResourceKey<Level> mundoAtual = mc.f_91073_ == null ? null : mc.f_91073_.m_46472_();
        // Drops glows from other worlds or older than 26 clock units; one started at 100 is
        // removed at 127.
        BRILHOS.removeIf(b -> !Objects.equals(b.mundo(), mundoAtual) || agora - b.inicio() > 26.0);
    }

    static boolean npcPerto(Level mundo, double x, double y, double z) {
        return !npcs(mundo, x, y, z).isEmpty();
    }

    private static List<WhisEntity> npcs(Level mundo, double x, double y, double z) {
        // A null world gives an empty list, so npcPerto is false.
        if (mundo == null) return List.of();
        final double raio = 80.0;
        // Searches an 80-block cube around the point, then keeps living NPCs with a valid id that
        // WhisNpcNaViagem.perto accepts.
        return mundo.m_6443_(WhisEntity.class,
                new AABB(x - raio, y - raio, z - raio, x + raio, y + raio, z + raio),
                npc -> npc.m_19879_() >= 0 && npc.m_6084_()
                        && WhisNpcNaViagem.perto(x, y, z, npc.m_20185_(), npc.m_20186_(), npc.m_20189_()));
    }

    private static void voltar(Minecraft mc, List<Integer> ids) {
        if (ids.isEmpty() || mc == null || mc.f_91073_ == null) return;
        for (int id : ids) {
            // Ids whose entity is gone, dead or not a Whis get no glow.
            if (mc.f_91073_.m_6815_(id) instanceof WhisEntity npc && npc.m_6084_()) brilho(npc, false);
        }
    }

    private static void brilho(WhisEntity npc, boolean some) {
        // When the list is full, the oldest glow at index 0 is dropped to make room.
        if (BRILHOS.size() >= MAX_BRILHOS) BRILHOS.remove(0);
        BRILHOS.add(new Brilho(npc.m_9236_().m_46472_(),
                npc.m_20185_(), npc.m_20186_(), npc.m_20189_(), FightClock.now(), some));
    }

    static boolean temBrilho() {
        return !BRILHOS.isEmpty();
    }

    static void desenhar(PincelFx pincel) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        ResourceKey<Level> mundoAtual = mc.f_91073_.m_46472_();
        float agora = FightClock.now();
        for (Brilho b : BRILHOS) {
            if (!Objects.equals(b.mundo(), mundoAtual)) continue;
            // Age is elapsed clock units divided by 20, so 40 units give 2.0.
            double idade = (agora - b.inicio()) / 20.0;
            if (b.some()) {
                ViagemFx.someNaLuz(pincel, b.x(), b.y() + 1.2, b.z(), idade);
            } else {
                ViagemFx.chegaNaLuz(pincel, b.x(), b.y() + 1.3, b.z(), idade);
            }
        }
    }
}
