/*
 * Lays out one inbox-style message card: an avatar image on the left, the author and message text
 * stacked to its right, and a date pinned to the right edge. The four child views are not declared
 * in XML but inflated into this group in onFinishInflate, which must therefore run before any
 * measure or layout pass, since onMeasure and onLayout use those fields without null checks.
 * onMeasure sizes each child with its margins and picks a height that fits both the image and the
 * text stack, and onLayout then places the children by hand from those measured sizes. The text
 * setters do nothing until the children exist.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.view.RoundedLoadableImageView;

@Deprecated
public class CardMessageLayout extends ViewGroup {

  /**
   * These four child views are assigned in onFinishInflate by id lookup and stay null before that.
   */
  TextView authorView;
  TextView messageContentView;
  TextView dateView;
  RoundedLoadableImageView imageView;

  private static final String TAG = CardMessageLayout.class.getSimpleName();

  public CardMessageLayout(Context context) {
    super(context);
  }

  public CardMessageLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CardMessageLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setMessageContent(String messageContent) {
    if (messageContentView != null) {
      messageContentView.setText(messageContent);
    }
  }

  @SuppressWarnings("unused")
  public void setAuthor(String author) {
    if (authorView != null) {
      authorView.setText(author);
    }
  }

  @SuppressWarnings("unused")
  public void setDate(String date) {
    if (dateView != null) {
      dateView.setText(date);
    }
  }

  /**
   * Children must carry MarginLayoutParams because measuring and layout cast every child's params
   * to that type to read its margins.
   */
  protected LayoutParams generateDefaultLayoutParams() {
    return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
  }
  protected LayoutParams generateLayoutParams(LayoutParams p) {
    return new MarginLayoutParams(p);
  }
  @Override
  public LayoutParams generateLayoutParams(AttributeSet attrs) {
    // Without a context no params can be built from attributes, so null is returned.
    if (getContext() == null) {
      return null;
    }
    return new MarginLayoutParams(getContext(), attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
    int hPadding = getPaddingLeft() + getPaddingRight();
    int vPadding = getPaddingTop() + getPaddingBottom();
    int textWidth;

    // measure with margins:
    measureChildWithMargins(dateView, widthMeasureSpec, 0, heightMeasureSpec, 0);
    measureChildWithMargins(imageView, widthMeasureSpec, 0, heightMeasureSpec, 0);
    // The author line gets the full width minus the image's measured width and the horizontal
    // padding, so the image must be measured first.
    measureChildWithMargins(authorView, widthMeasureSpec, imageView.getMeasuredWidth() + hPadding, heightMeasureSpec, 0);

    // Add widths of views - the margins
    int margins = getMarginsHForView(imageView);
    margins += getMarginsHForView(dateView);
    // The message text is narrowed by the date and image widths plus both views' horizontal
    // margins, so the date sits beside it rather than over it.
    measureChildWithMargins(messageContentView, widthMeasureSpec, dateView.getMeasuredWidth() + imageView.getMeasuredWidth() + margins, heightMeasureSpec, 0);

    // Despite its name, this sums heights: message plus author plus their vertical margins, the
    // height of the text column.
    textWidth = messageContentView.getMeasuredHeight();
    textWidth += authorView.getMeasuredHeight();
    textWidth += getMarginsVForView(messageContentView);
    textWidth += getMarginsVForView(authorView);

    // Demand to be as tall as the tallest element:
    int realHeight = Math.max(imageView.getMeasuredHeight() + getMarginsVForView(imageView), textWidth) + vPadding;
    setMeasuredDimension(desiredWidth, realHeight);
  }

  private int getMarginsVForView(View view) {
    MarginLayoutParams layoutParams = (MarginLayoutParams) view.getLayoutParams();
    if (layoutParams == null) {
      return 0;
    }

    return layoutParams.topMargin + layoutParams.bottomMargin;
  }

  private int getMarginsHForView(View view) {
    MarginLayoutParams layoutParams = (MarginLayoutParams) view.getLayoutParams();
    if (layoutParams == null) {
      return 0;
    }

    return layoutParams.leftMargin + layoutParams.rightMargin;
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // Children are placed on every layout pass, so a size change inside a child alone also
    // moves it.
    {
      int currentLeft = getPaddingLeft();
      int currentTop;

      // Layout image
      currentLeft += ((MarginLayoutParams)imageView.getLayoutParams()).leftMargin;
      // The image is centred vertically within the card's full measured height.
      currentTop = (getMeasuredHeight() - imageView.getMeasuredHeight()) / 2;
      imageView.layout(currentLeft, currentTop,
        currentLeft + imageView.getMeasuredWidth(),
        currentTop + imageView.getMeasuredHeight()
      );
      currentLeft += imageView.getMeasuredWidth() +
        ((MarginLayoutParams)imageView.getLayoutParams()).rightMargin;
      // Kept as the left edge of the text column, from which both the author and message lines add
      // their own left margins.
      int rightOfImage = currentLeft;

      // Layout appropriate content to the right of image
      currentTop = getPaddingTop() + ((MarginLayoutParams)authorView.getLayoutParams()).topMargin;
      currentLeft = rightOfImage + ((MarginLayoutParams)authorView.getLayoutParams()).leftMargin;
      authorView.layout(currentLeft, currentTop,
        currentLeft + authorView.getMeasuredWidth(),
        currentTop + authorView.getMeasuredHeight()
      );
      // The message starts directly below the author, offset by the message's own top margin.
      currentTop += authorView.getMeasuredHeight() +
        ((MarginLayoutParams)messageContentView.getLayoutParams()).topMargin;
      currentLeft = rightOfImage + ((MarginLayoutParams)messageContentView.getLayoutParams()).leftMargin;
      messageContentView.layout(currentLeft, currentTop,
        currentLeft + messageContentView.getMeasuredWidth(),
        currentTop + messageContentView.getMeasuredHeight()
      );

      MarginLayoutParams layoutParams = (MarginLayoutParams) dateView.getLayoutParams();
      // The left and top parameters are reused as scratch values; the date's right edge is the
      // card's width minus its right margin, e.g. 300 − 8 puts it at 292.
      left = getMeasuredWidth() - layoutParams.rightMargin;
      // Aligning the date's bottom with the message's bottom places it on the last text line.
      top = currentTop + messageContentView.getMeasuredHeight() - dateView.getMeasuredHeight();
      dateView.layout(
        left - dateView.getMeasuredWidth(),
        top,
        left,
        top + dateView.getMeasuredHeight());

    }
  }


  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    if (getContext() != null) {
      LayoutInflater.from(getContext()).inflate(R.layout.element_card_message_contents, this, true);
      authorView = (TextView) findViewById(R.id.messaging_author);
      messageContentView = (TextView) findViewById(R.id.message_content);
      imageView = (RoundedLoadableImageView) findViewById(R.id.list_item_async_image);
      dateView = (TextView) findViewById(R.id.message_date);

      // In the layout editor preview, sample text and the default avatar are shown so the card has
      // visible content.
      if (isInEditMode()) {
        dateView.setText("5:24pm");
        authorView.setText("Jamie Sampleton");
        messageContentView.setText("This is a cool thing that takes up a lot of room and demonstrates multiple lines of text.");

        imageView.setBackgroundResource(R.drawable.default_avatar_round);
      }
    }
  }
}
