package com.telvenix.firmaDigital;

import java.util.Calendar;

public class AAA_InstallerVersion {
   static String GvarVersion = "8.00";

   public static String getCopyright(boolean pGraphics) {
      if (pGraphics)
         return getCopyright().replace("(C)", "©");

      return getCopyright();
   }
   
   public static String getCopyright() {
      String LvarYears = "";
      int LvarYear = Calendar.getInstance().get(Calendar.YEAR);
      // Up to and including the threshold year, the year range is fixed; after it, the current
      // year closes the range, so the banner stays current without edits.
      if (LvarYear <= 2017)
         LvarYears = "2016 - 2017";
      else
         LvarYears = "2016 - " + LvarYear;

      return "Servicio Local de FirmaDigital v"+GvarVersion+"\nCopyright (C) " + LvarYears + ". Empresa Ejemplo Ltda.\nTodos los derechos reservados";
   }   
   /**
    * Returns true for any java.version that starts with neither accepted prefix ("11" alone counts as 11); getJavaError
    * builds the message for that case.
    */
   public static boolean estaJavaNoCertificado() {
      if (System.getProperty("java.version").startsWith("1.8."))
         return false;

      if ((System.getProperty("java.version") + ".").startsWith("11."))
         return false;

      return true;
   }
   public static String getJavaError() {
      return getCopyright() + "\n\n"  + 
                           "ERROR:\n" + 
                           "   Esta utilizando Java version "+System.getProperty("java.version")+".\n" + 
                           "   El Servicio FirmaDigitalServer solo se ha certificado para las versiones de Java 1.8 y 11";
   }   
}
