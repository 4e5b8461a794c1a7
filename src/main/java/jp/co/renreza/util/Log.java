/*
 * Wraps android.util.Log so that each call writes only when its level is enabled for LOGGABLE_TAG.
 * The tag the caller passes is still the one written on the output line. e, w and i pass the
 * message through unchanged. d and v first prefix it through additionalInfo with the thread name
 * and the caller's file, line, simple class name and method.
 */
package jp.co.renreza.util;

/**
 * [概要]<br>
 * Logのラッパークラスです。<br>
 * LOGGABLE_TAGに対してandroid.util.Log.isLoggable()が真となるレベルのログのみ出力します。<br>
 *<br>
 * ＜使用方法＞<br>
 * SDKのLogクラスの代わりにこのクラスを使用します。<br>
 * 出力レベルは端末側で以下のように設定できます。<br>
 * &gt; adb shell setprop log.tag.RENREZA DEBUG<br>
 *<br>
 * d()、v()では呼び出し元のスレッド名、ファイル名、行番号、クラス名、メソッド名をメッセージに付加します。<br>
 * スタックトレースを取得するため、頻繁に呼ばれる処理では負荷に注意してください。<br>
 *<br>
 */
public class Log {
    public static String TAG = "DEBUG";
    /**
     * This public field is the property name that gates all five levels, whatever tag callers
     * pass.
     */
    public static String LOGGABLE_TAG = "RENREZA";
    public static void e(String tag, String msg) {
        if (android.util.Log.isLoggable(LOGGABLE_TAG, android.util.Log.ERROR)) {
            android.util.Log.e(tag, msg);
        }
    }    
    public static void w(String tag, String msg){
        if (android.util.Log.isLoggable(LOGGABLE_TAG, android.util.Log.WARN)) {
            android.util.Log.w(tag, msg);
        }
    }
    public static void i(String tag, String msg){
        if (android.util.Log.isLoggable(LOGGABLE_TAG, android.util.Log.INFO)) {
            android.util.Log.i(tag, msg);
        }
    }
    public static void d(String tag, String msg){
        if (android.util.Log.isLoggable(LOGGABLE_TAG, android.util.Log.DEBUG)) {
            android.util.Log.d(tag, additionalInfo(msg));
        }
    }
    public static void v(String tag, String msg){
        if (android.util.Log.isLoggable(LOGGABLE_TAG, android.util.Log.VERBOSE)) {
            android.util.Log.v(tag, additionalInfo(msg));
        }
    }
    private static String additionalInfo(String msg){
        StringBuilder sb = new StringBuilder();
        Thread thread = Thread.currentThread();
        sb.append("(").append(thread.getName()).append(")");
        // 要素4がd()/v()の呼び出し元
        StackTraceElement[] ste = thread.getStackTrace();
        // Index 4 is the caller only when this method is reached directly from d() or v(); any
        // other call path would report a different frame.
        sb.append("[").append(ste[4].getFileName());
        sb.append(" ").append(ste[4].getLineNumber()).append("] ");
        String className = ste[4].getClassName();
        // lastIndexOf gives -1 for a class with no package, so adding 1 keeps the whole name,
        // while jp.co.renreza.util.Foo becomes Foo.
        sb.append(className.substring(className.lastIndexOf(".")+1)).append("#");
        sb.append(ste[4].getMethodName()).append(" ");
        sb.append(msg);
        return sb.toString();
    }
}
