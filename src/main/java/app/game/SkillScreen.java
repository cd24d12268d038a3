/*
 * Runs the skill tree screen, drawing it and handling its keys. paint places 28 skill nodes at
 * layout points read from rowSet5 around the screen centre, joins them with links read from each
 * skill's text row, and shows the selected skill's level, description and the player's free
 * points. tick moves focus between the tab strip (focusIndex 0) and the tree (focusIndex 1) and
 * steps through phase: 0 is browsing, 3 is an action menu, 1 is a six-slot assignment popup and 2
 * is a scrolling detail view. Both methods share page as the selected skill, and mode, rows,
 * buffer and scrollLine as cursors for the popups. tick sets redraw bit 1, and paint clears it.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class SkillScreen extends PieceBoard {

	/**
	 * Vertical pixel offset of the auto-scrolling description box. It is reset to 0 whenever the
	 * selection or focus changes.
	 */
	private short scrollPixel = 0;
	/**
	 * Counts paint frames. It decides when scrollPixel advances.
	 */
	private short scrollTick = 0;
	/**
	 * First visible wrapped line of the phase 2 detail view.
	 */
	private int scrollLine;
	/**
	 * Description lines as last wrapped by paint. Their count limits the auto-scroll.
	 */
	private String[] lines = { "" };

	public SkillScreen(GameState state) {
		super(state);
		this.canvas = state.canvas;
		// The screen opens with skill 0 selected.
		this.page = 0;
	}

	final void paint(Graphics g) {
		this.paintSelector(g, PieceBoard.selectedIndex, 0);
		// The panel corners come from layout entries 2 and 3. The width is screenWidth minus twice
		// left, so the panel sits centred horizontally.
		short[] pos = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, 2);
		short left = pos[0];
		short top = pos[1];
		short[] bottomRight = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, 3);
		short right = bottomRight[0];
		short bottom = bottomRight[1];
		this.canvas.drawPanel(g, left, top, GameCanvas.screenWidth - (left << 1), bottomRight[1] - top, 16771517, 16, 16, 1, 5, 3);
		g.setClip(left + 4, top + 4, bottomRight[0] - left - 7, bottomRight[1] - top - 8);
		String[] detail = { "" };
		pos = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, this.page + 4);
		// The selection marker sits at the selected node's layout point, moved by (-49, -68).
		int markX = pos[0] - 49;
		int markY = pos[1] - 68;
		short[] origin = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, 4);
		// The offset is taken from entry 4, which is skill 0, so skill 0 draws at the screen
		// centre moved by (-49, -68). Every node is shifted by the same offset, so the tree keeps
		// its layout shape.
		short offsetX = (short) (origin[0] - GameCanvas.screenWidth / 2 + 49);
		short offsetY = (short) (origin[1] - GameCanvas.screenHeight / 2 + 68);

		// connecting lines of the skill tree
		for (int i = 0; i < 28; ++i) {
			// Layout entries i+4 hold the nodes for skills 0 to 27.
			pos = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, i + 4);
			short nodeX = pos[0];
			short nodeY = pos[1];
			// Field 5 of a skill row is "a/b", naming up to two linked skills. A b of 0 means no
			// second link, so skill 0 can only be linked through a.
			GameCanvas.decodeField(this.canvas.textSet2, i, 5, 0, detail, false);
			if (!detail[0].equals("")) {
				g.setColor(0);
				detail = GameCanvas.splitString(detail[0], '/');
				short[] target = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, Integer.parseInt(detail[0]) + 4);
				g.drawLine(nodeX - offsetX, nodeY - offsetY, target[0] - offsetX, target[1] - offsetY);
				if (Integer.parseInt(detail[1]) != 0) {
					target = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, Integer.parseInt(detail[1]) + 4);
					g.drawLine(nodeX - offsetX, nodeY - offsetY, target[0] - offsetX, target[1] - offsetY);
				}
			}
		}

		// skill icons with their current levels
		for (int i = 0; i < 28; ++i) {
			pos = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, i + 4);
			short nodeX = pos[0];
			short nodeY = pos[1];
			// The clip is given as edge coordinates (left, top, right, bottom), not as a width and
			// height like the setClip call above.
			short[] clip = new short[] { (short) (left + 4), (short) (top + 4), (short) (right - 3), (short) (bottom - 4) };
			// Frame 29 is the slot background, also used in the slot popup. The skill's own icon
			// frame i is drawn over it.
			this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, nodeX - offsetX, nodeY - offsetY, 8, 29, clip);
			this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, nodeX - offsetX, nodeY - offsetY, 8, i, clip);
			// Column 1 of skillLevels is the current level of each skill.
			this.state.canvas.drawTextSprites(g, nodeX - offsetX - 8, nodeY - offsetY - 8, new StringBuffer().append(this.state.player.skillLevels[i][1]).toString(), false, clip, 6, 5);
		}

		this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, GameCanvas.screenWidth / 2 + 15, bottom - this.canvas.font.getHeight() - 2, 16, 21, null);
		this.state.canvas.drawTextSprites(g, GameCanvas.screenWidth / 2 + 15 + this.canvas.font.stringWidth("T\u00e0i n\u0103ng:"), bottom - this.canvas.font.getHeight() - 2 + 1, new StringBuffer().append(this.state.player.skillPoints).toString(), false, null, 14, 5);
		this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, left + 15, bottom - this.canvas.font.getHeight() - 2, 16, 22, null);
		this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, left + 15, bottom - this.canvas.font.getHeight() - 2, 16, 23, null);
		pos = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, 31);
		short boxLeft = pos[0];
		short boxTop = pos[1];
		short[] boxEnd = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, 32);
		this.canvas.drawPanel(g, boxLeft, boxTop, boxEnd[0] - boxLeft, boxEnd[1] - boxTop, 15196085, 16, 16, 1, 5, 3);
		g.setClip(boxLeft + 2, boxTop + 2, boxEnd[0] - boxLeft - 4, boxEnd[1] - boxTop - 8);
		// Text is the skill name, a full-width colon, then the skill's field 11.
		String text = new StringBuffer("").append(this.getSkillName(this.page)).append("：").toString();
		GameCanvas.decodeField(this.canvas.textSet2, this.page, 11, 0, detail, false);
		text = new StringBuffer(String.valueOf(text)).append(detail[0]).toString();
		this.canvas.font.stringWidth(text);
		// The description box is only filled while the tree has focus.
		if (PieceBoard.focusIndex == 1) {
			this.lines = this.canvas.wrapText(text, boxEnd[0] - boxLeft - 10, false, 0, true);
			int maxLines = boxEnd[1] - boxTop;
			// The starting y centres two lines vertically in the box. Further lines only appear
			// through scrolling.
			int lineY = (boxEnd[1] - boxTop - (this.canvas.lineHeight << 1)) / 2 + 2;

			for (int line = 0; line < maxLines && line < this.lines.length; ++line) {
				GameCanvas.drawTwoToneText(this.lines[line], GameCanvas.screenWidth / 2 - (boxEnd[0] - boxLeft) / 2 + 5 + 1, boxTop + lineY - this.scrollPixel, g, 5912108, 13669736, 20);
				lineY += this.canvas.lineHeight;
			}

			// slowly scroll descriptions longer than two lines
			if (this.lines.length > 2 && this.phase == 0) {
				++this.scrollTick;
				if (this.scrollTick > this.canvas.lineHeight) {
					if (this.scrollTick <= this.canvas.lineHeight << 1) {
						++this.scrollPixel;
					} else {
						this.scrollTick = 0;
					}
				}

				// Once the last line has risen past the second row, the text returns to the top.
				// For example, 4 lines at lineHeight 12 reset when scrollPixel reaches 25.
				if (this.scrollPixel > (this.lines.length - 2) * this.canvas.lineHeight) {
					this.scrollTick = 0;
					this.scrollPixel = 0;
				}
			}
		}

		if (markX != -1 && markY != -1 && PieceBoard.focusIndex == 1) {
			int bob = 1;
			if (this.phase == 0) {
				// Gives an offset of 1 to 3 that changes every two frames. While a popup is open
				// it stays at 1, so the tree marker holds still.
				bob = this.state.frameTicks[0] / 2 % 3 + 1;
			}
			this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, markX + bob, markY + bob, 5, 2, null);
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (this.phase == 1) {
			// Slot popup: six slots 24 px apart, each labelled by messages 55 to 60.
			this.canvas.drawPanel(g, GameCanvas.screenWidth / 2 - 72 - 5, GameCanvas.screenHeight / 2 - 36, 154, 72, 15196085, 12, 12, 1, 5, 1);

			for (int i = 0; i < 6; ++i) {
				short slotX = (short) (GameCanvas.screenWidth / 2 - 72 + 14 + i * 24);
				short slotY = (short) (GameCanvas.screenHeight / 2 - 36 + 8 + 10);
				this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, slotX, slotY, 8, 29, null);
				// A slot value of -1 means empty, so only the background frame shows.
				if (this.state.player.slots[i] != -1) {
					this.state.canvas.drawSequenceFromVector(g, this.state.canvas.rowSet3, slotX, slotY, 8, this.state.player.slots[i], null);
				}

				GameCanvas.drawTwoToneText(this.state.messages[i + 55], slotX - this.canvas.font.stringWidth(this.state.messages[i + 55]) / 2, slotY + 15, g, 5912108, 13669736, 20);
				if (i == this.mode) {
					int bob = this.state.frameTicks[0] / 2 % 3 + 1;
					this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, slotX + bob, slotY + bob, 5, 2, null);
				}
			}

			this.paintArrows(g, GameCanvas.screenWidth / 2 - 72, GameCanvas.screenHeight / 2 + 36, 3);
		}

		if (this.phase == 2) {
			this.canvas.drawPanel(g, GameCanvas.screenWidth / 2 - 76 - 5, GameCanvas.screenHeight / 2 - 72, 162, 144, 15196085, 12, 12, 1, 5, 1);
			GameCanvas.decodeField(this.canvas.textSet2, this.page, 7, 0, detail, false);
			// This wrap must match the one in tick, which uses the same text and width 142 to
			// bound scrollLine.
			detail = this.canvas.wrapText(new StringBuffer(String.valueOf(this.getSkillName(this.page))).append("：\n").append(detail[0]).toString(), 142, false, 0, true);
			MessageBox.get(this.state).drawLines(g, GameCanvas.screenWidth / 2 - 76 + 5, GameCanvas.screenHeight / 2 - 72 + 5, 162, 139, detail, this.scrollLine, null, 5912108, 13669736, false);
			// Number of whole lines that fit in the 134 px text area.
			int visible = 134 / this.canvas.lineHeight;
			if (this.scrollLine > 0) {
				this.canvas.drawSequenceFromVector(g, this.canvas.cursorSprites, GameCanvas.screenWidth / 2 - 10, GameCanvas.screenHeight / 2 + 72 - 15, 4, 2, null);
			}

			// The down arrow shows while lines remain below the visible window.
			if (this.scrollLine + visible < detail.length) {
				this.canvas.drawSequenceFromVector(g, this.canvas.cursorSprites, GameCanvas.screenWidth / 2 + 2, GameCanvas.screenHeight / 2 + 72 - 15, 4, 3, null);
			}

			this.paintArrows(g, GameCanvas.screenWidth / 2 - 76, GameCanvas.screenHeight / 2 + 72, 2);
		}

		if (this.phase == 3) {
			// One 24 px row for each menu entry, plus one spare row.
			short menuHeight = (short) (24 * (this.buffer.length + 1));
			int menuTop = GameCanvas.screenHeight / 2 - menuHeight / 2;
			this.canvas.drawPanel(g, GameCanvas.screenWidth / 2 - 36 - 5, menuTop, 82, menuHeight, 15196085, 12, 12, 1, 5, 1);
			this.paintArrows(g, GameCanvas.screenWidth / 2 - 36, GameCanvas.screenHeight / 2 + menuHeight / 2, 3);
			this.canvas.cursorX = GameCanvas.screenWidth / 2 - 36;
			this.canvas.cursorY = menuTop + 24 + 5;
			this.canvas.cursorW = 72;
			this.canvas.cursorH = 20;

			for (int i = 0; i < this.buffer.length; ++i) {
				// buffer holds flag indexes, so each entry is labelled by its index into
				// menuLabels.
				GameCanvas.drawTwoToneText(menuLabels[this.buffer[i]], GameCanvas.screenWidth / 2, menuTop + 5 + i * 24, g, 5912108, 13669736, 17);
				if (i == this.rows) {
					int bob = this.state.frameTicks[0] / 2 % 3 + 1;
					this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, GameCanvas.screenWidth / 2 + 6 + bob, menuTop + 5 + i * 24 + bob + 10, 5, 2, null);
				}
			}
		}

		pos = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, 1);
		this.paintArrows(g, GameCanvas.screenWidth - pos[0] - 5, pos[1] + 5, 3);
		// Paint clears the redraw request that tick sets.
		this.state.redrawFlags = 0;
	}

	final void tick(int keys) {
		switch (keys) {
		// Back key. With the tree focused and no popup open, focus returns to the tabs and the
		// selection goes back to skill 0.
		case -7:
			if (PieceBoard.focusIndex == 1 && this.phase == 0) {
				PieceBoard.focusIndex = 0;
				this.scrollPixel = 0;
				this.scrollTick = 0;
				this.page = 0;
			} else {
				switch (this.phase) {
				// Leaving the screen returns early, skipping resetInput, the selectedIndex update
				// and the redraw flag at the end of tick.
				case 0:
					this.state.busy = false;
					this.scrollPixel = 0;
					this.scrollTick = 0;
					this.page = 0;
					this.reset();
					return;
				case 1:
					// mode is reset so the slot popup reopens on slot 0.
					this.mode = 0;
					this.phase = 0;
					break;
				case 2:
					this.phase = 0;
					break;
				case 3:
					this.rows = 0;
					this.clearFlags();
					this.phase = 0;
					break;
				default:
					break;
				}
			}

			this.canvas.resetInput();
			break;
		// Select keys, including keypad '5' (53).
		case -6:
		case -5:
		case 53:
			if (PieceBoard.focusIndex == 0) {
				this.scrollPixel = 0;
				this.scrollTick = 0;
				PieceBoard.focusIndex = 1;
			} else if (this.phase == 0) {
				// build the action menu for the selected skill
				byte count = 0;
				// The menu is built from flags. Flag 1 is raise level and flag 8 is details; these
				// two are always offered. Flag 3, assign to slot, is left out when
				// ByteUtil.classify returns 1 for the skill. The indexes match the cases handled
				// under phase 3.
				this.flags[1] = 1;
				if (ByteUtil.classify((byte) this.page) != 1) {
					this.flags[3] = 1;
				}

				this.flags[8] = 1;

				// First count the set flags, then fill buffer in ascending index order. This
				// gives, for example, [1, 3, 8] or [1, 8].
				for (int i = 0; i < this.flags.length; ++i) {
					if (this.flags[i] == 1) {
						++count;
					}
				}

				this.buffer = new byte[count];
				byte index = 0;

				for (int i = 0; i < this.flags.length; ++i) {
					if (this.flags[i] == 1) {
						this.buffer[index] = (byte) i;
						++index;
					}
				}

				this.phase = 3;
			} else if (this.phase == 1) {
				// Puts the skill in the chosen slot. The popup stays open, so several slots can be
				// tried before backing out.
				this.state.player.slots[this.mode] = (byte) this.page;

				// Clears any other slot holding the same skill, so a skill appears in at most one
				// slot.
				for (int i = 0; i < 6; ++i) {
					if (i != this.mode && this.page == this.state.player.slots[i]) {
						this.state.player.slots[i] = -1;
					}
				}
			} else if (this.phase == 3) {
				switch (this.buffer[this.rows]) {
				case 1: {
					int allowed = 1;
					String[] requirement = new String[] { "" };
					GameCanvas.decodeField(this.canvas.textSet2, this.page, 10, 0, requirement, false);
					// Field 9 gives the maximum level for this skill.
					byte maxLevel = (byte) GameCanvas.decodeField(this.state.canvas.textSet2, this.page, 9, 0, null, false);
					// Field 10 has the form "s1/l1%s2/l2": two prerequisite skills, each with a
					// minimum level. A skill index of -1 skips that prerequisite.
					String[] parts = GameCanvas.splitString(requirement[0], '%');
					String[] first = GameCanvas.splitString(parts[0], '/');
					String[] second = GameCanvas.splitString(parts[1], '/');
					if (Integer.parseInt(first[0]) != -1 && this.state.player.skillLevels[Integer.parseInt(first[0])][1] < Integer.parseInt(first[1])) {
						allowed = 0;
					}

					if (Integer.parseInt(second[0]) != -1 && this.state.player.skillLevels[Integer.parseInt(second[0])][1] < Integer.parseInt(second[1])) {
						allowed = 0;
					}

					if (allowed != 0) {
						// Checks run in order: prerequisites, then the level cap, then free
						// points. Each failure shows its own message.
						if (this.state.player.skillLevels[this.page][1] < maxLevel) {
							if (this.state.player.skillPoints > 0) {
								this.state.player.skillLevels[this.page][1]++;
								this.state.player.skillPoints--;
								// Raising a level reloads columns 2 to 5 of the skill row from
								// fields 1, 4 and 8.
								this.state.player.skillLevels[this.page][3] = (byte) GameCanvas.decodeField(this.state.canvas.textSet2, this.page, 1, 0, null, false);
								this.state.player.skillLevels[this.page][5] = (byte) GameCanvas.decodeField(this.state.canvas.textSet2, this.page, 8, 0, null, false);
								byte value = (byte) GameCanvas.decodeField(this.state.canvas.textSet2, this.page, 4, 0, null, false);
								byte[] skillRow = this.state.player.skillLevels[this.page];
								this.state.player.skillLevels[this.page][2] = value;
								skillRow[4] = value;
								// Skills 5 and 14 give fixed stat bonuses for each level. The
								// reset under key 48 subtracts the same amounts times the level,
								// so the two places must change together.
								if (this.page == 5) {
									this.state.player.positions[7] += 5;
									this.state.player.positions[8] += 5;
								}

								if (this.page == 14) {
									this.state.player.positions[9] += 5;
									this.state.player.positions[24] += 5;
									this.state.player.hp[1] += 25;
									this.state.player.positions[6] += 25;
								}
							} else {
								MessageBox.get(this.state).show(new StringBuffer(String.valueOf(this.state.messages[93])).append("1").toString(), null, 2);
							}
						} else {
							MessageBox.get(this.state).show(this.state.messages[94], null, 2);
						}
					} else {
						MessageBox.get(this.state).show("V\u1ec1 m\u1ee9c \u0111\u1ed9 k\u1ef9 n\u0103ng c\u1ea7n thi\u1ebft \u0111\u1ec3 \u0111i\u1ec1n v\u00e0o", null, 2);
					}

					// Whatever the outcome, the menu closes and the flags are cleared.
					this.phase = 0;
					this.clearFlags();
					break;
				}
				case 3:
					// A skill can only be put in a slot once it has at least one level.
					if (this.state.player.skillLevels[this.page][1] > 0) {
						this.rows = 0;
						this.phase = 1;
					} else {
						MessageBox.get(this.state).show(this.state.messages[96], null, 2);
					}

					this.clearFlags();
					break;
				case 8:
					this.scrollLine = 0;
					this.rows = 0;
					this.phase = 2;
					this.clearFlags();
					break;
				default:
					break;
				}
			}

			this.canvas.resetInput();
			break;
		// Direction keys. Codes -1 to -4 pair with keypad '2' (50), '8' (56), '4' (52) and '6'
		// (54).
		case -4:
		case -3:
		case -2:
		case -1:
		case 50:
		case 52:
		case 54:
		case 56:
			if (PieceBoard.focusIndex == 0) {
				// With the tabs focused, sideways keys change tab and down moves focus into the
				// tree.
				if (keys == -4 || keys == -3 || keys == 52 || keys == 54) {
					this.changeTab(keys, 2);
				}

				if (keys == -2 || keys == 56) {
					this.scrollPixel = 0;
					this.scrollTick = 0;
					PieceBoard.focusIndex = 1;
				}
			} else if (this.phase == 0) {
				this.scrollPixel = 0;
				this.scrollTick = 0;
				String[] neighbours = new String[] { "" };
				// Field 6 lists four linked skills as "a/b/c/d". a is used for -2/56, b for -4/54,
				// c for -1/50, and d for the remaining keys -3/52. If the field is empty, the
				// selection does not move.
				GameCanvas.decodeField(this.canvas.textSet2, this.page, 6, 0, neighbours, false);
				if (!neighbours[0].equals("")) {
					neighbours = GameCanvas.splitString(neighbours[0], '/');
					if (keys != -2 && keys != 56) {
						if (keys != -4 && keys != 54) {
							if (keys != -1 && keys != 50) {
								this.page = (short) Integer.parseInt(neighbours[3]);
							} else {
								this.page = (short) Integer.parseInt(neighbours[2]);
							}
						} else {
							this.page = (short) Integer.parseInt(neighbours[1]);
						}
					} else {
						this.page = (short) Integer.parseInt(neighbours[0]);
					}
				}
			} else if (this.phase == 1) {
				this.mode = (byte) GameCanvas.moveSelection(this.mode, 6, keys, 1);
			} else if (this.phase == 2) {
				String[] description = new String[] { "" };
				GameCanvas.decodeField(this.canvas.textSet2, this.page, 7, 0, description, false);
				String[] wrapped = this.canvas.wrapText(new StringBuffer(String.valueOf(this.getSkillName(this.page))).append("：\n").append(description[0]).toString(), 142, false, 0, true);
				int visible = 134 / this.canvas.lineHeight;
				if (wrapped.length > visible) {
					this.scrollLine = GameCanvas.moveSelection(this.scrollLine, wrapped.length - visible + 1, keys, 2);
				}
			} else if (this.phase == 3) {
				// rows indexes buffer, not the flag indexes themselves.
				this.rows = (byte) GameCanvas.moveSelection(this.rows, this.buffer.length, keys, 2);
			}

			this.canvas.resetInput();
			break;
		// Keypad '0' is only acted on while browsing the tree with no popup open.
		case 48:
			// reset all skill points for 10000 gold
			if (PieceBoard.focusIndex != 0 && this.phase == 0 && MessageBox.get(this.state).confirm("Có nên đặt lại điểm kỹ năng để chi tiêu 10.000 vàng?", 0)) {
				if (this.state.player.gold >= 10000) {
					this.state.player.gold -= 10000;
					int count = 0;

					// Every level cost one point, so the sum of all levels is refunded into
					// skillPoints.
					for (int i = 0; i < this.state.player.skillLevels.length; ++i) {
						count += this.state.player.skillLevels[i][1];
					}

					this.state.player.skillPoints += count;
					// Removes the per-level bonuses of skills 5 and 14 before their levels are set
					// to zero.
					if (this.state.player.skillLevels[5][1] > 0) {
						this.state.player.positions[7] -= 5 * this.state.player.skillLevels[5][1];
						this.state.player.positions[8] -= 5 * this.state.player.skillLevels[5][1];
					}

					if (this.state.player.skillLevels[14][1] > 0) {
						this.state.player.positions[9] -= 5 * this.state.player.skillLevels[14][1];
						this.state.player.positions[24] -= 5 * this.state.player.skillLevels[14][1];
						this.state.player.hp[1] -= 25 * this.state.player.skillLevels[14][1];
						this.state.player.positions[6] -= 25 * this.state.player.skillLevels[14][1];
					}

					for (int i = 0; i < this.state.player.skillLevels.length; ++i) {
						this.state.player.skillLevels[i][1] = 0;
					}

					// Slots are emptied, since no skill keeps a level after the reset.
					for (int i = 0; i < 6; ++i) {
						this.state.player.slots[i] = -1;
					}

					MessageBox.get(this.state).show(this.state.messages[90], null, 2);
				} else {
					MessageBox.get(this.state).show("Thiếu tiền", null, 2);
				}
			}

			this.canvas.resetInput();
			break;
		default:
			break;
		}

		// Every path that does not return early ends by setting selectedIndex to 2 and asking for
		// a redraw.
		PieceBoard.selectedIndex = 2;
		this.state.redrawFlags |= 1;
	}

	private String getSkillName(int skill) {
		String[] name = new String[] { "" };
		// Field 0 of a skill's text row is its display name.
		GameCanvas.decodeField(this.canvas.textSet2, skill, 0, 0, name, false);
		return name[0];
	}
}
