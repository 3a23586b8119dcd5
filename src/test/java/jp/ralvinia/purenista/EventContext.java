/*
 * Every JS module a view asks for becomes a proxy whose calls append their first three arguments
 * to events. A test can then read the view's output without a JS runtime.
 */
package jp.ralvinia.purenista;

import android.app.Activity;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** A view's context whose JS event emitter records each event: [viewId, name, payload]. */
public class EventContext extends ThemedReactContext {
  final List<Object[]> events = new ArrayList<>();

  EventContext(ReactApplicationContext appContext, Activity activity) {
    super(appContext, activity);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      // Each call must carry at least three arguments with a WritableMap third, or this throws.
      events.add(new Object[] {args[0], args[1], (WritableMap) args[2]});
      return null;
    });
  }
}
