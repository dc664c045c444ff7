/*
 * Builds the rows of a list of ContaDoTerco items for audio playback, each with a title, an
 * optional mystery subtitle and a status icon. The calling code keeps the playback state current
 * through setPosicaoAtual, setObjectIdDaMusicaTocando, setTocando and setPausado, then asks the
 * list to redraw. On every bind, getView reads that state to pick each row's icon and
 * accessibility text. The list given to the constructor is kept in a field and also handed to
 * ArrayAdapter, so both read the same items.
 */
package com.tortenor.pocketterco.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.model.ContaDoTerco;

import java.util.ArrayList;

/**
 * Rows for the audio playback of a terço. Each row's icon comes from comparing posicaoAtual,
 * tocando and pausado with the row's index in contasDoTerco, the same index the activity plays.
 */
public class AudioTercoAdapter extends ArrayAdapter<ContaDoTerco> {
    /**
     * Same list reference passed to the superclass; getItem, getPosition and getView all read from
     * it.
     */
    private ArrayList<ContaDoTerco> contasDoTerco;
    /**
     * Row index of the current audio; rows with a lower index are shown as already played.
     */
    private int posicaoAtual;
    /**
     * Playback flags set from outside. The play icon needs tocando and the paused label needs
     * pausado, and each applies only to the row at posicaoAtual.
     */
    private boolean tocando = false;
    private boolean pausado = false;
    private String objectIdDaMusicaTocando;
    private Context context;

    /**
     * posicao is matched against the row's index in contas, the numbering of the tapped row's
     * position.
     */
    public AudioTercoAdapter(@NonNull Context context, ArrayList<ContaDoTerco> contas, int posicao) {
        super(context, 0, contas);

        this.context = context;
        this.contasDoTerco = contas;
        this.posicaoAtual = posicao;
    }

    /**
     * Returns -1 when the item is absent, since ArrayList.indexOf compares items with equals.
     */
    @Override
    public int getPosition(ContaDoTerco item) {
        return this.contasDoTerco.indexOf(item);
    }

    @Override
    public ContaDoTerco getItem(int position) {
        // An index outside the list throws IndexOutOfBoundsException from ArrayList.get.
        return this.contasDoTerco.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View listItemView = convertView;

        // Only a newly inflated row gets the background color; a recycled row keeps the one it
        // already has.
        if(listItemView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            listItemView = inflater.inflate(R.layout.item_cell, parent, false);

            listItemView.setBackgroundColor(ContextCompat.getColor(context, R.color.DEFAULT_BACKGROUNDCOLOR_AUDIO_TERCO));
        }

        // Every view is reset below because a recycled row still carries the text, font, gravity
        // and icon of the row it showed before.
        LinearLayout layoutHeader = listItemView.findViewById(R.id.layout_header);
        layoutHeader.setVisibility(View.GONE);

        TextView itemHeader = listItemView.findViewById(R.id.item_header);
        itemHeader.setTypeface(TypefaceHelper.get(context, "bariol_regular.ttf"));
        itemHeader.setText("");
        itemHeader.setVisibility(View.GONE);

        TextView itemTitulo = listItemView.findViewById(R.id.item_titulo);
        itemTitulo.setTypeface(TypefaceHelper.get(context, "bariol_bold.ttf"));
        itemTitulo.setTextColor(ContextCompat.getColor(context, R.color.DEFAULT_TEXTCOLOR_AUDIO_TERCO));
        itemTitulo.setText("");
        itemTitulo.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        itemTitulo.setMaxLines(1);
        itemTitulo.setEllipsize(TextUtils.TruncateAt.MIDDLE);

        TextView itemSubtitulo = listItemView.findViewById(R.id.item_subtitulo);
        itemSubtitulo.setTypeface(TypefaceHelper.get(context, "bariol_light.ttf"));
        itemSubtitulo.setTextColor(ContextCompat.getColor(context, R.color.DEFAULT_TEXTCOLOR_AUDIO_TERCO));
        itemSubtitulo.setText("");

        ImageView itemImagem = listItemView.findViewById(R.id.item_imagem);
        itemImagem.setImageResource(R.drawable.ic_terco_audio_inativo);

        // With an empty list the row stays in its reset state: blank text and the inactive icon.
        if(!contasDoTerco.isEmpty()) {
            ContaDoTerco conta = contasDoTerco.get(position);

            // A conta with total 0 or 1 gets the bold title and a higher total gets the regular
            // font, so total 10 shows regular.
            itemTitulo.setTypeface(TypefaceHelper.get(context, conta.getTotal() <= 1 ? "bariol_bold.ttf" : "bariol_regular.ttf"));
            itemTitulo.setText(conta.getTituloFormatadoParaIndice());

            // A mystery number above zero gives a two-line row with the title at the top and the
            // subtitle at the bottom; otherwise the title is centered alone.
            if(conta.getMisterio() > 0) {
                itemSubtitulo.setText(conta.getMisterioFormatado());

                itemTitulo.setGravity(Gravity.TOP);
                itemSubtitulo.setGravity(Gravity.BOTTOM);

                itemSubtitulo.setVisibility(View.VISIBLE);
            } else {
                itemTitulo.setGravity(Gravity.CENTER_VERTICAL);

                itemSubtitulo.setVisibility(View.GONE);
            }

            // Removes the tint the missing-audio branch may have left on a recycled image.
            itemImagem.clearColorFilter();

            // These defaults stay for rows after posicaoAtual, and for the current row when it is
            // neither playing nor paused.
            int draweable = R.drawable.ic_terco_audio_inativo;
            String accessibilityText = context.getString(R.string.audio_pronto);
            // Branch order matters. A missing audio file wins over every playback state. With
            // posicaoAtual 3 and tocando true, row 3 shows play, row 1 shows already played
            // and row 5 stays inactive.
            if(!conta.existeArquivoDeAudio(context)) {
                draweable = R.drawable.ic_musica_download;
                accessibilityText = context.getString(R.string.audio_nao_baixado);

                itemImagem.setColorFilter(ContextCompat.getColor(context, R.color.DEFAULT_LIGHTTEXTCOLOR));
            } else if(this.tocando && this.posicaoAtual == position) {
                draweable = R.drawable.ic_terco_audio_play;
                accessibilityText = context.getString(R.string.audio_tocando);
            } else if(this.posicaoAtual > position) {
                draweable = R.drawable.ic_terco_audio_ativo;
                accessibilityText = context.getString(R.string.audio_ja_reproduzido);
            } else if(this.pausado && this.posicaoAtual == position) {
                draweable = R.drawable.ic_terco_audio_ativo;
                accessibilityText = context.getString(R.string.audio_pausado);
            }

            itemImagem.setImageResource(draweable);
            itemImagem.setContentDescription(accessibilityText);
        }

        return listItemView;
    }

    /**
     * Moves posicaoAtual to the index of the first conta with this objectId. If none matches,
     * posicaoAtual is unchanged. Nothing is redrawn here, so the caller must notify the list.
     */
    public void setObjectIdDaMusicaTocando(String objectId) {
        this.objectIdDaMusicaTocando = objectId;

        for (int i = 0; i < contasDoTerco.size(); i++) {
            if (contasDoTerco.get(i).getObjectId().equals(objectId)) {
                this.posicaoAtual = i;
                break;
            }
        }
    }

    /**
     * None of these setters redraws the list; call notifyDataSetChanged afterwards so getView runs
     * again with the new state.
     */
    public void setPosicaoAtual(int posicao) { this.posicaoAtual = posicao; }

    public int getPosicaoAtual() { return this.posicaoAtual; }

    public void setTocando(boolean tocando) { this.tocando = tocando; }

    public void setPausado(boolean pausado) { this.pausado = pausado; }
}
