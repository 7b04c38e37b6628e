package com.zenvevia.amp.lib.color;

import android.graphics.Color;
import android.util.Log;

/*
 * This class is designed to handle parsing of rgba strings.
 * RGBA strings look like
 * "r,g,b"
 * or
 * "r,g,b,a"
 * where r = red, g = green, b = blue and a = alpha a is 0-1 and is optional
 */
public class ColorService
{
	private static final String TAG = "ColorService";
	
	public static int getColorInt(String rgba)
	{
		return getColorInt(rgba, null);	
	}
	
	/*
	 * Given a string in the format "255,255,255" or "255,255,255,1"
	 * return a color int that is the argb of those, using the alpha from
	 * the fourth value or else the opacity passed in as the second param
	 */
	public static int getColorInt(String rgb, String opacity)
	{
		if( rgb != null)
		{
			String[] rgbArray = rgb.split(",");
			
			if(rgbArray.length >= 3 )
			{
				int red =  Integer.parseInt(rgbArray[0]);
				int green =  Integer.parseInt(rgbArray[1]);
				int blue =  Integer.parseInt(rgbArray[2]);
				int alpha;
				
				if(rgbArray.length >= 4)
				{
					opacity = rgbArray[3];					
				}

				if(opacity == null)
				{
					alpha = 255;
				}
				else
				{
					alpha = (int)(255 * Float.parseFloat(opacity));
				}
				
				return Color.argb(alpha, red, green, blue);
			}
			else
			{
				Log.d(TAG, "Invalid colors");
			}
		}
		
		return Color.BLACK;
	}
	
	public static String getColorHex(String rgbaString)
	{
		String color = "000000";

		if(rgbaString != null)
		{
			String[] colorArray = rgbaString.split(",");
			int red = Integer.parseInt(colorArray[0]);
			int green = Integer.parseInt(colorArray[1]);
			int blue = Integer.parseInt(colorArray[2]);
			
			int colorInt = Color.rgb(red, green, blue);
			
			color = String.format("%06x", colorInt & 0x00ffffff);
			Log.d(TAG, "hex: " + color);
		}

		return color;
	}
}
