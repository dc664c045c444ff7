/*
 * Draws a row or column of small indicator views and highlights one of them. init reads the ci_*
 * attributes once and fills unset sizes with defaults. setSemViewPager then rebuilds every child
 * and records the highlighted index in mLastPosition. mudaPosicao works only on the children
 * already built and on mLastPosition, so it does nothing until setSemViewPager has added
 * indicators. Both methods animate through criaAnimator and criaAnimatorReverso.
 */
package com.tortenor.pocketterco.util;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import com.tortenor.pocketterco.R;

/**
 * Fileira de pequenos indicadores (bolinhas), um por item, com o item selecionado destacado. Não
 * depende de um ViewPager: quem usa informa o total e a posição (setSemViewPager, mudaPosicao).
 * Aparência pelos atributos ci_* do styleable CircleIndicator.
 */
public class CircleIndicator extends LinearLayout {

    private static final int kTAMANHO_PADRAO_DP = 5;

    /**
     * A value of -1 means unset; init replaces it with 5dp.
     */
    private int mIndicatorMargin = -1;
    private int mIndicatorWidth = -1;
    private int mIndicatorHeight = -1;
    private int mAnimatorResId = R.animator.scale_with_alpha;
    /**
     * A value of 0 means there is no reverse animator, so criaAnimatorReverso plays the normal
     * animator backwards.
     */
    private int mAnimatorReverseResId = 0;
    private int mIndicatorBackgroundResId = R.drawable.white_radius;
    private int mIndicatorUnselectedBackgroundResId = R.drawable.white_radius;
    /**
     * Holds -1 while no indicator is highlighted.
     */
    private int mLastPosition = -1;

    public CircleIndicator(Context context) {
        super(context);
        init(context, null);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CircleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        int orientation = HORIZONTAL;
        int gravity = Gravity.CENTER;

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleIndicator);
            mIndicatorWidth = typedArray.getDimensionPixelSize(R.styleable.CircleIndicator_ci_width, -1);
            mIndicatorHeight = typedArray.getDimensionPixelSize(R.styleable.CircleIndicator_ci_height, -1);
            mIndicatorMargin = typedArray.getDimensionPixelSize(R.styleable.CircleIndicator_ci_margin, -1);
            mAnimatorResId = typedArray.getResourceId(R.styleable.CircleIndicator_ci_animator, R.animator.scale_with_alpha);
            mAnimatorReverseResId = typedArray.getResourceId(R.styleable.CircleIndicator_ci_animator_reverse, 0);
            mIndicatorBackgroundResId = typedArray.getResourceId(R.styleable.CircleIndicator_ci_drawable, R.drawable.white_radius);
            // Falls back to the selected drawable that was just read, so both states look the same
            // unless ci_drawable_unselected is given.
            mIndicatorUnselectedBackgroundResId = typedArray.getResourceId(R.styleable.CircleIndicator_ci_drawable_unselected, mIndicatorBackgroundResId);
            orientation = typedArray.getInt(R.styleable.CircleIndicator_ci_orientation, HORIZONTAL);
            gravity = typedArray.getInt(R.styleable.CircleIndicator_ci_gravity, Gravity.CENTER);
            typedArray.recycle();
        }

        // Sem tamanho definido nos atributos, os indicadores têm 5dp com 5dp de margem.
        int tamanhoPadrao = dip2px(kTAMANHO_PADRAO_DP);
        // These checks also cover attributes that are absent, because getDimensionPixelSize
        // returns the -1 default for them.
        if (mIndicatorWidth < 0) mIndicatorWidth = tamanhoPadrao;
        if (mIndicatorHeight < 0) mIndicatorHeight = tamanhoPadrao;
        if (mIndicatorMargin < 0) mIndicatorMargin = tamanhoPadrao;

        // Any orientation value other than VERTICAL becomes HORIZONTAL.
        setOrientation(orientation == VERTICAL ? VERTICAL : HORIZONTAL);
        setGravity(gravity >= 0 ? gravity : Gravity.CENTER);
    }

    /**
     * Desenha {@code total} indicadores, com o de índice {@code selecionada} destacado. Um total
     * de 0 apaga os indicadores.
     */
    public void setSemViewPager(int selecionada, int total) {
        removeAllViews();
        // Resetting first means that an out-of-range selection records no highlight. For example,
        // setSemViewPager(5, 3) draws three unselected indicators and leaves mLastPosition at -1.
        mLastPosition = -1;

        for (int i = 0; i < total; i++) {
            boolean destacado = (i == selecionada);
            View indicador = new View(getContext());
            indicador.setBackgroundResource(destacado ? mIndicatorBackgroundResId : mIndicatorUnselectedBackgroundResId);
            LayoutParams lp = new LayoutParams(mIndicatorWidth, mIndicatorHeight);
            // Margins go on both sides along the layout axis, so with the 5dp default two
            // neighbours are 10dp apart.
            if (getOrientation() == HORIZONTAL) {
                lp.leftMargin = mIndicatorMargin;
                lp.rightMargin = mIndicatorMargin;
            } else {
                lp.topMargin = mIndicatorMargin;
                lp.bottomMargin = mIndicatorMargin;
            }
            addView(indicador, lp);

            // Aplica o estado de cada indicador sem animação visível.
            Animator animator = destacado ? criaAnimator() : criaAnimatorReverso();
            // With a duration of 0 the animator jumps to its last frame. For the backwards
            // animator that frame is the normal animator's starting state.
            animator.setDuration(0);
            animator.setTarget(indicador);
            animator.start();
        }

        if (selecionada >= 0 && selecionada < total) {
            mLastPosition = selecionada;
        }
    }

    /**
     * Move o destaque para {@code posicao}, animando a saída do anterior e a entrada do novo.
     * Posições fora do total são ignoradas.
     */
    public void mudaPosicao(int posicao) {
        // Asking for the position that is already highlighted returns early without replaying any
        // animation.
        if (posicao < 0 || posicao >= getChildCount() || posicao == mLastPosition) {
            return;
        }

        // This step is skipped when nothing is highlighted yet, that is, when mLastPosition is -1.
        if (mLastPosition >= 0 && mLastPosition < getChildCount()) {
            View anterior = getChildAt(mLastPosition);
            anterior.setBackgroundResource(mIndicatorUnselectedBackgroundResId);
            Animator animatorIn = criaAnimatorReverso();
            animatorIn.setTarget(anterior);
            animatorIn.start();
        }

        View atual = getChildAt(posicao);
        atual.setBackgroundResource(mIndicatorBackgroundResId);
        Animator animatorOut = criaAnimator();
        animatorOut.setTarget(atual);
        animatorOut.start();

        mLastPosition = posicao;
    }

    private Animator criaAnimator() {
        return AnimatorInflater.loadAnimator(getContext(), mAnimatorResId);
    }

    /**
     * Sem animador reverso nos atributos, usa o animador normal tocado de trás para frente.
     */
    private Animator criaAnimatorReverso() {
        if (mAnimatorReverseResId != 0) {
            return AnimatorInflater.loadAnimator(getContext(), mAnimatorReverseResId);
        }
        Animator animator = AnimatorInflater.loadAnimator(getContext(), mAnimatorResId);
        animator.setInterpolator(new ReverseInterpolator());
        return animator;
    }

    private static class ReverseInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float value) {
            // Maps 0 to 1, 0.25 to 0.75 and 1 to 0, so the animator runs from its end back to its
            // start.
            return Math.abs(1.0f - value);
        }
    }

    private int dip2px(float dpValue) {
        // The cast truncates: 5dp at density 1.5 is 7.5px, which becomes 7.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getResources().getDisplayMetrics());
    }
}
