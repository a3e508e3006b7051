package com.dragonminez.champions.desafios.conteudo.encontro;

import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.conteudo.base.Geo;
import com.dragonminez.champions.desafios.conteudo.base.Tema;
import com.dragonminez.champions.desafios.conteudo.chefe.FabricaChefes;
import com.dragonminez.champions.desafios.conteudo.chefe.LutaChefe;
import com.dragonminez.champions.desafios.conteudo.entidade.ChefeDesafioEntity;
import com.dragonminez.champions.desafios.servidor.DsUnidade;
import com.dragonminez.champions.desafios.servidor.dados.DsChefeRef;
import com.dragonminez.champions.desafios.servidor.dados.DsJson;
import com.dragonminez.champions.desafios.servidor.dados.DsLastStandDef;
import com.dragonminez.champions.desafios.servidor.dados.DsRiftDef;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * Base dos encontros com chefe. Recebe a lista de chefes (refs no formato do rift) e sabe
 * subir, dirigir e acompanhar todos, mostrando só a barra do chefe público.
 *
 * <p>Escolha dos chefes: param {@code chefes[...]} do evento, ou os da sala do rift, ou, no Last
 * Stand, o chefe da onda. Cada encontro define a chave do objetivo.
 */
public abstract class EncLutaBase extends EncontroBase {

    protected final List<LutaChefe> lutas = new ArrayList<>();
    protected String chaveObjetivo = "dsc.obj.chefe";

    /** Refs dos chefes deste encontro (param, sala do rift ou Last Stand). */
    protected List<DsChefeRef> refs() {
        List<DsChefeRef> l = new ArrayList<>();
        // The event param comes first and invalid entries are skipped. If none remain, the rift
        // room is used, then the Last Stand wave boss. The list can come back empty.
        for (JsonElement e : DsJson.arr(par, "chefes"))
            if (e.isJsonObject()) {
                DsChefeRef r = DsChefeRef.de(e.getAsJsonObject());
                if (r.valido()) l.add(r);
            }
        if (!l.isEmpty()) return l;
        DsRiftDef.Sala s = Tema.salaRift(ctx);
        if (s != null) return new ArrayList<>(s.chefes());
        // Last Stand: o chefe da onda atual
        DsLastStandDef ls = Tema.ls(ctx);
        DsLastStandDef.Onda o = Tema.onda(ctx);
        if (ls != null && o != null && ls.chefe(o) != null) l.add(ls.chefe(o));
        return l;
    }

    /** Sobe um chefe nesse ponto e o põe sob gestão deste encontro. */
    @Nullable
    protected LutaChefe nascer(DsChefeRef ref, Vec3 onde, double multVida, boolean publica) {
        // multiplicador de vida do próximo chefe criado
        FabricaChefes.proximo(multVida, -1);
        // The spawn point is raised 2 blocks and then snapped to the ground within 8.
        var u = ctx.chefe(ref.chefe(), ref.nomeClone(), Geo.chao(ctx.nivel(), onde.m_82520_(0, 2, 0), 8));
        // This returns null if the spawn fails or the entity is not a ChefeDesafioEntity. Callers
        // get no luta in that case.
        if (u == null || !(u.entidade() instanceof ChefeDesafioEntity e)) return null;
        rec.ver(u);
        LutaChefe l = new LutaChefe(ctx, u, e, perigos(), publica).comecar();
        lutas.add(l);
        return l;
    }

    /** Onde o(s) chefe(s) surgem: centro no rift, perto do centro pelos pontos de portal no evento comum. */
    protected Vec3 lugarDoChefe() {
        if (ctx.corrida().rift()) {
            // centro, a menos que fique perto demais da entrada
            Vec3 c = ctx.pontos().centro();
            Vec3 alem = ctx.pontos().maisLonge(ctx.pontos().entrada());
            // If the centre lies within 6 horizontal blocks of the entrance, the point farthest
            // from the entrance is used instead.
            return Geo.distH(c, ctx.pontos().entrada()) >= 6 ? c : alem;
        }
        return pontosPortal(1, ctx.pontos().centro(), 10).get(0);
    }

    protected boolean todasVencidas() {
        // An empty list does not count as all defeated, so callers check isEmpty separately.
        if (lutas.isEmpty()) return false;
        for (LutaChefe l : lutas) if (!l.vencido()) return false;
        return true;
    }

    /** Tick de 5 dos chefes + cérebro compartilhado (pausa de agenda, troca de público, barra). */
    protected void tickLutas() {
        boolean aviso = false;
        boolean algumPainel = false;
        LutaChefe publico = null;
        for (LutaChefe l : lutas) {
            l.tick5();
            // A warning from any living boss blocks the agenda through the run data key.
            if (!l.vencido() && l.diretor().emAviso()) aviso = true;
            if (!l.vencido() && l.temPainel()) algumPainel = true;
            if (l.publica()) publico = l;
        }
        // público que morreu passa o holofote pro próximo vivo
        if (publico != null && publico.vencido()) {
            publico.publica(false);
            for (LutaChefe l : lutas) if (!l.vencido()) { l.publica(true); break; }
        }
        ctx.corrida().dados().put("b.agenda.bloqueada", aviso);
        // If any living boss has a panel, the objective and bar are left alone.
        if (algumPainel) return;   // quem tem tela desenha a barra
        LutaChefe vivo = null;
        for (LutaChefe l : lutas) if (!l.vencido()) { vivo = l; break; }
        if (vivo != null) {
            ctx.objetivo(chaveObjetivo, Deixas.json("nome", vivo.config().def.nome));
            ctx.barra(-1);
            ctx.progresso(0, 0);
        }
    }

    @Override
    protected void ferido(DsUnidade alvo, net.minecraft.server.level.ServerPlayer autor, double dano) {
        LutaChefe l = LutaChefe.de(alvo.entidade());
        // Negative damage is clamped to 0. The last argument is true when the attacker is more
        // than 6 blocks away.
        if (l != null) l.atingido(autor, java.math.BigDecimal.valueOf(Math.max(0, dano)), autor.m_20270_(alvo.entidade()) > 6);
    }

    /** Remove as unidades que sobraram e não são chefes. */
    protected void desfazerResto() {
        // Only units whose rank is not boss are removed.
        for (DsUnidade u : ctx.unidades()) if (!u.rank().chefe()) u.remover();
    }

    @Override
    protected void forcarProprio(String tipo, String valor) {
        LutaChefe vivo = null;
        for (LutaChefe l : lutas) if (!l.vencido()) { vivo = l; break; }
        if (vivo == null) return;
        // Only the first living boss is affected. "fase" or a blank value forces a phase.
        if ("chefe".equals(tipo) && ("fase".equals(valor) || valor.isBlank()))
            vivo.forcarFase();
        else if ("golpe".equals(tipo))
            vivo.diretor().forcar(valor);
    }

    /** Sem música de elite nas lutas de chefe. */
    @Override protected boolean usaMusicaElite() { return false; }

    /** Lutas de chefe não permitem desistir. */
    @Override protected boolean podeDesistir() { return false; }

    @Override
    protected void fim() {
        // encerra todas as lutas
        for (LutaChefe l : lutas) l.encerrar();
    }
}
