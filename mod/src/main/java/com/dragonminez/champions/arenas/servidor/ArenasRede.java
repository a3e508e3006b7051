package com.dragonminez.champions.arenas.servidor;

import com.dragonminez.champions.arenas.api.ChampionsArenasApi;
import com.dragonminez.champions.arenas.api.Marcador;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Rede de segurança que devolve mobs caídos abaixo do piso da reserva. */
public final class ArenasRede {

    /**
     * Static helpers only.
     */
    private ArenasRede() {
    }

    /** Intervalo, em ticks, entre as vigias da rede. */
    public static final int A_CADA_TICKS = 5;
    /** Folga horizontal da coluna vigiada além dos limites da reserva. */
    public static final double FOLGA_HORIZONTAL = 64.0D;
    /** Quanto a coluna vigiada desce abaixo do fundo do mundo. */
    public static final double FUNDO_EXTRA = 2048.0D;
    /** Distância máxima até o chão antes de a coluna contar como sem chão. */
    public static final int ALCANCE = 48;

    /** Diz se a altura ficou abaixo do piso menos a margem. */
    public static boolean caiu(double altura, double piso, double margem) {
        // Strict comparison: with piso 64 and margem 8, y 55.9 has fallen but y 56 has not.
        return altura < piso - margem;
    }

    /** A coluna, abaixo do piso da zona, onde quem caiu é procurado. */
    public static AABB coluna(AABB zona,
            double folga, double margem, double fundo) {
        // With minY 64, margem 8 and fundo -64, the box spans y -2112 to 56, widened 64 on each
        // horizontal side.
        return new AABB(zona.minX - folga,
            fundo - FUNDO_EXTRA, zona.minZ - folga, zona.maxX + folga,
            zona.minY - margem, zona.maxZ + folga);
    }

    /** Sem chão se o topo está no fundo do mundo ou longe demais abaixo de y. */
    public static boolean colunaSemChao(int chao, int fundoDoMundo, int y, int alcance) {
        // With y 100, chao 40 and alcance 48, the gap is 60 > 48, so there is no ground.
        return chao <= fundoDoMundo || (y - chao) > alcance;
    }

    /** Destino seguro: o marcador do chefe, senão uma entrada. */
    public static Vec3 pontoSeguro(Marcador chefe, Marcador entrada, AABB zona) {
        // The boss marker wins over any entrance. The zone center is used only when both are null.
        if (chefe != null) {
            return chefe.posicao();
        }
        if (entrada != null) {
            return entrada.posicao();
        }
        // Sem marcador, vai ao centro da zona.
        return zona.getCenter();
    }

    /** Devolve ao ponto seguro os mobs que caíram abaixo do piso da reserva. */
    static void vigiar(ReservaImpl reserva, ServerLevel nivel) {
        ArenasConfig.Geral regras = ArenasConfig.get();
        // A missing config or a disabled net makes this a no-op.
        if (regras == null || !regras.redeChefes) {
            return;
        }
        AABB zona = reserva.limites();
        AABB vigia = coluna(
                zona, FOLGA_HORIZONTAL, regras.redeMargem, nivel.getMinBuildHeight());
        // Living, non-riding mobs strictly below the floor minus the margin.
        List<Mob> caidos = nivel.getEntitiesOfClass(Mob.class, vigia,
            caido -> caido.isAlive()
                && !caido.isPassenger()
                && caiu(caido.getY(), zona.minY, regras.redeMargem));
        if (caidos.isEmpty()) {
            return;
        }
        // Looked up once per call. Entrances are looked up per mob only when there is no boss
        // marker.
        Marcador chefe = reserva.marcador("chefe").orElse(null);
        for (Mob chefao : caidos) {
            Vec3 destino = pontoSeguro(
                chefe,
                chefe == null ? reserva.entradaMaisProxima(chefao.position()) : null,
                zona);
            // The mob is left in place, so a later call finds it again while it stays below.
            if (!reserva.carregado(destino)) {
                // Não leva o mob a um destino descarregado.
                continue;
            }
            chefao.stopRiding();
            // Velocity is zeroed before and after the teleport, and fall distance is reset, so the
            // mob neither keeps falling nor takes fall damage.
            chefao.setDeltaMovement(Vec3.ZERO);
            chefao.fallDistance = 0.0F;
            chefao.teleportTo(destino.x, destino.y, destino.z);
            chefao.setDeltaMovement(Vec3.ZERO);
            // Flying mobs are put back in flight without gravity so they do not drop again.
            if (chefao instanceof DBSagasEntity db && db.canFly()) {
                // Quem sabe voar volta voando.
                db.setFlying(true);
                db.setNoGravity(true);
            }
            if (regras.depurar) {
                ArenasArquivos.LOG.info(
                    "[Arenas] rede: {} caiu abaixo do piso da reserva {} e voltou a {}",
                    chefao.getType().getDescriptionId(), reserva.id, destino);
            } else {
                ArenasArquivos.LOG.debug(
                    "[Arenas] rede: {} voltou ({})", chefao.getType().getDescriptionId(), reserva.id);
            }
        }
    }

    /** Diz se não há chão sólido sob a entidade, dentro do alcance, na dimensão das arenas. */
    public static boolean semChao(Entity voador) {
        // Any runtime failure counts as having ground.
        try {
            if (voador == null || voador.onGround()) return false;
            Level nivel = voador.level();
            if (nivel == null || nivel.isClientSide()
                    || nivel.dimension() != ChampionsArenasApi.DIMENSAO) return false;
            ArenasConfig.Geral regras = ArenasConfig.get();
            if (regras == null || !regras.chefeVoaSemChao) return false;
            int x = Mth.floor(voador.getX());
            int z = Mth.floor(voador.getZ());
            int y = Mth.floor(voador.getY());
            int fundo = nivel.getMinBuildHeight();
            // Topo do heightmap abaixo de y: decide pela distância até ele.
            int topo = nivel.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            if (topo <= y) return colunaSemChao(topo, fundo, y, ALCANCE);
            // Senão procura um bloco sólido nas camadas abaixo.
            BlockPos.MutableBlockPos sonda = new BlockPos.MutableBlockPos(x, y, z);
            // The entity is under the surface, so the scan runs down at most ALCANCE blocks and
            // never below the world bottom. With y 100 it scans 99 to 52.
            int passos = Math.max(fundo, y - ALCANCE);
            for (int base = y - 1; base >= passos; base--) {
                if (nivel.getBlockState(sonda.setY(base)).isSolid()) return false;
            }
            return true;
        } catch (RuntimeException nada) {
            return false;
        }
    }
}
