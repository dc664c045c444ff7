/*
 * Builds rows for a mixed list of ParseObjects, where each item is either a Musica or a
 * ContaDoTerco. Musica rows show title and author. ContaDoTerco rows show the formatted title,
 * plus a mystery subtitle for rosaries of type "terco" and a centered section header for type
 * "outro" when the mystery changes. The conta whose ordem equals contaAtual is highlighted and
 * shows the image. Every view is reset on each bind because rows are recycled.
 */
package com.tortenor.pocketterco.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.model.ContaDoTerco;
import com.tortenor.pocketterco.model.Musica;
import com.tortenor.pocketterco.model.Terco;
import com.parse.ParseObject;

import java.util.ArrayList;

public class ContasAdapter extends ArrayAdapter<ParseObject> {
    /**
     * Same list passed to the superclass, so getItem(position - 1) in getView reads from it.
     */
    private ArrayList<ParseObject> contas;
    /**
     * Compared with each conta's getOrdem(), not with the row index.
     */
    private int contaAtual;
    private Context context;

    public ContasAdapter(@NonNull Context context, ArrayList<ParseObject> contas, int contaAtual) {
        super(context, 0, contas);

        this.context = context;
        this.contas = contas;
        this.contaAtual = contaAtual;
    }

    /**
     * Returns false when the conta has no Terco, so such rows get neither the header nor the terco
     * font and subtitle.
     */
    private boolean tipoDoTerco(ContaDoTerco conta, String tipo) {
        Terco terco = conta.getTerco();

        if(terco != null) {
            return terco.getTipo().equals(tipo);
        }

        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listItemView = convertView;

        if(listItemView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            listItemView = inflater.inflate(R.layout.item_cell, parent, false);
        }

        LinearLayout layoutHeader = listItemView.findViewById(R.id.layout_header);
        layoutHeader.setVisibility(View.GONE);

        TextView itemHeader = listItemView.findViewById(R.id.item_header);
        itemHeader.setTypeface(TypefaceHelper.get(context, "bariol_bold.ttf"));
        itemHeader.setText("");
        itemHeader.setVisibility(View.GONE);

        TextView itemTitulo = listItemView.findViewById(R.id.item_titulo);
        itemTitulo.setTypeface(TypefaceHelper.get(context, "bariol_regular.ttf"));
        itemTitulo.setText("");
        itemTitulo.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        TextView itemSubtitulo = listItemView.findViewById(R.id.item_subtitulo);
        itemSubtitulo.setTypeface(TypefaceHelper.get(context, "bariol_light.ttf"));
        itemSubtitulo.setText("");
        itemSubtitulo.setVisibility(View.VISIBLE);

        ImageView itemImagem = listItemView.findViewById(R.id.item_imagem);
        itemImagem.setImageResource(R.drawable.ic_success);
        itemImagem.setVisibility(View.INVISIBLE);

        // An empty list leaves the row in its reset state with the image hidden.
        if(contas.size() > 0) {
            ParseObject parseObjectPosition = contas.get(position);

            if(parseObjectPosition instanceof Musica) {
                Musica musica = (Musica) parseObjectPosition;

                itemTitulo.setText(musica.getTitulo());
                itemSubtitulo.setText(musica.getAutor());

                itemImagem.setVisibility(View.INVISIBLE);
            } else {
                // Any item that is not a Musica is cast to ContaDoTerco.
                ContaDoTerco conta = (ContaDoTerco) parseObjectPosition;

                itemHeader.setVisibility(View.GONE);
                layoutHeader.setVisibility(View.GONE);

                // The header marks where a new mystery starts. Row 0 never gets one. A row with
                // mystery 2 after a row with mystery 1 shows its title as the header, while a
                // second row with mystery 2 does not.
                if(tipoDoTerco(conta, "outro")) {
                    ContaDoTerco headerConta = position > 0 ? (ContaDoTerco) this.getItem(position - 1) : null;

                    int misterio = conta.getMisterio();
                    if(headerConta != null
                            && misterio > 0
                                && misterio != headerConta.getMisterio()) {
                        itemHeader.setText(conta.getTitulo());
                        itemHeader.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        itemHeader.setTextSize(18);
                        itemHeader.setVisibility(View.VISIBLE);
                        layoutHeader.setVisibility(View.VISIBLE);
                    }
                }

                if(tipoDoTerco(conta, "terco")) {
                    // Only "terco" rows switch font by total: more than 1 is regular, otherwise
                    // bold. Other types keep the reset font.
                    itemTitulo.setTypeface(TypefaceHelper.get(context, conta.getTotal() > 1 ? "bariol_regular.ttf" : "bariol_bold.ttf"));
                }

                itemTitulo.setText(conta.getTituloFormatadoParaIndice());
                itemTitulo.setTextSize(18);
                itemTitulo.setGravity(Gravity.CENTER_VERTICAL);
                itemSubtitulo.setVisibility(View.GONE);

                // Only "terco" rows with a mystery above zero get the subtitle; every other
                // ContaDoTerco row stays single-line and centered.
                if(tipoDoTerco(conta, "terco") && conta.getMisterio() > 0) {
                    itemSubtitulo.setText(conta.getMisterioFormatado());

                    itemTitulo.setGravity(Gravity.TOP);
                    itemSubtitulo.setGravity(Gravity.BOTTOM);

                    itemSubtitulo.setVisibility(View.VISIBLE);
                }

                // Set on every ContaDoTerco bind so that a recycled row drops a highlight it had
                // before.
                listItemView.setBackgroundResource(R.color.COR_CLOUDS);

                itemImagem.setVisibility(View.INVISIBLE);
                // With contaAtual 5, only the conta whose ordem is 5 gets the highlight color and
                // visible image, wherever it sits in the list.
                if(conta.getOrdem() == contaAtual) {
                    listItemView.setBackgroundResource(R.color.COR_SUN_FLOWER_20);
                    itemImagem.setVisibility(View.VISIBLE);
                }
            }
        }

        return listItemView;
    }
}
