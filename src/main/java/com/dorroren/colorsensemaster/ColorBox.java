/*
 * Builds and draws the square grid of coloured boxes for one round. fillBoard sizes the grid from
 * the level, picks a base colour and gives every box that colour except one marked box, whose
 * colour is shifted by a ColorPalette adjuster. Touch code calls findBoxAt to tell a miss, a plain
 * box and the marked box apart, and the edge getters give the outline of the whole grid. Grid
 * size, colour step, mode, chosen colour and bottom edge are static and shared by all boxes, so
 * draw reflects the last fillBoard call. setBoardSize must first store a nonzero size, or
 * fillBoard builds nothing.
 */
package com.dorroren.colorsensemaster;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Random;

class ColorBox {
	/**
	 * Palette index of the base colour. fillBoard sets it only when excludeSameColor is false;
	 * otherwise the previous round's colour carries over.
	 */
	static int selectedIndex = 0;

	/**
	 * Boxes per side, the step passed to the colour adjuster, and the code that picks the adjuster
	 * in fillBoard's switch.
	 */
	private static int sizeBox = 2;
	private static int colorStep = 0;
	private static int oddColorMode = 0;

	/**
	 * Bottom edge of the last box, which is in the bottom row. GameView places text under the grid
	 * with it.
	 */
	static int boardBottom = 0;
	private static Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * One flag per palette colour. A colour drawn in one round is flagged so it is not drawn again
	 * until the flags are reset on the first level.
	 */
	private static boolean[] excluded = new boolean[ColorPalette.getColorCount()];
	/**
	 * When true, draw paints the marked box brighter so it stands out.
	 */
	static boolean markingMode = false;
	/**
	 * Scans the boxes in order and stops at the first rectangle that holds the point, edges
	 * included. Points in the 6-pixel gaps between boxes match nothing and give -1. A hit on the
	 * marked box returns -7769 instead of its index.
	 */
	static int findBoxAt(ArrayList<ColorBox> boxes, int X, int Y) {
		int gi = 0;
		for (gi = 0; gi < boxes.size(); gi++) {
			if (X >= boxes.get(gi).left && X <= boxes.get(gi).right && Y >= boxes.get(gi).top && Y <= boxes.get(gi).bottom) {
				break;
			}
		}
		if (gi == boxes.size()) {
			gi = -1;
		}
		if (gi != -1) {
			if (boxes.get(gi).hasFocus) {
				return -7769;
			}
		}
		return gi;
	}
	/**
	 * Expects a non-empty list in the row-major order fillBoard adds it, so the first box is
	 * top-left and the last is bottom-right. getEdgeY works the same way.
	 */
	static int getEdgeX(ArrayList<ColorBox> boxes, boolean far) {
		if (boxes == null)
			return -1;
		if (far) {
			return boxes.get(0).left;
		} else {
			return boxes.get(boxes.size() - 1).right;
		}
	}
	static int getEdgeY(ArrayList<ColorBox> boxes, boolean top) {
		if (boxes == null)
			return -1;
		if (top) {
			return boxes.get(0).top;
		} else {
			return boxes.get(boxes.size() - 1).bottom;
		}
	}

	// Board size in pixels:
	private static int shortSide = 0;
	private static int longSide = 0;
	
	private static void setSizeMode(int level) {
		setSizeMode_large(level);
	}

	/**
	 * The grid grows from 2x2 at level 1 to 10x10 from level 71 on. oddColorMode picks which
	 * ColorPalette method colours the odd box.
	 */
	private static void setSizeMode_large(int level) {
		// Mode 1000 holds up to level 40, and later bands override it. colorStep shrinks as the
		// grid grows, so the marked box gets harder to spot. For example, level 45 gives a 7x7
		// grid, step 3 and mode 2000.
		oddColorMode = 1000;
		if (level <= 2) {
			colorStep = 7;
			sizeBox = 2;
		} else if (level <= 6) {
			colorStep = 7;
			sizeBox = 3;
		} else if (level <= 15) {
			colorStep = 6;
			sizeBox = 4;
		} else if (level <= 25) {
			colorStep = 5;
			sizeBox = 5;
		} else if (level <= 40) {
			colorStep = 4;
			sizeBox = 6;
		} else if (level <= 50) {
			oddColorMode = 2000;
			colorStep = 3;
			sizeBox = 7;
		} else if (level <= 60) {
			oddColorMode = 2000;
			colorStep = 2;
			sizeBox = 8;
		} else if (level <= 70) {
			oddColorMode = 2000;
			colorStep = 1;
			sizeBox = 9;
		} else if (level <= 80) {
			oddColorMode = 4000;
			colorStep = 1;
			sizeBox = 10;
		} else if (level <= 90) {
			oddColorMode = 4000;
			colorStep = 1;
			sizeBox = 10;
		} else if (level <= 96) {
			oddColorMode = 6000;
			colorStep = 2;
			sizeBox = 10;
		} else 
		{
			oddColorMode = 6000;
			colorStep = 1;
			sizeBox = 10;
		}
	}
	
	/**
	 * Alternative table used when fillBoard is called with useLevelA false. It grows the grid more
	 * slowly: level 55 gives 7x7 with step 2, where the large table gives 8x8.
	 */
	private static void setSizeMode_marked(int level) {
		oddColorMode = 1000;
		if (level <= 2) {
			colorStep = 7;
			sizeBox = 2;
		} else if (level <= 4) {
			colorStep = 7;
			sizeBox = 3;
		} else if (level <= 10) {
			colorStep = 6;
			sizeBox = 4;
		} else if (level <= 15) {
			colorStep = 6;
			sizeBox = 5;
		} else if (level <= 30) {
			colorStep = 5;
			sizeBox = 5;
		} else if (level <= 40) {
			colorStep = 4;
			sizeBox = 6;
		} else if (level <= 50) {
			oddColorMode = 2000;
			colorStep = 3;
			sizeBox = 7;
		} else if (level <= 60) {
			oddColorMode = 2000;
			colorStep = 2;
			sizeBox = 7;
		} else if (level <= 70) {
			oddColorMode = 2000;
			colorStep = 2;
			sizeBox = 8;
		} else if (level <= 80) {
			oddColorMode = 2000;
			colorStep = 1;
			sizeBox = 9;
		} else if (level <= 90) {
			oddColorMode = 4000;
			colorStep = 1;
			sizeBox = 10;
		} else if (level <= 97) {
			oddColorMode = 6000;
			colorStep = 2;
			sizeBox = 10;
		} else 
		{
			oddColorMode = 6000;
			colorStep = 1;
			sizeBox = 10;
		}
	}

	/**
	 * Stores the shorter side in shortSide and the longer in longSide, so orientation does not
	 * matter. For example, 1920x1080 gives 1080 and 1920. Sizes of zero or below keep the previous
	 * size.
	 */
	static void setBoardSize(int sx, int sy) {
		if (sx > 0 && sy > 0) {
			if (sy >= sx) {
				shortSide = sx;
				longSide = sy;
			} else {
				shortSide = sy;
				longSide = sx;
			}
		}
	}

	/**
	 * Appends sizeBox squared boxes to the list without clearing it. Returns false and adds
	 * nothing for a null list, a truncated level outside 1 to defaultLevel, or a board size not
	 * yet set.
	 */
	static boolean fillBoard(ArrayList<ColorBox> boxes, double levelDisplay, boolean useLevelA, boolean excludeSameColor) {
		if (boxes == null)
			return false;
		if (
				(((int) levelDisplay < 1 || (int) levelDisplay > MainActivity.defaultLevel()) ||
				(longSide == 0 || shortSide == 0) )) {
			return false;
		} else {
			if (useLevelA) {
				setSizeMode((int) levelDisplay);
			} else {
				setSizeMode_marked((int) levelDisplay);
			}

			Random rand = new Random();
			//effective gap: 6 pixels
			int widthBox = shortSide / sizeBox, heightBox = widthBox;
			// Centres the grid along the long side: 1920 and 1080 give an offset of 420.
			int offsetY = (longSide - shortSide) / 2;

			// Only level 1 passes this test, so each new run starts with every colour available
			// again.
			if (levelDisplay <= 1.123) {
				for (int initExcluded = 0; initExcluded < excluded.length; initExcluded++) {
					excluded[initExcluded] = false;
				}
			}
			if (!excludeSameColor) {
				do {
					selectedIndex = rand.nextInt(ColorPalette.getColorCount());
				} while (excluded[selectedIndex]);
				excluded[selectedIndex] = true;
			}

			int colorValue = MainActivity.colorStore.getColorRgb(selectedIndex);

			//Square position to hilight:

			int mark = rand.nextInt(sizeBox * sizeBox);
			int index = 0;
			for (int ia = 0; ia < sizeBox; ia++) {
				for (int ib = 0; ib < sizeBox; ib++) {
					ColorBox square = new ColorBox();
					// ib is the column and ia is the row. For example, with 270 px boxes, an
					// offset of 420, and ia=1 and ib=2, the box spans left 543 to right 807 and
					// top 693 to bottom 957.
					square.left = ib * widthBox + 3;
					square.right = (ib + 1) * widthBox - 3;
					square.top = ia * heightBox + offsetY + 3;
					square.bottom = (ia + 1) * heightBox + offsetY - 3;
					if (index == mark) {
						square.hasFocus = true;
						// Each mode calls a different colour adjuster with colorStep. An unlisted
						// mode falls to the default, which uses step 1.
						switch (oddColorMode) {
						case 1000: {
							square.color = MainActivity.colorStore.adjustColor(selectedIndex, colorStep, false);
						}
						break;
						case 2000: {
							square.color = MainActivity.colorStore.adjustSaturationAndValue(selectedIndex, colorStep, false);
						}
						break;
						case 3000: {
							square.color = MainActivity.colorStore.adjustHue(selectedIndex, colorStep, false);
						}
						break;
						case 4000: {
							square.color = MainActivity.colorStore.adjustValue(selectedIndex, colorStep, false);
						}
						break;
						case 6000: {
							square.color = MainActivity.colorStore.adjustRed(selectedIndex, colorStep, false);
						}
						break;
						case 6100: {
							square.color = MainActivity.colorStore.adjustGreen(selectedIndex, colorStep, false);
						}
						break;
						default: {
							square.color = MainActivity.colorStore.adjustColor(selectedIndex, 1, false);
						}
						break;
						case 7000: {
							square.color = MainActivity.colorStore.adjustBlue(selectedIndex, colorStep, false);
						}
						break;
						case 8000: {
							square.color = MainActivity.colorStore.adjustRedGreenAndBlue(selectedIndex, colorStep, false);
						}
						break;
						case 9000: {
							square.color = MainActivity.colorStore.adjustRedAndGreen(selectedIndex, colorStep, false);
						}
						break;
						}
					} else {
						square.hasFocus = false;
						square.color = colorValue;
					}
					index += 1;
					boxes.add(square);
				}
			}
			// The last box added is in the bottom row, so its bottom is the grid's bottom.
			boardBottom = boxes.get(boxes.size() - 1).bottom;
		}
		return true;
	}
	/**
	 * Fills the box with its own colour, or with a brightened base colour for the marked box in
	 * marking mode. When drawStepping is set, the marked box also gets an outline in the inverse
	 * colour, 6 px wide under 5 boxes per side, 5 px under 8, and 4 px otherwise.
	 */
	public void draw(Canvas canvas, boolean drawStepping) {
		paintFill.setColor(color);
		if (this.hasFocus && markingMode) {
			paintFill.setColor(MainActivity.colorStore.brighten(selectedIndex, 28));
		}
		canvas.drawRoundRect(new RectF(left, top, right, bottom), 7, 7, paintFill);
		if (this.hasFocus) {
			if (drawStepping) {
				paintStroke.setStyle(Paint.Style.STROKE);
				if (sizeBox < 5) {
					paintStroke.setStrokeWidth(6);
				} else if (sizeBox < 8) {
					paintStroke.setStrokeWidth(5);
				} else {
					paintStroke.setStrokeWidth(4);
				}
				paintStroke.setColor(MainActivity.colorStore.getInverseRgb(selectedIndex));
				canvas.drawRoundRect(new RectF(left, top, right, bottom), 7, 7, paintStroke);
			}
		}
	}
	/**
	 * Pixel coordinates in the view, set by fillBoard.
	 */
	private int left = 0;
	private int top = 0;
	private int right = 0;
	private int bottom = 0;
	private int color = 0;
	private boolean hasFocus = false;
}
