/*
 * Opens a PDF named in the launching intent, downloads it to a folder under DCIM and shows it in
 * an embedded PDFView. The save path is built from the header title and accepted only if it
 * resolves inside that folder. The download runs on a worker thread, and its completion sets
 * downloaded and loads the file on the UI thread, after which the download button hands the file
 * to an external viewer. A receiver for DownloadManager completion broadcasts opens the same path.
 * onResume checks the login again off the main thread and sends the user to LoginView when that
 * fails.
 */
package com.soldavex.app.main;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import com.soldavex.app.R;
import com.soldavex.app.include.Utils;
import com.soldavex.app.login.LoginView;
import com.soldavex.app.session.DataManager;
import com.soldavex.app.session.User;
import com.soldavex.app.view.LoadingDialogView;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;
import java.io.IOException;

/**
 * Downloads a PDF file and displays it
 */
public class MainPdfView extends Activity {
    private PDFView pdfView;
    private Button downloadBtn;
    private LoadingDialogView pDialog;
    /**
     * Replaced from the onResume worker thread when the login token has expired.
     */
    private User cUser;
    private String referrer;

    private String pdfUri;
    private String pdfSavePath;
    private String headerTitle;
    private String downloadDir;
    /**
     * Set on the UI thread once the download completes; the download button does nothing until it
     * is true.
     */
    private boolean downloaded;

    private BroadcastReceiver ridBroadcast;

    private DownloadManager downloadManager;

    /**
     * Built when the instance is created, from the external storage root; initPdfFolder creates
     * this folder along with downloadDir.
     */
    private String cacheDir = Environment.getExternalStorageDirectory() + "/myIDCache/pdf";


    @Override
    /** Start Activity Method */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_pdf);

        pDialog = new LoadingDialogView(this);

        // Change Status Bar Color
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.status_bar_bg);

        Resources r = getResources();

        /* Receive Data from Parent Intent */
        Intent intent = getIntent();
        // A null or empty pdf_uri means startDownloadPDF downloads nothing.
        pdfUri = intent.getStringExtra("pdf_uri");
        cUser = (User) intent.getSerializableExtra("user");
        referrer = (String) intent.getSerializableExtra("referrer");
        headerTitle = intent.getStringExtra("title");

        /* Set Background */
        RelativeLayout main_bg = (RelativeLayout) findViewById(R.id.main_detail_bg);
        BitmapDrawable bmp = new BitmapDrawable(r,
                Utils.readBitMap(this, R.drawable.bg));
        // setBackground exists only from API 16, so older versions use the older setter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            main_bg.setBackgroundDrawable(bmp);
        } else {
            main_bg.setBackground(bmp);
        }

        /* Defining Layout*/
        TextView header = (TextView) findViewById(R.id.detail_header);
        pdfView = (PDFView) findViewById(R.id.detail_content);
        
        ImageButton back = (ImageButton) findViewById(R.id.detail_back);
        back.setOnClickListener(new backButtonListener());
        
        header.setTextColor(r.getColor(R.color.header));
        header.setShadowLayer(1.5f, 0, 0, r.getColor(R.color.header_sd));
        header.setText(headerTitle);

        // Files are saved under DCIM/myID_pdf on external storage; resolveSavePath joins this
        // folder with the header title.
        downloadDir = Environment.getExternalStorageDirectory() + File.separator  + Environment.DIRECTORY_DCIM + File.separator + "myID_pdf";

        //setup download
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        downloadBtn = (Button) findViewById(R.id.download_btn);
        downloadBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Runs only after startDownloadPDF accepted a save path and the download finished.
                // It shows the download-complete toast and opens the file.
                if (!Utils.stringIsNullOrEmpty(pdfUri) && pdfSavePath != null && downloaded) {
                    // The dialog is shown and dismissed around the openFile call on the same
                    // thread.
                    pDialog.show();
                    Toast.makeText(MainPdfView.this, R.string.download_complete, Toast.LENGTH_SHORT)
                            .show();
                    openFile(pdfSavePath);
                    pDialog.dismiss();
                }
            }
        });

        // Registered before the download starts; onDestroy unregisters it.
        registerReceiver(receiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        startDownloadPDF();


        /* Save record */
        DataManager.saveAction("pdfView", "PdfView",
                DataManager.UserEvent.VIEW, cUser);
    }

    private void openFile(String fileUrl) {
        Intent intent = new Intent();
        // Lets the viewer activity start in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // The MIME type is guessed from the extension of the file name, spaces and Chinese included.
        // An unknown extension gives a null type, and the viewer lookup may then fail into the
        // toast below.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                fileUrl.substring(fileUrl.lastIndexOf('.') + 1).toLowerCase());
        intent.setDataAndType(Uri.fromFile(new File(fileUrl)), mimeType);
        try {
            startActivity(intent);
        } catch (Exception e) {
            // Any failure to start a viewer, including no matching app, ends in this toast.
            Toast.makeText(this, "open file fail", Toast.LENGTH_SHORT).show();
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(
                    DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {

                // The path is built again from headerTitle rather than taken from the broadcast,
                // and a rejected path ends the handling silently.
                String savedPath = resolveSavePath();
                if (savedPath == null) {
                    return;
                }
                Toast.makeText(MainPdfView.this, R.string.download_complete, Toast.LENGTH_SHORT)
                        .show();
                openFile(savedPath);
            } else if (intent.getAction().equals(
                    DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
                Toast.makeText(MainPdfView.this, R.string.up_loading, Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**
     * Returns downloadDir/headerTitle only when its canonical form starts with downloadDir's
     * canonical form plus a separator. Example: "notes.pdf" resolves to .../myID_pdf/notes.pdf and
     * is accepted; "../x.pdf" resolves to .../DCIM/x.pdf and gives null. The trailing separator
     * keeps a sibling folder such as myID_pdf2 from matching. An IOException also gives null.
     */
    private String resolveSavePath() {
        String path = downloadDir + "/" + headerTitle;
        try {
            String base = new File(downloadDir).getCanonicalPath() + File.separator;
            if (new File(path).getCanonicalPath().startsWith(base)) {
                return path;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void startDownloadPDF() {
        if (Utils.stringIsNullOrEmpty(pdfUri)) {
            return;
        }
        // The path is fixed here, before the worker thread starts, so complete() and the button
        // read the same value.
        pdfSavePath = resolveSavePath();
        if (pdfSavePath == null) {
            return;
        }
        // Dismissed only inside complete(), on the UI thread.
        pDialog.show();
        // The download runs off the main thread. complete() is called on this worker thread, so
        // it hands the dialog and PDFView to the UI thread.
        new Thread() {
            @Override
            public void run() {
                // Creates the target folder before writing to it.
                initPdfFolder();
                Utils.httpDownload(pdfUri, pdfSavePath, new Utils.HttpDownloadProgress() {

                    @Override
                    public void start(int total) {
                    }

                    @Override
                    public void progress(int downloadedBytes) {

                    }

                    @Override
                    public void complete() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Set on the UI thread, the same thread the download button's
                                // click handler reads it on.
                                downloaded = true;
                                pDialog.dismiss();

                                pdfView.fromFile(new File(pdfSavePath)).load();
                            }
                        });
                    }
                });
            }
        }.start();


    }

    /**
     * Creates the cache and download folders only when external storage is mounted; folders that
     * already exist are left untouched.
     */
    public void initPdfFolder() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File fCache = new File(cacheDir);

            if (!fCache.exists()) {
                fCache.mkdirs();
            }
            File fBook = new File(downloadDir);

            if (!fBook.exists()) {
                fBook.mkdirs();
            }
        }
    }

    /**
     * Inner Button Click Event Listener Class
     */
    private class backButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Logs the tap before closing the activity.
            DataManager
                    .saveAction("pdfView", "BackButton",
                            DataManager.UserEvent.CLICK, cUser);
            finish();
        }
    }

    /* Called when the view is destroyed */
    @Override
    public void onDestroy() {

        if (ridBroadcast != null) {
            unregisterReceiver(ridBroadcast);
        }
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only when a network is available; otherwise the stored user is kept as it is.
        if (DataManager.checkNetwork(getBaseContext())) {
            /* Initialize Data */
            new Thread() {
                private boolean isLogin;

                @Override
                public void run() {
                    try {
                        /* Check Login  */
                        if (cUser.tokenOverdue()) {
                            isLogin = DataManager
                                    .fetchLogin(cUser.schCode, cUser.login,
                                            cUser.pwd);
                            cUser = DataManager
                                    .getLoginByUserToken(cUser.userToken);
                        } else
                            isLogin = true;

                        // Config and advertisements are fetched for the current user's school and
                        // user type.
                        DataManager.fetchLocalIPAddress();

                        /* Fetch Config */
                        DataManager.fetchConfig(cUser.schID, cUser.userType);
                        DataManager.fetchAdvertisement(cUser.schID,
                                cUser.userType, cUser.userToken);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // isLogin starts false, so an exception thrown before it is set, for
                        // example inside fetchLogin, also sends the user to LoginView; an
                        // exception after it is set to true does not.
                        if (!isLogin) {
                            Intent intent = new Intent(getApplicationContext(),
                                    LoginView.class);
                            intent.putExtra("schID", "");
                            intent.putExtra("addNew", "");
                            // Passes the current user object on to the login screen.
                            intent.putExtra("currentUser", cUser);
                            startActivity(intent);
                            finish();
                        }
                    }
                }

            }.start();
        }
    }

    private void saveInputValueToReplyData() {
    }

    private boolean hasSelectedReply() {
        return false;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        /* Check Network Available */
        if (event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
            if (DataManager.checkNetwork(getBaseContext())) {
                new Thread() {
                    public void run() {
                        try {
                            if (DataManager.sendActionCache()) {
                                DataManager.clearActionCache();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        }

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back closes the activity, and the event is still passed to the superclass
            // afterwards.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /* Called when the view is paused */
    @Override
    public void onPause() {
        super.onPause();

    }

}
