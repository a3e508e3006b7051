package com.dragonminez.champions.colheita.servidor;

import com.dragonminez.champions.colheita.criatura.ColheitaCriatura;
import com.dragonminez.champions.colheita.criatura.ColheitaCriaturas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** NPCs vivos do mapa. Papeis por npc_id. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ColheitaNpcs {

    /**
     * Key in the entity's persistent data that marks a map NPC. entrou() cancels any entity
     * carrying it whose UUID is not the one registered in VIVOS.
     */
    public static final String TAG = "colheita_npc";

    private ColheitaNpcs() {}

    record Papel(String modelo, float escala) {}

    /** npc_id -> papel (modelo + escala). */
    static final Map<String, Papel> PAPEIS = Map.of(
            "bruxa_do_caldeirao", new Papel("bruxa", 1.0f),
            "bruxa_do_pantano", new Papel("bruxa", 0.95f),
            "fazendeiro_fantasma", new Papel("fazendeiro", 1.0f),
            "eremita_do_bosque", new Papel("eremita", 1.0f),
            "coveiro", new Papel("coveiro", 1.0f),
            "arauto_do_rei", new Papel("arauto", 1.05f));

    /** npc_id -> entidade viva. */
    static final Map<String, UUID> VIVOS = new HashMap<>();
    /**
     * Wall-clock millis before which tique does nothing. limpar() sets it to 0 so the next tick
     * runs at once.
     */
    private static long proxima;

    /** Npcs do mapa: lista mestre se houver, senao derivados das cabines e da primeira zona. */
    static List<ColheitaMapa.Npc> pontos() {
        ColheitaMapa.Estado estado = ColheitaMapa.get();
        // A non-empty master list wins outright; derived points are used only when it is empty.
        if (!estado.npcs().isEmpty()) return estado.npcs();
        List<ColheitaMapa.Npc> derivados = new ArrayList<>();
        for (ColheitaMapa.Cabine cabine : estado.cabines()) {
            if (cabine.id().equals("roleta")) {
                derivados.add(new ColheitaMapa.Npc("bruxa_do_caldeirao", cabine.x() - 2.5, cabine.y(), cabine.z(), 180f));
            }
            if (cabine.id().equals("comunidade")) {
                derivados.add(new ColheitaMapa.Npc("arauto_do_rei", cabine.x() + 2.5, cabine.y(), cabine.z() - 3.0, 180f));
            }
        }
        if (!estado.zonas().isEmpty()) {
            // Fazendeiro perto da borda da primeira zona, do lado do retorno e virado para ele.
            ColheitaMapa.Zona p = estado.zonas().get(0);
            ColheitaMapa.Ponto r = estado.retorno();
            // Horizontal vector from the zone centre toward the return point.
            double dx = r.x() - p.x(), dz = r.z() - p.z();
            // Clamped at 1 so a return point on or very near the centre cannot divide by zero.
            // Example: centre (0,0), return (30,40) gives norma 50.
            double norma = Math.max(1.0, Math.hypot(dx, dz));
            // With zone radius 27, raio is 20, and the example above lands at x 30/50*20+3 = 15, z
            // 40/50*20 = 16. A radius under 7 makes raio negative, which puts the farmer on the
            // side away from the return point.
            double raio = p.raio() - 7.0;
            // Yaw atan2(-dx, dz) points the farmer along (dx, dz), toward the return point.
            derivados.add(new ColheitaMapa.Npc("fazendeiro_fantasma", p.x() + dx / norma * raio + 3.0, p.y(),
                    p.z() + dz / norma * raio, (float) Math.toDegrees(Math.atan2(-dx, dz))));
        }
        return derivados;
    }

    /**
     * Runs at most every 2000 ms. When the map is closed or NPCs are off, it removes the
     * registered ones. Otherwise it respawns each role whose entity is missing or dead.
     */
    static void tique(MinecraftServer servidor, boolean aberto) {
        long agora = System.currentTimeMillis();
        if (agora < proxima) return;
        // The next slot is booked before any work, so early returns still wait the full 2 s.
        proxima = agora + 2000;

        ColheitaMapa.Estado estado = ColheitaMapa.get();
        ServerLevel nivel = ColheitaServico.nivel(servidor, estado.dimensao());
        if (nivel == null) return;
        boolean querem = aberto && ColheitaConfig.get().npcs;
        if (!querem) {
            if (!VIVOS.isEmpty()) remover(nivel);
            return;
        }
        for (ColheitaMapa.Npc npc : pontos()) {
            Papel papel = PAPEIS.get(npc.id());
            // Ids without an entry in PAPEIS are never spawned.
            if (papel == null) continue;
            UUID vivo = VIVOS.get(npc.id());
            Entity entidade = vivo == null ? null : nivel.m_8791_(vivo);
            if (entidade != null && entidade.m_6084_()) continue;
            BlockPos bp = BlockPos.m_274561_(npc.x(), npc.y(), npc.z());
            if (!nivel.m_46749_(bp) || !nivel.m_220393_(bp)) continue; // so gera com o chunk carregado
            Double chao = chao(nivel, npc.x(), npc.y(), npc.z());
            // No standable floor in the scanned column; retried on a later tick.
            if (chao == null) continue;
            ColheitaCriatura c = ColheitaCriaturas.CRIATURA.get().m_20615_(nivel);
            if (c == null) continue;
            c.configurar(papel.modelo(), papel.escala());
            c.virarNpc(npc.id());
            c.m_7678_(npc.x(), chao, npc.z(), npc.yaw(), 0f);
            c.m_5616_(npc.yaw());
            c.m_5618_(npc.yaw());
            // Grava o id nos dados persistentes; VIVOS guarda o vivo pra limpar depois e barrar copias.
            c.getPersistentData().m_128359_(TAG, npc.id());
            c.m_6593_(Component.m_237115_("colheita.npc." + npc.id() + ".nome").m_130940_(ChatFormatting.GOLD));
            c.m_20340_(true);
            // The new UUID must be in VIVOS before the entity is added, because entrou() cancels
            // any marked entity that is not the registered one.
            UUID antes = VIVOS.put(npc.id(), c.m_20148_()); // guarda pra reverter se falhar
            if (!nivel.m_7967_(c)) {
                if (antes != null) VIVOS.put(npc.id(), antes);
                else VIVOS.remove(npc.id());
            }
        }
    }

    /** Chao: bloco solido com dois blocos livres em cima, de 3 acima ate 8 abaixo. */
    static Double chao(ServerLevel nivel, double x, double y, double z) {
        // Example: y 64.4 scans y 67 down to 56. A solid block at 63 with free blocks at 64 and 65
        // returns 64.0.
        int bx = Mth.m_14107_(x), bz = Mth.m_14107_(z), y0 = Mth.m_14107_(y);
        for (int yy = y0 + 3; yy >= y0 - 8; yy--) {
            BlockPos pos = new BlockPos(bx, yy, bz);
            if (!nivel.m_8055_(pos).m_60812_(nivel, pos).m_83281_()
                    && nivel.m_8055_(pos.m_7494_()).m_60812_(nivel, pos.m_7494_()).m_83281_()
                    && nivel.m_8055_(pos.m_6630_(2)).m_60812_(nivel, pos.m_6630_(2)).m_83281_()) {
                return (double) yy + 1.0;
            }
        }
        return null;
    }

    static void remover(ServerLevel nivel) {
        for (UUID vivo : List.copyOf(VIVOS.values())) {
            Entity entidade = nivel.m_8791_(vivo);
            if (entidade != null) entidade.m_146870_();
        }
        // Entities not found are only forgotten. If one loads later, entrou() cancels it because
        // its id no longer maps to its UUID.
        VIVOS.clear();
    }

    /**
     * Forgets the registry without removing entities. Marked ones that join afterwards are
     * cancelled by entrou().
     */
    static void limpar() {
        VIVOS.clear();
        proxima = 0;
    }

    /**
     * Cancela a entrada de NPC marcado que nao e o vivo registrado em VIVOS (copia salva ou
     * duplicada). Criaturas sem a marca passam.
     */
    @SubscribeEvent
    public static void entrou(EntityJoinLevelEvent evento) {
        // Only the server side keeps VIVOS, so client joins are never checked.
        if (evento.getLevel().m_5776_()) return;
        if (evento.getEntity() instanceof ColheitaCriatura c) {
            String id = c.getPersistentData().m_128461_(TAG);
            if (id.isEmpty()) return;
            UUID esperado = VIVOS.get(id);
            // Covers both an id with nothing registered and a second entity reusing a registered
            // id.
            if (esperado == null || !esperado.equals(c.m_20148_())) {
                evento.setCanceled(true); // npc orfao ou duplicado -> cancela.
            }
            return;
        }
    }

    /**
     * Npc interativo: cancela a interacao cedo (HIGH). Cobre os dois eventos de interacao com
     * entidade.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void clique(PlayerInteractEvent.EntityInteract evento) {
        if (evento.getTarget() instanceof ColheitaCriatura c && c.npc()) {
            evento.setCanceled(true);
            evento.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * Same handling as clique for the specific-position variant on the server, so neither path
     * reaches the NPC there. The client is left alone, so its EntityInteract follows and
     * ColheitaDialogo opens the conversation.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void cliqueEspecifico(PlayerInteractEvent.EntityInteractSpecific evento) {
        if (evento.getLevel().m_5776_()) return;
        if (evento.getTarget() instanceof ColheitaCriatura c && c.npc()) {
            evento.setCanceled(true);
            evento.setCancellationResult(InteractionResult.SUCCESS);
        }
    }
}
