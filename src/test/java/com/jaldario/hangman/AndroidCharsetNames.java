package com.jaldario.hangman;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;

/**
 * Android looks charsets up through ICU, which ignores '_' and '-' in their names, and the app names its charsets with
 * android.util.Xml.Encoding's toString(): "UTF_8" and "ISO_8859_1". The JVM that hosts Robolectric knows them as "UTF-8"
 * and "ISO-8859-1"; this provider, registered in META-INF/services, resolves the Android names to them.
 */
public final class AndroidCharsetNames
    extends CharsetProvider
{

  @Override
  public Charset charsetForName(String charsetName)
  {
    final String name = charsetName.replace('_', '-');
    return name.equals(charsetName) || Charset.isSupported(name) == false ? null : Charset.forName(name);
  }

  @Override
  public Iterator<Charset> charsets()
  {
    return Collections.emptyIterator();
  }

}
