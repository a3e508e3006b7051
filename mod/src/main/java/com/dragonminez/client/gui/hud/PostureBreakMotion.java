/*
 * Tracks a target's posture-broken flag across frames and times the break animation. update is
 * called each frame with a timestamp; progress and labelAlpha then read the animation phase
 * against the same clock. An animation starts only when broken turns from false to true after at
 * least one earlier observation.
 */
package com.dragonminez.client.gui.hud;

public final class PostureBreakMotion {
    /**
     * Same units as the now values passed in.
     */
    public static final long DURATION = 1_150_000_000L;
    private static final long STALE = 500_000_000L;
    private boolean known;
    private boolean broken;
    private long started = Long.MIN_VALUE;
    private long seen = Long.MIN_VALUE;

    public void reset() {
        known = false;
        broken = false;
        seen = Long.MIN_VALUE;
        started = Long.MIN_VALUE;
    }

    public void update(long now, boolean present, boolean brokenNow) {
        if (!present) {
            reset();
            return;
        }
        // After a gap longer than STALE, the previous observation is dropped, so a target that is
        // already broken when seen again starts no animation.
        if (seen != Long.MIN_VALUE && now - seen > STALE) {
            // A target transition is not presumed to have broken its posture.
            known = false;
            started = Long.MIN_VALUE;
        }
        // The first observation after a reset or gap only records the state, because known is
        // still false.
        if (known && brokenNow && !broken) started = now;
        broken = brokenNow;
        known = true;
        seen = now;
    }

    public float progress(long now) {
        if (started == Long.MIN_VALUE || now < started) return -1f;
        float value = (now - started) / (float) DURATION;
        // A finished animation reports -1 like an idle one, and keeps doing so until the next
        // break sets started.
        return value >= 1f ? -1f : value;
    }

    public float labelAlpha(long now) {
        float progress = progress(now);
        if (progress < 0f) return 0f;
        // Smoothstep fade in over the first 8% and fade out from 58% to the end: at progress 0.79
        // the fade-out term is 0.5, giving alpha 0.5.
        return smooth(Math.min(1f, progress / 0.08f)) * (1f - smooth(Math.max(0f, (progress - 0.58f) / 0.42f)));
    }

    private static float smooth(float value) {
        return value * value * (3f - 2f * value);
    }
}
