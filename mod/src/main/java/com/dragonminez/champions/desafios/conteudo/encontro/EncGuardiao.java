package com.dragonminez.champions.desafios.conteudo.encontro;

import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.conteudo.base.Geo;
import com.dragonminez.champions.desafios.conteudo.base.Sons;
import com.dragonminez.champions.desafios.conteudo.chefe.ChefeDef;
import com.dragonminez.champions.desafios.conteudo.chefe.LutaChefe;
import com.dragonminez.champions.desafios.conteudo.chefe.RiftEsferaGuardiao;
import com.dragonminez.champions.desafios.conteudo.entidade.ChefeDesafioEntity;
import com.dragonminez.champions.desafios.servidor.dados.DsChefeRef;
import com.dragonminez.champions.desafios.servidor.dados.DsJson;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

/**
 * Encontro com um ou mais chefes. Os chefes vêm do param {@code chefes:[...]}, da sala do rift ou
 * da onda do Last Stand.
 *
 * <p>Regras:
 * <ul>
 *   <li>adds nascem logo no primeiro passo;</li>
 *   <li>em dupla, cada chefe nasce com vida reduzida;</li>
 *   <li>na dupla, quando um chefe cai abaixo do limite, o outro vai até ele e lhe dá um escudo temporário;</li>
 *   <li>se o outro estiver longe demais, não há socorro e os jogadores ganham o objetivo e pontos;</li>
 *   <li>fim = todos os chefes vencidos.</li>
 * </ul>
 */
public class EncGuardiao extends EncLutaBase {

    @Override public String tipo() { return "guardiao"; }

    private final Set<LutaChefe> salvos = new HashSet<>();
    private boolean adds;

    @Override
    protected void preparar() {
        chaveObjetivo = ps("objetivo", "dsc.obj.guardiao");
        List<DsChefeRef> refs = refs();
        boolean dupla = refs.size() > 1;
        Vec3 base = lugarDoChefe();
        for (int i = 0; i < refs.size(); i++) {
            // Two bosses start on opposite sides of the base at radius 3, which puts them 6 apart.
            Vec3 onde = dupla ? Geo.polar(base, Math.PI * i, 3.0) : base;
            // Each boss in a pair spawns with the "vidaDupla" fraction of its health. Only the
            // first boss is public and shows the bar.
            nascer(refs.get(i), onde, dupla ? p("vidaDupla", 0.7) : 1.0, i == 0);
        }
        // torção do primeiro chefe: do param ou a fixa do gabarito
        if (!lutas.isEmpty()) {
            // The "torcao" param overrides the template's "torcaoFixa". Both default to empty.
            String modo = ps("torcao", DsJson.str(gabarito(), "torcaoFixa", ""));
            torcao(lutas.get(0), RiftEsferaGuardiao.torcao(ctx, modo));
        }
    }

    private void torcao(LutaChefe lutaChefe, String torcao) {
        ChefeDef.EventoDef e = new ChefeDef.EventoDef();
        // An unknown twist value adds no event.
        switch (torcao) {
            case "lacaios" -> {
                e.tipo = "invocar";
                e.fracao = p("lacaiosEm", 0.5);
                e.quantidade = pi("lacaios", 3);
                e.grupo = "normal";
                e.rank = "normal";
                e.chave = "dsc.anuncio.lacaios";
                lutaChefe.diretor().adicionarPorVidaTotal(e);
            }
            case "pilares" -> {
                e.tipo = "pilares_cura";
                e.quantidade = pi("pilaresCura", 2);
                e.vidaMobs = p("vidaPilarCura", 4.0);
                e.curaPorSegundo = p("curaPilar", 0.01);
                lutaChefe.diretor().iniciarEvento(e);
            }
            case "perigo" -> { e.tipo = "perigo"; e.intervalo = pi("perigoCada", 120); lutaChefe.diretor().iniciarEvento(e); }
            case "esfera" -> RiftEsferaGuardiao.ligar(lutaChefe);
        }
    }

    @Override
    protected void passo() {
        if (!adds) {
            adds = true;
            // The adds spawn only once, on the first passo.
            leva(escalar(p("adds", 4.0)), pontosPortal(2, mediaGrupo(), 6.0), 40, null, 0, true);
        }
        tickLutas();
        if (lutas.size() > 1) dupla();
        float f = 0;
        // Progress is the average health lost across bosses. With 40% and 100% of health left, it
        // is (0.6+0)/2 = 0.3.
        for (LutaChefe l : lutas) f += (float) (1 - l.fracaoTotal());
        progresso = lutas.isEmpty() ? 1f : f / lutas.size();
        // If no boss could spawn, the encounter concludes at once.
        if (todasVencidas() || lutas.isEmpty()) { desfazerResto(); concluir(); }
    }

    /** Regras de dupla: salvar o companheiro abaixo do limite, ou premiar os jogadores se estiverem longe demais. */
    private void dupla() {
        for (LutaChefe a : lutas) {
            if (a.vencido() || salvos.contains(a)) continue;
            if (a.fracaoTotal() > p("salvarAbaixo", 0.3)) continue;
            // Each boss is marked before the outcome is known, so rescue or reward happens at most
            // once per boss.
            salvos.add(a);
            LutaChefe b = null;
            // The partner is the last other living boss in the list.
            for (LutaChefe x : lutas) if (x != a && !x.vencido()) b = x;
            if (b == null) continue;
            ChefeDesafioEntity ea = a.entidade(), eb = b.entidade();
            if (ea.m_20270_(eb) > p("distanciaSalvar", 20.0)) {
                // longe demais para socorrer: os jogadores ganham o objetivo e pontos, sem escudo
                for (net.minecraft.server.level.ServerPlayer p : ctx.emJogo()) {
                    ctx.pontuacao().objetivo(p.m_20148_());
                    ctx.pontuacao().somar(p.m_20148_(), 150);
                }
                ctx.anunciar("dsc.anuncio.dupla_separada", 2, "");
                continue;
            }
            // salto de socorro: o companheiro vai para junto do chefe ferido
            Vec3 alvo = eb.m_20182_();
            Vec3 da = ea.m_20182_().m_82549_(Geo.dirH(ea.m_20182_(), eb.m_20182_()).m_82490_(1.6));
            // The teleport happens only if the spot is free. The cue, sound and shield apply
            // either way.
            if (Geo.livre(ctx.nivel(), da)) eb.m_6021_(da.f_82479_, da.f_82480_, da.f_82481_);
            ctx.cue(Deixas.golpe("investida_protetora", eb, alvo, da, 0, 8, 0xFFB547, false));
            Sons.tocar(ctx, da, "dragonminez:champions_dash_comet", 1f, 1f);
            // The shield is "escudoSalvar" of total health, 8% by default, and lasts 200 ticks by
            // default.
            a.diretor().ligarEscudo(a.config().vidaTotal.multiply(java.math.BigDecimal.valueOf(p("escudoSalvar", 0.08))),
                    pi("escudoTicks", 200));
            ctx.anunciar("dsc.anuncio.dupla_salva", 2, Deixas.json("nome", b.config().def.nome));
        }
    }
}
