/*
 * Plays a show's music on the client, driven by the active block. On each client tick it works out
 * which cue the current block needs and starts one tickable sound per file of that cue. It fades
 * out the previous instance's sounds once the new ones have opened, or after a short grace period.
 * Every sound started here lives in TOCANDO, tagged with the instance key "blockId@blockMs" and a
 * role ("base", "camadaN" or "toqueN"). Each tick compares every sound's file position with the
 * block clock, restarting music that drifts or stops, and starts stings inside their time windows.
 * Looping is done by wrapping the audio stream, not by the sound engine.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMusicaCalc;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.desafios.visual.musica.DsMusicaStream;
import com.dragonminez.champions.natal.show.cliente.NsChaves;
import com.dragonminez.champions.natal.show.comum.NsMusicaCalc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AmMusica {

    private AmMusica() {
    }

    /** A faixa tocando. */
    static final class Faixa extends AbstractTickableSoundInstance {
        /**
         * Not final because a chained block re-tags running sounds with the new instance key
         * instead of restarting them.
         */
        String inst;
        final String som, papel;
        /**
         * Loop bounds in seconds of the file; NaN means no loop and is handed to the stream as -1.
         */
        final double lacoDe, lacoAte;
        /**
         * Block time that lines up with track time zero: deriva expects the file position for og -
         * desloc, and a chain subtracts the elapsed seconds from it.
         */
        double desloc;
        final double inicio;     // posição em que a faixa começou, em segundos
        /**
         * Taken at construction, so idade counts from when the instance was created, not from when
         * its audio opened.
         */
        final long n0 = System.nanoTime();
        /**
         * Volatile because it is set inside the stream future's callback, which may run on a
         * different thread from the tick that reads it in soltarPendentes.
         */
        volatile boolean aberta;
        /**
         * alvo is the layer weight, entra the fade-in length (0 or less means none), saiDur stays
         * -1 until a fade-out starts, and saiDe is the age at which it started.
         */
        float alvo = 1f, entra, saiDur = -1f, saiDe;
        /**
         * Once set, the next removeIf in the tick drops the sound from TOCANDO.
         */
        boolean acabou;

        Faixa(String inst, String som, String papel, double lacoDe, double lacoAte,
              double desloc, double inicio, float entra) {
            super(SoundEvent.m_262824_(new ResourceLocation(som)),
                    SoundSource.RECORDS, SoundInstance.m_235150_());
            this.inst = inst;
            this.som = som;
            this.papel = papel;
            this.lacoDe = lacoDe;
            this.lacoAte = lacoAte;
            this.desloc = desloc;
            this.inicio = inicio;
            this.entra = entra;
            this.f_119578_ = false;
            this.f_119582_ = true;
            // No attenuation, so the level does not depend on where the player stands.
            this.f_119580_ = SoundInstance.Attenuation.NONE;
            this.f_119577_ = 0;
            this.f_119576_ = 0;
            this.f_119575_ = 0;
            this.f_119579_ = 0;
            // Starts at the same 0.0001 floor that the per-tick update keeps, so nothing is
            // audible before the fade-in ramps up.
            this.f_119573_ = 0.0001f;
        }

        /** A idade da peça, desde que ela começou — em segundos. */
        double idade() {
            return (System.nanoTime() - n0) / 1.0E9;
        }

        /** Em que ponto do ARQUIVO a faixa está agora. */
        double posicao() {
            // Track time is inicio plus the age; AmMusicaCalc.noArquivo turns that into a file
            // position using the loop bounds.
            return AmMusicaCalc.noArquivo(inicio + idade(), lacoDe, lacoAte);
        }

        boolean saindo() {
            return saiDur > 0;
        }

        /** Inicia o fade de saída (só uma vez). */
        void sair(float dur) {
            // Only the first call counts, so later stops cannot restart or stretch a fade; the
            // 0.05 s minimum keeps the division in the update finite, e.g. sair(0) fades over 0.05
            // s.
            if (saiDur < 0) {
                saiDur = Math.max(0.05f, dur);
                saiDe = (float) idade();
            }
        }

        @Override
        public boolean m_7784_() {
            return true;
        }

        @Override
        public void m_7788_() {
            // Fade-in is linear: with entra = 2 and age 1 s the level is 0.5 × alvo. Fade-out is
            // quadratic: halfway through, f = 0.5 gives k = 0.25; at f = 1 the sound is marked
            // finished and ended.
            float t = (float) idade();
            float v = alvo * (entra > 0 ? Math.min(1f, t / entra) : 1f);
            if (saiDur > 0) {
                float f = Math.min(1f, (t - saiDe) / saiDur);
                float k = (1f - f) * (1f - f);
                v *= k;
                if (f >= 1f) {
                    acabou = true;
                    m_119609_();
                }
            }
            // multiplicado pelo ganho de música
            this.f_119573_ = Math.max(0.0001f, v * (float) AmPuxao.ganhoMusica());
        }

        @Override
        public CompletableFuture<AudioStream> getStream(SoundBufferLibrary biblioteca, Sound som,
                                                        boolean repetir) {
            // Streaming sem repetição: o laço fica com o DsMusicaStream.
            return biblioteca.m_120204_(som.m_119790_(), false).thenApply(fluxo -> {
                try {
                    return new DsMusicaStream(fluxo,
                            () -> AmMusicaCalc.noArquivo(inicio + idade() + 0.05,
                                    lacoDe, lacoAte),
                            Double.isNaN(lacoDe) ? -1 : lacoDe,
                            Double.isNaN(lacoAte) ? -1 : lacoAte, 0.05);
                } catch (java.io.IOException e) {
                    // sem o fluxo envolvido, toca o original
                    return fluxo;
                } finally {
                    // o áudio da faixa abriu
                    this.aberta = true;
                }
            });
        }
    }

    /**
     * All sounds started by this class, including those still fading out; parar and
     * soltarPendentes only start fades, and removal happens in the tick.
     */
    static final List<Faixa> TOCANDO = new ArrayList<>();
    /**
     * Empty means no instance; otherwise "blockId@blockMs", which is split back at '@' to find the
     * old block.
     */
    static String instancia = "";
    /**
     * Cue of the live instance; null when there is none or it could not be resolved.
     */
    static AmMusicaCalc.Deixa deixa;
    /** As cravadas da instância viva. */
    static List<AmMusicaCalc.Toque> toques = new ArrayList<>();
    /**
     * Layer crossfade state: reset by iniciar, queried with pesos(og, target) for one weight per
     * layer index.
     */
    static final AmMusicaCalc.Cruzamento CRUZ = new AmMusicaCalc.Cruzamento();
    /**
     * When set, the tick skips restarts, layer weights and stings until the next instance.
     */
    static boolean falhou;
    /**
     * Warning texts already logged; the set is never cleared here, so each distinct text is logged
     * once.
     */
    static final Set<String> AVISOS = new HashSet<>();

    static void parar(float dur) {
        for (Faixa f : TOCANDO) f.sair(dur);
        // Pending sounds are already inside TOCANDO and were just told to fade, so the pending
        // list is simply dropped.
        PENDENTES.clear();
    }

    /** O arquivo do som existe no pack do mod? */
    static boolean existe(Minecraft client, String som) {
        ResourceLocation id = ResourceLocation.m_135820_(som);
        // Only ids in the dragonminez namespace count, and only when the client's sound lookup
        // returns something; an unparsable id gives null and false.
        return id != null && "dragonminez".equals(id.m_135827_())
                && client.m_91106_().m_120384_(id) != null;
    }

    /** A cue a tocar: a do bloco com todos os sons existentes, senão a aprovada da tabela,
     *  senão (fora do amanhecer) a reserva da música. */
    static AmMusicaCalc.Deixa resolver(Minecraft client, AmShow.Bloco bloco) {
        // Fallbacks are tried in order. The block's own cue is used when every one of its files
        // exists. Next comes the table cue for the block id, if it is a different object and
        // complete. Outside amanhecer, the reserve is used, taking its loop from the last of the
        // three named table entries with the same sound. Otherwise null is returned.
        AmMusicaCalc.Deixa dela = AmMusicaCalc.deixa(bloco);
        if (dela == null) return null;
        boolean tudo = true;
        for (String s : dela.sons()) tudo &= existe(client, s);
        if (tudo) return dela;
        AmMusicaCalc.Deixa aprovada = AmMusicaCalc.tabela(bloco.id);
        if (aprovada != null && aprovada != dela) {
            boolean tudoA = true;
            for (String s : aprovada.sons()) tudoA &= existe(client, s);
            if (tudoA) {
                avisar("cue " + dela.som() + " of " + bloco.id
                        + " is not in the pack: the approved " + aprovada.som() + " plays");
                return aprovada;
            }
        }
        if (!AmCliente.amanhecer()) {
            String reserva = NsMusicaCalc.reservaDaMusica(bloco);
            if (reserva != null && existe(client, reserva)) {
                // O laço acompanha a reserva, se ela constar da tabela.
                double laDe = Double.NaN, laAte = Double.NaN;
                for (String nome : new String[]{"guardiao1", "guardiao2", "aurora"}) {
                    AmMusicaCalc.Deixa g = AmMusicaCalc.tabela(nome);
                    if (g != null && g.som().equals(reserva)) {
                        laDe = g.lacoDe();
                        laAte = g.lacoAte();
                    }
                }
                avisar("music " + dela.som() + " of " + bloco.id
                        + " is not in the pack: the approved reserve " + reserva + " plays");
                return new AmMusicaCalc.Deixa(reserva, laDe, laAte,
                        new String[0], dela.entra(), dela.sai());
            }
        }
        avisar("music " + dela.som() + " of " + bloco.id + " is not in the pack");
        return null;
    }

    /** As peças que morreram na última troca continuam tocando até o fade delas começar;
     *  a música nova entra com o fade delas. */
    static final List<Faixa> PENDENTES = new ArrayList<>();
    static float pendenteSai;
    static long pendenteNs;

    /** O som da cadeia da instância viva. */
    static String cadeiaSom = "";
    static long ultimaRefeitaNs;
    static int refeitas;
    /** Quando a instância começou (blocoMs). */
    static long instMs;
    /** O deslocamento acumulado por entrar em cadeia. */
    static double cadeiaDesloc;

    /** Música rodando? Não no amanhecer, e só com a chave "musica" ligada. */
    static boolean continua() {
        // Any runtime or linkage failure in these lookups counts as no music rather than breaking
        // the tick.
        try {
            return !AmCliente.amanhecer() && NsChaves.ligado("musica");
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    static void avisar(String aviso) {
        // Set.add returns false for a repeated text, so only new warnings reach the log.
        if (AVISOS.add(aviso)) AmCliente.LOG.warn("[Amanhecer] {}", aviso);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft client = Minecraft.m_91087_();

        // remove as que acabaram ou que, saindo, já pararam de tocar
        TOCANDO.removeIf(f -> f.acabou || f.idade() > 2.0 && !client.m_91106_().m_120403_(f) && f.saindo());

        AmShow show = AmShow.get();
        AmShow.Bloco bloco = AmCliente.ativo() && show != null ? show.bloco(AmCliente.bloco()) : null;
        if (bloco == null) {
            // Resets only once, when an instance was live, and fades everything over 1.5 s.
            if (!instancia.isEmpty()) {
                parar(1.5f);
                instancia = "";
                deixa = null;
                falhou = false;
                cadeiaSom = "";
                cadeiaDesloc = 0.0;
            }
            return;
        }
        double og = AmCliente.tBloco();
        // Negativo: o bloco ainda não começou, a música espera.
        if (og < 0) return;

        // The key includes the block start time, so the same block started again counts as a new
        // instance.
        String wanted = bloco.id + "@" + AmCliente.blocoMs();
        // This branch runs only when continua() is true, so chains happen only outside amanhecer
        // with the "musica" key on. Otherwise the branch at 301 starts a fresh cue for the block
        // itself.
        if (!wanted.equals(instancia) && continua()) {
            // Cadeia: com o mesmo som na cadeia e a música viva, ela continua e só o
            // deslocamento avança.
            NsMusicaCalc.Cadeia cadeia = NsMusicaCalc.cadeia(show, AmCliente.perfil().sequencia(),
                    bloco.id);
            long um = AmCliente.blocoMs();
            boolean viva = false;
            for (Faixa f : TOCANDO) {
                if (!f.saindo() && f.inst.equals(instancia) && !f.papel.startsWith("toque")) viva = true;
            }
            // Chain example: instMs 10000 and a new block at 25000 give s = 15. Each sound's
            // desloc drops by 15 and cadeiaDesloc grows by 15, so og - desloc keeps counting on
            // without a restart.
            if (cadeia != null && !instancia.isEmpty() && deixa != null && viva
                    && cadeia.som().equals(cadeiaSom) && um > instMs) {
                double s = (um - instMs) / 1000.0;
                for (Faixa f : TOCANDO) if (f.inst.equals(instancia)) { f.inst = wanted; f.desloc -= s; }
                cadeiaDesloc += s;
                instMs = um;
                instancia = wanted;
                falhou = false;
                return;
            }
            // In a chain the cue comes from the owner block, not the current one; with no chain
            // deixa ends up null and the block stays silent.
            AmShow.Bloco donoAntigo = cadeia == null ? null : show.bloco(cadeia.dono());
            AmShow.Bloco antigoBloco = instancia.isEmpty() ? null
                    : show.bloco(instancia.substring(0, instancia.indexOf('@')));
            AmMusicaCalc.Deixa velha = deixa;
            instancia = wanted;
            instMs = um;
            falhou = false;
            cadeiaSom = cadeia == null ? "" : cadeia.som();
            cadeiaDesloc = cadeia == null ? 0.0 : cadeia.desloc();
            deixa = donoAntigo == null ? null : resolver(client, donoAntigo);
            // as faixas vivas saem em fade quando a nova abrir
            PENDENTES.clear();
            for (Faixa f : TOCANDO) if (!f.saindo()) PENDENTES.add(f);
            // Old sounds fade over 0.3 s when there was no cue. Otherwise they use the old block's
            // musicaSai if it is positive, or the cue's sai, at least 0.05 s.
            pendenteSai = velha == null ? 0.3f
                    : (float) Math.max(0.05, antigoBloco != null && antigoBloco.musicaSai > 0
                            ? antigoBloco.musicaSai : velha.sai());
            pendenteNs = System.nanoTime();
            toques = List.of();
            if (deixa == null) {
                // sem música: o bloco fica mudo
                falhou = true;
                soltarPendentes(true);
                return;
            }
            // The cue's own fade-in is used only when the track position og + cadeiaDesloc is
            // under 0.25 s, i.e. starting near the top. Joining mid-track, e.g. at 12 s, fades in
            // over 0.3 s.
            iniciar(client, og, og + cadeiaDesloc < 0.25
                    ? (float) Math.max(0.05, deixa.entra()) : 0.3f);
            return;
        }
        if (!wanted.equals(instancia)) {
            cadeiaSom = "";
            cadeiaDesloc = 0.0;
            instMs = AmCliente.blocoMs();
            AmShow.Bloco velhoBloco = instancia.isEmpty() ? null
                    : show.bloco(instancia.substring(0, instancia.indexOf('@')));
            AmMusicaCalc.Deixa velha = deixa;
            instancia = wanted;
            falhou = false;
            deixa = resolver(client, bloco);
            PENDENTES.clear();
            for (Faixa f : TOCANDO) if (!f.saindo()) PENDENTES.add(f);
            pendenteSai = velha == null ? 0.3f
                    : (float) Math.max(0.05, velhoBloco != null && velhoBloco.musicaSai > 0
                            ? velhoBloco.musicaSai : velha.sai());
            pendenteNs = System.nanoTime();
            // Cravadas só no mundo do amanhecer.
            toques = AmCliente.perfil().mundoAmanhecer
                    ? AmMusicaCalc.toques(show, bloco, AmCliente.escolha()) : List.of();
            if (!toques.isEmpty()) {
                // Avisa quando os slots se afastam das cabeças de slot da música.
                double desvio = AmMusicaCalc.desvioSlots(show, bloco, AmCliente.escolha());
                if (desvio > 0.05) {
                    avisar(String.format(Locale.ROOT,
                            "the slots of %s are %.2f s off the music's slot heads "
                                    + "(the stings follow the music)",
                            bloco.id, desvio));
                }
            }
            if (deixa == null) {
                falhou = true;
                soltarPendentes(true);
                return;
            }
            iniciar(client, og, og < 0.25 ? (float) Math.max(0.05, deixa.entra()) : 0.3f);
            return;
        }

        // Steady state: old sounds are released once the new ones have opened or the grace time
        // has passed.
        soltarPendentes(false);
        if (falhou || deixa == null) return;
        // Uma faixa morreu se derivou demais ou parou de tocar.
        boolean morreu = false;
        // A music sound counts as dead when it drifts over 0.4 s, or when it is older than 2 s and
        // no longer playing; stings are checked separately below.
        for (Faixa f : TOCANDO) if (!f.saindo() && f.inst.equals(instancia)
                && !f.papel.startsWith("toque")
                && (deriva(f, og) > 0.4 || f.idade() > 2.0 && !client.m_91106_().m_120403_(f))) {
            morreu = true;
        }
        if (morreu && !AmCliente.amanhecer()) {
            // três refeitas com menos de 6 s entre elas: desiste
            long n = System.nanoTime();
            // A restart within 6 s of the previous one increments the count, otherwise it resets
            // to 1. Restarts at 0 s, 4 s and 9 s reach 3 and give up. Amanhecer skips this limit.
            refeitas = n - ultimaRefeitaNs < 6_000_000_000L ? refeitas + 1 : 1;
            ultimaRefeitaNs = n;
            if (refeitas >= 3) {
                falhou = true;
                avisar("music " + deixa.som() + " ended before its blocks did"
                        + " (it is not restarted again)");
                return;
            }
        }

        if (morreu) {
            // reinicia a música na posição certa
            for (Faixa f : TOCANDO) if (f.inst.equals(instancia) && !f.papel.startsWith("toque")) {
                f.acabou = true;
                client.m_91106_().m_120399_(f);
            }
            TOCANDO.removeIf(f -> f.acabou);
            iniciar(client, og, 0.15f);
            return;
        }

        if (deixa.camadas().length == 3 && AmCliente.perfil().mundoAmanhecer) {
            // Os pesos das camadas seguem a aurora.
            int alvo = AmMusicaCalc.camadaAlvo(AmCliente.aurora(),
                    CRUZ.atual() < 0 ? 0 : CRUZ.atual());
            double[] pesos = CRUZ.pesos(og, alvo);
            for (Faixa f : TOCANDO) if (!f.saindo() && f.inst.equals(instancia) && f.papel.startsWith("camada")) {
                // "camada" has six letters, so index 6 holds the layer digit that indexes the
                // weight array.
                f.alvo = (float) pesos[f.papel.charAt(6) - '0'];
            }
        }
        // As cravadas: cada uma toca dentro da sua janela.
        for (AmMusicaCalc.Toque t : toques) {
            // A sting plays only while 0 <= dt < dur - 0.5; the live sting is looked up before the
            // window test.
            double dt = og - t.inicio();
            String papel = "toque" + t.slot();
            Faixa viva = null;
            for (Faixa f : TOCANDO) {
                if (f.inst.equals(instancia) && f.papel.equals(papel) && !f.saindo()) viva = f;
            }
            if (dt < 0 || dt >= t.dur() - 0.5) continue;
            if (viva != null && (deriva(viva, og) > 0.4
                    || viva.idade() > 2.0 && !client.m_91106_().m_120403_(viva))) {
                viva.acabou = true;
                client.m_91106_().m_120399_(viva);
                viva = null;
            }
            if (viva == null) {
                if (!existe(client, t.som())) {
                    avisar("sting " + t.som() + " is not in the pack");
                    continue;
                }
                // The sting starts dt seconds in and its desloc is the sting start, so deriva
                // compares it with og - inicio. Within 0.25 s of its start it fades in over 0.02
                // s, later over 0.25 s.
                Faixa s = new Faixa(instancia, t.som(), papel,
                        Double.NaN, Double.NaN, t.inicio(), dt, dt < 0.25 ? 0.02f : 0.25f);
                TOCANDO.add(s);
                client.m_91106_().m_120367_(s);
            }
        }
        TOCANDO.removeIf(f -> f.acabou);
        client.m_91397_().m_120186_();
    }

    static double deriva(Faixa f, double og) {
        // Deriva = distância entre a posição da faixa e a esperada; no laço conta a menor
        // distância circular.
        double teorica = AmMusicaCalc.noArquivo(og - f.desloc, f.lacoDe, f.lacoAte);
        double d = Math.abs(f.posicao() - teorica);
        if (!Double.isNaN(f.lacoDe) && !Double.isNaN(f.lacoAte) && f.lacoAte > f.lacoDe) {
            d = Math.min(d, (f.lacoAte - f.lacoDe) - d);
        }
        return d;
    }

    /** Solta as peças da música anterior num FADE: logo que o som NOVO tem voz, ou ao fim
     *  da carência — uma música que não chega não pode deixar a anterior tocando para sempre. */
    static void soltarPendentes(boolean no) {
        if (PENDENTES.isEmpty()) return;
        boolean nova = true;
        // True when every non-fading sound of the live instance has opened, and also when it has
        // none.
        for (Faixa f : TOCANDO) if (f.inst.equals(instancia) && !f.aberta && !f.saindo()) nova = false;
        // no forces the release; otherwise it waits for the new audio or for 0.5 s after the swap.
        if (no || nova || System.nanoTime() - pendenteNs > 500_000_000L) {
            for (Faixa p : PENDENTES) p.sair(pendenteSai);
            PENDENTES.clear();
        }
    }

    static void iniciar(Minecraft client, double og, float entra) {
        String[] sons = deixa.sons();
        // Only a three-layer cue gets layered weights; the crossfade is reset toward the layer
        // chosen for the current aurora.
        boolean multi = deixa.camadas().length == 3;
        if (multi) {
            CRUZ.iniciar(AmMusicaCalc.camadaAlvo(AmCliente.aurora(), 0));
        }
        for (int i = 0; i < sons.length; i++) {
            // Missing files are skipped; the remaining layers still start.
            if (!existe(client, sons[i])) continue;
            // Track time starts at og + cadeiaDesloc, and desloc = -cadeiaDesloc keeps deriva's
            // expected position equal to that.
            Faixa f = new Faixa(instancia, sons[i], multi ? "camada" + i : "base",
                    deixa.lacoDe(), deixa.lacoAte(), -cadeiaDesloc, og + cadeiaDesloc, entra);
            if (multi) f.alvo = (float) CRUZ.pesos(og, CRUZ.atual())[i];
            TOCANDO.add(f);
            client.m_91106_().m_120367_(f);
        }
        client.m_91397_().m_120186_();
    }

    /** Se há música do show tocando (sem contar as que saem em fade). */
    public static boolean tocando() {
        // Sounds that are only fading out do not count.
        for (Faixa f : TOCANDO) if (!f.saindo()) return true;
        return false;
    }

    /** O que está no ar agora. */
    public static String diagnostico() {
        StringBuilder s = new StringBuilder();
        for (Faixa f : TOCANDO) {
            // Each sound shows its name without the prefix, its file position to 0.1 s and its
            // target weight; "-" means nothing is in the list.
            s.append(f.som.replace("dragonminez:amanhecer_m_", ""))
                    .append(String.format(Locale.ROOT, "@%.1f v%.2f ", f.posicao(), f.alvo));
        }
        return s.length() == 0 ? "-" : s.toString();
    }
}
