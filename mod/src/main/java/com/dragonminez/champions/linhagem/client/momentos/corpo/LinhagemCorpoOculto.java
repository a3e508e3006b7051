/*
 * Tracks, on the client, which entity ids should not be drawn, and suppresses their name tags and
 * the local player's hand. A body counts as hidden while ChegadaApi reports it travelling, while a
 * scene deadline in FightClock time has not passed, while a flag is set, or while a piece from
 * fabrica holds it. cena, flag and the piece each play the "reaparece" clip when they really
 * release a body. limpar drops all three sets of state.
 */
package com.dragonminez.champions.linhagem.client.momentos.corpo;

import com.dragonminez.champions.bosses.cliente.fx.abismo.ChegadaApi;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.linhagem.client.momentos.LinhagemFabrica;
import com.dragonminez.champions.linhagem.client.momentos.LinhagemPeca;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Controla quais corpos ficam escondidos: por cena com prazo, por flag ou por peça ativa.
 * Corpos ocultos perdem o nome e, no caso do jogador local, a mão.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class LinhagemCorpoOculto {

    /**
     * Deadlines in FightClock time; expired entries are not removed and simply stop counting.
     */
    private static final Map<Integer, Float> ATE = new HashMap<>();
    private static final Set<Integer> FLAG = new HashSet<>();
    private static final Set<Integer> PECA = new HashSet<>();

    private LinhagemCorpoOculto() {}

    public static boolean oculto(int id) {
        // Checked before the fast path, because this source does not live in the three
        // collections.
        if (ChegadaApi.corpoNaViagem(id)) {
            return true;
        }
        // Os casos comuns saem sem consultar o cronômetro.
        if (ATE.isEmpty() && FLAG.isEmpty() && PECA.isEmpty()) {
            return false;
        }
        if (FLAG.contains(id) || PECA.contains(id)) {
            return true;
        }
        Float fim = ATE.get(id);
        return fim != null && FightClock.now() < fim;
    }

    public static boolean oculto(Entity entity) {
        return entity != null && oculto(entity.m_19879_());
    }

    /**
     * A positive count replaces any earlier deadline with now + ticks; zero or less removes it,
     * and the clip plays only if an entry existed, even an expired one.
     */
    public static void cena(int id, int ticks) {
        if (ticks > 0) {
            ATE.put(id, FightClock.now() + ticks);
        } else if (ATE.remove(id) != null) {
            reaparece(id);
        }
    }

    /**
     * Clearing plays "reaparece" only when the id was actually flagged.
     */
    public static void flag(int id, boolean ativo) {
        if (ativo) {
            FLAG.add(id);
        } else if (FLAG.remove(id)) {
            reaparece(id);
        }
    }

    /**
     * Toca o clipe de reaparecer no corpo.
     */
    static void reaparece(int id) {
        LinhagemClipes.tocar(id, "reaparece", false, 1, true, FightClock.now());
    }

    /**
     * Makes a piece that lowers the body over someTicks, hides it, and brings it back once when
     * the piece ends or is removed.
     */
    static LinhagemFabrica fabrica() {
        return ctx -> {
            Entity entity = "alvo".equals(ctx.onde()) ? ctx.alvo() : ctx.dono();
            if (entity == null) {
                return null;
            }
            int id = entity.m_19879_();
            // At least 1, so the division by some below never divides by zero.
            int some = Math.max(1, LinhagemCorpoDados.get().someTicks());
            LinhagemClipes.Toque enc =
                    LinhagemClipes.tocar(id, "reaparece", false, 1, false, FightClock.now());
            if (enc != null) {
                enc.fixar(8);
            }
            return new LinhagemPeca() {
                float t;
                float voltouEm = Float.NaN;
                boolean escondido;

                @Override
                public void atualizar(float t) {
                    this.t = t;
                    if (!Float.isNaN(voltouEm) || escondido) {
                        return;
                    }
                    // A queda escreve a peça enquanto desce, e só depois tira o corpo do mundo.
                    if (enc != null) {
                        // The pinned value falls linearly from 8 to 0; with some = 2 and t = 1, it
                        // is 8 * (1 - 0.5) = 4.
                        enc.fixar(Math.max(0, 8 * (1 - this.t / some)));
                    }
                    // Only from here does the body count as hidden, through PECA.
                    if (this.t >= some) {
                        escondido = true;
                        PECA.add(id);
                        if (enc != null) {
                            enc.soltar(FightClock.now(), 1.0E-3f);
                        }
                    }
                }

                /**
                 * Devolve o corpo uma única vez: solta o clipe fixado, tira a peça e toca o
                 * reaparecer.
                 */
                private void voltar(float em) {
                    if (!Float.isNaN(voltouEm)) {
                        return;
                    }
                    voltouEm = em;
                    if (enc != null) {
                        enc.soltar(FightClock.now(), 1.0E-3f);
                    }
                    PECA.remove(id);
                    reaparece(id);
                }

                @Override
                public void encerrar(float tempo) {
                    voltar(tempo);
                }

                @Override
                public boolean acabou() {
                    // Stays alive 8 time units after the return, measured with the latest t given
                    // to atualizar.
                    return !Float.isNaN(voltouEm) && t - voltouEm >= 8;
                }

                @Override
                public void remover() {
                    // Removal without encerrar returns the body at the last known time; voltar
                    // ignores a second call.
                    voltar(t);
                }
            };
        };
    }

    @SubscribeEvent
    public static void onNome(RenderNameTagEvent event) {
        if (oculto(event.getEntity())) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onMao(RenderHandEvent event) {
        // Only the local player's hand is affected.
        if (oculto(Minecraft.m_91087_().f_91074_)) {
            event.setCanceled(true);
        }
    }

    /**
     * Clears every hide source except ChegadaApi, without playing any reappear clip.
     */
    public static void limpar() {
        ATE.clear();
        FLAG.clear();
        PECA.clear();
    }
}
