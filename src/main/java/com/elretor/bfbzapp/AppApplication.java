/*
 * Holds process-wide state: onCreate stores a static application context and instance, installs a
 * default crash handler, and registers a notification-click handler with the Umeng PushAgent. A
 * crash goes through crashHandler to writeCrashLog, which appends the stack trace to a per-day
 * file under external storage only when LogConfig.logEnabled is set; the handler then shows a
 * toast and finishes every activity held by ActivityStack. A notification click is routed by the
 * top activity of ActivityStack and the stored login flag, to SplashActivity or MainActivity with
 * a "jump" extra of "message". getInstance and getAppContext return null until onCreate has run.
 */
package com.elretor.bfbzapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.Toast;

import com.elretor.bfbzapp.api.LogConfig;
import com.elretor.bfbzapp.share.ConfigPrefs;
import com.elretor.bfbzapp.share.DateUtils;
import com.elretor.bfbzapp.ui.activity.MainActivity;
import com.elretor.bfbzapp.ui.activity.SplashActivity;
import com.elretor.bfbzapp.ui.releasead.MessageFragment;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;

public class AppApplication extends Application {
    /**
     * Static so that code without its own Context, such as ApiClient, can use one; assigned in
     * onCreate.
     */
    private static Context appContext;

    private static final String logDir = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/Bfbz/log/";

    /**
     * Evaluated once, when the class is initialised, so every crash written during one process run
     * goes to the same file.
     */
    private static final String logFileName = DateUtils.getCurrentDate() + ".txt";
    private PushAgent pushAgent;
    /**
     * Refreshed from the ConfigPrefs key "isLogined" at the start of each launchApp call, then
     * used to choose the route.
     */
    private boolean isLoggedIn;
    private static AppApplication instance;

    public static AppApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Must run after pushAgent is assigned, because the last step registers the handler on it.
     */
    private void setupPushClickHandler() {
        UmengNotificationClickHandler clickHandler = new UmengNotificationClickHandler() {

            @Override
            public void dealWithCustomAction(Context context, UMessage msg) {
                // With no tracked activity, the app is started fresh through SplashActivity with
                // no extras. Otherwise MainActivity opens with jump=message, whatever the login
                // state. FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called on the
                // Application, not on an Activity.
                Activity activity = ActivityStack.getInstance().getTopActivity();
                if (activity == null) {
                    Intent intent = new Intent(getAppContext(), SplashActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getAppContext(), MainActivity.class);
                    intent.putExtra("jump", "message");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }

            @Override
            public void launchApp(Context context, UMessage uMessage) {
                try {
                    isLoggedIn = ConfigPrefs.getBoolean("isLogined", false);
                    Map<String, String> extra = uMessage.extra;
                    // Route table: no top activity opens SplashActivity. MainActivity on top with
                    // a logged-in user switches fragment in place with no new intent. MainActivity
                    // on top without login opens SplashActivity. Any other activity navigates only
                    // when the extra open_message equals "ok".
                    Activity activity = ActivityStack.getInstance().getTopActivity();
                    if (activity == null) {
                        Intent intent = new Intent(getAppContext(), SplashActivity.class);
                        intent.putExtra("jump", "message");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else if (activity instanceof MainActivity) {
                        if (isLoggedIn) {
                            ((MainActivity) activity).switchFragment(5);
                        } else {
                            Intent intent = new Intent(getAppContext(), SplashActivity.class);
                            intent.putExtra("jump", "message");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    } else {
                        // For an activity other than MainActivity, a click without open_message=ok
                        // does nothing and leaves the current screen as it is.
                        if (extra != null && extra.containsKey("open_message")
                                && extra.get("open_message").equals("ok")) {
                            if (isLoggedIn) {
                                Intent intent = new Intent(getAppContext(), MainActivity.class);
                                intent.putExtra("jump", "message");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(getAppContext(), SplashActivity.class);
                                intent.putExtra("jump", "message");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception during routing, for example from ConfigPrefs or the cast,
                    // falls back to the splash route with the message extra, so a click always
                    // leads somewhere.
                    Intent intent = new Intent(getAppContext(), SplashActivity.class);
                    intent.putExtra("jump", "message");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                }
            }
        };
        pushAgent.setNotificationClickHandler(clickHandler);
    }

    /**
     * Installed as the process default in onCreate. The trace is written first, then the toast is
     * shown, then every activity tracked by ActivityStack is finished.
     */
    private Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            writeCrashLog(ex);
            Toast.makeText(getApplicationContext(), "程序出错了",
                    Toast.LENGTH_SHORT).show();
            ActivityStack.getInstance().finishAll();

        }
    };

    // 将异常堆栈追加写入日志文件
    protected void writeCrashLog(Throwable ex) {
        // Nothing is written unless LogConfig.logEnabled is true, and it defaults to false.
        if (LogConfig.logEnabled) {
            String error = null;
            ByteArrayOutputStream baos = null;
            PrintStream printStream = null;
            try {
                // Renders the trace into memory through a PrintStream over a
                // ByteArrayOutputStream, then decodes it with the platform default charset.
                baos = new ByteArrayOutputStream();
                printStream = new PrintStream(baos);
                ex.printStackTrace(printStream);
                byte[] data = baos.toByteArray();
                error = new String(data);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (printStream != null) {
                        printStream.close();
                    }
                    if (baos != null) {
                        baos.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            File folder = new File(logDir);
            if (!folder.exists()) {
                // mkdirs also creates any missing parent directories; its result is not checked.
                folder.mkdirs();
            }
            File file = new File(folder, logFileName);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            FileOutputStream fos = null;
            try {
                // Opened in append mode, so two crashes on the same date add to one file instead
                // of the second replacing the first.
                fos = new FileOutputStream(file, true);
                fos.write(error.getBytes());
                if (fos != null) {
                    fos.close();
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both statics are assigned before the push handler is set up, because the handler's
        // intents are built with getAppContext.
        appContext = getApplicationContext();
        instance = this;
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        // pushAgent must be assigned here, before setupPushClickHandler uses it.
        pushAgent = PushAgent.getInstance(this);
        pushAgent.setDebugMode(false);
        // 点击通知的回调
        setupPushClickHandler();
    }

}
