/*
 * Shows the round-end stamp: a large tilted title in the centre naming how the round ended, with
 * the winner's name below it. The constructor decodes the reason, winning side and round from the
 * packet data. It fills in the winner's name and whether the local player won from the packet,
 * falling back to the match view in TorneioClienteEstado. It registers a painter that takes over
 * the screen and claims the centre until DURACAO. Each tick, tique plays the entry sound once,
 * fires the shake beats at their times, plays the victory chime and ends the scene. desenhar
 * animates from the t that quadro keeps current.
 */
package com.dragonminez.champions.torneio.cliente.cena;

import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.torneio.cena.CenaNbt;
import com.dragonminez.champions.torneio.cliente.TorneioClienteEstado;
import com.dragonminez.champions.torneio.cliente.TorneioSons;
import com.dragonminez.champions.torneio.comum.LadoVista;
import com.dragonminez.champions.torneio.comum.PartidaVista;
import com.dragonminez.champions.torneio.rede.TorneioCenaS2C;
import com.dragonminez.client.systems.impactframes.ImpactFrame;
import com.dragonminez.client.systems.impactframes.ImpactFramesHandler;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * Fase CARIMBO: titulo grande no centro da tela com o motivo do fim do round (KO, ringout,
 * tempo...) e, abaixo, o nome do vencedor.
 */
final class CarimboAtivo {

    /**
     * DURACAO is the total length in ms. VENCIDO is when the victory chime is due. SAIDA is the
     * fade-out at the end.
     */
    static final int DURACAO = 3000, VENCIDO = 950, SAIDA = 600;
    /** Dono da pintura no FightScreen. */
    static final Object DONO = new Object() { @Override public String toString() { return "torneio:carimbo"; } };

    final UUID partida;
    final byte motivo, lado;
    final int round;
    final String nomeVencedor;
    /** Eu venci (comparando pelo meu membro no lado vencedor). */
    final boolean euVenci;
    private final CenaRelogio relogio = new CenaRelogio();
    private final long inicioMs;
    double t;
    private boolean terminou, somTocou;
    private boolean chime;
    /**
     * Index of the next beat in batidas(motivo); beats before it have already fired.
     */
    private int batidasFeitas;

    /** Chave de traducao do carimbo; null = motivo sem carimbo. */
    static String chave(byte motivo) {
        // Codes 1 to 6 have a stamp. Any other code returns null, which makes tique end the scene
        // on its first tick and desenhar draw nothing.
        return switch (motivo) {
            case 1 -> "torneio.cena.ko";
            case 2 -> "torneio.cena.ringout";
            case 3 -> "torneio.cena.tempo";
            case 4 -> "torneio.cena.wo";
            case 5 -> "torneio.cena.desistencia";
            case 6 -> "torneio.cena.empate";
            default -> null;
        };
    }

    /**
     * Code 6 and unknown codes share the default colour.
     */
    static int cor(byte motivo) {
        return switch (motivo) {
            case 1 -> 0xFF6A4A;
            case 2 -> 0xE9845C;
            case 3 -> 0xEBC568;
            case 4 -> 0x8C9DAC;
            case 5 -> 0xE58A80;
            default -> 0xE4EDF3;
        };
    }

    /** Motivos com soco e batida (KO, RINGOUT, TEMPO); TEMPO usa um soco mais leve. */
    static boolean comImpacto(byte motivo) {
        return motivo == 1 || motivo == 2
                || motivo == 3;
    }

    /** Instantes (ms) das batidas de tremor, derivados so do motivo. RINGOUT tem duas. */
    static int[] batidas(byte motivo) {
        // RINGOUT shakes at 0 and 410 ms, KO and TEMPO only at 0, and every other reason never
        // shakes.
        if (motivo == 2) return new int[]{0, 410};
        return comImpacto(motivo) ? new int[]{0} : new int[0];
    }

    CarimboAtivo(TorneioCenaS2C pacote) {
        this.partida = pacote.partidaId();
        this.inicioMs = pacote.inicioMs();
        CompoundTag dados = pacote.dados();
        this.motivo = dados.m_128445_("motivo");
        this.lado = dados.m_128445_("vencedor");
        // The round is at least 1, so a missing or zero value is shown as round 1.
        this.round = Math.max(1, dados.m_128451_("round"));
        Minecraft mc = Minecraft.m_91087_();
        UUID eu = mc.f_91074_ == null ? null : mc.f_91074_.m_20148_();
        String nome = "";
        boolean venci = false;
        // Side 1 reads key "a" and side 2 reads key "b". Any other side leaves the name empty and
        // euVenci false.
        if (lado == 1 || lado == 2) {
            String chave = lado == 1 ? "a" : "b";
            // Type 10 is the NBT compound type; a missing or differently typed entry skips the
            // packet lookup.
            if (dados.m_128425_(chave, 10)) {
                CompoundTag ladoTag = dados.m_128469_(chave);
                nome = CenaNbt.texto(ladoTag, "nome");
                List<UUID> jogadores = CenaNbt.uuids(ladoTag, "jog");
                venci = eu != null && jogadores.contains(eu);
            }
            PartidaVista pv = TorneioClienteEstado.partida();
            // The client match view supplies a missing name even when its match id differs. The
            // local player counts as the winner only when the ids match, either through meuLado or
            // by being listed on the winning side.
            if (pv != null && (Objects.equals(pacote.partidaId(), pv.partidaId()) || nome.isEmpty())) {
                LadoVista lv = lado == 1 ? pv.a() : pv.b();
                if (nome.isEmpty() && lv != null) nome = lv.nome();
                if (!venci && Objects.equals(pacote.partidaId(), pv.partidaId()))
                    venci = pv.meuLado() == lado || (lv != null && eu != null && lv.jogadores().contains(eu));
            }
        }
        this.nomeVencedor = nome;
        this.euVenci = venci;
        // Cena que chega atrasada (>300 ms) nao toca som nem repete as batidas.
        this.t = relogio.agora() - inicioMs;
        // For a scene more than 300 ms late, the sound and all beats are marked done. The chime is
        // marked done only past VENCIDO + 300. At t = 500 the sound and beats are skipped, but the
        // chime can still play between 950 and 1250.
        if (t > 300) {
            somTocou = true;
            batidasFeitas = batidas(motivo).length;
            chime = t > VENCIDO + 300;
        }
        // Both active and takesOver stop once the scene ends or t reaches DURACAO.
        FightScreen.paint(DONO, 92, new FightScreen.Painter() {
            @Override public boolean active(float now) { return !terminou && t < DURACAO; }
            @Override public boolean takesOver(float now) { return !terminou && t < DURACAO; }
            @Override public boolean claimsCenter(float now) { return true; }
            @Override public void paint(GuiGraphics g, float now, int w, int h) { desenhar(g, w, h); }
        });
    }

    boolean terminou() { return terminou; }

    void quadro() { if (!terminou) this.t = relogio.agora() - inicioMs; }

    void tique() {
        if (terminou) return;
        double agora = relogio.agora() - inicioMs;
        // Runs before the sound, so an unknown reason ends silently.
        if (chave(motivo) == null) { encerrar(); return; } // motivo sem texto: encerra sem som
        // ---- entrada ----
        if (agora >= 0 && !somTocou) {
            somTocou = true;
            switch (motivo) {
                case 1 -> TorneioSons.tocar("torneio_ko");
                case 2 -> TorneioSons.tocar("torneio_ringout");
                case 3 -> TorneioSons.tocar("torneio_tempo");
                default -> {
                }
            }
        }
        // ---- batidas: tremor (1a, maior) + ImpactFrame na primeira ----
        int[] bs = batidas(motivo);
        // The loop catches up. A first tick at agora = 420 with no beats done fires both RINGOUT
        // beats in one pass.
        while (batidasFeitas < bs.length && agora >= bs[batidasFeitas]) {
            boolean primeira = batidasFeitas == 0;
            batidasFeitas++;
            if (primeira) {
                try {
                    // Only the first beat adds an impact frame, and any failure there is ignored
                    // so the beats still run.
                    ImpactFramesHandler.addAbilityImpactFrame(new ImpactFrame(0.55F, 0.05F, 2, false));
                } catch (RuntimeException | LinkageError ignored) {
                }
            }
            if (!FightCamera.reducedMotion()) {
                // TEMPO uses a light shake of 0.9. Other reasons use 2.4 on the first beat and 1.2
                // on the second. The middle value is non-zero only on a first beat that is not
                // TEMPO.
                float tremor = motivo == 3 ? 0.9F : primeira ? 2.4F : 1.2F;
                FightCamera.kick(tremor, primeira && motivo != 3 ? 0.04F : 0F,
                        primeira ? 9.0F : 6.0F);
            }
        }
        // ---- chime de vitoria (so para quem venceu) ----
        if (!chime && agora >= VENCIDO) {
            chime = true;
            // The chime is marked due even when it is too late to play, so it never sounds after
            // VENCIDO + 300 ms.
            if (euVenci && agora < VENCIDO + 300) TorneioSons.tocar("torneio_round_vencido");
        }
        if (agora >= DURACAO) encerrar();
    }

    private void desenhar(GuiGraphics g, int w, int h) {
        String chave = chave(motivo);
        if (chave == null) return;
        float mov = FightCamera.reducedMotion() ? 0 : 1;
        // fora rises from 0 to 1 over the last SAIDA ms, from 2400 to 3000, dimming the vignette,
        // title and subtitle.
        float fora = t > DURACAO - SAIDA ? CenaPincel.suave((t - (DURACAO - SAIDA)) / (double) SAIDA) : 0;
        FightScreen.vignette(g, w, h, 0.45F * (1 - fora));

        Component titulo = CenaPincel.tr(chave);
        int rgb = cor(motivo);
        float k = CenaLayout.escalaCarimbo(w, CenaPincel.largura(titulo));
        float cy = CenaLayout.yTitulo(h);
        float alpha = 1 - fora;
        float soco = 1, dy = 0;
        if (comImpacto(motivo)) {
            // Soco: o titulo entra grande e encolhe ate a escala normal.
            double v = t / 120.0;
            // KO and RINGOUT start at scale 2.1 and settle to 1 over 120 ms; TEMPO starts at 1.3
            // and settles over 220 ms. With reduced motion the scale stays at 1.
            soco = motivo == 3 ? 1 + 0.3F * (1 - CenaPincel.sai(t / 220.0)) * mov : 1 + 1.1F * (1 - CenaPincel.sai(v)) * mov;
            // With motion on, the title starts at 40% alpha and is fully opaque by 36 ms. With
            // reduced motion it rises from 0 to full over 60 ms.
            alpha *= Math.min(1F, (float) (t / 60.0) + (mov > 0 ? .4F : 0));
            // Flash branco curto de impacto.
            if (t < 110 && motivo != 3) {
                ChampionsFlash.fullScreen(g, 0.35F * (1 - (float) (t / 110)), 0xFFFAEC);
            }
            // RINGOUT: o titulo sobe em arco entre 120 e 410 ms e pulsa na segunda batida.
            if (motivo == 2) {
                // 4·frac·(1−frac) peaks at 1 when frac = 0.5, at t = 265, lifting the title 12 px.
                if (t > 120 && t < 410) { double frac = (t - 120) / 290.0; dy = -(float) (4 * frac * (1 - frac)) * 12 * mov; }
                // The second beat adds up to 0.12 to the scale, decaying to 0 over 140 ms.
                if (t >= 410 && t < 550) soco += 0.12F * (1 - (float) ((t - 410) / 140.0)) * mov;
            }
        } else {
            soco = 1 + 0.2F * (1 - CenaPincel.sai(t / 200.0)) * mov;
            alpha *= Math.min(1F, (float) (t / 160.0));
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(w / 2F, cy + dy, 0);
        // The tilt is −5 × mov, so reduced motion leaves the title straight.
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-5F * mov));
        CenaPincel.tituloCentro(g, titulo, 0, 0, k, soco, rgb, alpha, w * 0.86F);
        g.m_280168_().m_85849_();

        // Subtitulo com o vencedor; em ouro quando fui eu.
        if (t > 280) {
            Component sub = subtitulo();
            if (sub != null) {
                float a2 = CenaPincel.sai((t - 280) / 260.0) * (1 - fora);
                CenaPincel.textoCentro(g, CenaPincel.caber(sub, 1.2F, w - 40), w / 2F, cy + 4 * k + 12, 1.2F,
                        euVenci ? 0xFFEBC568 : 0xFFE4EDF3, a2, true);
            }
        }
    }

    private Component subtitulo() {
        // A draw, or no winning side, shows the no-winner line with the round. Otherwise an
        // unknown name hides the subtitle, and reasons 4 and 5 omit the round.
        if (motivo == 6 || lado == 0) {
            return CenaPincel.tr("torneio.cena.sem_vencedor", round);
        }
        if (nomeVencedor.isEmpty()) return null;
        if (motivo == 4 || motivo == 5) {
            return CenaPincel.tr("torneio.cena.vence", CenaPincel.lit(nomeVencedor));
        }
        return CenaPincel.tr("torneio.cena.vence_round", CenaPincel.lit(nomeVencedor), round);
    }

    /**
     * Safe to call more than once; the painter is released only the first time.
     */
    void encerrar() {
        if (terminou) return;
        terminou = true;
        FightScreen.release(DONO);
    }
}
