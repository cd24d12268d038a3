/*
 * Draws and drives an equipment forge screen: a column of seven equipped slots, a paged grid of
 * carried items, a stat panel that previews how the highlighted item would change each stat, and
 * popups for an action menu, full details, sockets, the enchant slot, and lists of gems, enchant
 * items and refine materials. paint and tick share state through inherited PieceBoard fields:
 * focusIndex, lastIndex, slot, page, entries, level, phase, rows, mode and the ten preview deltas.
 * paint reads that state every frame, and tick changes it once per key. Phase picks the popup: 0
 * none, 1 menu, 2 details, 3 sockets, 4 enchant slot, 5 gem list, 6 enchant list, 7 materials. The
 * gem, enchant and refine actions write to the player's equipment rows, or to a grid entry and its
 * equipVector element, then consume one item through updateSlot and reload the grid with
 * loadEntries(2, slot).
 */
package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * The inherited fields hold the screen's state. focusIndex 0 is the tab level, where left and
 * right keys call changeTab, and 1 is the forge view. lastIndex 0 puts the cursor in the slot
 * column, tracked by slot, and 1 puts it in the grid, tracked by page.
 */
public final class ForgeScreen extends PieceBoard {

   /**
    * First visible line of the phase 2 detail text, or first visible row of the phase 5, 6 and 7
    * lists. It is reset to 0 whenever one of these opens.
    */
   private int listOffset;
   /**
    * Pixel offset subtracted from each description line's y in phase 0, which scrolls the text
    * upward. Every selection change sets it back to 0, so new text starts at its first line.
    */
   private short textScrollY = 0;
   /**
    * Wrapped description lines from the last paint. It starts as one empty line so that the length
    * checks in paint and tick work before any text has been built.
    */
   private String descLines[] = new String[]{""};
   /**
    * Pacing counter for textScrollY. It climbs by 2 each phase 0 frame, and the text moves only
    * while the counter lies between one and two line heights.
    */
   private short textScrollTick = 0;
   // success chance in percent, indexed by the current refine level
   private byte refineChance[] = new byte[]{100, 100, 100, 30, 30, 15, 5, 3, 1};

   /**
    * Sets up a grid of 6 columns by 3 rows with 16-pixel cells. level, the number of grid cells,
    * starts at one full screen of 18.
    */
   public ForgeScreen(GameState gameState) {
      super(gameState);
      super.canvas = gameState.canvas;
      super.gridSize[2] = 16;
      super.gridSize[1] = 3;
      super.gridSize[0] = 6;
      super.level = (short)(super.gridSize[0] * super.gridSize[1]);
   }

   /**
    * Draws the forge view, then the popup for the current phase, then clears redrawFlags. It also
    * changes state: it clamps current HP and positions[4] to their maximums, lets recalculateStats
    * fill the preview deltas, and advances the description auto-scroll. The deltas must be filled
    * before the stat rows below read them.
    */
   final void paint(Graphics graphics) {
      this.paintSelector(graphics, selectedIndex, 0);
      int markX = -1;
      int markY = -1;
      // Anchor points in rowSet5 are looked up around the screen centre. Points 2 and 3 give the
      // top-left corner and the bottom of the upper panel. Its width is mirrored so it stays
      // centred: x 10 on a 240-wide screen gives width 220.
      short[] upperTop = super.canvas.getSpritePosition(null, super.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selectedIndex, 2);
      short upperX = upperTop[0];
      short upperY = upperTop[1];
      short[] upperBottom = super.canvas.getSpritePosition(null, super.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selectedIndex, 3);
      super.canvas.drawPanel(graphics, upperX, upperY, GameCanvas.screenWidth - (upperX << 1), upperBottom[1] - upperY, 16771517, 16, 16, 1, 5, 3);
      // Points 4 and 5 bound the lower panel in the same mirrored way.
      short[] lowerTop = super.canvas.getSpritePosition(null, super.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selectedIndex, 4);
      short lowerX = lowerTop[0];
      short lowerY = lowerTop[1];
      short[] lowerBottom = super.canvas.getSpritePosition(null, super.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selectedIndex, 5);
      super.canvas.drawPanel(graphics, lowerX, lowerY, GameCanvas.screenWidth - (lowerX << 1), lowerBottom[1] - lowerY, 16771517, 16, 16, 1, 5, 3);

      // Places one rowSet3 sprite at each of anchor points 20 to 31 as backgrounds for the stat
      // rows.
      for(int i = 0; i < 12; ++i) {
         short[] iconPos = super.canvas.getSpritePosition(null, super.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selectedIndex, i + 20);
         super.canvas.drawSequenceFromVector(graphics, super.canvas.rowSet3, iconPos[0], iconPos[1], 16, 12, null);
      }

      short[] portraitLeft = super.canvas.getSpritePosition(null, super.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selectedIndex, 6);
      short portraitX = portraitLeft[0];
      short[] portraitRight = super.canvas.getSpritePosition(null, super.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selectedIndex, 7);
      // The portrait sits halfway between the x of anchor points 6 and 7, shifted 4 right and 10
      // above point 7. It animates at half the frame tick rate.
      super.canvas.drawFrameSequence(graphics, super.state.player.icons[0], portraitRight[0] - (portraitRight[0] - portraitX) / 2 + 4, portraitRight[1] - 10, super.state.frameTicks[0] / 2, -1, super.state.spriteRegion);
      // The preview runs only for a highlighted grid entry that exists and has type below 8.
      // recalculateStats fills the delta fields the rows below read. tick zeroes them on almost
      // every key, so the preview follows the cursor.
      if(lastIndex == 1 && super.entries != null && super.page < super.entries.length && super.entries[super.page][3] < 8) {
         super.recalculateStats(super.entries[super.page]);
      }

      // HP row: the value is drawn 25 right and 2 below the icon. The colour argument is 17 when
      // the preview raises maximum HP, 18 when it lowers it, and 14 otherwise. A changed value
      // gets a trailing '@'.
      short[] hpPos = super.canvas.getSpritePosition(null, super.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selectedIndex, 22);
      super.canvas.drawSequenceFromVector(graphics, super.canvas.rowSet3, hpPos[0], hpPos[1], 16, 2, null);
      // Clamps current HP to maximum HP as a side effect of painting.
      if(super.state.player.hp[0] > super.state.player.hp[1]) {
         super.state.player.hp[0] = super.state.player.hp[1];
      }

      if(super.maxHpDelta > 0) {
         super.state.canvas.drawTextSprites(graphics, hpPos[0] + 25, hpPos[1] + 2, (new StringBuffer()).append(super.state.player.hp[1] + super.maxHpDelta).append("@").toString(), false, null, 17, 5);
      } else if(super.maxHpDelta < 0) {
         super.state.canvas.drawTextSprites(graphics, hpPos[0] + 25, hpPos[1] + 2, (new StringBuffer()).append(super.state.player.hp[1] + super.maxHpDelta).append("@").toString(), false, null, 18, 5);
      } else {
         super.state.canvas.drawTextSprites(graphics, hpPos[0] + 25, hpPos[1] + 2, (new StringBuffer()).append(super.state.player.hp[1]).toString(), false, null, 14, 5);
      }

      // The second resource row shows positions[6] as its maximum and clamps positions[4] to it,
      // using the same colour and marker scheme as HP.
      short[] spPos = super.canvas.getSpritePosition(null, super.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selectedIndex, 23);
      super.canvas.drawSequenceFromVector(graphics, super.canvas.rowSet3, spPos[0], spPos[1], 16, 3, null);
      if(super.state.player.positions[4] > super.state.player.positions[6]) {
         super.state.player.positions[4] = super.state.player.positions[6];
      }

      if(super.maxMpDelta > 0) {
         super.state.canvas.drawTextSprites(graphics, spPos[0] + 25, spPos[1] + 2, (new StringBuffer()).append(super.state.player.positions[6] + super.maxMpDelta).append("@").toString(), false, null, 17, 5);
      } else if(super.maxMpDelta < 0) {
         super.state.canvas.drawTextSprites(graphics, spPos[0] + 25, spPos[1] + 2, (new StringBuffer()).append(super.state.player.positions[6] + super.maxMpDelta).append("@").toString(), false, null, 18, 5);
      } else {
         super.state.canvas.drawTextSprites(graphics, spPos[0] + 25, spPos[1] + 2, (new StringBuffer()).append(super.state.player.positions[6]).toString(), false, null, 14, 5);
      }

      // Attack shown is positions[21] plus twice positions[7] plus the preview delta, so 30 and 5
      // give 40. refineItem raises positions[21] when a weapon is refined.
      short[] attackPos = super.canvas.getSpritePosition(null, super.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selectedIndex, 20);
      super.canvas.drawSequenceFromVector(graphics, super.canvas.rowSet3, attackPos[0], attackPos[1], 16, 8, null);
      if(super.attackDelta > 0) {
         super.state.canvas.drawTextSprites(graphics, attackPos[0] + 25, attackPos[1] + 2, (new StringBuffer()).append(super.state.player.positions[21] + (super.state.player.positions[7] << 1) + super.attackDelta).append("@").toString(), false, null, 17, 5);
      } else if(super.attackDelta < 0) {
         super.state.canvas.drawTextSprites(graphics, attackPos[0] + 25, attackPos[1] + 2, (new StringBuffer()).append(super.state.player.positions[21] + (super.state.player.positions[7] << 1) + super.attackDelta).append("@").toString(), false, null, 18, 5);
      } else {
         super.state.canvas.drawTextSprites(graphics, attackPos[0] + 25, attackPos[1] + 2, (new StringBuffer()).append(super.state.player.positions[21] + (super.state.player.positions[7] << 1)).toString(), false, null, 14, 5);
      }

      // Defense shown is positions[12] + [8] + [9] plus the delta, scaled up 5 percent per level
      // of skill 16 with integer division. A sum of 40 at skill level 2 gives 40 * 110 / 100 = 44.
      short[] defensePos = super.canvas.getSpritePosition(null, super.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selectedIndex, 21);
      super.canvas.drawSequenceFromVector(graphics, super.canvas.rowSet3, defensePos[0], defensePos[1], 16, 9, null);
      if(super.defenseDelta > 0) {
         super.state.canvas.drawTextSprites(graphics, defensePos[0] + 25, defensePos[1] + 2, (new StringBuffer()).append((super.state.player.positions[12] + super.state.player.positions[8] + super.state.player.positions[9] + super.defenseDelta) * (100 + super.state.player.skillLevels[16][1] * 5) / 100).append("@").toString(), false, null, 17, 5);
      } else if(super.defenseDelta < 0) {
         super.state.canvas.drawTextSprites(graphics, defensePos[0] + 25, defensePos[1] + 2, (new StringBuffer()).append((super.state.player.positions[12] + super.state.player.positions[8] + super.state.player.positions[9] + super.defenseDelta) * (100 + super.state.player.skillLevels[16][1] * 5) / 100).append("@").toString(), false, null, 18, 5);
      } else {
         super.state.canvas.drawTextSprites(graphics, defensePos[0] + 25, defensePos[1] + 2, (new StringBuffer()).append((super.state.player.positions[12] + super.state.player.positions[8] + super.state.player.positions[9]) * (100 + super.state.player.skillLevels[16][1] * 5) / 100).toString(), false, null, 14, 5);
      }

      // The weapon's enchant id in equipment[0][4] chooses a stat by its remainder mod 5 and a
      // size by its quotient. Remainder 4 feeds crit with (id / 5 + 1) * 5, so id 4 adds 5 and id
      // 9 adds 10.
      short[] critPos = super.canvas.getSpritePosition(null, super.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selectedIndex, 26);
      super.canvas.drawSequenceFromVector(graphics, super.canvas.rowSet3, critPos[0], critPos[1], 16, 11, null);
      int critBonus = 0;
      if(super.state.player.equipment[0][4] % 5 == 4 && super.state.player.equipment[0][4] > 0) {
         critBonus = (super.state.player.equipment[0][4] / 5 + 1) * 5;
      }

      if(super.critDelta > 0) {
         // The short sums resistances[1], positions[8] / 28, the delta, the enchant bonus and
         // skill 7's level; positions[8] of 56 contributes 2.
         short value = (short)(super.state.player.resistances[1] + super.state.player.positions[8] / 28 + super.critDelta + critBonus + super.state.player.skillLevels[7][1]);
         // A changed percentage is drawn in two passes from the same origin. The first pass draws
         // a '%' after one '$' per digit of value, in colour 14. The second draws the number and
         // '$@' in the change colour. 42 uses '$$%'; 0 to 9, or any negative value, uses '$%'.
         if(value / 100 > 0) {
            super.state.canvas.drawTextSprites(graphics, critPos[0] + 25, critPos[1] + 2, "$$$%", false, null, 14, 5);
         } else if(value / 10 > 0) {
            super.state.canvas.drawTextSprites(graphics, critPos[0] + 25, critPos[1] + 2, "$$%", false, null, 14, 5);
         } else {
            super.state.canvas.drawTextSprites(graphics, critPos[0] + 25, critPos[1] + 2, "$%", false, null, 14, 5);
         }

         super.state.canvas.drawTextSprites(graphics, critPos[0] + 25, critPos[1] + 2, (new StringBuffer(String.valueOf(value))).append("$@").toString(), false, null, 17, 5);
      } else if(super.critDelta < 0) {
         short value = (short)(super.state.player.resistances[1] + super.state.player.positions[8] / 28 + super.critDelta + critBonus + super.state.player.skillLevels[7][1]);
         if(value / 100 > 0) {
            super.state.canvas.drawTextSprites(graphics, critPos[0] + 25, critPos[1] + 2, "$$$%", false, null, 14, 5);
         } else if(value / 10 > 0) {
            super.state.canvas.drawTextSprites(graphics, critPos[0] + 25, critPos[1] + 2, "$$%", false, null, 14, 5);
         } else {
            super.state.canvas.drawTextSprites(graphics, critPos[0] + 25, critPos[1] + 2, "$%", false, null, 14, 5);
         }

         super.state.canvas.drawTextSprites(graphics, critPos[0] + 25, critPos[1] + 2, (new StringBuffer(String.valueOf(value))).append("$@").toString(), false, null, 18, 5);
      } else {
         // With no preview, the number and '%' are drawn in a single pass in colour 14.
         super.state.canvas.drawTextSprites(graphics, critPos[0] + 25, critPos[1] + 2, (new StringBuffer()).append(super.state.player.resistances[1] + critBonus + super.state.player.positions[8] / 28 + super.state.player.skillLevels[7][1]).append("%").toString(), false, null, 14, 5);
      }

      short[] hitPos = super.canvas.getSpritePosition(null, super.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selectedIndex, 25);
      super.canvas.drawSequenceFromVector(graphics, super.canvas.rowSet3, hitPos[0], hitPos[1], 16, 16, null);
      // Hit rate has no preview: a fixed 85 plus skill 24's level, so level 3 shows 88%.
      super.state.canvas.drawTextSprites(graphics, hitPos[0] + 25, hitPos[1] + 2, (new StringBuffer()).append(85 + super.state.player.skillLevels[24][1]).append("%").toString(), false, null, 14, 5);
      short[] dodgePos = super.canvas.getSpritePosition(null, super.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selectedIndex, 24);
      super.canvas.drawSequenceFromVector(graphics, super.canvas.rowSet3, dodgePos[0], dodgePos[1], 16, 10, null);
      // Enchant ids with remainder 3 feed dodge; id 8 adds (8 / 5 + 1) * 5 = 10.
      int dodgeBonus = 0;
      if(super.state.player.equipment[0][4] % 5 == 3 && super.state.player.equipment[0][4] > 0) {
         dodgeBonus = (super.state.player.equipment[0][4] / 5 + 1) * 5;
      }

      if(super.dodgeDelta > 0) {
         // Dodge sums spellBonus, positions[8] / 28, resistances[0], the enchant bonus, the delta
         // and skill 6's level. It also adds (positions[24] plus ten times skill 26's level when
         // charmLevel is above 0) / 14. With positions[24] at 20 and skill 26 at level 1, that
         // term is (20 + 10) / 14 = 2.
         short value = (short)(super.state.player.spellBonus + super.state.player.positions[8] / 28 + (super.state.player.positions[24] + (super.state.player.charmLevel > 0?super.state.player.skillLevels[26][1] * 10:0)) / 14 + super.state.player.resistances[0] + dodgeBonus + super.dodgeDelta + super.state.player.skillLevels[6][1]);
         if(value / 100 > 0) {
            super.state.canvas.drawTextSprites(graphics, dodgePos[0] + 25, dodgePos[1] + 2, "$$$%", false, null, 14, 5);
         } else if(value / 10 > 0) {
            super.state.canvas.drawTextSprites(graphics, dodgePos[0] + 25, dodgePos[1] + 2, "$$%", false, null, 14, 5);
         } else {
            super.state.canvas.drawTextSprites(graphics, dodgePos[0] + 25, dodgePos[1] + 2, "$%", false, null, 14, 5);
         }

         super.state.canvas.drawTextSprites(graphics, dodgePos[0] + 25, dodgePos[1] + 2, (new StringBuffer(String.valueOf(value))).append("$@").toString(), false, null, 17, 5);
      } else if(super.dodgeDelta < 0) {
         short value = (short)(super.state.player.spellBonus + super.state.player.positions[8] / 28 + (super.state.player.positions[24] + (super.state.player.charmLevel > 0?super.state.player.skillLevels[26][1] * 10:0)) / 14 + super.state.player.resistances[0] + dodgeBonus + super.dodgeDelta + super.state.player.skillLevels[6][1]);
         if(value / 100 > 0) {
            super.state.canvas.drawTextSprites(graphics, dodgePos[0] + 25, dodgePos[1] + 2, "$$$%", false, null, 14, 5);
         } else if(value / 10 > 0) {
            super.state.canvas.drawTextSprites(graphics, dodgePos[0] + 25, dodgePos[1] + 2, "$$%", false, null, 14, 5);
         } else {
            super.state.canvas.drawTextSprites(graphics, dodgePos[0] + 25, dodgePos[1] + 2, "$%", false, null, 14, 5);
         }

         super.state.canvas.drawTextSprites(graphics, dodgePos[0] + 25, dodgePos[1] + 2, (new StringBuffer(String.valueOf(value))).append("$@").toString(), false, null, 18, 5);
      } else {
         super.state.canvas.drawTextSprites(graphics, dodgePos[0] + 25, dodgePos[1] + 2, (new StringBuffer(String.valueOf(super.state.player.spellBonus + super.state.player.positions[8] / 28 + (super.state.player.positions[24] + (super.state.player.charmLevel > 0?super.state.player.skillLevels[26][1] * 10:0)) / 14 + super.state.player.resistances[0] + dodgeBonus + super.state.player.skillLevels[6][1]))).append("%").toString(), false, null, 14, 5);
      }

      short[] resistPos = super.canvas.getSpritePosition(null, super.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selectedIndex, 28);
      super.canvas.drawSequenceFromVector(graphics, super.canvas.rowSet3, resistPos[0], resistPos[1], 16, 15, null);
      // Remainder 1 feeds this row: resistances[4] plus extraA, the enchant bonus and three times
      // skill 24's level, so skill level 2 adds 6.
      int resistBonus = 0;
      if(super.state.player.equipment[0][4] % 5 == 1 && super.state.player.equipment[0][4] > 0) {
         resistBonus = (super.state.player.equipment[0][4] / 5 + 1) * 5;
      }

      if(super.extraA > 0) {
         short value = (short)(super.state.player.resistances[4] + super.extraA + resistBonus + 3 * super.state.player.skillLevels[24][1]);
         if(value / 100 > 0) {
            super.state.canvas.drawTextSprites(graphics, resistPos[0] + 25, resistPos[1] + 2, "$$$%", false, null, 14, 5);
         } else if(value / 10 > 0) {
            super.state.canvas.drawTextSprites(graphics, resistPos[0] + 25, resistPos[1] + 2, "$$%", false, null, 14, 5);
         } else {
            super.state.canvas.drawTextSprites(graphics, resistPos[0] + 25, resistPos[1] + 2, "$%", false, null, 14, 5);
         }

         super.state.canvas.drawTextSprites(graphics, resistPos[0] + 25, resistPos[1] + 2, (new StringBuffer(String.valueOf(value))).append("$@").toString(), false, null, 17, 5);
      } else if(super.extraA < 0) {
         short value = (short)(super.state.player.resistances[4] + super.extraA + resistBonus + 3 * super.state.player.skillLevels[24][1]);
         if(value / 100 > 0) {
            super.state.canvas.drawTextSprites(graphics, resistPos[0] + 25, resistPos[1] + 2, "$$$%", false, null, 14, 5);
         } else if(value / 10 > 0) {
            super.state.canvas.drawTextSprites(graphics, resistPos[0] + 25, resistPos[1] + 2, "$$%", false, null, 14, 5);
         } else {
            super.state.canvas.drawTextSprites(graphics, resistPos[0] + 25, resistPos[1] + 2, "$%", false, null, 14, 5);
         }

         super.state.canvas.drawTextSprites(graphics, resistPos[0] + 25, resistPos[1] + 2, (new StringBuffer(String.valueOf(value))).append("$@").toString(), false, null, 18, 5);
      } else {
         super.state.canvas.drawTextSprites(graphics, resistPos[0] + 25, resistPos[1] + 2, (new StringBuffer()).append(super.state.player.resistances[4] + resistBonus + 3 * super.state.player.skillLevels[24][1]).append("%").toString(), false, null, 14, 5);
      }

      short[] blockPos = super.canvas.getSpritePosition(null, super.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selectedIndex, 29);
      super.canvas.drawSequenceFromVector(graphics, super.canvas.rowSet3, blockPos[0], blockPos[1], 16, 17, null);
      // Block row: resistances[2] plus extraB and skill 17's level. No enchant remainder maps to
      // it.
      if(super.extraB > 0) {
         short value = (short)(super.state.player.resistances[2] + super.extraB + super.state.player.skillLevels[17][1]);
         if(value / 100 > 0) {
            super.state.canvas.drawTextSprites(graphics, blockPos[0] + 25, blockPos[1] + 2, "$$$%", false, null, 14, 5);
         } else if(value / 10 > 0) {
            super.state.canvas.drawTextSprites(graphics, blockPos[0] + 25, blockPos[1] + 2, "$$%", false, null, 14, 5);
         } else {
            super.state.canvas.drawTextSprites(graphics, blockPos[0] + 25, blockPos[1] + 2, "$%", false, null, 14, 5);
         }

         super.state.canvas.drawTextSprites(graphics, blockPos[0] + 25, blockPos[1] + 2, (new StringBuffer(String.valueOf(value))).append("$@").toString(), false, null, 17, 5);
      } else if(super.extraB < 0) {
         short value = (short)(super.state.player.resistances[2] + super.extraB + super.state.player.skillLevels[17][1]);
         if(value / 100 > 0) {
            super.state.canvas.drawTextSprites(graphics, blockPos[0] + 25, blockPos[1] + 2, "$$$%", false, null, 14, 5);
         } else if(value / 10 > 0) {
            super.state.canvas.drawTextSprites(graphics, blockPos[0] + 25, blockPos[1] + 2, "$$%", false, null, 14, 5);
         } else {
            super.state.canvas.drawTextSprites(graphics, blockPos[0] + 25, blockPos[1] + 2, "$%", false, null, 14, 5);
         }

         super.state.canvas.drawTextSprites(graphics, blockPos[0] + 25, blockPos[1] + 2, (new StringBuffer(String.valueOf(value))).append("$@").toString(), false, null, 18, 5);
      } else {
         super.state.canvas.drawTextSprites(graphics, blockPos[0] + 25, blockPos[1] + 2, (new StringBuffer()).append(super.state.player.resistances[2] + super.state.player.skillLevels[17][1]).append("%").toString(), false, null, 14, 5);
      }

      short[] piercePos = super.canvas.getSpritePosition(null, super.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selectedIndex, 30);
      super.canvas.drawSequenceFromVector(graphics, super.canvas.rowSet3, piercePos[0], piercePos[1], 16, 18, null);
      // Remainder 2 feeds this row, which sums resistances[3], extraC, the enchant bonus and skill
      // 25's level.
      int pierceBonus = 0;
      if(super.state.player.equipment[0][4] % 5 == 2 && super.state.player.equipment[0][4] > 0) {
         pierceBonus = (super.state.player.equipment[0][4] / 5 + 1) * 5;
      }

      if(super.extraC > 0) {
         short value = (short)(super.state.player.resistances[3] + super.extraC + pierceBonus + super.state.player.skillLevels[25][1]);
         if(value / 100 > 0) {
            super.state.canvas.drawTextSprites(graphics, piercePos[0] + 25, piercePos[1] + 2, "$$$%", false, null, 14, 5);
         } else if(value / 10 > 0) {
            super.state.canvas.drawTextSprites(graphics, piercePos[0] + 25, piercePos[1] + 2, "$$%", false, null, 14, 5);
         } else {
            super.state.canvas.drawTextSprites(graphics, piercePos[0] + 25, piercePos[1] + 2, "$%", false, null, 14, 5);
         }

         super.state.canvas.drawTextSprites(graphics, piercePos[0] + 25, piercePos[1] + 2, (new StringBuffer(String.valueOf(value))).append("$@").toString(), false, null, 17, 5);
      } else if(super.extraC < 0) {
         short value = (short)(super.state.player.resistances[3] + super.extraC + pierceBonus + super.state.player.skillLevels[25][1]);
         if(value / 100 > 0) {
            super.state.canvas.drawTextSprites(graphics, piercePos[0] + 25, piercePos[1] + 2, "$$$%", false, null, 14, 5);
         } else if(value / 10 > 0) {
            super.state.canvas.drawTextSprites(graphics, piercePos[0] + 25, piercePos[1] + 2, "$$%", false, null, 14, 5);
         } else {
            super.state.canvas.drawTextSprites(graphics, piercePos[0] + 25, piercePos[1] + 2, "$%", false, null, 14, 5);
         }

         super.state.canvas.drawTextSprites(graphics, piercePos[0] + 25, piercePos[1] + 2, (new StringBuffer(String.valueOf(value))).append("$@").toString(), false, null, 18, 5);
      } else {
         super.state.canvas.drawTextSprites(graphics, piercePos[0] + 25, piercePos[1] + 2, (new StringBuffer()).append(super.state.player.resistances[3] + pierceBonus + super.state.player.skillLevels[25][1]).append("%").toString(), false, null, 14, 5);
      }

      short[] luckPos = super.canvas.getSpritePosition(null, super.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selectedIndex, 27);
      super.canvas.drawSequenceFromVector(graphics, super.canvas.rowSet3, luckPos[0], luckPos[1], 16, 24, null);
      // Remainder 0 feeds this row with (id / 5) * 5, without the +1; the > 0 test leaves out id
      // 0. Id 5 adds 5 and id 10 adds 10, the same 5 per tier as the other remainders.
      int luckBonus = 0;
      if(super.state.player.equipment[0][4] % 5 == 0 && super.state.player.equipment[0][4] > 0) {
         luckBonus = (super.state.player.equipment[0][4] / 5) * 5;
      }

      if(super.extraD > 0) {
         // Sums resistances[5], extraD and the enchant bonus, plus five times skill 26's level
         // while charmLevel is above 0.
         short value = (short)(super.state.player.resistances[5] + super.extraD + luckBonus + (super.state.player.charmLevel > 0?super.state.player.skillLevels[26][1] * 5:0));
         if(value / 100 > 0) {
            super.state.canvas.drawTextSprites(graphics, luckPos[0] + 25, luckPos[1] + 2, "$$$%", false, null, 14, 5);
         } else if(value / 10 > 0) {
            super.state.canvas.drawTextSprites(graphics, luckPos[0] + 25, luckPos[1] + 2, "$$%", false, null, 14, 5);
         } else {
            super.state.canvas.drawTextSprites(graphics, luckPos[0] + 25, luckPos[1] + 2, "$%", false, null, 14, 5);
         }

         super.state.canvas.drawTextSprites(graphics, luckPos[0] + 25, luckPos[1] + 2, (new StringBuffer(String.valueOf(value))).append("$@").toString(), false, null, 17, 5);
      } else if(super.extraD < 0) {
         short value = (short)(super.state.player.resistances[5] + super.extraD + luckBonus + (super.state.player.charmLevel > 0?super.state.player.skillLevels[26][1] * 5:0));
         if(value / 100 > 0) {
            super.state.canvas.drawTextSprites(graphics, luckPos[0] + 25, luckPos[1] + 2, "$$$%", false, null, 14, 5);
         } else if(value / 10 > 0) {
            super.state.canvas.drawTextSprites(graphics, luckPos[0] + 25, luckPos[1] + 2, "$$%", false, null, 14, 5);
         } else {
            super.state.canvas.drawTextSprites(graphics, luckPos[0] + 25, luckPos[1] + 2, "$%", false, null, 14, 5);
         }

         super.state.canvas.drawTextSprites(graphics, luckPos[0] + 25, luckPos[1] + 2, (new StringBuffer(String.valueOf(value))).append("$@").toString(), false, null, 18, 5);
      } else {
         super.state.canvas.drawTextSprites(graphics, luckPos[0] + 25, luckPos[1] + 2, (new StringBuffer()).append(super.state.player.resistances[5] + luckBonus + (super.state.player.charmLevel > 0?super.state.player.skillLevels[26][1] * 5:0)).append("%").toString(), false, null, 14, 5);
      }

      // equipment slots
      for(int i = 0; i < 7; ++i) {
         // Slots 0 to 6 sit at anchor points 8 to 14 on frame backgrounds. Slot 0 gets an extra
         // sprite on its left and slot 6 one on its right. markX and markY remember the selected
         // slot's position for the blinking cursor.
         short[] slotPos = super.canvas.getSpritePosition(null, super.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selectedIndex, i + 8);
         super.canvas.drawSequenceFromVector(graphics, super.canvas.cursorSprites, slotPos[0], slotPos[1], 4, 4, null);
         if(i == 0) {
            super.canvas.drawSequenceFromVector(graphics, super.canvas.rowSet3, slotPos[0] - 22, slotPos[1] - 7, 5, 3, null);
         }

         if(i == 6) {
            super.canvas.drawSequenceFromVector(graphics, super.canvas.rowSet3, slotPos[0] + 8, slotPos[1] - 7, 5, 4, null);
         }

         if(i == super.slot) {
            markX = slotPos[0];
            markY = slotPos[1];
         }

         // An item icon is drawn when the slot's id in positions[15 + i] is above 0, using frame i
         // + 1. Slot 0 uses frame 0 instead when equipment[0][3] is 1. Slot 6 never shows an item
         // and is drawn with frame 7.
         if(super.state.player.positions[i + 15] > 0 && i != 6) {
            if(i == 0 && super.state.player.equipment[0][3] == 1) {
               super.canvas.drawSequenceFromVector(graphics, super.canvas.rowSet3, slotPos[0] - 7, slotPos[1] - 7, 9, i, null);
            } else {
               super.canvas.drawSequenceFromVector(graphics, super.canvas.rowSet3, slotPos[0] - 7, slotPos[1] - 7, 9, i + 1, null);
            }
         }

         if(i == 6) {
            super.canvas.drawSequenceFromVector(graphics, super.canvas.rowSet3, slotPos[0] - 7, slotPos[1] - 7, 9, 7, null);
         }
      }

      // The slot cursor alternates between frames 11 and 12, switching every 4 frame ticks. It
      // appears only while the slot column holds the cursor in the forge view.
      if(markX != -1 && markY != -1 && lastIndex == 0 && focusIndex == 1) {
         int frame = super.state.frameTicks[0] / 4 % 2;
         super.canvas.drawSequenceFromVector(graphics, super.canvas.cursorSprites, markX, markY, frame + 11, -1, null);
      }

      // The gold amount is drawn 18 right of the icon at anchor point 15.
      short[] goldPos = super.canvas.getSpritePosition(null, super.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selectedIndex, 15);
      super.canvas.drawSequenceFromVector(graphics, super.canvas.rowSet3, goldPos[0], goldPos[1], 21, 0, null);
      super.state.canvas.drawTextSprites(graphics, goldPos[0] + 18, goldPos[1] + 5, (new StringBuffer(String.valueOf(super.state.player.gold))).toString(), false, null, 14, 4);

      // inventory grid
      short[] gridTop = super.canvas.getSpritePosition(null, super.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selectedIndex, 18);
      // The grid area spans anchor points 18 and 19.
      short gridX = gridTop[0];
      short gridY = gridTop[1];
      short[] gridBottom = super.canvas.getSpritePosition(null, super.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selectedIndex, 19);
      byte cellSize = super.gridSize[2];
      byte columns = super.gridSize[0];
      // Centres the grid horizontally: the spare width left after the column offsets and one
      // 16-pixel cell is halved, then 2 is subtracted. A 110-wide area with 6 columns of 16 gives
      // (110 - 80 - 16) / 2 - 2 = 5.
      int offsetX = (gridBottom[0] - gridX - cellSize * (columns - 1) - 16) / 2 - 2;
      // Vertical centring uses the same formula over the visible rows, without the -2.
      int offsetY = (gridBottom[1] - gridY - cellSize * (super.gridSize[1] - 1) - 16) / 2;
      // Rounds level / columns up: level 20 with 6 columns gives 3 + (2 + 5) / 6 = 4 rows, while
      // 18 gives exactly 3.
      int rowCount = super.level / columns + (super.level % columns + (columns - 1)) / columns;
      int visibleRows = rowCount;
      // At most gridSize[1] rows fit, so a longer list is shown one screen at a time.
      if(rowCount > super.gridSize[1]) {
         visibleRows = super.gridSize[1];
      }

      // First index of the screen that holds the cursor, found by rounding page down to a multiple
      // of rows times columns. Page 25 with 18 cells per screen starts at 18.
      int pageStart = super.page / (visibleRows * columns) * (visibleRows * columns);
      int cellY = gridY + offsetY;
      int index = 0;

      for(int row = 0; row < visibleRows; ++row) {
         for(int col = 0; col < columns; ++col) {
            // Cells are laid out row by row from pageStart. Cells at or past level are skipped,
            // and the check after the inner loop also ends the rows.
            index = row * columns + col + pageStart;
            int cellX = gridX + col * cellSize + offsetX;
            if(index >= super.level) {
               break;
            }

            // Every cell below level gets a background. Only indices inside entries get an icon
            // and a count, because level can exceed the number of entries.
            super.canvas.drawSequenceFromVector(graphics, super.canvas.cursorSprites, cellX + 8, cellY + 8, 4, 4, null);
            if(super.entries != null && index < super.entries.length) {
               // The icon frame is the entry's type in column 3 minus 1. The count in column 2
               // starts 5 pixels further left when it is above 9.
               super.canvas.drawSequenceFromVector(graphics, super.canvas.rowSet3, cellX + 1, cellY + 1, 9, super.entries[index][3] - 1, null);
               if(super.entries[index][2] > 9) {
                  super.state.canvas.drawTextSprites(graphics, cellX + 6, cellY + 7, (new StringBuffer()).append(super.entries[index][2]).toString(), false, null, 6, 5);
               } else {
                  super.state.canvas.drawTextSprites(graphics, cellX + 11, cellY + 7, (new StringBuffer()).append(super.entries[index][2]).toString(), false, null, 6, 5);
               }
            }

            // The grid cursor is placed at the cell centre, reusing markX and markY. This is why
            // the slot cursor had to be drawn before the grid loop overwrote them.
            if(index == super.page) {
               markX = cellX + 8;
               markY = cellY + 8;
            }
         }

         if(index >= super.level) {
            break;
         }

         cellY += cellSize;
      }

      if(markX != -1 && markY != -1 && lastIndex == 1 && focusIndex == 1) {
         int frame = super.state.frameTicks[0] / 4 % 2;
         super.canvas.drawSequenceFromVector(graphics, super.canvas.cursorSprites, markX, markY, frame + 11, -1, null);
      }

      // A scrollbar appears only when level exceeds one screen of 18 cells. pageCount is level /
      // 18. The thumb sits at 0 on the first screen, at 11 on the last, and at 11 / (pageCount -
      // 1) times the screen number in between. With 3 screens, screen 1 gets 11 / 2 * 1 = 5.
      if(super.level > super.gridSize[0] * super.gridSize[1]) {
         int pageCount = super.level / (super.gridSize[0] * super.gridSize[1]);
         int barOffset;
         if(pageStart / (visibleRows * columns) == 0) {
            barOffset = 0;
         } else if(pageStart / (visibleRows * columns) == pageCount - 1) {
            barOffset = 11;
         } else {
            barOffset = 11 / (pageCount - 1) * (pageStart / (visibleRows * columns));
         }

         super.canvas.drawSequenceFromVector(graphics, super.canvas.cursorSprites, gridBottom[0] - 9, gridBottom[1] - 33, 4, 2, null);
         super.canvas.drawSequenceFromVector(graphics, super.canvas.cursorSprites, gridBottom[0] - 9, gridBottom[1] - 4, 4, 3, null);
         super.canvas.drawSequenceFromVector(graphics, super.canvas.rowSet5, gridBottom[0] - 8, gridBottom[1] - 28, 11, 0, null);
         super.canvas.drawSequenceFromVector(graphics, super.canvas.rowSet5, gridBottom[0] - 7, gridBottom[1] - 28 + barOffset, 11, 1, null);
      }

      // The description box spans anchor points 16 and 17. The title describes the grid cell or
      // the slot, depending on lastIndex.
      short[] descTop = super.canvas.getSpritePosition(null, super.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selectedIndex, 16);
      short descX = descTop[0];
      short descY = descTop[1];
      short[] descBottom = super.canvas.getSpritePosition(null, super.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selectedIndex, 17);
      String title = this.describeItemTitle(lastIndex == 1?super.page:super.slot);
      // Field 15 of the item's textSet0 record picks the title colour. Values 0 and 1 share a
      // colour, and values outside 0 to 6 keep the colour last set. Gear types below 8 use their
      // id directly, other types add itemOffset, and types 13 and up stay at 0.
      int rarity = 0;
      if(lastIndex == 0) {
         if(super.state.player.positions[15 + super.slot] > 0 && super.slot != 6) {
            rarity = GameCanvas.decodeField(super.canvas.textSet0, super.state.player.positions[15 + super.slot] - 1, 15, 0, null, false);
         }
      } else if(lastIndex == 1 && super.entries != null && super.page < super.entries.length && super.entries[super.page][3] < 13) {
         int itemId = super.entries[super.page][3] < 8?super.entries[super.page][0]:super.entries[super.page][0] + super.state.player.itemOffset;
         rarity = GameCanvas.decodeField(super.canvas.textSet0, itemId, 15, 0, null, false);
      }

      switch(rarity) {
      case 0:
      case 1:
         graphics.setColor(0);
         break;
      case 2:
         graphics.setColor(444697);
         break;
      case 3:
         graphics.setColor(5679871);
         break;
      case 4:
         graphics.setColor(12648664);
         break;
      case 5:
         graphics.setColor(16339479);
         break;
      case 6:
         graphics.setColor(16711680);
         break;
      default:
         break;
      }

      if(focusIndex == 1) {
         // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the title is centred across the
         // screen.
         graphics.drawString(title, GameCanvas.screenWidth / 2, descY + 2 + 2, 17);
         // Extra lines are built only for an occupied slot other than 6, or for an existing grid
         // entry. The entries[page] reads below rely on this check.
         if(lastIndex == 0 && super.state.player.positions[15 + super.slot] > 0 && super.slot != 6 || lastIndex == 1 && super.entries != null && super.page < super.entries.length) {
            String extra = "";
            // Slot 0 or grid types 1 and 2 add an enchant line. The name is field 13 of record
            // enchant id + enchantBase - 1, or a fixed placeholder when the id is 0.
            if(lastIndex == 0 && super.slot == 0 || lastIndex == 1 && (super.entries[super.page][3] == 1 || super.entries[super.page][3] == 2)) {
               String[] enchantName = new String[]{""};
               if((lastIndex == 0?super.state.player.equipment[0][4]:super.entries[super.page][4]) > 0) {
                  GameCanvas.decodeField(super.canvas.textSet0, (lastIndex == 0?super.state.player.equipment[0][4]:super.entries[super.page][4]) + super.state.player.enchantBase - 1, 13, 0, enchantName, false);
               } else {
                  enchantName[0] = "Kh\u00f4ng c\u00f3";
               }

               extra = (new StringBuffer(String.valueOf(extra))).append("\n\u9644\u9b54\uff1a").append(enchantName[0]).toString();
            }

            // readSocketCount takes an item record index. Equipped slots store id + 1, hence the -
            // 1. Grid entries of type 8 and above get no socket lines.
            byte socketCount = this.readSocketCount(lastIndex == 1?super.entries[super.page][0]:super.state.player.positions[15 + super.slot] - 1);
            if(socketCount > 0 && lastIndex == 0 || socketCount > 0 && lastIndex == 1 && super.entries[super.page][3] < 8) {
               for(int i = 0; i < socketCount; ++i) {
                  String[] gemName = new String[]{""};
                  // Socket i's gem id is column 5 + i of the equipment or entry row. Its name is
                  // field 13 of record gem id + gemBase - 1.
                  if((lastIndex == 0?super.state.player.equipment[super.slot][i + 5]:super.entries[super.page][i + 5]) > 0) {
                     GameCanvas.decodeField(super.canvas.textSet0, (lastIndex == 0?super.state.player.equipment[super.slot][i + 5]:super.entries[super.page][i + 5]) + super.state.player.gemBase - 1, 13, 0, gemName, false);
                  } else {
                     gemName[0] = "Kh\u00f4ng c\u00f3";
                  }

                  extra = (new StringBuffer(String.valueOf(extra))).append("\n\u5b54").append(i + 1).append("\uff1a").append(gemName[0]).toString();
               }
            }

            // The refine level is column 8. The shown bonus is field 15 of the item record times
            // GameState.refineBonus(level). Weapons (slot 0, or grid types below 3) get it tripled
            // and the first label. If field 15 is 4 and refineBonus returns 2, a weapon shows 24.
            if(lastIndex == 0 && super.state.player.equipment[super.slot][8] > 0 || lastIndex == 1 && super.entries[super.page][8] > 0) {
               String refineText = (new StringBuffer(String.valueOf(extra))).append("\n\u7cbe\u70bc:+").toString();
               if(lastIndex == 0) {
                  int bonus = GameCanvas.decodeField(super.canvas.textSet0, super.state.player.positions[15 + super.slot] - 1, 15, 0, null, false) * GameState.refineBonus(super.state.player.equipment[super.slot][8]);
                  String withValue = (new StringBuffer(String.valueOf(refineText))).append(super.slot == 0?bonus * 3:bonus).toString();
                  extra = (new StringBuffer(String.valueOf(withValue))).append(super.slot == 0?"T\u1ea5n c\u00f4ng":"Qu\u1ed1c ph\u00f2ng").toString();
               } else {
                  int bonus = GameCanvas.decodeField(super.canvas.textSet0, super.entries[super.page][0], 15, 0, null, false) * GameState.refineBonus(super.entries[super.page][8]);
                  String withValue = (new StringBuffer(String.valueOf(refineText))).append(super.entries[super.page][3] < 3?bonus * 3:bonus).toString();
                  extra = (new StringBuffer(String.valueOf(withValue))).append(super.entries[super.page][3] < 3?"T\u1ea5n c\u00f4ng":"Qu\u1ed1c ph\u00f2ng").toString();
               }
            }

            // The body is describeItem plus the extra lines, wrapped to the box width. It is
            // rebuilt every frame, so descLines always follows the current selection.
            this.descLines = super.canvas.wrapText((new StringBuffer(String.valueOf(this.describeItem(lastIndex == 1?super.page:super.slot)))).append(extra).toString(), descBottom[0] - descX, false, 0, true);
            // Clips drawing to the lower half of the description box, minus a pixel at each edge,
            // so scrolling lines are cut off at its borders.
            graphics.setClip(GameCanvas.screenWidth / 2 - (descBottom[0] - descX) / 2, descY + (descBottom[1] - descY) / 2 + 1, descBottom[0] - descX, (descBottom[1] - descY) / 2 - 2);
            int lineLimit = descBottom[1] - descY;
            // lineY starts where a single line would sit vertically centred in that lower half.
            // Each line's y adds the box midpoint and subtracts textScrollY.
            int lineY = ((descBottom[1] - descY) / 2 - super.canvas.lineHeight) / 2 + 2;

            // The loop ends at the last entry of descLines; the clip hides any line outside the
            // half box.
            for(int line = 0; line < lineLimit; ++line) {
               if(line >= this.descLines.length) {
                  break;
               }

               GameCanvas.drawTwoToneText(this.descLines[line], GameCanvas.screenWidth / 2 - (descBottom[0] - descX) / 2 + 1, (descBottom[1] + descY) / 2 + lineY - this.textScrollY, graphics, 5912108, 13669736, 20);
               lineY += super.canvas.lineHeight;
            }

            // slowly scroll long descriptions, pausing one line height between steps
            if(this.descLines.length > 1 && super.phase == 0) {
               this.textScrollTick += 2;
               // With a line height of 12, ticks 2 to 12 pause for six frames, then ticks 14 to 24
               // move the text 2 pixels a frame, 12 pixels or one line, and tick 26 resets the
               // counter. Any popup stops the scroll.
               if(this.textScrollTick > super.canvas.lineHeight) {
                  if(this.textScrollTick <= super.canvas.lineHeight << 1) {
                     this.textScrollY += 2;
                  } else {
                     this.textScrollTick = 0;
                  }
               }

               // Once the last line has scrolled past the top, both counters return to 0 and the
               // text restarts from its first line.
               if(this.textScrollY > (this.descLines.length - 1) * super.canvas.lineHeight) {
                  this.textScrollTick = 0;
                  this.textScrollY = 0;
               }
            }
         }
      }

      // Restores the full-screen clip so the popups and corner arrows are not cut to the
      // description area.
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      // Phase 1 is the action menu: one 24-pixel row per option in buffer, plus one row of
      // padding. The canvas cursor rectangle fields are set here every frame.
      if(super.phase == 1) {
         short menuHeight = (short)(24 * (super.buffer.length + 1));
         super.canvas.drawPanel(graphics, GameCanvas.screenWidth / 2 - 36 - 5, GameCanvas.screenHeight / 2 - menuHeight / 2, 82, menuHeight, 15196085, 12, 12, 1, 5, 1);
         this.paintArrows(graphics, GameCanvas.screenWidth / 2 - 36, GameCanvas.screenHeight / 2 + menuHeight / 2, 3);
         super.canvas.cursorX = GameCanvas.screenWidth / 2 - 36;
         super.canvas.cursorY = GameCanvas.screenHeight / 2 - menuHeight / 2 + 5;
         super.canvas.cursorX2 = GameCanvas.screenHeight / 2 - menuHeight / 2 + 48 + 5;
         super.canvas.cursorW = 72;
         super.canvas.cursorH = 20;

         for(int i = 0; i < super.buffer.length; ++i) {
            // Each label is menuLabels indexed by the flag number stored in buffer. The pointer on
            // row rows bounces 1 to 3 pixels as frameTicks / 2 cycles mod 3.
            GameCanvas.drawTwoToneText(super.menuLabels[super.buffer[i]], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - menuHeight / 2 + 5 + i * 24, graphics, 5912108, 13669736, 17);
            if(i == super.rows) {
               int bounce = super.state.frameTicks[0] / 2 % 3 + 1;
               super.canvas.drawSequenceFromVector(graphics, super.canvas.rowSet3, GameCanvas.screenWidth / 2 + 6 + bounce, GameCanvas.screenHeight / 2 - menuHeight / 2 + 5 + i * 24 + bounce + 10, 5, 2, null);
            }
         }
      }

      // Phase 2 is the details popup, rebuilt from the same title, description and extra lines as
      // the box. It reads entries[page] whenever lastIndex is 1, so it may only open on an
      // existing entry, which the menu path guarantees.
      if(super.phase == 2) {
         super.canvas.drawPanel(graphics, GameCanvas.screenWidth / 2 - 76 - 5, GameCanvas.screenHeight / 2 - 72, 162, 144, 15196085, 12, 12, 1, 5, 1);
         String extra = "";
         if(lastIndex == 0 && super.slot == 0 || lastIndex == 1 && (super.entries[super.page][3] == 1 || super.entries[super.page][3] == 2)) {
            String[] enchantName = new String[]{""};
            if((lastIndex == 0?super.state.player.equipment[0][4]:super.entries[super.page][4]) > 0) {
               GameCanvas.decodeField(super.canvas.textSet0, (lastIndex == 0?super.state.player.equipment[0][4]:super.entries[super.page][4]) + super.state.player.enchantBase - 1, 13, 0, enchantName, false);
            } else {
               enchantName[0] = "Kh\u00f4ng c\u00f3";
            }

            extra = (new StringBuffer(String.valueOf(extra))).append("\n\u9644\u9b54\uff1a").append(enchantName[0]).toString();
         }

         byte socketCount = this.readSocketCount(lastIndex == 1?super.entries[super.page][0]:super.state.player.positions[15 + super.slot] - 1);
         if(socketCount > 0 && lastIndex == 0 || socketCount > 0 && lastIndex == 1 && super.entries[super.page][3] < 8) {
            for(int i = 0; i < socketCount; ++i) {
               String[] gemName = new String[]{""};
               if((lastIndex == 0?super.state.player.equipment[super.slot][i + 5]:super.entries[super.page][i + 5]) > 0) {
                  GameCanvas.decodeField(super.canvas.textSet0, (lastIndex == 0?super.state.player.equipment[super.slot][i + 5]:super.entries[super.page][i + 5]) + super.state.player.gemBase - 1, 13, 0, gemName, false);
               } else {
                  gemName[0] = "Kh\u00f4ng c\u00f3";
               }

               extra = (new StringBuffer(String.valueOf(extra))).append("\n\u5b54").append(i + 1).append("\uff1a").append(gemName[0]).toString();
            }
         }

         if(lastIndex == 0 && super.state.player.equipment[super.slot][8] > 0 || lastIndex == 1 && super.entries[super.page][8] > 0) {
            String refineText = (new StringBuffer(String.valueOf(extra))).append("\n\u7cbe\u70bc:+").toString();
            if(lastIndex == 0) {
               int bonus = GameCanvas.decodeField(super.canvas.textSet0, super.state.player.positions[15 + super.slot] - 1, 15, 0, null, false) * GameState.refineBonus(super.state.player.equipment[super.slot][8]);
               String withValue = (new StringBuffer(String.valueOf(refineText))).append(super.slot == 0?bonus * 3:bonus).toString();
               extra = (new StringBuffer(String.valueOf(withValue))).append(super.slot == 0?"T\u1ea5n c\u00f4ng":"Qu\u1ed1c ph\u00f2ng").toString();
            } else {
               int bonus = GameCanvas.decodeField(super.canvas.textSet0, super.entries[super.page][0], 15, 0, null, false) * GameState.refineBonus(super.entries[super.page][8]);
               String withValue = (new StringBuffer(String.valueOf(refineText))).append(super.entries[super.page][3] < 3?bonus * 3:bonus).toString();
               extra = (new StringBuffer(String.valueOf(withValue))).append(super.entries[super.page][3] < 3?"T\u1ea5n c\u00f4ng":"Qu\u1ed1c ph\u00f2ng").toString();
            }
         }

         // The text is wrapped to 142 pixels inside the 162-wide panel and drawn from listOffset.
         this.descLines = super.canvas.wrapText((new StringBuffer(String.valueOf(this.describeItemTitle(lastIndex == 1?super.page:super.slot)))).append("\uff1a\n").append(this.describeItem(lastIndex == 1?super.page:super.slot)).append(extra).toString(), 142, false, 0, true);
         MessageBox.get(super.state).drawLines(graphics, GameCanvas.screenWidth / 2 - 76 + 5, GameCanvas.screenHeight / 2 - 72 + 5, 162, 139, this.descLines, this.listOffset, null, 5912108, 13669736, false);
         // 134 / lineHeight lines fit. The up marker shows when lines are hidden above; the down
         // marker shows while listOffset plus that count is below the total. tick bounds
         // listOffset with the same count.
         int visibleLines = 134 / super.canvas.lineHeight;
         if(this.listOffset > 0) {
            super.canvas.drawSequenceFromVector(graphics, super.canvas.cursorSprites, GameCanvas.screenWidth / 2 - 10, GameCanvas.screenHeight / 2 + 72 - 15, 4, 2, null);
         }

         if(this.listOffset + visibleLines < this.descLines.length) {
            super.canvas.drawSequenceFromVector(graphics, super.canvas.cursorSprites, GameCanvas.screenWidth / 2 + 2, GameCanvas.screenHeight / 2 + 72 - 15, 4, 3, null);
         }

         this.paintArrows(graphics, GameCanvas.screenWidth / 2 - 76, GameCanvas.screenHeight / 2 + 72, 2);
      }

      // Phase 3 is the socket chooser: one row per socket, 24 pixels apart, starting 16 below the
      // panel top. mode is the highlighted socket.
      if(super.phase == 3) {
         byte socketCount = this.readSocketCount(lastIndex == 1?super.entries[super.page][0]:super.state.player.positions[15 + super.slot] - 1);
         super.canvas.drawPanel(graphics, GameCanvas.screenWidth / 2 - 72 - 5, GameCanvas.screenHeight / 2 - 60, 154, 120, 15196085, 12, 12, 1, 5, 1);
         super.canvas.drawSequenceFromVector(graphics, super.canvas.cursorSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 20, 16, -1, null);
         short socketX = (short)(GameCanvas.screenWidth / 2 - 72 + 20);

         for(int i = 0; i < socketCount; ++i) {
            short socketY = (short)(GameCanvas.screenHeight / 2 - 60 + 16 + i * 24);
            super.canvas.drawSequenceFromVector(graphics, super.canvas.rowSet3, socketX, socketY, 8, 29, null);
            // A filled socket shows its gem's name from field 0 of record gem id + gemBase - 1; an
            // empty one shows the placeholder.
            if((lastIndex == 0?super.state.player.equipment[super.slot][i + 5]:super.entries[super.page][i + 5]) > 0) {
               super.canvas.drawSequenceFromVector(graphics, super.canvas.rowSet3, socketX - 7, socketY - 7, 9, 9, null);
               String[] gemName = new String[]{""};
               GameCanvas.decodeField(super.canvas.textSet0, (lastIndex == 0?super.state.player.equipment[super.slot][i + 5]:super.entries[super.page][i + 5]) + super.state.player.gemBase - 1, 0, 0, gemName, false);
               GameCanvas.drawTwoToneText(gemName[0], socketX + 20, socketY - 9, graphics, 5912108, 13669736, 20);
            } else {
               GameCanvas.drawTwoToneText("Kh\u00f4ng c\u00f3", socketX + 20, socketY - 9, graphics, 5912108, 13669736, 20);
            }

            // The highlighted socket's gem description, field 13, is printed near the bottom of
            // the panel.
            if((lastIndex == 0?super.state.player.equipment[super.slot][5 + super.mode]:super.entries[super.page][5 + super.mode]) > 0) {
               String[] gemDesc = new String[]{""};
               GameCanvas.decodeField(super.canvas.textSet0, (lastIndex == 0?super.state.player.equipment[super.slot][5 + super.mode]:super.entries[super.page][5 + super.mode]) + super.state.player.gemBase - 1, 13, 0, gemDesc, false);
               GameCanvas.drawTwoToneText(gemDesc[0], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 60 - 35, graphics, 5912108, 13669736, 17);
            }

            if(i == super.mode) {
               int bounce = super.state.frameTicks[0] / 2 % 3 + 1;
               super.canvas.drawSequenceFromVector(graphics, super.canvas.rowSet3, socketX + bounce, socketY + bounce, 5, 2, null);
            }
         }

         this.paintArrows(graphics, GameCanvas.screenWidth / 2 - 72, GameCanvas.screenHeight / 2 + 60, 3);
      }

      // Phase 4 shows the single enchant slot (column 4) of the weapon or grid entry. Its name is
      // field 0 and its description field 13 of record enchant id + enchantBase - 1.
      if(super.phase == 4) {
         super.canvas.drawPanel(graphics, GameCanvas.screenWidth / 2 - 72 - 5, GameCanvas.screenHeight / 2 - 36, 154, 72, 15196085, 12, 12, 1, 5, 1);
         super.canvas.drawSequenceFromVector(graphics, super.canvas.cursorSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 16, -1, null);
         short enchantX = (short)(GameCanvas.screenWidth / 2 - 72 + 20);
         short enchantY = (short)(GameCanvas.screenHeight / 2 - 36 + 16);
         super.canvas.drawSequenceFromVector(graphics, super.canvas.rowSet3, enchantX, enchantY, 8, 29, null);
         if((lastIndex == 0?super.state.player.equipment[0][4]:super.entries[super.page][4]) > 0) {
            super.canvas.drawSequenceFromVector(graphics, super.canvas.rowSet3, enchantX - 7, enchantY - 7, 9, 10, null);
            String[] enchantName = new String[]{""};
            GameCanvas.decodeField(super.canvas.textSet0, (lastIndex == 0?super.state.player.equipment[0][4]:super.entries[super.page][4]) + super.state.player.enchantBase - 1, 0, 0, enchantName, false);
            GameCanvas.drawTwoToneText(enchantName[0], enchantX + 20, enchantY - 9, graphics, 5912108, 13669736, 20);
            GameCanvas.decodeField(super.canvas.textSet0, (lastIndex == 0?super.state.player.equipment[0][4]:super.entries[super.page][4]) + super.state.player.enchantBase - 1, 13, 0, enchantName, false);
            GameCanvas.drawTwoToneText(enchantName[0], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 36 - 30, graphics, 5912108, 13669736, 17);
         } else {
            GameCanvas.drawTwoToneText("Kh\u00f4ng c\u00f3", enchantX + 20, enchantY - 9, graphics, 5912108, 13669736, 20);
         }

         int bounce = super.state.frameTicks[0] / 2 % 3 + 1;
         super.canvas.drawSequenceFromVector(graphics, super.canvas.rowSet3, enchantX + bounce, enchantY + bounce, 5, 2, null);
         this.paintArrows(graphics, GameCanvas.screenWidth / 2 - 72, GameCanvas.screenHeight / 2 + 36, 3);
      }

      // Phase 5 lists owned gems from gemList, at most four rows. Row i shows entry i + listOffset
      // with its count from column 1.
      if(super.phase == 5) {
         super.canvas.drawPanel(graphics, GameCanvas.screenWidth / 2 - 72 - 5, GameCanvas.screenHeight / 2 - 72, 154, 144, 15196085, 12, 12, 1, 5, 1);
         if(super.state.player.gemCount != 0) {
            super.canvas.drawSequenceFromVector(graphics, super.canvas.cursorSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 32, 16, -1, null);

            for(int i = 0; i < super.state.player.gemCount; ++i) {
               if(i <= 3) {
                  short rowX = (short)(GameCanvas.screenWidth / 2);
                  short rowY = (short)(GameCanvas.screenHeight / 2 - 72 + 8 + i * 24);
                  String[] gemName = new String[]{""};
                  GameCanvas.decodeField(super.canvas.textSet0, super.state.player.gemList[i + this.listOffset][0] + super.state.player.itemOffset, 0, 0, gemName, false);
                  GameCanvas.drawTwoToneText((new StringBuffer(String.valueOf(gemName[0]))).append("   ").append(super.state.player.gemList[i + this.listOffset][1]).toString(), rowX, rowY, graphics, 5912108, 13669736, 17);
                  // The entry matching rows gets its description and the bouncing pointer. rows
                  // indexes the whole list, not the visible window.
                  if(i + this.listOffset == super.rows) {
                     String[] gemDesc = new String[]{""};
                     GameCanvas.decodeField(super.canvas.textSet0, super.state.player.gemList[i + this.listOffset][0] + super.state.player.itemOffset, 13, 0, gemDesc, false);
                     GameCanvas.drawTwoToneText(gemDesc[0], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 72 - 35, graphics, 5912108, 13669736, 17);
                     int bounce = super.state.frameTicks[0] / 2 % 3 + 1;
                     super.canvas.drawSequenceFromVector(graphics, super.canvas.rowSet3, GameCanvas.screenWidth / 2 - 5 + bounce, rowY + 10 + bounce, 5, 2, null);
                  }
               }
            }

            // Scroll markers appear only with more than four gems: up while rows is above 0, down
            // while rows is not the last index.
            if(super.state.player.gemCount > 4) {
               if(super.rows > 0) {
                  super.canvas.drawSequenceFromVector(graphics, super.canvas.cursorSprites, GameCanvas.screenWidth / 2 - 10, GameCanvas.screenHeight / 2 + 72 - 10, 4, 2, null);
               }

               if(1 + super.rows < super.state.player.gemCount) {
                  super.canvas.drawSequenceFromVector(graphics, super.canvas.cursorSprites, GameCanvas.screenWidth / 2 + 2, GameCanvas.screenHeight / 2 + 72 - 10, 4, 3, null);
               }
            }

            this.paintArrows(graphics, GameCanvas.screenWidth / 2 - 72, GameCanvas.screenHeight / 2 + 72, 3);
         } else {
            // With nothing to list, a placeholder is centred and paintArrows gets variant 2
            // instead of 3.
            GameCanvas.drawTwoToneText("Kh\u00f4ng c\u00f3 t\u00e0i li\u1ec7u", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - super.canvas.font.getHeight() / 2, graphics, 5912108, 13669736, 17);
            this.paintArrows(graphics, GameCanvas.screenWidth / 2 - 72, GameCanvas.screenHeight / 2 + 72, 2);
         }
      }

      // Phase 6 mirrors phase 5 for enchant items from enchantList.
      if(super.phase == 6) {
         super.canvas.drawPanel(graphics, GameCanvas.screenWidth / 2 - 72 - 5, GameCanvas.screenHeight / 2 - 72, 154, 144, 15196085, 12, 12, 1, 5, 1);
         super.canvas.cursorX = GameCanvas.screenWidth / 2 - 72;
         super.canvas.cursorY = GameCanvas.screenHeight / 2 - 72 + 4;
         super.canvas.cursorW = 144;
         super.canvas.cursorH = super.canvas.lineHeight + 4;
         if(super.state.player.enchantCount != 0) {
            super.canvas.drawSequenceFromVector(graphics, super.canvas.cursorSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 32, 16, -1, null);

            for(int i = 0; i < super.state.player.enchantCount; ++i) {
               if(i <= 3) {
                  short rowX = (short)(GameCanvas.screenWidth / 2);
                  short rowY = (short)(GameCanvas.screenHeight / 2 - 72 + 8 + i * 24);
                  String[] enchantName = new String[]{""};
                  GameCanvas.decodeField(super.canvas.textSet0, super.state.player.enchantList[i + this.listOffset][0] + super.state.player.itemOffset, 0, 0, enchantName, false);
                  GameCanvas.drawTwoToneText((new StringBuffer(String.valueOf(enchantName[0]))).append("   ").append(super.state.player.enchantList[i + this.listOffset][1]).toString(), rowX, rowY, graphics, 5912108, 13669736, 17);
                  if(i + this.listOffset == super.rows) {
                     String[] enchantDesc = new String[]{""};
                     GameCanvas.decodeField(super.canvas.textSet0, super.state.player.enchantList[i + this.listOffset][0] + super.state.player.itemOffset, 13, 0, enchantDesc, false);
                     GameCanvas.drawTwoToneText(enchantDesc[0], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 72 - 35, graphics, 5912108, 13669736, 17);
                     int bounce = super.state.frameTicks[0] / 2 % 3 + 1;
                     super.canvas.drawSequenceFromVector(graphics, super.canvas.rowSet3, GameCanvas.screenWidth / 2 - 5 + bounce, rowY + 10 + bounce, 5, 2, null);
                  }
               }
            }

            if(super.state.player.enchantCount > 4) {
               if(super.rows > 0) {
                  super.canvas.drawSequenceFromVector(graphics, super.canvas.cursorSprites, GameCanvas.screenWidth / 2 - 10, GameCanvas.screenHeight / 2 + 72 - 10, 4, 2, null);
               }

               if(1 + super.rows < super.state.player.enchantCount) {
                  super.canvas.drawSequenceFromVector(graphics, super.canvas.cursorSprites, GameCanvas.screenWidth / 2 + 2, GameCanvas.screenHeight / 2 + 72 - 10, 4, 3, null);
               }
            }

            this.paintArrows(graphics, GameCanvas.screenWidth / 2 - 72, GameCanvas.screenHeight / 2 + 72, 3);
         } else {
            GameCanvas.drawTwoToneText("Kh\u00f4ng c\u00f3 t\u00e0i li\u1ec7u", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - super.canvas.font.getHeight() / 2, graphics, 5912108, 13669736, 17);
            this.paintArrows(graphics, GameCanvas.screenWidth / 2 - 72, GameCanvas.screenHeight / 2 + 72, 2);
         }
      }

      // Phase 7 lists refine materials from herbList, which countMaterialItems fills when the
      // refine option is chosen. It has no scroll markers.
      if(super.phase == 7) {
         super.canvas.drawPanel(graphics, GameCanvas.screenWidth / 2 - 72 - 5, GameCanvas.screenHeight / 2 - 72, 154, 144, 16771517, 12, 12, 1, 5, 1);
         super.canvas.cursorX = GameCanvas.screenWidth / 2 - 72;
         super.canvas.cursorY = GameCanvas.screenHeight / 2 - 72 + 4;
         super.canvas.cursorW = 144;
         super.canvas.cursorH = super.canvas.lineHeight + 4;
         if(super.state.player.herbCount != 0) {
            super.canvas.drawSequenceFromVector(graphics, super.canvas.cursorSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 32, 16, -1, null);

            for(int i = 0; i < super.state.player.herbCount; ++i) {
               if(i <= 3) {
                  short rowX = (short)(GameCanvas.screenWidth / 2);
                  short rowY = (short)(GameCanvas.screenHeight / 2 - 72 + 8 + i * 24);
                  String[] herbName = new String[]{""};
                  GameCanvas.decodeField(super.canvas.textSet0, super.state.player.herbList[i + this.listOffset][0] + super.state.player.itemOffset, 0, 0, herbName, false);
                  GameCanvas.drawTwoToneText((new StringBuffer(String.valueOf(herbName[0]))).append("   ").append(super.state.player.herbList[i + this.listOffset][1]).toString(), rowX, rowY, graphics, 5912108, 13669736, 17);
                  if(i + this.listOffset == super.rows) {
                     String[] herbDesc = new String[]{""};
                     GameCanvas.decodeField(super.canvas.textSet0, super.state.player.herbList[i + this.listOffset][0] + super.state.player.itemOffset, 13, 0, herbDesc, false);
                     GameCanvas.drawTwoToneText(herbDesc[0], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 72 - 35, graphics, 5912108, 13669736, 17);
                     int bounce = super.state.frameTicks[0] / 2 % 3 + 1;
                     super.canvas.drawSequenceFromVector(graphics, super.canvas.rowSet3, GameCanvas.screenWidth / 2 - 5 + bounce, rowY + 10 + bounce, 5, 2, null);
                  }
               }
            }

            this.paintArrows(graphics, GameCanvas.screenWidth / 2 - 72, GameCanvas.screenHeight / 2 + 72, 3);
         } else {
            GameCanvas.drawTwoToneText("Kh\u00f4ng c\u00f3 t\u00e0i li\u1ec7u", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - super.canvas.font.getHeight() / 2, graphics, 5912108, 13669736, 17);
            this.paintArrows(graphics, GameCanvas.screenWidth / 2 - 72, GameCanvas.screenHeight / 2 + 72, 2);
         }
      }

      // The corner arrows mirror anchor point 1 across the screen, inset by 5 pixels.
      short[] cornerPos = super.canvas.getSpritePosition(null, super.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selectedIndex, 1);
      this.paintArrows(graphics, GameCanvas.screenWidth - cornerPos[0] - 5, cornerPos[1] + 5, 3);
      // Clearing redrawFlags here pairs with tick setting bit 1 after handling a key.
      super.state.redrawFlags = 0;
   }

   /**
    * Handles one key code per call. Keys 49 to 56 are the MIDP Canvas codes KEY_NUM1 to KEY_NUM8.
    * Negative codes share branches with keypad keys: -1 with 50, -2 with 56, -3 and -4 with 52 and
    * 54, -5 and -6 with 53. Every branch except slot cycling first zeroes all ten preview deltas,
    * so no stale preview survives a key press.
    */
   final void tick(int key) {
      switch(key) {
      // Back key. In the forge view with no popup, it returns to the tab level, drops the grid
      // entries and restores the 18-cell level.
      case -7:
         super.extraD = 0;
         super.extraC = 0;
         super.extraB = 0;
         super.extraA = 0;
         super.critDelta = 0;
         super.dodgeDelta = 0;
         super.defenseDelta = 0;
         super.attackDelta = 0;
         super.maxMpDelta = 0;
         super.maxHpDelta = 0;
         if(focusIndex == 1 && super.phase == 0) {
            this.textScrollY = 0;
            this.textScrollTick = 0;
            focusIndex = 0;
            super.mode = 0;
            super.rows = 0;
            super.page = 0;
            super.slot = 0;
            lastIndex = 0;
            super.entries = null;
            super.level = (short)(super.gridSize[0] * super.gridSize[1]);
         } else {
            // Otherwise each popup steps back one level: the gem and enchant lists (5, 6) return
            // to their slot views (3, 4), and the other popups return to phase 0. Phase 0 here
            // means focusIndex is 0, so the screen closes: busy is cleared, reset() runs, and the
            // early return skips resetInput and the redraw request.
            switch(super.phase) {
            case 0:
               super.state.busy = false;
               super.page = 0;
               super.slot = 0;
               super.reset();
               return;
            case 1:
               super.rows = 0;
               // clearFlags is needed when the menu closes because buildOptions only sets flags
               // and never clears them.
               super.clearFlags();
               super.phase = 0;
               break;
            case 2:
               super.phase = 0;
               break;
            case 3:
               super.mode = 0;
               super.phase = 0;
               break;
            case 4:
               super.phase = 0;
               break;
            case 5:
               super.rows = 0;
               super.phase = 3;
               break;
            case 6:
               super.rows = 0;
               super.phase = 4;
               break;
            case 7:
               super.rows = 0;
               super.phase = 0;
               break;
            default:
               break;
            }
         }

         super.canvas.resetInput();
         break;
      // Confirm keys. From the tab level they enter the forge view, load the current slot's
      // entries and size level with paddedCount.
      case -6:
      case -5:
      case 53:
         super.extraD = 0;
         super.extraC = 0;
         super.extraB = 0;
         super.extraA = 0;
         super.critDelta = 0;
         super.dodgeDelta = 0;
         super.defenseDelta = 0;
         super.attackDelta = 0;
         super.maxMpDelta = 0;
         super.maxHpDelta = 0;
         if(focusIndex == 0) {
            this.textScrollY = 0;
            this.textScrollTick = 0;
            focusIndex = 1;
            this.loadEntries(2, super.slot);
            super.level = this.paddedCount(0);
         } else if(super.phase == 0) {
            // The menu opens only for slots 0 to 5 that hold an item, or for an existing grid
            // entry. Slot 6 and empty cells do nothing.
            if(lastIndex == 0 && super.slot <= 5 && super.state.player.positions[15 + super.slot] > 0) {
               this.buildOptions(super.slot);
               super.phase = 1;
            }

            if(lastIndex == 1 && super.entries != null && super.page < super.entries.length) {
               this.buildOptions(super.page);
               super.phase = 1;
            }
         } else if(super.phase == 1) {
            // buffer[rows] is the flag index buildOptions recorded, so the case numbers match
            // flags: 0 equip, 2 use, 4 refine, 5 sockets, 6 enchant, 8 details, 9 discard.
            switch(super.buffer[super.rows]) {
            case 0:
               // The chosen item's name is read before equipItem touches entries[page]; it is used
               // in the message shown after the swap.
               String[] itemName = new String[]{""};
               GameCanvas.decodeField(super.state.canvas.textSet0, super.entries[super.page][0], 0, 0, itemName, false);
               // Types 1 and 2 go to weapon row 0. The old weapon's effect is removed, the new
               // weapon's sprite is selected, and equipItem gets the old row and then the chosen
               // one. The effect is then re-applied from equipment[0].
               if(super.entries[super.page][3] < 3) {
                  this.applyItemEffect(super.state.player.equipment[0][0] - 1, super.entries[super.page][3], -1);
                  super.canvas.selectSprite(9, super.entries[super.page][0] + 9);
                  this.equipItem(super.state.player.equipment[0], 1, 0, false);
                  this.equipItem(super.entries[super.page], 0, 0, false);
                  this.applyItemEffect(super.state.player.equipment[0][0] - 1, super.state.player.equipment[0][3], 1);
               } else {
                  // Other types map to equipment row type - 2, so type 3 uses row 1 and type 7
                  // uses row 5. Types 4 and 6 also switch a display sprite derived from the item
                  // id in steps of 4.
                  this.applyItemEffect(super.state.player.equipment[super.entries[super.page][3] - 2][0] - 1, super.entries[super.page][3], -1);
                  if(super.entries[super.page][3] == 4) {
                     super.canvas.selectSprite(39, (super.entries[super.page][0] - 31) / 4 + 39);
                  }

                  if(super.entries[super.page][3] == 6) {
                     super.canvas.selectSprite(63, (super.entries[super.page][0] - 33) / 4 + 63);
                  }

                  this.equipItem(super.state.player.equipment[super.entries[super.page][3] - 2], 1, super.entries[super.page][3] - 2, false);
                  // The first four columns are copied before equipItem runs on entries[page]. The
                  // effect is applied from the copy, so it uses the values the row had when it was
                  // chosen.
                  short[] equipped = new short[4];
                  equipped[0] = super.entries[super.page][0];
                  equipped[1] = super.entries[super.page][1];
                  equipped[2] = super.entries[super.page][2];
                  equipped[3] = super.entries[super.page][3];
                  this.equipItem(super.entries[super.page], 0, super.entries[super.page][3] - 2, false);
                  this.applyItemEffect(equipped[0], equipped[3], 1);
               }

               MessageBox.get(super.state).show((new StringBuffer(String.valueOf(super.state.messages[102]))).append(itemName[0]).toString(), null, 2);
               this.textScrollY = 0;
               this.textScrollTick = 0;
               super.phase = 0;
               super.rows = 0;
               super.clearFlags();
               break;
            // Use: useItem acts on the id, updateSlot removes one from the stack, and the grid is
            // reloaded.
            case 2:
               super.state.player.useItem(super.entries[super.page][0]);
               this.updateSlot(super.entries[super.page][0], super.entries[super.page][3], -1, 0, 0, 0, 0, 0, 0);
               this.loadEntries(2, super.slot);
               super.phase = 0;
               super.rows = 0;
               super.clearFlags();
               break;
            // Refine: level 9 is the cap, so the menu stays open with a message. Otherwise
            // countMaterialItems fills herbList and phase 7 opens at row 0.
            case 4:
               short refineLevel;
               if(lastIndex == 0) {
                  refineLevel = super.state.player.equipment[super.slot][8];
               } else {
                  refineLevel = super.entries[super.page][8];
               }

               if(refineLevel == 9) {
                  MessageBox.get(super.state).show("Tinh ch\u1ec9nh \u0111\u00e3 \u0111\u1ea1t \u0111\u1ebfn m\u1ee9c cao nh\u1ea5t", null, 2);
                  break;
               }

               this.listOffset = 0;
               super.state.player.herbCount = this.countMaterialItems();
               super.phase = 7;
               super.rows = 0;
               super.clearFlags();
               break;
            case 5:
               super.phase = 3;
               super.rows = 0;
               super.clearFlags();
               break;
            case 6:
               super.phase = 4;
               super.rows = 0;
               super.clearFlags();
               break;
            case 8:
               this.listOffset = 0;
               super.phase = 2;
               super.rows = 0;
               super.clearFlags();
               break;
            // Discard: after confirmation, updateSlot gets the negated count and the row's columns
            // 4 to 9, removing the whole stack.
            case 9:
               if(MessageBox.get(super.state).confirm(super.state.messages[91], 0)) {
                  this.updateSlot(super.entries[super.page][0], super.entries[super.page][3], -super.entries[super.page][2], super.entries[super.page][4], super.entries[super.page][5], super.entries[super.page][6], super.entries[super.page][7], super.entries[super.page][8], super.entries[super.page][9]);
                  this.loadEntries(2, super.slot);
                  super.phase = 0;
                  super.rows = 0;
                  super.clearFlags();
               }
               break;
            default:
               break;
            }

            // Deltas are zeroed again after the action; the next paint recomputes them from the
            // current entries.
            super.extraD = 0;
            super.extraC = 0;
            super.extraB = 0;
            super.extraA = 0;
            super.critDelta = 0;
            super.dodgeDelta = 0;
            super.defenseDelta = 0;
            super.attackDelta = 0;
            super.maxMpDelta = 0;
            super.maxHpDelta = 0;
         } else if(super.phase == 3) {
            this.listOffset = 0;
            super.state.player.gemCount = this.countGemItems();
            if(super.state.player.gemCount > 0) {
               super.state.player.gemList = new short[super.state.player.gemCount][3];
               short next = 0;

               for(int i = 0; i < super.slotRows.length; ++i) {
                  if(super.slotRows[i][3] == 10) {
                     super.state.player.gemList[next][0] = super.slotRows[i][0];
                     super.state.player.gemList[next][1] = super.slotRows[i][2];
                     super.state.player.gemList[next][2] = (short)i;
                     ++next;
                  }
               }
            }

            super.phase = 5;
         } else if(super.phase == 4) {
            this.listOffset = 0;
            super.state.player.enchantCount = this.countEnchantItems();
            if(super.state.player.enchantCount > 0) {
               super.state.player.enchantList = new short[super.state.player.enchantCount][3];
               short next = 0;

               for(int i = 0; i < super.slotRows.length; ++i) {
                  if(super.slotRows[i][3] == 11) {
                     super.state.player.enchantList[next][0] = super.slotRows[i][0];
                     super.state.player.enchantList[next][1] = super.slotRows[i][2];
                     super.state.player.enchantList[next][2] = (short)i;
                     ++next;
                  }
               }
            }

            super.phase = 6;
         } else if(super.phase == 5) {
            // Field 2 of the chosen gem's record is the value stored in the socket. mode still
            // names the target socket during the call, so it is reset only afterwards.
            if(super.state.player.gemCount > 0) {
               this.setSocketGem(super.page, GameCanvas.decodeField(super.canvas.textSet0, super.state.player.gemList[super.rows][0] + super.state.player.itemOffset, 2, 0, null, false));
               super.mode = 0;
               super.rows = 0;
               super.phase = 0;
            }
         } else if(super.phase == 6) {
            if(super.state.player.enchantCount > 0) {
               // Field 2 of the chosen enchant item's record becomes the new enchant id. rows is
               // reset only after applyEnchant has used it.
               this.applyEnchant(super.page, GameCanvas.decodeField(super.canvas.textSet0, super.state.player.enchantList[super.rows][0] + super.state.player.itemOffset, 2, 0, null, false));
               super.rows = 0;
               super.phase = 0;
            }
         } else if(super.phase == 7 && super.state.player.herbCount > 0) {
            this.refineItem(super.page, GameCanvas.decodeField(super.canvas.textSet0, super.state.player.herbList[super.rows][0] + super.state.player.itemOffset, 2, 0, null, false));
            super.rows = 0;
            super.phase = 0;
         }

         super.canvas.resetInput();
         break;
      // Direction keys. At the tab level, left and right change the tab and down enters the forge
      // view.
      case -4:
      case -3:
      case -2:
      case -1:
      case 50:
      case 52:
      case 54:
      case 56:
         super.extraD = 0;
         super.extraC = 0;
         super.extraB = 0;
         super.extraA = 0;
         super.critDelta = 0;
         super.dodgeDelta = 0;
         super.defenseDelta = 0;
         super.attackDelta = 0;
         super.maxMpDelta = 0;
         super.maxHpDelta = 0;
         if(focusIndex == 0) {
            if(key == -4 || key == -3 || key == 52 || key == 54) {
               this.changeTab(key, 1);
            }

            if(key == -2 || key == 56) {
               this.textScrollY = 0;
               this.textScrollTick = 0;
               focusIndex = 1;
               this.loadEntries(2, super.slot);
               super.level = this.paddedCount(0);
            }
         } else if(super.phase == 0) {
            this.textScrollY = 0;
            this.textScrollTick = 0;
            switch(lastIndex) {
            case 0:
               if(key != -2 && key != 56) {
                  // Moves through the 7 slots and reloads the grid with the new slot's entries.
                  super.slot = (short)GameCanvas.moveSelection(super.slot, 7, key, 5);
                  this.loadEntries(2, super.slot);
                  super.level = this.paddedCount(0);
                  break;
               }

               // Down from the slot column moves the cursor into the grid at cell 0.
               lastIndex = 1;
               super.page = 0;
               break;
            case 1:
               // page below gridSize[0] means the first grid row. Up from there returns the cursor
               // to the slot column and reloads that slot's entries.
               if(super.page < super.gridSize[0] && (key == -1 || key == 50)) {
                  lastIndex = 0;
                  super.page = 0;
                  this.loadEntries(2, super.slot);
                  super.level = this.paddedCount(0);
                  break;
               }

               // The row count is level / columns rounded up, as in paint. moveIndex is bounded by
               // level - 1, so empty padding cells can be selected as well.
               int rowCount = super.level / super.gridSize[0] + (super.level % super.gridSize[0] + (super.gridSize[0] - 1)) / super.gridSize[0];
               super.page = (short)PieceBoard.moveIndex(super.page, rowCount, super.gridSize[0], super.level - 1, key);
               break;
            default:
               break;
            }
         } else if(super.phase == 1) {
            // Menu selection moves over the buffer options.
            super.rows = (byte)GameCanvas.moveSelection(super.rows, super.buffer.length, key, 2);
         } else if(super.phase == 2) {
            // Keeps listOffset within descLines.length - visibleLines + 1 positions, matching the
            // markers in paint. Text that fits does not scroll.
            int visibleLines = 134 / super.canvas.lineHeight;
            if(this.descLines.length > visibleLines) {
               this.listOffset = GameCanvas.moveSelection(this.listOffset, this.descLines.length - visibleLines + 1, key, 2);
            }
         } else if(super.phase == 3) {
            byte socketCount = this.readSocketCount(lastIndex == 1?super.entries[super.page][0]:super.state.player.positions[15 + super.slot] - 1);
            // Chooses among the item's sockets; readSocketCount is re-read on each key.
            super.mode = (byte)GameCanvas.moveSelection(super.mode, socketCount, key, 2);
         } else if(super.phase == 5) {
            if(super.state.player.gemCount > 0) {
               super.rows = (byte)GameCanvas.moveSelection(super.rows, super.state.player.gemCount, key, 2);
               // Once rows passes 2, the window starts at rows - 3. Row 5 shows entries 2 to 5,
               // with the selection in the fourth place.
               if(super.rows > 2) {
                  this.listOffset = (short)(super.rows - 3);
               }
            }
         } else if(super.phase == 6) {
            if(super.state.player.enchantCount > 0) {
               super.rows = (byte)GameCanvas.moveSelection(super.rows, super.state.player.enchantCount, key, 2);
               if(super.rows > 2) {
                  this.listOffset = (short)(super.rows - 3);
               }
            }
         } else if(super.phase == 7 && super.state.player.herbCount > 0) {
            super.rows = (byte)GameCanvas.moveSelection(super.rows, super.state.player.herbCount, key, 2);
            if(super.rows > 2) {
               this.listOffset = (short)(super.rows - 3);
            }
         }

         super.canvas.resetInput();
         break;
      // Keypad 1 and 3 cycle the slot backward or forward, wrapping between 0 and 6. Each reloads
      // the slot's entries and moves the grid cursor to cell 0, but only in the forge view with no
      // popup.
      case 49:
         if(focusIndex == 1 && super.phase == 0) {
            this.textScrollY = 0;
            this.textScrollTick = 0;
            if(super.slot == 0) {
               super.slot = 6;
            } else {
               --super.slot;
            }

            this.loadEntries(2, super.slot);
            super.level = this.paddedCount(0);
            super.page = 0;
            super.canvas.resetInput();
         }
         break;
      case 51:
         if(focusIndex == 1 && super.phase == 0) {
            this.textScrollY = 0;
            this.textScrollTick = 0;
            if(super.slot == 6) {
               super.slot = 0;
            } else {
               ++super.slot;
            }

            this.loadEntries(2, super.slot);
            super.level = this.paddedCount(0);
            super.page = 0;
            super.canvas.resetInput();
         }
         break;
      default:
         break;
      }

      // Every path except the closing back key ends here and requests a redraw from paint.
      selectedIndex = 1;
      super.state.redrawFlags |= 1;
   }

   /**
    * Returns the display name for an equipped slot (lastIndex 0) or a grid entry (lastIndex 1). It
    * returns an empty string for an empty slot, slot 6 or an out-of-range index. Column 9 above 0
    * adds a word prefix, and column 8 adds '+level' in front of it, so a refined item reads '+3',
    * prefix, name. Types 13 and up read textSet1 at column 1 minus gearOffset; types 8 to 12 read
    * textSet0 at column 1 plus itemOffset.
    */
   private String describeItemTitle(int index) {
      String[] text = new String[]{""};
      if(lastIndex == 0) {
         if(super.state.player.positions[index + 15] > 0 && index != 6) {
            GameCanvas.decodeField(super.canvas.textSet0, super.state.player.positions[index + 15] - 1, 0, 0, text, false);
            if(super.state.player.equipment[index][9] > 0) {
               text[0] = (new StringBuffer("Tuy\u1ec7t v\u1eddi")).append(text[0]).toString();
            }

            if(super.state.player.equipment[index][8] > 0) {
               text[0] = (new StringBuffer("+")).append(super.state.player.equipment[index][8]).append(text[0]).toString();
            }
         }
      } else if(lastIndex == 1 && super.entries != null && index < super.entries.length) {
         if(super.entries[index][3] >= 13) {
            GameCanvas.decodeField(super.canvas.textSet1, super.entries[index][1] - super.state.player.gearOffset, 0, 0, text, false);
         } else if(super.entries[index][3] >= 8) {
            GameCanvas.decodeField(super.canvas.textSet0, super.entries[index][1] + super.state.player.itemOffset, 0, 0, text, false);
         } else {
            GameCanvas.decodeField(super.canvas.textSet0, super.entries[index][0], 0, 0, text, false);
            if(super.entries[index][9] > 0) {
               text[0] = (new StringBuffer("Tuy\u1ec7t v\u1eddi")).append(text[0]).toString();
            }

            if(super.entries[index][8] > 0) {
               text[0] = (new StringBuffer("+")).append(super.entries[index][8]).append(text[0]).toString();
            }
         }
      }

      return text[0];
   }

   /**
    * Same lookup as describeItemTitle for the body text. Equipment uses field 16 when column 9 is
    * above 0 and field 13 otherwise; types 8 to 12 use field 13; types 13 and up use field 5 of
    * textSet1.
    */
   private String describeItem(int index) {
      String[] text = new String[]{""};
      if(lastIndex == 0) {
         if(super.state.player.positions[index + 15] > 0 && index != 6) {
            if(super.state.player.equipment[index][9] > 0) {
               GameCanvas.decodeField(super.canvas.textSet0, super.state.player.positions[index + 15] - 1, 16, 0, text, false);
            } else {
               GameCanvas.decodeField(super.canvas.textSet0, super.state.player.positions[index + 15] - 1, 13, 0, text, false);
            }
         }
      } else if(lastIndex == 1 && super.entries != null && index < super.entries.length) {
         if(super.entries[index][3] >= 13) {
            GameCanvas.decodeField(super.canvas.textSet1, super.entries[index][1] - super.state.player.gearOffset, 5, 0, text, false);
         } else if(super.entries[index][3] >= 8) {
            GameCanvas.decodeField(super.canvas.textSet0, super.entries[index][1] + super.state.player.itemOffset, 13, 0, text, false);
         } else if(super.entries[index][9] > 0) {
            GameCanvas.decodeField(super.canvas.textSet0, super.entries[index][0], 16, 0, text, false);
         } else {
            GameCanvas.decodeField(super.canvas.textSet0, super.entries[index][0], 13, 0, text, false);
         }
      }

      return text[0];
   }

   /**
    * Marks which menu actions apply, then packs the marked flag indices into buffer in ascending
    * order. flags must be cleared beforehand. An equipped weapon with sockets yields 4, 5, 6 and
    * 8; a grid entry of type 8 or 9 yields 2, 8 and 9.
    */
   private void buildOptions(int index) {
      byte count = 0;
      if(lastIndex == 0) {
         if(super.state.player.positions[index + 15] > 0) {
            super.flags[8] = 1;
            // Refine is offered for slots 0 to 4. Grid type 7, which maps to row 5, is excluded
            // the same way below.
            if(index != 5) {
               super.flags[4] = 1;
            }

            if(this.readSocketCount(super.state.player.positions[index + 15] - 1) > 0) {
               super.flags[5] = 1;
            }

            if(index == 0) {
               super.flags[6] = 1;
            }
         }
      } else if(lastIndex == 1 && super.entries != null && index < super.entries.length) {
         super.flags[8] = 1;
         if(super.entries[index][3] < 10) {
            if(super.entries[index][3] >= 8) {
               super.flags[2] = 1;
            } else {
               super.flags[0] = 1;
               if(super.entries[index][3] != 7) {
                  super.flags[4] = 1;
               }

               if(this.readSocketCount(super.entries[index][0]) > 0) {
                  super.flags[5] = 1;
               }

               if(super.entries[index][3] == 1 || super.entries[index][3] == 2) {
                  super.flags[6] = 1;
               }
            }
         }

         super.flags[9] = 1;
      }

      for(int i = 0; i < super.flags.length; ++i) {
         if(super.flags[i] == 1) {
            ++count;
         }
      }

      super.buffer = new byte[count];
      byte next = 0;

      for(int i = 0; i < super.flags.length; ++i) {
         if(super.flags[i] == 1) {
            super.buffer[next] = (byte)i;
            ++next;
         }
      }
   }

   /**
    * Counts slotRows rows of type 11, returning 0 when slotRows is null.
    */
   private short countEnchantItems() {
      if(super.slotRows == null) {
         return 0;
      } else {
         short count = 0;

         for(int i = 0; i < super.slotRows.length; ++i) {
            if(super.slotRows[i][3] == 11) {
               ++count;
            }
         }

         return count;
      }
   }

   /**
    * Counts slotRows rows of type 10, returning 0 when slotRows is null.
    */
   private short countGemItems() {
      if(super.slotRows == null) {
         return 0;
      } else {
         short count = 0;

         for(int i = 0; i < super.slotRows.length; ++i) {
            if(super.slotRows[i][3] == 10) {
               ++count;
            }
         }

         return count;
      }
   }

   /**
    * Counts type 12 rows and, when there are any, rebuilds herbList with id, count and row index
    * for each. With none, herbList keeps its old contents; phase 7 checks herbCount before reading
    * it.
    */
   private short countMaterialItems() {
      if(super.slotRows == null) {
         return 0;
      } else {
         short count = 0;

         for(int i = 0; i < super.slotRows.length; ++i) {
            if(super.slotRows[i][3] == 12) {
               ++count;
            }
         }

         if(count > 0) {
            super.state.player.herbList = new short[count][3];
            short next = 0;

            for(int i = 0; i < super.slotRows.length; ++i) {
               if(super.slotRows[i][3] == 12) {
                  super.state.player.herbList[next][0] = super.slotRows[i][0];
                  super.state.player.herbList[next][1] = super.slotRows[i][2];
                  super.state.player.herbList[next][2] = (short)i;
                  ++next;
               }
            }

            return count;
         } else {
            return count;
         }
      }
   }

   /**
    * Writes the enchant id into column 4 of weapon row 0 when lastIndex is 0. When it is 1, the id
    * goes to the grid entry and to its equipVector element, the one at indexList[index]. This
    * method changes no stats; the stat rows read the weapon's id when drawing.
    */
   private void applyEnchant(int index, int value) {
      if(lastIndex == 0) {
         super.state.player.equipment[0][4] = (short)value;
      } else if(lastIndex == 1) {
         super.entries[index][4] = (short)value;

         for(int i = 0; i < super.state.player.equipVector.size(); ++i) {
            if(super.indexList[index] == i) {
               short[] item = (short[])super.state.player.equipVector.elementAt(i);
               item[4] = (short)value;
            }
         }
      }

      // Consumes one of the chosen enchant item through the slotRows row stored in
      // enchantList[rows][2], then reloads the grid.
      this.updateSlot(super.slotRows[super.state.player.enchantList[super.rows][2]][0], super.slotRows[super.state.player.enchantList[super.rows][2]][3], -1, 0, 0, 0, 0, 0, 0);
      this.loadEntries(2, super.slot);
   }

   /**
    * Stores a gem id in socket mode of the target. For an equipped item, the old gem's stat fields
    * are subtracted before the new gem's are added, so the player's stats never count both. A grid
    * item only records the id, in the entry and its equipVector element.
    */
   private void setSocketGem(int index, int value) {
      if(lastIndex == 0) {
         // remove the stats of the gem currently in this socket
         if(super.state.player.equipment[super.slot][5 + super.mode] > 0) {
            for(int i = 0; i < 6; ++i) {
               short amount;
               // Record fields 3 to 8 map to stats: fields 3 to 5 to positions[7] to [9], with
               // field 5 also moving maximum HP by 5 per point. Field 6 goes to resistances[0];
               // field 7 to positions[24] and 5 per point to positions[6]; field 8 to
               // resistances[4]. Fields equal to 0 are skipped.
               if((amount = (short)GameCanvas.decodeField(super.state.canvas.textSet0, super.state.player.equipment[super.slot][5 + super.mode] + super.state.player.gemBase - 1, i + 3, 0, null, false)) != 0) {
                  if(i < 3) {
                     super.state.player.positions[i + 7] -= amount;
                     if(i == 2) {
                        super.state.player.hp[1] -= amount * 5;
                     }
                  } else if(i == 3) {
                     super.state.player.resistances[0] -= amount;
                  } else if(i == 5) {
                     super.state.player.resistances[4] -= amount;
                  } else {
                     super.state.player.positions[24] -= amount;
                     super.state.player.positions[6] -= amount * 5;
                  }
               }
            }
         }

         super.state.player.equipment[super.slot][5 + super.mode] = (short)value;

         for(int i = 0; i < 6; ++i) {
            short amount;
            if((amount = (short)GameCanvas.decodeField(super.state.canvas.textSet0, super.state.player.equipment[super.slot][5 + super.mode] + super.state.player.gemBase - 1, i + 3, 0, null, false)) != 0) {
               if(i < 3) {
                  super.state.player.positions[i + 7] += amount;
                  if(i == 2) {
                     super.state.player.hp[1] += amount * 5;
                  }
               } else if(i == 3) {
                  super.state.player.resistances[0] += amount;
               } else if(i == 5) {
                  super.state.player.resistances[4] += amount;
               } else {
                  super.state.player.positions[24] += amount;
                  super.state.player.positions[6] += amount * 5;
               }
            }
         }
      } else if(lastIndex == 1) {
         super.entries[index][5 + super.mode] = (short)value;

         for(int i = 0; i < super.state.player.equipVector.size(); ++i) {
            if(super.indexList[index] == i) {
               short[] item = (short[])super.state.player.equipVector.elementAt(i);
               item[5 + super.mode] = (short)value;
            }
         }
      }

      // Consumes one of the chosen gem through the row stored in gemList[rows][2], then reloads
      // the grid.
      this.updateSlot(super.slotRows[super.state.player.gemList[super.rows][2]][0], super.slotRows[super.state.player.gemList[super.rows][2]][3], -1, 0, 0, 0, 0, 0, 0);
      this.loadEntries(2, super.slot);
   }

   /**
    * Raises the refine level in column 8 by one on success. A material value of 2 always succeeds.
    * Otherwise a roll from random(100) must fall below refineChance for the current level. One
    * material is consumed whether or not the refine succeeds.
    */
   private void refineItem(int index, int material) {
      int success;
      if(material == 2) {
         success = 1;
      } else {
         int roll = super.state.random(100);
         short refineLevel;
         if(lastIndex == 0) {
            refineLevel = super.state.player.equipment[super.slot][8];
         } else {
            refineLevel = super.entries[index][8];
         }

         if(roll < this.refineChance[refineLevel]) {
            success = 1;
         } else {
            success = 0;
         }
      }

      if(lastIndex == 0) {
         super.state.player.equipment[super.slot][8] += success;
         if(super.slot == 0 && success == 1) {
            // Success on an equipped weapon adds three times field 15 of its record to
            // positions[21]; with field 15 at 4, the attack row grows by 12. Other slots add field
            // 15 once to positions[12], which the defense row sums.
            super.state.player.positions[21] += GameCanvas.decodeField(super.canvas.textSet0, super.state.player.equipment[super.slot][0] - 1, 15, 0, null, false) * 3;
         } else if(success == 1) {
            super.state.player.positions[12] += GameCanvas.decodeField(super.canvas.textSet0, super.state.player.equipment[super.slot][0] - 1, 15, 0, null, false);
         }
      } else if(lastIndex == 1) {
         // Grid items only change their level, in the entry and in its equipVector element.
         super.entries[index][8] += success;

         for(int i = 0; i < super.state.player.equipVector.size(); ++i) {
            if(super.indexList[index] == i) {
               short[] item = (short[])super.state.player.equipVector.elementAt(i);
               item[8] += success;
            }
         }
      }

      // success is 0 after a failed roll and 1 otherwise, which picks the message.
      if(success == 0) {
         MessageBox.get(super.state).show("Tinh ch\u1ec9nh th\u1ea5t b\u1ea1i", null, 2);
      } else {
         MessageBox.get(super.state).show("Tinh ch\u1ebf th\u00e0nh c\u00f4ng", null, 2);
      }

      this.updateSlot(super.slotRows[super.state.player.herbList[super.rows][2]][0], super.slotRows[super.state.player.herbList[super.rows][2]][3], -1, 0, 0, 0, 0, 0, 0);
      this.loadEntries(2, super.slot);
   }
}
