package com.tortenor.pocketterco.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.tortenor.pocketterco.PocketTercoApplication;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.model.Completion;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers for dates, text, the loading dialog, files, sharing and links. The loading
 * dialog, the formatter and Gson are static state shared by every caller.
 */
public class Utils {

    public static final String TAG = "PocketTerco";

    private static final int MAX_HOURS = 24;
    private static final int ONE_DAY = 1;

    private static final String PARSE_CLOUD_DATE_FORMAT = "yyyy-MM-dd";
    private static final String SIMPLE_DATE_FORMAT = "dd/MM/yyyy";

    /**
     * volatile makes a thread that sees the field non-null also see a fully built formatter, which
     * the unlocked first check in getSdf relies on.
     */
    private static volatile SimpleDateFormat sdf;

    public static final TimeZone utcTZ = TimeZone.getTimeZone("UTC");

    private static final String EMAIL_CONTACT = "contato@app.example";

    public static AppCompatActivity activity;

    /**
     * The one progress dialog shared by mostraHUD and escondeHUD. It is not cleared after a normal
     * dismiss, so the next mostraHUD sees isShowing() false and builds a new one.
     */
    private static MaterialDialog pDialog;

    private static volatile Gson GSON;

    /**
     * sdfLock is declared further down, but static initializers run when the class loads, before
     * any call can reach this method.
     */
    private static SimpleDateFormat getSdf() {
        if (sdf == null) {
            synchronized (sdfLock) {
                if (sdf == null) {
                    // One pt-BR dd/MM/yyyy instance is shared by every caller of getSdf.
                    sdf = new SimpleDateFormat(SIMPLE_DATE_FORMAT, new Locale("pt", "BR"));
                }
            }
        }
        return sdf;
    }

    /**
     * Implementa o singleton pattern para o Gson
     * @return Objeto Gson configurado com boolean e Date deserializer
     */
    public static Gson getGSON() {
        if (GSON == null) {
            synchronized (gsonLock) {
                // The second check inside the lock stops two threads that both saw null from each
                // building an instance.
                if (GSON == null) {
                    GSON = new GsonBuilder()
                            .registerTypeAdapter(boolean.class, new BooleanDeserializer())
                            .registerTypeAdapter(Date.class, new DateDeserializer())
                            .create();
                }
            }
        }
        return GSON;
    }

    public static long toLocalTime(long timestamp, TimeZone timeZone) {
        return convertTime(timestamp, utcTZ, timeZone);
    }

    public static long toUTC(long timestamp, TimeZone timeZone) {
        return convertTime(timestamp, timeZone , utcTZ );
    }

    /**
     * Separate locks mean building the formatter and building Gson never wait on each other.
     */
    private static final Object sdfLock = new Object();
    private static final Object gsonLock = new Object();


    /**
     * Convert a timestamp from one timezone to another.
     * @param time
     *            Time in terms of {@code fromTZ} to convert.
     * @param fromTZ
     *            Source timezone used to get information about daylight saving,
     *            eras, etc.
     * @param toTZ
     *            Destination timezone used to get information about daylight saving,
     *            eras, etc..
     * @return Timestamp in the target timezone
     */
    public static long convertTime(final long time,
                                   final TimeZone fromTZ, final TimeZone toTZ) {
        // Both offsets are taken at the input instant. Near a daylight-saving change, the result
        // can differ by the shift from a conversion that used the offset at the result instant.
        return time + getTimeZoneOffset(time, fromTZ, toTZ);
    }

    /**
     * Converte todas as letras de uma String para minúsculo, exceto a primeira letra.
     */
    public static String capitalizeString(String texto) {
        // Needs at least one character; for "" the call substring(0, 1) throws. Example: "mARIA"
        // becomes "Maria".
        return texto.substring(0, 1).toUpperCase() + texto.substring(1).toLowerCase();
    }

    /**
     * Coloca a primeira letra do texto em maiúsculo, mantendo o restante.
     */
    public static String capitalizeFirstSentence(String texto) {
        // Needs at least one character; only the first character changes.
        return texto.substring(0, 1).toUpperCase() + texto.substring(1);
    }

    /**
     * Forma uma String concatenando frases que serão capitalizadas.
     * @param texto Texto a ser capitalizado, que poderá ter mais de uma frase.
     * @return Frases capitalizadas.
     */
    public static String capitalizeSentence(String texto) {
        // split drops trailing empty pieces, so a final period is fine. A leading period, "..", or
        // a piece of only spaces yields an empty piece, and charAt(0) then throws. Each piece gets
        // ". " appended, so the result always ends in a period: "oi. tudo bem" becomes "Oi. Tudo
        // bem.". A text of only periods returns "".
        String frases[] = texto.split("\\.");
        StringBuilder frasesCapitalizadas = new StringBuilder();
        for (String frase : frases) {
            frasesCapitalizadas.append(Character.toUpperCase(frase.trim().charAt(0)));
            frasesCapitalizadas.append(frase.trim().substring(1) );
            frasesCapitalizadas.append(". ");
        }
        // Remove espaço do final
        return frasesCapitalizadas.toString().trim();
    }

    /**
     * Capitaliza palavras não se preocupando em case-insensitive.
     *
     * @param text Texto a ser capitalizado.
     * @return String com as palavras capitalizadas.
     */
    public static String capitalizeWords(final String text) {
        // Words are split on single spaces. A leading space or two spaces in a row produce an
        // empty word, and charAt(0) on it throws StringIndexOutOfBoundsException. Connectors keep
        // their original case, even as the first word: "JOSÉ DOS SANTOS" becomes "José DOS
        // Santos".
        String nomes[] = text.split(" ");
        StringBuilder nomesCapitalizados = new StringBuilder();
        List<String> lingua = new ArrayList<>(Arrays.asList("de", "da", "das", "do", "dos", "na", "nas", "no", "nos", "a", "e", "o", "em", "com"));
        for (String nome : nomes) {
            // Não capitaliza preposições, conjunções e conjunções coordenativas
            if ( lingua.contains(nome.toLowerCase()) ) {
                nomesCapitalizados.append(nome);
                nomesCapitalizados.append(" ");
            } else {
                nomesCapitalizados.append(Character.toUpperCase(nome.charAt(0)));
                nomesCapitalizados.append(nome.substring(1).toLowerCase());
                // Coloca espaço no final para separar as palavras
                nomesCapitalizados.append(" ");
            }
        }
        // Remove o espaço do final
        return nomesCapitalizados.toString().trim();
    }

    /**
     * All four branches reduce to toTZOffset minus fromTZOffset, both read at the same instant.
     * Example: from UTC (0) to a zone at -3 h (-10,800,000 ms), the correction is -10,800,000, so
     * 12:00 becomes 09:00.
     */
    private static long getTimeZoneOffset(final long time,
                                          final TimeZone fromTZ, final TimeZone toTZ) {
        // Source timezone's offset to GMT, possibly negative
        final int fromTZOffset = fromTZ.getOffset(time);
        final int toTZOffset = toTZ.getOffset(time);
        int correction = 0;
        if (fromTZOffset >= 0) {
            correction = fromTZOffset
                    + (toTZOffset > 0 ? -toTZOffset : Math.abs(toTZOffset));
            correction = -correction;
        } else {
            correction = toTZOffset > 0 ? toTZOffset : -(Math.abs(toTZOffset));
            correction += Math.abs(fromTZOffset);
        }
        return correction;
    }

    /**
     * Truncates to midnight in the device's default time zone.
     */
    public static Calendar getDatePart(Date date)
    {
        Calendar cal = Calendar.getInstance();                      // get calendar instance
        cal.setTime(date);                                          // set cal to date
        cal.set(Calendar.HOUR_OF_DAY, 0);                           // set hour to midnight
        cal.set(Calendar.MINUTE, 0);                                // set minute in hour
        cal.set(Calendar.SECOND, 0);                                // set second in minute
        cal.set(Calendar.MILLISECOND, 0);                           // set millisecond in second

        return cal;                                                 // return the date part
    }

    /**
     * Truncates to midnight in the given zone, not the device's.
     */
    public static Calendar getDatePart(Date date, TimeZone timeZone) {
        Calendar cal = Calendar.getInstance(timeZone);              // get calendar instance
        cal.setTime(date);                                          // set cal to date
        cal.set(Calendar.HOUR_OF_DAY, 0);                           // set hour to midnight
        cal.set(Calendar.MINUTE, 0);                                // set minute in hour
        cal.set(Calendar.SECOND, 0);                                // set second in minute
        cal.set(Calendar.MILLISECOND, 0);                           // set millisecond in second

        return cal;                                                 // return the date part
    }

    /**
     * Reads yyyy-MM-dd as UTC midnight and returns null when parsing fails.
     */
    public static Date dataUTCParaConsultaNoParse(String parseDate) {
        SimpleDateFormat sdf = new SimpleDateFormat(PARSE_CLOUD_DATE_FORMAT);
        sdf.setTimeZone(Utils.utcTZ);
        Date date = null;
        try {
            date = sdf.parse(parseDate);
            return getDatePart(date, Utils.utcTZ).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    // Diferenca entre datas em dias
    private static long daysBetween(Date startDate, Date endDate) {
        Calendar sDate = getDatePart(startDate);
        Calendar eDate = getDatePart(endDate);

        long daysBetween = 0;
        while (sDate.before(eDate)) {
            sDate.add(Calendar.DAY_OF_MONTH, 1);
            daysBetween++;
        }
        return daysBetween;
    }

    /**
     * Compares calendar days in the device's default time zone; the time of day is ignored.
     */
    public static boolean atualizado(Date data) {
        Date hoje = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(PARSE_CLOUD_DATE_FORMAT);
        String hojeStr = sdf.format(hoje);
        String dataStr = sdf.format(data);

        return hojeStr.equals(dataStr);
    }

    // Diferenca entre datas em horas
    private static long hoursBetween(Date startDate, Date endDate) {
        // Integer division truncates toward zero: 90 minutes gives 1, and -90 minutes gives -1.
        long difference = endDate.getTime() - startDate.getTime();
        long hours = difference / (1000*60*60);

        return hours;
    }

    /**
     * True when data is at most maximoHoras whole hours in the past. With a limit of 24, 24 h 59
     * min still passes, and any future date passes.
     */
    public static boolean atualizado(Date data, int maximoHoras) {
        Date hoje = new Date();
        return (hoursBetween(data, hoje) <= maximoHoras);
    }

    /**
     * Devolve uma data antiga fixa; em caso de falha, a data atual.
     */
    public static Date dataAntiga() {
        // Parsed in the device's default time zone, so the resulting instant depends on the zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", new Locale("pt", "BR"));
        String dia = "05/08/1981 00:00:00 AM";
        Date data = new Date();     // Data atual
        try {
            data = sdf.parse(dia);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Transforma data no formato dd/MM/yyyy
     */
    public static String dataFormatada(Date data) {
        return getSdf().format(data);
    }

    /**
     * Formats in the device's default time zone, unlike dataUTCParaConsultaNoParse, which reads
     * the same pattern as UTC.
     */
    public static String dataParaParseCloud(Date data) {
        SimpleDateFormat sdf = new SimpleDateFormat(PARSE_CLOUD_DATE_FORMAT, new Locale("pt", "BR"));
        return sdf.format(data);
    }

    /**
     * pt-BR names like "segunda-feira" lose "-feira" and become "segunda"; names without a hyphen
     * are only lowercased.
     */
    public static String diaDaSemana(Date data) {

        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", new Locale("pt", "BR"));
        String nomeDiaDaSemana = sdf.format(data);
        nomeDiaDaSemana = nomeDiaDaSemana.contains("-") ? nomeDiaDaSemana.toLowerCase().replace("-feira", "") : nomeDiaDaSemana;
        return nomeDiaDaSemana.toLowerCase();
    }

    /**
     * Same day in the device's default zone; times are ignored.
     */
    public static boolean datasIguais(Date data1, Date data2)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(SIMPLE_DATE_FORMAT, Locale.getDefault());

        String date1 = sdf.format(data1);
        String date2 = sdf.format(data2);

        return date1.equals(date2);
    }

    /**
     * parseDate matches only when written exactly as zero-padded yyyy-MM-dd for the day in the
     * device's default zone.
     */
    public static boolean datasIguais(Date data1, String parseDate)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(PARSE_CLOUD_DATE_FORMAT, Locale.getDefault());

        return sdf.format(data1).equals(parseDate);
    }

    /**
     * Converte a data para uma String ISO 8601 em UTC.
     */
    public static String dataToISOString(Date data) {
        if (data == null) return null;

        // The 'Z' is literal text; forcing UTC on the next line is what makes it true.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(data);
    }

    /**
     * Converte uma String ISO 8601 em UTC para data; devolve null se não for possível.
     */
    public static Date isoStringToDate(String data) {
        if (data == null) return null;

        try {
            // Only this exact shape parses. A string without milliseconds, or with a numeric
            // offset instead of Z, returns null.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.parse(data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Expects dd/MM/yyyy, and anything unparseable gives false. True for today, yesterday or any
     * future day. The ParseException in the signature is caught inside, but callers still have to
     * handle it to compile.
     */
    public static boolean atualizado(String strData) throws ParseException {
        Date data = null;
        try {
            data = getSdf().parse(strData);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }

        if (data == null) return false;

        long diffInDays = daysBetween(data, new Date());

        return (diffInDays <= ONE_DAY);
    }

    /** Retirar tags html do texto
     */

    public static String stripHtml(String html) {

        // FROM_HTML_MODE_LEGACY on API 24+ matches what the one-argument form does on older
        // versions. toString drops all styling.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            return Html.fromHtml(html).toString();
        }
    }

    public static Spanned stripHtmlSpanned(String html) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    // Mostra um radar para o usuário aguardar o carregamento dos dados do servidor.

    public static void mostraHUD(Context context) {
        mostraHUD(context, context.getString(R.string.msg_obtendo_conteudo));
    }



    public static void mostraHUD(Context context, String texto) {
        if (!contextoEstaValido(context)) return;
        // Reusing the visible dialog and only swapping its text keeps repeated calls from stacking
        // dialogs.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.setContent(texto);
        } else {
            // Neither back nor an outside touch closes this dialog, so escondeHUD has to be
            // called.
            pDialog = new MaterialDialog.Builder(context)
                    .title(R.string.msg_aguarde)
                    .content(texto)
                    .progress(true, 0)
                    .canceledOnTouchOutside(false)
                    .cancelable(false)
                    .show();
        }
        // The context must be an Activity: non-Activity contexts pass contextoEstaValido, and this
        // cast would then throw ClassCastException. A reused dialog moves to the latest caller.
        pDialog.setOwnerActivity((Activity) context);
    }

    /**
     * Any context that is not an Activity counts as valid.
     */
    public static boolean contextoEstaValido(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing()) return false;
            return !activity.isDestroyed();
        }

        return true;
    }

    public static void escondeHUD() {
        if (pDialog != null) {
            Activity activity = pDialog.getOwnerActivity();
            // A dialog whose owner is gone or finishing is left as is, and the field keeps
            // pointing at it.
            if (activity == null || activity.isFinishing()) return;
            if (activity.isDestroyed()) return;

            if (pDialog.isShowing()) {
                try {
                    pDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // Dismiss throws IllegalArgumentException when the window is no longer
                    // attached. Dropping the reference makes the next mostraHUD build a fresh
                    // dialog.
                    pDialog = null;
                }
            }
        }
    }

    public static void logFirebaseAnalytics(Activity activity, String id, String nome, String contentType) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, nome);
        // An empty content type is left out instead of being sent blank.
        if (contentType != null && !contentType.isEmpty()) {
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        }

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
	}

    public static void logFirebaseAnalytics(Activity activity, String id, String nome) {
        logFirebaseAnalytics(activity, id, nome, null);
    }

    /**
     * Minutes are not zero-padded, and hours appear only when non-zero. Example: 3,725,000 ms is 1
     * h, 2 min, 5 s, shown as "1:2:05"; 65,000 ms gives "1:05".
     */
    public static String musicMilliSecondsToTimer(long milliseconds){
        String finalTimerString = "";
        String secondsString = "";

        // Converting total duration into time
        int hours = (int)( milliseconds / (1000*60*60));
        // The remainder is taken on the long and then cast. It is below 3,600,000, so it fits in
        // an int before the division.
        int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
        int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
        // Add hours if there
        if(hours > 0){
            finalTimerString = hours + ":";
        }

        // Prepending 0 if seconds is less than 10
        if(seconds < 10){
            secondsString = "0" + seconds;
        }else{
            secondsString = "" + seconds;
        }

        finalTimerString = finalTimerString + minutes + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }

    /**
     * Porcentagem de avanço de música
     * */
    public static int getMusicProgressPercentage(long currentDuration, long totalDuration){
        // Both durations are cut to whole seconds first. Example: 90,500 of 180,000 ms gives
        // 90/180, so 50. A total under 1000 ms makes the divisor 0: 0/0 is NaN and becomes 0,
        // while a positive current over 0 is Infinity and becomes Integer.MAX_VALUE.
        Double percentage = (double) 0;

        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);

        // calculando porcentagem
        percentage =(((double)currentSeconds)/totalSeconds)*100;

        // return percentage
        return percentage.intValue();
    }

    // Função para mudar as porcentagens de volta em progresso por segundo

    public static int musicProgressToTimer(int progress, int totalDuration) {
        // Inverse of getMusicProgressPercentage, truncated to whole seconds. Example: progress 50
        // of 181,500 ms uses 181 s; 90.5 s becomes 90 and is returned as 90,000 ms.
        int currentDuration;
        totalDuration = totalDuration / 1000;
        currentDuration = (int) ((((double)progress) / 100) * totalDuration);

        // return current duration in milliseconds
        return currentDuration * 1000;
    }

    /**
     * Retorna o Uri de um arquivo no sistema de arquivo local
     * @param filePath Arquivo local.
     * @return Uri do FileProvider do aplicativo para o arquivo.
     */
    public static Uri getUriForFile(Context context, File filePath) {
        // The authority must match the FileProvider the app declares, and the file must lie under
        // one of its configured paths. Otherwise FileProvider throws IllegalArgumentException.
        return FileProvider.getUriForFile(
                context,
                "com.tortenor.pocketterco.fileprovider",
                filePath
        );
    }

    /**
     * Prefers the app-specific external Music folder when storage is mounted, falling back to
     * internal files. The mkdirs result is ignored, so the returned folder may not exist.
     */
    public static File getPastaParaArquivo(Context contexto, String pasta) {
        File folder;
        String nomeDaPasta = "";

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File dir = contexto.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            nomeDaPasta = dir != null
                    ? dir.getAbsolutePath() + File.separator + pasta
                    : contexto.getFilesDir().getAbsolutePath() + File.separator + pasta;
        } else {
            nomeDaPasta = contexto.getFilesDir().getAbsolutePath() + File.separator + pasta;
        }

        folder = new File(nomeDaPasta);
        if (!folder.exists()) folder.mkdirs();

        return folder;
    }

    /**
     * Cria a estrutura de pastas necessárias para a utilização do aplicativo.
     * @param contexto Contexto do aplicativo.
     */
    public static void inicializarPastasDoApp(Context contexto) {
        // Cria pasta de músicas
        getPastaParaArquivo(contexto, "musica");

        // Pasta para guardar orações salvas
        getPastaParaArquivo(contexto, "oracao");
    }

    /**
     * Salva conteúdo para arquivo.
     * @param contexto Contexto da Activity que invoca esta função.
     * @param conteudo Conteúdo a ser salvo no arquivo.
     * @param nomeDoArquivo Nome que terá o arquivo.
     */
    public static void salvarParaArquivo(final Context contexto, final String conteudo, final String nomeDoArquivo) {
        // Returns before the write ends, so a check right after may not see the file. Failures are
        // only printed. MODE_PRIVATE replaces any existing content, and getBytes uses the platform
        // default charset, UTF-8 on Android.
        new Thread(() -> {
            FileOutputStream fos = null;
            try {
                // Salva dentro do diretório do aplicativo, inacessível por outros aplicativos
                fos = contexto.openFileOutput(nomeDoArquivo, Context.MODE_PRIVATE);
                fos.write(conteudo.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Verifica se determinado arquivo existe no sistema de arquivo local.
     * @param nomeDoArquivo Nome do arquivo a ser encontrado.
     * @return Se o arquivo existe
     */
    public static boolean arquivoExiste(final Context contexto, String nomeDoArquivo) {
        // Busca dentro do diretório do aplicativo, inacessível por outros aplicativos
        File localFile = contexto.getFileStreamPath(nomeDoArquivo);
        // The name must be a bare file name: getFileStreamPath, like openFileOutput, rejects path
        // separators with IllegalArgumentException.
        return localFile != null && localFile.exists();
    }

    /**
     * Devolve local do arquivo com o prefixo 'file://' no caminho.
     * @param nomeDoArquivo Nome do arquivo a ser encontrado.
     * @return Caminho do arquivo, ou null se ele não existir
     */
    public static String obtemCaminhoDoArquivo(final Context contexto, String nomeDoArquivo) {
        // Busca dentro do diretório do aplicativo, inacessível por outros aplicativos
        File localFile = contexto.getFileStreamPath(nomeDoArquivo);
        if (localFile != null && localFile.exists()) {
            return "file://" + localFile.getAbsolutePath();
        }
        return null;
    }

    /**
     * Função utilizada para ir até um link da internet fora do aplicativo.
     * Esta função pode apresentar uma mensagem de confirmação.
     * @param contexto Contexto da Activity que chamou a função.
     * @param link Link a ser aberto.
     * @param mensagem Mostra um caixa de confirmação primeiro.
     * @param completion Executado após a confirmação na caixa de diálogo.
     */
    public static void abreLinkForaDoApp(final Context contexto, final String link, boolean mensagem, final Completion completion) {
        // The connectivity value can be null before its first update, and Boolean.TRUE.equals
        // treats that as offline. The toasts cast contexto, so it must be an Activity.
        if (Boolean.TRUE.equals(PocketTercoApplication.getConnectivityObserver().isConnected().getValue())) {
            if (mensagem) {
                new MaterialDialog.Builder(contexto)
                        .title(R.string.action_link)
                        .content(R.string.msg_abrir_link_fora)
                        .positiveText(R.string.action_sim)
                        .onPositive((dialog, which) -> {
                            dialog.dismiss();
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                contexto.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                PocketToast.showShortFailToast((Activity) contexto, contexto.getString(R.string.msg_nenhum_app_para_abrir_link));
                            }
                            // Runs after the attempt whether or not an app opened the link. The
                            // branch without confirmation never calls completion.
                            if (completion != null) completion.completion(contexto);
                        })
                        .negativeText(R.string.action_nao)
                        .show();
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    contexto.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    PocketToast.showShortFailToast((Activity) contexto, contexto.getString(R.string.msg_nenhum_app_para_abrir_link));
                }
            }
        } else {
            PocketToast.showShortFailToast((Activity) contexto, contexto.getString(R.string.msg_sem_conexao));
        }
    }

    public static void abreURLDentroDoApp(Context contexto, String titulo, String link) {
        if (Boolean.TRUE.equals(PocketTercoApplication.getConnectivityObserver().isConnected().getValue())) {
            WebView webView = new WebView(contexto);
            webView.loadUrl(link);
            new MaterialDialog.Builder(contexto)
                    .title(titulo)
                    .customView(webView, true)
                    .positiveText(R.string.action_fechar)
                    .build().show();
        } else {
            PocketToast.showShortFailToast((Activity) contexto, contexto.getString(R.string.msg_sem_conexao));
        }
    }

    /**
     * Função chamada para mandar para outro app a string desejada.
     * Textos grandes são enviados como arquivo.
     */
    public static void compartilharTexto(Context contexto, String assunto, String conteudo) {

        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            if (assunto != null && !assunto.isEmpty()) {
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, assunto);
            }

            // Obtendo o tamanho do conteúdo a ser compartilhado
            int tamanhoMensagem = conteudo.getBytes().length;

            // 1024 * 512 = 524,288 bytes. Anything at or above that goes through a file. Intent
            // extras travel in a Binder transaction, whose buffer is about 1 MB for the whole
            // transaction.
            if (tamanhoMensagem < 1024 * 512) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, conteudo);
            } else {
                File cacheDir = new File(contexto.getCacheDir(), "textos");
                cacheDir.mkdirs();
                // The file name is fixed, so each large share overwrites the previous file in the
                // cache.
                File file = new File(cacheDir, "compartilhamento.txt");

                // Cria o stream para preenchimento do arquivo com o conteúdo a ser compartilhado
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(conteudo.getBytes());
                }

                Uri arquivoUri = getUriForFile(contexto, file);
                if (arquivoUri != null) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, arquivoUri);
                    // Lets the receiving app read the content URI without its own access to this
                    // app's cache.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }

            contexto.startActivity(Intent.createChooser(shareIntent, "Compartilhar com"));
        } catch (android.content.ActivityNotFoundException ex) {
            if (contexto instanceof Activity) {
                PocketToast.showShortFailToast((Activity) contexto, "Nenhum aplicativo de compartilhamento encontrado.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (contexto instanceof Activity) {
                PocketToast.showShortFailToast((Activity) contexto, "Erro ao preparar o compartilhamento.");
            }
        }
    }

    /**
     * The path must lie under the FileProvider's configured paths, or getUriForFile throws.
     */
    public static void compartilharAudio(Context contexto, String absolutePathToFile) {
        Intent audioIntent = new Intent(android.content.Intent.ACTION_SEND);
        audioIntent.setType("audio/*");

        File file = new File(absolutePathToFile);
        Uri fileUri = getUriForFile(contexto, file);

        audioIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        audioIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        contexto.startActivity(Intent.createChooser(audioIntent, "Compartilhar com"));
    }

    public static void enviarEmail(Context contexto, String assunto, String conteudo) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // Campo email de destino
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{EMAIL_CONTACT});
        // Campo assunto da mensagem
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, assunto);
        // Conteudo da mensagem
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, conteudo);

        // The message/rfc822 type limits the chooser to apps that handle email messages.
        emailIntent.setType("message/rfc822");
        contexto.startActivity(Intent.createChooser(emailIntent, "Enviar com"));
    }

    public static String getVersionName(Context contexto) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = contexto.getPackageManager().getPackageInfo(contexto.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageInfo.versionName;
    }

    public static boolean contanisIgnoreAccents(String texto, String busca) {
        // Normalizar o texto para remover os acentos, exemplo: á = a.
        texto = Normalizer.normalize(texto, Normalizer.Form.NFD);
        busca = Normalizer.normalize(busca, Normalizer.Form.NFD);

        // Transformando o resultado em minúsculo e retirando os indicadores de acentuação
        texto = texto.replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
        busca = busca.replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();

        return texto.contains(busca);
    }

    /**
     * Função invocada para esconder o teclado.
     */

    public static void esconderTeclado(Context context) {
        // Only an Activity has a focused view to take the window token from; other contexts do
        // nothing.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            View view = activity.getCurrentFocus();
            // Não há nada para diminuir o teclado
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
    }
}
