/*
 * Downloads a list of images for one seal id and saves each one to the device gallery, extending
 * ImageLoadTask with a progress dialog and per-item results. doInBackground passes the ids to
 * loadImages, which sizes the dialog before the inherited load runs. cacheBytes saves fetched
 * bytes to the gallery and remembers the file, and deliverResult turns each load status into a
 * DownloadResult, saving a cached file when none was saved yet. Normal completion and cancellation
 * both end in finishTask, which dismisses the dialog, hands the collected results to the listener
 * and starts a MediaSyncThread for the saved files. setActivity must be called before execution
 * for the dialog to appear.
 */
package com.dordavia.play;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.config.MediaCache;
import app.util.MediaSyncThread;
import app.util.SaveUtils;
import httpsession.ContextHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 電子端末への保存を行う画像ダウンロードタスク
 */
public class ImageDownloadTask extends ImageLoadTask {

    /**
     * 画像ダウンロードの終了通知用リスナ
     */
    public interface OnTaskFinishedListener {
        /**
         * Receives the task's own results list, which holds only the items delivered so far when
         * the task was cancelled.
         */
        void onTaskFinished(ArrayList<DownloadResult> results);
    }

    /**
     * ダウンロード結果を保持するモデルクラス
     */
    public class DownloadResult {
        /**
         * Image id of the item, copied from the load result.
         */
        public String path;
        /**
         * 0 when a gallery file was obtained and 1 when none was. Load statuses 1, 3, 5 and 6 map
         * to 2, and load statuses 2 and 4 map to 3.
         */
        public int status;
    }

    /**
     * Stays null unless setActivity is called before the task starts, and then no progress dialog
     * is created.
     */
    private Activity activity;
    private ProgressDialog progressDialog;
    private OnTaskFinishedListener finishedListener;

    // ダウンロード結果保持用
    private ArrayList<DownloadResult> results = new ArrayList<>();
    /**
     * Files that cacheBytes saved to the gallery, keyed by image id, so that deliverResult does
     * not save the same image a second time.
     */
    private HashMap fileCache = new HashMap<String, File>();
    /**
     * Every gallery file obtained in deliverResult; it is handed to MediaSyncThread when the task
     * ends, and the thread is skipped if the list is empty.
     */
    private ArrayList savedFiles = new ArrayList<File>();
    /**
     * Timestamp passed to every SaveUtils save call.
     */
    private Date date;
    private ContextHolder contextHolder = ContextHolder.getInstance();

    /**
     * 本タスクのコンストラクタ
     * @param context
     * @param sealId
     * @param date 画像の保存時に渡す日時
     */
    public ImageDownloadTask(Context context, String sealId, Date date) {
        super(context, sealId, 0);
        this.date = date;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object doInBackground(Object[] objects) {
        // The background arguments are treated as image ids, so a non-String array fails this
        // cast.
        return loadImages((String[]) objects);
    }

    /**
     * {@inheritDoc}
     * プログレスダイアログの最大値を画像枚数に設定
     */
    @Override
    protected Integer loadImages(String... imageIds) {
        // The dialog is null when no activity was set. Otherwise its maximum becomes the id count,
        // so 12 ids give a bar out of 12.
        if(null != progressDialog)
            progressDialog.setMax(imageIds.length);
        return super.loadImages(imageIds);
    }

    /**
     * {@inheritDoc}
     *
     * ダウンロード結果を保持する処理を追加
     */
    @Override
    protected void deliverResult(LoadResult result) {
        // Results arriving after cancellation are dropped, so the listener only sees items
        // delivered before cancel.
        if(isCancelled())
            return;

        // Starts as 1. That value stays for a status 0 item with no file found or a failed save,
        // and for any load status outside 0 to 6.
        int diagnosticInfo = 1;
        switch (result.status) {
            case 0:
                // A file that cacheBytes already saved for this id is reused instead of being
                // saved again.
                File cachedFile = (File) fileCache.get(result.imageId);
                if (null == cachedFile) {
                    File file;
                    // Ids ending in the video extension are looked up in the "movie" media cache;
                    // all other ids come from the inherited cache.
                    if (result.imageId.endsWith(context.getString(R.string.file_extension_video))) {
                        file = MediaCache.getInstance(contextHolder.getAppContext(), "movie").getFileWithKey(sealId, result.imageId);
                    } else {
                        file = cache.getFileWithKey(sealId, result.imageId);
                    }
                    if (null != file) {
                        cachedFile = SaveUtils.saveFileToGallery(context, file, result.imageId, date);
                        // A failed gallery save leaves the item out of savedFiles and keeps its
                        // status at 1.
                        if (null == cachedFile) {
                            diagnosticInfo = 1;
                            break;
                        }
                    }
                }
                if (null != cachedFile) {
                    savedFiles.add(cachedFile);
                    diagnosticInfo = 0;
                }
                break;
            case 1:
            case 3:
            case 5:
            case 6:
                diagnosticInfo = 2;
                break;
            case 2:
            case 4:
                diagnosticInfo = 3;
                break;
        }

        // One entry is appended per delivered item, in delivery order.
        DownloadResult dlResult = new DownloadResult();
        dlResult.path = result.imageId;
        dlResult.status = diagnosticInfo;
        results.add(dlResult);
    }

    /**
     * {@inheritDoc}
     *
     * 電子端末へ保存する処理を追加
     */
    @Override
    protected boolean cacheBytes(String imageId, byte[] rawImage) {
        // The inherited caching still runs, but its return value is ignored; success depends only
        // on the gallery save.
        super.cacheBytes(imageId, rawImage);
        boolean isSuccess = false;
        // A successful save records the file so deliverResult can find it; a null file makes this
        // method return false.
        File file = SaveUtils.saveBytesToGallery(context, rawImage, imageId, date);
        if(null != file) {
            isSuccess = true;
            fileCache.put(imageId, file);
        }
        return isSuccess;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void finishLoad(Integer loaded) {
        // Runs on successful completion only; the cancel path reaches finishTask through
        // onCancelled instead.
        super.finishLoad(loaded);
        finishTask();
    }

    /**
     * {@inheritDoc}
     *
     * プログレスダイアログの進捗を表示
     */
    @Override
    protected void reportProgress(Integer... progress) {
        super.reportProgress(progress);
        // The reported value is shifted by one, so progress 0 shows as 1 on the bar.
        if(null != progressDialog)
            progressDialog.setProgress(progress[0] + 1);
    }

    /**
     * ダウンロードの完了処理
     */
    protected void finishTask() {
        // Shared by completion and cancellation: the dialog is dismissed first, then the listener
        // runs, then the sync thread starts.
        if(null != progressDialog)
            progressDialog.dismiss();

        if(null != finishedListener) {
            finishedListener.onTaskFinished(results);
        }

        // 保存したファイルを渡してスレッドを起動
        if(!savedFiles.isEmpty()) {
            // Runs only when at least one file was saved, and receives the same savedFiles list
            // along with the application context.
            Thread thread = new MediaSyncThread(contextHolder.getAppContext(), savedFiles);
            thread.start();
        }
    }

    /**
     * ダウンロード時に表示するプログレスダイアログ表示用のコンテキスト
     * @param context
     */
    public void setActivity(Activity context) {
        this.activity = context;
    }

    /**
     * タスク完了通知用のリスナを設定
     * @param listener
     */
    public void setListener(OnTaskFinishedListener listener) {
        this.finishedListener = listener;
    }

    /**
     * {@inheritDoc}
     *
     * プログレスダイアログの終了
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        finishTask();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostExecute(Object loaded) {
        finishLoad((Integer) loaded);
    }

    /**
     * {@inheritDoc}
     *
     * プログレスダイアログの表示
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(null != activity) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.incrementProgressBy(0);
            progressDialog.incrementSecondaryProgressBy(0);
            progressDialog.setCancelable(true);
            // Touching outside the dialog does not cancel it; only the back key or the negative
            // button does.
            progressDialog.setCanceledOnTouchOutside(false);

            // The back key and the negative button both call cancel(true), which may interrupt the
            // background work and leads to onCancelled and then finishTask.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true /* mayInterruptIfRunning */);
                }
            });
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    activity.getString(R.string.button_cancel),
                    new DialogInterface.OnClickListener() {
                        /**
                         * {@inheritDoc}
                         */
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancel(true /* mayInterruptIfRunning */);
                        }
                    });
            progressDialog.show();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onProgressUpdate(Object[] progress) {
        // Progress values are forwarded unchanged to reportProgress, which updates the dialog.
        reportProgress((Integer[]) progress);
    }
}
