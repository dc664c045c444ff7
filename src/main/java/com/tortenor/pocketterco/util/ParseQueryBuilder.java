package com.tortenor.pocketterco.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Esta classe é utilizada para gerar queries para consultas ao Parse por meio de HTTP REQUEST
 *
 */
public class ParseQueryBuilder {

    /**
     * These fields stay null until a setter uses them. getQueryEncoded writes only keys, order,
     * where and limit, so skip, excludeKeys and include never reach the output.
     */
    List<String> order;
    List<String> keys;
    JSONObject where;
    Integer limit;
    JSONObject skip;
    JSONObject excludeKeys;
    JSONObject include;

    public enum ComparisonOperator {
        LESS_THAN("$lt"),
        LESS_THAN_OR_EQUAL_TO("$lte"),
        GREATER_THAN("$gt"),
        GREATER_THAN_OR_EQUAL_TO("$gte"),
        NOT_EQUAL_TO("$ne"),
        CONTAINED_IN("$in"),
        NOT_CONTAINED_IN("$nin"),
        EXISTS("$exists"),
        SELECT("$select"),
        DONT_SELECT("$dontSelect"),
        CONTAINS_ALL("$all"),
        REGEX_MATCH("$regex"),
        FULL_TEXT_SEARCH("$text");

        private final String symbol;

        /**
         * Construtor privado para associar o operador ao seu símbolo.
         * @param symbol O símbolo do operador (ex: "$lt").
         */
        ComparisonOperator(String symbol) {
            this.symbol = symbol;
        }

        /**
         * Retorna o símbolo associado ao operador.
         * @return String com o símbolo do operador.
         */
        public String getSymbol() {
            return symbol;
        }
    }
    public enum OrderOperator {
        ASCENDING(""), // Ordem crescente não precisa de um prefixo especial
        DESCENDING("-"); // O prefixo '-' indica ordem decrescente

        private final String symbol;

        /**
         * Construtor privado para associar o operador ao seu símbolo.
         * @param symbol O prefixo do operador de ordenação (ex: "-").
         */
        OrderOperator(String symbol) {
            this.symbol = symbol;
        }

        /**
         * Retorna o símbolo associado ao operador de ordenação.
         * @return String com o prefixo do operador (ex: "-").
         */
        public String getSymbol() {
            return symbol;
        }
    }

    /**
     * Método para definir ordenação na query
     * @param key Chave a ser ordenada
     * @param order ASC ou DESC
     * @return Referência ao próprio objeto
     */
    public ParseQueryBuilder setOrder(String key, OrderOperator order) throws JSONException {
        if (this.order == null) {this.order = new ArrayList<>();}
        // Each call appends a sort key, and earlier keys take priority. For example,
        // setOrder("data", DESCENDING) followed by setOrder("nome", ASCENDING) gives "-data,nome".
        this.order.add(order.getSymbol() + key);
        return this;
    }

    /**
     * Compara data de acordo com um operador
     * @param key Chave a ser comparada
     * @param value Data com a qual será comparada
     * @param operator Operador de comparação; veja ComparisonOperator
     * @throws JSONException
     */
    public ParseQueryBuilder compareDate(String key, Date value, ComparisonOperator operator) throws JSONException {
        if (where == null) {where = new JSONObject();}

        JSONObject json_value = new JSONObject();
        JSONObject json_date = new JSONObject();
        // This is the Parse REST encoding for a date: {"__type":"Date","iso":"..."}.
        json_value.put("__type", "Date");
        json_value.put("iso", Utils.dataToISOString(value));
        // Putting the key replaces any earlier condition on it. A $gte followed by a $lt on the
        // same key keeps only the $lt, not a range.
        json_date.put(operator.getSymbol(), json_value);
        where.put(key, json_date);

        return this;
    }

    /**
     * Método para comparar boolean por igualdade
     * @param key Chave a ser comparada
     * @param value Boolean a ser comparado
     * @throws JSONException
     */
    public ParseQueryBuilder compareBoolean(String key, boolean value) throws JSONException{
        // Plain equality, {"key": true}. It also replaces any earlier condition on the same key.
        if (where == null) {where = new JSONObject();}

        where.put(key, value);

        return this;
    }

    /**
     * Chaves a serem recuperadas
     */
    public ParseQueryBuilder selectKeys(String[] key) throws JSONException {
        if (keys == null) {keys = new ArrayList<>();}
        // Duplicate keys are kept.
        keys.addAll(Arrays.asList(key));
        return this;
    }

    /**
     * Limitar a quantidade de registros a serem retornados
     * @param limit Limite
     */
    public ParseQueryBuilder setLimit(int limit) throws JSONException{
        this.limit = limit;
        return this;
    }

    /**
     * Gera a query montada em formato
     * @return String no formato encoded necessário para HTTP Request
     */
    public String getQueryEncoded() throws UnsupportedEncodingException, JSONException {
        JSONObject query = new JSONObject();

        // Returns null, not an empty string, when nothing was set, so callers must handle null.
        if (where == null && order == null && this.limit == null && skip == null && keys == null && excludeKeys == null && include == null) {
            return null;
        }

        // keys, order, where e limit por enquanto, caso seja preciso acrescentar os demais só colocar aqui
        if (keys != null) {
            String key = Arrays.toString(keys.toArray());
            // Arrays.toString gives "[a, b]". Stripping the brackets and spaces yields "a,b", and
            // any space inside a key name is removed as well.
            query.put("keys", key.substring(1, key.length() - 1).replace(" ", ""));
        }

        if (order != null) {
            String order = Arrays.toString(this.order.toArray());
            query.put("order", order.substring(1, order.length() - 1).replace(" ", ""));
        }

        if (where != null) {
            query.put("where", where);
        }

        if (limit != null) {
            query.put("limit", limit);
        }

        StringBuilder encoded = new StringBuilder();
        // JSONObject does not guarantee key order, so the order of the parameters in the output
        // can vary.
        Iterator<String> query_keys = query.keys();
        boolean first = true;
        while (query_keys.hasNext()) {
            String key = query_keys.next();
            if (!first) {encoded.append("&");}
            else {first = false;}
            String encodedKey = URLEncoder.encode(key, "UTF-8");
            // getString renders the where object as JSON text before it is URL-encoded. For
            // example, where={"ativo":true} becomes where=%7B%22ativo%22%3Atrue%7D.
            String value = URLEncoder.encode(query.getString(key), "UTF-8");
            encoded.append(encodedKey).append("=").append(value);
        }

        return encoded.toString();
    }
}
