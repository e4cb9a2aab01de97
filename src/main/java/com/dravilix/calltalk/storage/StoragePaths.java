/*
 * Holds one path, the app's external music files directory plus a RingtoneMaker folder, computed
 * once when the class is first initialised.
 */
package com.dravilix.calltalk.storage;

import android.os.Environment;

import com.dravilix.calltalk.ApplicationController;

import java.io.File;

public class StoragePaths {


    public static final String ringtoneDirectory = ApplicationController.getInstance().getExternalFilesDir(Environment.DIRECTORY_MUSIC) +
            File.separator + "RingtoneMaker";



}
