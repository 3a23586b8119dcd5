/*
 * Starts the JavaScript app. getMainComponentName gives the component name purenista.
 * createReactActivityDelegate builds the delegate from this activity, that name and two values read
 * from DefaultNewArchitectureEntryPoint. onCreate hands null to the superclass, so
 * a recreated activity starts without its earlier state.
 */
package jp.ralvinia.purenista;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;

public class MainActivity extends ReactActivity {

  /**
   * Returns the name of the main component registered from JavaScript.
   */
  @Override
  protected String getMainComponentName() {
    return "purenista";
  }

  /**
   * Returns the delegate for this activity.
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    // Calling getMainComponentName here keeps the delegate's component name the same as the one it
    // returns.
    return new DefaultReactActivityDelegate(
        this,
        getMainComponentName(),
        DefaultNewArchitectureEntryPoint.getFabricEnabled(),
        DefaultNewArchitectureEntryPoint.getConcurrentReactEnabled());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Saved instance state is not restored.
    super.onCreate(null);
  }
}
