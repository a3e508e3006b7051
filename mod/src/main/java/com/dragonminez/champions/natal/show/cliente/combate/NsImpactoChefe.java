package com.dragonminez.champions.natal.show.cliente.combate;

import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.colheita.cliente.AmCliente;
import com.dragonminez.champions.colheita.cliente.AmDesenho;
import com.dragonminez.champions.colheita.cliente.AmPalcoQuadro;
import com.dragonminez.champions.colheita.cliente.AmReinoModelos;
import com.dragonminez.champions.colheita.cliente.AmSom;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.ImpactoFxSoftCliente;
import com.dragonminez.champions.natal.show.cliente.NatalShowCliente;
import com.dragonminez.champions.natal.show.cliente.NsChaves;
import com.dragonminez.champions.natal.show.comum.NsCombateRoteiro;
import com.dragonminez.client.util.FadeAlpha;
import com.dragonminez.common.init.MainParticles;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * "Impacto da luta" contra o chefe: particula e som no golpe, reacao do chefe (clarao, pisada, inclinacao, tempo da
 * pose), rastro na barra e vinheta com numero quando o jogador apanha.
 *
 * @see NsImpactoCalc
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class NsImpactoChefe {
    private NsImpactoChefe() {
    }

    /** Guarda da JVM ({@code -Ddragonminez.champions.natalshow.impacto=false} desliga o impacto). */
    public static final boolean LIGADO_JVM = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.natalshow.impacto", "true"));

    static long golpeNs;   // momento do ultimo golpe no chefe
    static long cliqueNs;  // ultimo clique num chefe
    static long barraNs;   // momento do golpe, para o rastro na barra
    static int forca;      // 0 leve, 1 medio, 2 critico
    static int seguidos;   // sequencia de cliques local
    static int sons;       // contador para variar som e afinacao

    static String chefeId = "";
    static double dirX;
    static double dirZ = 1;

    static long levouNs;
    static double levouDano;   // dano recebido
    static boolean levouBloqueio;
    static String levouNumero = "";

    // cache barato: so refaz a busca quando o bloco muda
    static String cacheBloco;
    static String cacheQuem;
    static NsCombateRoteiro.DoBloco cacheCombate;
    /**
     * One shared buffer is used, so corpo must stay on the client thread.
     */
    static final double[] CORPO = new double[4]; // x,y,z,raio — reuso, zero lixo por frame

    static boolean ligado() {
        return LIGADO_JVM && NsChaves.ligado("impacto");
    }

    static boolean reduzido() {
        try {
            return FightCamera.reducedMotion();
        } catch (RuntimeException | LinkageError isolada) {
            return false;
        }
    }

    static double idade(long quando) {
        // A value of 0 means the event never happened, and the age is then NaN. Any comparison
        // with NaN is false, so callers must check for 0 before testing ages.
        return quando == 0L ? Double.NaN : (System.nanoTime() - quando) / 1.0e9;
    }

    /** Clique local em luta contra um chefe: golpe com forca pela sequencia de cliques. */
    public static void acertoLocal(String modo) {
        if (!ligado() || !"luta".equals(modo)) return;
        String quem = chefe();
        if (quem == null) return;
        long agora = System.nanoTime();
        // A click within 1.2 s of the previous one extends the run; a longer gap, or no earlier
        // click, restarts it at 1. Each run step can raise the strength chosen by forcaDoClique.
        seguidos = cliqueNs != 0L && agora - cliqueNs < 1_200_000_000L ? seguidos + 1 : 1;
        cliqueNs = agora;
        golpe(quem, NsImpactoCalc.forcaDoClique(seguidos), agora);
    }

    /** Acerto confirmado pelo servidor: golpe forte no chefe. */
    public static void acertoServidor() {
        if (!ligado()) return;
        String quem = chefe();
        if (quem == null) return;
        golpe(quem, 2, System.nanoTime());
    }

    /**
     * Chefe bateu em mim: guarda dano e bloqueio para a vinheta e o numero na tela, e da um tranco na camera.
     */
    public static void golpeEmMim(String modo, double dano, boolean servidor) {
        if (!ligado() || modo == null) return;
        boolean defendi = "bloqueou".equals(modo);
        // Server hits skip the mode filter, so any mode counts.
        if (!defendi && !"atingido".equals(modo) && !"derrubado".equals(modo) && !"caiu".equals(modo) && !servidor) return;
        levouNs = System.nanoTime();
        // Negative damage is clamped only for the vignette. The number is built from the raw
        // value.
        levouDano = Math.max(0.0, dano);
        levouBloqueio = defendi;
        levouNumero = NsImpactoCalc.numero(dano);
        if (!reduzido()) {
            try {
                // tranco na camera (bloqueio = leve, apanhar = peso)
                FightCamera.kick(defendi ? 0.5f : 1.1f, defendi ? 0.0f : -0.02f, defendi ? 5.0f : 8.0f);
            } catch (RuntimeException | LinkageError ignorada) {
            }
        }
    }

    /** O golpe bateu: particula entre o corpo do chefe e a gente, som e tranco na camera. */
    static void golpe(String quem, int forca, long quando) {
        // The hit state is recorded before the player and world checks, so the boss reaction still
        // runs when no particle or sound can play.
        NsImpactoChefe.chefeId = quem;
        NsImpactoChefe.forca = forca;
        golpeNs = quando;
        barraNs = quando;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer jogador = mc.f_91074_;
        if (jogador == null || mc.f_91073_ == null) return;
        double jx = jogador.m_20185_(), jy = jogador.m_20188_(), jz = jogador.m_20189_();
        double px, py, pz, alcance;
        if (corpo(CORPO)) {
            double dx = jx - CORPO[0], dy = jy - CORPO[1], dz = jz - CORPO[2];
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            double af = CORPO[3] * 0.7;
            // The player is at the body centre, so a fixed +Z direction avoids dividing by zero.
            if (d < 1.0e-3) {
                dx = 0.0;
                dy = 0.0;
                dz = 1.0;
                d = 1.0;
            }
            px = CORPO[0] + dx / d * af;
            // The vertical offset is scaled by 0.6 to keep the particle nearer body height. With
            // radius 2, af is 1.4, so a player straight along +X puts the particle 1.4 from the
            // centre.
            py = CORPO[1] + dy / d * af * 0.6;
            pz = CORPO[2] + dz / d * af;
            double hd = Math.hypot(dx, dz);
            // If the player is almost straight above or below, the previous push direction is
            // kept. It points from the player toward the boss.
            if (hd > 1.0e-3) {
                dirX = -dx / hd;
                dirZ = -dz / hd;
            }
            // The reach is clamped to 1.2..3.0. A radius of 4 gives 1.8, and the minimum radius of
            // 1 gives 0.45, which is raised to 1.2.
            alcance = Math.max(1.2, Math.min(3.0, CORPO[3] * 0.45));
        } else {
            // sem corpo conhecido: tres blocos a frente do olhar
            Vec3 olhar = jogador.m_20154_();
            px = jx + olhar.f_82479_ * 3.0;
            py = jy + olhar.f_82480_ * 3.0;
            pz = jz + olhar.f_82481_ * 3.0;
            alcance = 1.2;
        }
        double vx = forca == 2 ? 1.0 : 0.78, vy = forca == 2 ? 0.86 : 0.9, vz = forca == 2 ? 0.5 : 1.0;
        // particula suave quando disponivel, senao a particula comum; faisca so fora do golpe leve
        try {
            // When the soft effect reports false, the common particle takes its place.
            if (!ImpactoFxSoftCliente.particula("soco", px, py, pz, vx, vy, vz, forca == 0 ? alcance : alcance * 1.3))
                mc.f_91073_.m_7106_(MainParticles.PUNCH_PARTICLE.get(), px, py, pz, vx, vy, vz);
            if (forca != 0 && !ImpactoFxSoftCliente.particula("faisca", px, py, pz, vx, vy, vz, alcance))
                mc.f_91073_.m_7106_(MainParticles.SPARKS.get(), px, py, pz, vx, vy, vz);
        } catch (RuntimeException | LinkageError ignorada) {
        }
        sons++;
        // punch1-6 nos golpes comuns, critic_punch1-2 no critico
        float tom = 0.92f + 0.04f * (sons % 5);
        if (forca == 2) AmSom.agora("dragonminez:" + AMARANTE_CRITIC_PUNCH + (1 + (sons & 1)), 0.9f, tom);
        else AmSom.agora("dragonminez:" + AMARANTE_PUNCH + (1 + sons % 6), forca == 1 ? 0.85f : 0.65f, tom);
        // tranco da camera conforme a forca
        float[] tranco = NsImpactoCalc.tranco(forca);
        // A zero first component means this strength gives no kick.
        if (tranco[0] > 0f && !reduzido()) {
            try {
                FightCamera.kick(tranco[0], tranco[1], tranco[2]);
            } catch (RuntimeException | LinkageError ignorada) {
            }
        }
    }

    /** O chefe DESTA cena (cru do bloco, cacheado pelo nome do bloco), ou null fora de cena. */
    static String chefe() {
        if (!AmCliente.ativo()) return null;
        String bloco = AmCliente.bloco();
        if (bloco == null || bloco.isEmpty()) return null;
        // A null boss is cached too, so a block without a fight is not parsed again every frame.
        if (bloco.equals(cacheBloco)) return cacheQuem;
        cacheBloco = bloco;
        // These are cleared before the lookup, so a failed parse leaves the block with no boss.
        cacheQuem = null;
        cacheCombate = null;
        AmShow roteiro = AmShow.get();
        AmShow.Bloco atual = roteiro == null ? null : roteiro.bloco(bloco);
        if (atual != null && atual.cru != null) {
            try {
                JsonObject cru = atual.cru;
                if (cru.has("luta") && cru.get("luta").isJsonObject()
                        && cru.getAsJsonObject("luta").has("quem"))
                    cacheQuem = cru.getAsJsonObject("luta").get("quem").getAsString();
                cacheCombate = NsCombateRoteiro.de(atual);
                if (cacheQuem == null && cacheCombate != null) cacheQuem = cacheCombate.quem();
            } catch (RuntimeException ignorada) {
            }
            // A blank name counts as no boss.
            if (cacheQuem != null && cacheQuem.isBlank()) cacheQuem = null;
        }
        return cacheQuem;
    }

    /** Posicao no mundo e raio do alvo do combate do bloco atual em {@code io} (x,y,z,raio); false se nao houver. */
    static boolean corpo(double[] io) {
        // This call also refreshes cacheCombate for the current block.
        if (chefe() == null) return false;
        NsCombateRoteiro.DoBloco combate = cacheCombate;
        if (combate == null || combate.alvo() == null) return false;
        String ancora = combate.alvoAnc();
        // An empty anchor or "o" means the target coordinates are used without an anchor base.
        double[] base = ancora == null || ancora.isEmpty() || "o".equals(ancora)
                ? null : AmCliente.ancora(ancora);
        double[] l = combate.alvo();
        Vec3 p = base == null
                ? AmCliente.mundo(l[0], l[1], l[2])
                : AmCliente.mundo(base[0] + l[0], base[1] + l[1], base[2] + l[2]);
        io[0] = p.f_82479_;
        io[1] = p.f_82480_;
        io[2] = p.f_82481_;
        // The radius is never below 1.
        io[3] = Math.max(1.0, combate.alvoRaio());
        return true;
    }

    // ── fachada pros encaixes ──

    /** Reagindo ESTE frame? Zera o golpe quando a reacao acabou. */
    public static boolean reagindo(String quem) {
        // This is the only place that clears golpeNs once the reaction ends.
        if (golpeNs == 0L || quem == null || !quem.equals(chefeId)) return false;
        if (idade(golpeNs) > NsImpactoCalc.duracao(forca)) {
            golpeNs = 0L;
            return false;
        }
        // ligado is checked last, so an expired hit is still cleared while the effect is switched
        // off.
        return ligado();
    }

    /** Tempo da pose com o efeito do impacto aplicado. */
    public static double tempo(double tempoPose) {
        if (reduzido()) return tempoPose;
        return NsImpactoCalc.tempoVisual(tempoPose, idade(golpeNs), forca);
    }

    /** Clarao do golpe SOMADO a emissao que o material ja tem. */
    public static void material(AmReinoModelos.Mat m) {
        // COR is shared and reused. Its values are read right after clarao receives it.
        double brilho = NsImpactoCalc.clarao(idade(golpeNs), forca, COR);
        if (brilho <= 0.0) return;
        m.emis[0] += COR[0];
        m.emis[1] += COR[1];
        m.emis[2] += COR[2];
        m.levanta += brilho;
    }

    /** Pisada: a raiz empurrada um pouco pro lado do golpe NESTE quadro. */
    public static void deslocar(AmPalcoQuadro quadro, double[] alvoMundo) {
        if (reduzido()) return;
        double pisada = NsImpactoCalc.recuo(idade(golpeNs), forca);
        if (pisada <= 0.0) return;
        // direcao do golpe levada para os eixos do quadro
        double lx = dirX * pisada;
        double lz = dirZ * pisada;
        // Only the horizontal axes of the frame are used, so height is never shifted.
        alvoMundo[0] += quadro.ex[0] * lx + quadro.ex[2] * lz;
        alvoMundo[2] += quadro.ez[0] * lx + quadro.ez[2] * lz;
    }

    /** Inclinacao do tronco na reacao, com o sinal pelo lado do golpe relativo a camera. 0 se nao reage. */
    public static double inclinacao(double graus) {
        if (reduzido()) return 0.0;
        double copia = NsImpactoCalc.inclina(idade(golpeNs), forca);
        if (copia <= 0.0) return 0.0;
        double r = Math.toRadians(graus);
        double eixX = -Math.cos(r);
        double eixZ = Math.sin(r);
        double fxX = AmCliente.fx();
        double fzX = AmCliente.fz();
        double nivelar = -dirX;
        double nivelarZ = -dirZ;
        return copia * NsImpactoCalc.sinalInclina(fxX * eixX - fzX * eixZ, fxX * eixZ + fzX * eixX,
                nivelar, nivelarZ);
    }

    /** Rastro do golpe na barra: clarao na borda atual e faixa entre a fracao anterior e a atual. */
    public static void barra(GuiGraphics g, float x, float y, float larguraTotal, float largura, float altura,
            double antes, double agora, double v) {
        if (barraNs == 0L || !ligado()) return;
        double t = idade(barraNs);
        double b = NsImpactoCalc.barra(t);
        // The trail is cleared only after 0.28 s, so a near-zero start does not end it early.
        if (b <= 0.003) {
            if (t > 0.28) barraNs = 0L;
            return;
        }
        if (largura > 0.5f) {
            // The glow band is at least 10 px or 12% of the full width, capped at the current
            // fill. With a total of 200 the band is 24; with a fill of 15 it is 15.
            float faixa = Math.min(largura, Math.max(10f, larguraTotal * 0.12f));
            AmDesenho.gradienteH(g, x + largura - faixa, y, faixa, altura, AmDesenho.argb(0xFFFFFF, 0.0),
                    AmDesenho.argb(0xFFFFFF, 0.85 * b * v));
            AmDesenho.retangulo(g, x, y - 1f, largura, 1f, AmDesenho.argb(0xFFFFFF, 0.6 * b * v));
            AmDesenho.retangulo(g, x, y + altura, largura, 1f, AmDesenho.argb(0xFFFFFF, 0.6 * b * v));
        }
        // The trail sits right of the current fill with width total*(antes-agora). With a total of
        // 200, from 0.6 down to 0.5, it is 20 px.
        if (antes > agora + 0.002)
            AmDesenho.retangulo(g, x + largura, y, (float) (larguraTotal * (antes - agora)), altura,
                    AmDesenho.argb(0xFFE7A0, 0.55 * NsImpactoCalc.rastroPisca(t) * v));
    }

    /** Vinheta de dano + numero, sobre a tela. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void telaNsImpacto(RenderGuiEvent.Post evento) {
        if (levouNs == 0L) return;
        double idade = idade(levouNs);
        double forca = NsImpactoCalc.vinheta(idade, levouDano, levouBloqueio);
        // The expiry is tested before ligado, so the timer is cleared even while the effect is off
        // or outside a show.
        if (forca <= 0.003) {
            if (idade > 0.55) levouNs = 0L;
            return;
        }
        if (!ligado() || !AmCliente.ativo()) return;
        GuiGraphics g = evento.getGuiGraphics();
        float largura = evento.getWindow().m_85445_();
        float altura = evento.getWindow().m_85446_();
        // The border is the larger of 18 px and 16% of the shorter side. At 480x270 it is 43.2.
        float borda = Math.max(18f, Math.min(largura, altura) * 0.16f);
        int carmesim = AmDesenho.argb(0xC8102A, 0.55 * forca);
        int fim = AmDesenho.argb(0xC8102A, 0.0);
        AmDesenho.gradienteV(g, 0f, 0f, largura, borda, carmesim, fim);
        AmDesenho.gradienteV(g, 0f, altura - borda, largura, borda, fim, carmesim);
        AmDesenho.gradienteH(g, 0f, 0f, borda, altura, carmesim, fim);
        AmDesenho.gradienteH(g, largura - borda, 0f, borda, altura, fim, carmesim);
        if (!levouNumero.isEmpty()) {
            Minecraft mc = Minecraft.m_91087_();
            // The number sinks at most 10 px and reaches that after about 0.45 s.
            float desce = (float) Math.min(10.0, idade * 22.0); // o numero afunda, nao sai voando
            int nx = (int) (largura / 2f - mc.f_91062_.m_92895_(levouNumero) / 2f);
            int ny = (int) (altura / 2f + 14f - desce);
            // Text alpha is 1.6 times the vignette strength, capped at 1.
            double a = Math.min(1.0, forca * 1.6);
            if (FadeAlpha.visible(a))
                g.m_280056_(mc.f_91062_, levouNumero, nx, ny,
                        FadeAlpha.text(levouBloqueio ? 0xFFB070 : 0xFF4A5A, a), true);
        }
    }

    @SubscribeEvent
    public static void saiuNsImpacto(ClientPlayerNetworkEvent.LoggingOut evento) {
        limpar();
    }

    static void limpar() {
        // sons, forca and the push direction survive logout. Only timers, the sequence and the
        // caches are reset.
        golpeNs = barraNs = levouNs = cliqueNs = 0L;
        seguidos = 0;
        chefeId = "";
        levouNumero = "";
        cacheBloco = cacheQuem = null;
        cacheCombate = null;
    }

    static boolean temCombate() {
        return NatalShowCliente.estadoCru().has("combate");
    }

    // nomes dos sons de soco; os golpes seguidos alternam entre as variacoes numeradas
    static final String AMARANTE_PUNCH = "punch";
    static final String AMARANTE_CRITIC_PUNCH = "critic_punch";

    static final double[] COR = new double[3];
}
