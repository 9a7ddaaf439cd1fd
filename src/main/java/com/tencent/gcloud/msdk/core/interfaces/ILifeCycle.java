package com.tencent.gcloud.msdk.core.interfaces;

import android.content.Intent;
import android.os.Bundle;

/**
 * The game activity's life cycle, as the core forwards it to each platform's observer.
 */
public interface ILifeCycle {
    void onCreate(Bundle savedInstanceState);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);

    void onSaveInstanceState(Bundle outState);

    void onStop();

    void onDestroy();

    void onResume();

    void onPause();

    void onStart();

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
