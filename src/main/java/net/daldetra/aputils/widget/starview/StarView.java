/*
 * A five-star rating bar that moves in whole-star steps. Its edit mode maps to the indicator flag,
 * and its tint follows a community or user style. Every rating change, whether from the user or
 * from code, is forwarded to an optional listener.
 */
package net.daldetra.aputils.widget.starview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RatingBar;

public class StarView extends RatingBar {

    public enum RatingStyle { Community, User }

    public interface RatingChangedListener {
        void ratingChanged(float rating, boolean fromUser);
    }

    private RatingStyle ratingStyle = RatingStyle.Community;
    private RatingChangedListener ratingChangedListener;

    public StarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumStars(5);
        setStepSize(1f);
        // The listener is registered once here and the field is read on each change, so it can be
        // set or replaced later.
        setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            if (ratingChangedListener != null) ratingChangedListener.ratingChanged(rating, fromUser);
        });
    }

    public boolean isEditable() {
        return !isIndicator();
    }

    public void setEditable(boolean editable) {
        setIsIndicator(!editable);
    }

    public RatingStyle getRatingStyle() {
        return ratingStyle;
    }

    public void setRatingStyle(RatingStyle style) {
        ratingStyle = style;
        // The tint is applied only here, so a view left on the default Community style keeps its
        // theme tint until this is called.
        setProgressTintList(ColorStateList.valueOf(style == RatingStyle.User ? Color.rgb(0x1e, 0x88, 0xe5) : Color.rgb(0xff, 0xb3, 0x00)));
    }

    public void setRatingChangedListener(RatingChangedListener listener) {
        ratingChangedListener = listener;
    }
}
