/*
 * Shows a row of tag filter buttons built from a list of Etiqueta, and reports taps through
 * OnItemClickListener with the tag name and position. Selection is held as one index, set by name
 * through setSelecionado, which redraws every item. Each bind then styles the matching item as
 * selected and swaps the favorites label to its selected form, and back again when the item is
 * deselected.
 */
package com.tortenor.pocketterco.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.apiDAO.model.Etiqueta;

import java.util.ArrayList;

public class EtiquetasAdapter extends RecyclerView.Adapter<EtiquetasAdapter.ViewHolder> {
    private ArrayList<Etiqueta> mEtiquetas;
    /**
     * Stays -1 until setSelecionado runs, so no item shows as selected at first.
     */
    private int indiceSelecionado = -1;
    private Context mContext;

    public interface OnItemClickListener {
        void etiquetaSelecionada(String etiqueta, int position);
    }

    private OnItemClickListener mListener;

    public EtiquetasAdapter(Context context, ArrayList<Etiqueta> etiquetas, OnItemClickListener listener) {
        mContext = context;
        mEtiquetas = etiquetas;
        mListener = listener;
    }

    @Override
    public EtiquetasAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_etiqueta, parent, false);
        return new EtiquetasAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EtiquetasAdapter.ViewHolder holder, final int position) {
        holder.bind(position, holder.itemView);
    }

    @Override
    public int getItemCount() {
        return mEtiquetas.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView btnFiltroText;
        private FrameLayout btnFiltroContainer;

        public ViewHolder(View itemView) {
            super(itemView);

            btnFiltroContainer = itemView.findViewById(R.id.btnFiltroContainer);

            btnFiltroText = itemView.findViewById(R.id.btnFiltroText);

            // Runs before any text is set, so here it only resets the selected state, color and
            // font.
            defineSelecionado(false);
        }

        public void bind(final int position, View view) {
            final Etiqueta etiqueta = mEtiquetas.get(position);

            String texto = etiqueta.getNome();
            btnFiltroText.setText(texto);

            btnFiltroContainer.setContentDescription("Filtrar por " + texto);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap only reports the tag; the selection changes when the caller runs
                    // setSelecionado.
                    mListener.etiquetaSelecionada(etiqueta.getNome(), position);
                }
            });

            // Must come after setText, because defineSelecionado compares the current text with
            // the favorites labels to decide whether to swap them.
            defineSelecionado(position == indiceSelecionado);
        }

        private void defineSelecionado(boolean selecionado) {
            btnFiltroContainer.setSelected(selecionado);

            if(selecionado) {
                // The swap happens only when the shown text is exactly the favorites label, so
                // other tags keep their names.
                if(btnFiltroText.getText().equals(Etiqueta.ETIQUETA_FAVORITOS)) {
                    btnFiltroText.setText(Etiqueta.ETIQUETA_FAVORITOS_SELECIONADO);
                }

                btnFiltroText.setTextColor(mContext.getResources().getColor(R.color.COR_BRANCO));

                btnFiltroText.setTypeface(TypefaceHelper.get(mContext, "bariol_bold.ttf"));

            } else {
                if(btnFiltroText.getText().equals(Etiqueta.ETIQUETA_FAVORITOS_SELECIONADO)) {
                    btnFiltroText.setText(Etiqueta.ETIQUETA_FAVORITOS);
                }

                btnFiltroText.setTextColor(mContext.getResources().getColor(R.color.COR_WET_ASPHALT));

                btnFiltroText.setTypeface(TypefaceHelper.get(mContext, "bariol_bold.ttf"));
            }
        }
    }

    public int setSelecionado(String etiqueta) {
        // Falls back to index 0 when no name matches. For names A, B, C, selecting B returns 1 and
        // selecting D returns 0.
        indiceSelecionado = 0;

        for (int i = 0; i < mEtiquetas.size(); i++) {
            if(mEtiquetas.get(i).getNome().equals(etiqueta)) {
                indiceSelecionado = i;

                break;
            }
        }

        notifyDataSetChanged();

        return indiceSelecionado;
    }
}
