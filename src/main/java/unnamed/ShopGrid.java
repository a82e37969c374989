/*
 * Runs a parts shop of ten items in two rows of five columns, each with a cost, plus a row of up
 * to five owned items. The column of an item is its index mod 5 and its level is index / 5, which
 * load and save convert to and from one level byte per column. Mode 0 moves a cursor over the grid
 * and mode 1 over the filled slots; toggleSlot buys or swaps in mode 0 and sells in mode 1,
 * refunding the cost to balance. updateAffordable refreshes the disabled flags after each change
 * to balance or slots, and render draws the whole screen from this state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShopGrid {

    public static Sprite retinoImage;  //  "/imageRetino.png"
    public static Sprite isolaImage;  //  "/imageIsola.png"
    public static Sprite esternoImage;  //  "/imageEsterno.png"
    public static Sprite carrelloImage;  //  "/imageCarrello.png"
    public static Sprite creditsIcon;  //  "/imageIconacrediti.png"
    public static SpriteSheet itemSheet;  //  "imageOggetti"

    /**
     * Cost per item index; items 0 to 4 are the first row and 5 to 9 the second, in the same
     * column order.
     */
    public static int[] costs = {
        10, 12, 8, 6, 4,
        20, 24, 10, 8, 8
    };

    /**
     * 0 while the cursor is on the item grid, 1 while it is on the owned slots.
     */
    public int mode;
    public int cursor = 0;
    public int slotCursor;

    public RaceGame game;

    /**
     * Owned item indexes packed at the front with -1 after them; slotCount counts the filled ones.
     */
    public int[] slots;
    public int slotCount = 0;
    public String[][] labels;
    public String costLabel;
    public String totalLabel;

    /**
     * True when an item can be bought or swapped in and is not already owned; render dims the
     * cells where it is false.
     */
    public boolean[] disabled;

    /**
     * Credits left to spend; total is the summed cost of the owned items.
     */
    public int balance;
    public int total;

    /**
     * Reads texts 23 to 43: two lines per item, where items 2 and 7 share their first line, then
     * the total and cost labels.
     */
    public ShopGrid(RaceGame game, String[] texts) {
        slots = new int[5];
        disabled = new boolean[10];
        this.game = game;
        String[][] itemTexts = new String[10][];
        String[] entry0 = new String[2];
        entry0[0] = texts[23];
        entry0[1] = texts[24];
        itemTexts[0] = entry0;
        String[] entry1 = new String[2];
        entry1[0] = texts[25];
        entry1[1] = texts[26];
        itemTexts[1] = entry1;
        String[] entry2 = new String[2];
        entry2[0] = texts[27];
        entry2[1] = texts[28];
        itemTexts[2] = entry2;
        String[] entry3 = new String[2];
        entry3[0] = texts[29];
        entry3[1] = texts[30];
        itemTexts[3] = entry3;
        String[] entry4 = new String[2];
        entry4[0] = texts[31];
        entry4[1] = texts[32];
        itemTexts[4] = entry4;
        String[] entry5 = new String[2];
        entry5[0] = texts[33];
        entry5[1] = texts[34];
        itemTexts[5] = entry5;
        String[] entry6 = new String[2];
        entry6[0] = texts[35];
        entry6[1] = texts[36];
        itemTexts[6] = entry6;
        String[] entry7 = new String[2];
        entry7[0] = texts[27];
        entry7[1] = texts[37];
        itemTexts[7] = entry7;
        String[] entry8 = new String[2];
        entry8[0] = texts[38];
        entry8[1] = texts[39];
        itemTexts[8] = entry8;
        String[] entry9 = new String[2];
        entry9[0] = texts[40];
        entry9[1] = texts[41];
        itemTexts[9] = entry9;
        this.labels = itemTexts;
        this.totalLabel = texts[42];
        this.costLabel = texts[43];
        this.clear();
        return;
    }

    /**
     * Empties all five slots and puts the cursor back on item 0 in grid mode with no balance.
     */
    public void clear() {
        int slotTotal = 5;
        int slot = 0;
        while(slot < slotTotal) {
            this.slots[slot] = -1;
            slot++;
        }
        this.slotCount = 0;
        this.mode = 0;
        this.slotCursor = 0;
        this.cursor = 0;
        this.balance = 0;
        return;
    }

    // Bytes 12..16 hold one level per column; level 0 means the column is empty.
    public void load(byte[] data) {
        this.clear();
        for (int i = 12; i < 17; i++) {
            byte level;
            if ((level = data[i]) != 0) {
                // Byte 14 at level 2 becomes item 2 + 5 = 7; items fill the slots in column order.
                this.slots[this.slotCount++] = i - 12 + (level - 1) * 5;
            }
        }
    }

    /**
     * Runs after every change to balance or slots so the flags render reads stay current.
     */
    private void updateAffordable() {
        int itemCount = 10;
        int item = 0;
        while(item < itemCount) {
            this.disabled[item] = false;
            // An item is offered outright when the balance covers its cost.
            if(this.balance >= costs[item]) {
                this.disabled[item] = true;
            } else {
                int slot = 0;
                while(true) {
                    while(slot < this.slots.length) {
                        // An owned item of the same column counts if the balance after refunding
                        // it and paying for this one stays at zero or above, as placeItem takes
                        // it. With balance 5, owned item 3 and item 8 selected: 5 + 6 - 8 = 3, so
                        // item 8 is offered.
                        if(this.slots[slot] >= 0 && this.slots[slot] % 5 == item % 5 && this.balance + costs[this.slots[slot]] - costs[item] >= 0) {
                            this.disabled[item] = true;
                        }
                        slot++;
                    }
                    break;
                }
            }
            // An item that is already owned is never offered, whatever the balance.
            int owned = 0;
            while(owned < this.slots.length) {
                if(item == this.slots[owned]) {
                    this.disabled[item] = false;
                }
                owned++;
            }
            item++;
        }
    }

    /**
     * Also resets total to 0 without summing the slots, so total stays 0 until a buy or sale calls
     * recalcTotal.
     */
    public void setBalance(int balance) {
        this.balance = balance;
        this.total = 0;
        this.updateAffordable();
    }

    public void moveForward() {
        if(this.mode == 0) {
            // Grid mode walks all ten cells in index order and wraps from 9 to 0; slot mode stops
            // at the last filled slot.
            this.cursor = (this.cursor + 1) % 10;
        } else if(this.mode == 1 && this.slotCursor < this.slots.length - 1 && this.slots[this.slotCursor + 1] != -1) {
            ++this.slotCursor;
        }
    }

    public void moveBackward() {
        if(this.mode == 0) {
            // Adding 10 before the modulo keeps the result non-negative, so 0 wraps to 9.
            this.cursor = (this.cursor + 10 - 1) % 10;
        } else if(this.mode == 1 && this.slotCursor > 0) {
            --this.slotCursor;
        }
    }

    public void moveDown() {
        if(this.mode == 0) {
            // From the second row Down wraps to the same column of the first; from the first row
            // it enters the slots when any are owned, otherwise it moves to the second row.
            if(this.cursor / 5 == 1) {
                this.cursor = (this.cursor + 5) % 10;
            } else if(this.slotCount > 0) {
                this.mode = 1;
            } else {
                this.cursor = 5 + this.cursor % 5;
            }
        } else if(this.mode == 1) {
            // Leaving the slots lands on the second row, in the column the grid cursor last had.
            this.mode = 0;
            this.cursor = 5 + this.cursor % 5;
        }
    }

    public void moveUp() {
        if(this.mode == 0) {
            // Up mirrors moveDown: the first row goes to the second, the second row enters the
            // slots if any, and leaving the slots lands on the first row.
            if(this.cursor / 5 == 0) {
                this.cursor = (this.cursor + 5) % 10;
            } else if(this.slotCount > 0) {
                this.mode = 1;
            } else {
                this.cursor %= 5;
            }
        } else {
            this.mode = 0;
            this.cursor %= 5;
        }
    }

    public void save(RaceGame target) {
        // One byte per column holds the owned item's level plus one, 0 where the column has no
        // item; item 7 sets levels[2] to 2.
        byte[] levels = new byte[5];
        int slot = 0;
        while(slot < this.slots.length) {
            int item = this.slots[slot];
            if(item != -1) {
                levels[item % 5] = ((byte)(1 + item / 5));
            }

            ++slot;
        }

        target.setPlayerData(levels);
        target.setState(4);
        // The leftover balance is handed over through playerCar.balance.
        target.playerCar.balance = this.balance;
    }

    /**
     * Sums the costs of the first slotCount slots, which are packed, so every owned item is
     * counted.
     */
    private void recalcTotal() {
        this.total = 0;
        int slot;
        for(slot = 0; slot < this.slotCount; ++slot) {
            this.total += costs[this.slots[slot]];
        }

    }

    // Swaps the selected item into a slot of the same column if affordable, otherwise buys it into a free slot.
    private void placeItem() {
        int slot = 0;
        while(slot < this.slots.length) {
            // An owned item in the cursor's column is swapped out when its refund covers the
            // difference: balance 5, owned item 3 at cost 6 and item 8 at cost 8 leave 5 - 8 + 6 =
            // 3. Choosing an item already owned matches its own slot and leaves the balance as it
            // was.
            if(this.slots[slot] >= 0 && this.slots[slot] % 5 == this.cursor % 5) {
                int remaining = this.balance - costs[this.cursor] + costs[this.slots[slot]];
                if(remaining >= 0) {
                    this.balance = remaining;
                    this.slots[slot] = this.cursor;
                    break;
                }
            }
            ++slot;
        }

        // slot equals slots.length only when the loop found no affordable swap; the item is then
        // bought into the next free slot if the balance covers it.
        if(slot == this.slots.length && this.balance >= costs[this.cursor]) {
            this.balance -= costs[this.cursor];
            this.slots[this.slotCount++] = this.cursor;
        }

        this.updateAffordable();
    }

    public void toggleSlot() {
        if(this.mode == 0) {
            this.placeItem();
            this.recalcTotal();
            return;
        }
        // Selling refunds the cost, shifts later slots left to keep them packed and puts -1 in the
        // last slot.
        if(this.mode == 1 && this.slots[this.slotCursor] != -1) {
            this.slotCount--;
            this.balance += costs[this.slots[this.slotCursor]];
            int slot = this.slotCursor;
            while(slot < this.slots.length - 1) {
                this.slots[slot] = this.slots[slot + 1];
                ++slot;
            }

            this.slots[this.slots.length - 1] = -1;
            // Steps the slot cursor back while it sits on an empty slot, so after selling the last
            // item it points at the new last one.
            while(this.slots[this.slotCursor] == -1 && this.slotCursor > 0) {
                --this.slotCursor;
            }

            this.updateAffordable();
            this.recalcTotal();
            // With no items left the slot row has nothing to select, so the cursor returns to the
            // grid.
            if(this.slotCount == 0) {
                this.mode = 0;
            }
        }
    }

    /**
     * Loads the shop images while reporting progress 0, 50 and 100 to the canvas, then clears
     * game.ended and asks for a repaint.
     */
    public static void loadAssets(GameCanvas canvas, RaceGame game) {
        canvas.setProgress(0);
        isolaImage = new Sprite("/imageIsola.png");
        itemSheet = new SpriteSheet("imageOggetti");
        itemSheet.setAnchor(1, 2);
        retinoImage = new Sprite("/imageRetino.png");
        canvas.setProgress(50);
        esternoImage = new Sprite("/imageEsterno.png");
        carrelloImage = new Sprite("/imageCarrello.png");
        creditsIcon = new Sprite("/imageIconacrediti.png");
        canvas.setProgress(100);
        game.ended = false;
        game.repaintNeeded = true;
    }

    /**
     * Drops the static image references; render needs loadAssets to run again before it can draw.
     */
    public static void unloadAssets() {
        isolaImage = null;
        itemSheet = null;
        retinoImage = null;
        esternoImage = null;
        carrelloImage = null;
        creditsIcon = null;
    }

    /**
     * Draws background and frame, then the item grid, the owned slots, the cursor with the text of
     * the item under it, and the balance and total.
     */
    public void render(Graphics graphics) {
        graphics.setColor(680128);
        graphics.fillRect(0, 0, 240, 320);
        ShopGrid.isolaImage.setAnchor(1, 2);
        ShopGrid.isolaImage.paint(graphics, GameMidlet.VIEW_HALF_W, GameMidlet.VIEW_HALF_H);
        GameMidlet.drawImage(ShopGrid.retinoImage, graphics, 6, 6, 164, 75);
        try {
            graphics.setClip(0, 0, 240, 350);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(6, 56, 164, 24);
            int index = 0;
            int count = 4;
            while(index < count) {
                graphics.fillRect(37 + index * 33, 78, 4, 53);
                ++index;
            }

            graphics.fillRect(6, 102, 164, 3);
            graphics.fillRect(6, 129, 164, 3);
            graphics.setColor(255, 112, 4);
            graphics.fillRect(6, 132, 164, 62);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(8, 166, 160, 26);
            ShopGrid.carrelloImage.paint(graphics, 136, 145);
            index = 0;
            count = 10;
            // Each cell gets the mesh, then the item frame, then the mesh again on top when the
            // item is not on offer.
            while(index < count) {
                GameMidlet.drawImage(ShopGrid.retinoImage, graphics, 6 + index % 5 * 33, 77 + index / 5 * 27, 32, 27);
                ShopGrid.itemSheet.frame = index;
                ShopGrid.itemSheet.paintFrame(graphics, 21 + index % 5 * 33, 90 + index / 5 * 27);
                if(!this.disabled[index]) {
                    GameMidlet.drawImage(ShopGrid.retinoImage, graphics, 6 + index % 5 * 33, 77 + index / 5 * 27, 32, 27);
                }

                ++index;
            }

            // Owned items sit in one row at 33-pixel steps in slot order.
            int slot = 0;
            while(slot < this.slotCount) {
                ShopGrid.itemSheet.frame = this.slots[slot];
                ShopGrid.itemSheet.paintFrame(graphics, 22 + slot * 33, 178);
                ++slot;
            }

            ShopGrid.esternoImage.paint(graphics, 3, 11);
            graphics.setClip(0, 0, 240, 350);
            graphics.setColor(255, 237, 4);
            // In grid mode the text shows the item under the cursor; in slot mode it shows the
            // owned item under the slot cursor.
            if(this.mode == 0) {
                ShopGrid.drawCursor(graphics, 4 + this.cursor % 5 * 33, 75 + this.cursor / 5 * 27);
                int textY = 133;
                GameUtils.drawText(graphics, this.labels[this.cursor][0], 0, 10, textY, 0);
                GameUtils.drawText(graphics, this.labels[this.cursor][1], 0, 10, textY + 10, 0);
                GameUtils.drawText(graphics, this.costLabel + costs[this.cursor], 0, 10, textY + 10 + 10, 0);
            } else if(this.mode == 1) {
                ShopGrid.drawCursor(graphics, 4 + this.slotCursor * 33, 163);
                int textY = 133;
                GameUtils.drawText(graphics, this.labels[this.slots[this.slotCursor]][0], 0, 10, textY, 0);
                GameUtils.drawText(graphics, this.labels[this.slots[this.slotCursor]][1], 0, 10, textY + 10, 0);
                GameUtils.drawText(graphics, this.costLabel + costs[this.slots[this.slotCursor]], 0, 10, textY + 10 + 10, 0);
            }

            graphics.setClip(0, 0, 240, 350);
            GameUtils.drawText(graphics, this.game.renderer.tournamentPrefix + this.balance, 0, 70, 59, 0);
            GameUtils.drawText(graphics, this.totalLabel + this.total, 0, 70, 67, 0);
            ShopGrid.creditsIcon.paint(graphics, 81, 153);
        } catch(Exception ignored) {
            return;
        }
    }

    /**
     * Draws a 35 by 30 cursor frame of yellow bars four pixels thick, with a black outline outside
     * and inside.
     */
    private static void drawCursor(Graphics graphics, int left, int top) {
        graphics.setColor(255, 237, 4);
        graphics.fillRect(left, top, 35, 4);
        graphics.fillRect(left, top, 4, 30);
        graphics.fillRect(left, top + 30 - 3, 35, 4);
        graphics.fillRect(left + 35 - 3, top, 4, 30);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(left, top, 35, 30);
        graphics.drawRect(left + 3, top + 3, 29, 24);
    }

}
