/*
 * Shows Musica items as item_cell_action rows grouped under album headers, with search, download,
 * playback, new-item and favourite markers. getView binds a row from the filtered list. Callers
 * can later patch a visible row with atualizaProgresso or setPlayPause without a full rebind.
 * Playback display depends on two caller-set fields: objectIdDaMusicaTocando picks the row and
 * tocando picks pause or play. A search runs performFiltering on the Filter worker thread.
 * publishResults then swaps musicasFiltradas, notifies the list and calls the optional
 * FilterCompletionListener.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.model.Musica;
import com.tortenor.pocketterco.util.Utils;
import com.wdullaer.swipeactionadapter.SwipeViewGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * musicas holds the full list and musicasFiltradas the shown one. They are the same list object
 * except while a search term is applied. getItem, getCount and getPosition all read the filtered
 * list, so positions refer to filtered rows.
 */
public class MusicasAdapter extends ArrayAdapter<Musica> implements Filterable {

    /**
     * Read only by setPlayPause: true shows the pause icon, false the play icon.
     */
    private boolean tocando = false;
    /**
     * Object id of the row that gets the play/pause icon instead of the download-state icon.
     * getView compares it with equals, so null matches no row.
     */
    private String objectIdDaMusicaTocando;
    private Context context;
    private ArrayList<Musica> musicas;
    private ArrayList<Musica> musicasFiltradas;
    private Typeface bariolRegular;
    private Typeface bariolBold;
    /**
     * Held while performFiltering copies musicas, so the copy is taken under one lock.
     */
    private final Object mLock = new Object();
    /**
     * Built once by getFilter and reused for every search.
     */
    private Filtro filtro;
    /**
     * Optional. When null, publishResults just skips the callback.
     */
    private FilterCompletionListener filterListener;

    /**
     * Both list fields start as the same object, so with no search applied the rows are exactly
     * itens. getFilter is called here so filtro exists before the first search.
     */
    public MusicasAdapter(Context context, ArrayList<Musica> itens) {
        super(context, 0, itens);
        this.context = context;
        this.musicas = itens;
        this.musicasFiltradas = itens;
        bariolBold = TypefaceHelper.get(context, "bariol_bold.ttf");
        bariolRegular = TypefaceHelper.get(this.context, "bariol_regular.ttf");
        getFilter();
    }

    public void setObjectIdDaMusicaTocando(String objectId) {
        this.objectIdDaMusicaTocando = objectId;
    }

    public String getObjectIdDaMusicaTocando() {
        return this.objectIdDaMusicaTocando;
    }

    public void setTocando(boolean value) {
        this.tocando = value;
    }

    @Override
    public Musica getItem(int position) {
        // Any position outside the filtered list yields null instead of an exception, and the
        // catch also turns a failing get into null. getView, atualizaProgresso and setImagem check
        // for null before using the item.
        if (position >= 0 && position < musicasFiltradas.size()) {
            try {
                return musicasFiltradas.get(position);
            }
            catch (IndexOutOfBoundsException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the list the adapter reads, not a copy, so edits through it change the rows
     * directly.
     */
    public ArrayList<Musica> getFilteredItems() {
        return musicasFiltradas;
    }

    @Override
    public int getPosition(Musica item) {
        // Gives -1 when the item is not among the current filtered rows, even if musicas holds it.
        return musicasFiltradas.indexOf(item);
    }

    @Override
    public int getCount() {
        // Treats a null filtered list as empty, so the list view asks for no rows.
        return musicasFiltradas != null ? musicasFiltradas.size() : 0;
    }

    @Override
    public View getView(final int position, View contentView, final ViewGroup parent) {

        if (contentView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            contentView = inflater.inflate(R.layout.item_cell_action, parent, false);
        }

        // Recycled rows keep their previous header, texts, icon, favourite colour and button
        // state. Every element is reset here before the item is bound.
        TextView headerText = (TextView) contentView.findViewById(R.id.item_header);
        headerText.setTypeface(TypefaceHelper.get(this.context, "bariol_regular.ttf"));
        headerText.setText("");
        headerText.setVisibility(View.GONE);
        TextView tvTitulo = (TextView) contentView.findViewById(R.id.item_titulo);
        tvTitulo.setTypeface(bariolBold);
        tvTitulo.setText("");
        tvTitulo.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        TextView tvAutor = (TextView) contentView.findViewById(R.id.item_subtitulo);
        tvAutor.setTypeface(bariolRegular);
        tvAutor.setText("");
        ImageView ivImagem = (ImageView) contentView.findViewById(R.id.item_imagem);
        ivImagem.setImageResource(R.drawable.ic_musica);
        LinearLayout llFavorito = (LinearLayout) contentView.findViewById(R.id.item_favorito);
        llFavorito.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTransparent));
        ImageButton btDetalhes = (ImageButton) contentView.findViewById(R.id.item_mais_detalhes);
        btDetalhes.setColorFilter(ContextCompat.getColor(context, R.color.COR_PRETO));
        btDetalhes.setImageResource(R.drawable.ic_action_mais_detalhes);
        btDetalhes.setContentDescription("Ações deste item");

        if (getCount() > 0) {

            Musica item = getItem(position);
            // prev is null for row 0, and also when getItem rejects position - 1.
            Musica prev = position > 0 ? getItem(position - 1) : null;

            if (item != null) {

                // A header shows on row 0 and wherever the album differs from the previous row.
                // Example: albums A, A, B give headers "A" on row 0, none on row 1 and "B" on row
                // 2. A null prev hides the header.
                if (position != 0 && (prev == null || item.getAlbum().equals(prev.getAlbum()))) {
                    headerText.setVisibility(View.GONE);
                } else {
                    headerText.setText(item.getAlbum());
                    headerText.setVisibility(View.VISIBLE);
                }

                contentView.setBackgroundResource(R.color.COR_CLOUDS);
                // Falls back to the "updatedAt" field when getUpdatedAt returns null. That value
                // must be a Date or the cast throws.
                Date dUpdatedAt = item.getUpdatedAt();

                if (dUpdatedAt == null) {
                    dUpdatedAt = (Date) item.get("updatedAt");
                }

                if (Utils.atualizado(dUpdatedAt)) {
                    contentView.setBackgroundResource(R.color.COR_SUN_FLOWER_20);
                }

                tvTitulo.setText(item.getTitulo());
                tvAutor.setText(item.getAutor());
                tvAutor.setTypeface(bariolRegular);

                // The download state string picks icon and subtitle. A value matching no case
                // leaves the reset icon and the author as subtitle.
                String estadoDownload = item.getEstadoDownload(context);

                switch (estadoDownload) {

                    case "AGUARDANDO":
                        ivImagem.setImageResource(R.drawable.ic_musica_downloading);
                        tvAutor.setText("Aguarde...");
                        break;

                    case "BAIXANDO":
                        ivImagem.setImageResource(R.drawable.ic_musica_downloading);
                        tvAutor.setText("Baixando...");
                        break;

                    case "BAIXADO":

                        // The playing row shows play or pause through setPlayPause. Other
                        // downloaded rows show the new-item icon until getVisualizado returns
                        // true.
                        if (item.getObjectId().equals(objectIdDaMusicaTocando)) {
                            setPlayPause(position, contentView);
                        } else {
                            if (!item.getVisualizado(context)) {
                                ivImagem.setImageResource(R.drawable.ic_musica_nova);
                            }
                        }

                        // The favourite stripe is only coloured for downloaded songs. Other states
                        // keep the transparent reset value.
                        if (item.getFavorito(context)) {
                            llFavorito.setBackgroundColor(ContextCompat.getColor(context, R.color.COR_SUN_FLOWER));
                        } else {
                            llFavorito.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTransparent));
                        }
                        break;

                    case "BAIXAR":
                        ivImagem.setImageResource(R.drawable.ic_musica_download);
                        tvAutor.setText("Toque para baixar");
                        break;
                }

                // The cast requires the list's parent to be a SwipeViewGroup. The details button
                // then opens the parent's context menu for the button.
                final SwipeViewGroup parentFinal = (SwipeViewGroup) parent;

                btDetalhes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        parentFinal.showContextMenuForChild(v);
                    }
                });
            }
        }
        // The tag lets code holding a row view recover the filtered position it shows, for example
        // to pass to atualizaProgresso or setPlayPause.
        contentView.setTag(position);
        return contentView;
    }

    /**
     * Updates only the given view, without notifyDataSetChanged. Example: progresso 42 shows
     * "Baixando... 42%", since %% prints a literal percent sign.
     */
    public void atualizaProgresso(int position, View v, int progresso) {
        Musica item = getItem(position);
        if (item != null) {
            ImageView ivImagem = (ImageView) v.findViewById(R.id.item_imagem);
            ivImagem.setImageResource(R.drawable.ic_musica_downloading);
            TextView tvAutor = (TextView) v.findViewById(R.id.item_subtitulo);
            tvAutor.setText(String.format(Locale.getDefault(), "Baixando... %d%%", progresso));
        }
    }

    /**
     * Sets the icon only when position maps to a filtered item, so a stale position leaves the
     * view untouched.
     */
    private void setImagem(int position, View contentView, int id) {
        Musica item = getItem(position);
        if (item != null) {
            ImageView ivImagem = (ImageView) contentView.findViewById(R.id.item_imagem);
            ivImagem.setImageResource(id);
        }
    }

    /**
     * Uses the current tocando value, so callers must call setTocando before this to get the right
     * icon.
     */
    public void setPlayPause(int position, View contentView) {
        if (tocando) {
            setImagem(position, contentView, R.drawable.ic_musica_pause);
        } else {
            setImagem(position, contentView, R.drawable.ic_musica_play);
        }
    }

    /**
     * Replaces any earlier listener. Only one is kept.
     */
    public void setFilterCompletionListener(FilterCompletionListener listener) {
        filterListener = listener;
    }

    @Override
    public Filter getFilter() {
        if (filtro == null) {
            filtro = new Filtro();
        }
        return filtro;
    }

    public interface FilterCompletionListener {
        void onFilterComplete(int count, CharSequence constraint);
    }

    private class Filtro extends Filter {

        /**
         * Runs on the Filter worker thread. It filters a snapshot so changes to musicas during the
         * loop do not affect it. An empty or null constraint returns musicas itself. Otherwise
         * an item matches on title, author or album through Utils.contanisIgnoreAccents.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // We implement here the filter logic
            ArrayList<Musica> values;

            synchronized (mLock) {
                values = new ArrayList<>(musicas);
            }

            // Returning musicas itself means clearing the search makes musicasFiltradas the same
            // object as musicas again. Later changes to musicas then appear without filtering
            // again.
            if (constraint == null || constraint.length() == 0) {
                // No filter implemented we return all the list
                results.values = musicas;
                results.count = values.size();
            } else {
                ArrayList<Musica> newValues = new ArrayList<>();

                // The checks are joined with ||, so an item matching several fields is added only
                // once. Items keep the order they have in musicas.
                for (Musica item : values) {

                    if (Utils.contanisIgnoreAccents(item.getTitulo(), constraint.toString()) ||
                            Utils.contanisIgnoreAccents(item.getAutor(), constraint.toString()) ||
                            Utils.contanisIgnoreAccents(item.getAlbum(), constraint.toString())) {
                        newValues.add(item);
                    }

                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        /**
         * Filter calls this on the UI thread, where the swap and notifyDataSetChanged are allowed.
         * Missing results give an empty list, so getCount returns 0. The listener runs after the
         * notify and receives the new row count with the constraint.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            if (results != null && results.values != null) {
                musicasFiltradas = (ArrayList<Musica>) results.values;
            } else {
                musicasFiltradas = new ArrayList<>();
            }
            notifyDataSetChanged();
            if (filterListener != null) {
                filterListener.onFilterComplete(musicasFiltradas.size(), constraint);
            }
        }

    }


}
