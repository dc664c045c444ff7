/*
 * Feeds Produto rows into the item_cell layout, grouped under category headers. A header opens at
 * the first row and wherever a row's category differs from the row before it. The list must
 * therefore arrive sorted by category for each category to get a single header. Each row shows the
 * title and price, gets a highlighted background when Utils.atualizado returns true, and shows a
 * purchased icon and message in place of the price when the product is marked bought.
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
import com.tortenor.pocketterco.apiDAO.model.Produto;
import com.tortenor.pocketterco.util.Utils;

import java.util.ArrayList;

public class ProdutosAdapter extends ArrayAdapter<Produto> {
    private Context context;
    private ArrayList<Produto> produtos;
    private Typeface bariolBold;
    private Typeface bariolRegular;

    public ProdutosAdapter(Context c, ArrayList<Produto> objects) {
        super(c, 0, objects);
        this.context = c;
        this.produtos = objects;
        this.bariolBold = TypefaceHelper.get(c, "bariol_bold.ttf");
        this.bariolRegular = TypefaceHelper.get(context, "bariol_regular.ttf");
    }

    @Override
    public Produto getItem(int position) {
        // Reads the same list handed to the superclass, so changes made to it show once the views
        // are redrawn.
        return this.produtos.get(position);
    }

    @Override
    public int getCount() {
        return this.produtos.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Recycled views carry the previous row's header, icon and text, so each part is reset
        // below before it is filled.
        if (view == null) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = li.inflate(R.layout.item_cell, parent, false);
        }

        LinearLayout layoutHeader = view.findViewById(R.id.layout_header);
        layoutHeader.setVisibility(View.GONE);
        TextView itemHeader = view.findViewById(R.id.item_header);
        itemHeader.setTypeface(TypefaceHelper.get(context, "bariol_regular.ttf"));
        itemHeader.setText("");
        itemHeader.setVisibility(View.GONE);

        TextView itemTitulo = view.findViewById(R.id.item_titulo);
        itemTitulo.setTypeface(bariolBold);
        itemTitulo.setText("");
        itemTitulo.setCompoundDrawables(null, null, null, null);

        TextView itemSubtitulo = view.findViewById(R.id.item_subtitulo);
        itemSubtitulo.setTypeface(bariolRegular);
        itemSubtitulo.setText("");

        LinearLayout itemFavorito = view.findViewById(R.id.item_favorito);
        itemFavorito.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTransparent));

        ImageView itemImagem = view.findViewById(R.id.item_imagem);
        // Restores the available icon so a recycled view from a bought product does not keep the
        // purchased one.
        itemImagem.setImageResource(R.drawable.ic_produto_disponivel);

        if (this.getCount() > 0) {
            Produto produto = this.getItem(position);
            Produto produtoAnterior = null;
            if (position > 0) {
                produtoAnterior = this.getItem(position - 1);
            }
            if (produto != null) {
                // For categories [A, A, B], rows 0 and 2 get the headers "A" and "B" and row 1
                // gets none. For [A, B, A], "A" would head two sections.
                if (position == 0 || (produtoAnterior != null && !produto.getCategoria().equals(produtoAnterior.getCategoria()))) {
                    itemHeader.setText(produto.getCategoria());
                    itemHeader.setVisibility(View.VISIBLE);
                    layoutHeader.setVisibility(View.VISIBLE);
                } else {
                    itemHeader.setVisibility(View.GONE);
                    layoutHeader.setVisibility(View.GONE);
                }
                // Resets the background first so a recycled highlighted view does not stay
                // highlighted. Utils.atualizado is given the update time and 24.
                view.setBackgroundResource(R.color.COR_CLOUDS);
                boolean atualizado = Utils.atualizado(produto.getUpdatedAt(), 24);
                if (atualizado) {
                    view.setBackgroundResource(R.color.COR_SUN_FLOWER_20);
                }
                final String titulo = produto.getTitulo();
                final String subtitulo = produto.getPreco(context);
                itemTitulo.setText(titulo);
                itemSubtitulo.setText(subtitulo);
                // A bought product replaces both the icon and the price set just above with the
                // purchased message.
                boolean produtoComprado = produto.getComprado(context);
                if (produtoComprado) {
                    itemImagem.setImageResource(R.drawable.ic_produto_comprado);
                    itemSubtitulo.setText(R.string.msg_produto_comprado);
                }
            }
        }

        return view;
    }
}
