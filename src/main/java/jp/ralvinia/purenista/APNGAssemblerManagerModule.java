package jp.ralvinia.purenista;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import jp.ralvinia.purenista.apngassembler.NativeWrapper;

public class APNGAssemblerManagerModule extends ReactContextBaseJavaModule {

    /**
     * Set by every constructor call, so it holds the context of the most recently created
     * instance.
     */
    private static ReactApplicationContext reactContext;

    APNGAssemblerManagerModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this exact string, so renaming it breaks every
        // JavaScript caller.
        return "APNGAssemblerManager";
    }

    // React Native에 expose 하고자 하는  메소드는 @ReactMethod 를 표기한다.
    @ReactMethod
    public void combine_apng_for_art(String output_path, ReadableArray filelist, boolean debug, boolean deleteOnComplete, Promise promise) {

        Log.d("APNGAssemblerManagerModule", "create_apng_for_art - output_path: " + output_path);
        // The five arrays are parallel: index i in each describes the same list item, and all have
        // the list's length. An empty list therefore sends zero-length arrays to the native call.
        String[] filelists = new String[filelist.size()];
        int[] xlist = new int[filelist.size()];
        int[] ylist = new int[filelist.size()];
        double[] rotatelist = new double[filelist.size()];
        double[] scalelist = new double[filelist.size()];

        for (int i = 0; i < filelist.size(); i++) {

            // Each item is read as a map with path, rotation, scale, offsetX and offsetY. Offsets
            // are read as whole numbers, while rotation and scale keep their fractions.
            ReadableMap item = filelist.getMap(i);

            filelists[i] = item.getString("path");
            Log.d("APNGAssemblerManagerModule", "\t** filelist - original path: " + filelists[i]);
            filelists[i] = filelists[i].replaceAll("file:///", "");
            Log.d("APNGAssemblerManagerModule", "\t** filelist - modified path: " + filelists[i]);

            rotatelist[i] = item.getDouble("rotation");
            Log.d("APNGAssemblerManagerModule", "\t** rotatelist - rotation: " + rotatelist[i]);

            scalelist[i] = item.getDouble("scale");
            Log.d("APNGAssemblerManagerModule", "\t** scalelist - scale: " + scalelist[i]);

            xlist[i] = item.getInt("offsetX");
            ylist[i] = item.getInt("offsetY");
            Log.d("APNGAssemblerManagerModule", "\t** offsetlist - offsetX " + xlist[i] + ", offsetY: " + ylist[i]);

            Log.d("APNGAssemblerManagerModule", "path: ${filelist[i]}, offsetX: ${xlist[i]}, offsetY: ${ylist[i]}, rotate: ${rotatelist[i]}, sclae: ${scalelist[i]}");
        }

        // The output path is stripped the same way, and the promise resolves with this stripped
        // path, not the one JavaScript passed in.
        String outputFilePath = output_path.replaceAll("file:///", "");

        // A new wrapper is created for each call, so this class shares no wrapper object between
        // calls.
        NativeWrapper nativeWrapper = new NativeWrapper();
        // deleteOnComplete is passed through unchanged; any effect it has happens inside the
        // native call.
        int result = nativeWrapper.createApngForArt(outputFilePath, filelists, xlist, ylist, rotatelist, scalelist, debug, deleteOnComplete);

        String method_name = "create_apng_for_art";
        // Only codes 0 and 1 have their own branches; any other code, such as 2 or -1, falls to
        // the generic rejection.
        switch (result) {
            case 0: // success
                promise.resolve(outputFilePath);
                break;

            case 1:
                promise.reject(method_name, "can not open or save\u00A5n");
                break;

            default:
                promise.reject(method_name, String.format("unknown error %d", result));
                break;
        }
    }

    // React Native에 expose 하고자 하는  메소드는 @ReactMethod 를 표기한다.
    @ReactMethod
    public void combine_apng_for_avatar(String output_path, ReadableArray filelist, boolean debug, Promise promise) {

        // Reads the same five fields per item as the art method but calls createApngForAvatar,
        // which takes no deleteOnComplete flag.
        Log.d("APNGAssemblerManagerModule", "combine_apng_for_avatar - output_path: " + output_path);
        String[] filelists = new String[filelist.size()];
        int[] xlist = new int[filelist.size()];
        int[] ylist = new int[filelist.size()];
        double[] rotatelist = new double[filelist.size()];
        double[] scalelist = new double[filelist.size()];

        for (int i = 0; i < filelist.size(); i++) {
            ReadableMap item = filelist.getMap(i);
            filelists[i] = item.getString("path");
            Log.d("APNGAssemblerManagerModule", "\t** filelist - original path: " + filelists[i]);
            filelists[i] = filelists[i].replaceAll("file:///", "");
            Log.d("APNGAssemblerManagerModule", "\t** filelist - modified path: " + filelists[i]);

            rotatelist[i] = item.getDouble("rotation");
            Log.d("APNGAssemblerManagerModule", "\t** rotatelist - rotation: " + rotatelist[i]);

            scalelist[i] = item.getDouble("scale");
            Log.d("APNGAssemblerManagerModule", "\t** scalelist - scale: " + scalelist[i]);

            xlist[i] = item.getInt("offsetX");
            ylist[i] = item.getInt("offsetY");
            Log.d("APNGAssemblerManagerModule", "\t** offsetlist - offsetX " + xlist[i] + ", offsetY: " + ylist[i]);

            Log.d("APNGAssemblerManagerModule", "path: ${filelist[i]}, offsetX: ${xlist[i]}, offsetY: ${ylist[i]}, rotate: ${rotatelist[i]}, sclae: ${scalelist[i]}");
        }

        String outputFilePath = output_path.replaceAll("file:///", "");

        NativeWrapper nativeWrapper = new NativeWrapper();
        int result = nativeWrapper.createApngForAvatar(outputFilePath, filelists, xlist, ylist, rotatelist, scalelist, debug);

        String method_name = "create_apng_for_art";
        switch (result) {
            case 0: // success
                promise.resolve(outputFilePath);
                break;

            case 1:
                promise.reject(method_name, "can not open or save\u00A5n");
                break;

            default:
                promise.reject(method_name, String.format("unknown error %d", result));
                break;
        }
    }

    // React Native에 expose 하고자 하는  메소드는 @ReactMethod 를 표기한다.
    @ReactMethod
    public void create_apng_for_sh(String output_path, ReadableArray filelist, Promise promise) {

        // Only the path key of each item is read. Rotation, scale and offsets are neither read nor
        // sent, so items here may leave them out.
        Log.d("APNGAssemblerManagerModule", "create_apng_for_sh - output_path: " + output_path);
        String[] filelists = new String[filelist.size()];

        for (int i = 0; i < filelist.size(); i++) {
            ReadableMap item = filelist.getMap(i);
            filelists[i] = item.getString("path");
            Log.d("APNGAssemblerManagerModule", "\t** filelist - original path: " + filelists[i]);
            filelists[i] = filelists[i].replaceAll("file:///", "");
            Log.d("APNGAssemblerManagerModule", "\t** filelist - modified path: " + filelists[i]);
        }

        String outputFilePath = output_path.replaceAll("file:///", "");

        NativeWrapper nativeWrapper = new NativeWrapper();
        // Only the output path and the stripped paths go to the native call, and its code is
        // mapped to the promise by the same three-way switch.
        int result = nativeWrapper.createApngForSh(outputFilePath, filelists);

        String method_name = "create_apng_for_sh";
        switch (result) {
            case 0: // success
                promise.resolve(outputFilePath);
                break;

            case 1:
                promise.reject(method_name, "can not open or save\u00A5n");
                break;

            default:
                promise.reject(method_name, String.format("unknown error %d", result));
                break;
        }
    }
}
