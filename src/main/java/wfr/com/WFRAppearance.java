/*
 * Converts font and color descriptors into values used for HTML output. WFRFont splits a font
 * descriptor into name, size, four style flags and an optional color, and resolves the color
 * through getColor. getColor handles three forms: a plain integer whose red, green and blue sit in
 * its low, middle and high bytes; a prefixed hex string in that same byte order; or a name looked
 * up in a fixed table.
 */
package wfr.com;

import java.io.Serializable;
import java.util.List;

import unnamed.a;

import wfr.util.Functions;

public class WFRAppearance
{
	/**
	 * Public mutable fields keep their empty or false defaults when the descriptor has fewer than
	 * three parts.
	 */
	public static class WFRFont implements Serializable
	{
		public String FONT="";
		public String SIZE="";
		public boolean BOLD=false;
		public boolean ITALIC=false;
		public boolean UNDERLINE=false;
		public boolean STRIKEOUT=false;
		public String COLOR="";
		private static final long serialVersionUID = -7719607933689463627L;
		
		public WFRFont(String font)
		{List<String> fontInfo=Functions.stringToList(font, a.a(""));
         // The third part must hold at least four characters, otherwise charAt throws
         // StringIndexOutOfBoundsException.
         if (fontInfo.size()>2)
         {this.FONT=fontInfo.get(0);
          if (fontInfo.get(1).length()>0)
              this.SIZE=fontInfo.get(1)+a.a("");
          String format=fontInfo.get(2);
          // Each of the first four format characters is a flag where '1' means on; "1010" gives
          // bold and underline.
          this.BOLD=format.charAt(0)=='1';
          this.ITALIC=format.charAt(1)=='1';
          this.UNDERLINE=format.charAt(2)=='1';
          this.STRIKEOUT=format.charAt(3)=='1';
          if (fontInfo.size()>3)
              this.COLOR=WFRAppearance.getColor(fontInfo.get(3));
         }
		}

        
	}
	
	
	public static WFRFont getFont(String font)
	{return new WFRFont(font);
	}
	
	/**
	 * Exact-match table from color names to fixed values; one branch maps two names to the same
	 * value, and an unknown name gives an empty string.
	 */
	private static String convertDelphiColor(String delphiColor)
	{if (delphiColor.equals(a.a("")))
         return a.a("");
     else if (delphiColor.equals(a.a("")))
         return a.a("");
     else if (delphiColor.equals(a.a("")))
         return a.a("");
     else if (delphiColor.equals(a.a("")))
         return a.a("");
     else if (delphiColor.equals(a.a("")))
         return a.a("");
     else if (delphiColor.equals(a.a("")))
         return a.a("");
     else if (delphiColor.equals(a.a("")))
         return a.a("");
     else if (delphiColor.equals(a.a("")))
         return a.a("");
     else if (delphiColor.equals(a.a("")))
         return a.a("");
     else if (delphiColor.equals(a.a("")))
         return a.a("");
     else if (delphiColor.equals(a.a("")))
         return a.a("");
     else if (delphiColor.equals(a.a("")))
         return a.a("");
     else if (delphiColor.equals(a.a("")))
         return a.a("");
     else if (delphiColor.equals(a.a("")))
         return a.a("");
     else if (delphiColor.equals(a.a("")))
         return a.a("");
     else if (delphiColor.equals(a.a("")))
         return a.a("");
     else if (delphiColor.equals(a.a("")))
         return a.a("");
     else if (delphiColor.equals(a.a("")))
         return a.a("");
     else if (delphiColor.equals(a.a("")))
         return a.a("");
     else if (delphiColor.equals(a.a("")))
         return a.a("");
     else if (delphiColor.equals(a.a("")) || delphiColor.equals(a.a("")))
         return a.a("");
     else if (delphiColor.equals(a.a("")))
         return a.a("");
     else 
        return "";
	}
	
	/**
	 * Uppercases the hex text of one color channel; a one-digit value goes through a separate
	 * branch.
	 */
	private static String fix(String p)
	{if (p.length()<2)
        return ""+p.toUpperCase();
     else
        return p.toUpperCase();
	}
	
	private static int getRValue(int rgb)
	{return 0xFF&(byte)(rgb);
	}

	private static int getGValue(int rgb)
	{return 0xFF&(byte)(rgb>>8);
	}

	private static int getBValue(int rgb)
	{return 0xFF&(byte)(rgb>>16);
	}

    private static String tColorToHex(int color)
    {if (color==-1)
         return a.a("");
     else if (color<0)
         return "";
     else
         return fix(Integer.toHexString(getRValue(color)))+
                fix(Integer.toHexString(getGValue(color)))+
                fix(Integer.toHexString(getBValue(color)));
    }

    public static String getColor(String color)
    {String htmlColor="";
     boolean s=true;
     try
     {Integer.parseInt(color);
     }
     catch (Exception e)
     {s=false;
     }
     if (s)
         htmlColor=tColorToHex(Integer.parseInt(color));
     else if (color.startsWith(a.a("")))
     {htmlColor=color.substring(3);
      htmlColor=htmlColor.substring(4,htmlColor.length())+
                htmlColor.substring(2,4)+
                htmlColor.substring(0,2);
     }
     else
         htmlColor=convertDelphiColor(color);
     // A non-empty result is prefixed with a fixed string unless it equals one fixed value, which
     // is returned unchanged.
     if (htmlColor.length()>0)
     {if (!htmlColor.equals(a.a("")))
          htmlColor=""+htmlColor;
     }
     return htmlColor;
    }    
}
