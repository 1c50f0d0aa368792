// Stand-in for React Native's ReactActivity: the JavaScript engine and native UI don't load on the
// JVM, so this plain ComponentActivity hands its lifecycle, results and back presses to the
// delegate the app creates.
package com.facebook.react;

import android.content.Intent;
import android.os.Bundle;
import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

public abstract class ReactActivity extends ComponentActivity {
  private final ReactActivityDelegate delegate = createReactActivityDelegate();

  protected abstract String getMainComponentName();

  protected abstract ReactActivityDelegate createReactActivityDelegate();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate.onCreate(savedInstanceState);
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        // No JavaScript handles the press, so it falls to the default.
        if (!delegate.onBackPressed()) invokeDefaultOnBackPressed();
      }
    });
  }

  /**
   * React Native's ReactActivity also forwards pause, new intents and permission results to the
   * delegate.
   */
  @Override
  protected void onResume() {
    super.onResume();
    delegate.onResume();
  }

  @Override
  protected void onDestroy() {
    delegate.onDestroy();
    super.onDestroy();
  }

  @Override
  @SuppressWarnings("deprecation")
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    delegate.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * This finishes directly, whereas React Native's falls back to the superclass's back handling.
   */
  public void invokeDefaultOnBackPressed() {
    finish();
  }
}
