/*
 * Wraps qualifying sounds so they play with their pitch multiplied by RelojoeiroFx.tomDaPoca while
 * that value is below 0.999. aoTocar intercepts each PlaySoundEvent and filters out sounds already
 * wrapped, tickable sounds, and music, record, ambient, weather and voice sources. It replaces
 * each remaining sound with a SomLento holding the original and the factor. Every getter forwards
 * to the original except m_7783_, which scales its result.
 */
package com.dragonminez.champions.bosses.relojoeiro.cliente;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Rebaixa o tom dos sons tocados enquanto a poça do relojoeiro está ativa. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class SomLento implements SoundInstance {

  /** Som embrulhado; tudo é repassado a ele, exceto o tom. */
  private final SoundInstance original;
  /**
   * Captured when the sound starts, so later changes to tomDaPoca do not affect a sound already
   * wrapped.
   */
  private final float fator;

  private SomLento(SoundInstance original, float fator) {
    this.original = original;
    this.fator = fator;
  }

  @SubscribeEvent
  public static void aoTocar(PlaySoundEvent evento) {
    float tom = RelojoeiroFx.tomDaPoca;
    // At 0.999 or above the slowdown is treated as none and sounds pass through unchanged.
    if (tom >= 0.999f) return;
    SoundInstance som = evento.getSound();
    // Skipping SomLento avoids stacking factors; tickable sounds are left alone because this
    // wrapper does not implement TickableSoundInstance.
    if (som == null || som instanceof SomLento || som instanceof TickableSoundInstance) return;
    // Música, discos, ambiente, clima e voz ficam com o tom normal.
    SoundSource fonte = som.m_8070_();
    if (fonte == SoundSource.MUSIC
        || fonte == SoundSource.RECORDS
        || fonte == SoundSource.AMBIENT
        || fonte == SoundSource.WEATHER
        || fonte == SoundSource.VOICE) return;
    evento.setSound(new SomLento(som, tom));
  }

  @Override
  public ResourceLocation m_7904_() {
    return original.m_7904_();
  }

  @Override
  public WeighedSoundEvents m_6775_(SoundManager sons) {
    return original.m_6775_(sons);
  }

  @Override
  public Sound m_5891_() {
    return original.m_5891_();
  }

  @Override
  public SoundSource m_8070_() {
    return original.m_8070_();
  }

  @Override
  public boolean m_7775_() {
    return original.m_7775_();
  }

  @Override
  public boolean m_7796_() {
    return original.m_7796_();
  }

  @Override
  public int m_7766_() {
    return original.m_7766_();
  }

  @Override
  public float m_7769_() {
    return original.m_7769_();
  }

  @Override
  public float m_7783_() {
    // The only altered value: with fator 0.5, an original 1.0 becomes 0.5.
    return original.m_7783_() * fator;
  }

  @Override
  public double m_7772_() {
    return original.m_7772_();
  }

  @Override
  public double m_7780_() {
    return original.m_7780_();
  }

  @Override
  public double m_7778_() {
    return original.m_7778_();
  }

  @Override
  public SoundInstance.Attenuation m_7438_() {
    return original.m_7438_();
  }

  @Override
  public boolean m_7784_() {
    return original.m_7784_();
  }

  @Override
  public boolean m_7767_() {
    return original.m_7767_();
  }

  @Override
  public CompletableFuture<AudioStream> getStream(
      SoundBufferLibrary biblioteca, Sound som, boolean ecoar) {
    return original.getStream(biblioteca, som, ecoar);
  }
}
