/*
 * Loads images by name into width, height and a pixel array, caching each sheet by name in a
 * shared static table, and can derive six progressively smaller copies. Setting nextPalette makes
 * only the next load use that palette.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
   
    public Image frames[];
    
    /**
     * Keyed by name only, so a sheet loaded with a palette is returned for later requests of that
     * name until clearCache runs.
     */
    public static Hashtable cache = new Hashtable();
    public int width;
    public int height;
    public int pixels[];
            
    // six copies of the sheet, each one sixth of the height smaller than the previous
    public static final Image[] splitFrames(SpriteSheet sheet, int size)
    {
        Image image = ImageSlicer.createRGBImage(sheet.pixels, sheet.width, sheet.height);
        Image copies[] = new Image[6];
        // E.g. a 30x60 sheet gives heights 60, 50, 40, 30, 20 and 10 with widths 30, 25, 20, 15,
        // 10 and 5, keeping the aspect ratio.
        int step = sheet.height / 6;
        for(int i = 0; i < copies.length; i++)
        {
            int height = sheet.height - step * i;
            copies[i] = ImageSlicer.scaleImage(image, height * sheet.width / sheet.height, height, 0);
        }
        return copies;
    }

 
    /**
     * When not -1, the next load uses this palette and resets it, so it applies to one sheet only.
     */
    public static int nextPalette = -1;
    
    public static final void clearCache()
    {
        cache = new Hashtable();
        System.gc();
    }

    public static final SpriteSheet getSprite(String name)
    {
        SpriteSheet sheet;
        if((sheet = (SpriteSheet)cache.get(name)) == null)
        {
            sheet = new SpriteSheet(name);
            cache.put(name, sheet);
        }
        return sheet;
    }

    public SpriteSheet(String name)
    {      
        load(name);
    }

    public final void load(String name)
    {
        Image image = null;
        if(nextPalette != -1)
        {
            System.out.println("temp_recordImageID  " + nextPalette);
            image = ResourceLoader.loadImageFrames(name, nextPalette);
            nextPalette = -1;
        } else
        {
            image = ResourceLoader.loadImage(name);
        }
        width = image.getWidth();
        height = image.getHeight();
        pixels = ImageSlicer.getPixels(image);
    }
}
