/*
 * A dialog that lists the contas of the terço given by objectIdDoTerco, highlights contaAtual, and
 * reports the tapped position to a Listener before closing. create stores both values as
 * arguments, and onCreate reads them back. onCreateView builds the list on the shared contas list
 * and starts the asynchronous fetch from TercoFactory, and onStart sizes the window. setListener
 * must be called before a tap, because a tap with no listener neither reports nor closes.
 */
package com.tortenor.pocketterco.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.adapter.ContasAdapter;
import com.tortenor.pocketterco.model.TercoFactory;
import com.parse.ParseObject;

import java.util.ArrayList;

public class ListaContasFragment extends DialogFragment {

    private ListView listViewContas;
    private ArrayList<ParseObject> contas;
    private ArrayAdapter<ParseObject> contasAdapter;
    private Listener mListener;
    private String objectIdDoTerco;
    private int contaAtual;

    /**
     * Cria uma nova instância inicializada com os argumentos informados.
     */
    public static ListaContasFragment create(String objectIdDoTerco, int contaAtual) {
        ListaContasFragment f = new ListaContasFragment();
        Bundle args = new Bundle();
        args.putString("objectIdDoTerco", objectIdDoTerco);
        args.putInt("contaAtual", contaAtual);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the fragment is built through create. A missing "contaAtual"
        // reads as 0.
        objectIdDoTerco = getArguments().getString("objectIdDoTerco");
        contaAtual = getArguments().getInt("contaAtual");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_lista_contas, container, false);
        
        // Definir o fundo arredondado no diálogo
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
            // The window feature is requested here, while onCreateView runs and before the
            // dialog's content is set.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        // Clips the content to the view's outline so it follows the rounded background.
        view.setClipToOutline(true);
        
        contas = new ArrayList<ParseObject>();

        listViewContas = view.findViewById(R.id.contas_list_view);
        // The adapter gets the contas list, filled in place later, and contaAtual, the position it
        // is given to highlight.
        contasAdapter = new ContasAdapter(getActivity(), contas, contaAtual);
        listViewContas.setAdapter(contasAdapter);

        listViewContas.setOnItemClickListener((parent, view1, position, id) -> {
            if (mListener != null) {
                // The zero-based row position is returned as the chosen conta, and the dialog
                // closes only when a listener is set.
                mListener.returnData(position);
                fechar();
            }
        });

        TextView titulo = view.findViewById(R.id.titulo_listaContas);
        Typeface tf = TypefaceHelper.get(getContext(), "bariol_regular.ttf");
        titulo.setTypeface(tf);
        titulo.setText(getString(R.string.msg_selecione_conta));

        ImageButton fecharBtn = view.findViewById(R.id.fechar_listaContas_btn);
        fecharBtn.setOnClickListener(v -> fechar());

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        obtemDadosParaContaDoTerco(objectIdDoTerco);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Definir o tamanho do diálogo após a criação
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            
            // Definir o tamanho do diálogo como 90% da largura e 85% da altura da tela
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Example: on a 1080 x 2400 px display the window becomes 972 x 2040 px, centred.
            int width = (int) (metrics.widthPixels * 0.9);
            int height = (int) (metrics.heightPixels * 0.85);
            
            window.setLayout(width, height);
            window.setGravity(Gravity.CENTER);
        }
    }

    private void obtemDadosParaContaDoTerco(String objectId) {
        // Three outcomes. Rows present: the list is replaced and scrolled to contaAtual. A message
        // present: an error dialog opens whose OK closes this dialog. Neither: nothing happens and
        // the list stays empty.
        TercoFactory.contasDoTerco(objectId, getContext(), (objetos, mensagem, context) -> {
            if (objetos != null && objetos.size() > 0) {
                contas.clear();

                for (ParseObject obj : objetos) {
                    contas.add(obj);
                }

                Log.i("PocketTerco", "ContasDoTerco: " + contas.size());
                contasAdapter.notifyDataSetChanged();

                // Delayed 500 ms so the scroll runs after the new rows have been laid out.
                listViewContas.postDelayed(() -> listViewContas.smoothScrollToPosition(contaAtual),500);


            } else if (mensagem != null && mensagem.length() > 0) {
                if (getActivity() != null) {
                    listViewContas.postDelayed(() -> {
                        // getActivity is checked again because the fragment may have been detached
                        // during the 500 ms delay.
                        if (getActivity() != null) new MaterialDialog.Builder(getActivity())
                            .title("Oops...")
                            .content(mensagem)
                            .positiveText("OK")
                            .onPositive((dialog, which) -> fechar())
                            .show();
                    }, 500);
                }
            }
        });
    }

    /**
     * @noinspection DataFlowIssue
     */
    private void fechar() {
        // Closes the dialog; used after a selection, by the close button and by the error dialog's
        // OK.
        dismiss();
    }

    public interface Listener {
        /**
         * Receives the zero-based position of the tapped conta.
         */
        void returnData(int conta);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }
}
