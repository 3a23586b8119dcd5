/*
 * The app's APNG assembler. For art and avatars it composites image layers (PNGs or APNGs) into one
 * APNG; for sh it joins PNGs, in order, as the frames of one looping APNG. All drawing is done on
 * ARGB pixel arrays. Each call returns 0 when the output is written and 1 when an input can't be
 * opened or decoded or the output can't be saved.
 */
package jp.ralvinia.purenista.apngassembler;

import android.util.Log;

import java.io.File;
import java.util.List;

public class NativeWrapper {

    private static final String TAG = "NativeWrapper";

    public int createApngForArt(String outputPath, String[] files, int[] xlist, int[] ylist, double[] rotatelist, double[] scalelist, boolean debug, boolean deleteOnComplete) {
        int result = compose(outputPath, files, xlist, ylist, rotatelist, scalelist, debug);
        if (result == 0 && deleteOnComplete) {
            for (String path : files) {
                boolean deleted = file(path).delete();
                log(debug, "delete " + path + ": " + deleted);
            }
        }
        return result;
    }

    public int createApngForAvatar(String outputPath, String[] files, int[] xlist, int[] ylist, double[] rotatelist, double[] scalelist, boolean debug) {
        return compose(outputPath, files, xlist, ylist, rotatelist, scalelist, debug);
    }

    public int createApngForSh(String outputPath, String[] files) {
        try {
            Apng apng = null;
            for (String path : files) {
                Apng image = Apng.read(file(path));
                if (apng == null) apng = new Apng(image.width, image.height); // the first file's size is the canvas
                int[] frame = new int[apng.width * apng.height];
                draw(frame, apng.width, apng.height, image.frames.get(0), image.width, image.height, 0, 0, 0, 1);
                apng.frames.add(frame);
                apng.delays.add(Apng.STILL_DELAY); // every frame shows for 1/10 s
            }
            apng.write(file(outputPath));
            return 0;
        } catch (Exception e) {
            Log.e(TAG, "createApngForSh: can not open or save", e);
            return 1;
        }
    }

    /**
     * Draws the layers in list order, the first at the bottom and of the canvas's size. The output has
     * as many frames as the longest layer, with its delays.
     */
    private int compose(String outputPath, String[] files, int[] xlist, int[] ylist, double[] rotatelist, double[] scalelist, boolean debug) {
        try {
            Apng[] layers = new Apng[files.length];
            Apng longest = null;
            for (int i = 0; i < files.length; i++) {
                layers[i] = Apng.read(file(files[i]));
                log(debug, "read " + files[i] + ": " + layers[i].width + "x" + layers[i].height + ", " + layers[i].frames.size() + " frames");
                if (longest == null || layers[i].frames.size() > longest.frames.size()) longest = layers[i];
            }
            Apng output = new Apng(layers[0].width, layers[0].height);
            for (int f = 0; f < longest.frames.size(); f++) {
                int[] canvas = new int[output.width * output.height];
                for (int i = 0; i < layers.length; i++) {
                    // A shorter animated layer loops (frame f shows its frame f modulo its length); a still layer shows in every frame.
                    List<int[]> frames = layers[i].frames;
                    draw(canvas, output.width, output.height, frames.get(f % frames.size()), layers[i].width, layers[i].height, xlist[i], ylist[i], rotatelist[i], scalelist[i]);
                }
                output.frames.add(canvas);
                output.delays.add(longest.delays.get(f));
                log(debug, "composed frame " + f);
            }
            output.write(file(outputPath));
            log(debug, "wrote " + outputPath);
            return 0;
        } catch (Exception e) {
            Log.e(TAG, "can not open or save " + outputPath, e);
            return 1;
        }
    }

    /**
     * Draws a w x h layer over the canvas (source-over): the layer is placed with its top-left corner
     * at (x, y), then scaled and rotated (degrees, clockwise on screen) about its centre. Each canvas
     * pixel in reach takes the layer pixel that the inverse mapping finds (nearest neighbour).
     */
    private static void draw(int[] canvas, int width, int height, int[] layer, int w, int h, int x, int y, double degrees, double scale) {
        double cos = Math.cos(Math.toRadians(degrees)), sin = Math.sin(Math.toRadians(degrees));
        double cx = x + w / 2.0, cy = y + h / 2.0;
        double reachX = (Math.abs(w * cos) + Math.abs(h * sin)) * scale / 2 + 1, reachY = (Math.abs(w * sin) + Math.abs(h * cos)) * scale / 2 + 1;
        for (int dy = (int) Math.max(0, cy - reachY); dy < Math.min(height, cy + reachY); dy++) {
            for (int dx = (int) Math.max(0, cx - reachX); dx < Math.min(width, cx + reachX); dx++) {
                double u = dx + 0.5 - cx, v = dy + 0.5 - cy;
                double sx = (u * cos + v * sin) / scale + w / 2.0, sy = (v * cos - u * sin) / scale + h / 2.0;
                if (sx >= 0 && sx < w && sy >= 0 && sy < h) {
                    canvas[dy * width + dx] = Apng.over(layer[(int) sy * w + (int) sx], canvas[dy * width + dx]);
                }
            }
        }
    }

    /** On Android the working directory is the root, so a stripped path resolves from there. */
    private static File file(String path) {
        return new File("/", path);
    }

    private static void log(boolean debug, String message) {
        if (debug) Log.d(TAG, message);
    }
}
