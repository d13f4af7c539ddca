/*
 * Converts between images and ARGB pixel arrays, and builds nearest-neighbour scaled copies.
 * scaleImage reads the source pixels with getPixels, samples them into a new array, and turns that
 * array back into an image with alpha kept through createRGBImage.
 */
import javax.microedition.lcdui.Image;

public final class ImageSlicer {

    public static final Image createRGBImage(int[] pixels, int width, int height) {
        return Image.createRGBImage(pixels, width, height, true);
    }

    public static final int[] getPixels(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    // nearest-neighbour scaling to width x height
    public static final Image scaleImage(Image image, int width, int height, int mode) {
        int sourceWidth = image.getWidth();
        int sourceHeight = image.getHeight();
        int[] source = getPixels(image);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // This is the start index of the sampled source row: for a 100x50 source scaled to
            // 50x25, y = 10 picks row 20, which starts at index 2000.
            int row = y * sourceHeight / height * sourceWidth;
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = source[row + x * sourceWidth / width];
            }
        }
        return createRGBImage(pixels, width, height);
    }
}
