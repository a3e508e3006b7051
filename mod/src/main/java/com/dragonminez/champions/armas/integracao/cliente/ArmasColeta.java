package com.dragonminez.champions.armas.integracao.cliente;

import com.dragonminez.champions.armas.integracao.ArmasCompat;
import com.dragonminez.champions.fight.EmLutaRegras;
import com.dragonminez.champions.fight.client.EmLuta;
import com.dragonminez.champions.fight.client.FightClock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Regras do cliente para coleta de blocos em luta: se o bloco mirado é colhível, se há inimigo
 * perto na linha de visão e se a mira deve ficar registrada. Os resultados ficam em cache por
 * tick e bloco.
 */
public final class ArmasColeta {
    private ArmasColeta() { }

    // Cache de coleta(): válido para o mesmo tick e o mesmo bloco.
    private static long geoTick = Long.MIN_VALUE;
    private static long geoBloco = Long.MIN_VALUE;
    private static boolean geoColhivel, geoInimigo;
    // Cache de naMira(): válido para o mesmo tick e o mesmo bloco.
    private static long miraTick = Long.MIN_VALUE;
    private static long miraBloco = Long.MIN_VALUE;
    private static boolean miraValor;

    /** Decide a coleta pelo {@link EmLutaRegras#coleta} a partir de {@link #colhivel} e {@link #inimigoPerto},
     *  calculados uma vez por tick e bloco. Sem jogador ou sem bloco mirado, devolve false. */
    public static boolean coleta(Player player, HitResult alvo) {
        // A BlockHitResult can still be a miss, so the hit type is checked as well.
        if (player == null || !(alvo instanceof BlockHitResult hit) || alvo.m_6662_() != HitResult.Type.BLOCK) {
            return false;
        }
        long tick = FightClock.tick();
        long posBloco = hit.m_82425_().m_121878_();
        // The cache key is only tick and block, so another player or hit on the same block in the
        // same tick gets the stored values.
        if (tick != geoTick || posBloco != geoBloco) {
            geoTick = tick;
            geoBloco = posBloco;
            geoColhivel = colhivel(player, hit);
            geoInimigo = geoColhivel && inimigoPerto(player, hit); // só procura inimigo se o bloco é colhível
        }
        return EmLutaRegras.coleta(true, geoColhivel, EmLuta.local(), geoInimigo);
    }

    /** A mira fica registrada? Só com o contexto ligado, o ataque local cedido e o bloco mirado minerável
     *  pela mão do jogador local. */
    public static boolean naMira() {
        if (!EmLutaRegras.contextoLigado()) return false;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer jogador = mc.f_91074_;
        HitResult impacto = mc.f_91077_;
        if (jogador == null || !(impacto instanceof BlockHitResult hit)
            || impacto.m_6662_() != HitResult.Type.BLOCK) return false;
        long tick = FightClock.tick();
        long posBloco = hit.m_82425_().m_121878_();
        // Within one tick and block the value is reused, including a false left by a failed
        // compatibility call.
        if (tick == miraTick && posBloco == miraBloco) return miraValor;
        miraTick = tick;
        miraBloco = posBloco;
        try {
            // minaBloco is called only when cedeAtaqueLocal returns true.
            miraValor = ArmasCompat.cedeAtaqueLocal(jogador) && ArmasMaoCliente.minaBloco(jogador, impacto);
        } catch (RuntimeException | LinkageError e) {
            // falha na compatibilidade: trata como fora da mira
            miraValor = false;
        }
        return miraValor;
    }

    /** Texto de diagnóstico com o que a coleta enxerga, sem decidir nada. */
    public static String descrever() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer jogador = mc.f_91074_;
        HitResult mira = mc.f_91077_;
        String alvo;
        if (mira == null) alvo = "-";
        else if (jogador != null && mira instanceof BlockHitResult blh && mira.m_6662_() == HitResult.Type.BLOCK) {
            alvo = "BLOCO " + blh.m_82425_().m_123344_() + " "
                + jogador.m_9236_().m_8055_(blh.m_82425_()).m_60734_().m_7705_();
        }
        else alvo = mira.m_6662_().name();
        boolean cede = false, colhe = false;
        try {
            cede = jogador != null && ArmasCompat.cedeAtaqueLocal(jogador);
            // If a call throws, the flags keep what was set before it: cede may be true while
            // colhe stays false.
            colhe = cede && ArmasMaoCliente.minaBloco(jogador, mira);
        } catch (RuntimeException | LinkageError e) {
            // diagnóstico: uma falha aqui não deve derrubar o jogo, os campos ficam false
        }
        // Calling naMira() here refreshes its per-tick cache like any other call.
        return "mira=" + alvo + " dono=" + cede + " colhe=" + colhe + " naMira=" + naMira()
            + " destruindo=" + (mc.f_91072_ != null && mc.f_91072_.m_105296_()) + " | " + EmLuta.descrever();
    }

    /** O bloco mirado pode ser quebrado pelo jogador: não é ar, o modo de jogo permite, o item na mão
     *  permite e a dureza não é negativa (exceto com construção instantânea). */
    static boolean colhivel(Player player, BlockHitResult hit) {
        Level world = player.m_9236_();
        BlockPos pos = hit.m_82425_();
        BlockState estado = world.m_8055_(pos);
        if (estado.m_60795_()) return false;
        MultiPlayerGameMode gm = Minecraft.m_91087_().f_91072_;
        // Without a game mode object, the SURVIVAL rules apply.
        if (player.m_36187_(world, pos, gm == null ? GameType.SURVIVAL : gm.m_105295_())) return false;
        if (!player.m_21205_().m_41720_().m_6777_(estado, world, pos, player)) return false;
        // Negative hardness means the block is unbreakable, and creative building ignores it.
        return player.m_150110_().f_35937_ || estado.m_60800_(world, pos) >= 0.0F;
    }

    /**
     * Há inimigo na linha de visão antes do bloco mirado, dentro do alcance de entidade mais um bloco?
     * A decisão fica em {@link EmLutaRegras#inimigoPerto}; aqui só se juntam as caixas dos inimigos próximos.
     */
    static boolean inimigoPerto(Player player, BlockHitResult hitBloco) {
        Level world = player.m_9236_();
        Vec3 olho = player.m_146892_();
        Vec3 olhar = player.m_20252_(1.0f);
        double alcance = player.getEntityReach();
        // The negated comparison also returns false for a NaN reach.
        if (!(alcance > 0.0)) return false; // sem alcance de entidade não há inimigo a considerar
        double alcanceReta = alcance + 1.0;
        boolean turn = world.m_8055_(hitBloco.m_82425_()).m_60812_(world, hitBloco.m_82425_()).m_83281_(); // forma de colisão vazia
        // Distance from the eye to the exact hit point on the block.
        double acaboParede = hitBloco.m_82450_().m_82554_(olho);
        double raio = 0.45;
        // Search box around the eye, grown by alcanceReta + raio on each side: reach 3.0 gives
        // 4.45, a cube 8.9 blocks wide.
        AABB corredor = new AABB(olho, olho).m_82400_(alcanceReta + raio);
        List<AABB> alvos = new ArrayList<>(4);
        // Only entities accepted by inimigo() are kept, never the player itself, and only their
        // bounding boxes go to the rule check.
        for (Entity entidade : world.m_6249_(player, corredor, ArmasColeta::inimigo)) alvos.add(entidade.m_20191_());
        return EmLutaRegras.inimigoPerto(olho, olhar, acaboParede, turn, alcanceReta, alvos, raio);
    }

    /** Inimigo vivo, fora do modo espectador, que não é aliado do jogador local; neutros só contam quando
     *  agressivos. */
    private static boolean inimigo(Entity entidade) {
        if (!(entidade instanceof Enemy) || !(entidade instanceof LivingEntity vivo)) return false;
        if (!vivo.m_6084_() || entidade.m_5833_()) return false;
        // Neutro que não está agressivo não conta como inimigo.
        if (entidade instanceof NeutralMob e && (!(e instanceof Mob mob) || !mob.m_5912_())) return false;
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        // Without a local player, every living enemy counts.
        return local == null || !entidade.m_20177_(local);
    }
}
