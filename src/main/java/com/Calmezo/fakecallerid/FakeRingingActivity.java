package com.Calmezo.fakecallerid;

import android.support.v7.app.AppCompatActivity;

public class FakeRingingActivity extends AppCompatActivity {

    // Set while the caller photo saved under file_path is to be shown; YesCallActivity clears it.
    public static boolean showPhoto = false;
}
