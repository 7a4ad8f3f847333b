/*
 * Turns renamed list tags into plain-text bullets and numbers while Html.fromHtml builds its
 * output. overrideTags renames ul, ol and li first, so the parser hands them to handleTag as
 * unknown tags. Opening a list sets the mode. Each opening item adds a newline if needed, then a
 * tab and either a bullet or the next number. Closing a list resets the counter and appends a
 * newline. Mode and counter are instance fields, so nested lists share them.
 */
package com.pelnenix.bearing.client.view;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

public class ListTagHandler implements Html.TagHandler
{
    enum Mode
    {
        CLOSED, UNORDERED, ORDERED;
    }

	/**
	 * Next number for ordered items; reset to 1 whenever a list closes.
	 */
	int index = 1;
	Mode mode = Mode.CLOSED;

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader)
    {
        boolean isListTag = false;
        // The mode is set on closing tags too, and is then reset to CLOSED just below.
        if ("ul_force_custom".equals(tag))
        {
            isListTag = true;
            mode = Mode.UNORDERED;
        }
        else if ("ol_force_custom".equals(tag))
        {
            isListTag = true;
            mode = Mode.ORDERED;
        }

        if (!opening && isListTag)
        {
            index = 1;
            mode = Mode.CLOSED;

            int outputLen = output.length();
            if (outputLen > 0)
            {
                char lastChar = output.charAt(outputLen - 1);
                // Drops a single trailing space so the newline doesn't follow it.
                if (lastChar == ' ')
                {
                    output.delete(outputLen - 1, outputLen);
                }
            }
            output.append('\n');
                        
        }
        else if (opening && "li_force_custom".equals(tag))
        {
            int outputLen = output.length();
            if (outputLen > 0)
            {
                char lastChar = output.charAt(outputLen - 1);
                if (lastChar == ' ')
                {
                    output.delete(outputLen - 1, outputLen);
                }
                // Tests the character read before the deletion, so text ending in a space still
                // gets its newline.
                if ('\n' != lastChar)
                {
                    output.append('\n');
                }
            }
            output.append("\t");

            switch (mode)
            {
                case UNORDERED:
                    output.append("\u2022").append(" ");
                    break;
                case ORDERED:
                    // For example, <ol><li>a<li>b yields "\t1. a\n\t2. b".
                    output.append(String.valueOf(index)).append(". ");
                    index++;
                    break;
                case CLOSED:
                default:
                    break;
            }
        }
    }

	// Renames list tags so that Html.fromHtml passes them to this handler.
	public static String overrideTags(String htmlText)
	{
		if (htmlText == null)
		{
			return null;
		}
		// Matching on the "<ul" prefix keeps any attributes, so <ul class=x> becomes
		// <ul_force_custom class=x>.
		htmlText = htmlText.replace("<ul", "<ul_force_custom");
		htmlText = htmlText.replace("</ul>", "</ul_force_custom>");
		htmlText = htmlText.replace("<ol", "<ol_force_custom");
		htmlText = htmlText.replace("</ol>", "</ol_force_custom>");
		htmlText = htmlText.replace("<li", "<li_force_custom");
		htmlText = htmlText.replace("</li>", "</li_force_custom>");
		
		return htmlText;
	}
}
