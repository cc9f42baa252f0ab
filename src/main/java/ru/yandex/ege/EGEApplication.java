/*
 * Initializes the Metrica analytics counter once, when the application process starts.
 */
package ru.yandex.ege;

import android.app.Application;

import com.yandex.metrica.Counter;

public class EGEApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    
    Counter.initialize(this);
  }
}
