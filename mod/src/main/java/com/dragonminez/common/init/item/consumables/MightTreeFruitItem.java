package com.dragonminez.common.init.item.consumables;

/**
 * The fruit of the Tree of Might. Its tier (1 to 5) is written on the stack by the consumable API.
 */
public class MightTreeFruitItem extends FoodItem {
	public MightTreeFruitItem() {
		super(4, 2.4F, 16);
	}
}
