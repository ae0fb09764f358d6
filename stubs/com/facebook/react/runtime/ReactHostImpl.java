/*
 * Stand-in for React Native's ReactHostImpl. It holds one ReactApplicationContext, follows the
 * host activity's lifecycle into it, creates each native module once, by name, from the first
 * package that lists it, and gives the context a FabricUIManager with the packages' view managers.
 * A module's emitted events (its spec's emitOnX) and a new intent's link reach JS through the
 * context, as named events.
 */
package com.facebook.react.runtime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import androidx.annotation.Nullable;
import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.fabric.FabricUIManager;
import com.facebook.react.uimanager.ViewManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactHostImpl implements ReactHost {
  private final ReactApplicationContext mReactContext;
  private final List<ReactPackage> mPackages;
  private final Map<String, NativeModule> mModules = new HashMap<>();

  public ReactHostImpl(Context context, List<ReactPackage> packages) {
    mReactContext = new ReactApplicationContext(context);
    mPackages = packages;
    List<ViewManager> viewManagers = new ArrayList<>();
    for (ReactPackage reactPackage : packages) viewManagers.addAll(reactPackage.createViewManagers(mReactContext));
    mReactContext.setFabricUIManager(new FabricUIManager(viewManagers));
  }

  @Override
  public ReactContext getCurrentReactContext() {
    return mReactContext;
  }

  @Override
  public synchronized @Nullable NativeModule getNativeModule(String name) {
    NativeModule module = mModules.get(name);
    if (module != null) return module;
    for (ReactPackage reactPackage : mPackages) {
      // A BaseReactPackage is asked only for the modules its info provider lists.
      if (reactPackage instanceof BaseReactPackage
          && !((BaseReactPackage) reactPackage).getReactModuleInfoProvider().getReactModuleInfos().containsKey(name)) {
        continue;
      }
      module = reactPackage.getModule(name, mReactContext);
      if (module != null) break;
    }
    if (module == null) return null;
    if (module instanceof BaseJavaModule) {
      ((BaseJavaModule) module)
          .setEventEmitterCallback(
              args -> mReactContext.emitToJS((String) args[0], args.length > 1 ? args[1] : null));
    }
    module.initialize();
    mModules.put(name, module);
    return module;
  }

  /** A new VIEW intent's link reaches JS as Linking's "url" event. */
  @Override
  public void onNewIntent(Intent intent) {
    if (!Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) return;
    WritableMap event = Arguments.createMap();
    event.putString("url", intent.getData().toString());
    mReactContext.emitToJS("url", event);
  }

  @Override
  public void onHostResume(@Nullable Activity activity) {
    mReactContext.onHostResume(activity);
  }

  @Override
  public void onHostPause(@Nullable Activity activity) {
    mReactContext.onHostPause();
  }

  @Override
  public void onHostDestroy(@Nullable Activity activity) {
    mReactContext.onHostDestroy();
  }
}
