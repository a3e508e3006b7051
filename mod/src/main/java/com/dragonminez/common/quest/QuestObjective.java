package com.dragonminez.common.quest;

/**
 * One step of a quest. The definition (what to do and how many times) is shared by every player;
 * each player's progress on it is kept in their {@link PlayerQuestData}. The {@code progress} held
 * here only serves a definition used on its own, through {@link #checkProgress}.
 */
public abstract class QuestObjective {

    /** The kinds of objective, as named by the "type" of an objective in the quest files. */
    public enum ObjectiveType {
        KILL, TALK_TO, DELIVER, SURVIVE_WAVES, COORDS, SPAR, DIMENSION, STRUCTURE, DRAGON_SUMMON, ITEM, BIOME,
        SKILL, INTERACT, CHANNEL, USE_GIFT, CENA, PERCURSO
    }

    private final ObjectiveType type;
    private final int required;
    private int progress;
    /** Text key that replaces the objective's usual description, when set. */
    private String chaveTexto;

    protected QuestObjective(ObjectiveType type, int required) {
        this.type = type;
        this.required = Math.max(1, required);
    }

    public ObjectiveType getType() {
        return type;
    }

    /** How many times the objective must be done (kills, items, waves...). */
    public int getRequired() {
        return required;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(required, progress));
    }

    public boolean isCompleted() {
        return progress >= required;
    }

    public String getChaveTexto() {
        return chaveTexto;
    }

    public void setChaveTexto(String chaveTexto) {
        this.chaveTexto = chaveTexto == null || chaveTexto.isBlank() ? null : chaveTexto;
    }

    /**
     * Offers a game event to the objective (an entity killed, an NPC id talked to, a place reached,
     * ...). Returns whether the objective is completed afterwards.
     */
    public abstract boolean checkProgress(Object... context);
}
