/*
 * Computes camera offsets around a transforming body from its facing, size and progress. sample
 * blends three anchor shots and swings the result around the body over time. finish eases from the
 * shot captured at success to a fixed hero angle. The remaining helpers keep an offset in front of
 * the body.
 */
package com.dragonminez.champions.client;

import net.minecraft.world.phys.Vec3;

public final class TransformationFraming {
    private TransformationFraming() {
    }

    public record Frame(Vec3 offset, double focusHeight, double close, double finale) {
    }

    public static Vec3 forward(float bodyYaw) {
        double yaw = Math.toRadians(bodyYaw);
        // The horizontal unit vector for a yaw in degrees. The side vector used below is (z, 0,
        // -x) of it.
        return new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
    }

    public static Frame sample(float bodyYaw, double height, double width, double progress,
                               boolean moving, double sideSign, double seconds) {
        // Floors keep very small bodies from pulling the camera inside them.
        height = Math.max(0.5, height);
        width = Math.max(0.25, width);
        Vec3 forward = forward(bodyYaw);
        Vec3 side = new Vec3(forward.f_82481_, 0.0, -forward.f_82479_).m_82490_(sideSign < 0.0 ? -1.0 : 1.0);
        // close rises between progress 0.10 and 0.37 and falls back between 0.53 and 0.83, so it
        // is 1 around 0.37–0.53.
        double close = smooth((progress - 0.10) / 0.27) * (1.0 - smooth((progress - 0.53) / 0.30));
        if (moving) close *= 0.30;
        // finale rises between progress 0.54 and 0.93.
        double finale = smooth((progress - 0.54) / 0.39);
        // A sway of ±0.04 that fades out as finale grows.
        double drift = Math.sin(seconds / 1.9) * 0.04 * (1.0 - finale);
        Vec3 entry = forward.m_82490_(height * (moving ? 1.65 : 1.20))
                .m_82549_(side.m_82490_(height * 0.65))
                .m_82520_(0.0, height * 0.80, 0.0);
        Vec3 face = forward.m_82490_(Math.max(height * 0.85, width * 1.5))
                .m_82549_(side.m_82490_(height * (0.38 + drift)))
                .m_82520_(0.0, height * (0.90 + drift * 0.3), 0.0);
        double heroDistance = Math.max(height * 1.6, width * 2.5);
        Vec3 hero = forward.m_82490_(heroDistance)
                .m_82549_(side.m_82490_(heroDistance * 0.48))
                .m_82520_(0.0, height * 0.42, 0.0);
        // The offset blends from entry toward face by close, then toward hero by finale.
        Vec3 base = entry.m_165921_(face, close).m_165921_(hero, finale);
        // The swing angle oscillates between −20° and 44° from forward.
        double angle = Math.toRadians(12.0 + 32.0 * Math.sin(seconds * 0.48));
        // Only the horizontal radius of the blend is kept. The offset is placed again at the swing
        // angle, with its height unchanged.
        double radius = Math.sqrt(base.f_82479_ * base.f_82479_ + base.f_82481_ * base.f_82481_);
        Vec3 orbital = forward.m_82490_(radius * Math.cos(angle))
                .m_82549_(side.m_82490_(radius * Math.sin(angle)))
                .m_82520_(0.0, base.f_82480_, 0.0);
        return new Frame(orbital, height * (0.75 + close * 0.13 - finale * 0.12), close, finale);
    }

    public static Frame finish(float yaw, double height, double width, double progress,
                               double side, double orbitAtSuccess, double age) {
        // The starting shot is sampled at the swing time captured at success, so the camera starts
        // where it was at that moment.
        Frame from = sample(yaw, height, width, progress, false, side, orbitAtSuccess);
        // reveal completes in 0.85 s. drift then widens the angle from 27° to 31° between 0.65 s
        // and 2.65 s of age, mirrored by the side sign.
        double reveal = smooth(age / 0.85);
        double drift = smooth((age - 0.65) / 2.0);
        double angle = Math.toRadians(27.0 + 4.0 * drift) * (side < 0.0 ? -1 : 1);
        double radius = Math.max(height * (1.72 + 0.10 * drift), width * 2.70);
        Vec3 forward = forward(yaw);
        Vec3 right = new Vec3(forward.f_82481_, 0.0, -forward.f_82479_);
        Vec3 hero = forward.m_82490_(radius * Math.cos(angle))
                .m_82549_(right.m_82490_(radius * Math.sin(angle)))
                .m_82520_(0.0, height * (0.48 + 0.02 * drift), 0.0);
        // As reveal goes to 1, focus height moves to 0.6 of height, and close fades to 0.
        return new Frame(from.offset().m_165921_(hero, reveal),
                from.focusHeight() + (height * 0.60 - from.focusHeight()) * reveal,
                from.close() * (1.0 - reveal), reveal);
    }

    public static Vec3 keepInFront(Vec3 offset, float bodyYaw, double minimum) {
        Vec3 forward = forward(bodyYaw);
        // The offset is only ever pushed forward, never pulled back. A forward part of 0.3 with a
        // minimum of 1 adds 0.7 along the facing.
        double correction = Math.max(0.0, minimum - offset.m_82526_(forward));
        return offset.m_82549_(forward.m_82490_(correction));
    }

    public static Vec3 frontArc(Vec3 offset, float yaw, double maximumDegrees) {
        Vec3 forward = forward(yaw);
        Vec3 right = new Vec3(forward.f_82481_, 0.0, -forward.f_82479_);
        // The signed horizontal angle from forward is clamped to ±maximumDegrees, keeping
        // horizontal radius and height.
        double angle = Math.atan2(offset.m_82526_(right), offset.m_82526_(forward));
        double limit = Math.toRadians(maximumDegrees);
        angle = Math.max(-limit, Math.min(limit, angle));
        double radius = Math.sqrt(offset.m_165925_());
        return forward.m_82490_(radius * Math.cos(angle))
                .m_82549_(right.m_82490_(radius * Math.sin(angle)))
                .m_82520_(0.0, offset.f_82480_, 0.0);
    }

    public static boolean withinFrontArc(Vec3 offset, float yaw, double maximumDegrees) {
        double radius = Math.sqrt(offset.m_165925_());
        // An offset almost directly above or below (horizontal radius ≤ 0.001) counts as outside
        // the arc.
        return radius > 0.001 && offset.m_82526_(forward(yaw)) / radius >= Math.cos(Math.toRadians(maximumDegrees));
    }

    private static double smooth(double t) {
        t = Math.max(0.0, Math.min(1.0, t));
        return t * t * (3.0 - 2.0 * t);
    }
}
