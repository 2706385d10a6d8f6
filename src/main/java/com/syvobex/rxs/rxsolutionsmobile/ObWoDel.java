package com.syvobex.rxs.rxsolutionsmobile;

import android.support.v7.app.AppCompatActivity;

public class ObWoDel extends AppCompatActivity {
}
