package com.dragonminez.champions.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.client.render.shader.DMZShaders;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;

/**
 * Screen-space sun flare and eclipse lens pass of {@link SpaceAtmosphere}.
 *
 * The sun and the occluding body are projected on the CPU; the shader `cosmos/sun_flare` draws the
 * flare. Occlusion of the sun disc is measured from the depth buffer, read back asynchronously through
 * two pixel pack buffers so the render thread never waits on the GPU.
 */
public final class SunFlare {

  private SunFlare() {}

  /**
   * Shared scratch vectors. project() writes its result into V, so callers must copy V.x and V.y
   * before the next project() or limb() call.
   */
  private static final Vector4f V = new Vector4f();
  private static final Vector3f UP = new Vector3f();

  /** Whether the sun and the occluder projected onto the screen in this frame's capture. */
  private static boolean sunOnScreen;
  private static boolean occOnScreen;

  /** Window depth in front of the sun disc; depth samples nearer than this occlude the sun. */
  private static float sunDepth = 1f;
  /**
   * Limb values are the offset from the centre to one point on the rim, in normalized device
   * coordinates.
   */
  private static float sunX, sunY, sunLimbX, sunLimbY, occX, occY, occLimbX, occLimbY;
  /**
   * Raw per-frame target of four lens values, filled by eclipseLens or zeroed.
   */
  private static final float[] LENS = new float[4];

  /** Smoothed copy of {@link #LENS}. */
  private static final float[] lens = new float[4];

  /** Visible fraction of the sun, chasing the depth read-back with a short half-life. */
  private static float depthVisible = 1f, depthTarget = 1f;

  /* Two pixel pack buffers: one receives this frame's read while the other one is evaluated. */
  private static final int BOX = 32;
  /**
   * Buffer names stay 0 until the first readDepth call creates both buffers.
   */
  private static final int[] PBO = new int[2];
  private static final int[] BOX_W = new int[2], BOX_H = new int[2];
  private static final float[] BOX_CX = new float[2], BOX_CY = new float[2], BOX_R = new float[2], LIMIT = new float[2];
  private static final boolean[] PENDING = new boolean[2];
  private static int slot;
  private static ByteBuffer mapped;
  private static boolean depthBroken;

  /** Result of the last evaluated depth read-back, for auditing. */
  public static volatile float auditDepthCovered;
  public static volatile int auditDepthSamples;

  public static boolean available() {
    return DMZShaders.cosmosSunFlareShader != null && !SpaceAtmosphere.auditLegacySun;
  }

  /**
   * Projects the sun and the occluder into screen space with this frame's matrices and computes the
   * depth in front of the sun disc. If the sun is behind the camera or its limb cannot be projected,
   * the flare stays off.
   */
  static void capture(Matrix4f modelView, Matrix4f projection) {
    // Cleared first so that every early return leaves both flags off.
    occOnScreen = false;
    sunOnScreen = false;
    if (!SpaceAtmosphere.hasSun()) return;
    Minecraft mc = Minecraft.m_91087_();
    UP.set(mc.f_91063_.m_109153_().m_253028_());
    Vec3 s = SpaceAtmosphere.sunDirection();
    float sx = (float) s.f_82479_, sy = (float) s.f_82480_, sz = (float) s.f_82481_;
    // Angular radius in radians; half a degree when the atmosphere reports none.
    double a = SpaceAtmosphere.sunAngle() > 1.0e-6 ? SpaceAtmosphere.sunAngle() : Math.toRadians(0.5);
    if (!project(modelView, projection, sx, sy, sz)) return;
    sunX = V.x;
    sunY = V.y;
    // The angular radius is capped at 70 degrees before the rim point is built.
    if (!limb(modelView, projection, sx, sy, sz, Math.min(a, Math.toRadians(70.0)))) return;
    sunLimbX = V.x - sunX;
    sunLimbY = V.y - sunY;
    // The sum is finite only when all four values are finite.
    sunOnScreen = Float.isFinite(sunX + sunY + sunLimbX + sunLimbY);

    Vector3f f = mc.f_91063_.m_109153_().m_253058_();
    double cos = f.x() * sx + f.y() * sy + f.z() * sz;
    // Distance to the sun's near surface along the view axis.
    sunDepth = frontDepth(projection, (SpaceAtmosphere.sunDistance() - SpaceAtmosphere.sunRadius()) * Math.max(0.05, cos));

    if (sunOnScreen && SpaceAtmosphere.occluder()) {
      float ox = (float) SpaceAtmosphere.occluderX();
      float oy = (float) SpaceAtmosphere.occluderY();
      float oz = (float) SpaceAtmosphere.occluderZ();
      double ua = SpaceAtmosphere.occluderAngle();
      // Occluders wider than 75 degrees are not projected.
      if (ua < Math.toRadians(75.0) && project(modelView, projection, ox, oy, oz)) {
        occX = V.x;
        occY = V.y;
        // Returning here leaves occOnScreen false.
        if (!limb(modelView, projection, ox, oy, oz, ua)) return;
        occLimbX = V.x - occX;
        occLimbY = V.y - occY;
        occOnScreen = Float.isFinite(occX + occY + occLimbX + occLimbY);
      }
    }
  }

  /** Projects a world direction through the view matrix and the projection; the normalized x/y land in {@link #V}. */
  private static boolean project(Matrix4f mv, Matrix4f p, float dx, float dy, float dz) {
    // w = 0 drops the view translation, so only the direction is rotated.
    V.set(dx, dy, dz, 0.0f);
    mv.transform(V);
    V.w = 1.0f;
    p.transform(V);
    // The negated test also rejects NaN; w <= 0 means the point is behind the camera.
    if (!(V.w > 1.0e-5f)) return false;
    V.x /= V.w;
    V.y /= V.w;
    return Float.isFinite(V.x) && Float.isFinite(V.y);
  }

  /** Projects the point at angular radius {@code r} from the direction, tilted towards the camera's up vector. */
  private static boolean limb(Matrix4f mv, Matrix4f p, float dx, float dy, float dz, double r) {
    // Removes the direction's component from up, leaving a perpendicular. For a unit direction,
    // the result is rotated by r towards up.
    float dot = UP.x * dx + UP.y * dy + UP.z * dz;
    float px = UP.x - dot * dx;
    float py = UP.y - dot * dy;
    float pz = UP.z - dot * dz;
    float len = Mth.m_14116_(px * px + py * py + pz * pz);
    if (len < 1.0e-4f) {
      // Direction parallel to up: use a horizontal perpendicular instead.
      px = -dz; py = 0.0f; pz = dx;
      len = Mth.m_14116_(px * px + pz * pz);
    }
    // Fails only when the direction is also vertical, because then both fallback components are
    // zero.
    if (len < 1.0e-6f) return false;
    float c = (float) Math.cos(r);
    float s = (float) Math.sin(r) / len;
    return project(mv, p, dx * c + px * s, dy * c + py * s, dz * c + pz * s);
  }

  /** Normalized device coordinate to pixels. */
  private static float px(float clip, int size) {
    // Maps -1 to 0 and 1 to size. For example, 0 with a width of 1920 gives 960.
    return (clip * 0.5f + 0.5f) * size;
  }

  /**
   * Darkens the sky while looking towards the sun, then draws the sun flare and the eclipse lens.
   * Returns false when the flare shader is unavailable.
   */
  static boolean draw(Matrix4f pose, float w, float h, float glow, double dt, boolean sunVisible) {
    ShaderInstance sh = DMZShaders.cosmosSunFlareShader;
    if (sh == null || SpaceAtmosphere.auditLegacySun) return false;
    Window window = Minecraft.m_91087_().m_91268_();
    // Clamped to at least 1 so pixel maths never uses a zero size.
    int ww = Math.max(1, window.m_85441_()), wh = Math.max(1, window.m_85442_());
    float minDim = Math.min(ww, wh);
    float pway = SpaceAtmosphere.glowLight();

    float sxPx = px(sunX, ww), syPx = px(sunY, wh);
    // Half the NDC offset times the window size gives pixels. For example, 0.02 * 0.5 * 1920 =
    // 19.2 px.
    float rPx = Mth.m_14116_(sq(sunLimbX * 0.5f * ww) + sq(sunLimbY * 0.5f * wh));
    if (!sunOnScreen || !Float.isFinite(sxPx + syPx + rPx)) {
      // Parks the sun ten window sizes off screen with zero radius.
      sxPx = -10f * ww; syPx = -10f * wh; rPx = 0f;
    }

    // Depth is only read back when the sun can actually be seen; the result is smoothed over time.
    if (sunVisible && sunOnScreen) readDepth(ww, wh, sxPx, syPx, rPx);
    else depthTarget = 1f;
    // Frame-rate independent smoothing with a 0.07 s time constant. For example, dt 0.016 gives
    // about 0.20; negative dt gives 0, so the value does not change.
    float d = (float) -Math.expm1(-Math.max(0.0, dt) / 0.07);
    // Recovers from a NaN left by an earlier frame.
    if (!Float.isFinite(depthVisible)) depthVisible = 1f;
    depthVisible += (Mth.m_14036_(depthTarget, 0f, 1f) - depthVisible) * d;

    if (SpaceAtmosphere.occluder() && occOnScreen) SpaceAtmosphere.eclipseLens(SpaceAtmosphere.occluderOffset(), LENS);
    else { LENS[0] = LENS[1] = LENS[2] = LENS[3] = 0f; }

    // Slower smoothing for the lens, with a 0.15 s time constant. For example, dt 0.016 gives
    // about 0.10.
    float a = (float) -Math.expm1(-Math.max(0.0, dt) / 0.15);
    for (int i = 0; i < 4; i++) {
      if (!Float.isFinite(lens[i])) lens[i] = 0f;
      lens[i] += (LENS[i] - lens[i]) * a;
    }

    float disc = Float.isFinite(glow) ? Mth.m_14036_(glow, 0f, 1f) * depthVisible : 0f;
    float k = SpaceAtmosphere.gaze() * depthVisible;
    // A larger on-screen disc reduces sunness by up to 85%.
    float sunness = 1f - 0.85f * SpaceAtmosphere.smooth(0.10f * minDim, 0.45f * minDim, rPx);
    float halo = disc * sunness * (0.35f + 0.65f * SpaceAtmosphere.smooth(0.04f, 0.40f,
        Mth.m_14116_(sq(sxPx - ww * 0.5f) + sq(syPx - wh * 0.5f)) / minDim));

    // Fades out as the sun's centre moves from NDC 1.0 to 1.3, just past the screen edge.
    float dark = (sunOnScreen && occOnScreen) ? pway * (1f - SpaceAtmosphere.smooth(1.0f, 1.3f, Math.max(Math.abs(sunX), Math.abs(sunY)))) : 0f;
    float mR = lens[0] * dark, mOx = lens[1] * dark, mOy = lens[2] * dark, mAx = lens[3] * dark;

    float pxX = px(occX, ww), pxY = px(occY, wh);
    float pxR = Mth.m_14116_(sq(occLimbX * 0.5f * ww) + sq(occLimbY * 0.5f * wh));
    // Occluders under half a pixel in radius are not sent to the shader.
    boolean on = occOnScreen && Float.isFinite(pxX + pxY + pxR) && pxR > 0.5f;

    // Captured so the finally block restores the entry blend state.
    boolean vanilla = GL11.glIsEnabled(GL11.GL_BLEND);
    try {
      // Sky dimming: scales the destination by (1 - alpha) without adding colour.
      float shade = 0.38f * k * pway;
      if (shade > 0.004f && Float.isFinite(shade)) {
        ChampionsBlend.prime(GameRenderer::m_172811_);
        RenderSystem.enableBlend();
        // Source colour factor zero and destination factor one minus source alpha. Destination
        // alpha is kept.
        RenderSystem.blendFuncSeparate(GL11.GL_ZERO, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ZERO, GL11.GL_ONE);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        b.m_252986_(pose, 0.0f, 0.0f, 0.0f).m_85950_(0.0f, 0.0f, 0.0f, shade).m_5752_();
        b.m_252986_(pose, 0.0f, h, 0.0f).m_85950_(0.0f, 0.0f, 0.0f, shade).m_5752_();
        b.m_252986_(pose, w, h, 0.0f).m_85950_(0.0f, 0.0f, 0.0f, shade).m_5752_();
        b.m_252986_(pose, w, 0.0f, 0.0f).m_85950_(0.0f, 0.0f, 0.0f, shade).m_5752_();
        BufferUploader.m_231202_(b.m_231175_());
      }

      if ((disc > 0.003f || mR > 0.003f || mOx > 0.003f || mOy > 0.003f || mAx > 0.003f) && sunOnScreen) {
        ChampionsBlend.prime(() -> sh);
        RenderSystem.enableBlend();
        // Wrapped to one hour so the float uniform keeps sub-second precision.
        double t = (System.nanoTime() / 1.0e9) % 3600.0;
        sh.m_173356_("Sun").m_5805_(sxPx, syPx, rPx, disc);
        sh.m_173356_("Look").m_5805_(k, (float) t, sunness, halo);
        sh.m_173356_("Occluder").m_5805_(on ? pxX : 0f, on ? pxY : 0f, on ? pxR : 0f, on ? mR : 0f);
        // Lens rotation follows the camera orientation.
        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        float spin = (float) Math.toRadians(camera.m_90590_() * 0.12f + camera.m_90589_() * 0.08f) + 0.21f;
        if (!Float.isFinite(spin)) spin = 0.21f;
        sh.m_173356_("Eclipse").m_5805_(on ? mAx : 0f, on ? mOx : 0f, on ? mOy : 0f, spin);
        sh.m_173356_("Tint").m_5805_(SpaceAtmosphere.gradeR(), SpaceAtmosphere.gradeG(),
            SpaceAtmosphere.gradeB(), pway);
        RenderSystem.setShader(() -> sh);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        // v is 1 at y = 0 and 0 at y = h.
        b.m_252986_(pose, 0.0f, 0.0f, 0.0f).m_85950_(1f, 1f, 1f, 1f).m_7421_(0f, 1f).m_5752_();
        b.m_252986_(pose, 0.0f, h, 0.0f).m_85950_(1f, 1f, 1f, 1f).m_7421_(0f, 0f).m_5752_();
        b.m_252986_(pose, w, h, 0.0f).m_85950_(1f, 1f, 1f, 1f).m_7421_(1f, 0f).m_5752_();
        b.m_252986_(pose, w, 0.0f, 0.0f).m_85950_(1f, 1f, 1f, 1f).m_7421_(1f, 1f).m_5752_();
        BufferUploader.m_231202_(b.m_231175_());
      }
      // Returns true even when neither pass drew anything.
      return true;
    } finally {
      // Restore the default shader and the blend state found on entry.
      ChampionsBlend.prime(GameRenderer::m_172811_);
      if (vanilla) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
    }
  }

  private static float sq(float v) {
    return v * v;
  }

  /*
   * Reads the depth in a box around the sun into one PBO and evaluates the read issued on the previous
   * call from the other one, so glReadPixels never stalls the render thread.
   */
  private static void readDepth(int ww, int wh, float sx, float sy, float r) {
    // After one failure the sun is always treated as fully visible.
    if (depthBroken) { depthTarget = 1f; return; }

    // GL state touched here; restored in finally.
    int slot2 = slot ^ 1;
    int fbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
    int pbo = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
    int align = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT);
    try {
      // Each buffer holds BOX * BOX floats, which is 4096 bytes and the largest box read.
      if (PBO[0] == 0) {
        for (int i = 0; i < 2; i++) {
          PBO[i] = GL15.glGenBuffers();
          GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, PBO[i]);
          GL15.glBufferData(GL21.GL_PIXEL_PACK_BUFFER, (long) (BOX * BOX * 4), GL15.GL_STREAM_READ);
        }
      }

      // Each read is evaluated exactly once, one call later, using the box geometry stored when it
      // was issued.
      if (PENDING[slot2]) {
        PENDING[slot2] = false;
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, PBO[slot2]);
        // Only the bytes that read actually wrote are mapped.
        mapped = GL30.glMapBufferRange(GL21.GL_PIXEL_PACK_BUFFER, 0L, (long) BOX_W[slot2] * BOX_H[slot2] * 4L, GL30.GL_MAP_READ_BIT, mapped);
        // A failed mapping leaves depthTarget unchanged.
        if (mapped != null) {
          float c = covered(mapped, BOX_W[slot2], BOX_H[slot2], BOX_CX[slot2], BOX_CY[slot2], BOX_R[slot2], LIMIT[slot2]);
          depthTarget = 1f - c;
          GL15.glUnmapBuffer(GL21.GL_PIXEL_PACK_BUFFER);
        }
      }

      // For example, r = 40 gives 16, and bw = min(32, 33) = 32, so the box never exceeds the
      // buffer.
      float discRadius = Mth.m_14036_(r * 0.90f, 3f, 16f);
      int x0 = Math.round(sx - discRadius);
      int y0 = Math.round(sy - discRadius);
      int bw = Math.min(BOX, Math.round(discRadius * 2f) + 1);
      // Clip the box to the window.
      int x1 = Math.min(ww, x0 + bw);
      int y1 = Math.min(wh, y0 + bw);
      x0 = Math.max(0, x0);
      y0 = Math.max(0, y0);
      // A box entirely outside the window counts as a visible sun.
      if (x1 - x0 < 1 || y1 - y0 < 1) { depthTarget = 1f; return; }

      GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, Minecraft.m_91087_().m_91385_().f_83920_);
      GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, PBO[slot]);
      GlPixels.empacotar(4);
      // With a pack buffer bound, the last argument is an offset into it, so the call returns
      // without waiting for the pixels.
      GL11.glReadPixels(x0, y0, x1 - x0, y1 - y0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, 0L);

      BOX_W[slot] = x1 - x0;
      BOX_H[slot] = y1 - y0;
      // The centre is stored relative to the clipped box corner that covered() indexes from.
      BOX_CX[slot] = sx - x0;
      BOX_CY[slot] = sy - y0;
      BOX_R[slot] = discRadius;
      // Stored with the read so evaluation uses that frame's limit.
      LIMIT[slot] = sunDepth;
      PENDING[slot] = true;
      slot ^= 1;
    } catch (RuntimeException e) {
      depthBroken = true;
      depthTarget = 1f;
      LogUtil.error(Env.CLIENT, "Sun flare depth read-back disabled: {}", e.toString());
    } finally {
      // Runs on early returns as well.
      GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, align);
      GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pbo);
      GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fbo);
    }
  }

  /**
   * Fraction of the depth samples within radius {@code cr} of ({@code cx}, {@code cy}) that lie in front
   * of {@code limit}.
   */
  static float covered(ByteBuffer m, int w, int h, float cx, float cy, float cr, float limit) {
    int total = 0;
    int behind = 0;
    float cr2 = cr * cr;
    // Small margin so depth equal to the limit does not count as occluding.
    float threshold = Math.min(limit, 1f) - 2.0e-7f;
    for (int py = 0; py < h; py++) {
      for (int px = 0; px < w; px++) {
        // Distances are measured from pixel centres.
        float dx = px + 0.5f -cx; float dy = py + 0.5f -cy;
        if (dx * dx + dy * dy > cr2) continue;
        total++;
        // Rows are tightly packed floats of 4 bytes, row-major from the box corner.
        float d = m.getFloat((py * w + px) * 4);
        if (Float.isFinite(d) && d < threshold) behind++;
      }
    }
    auditDepthSamples = total;
    // A box with no samples reports no coverage. For example, 25 of 100 samples gives 0.25, so
    // depthTarget becomes 0.75.
    float cov = total == 0 ? 0f : (float) behind / total;
    auditDepthCovered = cov;
    return cov;
  }

  private static final Vector4f DEPTH = new Vector4f();

  /** Window depth of a point {@code dist} in front of the camera; 2 when it cannot be projected. */
  static float frontDepth(Matrix4f proj, double dist) {
    // The negated test also rejects NaN; 2 lies outside the window depth range 0..1.
    if (!(dist > 1.0e-3) || !Double.isFinite(dist) || dist > 1.0e7) return 2f;
    // In view space the camera looks down -z.
    DEPTH.set(0f, 0f, (float) -dist, 1f);
    proj.transform(DEPTH);
    if (!(DEPTH.w > 1.0e-6f)) return 2f;
    // Maps NDC z from -1..1 to window depth 0..1.
    float f = DEPTH.z / DEPTH.w * 0.5f + 0.5f;
    return Float.isFinite(f) ? Math.min(2f, f) : 2f;
  }

  /**
   * Keeps the buffers, the slot and the depthBroken flag.
   */
  public static void reset() {
    depthTarget = 1f;
    depthVisible = 1f;
    PENDING[0] = PENDING[1] = false;
    for (int i = 0; i < 4; i++) lens[i] = 0f;
  }
}
