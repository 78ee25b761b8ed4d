/*
 * Reads language resources as UTF-8 text one line at a time. loadLanguageList must run first: it
 * fills parallel vectors of codes, names and file names, which the other methods use to choose a
 * file and a section. In a file, a header is the first non-empty line after a blank line, and the
 * strings of the matching section are gathered until the next header. A single shared reader is
 * opened by openResource and closed by closeReader.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class LanguageLoader {
  private InputStreamReader languageReader;
  private InputStream languageStream;
  public Vector languageNames;
  private Vector languageFiles;
  public Vector languageCodes;
  private String currentLine;
  private StringBuffer lineBuffer;
  private char[] charBuffer;
  private boolean skipFirstChar;

  public LanguageLoader() {
    languageNames = new Vector();
    languageFiles = new Vector();
    languageCodes = new Vector();
    lineBuffer = new StringBuffer();
    charBuffer = new char[1];
  }

  public final void loadLanguageList() {
    openResource("/languages/languagefiles.txt");
    while(readLine()) {
      currentLine = currentLine.trim();
      // Two commas mean code, name, file; one comma means name, file with an empty code. Example:
      // "en, English, en.txt" adds code "en", name "English" and file "en.txt". A line with no
      // comma makes substring throw.
      if(
        currentLine.indexOf(',') != currentLine.lastIndexOf(',')
      ) {
        languageCodes.addElement(currentLine.substring(0, currentLine.indexOf(',')).trim());
        currentLine = currentLine.substring(currentLine.indexOf(',') + 1).trim();
        languageNames.addElement(currentLine.substring(0, currentLine.indexOf(',')).trim());
      } else {
        languageNames.addElement(currentLine.substring(0, currentLine.indexOf(',')).trim());
        languageCodes.addElement("");
      }
      currentLine = currentLine.substring(currentLine.indexOf(',') + 1).trim();
      languageFiles.addElement(currentLine);
    }
    closeReader();
  }

  public final Vector loadLanguageStrings(int languageIndex) {
    openResource("/languages/" + languageFiles.elementAt(languageIndex));
    // Starts true so the first non-empty line counts as a header.
    boolean insideSection = true;
    boolean found = false;
    Vector strings = new Vector();
    while(readLine()) {
      currentLine = currentLine.trim();
      if(currentLine.length() > 0 && insideSection) {
        if(found) {
          break;
        }
        insideSection = false;
        // Matches the whole header or the part after its first comma against the name; a header
        // with no comma is compared whole twice.
        if(currentLine.equals(languageNames.elementAt(languageIndex)) || currentLine.substring(currentLine.indexOf(',') + 1).trim().equals(languageNames.elementAt(languageIndex))) {
          found = true;
        }
      } else if(currentLine.length() == 0) {
        insideSection = true;
      } else if(found) {
        strings.addElement(currentLine);
      }
    }
    closeReader();
    return strings;
  }

  public final boolean hasLanguage(String langCode) {
    // The fallback uses the first two characters, so "pt-BR" finds a listed "pt"; an unlisted code
    // shorter than two characters makes substring throw.
    if(languageCodes.indexOf(langCode) == -1 && languageCodes.indexOf(langCode.substring(0, 2)) == -1) {
      return false;
    }
    return true;
  }

  public final int languageIndex(String langCode) {
    int index = languageCodes.indexOf(langCode);
    if(index != -1) {
      return index;
    }
    return languageCodes.indexOf(langCode.substring(0, 2));
  }

  public final Vector loadStringsFor(String langCode) {
    if(languageIndex(langCode) == -1) {
      return null;
    }
    String langName = (String)languageNames.elementAt(languageIndex(langCode));
    // The file is found through the name, so if two entries share a name the first one's file is
    // used.
    openResource("/languages/" + languageFiles.elementAt(languageNames.indexOf(langName)));
    boolean insideSection = true;
    boolean found = false;
    Vector strings = new Vector();
    while(readLine()) {
      currentLine = currentLine.trim();
      if(currentLine.length() > 0 && insideSection) {
        if(found) {
          break;
        }
        insideSection = false;
        // The header's code part matches when langCode starts with it, e.g. "en" serves "en-GB".
        if(currentLine.indexOf(',') != -1 && langCode.startsWith(currentLine.substring(0, currentLine.indexOf(',')).trim())) {
          found = true;
        }
      } else if(currentLine.length() == 0) {
        insideSection = true;
      } else if(found) {
        strings.addElement(currentLine);
      }
    }
    closeReader();
    return strings;
  }

  /**
   * Reads one char at a time until '\n' or end of stream, then turns literal backslash-n pairs
   * into newlines. The first char after openResource is read and dropped. It returns false only
   * when the stream ended with nothing buffered, so a last line without a trailing newline is
   * still returned; a '\r' before '\n' stays in the line until callers trim it.
   */
  private boolean readLine() {
    lineBuffer.delete(0, lineBuffer.length());
    int charsRead = 0;
    boolean lineComplete = false;
    if(skipFirstChar) {
      try {
        charsRead = languageReader.read(charBuffer, 0, 1);
      } catch(IOException ex) {
        ex.printStackTrace();
      }
      skipFirstChar = false;
    }
    while(charsRead != -1 && !lineComplete) {
      charsRead = 0;
      try {
        charsRead = languageReader.read(charBuffer, 0, 1);
      } catch(IOException ex) {
        ex.printStackTrace();
      }
      if(charBuffer[0] == '\n' || charsRead == -1) {
        lineComplete = true;
      } else {
        lineBuffer.append(charBuffer[0]);
      }
    }
    currentLine = unescapeNewlines(lineBuffer.toString());
    if(charsRead == -1 && lineBuffer.length() <= 0) {
      return false;
    }
    return true;
  }

  private static String unescapeNewlines(String input) {
    while(input.indexOf("\\n") != -1) {
      // Example: the text a\nb, written with a backslash and an n, becomes a, a newline, then b;
      // each pass searches again from the start.
      input = input.substring(0, input.indexOf("\\n")) + '\n' + input.substring(input.indexOf("\\n") + 2);
    }
    return input;
  }

  /**
   * Closes any earlier reader before wrapping the new stream; a missing resource yields a null
   * stream, which the InputStreamReader constructor rejects with a NullPointerException.
   */
  private boolean openResource(String resourcePath) {
    languageStream = getClass().getResourceAsStream(resourcePath);
    skipFirstChar = true;
    if(languageReader != null) {
      try {
        languageReader.close();
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    try {
      languageReader = new InputStreamReader(languageStream, "UTF-8");
      return true;
    } catch(UnsupportedEncodingException ex) {
      ex.printStackTrace();
      return false;
    }
  }

  private void closeReader() {
    try {
      languageReader.close();
    } catch(IOException ex) {
      ex.printStackTrace();
    }
  }
}
