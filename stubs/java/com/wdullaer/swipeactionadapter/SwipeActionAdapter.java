/*
 * Stand-in for the swipeactionadapter library, which no package registry serves. Written from
 * what MusicasFragment and MusicasAdapter call, and nothing more.
 */
package com.wdullaer.swipeactionadapter;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.EnumMap;
import java.util.Map;

/**
 * Wraps a ListAdapter so that its rows can be swiped sideways. Each row is a SwipeViewGroup
 * holding the wrapped adapter's view over the backgrounds added with addBackground. A drag past
 * the near threshold (a quarter of the row's width) is a NORMAL swipe, past the far threshold
 * (60%) a FAR swipe; on release the listener is told through onSwipe. A row swipes only in a
 * direction for which the listener's hasActions answers true; when shouldDismiss answers true the
 * row slides out before onSwipe, otherwise it slides back.
 */
public class SwipeActionAdapter extends BaseAdapter implements View.OnTouchListener {

    private static final float LIMIAR_NORMAL = 0.25f;
    private static final float LIMIAR_LONGE = 0.6f;

    public interface SwipeActionListener {
        boolean hasActions(int position, SwipeDirection direction);

        boolean shouldDismiss(int position, SwipeDirection direction);

        void onSwipe(int[] position, SwipeDirection[] direction);
    }

    private final ListAdapter mAdapter;
    private final Map<SwipeDirection, Integer> mBackgrounds = new EnumMap<>(SwipeDirection.class);
    private ListView mListView;
    private SwipeActionListener mSwipeActionListener;

    // Estado do gesto atual
    private int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private int mDownPosition = AdapterView.INVALID_POSITION;
    private SwipeViewGroup mDownView;
    private boolean mSwiping;
    private boolean mIgnorarGesto;

    public SwipeActionAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        // Changes announced by the wrapped adapter reach the list through this one.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * The list whose rows are swiped; its touches are watched from here on.
     */
    public void setListView(ListView listView) {
        mListView = listView;
        mTouchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
        mListView.setOnTouchListener(this);
    }

    public void setSwipeActionListener(SwipeActionListener listener) {
        mSwipeActionListener = listener;
    }

    /**
     * The layout shown under a row while it is swiped in that direction.
     */
    public SwipeActionAdapter addBackground(SwipeDirection direction, int layoutResId) {
        mBackgrounds.put(direction, layoutResId);
        return this;
    }

    @Override
    public int getCount() {
        return mAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mAdapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return mAdapter.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return mAdapter.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return mAdapter.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return mAdapter.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SwipeViewGroup swipeView = (SwipeViewGroup) convertView;
        if (swipeView == null) {
            swipeView = new SwipeViewGroup(parent.getContext());
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            for (Map.Entry<SwipeDirection, Integer> entry : mBackgrounds.entrySet()) {
                swipeView.addBackground(inflater.inflate(entry.getValue(), swipeView, false), entry.getKey());
            }
        }
        // The wrapped adapter gets the row as parent and its own previous view to reuse.
        swipeView.setContentView(mAdapter.getView(position, swipeView.getContentView(), swipeView));
        // A row reused for another position starts at rest; the same row keeps its swipe or its
        // slide back.
        if (swipeView.getPosition() != position) {
            swipeView.reset();
            swipeView.setPosition(position);
        }
        return swipeView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mListView == null) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mSwiping = false;
                mIgnorarGesto = false;
                mDownView = null;
                mDownPosition = AdapterView.INVALID_POSITION;
                mDownX = event.getX();
                mDownY = event.getY();

                int posicaoNaLista = mListView.pointToPosition((int) mDownX, (int) mDownY);
                if (posicaoNaLista != AdapterView.INVALID_POSITION) {
                    View filho = mListView.getChildAt(posicaoNaLista - mListView.getFirstVisiblePosition());
                    // Header and footer views are not SwipeViewGroups and never swipe.
                    if (filho instanceof SwipeViewGroup) {
                        mDownView = (SwipeViewGroup) filho;
                        mDownPosition = posicaoNaLista - mListView.getHeaderViewsCount();
                    }
                }
                // The list still gets the touch, for its press state, clicks and scrolling.
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mDownView == null || mIgnorarGesto) {
                    return false;
                }
                float dx = event.getX() - mDownX;
                float dy = event.getY() - mDownY;

                if (!mSwiping) {
                    if (Math.abs(dy) > mTouchSlop && Math.abs(dy) >= Math.abs(dx)) {
                        // A vertical gesture belongs to the list's scrolling.
                        mIgnorarGesto = true;
                        return false;
                    }
                    if (Math.abs(dx) <= mTouchSlop || !temAcoes(dx < 0 ? SwipeDirection.DIRECTION_NORMAL_LEFT : SwipeDirection.DIRECTION_NORMAL_RIGHT)) {
                        return false;
                    }
                    mSwiping = true;
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // The list is told the touch ended, so it drops its press state and the
                    // pending long press.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancel);
                    cancel.recycle();
                }

                // A side without actions does not move.
                if (!temAcoes(dx < 0 ? SwipeDirection.DIRECTION_NORMAL_LEFT : SwipeDirection.DIRECTION_NORMAL_RIGHT)) {
                    dx = 0;
                }
                int largura = mDownView.getWidth();
                dx = Math.max(-largura, Math.min(largura, dx));
                mDownView.translate(dx, dx == 0 ? null : direcaoDoFundo(dx, largura));
                return true;
            }

            case MotionEvent.ACTION_UP: {
                if (!mSwiping) {
                    mDownView = null;
                    return false;
                }
                float dx = event.getX() - mDownX;
                finalizaSwipe(direcaoFinal(dx, mDownView.getWidth()));
                return true;
            }

            case MotionEvent.ACTION_CANCEL: {
                boolean estavaDeslizando = mSwiping;
                if (mSwiping) {
                    finalizaSwipe(null);
                }
                mDownView = null;
                return estavaDeslizando;
            }
        }
        return false;
    }

    private boolean temAcoes(SwipeDirection direction) {
        return mSwipeActionListener != null && mDownPosition >= 0 && mDownPosition < getCount()
                && mSwipeActionListener.hasActions(mDownPosition, direction);
    }

    /**
     * The background shown while dragging: the near one until the far threshold, then the far one.
     */
    private SwipeDirection direcaoDoFundo(float dx, int largura) {
        boolean longe = Math.abs(dx) >= largura * LIMIAR_LONGE;
        if (dx < 0) {
            return longe ? SwipeDirection.DIRECTION_FAR_LEFT : SwipeDirection.DIRECTION_NORMAL_LEFT;
        }
        return longe ? SwipeDirection.DIRECTION_FAR_RIGHT : SwipeDirection.DIRECTION_NORMAL_RIGHT;
    }

    /**
     * The swipe on release: none under the near threshold; a FAR swipe without actions falls back
     * to NORMAL of the same side.
     */
    private SwipeDirection direcaoFinal(float dx, int largura) {
        if (largura <= 0 || Math.abs(dx) < largura * LIMIAR_NORMAL) {
            return null;
        }
        SwipeDirection direcao = direcaoDoFundo(dx, largura);
        if (temAcoes(direcao)) {
            return direcao;
        }
        SwipeDirection normal = dx < 0 ? SwipeDirection.DIRECTION_NORMAL_LEFT : SwipeDirection.DIRECTION_NORMAL_RIGHT;
        return temAcoes(normal) ? normal : null;
    }

    private void finalizaSwipe(final SwipeDirection direction) {
        final SwipeViewGroup view = mDownView;
        final int position = mDownPosition;
        final SwipeActionListener listener = mSwipeActionListener;
        mSwiping = false;
        mDownView = null;

        if (direction == null || listener == null) {
            view.animateTo(0, null);
            return;
        }

        if (listener.shouldDismiss(position, direction)) {
            // The row leaves on its side, and the listener then removes the item.
            float destino = direction.isLeft() ? -view.getWidth() : view.getWidth();
            view.animateTo(destino, () -> {
                listener.onSwipe(new int[]{position}, new SwipeDirection[]{direction});
                view.reset();
            });
        } else {
            view.animateTo(0, null);
            listener.onSwipe(new int[]{position}, new SwipeDirection[]{direction});
        }
    }
}
