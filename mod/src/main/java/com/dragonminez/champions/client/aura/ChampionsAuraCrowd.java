package com.dragonminez.champions.client.aura;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Once per frame, picks the two nearest aura-on players in front of the camera for the haze, and
 * steps every drawn player's LOD targets toward extra and far detail.
 */
public final class ChampionsAuraCrowd {

    //Portão de distância
    static final float HAZE_RANGE = 24f;
    private static final float BEHIND = 3f;

    //Quantos jogadores, pelo mais perto, gastam cada parte cara
    static final int EXTRA_RANK = 6;
    static final int FAR_RANK = 12;

    //Faixas de distância em que o extra e o longe caem
    static final float EXTRA_FROM = 22f;
    static final float EXTRA_TO = 28f;
    static final float FAR_FROM = 44f;
    static final float FAR_TO = 52f;

    static final float LOD_RATE = 4f;

    private ChampionsAuraCrowd() {
    }

    private static long planFrame = Long.MIN_VALUE;
    private static int hazeFirst = -1;
    private static int hazeSecond = -1;
    /**
     * Scratch squared distances indexed like the drawn list; it grows but never shrinks.
     */
    private static double[] dist = new double[16];

    static void plan(long frame, List<? extends Player> drawn) {
        planFrame = frame;
        hazeSecond = -1;
        hazeFirst = -1;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || drawn == null || drawn.isEmpty()) return;

        Camera camera = mc.f_91063_.m_109153_();
        Vec3 cam = camera.m_90583_();
        Vector3f look = camera.m_253058_();
        boolean firstPerson = mc.f_91066_.m_92176_().m_90612_();
        float partial = mc.m_91296_();
        long now = Util.m_137550_();
        int n = drawn.size();
        // Grows to the larger of n and double the old size: 16 slots with 20 players gives 32.
        if (dist.length < n) dist = new double[Math.max(n, dist.length * 2)];

        for (int i = 0; i < n; i++) {
            Player player = drawn.get(i);
            // A null entry gets Double.MAX_VALUE, so it ranks behind every real player.
            dist[i] = player != null ? player.m_20238_(cam) : Double.MAX_VALUE;
        }

        //Ficamos com os dois mais perto à frente da câmera, por distância e nunca por ordem da lista
        double best = HAZE_RANGE * HAZE_RANGE;
        double second = best;
        for (int i = 0; i < n; i++) {
            Player player = drawn.get(i);
            if (player == null) continue;
            double d = dist[i];

            //Quantos estão mais perto, empate pelo índice: a regra vale igual se a lista muda de ordem entre frames
            int rank = 0;
            for (int j = 0; j < n; j++) {
                // The index tie-break makes every rank unique, so exactly EXTRA_RANK players can
                // hold the extra part.
                if (dist[j] < d || (dist[j] == d && j < i)) rank++;
            }

            //Em blocos
            double distance = Math.sqrt(d);
            ChampionsAuraState state = ChampionsAuraState.of(player);
            //Histerese: quem já tem a parte ligada ganha uma posição no rank
            int extraRank = state.lodExtra > 0.5f ? rank - 1 : rank;
            int farRank = state.lodFar > 0.5f ? rank - 1 : rank;

            //Durante um cinema o LOD fica cheio
            boolean cinema = ChampionsCinematicClientState.auraBoost(player, partial) > 0.001f;
            state.stepLod(frame,
                    cinema ? 1f : extraTarget(distance, extraRank),
                    cinema ? 1f : farTarget(distance, farRank),
                    now);

            int id = player.m_19879_();
            // The slots are reset at the top of plan, so this id check only skips a player listed
            // twice.
            if (d >= second || id == hazeFirst || id == hazeSecond) continue;
            //O próprio jogador em primeira pessoa nunca
            if (player == mc.f_91074_ && firstPerson) continue;
            //Nunca atrás da câmera
            double dx = player.m_20185_() - cam.f_82479_;
            double dy = player.m_20186_() + player.m_20206_() * 0.5 - cam.f_82480_;
            double dz = player.m_20189_() - cam.f_82481_;
            if (dx * look.x() + dy * look.y() + dz * look.z() < -BEHIND) continue;
            //Só quem está com a aura ligada
            if (!auraOn(player, partial)) continue;

            // A new nearest pushes the old first into the second slot; otherwise it replaces only
            // the second.
            if (d < best) {
                hazeSecond = hazeFirst;
                second = best;
                hazeFirst = id;
                best = d;
            } else {
                hazeSecond = id;
                second = d;
            }
        }
    }

    //Só vale para o frame que foi planejado
    static boolean haze(Player player, long frame, boolean high) {
        // A plan from an earlier frame never grants haze.
        if (frame != planFrame) return false;
        int id = player.m_19879_();
        return id == hazeFirst || (high && id == hazeSecond);
    }

    static float extra(ChampionsAuraState state, long frame) {
        // A state whose LOD is not recent for this frame draws at full detail.
        return state.lodRecent(frame) ? state.lodExtra : 1f;
    }

    static boolean sceneHalo(ChampionsAuraState state, long frame) {
        return !state.lodRecent(frame) || state.lodScene;
    }

    static float far(ChampionsAuraState state, long frame) {
        return state.lodRecent(frame) ? state.lodFar : 1f;
    }

    //Além do rank limite o alvo vai a zero
    static float extraTarget(double distance, int rank) {
        // With rank under 6, the target is 1 minus ss over the 22 to 28 block band.
        return rank < EXTRA_RANK ? 1f - ChampionsAuraMath.ss(EXTRA_FROM, EXTRA_TO, (float) distance) : 0f;
    }

    static float farTarget(double distance, int rank) {
        return rank < FAR_RANK ? 1f - ChampionsAuraMath.ss(FAR_FROM, FAR_TO, (float) distance) : 0f;
    }

    //Aura ligada, permanente ou forçada por um cinema; espectador nunca
    static boolean auraOn(Player player, float partialTick) {
        if (player.m_5833_()) return false;
        // A player without stats counts as aura off.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) return false;
        return stats.getStatus().isAuraActive()
                || stats.getStatus().isPermanentAura()
                || ChampionsCinematicClientState.auraBoost(player, partialTick) > 0.001f;
    }
}
