package com.tortenor.pocketterco.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * SwipeRefreshLayout que pergunta a quem usa se o conteúdo ainda pode rolar para cima, para
 * listas cujo estado de rolagem o layout não enxerga sozinho.
 */
public class GeneralSwipeRefreshLayout extends SwipeRefreshLayout {

    private OnChildScrollUpListener mScrollListenerNeeded;

    public interface OnChildScrollUpListener {
        boolean canChildScrollUp();
    }

    public GeneralSwipeRefreshLayout(Context context) {
        super(context);
    }

    public GeneralSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChildScrollUpListener(OnChildScrollUpListener listener) {
        mScrollListenerNeeded = listener;
    }

    /**
     * Sem listener, vale o comportamento padrão do SwipeRefreshLayout.
     */
    @Override
    public boolean canChildScrollUp() {
        if (mScrollListenerNeeded != null) {
            return mScrollListenerNeeded.canChildScrollUp();
        }
        return super.canChildScrollUp();
    }
}
