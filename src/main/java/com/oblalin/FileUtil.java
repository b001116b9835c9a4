/*
 * Ensures an Oblalin folder exists at the root of external storage whenever an instance is
 * created; any failure is printed and otherwise ignored.
 */
package com.oblalin;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 准备应用的存储目录（外部存储/Oblalin）
 */
public class FileUtil {
    public FileUtil(Context context) {
        try {
            File directory = new File(Environment.getExternalStorageDirectory() + "/Oblalin");
            if (!directory.exists()) {
                // mkdirs also creates any missing parent folders along the path.
                directory.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
