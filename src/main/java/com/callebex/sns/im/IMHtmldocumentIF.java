/*
 * Feeds an HTML document to a parser callback and deletes its temp file.
 */
package com.callebex.sns.im;

import javax.swing.text.html.HTMLEditorKit;

public interface IMHtmldocumentIF {
   public void write(HTMLEditorKit.ParserCallback cb);
   public void deleteTempfile();
}
