/*
 * Checks a server for a newer build of this app, downloads it to external storage and hands it to
 * the system installer only after verifying its package and signatures. Every onResume starts a
 * Check task, which reads the installed version in the background, fetches update JSON and
 * compares version codes on the UI thread. When the server build is newer, checkLocalApk decides
 * whether the file already on disk can be installed or a DownLoad task must fetch it. The one
 * downloadFile set in init is written by DownLoad and read by checkLocalApk, hasAppSignature and
 * install, while getVersion fills the packageManager and packageName that checkLocalApk needs
 * later.
 */
package com.oblalin.center;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.oblalin.Constants;
import com.oblalin.ParentActivity;
import com.smartown.oblalin.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateActivity extends ParentActivity {

    Toolbar toolbar;
    TextView versionInfoText;
    TextView versionLocalText;
    TextView versionNetText;
    TextView progresText;
    TextView gradeText;
    Button button;
    ProgressBar progressBar;

    PackageManager packageManager;
    File directory;
    File downloadFile;

    int verLocal;
    int verNet;
    /**
     * Starts at 1000, outside the 0 to 2 grades handled in Check, until the server's grade
     * replaces it.
     */
    int verGradeNet = 1000;
    String verGrade;
    String verNameLocal;
    String verNameNet;
    String verInfoNet;
    String packageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        init();
        findViews();
    }

    private void findViews() {
        toolbar = (Toolbar) findViewById(R.id.update_toolbar);
        versionInfoText = (TextView) findViewById(R.id.update_version_info);
        versionLocalText = (TextView) findViewById(R.id.update_version_local);
        versionNetText = (TextView) findViewById(R.id.update_version_net);
        button = (Button) findViewById(R.id.update_button);
        progressBar = (ProgressBar) findViewById(R.id.update_progress);
        progresText = (TextView) findViewById(R.id.update_progress_number);
        gradeText = (TextView) findViewById(R.id.update_grade);
        initViews();
    }

    private void init() {
        // Downloads go to a Oblalin folder on external storage, which is created on first use.
        directory = new File(Environment.getExternalStorageDirectory() + "/Oblalin");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        // The file name is fixed, so each download overwrites the previous one and checkLocalApk
        // only ever inspects this one path.
        downloadFile = new File(directory.getPath(), "Oblalin.apk");
    }

    private void initViews() {
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new task is created on each resume because an AsyncTask instance runs only once, so
        // coming back from the installer repeats the check.
        new Check().execute();
    }

    public void getVersion() {
        try {
            packageManager = getApplicationContext().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    getApplicationContext().getPackageName(), 0);
            // Runs from Check.doInBackground, so these fields are written off the UI thread and
            // read later in onPostExecute and checkLocalApk; on failure they keep their previous
            // values, such as verLocal 0 on a first run.
            verLocal = packageInfo.versionCode;
            verNameLocal = packageInfo.versionName;
            packageName = packageInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void install() {
        // The file is checked again at click time because it may have changed since checkLocalApk
        // or DownLoad inspected it, and a failing file is deleted so the next check offers a new
        // download.
        if (!hasAppSignature(downloadFile)) {
            downloadFile.delete();
            Toast.makeText(getApplicationContext(), "安装包校验失败，请重新下载", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(downloadFile), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    // Whether the archive is this app and signed with the same certificates as the installed app
    private boolean hasAppSignature(File apk) {
        try {
            PackageManager pm = getApplicationContext().getPackageManager();
            String ownPackage = getApplicationContext().getPackageName();
            // An archive that cannot be parsed yields null, which the test below treats as a
            // mismatch.
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !ownPackage.equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(ownPackage, PackageManager.GET_SIGNATURES);
            if (installed.signatures == null) {
                return false;
            }
            // Sets make the comparison order-independent: archive {A,B} against installed {B,A}
            // matches, but {A} against {A,B} does not, so an extra or missing certificate fails.
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            // Any lookup failure counts as not verified.
            return false;
        }
    }

    class Check extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            button.setText("正在检查新版本...");
        }

        @Override
        protected String doInBackground(Void... params) {
            // The local version is read here first so that onPostExecute can compare against it.
            getVersion();
            return netUtil.requestData(Constants.URL_UPDATE, null);
        }

        @Override
        protected void onPostExecute(String result) {
            int length = result.length();
            try {
                // An empty response leaves the screen as it was, with only the checking text set
                // in onPreExecute.
                if (length != 0) {
                    JSONObject jsonObject = new JSONObject(result);
                    // verCode is read as a string and parsed to an int, while grade is read
                    // directly as a JSON int.
                    verNet = Integer.parseInt(jsonObject.getString("verCode"));
                    verNameNet = jsonObject.getString("verName");
                    verInfoNet = jsonObject.getString("message");
                    verGradeNet = jsonObject.getInt("grade");
                    versionLocalText.setText(verNameLocal);
                    versionNetText.setText(verNameNet);
                    versionInfoText.setText(verInfoNet);
                    // Only a strictly higher server code counts as new: local 11 against server
                    // "12" takes this branch, and equal codes show the up-to-date state. Grade 2
                    // selects the urgent message, and a grade such as 5 falls to the default text.
                    if (verNet > verLocal) {
                        switch (verGradeNet) {
                            case 0:
                                verGrade = "发现新版本!应用优化升级，建议更新！";
                                break;
                            case 1:
                                verGrade = "发现新版本!增加新功能，建议更新！";
                                break;
                            case 2:
                                verGrade = "发现新版本!重要升级，请立即更新！否则无法正常使用！";
                                break;
                            default:
                                verGrade = "发现新版本!建议您及时更新到新版本！";
                        }
                        gradeText.setText(verGrade);
                        checkLocalApk();
                    } else {
                        gradeText.setText("已是最新版本，不用更新");
                        button.setText("已是最新版本，不用更新");
                        // The button stays visible with the up-to-date text but ignores taps.
                        button.setClickable(false);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // Offers to install an already downloaded APK if it is this app at the latest version, otherwise to download it
    private void checkLocalApk() {
        boolean downloaded = false;
        if (downloadFile.exists()) {
            // Relies on the packageManager and packageName filled by getVersion, so this must run
            // only after Check's background step.
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(downloadFile.getPath(), PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                String archivePackage = applicationInfo.packageName;
                int verLocalDown = packageInfo.versionCode;
                // A leftover file qualifies only if it is this package, compared
                // case-insensitively, at least the server version (a saved 12 or 13 against server
                // 12), and signed like the installed app; otherwise it is downloaded again.
                if (archivePackage.equalsIgnoreCase(packageName) && verLocalDown >= verNet
                        && hasAppSignature(downloadFile)) {
                    downloaded = true;
                }
            }
        }
        if (downloaded) {
            button.setText("检测到您已经下载了最新版本，点击安装!");
            // Each branch replaces the button's single click listener, so the last check to run
            // decides what a tap does.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    install();
                }
            });
        } else {
            button.setText("立即更新");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new DownLoad().execute();
                }
            });
        }
    }

    class DownLoad extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            progresText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(Constants.URL_DOWNLOAD);
            try {
                HttpResponse response = client.execute(get);
                HttpEntity entity = response.getEntity();
                long length = entity.getContentLength();
                InputStream inputStream = entity.getContent();
                FileOutputStream fileOutputStream = null;
                if (inputStream != null) {
                    // Opens the shared path for overwrite, so a partial file from a failed run is
                    // replaced rather than appended to.
                    fileOutputStream = new FileOutputStream(downloadFile);
                    byte[] b = new byte[1024];
                    int read = 0;
                    int count = 0;
                    while ((read = inputStream.read(b)) != -1) {
                        count += read;
                        // Multiplying by 100L keeps the product in long arithmetic: 512000 of
                        // 2048000 bytes gives 51200000 / 2048000 = 25 percent, and large counts do
                        // not overflow int.
                        int progress = (int) (count * 100L / length);
                        publishProgress(progress);
                        fileOutputStream.write(b, 0, read);
                    }
                }
                fileOutputStream.flush();
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progresText.setText(values[0] + "%");
            progressBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean downOk) {
            if (downOk) {
                progresText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "下载完成！" +
                        "正在跳转到安装程序！", Toast.LENGTH_SHORT).show();
                button.setText("下载完成，点击安装!");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        install();
                    }
                });
                // The button is switched to install and the installer is also launched at once, so
                // the button remains as a retry if the user backs out.
                install();
            } else {
                // On failure the button keeps its download listener, so another tap restarts the
                // download.
                Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
