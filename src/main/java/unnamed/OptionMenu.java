/*
 * Draws a vertical list menu and moves its selection by key input. setOptions supplies groups of
 * values that index optionTexts, open picks one group and sizes the visible window, and select
 * with updateScroll keeps the marks array and firstRow in step with the selection. Entry 0 of each
 * group is drawn as a centred title, and entries 1 onward are the choices. Fire either cycles a
 * matching toggle value, saves the toggle state and reports -5, or hands the chosen value to the
 * listener. setIcons must run before setLayout, which reads icon heights.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class OptionMenu extends Widget {

    /**
     * Each row lists the values one toggleable entry cycles through; toggleIndices holds the
     * current position in each row.
     */
    public byte[][] toggleValues;
    /**
     * Shared by every menu and indexed by an entry's mark, 0 for a plain row and 1 for the
     * selected row.
     */
    public static Sprite[] icons;
    public String[] optionTexts;
    /**
     * One array per group; each value is an index into optionTexts, and entry 0 is the group's
     * title.
     */
    public int[][] optionValues = null;
    public int group = - 1;
    public int selected = 1;
    /**
     * Used as row heights by style, 0 plain, 1 selected and 2 title, and filled by setLayout.
     */
    public int[] columnWidths = new int[3];
    public int visibleRows;
    public int valueX;
    public byte[] toggleIndices;
    /**
     * Per entry of the open group: 1 for the selected entry, 2 for the title at index 0, 0
     * otherwise.
     */
    public int[] marks;
    /**
     * Entry shown in the first row under the title.
     */
    public int firstRow = 1;
    /**
     * Set by open when three rows show more than three entries; paint then wraps past the last
     * entry back to entry 1.
     */
    public boolean cyclic = false;
    public int highlightIcon;
    public int[] textX = new int[3];
    public ActionListener listener;
    public int[][] extraParts = new int[2][];  // x, y, width, height and fill value per part
    public Sprite[] extraIcons = new Sprite[2];

    public OptionMenu(int parentX, int parentY, int width, int height) {
        super(parentX, parentY, width, height);
        return;
    }

    public void paint(Graphics graphics) {
        int part;
        // Each extra part is drawn as a sprite when one is set, otherwise as a box filled with its
        // fifth value unless that value is -1.
        for (part = 0; part < 2; ++part) {
            int[] bounds = this.extraParts[part];
            if (this.extraIcons[part] != null) {
                GameUtils.drawSprite(graphics, this.extraIcons[part], this.x + bounds[0], this.y + bounds[1], bounds[2], bounds[3]);
            } else if (bounds != null && bounds[4] != -1) {
                GameUtils.fillBox(graphics, bounds[4], this.x + bounds[0], this.y + bounds[1], bounds[2], bounds[3], part == 0);
            }
        }

        int rowY = this.y;
        int count = this.optionValues[this.group].length;
        // Row -1 is the title, drawn centred from entry 0; rows 0 to visibleRows - 1 show entries
        // from firstRow on, each moving rowY down by the height for its style.
        int row = -1;
        int index = 0;
        while (true) {
            if (row < this.visibleRows) {
                int iconWidth = 0;
                int left = 0;
                int style = 2;
                int anchor = 0;
                if (row == -1) {
                    left = this.x + 1 * this.width / 2;
                    index = 0;
                    anchor = 1;
                } else {
                    index = this.firstRow + row;
                    // With count 6 and firstRow 5, row 1 gives index 6, which wraps to 6 % 6 + 1 =
                    // 1 and skips the title.
                    if (index >= count && this.cyclic) {
                        index = index % count + 1;
                    }

                    // Index 0 arises when cyclic scrolling sets firstRow to 0 for entry 1, so the
                    // row above it shows the last entry.
                    if (index == 0) {
                        index = count - 1;
                    }

                    int mark = this.marks[index];
                    OptionMenu.icons[mark].paint(graphics, this.x, rowY);
                    left = this.x;
                    iconWidth = OptionMenu.icons[mark].width;
                    style = mark;
                }

                int textLeft = left + iconWidth;
                // The selected row gets a box filled with highlightIcon, valueX wide and as tall
                // as a selected row, unless highlightIcon is -1.
                if (index == this.selected && this.highlightIcon != -1) {
                    GameUtils.fillBox(graphics, this.highlightIcon, textLeft - 1, rowY - 1, this.valueX, this.columnWidths[1], true);
                }

                String text = this.optionTexts[this.optionValues[this.group][index]];
                if (text != null) {
                    GameUtils.drawText(graphics, text, this.textX[style], textLeft, rowY, anchor);
                }

                rowY += this.columnWidths[style];
                ++row;
                continue;
            }

            break;
        }

        this.repaintNeeded = false;
        return;
    }

    public void onKeyPress(int keyCode) {
        // getGameAction throws IllegalArgumentException for a key code that is not valid, so the
        // sentinel stays and only raw codes can match.
        int gameAction = -999999;
        try {
            gameAction = Widget.canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException ignored) {
        }

        // Keypad 2 and 8, the UP and DOWN actions, or raw codes -1 and -2 move the selection;
        // select wraps at both ends.
        if (keyCode == 50 || gameAction == Canvas.UP || keyCode == -1) {
            this.select(this.selected - 1);
            return;
        }

        if (keyCode == 56 || gameAction == Canvas.DOWN || keyCode == -2) {
            this.select(this.selected + 1);
            return;
        }

        // When the selected value equals the current value of any toggle, that toggle advances and
        // the method returns before the listener gets the plain selection event.
        if (keyCode == 53 || keyCode == -7 || keyCode == -5 || gameAction == Canvas.FIRE) {
            int toggle;
            this.repaintNeeded = true;
            if (this.toggleValues != null) {
                toggle = 0;
                while (toggle < this.toggleValues.length) {
                    int current = this.toggleValues[toggle][this.toggleIndices[toggle]];
                    int[][] values = this.optionValues;
                    if (current == values[this.group][this.selected]) {
                        // Cycle the toggle to its next value and persist the choice
                        this.toggleIndices[toggle] = ((byte) ((this.toggleIndices[toggle] + 1) % this.toggleValues[toggle].length));
                        // replaceValue rewrites the old value in every group, so other groups
                        // holding the same value change with it.
                        this.replaceValue(values[this.group][this.selected], this.toggleValues[toggle][this.toggleIndices[toggle]]);
                        GameUtils.save(this.toggleIndices, "opt");
                        this.listener.onEvent(-5, this.optionValues[this.group][this.selected], null);
                        return;
                    }

                    ++toggle;
                }
            }

            // Clears both soft keys before the listener gets the chosen value, the group and this
            // menu.
            Widget.canvas.setSoftKeys(null, null);
            this.listener.onEvent(this.optionValues[this.group][this.selected], this.group, this);
        }
    }

    public OptionMenu open(int group, ActionListener listener) {
        // Out-of-range groups return null and leave the menu unchanged.
        if (group < 0) return null;
        if (group >= this.optionValues.length) return null;

        this.listener = listener;
        // Reopening the same group keeps marks, visibleRows and cyclic; select(1) still resets the
        // selection.
        if (this.group != group) {
            this.group = group;
            int lastIndex = this.optionValues[this.group].length - 1;
            this.marks = new int[lastIndex + 1];
            this.marks[0] = 2;
            // The old selection may lie past the end of this group.
            this.selected = 1;
            // Rows that fit below the title and one selected row, capped at the number of entries;
            // height 100 with heights 12, 14 and 17 gives (100 - 17 - 14 + 12) / 12 = 6.
            this.visibleRows = Math.min((this.height - this.columnWidths[2] - this.columnWidths[1] + this.columnWidths[0]) / this.columnWidths[0], lastIndex);
            this.cyclic = false;
            // As visibleRows never exceeds lastIndex, this holds only when exactly three rows show
            // more than three entries.
            if (this.visibleRows == 3 && lastIndex != 3) {
                this.cyclic = true;
            }
        }

        this.select(1);
        Widget.canvas.setSoftKeys(null, GameUtils.softKeyLabel);
        return this;
    }

    public void setOptions(int[][] options) {
        this.optionValues = options;
        // Group -1 makes the next open rebuild marks and the row window for the new arrays.
        this.group = -1;
        this.selected = 0;
        return;
    }

    public void setIcons(Sprite[] icons) {
        OptionMenu.icons = icons;
        // valueX, the highlight width, is the menu width minus the width of the selected-row icon.
        this.valueX = this.width - (OptionMenu.icons != null ? OptionMenu.icons[1].width : 0);
        return;
    }

    /**
     * The first argument sets the title style and the next two the plain and selected styles;
     * icons must already be set, as heights 0 and 1 take the larger of font and icon height.
     */
    public void setLayout(int thirdTextX, int firstTextX, int secondTextX, int highlightFrame) {
        this.highlightIcon = highlightFrame;
        this.textX[0] = firstTextX;
        this.textX[1] = secondTextX;
        this.textX[2] = thirdTextX;
        this.columnWidths[0] = Math.max(GameUtils.fontHeight(firstTextX), OptionMenu.icons[0].height);
        this.columnWidths[1] = Math.max(GameUtils.fontHeight(secondTextX), OptionMenu.icons[1].height);
        this.columnWidths[2] = GameUtils.fontHeight(thirdTextX) + 5;
        return;
    }

    public void setExtra(int index, Sprite icon, int posX, int offsetY, int width, int height, int bitmask) {
        this.extraParts[index] = new int[]{posX, offsetY, width, height, bitmask};
        this.extraIcons[index] = icon;
        return;
    }

    /**
     * Scans all groups, so each occurrence of oldValue is replaced, not just the selected entry.
     */
    private void replaceValue(int oldValue, int newValue) {
        int groupIndex;
        for (groupIndex = 0; groupIndex < this.optionValues.length; ++groupIndex) {
            int entry;
            for (entry = 0; entry < this.optionValues[groupIndex].length; ++entry) {
                if (this.optionValues[groupIndex][entry] == oldValue) {
                    this.optionValues[groupIndex][entry] = newValue;
                }
            }
        }

        return;
    }

    /**
     * Clears the old mark before setting the new one; with five entries, select(0) lands on 4 and
     * select(5) on 1, never on the title.
     */
    private void select(int newSelection) {
        this.marks[this.selected] = 0;
        this.selected = newSelection;
        if (this.selected < 1) {
            this.selected = this.optionValues[this.group].length - 1;
        }

        if (this.selected >= this.optionValues[this.group].length) {
            this.selected = 1;
        }

        this.marks[this.selected] = 1;
        this.updateScroll();
        return;
    }

    /**
     * Non-cyclic scrolling keeps one entry of margin above and below the selection where it can.
     * With 4 visible rows and entries 1 to 7 from firstRow 1, selecting 4 gives firstRow 4 - 4 + 2
     * = 2, and selecting 7 gives 7 - 4 + 1 = 4 so the last entry sits in the bottom row.
     */
    private void updateScroll() {
        this.repaintNeeded = true;
        if (this.cyclic) {
            // A single row shows just the selection; otherwise the row above it is shown too.
            if (this.visibleRows == 1) {
                this.firstRow = this.selected;
            } else {
                this.firstRow = this.selected - 1;
                if (this.firstRow < this.optionValues[this.group].length) {
                    return;
                }

                this.firstRow = this.optionValues[this.group].length - 1;
            }
        } else if (this.selected <= this.firstRow) {
            // Moving up past the top shows the previous entry above the selection, except at entry
            // 1.
            this.firstRow = this.selected - (this.selected == 1 ? 0 : 1);
        } else {
            if (this.selected < this.firstRow + this.visibleRows - 1) {
                return;
            }

            this.firstRow = this.selected - this.visibleRows + (this.selected == this.optionValues[this.group].length - 1 ? 1 : 2);
        }

        return;
    }

}
