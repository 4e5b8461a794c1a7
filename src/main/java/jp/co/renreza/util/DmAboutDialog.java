/*
 * Builds and shows an about dialog for the calling app. Three of the four show overloads delegate
 * to the three-argument form. That form reads the app's package name and version from the
 * PackageManager, builds one message string in Japanese or English depending on the default
 * locale, optionally attaches a scaled icon, and shows an AlertDialog with a single OK button. The
 * class keeps no state beyond constant text, so each call builds a fresh dialog.
 */
package jp.co.renreza.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Locale;

/**
 * [概要]<br>
 * 「このアプリケーションについて」ダイアログを表示するための汎用クラスです。<br>
 * ＜使用方法＞<br>
 * Activityから以下のように呼び出すとダイアログが表示されます。<br>
 * ・DmAboutDialog.show(this);<br>
 * ＜使用例＞<br>
 *  DmAboutDialog.show(this, null, R.drawable.app_icon); のように第3引数にdrawable
 *  のリソースIDを渡すと、ダイアログにアイコンが表示されます。<br>
 * <br>
 * ＜使用条件など＞<br>
 * デフォルトロケールが日本(ja_JP)の場合は日本語、それ以外は英語で表示します。<br>
 *
 */
public class DmAboutDialog {
    /**
     * Each _JA/_EN pair is chosen together by the locale check in show; the %s in the package and
     * version templates takes the value read from PackageInfo.
     */
    private static final String TITLE_JA = "このアプリケーションについて";
    private static final String TITLE_EN = "About this application";
    private static final String PACKAGE_NAME_JA = "パッケージ名：\n%s \n\n";
    private static final String PACKAGE_NAME_EN = "Package name：\n%s \n\n";
    private static final String VERSION_JA = "バージョン：%s \n\n";
    private static final String VERSION_EN = "Version：%s \n\n";
    private static final String COPYRIGHT = "Copyright(C) 2011, Example Software Ltd.  \nAll rights reserved \n\n";
    /**
     * Disclaimer lines are appended with no separator, so each entry's own trailing spaces and
     * newlines decide the layout; in this array only the header entry carries a newline.
     */
    private static final String[] DISCLAIMER_JA = {
        "[免責事項]\n",
        "ソフトウェアは「現状のまま」で、明示であるか",
        "暗黙であるかを問わず、何らの保証もなく提供されます。",
        "ここでいう保証とは、商品性、特定の目的への適合性、",
        "および権利非侵害についての保証も含みますが、それに",
        "限定されるものではありません。 作者または著作権者は、",
        "契約行為、不法行為、またはそれ以外であろうと、",
        "ソフトウェアに起因または関連し、あるいはソフトウェア",
        "の使用またはその他の扱いによって生じる一切の請求、",
        "損害、その他の義務について何らの責任も負わないものとします。",
        };
    private static final String[] DISCLAIMER_EN = {
            "[DISCLAIMER]\n",
            "THE SOFTWARE IS PROVIDED \"AS IS\", WITHOUT ",
            "WARRANTY OF ANY KIND, EXPRESS OR IMPLIED, ",
            "INCLUDING BUT NOT LIMITED TO THE WARRANTIES OF ",
            "MERCHANTABILITY, FITNESS FOR A PARTICULAR ",
            "PURPOSE AND NONINFRINGEMENT. IN NO EVENT SHALL ",
            "THE AUTHORS OR COPYRIGHT HOLDERS BE LIABLE FOR ",
            "ANY CLAIM, DAMAGES OR OTHER LIABILITY, WHETHER ",
            "IN AN ACTION OF CONTRACT, TORT OR OTHERWISE, ",
            "ARISING FROM, OUT OF OR IN CONNECTION WITH THE ",
            "SOFTWARE OR THE USE OR OTHER DEALINGS IN THE SOFTWARE\n\n",
        };

    /**
     * ダイアログを表示します。
     *
     * @param context DmAboutDialogを表示するActivity
     */
    public static void show(Context context) {
        // Passing null and 0 makes the full overload skip both the extra message and the icon.
        show(context, null, 0);
    }

    /**
     * ダイアログを表示します。
     *
     * @param context DmAboutDialogを表示するActivity
     * @param msg このアプリに関する情報を記載したテキストメッセージ
     */
    public static void show(Context context, String msg) {
        show(context, msg, 0);
    }

    /**
     * App Icon付きダイアログを表示します。
     *
     * @param context DmAboutDialogを表示するActivity
     * @param iconId アイコンのdrawableリソースID
     */
    public static void show(Context context, int iconId) {
        show(context, null, iconId);
    }

    /**
     * ダイアログを表示します。
     *
     * @param context DmAboutDialogを表示するActivity
     * @param msg このアプリに関する情報を記載したテキストメッセージ
     * @param iconId アイコンのdrawableリソースID（0の場合はアイコンなし）
     */
    public static void show(
            Context context,
            String msg,
            int iconId) {

        // Both values start empty so that, if the lookup below fails, the dialog still shows with
        // blank package and version fields.
        PackageManager pm = context.getPackageManager();
        String packageName = "";
        String versionName = "";

        try {
            // PackageInfoを取得する
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);

            // 取得したPackageInfoから表示したい情報を取り出す
            packageName = packageInfo.packageName;
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is only printed, and execution continues with whatever values were
            // assigned before the exception.
            e.printStackTrace();
        }

        // ダイアログを表示する
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        StringBuilder sb = new StringBuilder();

        // Only an exact ja_JP default locale selects Japanese; for example plain ja or en_US both
        // fall to the English branch.
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            // 日本語の場合
            builder.setTitle(TITLE_JA);
            sb.append(String.format(PACKAGE_NAME_JA, packageName));
            sb.append(String.format(VERSION_JA, versionName));
            if (null != msg) {
                sb.append(msg).append("\n\n");
            }
            sb.append(COPYRIGHT);
            for (String disclaimer : DISCLAIMER_JA) {
                sb.append(disclaimer);
            }
        } else {
            // それ以外は英語デフォルト
            builder.setTitle(TITLE_EN);
            sb.append(String.format(PACKAGE_NAME_EN, packageName));
            sb.append(String.format(VERSION_EN, versionName));
            if (null != msg) {
                sb.append(msg).append("\n\n");
            }
            sb.append(COPYRIGHT);
            for (String disclaimer : DISCLAIMER_EN) {
                sb.append(disclaimer);
            }
        }
        builder.setMessage(sb.toString());

        // アイコンを表示
        if (0 != iconId) {
            // ダイアログに表示するアイコン用Bitmapを用意する
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            // The icon side is 48 multiplied by the display's scaledDensity and truncated to int,
            // so a scaledDensity of 1.5 gives a 72x72 pixel bitmap whatever the resource's own
            // size.
            final int iconSize = (int) (48 * displayMetrics.scaledDensity);
            Bitmap bmp = BitmapFactory.decodeResource(
                    context.getResources(),
                    iconId);
            // The final true enables filtering, which smooths the result when the decoded resource
            // is scaled up or down.
            Bitmap scaledBmp = Bitmap.createScaledBitmap(
                    bmp,
                    iconSize,
                    iconSize,
                    true);
            BitmapDrawable iconDrawable = new BitmapDrawable(scaledBmp);

            builder.setIcon(iconDrawable);
        }

        // The back key can close the dialog as well as the OK button.
        builder.setCancelable(true);
        builder.setNeutralButton("OK",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
