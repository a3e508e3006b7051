package com.dragonminez.champions.arenas.servidor;

import com.dragonminez.champions.arenas.api.ChampionsArenasApi;
import com.dragonminez.champions.cosmos.TerraDosJogadores;
import com.dragonminez.champions.fight.chase.ChaseRewind;
import com.dragonminez.champions.instance.ChampionsInstanceService;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Guarda e aplica o ponto de retorno de quem sai das arenas. */
public final class ArenasRetorno {

    /**
     * Static helpers only.
     */
    private ArenasRetorno() {
    }

    public record Retorno(ResourceKey<Level> dimensao, Vec3 pos, float yaw, float pitch,
                          String reserva, boolean ko) {
    }

    /**
     * Thread-local flag, restored to its previous value so a nested teleport leaves an outer one
     * still marked.
     */
    private static final ThreadLocal<Boolean> NOSSO = ThreadLocal.withInitial(() -> false);

    /** Verdadeiro enquanto um teleporte desta classe está em andamento. */
    public static boolean nosso() {
        // Lets other code tell teleports started here from any other.
        return NOSSO.get();
    }

    public static void escrever(ServerPlayer jogador, Retorno retorno) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Dim", retorno.dimensao().location().toString());
        tag.putDouble("X", retorno.pos().x);
        tag.putDouble("Y", retorno.pos().y);
        tag.putDouble("Z", retorno.pos().z);
        tag.putFloat("Yaw", retorno.yaw());
        tag.putFloat("Pitch", retorno.pitch());
        // A null reserva is stored as "" and reads back as "", not null.
        tag.putString("Reserva", retorno.reserva() == null ? "" : retorno.reserva());
        tag.putBoolean("Ko", retorno.ko());
        tag.putLong("Em", System.currentTimeMillis());
        // One compound under a single key, shared by ler, tem and limpar.
        jogador.getPersistentData().put("DmzArenaRetorno", tag);
    }

    public static Retorno ler(ServerPlayer jogador) {
        CompoundTag dados = jogador.getPersistentData();
        // A missing key or a key of another type reads as no return.
        if (!dados.contains("DmzArenaRetorno", net.minecraft.nbt.Tag.TAG_COMPOUND)) return null;
        CompoundTag tag = dados.getCompound("DmzArenaRetorno");
        try {
            // A malformed id gives null and no return.
            var dim = ResourceLocation.tryParse(tag.getString("Dim"));
            if (dim == null) return null;
            Vec3 pos = new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
            // NaN or infinite coordinates are rejected.
            if (!Double.isFinite(pos.x) || !Double.isFinite(pos.y) || !Double.isFinite(pos.z)) {
                return null;
            }
            return new Retorno(
                ResourceKey.create(
                    Registries.DIMENSION, dim),
                pos,
                tag.getFloat("Yaw"), tag.getFloat("Pitch"),
                tag.getString("Reserva"), tag.getBoolean("Ko"));
        } catch (RuntimeException corrompido) {
            // Any other read failure is treated like a missing return.
            return null;
        }
    }

    public static boolean tem(ServerPlayer jogador) {
        return jogador.getPersistentData().contains(
            "DmzArenaRetorno", net.minecraft.nbt.Tag.TAG_COMPOUND);
    }

    public static void limpar(ServerPlayer jogador) {
        jogador.getPersistentData().remove("DmzArenaRetorno");
    }

    /** Monta o retorno a partir de onde o jogador está agora. */
    public static Retorno daqui(ServerPlayer jogador, String reserva, boolean ko) {
        if (jogador.level().dimension() == ChampionsArenasApi.DIMENSAO) {
            // Já dentro da arena: vale o retorno salvo, senão o spawn da Terra dos Jogadores.
            Retorno antigo = ler(jogador);
            // Only a saved return pointing outside the arenas is reused, with its angles and the
            // new reserva and ko.
            if (antigo != null && antigo.dimensao() != ChampionsArenasApi.DIMENSAO) {
                return new Retorno(antigo.dimensao(), antigo.pos(), antigo.yaw(),
                    antigo.pitch(), reserva, ko);
            }
            // Fallback keeps the current yaw and levels the pitch to 0.
            var lar = spawn(jogador.getServer());
            return new Retorno(lar.nivel().dimension(), lar.pos(), jogador.getYRot(),
                0.0F, reserva, ko);
        }
        return new Retorno(jogador.level().dimension(), jogador.position(),
            jogador.getYRot(), jogador.getXRot(), reserva, ko);
    }

    private record Spawn(ServerLevel nivel, Vec3 pos) {
    }

    private static Spawn spawn(MinecraftServer servidor) {
        ServerLevel mundo =
            TerraDosJogadores.nivel(servidor);
        BlockPos spawn = mundo.getSharedSpawnPos();
        // Centers on the block and lifts slightly. Spawn (10, 70, -5) gives (10.5, 70.1, -4.5).
        return new Spawn(mundo, new Vec3(
            spawn.getX() + 0.5D, spawn.getY() + 0.1D, spawn.getZ() + 0.5D));
    }

    /**
     * Devolve o jogador ao retorno salvo, ou ao spawn se não houver destino válido.
     *
     * @return verdadeiro quando a arena ficou para trás
     */
    public static boolean devolver(ServerPlayer jogador) {
        Retorno retorno = ler(jogador);
        // Already outside, the return is cleared and counts as success whatever it held.
        if (jogador.level().dimension() != ChampionsArenasApi.DIMENSAO) {
            // Já fora da arena: só limpa o retorno.
            limpar(jogador);
            return true;
        }
        ServerLevel destino = retorno == null ? null
            : jogador.getServer().getLevel(retorno.dimensao());
        Vec3 pos = retorno == null ? null : retorno.pos();
        float yaw = retorno == null ? jogador.getYRot() : retorno.yaw();
        float pitch = retorno == null ? 0F : retorno.pitch();
        // An unloaded level, a missing return, or a return pointing into the arenas falls back to
        // the spawn. The saved yaw is still used.
        if (destino == null || destino.dimension() == ChampionsArenasApi.DIMENSAO) {
            // Sem destino válido, vai ao spawn da Terra dos Jogadores.
            var lar = spawn(jogador.getServer());
            destino = lar.nivel();
            pos = lar.pos();
        }
        // Leaves the instance before moving.
        sairDaInstancia(jogador);
        teleportar(jogador, destino, pos, yaw, pitch);
        // Só limpa o retorno se de fato saiu da dimensão das arenas.
        boolean livre = jogador.level().dimension() != ChampionsArenasApi.DIMENSAO;
        // If the teleport did not take the player out, the return is kept for another attempt.
        if (livre) {
            limpar(jogador);
        }
        return livre;
    }

    /** Tira o jogador da instância, se estiver em uma. */
    static void sairDaInstancia(ServerPlayer jogador) {
        try {
            if (ChampionsInstanceService.isInstanced(jogador)) {
                ChampionsInstanceService.leave(jogador);
            }
        } catch (RuntimeException | LinkageError alheio) {
            ArenasArquivos.LOG.debug(
                "[Arenas] {} não saiu da instância antes da volta: {}",
                jogador.getGameProfile().getName(), alheio.toString());
        }
    }

    /** Teleporta o jogador, marcando o teleporte como nosso enquanto dura. */
    public static void teleportar(ServerPlayer jogador, ServerLevel destino,
            Vec3 pos, float yaw, float pitch) {
        // Null input does nothing and leaves the flag unchanged.
        if (jogador == null || destino == null || pos == null) return;
        boolean anterior = NOSSO.get();
        NOSSO.set(true);
        try {
            // Desmonta antes de teleportar.
            jogador.stopRiding();
            // In the same level, only the connection teleport is used. Across levels, teleportTo
            // changes dimension.
            if (jogador.level() == destino) {
                posicionar(jogador, pos, yaw, pitch);
            } else {
                jogador.teleportTo(destino, pos.x, pos.y, pos.z, yaw, pitch);
            }
            // Zera a velocidade e a queda que vinham de antes.
            jogador.setDeltaMovement(Vec3.ZERO);
            jogador.fallDistance = 0.0F;
            // Força o envio do movimento ao cliente.
            jogador.hurtMarked = true;
        } finally {
            // Restored in finally, so an exception cannot leave the flag set.
            NOSSO.set(anterior);
        }
    }

    /** Move o jogador dentro do mesmo nível; diz se ele chegou ao destino. */
    public static boolean posicionar(ServerPlayer jogador, Vec3 pos, float yaw, float pitch) {
        // Non-finite targets are refused without moving the player.
        if (jogador == null || pos == null || !Double.isFinite(pos.x)
            || !Double.isFinite(pos.y) || !Double.isFinite(pos.z)) {
            return false;
        }
        try {
            ChaseRewind.breakTrail(jogador);
        } catch (RuntimeException | LinkageError alheio) {
            // Falha ao cortar o rastro não impede o teleporte.
        }
        try {
            // An empty RelativeMovement set means absolute coordinates and angles. Non-finite
            // angles fall back to the current ones.
            jogador.connection.teleport(pos.x, pos.y, pos.z,
                Float.isFinite(yaw) ? yaw : jogador.getYRot(),
                Float.isFinite(pitch) ? pitch : jogador.getXRot(),
                EnumSet.noneOf(RelativeMovement.class));
        } catch (RuntimeException recusado) {
            ArenasArquivos.LOG.debug(
                "[Arenas] teleporte recusado para {}: {}",
                jogador.getGameProfile().getName(), recusado.toString());
        }
        jogador.setDeltaMovement(Vec3.ZERO);
        jogador.fallDistance = 0.0F;
        // Arrival means ending within 0.01 blocks of the target (squared distance under 1e-4).
        return jogador.position().distanceToSqr(pos) < 1.0E-4D;
    }
}
