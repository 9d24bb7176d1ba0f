/*
 * Streams the Base64 text inside mgns1:fileBlob elements into a file, decoding it as characters
 * arrive rather than holding the whole payload. startElement creates the parent directories and
 * opens the output stream. characters decodes whole 4-character groups collected in a shared
 * buffer. endElement decodes what is left and closes the stream. A decoding or write error closes
 * the stream and stops parsing with a SAXException.
 */
package app.tordatro.core;

import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class FileBlobHandler extends DefaultHandler {
    private BufferedOutputStream out;
    /**
     * Holds Base64 characters not yet decoded. Base64 turns each 4 characters into 3 bytes, so the
     * text is decoded only when the length here is a multiple of 4, and a group split across
     * characters() calls is never decoded half-way.
     */
    private final StringBuffer buffer = new StringBuffer();

    /**
     * True only between the start and end of a mgns1:fileBlob element, so text from other elements
     * is ignored.
     */
    private boolean inBlob = false;

    public File file;

    public FileBlobHandler(File file) {
        this.file = file;
    }

    @Override
    public void startDocument() {}

    @Override
    public void endDocument() {}

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException {
        if (qName.equals("mgns1:fileBlob")) {
            inBlob = true;

            try {
                file.getParentFile().mkdirs();
                out = new BufferedOutputStream(new FileOutputStream(file));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw new SAXException(e);
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (inBlob) {
            String s = new String(ch, start, length);
            byte[] b;
            if (s.length() != 0) {
                try {
                    // With an empty buffer the whole chunk is taken. It is decoded at once if it
                    // forms whole groups; otherwise all of it waits for the next call.
                    if (buffer.length() == 0) {
                        buffer.append(s);

                        if (buffer.length() % 4 == 0) {
                            b = android.util.Base64.decode(buffer.toString(), android.util.Base64.NO_WRAP);
                            out.write(b);
                            out.flush();
                            buffer.setLength(0);
                        }
                    } else {
                        // Appends one character at a time until the buffer reaches a multiple of
                        // 4, decodes it, and carries the rest of the chunk over. Example: the
                        // buffer holds ABCDEF and the chunk is GHIJ; ABCDEFGH is decoded and IJ
                        // stays for later.
                        for (int i = 0; i < s.length(); i = i + 1) {
                            buffer.append(s.charAt(i));
                            if (buffer.length() % 4 == 0) {
                                b = android.util.Base64.decode(buffer.toString(), android.util.Base64.NO_WRAP);
                                out.write(b);
                                out.flush();
                                buffer.setLength(0);

                                if (i + 1 < s.length()) {
                                    buffer.append(s.substring(i + 1));
                                }

                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    inBlob = false;
                    try { out.close(); } catch (IOException closeError) { closeError.printStackTrace(); }
                    throw new SAXException(e);
                }
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (qName.equals("mgns1:fileBlob")) {
            inBlob = false;

            try {
                // Decodes the leftover characters, the tail of the Base64 text that never filled a
                // further group.
                byte[] b = android.util.Base64.decode(buffer.toString(), android.util.Base64.NO_WRAP);

                out.write(b);
                out.flush();

                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
                try { out.close(); } catch (IOException closeError) { closeError.printStackTrace(); }
                throw new SAXException(e);
            }
        }
    }
}
