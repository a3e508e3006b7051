/*
 * Plays the travel music as client-side sound instances: a scene track started with a session and
 * an arrival track that can take over once the cut point has passed. Each instance keeps its own
 * playback position from a nanosecond clock. Its stream is fully decoded and trimmed to that
 * position by TravessiaMusicStream, so playback can start mid-track. Fades are kept per instance
 * and applied every tick, and a finished fade or passing the end stops the instance and clears the
 * static slot that held it. A Forge sound-event hook drops other music-category sounds while a
 * track is alive, and two specific sound events while the travel client is active.
 */
package com.dragonminez.champions.cosmos.travessia.client;

import com.dragonminez.champions.cosmos.travessia.TravessiaTabelas;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TravessiaMusic extends AbstractTickableSoundInstance {

    /**
     * Every instance plays on this category rather than MUSIC, which is the category silenciar
     * filters.
     */
    public static final SoundSource CANAL = SoundSource.RECORDS;

    /**
     * The two live tracks; a slot is cleared whenever its instance ends or is stopped, so null
     * means nothing is playing there.
     */
    private static TravessiaMusic cena;
    private static TravessiaMusic chegada;

    private final long inicioNanos;
    private final double desde;
    private final double duracao;
    private final float alvo;
    /**
     * Fade state: baixarEm is the local time the current fade began (-1 means no fade), baixarPor
     * is its length in seconds and baixarDe is the level it started from.
     */
    private double baixarEm = -1;
    private double baixarPor = 0;
    private double baixarDe = 1.0;

    private TravessiaMusic(SoundEvent ev, double desde, double duracao, float volume){
        super(ev, CANAL, SoundInstance.m_235150_());
        this.inicioNanos = System.nanoTime();
        // Negative offsets are clamped so the position never falls before the start of the track.
        this.desde = Math.max(0, desde);
        this.duracao = duracao;
        this.alvo = volume;
        this.f_119578_ = false;
        this.f_119582_ = true;
        // With no distance attenuation, the track keeps the same level wherever the listener
        // stands.
        this.f_119580_ = Attenuation.NONE;
        this.f_119577_ = 0;
        this.f_119576_ = 0;
        this.f_119575_ = 0;
        this.f_119579_ = 0;
        this.f_119573_ = volume;
    }

    /**
     * Returns null when the id string does not parse; nothing is queued and the caller's slot
     * stays null.
     */
    private static TravessiaMusic tocar(String som, double desde, double duracao, float volume){
        ResourceLocation id = ResourceLocation.m_135820_(som);
        if (id == null) return null;
        TravessiaMusic m = new TravessiaMusic(SoundEvent.m_262824_(id), desde, duracao, volume);
        Minecraft.m_91087_().m_91106_().m_120367_(m);
        return m;
    }

    static void comecar(TravessiaClient.Sessao s){
        // A hard stop comes first, so restarting a session never layers two scene tracks.
        pararTudo(false);
        TravessiaTabelas.Musica M = s.R.musica();
        Minecraft.m_91087_().m_91397_().m_120186_();
        if (s.rapido) {
            // The offset and the length are shifted by the same amount, so the track ends at the
            // same point: t0 30, rapido 20, fim 100 gives start 10 and length 80.
            cena = tocar(M.somRapido(), s.t0 - M.rapido(), M.fim() - M.rapido(), (float) M.vol());
        } else {
            cena = tocar(M.som(), s.t0, M.fim(), (float) M.vol());
        }
    }

    static void tick(TravessiaClient.Sessao s){
        // This only sets the musicaAtrasou latch; it does nothing once the cut phase has begun or
        // the latch is already set.
        if(s.emC || s.musicaAtrasou) return;
        if(chegadaAtrasada(false, s.t(), tempoDaMusica(s), s.R.c())) s.musicaAtrasou = true;
    }

    static void inicioC(TravessiaClient.Sessao s){
        // If the cut point has not been passed, the music is left untouched; otherwise the scene
        // track fades over 0.35 s and the arrival track restarts from its beginning.
        if(!chegadaAtrasada(s.musicaAtrasou, s.t(), tempoDaMusica(s), s.R.c())) return;
        s.musicaAtrasou = true;
        TravessiaTabelas.Musica M = s.R.musica();
        if(cena != null) cena.baixar(0.35);
        if(chegada != null) chegada.parar();
        chegada = tocar(M.somChegada(), 0, M.fim() - M.corte(), (float) M.vol());
    }

    private static double tempoDaMusica(TravessiaClient.Sessao s){
        // The music clock is the session start offset plus elapsed wall time, independent of the
        // scene time s.t().
        return s.t0 + (System.nanoTime() - s.inicioNanos) / 1e9;
    }

    // True once either the scene clock or the music clock has passed the cut point (with a small margin).
    static boolean chegadaAtrasada(boolean atrasoVisto, double cenaAgora, double musicaAgora, double corte){
        // Example: with corte 40, this becomes true once either clock reaches 40.1; once
        // atrasoVisto is set, the clocks are ignored.
        return atrasoVisto || Math.max(cenaAgora, musicaAgora) >= corte + 0.1;
    }

    static void soltar(){}

    static void pular(){
        // A skip fades over 1.5 s and a cut over 0.3 s; each track ends in its tick once its fade
        // runs out.
        if(cena != null) cena.baixar(1.5);
        if(chegada != null) chegada.baixar(1.5);
    }

    static void cortar(){
        if(cena != null) cena.baixar(0.3);
        if(chegada != null) chegada.baixar(0.3);
    }

    static void pararTudo(boolean suave){
        // A soft stop only starts fades and leaves the slots set until the ticks end them; a hard
        // stop ends both tracks now.
        if(suave){
            cortar();
            return;
        }
        if(cena != null) cena.parar();
        if(chegada != null) chegada.parar();
        chegada = null;
        cena = null;
    }

    static boolean tocando(){
        return viva(cena) || viva(chegada);
    }

    private static boolean viva(TravessiaMusic m){
        if(m == null || m.m_7801_()) return false;
        // An instance counts as alive for its first two seconds whatever the sound manager
        // reports.
        if(m.seg() <= 2.0) return true;
        return Minecraft.m_91087_().m_91106_().m_120403_(m);
    }

    private double seg(){
        return (System.nanoTime() - inicioNanos) / 1e9;
    }

    private double posicao(){
        return desde + seg();
    }

    /**
     * A new fade is ignored if it would end at or after the running one. Otherwise it starts from
     * the level already reached: a 1.5 s fade begun at 10 s and cut by a 0.3 s fade at 10.75 s
     * gives baixarDe 0.5 and ends at 11.05 s instead of 11.5 s.
     */
    private void baixar(double por){
        double agora = seg();
        if (baixarEm >= 0 && (agora + por) >= (baixarEm + baixarPor)) return;
        baixarDe = baixarEm < 0 ? 1.0 : baixarDe * Math.max(0, 1.0 - (agora - baixarEm) / baixarPor);
        baixarEm = agora;
        baixarPor = Math.max(0.05, por);
    }

    /**
     * Stops through both the instance and the sound manager, then frees whichever slot holds this
     * instance.
     */
    private void parar(){
        this.m_119609_();
        Minecraft.m_91087_().m_91106_().m_120399_(this);
        if(cena == this) cena = null;
        if(chegada == this) chegada = null;
    }

    @Override
    public boolean m_7784_(){
        return true;
    }

    @Override
    public void m_7788_(){
        double t = seg();
        // The linear fade factor is squared, so halfway through a fade the volume is 25% of its level when the fade began.
        double sai = baixarEm < 0 ? 1.0 : baixarDe * Math.max(0, Math.min(1.0, 1.0 - (t - baixarEm) / baixarPor));
        this.f_119573_ = (float) Math.max(0, alvo * sai * sai);
        // The track ends after a fade runs out or once the position passes duracao by 0.6 s, and
        // its slot is cleared so tocando() no longer counts it.
        boolean acabou = (baixarEm >= 0 && t > baixarEm + baixarPor) || (posicao() > duracao + 0.6);
        if(acabou){
            this.m_119609_();
            if(cena == this) cena = null;
            if(chegada == this) chegada = null;
        }
    }

    @Override
    public CompletableFuture<AudioStream> getStream(SoundBufferLibrary library, Sound sound, boolean looping){
        // The decoded audio is trimmed when the stream becomes ready, to the position at that
        // moment plus 0.05 s, so loading time does not put the track behind the clock.
        return library.m_120204_(sound.m_119790_(), looping).thenApply(this::buscar);
    }

    private AudioStream buscar(AudioStream in){
        try{
            return TravessiaMusicStream.load(in, () -> posicao() + 0.05);
        }catch(IOException e){
            // Rethrowing unchecked makes the returned future complete exceptionally.
            throw new UncheckedIOException(e);
        }
    }


    @SubscribeEvent
    public static void silenciar(PlaySoundEvent e){
        // Three checks: any MUSIC-category sound not from this class is dropped while a track is
        // alive, and two vanilla events, matched by location, are dropped while the travel client
        // is active.
        SoundInstance s = e.getSound();
        if(s == null) return;
        if(s.m_8070_() == SoundSource.MUSIC && !(s instanceof TravessiaMusic) && tocando()){
            e.setSound(null);
            return;
        }
        if(TravessiaClient.ativa() && SoundEvents.f_144243_.m_11660_().equals(s.m_7904_())){
            e.setSound(null);
            return;
        }
        if(TravessiaClient.ativa() && SoundEvents.f_11886_.m_11660_().equals(s.m_7904_())){
            e.setSound(null);
        }
    }
}
