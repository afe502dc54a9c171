/*
 * Text view whose touches act only on links inside its text. LocalLinkMovementMethod, a shared
 * movement method, works out which character a touch lands on, clicks or highlights a
 * ClickableSpan there, and flags linkHit on the view. The view's onTouchEvent then reports the
 * touch as handled only when a link was hit, so other taps fall through to the parent, such as a
 * list row.
 */
package com.renvolia.docsonone.list;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class TextViewLinkable extends AppCompatTextView {
    /**
     * While true, onTouchEvent returns linkHit instead of the default result.
     */
    boolean dontConsumeNonUrlClicks = true;
    boolean linkHit;

    public TextViewLinkable(Context context) {
        super(context);
    }

    public TextViewLinkable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TextViewLinkable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static class LocalLinkMovementMethod extends LinkMovementMethod {

        static LocalLinkMovementMethod sInstance;

        public static LocalLinkMovementMethod getInstance() {
            if (sInstance == null) {
                sInstance = new LocalLinkMovementMethod();
            }
            return sInstance;
        }

        @Override
        public boolean onTouchEvent(TextView widget,
                                    Spannable buffer, MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Converts view coordinates to text-layout coordinates, so a touch at x 50 with 10
                // pixels of left padding and no horizontal scroll becomes x 40.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] link = buffer.getSpans(off, off,
                        ClickableSpan.class);

                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(widget);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(link[0]),
                                buffer.getSpanEnd(link[0]));
                    }
                    // Only TextViewLinkable has the flag; other TextViews using this method just
                    // get the click.
                    if (widget instanceof TextViewLinkable) {
                        ((TextViewLinkable) widget).linkHit = true;
                    }

                    return true;
                } else {
                    Selection.removeSelection(buffer);
                    // The result of Touch is ignored, so a touch that misses a link is never
                    // reported as consumed.
                    Touch.onTouchEvent(widget, buffer, event);
                    return false;
                }
            }
            // Moves, cancels and other actions go straight to Touch for scrolling.
            return Touch.onTouchEvent(widget, buffer, event);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Cleared before each event because the movement method, reached through super, only ever
        // sets it.
        linkHit = false;
        boolean res = super.onTouchEvent(event);

        if (dontConsumeNonUrlClicks)
            return linkHit;

        return res;
    }

    /**
     * Sets value to TextviewLinkable using HTML string
     */
    public void setTextViewHTML(String str) {
        // Uses the one-argument parse on every API level, unlike PodcastItemAdapter.fromHtml.
        Spanned sequence = Html.fromHtml(str);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        setText(strBuilder);
    }
}
