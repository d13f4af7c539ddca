import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
   
    public Image frames[];
    
    public static Hashtable cache = new Hashtable();
    public int width;
    public int height;
    public int pixels[];
            
    // six copies of the sheet, each one sixth of the height smaller than the previous
    public static final Image[] splitFrames(SpriteSheet spritesheet, int size)
    {
        Image image = ImageSlicer.createRGBImage(spritesheet.pixels, spritesheet.width, spritesheet.height);
        Image copies[] = new Image[6];
        int step = spritesheet.height / 6;
        for(int i = 0; i < copies.length; i++)
        {
            int height = spritesheet.height - step * i;
            copies[i] = ImageSlicer.scaleImage(image, height * spritesheet.width / spritesheet.height, height, 0);
        }
        return copies;
    }

 
    public static int tempRecordId = -1;
    
    public static final void clearCache()
    {
        cache = new Hashtable();
        System.gc();
    }

    public static final SpriteSheet getSprite(String s)
    {
        SpriteSheet spritesheet;
        if((spritesheet = (SpriteSheet)cache.get(s)) == null)
        {
            spritesheet = new SpriteSheet(s);
            cache.put(s, spritesheet);
        }
        return spritesheet;
    }

    public SpriteSheet(String s)
    {      
        load(s);
    }

    public final void load(String s)
    {
        Image image = null;
        if(tempRecordId != -1)
        {
            System.out.println("temp_recordImageID  " + tempRecordId);
            image = ResourceLoader.loadImageFrames(s, tempRecordId);
            tempRecordId = -1;
        } else
        {
            image = ResourceLoader.loadImage(s);
        }
        width = image.getWidth();
        height = image.getHeight();
        pixels = ImageSlicer.getPixels(image);
    }
}
