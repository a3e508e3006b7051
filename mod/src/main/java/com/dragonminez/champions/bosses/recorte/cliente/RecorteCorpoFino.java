package com.dragonminez.champions.bosses.recorte.cliente;

import com.dragonminez.champions.bosses.recorte.RecorteRegras;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Efeito cliente do corpo fino: achata o corpo no eixo Z por um tempo e
 *  depois o solta aos poucos. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class RecorteCorpoFino {
    private RecorteCorpoFino() {}

    /** idCorpo → {início, fimAtaque, marcoSaída} em System.nanoTime.
     *  marcoSaída = 0 enquanto não foi solto. */
    private static final Map<Integer, long[]> FINOS = new HashMap<>();

    /** Há algum corpo fino ativo? */
    public static boolean algum() { return !FINOS.isEmpty(); }

    /**
     * Calling again overwrites the entry and clears its release mark. A negative duration counts
     * as 0. For example, 1500 ms ends 1.5e9 ns after the start.
     */
    static void prender(int idCorpo, long durMs) {
        long agora = System.nanoTime();
        FINOS.put(idCorpo, new long[]{agora, agora + Math.max(0L, durMs) * 1_000_000L, 0L});
    }

    static void soltar(int idCorpo) {
        long[] d = FINOS.get(idCorpo);
        // Only the first release counts; later calls keep the original mark, so the fade-out is
        // not restarted.
        if (d != null && d[2] == 0L) d[2] = System.nanoTime();
    }

    static void limpar() { FINOS.clear(); }

    /** Aplica a deformação ao PoseStack: sobe/desce e gira conforme
     *  RecorteRegras.corpoFino e escala só o eixo Z no mundo (desfaz o giro
     *  do corpo). */
    public static void aplicar(PoseStack ps, Entity ent, float pt) {
        long[] d = FINOS.get(ent.m_19879_());
        if (d == null) return;
        long agora = System.nanoTime();
        // Passou 0,3 s do fim sem ser solto: solta sozinho.
        if (d[2] == 0L && agora > d[1] + 300_000_000L) d[2] = agora;
        // -1 tells corpoFino that the body is still held.
        double sairS = d[2] == 0L ? -1.0 : (agora - d[2]) / 1e9;
        // After release the effect lasts 0.28 s. Then the entry is dropped and the body draws
        // normally again.
        if (sairS >= 0.28) {
            FINOS.remove(ent.m_19879_());
            return;
        }
        double[] v = RecorteRegras.corpoFino((agora - d[0]) / 1e9, sairS);
        // Living entities use body yaw interpolated by pt; others use m_146908_().
        float corpo = 180f - (ent instanceof LivingEntity le
                ? Mth.m_14189_(pt, le.f_20884_, le.f_20883_) : ent.m_146908_());
        ps.m_85837_(0, v[1], 0);
        ps.m_252781_(Axis.f_252436_.m_252961_((float) v[2]));
        // The scale sits between two opposite turns so it does not follow the body's yaw. Dropping
        // either turn skews the squash.
        ps.m_252781_(Axis.f_252436_.m_252977_(corpo));
        ps.m_85841_(1f, 1f, (float) v[0]);
        ps.m_252781_(Axis.f_252436_.m_252977_(-corpo));
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut ev) {
        // Clearing on logout keeps entity ids from the old session from picking up stale squashes.
        limpar();
    }
}
