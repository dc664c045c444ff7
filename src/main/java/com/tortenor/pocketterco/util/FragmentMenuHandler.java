package com.tortenor.pocketterco.util;

/**
 * Interface para um fragmento gerenciar a personalização do menu de sua Activity.
 */
public interface FragmentMenuHandler {
    /**
     * Chamado quando o fragmento se torna visível ou selecionado.
     * O fragmento deve usar este método para adicionar/remover/desabilitar itens do menu.
     */
    void onFragmentSelected();

    /**
     * Chamado quando o fragmento não está mais visível ou selecionado.
     * O fragmento pode limpar quaisquer customizações aqui, se necessário.
     */
    void onFragmentUnselected();
}
