/*
 * Reports the total and free byte counts of the external storage root and of the data directory,
 * each computed as block size times block count from StatFs. The single, eagerly created instance
 * holds no state, so every call queries the file system afresh. Each call logs its figure in
 * mebibytes and returns -1 when the directory is missing or the query throws.
 */
package com.tencent.kgvmp.config;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.util.LogUtil;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageInfo {
    private static final StorageInfo INSTANCE = new StorageInfo();

    private StorageInfo(){
    }

    public static StorageInfo getInstance(){
        return INSTANCE;
    }

    public long getExternalTotal() {
        try {
            // 容量、可用空间（字节）
            File rootPath = Environment.getExternalStorageDirectory();
            if (rootPath.exists()) {
                StatFs statFs = new StatFs(rootPath.getPath());
                long blockSize = 0;
                long totalBlocks = 0;
                // Below API 18 (JELLY_BEAN_MR2) the int getters are used, and from that level on
                // the long versions. Either way the values land in long variables, so the product
                // below is computed in long and cannot overflow int.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
                    blockSize = statFs.getBlockSize();
                    totalBlocks = statFs.getBlockCount();
                } else {
                    blockSize = statFs.getBlockSizeLong();
                    totalBlocks = statFs.getBlockCountLong();
                }
                // For example, 4096-byte blocks times 1,000,000 blocks give 4,096,000,000 bytes,
                // which is logged as 3906 after integer division by 1,048,576.
                long retValue = blockSize * totalBlocks;
                LogUtil.info(Constants.TAG, "external total: " + retValue / (1024 * 1024));
                return retValue;
            }
        } catch (Exception e) {
            // Any exception from Environment or StatFs gives the same -1 as a missing root
            // directory, so callers cannot tell the two cases apart.
            return -1;
        }
        return -1;
    }

    public long getExternalAvail() {
        try {
            File rootPath = Environment.getExternalStorageDirectory();
            if (rootPath.exists()) {
                StatFs statFs = new StatFs(rootPath.getPath());
                long blockSize = 0;
                long availBlocks = 0;

                // Available blocks are those open to applications, which can be fewer than the
                // free blocks the file system reports, so this value can be below the free space.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
                    blockSize = statFs.getBlockSize();
                    availBlocks = statFs.getAvailableBlocks();
                } else {
                    blockSize = statFs.getBlockSizeLong();
                    availBlocks = statFs.getAvailableBlocksLong();
                }
                long retValue = availBlocks * blockSize;
                LogUtil.info(Constants.TAG, "external avail: " + retValue / (1024 * 1024));
                return retValue;
            }
        } catch (Exception e) {
            return -1;
        }
        return -1;
    }
/////  内置空间的获取  //////
    public long getInternalTotal() {
        // Uses the same computation as the external methods, applied to the directory from
        // Environment.getDataDirectory instead of the external storage root.
        try {
            File root = Environment.getDataDirectory();
            if (root.exists()) {
                StatFs statFs = new StatFs(root.getPath());
                long blockSize = 0;
                long totalBlocks = 0;
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
                    blockSize = statFs.getBlockSize();
                    totalBlocks = statFs.getBlockCount();
                } else {
                    blockSize = statFs.getBlockSizeLong();
                    totalBlocks = statFs.getBlockCountLong();
                }
                long retValue = totalBlocks * blockSize;
                LogUtil.info(Constants.TAG, "internal total: " + retValue / (1024 * 1024));

                return retValue;
            }
        } catch (Exception e) {
            return -1;
        }
        return -1;
    }

    public long getInternalAvail() {
        // Uses the same available-block calculation as getExternalAvail, applied to the data
        // directory, with -1 again for a missing directory or any exception.
        try {
            File root = Environment.getDataDirectory();
            if (root.exists()) {
                StatFs statFs = new StatFs(root.getPath());
                long blockSize = 0;
                long availBlocks = 0;
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
                    blockSize = statFs.getBlockSize();
                    availBlocks = statFs.getAvailableBlocks();
                } else {
                    blockSize = statFs.getBlockSizeLong();
                    availBlocks = statFs.getAvailableBlocksLong();
                }
                long retValue = availBlocks * blockSize;
                LogUtil.info(Constants.TAG, "internal avail: " + retValue / (1024 * 1024));
                return retValue;
            }
        } catch (Exception e) {
            return -1;
        }
        return -1;
    }
}
