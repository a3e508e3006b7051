/*
 * Supplies a GeckoLib model with fixed geometry, texture and animation files for the clockmaker,
 * and each frame layers procedural offsets on top of the animated pose. setCustomAnimations first
 * refreshes the cached bone references. It then adds the body turn from entidade.virada and lifts
 * the front needle. Next it runs inertial smoothing, bracketed by ossos.preparar and ossos.fechar.
 * For the real entity only, it also adds offsets driven by the compasso. The entity's suave object
 * supplies the frame delta and tracks clip changes, while the bone caches live on this model
 * instance.
 */
package com.dragonminez.champions.bosses.relojoeiro.cliente;

import com.dragonminez.champions.bosses.coro.suave.OssosInerciais;
import com.dragonminez.champions.bosses.relojoeiro.RelojoeiroCompasso;
import com.dragonminez.champions.bosses.relojoeiro.RelojoeiroCorpoEntity;
import com.dragonminez.champions.bossfight.client.BossQuadro;
import com.dragonminez.champions.fight.client.FightAnimator;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/** Modelo GeckoLib do relojoeiro, com suavização inercial dos ossos e o compasso. */
public final class RelojoeiroModelo extends GeoModel<RelojoeiroCorpoEntity> {

  private static final ResourceLocation GEO =
      id("geo/entity/relojoeiro.geo.json");
  private static final ResourceLocation TEX =
      id("textures/entity/relojoeiro/relojoeiro.png");
  private static final ResourceLocation ANIM =
      id("animations/entity/relojoeiro.animation.json");
  private static final ResourceLocation[] NENHUM = new ResourceLocation[0];

  /** Janela, em segundos, usada na troca de clipes. */
  private static final double JANELA_S = 0.45;
  /**
   * Lower and upper bounds handed to ossos.suavizar on every frame.
   */
  private static final double DUR_MIN = 0.22;
  private static final double DUR_MAX = 0.75;

  /**
   * Lengths match the pendulo and olho bone arrays, and the same index i reads co.pendulo and
   * co.olho, so the three must stay equal.
   */
  private static final String[] N_PENDULO = new String[8];
  private static final String[] N_OLHO = new String[12];
  static {
    // Builds "pendulo_0_2" through "pendulo_7_2" and "olho_0" through "olho_11" once, so per-frame
    // bone lookups avoid string concatenation.
    for (int i = 0; i < N_PENDULO.length; i++) N_PENDULO[i] = "pendulo_" + i + "_2";
    for (int i = 0; i < N_OLHO.length; i++) N_OLHO[i] = "olho_" + i;
  }

  private final OssosInerciais ossos = new OssosInerciais();

  /** Osso raiz; quando muda, a árvore de ossos foi recarregada. */
  private CoreGeoBone corpo;
  private CoreGeoBone mostrador;
  private CoreGeoBone coroa;
  /** Ponteiro dos minutos. */
  private CoreGeoBone ponteiroM;
  /** Agulha da frente, sempre erguida por {@link #ERGUE_AGULHA_FRENTE}. */
  private CoreGeoBone agulhaFrente;
  /**
   * About 0.384 radians, added to the needle's animated X rotation on every frame rather than
   * replacing it.
   */
  private static final float ERGUE_AGULHA_FRENTE = (float) Math.toRadians(22.0);
  private final CoreGeoBone[] pendulo = new CoreGeoBone[8];
  private final CoreGeoBone[] olho = new CoreGeoBone[12];

  private static ResourceLocation id(String caminho) {
    return ResourceLocation.fromNamespaceAndPath("dragonminez", caminho);
  }

  @Override
  public ResourceLocation getModelResource(RelojoeiroCorpoEntity ent) {
    return GEO;
  }

  @Override
  public ResourceLocation getTextureResource(RelojoeiroCorpoEntity ent) {
    return TEX;
  }

  @Override
  public ResourceLocation getAnimationResource(RelojoeiroCorpoEntity ent) {
    return ANIM;
  }

  @Override
  public ResourceLocation[] getAnimationResourceFallbacks(RelojoeiroCorpoEntity ent) {
    // Hands an empty array to FightAnimator.withFiles, so whatever fallback files exist come from
    // that helper.
    return FightAnimator.withFiles(NENHUM);
  }

  /** Localiza os ossos uma vez para cada árvore nova. */
  private void acharOssos() {
    AnimationProcessor processador = getAnimationProcessor();
    CoreGeoBone osso = processador.getBone("corpo");
    // Same non-null root means the tree is unchanged and the cache is kept; while the root is null
    // the lookup repeats each frame.
    if (osso == this.corpo && osso != null) return;
    this.corpo = osso;
    this.agulhaFrente = processador.getBone("agulha_4_1");
    this.mostrador = processador.getBone("mostrador");
    this.coroa = processador.getBone("coroa");
    this.ponteiroM = processador.getBone("ponteiro_m");
    for (int i = 0; i < pendulo.length; i++) pendulo[i] = processador.getBone(N_PENDULO[i]);
    for (int i = 0; i < olho.length; i++) olho[i] = processador.getBone(N_OLHO[i]);
  }

  @Override
  public void setCustomAnimations(
      RelojoeiroCorpoEntity entidade, long idInstancia, AnimationState<RelojoeiroCorpoEntity> estado) {
    acharOssos();
    long agora = BossQuadro.nanos();
    // Frame delta derived from the shared nanosecond clock, reused by the turn and the compasso
    // below.
    double dt = entidade.suave.dt(agora);

    // Virada do corpo: até meia volta em Z conforme o progresso da virada.
    FightAnimator.Clip clip = FightAnimator.clipFor(entidade);
    String nome = clip == null ? null : clip.name();
    boolean rebobinando = "animation.relojoeiro.inverter".equals(nome);
    // raiz acts as a turn fraction: 1 adds PI (half a turn) to Z, 0.5 adds PI/2, and 0 or less
    // skips the turn entirely.
    float raiz = (float) entidade.virada.passo(entidade.virado(), rebobinando, entidade.f_19797_ < 40, dt);
    if (raiz > 0f) {
      if (corpo != null) corpo.setRotZ(corpo.getRotZ() + (float) Math.PI * raiz);
      if (mostrador != null && "animation.relojoeiro.ponteiros".equals(nome)) {
        // Durante os ponteiros, o mostrador se recolhe enquanto o corpo vira.
        float fechado = 1f - 2f * raiz;
        mostrador.setRotX(mostrador.getRotX() * fechado);
        mostrador.setPosY(mostrador.getPosY() * fechado);
      }
    }
    if (agulhaFrente != null) agulhaFrente.setRotX(agulhaFrente.getRotX() + ERGUE_AGULHA_FRENTE);
    // Must run before suavizar and be paired with ossos.fechar at the end of this method.
    ossos.preparar(getAnimationProcessor(), ANIM);
    // Without a clip, the fallback name switches from idle to nu once fase reaches 2.
    int troca =
        entidade.suave.clipes(
            clip,
            clip != null && clip.transition() == 0,
            entidade.fase() >= 2 ? "animation.relojoeiro.nu" : "animation.relojoeiro.idle",
            agora, JANELA_S);
    // A return of 2 triggers an immediate cut instead of the timed blend over JANELA_S.
    if (troca == 2) entidade.suave.corte();
    ossos.suavizar(entidade.suave, DUR_MIN, DUR_MAX);
    // O compasso só anima a entidade real, não o fantasma.
    if (!(entidade instanceof RelojoeiroFantasma)) {
      RelojoeiroCompasso co = entidade.compasso;
      long servidor = RelojoeiroFx.agoraServidorMs();
      float acentos = RelojoeiroFx.acentoEntre(co.acentosVistosAte, servidor);
      // The watermark is advanced right after reading, so each server-time interval contributes
      // its accents once.
      co.acentosVistosAte = servidor;
      if (acentos > 0f) co.acento(acentos);
      co.passo(
          entidade.fase(),
          clip != null,
          RelojoeiroFx.rebobinando(),
          dt);
      if (coroa != null) coroa.setRotZ(coroa.getRotZ() + (float) co.coroa);
      if (ponteiroM != null) ponteiroM.setRotZ(ponteiroM.getRotZ() + (float) co.ponteiro);
      if (mostrador != null) mostrador.setRotZ(mostrador.getRotZ() + (float) co.mostrador);
      for (int i = 0; i < pendulo.length; i++)
        if (pendulo[i] != null) pendulo[i].setRotX(pendulo[i].getRotX() + (float) co.pendulo[i]);
      for (int i = 0; i < olho.length; i++)
        if (olho[i] != null && co.olho[i] > 0.0001)
          olho[i].setScaleY(olho[i].getScaleY() + (float) co.olho[i]);
    }
    ossos.fechar();
  }
}
