/*
 * Decides each render frame whether a player's body should be tilted for flight or an engagement,
 * and applies that tilt to a PoseStack. sample gathers signals from several client modules into a
 * Snapshot. apply lets VooCliente displace the stack first, then rotates about half the player's
 * height. The Snapshot also maps vectors into and out of the posed body frame.
 */
package com.dragonminez.client.flight;

import com.dragonminez.champions.armas.cliente.ArmasPorte;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsCombatApproachClientState;
import com.dragonminez.champions.client.CosmosNavigationClient;
import com.dragonminez.champions.client.GrabAnimationClient;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaClient;
import com.dragonminez.champions.fight.engage.client.EngageClient;
import com.dragonminez.champions.transformation.client.TransformacaoClient;
import com.dragonminez.champions.voo.client.VooCliente;
import com.dragonminez.client.events.FlySkillEvent;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Estado client-side da pose de corpo na propulsao.
 */
public final class FlightPoseState {

    private FlightPoseState() {
    }

    /**
     * Returns false and leaves the stack untouched when nothing is posed. The VooCliente offset
     * comes before the rotation, so the tilt pivots around the already displaced body.
     */
    public static boolean apply(PoseStack poseStack, Player player, float partialTick, float bodyYaw) {
        Snapshot snapshot = sample(player, partialTick, bodyYaw);
        if (!snapshot.posed()) {
            return false;
        }

        VooCliente.deslocar(poseStack, player, partialTick);
        snapshot.apply(poseStack);
        return true;
    }

    public static Snapshot sample(Player player, float partialTick, float bodyYaw) {
        // If any of these owners reports control of the body, the snapshot is identity, not fast
        // and not engaged, so posed() is false.
        if (TravessiaClient.ownsBody(player)
                || GrabAnimationClient.ownsAttachmentPose(player)
                || TransformacaoClient.donoDoCorpo(player)) {
            return new Snapshot(false, bodyYaw, 0.0F, 0.0F,
                    player.m_20206_() / 2.0F, new Quaternionf(), false);
        }

        Vec3 route = CosmosNavigationClient.renderDirection(player, partialTick);
        // Fast needs a client player outside any cinematic pose or opening. It also needs at least
        // one fast signal: the approach flag, a non-negligible route, or the fly-skill fast state.
        // It is cancelled by ArmasPorte.vooDePe.
        boolean fast = player instanceof AbstractClientPlayer remote
                && !ChampionsCinematicClientState.ownsPose(remote)
                && !ChampionsCombatApproachClientState.isCinematicOpening(remote.m_19879_())
                && (ChampionsCombatApproachClientState.isFast(remote.m_19879_())
                || route.m_82556_() > 1.0E-8
                || FlySkillEvent.getInstance().isFlyingFast(remote))
                && !ArmasPorte.vooDePe(remote);

        // Only the local player gets roll from FlightRollHandler; other fast players fly with zero
        // roll.
        float roll = fast && player == Minecraft.m_91087_().f_91074_
                ? FlightRollHandler.getRoll(partialTick) : 0.0F;
        float pitch = fast ? player.m_5686_(partialTick) : 0.0F;
        // The pivot is half the player's height, e.g. 1.8 gives 0.9.
        float pivotY = player == null ? 0.0F : player.m_20206_() / 2.0F;
        Quaternionf rotation = composeRotation(bodyYaw, pitch, roll, fast);

        // VooCliente values replace everything computed so far. A route still overrides them
        // below while flying fast.
        VooCliente.Corpo flight = VooCliente.corpo(player, partialTick);
        if (flight != null) {
            fast = flight.rapido();
            pitch = flight.pitch();
            roll = flight.roll();
            rotation = flight.rotacao();
        }

        if (fast && route.m_82556_() > 1.0E-8) {
            // Pitch is the negated elevation angle of the route: a route of (1, 1, 0) gives
            // atan2(1, 1) = 45°, so pitch -45.
            pitch = (float) -Math.toDegrees(Math.atan2(route.f_82480_, Math.hypot(route.f_82479_, route.f_82481_)));
            roll = 0.0F;
            rotation = routeRotation(bodyYaw, route);
        }

        // Engagement facing is only checked when not fast. It returns at once with engaged set and
        // uses the interpolated body yaw instead of the bodyYaw argument.
        if (!fast) {
            Vec3 engageFacing = EngageClient.facing(player, partialTick);
            if (engageFacing != null) {
                float engagedBodyYaw = bodyYaw(player, partialTick);
                float engagedPitch = (float) -Math.toDegrees(Math.atan2(
                        engageFacing.f_82480_, Math.hypot(engageFacing.f_82479_, engageFacing.f_82481_)));
                return new Snapshot(false, engagedBodyYaw, engagedPitch, 0.0F, pivotY,
                        routeRotation(engagedBodyYaw, engageFacing), true);
            }
        }

        return new Snapshot(fast, bodyYaw, pitch, roll, pivotY, rotation, false);
    }

    static Quaternionf routeRotation(float baseYaw, Vec3 direction) {
        // A purely vertical direction has no horizontal heading, so baseYaw is kept. Otherwise (0,
        // 0, 1) gives 0° and (-1, 0, 0) gives 90°.
        float yaw = Math.hypot(direction.f_82479_, direction.f_82481_) < 1.0E-8
                ? baseYaw
                : (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(
                direction.f_82480_, Math.hypot(direction.f_82479_, direction.f_82481_)));
        // The trailing Y turn by baseYaw - yaw swings the body from its own heading to the route
        // heading before the pitch applies. When yaw equals baseYaw it is the identity.
        return composeRotation(yaw, pitch, 0.0F, true)
                .mul(new Quaternionf().rotateY((float) Math.toRadians(baseYaw - yaw)));
    }

    static Quaternionf composeRotation(float bodyYaw, float pitch, float roll, boolean fastFlight) {
        if (!fastFlight) {
            return new Quaternionf();
        }

        // Rotating into the yaw frame, pitching about X, rolling about Z, then rotating back tilts
        // the body around its own side and forward axes.
        float yawAxis = 180.0F - bodyYaw;
        return new Quaternionf()
                .rotateY((float) Math.toRadians(yawAxis))
                .rotateX((float) Math.toRadians(-pitch))
                .rotateZ((float) Math.toRadians(roll))
                .rotateY((float) Math.toRadians(-yawAxis));
    }

    public static float bodyYaw(Player player, float partialTick) {
        // Interpolates by partialTick between the two body-yaw fields.
        return player == null ? 0.0F : Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_);
    }

    /**
     * apply, rotate and inverseRotate each work on a copy of rotation, so these methods never
     * mutate the stored quaternion.
     */
    public record Snapshot(boolean fastFlight, float bodyYaw, float pitch, float roll, float pivotY,
                           Quaternionf rotation, boolean engaged) {

        public boolean posed() {
            // Abs is used because q and -q give the same rotation. |w| below 0.9999999 means a
            // turn larger than about 0.05 degrees.
            return fastFlight || engaged || Math.abs(rotation.w()) < 0.9999999F;
        }

        public void apply(PoseStack poseStack) {
            if (!posed()) {
                return;
            }
            // Translating up, rotating, then translating back spins the body about its middle
            // instead of its feet.
            poseStack.m_252880_(0.0F, pivotY, 0.0F);
            poseStack.m_252781_(new Quaternionf(rotation));
            poseStack.m_252880_(0.0F, -pivotY, 0.0F);
        }

        public Vector3f inverseRotate(Vector3f vector) {
            if (!posed()) {
                return new Vector3f(vector);
            }
            // For a unit quaternion the conjugate is its inverse, so posed-frame vectors go back
            // to the unposed frame.
            return new Vector3f(vector).rotate(new Quaternionf(rotation).conjugate());
        }

        public Vector3f rotate(Vector3f vector) {
            if (!posed()) {
                return new Vector3f(vector);
            }
            return new Vector3f(vector).rotate(new Quaternionf(rotation));
        }

        public Vector3f bodyForward() {
            float radians = (float) Math.toRadians(bodyYaw);
            // Yaw 0 gives forward (0, 0, 1) and yaw 90 gives (-1, 0, 0), before the pose rotation
            // is applied.
            return rotate(new Vector3f(-Mth.m_14031_(radians), 0.0F, Mth.m_14089_(radians)));
        }

        public Vector3f bodySide() {
            float radians = (float) Math.toRadians(bodyYaw);
            // The side vector is forward turned a quarter turn: yaw 0 gives (1, 0, 0).
            return rotate(new Vector3f(Mth.m_14089_(radians), 0.0F, Mth.m_14031_(radians)));
        }
    }
}
