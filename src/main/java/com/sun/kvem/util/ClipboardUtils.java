/*
 * Puts a string on the system clipboard as plain text for other programs to paste.
 */
package com.sun.kvem.util;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

public class ClipboardUtils {
    
    public static void copy(String s) {
      StringSelection ss = new StringSelection(s);
      // Losing ownership needs no handling, because nothing is kept once the text is handed over.
      ClipboardOwner owner = new ClipboardOwner() {
         public void lostOwnership(Clipboard c, Transferable t) {
            //don't care
         }
      };
      // In a headless environment, getting the system clipboard throws HeadlessException.
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, owner);
   }         
}
