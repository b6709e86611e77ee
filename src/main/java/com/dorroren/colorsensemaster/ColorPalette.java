/*
 * Holds one process-wide list of named RGB colors and hands out packed Android color ints for an
 * entry, either as stored or after hue, saturation, value or per-channel adjustments. All state is
 * static: the constructor, and getColorCount when the list is still null, rebuild the list through
 * populateColors and then size the values array through allocateValues, in that order. Each adjust
 * method builds a new ColorState from the entry at the given index, applies its steps to that
 * object and packs the result with Color.rgb. Indices are positions in the list, so they depend on
 * the order in which entries are added.
 */
package com.dorroren.colorsensemaster;

import android.graphics.Color;

import java.util.ArrayList;

/** Static palette of named colors, with helpers that return adjusted RGB values for a palette entry. */
class ColorPalette {

    /**
     * Number of entries after the last populateColors run; it is set only there, once the whole
     * list has been built.
     */
    private static int colorCount;
    /**
     * Shared by every instance and replaced by a new list on each rebuild; its position order
     * defines the colorIndex taken by the public methods.
     */
    static ArrayList<ColorState> colors;
    /**
     * Sized to one float per color by allocateValues and reallocated on each rebuild, but left
     * untouched when the count is zero.
     */
    static float[] values;

    /**
     * Each construction rebuilds the static list and array, so creating a second palette resets
     * the state that the first one also reads.
     */
    ColorPalette() {

        initialize();
    }

    /**
     * Returns the cached count, which reflects the list as populateColors left it, rather than
     * asking the list for its size.
     */
    static int getColorCount() {

        // Just in case this gets called first somehow.
        if (colors == null) {
            initialize();
        }
        return colorCount;
    }

    private static void addColor(ColorState color) {
        colors.add(color);
    }

    /**
     * Order matters here: allocateValues sizes its array from the count that populateColors has
     * just set.
     */
    private static void initialize() {

        populateColors();
        allocateValues();
    }

    private static void populateColors() {

        // Free up the space in case this is being reinitialized.
        if (colors != null) {
            // Clearing empties the old list object itself, so any code still holding a reference
            // to it sees an empty list from then on.
            colors.clear(); // Just to make sure.
            colors = null;
        }

        colors = new ArrayList<>();


        // Each entry takes red, green and blue in 0..255, a boolean flag and a display name. This
        // first call becomes index 0, so inserting or removing a line shifts the index of every
        // color added after it.
        addColor(new ColorState(255, 182, 193, true, "LightPink"));
        addColor(new ColorState(255, 192, 203, true, "Pink"));
        addColor(new ColorState(220, 20, 60, true, "Crimson"));
        addColor(new ColorState(255, 240, 245, true, "LavenderBlush"));
        addColor(new ColorState(219, 112, 147, true, "PaleVioletred"));
        addColor(new ColorState(255, 105, 180, true, "HotPink"));

        addColor(new ColorState(135, 38, 87, true, "Raspberry"));
        addColor(new ColorState(199, 21, 133, true, "MediumVioletred"));
        addColor(new ColorState(218, 112, 214, true, "Orchid"));
        addColor(new ColorState(216, 191, 216, true, "Thistle"));
        addColor(new ColorState(221, 160, 221, true, "Plum"));
        addColor(new ColorState(238, 130, 238, true, "Violet"));
        addColor(new ColorState(139, 102, 139, true, "Plum 4"));

        addColor(new ColorState(139, 0, 139, true, "DarkMagenta"));
        addColor(new ColorState(128, 0, 128, true, "Purple"));
        addColor(new ColorState(186, 85, 211, true, "MediumOrchid"));
        addColor(new ColorState(148, 0, 211, true, "DarkViolet"));
        addColor(new ColorState(153, 50, 204, true, "DarkOrchid"));
        addColor(new ColorState(75, 0, 130, true, "Indigo"));

        addColor(new ColorState(138, 43, 226, true, "BlueViolet"));
        addColor(new ColorState(147, 112, 219, true, "MediumPurple"));
        addColor(new ColorState(123, 104, 238, true, "MediumSlateBlue"));
        addColor(new ColorState(106, 90, 205, true, "SlateBlue"));
        addColor(new ColorState(72, 61, 139, true, "DarkSlateBlue"));

        addColor(new ColorState(248, 248, 255, true, "GhostWhite"));
        addColor(new ColorState(230, 230, 250, true, "Lavender"));

        addColor(new ColorState(125, 158, 192, true, "Sgi Lightblue"));
        addColor(new ColorState(61, 89, 171, true, "Cobalt"));
        addColor(new ColorState(0, 0, 128, true, "Navy"));

        addColor(new ColorState(65, 105, 225, true, "RoyalBlue"));
        addColor(new ColorState(100, 149, 237, true, "CornflowerBlue"));
        addColor(new ColorState(176, 196, 222, true, "LightSteelBlue"));
        addColor(new ColorState(119, 136, 153, true, "LightSlateGray"));
        addColor(new ColorState(112, 128, 144, true, "SlateGray"));
        addColor(new ColorState(30, 144, 255, true, "DodgerBlue"));
        addColor(new ColorState(240, 248, 255, true, "AliceBlue"));
        addColor(new ColorState(70, 130, 180, true, "SteelBlue"));

        addColor(new ColorState(135, 206, 250, true, "LightSkyBlue"));
        addColor(new ColorState(135, 206, 235, true, "SkyBlue"));
        addColor(new ColorState(0, 191, 255, true, "DeepSkyBlue"));
        addColor(new ColorState(173, 216, 230, true, "LightBlue"));
        addColor(new ColorState(176, 224, 230, true, "PowderBlue"));
        addColor(new ColorState(95, 158, 160, true, "CadetBlue"));
        addColor(new ColorState(0, 206, 209, true, "DarkTurquoise"));

        addColor(new ColorState(240, 255, 255, true, "Azure"));
        addColor(new ColorState(224, 255, 255, true, "LightCyan"));
        addColor(new ColorState(175, 238, 238, true, "PaleTurquoise"));
        addColor(new ColorState(102, 139, 139, true, "PaleTurquoise 4"));
        addColor(new ColorState(0, 139, 139, true, "DarkCyan"));
        addColor(new ColorState(0, 128, 128, true, "Teal"));
        addColor(new ColorState(47, 79, 79, true, "DarkSlateGray"));
        addColor(new ColorState(72, 209, 204, true, "MediumTurquoise"));
        addColor(new ColorState(32, 178, 170, true, "LightSeaGreen"));
        addColor(new ColorState(64, 224, 208, true, "Turquoise"));
        addColor(new ColorState(127, 255, 212, true, "Aquamarine"));
        addColor(new ColorState(102, 205, 170, true, "MediumAquamarine"));

        addColor(new ColorState(0, 250, 154, true, "MediumSpringGreen"));
        addColor(new ColorState(245, 255, 250, true, "MintCream"));
        addColor(new ColorState(0, 255, 127, true, "SpringGreen"));
        addColor(new ColorState(60, 179, 113, true, "MediumSeaGreen"));
        addColor(new ColorState(46, 139, 87, true, "SeaGreen"));
        addColor(new ColorState(240, 255, 240, true, "HoneyDew"));
        addColor(new ColorState(143, 188, 143, true, "DarkSeaGreen"));
        addColor(new ColorState(152, 251, 152, true, "PaleGreen"));
        addColor(new ColorState(144, 238, 144, true, "LightGreen"));
        addColor(new ColorState(50, 205, 50, true, "LimeGreen"));
        addColor(new ColorState(0, 255, 0, true, "Lime"));
        addColor(new ColorState(34, 139, 34, true, "ForestGreen"));
        addColor(new ColorState(0, 128, 0, true, "Green"));
        addColor(new ColorState(0, 100, 0, true, "DarkGreen"));

        addColor(new ColorState(124, 252, 0, true, "LawnGreen"));
        addColor(new ColorState(83, 134, 139, true, "Cadetblue 4"));

        addColor(new ColorState(173, 255, 47, true, "GreenYellow"));
        addColor(new ColorState(85, 107, 47, true, "DarkOliveGreen"));
        addColor(new ColorState(154, 205, 50, true, "YellowGreen"));
        addColor(new ColorState(107, 142, 35, true, "Olivedrab"));

        addColor(new ColorState(255, 255, 240, true, "Ivory"));
        addColor(new ColorState(245, 245, 220, true, "Beige"));
        addColor(new ColorState(255, 255, 224, true, "LightYellow"));
        addColor(new ColorState(255, 255, 0, true, "Yellow"));
        addColor(new ColorState(128, 128, 0, true, "Olive"));
        addColor(new ColorState(189, 183, 107, true, "DarkKhaki"));
        addColor(new ColorState(238, 232, 170, true, "PaleGoldenrod"));
        addColor(new ColorState(255, 250, 205, true, "LemonChiffon"));
        addColor(new ColorState(240, 230, 140, true, "Khaki"));
        addColor(new ColorState(255, 215, 0, true, "Gold"));
        addColor(new ColorState(255, 248, 220, true, "Cornsilk"));
        addColor(new ColorState(218, 165, 32, true, "Goldenrod"));
        addColor(new ColorState(184, 134, 11, true, "DarkGoldenrod"));
        addColor(new ColorState(255, 250, 240, true, "FloralWhite"));
        addColor(new ColorState(253, 245, 230, true, "OldLace"));
        addColor(new ColorState(245, 222, 179, true, "Wheat"));
        addColor(new ColorState(255, 165, 0, true, "Orange"));
        addColor(new ColorState(255, 228, 181, true, "Moccasin"));
        addColor(new ColorState(255, 239, 213, true, "PapayaWhip"));

        addColor(new ColorState(255, 235, 205, true, "Nlanchedalmond"));
        addColor(new ColorState(255, 222, 173, true, "NavajoWhite"));
        addColor(new ColorState(250, 235, 215, true, "AntiqueWhite"));
        addColor(new ColorState(210, 180, 140, true, "Tan"));
        addColor(new ColorState(222, 184, 135, true, "BurlyWood"));
        addColor(new ColorState(255, 140, 0, true, "DarkOrange"));
        addColor(new ColorState(255, 228, 196, true, "Bisque"));
        addColor(new ColorState(250, 240, 230, true, "Linen"));
        addColor(new ColorState(205, 133, 63, true, "Peru"));
        addColor(new ColorState(255, 218, 185, true, "PeachPuff"));
        addColor(new ColorState(244, 164, 96, true, "SandyBrown"));
        addColor(new ColorState(210, 105, 30, true, "Chocolate"));
        addColor(new ColorState(139, 69, 19, true, "SaddleBrown"));
        addColor(new ColorState(255, 245, 238, true, "SeaShell"));
        addColor(new ColorState(160, 82, 45, true, "Sienna"));
        addColor(new ColorState(255, 160, 122, true, "LightSalmon"));
        addColor(new ColorState(255, 127, 80, true, "Coral"));
        addColor(new ColorState(39, 64, 139, true, "Royalblue 4"));
        addColor(new ColorState(233, 150, 122, true, "Darksalmon"));
        addColor(new ColorState(255, 99, 71, true, "Tomato"));
        addColor(new ColorState(250, 128, 114, true, "Salmon"));
        addColor(new ColorState(255, 228, 225, true, "MistyRose"));
        addColor(new ColorState(240, 128, 128, true, "LightCoral"));
        addColor(new ColorState(255, 250, 250, true, "Snow"));
        addColor(new ColorState(188, 143, 143, true, "RosyBrown"));
        addColor(new ColorState(205, 92, 92, true, "IndianRed"));
        addColor(new ColorState(139, 76, 57, true, "Salmon 4"));
        addColor(new ColorState(165, 42, 42, true, "Brown"));
        addColor(new ColorState(178, 34, 34, true, "FireBrick"));
        addColor(new ColorState(139, 0, 0, true, "DarkRed"));
        addColor(new ColorState(128, 0, 0, true, "Maroon"));
        addColor(new ColorState(51, 161, 201, true, "Peacock"));
        addColor(new ColorState(227, 207, 87, true, "Banana"));

        addColor(new ColorState(205, 140, 149, true, "LightPink3"));

        addColor(new ColorState(199, 97, 20, true, "RawSienna"));
        addColor(new ColorState(56, 142, 142, true, "Sgi Teal"));
        addColor(new ColorState(142, 142, 56, true, "Sgi Olivedrab"));

        addColor(new ColorState(255, 125, 64, true, "Flesh"));
        addColor(new ColorState(255, 153, 18, true, "CadmiumYellow"));

        addColor(new ColorState(128, 138, 135, true, "ColdGrey"));
        addColor(new ColorState(92, 64, 51, true, "DarkBrown"));
        addColor(new ColorState(166, 128, 100, true, "MediumWood"));

        addColor(new ColorState(220, 220, 220, true, "Gainsboro"));
        addColor(new ColorState(192, 192, 192, true, "Silver"));
        addColor(new ColorState(105, 105, 105, true, "DimGray"));
        addColor(new ColorState(250, 250, 210, true, "LightGoldenrodYellow"));

        addColor(new ColorState(131, 139, 131, true, "HoneyDew4"));
        addColor(new ColorState(205, 205, 0, true, "Yellow3"));
        addColor(new ColorState(205, 201, 165, true, "LemonChiffon3"));
        addColor(new ColorState(205, 200, 177, true, "Cornsilk3"));
        addColor(new ColorState(205, 179, 139, true, "NavajoWhite3"));
        addColor(new ColorState(139, 119, 101, true, "PeachPuff4"));
        addColor(new ColorState(205, 79, 57, true, "Tomato3"));
        addColor(new ColorState(205, 183, 181, true, "MistyRose3"));
        addColor(new ColorState(205, 85, 85, true, "IndianRed3"));

        // Taken after the last addColor so the count matches the finished list; getColorCount and
        // allocateValues both read this field.
        colorCount = colors.size();
    }

    private static void allocateValues() {

        // Calling getColorCount here does not loop back into initialize, because populateColors
        // has already made colors non-null by this point.
        if (getColorCount() == 0) {

            // With an empty list the error is only logged; values keeps whatever array it held
            // before, or stays null on the first run.
            DebugLog.error("MOC ColorMng", "ERROR - Color Count is zero.");
        }
        else {

            // One slot per palette entry, so a list of 10 colors gives values[0] through
            // values[9].
            values = new float[getColorCount()];
        }
    }


    /**
     * Indices outside 0..colorCount-1 throw IndexOutOfBoundsException from ArrayList.get.
     */
    public int getColorRgb(int colorIndex) {

        // Color.rgb packs the channels with alpha 255, so Crimson (220, 20, 60) becomes
        // 0xFFDC143C. As an instance method this is reached only after the constructor has built
        // colors, so the list is non-null here.
        return Color.rgb(colors.get(colorIndex).red, colors.get(colorIndex).green, colors.get(colorIndex).blue);
    }


    /**
     * Applies the same shiftAmount to saturation first and then to value, on a new ColorState
     * built from the entry, and returns the packed result.
     */
    public int brighten(int colorIndex, int shiftAmount) {

        ColorState color = new ColorState(colors.get(colorIndex));
        color.shiftSaturation(shiftAmount);
        color.shiftValue(shiftAmount);

        return Color.rgb(color.red, color.green, color.blue);
    }


    /**
     * Applies the hue, saturation and value steps for the given bar value to a copy of the palette color.
     */
    public int adjustColor(int colorIndex, int barValue, boolean flashIncrement) {

        // Built from the entry so the adjusters below work on a separate object instead of being
        // called on the list element itself.
        ColorState color = new ColorState(colors.get(colorIndex));
        // All three steps act on the same ColorState in this order, so the saturation and value
        // steps start from the channels the hue step left behind.
        color.adjustHue(barValue, flashIncrement);
        color.stepSaturation(barValue, flashIncrement);
        color.stepValue(barValue, flashIncrement);

        return Color.rgb(color.red, color.green, color.blue);
    }


    //inverted version of the originating color.
    public int getInverseRgb(int colorIndex) {

        // Reads the palette entry directly without building a new ColorState, since its channels
        // are only read here.
        ColorState color = colors.get(colorIndex);

        // For example, a red of 40 gives 215.
        int red = 255 - color.red;
        int green = 255 - color.green;
        int blue = 255 - color.blue;

        // Clamp each channel to the valid range.
        if (red > 255) {
            red = 255;
        }
        // With stored channels in 0..255 each inverse already lies in 0..255; the clamps change a
        // result only when a stored channel is outside that range, e.g. a red of 300 gives -45,
        // which becomes 0.
        if (red < 0) {
            red = 0;
        }
        if (green > 255) {
            green = 255;
        }
        if (green < 0) {
            green = 0;
        }
        if (blue > 255) {
            blue = 255;
        }
        if (blue < 0) {
            blue = 0;
        }

        return Color.rgb(red, green, blue);
    }


    /**
     * Same as adjustColor without the hue step: saturation and then value on a new ColorState,
     * using the same barValue and direction flag for both.
     */
    public int adjustSaturationAndValue(int colorIndex, int barValue, boolean flashIncrement) {

        ColorState color = new ColorState(colors.get(colorIndex));
        color.stepSaturation(barValue, flashIncrement);
        color.stepValue(barValue, flashIncrement);

        return Color.rgb(color.red, color.green, color.blue);
    }


    /**
     * Only the hue is adjusted here; no saturation or value step is applied before packing the
     * result.
     */
    public int adjustHue(int colorIndex, int barValue, boolean flashIncrement) {

        ColorState color = new ColorState(colors.get(colorIndex));
        color.adjustHue(barValue, flashIncrement);

        return Color.rgb(color.red, color.green, color.blue);
    }


    /**
     * Applies only the value step for the given bar value and direction to a new ColorState built
     * from the entry.
     */
    public int adjustValue(int colorIndex, int barValue, boolean flashIncrement) {

        ColorState color = new ColorState(colors.get(colorIndex));
        color.stepValue(barValue, flashIncrement);

        return Color.rgb(color.red, color.green, color.blue);
    }


    // If the step in the requested direction fails, it is applied in the opposite direction.
    public int adjustRed(int colorIndex, int barValue, boolean flashIncrement) {

        ColorState color = new ColorState(colors.get(colorIndex));

        if (!color.adjustRed(barValue, flashIncrement)) {

            // The result of this retry is not checked, so if it also returns false the color is
            // returned in whatever state the two calls left it.
            color.adjustRed(barValue, !flashIncrement);
        }


        return Color.rgb(color.red, color.green, color.blue);
    }


    public int adjustGreen(int colorIndex, int barValue, boolean flashIncrement) {

        ColorState color = new ColorState(colors.get(colorIndex));

        // Same try-then-reverse pattern as adjustRed, applied to the green channel only; this
        // method makes no red or blue calls.
        if (!color.adjustGreen(barValue, flashIncrement)) {

            color.adjustGreen(barValue, !flashIncrement);
        }

        return Color.rgb(color.red, color.green, color.blue);
    }


    public int adjustBlue(int colorIndex, int barValue, boolean flashIncrement) {

        ColorState color = new ColorState(colors.get(colorIndex));

        // Retries with the flag inverted when the first blue step returns false, just as the red
        // and green methods do.
        if (!color.adjustBlue(barValue, flashIncrement)) {
            color.adjustBlue(barValue, !flashIncrement);
        }

        return Color.rgb(color.red, color.green, color.blue);
    }


    public int adjustRedGreenAndBlue(int colorIndex, int barValue, boolean flashIncrement) {

        ColorState color = new ColorState(colors.get(colorIndex));

        // Each channel picks its own direction: if red cannot step in the requested direction but
        // green can, red moves the opposite way while green follows the request, so the three
        // channels need not move together.
        if (!color.adjustRed(barValue, flashIncrement)) {
            color.adjustRed(barValue, !flashIncrement);
        }
        // The inverted flag is used only for that channel's retry; the flag passed in is never
        // changed, so green and blue still start from the requested direction.
        if (!color.adjustGreen(barValue, flashIncrement)) {
            color.adjustGreen(barValue, !flashIncrement);
        }
        if (!color.adjustBlue(barValue, flashIncrement)) {
            color.adjustBlue(barValue, !flashIncrement);
        }

        return Color.rgb(color.red, color.green, color.blue);
    }


    public int adjustRedAndGreen(int colorIndex, int barValue, boolean flashIncrement) {

        // Same red and green fallback steps as adjustRedGreenAndBlue, without the blue step.
        ColorState color = new ColorState(colors.get(colorIndex));
        if (!color.adjustRed(barValue, flashIncrement)) {
            color.adjustRed(barValue, !flashIncrement);
        }

        if (!color.adjustGreen(barValue, flashIncrement)) {
            color.adjustGreen(barValue, !flashIncrement);
        }

        return Color.rgb(color.red, color.green, color.blue);
    }

}
