package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.navigation.NavigationType;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.bearing.client.view.ListTagHandler;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Class used to format text with clickable links in them.
 * <p>
 * Example input: "Something something <a href=http://www.google.com>link to another URL</a>", would produce the following spannable which can be passed into setText of a
 * TextView, and the given string above would format to:
 * <p>
 * Something something [link to another URL], and link to another URL would be clickable to the user, and open google.com.
 * <p>
 * Using the NXLink class, we wrap the HTML built text with another object, which handles clicks on the formatted link.
 */
public class NXLinkify {

    private static final String TAG = NXLinkify.class.getSimpleName();

    /**
     * Takes input HTML and turns it into a spannable
     *
     * @param description   Text to convert into a formatted, and possibly clickable spannable
     * @param textView      The text view that will display the output.
     * @param context       The Context used to resolve the Intents for the anchors.
     * @param allowNxUrls   Two types of URLS can be handled by this method:
     *                      1) Standard navigation urls
     *                      2) NX urls
     *                      <p>
     *                      If allowNxUrls is false, NX urls are treated as invalid links and show an invalid URL dialog when clicked.
     *                      <p>
     *                      If allowNxUrls is true, NX urls are opened like the other supported links.
     */
    public static void setDescription(String description, final TextView textView, final Context context, boolean allowNxUrls) {
        NXLink.OnClickListener onClickListener = new NXLink.OnClickListener() {
            @Override
            public void onClick(NXLink nx) {
                // Http(s) and email URLs go through buildIntentFromUrl, and anything else is
                // treated as an NX URL. Only non-email web links are logged to analytics.
                if (nx instanceof InvalidLink) {
                    SimpleAlertDialogBuilder.showInvalidURLDialog(context);
                } else {
                    String mURL = nx.getUrl();
                    IntentBuilder builder = new IntentBuilder();
                    boolean isEmail = (NavigationType.typeForUrl(mURL) == NavigationType.EMAIL);

                    // We might get either a regular http(s)/email URL or an NX URL
                    if (URLUtil.isHttpUrl(mURL) || URLUtil.isHttpsUrl(mURL) || isEmail) {
                        if (!isEmail) {
                            AnalyticsEngine.logExternalWebPageMetrics(TrackedParameterContext.ACTION_CONTEXT_DETAIL, mURL);
                        }

                        try {
                            context.startActivity(builder.buildIntentFromUrl(context, nx.getUrl()));
                        } catch (NullIntentException nie) {
                            // No intent could be built for this URL.
                        }
                    } else {
                        context.startActivity(builder.buildBaseActivityIntentFromNxUrl(context, nx.getUrl()));
                    }
                }
            }
        };

        // Tags are overridden before link extraction, so the anchors' outer HTML matches the text
        // that getSpannable later replaces.
        description = ListTagHandler.overrideTags(description);
        List<NXLink> links = buildLinks(description, onClickListener, allowNxUrls);
        Spannable output = getSpannable(links, description);
        textView.setText(StringUtility.trimTrailingWhitespace(output));
    }

    public static void setDescription(String description, final TextView textView, final Context context) {
        setDescription(description, textView, context, true);
    }

    /**
     * Takes a string of text and marks down where all of the links are, and creates a list of NXLink classes that will be used to replace the original HTML
     *
     * @param description the HTML (or raw) input that contains a HTML anchor tag
     * @return A list of NXLinks of links that were found in the description string
     */
    protected static List<NXLink> buildLinks(String description, NXLink.OnClickListener listener, boolean allowNxUrls) {
        String originalTxt;
        String mURL;
        String nText;
        List<NXLink> links = new ArrayList<>();
        org.jsoup.nodes.Document doc = Jsoup.parse(description);

        Elements anchors = doc.select("a");
        for (Element anchor : anchors) {
            originalTxt = anchor.outerHtml();
            mURL = anchor.attr("href");
            // The zero-width spaces around each link keep neighbouring spans apart and help keep
            // each display text distinct when it is searched for.
            nText = "\u200b" + StringEscapeUtils.unescapeHtml4(anchor.html()) + "\u200b"; // add in zero-width space block to either side of every link by default.
            // NX URLs are checked first, so when allowNxUrls is false they become invalid even if
            // they are also a supported URL.
            if (NavigationType.isNXUrl(mURL)) {
                if (allowNxUrls) {
                    links.add(new NXLink(originalTxt, mURL, nText, listener));
                } else {
                    // NX URLs are marked as invalid links.
                    links.add(new InvalidLink(originalTxt, mURL, nText, listener));
                }
            } else if (IntentBuilder.isSupportedURL(mURL)) {
                links.add(new NXLink(originalTxt, mURL, nText, listener));
            } else {
                links.add(new InvalidLink(originalTxt, mURL, nText, listener));
            }
        }
        return links;
    }

    /**
     * Generates a spannable from a given input of text and URLs
     */
    static Spannable getSpannable(List<NXLink> links, String description) {
        String text;
        SpannableString paragraph;
        Spanned spannable;

        for (NXLink nx : links) {
            // Replaces every occurrence of the anchor HTML. Duplicate anchors collapse into the
            // same display text, and only the first occurrence gets a span.
            description = description.replace(nx.getOriginalText(), nx.getDisplayText());
        }

        spannable = Html.fromHtml(description, null, new ListTagHandler());
        if (spannable != null) {
            paragraph = SpannableString.valueOf(spannable);
            // From here on, span offsets refer to the rendered plain text, not to the HTML.
            description = spannable.toString();
        } else {
            paragraph = new SpannableString(description);
        }

        text = description;
        int startIndex = 0;

        // Search each link only in the text after the previous link
        for (NXLink nx : links) {
            String linkText = Html.fromHtml(nx.getDisplayText()).toString();
            // Each search starts after the previous match, so links are placed in order. Example:
            // a first link found at 5 with length 4 ends at 9, and the next search begins at 9. A
            // link that is not found is skipped without moving the position.
            int start = text.indexOf(linkText);
            if (start > -1 && !TextUtils.isEmpty(linkText)) {
                startIndex += start;
                int end = startIndex + linkText.length();
                paragraph.setSpan(nx, startIndex, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text = description.substring(end);
                startIndex = end;
            }
        }
        return paragraph;
    }
}
