package com.tortenor.pocketterco.util.iap;

/**
 * Stand-in: the strings handed to decrypt are hidden by the code, and their decoder is not part
 * of this tree. None is written here and nothing is decoded: decrypt returns no key, so
 * Security.verifyPurchase fails closed and the purchase check stays in force.
 */
public class Encryption {

    public static String decrypt(String texto, String chave) {
        return null;
    }
}
