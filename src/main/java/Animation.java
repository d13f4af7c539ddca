/*
 * Plays frame animations built from a sprite sheet image and a binary layout file: the constructor
 * loads the image through ResourceLoader and then parses rectangles, composed frames and timed
 * sequences from the .bin resource. Callers pick a sequence with setAnimation and then call drawAt
 * once per displayed frame. drawAt moves the shared tick, frameIndex and currentFrame state
 * forward through update and advance, then drawFrame blits every part of the current frame. Until
 * setAnimation is called, requestedAnim stays 0, so updates play sequence 0.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Animation
{    
    /**
     * One byte array per composed frame, four bytes per part: source rectangle index, flip flags,
     * signed x offset and signed y offset.
     */
    public byte[][] drawOps;
    public    byte[] sequenceLengths;
    /**
     * Per sequence, pairs of bytes: a frame index into drawOps, then the number of ticks that
     * entry stays shown.
     */
    public   byte[][] frameData;
    /**
     * Counts calls since the current entry began and is reset whenever the entry changes.
     */
    public    byte tick;
    public   byte frameIndex;
    public   byte currentFrame;
    public   byte requestedAnim;
    /**
     * Starts at -1 in the constructor so the first setAnimation call always resets state, even for
     * sequence 0.
     */
    public   byte currentAnim;
    /**
     * Flat x, y, width, height values, so rectangle r begins at index r*4.
     */
    public short[] sourceRects;
    public    Image sheet;
    /**
     * True only for the single update in which the sequence wrapped back to its first entry.
     */
    public boolean finished;
    

    public final void setAnimation(int anim)
    {
        // Requesting the sequence already playing is ignored, so calling this every frame does not
        // restart it.
        if(currentAnim != anim)
        {
            requestedAnim = (byte)anim;
            tick = 0;
            frameIndex = 0;
            currentFrame = (byte)getFrame(anim, 0);
            currentAnim = (byte)anim;
            finished = false;
        }
    }

    public final void drawAt(Graphics g, int x, int y)
    {
        // Advancing before drawing means the frame shown is the one reached after this tick.
        update();
        drawFrame(g, x, y, currentFrame);
    }

    public final boolean update()
    {
        advance(requestedAnim);
        return finished;
    }

    
    public final void advance(byte anim)
    {
        finished = false;
        tick++;
        // Compares against the duration byte of the current entry; e.g. with duration 3 the first
        // two calls return here and the third moves on.
        if(tick < frameData[anim][(frameIndex << 1) + 1])
            return;
        tick = 0;
        frameIndex++;
        // Past the last entry the sequence loops to entry 0 and flags finished for this call only.
        if(frameIndex > sequenceLengths[anim] - 1)
        {
            frameIndex = 0;
            finished = true;
        }
        currentFrame = (byte)getFrame(anim, frameIndex);
    }

    
    public Animation(String fileName, int palette)
    {
        tick = 0;
        frameIndex = 0;
        currentFrame = 0;
        currentAnim = -1;                
        sheet = ResourceLoader.loadImageFrames(fileName, palette);
        load(fileName);
    }

    public final void load(String fileName)
    {
        try
        {
            ByteArrayInputStream bytes = new ByteArrayInputStream(ResourceLoader.loadResource("/" + fileName + ".bin"));
            DataInputStream in = new DataInputStream(bytes);
            // Layout: rectangle count then four unsigned bytes each, frame count then per frame a
            // part count and four bytes per part, sequence count then per sequence a length and
            // two bytes per entry.
            int rectCount = in.readUnsignedShort();
            sourceRects = new short[rectCount * 4];
            for(int r = 0; r < rectCount; r++)
            {
                sourceRects[r * 4 + 0] = (short)(in.readByte() & 0xff);
                sourceRects[r * 4 + 1] = (short)(in.readByte() & 0xff);
                sourceRects[r * 4 + 2] = (short)(in.readByte() & 0xff);
                sourceRects[r * 4 + 3] = (short)(in.readByte() & 0xff);
            }

            int frameCount = in.readUnsignedShort();
            drawOps = new byte[frameCount][];
            for(int frame = 0; frame < frameCount; frame++)
            {
                int partCount = in.readUnsignedByte();
                drawOps[frame] = new byte[partCount * 4];
                in.read(drawOps[frame], 0, partCount * 4);
            }

            int sequenceCount = in.readUnsignedShort();
            sequenceLengths = new byte[sequenceCount];
            frameData = new byte[sequenceCount][];
            for(int sequence = 0; sequence < sequenceCount; sequence++)
            {
                int length = in.readUnsignedByte();
                sequenceLengths[sequence] = (byte)length;
                frameData[sequence] = new byte[length * 2];
                in.read(frameData[sequence], 0, length * 2);
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    

    public final int getFrame(int anim, int index)
    {
        // Out-of-range sequences or indices give -1; drawFrame cannot index that, and its catch
        // prints the exception, so nothing is drawn.
        if(anim < 0 || anim >= sequenceLengths.length)
            return -1;
        if(index < 0 || index >= sequenceLengths[anim])
            return -1;
        else
            return frameData[anim][index << 1] & 0xff;
    }
    

    public final void drawFrame(Graphics g, int x, int y, int frame)
    {
        try
        {
            byte ops[] = drawOps[frame];
            for(int p = 0; p < ops.length; p += 4)
            {
                int rect = ops[p] & 0xff;
                int rectOffset = rect << 2;
                int flags = ops[p + 1] & 0xff;
                int srcX = sourceRects[rectOffset];
                int srcY = sourceRects[rectOffset + 1];
                int srcWidth = sourceRects[rectOffset + 2];
                int srcHeight = sourceRects[rectOffset + 3];
                // bit 0: flip horizontally, bit 1: flip vertically
                int flip = 0;
                flip |= (flags & 1) != 0 ? 1 : 0;
                flip |= (flags & 2) != 0 ? 2 : 0;
                int drawX = x;
                int drawY = y;
                // Offsets are signed bytes, so a part can sit up to 128 pixels left of or above
                // the anchor.
                drawX += ops[p + 2];
                drawY += ops[p + 3];
                // A flipped part is shifted back by its size, so its offset marks the right or
                // bottom edge; e.g. x 100, offset -10 and width 16 with a horizontal flip give
                // drawX 74.
                if((flip & 2) != 0)
                    drawY -= srcHeight;
                if((flip & 1) != 0)
                    drawX -= srcWidth;
                int transform = Sprite.TRANS_NONE;
                // Both flips together equal a half turn, hence TRANS_ROT180; a vertical flip alone
                // is a mirror plus a half turn.
                if((flip & 1) == 0 && (flip & 2) == 0)
                    transform = Sprite.TRANS_NONE;
                else
                if((flip & 1) != 0 && (flip & 2) == 0)
                    transform = Sprite.TRANS_MIRROR;
                else
                if((flip & 1) == 0 && (flip & 2) != 0)
                    transform = Sprite.TRANS_MIRROR_ROT180;
                else
                    transform = Sprite.TRANS_ROT180;
                g.drawRegion(sheet, srcX, srcY, srcWidth, srcHeight, transform, drawX, drawY, Graphics.LEFT|Graphics.TOP);
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }



}
