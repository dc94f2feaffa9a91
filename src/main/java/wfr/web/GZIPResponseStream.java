/*
 * Collects everything written to the response in memory as gzip-compressed bytes and sends them
 * only on close. close finishes the gzip stream, adds two headers, one holding the compressed
 * length, and then writes, flushes and closes the real output. Any write, flush or second close
 * after that throws IOException.
 */
package wfr.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.util.Settings;

public class GZIPResponseStream extends ServletOutputStream {
  protected ByteArrayOutputStream baos = null;
  protected boolean closed = false;
  protected HttpServletResponse response = null;
  protected ServletOutputStream output = null;
  protected GZIPOutputStream gzipstream = null;

  @Override
  public void write(byte[] b) throws IOException {    
    // The array is decoded and re-encoded with Settings.CHARSET, and the result is sent through
    // the three-argument write.
    String str = new String(b, Settings.CHARSET);
    b = str.getBytes(Settings.CHARSET);
    write(b, 0, b.length);    
  }

  @Override
  public void write(int b) throws IOException {
    if (closed) {
      throw new IOException(a.a(""));
    }
    
    gzipstream.write((byte) b);
  }

  @Override
  public void flush() throws IOException {
    if (closed)
      throw new IOException(a.a(""));
    // This flushes only into the in-memory buffer; nothing reaches the client before close.
    gzipstream.flush();
  }

  public GZIPResponseStream(HttpServletResponse response) throws IOException {
    super();
    closed = false;
    this.response = response;
    this.output = response.getOutputStream();
    baos = new ByteArrayOutputStream();
    gzipstream = new GZIPOutputStream(baos);
  }

  @Override
  public void close() throws IOException {
    if (closed) { throw new IOException(a.a("")); }
    gzipstream.finish();
    byte[] bytes = baos.toByteArray();
    // The length header holds the compressed size, known only after finish, so the headers cannot
    // be added earlier.
    response.addHeader(a.a(""), Integer.toString(bytes.length));
    response.addHeader(a.a(""), a.a(""));
    output.write(bytes);
    output.flush();
    output.close();
    // closed is set only after the output is closed, so if a step above throws, the flag stays
    // false.
    closed = true;
  }

  /**
   * Does nothing, so compressed bytes already buffered are kept.
   */
  public void reset() {
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    if (closed) { throw new IOException(a.a("")); }
    gzipstream.write(b, off, len);
  }

  public boolean closed() { return this.closed; }

  @Override
  public boolean isReady() { return output.isReady(); }

  @Override
  public void setWriteListener(WriteListener writeListener) { output.setWriteListener(writeListener); }

}
