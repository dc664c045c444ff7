/*
 * Feeds a list of Oracao rows into the item_cell layout and narrows them by a search term. The
 * full list and the shown list start as one object. Filtro builds a narrowed copy off the UI
 * thread, and publishResults swaps that copy in as the shown list; getCount, getItem and getView
 * all read the shown list. Rows whose name holds "*" form a leading "Destaque" section, and the
 * first row without "*" after them opens an "Orações" section, so starred items must come first. A
 * FilterCompletionListener, if set, hears each finished filter's count and term.
 */
package com.tortenor.pocketterco.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.apiDAO.model.Oracao;
import com.tortenor.pocketterco.util.Preferencias;
import com.tortenor.pocketterco.util.Utils;

import java.util.ArrayList;

public class OracoesAdapter extends ArrayAdapter<Oracao> implements Filterable {
    /**
     * Held while performFiltering copies oracoes, so the copy is taken under this lock.
     */
    private final Object mLock = new Object();
    private FilterCompletionListener filterListener;
    private Context context;
    private ArrayList<Oracao> oracoes;       // Lista completa
    private ArrayList<Oracao> oracoesFiltradas; // Lista filtrada
    private Typeface bariolBold, bariolRegular;
    private Filtro filtro;


    public OracoesAdapter(Context c, ArrayList<Oracao> objects) {
        super(c, 0, objects);
        this.context = c;
        this.oracoes = objects;
        // Both fields point at the same list object except while a search term is published; an
        // empty term points them at the same list again, so the fragment's in-place changes show.
        this.oracoesFiltradas = objects;

        // Carrega as fontes apenas uma vez
        bariolBold = TypefaceHelper.get(c, "bariol_bold.ttf");
        bariolRegular = TypefaceHelper.get(context, "bariol_regular.ttf");
        // Builds the Filtro at once, so getFilter hands back this one instance from then on.
        getFilter();
    }

    @Override
    public Oracao getItem(int position) {
        // Positions index the shown list, so after a search position 0 is the first match, not the
        // first item overall.
        return oracoesFiltradas.get(position);
    }

    @Override
    public int getCount() {
        // Returns 0 rather than throwing while the shown list is null.
        return (this.oracoesFiltradas != null) ? this.oracoesFiltradas.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // A recycled view still carries the last row's header, colours and icon, so every part
        // below is reset before being filled.
        if (view == null) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = li.inflate(R.layout.item_cell, parent, false);
        }

        LinearLayout layoutHeader = view.findViewById(R.id.layout_header);
        layoutHeader.setVisibility(View.GONE);
        TextView itemHeader = view.findViewById(R.id.item_header);
        itemHeader.setTypeface(bariolRegular);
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
        itemImagem.setImageResource(R.drawable.ic_oracao);

        if (this.getCount() > 0) {
            Oracao oracao = getItem(position);
            Oracao oracaoAnterior = null;
            if (oracao != null) {
                itemHeader.setVisibility(View.GONE);
                layoutHeader.setVisibility(View.GONE);
                if (position > 0) {
                    oracaoAnterior = getItem(position - 1);
                }
                // At position 0 a header appears only if the row is starred. At later positions it
                // appears only where a starred row is followed by an unstarred one. For names
                // ["*A", "*B", "C"], row 0 gets "Destaque" and row 2 gets "Orações". For ["C",
                // "D"] no header is shown at all.
                if ((position == 0 || (oracaoAnterior != null && oracaoAnterior.getNome().contains("*") && !oracao.getNome().contains("*"))) && (position != 0 || oracao.getNome().contains("*"))) {
                    String header = oracao.getNome().contains("*") ? "Destaque" : "Orações";
                    itemHeader.setText(header);
                    itemHeader.setVisibility(View.VISIBLE);
                    layoutHeader.setVisibility(View.VISIBLE);
                }
                // Strips every "*" marker before display, so "*Salve" shows as "Salve".
                final String titulo = oracao.getNome().replace("*", "").trim();
                final String subtitulo = oracao.getCategoria();

                itemTitulo.setText(titulo);
                // Favourite and viewed states are read from Preferencias by objectId on each bind,
                // so a change there shows the next time the row is drawn.
                boolean oracaoFavorita = Preferencias.sharedInstance(context).getFavorito(oracao.getObjectId());
                if (oracaoFavorita) {
                    itemFavorito.setBackgroundColor(ContextCompat.getColor(context, R.color.COR_SUN_FLOWER));
                } else {
                    itemFavorito.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTransparent));
                }

                itemSubtitulo.setText(subtitulo);

                boolean oracaoVisualizada = Preferencias.sharedInstance(context).getVisualizado(oracao.getObjectId());
                // Only unviewed rows swap in the new-item icon; the reset above restores ic_oracao
                // on recycled views.
                if (!oracaoVisualizada) {
                    itemImagem.setImageResource(R.drawable.ic_oracao_nova);
                }

                // Sets the default background first, then the highlight if Utils.atualizado
                // returns true for the update time, so a recycled highlighted view does not stay
                // highlighted.
                view.setBackgroundResource(R.color.COR_CLOUDS);
                boolean atualizado = Utils.atualizado(oracao.getUpdatedAt());
                if (atualizado) {
                    view.setBackgroundResource(R.color.COR_SUN_FLOWER_20);
                }
            }
        }

        return view;
    }

    public void setFilterCompletionListener(FilterCompletionListener listener) {
        this.filterListener = listener;
    }

    public interface FilterCompletionListener {
        void onFilterComplete(int count, CharSequence termo);
    }

    @Override
    public Filter getFilter() {
        if (filtro == null) {
            filtro = new Filtro();
        }
        return filtro;
    }

    private class Filtro extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefixo) {
            FilterResults resultados = new FilterResults();
            ArrayList<Oracao> original;
            // Copies under mLock so the loop below walks a snapshot rather than the live list.
            synchronized (mLock) {
                original = new ArrayList<>(oracoes);
            }
            // A null or empty term yields the full list itself.
            if (prefixo == null || prefixo.length() <= 0) {
                resultados.count = original.size();
                resultados.values = oracoes;
            } else {
                ArrayList<Oracao> novalista = new ArrayList<>();
                for (Oracao oracao : original) {
                    // Keeps, in their original order, the items whose name passes
                    // Utils.contanisIgnoreAccents against the term.
                    if (Utils.contanisIgnoreAccents(oracao.getNome(), prefixo.toString())) {
                        novalista.add(oracao);
                    }
                }
                resultados.count = novalista.size();
                resultados.values = novalista;
            }
            return resultados;
        }
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence prefixo, FilterResults filterResults) {
            // Runs on the UI thread. A missing result leaves an empty shown list rather than a
            // null one.
            if (filterResults != null && filterResults.values != null) {
                oracoesFiltradas = (ArrayList<Oracao>) filterResults.values;
            } else {
                oracoesFiltradas = new ArrayList<>();
            }
            notifyDataSetChanged();
            // Notifica o listener que o filtro terminou
            if (filterListener != null) {
                // The count is the size of the list now shown, which for an empty term is the full
                // list's size.
                filterListener.onFilterComplete(oracoesFiltradas.size(), prefixo);
            }
        }
    }
}
