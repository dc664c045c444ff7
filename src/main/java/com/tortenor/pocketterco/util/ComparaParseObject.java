package com.tortenor.pocketterco.util;

import com.parse.ParseObject;

import java.util.Comparator;
import java.util.List;

/**
 * Comparador de ParseObject
 */
public class ComparaParseObject implements Comparator<ParseObject> {

    /**
     * Compara objetos ParseObject pelo tamanho do array de intercessores deles
     * @param lhs primeiro objeto para comparar
     * @param rhs segundo objeto para comparar
     * @return -1: menor que / 0: igual / +1: maior que
     */
    @Override
    public int compare(ParseObject lhs, ParseObject rhs) {
        List l1 = lhs.getList("intercessores");
        List l2 = rhs.getList("intercessores");

        // Sorts in ascending order by the number of "intercessores" entries, fewest first. Objects
        // with equal sizes compare as equal.
        if (l1.size() < l2.size()) {return -1;}
        else if (l1.size() > l2.size()) {return 1;}
        else {return 0;}
    }
}
