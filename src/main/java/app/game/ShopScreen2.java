/*
 * Draws and drives a crafting screen: a seven-cell category row, a paged grid of craftable entries
 * with their material rows, a stat panel that previews changes, and an option popup and a
 * scrolling detail view. tick turns key codes into moves between the tab bar (focusIndex 0), the
 * category row (lastIndex 0) and the entry grid (lastIndex 1), and between phase 0 (browsing), 1
 * (popup) and 2 (details). paint reads the same PieceBoard statics and fields to draw what tick
 * left selected. mergeItem checks recipe rows against the player's counts, consumes materials,
 * rolls an enchant chance and adds or equips the result, or offers a Billing purchase on a
 * shortfall.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

import unnamed.Billing;

public final class ShopScreen2 extends PieceBoard {
	/**
	 * Wrapped lines of the detail view, rebuilt on every phase-2 paint; it starts as a one-element
	 * array so tick can read its length for the scroll limit before any detail view has been
	 * drawn.
	 */
	private String[] descriptionLines;
	/**
	 * Index of the first visible detail line; tick keeps it within the wrapped text, and choosing
	 * the details option resets it to 0.
	 */
	private int scrollOffset;

	private short selectionLatch;
	
	/**
	 * Sets a 10-column, 2-row grid with 15-pixel cell spacing (gridSize indexes 0, 1 and 2) and
	 * sizes level to one full page, 10 * 2 = 20 cells, so the grid draws empty frames before any
	 * entries are loaded.
	 */
	public ShopScreen2(GameState state) {
		super(state);
		descriptionLines = new String[]{""};
		selectionLatch = 0;
		canvas = state.canvas;
		gridSize[2] = 15;
		gridSize[1] = 2;
		gridSize[0] = 10;
		level = (short) (this.gridSize[0] * this.gridSize[1]);
	}

	/**
	 * Draws one frame in a fixed order: selector, two background panels, stat rows, category row,
	 * entry grid, then the title or recipe area, then the popup or detail layer on top, and the
	 * side arrows last. Every layout point comes from getSpritePosition on rowSet5 with a point
	 * index: 2 to 5 for the panels, 8 to 14 for the category cells, 16 to 19 for the text and grid
	 * bounds, and 20 to 30 for the stat rows.
	 */
	final void paint(Graphics g) {
		this.paintSelector(g, PieceBoard.selectedIndex, 0);
		// cursorX and cursorY start at -1, meaning no cursor; the category loop and then the grid
		// loop overwrite them, and the -1 checks gate each blinking cursor.
		int cursorX = -1, cursorY = -1, enchantBonus;
		int centerX = GameCanvas.screenWidth / 2, centerY = GameCanvas.screenHeight / 2;

		// Points 2 and 3 give the top-left corner and the bottom of the first panel; its width
		// mirrors posX about the screen centre, so width = screenWidth - 2 * posX.
		short[] pos = this.canvas.getSpritePosition(null, this.canvas.rowSet5, centerX, centerY, PieceBoard.selectedIndex, 2);
		short posX = pos[0];
		int posY = pos[1];
		int j;
		short[] endPos = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, 3);
		this.canvas.drawPanel(g, posX, posY, GameCanvas.screenWidth - (posX << 1), endPos[1] - posY, 16771517, 16, 16, 1, 5, 3);
		short[] panel = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, 4);
		posX = panel[0];
		posY = panel[1];
		endPos = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, 5);
		this.canvas.drawPanel(g, posX, posY, GameCanvas.screenWidth - (posX << 1), endPos[1] - posY, 16771517, 16, 16, 1, 5, 3);
		// Twelve stat-row backgrounds at points 20 to 31, drawn before the icons and values that
		// sit on them.
		for (j = 0; j < 12; j++) {
			pos = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, j + 20);
			this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, pos[0], pos[1], 16, 12, null);
		}
		// recalculateStats receives the selected entry before any stat row is drawn, and only for
		// entry types below 8, so the delta fields read below hold whatever it leaves for this
		// frame; tick zeroes those deltas on navigation keys.
		if (PieceBoard.lastIndex == 1 && this.entries != null && this.page < this.entries.length) {
			if (this.entries[this.page][3] < 8) {
				recalculateStats(this.entries[this.page]);
			}
		}

		pos = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, 22);
		posX = pos[0];
		posY = pos[1];

		this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, posX, posY, 16, 2, null);
		// HP is clamped to its maximum here, so painting writes back to player state; MP
		// (positions[4] against positions[6]) is clamped the same way below.
		if (this.state.player.hp[0] > this.state.player.hp[1]) {
			this.state.player.hp[0] = this.state.player.hp[1];
		}
		// Each stat row follows one pattern: a positive delta draws the previewed total with an
		// "@" suffix in sprite colour 17, a negative one uses colour 18, and zero draws the plain
		// current value in colour 14. For example, hp[1] of 120 with maxHpDelta -15 draws "105@"
		// in colour 18.
		if (this.maxHpDelta > 0) {
			this.state.canvas.drawTextSprites(g, posX + 25, posY + 2,
					this.state.player.hp[1] + this.maxHpDelta + "@", false, null, 17, 5);
		} else if (this.maxHpDelta < 0) {
			this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, 
					this.state.player.hp[1] + this.maxHpDelta + "@", false, null, 18, 5);
		} else {
			this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, this.state.player.hp[1] + "", false, null, 14, 5);
		}

		pos = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, 23);
		posX = pos[0];
		posY = pos[1];

		this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, posX, posY, 16, 3, null);
		if (this.state.player.positions[4] > this.state.player.positions[6]) {
			this.state.player.positions[4] = this.state.player.positions[6];
		}
		if (this.maxMpDelta > 0) {
			this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, 
					this.state.player.positions[6] + this.maxMpDelta + "@", false, null, 17, 5);
		} else if (this.maxMpDelta < 0) {
			this.state.canvas.drawTextSprites(g, posX + 25, posY + 2,
					this.state.player.positions[6] + this.maxMpDelta + "@", false, null, 18, 5);
		} else {
			this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, this.state.player.positions[6] + "", false, null, 14, 5);
		}
		pos = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, 20);
		posX = pos[0];
		posY = pos[1];

		// Attack is shown as positions[21] plus twice positions[7]; 30 and 12 give 54, or "59@"
		// with an attackDelta of 5.
		this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, posX, posY, 16, 8, null);
		if (this.attackDelta > 0) {
			this.state.canvas.drawTextSprites(g, posX + 25, posY + 2,
					this.state.player.positions[21] + (this.state.player.positions[7] << 1) + this.attackDelta + "@", false,
					null, 17, 5);
		} else if (this.attackDelta < 0) {
			this.state.canvas.drawTextSprites(g, posX + 25, posY + 2,
					this.state.player.positions[21] + (this.state.player.positions[7] << 1) + this.attackDelta + "@", false,
					null, 18, 5);
		} else {
			this.state.canvas.drawTextSprites(g, posX + 25, posY + 2,
					this.state.player.positions[21] + (this.state.player.positions[7] << 1) + "", false, null, 14, 5);
		}
		pos = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, 21);
		posX = pos[0];
		posY = pos[1];

		this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, posX, posY, 16, 9, null);
		// Defense sums positions[12], [8] and [9] (plus the delta) and scales the total by 5
		// percent per level of skill 16, using integer division: a sum of 40 at skill level 2
		// shows 40 * 110 / 100 = 44.
		if (this.defenseDelta > 0) {
			this.state.canvas.drawTextSprites(g, posX + 25, posY + 2,
					(this.state.player.positions[12] + this.state.player.positions[8] + this.state.player.positions[9]
							+ this.defenseDelta) * (100 + this.state.player.skillLevels[16][1] * 5) / 100 + "@",
					false, null, 17, 5);
		} else if (this.defenseDelta < 0) {
			this.state.canvas.drawTextSprites(g, posX + 25, posY + 2,
					(this.state.player.positions[12] + this.state.player.positions[8] + this.state.player.positions[9]
							+ this.defenseDelta) * (100 + this.state.player.skillLevels[16][1] * 5) / 100 + "@",
					false, null, 18, 5);
		} else {
			this.state.canvas.drawTextSprites(g, posX + 25, posY + 2,
					(this.state.player.positions[12] + this.state.player.positions[8]
							+ this.state.player.positions[9]) * (100 + this.state.player.skillLevels[16][1] * 5)
							/ 100 + "",
					false, null, 14, 5);
		}
		pos = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, 26);
		posX = pos[0];
		posY = pos[1];

		this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, posX, posY, 16, 11, null);
		// The weapon slot's equipment[0][4] value chooses one bonus row by its remainder mod 5 and
		// sets the bonus size. Remainder 4 feeds this row with (value / 5 + 1) * 5, so a value of
		// 9 gives (1 + 1) * 5 = 10. A value of 0 gives no bonus in any row.
		enchantBonus = 0;
		if (this.state.player.equipment[0][4] % 5 == 4 && this.state.player.equipment[0][4] > 0) {
			enchantBonus = this.state.player.equipment[0][4] / 5 + 1;
			enchantBonus *= 5;
		}
		if (this.critDelta > 0) {
			// Percent rows with a nonzero delta draw twice at the same spot. First comes a
			// placeholder of "$" glyphs and "%", whose length follows the digit count (100 or
			// more, 10 to 99, below 10). Then the value with "$@" is drawn in the delta colour.
			// For 42, 42 / 100 is 0 and 42 / 10 is 4, so the placeholder is "$$%". The sum is cast
			// to short before the digit tests.
			short percent = (short) (this.state.player.resistances[1] + this.state.player.positions[8] / 28 + this.critDelta
					+ enchantBonus + this.state.player.skillLevels[7][1]);
			if (percent / 100 > 0) {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$$$%", false, null, 14, 5);
			} else if (percent / 10 > 0) {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$$%", false, null, 14, 5);
			} else {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$%", false, null, 14, 5);
			}
			this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, percent + "$@", false, null, 17, 5);
		} else if (this.critDelta < 0) {
			short percent = (short) (this.state.player.resistances[1] + this.state.player.positions[8] / 28 + this.critDelta
					+ enchantBonus + this.state.player.skillLevels[7][1]);
			if (percent / 100 > 0) {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$$$%", false, null, 14, 5);
			} else if (percent / 10 > 0) {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$$%", false, null, 14, 5);
			} else {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$%", false, null, 14, 5);
			}
			this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, percent + "$@", false, null, 18, 5);
		} else {
			// The zero-delta crit value is resistances[1] + positions[8] / 28 + the enchant bonus
			// + skill 7's level; for example, 3 + 140 / 28 + 0 + 2 = 10%.
			this.state.canvas.drawTextSprites(g, posX + 25, posY + 2,
					this.state.player.resistances[1] + enchantBonus
							+ this.state.player.positions[8] / 28 + this.state.player.skillLevels[7][1]
							+ "%",
					false, null, 14, 5);
		}
		pos = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, 25);
		posX = pos[0];
		posY = pos[1];

		this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, posX, posY, 16, 16, null);
		// This row has no delta: it shows 85 plus skill 24's level, so level 3 shows 88%.
		this.state.canvas.drawTextSprites(g, posX + 25, posY + 2,
				(85 + this.state.player.skillLevels[24][1]) + "%", false, null, 14, 5);
		pos = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, 24);
		posX = pos[0];
		posY = pos[1];

		this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, posX, posY, 16, 10, null);
		enchantBonus = 0;
		// Remainder 3 routes the weapon enchant bonus into the dodge row.
		if (this.state.player.equipment[0][4] % 5 == 3 && this.state.player.equipment[0][4] > 0) {
			enchantBonus = this.state.player.equipment[0][4] / 5 + 1;
			enchantBonus *= 5;
		}
		if (this.dodgeDelta > 0) {
			// Dodge adds spellBonus, positions[8] / 28, resistances[0], skill 6's level, the
			// enchant bonus, and (positions[24] plus ten per skill 26 level while charmLevel is
			// above 0) / 14. With positions[24] at 20 and charm active at skill 26 level 1, that
			// last term is (20 + 10) / 14 = 2.
			short percent = (short) (this.state.player.spellBonus + this.state.player.positions[8] / 28
					+ (this.state.player.positions[24]
					+ (this.state.player.charmLevel > 0 ? this.state.player.skillLevels[26][1] * 10 : 0)) / 14
					+ this.state.player.resistances[0] + enchantBonus + this.dodgeDelta
					+ this.state.player.skillLevels[6][1]);
			if (percent / 100 > 0) {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$$$%", false, null, 14, 5);
			} else if (percent / 10 > 0) {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$$%", false, null, 14, 5);
			} else {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$%", false, null, 14, 5);
			}
			this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, percent + "$@", false, null, 17, 5);
		} else if (this.dodgeDelta < 0) {
			short percent = (short) (this.state.player.spellBonus + this.state.player.positions[8] / 28
					+ (this.state.player.positions[24]
					+ (this.state.player.charmLevel > 0 ? this.state.player.skillLevels[26][1] * 10 : 0)) / 14
					+ this.state.player.resistances[0] + enchantBonus + this.dodgeDelta
					+ this.state.player.skillLevels[6][1]);
			if (percent / 100 > 0) {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$$$%", false, null, 14, 5);
			} else if (percent / 10 > 0) {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$$%", false, null, 14, 5);
			} else {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$%", false, null, 14, 5);
			}
			this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, percent + "$@", false, null, 18, 5);
		} else {
			this.state.canvas.drawTextSprites(g, posX + 25, posY + 2,
					this.state.player.spellBonus + this.state.player.positions[8] / 28
							+ (this.state.player.positions[24]
							+ (this.state.player.charmLevel > 0 ? this.state.player.skillLevels[26][1] * 10 : 0)) / 14
							+ this.state.player.resistances[0] + enchantBonus + this.state.player.skillLevels[6][1]
							+ "%",
					false, null, 14, 5);
		}
		pos = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, 28);
		posX = pos[0];
		posY = pos[1];

		this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, posX, posY, 16, 15, null);
		enchantBonus = 0;
		// Remainder 1 feeds the resistances[4] row, which also adds three per level of skill 24.
		if (this.state.player.equipment[0][4] % 5 == 1 && this.state.player.equipment[0][4] > 0) {
			enchantBonus = this.state.player.equipment[0][4] / 5 + 1;
			enchantBonus *= 5;
		}
		if (this.extraA > 0) {
			short percent = (short) (this.state.player.resistances[4] + this.extraA + enchantBonus
					+ this.state.player.skillLevels[24][1] * 3);
			if (percent / 100 > 0) {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$$$%", false, null, 14, 5);
			} else if (percent / 10 > 0) {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$$%", false, null, 14, 5);
			} else {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$%", false, null, 14, 5);
			}
			this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, percent + "$@", false, null, 17, 5);
		} else if (this.extraA < 0) {
			short percent = (short) (this.state.player.resistances[4] + this.extraA + enchantBonus
					+ this.state.player.skillLevels[24][1] * 3);
			if (percent / 100 > 0) {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$$$%", false, null, 14, 5);
			} else if (percent / 10 > 0) {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$$%", false, null, 14, 5);
			} else {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$%", false, null, 14, 5);
			}
			this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, percent + "$@", false, null, 18, 5);
		} else {
			this.state.canvas.drawTextSprites(g, posX + 25, posY + 2,
					enchantBonus + this.state.player.skillLevels[24][1] * 3
							+ this.state.player.resistances[4] + "%",
					false, null, 14, 5);
		}
		pos = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, 29);
		posX = pos[0];
		posY = pos[1];

		this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, posX, posY, 16, 17, null);
		// This row takes no weapon enchant bonus: it shows resistances[2] plus skill 17's level.
		if (this.extraB > 0) {
			short percent = (short) (this.state.player.resistances[2] + this.extraB
					+ this.state.player.skillLevels[17][1]);
			if (percent / 100 > 0) {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$$$%", false, null, 14, 5);
			} else if (percent / 10 > 0) {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$$%", false, null, 14, 5);
			} else {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$%", false, null, 14, 5);
			}
			this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, percent + "$@", false, null, 17, 5);
		} else if (this.extraB < 0) {
			short percent = (short) (this.state.player.resistances[2] + this.extraB
					+ this.state.player.skillLevels[17][1]);
			if (percent / 100 > 0) {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$$$%", false, null, 14, 5);
			} else if (percent / 10 > 0) {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$$%", false, null, 14, 5);
			} else {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$%", false, null, 14, 5);
			}
			this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, percent + "$@", false, null, 18, 5);
		} else {
			this.state.canvas.drawTextSprites(g, posX + 25, posY + 2,
					this.state.player.resistances[2]
							+ this.state.player.skillLevels[17][1] + "%",
					false, null, 14, 5);
		}
		pos = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, 30);
		posX = pos[0];
		posY = pos[1];

		this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, posX, posY, 16, 18, null);
		enchantBonus = 0;
		// Remainder 2 feeds the resistances[3] row, together with skill 25's level.
		if (this.state.player.equipment[0][4] % 5 == 2 && this.state.player.equipment[0][4] > 0) {
			enchantBonus = this.state.player.equipment[0][4] / 5 + 1;
			enchantBonus *= 5;
		}
		if (this.extraC > 0) {
			short percent = (short) (this.state.player.resistances[3] + this.extraC + enchantBonus
					+ this.state.player.skillLevels[25][1]);
			if (percent / 100 > 0) {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$$$%", false, null, 14, 5);
			} else if (percent / 10 > 0) {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$$%", false, null, 14, 5);
			} else {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$%", false, null, 14, 5);
			}
			this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, percent + "$@", false, null, 17, 5);
		} else if (this.extraC < 0) {
			short percent = (short) (this.state.player.resistances[3] + this.extraC + enchantBonus
					+ this.state.player.skillLevels[25][1]);
			if (percent / 100 > 0) {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$$$%", false, null, 14, 5);
			} else if (percent / 10 > 0) {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$$%", false, null, 14, 5);
			} else {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$%", false, null, 14, 5);
			}
			this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, percent + "$@", false, null, 18, 5);
		} else {
			this.state.canvas.drawTextSprites(g, posX + 25, posY + 2,
					this.state.player.resistances[3] + enchantBonus
							+ this.state.player.skillLevels[25][1] + "%",
					false, null, 14, 5);
		}
		pos = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, 27);
		posX = pos[0];
		posY = pos[1];

		this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, posX, posY, 16, 24, null);
		enchantBonus = 0;
		// For remainder 0 the extra decrement makes the bonus (value / 5) * 5, which equals the
		// value itself: 10 gives (2 + 1 - 1) * 5 = 10. The charm-dependent term adds five per
		// level of skill 26.
		if (this.state.player.equipment[0][4] % 5 == 0 && this.state.player.equipment[0][4] > 0) {
			enchantBonus = this.state.player.equipment[0][4] / 5 + 1;
			enchantBonus--;
			enchantBonus *= 5;
		}
		if (this.extraD > 0) {
			short percent = (short) (this.state.player.resistances[5] + this.extraD + enchantBonus
					+ (this.state.player.charmLevel > 0 ? this.state.player.skillLevels[26][1] * 5 : 0));
			if (percent / 100 > 0) {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$$$%", false, null, 14, 5);
			} else if (percent / 10 > 0) {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$$%", false, null, 14, 5);
			} else {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$%", false, null, 14, 5);
			}
			this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, percent + "$@", false, null, 17, 5);
		} else if (this.extraD < 0) {
			short percent = (short) (this.state.player.resistances[5] + this.extraD + enchantBonus
					+ (this.state.player.charmLevel > 0 ? this.state.player.skillLevels[26][1] * 5 : 0));
			if (percent / 100 > 0) {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$$$%", false, null, 14, 5);
			} else if (percent / 10 > 0) {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$$%", false, null, 14, 5);
			} else {
				this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, "$%", false, null, 14, 5);
			}
			this.state.canvas.drawTextSprites(g, posX + 25, posY + 2, percent + "$@", false, null, 18, 5);
		} else {
			this.state.canvas.drawTextSprites(g, posX + 25, posY + 2,
					this.state.player.resistances[5] + enchantBonus
							+ (this.state.player.charmLevel > 0 ? this.state.player.skillLevels[26][1] * 5 : 0)
							+ "%",
					false, null, 14, 5);
		}
		// Seven category cells sit at points 8 to 14. Cell 0 uses icon frame 0 and cells 1 to 6
		// use frames 2 to 7, skipping frame 1. Extra marks sit to the left of the first cell and
		// to the right of the last, and the cell that matches mode records the cursor spot.
		for (j = 0; j < 7; j++) {
			pos = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, j + 8);
			this.canvas.drawSequenceFromVector(g, this.canvas.cursorSprites, pos[0], pos[1], 4, 4, null);

			if (j == 0) {
				this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, pos[0] - 25, pos[1] - 7, 5, 3, null);

			}

			if (j == 6) {
				this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, pos[0] + 11, pos[1] - 7, 5, 4, null);
			}

			if (j == this.mode) {
				cursorX = pos[0];
				cursorY = pos[1];
			}
			if (j == 0) {
				this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, pos[0] - 7, pos[1] - 7, 9, j, null);
			} else {
				this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, pos[0] - 7, pos[1] - 7, 9, j + 1, null);
			}
		}
		// The category cursor shows only while the category row is active with grid focus on;
		// frameTicks / 4 % 2 switches between frames 11 and 12 every four ticks.
		if (cursorX != -1 && cursorY != -1 && PieceBoard.lastIndex == 0
				&& PieceBoard.focusIndex == 1) {
			int frame = this.state.frameTicks[0] / 4 % 2;
			this.canvas.drawSequenceFromVector(g, this.canvas.cursorSprites, cursorX, cursorY, frame + 11, -1, null);
		}

		// Points 18 and 19 bound the grid area.
		pos = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight
				/ 2, PieceBoard.selectedIndex, 18);
		int startX = pos[0];
		int startY = pos[1];

		pos = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight
				/ 2, PieceBoard.selectedIndex, 19);
		int endX = pos[0];
		int endY = pos[1];

		int spacing = this.gridSize[2];
		int cols = this.gridSize[0];
		int rows = this.gridSize[1];
		// The cell block is centred in that area. Its span is spacing * (cols - 1) + 16 pixels,
		// which is 151 pixels for 15-pixel spacing and 10 columns, and the grid then shifts 2
		// pixels to the left.
		int gridX = startX + (endX - startX - spacing * (cols - 1) - 16) / 2 - 2;
		int gridY = startY + (endY - startY - spacing * (rows - 1) - 16) / 2;
		int totalEntries = this.level;
		// Rows needed, rounded up: 23 entries over 10 columns gives 2 + (3 + 9) / 10 = 3 rows.
		// visibleRows caps that at gridSize[1].
		int totalRows = totalEntries / cols + (totalEntries % cols + (cols - 1)) / cols;
		int visibleRows = totalRows;
		if (totalRows > rows) {
			visibleRows = rows;
		}
		// first entry of the grid page that holds the selected entry
		int startIndex = this.page / (visibleRows * cols) * (visibleRows * cols);
		int currentIndex = 0;
		int cellY = gridY;
		// A page holds visibleRows * cols cells, so with 2 visible rows and page 25 the grid
		// starts at cell 25 / 20 * 20 = 20. A cell index reaching level stops the row and then the
		// outer loop. Frames are drawn for every cell below level, but an icon and count appear
		// only where entries has data, so padding cells stay empty.
		for (int row = 0; row < visibleRows; row++) {
			int cellX;
			for (int col = 0; col < cols; col++) {
				currentIndex = row * cols + col + startIndex;
				cellX = gridX + col * spacing;
				if (currentIndex >= this.level)
					break;
				this.canvas.drawSequenceFromVector(g, this.canvas.cursorSprites, cellX + 8, cellY + 8, 4, 4, null);
				if (this.entries != null && currentIndex < this.entries.length) {
					// The icon frame is the entry type minus 1. Counts above 9 start 5 pixels
					// further left so that both digits fit inside the cell.
					this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, cellX + 1, cellY + 1, 9, this.entries[currentIndex][3] - 1, null);
					if (this.entries[currentIndex][2] > 9)
						this.state.canvas.drawTextSprites(g, cellX + 6, cellY + 7, this.entries[currentIndex][2] + "",
								false, null, 6, 5);
					else
						this.state.canvas.drawTextSprites(g, cellX + 11, cellY + 7, this.entries[currentIndex][2] + "",
								false, null, 6, 5);
				}
				// page holds the absolute index of the selected entry, so the grid cursor lands on
				// the cell with that index.
				if (currentIndex == this.page) {
					cursorX = cellX + 8;
					cursorY = cellY + 8;
				}
			}
			if (currentIndex >= this.level) {
				break;
			}
			cellY += spacing;
		}
		if (cursorX != -1 && cursorY != -1 && PieceBoard.lastIndex == 1
				&& PieceBoard.focusIndex == 1) {
			int frame = this.state.frameTicks[0] / 4 % 2;
			this.canvas.drawSequenceFromVector(g, this.canvas.cursorSprites, cursorX, cursorY, frame + 11, -1, null);
		}
		
		// A scroll bar appears only when level exceeds one 20-cell page. The thumb offset is 0 on
		// the first page and 11 on page maxPage - 1. Between them it is 11 / (maxPage - 1) * page
		// index with integer division, so maxPage 3 and page index 1 give 11 / 2 * 1 = 5.
		if (totalEntries > this.gridSize[0] * this.gridSize[1]) {
			int maxPage = totalEntries / (this.gridSize[0] * this.gridSize[1]);
			int scrollY = (startIndex / (visibleRows * cols) == 0) ? 0
				: ((startIndex / (visibleRows * cols) == maxPage - 1) ? 11
					: (11 / (maxPage - 1) * (startIndex / (visibleRows * cols))));
			this.canvas.drawSequenceFromVector(g, this.canvas.cursorSprites, endX - 6, endY - 33, 4, 2, null);
			this.canvas.drawSequenceFromVector(g, this.canvas.cursorSprites, endX - 6, endY - 4, 4, 3, null);
			this.canvas.drawSequenceFromVector(g, this.canvas.rowSet5, endX - 5, endY - 28, 11, 0, null);
			this.canvas.drawSequenceFromVector(g, this.canvas.rowSet5, endX - 4, endY - 28 + scrollY, 11, 1, null);
		}

		pos = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, 16);
		startX = pos[0];
		startY = pos[1];
		endPos = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, 17);

		// The title follows the active row: the selected grid entry's name, or the category label
		// for mode.
		String text;
		if (PieceBoard.lastIndex == 1)
			text = getItemTitle(this.page, false);
		else {
			text = getItemTitle(this.mode, false);
		}
		// Category labels stay black. A grid entry with type below 13 takes a colour tier from
		// field 15 of textSet0, using the raw id for types below 8 and id plus itemOffset for the
		// others. Tiers 0 and 1 are black, tiers 2 to 6 map to the colours below, and any other
		// tier keeps the current graphics colour.
		int textColor = 0;
		if (PieceBoard.lastIndex == 0) {
			textColor = 0;
		} else if (PieceBoard.lastIndex == 1 && this.entries != null && this.page < this.entries.length
				&& this.entries[this.page][3] < 13) {
			textColor = GameCanvas.decodeField(this.canvas.textSet0, this.entries[this.page][3] < 8 ? this.entries[this.page][0]
					: this.entries[this.page][0] + this.state.player.itemOffset, 15, 0, null, false);
		}
		switch (textColor) {
		case 0:
		case 1:
			g.setColor(0);
			break;
		case 2:
			g.setColor(444697);
			break;
		case 3:
			g.setColor(5679871);
			break;
		case 4:
			g.setColor(12648664);
			break;
		case 5:
			g.setColor(16339479);
			break;
		case 6:
			g.setColor(16711680);
			break;
		default:
			break;
		}

		// Text is drawn only with grid focus on: either the category label, centred, or for a
		// selected grid entry its name followed by up to three recipe rows.
		if (PieceBoard.focusIndex == 1) {
			if (PieceBoard.lastIndex == 0) {
				g.drawString(text, GameCanvas.screenWidth / 2, startY + 1, 17);
			}
			if (PieceBoard.lastIndex == 1 && this.entries != null && this.page < this.entries.length) {

				// Each recipe row from parseRecipes is read as kind (0 means unused), id, required
				// count and type. Row 0 is always drawn; rows 1 and 2 are drawn only when their
				// kind is nonzero.
				short[][] recipes = parseRecipes(this.entries[this.page][1]);
				int nextY = startY + 1;
				// clip bounds the icon and digit sprites, while g.setClip bounds the strings. Both
				// are centred on the screen with width endPos[0] - startX, and the sprite clip is
				// 5 pixels narrower on each side.
				short[] clip = { (short) (GameCanvas.screenWidth / 2 - (endPos[0] - startX) / 2 + 5), (short) startY,
						(short) (GameCanvas.screenWidth / 2 + (endPos[0] - startX) / 2 - 5), (short) endPos[1] };
				this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, endPos[0] - 45, nextY + 2, 16, 22, null);
				this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, endPos[0] - 45, nextY + 2, 16, 25, null);
				g.setClip(GameCanvas.screenWidth / 2 - (endPos[0] - startX) / 2, startY, endPos[0] - startX,
						endPos[1] - startY);
				g.drawString(text, startX + 5, nextY, 20);
				nextY += this.canvas.lineHeight - 3;
				short iconFrame = recipes[0][3];
				this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, startX + 11, nextY + 1, 9, iconFrame - 1, clip);
				// Each requirement shows owned/required. The owned count is looked up in one of
				// three ways by type: below 8 with the raw id, 8 to 12 with id minus itemOffset,
				// and 13 and up with id plus gearOffset. mergeItem uses the same lookups, so the
				// display agrees with the craft test.
				String countText = new StringBuffer(String.valueOf((recipes[0][3] < 8)
						? this.state.getCount(recipes[0][1], true, true)
						: (recipes[0][3] < 13)
						? this.state.getCount(recipes[0][1] - this.state.player.itemOffset, false, false)
						: this.state.getCount(recipes[0][1] + this.state.player.gearOffset, false, false))).append("/")
						.append(recipes[0][2]).toString();
				this.state.canvas.drawTextSprites(g, startX + 11 + 15, nextY + 4, countText, false, clip, 14,
						5);
				String text1 = getItemName(recipes[0][3], recipes[0][1]);

				GameCanvas.drawTwoToneText(text1, startX + 11 + 40, nextY - 2, g, 5912108, 13669736, 20);

				if (recipes[1][0] != 0) {
					nextY += this.canvas.lineHeight - 3;
					short iconFrame1 = recipes[1][3];
					this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, startX + 11, nextY + 1, 9, iconFrame1 - 1, clip);
					String countText1 = new StringBuffer(String.valueOf((recipes[1][3] < 8)
							? this.state.getCount(recipes[1][1], true, true)
							: (recipes[1][3] < 13)
							? this.state.getCount(recipes[1][1] - this.state.player.itemOffset, false, false)
							: this.state.getCount(recipes[1][1] + this.state.player.gearOffset, false, false)))
							.append("/").append(recipes[1][2]).toString();
					this.state.canvas.drawTextSprites(g, startX + 11 + 15, nextY + 4, countText1, false, clip,
							14, 5);
					String text2 = getItemName(recipes[1][3], recipes[1][1]);

					GameCanvas.drawTwoToneText(text2, startX + 11 + 40, nextY - 2, g, 5912108, 13669736, 20);
				}
				if (recipes[2][0] != 0) {
					nextY += this.canvas.lineHeight - 3;
					short iconFrame2 = recipes[2][3];
					this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, startX + 11, nextY + 1, 9, iconFrame2 - 1, clip);
					String countText2 = new StringBuffer(String.valueOf((recipes[2][3] < 8)
							? this.state.getCount(recipes[2][1], true, true)
							: (recipes[2][3] < 13)
							? this.state.getCount(recipes[2][1] - this.state.player.itemOffset, false, false)
							: this.state.getCount(recipes[2][1] + this.state.player.gearOffset, false, false)))
							.append("/").append(recipes[2][2]).toString();
					this.state.canvas.drawTextSprites(g, startX + 11 + 15, nextY + 4, countText2, false, clip,
							14, 5);
					String text3 = getItemName(recipes[2][3], recipes[2][1]);

					GameCanvas.drawTwoToneText(text3, startX + 11 + 40, nextY - 2, g, 5912108, 13669736, 20);
				}
			}
		}
		// The clip set for the recipe area is reset here so that the popup and detail panels draw
		// in full.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// In the phase 1 popup, menuHeight gives 24 pixels per option plus one extra line, so two
		// options give 72; the panel is centred vertically on the screen.
		if (this.phase == 1) {
			short menuHeight = (short) (24 * (this.buffer.length + 1));
			this.canvas.drawPanel(g, GameCanvas.screenWidth / 2 - 36 - 5, GameCanvas.screenHeight / 2 - menuHeight
					/ 2, 82, menuHeight
					, 15196085, 12, 12, 1, 5, 1);

			int arrowY = GameCanvas.screenHeight / 2 + menuHeight / 2;
			paintArrows(g, GameCanvas.screenWidth / 2 - 36, arrowY, 3);

			// While the popup is open, the canvas cursor fields are set on each frame to the
			// popup's first line.
			this.canvas.cursorX = GameCanvas.screenWidth / 2 - 36;
			this.canvas.cursorY = GameCanvas.screenHeight / 2 - menuHeight / 2 + 5;
			this.canvas.cursorW = 72;
			this.canvas.cursorH = 20;
			// Labels come from menuLabels, indexed by the flag numbers stored in buffer. An
			// animated arrow marks the row at index rows and moves 1 to 3 pixels as frameTicks / 2
			// % 3 + 1 cycles.
			for (int index = 0; index < this.buffer.length; ++index) {
				GameCanvas.drawTwoToneText(this.menuLabels[this.buffer[index]], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - menuHeight / 2 + 5
						+ index * 24, g, 5912108, 13669736, 17);

				if (index == this.rows) {
					int arrowOffset = this.state.frameTicks[0] / 2 % 3 + 1;
					this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, GameCanvas.screenWidth / 2 + 6 + arrowOffset, GameCanvas.screenHeight / 2 - menuHeight / 2 + 5
							+ index * 24 + arrowOffset + 10, 5, 2, null);
				}
			}
		}
		// The phase 2 detail view is a 162 by 144 panel centred on the screen, holding the wrapped
		// title, the description and the extra lines.
		if (this.phase == 2) {
			this.canvas.drawPanel(g, GameCanvas.screenWidth / 2 - 76 - 5, GameCanvas.screenHeight / 2 - 72, 162, 144,
					15196085, 12, 12, 1, 5, 1);
			String itemDesc = "";
			// An enchant line is added for the weapon category (mode 0) or for grid entries of
			// type 1 or 2. Its value comes from equipment[0][4] or from the entry's field 4. A
			// value of 0 uses the fixed text; any other value is looked up at enchantBase + value
			// - 1.
			if ((PieceBoard.lastIndex == 0 && this.mode == 0)
					|| (PieceBoard.lastIndex == 1 && (this.entries[this.page][3] == 1 || this.entries[this.page][3] == 2))) {
				String[] records = {""};
				int enchantId = PieceBoard.lastIndex == 0 ? this.state.player.equipment[0][4] : this.entries[this.page][4];
				if (enchantId > 0) {
					GameCanvas.decodeField(this.canvas.textSet0, enchantId + this.state.player.enchantBase - 1, 13, 0, records, false);
				} else {
					records[0] = "Không có";
				}
				itemDesc = new StringBuffer(String.valueOf(itemDesc)).append("\n附魔：").append(records[0]).toString();
			}
			// readSocketCount receives the entry id in the grid, or this category's worn id, which
			// positions[15 + mode] stores one higher. One line per socket follows, with gem ids
			// from equipment[mode][5] onward or from the entry's field 5 onward; a gem id of 0
			// means an empty socket.
			int holeCount = readSocketCount(PieceBoard.lastIndex == 1 ? this.entries[this.page][0] : this.state.player.positions[15 + this.mode] - 1);
			if ((holeCount > 0 && PieceBoard.lastIndex == 0) || (holeCount > 0 && PieceBoard.lastIndex == 1 && this.entries[this.page][3] < 8)) {
				for (int hole = 0; hole < holeCount; ++hole) {
					String[] records = {""};
					int gemId = PieceBoard.lastIndex == 0 ? this.state.player.equipment[this.mode][hole + 5] : this.entries[this.page][hole + 5];
					if (gemId > 0) {
						GameCanvas.decodeField(this.canvas.textSet0, gemId + this.state.player.gemBase - 1, 13, 0, records, false);
					} else {
						records[0] = "Không có";
					}
					itemDesc = new StringBuffer(String.valueOf(itemDesc)).append("\n孔").append(hole + 1).append("：").append(records[0]).toString();
				}
			}
			// The text is rewrapped to 142 pixels on every paint, which also refreshes
			// descriptionLines for tick's scroll limit.
			this.descriptionLines = this.canvas.wrapText(new StringBuffer(String.valueOf(this.getItemTitle((PieceBoard.lastIndex == 1) ? this.page : this.mode, false))).append("：\n")
					.append(this.getItemDescription((PieceBoard.lastIndex == 1) ? this.page : this.mode)).append(itemDesc).toString(), 142, false, 0, true);
			MessageBox.get(this.state).drawLines(g, GameCanvas.screenWidth / 2 - 76 + 5, GameCanvas.screenHeight / 2 - 72 + 5, 162, 139,
					this.descriptionLines, this.scrollOffset, null, 5912108, 13669736, false);
			// visibleLines is the number of lines that fit in 134 pixels; with a lineHeight of 16
			// that is 8. The up marker shows once scrolled down, and the down marker shows while
			// lines remain below the window.
			int visibleLines = 134 / this.canvas.lineHeight;
			if (this.scrollOffset > 0) {
				this.canvas.drawSequenceFromVector(g, this.canvas.cursorSprites, GameCanvas.screenWidth / 2 - 10, GameCanvas.screenHeight / 2 + 72 - 15, 4, 2, null);
			}
			if (this.scrollOffset + visibleLines < this.descriptionLines.length) {
				this.canvas.drawSequenceFromVector(g, this.canvas.cursorSprites, GameCanvas.screenWidth / 2 + 2, GameCanvas.screenHeight / 2 + 72 - 15, 4, 3, null);
			}
			int arrowY = GameCanvas.screenHeight / 2 + 72;
			paintArrows(g, GameCanvas.screenWidth / 2 - 76, arrowY, 2);
		}

		// The right-hand arrow pair is placed mirror-wise from point 1's x, 5 pixels further in.
		// Clearing redrawFlags marks the frame as drawn; tick sets bit 1 again after each key.
		endPos = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex,
				1);
		int selectorX2 = endPos[0];
		int rightArrowX = GameCanvas.screenWidth - selectorX2 - 5;
		int rightArrowY = endPos[1] + 5;
		paintArrows(g, rightArrowX, rightArrowY, 3);

		this.state.redrawFlags = 0;
	}

	/**
	 * Handles one key code. Digit and direction codes are grouped so that 50 and -1 act alike, 56
	 * and -2 act alike, and 52, 54, -3 and -4 act alike. Direction, back and confirm keys call
	 * resetInput. The method ends by setting selectedIndex to 3 and requesting a redraw, except
	 * when leaving the screen, which returns early.
	 */
	final void tick(int key) {
		switch (key) {
		// Key 48 crafts the selected grid entry directly, without the popup, but only when the
		// grid is active in phase 0 and page indexes a loaded entry.
		case 48:
			if (PieceBoard.focusIndex == 1 && PieceBoard.lastIndex == 1 && this.phase == 0) {
				if (this.entries != null && this.page < this.entries.length) {
					mergeItem();
				}
			}
			break;
		case 50:
		case 52:
		case 54:
		case 56:
		case -4:
		case -3:
		case -2:
		case -1:
			// All ten preview deltas are cleared on every navigation key, so the preview built for
			// the old selection is dropped.
			this.extraD = 0; this.extraC = 0; this.extraB = 0; this.extraA = 0; this.critDelta = 0;
			this.dodgeDelta = 0; this.defenseDelta = 0; this.attackDelta = 0; this.maxMpDelta = 0; this.maxHpDelta = 0;
			// With the tab bar focused, left and right switch tabs. Down moves focus into the
			// screen, loads the current category's entries and sets level to paddedCount(0).
			if (PieceBoard.focusIndex == 0) {
				if (key == -4 || key == -3 || key == 52 || key == 54) {
					changeTab(key, 3);
				}
				if (key == -2 || key == 56) {
					selectionLatch = 0;
					PieceBoard.focusIndex = 1;
					loadEntries(3, this.mode);
					this.level = paddedCount(0);
				}
			} else if (this.phase == 0) {
				selectionLatch = 0;
				// In the category row, down enters the grid at entry 0, and other directions move
				// mode across the 7 cells and reload that category. In the grid, up from the first
				// row (page below 10) returns to the category row; other moves go through
				// moveIndex, bounded by the row count and the last index, level - 1.
				switch (PieceBoard.lastIndex) {
				case 0:
					if (key == -2 || key == 56) {
						PieceBoard.lastIndex = 1;
						this.page = 0;						
					} else {
						this.mode = (short) GameCanvas.moveSelection(this.mode, 7, key, 5);
						loadEntries(3, this.mode);
						this.level = paddedCount(0);
					}
					break;
				case 1:
					if (this.page < this.gridSize[0] && (key == -1 || key == 50)) {
						PieceBoard.lastIndex = 0;
						this.page = 0;
						loadEntries(3, this.mode);
						this.level = paddedCount(0);
					} else {
						int visibleCols = this.gridSize[0];
						int totalEntries = this.level;
						// This is the same rounded-up row count as in paint: 23 cells over 10
						// columns gives 3.
						int totalRows = totalEntries / this.gridSize[0] + (totalEntries % this.gridSize[0] + (visibleCols - 1)) / this.gridSize[0];
						this.page = (short) PieceBoard.moveIndex(this.page, totalRows, this.gridSize[0], this.level - 1, key);
					}
					break;
				default:
				}
			} else if (this.phase == 1) {
				// In the popup, directions move rows over the options in buffer.
				this.rows = (byte) GameCanvas.moveSelection(this.rows, this.buffer.length, key, 2);

			} else if (this.phase == 2) {
				// Scrolling happens only when the text is longer than the window. The range passed
				// is length - visibleLines + 1, so 12 lines with 8 visible give 5 positions,
				// offsets 0 to 4.
				int visibleLines = 134 / this.canvas.lineHeight;
				if (this.descriptionLines.length > visibleLines) {
					this.scrollOffset = GameCanvas.moveSelection(this.scrollOffset, this.descriptionLines.length - visibleLines + 1,
							key, 2);
				}
			}
			this.canvas.resetInput();
			break;
		// The back key (-7) works in one of two ways. From the grid or category row in phase 0, it
		// returns focus to the tab bar, clears the selection and entries, and sets level back to
		// one 20-cell page. Otherwise the phase decides: phase 0 leaves the screen through reset
		// and returns before the trailing redraw code, phase 1 clears rows and flags and then
		// falls through to set phase 0, and phase 2 just closes the details.
		case -7:
			this.extraD = 0; this.extraC = 0; this.extraB = 0; this.extraA = 0; this.critDelta = 0;
			this.dodgeDelta = 0; this.defenseDelta = 0; this.attackDelta = 0; this.maxMpDelta = 0; this.maxHpDelta = 0;
			if (PieceBoard.focusIndex == 1 && this.phase == 0) {
				selectionLatch = 0;
				PieceBoard.focusIndex = 0;
				this.slot = 0;
				this.rows = 0;
				this.page = 0;
				this.mode = 0;
				PieceBoard.lastIndex = 0;
				this.entries = null;
				this.level = (short) (this.gridSize[0] * this.gridSize[1]);
			} else {
				switch (this.phase) {
				case 0:
					this.state.busy = false;
					this.page = 0;
					this.mode = 0;
					reset();
					return;
				case 1:
					this.rows = 0;
					clearFlags();
				case 2:
					this.phase = 0;
				}
			}
			this.canvas.resetInput();
			break;
		// The confirm keys (-6, -5 and 53) enter the screen from the tab bar like the down key,
		// move from the category row into the grid, and open the popup on a loaded grid entry.
		case -6:
		case -5:
		case 53:
			this.extraD = 0; this.extraC = 0; this.extraB = 0; this.extraA = 0; this.critDelta = 0;
			this.dodgeDelta = 0; this.defenseDelta = 0; this.attackDelta = 0; this.maxMpDelta = 0; this.maxHpDelta = 0;
			if (PieceBoard.focusIndex == 0) {
				selectionLatch = 0;
				PieceBoard.focusIndex = 1;
				loadEntries(3, this.mode);
				this.level = paddedCount(0);
			} else if (this.phase == 0) {
				if (PieceBoard.lastIndex == 0) {
					PieceBoard.lastIndex = 1;
					this.page = 0;
				} else if (PieceBoard.lastIndex == 1 && this.entries != null && this.page < this.entries.length) {
					// enable the craft and details options, then list the enabled options as the popup menu
					this.flags[7] = 1;
					this.flags[8] = 1;
					// buffer is rebuilt from every set flag, in index order, so any other flag
					// already set also becomes a menu option; with only flags 7 and 8 set, buffer
					// becomes {7, 8}.
					byte count = 0;
					for (int i = 0; i < this.flags.length; i++) {
						if (this.flags[i] == 1) {
							count++;
						}
					}
					this.buffer = new byte[count];
					byte pos = 0;
					for (int i = 0; i < this.flags.length; i++) {
						if (this.flags[i] == 1) {
							this.buffer[pos] = (byte) i;
							pos++;
						}
					}
					this.phase = 1;
				}
			} else if (this.phase == 1) {
				// In the popup, option 7 crafts and option 8 opens the details scrolled to the
				// top; both reset rows to 0 and clear the flags. Any other option value leaves
				// phase 1 as it is.
				switch (this.buffer[this.rows]) {
				case 7:
					mergeItem();
					this.phase = 0;
					this.rows = 0;
					clearFlags();
					break;
				case 8:
					this.scrollOffset = 0;
					this.phase = 2;
					this.rows = 0;
					clearFlags();
					break;
				}
				this.extraD = 0; this.extraC = 0; this.extraB = 0; this.extraA = 0; this.critDelta = 0;
				this.dodgeDelta = 0; this.defenseDelta = 0; this.attackDelta = 0; this.maxMpDelta = 0; this.maxHpDelta = 0;
			}
			this.canvas.resetInput();
			break;
		// Keys 49 and 51 step mode backward and forward through categories 0 to 6 with wrap-around
		// (0 goes to 6 and 6 to 0). They reload that category and select its first entry, and they
		// act only with grid focus in phase 0.
		case 49:
			if (PieceBoard.focusIndex == 1 && this.phase == 0) {
				selectionLatch = 0;
				if (this.mode == 0) {
					this.mode = 6;
				} else {
					--this.mode;
				}
				loadEntries(3, this.mode);
				this.level = paddedCount(0);
				this.page = 0;
				this.canvas.resetInput();
			}
			break;
		case 51:
			if (PieceBoard.focusIndex == 1 && this.phase == 0) {
				selectionLatch = 0;
				if (this.mode == 6) {
					this.mode = 0;
				} else {
					++this.mode;
				}
				loadEntries(3, this.mode);
				this.level = paddedCount(0);
				this.page = 0;
				this.canvas.resetInput();
			}
			break;
		}
		// paint passes selectedIndex as the layout set to every getSpritePosition call, so each
		// handled key pins the layout to set 3.
		PieceBoard.selectedIndex = 3;
		this.state.redrawFlags |= 1;
	}

	/**
	 * Looks up field 0 by id, in textSet1 for types 13 and up and in textSet0 otherwise. Unlike
	 * getItemTitle it shifts no id, so recipe ids are passed exactly as parsed. It returns the
	 * empty string when the lookup fills nothing.
	 */
	private String getItemName(int typeId, int id) {

		String[] name = new String[]{""};
		if (typeId >= 13) {
			GameCanvas.decodeField(this.canvas.textSet1, id, 0, 0, name, false);
		} else {
			GameCanvas.decodeField(this.canvas.textSet0, id, 0, 0, name, false);
		}
		return name[0];
	}

	/**
	 * Returns the category label for mode while the category row is active, and then ignores
	 * index. In the grid it looks up field 0 of entry index with the id shifted by type: minus
	 * gearOffset from type 13, plus itemOffset for types 8 to 12, and no shift below 8. isQuality
	 * adds a fixed prefix only for types below 8; mergeItem passes its enchanted flag here. An
	 * index past entries gives the empty string.
	 */
	private String getItemTitle(int index, boolean isQuality) {
		String[] s = new String[]{""};
		if (PieceBoard.lastIndex == 0) {
			switch (this.mode) {
			case 0:
				s[0] = "V\u0169 kh\u00ed";
				break;
			case 1:
				s[0] = "M\u0169 b\u1ea3o hi\u1ec3m";
				break;
			case 2:
				s[0] = "T\u00e2\u0301m gia\u0301p che ng\u01b0\u0323c";
				break;
			case 3:
				s[0] = "Gi\u00e0y d\u00e9p tr\u1ebb em";
				break;
			case 4:
				s[0] = "Vai";
				break;
			case 5:
				s[0] = "Trang s\u1ee9c";
				break;
			case 6:
				s[0] = "Props";
			}
		} else if (PieceBoard.lastIndex == 1 && this.entries != null && index < this.entries.length) {
			if (this.entries[index][3] >= 13) {
				GameCanvas.decodeField(this.canvas.textSet1, this.entries[index][0] - this.state.player.gearOffset, 0, 0, s, false);
			} else if (this.entries[index][3] >= 8) {
				GameCanvas.decodeField(this.canvas.textSet0, this.entries[index][0] + this.state.player.itemOffset, 0, 0, s, false);
			} else {
				GameCanvas.decodeField(this.canvas.textSet0, this.entries[index][0], 0, 0, s, false);
				if (isQuality) {
					s[0] = "Tuy\u1ec7t v\u1eddi" + s[0];
				}
			}
		}
		return s[0];
	}

	/**
	 * Uses the same id shifts as getItemTitle but reads field 5 of textSet1 or field 13 of
	 * textSet0. Outside the grid, or past the end of entries, it returns the empty string.
	 */
	private String getItemDescription(int index) {
		String[] s = new String[]{""};
		if (PieceBoard.lastIndex != 0 && PieceBoard.lastIndex == 1 && this.entries != null && index < this.entries.length) {
			if (this.entries[index][3] >= 13) {
				GameCanvas.decodeField(this.canvas.textSet1, this.entries[index][0] - this.state.player.gearOffset, 5, 0, s, false);
			} else if (this.entries[index][3] >= 8) {
				GameCanvas.decodeField(this.canvas.textSet0, this.entries[index][0] + this.state.player.itemOffset, 13, 0, s, false);
			} else {
				GameCanvas.decodeField(this.canvas.textSet0, this.entries[index][0], 13, 0, s, false);
			}
		}
		return s[0];
	}

	/**
	 * Crafts the entry at page. It refuses first when the entry type is above 7 and player.gears
	 * already holds 99 or more for its id. It then checks all three recipe rows: kind 1 with type
	 * below 8 counts by raw id, other kind 1 rows count by id minus itemOffset, kind 2 rows count
	 * by id plus gearOffset, and kind 0 rows are skipped. Any shortfall leads to the purchase
	 * offer instead.
	 */
	private void mergeItem() {

		if (entries[page][3] > 7 && state.player.gears[entries[page][0]][2] >= 99) {
			MessageBox.get(state).show(state.messages[40], null, 2);
			return;
		}
		short[][] recipes;
		boolean enough = true;
		recipes = parseRecipes(entries[page][1]);
		for (int i = 0; i < 3; i++) {
			if (recipes[i][0] == 1) {
				if (recipes[i][3] < 8) {
					if (state.getCount(recipes[i][1], true, true) < recipes[i][2]) {
						enough = false;
					}
				} else if (state.getCount(recipes[i][1] - state.player.itemOffset, false, false) < recipes[i][2]) {
					enough = false;
				}
			} else if (recipes[i][0] == 2) {
				if (state.getCount(recipes[i][1] + state.player.gearOffset, false, false) < recipes[i][2]) {
					enough = false;
				}
			}
		}
		if (enough) {
			// Only types up to 7 read a quality tier from field 15; all other types keep quality 0
			// and therefore chance 0.
			int quality = 0;
			if (entries[page][3] <= 7) {
				quality = GameCanvas.decodeField(canvas.textSet0, entries[page][0], 15, 0, null, false);
			}
			short savedMode = mode;
			boolean equipped = false;
			boolean inBag = false;
			boolean enchanted = false;

			// chance in percent that the crafted item comes out enchanted
			int chance = 0;
			// Tiers 1 to 3 give 60, tier 4 gives 10, tier 5 gives 5 and tier 6 gives 1; any other
			// tier leaves the chance at 0.
			switch (quality) {
			case 1:
			case 2:
			case 3:
				chance = 60;
				break;
			case 4:
				chance = 10;
				break;
			case 5:
				chance = 5;
				break;
			case 6:
				chance = 1;
				break;
			}
			// The first recipe row decides where the base item comes from. inBag is set when its
			// id matches any bag item's field 0, and equipped is set when it matches a worn slot's
			// id among the first six slots. A slot stores id + 1, so 0 means empty. Each scan
			// stops at the first match.
			for (int i = 0; i < state.player.equipVector.size(); i++) {
				short item[] = (short[]) state.player.equipVector.elementAt(i);
				if (recipes[0][0] == 1 && recipes[0][1] == item[0]) {
					inBag = true;
					break;
				}
			}
			for (int slot = 0; slot < 6; slot++) {
				if (recipes[0][0] == 1 && recipes[0][1] == state.player.equipment[slot][0] - 1) {
					equipped = true;
					break;
				}
			}
			for (int i = 0; i < 3; i++) {
				if (recipes[i][0] == 1) {
					// A first-row equipment material found in the bag is removed through
					// updateSlot with a negative count, which carries over that bag item's stored
					// fields. Because of the continue, inBag wins over equipped.
					if (i == 0 && recipes[i][3] < 8) {
						if (inBag) {
							for (int j = 0; j < state.player.equipVector.size(); j++) {
								short item[] = (short[]) state.player.equipVector.elementAt(j);
								if (recipes[0][0] == 1 && recipes[0][1] == item[0]) {
									updateSlot(recipes[i][1], recipes[i][3], -recipes[i][2], item[5], item[6], item[7], item[4],
											item[8], item[9]);
									break;
								}
							}
							continue;
						}
						// When the base item is only worn, the crafted item replaces it in that
						// slot. The old effect is removed with applyItemEffect(..., -1), the slot
						// is rewritten for the new id with count 1 and fields 4 to 8 cleared, and
						// the new effect is applied with +1. The removal must come before the
						// rewrite, because both calls read the slot's id and type.
						if (equipped) {
							for (int slot = 0; slot < 6; slot++) {
								if (recipes[0][1] == state.player.equipment[slot][0] - 1) {
									applyItemEffect(state.player.equipment[slot][0] - 1, state.player.equipment[slot][3], -1);
									if (state.player.equipment[slot][3] < 3) {
										canvas.selectSprite(9, entries[page][0] + 9);
									} else if (state.player.equipment[slot][3] == 4) {
										canvas.selectSprite(39, (entries[page][0] - 31) / 4 + 39);
									} else if (state.player.equipment[slot][3] == 6) {
										canvas.selectSprite(63, (entries[page][0] - 33) / 4 + 63);
									}
									if (entries[page][3] < 3) {
										equipItem(state.player.equipment[0], 1, 0, true);
									} else {
										equipItem(state.player.equipment[entries[page][3] - 2], 1, entries[page][3] - 2, true);
									}
									state.player.equipment[slot][0] = (short) (entries[page][0] + 1);
									state.player.equipment[slot][1] = 0;
									state.player.equipment[slot][2] = 1;
									state.player.equipment[slot][3] = entries[page][3];
									state.player.equipment[slot][4] = 0;
									state.player.equipment[slot][5] = 0;
									state.player.equipment[slot][6] = 0;
									state.player.equipment[slot][7] = 0;
									state.player.equipment[slot][8] = 0;
									// positions[15 + slot] mirrors the slot's stored id; the
									// detail view reads it back with -1.
									state.player.positions[slot + 15] = state.player.equipment[slot][0];
									// Only slot 0 can roll an enchant here. On success, field 6 of
									// the new item divided by 10 is added to positions[21], and
									// each set bit of field 8 adds 5 to the resistance with that
									// bit's index. For example, field 8 equal to 5 (binary 101)
									// raises resistances[0] and resistances[2].
									if (slot == 0 && state.random(100) < chance) {
										enchanted = true;
										state.player.equipment[slot][9] = 1;
										state.player.positions[21] += GameCanvas.decodeField(canvas.textSet0,
												state.player.equipment[slot][0] - 1, 6, 0, null, false) / 10;
										short bits = (short) GameCanvas.decodeField(canvas.textSet0, state.player.equipment[slot][0] - 1, 8, 0, null, false);
										if (bits > 0) {
											for (int bit = 0; bit < 8; bit++) {
												if ((bits >> bit & 0x1) == 1) {
													state.player.resistances[bit] += 5;
												}
											}
										}
									} else {
										state.player.equipment[slot][9] = 0;
									}
									applyItemEffect(state.player.equipment[slot][0] - 1, state.player.equipment[slot][3], 1);
									break;
								}
							}
						}
						continue;
					}
					// Other kind 1 rows are removed by id minus itemOffset, and kind 2 rows below
					// are removed by id plus gearOffset, matching the offsets used in the count
					// check.
					updateSlot(recipes[i][1] - state.player.itemOffset, recipes[i][3], -recipes[i][2], 0, 0, 0, 0, 0,
							0);
					continue;
				}
				if (recipes[i][0] == 2) {
					updateSlot(recipes[i][1] + state.player.gearOffset, recipes[i][3], -recipes[i][2], 0, 0, 0, 0, 0,
							0);
				}
			}
			// The result goes into the bag unless it was already placed into a worn slot. Types
			// below 3 roll the same chance, and the flag is written into entries[page][9] before
			// addItem receives that same array.
			if (inBag || !equipped) {
				if (entries[page][3] < 3 && state.random(100) < chance) {
					enchanted = true;
					entries[page][9] = 1;
				}
				addItem(entries[page], 1);
			}
			// Entries reload for the category saved at the start, and the message passes the
			// enchant flag so the title gets its prefix.
			loadEntries(3, savedMode);
			MessageBox.get(state).show(String.valueOf(String.valueOf((new StringBuffer("")).append(state.messages[88]).append("Nh\u00e2\u0323n")
					.append(getItemTitle(page, enchanted)).append("X1"))), null, 2);
		} else {
			// On a shortfall the message shows first, and then Billing.purchase is offered. Only a
			// true return records the purchase and adds the entry, marked enchanted for types
			// below 3 with no roll, and no materials are consumed.
			MessageBox.get(state).show(state.messages[87], null, 2);
			if (Billing.purchase(MainMIDlet.instance, canvas,
					"Ngay l\u1eadp t\u1ee9c t\u1ed5ng h\u1ee3p thi\u1ebft b\u1ecb, v\u0169 kh\u00ed s\u1ebd \u0111\u01b0\u1ee3c ra xu\u1ea5t s\u1eafc, x\u00e2y d\u1ef1ng t\u00ednh c\u00e1ch c\u00e0i \u0111\u1eb7t v\u00e0o Thi\u00ean Ch\u00faa c\u1ee7a b\u1ea1n, ch\u1ec9 c\u00f3 2 nh\u00e2n d\u00e2n t\u1ec7.",
					"147", "09", "06", "01", 20)) {
				Billing.recordPurchase("06", 0);
				boolean enchanted = false;
				if (entries[page][3] < 3) {
					enchanted = true;
					entries[page][9] = 1;
				}
				addItem(entries[page], 1);
				loadEntries(3, mode);
				MessageBox.get(state).show(String.valueOf(String.valueOf((new StringBuffer("")).append(state.messages[88]).append("Nh\u00e2\u0323n")
						.append(getItemTitle(page, enchanted)).append("X1"))), null, 2);
			}
		}
	}
}
