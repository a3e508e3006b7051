/*
 * Connects the Valve's hooks to the server-side ContextoDivino through one shared instance.
 * Targeting uses the context's aim hook when the context has one. Otherwise it casts its own ray
 * from the player's eyes, cuts it at the first colliding block, and keeps living, non-spectator
 * opponents the segment touches, nearest first, up to max. Speed, guard, posture-regen and
 * exhaustion calls pass straight to the context, and speed is first turned into a multiplier.
 */
package com.dragonminez.champions.divino.racas.freeza;

import com.dragonminez.champions.api.linhagem.ChampionsLinhagemApi;
import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.linhagem.LinhagemServico;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Implementação dos {@link GanchosFreeza} sobre o {@link ContextoDivino} do servidor;
 * {@link #nosControleDePoder} conta os nós "1.0" a "1.4" desbloqueados na linhagem.
 */
final class PonteServidor implements GanchosFreeza {

    /**
     * There is a single instance because the class holds no state and its constructor is private.
     */
    static final PonteServidor INSTANCIA = new PonteServidor();

    private PonteServidor() {
    }

    @Override
    public List<AlvoMira> alvosNaMira(ContextoDivino divino, double alcance, double larg, int max) {
        // 1) Com o gancho de mira disponível, delega ao contexto.
        if (divino.tem(ContextoDivino.Gancho.MIRA)) {
            List<AlvoMira> out = new ArrayList<>();
            // On this path, results are copied in the order the context returns them; no opponent
            // filter, sort or max cap is applied here.
            for (ContextoDivino.AlvoVisto v : divino.alvosNaMira(alcance, larg, max)) {
                out.add(new AlvoMira(v.id(), v.jogador()));
            }
            return out;
        }
        // 2) Sem o gancho, traça o raio a partir dos olhos do jogador.
        ServerPlayer p = divino.jogador();
        // Without a player, a non-positive max, or a non-positive reach, nothing can be hit, so
        // the list is empty.
        if (p == null || max <= 0 || alcance <= 0) {
            return List.of();
        }
        Level level = p.m_9236_();
        Vec3 olho = p.m_146892_();
        Vec3 dir = p.m_20154_().m_82541_();
        Vec3 alvoVisual = olho.m_82549_(dir.m_82490_(alcance));
        // Blocos com colisão cortam o raio; fluidos não.
        HitResult bloc = level.m_45547_(new ClipContext(
                olho, alvoVisual, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p));
        // If the ray hits a block, the segment ends at the hit point; if it hits nothing, it runs
        // the full reach.
        Vec3 fim = bloc.m_6662_() != HitResult.Type.MISS
                ? bloc.m_82450_() : alvoVisual;

        // Half the width is floored at 0.1, so a width of 0 still tests a 0.1 margin. A width of 2
        // gives 1.0.
        double half = Math.max(0.1, larg / 2.0);
        // The broad-phase box is grown by one more block than the per-entity margin, so entities
        // whose boxes stick out past the segment's bounds are still gathered.
        AABB caixa = new AABB(olho, fim).m_82400_(half + 1.0D);
        List<LivingEntity> vivos = level.m_6443_(LivingEntity.class, caixa,
                e -> e != p && e.m_6084_() && !e.m_5833_());

        List<LivingEntity> achados = new ArrayList<>();
        for (LivingEntity e : vivos) {
            AABB aabb = e.m_20191_().m_82400_(half);
            // An entity counts as hit if the segment crosses its widened box, or if the eye point
            // already lies inside that box.
            boolean acertou = aabb.m_82371_(olho, fim).isPresent() || aabb.m_82390_(olho);
            if (acertou && LinhagemServico.oponente(p, e)) {
                achados.add(e);
            }
        }
        // Targets are sorted by distance to the player before truncating, so when max is 1 the
        // closest opponent on the ray wins.
        achados.sort(Comparator.comparingDouble(e -> e.m_20280_(p)));
        List<AlvoMira> out = new ArrayList<>(Math.min(max, achados.size()));
        for (LivingEntity e : achados) {
            if (out.size() >= max) {
                break;
            }
            out.add(new AlvoMira(e.m_20148_(), e instanceof ServerPlayer));
        }
        return out;
    }

    @Override
    public void velocidade(ContextoDivino divino, double fator) {
        // Negative factors are clamped, so the context always gets at least 1.0. For example, -0.3
        // gives 1.0 and 0.25 gives 1.25.
        divino.fatorVelocidade(1.0D + Math.max(0.0D, fator));
    }

    @Override
    public void guardaDesligada(ContextoDivino divino, boolean desligada) {
        divino.guardaDesligada(desligada);
    }

    @Override
    public void regenPostura(ContextoDivino divino, double fator) {
        // The factor is passed unchanged, with no clamping, unlike velocidade.
        divino.fatorRegen(ContextoDivino.Regen.POSTURA, fator);
    }

    @Override
    public void exaurir(ContextoDivino divino, long unidades) {
        divino.exaurir(unidades);
    }

    @Override
    public int nosControleDePoder(ContextoDivino divino) {
        ServerPlayer p = divino.jogador();
        if (p == null) {
            return 0;
        }
        String sid = p.m_20148_().toString();
        int n = 0;
        // The keys built here are "1.0" through "1.4", checked under the player's UUID string, so
        // the result is between 0 and 5.
        for (int i = 0; i < 5; i++) {
            if (ChampionsLinhagemApi.isUnlocked(sid, "1." + i)) {
                n++;
            }
        }
        return n;
    }
}
