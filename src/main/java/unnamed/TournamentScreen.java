/*
 * Shows a character select screen on a two by two grid, where the marker, portrait, name and four
 * stat bars follow selected. load fills the static image fields and, in tournament mode, reads
 * each character's saved record to show its tournament name, number and balance. render draws only
 * after load has set active, and unload clears the images and active. onKey moves selected and, on
 * confirm, reveals a board slot for the chosen character and switches the game to state 4.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TournamentScreen {

    public static Sprite[] characterSprites = new Sprite[4];  //  "/imagePersonaggio0.png" .. "/imagePersonaggio3.png"
    public static Sprite isolaImage;  //  "/imageIsola.png"
    public static Sprite retinoImage;  //  "/imageRetino.png"
    public static Sprite pallinoImage;  //  "/imagePallino.png"

    /**
     * Set by load and cleared by unload; render draws nothing while it is false.
     */
    public boolean active = false;
    public boolean tournamentMode = false;

    public byte selected = 0;

    public RaceGame game;

    public String[] labels;
    /**
     * Per-character saved record, null when none exists. Byte 4 is the tournament id, 6 picks the
     * config file, 11 and 19 are the low and high bytes of the balance, and 13..16 add to the four
     * stat bars.
     */
    public byte[][] stats = new byte[4][];

    /**
     * Slot revealed on the board when the character with the same index is confirmed.
     */
    public static final byte[] columnStarts = {4, 7, 12, 15};

    public static String emptyText;
    public String tournamentPrefix;

    /**
     * Filled by load in tournament mode; a null name marks a character with no saved record.
     */
    public static String[] tournamentNames = new String[4];
    public static int[] tournamentBalances = new int[4];
    public static byte[] tournamentIds = new byte[4];

    public TournamentScreen(RaceGame game, String[] texts) {
        this.game = game;
        emptyText = texts[17];
        tournamentPrefix = texts[18];

        String[] rowLabels = new String[4];
        rowLabels[0] = texts[19];
        rowLabels[1] = texts[20];
        rowLabels[2] = texts[21];
        rowLabels[3] = texts[22];
        this.labels = rowLabels;
        return;
    }

    public void render(Graphics graphics) {
        int offset = 0;
        // Tournament mode moves the portrait and info panel up 20 pixels and makes the panel 20
        // pixels taller to fit the record lines.
        if(this.active) {
            if(this.tournamentMode) {
                offset = 20;
            }

            GameUtils.fillBox(graphics, 680128, 0, 0, 240, 320, true);
            TournamentScreen.isolaImage.paint(graphics, GameMidlet.VIEW_HALF_W, 0);
            // selected % 2 picks the grid column and selected / 2 the row for the marker.
            TournamentScreen.pallinoImage.paint(graphics, GameMidlet.GRID_X + this.selected % 2 * GameMidlet.GRID_STEP_X + RaceGame.boardOffset, GameMidlet.GRID_Y + this.selected / 2 * GameMidlet.GRID_STEP_Y - 10);
            TournamentScreen.characterSprites[this.selected].paint(graphics, GameMidlet.PORTRAIT_X, GameMidlet.PORTRAIT_Y - offset);
            GameMidlet.drawImage(TournamentScreen.retinoImage, graphics, GameMidlet.INFO_X, GameMidlet.INFO_Y - offset, GameMidlet.INFO_W, 55 + offset);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(GameMidlet.INFO_X, GameMidlet.INFO_Y - offset, GameMidlet.INFO_W, GameMidlet.INFO_TITLE_H);
            GameUtils.drawText(graphics, RacingCar.labels[this.selected], 0, 7, GameMidlet.INFO_Y + 2 - offset, 0);
            if(this.tournamentMode) {
                if(TournamentScreen.tournamentNames[this.selected] != null) {
                    GameUtils.drawText(graphics, TournamentScreen.tournamentNames[this.selected], 0, 7, GameMidlet.INFO_Y - 2, 0);
                    // The tournament number is shown one-based, so saved id 0 reads as 1.
                    GameUtils.drawText(graphics, "(" + this.game.progressPrefix + (TournamentScreen.tournamentIds[this.selected] + 1) + ")", 0, 7, GameMidlet.INFO_Y + 7, 0);
                    GameUtils.drawText(graphics, this.tournamentPrefix + TournamentScreen.tournamentBalances[this.selected], 0, 233, GameMidlet.INFO_Y + 2 - offset, 2);
                } else {
                    GameUtils.drawText(graphics, TournamentScreen.emptyText, 0, 7, GameMidlet.INFO_Y + 2, 0);
                }
            }

            int row = 0;
            int rowCount = 4;
            while(row < rowCount) {
                graphics.setClip(0, 0, 240, 320);
                graphics.fillRect(GameMidlet.STAT_RULE_X, GameMidlet.STAT_RULE_Y + row * GameMidlet.STAT_RULE_STEP, GameMidlet.STAT_RULE_W, GameMidlet.STAT_RULE_H);
                GameUtils.drawText(graphics, this.labels[row], 0, GameMidlet.STAT_LABEL_X, GameMidlet.STAT_LABEL_Y + row * GameMidlet.STAT_STEP, 0);
                ++row;
            }

            int stat = 0;
            while(stat < 4) {
                int bonus = 0;
                if(this.stats[this.selected] != null) {
                    bonus = this.stats[this.selected][13 + stat];
                }

                int dot = 0;
                // Dots per stat are 1 + 2 times the table value + the saved bonus; table value 2
                // with bonus 1 gives 6 dots.
                while(dot < 1 + 2 * RacingCar.driftTable[this.selected][1 + stat] + bonus) {
                    TournamentScreen.pallinoImage.paint(graphics, GameMidlet.DOT_X + GameMidlet.DOT_STEP_X * dot, GameMidlet.DOT_Y + GameMidlet.DOT_STEP_Y * stat);
                    ++dot;
                }
                ++stat;
            }
        }
    }

    public void onKey(RaceGame game, int key) {
        switch(key) {
            case -200:
            case -4: 
                // -200 and -4 step forward through the four characters, -50 and -3 step back by
                // adding 3, and -1 and -2 add 2 to reach the other grid row in the same column,
                // all modulo 4.
                this.selected = ((byte)((this.selected + 1) % 4));
                break;
            case -50: 
            case -3: {
                this.selected = ((byte)((this.selected + 3) % 4));
                break;
            }
            case -1: 
            case -2: {
                this.selected = ((byte)((this.selected + 1 + 1) % 4));
                break;
            }
            case 53: 
            case -7: 
            // Keys 53, -7 and -5 confirm the current character.
            case -5: {
                game.revealSlot(TournamentScreen.columnStarts[this.selected]);
                game.setState(4);
                break;
            }
        }
    }

    public void load(GameCanvas canvas, boolean tournamentMode, RaceGame game) {
        this.tournamentMode = tournamentMode;
        // A new game shows no saved stats, whatever an earlier load game read.
        this.stats = new byte[4][];
        if (this.tournamentMode) {
            for (int i = 0; i < 4; i++) {
                // Records are keyed by the character's label; with the loop ascending, the last
                // character found with a record becomes game.playerIndex.
                stats[i] = GameUtils.loadRecord(RacingCar.labels[i]);
                if (stats[i] != null) {
                    game.playerIndex = (byte) i;
                    // Byte 6 of the record names the config file, whose first line is the
                    // tournament name.
                    String[] config = GameUtils.readLines(new StringBuffer().append("/configTorneo_").append(this.stats[i][6]).append(".txt").toString());
                    tournamentNames[i] = config[0];
                    // Records saved before byte 19 was added hold the low byte alone.
                    tournamentBalances[i] = this.stats[i][11] & 255 | (this.stats[i].length > 19 ? this.stats[i][19] & 255 : 0) << 8;
                    tournamentIds[i] = this.stats[i][4];
                } else {
                    tournamentNames[i] = null;
                }
            }
        }

        canvas.setProgress(0);
        // Loads tournament config 0 before the images, whatever mode was chosen.
        game.loadTournamentConfig(0);

        isolaImage = new Sprite("/imageIsola.png");
        isolaImage.setAnchor(1, 16);
        for (int i = 0; i < 4; ++i) {
            characterSprites[i] = new Sprite(new StringBuffer().append("/imagePersonaggio").append(i).append(".png").toString());
            characterSprites[i].setAnchor(1, 32);
            // Portrait progress steps through 0, 12, 24 and 36 before jumping to 70.
            canvas.setProgress(i * 12);
        }

        canvas.setProgress(70);
        retinoImage = new Sprite("/imageRetino.png");
        pallinoImage = new Sprite("/imagePallino.png");
        canvas.setProgress(100);
        canvas.setSoftKeys(null, "OK");
        // Setting active last means render starts drawing only after every image has loaded.
        this.active = true;
        game.repaintNeeded = true;
        game.ended = false;
        return;
    }

    /**
     * Clears active first so render stops before the image fields become null.
     */
    public void unload() {
        this.active = false;
        int index = 0;
        int count = 4;
        while(true) {
            if(index < count) {
                TournamentScreen.characterSprites[index] = null;
                ++index;
                continue;
            }
            TournamentScreen.retinoImage = null;
            TournamentScreen.pallinoImage = null;
            TournamentScreen.isolaImage = null;
            break;
        }
    }

}
