/*
 * HTML ad built from an ad-server response. prepare stores the page, pulls the MM4RM source and
 * click URL out of its script variables, and adds a noscript notice to script pages. setAttributes
 * later wraps the stored HTML in a styled body, and getLayout builds a TorrozaAdLayout for it
 * once. Width and height report FILL_PARENT while the context holds an interstitial layout and the
 * values from setSize otherwise.
 */
package com.torroza.android;

import android.app.Activity;
import android.view.ViewGroup;

import com.torroza.android.reports.AdService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TorrozaAd extends Ad
{
	private static final String	c_HexDigits = "0123456789ABCDEF";
	
	private TorrozaAdSwitcher	m_Switcher;
	private AdLayout			m_Layout;
	private String				m_ClickURL;
	
	protected String			m_AdHtml;
	private int					m_Width;
	private int					m_Height;

	
	public String getHtml()
	{

		return	m_AdHtml;
	}

	boolean isMM4RM()
	{
		// Any response containing the marker leaves m_ClickURL at least "", so this is true even
		// when the pattern found no match.
		return	m_ClickURL != null;
	}

	String getMM4RMClick()
	{
		return	m_ClickURL;
	}

	protected TorrozaAd(TorrozaContext context, AdService service)
	{
		super(context, service);
	}

	@Override
	public int prepare(String responseString)
	{
		String	NoscriptForAdJS = "<noscript>" +
					"<p>No JavaScript support, or turned off.</p>" +
					"</noscript>";

		/*
		 * Expects
		 var _mm4rm_source = "<MM4RM_SOURCE>";
		 var _mm4rm_click  = "<MM4RM_CLICK>";
		 */
		if (responseString == null || responseString.length() == 0)
			return(-1);

		// Parsing runs only when the marker appears after the first character.
		if (responseString.indexOf("_mm4rm_") > 0)
		{
			// DOTALL lets .* cross line breaks, so the declarations may be on separate lines. Group
			// 4 is kept as the click URL and replaced in the page: _mm4rm_click = "u"; becomes
			// _mm4rm_click = "#mm4rm=click";.
			Pattern	ClickPattern = Pattern.compile("(^.*_mm4rm_source\\s+=\\s+\")([^\"]*)(\".*var\\s+_mm4rm_click\\s+=\\s+\")([^\"]*)(\"\\s*;.*$)", Pattern.DOTALL);
			Matcher	ClickMatcher = ClickPattern.matcher(responseString);
			String	Begin;
			String	Middle;
			String	End;
			
			// With no match, the page is kept unchanged and m_MM4RMSource stays as it was.
			if (ClickMatcher.find())
			{
				try
				{
					Begin = ClickMatcher.group(1);
					m_MM4RMSource = ClickMatcher.group(2);
					Middle = ClickMatcher.group(3);
					m_ClickURL = ClickMatcher.group(4);
					End = ClickMatcher.group(5);
					responseString = Begin + m_MM4RMSource + Middle + "#mm4rm=click" + End;
				}
		    	catch (Exception x)
		    	{
		    	}
		    }
			if (m_ClickURL == null)
				m_ClickURL = "";
		 }
	    // The notice is appended only when a text/javascript type appears after index 0 and the
	    // page has no noscript element.
	    m_AdHtml = responseString + ((responseString.indexOf("type=\"text/javascript\"")) > 0 &&
	    		(responseString.indexOf("<noscript>") < 0) ? NoscriptForAdJS : "");
		// Returns 1 on success and -1 for a null or empty response.
		return(1);
	}
	
	@Override
	public AdLayout getLayout(Activity activityContext)
	{
		// Built on the first call; later calls return the same layout, whatever activity is
		// passed.
		if (m_Layout == null)
		{
			m_Layout = new TorrozaAdLayout(this, activityContext).getLayout();
		}
		return(m_Layout);
	}

	@Override
	void setAttributes(Integer background, Integer textColor, String align)
	{
		// Needs m_Tag from addRequest and m_AdHtml from prepare. For example, background
		// 0xFF102030, a null textColor and align "center" give <body
		// style="margin:0;padding:0;background-color:#102030"><div align="center">…</div></body>.
		// Each call wraps the current HTML again.
		StringBuffer Buf = new StringBuffer("<body style=\"margin:0;padding:0;");
		
		append(Buf, "background-color:", background);
		append(Buf, ";color:", textColor);
		append(Buf, "\" link=\"", textColor);
		Buf.append("\">");
		if (align != null)
		{
			Buf.append("<div align=\"" + align + "\">");
		}

		// Ads whose tag network is ADTECH have their HTML placed inside a script element.
		boolean ADTECH = m_Tag.networkId.equals("ADTECH");
			
		if (ADTECH)
			Buf.append("<script language=\"Javascript\" type=\"text/javascript\">");
		Buf.append(m_AdHtml);
		if (ADTECH)
			Buf.append("</script>");
		if (align != null)
		{
			Buf.append("</div>");
		}
		Buf.append("</body>");
		m_AdHtml = Buf.toString();
	}

	/**
	 * Writes only the RGB bytes as #RRGGBB and drops the top byte. The hex buffer is shared across
	 * the three appends, and each append copies its characters. A null value writes nothing, not
	 * even the tag.
	 */
	private static void append(StringBuffer Buf, String tag, Integer value)
	{
		char[] hexBuf = new char[2];

		if (value != null)
		{
			Buf.append(tag);
			Buf.append("#");
			Buf.append(byteToHex((value & 0x00FF0000) >> 16, hexBuf));
			Buf.append(byteToHex((value & 0x0000FF00) >> 8, hexBuf));
			Buf.append(byteToHex(value & 0x000000FF, hexBuf));
		}
	}

	int getWidth()
	{
		return(m_TorrozaContext.interstitialLayout() != null ? ViewGroup.LayoutParams.FILL_PARENT : m_Width);
	}

	int getHeight()
	{
		return(m_TorrozaContext.interstitialLayout() != null ? ViewGroup.LayoutParams.FILL_PARENT : m_Height);
	}

    /**
     * Uses only the low 8 bits of n; for example, 0x1A5 gives "A5".
     */
    static char[] byteToHex(int n, char[] buf)
    {
		buf[0] = c_HexDigits.charAt((n & 0x000000F0) >> 4);
		buf[1] = c_HexDigits.charAt(n & 0x0000000F);
		return(buf);
    }
    
    /**
     * Skips the first character, such as a leading '#', and reads the rest with the uppercase
     * digit table; for example, "#1A" gives 26.
     */
    static int hexToInt(String s)
    {
    	int		i;
    	int		n = 0;
    	
    	for (i = 1; i < s.length(); i++)
    		n = (n << 4) | c_HexDigits.indexOf(s.charAt(i));
    	return(n);
    }

	@Override
	void setSize(int Width, int Height)
	{
		m_Width = Width;
		m_Height = Height;
	}

	@Override
	void setSwitcher(TorrozaAdSwitcher switcher)
	{
		m_Switcher = switcher;
	}

	@Override
	TorrozaAdSwitcher getSwitcher()
	{
		return(m_Switcher);
	}
}
