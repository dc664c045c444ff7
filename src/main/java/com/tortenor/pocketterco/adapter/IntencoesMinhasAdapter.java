/*
 * Binds ParseObject prayer intentions into item_cell rows, always in the owner's wording. Every
 * row shows the total intercessor count and a details icon on the title. getView resets the reused
 * view, then reads estado, atendida, texto, intercessores and tipoIntercessao from the item to
 * pick the icon, subtitle colour and both texts. getItem and getCount read the list passed to the
 * constructor.
 */
package com.tortenor.pocketterco.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.util.Utils;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

public class IntencoesMinhasAdapter extends ArrayAdapter<ParseObject> {

    private Context context;
    private ArrayList<ParseObject> intencoes;
    private Typeface bariolRegular;
    private Typeface bariolBold;

    /**
     * Resource 0 goes to the superclass because getView inflates item_cell itself. The two
     * typefaces are loaded once and shared by all rows.
     */
    public IntencoesMinhasAdapter(Context context, ArrayList<ParseObject> itens) {
        super(context, 0, itens);
        this.context = context;
        this.intencoes = itens;
        bariolBold = TypefaceHelper.get(context, "bariol_bold.ttf");
        bariolRegular = TypefaceHelper.get(this.context, "bariol_regular.ttf");
    }

    @Override
    public ParseObject getItem(int position) {
        // Reads the constructor's list directly. position must lie within it, as given by
        // getCount.
        return intencoes.get(position);
    }

    @Override
    public int getCount() {
        return intencoes.size();
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {

        if (contentView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            contentView = inflater.inflate(R.layout.item_cell, parent, false);
        }

        // Recycled views carry the previous row's header, text, drawable and icon. Resetting them
        // first keeps a field the item leaves unset from showing stale content.
        LinearLayout itemHeader = (LinearLayout) contentView.findViewById(R.id.layout_header);
        itemHeader.setVisibility(View.GONE);
        TextView headerText = (TextView) contentView.findViewById(R.id.item_header);
        headerText.setVisibility(View.GONE);

        TextView tvTitulo = (TextView) contentView.findViewById(R.id.item_titulo);
        tvTitulo.setTypeface(bariolBold);
        tvTitulo.setText("");
        tvTitulo.setCompoundDrawables(null, null, null, null);
        tvTitulo.setMaxLines(Integer.MAX_VALUE);
        TextView tvSubtitulo = (TextView) contentView.findViewById(R.id.item_subtitulo);
        tvSubtitulo.setTypeface(bariolRegular);
        tvSubtitulo.setText("");
        ImageView ivImagem = (ImageView) contentView.findViewById(R.id.item_imagem);
        ivImagem.setImageResource(R.drawable.ic_intencao_aguardando_oracao);

        if (getCount() > 0) {

            ParseObject item = getItem(position);

            // estado picks the subtitle colour and icon from three exact strings. Any other value
            // keeps the default icon.
            if (item.getString("estado").equals("aguardando oração")) {
                tvSubtitulo.setTextColor(ContextCompat.getColor(context, R.color.COR_ASBESTOS));
                ivImagem.setImageResource(R.drawable.ic_intencao_aguardando_oracao);
            } else if (item.getString("estado").equals("em oração")) {
                tvSubtitulo.setTextColor(ContextCompat.getColor(context, R.color.COR_BELIZE));
                ivImagem.setImageResource(R.drawable.ic_intencao_em_oracao);
            } else if (item.getString("estado").equals("oração concluída")) {
                tvSubtitulo.setTextColor(ContextCompat.getColor(context, R.color.COR_SUN_FLOWER));
                ivImagem.setImageResource(R.drawable.ic_intencao_oracao_concluida);
            }

            // Checked after estado so the answered colour and icon override whatever the estado
            // branch chose.
            if (item.getBoolean("atendida")) {
                tvSubtitulo.setTextColor(ContextCompat.getColor(context, R.color.COR_NEPHRITIS));
                ivImagem.setImageResource(R.drawable.ic_intencao_oracao_concluida_atendida);
            }

            String texto = item.getString("texto");

            List lista = item.getList("intercessores");

            // Example: 1 intercessor adds a new line "(1 intercessor)", 4 add "(4 intercessores)",
            // and an empty list adds nothing.
            if (lista.size() > 0) {
                texto += "\n(" +  lista.size() + " intercessor" + (lista.size() > 1 ? "es" : "") + ")";
            }

            tvTitulo.setText(texto);

            // Added for every bound item. The reset above clears it, so the drawable only appears
            // once an item is actually bound.
            tvTitulo.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.ic_action_detalhes), null);

            // An answered item gets ", Graça Recebida!" appended. Otherwise "em oração" with a
            // non-empty tipoIntercessao becomes e.g. "em oração (vigília)", which is then
            // capitalised by Utils.capitalizeString.
            String estado = item.getString("estado");
            String tipoIntercessao = item.getString("tipoIntercessao");

            if (item.getBoolean("atendida")) {
                estado += ", Graça Recebida!";
            } else if (item.getString("estado").equals("em oração")) {
                if (tipoIntercessao != null && tipoIntercessao.length() > 0) {
                    estado += " (" + tipoIntercessao + ")";
                }
            }

            tvSubtitulo.setText(Utils.capitalizeString(estado));
        }


        return contentView;

    }


}
