/*
 * Provides color helpers for the web framework: a table of CSS named colors with their hex codes,
 * conversion between java.awt.Color RGB and an HLS model (hue 0-360, lightness, saturation and
 * alpha 0-1), a tint-based luminance adjustment, and a check of whether a string is a valid CSS
 * color. HlsColor's constructors call rgbToHls, and its getColor calls hlsToRgb, which computes
 * each channel through SetColor. Every method is static or works only on its own object, so calls
 * share no state.
 */
package jp.co.sysarex.xc.webfw.util;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * カラー計算用ユーティリティ
 *
 */
public class ColorUtil {
	/**
	 * CSS web color 列挙体
	 *
	 */
	public enum EnumWebColor {
        /**
         * Each constant pairs a lowercase CSS name with a six-digit uppercase hex code written
         * without '#'; some names share a code, such as fuchsia and magenta or aqua and cyan.
         */
        WHITE( "white" ,"FFFFFF"),
        SNOW( "snow" ,"FFFAFA"),
        GHOSTWHITE( "ghostwhite" ,"F8F8FF"),
        IVORY( "ivory" ,"FFFFF0"),
        MINTCREAM( "mintcream" ,"F5FFFA"),
        AZURE( "azure" ,"F0FFFF"),
        FLORALWHITE( "floralwhite" ,"FFFAF0"),
        ALICEBLUE( "aliceblue" ,"F0F8FF"),
        LAVENDERBLUSH( "lavenderblush" ,"FFF0F5"),
        SEASHELL( "seashell" ,"FFF5EE"),
        WHITESMOKE( "whitesmoke" ,"F5F5F5"),
        HONEYDEW( "honeydew" ,"F0FFF0"),
        LIGHTYELLOW( "lightyellow" ,"FFFFE0"),
        LIGHTCYAN( "lightcyan" ,"E0FFFF"),
        OLDLACE( "oldlace" ,"FDF5E6"),
        CORNSILK( "cornsilk" ,"FFF8DC"),
        LINEN( "linen" ,"FAF0E6"),
        LEMONCHIFFON( "lemonchiffon" ,"FFFACD"),
        LIGHTGOLDENRODYELLOW( "lightgoldenrodyellow" ,"FAFAD2"),
        BEIGE( "beige" ,"F5F5DC"),
        LAVENDER( "lavender" ,"E6E6FA"),
        MISTYROSE( "mistyrose" ,"FFE4E1"),
        PAPAYAWHIP( "papayawhip" ,"FFEFD5"),
        ANTIQUEWHITE( "antiquewhite" ,"FAEBD7"),
        BLANCHEDALMOND( "blanchedalmond" ,"FFEBCD"),
        BISQUE( "bisque" ,"FFE4C4"),
        MOCCASIN( "moccasin" ,"FFE4B5"),
        GAINSBORO( "gainsboro" ,"DCDCDC"),
        PEACHPUFF( "peachpuff" ,"FFDAB9"),
        PALETURQUOISE( "paleturquoise" ,"AFEEEE"),
        NAVAJOWHITE( "navajowhite" ,"FFDEAD"),
        PINK( "pink" ,"FFC0CB"),
        WHEAT( "wheat" ,"F5DEB3"),
        PALEGOLDENROD( "palegoldenrod" ,"EEE8AA"),
        LIGHTGREY( "lightgrey" ,"D3D3D3"),
        LIGHTPINK( "lightpink" ,"FFB6C1"),
        POWDERBLUE( "powderblue" ,"B0E0E6"),
        THISTLE( "thistle" ,"D8BFD8"),
        LIGHTBLUE( "lightblue" ,"ADD8E6"),
        KHAKI( "khaki" ,"F0E68C"),
        VIOLET( "violet" ,"EE82EE"),
        PLUM( "plum" ,"DDA0DD"),
        LIGHTSTEELBLUE( "lightsteelblue" ,"B0C4DE"),
        AQUAMARINE( "aquamarine" ,"7FFFD4"),
        LIGHTSKYBLUE( "lightskyblue" ,"87CEFA"),
        SILVER( "silver" ,"C0C0C0"),
        SKYBLUE( "skyblue" ,"87CEEB"),
        PALEGREEN( "palegreen" ,"98FB98"),
        ORCHID( "orchid" ,"DA70D6"),
        BURLYWOOD( "burlywood" ,"DEB887"),
        HOTPINK( "hotpink" ,"FF69B4"),
        LIGHTSALMON( "lightsalmon" ,"FFA07A"),
        TAN( "tan" ,"D2B48C"),
        LIGHTGREEN( "lightgreen" ,"90EE90"),
        YELLOW( "yellow" ,"FFFF00"),
        FUCHSIA( "fuchsia" ,"FF00FF"),
        MAGENTA( "magenta" ,"FF00FF"),
        AQUA( "aqua" ,"00FFFF"),
        CYAN( "cyan" ,"00FFFF"),
        DARKGRAY( "darkgray" ,"A9A9A9"),
        DARKSALMON( "darksalmon" ,"E9967A"),
        SANDYBROWN( "sandybrown" ,"F4A460"),
        LIGHTCORAL( "lightcoral" ,"F08080"),
        TURQUOISE( "turquoise" ,"40E0D0"),
        SALMON( "salmon" ,"FA8072"),
        CORNFLOWERBLUE( "cornflowerblue" ,"6495ED"),
        MEDIUMTURQUOISE( "mediumturquoise" ,"48D1CC"),
        MEDIUMORCHID( "mediumorchid" ,"BA55D3"),
        DARKKHAKI( "darkkhaki" ,"BDB76B"),
        PALEVIOLETRED( "palevioletred" ,"DB7093"),
        MEDIUMPURPLE( "mediumpurple" ,"9370DB"),
        MEDIUMAQUAMARINE( "mediumaquamarine" ,"66CDAA"),
        GREENYELLOW( "greenyellow" ,"ADFF2F"),
        ROSYBROWN( "rosybrown" ,"BC8F8F"),
        DARKSEAGREEN( "darkseagreen" ,"8FBC8F"),
        GOLD( "gold" ,"FFD700"),
        MEDIUMSLATEBLUE( "mediumslateblue" ,"7B68EE"),
        CORAL( "coral" ,"FF7F50"),
        DEEPSKYBLUE( "deepskyblue" ,"00BFFF"),
        DODGERBLUE( "dodgerblue" ,"1E90FF"),
        TOMATO( "tomato" ,"FF6347"),
        DEEPPINK( "deeppink" ,"FF1493"),
        ORANGE( "orange" ,"FFA500"),
        GOLDENROD( "goldenrod" ,"DAA520"),
        DARKTURQUOISE( "darkturquoise" ,"00CED1"),
        CADETBLUE( "cadetblue" ,"5F9EA0"),
        YELLOWGREEN( "yellowgreen" ,"9ACD32"),
        LIGHTSLATEGRAY( "lightslategray" ,"778899"),
        DARKORCHID( "darkorchid" ,"9932CC"),
        BLUEVIOLET( "blueviolet" ,"8A2BE2"),
        MEDIUMSPRINGGREEN( "mediumspringgreen" ,"00FA9A"),
        PERU( "peru" ,"CD853F"),
        SLATEBLUE( "slateblue" ,"6A5ACD"),
        DARKORANGE( "darkorange" ,"FF8C00"),
        ROYALBLUE( "royalblue" ,"4169E1"),
        INDIANRED( "indianred" ,"CD5C5C"),
        GRAY( "gray" ,"808080"),
        SLATEGRAY( "slategray" ,"708090"),
        CHARTREUSE( "chartreuse" ,"7FFF00"),
        SPRINGGREEN( "springgreen" ,"00FF7F"),
        STEELBLUE( "steelblue" ,"4682B4"),
        LIGHTSEAGREEN( "lightseagreen" ,"20B2AA"),
        LAWNGREEN( "lawngreen" ,"7CFC00"),
        DARKVIOLET( "darkviolet" ,"9400D3"),
        MEDIUMVIOLETRED( "mediumvioletred" ,"C71585"),
        MEDIUMSEAGREEN( "mediumseagreen" ,"3CB371"),
        CHOCOLATE( "chocolate" ,"D2691E"),
        DARKGOLDENROD( "darkgoldenrod" ,"B8860B"),
        ORANGERED( "orangered" ,"FF4500"),
        DIMGRAY( "dimgray" ,"696969"),
        LIMEGREEN( "limegreen" ,"32CD32"),
        CRIMSON( "crimson" ,"DC143C"),
        SIENNA( "sienna" ,"A0522D"),
        OLIVEDRAB( "olivedrab" ,"6B8E23"),
        DARKMAGENTA( "darkmagenta" ,"8B008B"),
        DARKCYAN( "darkcyan" ,"008B8B"),
        DARKSLATEBLUE( "darkslateblue" ,"483D8B"),
        SEAGREEN( "seagreen" ,"2E8B57"),
        OLIVE( "olive" ,"808000"),
        PURPLE( "purple" ,"800080"),
        TEAL( "teal" ,"008080"),
        RED( "red" ,"FF0000"),
        LIME( "lime" ,"00FF00"),
        BLUE( "blue" ,"0000FF"),
        BROWN( "brown" ,"A52A2A"),
        FIREBRICK( "firebrick" ,"B22222"),
        DARKOLIVEGREEN( "darkolivegreen" ,"556B2F"),
        SADDLEBROWN( "saddlebrown" ,"8B4513"),
        FORESTGREEN( "forestgreen" ,"228B22"),
        INDIGO( "indigo" ,"4B0082"),
        DARKSLATEGRAY( "darkslategray" ,"2F4F4F"),
        MEDIUMBLUE( "mediumblue" ,"0000CD"),
        MIDNIGHTBLUE( "midnightblue" ,"191970"),
        DARKRED( "darkred" ,"8B0000"),
        DARKBLUE( "darkblue" ,"00008B"),
        MAROON( "maroon" ,"800000"),
        GREEN( "green" ,"008000"),
        NAVY( "navy" ,"000080"),
        DARKGREEN( "darkgreen" ,"006400"),
        BLACK( "black" ,"000000");

		/**
		 * Set once by the constructor; colorCode16 holds the hex code as text, not as a number.
		 */
		private String colorName = null;
		private String colorCode16 = null;
		public String getColorName() {return colorName;}
		public String getColorCode16() {return colorCode16;}

		EnumWebColor(String colorName, String colorCode16) {
			this.colorName = colorName;
			this.colorCode16 = colorCode16;
			return;
		}

		/**
		 * Looks a name up by a linear scan of values(), matching case-insensitively because the
		 * argument is lowercased; surrounding spaces are not removed, so " red" finds nothing.
		 * Returns null for null or an unknown name.
		 */
		public static EnumWebColor toEnum(String name) {
			if (name == null) {return null;}

			EnumWebColor[] list = EnumWebColor.values();
			for (int i=0;i<list.length;i++) {
				EnumWebColor enumObj = list[i];
				if (enumObj.colorName.equals(name.toLowerCase()) ) {return enumObj;}
			}
			return null;
		}
	};

	/**
	 * 	ＨＬＳ　カラーモデルクラス
	 *
	 */
	public static class HlsColor {
		/**	透明度0-1 */
		public double a = 0;
		/** 色相Hue         0-360 */
		public double h = 0;
		/** 輝度Lightness   0-1 */
		public double l = 0;
		/** 彩度Saturation  0-1 */
		public double s = 0;

		/**
		 * コンストラクタ
		 */
		public HlsColor() {}

		/**
		 * コンストラクタ
		 * @param color colorクラス
		 */
		public HlsColor(Color color) {
			// Converts through rgbToHls and copies all four components, so alpha is taken from the
			// Color as well.
			HlsColor c = rgbToHls(color);
			this.a = c.a;
			this.h = c.h;
			this.l = c.l;
			this.s = c.s;
			return;
		}

		/**
		 * コンストラクタ
		 * @param r red
		 * @param g green
		 * @param b blue
		 */
		public HlsColor(int r, int g, int b) {
			// The three-argument Color constructor sets alpha to 255, so a becomes 1.0; a channel
			// outside 0-255 makes that constructor throw IllegalArgumentException.
			Color col = new Color(r, g, b);
			HlsColor c = rgbToHls(col);
			this.a = c.a;
			this.h = c.h;
			this.l = c.l;
			this.s = c.s;
			return;
		}

		/**
		 * colorクラス変換
		 * @return colorクラス
		 */
		public Color getColor() {
			// Converts back with hlsToRgb; channels are truncated to int, not rounded.
			return hlsToRgb(this);
		}
	}

	/**
	 * RGB色モデルから、HLS(色相(hue)(0-360)、輝度(lightness)(0-1)、彩度(saturation)(0-1))の色モデルに変換
	 *
	 * @param rgbColor RGB
	 * @return HLS色モデルクラス
	 */
	public static HlsColor rgbToHls(Color rgbColor) {
		// Starts from an all-zero HlsColor that the branches below fill in.
		HlsColor hlsColor = new HlsColor();

		// Scales every channel, alpha included, from 0-255 down to 0-1 by dividing by 255.0 in
		// double arithmetic.
		double r = (double)(rgbColor.getRed() / 255.0);
		double g = (double)(rgbColor.getGreen() / 255.0);
		double b = (double)(rgbColor.getBlue() / 255.0);
		double a = (double)(rgbColor.getAlpha() / 255.0);

		//最大値と最小値を求める
		double min = Math.min(r, Math.min(g, b));
		double max = Math.max(r, Math.max(g, b));
		double del = max - min;

		// Equal channels mean gray: hue and saturation are zero, and lightness is the common
		// channel value, e.g. (128,128,128) gives l ≈ 0.502.
		if (max == min) {
			//無彩色
			hlsColor.h = 0;
			hlsColor.s = 0;
			hlsColor.l = max;
			hlsColor.a = a;
			return hlsColor;
		} else {
			//正規化
			hlsColor.l = (min + max) / 2.0;
			// Saturation divides the spread by max+min for darker colors and by 2-max-min for
			// lighter ones; neither divisor can be zero here because max differs from min.
			// Example: pure red (255,0,0) gives l = 0.5, so the second formula gives s = 1/(2-1-0)
			// = 1.
			if (hlsColor.l < 0.5) {
				hlsColor.s = del / (max + min);
			} else {
				hlsColor.s = del / (2.0 - max - min);
			}
			// Hue is measured in sixths of the circle from the largest channel: red spans -1 to 1,
			// green 1 to 3, blue 3 to 5. The checks are not exclusive, so when two channels tie
			// for max the later branch wins, e.g. yellow (255,255,0) takes the green formula
			// 2+(0-1)/1 = 1, which is 60 degrees.
			if (r == max) {
				hlsColor.h = (g - b) / del;
			}
			if (g == max) {
				hlsColor.h = 2.0 + (b - r) / del;
			}
			if (b == max) {
				hlsColor.h = 4.0 + (r - g) / del;
			}
			// Multiplying by 60 turns sixths into degrees, and a negative result from the red
			// formula is wrapped into 0-360, e.g. (255,0,128) gives about -0.502 sixths, then
			// -30.1 degrees, then 329.9.
			hlsColor.h = hlsColor.h * 60.0;
			if (hlsColor.h < 0.0) {
				hlsColor.h = hlsColor.h + 360.0;
			}
		}
		// Alpha is copied after the chromatic branch; the gray branch has already set it before
		// returning.
		hlsColor.a = a;
		return hlsColor;
	}

	/**
	 * HLS(色相(hue)(0-360)、輝度(lightness)(0-1)、彩度(saturation)(0-1))の色モデルをRGB色モデルに変換
	 *
	 * @param hlsColor HLS
	 * @return RGB色モデルクラス
	 */
	public static Color hlsToRgb(HlsColor hlsColor) {
		// Opaque black is what gets returned if building the final Color below throws.
		Color rgbColor = new Color(0, 0, 0);

		double da;
		double r, g, b;
		double p2, p3;

		// Zero saturation yields gray: each channel is lightness times 255, truncated, e.g. l =
		// 0.5 gives 127 for all three.
		if (hlsColor.s == 0) {
			//無彩色
			rgbColor = new Color((int)(hlsColor.l * 255.0), (int)(hlsColor.l * 255.0), (int)(hlsColor.l * 255.0), (int)(hlsColor.a * 255));
			return rgbColor;
		} else {
			// p2 is the upper and p3 the lower bound of the channel values for this lightness and
			// saturation, placed symmetrically so that (p2+p3)/2 = l.
			if (hlsColor.l < 0.5) {
				p2 = hlsColor.l * (1.0 + hlsColor.s);
			} else {
				p2 = hlsColor.l + hlsColor.s - hlsColor.l * hlsColor.s;
			}
			p3 = 2.0 * hlsColor.l - p2;

			// Hue becomes a 0-1 fraction, and red and blue sample it one third ahead of and behind
			// green. Example: h = 0, l = 0.5, s = 1 gives p2 = 1 and p3 = 0; red samples 1/3 and
			// gets 1, green samples 0 and gets 0, blue samples -1/3, wraps to 2/3 and gets 0,
			// giving (255,0,0).
			da=(double)hlsColor.h / 360.0;
			r = SetColor(p2, p3, da + 1.0/3.0);
			g = SetColor(p2, p3, da);
			b = SetColor(p2, p3, da - 1.0/3.0);
		}

		try {
			// Channels and alpha are scaled to 0-255 and truncated; if the Color constructor
			// rejects a value, the exception is dropped and the black set at the start is
			// returned.
			rgbColor = new Color((int)(r * 255.0), (int)(g * 255.0), (int)(b * 255.0), (int)(hlsColor.a * 255));
		} catch (Exception e) {
		}
		return rgbColor;
	}

	/**
	 * hlsカラー計算
	 *
	 * @param t1	中間値1
	 * @param t2	中間値2
	 * @param t3	色相位置
	 * @return		rgbのいずれの値
	 */
	private static double SetColor(double t1, double t2, double t3) {
    	// Wraps the position into 0-1 once, which covers inputs up to one unit outside that range
    	// as hlsToRgb produces them.
    	if (t3 < 0)        {t3 = t3 + 1.0;}
    	if (t3 > 1)        {t3 = t3 - 1.0;}
    	double color = 0;
    	// Works piecewise: it ramps from t2 up to t1 in the first sixth, stays at t1 until one
    	// half, ramps back down until two thirds, then stays at t2; t1 is the upper bound and t2
    	// the lower one.
    	if (6.0 * t3 < 1)  {color = t2 + (t1 - t2) * 6.0 * t3;}
    	else if (2.0 * t3 < 1) {color = t1;}
    	else if (3.0 * t3 < 2) {color = t2 + (t1 - t2) * (2.0/3.0 - t3) * 6.0;}
    	else                   {color = t2;}
    	return color;
	}

	/**
	 * Lumカラー　計算
	 *
	 * @param tint lum1
	 * @param lum lum2
	 * @return lum
	 */
	public static double calculateFinalLumValue(double tint, float lum) {

		// A zero tint returns lum unchanged, widened to double.
		if (tint == 0) {
			return lum;
		}

		double lum1 = 0;

		// A negative tint darkens by scaling toward 0, e.g. lum 100 with tint -0.5 gives 50; a
		// positive tint blends toward 255, e.g. lum 100 with tint 0.5 gives 50 + 127.5 = 177.5.
		if (tint < 0) {
			lum1 = lum * (1.0 + tint);
		} else {
			lum1 = lum * (1.0 - tint) + (255.0 - 255.0 * (1.0 - tint));
		}

		return lum1;
	}

	/**
	 * CSS web color 名称判定
	 *
	 * @param colorValue 色名称
	 * @return true:CSS webcolorが見つかった、false:CSS webcolorがない
	 */
	public static boolean isCssWebColor(String colorValue) {
		boolean isColor = false;

		// Tries the checks in order: a named color, then rgb()/rgba() syntax, then hex digits.
		if (colorValue == null) {return false;}

    	EnumWebColor enumColor = null;
    	// The name is looked up before the trimming below; toEnum lowercases it on its own.
    	enumColor = EnumWebColor.toEnum(colorValue);
		if (enumColor != null) {return true;}

		// After lowercasing, only the lowercase alternatives in the patterns can match, so group 1
		// is always "rgb" or "rgba".
		colorValue = colorValue.toLowerCase().trim();
		if ( colorValue.startsWith("rgb") ) {
			String matchPattern = "";
			// This check is needed because every "rgba" string also starts with "rgb".
			if ( colorValue.startsWith("rgba") ) {
				// Both patterns must cover the whole string, allow spaces around parentheses and
				// commas, and take one to three digits per channel, so a value such as 999 matches
				// and is rejected by the range check below; alpha is any run of digits and dots.
				matchPattern = "^(rgba|RGBA)[ ]*[(][ ]*(\\d{1,3})[ ]*,[ ]*(\\d{1,3})[ ]*,[ ]*(\\d{1,3})[ ]*,[ ]*([0-9.]+)[ ]*[)]$";
			} else {
				matchPattern = "^(rgb|RGB)[ ]*[(][ ]*(\\d{1,3})[ ]*,[ ]*(\\d{1,3})[ ]*,[ ]*(\\d{1,3})[ ]*[)]$";
			}
	    	Pattern ptn = Pattern.compile(matchPattern);
	    	Matcher mc = ptn.matcher(colorValue);
	    	if (mc.find()) {
	    		isColor = true;
	    		String type = mc.group(1);
	    		int intR = 0;
	    		int intG = 0;
	    		int intB = 0;
	    		float fltA = 1;

	    		try {
	    			if ("rgb".equals(type) ) {
	    				intR = Integer.parseInt(mc.group(2));
	    				intG = Integer.parseInt(mc.group(3));
	    				intB = Integer.parseInt(mc.group(4));
	    			} else if ("rgba".equals(type) ) {
	    				intR = Integer.parseInt(mc.group(2));
	    				intG = Integer.parseInt(mc.group(3));
	    				intB = Integer.parseInt(mc.group(4));
	    				fltA = Float.parseFloat(mc.group(5));
	    			} else {
	    				isColor = false;
	    			}
	    		} catch (NumberFormatException e1) {
	    			// An alpha such as "0.5.1" matches the pattern but fails Float.parseFloat; the
	    			// trace is printed and the value is rejected.
	    			e1.printStackTrace();
	    			isColor = false;
	    		}
	    		// Channels must lie in 0-255 and alpha in 0-1, e.g. "rgba(10, 20, 30, 0.5)" passes
	    		// while "rgb(256,0,0)" fails.
	    		if (intR < 0 || 255 < intR) {
	    			isColor = false;
	    		} else if (intG < 0 || 255 < intG) {
	    			isColor = false;
	    		} else if (intB < 0 || 255 < intB) {
	    			isColor = false;
	    		} else if (fltA < 0 || 1 < fltA) {
	    			isColor = false;
	    		}
	    		return isColor;
	    	}
		} else {
	    	//#n(3桁or6桁)
	    	String matchPattern = "^[#]?([0-9A-Fa-f]{3}|[0-9A-Fa-f]{6})$";
	    	// Accepts exactly three or six hex digits with an optional leading '#', e.g. "#1a2b3c"
	    	// or "abc"; the pattern is compiled on each call.
	    	Pattern ptn = Pattern.compile(matchPattern);
	    	Matcher mc = ptn.matcher(colorValue);
	    	if (mc.matches()) {return true;}
		}
		// Reached when the rgb pattern or the hex pattern did not match; isColor is still false
		// then.
		return isColor;
	}
}
