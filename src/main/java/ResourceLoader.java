import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ResourceLoader
{
    
    private static String packageNames[];
    private static int packageIndices[];
    
    
    public static final void loadPackageMap()
    {
        if(packageNames != null)
            return;
        try
        {
            DataInputStream datainputstream = new DataInputStream("/package_file_map.map".getClass().getResourceAsStream("/package_file_map.map"));
            int i = datainputstream.readInt();
            packageNames = new String[i];
            packageIndices = new int[i];
            for(int j = 0; j < i; j++)
            {
                packageNames[j] = datainputstream.readUTF().toLowerCase();
                packageIndices[j] = datainputstream.readByte() & 0xff;
            }
            
            // sort by name so findPackageIndex can binary search
            for(int k = 0; k < i; k++)
            {
                for(int i1 = k + 1; i1 < i; i1++)
                {
                    if(packageNames[k].compareTo(packageNames[i1]) > 0)
                    {
                        String s = packageNames[k];
                        packageNames[k] = packageNames[i1];
                        packageNames[i1] = s;
                        int j1 = packageIndices[k];
                        packageIndices[k] = packageIndices[i1];
                        packageIndices[i1] = j1;
                    }
                }

            }

            datainputstream.close();
        }
        catch(Exception exception)
        {
            packageNames = new String[0];
            packageIndices = new int[0];
        }
    }

    public static final int findPackageIndex(String s)
    {
        if(packageNames == null)
            return -1;
        int i = 0;
        int j = packageNames.length - 1;
        do
        {
            if(i > j)
                break;
            int k = (i + j) / 2;
            int l;
            if((l = s.compareTo(packageNames[k])) < 0)
            {
                j = k - 1;
            } else
            if(l > 0)
            {
                i = k + 1;
            } else
            {
                return packageIndices[k];
            }
        } while(true);
        return -1;
    }

    
    // package layout: entry count, an int, then name/size pairs; entry data follows in the same order
    public static final byte[] readEntry(String s, String s1)
    {
        byte abyte0[] = null;
        try
        {
            DataInputStream datainputstream = new DataInputStream(s.getClass().getResourceAsStream(s));
            short word0 = datainputstream.readShort();
            datainputstream.readInt();
            int i = 0;
            int j = 0;
            boolean flag = false;
            for(int k = 0; k < word0; k++)
            {
                String s2 = datainputstream.readUTF().toLowerCase();
                int l = datainputstream.readInt();
                if(!flag)
                    if(s2.equals(s1))
                    {
                        j = l;
                        flag = true;
                    } else
                    {
                        i += l;
                    }
            }

            if(flag)
            {
                abyte0 = new byte[j];
                skipBytes(i, datainputstream, 512);
                datainputstream.readFully(abyte0);
            }
            datainputstream.close();
        }
        catch(Exception exception)
        {
            abyte0 = null;
        }
        return abyte0;
    }

    public static final void skipBytes(int i, InputStream inputstream, int j)
        throws IOException
    {
        if(inputstream != null && i > 0)
            if(i < j)
            {
                byte abyte0[] = new byte[i];
                new DataInputStream(inputstream).readFully(abyte0);
            } else
            {
                byte abyte1[] = new byte[j];
                do
                {
                    int k = abyte1.length <= i ? abyte1.length : i;
                    int l;
                    if((l = inputstream.read(abyte1, 0, k)) == -1)
                        return;
                    i -= l;
                } while(i > 0);
            }
    }

 
    
    public static final byte[] loadResource(String s)
    {
        s = s.toLowerCase();
        byte abyte0[];
        if((abyte0 = loadFileBytes(s)) != null)
            return abyte0;
        loadPackageMap();
        String s1 = s;
        int i;
        if((i = s.lastIndexOf('/')) >= 0)
            s1 = s1.substring(i + 1);
        int j = -1;
        if((j = findPackageIndex(s1)) >= 0)
            return readEntry("/package.pkg" + j, s1);
        else
            return loadFileBytes(s);
    }

    public static final byte[] loadFileBytes(String s)
    {
        s = s.toLowerCase();
        try
        {
            InputStream inputstream = s.getClass().getResourceAsStream(s);
            byte abyte0[] = readStream(inputstream, 512);
            inputstream.close();
            return abyte0;
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    public static final byte[] readStream(InputStream inputstream, int i)
        throws IOException
    {
        if(inputstream == null)
            return null;
        if(i < 16)
            i = 16;
        if(i > 2048)
            i = 2048;
        byte abyte0[] = new byte[i];
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        int j;
        while((j = inputstream.read(abyte0)) != -1) 
            bytearrayoutputstream.write(abyte0, 0, j);
        return bytearrayoutputstream.toByteArray();
    }


    public static final boolean saveRecord(String s, byte abyte0[])
    {
        System.gc();
        try
        {
            RecordStore.deleteRecordStore(s);
        }
        catch(Exception exception) { }
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(s, true);
            recordstore.addRecord(abyte0, 0, abyte0.length);
            recordstore.closeRecordStore();
            return true;
        }
        catch(Exception exception1)
        {
            return false;
        }
    }

    
    

    public static final byte[] loadRecord(String s, byte abyte0[])
    {
        RecordStore recordstore = null;
        try   
        {
          recordstore = RecordStore.openRecordStore(s, false);                        
          return recordstore.getRecord(1);
        }
        catch(Exception exception)
        {
            return abyte0;
        }
        finally 
        {
            try
            {
                recordstore.closeRecordStore();
            }
            catch(Exception exception1) { }
        }
  
    }

    public static final boolean hasRecord(String s)
    {
        boolean flag = false;
        try
        {
            RecordStore recordstore;
            if((recordstore = RecordStore.openRecordStore(s, true)).getNumRecords() == 1)
                flag = true;
            recordstore.closeRecordStore();
        }
        catch(Exception exception) { }
        return flag;
    }

      
    public static final Image loadImage(String s)
    {
        return loadImageFrames(s, -1);
    }

    public static final Image loadImageFrames(String s, int i)
    {
        String s1 = s.toLowerCase();
        String s2 = s1;
        String s3;
        int j;
        if((j = s2.indexOf(".png")) < 0)
            s2 = s2 + ".png";
        else
            s1 = s1.substring(0, j);
        s3 = s1 + ".table";
        byte abyte0[] = loadResource("/" + s2);
        if(i == -1)
            try
            {
                return Image.createImage(abyte0, 0, abyte0.length);
            }
            catch(Exception exception)
            {
                return null;
            }
        try
        {
            return patchImage(abyte0, loadResource("/" + s3), i);
        }
        catch(Exception exception1)
        {
            return null;
        }
    }

    // overwrites the PNG's PLTE data with palette number i from the table
    public static final Image patchImage(byte abyte0[], byte abyte1[], int i)
        throws Exception
    {
        int j = (abyte1.length - 1) / abyte1[0];
        int k = -1;
        for(int l = 0; l < abyte0.length; l++)
            if(abyte0[l] == 80 && abyte0[l + 1] == 76 && abyte0[l + 2] == 84 && abyte0[l + 3] == 69)
            {
                k = l + 4;
                break;
            }

        for(int i1 = 0; i1 < j; i1++)
            abyte0[k + i1] = abyte1[i1 + j * i + 1];

        return Image.createImage(abyte0, 0, abyte0.length);
    }


}
