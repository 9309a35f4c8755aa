/*
 * Runs the client side of pairing on its own thread. It opens a connection, swaps Curve25519
 * public keys with the server, and derives a transcript hash and two directional frame ciphers.
 * After checking the server identity fingerprint, it sends one encrypted request and reads one
 * encrypted reply. A 'K' reply with a valid slot, 32-byte key and user id ends in onPaired, and
 * every other outcome closes the connection and ends in showPairingAlert. connection and cancelled
 * are volatile so another thread can see the open connection and ask for cancellation.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

public final class PairingSession implements Runnable {
   private final ConnectionFactory factory;
   /**
    * When null, a 'W' frame with three null fields is sent instead of a 'Q' frame carrying the
    * code.
    */
   private final String code;
   private final String hostName;
   private final String userName;
   private final String serverName;
   private final byte[] privateKey;
   /**
    * When it equals the computed fingerprint, the user is not asked to confirm.
    */
   private final String expectedFingerprint;
   private final PairingListener callback;
   public volatile StreamConnection connection;
   /**
    * It is checked after fingerprint confirmation and when an IOException is caught, where it
    * turns the error message into "Anulowano.".
    */
   public volatile boolean cancelled;

   public PairingSession(ConnectionFactory factory, String code, byte[] privateKey, String expectedFingerprint, PairingListener callback) {
      this.factory = factory;
      this.code = code;
      this.hostName = null;
      this.userName = null;
      this.serverName = null;
      this.privateKey = privateKey;
      this.expectedFingerprint = expectedFingerprint;
      this.callback = callback;
   }

   // 12 znaków base32 z pierwszych 64 bitów skrótu klucza, w grupach po 4
   private static String fingerprintOf(byte[] data) {
      data = CryptoUtil.digest(data);
      long bits = 0L;

      for(int i = 0; i < 8; ++i) {
         // The first 8 digest bytes are read big-endian into one long. Masking with 255 stops
         // negative bytes from sign-extending over the higher bits.
         bits = bits << 8 | (data[i] & 255);
      }

      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < 12; ++i) {
         if (i > 0 && i % 4 == 0) {
            buffer.append('-');
         }

         // Symbol i takes the 5 bits starting at bit 59-5i. i=0 reads bits 63..59 and i=11 shifts
         // by 4, reading bits 8..4, so the low 4 bits never appear. Dashes before symbols 4 and 8
         // give the form XXXX-XXXX-XXXX.
         int index = (int)(bits >>> 59 - 5 * i & 31L);
         buffer.append("0123456789ABCDEFGHJKMNPQRSTVWXYZ".charAt(index));
      }

      return buffer.toString();
   }

   /**
    * Hashes the 11-byte ASCII tag, then exactly 32 bytes of each of the five arrays in the given
    * order. Changing the order changes the hash and so every derived cipher key.
    */
   private static byte[] deriveTranscriptHash(byte[] sharedIdentity, byte[] sharedSession, byte[] clientPublic, byte[] serverIdentity, byte[] serverSession) {
      Sha256 digest = new Sha256();
      byte[] prefix = new byte[11];
      String tag = "ggm-pair-v1";

      for(int i = 0; i < 11; ++i) {
         prefix[i] = (byte)tag.charAt(i);
      }

      digest.update(prefix, 0, 11);
      digest.update(sharedIdentity, 0, 32);
      digest.update(sharedSession, 0, 32);
      digest.update(clientPublic, 0, 32);
      digest.update(serverIdentity, 0, 32);
      digest.update(serverSession, 0, 32);
      return digest.digest();
   }

   /**
    * Accepts upper or lower case digits. Odd length or any non-hex character gives null, and an
    * empty string gives an empty array. For example, "0aFF" gives {0x0A, 0xFF}.
    */
   public static byte[] hexToBytes(String hex) {
      if (hex.length() % 2 != 0) {
         return null;
      } else {
         byte[] result = new byte[hex.length() / 2];

         for(int i = 0; i < result.length; ++i) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
               return null;
            }

            result[i] = (byte)(high << 4 | low);
         }

         return result;
      }
   }

   public final void run() {
      try {
         this.connection = this.factory.openConnection();
         DataInputStream input = new DataInputStream(this.connection.input());
         OutputStream output = this.connection.output();
         this.callback.setStatus("Obliczanie kluczy (1/3)…");
         byte[] secret = this.privateKey;
         byte[] ownPublic = Curve25519.scalarMultBase(secret);
         // The hello frame is 'P', the byte 1 and the 32-byte public key. It is preceded by its
         // 2-byte big-endian length 34, written as the bytes 0 and 34.
         byte[] hello = new byte[34];
         hello[0] = 'P';
         hello[1] = 1;
         System.arraycopy(ownPublic, 0, hello, 2, 32);
         output.write(0);
         output.write(34);
         output.write(hello);
         output.flush();
         // The reply must be exactly 64 bytes long: the server identity key, then the server
         // session key.
         if (input.readUnsignedShort() != 64) {
            throw new IOException("Zła odpowiedź serwera");
         }

         byte[] serverIdentityKey = new byte[32];
         byte[] serverSessionKey = new byte[32];
         input.readFully(serverIdentityKey);
         input.readFully(serverSessionKey);
         this.callback.setStatus("Obliczanie kluczy (2/3)…");
         byte[] sharedIdentity = Curve25519.scalarMult(secret, serverIdentityKey);
         this.callback.setStatus("Obliczanie kluczy (3/3)…");
         byte[] sharedSession = Curve25519.scalarMult(secret, serverSessionKey);
         // An all-zero shared value from either server key fails with an invalid-key error before
         // any key material is used.
         if (!Curve25519.isZero(sharedIdentity) && !Curve25519.isZero(sharedSession)) {
            byte[] transcriptHash = deriveTranscriptHash(sharedIdentity, sharedSession, ownPublic, serverIdentityKey, serverSessionKey);
            // Both ciphers get the same hash and keys and differ only in their direction label,
            // c2s for sending and s2c for receiving.
            FrameCipher sendCipher = new FrameCipher(transcriptHash, "c2s", ownPublic, serverSessionKey);
            FrameCipher receiveCipher = new FrameCipher(transcriptHash, "s2c", ownPublic, serverSessionKey);
            String fingerprint = fingerprintOf(serverIdentityKey);
            // The user is asked only when the fingerprint differs from the expected one, and the
            // call blocks until they answer. A rejection aborts before anything is sent.
            if (!fingerprint.equals(this.expectedFingerprint) && !this.callback.confirmFingerprint(fingerprint)) {
               this.abort("Odcisk serwera nie został potwierdzony. Parowanie przerwane.");
            } else if (this.cancelled) {
               this.abort("Anulowano.");
            } else {
               this.callback.setStatus("Parowanie…");
               if (this.code != null) {
                  String[] fields = new String[]{this.code};
                  output.write(sendCipher.encryptFrame(RelayConnection.encodeFrame('Q', fields)));
               } else {
                  String[] fields = new String[]{null, null, null};
                  output.write(sendCipher.encryptFrame(RelayConnection.encodeFrame('W', fields)));
               }

               output.flush();
               int frameLength;
               // The reply length is capped at 8192. The frame body is then followed by a 16-byte
               // tag, and both are handed to decryptFrame.
               if ((frameLength = input.readUnsignedShort()) > 8192) {
                  throw new IOException("Za duża ramka");
               } else {
                  byte[] frame = new byte[frameLength];
                  byte[] tag = new byte[16];
                  input.readFully(frame);
                  input.readFully(tag);
                  byte[] plain = receiveCipher.decryptFrame(frame, tag);
                  String[] fields = RelayConnection.decodeFields(plain, 1);
                  // Success needs first byte 'K' and exactly three fields: slot, hex key and user
                  // id. Otherwise field 1, if non-empty, becomes the refusal message.
                  if (plain.length > 0 && plain[0] == 'K' && fields.length == 3) {
                     byte[] serverKey = hexToBytes(fields[1]);

                     int slot;
                     try {
                        // An unparseable slot or user id becomes 0, which the range check below
                        // rejects.
                        slot = Integer.parseInt(fields[0]);
                     } catch (NumberFormatException e) {
                        slot = 0;
                     }

                     long userId;
                     try {
                        userId = Long.parseLong(fields[2]);
                     } catch (NumberFormatException e) {
                        userId = 0L;
                     }

                     // The slot must be 1 to 9, the user id at least 1 and the key 32 bytes. The
                     // pairing connection is closed before onPaired, which goes on to start a new
                     // session.
                     if (serverKey != null && serverKey.length == 32 && slot > 0 && slot <= 9 && userId >= 1L) {
                        this.closeConnection();
                        this.callback.onPaired(slot, serverKey, fingerprint, userId);
                     } else {
                        throw new IOException("Zła odpowiedź serwera");
                     }
                  } else {
                     this.abort(fields.length > 1 && fields[1].length() > 0 ? fields[1] : "Parowanie odrzucone.");
                  }
               }
            }
         } else {
            throw new IOException("Nieprawidłowy klucz serwera");
         }
      } catch (EOFException e) {
         this.abort("Serwer zamknął połączenie.");
      } catch (IOException e) {
         // Once cancelled is set, any I/O failure is reported as cancellation. Otherwise the
         // exception's message is used, or a generic text when it has none.
         this.abort(this.cancelled ? "Anulowano." : (e.getMessage() != null ? e.getMessage() : "Błąd połączenia"));
      } catch (Throwable e) {
         this.abort("Błąd: " + e);
      }

   }

   private void closeConnection() {
      StreamConnection current;
      // The volatile field is read once, so the null check and close act on the same connection.
      if ((current = this.connection) != null) {
         current.close();
      }

   }

   private void abort(String message) {
      this.closeConnection();
      this.callback.showPairingAlert(message);
   }
}
