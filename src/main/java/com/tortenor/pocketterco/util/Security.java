package com.tortenor.pocketterco.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Verificação da assinatura das compras do Google Play: os dados assinados (o JSON da compra)
 * precisam ter sido assinados com a chave privada que corresponde à chave pública do app.
 */
public class Security {

    private static final String TAG = "DEBUG_BILL";
    private static final String kKEY_FACTORY_ALGORITHM = "RSA";
    private static final String kSIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * @param base64PublicKey chave pública RSA (X.509) em base64
     * @param signedData      os dados assinados
     * @param signature       a assinatura em base64
     * @return true só quando a assinatura confere; false se algum dos valores estiver vazio
     * @throws IOException se a chave não for uma chave RSA válida
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Verificação da compra sem chave, dados ou assinatura.");
            return false;
        }

        PublicKey chave = gerarChavePublica(base64PublicKey);
        return verificar(chave, signedData, signature);
    }

    private static PublicKey gerarChavePublica(String base64PublicKey) throws IOException {
        try {
            byte[] chaveDecodificada = Base64.decode(base64PublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(kKEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(chaveDecodificada));
        } catch (NoSuchAlgorithmException e) {
            // RSA existe em todo Android.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException | IllegalArgumentException e) {
            throw new IOException("Chave pública inválida.", e);
        }
    }

    private static boolean verificar(PublicKey chave, String signedData, String signature) {
        byte[] assinatura;
        try {
            assinatura = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Assinatura em base64 inválida.");
            return false;
        }

        try {
            Signature verificador = Signature.getInstance(kSIGNATURE_ALGORITHM);
            verificador.initVerify(chave);
            verificador.update(signedData.getBytes("UTF-8"));
            if (!verificador.verify(assinatura)) {
                Log.w(TAG, "A assinatura da compra não confere.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException | SignatureException | IOException e) {
            Log.w(TAG, "Erro ao verificar a assinatura da compra.", e);
            return false;
        }
    }
}
