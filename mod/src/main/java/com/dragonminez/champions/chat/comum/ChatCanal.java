package com.dragonminez.champions.chat.comum;

/**
 * Os canais em que o chat pode ser separado. {@link #id} é o sufixo usado
 * na chave de lang ({@code chat.dragonminez.aba.<id>}).
 *
 * <p>{@link #TODOS} e {@link #SISTEMA} não são canais de jogador.</p>
 */
public enum ChatCanal {

    TODOS("todos", -4602673),
    GLOBAL("global", -9451790),
    LOCAL("local", -997530),
    COMERCIO("comercio", -878002),
    CLA("cla", -7414900),
    PRIVADO("privado", -3957518),
    SISTEMA("sistema", -4602673),
    STAFF("staff", -1545636);

    public final String id;
    /** A cor da aba (ARGB). */
    public final int cor;

    ChatCanal(String id, int cor) {
        this.id = id;
        this.cor = cor;
    }

    /** A chave de lang do nome da aba. */
    public String chaveLang() {
        return "chat.dragonminez.aba." + id;
    }

    /** Canal de mensagens de jogador. */
    public boolean deJogador() {
        return this == GLOBAL || this == LOCAL || this == COMERCIO || this == CLA
                || this == PRIVADO || this == STAFF;
    }

    /** Pelo {@link #id}. {@code null} se não houver. */
    public static ChatCanal porId(String id) {
        // Linear scan over values(). A null or unknown id yields null, since equals against null
        // is false.
        for (ChatCanal c : values()) if (c.id.equals(id)) return c;
        return null;
    }
}
