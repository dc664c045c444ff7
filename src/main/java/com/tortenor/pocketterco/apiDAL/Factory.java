/*
 * Turns the outcome of a data load into one call of ObjetosRetornados.completion(list, message,
 * context): a list with a null message on success, or a null list with a user-facing text on
 * failure. trataRetornoLocalDatastore handles cache reads. trataRetornoConectado handles rows read
 * back after a server refresh and also stamps the refresh date in Preferencias. Both turn a
 * DALException code into text through getErrorMessage and read connectivity from
 * PocketTercoApplication at call time to choose what an empty result means.
 */
package com.tortenor.pocketterco.apiDAL;

import android.content.Context;

import com.tortenor.pocketterco.PocketTercoApplication;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.apiDAO.model.EntityObject;
import com.tortenor.pocketterco.util.Preferencias;

import java.util.Date;
import java.util.List;

public class Factory {
    /**
     * Four outcomes: an error gives getErrorMessage of its code; a non-empty list is passed on; an
     * empty list while offline gives msg_nao_ha_dados; an empty list while online reports nothing.
     * With e null the list must be non-null, since isEmpty is called on it. A null
     * objetosRetornados makes every branch a no-op.
     */
    public static void trataRetornoLocalDatastore(List<? extends EntityObject> arrayObject, DALException e, Context context, ObjetosRetornados objetosRetornados) {
        // An error takes precedence: when e is set the list is ignored, even if it holds rows.
        if (e == null) {
            if (!arrayObject.isEmpty()) {
                if (objetosRetornados != null) {
                    objetosRetornados.completion(arrayObject, null, context);
                }
            } else {
                // Staying silent while online leaves the answer to the server path;
                // EtiquetaFactory follows this call with updatePelaInternet and a count of 0,
                // which requests the server whenever connected.
                if (!Boolean.TRUE.equals(PocketTercoApplication.getConnectivityObserver().isConnected().getValue())) {
                    if (objetosRetornados != null) {
                        // context is dereferenced for the string resource, so it must be non-null
                        // on this path.
                        objetosRetornados.completion(null, context.getString(R.string.msg_nao_ha_dados), context);
                    }
                }
            }
        } else if (e != null) {
            if (objetosRetornados != null) {
                //mensagem de erro aqui
                objetosRetornados.completion(null, getErrorMessage(e.getCode()), context);
            }
        }
    }

    /**
     * Same contract as trataRetornoLocalDatastore, except that an empty list while online is
     * passed on. In addition, chaveArmazenada receives the current date, but only on a non-empty
     * success.
     */
    public static void trataRetornoConectado(List<? extends EntityObject> arrayObject, String chaveArmazenada, DALException e, Context context, ObjetosRetornados objetosRetornados) {
        // As in the local variant, a non-null e wins over any list.
        if (e == null) {
            // A null list with a null e would throw here; EtiquetaFactory passes a null list only
            // together with a DALException.
            if (!arrayObject.isEmpty()) {
                // The date is written before the callback and even when objetosRetornados is null;
                // empty and failed results leave the previous date in place.
                Preferencias.sharedInstance(context).setUltimaDataDaAtualizacao(chaveArmazenada, new Date());
                if (objetosRetornados != null) {
                    objetosRetornados.completion(arrayObject, null, context);
                }
            } else {
                // An empty result while online reaches the caller as an empty list. While offline
                // the caller gets msg_sem_conexao.
                if (!Boolean.TRUE.equals(PocketTercoApplication.getConnectivityObserver().isConnected().getValue())) {
                    if (objetosRetornados != null) {
                        objetosRetornados.completion(null, context.getString(R.string.msg_sem_conexao), context);
                    }
                } else if (objetosRetornados != null) {
                    // The empty list object itself is passed, not null, so the caller can tell "no
                    // rows" from a failure by the list.
                    objetosRetornados.completion(arrayObject, null, context);
                }
            }
        } else if (e != null) {
            if (objetosRetornados != null) {
                //mensagem de erro aqui
                objetosRetornados.completion(null, getErrorMessage(e.getCode()), context);
            }
        }
    }

    /**
     * Maps a code to a fixed Portuguese message with a switch; codes without a case, such as 110,
     * 131 or 254, fall through to the default. Only the number matters, and a code with a case
     * here need not have a DALException constant, for example 113.
     */
    public static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            /* ERROR CODES */
            case -1:
                return "Um erro desconhecido ou um erro não relacionado ao Parse ocorreu.";
            case 1:
                return "Erro interno do servidor. Nenhuma informação disponível.";
            case 2:
                return "O serviço está indisponível no momento.";
            case 4:
                return "Falha na conexão.";
            // Codes 100 to 161 describe request, data, file and push problems. FALHA_CONEXAO lands
            // here, and it is the code EtiquetaFactory uses for every failure it reports.
            case 100:
                return "A conexão com os servidores do Pocket Terço falhou.";
            case 101:
                return "Parâmetros de login inválidos ou sessão especificada não existe.";
            case 102:
                return "Problema com os parâmetros usados para construir esta consulta.";
            case 103:
                return "Nome de classe ausente ou inválido. Os nomes de classe são sensíveis a maiúsculas e minúsculas.";
            case 104:
                return "ID do objeto não especificado.";
            case 105:
                return "Nome de campo inválido. Os nomes dos campos são sensíveis a maiúsculas e minúsculas.";
            case 106:
                return "Um ponteiro malformado foi usado.";
            case 107:
                return "Dados com erros recebidos.";
            case 108:
                return "O recurso que você tentou acessar está disponível apenas internamente para fins de teste.";
            case 109:
                return "Você deve chamar Parse.initialize antes de usar a biblioteca Parse.";
            case 111:
                return "Um campo foi definido para um tipo inconsistente.";
            case 112:
                return "Nome de canal inválido. Um nome de canal é uma string vazia (o canal de transmissão) ou contém apenas caracteres a-zA-Z0-9_ e começa com uma letra.";
            case 113:
                return "Tipo de assinatura ruim.";
            case 114:
                return "O token de dispositivo fornecido é inválido.";
            case 115:
                return "Push está configurado incorretamente no seu aplicativo.";
            case 116:
                return "O objeto é muito grande ou você atingiu o limite de 100 parâmetros de configuração.";
            case 117:
                return "Um valor inválido foi definido para o limite.";
            case 118:
                return "Um valor inválido foi definido para pular.";
            case 119:
                return "A operação não é permitida para clientes devido a permissões no nível da classe.";
            case 120:
                return "O resultado não foi encontrado no cache.";
            case 121:
                return "Uma chave inválida foi usada em um JSONObject aninhado.";
            case 122:
                return "Um nome de arquivo inválido foi usado para o Parse File. Um nome de arquivo válido contém apenas caracteres a-zA-Z0-9_. e tem entre 1 e 128 caracteres.";
            case 123:
                return "Um ACL inválido foi fornecido.";
            case 124:
                return "O pedido foi lento e expirou.";
            case 125:
                return "O endereço de email era inválido.";
            case 126:
                return "Tipo de conteúdo ausente.";
            case 127:
                return "Comprimento de conteúdo ausente.";
            case 128:
                return "Comprimento de conteúdo inválido.";
            case 129:
                return "O tamanho do arquivo excede o máximo permitido.";
            case 130:
                return "Erro ao salvar um arquivo.";
            case 132:
                return "ID de instalação inválida.";
            case 133:
                return "Tipo de dispositivo inválido.";
            case 134:
                return "Valor inválido do array de canais.";
            case 135:
                return "Campo obrigatório ausente.";
            case 136:
                return "Um campo imutável foi alterado.";
            case 137:
                return "Um campo único foi dado um valor que já está em uso.";
            case 138:
                return "Valor de expiração inválido.";
            case 139:
                return "O nome do papel é inválido ou o valor do campo está reservado.";
            case 140:
                return "Você atingiu a cota do número de classes no seu aplicativo.";
            case 141:
                return "Script do Cloud Code falhou ou função não encontrada.";
            case 142:
                return "A validação do Cloud Code falhou.";
            case 143:
                return "Erro de webhook ou recebimento de pagamento é inválido.";
            case 144:
                return "O recebimento de compra do produto é inválido.";
            case 145:
                return "Pagamento está desabilitado neste dispositivo.";
            case 146:
                return "O identificador do produto é inválido.";
            case 147:
                return "O produto não foi encontrado na App Store/Play Store.";
            case 148:
                return "A resposta do servidor da Apple/Google não é válida.";
            case 149:
                return "O produto falha ao baixar devido a erro no sistema de arquivos.";
            case 150:
                return "Dados de imagem inválidos.";
            case 151:
                return "Um arquivo não salvo.";
            case 152:
                return "Um tempo de envio inválido foi especificado.";
            case 153:
                return "O arquivo não pôde ser excluído.";
            case 154:
                return "Uma consulta ineficiente foi rejeitada pelo servidor.";
            case 155:
                return "Um campo de tipo inconsistente foi definido.";
            case 156:
                return "Um id de push está faltando.";
            case 157:
                return "O campo de tipo de dispositivo está faltando.";
            case 158:
                return "Erro de hospedagem.";
            case 159:
                return "Um canal não inscrito para notificações push.";
            case 160:
                return "O nome do evento de análise fornecido é inválido.";
            case 161:
                return "Arquivo sem nome não pôde ser excluído.";

            // Codes 200 to 209 concern users, email and sessions, matching constants such as
            // NOME_USUARIO_AUSENTE (200) and TOKEN_SESSAO_INVALIDO (209).
            case 200:
                return "O nome de usuário está faltando ou está vazio.";
            case 201:
                return "A senha está faltando ou está vazia.";
            case 202:
                return "O nome de usuário já foi usado.";
            case 203:
                return "O email já foi usado.";
            case 204:
                return "O email está faltando e deve ser especificado.";
            case 205:
                return "Um usuário com o email especificado não foi encontrado.";
            case 206:
                return "Um objeto de usuário sem uma sessão válida não pôde ser alterado.";
            case 207:
                return "Um usuário só pode ser criado através do cadastro.";
            case 208:
                return "Uma conta sendo vinculada já está vinculada a outro usuário.";
            case 209:
                return "O token de sessão do dispositivo não é mais válido.";

            // Codes 250 to 253 concern linked external accounts; 250, 251 and 252 have
            // DALException constants, 253 does not.
            case 250:
                return "Um usuário não pode ser vinculado a uma conta porque o id da conta não pôde ser encontrado.";
            case 251:
                return "Um usuário com uma conta vinculada (por exemplo, Facebook ou Twitter) tem uma sessão inválida.";
            case 252:
                return "Um serviço sendo vinculado (por exemplo, Facebook ou Twitter) não é suportado.";
            case 253:
                return "Um valor inválido de authData foi passado.";

            case 255:
                return "A classe não está vazia e não pode ser descartada.";
            case 256:
                return "O nome do aplicativo é inválido.";

            // Codes 600 to 602 and 999 have no DALException constant, so they appear only if a
            // DALException is built from a raw number.
            case 600:
                return "Ocorreram múltiplos erros. Erros agregados possuem uma propriedade 'errors', que é um array de objetos de erro com mais detalhes sobre cada erro que ocorreu.";
            case 601:
                return "Não foi possível ler a entrada para um Parse File no cliente.";
            case 602:
                return "Um código de erro real não está disponível porque tivemos que usar um objeto XDomainRequest para permitir solicitações CORS no Internet Explorer, que remove o corpo das respostas HTTP que têm um código de status não-2XX.";

            case 999:
                return "A vinculação a uma conta externa ainda não é suportada com signup_or_login. Use a opção de atualização.";

            // Fallback for every unmapped code, including negative codes other than -1, so the
            // method never returns null.
            default:
                return "Código de erro desconhecido.";
        }
    }
}
