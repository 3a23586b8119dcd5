/*
 * Starts the JavaScript app. s0 gives the component name purenista. r0 builds the delegate from
 * this activity, that name and two values read from b_2. onCreate hands null to the superclass, so
 * a recreated activity starts without its earlier state.
 */
package jp.ralvinia.purenista;

import android.os.Bundle;

import com.facebook.react.defaults.b_2;
import com.facebook.react.defaults.c_2;
import com.facebook.react.k_2;
import com.facebook.react.l_2;

public class MainActivity extends k_2 {

  /**
   * Returns the name of the main component registered from JavaScript.
   */
  @Override
  protected String s0() {
    return "purenista";
  }

  /**
   * Returns the delegate for this activity.
   */
  @Override
  protected l_2 r0() {
    // Calling s0 here keeps the delegate's component name the same as the one s0 returns.
    return new c_2(
        this,
        s0(),
        b_2.b(),
        b_2.a());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Saved instance state is not restored.
    super.onCreate(null);
  }
}
