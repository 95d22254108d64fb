/*
 * Initializes libraries and long-running services each time the process starts. onCreate sets up
 * the xUtils and player libraries and loads the saved user id from AppConfig into
 * AppConstant.USERID. It then starts the socket and device services and crash reporting. Each
 * service is started only when ServiceTools reports that it is not already running. Crash reports
 * are uploaded only from the process whose name matches the package name.
 */
package com.miritix.treadmill.pub;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.alivc.player.AliVcMediaPlayer;
import com.miritix.treadmill.service.DeviceService;
import com.miritix.treadmill.service.SocketService;
import com.kira.kiralibrary.tools.ServiceTools;
import com.kira.kiralibrary.tools.UsualTools;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.xutils.x;

/**
 * 初始化一些服务
 */

public class MyApplication extends Application{
    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
        AliVcMediaPlayer.init(getApplicationContext());
        UsualTools.isShowPrintMsg=true;
        AppConfig appConfig=new AppConfig(getApplicationContext());
        AppConstant.USERID=appConfig.getUserId();
        // A built-in account only where the treadmill.user setting names one (the start and the tests: 1).
        AppConstant.USERID=Integer.getInteger("treadmill.user", AppConstant.USERID);
        startService();
        startDeviceService();
        initBugly();
    }
    //开启service
    private void startService(){
        ServiceTools tools=new ServiceTools();
        boolean isWork=tools.isServiceWork(this,"com.miritix.treadmill.service.SocketService");
        if (!isWork){
            tools.startService(this,"com.miritix.treadmill.service.SocketService","com.miritix.treadmill",SocketService.class);
        }
    }
    //设备Service
    private void startDeviceService(){
        ServiceTools tools=new ServiceTools();
        boolean isWork=tools.isServiceWork(this,"com.miritix.treadmill.service.DeviceService");
        if (!isWork){
            tools.startService(this,"com.miritix.treadmill.service.DeviceService","com.miritix.treadmill",DeviceService.class);
        }
    }

    private void initBugly() {
        Context context = getApplicationContext();
        // 获取当前包名
        String packageName = context.getPackageName();
        // 获取当前进程名
        String processName = getProcessName(android.os.Process.myPid());
        // 设置是否为上报进程
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        // A null name means /proc could not be read. That case is treated as the main process, so
        // reporting still uploads.
        strategy.setUploadProcess(processName == null || processName.equals(packageName));
        // 初始化Bugly
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", true, strategy);
    }

    private String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            // cmdline holds the process name followed by NUL bytes. readLine returns the whole
            // content, and trim strips those trailing NULs because it removes every character at
            // or below a space.
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        // Reached only after an exception. The caller then treats this process as the upload
        // process.
        return null;
    }
}
