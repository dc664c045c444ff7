/*
 * Shows a list of Terco items as rows and narrows them with a text search. getView fills each row
 * from the currently filtered list: it adds a category header, highlights by update date, marks
 * favorites and unseen items, flags today's item and a resumable position, and picks an action
 * button in configuraAudioTerco. The button listeners read the Terco from the button's tag and
 * pass it to the fragment, which opens it, asks for login or shows products. The nested Filtro
 * copies the full list under a lock, matches by name and subtitle, then swaps tercosFiltrados,
 * refreshes the list and tells an optional listener.
 */
package com.tortenor.pocketterco.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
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

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.fragment.TercosFragment;
import com.tortenor.pocketterco.model.Produto;
import com.tortenor.pocketterco.model.Terco;
import com.tortenor.pocketterco.util.Utils;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;

public class TercosAdapter extends ArrayAdapter<Terco> implements Filterable {

    /**
     * Used for inflating rows and resolving colors, and passed to the per-item lookups such as
     * getFavorito, getVisualizado and getIndiceParou.
     */
    private Context context;
    /**
     * Full, unfiltered list, the same instance handed to the superclass; Filtro copies it under
     * mLock before searching.
     */
    private ArrayList<Terco> tercos;
    /**
     * The list getItem and getCount read, so row positions always refer to the current search
     * result rather than to tercos.
     */
    private ArrayList<Terco> tercosFiltrados;
    /**
     * Set to true in the constructor; while true, a purchasable item whose product is not bought
     * gets the demo button instead of the login or buy button.
     */
    private boolean demonstracao;
    /**
     * Receives every button action: opening an item, asking for login and showing products.
     */
    private TercosFragment tercosFragment;

    // Fontes
    private Typeface bariolBold;
    private Typeface bariolRegular;

    /**
     * Layout resource 0 is passed to the superclass because getView inflates its own layout;
     * getFilter is called here so the Filtro exists before any search.
     */
    public TercosAdapter(Context context, ArrayList<Terco> objects, TercosFragment fragment) {
        super(context, 0, objects);
        this.context = context;
        tercos = objects;
        // Both fields point at the same list except while a search term is published; an empty
        // term points them at the same list again, so the fragment's in-place changes show.
        tercosFiltrados = objects;
        tercosFragment = fragment;
        demonstracao = true;
        // Carrega as fontes Bariol
        bariolBold = TypefaceHelper.get(context, "bariol_bold.ttf");
        bariolRegular = TypefaceHelper.get(context, "bariol_regular.ttf");

        // Prepara o filtro
        getFilter();
    }

    @Override
    public Terco getItem(int position) {
        // Reads the filtered list, not the superclass's list, so index 0 is the first search hit.
        return tercosFiltrados.get(position);
    }

    @Override
    public int getCount() {
        // Ira retornar qualquer coisa apenas quando estiver carregado
        return (tercosFiltrados != null) ? tercosFiltrados.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row still carries the previous item's text, colors and button, which is why
        // every child below is reset before the item is applied.
        if(convertView == null) {
            // Prepara o layout do elemento de acordo com o layout personalizado
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_cell_action, parent, false);
        }

        // Header
        TextView txtCabecalho = convertView.findViewById(R.id.item_header);
        txtCabecalho.setTypeface(bariolRegular);
        txtCabecalho.setText("");
        txtCabecalho.setVisibility(View.GONE);

        // Titulo
        TextView txtTitulo = convertView.findViewById(R.id.item_titulo);
        txtTitulo.setTypeface(bariolBold);
        txtTitulo.setText("");
        txtTitulo.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        // Subtitulo
        TextView txtSubtitulo = convertView.findViewById(R.id.item_subtitulo);
        txtSubtitulo.setTypeface(bariolRegular);
        txtSubtitulo.setText("");

        // Favorito
        LinearLayout containerFavorito = convertView.findViewById(R.id.item_favorito);
        containerFavorito.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTransparent));

        // Botao de acordo com o tipo de terco
        ImageButton btnImagem = convertView.findViewById(R.id.item_mais_detalhes);
        btnImagem.setImageResource(R.drawable.ic_terco_comprar);
        btnImagem.setVisibility(View.GONE);
        btnImagem.setContentDescription("Conteúdo em áudio");

        // Imagem
        ImageView imgItem = convertView.findViewById(R.id.item_imagem);
        imgItem.setImageResource(R.drawable.ic_terco);
        imgItem.setColorFilter(ContextCompat.getColor(context, R.color.COR_AZUL_CLARO));

        // Busca o terco
        if(getCount() > 0) {
            Terco terco = getItem(position);
            Terco tercoAnterior = (position > 0) ? getItem(position-1) : null;

            if (terco != null) {

                // Mostra o cabecalho quando a categoria muda
                if (position == 0 || (tercoAnterior != null && !terco.getCategoria().equals(tercoAnterior.getCategoria()))) {
                    txtCabecalho.setText(terco.getCategoria());
                    txtCabecalho.setVisibility(View.VISIBLE);
                } else {
                    txtCabecalho.setVisibility(View.GONE);
                }

                // Estilo de atualizado
                convertView.setBackgroundResource(R.color.COR_CLOUDS);
                if (Utils.atualizado(terco.getUpdatedAt())) {
                    convertView.setBackgroundResource(R.color.COR_SUN_FLOWER_20);
                }

                // Marca no título o terco do dia da semana
                String tituloTerco = terco.getNome();
                String subtituloTerco = terco.getSubTitulo();
                if(subtituloTerco != null &&  subtituloTerco.length() > 0) {

                    // Both sides are lowercased and compared as a substring, so a subtitle naming
                    // several days matches on any of them.
                    if(subtituloTerco.toLowerCase().contains(Utils.diaDaSemana(new Date()).toLowerCase())) {
                        tituloTerco += " (Hoje)";
                    }

                }
                txtTitulo.setText(tituloTerco);

                // Configuração aos favoritos
                if(terco.getFavorito(context)) {
                    containerFavorito.setBackgroundColor(ContextCompat.getColor(context, R.color.COR_SUN_FLOWER));
                }
                else {
                    containerFavorito.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTransparent));
                }

                // Caso o terco ainda nao tenha sido visualizado, usa a imagem de novo
                if(!terco.getVisualizado(context)) {
                    // Imagem de novo
                    imgItem.setImageResource(R.drawable.ic_terco_novo);
                    imgItem.setColorFilter(ContextCompat.getColor(context, R.color.COR_SUN_FLOWER));
                }

                // Indica no subtitulo que o terco pode ser continuado
                if(terco.getIndiceParou(context) > 0) {
                    subtituloTerco = (subtituloTerco != null && subtituloTerco.length() > 0) ? subtituloTerco + " (" + getContext().getString(R.string.msg_terco_continuar) + ")" : "(" + getContext().getString(R.string.msg_terco_continuar) + ")";
                }

                // Trata o subtitulo
                if(subtituloTerco != null && subtituloTerco.length() > 0) {
                    // Muda a gravidade do título
                    txtTitulo.setGravity(Gravity.TOP);
                    txtSubtitulo.setGravity(Gravity.BOTTOM);
                    txtSubtitulo.setVisibility(View.VISIBLE);
                    txtSubtitulo.setText(subtituloTerco);
                }
                else {
                    // Gravidade central
                    txtTitulo.setGravity(Gravity.CENTER_VERTICAL);
                    txtSubtitulo.setVisibility(View.GONE);
                }

                // Player / Compra
                configuraAudioTerco(terco, btnImagem);
            }
        }

        return convertView;
    }

    /**
     * Optional; called at the end of each publishResults with the result size and the query.
     */
    private FilterCompletionListener filterListener;

    public void setFilterCompletionListener(FilterCompletionListener listener) {
        this.filterListener = listener;
    }

    public interface FilterCompletionListener {
        void onFilterComplete(int quantidadeItensFiltrados, CharSequence chaveBuscada);
    }

    /**
     * A corId of 0 or less falls back to black. The Terco goes into the tag so the shared click
     * listeners find the clicked row's item even after the view is recycled.
     */
    private void configuraBotao(ImageButton btnAudioTerco, @DrawableRes int resId, @Nullable View.OnClickListener listener, @ColorRes int corId, Terco terco) {
        btnAudioTerco.setImageResource(resId);
        btnAudioTerco.setOnClickListener(listener);
        btnAudioTerco.clearColorFilter();
        if(corId > 0) btnAudioTerco.setColorFilter(ContextCompat.getColor(context, corId));
        else btnAudioTerco.setColorFilter(ContextCompat.getColor(context, R.color.COR_PRETO));
        btnAudioTerco.setVisibility(View.VISIBLE);
        btnAudioTerco.setTag(terco);
    }

    /**
     * Choice by getAudioTerco: FREE plays or downloads; DEMO shows the demo dialog; USER plays
     * when logged in and otherwise asks for login; any other non-empty value is handled through
     * the product; null or empty leaves the button hidden.
     */
    private void configuraAudioTerco(final Terco terco, final ImageButton btnAudioTerco) {

        // Recursos de imagen, dependendo do estilo
        @DrawableRes int resIdDownload = R.drawable.ic_terco_download;
        @DrawableRes int resIdPlay = R.drawable.ic_terco_play;
        @DrawableRes int resIdDemo = R.drawable.ic_terco_demo;
        @DrawableRes int resIdFazerLogin = R.drawable.ic_msg_intencao;
        @DrawableRes int resIdComprar = R.drawable.ic_terco_comprar;

        // Listener do botao para abrir terco
        View.OnClickListener listenerAbrirTerco = view -> {
            Terco tercoSelecionado = (Terco) view.getTag();
            if(tercoSelecionado != null) {
                tercosFragment.confirmaSeDesejaContinuar(tercoSelecionado, true);
            }
        };

        // Listener do botao de demonstracao
        View.OnClickListener listenerAbrirTercoContinuar = view -> new MaterialDialog.Builder(getContext())
                .title(context.getString(R.string.titulo_demonstracao))
                .content(context.getString(R.string.msg_terco_demonstracao))
                .positiveText(context.getString(R.string.rezar_gratis))
                .tag(view.getTag())
                .onPositive((dialog, which) -> {
                    Terco tercoSelecionado = (Terco) dialog.getTag();
                    if(tercoSelecionado != null) {
                        tercosFragment.confirmaSeDesejaContinuar(tercoSelecionado, true);
                    }
                    dialog.dismiss();
                })
                .negativeText(R.string.action_ver_pacotes)
                .negativeColorRes(R.color.COR_WET_ASPHALT)
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                    tercosFragment.abreProdutos(null);
                })
                .neutralText(R.string.action_fechar)
                .neutralColorRes(R.color.COR_PRETO)
                .onNeutral((dialog, which) -> dialog.dismiss())
                .show();

        // Listener do botao para fazer login
        View.OnClickListener listenerFazerLogin = view -> {
            Terco tercoSelecionado = (Terco) view.getTag();
            tercosFragment.abreTercoComLogin(tercoSelecionado);
        };

        // Listener do botao comprar produto
        View.OnClickListener listenerComprar = view -> {
            Terco tercoSelecionado = (Terco) view.getTag();
            String productIdentifier = (tercoSelecionado != null) ? tercoSelecionado.getProdutoAudioTerco().getProductIdentifier() : null;
            tercosFragment.abreProdutos(productIdentifier);
        };

        // Hidden by default so cases that configure nothing, such as a missing or deleted product,
        // keep the button out of view.
        btnAudioTerco.setVisibility(View.GONE);
        btnAudioTerco.clearColorFilter();
        if(terco.getAudioTerco() != null && terco.getAudioTerco().length() > 0) {

            if(terco.getAudioTerco().equals("FREE")) {
                configuraBotao(btnAudioTerco, terco.precisaBaixarAudio() ? resIdDownload : resIdPlay, listenerAbrirTerco, R.color.COR_PRETO, terco);
            }
            else if(terco.getAudioTerco().equals("DEMO")) {
                configuraBotao(btnAudioTerco, resIdDemo, listenerAbrirTercoContinuar, R.color.COR_NEPHRITIS, terco);
            }
            else if(terco.getAudioTerco().equals("USER")) {

                if(ParseUser.getCurrentUser() != null) {
                    configuraBotao(btnAudioTerco, terco.precisaBaixarAudio() ? resIdDownload : resIdPlay, listenerAbrirTerco, R.color.COR_PRETO, terco);
                }
                else {
                    configuraBotao(btnAudioTerco, resIdFazerLogin, listenerFazerLogin, R.color.COR_POMEGRANATE, terco);
                }
            }
            else {
                // Terco com produto para compra
                Produto produtoAudio = terco.getProdutoAudioTerco();
                // A missing or deleted product leaves the button hidden.
                if(produtoAudio != null && !produtoAudio.isExcluido()) {
                    if(produtoAudio.getComprado(context)) {
                        configuraBotao(btnAudioTerco, terco.precisaBaixarAudio() ? resIdDownload : resIdPlay, listenerAbrirTerco, R.color.COR_PRETO, terco);
                    }
                    else if(demonstracao) {
                        configuraBotao(btnAudioTerco, resIdDemo, listenerAbrirTercoContinuar, R.color.COR_NEPHRITIS, terco);
                    }
                    else {
                        // Terco com botao para pacote de oracao pessoal
                        if(produtoAudio.getTitulo().contains("❤️")) {

                            if(ParseUser.getCurrentUser() != null) {
                                configuraBotao(btnAudioTerco, terco.precisaBaixarAudio() ? resIdDownload : resIdPlay, listenerAbrirTerco, R.color.COR_PRETO, terco);
                            }
                            else {
                                configuraBotao(btnAudioTerco, resIdFazerLogin, listenerFazerLogin, R.color.COR_POMEGRANATE, terco);
                            }
                        }
                        else {
                            // Color 0 makes configuraBotao tint this button black.
                            configuraBotao(btnAudioTerco, resIdComprar, listenerComprar, 0, terco);
                        }
                    }
                }
            }
        }
    }

    // Filtro
    private Filtro filtro;
    /**
     * Guards the copy of tercos taken on the filtering thread.
     */
    private final Object mLock = new Object();

    /**
     * Lazily builds one Filtro and returns that same instance on later calls.
     */
    @Override
    public Filter getFilter() {

        if(filtro == null) {
            filtro = new Filtro();
        }

        return filtro;
    }

    private class Filtro extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Cria um novo filtro
            FilterResults resultados = new FilterResults();

            // Copia da lista original de tercos
            ArrayList<Terco> listaSincronizada;

            synchronized (mLock) {
                listaSincronizada = new ArrayList<>(tercos);
            }

            // Verifica se a busca existe
            if(constraint != null && constraint.length() > 0) {
                ArrayList<Terco> listaPesquisada = new ArrayList<>();

                for (Terco item : listaSincronizada) {

                    String subTituloTerco = item.getSubTitulo();
                    // A null subtitle is searched as an empty string so only the name can match.
                    if(subTituloTerco == null) subTituloTerco = "";

                    // Pesquisa nos campos
                    if(Utils.contanisIgnoreAccents(item.getNome(), constraint.toString()) || Utils.contanisIgnoreAccents(subTituloTerco, constraint.toString())) {
                        listaPesquisada.add(item);
                    }
                }

                // Prepara a lista
                resultados.count = listaPesquisada.size();
                resultados.values = listaPesquisada;
            }
            else {
                // A null or empty query returns tercos itself.
                resultados.count = listaSincronizada.size();
                // The count is taken from the copy while values holds the live list, so later
                // in-place changes to tercos show without a new search.
                resultados.values = tercos;
            }

            return resultados;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {

            // Lista atual
            if(filterResults != null && filterResults.values != null) {
                tercosFiltrados = (ArrayList<Terco>) filterResults.values;
            } else {
                tercosFiltrados = new ArrayList<Terco>();
            }

            // Notifica as alterações
            notifyDataSetChanged();

            if(filterListener != null) {
                filterListener.onFilterComplete(tercosFiltrados.size(), constraint);
            }
        }

    }

}
