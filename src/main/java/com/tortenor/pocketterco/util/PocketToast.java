/*
 * Builds and shows a custom toast from the pocket_toast layout. The toast has a tinted icon, a
 * background colour picked by one of three style codes, and a message in the bariol_regular
 * typeface. showToast does all the work; every other method is a shortcut that fixes the style
 * code, the duration or both, then forwards to it.
 */
package com.tortenor.pocketterco.util;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.tortenor.pocketterco.R;

public class PocketToast extends Activity {
    /**
     * Style codes for showToast's icone argument; any value other than kFALHA or kSUCESSO gets the
     * info style.
     */
    static final public int kFALHA = 0;
    static final public int kSUCESSO = 1;
    static final public int kINFO = 2;

    /**
     * A null activity returns at once and nothing is shown. tempo goes straight to
     * Toast.setDuration, so the wrappers pass Toast.LENGTH_LONG or Toast.LENGTH_SHORT.
     */
    static public void showToast(Activity activity, String mensagem, int icone, int tempo) {
        if (activity == null) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.pocket_toast, (ViewGroup) activity.findViewById(R.id.toast_layout));

        ImageView imagem = (ImageView) layout.findViewById(R.id.img_toast);
        // The tint is set before any image, because the ImageView keeps its colour filter and
        // applies it to whichever icon the switch below loads.
        imagem.setColorFilter(activity.getResources().getColor(R.color.COR_CLOUDS), PorterDuff.Mode.SRC_ATOP);

        switch (icone) {
            case kFALHA:
                imagem.setImageResource(R.drawable.ic_alert);
                layout.setBackgroundColor(activity.getResources().getColor(R.color.COR_POMEGRANATE));
                break;
            case kSUCESSO:
                imagem.setImageResource(R.drawable.ic_success);
                layout.setBackgroundColor(activity.getResources().getColor(R.color.COR_NEPHRITIS));
                break;
            // default sits just above case kINFO so it falls into that case; an unknown code such
            // as 5 or -1 gets the info icon and background.
            default:
            case kINFO:
                imagem.setImageResource(R.drawable.ic_info);
                layout.setBackgroundColor(activity.getResources().getColor(R.color.COR_ASBESTOS));
                break;
        }

        TextView texto = (TextView) layout.findViewById(R.id.text_toast);
        texto.setTypeface(TypefaceHelper.get(activity, "bariol_regular.ttf"));
        texto.setText(mensagem);

        Toast toast = new Toast(layout.getContext());
        // Centred horizontally at the bottom, raised 80 pixels from the bottom edge.
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 80);
        toast.setDuration(tempo);
        toast.setView(layout);

        toast.show();
    }

    static public void showLongToast(Activity activity, String mensagem, int icone) {
        showToast(activity, mensagem, icone, Toast.LENGTH_LONG);
    }

    static public void showShortToast(Activity activity, String mensagem, int icone) {
        showToast(activity, mensagem, icone, Toast.LENGTH_SHORT);
    }

    static public void showSuccessToast(Activity activity, String mensagem, int tempo) {
        showToast(activity, mensagem, kSUCESSO, tempo);
    }

    static public void showFailToast(Activity activity, String mensagem, int tempo) {
        showToast(activity, mensagem, kFALHA, tempo);
    }

    static public void showLongSuccessToast(Activity activity, String mensagem) {
        showToast(activity, mensagem, kSUCESSO, Toast.LENGTH_LONG);
    }

    static public void showShortSuccessToast(Activity activity, String mensagem) {
        showToast(activity, mensagem, kSUCESSO, Toast.LENGTH_SHORT);
    }

    static public void showLongFailToast(Activity activity, String mensagem) {
        showToast(activity, mensagem, kFALHA, Toast.LENGTH_LONG);
    }

    static public void showShortFailToast(Activity activity, String mensagem) {
        showToast(activity, mensagem, kFALHA, Toast.LENGTH_SHORT);
    }
}
