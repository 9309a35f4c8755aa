package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

/** Strumieniowe połączenie niezależne od transportu (np. socket TCP). */
public interface StreamConnection {
   InputStream input();

   OutputStream output();

   /**
    * Declared without checked exceptions, so implementations must deal with close errors
    * themselves.
    */
   void close();
}
