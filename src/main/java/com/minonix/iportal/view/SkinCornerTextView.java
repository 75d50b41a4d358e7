/*
 * A text view whose background is a GradientDrawable that applySkin rebuilds from stored colour
 * resource ids, a radius and a stroke width. The constructor reads the layout attributes into
 * those fields and builds the first background. Each setter changes one field and rebuilds, and
 * the skin library calls applySkin after a skin change so the colours are looked up again. Colours
 * given as resource ids are resolved through SkinCompatResources; literal colours from the layout
 * are used as they are and do not follow skin changes.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.minonix.iportal.R;

import skin.support.content.res.SkinCompatResources;
import skin.support.widget.SkinCompatSupportable;

/**
 * A text view on a rounded box: fill colour, stroke colour and width, corner radius and text
 * colour. Colours are colour resources read through the skin (SkinCompatResources), so they
 * follow a skin change (applySkin). Layout attributes: corner_radius, corner_normal_color,
 * corner_stroke_color, corner_stroke_width, corner_text_color.
 */
public class SkinCornerTextView extends AppCompatTextView implements SkinCompatSupportable {

    /**
     * Corner radius in pixels, from corner_radius or 4 dp; no setter changes it.
     */
    private float radius;
    /**
     * Pairs with the literal below: a nonzero id wins in color(), otherwise the literal is used.
     */
    private int normalColorRes;
    private int normalColor;
    private int strokeColorRes;
    private int strokeColor;
    private int strokeWidth;
    private int textColorRes;

    public SkinCornerTextView(Context context) {
        this(context, null);
    }

    public SkinCornerTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public SkinCornerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SkinCornerTextView);
        // The default radius is 4 dp; e.g. density 2.75 gives 11 px.
        radius = a.getDimension(R.styleable.SkinCornerTextView_corner_radius, 4 * getResources().getDisplayMetrics().density);
        // hasValue separates "not given" from "given". A literal colour in the layout gives id 0,
        // so the literal is used, while a missing attribute falls back to the subclass default.
        normalColorRes = a.hasValue(R.styleable.SkinCornerTextView_corner_normal_color)
                ? a.getResourceId(R.styleable.SkinCornerTextView_corner_normal_color, 0) : defaultNormalColor();
        normalColor = a.getColor(R.styleable.SkinCornerTextView_corner_normal_color, 0);
        strokeColorRes = a.getResourceId(R.styleable.SkinCornerTextView_corner_stroke_color, 0);
        strokeColor = a.getColor(R.styleable.SkinCornerTextView_corner_stroke_color, 0);
        strokeWidth = a.getDimensionPixelSize(R.styleable.SkinCornerTextView_corner_stroke_width, 0);
        // getResourceId returns the default whenever the attribute is not a resource reference, so
        // only a resource text colour replaces defaultTextColor().
        textColorRes = a.getResourceId(R.styleable.SkinCornerTextView_corner_text_color, defaultTextColor());
        a.recycle();
        // Builds the first background from the fields just read; the default hooks have already
        // run, before any subclass fields are initialised.
        applySkin();
    }

    /** Fill colour resource when the layout gives none (0: no fill). */
    int defaultNormalColor() {
        return 0;
    }

    /** Text colour resource when the layout gives none (0: the text view's own). */
    int defaultTextColor() {
        return 0;
    }

    private int color(int res, int literal) {
        // Looks the resource up through the skin so the active skin's value is returned; id 0
        // means "use the literal".
        return res != 0 ? SkinCompatResources.getColor(getContext(), res) : literal;
    }

    /** The box's fill colour, from a colour resource. */
    public void setNormalColor(int colorRes) {
        normalColorRes = colorRes;
        applySkin();
    }

    /** The box's stroke colour, from a colour resource. */
    public void setStrokeColor(int colorRes) {
        strokeColorRes = colorRes;
        applySkin();
    }

    /** The box's stroke width in px. */
    public void setStrokeWidth(int px) {
        strokeWidth = px;
        applySkin();
    }

    /** The text colour, from a colour resource. */
    public void setTxtColor(int colorRes) {
        textColorRes = colorRes;
        applySkin();
    }

    @Override
    public void applySkin() {
        GradientDrawable box = new GradientDrawable();
        box.setShape(GradientDrawable.RECTANGLE);
        box.setCornerRadius(radius);
        // With no resource and no literal the colour is 0, which gives a transparent fill.
        box.setColor(ColorStateList.valueOf(color(normalColorRes, normalColor)));
        // A width of 0 or less draws no stroke, whatever the stroke colour.
        if (strokeWidth > 0) {
            box.setStroke(strokeWidth, color(strokeColorRes, strokeColor));
        }
        // A new drawable is set each time, so applying the skin replaces any background set
        // elsewhere.
        setBackground(box);
        // A text colour id of 0 leaves the current text colour as it is.
        if (textColorRes != 0) {
            setTextColor(SkinCompatResources.getColor(getContext(), textColorRes));
        }
    }
}
