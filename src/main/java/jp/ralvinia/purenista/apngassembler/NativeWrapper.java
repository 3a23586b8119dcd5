package jp.ralvinia.purenista.apngassembler;

// SKELETON (to be replaced by the real assembler)
public class NativeWrapper {
    public int createApngForArt(String outputPath, String[] files, int[] xlist, int[] ylist, double[] rotatelist, double[] scalelist, boolean debug, boolean deleteOnComplete) { return 1; }
    public int createApngForAvatar(String outputPath, String[] files, int[] xlist, int[] ylist, double[] rotatelist, double[] scalelist, boolean debug) { return 1; }
    public int createApngForSh(String outputPath, String[] files) { return 1; }
}
