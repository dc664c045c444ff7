/*
 * Binds ParseObject prayer intentions into item_cell rows, with the wording depending on tipo.
 * With kTIPO_MINHAS_INTENCOES the row shows the total intercessor count and a details icon. Any
 * other value counts the viewer plus the other intercessors. getView first resets every reused
 * view to neutral defaults. It then reads estado, atendida, texto, intercessores and
 * tipoIntercessao from the item to set the background, icon, subtitle colour and both texts.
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

public class IntencoesAdapter extends ArrayAdapter<ParseObject> {

    /**
     * Compared with tipo in getView. Only kTIPO_MINHAS_INTENCOES is tested, so any other tipo
     * string takes the "Você +" intercessor wording and gets no details icon.
     */
    public static final String kTIPO_MINHAS_INTENCOES = "MINHAS";
    public static final String kTIPO_INTENCOES_INTERCEDENDO = "INTERCEDENDO";
    private Context context;
    private ArrayList<ParseObject> intencoes;
    private String tipo;
    private Typeface bariolRegular;
    private Typeface bariolBold;

    /**
     * Resource 0 goes to the superclass because getView inflates item_cell itself. Both typefaces
     * are loaded once here and reused for every row.
     */
    public IntencoesAdapter(Context context, ArrayList<ParseObject> itens, String tipo) {
        super(context, 0, itens);
        this.context = context;
        this.intencoes = itens;
        this.tipo = tipo;
        bariolBold = TypefaceHelper.get(context, "bariol_bold.ttf");
        bariolRegular = TypefaceHelper.get(this.context, "bariol_regular.ttf");
    }

    /**
     * Only stores the value. Rows already on screen keep their old wording until getView binds
     * them again. tipo must be non-null, because getView calls tipo.equals for every bound item.
     */
    public void setTipo(String filtro) {
        this.tipo = filtro;
    }

    @Override
    public ParseObject getItem(int position) {
        // Reads the constructor's list directly with no bounds check, so position must come from
        // the range given by getCount.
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

        // A recycled view keeps the previous row's state. Header, texts, drawables, line limit and
        // icon are reset first so a field the item does not set cannot show another row's value.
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

            if (item != null) {

                // Default background. It is replaced when Utils.atualizado accepts the item's
                // update date, called with 1 as its second argument.
                contentView.setBackgroundResource(R.color.COR_CLOUDS);

                if (Utils.atualizado(item.getUpdatedAt(), 1)) {
                    contentView.setBackgroundResource(R.color.COR_SUN_FLOWER_20);
                }

                // estado picks the subtitle colour and icon from three exact strings. An estado
                // matching none of them keeps the default icon set during the reset.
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

                // Comes after the estado branch so an answered intention always ends with the
                // green colour and the answered icon, whatever its estado.
                if (item.getBoolean("atendida")) {
                    tvSubtitulo.setTextColor(ContextCompat.getColor(context, R.color.COR_NEPHRITIS));
                    ivImagem.setImageResource(R.drawable.ic_intencao_oracao_concluida_atendida);
                }

                String texto = item.getString("texto");

                List lista = item.getList("intercessores");

                // Example: for MINHAS with 3 intercessors the title gains a new line "(3
                // intercessores)", and with 1 it gains "(1 intercessor)". For any other tipo the
                // viewer counts as one of the list: 3 gives "(Você + 2 intercessores)", 2 gives
                // "(Você + 1 intercessor)" and 1 adds nothing.
                if (lista.size() > 0) {
                    if (tipo.equals(kTIPO_MINHAS_INTENCOES)) {
                        texto += "\n(" + lista.size() + " intercessor" + (lista.size() > 1 ? "es" : "") + ")";
                    }
                    else {
                        if (lista.size() > 1) {
                            texto += "\n(Você + " + (lista.size()-1) + " intercessor" + (lista.size() > 2 ? "es" : "") + ")";
                        }
                    }

                }

                tvTitulo.setText(texto);

                if (tipo.equals(kTIPO_MINHAS_INTENCOES)) {
                    tvTitulo.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.ic_action_detalhes), null);
                }

                // The subtitle starts from estado. An answered item gets ", Graça Recebida!"
                // appended. Otherwise an "em oração" item with a non-empty tipoIntercessao gets it
                // in brackets, e.g. "em oração (vigília)", before Utils.capitalizeString runs.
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
        }


        return contentView;

    }


}
