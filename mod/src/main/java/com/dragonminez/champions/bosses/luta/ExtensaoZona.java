package com.dragonminez.champions.bosses.luta;

import com.dragonminez.champions.eventoaovivo.servidor.EvJuntar;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * A extensão de caído da zona pública. Ao fim da contagem o jogador fica com a vida da borda, é levado a um ponto na borda da zona e ganha proteção.
 */
final class ExtensaoZona implements ExtensaoCaido {

    private final ZonaPublica zona;

    ExtensaoZona(ZonaPublica zona) {
        this.zona = zona;
    }

    @Override
    public void aoTerminar(ServerPlayer p) {
        CaidoRegras.Ajustes a = EstadoCaido.ajustes();
        // The player is kept alive first, before the move and the protection.
        EstadoCaido.manterVivo(p, a.vidaBorda);
        Vec3 alvo = pontoNaBorda(p);
        // If no point is found, the player stays where they fell but still gets the protection.
        if (alvo != null && p.m_9236_() instanceof ServerLevel sl) {
            EvJuntar.teleportar(p, sl, alvo.f_82479_, alvo.f_82480_, alvo.f_82481_,
                    p.m_146908_(), p.m_146909_());
        }
        EstadoCaido.proteger(p, a.protecaoMs);
    }

    /**
     * Se a zona pertence a outro diretor.
     */
    @Override
    public boolean deOutroDiretor() {
        return zona.deOutroDiretor;
    }

    @Override
    public void aoLevantar(ServerPlayer quem, ServerPlayer caido) {
        // Conta o levantamento no evento da zona.
        ContaServidor.levantou(EstadoCaido.eventoDa(zona, quem), quem, caido);
    }

    private Vec3 pontoNaBorda(ServerPlayer p) {
        Vec3 c = zona.centro;
        double dx = p.m_20185_() - c.f_82479_;
        double dz = p.m_20189_() - c.f_82481_;
        // Within 1 block of the centre the direction is unreliable, so the search starts at angle
        // 0, along +x.
        double base = Math.hypot(dx, dz) < 1.0 ? 0.0 : Math.atan2(dz, dx);
        // The target is two blocks inside the edge, but never under 4. A radius of 24 gives 22,
        // and a radius of 5 gives 4.
        double raio = Math.max(4.0, zona.raio - 2.0);
        if (!(p.m_9236_() instanceof ServerLevel sl)) return null;
        if (!zona.semChao) return chaoNaBorda(sl, c, raio, base);
        // Sem chão, basta um ponto dentro da borda do mundo, na altura atual do jogador.
        for (int i : VOLTAS) {
            // Each step turns 30 degrees, alternating sides from the base: 0, +30, -30, and so on
            // up to 180. The 12 points cover the circle once.
            double ang = base + (i * Math.PI) / 6.0;
            double x = c.f_82479_ + Math.cos(ang) * raio;
            double z = c.f_82481_ + Math.sin(ang) * raio;
            if (sl.m_6857_().m_156093_(x, z)) {
                return new Vec3(x, p.m_20186_(), z);
            }
        }
        return null;
    }

    /**
     * O primeiro chão sólido e sem fluido no raio pedido, girando a partir do ângulo dado em passos de 30 graus, de pé sobre o topo do mapa naquele ponto. {@code null} se nenhum serve.
     */
    static Vec3 chaoNaBorda(ServerLevel sl, Vec3 c, double raio, double base) {
        for (int i : VOLTAS) {
            double ang = base + (i * Math.PI) / 6.0;
            double x = c.f_82479_ + Math.cos(ang) * raio;
            double z = c.f_82481_ + Math.sin(ang) * raio;
            // Points outside the world border are skipped.
            if (!sl.m_6857_().m_156093_(x, z)) continue;
            int bx = (int) Math.floor(x);
            int bz = (int) Math.floor(z);
            // bx >> 4 and bz >> 4 pick the chunk, and & 15 picks the column inside it. The +1
            // stands on top of the highest blocking block, ignoring leaves.
            int y = sl.m_6325_(bx >> 4, bz >> 4)
                    .m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx & 15, bz & 15) + 1;
            BlockPos chao = new BlockPos(bx, y - 1, bz);
            // The column needs ground above the bottom of the world, no fluid in the top block,
            // and a solid top face.
            if (y > sl.m_141937_() + 1 && sl.m_6425_(chao).m_76178_()
                    && sl.m_8055_(chao).m_60783_(sl, chao, Direction.UP)) {
                // The player stands in the middle of the block.
                return new Vec3(bx + 0.5, y, bz + 0.5);
            }
        }
        return null;
    }

    private static final int[] VOLTAS = {0, 1, -1, 2, -2, 3, -3, 4, -4, 5, -5, 6};
}
