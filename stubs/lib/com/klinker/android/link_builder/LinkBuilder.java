package com.klinker.android.link_builder;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the LinkBuilder class of the link_builder library: puts a clickable span on every
 * occurrence of each link's text in a TextView's current text, styled as the link says, and gives
 * the view a link movement method so the spans receive taps.
 */
public class LinkBuilder {

    private final TextView mTextView;
    private final List<Link> mLinks = new ArrayList<>();

    private LinkBuilder(TextView textView) {
        mTextView = textView;
    }

    public static LinkBuilder on(TextView textView) {
        return new LinkBuilder(textView);
    }

    public LinkBuilder addLink(Link link) {
        mLinks.add(link);
        return this;
    }

    /**
     * Applies the links to the text the view shows now.
     */
    public void build() {
        SpannableString text = new SpannableString(mTextView.getText());
        String plain = text.toString();
        for (Link link : mLinks) {
            if (link.mText == null || link.mText.isEmpty()) {
                continue;
            }
            int start = plain.indexOf(link.mText);
            while (start >= 0) {
                int end = start + link.mText.length();
                text.setSpan(new LinkSpan(link), start, end, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = plain.indexOf(link.mText, end);
            }
            // The pressed link is shown as the view's text highlight, so the view takes the
            // highlight colour of the links (the last coloured link's, when they differ).
            if (link.mHasTextColor) {
                int color = link.mTextColor;
                mTextView.setHighlightColor(Color.argb(Math.round(link.mHighlightAlpha * 255),
                        Color.red(color), Color.green(color), Color.blue(color)));
            }
        }
        mTextView.setText(text);

        MovementMethod method = mTextView.getMovementMethod();
        if (!(method instanceof LinkMovementMethod)) {
            mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Span for one occurrence of a link.
     */
    private static class LinkSpan extends ClickableSpan {
        private final Link mLink;

        LinkSpan(Link link) {
            mLink = link;
        }

        @Override
        public void onClick(View widget) {
            if (mLink.mClickListener != null) {
                mLink.mClickListener.onClick(mLink.mText);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            if (mLink.mHasTextColor) {
                ds.setColor(mLink.mTextColor);
            }
            ds.setUnderlineText(mLink.mUnderlined);
            ds.setFakeBoldText(mLink.mBold);
        }
    }
}
