/*
 * Passes one result between threads: getRespuesta polls every 250 ms, returns PvarRespuesta once
 * PvarSts is "OK", and throws it for any other non-empty status.
 */
package com.telvenix.firmaDigital;

import javax.swing.JFrame;

public class ServerLocalResp {
    public JFrame PvarPantalla;
    
    public volatile String PvarSts = "";
    public volatile String PvarRespuesta;
    
    public String getRespuesta() throws Exception
    {
        for (;;) 
        { Thread.sleep(250);
            if (PvarSts.equals("OK")) return PvarRespuesta;
            else if (!PvarSts.equals("")) throw new Exception(PvarRespuesta);
        }
                    
    }    
}
