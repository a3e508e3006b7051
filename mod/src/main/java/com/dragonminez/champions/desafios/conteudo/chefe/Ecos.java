package com.dragonminez.champions.desafios.conteudo.chefe;

import com.dragonminez.champions.desafios.conteudo.DsEntidades;
import com.dragonminez.champions.desafios.conteudo.base.Alea;
import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.conteudo.base.Geo;
import com.dragonminez.champions.desafios.conteudo.base.Sons;
import com.dragonminez.champions.desafios.conteudo.entidade.EcoChefeEntity;
import com.dragonminez.champions.desafios.servidor.DsArenas;
import com.dragonminez.champions.desafios.servidor.dados.DsChefeRef;
import com.dragonminez.champions.desafios.servidor.dados.DsRiftDef;
import com.dragonminez.champions.desafios.servidor.nucleo.SalaCtx;
import com.dragonminez.champions.npc.DsClonePonte;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Eco de chefe: o chefe final do rift volta como uma entidade mais fraca perto de um jogador,
 * reusando o motor da luta de chefe.
 */
public final class Ecos {
    private Ecos() {}

    /** O primeiro chefe da sala de papel "chefe" do rift desta corrida. null se nao houver. */
    static DsChefeRef chefeFinal(SalaCtx ctx) {
        DsRiftDef rift = ctx.corrida().retrato().rift(ctx.corrida().arena());
        if (rift == null) return null;
        for (DsRiftDef.Sala s : rift.salas())
            if ("chefe".equals(s.papel()) && s.temChefe()) return s.chefes().get(0);
        return null;
    }

    /** Chama o eco do chefe final perto de um jogador sorteado. So em rift. */
    public static boolean chamar(SalaCtx ctx, Perigos perigos) {
        if (!ctx.corrida().rift()) return false;
        DsChefeRef ref = chefeFinal(ctx);
        if (ref == null) return false;
        // The seed mixes the run seed with the current time. Both are in long arithmetic, so the
        // same seed at the same moment draws the same player and position.
        Alea alea = new Alea(ctx.semente() * 17L + ctx.agora());
        ServerPlayer alvo = alea.um(ctx.emJogo());
        if (alvo == null) return false;
        // posicao: a 6-9 blocos do jogador, no chao e livre (ate 10 tentativas)
        Vec3 pos = null;
        for (int t = 0; t < 10 && pos == null; t++) {
            // The sampled point is lifted 3 blocks before Geo.chao looks for ground, and only a
            // free spot is accepted.
            Vec3 p = Geo.chao(ctx.nivel(), Geo.polar(alvo.m_20182_(), alea.d() * Math.PI * 2.0, alea.entre(6, 9)).m_82520_(0.0, 3.0, 0.0), 8);
            if (Geo.livre(ctx.nivel(), p)) pos = p;
        }
        if (pos == null) return false;
        ChefeDef def = FabricaChefes.def(ctx, ref.chefe());
        int aba = DsArenas.aba(ref.nomeClone());
        DsClonePonte.Perfil perfil = null;
        // If the profile lookup throws, the echo still spawns without a profile. An unknown tab
        // falls back to 1.
        try { perfil = DsClonePonte.perfil(ctx.nivel(), aba < 0 ? 1 : aba, ref.nomeClone()); } catch (RuntimeException ex) { /* sem perfil */ }
        EcoChefeEntity eco = ctx.objeto(DsEntidades.ECO, pos);
        if (eco == null) return false;
        ChefeConfig cfg = new ChefeConfig(def, ref.chefe(), ref.nomeClone(), (byte) 3, false,
                ctx.tier(), ctx.jogadoresEscala(), 1.0, perfil);
        // This halves the damage set by the config above. It must come after construction and
        // before the entity receives the config.
        cfg.fatorDano = 0.5; // eco meio fraco
        eco.definirChefe(ref.chefe(), (byte) 3); eco.config(cfg);
        eco.m_21391_(alvo, 360F, 360F);
        LutaChefe luta = new LutaChefe(ctx, null, eco, perigos, false).comecar();
        // golpe inicial sorteado entre os da primeira fase (sem peso zero, investida ou agarrao, se houver outros)
        ChefeDef.FaseDef fa = cfg.sequencia.isEmpty() ? null : def.fase(cfg.sequencia.get(0));
        List<String> combat = new ArrayList<>();
        if (fa != null) for (String gid : fa.golpes) {
            ChefeDef.GolpeDef gd = def.golpes.get(gid);
            if (gd != null && gd.peso > 0 && !"investida".equals(gd.tipo) && !"agarrao".equals(gd.tipo)) combat.add(gid);
        }
        // If filtering removes every move, any of the phase's moves may open the fight. If the
        // phase has no moves, the first move is null.
        if (combat.isEmpty() && fa != null) combat.addAll(fa.golpes);
        String primeiro = alea.um(combat);
        ctx.cue(Deixas.chefe("eco", eco, 80, Deixas.json("chefe", ref.chefe(), "golpe", primeiro == null ? "" : primeiro)));
        Sons.tocar(ctx, pos, "dragonminez:tp", 0.8F, 0.7F);
        ctx.anunciar("dsc.anuncio.eco", 2, Deixas.json("chefe", def.nome));
        // This uses the same delay of 80 as the cue, so the announced move and the fight start
        // line up.
        luta.iniciarEco(primeiro, 80);
        return true;
    }
}
