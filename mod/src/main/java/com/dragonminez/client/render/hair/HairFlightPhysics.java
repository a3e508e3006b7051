/*
 * Keeps hair strand points and segments outside a simple body shape made of a head ellipsoid, a
 * vertical capsule and a torso that widens towards the shoulders, and limits how far strands may
 * curve inward on each face. Points are given in head space; when a CollisionFrame is rotated, the
 * parent-body shapes are tested after rotating into parent space, and the result is rotated back
 * and checked against the head again. constrainSegment builds on projectOutsideBody: it samples
 * the segment, averages the scaled corrections, restores the segment length, and returns a
 * collision normal that matches its own hadContact and previousCollisionNormal inputs. The class
 * keeps no state; the private project helpers change their argument in place, while the other
 * methods work on copies.
 */
package com.dragonminez.client.render.hair;

import com.dragonminez.common.hair.CustomHair;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class HairFlightPhysics {

    /**
     * Inward curve limit; the sign that counts as inward depends on the face, as constrainCurveX
     * and constrainCurveZ show.
     */
    private static final float MAX_INWARD_CURVE = 6f;
    /**
     * Extra clearance used when the segment was already touching, so a strand in contact is held
     * slightly off the surface instead of sitting exactly on it.
     */
    private static final float CONTACT_RELEASE_MARGIN = 0.18f;
    /**
     * Squared-length threshold, equal to a length of 0.001, below which a correction or direction
     * counts as zero.
     */
    private static final float CORRECTION_EPSILON_SQR = 0.000001f;

    private HairFlightPhysics() {}

    /**
     * FRONT caps positive curveX at 6 and BACK floors negative curveX at -6; for example FRONT
     * with 10 gives 6, while -10 is unchanged, and LEFT, RIGHT and TOP pass through.
     */
    static float constrainCurveX(CustomHair.HairFace face, float curveX) {
        return switch (face) {
            case FRONT -> Math.min(curveX, MAX_INWARD_CURVE);
            case BACK -> Math.max(curveX, -MAX_INWARD_CURVE);
            default -> curveX;
        };
    }

    /**
     * LEFT floors curveZ at -6 and RIGHT caps it at 6; the other faces are unchanged.
     */
    static float constrainCurveZ(CustomHair.HairFace face, float curveZ) {
        return switch (face) {
            case LEFT -> Math.max(curveZ, -MAX_INWARD_CURVE);
            case RIGHT -> Math.min(curveZ, MAX_INWARD_CURVE);
            default -> curveZ;
        };
    }

    static Vector3f projectOutsideBody(Vector3f point, CustomHair.HairFace face) {
        return projectOutsideBody(point, face, 0);
    }

    /**
     * alongStrand is clamped to [0,1], and the lift falls linearly from 0.018 at the root to 0.006
     * at the tip (0.012 at 0.5); LEFT and RIGHT angle sideways as well as towards +z, and TOP
     * matches BACK.
     */
    static Vector3f aerodynamicDirection(CustomHair.HairFace face, float alongStrand) {
        float t = Math.max(0f, Math.min(1f, alongStrand));
        float upwardLift = 0.018f - (t * 0.012f);
        return switch (face) {
            case FRONT -> new Vector3f(0f, upwardLift, -1f).normalize();
            case BACK -> new Vector3f(0f, upwardLift, 1f).normalize();
            case LEFT -> new Vector3f(-0.34f, upwardLift, 0.94f).normalize();
            case RIGHT -> new Vector3f(0.34f, upwardLift, 0.94f).normalize();
            case TOP -> new Vector3f(0f, upwardLift, 1f).normalize();
        };
    }

    /**
     * Samples points along the segment and pushes its end outward so a strand cannot pass
     * through the head or shoulders between its two endpoints.
     */
    static Vector3f projectSegmentOutsideBody(Vector3f segmentStart, Vector3f segmentEnd,
                                              CustomHair.HairFace face, float bodyClearance) {
        Vector3f corrected = new Vector3f(segmentEnd);
        // Two passes of four samples at t = 0.25, 0.5, 0.75 and 1; this variant does not restore
        // the segment length.
        for (int iteration = 0; iteration < 2; iteration++) {
            for (int sample = 1; sample <= 4; sample++) {
                float t = sample / 4f;
                // Samples are taken towards the current corrected end, so later samples see
                // earlier corrections.
                Vector3f point = new Vector3f(segmentStart).lerp(corrected, t);
                Vector3f projected = projectOutsideBody(point, face, bodyClearance);
                Vector3f correction = projected.sub(point, new Vector3f());
                if (correction.lengthSquared() > CORRECTION_EPSILON_SQR) {
                    // With the start fixed, a sample at t moves by t times the end's shift, so the
                    // end moves by correction / t; a 0.1 push at t = 0.25 moves the end by 0.4.
                    corrected.fma(1f / t, correction);
                }
            }
        }
        return corrected;
    }

    static Vector3f projectOutsideBody(Vector3f point, CustomHair.HairFace face, float bodyClearance) {
        return projectOutsideBody(point, face, bodyClearance, CollisionFrame.identity(face));
    }

    static Vector3f projectOutsideBody(Vector3f point, CustomHair.HairFace face, float bodyClearance, CollisionFrame frame) {
        Vector3f p = new Vector3f(point);
        // A negative clearance is treated as zero.
        float clearance = Math.max(0f, bodyClearance);
        // Used only when a point sits at the exact centre of the head ellipsoid, where no radial
        // direction exists.
        Vector3f emergencyOutward = faceOutward(face);

        // Keep the point outside the head ellipsoid in head space.
        projectEllipsoid(p, 0f, 3.6f, 0f,
                4.35f + clearance, 4.65f + clearance, 4.35f + clearance, emergencyOutward);

        // Unrotated frame: the parent shapes are tested in head coordinates, and the centre-plane
        // push is skipped for TOP, whereas the rotated path below always applies it.
        if (!frame.rotated()) {
            projectParentBody(p, frame.outwardInParent(), clearance, face != CustomHair.HairFace.TOP);
            return p;
        }

        // Rotate into parent space, correct against the capsule and torso, then rotate back with
        // the inverse.
        Vector3f torso = new Vector3f(p).rotate(frame.headToParent());
        projectParentBody(torso, frame.outwardInParent(), clearance, true);
        p.set(torso).rotate(frame.parentToHead());
        // The parent-space correction rotated back into head space may end inside the head again,
        // so the head ellipsoid is applied once more.
        projectEllipsoid(p, 0f, 3.6f, 0f,
                4.35f + clearance, 4.65f + clearance, 4.35f + clearance, emergencyOutward);
        return p;
    }

    private static void projectParentBody(Vector3f point, Vector3f parentOutward,
                                          float clearance, boolean symmetricTorso) {
        // Vertical capsule around the parent's axis, then the torso.
        projectVerticalCapsule(point, -2.1f, 0.8f, 2.15f + clearance, parentOutward);
        projectTorso(point, parentOutward, clearance);
        // The centre-plane push applies only when requested and while y is below 4.5.
        if (!symmetricTorso || !(point.y < 4.5f)) return;

        // Keep the point a small distance on the outward side of the centre plane.
        Vector3f lateral = new Vector3f(parentOutward.x, 0f, parentOutward.z);
        // When the outward direction has no horizontal part, the point's own horizontal direction
        // is used, then +z.
        if (lateral.lengthSquared() < 0.00001f) {
            lateral.set(point.x, 0f, point.z);
            if (lateral.lengthSquared() < 0.00001f) lateral.set(0f, 0f, 1f);
        }
        lateral.normalize();
        // Signed distance along the lateral axis; for example currentSide = -1 pushes the point
        // 1.35 along it so that it ends at 0.35.
        float currentSide = point.x * lateral.x + point.z * lateral.z;
        float safeSide = 0.35f;
        if (currentSide < safeSide) point.fma(safeSide - currentSide, lateral);
    }

    /**
     * Radial projection: coordinates are scaled by the radii so the ellipsoid becomes a unit
     * sphere, and a point inside (metric < 1) is scaled along its ray from the centre onto the
     * surface. Head example: (0, 3.6, 2) gives nz ≈ 0.46 and is moved to z = 4.35.
     */
    private static void projectEllipsoid(Vector3f point, float centerX, float centerY, float centerZ,
                                         float radiusX, float radiusY, float radiusZ, Vector3f fallbackOutward) {
        float nx = (point.x - centerX) / radiusX;
        float ny = (point.y - centerY) / radiusY;
        float nz = (point.z - centerZ) / radiusZ;
        float metric = nx * nx + ny * ny + nz * nz;
        if (metric >= 1f) return;
        // At the centre the fallback direction is used with metric 1, so a unit fallback such as
        // faceOutward lands exactly on the surface.
        if (metric < 0.000001f) {
            nx = fallbackOutward.x;
            ny = fallbackOutward.y;
            nz = fallbackOutward.z;
            metric = 1f;
        }

        float normalLength = 1f / (float) Math.sqrt(metric);
        point.set(
                centerX + nx * normalLength * radiusX,
                centerY + ny * normalLength * radiusY,
                centerZ + nz * normalLength * radiusZ
        );
    }

    private static void projectVerticalCapsule(Vector3f point, float minY, float maxY,
                                               float radius, Vector3f fallbackOutward) {
        // Nearest axis point, with y clamped to the capsule's span, so the ends act as
        // hemispherical caps.
        float axisY = Math.max(minY, Math.min(maxY, point.y));
        float dx = point.x;
        float dy = point.y - axisY;
        float dz = point.z;
        float distanceSq = dx * dx + dy * dy + dz * dz;
        if (distanceSq >= radius * radius) return;
        // A point on the axis is pushed horizontally along the fallback, or along +z if the
        // fallback has almost no horizontal part.
        if (distanceSq < 0.000001f) {
            dx = fallbackOutward.x;
            dz = fallbackOutward.z;
            if (Math.abs(dx) + Math.abs(dz) < 0.01f) dz = 1f;
            distanceSq = dx * dx + dz * dz;
        }
        float scale = radius / (float) Math.sqrt(distanceSq);
        point.set(dx * scale, axisY + dy * scale, dz * scale);
    }

    private static void projectTorso(Vector3f point, Vector3f fallbackOutward, float clearance) {
        // Elliptic torso cross-section that widens towards the shoulders.
        float y = point.y;
        if (y > 0.5f || y < -11.5f) return;

        // blend goes from 0 at y = -11.5 to 1 at y = 0.5; at y = -5.5 it is 0.5, giving radii of
        // 4.075 and 2.525 before clearance. Only x and z are corrected, and y is kept.
        float blend = Math.max(0f, Math.min(1f, (y + 11.5f) / 12f));
        float radiusX = 3.5f + blend * 1.15f + clearance;
        float radiusZ = 2.25f + blend * 0.55f + clearance;

        float xNorm = point.x / radiusX;
        float zNorm = point.z / radiusZ;
        float metric = xNorm * xNorm + zNorm * zNorm;
        if (metric >= 1f) return;

        // At the centre line the fallback's horizontal part, or +z, gives the push direction.
        if (metric < 0.000001f) {
            xNorm = fallbackOutward.x;
            zNorm = fallbackOutward.z;
            if (Math.abs(xNorm) + Math.abs(zNorm) < 0.01f) zNorm = 1f;
            metric = xNorm * xNorm + zNorm * zNorm;
        }
        float scale = 1f / (float) Math.sqrt(metric);
        point.x = xNorm * scale * radiusX;
        point.z = zNorm * scale * radiusZ;
    }

    /**
     * Returns a new unit vector on each call, so callers may change it.
     */
    static Vector3f outwardDirection(CustomHair.HairFace face) {
        return faceOutward(face);
    }

    private static Vector3f faceOutward(CustomHair.HairFace face) {
        return switch (face) {
            case FRONT -> new Vector3f(0f, 0f, -1f);
            case BACK -> new Vector3f(0f, 0f, 1f);
            case LEFT -> new Vector3f(-1f, 0f, 0f);
            case RIGHT -> new Vector3f(1f, 0f, 0f);
            // TOP shares BACK's +z direction.
            case TOP -> new Vector3f(0f, 0f, 1f);
        };
    }

    static SegmentConstraint constrainSegment(Vector3f start, Vector3f desiredDirection,
                                              float segmentLength, CustomHair.HairFace face,
                                              float bodyClearance, boolean hadContact,
                                              Vector3f previousCollisionNormal) {
        // Defaults to quality 1, which selects the larger iteration and sample counts.
        return constrainSegment(start, desiredDirection, segmentLength, face, bodyClearance,
                hadContact, previousCollisionNormal, 1f);
    }

    /**
     * Samples points along the segment, pushes its end out of the body and keeps the segment
     * length unchanged.
     */
    static SegmentConstraint constrainSegment(Vector3f start, Vector3f desiredDirection,
                                              float segmentLength, CustomHair.HairFace face,
                                              float bodyClearance, boolean hadContact,
                                              Vector3f previousCollisionNormal, float collisionQuality) {
        return constrainSegment(start, desiredDirection, segmentLength, face, bodyClearance,
                hadContact, previousCollisionNormal, collisionQuality, CollisionFrame.identity(face));
    }

    static SegmentConstraint constrainSegment(Vector3f start, Vector3f desiredDirection,
                                              float segmentLength, CustomHair.HairFace face,
                                              float bodyClearance, boolean hadContact,
                                              Vector3f previousCollisionNormal, float collisionQuality,
                                              CollisionFrame collisionFrame) {
        Vector3f direction = new Vector3f(desiredDirection);
        // A zero desired direction falls back to the face's outward direction.
        if (direction.lengthSquared() < CORRECTION_EPSILON_SQR) direction.set(faceOutward(face));
        direction.normalize();

        float clearance = Math.max(0f, bodyClearance) + (hadContact ? CONTACT_RELEASE_MARGIN : 0f);
        Vector3f end = new Vector3f(start).fma(segmentLength, direction);
        // A null previous normal becomes a zero vector, which disables the blending towards it
        // below.
        Vector3f collisionNormal = previousCollisionNormal == null
                ? new Vector3f() : new Vector3f(previousCollisionNormal);
        boolean inContact = false;
        // Higher quality uses more iterations and more samples per iteration.
        int iterations = collisionQuality >= 0.55f ? 3 : 2;
        int samples = collisionQuality >= 0.55f ? 5 : 3;

        for (int iteration = 0; iteration < iterations; iteration++) {
            Vector3f averageCorrection = new Vector3f();
            Vector3f normalMean = new Vector3f();
            int contactSamples = 0;
            for (int sample = 1; sample <= samples; sample++) {
                float t = (float) sample / samples;
                // Samples run from t = 1/samples to 1 towards the current end; the start itself is
                // never tested.
                Vector3f point = new Vector3f(start).lerp(end, t);
                Vector3f corrected = projectOutsideBody(point, face, clearance, collisionFrame);
                Vector3f correction = corrected.sub(point, new Vector3f());
                if (correction.lengthSquared() <= CORRECTION_EPSILON_SQR) continue;

                inContact = true;
                contactSamples++;
                float correctionLength = correction.length();
                // After earlier contact, each correction keeps its length but its direction is
                // blended 82% towards the previous normal, which damps sudden changes of push
                // direction.
                if (hadContact && collisionNormal.lengthSquared() > CORRECTION_EPSILON_SQR) {
                    Vector3f normal = new Vector3f(correction).div(correctionLength);
                    normal.lerp(new Vector3f(collisionNormal).normalize(), 0.82f).normalize();
                    correction.set(normal).mul(correctionLength);
                }
                // Scale the sample's correction up to the segment end.
                averageCorrection.fma(1f / Math.max(0.2f, t), correction);
                normalMean.add(new Vector3f(correction).normalize());
            }

            // No sample needed a push, so the segment is clear and further iterations are skipped.
            if (contactSamples == 0) break;
            averageCorrection.div(contactSamples);
            // The averaged push is capped at 45% of the segment length, but never below 0.2; a
            // length of 2 allows at most 0.9.
            float maxCorrection = Math.max(0.2f, segmentLength * 0.45f);
            if (averageCorrection.lengthSquared() > maxCorrection * maxCorrection) {
                averageCorrection.normalize(maxCorrection);
            }

            end.add(averageCorrection);
            // The end is put back at exactly segmentLength from the start, keeping only the
            // corrected direction; if the end collapses onto the start, the face's outward
            // direction is used.
            Vector3f corrected = end.sub(start, new Vector3f());
            if (corrected.lengthSquared() < CORRECTION_EPSILON_SQR) corrected.set(faceOutward(face));
            corrected.normalize();
            end.set(start).fma(segmentLength, corrected);

            if (normalMean.lengthSquared() > CORRECTION_EPSILON_SQR) {
                normalMean.normalize();
                // The new mean normal is blended 55% towards the previous one unless they differ
                // by more than about 104 degrees (dot ≤ -0.25), in which case the new normal
                // replaces it.
                if (collisionNormal.lengthSquared() > CORRECTION_EPSILON_SQR
                        && collisionNormal.dot(normalMean) > -0.25f) {
                    normalMean.lerp(collisionNormal.normalize(), 0.55f).normalize();
                }
                collisionNormal.set(normalMean);
            }
        }

        // Final length restore, falling back to the initial direction if the end coincides with
        // the start.
        Vector3f resolvedDirection = end.sub(start, new Vector3f());
        if (resolvedDirection.lengthSquared() < CORRECTION_EPSILON_SQR) resolvedDirection.set(direction);
        resolvedDirection.normalize();
        end.set(start).fma(segmentLength, resolvedDirection);

        // Without contact the returned normal is zero, so a later call given it will not blend.
        if (!inContact) collisionNormal.zero();
        return new SegmentConstraint(end, resolvedDirection, collisionNormal, inContact);
    }

    /**
     * end lies at segmentLength from the start and direction is a unit vector; normal and contact
     * correspond to constrainSegment's previousCollisionNormal and hadContact inputs.
     */
    record SegmentConstraint(Vector3f end, Vector3f direction,
                             Vector3f normal, boolean contact) {}

    /**
     * Rotation between head space and parent-body space used for collision, plus the face's
     * outward direction in parent space.
     */
    record CollisionFrame(Quaternionf headToParent, Quaternionf parentToHead,
                          Vector3f outwardInParent, boolean rotated) {
        /**
         * Identity rotations with rotated = false make projectOutsideBody skip all rotation work.
         */
        private static CollisionFrame identity(CustomHair.HairFace face) {
            Quaternionf identity = new Quaternionf();
            return new CollisionFrame(identity, new Quaternionf(), faceOutward(face), false);
        }
    }

    static CollisionFrame collisionFrame(CustomHair.HairFace face, Quaternionf headToParentRotation) {
        // A null rotation, or one within 0.00001 of identity in every component, yields the
        // identity frame.
        if (headToParentRotation == null) return CollisionFrame.identity(face);

        Quaternionf headToParent = new Quaternionf(headToParentRotation).normalize();
        boolean rotated = Math.abs(headToParent.x) > 0.00001f
                || Math.abs(headToParent.y) > 0.00001f
                || Math.abs(headToParent.z) > 0.00001f
                || Math.abs(headToParent.w - 1f) > 0.00001f;
        if (!rotated) return CollisionFrame.identity(face);

        // Normalizing first makes the conjugate the exact inverse rotation.
        Quaternionf parentToHead = new Quaternionf(headToParent).conjugate();
        // Outward direction in parent space, used as the capsule and torso fallback and for the
        // centre-plane push.
        Vector3f outwardInParent = faceOutward(face).rotate(headToParent);
        return new CollisionFrame(headToParent, parentToHead, outwardInParent, true);
    }
}
