package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * batches quads per texture and blend mode in static state, with only one batch open at a time;
 * call quadro() each frame, tex() before drawing, and fim() to flush
 */
final class ColheitaDraw {
  private ColheitaDraw() {}

  // eixos da câmera (preenchidos por quadro()) e a matriz de vista usada nos vértices (só a rotação)
  static final Matrix4f vista = new Matrix4f();
  static final Vector3f direita = new Vector3f();
  static final Vector3f cima = new Vector3f();
  static final Vector3f frente = new Vector3f();

  private static BufferBuilder b;
  private static int n;
  private static ResourceLocation tex;
  private static boolean aditivo;

  /** recalcula os eixos da câmera e a matriz de vista. */
  static void quadro() {
    Matrix3f inv = new Matrix3f(RenderSystem.getInverseViewRotationMatrix());
    // inverting the inverse view rotation gives the view rotation itself; vista carries no
    // translation, so vertices must already be relative to the camera
    Matrix3f r = new Matrix3f(inv).invert();
    vista.identity().set(r);
    // the view-space axes taken back to world space; forward is -Z because view space looks down
    // -Z
    inv.transform(direita.set(1, 0, 0));
    inv.transform(cima.set(0, 1, 0));
    inv.transform(frente.set(0, 0, -1));
  }

  /** abre (ou reaproveita) o lote da textura/blend pedidos. */
  static void tex(ResourceLocation t, boolean add) {
    // same texture and blend with a batch still open: keep appending instead of starting a new
    // draw; t must not be null
    if (b != null && t.equals(tex) && add == aditivo) return;
    // the pending vertices are flushed first, because they would otherwise be drawn with the new
    // texture and blend set below
    fim();
    if (add) ChampionsBlend.additive(GameRenderer::m_172820_);
    else ChampionsBlend.translucent(GameRenderer::m_172820_);
    RenderSystem.setShaderTexture(0, t);
    b = Tesselator.m_85913_().m_85915_();
    b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
    // n counts vertices emitted since the batch was opened
    n = 0;
    tex = t;
    aditivo = add;
  }

  /** desenha o lote acumulado (ou o descarta se estiver vazio). */
  static void fim() {
    if (b == null) return;
    // end is always called to release the builder; an empty batch is released instead of being
    // uploaded
    BufferBuilder.RenderedBuffer feito = b.m_231175_();
    if (n > 0) BufferUploader.m_231202_(feito);
    else feito.m_231200_();
    b = null;
    n = 0;
    // aditivo is left as is, but with b null the next tex() always opens a new batch
    tex = null;
  }

  /**
   * needs an open batch (b set by tex()); only alpha is clamped to 0..1, and position goes through
   * vista
   */
  static void vt(float x, float y, float z, float u, float v, float r, float g, float bl, float a) {
    b.m_252986_(vista, x, y, z).m_7421_(u, v).m_85950_(r, g, bl, Math.max(0, Math.min(1, a)))
        .m_5752_();
    n++;
  }

  /** quad centrado em (x,y,z) nos eixos u e v, com meias-larguras sx e sy e recorte de UV. */
  static void quad(
      float x,
      float y,
      float z,
      float ux,
      float uy,
      float uz,
      float vx,
      float vy,
      float vz,
      float sx,
      float sy,
      float u0,
      float v0,
      float u1,
      float v1,
      float r,
      float g,
      float bl,
      float a) {
    // near-invisible quads are skipped so they cost no vertices
    if (a <= 0.003f) return;
    // u and v should be unit vectors; sx and sy are half sizes, so sx 0.5 on a unit u gives a
    // width of 1
    float ax = ux * sx, ay = uy * sx, az = uz * sx;
    float bx = vx * sy, by = vy * sy, bz = vz * sy;
    // the -u-v corner takes v1, so v0 ends up on the +v edge
    vt(x - ax - bx, y - ay - by, z - az - bz, u0, v1, r, g, bl, a);
    vt(x + ax - bx, y + ay - by, z + az - bz, u1, v1, r, g, bl, a);
    vt(x + ax + bx, y + ay + by, z + az + bz, u1, v0, r, g, bl, a);
    vt(x - ax + bx, y - ay + by, z - az + bz, u0, v0, r, g, bl, a);
  }

  /** sprite billboard escalado em x/y com giro no próprio eixo (radianos) e sub-recorte de UV. */
  static void sprite(
      float x,
      float y,
      float z,
      float sx,
      float sy,
      float giro,
      float u0,
      float v0,
      float u1,
      float v1,
      float r,
      float g,
      float bl,
      float a) {
    // turns the right/up pair by giro inside the camera plane; with giro 0, u is direita and v is
    // cima; relies on quadro() this frame
    float c = (float) Math.cos(giro), s = (float) Math.sin(giro);
    float ux = direita.x * c + cima.x * s, uy = direita.y * c + cima.y * s, uz = direita.z * c + cima.z * s;
    float vx = -direita.x * s + cima.x * c, vy = -direita.y * s + cima.y * c, vz = -direita.z * s + cima.z * c;
    quad(x, y, z, ux, uy, uz, vx, vy, vz, sx, sy, u0, v0, u1, v1, r, g, bl, a);
  }

  /** sprite de tamanho único voltado pra câmera. */
  static void sprite(float x, float y, float z, float s, float r, float g, float bl, float a) {
    sprite(x, y, z, s, s, 0f, 0f, 0f, 1f, 1f, r, g, bl, a);
  }

  /** faixa de largura w entre dois pontos, virada para a câmera. */
  static void faixa(
      float x0,
      float y0,
      float z0,
      float x1,
      float y1,
      float z1,
      float w,
      float r,
      float g,
      float bl,
      float a) {
    float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
    float l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    // a zero-length segment would make the width direction undefined
    if (l < 1e-4f || a <= 0.003f) return;
    // meia-largura perpendicular à direção e à linha de visão até o meio da faixa
    float mx = (x0 + x1) * 0.5f, my = (y0 + y1) * 0.5f, mz = (z0 + z1) * 0.5f;
    // cross product of the direction with the midpoint; with the camera at the origin, the
    // midpoint is the line of sight
    float sx = dy * mz - dz * my, sy = dz * mx - dx * mz, sz = dx * my - dy * mx;
    float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
    // a segment pointing straight at the camera has no side direction
    if (sl < 1e-5f) return;
    // e.g. w 0.2 and sl 4 give k 0.025, an offset of 0.1 to each side
    float k = (w * 0.5f) / sl;
    sx *= k;
    sy *= k;
    sz *= k;
    // u runs across the width; v runs from the start (0) to the end (1)
    vt(x0 - sx, y0 - sy, z0 - sz, 0, 0, r, g, bl, a);
    vt(x0 + sx, y0 + sy, z0 + sz, 1, 0, r, g, bl, a);
    vt(x1 + sx, y1 + sy, z1 + sz, 1, 1, r, g, bl, a);
    vt(x1 - sx, y1 - sy, z1 - sz, 0, 1, r, g, bl, a);
  }

  static float clamp(float v, float a, float b) {
    return v < a ? a : v > b ? b : v;
  }

  /**
   * smoothstep of x between a and b, which needs a != b; e.g. a 0, b 2, x 1 gives t 0.5 and a
   * result of 0.5
   */
  static float suave(float a, float b, float x) {
    float t = clamp((x - a) / (b - a), 0f, 1f);
    return t * t * (3f - 2f * t);
  }

  static float lerp(float a, float b, float t) {
    return a + (b - a) * t;
  }

  /**
   * deterministic for each (i, sem); the multiplications wrap on overflow
   */
  static double hash(long i, int sem) {
    long h = i * -7046029254386353131L + sem * -4417276706812531889L;
    h ^= h >>> 31;
    h *= -7723592293110705685L;
    h ^= h >>> 29;
    // the top 53 bits divided by 2^53 give a double in [0, 1)
    return (h >>> 11) / 9007199254740992d;
  }
}
