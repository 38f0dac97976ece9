package com.klinker.android.link_builder;

/**
 * Stand-in for the Link class of the link_builder library: a piece of text to turn into a
 * clickable link, with how it looks and what a tap on it does. {@link LinkBuilder} applies it.
 */
public class Link {

    /**
     * Told the linked text when a link is tapped.
     */
    public interface OnClickListener {
        void onClick(String clickedText);
    }

    final String mText;
    int mTextColor;
    boolean mHasTextColor;
    float mHighlightAlpha = .2f;
    boolean mUnderlined = true;
    boolean mBold;
    OnClickListener mClickListener;

    public Link(String text) {
        mText = text;
    }

    public Link setTextColor(int textColor) {
        mTextColor = textColor;
        mHasTextColor = true;
        return this;
    }

    /**
     * Alpha (0..1) of the link colour shown behind the link while it is pressed.
     */
    public Link setHighlightAlpha(float highlightAlpha) {
        mHighlightAlpha = highlightAlpha;
        return this;
    }

    public Link setUnderlined(boolean underlined) {
        mUnderlined = underlined;
        return this;
    }

    public Link setBold(boolean bold) {
        mBold = bold;
        return this;
    }

    public Link setOnClickListener(OnClickListener clickListener) {
        mClickListener = clickListener;
        return this;
    }
}
