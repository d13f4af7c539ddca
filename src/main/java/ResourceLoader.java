/*
 * Finds resource bytes either as plain resources or as entries inside numbered package files, and
 * builds images, optionally recoloured, and record-store saves on top of that. loadResource is the
 * entry point: it tries the direct path first. If that fails, it lazily loads a sorted
 * name-to-package map into the shared static arrays and reads the entry from the matching package.
 * loadImageFrames layers PNG decoding and palette patching over loadResource, and the record-store
 * helpers keep each store to a single record that is read back as record 1. The public loaders
 * turn failures into null, false or a fallback instead of exceptions.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ResourceLoader
{
    
    /**
     * Lower-cased names, kept sorted in step with packageIndices once loadPackageMap has run; null
     * until the first load.
     */
    private static String packageNames[];
    private static int packageIndices[];
    
    
    public static final void loadPackageMap()
    {
        // Loads only once; after a failed read the arrays are empty rather than null, so the load
        // is not retried.
        if(packageNames != null)
            return;
        try
        {
            DataInputStream in = new DataInputStream("/package_file_map.map".getClass().getResourceAsStream("/package_file_map.map"));
            // Map layout: an int entry count, then per entry a UTF name and an unsigned byte
            // package number.
            int count = in.readInt();
            packageNames = new String[count];
            packageIndices = new int[count];
            for(int entry = 0; entry < count; entry++)
            {
                packageNames[entry] = in.readUTF().toLowerCase();
                packageIndices[entry] = in.readByte() & 0xff;
            }
            
            // sort by name so findPackageIndex can binary search
            for(int first = 0; first < count; first++)
            {
                for(int second = first + 1; second < count; second++)
                {
                    // Names and indices are swapped together so each pair stays matched.
                    if(packageNames[first].compareTo(packageNames[second]) > 0)
                    {
                        String name = packageNames[first];
                        packageNames[first] = packageNames[second];
                        packageNames[second] = name;
                        int index = packageIndices[first];
                        packageIndices[first] = packageIndices[second];
                        packageIndices[second] = index;
                    }
                }

            }

            in.close();
        }
        catch(Exception e)
        {
            packageNames = new String[0];
            packageIndices = new int[0];
        }
    }

    public static final int findPackageIndex(String name)
    {
        // Also returns -1 when the map is empty or the name is absent; the comparison is
        // case-sensitive, so callers pass lower-cased names as loadResource does.
        if(packageNames == null)
            return -1;
        int low = 0;
        int high = packageNames.length - 1;
        do
        {
            if(low > high)
                break;
            int middle = (low + high) / 2;
            int order;
            if((order = name.compareTo(packageNames[middle])) < 0)
            {
                high = middle - 1;
            } else
            if(order > 0)
            {
                low = middle + 1;
            } else
            {
                return packageIndices[middle];
            }
        } while(true);
        return -1;
    }

    
    // package layout: entry count, an int, then name/size pairs; entry data follows in the same order
    public static final byte[] readEntry(String packageName, String entryName)
    {
        byte data[] = null;
        try
        {
            DataInputStream in = new DataInputStream(packageName.getClass().getResourceAsStream(packageName));
            short entryCount = in.readShort();
            // The int after the entry count is read and ignored.
            in.readInt();
            int offset = 0;
            int size = 0;
            boolean found = false;
            for(int entry = 0; entry < entryCount; entry++)
            {
                String name = in.readUTF().toLowerCase();
                int length = in.readInt();
                // Lengths of entries before the match add up to its offset in the data area; e.g.
                // with entries of 10, 20 and 5 bytes and the third one wanted, offset is 30 and
                // size is 5. The loop still reads every header so the stream ends at the start of
                // the data.
                if(!found)
                    if(name.equals(entryName))
                    {
                        size = length;
                        found = true;
                    } else
                    {
                        offset += length;
                    }
            }

            if(found)
            {
                data = new byte[size];
                // The stream now sits at the start of the data area, so skipping offset bytes
                // lands on the entry.
                skipBytes(offset, in, 512);
                in.readFully(data);
            }
            in.close();
        }
        catch(Exception e)
        {
            // Any read error, including a missing package stream, yields null.
            data = null;
        }
        return data;
    }

    public static final void skipBytes(int count, InputStream in, int bufferSize)
        throws IOException
    {
        // Short skips read the exact count in one readFully; longer ones read chunks of at most
        // bufferSize and stop quietly at end of stream.
        if(in != null && count > 0)
            if(count < bufferSize)
            {
                byte skipped[] = new byte[count];
                new DataInputStream(in).readFully(skipped);
            } else
            {
                byte buffer[] = new byte[bufferSize];
                do
                {
                    int chunk = buffer.length <= count ? buffer.length : count;
                    int read;
                    if((read = in.read(buffer, 0, chunk)) == -1)
                        return;
                    count -= read;
                } while(count > 0);
            }
    }

 
    
    public static final byte[] loadResource(String name)
    {
        // Lower-casing here matches the lower-cased names in the map and in the package headers.
        name = name.toLowerCase();
        byte data[];
        if((data = loadFileBytes(name)) != null)
            return data;
        loadPackageMap();
        String entryName = name;
        int slash;
        if((slash = name.lastIndexOf('/')) >= 0)
            entryName = entryName.substring(slash + 1);
        int packageIndex = -1;
        if((packageIndex = findPackageIndex(entryName)) >= 0)
            return readEntry("/package.pkg" + packageIndex, entryName);
        else
            return loadFileBytes(name);
    }

    public static final byte[] loadFileBytes(String name)
    {
        name = name.toLowerCase();
        try
        {
            // A missing resource gives a null stream, so readStream returns null, the close
            // throws, and the catch returns null.
            InputStream in = name.getClass().getResourceAsStream(name);
            byte data[] = readStream(in, 512);
            in.close();
            return data;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    public static final byte[] readStream(InputStream in, int bufferSize)
        throws IOException
    {
        if(in == null)
            return null;
        // The buffer is clamped to between 16 and 2048 bytes.
        if(bufferSize < 16)
            bufferSize = 16;
        if(bufferSize > 2048)
            bufferSize = 2048;
        byte buffer[] = new byte[bufferSize];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int read;
        while((read = in.read(buffer)) != -1) 
            out.write(buffer, 0, read);
        return out.toByteArray();
    }


    public static final boolean saveRecord(String storeName, byte data[])
    {
        System.gc();
        try
        {
            // Deleting first leaves the store with a single record, the first in a new store,
            // which loadRecord reads as record 1. A failure here, such as the store not existing,
            // is ignored.
            RecordStore.deleteRecordStore(storeName);
        }
        catch(Exception ignored) { }
        try
        {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    
    

    public static final byte[] loadRecord(String storeName, byte fallback[])
    {
        // If opening fails, store stays null and the close in finally throws, which the inner
        // catch absorbs.
        RecordStore store = null;
        try   
        {
          store = RecordStore.openRecordStore(storeName, false);                        
          return store.getRecord(1);
        }
        catch(Exception e)
        {
            return fallback;
        }
        finally 
        {
            try
            {
                store.closeRecordStore();
            }
            catch(Exception ignored) { }
        }
  
    }

    public static final boolean hasRecord(String storeName)
    {
        boolean found = false;
        try
        {
            RecordStore store;
            // Opening with create set to true makes an empty store if none exists; the result is
            // true only when there is exactly one record.
            if((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 1)
                found = true;
            store.closeRecordStore();
        }
        catch(Exception ignored) { }
        return found;
    }

      
    public static final Image loadImage(String name)
    {
        return loadImageFrames(name, -1);
    }

    public static final Image loadImageFrames(String name, int palette)
    {
        String baseName = name.toLowerCase();
        String imageName = baseName;
        String tableName;
        int extension;
        // A name without .png gets the extension appended; a name that has it keeps the image name
        // and drops the extension from the base used for the .table name.
        if((extension = imageName.indexOf(".png")) < 0)
            imageName = imageName + ".png";
        else
            baseName = baseName.substring(0, extension);
        tableName = baseName + ".table";
        byte data[] = loadResource("/" + imageName);
        // Palette -1 decodes the PNG unchanged; missing data makes the decode throw, and null is
        // returned.
        if(palette == -1)
            try
            {
                return Image.createImage(data, 0, data.length);
            }
            catch(Exception e)
            {
                return null;
            }
        try
        {
            return patchImage(data, loadResource("/" + tableName), palette);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    // overwrites the PNG's PLTE data with the given palette from the table
    public static final Image patchImage(byte png[], byte table[], int palette)
        throws Exception
    {
        // table[0] is the palette count, and the remaining bytes split evenly among the palettes;
        // e.g. 97 bytes with table[0] 2 give 48-byte palettes, and palette 1 reads table bytes 49
        // to 96.
        int paletteSize = (table.length - 1) / table[0];
        int plte = -1;
        // The scan stops at the first PLTE chunk type tag, and plte then points at the chunk data
        // that follows it.
        for(int p = 0; p < png.length; p++)
            if(png[p] == 80 && png[p + 1] == 76 && png[p + 2] == 84 && png[p + 3] == 69)
            {
                plte = p + 4;
                break;
            }

        // The png array is overwritten in place before decoding.
        for(int b = 0; b < paletteSize; b++)
            png[plte + b] = table[b + paletteSize * palette + 1];

        return Image.createImage(png, 0, png.length);
    }


}
