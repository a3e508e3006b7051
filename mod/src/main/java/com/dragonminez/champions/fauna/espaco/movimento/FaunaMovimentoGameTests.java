package com.dragonminez.champions.fauna.espaco.movimento;

import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

/**
 * Testes no servidor real, com mundo de verdade: a escrita na entidade
 * (posição, ângulos de corpo/cabeça e velocidade), a consulta de área carregada
 * e o driver vinculado que não se mexe fora do espaço.
 */
@GameTestHolder(FaunaMovimentoGameTests.NS)
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FaunaMovimentoGameTests {

    public static final String NS = "dragonminez_fauna_c2";
    public static final int EXIGIDOS = 3;
    private static final Logger LOG = LogUtils.getLogger();

    private FaunaMovimentoGameTests() {}

    @SubscribeEvent
    public static void registrar(RegisterGameTestsEvent e) {
        // Registers every @GameTest method of this class when the mod bus fires the event.
        e.register(FaunaMovimentoGameTests.class);
    }

    /** Driver sem decisão — só existe para o Corpo ir parado. */
    private static Movimento parado(Corpo c) {
        // Empty passo, so escrever sees the body exactly as colocar left it.
        return new Movimento() {
            @Override public void passo(Contexto ctx) {}
            @Override public Corpo corpo() { return c; }
        };
    }

    @GameTest(templateNamespace = "minecraft", template = "empty", timeoutTicks = 40, batch = "fauna_c2_escrita")
    public static void escreveNaEntidade(GameTestHelper h) {
        ArmorStand e = h.m_177176_(EntityType.f_20529_, new BlockPos(1, 2, 1));
        e.m_20242_(true); // sem gravidade: a posição medida é a posição colocada
        Vec3 alvo = h.m_177227_(new Vec3(1.5, 3.25, 1.5)); // posição dos pés
        // Corpo is given the centre height, which is the target feet plus half of e.m_20206_().
        // The position check expects escrever to put the feet back on alvo.
        Corpo c = new Corpo().colocar(alvo.f_82479_, alvo.f_82480_ + e.m_20206_() * 0.5,
                alvo.f_82481_, -1, 0.5, 0.25, 0.8);
        FaunaMovimento.escrever(e, parado(c));

        // The absolute errors of the three axes are summed and tested against 1e-6 blocks.
        if (Math.abs(e.m_20185_() - alvo.f_82479_)
                + Math.abs(e.m_20186_() - alvo.f_82480_)
                + Math.abs(e.m_20189_() - alvo.f_82481_) > 1e-6)
            h.m_177284_("posição: erro " + (Math.abs(e.m_20185_() - alvo.f_82479_)
                    + Math.abs(e.m_20186_() - alvo.f_82480_)
                    + Math.abs(e.m_20189_() - alvo.f_82481_)));
        // The yaw difference goes through Mth.m_14177_ before the 1e-3 check. Pitch below is
        // compared directly.
        if (Math.abs(Mth.m_14177_(e.m_146908_() - c.yaw())) > 1e-3f)
            h.m_177284_("yaw " + e.m_146908_() + " != " + c.yaw());
        if (Math.abs(e.m_146909_() - c.pitch()) > 1e-3f)
            h.m_177284_("pitch " + e.m_146909_() + " != " + c.pitch());
        if (c.pitch() >= 0) h.m_177284_("subindo devia dar pitch negativo: " + c.pitch());

        // Corpo e cabeça também no yaw.
        if (Math.abs(Mth.m_14177_(e.f_20883_ - c.yaw())) > 1e-3f
                || Math.abs(Mth.m_14177_(e.m_6080_() - c.yaw())) > 1e-3f)
            h.m_177284_("corpo/cabeça fora do yaw");

        Vec3 dm = e.m_20184_();
        // The velocity vector's length must equal 0.8 within 1e-6.
        if (Math.abs(dm.m_82553_() - 0.8) > 1e-6)
            h.m_177284_("velocidade " + dm.m_82553_() + " != 0,8 b/t");

        LOG.info("[fauna c2 GameTest] escrita ok: pés {} yaw {} pitch {}",
                e.m_20182_(), e.m_146908_(), e.m_146909_());
        h.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", template = "empty", timeoutTicks = 40, batch = "fauna_c2_area")
    public static void areaCarregadaSoOndeEntidadeTica(GameTestHelper h) {
        FaunaMovimento.Area a = new FaunaMovimento.Area();
        a.level = h.m_177100_();

        Vec3 aqui = h.m_177227_(new Vec3(1, 2, 1));
        if (!a.carregada(aqui.f_82479_, aqui.f_82481_))
            h.m_177284_("o lugar do teste devia estar carregado");

        // A 3.000.000 de blocos nada está carregado: a resposta tem de ser
        // "não" — e a pergunta não pode carregar o chunk que perguntou.
        double lx = aqui.f_82479_ + 3_000_000;
        // Both axes are pushed 3,000,000 blocks away. The chunk index is floor(coordinate) >> 4,
        // one chunk per 16 blocks.
        double lz = aqui.f_82481_ + 3_000_000;
        if (a.carregada(lx, lz))
            h.m_177284_("coluna distante dada como carregada");
        // This runs after carregada, so a query that loaded the column would show up here.
        if (h.m_177100_().m_7232_(Mth.m_14107_(lx) >> 4,
                Mth.m_14107_(lz) >> 4))
            h.m_177284_("a pergunta carregou o chunk");

        // Lixo de entrada não conta como carregado.
        if (a.carregada(Double.NaN, aqui.f_82481_))
            h.m_177284_("NaN dado como carregado");

        LOG.info("[fauna c2 GameTest] área ok: aqui sim, a 3.000.000 não, nada carregado");
        h.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", template = "empty", timeoutTicks = 60, batch = "fauna_c2_fora")
    public static void driverParadoForaDoEspaco(GameTestHelper h) {
        ArmorStand e = h.m_177176_(EntityType.f_20529_, new BlockPos(1, 2, 1));
        e.m_20242_(true);
        Vec3 antes = e.m_20182_();

        JeitoFuga fuga = new JeitoFuga(new Corpo(), Limites.de(1.0, 1.5, 90, 20));
        FaunaMovimento.corpoDaEntidade(fuga.corpo(), e);
        // Ameaça a 1 bloco: dentro do espaço o driver fugiria.
        fuga.fugirDe(antes.f_82479_ + 1.0, antes.f_82480_, antes.f_82481_, 50);
        // The driver is bound only after it has a threat 1 block away, so any motion would be its
        // own doing.
        FaunaMovimento.vincular(e, fuga);
        if (FaunaMovimento.movimento(e) != fuga)
            h.m_177284_("vínculo não ficou");

        // Fora do espaço, o driver vinculado não pode mexer a entidade.
        h.m_177306_(20L, () -> {
            // The distance is read before unbinding, so it covers only the 20 bound ticks.
            double andou = e.m_20182_().m_82554_(antes);
            FaunaMovimento.desvincular(e);
            if (andou > 1e-6)
                h.m_177284_("o driver mexeu fora do espaço: " + andou);
            if (FaunaMovimento.movimento(e) != null)
                h.m_177284_("desvincular não soltou");
            LOG.info("[fauna c2 GameTest] fora do espaço ok: andou {}", andou);
            h.m_177412_();
        });
    }
}
