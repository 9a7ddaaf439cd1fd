/*
 * Collects log files from a path, zips the newest few and uploads the archive with a signed HTTP
 * request, tracking the outcome in the inherited task status, error code and report map. execute()
 * drives the work: it checks and normalises params through checkParams(), lists files newest-first
 * with listFiles(), sums and limits their size, zips them with compressFiles() and sends the zip
 * through uploadToCos(). The params and reportParams maps are filled in the constructor and then
 * updated along this path. report() sends reportParams only once the task has reached a final
 * status, then marks it UPLOAD so the same result is not reported twice.
 */
package com.tencent.kgvmp.upload;

import android.content.Context;
import android.util.Log;

import com.tencent.kgvmp.transceiver.TransceiverManager;
import com.tencent.kgvmp.config3.Config;
import com.tencent.kgvmp.config3.ErrorCode;
import com.tencent.kgvmp.config3.TaskStatus;
import com.tencent.kgvmp.net.CryptoUtil;
import com.tencent.kgvmp.util.FileUtil;
import com.tencent.kgvmp.util.HttpUtil;
import com.tencent.kgvmp.report2.ReportBase;
import com.tencent.kgvmp.task.BaseTask;
import com.tencent.kgvmp.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferFileTask extends BaseTask {
    /**
     * Kept from construction; no shown method reads it.
     */
    private Context context = null;
    /**
     * Tag used for every log line this task writes.
     */
    private String logTag = Config.logTag;


    /**
     * Copies msg into a fresh params map, so later defaults written by checkParams() change only
     * this task's copy. Every report key is preset to an empty string, so the report carries the
     * full key set even when execute() stops before filling some of them in.
     */
    public TransferFileTask(Context context, String name, long taskId, String type, Map<String, String> msg) {
        this.context = context;
        this.name = name;
        this.taskId = taskId;
        this.type = type;
        this.reportParams = new HashMap<String, String>();
        this.params = new HashMap<String, String>();
        this.params.putAll(msg);

        reportParams.put("taskid", String.valueOf(taskId));
        reportParams.put("event_id", CryptoUtil.randomUuid());
        reportParams.put("event_type", name);
        reportParams.put("network_type", "");
        reportParams.put("client_addr", "");
        reportParams.put("filename", "");
        reportParams.put("filesize", "");
        reportParams.put("client_path", "");
        reportParams.put("server_path", "");
        reportParams.put("upload_time", "");
        reportParams.put("event_code", "");
        reportParams.put("event_total_time", "");
    }

    /**
     * Signs the upload request and posts the zip, returning an ErrorCode value; the zip is deleted
     * on every path that gets past the HTTP call. The signed string lists the same keys sent as
     * form fields, in alphabetical key order. The server reply must be JSON with a boolean "res";
     * if that key is missing or not a boolean, getBoolean throws JSONException and the result is
     * the parse error code.
     */
    private int uploadToCos(String zipFile, String dstName) {
        int ret;

        TransceiverManager transceiverManager = TransceiverManager.getInstance();
        String accountType = transceiverManager.accountType;
        String clientType = transceiverManager.clientType;
        String gameKey = transceiverManager.gameKey;
        String gameId = transceiverManager.gameId;
        String openId = transceiverManager.openId;
        // Request time in whole seconds since the epoch; it is part of the signed string.
        String stime = String.valueOf(System.currentTimeMillis()/1000);
        String type = Config.transferVersion;
        String transferSignKey = transceiverManager.transferSignKey;
        String transferUrl = transceiverManager.transferUrl;
        String src = String.format("accounttype=%s&appid=%s&clienttype=%s&dstname=%s&gameid=%s&openid=%s&stime=%s&type=%s",
                                       accountType, gameKey, clientType, dstName, gameId, openId, stime, type);
        // HMAC-SHA256 of src under the transfer sign key, Base64 encoded; it is sent as the "sig"
        // field next to the values it covers.
        String sig = CryptoUtil.hmacSha256Base64(src, transferSignKey);
        LogUtil.info(logTag,
                String.format("[TransferFileTask.uploadFileToCos] Client request sig info\nsrc:%s \nsig:%s", src, sig));

        Map<String, String> params = new HashMap<String, String>();
        params.put("accounttype", accountType);
        params.put("appid", gameKey);
        params.put("clienttype", clientType);
        params.put("dstname", dstName);
        params.put("gameid", gameId);
        params.put("openid", openId);
        params.put("stime", stime);
        params.put("type", type);
        params.put("sig", sig);

        HttpUtil httpUtil = new HttpUtil();
        httpUtil.setReadTimeout(Config.httpTimeoutMillis);
        httpUtil.setConnectTimeout(Config.httpTimeoutMillis);
        String response = httpUtil.uploadFile(transferUrl, params, zipFile);

        // A null response is the only case execute() turns into REDO for a retry, so it returns
        // its own distinct code.
        if (response == null) {
            FileUtil.delete(zipFile);
            return ErrorCode.ERROR_HTTP_RESP_NULL.getCode();
        }
        try {
            LogUtil.info(logTag, "[TransferFileTask.uploadFileToCos] Remote cosServer response:" + response);
            JSONObject result = new JSONObject(response);
            boolean success = result.getBoolean("res");
            if (success) {
                ret = ErrorCode.SUCCESS.getCode();
            } else {
                LogUtil.error(logTag, "[TransferFileTask.uploadFileToCos] Remote cosServer response:cos auth fail");
                ret = ErrorCode.ERROR_AUTH_COS.getCode();
            }
        } catch (JSONException ex) {
            LogUtil.error(logTag, "[TransferFileTask.uploadFileToCos] Parse json from cosServer response fail ");
            ret = ErrorCode.ERROR_DATA_UPLOAD_PARSE.getCode();
        } finally {
            // Deletes the zip whichever branch ran, so a failed upload leaves no archive behind; a
            // retry rebuilds it from the source files.
            FileUtil.delete(zipFile);
        }

        return ret;
    }

    /**
     * Pairs a file with the last-modified time read once at construction, so sorting uses a fixed
     * value even if the file changes during the sort.
     */
    private static class FileEntry implements Comparable {
        public long modifiedTime = 0;
        public File file = null;

        public FileEntry(File file) {
            this.file = file;
            this.modifiedTime = file.lastModified();
        }

        public int compareByTime(final FileEntry fileInfo) {
            return Long.compare(modifiedTime, fileInfo.modifiedTime);
        }

        /**
         * Raw Comparable, so the argument is cast; comparing against anything but a FileEntry
         * throws ClassCastException.
         */
        @Override
        public int compareTo(Object obj) {
            return compareByTime((FileEntry) obj);
        }

    }

    /**
     * Adds up the byte lengths of the first count entries, which are the newest because
     * listFiles() sorts them that way. It returns 0 when count is below 1 or above
     * Config.maxUploadFiles. Each long length is narrowed into the int total by the compound
     * assignment.
     */
    private int sumFileSize(ArrayList<FileEntry> files, int count) {
        int totalSize = 0;
        if (count < 1 || count > Config.maxUploadFiles) {
            return totalSize;
        }
        int index = 0;
        for (FileEntry fileEntry : files) {
            if (index < count) {
                totalSize += fileEntry.file.length();
                index++;
            } else {
                break;
            }
        }
        return totalSize;
    }

    /**
     * Writes the first count entries into a zip at zipFile, named by bare file name with no
     * directory part. Example: count 3 and five listed files gives a zip of the three newest. A
     * missing source file returns the no-file code and other I/O errors return the I/O code.
     */
    private int compressFiles(ArrayList<FileEntry> files, String zipFile, int count) {
        int ret = ErrorCode.SUCCESS.getCode();
        int index = 0;
        File outZipFile = new File(zipFile);
        ZipOutputStream zipStream = null;
        FileInputStream fileStream = null;
        byte[] buffer = new byte[1024];
        try {
            zipStream = new ZipOutputStream(new FileOutputStream(outZipFile));
            for (FileEntry fileEntry : files) {
                fileStream = new FileInputStream(fileEntry.file);
                zipStream.putNextEntry(new ZipEntry(fileEntry.file.getName()));
                int len;
                while ((len = fileStream.read(buffer)) != -1) {
                    zipStream.write(buffer, 0, len);
                }
                fileStream.close();
                index++;
                if (index >= count) {
                    break;
                }
            }
            // Closing here finishes the zip's central directory; the nulls that follow stop the
            // finally block from closing the streams again.
            zipStream.close();
            fileStream = null;
            zipStream = null;
        } catch (FileNotFoundException ex) {
            ret = ErrorCode.ERROR_SYSTEM_NO_FILE.getCode();
        } catch (IOException ex) {
            ret = ErrorCode.ERROR_SYSTEM_IO.getCode();
        } finally {
            try {
                if (zipStream != null) {
                    zipStream.close();
                }
                if (fileStream != null) {
                    fileStream.close();
                }
            } catch (IOException ex) {
                // close failures do not change the result
            }
        }

        return ret;
    }

    /**
     * Lists path itself if it is a file, or else the regular files directly inside it, without
     * going into subdirectories. It returns an empty list when the path does not exist or the
     * directory cannot be read.
     */
    private ArrayList<FileEntry> listFiles(String path) {
        ArrayList<FileEntry> allFiles = new ArrayList<FileEntry>();
        if (!FileUtil.fileExists(path)) {
            return allFiles;
        }

        File pathFile = new File(path);
        if (pathFile.isFile()) {
            FileEntry fileInfo = new FileEntry(pathFile);
            allFiles.add(fileInfo);
        } else if (pathFile.isDirectory()) {
            File[] files = pathFile.listFiles();
            if (files == null) {
                return allFiles;
            }

            for (File file : files) {
                if (file.isFile()) {
                    FileEntry fileInfo = new FileEntry(file);
                    allFiles.add(fileInfo);
                }
            }
        }
        // newest files first
        Collections.sort(allFiles);
        // The sort puts the oldest first, so reversing puts the newest at index 0; sumFileSize()
        // and compressFiles() both count from the front.
        Collections.reverse(allFiles);
        return allFiles;
    }

    /**
     * A total of zero fails as well as one above maxSize, so a set of empty files is rejected.
     */
    private boolean isWithinLimit(int totalSize, int maxSize) {
        if ((maxSize >= totalSize) && (totalSize != 0)) {
            return true;
        } else {
            return false;
        }
    }

    private Boolean checkPermission() {
        // permission is assumed to be granted
        return true;
    }

    /**
     * Runs once per scheduling attempt and leaves its result in status and errorCode for report().
     * A task already DOING moves to REDO on re-entry.
     */
    @Override
    public void execute() {
        final long tBegin = System.currentTimeMillis();
        int ret;

        if (status == TaskStatus.TODO.getValue()) {
            status = TaskStatus.DOING.getValue();
        } else if (status == TaskStatus.DOING.getValue()) {
            status = TaskStatus.REDO.getValue();
        } else if (status == TaskStatus.REDO.getValue()) {
            // stays REDO
        } else {
            LogUtil.error(logTag, String.format(
                    "[TransferFileTask.executeTask] Taskid=%d current status %d can not execute here,so this task is discarded!",
                    taskId, status));
            status = TaskStatus.FAILED.getValue();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getCode();
            return;
        }
        LogUtil.info(logTag,
                String.format("[TransferFileTask.executeTask] Taskid=%d Begin,Current status is %d ", taskId, status));
        LogUtil.info(logTag, String.format(
                "[TransferFileTask.executeTask] Taskid=%d Detail: \ntaskid=%d\n name=%s\n type=%s\n msg=%s", taskId,
                taskId, name, type, params.toString()));

        // Returns inside this try still pass through the finally block, so every exit below
        // records event_code and total time.
        try {
            // Counted before any check, so every attempt uses up a run, including ones that fail
            // validation.
            ++runCount;
            if (runCount > Config.maxTaskRuns) {
                LogUtil.error(logTag, String.format(
                        "[TransferFileTask.executeTask] Taskid=%d Discard: it has run %d times",
                        taskId, runCount));
                status = TaskStatus.DISCARD.getValue();
                errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getCode();
                return;
            }

            // checkParams() also writes defaults into params, so the later Integer.valueOf calls
            // on maxFileNum and maxFileSize receive parseable numbers.
            if (!checkParams()) {
                LogUtil.error(logTag,
                        String.format("[TransferFileTask.executeTask] Taskid=%d Failed: CheckParamValid fail", taskId));
                status = TaskStatus.FAILED.getValue();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getCode();
                return;
            }

            reportParams.put("filename", params.get("logPath"));
            reportParams.put("client_path", params.get("logPath"));
            reportParams.put("server_path", params.get("destName"));
            reportParams.put("network_type", TransceiverManager.getInstance().netAccessType);
            reportParams.put("client_addr", TransceiverManager.getInstance().clientIpv4);

            // checkPermission() always returns true here, so this branch does not run.
            if (!checkPermission()) {
                LogUtil.error(logTag,
                        String.format("[TransferFileTask.executeTask] Taskid=%d Failed: No rw permission", taskId));
                status = TaskStatus.FAILED.getValue();
                errorCode = ErrorCode.ERROR_AUTH_EXTERNAL_STORAGE.getCode();
                return;
            }

            String logFile = params.get("logPath");
            if (!FileUtil.fileExists(logFile)) {
                LogUtil.error(logTag,
                        String.format("[TransferFileTask.executeTask] Taskid=%d Failed: Can not find log file:%s",
                                taskId, logFile));
                status = TaskStatus.FAILED.getValue();
                errorCode = ErrorCode.ERROR_SYSTEM_NO_FILE.getCode();
                return;
            }

            // Already clamped by checkParams() to between 1 and Config.maxUploadFiles.
            int maxFileNum = Integer.valueOf(params.get("maxFileNum"));
            ArrayList<FileEntry> allFiles = listFiles(logFile);
            for (FileEntry fileEntry : allFiles) {
                Log.v(logTag, String.format("%s %s %d %d",fileEntry.file.getParent(), fileEntry.file.getAbsolutePath(), fileEntry.file.lastModified(), fileEntry.file.length()));
            }
            if (allFiles.size() == 0) {
                LogUtil.error(logTag,
                        String.format("[TransferFileTask.executeTask] Taskid=%d Failed: Get src filelist is empty: %s",
                                taskId, String.valueOf(allFiles.size())));
                status = TaskStatus.FAILED.getValue();
                errorCode = ErrorCode.ERROR_SYSTEM_FILELIST_EMPTY.getCode();
                return;
            }

            // Only the files that will be zipped are counted, so the size limit and the archive
            // cover the same set.
            int totalSize = sumFileSize(allFiles, maxFileNum); //Byte
            reportParams.put("filesize", String.valueOf(totalSize));

            int maxFileSize = Integer.valueOf(params.get("maxFileSize"));
            if (!isWithinLimit(totalSize, maxFileSize)) {
                LogUtil.error(logTag,
                        String.format("[TransferFileTask.executeTask] Taskid=%d Failed: Src filesize is not ok: %s",
                                taskId, String.valueOf(totalSize)));
                status = TaskStatus.FAILED.getValue();
                errorCode = ErrorCode.ERROR_SYSTEM_FILE_SIZE.getCode();
                return;
            }

            // The zip sits next to the source path. Example: "/sdcard/logs/" loses its slash and
            // becomes "/sdcard/logsenq.zip", while a file path "/sdcard/a.log" becomes
            // "/sdcard/a.logenq.zip".
            String logZipFile = logFile + "enq.zip";
            if (logFile.endsWith("/")) {
                logZipFile = logFile.substring(0, logFile.length()-1) + "enq.zip";
            }
            ret = compressFiles(allFiles, logZipFile, maxFileNum);
            // Stored before the check so a compress failure reports its own code.
            errorCode = ret;
            final long tEndCompress = System.currentTimeMillis();
            if (ret == ErrorCode.SUCCESS.getCode()) {
                //fall to the next zip step
            } else {
                LogUtil.error(logTag,
                        String.format("[TransferFileTask.executeTask] Taskid=%d Failed: Compress zip file %s", taskId, logZipFile));
                status = TaskStatus.FAILED.getValue();
                return;
            }

            // Guards the case where compressing reported success but no archive exists on disk.
            if (!FileUtil.fileExists(logZipFile)) {
                LogUtil.error(logTag,
                        String.format("[TransferFileTask.executeTask] Taskid=%d Failed: Can not find zip file %s", taskId, logZipFile));
                status = TaskStatus.FAILED.getValue();
                errorCode = ErrorCode.ERROR_SYSTEM_COMPRESS.getCode();
                return;
            }

            ret = uploadToCos(logZipFile, params.get("destName"));
            final long tEndUpload = System.currentTimeMillis();
            // Measures only the upload, from the end of compressing to the server response.
            reportParams.put("upload_time", String.valueOf(tEndUpload - tEndCompress));
            errorCode = ret;

            if (ret == ErrorCode.SUCCESS.getCode()) {
                status = TaskStatus.DONE.getValue();
            } else {
                // Only a null response leads to REDO, which lets a later execute() try again,
                // limited by Config.maxTaskRuns; auth and parse errors are final.
                if (ret == ErrorCode.ERROR_HTTP_RESP_NULL.getCode()) {
                    status = TaskStatus.REDO.getValue();
                    LogUtil.error(logTag,
                            String.format("[TransferFileTask.executeTask] Taskid=%d Fail:response is null(timeout) ", taskId));
                } else {
                    status = TaskStatus.FAILED.getValue();
                    LogUtil.error(logTag,
                            String.format("[TransferFileTask.executeTask] Taskid=%d Faild:remote cos server error(auth fail/parse fail) ", taskId));
                }
                return;
            }
        } catch (Exception ex) {
            status = TaskStatus.FAILED.getValue();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getCode();
            LogUtil.info(logTag, String.format("[TransferFileTask.executeTask] Taskid=%d Fail:\n%s", taskId, ex.toString()));
        } finally {
            LogUtil.info(logTag, String.format("[TransferFileTask.executeTask] Taskid=%d End ", taskId));
            reportParams.put("event_code", String.valueOf(errorCode));
            final long tEnd = System.currentTimeMillis();
            reportParams.put("event_total_time", String.valueOf(tEnd-tBegin));
        }
    }

    /**
     * Returns false if params is null or type is missing, or if logPath or destName is missing or
     * empty. It otherwise fills in defaults: bucket becomes Config.moduleName when empty.
     * maxFileNum and maxFileSize fall back to their Config limits when missing, not numeric or out
     * of range. Example: a maxFileNum of "0" or "abc" becomes Config.maxUploadFiles.
     */
    public boolean checkParams() {

        if (params == null) {
            return false;
        }
        if (!params.containsKey("type")) {
            return false;
        }
        if (!params.containsKey("logPath")
                || params.get("logPath") == null
                || params.get("logPath").length() < 1) {
            return false;
        }
        if (!params.containsKey("destName")
                || params.get("destName") == null
                || params.get("destName").length() < 1) {
            return false;
        }

        if (!params.containsKey("bucket")
                || params.get("bucket") == null
                || params.get("bucket").length() < 1) {
            params.put("bucket", Config.moduleName);
        }

        // Integer.valueOf(null) throws NumberFormatException, so a missing key takes the catch
        // branch and gets the default.
        try {
            int maxFileNum = Integer.valueOf(params.get("maxFileNum"));
            if (maxFileNum < 1 || maxFileNum > Config.maxUploadFiles) {
                params.put("maxFileNum", String.valueOf(Config.maxUploadFiles));
            }
        } catch (Exception e) {
            params.put("maxFileNum", String.valueOf(Config.maxUploadFiles));
        }
        try {
            int maxFileSize = Integer.valueOf(params.get("maxFileSize"));
            if (maxFileSize < 1 || maxFileSize > Config.maxUploadBytes) {
                params.put("maxFileSize", String.valueOf(Config.maxUploadBytes));
            }
        } catch (Exception e) {
            params.put("maxFileSize", String.valueOf(Config.maxUploadBytes));
        }

        return true;
    }

    /**
     * Skips tasks still waiting, running or queued for retry, and also ones already reported
     * (UPLOAD). A final status is sent once and then replaced by UPLOAD.
     */
    @Override
    public void report() {

        LogUtil.info(logTag, "report status=" + String.valueOf(status));
        if (status == TaskStatus.UPLOAD.getValue() || status == TaskStatus.REDO.getValue()
                || status == TaskStatus.DOING.getValue() || status == TaskStatus.TODO.getValue()) {
            return;
        }

        ReportBase.getInstance().report(type, reportParams);
        // Set after the report call, so if that call throws, the status stays final and the next
        // report() tries again.
        status = TaskStatus.UPLOAD.getValue();

    }
}
