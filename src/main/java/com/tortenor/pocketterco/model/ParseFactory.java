/*
 * Turns the outcome of Parse queries into a single call on ObjetosRetornados, carrying either the
 * object list or a user-facing message, and keeps the local datastore in step with network
 * results. One entry point handles results read from the local datastore and the other handles
 * results fetched over the network. Both consult the application's connectivity observer when the
 * list is empty, and both map a ParseException code to Portuguese text through getErrorMessage. A
 * non-empty network result is re-pinned under its label by atualizaDadosLocais, which also stamps
 * the update date in Preferencias. Every method is static and the class holds no state besides its
 * log tag.
 */
package com.tortenor.pocketterco.model;

import android.content.Context;
import android.util.Log;

import com.tortenor.pocketterco.PocketTercoApplication;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.util.Preferencias;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.Date;
import java.util.List;

public class ParseFactory {
    /**
     * Tag for the one debug log call in trataRetornoConectado, so network responses can be
     * filtered apart from other log output.
     */
    private static final String LOG_TAG = "NETWORK_CALL";

    /**
     * Delivers a local-datastore query result: an error gives the mapped message, and a non-empty
     * list is passed through. An empty list gives msg_nao_ha_dados only when the device is not
     * known to be connected. When it is connected, no callback fires at all. objetos is read only
     * when e is null, so a successful result must carry a non-null list.
     */
    public static void trataRetornoLocalDatastore(List<ParseObject> objetos, ParseException e, Context context, ObjetosRetornados objetosRetornados) {
        if (e == null) {
            if (objetos.size() > 0) {
                // objetosRetornados may be null; each completion call is guarded, so passing null
                // just drops the result.
                if (null != objetosRetornados) {
                    objetosRetornados.completion(objetos, null, context);
                }
            } else {
                // If the observed value is null, for example before the observer has reported,
                // Boolean.TRUE.equals(null) is false, so unknown connectivity takes the
                // not-connected branch instead of failing on unboxing.
                if (!Boolean.TRUE.equals(PocketTercoApplication.getConnectivityObserver().isConnected().getValue())) {
                    if (null != objetosRetornados) {
                        // Offline empties read from local storage report msg_nao_ha_dados, whereas
                        // the network path reports offline empties as msg_sem_conexao.
                        objetosRetornados.completion(null, context.getString(R.string.msg_nao_ha_dados), context);
                    }
                }
            }
        } else {
            if (null != objetosRetornados) {
                // The exception's code goes through getErrorMessage, so a code without a case
                // arrives as the default text rather than the exception's own message.
                objetosRetornados.completion(null, getErrorMessage(e.getCode()), context);
            }
        }
    }

    /**
     * Delivers a network query result and, on a non-empty success, refreshes the local copy under
     * the label classe before passing the list on. Unlike the local-datastore path, an empty
     * success here always produces a callback, whichever the connectivity state.
     */
    public static void trataRetornoConectado(List<ParseObject> objetos, String classe, ParseException e, Context context, ObjetosRetornados objetosRetornados) {
        // className comes from the first returned object and is used only in the log line. The
        // null and empty checks keep logging from throwing. The cache label used below is the
        // separate classe argument, which need not equal this name.
        String className = (objetos != null && !objetos.isEmpty()) ? objetos.get(0).getClassName() : "Unknown";
        // Runs before the error check, so failed calls are logged too, with a count of 0 when
        // objetos is null.
        Log.d(LOG_TAG, "[PARSE_SDK] Received network response for class: " + className + ". Objects found: " + (objetos != null ? objetos.size() : 0));

        if (e == null) {
            // objetos is dereferenced here only when e is null, so a successful response must
            // carry a non-null list.
            if (objetos.size() > 0) {
                // Called before completion, so the cache refresh is scheduled first. It runs in
                // the background, though, and the callback below does not wait for the pinning to
                // finish.
                atualizaDadosLocais(classe, objetos, context);
                if (null != objetosRetornados) {
                    objetosRetornados.completion(objetos, null, context);
                }
            } else {
                // An empty result while connected is reported as msg_nao_ha_dados, and when offline
                // as msg_sem_conexao.
                if (!Boolean.TRUE.equals(PocketTercoApplication.getConnectivityObserver().isConnected().getValue())) {
                    if (null != objetosRetornados) {objetosRetornados.completion(null, context.getString(R.string.msg_sem_conexao), context);}
                } else if (null != objetosRetornados) {objetosRetornados.completion(null, context.getString(R.string.msg_nao_ha_dados), context);}
            }
        } else {
            if (null != objetosRetornados) {objetosRetornados.completion(null, getErrorMessage(e.getCode()), context);}
        }
    }

    /**
     * Maps a Parse error code to a fixed Portuguese message. Each case assigns errorMessage and
     * breaks, so exactly one string is returned. The negative and single-digit cases sit at the
     * end, but their position in a switch does not affect matching. Example: 124 returns the case
     * 124 text, while 110 or 131, which have no case, return the default text.
     */
    public static String getErrorMessage(int codigo) {
        String errorMessage;

        switch (codigo) {
            case 4:
                errorMessage = "Falha na conexão.";
                break;
            case 100:
                errorMessage = "A conexão com os servidores do Pocket Terço falhou.";
                break;
            case 101:
                errorMessage = "Parâmetros de login inválidos ou sessão especificada não existe.";
                break;
            case 102:
                errorMessage = "Problema com os parâmetros usados para construir esta consulta.";
                break;
            case 103:
                errorMessage = "Nome de classe ausente ou inválido. Os nomes de classe são sensíveis a maiúsculas e minúsculas.";
                break;
            case 104:
                errorMessage = "ID do objeto não especificado.";
                break;
            case 105:
                errorMessage = "Nome de campo inválido. Os nomes dos campos são sensíveis a maiúsculas e minúsculas.";
                break;
            case 106:
                errorMessage = "Um ponteiro malformado foi usado.";
                break;
            case 107:
                errorMessage = "Dados com erros recebidos.";
                break;
            case 108:
                errorMessage = "O recurso que você tentou acessar está disponível apenas internamente para fins de teste.";
                break;
            case 109:
                errorMessage = "Você deve chamar Parse.initialize antes de usar a biblioteca Parse.";
                break;
            case 111:
                errorMessage = "Um campo foi definido para um tipo inconsistente.";
                break;
            case 112:
                errorMessage = "Nome de canal inválido. Um nome de canal é uma string vazia (o canal de transmissão) ou contém apenas caracteres a-zA-Z0-9_ e começa com uma letra.";
                break;
            case 113:
                errorMessage = "Tipo de assinatura ruim.";
                break;
            case 114:
                errorMessage = "O token de dispositivo fornecido é inválido.";
                break;
            case 115:
                errorMessage = "Push está configurado incorretamente no seu aplicativo.";
                break;
            case 116:
                errorMessage = "O objeto é muito grande ou você atingiu o limite de 100 parâmetros de configuração.";
                break;
            case 117:
                errorMessage = "Um valor inválido foi definido para o limite.";
                break;
            case 118:
                errorMessage = "Um valor inválido foi definido para pular.";
                break;
            case 119:
                errorMessage = "A operação não é permitida para clientes devido a permissões no nível da classe.";
                break;
            case 120:
                errorMessage = "O resultado não foi encontrado no cache.";
                break;
            case 121:
                errorMessage = "Uma chave inválida foi usada em um JSONObject aninhado.";
                break;
            case 122:
                errorMessage = "Um nome de arquivo inválido foi usado para o Parse File. Um nome de arquivo válido contém apenas caracteres a-zA-Z0-9_. e tem entre 1 e 128 caracteres.";
                break;
            case 123:
                errorMessage = "Um ACL inválido foi fornecido.";
                break;
            case 124:
                errorMessage = "O pedido foi lento e expirou.";
                break;
            case 125:
                errorMessage = "O endereço de email era inválido.";
                break;
            case 126:
                errorMessage = "Tipo de conteúdo ausente.";
                break;
            case 127:
                errorMessage = "Comprimento de conteúdo ausente.";
                break;
            case 128:
                errorMessage = "Comprimento de conteúdo inválido.";
                break;
            case 129:
                errorMessage = "O tamanho do arquivo excede o máximo permitido.";
                break;
            case 130:
                errorMessage = "Erro ao salvar um arquivo.";
                break;
            case 132:
                errorMessage = "ID de instalação inválida.";
                break;
            case 133:
                errorMessage = "Tipo de dispositivo inválido.";
                break;
            case 134:
                errorMessage = "Valor inválido do array de canais.";
                break;
            case 135:
                errorMessage = "Campo obrigatório ausente.";
                break;
            case 136:
                errorMessage = "Um campo imutável foi alterado.";
                break;
            case 137:
                errorMessage = "Um campo único foi dado um valor que já está em uso.";
                break;
            case 138:
                errorMessage = "Valor de expiração inválido.";
                break;
            case 139:
                errorMessage = "O nome do papel é inválido ou o valor do campo está reservado.";
                break;
            case 140:
                errorMessage = "Você atingiu a cota do número de classes no seu aplicativo.";
                break;
            case 141:
                errorMessage = "Script do Cloud Code falhou ou função não encontrada.";
                break;
            case 142:
                errorMessage = "A validação do Cloud Code falhou.";
                break;
            case 143:
                errorMessage = "Erro de webhook ou recebimento de pagamento é inválido.";
                break;
            case 144:
                errorMessage = "O recebimento de compra do produto é inválido.";
                break;
            case 145:
                errorMessage = "Pagamento está desabilitado neste dispositivo.";
                break;
            case 146:
                errorMessage = "O identificador do produto é inválido.";
                break;
            case 147:
                errorMessage = "O produto não foi encontrado na App Store/Play Store.";
                break;
            case 148:
                errorMessage = "A resposta do servidor da Apple/Google não é válida.";
                break;
            case 149:
                errorMessage = "O produto falha ao baixar devido a erro no sistema de arquivos.";
                break;
            case 150:
                errorMessage = "Dados de imagem inválidos.";
                break;
            case 151:
                errorMessage = "Um arquivo não salvo.";
                break;
            case 152:
                errorMessage = "Um tempo de envio inválido foi especificado.";
                break;
            case 153:
                errorMessage = "O arquivo não pôde ser excluído.";
                break;
            case 154:
                errorMessage = "Uma consulta ineficiente foi rejeitada pelo servidor.";
                break;
            case 155:
                errorMessage = "Um campo de tipo inconsistente foi definido.";
                break;
            case 156:
                errorMessage = "Um id de push está faltando.";
                break;
            case 157:
                errorMessage = "O campo de tipo de dispositivo está faltando.";
                break;
            case 158:
                errorMessage = "Erro de hospedagem.";
                break;
            case 159:
                errorMessage = "Um canal não inscrito para notificações push.";
                break;
            case 160:
                errorMessage = "O nome do evento de análise fornecido é inválido.";
                break;
            case 161:
                errorMessage = "Arquivo sem nome não pôde ser excluído.";
                break;
            case 200:
                errorMessage = "O nome de usuário está faltando ou está vazio.";
                break;
            case 201:
                errorMessage = "A senha está faltando ou está vazia.";
                break;
            case 202:
                errorMessage = "O nome de usuário já foi usado.";
                break;
            case 203:
                errorMessage = "O email já foi usado.";
                break;
            case 204:
                errorMessage = "O email está faltando e deve ser especificado.";
                break;
            case 205:
                errorMessage = "Um usuário com o email especificado não foi encontrado.";
                break;
            case 206:
                errorMessage = "Um objeto de usuário sem uma sessão válida não pôde ser alterado.";
                break;
            case 207:
                errorMessage = "Um usuário só pode ser criado através do cadastro.";
                break;
            case 208:
                errorMessage = "Uma conta sendo vinculada já está vinculada a outro usuário.";
                break;
            case 209:
                errorMessage = "O token de sessão do dispositivo não é mais válido.";
                break;
            case 250:
                errorMessage = "Um usuário não pode ser vinculado a uma conta porque o id da conta não pôde ser encontrado.";
                break;
            case 251:
                errorMessage = "Um usuário com uma conta vinculada (por exemplo, Facebook ou Twitter) tem uma sessão inválida.";
                break;
            case 252:
                errorMessage = "Um serviço sendo vinculado (por exemplo, Facebook ou Twitter) não é suportado.";
                break;
            case 253:
                errorMessage = "Um valor inválido de authData foi passado.";
                break;
            case 255:
                errorMessage = "A classe não está vazia e não pode ser descartada.";
                break;
            case 256:
                errorMessage = "O nome do aplicativo é inválido.";
                break;
            case 600:
                errorMessage = "Ocorreram múltiplos erros. Erros agregados possuem uma propriedade 'errors', que é um array de objetos de erro com mais detalhes sobre cada erro que ocorreu.";
                break;
            case 601:
                errorMessage = "Não foi possível ler a entrada para um Parse File no cliente.";
                break;
            case 602:
                errorMessage = "Um código de erro real não está disponível porque tivemos que usar um objeto XDomainRequest para permitir solicitações CORS no Internet Explorer, que remove o corpo das respostas HTTP que têm um código de status não-2XX.";
                break;
            case 999:
                errorMessage = "A vinculação a uma conta externa ainda não é suportada com signup_or_login. Use a opção de atualização.";
                break;
            case 1:
                errorMessage = "Erro interno do servidor. Nenhuma informação disponível.";
                break;
            case 2:
                errorMessage = "O serviço está indisponível no momento.";
                break;
            case -1:
                errorMessage = "Um erro desconhecido ou um erro não relacionado ao Parse ocorreu.";
                break;
            // Any code not listed, including gaps such as 131, 210 or 254, lands here, so the
            // method never returns null.
            default:
                errorMessage = "Código de erro desconhecido.";
                break;
        }

        return errorMessage;
    }

    public static void atualizaDadosLocais(String classe, List<ParseObject> objetos, Context context) {
        // An empty list skips everything, so an empty response never wipes the existing pins or
        // moves the stored update date.
        if (objetos.size() > 0) {
            // Replaces the pinned objects of this label and records the update time.
            ParseObject.unpinAllInBackground(classe, e -> {
                // The returned task is not observed, so the date on the next line is written as
                // soon as pinning starts, not when it completes.
                ParseObject.pinAllInBackground(classe, objetos);
                // The timestamp is keyed by classe, the same label as the pins, so each label
                // keeps its own last-update date.
                Preferencias.sharedInstance(context).setUltimaDataDaAtualizacao(classe, new Date());
            });
        }
    }
}
