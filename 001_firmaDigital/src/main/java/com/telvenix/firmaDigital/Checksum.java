/*
 * Computes an uppercase MD5 hex digest of a file and offers a reversible byte shift for checksum
 * strings. getChecksum streams the file through the digest and passes the result to
 * byteArrayToHexString. getChkSumPlus and getChkSumMinus undo each other.
 */
package com.telvenix.firmaDigital;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Checksum {
    public static String getChecksum(String filename) throws Exception {
        InputStream LvarFIS = new FileInputStream(filename);
        byte[] LvarBuffer  = new byte[1024];
        MessageDigest LvarDigest = MessageDigest.getInstance("MD5");
        int LvarRead_N = -1;
        
        // read may fill fewer than 1024 bytes, so only the first LvarRead_N bytes go to the
        // digest.
        try {
           while ((LvarRead_N = LvarFIS.read(LvarBuffer)) != -1) {
              if (LvarRead_N > 0) { 
                 LvarDigest.update(LvarBuffer, 0, LvarRead_N);
              }
           }
        } finally {
           LvarFIS.close();
        }
 
        return byteArrayToHexString(LvarDigest.digest());
     }
     public static String getChkSumPlus(String pChkSum) {
      byte[] LvarChkSum = pChkSum.getBytes();
      
      for (int i = 0; i < LvarChkSum.length; i++) {
         // Each byte rises by one, with 127 wrapping to -128, so "A" (65) becomes "B" (66);
         // getChkSumMinus applies the opposite step.
         if (LvarChkSum[i] != 127) 
            LvarChkSum[i]++;
         else
            LvarChkSum[i] = -128;
      }
      
      return new String(LvarChkSum);
     }
     public static String getChkSumMinus(String pChkSum) {
      byte[] LvarChkSum = pChkSum.getBytes();
      
      for (int i = 0; i < LvarChkSum.length; i++) {
         if (LvarChkSum[i] != -128) 
            LvarChkSum[i]--;
         else
            LvarChkSum[i] = 127;
      }
      
      return new String(LvarChkSum);
     }    
    
     private static char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String byteArrayToHexString(byte[] bytes) {
        // A null array yields the literal text NULL instead of an exception.
        if (bytes == null) return "NULL";
        
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF maps signed bytes into 0..255, so -1 gives 255 and writes "FF";
            // every byte always yields exactly two digits.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

}
