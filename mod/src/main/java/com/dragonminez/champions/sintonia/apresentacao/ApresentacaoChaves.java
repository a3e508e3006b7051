package com.dragonminez.champions.sintonia.apresentacao;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * As chaves da apresentação, uma por efeito, lidas da seção "apresentacao" do
 * sintonia.json.
 *
 * <p>Em bits, a ordem é a dos componentes: {@code ativo, vaso, cartao, encenacao,
 * camera, despedida, arte, textoAntigo, sonsReserva, sonsProprios}.</p>
 */
public record ApresentacaoChaves(
        boolean ativo,
        boolean vaso,
        boolean cartao,
        boolean encenacao,
        boolean camera,
        boolean despedida,
        boolean arte,
        boolean textoAntigo,
        boolean sonsReserva,
        boolean sonsProprios) {

    /** Tudo desligado: vale quando o JSON falta, é inválido ou desliga a Sintonia. */
    public static final ApresentacaoChaves DESLIGADO =
            new ApresentacaoChaves(false, false, false, false, false, false, false, false, false, false);

    /** O que vale quando o JSON não traz a seção de apresentação. */
    public static final ApresentacaoChaves PADRAO =
            new ApresentacaoChaves(true, true, true, true, true, true, true, false, false, true);

    /** Lê a seção de apresentação do JSON da Sintonia; sem JSON ou com erro, tudo desligado. */
    public static ApresentacaoChaves ler(String json) {
        // A missing or blank JSON turns everything off. This differs from a JSON that merely lacks
        // the section, which gives PADRAO.
        if (json == null || json.isBlank()) return DESLIGADO;
        try {
            // A root that is not an object throws here and ends in DESLIGADO.
            JsonObject r = JsonParser.parseString(json).getAsJsonObject();
            // O ativo da Sintonia inteira desliga também a apresentação.
            if (r.has("ativo") && r.get("ativo").isJsonPrimitive()
                    && !r.get("ativo").getAsBoolean()) {
                return DESLIGADO;
            }
            JsonElement ap = r.get("apresentacao");
            // Without the section, textoAntigo and sonsReserva stay off and the rest are on.
            if (ap == null || !ap.isJsonObject()) return PADRAO;
            JsonObject o = ap.getAsJsonObject();
            // A chave mestra do próprio grupo segue acima de tudo.
            if (!bit(o, "ativo", true)) return DESLIGADO;
            return new ApresentacaoChaves(
                    true,
                    bit(o, "vaso", true),
                    bit(o, "cartao", true),
                    bit(o, "encenacao", true),
                    bit(o, "camera", true),
                    bit(o, "despedida", true),
                    bit(o, "arte", true),
                    bit(o, "textoAntigo", false),
                    bit(o, "sonsReserva", false),
                    bit(o, "sonsProprios", true));
        } catch (RuntimeException e) {
            return DESLIGADO;
        }
    }

    private static boolean bit(JsonObject o, String chave, boolean dado) {
        JsonElement e = o.get(chave);
        try {
            // A string value is read by its text, so any text other than "true" gives false rather
            // than the default.
            return e == null || !e.isJsonPrimitive() ? dado : e.getAsBoolean();
        } catch (RuntimeException x) {
            return dado;
        }
    }

    /** Empacota as chaves em bits, na ordem dos componentes. */
    public int bits() {
        // Bit 0 is ativo, up to bit 9. PADRAO packs to 639: bits 0 through 6 (127) plus bit 9
        // (512).
        return (ativo ? 1 : 0) | (vaso ? 1 << 1 : 0) | (cartao ? 1 << 2 : 0)
                | (encenacao ? 1 << 3 : 0) | (camera ? 1 << 4 : 0)
                | (despedida ? 1 << 5 : 0) | (arte ? 1 << 6 : 0)
                | (textoAntigo ? 1 << 7 : 0) | (sonsReserva ? 1 << 8 : 0)
                | (sonsProprios ? 1 << 9 : 0);
    }

    public static ApresentacaoChaves de(int b) {
        // With bit 0 clear, every other bit is ignored and the result is DESLIGADO. Bits above 9
        // are ignored.
        if ((b & 1) == 0) return DESLIGADO;
        return new ApresentacaoChaves(true, (b & (1 << 1)) != 0, (b & (1 << 2)) != 0,
                (b & (1 << 3)) != 0, (b & (1 << 4)) != 0, (b & (1 << 5)) != 0,
                (b & (1 << 6)) != 0, (b & (1 << 7)) != 0, (b & (1 << 8)) != 0,
                (b & (1 << 9)) != 0);
    }

    /** Cala as falas de texto quando a encenação está ligada e o texto antigo não. */
    public boolean calaFalas() {
        return ativo && encenacao && !textoAntigo;
    }

    /** Cala a barra de texto quando o vaso ou o cartão, conforme o lado, a substitui. */
    public boolean calaBarra(boolean doVaso) {
        return ativo && (doVaso ? vaso : cartao) && !textoAntigo;
    }
}
