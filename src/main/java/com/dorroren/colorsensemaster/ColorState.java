package com.dorroren.colorsensemaster;

/**
 * Represents the state of a color. Allows for conversions between RGB and HSV, altering, and reporting
 * the Color.
 */
public class ColorState {

    int red;
    int green;
    int blue;
	private int hue;
	private int saturation;
	private int value;
	String label;

	/**
	 * Class for processing HSV colors
	 */
	class Hsv {
		double value;
		double saturation;
		double hue;
		
		public Hsv() {
			value = 0.0;
			saturation = 0.0;
			hue = 0.0;
		}
		
		/**
		 * Constructor taking the hue in degrees and saturation and value as percentages
		 */
		public Hsv(double hue, int saturation, int value) {
			this.hue = hue;
			this.saturation = saturation / 100.0;
			this.value = value / 100.0;
		}
	}
	
	/**
	 * Class for processing RGB colors
	 */
	class Rgb {
		double blue;
		double green;
		double red;
		
		public Rgb() {
			blue = 0.0;
			green = 0.0;
			red = 0.0;
		}
		
		/**
		 * Constructor taking channels in the [0,255] range and scaling them to [0,1]
		 */
		public Rgb(double red, double green, double blue) {
			this.red = red / 255.0;
			this.green = green / 255.0;
			this.blue = blue / 255.0;
		}
	}
	
	/**
	 * Constructor. Requires that you specify whether you're setting to RGB or HSV
	 */
	public ColorState(int n1, int n2, int n3, boolean setToRgb, String lab) {
		if (setToRgb) {
			this.red = n1;
			this.green = n2;
			this.blue = n3;
			updateHsv();	
		} else {
			this.hue = n1;
			this.saturation = n2;
			this.value = n3;		
			updateRgb();	
		}
		
		this.label = lab;
	}
	
	/**
	 * Default constructor
	 */
	public ColorState() {
		this.red = 0;
		this.green = 0;
		this.blue = 0;

		this.value = 0;
		this.saturation = 0;
		this.hue = 0;
	}
	
	/**
	 * Copy constructor
	 */
	public ColorState(ColorState state) {
		this.red = state.red;
		this.green = state.green;
		this.blue = state.blue;
		this.hue = state.hue;
		this.saturation = state.saturation;
		this.value = state.value;
		this.label = state.label;
	}
	
	/**
	 * Updates the HSV based on the RGB.
	 */
	private void updateHsv() {
		Rgb rgb = new Rgb(red, green, blue);
		Hsv hsv = toHsv(rgb);	
		this.hue = (int) hsv.hue;
		this.saturation = (int) (hsv.saturation * 100);
		this.value = (int) (hsv.value * 100);
	}
	
	/**
	 * Converts an RGB color to HSV.
	 * @param rgb color with channels in the [0,1] range
	 * @return HSV with hue in degrees and saturation and value in [0,1]
	 */
	private Hsv toHsv(Rgb rgb) {
		Hsv hsv = new Hsv();
		double min = rgb.red < rgb.green ? rgb.red : rgb.green;
		min = min < rgb.blue ? min : rgb.blue;
		double max = rgb.red > rgb.green ? rgb.red : rgb.green;
	    max = max > rgb.blue ? max : rgb.blue;
	    hsv.value = max;
	    
	    double delta = max - min;
    	if (delta < 0.00001) {
	        hsv.saturation = 0.0;
	        hsv.hue = 0.0;
	        return hsv;
	    }
	    
	    if (max > 0.0) {
	    	hsv.saturation = (delta / max);
	    } else {
	        // Saturation is undefined when red, green, blue are all 0.	        
	        hsv.saturation = 0.0;
	        hsv.hue = 0.0;
	        return hsv;
	    }
	    
	    // Determine hue between the dominant color values
	    if (rgb.red >= max)
	        hsv.hue = (rgb.green - rgb.blue) / delta;
	    else if (rgb.green >= max)
	        hsv.hue = (rgb.blue - rgb.red) / delta + 2;
	    else
	        hsv.hue = (rgb.red - rgb.green) / delta + 4;

	    hsv.hue *= 60;

	    if (hsv.hue < 0.0)
	    	hsv.hue += 360;
	    
	    return hsv;
	}


	/**
	 * Updates the RGB based on the HSV.
	 */
	private void updateRgb() {
		Hsv hsv = new Hsv(hue, saturation, value);
		Rgb rgb = toRgb(hsv);	
		this.red = (int) (rgb.red * 255);
		this.green = (int) (rgb.green * 255);
		this.blue = (int) (rgb.blue * 255);
	}
	
	/**
	 * Converts an HSV color to RGB.
	 * @param hsv color with hue in degrees and saturation and value in [0,1]
	 * @return RGB with channels in the [0,1] range
	 */
	private Rgb toRgb(Hsv hsv) {
		Rgb rgb = new Rgb();

		if (hsv.saturation <= 0.0) {
	        rgb.red = hsv.value;
	        rgb.green = hsv.value;
	        rgb.blue = hsv.value;
	        return rgb;
	    }
			
	    double hh = hsv.hue >= 360.0 ? 0.0 : hsv.hue;
	    hh /= 60.0;
	    int i = (int) hh;
	    double ff = hh - i;
	    double p = hsv.value * (1.0 - hsv.saturation);
	    double q = hsv.value * (1.0 - (hsv.saturation * ff));
	    double t = hsv.value * (1.0 - (hsv.saturation * (1.0 - ff)));

	    switch(i) {
	        case 0:
	            rgb.red = hsv.value;
	            rgb.green = t;
	            rgb.blue = p;
	            break;
	        case 1:
	            rgb.red = q;
	            rgb.green = hsv.value;
	            rgb.blue = p;
	            break;
	        case 2:
	            rgb.red = p;
	            rgb.green = hsv.value;
	            rgb.blue = t;
	            break;

	        case 3:
	            rgb.red = p;
	            rgb.green = q;
	            rgb.blue = hsv.value;
	            break;
	        case 4:
	            rgb.red = t;
	            rgb.green = p;
	            rgb.blue = hsv.value;
	            break;
	        case 5:
	        default:
	            rgb.red = hsv.value;
	            rgb.green = p;
	            rgb.blue = q;
	            break;
	    }

		return rgb;
	}
	
	/**
	 * Getter for the packaged ARGB
	 */
	public int getArgb() {
		return (255 << 24) | ((red << 16) & 0x00FF0000) | ((green << 8) & 0x0000FF00) | (blue & 0x000000FF);  
	}
	
	/**
	 * Shifts the saturation of the Color
	 * @param amount: How much to change
	 */
	public void shiftSaturation(int amount) {
		if (saturation + amount <= 100) {
			saturation += amount;
		} else {
			saturation -= amount;
		}
		
		updateRgb();
	}
	
	/**
	 * Adjust the red values of the Color.
	 * @param amount: How much to change
	 * @param increase: To increase or decrease value.
	 */
	public boolean adjustRed(int amount, boolean increase) {
        boolean changed = false;

        if ((increase && red == 255) || (!increase && red == 0))
			return changed;

		// If increase, do not let value exceed 255
		if (increase) {
			if (red + amount >= 255) {
                red = 255;
            } else {
                red += amount;
            }
		} else {
			// If decrease, require value is positive.
			if (red - amount <= 0) {
                red = 0;
            } else {
                red -= amount;
            }
		}
		updateHsv();
		changed = true;
        return changed;
	}
	
	/**
	 * Shifts the value of the Color
	 * @param amount: How much to change
	 */
	public void shiftValue(int amount) {
		if (value + amount <= 100) {
			value += amount;
		} else {
			value -= amount;
		}
		
		updateRgb();
	}
		
	/**
	 * Adjust the green value of the Color.
	 * @param amount: How much to change
	 * @param increase: To increase or decrease value.
	 */
	public boolean adjustGreen(int amount, boolean increase) {
        boolean changed = false;

        if ((increase && green == 255) || (!increase && green == 0))
			return changed;

		// If increase, do not let value exceed 255.
		if (increase) {
			if (green + amount >= 255) {
                green = 255;
            } else {
                green += amount;
            }
		} else {
			// If decrease, require value is positive.
			if (green - amount <= 0) {
                green = 0;
            } else {
                green -= amount;
            }
		}
		updateHsv();
		changed = true;
        return changed;
	}
	
	/**
	 * Adjust the blue values of the Color.
	 * @param amount: How much to change
	 * @param increase: To increase or decrease value.
	 */
	public boolean adjustBlue(int amount, boolean increase) {
        boolean changed = false;

        if ((increase && blue == 255) || (!increase && blue == 0))
			return changed;

		// If increase, do not let value exceed 255.
		if (increase) {
			if (blue + amount >= 255) {
                blue = 255;
            } else {
                blue += amount;
            }
		} else {
			// If decrease, require value is positive.
			if (blue - amount <= 0) {
                blue = 0;
            } else {
                blue -= amount;
            }
		}
		updateHsv();
		changed = true;
        return  changed;
	}
	
	/**
	 * Adjust the hue values of the Color.
	 * @param amount: How much to change
	 * @param increase: To increase or decrease value.
	 */
	public void adjustHue(int amount, boolean increase) {
		// If increase, do not let value exceed 360 degrees.
		if (increase) {
			if (hue + amount >= 360) {
                hue = 360;
            } else {
                hue += amount;
            }
		} else {
			// If decrease, require value is positive.
			if (hue - amount <= 0) {
                hue = 0;
            } else {
                hue -= amount;
            }
		}
		updateRgb();
	}

	/**
	 * Step the saturation brightness of the Color.
	 * @param amount: How much to change
	 * @param increase: To increase or decrease value.
	 */
	public void stepSaturation(int amount, boolean increase) {
		// If increase, do not let value exceed 100.
		if (increase) {
			if (saturation + amount >= 100) {
				saturation = 100;
			} else {
				saturation += amount;
			}
		} else {
			// If decrease, require value is positive.
			if (saturation - amount <= 0) {
				saturation = 0;
			} else {
				saturation -= amount;
			}
		}
		updateRgb();
	}
	/**
	 * Step the value brightness of the Color.
	 * @param amount: How much to change
	 * @param increase: To increase or decrease value.
	 */
	public void stepValue(int amount, boolean increase) {
		// If increase, do not let value exceed 100.
		if (increase) {
			if (value + amount >= 100) {
				value = 100;
			} else {
				value += amount;
			}
		} else {
			// If decrease, require value is positive.
			if (value - amount <= 0) {
				value = 0;
			} else {
				value -= amount;
			}
		}
		updateRgb();
	}
}
