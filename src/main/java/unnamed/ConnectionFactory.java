package unnamed;

import java.io.IOException;

/** Fabryka połączeń — zwraca nowe, otwarte połączenie strumieniowe. */
public interface ConnectionFactory {
   /**
    * Each call must return a new, already open connection; an open failure surfaces as
    * IOException.
    */
   StreamConnection openConnection() throws IOException;
}
