/*
 * Stand-in for the swipeactionadapter library, which no package registry serves. Written from
 * what MusicasFragment and MusicasAdapter call, and nothing more.
 */
package com.wdullaer.swipeactionadapter;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.EnumMap;
import java.util.Map;

/**
 * One list row: the wrapped adapter's view on top, and under it one background view per swipe
 * direction. While the row is dragged, the top view slides sideways and the background of the
 * current direction shows in the space it leaves.
 */
public class SwipeViewGroup extends FrameLayout {

    private static final long DURACAO_ANIMACAO = 200;

    private View contentView;
    private int position = -1;
    private final Map<SwipeDirection, View> backgrounds = new EnumMap<>(SwipeDirection.class);

    public SwipeViewGroup(Context context) {
        super(context);
    }

    void addBackground(View background, SwipeDirection direction) {
        background.setVisibility(INVISIBLE);
        // Backgrounds are added first, so the content view, added later, stays on top.
        addView(background, 0);
        backgrounds.put(direction, background);
    }

    int getPosition() {
        return position;
    }

    void setPosition(int position) {
        this.position = position;
    }

    View getContentView() {
        return contentView;
    }

    void setContentView(View content) {
        if (content == contentView) {
            return;
        }
        if (contentView != null) {
            removeView(contentView);
        }
        contentView = content;
        addView(contentView);
    }

    /**
     * Moves the content view to dx and shows the background of direction (none when null).
     */
    void translate(float dx, SwipeDirection direction) {
        if (contentView == null) {
            return;
        }
        contentView.animate().cancel();
        contentView.setTranslationX(dx);
        showBackground(direction);
    }

    /**
     * Slides the content view to x, then runs fim (may be null). Sliding back to 0 hides the
     * backgrounds at the end.
     */
    void animateTo(final float x, final Runnable fim) {
        if (contentView == null) {
            if (fim != null) fim.run();
            return;
        }
        contentView.animate().translationX(x).setDuration(DURACAO_ANIMACAO).withEndAction(() -> {
            if (x == 0) {
                showBackground(null);
            }
            if (fim != null) {
                fim.run();
            }
        });
    }

    /**
     * Puts the row back at rest at once: content in place, backgrounds hidden.
     */
    void reset() {
        if (contentView != null) {
            contentView.animate().cancel();
            contentView.setTranslationX(0);
        }
        showBackground(null);
    }

    private void showBackground(SwipeDirection direction) {
        for (Map.Entry<SwipeDirection, View> entry : backgrounds.entrySet()) {
            entry.getValue().setVisibility(entry.getKey() == direction ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * The row takes the size of the content view; each background is stretched to that size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (contentView == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        measureChild(contentView, widthMeasureSpec, heightMeasureSpec);
        int largura = resolveSize(contentView.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int altura = resolveSize(contentView.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(largura, altura);

        int larguraExata = MeasureSpec.makeMeasureSpec(largura - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int alturaExata = MeasureSpec.makeMeasureSpec(altura - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (View background : backgrounds.values()) {
            background.measure(larguraExata, alturaExata);
        }
    }
}
