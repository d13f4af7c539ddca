import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Animation
{    
    public byte[][] drawOps;
    public    byte[] sequenceLengths;
    public   byte[][] frameData;
    public    byte tick;
    public   byte frameIndex;
    public   byte currentFrame;
    public   byte requestedAnim;
    public   byte currentAnim;
    public short[] sourceRects;
    public    Image sheet;
    public boolean finished;
    

    public final void setAnimation(int i)
    {
        if(currentAnim != i)
        {
            requestedAnim = (byte)i;
            tick = 0;
            frameIndex = 0;
            currentFrame = (byte)getFrame(i, 0);
            currentAnim = (byte)i;
            finished = false;
        }
    }

    public final void drawAt(Graphics g, int i, int j)
    {
        update();
        drawFrame(g, i, j, currentFrame);
    }

    public final boolean update()
    {
        advance(requestedAnim);
        return finished;
    }

    
    public final void advance(byte b)
    {
        finished = false;
        tick++;
        if(tick < frameData[b][(frameIndex << 1) + 1])
            return;
        tick = 0;
        frameIndex++;
        if(frameIndex > sequenceLengths[b] - 1)
        {
            frameIndex = 0;
            finished = true;
        }
        currentFrame = (byte)getFrame(b, frameIndex);
    }

    
    public Animation(String fileName, int i)
    {
        tick = 0;
        frameIndex = 0;
        currentFrame = 0;
        currentAnim = -1;                
        sheet = ResourceLoader.loadImageFrames(fileName, i);
        load(fileName);
    }

    public final void load(String s)
    {
        try
        {
            ByteArrayInputStream inputstream = new ByteArrayInputStream(ResourceLoader.loadResource("/" + s + ".bin"));
            DataInputStream datainputstream = new DataInputStream(inputstream);
            int i = datainputstream.readUnsignedShort();
            sourceRects = new short[i * 4];
            for(int k = 0; k < i; k++)
            {
                sourceRects[k * 4 + 0] = (short)(datainputstream.readByte() & 0xff);
                sourceRects[k * 4 + 1] = (short)(datainputstream.readByte() & 0xff);
                sourceRects[k * 4 + 2] = (short)(datainputstream.readByte() & 0xff);
                sourceRects[k * 4 + 3] = (short)(datainputstream.readByte() & 0xff);
            }

            int l = datainputstream.readUnsignedShort();
            drawOps = new byte[l][];
            for(int i1 = 0; i1 < l; i1++)
            {
                int j1 = datainputstream.readUnsignedByte();
                drawOps[i1] = new byte[j1 * 4];
                datainputstream.read(drawOps[i1], 0, j1 * 4);
            }

            int k1 = datainputstream.readUnsignedShort();
            sequenceLengths = new byte[k1];
            frameData = new byte[k1][];
            for(int l1 = 0; l1 < k1; l1++)
            {
                int i2 = datainputstream.readUnsignedByte();
                sequenceLengths[l1] = (byte)i2;
                frameData[l1] = new byte[i2 * 2];
                datainputstream.read(frameData[l1], 0, i2 * 2);
            }

        }
        catch(Exception exception1)
        {
            exception1.printStackTrace();
        }
    }
    

    public final int getFrame(int i, int j)
    {
        if(i < 0 || i >= sequenceLengths.length)
            return -1;
        if(j < 0 || j >= sequenceLengths[i])
            return -1;
        else
            return frameData[i][j << 1] & 0xff;
    }
    

    public final void drawFrame(Graphics g, int x, int y, int i)
    {
        try
        {
            byte dataFrame_drawOps[] = drawOps[i];
            for(int l = 0; l < dataFrame_drawOps.length; l += 4)
            {
                int m = dataFrame_drawOps[l] & 0xff;
                int n = m << 2;
                int i1 = dataFrame_drawOps[l + 1] & 0xff;
                int src_x = sourceRects[n];
                int src_y = sourceRects[n + 1];
                int src_width = sourceRects[n + 2];
                int src_height = sourceRects[n + 3];
                // bit 0: flip horizontally, bit 1: flip vertically
                int j = 0;
                j |= (i1 & 1) != 0 ? 1 : 0;
                j |= (i1 & 2) != 0 ? 2 : 0;
                int k2 = x;
                int l2 = y;
                k2 += dataFrame_drawOps[l + 2];
                l2 += dataFrame_drawOps[l + 3];
                if((j & 2) != 0)
                    l2 -= src_height;
                if((j & 1) != 0)
                    k2 -= src_width;
                int transform = Sprite.TRANS_NONE;
                if((j & 1) == 0 && (j & 2) == 0)
                    transform = Sprite.TRANS_NONE;
                else
                if((j & 1) != 0 && (j & 2) == 0)
                    transform = Sprite.TRANS_MIRROR;
                else
                if((j & 1) == 0 && (j & 2) != 0)
                    transform = Sprite.TRANS_MIRROR_ROT180;
                else
                    transform = Sprite.TRANS_ROT180;
                g.drawRegion(sheet, src_x, src_y, src_width, src_height, transform, k2, l2, Graphics.LEFT|Graphics.TOP);
            }

        }
        catch(Exception exception2)
        {
            exception2.printStackTrace();
        }
    }



}
