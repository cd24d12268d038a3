/*
 * Shared logic for grid menus of items, gears and skills. It builds lists of ten-short rows from
 * the player's arrays and the canvas text tables, moves a cursor through those grids by key code,
 * and changes the player's stats when pieces are equipped, taken off or added. loadEntries fills
 * entries, slotRows and indexList, which paddedCount and the selection helpers then read.
 * equipItem applies bonuses before it updates stock through updateSlot and rebuilds the list, so
 * that order of calls matters. recalculateStats compares a candidate row with the equipped one and
 * leaves the differences in the delta fields.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public class PieceBoard {
    protected GameState state;
    protected GameCanvas canvas;
    /**
     * Static, so every board shares one selection. Its starting value is -1, and reset puts it
     * back to -1.
     */
    protected static byte selectedIndex = -1;
    protected short mode;
    protected short page;
    protected short slot;
    protected short rows;
    protected short level;
    /**
     * Static like selectedIndex. The constructor writes lastIndex to 0, so building any board
     * resets it for all boards.
     */
    public static byte focusIndex;
    public static byte lastIndex;
    protected byte phase;
    /**
     * For source 2 of loadEntries, indexList[k] is the equipVector position that entries[k] was
     * copied from. Its length equals entries.length, so the slots for gear rows appended after the
     * equipment rows stay 0.
     */
    public short[] indexList;

    /**
     * One row per owned gear (gears[i][2] above 0), in gear order, built by loadEntries for source
     * 2 whatever the filter is.
     */
    public short[][] slotRows;
    /**
     * Rows of ten shorts in the column order updateSlot takes: id, a second index, amount, type,
     * upgrade, three sockets, refine, special. It stays null when loadEntries finds nothing, so
     * readers must check for null.
     */
    public short[][] entries;

    /**
     * The product of its first two values is the number of cells on one page, as paddedCount uses
     * it. It starts as three zero bytes.
     */
    protected byte[] gridSize;
    protected String[] labels;
    protected String[] textLines;
    protected byte kind;
    protected short total;
    protected short count;
    /**
     * Ten bytes that clearFlags zeroes together.
     */
    protected byte[] flags;
    protected byte[] buffer;

    String[] menuLabels;
    /**
     * These ten fields are the outputs of recalculateStats. Each holds a new-minus-old difference
     * for one stat and is zeroed at the start of every call.
     */
    int maxHpDelta;
    int maxMpDelta;
    int attackDelta;
    int defenseDelta;
    int dodgeDelta;
    int critDelta;
    int extraA;
    int extraB;
    int extraC;
    int extraD;

    /**
     * Reads the canvas from state, so state.canvas must already be set. gridSize starts at zero
     * and has to be filled before paddedCount runs with entries present.
     */
    public PieceBoard(GameState state) {
        this.menuLabels = new String[]{"Thi\u1ebft b\u1ecb", "Th\u00eam m\u1ed9t \u00edt", "S\u1eed d\u1ee5ng", "Nhanh", "Tinh ch\u1ec9nh", "Mosaic", "M\u00ea ho\u1eb7c", "T\u1ed5ng h\u1ee3p", "Tr\u1ee3 gi\u00fap", "Hu\u1ef7"};
        this.state = state;
        this.canvas = state.canvas;
        this.page = 0;
        this.slot = 0;
        this.rows = 0;
        this.mode = 0;
        this.lastIndex = 0;
        this.level = 0;
        this.gridSize = new byte[3];
        this.labels = null;
        this.textLines = null;
        this.kind = 0;
        this.total = 0;
        this.phase = 0;
        this.count = 0;
        this.flags = new byte[10];
    }

    /**
     * Empty at this level: a key code passed here changes nothing.
     */
    void tick(int key) {
    }

    void paint(Graphics g) {
    }

    /**
     * Draws a framed panel around frame index of rowSet5, laid out at the screen centre, then an
     * overlay sequence on top of it. Part 0 of the frame gives the panel's top-left corner and
     * part 1 gives its bottom edge.
     */
    final void paintSelector(Graphics g, int index, int y) {
        short[] topLeft = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, index, 0);
        short left = topLeft[0];
        short top = topLeft[1];
        short[] bottomRight = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, index, 1);
        // A width of screenWidth minus twice left keeps equal side margins. For example,
        // screenWidth 240 and left 20 give a 200-wide panel from x 20 to 220. The height is part
        // 1's y minus top.
        this.canvas.drawPanel(g, left, top, GameCanvas.screenWidth - (left << 1), bottomRight[1] - top, 0, 12, 12, 1, 7, 1);
        // Indexes 0 to 6 draw overlay sequence index + 12, so index 3 draws 15. Any higher index
        // shares sequence 19.
        if (index < 7) {
            this.canvas.drawSequenceFromVector(g, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, index + 12, -1, null);
        } else {
            this.canvas.drawSequenceFromVector(g, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 19, -1, null);
        }

    }

    /**
     * sides is a bit set. Bit 1 draws sequence 5 variant 0 at (x, y - 13). Bit 2 draws variant 1
     * at screenWidth - x - 13, so with screenWidth 240 and x 8 it lands at 219. A value of 3 draws
     * both markers and 0 draws neither.
     */
    final void paintArrows(Graphics g, int x, int y, int sides) {
        if ((sides & 1) != 0) {
            this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, x, y - 13, 5, 0, null);
        }

        if ((sides & 2) != 0) {
            this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, GameCanvas.screenWidth - x - 13, y - 13, 5, 1, null);
        }

    }

    /**
     * Resets the clip to the whole screen first, so a clip left by earlier drawing cannot cut off
     * the labels. The left text is anchored BOTTOM|LEFT (36) at x and the right text BOTTOM|RIGHT
     * (40) at screenWidth - x, both with their bottom at y - 2. A null label is skipped.
     */
    static void drawSideLabels(Graphics g, String leftLabel, String rightLabel, int x, int y, int color) {
        g.setColor(color);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (leftLabel != null) {
            g.drawString(leftLabel, x, y - 2, 36);
        }

        if (rightLabel != null) {
            g.drawString(rightLabel, GameCanvas.screenWidth - x, y - 2, 40);
        }

    }

    /**
     * Returns the target y minus the start y for two parts of rowSet5 frames laid out at the
     * screen centre. The result is negative when the target lies above the start: from y 40 to y
     * 95 gives 55, and the reverse gives -55. Only y coordinates are compared.
     */
    final short measureSpan(int fromFrame, int fromPart, int toFrame, int toPart, boolean flag) {
        short fromY = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, fromFrame, fromPart)[1];
        short toY = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, toFrame, toPart)[1];
        return (short)(toY - fromY);
    }

    /**
     * Picks the next tab by passing the count 7 to moveSelection and stores tab + 6 in state
     * variable 0, so tab 2 stores 8. Afterwards the menu stack is emptied and state.dirty is set,
     * so nothing from the previous tab's menus survives.
     */
    final void changeTab(int key, int tab) {
        // On screens 62/63 tabs 2 and 6 wrap directly into each other
        if ((this.state.mapIndex == 62 || this.state.mapIndex == 63) && (tab == 2 && (key == -4 || key == 54) || tab == 6 && (key == -3 || key == 52))) {
            if (tab == 2) {
                tab = 6;
            } else if (tab == 6) {
                tab = 2;
            }
        } else {
            tab = (byte)GameCanvas.moveSelection(tab, 7, key, 5);
        }

        this.state.variable(0, tab + 6, true);
        // trimToSize after removeAllElements also drops the vector's spare capacity.
        this.state.menuStack.removeAllElements();
        this.state.menuStack.trimToSize();
        this.state.dirty = true;
    }

    /**
     * Moves a row-major cursor over cells 0 to last, with the given number of columns, and returns
     * the new index. Keys -3, -4, 52 and 54 move the column; keys -1, -2, 50 and 56 move the row.
     * Keys 49 and 51 become -3 and -4 and then move the column. Any other key keeps the position,
     * apart from the final clamp.
     */
    static int moveIndex(int index, int rowCount, int columns, int last, int key) {
        // With 4 columns, index 6 splits into column 2 and row 1.
        int column = index % columns;
        int row = index / columns;
        switch(key) {
            case -4:
            case -3:
            case 52:
            case 54:
                // The last row holds only last % columns + 1 cells, so there the column moves
                // within that count. With 4 columns and last 9 the last row has 2 cells; with last
                // 11 it is full at 4.
                if (row + 1 < rowCount) {
                    column = GameCanvas.moveSelection(column, columns, key, 5);
                } else {
                    column = GameCanvas.moveSelection(column, last % columns + 1, key, 5);
                }
                break;
            case -2:
            case -1:
            case 50:
            case 56:
                if (column < last % columns + 1) {
                    // Rows move within rowCount. A move onto a short last row can land past last,
                    // and the clamp at the end catches that.
                    row = GameCanvas.moveSelection(row, rowCount, key, 2);
                } else {
                    row = GameCanvas.moveSelection(row, rowCount, key, 2);
                }
                break;
            case 49:
            case 51:
                int direction;
                // Digit 1 (49) moves like -3 and digit 3 (51) like -4, with the same last-row
                // limit as the column keys.
                if (key == 49) {
                    direction = -3;
                } else {
                    direction = -4;
                }

                if (row + 1 < rowCount) {
                    column = GameCanvas.moveSelection(column, columns, direction, 5);
                } else {
                    column = GameCanvas.moveSelection(column, last % columns + 1, direction, 5);
                }
        }

        // Clamps so the cursor never rests past the final cell. With 4 columns and last 9, moving
        // from index 7 (row 1, column 3) to row 2 gives 11, so 9 is returned instead.
        if (row * columns + column > last) {
            return last;
        } else {
            return row * columns + column;
        }
    }

    /**
     * Stores canvas.nextScreen in state variable 0, puts the shared static selectedIndex back to
     * -1, empties the menu stack and clears pending input through resetInput.
     */
    final void reset() {
        this.state.variable(0, this.canvas.nextScreen, true);
        selectedIndex = -1;
        this.state.menuStack.removeAllElements();
        this.canvas.resetInput();
    }

    /**
     * Rounds the entry count up to whole pages of gridSize[0] * gridSize[1] cells, with at least
     * one page even when entries is null. With a 12-cell page, 0 entries give 12, 12 give 12, 13
     * give 24 and 24 give 24. A page size of 0 returns 0 with no entries but makes the modulo
     * throw ArithmeticException when entries exist.
     */
    final short paddedCount(int pageIndex) {
        int entryCount = 0;

        short padded;
        if (this.entries != null) {
            entryCount = this.entries.length;
        }

        if (entryCount <= this.gridSize[0] * this.gridSize[1]) {
            padded = (short)(this.gridSize[0] * this.gridSize[1]);
        } else if (entryCount % (this.gridSize[0] * this.gridSize[1]) == 0) {
            padded = (short)entryCount;
        } else {
            padded = (short)((entryCount / (this.gridSize[0] * this.gridSize[1]) + 1) * (this.gridSize[0] * this.gridSize[1]));
        }

        return padded;
    }

    /**
     * Rebuilds the list from one source: 1 scans textSet0 records, 2 takes the equipment vector
     * and gears, 3 takes the skills. Any other value leaves entries null. Each source counts its
     * matches first, then allocates exactly that many rows and fills them, so the counting test
     * and the filling test must stay identical or the fill runs past the array.
     */
    final void loadEntries(int source, int filter) {
        int matches = 0;
        int gearCount = 0;
        // Cleared first, so a call that finds nothing leaves null rather than the previous list.
        this.entries = null;
        int i;
        int value;
        if (source == 1) {
            // Visits records 0 through textSet0.size() / 2 - 2; a size of 40, for example, covers
            // records 0 to 18.
            for(i = 0; i <= this.state.canvas.textSet0.size() / 2 - 2; ++i) {
                value = GameCanvas.decodeField(this.canvas.textSet0, i, 12, 0, null, false);
                // Field 12 is a bit set, and a record matches when the bit at state.flagBit is 1.
                // For example, flagBit 3 and a field value of 10 (binary 1010) match.
                if ((value >> this.state.flagBit & 1) == 1) {
                    ++matches;
                }
            }

            if (matches > 0) {
                this.entries = new short[matches][10];
                matches = 0;

                for(i = 0; i <= this.state.canvas.textSet0.size() / 2 - 2; ++i) {
                    value = GameCanvas.decodeField(this.canvas.textSet0, i, 12, 0, null, false);
                    if ((value >> this.state.flagBit & 1) == 1) {
                        int itemType = GameCanvas.decodeField(this.canvas.textSet0, i, 1, 0, null, false);
                        // Records at or after itemOffset are stored relative to it in both [0] and
                        // [1]. Earlier records keep their own index in [0] and 0 in [1]. With
                        // itemOffset 100, record 105 gives 5 and 5, and record 40 gives 40 and 0.
                        if (i >= this.state.player.itemOffset) {
                            this.entries[matches][0] = (short)(i - this.state.player.itemOffset);
                            this.entries[matches][1] = this.entries[matches][0];
                        } else {
                            this.entries[matches][0] = (short)i;
                            this.entries[matches][1] = 0;
                        }

                        // The amount is fixed at 1, [3] takes field 1 of the record and the other
                        // six columns are zeroed.
                        this.entries[matches][2] = 1;
                        this.entries[matches][3] = (short)itemType;
                        this.entries[matches][4] = 0;
                        this.entries[matches][5] = 0;
                        this.entries[matches][6] = 0;
                        this.entries[matches][7] = 0;
                        this.entries[matches][8] = 0;
                        this.entries[matches][9] = 0;
                        ++matches;
                    }
                }
            }
        } else if (source == 2) {
            // gearCount counts every owned gear for slotRows. Those gears count toward entries
            // only when filter is above 5, because only then are they appended below.
            for(i = 0; i < this.state.player.gears.length; ++i) {
                if (this.state.player.gears[i][2] > 0) {
                    ++gearCount;
                    if (filter > 5) {
                        ++matches;
                    }
                }
            }

            for(i = 0; i < this.state.player.equipVector.size(); ++i) {
                short[] row = (short[])this.state.player.equipVector.elementAt(i);
                int category;
                // An equipment row's category is its type minus 2, or 0 for types up to 2, so type
                // 5 gives 3 and type 1 gives 0. Filter 10 accepts every row, even one whose amount
                // is 0.
                if (row[3] > 2) {
                    category = row[3] - 2;
                } else {
                    category = 0;
                }

                if (category == filter && row[2] > 0) {
                    ++matches;
                } else if (filter == 10) {
                    ++matches;
                }
            }

            if (matches > 0) {
                this.entries = new short[matches][10];
                // Sized with entries, but filled only for the equipment rows taken from
                // equipVector.
                this.indexList = new short[matches];
                matches = 0;

                for(i = 0; i < this.state.player.equipVector.size(); ++i) {
                    short[] row = (short[])this.state.player.equipVector.elementAt(i);
                    if (row[3] > 2) {
                        value = row[3] - 2;
                    } else {
                        value = 0;
                    }

                    // The same test as the counting pass, which keeps the fill within the
                    // allocated rows.
                    if (value == filter && row[2] > 0 || filter == 10) {
                        this.indexList[matches] = (short)i;
                        this.entries[matches][0] = row[0];
                        this.entries[matches][1] = row[1];
                        this.entries[matches][2] = row[2];
                        this.entries[matches][3] = row[3];
                        this.entries[matches][4] = row[4];
                        this.entries[matches][5] = row[5];
                        this.entries[matches][6] = row[6];
                        this.entries[matches][7] = row[7];
                        this.entries[matches][8] = row[8];
                        this.entries[matches][9] = row[9];
                        ++matches;
                    }
                }

                // Owned gears follow the equipment rows when filter is above 5; the first pass
                // already made room for them.
                if (filter > 5) {
                    for(i = 0; i < this.state.player.gears.length; ++i) {
                        if (this.state.player.gears[i][2] > 0) {
                            this.entries[matches][0] = (short)i;
                            // Gears of type below 13 keep their own index in [1]. Others take
                            // field 1 of textSet1 record i - gearOffset, shifted back up by
                            // gearOffset.
                            if (this.state.player.gears[i][3] < 13) {
                                this.entries[matches][1] = (short)i;
                            } else {
                                this.entries[matches][1] = (short)(GameCanvas.decodeField(this.canvas.textSet1, i - this.state.player.gearOffset, 1, 0, null, false) + this.state.player.gearOffset);
                            }

                            this.entries[matches][2] = this.state.player.gears[i][2];
                            this.entries[matches][3] = this.state.player.gears[i][3];
                            this.entries[matches][4] = 0;
                            this.entries[matches][5] = 0;
                            this.entries[matches][6] = 0;
                            this.entries[matches][7] = 0;
                            this.entries[matches][8] = 0;
                            this.entries[matches][9] = 0;
                            ++matches;
                        }
                    }
                }
            }

            // slotRows lists every owned gear regardless of filter. It is reassigned only when
            // gearCount is above 0, so with no gears owned it keeps its earlier rows.
            if (gearCount > 0) {
                this.slotRows = new short[gearCount][10];
                matches = 0;

                for(i = 0; i < this.state.player.gears.length; ++i) {
                    if (this.state.player.gears[i][2] > 0) {
                        this.slotRows[matches][0] = (short)i;
                        if (this.state.player.gears[i][3] < 13) {
                            this.slotRows[matches][1] = (short)i;
                        } else {
                            this.slotRows[matches][1] = (short)(GameCanvas.decodeField(this.canvas.textSet1, i - this.state.player.gearOffset, 1, 0, null, false) + this.state.player.gearOffset);
                        }

                        this.slotRows[matches][2] = this.state.player.gears[i][2];
                        this.slotRows[matches][3] = this.state.player.gears[i][3];
                        this.slotRows[matches][4] = 0;
                        this.slotRows[matches][5] = 0;
                        this.slotRows[matches][6] = 0;
                        this.slotRows[matches][7] = 0;
                        this.slotRows[matches][8] = 0;
                        this.slotRows[matches][9] = 0;
                        ++matches;
                    }
                }
            }
        } else if (source == 3) {
            // A skill row counts when its [0] is non-zero. Its category is 0 for types up to 2,
            // type minus 2 for types 3 to 7, and 6 above 7, so type 5 gives 3 and type 9 gives 6.
            for(i = 0; i < this.state.player.skills.length; ++i) {
                if (this.state.player.skills[i][0] != 0) {
                    if (this.state.player.skills[i][3] > 2) {
                        if (this.state.player.skills[i][3] > 7) {
                            value = 6;
                        } else {
                            value = this.state.player.skills[i][3] - 2;
                        }
                    } else {
                        value = 0;
                    }

                    if (value == filter) {
                        ++matches;
                    }
                }
            }

            if (matches > 0) {
                this.entries = new short[matches][10];
                matches = 0;

                for(i = 0; i < this.state.player.skills.length; ++i) {
                    if (this.state.player.skills[i][0] != 0) {
                        if (this.state.player.skills[i][3] > 2) {
                            if (this.state.player.skills[i][3] > 7) {
                                value = 6;
                            } else {
                                value = this.state.player.skills[i][3] - 2;
                            }
                        } else {
                            value = 0;
                        }

                        if (value == filter) {
                            // [0] depends on the type. Below 8 it is skills[i][1] as stored; 8 to
                            // 12 subtracts itemOffset; 13 and up uses field 1 of textSet1 record
                            // skills[i][1] plus gearOffset. [1] keeps the skill's index i.
                            if (this.state.player.skills[i][3] < 8) {
                                this.entries[matches][0] = this.state.player.skills[i][1];
                            } else if (this.state.player.skills[i][3] < 13) {
                                this.entries[matches][0] = (short)(this.state.player.skills[i][1] - this.state.player.itemOffset);
                            } else {
                                this.entries[matches][0] = (short)(GameCanvas.decodeField(this.canvas.textSet1, this.state.player.skills[i][1], 1, 0, null, false) + this.state.player.gearOffset);
                            }

                            this.entries[matches][1] = (short)i;
                            this.entries[matches][2] = 1;
                            this.entries[matches][3] = this.state.player.skills[i][3];
                            this.entries[matches][4] = 0;
                            this.entries[matches][5] = 0;
                            this.entries[matches][6] = 0;
                            this.entries[matches][7] = 0;
                            this.entries[matches][8] = 0;
                            this.entries[matches][9] = 0;
                            ++matches;
                        }
                    }
                }
            }
        }

    }

    /**
     * Reads one table value, choosing table and record by type. Above 12 it reads field 3 of
     * textSet1 record entry[0] - gearOffset. For 8 to 12 it reads field 11 of textSet0 record
     * entry[0] + itemOffset, undoing the itemOffset subtraction loadEntries applies. For 7 and
     * below it reads field 11 of textSet0 record entry[0].
     */
    final int lookupValue(short[] entry, int index) {
        int value;
        if (entry[3] > 12) {
            value = GameCanvas.decodeField(this.state.canvas.textSet1, entry[0] - this.state.player.gearOffset, 3, 0, null, false);
        } else if (entry[3] > 7) {
            value = GameCanvas.decodeField(this.state.canvas.textSet0, entry[0] + this.state.player.itemOffset, 11, 0, null, false);
        } else {
            value = GameCanvas.decodeField(this.state.canvas.textSet0, entry[0], 11, 0, null, false);
        }

        return value;
    }

    /**
     * Adjusts stock for one item. Types up to 7 are single pieces: the first equipVector row whose
     * id and columns 4 to 9 all match is removed, and the inventory is told -1. The amount is not
     * compared, and nothing happens when no row matches. Other types are counted in
     * gears[itemId][2].
     */
    final void updateSlot(int itemId, int type, int amount, int upgrade, int socket1, int socket2, int socket3, int refine, int special) {
        if (type <= 7) {
            for(int i = 0; i < this.state.player.equipVector.size(); ++i) {
                short[] row = (short[])this.state.player.equipVector.elementAt(i);
                // The loop breaks after the first match, so an identical second piece stays in the
                // vector.
                if (row[0] == itemId && row[4] == upgrade && row[5] == socket1 && row[6] == socket2 && row[7] == socket3 && row[8] == refine && row[9] == special) {
                    this.state.inventory.update(itemId, type, -1, false);
                    this.state.player.equipVector.removeElementAt(i);
                    break;
                }
            }
        } else if (amount >= 0 || this.state.player.gears[itemId][2] > 0) {
            this.state.inventory.update(itemId, type, amount, false);
            this.state.player.gears[itemId][2] += amount;
            if (this.state.player.gears[itemId][2] <= 0) {
                this.state.player.gears[itemId][2] = 0;
            }
        }

    }

    /**
     * Adds an item's table bonuses to the player's stats, each scaled by multiplier. Calling again
     * with the negated multiplier takes the same amounts away, provided the tables and set slots
     * are unchanged in between. A negative itemId does nothing. Types 3 to 6 add defense,
     * attributes and, when a set is complete, the set's resistances. Every other type adds attack,
     * defense, attributes and the item's own resistances.
     */
    final void applyItemEffect(int itemId, int type, int multiplier) {
        if (itemId < 0) {
            return;
        }

        int setBonus = 0;
        if (type > 2 && type < 7) {
            // Full matching set in slots 16..19 enables the set resistances
            if (this.state.player.positions[16] != 0 && this.state.countOf(this.state.player.positions[16]) > 0 && this.state.countOf(this.state.player.positions[16]) == this.state.countOf(this.state.player.positions[17]) && this.state.countOf(this.state.player.positions[16]) == this.state.countOf(this.state.player.positions[18]) && this.state.countOf(this.state.player.positions[16]) == this.state.countOf(this.state.player.positions[19])) {
                setBonus = 25;
            }

            // Field 2 is a six-bit attribute mask with packed values, so the k-th set bit reads
            // field k + 3 rather than bit + 3. For mask 0b100101, bit 0 reads field 3, bit 2 reads
            // field 4 and bit 5 reads field 5.
            byte attrMask = (byte)GameCanvas.decodeField(this.state.canvas.textSet0, itemId, 2, 0, null, false);
            short defense = (short)GameCanvas.decodeField(this.state.canvas.textSet0, itemId, 7, 0, null, false);
            this.state.player.positions[12] += defense * multiplier;
            byte attrIndex = 0;
            if (attrMask > 0) {
                for(int bit = 0; bit < 6; ++bit) {
                    if ((attrMask >> bit & 1) == 1) {
                        short value = (short)GameCanvas.decodeField(this.state.canvas.textSet0, itemId, attrIndex + 3, 0, null, false);
                        // Bit 5 goes to positions[24] and five times into positions[6]. Bits 0 to
                        // 4 go to positions[bit + 5], with bit 0 also added once to hp[1] and bit
                        // 4 five times. For example, bit 4 with value 2 and multiplier 1 adds 2 to
                        // positions[9] and 10 to hp[1].
                        if (bit == 5) {
                            this.state.player.positions[24] += value * multiplier;
                            this.state.player.positions[6] += value * multiplier * 5;
                        } else {
                            this.state.player.positions[bit + 5] += value * multiplier;
                            if (bit == 0) {
                                this.state.player.hp[1] += value * multiplier;
                            }

                            if (bit == 4) {
                                this.state.player.hp[1] += value * multiplier * 5;
                            }
                        }

                        ++attrIndex;
                    }
                }
            }

            // Slots 1 to 4 map to positions 16 to 19, which store item id + 1 as equipItem writes
            // them, hence the - 1 when reading the table. The field 8 resistance mask is packed
            // like the attribute mask, with its values starting at field 9.
            for(int slotIndex = 1; slotIndex < 5; ++slotIndex) {
                byte resistMask;
                if (setBonus > 0 && (resistMask = (byte)GameCanvas.decodeField(this.state.canvas.textSet0, this.state.player.positions[slotIndex + 15] - 1, 8, 0, null, false)) > 0 && setBonus > 0) {
                    byte resistIndex = 0;

                    for(int bit = 0; bit < 8; ++bit) {
                        if ((resistMask >> bit & 1) == 1) {
                            short value = (short)GameCanvas.decodeField(this.state.canvas.textSet0, this.state.player.positions[slotIndex + 15] - 1, resistIndex + 9, 0, null, false);
                            this.state.player.resistances[bit] += value * multiplier;
                            ++resistIndex;
                        }
                    }
                }
            }

            return;
        }

        // For items outside the set types, field 6 goes to positions[21] and field 7 to
        // positions[12], followed by the same packed attribute loop.
        short attack = (short)GameCanvas.decodeField(this.state.canvas.textSet0, itemId, 6, 0, null, false);
        this.state.player.positions[21] += attack * multiplier;
        short defense = (short)GameCanvas.decodeField(this.state.canvas.textSet0, itemId, 7, 0, null, false);
        this.state.player.positions[12] += defense * multiplier;
        byte attrMask = (byte)GameCanvas.decodeField(this.state.canvas.textSet0, itemId, 2, 0, null, false);
        byte attrIndex = 0;
        if (attrMask > 0) {
            for(int bit = 0; bit < 6; ++bit) {
                if ((attrMask >> bit & 1) == 1) {
                    short value = (short)GameCanvas.decodeField(this.state.canvas.textSet0, itemId, attrIndex + 3, 0, null, false);
                    if (bit == 5) {
                        this.state.player.positions[24] += value * multiplier;
                        this.state.player.positions[6] += value * multiplier * 5;
                    } else {
                        this.state.player.positions[bit + 5] += value * multiplier;
                        if (bit == 0) {
                            this.state.player.hp[1] += value * multiplier;
                        }

                        if (bit == 4) {
                            this.state.player.hp[1] += value * multiplier * 5;
                        }
                    }

                    ++attrIndex;
                }
            }
        }

        byte resistMask;
        // The item's own field 8 resistance mask applies here with no set condition; its values
        // start at field 9.
        if ((resistMask = (byte)GameCanvas.decodeField(this.state.canvas.textSet0, itemId, 8, 0, null, false)) > 0) {
            byte resistIndex = 0;

            for(int bit = 0; bit < 8; ++bit) {
                if ((resistMask >> bit & 1) == 1) {
                    short value = (short)GameCanvas.decodeField(this.state.canvas.textSet0, itemId, resistIndex + 9, 0, null, false);
                    this.state.player.resistances[bit] += value * multiplier;
                    ++resistIndex;
                }
            }
        }

    }

    /**
     * Reads field 14 of the item's textSet0 record. The gem loops run once per counted socket, so
     * 0 skips them.
     */
    final byte readSocketCount(int itemId) {
        return (byte)GameCanvas.decodeField(this.canvas.textSet0, itemId, 14, 0, null, false);
    }

    /**
     * Reads three '|'-separated lines from fields 1 to 3 of textSet3 record recipeId; decodeField
     * receives a one-element array, and the string is read back from text[0]. A first number of 0
     * leaves the rest of that row at 0. If [0] is 1, [3] is field 1 of textSet0 record [1]; if 2,
     * field 2 of textSet1. For example, "1|12|3" yields 1, 12, 3 and field 1 of record 12.
     * Non-numeric text makes parseInt throw NumberFormatException.
     */
    final short[][] parseRecipes(int recipeId) {
        short[][] recipes = new short[3][4];

        for(int i = 0; i < recipes.length; ++i) {
            String[] text = new String[]{""};
            GameCanvas.decodeField(this.canvas.textSet3, recipeId, i + 1, 0, text, false);
            recipes[i][0] = (short)Integer.parseInt(GameCanvas.splitString(text[0], '|')[0]);
            if (recipes[i][0] != 0) {
                recipes[i][1] = (short)Integer.parseInt(GameCanvas.splitString(text[0], '|')[1]);
                recipes[i][2] = (short)Integer.parseInt(GameCanvas.splitString(text[0], '|')[2]);
                if (recipes[i][0] == 1) {
                    recipes[i][3] = (short)GameCanvas.decodeField(this.canvas.textSet0, recipes[i][1], 1, 0, null, false);
                } else if (recipes[i][0] == 2) {
                    recipes[i][3] = (short)GameCanvas.decodeField(this.canvas.textSet1, recipes[i][1], 2, 0, null, false);
                }
            }
        }

        return recipes;
    }

    /**
     * Zeroes all ten flags that the constructor allocated.
     */
    final void clearFlags() {
        for(int i = 0; i < this.flags.length; ++i) {
            this.flags[i] = 0;
        }

    }

    /**
     * Action 0 copies entry into equipment[slotIndex] and applies its refine, special and gem
     * bonuses. Action 1 subtracts those bonuses for an equipped row and, unless keepInInventory is
     * set, returns a one-piece copy to equipVector. Equipment and positions store ids one higher
     * so that 0 marks an empty slot, which is why action 1 subtracts 1. Other actions do nothing.
     */
    final void equipItem(short[] entry, int action, int slotIndex, boolean keepInInventory) {
        switch(action) {
            case 0: {
                // The row is copied before the gem loop, because that loop reads the gems from
                // equipment[slotIndex] rather than from entry.
                this.state.player.equipment[slotIndex][0] = (short)(entry[0] + 1);
                this.state.player.equipment[slotIndex][1] = entry[1];
                this.state.player.equipment[slotIndex][2] = entry[2];
                this.state.player.equipment[slotIndex][3] = entry[3];
                this.state.player.equipment[slotIndex][4] = entry[4];
                this.state.player.equipment[slotIndex][5] = entry[5];
                this.state.player.equipment[slotIndex][6] = entry[6];
                this.state.player.equipment[slotIndex][7] = entry[7];
                this.state.player.equipment[slotIndex][8] = entry[8];
                this.state.player.equipment[slotIndex][9] = entry[9];
                this.state.player.positions[slotIndex + 15] = (short)(entry[0] + 1);
                // Refine: types up to 2 add field 15 × refineBonus(refine) × 3 to positions[21].
                // Other types add field 15 × refine to positions[12], so field 15 of 4 with refine
                // 3 adds 12.
                if (entry[8] > 0) {
                    if (entry[3] <= 2) {
                        this.state.player.positions[21] += GameCanvas.decodeField(this.canvas.textSet0, entry[0], 15, 0, null, false) * GameState.refineBonus(entry[8]) * 3;
                    } else {
                        this.state.player.positions[12] += GameCanvas.decodeField(this.canvas.textSet0, entry[0], 15, 0, null, false) * entry[8];
                    }
                }

                // Special: adds a tenth of field 6 to positions[21], rounded down by integer
                // division (57 gives 5), and 5 to each resistance whose bit is set in field 8.
                if (entry[9] > 0) {
                    this.state.player.positions[21] += GameCanvas.decodeField(this.canvas.textSet0, entry[0], 6, 0, null, false) / 10;
                    short resistMask;
                    if ((resistMask = (short)GameCanvas.decodeField(this.canvas.textSet0, entry[0], 8, 0, null, false)) > 0) {
                        for(int bit = 0; bit < 8; ++bit) {
                            if ((resistMask >> bit & 1) == 1) {
                                this.state.player.resistances[bit] += 5;
                            }
                        }
                    }
                }

                byte socketCount;
                // Socket s holds a gem number in column s + 5, with 0 meaning empty, and its stats
                // live in textSet0 record gem + gemBase - 1. All six fields 3 to 8 are read and
                // zeros are skipped. They map to positions 7, 8 and 9 (the last also adding five
                // times to hp[1]), resistances[0], positions[24] with five times into
                // positions[6], and resistances[4].
                if ((socketCount = this.readSocketCount(entry[0])) > 0) {
                    for(int socket = 0; socket < socketCount; ++socket) {
                        short gem;
                        if ((gem = this.state.player.equipment[slotIndex][socket + 5]) > 0) {
                            for(int attr = 0; attr < 6; ++attr) {
                                short value;
                                if ((value = (short)GameCanvas.decodeField(this.state.canvas.textSet0, gem + this.state.player.gemBase - 1, attr + 3, 0, null, false)) != 0) {
                                    if (attr < 3) {
                                        this.state.player.positions[attr + 7] += value;
                                        if (attr == 2) {
                                            this.state.player.hp[1] += value * 5;
                                        }
                                    } else if (attr == 3) {
                                        this.state.player.resistances[0] += value;
                                    } else if (attr == 5) {
                                        this.state.player.resistances[4] += value;
                                    } else {
                                        this.state.player.positions[24] += value;
                                        this.state.player.positions[6] += value * 5;
                                    }
                                }
                            }
                        }
                    }
                }

                // After the bonuses, updateSlot removes the matching piece (or lowers a count by
                // entry[2]). The list is then rebuilt for the entry's category, so type 4 reloads
                // category 2 and entries matches the changed stock.
                this.updateSlot(entry[0], entry[3], -entry[2], entry[4], entry[5], entry[6], entry[7], entry[8], entry[9]);
                this.loadEntries(2, entry[3] > 2 ? entry[3] - 2 : 0);
                return;
            }
            case 1: {
                short[] copy = new short[10];
                copy[0] = (short)(entry[0] - 1);
                copy[1] = entry[1];
                copy[2] = 1;
                copy[3] = entry[3];
                copy[4] = entry[4];
                copy[5] = entry[5];
                copy[6] = entry[6];
                copy[7] = entry[7];
                copy[8] = entry[8];
                copy[9] = entry[9];
                // An empty slot is stored as 0, which gives -1 here, so the method returns before
                // changing anything.
                if (copy[0] < 0) {
                    return;
                }

                // With keepInInventory false, the piece goes back into equipVector with amount 1,
                // and the inventory is updated with true as its last argument.
                if (!keepInInventory) {
                    this.state.player.equipVector.addElement(copy);
                    this.state.inventory.update(copy[0], copy[3], copy[2], true);
                }

                // These steps subtract exactly what action 0 added, using table record entry[0] -
                // 1. The gems are read from equipment[slotIndex], so that row must still hold them
                // when this runs. This action does not itself clear equipment[slotIndex] or
                // positions[slotIndex + 15].
                if (entry[8] > 0) {
                    if (entry[3] <= 2) {
                        this.state.player.positions[21] -= GameCanvas.decodeField(this.canvas.textSet0, entry[0] - 1, 15, 0, null, false) * GameState.refineBonus(entry[8]) * 3;
                    } else {
                        this.state.player.positions[12] -= GameCanvas.decodeField(this.canvas.textSet0, entry[0] - 1, 15, 0, null, false) * entry[8];
                    }
                }

                if (entry[9] > 0) {
                    this.state.player.positions[21] -= GameCanvas.decodeField(this.canvas.textSet0, entry[0] - 1, 6, 0, null, false) / 10;
                    short resistMask;
                    if ((resistMask = (short)GameCanvas.decodeField(this.canvas.textSet0, entry[0] - 1, 8, 0, null, false)) > 0) {
                        for(int bit = 0; bit < 8; ++bit) {
                            if ((resistMask >> bit & 1) == 1) {
                                this.state.player.resistances[bit] -= 5;
                            }
                        }
                    }
                }

                byte socketCount;
                if ((socketCount = this.readSocketCount(entry[0] - 1)) > 0) {
                    for(int socket = 0; socket < socketCount; ++socket) {
                        short gem;
                        if ((gem = this.state.player.equipment[slotIndex][socket + 5]) > 0) {
                            for(int attr = 0; attr < 6; ++attr) {
                                short value;
                                if ((value = (short)GameCanvas.decodeField(this.state.canvas.textSet0, gem + this.state.player.gemBase - 1, attr + 3, 0, null, false)) != 0) {
                                    if (attr < 3) {
                                        this.state.player.positions[attr + 7] -= value;
                                        if (attr == 2) {
                                            this.state.player.hp[1] -= value * 5;
                                        }
                                    } else if (attr == 3) {
                                        this.state.player.resistances[0] -= value;
                                    } else if (attr == 5) {
                                        this.state.player.resistances[4] -= value;
                                    } else {
                                        this.state.player.positions[24] -= value;
                                        this.state.player.positions[6] -= value * 5;
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Adds an item once the inventory accepts it. Types above 7 stack in gears[entry[0]] and are
     * capped at 99. Types up to 7 add a single row with amount 1 to equipVector, whatever amount
     * is. Returns true only when the item went in without reaching the cap; a refusal shows
     * message 39 and returns false.
     */
    final boolean addItem(short[] entry, int amount) {
        if (entry[3] > 7) {
            if (this.state.inventory.update(entry[0], entry[3], 1, false)) {
                this.state.player.gears[entry[0]][0] = entry[0];
                this.state.player.gears[entry[0]][1] = entry[1];
                this.state.player.gears[entry[0]][2] += entry[2] * amount;
                this.state.player.gears[entry[0]][3] = entry[3];
                // The stack is cut to 99 and message 40 is shown. The method returns false even
                // though the capped amount stays stored: 95 held plus entry[2] 1 times amount 10
                // gives 105, stored as 99.
                if (this.state.player.gears[entry[0]][2] > 99) {
                    this.state.player.gears[entry[0]][2] = 99;
                    MessageBox.get(this.state).show(this.state.messages[40], null, 2);
                    return false;
                }

                return true;
            }

            MessageBox.get(this.state).show(this.state.messages[39], null, 2);
            // A refused stackable item also resets phase and slot to 0; the refused-equipment
            // branch below leaves them alone.
            this.phase = 0;
            this.slot = 0;
        } else if (this.state.inventory.update(entry[0], 1, 1, false)) {
            short[] copy = new short[10];
            copy[0] = entry[0];
            copy[1] = entry[1];
            copy[2] = 1;
            copy[3] = entry[3];
            copy[4] = entry[4];
            copy[5] = entry[5];
            copy[6] = entry[6];
            copy[7] = entry[7];
            copy[8] = entry[8];
            copy[9] = entry[9];
            this.state.player.equipVector.addElement(copy);
            return true;
        } else {
            MessageBox.get(this.state).show(this.state.messages[39], null, 2);
        }

        return false;
    }

    // Computes the stat differences between the given entry and what is currently equipped in its slot
    final void recalculateStats(short[] entry) {
        // All ten outputs are zeroed first. Locals named old collect the equipped item's
        // contributions and locals named new collect the candidate's; only their differences are
        // stored at the end.
        this.extraD = 0;
        this.extraC = 0;
        this.extraB = 0;
        this.extraA = 0;
        this.critDelta = 0;
        this.dodgeDelta = 0;
        this.defenseDelta = 0;
        this.attackDelta = 0;
        this.maxMpDelta = 0;
        this.maxHpDelta = 0;
        short oldMaxHp = 0;
        short oldMaxMp = 0;
        short oldAttack = 0;
        short oldDefense = 0;
        short oldVitality = 0;
        short oldAgility = 0;
        short oldPower = 0;
        short oldSpirit = 0;
        short oldCrit = 0;
        short oldDodge = 0;
        short oldExtraA = 0;
        short oldExtraB = 0;
        short oldExtraC = 0;
        short oldExtraD = 0;
        short newMaxHp = 0;
        short newMaxMp = 0;
        short newAttack = 0;
        short newVitality = 0;
        short newAgility = 0;
        short newPower = 0;
        short newSpirit = 0;
        short newCrit = 0;
        short newDodge = 0;
        short newExtraA = 0;
        short newExtraB = 0;
        short newExtraC = 0;
        short newExtraD = 0;
        int setBonus = 0;
        short newDefense;
        // Types 3 to 6 sit in positions 16 to 19 (13 + type), so type 4 compares against
        // positions[17]. This branch reads no attack, so newAttack and oldAttack stay 0.
        if (entry[3] > 2 && entry[3] < 7) {
            // The entry would complete a matching set together with the other three set slots
            switch(entry[3]) {
                case 3:
                    if (this.state.countOf((short)(entry[0] + 1)) > 0 && this.state.countOf((short)(entry[0] + 1)) == this.state.countOf(this.state.player.positions[17]) && this.state.countOf((short)(entry[0] + 1)) == this.state.countOf(this.state.player.positions[18]) && this.state.countOf((short)(entry[0] + 1)) == this.state.countOf(this.state.player.positions[19])) {
                        setBonus = 25;
                    }
                    break;
                case 4:
                    if (this.state.countOf((short)(entry[0] + 1)) > 0 && this.state.countOf((short)(entry[0] + 1)) == this.state.countOf(this.state.player.positions[16]) && this.state.countOf((short)(entry[0] + 1)) == this.state.countOf(this.state.player.positions[18]) && this.state.countOf((short)(entry[0] + 1)) == this.state.countOf(this.state.player.positions[19])) {
                        setBonus = 25;
                    }
                    break;
                case 5:
                    if (this.state.countOf((short)(entry[0] + 1)) > 0 && this.state.countOf((short)(entry[0] + 1)) == this.state.countOf(this.state.player.positions[16]) && this.state.countOf((short)(entry[0] + 1)) == this.state.countOf(this.state.player.positions[17]) && this.state.countOf((short)(entry[0] + 1)) == this.state.countOf(this.state.player.positions[19])) {
                        setBonus = 25;
                    }
                    break;
                case 6:
                    if (this.state.countOf((short)(entry[0] + 1)) > 0 && this.state.countOf((short)(entry[0] + 1)) == this.state.countOf(this.state.player.positions[16]) && this.state.countOf((short)(entry[0] + 1)) == this.state.countOf(this.state.player.positions[17]) && this.state.countOf((short)(entry[0] + 1)) == this.state.countOf(this.state.player.positions[18])) {
                        setBonus = 25;
                    }
                    break;
                default:
                    break;
            }

            // Attribute bits 0 to 5 feed max HP, max MP, vitality, agility, power (plus five max
            // HP per point) and spirit (plus five max MP per point). Values are packed as in
            // applyItemEffect.
            short attrMask = (short)GameCanvas.decodeField(this.state.canvas.textSet0, entry[0], 2, 0, null, false);
            newDefense = (short)GameCanvas.decodeField(this.state.canvas.textSet0, entry[0], 7, 0, null, false);
            byte attrIndex = 0;
            if (attrMask > 0) {
                for(int bit = 0; bit < 6; ++bit) {
                    if ((attrMask >> bit & 1) == 1) {
                        short value = (short)GameCanvas.decodeField(this.state.canvas.textSet0, entry[0], attrIndex + 3, 0, null, false);
                        switch(bit) {
                            case 0:
                                newMaxHp += value;
                                break;
                            case 1:
                                newMaxMp += value;
                                break;
                            case 2:
                                newVitality += value;
                                break;
                            case 3:
                                newAgility += value;
                                break;
                            case 4:
                                newPower += value;
                                newMaxHp += value * 5;
                                break;
                            case 5:
                                newSpirit += value;
                                newMaxMp += value * 5;
                                break;
                            default:
                                break;
                        }

                        ++attrIndex;
                    }
                }
            }

            // With the candidate in place, each set slot's resistances come from the candidate for
            // its own slot (type - 2) and from the equipped item otherwise. Resistance bits 0 to 5
            // feed dodge, crit, extraB, extraC, extraA and extraD; bits 6 and 7 add nothing.
            for(int slotIndex = 1; slotIndex < 5; ++slotIndex) {
                if (setBonus > 0) {
                    short resistMask;
                    if (entry[3] - 2 == slotIndex) {
                        resistMask = (short)GameCanvas.decodeField(this.state.canvas.textSet0, entry[0], 8, 0, null, false);
                    } else {
                        resistMask = (short)GameCanvas.decodeField(this.state.canvas.textSet0, this.state.player.positions[slotIndex + 15] - 1, 8, 0, null, false);
                    }

                    if (resistMask > 0 && setBonus > 0) {
                        byte resistIndex = 0;

                        for(int bit = 0; bit < 8; ++bit) {
                            if ((resistMask >> bit & 1) == 1) {
                                short value;
                                if (entry[3] - 2 == slotIndex) {
                                    value = (short)GameCanvas.decodeField(this.state.canvas.textSet0, entry[0], resistIndex + 9, 0, null, false);
                                } else {
                                    value = (short)GameCanvas.decodeField(this.state.canvas.textSet0, this.state.player.positions[slotIndex + 15] - 1, resistIndex + 9, 0, null, false);
                                }

                                if (bit == 0) {
                                    newDodge += value;
                                }

                                if (bit == 1) {
                                    newCrit += value;
                                }

                                if (bit == 2) {
                                    newExtraB += value;
                                }

                                if (bit == 3) {
                                    newExtraC += value;
                                }

                                if (bit == 4) {
                                    newExtraA += value;
                                }

                                if (bit == 5) {
                                    newExtraD += value;
                                }

                                ++resistIndex;
                            }
                        }
                    }
                }
            }

            // The set formed by what is equipped now, judged by the same rule as applyItemEffect.
            // The old side counts set resistances only when this set holds.
            int equippedSetBonus = 0;
            if (this.state.player.positions[16] != 0 && this.state.countOf(this.state.player.positions[16]) > 0 && this.state.countOf(this.state.player.positions[16]) == this.state.countOf(this.state.player.positions[17]) && this.state.countOf(this.state.player.positions[16]) == this.state.countOf(this.state.player.positions[18]) && this.state.countOf(this.state.player.positions[16]) == this.state.countOf(this.state.player.positions[19])) {
                equippedSetBonus = 25;
            }

            short oldMask = 0;
            // An empty slot stores 0, which gives -1 here, so the old attributes and defense stay
            // 0.
            if (this.state.player.positions[13 + entry[3]] - 1 >= 0) {
                oldMask = (short)GameCanvas.decodeField(this.state.canvas.textSet0, this.state.player.positions[13 + entry[3]] - 1, 2, 0, null, false);
                oldDefense = (short)GameCanvas.decodeField(this.state.canvas.textSet0, this.state.player.positions[13 + entry[3]] - 1, 7, 0, null, false);
            }
            byte oldIndex = 0;
            if (oldMask > 0) {
                for(int bit = 0; bit < 6; ++bit) {
                    if ((oldMask >> bit & 1) == 1) {
                        short value = (short)GameCanvas.decodeField(this.state.canvas.textSet0, this.state.player.positions[13 + entry[3]] - 1, oldIndex + 3, 0, null, false);
                        switch(bit) {
                            case 0:
                                oldMaxHp += value;
                                break;
                            case 1:
                                oldMaxMp += value;
                                break;
                            case 2:
                                oldVitality += value;
                                break;
                            case 3:
                                oldAgility += value;
                                break;
                            case 4:
                                oldPower += value;
                                oldMaxHp += value * 5;
                                break;
                            case 5:
                                oldSpirit += value;
                                oldMaxMp += value * 5;
                                break;
                            default:
                                break;
                        }

                        ++oldIndex;
                    }
                }
            }

            for(int slotIndex = 1; slotIndex < 5; ++slotIndex) {
                short resistMask;
                if (equippedSetBonus > 0 && (resistMask = (short)GameCanvas.decodeField(this.state.canvas.textSet0, this.state.player.positions[slotIndex + 15] - 1, 8, 0, null, false)) > 0 && equippedSetBonus > 0) {
                    byte resistIndex = 0;

                    for(int bit = 0; bit < 8; ++bit) {
                        if ((resistMask >> bit & 1) == 1) {
                            short value = (short)GameCanvas.decodeField(this.state.canvas.textSet0, this.state.player.positions[slotIndex + 15] - 1, resistIndex + 9, 0, null, false);
                            if (bit == 0) {
                                oldDodge += value;
                            }

                            if (bit == 1) {
                                oldCrit += value;
                            }

                            if (bit == 2) {
                                oldExtraB += value;
                            }

                            if (bit == 3) {
                                oldExtraC += value;
                            }

                            if (bit == 4) {
                                oldExtraA += value;
                            }

                            if (bit == 5) {
                                oldExtraD += value;
                            }

                            ++resistIndex;
                        }
                    }
                }
            }
        } else {
            // Types outside 3 to 6 compare attack, defense, attributes and the item's own
            // resistances, none of which depend on a set.
            newAttack = (short)GameCanvas.decodeField(this.state.canvas.textSet0, entry[0], 6, 0, null, false);
            newDefense = (short)GameCanvas.decodeField(this.state.canvas.textSet0, entry[0], 7, 0, null, false);
            short attrMask = (short)GameCanvas.decodeField(this.state.canvas.textSet0, entry[0], 2, 0, null, false);
            byte attrIndex = 0;
            if (attrMask > 0) {
                for(int bit = 0; bit < 6; ++bit) {
                    if ((attrMask >> bit & 1) == 1) {
                        short value = (short)GameCanvas.decodeField(this.state.canvas.textSet0, entry[0], attrIndex + 3, 0, null, false);
                        switch(bit) {
                            case 0:
                                newMaxHp += value;
                                break;
                            case 1:
                                newMaxMp += value;
                                break;
                            case 2:
                                newVitality += value;
                                break;
                            case 3:
                                newAgility += value;
                                break;
                            case 4:
                                newPower += value;
                                newMaxHp += value * 5;
                                break;
                            case 5:
                                newSpirit += value;
                                newMaxMp += value * 5;
                                break;
                            default:
                                break;
                        }

                        ++attrIndex;
                    }
                }
            }

            short resistMask;
            if ((resistMask = (short)GameCanvas.decodeField(this.state.canvas.textSet0, entry[0], 8, 0, null, false)) > 0) {
                byte resistIndex = 0;

                for(int bit = 0; bit < 8; ++bit) {
                    if ((resistMask >> bit & 1) == 1) {
                        short value = (short)GameCanvas.decodeField(this.state.canvas.textSet0, entry[0], resistIndex + 9, 0, null, false);
                        if (bit == 0) {
                            newDodge += value;
                        }

                        if (bit == 1) {
                            newCrit += value;
                        }

                        if (bit == 2) {
                            newExtraB += value;
                        }

                        if (bit == 3) {
                            newExtraC += value;
                        }

                        if (bit == 4) {
                            newExtraA += value;
                        }

                        if (bit == 5) {
                            newExtraD += value;
                        }

                        ++resistIndex;
                    }
                }
            }

            // Upgrade level bonus: the remainder of level / 5 picks the stat
            int upgradeBonus = 0;
            // Upgrade levels 1 to 4 give 5 to one stat and 6 to 9 give 10, while a multiple of 5
            // gives level / 5 × 5 to extraD. For example, level 7 has remainder 2, so extraC gains
            // 10; level 10 gives extraD 10. Type 7 and level 0 get nothing.
            if (entry[4] % 5 == 1 && entry[4] > 0 && entry[3] != 7) {
                upgradeBonus = (entry[4] / 5 + 1) * 5;
            }

            newExtraA += upgradeBonus;
            upgradeBonus = 0;
            if (entry[4] % 5 == 2 && entry[4] > 0 && entry[3] != 7) {
                upgradeBonus = (entry[4] / 5 + 1) * 5;
            }

            newExtraC += upgradeBonus;
            upgradeBonus = 0;
            if (entry[4] % 5 == 3 && entry[4] > 0 && entry[3] != 7) {
                upgradeBonus = (entry[4] / 5 + 1) * 5;
            }

            newDodge += upgradeBonus;
            upgradeBonus = 0;
            if (entry[4] % 5 == 4 && entry[4] > 0 && entry[3] != 7) {
                upgradeBonus = (entry[4] / 5 + 1) * 5;
            }

            newCrit += upgradeBonus;
            upgradeBonus = 0;
            if (entry[4] % 5 == 0 && entry[4] > 0 && entry[3] != 7) {
                upgradeBonus = entry[4] / 5 * 5;
            }

            newExtraD += upgradeBonus;
            // The compared slot is positions[13 + type], with types 0 to 2 all sharing
            // positions[15]; type 7 compares against positions[20]. An empty slot leaves every old
            // value from it at 0.
            if (this.state.player.positions[13 + (entry[3] > 1 ? entry[3] : 2)] - 1 >= 0) {
                oldAttack = (short)GameCanvas.decodeField(this.state.canvas.textSet0, this.state.player.positions[13 + (entry[3] > 1 ? entry[3] : 2)] - 1, 6, 0, null, false);
                oldDefense = (short)GameCanvas.decodeField(this.state.canvas.textSet0, this.state.player.positions[13 + (entry[3] > 1 ? entry[3] : 2)] - 1, 7, 0, null, false);
                short oldMask = (short)GameCanvas.decodeField(this.state.canvas.textSet0, this.state.player.positions[13 + (entry[3] > 1 ? entry[3] : 2)] - 1, 2, 0, null, false);
                byte oldIndex = 0;
                if (oldMask > 0) {
                    for(int bit = 0; bit < 6; ++bit) {
                        if ((oldMask >> bit & 1) == 1) {
                            short value = (short)GameCanvas.decodeField(this.state.canvas.textSet0, this.state.player.positions[13 + (entry[3] > 1 ? entry[3] : 2)] - 1, oldIndex + 3, 0, null, false);
                            switch(bit) {
                                case 0:
                                    oldMaxHp += value;
                                    break;
                                case 1:
                                    oldMaxMp += value;
                                    break;
                                case 2:
                                    oldVitality += value;
                                    break;
                                case 3:
                                    oldAgility += value;
                                    break;
                                case 4:
                                    oldPower += value;
                                    oldMaxHp += value * 5;
                                    break;
                                case 5:
                                    oldSpirit += value;
                                    oldMaxMp += value * 5;
                                    break;
                                default:
                                    break;
                            }

                            ++oldIndex;
                        }
                    }
                }

                short oldResistMask;
                if ((oldResistMask = (short)GameCanvas.decodeField(this.state.canvas.textSet0, this.state.player.positions[13 + (entry[3] > 1 ? entry[3] : 2)] - 1, 8, 0, null, false)) > 0) {
                    byte resistIndex = 0;

                    for(int bit = 0; bit < 8; ++bit) {
                        if ((oldResistMask >> bit & 1) == 1) {
                            short value = (short)GameCanvas.decodeField(this.state.canvas.textSet0, this.state.player.positions[13 + (entry[3] > 1 ? entry[3] : 2)] - 1, resistIndex + 9, 0, null, false);
                            if (bit == 0) {
                                oldDodge += value;
                            }

                            if (bit == 1) {
                                oldCrit += value;
                            }

                            if (bit == 2) {
                                oldExtraB += value;
                            }

                            if (bit == 3) {
                                oldExtraC += value;
                            }

                            if (bit == 4) {
                                oldExtraA += value;
                            }

                            if (bit == 5) {
                                oldExtraD += value;
                            }

                            ++resistIndex;
                        }
                    }
                }
            }

            upgradeBonus = 0;
            // The old upgrade bonus uses the same remainder rule but reads the level from
            // equipment[0][4], the first equipment row, whatever the candidate's type.
            if (this.state.player.equipment[0][4] % 5 == 1 && this.state.player.equipment[0][4] > 0 && entry[3] != 7) {
                upgradeBonus = (this.state.player.equipment[0][4] / 5 + 1) * 5;
            }

            oldExtraA += upgradeBonus;
            upgradeBonus = 0;
            if (this.state.player.equipment[0][4] % 5 == 2 && this.state.player.equipment[0][4] > 0 && entry[3] != 7) {
                upgradeBonus = (this.state.player.equipment[0][4] / 5 + 1) * 5;
            }

            oldExtraC += upgradeBonus;
            upgradeBonus = 0;
            if (this.state.player.equipment[0][4] % 5 == 3 && this.state.player.equipment[0][4] > 0 && entry[3] != 7) {
                upgradeBonus = (this.state.player.equipment[0][4] / 5 + 1) * 5;
            }

            oldDodge += upgradeBonus;
            upgradeBonus = 0;
            if (this.state.player.equipment[0][4] % 5 == 4 && this.state.player.equipment[0][4] > 0 && entry[3] != 7) {
                upgradeBonus = (this.state.player.equipment[0][4] / 5 + 1) * 5;
            }

            oldCrit += upgradeBonus;
            upgradeBonus = 0;
            if (this.state.player.equipment[0][4] % 5 == 0 && this.state.player.equipment[0][4] > 0 && entry[3] != 7) {
                upgradeBonus = this.state.player.equipment[0][4] / 5 * 5;
            }

            oldExtraD += upgradeBonus;
        }

        // Gems socketed in the currently equipped item
        byte oldSocketCount;
        // The gem row is equipment[type - 2], with types 0 to 2 using row 0. Gem fields 3 to 8
        // feed vitality, agility, power (plus five max HP), dodge, spirit (plus five max MP) and
        // extraA. All six fields are read and zeros are skipped.
        if (this.state.player.positions[13 + (entry[3] > 1 ? entry[3] : 2)] - 1 >= 0 && (oldSocketCount = this.readSocketCount(this.state.player.positions[13 + (entry[3] > 1 ? entry[3] : 2)] - 1)) > 0) {
            for(int socket = 0; socket < oldSocketCount; ++socket) {
                short gem;
                if ((gem = this.state.player.equipment[(entry[3] > 1 ? entry[3] : 2) - 2][socket + 5]) > 0) {
                    for(int attr = 0; attr < 6; ++attr) {
                        short value;
                        if ((value = (short)GameCanvas.decodeField(this.state.canvas.textSet0, gem + this.state.player.gemBase - 1, attr + 3, 0, null, false)) != 0) {
                            switch(attr) {
                                case 0:
                                    oldVitality += value;
                                    break;
                                case 1:
                                    oldAgility += value;
                                    break;
                                case 2:
                                    oldPower += value;
                                    oldMaxHp += value * 5;
                                    break;
                                case 3:
                                    oldDodge += value;
                                    break;
                                case 4:
                                    oldSpirit += value;
                                    oldMaxMp += value * 5;
                                    break;
                                case 5:
                                    oldExtraA += value;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }

        // Gems socketed in the candidate entry
        byte newSocketCount;
        // The same gem mapping applies to the candidate, whose gems sit in entry[5] onward.
        if ((newSocketCount = this.readSocketCount(entry[0])) > 0) {
            for(int socket = 0; socket < newSocketCount; ++socket) {
                short gem;
                if ((gem = entry[socket + 5]) > 0) {
                    for(int attr = 0; attr < 6; ++attr) {
                        short value;
                        if ((value = (short)GameCanvas.decodeField(this.state.canvas.textSet0, gem + this.state.player.gemBase - 1, attr + 3, 0, null, false)) != 0) {
                            switch(attr) {
                                case 0:
                                    newVitality += value;
                                    break;
                                case 1:
                                    newAgility += value;
                                    break;
                                case 2:
                                    newPower += value;
                                    newMaxHp += value * 5;
                                    break;
                                case 3:
                                    newDodge += value;
                                    break;
                                case 4:
                                    newSpirit += value;
                                    newMaxMp += value * 5;
                                    break;
                                case 5:
                                    newExtraA += value;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }

        // Candidate refine matches equipItem: types below 3 add field 15 × refineBonus(refine) × 3
        // to attack, and other types add field 15 × refine to defense.
        if (entry[8] > 0) {
            if (entry[3] < 3) {
                newAttack += GameCanvas.decodeField(this.canvas.textSet0, entry[0], 15, 0, null, false) * GameState.refineBonus(entry[8]) * 3;
            } else {
                newDefense += GameCanvas.decodeField(this.canvas.textSet0, entry[0], 15, 0, null, false) * entry[8];
            }
        }

        // The equipped item's refine level comes from its equipment row. For types below 3, the
        // table record comes from positions[15] and the level from equipment[0][8].
        if (this.state.player.equipment[entry[3] > 1 ? entry[3] - 2 : 0][8] > 0) {
            if (entry[3] < 3) {
                oldAttack += GameCanvas.decodeField(this.canvas.textSet0, this.state.player.positions[15] - 1, 15, 0, null, false) * GameState.refineBonus(this.state.player.equipment[0][8]) * 3;
            } else {
                oldDefense += GameCanvas.decodeField(this.canvas.textSet0, this.state.player.positions[13 + entry[3]] - 1, 15, 0, null, false) * this.state.player.equipment[entry[3] - 2][8];
            }
        }

        // Special counts only for types below 3: a tenth of field 6 goes to attack, rounded down,
        // and 5 goes to each stat whose resistance bit is set.
        if (entry[9] > 0 && entry[3] < 3) {
            newAttack += GameCanvas.decodeField(this.canvas.textSet0, entry[0], 6, 0, null, false) / 10;
            short resistMask;
            if ((resistMask = (short)GameCanvas.decodeField(this.canvas.textSet0, entry[0], 8, 0, null, false)) > 0) {
                for(int bit = 0; bit < 8; ++bit) {
                    if ((resistMask >> bit & 1) == 1) {
                        if (bit == 0) {
                            newDodge += 5;
                        }

                        if (bit == 1) {
                            newCrit += 5;
                        }

                        if (bit == 2) {
                            newExtraB += 5;
                        }

                        if (bit == 3) {
                            newExtraC += 5;
                        }

                        if (bit == 4) {
                            newExtraA += 5;
                        }

                        if (bit == 5) {
                            newExtraD += 5;
                        }
                    }
                }
            }
        }

        // The same special bonus for the equipped item, whose table record comes from
        // positions[15].
        if (this.state.player.equipment[entry[3] > 1 ? entry[3] - 2 : 0][9] > 0 && entry[3] < 3) {
            oldAttack += GameCanvas.decodeField(this.canvas.textSet0, this.state.player.positions[15] - 1, 6, 0, null, false) / 10;
            short resistMask;
            if ((resistMask = (short)GameCanvas.decodeField(this.state.canvas.textSet0, this.state.player.positions[15] - 1, 8, 0, null, false)) > 0) {
                for(int bit = 0; bit < 8; ++bit) {
                    if ((resistMask >> bit & 1) == 1) {
                        if (bit == 0) {
                            oldDodge += 5;
                        }

                        if (bit == 1) {
                            oldCrit += 5;
                        }

                        if (bit == 2) {
                            oldExtraB += 5;
                        }

                        if (bit == 3) {
                            oldExtraC += 5;
                        }

                        if (bit == 4) {
                            oldExtraA += 5;
                        }

                        if (bit == 5) {
                            oldExtraD += 5;
                        }
                    }
                }
            }
        }

        // Vitality counts twice toward attack, because the shifted terms cancel to (newVitality -
        // oldVitality) × 2. Agility and power add one for one to defense, where the added and
        // subtracted positions cancel.
        this.maxHpDelta = newMaxHp - oldMaxHp;
        this.maxMpDelta = newMaxMp - oldMaxMp;
        this.attackDelta = newAttack - oldAttack + (this.state.player.positions[7] + newVitality - oldVitality << 1) - (this.state.player.positions[7] << 1);
        this.defenseDelta = newDefense - oldDefense + (this.state.player.positions[8] + newAgility - oldAgility) - this.state.player.positions[8] + (this.state.player.positions[9] + newPower - oldPower) - this.state.player.positions[9];
        // Dodge and crit grow in whole steps, so the current base values matter. Agility gives one
        // point per 28. Spirit, plus skillLevels[26][1] × 10 when charmLevel is above 0, gives one
        // dodge per 14. For example, agility 27 raised by 2 gives 29 / 28 - 27 / 28 = 1, while 20
        // raised by 2 gives 0.
        this.dodgeDelta = newDodge - oldDodge + (this.state.player.positions[8] + newAgility - oldAgility) / 28 - this.state.player.positions[8] / 28 + (this.state.player.positions[24] + (this.state.player.charmLevel > 0 ? this.state.player.skillLevels[26][1] * 10 : 0) + newSpirit - oldSpirit) / 14 - (this.state.player.positions[24] + (this.state.player.charmLevel > 0 ? this.state.player.skillLevels[26][1] * 10 : 0)) / 14;
        this.critDelta = newCrit - oldCrit + (this.state.player.positions[8] + newAgility - oldAgility) / 28 - this.state.player.positions[8] / 28;
        this.extraA = newExtraA - oldExtraA;
        this.extraB = newExtraB - oldExtraB;
        this.extraC = newExtraC - oldExtraC;
        this.extraD = newExtraD - oldExtraD;
    }
}
