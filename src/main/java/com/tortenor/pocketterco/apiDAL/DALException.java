/*
 * Checked exception for the data-access layer that carries an integer error code next to the usual
 * message and cause. The public constants are the codes callers pass in. Factory.getErrorMessage
 * turns getCode() into the text shown to the user.
 */
package com.tortenor.pocketterco.apiDAL;

public class DALException extends Exception {

    /**
     * Codes are plain ints, so any value is accepted. Factory.getErrorMessage maps known ones, for
     * example FALHA_CONEXAO 100 to "A conexão com os servidores do Pocket Terço falhou.", and
     * anything unmapped to "Código de erro desconhecido."
     */
    public static final int OBJETO_NAO_ENCONTRADO = 101;
    public static final int NOME_CANAL_INVALIDO = 112;
    public static final int ID_OBJETO_AUSENTE = 104;
    public static final int CONSULTA_INVALIDA = 102;
    public static final int SESSAO_AUSENTE = 206;
    public static final int TOKEN_SESSAO_INVALIDO = 209;
    public static final int OPERACAO_PROIBIDA = 119;
    public static final int NOME_CLASSE_INVALIDO = 103;
    public static final int ERRO_VALIDACAO = 142;
    public static final int COTA_EXCEDIDA = 140;
    public static final int ERRO_EXCLUSAO_ARQUIVO = 153;
    public static final int ERRO_SCRIPT = 141;
    private static final long serialVersionUID = 1L;
    public static final int LIMITE_DE_SOLICITACOES_EXCEDIDO = 155;
    public static final int FALHA_CONEXAO = 100;
    public static final int JSON_INVALIDO = 107;
    public static final int NOME_USUARIO_AUSENTE = 200;
    public static final int SENHA_AUSENTE = 201;
    /**
     * Set once by the constructor and never changed, so an exception keeps the code it was created
     * with.
     */
    private final int codigo;
    public static final int ENDERECO_EMAIL_INVALIDO = 125;
    public static final int EMAIL_JA_UTILIZADO = 203;
    public static final int NOME_EVENTO_INVALIDO = 160;
    public static final int ACL_INVALIDO = 123;
    public static final int PONTEIRO_INVALIDO = 106;
    public static final int NAO_INICIALIZADO = 109;
    public static final int ID_VINCULADO_AUSENTE = 250;
    public static final int SESSAO_VINCULADA_INVALIDA = 251;
    public static final int TIPO_INCORRETO = 111;
    /**
     * The only negative code; getErrorMessage has a case for -1 that returns an unknown-error
     * text.
     */
    public static final int OUTRA_CAUSA = -1;
    public static final int OBJETO_MUITO_GRANDE = 116;
    public static final int PUSH_CONFIGURADO_INCORRETAMENTE = 115;
    public static final int CAMPO_OBRIGATORIO_AUSENTE = 135;
    public static final int NOME_PAPEL_INVALIDO = 139;
    public static final int TIMEOUT = 124;
    public static final int CACHE_NAO_ENCONTRADO = 120;
    public static final int DEVE_CRIAR_USUARIO_POR_CADASTRO = 207;
    public static final int EMAIL_AUSENTE = 204;
    public static final int CHAVE_ANINHADA_INVALIDA = 121;
    public static final int VALOR_DUPLICADO = 137;
    public static final int COMANDO_NAO_DISPONIVEL = 108;
    public static final int NOME_USUARIO_JA_UTILIZADO = 202;
    public static final int EMAIL_NAO_ENCONTRADO = 205;
    public static final int SERVICO_NAO_SUPORTADO = 252;
    public static final int CONTA_JA_VINCULADA = 208;
    public static final int NOME_ARQUIVO_INVALIDO = 122;
    public static final int NOME_CHAVE_INVALIDO = 105;

    /**
     * @param codigoErro
     *            Erro code.
     * @param mensagem
     *            Message or the toString() of the cause Throwable.
     * @param cause
     *            Throwable that caused this exception to be thrown.
     *
     */
    public DALException(final int codigoErro, final String mensagem, final Throwable cause) {
        // Message and cause go to Exception so getMessage and getCause return them; the code is
        // stored separately because Exception has no place for it.
        super(mensagem, cause);
        codigo = codigoErro;
    }

    public int getCode() {
        return this.codigo;
    }
}
