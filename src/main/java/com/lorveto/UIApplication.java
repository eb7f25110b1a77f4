package com.lorveto;

import android.app.Application;
import android.graphics.Typeface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds what both activities read: the bundled ringtones (file names under assets/ringtones/),
 * the title typeface and the screen height.
 */
public class UIApplication extends Application {

    public static ArrayList<String> listOfRingtones = new ArrayList<>();
    public static Typeface customTitle;
    public static int screenHeight;
    public static int brojac = 0;
    public static int MELODIES_COUNT;

    @Override
    public void onCreate() {
        super.onCreate();
        listOfRingtones = new ArrayList<>();
        try {
            String[] files = getAssets().list("ringtones");
            Arrays.sort(files);
            listOfRingtones.addAll(Arrays.asList(files));
        } catch (IOException e) {
            e.printStackTrace();
        }
        MELODIES_COUNT = listOfRingtones.size();
        // No font file ships with the app: the system's condensed sans serves for titles.
        customTitle = Typeface.create("sans-serif-condensed", Typeface.BOLD);
        screenHeight = getResources().getDisplayMetrics().heightPixels;
    }
}
