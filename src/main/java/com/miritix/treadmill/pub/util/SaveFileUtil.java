/*
 * Downloads songs over HTTP into a music folder on external storage, and lists, checks and deletes
 * the files there. The constructor creates that folder and a progress dialog. downloadFile shows
 * the dialog, fetches the body as bytes and writes it with byte2File. It then dismisses the dialog
 * and tells the download listener whether the download finished or failed.
 */
package com.miritix.treadmill.pub.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;

import com.miritix.treadmill.pub.util.http.KiraParams;
import com.kira.kiralibrary.style.Mdialog;
import com.kira.kiralibrary.tools.UsualTools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xutils.common.Callback;
import org.xutils.x;

/**
 * 文件存取工具类
 *
 */
public class SaveFileUtil {

    public String sdDirS; // sd路径
    private Context context;
    public String dirPath; // 创建的二级目录路径
    private File firstDir; // 创建的二级目录
    private ProgressDialog dialog;

    /**
     * The context is cast to Activity for the progress dialog, so any other kind of Context throws
     * ClassCastException.
     */
    public SaveFileUtil(Context context) {
        sdDirS = Environment.getExternalStorageDirectory().toString();
        dirPath = sdDirS + "/mMusic/";
        this.context = context;
        firstDir = new File(sdDirS + "/mMusic"); // 实例化二级目录
        // 第一步判断文件夹是否存在，如果不存在则创建文件夹
        if (!firstDir.exists()) {
            firstDir.mkdirs();
        }
        dialog = Mdialog.createProgressDialog((Activity) context);
        dialog.setMessage("正在下载歌曲，请稍候...");
    }

    /**
     * Looks only in dirPath, so fileNames is a name relative to the music folder, as getFileNames
     * returns.
     */
    public boolean isHasFile(String fileNames) {
        File file = new File(dirPath, fileNames);
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    public String getDirPath() {
        return dirPath;
    }

    /**
     * 下载文件到sd卡
     */
    public void downloadFile(String url, String fileNames) {
        // Every download uses this one dialog, so the message shows the latest file and the first
        // call to finish dismisses it.
        dialog.setMessage("正在下载 " + fileNames + " ...");
        dialog.show();
        // Kept for this call's response, so a second download started meanwhile has its own target.
        final String path = dirPath + "/" + fileNames;
        KiraParams params = new KiraParams();
        params.setUri(url);
        params.setMultipart(true);
        x.http().get(params, new Callback.CommonCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] result) {
                // A file that could not be written is reported as a failed download.
                if (!byte2File(result, path)) {
                    onError(null, false);
                    return;
                }
                dialog.dismiss();
                if (downLoadListener != null) {
                    downLoadListener.onDownLoadFinish();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                UsualTools.showShortToast(context, "下载失败");
                dialog.dismiss();
                if (downLoadListener != null) {
                    downLoadListener.onDownLoadFail();
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });

    }

    /**
     * 删除本地文件
     */
    public void delFile(String fileNames) {
        // Does nothing when the name is not present, and whether delete succeeded is not reported.
        File file = new File(dirPath, fileNames);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 删除本地所有文件
     */
    public void delAllFiles() {
        String[] paths = getFileNames();
        // File.list returns null when the folder is missing or cannot be read, so in that case
        // nothing is deleted.
        if (paths == null) {
            return;
        }
        for (String path : paths) {
            delFile(path);
        }
    }

    /**
     * 遍历获取所有本地歌曲
     */
    public String[] getFileNames() {
        // Returns bare names rather than full paths, in the form delFile and isHasFile expect.
        return firstDir.list();
    }

    // 将网络返回的数据保存在文件中
    private boolean byte2File(byte[] buf, String filePath) {
        // saved turns true only after both the write and the flush succeed, so any exception
        // leaves it false and onSuccess reports a failure.
        boolean saved = false;
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        File file = null;
        try {
            file = new File(filePath);
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(buf);
            bos.flush();
            saved = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            // fos is closed on its own for the case where it was opened but bos was not. When bos
            // exists, closing it already closed fos, and this second close has no effect.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return saved;
    }


    private DownLoadListener downLoadListener;

    public void setDownLoadListener(DownLoadListener downLoadListener) {
        this.downLoadListener = downLoadListener;
    }

    public interface DownLoadListener {
        void onDownLoadFinish();

        void onDownLoadFail();
    }


}
