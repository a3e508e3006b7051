package com.dragonminez.champions.musica.cliente;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.valueproviders.ConstantFloat;

/**
 * Som da música no canal {@link SoundSource#RECORDS}, sempre em streaming, com o volume conduzido pelo mixer.
 */
final class MusicaSom extends AbstractTickableSoundInstance {

    /** Som próprio que aponta pro OGG da faixa, fora do registro de sons. */
    private final Sound somProprio;
    private final WeighedSoundEvents eventos;

    /** Arquivo no disco, ou {@code null} para ler pela biblioteca de sons. */
    private final Path noDisco;
    private final double inicio;
    private final double lacoDe;
    private final double lacoAte;
    private final double emenda;

    /** Stream embrulhado, guardado na abertura para saber do fim natural. */
    private volatile MusicaStream stream;

    /** A abertura do stream falhou. */
    private volatile boolean falhou;

    MusicaSom(MusicaMixer.Pedido pedido, double inicio, Path noDisco) {
        // The event location and somProprio come from the same MusicaFonte.localDoSom result.
        super(SoundEvent.m_262824_(new ResourceLocation(MusicaFonte.localDoSom(pedido.arquivo()))),
            SoundSource.RECORDS, SoundInstance.m_235150_());

        // Volume and pitch 1, streamed and not preloaded; loudness comes from definirVolume.
        this.somProprio = new Sound(MusicaFonte.localDoSom(pedido.arquivo()),
            ConstantFloat.m_146458_(1f), ConstantFloat.m_146458_(1f), 1,
            Sound.Type.FILE, true, false, 16);
        // Events holding only somProprio, outside the sound registry.
        this.eventos = new WeighedSoundEvents(m_7904_(), null);
        this.eventos.m_120451_(somProprio);

        this.noDisco = noDisco;
        this.inicio = inicio;
        this.lacoDe = pedido.lacoDe();
        this.lacoAte = pedido.lacoAte();
        this.emenda = pedido.emenda();

        this.f_119578_ = false;       // o laço é feito pelo stream, não pelo motor
        this.f_119579_ = 0;
        this.f_119582_ = true;        // relativo ao ouvinte, sem posição no mundo
        this.f_119580_ = Attenuation.NONE;
        this.f_119577_ = 0.0;
        this.f_119576_ = 0.0;
        this.f_119575_ = 0.0;
        this.f_119573_ = MusicaMixer.PISO;        // abre mudo, o mixer conduz a curva a partir daqui
    }

    @Override
    public WeighedSoundEvents m_6775_(SoundManager manager) {
        // Sets the sound field to somProprio on every call.
        f_119570_ = somProprio;
        return eventos;
    }

    @Override
    public boolean m_7784_() {
        return true;
    }

    @Override
    public void m_7788_() {
        // intencionalmente vazio, o mixer conduz o volume de fora
    }

    void definirVolume(float volume) {
        // Stored as given; MusicaMixer never passes less than PISO.
        f_119573_ = volume;
    }

    void pararAgora() {
        m_119609_();
    }

    /** Fim natural do stream, ou falha ao abrir. Stream null sem falha = abertura ainda em curso. */
    boolean fimNatural() {
        MusicaStream s = stream;
        // A failed open reads as an end, not as a drop.
        return falhou || (s != null && s.fimNatural());
    }

    @Override
    public CompletableFuture<AudioStream> getStream(SoundBufferLibrary library, Sound sound, boolean looping) {
        // Disk or library source, both wrapped in MusicaStream, so start and loop apply either
        // way.
        CompletableFuture<AudioStream> aberto = noDisco != null
            ? MusicaStream.abrirArquivo(noDisco, Util.m_183991_())
            : library.m_120204_(sound.m_119790_(), false);
        return MusicaStream.embrulhar(aberto, inicio, lacoDe, lacoAte, emenda,
            Util.m_183991_(), s -> stream = s, () -> falhou = true);
    }
}
