package com.dragonminez.common.init.entities.sagas.ai;

public final class SagasCombatPolicy {
	private SagasCombatPolicy() {
	}
}
