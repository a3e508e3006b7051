/*
 * Computes the rectangles of a three-column stats panel: stage, attributes and derived, with 8
 * pixel gaps and widths at 22 and 46 percent of the usable width. Inside attributes it places six
 * attribute cards, each with an upgrade slot at its right, and a row of six batch slots along the
 * bottom, the last of which is multiplier; viewSwitch is a small box at the top right of derived.
 */
package com.dragonminez.client.gui.character;

final class CharacterStatsLayout {
    final Rect stage;
    final Rect attributes;
    final Rect derived;

    CharacterStatsLayout(int width, int height) {
        int w = Math.min(704, width - 24);
        int h = Math.min(306, height - 112);
        int x = (width - w) / 2;
        int y = (height - h) / 2 + 2;
        int usable = w - 16;
        int leftW = usable * 22 / 100;
        int centerW = usable * 46 / 100;
        stage = new Rect(x, y, leftW, h);
        attributes = new Rect(stage.right() + 8, y, centerW, h);
        derived = new Rect(attributes.right() + 8, y, usable - leftW - centerW, h);
    }

    Rect card(int index) {
        if (index < 0 || index >= 6) throw new IllegalArgumentException("Attribute index: " + index);
        int header = 32;
        int footer = 50;
        // Header and footer take 82 pixels; for height 306 each of the six rows is 224 / 6 = 37,
        // and each card is 35 high, leaving 2 pixel gaps.
        int row = (attributes.height() - header - footer) / 6;
        return new Rect(attributes.x() + 10, attributes.y() + header + index * row, attributes.width() - 20, row - 2);
    }

    Rect upgrade(int index) {
        Rect card = card(index);
        // For a 35 high card the slot is 27 high and starts (35 - 27) / 2 = 4 pixels down.
        int height = Math.min(27, card.height() - 2);
        return new Rect(card.right() - 35, card.y() + (card.height() - height) / 2, 32, height);
    }

    Rect multiplier() { return batch(5); }

    Rect batch(int index) {
        if (index < 0 || index >= 6) throw new IllegalArgumentException("Batch index: " + index);
        int gap = 3;
        int width = (attributes.width() - 35) / 6;
        return new Rect(attributes.x() + 10 + index * (width + gap), attributes.bottom() - 26, width, 19);
    }

    Rect viewSwitch() { return new Rect(derived.right() - 30, derived.y() + 11, 20, 10); }

    record Rect(int x, int y, int width, int height) {
        int right() { return x + width; }
        int bottom() { return y + height; }
        int centerX() { return x + width / 2; }
        boolean contains(int px, int py) {
            return px >= x && px < right() && py >= y && py < bottom();
        }
    }
}
