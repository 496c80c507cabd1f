/*
 * Sets the content MIME types that editorInfo's editor accepts, storing the array reference as
 * given.
 */
package app.ime;

import android.view.inputmethod.EditorInfo;

public abstract class EditorInfoUtils {

  public static void setContentMimeTypes(EditorInfo editorInfo,
                                         String[] contentMimeTypes) {
    editorInfo.contentMimeTypes = contentMimeTypes;
  }
}
