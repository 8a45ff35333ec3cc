/*
 * Wraps a resource stream in a DataInputStream that reads int-length-prefixed byte chunks, images
 * decoded from such chunks, and counted arrays of UTF strings. open returns null when the stream
 * cannot be set up. loadStrings reads a single string array from a resource and then closes the
 * reader.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceReader extends DataInputStream {
   public boolean closed = false;

   public ResourceReader(InputStream stream) {
      super(stream);
   }

   public static ResourceReader open(String path) {
      ResourceReader reader = null;

      try {
         // Resolved through the String class, so Class.getResourceAsStream looks up a path without
         // a leading slash relative to that class's package.
         InputStream stream = path.getClass().getResourceAsStream(path);
         System.gc();
         reader = new ResourceReader(stream);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return reader;
   }

   // Reads an int length followed by that many bytes.
   public byte[] readByteArray() throws IOException {
      // A negative length makes the array allocation throw.
      int length = this.readInt();
      byte[] data = new byte[length];
      this.readFully(data);
      return data;
   }

   // Skips the given number of length-prefixed chunks.
   public void skipChunks(int count) throws IOException {
      while(count > 0) {
         int length = this.readInt();
         this.skipBytes(length);
         --count;
      }

   }

   public Image readImage() throws IOException {
      byte[] data = this.readByteArray();
      Image image = Image.createImage(data, 0, data.length);
      // Dropping the raw bytes before System.gc lets the encoded copy be reclaimed while the
      // decoded image is kept.
      data = null;
      System.gc();
      return image;
   }

   public String[] readStringArray() throws IOException {
      int count = this.readInt();
      String[] strings = new String[count];

      for(int i = 0; i < count; ++i) {
         // readUTF reads each string's own two-byte length prefix followed by modified UTF-8
         // bytes.
         strings[i] = this.readUTF();
      }

      return strings;
   }

   public static String[] loadStrings(String path) throws IOException {
      ResourceReader reader = open(path);
      String[] strings = reader.readStringArray();
      reader.close();
      return strings;
   }

}
